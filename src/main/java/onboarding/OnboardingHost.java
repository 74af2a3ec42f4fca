/*
 * Gives each onboarding page a StepListener wrapping the host callback. It forwards page, back and
 * next requests straight to the host. It passes header configuration on only while the page is
 * resumed. Its many further methods are aliases that call these four, so a page may use whichever
 * name it knows.
 */
package onboarding;

import androidx.fragment.app.Fragment;

import screen.AdConfig;

/**
 * The onboarding pager host as its pages see it.
 */
public final class OnboardingHost {

    /**
     * The class is a holder for the nested listener only.
     */
    private OnboardingHost() {
    }

    /**
     * A page's link to the host: page requests, back and next, and its header setup, which reaches
     * the host only while the page is the one in front (neighbours are built offscreen).
     */
    public static class StepListener implements OnboardingFragment.Callback {
        private final Fragment page;
        private final OnboardingFragment.Callback host;

        public StepListener(Fragment page, OnboardingFragment.Callback host) {
            this.page = page;
            this.host = host;
        }

        @Override
        public void onPageRequested(int targetPage) { host.onPageRequested(targetPage); }

        @Override
        public void onBackPressed() { host.onBackPressed(); }

        @Override
        public void onNextPressed() { host.onNextPressed(); }

        @Override
        public void onConfigure(AdConfig config) {
            // A configuration sent while the page is not resumed is dropped, not queued, so the
            // page must send it again once it comes to the front.
            if (page.isResumed()) {
                host.onConfigure(config);
            }
        }

        /**
         * All six step names go through onPageRequested.
         */
        public void goToStep(int step) { onPageRequested(step); }
        public void openPage(int step) { onPageRequested(step); }
        public void onStep(int step) { onPageRequested(step); }
        public void navigate(int step) { onPageRequested(step); }
        public void openScreen(int step) { onPageRequested(step); }
        public void showScreen(int step) { onPageRequested(step); }

        /**
         * Both skip and onHeaderAction advance just as next does.
         */
        public void next() { onNextPressed(); }
        public void skip() { onNextPressed(); }
        public void onHeaderAction() { onNextPressed(); }

        public void goBack() { onBackPressed(); }

        /**
         * This overloads showScreen(int): an int argument navigates, while an AdConfig argument
         * configures the header.
         */
        public void showScreen(AdConfig config) { onConfigure(config); }
        public void logScreen(AdConfig config) { onConfigure(config); }
        public void showAd(AdConfig config) { onConfigure(config); }
        public void setAdConfig(AdConfig config) { onConfigure(config); }
        public void applyConfig(AdConfig config) { onConfigure(config); }
        public void show(AdConfig config) { onConfigure(config); }
        public void applyScreenConfig(AdConfig config) { onConfigure(config); }
        public void trackScreen(AdConfig config) { onConfigure(config); }
    }
}

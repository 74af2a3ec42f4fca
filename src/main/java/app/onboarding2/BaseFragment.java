/*
 * Provides shared slide animations for onboarding pages, moving the whole view sideways and
 * mirroring the direction for right-to-left languages. scheduleSlideIn hides the page and calls
 * slideIn after a text-dependent delay, while slideInView and slideOutView move a page already on
 * screen. Subclasses supply showContent, and setToolbarController points both bar fields at the
 * same bar.
 */
package app.onboarding2;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.norvotix.utils.AppUtils;

import resources.R;

import bottombar.BottomBar;

public abstract class BaseFragment extends Fragment {
    public BottomBar toolbarController;
    public BottomBar bottomBar;
    /**
     * Set by scheduleSlideIn; while it is true, further calls return before scheduling another
     * slide.
     */
    public boolean animating = false;

    public void scheduleSlideIn(String text) {
        final View page = getView();
        if (page == null || animating) return;
        boolean rtl = AppUtils.isRtlLanguage(getActivity(), AppUtils.getLanguageId(getActivity()));
        animating = true;
        page.setVisibility(View.INVISIBLE);
        // The delay grows with the length of the text
        int visibleDelay = text.length() * 55;
        // For a 20-character text the slide starts 1100 ms later; the direction is computed now
        // and captured by the lambda.
        page.postDelayed(() -> BaseFragment.this.slideIn(page, rtl), visibleDelay);
    }

    public abstract void showContent();

    public final void slideIn(View page, boolean rtl) {
        // The delayed post can fire after the activity has gone or is finishing, so the animation
        // is skipped then.
        if (getActivity() == null || getActivity().isFinishing()) return;
        page.setVisibility(View.VISIBLE);
        // Starts one full width off-screen, on the left for right-to-left and on the right
        // otherwise, then animates back to zero.
        page.setTranslationX(rtl ? -page.getWidth() : page.getWidth());
        page.animate().translationX(0)
                .setDuration(getActivity().getResources().getInteger(R.integer.ninthLayoutId))
                .start();
    }

    public void onLeave() {
    }

    public void slideInView() {
        if (getActivity() == null || getActivity().isFinishing()) return;
        View page = getView();
        if (page != null) {
            page.animate().translationX(0)
                    .setDuration(getActivity().getResources().getInteger(R.integer.ninthLayoutId))
                    .start();
        }
    }

    public void slideOutView() {
        if (getActivity() == null || getActivity().isFinishing()) return;
        boolean rtl = AppUtils.isRtlLanguage(getActivity(), AppUtils.getLanguageId(getActivity()));
        View page = getView();
        if (page != null) {
            // Moves the page a full width toward the side opposite to the one slideIn brings it in
            // from.
            page.animate().translationX(rtl ? page.getWidth() : -page.getWidth())
                    .setDuration(getActivity().getResources().getInteger(R.integer.ninthLayoutId));
        }
    }

    public void announce(String text) {
        View page = getView();
        if (page != null) page.announceForAccessibility(text);
    }

    public void setToolbarController(BottomBar toolbarController) {
        this.toolbarController = toolbarController;
        this.bottomBar = toolbarController;
    }
}

/*
 * Builds a sign-in style screen whose buttons either call the hosting activity's login methods or
 * open screens through the shared bottom bar. onCreateView inflates the layout, and onViewCreated
 * wires every view through bindViews. The first onStart hides the whole bottom bar, installs a
 * back-only callback and logs the screen; showContent repeats the bar setup without animation. A
 * chain of static helpers collapses one expandable panel, then uses timed handler posts to expand
 * a second one and swap in new texts. While resumed, the fragment listens on the default EventBus,
 * and a navigation event of type 2 moves on to screen 23 or to the app start.
 */
package app.onboarding2;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import bottombar.BottomBar;
import bottombar.BottomBarCallback;
import app.resources.ColorRes;
import app.resources.IntegerIds;
import app.resources.ResourceIdsMain;
import app.resources.StringIds;
import app.resources.ViewIds;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;

import achievements.AlphaTouchListener;

import events2.NavigationEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HelpFragment extends BaseFragment {

    /**
     * Guards onStart so the bar setup and logging run only on the first start of this instance;
     * any later start returns early.
     */
    public boolean started = false;

    /**
     * Looks up each child by id and attaches its handler; called from onViewCreated, so every
     * lookup runs against the freshly inflated layout.
     */
    private void bindViews(View root) {
        View close = root.findViewById(ViewIds.close_button);
        new AlphaTouchListener(close, true).setTouchListener(view -> {
            // bottomBar comes from the base class and is checked here; when it is unset the close
            // button does nothing.
            if (bottomBar != null)
                bottomBar.goBack();

            return false;
        });

        TextView title = root.findViewById(ViewIds.phrase_title);
        // When no translation comes back, the title keeps the text the layout gave it.
        String mainPhrase = AppUtils.getPhraseTranslation(getActivity());
        if (mainPhrase != null)
            title.setText(mainPhrase);

        ImageView flag = root.findViewById(ViewIds.flag_image);
        // The drawable name is built at run time from the prefix flag_ and the stored language id,
        // and is resolved by name through AppUtils rather than a compiled resource id.
        flag.setImageResource(AppUtils.getDrawableIdOrDefault(getActivity(), "flag_" + AppUtils.getStoredLanguageId(getActivity())));

        TextView terms = root.findViewById(ViewIds.terms_text);
        // Three format arguments for the localized sentence. The first two are anchor tags whose
        // visible text String.replace swaps for localized strings; the replace touches only the
        // link text, because neither lowercase href path contains the capitalized placeholder. The
        // third is an escaped ampersand that the HTML parser turns back into a plain & character.
        Object[] linkArgs = {
                "<a href=\"https://www.brightlingo.example/termsapp/\">Terms</a>"
                        .replace("Terms", getString(StringIds.created_terms)),
                "<a href=\"https://www.brightlingo.example/privacyapp/\">Privacy Policy.</a>"
                        .replace("Privacy Policy.", getString(StringIds.settings_privacy_policy)),
                "&amp;"};
        // getString fills the placeholders first; fromHtml then parses the whole sentence, so the
        // anchors become clickable URL spans.
        Spanned result = Html.fromHtml(getString(StringIds.nsm_terms_policy, linkArgs), Html.FROM_HTML_MODE_LEGACY);
        // Without LinkMovementMethod the link spans would render, but tapping them would not open
        // anything.
        terms.setMovementMethod(LinkMovementMethod.getInstance());
        terms.setLinkTextColor(ContextCompat.getColorStateList(getActivity(), ColorRes.link_color));
        terms.setText(result);

        View changeOption = root.findViewById(ViewIds.change_option_button);
        ExpandableRelativeLayout firstLayout = root.findViewById(ViewIds.first_expandable_layout);
        ExpandableRelativeLayout secondLayout = root.findViewById(ViewIds.second_expandable_layout);
        TextView bottomText = root.findViewById(ViewIds.bottom_text);
        TextView firstLabel = root.findViewById(ViewIds.first_option_label);
        TextView secondLabel = root.findViewById(ViewIds.second_option_label);

        // Read once here; this single duration drives every delay in the collapse and reveal
        // chain.
        int animationTime = getActivity().getResources().getInteger(IntegerIds.animation_time);
        new AlphaTouchListener(changeOption, true).setTouchListener(view -> {
            return collapseThenReveal(firstLayout, secondLayout, bottomText, animationTime, firstLabel, secondLabel, view);
        });

        // This handler starts the activity's credential login with request code 1 and a true flag.
        View settingsBtn = root.findViewById(ViewIds.settings_button);
        new AlphaTouchListener(settingsBtn, true).setTouchListener(view -> {
            return onSettingsClick(view);
        });

        View lockBtn = root.findViewById(ViewIds.lock_button);
        new AlphaTouchListener(lockBtn, true).setTouchListener(view -> {
            return onLockClick(view);
        });

        View navigateBtn = root.findViewById(ViewIds.navigate_button);
        new AlphaTouchListener(navigateBtn, true).setTouchListener(view -> {
            return onNavigateClick(view);
        });

        View firstOption = root.findViewById(ViewIds.first_option_button);
        new AlphaTouchListener(firstOption, true).setTouchListener(view -> {
            return openFirstOption(view);
        });

        View secondOption = root.findViewById(ViewIds.second_option_button);
        new AlphaTouchListener(secondOption, true).setTouchListener(view -> {
            return openSecondOption(view);
        });
    }

    /**
     * Casts without an instanceof check, so the host must be a BaseAuthActivity. The 1 is the same
     * request code that every login button in this fragment passes.
     */
    private boolean openFirstOption(View view) {
        if (getActivity() != null) {
            ((BaseAuthActivity) getActivity()).startGoogleLogin(1);
        }

        return false;
    }

    /**
     * Same pattern as openFirstOption, but it calls a different login method of the activity.
     */
    private boolean openSecondOption(View view) {
        if (getActivity() != null) {
            ((BaseAuthActivity) getActivity()).startYahooLogin(1);
        }

        return false;
    }

    /**
     * Starts a two-stage swap timed by animationTime: the current panel collapses now, and the
     * reveal chain runs one animationTime later. For example, with 400 ms the second panel expands
     * at 400 ms, the bottom text changes at 600 ms and both labels change at 800 ms, all counted
     * from the tap.
     */
    public static boolean collapseThenReveal(
            ExpandableRelativeLayout currentLayout,
            ExpandableRelativeLayout secondLayout,
            TextView bottomText,
            int animationTime,
            TextView firstLabel,
            TextView secondLabel,
            View changeOption) {
        currentLayout.collapse();

        // The no-argument Handler binds to the calling thread's looper, so this must run on a
        // thread that has one, such as the main thread where touch handlers run.
        new Handler().postDelayed(() -> revealSecondLayout(secondLayout, bottomText, animationTime, firstLabel, secondLabel), animationTime);

        return false;
    }

    public static void revealSecondLayout(
            ExpandableRelativeLayout secondLayout,
            TextView bottomText,
            int animationTime,
            TextView firstLabel,
            TextView secondLabel) {
        // Both delays count from this expand call: the text change lands halfway through, and the
        // labels change after a full animationTime.
        secondLayout.expand();
        new Handler().postDelayed(() -> postDefaultText(bottomText), animationTime / 2);
        new Handler().postDelayed(() -> postLabels(firstLabel, secondLabel), animationTime);
    }

    public static void postDefaultText(TextView textView) {
        // Posting through the view runs the change from the view's message queue on the UI thread.
        textView.post(() -> setDefaultText(textView));
    }

    public static void setDefaultText(TextView textView) {
        // Passes a string resource id, so the TextView resolves the text from resources itself.
        textView.setText(StringIds.nsm_change_billing_option_text);
    }

    /**
     * Each label is posted separately, so the two updates run as two queued messages, first then
     * second.
     */
    public static void postLabels(TextView firstLabel, TextView secondLabel) {
        firstLabel.post(() -> {
            setFirstLabel(firstLabel);
        });

        secondLabel.post(() -> {
            setSecondLabel(secondLabel);
        });
    }

    private static void setFirstLabel(TextView textView) {
        textView.setText(StringIds.option_first_label);
    }

    private static void setSecondLabel(TextView secondLabel) {
        secondLabel.setText(StringIds.option_second_label);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragment_help, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Returns early on every start after the first, so leaving and coming back neither logs
        // the screen again nor resets the bottom bar.
        if (started)
            return;

        started = true;

        // true turns on the bar animation for this first setup; showContent later passes false.
        setupOverlay(true);

        notifyActivityReady();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The isRegistered check stops a repeated onResume from registering twice, which EventBus
        // reports as an error.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with the registration in onResume, so events posted while the fragment is stopped
        // are not delivered here.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Shared by the first start and showContent. The click flag only sets whether the bar
     * animates; every other step is the same on both paths. All bar elements are hidden, the
     * primary callback is empty and back delegates to goBack.
     */
    private void setupOverlay(boolean click) {
        if (getActivity() != null) {
            AppUtils.applyActivityBarColors(getActivity(), ColorRes.bar_color, ColorRes.bar_color);
        }

        if (bottomBar != null) {
            bottomBar.setBackVisibility(BottomBar.Visibility.GONE);
            bottomBar.setImageVisibility(BottomBar.Visibility.GONE);
            bottomBar.setHeaderVisibility(BottomBar.Visibility.GONE);
            bottomBar.setMessageVisibility(BottomBar.Visibility.GONE);
            bottomBar.setSecondaryButtonVisibility(BottomBar.Visibility.GONE);
            bottomBar.setPrimaryButtonVisibility(BottomBar.Visibility.GONE);
            bottomBar.setCallback(new BottomBarCallback() {
                @Override
                public void onPrimaryClick() {
                }

                @Override
                public void onBackClick() {
                    bottomBar.goBack();
                }
            });
            bottomBar.setAnimated(click);
        }
    }

    /**
     * Logging is skipped when the activity is not a BaseAuthActivity, which includes a detached
     * fragment, since instanceof on null is false.
     */
    private void notifyActivityReady() {
        if (getActivity() instanceof BaseAuthActivity) {
            ((BaseAuthActivity) getActivity()).logCreateAccountScreen();
        }
    }


    @Override
    public void showContent() {
        // Slides the view in, then reapplies the bar setup with animation off.
        slideInView();

        setupOverlay(false);
    }

    /**
     * ThreadMode.MAIN delivers this on the main thread, and only between onResume and onStop. Only
     * type 2 is handled; any other type matches no case and has no effect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationEvent event) {
        if (event != null) {
            switch (event.getType()) {
                case 2:
                    if (getActivity() instanceof BaseAuthActivity) {
                        // When the activity reports paywall eligibility, the bar opens screen 23.
                        // Otherwise the activity is cast to SplashActivity and the app is started,
                        // so that branch needs a SplashActivity host.
                        if (((BaseAuthActivity) getActivity()).isEligibleForPaywall()) {
                            bottomBar.openScreen(23);
                        } else {
                            ((SplashActivity) getActivity()).startApp(true);
                        }
                    } else {
                        // A host that is not a BaseAuthActivity always goes to screen 23.
                        bottomBar.openScreen(23);
                    }
                    break;
            }
        }
    }

    //================================= Listeners ======================================================

    public final boolean onSettingsClick(View view) {
        if (getActivity() != null) {
            ((BaseAuthActivity) getActivity()).startCredentialLogin(1, true);
        }

        return false;
    }

    /**
     * Unlike the other listeners, this one stays within bottom bar navigation and opens screen 22
     * instead of starting a login.
     */
    public final boolean onLockClick(View view) {
        if (bottomBar != null) {
            bottomBar.openScreen(22);
        }

        return false;
    }

    /**
     * Starts another of the activity's login methods, again with request code 1.
     */
    public final boolean onNavigateClick(View view) {
        if (getActivity() != null) {
            ((BaseAuthActivity) getActivity()).startFacebookLogin(1);
        }

        return false;
    }

}

/*
 * Entry screen offering credential, three provider logins and an email sign-in option.
 * onViewCreated records the orientation and calls setupListeners, which wires each button either
 * to a BaseAuthActivity login method or to showSignInFragment. One button starts a timed text
 * animation built from chained Handler delays. Orientation changes rebuild the layout in place,
 * and EventBus registration from onResume to onStop lets a sticky NavigationEvent of type 2
 * replace this fragment.
 */
package app.profile;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import achievements.AlphaTouchListener;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.resources.AnimRes;
import app.resources.LayoutResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;

import events2.NavigationEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WelcomeFragment extends Fragment {

    /**
     * -1 until onViewCreated records the real orientation. onConfigurationChanged compares against
     * it.
     */
    public int orientation = -1;


    /**
     * Runs on each inflated layout, from onViewCreated and after every orientation rebuild. The
     * lambdas capture views from that particular layout.
     */
    private void setupListeners(@NonNull View view) {
        RelativeLayout backLayout = view.findViewById(ViewIds.backButton);
        backLayout.setOnClickListener(v -> onCloseClicked(v));

        CardView emailLayout = view.findViewById(ViewIds.credentialCard);
        new AlphaTouchListener(emailLayout, true).setTouchListener(v -> onCredentialClicked(v));

        View signLayout = view.findViewById(ViewIds.signInButton);
        new AlphaTouchListener(signLayout, true).setTouchListener(v -> onSignInClicked(v));

        View animationButton = view.findViewById(ViewIds.animationButton);
        ExpandableRelativeLayout expandableFront = view.findViewById(ViewIds.frontExpandable);
        ExpandableRelativeLayout expandableHide = view.findViewById(ViewIds.hiddenExpandable);
        TextView hideText = view.findViewById(ViewIds.hiddenText);
        TextView firstText = view.findViewById(ViewIds.firstText);
        TextView secondText = view.findViewById(ViewIds.secondText);

        // The duration is read once per setup and passed through the whole animation chain.
        // getActivity() is used without a check here, so this relies on the fragment being
        // attached.
        final int duration = getActivity().getResources().getInteger(LayoutResourceIds.animationDuration);
        new AlphaTouchListener(animationButton, true).setTouchListener(v -> startTextAnimation(expandableFront, expandableHide, hideText, duration, firstText, secondText, v));

        View screenOneLayout = view.findViewById(ViewIds.screenOneButton);
        new AlphaTouchListener(screenOneLayout, true).setTouchListener(v -> onOpenScreenOneClicked(v));

        View screenTwoLayout = view.findViewById(ViewIds.screenTwoButton);
        new AlphaTouchListener(screenTwoLayout, true).setTouchListener(v -> onOpenScreenTwoClicked(v));

        View screenThreeLayout = view.findViewById(ViewIds.screenThreeButton);
        new AlphaTouchListener(screenThreeLayout, true).setTouchListener(v -> onOpenScreenThreeClicked(v));
    }

    private void onCloseClicked(View v) {
        closeScreen();
    }

    /**
     * Needs a BaseAuthActivity host and does nothing while detached.
     */
    private boolean onCredentialClicked(View v) {
        if (getActivity() != null) {
            ((BaseAuthActivity) getActivity()).startCredentialLogin(4, false);
        }
        return false;
    }

    /**
     * This handler and the next two each call a different provider login on the host with the
     * argument 1.
     */
    private boolean onOpenScreenOneClicked(View v) {
        if (getActivity() != null) {
            ((BaseAuthActivity) getActivity()).startFacebookLogin(1);
        }
        return false;
    }

    private boolean onOpenScreenTwoClicked(View v) {
        if (getActivity() != null) {
            ((BaseAuthActivity) getActivity()).startGoogleLogin(1);
        }
        return false;
    }

    private boolean onOpenScreenThreeClicked(View v) {
        if (getActivity() != null) {
            ((BaseAuthActivity) getActivity()).startYahooLogin(1);
        }
        return false;
    }

    /**
     * Opens the email sign-in screen on top of this one.
     */
    private boolean onSignInClicked(View v) {
        showSignInFragment();
        return false;
    }

    /**
     * Static, so the chain holds only the views it is given, not the fragment. Timeline with
     * duration 400: collapse at 0 ms, expand at 400, hiddenText set at 600, firstText and
     * secondText set at 800.
     */
    private static boolean startTextAnimation(ExpandableRelativeLayout expandableFront, ExpandableRelativeLayout expandableHide, TextView hideText, int duration, TextView firstText, TextView secondText, View view) {
        expandableFront.collapse();

        // new Handler() uses the calling thread's looper. The touch callback runs on the main
        // thread, so the delayed step does too.
        new Handler().postDelayed(() -> finishTextAnimation(expandableHide, hideText, duration, firstText, secondText), duration);

        return false;
    }

    private static void finishTextAnimation(ExpandableRelativeLayout expandableHide, TextView hideText, int duration, TextView firstText, TextView secondText) {
        expandableHide.expand();

        // Half the duration after the expand starts, the hidden text changes. Both delays count
        // from this call.
        new Handler().postDelayed(() -> showFirstText(hideText), duration / 2);

        new Handler().postDelayed(() -> showSecondTexts(firstText, secondText), duration);
    }

    /**
     * Despite the parameter name, this receives hideText. Posting to the view defers setText until
     * after the current message on the view's thread.
     */
    private static void showFirstText(TextView firstText) {
        firstText.post(() -> setFirstText(firstText));
    }

    private static void setFirstText(TextView firstText) {
        firstText.setText(ResourceIds2.hiddenTextLabel);
    }

    /**
     * firstText gets firstTextLabel and secondText gets secondTextLabel, each posted separately to
     * its own view.
     */
    private static void showSecondTexts(TextView firstText, TextView secondText) {
        firstText.post(() -> setSecondText(firstText));

        secondText.post(() -> setThirdText(secondText));
    }

    private static void setSecondText(TextView firstText) {
        firstText.setText(ResourceIds2.firstTextLabel);
    }

    private static void setThirdText(TextView secondText) {
        secondText.setText(ResourceIds2.secondTextLabel);
    }

    private void closeScreen() {
        AppUtils.replaceFragmentAnimated(getActivity(), this);
    }


    /**
     * Skipped while the activity is finishing. The null email leaves the sign-in field empty. The
     * tag used here is one that onDestroyView checks before showing the bottom navigation.
     */
    public void showSignInFragment() {

        if (getActivity() != null && !getActivity().isFinishing()) {

            final String tag = "performance_sign_in_fragment_tag";
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(AnimRes.enterAnimation, AnimRes.exitAnimation);
            transaction.add(ViewIds.fragmentContainer, SignInFragment.newInstance(null), tag);
            transaction.commitAllowingStateLoss();
        }

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // rebuild the layout only when the orientation changed
        if (orientation != newConfig.orientation) {
            // There is no typed text to keep, so the layout is simply re-inflated and rewired. A
            // NullPointerException is absorbed, and the orientation is still recorded.
            try {
                ViewGroup parent = (ViewGroup) getView();
                if (parent != null && getActivity() != null) {
                    parent.removeAllViewsInLayout();
                    View newView = onCreateView(getActivity().getLayoutInflater(), parent, null);
                    if (newView != null) {
                        setupListeners(newView);
                        parent.addView(newView);
                    }
                }
            } catch (NullPointerException ex){

            }

            orientation = newConfig.orientation;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(ResourceIdsMain.welcomeLayout, container, false);
        // For the languages this check selects, the layout is forced right-to-left.
        if (AppUtils.isRtlLanguage(getActivity(), AppUtils.getLanguageId(getActivity()))) {
            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The bottom navigation comes back only when neither the sign-in nor the register tag is
        // found. The cast requires the host to be a MainActivity.
        if (getActivity() != null) {
            if (getActivity().getSupportFragmentManager().findFragmentByTag("performance_sign_in_fragment_tag") == null && getActivity().getSupportFragmentManager().findFragmentByTag("performance_register_fragment_tag") == null) {
                ((MainActivity) getActivity()).showBottomNavigation();
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationEvent event) {
        // Sticky delivery means an event posted before onResume still arrives when the fragment
        // registers.
        if (event != null && event.getType() == 2) {
            AppUtils.replaceFragment(getActivity(), this, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The check prevents double registration. onStop unregisters, so each resume after a stop
        // registers again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Recorded before setupListeners so a later configuration change can tell whether the
        // orientation really changed.
        orientation = AppUtils.getOrientation(getActivity());
        setupListeners(view);
    }
}

/*
 * Shows the signed-in profile during onboarding and decides where the onboarding flow goes next.
 * onViewCreated only stores the view; onResume calls updateScreen and then binds the stored view.
 * updateScreen shows a cancelable ad config whose action runs navigateFromProfile. A configuration
 * change reinflates the content into the existing root and binds it again. Tapping the sign-in
 * area reloads the current user and then moves on when the activity reports that the paywall does
 * not apply.
 */
package onboarding;

import com.google.firebase.auth.FirebaseUser;

import achievements.AlphaTouchListener;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import onboarding.OnboardingHost.StepListener;

import resources.DrawableIds;
import resources.LayoutId;
import resources.StringIds;
import app.resources.ViewIds;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

public class ProfileOnboardingFragment extends OnboardingBaseFragment {

    /**
     * The last inflated content view. onViewCreated sets it and onConfigurationChanged replaces
     * it, so bindViews in onResume uses whichever is current.
     */
    public View currentView;

    public static StepListener getNavigator(ProfileOnboardingFragment fragment) {
        return fragment.stepListener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutId.Profile, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateScreen();
        bindViews(currentView);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        currentView = view;
    }

    /**
     * Rebuilds the layout in place: it clears the root's children, inflates with the root as
     * parent without attaching, binds and then adds the result. A NullPointerException during the
     * rebuild is ignored, which leaves the root in whatever state it had reached.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            ViewGroup root = (ViewGroup) getView();
            if (root == null || getActivity() == null) return;

            root.removeAllViewsInLayout();
            currentView = onCreateView(getActivity().getLayoutInflater(), root, null);
            if (currentView != null) {
                bindViews(currentView);
                root.addView(currentView);
            }
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * With a stored counter of 1, an available family offer gives step 15; otherwise EU users get
     * 16 and others 23. With any other counter, the family offer gives 18 and otherwise 25, with
     * no EU check. The family offer counts as available when its stored offer id is non-empty.
     * Nothing happens without a step listener.
     */
    private void navigateFromProfile(View view) {
        if (stepListener != null) {
            String subscriptionOfferIdFamily = AppPreferences.getFamilySubscriptionOfferId(getActivity());
            boolean isAvailableFamilySubscription = !subscriptionOfferIdFamily.isEmpty();
            boolean isEUUser = AppUtils.isEuCountry(getActivity());
            int step;
            if (AppUtils.getStoredCounter(getActivity()) == 1) {
                 if (isAvailableFamilySubscription) {
                     step = 15;
                 } else {
                     if (isEUUser) {
                         step = 16;
                     } else {
                         step = 23;
                     }
                 }
            } else {
                if (isAvailableFamilySubscription) {
                    step = 18;
                } else {
                    step = 25;
                }
            }
            stepListener.goToStep(step);
        }
    }

    /**
     * Fills the profile fields from preferences, and an empty nickname or mail hides the matching
     * text with GONE. An empty normal name calls loadUserProfile instead of setting the subname,
     * which leaves the subname unchanged in this pass.
     */
    private void bindViews(View view) {

        ImageView profileIcon = view.findViewById(ViewIds.profile_icon);
        TextView profileName = view.findViewById(ViewIds.profile_name);
        TextView profileSubName = view.findViewById(ViewIds.profile_subname);
        ImageView profileHistoryIcon = view.findViewById(ViewIds.profile_history_icon);
        TextView profileHistoryMail = view.findViewById(ViewIds.profile_history_mail);

        String userName = AppPreferences.getUserNickName(getActivity());
        String userNormalName = AppPreferences.getUserNormalName(getActivity());
        String userMail = AppPreferences.getUserMail(getActivity());

        if (userName.isEmpty()) {
            profileName.setVisibility(View.GONE);
        } else {
            profileName.setVisibility(View.VISIBLE);
            profileName.setText(userName);
        }
        if (userNormalName.isEmpty()) {
            AppUtils.loadUserProfile(getActivity());
        } else {
            profileSubName.setText("@" + userNormalName);
        }
        if (userMail.isEmpty()) {
            profileHistoryMail.setVisibility(View.GONE);
        } else {
            profileHistoryMail.setVisibility(View.VISIBLE);
            profileHistoryMail.setText(userMail);
        }

        // The sign-in icon goes to the history icon when there is no nickname or there is a mail.
        // It goes to the profile icon only when a nickname exists without a mail.
        if (userName.isEmpty() || !userMail.isEmpty()) {
            profileHistoryIcon.setImageResource(getLevelTitleRes());
        } else {
            profileIcon.setImageResource(getLevelTitleRes());
        }

        TextView profileSignOut = view.findViewById(ViewIds.profile_sign_out);
        profileSignOut.setText(getResources().getString(StringIds.profile_signOut));

        LinearLayout signinLayout = view.findViewById(ViewIds.profile_signin);

        // Once the user reload completes, whatever its outcome, the step is 21 or 23 depending on
        // the counter. Nothing happens when no user is signed in or the activity is gone. The host
        // activity is cast to BaseAuthActivity, so any other host type throws a
        // ClassCastException.
        new AlphaTouchListener(signinLayout, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                if (getActivity() != null && ((BaseAuthActivity) getActivity()).isUserSignedIn()) {
                    FirebaseUser user = ((BaseAuthActivity) getActivity()).getCurrentUser();
                    if (user != null) {
                        user.reload().addOnCompleteListener(new OnCompleteListener() {
                            @Override
                            public void onComplete(@NonNull Task task) {
                                if (getActivity() != null && !((BaseAuthActivity) getActivity()).isEligibleForPaywall()) {
                                    getNavigator(ProfileOnboardingFragment.this).goToStep(AppUtils.getStoredCounter(getActivity()) == 1 ? 21 : 23);
                                }
                            }
                        });
                    }
                }
                return false;
            }
        });
    }

    /**
     * Maps stored sign-in types 1 through 7 to provider icons; any other value yields -1.
     */
    private int getLevelTitleRes() {
        int levelRes;

        switch (AppPreferences.getUserSignInType(getActivity())) {
            case 1:
                levelRes = DrawableIds.sign_in_google_account;
                break;
            case 2:
                levelRes = DrawableIds.sign_in_facebook_account;
                break;
            case 3:
                levelRes = DrawableIds.sign_in_amazon_account;
                break;
            case 4:
                levelRes = DrawableIds.sign_in_azure_account;
                break;
            case 5:
                levelRes = DrawableIds.sign_in_Yahoo_account;
                break;
            case 6:
                levelRes = DrawableIds.sign_in_GitHub_account;
                break;
            case 7:
                levelRes = DrawableIds.sign_in_Twitter_account;
                break;
            default:
                levelRes = -1;
                break;
        }
        return levelRes;
    }

    /**
     * Because onResume calls this method, it runs on every resume. A counter of 1 gives 700 and
     * any other value 726, and the image argument is -1. The action receives the clicked view, and
     * nothing is shown when no listener is attached.
     */
    @Override
    public void updateScreen() {
        int screenId;
        if (AppUtils.getStoredCounter(getActivity()) == 1) {
            screenId = 700;
        } else {
            screenId = 726;
        }
        AdConfig dataAd = new AdConfig("screen_onb_profile", -1, screenId, null, getString(StringIds.cancel_text));
        dataAd.setCancelable(true);
        dataAd.setActionListener(this::navigateFromProfile);

        if (stepListener != null) {
            stepListener.showAd(dataAd);
        }
    }
}

/*
 * Onboarding page for a signed-in user. It fills the avatar, nickname, username, email and sign-in
 * service icon from AppPreferences and the app's files directory, and offers log-out through a
 * confirm dialog. Its AdConfig always marks the button active, and that button leads to page 15 or
 * 18 when a family offer id is stored, or starts the app otherwise. onResume resends the config,
 * rebinds the views through rootView (set in onViewCreated) and registers for NavigationEvent. A
 * type 4 event requests page 0, which restarts the host's history.
 */
package onboarding;

import achievements.AlphaTouchListener;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import app.dialog.ConfirmDialog;

import events2.NavigationEvent;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

public class ProfileOnboardingFragment2 extends OnboardingBaseFragment {

    public View rootView;

    /**
     * Maps sign-in types 1 to 7 to their icons. Any other type returns -1, which the
     * setImageResource calls below then receive.
     */
    private int getIconResource() {
        switch (AppPreferences.getUserSignInType(getActivity())) {
            case 1:
                return ResourceIds.signInType1Icon;
            case 2:
                return ResourceIds.signInType2Icon;
            case 3:
                return ResourceIds.signInType3Icon;
            case 4:
                return ResourceIds.signInType4Icon;
            case 5:
                return ResourceIds.signInType5Icon;
            case 6:
                return ResourceIds.signInType6Icon;
            case 7:
                return ResourceIds.signInType7Icon;
        }

        return -1;
    }

    private void bindProfileViews(View root) {

        ImageView profileImage = root.findViewById(ViewIds.profileImage);
        ImageView iconProfile = root.findViewById(ViewIds.profileImageBadge);

        ImageView iconService = root.findViewById(ViewIds.profileNameServiceIcon);
        TextView nickName = root.findViewById(ViewIds.profileNickName);
        TextView username = root.findViewById(ViewIds.profileUserName);
        ImageView serviceIcon = root.findViewById(ViewIds.profileMailServiceIcon);
        TextView email = root.findViewById(ViewIds.profileMail);

        String userNickName = AppPreferences.getUserNickName(getActivity());
        String userName = AppPreferences.getUserNormalName(getActivity());
        String userEMail = AppPreferences.getUserMail(getActivity());

        // When big.png exists in the app's files directory, it replaces the default avatar and the
        // badge overlay is turned on.
        File bigFile = new File(getActivity().getFilesDir().getAbsolutePath() + "/big.png");

        if (bigFile.exists()) {
            profileImage.setImageBitmap(BitmapFactory.decodeFile(getActivity().getFilesDir().getAbsolutePath() + "/big.png"));
            iconProfile.setVisibility(View.VISIBLE);
        } else {
            profileImage.setImageResource(ResourceIds.defaultAvatar);
            iconProfile.setVisibility(View.GONE);
        }

        if (userNickName.isEmpty()) {
            nickName.setVisibility(View.GONE);
        } else {
            nickName.setVisibility(View.VISIBLE);
            nickName.setText(userNickName);
        }

        // With no stored username, the profile is loaded instead and the username view keeps
        // whatever text it already has; that view is never hidden.
        if (userName.isEmpty()) {
            AppUtils.loadUserProfile(getActivity());
        } else {
            username.setText("@" + userName);
        }

        if (userEMail.isEmpty()) {
            email.setVisibility(View.GONE);
        } else {
            email.setVisibility(View.VISIBLE);
            email.setText(userEMail);
        }

        // When there is a nickname but no email, the service icon goes beside the name; otherwise
        // it goes in the email row.
        if (!userNickName.isEmpty() && userEMail.isEmpty()) {
            iconService.setImageResource(getIconResource());
        } else {
            serviceIcon.setImageResource(getIconResource());
        }

        LinearLayout logOutLayout = root.findViewById(ViewIds.profileLogOut);
        AlphaTouchListener logout = new AlphaTouchListener(logOutLayout, true);

        logout.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                ConfirmDialog logOutDialog = new ConfirmDialog(getContext());
                logOutDialog.showSimple(
                        getResources().getString(ResourceIds2.logOutTitle),
                        getResources().getString(ResourceIds2.logOutMessage),
                        getResources().getString(ResourceIds2.logOutCancel),
                        getResources().getString(ResourceIds2.logOutConfirm),
                        false
                );

                // onNegative is the branch that signs out, calling signOutFromCredentials(true) on
                // the host activity, which must be a BaseAuthActivity. onPositive only returns
                // false.
                logOutDialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
                    @Override
                    public boolean onNegative() {
                        if (getActivity() != null) {
                            ((BaseAuthActivity) getActivity()).signOutFromCredentials(true);
                        }

                        return false;
                    }

                    @Override
                    public boolean onPositive() {
                        return false;
                    }
                });

                return false;
            }
        });
    }

    /**
     * Example: with a family offer id stored and a stored counter of 1, page 15 is requested; with
     * any other counter, page 18. The host runs its skip rules on that request. Without an
     * activity or a listener, nothing happens.
     */
    private void bindOptions(View button) {
        if(getActivity() == null || listener == null)
        {
            return;
        }

        if (!AppPreferences.getFamilySubscriptionOfferId(getActivity()).isEmpty()) {

            int page = 18;

            if(AppUtils.getStoredCounter(getActivity()) == 1)
            {
                page = 15;
            }

            listener.onPageRequested(page);
        } else {
            ((SplashActivity) getActivity()).startApp(true);
        }
    }

    @Override
    public void refreshPage() {
        // The third argument is 665 when the stored counter is 1 and 693 otherwise.
        AdConfig config = new AdConfig(
                "screen_onb_profile",
                ResourceIds.profileScreenIcon,
                AppUtils.getStoredCounter(getActivity()) == 1 ? 665 : 693,
                null,
                getString(ResourceIds2.profileButtonText)
        );

        // Always active, so the button works as soon as the page shows.
        config.setButtonActive(true);
        config.setActionListener(this::bindOptions);

        if(listener != null)
        {
            listener.onConfigure(config);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.profileOnboardingFragment, container, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationEvent event) {
        if (event != null) {
            if (event.getType() == 4) {
                if(listener != null)
                {
                    AppUtils.getStoredCounter(getActivity());

                    // Requesting page 0 makes the host clear its history before moving.
                    listener.onPageRequested(0);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The config is resent and the profile rebound on every resume, so values loaded in the
        // meantime, such as the username, show up on return.
        refreshPage();
        bindProfileViews(rootView);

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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Kept so that onResume can bind the profile views through it.
        this.rootView = view;
    }
}

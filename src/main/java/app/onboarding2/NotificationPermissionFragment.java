/*
 * Asks the user to allow notifications during onboarding and drives the shared bottom bar for that
 * step, whose actions complete or hide step 11. onViewCreated fills the texts from en-US resources
 * and wires the Enable and Skip buttons. After the first layout and a 1.5 s delay it places an
 * arrow animation beside the info boxes. Enable requests POST_NOTIFICATIONS only while
 * notifications are off. Each onResume checks again, and once they are on it logs the grant and
 * hides the step, which also picks up the user coming back from the permission dialog.
 */
package app.onboarding2;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import achievements.AlphaTouchListener;

import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import bottombar.BottomBar;
import bottombar.BottomBarCallback;

import java.util.Locale;

public class NotificationPermissionFragment extends BaseFragment {

    /**
     * Guards the first-start logging and animated panel so they run once per fragment instance.
     */
    public boolean started = false;

    public NotificationPermissionFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!started) {
            started = true;
            advanceActivity();
            showPanel(true);
        }
    }

    @Override
    public void showContent() {
        slideInView();
        showPanel(false);
    }

    private void advanceActivity() {
        android.app.Activity activity = getActivity();
        if (activity instanceof BaseAuthActivity) {
            ((BaseAuthActivity) activity).logNotifications();
        }
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextViewCustom heading = view.findViewById(ViewIds.heading);

        // The accent color's int value is passed as the format argument in decimal text, and the
        // formatted string is turned into styled text by AppUtils.toSpanned.
        String headTxt = getEnglishString(ResourceIds2.notificationsHeading, String.valueOf(ContextCompat.getColor(getActivity(), ColorRes.headingAccent)));
        heading.setText(AppUtils.toSpanned(headTxt));

        String infoTxt1 = getEnglishString(ResourceIds2.notificationsInfo1);
        TextView infoText1 = view.findViewById(ViewIds.infoText1);
        infoText1.setText(infoTxt1);

        String infoTxt2 = getEnglishString(ResourceIds2.notificationsInfo2);
        TextView infoText2 = view.findViewById(ViewIds.infoText2);
        infoText2.setText(infoTxt2);

        LottieAnimationView arrowAnim = view.findViewById(ViewIds.arrowAnimation);
        LinearLayout infoContainer1 = view.findViewById(ViewIds.infoContainer1);
        LinearLayout infoContainer2 = view.findViewById(ViewIds.infoContainer2);

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on the first callback so the arrow is positioned once, not on every
                // later layout pass.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Run with delay
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {

                        // The delayed task can run after the fragment has left its activity, in
                        // which case it returns without touching any views.
                        if (getActivity() != null) {

                            float container1X = infoContainer1.getX();
                            float container1Y = infoContainer1.getY();

                            float container1Width = infoContainer1.getWidth();

                            float container2Y = infoContainer2.getY();

                            float container2Height = infoContainer2.getHeight();

                            // Vertical middle of the second box: Y 200 and height 80 give 240.
                            float container2centerY = (container2Y + (container2Height / 2));

                            // The arrow's left edge sits 15 dp inside the first box's right edge:
                            // with X 40, width 300 and 15 dp converted to 45 px, it lands at 295.
                            arrowAnim.setX((container1X + container1Width - AppUtils.dpToPixels(15)));
                            // Adds the first box's Y to the second box's centre and subtracts half
                            // the arrow height: 100 + 240 - 30 = 310 for a 60 px arrow.
                            arrowAnim.setY(container1Y + container2centerY - (arrowAnim.getHeight() / 2.0F));

                            // Picks the animation asset that matches the current dark mode
                            // setting.
                            if (AppUtils.isDarkModeEnabled(getActivity())) {
                                arrowAnim.setAnimation("onboarding_arrow_d.json");
                            } else {
                                arrowAnim.setAnimation("onboarding_arrow_l.json");
                            }
                        }
                    }
                }, 1500);
            }
        });

        View enableBtn = view.findViewById(ViewIds.enableButton);
        new AlphaTouchListener(enableBtn, true).setTouchListener(this::onEnableClick);

        TextView skipBtn = view.findViewById(ViewIds.skipButton);
        new AlphaTouchListener(skipBtn, true).setTouchListener(this::onSkipClick);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.notificationPermissionLayout, container, false);
    }
    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the grant is noticed however notifications were turned on,
        // through the request dialog or the system settings.
        if (notificationsEnabled()) {
            openMainScreen();
            dismissStep();
        }
    }

    /**
     * Returns false when there is no activity, when the system service is unavailable, or when the
     * check throws. Only a positive answer from areNotificationsEnabled yields true.
     */
    public final boolean notificationsEnabled() {
        try {
            if (getActivity() != null) {
                NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null && notificationManager.areNotificationsEnabled()) {

                    return true;
                }
            }

        } catch (Exception ignored) {
        }
        return false;
    }

    public final void showPanel(boolean animate) {
        if(getActivity() != null){
            AppUtils.applyActivityBarColors(getActivity(), ColorRes.barBackground, ColorRes.barBackground);
        }

        if (toolbarController != null) {
            toolbarController.setToolbarVisibility(BottomBar.Visibility.VISIBLE);

            toolbarController.setIconRes(ResourceIds.onboardingIcon);
            toolbarController.setSubtitleVisibility(BottomBar.Visibility.VISIBLE);
            // Math.round gives 323 as the height.
            toolbarController.setHeight(Math.round(322.58063F));
            toolbarController.setImageVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setTitle(getString(ResourceIds2.notificationsTitle));
            if (animate) {
                scheduleSlideIn(getString(ResourceIds2.notificationsTitle));
            }
            toolbarController.setNextVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setBackVisibility(BottomBar.Visibility.VISIBLE);
            // Skip stays hidden in the bar because the layout has its own skip button, which is
            // wired to finishStep.
            toolbarController.setSkipVisibility(BottomBar.Visibility.GONE);
            toolbarController.setCallback(new BottomBarCallback() {
                @Override
                public void onPrimaryClick() {
                    toolbarController.completeStep(11);
                }

                @Override
                public void onSecondaryClick() {
                    toolbarController.goBack();
                }
            });
            toolbarController.setAnimated(animate);
        }
    }

    /**
     * Skip completes step 11, the same step the bar's primary action completes.
     */
    private boolean onSkipClick(View view) {
        finishStep();
        return false;
    }

    public final void finishStep() {
        if (toolbarController != null) {
            toolbarController.completeStep(11);
        }
    }

    /**
     * Hides step 11 rather than completing it; used once notifications are already on.
     */
    public final void dismissStep() {
        if (toolbarController != null) {
            toolbarController.hideStep(11);
        }
    }

    private boolean onEnableClick(View view) {

        // When notifications are already on, no request is made and the step is hidden directly.
        if (!notificationsEnabled()) {
            requestNotificationPermission();
        } else {

            dismissStep();
        }
        return false;
    }

    public final void requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so on older
        // versions nothing is requested here. Request code 777 identifies this request in the
        // permission result callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.POST_NOTIFICATIONS}, 777);
        }
    }

    public final String getEnglishString(int resId, Object... args) {
        // Copies the current configuration and forces en-US, so these texts come out in English
        // whatever the device language.
        Configuration config = new Configuration(getActivity().getResources().getConfiguration());
        config.setLocale(new Locale("en", "US"));
        Context localizedContext = getActivity().createConfigurationContext(config);
        // A call with no extra arguments passes an empty array, not null, so it also takes the
        // formatting branch.
        return (args != null) ? localizedContext.getString(resId, args) : localizedContext.getString(resId);
    }

    /**
     * Only logs that notifications were allowed, and only when the host is a BaseAuthActivity.
     */
    public final void openMainScreen() {
        android.app.Activity activity = getActivity();
        if (activity instanceof BaseAuthActivity) {
            ((BaseAuthActivity) activity).logAllowNotifications();
        }
    }
}

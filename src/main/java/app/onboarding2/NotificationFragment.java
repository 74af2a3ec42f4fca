/*
 * Shows a notification opt-in step built entirely from the shared bottom bar: an image, a header,
 * a message, a primary button, a later button and back. The message is built from the target
 * language name and a minutes figure. The first onStart builds the bar with an animated message
 * reveal and logs the step; showContent rebuilds it with the text set at once. The primary button
 * sends request code 10 to the bottom bar only on Android 13 or later with notifications off, and
 * 11 in every other case.
 */
package app.onboarding2;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bottombar.BottomBar;
import bottombar.BottomBarCallback;
import app.resources.ColorRes;
import app.resources.IntegerIds;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.StringIds;

import app.ui.TextFadeAnimator;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

public class NotificationFragment extends BaseFragment {

    /**
     * Limits the animated setup and the logging to the first start of this instance.
     */
    public boolean started = false;

    private void setupContent(boolean isFragment) {
        if (getActivity() != null) {
            AppUtils.applyActivityBarColors(getActivity(), ColorRes.bar_color, ColorRes.bar_color);
        }

        if (bottomBar != null) {
            bottomBar.setImageVisibility(BottomBar.Visibility.VISIBLE);
            bottomBar.setImageResource(ResourceIds.notification_image);
            bottomBar.setHeaderVisibility(BottomBar.Visibility.VISIBLE);
            // The float rounds to 290 before it is passed to the bar.
            bottomBar.setImageSize(Math.round(290.32257F));
            bottomBar.setMessageVisibility(BottomBar.Visibility.VISIBLE);

            // The string resource takes two arguments: the target language name, and the minutes
            // figure as text.
            Spanned text = AppUtils.toSpanned(getString(StringIds.notification_dialog_text, AppUtils.getTargetLanguageName(getActivity()), String.valueOf(getMinutesGoal())));
            if (bottomBar != null) {
                bottomBar.setMessage(text.toString(), true);
            }
            // On the first start the view is made invisible and emptied, and the full message is
            // set as a transparent two-line hint, so the view is already sized for the final text.
            // After the configured delay and fade, typeText types the message in.
            if (isFragment) {
                if (bottomBar.getMessageView() != null) {
                    bottomBar.getMessageView().setAlpha(0);
                    bottomBar.getMessageView().setText("");
                    bottomBar.getMessageView().setHint(AppUtils.splitTextInTwoLines(text.toString()));
                    bottomBar.getMessageView().setHintTextColor(Color.TRANSPARENT);
                    bottomBar.getMessageView().setMaxLines(2);
                    bottomBar.getMessageView().animate().alpha(1).setStartDelay(getResources().getInteger(IntegerIds.text_fade_delay)).setDuration(getResources().getInteger(IntegerIds.text_fade_duration)).withEndAction(() -> {
                        typeText(text);
                    });
                }
            } else {
                // Later passes skip the fade and set the whole message at once.
                bottomBar.getMessageView().setText(text);
            }

            bottomBar.setPrimaryButtonVisibility(BottomBar.Visibility.VISIBLE);
            bottomBar.setBackVisibility(BottomBar.Visibility.VISIBLE);
            bottomBar.setSecondaryButtonVisibility(BottomBar.Visibility.VISIBLE);
            bottomBar.setSecondaryButtonText(getString(StringIds.nsm_update_later));

            bottomBar.setCallback(new BottomBarCallback() {
                @Override
                public void onPrimaryClick() {
                    // On API 33 with notifications disabled this gives 10; with them enabled, or
                    // on any older API level, it gives 11.
                    int requestCode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? (!canNotify(NotificationFragment.this)) ? 10 : 11 : 11;
                    bottomBar.performAction(requestCode);
                }

                @Override
                public void onBackClick() {
                    bottomBar.goBack();
                }
            });
        }
    }

    /**
     * Multiplies the course's daily goal by 25, so a goal of 3 gives 75; a goal of 0 or below
     * falls back to 25.
     */
    public final int getMinutesGoal() {
        int totalMinutes = AppPreferences.getSettingsForCurrentCourse(getActivity()).getDailyGoal();

        return (totalMinutes > 0) ? totalMinutes * 25 : 25;
    }

    /**
     * Relies on bottomBar and its message view existing; it is reached only from the fade's end
     * action.
     */
    public final void typeText(Spanned text) {
        new TextFadeAnimator().fadeInSplitText(bottomBar.getMessageView(), text);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragment_notification, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (started)
            return;

        started = true;

        setupContent(true);

        notifyActivityCompleted();
    }

    private void notifyActivityCompleted() {
        if (getActivity() instanceof BaseAuthActivity) {
            ((BaseAuthActivity) getActivity()).logNotifications();
        }
    }

    @Override
    public void showContent() {
        slideInView();

        setupContent(false);
    }

    /**
     * Static bridge that lets the anonymous callback query the enclosing fragment.
     */
    public static boolean canNotify(NotificationFragment notificationFragment) {
        return notificationFragment.areNotificationsEnabled();
    }

    /**
     * Returns false when the fragment is detached, when no NotificationManager is returned, or
     * when any exception is thrown during the check.
     */
    private boolean areNotificationsEnabled() {
        boolean enabled = false;
        try {
            if (getActivity() != null) {
                NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

                if (notificationManager != null && notificationManager.areNotificationsEnabled()) {
                    enabled = true;
                }
            }
        } catch (Exception exception) {
        }

        return enabled;
    }
}

/*
 * Shows the end-of-game rating prompt, stamps the current true time into the end-game-rate
 * preference when the view is created, and offers two touch targets. Rate asks the Play Core
 * review manager for a review flow and, if that request succeeds, launches it. A successful launch
 * sets the preference to -1, and either outcome leaves the screen. Later schedules a reminder and
 * leaves at once. The back key and any EditSlot event with slot index 4 also leave through
 * leaveRateScreen, which asks the host wpActivity to open another screen.
 */
package app.endgame;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.game.WordGameFragment;
import app.model3.EditSlot;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import org.greenrobot.eventbus.ThreadMode;

public class EndGameRateFragment extends WordGameFragment {
    private Context appContext;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.endGameRate, container, false);
    }

    /**
     * Delivered on the main thread while the fragment is registered between onStart and onStop.
     * Slot index 4 leaves the screen just as the back key does.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EditSlot event) {
        if (event != null && event.getSlotIndex() == 4) {
            leaveRateScreen();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        new ScreenTracker().logScreenView(getActivity(), "screen_end_game_rate");

        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only ACTION_UP is handled, so one back press leaves the screen once.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        leaveRateScreen();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // EventBus rejects a second registration of the same subscriber, hence the check before
        // registering.
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        appContext = getContext();

        // With no context, nothing is stamped and neither button gets a listener.
        if (appContext != null) {
            // The stamp is written each time the view is created, before either button is pressed.
            AppPreferences.setEndGameRate(appContext, AppUtils.getTrueTimeMillis());

            LinearLayout tvRate = view.findViewById(ViewIds.rateLayout);
            LinearLayout tvLater = view.findViewById(ViewIds.laterLayout);

            new AlphaTouchListener(tvRate, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    com.google.android.play.core.review.ReviewManager manager = com.google.android.play.core.review.ReviewManagerFactory.create(appContext);

                    // Both review listeners run asynchronously, and the screen changes only when
                    // the launch task completes.
                    manager.requestReviewFlow().addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            com.google.android.play.core.review.ReviewInfo reviewInfo = task.getResult();

                            new StringBuilder().append(reviewInfo.describeContents()).append(" ");
                            // The stored context is cast to Activity because launchReviewFlow
                            // takes an Activity to show the review.
                            manager.launchReviewFlow((Activity) appContext, reviewInfo).addOnCompleteListener(launchTask -> {
                                if (launchTask.isSuccessful()) {
                                    // -1 replaces the time stamp only after a successful launch.
                                    AppPreferences.setEndGameRate(appContext, -1L);
                                    new StringBuilder().append("onComplete ").append(launchTask.getResult());
                                } else {
                                    new StringBuilder().append("onComplete error ").append(launchTask.getException().getMessage());
                                }

                                // Runs after the launch task completes, whether it succeeded or
                                // failed.
                                leaveRateScreen();
                            });
                        } else {
                            // When the review request fails, the screen stays open and the
                            // preference keeps its time stamp.
                            new StringBuilder().append(task.getException().getMessage()).append(" ");
                        }
                    });

                    return false;
                }
            });

            new AlphaTouchListener(tvLater, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    // The reminder is scheduled on InAppNotifier with a fixed value before the
                    // screen is left.
                    new InAppNotifier().scheduleLongReminder(appContext, 864000000L);
                    leaveRateScreen();
                    return false;
                }
            });
        }
    }

    private void leaveRateScreen() {
        // Navigation is skipped when activityRef or the object it returns is null.
        if (activityRef != null && activityRef.get() != null) {
            ((wpActivity) activityRef.get()).openScreen(gameType, 23, -1, 1, true);
        }
    }
}

/*
 * Shows the invite offer at the end of a game, with the referral reward from RemoteConfigReader
 * inserted twice into the info text. Creating the view clears the end-game invite session flag.
 * The share and close buttons clear the end-game invite flag. Share sends an invite link built for
 * the current user and logs it. Close, the back key and an EditSlot event with slot index 4 all
 * run exitToWordPuzzle, which asks the host wpActivity to open screen 24.
 */
package app.endgame;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.game.WordGameFragment;
import app.model3.EditSlot;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import achievements.AlphaTouchListener;
import achievements.LegacyMigrator;
import achievements.RemoteConfigReader;
import achievements.ScreenTracker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EndGameInviteFragment extends WordGameFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentEndGameInvite, container, false);
    }

    /**
     * Captured once in onViewCreated and used later by the touch callbacks; when it is null no
     * listeners are attached.
     */
    private Context hostContext;

    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState) {
        super.onViewCreated(fragmentView, savedInstanceState);

        hostContext = getContext();

        if(hostContext != null) {

            // The reward arrives as a String and fills both placeholders of inviteInfo.
            String referrerCount = new RemoteConfigReader().getReferrerReward(hostContext);

            // Runs on every view creation, including recreation after a configuration change.
            AppPreferences.setEndGameInviteSession(hostContext, false);

            LinearLayout btnAutoInvite = fragmentView.findViewById(ViewIds.autoInviteButton);
            CheckBox checkBox = fragmentView.findViewById(ViewIds.autoInviteCheckBox);
            LinearLayout btnShare = fragmentView.findViewById(ViewIds.shareButton);
            LinearLayout btnClose = fragmentView.findViewById(ViewIds.closeButton);

            TextView txtInfo = fragmentView.findViewById(ViewIds.infoText);

            txtInfo.setText(getResources().getString(ResourceIds2.inviteInfo, referrerCount, referrerCount));

            // Tapping anywhere on the row flips the checkbox, so the box need not be hit directly.
            AlphaTouchListener btnTouchAuto = new AlphaTouchListener(btnAutoInvite, true);
            btnTouchAuto.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    checkBox.toggle();
                    return false;
                }
            });

            // The flag is cleared before the share sheet opens, so it stays cleared even if
            // sharing is abandoned; the log entry uses the label "Share and Earn".
            AlphaTouchListener btnTouchShare = new AlphaTouchListener(btnShare, true);
            btnTouchShare.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    AppPreferences.setEndGameInvite(hostContext, false);
                    new LegacyMigrator().share(hostContext, AppUtils.getInviteLink(hostContext,  ((BaseAuthActivity) hostContext).getCurrentUser()), false);
                    if(hostContext instanceof BaseAuthActivity) ((BaseAuthActivity) hostContext).logShare("Share and Earn");
                    return false;
                }
            });

            // Only the close button clears the end-game invite flag before leaving; the back key
            // and the slot event leave without touching it.
            AlphaTouchListener btnTouchClose = new AlphaTouchListener(btnClose, true);
            btnTouchClose.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    AppPreferences.setEndGameInvite(hostContext, false);
                    exitToWordPuzzle();
                    return false;
                }
            });
        }
    }

    /**
     * Delivered on the main thread while registered between onStart and onStop; only slot index 4
     * leaves the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EditSlot event) {
        if(event != null) {
            if(event.getSlotIndex() == 4) {
                exitToWordPuzzle();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ScreenTracker screenTracker = new ScreenTracker();
        screenTracker.logScreenView(getActivity(), "screen_end_game_invite");

        // Focus lets the root view receive the back key; acting on ACTION_UP alone exits once per
        // press and consumes the key.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        exitToWordPuzzle();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The guard avoids a second registration when onStart runs again, which the bus would
        // reject.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops EditSlot delivery while the fragment is not started.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Goes through activityRef rather than getContext and passes the same arguments as the
     * wpActivity branch in EndGameGoalFragment.
     */
    private void exitToWordPuzzle(){
        ((wpActivity) activityRef.get()).openScreen(appId, 24, -1, 1, true);
    }
}

/*
 * Shows one unlocked achievement, grants its rewards, and then moves on to the next achievement or
 * out of the end-game flow. The achievement arrives in the "achievementData" argument. When it is
 * missing, loadAchievement runs at once and no views are bound. On a fresh creation the four
 * reward values go to the earnings and hints stores, the achievement is marked collected, and the
 * progress is uploaded. A recreated fragment skips all of this, so rewards are not granted twice.
 * The continue button and the back key both run loadAchievement, which fetches the next
 * achievement on a worker thread and dispatches on the UI thread by appId, gameType and host
 * activity type.
 */
package app.endgame;

import achievements.AchievementManager;
import achievements.ScreenTracker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.dailygoal.DailyGoalGraphFragment;
import app.progress.EarningsStore;
import app.progress.HintsRepository;
import app.resources.AnimRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ViewIds;

import com.norvotix.activities.baseGames.AbcActivity;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import achievements.AlphaTouchListener;

public class EndGameAchievementsFragment extends Fragment {

    /**
     * Read from the arguments in onViewCreated and used by loadAchievement to pick the next
     * screen; without arguments both stay 0.
     */
    public int appId, gameType;

    /**
     * Stays null unless the arguments carry an item, and null makes onViewCreated go straight to
     * loadAchievement.
     */
    public AchievementManager.AchievementItem achievementData;

    /**
     * Static accessor for the appId field of the given screen.
     */
    public static int getAppId(EndGameAchievementsFragment screen) {
        return screen.appId;
    }

    /**
     * Static accessor for the gameType field of the given screen.
     */
    public static int getGameType(EndGameAchievementsFragment screen) {
        return screen.gameType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIds2.fragment_end_game_achievements, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs the screen view each time the fragment resumes, not only on first display.
        new ScreenTracker().logScreenView(getActivity(), "screen_end_game_achievements");
        if(getView() != null){
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-up of the back button is handled, and it is consumed; it moves
                    // to the next step just like the continue button.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        onContinueClick(EndGameAchievementsFragment.this);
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getContext() != null) {
            if (getArguments() != null) {
                // "AppID" defaults to 2, and "gameType" defaults to 0.
                appId = getArguments().getInt("AppID", 2);
                gameType = getArguments().getInt("gameType");
                // The item is read back as a Serializable under the same key that loadAchievement
                // uses when it hands an item to openFragmentWithBundle.
                achievementData = (AchievementManager.AchievementItem) getArguments().getSerializable("achievementData");
            }

            // With no achievement to show, the screen only triggers the next step and leaves its
            // views unbound.
            if (achievementData == null) {
                loadAchievement();
            } else {

                // The rewards array is read as score, diamonds, flowers and bees at indices 0 to
                // 3, so it needs at least four entries. Negative values are clamped: a score of -5
                // becomes 0.
                int score = Math.max(0, achievementData.rewards[0]);
                int diamonds = Math.max(0, achievementData.rewards[1]);
                int flowers = Math.max(0, achievementData.rewards[2]);
                int bees = Math.max(0, achievementData.rewards[3]);

                // savedInstanceState is null only on the first creation. After recreation, for
                // example on rotation, the grants below are skipped so the rewards are not added
                // twice.
                if (savedInstanceState == null) {
                    // grant rewards
                    new EarningsStore().saveEarnings(getContext(), appId, score, diamonds);
                    // Bees are passed before flowers in this call.
                    new HintsRepository().addHints(getActivity(), bees, flowers);

                    // mark current achievement as collected
                    AchievementManager achievmentManager = new AchievementManager();
                    achievmentManager.setAchievementProgress(getContext(), AppUtils.getStoredLanguageId(getContext()), achievementData.type, achievementData.id);

                    // sync achievement progress with the cloud
                    achievmentManager = new AchievementManager();
                    // The upload runs after the current achievement is marked collected, so the
                    // new progress reaches the cloud.
                    achievmentManager.uploadCloudProgress(getContext(), AppUtils.getStoredLanguageId(getContext()));
                }

                // The flowers and bees rows are hidden below when their reward is not positive.
                View flowersLayout = view.findViewById(ViewIds.flowers_layout);
                View beeLayout = view.findViewById(ViewIds.bee_layout);

                TextView totalTxt = (TextViewCustom) view.findViewById(ViewIds.total_txt);
                TextView flowersTxt = (TextViewCustom) view.findViewById(ViewIds.flowers_txt);
                TextView beeTxt = (TextViewCustom) view.findViewById(ViewIds.bees_txt);
                ImageView resultIcon = view.findViewById(ViewIds.result_icon);
                TextView name = (TextViewCustom) view.findViewById(ViewIds.achievement_name);
                TextView description = (TextViewCustom) view.findViewById(ViewIds.description_txt);

                View progressBtn = view.findViewById(ViewIds.progress_btn);
                View continueBtn = view.findViewById(ViewIds.continue_btn);

                // A null bitmap falls back to the bundled star badge below.
                Bitmap unlockedIcon = achievementData.loadUnlockedIcon(getContext());

                if (unlockedIcon != null) {
                    resultIcon.setImageBitmap(unlockedIcon);
                } else {
                    resultIcon.setImageResource(ResourceIds.star_badge_kids);
                }

                // Tests the raw value instead of the clamped one, with the same outcome: a reward
                // of 0 or less hides the row, and 3 shows "+3".
                if(achievementData.rewards[2] <= 0){
                    flowersLayout.setVisibility(View.GONE);
                }else{
                    flowersTxt.setText("+" +achievementData.rewards[2]);
                }

                if(achievementData.rewards[3] <= 0){
                    beeLayout.setVisibility(View.GONE);
                }else{
                    beeTxt.setText("+" +achievementData.rewards[3]);
                }

                // Shows the clamped score, so a raw score of -2 is shown as "+0".
                totalTxt.setText("+" + score);
                name.setText(achievementData.name);
                description.setText(achievementData.description);

                new AlphaTouchListener(progressBtn, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View v) {
                        // The touch may arrive after the fragment is detached, so nothing happens
                        // without a context.
                        if (getContext() != null) {
                            Fragment dailyGoalFragment = new DailyGoalGraphFragment();
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("openFromEndGame", true);
                            dailyGoalFragment.setArguments(bundle);

                            // Assumes the host is an AbstractActivity; the daily goal graph
                            // replaces whatever occupies the dailyGoal container.
                            FragmentTransaction transaction = ((AbstractActivity) getContext()).getSupportFragmentManager().beginTransaction();
                            // Set custom animation for fragment transaction
                            transaction.setCustomAnimations(AppUtils.isRtlLayout(getContext()) ? AnimRes.slide_in_left : AnimRes.slide_in_right, AppUtils.isRtlLayout(getContext()) ? AnimRes.slide_out_right : AnimRes.slide_out_left);

                            // Show the daily goal screen
                            transaction.replace(ViewIds.dailyGoal, dailyGoalFragment)
                                    .commitAllowingStateLoss();
                        }
                        // The replace uses commitAllowingStateLoss, which does not throw if the
                        // activity has already saved its state.
                        return false;
                    }
                });

                new AlphaTouchListener(continueBtn, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View v) {
                        onContinueClick(EndGameAchievementsFragment.this);
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Static entry point shared by the back key and the continue button; it forwards to
     * loadAchievement.
     */
    public static void onContinueClick(EndGameAchievementsFragment screen) {
        screen.loadAchievement();
    }

    /**
     * Queries the next achievement away from the main thread, then chooses the next screen on the
     * UI thread. Each call starts a new thread.
     */
    private void  loadAchievement(){
        new Thread(){
            public void run(){
                // getActivity is read on the worker thread and is null once the fragment is
                // detached, in which case nothing happens.
                final Activity activity = getActivity();
                if(activity != null){
                    ((AbstractActivity)activity).showLoadingDialog();
                    // The lookup for the next achievement runs on the worker thread.
                    final AchievementManager.AchievementItem item = new AchievementManager().getNextAchievement(activity, appId);
                    // Navigation must happen on the UI thread, so the result is handed over
                    // through runOnUiThread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The context is checked again because the fragment may have detached
                            // while the query ran.
                            if (getContext() != null && getContext() instanceof AbstractActivity) {
                                ((AbstractActivity) getContext()).refreshHintsCount();

                                // When there is a next achievement, appId 1 hosts show it
                                // directly. A wpActivity host instead opens fragment 37 with the
                                // item under "achievementData".
                                if (item != null) {
                                    if (appId == 1) {
                                        if (gameType == 1 && getContext() instanceof AbcActivity) {
                                            ((AbcActivity) getContext()).showAchievement(item);
                                        } else if (getContext() instanceof RulesActivity) {
                                            ((RulesActivity) getContext()).showAchievement(item);
                                        } else {
                                            AppUtils.replaceFragmentAnimated((FragmentActivity) getContext(), EndGameAchievementsFragment.this);
                                        }
                                    } else {
                                        if (getContext() instanceof wpActivity) {
                                            Bundle bundle = new Bundle();
                                            bundle.putSerializable("achievementData", item);
                                            ((wpActivity) getContext()).openFragmentWithBundle(37, 1, bundle);
                                        } else {
                                            AppUtils.replaceFragmentAnimated((FragmentActivity) getContext(), EndGameAchievementsFragment.this);
                                        }
                                    }
                                } else {
                                    // When no achievement is left, gameType 13 finishes the host
                                    // activity before appId is looked at.
                                    if(gameType == 13){
                                        if(getContext() instanceof AbstractActivity){
                                            ((AbstractActivity) getContext()).finishWithAnimation();
                                        }
                                    }else{
                                        // For appId 1 the routing matches finishGame in the 20k
                                        // end screen: goToNextGame or advanceGame with -1 and 0L,
                                        // else the fragment-replace fallback.
                                        if (appId == 1) {
                                            if (gameType == 1 && getContext() instanceof AbcActivity) {
                                                ((AbcActivity) getContext()).goToNextGame(-1, 0L);
                                            } else if (getContext() instanceof RulesActivity) {
                                                ((RulesActivity) getContext()).advanceGame(-1, 0L);
                                            } else {
                                                AppUtils.replaceFragmentAnimated((FragmentActivity) getContext(), EndGameAchievementsFragment.this);
                                            }
                                        } else {
                                            // For gameTypes 9 and 10 a wpActivity opens fragment
                                            // 23 for a placement result and otherwise finishes.
                                            // For example, appId 2, gameType 9 and no placement
                                            // result ends the activity. Other hosts get no action
                                            // in this branch.
                                            if(gameType == 10 || gameType == 9){
                                                if (getContext() instanceof wpActivity) {
                                                    if(((wpActivity) getContext()).isPlacementResult()){
                                                        ((wpActivity) getContext()).openFragment(23, 1);
                                                    }else{
                                                        ((wpActivity) getContext()).finishWithAnimation();
                                                    }
                                                }
                                            }else{
                                                // Any other gameType opens screen 23 for the same
                                                // appId on a wpActivity host.
                                                if (getContext() instanceof wpActivity) {
                                                    ((wpActivity) getContext()).openScreen(appId, 23, -1, 1, true);
                                                } else {
                                                    AppUtils.replaceFragmentAnimated((FragmentActivity) getContext(), EndGameAchievementsFragment.this);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }.start();
    }


}

/*
 * Runs a sequence of alphabet mini-games inside one activity. `games` holds Question items and
 * `currentGameIndex` points into it. showGame turns each item's index into a fragment placed in
 * fragment_container. Moving on goes through goToNextGame, computeNextDelay and scheduleNextGame,
 * which posts a shared Runnable on nextHandler that calls showGame; onPause cancels it and
 * shouldOpenNextGame lets onResume post it again. Two clocks run side by side:
 * timeInGame/timeOnStart per game, and inAppDuration/inAppStartTime for study time, both folded in
 * onPause and restarted in onResume. Results, list, position and clocks go into the saved-state
 * Bundle and come back in onCreate.
 */
package com.norvotix.activities.baseGames;

import achievements.AchievementManager;
import achievements.LocaleUtils;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import alphabet.fragments.AbcVocabularyFragment;

import app.alphabet.AbcChooseLetterFragment;
import app.alphabet.AbcListenChooseFragment;
import alphabet.AbcLessonFragment;
import app.alphabet.WriteFirstLetterFragment;
import app.alphabet.ListenFindFragment;
import app.alphabet.UppercaseLowercaseFragment;
import app.alphabet.VowelConsonantFragment;
import app.alphabet.VowelConsonantFragment2;
import app.alphabet.WriteLetterFragment;
import app.alphabet.WriteLettersFragment;
import app.dialog.ConfirmDialog;
import app.endgame.EndGame20kFragment;
import app.endgame.EndGameAchievementsFragment;
import app.endgame.EndGameGoalFragment;
import app.endgame.EndGameStreakFragment;
import app.games.media.MediaGameActivity;
import app.games.model.RangeInfo;
import model.ProgressRecord;
import model.SerializableList;
import model.Token;
import app.model.quiz.ItemList;
import app.model.quiz.Question;
import app.progress.StudyTimeTracker;
import resources.R;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.firebase.perf.metrics.Trace;

import logging.Logger;

import tracing.PerformanceTracer;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AbcActivity extends MediaGameActivity {

    /**
     * Position in `games` of the game shown or scheduled next; the scheduled Runnable reads it
     * when it runs, not when it is posted.
     */
    public int currentGameIndex = 0;
    public boolean tutorialAlphabet;
    /**
     * Raw list of Question items, built by loadGames, restored from "alphabet_data_levels" and
     * grown at runtime by checkBonusScreens.
     */
    public ArrayList games;
    /**
     * ProgressRecord entries; saveGameResult merges into an existing record with the same type,
     * group, iteration and gameType instead of adding a second one.
     */
    public ArrayList gameResults;
    public String fragmentTag;
    public Fragment currentFragment;
    /**
     * Milliseconds already spent in the current game before the running stretch that began at
     * timeOnStart.
     */
    public long timeInGame;
    public long timeOnStart;

    /**
     * Study time in milliseconds not yet handed to StudyTimeTracker; inAppStartTime of 0 means no
     * stretch is running.
     */
    public long inAppDuration = 0;
    public long inAppStartTime = 0;
    /**
     * Each flag stops its bonus screen from being inserted more than once, and both survive
     * recreation through the saved state.
     */
    public boolean showStreak = false;
    public boolean showGoal = false;

    public boolean isPaused = false;
    public Handler nextHandler;
    public Runnable nextRunnable;
    /**
     * True from scheduleNextGame until the Runnable shows the game, so a transition cancelled by
     * onPause is posted again in onResume.
     */
    public boolean shouldOpenNextGame;

    /**
     * Locale configuration is applied at construction, before onCreate runs, and holds the
     * activity only through a WeakReference.
     */
    public AbcActivity() {
        LocaleUtils.applyConfiguration(new WeakReference<>(this));
        Logger.getInstance().log("LocaleUtils", "LocaleUtils");
    }

    /**
     * Types 3, 4 and 5 record nothing. Elapsed time is the stored timeInGame plus the running
     * stretch. Iteration 1 records zero time and zero percent. A later iteration with no wrong
     * answers adds 1/specialCount to percent: specialCount 4 gives 0.25. Flowers and bees are the
     * current local totals.
     */
    public void saveGameResult(int group, int iteration, int gameType, int type, int correctAnswerCount, int wrongAnswerCount) {
        if (type != 3 && type != 4 && type != 5) {
            long timeInGame = this.timeInGame + (AppUtils.getTrueTimeMillis() - timeOnStart);
            int flowers = getLocalFlowers();
            int bees = getLocalBees();
            float percent = 0f;
            // Iteration 1 zeroes the time, and its percent stays 0 even with no wrong answers.
            if (iteration == 1) {
                timeInGame = 0;
            } else {
                if (wrongAnswerCount == 0) {
                    percent += 1.0f / (float) specialCount;
                }
            }

            // a minute or more in one game counts as 30 seconds
            if (timeInGame / 1000 >= 60) {
                // Integer seconds decide the cap: 75 000 ms gives 75, so 30 000 is stored; 59 999
                // ms gives 59 and is kept as it is.
                timeInGame = 60 * 1000 / 2;
            }

            Logger.getInstance().log("dataGame", this.timeInGame + " " + timeOnStart + " " + timeInGame + " " + wrongAnswerCount + " " + percent + " " + specialCount);
            // The first result also creates the list when it is null, such as after resetState.
            if (gameResults == null || gameResults.isEmpty()) {
                if (gameResults == null) {
                    gameResults = new ArrayList<>();
                }
                gameResults.add(new ProgressRecord(group, iteration, type, gameType, flowers, bees, percent, correctAnswerCount, wrongAnswerCount, timeInGame));
            } else {
                // Linear search on the four-part key; when several entries match, the last one
                // wins.
                int pos = -1;
                for (int i = 0; i < gameResults.size(); i++) {
                    if (((ProgressRecord) gameResults.get(i)).getGameId() == type
                            && ((ProgressRecord) gameResults.get(i)).getTopicId() == group
                            && ((ProgressRecord) gameResults.get(i)).getSubtopicId() == iteration
                            && ((ProgressRecord) gameResults.get(i)).getGameType() == gameType) {
                        pos = i;
                    }
                }

                if (pos != -1) {
                    // The matching record is replaced by one whose counts, flowers, bees, percent
                    // and time are sums: percent 0.25 plus a new 0.25 is stored as 0.5.
                    gameResults.set(pos, new ProgressRecord(
                            group,
                            iteration,
                            type,
                            gameType,
                            ((ProgressRecord) gameResults.get(pos)).getFlowers() + flowers,
                            ((ProgressRecord) gameResults.get(pos)).getBees() + bees,
                            ((ProgressRecord) gameResults.get(pos)).getPercent() + percent,
                            ((ProgressRecord) gameResults.get(pos)).getTrueAnswers() + correctAnswerCount,
                            ((ProgressRecord) gameResults.get(pos)).getWrongAnswers() + wrongAnswerCount,
                            ((ProgressRecord) gameResults.get(pos)).getTimeInGame() + timeInGame
                    ));
                } else {
                    gameResults.add(new ProgressRecord(group, iteration, type, gameType, flowers, bees, percent, correctAnswerCount, wrongAnswerCount, timeInGame));
                }
            }

            Logger.getInstance().log("dataGame", "GameID: " + type + " " +
                    "TopicID " + group + " " +
                    "SubtopicID " + iteration + " " +
                    "GameType " + gameType + " " +
                    "flowers " + flowers + " " +
                    "bees " + bees + " " +
                    "percent " + percent + " " +
                    "TRUE_ANSWERS " + correctAnswerCount + " " +
                    "WRONG_ANSWERS " + wrongAnswerCount + " " +
                    "TIME_IN_GAME " + timeInGame);
        }
    }

    /**
     * These static accessors let the anonymous Runnable in scheduleNextGame read and clear the
     * activity's transition state.
     */
    public static void setNextHandler(AbcActivity activity, Handler nextHandler) {
        activity.nextHandler = nextHandler;
    }

    public static void setNextRunnable(AbcActivity activity, Runnable nextRunnable) {
        activity.nextRunnable = nextRunnable;
    }

    public static void setShouldOpenNextGame(AbcActivity activity, boolean shouldOpenNextGame) {
        activity.shouldOpenNextGame = shouldOpenNextGame;
    }

    public static ArrayList getGames(AbcActivity activity) {
        return activity.games;
    }

    public static int getCurrentGameIndex(AbcActivity activity) {
        return activity.currentGameIndex;
    }

    /**
     * Folds the running stretch into inAppDuration and zeroes the start, so a second call before
     * onResume adds nothing.
     */
    public final void accumulateInAppDuration() {
        if (inAppStartTime > 0) {
            inAppDuration += AppUtils.getTrueTimeMillis() - inAppStartTime;
            inAppStartTime = 0;
        }
    }

    /**
     * Only for index 117, which showGame opens as AbcLessonFragment. The streak screen (30) and
     * goal screen (31) are inserted at size-1, before the last item: with 5 items, at 4, and the
     * old last item moves to 5. The goal fires when tracker time plus unsaved duration reaches
     * getGameModeLabel minutes, so a label of 10 needs 600 000 ms. The rating screen (35) is
     * appended at the very end.
     */
    public final void checkBonusScreens(int gameType) {
        if (gameType == 117 && !showStreak && !showGoal) {
            // Accumulate first so getInAppDuration includes the stretch that is still running.
            accumulateInAppDuration();

            StudyTimeTracker tracker = new StudyTimeTracker();
            long globalTime = tracker.getInGameDuration(this, languageId, AppUtils.getDefaultTimestamp());
            if (globalTime == 0 && AppPreferences.isLastStreakTimeStale(this)) {
                showStreak = true;
                games.add(games.size() - 1, new Question(30));

            }
            long globalGoalTime = globalTime + getInAppDuration();
            long goalInterval = gameConfig.getGameModeLabel(this) * 60000L;
            if (!showGoal && AppPreferences.isGoalTimeStale(this) && globalGoalTime >= goalInterval) {
                showGoal = true;
                games.add(games.size() - 1, new Question(31));
            }

            // Recording and then resetting hands each stretch to the tracker once and restarts the
            // clock at the current time.
            if (getInAppDuration() > 0) {
                tracker.recordDuration(this, languageId, getInAppDuration());
                resetInAppTimer();
            }
        }

        // This check ignores showStreak and showGoal, so it runs each time an index-117 item is
        // shown.
        if (gameType == 117) {
            if (AppUtils.shouldShowRatingPrompt(this, getLocalFlowers(), topicUnlocked)) {
                games.add(new Question(35));
            }
        }
    }

    /**
     * Zeroing the index has an effect only if this instance keeps running; finishWithAnimation
     * ends the activity.
     */
    public void restartGame() {
        currentGameIndex = 0;
        finishWithAnimation();
    }

    public ArrayList getGameResults() {
        return gameResults;
    }

    public long getInAppDuration() {
        return inAppDuration;
    }

    /**
     * Indices 112, 114 and 113 wait a fixed 1500 ms. Others wait as long as
     * AppUtils.computeSoundDuration reports for itemType measured from timeOnStart.
     */
    public final long computeNextDelay(int nextGameType, int itemType, long timeOnStart) {
        long delay;
        if (nextGameType == 112 || nextGameType == 114 || nextGameType == 113) {
            delay = 1500;
        } else {
            delay = AppUtils.computeSoundDuration(this, timeOnStart, null, itemType);
        }
        return delay;
    }

    /**
     * Three cases: no list, so build one; a list but no fragment, so show the current game; both
     * present, so reattach currentFragment without rebuilding.
     */
    public final void loadInitialGame() {
        if (games == null) {
            games = new ArrayList();
            currentGameIndex = 0;
            loadGames();
        } else {
            if (currentFragment == null) {
                showGame(currentGameIndex);
            } else {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, currentFragment)
                        .commit();
            }
        }
    }

    /**
     * gameType 1 builds choice tasks and any other value builds tasks from ids. A null or empty
     * result leaves nothing on screen. Setting gameId to the first index before showGame means the
     * first game is never treated as a transition out of 110.
     */
    public final void loadGames() {
        ArrayList source = (gameType == 1)
                ? buildChoiceTasks()
                : buildTasksFromIds();

        games = source;

        if (source != null && !source.isEmpty()) {
            timeInGame = 0;
            if (currentFragment == null) {
                gameId = ((Question) games.get(0)).getIndex();
                showGame(currentGameIndex);
            } else {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, currentFragment)
                        .commit();
            }
        }
    }

    /**
     * With 3 games and the index at 2, 3 < 3 fails and restartGame finishes the activity instead
     * of advancing. Otherwise the delay depends on the next item's index.
     */
    public void goToNextGame(int type, long timeOnStart) {
        if (currentGameIndex + 1 < games.size()) {
            currentGameIndex++;
            long result = computeNextDelay(((Question) games.get(currentGameIndex)).getIndex(), type, timeOnStart);
            scheduleNextGame(result);
        } else {
            restartGame();
        }
    }

    /**
     * Position 1 makes replaceFragment animate and tags the fragment "1".
     */
    public void showAchievement(AchievementManager.AchievementItem achievementItem) {
        Bundle gameBundle = new Bundle();
        gameBundle.putInt("AppID", 1);
        gameBundle.putInt("gameType", 1);
        gameBundle.putSerializable("achievementData", achievementItem);

        currentFragment = new EndGameAchievementsFragment();
        currentFragment.setArguments(gameBundle);
        replaceFragment(currentFragment, 1);
    }


    /**
     * canShowHints goes straight to exitGame. With no results yet, or on index 117, the activity
     * finishes without asking. Otherwise the game clock is folded and restarted, onPause cancels
     * any pending transition, and the dialog either finishes the activity or calls onResume, which
     * restarts the clocks and posts the transition again if one was pending.
     */
    public void showExitConfirmation() {
        if (canShowHints()) {
            exitGame();
        } else {
            if (gameResults == null || gameResults.isEmpty() || gameId == 117) {
                finishWithAnimation();
            } else {
                timeInGame += (AppUtils.getTrueTimeMillis() - timeOnStart);
                timeOnStart = AppUtils.getTrueTimeMillis();
                onPause();

                ConfirmDialog dialog = new ConfirmDialog(this);
                dialog.showFull(getResources().getString(R.string.exit_game_title), getResources().
                                getString(localFlowers > 0 ? R.string.exit_game_message_progress : R.string.exit_game_message),
                        getResources().getString(R.string.exit_game_subtitle),
                        getResources().getString(R.string.exit_game_negative),
                        getResources().getString(R.string.exit_game_positive),
                        false, R.drawable.dialog_button_back);
                dialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
                    @Override
                    public boolean onNegative() {
                        finishWithAnimation();
                        return false;
                    }

                    @Override
                    public boolean onPositive() {
                        onResume();
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Clears unsaved study time and starts a new stretch now, rather than setting it to 0
     * (stopped).
     */
    public void resetInAppTimer() {
        inAppDuration = 0;
        inAppStartTime = AppUtils.getTrueTimeMillis();
    }

    /**
     * Clears all session state and then loads games again from the start. A pending Runnable is
     * cancelled from its Handler and dropped here.
     */
    public void resetState() {
        currentFragment = null;
        fragmentTag = null;
        currentGameIndex = 0;
        games = null;
        gameResults = null;
        timeInGame = 0;
        timeOnStart = 0;
        specialCount = 0;
        localFlowers = 0;
        localBees = 0;
        hasTutorial = false;

        if (nextHandler != null && nextRunnable != null) {
            nextHandler.removeCallbacks(nextRunnable);
        }
        nextHandler = null;
        nextRunnable = null;
        shouldOpenNextGame = false;
        // `fragment` is cleared too, because indices 112, 113, 114 and 115 keep their fragment
        // there instead of in currentFragment.
        fragment = null;

        // With `games` now null, loadInitialGame takes the branch that builds a fresh list.
        loadInitialGame();
    }

    public void setCurrentType(int type) {
        gameId = type;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Trace t = PerformanceTracer.startTrace("AbcActivity");
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this);

        // tutorialAlphabet keeps the screen on, and SubtopicsID fills mediaIds for the base class.
        if (getIntent() != null && getIntent().getExtras() != null) {
            tutorialAlphabet = getIntent().getExtras().getBoolean("tutorialAlphabet", false);
            mediaIds = getIntent().getExtras().getStringArray("SubtopicsID");
        }

        if (tutorialAlphabet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // On recreation the saved list, position, clocks, results, flags and unsaved study time
        // are restored, and no new list is built.
        if (savedInstanceState != null) {
            ItemList itemList = (ItemList) savedInstanceState.getSerializable("alphabet_data_levels");
            if (itemList != null) {
                games = itemList.getItems();
            }
            currentGameIndex = savedInstanceState.getInt("currentGameIndex");
            fragmentTag = savedInstanceState.getString("fragmentTAG");
            timeInGame = savedInstanceState.getLong("TimeInGame");
            timeOnStart = savedInstanceState.getLong("TimeOnStart");
            specialCount = savedInstanceState.getInt("iterations_size");
            SerializableList serializableList = (SerializableList) savedInstanceState.getSerializable("gameResultData");
            if (serializableList != null) {
                gameResults = serializableList.getItems();
            }
            shouldOpenNextGame = savedInstanceState.getBoolean("shouldOpenNextGame");
            inAppDuration = savedInstanceState.getLong("inAppDuration", 0);
            showStreak = savedInstanceState.getBoolean("showStreak", false);
            showGoal = savedInstanceState.getBoolean("showGoal", false);

            FragmentManager manager = getSupportFragmentManager();
            // The tag is present only if onSaveInstanceState found the fragment attached under it;
            // the restored fragment is placed back with the same tag.
            currentFragment = manager.getFragment(savedInstanceState, fragmentTag);
            if (currentFragment != null) {
                manager.beginTransaction()
                        .replace(R.id.fragment_container, currentFragment, fragmentTag)
                        .commit();
            }

        } else {
            loadInitialGame();
        }

        t.stop();

    }

    /**
     * Delivered on the main thread while registered, between onStart and onStop; only a Token with
     * id 1 acts, opening the exit flow.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Token value) {
        if (value != null) {
            Logger.getInstance().log("gtrgr", value.getId() + "");
            if (value.getId() == 1) {
                showExitConfirmation();
            }
        }
    }

    /**
     * The pending Runnable is removed but shouldOpenNextGame stays set, so onResume posts the
     * transition again after 500 ms.
     */
    @Override
    public void onPause() {
        if (nextHandler != null && nextRunnable != null) {
            nextHandler.removeCallbacks(nextRunnable);
        }
        isPaused = true;
        timeInGame += AppUtils.getTrueTimeMillis() - timeOnStart;
        accumulateInAppDuration();
        super.onPause();
        Logger.getInstance().log("newGame", "onPause" + timeInGame);
    }

    /**
     * Both clocks restart here, and the in-game time spent paused is excluded because onPause
     * already folded it.
     */
    @Override
    public void onResume() {
        isPaused = false;
        timeOnStart = AppUtils.getTrueTimeMillis();
        Logger.getInstance().log("newGame", "onResume" + timeOnStart);
        if (shouldOpenNextGame) {
            Logger.getInstance().log("shouldOpenNextGame", "onResume start EndGame");
            scheduleNextGame(500);
        }

        inAppStartTime = AppUtils.getTrueTimeMillis();

        super.onResume();
    }

    /**
     * The fragment is stored only when it is attached under its tag, and onCreate looks it up by
     * that same tag.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("alphabet_data_levels", new ItemList(games));
        outState.putInt("currentGameIndex", currentGameIndex);
        FragmentManager manager = getSupportFragmentManager();
        if (currentFragment != null && currentFragment.getTag() != null && manager.findFragmentByTag(currentFragment.getTag()) != null) {
            outState.putString("fragmentTAG", currentFragment.getTag());
            manager.putFragment(outState, currentFragment.getTag(), currentFragment);
        }
        outState.putLong("TimeInGame", timeInGame);
        outState.putLong("TimeOnStart", timeOnStart);
        outState.putInt("iterations_size", specialCount);
        outState.putSerializable("gameResultData", new SerializableList(gameResults));
        outState.putBoolean("shouldOpenNextGame", shouldOpenNextGame);
        outState.putLong("inAppDuration", inAppDuration);
        outState.putBoolean("showStreak", showStreak);
        outState.putBoolean("showGoal", showGoal);
    }

    /**
     * The isRegistered check keeps a second register call from being made while already
     * registered.
     */
    @Override
    public void onStart() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        Logger.getInstance().log("newGame", "onStart" + timeOnStart);
        super.onStart();
    }

    @Override
    public void onStop() {
        Logger.getInstance().log("newGame", "onStop ");
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Progress counts the current game as done: index 2 of 5 items gives 3/5 = 0.6.
     */
    public void updateProgress(boolean showWithAnimation) {
        if (games == null || games.isEmpty()) {
            return;
        }

        float progress = (currentGameIndex + 1f) / games.size();
        animateProgressBar(showWithAnimation, progress);
    }

    /**
     * Jumps to the first item whose index is not 110 or 1 to 5, with no delay; if every item is
     * one of those, nothing happens.
     */
    public void skipToFirstPlayableGame() {
        for (int i = 0; i < games.size(); i++) {
            if (((Question) games.get(i)).getIndex() != 110 &&
                    ((Question) games.get(i)).getIndex() != 2 &&
                    ((Question) games.get(i)).getIndex() != 1 &&
                    ((Question) games.get(i)).getIndex() != 3 &&
                    ((Question) games.get(i)).getIndex() != 4 &&
                    ((Question) games.get(i)).getIndex() != 5) {
                currentGameIndex = i;
                scheduleNextGame(0);
                break;
            }
        }
    }

    /**
     * Shows the item at the given position. Bonus screens are checked first, so they can be
     * inserted before this item is read. The toolbar is updated, the per-game clocks are reset and
     * the fragment for the index is placed. An index with no case changes no fragment. A
     * RuntimeException during the switch is logged and the screen stays as it was.
     */
    public void showGame(int nextGameIterationIndex) {
        Logger.getInstance().log("rudsfldsds", nextGameIterationIndex + " " + gameId);
        if (games == null || games.isEmpty()) {
            return;
        }

        if (!AppUtils.isTestBuild()) {
            checkBonusScreens(((Question) games.get(nextGameIterationIndex)).getIndex());
        }

        int currentIndex = ((Question) games.get(nextGameIterationIndex)).getIndex();
        // The previous gameId is still in place here, so the bar animates when leaving a 110 item
        // or entering a 117 item.
        boolean shouldAnimateProgressBar = (gameId == 110 && currentIndex != 110)
                || currentIndex == 117;

        gameId = ((Question) games.get(nextGameIterationIndex)).getIndex();
        // Index 110 shows no toolbar; index 117 in gameType 3 takes its title from
        // alphabet_lesson_title.
        if (gameId != 110) {
            String targetHeader;
            if (gameId == 117 && gameType == 3) {
                targetHeader = getResources().getString(R.string.alphabet_lesson_title);
            } else {
                targetHeader = AppUtils.getGameOrMediaTranslation(this, 1, gameId);
            }

            showToolbar(1, gameId, targetHeader, shouldAnimateProgressBar);
        }

        try {
            Bundle gameBundle = new Bundle();
            gameBundle.putSerializable("AbcGamesData", (Serializable) games.get(nextGameIterationIndex));
            // Each game starts its clock at zero, and the last item is passed to the fragment
            // under "AbcGamesData".
            timeInGame = 0;
            timeOnStart = AppUtils.getTrueTimeMillis();

            switch (gameId) {
                case 111:
                    currentFragment = new AbcChooseLetterFragment();
                    currentFragment.setArguments(gameBundle);
                    replaceFragment(currentFragment, nextGameIterationIndex);
                    break;
                case 112:
                    gameBundle.putInt("Group", 112);
                    fragment = new VowelConsonantFragment();
                    fragment.setArguments(gameBundle);
                    replaceFragment(fragment, nextGameIterationIndex);
                    break;
                case 114:
                    gameBundle.putInt("Group", 114);
                    fragment = new UppercaseLowercaseFragment();
                    fragment.setArguments(gameBundle);
                    replaceFragment(fragment, nextGameIterationIndex);
                    break;
                case 113:
                    fragment = new ListenFindFragment();
                    fragment.setArguments(gameBundle);
                    replaceFragment(fragment, nextGameIterationIndex);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    currentFragment = new WriteLetterFragment();
                    currentFragment.setArguments(gameBundle);
                    replaceFragment(currentFragment, nextGameIterationIndex);
                    break;
                case 115:
                    gameBundle.putInt("Group", 115);
                    fragment = new WriteLettersFragment();
                    fragment.setArguments(gameBundle);
                    replaceFragment(fragment, nextGameIterationIndex);
                    break;
                case 117:
                    EventBus.getDefault().post(new RangeInfo(44));
                    currentFragment = new AbcLessonFragment();
                    currentFragment.setArguments(gameBundle);
                    replaceFragment(currentFragment, nextGameIterationIndex);
                    break;
                case 110:
                    currentFragment = new AbcVocabularyFragment();
                    currentFragment.setArguments(gameBundle);
                    replaceFragment(currentFragment, nextGameIterationIndex);
                    break;
                case 116:
                    currentFragment = new AbcListenChooseFragment();
                    currentFragment.setArguments(gameBundle);
                    replaceFragment(currentFragment, nextGameIterationIndex);
                    break;
                case 127:
                    currentFragment = new AbcListenChooseFragment();
                    currentFragment.setArguments(gameBundle);
                    replaceFragment(currentFragment, nextGameIterationIndex);
                    break;
                case 128:
                    currentFragment = new VowelConsonantFragment2();
                    currentFragment.setArguments(gameBundle);
                    replaceFragment(currentFragment, nextGameIterationIndex);
                    break;
                case 30:
                    gameBundle.putInt("AppID", 1);
                    gameBundle.putInt("gameType", 1);
                    currentFragment = new EndGameStreakFragment();
                    currentFragment.setArguments(gameBundle);
                    replaceFragment(currentFragment, nextGameIterationIndex);
                    break;

                case 31:
                    gameBundle.putInt("AppID", 1);
                    gameBundle.putInt("gameType", 1);
                    currentFragment = new EndGameGoalFragment();
                    currentFragment.setArguments(gameBundle);
                    replaceFragment(currentFragment, nextGameIterationIndex);
                    break;
                case 35:
                    gameBundle.putInt("AppID", 1);
                    gameBundle.putInt("gameType", 1);
                    currentFragment = new EndGame20kFragment();
                    currentFragment.setArguments(gameBundle);
                    replaceFragment(currentFragment, nextGameIterationIndex);
                    break;
                case 129:
                    currentFragment = new WriteFirstLetterFragment();
                    currentFragment.setArguments(gameBundle);
                    replaceFragment(currentFragment, nextGameIterationIndex);
                    break;
            }
        } catch (RuntimeException e) {
            Log.e("exception", "" + e);
            Logger.getInstance().log("exception", "" + e);
        }
    }

    /**
     * Only positions above 0 animate, sliding the other way in right-to-left layouts. The tag is
     * the position as text, which onSaveInstanceState later stores as fragmentTAG. Failures are
     * printed and otherwise ignored.
     */
    public void replaceFragment(Fragment replaceFragment, int pos) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (pos > 0) {
                fragmentTransaction.setCustomAnimations(AppUtils.isRtl(this) ? R.anim.slide_in_laft : R.anim.slide_in_right, AppUtils.isRtl(this) ? R.anim.slide_out_right : R.anim.slide_out_laft);
            }
            fragmentTransaction.replace(R.id.fragment_container, replaceFragment, Integer.toString(pos));
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates progress, marks a transition pending, and creates the Handler and Runnable only if
     * absent. When the Runnable runs it shows whatever currentGameIndex holds then, clears the
     * flag, and drops both references so the next call builds fresh ones. If `games` is empty at
     * run time, the flag stays set. Test builds always wait 200 ms.
     */
    public final void scheduleNextGame(long delay) {
        Logger.getInstance().log("gamaCorrect", "openNextIteration");
        updateProgress(true);
        shouldOpenNextGame = true;

        if (nextHandler == null) {
            nextHandler = new Handler();
        }

        if (nextRunnable == null) {
            nextRunnable = new Runnable() {
                @Override
                public void run() {
                    Logger.getInstance().log("shouldOpenNextGame", "run");
                    if (getGames(AbcActivity.this) != null && getGames(AbcActivity.this).size() > 0) {
                        setShouldOpenNextGame(AbcActivity.this, false);
                        showGame(getCurrentGameIndex(AbcActivity.this));
                        setNextRunnable(AbcActivity.this, null);
                        setNextHandler(AbcActivity.this, null);
                    }
                }
            };
        }

        nextHandler.postDelayed(nextRunnable, AppUtils.isTestBuild() ? 200 : delay);
    }

}

/*
 * Runs a sequence of rule-practice screens inside one activity. An ordered list of level entries
 * is loaded, and each entry's position picks the fragment to show. The list is stepped through
 * with delayed transitions, and repeats of failed levels and end-of-session screens are appended
 * to it. Per-game progress and per-word right and wrong counts are gathered in memory. All of this
 * lives in public fields that onSaveInstanceState writes to a Bundle and onCreate reads back under
 * the same keys. Control flows from onCreate through startFirstScreen to the optional rule
 * chooser, then resumeGame, loadLevels and showGameAt; advanceGame and scheduleNextGame then move
 * to each following entry.
 */
package com.norvotix.activities.baseGames;

import achievements.AchievementManager;
import achievements.LocaleUtils;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import chooser.ChooseRuleFragment;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.firebase.perf.metrics.Trace;

import app.database.AlphabetDatabase;

import app.dialog.ConfirmDialog;

import app.endgame.EndGame20kFragment;
import app.endgame.EndGameAchievementsFragment;
import app.endgame.EndGameGoalFragment;
import app.endgame.EndGameStreakFragment;

import app.games.model.RangeInfo;

import app.games.media.MediaGameActivity;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import ralrevel.RulesVocabularyFragment;

import logging.Logger;

import model2.LayerList;
import model2.PageRange;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tracing.PerformanceTracer;

import app.progress.StudyTimeTracker;

import app.model.quiz.CellList;
import app.model.quiz.WordRecord;

import model.ProgressRecord;
import model.SerializableList;
import model.Token;

import app.resources.AnimRes;
import app.resources.ResourceIds;
import resources.StringIds;
import app.resources.ViewIds;

import app.rules.RulesChooseWordFragment;
import app.rules.RulesEndGameFragment;
import app.rules.RulesExceptionsFragment;
import app.rules.RulesListenFillFragment;
import app.rules.RulesListenFindFragment;
import app.rules.RulesListenWriteFragment;
import app.rules.RulesWriteWordFragment;

public class RulesActivity extends MediaGameActivity {

    /**
     * Progress records built by recordGameResult, one per game, topic, subtopic and game type;
     * null until the first result or after resetState, and saved wrapped in a SerializableList.
     */
    public ArrayList<ProgressRecord> userData;

    /**
     * timeInGame holds milliseconds already spent in the current game; timeOnStart marks when the
     * open span began, and onPause adds the span since then.
     */
    public long timeInGame, timeOnStart;

    /**
     * Reset to 0 whenever levels are loaded fresh or state is reset; recomputed in advanceGame
     * when repeats are appended.
     */
    public int repetitionStartIndex = 0;

    /**
     * Created lazily by scheduleNextGame and cleared by the posted runnable after it shows the
     * next game.
     */
    public Handler handler;

    /**
     * The single pending transition; onPause and resetState remove it from the handler before it
     * fires.
     */
    public Runnable pendingRunnable;

    /**
     * shouldOpenNextGame stays true from scheduling until the runnable runs, so a pause that
     * cancels the runnable is resumed by onResume; repeatingGamesState turns true once failed
     * levels are appended.
     */
    public boolean shouldOpenNextGame, repeatingGamesState;

    /**
     * The fragment last placed in the content frame; its tag is what onSaveInstanceState stores.
     */
    public Fragment currentFragment;

    /**
     * Two-element array, saved and restored as-is; setAnswersInRow swaps in the caller's array
     * without copying.
     */
    public int[] answersInRow = new int[2];

    /**
     * Only read from restored state to decide which screen onCreate rebuilds.
     */
    public String fragmentTag;

    /**
     * alphabetLevels is the play list indexed by currentGameIndex, each entry's position being the
     * game id to show; alphabetLevelsFalse is the pool from which half is appended as repeats.
     */
    public ArrayList<PageRange> alphabetLevels, alphabetLevelsFalse;

    /**
     * iterationsSize divides the completion percent in recordGameResult; currentRuleId becomes 109
     * once the last entry is reached, which pins progress at 1.
     */
    public int iterationsSize = 0, currentRuleId = 0, currentGameIndex = 0;
    /**
     * Taken from intent extras on first launch and from saved state afterwards; never changed
     * elsewhere here.
     */
    public int dashboardSubtopicId, dashboardTopicId;

    /**
     * Foreground milliseconds gathered across resume and pause spans; inAppStartMark is 0 while no
     * span is open.
     */
    public long inAppDuration = 0;
    public long inAppStartMark = 0;

    /**
     * Read from the intent; when true the screen is kept on and the rule chooser is skipped.
     */
    public boolean tutorialAlphabet;

    /**
     * Per-word right and wrong tallies built by recordWrongWord; null until the first word is
     * recorded.
     */
    public ArrayList<WordRecord> userWrongWords;

    /**
     * Once set, the streak or goal screen is not inserted again in this activity; both survive
     * recreation through the Bundle.
     */
    public boolean showStreak = false, showGoal = false;

    public boolean isPaused = false;

    /**
     * Filled from the TopicsID extra and used to build questions when gameType is not 2; stays
     * empty otherwise.
     */
    public ArrayList<String> topicIds = new ArrayList<>();

    public RulesActivity() {
        // Locale configuration is applied in the constructor, before any lifecycle callback
        // inflates resources.
        LocaleUtils.applyConfiguration(new WeakReference<>(this));
        Logger.getInstance().info("LocaleUtils", "LocaleUtils");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Timing trace covering the whole of onCreate; stopped at its end.
        final Trace trace = PerformanceTracer.startTrace("RulesActivity");
        super.onCreate(savedInstanceState);

        AppUtils.applyAppSettings(this);

        if (getIntent() != null && getIntent().getExtras() != null) {
            tutorialAlphabet = getIntent().getExtras().getBoolean("tutorialAlphabet", false);

            String[] topicsID = getIntent().getExtras().getStringArray("TopicsID");
            if (topicsID != null && topicsID.length > 0) {
                topicIds = new ArrayList<>(Arrays.asList(topicsID));
            }
        }
        AppPreferences.setGamesScrollY(this, 1, 0);

        if (tutorialAlphabet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Restored state: each value is read under the key onSaveInstanceState wrote, and the
        // serializable wrappers are unwrapped only when present.
        if (savedInstanceState != null) {
            LayerList tutorialRuleGroups = (LayerList) savedInstanceState.getSerializable("alphabet_data_levels");
            if (tutorialRuleGroups != null) {
                alphabetLevels = tutorialRuleGroups.getLayers();
            }

            LayerList tutorialRuleFalseGroups = (LayerList) savedInstanceState.getSerializable("alphabet_data_levels_false");
            if (tutorialRuleFalseGroups != null) {
                alphabetLevelsFalse = tutorialRuleFalseGroups.getLayers();
            }

            currentGameIndex = savedInstanceState.getInt("currentGameIndex");
            fragmentTag = savedInstanceState.getString("fragmentTAG");
            repeatingGamesState = savedInstanceState.getBoolean("RepeatingGamesState");
            timeInGame = savedInstanceState.getLong("TimeInGame");
            timeOnStart = savedInstanceState.getLong("TimeOnStart");
            iterationsSize = savedInstanceState.getInt("iterations_size");

            dashboardTopicId = savedInstanceState.getInt("DashboardTopicID");
            dashboardSubtopicId = savedInstanceState.getInt("DashboardSubtopicId");

            topicId = savedInstanceState.getInt("TopicID");
            subtopicId = savedInstanceState.getInt("SubtopicID");

            SerializableList userDataList = (SerializableList) savedInstanceState.getSerializable("UserDataDB");
            if (userDataList != null) {
                userData = userDataList.getItems();
            }

            CellList wrongWordsList = (CellList) savedInstanceState.getSerializable("UserWrongWords");
            if (wrongWordsList != null) {
                userWrongWords = wrongWordsList.getItems();
            }

            shouldOpenNextGame = savedInstanceState.getBoolean("shouldOpenNextGame");
            answersInRow = savedInstanceState.getIntArray("AnswersInRow");
            inAppDuration = savedInstanceState.getLong("inAppDuration", 0L);

            showStreak = savedInstanceState.getBoolean("showStreak", false);
            showGoal = savedInstanceState.getBoolean("showGoal", false);

            // The chooser is rebuilt rather than restored, because onSaveInstanceState does not
            // store that fragment. If no fragmentTag was saved, the first screen is shown again.
            if (fragmentTag == null) {
                startFirstScreen();
            } else if (fragmentTag.equalsIgnoreCase("RulesChooseRule")) {
                showChooseRuleFragment(false);
            } else {
                FragmentManager fm = getSupportFragmentManager();
                // The game fragment was stored with putFragment under its tag; if it cannot be
                // found, nothing is placed in the content frame.
                if ((currentFragment = fm.getFragment(savedInstanceState, fragmentTag)) != null) {
                    fm.beginTransaction().replace(ViewIds.contentFrame, currentFragment, fragmentTag).commit();
                }
            }
        } else {
            // First launch: the dashboard ids fall back to the inherited topicId and subtopicId
            // when the extras lack them.
            if (getIntent() != null && getIntent().getExtras() != null) {
                dashboardTopicId = getIntent().getExtras().getInt("TopicID", topicId);
                dashboardSubtopicId = getIntent().getExtras().getInt("SubtopicID", subtopicId);
            }
            startFirstScreen();
        }

        // Back presses go through handleExit instead of finishing at once.
        registerBackHandler();

        trace.stop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Guarded so that a repeated onStart does not register this subscriber twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

    }

    @Override
    public void onResume() {
        isPaused = false;
        // Both timing marks restart here, so time spent paused is never counted.
        timeOnStart = AppUtils.getTrueTimeMillis();
        if (shouldOpenNextGame) {
            // A transition cancelled by onPause is posted again after 500 ms.
            scheduleNextGame(500);
        }
        inAppStartMark = AppUtils.getTrueTimeMillis();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the next game from appearing while paused; shouldOpenNextGame remains true so
        // onResume reschedules it.
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
        isPaused = true;
        // Closes the span opened in onResume; handleExit moves timeOnStart forward before calling
        // this, so that span is not counted twice.
        timeInGame = timeInGame + (AppUtils.getTrueTimeMillis() - timeOnStart);
        accumulateInAppTime();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The lists are wrapped so they can be stored as Serializable; the same keys are read back
        // in onCreate.
        outState.putSerializable("alphabet_data_levels", new LayerList(alphabetLevels));
        outState.putSerializable("alphabet_data_levels_false", new LayerList(alphabetLevelsFalse));
        outState.putInt("currentGameIndex", currentGameIndex);
        FragmentManager fm = getSupportFragmentManager();

        Fragment fragment = currentFragment;
        // The tag is saved only for a fragment the manager still holds; the chooser's tag is saved
        // but its instance is not, so onCreate builds a new one.
        if (fragment != null && fragment.getTag() != null && fm.findFragmentByTag(fragment.getTag()) != null) {
            outState.putString("fragmentTAG", fragment.getTag());
            if (!fragment.getTag().equalsIgnoreCase("RulesChooseRule")) {
                fm.putFragment(outState, fragment.getTag(), fragment);
            }
        }

        outState.putBoolean("RepeatingGamesState", repeatingGamesState);
        outState.putLong("TimeInGame", timeInGame);
        outState.putLong("TimeOnStart", timeOnStart);
        outState.putInt("iterations_size", iterationsSize);
        outState.putSerializable("UserDataDB", new SerializableList(userData));

        outState.putBoolean("shouldOpenNextGame", shouldOpenNextGame);
        outState.putIntArray("AnswersInRow", answersInRow);
        outState.putSerializable("UserWrongWords", new CellList(userWrongWords));

        outState.putLong("inAppDuration", inAppDuration);

        outState.putBoolean("showStreak", showStreak);
        outState.putBoolean("showGoal", showGoal);

        outState.putInt("DashboardTopicID", dashboardTopicId);
        outState.putInt("DashboardSubtopicId", dashboardSubtopicId);

        outState.putInt("TopicID", topicId);
        outState.putInt("SubtopicID", subtopicId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Token event) {
        if (event != null) {
            switch (event.getId()) {
                case 1:
                    handleExit();
                    break;
            }
        }
    }

    public final void startFirstScreen() {
        // Game type 2 outside the tutorial starts at the chooser; every other case goes straight
        // to the levels.
        if (gameType == 2 && !tutorialAlphabet) {
            showChooseRuleFragment(true);
        } else {
            if (tutorialAlphabet) {
                // In the tutorial the dashboard subtopic becomes the parent, and the child media
                // of type 9 with the lowest OrderID in the current language becomes subtopicId; if
                // none is found, subtopicId stays unchanged.
                topicId = dashboardSubtopicId;
                String query = "Select MediaID, InfoS1, InfoS2 from Media where LanguageID = " + languageId + " and TypeID = 9 and ParentMediaID = " + topicId + " order by OrderID ASC Limit 1";
                AlphabetDatabase db = AlphabetDatabase.getInstance(this);

                // Use the first child media of the subtopic as the subtopic to play
                Cursor cursor = db.query(query);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        subtopicId = cursor.getInt(0);
                    }
                    cursor.close();
                }
            }

            resumeGame();
        }
    }

    public final void showChooseRuleFragment(boolean animated) {
        // gameId 10 marks the chooser; handleExit and finishCurrentSession check it to treat this
        // screen differently from a game.
        gameId = 10;
        topicId = dashboardSubtopicId;

        showToolbar(1, gameId, "", true);

        Bundle arguments = new Bundle();
        arguments.putInt("DashboardSubtopicId", dashboardSubtopicId);
        arguments.putInt("position", 2);

        currentFragment = new ChooseRuleFragment();
        currentFragment.setArguments(arguments);

        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (animated) {
                // The animations run in the opposite direction to replaceFragment's and are
                // mirrored for right-to-left layouts.
                fragmentTransaction.setCustomAnimations(AppUtils.isRtlLayout(this) ? AnimRes.enterNext : AnimRes.enterPrevious, AppUtils.isRtlLayout(this) ? AnimRes.exitNext : AnimRes.exitPrevious);
            }
            fragmentTransaction.replace(ViewIds.contentFrame, currentFragment, "RulesChooseRule").commit();

            ((ChooseRuleFragment) currentFragment).setOnRuleChosenListener(new ChooseRuleFragment.OnRuleChosenListener() {

                @Override
                public void onRuleChosen(int id, boolean isRule) {
                    // Clearing the list makes resumeGame load fresh levels for the chosen subtopic
                    // from index 0.
                    alphabetLevels = null;
                    subtopicId = id;
                    firstRule = isRule;
                    resumeGame();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void resumeGame() {
        // Null means nothing has been loaded yet, so all counters restart; otherwise the current
        // game is rebuilt or the existing fragment is attached again.
        if (alphabetLevels == null) {
            alphabetLevels = new ArrayList<>();
            alphabetLevelsFalse = new ArrayList<>();

            repetitionStartIndex = 0;
            currentGameIndex = 0;
            loadLevels();
        } else {
            if (currentFragment == null) {
                showGameAt(currentGameIndex);
            } else {
                // The fragment is attached again without a tag, so onSaveInstanceState only saves
                // it if it already carries one.
                getSupportFragmentManager().beginTransaction()
                        .replace(ViewIds.contentFrame, currentFragment)
                        .commit();
            }
        }
    }

    public final void loadLevels() {
        // Game type 2 builds random questions; other types build questions from the words of
        // topicIds.
        if (gameType == 2) {
            alphabetLevels = buildRandomQuestions();
        } else {
            alphabetLevels = buildQuestionsFromWords(topicIds);
        }

        if (alphabetLevels != null && !alphabetLevels.isEmpty()) {
            if (fragment == null) {
                // gameId is set to the first entry's position, so showGameAt sees no change of
                // game and likeFirstRule is false for the opening screen.
                gameId = alphabetLevels.get(0).getPosition();
                showGameAt(currentGameIndex);
            } else {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(ViewIds.contentFrame, fragment)
                        .commit();
            }

            // For game type 2, one entry is left out of the count, or two when hasTutorial is set;
            // for example, 8 entries with a tutorial give iterationsSize 6.
            if (gameType == 2) {
                iterationsSize = alphabetLevels.size() - 1;
                if (hasTutorial) {
                    iterationsSize = alphabetLevels.size() - 2;
                }
            } else {
                iterationsSize = alphabetLevels.size();
            }
        }
    }

    /**
     * Callers must pass an index inside alphabetLevels; it is not range-checked here.
     */
    public void showGameAt(int index) {

        if (alphabetLevels != null && !alphabetLevels.isEmpty()) {
            // Reward checks may insert entries before the last one, and the entry is read again
            // afterwards. With [101, 105, 109] and index 2, a streak insert gives [101, 105, 30,
            // 109], so the streak screen shows first and 109 follows.
            checkRewardsForRule(alphabetLevels.get(index).getPosition());

            Bundle arguments = new Bundle();

            int nextGameId = alphabetLevels.get(index).getPosition();
            // True only when leaving the vocabulary screen 101 for another game; it is passed to
            // the toolbar.
            boolean likeFirstRule = gameId == 101 && nextGameId != 101;

            this.gameId = alphabetLevels.get(index).getPosition();

            // The vocabulary screen keeps the toolbar as it is; game 109 under game type 4 shows
            // the results title instead of the game's name.
            if (gameId != 101) {
                showToolbar(1, this.gameId, (this.gameId == 109 && gameType == 4) ? getResources().getString(StringIds.resultsTitle) : AppUtils.getGameOrMediaTranslation(this, 1, this.gameId), likeFirstRule);
            }

            try {
                arguments.putSerializable("alphabetLearnLevelsData", (Serializable) alphabetLevels.get(index));

                arguments.putInt("position", index);
                arguments.putBoolean("RepeatingGamesState", repeatingGamesState);
                arguments.putInt("iterations_size", iterationsSize);

                arguments.putBoolean("firstRule", firstRule);
                arguments.putBoolean("tutorialAlphabet", tutorialAlphabet);

                arguments.putInt("NotifWordID", -1);
                arguments.putInt("NotifRuleID", -1);
                // Each game's timer starts from zero here; recordGameResult reads both values.
                timeInGame = 0;
                timeOnStart = AppUtils.getTrueTimeMillis();
                // A position with no matching case replaces nothing and leaves currentFragment as
                // it was.
                switch (this.gameId) {
                    case 121:
                        currentFragment = new RulesExceptionsFragment();
                        currentFragment.setArguments(arguments);
                        replaceFragment(currentFragment, index);
                        break;

                    case 105:
                        currentFragment = new RulesListenFindFragment();
                        currentFragment.setArguments(arguments);
                        replaceFragment(currentFragment, index);
                        break;

                    case 108:
                        currentFragment = new RulesWriteWordFragment();
                        currentFragment.setArguments(arguments);
                        replaceFragment(currentFragment, index);
                        break;

                    case 109:
                        // Foreground time is banked before the end screen, and a RangeInfo(44)
                        // event is posted on the bus.
                        accumulateInAppTime();

                        EventBus.getDefault().post(new RangeInfo(44));

                        currentFragment = new RulesEndGameFragment();
                        currentFragment.setArguments(arguments);
                        replaceFragment(currentFragment, index);
                        break;

                    case 107:
                        currentFragment = new RulesListenWriteFragment();
                        currentFragment.setArguments(arguments);
                        replaceFragment(currentFragment, index);
                        break;

                    case 106:
                        currentFragment = new RulesListenFillFragment();
                        currentFragment.setArguments(arguments);
                        replaceFragment(currentFragment, index);
                        break;

                    case 102:
                        currentFragment = new RulesChooseWordFragment();
                        currentFragment.setArguments(arguments);
                        replaceFragment(currentFragment, index);
                        break;

                    case 101:
                        currentFragment = new RulesVocabularyFragment();
                        currentFragment.setArguments(arguments);
                        replaceFragment(currentFragment, index);
                        break;

                    case 30:
                        // The end screens for streak, goal, 35 and achievements all receive AppID
                        // 1 and game type 2.
                        arguments.putInt("AppID", 1);
                        arguments.putInt("gameType", 2);

                        currentFragment = new EndGameStreakFragment();
                        currentFragment.setArguments(arguments);
                        replaceFragment(currentFragment, index);
                        break;

                    case 31:
                        arguments.putInt("AppID", 1);
                        arguments.putInt("gameType", 2);

                        currentFragment = new EndGameGoalFragment();
                        currentFragment.setArguments(arguments);
                        replaceFragment(currentFragment, index);
                        break;

                    case 35:
                        arguments.putInt("AppID", 1);
                        arguments.putInt("gameType", 2);

                        currentFragment = new EndGame20kFragment();
                        currentFragment.setArguments(arguments);
                        replaceFragment(currentFragment, index);
                        break;

                    case 37:
                        arguments.putInt("AppID", 1);
                        arguments.putInt("gameType", 2);

                        currentFragment = new EndGameAchievementsFragment();
                        currentFragment.setArguments(arguments);
                        replaceFragment(currentFragment, index);
                        break;
                }
            } catch (RuntimeException ex) {
                Log.e("exception", "" + ex);
            }
        }
    }

    /**
     * The fragment's tag is the index as text, and onSaveInstanceState and onCreate save and find
     * it under that tag.
     */
    public void replaceFragment(Fragment newFragment, int index) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(AppUtils.isRtlLayout(this) ? AnimRes.enterPrevious : AnimRes.enterNext, AppUtils.isRtlLayout(this) ? AnimRes.exitPrevious : AnimRes.exitNext);
            fragmentTransaction.replace(ViewIds.contentFrame, newFragment, Integer.toString(index)).commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void scheduleNextGame(long delay) {
        // Progress is animated before moving on, except when leaving the vocabulary screen.
        if (gameId != 101) {
            updateProgress(true);
        }

        shouldOpenNextGame = true;

        if (handler == null) {
            handler = new Handler();
        }

        // An existing runnable is reused, so repeated calls post the same object; it clears the
        // handler and itself only once levels exist.
        if (pendingRunnable == null) {
            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    // With no levels the runnable does nothing and shouldOpenNextGame stays true.
                    if (alphabetLevels != null && alphabetLevels.size() > 0) {
                        shouldOpenNextGame = false;
                        showGameAt(currentGameIndex);
                        pendingRunnable = null;
                        handler = null;
                    }
                }
            };
        }
        handler.postDelayed(pendingRunnable, delay);
    }

    private long getRuleDelay(int ruleId, int goAnswersInRow, long inGameTime) {
        // The exception game waits a fixed 1500 ms; other games take their delay from the sound
        // duration computed from play time and the failure count.
        if (ruleId == 121) { // Exception rule
            return 1500L;
        }

        return AppUtils.computeSoundDuration(this, inGameTime, null, goAnswersInRow);
    }

    public void recordGameResult(int inTopicId, int inSubtopicId, int inGameId, int inGameType, int trueAnswers, int wrongAnswers) {
        // Adds the still-open span to the time already banked for this game.
        long timeFinal = timeInGame + (AppUtils.getTrueTimeMillis() - timeOnStart);

        int flowersNew = getLocalFlowers();
        int beesNew = getLocalBees();

        float percent = 0;

        // Subtopic 101 records no time and zero percent. With no wrong answers, game 121 gives 0.1
        // if any answer was right; other games give 1.0 or 0.9 divided by iterationsSize, so 0.9 /
        // 6 = 0.15. Any wrong answer gives 0.
        if (inSubtopicId == 101) {
            timeFinal = 0;
        } else if (wrongAnswers == 0) {
            if (inGameId == 121) {
                percent = trueAnswers > 0 ? 0.1f : 0;
            } else {
                float percentlocal = hasTutorial ? 0.9f : 1.0f;
                percent = percentlocal / ((float) iterationsSize);
            }
        }

        // Any time of 60 s or more is recorded as 30 s; for example 75000 ms becomes 30000, while
        // 59999 stays.
        if (timeFinal / 1000 >= 60) {
            timeFinal = 30 * 1000;
        }


        if (userData != null && !userData.isEmpty()) {
            int index = -1;
            // The loop does not break, so when several records match all four keys, the last one
            // is merged.
            for (int i = 0; i < userData.size(); i++) {
                if (userData.get(i).getGameId() == inGameId && userData.get(i).getTopicId() == inTopicId && userData.get(i).getSubtopicId() == inSubtopicId && userData.get(i).getGameType() == inGameType) {
                    index = i;
                }
            }
            if (index != -1) {

                ProgressRecord record = userData.get(index);

                // Counts, percent and time are added to the old record, while dashboardTopicId is
                // replaced by the current value.
                ProgressRecord addRecords = new ProgressRecord(inTopicId, inSubtopicId, inGameId, inGameType, record.getFlowers() + flowersNew, record.getBees() + beesNew, record.getPercent() + percent, record.getTrueAnswers() + trueAnswers, record.getWrongAnswers() +
                        wrongAnswers, record.getTimeInGame() + timeFinal,
                        dashboardTopicId);

                userData.set(index, addRecords);
            } else {
                userData.add(new ProgressRecord(inTopicId, inSubtopicId, inGameId, inGameType, flowersNew, beesNew, percent, trueAnswers, wrongAnswers, timeFinal,
                        dashboardTopicId));
            }
        } else {
            if (userData == null) {
                userData = new ArrayList<>();
            }
            userData.add(new ProgressRecord(inTopicId, inSubtopicId, inGameId, inGameType, flowersNew, beesNew, percent, trueAnswers, wrongAnswers, timeFinal,
                    dashboardTopicId));
        }

    }

    public void recordWrongWord(int inTopicId, int inSubtopicId, int inGameId, int gameType, int inWordId, boolean isGreenColor) {
        // A green answer adds one to the right count and a non-green one adds one to the wrong
        // count.
        int countWrong = !isGreenColor ? 1 : 0;
        StringBuilder sb = new StringBuilder();
        sb.append(isGreenColor).append(" ").append(inTopicId).append(" ").append(inSubtopicId).append(" ").append(gameType).append(" ").append(inWordId);
        if (userWrongWords == null) {
            userWrongWords = new ArrayList<>();
        }

        if (!userWrongWords.isEmpty()) {
            int index = -1;
            // Matches on five keys and stops at the first hit; a record at 2 wrong and 1 right
            // becomes 2 wrong and 2 right after a green answer, storing the latest color.
            for (int i = 0; i < userWrongWords.size(); i++) {
                if (userWrongWords.get(i).getTopicId() == inTopicId && userWrongWords.get(i).getSubtopicId() == inSubtopicId &&
                        userWrongWords.get(i).getGameId() == inGameId && userWrongWords.get(i).getGameType() == gameType && userWrongWords.get(i).getWordId() == inWordId) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                userWrongWords.set(index, new WordRecord(inTopicId, inSubtopicId, inGameId, gameType,
                        userWrongWords.get(index).getWordId(),
                        countWrong + userWrongWords.get(index).getWrongCount(),
                        userWrongWords.get(index).getRightCount() + (isGreenColor ? 1 : 0), isGreenColor));
            } else {
                userWrongWords.add(new WordRecord(inTopicId, inSubtopicId, inGameId, gameType, inWordId, countWrong, isGreenColor ? 1 : 0, isGreenColor));
            }

        } else {
            userWrongWords.add(new WordRecord(inTopicId, inSubtopicId, inGameId, gameType, inWordId, countWrong, isGreenColor ? 1 : 0, isGreenColor));
        }
    }

    public void restart() {
        // All session state is cleared first, so resumeGame loads levels from scratch.
        resetState();
        resumeGame();
    }

    public void handleExit() {
        // When hints can be shown, exitGame takes over and no dialog appears.
        if (canShowHints()) {
            exitGame();
            return;
        }

        // With nothing recorded, on the end screen 109 or on the chooser 10, the session ends
        // without asking.
        if (userData == null || userData.isEmpty() || gameId == 109 || gameId == 10) {
            finishCurrentSession();
            return;
        }

        // The elapsed time is added before onPause. timeOnStart is then moved forward so
        // onPause does not count this span again.
        timeInGame = timeInGame + (AppUtils.getTrueTimeMillis() - timeOnStart);
        timeOnStart = AppUtils.getTrueTimeMillis();
        // Called directly to cancel any pending transition and bank in-app time while the dialog
        // is open.
        onPause();

        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.showFull(getResources().getString(StringIds.exitDialogTitle),
                getResources().getString(localFlowers > 0 ? StringIds.exitDialogMessageFlowers : StringIds.exitDialogMessage),
                getResources().getString(StringIds.exitDialogNote),
                getResources().getString(StringIds.continueButton),
                getResources().getString(StringIds.quitButton),
                false, ResourceIds.exitDialogImage
        );

        dialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
            @Override
            public boolean onPositive() {
                // Continuing calls onResume, which restarts the timers and reschedules a cancelled
                // transition.
                onResume();
                return false;
            }

            @Override
            public boolean onNegative() {
                finishCurrentSession();
                return false;
            }
        });
    }

    public void finishCurrentSession() {
        currentGameIndex = 0;
        // Game type 2 outside the chooser and the tutorial returns to the chooser with fresh
        // state; every other case closes the activity.
        if (gameType == 2 && gameId != 10 && !tutorialAlphabet) {
            resetState();
            showChooseRuleFragment(true);
        } else {
            finishWithAnimation();
        }
    }

    /**
     * Clears session fields, including the inherited localFlowers, localBees, hasTutorial and
     * fragment, so that the next load starts empty.
     */
    public final void resetState() {
        repeatingGamesState = false;
        currentFragment = null;

        fragmentTag = null;
        currentGameIndex = 0;

        alphabetLevels = null;
        alphabetLevelsFalse = null;

        userData = null;
        userWrongWords = null;

        timeInGame = 0;
        timeOnStart = 0;
        repetitionStartIndex = 0;

        iterationsSize = 0;
        answersInRow = new int[2];

        localFlowers = 0;
        localBees = 0;
        hasTutorial = false;

        // A runnable that is already posted is cancelled before the handler is dropped.
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
        handler = null;
        pendingRunnable = null;
        shouldOpenNextGame = false;
        fragment = null;
        currentRuleId = 0;
    }

    private void accumulateInAppTime() {
        // Setting the mark to 0 closes the span, so a second call, such as in onPause after
        // showing game 109, adds nothing; a span opened at 1000 and closed at 4000 adds 3000.
        if (inAppStartMark > 0) {
            inAppDuration += AppUtils.getTrueTimeMillis() - inAppStartMark;
            inAppStartMark = 0;
        }
    }

    public void setAnswersInRow(int[] arr) {
        answersInRow = arr;
    }

    public int[] getAnswersInRow() {
        return answersInRow;
    }

    public ArrayList<ProgressRecord> getUserData() {
        return userData;
    }

    public long getInAppDuration() {
        return inAppDuration;
    }

    /**
     * Starts a new span now, so time already recorded is not added again.
     */
    public void resetInAppDuration() {
        inAppDuration = 0L;
        inAppStartMark = AppUtils.getTrueTimeMillis();
    }

    public ArrayList<WordRecord> getUserWrongWords() {
        return userWrongWords;
    }

    private void checkRewardsForRule(int ruleId) {
        // Runs once per end screen, until a streak or goal is shown.
        if (ruleId == 109 && !showStreak && !showGoal) {
            accumulateInAppTime();

            StudyTimeTracker tracker = new StudyTimeTracker();
            long trackedDuration = tracker.getInGameDuration(this, languageId, AppUtils.getDefaultTimestamp());
            // The streak screen is inserted before the last entry only when no time is tracked for
            // today's timestamp and the stored streak time is stale.
            if (trackedDuration == 0 && AppPreferences.isLastStreakTimeStale(this)) {
                showStreak = true;
                alphabetLevels.add(alphabetLevels.size() - 1, new PageRange(30));
            }

            long totalDuration = trackedDuration + getInAppDuration();
            // The mode label is multiplied by 60000, so a value of 10 gives a goal of 600000 ms.
            long goalMillis = gameConfig.getGameModeLabel(this) * 60000L;

            if (!showGoal && AppPreferences.isGoalTimeStale(this) && totalDuration >= goalMillis) {
                showGoal = true;
                alphabetLevels.add(alphabetLevels.size() - 1, new PageRange(31));
            }

            // Banked time is written to the tracker and the counter is reset, so the same time is
            // not recorded twice.
            if (getInAppDuration() > 0) {
                tracker.recordDuration(this, languageId, getInAppDuration());
                resetInAppDuration();
            }
        }

        if (ruleId == 109 && AppUtils.shouldShowRatingPrompt(this, getLocalFlowers(), topicUnlocked)) {
            // The rating screen 35 is appended after every other entry, unlike the streak and goal
            // screens, which go before the last.
            alphabetLevels.add(new PageRange(35));
        }
    }

    public void showAchievement(AchievementManager.AchievementItem item) {
        Bundle arguments = new Bundle();
        arguments.putInt("AppID", 1);
        arguments.putInt("gameType", 2);
        arguments.putSerializable("achievementData", item);

        currentFragment = new EndGameAchievementsFragment();
        currentFragment.setArguments(arguments);
        // Placed under tag "1", whatever the current index is.
        replaceFragment(currentFragment, 1);
    }

    public void advanceGame(int latestFailures, long gameDuration) {
        if (alphabetLevels != null && !alphabetLevels.isEmpty()) {
            // At the last entry, if the false pool holds more than one level, it is shuffled and
            // the first half is appended, rounded down, so 5 entries add 2; the pool is then
            // cleared.
            if (currentGameIndex == alphabetLevels.size() - 1) {

                if (alphabetLevelsFalse != null && !alphabetLevelsFalse.isEmpty() && alphabetLevelsFalse.size() > 1) {
                    Collections.shuffle(alphabetLevelsFalse);
                    alphabetLevels.addAll(new ArrayList<>(alphabetLevelsFalse.subList(0, alphabetLevelsFalse.size() / 2)));
                    repeatingGamesState = true;
                    repetitionStartIndex = alphabetLevels.size() + 1 - repetitionStartIndex;
                    alphabetLevelsFalse.clear();
                }
            }

            if (currentGameIndex < alphabetLevels.size() - 1) {
                // The delay depends on the game just finished; after vocabulary 101 it is 0. The
                // index moves before scheduling, so the runnable shows the new entry.
                long delay = getRuleDelay(alphabetLevels.get(currentGameIndex).getPosition(), latestFailures, gameDuration);
                delay = alphabetLevels.get(currentGameIndex).getPosition() == 101 ? 0 : delay;
                currentGameIndex++;
                scheduleNextGame(delay);

            } else if (currentGameIndex == alphabetLevels.size() - 1) {
                // currentRuleId 109 pins the progress bar at 1 from here on.
                currentRuleId = 109;
                // If the last entry is already the end screen, the session finishes; otherwise the
                // first entry is added again, given position 109, and shown after 2000 ms.
                if (alphabetLevels.get(currentGameIndex).getPosition() == currentRuleId) {
                    finishCurrentSession();
                } else {
                    alphabetLevels.add(alphabetLevels.get(0));
                    alphabetLevels.get(alphabetLevels.size() - 1).setPosition(currentRuleId);
                    currentGameIndex++;
                    scheduleNextGame(2000);
                }
            }
        }
    }

    public void setCurrentRuleId(int id) {
        // Sets gameId, which drives the toolbar and exit checks; currentRuleId is not changed.
        gameId = id;
    }

    public void updateProgress(boolean changeValue) {
        if (alphabetLevels == null || alphabetLevels.isEmpty()) return;

        int repetitionSize = 0;
        float progress;

        if (alphabetLevelsFalse != null && !alphabetLevelsFalse.isEmpty()) {
            // Half of the false pool is counted ahead, since advanceGame appends that many repeats
            // later.
            repetitionSize = alphabetLevelsFalse.size() / 2;
        }

        float size = alphabetLevels.size() + repetitionSize;

        // With 8 entries and 4 in the false pool, size is 10, so index 3 gives 0.3; once
        // currentRuleId is 109, progress is 1.
        progress = currentRuleId == 109 ? 1f : (float) currentGameIndex / size;

        new StringBuilder().append("iteration: ").append(currentRuleId).append(", repSize: ").append(repetitionSize)
                .append(", currentSize: ").append(alphabetLevels.size()).append(", size: ").append(size).append(", index: ")
                .append(currentGameIndex).append(", progress: ").append(progress);

        publishProgress(changeValue, progress);
    }

    public void publishProgress(boolean val, float prog) {
        animateProgressBar(val, prog);
    }

    private void registerBackHandler() {
        // The callback is created enabled and is bound to this activity's lifecycle by
        // addCallback.
        OnBackPressedCallback cb = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleExit();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, cb);
    }
}

/*
 * Runs the game flow of a learning session. It picks the next screen code, fills a Bundle for it
 * and swaps the matching fragment into the holderWp container under the tag "game_" plus the code.
 * onCreate either restores saved state or starts through initStage, startPlacementGame or
 * startRewardGame, depending on gameType. loadGameScreen then builds listGames, and openNextGame
 * walks that list by index until the end screen 24. Along the way openNewFragment may send the
 * user to a DownloadFragment first; for screen 24 it also saves results, adds study time and lets
 * resolveEndCode put an extra end screen in front. Answers come in through onAnswerResult into
 * gameResultSession and gameResultAll, and EditSlot events on the EventBus, received between
 * onStart and onDestroy, drive back, keyboard and next-game actions.
 */
package com.norvotix.activities.baseGames;

import achievements.LocaleUtils;
import achievements.PlacementTest;
import achievements.ScreenTracker;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.games.screens.AutoAdvanceFragment;
import app.games.screens.HintFragment;
import app.games.screens.IntroFragment;
import app.games.screens.ResultsFragment;

import challenge.ChallengeGameFragment;
import challenge.ChallengeResultFragment;

import codec.IntArrayCodec;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.MediaPlayerService;
import com.norvotix.widgets.SmartEditText;
import com.google.firebase.perf.metrics.Trace;

import app.course.CourseItemRepository;

import app.model.dashboard.DashboardEvent;
import app.model.dashboard.SubtopicData;
import app.model.dashboard.TopicData;
import app.model.dashboard.TopicsContainer;

import app.dialog.CardSlideDialog;
import app.dialog.ExitDialog;
import app.dialog.LoadingDialog2;
import app.dialog.ConfirmDialog;

import app.download.DownloadFragment;

import app.endgame.EndGame20kFragment;
import app.endgame.EndGameAchievementsFragment;
import app.endgame.EndGameFavouriteFragment;
import app.endgame.EndGameFlowersFragment;
import app.endgame.EndGameGoalFragment;
import app.endgame.EndGameInviteFragment;
import endgame.EndGameLessonFragment;
import app.endgame.EndGameLevelsFragment;
import app.endgame.EndGameStreakFragment;
import app.endgame.EndGameSubtopicFragment;
import app.endgame.InAppNotifier;

import events2.NavigationEvent;

import app.exercise.CompletePhraseFragment;
import app.exercise.TranslateListenFragment;
import app.exercise.FillInTheBlankFragment;
import app.exercise.FindMistakePhrasesFragment;
import app.exercise.ListenAndWritePhrasesFragment;
import app.exercise.MakePhrasesFragment;
import app.exercise.TranslatePhrasesFragment;

import app.game.ChooseArticleFragment;
import app.game.FindImageFragment;
import app.game.ListenWriteFragment;
import app.game.TrueOrFalseArticleFragment;
import app.game.WriteArticleFragment;
import app.game.WriteWordFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import logging.Logger;

import app.model3.EditSlot;
import app.model3.FinalItemList;
import app.model3.GameItem;
import app.model3.GameItemsContainer;
import app.model3.GamesObjectContainer;
import app.model3.GamesObjectData;
import app.model3.LessonRecord;
import app.model3.SerializableList;
import app.model3.SerializableObject;
import app.model3.SwitchItem;

import app.onboarding.PlacementChoiceFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.model2.PhrasesDragItemSerializable;

import app.progress.DashboardGenerator;
import app.progress.GameLoadTask;
import app.progress.LevelStateStore;
import app.progress.PhraseSplitTask;
import app.progress.ProgressSyncTask;
import app.progress.StudyTimeTracker;
import app.progress.SubscriptionManager;

import resources.AnimIds;
import app.resources.ResourceIds;
import resources.StringIds;
import app.resources.ViewIds;

import app.phrases.PhraseRepository;

import app.game.screen.BaseGameFragment;
import app.game.screen.ChooseGamesCircleFragment;
import app.game.screen.GameEventListener;

import app.games.model.GameDataContainer;
import app.games.model.RangeInfo;

import tracing.PerformanceTracer;

import app.endgame2.ChooseWordsGameFragment;
import app.endgame2.ListenAndChooseFragment;
import app.endgame2.MatchWordsFragment;
import app.endgame2.EndGameFragment2;
import app.endgame2.VocabularyFragmentBase;
import app.endgame2.EndGameFragment;

public class wpActivity extends AbstractActivity implements GameEventListener
{
    /**
     * Set to true when saved state is restored in onCreate, and again 2000 ms after each onResume.
     */
    public boolean resumeReady;
    /**
     * Sum of the second and third values from calculateSyncStats for the current topic and
     * subtopic, taken only when gameType is 8; the end screen gets it as currentSubtopicProgress.
     */
    public float subtopicProgress;
    public MediaBrowserCompat mediaBrowser;
    /**
     * Phrase split task behind the match-words and complete-phrase screens; each new one cancels
     * the previous one, and onDestroy cancels the last one.
     */
    public PhraseSplitTask loadTask;
    /**
     * Last field handed to showSoftKeyboard; a later call with null reuses it, which is how the
     * exit dialog brings the keyboard back.
     */
    public SmartEditText lastEditText;
    /**
     * Fragment last committed into holderWp; onCreate finds it again by its "game_" tag after
     * recreation, and onDestroy removes it.
     */
    public Fragment currentFragment;
    public ProgressSyncTask progressSync;
    public int topicPosition;
    public int subtopicPosition;
    public int subtopicRowPosition;
    /**
     * TopicData list from the intent (gameType 8) or from saved state; selectNextSubtopic walks
     * it, and while it is null showResultDialog returns at once.
     */
    public ArrayList wpDashboardList;
    public ConfirmDialog dialogExit;
    public GameLoadTask gameLoader;
    /**
     * GamesObjectData entries for the current circle, addressed by the gameIndex that openNextGame
     * and openNewFragment pass around; loadGameScreen replaces it on each call.
     */
    public ArrayList listGames = new ArrayList<>();
    /**
     * LessonRecords of the current round; the end screen 24 turns them into its known and wrong
     * lists and then clears them.
     */
    public ArrayList gameResultSession = new ArrayList<>();
    /**
     * LessonRecords across rounds; clearLessonResults takes the records of an abandoned round back
     * out of it.
     */
    public ArrayList gameResultAll = new ArrayList<>();
    /**
     * True while the exit dialog is up; it is saved with the state so onResume can show the dialog
     * again after recreation.
     */
    public boolean dialogPauseOpened = false;
    /**
     * Stops the levels screen 27 from appearing twice in one end sequence; resolveEndCode sets it
     * and the end screen 24 clears it.
     */
    public boolean levelFrOpened = false;
    /** Reset when a stage starts: a game is running and whether it ended correctly. */
    public boolean executeGame, gameCorrectlyEnded;
    /**
     * Milliseconds spent in the foreground since the last resetStudyTimer, built up span by span
     * in accumulateInAppTime.
     */
    public long inAppDuration = 0L;
    /**
     * Start of the open foreground span in true-time milliseconds; 0 means no span is open.
     */
    public long sessionStartTime = 0L;
    /**
     * Set while the end screen 24 is being prepared; resolveEndCode clears it when it routes to
     * the streak screen 30.
     */
    public boolean showStreak = false;
    /**
     * Set while the end screen 24 is being prepared; resolveEndCode clears it when it routes to
     * the goal screen 31.
     */
    public boolean showGoal = false;
    /**
     * Baseline count of words found in the course repository; the favourites screen 34 appears
     * only when favoriteCountNew rises above it.
     */
    public int favoriteCount = 0;
    public int favoriteCountNew = 0;
    /**
     * Step count for the progress bar; nextProgressStep raises it, and screens 23 and 24 reset it
     * to 0.
     */
    public int lessonProgressIndex = 0;
    /**
     * Save guard for the round: 0 means not saved yet, 1 means a ProgressSyncTask was started, 2
     * means its onStart ran. Only state 0 starts a save, and it goes back to 0 when the round's
     * results are cleared.
     */
    public int progressSaveState = 0;

    public wpActivity()
    {
        // Locale configuration is applied in the constructor, before onCreate, with the activity
        // passed inside a WeakReference.
        LocaleUtils.applyConfiguration(new WeakReference<>(this));
        Logger.getInstance().log("LocaleUtils", "LocaleUtils");
    }

    /**
     * Returns how many words of the current list are not yet known.
     */
    private int countUnlearnedGames()
    {
        // A null or empty list counts as 0, so callers read that as nothing left to learn and go
        // to the vocabulary circle instead of the selection screen.
        if (listWords == null || listWords.isEmpty())
        {
            return 0;
        }
        int remaining = 0;
        for (GameItem item : (ArrayList<GameItem>) listWords)
        {
            if (!item.isKnowWp())
            {
                remaining++;
            }
        }
        return remaining;
    }

    private void accumulateInAppTime()
    {
        // The guard keeps a span from being counted twice when onPause and the end screen 24 both
        // call this. Example: a span opened at 10000 and closed at 70000 adds 60000 ms, and the
        // start goes back to 0.
        if (sessionStartTime > 0)
        {
            inAppDuration += AppUtils.getTrueTimeMillis() - sessionStartTime;
            sessionStartTime = 0;
        }
    }

    public ArrayList getGameResultAll()
    {
        return gameResultAll;
    }

    public long getInAppDuration()
    {
        return inAppDuration;
    }

    public int getLanguageId()
    {
        return languageId;
    }

    public int getDeviceType()
    {
        return deviceType;
    }

    /**
     * Starts from the code about to open and may replace the plain end screen 24 with one extra
     * screen. Each rule only fires while the result is still 24, so the first match wins, in this
     * order: levels 27, goal 31, streak 30, invite 32, favourites 34, flowers 28. Example: with
     * showGoal and showStreak both true, 31 is returned and only showGoal is cleared, so the
     * streak screen comes on the next pass through 24.
     */
    public final int resolveEndCode(int appId, int currentCode)
    {
        int result = currentCode;

        if (gameType != 13
                && !topicUnlocked
                && AppPreferences.getSettingValue(this, 0, "ch") == 0
                && result == 24
                && !levelFrOpened)
        {
            // Applies only after the vocabulary circles 201 or 301, and only when the level
            // end-game preference is on.
            if ((currentCircleGame == 201 || currentCircleGame == 301)
                    && AppPreferences.isEndGameLevel(this))
            {
                // The first time through, the session counter is only raised; from the second time
                // on, the levels screen 27 opens while any items remain for this appId, language
                // and content key.
                if (AppPreferences.getValGeneralSessionCount(this, "vocabulary_end_game_premium") > 0)
                {
                    if (AppUtils.countRemainingItems(this, appId, languageId, contentKey) > 0)
                    {
                        levelFrOpened = true;
                        result = 27;
                    }
                } else
                {
                    AppPreferences.incrementValGeneralSessionCount(this, "vocabulary_end_game_premium");
                }
            }
        }

        if (result == 24 && showGoal)
        {
            showGoal = false;
            result = 31;
        }

        // streak screen only when not hands-free
        if (result == 24
                && showStreak
                && !handsFreeMode)
        {
            showStreak = false;
            result = 30;
        }

        // The invite screen 32 needs hands-free mode off, both invite preferences on, a remaining
        // level count other than 0 and a subscription. Showing it does not change any of these, so
        // the preferences decide whether it comes again.
        if (result == 24
                && !handsFreeMode
                && AppPreferences.isEndGameInvite(this)
                && AppPreferences.isEndGameInviteSession(this)
                && AppUtils.getRemainingLevelCount(this) != 0
                && AppUtils.isSubscribed(this))
        {
            result = 32;
        }

        new StringBuilder().append(currentCircleGame).append(" ").append(result).append(" ").append(AppPreferences.isEndGameFavorite(this));
        if (result == 24)
        {
            // Counts the words of listWords that exist in the course repository. Example: with
            // favoriteCount 3 and five such words, 5 - 3 > 0 gives 34; case 34 then passes 3 on
            // and raises the baseline to 5, so the next pass gives no 34.
            if ((currentCircleGame == 201 || currentCircleGame == 301)
                    && AppPreferences.isEndGameFavorite(this)
                    && AppUtils.isSubscribed(this)
                    && SubscriptionManager.getInstance(this).hasActiveSubscription(AppUtils.getStoredLanguageId(this)))
            {
                favoriteCountNew = 0;
                CourseItemRepository courseRepo = new CourseItemRepository(this, AppUtils.getStoredLanguageId(this));
                for (GameItem item : (ArrayList<GameItem>) listWords)
                {
                    if (courseRepo.existsInCourse(this, appId, item.getProgressId()))
                    {
                        favoriteCountNew++;
                    }
                }
                if (!handsFreeMode
                        && (favoriteCountNew - favoriteCount) > 0)
                {
                    result = 34;
                }
            }
        }

        // The flowers screen 28 needs flowers earned this round and gameType 8. Because of
        // short-circuit evaluation, updateTierSetting runs only when all the earlier conditions
        // hold.
        return result == 24
                && localFlowers > 0
                && gameType == 8
                && AppUtils.updateTierSetting(this, topicUnlocked, topicId)
                ? 28 : result;
    }

    public boolean isTopicUnlocked()
    {
        return topicUnlocked;
    }

    public int getSubtopicId()
    {
        return subtopicId;
    }

    public int getTopicId()
    {
        return topicId;
    }

    public String getContentKey()
    {
        return contentKey;
    }

    /**
     * Builds a result-item list from gameResultSession.
     * If knownSide is true, only items with answer 1 or 2 are included;
     * otherwise only items with answer 0.
     */
    public final ArrayList buildResultItems(boolean knownSide)
    {
        // Both branches build the same SwitchItem: the id is getWrongCount, with translation and
        // transliteration looked up by getSessionId and that id. Outside gameType 9, only records
        // whose getWordIndex and getCorrectCount match the current topicId and subtopicId are
        // kept. Duplicates are possible; mergeResultLists removes them.
        ArrayList result = new ArrayList<>();
        if (gameResultSession != null && !gameResultSession.isEmpty())
        {
            for (LessonRecord r : (ArrayList<LessonRecord>) gameResultSession)
            {
                if (gameType == 9 || (topicId == r.getWordIndex() && subtopicId == r.getCorrectCount()))
                {
                    if (knownSide)
                    {
                        if (r.getStatus() == 1 || r.getStatus() == 2)
                        {
                            result.add(new SwitchItem(r.getWrongCount(), r.getLabel(), AppUtils.fetchTranslation(this, r.getSessionId(), deviceType, r.getWrongCount()), AppUtils.getTransliteration(this, languageId, r.getSessionId(), r.getWrongCount())));
                        }
                    } else
                    {
                        if (r.getStatus() == 0)
                        {
                            result.add(new SwitchItem(r.getWrongCount(), r.getLabel(), AppUtils.fetchTranslation(this, r.getSessionId(), deviceType, r.getWrongCount()), AppUtils.getTransliteration(this, languageId, r.getSessionId(), r.getWrongCount())));
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the total number of words across all GamesObjectData entries.
     */
    public final int countAllWords()
    {
        // Total that the progress bar divides by; an empty listGames gives 0.
        int total = 0;
        for (GamesObjectData gdata : (ArrayList<GamesObjectData>) listGames)
        {
            total += gdata.getListWp().size();
        }
        return total;
    }

    public final void hideKeyboard()
    {
        // Acts only when the game's keyboard setting is 1. HIDE_IMPLICIT_ONLY leaves the keyboard
        // up if the user opened it explicitly.
        if (gameConfig.getKeyboard() == 1)
        {
            final View rootView = findViewById(android.R.id.content);
            if (rootView != null)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null)
                {
                    imm.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }
        }
    }

    public void setExecuteGame(boolean executeGame)
    {
        this.executeGame = executeGame;
    }

    public void setGameCorrectlyEnded(boolean gameCorrectlyEnded)
    {
        this.gameCorrectlyEnded = gameCorrectlyEnded;
    }

    /**
     * Sets up a new stage: makes sure words exist, clears the run flags, then opens the first
     * screen for this gameType. Callers are onCreate (fresh start) and reloadGameData.
     */
    public final void initStage()
    {
        // gameType 8 with no words loads every word for appId; the other types rely on listWords
        // already being set.
        if ((listWords == null || listWords.isEmpty()) && gameType == 8)
        {
            listWords = gameLoader.loadAllWords(appId);
        }

        setExecuteGame(false);
        setGameCorrectlyEnded(false);
        if (gameType == 8)
        {
            float[] data = progressSync.new ProgressCalculator().calculateSyncStats(appId, getTopicId(), getSubtopicId(), contentKey);
            new StringBuilder().append(data[0]).append(" ").append(data[1]).append(" ").append(data[2]).append(" ").append(getTopicId()).append(" ").append(getSubtopicId());
            // A positive first stat plus unlearned words opens the selection screen 23 directly.
            // Otherwise it starts the vocabulary circle, 201 for appId 2 and 301 for any other.
            // Example: data[0] = 0.4 with 3 unknown words gives 23; data[0] = 0 gives 201 or 301.
            // A NaN in data[0] also passes this test.
            if (!(data[0] <= 0.0F) && countUnlearnedGames() != 0)
            {
                gameId = 23;
                showToolbar(appId, 23, getResources().getString(StringIds.select_game_mode), false);
                openScreen(appId, gameId, -1, 1, true);
            } else
            {
                int nextGame = appId == 2 ? 201 : 301;
                gameId = nextGame;
                currentCircleGame = nextGame;
                loadGameScreen(nextGame, 0);
            }
        } else if (gameType == 9)
        {
            // Placement-result reviews start at the selection screen; other type 9 runs build
            // their games from the current gameId.
            if (isPlacementResult())
            {
                gameId = 23;
                showToolbar(appId, 23, getResources().getString(StringIds.select_game_mode), false);
                openScreen(appId, gameId, -1, 1, true);
            } else
            {
                loadGameScreen(gameId, 0);
            }
        } else if (gameType == 13)
        {
            // gameType 13 goes straight to the challenge screen 36, without building a games list.
            openScreen(appId, 36, -1, 1, true);
        } else
        {
            // favoriteType 11 takes the circle from the first word's appId, so listWords must hold
            // at least one item here.
            if (favoriteType == 11)
            {
                int nextGame = ((GameItem) listWords.get(0)).getAppId() == 2 ? 201 : 301;
                gameId = nextGame;
                currentCircleGame = nextGame;
            }
            loadGameScreen(gameId, 0);
        }
    }

    public final void connectMediaBrowser()
    {
        // Disconnects any earlier browser so only one connection to MediaPlayerService stays open.
        // This is called for hands-free vocabulary (reviewType 111), and onDestroy disconnects the
        // last browser.
        if (mediaBrowser != null)
        {
            mediaBrowser.disconnect();
        }
        mediaBrowser = new MediaBrowserCompat(
                this,
                new ComponentName(this, MediaPlayerService.class),
                new MediaBrowserCompat.ConnectionCallback()
                {
                    @Override
                    public void onConnected()
                    {
                        // Once connected, the session token becomes this activity's
                        // MediaControllerCompat, so the activity's media controls reach the
                        // service. The failure and suspend callbacks do nothing, so no controller
                        // is installed in those cases.
                        MediaControllerCompat mediaController = new MediaControllerCompat(
                                wpActivity.this, mediaBrowser.getSessionToken());
                        MediaControllerCompat.setMediaController(wpActivity.this, mediaController);
                    }

                    @Override
                    public void onConnectionFailed()
                    {
                    }

                    @Override
                    public void onConnectionSuspended()
                    {
                    }
                },
                null);
        mediaBrowser.connect();
    }

    /**
     * Adds a record to both result lists unless an equal record is already there. Equal means the
     * same getMaxCount, getTotalCount and getWrongCount. For gameResultSession in circles 216 and
     * 312, getTotalCount is left out. Example: two records that differ only in total count are
     * both kept in gameResultAll, but in circle 216 the second one is dropped from the session.
     */
    public final void addResultItem(LessonRecord record)
    {
        boolean isInd = false;

        if (gameResultAll.isEmpty())
        {
            gameResultAll.add(record);
        } else
        {
            for (int j = 0; j < gameResultAll.size(); j++)
            {
                LessonRecord item = (LessonRecord) gameResultAll.get(j);
                if (item.getMaxCount() == record.getMaxCount()
                        && item.getTotalCount() == record.getTotalCount()
                        && item.getWrongCount() == record.getWrongCount())
                {
                    isInd = true;
                }
            }
            if (!isInd)
            {
                gameResultAll.add(record);
            }
        }
        isInd = false;
        if (!gameResultSession.isEmpty())
        {
            for (int j = 0; j < gameResultSession.size(); j++)
            {
                LessonRecord item = (LessonRecord) gameResultSession.get(j);
                if (currentCircleGame == 216 || currentCircleGame == 312)
                {
                    if (item.getMaxCount() == record.getMaxCount()
                            && item.getWrongCount() == record.getWrongCount())
                    {
                        isInd = true;
                    }
                } else
                {
                    if (item.getMaxCount() == record.getMaxCount()
                            && item.getTotalCount() == record.getTotalCount()
                            && item.getWrongCount() == record.getWrongCount())
                    {
                        isInd = true;
                    }
                }
            }

            new StringBuilder().append(isInd).append(" ").append(record.getLabel());
            if (!isInd)
            {
                gameResultSession.add(record);
            }
        } else
        {
            record.getLabel();
            gameResultSession.add(record);
        }
    }

    public boolean isPlacementResult()
    {
        // True only for gameType 9 with reviewType 3 or 6; initStage, handleBackAction, the end
        // screen and loadGameScreen use it to send the flow back to the selection screen 23.
        return gameType == 9
                && (reviewType == 3
                || reviewType == 6);
    }

    public void onCircleGameSelected(int gameId, int status)
    {
        // The chosen circle is stored before the list is built, so loadGameScreen and
        // openFragmentInternal both see it.
        currentCircleGame = gameId;
        loadGameScreen(gameId, status);
    }

    /**
     * Chooses what follows a finished game. For placement (11), advance() decides between another
     * placement game and clearing the stored test to show the result. The phrase flow (14) checks
     * the repository in order: finished, intro pending, words with a hint pending, words without
     * one, no words. Other types step to the next index, or to -1 after the last game. Example:
     * with 3 games and index 2, -1 goes on and openNextGame opens the end screen 24.
     */
    public void onNextGameRequested(int appId, int gameIndex, ArrayList listWp, ArrayList listChildWp, boolean nextWl)
    {
        new StringBuilder().append(gameType).append(" ").append(gameIndex).append(" ").append(listGames.size());

        if (gameType == 11)
        {
            if (PlacementTest.getInstance(this).advance())
            {
                startPlacementGame();
            } else
            {
                AppPreferences.clearPlacementTestForCourse(this, AppUtils.getStoredLanguageId(this));
                showPlacementResult();
            }
        } else if (gameType == 14)
        {
            if (PhraseRepository.getInstance(this).isFinished())
            {
                openFragmentForType(new AutoAdvanceFragment(), 3);
            } else if (PhraseRepository.getInstance(this).isIntroPending())
            {
                openFragmentForType(new IntroFragment(), 2);
            } else if (PhraseRepository.getInstance(this).hasWords())
            {
                if (PhraseRepository.getInstance(this).isHintPending())
                {
                    openFragmentForType(new HintFragment(), 1);
                } else
                {
                    startRewardGame(-1);
                }
            } else
            {
                openFragmentForType(new ResultsFragment(), 4);
            }
        } else
        {
            int nextIndex = gameIndex < listGames.size() - 1 ? gameIndex + 1 : -1;
            openNextGame(nextIndex, nextWl);
        }
    }

    public void openFragment(int gameId, int status)
    {
        loadGameScreen(gameId, status);
    }

    /**
     * Only screen 37 uses the given bundle; any other code is sent to the selection screen 23, and
     * the gameId argument is dropped.
     */
    public void openFragmentWithBundle(int gameId, int status, Bundle bundle)
    {
        if (gameId == 37)
        {
            openNewFragment(-1, gameId, -1, 1, true, bundle);
        } else
        {
            loadGameScreen(23, status);
        }
    }

    /**
     * Each call starts with a new empty Bundle, so no arguments carry over from the previous
     * screen.
     */
    public void openScreen(int appId, int gameId, int gameIndex, int direction, boolean animation)
    {
        openNewFragment(appId, gameId, gameIndex, direction, animation, new Bundle());
    }

    /**
     * Prepares the screen for gameId. It sets the slide animations, may detour to a
     * DownloadFragment when content is missing, and fills the bundle with the game's words. For
     * the end screen 24 it also saves results and study time, and it lets resolveEndCode choose
     * the final code before startGameScreen builds the fragment. Each download detour returns
     * early and gives the fragment the target appId, gameId, direction and a mode number.
     */
    public void openNewFragment(int appId, int gameId, int gameIndex, int direction, boolean animation, final Bundle bundle)
    {
        // A finishing activity gets no new transaction.
        if (isFinishing())
        {
            return;
        }

        final FragmentTransaction setTransaction = getSupportFragmentManager().beginTransaction();
        if (animation)
        {
            // Forward moves (direction 1) slide in except when going to the selection screen 23,
            // which appears without animation; any other direction slides the reverse way. In RTL
            // layouts the two animation sets are swapped.
            if (direction == 1)
            {
                if (gameId != 23)
                {
                    setTransaction.setCustomAnimations(AppUtils.isRtlDirection(this) ? AnimIds.revers_slide_in_left : AnimIds.slide_in_left, AppUtils.isRtlDirection(this) ? AnimIds.revers_slide_out_right : AnimIds.slide_out_right);
                }
            } else
            {
                setTransaction.setCustomAnimations(AppUtils.isRtlDirection(this) ? AnimIds.slide_in_left : AnimIds.revers_slide_in_left, AppUtils.isRtlDirection(this) ? AnimIds.slide_out_right : AnimIds.revers_slide_out_right);
            }
        }
        // gameType 10 first checks the status of its word ids. Status 1 or 3 opens the download
        // screen with mode 1, status 2 asks for exit confirmation, and any other status goes on.
        // Both detours clear the per-session no-sound flag.
        if (gameType == 10)
        {
            int langId = AppUtils.getStoredLanguageId(this);
            ArrayList ids = AppUtils.toIntArrayList(listWords);

            int statusResult = AppUtils.computeStatusCode(this, langId, ids);
            switch (statusResult)
            {
                case 1:
                case 3:
                    if (AppPreferences.isShowNoSoundPerSession(this))
                    {
                        AppPreferences.setShowNoSoundPerSession(this, false);
                    }

                    showToolbar(appId, 100, getResources().getString(StringIds.downloading_data), true);

                    bundle.putInt("resource_arg_1", appId);
                    bundle.putInt("resource_arg_2", gameId);
                    bundle.putInt("resource_arg_3", direction);
                    bundle.putInt("resource_arg_4", 1);
                    bundle.putInt("resource_arg_5", langId);

                    DownloadFragment df = new DownloadFragment();
                    df.setLessonList(ids);
                    openFragmentInternal(appId, setTransaction, df, bundle, gameId, Boolean.FALSE);
                    return;

                case 2:
                    if (AppPreferences.isShowNoSoundPerSession(this))
                    {
                        AppPreferences.setShowNoSoundPerSession(this, false);
                    }
                    showExitConfirmation();
                    return;

                default:
                    break;
            }
        }
        if (reviewType == 111 || gameType == 9)
        {
            // Hands-free review (111) checks content for the current language, then (it plays both)
            // for the stored course language. Placement review (type 9) checks the stored course language.
            int langId = reviewType == 111 ? AppUtils.getLanguageId(this) : AppUtils.getStoredLanguageId(this);
            ArrayList ids = AppUtils.toIntArrayList(listWords);
            int statusResult = AppUtils.computeSectionStatus(this, appId, langId, ids);
            // langId is reassigned inside the condition, so the bundle below names the language
            // that was actually checked second.
            if (statusResult == 0 && reviewType == 111) statusResult = AppUtils.computeSectionStatus(this, appId, langId = AppUtils.getStoredLanguageId(this), ids);

            if (statusResult == 1 || statusResult == 3)
            {
                showToolbar(appId, 100, getResources().getString(StringIds.downloading_data), true);

                bundle.putInt("resource_arg_1", appId);
                bundle.putInt("resource_arg_2", gameId);
                bundle.putInt("resource_arg_3", direction);
                bundle.putInt("resource_arg_4", 3);
                bundle.putInt("resource_arg_5", langId);

                DownloadFragment df = new DownloadFragment();
                df.setLessonList(ids);
                openFragmentInternal(appId, setTransaction, df, bundle, gameId, Boolean.FALSE);
                return;
            }
        }
        // A real index puts that game's own words in the bundle, plus the next game's id, which is
        // 0 after the last. Example: 3 games and index 2 give nextGameID 0. Without an index, the
        // whole listWords goes in at index 0.
        if (gameIndex > -1)
        {
            int nextId = 0;
            if (gameIndex + 1 < listGames.size())
            {
                nextId = ((GamesObjectData) listGames.get(gameIndex + 1)).getGameId();
            }
            GamesObjectData game = (GamesObjectData) listGames.get(gameIndex);
            bundle.putInt("nextGameID", nextId);
            bundle.putInt("indexGame", gameIndex);
            bundle.putString("TitleGame", game.getGameTitle());
            bundle.putInt("CircleGameID", game.getCircleGameId());
            bundle.putParcelable("ListWords", new GameItemsContainer(game.getListWp()));

            // The counters are reset as visible only when switching to a different game id.
            boolean countersVisible = this.gameId != gameId;
            updateCounterDefault(appId, gameId, countersVisible);
        } else
        {
            bundle.putInt("indexGame", 0);
            bundle.putInt("CircleGameID", currentCircleGame);
            bundle.putParcelable("ListWords", new GameItemsContainer(listWords));
        }
        // A level group that is not done sends every screen except 23 to a plain DownloadFragment,
        // with no lesson list and no mode number. Hands-free (111) and reviewType 36 skip this
        // step.
        if (gameId != 23 && !isLevelGroupDone(gameId))
        {
            if (reviewType != 111 && reviewType != 36)
            {
                showToolbar(appId, 100, getResources().getString(StringIds.downloading_data), true);

                bundle.putInt("resource_arg_1", appId);
                bundle.putInt("resource_arg_2", gameId);
                bundle.putInt("resource_arg_3", direction);

                openFragmentInternal(appId, setTransaction, new DownloadFragment(), bundle, gameId, Boolean.FALSE);
                return;
            }
        }
        // Test builds skip the save, the study time and the end-code choice, so gameId opens
        // unchanged.
        if (!AppUtils.isTestBuild())
        {
            if (gameId == 24)
            {
                // The save runs once per round, while the state is 0. It works on a copy of the
                // session list because the end screen clears gameResultSession right after this.
                // Reviews of type 8 are not saved here.
                if (progressSaveState == 0)
                {
                    if (gameResultSession != null && !gameResultSession.isEmpty() && reviewType != 8 && !AppUtils.isTestBuild())
                    {
                        progressSaveState = 1;
                        ProgressSyncTask task = new ProgressSyncTask(this, languageId, new ArrayList(gameResultSession), gameType, favoriteCategory, favoriteTable);
                        task.setProgressListener(new ProgressSyncTask.ProgressListener()
                        {
                            @Override
                            public void onStart()
                            {
                                if (AppUtils.isTabletLayout(wpActivity.this))
                                {
                                    Toast.makeText(wpActivity.this, "Progress saved!", Toast.LENGTH_SHORT).show();
                                }
                                // Moves 1 to 2 only, so a state already reset to 0 by a new round
                                // is left alone.
                                if (progressSaveState == 1)
                                {
                                    progressSaveState = 2;
                                }
                            }

                            @Override
                            public void onProgress(int count)
                            {
                            }
                        });
                        task.execute();
                    }
                }
                // Skipped while a streak or goal screen is pending, so returning to 24 from those
                // screens does not count the time again. The stored in-game time is read before
                // this session's time is recorded, so a stored 0 means nothing had been recorded
                // for that timestamp when the streak check ran.
                if (!showStreak && !showGoal)
                {
                    accumulateInAppTime();
                    long currentTimestamp = AppUtils.getDefaultTimestamp();
                    StudyTimeTracker recorder = new StudyTimeTracker();
                    long timeAccumulator = recorder.getInGameDuration(this, languageId, currentTimestamp);
                    if (timeAccumulator == 0L && AppPreferences.isEndGameStreak(this))
                    {
                        showStreak = true;
                    }

                    long totalTime = timeAccumulator + getInAppDuration();

                    // The goal is minutes times 60000. Example: a value of 10 gives 600000 ms;
                    // 420000 recorded plus 240000 in-app is 660000, which meets it, so showGoal is
                    // set if the goal-time preference is stale.
                    long goalThresholdMs = gameConfig.getGameModeLabel(this) * 60000L;
                    if (!showGoal && AppPreferences.isGoalTimeStale(this) && totalTime >= goalThresholdMs)
                    {
                        showGoal = true;
                    }

                    // After the in-app time is recorded, resetStudyTimer zeroes it and opens a new
                    // span, so the same milliseconds are not recorded twice.
                    if (getInAppDuration() > 0L)
                    {
                        recorder.recordDuration(this, languageId, getInAppDuration());
                        resetStudyTimer();
                    }
                }
            }
            bundle.putInt("gameType", gameType);
            bundle.putBoolean("showStreak", showStreak);
            bundle.putBoolean("showGoal", showGoal);
            // Challenge results (13) keep their code; every other type may be rerouted to an extra
            // end screen.
            if (gameType != 13)
            {
                gameId = resolveEndCode(appId, gameId);
            }
        }
        // A code of -1 opens nothing.
        if (gameId != -1)
        {
            startGameScreen(appId, gameId, setTransaction, bundle, direction, gameIndex);
        }
    }

    /**
     * Reloads all game data for the current topic/subtopic.
     */
    public final void reloadGameData()
    {
        // Starts the next round on the topic and subtopic that selectNextSubtopic just chose. It
        // clears session results and counters, takes the progress snapshot again, builds a new
        // loader for the new ids, reloads the words, runs initStage and posts DashboardEvent 107
        // for the topic.
        if (gameResultSession != null) gameResultSession.clear();
        resetCounters();

        if (gameType == 8 && progressSync != null)
        {
            float[] data = progressSync.new ProgressCalculator().calculateSyncStats(appId, topicId, subtopicId, contentKey);
            subtopicProgress = data[1] + data[2];
        }

        gameLoader = new GameLoadTask(this, gameType, languageId, deviceType, contentKey, topicId, subtopicId, gameConfig);
        listWords = gameLoader.loadAllWords(appId);

        initStage();

        EventBus.getDefault().post(new DashboardEvent(appId, 107, topicId));
    }

    /**
     * Opens the game at gameIndex, using that game's own appId, with animation as nextWl says.
     * Past the end, or at -1, it opens the end screen 24: hands-free (111) and gameType 10 pass
     * appId -1, and the others pass the current appId.
     */
    public final void openNextGame(int gameIndex, boolean nextWl)
    {
        new StringBuilder().append(gameIndex).append(" ").append(nextWl).append(" ").append(listGames.size());

        if (gameIndex == -1 && reviewType == 111)
        {
            openScreen(-1, 24, -1, 1, true);
        } else
        {
            if (listGames != null && !listGames.isEmpty() && gameIndex >= 0 && gameIndex < listGames.size())
            {
                GamesObjectData game = (GamesObjectData) listGames.get(gameIndex);
                openScreen(game.getAppId(), game.getGameId(), gameIndex, 1, nextWl);
            } else if (gameType == 10)
            {
                openScreen(-1, 24, -1, 1, true);
            } else
            {
                openScreen(appId, 24, -1, 1, true);
            }
        }
    }

    public void showResultDialog()
    {
        if (wpDashboardList == null)
        {
            return;
        }
        // The old topic and titles are captured first because selectNextSubtopic overwrites them,
        // and the card shows old and new side by side.
        final int oldTopicId = topicId;
        final String oldTopicTitle = topicTitle;
        final String oldSubtopicTitle = subtopicTitle;

        boolean isNext = selectNextSubtopic(appId);
        // When another subtopic was found, closing the card reloads the game data for it.
        if (isNext)
        {
            CardSlideDialog dialog = new CardSlideDialog();
            dialog.setOnCloseListener(new CardSlideDialog.CardDialogListener()
            {
                @Override
                public void onClose()
                {
                    reloadGameData();
                }
            });
            dialog.showCard(wpActivity.this, appId, oldTopicId, topicId, oldTopicTitle, oldSubtopicTitle, topicTitle, subtopicTitle);
        } else
        {
            // With no next subtopic, the level states decide the dialog. All in state 2 gives the
            // win dialog, which is also what an empty list gives. Otherwise the success dialog
            // names the completed level when exactly one is done. Example: states [1,2] name that
            // level; [2,1,2] use the plural text.
            boolean isWin = true;
            String nameLevel = "";
            int goodLevel = 0;

            LevelStateStore tracker = new LevelStateStore(this);
            ArrayList<LevelStateStore.LevelState> tiers = tracker.getAllLevelsState(languageId, appId);

            for (LevelStateStore.LevelState state : tiers)
            {
                if (state.getState() != 2)
                {
                    isWin = false;
                }
                if (state.getState() == 2)
                {
                    goodLevel++;
                    nameLevel = AppUtils.getLevelTranslation(this, appId, deviceType, state.getLevelId());
                }
            }
            ConfirmDialog dialog = new ConfirmDialog(wpActivity.this);
            if (isWin)
            {
                dialog.showSimple(getResources().getString(StringIds.winTitle),
                        getResources().getString(StringIds.winInformation),
                        getResources().getString(StringIds.continue1),
                        getResources().getString(StringIds.later),
                        true);

                dialog.setChoiceListeners(new ConfirmDialog.ChoiceListener()
                {
                    @Override
                    public boolean onNegative()
                    {
                        // The event is posted 500 ms later, after finishWithAnimation has started;
                        // choosing Continue only closes the dialog.
                        Handler handler = new Handler();
                        handler.postDelayed(() -> EventBus.getDefault().post(new RangeInfo(13)), 500L);
                        finishWithAnimation();
                        return false;
                    }

                    @Override
                    public boolean onPositive()
                    {
                        return false;
                    }
                });

            } else
            {
                String title = getResources().getString(StringIds.successfullyCompletedTitle);
                String text;
                if (goodLevel == 1)
                {
                    text = getResources().getString(StringIds.successfullyCompletedInformation, nameLevel);
                } else
                {
                    text = getResources().getString(StringIds.successfullyCompletedInformations);
                }

                dialog.showSimple(title,
                        text,
                        getResources().getString(StringIds.continue1),
                        getResources().getString(StringIds.later),
                        true);

                dialog.setChoiceListeners(new ConfirmDialog.ChoiceListener()
                {
                    @Override
                    public boolean onNegative()
                    {
                        Handler handler = new Handler();
                        handler.postDelayed(() -> EventBus.getDefault().post(new RangeInfo(appId == 2 ? 10 : 11)), 500L);
                        finishWithAnimation();
                        return false;
                    }

                    @Override
                    public boolean onPositive()
                    {
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Shows the pause/exit dialog for the screen gameCode. Types 8 and 10 get the reset-progress
     * variant, whose text depends on whether flowers were earned.
     */
    public void showExitDialog(final int gameCode)
    {
        dialogExit = new ConfirmDialog(wpActivity.this);
        if (gameType != 8 && gameType != 10)
        {
            dialogExit.showWithImage(getResources().getString(StringIds.exitDialogTitle),
                    getResources().getString(StringIds.exitDialogText),
                    getResources().getString(StringIds.later),
                    getResources().getString(StringIds.continue1),
                    false, ResourceIds.pause_image);
        } else
        {
            dialogExit.showFull(getResources().getString(StringIds.resetDialogTitle),
                    getResources().getString(localFlowers > 0 ? StringIds.resetDailyDialogText : StringIds.resetTopicDialogText),
                    getResources().getString(StringIds.resetProgressText),
                    getResources().getString(StringIds.later),
                    getResources().getString(StringIds.continue1),
                    false, ResourceIds.pause_image);
        }

        // Marked open before the listeners are set, so onResume and the saved state can bring the
        // dialog back.
        setDialogPauseOpened(true);
        dialogExit.setChoiceListeners(new ConfirmDialog.ChoiceListener()
        {
            @Override
            public boolean onNegative()
            {
                setDialogPauseOpened(false);
                Handler handler = new Handler();
                // Passes null so showSoftKeyboard reuses lastEditText, 400 ms after the dialog
                // closes.
                handler.postDelayed(() -> showSoftKeyboard(null), 400L);
                return false;
            }

            @Override
            public boolean onPositive()
            {
                setDialogPauseOpened(false);
                // Leaving goes through handleBackAction with the screen code the dialog was opened
                // for.
                handleBackAction(appId, gameCode);
                return false;
            }
        });
    }

    @Override
    public Integer getDescriptorType(int appId)
    {
        // Remaps the descriptor type by sound settings, where game sound 1 or device sound mode 1
        // counts as on. Type 5 becomes 4 when on and 3 when off; type 3 becomes 0 when on.
        // Example: base 5 with game sound 0 and device mode 1 gives 4.
        int resultType = AppUtils.getDescriptorType(this, appId, languageId);
        if (resultType == 5)
        {
            if (gameConfig.getSound() == 1 || gameConfig.getDeviceSoundMode(this) == 1)
            {
                resultType = 4;
            } else
            {
                resultType = 3;
            }
        } else if (resultType == 3 && (gameConfig.getSound() == 1 || gameConfig.getDeviceSoundMode(this) == 1))
        {
            resultType = 0;
        }
        return resultType;
    }

    public void restartGame()
    {
        // Clears the round's flowers and bees and sets favoriteType to 12. Outside types 8 and 9,
        // that makes loadGameScreen build random games. The result lists are cleared only when a
        // dashboard list exists.
        localBees = 0;
        localFlowers = 0;

        favoriteType = 12;
        if (wpDashboardList != null)
        {
            if (gameResultSession != null)
            {
                gameResultSession.clear();
            }
            if (gameResultAll != null)
            {
                gameResultAll.clear();
            }
        }
        loadGameScreen(gameId, 0);
    }

    @Override
    public void onStopPlayback()
    {
        stopPlayback();
    }

    /**
     * Builds the fragment for a resolved screen code on the UI thread and commits it with the
     * transaction and bundle prepared by the caller. Most codes go through openFragmentInternal.
     * The end screen commits its own transaction, and 216 and 312 go back through loadGameScreen.
     * Any other code opens nothing.
     */
    public final void startGameScreen(final int appId, final int gameId, final FragmentTransaction setTransaction, final Bundle bundle, final int direction, final int gameIndex)
    {
        runOnUiThread(new Runnable()
        {
            public final void showEndToolbar(int toolbarAppId, String text)
            {
                showToolbar(toolbarAppId, 24, text, true);
            }

            @Override
            public void run()
            {
                switch (gameId)
                {
                    case 23:
                        // game selection screen
                        lessonProgressIndex = 0;
                        resetCounters();
                        showToolbar(appId, gameId, getResources().getString(StringIds.select_game_mode), true);
                        // The extra arguments are added only when the activity was started with
                        // extras.
                        if (getIntent() != null && getIntent().getExtras() != null)
                        {
                            bundle.putInt("AppID", appId);
                            bundle.putString("TopicTitleGame", topicTitle);
                            bundle.putString("SubtopicTitleGame", subtopicTitle);
                            bundle.putInt("direction", direction);
                            bundle.putInt("colorTheme", colorTheme);
                            bundle.putParcelable("ListWords", new GameItemsContainer(listWords));
                        }
                        openFragmentInternal(appId, setTransaction, new ChooseGamesCircleFragment(), bundle, gameId, Boolean.TRUE);
                        break;
                    case 24:
                    {
                        // end of game screen
                        lessonProgressIndex = 0;
                        // A placement result reached from the vocabulary circle goes back to the
                        // selection screen 23 and skips the whole end screen.
                        EventBus.getDefault().post(new RangeInfo(44));
                        if (isPlacementResult() && (currentCircleGame == 201 || currentCircleGame == 301))
                        {
                            openFragment(23, 1);
                            break;
                        }
                        // Posts EditSlot 3, which onMessageEvent turns into hideKeyboard.
                        EventBus.getDefault().post(new EditSlot(3));


                        levelFrOpened = false;
                        if (gameType == 10 && favoriteType == 11)
                        {
                            currentFragment = new EndGameFragment2();
                        } else if (gameType == 13)
                        {
                            currentFragment = new ChallengeResultFragment();
                        } else
                        {
                            currentFragment = new EndGameFragment();
                        }
                        if (currentFragment instanceof EndGameFragment && handsFreeMode)
                        {
                            ((EndGameFragment) currentFragment).enableHandsFree();
                        }
                        // Known and unknown items are merged into correct and wrong lists. The
                        // session list is copied into the bundle because it is cleared a few lines
                        // later. gameId is set here because this commit bypasses
                        // openFragmentInternal.
                        if (gameType != 13)
                        {
                            ArrayList knownItems = buildResultItems(true);
                            ArrayList unknownItems = buildResultItems(false);

                            ArrayList listCorrectWp = mergeResultLists(knownItems, unknownItems, true);
                            ArrayList listWrongWp = mergeResultLists(knownItems, unknownItems, false);

                            bundle.putInt("CircleGameID", currentCircleGame);
                            bundle.putSerializable("listCorrectWords", new FinalItemList(listCorrectWp));
                            bundle.putSerializable("listWrongWords", new FinalItemList(listWrongWp));
                            bundle.putInt("correctAnswers", listCorrectWp.size());
                            bundle.putInt("wrongAnswers", listWrongWp.size());
                            bundle.putInt("localFlowers", getLocalFlowers());
                            bundle.putInt("localBees", getLocalBees());
                            bundle.putSerializable("gameResultSessionList", new SerializableList(new ArrayList<>(gameResultSession)));
                            bundle.putFloat("currentSubtopicProgress", subtopicProgress);
                            bundle.putParcelable("ListWords", new GameItemsContainer(listWords));
                            wpActivity.this.gameId = gameId;

                            new StringBuilder().append("localFlowers: ").append(getLocalFlowers()).append(" ").append(getLocalBees());

                            // Clearing also resets progressSaveState to 0, so the next round can
                            // be saved again.
                            if (gameResultSession != null && !gameResultSession.isEmpty())
                            {
                                gameResultSession.clear();
                                progressSaveState = 0;
                                resetCounters();
                            }
                        }
                        currentFragment.setArguments(bundle);
                        String endText = getResources().getString(gameType == 9 && !handsFreeMode ? StringIds.kids_end_game_screen : StringIds.game_completed);
                        // The end toolbar is set only after the transaction commits.
                        setTransaction.runOnCommit(() -> showEndToolbar(appId, endText));
                        setTransaction.replace(ViewIds.holderWp, currentFragment, "game_" + wpActivity.this.gameId).commitAllowingStateLoss();
                        break;
                    }
                    case 27:
                        showToolbar(appId, gameId, "", true);
                        bundle.putInt("AppID", appId);
                        bundle.putInt("CircleGameID", currentCircleGame);
                        openFragmentInternal(appId, setTransaction, new EndGameLevelsFragment(), bundle, gameId, Boolean.TRUE);
                        break;
                    case 28:
                        showToolbar(appId, gameId, getResources().getString(StringIds.game_completed), true);
                        openFragmentInternal(appId, setTransaction, new EndGameFlowersFragment(), bundle, gameId, Boolean.TRUE);
                        break;
                    case 29:
                        showToolbar(appId, gameId, getResources().getString(StringIds.game_completed), true);
                        bundle.putInt("TopicID", topicId);
                        bundle.putInt("SubtopicID", subtopicId);
                        bundle.putInt("colorTheme", colorTheme);
                        openFragmentInternal(appId, setTransaction, new EndGameSubtopicFragment(), bundle, gameId, Boolean.TRUE);
                        break;
                    case 30:
                        bundle.putInt("AppID", appId);
                        showToolbar(appId, gameId, getResources().getString(StringIds.streak_name), true);
                        openFragmentInternal(appId, setTransaction, new EndGameStreakFragment(), bundle, gameId, Boolean.TRUE);
                        break;
                    case 31:
                        showToolbar(appId, gameId, getResources().getString(StringIds.end_game_goal), true);
                        openFragmentInternal(appId, setTransaction, new EndGameGoalFragment(), bundle, gameId, Boolean.TRUE);
                        break;
                    case 32:
                        showToolbar(appId, gameId, getResources().getString(StringIds.end_game_invite), true);
                        openFragmentInternal(appId, setTransaction, new EndGameInviteFragment(), bundle, gameId, Boolean.TRUE);
                        break;
                    case 33:
                        showToolbar(appId, gameId, getResources().getString(StringIds.end_game_lesson), true);
                        openFragmentInternal(appId, setTransaction, new EndGameLessonFragment(), bundle, gameId, Boolean.TRUE);
                        break;
                    case 34:
                        showToolbar(appId, gameId, getResources().getString(StringIds.end_game_favourite), true);
                        // The fragment gets the old baseline, then the baseline moves to the new
                        // count, so the next comparison in resolveEndCode starts from it.
                        bundle.putInt("curSesFavCount", favoriteCount);
                        openFragmentInternal(appId, setTransaction, new EndGameFavouriteFragment(), bundle, gameId, Boolean.TRUE);
                        favoriteCount = favoriteCountNew;
                        break;
                    case 35:
                        bundle.putInt("AppID", appId);
                        showToolbar(appId, gameId, getResources().getString(StringIds.end_game_20k), true);
                        openFragmentInternal(appId, setTransaction, new EndGame20kFragment(), bundle, gameId, Boolean.TRUE);
                        break;
                    case 36:
                        showToolbar(appId, gameId, getResources().getString(StringIds.game_title33), true);
                        openFragmentInternal(appId, setTransaction, new ChallengeGameFragment(), bundle, gameId, Boolean.TRUE);
                        break;
                    case 37:
                        bundle.putInt("AppID", appId);
                        showToolbar(appId, gameId, getResources().getString(StringIds.end_game_achievements), true);
                        openFragmentInternal(appId, setTransaction, new EndGameAchievementsFragment(), bundle, gameId, Boolean.TRUE);
                        break;
                    case 201:
                    case 301:
                    {
                        BaseGameFragment fr = new VocabularyFragmentBase();
                        // Hands-free review (111) connects the media browser and turns on
                        // hands-free mode in the vocabulary fragment.
                        if (reviewType == 111)
                        {
                            connectMediaBrowser();
                            fr.enableHandsFree();
                        }
                        openFragmentInternal(appId, setTransaction, fr, bundle, gameId, Boolean.TRUE);
                        break;
                    }
                    case 202:
                        openFragmentInternal(appId, setTransaction, new WriteWordFragment(), bundle, gameId, Boolean.TRUE);
                        break;
                    case 208:
                    case 302:
                        openFragmentInternal(appId, setTransaction, new ChooseWordsGameFragment(), bundle, gameId, Boolean.TRUE);
                        break;
                    case 209:
                    case 304:
                    {
                        // Any split task still running is cancelled. Without a game index, nothing
                        // opens here unless gameType is 14, which uses listWords.
                        if (loadTask != null)
                        {
                            loadTask.cancel(true);
                        }
                        if (gameIndex != -1 || gameType == 14)
                        {
                            ArrayList allListWp;
                            if (gameType == 14)
                            {
                                allListWp = listWords;
                            } else
                            {
                                allListWp = ((GamesObjectData) listGames.get(gameIndex)).getListWp();
                            }
                            loadTask = new PhraseSplitTask(wpActivity.this, appId, gameType, languageId, deviceType, topicId, subtopicId, gameConfig, allListWp);
                            // Lists under 100 words are split right away on this thread. Larger
                            // ones run on the task behind a loading dialog. The task is rebuilt
                            // from the same list.
                            if (allListWp.size() < 100)
                            {
                                bundle.putParcelable("allListWords", new SerializableObject(loadTask.getAllWords()));
                                openFragmentInternal(appId, setTransaction, new MatchWordsFragment(), bundle, gameId, Boolean.TRUE);
                                break;
                            }
                            final LoadingDialog2 dialog = new LoadingDialog2();
                            dialog.show(wpActivity.this, 500L);
                            loadTask = new PhraseSplitTask(wpActivity.this, appId, gameType, languageId, deviceType, topicId, subtopicId, gameConfig, allListWp);
                            // For large lists the fragment opens from the task callback, with the
                            // transaction and bundle captured when this screen was chosen.
                            loadTask.setCallback(new PhraseSplitTask.ResultCallback()
                            {
                                @Override
                                public void onResult(GameDataContainer data)
                                {
                                    dialog.dismiss();
                                    bundle.putParcelable("allListWords", new SerializableObject(data.getAllWords()));
                                    openFragmentInternal(appId, setTransaction, new MatchWordsFragment(), bundle, gameId, Boolean.TRUE);
                                }
                            });
                            loadTask.execute(gameId);
                        }
                        break;
                    }
                    case 212:
                        openFragmentInternal(appId, setTransaction, new FindImageFragment(), bundle, gameId, Boolean.TRUE);
                        break;
                    case 213:
                        openFragmentInternal(appId, setTransaction, new TrueOrFalseArticleFragment(), bundle, gameId, Boolean.TRUE);
                        break;
                    case 214:
                    case 303:
                        openFragmentInternal(appId, setTransaction, new ListenAndChooseFragment(), bundle, gameId, Boolean.TRUE);
                        break;
                    case 216:
                        // Circles 216 and 312 go back through loadGameScreen with status 1, which
                        // builds their session games.
                        loadGameScreen(216, 1);
                        break;
                    case 217:
                        openFragmentInternal(appId, setTransaction, new ChooseArticleFragment(), bundle, gameId, Boolean.TRUE);
                        break;
                    case 218:
                        openFragmentInternal(appId, setTransaction, new WriteArticleFragment(), bundle, gameId, Boolean.TRUE);
                        break;
                    case 219:
                        openFragmentInternal(appId, setTransaction, new ListenWriteFragment(), bundle, gameId, Boolean.TRUE);
                        break;
                    case 305:
                        openFragmentInternal(appId, setTransaction, new ListenAndWritePhrasesFragment(), bundle, gameId, Boolean.TRUE);
                        break;
                    case 306:
                    {
                        if (loadTask != null)
                        {
                            loadTask.cancel(true);
                        }
                        if (gameIndex != -1)
                        {
                            ArrayList allListWp = ((GamesObjectData) listGames.get(gameIndex)).getListWp();
                            loadTask = new PhraseSplitTask(wpActivity.this, appId, gameType, languageId, deviceType, topicId, subtopicId, gameConfig, allListWp);
                            if (allListWp.size() < 100)
                            {
                                // Small lists are shuffled so the phrase pieces come in random
                                // order; large lists take the order the task returns.
                                Collections.shuffle(loadTask.getDataList());
                                bundle.putParcelable("dataList", new PhrasesDragItemSerializable(loadTask.getDataList()));
                                openFragmentInternal(appId, setTransaction, new CompletePhraseFragment(), bundle, gameId, Boolean.TRUE);
                                break;
                            }
                            final LoadingDialog2 dialog = new LoadingDialog2();
                            dialog.show(wpActivity.this, 500L);
                            loadTask = new PhraseSplitTask(wpActivity.this, appId, gameType, languageId, deviceType, topicId, subtopicId, gameConfig, allListWp);
                            loadTask.setCallback(new PhraseSplitTask.ResultCallback()
                            {
                                @Override
                                public void onResult(GameDataContainer data)
                                {
                                    dialog.dismiss();
                                    bundle.putParcelable("dataList", new PhrasesDragItemSerializable(data.getDataList()));
                                    openFragmentInternal(appId, setTransaction, new CompletePhraseFragment(), bundle, gameId, Boolean.TRUE);
                                }
                            });
                            loadTask.execute(gameId);
                        }
                        break;
                    }
                    case 307:
                        openFragmentInternal(appId, setTransaction, new TranslateListenFragment(), bundle, gameId, Boolean.TRUE);
                        break;
                    case 308:
                        openFragmentInternal(appId, setTransaction, new FillInTheBlankFragment(), bundle, gameId, Boolean.TRUE);
                        break;
                    case 309:
                        openFragmentInternal(appId, setTransaction, new FindMistakePhrasesFragment(), bundle, gameId, Boolean.TRUE);
                        break;
                    case 310:
                        openFragmentInternal(appId, setTransaction, new TranslatePhrasesFragment(), bundle, gameId, Boolean.TRUE);
                        break;
                    case 311:
                        openFragmentInternal(appId, setTransaction, new MakePhrasesFragment(), bundle, gameId, Boolean.TRUE);
                        break;
                    case 312:
                        loadGameScreen(312, 1);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onBonusAnswer(int appId, int gameId, int testWord, String testSupplement, int direction)
    {
        // Only the second value, the bees, is applied; no record is added and no flowers are
        // given.
        int[] result = AppUtils.computeGameResult(wpActivity.this, appId, currentCircleGame, gameId, testWord, testSupplement, direction);

        addBees(result[1]);

        updateCounterDefault(appId, gameId, true);
    }

    /**
     * Handles a back action from the screen currentGameId. Placement and the phrase flow have
     * their own dialogs. The selection screen leaves the activity. Extra end screens 27 to 35
     * return to 24, which reruns resolveEndCode, so any screen still pending comes next. A game
     * with flowers or bees earned asks first, and anything else goes to handleBackAction.
     */
    public void handleEndAction(int appId, int currentGameId)
    {
        if (gameType == 11)
        {
            // topicId 666 asks before leaving; choosing to exit sets result 888, since gameType is
            // still 11.
            if (topicId == 666)
            {
                dialogExit = new ConfirmDialog(wpActivity.this);
                dialogExit.showFull(getResources().getString(StringIds.kids_exit_last_results_title),
                        getResources().getString(StringIds.kids_exit_last_results),
                        null,
                        getResources().getString(StringIds.exit_app),
                        getResources().getString(StringIds.continue_learning),
                        false, ResourceIds.pause_image);
                dialogExit.setChoiceListeners(new ConfirmDialog.ChoiceListener()
                {
                    @Override
                    public boolean onNegative()
                    {
                        return false;
                    }

                    @Override
                    public boolean onPositive()
                    {
                        if (gameType == 11)
                        {
                            setResult(888);
                        }
                        finishWithAnimation();
                        return false;
                    }
                });
            } else
            {
                finishWithAnimation();
            }
        } else if (gameType == 14)
        {
            dialogExit = new ConfirmDialog(wpActivity.this);
            dialogExit.showPromo();
            dialogExit.setChoiceListeners(new ConfirmDialog.ChoiceListener()
            {
                @Override
                public boolean onNegative()
                {
                    openFragmentForType(new ResultsFragment(), 4);
                    return false;
                }

                @Override
                public boolean onPositive()
                {
                    return false;
                }
            });
        } else if (currentGameId == 23)
        {
            // From the selection screen, canShowHints decides between exitGame and clearing the
            // first-start flag before finishing.
            if (canShowHints())
            {
                exitGame();
            } else
            {
                AppPreferences.disableFirstApplicationStartUpFirstSession(this);
                finishWithAnimation();
            }
        } else
        {
            if (currentGameId == 31
                    || currentGameId == 28
                    || currentGameId == 32
                    || currentGameId == 29
                    || currentGameId == 34
                    || currentGameId == 27
                    || currentGameId == 33
                    || currentGameId == 30
                    || currentGameId == 35)
            {
                openScreen(appId, 24, -1, 1, true);
            } else if (shouldShowExitDialog(currentGameId))
            {
                // The exit dialog opens only once, however many back actions arrive.
                if (!dialogPauseOpened)
                {
                    showExitDialog(currentGameId);
                }
            } else
            {
                handleBackAction(appId, currentGameId);
            }
        }
    }

    /**
     * Clears the round's results first, so records of the abandoned round also leave
     * gameResultAll. Then the screen and type decide between going back to selection and
     * finishing. For any other gameType, nothing more happens.
     */
    public final void handleBackAction(int appId, int currentGameId)
    {
        clearLessonResults();
        if (reviewType == 111)
        {
            // Hands-free finishes from the end screen or code 0; from any other screen the
            // vocabulary fragment handles its own pause exit.
            if (currentGameId == 24 || currentGameId == 0)
            {
                finishWithAnimation();
            } else
            {
                if (currentFragment != null && currentFragment instanceof VocabularyFragmentBase)
                {
                    ((VocabularyFragmentBase) currentFragment).handlePauseExit();
                }
            }
        } else if (gameType == 8)
        {
            float[] data = progressSync.new ProgressCalculator().calculateSyncStats(appId, getTopicId(), getSubtopicId(), contentKey);
            boolean status = data[0] <= 0.0F;

            // Read as (not a vocabulary circle) OR (positive first stat AND unlearned words).
            // Example: on 201 with data[0] = 0, the activity finishes; on 202 it goes back to
            // selection.
            if (currentGameId != 201 && currentGameId != 301 || !status && countUnlearnedGames() != 0)
            {
                // The fragment is removed only while state is not saved, because commit() after
                // onSaveInstanceState throws IllegalStateException.
                if (currentFragment != null && !getSupportFragmentManager().isStateSaved())
                {
                    final FragmentTransaction setTransaction = getSupportFragmentManager().beginTransaction();
                    setTransaction.remove(currentFragment).commit();
                }
                openFragment(23, -1);
            } else
            {
                finishWithAnimation();
            }
        } else if (gameType == 10)
        {
            finishWithAnimation();
        } else if (gameType == 9)
        {
            if (isPlacementResult())
            {
                openFragment(23, -1);
            } else
            {
                finishWithAnimation();
            }
        }
    }

    /**
     * Drops items whose id is already in the list, keeping only the first occurrence.
     */
    public final ArrayList dedupeByAppId(ArrayList items)
    {
        // Compares getWordId and keeps the first item of each id, in list order, checking each
        // item against all kept ones. Example: ids [5,7,5,9] give [5,7,9]. Items must be
        // SwitchItem or the cast throws.
        ArrayList unique = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
        {
            if (!unique.isEmpty())
            {
                boolean alreadyPresent = false;
                for (int j = 0; j < unique.size(); j++)
                {
                    if (((SwitchItem) items.get(i)).getWordId() == ((SwitchItem) unique.get(j)).getWordId())
                    {
                        alreadyPresent = true;
                        break;
                    }
                }
                if (!alreadyPresent)
                {
                    unique.add((SwitchItem) items.get(i));
                }
            } else
            {
                unique.add((SwitchItem) items.get(i));
            }
        }
        return unique;
    }

    public void resetStudyTimer()
    {
        // Zeroes the stored in-app time and opens a new span at the current true time.
        inAppDuration = 0L;
        sessionStartTime = AppUtils.getTrueTimeMillis();
    }

    /**
     * Opens the placement test's current game. appId and gameId come from PlacementTest, and the
     * words come from the ids picked by pickNextWord. It uses gameLoader from onCreate, so
     * onCreate must have run. Screens 306 and 216/312 are handled differently from
     * startGameScreen: 306 opens with no data list, and 216/312 open nothing.
     */
    public void startPlacementGame()
    {
        final int appId = PlacementTest.getInstance(this).getAppId();
        this.appId = appId;
        final int gameId = PlacementTest.getInstance(this).getCurrentId();

        listWords = gameLoader.loadWordsByIds(this.appId, PlacementTest.getInstance(this).pickNextWord(this.appId));

        final Bundle bundle = new Bundle();
        bundle.putParcelable("ListWords", new GameItemsContainer(listWords));

        showToolbar(appId, gameId, AppUtils.getGameTitle(this, appId, gameId), true);

        final FragmentTransaction setTransaction = getSupportFragmentManager().beginTransaction();
        setTransaction.setCustomAnimations(AppUtils.isRtlDirection(this) ? AnimIds.revers_slide_in_left : AnimIds.slide_in_left, AppUtils.isRtlDirection(this) ? AnimIds.revers_slide_out_right : AnimIds.slide_out_right);

        switch (gameId)
        {
            case 201:
            case 301:
                openFragmentInternal(appId, setTransaction, new VocabularyFragmentBase(), bundle, gameId, Boolean.TRUE);
                break;
            case 202:
                openFragmentInternal(appId, setTransaction, new WriteWordFragment(), bundle, gameId, Boolean.TRUE);
                break;
            case 208:
            case 302:
                openFragmentInternal(appId, setTransaction, new ChooseWordsGameFragment(), bundle, gameId, Boolean.TRUE);
                break;
            case 209:
            case 304:
            {
                loadTask = new PhraseSplitTask(this, appId, gameType, languageId, deviceType, topicId, subtopicId, gameConfig, listWords);
                // Under 100 words the split runs at once on this thread; larger lists run on the
                // task behind a loading dialog that shows after 500 ms.
                if (listWords.size() < 100)
                {
                    bundle.putParcelable("allListWords", new SerializableObject(loadTask.getAllWords()));
                    openFragmentInternal(appId, setTransaction, new MatchWordsFragment(), bundle, gameId, Boolean.TRUE);
                    break;
                }
                final LoadingDialog2 dialog = new LoadingDialog2();
                dialog.show(this, 500L);
                loadTask = new PhraseSplitTask(this, appId, gameType, languageId, deviceType, topicId, subtopicId, gameConfig, listWords);
                loadTask.setCallback(new PhraseSplitTask.ResultCallback()
                {
                    @Override
                    public void onResult(GameDataContainer data)
                    {
                        dialog.dismiss();
                        bundle.putParcelable("allListWords", new SerializableObject(data.getAllWords()));
                        openFragmentInternal(appId, setTransaction, new MatchWordsFragment(), bundle, gameId, Boolean.TRUE);
                    }
                });
                loadTask.execute(gameId);
                break;
            }
            case 212:
                openFragmentInternal(appId, setTransaction, new FindImageFragment(), bundle, gameId, Boolean.TRUE);
                break;
            case 213:
                openFragmentInternal(appId, setTransaction, new TrueOrFalseArticleFragment(), bundle, gameId, Boolean.TRUE);
                break;
            case 214:
            case 303:
                openFragmentInternal(appId, setTransaction, new ListenAndChooseFragment(), bundle, gameId, Boolean.TRUE);
                break;
            case 305:
                openFragmentInternal(appId, setTransaction, new ListenAndWritePhrasesFragment(), bundle, gameId, Boolean.TRUE);
                break;
            case 306:
                openFragmentInternal(appId, setTransaction, new CompletePhraseFragment(), bundle, gameId, Boolean.TRUE);
                break;
            case 307:
                openFragmentInternal(appId, setTransaction, new TranslateListenFragment(), bundle, gameId, Boolean.TRUE);
                break;
            case 308:
                openFragmentInternal(appId, setTransaction, new FillInTheBlankFragment(), bundle, gameId, Boolean.TRUE);
                break;
            case 309:
                openFragmentInternal(appId, setTransaction, new FindMistakePhrasesFragment(), bundle, gameId, Boolean.TRUE);
                break;
            case 310:
                openFragmentInternal(appId, setTransaction, new TranslatePhrasesFragment(), bundle, gameId, Boolean.TRUE);
                break;
            case 311:
                openFragmentInternal(appId, setTransaction, new MakePhrasesFragment(), bundle, gameId, Boolean.TRUE);
                break;
            default:
                break;
        }
    }

    /**
     * Opens a phrase-flow game with words loaded from the repository's word-id pairs. It always
     * moves forward, with gameIndex -1; with gameType 14, the match screens read listWords.
     */
    public void startRewardGame(int gameId)
    {
        int rewardAppId = PhraseRepository.getInstance(this).getAppId();
        appId = rewardAppId;

        // -1 takes the game from the repository
        int rewardGameId = gameId == -1
                ? PhraseRepository.getInstance(this).getGameId()
                : gameId;

        listWords = gameLoader.loadWordsByPairs(PhraseRepository.getInstance(this).getWordIds());
        Bundle bundle = new Bundle();

        bundle.putParcelable("ListWords", new GameItemsContainer(listWords));
        showToolbar(rewardAppId, rewardGameId, AppUtils.getGameTitle(this, rewardAppId, rewardGameId), true);

        final FragmentTransaction setTransaction = getSupportFragmentManager().beginTransaction();
        setTransaction.setCustomAnimations(AppUtils.isRtlDirection(this) ? AnimIds.revers_slide_in_left : AnimIds.slide_in_left, AppUtils.isRtlDirection(this) ? AnimIds.revers_slide_out_right : AnimIds.slide_out_right);
        startGameScreen(rewardAppId, rewardGameId, setTransaction, bundle, 1, -1);
    }

    /**
     * Compares itemId with getWrongCount on each session record and also needs isCompleted; an
     * empty session gives false.
     */
    public final boolean isLessonCompleted(int itemId)
    {
        for (LessonRecord r : (ArrayList<LessonRecord>) gameResultSession)
        {
            if (r.getWrongCount() == itemId && r.isCompleted())
            {
                return true;
            }
        }
        return false;
    }

    public void setDialogPauseOpened(boolean status)
    {
        dialogPauseOpened = status;
    }

    /**
     * Scores one answer. computeGameResult returns points at index 0, ignored for gameType 10, and
     * bees at index 1. Placement (11) and the phrase flow (14) also store the answer with their
     * own helpers.
     */
    public void onAnswerResult(int appId, int gameIndex, int resultCode, int currentCircleGame, int wordId, String wordLabel, int resultAnswer)
    {
        int[] scores = AppUtils.computeGameResult(this, appId, resultCode, currentCircleGame, wordId, wordLabel, resultAnswer);

        int currentPoint = 0;
        if (gameType != 10)
        {
            currentPoint = scores[0];
        }

        int currentBees = scores[1];

        if (gameType == 11)
        {
            PlacementTest.getInstance(wpActivity.this).markAnswer(appId, wordId, resultAnswer);
        }

        if (gameType == 14)
        {
            int[] ids = AppUtils.buildAnswerIds(currentCircleGame, wordLabel, resultAnswer);
            PhraseRepository.getInstance(this).saveAnswer(appId, wordId, resultAnswer, ids);
        }

        // A negative point score outside types 11 and 14 triggers the in-app notification check.
        if (gameType != 11 && gameType != 14 && currentPoint < 0)
        {
            new InAppNotifier().checkAllNotifications(this);
        }


        // The lists can be null after restore, so they are recreated before use.
        if (gameResultSession == null)
        {
            gameResultSession = new ArrayList<>();
        }
        if (gameResultAll == null)
        {
            gameResultAll = new ArrayList<>();
        }

        // Non-vocabulary circles record a completed answer and score it. A vocabulary answer with
        // gameIndex -2 scores too, once per word, while isLessonCompleted is false. Other
        // vocabulary answers are stored uncompleted and unscored, and only when isAnswerAllowed
        // agrees. Example: word 42 answered 1 with gameIndex 0 is stored only if the session has
        // no record for 42 yet.
        if (currentCircleGame != 201 && currentCircleGame != 301)
        {
            addResultItem(new LessonRecord(appId, topicId, subtopicId, resultCode, currentCircleGame, wordId, wordLabel, resultAnswer, true));
            addFlowers(currentPoint);
            addBeesIfAllowed(currentBees);
            updateCounterDefault(appId, currentCircleGame, true);
        } else if (gameIndex == -2 && !isLessonCompleted(wordId))
        {
            addFlowers(currentPoint);
            addBeesIfAllowed(currentBees);
            updateCounterDefault(appId, currentCircleGame, true);
            addResultItem(new LessonRecord(appId, topicId, subtopicId, resultCode, currentCircleGame, wordId, wordLabel, resultAnswer, true));
        } else if (isAnswerAllowed(wordId, resultAnswer))
        {
            addResultItem(new LessonRecord(appId, topicId, subtopicId, resultCode, currentCircleGame, wordId, wordLabel, resultAnswer, false));
        }
    }

    public void updateProgressIndex(int size, int index, final boolean isAnimation)
    {
        // Uses (index + 1) / (size + 1), so the bar never reaches 1.0 while index < size and never
        // divides by zero. Example: size 9 and index 4 give 5/10 = 0.5; size 0 and index 0 give
        // 1.0.
        float progress = (float) (index + 1) / (float) (size + 1);


        animateProgressBar(isAnimation, progress);
    }

    public final boolean allItemsCompleted()
    {
        // An empty or null list gives false, so loadGameScreen's fallback to the vocabulary circle
        // needs at least one word.
        if (listWords == null || listWords.isEmpty())
        {
            return false;
        } else
        {
            for (GameItem item : (ArrayList<GameItem>) listWords)
            {
                if (!item.isKnowWp())
                {
                    return false;
                }
            }
        }

        return true;
    }

    public void nextProgressStep(boolean isAnimated)
    {
        // The index is raised before the bar is drawn, so the first call shows 2/(n+1).
        lessonProgressIndex++;
        updateProgressIndex(countAllWords(), lessonProgressIndex, isAnimated);
    }

    public void updateProgressRatio(int size, int index, final boolean isAnimation)
    {
        // A plain index/size ratio. Example: 3 of 12 gives 0.25; a size of 0 gives NaN or Infinity
        // in float arithmetic.
        float progress = (float) index / (float) size;


        animateProgressBar(isAnimation, progress);
    }

    /**
     * Outside types 8 and 9, the challenge (36, and its results in type 13) needs only level pack 2. Other games need both 2
     * and 3. Types 8 and 9 check the pack for the current appId. Without a tracker, the pack
     * counts as not done.
     */
    public final boolean isLevelGroupDone(int gameId)
    {
        if (mUserProgressDb != null)
        {
            if (gameType != 8 && gameType != 9)
            {
                if (gameId == 36 || gameType == 13)
                {
                    return mUserProgressDb.hasCompletedLanguage(2, languageId);
                }
                return mUserProgressDb.hasCompletedLanguage(2, languageId)
                        && mUserProgressDb.hasCompletedLanguage(3, languageId);
            }
            return mUserProgressDb.hasCompletedLanguage(appId, languageId);
        }

        return false;
    }

    /**
     * The single commit point for most screens. A finishing activity, a fragment already added or
     * a null transaction is ignored. The fragment becomes currentFragment under tag "game_" plus
     * gameId, which onCreate uses to find it again. commitAllowingStateLoss lets this run after
     * state was saved, at the cost of that commit not being kept.
     */
    public final void openFragmentInternal(int appId, final FragmentTransaction setTransaction, final Fragment fragment, final Bundle bundle, final int gameId, Boolean counters)
    {
        if (isFinishing() || fragment.isAdded() || setTransaction == null)
        {
            return;
        }

        currentFragment = fragment;
        fragment.setArguments(bundle);
        this.gameId = gameId;

        // Non-placement type 9 and type 10 treat every opened game as the circle, which counters
        // and addResultItem read.
        if ((gameType == 9 && !isPlacementResult()) || gameType == 10)
        {
            this.currentCircleGame = gameId;
        }

        setTransaction.replace(ViewIds.holderWp, currentFragment, "game_" + this.gameId).commitAllowingStateLoss();

        // Screens that are not of the special kind hide the keyboard through an EditSlot 3 event.
        if (!AppUtils.isSpecialKind(gameId))
        {
            EventBus.getDefault().post(new EditSlot(3));
        }

        // The counter button shows when a right answer (1) to the first word would score 0 or
        // less. Example: with a first word id of 0, or no words, no button shows. Circles 216 and
        // 312 keep the counter keyed to the circle, not the game.
        if (counters)
        {
            int wordId = 0;

            if (listWords != null && !listWords.isEmpty())
            {
                wordId = ((GameItem) listWords.get(0)).getProgressId();
            }

            String description = "";
            if (listWords != null && !listWords.isEmpty())
            {
                description = AppUtils.getPresentationTranslation(this, appId, ((GameItem) listWords.get(0)).getProgressId());
            }

            boolean showButton = false;
            if (wordId != 0 && AppUtils.computeGameResult(wpActivity.this, appId, this.currentCircleGame, gameId, wordId, description, 1)[0] <= 0)
            {
                showButton = true;
            }

            updateCounter(appId, (currentCircleGame != 216 && currentCircleGame != 312) ? this.gameId : currentCircleGame, false, showButton);
        }
    }

    public final boolean isAnswerAllowed(int wordId, int resultCode)
    {
        // Returns false only for an answer of 1 or 2 on a word that already has a session record;
        // an answer of 0, or an empty session, is allowed.
        for (LessonRecord r : (ArrayList<LessonRecord>) gameResultSession)
        {
            if (r.getWrongCount() == wordId && (resultCode == 1 || resultCode == 2))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens a phrase-flow screen (codes 1 to 4) with the repository's appId. Counters are off, so
     * no counter button is computed.
     */
    public void openFragmentForType(final Fragment fragment, final int gameId)
    {
        int rewardAppId = PhraseRepository.getInstance(this).getAppId();
        appId = rewardAppId;

        final Bundle bundle = new Bundle();

        bundle.putParcelable("ListWords", new GameItemsContainer(listWords));
        showToolbar(appId, gameId, AppUtils.getGameTitle(this, rewardAppId, gameId), true);

        final FragmentTransaction setTransaction = getSupportFragmentManager().beginTransaction();
        setTransaction.setCustomAnimations(AppUtils.isRtlDirection(this) ? AnimIds.revers_slide_in_left : AnimIds.slide_in_left, AppUtils.isRtlDirection(this) ? AnimIds.revers_slide_out_right : AnimIds.slide_out_right);
        openFragmentInternal(rewardAppId, setTransaction, fragment, bundle, gameId, Boolean.FALSE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The loader and sync task are built after super.onCreate, from the field values present
        // at that point. The restore branch reads the same keys that onSaveInstanceState writes
        // and re-attaches the fragment found under "game_" plus the restored gameId. A fresh start
        // sets up the flow for its gameType.
        Trace methodStart = PerformanceTracer.startTrace("wpActivity");
        super.onCreate(savedInstanceState);
        gameLoader = new GameLoadTask(this, gameType, languageId, deviceType, contentKey, topicId, subtopicId, gameConfig);
        progressSync = new ProgressSyncTask(this, languageId);

        if (gameType == 8)
        {
            float[] data = progressSync.new ProgressCalculator().calculateSyncStats(appId, topicId, subtopicId, contentKey);
            subtopicProgress = data[1] + data[2];
        }

        // The games list scroll position for this appId is reset to 0 on each creation.
        AppPreferences.setGamesScrollY(this, appId, 0);

        if (savedInstanceState != null)
        {
            GamesObjectContainer container = savedInstanceState.getParcelable("listGames");
            if (container != null)
            {
                listGames = container.getItems();
            }
            SerializableList sessionList = (SerializableList) savedInstanceState.getSerializable("gameResultSessionList");
            if (sessionList != null)
            {
                gameResultSession = sessionList.getItems();
            }
            SerializableList allList = (SerializableList) savedInstanceState.getSerializable("gameResultAllList");
            if (allList != null)
            {
                gameResultAll = allList.getItems();
            }
            topicPosition = savedInstanceState.getInt("topicPosition");
            subtopicPosition = savedInstanceState.getInt("subtopicPosition");
            subtopicRowPosition = savedInstanceState.getInt("subtopicRowPosition");

            TopicsContainer topicsContainer = savedInstanceState.getParcelable("wpDashboardListData");
            if (topicsContainer != null)
            {
                wpDashboardList = topicsContainer.getTopics();
            }

            levelFrOpened = savedInstanceState.getBoolean("levFrOpened", false);

            gameId = savedInstanceState.getInt("GameID");
            dialogPauseOpened = savedInstanceState.getBoolean("dialogPauseOpened");

            inAppDuration = savedInstanceState.getLong("inAppDuration", 0L);

            FragmentManager manager = getSupportFragmentManager();

            currentFragment = manager.findFragmentByTag("game_" + gameId);
            showStreak = savedInstanceState.getBoolean("showStreak", false);
            showGoal = savedInstanceState.getBoolean("showGoal", showGoal);

            favoriteCount = savedInstanceState.getInt("curSesFavCount", 0);

            lessonProgressIndex = savedInstanceState.getInt("currentWpIndex", 0);

            progressSaveState = savedInstanceState.getInt("progressSaveState", 0);

            resumeReady = true;

            GameItemsContainer wpContainer = savedInstanceState.getParcelable("listWordsID");
            if (wpContainer != null)
            {
                listWords = wpContainer.getItems();
            }

            // The restored fragment is committed again into holderWp under its old tag.
            if (currentFragment != null)
            {
                manager.beginTransaction()
                        .replace(ViewIds.holderWp, currentFragment, "game_" + gameId)
                        .commit();
            }
        } else
        {
            if (gameType != 11 && gameType != 14)
            {
                // On a fresh type 10 start, the words already in the course repository set the
                // baseline for the favourites screen 34.
                if (gameType == 10)
                {
                    if (listWords != null && !listWords.isEmpty())
                    {
                        CourseItemRepository courseRepo = new CourseItemRepository(this, AppUtils.getStoredLanguageId(this));
                        for (GameItem item : (ArrayList<GameItem>) listWords)
                        {
                            if (courseRepo.existsInCourse(this, appId, item.getProgressId()))
                            {
                                favoriteCount++;
                            }
                        }
                    }
                }
                // Only gameType 8 reads dashboard positions and topics from the intent, which
                // selectNextSubtopic needs later.
                if (getIntent().getExtras() != null && gameType == 8)
                {
                    topicPosition = getIntent().getExtras().getInt("topicPosition");
                    subtopicPosition = getIntent().getExtras().getInt("subtopicPosition");
                    subtopicRowPosition = getIntent().getExtras().getInt("subtopicRowPosition");

                    TopicsContainer topicsContainer = getIntent().getExtras().getParcelable("wpDashboardListData");
                    if (topicsContainer != null)
                    {
                        wpDashboardList = topicsContainer.getTopics();
                    }
                }

                initStage();

                if (dialogPauseOpened)
                {
                    showExitDialog(gameId);
                }
            } else if (gameType == 11 && AppUtils.isPlacementDownloadNeeded(this))
            {
                showToolbar(2, 100, getResources().getString(StringIds.downloading_data), true);
                Bundle bundle = new Bundle();

                bundle.putInt("resource_arg_1", 2);
                bundle.putInt("resource_arg_2", 201);
                bundle.putInt("resource_arg_3", 1);
                bundle.putInt("resource_arg_4", gameType != 11 ? 4 : 2);
                bundle.putInt("resource_arg_5", AppUtils.getLanguageId(this));

                DownloadFragment df = new DownloadFragment();
                df.setLessonList(null);
                openFragmentInternal(0, getSupportFragmentManager().beginTransaction(), df, bundle, 0, Boolean.FALSE);
            } else if (gameType == 11)
            {
                startPlacementGame();
            } else
            {
                startRewardGame(-1);
            }
        }
        methodStart.stop();
    }

    @Override
    public void onDestroy()
    {
        // The task is cancelled and the EventBus subscription dropped before the fragment is
        // removed. commitAllowingStateLoss is used because state is already saved at this point.
        if (loadTask != null)
        {
            loadTask.cancel(true);
        }
        EventBus.getDefault().unregister(this);
        if (currentFragment != null)
        {
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(currentFragment)
                    .commitAllowingStateLoss();
        }
        if (gameType == 13)
        {
            // The sticky post keeps NavigationEvent 200 for a subscriber that registers later; it
            // is sent only for challenge results (13).
            EventBus.getDefault().postSticky(new NavigationEvent(200));
        }
        super.onDestroy();
        // The media browser is disconnected after super.onDestroy.
        if (mediaBrowser != null)
        {
            mediaBrowser.disconnect();
        }
    }

    /**
     * EventBus delivers these on the main thread, so fragment and keyboard work can run directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EditSlot event)
    {
        if (event != null)
        {
            switch (event.getSlotIndex())
            {
                case 1: // back action
                    handleEndAction(appId, event.row);
                    break;
                case 2: // show keyboard
                    showSoftKeyboard(event.getEditText());
                    break;
                case 3: // hide keyboard
                    hideKeyboard();
                    break;
                case 5:
                    finishWithAnimation();
                    break;
                case 6: // next game
                    // The current gameId is passed as the appId argument, with index -1. For
                    // ordinary types, any non-empty listGames then moves to index 0, the first
                    // game.
                    onNextGameRequested(gameId, -1, null, null, true);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        paused = true;
        // Closes the foreground span so background time is not counted.
        accumulateInAppTime();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        paused = false;
        // An existing dialog instance is recreated; after process recreation only the flag
        // survives, so a new dialog is shown.
        if (dialogPauseOpened)
        {
            if (dialogExit != null)
            {
                dialogExit.recreate();
            } else
            {
                showExitDialog(gameId);
            }
        }

        // Opens a new foreground span that onPause or the end screen will close.
        sessionStartTime = AppUtils.getTrueTimeMillis();

        Handler handler = new Handler();
        handler.postDelayed(() -> resumeReady = true, 2000L);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Writes the session state under the keys that onCreate reads back; listWords is saved
        // under "listWordsID".
        outState.putParcelable("listGames", new GamesObjectContainer(listGames));
        outState.putSerializable("gameResultSessionList", new SerializableList(gameResultSession));
        outState.putSerializable("gameResultAllList", new SerializableList(gameResultAll));

        outState.putBoolean("dialogPauseOpened", dialogPauseOpened);

        outState.putInt("GameID", gameId);
        outState.putInt("topicPosition", topicPosition);
        outState.putInt("subtopicPosition", subtopicPosition);
        outState.putInt("subtopicRowPosition", subtopicRowPosition);
        outState.putParcelable("wpDashboardListData", new TopicsContainer(wpDashboardList));

        outState.putBoolean("levFrOpened", levelFrOpened);

        outState.putLong("inAppDuration", inAppDuration);

        outState.putBoolean("showStreak", showStreak);
        outState.putBoolean("showGoal", showGoal);

        outState.putInt("curSesFavCount", favoriteCount);

        outState.putParcelable("listWordsID", new GameItemsContainer(listWords));

        outState.putInt("currentWpIndex", lessonProgressIndex);
        outState.putInt("progressSaveState", progressSaveState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The check is needed because onStart runs each time the activity becomes visible, and
        // EventBus throws when a subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
    }

    public final void clearLessonResults()
    {
        // Walks gameResultAll backwards so remove(i) does not shift entries not yet visited.
        // Records count as equal with the same three-field match that addResultItem uses.
        if (gameResultSession != null && !gameResultSession.isEmpty() && gameResultAll != null && !gameResultAll.isEmpty())
        {
            for (int i = gameResultAll.size() - 1; i >= 0; i--)
            {
                LessonRecord item = (LessonRecord) gameResultAll.get(i);
                for (LessonRecord s : (ArrayList<LessonRecord>) gameResultSession)
                {
                    if (item.getMaxCount() == s.getMaxCount()
                            && item.getTotalCount() == s.getTotalCount()
                            && item.getWrongCount() == s.getWrongCount())
                    {
                        gameResultAll.remove(i);
                        break;
                    }
                }
            }
        }
        if (gameResultSession != null && !gameResultSession.isEmpty())
        {
            gameResultSession.clear();
        }
        // Reset even when nothing was cleared, so the next round can save again.
        progressSaveState = 0;
    }

    public final void showSoftKeyboard(SmartEditText editText)
    {

        // Only games of the special kind show the keyboard. A null argument reuses the last field,
        // and the keyboard opens only when that field accepts focus.
        if (AppUtils.isSpecialKind(gameId))
        {
            if (editText != null)
            {
                lastEditText = editText;
            }
            if (lastEditText == null)
            {
                return;
            }

            if (lastEditText.requestFocus())
            {
                InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null)
                {
                    imm.showSoftInput(lastEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }
    }

    /**
     * Callers pass known items first and unknown items second; both are deduplicated by word id.
     * gameType 8 returns either deduplicated list as it is. Other types take correct as the known
     * items whose id is not also unknown, and wrong as all unknown items. Example: known [3,5] and
     * unknown [5,8] give correct [3] and wrong [5,8].
     */
    public final ArrayList mergeResultLists(ArrayList variantA, ArrayList variantB, boolean listToAdd)
    {
        ArrayList addList = new ArrayList<>();
        ArrayList listB = new ArrayList<>(dedupeByAppId(variantA));
        ArrayList listA = new ArrayList<>(dedupeByAppId(variantB));
        if (gameType == 8)
        {
            return !listToAdd ? listA : listB;
        }
        if (listToAdd)
        {
            for (int i = 0; i < listB.size(); i++)
            {
                boolean isInd = false;
                for (int j = 0; j < listA.size(); j++)
                {
                    if (((SwitchItem) listB.get(i)).getWordId() == ((SwitchItem) listA.get(j)).getWordId())
                    {
                        isInd = true;
                        break;
                    }
                }
                if (!isInd)
                {
                    addList.add((SwitchItem) listB.get(i));
                }
            }
        } else
        {
            addList = listA;
        }
        return addList;
    }

    public final void showPlacementResult()
    {
        // The placement test's difficulty is stored before either path.
        AppPreferences.setPlacementLevelReady(this, PlacementTest.getInstance(this).getDifficulty());

        if (topicId == 666)
        {
            setResult(999);
            finishWithAnimation();
        } else
        {
            Bundle bundle = new Bundle();
            // This branch is reached only when topicId is not 666, so "splash" is false here.
            bundle.putBoolean("splash", topicId == 666);
            Fragment fragment = new PlacementChoiceFragment();
            fragment.setArguments(bundle);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(ViewIds.holderWp, fragment, "placement_result_fragment_tag")
                    .commit();
        }
    }

    public boolean shouldShowExitDialog(final int code)
    {
        // Only games listed as pause-dialog games ask first, and only once a bee or flower was
        // earned. Example: with 0 of each, back goes straight to handleBackAction.
        return AppUtils.isPauseDialogGame(code)
                && (getLocalBees() > 0 || getLocalFlowers() > 0);
    }

    /** Takes the subtopic progress again before another round, so the next results screen compares against it. */
    public void updateState()
    {
        if (gameType == 8 && progressSync != null)
        {
            float[] data = progressSync.new ProgressCalculator().calculateSyncStats(appId, topicId, subtopicId, contentKey);
            subtopicProgress = data[1] + data[2];
        }
    }

    // Refresh progress bar without changing word index, optionally animating the change
    public void refreshProgress(final boolean isAnimated)
    {
        // Example: with lessonProgressIndex 0 and 4 words, the bar shows 1/5 = 0.2.
        int totalWords = countAllWords();
        updateProgressIndex(totalWords, lessonProgressIndex, isAnimated);
    }

    /**
     * Moves topicId and subtopicId to the next subtopic whose in-progress plus known progress is
     * below 1.0. It searches from the current topic onward and reloads each visited topic's
     * subtopics so the progress is current. Entries with id -146 are skipped. When nothing
     * qualifies, it wraps to the first topic's first subtopic and returns false. That first topic
     * must then have at least one subtopic.
     */
    public final boolean selectNextSubtopic(int appId)
    {
        boolean isNext = false;

        if (wpDashboardList != null && !wpDashboardList.isEmpty())
        {
            DashboardGenerator dashboardGenerator = new DashboardGenerator(this, languageId);
            for (int i = topicPosition; i < wpDashboardList.size(); i++)
            {
                TopicData category = (TopicData) wpDashboardList.get(i);
                category.setSubtopics(dashboardGenerator.loadSubtopicItems(this, category, category.getTopicId(), appId, contentKey, false));
                if (category.getSubtopics() != null)
                {
                    boolean isInd = false;
                    // In the current topic the scan starts at subtopicPosition and ignores entries
                    // until it meets the current subtopicId. Example: progress [1.0 (current),
                    // 1.0, 0.6] picks the third. If the current id is not found, nothing in this
                    // topic qualifies.
                    for (int j = i == topicPosition ? subtopicPosition : 0; j < category.getSubtopics().size(); j++)
                    {
                        SubtopicData subCategory = (SubtopicData) category.getSubtopics().get(j);
                        if (subCategory.getSubtopicId() == -146)
                        {
                            continue;
                        }
                        if (i == topicPosition)
                        {
                            if (subCategory.getSubtopicId() == subtopicId)
                            {
                                isInd = true;
                                continue;
                            }
                            if (!isInd)
                            {
                                continue;
                            }
                            float progressTotal = subCategory.getProgress().getProgressIn() + subCategory.getProgress().getProgressKn();

                            new StringBuilder().append("1. ").append(category.getTitle()).append(" ").append(subCategory.getSubTitle()).append(" ").append(progressTotal).append(" ").append(subCategory.getProgress().getProgressKn());
                            if (progressTotal < 1.0F)
                            {
                                topicId = category.getTopicId();
                                subtopicId = subCategory.getSubtopicId();
                                topicTitle = category.getTitle();
                                subtopicTitle = subCategory.getSubTitle();
                                topicPosition = i;
                                subtopicPosition = j;
                                subtopicRowPosition = j;
                                isNext = true;
                                break;
                            }
                        } else
                        {
                            float progressTotal = subCategory.getProgress().getProgressIn() + subCategory.getProgress().getProgressKn();
                            new StringBuilder().append("2. ").append(category.getTitle()).append(" ").append(subCategory.getSubTitle()).append(" ").append(progressTotal).append(" ").append(subCategory.getProgress().getProgressKn());
                            if (progressTotal < 1.0F)
                            {
                                topicId = category.getTopicId();
                                subtopicId = subCategory.getSubtopicId();
                                topicTitle = category.getTitle();
                                subtopicTitle = subCategory.getSubTitle();
                                topicPosition = i;
                                subtopicPosition = j;
                                subtopicRowPosition = j;
                                isNext = true;
                                break;
                            }
                        }
                    }
                }
                if (isNext)
                {
                    break;
                }
            }

            if (!isNext)
            {
                topicPosition = 0;
                subtopicPosition = 0;
                subtopicRowPosition = 0;
                TopicData first = (TopicData) wpDashboardList.get(0);
                if (first.getSubtopics() == null || first.getSubtopics().isEmpty())
                {
                    first.setSubtopics(dashboardGenerator.loadSubtopicItems(this, first, first.getTopicId(), appId, contentKey, false));
                }

                topicId = first.getTopicId();
                subtopicId = ((SubtopicData) first.getSubtopics().get(0)).getSubtopicId();
                topicTitle = first.getTitle();
                subtopicTitle = ((SubtopicData) first.getSubtopics().get(0)).getSubTitle();
            }
            // The colour theme and a screen-view log follow the new topic, whichever branch chose
            // it.
            colorTheme = AppUtils.getThemeColor(this, deviceType, this.appId, topicId);

            ScreenTracker tracker = new ScreenTracker();
            tracker.logScreenView(this, appId == 2 ? "screen_words_vocabulary_game" : "screen_phrases_vocabulary_game");
        }

        return isNext;
    }

    public void showExitConfirmation()
    {
        ExitDialog dialog = new ExitDialog(this);
        dialog.display(true);
        dialog.setListener(new ExitDialog.ExitListener()
        {
            @Override
            public boolean onConfirm()
            {
                // Confirming leaves with result 888; cancelling only closes the dialog.
                setResult(888);
                finishWithAnimation();
                return false;
            }

            @Override
            public boolean onCancel()
            {
                return false;
            }
        });
    }

    /**
     * Rebuilds the game list for the requested circle and opens its first entry. If there is
     * nothing to play and every word is known, it falls back to the vocabulary circle for this
     * appId, except from the selection screen. That fallback recurses only once, because it is
     * not taken from the vocabulary circle itself.
     */
    public void loadGameScreen(int gameId, int status)
    {
        listGames = new ArrayList<>();
        if (gameType == 8 || isPlacementResult())
        {
            // Circles 216 and 312 build session games for the words; other codes build games from
            // the current circle and the requested gameId.
            if (gameId == 216 || gameId == 312)
            {
                listGames = gameLoader.buildSessionGames(appId, listWords, true);
            } else
            {
                listGames = gameLoader.buildGamesForWords(appId, listWords, currentCircleGame, gameId, true);
                new StringBuilder().append(listWords == null || listWords.isEmpty()).append(" ").append(listGames.size());
            }
        } else if (gameType == 9)
        {
            // A placement review makes its first game the circle. An empty list opens the
            // selection screen 23 here, and the empty-list check below still runs.
            listGames = gameLoader.buildGamesForType(appId, listWords, reviewType);
            if (!listGames.isEmpty())
            {
                new StringBuilder().append("CircleGameID: ").append(currentCircleGame).append(" ").append(((GamesObjectData) listGames.get(0)).getGameId());
                currentCircleGame = ((GamesObjectData) listGames.get(0)).getGameId();
            } else
            {
                openScreen(appId, 23, -1, 1, true);
            }
        } else
        {
            if (favoriteType == 11)
            {
                currentCircleGame = appId == 2 ? 201 : 301;
                listGames = gameLoader.buildGamesForWords(appId, listWords, currentCircleGame, gameId, true);
            } else
            {
                // Other types build random games ordered by the stored favourite order for
                // favoriteTable.
                listGames = gameLoader.buildRandomGames(listWords, currentCircleGame, getFavoriteOrderIds());
            }
        }
        if (listGames != null && !listGames.isEmpty())
        {
            openNextGame(0, true);
        } else
        {
            if (allItemsCompleted() && gameId != 23 && gameId != (appId == 2 ? 201 : 301))
            {
                loadGameScreen(appId == 2 ? 201 : 301, status);
            } else
            {
                openScreen(appId, gameId, -1, status, true);
            }
        }
        // The progress bar is redrawn after the screen is chosen, from the new listGames total.
        refreshProgress(true);
    }

    public int getAppId()
    {
        return appId;
    }

    public int getCurrentCircleGame()
    {
        return currentCircleGame;
    }

    public int getColorTheme()
    {
        return colorTheme;
    }

    public final int[] getFavoriteOrderIds()
    {
        // Decodes the stored favourite order for favoriteTable into game ids that buildRandomGames
        // uses for ordering.
        return IntArrayCodec.decode(AppPreferences.getFavoriteGames(this, favoriteTable));
    }

    public int getGameId()
    {
        return gameId;
    }

    public int getGameType()
    {
        return gameType;
    }

    /** A word shown in the vocabulary flow is recorded like an answer; its reaction time takes no part in the score. */
    public void addGameResult(int appId, int gameIndex, int resultCode, int circleGame, int wordId, long reactionTime, int resultAnswer)
    {
        onAnswerResult(appId, gameIndex, resultCode, circleGame, wordId, null, resultAnswer);
    }

    /** The state of the current answer: 0 wrong, 1 right at the first try, 2 right after a mistake or shown. */
    public int answerStatus = -1;

    public void setAnswerStatus(int status)
    {
        answerStatus = status;
    }

    /** A short tone for a right (1) or a wrong (0) answer, unless the game's sound is off. */
    public void playFeedback(int correct)
    {
        if (gameConfig != null && gameConfig.getSound() == 1)
            return;
        try
        {
            // Volume 60 out of ToneGenerator's maximum of 100, and a 150 ms tone; the generator is
            // released after 300 ms, so the tone ends first.
            final android.media.ToneGenerator tone = new android.media.ToneGenerator(android.media.AudioManager.STREAM_MUSIC, 60);
            tone.startTone(correct == 1 ? android.media.ToneGenerator.TONE_PROP_ACK : android.media.ToneGenerator.TONE_PROP_NACK, 150);
            new Handler().postDelayed(tone::release, 300);
        } catch (RuntimeException ignored)
        {
        }
    }
}

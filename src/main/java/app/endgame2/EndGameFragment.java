/*
 * Shows the results screen that follows a word or phrase game: it reads the session's results from
 * the fragment arguments, stores any earned flowers and bees once, and fills in the counts, star
 * progress, reward badges and action buttons. Two toggle buttons switch a shared RecyclerView
 * between the correct and wrong lists, or the known and unknown lists in extended mode.
 * selectedButton and answered carry that toggle state across the button handlers, the first-layout
 * listener and onSaveInstanceState. A background achievement lookup sets nextAction to 2 and then
 * resumes proceedAfterGame if continue was tapped while the lookup ran, so navigation always waits
 * for that lookup.
 */
package app.endgame2;

import achievements.AchievementManager;
import achievements.AlphaTouchListener;
import achievements.ScreenTracker;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.animation.DirectionItemAnimator;
import app.animation.FadeAnimator;
import app.animation.SlideAnimation;

import app.endgame.InAppNotifier;
import app.game.WordGameFragment;
import app.listadapters.SwitchItemAdapter;
import app.model3.EditSlot;
import app.model3.FinalItemList;
import app.model3.GameItem;
import app.model3.GameItemsContainer;
import app.model3.LessonRecord;
import app.model3.SerializableList;
import app.model3.SwitchItem;
import app.model3.WordDescription;
import app.progress.EarningsStore;
import app.progress.ProgressSyncTask;
import app.resources.ColorRes;
import app.resources.LayoutResourceIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.StarProgressView;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;

import tracing.PerformanceTracer;

/**
 * The public fields below hold the results and the toggle state that the listeners read and
 * change; mode, gameType, orientation, handsFree, activityRef and the game item lists come from
 * WordGameFragment.
 */
public class EndGameFragment extends WordGameFragment {
    /**
     * 0 means no list is chosen, 1 the correct (or known) list and 2 the wrong (or unknown) list;
     * it is saved under "selectedBtn" and reapplied after the first layout.
     */
    public int selectedButton = 0;
    /**
     * Toggle phase passed to SlideAnimation: 0 before any tap, 1 after a button is selected, 2
     * after it is tapped again and deselected, 3 after switching straight from the other button.
     */
    public int answered = 0;
    /**
     * Measured width (side-by-side buttons) or height (stacked buttons) of the buttons container;
     * it stays 0 until the first global layout pass measures it.
     */
    public int trackSize;
    /**
     * In default mode this is replaced by the list from the arguments; in extended mode
     * buildWordLists clears it and refills it with SwitchItem entries.
     */
    public ArrayList correctWords = new ArrayList<>();
    public ArrayList wrongWords = new ArrayList<>();
    /**
     * Items from the "ListWords" parcelable; left null when that argument is missing.
     */
    public ArrayList wordList;
    /**
     * Default mode takes these from the arguments, while extended mode derives them from the sizes
     * of the two lists and recomputes them after each move.
     */
    public int correctCount = 0, wrongCount = 0;
    /**
     * Both come from the arguments, but flowers is restored from saved state after recreation so
     * the shown value survives it.
     */
    public int flowers = 0, bees = 0;
    // 1 while the next achievement is being looked up, 2 once the lookup has finished
    public int nextAction = 1;
    /**
     * Set by proceedAfterGame and saved, so a tap made before the achievement lookup finished is
     * acted on once it finishes, even after recreation.
     */
    public boolean continueClicked = false;
    /**
     * SwitchItem.MODE_DEFAULT or SwitchItem.MODE_EXTENDED, chosen from gameType and circleGameId
     * in onViewCreated.
     */
    public int gameMode;

    /**
     * LessonRecord entries read by computeProgress to fill the star progress.
     */
    public ArrayList sessionResults;
    public StarProgressView starProgress;
    /**
     * Progress of the subtopic as passed in; proceedAfterGame compares it with freshly calculated
     * stats to decide whether the subtopic was just completed.
     */
    public float subtopicProgress;
    public View rootView;
    public View flowerLayout;
    public LinearLayout bonusLayout;
    /**
     * Written on the lookup thread and read on the main thread only after nextAction becomes 2
     * through the posted Runnable.
     */
    public AchievementManager.AchievementItem achievement;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hands-free flag is restored before inflating so that a recreated fragment picks the
        // same layout; without saved state the inherited value is used.
        if (savedInstanceState != null)
            handsFree = savedInstanceState.getBoolean("hands_free");

        return inflater.inflate(handsFree ? ResourceIdsMain.endGameHandsFree : ResourceIdsMain.endGame, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        rootView = null;
        starProgress = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs the words screen name when mode is 2 and the phrases screen name for any other
        // mode.
        new ScreenTracker().logScreenView(getActivity(), mode == 2 ? "screen_words_end_game" : "screen_phrases_end_game");

        if (getView() != null) {
            // The root view must be focusable and focused, or the key listener below receives no
            // back key events.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    // Acting only on ACTION_UP posts one event per back press; the matching
                    // ACTION_DOWN falls through and returns false.
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        if ((i == KeyEvent.KEYCODE_BACK)) {
                            // The back key is consumed here and an EditSlot event is posted on the
                            // default EventBus instead of the usual back handling.
                            org.greenrobot.eventbus.EventBus.getDefault().post(new EditSlot(appId, 1));
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedBtn", selectedButton);
        outState.putInt("flowers", flowers);
        outState.putBoolean("hands_free", handsFree);
        outState.putBoolean("continueClicked", continueClicked);
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        // The trace is started before any work and stopped at the end, so it also covers the case
        // where no context is attached.
        final Trace trace = PerformanceTracer.startTrace("EndGameFragment");
        super.onViewCreated(view, savedInstanceState);
        this.rootView = view;

        // Without a context nothing is bound and the achievement lookup is not started.
        if (getContext() != null) {
            final View rootRef = view;
            final RelativeLayout bonusBlockLayout = view.findViewById(ViewIds.endGameContainer);
            starProgress = view.findViewById(ViewIds.starProgress);
            final RelativeLayout statisticLayout = view.findViewById(ViewIds.statisticLayout);
            final View bottomBtnLayout = view.findViewById(ViewIds.bottomButtonsLayout);

            // The rewards and bonus layouts exist only in the regular layout; in hands-free mode
            // both fields stay null, which is why later code checks them.
            if(!handsFree) {
                flowerLayout = view.findViewById(ViewIds.rewardsLayout);
                bonusLayout = view.findViewById(ViewIds.bonusLayout);
            }

            TextViewCustom correct = view.findViewById(ViewIds.correctCount);
            TextViewCustom wrong = view.findViewById(ViewIds.wrongCount);

            final LottieAnimationView lottieAnimation = view.findViewById(ViewIds.beeAnimation);
            LinearLayout correctLayout = view.findViewById(ViewIds.beesLayout);
            LinearLayout flowersBlock = view.findViewById(ViewIds.flowersLayout);
            ImageView flowerSign = view.findViewById(ViewIds.flowerSign);

            if (getArguments() != null) {
                circleGameId = getArguments().getInt("CircleGameID");
                // Extended mode is chosen only when gameType is 8 and circleGameId is 201 or 301;
                // for example gameType 8 with id 201 gives MODE_EXTENDED, while gameType 8 with id
                // 100 or any other gameType gives MODE_DEFAULT.
                gameMode = gameType != 8
                        || (circleGameId != 201
                        && circleGameId != 301)
                        ? SwitchItem.MODE_DEFAULT : SwitchItem.MODE_EXTENDED;

                subtopicProgress = getArguments().getFloat("currentSubtopicProgress", 0.0f);

                SerializableList resultList = (SerializableList) getArguments().getSerializable("gameResultSessionList");
                if (resultList != null) {
                    sessionResults = resultList.getItems();
                }

                // When the parcelable is missing, wordList keeps its previous value.
                GameItemsContainer words = getArguments().getParcelable("ListWords");
                if (words != null)
                    wordList = words.getItems();

                // In default mode the counts are read as given and are not derived from the list
                // sizes, so they may differ from the lists shown.
                if (gameMode == SwitchItem.MODE_DEFAULT) {
                    FinalItemList correctWordsList = (FinalItemList) getArguments().getSerializable("listCorrectWords");
                    if (correctWordsList != null) correctWords = correctWordsList.getItems();
                    FinalItemList wrongWordsList = (FinalItemList) getArguments().getSerializable("listWrongWords");
                    if (wrongWordsList != null) wrongWords = wrongWordsList.getItems();

                    correctCount = getArguments().getInt("correctAnswers");
                    wrongCount = getArguments().getInt("wrongAnswers");
                } else {
                    // Extended mode sorts wordList into known and unknown items, so the counts are
                    // simply the two list sizes.
                    buildWordLists();
                    correctCount = correctWords.size();
                    wrongCount = wrongWords.size();
                }

                // Flowers prefer the saved value on recreation; bees are always read from the
                // arguments.
                flowers = savedInstanceState == null ? getArguments().getInt("localFlowers") : savedInstanceState.getInt("flowers");
                bees = getArguments().getInt("localBees");
            }

            // Earnings are stored and logged only on first creation, so a rotation does not save
            // the same flowers and bees twice.
            if (savedInstanceState == null) {
                if (flowers > 0 || bees > 0) {
                    EarningsStore storage = new EarningsStore();
                    storage.saveEarnings(getContext(), mode, flowers, bees);

                    // The virtual currency event is logged only when the host activity is a
                    // BaseAuthActivity.
                    if (getContext() instanceof BaseAuthActivity) {
                        ((BaseAuthActivity) getContext()).logEarnVirtualCurrency(flowers);
                    }
                }

                // Only for gameType 8, the review prompt check gets the number of wrong words.
                if (gameType == 8)
                    new InAppNotifier().checkReviewPrompt(getContext(), mode, code, wrongWords.size());

                // In landscape, unless the layout forces portrait, one list is always preselected:
                // the correct one on a tie or a majority, e.g. 3 correct and 3 wrong gives 1,
                // while 2 correct and 5 wrong gives 2.
                if (getResources().getInteger(LayoutResourceIds.forcePortraitLayout) != 1 && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    selectedButton = correctCount >= wrongCount ? 1 : 2;
                    answered = 1;
                }
            } else {
                // A saved selection of 1 or 2 is kept as selected; a saved 0 in landscape is
                // replaced by the preselection rule, because the landscape handlers only switch
                // lists and never deselect.
                selectedButton = savedInstanceState.getInt("selectedBtn");
                if (selectedButton == 1 || selectedButton == 2) {
                    answered = 1;
                } else if (getResources().getInteger(LayoutResourceIds.forcePortraitLayout) != 1 && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    selectedButton = correctCount >= wrongCount ? 1 : 2;
                    answered = 1;
                }

                continueClicked = savedInstanceState.getBoolean("continueClicked", false);
            }

            // The fraction from computeProgress feeds both the star progress and the bee animation
            // setup.
            float progressStatus = computeProgress();

            starProgress.setUpProgress(gameStyle, progressStatus, true);

            correct.setText(String.valueOf(correctCount));
            wrong.setText(String.valueOf(wrongCount));

            // With no bees the block is hidden; otherwise the local variable is pointed at the
            // bees count view, after the correct count text has already been set.
            if (bees <= 0) {
                correctLayout.setVisibility(View.GONE);
            } else {
                correct = view.findViewById(ViewIds.beesCount);
                correct.setText("+" + bees);
            }

            // Only default mode shows the flower bonus; extended mode hides both the flower block
            // and its sign.
            if (gameMode == SwitchItem.MODE_DEFAULT) {
                showFlowerBonus(view);
            } else {
                flowersBlock.setVisibility(View.GONE);
                flowerSign.setVisibility(View.GONE);
            }

            applyResultCard(view);
            bindButtons(view);

            // On first creation these blocks start invisible and are passed to setupBeeAnimation
            // together with the tablet flag; after recreation the tablet flag is passed as false
            // and the star progress is shown straight away.
            if (savedInstanceState == null) {
                starProgress.setVisibility(View.INVISIBLE);
                statisticLayout.setVisibility(View.INVISIBLE);

                if (bonusLayout != null)
                    bonusLayout.setVisibility(View.INVISIBLE);
                bottomBtnLayout.setVisibility(View.INVISIBLE);

                ((AbstractActivity) getContext()).setupBeeAnimation(lottieAnimation, progressStatus, isTablet, starProgress, statisticLayout, bonusLayout, bottomBtnLayout);
                // On non-tablets showWithAnimation(false) is called right away; on tablets it is
                // left to the animation setup or to the skip tap.
                if (!isTablet) starProgress.showWithAnimation(false);
            } else {
                ((AbstractActivity) getContext()).setupBeeAnimation(lottieAnimation, progressStatus, false, starProgress, statisticLayout, bonusLayout, bottomBtnLayout);
                starProgress.showWithAnimation(false);
            }

            // Without flowers or bees the rewards block is hidden; the skip tap below repeats this
            // check and keeps it hidden.
            if (flowers <= 0 && bees <= 0) {
                if (flowerLayout != null) {
                    flowerLayout.setVisibility(View.GONE);
                }
            }

            ((RelativeLayout) view.findViewById(ViewIds.endGameContainer)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the container skips the header animation, but only while the header
                    // is still in the tree; its parent is removed below, so later taps find no
                    // header and do nothing.
                    LottieAnimationView headerAnimation = rootRef.findViewById(ViewIds.headerAnimation);

                    if (headerAnimation != null) {
                        AppPreferences.incrementSkipEndGameAnimation(getContext());

                        lottieAnimation.setVisibility(View.VISIBLE);
                        // The bee animation continues from the frame the header had reached, so
                        // skipping does not restart it from the beginning.
                        lottieAnimation.setProgress(headerAnimation.getProgress());
                        lottieAnimation.playAnimation();

                        bonusBlockLayout.removeView((View) headerAnimation.getParent());
                        starProgress.showWithAnimation(true);

                        // When the header is skipped, every block hidden on first creation is made
                        // visible, and the statistics, bonus and buttons fade in over 350 ms.
                        if ((flowers > 0 || bees > 0) && flowerLayout != null) {
                            flowerLayout.setVisibility(View.VISIBLE);
                        }

                        if (bonusLayout != null)
                            bonusLayout.setVisibility(View.VISIBLE);

                        bottomBtnLayout.setVisibility(View.VISIBLE);

                        statisticLayout.setVisibility(View.VISIBLE);
                        new FadeAnimator().fadeIn(statisticLayout, 350, 0);
                        if (bonusLayout != null)
                            new FadeAnimator().fadeIn(bonusLayout, 350, 0);

                        new FadeAnimator().fadeIn(bottomBtnLayout, 350, 0);
                        // The skip layer is removed as well, if present, so it no longer covers
                        // the revealed content.
                        RelativeLayout clickableLayer = bonusBlockLayout.findViewById(ViewIds.skipLayer);
                        if (clickableLayer != null) {
                            bonusBlockLayout.removeView(clickableLayer);
                        }
                    }
                }
            });

            // The achievement lookup runs on a plain background thread, and its result is handed
            // to the main thread through a Handler on the main Looper.
            new Thread() {
                @Override
                public void run() {
                    achievement = new AchievementManager().getNextAchievement(getContext(), mode);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // From here on proceedAfterGame navigates instead of showing the
                            // loading dialog.
                            nextAction = 2;

                            // Hints are refreshed only while the fragment is still attached to an
                            // activity.
                            if (getContext() != null)
                                ((AbstractActivity) getContext()).refreshHintsCount();

                            // When continue was tapped before the lookup finished,
                            // proceedAfterGame did nothing beyond showing the loading dialog, so
                            // it is called again here to finish the navigation.
                            if (continueClicked) {
                                proceedAfterGame();
                            }
                        }
                    });
                }
            }.start();
        }
        trace.stop();
    }

    /**
     * Sets up the correct and wrong toggle buttons: icons by game mode, the gap orientation,
     * dimming for empty results, the first-layout restore of a selection, and the tap handlers
     * that drive selectedButton, answered and the slide animation.
     */
    private void bindButtons(View rootView) {
        final View rootRef = rootView;
        final ConstraintLayout buttonLayout = rootView.findViewById(ViewIds.buttonsContainer);
        final RelativeLayout correctButtonLayout = rootView.findViewById(ViewIds.correctButton);
        final RelativeLayout wrongButtonLayout = rootView.findViewById(ViewIds.wrongButton);
        final RelativeLayout gapLayout = rootView.findViewById(ViewIds.buttonsGap);
        final ImageView correctButtonSign = rootView.findViewById(ViewIds.correctButtonIcon);
        final ImageView wrongButtonSign = rootView.findViewById(ViewIds.wrongButtonIcon);

        // Default mode uses the correct and wrong icons; extended mode uses the known and unknown
        // icons.
        correctButtonSign.setImageResource(gameMode == SwitchItem.MODE_DEFAULT ? ResourceIds.correctIcon : ResourceIds.knownIcon);
        wrongButtonSign.setImageResource(gameMode == SwitchItem.MODE_DEFAULT ? ResourceIds.wrongIcon : ResourceIds.unknownIcon);

        final boolean forcePortrait = getResources().getInteger(LayoutResourceIds.forcePortraitLayout) == 1;
        // Side by side buttons (landscape, not forced to portrait) collapse the gap's width;
        // stacked buttons collapse its height.
        if (orientation != Configuration.ORIENTATION_PORTRAIT && !forcePortrait) {
            gapLayout.getLayoutParams().width = 0;
        } else {
            gapLayout.getLayoutParams().height = 0;
        }

        // Because of else-if, only the correct button is dimmed when both counts are 0; the wrong
        // button is dimmed only when there are correct answers but none wrong.
        if (correctCount <= 0) {
            correctButtonLayout.setAlpha(0.5f);
        } else if (wrongCount <= 0) {
            wrongButtonLayout.setAlpha(0.5f);
        }

        // Sizes are only known after layout, so trackSize is taken in the first global layout pass
        // and the listener removes itself so it runs once.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The callback may arrive after the fragment is detached, in which case it does
                // nothing, and also leaves the listener registered.
                if (getContext() != null && isAdded()) {
                    if (rootRef.getViewTreeObserver() != null) {
                        rootRef.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        trackSize = (orientation != Configuration.ORIENTATION_PORTRAIT && !forcePortrait) ? buttonLayout.getMeasuredWidth() : buttonLayout.getMeasuredHeight();

                        // A selection restored from saved state or preselected for landscape is
                        // applied here with a 50 ms slide, so the list appears already chosen
                        // without a visible transition.
                        if (selectedButton == 1 || selectedButton == 2) {
                            if (selectedButton == 1) {
                                showWordList(true);
                                answered = 1;
                                Animation animation = new SlideAnimation(getContext(), rootRef, correctButtonLayout, wrongButtonLayout, gapLayout, trackSize, answered, correctCount);
                                animation.setDuration(50);
                                correctButtonLayout.startAnimation(animation);
                            } else {
                                showWordList(false);
                                answered = 1;
                                Animation animation = new SlideAnimation(getContext(), rootRef, wrongButtonLayout, correctButtonLayout, gapLayout, trackSize, answered, wrongCount);
                                animation.setDuration(50);
                                wrongButtonLayout.startAnimation(animation);
                            }
                        }
                    }
                }
            }
        });

        correctButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The tutorial is closed on every tap, even when the tap then does nothing.
                closeTutorial(1);
                if (getContext() != null) {
                    // Portrait toggle: a tap is accepted when there are correct answers, or when
                    // this button is already selected so that it can be deselected even with a
                    // count of 0.
                    if (orientation == Configuration.ORIENTATION_PORTRAIT || forcePortrait) {
                        if (correctCount > 0 || (selectedButton == 1 && (answered == 1 || answered == 3))) {
                            closeTutorial(1);
                            // The correct list is loaded on every accepted tap, including the tap
                            // that deselects the button.
                            showWordList(true);

                            // Transitions when this button or none is selected: answered 0 to 1
                            // selects, 1 to 2 deselects, 2 to 1 reselects, 3 to 2 deselects. For
                            // example, tap correct (1, selected 1), tap again (2, selected 0), tap
                            // wrong (1, selected 2), tap correct (3, selected 1).
                            if (selectedButton == 1 || selectedButton == 0) {
                                if (answered == 0) {
                                    answered = 1;
                                    selectedButton = 1;
                                } else if (answered == 1 && (orientation == Configuration.ORIENTATION_PORTRAIT || forcePortrait)) {
                                    answered = 2;
                                    selectedButton = 0;
                                } else if (answered == 2) {
                                    answered = 1;
                                    selectedButton = 1;
                                } else if (answered == 3 && (orientation == Configuration.ORIENTATION_PORTRAIT || forcePortrait)) {
                                    answered = 2;
                                    selectedButton = 0;
                                }
                            } else {
                                // When the wrong button is selected, the correct button takes over
                                // directly, with answered 3 telling SlideAnimation this is a
                                // switch.
                                answered = 3;
                                selectedButton = 1;
                            }

                            Animation animation = new SlideAnimation(getContext(), rootRef, correctButtonLayout, wrongButtonLayout, gapLayout, trackSize, answered, wrongCount);
                            animation.setDuration(360);
                            animation.setInterpolator(new AccelerateDecelerateInterpolator());
                            view.startAnimation(animation);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // When the slide ends, the 0.5 dim is set again if there are
                                    // no correct answers.
                                    if (correctCount == 0)
                                        correctButtonLayout.setAlpha(0.5f);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                        }
                    } else {
                        // Landscape toggle: only a switch from the wrong list is handled, and only
                        // when there are correct answers; tapping the already selected button does
                        // nothing.
                        if (correctCount > 0) {
                            if (selectedButton == 2) {
                                answered = 3;
                                selectedButton = 1;
                                showWordList(true);
                                Animation animation = new SlideAnimation(getContext(), rootRef, correctButtonLayout, wrongButtonLayout, gapLayout, trackSize, answered, wrongCount);
                                animation.setDuration(360);
                                animation.setInterpolator(new AccelerateDecelerateInterpolator());
                                view.startAnimation(animation);
                                animation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        if (correctCount == 0)
                                            correctButtonLayout.setAlpha(0.5f);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });

        // Mirror of the correct button handler with the two buttons, the counts and the selection
        // value 2 swapped.
        wrongButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                closeTutorial(1);
                if (getContext() != null) {
                    if (orientation == Configuration.ORIENTATION_PORTRAIT || forcePortrait) {
                        // A tap is accepted when there are wrong answers, or when this button is
                        // already selected so that it can be deselected.
                        if (wrongCount > 0 || (selectedButton == 2 && (answered == 1 || answered == 3))) {
                            showWordList(false);

                            // Same transitions as the correct button: 0 to 1 and 2 to 1 select
                            // with value 2, while 1 to 2 and 3 to 2 deselect to 0.
                            if (selectedButton == 2 || selectedButton == 0) {
                                if (answered == 0) {
                                    answered = 1;
                                    selectedButton = 2;
                                } else if (answered == 1) {
                                    answered = 2;
                                    selectedButton = 0;
                                } else if (answered == 2) {
                                    answered = 1;
                                    selectedButton = 2;
                                } else if (answered == 3) {
                                    answered = 2;
                                    selectedButton = 0;
                                }
                            } else {
                                // Switching over from the correct list sets answered 3 with value
                                // 2 selected.
                                answered = 3;
                                selectedButton = 2;
                            }

                            Animation animation = new SlideAnimation(getContext(), rootRef, wrongButtonLayout, correctButtonLayout, gapLayout, trackSize, answered, correctCount);
                            animation.setDuration(360);
                            animation.setInterpolator(new AccelerateDecelerateInterpolator());
                            view.startAnimation(animation);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // When the slide ends, the 0.5 dim is set again if there are
                                    // no wrong answers.
                                    if (wrongCount == 0)
                                        wrongButtonLayout.setAlpha(0.5f);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                        }
                    } else {
                        // In landscape only a switch away from the correct list is handled, and
                        // only when there are wrong answers.
                        if (wrongCount > 0) {
                            if (selectedButton == 1) {
                                answered = 3;
                                selectedButton = 2;
                                showWordList(false);
                                Animation animation = new SlideAnimation(getContext(), rootRef, wrongButtonLayout, correctButtonLayout, gapLayout, trackSize, answered, correctCount);
                                animation.setDuration(360);
                                animation.setInterpolator(new AccelerateDecelerateInterpolator());
                                view.startAnimation(animation);
                                animation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        if (wrongCount == 0)
                                            wrongButtonLayout.setAlpha(0.5f);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Leaves the results screen: a test build opens fragment 23 directly; otherwise the choice
     * waits for the achievement lookup and then takes one of four routes: the achievement screen,
     * the game type 9 or 10 route, a completed-subtopic screen, or the rating prompt or fragment
     * 23.
     */
    public final void proceedAfterGame() {
        if (getContext() != null) {
            if (AppUtils.isTestBuild())
                ((wpActivity) activityRef.get()).openFragment(23, 1);
            else {
                continueClicked = true;

                // While the achievement lookup is still running, only a loading dialog is shown;
                // the lookup calls this method again on the main thread once nextAction is 2.
                if (nextAction == 1) {
                    ((AbstractActivity) getContext()).showLoadingDialog();
                } else {
                    // A found achievement takes priority over every other route and is passed in
                    // the bundle under "achievementData".
                    if (achievement != null) {
                        final Bundle bundle = new Bundle();
                        bundle.putSerializable("achievementData", achievement);
                        ((wpActivity) activityRef.get()).openFragmentWithBundle(37, 1, bundle);
                    } else {
                        // Game types 10 and 9 skip the progress and rating checks and either open
                        // the selection screen (placement review) or close the activity.
                        if (gameType == 10 || gameType == 9) {
                            if (((wpActivity) activityRef.get()).isPlacementResult()) {
                                ((wpActivity) activityRef.get()).openFragment(23, 1);
                            } else {
                                ((wpActivity) activityRef.get()).finishWithAnimation();
                            }
                        } else {
                            // ProgressCalculator is an inner class, so it is created through a
                            // ProgressSyncTask instance for the stored language.
                            ProgressSyncTask.ProgressCalculator calculator = new ProgressSyncTask(getContext(), AppUtils.getStoredLanguageId(getContext())).new ProgressCalculator();
                            float[] result = calculator.calculateSyncStats(mode, flags, code, gameName);

                            // The subtopic counts as just completed when it was below 1 before the
                            // game and result[1] + result[2] reaches 1 now; e.g. 0.8 passed in
                            // with 0.6 and 0.4 calculated gives 1.0 and opens fragment 29.
                            if (subtopicProgress < 1.f && (result[1] + result [2]) >= 1.f) {
                                ((wpActivity) activityRef.get()).openFragment(29, 1);
                            } else if (AppUtils.shouldShowRatingPrompt(getContext(), flowers, ((wpActivity) activityRef.get()).isTopicUnlocked())) {
                                ((wpActivity) activityRef.get()).openFragment(35, 1);
                            } else {
                                ((wpActivity) activityRef.get()).openFragment(23, 1);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the share of session records whose status is 1 or 2, as a value from 0 to 1. For
     * example, statuses 1, 2, 0, 1, 3 give 3 of 5, which is 0.6; a null or empty list gives 0.
     */
    public final float computeProgress() {
        int correct = 0;
        int total = 0;
        float progressStatus = 0.f;

        if (sessionResults != null && !sessionResults.isEmpty()) {
            for (Object o : sessionResults) {
                int status = ((LessonRecord) o).getStatus();
                boolean isCorrect = status == 1 || status == 2;

                total++;
                if (isCorrect) {
                    correct++;
                }
            }

            // The total is positive whenever the list is non-empty; this check also keeps the
            // division from ever using 0.
            if (total > 0) {
                progressStatus = (float) correct / total;
            }
        }

        return progressStatus;
    }

    /**
     * Shows "+N" flowers when any were earned and hides the flower block otherwise; the flower
     * sign is hidden in either case when the layout has one.
     */
    public final void showFlowerBonus(View view) {
        ImageView flowerSign = view.findViewById(ViewIds.flowerSign);
        TextViewCustom correct = view.findViewById(ViewIds.flowersCount);
        LinearLayout flowerLayout = view.findViewById(ViewIds.flowersLayout);

        if (flowers <= 0) {
            flowerLayout.setVisibility(View.GONE);
        } else {
            correct.setText("+" + flowers);
        }

        if (flowerSign != null)
            flowerSign.setVisibility(View.GONE);
    }

    /**
     * Items marked known go into correctWords, the others into wrongWords; in extended mode
     * these lists are shown under the known and unknown titles. Both lists are cleared first so
     * that calling this again after a toggle does not duplicate entries.
     */
    public final void buildWordLists() {
        // With no attached context both lists are left as they were.
        if (getContext() != null) {
            correctWords.clear();
            wrongWords.clear();

            // Translations use the app language with the item's progress id, while
            // transliterations use the stored language with the progress id from the loaded
            // description.
            int language = AppUtils.getStoredLanguageId(getContext());
            int appLanguage = AppUtils.getLanguageId(getContext());

            for (GameItem game : (ArrayList<GameItem>) wordList) {
                // Word details are loaded one item at a time through gameLoader before sorting
                // each item by its known flag.
                WordDescription wordDescription = gameLoader.loadWordDetails(game.getAppId(), game.getProgressId());

                if (game.isKnowWp()) {
                    correctWords.add(new SwitchItem(wordDescription.getProgressID(),
                            wordDescription.getLearnWord(),
                            AppUtils.fetchTranslation(getContext(), mode, appLanguage, game.getProgressId()),
                            AppUtils.getTransliteration(getContext(), language, mode, wordDescription.getProgressID())));
                } else {
                    wrongWords.add(new SwitchItem(wordDescription.getProgressID(),
                            wordDescription.getLearnWord(),
                            AppUtils.fetchTranslation(getContext(), mode, appLanguage, game.getProgressId()),
                            AppUtils.getTransliteration(getContext(), language, mode, wordDescription.getProgressID())));
                }
            }
        }
    }

    /**
     * Fills the shared RecyclerView with one list and sets its title; a new adapter is created on
     * every call, backed by a copy of correctWords or wrongWords rather than the lists themselves.
     */
    private void showWordList(final boolean isCorrect) {
        final ArrayList items = new ArrayList<>();
        if (rootView != null) {
            TextView titleText = rootView.findViewById(ViewIds.wordListTitle);

            if (isCorrect) {
                items.addAll(correctWords);
                // Default mode titles the list as correct or wrong answers; extended mode uses the
                // words titles when mode is 2 and the phrases titles otherwise.
                titleText.setText(getResources().getString(gameMode == SwitchItem.MODE_DEFAULT ? ResourceIds2.correctAnswersTitle : (mode == 2 ? ResourceIds2.knownWordsTitle : ResourceIds2.knownPhrasesTitle)));
            } else {
                items.addAll(wrongWords);
                titleText.setText(getResources().getString(gameMode == SwitchItem.MODE_DEFAULT ? ResourceIds2.wrongAnswersTitle : (mode == 2 ? ResourceIds2.unknownWordsTitle : ResourceIds2.unknownPhrasesTitle)));
            }

            final RecyclerView recyclerView = rootView.findViewById(ViewIds.wordListView);

            if (!items.isEmpty()) {
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                // The item animator gets direction 1 for the correct list and 2 for the wrong
                // list.
                recyclerView.setItemAnimator(new DirectionItemAnimator(isCorrect ? 1 : 2));

                final SwitchItemAdapter adapter = new SwitchItemAdapter(getContext(), items, mode, gameMode, isCorrect, courseSettings.getTransition(getContext()));
                recyclerView.setAdapter(adapter);

                adapter.setListener(new SwitchItemAdapter.OnSwitchItemClickListener() {
                    @Override
                    public void onItemClick(final SwitchItemAdapter.SwitchItemViewHolder holder, final SwitchItem data, final int position) {
                        if (getContext() != null) {
                            if (gameMode == SwitchItem.MODE_DEFAULT) {
                                final ImageView sign = holder.getIcon();
                                final TextViewCustom text = holder.getTitle();
                                // The icon is dimmed and the title recoloured, and both are
                                // restored after the audio duration returned by
                                // playAudioWithDefault.
                                AppUtils.animateViewAlpha(sign, 1.f, 0.7f, false);

                                final int titleOldColor = ContextCompat.getColor(getContext(), ColorRes.titleColor);
                                final int titleNewColor = ContextCompat.getColor(getContext(), ColorRes.titleHighlightColor);

                                AppUtils.animateTextColor(text, titleOldColor, titleNewColor);
                                long duration = ((wpActivity) activityRef.get()).playAudioWithDefault(mode, ((SwitchItem) items.get(position)).getProgressId(), false, 0L).getDuration();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppUtils.animateViewAlpha(sign, 0.7f, 1.f, false);
                                        AppUtils.animateTextColor(text, titleNewColor, titleOldColor);
                                    }
                                }, duration);
                            } else {
                                // The position check skips taps that refer to a row no longer in
                                // the local copy.
                                if (position >= 0 && position < items.size()) {
                                    items.remove(data);
                                    // Only the adapter's copy loses the item here; correctWords
                                    // and wrongWords are rebuilt below from the updated flags.
                                    adapter.notifyItemRemoved(position);

                                    // The new state is the opposite of the list it was in: a tap
                                    // on the known list stores it as unknown, and a tap on the
                                    // unknown list stores it as known.
                                    AppUtils.updateWordKnownState(getContext(), AppUtils.getStoredLanguageId(getContext()), mode, data.getProgressId(), !isCorrect);

                                    // The first item with a matching progress id in wordList,
                                    // gameItems and selectedWords gets the new flag, so every list
                                    // stays in step with the stored state.
                                    for (int i = 0; i < wordList.size(); i++) {
                                        if (((GameItem) wordList.get(i)).getProgressId() == data.getProgressId()) {
                                            ((GameItem) wordList.get(i)).setKnowWp(!isCorrect);
                                            break;
                                        }
                                    }

                                    for (int i = 0; i < gameItems.size(); i++) {
                                        if (((GameItem) gameItems.get(i)).getProgressId() == data.getProgressId()) {
                                            ((GameItem) gameItems.get(i)).setKnowWp(!isCorrect);
                                            break;
                                        }
                                    }

                                    for (int i = 0; i < selectedWords.size(); i++) {
                                        if (((GameItem) selectedWords.get(i)).getProgressId() == data.getProgressId()) {
                                            ((GameItem) selectedWords.get(i)).setKnowWp(!isCorrect);
                                            break;
                                        }
                                    }

                                    // Rebuilding from wordList moves the item into the other list
                                    // for the next toggle and updates both count texts; the
                                    // dimming of the buttons is left unchanged.
                                    buildWordLists();
                                    correctCount = correctWords.size();
                                    wrongCount = wrongWords.size();

                                    TextView correct = rootView.findViewById(ViewIds.correctCount);
                                    TextView wrong = rootView.findViewById(ViewIds.wrongCount);

                                    correct.setText(String.valueOf(correctCount));
                                    wrong.setText(String.valueOf(wrongCount));
                                }
                            }
                        }
                    }
                });
            } else {
                // An empty list hides the view as INVISIBLE, which keeps its space in the layout.
                recyclerView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Lays out the two bottom buttons: game type 9 gets a single full-width continue button; other
     * games get a passed or practice button beside continue, with the wide and round styles
     * swapped depending on whether practice is offered.
     */
    public final void applyResultCard(View view) {
        if (getContext() != null && view != null) {
            final TextViewCustom passedText = view.findViewById(ViewIds.passedButton);
            final TextViewCustom backToStudyText = view.findViewById(ViewIds.continueButton);

            if (passedText != null && backToStudyText != null) {
                ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) backToStudyText.getLayoutParams();

                // Constraint value 0 is the parent id, so continue stretches from the parent's
                // start once the passed button is gone.
                if (gameType == 9) {
                    passedText.setVisibility(View.GONE);

                    param.width = 0;
                    param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    param.startToStart = 0;
                    param.dimensionRatio = null;
                    backToStudyText.setLayoutParams(param);

                    backToStudyText.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), ResourceIds.buttonBackground));
                    backToStudyText.setText(getResources().getString(ResourceIds2.continueText));
                } else {
                    ProgressSyncTask nodeProcessor = new ProgressSyncTask(getContext(), AppUtils.getStoredLanguageId(getContext()));
                    // Practice is offered only when some answers were wrong and some games in this
                    // circle have not been played yet.
                    ArrayList<GameItem> notPlayedGames = nodeProcessor.filterGamesNotPlayed(mode, circleGameId, wordList);
                    passedText.setVisibility(View.VISIBLE);

                    param = (ConstraintLayout.LayoutParams) passedText.getLayoutParams();

                    // Practice case: passed becomes the wide text button ending at continue, while
                    // continue becomes a 1:1 round button with no text.
                    if (wrongCount > 0 && !notPlayedGames.isEmpty()) {
                        param.width = 0;
                        param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        param.endToStart = backToStudyText.getId();
                        param.dimensionRatio = null;
                        passedText.setLayoutParams(param);

                        passedText.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), ResourceIds.buttonBackground));
                        passedText.setText(getResources().getString(ResourceIds2.practiceText));

                        param = (ConstraintLayout.LayoutParams) backToStudyText.getLayoutParams();
                        param.width = 0;
                        param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        param.dimensionRatio = "1:1";
                        backToStudyText.setLayoutParams(param);

                        backToStudyText.setText("");
                        backToStudyText.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), ResourceIds.continueRoundBackground));
                    } else {
                        // No-practice case: passed is the round 1:1 button with no text, and
                        // continue is the wide button with text.
                        param.width = 0;
                        param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        param.dimensionRatio = "1:1";
                        passedText.setLayoutParams(param);

                        passedText.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), ResourceIds.passedRoundBackground));
                        passedText.setText("");

                        param = (ConstraintLayout.LayoutParams) backToStudyText.getLayoutParams();
                        param.width = 0;
                        param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        param.dimensionRatio = null;
                        backToStudyText.setLayoutParams(param);

                        backToStudyText.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), ResourceIds.buttonBackground));
                        backToStudyText.setText(getResources().getString(ResourceIds2.continueText));
                    }

                    // Tapping passed updates the activity state and opens the fragment for
                    // circleGameId; the select-content event is logged only when the first
                    // localized string is non-empty.
                    new AlphaTouchListener(passedText, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                        @Override
                        public boolean onTouched(View view) {
                            ((wpActivity) activityRef.get()).updateState();
                            ((wpActivity) activityRef.get()).openFragment(circleGameId, 1);

                            if (getContext() instanceof BaseAuthActivity) {
                                String[] rData = AppUtils.buildLocalizedStringsDefault(getContext(), mode, flags, code);
                                if (rData[0] != null && !rData[0].isEmpty())
                                    ((BaseAuthActivity) getContext()).logSelectContent(mode, rData[0], rData[1], AppUtils.getContentKey(getContext(), mode, circleGameId));
                            }

                            // Returning false leaves the touch event unconsumed.
                            return false;
                        }
                    });
                }

                // Continue counts toward the ad counter, runs proceedAfterGame, which may only
                // show a loading dialog while the achievement lookup runs, and then closes the
                // tutorial with -1.
                new AlphaTouchListener(backToStudyText, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View view) {
                        AppPreferences.incrementShowAdCount(getContext());
                        proceedAfterGame();

                        closeTutorial(-1);
                        return false;
                    }
                });
            }
        }
    }
}

/*
 * Runs a four-picture quiz in which the player taps the picture matching the word in the title. On
 * a fresh start, onViewCreated puts the current word and three distractors into gameData and
 * shuffles them; after recreation it restores gameData, wrongWords, answerState and
 * markedPositions from the Bundle instead. initViews then binds entry i to the views named text_i
 * and image_i and attaches the touch handlers. Every selection goes through onImageSelected: a
 * wrong pick becomes inactive and sets answerState to 0, and a matching pick flips the slot and
 * calls startAnswerFlow. The show-answer button and an IntValueHolder event with value 1 reach the
 * same method for the correct slot.
 */
package app.game;

import achievements.AlphaTouchListener;
import achievements.IntValueHolder;
import achievements.PlacementTest;
import achievements.ScreenTracker;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import androidx.fragment.app.FragmentActivity;

import app.animation.AnimationUtil;
import app.items.GameItem;
import app.items.GameItemList;
import logging.Logger;
import app.model3.LabeledValue;
import tracing.PerformanceTracer;
import app.phrases.PhraseRepository;
import app.quiz.OptionGenerator;
import app.resources.BoolIds;
import app.resources.Layouts;
import app.resources.ViewIds;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.linearLayout.imageView.ImageViewer;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FindImageFragment extends WordGameFragment {

    public View rootView;
    public Context context;
    /**
     * The first three entries are read as LabeledValue to build the distractor items, so fewer
     * than three entries means no distractors are added.
     */
    public ArrayList wrongWords = null;
    /**
     * Answer quality passed to setAnswerStatus and launchExample: 1 at start, 0 after any wrong
     * pick or an event-driven reveal, and 2 when the show-answer hint is used while it is still
     * nonzero.
     */
    public int answerState = 1;
    /**
     * Index i of this list maps to the views whose names end in _i, so the list order is the
     * on-screen order.
     */
    public ArrayList gameData;
    /**
     * When true, the labels are invisible and the images are drawn with each item's own image id
     * instead of -1.
     */
    public boolean textHidden = false;
    public final String markedPositionKey = "markedPosition";
    /**
     * Slots already tapped, kept across recreation so restored views do not get a touch listener
     * for them again.
     */
    public ArrayList markedPositions;
    /**
     * Checked by playAnimationSequence so delayed callbacks stop once the view is gone.
     */
    public boolean destroyed;
    /**
     * Counts slots skipped in a row because they have no animation; at 4 the cycle stops, which
     * ends the recursion when no slot can animate.
     */
    public int animationCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Layouts.findImageFragment, container, false);
        if (AppUtils.isRtlLanguage(getActivity(), AppUtils.getLanguageId(getActivity())))
            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Set before context and rootView are cleared, so pending animation callbacks return early
        // instead of using released views.
        destroyed = true;
        context = null;
        rootView = null;
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IntValueHolder event) {
        // A null event or any value other than 1 is ignored.
        if (event != null && event.getValue() == 1) {
            highlightCorrectAnswer();
        }
    }

    /**
     * Acts only while isClickable. A reveal counts as a failed answer (answerState 0), and input
     * is disabled before the correct slot is selected, so isClickable stays false even if no
     * matching image view is found.
     */
    private void highlightCorrectAnswer() {
        if (isClickable) {
            answerState = 0;
            isClickable = false;
            for (int i = 0; i < gameData.size(); i++) {
                if (((GameItem) gameData.get(i)).getWordId() == currentPair.getProgressID()) {
                    // View ids are looked up by name, so the layout must define image_0 to
                    // image_3.
                    int imageViewId = getResources().getIdentifier("image_" + i, "id", context.getPackageName());
                    ImageViewer imageViewer = rootView.findViewById(imageViewId);
                    if (imageViewer != null)
                        onImageSelected(imageViewer, i);
                    break;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        new ScreenTracker().logScreenView(getActivity(), "screen_words_find_image");

        if (getView() != null) {

            getView().setFocusableInTouchMode(true);

            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Back is handled only on key release; a press, or any other key, returns
                    // false and passes the event on.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            onBackKey();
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

        // The lists are wrapped in serializable holder types so the shuffled order and the
        // inactive flags survive recreation.
        outState.putSerializable("listWrongWords", new app.model3.ItemList(wrongWords));
        outState.putSerializable("listGameData", new GameItemList(gameData));
        outState.putInt("AnswerGame", answerState);
        outState.putIntegerArrayList(markedPositionKey, markedPositions);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Trace myTrace =  PerformanceTracer.startTrace("FindImageFragment");

        super.onViewCreated(view, savedInstanceState);

        context = getActivity();
        rootView = view;

        // The cast requires the hosting activity to be a FragmentActivity.
        textHidden = AppUtils.isSimilarLanguage((FragmentActivity) context);

        // Lists are replaced only when present in the Bundle. A missing answer key gives getInt's
        // default of 0, which is treated as a wrong answer.
        if (savedInstanceState != null) {
            app.model3.ItemList wWords = (app.model3.ItemList) savedInstanceState.getSerializable("listWrongWords");
            if (wWords != null)
                wrongWords = wWords.getItems();

            GameItemList savedItems = (GameItemList) savedInstanceState.getSerializable("listGameData");
            if (savedItems != null)
                gameData = savedItems.getItems();

            answerState = savedInstanceState.getInt("AnswerGame");

            if (savedInstanceState.containsKey(markedPositionKey))
                markedPositions = savedInstanceState.getIntegerArrayList(markedPositionKey);
        } else {

            // Game types 11 and 14 take options from PlacementTest and PhraseRepository; every
            // other type asks buildDistractors for three distractors of the current word.
            if (gameType == 11)
            {
                wrongWords = new OptionGenerator(getContext(), mode, AppUtils.getLanguageId(getContext()), stageId).loadPresentationDetails(
                        PlacementTest.getInstance(context).pickOptions(mode, 3, -1));
            }
            else
            if (gameType == 14) {

                wrongWords = new OptionGenerator(getContext(), mode, AppUtils.getLanguageId(getContext()), stageId).loadPresentationDetails(PhraseRepository.getInstance(context).getPhrases());

            } else {
                wrongWords = new OptionGenerator(getContext(), mode, AppUtils.getLanguageId(getContext()), stageId).buildDistractors(appId, flags, code, gameType, gameName, currentPair.getProgressID(), currentPair.getLearnPosID(), currentPair.getLearnGenderID(), 3);
            }

            // the correct word first, then up to three wrong ones, in random order
            gameData = new ArrayList<>();
            gameData.add(new GameItem(currentPair.getProgressID(), AppUtils.buildFullName(currentPair), AppUtils.buildTranslation(currentPair), currentPair.getTransliteration(), currentPair.getImageID(), true));
            // Example: with only two wrongWords, gameData holds just the correct item, and
            // initViews, which needs exactly four, skips building the picture grid.
            if (wrongWords != null && wrongWords.size() > 2) {
                for (int i = 0; i < 3; i++) {
                    int wrongWordId = ((LabeledValue) wrongWords.get(i)).getIndex();
                    gameData.add(new GameItem(wrongWordId, AppUtils.buildFullNameById(context, stageId, wrongWordId), AppUtils.buildTranslationById(context, stageId, wrongWordId), ((LabeledValue) wrongWords.get(i)).getSource(), ((LabeledValue) wrongWords.get(i)).getScore(), true));
                }
            }
            // Shuffling moves the correct item to a random slot. markedPositions starts empty for
            // a new round.
            Collections.shuffle(gameData);
            markedPositions = new ArrayList<>();
        }
        initViews(view);

        Logger.getInstance().log("onCtreate", "onCreate-GameFragment");
        myTrace.stop();
    }

    private void initViews(final View view) {
        // Each slot's views are set up only for a full set of four items; the title and
        // show-answer wiring depend on this block too.
        if (gameData != null && gameData.size() == 4) {

            ImageView showAnswerButton = view.findViewById(ViewIds.showAnswer);

            for (int i = 0; i < gameData.size(); i++) {

                int viewId = getResources().getIdentifier("text_" + i, "id", context.getPackageName());
                TextViewCustom viewCustom = view.findViewById(viewId);

                // With transliteration display on (getTransition 1) and a transliteration present,
                // the label shows the transcription followed by the name in parentheses, wrapped
                // in a font tag using the background colour hex.
                if (courseSettings.getTransition(getContext()) == 1 && currentPair.getTransliteration() != null)
                    viewCustom.setText(AppUtils.toSpanned(((GameItem) gameData.get(i)).getTranscription() + "<font color=" + AppUtils.getBackgroundColorHex(getContext()) + ">   (" + ((GameItem) gameData.get(i)).getName() + ") </font>"));
                else
                    viewCustom.setText(((GameItem) gameData.get(i)).getName());

                if (textHidden)
                    viewCustom.setVisibility(View.INVISIBLE);
                else viewCustom.setVisibility(View.VISIBLE);

                viewId = getResources().getIdentifier("image_" + i, "id", context.getPackageName());
                ImageViewer imageViewer = view.findViewById(viewId);

                // Inactive items, which are wrong picks restored from state, are redrawn with
                // state 4, the same look onImageSelected gives a wrong pick.
                if (!((GameItem) gameData.get(i)).isActive()) {
                    imageViewer.showImageAnimated(gameType != 10, mode, 202, textHidden ? ((GameItem) gameData.get(i)).getImageId() : -1, true);
                    imageViewer.applyImage(202, 4, textHidden ? ((GameItem) gameData.get(i)).getImageId() : -1, 1L);
                } else
                    imageViewer.showImageAnimated(gameType != 10, mode, 202, textHidden ? ((GameItem) gameData.get(i)).getImageId() : -1, true);

                if (((GameItem) gameData.get(i)).getWordId() == currentPair.getProgressID()) {
                    imageViewer.setTag("test_correct_choose");
                }


                // A listener is attached only to unmarked slots. The callback checks isClickable
                // and the mark again, and then removes itself, so each slot is handled once.
                if (!isMarked(i)) {
                    // Copied into a local because the anonymous callback can only capture an
                    // effectively final variable.
                    int finalI = i;
                    new AlphaTouchListener(imageViewer, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                        @Override
                        public boolean onTouched(View v) {
                            Logger.getInstance().log("grnje", "clicked " + finalI);
                            if (isClickable && !isMarked(finalI)) {
                                Logger.getInstance().log("grnje", "isClickable");
                                onImageSelected(imageViewer, finalI);
                                markPosition(finalI);
                                imageViewer.setOnTouchListener(null);
                            }
                            return false;
                        }

                    });
                }

                // The show-answer button is wired once, on the correct slot's iteration. For types
                // 11 and 14 it is hidden instead.
                if (currentPair.getProgressID() == ((GameItem) gameData.get(i)).getWordId()) {
                    if (gameType != 11 && gameType != 14) {


                        final ImageViewer finalImageViewer = imageViewer;
                        final int correctPosition = i;
                        new AlphaTouchListener(showAnswerButton, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                            @Override
                            public boolean onTouched(View v) {
                                // The hint acts only if consumeFirstHint(202) succeeds. An
                                // answerState of 0 stays 0, so an earlier mistake is not upgraded
                                // to a hint-assisted answer.
                                if (isClickable && consumeFirstHint(202)) {
                                    answerState = (answerState != 0) ? 2 : answerState;
                                    isClickable = false;
                                    onImageSelected(finalImageViewer, correctPosition);
                                }
                                return false;
                            }
                        });

                    } else
                        showAnswerButton.setVisibility(View.GONE);
                }
            }

            TextViewCustom textViewCustom = view.findViewById(ViewIds.title);
            textViewCustom.setText(AppUtils.buildFullName(currentPair));


            // On landscape tablets the images container is resized to image_1's image size after
            // the first layout. The listener removes itself first, so this runs only once.
            if (getResources().getBoolean(BoolIds.isTablet) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                final ImageViewer image1 = view.findViewById(getResources().getIdentifier("image_1", "id", context.getPackageName()));
                image1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        image1.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        ((LinearLayout) view.findViewById(ViewIds.imagesContainer)).getLayoutParams().height = image1.getImageSize();
                    }
                });
            }
        }

        // Uses the title as the tutorial anchor for the correct picture, except in types 11 and
        // 14.
        if (gameType != 11 && gameType != 14) {
            TextViewCustom textViewCustom = view.findViewById(ViewIds.title);
            applyCorrectHighlight(view, textViewCustom);
        }

        // With labels hidden, the animated pictures are played one slot at a time, starting from
        // slot 0.
        if (textHidden) {
            playAnimationSequence(view, 0);
        }
    }


    /**
     * Ignores a null view and inactive items, so a wrong slot cannot be penalised twice.
     */
    public final void onImageSelected(ImageViewer view, int position) {
        Logger.getInstance().log("grnje", "isClickable");

        if (view != null && ((GameItem) gameData.get(position)).isActive()) {

            Logger.getInstance().log("grnje", "getState");

            // A pick counts as correct when isSameTranslation matches it to the current word's
            // progress id, not only when the ids are equal.
            boolean isTranslation = isSameTranslation(context, currentPair.getProgressID(), ((GameItem) gameData.get(position)).getWordId());

            if (isTranslation) {

                view.applyImage(202, 3, -1, 1L);

                ((wpActivity) activityRef.get()).setAnswerStatus(answerState);

                ((wpActivity) activityRef.get()).playFeedback(1);

                // Each slot's ViewSwitcher holds a second ImageViewer. It receives the current
                // word's image and, when labels are visible, slides in after 350 ms.
                ViewSwitcher viewSwitcher = rootView.findViewById(getResources().getIdentifier("view_switch_" + position, "id", context.getPackageName()));
                ImageViewer imageViewer = (ImageViewer) viewSwitcher.getNextView();
                imageViewer.applyImage(202, 1, textHidden ? -1 : currentPair.getImageID(), 0L);

                if (!textHidden) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AnimationUtil.animateSwitch(viewSwitcher, AnimationUtil.SlideDirection.LEFT_RIGHT, 350L);
                        }
                    }, 350L); //350 ms
                }

            } else {

                //wrong
                answerState = 0;

                if (((GameItem) gameData.get(position)).isActive()) {
                    view.applyImage(202, 4, textHidden ? ((GameItem) gameData.get(position)).getImageId() : -1, 1L);
                    ((GameItem) gameData.get(position)).setActive(false);

                }

                ((wpActivity) activityRef.get()).playFeedback(0);
            }

            // A correct pick disables input and starts the answer flow. A wrong pick leaves input
            // enabled for another try, with answerState kept at 0.
            if (isSameTranslation(context, currentPair.getProgressID(), ((GameItem) gameData.get(position)).getWordId())) {
                isClickable = false;
                startAnswerFlow();
            } else {
                answerState = 0;
            }

        }
    }

    /**
     * The first slot that matches the current word's translation becomes the tutorial target,
     * shown together with the title view.
     */
    public final void applyCorrectHighlight(View view, TextViewCustom textViewCustom) {
        for (int i = 0; i < gameData.size(); i++) {
            if (isSameTranslation(context, currentPair.getProgressID(), ((GameItem) gameData.get(i)).getWordId())) {
                //correct

                int imageViewId = getResources().getIdentifier("image_" + i, "id", context.getPackageName());
                ImageViewer imageViewer = view.findViewById(imageViewId);
                showTutorialWithTarget(imageViewer, textViewCustom, true);
                break;
            }
        }
    }

    /**
     * Creates the list when it is null, so later calls and markPosition never see null.
     */
    public final boolean isMarked(int position) {
        if (markedPositions == null) {
            markedPositions = new ArrayList<>();
            return false;
        }

        return markedPositions.contains(position);
    }

    public final void markPosition(int position) {
        if (markedPositions == null)
            markedPositions = new ArrayList<>();

        markedPositions.add(position);
    }

    /**
     * Cycles through slots 0 to 3 and wraps back to 0. A slot with an animation drawable plays it
     * for three times the value from sumItemFieldValues, then shows its still image. A slot
     * without one is skipped and counted; example: if all four slots have a length of 0,
     * animationCount reaches 4 and the fifth call returns.
     */
    public final void playAnimationSequence(View view, int position) {
        Logger.getInstance().log("jrbekvre", currentPair.getAnimation() + " " + destroyed + " " + gameData.size() + " " + position + " " + animationCount);

        if (destroyed)
            return;

        if (gameData == null || gameData.size() != 4)
            return;

        if (animationCount >= 4)
            return;

        // Resolves the view through the packageName field rather than context, which onDestroyView
        // sets to null.
        int imageViewId = getResources().getIdentifier("image_" + position, "id", packageName);
        ImageViewer imageViewer = view.findViewById(imageViewId);
        if (imageViewer == null)
            return;

        int length = 0;

        if (imageViewer.getAnimationDrawable() != null) {
            length = AppUtils.sumItemFieldValues(imageViewer.getAnimationDrawable()) * 3;
        }

        if (length <= 0) {
            animationCount++;
            if (position + 1 >= gameData.size())
                playAnimationSequence(view, 0);
            else playAnimationSequence(view, position + 1);
            return;
        }

        final int delay = length;
        imageViewer.getAnimationDrawable().start();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.getInstance().log("jrbekvre", "onAnimationEnd: " + position + " " + delay);
                imageViewer.showImageQuick((gameType != 10), mode, 202, ((GameItem) gameData.get(position)).getImageId());
                // Reset after a real animation so skip counting starts over. While any slot
                // animates, the cycle continues until destroyed is set.
                animationCount = 0;
                if (position + 1 >= gameData.size())
                    playAnimationSequence(view, 0);
                else playAnimationSequence(view, position + 1);
            }
        }, delay);
    }

    /**
     * Reports the example with the final answerState, plays the word's sound with a 500 ms
     * default, and schedules the end of the game after the duration computed from that sound and
     * answerState.
     */
    private void startAnswerFlow() {
        launchExample(circleGameId, mode, currentPair.getProgressID(), answerState);


        long duration = ((wpActivity) activityRef.get()).playAudioWithDefault(mode, currentPair.getSoundID(), false, 500L).getDuration();
        scheduleEndGame(AppUtils.computeSoundDuration(context, duration, null, answerState));
    }
}

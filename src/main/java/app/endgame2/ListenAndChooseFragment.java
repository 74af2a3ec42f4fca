/*
 * Runs one round of a listen-and-choose exercise: it plays the current pair's sound and shows four
 * image cards, one correct item plus up to three distractors, in a two-column grid. onViewCreated
 * either restores the choices from the saved state or builds and shuffles them, then sizes and
 * binds the grid once layout has measured the header and footer. A tap on a card goes through
 * bindItemView, which marks the card right or wrong, and a right answer reports the result and
 * schedules the end of the game. answerGame holds the outcome across these paths. Its value is 1
 * for a clean answer, 0 once any wrong tap or a failure event occurs, and 2 when the hint reveals
 * the answer. The flag resumePending keeps the round open to taps, the hint and the failure event.
 */
package app.endgame2;

import achievements.AlphaTouchListener;
import achievements.IntValueHolder;
import achievements.PlacementTest;
import achievements.ScreenTracker;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.game.WordGameFragment;
import app.items.GameItem;
import app.items.GameItemList;
import app.listadapters.ImageChoiceAdapter;
import app.model3.ItemList;
import app.model3.LabeledValue;
import tracing.PerformanceTracer;
import app.phrases.PhraseRepository;
import app.quiz.OptionGenerator;
import app.resources.LayoutResourceIds;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.linearLayout.imageView.ImageViewer;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ListenAndChooseFragment extends WordGameFragment {

    /**
     * The four cards in grid order, correct item included. Positions match recyclerView children
     * only while exactly four children are laid out, which is why each lookup by index first
     * checks getChildCount() == 4.
     */
    public ArrayList<GameItem> choiceItems;
    /**
     * Distractor candidates, trimmed to at most three after filtering. Saved and restored with the
     * instance state.
     */
    public ArrayList<LabeledValue> wrongWords;

    public RecyclerView recyclerView;

    /**
     * Round outcome passed to launchExample and the sound-duration calculation. It starts at 1,
     * drops to 0 on a wrong tap or the failure event, and becomes 2 after a hint only if it was
     * not already 0.
     */
    public int answerGame = 1;

    /**
     * Set in onDestroyView and cleared in onViewCreated. It stops the delayed animateItem chain
     * from touching views that no longer exist.
     */
    public boolean destroyed;

    public ListenAndChooseFragment() {
    }

    /**
     * Called when event value 1 arrives. If the round is still open, it is closed as failed:
     * answerGame 0, then the correct item is revealed, or, when the four choices are not laid
     * out, the result is reported directly.
     */
    private void resetAnswerState() {
        if (resumePending) {
            resumePending = false;
            answerGame = 0;
            // Only with all four children laid out can the correct card be revealed in place.
            // Otherwise the round is finished without changing the grid.
            if (recyclerView != null && recyclerView.getChildCount() == 4) {
                refreshCurrentItemView();
            } else if (getContext() != null) {
                closeTutorial(1);
                wpActivity activity = (wpActivity) activityRef.get();
                activity.stopAudioSequence(1);
                reportProgress();
            }
        }
    }

    /**
     * Counts consecutive cards that had no animation to play. When it reaches 4, animateItem stops
     * cycling, so a grid with no animated images does not loop forever.
     */
    public int animationSkips = 0;

    /**
     * Points the tutorial at the correct card. It matches cards by progress id and uses the same
     * index for the child view, so it does nothing until four children exist.
     */
    private void highlightCurrentItem(boolean animation) {
        if (getContext() != null) {
            for (int i = 0; i < choiceItems.size(); i++) {
                if (choiceItems.get(i).getProgressId() == currentPair.getProgressID()) {
                    if (recyclerView != null && recyclerView.getChildCount() == 4) {
                        ImageViewer img = recyclerView.getChildAt(i).findViewById(ViewIds.itemImage);
                        showTutorialAtIndex(img, currentPair.getProgressID(), animation);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Sends the result for the current pair and schedules the end of the game. The delay comes
     * from AppUtils.computeSoundDuration for the learn word and answerGame, so the closing sound
     * can finish first.
     */
    private void reportProgress() {
        launchExample(circleGameId, appId, currentPair.getProgressID(), answerGame);
        scheduleEndGame(AppUtils.computeSoundDuration(getContext(), 0L, currentPair.getLearnWord(), answerGame));
    }

    /**
     * Handles a tap, or a forced reveal, on the card at indexInList. A card whose translation
     * matches the current pair closes the round and reports it. Any other card sets answerGame to
     * 0 and leaves the round open. The text field is given the correct or normal background to
     * match.
     */
    public final void bindItemView(ImageViewer img, TextViewCustom textField, int indexInList) {
        if (getContext() == null || img == null || textField == null) return;
        // Pins the text field to its current height before replacing the text, so a longer label
        // does not resize the card. A height of 0 means it has not been measured yet and is left
        // alone.
        int fixedHeight = textField.getHeight();
        if (fixedHeight > 0) {
            textField.setHeight(fixedHeight);
        }

        int selectedState = 0;
        if (isSameTranslation(getContext(), currentPair.getProgressID(), choiceItems.get(indexInList).getProgressId())) {
            // In display mode 1, the prefix is shown as HTML when the item has one. In mode 2 the
            // plain text follows in parentheses, in a font tagged with the background color.
            if (courseSettings.getDisplayMode() == 1 && choiceItems.get(indexInList).getPrefix() != null) {
                textField.setText(AppUtils.toSpanned(choiceItems.get(indexInList).getPrefix() + (mode == 2 ? "<font color=" + AppUtils.getBackgroundColorHex(getContext()) + ">   (" + choiceItems.get(indexInList).getText() + ") </font>" : "")));
            } else {
                textField.setText(choiceItems.get(indexInList).getText());
            }

            img.showImageWithAnimation(appId, 3, choiceItems.get(indexInList).getImageId(), false);

            // Closes the round so that later taps, the hint and the failure event are ignored.
            resumePending = false;
            int tempAnswerGame = answerGame;
            // closeTutorial gets 1 when answerGame is 0, while reportProgress still sends the 0.
            if (answerGame == 0) tempAnswerGame = 1;
            closeTutorial(tempAnswerGame);
            wpActivity activity = (wpActivity) activityRef.get();
            activity.stopAudioSequence(1);
            reportProgress();
            selectedState = 1;
        } else {
            if (courseSettings.getDisplayMode() == 1 && choiceItems.get(indexInList).getPrefix() != null) {
                textField.setText(AppUtils.toSpanned(choiceItems.get(indexInList).getPrefix() + (mode == 2 ? "<font color=" + AppUtils.getBackgroundColorHex(getContext()) + ">   (" + choiceItems.get(indexInList).getText() + ") </font>" : "")));
            } else {
                textField.setText(choiceItems.get(indexInList).getText());
            }
            // Any wrong tap marks the whole round as imperfect, even if the right card is chosen
            // later.
            answerGame = 0;
            wpActivity activity = (wpActivity) activityRef.get();
            activity.stopAudioSequence(0);
            // The pending flag makes the wrong-answer image animation play only on the first tap
            // of each card.
            if (choiceItems.get(indexInList).isPending()) {
                img.showImageWithAnimation(appId, 4, choiceItems.get(indexInList).getImageId(), false);
                choiceItems.get(indexInList).setPending(false);
            }
        }

        int tenthLayout = getResources().getInteger(LayoutResourceIds.tenthLayoutId);
        boolean isTabletFormat = tenthLayout == 1;

        int selectedDrawable;
        int unselectedDrawable;

        // Phones in landscape use the portrait-named backgrounds. Portrait orientation and tablet
        // layouts, where the layout integer resource equals 1, use the normal ones.
        if (orientation != Configuration.ORIENTATION_PORTRAIT && !isTabletFormat) {
            selectedDrawable = ResourceIds.portraitSelectedBackground;
            unselectedDrawable = ResourceIds.portraitBackground;
        } else {
            selectedDrawable = ResourceIds.selectedBackground;
            unselectedDrawable = ResourceIds.normalBackground;
        }

        textField.setBackground(ContextCompat.getDrawable(getContext(), (selectedState == 0) ? unselectedDrawable : selectedDrawable));
    }

    /**
     * Reveals the correct card by binding it as if it had been tapped. resetAnswerState and the
     * hint button call it after they have already cleared resumePending.
     */
    public final void refreshCurrentItemView() {
        if (getContext() == null || recyclerView == null || recyclerView.getChildCount() != 4)
            return;
        for (int i = 0; i < choiceItems.size(); i++) {
            if (choiceItems.get(i).getProgressId() == currentPair.getProgressID()) {
                TextViewCustom textField = recyclerView.getChildAt(i).findViewById(ViewIds.itemText);
                ImageViewer img = recyclerView.getChildAt(i).findViewById(ViewIds.itemImage);
                bindItemView(img, textField, i);
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIdsMain.listenAndChooseLayout, container, false);
        // For right-to-left app languages, the whole layout is mirrored, so the grid and buttons
        // are ordered from the right.
        boolean needRotate = AppUtils.isRtlLanguage(getActivity(), AppUtils.getLanguageId(getActivity()));
        if (needRotate) {
            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        return view;

    }

    @Override
    public void onDestroyView() {
        this.destroyed = true;
        super.onDestroyView();
    }

    /**
     * Delivered on the main thread by EventBus, so resetAnswerState can change views directly.
     * Only the value 1 is acted on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IntValueHolder event) {
        if (event != null && event.getValue() == 1) {
            resetAnswerState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The logged screen name depends only on whether mode is 2.
        new ScreenTracker().logScreenView(
                getActivity(),
                mode == 2 ? "screen_words_listen_choose" : "screen_phrases_listen_choose"
        );

        if (getView() != null) {
            // The root view must be focusable and focused to receive key events, so the back key
            // reaches this listener.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acting only on ACTION_UP and consuming the event makes one back press call
                    // onBackKey once instead of twice.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        onBackKey();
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

        outState.putSerializable("listWrongWords", new ItemList(wrongWords));
        outState.putSerializable("listGameData", new GameItemList(choiceItems));
        outState.putInt("AnswerGame", answerGame);

    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        // The performance trace spans the whole setup, but the grid binding inside the layout
        // listener runs later, outside it.
        Trace trace = PerformanceTracer.startTrace("ListenAndChooseFragment");
        super.onViewCreated(rootView, savedInstanceState);
        this.destroyed = false;

        int soundBackDrawable = ResourceIds.listenBackground;
        int soundBackDrawableSlow = ResourceIds.slowBackground;

        if (getContext() != null) {
            ImageView mainSound = rootView.findViewById(ViewIds.soundButton);
            mainSound.setBackground(ContextCompat.getDrawable(getContext(), soundBackDrawable));

            ImageView slowSound = rootView.findViewById(ViewIds.slowSoundButton);
            slowSound.setBackground(ContextCompat.getDrawable(getContext(), soundBackDrawableSlow));

            ImageView tutorial = rootView.findViewById(ViewIds.hintButton);
            tutorial.setBackground(ContextCompat.getDrawable(getContext(), getHintIconRes(1)));

            recyclerView = rootView.findViewById(ViewIds.choicesRecycler);

            // The normal-speed and slow buttons differ only in the boolean passed to
            // playAudioWithDefault. Both play the current pair's sound without delay and return
            // false.
            new AlphaTouchListener(mainSound, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    wpActivity activity = (wpActivity) activityRef.get();
                    activity.playAudioWithDefault(mode, currentPair.getSoundID(), false, 0L);
                    return false;
                }
            });
            new AlphaTouchListener(slowSound, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    wpActivity activity = (wpActivity) activityRef.get();
                    activity.playAudioWithDefault(mode, currentPair.getSoundID(), true, 0L);
                    return false;
                }
            });

            // Game types 11 and 14 have no hint button and, further down, no tutorial highlight.
            if (gameType == 11 || gameType == 14) {
                tutorial.setVisibility(View.GONE);
            } else {
                new AlphaTouchListener(tutorial, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View view) {
                        // The hint only works while the round is open and consumeSecondHint(214)
                        // succeeds. It then closes the round, records 2 unless a wrong tap already
                        // set 0, and reveals the correct card.
                        if (resumePending) {
                            if (consumeSecondHint(214)) {
                                resumePending = false;
                                answerGame = (answerGame != 0) ? 2 : answerGame;
                                refreshCurrentItemView();
                            }
                        }
                        return false;
                    }
                });
            }

            // On restore, the saved cards are reused instead of being rebuilt and shuffled, so the
            // grid keeps its order. The sound is not replayed. resumePending comes from the
            // bundle's "isClickable" entry.
            if (savedInstanceState != null) {
                ItemList recoveredWrongWords = (ItemList) savedInstanceState.getSerializable("listWrongWords");
                if (recoveredWrongWords != null)
                    this.wrongWords = recoveredWrongWords.getItems();

                GameItemList recoveredGameItems = (GameItemList) savedInstanceState.getSerializable("listGameData");
                if (recoveredGameItems != null) {
                    this.choiceItems = recoveredGameItems.getItems();
                }

                resumePending = savedInstanceState.getBoolean("isClickable");
                answerGame = savedInstanceState.getInt("AnswerGame");
            } else {
                // Candidate sources are the placement test's picks, limited to 10, for type 11.
                // For type 14 it is the full phrase list. Otherwise distractors are built for the
                // current pair's id, part of speech and gender, limited to 10.
                if (gameType == 11) {
                    OptionGenerator generator = new OptionGenerator(getContext(), mode, gameLevel, stageId);
                    int limitNumber = 10;
                    wrongWords = generator.loadPresentationDetails(PlacementTest.getInstance(getContext()).pickOptions(mode, limitNumber, -1));

                } else if (gameType == 14) {
                    OptionGenerator generator = new OptionGenerator(getContext(), mode, gameLevel, stageId);
                    wrongWords = generator.loadPresentationDetails(PhraseRepository.getInstance(getContext()).getPhrases());
                } else {
                    OptionGenerator generator = new OptionGenerator(getContext(), this.mode, gameLevel, stageId);
                    wrongWords = generator.buildDistractors(
                            this.appId,
                            this.flags,
                            this.code,
                            this.gameType,
                            gameName,
                            this.currentPair.getProgressID(),
                            this.currentPair.getLearnPosID(),
                            this.currentPair.getLearnGenderID(),
                            10
                    );
                }

                ArrayList<LabeledValue> verifyWrongWords = new ArrayList<>();

                // Checking the phoneme takes priority over the transliteration. The
                // transliteration is compared only when the current pair has no phoneme.
                boolean isApproximatePhoneme = currentPair.getWordPhoneme() != null && !currentPair.getWordPhoneme().isEmpty();
                boolean isApproximateTransliteration = currentPair.getTransliteration() != null && !currentPair.getTransliteration().isEmpty();

                // A candidate is kept only when its label differs from the learn word, both the
                // native word and its hint are non-empty and differ, and it does not sound or
                // transliterate the same as the answer. A candidate with no phoneme or no source
                // is kept.
                for (LabeledValue wrongWord : wrongWords) {
                    if (!currentPair.getLearnWord().equalsIgnoreCase(wrongWord.getLabel())) {
                        if (currentPair.getNativeWord() != null && !currentPair.getNativeWord().isEmpty() && wrongWord.getHint() != null && !wrongWord.getHint().isEmpty() && !currentPair.getNativeWord().equalsIgnoreCase(wrongWord.getHint())) {
                            if (isApproximatePhoneme) {
                                String formattedPhoneme = AppUtils.getPhoneme(getContext(), mode, wrongWord.getIndex());
                                if (formattedPhoneme == null || formattedPhoneme.isEmpty()) {
                                    verifyWrongWords.add(wrongWord);
                                } else {
                                    if (!currentPair.getWordPhoneme().equalsIgnoreCase(formattedPhoneme))
                                        verifyWrongWords.add(wrongWord);
                                }
                            } else if (isApproximateTransliteration) {
                                String source = wrongWord.getSource();
                                if (source == null || source.isEmpty()) {
                                    verifyWrongWords.add(wrongWord);
                                } else {
                                    if (!currentPair.getTransliteration().equalsIgnoreCase(source))
                                        verifyWrongWords.add(wrongWord);
                                }
                            } else {
                                verifyWrongWords.add(wrongWord);
                            }
                        }
                    }
                }
                // Only when at least three candidates pass is the list cut to the first three that
                // passed. With two or fewer, wrongWords keeps the unfiltered list. For example, 10
                // candidates with 5 passing give the first 3 that passed.
                if (verifyWrongWords.size() > 2) {
                    wrongWords = new ArrayList<>(verifyWrongWords.subList(0, 3));
                }
                new StringBuilder().append(wrongWords.size()).append(" ");

                // The correct item goes in first and is then shuffled among the distractors. Fewer
                // than three distractors give fewer than four cards, and then the four-child
                // checks elsewhere are never met.
                choiceItems = new ArrayList<>();
                choiceItems.add(new GameItem(currentPair.getProgressID(), AppUtils.buildFullName(currentPair), AppUtils.buildLabel(currentPair), currentPair.getTransliteration(), currentPair.getImageID(), true));
                for (int i = 0; i < 3; i++) {
                    if (wrongWords.size() > i)
                        choiceItems.add(new GameItem(wrongWords.get(i).getIndex(), AppUtils.getTranslation(getContext(), mode, wrongWords.get(i).getIndex()), AppUtils.getPresentationTranslation(getContext(), mode, wrongWords.get(i).getIndex()), wrongWords.get(i).getSource(), wrongWords.get(i).getScore(), true));
                }
                Collections.shuffle(choiceItems);
                wpActivity activity = (wpActivity) activityRef.get();
                // The first playback is delayed by 1000 ms, and only for a freshly built round.
                activity.playAudioWithDefault(mode, currentPair.getSoundID(), false, 1000L);
            }

            View viewHeader = rootView.findViewById(ViewIds.header);
            View viewFooter = rootView.findViewById(ViewIds.footer);
            // Grid sizing needs the measured header, footer and recycler sizes, which exist only
            // after layout. The listener removes itself first so the sizing and the adapter setup
            // happen once.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (getContext() != null) {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        int itemWidth, itemHeight;
                        // availableHeight is the header height, minus the footer height in portrait.
                        int availableWidth = recyclerView.getMeasuredWidth();
                        int availableHeight = viewHeader.getMeasuredHeight() - (orientation == Configuration.ORIENTATION_PORTRAIT ? viewFooter.getMeasuredHeight() : 0);

                        // The width ratio sets card width from height. The height coefficients are
                        // the reciprocals of the default ratios for each mode, 0.7 and 0.6.
                        // Foldable devices in portrait always use 0.7.
                        float widthRatio = mode == 2 ? 0.7f : 0.6f;
                        float heightCoefficient = mode == 2 ? 1.4285715f : 1.6666666f;
                        if (AppUtils.hasHingeAngleSensor(getContext()) && orientation == Configuration.ORIENTATION_PORTRAIT) {
                            widthRatio = 0.7f;
                        }

                        // Two rows share the available height. Phones in landscape instead give
                        // each of the two columns half the width.
                        itemHeight = availableHeight / 2;
                        if (orientation != Configuration.ORIENTATION_PORTRAIT && getResources().getInteger(LayoutResourceIds.tenthLayoutId) != 1) {
                            itemWidth = availableWidth / 2;
                        } else {
                            itemWidth = (int) ((itemHeight) * widthRatio);
                        }

                        // When two cards would be wider than the grid, the width is clamped and
                        // the height is derived from it. For example, in mode 2, portrait, with
                        // height 800 and width 500: the height is 400 and the width 280, 560 is
                        // more than 500, so the width becomes 250 and the height int(250 ×
                        // 1.4285715) = 357.
                        if (itemWidth * 2 > availableWidth) {
                            itemWidth = availableWidth / 2;
                            itemHeight = (int) (itemWidth * heightCoefficient);
                        }


                        // The adapter gets the correct item's id and a type code that depends on
                        // mode, 214 when mode is 2 and 303 otherwise, along with the computed card
                        // size.
                        ImageChoiceAdapter adapter = new ImageChoiceAdapter(getContext(), mode, choiceItems, currentPair.getProgressID(), mode == 2 ? 214 : 303, gameType, itemWidth, itemHeight);
                        recyclerView.setAdapter(adapter);
                        // The grid has at most two cards per row, centered, with scrolling
                        // disabled, so the four cards fill two rows inside the measured space.
                        final ChipsLayoutManager chipsLayoutManager = ChipsLayoutManager.newBuilder(getContext())
                                .setChildGravity(17)
                                .setScrollingEnabled(false)
                                .setMaxViewsInRow(2)
                                .setGravityResolver(new com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver() {
                                    @Override
                                    public int getItemGravity(int position) {
                                        return 17;
                                    }
                                })
                                .setOrientation(1)
                                .setRowStrategy(6)
                                .withLastRow(true)
                                .build();
                        recyclerView.setLayoutManager(chipsLayoutManager);
                        adapter.setListener(new ImageChoiceAdapter.OnImageChoiceClickListener() {
                            @Override
                            public void onItemClick(ImageViewer img, TextViewCustom textField, int indexInList) {
                                // Taps after the round has closed are ignored.
                                if (resumePending) {
                                    bindItemView(img, textField, indexInList);
                                }
                            }
                        });

                        // The recycler's children exist only after its own layout pass. This
                        // second one-time listener waits for them before highlighting and starting
                        // the animation cycle at position 0.
                        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (getContext() != null) {
                                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    if (gameType != 11 && gameType != 14)
                                        highlightCurrentItem(offsetEnabled);
                                    animateItem(0);
                                }
                            }
                        });
                    }
                }
            });
        }

        trace.stop();
    }

    /**
     * Cycles through the cards starting at position. Each card's animation drawable is started,
     * and after three times AppUtils.sumItemFieldValues of that drawable, the card is switched to
     * its still image and the next position is taken, wrapping from 3 to 0. The chain stops once
     * the view is destroyed, the grid does not have four cards, or four cards in a row had nothing
     * to animate.
     */
    public final void animateItem(int position) {
        new StringBuilder().append(currentPair.getAnimation()).append(" ").append(destroyed).append(" ").append(choiceItems.size()).append(" ").append(position).append(" ").append(animationSkips);
        if (!destroyed && choiceItems != null && choiceItems.size() == 4 && animationSkips < 4) {
            if (recyclerView != null && recyclerView.getChildCount() == 4) {
                ImageViewer img = recyclerView.getChildAt(position).findViewById(ViewIds.itemImage);
                if (img != null) {
                    int millis = 0;
                    if (img.getAnimationDrawable() != null)
                        millis = AppUtils.sumItemFieldValues(img.getAnimationDrawable()) * 3;
                    // With no animation time, the card is skipped at once and counted. For
                    // example, if no card is animated, calls for positions 0 to 3 raise the count
                    // to 4, and the next call, for position 0, does nothing.
                    if (millis > 0) {
                        img.getAnimationDrawable().start();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                // The still image is shown, and the count is reset because this
                                // card did animate.
                                img.showImageQuick(gameType != 10, mode, mode == 2 ? 214 : 303, choiceItems.get(position).getImageId());
                                animationSkips = 0;
                                if ((position + 1) >= choiceItems.size()) {
                                    animateItem(0);
                                } else {
                                    animateItem(position + 1);
                                }
                            }
                        }, millis);
                    } else {
                        animationSkips++;
                        if ((position + 1) >= choiceItems.size()) {
                            animateItem(0);
                        } else {
                            animateItem(position + 1);
                        }
                    }
                }
            }
        }
    }
}

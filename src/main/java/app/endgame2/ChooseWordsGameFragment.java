/*
 * Runs a two-choice quiz round: the current learn word goes into one of two answer slots and a
 * distractor from OptionGenerator into the other, with the slot picked at random. View setup fills
 * in the question, image, answers and hint button. A correct tap, the hint button and an
 * IntValueHolder event with value 1 all lead to the same steps: mark the correct slot, play the
 * word's audio and schedule the end of the round. The distractors, the chosen slot and the
 * answerGame result are kept across recreation through the saved state bundle. pendingAnswer stops
 * a round from being resolved twice.
 */
package app.endgame2;

import achievements.AlphaTouchListener;
import achievements.IntValueHolder;
import achievements.PlacementTest;
import achievements.ScreenTracker;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.game.WordGameFragment;
import app.model3.ItemList;
import app.model3.LabeledValue;
import app.quiz.OptionGenerator;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import org.greenrobot.eventbus.Subscribe;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.linearLayout.imageView.ImageViewer;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import tracing.PerformanceTracer;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Random;

import org.greenrobot.eventbus.ThreadMode;

import app.phrases.PhraseRepository;

// basic choose word/phrase game fragment

public class ChooseWordsGameFragment extends WordGameFragment {
    /**
     * Text views of the first and second answer slot; setupAnswerViews assigns them and
     * applyAnswerText later rewrites whichever one holds the correct answer.
     */
    public TextViewCustom firstTextView;
    public TextViewCustom secondTextView;
    /**
     * Distractor items; only the first entry is shown, in the slot that randomIndex leaves free.
     */
    public ArrayList<LabeledValue> wrongWords;
    /**
     * Tappable containers of the two slots; their backgrounds show the default, wrong or correct
     * state.
     */
    public LinearLayout firstLayout;
    public LinearLayout secondLayout;

    /**
     * Round result passed to launchExample: it starts at 1, becomes 0 after a wrong tap or an
     * accepted IntValueHolder event, and becomes 2 when the hint reveals the answer with no
     * earlier wrong tap.
     */
    public int answerGame = 1;
    /**
     * Stays true until the round is resolved; a wrong tap leaves it true so the player can still
     * pick the other slot.
     */
    public boolean pendingAnswer = true;
    /**
     * 0 puts the correct answer in the first slot and 1 puts it in the second.
     */
    public int randomIndex;

    public ChooseWordsGameFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(ResourceIdsMain.act_words_choose_words, container, false);

        // Languages matched by isRtlLanguage get a right-to-left layout for the whole view.
        if (AppUtils.isRtlLanguage(getActivity(), AppUtils.getLanguageId(getActivity()))) {
            v.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        return v;
    }

    /**
     * Only a holder with value 1 resolves the round; null or any other value is ignored. It runs
     * on the main thread because the handler changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IntValueHolder holder) {
        if (holder != null) {
            if (holder.getValue() == 1) {
                onAnswerAccepted();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ScreenTracker screenTracker = new ScreenTracker();
        // The screen name depends on mode: 2 logs the words screen and any other value logs the
        // phrases screen.
        screenTracker.logScreenView(getActivity(), mode == 2 ? "screen_words_choose_word_game" : "screen_phrases_choose_phrase_game");

        // The view needs focus so that its key listener receives the back key.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Only the key release calls onBackKey, so one press triggers it once;
                    // returning true consumes the event, while other keys and the key-down event
                    // fall through.
                    if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_BACK)) {

                        onBackKey();

                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The distractors are wrapped in ItemList so they can be stored as a Serializable; these
        // keys must match the ones read back in onViewCreated.
        outState.putSerializable("listWrongWords", new ItemList(wrongWords));
        outState.putInt("AnswerGame", answerGame);
        outState.putInt("indexRandom", randomIndex);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The trace is stopped at the end even when there is no context and nothing is set up.
        Trace myTrace = PerformanceTracer.startTrace("ChooseWP_WordsGamesFragment");
        super.onViewCreated(view, savedInstanceState);

        if (getContext() != null) {
            // Only a fresh start builds distractors and draws randomIndex; a recreated view reuses
            // the saved values, so the same options stay in the same slots.
            if (savedInstanceState == null) {
                // gameType 11 takes options picked by PlacementTest, 14 uses the PhraseRepository
                // items, and any other type has OptionGenerator build distractors from the current
                // pair's progress, position and gender ids.
                if (gameType == 11) {
                    OptionGenerator generator = new OptionGenerator(getContext(), mode, AppUtils.getLanguageId(getContext()), stageId);
                    wrongWords = generator.loadPresentationDetails(PlacementTest.getInstance(getContext()).pickOptions(mode, 1, -1));
                } else {
                    if (gameType == 14) {
                        OptionGenerator generator = new OptionGenerator(getContext(), mode, AppUtils.getLanguageId(getContext()), stageId);
                        wrongWords = generator.loadPresentationDetails(PhraseRepository.getInstance(getContext()).getItems());
                    } else {
                        OptionGenerator generator = new OptionGenerator(getContext(), mode, AppUtils.getLanguageId(getContext()), stageId);
                        wrongWords = generator.buildDistractors(appId, flags, code, gameType, gameName, currentPair.getProgressID(), currentPair.getLearnPosID(), currentPair.getLearnGenderID(), 1);
                    }
                }
                // Every game type randomises the position of the correct answer.
                randomIndex = new Random().nextInt(2);
            } else {
                // A missing list leaves wrongWords unchanged, and Bundle.getInt gives 0 for
                // answerGame or randomIndex if their key is absent.
                ItemList recoveredWrongWords = (ItemList) savedInstanceState.getSerializable("listWrongWords");
                if (recoveredWrongWords != null) {
                    wrongWords = recoveredWrongWords.getItems();
                }
                answerGame = savedInstanceState.getInt("AnswerGame");
                randomIndex = savedInstanceState.getInt("indexRandom");
            }

            setupAnswerViews(view);
        }

        myTrace.stop();
    }

    private void setupAnswerViews(final View view) {
        // Nothing is set up without a context or a current pair.
        if (getContext() == null || currentPair == null) return;

        final boolean isSimilarCoreLanguage = AppUtils.isSimilarLanguage(getContext());

        ImageViewer image = view.findViewById(ViewIds.words_choose_phrases_IVimage);
        TextView tv = (TextViewCustom) view.findViewById(ViewIds.words_choose_phrases_TVquestion);

        firstTextView = view.findViewById(ViewIds.words_choose_phrases_TVanswer1);
        secondTextView = view.findViewById(ViewIds.words_choose_phrases_TVanswer2);

        ImageView play = view.findViewById(ViewIds.word_choose_IVpicPlay);
        play.setBackground(ContextCompat.getDrawable(getContext(), getHintIconRes(0)));

        // The first argument is false only for gameType 10; an animation flag of 1 passes 500L and
        // any other value passes 0L.
        image.showImageFor(gameType != 10, mode, appId, currentPair.getImageID(), currentPair.getAnimation() == 1 ? 500L : 0L);

        // The question line stays empty when isSimilarLanguage is true.
        String coreWord = isSimilarCoreLanguage ? "" : AppUtils.buildFullName(currentPair);
        tv.setText(coreWord);

        firstLayout = view.findViewById(ViewIds.words_choose_word_LLAnswer1);
        secondLayout = view.findViewById(ViewIds.words_choose_word_LLAnswer2);

        final int colorType = ResourceIds.answer_background_default;

        // With randomIndex 0 the correct answer goes into the first slot and the distractor into
        // the second.
        if (randomIndex == 0) {

            // With jump speed 1 and a transliteration present, each answer shows its
            // transliteration, then its translation in parentheses coloured with the background
            // colour hex; that part is left out for a similar language or mode 3. Otherwise only
            // the formatted label is shown.
            if (courseSettings.getJumpSpeed() == 1 && currentPair.getTransliteration() != null) {
                firstTextView.setText(AppUtils.toSpanned(formatWord(currentPair.getTransliteration()) + (isSimilarCoreLanguage || mode == 3 ? "" : "<font color=" + AppUtils.getBackgroundColorHex(getContext()) + ">  (" + formatWord(AppUtils.buildLabel(currentPair)) + ") </font>")));
                secondTextView.setText(AppUtils.toSpanned(formatWord(wrongWords.get(0).getSource()) + (isSimilarCoreLanguage || mode == 3 ? "" : "<font color=" + AppUtils.getBackgroundColorHex(getContext()) + ">  (" + formatWord(AppUtils.getPresentationTranslation(getContext(), mode, wrongWords.get(0).getIndex())) + ") </font>")));
            } else {
                firstTextView.setText(formatWord(AppUtils.buildLabel(currentPair)));
                if (wrongWords != null && wrongWords.size() > 0) {
                    secondTextView.setText(formatWord(AppUtils.getPresentationTranslation(getContext(), mode, wrongWords.get(0).getIndex())));
                }
            }

            // The tag marks which text view holds the correct answer, so it follows randomIndex.
            firstTextView.setTag("test_correct_choose");
        } else {

            // Same as the branch above with the two slots swapped.
            if (courseSettings.getJumpSpeed() == 1 && currentPair.getTransliteration() != null) {
                firstTextView.setText(AppUtils.toSpanned(formatWord(wrongWords.get(0).getSource()) + (isSimilarCoreLanguage || mode == 3 ? "" : "<font color=" + AppUtils.getBackgroundColorHex(getContext()) + ">  (" + formatWord(AppUtils.getPresentationTranslation(getContext(), mode, wrongWords.get(0).getIndex())) + ") </font>")));
                secondTextView.setText(AppUtils.toSpanned(formatWord(currentPair.getTransliteration()) + (isSimilarCoreLanguage || mode == 3 ? "" : "<font color=" + AppUtils.getBackgroundColorHex(getContext()) + ">  (" + formatWord(AppUtils.buildLabel(currentPair)) + ") </font>")));
            } else {
                if (wrongWords != null && wrongWords.size() > 0) {
                    firstTextView.setText(formatWord(AppUtils.getPresentationTranslation(getContext(), mode, wrongWords.get(0).getIndex())));
                }
                secondTextView.setText(formatWord(AppUtils.buildLabel(currentPair)));
            }

            secondTextView.setTag("test_correct_choose");
        }

        // After recreation with answerGame 0, meaning a wrong tap was made, the distractor slot is
        // painted wrong again. For example, randomIndex 1 means the first slot holds the
        // distractor, so the first layout gets the wrong background.
        firstLayout.setBackground(ContextCompat.getDrawable(getContext(), answerGame == 0 && randomIndex == 1 ? ResourceIds.answer_background_wrong : colorType));

        secondLayout.setBackground(ContextCompat.getDrawable(getContext(), answerGame == 0 && randomIndex == 0 ? ResourceIds.answer_background_wrong : colorType));

        // The third argument is true only for the slot that holds the correct answer.
        bindAnswerClick(firstLayout, firstTextView, randomIndex == 0);
        bindAnswerClick(secondLayout, secondTextView, randomIndex == 1);

        // The code passed to consumeFirstHint is 208 in mode 2 and 302 otherwise.
        int trackingCode = mode == 2 ? 208 : 302;

        // Only game types other than 11 and 14 get the hint button and the tutorial; for 11 and 14
        // the button is removed from the layout.
        if (gameType != 11 && gameType != 14) {
            new AlphaTouchListener(play, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View mView) {
                    // The hint resolves the round only while it is still open and consumeFirstHint
                    // returns true. An earlier wrong tap keeps answerGame at 0; otherwise it
                    // becomes 2.
                    if (pendingAnswer && consumeFirstHint(trackingCode)) {
                        pendingAnswer = false;

                        applyAnswerText(isSimilarCoreLanguage, firstLayout, secondLayout);
                        answerGame = answerGame != 0 ? 2 : answerGame;
                        closeTutorial(2);
                        ((wpActivity) activityRef.get()).stopAudioSequence(1);

                        refreshAnswersPlayAndImageStatus();
                    }

                    return false;
                }
            });
        } else {
            play.setVisibility(View.GONE);
        }

        if (gameType != 11 && gameType != 14) {
            // The tutorial points at the layout that holds the correct answer.
            showTutorialWithTarget(randomIndex == 0 ? firstLayout : secondLayout, tv, true);
        }
    }

    /**
     * A tap counts as a miss only when the text does not match and isFirstChoice is false, so the
     * slot passed true always counts as correct.
     */
    public final void bindAnswerClick(final LinearLayout layout, final TextViewCustom textView, final boolean isFirstChoice) {
        new AlphaTouchListener(layout, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View mView) {
                // A choice counts as correct when its text equals the formatted learn word, ignoring
                // case. A distractor that only contains the learn word in a longer text is a miss.
                boolean ok = textView.getText().toString().equalsIgnoreCase(formatWord(currentPair.getLearnWord()));
                if (pendingAnswer) {
                    // A miss sets answerGame to 0 and paints only this slot, while pendingAnswer
                    // stays true so the other slot can still be tapped. For example, a wrong tap
                    // followed by a correct tap leaves answerGame at 0, because the correct branch
                    // does not reset it.
                    if ((!ok && !isFirstChoice)) {
                        ((wpActivity) activityRef.get()).stopAudioSequence(0);
                        answerGame = 0;
                        applyBackground(layout, ResourceIds.answer_background_wrong);

                    } else {
                        ((wpActivity) activityRef.get()).stopAudioSequence(1);
                        applyBackground(layout, ResourceIds.answer_background_correct);
                        pendingAnswer = false;

                        // The tapped slot is rewritten with the unformatted label, plus the
                        // transliteration when shown, replacing the formatted text it had.
                        if (courseSettings.getJumpSpeed() == 1 && currentPair.getTransliteration() != null) {
                            textView.setText(AppUtils.toSpanned((currentPair.getTransliteration() + (AppUtils.isSimilarLanguage(getContext()) || mode == 3 ? "" : "<font color=" + AppUtils.getBackgroundColorHex(getContext()) + ">  (" + AppUtils.buildLabel(currentPair) + ") </font>"))));
                        } else {
                            textView.setText(AppUtils.buildLabel(currentPair));
                        }

                        closeTutorial(1);

                        refreshAnswersPlayAndImageStatus();
                    }
                }
                return false;
            }
        });
    }

    /**
     * Calls stripEdgeSyllables with the course's jump speed, and with the app language id and
     * stageId as the two candidate language ids.
     */
    public final String formatWord(String word) {
        return stripEdgeSyllables(getContext(), mode, courseSettings.getJumpSpeed(), AppUtils.getLanguageId(getContext()), stageId, word);
    }

    // drops a leading or trailing sign that the language lists
    public final String stripEdgeSyllables(Context context, int mode, int jumpSpeed, int mainId, int secondaryId, String value) {
        // Null becomes an empty string, so callers can pass missing values straight to setText.
        if (value == null) {
            return "";
        }

        // Jump speed 1 uses the sign list of mainId; any other speed uses that of secondaryId.
        int langId = jumpSpeed == 1 ? mainId : secondaryId;
        // Mode 2 and strings shorter than two characters are returned unchanged.
        if (mode == 2 || value.length() < 2) {
            return value;
        }

        ArrayList<String> segments = AppUtils.getEndSignList(context, langId);
        if (segments.size() > 0) {
            // At most one sign is dropped at each end. The length check above leaves at least one
            // character after the first cut, so the last-character lookup stays in range. For
            // example, with a list holding ¿ and ?, the value ¿Qué? becomes Qué, and a
            // two-character value made of two listed signs becomes empty.
            if (segments.contains(value.substring(0, 1))) {
                value = value.substring(1);
            }
            if (segments.contains(value.substring(value.length() - 1))) {
                value = value.substring(0, value.length() - 1);
            }
        }
        return value;
    }

    /**
     * Resolves the round from the IntValueHolder event as not answered: the correct answer is
     * revealed and answerGame is set to 0 whatever it was before.
     */
    private void onAnswerAccepted() {
        if (pendingAnswer) {
            pendingAnswer = false;
            applyAnswerText(AppUtils.isSimilarLanguage(getContext()), firstLayout, secondLayout);
            answerGame = 0;
            closeTutorial(0);
            ((wpActivity) activityRef.get()).stopAudioSequence(1);
            refreshAnswersPlayAndImageStatus();
        }
    }

    /**
     * Writes the correct answer into the slot chosen by randomIndex and gives that slot's layout
     * the correct background. Callers pass the first layout, then the second, and randomIndex 1
     * switches to the second.
     */
    public final void applyAnswerText(boolean isSimilarCoreLanguage, LinearLayout targetLayout, LinearLayout alternateLayout) {
        if (randomIndex == 0) {
            if (courseSettings.getJumpSpeed() == 1 && currentPair.getTransliteration() != null) {
                firstTextView.setText(AppUtils.toSpanned((currentPair.getTransliteration() + (isSimilarCoreLanguage || mode == 3 ? "" : "<font color=" + AppUtils.getBackgroundColorHex(getContext()) + ">  (" + AppUtils.buildLabel(currentPair) + ") </font>"))));
            } else {
                firstTextView.setText(AppUtils.buildLabel(currentPair));
            }
        } else {
            if (courseSettings.getJumpSpeed() == 1 && currentPair.getTransliteration() != null) {
                secondTextView.setText(AppUtils.toSpanned((currentPair.getTransliteration() + (isSimilarCoreLanguage || mode == 3 ? "" : "<font color=" + AppUtils.getBackgroundColorHex(getContext()) + ">  (" + AppUtils.buildLabel(currentPair) + ") </font>"))));
            } else {
                secondTextView.setText(AppUtils.buildLabel(currentPair));
            }
            targetLayout = alternateLayout;
        }

        applyBackground(targetLayout, ResourceIds.answer_background_correct);
        // Also clears pendingAnswer, which the callers have already cleared.
        pendingAnswer = false;
    }

    private void refreshAnswersPlayAndImageStatus() {
        // Reports answerGame to launchExample, then plays the word's sound; the sound's duration,
        // the learn word and answerGame set the delay passed to scheduleEndGame.
        launchExample(circleGameId, appId, currentPair.getProgressID(), answerGame);

        long duration = ((wpActivity) activityRef.get()).playAudioWithDefault(mode, currentPair.getSoundID(), false, 500L).getDuration();
        scheduleEndGame(AppUtils.computeSoundDuration(getContext(), duration, currentPair.getLearnWord(), answerGame));
    }
}

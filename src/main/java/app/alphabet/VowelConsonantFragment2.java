/*
 * Runs one vowel-or-consonant round: it draws the current letter's strokes, plays its lesson sound
 * unless the view is being recreated, and wires two answer buttons, a back view that spends a
 * hint, and a hint button that replays the sound. setupViews picks the correct button from the
 * item type, tags it and points the tutorial at it, then setupAnswerButton attaches the scoring
 * listeners. The shared clickEnabled flag gates every scoring tap and is cleared once a correct
 * answer or a hint ends the round, so later taps score nothing. onViewCreated drives setup and
 * onDestroyView releases the drawing view.
 */
package app.alphabet;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;
import achievements.ValueHolder;
import app.learning.MediaRepository;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.svg.CustomSvgView;
import com.google.firebase.perf.metrics.Trace;

import tracing.PerformanceTracer;

public class VowelConsonantFragment2 extends AbcGameFragment {

    public CustomSvgView svgView;

    public void setupViews(final View view, boolean isRestoredState) {

        // Setup needs a context for stroke loading and resources; without one nothing is wired and
        // svgView is not assigned.
        if (getContext() == null) return;
        MediaRepository mediaRepository = new MediaRepository();

        svgView = view.findViewById(ViewIds.letterSvg);
        View lottieBack = view.findViewById(ViewIds.lottieBack);


        final View correctView;
        final View vowelView;
        final View wrongView;

        vowelView = view.findViewById(ViewIds.vowelButton);
        wrongView = view.findViewById(ViewIds.consonantButton);
        View hintView = view.findViewById(ViewIds.hintButton);

        TextView vowels = view.findViewById(ViewIds.vowelText);
        TextView consonants = view.findViewById(ViewIds.consonantText);


        // Both stroke sets are loaded for the current item's id, one under the "c" key and one
        // under "s", and handed to the SVG view before refreshView redraws it.
        svgView.shapeDraw(mediaRepository.loadStrokes(getContext(), gameData.getCurrentItem().getId(), "c"),
                mediaRepository.loadStrokes(getContext(), gameData.getCurrentItem().getId(), "s"));

        svgView.refreshView();

        // A non-null saved state means the fragment is being recreated, so the lesson sound is not
        // started again; on first creation it starts with a 1000L argument.
        if (!isRestoredState) {
            activity.startLessonSound(gameData.getCurrentItem().getId(), 1000L);
        }

        // Example: an item typed "Vowel" selects the vowel button, because the check ignores case;
        // any other type selects the consonant button.
        correctView = gameData.getCurrentItem().getType().equalsIgnoreCase("vowel") ? vowelView : wrongView;
        correctView.setTag("alphabet_correct_btn");

        // Each button compares the item type with its own label; the consonant button gets any
        // non-vowel type as "cons", so it matches whenever it was chosen as correctView above.
        setupAnswerButton(vowelView, gameData.getCurrentItem().getType(), "vowel");
        setupAnswerButton(wrongView, gameData.getCurrentItem().getType().equalsIgnoreCase("vowel") ? "vowel" : "cons", "cons");

        vowels.setText(getResources().getString(ResourceIds2.vowelsTitle));
        consonants.setText(getResources().getString(ResourceIds2.consonantsTitle));

        // The tutorial pointer goes to the same button that was chosen as correct above.
        if (gameData.getCurrentItem().getType().equalsIgnoreCase("vowel"))
            showTutorialOnView(vowelView, true);
        else
            showTutorialOnView(wrongView, true);


        // Tapping the back view while clicks are allowed and consumeHint() returns true answers
        // for the player: the correct button is highlighted, the answer is scored with 2 instead
        // of the 1 an answer button passes, and the round ends.
        new AlphaTouchListener(lottieBack, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {

                if (clickEnabled && consumeHint()) {
                    animateBackgroundTransition(correctView, ResourceIds.answerBackground, ResourceIds.answerCorrect, false);
                    handleCorrectAnswer(gameData.getCurrentItem().getId(), 2);
                    endGameNow(128);
                    // Clearing the flag after scoring stops any button from scoring the same item
                    // again while the end of the round is pending.
                    clickEnabled = false;
                }

                return false;
            }
        });

        new AlphaTouchListener(hintView, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View clickedView) {
                // The hint button posts a ValueHolder(1) event, restarts the lesson sound with 0L
                // and shows the returned duration in the hint time view; clickEnabled does not
                // gate it.
                EventBus.getDefault().post(new ValueHolder(1));
                TextView time = view.findViewById(ViewIds.hintTime);

                long storedTime = activity.startLessonSound(gameData.getCurrentItem().getId(), 0L).getDuration();

                AppUtils.setTimeText(getContext(), time, ColorRes.hintTimeColor, ColorRes.hintTimeAlertColor, storedTime);
                return false;
            }
        });

    }

    /**
     * Attaches the scoring listener to one answer button. A tap only counts while clickEnabled is
     * true; if currentType matches buttonType (case ignored), the button is coloured correct, the
     * answer is scored with 1 and the round ends. A mismatch colours it wrong and reports a wrong
     * answer but leaves clicks enabled, so the player can try again.
     */
    public final void setupAnswerButton(final View button, final String currentType, final String buttonType) {
        new AlphaTouchListener(button, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                if (clickEnabled) {
                    if (currentType.equalsIgnoreCase(buttonType)) {
                        animateBackgroundTransition(button, ResourceIds.answerBackground, ResourceIds.answerCorrect, false);
                        handleCorrectAnswer(gameData.getCurrentItem().getId(), 1);
                        endGameNow(128);
                        clickEnabled = false;
                    } else {
                        animateBackgroundTransition(button, ResourceIds.answerBackground, ResourceIds.answerWrong, false);
                        handleWrongAnswer(gameData.getCurrentItem().getId());
                    }
                }

                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentVowelConsonant, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // svgView is only assigned in setupViews, so it is still null when setup was skipped.
        if (svgView != null) {
            svgView.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ScreenTracker tracker = new ScreenTracker();
        tracker.logScreenView(getActivity(), "screen_alphabet_vowel_consonant");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The trace starts before super.onViewCreated and stops after binding, so its span covers
        // the whole view setup.
        Trace trace = PerformanceTracer.startTrace("AbcVowelConsonant");
        super.onViewCreated(view, savedInstanceState);

        // Without arguments the views are left unbound; isRestored suppresses the opening sound on
        // recreation.
        if (getContext() != null && getArguments() != null) {
            boolean isRestored = (savedInstanceState != null);
            setupViews(view, isRestored);
            helper.bindLetterViews(getContext(), view, gameData.getCurrentLetter());
        }
        trace.stop();
    }
}

/*
 * Runs a two-option quiz for one rule word. The learner picks the option whose text equals the
 * word, ignoring case; the other option is a second word returned by the media repository.
 * onViewCreated either restores the other word and the side choice from the saved bundle or picks
 * them fresh. setupViews then fills the views, draws a mark icon over part of the big word through
 * showWordImage, and once layout is measured rearranges constraints if the views don't fit. It
 * also wires the two option taps and the speaker hint, and every correct path ends through
 * finishGame with code 102. The three saved fields are the only state this class keeps across
 * recreation; the rest comes from BaseGameFragment.
 */
package app.rules;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.learning.MediaRepository;
import app.learning.PhonemeFormatter;
import app.resources.DimenRes;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import tracing.PerformanceTracer;

import model2.HighlightedText;
import model2.LessonInfo;

import java.util.Random;

public class RulesChooseWordFragment extends BaseGameFragment {
    public Context context;
    public View rootView;
    public LinearLayout leftLayout, rightLayout;
    /**
     * Id and text of the second option. They stay 0 and empty when no other word is found, and
     * they go through the saved-state bundle so that recreation keeps the same pair.
     */
    public int wrongWordId = 0;
    public String wrongWord = "";
    /**
     * A value of 1 puts the correct word on the left and 2 puts it on the right. It is 0 only
     * until onViewCreated picks or restores it; with 0 neither option text is set, and the hint
     * highlights the right side.
     */
    public int randomId = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated without attaching it, because the fragment manager adds it to the
        // container itself.
        return inflater.inflate(ResourceIdsMain.fragmentRulesChooseWord, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        ScreenTracker mScreenTracker = new ScreenTracker();
        // A screen view is logged on every resume, so returning to this screen counts again.
        mScreenTracker.logScreenView(getActivity(), "screen_alpha_rules_choose_words");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read back in onViewCreated. With a mismatched key, getInt
        // yields 0 and getString yields null.
        outState.putInt("wrongWordID", wrongWordId);
        outState.putString("WrongWord", wrongWord);
        outState.putInt("randomId", randomId);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        // The trace covers restoring or choosing the pair plus building all views, and it is
        // stopped only after setupViews returns.
        Trace t = PerformanceTracer.startTrace("RulesChooseWord");
        super.onViewCreated(view, savedInstanceState);

        // setupViews and showWordImage read both fields, so they must be set before setupViews
        // runs.
        context = getActivity();
        rootView = view;

        if (savedInstanceState != null) {
            wrongWordId = savedInstanceState.getInt("wrongWordID");
            wrongWord = savedInstanceState.getString("WrongWord");
            // Restoring keeps the same wrong word and the same side after recreation instead of
            // drawing a new pair.
            randomId = savedInstanceState.getInt("randomId", 0);
        } else {
            // picking another word to offer as the wrong option
            String[] wordFound = new MediaRepository().findPhonemeWord(context, ruleId, word, wordId, imagePath, audioPath);

            // The result carries the id as text at index 0 and the word at index 1, and parseInt
            // throws if index 0 is not a decimal integer. A null result leaves the second option
            // empty.
            if (wordFound != null) {
                wrongWord = wordFound[1];
                wrongWordId = Integer.parseInt(wordFound[0]);
            }

            // choosing on which side the correct word is shown
            randomId = new Random().nextInt(2) + 1;
        }

        setupViews();
        t.stop();
    }

    public void setupViews() {
        // The answer block is hidden at the start, and this class never makes it visible again.
        LinearLayout mAnswerBlock = rootView.findViewById(ViewIds.answerBlock);
        mAnswerBlock.setVisibility(View.INVISIBLE);

        TextViewCustom tvSmallWord = rootView.findViewById(ViewIds.smallWord);
        TextViewCustom tvBigWord = rootView.findViewById(ViewIds.bigWord);
        TextView tvTranscription = rootView.findViewById(ViewIds.transcription);
        TextViewCustom firstOptionText = rootView.findViewById(ViewIds.firstOptionText);
        TextViewCustom secondOptionText = rootView.findViewById(ViewIds.secondOptionText);
        ImageView ivSpeaker = rootView.findViewById(ViewIds.speakerButton);

        View fourthView = rootView.findViewById(ViewIds.fourthView);
        View fifthView = rootView.findViewById(ViewIds.fifthView);
        View sixthView = rootView.findViewById(ViewIds.sixthView);

        leftLayout = rootView.findViewById(ViewIds.leftOption);
        rightLayout = rootView.findViewById(ViewIds.rightOption);

        // The word's sound markup is shown as the text that the formatter makes of it.
        HighlightedText transcription = new PhonemeFormatter().createSegmentation(imagePath, audioPath);
        // When no segmentation is produced, the raw audioPath string is shown between the slashes
        // instead.
        tvTranscription.setText("/" + (transcription == null ? audioPath : transcription.text) + "/");
        // Only the big word is used here. The small word is INVISIBLE rather than GONE, so it
        // still keeps its space in the layout.
        tvBigWord.setVisibility(View.VISIBLE);
        tvSmallWord.setVisibility(View.INVISIBLE);

        PhonemeFormatter phonemeFormatter = new PhonemeFormatter(context);
        // The stress pattern is parsed from imagePath. A null result, or one without text, makes
        // showWordImage leave the big word untouched.
        LessonInfo imLessonInfo = phonemeFormatter.parseStressPattern(imagePath);

        showWordImage(context, rootView, tvBigWord, imLessonInfo);

        // The correct side is chosen by randomId, but the tap handlers decide correctness by
        // comparing the option text with the word, ignoring case.
        if (randomId == 1) {
            firstOptionText.setText(word);
            secondOptionText.setText(wrongWord);
            // The tutorial pointer goes to whichever side holds the correct word.
            showTutorialWithTarget(leftLayout, tvBigWord, true);
        } else if (randomId == 2) {
            firstOptionText.setText(wrongWord);
            secondOptionText.setText(word);
            showTutorialWithTarget(rightLayout, tvBigWord, true);
        }

        // Measured heights exist only after a layout pass, so the fit check runs from a global
        // layout listener rather than directly here.
        getRootView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // The listener removes itself first, so the check runs once. Without this, every
                // later layout, including the one caused by the constraint change below, would run
                // it again.
                getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // getContext is checked because the callback can arrive after the fragment has
                // detached, and getResources throws in that state.
                if (fourthView != null && getContext() != null && fifthView != null && sixthView != null) {
                    int topVeranda = getResources().getDimensionPixelSize(DimenRes.topVeranda);
                    int bottomVeranda = getResources().getDimensionPixelSize(DimenRes.bottomVeranda);
                    int topMediumText = getResources().getDimensionPixelSize(DimenRes.topMediumText);

                    // Available height is the root height minus three fixed dimensions. For
                    // example, a 1000 px root with 100, 80 and 60 px dimensions leaves 760 px.
                    // Views of 300, 250 and 250 px need 800 px and don't fit, so the constraints
                    // change.
                    int newHeight = getRootView().getMeasuredHeight() - (topVeranda + bottomVeranda + topMediumText);
                    int oldHeight = fourthView.getMeasuredHeight() + fifthView.getMeasuredHeight() + sixthView.getMeasuredHeight();

                    if (newHeight < oldHeight) {// the three views don't fit into the available height
                        if (fourthView.getLayoutParams() instanceof ConstraintLayout.LayoutParams) {
                            ConstraintLayout.LayoutParams paramsFourth = (ConstraintLayout.LayoutParams) fourthView.getLayoutParams();
                            // The fourth view is re-anchored so that its bottom sits on the fifth
                            // view's top.
                            paramsFourth.bottomToTop = ViewIds.fifthView;
                            fourthView.setLayoutParams(paramsFourth);
                        }

                        if (fifthView.getLayoutParams() instanceof ConstraintLayout.LayoutParams) {
                            ConstraintLayout.LayoutParams paramsFifth = (ConstraintLayout.LayoutParams) fifthView.getLayoutParams();
                            // A value of -1 is ConstraintLayout's unset value, so the fifth view
                            // drops its top-to-bottom anchor.
                            paramsFifth.topToBottom = -1;
                            fifthView.setLayoutParams(paramsFifth);
                        }
                    }
                }
            }
        });

        // Each option judges correctness from its own displayed text, so it works whichever side
        // randomId chose. If the wrong word equals the correct one ignoring case, both sides count
        // as correct.
        new AlphaTouchListener(leftLayout, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                if (touchEnabled) {
                    if (firstOptionText.getText().toString().equalsIgnoreCase(word)) {
                        PhonemeFormatter phonemeFormatter = new PhonemeFormatter();
                        HighlightedText segmentation = phonemeFormatter.createSegmentation(imagePath, audioPath);
                        // The correct option's text is replaced by the segmentation's bold markup
                        // when a segmentation exists. The left side uses setTextHtml, while the
                        // right side converts through AppUtils.toSpanned.
                        if (segmentation != null) firstOptionText.setTextHtml(segmentation.buildBoldText());

                        animateOptionBackground(getLeftLayout(), ResourceIds.optionBackground, ResourceIds.optionCorrectBackground, false);
                        // Answer code 1 marks a direct correct choice; the speaker hint saves code
                        // 2 instead.
                        saveAnswer(wordId, 1);
                        // finishGame receives the duration of the word's playback, which is
                        // started here with a 500 ms argument.
                        finishGame(102, playWord(wordId, false, 500L).getDuration());
                    } else {
                        animateOptionBackground(getLeftLayout(), ResourceIds.optionBackground, ResourceIds.optionWrongBackground, false);
                        // A wrong tap colours the option with the wrong background and passes the
                        // correct word's id, not the wrong word's id, to onWrongAnswer.
                        onWrongAnswer(wordId);
                    }
                }

                return false;
            }
        });

        // This follows the same flow as the left option, but it reads the second option's text and
        // animates the right layout.
        new AlphaTouchListener(rightLayout, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                if (touchEnabled) {
                    if (secondOptionText.getText().toString().equalsIgnoreCase(word)) {
                        PhonemeFormatter phonemeFormatter = new PhonemeFormatter();
                        HighlightedText segmentation = phonemeFormatter.createSegmentation(imagePath, audioPath);
                        if (segmentation != null) secondOptionText.setText(AppUtils.toSpanned(segmentation.buildBoldText()));

                        animateOptionBackground(getRightLayout(), ResourceIds.optionBackground, ResourceIds.optionCorrectBackground, false);
                        saveAnswer(wordId, 1);
                        finishGame(102, playWord(wordId, false, 500L).getDuration());
                    } else {
                        animateOptionBackground(getRightLayout(), ResourceIds.optionBackground, ResourceIds.optionWrongBackground, false);
                        onWrongAnswer(wordId);
                    }
                }

                return false;
            }
        });

        new AlphaTouchListener(ivSpeaker, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                // The hint needs both touchEnabled and canUseHint. It reveals the correct side and
                // ends the game at once, without any option being tapped.
                if (touchEnabled && canUseHint()) {
                    // randomId 1 highlights the left side; any other value, including 0,
                    // highlights the right side.
                    animateOptionBackground(randomId == 1 ? getLeftLayout() : getRightLayout(), ResourceIds.optionBackground, ResourceIds.optionCorrectBackground, false);
                    // Answer code 2 records that the word was answered through the hint.
                    saveAnswer(wordId, 2);
                    finishGame(102, playWord(wordId, false, 500L).getDuration());
                }

                return false;
            }
        });
    }

    /**
     * Places one square mark icon above the marked span of the big word, using the TextView's own
     * paint so that offsets match the drawn text. With a null lInf or null text nothing changes.
     * With markType 0 or below, the text is set but no icon is added.
     */
    public void showWordImage(Context context, View rootView, TextView word, LessonInfo lInf) {
        if (lInf != null && lInf.getText() != null) {
            String textValue = lInf.getText();
            int type = lInf.getMarkType();
            int leftPositon = lInf.getStartIndex();
            int rightPosition = lInf.getEndIndex();
            float imWidth = 0;
            int imHeight = 0;
            float leftOffset = 0, topOffset = 0;

            word.setMaxLines(1);
            word.setText(textValue);

            if (type > 0) {
                Rect boundsLeft = new Rect();
                Rect boundsLetter = new Rect();

                Paint textPaint = word.getPaint();

                // A leading '-' moves both indices one place right; for example, start 1 and end 3
                // become 2 and 4.
                if (textValue.charAt(0) == '-') {
                    leftPositon++;
                    rightPosition++;
                }

                // leftOffset starts at the drawn width of the text before the span, including the
                // bounds' left bearing.
                if (leftPositon > 0) {
                    String lstText = textValue.substring(0, leftPositon);
                    textPaint.getTextBounds(textValue, 0, lstText.length(), boundsLeft);
                    leftOffset += boundsLeft.left + boundsLeft.width();
                }

                String selLetter = textValue.substring(leftPositon, rightPosition);
                Paint letterPaint = word.getPaint();

                letterPaint.getTextBounds(textValue, leftPositon, selLetter.length() + leftPositon, boundsLetter);
                // The icon's side is the average width of one letter in the span. For example, a
                // 3-letter span 60 px wide gives a 20 x 20 icon.
                imWidth = (float) boundsLetter.width() / selLetter.length();
                imHeight = (int) imWidth;

                leftOffset += boundsLetter.left;
                float halfText = boundsLetter.width() / 2f;
                float halfIcon = imWidth / 2f;
                // Adding half the span width minus half the icon width centres the icon over the
                // span. In the example above, that is 30 - 10 = 20 px more.
                float diffHor = halfText - halfIcon;

                leftOffset += diffHor;

                RelativeLayout l = rootView.findViewById(ViewIds.wordImageContainer);

                ViewGroup.MarginLayoutParams marginParams = (RelativeLayout.LayoutParams) l.getLayoutParams();

                Paint.FontMetrics fm = letterPaint.getFontMetrics();
                // The container's bottom margin is set to minus the gap between the font's top and
                // its ascent, which pulls the container down by that gap. Each value is truncated
                // to an int before the subtraction.
                marginParams.setMargins(0, 0, 0, -((int) Math.abs(fm.top) - (int) Math.abs(fm.ascent)));

                l.setLayoutParams(marginParams);

                ImageView speakerView = new ImageView(context);

                speakerView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                // Type 1 shows the primary mark and type 2 the secondary one. Any other positive
                // type adds an icon view with no image.
                if (type == 1) {
                    speakerView.setImageResource(ResourceIds.primaryMarkIcon);
                } else if (type == 2) {
                    speakerView.setImageResource(ResourceIds.secondaryMarkIcon);
                }

                // The tag is position plus 800, so each page's icon can be found by tag.
                speakerView.setTag(position + 800);
                // Adding the view with the computed size first means the getLayoutParams call
                // below returns RelativeLayout params that accept margins.
                l.addView(speakerView, (int) imWidth, imHeight);

                ViewGroup.MarginLayoutParams margins = (RelativeLayout.LayoutParams) speakerView.getLayoutParams();
                // topOffset is never changed from 0, so only the horizontal position is actually
                // set.
                margins.setMargins((Math.round(leftOffset)), (int) (topOffset), 0, 0);

                speakerView.setLayoutParams(margins);
            }
        }
    }

    /**
     * These getters let the anonymous listeners reach the fields that setupViews assigns.
     */
    private View getRootView() {
        return rootView;
    }

    private LinearLayout getLeftLayout() {
        return leftLayout;
    }

    private LinearLayout getRightLayout() {
        return rightLayout;
    }
}

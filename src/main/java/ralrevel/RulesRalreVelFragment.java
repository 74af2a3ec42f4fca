/*
 * Shows one page of a pronunciation-rule lesson: a word, its phonetic form, rule text with drawn
 * markers, buttons that ask the host RulesActivity to play audio, and a microphone that checks
 * spoken attempts against an expected word. onViewCreated reads an ItemDetails from the arguments,
 * restores the spoken-word list and flags from saved state, and hands everything to bindRulesView,
 * which wires the views and draws the markers. SpeechController callbacks drive the microphone:
 * onReady shows the overlay and dims the other buttons, while onResult, onFinished and onFailure
 * hide it again. setMenuVisibility and a delayed runnable share wordPronounced and menuVisible so
 * the page's audio is requested once each time the page becomes visible. Counter events, received
 * only between onStart and onStop, let pages keep the phrase/phonetic display in step and start or
 * stop recognition for a matching item.
 */
package ralrevel;

import achievements.AlphaTouchListener;
import achievements.LocaleRegistry;
import achievements.SpeechController;
import achievements.ValueHolder;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import animation.AnimDirection;
import animation.AnimationKit;
import animation.AnimationSpec;

import app.adapters3.ColoredLabelAdapter;
import app.dialog.MessageDialog2;
import app.dialog.ConfirmDialog;
import app.learning.PhonemeFormatter;
import app.model3.ScoreState;
import app.quiz.TutorialInfoFragment;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.fragments.appGames.alphabet_games.utils.BeginRule;
import com.norvotix.fragments.appGames.alphabet_games.utils.EndRule;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.speechMicView;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import model.Counter;

import model2.HighlightedText;
import model2.ItemDetails;
import model2.KeyList;
import model2.LessonInfo;
import model2.WordCard;
import model2.WordItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import overlays.HighlightAnimator;

import tracing.PerformanceTracer;

import res.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Implements SpeechController.ResultListener so the controller built in onViewCreated reports
 * readiness, results, end and failure straight back to this page.
 */
public class RulesRalreVelFragment extends Fragment implements SpeechController.ResultListener {

    /**
     * Word and highlight range for the translation line; when it or its word is null,
     * drawPronunciationMarks clears that line and draws no dot.
     */
    private LessonInfo pronunciationInfo;
    /**
     * Set once this page's automatic audio has been requested and cleared when the page is hidden,
     * so the audio plays once per showing; it is saved and restored across recreation.
     */
    private boolean wordPronounced;
    private LinearLayout footerLayout;
    private ViewGroup wordListContainer;
    /**
     * True while the list of recognized words is shown; it decides the list's visibility when
     * views are bound and is saved across recreation.
     */
    private boolean listSpeaking;
    /**
     * Last value given to setMenuVisibility, read by the delayed runnable in onViewCreated.
     */
    private boolean menuVisible;
    private String mainWord;
    private String titleText;
    private String secondaryText;
    /**
     * Defaults to empty so the "∅" check and the slash wrapping in bindRulesView have a string
     * when no ItemDetails is supplied.
     */
    private String phoneticText = "";
    private String extraText = "";
    /**
     * Rule-title highlight; a start of -1 means no mark is drawn over the title.
     */
    private WordCard highlightInfo;
    /**
     * Compared, trimmed and case-insensitively, with each recognition result in onResult.
     */
    private String expectedWord = "";
    /**
     * Identifies this page's item: the audio id for the word buttons and automatic playback, the
     * id carried in Counter events, and the base of the permission request code.
     */
    private int itemId;
    private RulesActivity rulesActivity;
    private SpeechController speechHelper;
    private View rootView;
    private ColoredLabelAdapter wordAdapter;
    /**
     * Audio id passed to playRecordAudio by the phonetic speak button, separate from itemId.
     */
    private int stepIndex = 0;
    /**
     * Set in onDestroyView; the mic helpers check it so late speech callbacks do not touch a
     * torn-down view.
     */
    private boolean destroyed;
    /**
     * Keeps the "voice off" message from being stacked; reset when that dialog closes.
     */
    private boolean dialogShown;
    /**
     * Recognized words, newest first; the same list object backs wordAdapter and is saved as a
     * KeyList.
     */
    private ArrayList spokenWords;
    private ItemDetails rulesData;

    @Override
    public void onStart()
    {
        super.onStart();
        // The check keeps a repeated onStart from registering twice, which EventBus rejects with
        // an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Counter events are only delivered while the fragment is started.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_dictionary_main, container, false);
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        // The trace spans all setup below and is stopped at the end whether or not arguments were
        // present.
        Trace ruleLearnTrace = PerformanceTracer.startTrace("RulesRalreVel");
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        destroyed = false;

        speechHelper = new SpeechController();
        // Only the top recognition result is wanted, since onResult handles a single word.
        speechHelper.setMaxResults(1);
        // The recognizer language tag is looked up from the app's stored language id.
        String language = new LocaleRegistry().getLocale(AppUtils.getStoredLanguageId(getContext())).getTag();
        speechHelper.setLanguage(language);
        speechHelper.setResultListener(this);

        // Without arguments no data is read and bindRulesView is never called, so the page stays
        // as inflated.
        if (getArguments() != null) {
            rulesActivity = (RulesActivity) getActivity();
            // The page position; bindRulesView adds fixed offsets to it for view tags and passes
            // it to marker drawing.
            int bucketType = getArguments().getInt("Position");
            // Keys here must match those written in onSaveInstanceState.
            if (savedInstanceState != null) {
                listSpeaking = savedInstanceState.getBoolean("listSpeakState");
                KeyList spokenWordsWrapper = (KeyList) savedInstanceState.getSerializable("list_words_speak");
                if (spokenWordsWrapper != null) {
                    spokenWords = spokenWordsWrapper.getKeys();
                }
                wordPronounced = savedInstanceState.getBoolean("wordPron");
            }
            // All text, ids and highlight data for the page come from this one serialized object;
            // if it is absent the fields keep their defaults.
            rulesData = (ItemDetails) getArguments().getSerializable("RulesLearnObject");
            if (rulesData != null) {
                stepIndex = rulesData.getStepIndex();
                itemId = rulesData.getItemId();
                secondaryText = rulesData.getSecondaryText();
                expectedWord = rulesData.getExpectedWord();
                extraText = rulesData.getExtraText();
                titleText = rulesData.getTitleText();
                phoneticText = rulesData.getPhoneticText();
                highlightInfo = rulesData.getHighlightInfo();
                mainWord = rulesData.getMainWord();
                pronunciationInfo = rulesData.getPronunciationInfo();
            }

            // The 300 ms delay gives setMenuVisibility a chance to report visibility first; both
            // paths check and set wordPronounced, so the audio starts at most once.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After recreation (savedInstanceState not null) this runnable never replays
                    // the audio; only setMenuVisibility can.
                    if (menuVisible && !wordPronounced && savedInstanceState == null) {
                        wordPronounced = true;
                        rulesActivity.playRecordAudio(itemId, false, 1000);
                    }
                }
            }, 300);

            // Binding runs after the fields are filled because the listeners and marker drawing
            // read them.
            bindRulesView(getActivity(), view, bucketType);
        }
        ruleLearnTrace.stop();
    }

    /**
     * Any value other than 0 enables; 0 swaps the mic image to its disabled drawable and dims the
     * three other buttons to 0.6 alpha and makes them unclickable, 1 restores full alpha and
     * clickability. Each view is skipped if it is not in the layout.
     */
    private void setControlsEnabled(int enabled) {
        ImageView wordPronounceButton = rootView.findViewById(R.id.mic_button);
        View phraseTranslateButton = rootView.findViewById(R.id.phonetic_speak_button);
        View wordPronounceLargeButton = rootView.findViewById(R.id.word_speak_button);
        View addWordButton = rootView.findViewById(R.id.add_word_button);

        if (null != wordPronounceButton)
            if (enabled == 0)
                wordPronounceButton.setImageResource(R.drawable.mic_btn_disable_bg);
            else
                wordPronounceButton.setImageResource(R.drawable.mic_btn_bg);

        if (null != phraseTranslateButton)
            if (enabled == 0) {
                phraseTranslateButton.setAlpha(0.6f);
                phraseTranslateButton.setClickable(false);
            } else {
                phraseTranslateButton.setAlpha(1f);
                phraseTranslateButton.setClickable(true);
            }
        if (null != wordPronounceLargeButton)
            if (enabled == 0) {
                wordPronounceLargeButton.setAlpha(0.6f);
                wordPronounceLargeButton.setClickable(false);
            } else {
                wordPronounceLargeButton.setAlpha(1f);
                wordPronounceLargeButton.setClickable(true);
            }

        if (null != addWordButton)
            if (enabled == 0) {
                addWordButton.setAlpha(0.6f);
                addWordButton.setClickable(false);
            } else {
                addWordButton.setAlpha(1f);
                addWordButton.setClickable(true);
            }
    }

    /**
     * Starts speech recognition when hands-free mode is non-zero and a recognizer exists;
     * otherwise it shows a dialog instead of listening.
     */
    private void startRecognition(final Context context) {
        int speechEnabled = AppUtils.getHandsFreeMode(context);
        // A hands-free value of 0 leads to the "voice off" message rather than recognition.
        if (speechEnabled != 0) {
            if (speechHelper.isRecognitionAvailable(context)) {
                speechHelper.startListening(context);
            } else {
                // No speech recognizer available: offer to install the Google app
                final ConfirmDialog messageDialogGoogle = new ConfirmDialog(context);
                messageDialogGoogle.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
                    @Override
                    public boolean onPositive() {
                        try {
                            // Tries the market: URI first; if no activity handles it, the web Play
                            // Store URL is tried, and a failure there is swallowed.
                            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.google.android.googlequicksearchbox"));
                            context.startActivity(myIntent);
                        } catch (ActivityNotFoundException e) {
                            try {
                                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.google.android.googlequicksearchbox"));
                                context.startActivity(myIntent);
                            } catch (Exception x) {
                            }
                        }
                        return false;
                    }

                    @Override
                    public boolean onNegative() {
                        return false;
                    }
                });
                messageDialogGoogle.showSimple(getResources().getString(R.string.error_triple_click_title), getResources().getString(R.string.error_showInfo_title), getResources().getString(R.string.error_showInfo_ok), getResources().getString(R.string.error_showInfo_cancel), true);
            }
        } else {
            // Only one message dialog at a time; dialogShown is cleared again in onClose.
            if (!dialogShown) {
                dialogShown = true;
                MessageDialog2 messageDialog = new MessageDialog2();
                messageDialog.setOnCancelListener(new MessageDialog2.MessageDialogListener() {
                    @Override
                    public void onClose() {
                        dialogShown = false;
                    }
                });
                messageDialog.showMessage(context, getResources().getString(R.string.app_error_voues_off), getResources().getString(R.string.app_error_voues_any_method));
            }
        }
    }

    /**
     * Hides the mic overlay and re-enables the controls; it does nothing after the view is
     * destroyed or without a context, which can happen when speech callbacks arrive late.
     */
    private void stopSpeechMic(Context context) {
        if (context == null || destroyed || rootView == null) {
            return;
        }
        speechMicView speechMicView = rootView.findViewById(R.id.speech_mic_view);
        if (speechMicView != null) {
            speechMicView.hide();
            // Controls are re-enabled only when the overlay exists, matching startSpeechMic, which
            // disables them only in that case.
            setControlsEnabled(1);
        }
    }

    /**
     * Fills the page's views from the fields and attaches every touch listener; it reads
     * listSpeaking and spokenWords, so it must run after state is restored.
     */
    public void bindRulesView(Context context, View viewItem, int position) {
        final android.content.Context myContext = context;
        final int myPosition = position;
        RelativeLayout linearLayoutTranslate = viewItem.findViewById(R.id.translate_layout);
        final RelativeLayout linearLayoutPhoneticParent = viewItem.findViewById(R.id.phonetic_parent_layout);
        final TextViewCustom phrase = viewItem.findViewById(R.id.phrase_text);
        final TextViewCustom translate = viewItem.findViewById(R.id.translate_text);
        TextViewCustom phonetic = viewItem.findViewById(R.id.phonetic_text);
        final LinearLayout infoLayoutFooter = viewItem.findViewById(R.id.info_footer_layout);
        LinearLayout linearLayoutInstTitle = viewItem.findViewById(R.id.instruction_title_layout);
        final TextViewCustom textViewRuleTitle = viewItem.findViewById(R.id.rule_title_text);
        TextView textViewSubtitle = viewItem.findViewById(R.id.subtitle_text);
        final TextViewCustom textViewRuleExep = viewItem.findViewById(R.id.rule_exception_text);
        final LinearLayout linearLayoutInfo = viewItem.findViewById(R.id.info_layout);
        linearLayoutInfo.setVisibility(View.VISIBLE);
        // Tags add a fixed offset to the position per view, e.g. position 2 gives 202 for the
        // phrase, 102 for the translation and 302 for the rule title.
        phrase.setTag(myPosition + 200);
        translate.setTag(myPosition + 100);
        textViewRuleTitle.setTag(myPosition + 300);

        // Touching the instruction title swaps a TutorialInfoFragment into the info container with
        // the current show-phrase preference.
        AlphaTouchListener alphaTouchListenerIntro = new AlphaTouchListener(linearLayoutInstTitle, true);
        alphaTouchListenerIntro.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View viewItem) {
                final FragmentTransaction transaction = ((AbstractActivity) context).getSupportFragmentManager().beginTransaction();
                TutorialInfoFragment infoFragment = new TutorialInfoFragment();
                Bundle info = new Bundle();
                info.putInt("AppID", 1);
                info.putBoolean("infoIsClicked", AppPreferences.isShowRuleExp(RulesRalreVelFragment.this.getContext()));
                infoFragment.setArguments(info);
                transaction.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom);
                transaction.replace(R.id.info_fragment_container, infoFragment).commit();
                infoFragment.setSecondaryListener(new TutorialInfoFragment.ActionListener() {
                    @Override
                    public void onOptionChanged(final boolean phraseShow) {
                        AppPreferences.setShowRuleExp(RulesRalreVelFragment.this.getContext(), phraseShow);
                        // Other pages receive this Counter and apply the same display mode; this
                        // page's own handler ignores it because the item id matches, so the fade
                        // below updates it instead.
                        EventBus.getDefault().post(new Counter(3, itemId, phraseShow));
                        // Fades the translation block out over 200 ms, swaps visibilities at the
                        // end, then fades it back in over 200 ms.
                        final AlphaAnimation animationOut = new AlphaAnimation(1f, 0f);
                        animationOut.setDuration(200);
                        animationOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Same four-view toggle as in the initial binding and in
                                // onMessageEvent; the three places must stay consistent.
                                if (phraseShow) {
                                    linearLayoutPhoneticParent.setVisibility(View.INVISIBLE);
                                    phrase.setVisibility(View.VISIBLE);
                                    translate.setVisibility(View.INVISIBLE);
                                    linearLayoutInfo.setVisibility(View.INVISIBLE);
                                } else {
                                    linearLayoutPhoneticParent.setVisibility(View.VISIBLE);
                                    phrase.setVisibility(View.INVISIBLE);
                                    translate.setVisibility(View.VISIBLE);
                                    linearLayoutInfo.setVisibility(View.VISIBLE);
                                }
                                AlphaAnimation animationIn = new AlphaAnimation(0f, 1f);
                                animationIn.setDuration(200);
                                linearLayoutTranslate.startAnimation(animationIn);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        linearLayoutTranslate.startAnimation(animationOut);
                    }

                    @Override
                    public void onAction() {
                        // Posts a ScoreState before asking the host activity to show the rules for
                        // this page's data.
                        EventBus.getDefault().post(new ScoreState(1, true));
                        AbstractActivity activity = (AbstractActivity) context;
                        activity.showRules(1, rulesData);
                    }
                });
                return false;
            }
        });

        // Touching the info block forces the phonetic mode views and passes a segmentation of the
        // item's media info to a HighlightAnimator along with the page position.
        final AlphaTouchListener alphaTouchListenerSoundExp = new AlphaTouchListener(linearLayoutInfo, true);
        alphaTouchListenerSoundExp.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View viewItem) {
                linearLayoutPhoneticParent.setVisibility(View.VISIBLE);
                phrase.setVisibility(View.INVISIBLE);
                translate.setVisibility(View.VISIBLE);
                // getParentMediaInfo returns two strings; element 1 is passed first and element 0
                // second to createSegmentation.
                String[] type = AppUtils.getParentMediaInfo(context, rulesData.getItemId());
                PhonemeFormatter parser = new PhonemeFormatter();
                HighlightedText displayData = parser.createSegmentation(type[1], type[0]);
                HighlightAnimator highlightAnimator = new HighlightAnimator((AbstractActivity) context, displayData, 4, position, true, false, 0, -1, 1);
                return false;
            }
        });

        ImageView phoneticSpeakButton = viewItem.findViewById(R.id.phonetic_speak_button);
        ImageView imageViewMic = viewItem.findViewById(R.id.mic_button);
        ImageView wordSpeakButton = viewItem.findViewById(R.id.word_speak_button);
        ImageView imageViewAdd = viewItem.findViewById(R.id.add_word_button);
        footerLayout = viewItem.findViewById(R.id.footer_layout);
        wordListContainer = viewItem.findViewById(R.id.word_list_container);
        final BeginRule beginRuleRule = viewItem.findViewById(R.id.begin_rule);
        final EndRule endRuleRule = viewItem.findViewById(R.id.end_rule);
        ListView microphoneListView = viewItem.findViewById(R.id.microphone_list);

        // Both rule markers start hidden; positionRules shows at most one of them after layout.
        beginRuleRule.setVisibility(View.INVISIBLE);
        endRuleRule.setVisibility(View.INVISIBLE);

        beginRuleRule.setTag(myPosition + 400);
        endRuleRule.setTag(myPosition + 500);

        // Restored listSpeaking decides whether the recognized-words list reappears.
        if (listSpeaking) {
            wordListContainer.setVisibility(View.VISIBLE);
        } else
            wordListContainer.setVisibility(View.INVISIBLE);

        // The saved preference chooses phrase mode (phrase only) or phonetic mode (phonetic block,
        // translation and info block).
        if (AppPreferences.isShowRuleExp(getContext())) {
            linearLayoutPhoneticParent.setVisibility(View.INVISIBLE);
            phrase.setVisibility(View.VISIBLE);
            translate.setVisibility(View.INVISIBLE);
            linearLayoutInfo.setVisibility(View.INVISIBLE);
        } else {
            linearLayoutPhoneticParent.setVisibility(View.VISIBLE);
            phrase.setVisibility(View.INVISIBLE);
            translate.setVisibility(View.VISIBLE);
            linearLayoutInfo.setVisibility(View.VISIBLE);
        }

        // drawPronunciationMarks sets the translation text itself, so it is not set here.
        drawPronunciationMarks(context, viewItem, translate, pronunciationInfo, position);

        phrase.setText(AppUtils.toSpanned(mainWord));
        textViewSubtitle.setText(titleText);
        // The phonetic text is shown between slashes, e.g. "ab" becomes "/ab/".
        phonetic.setText("/" + phoneticText + "/");

        // An empty extra text removes the exception view from layout entirely (GONE) rather than
        // leaving blank space.
        if (!extraText.isEmpty()) {
            textViewRuleExep.setText(extraText);
        } else {
            textViewRuleExep.setVisibility(View.GONE);
        }

        // A list is created when nothing was restored, so the adapter and onResult always share
        // one list.
        if (spokenWords == null) {
            spokenWords = new ArrayList<>();
        }

        // The adapter holds this same list; onResult adds to it and calls notifyDataSetChanged.
        wordAdapter = new ColoredLabelAdapter(context, spokenWords);
        microphoneListView.setAdapter(wordAdapter);

        // The secondary text is trimmed before conversion; null or empty leaves the title as
        // inflated.
        if (secondaryText != null && !secondaryText.isEmpty()) {
            textViewRuleTitle.setText(AppUtils.toSpanned(secondaryText.trim()));
        }
        // Rule markers can only be placed once the title has been laid out
        endRuleRule.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the markers are positioned only once, on the first layout pass,
                // when text widths can be measured.
                endRuleRule.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Skips positioning if the fragment has lost its context or the activity is
                // finishing before layout completes.
                if (getContext() != null) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        RulesRalreVelFragment.this.positionRules(textViewRuleTitle, beginRuleRule, endRuleRule);
                    }
                }
            }
        });

        // A start of -1 means the title has no highlight mark.
        if (highlightInfo != null && highlightInfo.getStart() != -1) {
            drawHighlightMarks(context, viewItem, textViewRuleTitle, position);
        }

        // A phonetic text containing the "∅" sign gets no speak button, and the phonetic view is
        // tagged with position + 600.
        if (phoneticText.contains("∅")) {
            phoneticSpeakButton.setVisibility(View.GONE);
            phonetic.setTag(myPosition + 600);
        } else {
            AlphaTouchListener alphaTouchPhoneticWord = new AlphaTouchListener(phoneticSpeakButton, true);
            alphaTouchPhoneticWord.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View viewItem) {
                    // A ValueHolder(1) is posted before each playback request, in the same way as
                    // the other speak buttons.
                    EventBus.getDefault().post(new ValueHolder(1));
                    // Plays stepIndex, not itemId, so the phonetic sound differs from the word
                    // sound.
                    rulesActivity.playRecordAudio(stepIndex, false, 0);
                    return false;
                }
            });
        }

        // The mic is offered only when the stored language's locale is enabled; otherwise the
        // button is made invisible.
        if (new LocaleRegistry().getLocale(AppUtils.getStoredLanguageId(context)).isEnabled()) {
            final speechMicView micView = rootView.findViewById(R.id.speech_mic_view);
            if (micView != null) {
                micView.setStyle(ContextCompat.getColor(myContext, R.color.sm_color_bg_btn), ContextCompat.getColor(myContext, R.color.sm_color_bg_mic), 500);
            }

            AlphaTouchListener alphaTouchMicButton = new AlphaTouchListener(imageViewMic, true);
            alphaTouchMicButton.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View viewItem) {
                    // Without RECORD_AUDIO permission the touch only requests it; recognition does
                    // not start until the mic is touched again.
                    if (ContextCompat.checkSelfPermission(myContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        // The request code is derived from the item, e.g. itemId 7 gives 1007.
                        ActivityCompat.requestPermissions((AbstractActivity) context, new String[]{Manifest.permission.RECORD_AUDIO}, itemId + 1000);
                    } else {
                        RulesRalreVelFragment.this.startRecognition(context);
                    }
                    return false;
                }
            });
        } else {
            imageViewMic.setVisibility(View.INVISIBLE);
        }

        AlphaTouchListener alphaTouchImgButton = new AlphaTouchListener(wordSpeakButton, true);
        alphaTouchImgButton.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View viewItem) {
                EventBus.getDefault().post(new ValueHolder(1));
                // Plays the word audio immediately (delay 0), unlike the 1000 passed for automatic
                // playback.
                rulesActivity.playRecordAudio(itemId, false, 0);
                return false;
            }
        });

        AlphaTouchListener alphaTouchAddButton = new AlphaTouchListener(imageViewAdd, true);
        alphaTouchAddButton.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View viewItem) {
                EventBus.getDefault().post(new ValueHolder(1));
                // Same item and delay as the word button but with the boolean argument set to
                // true.
                rulesActivity.playRecordAudio(itemId, true, 0);
                return false;
            }
        });

        // Touching the footer info closes the recognized-words list when it is open, with a 300 ms
        // OUT animation aimed at the footer.
        AlphaTouchListener alphaTouchListener = new AlphaTouchListener(infoLayoutFooter, true);
        alphaTouchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View viewItem) {
                // Closing is skipped when the list is already hidden, so a repeated touch does not
                // replay the animation.
                if (wordListContainer != null && listSpeaking) {
                    listSpeaking = false;
                    wordListContainer.setVisibility(View.INVISIBLE);

                    new AnimationKit.AnimatorBuilder(wordListContainer).addAnimation(new AnimationSpec().setDuration(300L).setDirection(AnimDirection.OUT)
                            .setTarget(footerLayout)).build().start();

                }
                return false;
            }
        });
    }

    /**
     * Called from onReady; shows the mic overlay, lets a tap on it stop listening, dims the other
     * controls and hides the word list while listening.
     */
    private void startSpeechMic() {
        if (getContext() == null || destroyed || rootView == null) {
            return;
        }

        final speechMicView speechMicView = rootView.findViewById(R.id.speech_mic_view);
        if (speechMicView != null) {
            speechMicView.show();
            speechMicView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopSpeechMic(RulesRalreVelFragment.this.getContext());
                }
            });
            // Disabled only when the overlay exists, so stopSpeechMic's re-enable stays paired
            // with it.
            setControlsEnabled(0);
            // Hiding the list also clears listSpeaking so a saved state does not reopen it
            // mid-recognition.
            if (wordListContainer != null) {
                listSpeaking = false;
                wordListContainer.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Places one rule marker next to the highlighted range of the item's segmented text, measured
     * with the title's paint; nothing is shown when the text has neither bold nor superscript.
     */
    private void positionRules(final TextViewCustom textViewRuleTitle, final BeginRule beginRuleRule,
                               final EndRule endRuleRule) {
        String[] path = AppUtils.getParentMediaInfo(getContext(), itemId);
        PhonemeFormatter parser = new PhonemeFormatter();
        HighlightedText display = parser.createSegmentation(path[1], path[0]);
        String text = display.getText();
        Rect startBounds = new Rect();
        Paint paint = textViewRuleTitle.getPaint();
        // Bold is checked first, so when both are present only the begin marker is shown.
        if (display.hasBold()) {
            beginRuleRule.setVisibility(View.VISIBLE);
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // The left position is the measured width of the highlight range plus its bounds' left
            // edge, e.g. width 48.7 and left 2 give 50.
            paint.getTextBounds(text, display.getHighlightRange()[0], display.getHighlightRange()[1], startBounds);
            float highlightEnd = paint.measureText(text, display.getHighlightRange()[0], display.getHighlightRange()[1]);
            int leftPosition = (int) highlightEnd + startBounds.left;
            // With ascent -32, descent 8 and top -40 the marker is 40 high and placed at top 8 (40
            // - 32).
            int elementHeight = (int) Math.abs(fontMetrics.ascent) + (int) Math.abs(fontMetrics.descent);
            int topPosition = (int) Math.abs(fontMetrics.top) - (int) Math.abs(fontMetrics.ascent);
            beginRuleRule.updateLayout(topPosition, leftPosition, elementHeight);
        } else if (display.hasSuperscript()) {
            endRuleRule.setVisibility(View.VISIBLE);
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            paint.getTextBounds(text, display.getHighlightRange()[0], display.getHighlightRange()[1], startBounds);
            float highlightEnd = paint.measureText(text, display.getHighlightRange()[0], display.getHighlightRange()[1]);
            int leftPosition = (int) highlightEnd + startBounds.left;
            int elementHeight = (int) Math.abs(fontMetrics.ascent) + (int) Math.abs(fontMetrics.descent);
            int topPosition = (int) Math.abs(fontMetrics.top) - (int) Math.abs(fontMetrics.ascent);
            endRuleRule.updateLayout(topPosition, leftPosition, elementHeight);
        }
    }

    /**
     * Sets the translation line to the word and, when a highlight type is given, adds a dot image
     * centred over the highlighted characters in the phonetic parent layout.
     */
    public void drawPronunciationMarks(Context context, View viewItem, TextViewCustom textViewTranslate, LessonInfo pronunciationInfo, int position) {
        if (pronunciationInfo == null || pronunciationInfo.getWord() == null) {
            textViewTranslate.setText("");
            return;
        }

        String highlightWord = pronunciationInfo.getWord();
        int highlightType = pronunciationInfo.getType();
        int highlightStart = pronunciationInfo.getStart();
        int highlightEnd = pronunciationInfo.getEnd();

        // Kept to one line because the dot position is measured as if the word were not wrapped.
        textViewTranslate.setMaxLines(1);
        textViewTranslate.setText(highlightWord);

        // Type -1 means text only, without a dot or margin change.
        if (highlightType != -1) {
            Rect startBounds = new Rect();
            Paint paint = textViewTranslate.getPaint();

            // A leading hyphen shifts the highlighted range by one character
            if (highlightWord.charAt(0) == '-') {
                // Example: "-ab" with range 0..1 becomes 1..2, so the dot lands over "a" instead
                // of the hyphen.
                highlightStart++;
                highlightEnd++;
            }

            float highlightStartPixel = 0;
            // A start of 0 has no prefix to measure, so the dot offset begins at 0.
            if (highlightStart > 0) {
                paint.getTextBounds(highlightWord, 0, highlightStart, startBounds);
                highlightStartPixel = startBounds.left + startBounds.width();
            }

            Rect endBounds = new Rect();
            Paint paintEnd = textViewTranslate.getPaint();
            paintEnd.getTextBounds(highlightWord, highlightStart, highlightEnd, endBounds);
            // The range's pixel width is split evenly per character; e.g. a 30 px range of 3
            // characters gives 10 px, the offset 15 - 5 = 10 centres a 10 px dot, and a
            // 1-character range gives offset 0.
            float singleCharWidth = endBounds.width() / (((float) highlightEnd) - highlightStart);
            float offset = ((float) endBounds.width()) / 2 - (singleCharWidth / 2);
            highlightStartPixel = highlightStartPixel + endBounds.left + offset;

            RelativeLayout layoutParent = viewItem.findViewById(R.id.phonetic_parent_layout);
            RelativeLayout.LayoutParams layoutParamsP = (RelativeLayout.LayoutParams) layoutParent.getLayoutParams();
            Paint.FontMetrics fontMetrics = paintEnd.getFontMetrics();
            // The parent's bottom margin becomes the negative gap between the font's top and
            // ascent, e.g. top -40, ascent -32 gives -8.
            int paddingBottom = -((int) Math.abs(fontMetrics.top) - (int) Math.abs(fontMetrics.ascent));
            layoutParamsP.setMargins(0, 0, 0, paddingBottom);
            layoutParent.setLayoutParams(layoutParamsP);

            ImageView dot = new ImageView(context);
            dot.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Type 1 and type 2 pick different images; any other non -1 type adds the dot view
            // with no image.
            if (highlightType == 1) {
                dot.setImageResource(R.drawable.setting_circle_small);
            } else if (highlightType == 2) {
                dot.setImageResource(R.drawable.ic_next_big);
            }
            dot.setTag(position + 700);
            // The dot is square, one character width on each side.
            layoutParent.addView(dot, (int) singleCharWidth, (int) singleCharWidth);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dot.getLayoutParams();

            // The computed pixel offset is rounded into the dot's left margin.
            int pading = Math.round(highlightStartPixel);
            layoutParams.setMargins(pading, 0, 0, 0);
            dot.setLayoutParams(layoutParams);
        }
    }

    /**
     * Like drawPronunciationMarks but for the rule title: it adds a wrap-content dot centred over
     * highlightInfo's range in the title marks layout; callers only invoke it when the start is
     * not -1.
     */
    private void drawHighlightMarks(Context context, View viewItem, TextViewCustom textViewRuleTitle, int position) {
        String highlightWord = highlightInfo.getText();
        String highlightType = highlightInfo.getType();
        int highlightStart = highlightInfo.getStart();
        // The end is start plus length, e.g. start 2 and length 3 cover characters 2 to 4.
        int highlightEnd = highlightInfo.getStart() + highlightInfo.getLength();

        Rect startBounds = new Rect();
        Paint paint = textViewRuleTitle.getPaint();
        float highlightStartPixel = 0;
        if (highlightStart > 0) {
            paint.getTextBounds(highlightWord, 0, highlightStart, startBounds);
            highlightStartPixel = startBounds.left + startBounds.width();
        }

        Rect endBounds = new Rect();
        Paint paintEnd = textViewRuleTitle.getPaint();
        paintEnd.getTextBounds(highlightWord, highlightStart, highlightEnd, endBounds);
        float singleCharWidth = endBounds.width() / (highlightEnd - highlightStart);
        float imageSize;
        // The dot is centred using the small circle drawable's intrinsic width, or the
        // per-character width if that drawable cannot be loaded.
        Drawable image = ContextCompat.getDrawable(context, R.drawable.setting_circle_small);
        if (image != null)
            imageSize = image.getIntrinsicWidth();
        else
            imageSize = singleCharWidth;
        // Example: a 30 px range with a 12 px image gives offset 15 - 6 = 9, centring the image
        // over the range.
        float offset = ((float) endBounds.width()) / 2 - imageSize / 2;
        highlightStartPixel = highlightStartPixel + endBounds.left + offset;

        RelativeLayout layoutParent = viewItem.findViewById(R.id.rule_title_marks_layout);
        RelativeLayout.LayoutParams layoutParamsP = (RelativeLayout.LayoutParams) layoutParent.getLayoutParams();
        Paint.FontMetrics fontMetrics = paintEnd.getFontMetrics();
        int paddingBottom = -((int) Math.abs(fontMetrics.top) - (int) Math.abs(fontMetrics.ascent));
        layoutParamsP.setMargins(0, 0, 0, paddingBottom);
        layoutParent.setLayoutParams(layoutParamsP);

        ImageView dot = new ImageView(context);
        dot.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Types are matched case-insensitively: "s" or "S" gives the circle, "u" or "U" the arrow
        // image, any other type leaves the dot empty.
        if (highlightType.equalsIgnoreCase("s")) {
            dot.setImageResource(R.drawable.setting_circle_small);
        } else if (highlightType.equalsIgnoreCase("u")) {
            dot.setImageResource(R.drawable.ic_next_big);
        }
        dot.setTag(position + 800);
        // Wrap-content size, unlike the square, character-sized pronunciation dot.
        layoutParent.addView(dot, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dot.getLayoutParams();

        int padingLeft = Math.round(highlightStartPixel);
        layoutParams.setMargins(padingLeft, 0, 0, 0);
        dot.setLayoutParams(layoutParams);
    }


    @Override
    public void setMenuVisibility(final boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Before the fragment is attached only menuVisible is recorded; the delayed runnable in
        // onViewCreated can then play the audio.
        if (getActivity() != null) {
            if (menuVisible) {
                if (!wordPronounced) {
                    wordPronounced = true;
                    // rulesActivity is looked up here because this may run before onViewCreated
                    // has assigned it.
                    if (rulesActivity == null) {
                        rulesActivity = (RulesActivity) getActivity();
                    }
                    rulesActivity.playRecordAudio(itemId, false, 1000);
                }
            } else {
                wordPronounced = false;
            }
        }
        // Stored last so the delayed runnable sees the latest visibility.
        this.menuVisible = menuVisible;
    }

    @Override
    public void onDestroyView() {
        // Set before the view is torn down so mic helpers called later return early.
        destroyed = true;
        super.onDestroyView();
    }

    @Override
    public void onFinished() {
        stopSpeechMic(getContext());
    }

    @Override
    public void onResult(String word) {
        if (getContext() == null) {
            return;
        }
        if (word != null) {
            int isRightWord = 0;
            listSpeaking = true;
            if (spokenWords == null) {
                spokenWords = new ArrayList<>();
            }

            // Only the expected word is trimmed; e.g. expected " Rail " matches "rail" but not
            // "rail ".
            if (expectedWord.trim().equalsIgnoreCase(word)) {
                isRightWord = 1;
            }
            WordItem wordItem = new WordItem(word, isRightWord);
            // The new word is inserted at the front, so the list stays ordered newest first.
            spokenWords.add(0, wordItem);
            // The list is shown and listSpeaking set even for a wrong word, so every attempt stays
            // visible.
            wordListContainer.setVisibility(View.VISIBLE);
            new AnimationKit.AnimatorBuilder(wordListContainer)
                    .addAnimation(new AnimationSpec()
                            .setDuration(300L)
                            .setDirection(AnimDirection.IN)
                            .setTarget(footerLayout))
                    .build()
                    .start();
            wordAdapter.notifyDataSetChanged();
            // A correct word calls addBeesIfAllowed(1) and updateCounterDefault(1, 101, true) on
            // the host activity.
            if (isRightWord == 1) {
                rulesActivity.addBeesIfAllowed(1);
                rulesActivity.updateCounterDefault(1, 101, true);
            }
        }
        // Runs for null results too, so the overlay never stays open after a result callback.
        stopSpeechMic(getContext());
    }

    @Override
    public void onReady() {
        startSpeechMic();
    }

    @Override
    public void onFailure(int error) {
        stopSpeechMic(getContext());
    }

    /**
     * Runs on the main thread because every case touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Counter counter) {
        switch (counter.getType()) {
            // Type 3 comes from another page's option change; pages whose item id differs apply
            // the same phrase/phonetic visibility, while the sender handles itself through its
            // animation.
            case 3:
                if (counter.getItemId() != itemId) {
                    if (rootView != null) {
                        RelativeLayout linearLayoutPhoneticParent = rootView.findViewById(R.id.phonetic_parent_layout);
                        TextViewCustom textViewPhrase = rootView.findViewById(R.id.phrase_text);
                        TextViewCustom textViewTranslate = rootView.findViewById(R.id.translate_text);
                        LinearLayout linearLayoutInfo = rootView.findViewById(R.id.info_layout);
                        // Any missing view skips the update, e.g. before inflation has finished.
                        if (linearLayoutPhoneticParent != null && textViewPhrase != null && textViewTranslate != null && linearLayoutInfo != null) {

                            boolean isShowphrese = counter.isPhraseShown();
                            if (isShowphrese) {
                                linearLayoutPhoneticParent.setVisibility(View.INVISIBLE);
                                textViewPhrase.setVisibility(View.VISIBLE);
                                textViewTranslate.setVisibility(View.INVISIBLE);
                                linearLayoutInfo.setVisibility(View.INVISIBLE);

                            } else {
                                linearLayoutPhoneticParent.setVisibility(View.VISIBLE);
                                textViewPhrase.setVisibility(View.INVISIBLE);
                                textViewTranslate.setVisibility(View.VISIBLE);
                                linearLayoutInfo.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                break;
            // Type 1 starts recognition only on the page whose item id matches the event.
            case 1:
                if (counter.getItemId() == itemId) {
                    startRecognition(getContext());
                }
                break;
            // Type 2 stops the mic only on the matching page.
            case 2:
                if (counter.getItemId() == itemId) {
                    stopSpeechMic(getContext());
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("listSpeakState", listSpeaking);
        // The word list is wrapped in a KeyList so it can be stored as a single Serializable.
        outState.putSerializable("list_words_speak", new KeyList(spokenWords));
        outState.putBoolean("wordPron", wordPronounced);
    }
}

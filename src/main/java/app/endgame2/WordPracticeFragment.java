/*
 * Shows one practice word with its image, translation, grammar tags and pronunciation, and lets
 * the learner say the word aloud to be scored. onViewCreated restores the word from saved state or
 * loads it from the arguments, builds a SpeechController, then calls setupViews to fill the texts
 * and wire the touch handlers. Speech runs from requestSpeechPermission to the permission launcher
 * or startListening, then to the controller callbacks, then to addSpeechResult, which scores the
 * answer and lists it in a results panel that showSpeechResultsView also uses for phoneme matches.
 * Each step posts ScoreState events on EventBus, and onMessageEvent receives them between onStart
 * and onStop. View fields are nulled in onDestroyView, and the destroyed flag stops late callbacks
 * from touching them.
 */
package app.endgame2;

import achievements.AlphaTouchListener;
import achievements.LocaleRegistry;
import achievements.SpeechController;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.SpeechResultsAdapter;
import app.database.CoursesDatabase;
import app.dialog.MessageDialog2;
import app.dialog.ConfirmDialog;
import app.game.screen.GameEventListener;
import app.games.model.GameSettings2;
import app.model.dashboard.DashboardEvent;
import app.model3.EditSlot;
import app.model3.GameItem;
import app.model3.ScoreState;
import app.model3.WordDescription;
import app.progress.GameLoadTask;
import app.quiz.TutorialInfoFragment;
import app.resources.AnimRes;
import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.LayoutRes;
import app.resources.LayoutResourceIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ViewIds;
import app.text.StringDistance;
import app.tutorial.TutorialOverlay;
import model2.IndexedLabel;
import model.SerializableList;
import model4.SpeechResult;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.linearLayout.imageView.ImageViewer;
import com.norvotix.widgets.speechMicView;
import com.norvotix.widgets.textview.TextViewCustom;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WordPracticeFragment extends Fragment implements SpeechController.ResultListener {
    /**
     * Set in onViewCreated and nulled in onDestroyView, so methods that read it without a check
     * must only run while the view exists.
     */
    public View rootView;
    /**
     * The host context cast to wpActivity; it supplies the descriptor type, stops playback when
     * listening starts and receives bonus answers.
     */
    public GameEventListener activity;
    public ImageViewer imageViewer;
    public int appId;
    /**
     * Position passed in the arguments; only index 0 starts the image animation on its own after
     * 500 ms, and other pages start it from setMenuVisibility.
     */
    public int index;
    /**
     * Defaults to 8 when the arguments lack it; the value 10 turns the first flag passed to the
     * image viewer to false.
     */
    public int gameType;
    public WordDescription description;
    public GameSettings2 settings;
    public ConstraintLayout contentLayout;
    /**
     * phonemeOpened and speechListOpened record which content the shared resultsLayout shows; each
     * opening path sets one and clears the other, and both are saved under keys suffixed with the
     * progress id.
     */
    public boolean phonemeOpened = false, moreInfoOpened = false, speechListOpened = false;
    /**
     * Read from activity.getDescriptorType(appId); 0 hides the phoneme text, and only 3 lets
     * showSpeechResultsView open the phoneme list.
     */
    public Integer wordType;
    /**
     * Looked up only in landscape when the screen size class is 0; otherwise they stay null, and
     * setSpeechButtonsEnabled skips them.
     */
    public ImageView leftImage, rightImage, speakImage;
    /**
     * destroyed is set in onDestroyView and cleared in onViewCreated, so speech callbacks that
     * arrive after the view is gone return early instead of touching released views.
     */
    public boolean permissionRequested = false, destroyed, handsFree;
    public LinearLayout listHeader;
    public RelativeLayout resultsLayout;
    public RecyclerView recyclerView;
    /**
     * Registered in onViewCreated; its result is delivered to onPermissionResult.
     */
    public ActivityResultLauncher permissionLauncher;
    public speechMicView speechMic;
    public SpeechController speechController;
    /**
     * Raw list of SpeechResult with the newest first; it survives recreation through a
     * SerializableList in onSaveInstanceState.
     */
    public ArrayList speechList;
    public TextViewCustom wordText, translationText;

    // Permission launcher
    public final void requestSpeechPermission() {
        // Without a host activity there is nothing to check the permission against, so the tap is
        // ignored.
        if (getActivity() == null) return;

        // If RECORD_AUDIO is not granted yet, the launcher asks for it and onPermissionResult
        // continues; when the launcher is still null the request is skipped.
        if (ContextCompat.checkSelfPermission(
                getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (permissionLauncher != null) {
                permissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
            }
        } else {
            startListening(getActivity());
        }
    }

    public final void onPermissionResult(Boolean granted) {
        // A denied result does nothing, so the learner must tap again to be asked again.
        if (granted) {
            startListening(getActivity());
        }
    }

    // Starting speech
    private void startListening(Context context) {
        if (getContext() == null) return;

        // A voice search state of 0 skips recognition and shows the speech-disabled message
        // instead; any other value goes on to the recognizer.
        if (AppUtils.getVoiceSearchState(context) != 0) {
            // The controller is null after onDestroyView or after a ScoreState with code 14, and
            // then listening cannot start.
            if (speechController == null) return;

            if (speechController.isRecognitionAvailable(getContext())) {
                speechController.startListening(getContext());
                // Host playback is stopped right after recognition starts.
                activity.onStopPlayback();
            } else {
                // When recognition is unavailable, a dialog offers to open the store listing for
                // the Google search app.
                ConfirmDialog confirmDialog = new ConfirmDialog(getContext());
                confirmDialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
                    @Override
                    public boolean onPositive() {
                        if (getContext() != null) {
                            try {
                                // The market scheme is tried first; if no app handles it,
                                // ActivityNotFoundException falls back to the web listing, and any
                                // failure there is ignored.
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=com.google.android.googlequicksearchbox"));
                                getContext().startActivity(intent);
                            } catch (ActivityNotFoundException anfe) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.googlequicksearchbox"));
                                    getContext().startActivity(intent);
                                } catch (Exception ignore) {
                                }
                            }
                        }
                        return false;
                    }

                    @Override
                    public boolean onNegative() {
                        return false;
                    }
                });
                confirmDialog.showSimple(getResources().getString(ResourceIds2.voiceSearchTitle),
                        getResources().getString(ResourceIds2.voiceSearchMessage),
                        getResources().getString(ResourceIds2.voiceSearchInstall),
                        getResources().getString(ResourceIds2.voiceSearchCancel), true);
            }
        } else if (!permissionRequested) {
            // Keeps repeated taps from stacking message dialogs; onClose clears it, so the next
            // tap can show the message again.
            permissionRequested = true;
            MessageDialog2 messageDialog = new MessageDialog2();
            messageDialog.setOnCancelListener(new MessageDialog2.MessageDialogListener() {
                @Override
                public void onClose() {
                    permissionRequested = false;
                }
            });
            messageDialog.showMessage(context, getResources().getString(ResourceIds2.speechDisabledTitle),
                    getResources().getString(ResourceIds2.speechDisabledMessage));
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(LayoutRes.fragmentWordPractice, container, false);
    }

    // Setup and launcher registration
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // Cleared here so speech callbacks work again when the view is recreated after
        // onDestroyView set it.
        destroyed = false;

        // The cast needs the host to be a wpActivity; any other context throws ClassCastException,
        // and a null context leaves the fragment without setup.
        activity = (wpActivity) getContext();
        if (activity == null) return;

        // Registering here comes before onStart, as the Activity Result API requires registration
        // before the fragment reaches STARTED.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                this::onPermissionResult
        );

        settings = AppPreferences.getSettingsForCurrentCourse(getContext());
        imageViewer = view.findViewById(ViewIds.imageViewer);
        resultsLayout = view.findViewById(ViewIds.resultsLayout);
        // The results panel starts hidden; addSpeechResult or showSpeechResultsView makes it
        // visible.
        resultsLayout.setVisibility(View.INVISIBLE);
        recyclerView = view.findViewById(ViewIds.resultsList);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        contentLayout = view.findViewById(ViewIds.contentLayout);
        // Saved state wins over the arguments, and the description comes back whole from the
        // parcel instead of being reloaded from the database.
        if (savedInstanceState != null) {
            description = savedInstanceState.getParcelable("WPDescription");
            appId = description.getAppID();
            // These keys carry the progress id suffix, so they must match the ones written in
            // onSaveInstanceState.
            phonemeOpened = savedInstanceState.getBoolean("phonemeOpened" + description.getProgressID());

            SerializableList log = (SerializableList) savedInstanceState.getSerializable("speach_list");
            if (log != null) speechList = log.getItems();
            speechListOpened = savedInstanceState.getBoolean("speachListState" + description.getProgressID());

            moreInfoOpened = savedInstanceState.getBoolean("moreInfoOpened");

            index = savedInstanceState.getInt("index");
            gameType = savedInstanceState.getInt("GameType");

            handsFree = savedInstanceState.getBoolean("hands_free_option");

            // appId 2 maps to 201 and every other appId to 301; the same mapping is used for bonus
            // answers and the back key.
            imageViewer.showImageAnimated(gameType != 10, appId, appId == 2 ? 201 : 301,
                    description.getImageID(), (description.getAnimation() == 1));
        } else if (getArguments() != null) {
            GameItem item = getArguments().getParcelable("WPDescription");
            if (item != null) {
                // Read only when the parcel is present; a missing GameType falls back to 8.
                gameType = getArguments().getInt("GameType", 8);
                // The word details are always loaded fresh from the progress id rather than taken
                // from the parcel.
                description = new GameLoadTask(getContext(), gameType, AppUtils.getStoredLanguageId(getContext()),
                        AppUtils.getLanguageId(getContext()),
                        settings).loadWordDetails(item.getAppId(), item.getProgressId());
                index = getArguments().getInt("index");
                handsFree = getArguments().getBoolean("HandsFree", false);
                appId = description.getAppID();
            }
        }
        // Needs appId, so it runs only after the description has been restored or loaded.
        wordType = activity.getDescriptorType(appId);
        speechController = new SpeechController();
        // One result per recognition, because onResult handles a single string.
        speechController.setMaxResults(1);
        // Recognition language is the tag of the locale registered for the stored language id.
        String language = new LocaleRegistry()
                .getLocale(AppUtils.getStoredLanguageId(getContext()))
                .getTag();
        speechController.setLanguage(language);
        // This fragment becomes the listener; onDestroyView and event code 14 detach it again.
        speechController.setResultListener(this);
        setupViews(view);
    }

    // Speech callbacks
    @Override
    public void onReady() {
        // The recognizer is ready, so the mic overlay is shown and the side buttons are disabled.
        prepareSpeech();
    }

    @Override
    public void onFinished() {
        // End of speech and errors both post ScoreState(1, false) and hide the mic; only onResult
        // with text reaches addSpeechResult.
        EventBus.getDefault().post(new ScoreState(1, false));
        stopSpeechRecognition();
    }

    @Override
    public void onFailure(int error) {
        EventBus.getDefault().post(new ScoreState(1, false));
        stopSpeechRecognition();
    }

    @Override
    public void onResult(String text) {
        // Non-null text is scored and listed, and addSpeechResult posts ScoreState(1, true); null
        // text posts ScoreState(1, false), as a failure does.
        if (text != null) {
            addSpeechResult(text);
        } else {
            EventBus.getDefault().post(new ScoreState(1, false));
        }
        stopSpeechRecognition();
    }

    private void prepareSpeech() {
        // Both events are posted before the guards, so the host hears of the start even if the
        // view is already gone.
        EventBus.getDefault().post(new ScoreState(1, true));
        EventBus.getDefault().post(new ScoreState(3, true));

        if (getContext() == null) return;
        if (destroyed) return;
        if (rootView == null) return;

        if (speechMic != null) {
            resultsLayout.setVisibility(View.INVISIBLE);
            speechMic.show();
            // Tapping the mic while listening stops the recognizer, whose callbacks then end in
            // stopSpeechRecognition; with no controller it is called directly.
            speechMic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (speechController != null) {
                        speechController.stopRecognizer();
                    } else {
                        stopSpeechRecognition();
                    }
                }
            });
            // Buttons stay disabled until stopSpeechRecognition enables them again.
            setSpeechButtonsEnabled(0);
        }
    }

    private void setSpeechButtonsEnabled(int type) {
        // 0 - disabled
        if (speakImage != null) {
            // Type 0 disables the buttons and any other value enables them: a disabled mic icon,
            // with the side images dimmed to 0.6 alpha and unclickable.
            if (type == 0) {
                speakImage.setImageResource(ResourceIds.icMicrophoneDisabled);
            } else {
                speakImage.setImageResource(ResourceIds.icMicrophone);
            }
        }
        if (leftImage != null) {
            if (type == 0) {
                leftImage.setAlpha(0.6f);
                leftImage.setClickable(false);
            } else {
                leftImage.setAlpha(1f);
                leftImage.setClickable(true);
            }
        }
        if (rightImage != null) {
            if (type == 0) {
                rightImage.setAlpha(0.6f);
                rightImage.setClickable(false);
            } else {
                rightImage.setAlpha(1f);
                rightImage.setClickable(true);
            }
        }
    }

    public final void stopSpeechRecognition() {
        // Posted before the guards, as in prepareSpeech, so the host is told even after the view
        // is destroyed.
        EventBus.getDefault().post(new ScoreState(3, false));

        if (destroyed) return;
        if (rootView == null) return;

        if (speechMic != null) {
            // Hiding the mic and enabling the buttons again undoes what prepareSpeech set.
            speechMic.hide();
            setSpeechButtonsEnabled(1);
        }
    }

    private void setupViews(View view) {
        speechMic = view.findViewById(ViewIds.speechMic);

        View playPhonemeView = view.findViewById(ViewIds.wordInfoButton);
        View playSoundView = view.findViewById(ViewIds.optionsButton);

        // In hands-free mode the info and options buttons are removed and no touch handlers are
        // attached.
        if (!handsFree) {
            new AlphaTouchListener(playPhonemeView, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    // The info button opens the word description only when the host is an
                    // AbstractActivity.
                    if (getContext() instanceof AbstractActivity) {
                        EventBus.getDefault().post(new ScoreState(1, true));

                        ((AbstractActivity) getContext()).showWordDescription(appId, description);
                    }

                    return false;
                }
            });
            new AlphaTouchListener(playSoundView, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    if (getContext() != null) {
                        EventBus.getDefault().post(new ScoreState(5, TutorialOverlay.STAGE_PULSE, 1));
                        EventBus.getDefault().post(new ScoreState(1, true));

                        // The options button replaces the fragment container with a
                        // TutorialInfoFragment that carries AppID, the known state and GameType.
                        FragmentTransaction transaction = ((AbstractActivity) getContext()).getSupportFragmentManager().beginTransaction();
                        final TutorialInfoFragment tutorialInfoFragment = new TutorialInfoFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("AppID", appId);
                        bundle.putBoolean("isKnow", description.isKnowWp());
                        bundle.putInt("GameType", gameType);
                        tutorialInfoFragment.setArguments(bundle);
                        transaction.setCustomAnimations(AnimRes.fragmentEnter, AnimRes.fragmentExit);
                        // commitAllowingStateLoss lets the commit go through even after the host
                        // saved its state, at the risk of losing this transaction on restore.
                        transaction.replace(ViewIds.fragmentContainer, tutorialInfoFragment).commitAllowingStateLoss();

                        tutorialInfoFragment.setPrimaryListener(new TutorialInfoFragment.DismissListener() {
                            @Override
                            public void onDismiss() {
                                if (getContext() instanceof AbstractActivity) {
                                    EventBus.getDefault().post(new ScoreState(1, true));

                                    ((AbstractActivity) getContext()).showWordDescription(appId, description);
                                }
                            }

                            @Override
                            public void onCheckedChange(boolean checked) {
                                if (getContext() != null) {
                                    // Acts only when the checkbox differs from the stored known
                                    // flag: it flips the flag locally, persists it, and posts code
                                    // 7 only if updateKnowWpState reports success.
                                    if (checked != description.isKnowWp()) {
                                        AppPreferences.markDialogHiddenWp(getContext());

                                        int id = description.getProgressID();
                                        boolean prevState = description.isKnowWp();
                                        description.setKnowWp(!prevState);

                                        if (AppUtils.updateKnowWpState(getContext(), AppUtils.getStoredLanguageId(getContext()), appId, id, !prevState)) {
                                            EventBus.getDefault().post(new ScoreState(7, description.getProgressID()));
                                        }
                                        // The dashboard event and the tutorial pulse are posted
                                        // whether or not the stored update succeeded.
                                        EventBus.getDefault().post(new DashboardEvent(appId, 102, description.getProgressID()));
                                        EventBus.getDefault().post(new ScoreState(5, TutorialOverlay.STAGE_PULSE, 1));
                                    }

                                    // Posted on every checkbox change, even when the state did not
                                    // differ.
                                    EventBus.getDefault().post(new ScoreState(1, false));
                                }
                            }
                        });
                    }
                    return false;
                }
            });

            // Gives each word's options button a distinct tag built from its progress id.
            playSoundView.setTag("options_view_" + description.getProgressID());
        } else {
            playPhonemeView.setVisibility(View.GONE);
            playSoundView.setVisibility(View.GONE);
        }
        if (description != null) {
            // The image is shown with the 201 or 301 mapping, and the animation flag is passed as
            // 1L or 0L.
            imageViewer.showImageFor(gameType != 10, appId, appId == 2 ? 201 : 301,
                    description.getImageID(), description.getAnimation() == 1 ? 1L : 0L);

            // Only the first page starts its animation on its own, after 500 ms.
            if (index == 0 && description.getAnimation() == 1) {
                imageViewer.startAnimationDelayed(500);
            }
        }

        int speakerIcon = ResourceIds.icSpeaker;
        int icQuestion = ResourceIds.icQuestion;
        int icMicrophone = ResourceIds.icMicrophone;

        translationText = view.findViewById(ViewIds.translationText);
        TextView translit = view.findViewById(ViewIds.translit);

        // When the languages count as similar, the translation line is hidden.
        if (!AppUtils.isSimilarLanguage(getContext())) {
            translationText.setText(AppUtils.buildFullName(description));
        } else {
            translationText.setVisibility(View.GONE);
        }

        String translitText = "";

        // Builds the grammar tag line from part of speech, then gender, then number, joined by ",
        // "; number ids 0 and 4 and gender ids 0 and 5 are left out. Example: noun, gender 2,
        // number 1 gives "noun, fem., pl."; number id 4 gives "noun, fem."; part of speech id 0
        // with gender 5 gives "pl.".
        String posForTrlGender = "";
        if (description.getLearnPosID() != 0)
            posForTrlGender = description.getLearnPosTrlNative();

        if (description.getLearnNumbID() != 0 && description.getLearnNumbID() != 4) {
            if (description.getLearnGenderID() != 0 && description.getLearnGenderID() != 5) {
                posForTrlGender = posForTrlGender + (!posForTrlGender.isEmpty() ? ", " : "") + description.getLearnGenderTrlNative() + ", " + description.getLearnNumbTrlNative();
            } else {
                posForTrlGender = posForTrlGender + (posForTrlGender.isEmpty() ? "" : ", ") + description.getLearnNumbTrlNative();
            }
        } else {
            if (description.getLearnGenderID() != 0 && description.getLearnGenderID() != 5) {
                posForTrlGender = posForTrlGender + (posForTrlGender.isEmpty() ? "" : ", ") + description.getLearnGenderTrlNative();
            }

        }

        translitText = posForTrlGender;
        // A non-empty tag line is wrapped in a grey font tag for toSpanned; an empty one becomes
        // an empty span.
        if (translitText != null && !translitText.isEmpty()) {
            translitText = "<font color=#D0D0D0> " + translitText + "</font>";
        } else {
            translitText = "";
        }

        translit.setText(AppUtils.toSpanned(translitText));

        wordText = view.findViewById(ViewIds.wordText);
        // Screen mode 1 with stress marks shows them with parenthesised parts underlined;
        // otherwise the transliteration (jump speed 1) or the built label is shown.
        if (settings.getScreenMode() == 1 && description.getStressMarks() != null) {
            wordText.setText(formatPhoneticText(description.getStressMarks()));
        } else {
            String labelText;
            if (settings.getJumpSpeed() == 1 && description.getTransliteration() != null) {
                labelText = description.getTransliteration();
            } else {
                labelText = AppUtils.buildLabel(description);
            }

            // Labels of up to 10 characters are forced onto exactly one line with vertical
            // padding; longer ones get 2 to 3 lines and no vertical padding. Example: "apple" (5)
            // takes one line, "strawberries" (12) takes two or three.
            if (labelText.length() <= 10) {
                wordText.setMinLines(1);
                wordText.setLines(1);
                wordText.setMaxLines(1);
                wordText.setPadding(getResources().getDimensionPixelSize(DimenRes.wordTextHorizontalPadding),
                        getResources().getDimensionPixelSize(DimenRes.wordTextVerticalPadding),
                        getResources().getDimensionPixelSize(DimenRes.wordTextHorizontalPadding),
                        getResources().getDimensionPixelSize(DimenRes.wordTextVerticalPadding));
            } else {
                wordText.setMinLines(2);
                wordText.setMaxLines(3);
                wordText.setPadding(getResources().getDimensionPixelSize(DimenRes.wordTextHorizontalPadding),
                        0,
                        getResources().getDimensionPixelSize(DimenRes.wordTextHorizontalPadding), 0);
            }

            wordText.setText(labelText);
        }

        TextViewCustom phoneme = view.findViewById(ViewIds.phonemeText);

        // The first matching source wins: the label when jump speed is 1, the transliteration when
        // transition is 1, and the phoneme wrapped in slashes when transition is 0.
        if (wordType == 0) {
            phoneme.setVisibility(View.INVISIBLE);
        } else {
            String txt = "";

            if (settings.getJumpSpeed() == 1) {
                txt = AppUtils.buildLabel(description);
            } else if (settings.getTransition(getContext()) == 1 && description.getTransliteration() != null) {
                txt = description.getTransliteration();
            } else if (settings.getTransition(getContext()) == 0 && description.getWordPhoneme() != null) {
                txt = "/" + description.getWordPhoneme() + "/";
            }

            if (txt.isEmpty()) {
                // INVISIBLE rather than GONE, so the layout keeps the phoneme row's space.
                phoneme.setVisibility(View.INVISIBLE);
            } else {
                phoneme.setText(txt);
                phoneme.setTag("phoneme_view_" + description.getProgressID());
            }
        }

        int orientation = getResources().getConfiguration().orientation;
        // Integer resource read as a screen size class; 0 in landscape enables the side buttons
        // further down.
        int screenSizeClass = getResources().getInteger(LayoutResourceIds.tenthLayoutId);

        if (imageViewer != null) {
            // When the image is resized, whichever panel was open is rebuilt, and the mic is sized
            // to two thirds of the image height (image 300 px gives 200 px).
            imageViewer.setOnImageSizeChanged(new ImageViewer.OnImageSizeChangedListener() {
                @Override
                public void onImageSizeChanged(int imageHeight) {
                    if (getContext() != null) {
                        if (phonemeOpened) {
                            showSpeechResultsView(false, true);
                        } else if (speechListOpened) {
                            // A null value lists the existing results again without adding an
                            // entry.
                            addSpeechResult(null);
                        }

                        if (speechMic != null) {
                            speechMic.setStyle(ContextCompat.getColor(getContext(),
                                            ColorRes.speechMicPrimary),
                                    ContextCompat.getColor(getContext(), ColorRes.speechMicSecondary),
                                    (int) (imageHeight / 1.5f));
                            speechMic.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (speechController != null) {
                                        speechController.stopRecognizer();
                                    } else {
                                        stopSpeechRecognition();
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }

        if (contentLayout != null) {
            // The listener removes itself first, so it runs only once after the first layout pass.
            contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (contentLayout != null) {
                        contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        View headerView = rootView != null ? rootView.findViewById(ViewIds.headerContainer) : null;
                        float topY = 0;
                        if (headerView != null) {
                            // topY is the header's vertical midpoint; a header at y 40 with height
                            // 60 gives 70, and with no header it stays 0.
                            topY = headerView.getY() + headerView.getMeasuredHeight() / 2f;
                        }

                        // Reports the measured content height and the header midpoint, keyed by
                        // the progress id.
                        EventBus.getDefault().post(new ScoreState(10, description.getProgressID(),
                                contentLayout.getMeasuredHeight(), topY));
                    }
                }
            });
        }

        // Side buttons exist only in landscape with size class 0; in every other case they stay
        // null.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && screenSizeClass == 0) {
            leftImage = view.findViewById(ViewIds.leftImage);
            rightImage = view.findViewById(ViewIds.rightImage);
            speakImage = view.findViewById(ViewIds.speakImage);

            if (leftImage != null && rightImage != null && speakImage != null) {
                // Display mode 1 makes the three buttons invisible while they still take up space.
                leftImage.setVisibility(settings.getDisplayMode() == 1 ? View.INVISIBLE : View.VISIBLE);
                rightImage.setVisibility(settings.getDisplayMode() == 1 ? View.INVISIBLE : View.VISIBLE);
                speakImage.setVisibility(settings.getDisplayMode() == 1 ? View.INVISIBLE : View.VISIBLE);

                if (!handsFree) {
                    if (getContext() != null) {
                        leftImage.setBackground(ContextCompat.getDrawable(getContext(), speakerIcon));
                        rightImage.setBackground(ContextCompat.getDrawable(getContext(), icQuestion));
                        speakImage.setBackground(ContextCompat.getDrawable(getContext(), icMicrophone));
                    }

                    new AlphaTouchListener(leftImage, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                        @Override
                        public boolean onTouched(View view) {
                            // Left posts ScoreState(2, false) and right posts ScoreState(2, true);
                            // neither acts on this fragment directly.
                            EventBus.getDefault().post(new ScoreState(2, false));
                            return false;
                        }
                    });

                    new AlphaTouchListener(rightImage, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                        @Override
                        public boolean onTouched(View view) {
                            EventBus.getDefault().post(new ScoreState(2, true));
                            return false;
                        }
                    });

                    // The mic is wired only when the locale for the stored language is enabled;
                    // otherwise it is hidden.
                    if (new LocaleRegistry().getLocale(AppUtils.getStoredLanguageId(getContext())).isEnabled()) {
                        new AlphaTouchListener(speakImage, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                            @Override
                            public boolean onTouched(View view) {
                                if (getContext() != null) {
                                    requestSpeechPermission();
                                }
                                return false;
                            }
                        });
                    } else {
                        speakImage.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Hands-free mode removes the side buttons from the layout completely.
                    leftImage.setVisibility(View.GONE);
                    rightImage.setVisibility(View.GONE);
                    speakImage.setVisibility(View.GONE);
                }
            }
        }

        // For appId 3 the grammar tag line is replaced by the formal or informal label, chosen by
        // whether the state is 0.
        if (appId == 3) {
            translit.setText(AppUtils.toSpanned("<font color=#D0D0D0>  " + getString(description.getFormalInformalState() == 0 ? ResourceIds2.formalLabel : ResourceIds2.informalLabel) + "</font>"));
        }
    }

    public final boolean isAnswerCorrect(String userAnswer) {
        // A null or empty answer always fails, so empty recognitions never count as correct.
        if (userAnswer == null || userAnswer.isEmpty()) return false;

        // The hyphen between ' and . forms a range, so the class strips ! ? and every character
        // from ' to . which is ' ( ) * + , - . from the learned word.
        String originWord = description.getLearnWord().trim().replaceAll("[!?,'-.]", "");
        // appId 2 needs an exact case-insensitive match after the same stripping: the bare word,
        // prefix plus word, or prefix plus word plus suffix.
        if (appId == 2) {
            userAnswer = userAnswer.trim().replaceAll("[!?,'-.]", "");

            if (originWord.equalsIgnoreCase(userAnswer)) return true;
            if ((description.getLearnPrefix() + originWord).equalsIgnoreCase(userAnswer))
                return true;
            if ((description.getLearnPrefix() + originWord + description.getLearnSuffix()).equalsIgnoreCase(userAnswer))
                return true;
        } else {
            // Other apps allow round(10% of answer length) edits: 4 chars allow 0, 12 allow 1 and
            // 15 allow 2. Here the answer is not stripped, so its punctuation counts toward the
            // distance.
            int allowedMistakes = Math.round(userAnswer.length() * 0.1f);
            int mistakesCount = StringDistance.distance(userAnswer.toLowerCase(), originWord.toLowerCase());
            if (mistakesCount <= allowedMistakes) return true;
        }

        return false;
    }

    public final ArrayList splitByComma(String input) {
        // Empty parts between commas are kept, but a trailing empty part is dropped: "a,,b," gives
        // ["a", "", "b"], and "" gives an empty list.
        ArrayList parts = new ArrayList();
        String current = "";
        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) != ',') {
                current = current + input.charAt(i);
            } else {
                parts.add(current);
                current = "";
            }
        }

        if (!current.isEmpty()) {
            parts.add(current);
        }

        return parts;
    }

    public final ArrayList findPhonemeMatches(String phoneme) {
        // For each non-space character, IPA rows containing it are read longest first, each row's
        // comma-separated entries are compared to the character, and each exact case-insensitive
        // match adds an IndexedLabel of the row id and entry.
        ArrayList items = new ArrayList();

        CoursesDatabase database = CoursesDatabase.getInstance(getActivity());
        for (int i = 0; i < phoneme.length(); i++) {
            if (phoneme.charAt(i) != (' ')) {
                // A new cursor is opened per character and closed before the next one, so a word
                // costs one query per non-space character.
                Cursor ipaCursor = database.rawQuery("Select IPAID, IPA from IPA where IPA Like (\"%" + phoneme.charAt(i) + "%\") order by LENGTH(IPA) DESC");
                if (ipaCursor != null) {
                    int count = ipaCursor.getCount();
                    if (count > 0) {
                        ipaCursor.moveToFirst();
                        while (!ipaCursor.isAfterLast()) {
                            ArrayList split = splitByComma(ipaCursor.getString(1));

                            for (int j = 0; j < split.size(); j++) {
                                if (((String) split.get(j)).equalsIgnoreCase(String.valueOf(phoneme.charAt(i)))) {
                                    IndexedLabel label = new IndexedLabel(ipaCursor.getInt(0), (String) split.get(j));
                                    items.add(label);
                                }
                            }

                            ipaCursor.moveToNext();
                        }
                    }
                    ipaCursor.close();
                }
            } else {
                // A space adds null as a word separator; characters with no matching entry add
                // nothing at all.
                items.add(null);
            }
        }

        // Only one trailing separator is dropped, so "a b " ends with b's labels, while two
        // trailing spaces leave one null at the end.
        if (!items.isEmpty() && items.get(items.size() - 1) == null) {
            items.remove(items.size() - 1);
        }

        return items;
    }

    // underlines the parts written in parentheses
    public final Spanned formatPhoneticText(String phoneme) {
        String result = phoneme;

        if (result != null && !result.isEmpty()) {
            // The matcher reads the original string while result is reassigned, so each replace
            // works on text already changed. Example: "ba(na)na" becomes "ba<u>na</u>na"; repeated
            // groups are all replaced by the first replace.
            Pattern p = Pattern.compile("\\((.*?)\\)");
            Matcher matcher = p.matcher(result);

            while (matcher.find()) {
                String group = matcher.group(1);
                if (group != null) {
                    result = result.replace("(" + group + ")", "<u>" + group + "</u>");
                }
            }
        }

        // Null or empty input goes to toSpanned unchanged.
        return AppUtils.toSpanned(result);
    }

    public final void addSpeechResult(String value) {
        if (getContext() == null) return;
        if (activity == null) return;
        if (description == null) return;

        // Posted before the value check, so rebuilding with null also reports the panel as shown.
        EventBus.getDefault().post(new ScoreState(1, true));

        if (value != null && !value.isEmpty()) {
            boolean correct = isAnswerCorrect(value);
            // A correct answer is reported to the host as a bonus with the 201 or 301 mapping
            // before it is listed.
            if (correct) { // correct answer
                activity.onBonusAnswer(appId, appId == 2 ? 201 : 301, description.getProgressID(), description.getLearnWord(), 1);
            }
            final SpeechResult speechResult = new SpeechResult(description.getProgressID(), value, description.getLearnWord(), correct);
            // Reversing, appending and reversing again puts the new result at index 0: [B, A]
            // becomes [A, B], then [A, B, C], then [C, B, A].
            if (speechList == null) {
                speechList = new ArrayList();
                speechList.add(speechResult);
            } else {
                // the newest result goes to the top of the list
                Collections.reverse(speechList);
                speechList.add(speechResult);
                Collections.reverse(speechList);
            }
        }

        speechListOpened = true;
        phonemeOpened = false;
        // A new adapter is built on every call, with no phoneme list and the speech list, which is
        // still null if nothing was ever added.
        SpeechResultsAdapter adapter = new SpeechResultsAdapter(getContext(), null, speechList);
        recyclerView.setAdapter(adapter);
        listHeader = rootView.findViewById(ViewIds.listHeader);
        recyclerView.setBackground(ContextCompat.getDrawable(getContext(), ResourceIds.resultsListBackground));
        resultsLayout.setVisibility(View.VISIBLE);

        // Tapping the header closes the panel; scaleCurrentDuration works on the default length of
        // 0, and setDuration afterwards sets the fade to 500 ms.
        listHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speechListOpened = false;
                resultsLayout.setVisibility(View.INVISIBLE);
                AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0);
                alphaAnimation.scaleCurrentDuration(500);
                alphaAnimation.setDuration(500);
                resultsLayout.startAnimation(alphaAnimation);
                EventBus.getDefault().post(new ScoreState(1, false));
            }
        });
    }

    public final void showSpeechResultsView(boolean animate, boolean show) {
        if (getContext() == null) return;
        // Only descriptor type 3 with a phoneme string opens the phoneme list; every other word
        // returns at once.
        if (wordType != 3 || description.getWordPhoneme() == null) return;

        // Without animation the fade lasts 0 ms, as used when the image size changes.
        int duration = !animate ? 0 : 500;

        if (show) {
            if (imageViewer == null)
                return;

            // Queries the database on the calling thread; an empty result leaves the flags and the
            // panel as they were.
            ArrayList phonemesList = findPhonemeMatches(description.getWordPhoneme());
            if (phonemesList.isEmpty() || recyclerView == null) return;

            speechListOpened = false;

            phonemeOpened = true;
            listHeader = rootView.findViewById(ViewIds.listHeader);

            if (listHeader != null) {
                listHeader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The header tap runs the hide path and then hides again directly; the
                        // fade here is always 500 ms.
                        showSpeechResultsView(true, false);
                        speechListOpened = false;
                        phonemeOpened = false;
                        resultsLayout.setVisibility(View.INVISIBLE);
                        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0);
                        alphaAnimation.scaleCurrentDuration(500);
                        alphaAnimation.setDuration(500);
                        resultsLayout.startAnimation(alphaAnimation);
                        EventBus.getDefault().post(new ScoreState(1, false));
                    }
                });
            }

            SpeechResultsAdapter adapter = new SpeechResultsAdapter(getContext(), phonemesList, null);
            recyclerView.setAdapter(adapter);
            adapter.setItemListener(new SpeechResultsAdapter.ItemListener() {
            });
            if (getContext() != null) {
                recyclerView.setBackground(ContextCompat.getDrawable(getContext(), ResourceIds.resultsListBackground));
                resultsLayout.setVisibility(View.VISIBLE);
                AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1);
                alphaAnimation.scaleCurrentDuration(duration);
                alphaAnimation.setDuration(duration);
                resultsLayout.startAnimation(alphaAnimation);
                EventBus.getDefault().post(new ScoreState(1, true));
            }
        } else {
            // The hide path starts the fade before setting the panel INVISIBLE, so the fade-out
            // runs on the hidden view.
            phonemeOpened = false;
            AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0);
            alphaAnimation.scaleCurrentDuration(duration);
            alphaAnimation.setDuration(duration);
            resultsLayout.startAnimation(alphaAnimation);
            resultsLayout.setVisibility(View.INVISIBLE);
            EventBus.getDefault().post(new ScoreState(1, false));
        }
    }

    public final void removeImageFromOverlay() {
        // Removes only the first child, and only when it is an ImageView; other children or an
        // empty container are left alone.
        RelativeLayout rl = rootView.findViewById(ViewIds.overlayContainer);

        if (rl != null) {
            if (rl.getChildCount() > 0) {
                View imageView = rl.getChildAt(0);
                if (imageView instanceof ImageView) {
                    rl.removeView(imageView);
                }
            }
        }
    }

    public final void removeImageFromHeader() {
        RelativeLayout rl = rootView.findViewById(ViewIds.headerContainer);

        if (rl != null) {
            if (rl.getChildCount() > 0) {
                View imageView = rl.getChildAt(0);
                if (imageView instanceof ImageView) {
                    rl.removeView(imageView);
                }
            }
        }
    }

    /**
     * The learned word is shown bold and highlighted while the translation is regular;
     * setSecondaryTextStyle swaps the two. Reusing the current typeface keeps its family.
     */
    public final void setPrimaryTextStyle() {
        if (getActivity() != null) {
            wordText.setTextColor(ContextCompat.getColor(getActivity(), ColorRes.highlightedText));
            wordText.setTypeface(wordText.getTypeface(), Typeface.BOLD);
            translationText.setTextColor(ContextCompat.getColor(getActivity(), ColorRes.regularText));
            translationText.setTypeface(translationText.getTypeface(), Typeface.NORMAL);
        }
    }

    public final void setSecondaryTextStyle() {
        if (getActivity() != null) {
            translationText.setTextColor(ContextCompat.getColor(getActivity(), ColorRes.highlightedText));
            translationText.setTypeface(translationText.getTypeface(), Typeface.BOLD);
            wordText.setTextColor(ContextCompat.getColor(getActivity(), ColorRes.regularText));
            wordText.setTypeface(wordText.getTypeface(), Typeface.NORMAL);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Set before the views are released so late speech callbacks return early; description,
        // speechList and the open flags are kept.
        destroyed = true;
        rootView = null;
        resultsLayout = null;
        recyclerView = null;
        imageViewer = null;
        contentLayout = null;
        leftImage = null;
        rightImage = null;
        speakImage = null;
        listHeader = null;
        activity = null;
        settings = null;
        if (speechController != null) {
            // The listener is detached before the recognizer is stopped, so the stop does not call
            // back into this fragment.
            speechController.setResultListener(null);
            speechController.stopRecognizer();
        }
        speechController = null;
        wordText = null;
        translationText = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            // The view must be focusable and focused for the key listener to receive the back key.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Back on key up first closes a full-screen image; otherwise it posts EditSlot
                    // with the 201 or 301 mapping. Every other key and action is passed on.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        if (imageViewer != null && imageViewer.isFullScreenOpened()) {
                            imageViewer.closeFullScreen();
                        } else {
                            EventBus.getDefault().post(new EditSlot(appId,
                                    (appId == 2 ? 201 : 301),
                                    1));
                        }

                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ScoreState state) {
        // Every registered fragment receives each event, so codes 4, 6, 11 and 12 act only when
        // the index matches this word's progress id; code 14 applies to all, and other codes are
        // ignored.
        switch (state.getCode()) {
            case 4:
                if (getContext() != null) {
                    if (state.getIndex() == description.getProgressID()) {
                        requestSpeechPermission();
                    }
                }
                break;
            case 6:
                if (state.getIndex() == description.getProgressID()) {
                    if (speechController != null) {
                        speechController.stopRecognizer();
                    } else {
                        stopSpeechRecognition();
                    }
                }
                break;
            case 14:
                // Dropping the controller makes later startListening calls return early until the
                // view is recreated.
                if (speechController != null) {
                    speechController.setResultListener(null);
                    speechController.stopRecognizer();
                    speechController = null;
                }
                stopSpeechRecognition();
                break;
            case 11:
                if (state.getIndex() == description.getProgressID()) {
                    removeImageFromHeader();
                    removeImageFromOverlay();
                    // Code 11 strips the images and makes the learned word the primary text; code
                    // 12 does the same but highlights the translation.
                    setPrimaryTextStyle();
                }
                break;
            case 12:
                if (state.getIndex() == description.getProgressID()) {
                    removeImageFromOverlay();
                    removeImageFromHeader();
                    setSecondaryTextStyle();
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is checked first because registering the same subscriber twice makes
        // EventBus throw.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Events are not received while stopped, so speech requests posted then are lost.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);

        // Starts the image animation at once when the fragment becomes visible, but only after its
        // view and word exist.
        if (visible) {
            if (imageViewer != null && description != null) {
                imageViewer.startAnimationDelayed(0);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved before a description exists; the keys here must match those read in
        // onViewCreated, which takes appId from the description rather than from "AppID".
        if (description != null) {
            outState.putInt("AppID", appId);
            outState.putInt("index", index);
            outState.putInt("GameType", gameType);
            outState.putParcelable("WPDescription", description);
            outState.putBoolean("phonemeOpened" + description.getProgressID(), phonemeOpened);
            outState.putSerializable("speach_list", new SerializableList(speechList));
            outState.putBoolean("speachListState" + description.getProgressID(), speechListOpened);
            outState.putBoolean("moreInfoOpened", moreInfoOpened);
            outState.putBoolean("hands_free_option", handsFree);
        }
    }
}

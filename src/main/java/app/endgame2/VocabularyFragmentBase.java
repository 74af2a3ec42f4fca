/*
 * Runs a vocabulary round: one pager page per word, audio playback for each word and a timed
 * auto-advance loop that can repeat the list. In hands-free mode each word can play in two
 * languages, with a media notification showing the word and a 600 ms poller that reads play,
 * previous and next commands from stored preferences. Shared fields such as pageIndex,
 * highlightedIndex and pendingPageChange, and several Handler/Runnable pairs, carry the state
 * between the page callbacks, the timers and the EventBus handler. onCreateView must run first,
 * because onViewCreated uses the notification manager and duration source it creates.
 * onViewCreated fills the word list and then builds the pager through setupPager.
 */
package app.endgame2;

import achievements.GameResultCallback;
import achievements.ColorThemes;
import achievements.AlphaTouchListener;
import achievements.LocaleRegistry;
import achievements.ScreenTracker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.session.MediaButtonReceiver;
import androidx.viewpager2.widget.ViewPager2;

import app.dialog.AlarmPermissionDialog;
import app.dialog.ConfirmDialog;

import app.game.WordGameFragment;
import app.lesson.settings.ToggleFragment;
import app.model3.EditSlot;
import app.model3.GameItem;
import app.model3.GameItemsContainer;
import app.model3.ScoreState;
import app.model3.WordDescription;
import app.notifications.NotificationBuilder;
import app.tutorial.TutorialOverlay;

import adapters.VocabularyPagerAdapter;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.firebase.perf.metrics.Trace;

import app.endgame.InAppNotifier;

import app.model.dashboard.DashboardEvent;

import events2.CourseColor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tracing.PerformanceTracer;

import app.resources.DimenRes;
import app.resources.LayoutResourceIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import app.progress.CourseRepository;

import app.games.model.GameSettings2;

import java.util.ArrayList;
import java.util.List;

public class VocabularyFragmentBase extends WordGameFragment {
    /**
     * Rounds of the list still to play in hands-free mode. resetPlayback starts a new round while
     * this is above 1 and lowers it each time, event code 13 sets it to 1, and the
     * pause-repeat-loop preference sets it to 1000.
     */
    public int handsFreeRepeatCount = 0;
    /**
     * Event codes posted in ScoreState when the first and the second sound of a word start in
     * hands-free mode. onViewCreated sets each one to 11 or 12, depending on which language plays
     * in that slot.
     */
    public int firstRepeatCount;
    public int secondRepeatCount;
    /**
     * Shows vocabularyItems. onViewCreated assigns it before setupPager attaches the adapter.
     */
    public ViewPager2 pager;
    /**
     * Index into vocabularyItems of the current word. goToNextPage and goToPreviousPage change it
     * before calling setCurrentItem, and onPageSelected sets it again from the selected position.
     */
    public int pageIndex = 0;
    /**
     * Page whose first sound onPageSelected last played. Audio plays only when the selected page
     * differs from it. resetPlayback sets it to -1 so that page 0 plays again in a new round.
     */
    public int lastPageIndex;

    /**
     * Time stamp that durationRunnable's guard measures from. schedulePlaybackAt sets it and
     * resetPlayback clears it to 0.
     */
    public long lastPlayTime = 0;

    public boolean isRtl;
    /**
     * Auto-advance timer. schedulePlaybackAt creates both objects lazily, so nulling them makes
     * the next call build new ones.
     */
    public Handler durationHandler;
    public Runnable durationRunnable;

    /**
     * Used as the mode for updateControlButtons and layoutPager, and modeOn also serves as a plain
     * 1 in index arithmetic such as pageIndex + modeOn.
     */
    public final int modeOff = 0;
    public final int modeOn = 1;

    /**
     * Records a game result a short time after each page selection. Each new selection removes the
     * pending run, so fast swipes record only the page where the user stops.
     */
    public Handler gameResultHandler;
    public Runnable gameResultRunnable;
    /**
     * Source of sound durations in milliseconds for every timer below. onDestroyView sets it to
     * null.
     */
    public GameResultCallback timeCalculator;

    /**
     * Language ids for the first and second playback of each word. When they are equal, only one
     * sound plays per page and the second-language step is skipped.
     */
    public int firstRate;
    public int secondRate;

    /**
     * Set once the end of the list is reached. While it is set, the page-selection callback no
     * longer re-shows the options tutorial.
     */
    public boolean dontShowTutorial = false;

    /**
     * Words in play order, taken from selectedWords on a fresh start or from saved state on
     * recreation.
     */
    public ArrayList<GameItem> vocabularyItems = new ArrayList<>();
    public boolean shuffled;

    /**
     * While this is true, a word marked known neither moves the page nor slides the play button
     * away.
     */
    public boolean hiddenWordsIsVisible = false;

    /**
     * Set when a page change comes from a known word or from stopPlayback. While it is set,
     * onPageSelected plays no audio, and layoutPager consumes it when scrolling settles.
     */
    public boolean pendingPageChange = false;

    /**
     * Debounce for the main play button. A click clears it and a 1000 ms delayed run sets it back.
     */
    public boolean canProceed = true;

    public ImageView mainPlayButton;
    public LinearLayout controlsLayout;

    public LinearLayout backButtonLayout;

    public LinearLayout infoPanel;
    public TextView infoText;

    /**
     * Hands-free command poller that re-posts itself every 600 ms once started.
     */
    public Handler stateHandler;
    public Runnable stateRunnable;

    public ImageView playPauseButton;
    public ImageView nextButton;
    public ImageView previousButton;

    /**
     * Runs the first automatic hands-free step after firstPlayDelay on a fresh start.
     */
    public Handler autoHideHandler;
    public Runnable autoHideRunnable;

    /**
     * Lets the first drag report the tutorial stage exactly once. refreshOptions sets it again
     * when it shows the tutorial.
     */
    public boolean highlightEnabled = true;

    /**
     * Runs the second-language playback of the current word after the first sound and the pause.
     */
    public Handler pageTimerHandler;
    public Runnable pageTimerRunnable;

    /**
     * Hands-free step within the current word: -1 means nothing has played yet, 0 means the first
     * sound is next, and 1 means the first sound is done. startPlayback branches on it.
     */
    public int highlightedIndex = -1;
    /**
     * Set by stopPlayback and cleared by startPlayback. It is saved so that a recreated hands-free
     * session stays paused instead of auto-starting.
     */
    public boolean clickedOnPause = false;
    /**
     * Saved so that an exit dialog open before recreation is shown again. pauseExitValue remembers
     * whether playback was already paused when the dialog opened.
     */
    public boolean showExitDialog = false;
    public boolean pauseExitValue = false;


    public NotificationManager notificationManager;
    /**
     * Gap in milliseconds between the first and second sound of a word, never below 1000.
     */
    public long pauseDuration;
    /**
     * Extra wait in milliseconds added around each word's sounds, read once in onCreateView.
     */
    public long delayBetweenWords = 0;

    /**
     * Keeps countSpeechUse to at most one call per fragment instance.
     */
    public boolean resultShown = false;

    /**
     * Inflates the layout and creates timeCalculator and notificationManager, which onViewCreated
     * and the notification code use. For right-to-left languages it mirrors the page, options and
     * title rows and swaps the info panel background.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIdsMain.vocabulary_layout, container, false);
        isRtl = AppUtils.isRtlLanguage(getActivity());
        delayBetweenWords = AppUtils.getDelayBetweenWords(getActivity());
        timeCalculator = new GameResultCallback(getActivity());
        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        if(getContext() != null && isRtl) {
            View page = view.findViewById(ViewIds.page_layout);
            if (page != null) {
                // The value 1 is View.LAYOUT_DIRECTION_RTL.
                page.setLayoutDirection(1);
            }
            View options = view.findViewById(ViewIds.options_layout);
            View title = view.findViewById(ViewIds.title_layout);
            if (options != null && title != null) {
                options.setLayoutDirection(1);
                title.setLayoutDirection(1);
            }
            View info = view.findViewById(ViewIds.info_panel);
            if (info != null) {
                info.setBackground(ContextCompat.getDrawable(getContext(), ResourceIds.info_panel_background_rtl));
            }
        }
        return view;
    }

    /**
     * Posts ScoreState code 14 and cancels every pending timer before the view goes away, so that
     * no delayed run touches a destroyed view. Handler fields are set to null, so a later
     * schedulePlaybackAt builds fresh ones. In hands-free mode the media notification and its
     * channel are removed.
     */
    @Override
    public void onDestroyView() {
        EventBus.getDefault().post(new ScoreState(14, 0));


        highlightEnabled = false;
        closeTutorial(-1);
        cancelCallbacks();
        // cancelCallbacks leaves the command poller running, so it is removed here separately.
        if (stateHandler != null && stateRunnable != null) {
            stateHandler.removeCallbacks(stateRunnable);
        }
        if (autoHideHandler != null && autoHideRunnable != null) {
            autoHideHandler.removeCallbacks(autoHideRunnable);
            autoHideHandler = null;
            autoHideRunnable = null;
        }

        if (durationHandler != null && durationRunnable != null) {
            durationHandler.removeCallbacks(durationRunnable);
            durationRunnable = null;
            durationHandler = null;
        }

        if (pageTimerHandler != null && pageTimerRunnable != null) {
            pageTimerHandler.removeCallbacks(pageTimerRunnable);
            pageTimerHandler = null;
            pageTimerRunnable = null;
        }
        if (handsFree) {
            cancelNotification((Context) activityRef.get());
        }
        timeCalculator = null;
        super.onDestroyView();
    }

    /**
     * Dispatches ScoreState events by code while the fragment is started. Codes 1 and 3 pause or
     * resume options; 2 replays the word; 5 reports a tutorial result; 7 marks a word known; 8
     * re-queues known words; 10 repositions controls; 13 makes the current round the last.
     */
    @Subscribe
    public void onMessageEvent(ScoreState event) {
        switch (event.getCode()) {
            case 1:
                ((wpActivity)  activityRef.get()).setVocabularPaused(event.isEnabled());
                // Pausing hides the tutorial overlay, and resuming looks for the options view of
                // the current word again.
                if (event.isEnabled()) {
                    closeTutorial(-1);
                } else {
                    refreshOptions();
                }
                break;
            case 2:
                onTogglePlay(event.isEnabled());
                break;
            case 3:
                if (playPauseButton != null) {
                    // An enabled flag dims the side buttons with mode 0, and a cleared flag
                    // restores them with mode 1.
                    updateControlButtons(event.isEnabled() ? 0 : 1);
                    if (event.isEnabled()) {
                        closeTutorial(-1);
                    } else {
                        refreshOptions();
                    }

                }
                break;
            case 5:
                highlightEnabled = false;
                notifyResult(event.getOffset(), event.getCount());
                break;
            case 7:

                // Marks the word with the event's progress id as known, then moves one page
                // forward, or one page back when already on the last page. pendingPageChange lets
                // layoutPager remove that page once scrolling settles.
                if (pager != null && pager.getAdapter() != null && pager.getAdapter() instanceof VocabularyPagerAdapter) {
                    for (int i = 0; i < gameItems.size(); i++) {
                        if (gameItems.get(i).getProgressId() == event.getIndex()) {
                            gameItems.get(i).setKnowWp(true);
                            break;
                        }
                    }
                    updateKnownWords();
                    if (!hiddenWordsIsVisible) {
                        if (pager.getCurrentItem() + 1 < pager.getAdapter().getItemCount()) {
                            pendingPageChange = true;
                            // While the activity reports playback, only pendingPageChange is set
                            // and the page does not move here.
                            if(!((wpActivity) activityRef.get()).isVocabularPlaying()) {
                                pageIndex = pager.getCurrentItem() + 1;
                                // The 500 ms wait lets the known-word update show first. User
                                // input stays disabled until layoutPager re-enables it on settle.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        pager.setUserInputEnabled(false);
                                        pager.setCurrentItem(pageIndex, true);
                                    }
                                }, 500);
                            }
                        } else if (pager.getCurrentItem() - 1 >= 0 && pager.getAdapter().getItemCount() > 1) {
                            pendingPageChange = true;
                            if(!((wpActivity) activityRef.get()).isVocabularPlaying()) {
                                pageIndex = Math.max(0, pager.getCurrentItem() - 1);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        pager.setUserInputEnabled(false);
                                        pager.setCurrentItem(pageIndex, true);
                                    }
                                }, 500);
                            }
                        } else{
                            // With only one page left there is nowhere to move, so the side views
                            // slide instead.
                            updateSideViews(true, true);
                        }

                    }
                }
                break;
            case 8:
                // Puts known words back at the end of vocabularyItems and clears their known flag,
                // except the word whose id matches the first item. pageIndex falls back to 0 when
                // it is beyond the adapter's count, and the pager then moves one page forward.
                for (int i = 0; i < gameItems.size(); i++) {
                    if (gameItems.get(i).isKnowWp() && gameItems.get(i).getProgressId() !=  vocabularyItems.get(0).getProgressId()) {
                        vocabularyItems.add(gameItems.get(i));
                        gameItems.get(i).setKnowWp(false);
                    }
                }
                updateKnownWords();
                if (pager.getAdapter() != null) {
                    pageIndex = pageIndex < pager.getAdapter().getItemCount() ? pageIndex : 0;
                    pager.getAdapter().notifyDataSetChanged();
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                }

                break;


            case 10:
                // A positive level sets the controls' height directly, while zero or less aligns
                // their top with the pager.
                if (controlsLayout != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) controlsLayout.getLayoutParams();
                    if (event.getLevel() > 0) {
                        params.height = event.getLevel();
                    }else{
                        params.addRule(RelativeLayout.ALIGN_TOP, ViewIds.pager_view);
                    }
                    controlsLayout.setLayoutParams(params);
                }

                if ((event.getRatio() > 0 && orientation == 1) ||
                        getResources().getInteger(LayoutResourceIds.tenthLayoutId) == 1) {
                    // Centres the play button vertically on the given ratio. For example, a ratio
                    // of 600 with a 120 px measured button height puts its top at 540.
                    mainPlayButton.setY(event.getRatio() - mainPlayButton.getMeasuredHeight() / 2f);
                }

                break;
            case 13:
                // Leaves one round, so the next end of the list finishes the game instead of
                // restarting it.
                handsFreeRepeatCount = 1;
                break;
        }

    }

    /**
     * Refreshes the hands-free notification for the word at pageIndex. playState true shows the
     * Play action and false shows Pause. The subtitle is the transliteration when display mode is
     * 1 and one exists, and otherwise the built label.
     */
    public final void updateNotification(boolean playState) {
        if (handsFree) {
            WordDescription description = gameLoader.loadWordDetails(vocabularyItems.get(pageIndex).getAppId(), vocabularyItems.get(pageIndex).getProgressId());
            String title = AppUtils.buildFullName(description);
            String subTitle = courseSettings.getDisplayMode() == 1 && description.getTransliteration() != null
                    ? description.getTransliteration() : AppUtils.buildLabel(description);
            boolean hasPrevious = pageIndex > 0;
            // Next is enabled on every page except the last of vocabularyItems.
            boolean hasNext = pageIndex < vocabularyItems.size() - 1;
            showNotification((Context) activityRef.get(), title, subTitle, hasPrevious, playState, hasNext);
        }
    }

    /**
     * Builds and posts the hands-free media notification under the fixed id 576 in channel
     * "ChannelHF", creating the channel the first time. Actions are added in the order previous,
     * play or pause, stop, next. A disabled previous or next action gets a dimmed icon and no
     * intent. Any exception thrown while building or posting is caught, and no notification update
     * happens.
     */
    public final void showNotification(Context context, String title, String smallTitle, boolean playPrev, boolean play, boolean playNext) {
        try {

            int languageId = AppUtils.getStoredLanguageId(context);
            SpannableString spannable = new SpannableString(title);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ColorThemes.ColorTheme theme = new ColorThemes().findThemeByLanguage(languageId);
            String language = "";
            ArrayList<CourseColor> informationArray = AppUtils.getLanguagesWithTitles(context);
            // The subtitle becomes the title of the matching language. It stays empty when no
            // entry has the stored language id, and the last match wins if several do.
            for (CourseColor info : informationArray) {
                if (info.getLanguageId() == languageId) {
                    language = info.getTitle();
                }
            }

            List<NotificationChannel> channels = notificationManager.getNotificationChannels();
            boolean channelExist = false;
            for (NotificationChannel c : channels) {
                if (c.getId().equals("ChannelHF")) {
                    channelExist = true;
                    break;
                }
            }
            if (!channelExist) {
                NotificationChannel channel = new NotificationChannel("ChannelHF", "HandsFreeChannel", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder builder = new NotificationBuilder(context, "ChannelHF")
                    .setContentTitle(spannable)
                    .setContentText(smallTitle)
                    .setSubText(language)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setShowWhen(true);

            if (theme != null && theme.primaryColor != null) {
                // Colour comes from the language's theme when one is found. A string
                // Color.parseColor rejects throws, and the catch below skips the whole
                // notification.
                builder.setColor(Color.parseColor(theme.primaryColor)).setColorized(true);
            }

            builder.setAutoCancel(false)
                    .setLargeIcon(addBitmapPadding(BitmapFactory.decodeResource(context.getResources(), AppUtils.getDrawableId(context, "course_" + languageId)),
                            context.getResources().getDimensionPixelSize(DimenRes.notification_icon_padding)));

            if (playPrev) {
                builder.addAction(new NotificationCompat.Action(ResourceIds.ic_previous, "Previous", MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)));
            } else {
                builder.addAction(new NotificationCompat.Action(ResourceIds.ic_previous_disabled, "Previous", null));
            }

            if (play) {
                builder.addAction(new NotificationCompat.Action(ResourceIds.ic_play, "Play", MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY)));
            } else {
                builder.addAction(new NotificationCompat.Action(ResourceIds.ic_pause, "Pause", MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PAUSE)));
            }

            builder.addAction(new NotificationCompat.Action(ResourceIds.ic_stop, "Stop", MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP)));

            if (playNext) {
                builder.addAction(new NotificationCompat.Action(ResourceIds.ic_next, "Next", MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)));
            } else {
                builder.addAction(new NotificationCompat.Action(ResourceIds.ic_next_disabled, "Next", null));
            }

            // play/pause and stop stay visible in the compact view
            builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(1, 2));

            Notification notification = builder.build();
            // Assigning flags replaces everything the builder set, leaving only these two.
            // FLAG_NO_CLEAR keeps the notification from being removed by a clear-all.
            notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;

            notificationManager.notify(576, notification);

        } catch (Exception ignored) {
        }
    }

    /**
     * Removes the notification and deletes its channel, so the next showNotification recreates the
     * channel.
     */
    public final void cancelNotification(Context context) {
        if (notificationManager != null) {
            notificationManager.cancel(576);
            notificationManager.deleteNotificationChannel("ChannelHF");
        }
    }

    /**
     * Returns a new bitmap that is padding pixels wider and taller, with the source drawn at
     * offset (padding, padding). The transparent margin therefore lies only on the left and top.
     * For example, a 96x96 icon with padding 8 becomes 104x104 with the image covering pixels 8 to
     * 103.
     */
    public final Bitmap addBitmapPadding(Bitmap bitmap, int padding) {
        Bitmap output = Bitmap.createBitmap(
                bitmap.getWidth() + padding,
                bitmap.getHeight() + padding,
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(output);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawBitmap(bitmap, padding, padding, null);
        return output;
    }


    /**
     * Outside hands-free mode, leaving the screen drops the auto-advance timer, and onResume
     * reschedules it if playback is still on. Hands-free playback keeps running so that the
     * notification controls keep working.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (!handsFree) {
            if (durationHandler != null && durationRunnable != null) {
                durationHandler.removeCallbacks(durationRunnable);
                durationRunnable = null;
                durationHandler = null;
            }
        }

    }

    /**
     * Logs the screen by game type and restarts auto-advance for normal play. It also routes the
     * back key, on key release, to an EditSlot event with code 201 for game type 2 and 301
     * otherwise, consuming the key.
     */
    @Override
    public void onResume() {
        super.onResume();
        new ScreenTracker().logScreenView(getActivity(), gameType == 2 ? "screen_words_vocabulary_game" : "screen_phrases_vocabulary_game");
        if (!handsFree)
            if (((wpActivity) activityRef.get()).isVocabularPlaying()) schedulePlaybackAt(0);

        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            EventBus.getDefault().post(new
                                    EditSlot(gameType, gameType == 2 ? 201 : 301, 1)
                            );
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Every key written here is read back in onViewCreated. The word list and page fields are
     * restored only when selectedWords is non-empty.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("pageIndex", pageIndex);
        outState.putInt("lastPageIndex", lastPageIndex);
        outState.putBoolean("dontShowTutorial", dontShowTutorial);
        outState.putParcelable("listVocabularyWp", new GameItemsContainer(vocabularyItems));
        outState.putBoolean("hiddenWordsIsVisible", hiddenWordsIsVisible);
        outState.putBoolean("hands_free_activated", handsFree);
        outState.putInt("current_high_light_item", highlightedIndex);
        outState.putBoolean("click_on_pause", clickedOnPause);
        outState.putBoolean("show_exit_dialog", showExitDialog);
        outState.putBoolean("pause_exit_value", pauseExitValue);
        outState.putInt("hands_free_repeat_count", handsFreeRepeatCount);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check avoids a second registration if onStart runs again while still registered.
        // onStop unregisters, so events arrive only while the fragment is started.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Sets up a round: restores or initialises state, picks the two playback languages and the
     * pause, fills vocabularyItems, plays the first word on a fresh start, wires the buttons and
     * builds the pager. In hands-free mode it then starts or resumes the automatic loop. With no
     * selected words it finishes the activity instead.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Trace trace = PerformanceTracer.startTrace("VocabularyFragmentBase");
        super.onViewCreated(view, savedInstanceState);
        if (getContext() != null) {
            if (savedInstanceState != null) {
                // On recreation the saved hands-free state wins. On a fresh start the repeat count
                // comes from preferences, and a missing notification permission opens the
                // permission dialog.
                handsFree = savedInstanceState.getBoolean("hands_free_activated");
                highlightedIndex = savedInstanceState.getInt("current_high_light_item");
                clickedOnPause = savedInstanceState.getBoolean("click_on_pause");
                showExitDialog = savedInstanceState.getBoolean("show_exit_dialog");
                pauseExitValue = savedInstanceState.getBoolean("pause_exit_value");
                handsFreeRepeatCount = savedInstanceState.getInt("hands_free_repeat_count");
            } else{
                handsFreeRepeatCount = AppPreferences.getHandsFreeRepeatCount(getActivity(), gameType);
                if (AppPreferences.isHandsFreeSettingsPauseRepeatLoop(getActivity())) handsFreeRepeatCount = 1000;
                if (handsFree && !notificationManager.areNotificationsEnabled()) {
                    new AlarmPermissionDialog(getActivity()).showDialog(true);
                }
            }

            if (handsFree) {
                int handsFreePronunciation = AppPreferences.getHandsFreePronunciation(getContext(), new CourseRepository(getContext()).getCurrentCourseId(), mode);
                // Pronunciation setting 2 or 3 plays the course language first. Setting 3 plays it
                // second as well, and setting 2 plays the native language second. Any other
                // setting plays native first and course second. For example, native 5 and course 7
                // with setting 1 give firstRate 5 with code 12 and secondRate 7 with code 11.
                if(handsFreePronunciation == 2 || handsFreePronunciation == 3){
                    firstRate = new CourseRepository(getContext()).getCurrentCourseId();
                    firstRepeatCount = 11;
                    secondRate = handsFreePronunciation == 3 ? firstRate : AppUtils.getNativeLanguageId(getContext());
                    secondRepeatCount = handsFreePronunciation == 3 ? 11 : 12;
                }else{
                    secondRate = new CourseRepository(getContext()).getCurrentCourseId();
                    firstRepeatCount = 12;
                    firstRate = AppUtils.getNativeLanguageId(getContext());
                    secondRepeatCount = 11;
                }

                if(firstRate == secondRate){
                    firstRepeatCount = 11;
                    secondRepeatCount = 11;
                }

                // Single-language mode copies secondRate into firstRate, so only one sound plays
                // per word.
                if(firstRate != secondRate && AppUtils.isSingleLanguageMode(getActivity())) {
                    firstRate = secondRate;
                    firstRepeatCount = 11;
                    secondRepeatCount = 11;
                }

            }else{
                // Outside hands-free mode both rates are the course language, which disables the
                // second-language step.
                firstRate = new CourseRepository(getContext()).getCurrentCourseId();
                secondRate = firstRate;
            }

            float delay = AppPreferences.getHandsFreePause(getContext(), new CourseRepository(getContext()).getCurrentCourseId(), mode);
            // The preference is in seconds. For example, 2.5 gives 2500 ms, while 0.4 gives 400 ms
            // and is raised to the 1000 ms floor.
            pauseDuration = Math.max(Math.round(delay * 1000.0F), 1000);

            final GameSettings2 settings = AppPreferences.getSettingsForCurrentCourse(getContext());
            ViewPager2 pager = view.findViewById(ViewIds.pager_view);
            this.pager = pager;
            // The pager does not restore its own position. setupPager restores pageIndex from
            // saved state instead.
            pager.setSaveEnabled(false);
            pager.setOffscreenPageLimit(1);

            // delay before the first automatic step in hands-free mode
            int firstPlayDelay = 3000;

            if (selectedWords != null && !selectedWords.isEmpty()) {
                if (savedInstanceState == null) {
                    vocabularyItems.addAll(selectedWords);
                } else {
                    GameItemsContainer container = savedInstanceState.getParcelable("listVocabularyWp");
                    if (container != null) {
                        vocabularyItems = container.getItems();
                    }
                }
                pageTimerHandler = new Handler();
                // plays the current word again in the second language
                pageTimerRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // With a single language there is no second sound, so this run does
                            // nothing.
                            if(firstRate != secondRate) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        EventBus.getDefault().post(new ScoreState(secondRepeatCount, vocabularyItems.get(pageIndex).getProgressId()));
                                    }
                                }, 500);
                                // After the second sound's duration, schedulePlaybackAt(-1) posts
                                // the next advance after delayBetweenWords alone, because both
                                // sounds have already played.
                                if (activityRef.get() != null && vocabularyItems != null && vocabularyItems.size() > pageIndex) {

                                    long delay = timeCalculator.getSoundDuration(vocabularyItems.get(pageIndex).getSoundId(), gameType, secondRate);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            schedulePlaybackAt(-1);
                                        }
                                    }, delay);
                                    ((wpActivity) activityRef.get()).playRecordedAudio(vocabularyItems.get(pageIndex).getAppId(), secondRate, vocabularyItems.get(pageIndex).getSoundId(), false, delayBetweenWords);

                                    updateNotification(false);
                                }

                            }
                        }
                    };
                // Saved fields are restored without replaying audio. A fresh start instead plays
                // word 0 in the first language and records its result at once.
                if (savedInstanceState != null) {
                    pageIndex = savedInstanceState.getInt("pageIndex");
                    lastPageIndex = savedInstanceState.getInt("lastPageIndex");
                    dontShowTutorial = savedInstanceState.getBoolean("dontShowTutorial");
                    hiddenWordsIsVisible = savedInstanceState.getBoolean("hiddenWordsIsVisible", hiddenWordsIsVisible);
                } else {
                    pageIndex = 0;
                    int gameSubType = vocabularyItems.get(0).getAppId();

                    ((wpActivity) activityRef.get()).playRecordedAudio(gameSubType, firstRate, vocabularyItems.get(0).getSoundId(), false, delayBetweenWords);
                    updateNotification(false);
                    int wordIndex = gameSubType == 2 ? 201 : 301;
                    ((wpActivity)  activityRef.get()).addGameResult(gameSubType, pageIndex
                            , wordIndex, wordIndex, vocabularyItems.get(0).getProgressId(), AppUtils.getReactionTime(getContext(), gameSubType, gameLevel, vocabularyItems.get(0).getProgressId()), 1);
                    // Queues the second-language step after the first sound plus the pause, and
                    // pushes the first automatic advance past both sounds. For example, sounds of
                    // 1200 and 1500 ms, a 1000 ms pause and a 300 ms delay give firstDelay 2200
                    // and firstPlayDelay 1500 + 2200 + 600 = 4300.
                    if(handsFree && firstRate != secondRate){
                        long firstDelay = Math.round(timeCalculator.getSoundDuration(vocabularyItems.get(0).getSoundId(), gameType, firstRate) + pauseDuration);
                        firstPlayDelay = Math.round(timeCalculator.getSoundDuration(vocabularyItems.get(0).getSoundId(), gameType, secondRate) + firstDelay + delayBetweenWords * 2);
                        pageTimerHandler.postDelayed(pageTimerRunnable, firstDelay);
                    }

                }

                final int buttonBackgroundIdle = ResourceIds.play_button_idle;
                final int buttonBackgroundActive = ResourceIds.play_button_active;
                final int previousBackground = ResourceIds.previous_button_background;
                final int nextBackground = ResourceIds.next_button_background;

                LinearLayout nextPageButton = view.findViewById(ViewIds.next_page_button);
                mainPlayButton = view.findViewById(ViewIds.main_play_button);
                mainPlayButton.setBackground(ContextCompat.getDrawable(getContext(), buttonBackgroundIdle));
                controlsLayout = view.findViewById(ViewIds.controls_layout);
                infoPanel = view.findViewById(ViewIds.info_panel);
                infoText = view.findViewById(ViewIds.info_text);
                // Brings the play button back into view at x 0 and slides the info panel out of
                // sight.
                updateSideViews(false, true);

                infoPanel.setVisibility(View.INVISIBLE);
                backButtonLayout = view.findViewById(ViewIds.back_button_layout);
                // The back button is hidden on the first page, and the scroll-idle callback
                // updates it again after each move.
                backButtonLayout.setVisibility(pageIndex > 0 ? View.VISIBLE : View.INVISIBLE);
                backButtonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToPreviousPage();
                    }
                });

                nextPageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToNextPage(false);
                    }
                });

                int viewPagerConfiguration = getResources().getConfiguration().orientation;
                int isGameLarge = getResources().getInteger(LayoutResourceIds.tenthLayoutId);

                // The side controls exist only in portrait or in the large layout variant. A
                // missing previous button means the layout has none, and all three are then left
                // untouched.
                if (viewPagerConfiguration == Configuration.ORIENTATION_PORTRAIT || isGameLarge == 1) {

                    previousButton = view.findViewById(ViewIds.previous_button);
                    if (previousButton != null) {
                        previousButton.setBackground(ContextCompat.getDrawable(getContext(), previousBackground));
                        nextButton = view.findViewById(ViewIds.next_button);
                        nextButton.setBackground(ContextCompat.getDrawable(getContext(), nextBackground));

                        playPauseButton = view.findViewById(ViewIds.play_pause_button);
                        playPauseButton.setBackground(ContextCompat.getDrawable(getContext(), ResourceIds.play_pause_enabled));

                        // Outside hands-free mode, previous and next replay the current word
                        // through onTogglePlay with false and true respectively; they do not
                        // change the page.
                        if (!handsFree) {

                            new AlphaTouchListener(previousButton, true)
                                    .setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                                        @Override
                                        public boolean onTouched(View touchedView) {
                                            onTogglePlay(false);
                                            return false;
                                        }
                                    });

                            new AlphaTouchListener(nextButton, true)
                                    .setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                                        @Override
                                        public boolean onTouched(View touchedView) {
                                            onTogglePlay(true);
                                            return false;
                                        }
                                    });

                            // Play/pause is offered only when the stored language's locale is
                            // enabled. It posts code 4 with the current word's progress id.
                            if (new LocaleRegistry().getLocale(AppUtils.getStoredLanguageId(getContext())).isEnabled()) {
                                new AlphaTouchListener(playPauseButton, true)
                                        .setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                                            @Override
                                            public boolean onTouched(View touchedView) {
                                                closeTutorial(-1);
                                                EventBus.getDefault().post(new ScoreState(4, vocabularyItems.get(pageIndex).getProgressId()));

                                                return false;
                                            }
                                        });
                            }else{
                                playPauseButton.setVisibility(View.INVISIBLE);
                            }


                        } else {
                            // Hands-free mode drives playback from the main button and the
                            // notification, so these three controls are removed from the layout.
                            previousButton.setVisibility(View.GONE);
                            nextButton.setVisibility(View.GONE);
                            playPauseButton.setVisibility(View.GONE);
                        }

                    }
                }

                // Reflects a playback state that may have survived recreation.
                if (((wpActivity) activityRef.get()).isVocabularPlaying()) {
                    mainPlayButton.setBackground(ContextCompat.getDrawable(getContext(), buttonBackgroundActive));
                } else {
                    mainPlayButton.setBackground(ContextCompat.getDrawable(getContext(), buttonBackgroundIdle));
                }

                mainPlayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A click is ignored until one second after the previous accepted click.
                        // In hands-free mode it starts or stops playback and the command poller.
                        // Otherwise it flips the activity's playing flag and starts or cancels the
                        // auto-advance and second-language timers.
                        if (canProceed) {
                            canProceed = false;
                            if (handsFree) {
                                if (((wpActivity) activityRef.get()).isVocabularPlaying()) {
                                    stopPlayback();
                                    cancelCallbacks();
                                } else {
                                    startPlayback();
                                    startStateCheckerNow();
                                    if (!resultShown) {
                                        new InAppNotifier().countSpeechUse(getContext());
                                        resultShown = true;
                                    }
                                }
                            } else {
                                if (((wpActivity) activityRef.get()).isVocabularPlaying()) {
                                    ((wpActivity) activityRef.get()).setVocabularPlaying(false);
                                    shakeImage(mainPlayButton, -1);

                                    if (durationHandler != null && durationRunnable != null) {
                                        durationHandler.removeCallbacks(durationRunnable);
                                    }
                                    if (pageTimerHandler != null && pageTimerRunnable != null) {
                                        pageTimerHandler.removeCallbacks(pageTimerRunnable);
                                    }
                                    refreshOptions();
                                } else {
                                    ((wpActivity) activityRef.get()).setVocabularPlaying(true);
                                    shakeImage(mainPlayButton, modeOn);
                                    schedulePlaybackAt(0);
                                    closeTutorial(-1);
                                    if (!resultShown) {
                                        new InAppNotifier().countSpeechUse(getContext());
                                        resultShown = true;
                                    }
                                }

                            }
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    canProceed = true;
                                }
                            }, 1000);
                        }
                    }
                });

                pager.setOnTouchListener(new PagerTouchListener());
                setupPager();
            } else {
                if (getActivity() != null) {
                    // With no words to show, settings mode 1 returns result code 88. Otherwise the
                    // dashboard tab for this game type is disabled and a DashboardEvent with code
                    // 101 is posted.
                    if (settings.getMode() == 1) {
                        getActivity().setResult(88);
                    } else {
                        AppPreferences.disableDashTabApp(getContext(), gameType);
                        EventBus.getDefault().post(new DashboardEvent(gameType, 101));
                    }
                    ((AbstractActivity) getContext()).finishWithAnimation();
                }
            }

            // A fresh hands-free start shows the first-sound highlight after 500 ms, marks
            // playback on, starts the poller, and runs the first advance after firstPlayDelay.
            // When highlightedIndex was restored, startPlayback resumes from that step instead.
            if (handsFree && !clickedOnPause) {
                if (highlightedIndex == -1) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            highlightedIndex = 1;
                            EventBus.getDefault().post(new ScoreState(firstRepeatCount, vocabularyItems.get(pageIndex).getProgressId()));
                        }
                    }, 500);

                    shakeImage(mainPlayButton, modeOn);
                    ((wpActivity) activityRef.get()).setVocabularPlaying(true);

                    startStateCheckerNow();
                    autoHideHandler = new Handler();
                    autoHideRunnable = new Runnable() {
                        @Override
                        public void run() {
                            schedulePlaybackAt(-1);
                            closeTutorial(-1);
                        }
                    };
                    autoHideHandler.postDelayed(autoHideRunnable, firstPlayDelay);
                } else {
                    startPlayback();
                    startStateCheckerNow();
                }
            }

            // Reopens an exit dialog that was showing before recreation.
            if(handsFree && showExitDialog) {
                    showExitDialogBox();
            }

            if(handsFree && getActivity()!= null && AppPreferences.isHandsFreeSettingsPauseRepeatLoop(getActivity())) {
                // Adds the loop warning fragment on top whenever the pause-repeat-loop preference
                // is on.
                getActivity().getSupportFragmentManager().beginTransaction().add(ViewIds.fragment_container, new ToggleFragment(), "LoopWarning").commit();
            }
        }
        trace.stop();
    }

    /**
     * pauseExitValue is captured before stopPlayback sets clickedOnPause, so the dialog's continue
     * answer resumes only if playback was running when it opened.
     */
    public void handlePauseExit() {
        pauseExitValue = clickedOnPause;
        showExitDialogBox();
        stopPlayback();
        showExitDialog = true;
    }

    /**
     * Resumes hands-free playback from the step in highlightedIndex. At 0 it plays the first sound
     * and queues the second-language step after that sound plus the pause. At 1, with two
     * languages, it runs that step after 500 ms and schedules the advance. With one language it
     * schedules the advance after delayBetweenWords. At -1 it only marks playback on.
     */
    public void startPlayback() {
        if (getContext() != null) {

            clickedOnPause = false;
            shakeImage(mainPlayButton, modeOn);
            ((wpActivity) activityRef.get()).setVocabularPlaying(true);
            long durationLong;
            switch (highlightedIndex){
                case 0:
                    ((wpActivity) activityRef.get()).playRecordedAudio(vocabularyItems.get(pageIndex).getAppId(), firstRate, vocabularyItems.get(pageIndex).getSoundId(), false, delayBetweenWords);
                    updateNotification(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            highlightedIndex = 1;
                            EventBus.getDefault().post(new ScoreState(firstRepeatCount, vocabularyItems.get(pageIndex).getProgressId()));

                        }
                    }, 500);
                    pageTimerHandler.removeCallbacks(pageTimerRunnable);
                    pageTimerHandler.postDelayed(pageTimerRunnable, Math.round(timeCalculator.getSoundDuration(vocabularyItems.get(pageIndex).getSoundId(), gameType, firstRate) + pauseDuration));

                    break;
                case 1:

                    if(firstRate != secondRate) {
                        pageTimerHandler.postDelayed(pageTimerRunnable, 500);
                        // On the last page pageIndex + 1 is not below the list size, so sound id 0
                        // is measured instead. For example, with 5 words and pageIndex 4 the test
                        // 5 < 5 fails. In hands-free mode schedulePlaybackAt uses this value only
                        // to tell it from -1.
                        durationLong = timeCalculator.getSoundDuration(pageIndex + modeOn < vocabularyItems.size() ? vocabularyItems.get(pageIndex).getSoundId() : 0, gameType, secondRate);
                        schedulePlaybackAt(durationLong);
                    }else{
                        schedulePlaybackAt(-1);
                    }
                    break;
            }
            pendingPageChange = false;
        }
    }

    /**
     * Pauses hands-free playback: it cancels the first-step, advance and second-language timers
     * but leaves the poller running. The notification then shows Play. pendingPageChange stops the
     * next page selection from playing audio.
     */
    public void stopPlayback() {
        clickedOnPause = true;

        ((wpActivity) activityRef.get()).setVocabularPlaying(false);
        if (autoHideHandler != null && autoHideRunnable != null) {
            autoHideHandler.removeCallbacks(autoHideRunnable);
        }
        if (durationHandler != null && durationRunnable != null) {
            durationHandler.removeCallbacks(durationRunnable);
        }

        if (pageTimerHandler != null && pageTimerRunnable != null) {
            pageTimerHandler.removeCallbacks(pageTimerRunnable);

        }

        shakeImage(mainPlayButton, -1);
        updateNotification(true);

        pendingPageChange = true;
    }

    /**
     * Attaches the adapter and a page callback that plays each newly selected word, records its
     * game result, and in hands-free mode queues the highlight and second-language step. The same
     * callback ends the round when the user pulls past the last page. A saved pageIndex is
     * restored without animation.
     */
    public final void setupPager() {

        if (getActivity() != null) {

            final VocabularyPagerAdapter adapter = new VocabularyPagerAdapter(getActivity(), vocabularyItems, shuffled, handsFree);

            pager.setAdapter(adapter);

            pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

                // Per-callback state. loopInProgress stops the end-of-list action from firing
                // twice. loopAttemptCount counts consecutive at-rest scroll reports on the last
                // page. timerStartedForLast marks that a user drag stopped the hands-free advance.
                private boolean loopInProgress = false;
                private int loopAttemptCount = 0;
                private boolean timerStartedForLast = false;

                @Override
                public void onPageSelected(int position) {
                    if (getContext() != null) {

                        // This posts code 6 for the page being left, because pageIndex still holds
                        // its old value here.
                        if(pageIndex < vocabularyItems.size())
                        EventBus.getDefault().post(new ScoreState(6, vocabularyItems.get(pageIndex).getProgressId()));
                        if (handsFree) {
                            if (timerStartedForLast) {
                                schedulePlaybackAt(0);
                            }
                        }


                        pageIndex = Math.max(0, position);
                        int gameSubType = vocabularyItems.get(pageIndex).getAppId();
                        ((wpActivity) activityRef.get()).updateProgressRatio(vocabularyItems.size(), pageIndex + 1, true);
                        updateNotification(!AppPreferences.isHandsFreePlayState(getActivity()));

                        // Audio plays only for a real move to a new page, not for a change caused
                        // by a known word or a pause.
                        if (!pendingPageChange
                                && pageIndex != lastPageIndex) {
                            ((wpActivity) activityRef.get()).playRecordedAudio(gameSubType, firstRate, vocabularyItems.get(pageIndex).getSoundId(), false, delayBetweenWords);

                            lastPageIndex = pageIndex;
                            if (handsFree) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The highlight is posted only if no other page has played
                                        // in the meantime.
                                        if (position == lastPageIndex) {
                                            highlightedIndex  = 1;
                                            EventBus.getDefault().post(new ScoreState(firstRepeatCount, vocabularyItems.get(pageIndex).getProgressId()));
                                        }
                                    }
                                }, 500);

                                if(firstRate != secondRate) {

                                    pageTimerHandler.removeCallbacks(pageTimerRunnable);
                                    pageTimerHandler.postDelayed(pageTimerRunnable, Math.round(timeCalculator.getSoundDuration(vocabularyItems.get(pageIndex).getSoundId(), gameType, firstRate) + pauseDuration));
                                }
                            }



                        }
                        // Any pending result for the previous page is dropped and a new run is
                        // posted. The run reads the captured position, so it records the page
                        // selected here. The delay is 1 ms in hands-free mode and 400 ms
                        // otherwise.
                        if (gameResultHandler != null && gameResultRunnable != null) {
                            gameResultHandler.removeCallbacks(gameResultRunnable);
                            gameResultRunnable = null;
                        } else {
                            gameResultHandler = new Handler();
                        }
                        if (gameResultRunnable == null) {
                            gameResultRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    int gameSubType = vocabularyItems.get(position).getAppId();
                                    int wordIndex = gameSubType == 2 ? 201 : 301;
                                    ((wpActivity)  activityRef.get()).addGameResult(gameSubType, pageIndex, wordIndex, wordIndex, vocabularyItems.get(position).getProgressId(), AppUtils.getReactionTime(getContext(), gameSubType, gameLevel, vocabularyItems.get(position).getProgressId()), modeOn);
                                }
                            };
                        }
                        gameResultHandler.postDelayed(gameResultRunnable, handsFree ? 1 : 400);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!dontShowTutorial) {
                                    refreshOptions();
                                }
                            }
                        }, 500);


                        if (isAdded()) {
                            setTitleGravityFor(position == adapter.getItemCount() - 1);
                        }
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


                    // On the last page at rest, the first report only raises the counter. A second
                    // consecutive one, meaning the user keeps pulling past the end, slides the
                    // pager half a width left and ends or restarts the round. Any other scroll
                    // position resets the counter.
                    if (position == adapter.getItemCount() - 1 && positionOffset == 0 && !loopInProgress) {
                        if (loopAttemptCount != 0) {
                            loopInProgress = true;
                            dontShowTutorial = true;
                            pager.animate().x(-pager.getMeasuredWidth() / 2f).setDuration(500).setInterpolator(new LinearInterpolator()).start();
                            closeTutorial(-1);
                            resetPlayback(false);
                        }
                        loopAttemptCount++;
                    } else {
                        loopAttemptCount = 0;
                    }
                    // With modeOn, layoutPager changes nothing; only the settle call with modeOff
                    // acts.
                    layoutPager(modeOn, position, positionOffsetPixels);

                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // State 1 is dragging and state 0 is idle. The first drag reports the hand
                    // tutorial stage once, and each settle runs the pending-page logic and updates
                    // the back button.
                    if (state == 1 && highlightEnabled) {
                        highlightEnabled = false;
                        notifyResult(TutorialOverlay.STAGE_HAND, modeOn);
                    }
                    if (state == 0) {
                        onPageSettledNow();
                        backButtonLayout.setVisibility(pageIndex > 0 ? View.VISIBLE : View.INVISIBLE);
                    }
                    // A real user drag in hands-free mode resets the word to its first sound,
                    // cancels the pending advance and sets timerStartedForLast, so the next
                    // selection restarts the timer. Fake drags leave the timer alone.
                    if (handsFree && state == 1) {

                        if (pager.isFakeDragging()) {
                            timerStartedForLast = false;
                        } else {
                            highlightedIndex = 0;
                            timerStartedForLast = true;
                            if (durationHandler != null && durationRunnable != null) {
                                durationHandler.removeCallbacks(durationRunnable);
                            }

                        }

                    }
                }
            });
            if (pageIndex > 0 && pager.getAdapter() != null) {
                // A saved index beyond the adapter's count falls back to page 0.
                pager.setCurrentItem(pageIndex < pager.getAdapter().getItemCount() ? pageIndex : 0, false);
            }

            ((wpActivity) activityRef.get()).updateProgressRatio(vocabularyItems.size(), pageIndex + 1, false);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshOptions();
            }
        }, 500);
    }

    /**
     * Replays the current word and, only when an auto-advance is pending, replaces it with one
     * counted from now that includes this sound's duration. Without a pending timer it plays the
     * sound and schedules nothing.
     */
    public final void onTogglePlay(boolean show) {
        if (activityRef != null && pageIndex < vocabularyItems.size()) {
            long duration = ((wpActivity)  activityRef.get()).playAudioWithDefault(vocabularyItems.get(pageIndex).getAppId(), vocabularyItems.get(pageIndex).getSoundId(), show,0).getDuration();
            if (durationHandler != null && durationRunnable != null) {
                durationHandler.removeCallbacks(durationRunnable);
                durationRunnable = null;
                durationHandler = null;
                schedulePlaybackAt(duration);
            }
        }
    }

    /**
     * Posts the auto-advance run after a wait computed from the current word. A duration of -1
     * waits delayBetweenWords only. Each run advances one page if playback is on and not paused,
     * then schedules itself again with 0, so the loop continues until playback stops or the list
     * ends.
     */
    public final void schedulePlaybackAt(long duration) {
        if (getContext() != null) {
            if (durationHandler == null) {
                durationHandler = new Handler();
            }
            if (durationRunnable == null) {
                durationRunnable = new Runnable() {
                    @Override
                    public void run() {
                        new StringBuilder().append(AppUtils.getCurrentTime() - lastPlayTime).append(" ");
                        // ignore runs that come too soon after the last scheduling
                        if (AppUtils.getCurrentTime() - lastPlayTime < 500) {

                            return;
                        }
                        if (((wpActivity) activityRef.get()).isVocabularPlaying()) {
                            if (!((wpActivity)  activityRef.get()).isVocabularPaused()) {
                                goToNextPage(true);
                            }
                            // Reschedules only while pageIndex is within the adapter.
                            if (pager != null && pager.getAdapter() != null && pageIndex < pager.getAdapter().getItemCount()) {
                                schedulePlaybackAt(0);
                            }
                        }
                    }

                };
            }

            long totalDuration;
            // Hands-free wait: first sound + pause + second sound + 2 × delayBetweenWords, where
            // the second sound counts as 0 when both rates match. For example, 1200 + 1000 + 1500
            // + 600 = 4300 ms. Normal play waits for the adjusted default duration plus the
            // argument plus delayBetweenWords.
            if (handsFree) {
                long firstSoundDuration = timeCalculator.getSoundDuration(pageIndex + modeOn < vocabularyItems.size() ? vocabularyItems.get(pageIndex).getSoundId() : 0, gameType, firstRate);
                long secondSoundDuration = timeCalculator.getSoundDuration(pageIndex + modeOn < vocabularyItems.size() ? vocabularyItems.get(pageIndex).getSoundId() : 0, gameType, secondRate);
                if(firstRate == secondRate){
                    secondSoundDuration = 0;
                }
                totalDuration = duration != -1 ? Math.round(firstSoundDuration + pauseDuration + secondSoundDuration + (delayBetweenWords * 2)) : delayBetweenWords;
            } else {
                totalDuration = timeCalculator.getDefaultSoundDuration(pageIndex + modeOn < vocabularyItems.size() ? vocabularyItems.get(pageIndex).getSoundId() : 0, gameType);
                totalDuration = duration != -1 ? AppUtils.getAdjustedDuration(getContext(), totalDuration, null, -1) + duration + delayBetweenWords : delayBetweenWords;
            }
            // This is stamped before posting, so the guard above measures from this call and not
            // from when the previous run fired. A wait under 500 ms moves the stamp back so that
            // its own run still passes the guard.
            lastPlayTime = AppUtils.getCurrentTime() - Math.max(0, 500 - totalDuration);
            // For example, a 300 ms wait moves the stamp 200 ms back, so the run fires 500 ms
            // after it and passes. A 4300 ms wait leaves the stamp at the current time.
            durationHandler.postDelayed(durationRunnable, totalDuration);

        }
    }

    /**
     * Moves one page forward. In hands-free mode with the play state on, it clears all timers and
     * restarts from the word's first sound, and with it off it only refreshes the notification. On
     * the last page it ends the list and hides the tutorial for good.
     */
    public void goToNextPage(boolean autoplay) {
        if (pager != null && pager.getAdapter() != null && pageIndex < pager.getAdapter().getItemCount() - 1) {
            boolean handsFreePlay = AppPreferences.isHandsFreePlayState(getActivity());

            if(handsFree && handsFreePlay)
                cancelCallbacks();
            pageIndex++;
            pager.setCurrentItem(pageIndex, true);

            if (handsFree) {
                highlightedIndex = 0;
                if (handsFreePlay) {
                    startPlayback();
                    startStateCheckerNow();
                } else {
                    updateNotification(true);
                }
            }
        } else {
            dontShowTutorial = true;
            closeTutorial(-1);
            resetPlayback(autoplay);
        }
    }

    /**
     * Posts the poller's next run in 600 ms, creating the objects once. The play state is checked
     * before the skip commands, previous is checked before next, and each skip flag is cleared
     * after use, so a stored command acts once.
     */
    public final void startStateCheckerNow() {
        if (stateHandler == null) {
            stateHandler = new Handler();
        }
        if (stateRunnable == null) {
            // follows the play, previous and next commands stored by the notification
            stateRunnable = new Runnable() {
                @Override
                public void run() {

                    boolean start = AppPreferences.isHandsFreePlayState(getActivity());
                    boolean started = ((wpActivity) activityRef.get()).isVocabularPlaying();
                    if (start && !started) startPlayback();
                    if (!start && started) stopPlayback();

                    if (AppPreferences.isHandsFreePlayPrev(getActivity())) {
                        goToPreviousPage();
                        AppPreferences.disableHandsFreePlayPrev(getActivity());
                    } else if (AppPreferences.isHandsFreePlayNext(getActivity())) {
                        goToNextPage(true);
                        AppPreferences.disableHandsFreePlayNext(getActivity());
                    }
                    startStateCheckerNow();
                }
            };
        }
        stateHandler.postDelayed(stateRunnable, 600);
    }

    /**
     * Mirror of goToNextPage. On the first page it does nothing.
     */
    public void goToPreviousPage() {
        if (pager != null && pager.getAdapter() != null && pageIndex > 0) {
            boolean handsFreePlay = AppPreferences.isHandsFreePlayState(getActivity());

            if(handsFree && handsFreePlay)
                cancelCallbacks();
            pageIndex--;
            pager.setCurrentItem(pageIndex, true);

            if (handsFree) {
                highlightedIndex = 0;
                if (handsFreePlay) {
                    startPlayback();
                    startStateCheckerNow();
                } else {
                    updateNotification(true);
                }
            }

        }
    }

    /**
     * Called at the end of the list. In hands-free mode with more than one round left, it uses up
     * a round and restarts from page 0 without animation. The slide-out translation is undone
     * after 500 ms and lastPageIndex and lastPlayTime are cleared so that page 0 plays again at
     * once. Otherwise it asks for the end game after 100 ms. For example, a repeat count of 3
     * gives three passes before the game ends.
     */
    public final void resetPlayback(boolean autoplay) {

        if (durationHandler != null && durationRunnable != null) {
            durationHandler.removeCallbacks(durationRunnable);
        }
        durationHandler = null;
        durationRunnable = null;

        if (handsFree && handsFreeRepeatCount > 1) {
            handsFreeRepeatCount--;

            pageIndex = 0;
            lastPageIndex =  -1;
            highlightedIndex = 0;
            lastPlayTime = 0;
            ((wpActivity) activityRef.get()).updateProgressRatio(vocabularyItems.size(), pageIndex + 1, false);
            pager.setCurrentItem(0, false);
            pager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pager.animate().cancel();
                    pager.setTranslationX(0);
                }
            }, 500);
            schedulePlaybackAt(0);
        } else {
            scheduleEndGame(100);
        }
    }

    /**
     * Mode 0 dims the previous and next buttons to 60% alpha and makes them unclickable, and shows
     * the disabled play/pause image. All three are hidden in single-row layouts.
     */
    public final void updateControlButtons(int mode) {


        if (playPauseButton != null) {
            playPauseButton.setVisibility(isSingleRow ? View.INVISIBLE : View.VISIBLE);
            if (mode == modeOff) {
                playPauseButton.setImageResource(ResourceIds.play_pause_disabled);
            } else {
                playPauseButton.setImageResource(ResourceIds.play_pause_enabled);
            }
        }
        if (previousButton != null) {
            previousButton.setVisibility(isSingleRow ? View.INVISIBLE : View.VISIBLE);
            if (mode == modeOff) {
                previousButton.setAlpha(0.6f);
                previousButton.setClickable(false);
            } else {
                previousButton.setAlpha(1f);
                previousButton.setClickable(true);
            }
        }
        if (nextButton != null) {
            nextButton.setVisibility(isSingleRow ? View.INVISIBLE : View.VISIBLE);
            if (mode == modeOff) {
                nextButton.setAlpha(0.6f);
                nextButton.setClickable(false);
            } else {
                nextButton.setAlpha(1f);
                nextButton.setClickable(true);
            }
        }

    }


    public final void onPageSettledNow() {
        layoutPager(modeOff, 0, 0);
    }

    /**
     * Acts only when scrolling settles. It re-enables user input and then consumes
     * pendingPageChange. The target is the page before the current one when the adapter contains
     * that position, and the adapter's last page otherwise. That page is shown without animation
     * only in the first case, then removed, and the sound at that index is played. For example,
     * current 3 with position 2 present gives target 2.
     */
    public final void layoutPager(int state, int position, int positionOffsetPixels) {
        if (getContext() != null) {
            if (isAdded() && state == modeOff) {
                pager.setUserInputEnabled(true);
                if (pendingPageChange) {
                    pendingPageChange = false;
                    if (pager.getAdapter() != null) {
                        boolean loop = ((VocabularyPagerAdapter) pager.getAdapter()).containsPosition(pager.getCurrentItem() - 1);
                        int next = (loop ? pager.getCurrentItem() : pager.getAdapter().getItemCount()) - 1;
                        new StringBuilder().append(loop).append(" ").append(next).append(" ").append(vocabularyItems.size()).append(" ").append(pager.getAdapter().getItemCount());
                        if (next < pager.getAdapter().getItemCount() && loop) {
                            pager.setCurrentItem(next, false);
                        }
                        ((VocabularyPagerAdapter) pager.getAdapter()).removeItem(vocabularyItems.get(next));
                        ((wpActivity) activityRef.get()).updateProgressRatio(vocabularyItems.size(), pager.getCurrentItem() + 1, true);
                        ((wpActivity)  activityRef.get()).playAudioWithDefault(gameType, vocabularyItems.get(next < vocabularyItems.size() ? next : vocabularyItems.size() == 2 ? 0 : vocabularyItems.size() - 1).getSoundId(), false, delayBetweenWords);

                        lastPageIndex = pageIndex;
                    }

                }
            }
        }
    }

    /** Shows how many words are marked known. */
    public void updateKnownWords() {
        // Skipped before the view exists or before onViewCreated has assigned infoText.
        if (getContext() != null && infoText != null)
            infoText.setText(getResources().getString(ResourceIds2.info_text_format, String.valueOf(countCompleted())));
    }

    /**
     * Slides the info panel out by its own width, to the left in right-to-left layouts and to the
     * right otherwise, and refreshes its known-word count. enabled slides the play button out the
     * same way unless hidden words are visible, and false brings it back to x 0.
     */
    public final void updateSideViews(boolean enabled, boolean first) {
        if(getContext() != null && isAdded()) {
            if (infoPanel != null) {
                if (isRtl) {
                    infoPanel.animate().x(-infoPanel.getMeasuredWidth()).setInterpolator(new AccelerateInterpolator()).setDuration(300).start();
                } else {
                    infoPanel.animate().x(infoPanel.getMeasuredWidth()).setInterpolator(new AccelerateInterpolator()).setDuration(300).start();
                }

                if (infoText != null) {
                    infoText.setText(getResources().getString(ResourceIds2.info_text_format, String.valueOf(countCompleted())));
                }
            }

            if (mainPlayButton != null) {
                if (enabled) {
                    if (!hiddenWordsIsVisible) {
                        if (isRtl) {
                            mainPlayButton.animate().x(-mainPlayButton.getMeasuredWidth()).setInterpolator(new AccelerateInterpolator()).setDuration(300).start();
                        } else {
                            mainPlayButton.animate().x(mainPlayButton.getMeasuredWidth()).setInterpolator(new AccelerateInterpolator()).setDuration(300).start();

                        }
                    }
                } else {
                    mainPlayButton.setVisibility(View.VISIBLE);
                    mainPlayButton.animate().x(0).setDuration(300).setInterpolator(new AccelerateInterpolator()).start();
                }
            }
        }
    }

    /**
     * Only landscape with layout variant 0 changes gravity: the last page aligns to the top and
     * other pages centre.
     */
    public final void setTitleGravityFor(boolean isLastPage) {
        if (getContext() != null) {
            int orientation = getResources().getConfiguration().orientation;
            int variant = getResources().getInteger(LayoutResourceIds.tenthLayoutId);
            if (getView() != null) {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE && variant == 0) {
                    LinearLayout gameLayout = getView().findViewById(ViewIds.playground_base);
                    if (gameLayout != null) {
                        gameLayout.setGravity(isLastPage ? Gravity.TOP : Gravity.CENTER);
                    }
                }
            }
        }
    }

    /**
     * Asks whether to leave hands-free playback. Continue resumes playback unless it was already
     * paused when the dialog opened. Leave ends the game with a result once at least one round has
     * been used; otherwise it just closes the activity.
     */
    public final void showExitDialogBox() {
        ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.showWithSubtitle(getResources().getString(ResourceIds2.exit_dialog_title), getResources().getString(ResourceIds2.exit_dialog_message),null, getResources().getString(ResourceIds2.exit_dialog_first_button), getResources().getString(ResourceIds2.exit_dialog_second_button), false);
        dialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
            @Override
            public boolean onPositive() {
                if (!pauseExitValue) {
                    startPlayback();
                }
                showExitDialog = false;
                return false;
            }

            @Override
            public boolean onNegative() {
                int repeatCount = AppPreferences.getHandsFreeRepeatCount(getActivity(), gameType);
                if (AppPreferences.isHandsFreeSettingsPauseRepeatLoop(getActivity())) repeatCount = 1000;

                // For example, a stored count of 3 with 2 rounds left means one pass has finished,
                // so the game ends with a result. With 3 left, still on the first pass, the
                // activity closes instead. The loop preference compares against 1000.
                if (repeatCount > handsFreeRepeatCount) {
                    scheduleEndGame(0);
                } else{
                    if (getActivity() instanceof AbstractActivity) ((AbstractActivity) getActivity()).finishWithAnimation();
                }
                return false;
            }
        });
    }

    /**
     * Shows the tutorial on the options view tagged with the current word's progress id, searched
     * in the activity's content view. This happens only when display mode is not 1, playback is
     * off and playback is not paused.
     */
    public final void refreshOptions() {
        if (pageIndex < vocabularyItems.size()) {
            if (courseSettings.getDisplayMode() != 1) {
                if (activityRef != null) {
                    if(!((wpActivity) activityRef.get()).isVocabularPlaying()) {
                        if (getActivity() != null) {
                            Window window = getActivity().getWindow();
                            if (window != null) {
                                View rootView = window.getDecorView();
                                ViewGroup androidContent = rootView.findViewById(android.R.id.content);
                                if (androidContent != null) {
                                    View highlightView = androidContent.findViewWithTag("options_view_" + vocabularyItems.get(pageIndex).getProgressId());
                                    if (highlightView != null) {
                                        if (!((wpActivity)  activityRef.get()).isVocabularPaused()) {
                                            highlightEnabled = true;
                                            showTutorialOnView(highlightView, true);
                                        }

                                    }
                                }

                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Removes pending runs but keeps the objects, so they can be posted again. The command poller
     * is not touched here.
     */
    public final void cancelCallbacks() {
        if (gameResultHandler != null && gameResultRunnable != null) {
            gameResultHandler.removeCallbacks(gameResultRunnable);
        }
        if (durationHandler != null && durationRunnable != null) {
            durationHandler.removeCallbacks(durationRunnable);
        }
        if (autoHideHandler != null && autoHideRunnable != null) {
            autoHideHandler.removeCallbacks(autoHideRunnable);
        }
        if (pageTimerHandler != null && pageTimerRunnable != null) {
            pageTimerHandler.removeCallbacks(pageTimerRunnable);

        }
    }

    // on the last page, a swipe to the side finishes the round
    public class PagerTouchListener implements View.OnTouchListener {

        /**
         * dragOffset keeps the pager under the finger relative to where the touch started. lastX
         * holds the leftmost position reached. dragged stays true unless the latest move went
         * further left.
         */
        public float dragOffset = 0;
        public float screenX = 0;
        public float lastX = 0;
        public boolean dragged = false;
        public boolean screenXRead = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getAction();

            // The pager's screen position is read once, on the first touch, and is used as its
            // resting x.
            if (!screenXRead) {
                final int[] location = new int[2];
                v.getLocationOnScreen(location);
                screenX = location[0];
                screenXRead = true;
            }

            // Touches on any page but the last go straight to the pager.
            if (pager.getCurrentItem() != vocabularyItems.size() - 1) {
                return false;
            }
            float rawX = event.getRawX();

            float x = rawX + dragOffset;

            if (action == MotionEvent.ACTION_DOWN) {
                dragged = true;
                lastX = v.getX();
                dragOffset = v.getX() - event.getRawX();
            } else if (action == MotionEvent.ACTION_MOVE) {
                // Leftward moves drag the pager immediately. A move that does not go further left
                // marks the gesture as not a swipe away.
                if (x < lastX) {
                    lastX = x;
                    dragged = false;
                    pager.animate().x(x).setDuration(0).start();
                } else {
                    dragged = true;
                }
            }
            // Releasing after a leftward move throws the pager 2500 px off screen, to the right in
            // right-to-left layouts, and ends or restarts the round.
            if (action == MotionEvent.ACTION_UP && !dragged) {
                pager.animate().x(isRtl ? 2500 : -2500).setDuration(500).setInterpolator(new LinearInterpolator()).start();
                resetPlayback(true);
                return true;
            }
            // Every other event, including the initial press, animates the pager back to its
            // resting x. Returning false lets the pager handle the touch as well.
            pager.animate().x(screenX).setDuration(500).start();
            return false;
        }
    }
}

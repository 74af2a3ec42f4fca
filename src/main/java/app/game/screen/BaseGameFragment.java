/*
 * Shared base for game screens. onViewCreated copies game parameters from the hosting wpActivity,
 * held through a weak reference, and from the course settings, then restores index and flags from
 * saved state or arguments. For most app ids it also wires a low-volume banner that follows the
 * music stream volume. scheduleEndGame posts a delayed request to the host to open the next game,
 * and onResume reposts it immediately if one was pending. The hint helpers spend stored hints or
 * start billing when none are left. The EventBus registration spans onStart to onStop, and
 * onDestroyView cancels the pending runnable, unregisters the volume observer and drops view and
 * activity references.
 */
package app.game.screen;

import achievements.ValueHolder;
import achievements.VolumeObserver;

import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.games.model.GameSettings2;
import app.progress.HintsRepository;
import app.quiz.BaseTutorialFragment;
import app.resources.DimenRes;
import app.resources.LayoutResourceIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.tutorial.TutorialOverlay;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseGameFragment extends BaseTutorialFragment {

    public int circleGameId = 0, gameLevel = 0, stageId;

    public String gameName;

    /**
     * totalScore is taken from the course settings' keyboard value, orientation stays -1 until
     * onViewCreated runs, and screenSizeClass is read from an integer resource.
     */
    public int  totalScore = 0, orientation = -1, screenSizeClass, gameIndex = 0, statusBarHeight;
    public Handler endGameHandler;
    public Runnable endGameRunnable;
    /**
     * Set by scheduleEndGame and cleared once the host has been asked for the next game; it is
     * saved in instance state and decides what onResume does.
     */
    public Boolean  shouldOpenNextGame = false;
    public String packageName;

    /**
     * Holds the host activity weakly so this fragment does not keep it alive; onViewCreated sets
     * it, and onDestroyView clears it and sets it to null.
     */
    public WeakReference activityRef;
    public ArrayList gameItems;
    public GameSettings2 courseSettings;
    public boolean tutorialOffset;
    public int wrongIndex = 0;
    public boolean isSingleRow;
    public boolean isTimed;
    public int nextGameId;
    public TutorialOverlay tutorialOverlay;
    public int gameType = 8;
    public boolean resumePending;

    public View bannerView;
    /**
     * Whether the low-volume banner may appear. It starts from a preference and is cleared when
     * the user closes the banner.
     */
    public boolean  hintShown;
    public ImageView volumeIcon;
    public VolumeObserver volumeObserver;

    public int gameStyle = 1;


    /**
     * Restored from saved state. In hands-free mode, onPause neither stops playback nor cancels
     * the pending next-game request.
     */
    public boolean handsFree = false;


    public static boolean isHintShown(BaseGameFragment baseGameFragment) {
        return baseGameFragment.hintShown;
    }

    public static View getBannerView(BaseGameFragment baseGameFragment) {
        return baseGameFragment.bannerView;
    }

    public static void setHintShown(BaseGameFragment baseGameFragment, boolean shown) {
        baseGameFragment.hintShown = shown;
    }

    public static void setShouldOpenNext(BaseGameFragment baseGameFragment, Boolean shouldOpen) {
        baseGameFragment.shouldOpenNextGame = shouldOpen;
    }

    /**
     * Only the first call of a round can mark the game as correctly ended: it needs
     * shouldOpenNextGame false, a gameType other than 11 and 14, and level group 1, and the flag
     * is then set true. A call from onResume therefore only reposts. Any earlier runnable is
     * cancelled, so one request at most is pending. Test builds wait 200 ms; otherwise the delay
     * is time, and only a nonzero time passes true to the host.
     */
    public void scheduleEndGame(long time) {
        if (activityRef == null || activityRef.get() == null)
            return;

        if (!shouldOpenNextGame &&
                gameType != 11 && gameType != 14 ) {

            int group = AppUtils.getLevelGroup(mode, appId);
            if (group == 1) {
                ((wpActivity) activityRef.get()).setGameCorrectlyEnded(true);
            }
        }

        shouldOpenNextGame = true;

        if (endGameHandler != null && endGameRunnable != null)
            endGameHandler.removeCallbacks(endGameRunnable);

        // new Handler() binds to the calling thread's looper, which is the main thread for these
        // lifecycle calls.
        endGameHandler = new Handler();

        endGameRunnable = new Runnable() {
            @Override
            public void run() {
                if (activityRef == null || activityRef.get() == null)
                    return;

                ((wpActivity) activityRef.get()).onNextGameRequested(getAppId(BaseGameFragment.this), gameIndex, null, null, time != 0);
                // Clearing the flag after the request stops a later onResume from asking again.
                setShouldOpenNext(BaseGameFragment.this, false);

            }
        };

        endGameHandler.postDelayed(endGameRunnable, AppUtils.isTestBuild() ? 200 : time);
    }

    /**
     * Spends one hint of the first kind when the stored count at index 0 is positive, stores a -1
     * change for that kind and returns true. With no hints left, it opens billing through the host
     * and returns false.
     */
    public boolean consumeFirstHint( int index) {
        int[] hints = new HintsRepository().loadHints(getActivity());



        if (hints[0] > 0) {
            try {
                // The finally block refreshes the counter even if storing the decrement throws. The
                // exception still propagates afterwards, so in that case no true value is
                // returned.
                new HintsRepository().addHints(getActivity(), -1, 0);
            } finally {
                ((wpActivity) activityRef.get()).updateCounterDefault(mode, index, true);
            }

            return true;

        } else {

            ((wpActivity) activityRef.get()).initBilling(mode);
        }
        return false;
    }

    /**
     * Same flow as consumeFirstHint for the second kind: index 1 is checked and the -1 is stored
     * in the second slot.
     */
    public boolean consumeSecondHint(int index) {
        int[] hints = new HintsRepository().loadHints(getActivity());


        if (hints[1] > 0) {
            try {
                new HintsRepository().addHints(getActivity(),0, -1);
            } finally {
                ((wpActivity) activityRef.get()).updateCounterDefault(mode, index, true);
            }

            return true;

        } else {

            ((wpActivity) activityRef.get()).initBilling(mode);
        }

        return false;
    }

    /**
     * Returns v2's screen position minus v1's; for example, v1 at (100, 200) and v2 at (150, 260)
     * give (50, 60). If either view is null, the result is (0, 0).
     */
    public int[] getOffsetBetween(View v1, View v2) {
        int[] loc1 = new int[2];
        int[] loc2 = new int[2];

        if (v1 != null && v2 != null) {
            v1.getLocationOnScreen(loc1);
            v2.getLocationOnScreen(loc2);
            loc2[0] -= loc1[0];
            loc2[1] -= loc1[1];
        }
        return loc2;
    }

    /** The back key of a game screen: the host decides between the exit dialog and the results screen. */
    public void onBackKey() {
        if (activityRef != null && activityRef.get() != null)
            ((wpActivity) activityRef.get()).handleEndAction(appId, ((wpActivity) activityRef.get()).getGameId());
    }

    /**
     * Ending the game follows the same host decision as the back key.
     */
    public void showEndGameDialog(){

        onBackKey();
    }


    /**
     * Returns appId, exactly like getAppId.
     */
    public static int getDifficulty(BaseGameFragment baseGameFragment){
        return baseGameFragment.appId;
    }

    public static int getAppId(BaseGameFragment baseGameFragment){
        return baseGameFragment.appId;
    }


    public static void refreshBanner(BaseGameFragment baseGameFragment) {
        baseGameFragment.updateBannerVisibility();
    }




   /**
    * Measured only when the integer resource equals 1 and a window exists; otherwise it returns 0.
    * The top of the visible display frame is used when positive, so a top of 63 gives 63; a top of
    * 0 falls back to the system status_bar_height dimension, if one exists.
    */
   public int getStatusBarHeight() {
        int result = 0;
        int resourceInt =getResources().getInteger(LayoutResourceIds.tenthLayoutId);

        if (resourceInt == 1 && getActivity() != null&&getActivity().getWindow()!=null) {
            Rect rectangle = new Rect();
            Window window = getActivity().getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            int statusBarHeight = rectangle.top;
            int contentViewTop = rectangle.top;

            if (contentViewTop > 0) {
                result = statusBarHeight;
            } else {

                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    result = getResources().getDimensionPixelSize(resourceId);
                }
            }
        }

        return result;
    }

    /**
     * Builds the drawable name from the mode and level: mode 2 with level 5 gives
     * "circle_words_5", and any other mode gives "circle_phr_5". The name is resolved through
     * AppUtils.getDrawableIdOrDefault, and 0 is returned when the fragment is detached.
     */
    public int getCircleDrawableId(int gameLevelID) {
        if (getActivity() != null) {
            int res;

            if (mode == 2) {
                String post = "circle_words_" +
                        gameLevelID;

                res = AppUtils.getDrawableIdOrDefault(getActivity(), post);
            } else {
                String post = "circle_phr_" + gameLevelID;

                res = AppUtils.getDrawableIdOrDefault(getActivity(), post);
            }

            return res;
        } else {
            return 0;
        }
    }

    /**
     * Index 0 maps to the primary icon and any other value to the secondary one.
     */
    public int getHintIconRes(int hintIndex) {
        if (hintIndex == 0) {
             return    ResourceIds.hintIconPrimary;
        }
        return ResourceIds.hintIconSecondary;
    }


    public void applyBackground(LinearLayout buttonContainer, int pressedDrawableId) {
        if (getActivity() != null && buttonContainer != null)
            buttonContainer.setBackground(ContextCompat.getDrawable(getActivity(), pressedDrawableId));
    }


    public void enableHandsFree() {
        handsFree = true;
    }


    /**
     * Shows the banner only when it exists and hintShown is set. In hands-free mode, the top
     * padding is the hands-free dimension while the pause-repeat-loop preference is on, and 0
     * otherwise.
     */
    public final void updateBannerVisibility() {
        if(bannerView!=null&&hintShown) {
            if(handsFree) {
                int pad = 0;
                if (com.norvotix.utils.AppPreferences.isHandsFreeSettingsPauseRepeatLoop(getActivity())) {
                    pad = getResources().getDimensionPixelSize(DimenRes.handsFreeBannerPadding);
                }

                bannerView.setPadding(0, pad, 0, 0);
            }
            bannerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancelling first keeps the delayed runnable from calling the host after the view is
        // gone.
        if (endGameRunnable != null && endGameHandler != null)
            endGameHandler.removeCallbacks(endGameRunnable);

        // The banner lives in the activity's decor view, so it outlives this fragment's view and
        // must be hidden explicitly.
        if (bannerView != null) {
            bannerView.setVisibility(View.GONE);
        }

        if (getActivity() != null && volumeObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(volumeObserver);
        }

        endGameRunnable = null;
        endGameHandler = null;
        closeTutorial(-1);
        activityRef.clear();
        activityRef = null;

        tutorialOverlay = null;

        bannerView = null;
        volumeObserver = null;
        if (volumeIcon != null) {
            volumeIcon.setOnClickListener(null);
            volumeIcon = null;
        }
    }

    /**
     * Value 1 shows the banner only at low music volume; value 2 shows it regardless of volume.
     * The float cast avoids integer division: 1 of 15 gives 0.067 and shows it, while 2 of 15
     * gives 0.133 and leaves it unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ValueHolder status) {
        if (status != null && status.getValue() == 1 && getActivity() != null) {
            AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                if ((float) volume / maxVolume > 0.1f) {
                    // volume is audible, the banner stays as it is
                } else {

                    updateBannerVisibility();

                }
            }
        }
        if (status != null && status.getValue() == 2 && getActivity() != null) {
            updateBannerVisibility();
        }

    }


    @Override
    public void onPause() {
        super.onPause();

        // In hands-free mode, playback continues and the pending next-game request stays posted
        // while paused.
        if (!handsFree) {
            if (activityRef != null)
                ((wpActivity)
                        activityRef.get()).stopPlayback();

            if (endGameRunnable != null && endGameHandler != null)
                endGameHandler.removeCallbacks(endGameRunnable);
        }
    }


    @Override
    public void onResume() {

        super.onResume();


        // A request interrupted by leaving the screen is reposted with no delay.
        if (shouldOpenNextGame) {
            scheduleEndGame(0);
        } else {
            resumePending = true;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onViewCreated when the view is recreated.
        outState.putInt("indexGame", gameIndex);

        outState.putBoolean("shouldOpenNextGame", shouldOpenNextGame);
        outState.putInt("wrongIndex", wrongIndex);
        outState.putBoolean("tutorialOffset", tutorialOffset);
        outState.putBoolean("HandsFree", handsFree);

    }

    @Override
    public void onStart() {
        super.onStart();

        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with the registration in onStart, so events arrive only while the fragment is
        // started.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Returning early leaves activityRef null; the methods above check it before calling the
        // host.
        if (getContext() == null || getActivity() == null)
            return;



        tutorialOverlay = new TutorialOverlay();

        packageName = getActivity().getPackageName();

        hintShown= com.norvotix.utils.AppPreferences.isVolumeHintEnabled(getActivity());

        // The host is pushed the current hands-free flag now, and again after a restore changes
        // it.
        activityRef = new WeakReference<>((wpActivity) getActivity());

        ((wpActivity) activityRef.get()).setHandsFreeMode(handsFree);


        appId = ((wpActivity) activityRef.get()).getAppId();

        if (getArguments() != null) {
            // Without a CircleGameID argument, the host's current circle game is used.
            circleGameId = getArguments().getInt("CircleGameID", ((wpActivity) activityRef.get()).getCurrentCircleGame());
        }

        stageId = ((wpActivity) activityRef.get()).getLanguageId();
        gameLevel = ((wpActivity) activityRef.get()).getDeviceType();
        gameName = ((wpActivity) activityRef.get()).getContentKey();
        isTimed = ((wpActivity) activityRef.get()).isTopicUnlocked();
        mode = ((wpActivity) activityRef.get()).getAppId();
        flags = ((wpActivity) activityRef.get()).getTopicId();
        code = ((wpActivity) activityRef.get()).getSubtopicId();
        gameType = ((wpActivity) activityRef.get()).getGameType();
        gameItems = ((wpActivity) activityRef.get()).listWords;
        gameStyle = ((wpActivity) activityRef.get()).getColorTheme();



        statusBarHeight = getStatusBarHeight();
        orientation = getResources().getConfiguration().orientation;
        screenSizeClass = getResources().getInteger(LayoutResourceIds.tenthLayoutId);


        // Loaded only when not already set, so settings that were set earlier are kept.
        if (courseSettings == null)
            courseSettings = com.norvotix.utils.AppPreferences.getSettingsForCurrentCourse(getActivity());

        totalScore = courseSettings.getKeyboard();


        isSingleRow = courseSettings.getDisplayMode() == 1;

        // Saved state takes priority over arguments. The restored hands-free flag is pushed to the
        // host again because the earlier call used the default.
        if (savedInstanceState != null) {
            gameIndex = savedInstanceState.getInt("indexGame");
            shouldOpenNextGame = savedInstanceState.getBoolean("shouldOpenNextGame");
            wrongIndex = savedInstanceState.getInt("wrongIndex");
            tutorialOffset = savedInstanceState.getBoolean("tutorialOffset");
            handsFree = savedInstanceState.getBoolean("HandsFree");
            ((wpActivity) activityRef.get()).setHandsFreeMode(handsFree);
        } else {
            Bundle bundle = getArguments();
            if (bundle != null) {
                // Arguments are applied only for keys that are present, so missing ones keep the
                // field defaults.
                if (bundle.containsKey("indexGame"))
                    gameIndex = bundle.getInt("indexGame");

                if (bundle.containsKey("nextGameID"))
                    nextGameId = bundle.getInt("nextGameID");
            }
        }

        // The banner is wired only when the host reports zero available hints and the app id is
        // not excluded; otherwise an enabled hint is stored as pending in preferences.
        if (getActivity().getWindow() != null) {
            // these games do not show the low-volume banner
            if (appId != 23 && appId != 24 && appId != 27 && appId != 209 && appId != 306 &&appId != 304 && ((wpActivity) activityRef.get()).getHintsAvailable() == 0) {


                // The banner and its close icon are looked up in the activity's decor view, not in
                // this fragment's layout.
                bannerView = getActivity().getWindow().getDecorView().findViewById(ViewIds.volumeBanner);

                volumeIcon = getActivity().getWindow().getDecorView().findViewById(ViewIds.volumeBannerClose);
                AppUtils.applyIconTheme(getActivity(), volumeIcon, 2);
                volumeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clearing hintShown before hiding keeps later volume changes from showing
                        // the banner again.
                        setHintShown(BaseGameFragment.this,false);
                        getBannerView(BaseGameFragment.this).setVisibility(View.GONE);
                    }
                });


                AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

                if (audioManager != null) {
                    int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                    // The same 10% threshold as the event handler decides the initial state.
                    if ((float) volume / maxVolume > 0.1f) {
                        // volume is audible, the banner stays hidden
                    } else {
                        updateBannerVisibility();
                    }
                }

                // A muted report hides the banner; any other report calls refreshBanner, which
                // shows it only while hintShown is set.
                volumeObserver = new VolumeObserver(getActivity(), new Handler(),
                new VolumeObserver
                .

                VolumeListener(){
                    @Override
                    public void onVolumeChanged(boolean muted){
                        if (isHintShown(BaseGameFragment.this) && getBannerView(BaseGameFragment.this) != null) {
                            if (muted) {
                                getBannerView(BaseGameFragment.this).setVisibility(View.GONE);
                            } else {
                                refreshBanner(BaseGameFragment.this);

                            }
                        }
                    }
                });


                // Closing through the base class's close listener also clears hintShown and hides
                // the banner if it exists.
                setCloseListener(new CloseListener() {
                @Override
                public void onClose() {
                    setHintShown(BaseGameFragment.this,false);
                    if(getBannerView(BaseGameFragment.this)!=null)
                    getBannerView(BaseGameFragment.this).setVisibility(View.GONE);

                   }
                });

                if (getActivity() != null) {
                    // Observes Settings.System and its descendants, so volume setting changes
                    // reach the observer; onDestroyView unregisters it.
                    getActivity().getContentResolver().registerContentObserver(
                            android.provider.Settings.System.CONTENT_URI, true, volumeObserver);
                }

            } else {
                if (hintShown)
                  com.norvotix.utils.AppPreferences.setVolumeHintPending(getActivity(),true);

            }
        }

    }

}

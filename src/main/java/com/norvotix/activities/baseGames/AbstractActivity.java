/*
 * Base activity shared by the game screens. onCreate reads the launching intent's extras (game
 * type, topic and subtopic ids and titles, colour theme, word list), restores saved counters,
 * progress and title, and rebuilds the toolbar through showToolbar. The toolbar methods inflate a
 * layout chosen by game id and game type into mContentLayout after an optional delay. They wire
 * the back, menu and close buttons to EventBus posts or fragment transactions, then redraw the bee
 * or flower counter and the progress bar. The audio helpers share one lazily created
 * GameResultCallback player whose listener toggles mTransitionActive, and stopPlayback in onPause
 * and onDestroy halts it. initBilling queries products, shows a pack list dialog and reports
 * purchases, and onSaveInstanceState lets that dialog reopen at its saved step.
 */
package com.norvotix.activities.baseGames;

import achievements.AlphaTouchListener;
import achievements.GameResultCallback;
import achievements.IntValueHolder;
import achievements.PlacementTest;
import achievements.RemoteConfigReader;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.anim.ProgressBarAnimation;
import app.animation.FadeAnimator;
import challenge.ResultActionsDialog;
import app.database.AlphabetDatabase;
import app.dialog.LoadingDialog2;
import app.dialog.MessageDialog2;
import app.dialog.ConfirmDialog;
import app.dialog.PackListDialog;
import app.endgame.GameMenuFragment;
import app.endgame.InAppNotifier;
import app.endgame.ReportListFragment;
import model.Counter;
import model.Token;
import app.games.model.GameSettings2;
import app.games.model.RangeInfo;
import app.model3.EditSlot;
import app.model3.GameItemsContainer;
import app.model3.ScoreState;
import app.model3.WordDescription;
import app.phrases.PhraseRepository;
import app.progress.EarningsStore;
import app.progress.LevelStateStore;
import app.progress.SubscriptionManager;
import app.resources.AnimRes;
import app.resources.AnimRes;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.search.model.LessonInfo;
import app.sync.UserSyncManager;

import com.airbnb.lottie.LottieAnimationView;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.norvotix.activities.Application;
import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager2;
import com.norvotix.utils.PurchaseInfo;
import com.norvotix.widgets.StarProgressView;
import com.norvotix.widgets.textview.TextViewCustom;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import model2.ItemDetails;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings("ALL")
public class AbstractActivity extends BaseAuthActivity {
    /**
     * Permission request codes below this value take the first branch of
     * onRequestPermissionsResult. Codes at or above it have the same amount, 1000, subtracted
     * before being posted, so request code 1003 is posted as 3.
     */
    protected static final int MALL_GROUP = 1000;
    /**
     * Scale factor that animateProgressBar applies to progress fractions before handing them to
     * ProgressBarAnimation, so a move from 0.25 to 0.5 animates from 250 to 500.
     */
    protected static final float ANIM_MAX_TIME_MS = 1000F;
    /**
     * Key under which setVolumeLevel uploads the rounded volume through UserSyncManager.
     */
    protected static final String SETTING_VOLUME = "sr";

    /**
     * Read from the "colorTheme" extra with a default of 1. getProgressDrawableId maps 2 to 6 to
     * themed drawables and any other value to theme 1.
     */
    public int colorTheme = 1;
    /**
     * Read from the "gameTypeFlag" extra. It picks the toolbar layout, the finish animations and
     * the orientation, and decides whether the toolbar slides; types 11 and 14 take the vocabulary
     * and session paths throughout.
     */
    public int gameType;
    public String topicTitle = "", subtopicTitle = "", contentKey;
    public String favoriteTable;
    /**
     * Items taken from the GameItemsContainer parcelable "listWordsID"; it stays null when that
     * extra is absent.
     */
    public ArrayList listWords;
    /**
     * currentCircleGame is saved under "CircleGameID" and passed to the in-game menu. gameId is
     * restored from saved state under "GameID" and is sent in the show-all, back-button and menu
     * events.
     */
    public int currentCircleGame, gameId;
    public int topicId, subtopicId;
    public LinearLayout mContentLayout;

    public TextViewCustom mTitle;
    public Fragment fragment = null;

    public String mLastTitle = "";
    /**
     * Session counters. The add methods never let them go below zero. They are saved in
     * onSaveInstanceState, shown by updateCounter and passed to the in-game menu.
     */
    public int localFlowers = 0, localBees = 0;
    /**
     * appId comes from the "reviewAppID" extra with a default of -1 and drives contentKey and
     * addBeesIfAllowed. reviewType is read only for game type 9, and the favorite fields only for
     * game type 10.
     */
    public int reviewType, appId = -1, favoriteType, favoriteCategory;
    public ProgressBar mProgress;
    /**
     * mLastProgress is the value last given to setLastProgress and is redrawn for game 23.
     * mProgressLevel is the fraction last animated and is the start point of the next
     * animateProgressBar call. Several toolbar layouts reset it to 0.
     */
    public float mLastProgress = 0.0F, mProgressLevel = 0.0F;
    /**
     * One player shared by every audio method and created on first use. It stays null until then,
     * which is why stopPlayback checks it.
     */
    public GameResultCallback mMediaPlayer;
    public LoadingDialog2 mLoadingDialog;
    /**
     * Remembered by updateCounter so that updateCounterDefault repeats the last bee-or-flower
     * choice.
     */
    public boolean mShowBees = false;
    /**
     * Set in onPause and cleared in onResume. playAudio and playRecordedAudio skip playback while
     * it is set, unless hands-free mode is on.
     */
    public boolean paused = false;
    public boolean handsFreeMode = false;


    public boolean topicUnlocked;
    public int languageId;
    /**
     * True while the pack list dialog is up; initBilling does nothing while it is set. It is saved
     * in onSaveInstanceState so that onCreate can reopen the dialog.
     */
    public boolean mHintsByDialog = false;
    public PackListDialog mPackListDialog;
    /**
     * Step passed to PackListDialog.showStep. It is reset to 1 when a pack is chosen or the dialog
     * is dismissed, and restored from saved state when the dialog is reopened.
     */
    public int mDialogStep = 1;
    public boolean firstRule;

    /**
     * Holds the timestamp written by onSaveInstanceState and read back in onCreate; onResume
     * compares the current time against it.
     */
    public long mOnPauseTime;
    public boolean mAdShown = false;
    public int deviceType;


    public LevelStateStore mUserProgressDb;
    private static final String SAVED_TOOLBAR_TITLE_KEY = "lastTitle";
    private static final String SAVED_LOCAL_BEES_KEY = "localBees";
    private static final String SAVED_LOCAL_FLOWERS_KEY = "localFlowers";
    private static final String SAVED_PROGRESS_KEY = "lastProgress";
    private static final String SAVED_HINTS_DIALOG_VISIBLE_KEY = "hintsByDialogState";
    private static final String SAVED_HINTS_DIALOG_PACK_ID_KEY = "hintsByDialogStateInt";
    private static final String SAVED_CIRCLE_GAME_ID_KEY = "CircleGameID";
    private static final String SAVED_PAUSE_TIMESTAMP_KEY = "onPauseTime";
    private static final String SAVED_AD_SHOWING_KEY = "adIsShowing";

    /**
     * Hands-free mode selects the hands-free toolbar layout and hides the menu button. It also
     * keeps onPause from stopping playback and lets audio start while the activity is paused.
     */
    public void setHandsFreeMode(boolean handFreeMode) {
        this.handsFreeMode = handFreeMode;
    }

    /**
     * True between a player's onStarted and its onFinished or onError, as set by the listeners in
     * playAudio and playRecordedAudio; stopPlayback clears it.
     */
    public boolean mTransitionActive = false;

    public void setTransitionRunning(boolean transitionRunning) {
        this.mTransitionActive = transitionRunning;
    }

    /**
     * Starts at 0.5 and is replaced by the speech rate loaded in onCreate. Playback uses it as the
     * volume whenever useUserVolume is set.
     */
    public float mVolume = 0.5F;

    /**
     * Keeps the value in memory, saves it through gameConfig, and uploads it rounded to two
     * decimals. gameConfig must already have been loaded by onCreate.
     */
    public void setVolumeLevel(float volume) {
        mVolume = volume;
        gameConfig.setSpeechRate(this, volume);
        new UserSyncManager().uploadSimpleSetting(this, SETTING_VOLUME, AppUtils.roundFloat(volume, 2));
    }

    /**
     * Chooses the animation file from rate. When this is not the first showing, or animations are
     * disabled, the bars and the animation appear at once with the animation paused. Otherwise the
     * animation plays, the star animates in, and the left, centre and right bars fade in over 350
     * ms each, starting at 0, 375 and 750 ms. leftBar must be non-null on both paths, and rightBar
     * must be non-null on the animated path.
     */
    public void setupBeeAnimation(LottieAnimationView animationView, float rate, boolean isFirst, StarProgressView progressStar, View leftBar, View centerBar, View rightBar) {
        if (animationView != null) {
            String jsonFileName = AppUtils.getBeeAnimationFile(rate);
            animationView.setAnimation(jsonFileName);
            if (!isFirst || !AppPreferences.isAnimationsEnabled(this)) {
                leftBar.setVisibility(View.VISIBLE);
                if (centerBar != null)
                    centerBar.setVisibility(View.VISIBLE);
                if (rightBar != null)
                    rightBar.setVisibility(View.VISIBLE);
                animationView.setVisibility(View.VISIBLE);
                animationView.pauseAnimation();
                // show the final frame of the bee animation without playing it
                switch (jsonFileName) {
                    case "bee_1v2.json":
                        animationView.setFrame(30);
                        break;
                    case "bee_2v2.json":
                        animationView.setFrame(60);
                        break;
                    case "bee_3v2.json":
                        animationView.setFrame(84);
                        break;
                    case "bee_4v2.json":
                    case "bee_5v2.json":
                        animationView.setFrame(68);
                        break;
                }
            } else {
                animationView.setVisibility(View.VISIBLE);
                animationView.playAnimation();
                if (progressStar != null)
                    progressStar.showWithAnimation(true);
                leftBar.setVisibility(View.VISIBLE);
                if (centerBar != null)
                    centerBar.setVisibility(View.VISIBLE);
                rightBar.setVisibility(View.VISIBLE);
                new FadeAnimator().fadeIn(leftBar, 350, 0);
                if (centerBar != null)
                    new FadeAnimator().fadeIn(centerBar, 350, 375);
                new FadeAnimator().fadeIn(rightBar, 350, 750);
            }
        }
    }

    /**
     * Casts the layout params to ConstraintLayout's type, so the view must sit directly inside a
     * ConstraintLayout. updateCounter calls it once a count passes 99, so that three digits fit.
     */
    public final void matchParentWidth(TextView v) {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) v.getLayoutParams();
        params.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
        v.setLayoutParams(params);
    }

    public void setVocabularPaused(boolean vocabularPaused) {
        this.mVocabularPaused = vocabularPaused;
    }

    /**
     * The playing state is also written to preferences, so it outlives this activity instance.
     */
    public void setVocabularPlaying(boolean vocabularPlaying) {
        this.mVocabularPlaying = vocabularPlaying;
        AppPreferences.setHandsFreePlayState(this, vocabularPlaying);
    }


    public boolean mVocabularPlaying;
    public boolean mVocabularPaused;

    /**
     * Sets the static bar at once with no animation, turning the fraction into an integer out of
     * 100: 0.37 gives 37. It also zeroes mProgressLevel, so the next animateProgressBar call
     * starts from empty.
     */
    public void setLastProgress(float lastProgress) {
        mLastProgress = lastProgress;
        mProgressLevel = 0;
        ProgressBar pg = findViewById(ViewIds.staticProgressBar);
        if (pg != null) {
            pg.setProgressDrawable(ContextCompat.getDrawable(this, getProgressDrawableId()));
            pg.setProgress((int) (lastProgress * 100));
        }
        // An exact float comparison, so only a value of exactly 1 posts the review event, and only
        // when preferences say a review is due.
        if (lastProgress == 1) {
            if (AppPreferences.isNeedShowGoogleInAppReview(this))
                EventBus.getDefault().post(new RangeInfo(24));
        }
    }

    /**
     * Animates the game bar from mProgressLevel to lastProgress. It takes 500 ms only when
     * animation is requested and the target lies in 0..1; otherwise it jumps in 0 ms. For example,
     * going from 0.2 to 0.5 with animation runs from 200 to 500 over 500 ms.
     */
    public void animateProgressBar(boolean isNeedAnimate, float lastProgress) {
        mProgress = findViewById(ViewIds.gameProgressBar);
        if (mProgress != null) {
            int backgroundDrawableResId = getProgressDrawableId();
            mProgress.setProgressDrawable(ContextCompat.getDrawable(AbstractActivity.this, backgroundDrawableResId));

            Animation a = new ProgressBarAnimation(mProgress, mProgressLevel * ANIM_MAX_TIME_MS, lastProgress * ANIM_MAX_TIME_MS);

            if (lastProgress >= 0 && lastProgress <= 1 && isNeedAnimate) {
                a.setDuration(500);
            } else {
                a.setDuration(0);
            }
            a.setInterpolator(new AccelerateDecelerateInterpolator());
            mProgress.startAnimation(a);
        }
        // Stored even when no bar was found, so the next call still starts from this level.
        mProgressLevel = lastProgress;
        if (lastProgress == 1) {
            if (AppPreferences.isNeedShowGoogleInAppReview(this))
                EventBus.getDefault().post(new RangeInfo(24));
        }
    }

    public LinearLayout mToolbarView = null;

    /**
     * Closes without touching the ad counter, unlike exitGame.
     */
    public void closeActivity() {
        finishWithAnimation();
    }

    /**
     * Raises the stored ad-show count, which getHintsAvailable compares with 4.
     */
    public void exitGame() {
        AppPreferences.incrementShowAdCount(this);
        finishWithAnimation();
    }

    /**
     * Calls finish and then sets the transition. An RTL layout always uses the RTL pair; otherwise
     * game types 11 and 14 use the vocabulary pair and all other types use the default pair. From
     * API 34 on, the game background colour is also passed to the transition.
     */
    public void finishWithAnimation() {
        finish();
        int enterAnim;
        if (gameType != 11 && gameType != 14) {
            enterAnim = AnimRes.finishEnter;
        } else {
            enterAnim = AnimRes.finishEnterVocabulary;
        }
        int exitAnim;
        if (gameType != 11 && gameType != 14) {
            exitAnim = AnimRes.finishExit;
        } else {
            exitAnim = AnimRes.finishExitVocabulary;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overridePendingTransition(AppUtils.isRtlLayout(this) ? AnimRes.finishEnterRtl : enterAnim,
                    AppUtils.isRtlLayout(this) ? AnimRes.finishExitRtl : exitAnim,
                    ContextCompat.getColor(this, ColorRes.gameBackground));
        } else {
            overridePendingTransition(AppUtils.isRtlLayout(this) ? AnimRes.finishEnterRtl : enterAnim,
                    AppUtils.isRtlLayout(this) ? AnimRes.finishExitRtl : exitAnim);
        }
    }

    /**
     * Posts to the UI thread, so it may be called from any thread. It reuses a single dialog
     * instance, which appears only after a 300 ms delay.
     */
    public void showLoadingDialog() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mLoadingDialog == null)
                    mLoadingDialog = new LoadingDialog2();

                mLoadingDialog.showWithDelay(AbstractActivity.this, 300);
            }
        });
    }

    /**
     * Only dismisses the dialog created by showLoadingDialog, and does nothing if none was ever
     * created.
     */
    public void refreshHintsCount() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
            }
        });
    }

    public final void runPurchaseFlow(BillingManager2 billing, PurchaseInfo purchaseInfo) {
        billing.signInAndLaunchInApp(this, purchaseInfo);
    }

    /**
     * Does nothing while the pack dialog is already up. With a network state of 0 it shows only a
     * no-connection message. Otherwise it shows a loading dialog, queries five in-app product ids,
     * and installs listeners that turn the results into the pack list dialog or an error message.
     */
    public void initBilling(int appID) {
        if (!mHintsByDialog) {
            if (AppUtils.getNetworkState(this) != 0) {
                final LoadingDialog2 loading = new LoadingDialog2();
                loading.show(this);
                // Callbacks may arrive after the activity is gone. The weak reference lets them
                // check get() and skip the UI instead of keeping the activity alive.
                final WeakReference<Context> word = new WeakReference<Context>(this);

                final BillingManager2 billing = BillingManager2.getInstance(this);
                final List<String> productIds = new ArrayList<>();
                productIds.add("com.fel.all.gamepackage");
                productIds.add("com.fel.all.gamepackage1");
                productIds.add("com.fel.all.gamepackage2");
                productIds.add("com.fel.all.gamepackage3");
                productIds.add("com.fel.all.gamepackage4");
                billing.queryInAppProducts(productIds);
                billing.setProductQueryListener(new BillingManager2.ProductQueryListener() {
                    @Override
                    public void onSuccess(final ArrayList products) {
                        // The pack dialog appears only for a non-empty product list. A null or
                        // empty list shows the error message with an empty detail string.
                        if (products != null && !products.isEmpty() && word.get() != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loading.dismiss();
                                    mPackListDialog = new PackListDialog(word.get(), new ArrayList<>(products), isUserSignedIn());
                                    // mDialogStep is 1 on a first open but may hold a restored
                                    // step after recreation.
                                    mPackListDialog.showStep(mDialogStep);
                                    mPackListDialog.setListener(new PackListDialog.PackListener() {
                                        @Override
                                        public boolean onPackSelected(PurchaseInfo purchaseInfo) {
                                            // Both fields are reset before the purchase flow
                                            // starts, so the next open begins at step 1 and a
                                            // later save does not try to reopen the dialog.
                                            mDialogStep = 1;
                                            mHintsByDialog = false;
                                            runPurchaseFlow(billing, purchaseInfo);
                                            return false;
                                        }

                                        @Override
                                        public boolean onDismissed() {
                                            new InAppNotifier().checkNotification35(AbstractActivity.this);
                                            mDialogStep = 1;
                                            mHintsByDialog = false;
                                            return false;
                                        }
                                    });
                                    // Set only after the dialog is showing, so onSaveInstanceState
                                    // records the dialog only once it really exists.
                                    mHintsByDialog = true;
                                }
                            });
                        } else if (word.get() != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loading.dismiss();
                                    new MessageDialog2().showMessage(word.get(), getResources().getString(ResourceIds2.errorTitle), getResources().getString(ResourceIds2.errorMessage, ""));
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(String errorText) {
                        if (word.get() != null) {
                            loading.dismiss();
                            // Shows the text the billing layer reported.
                            new MessageDialog2().showMessage(word.get(), getResources().getString(ResourceIds2.errorTitle), getResources().getString(ResourceIds2.errorMessage, errorText));
                        }
                    }
                });
                billing.setPurchaseListener(new BillingManager2.PurchaseUpdateListener() {
                    @Override
                    public void onPurchase(Purchase purchase) {
                        // The success message appears only when either stored count is positive.
                        // The counts are reset before the message is posted, so a later onPurchase
                        // with nothing new stays silent.
                        final int[] counts = AppPreferences.getPurchaseHintCounts(AbstractActivity.this);
                        if (counts[0] > 0 || counts[1] > 0) {
                            AppPreferences.resetPurchaseHintCounts(AbstractActivity.this);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new MessageDialog2().showMessage(AbstractActivity.this, getString(ResourceIds2.purchaseSuccessTitle), getString(ResourceIds2.purchaseSuccessMessage, String.valueOf(counts[0]), String.valueOf(counts[1])));
                                }
                            });
                        }
                    }

                    @Override
                    public void onBillingResult(BillingResult result) {
                        // response code 1: the user cancelled the purchase
                        if (result.getResponseCode() != 1 && word.get() != null) {
                            new MessageDialog2().showMessage(word.get(), getResources().getString(ResourceIds2.errorTitle), getResources().getString(ResourceIds2.errorMessage, result.getDebugMessage()));
                        }
                    }
                });
            } else {
                // Reached when the network state is 0: no billing work starts.
                new MessageDialog2().showMessage(this, getResources().getString(ResourceIds2.noConnectionTitle), getResources().getString(ResourceIds2.noConnectionMessage));
            }
        }
    }

    /**
     * Returns 2 only when all of these hold: setting "ch" is 0, the subscription status index is
     * not 0, 1 or 3, the ad count is exactly 4, and the remote flag "premium_ad" is on. In every
     * other case it returns 0.
     */
    public final int getHintsAvailable() {
        if (AppPreferences.getSettingValue(this, 0, "ch") == 0) {
            LessonInfo status = SubscriptionManager.getInstance(this).getSubscriptionStatus(AppUtils.getStoredLanguageId(this));
            if (status.getSelectedIndex() != 0
                    && status.getSelectedIndex() != 1
                    && status.getSelectedIndex() != 3) {
                if (AppPreferences.getShowAdCount(this) == 4) {
                    if (new RemoteConfigReader().isEndGameEnabled(this, "premium_ad")) {
                        return 2;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Limited to games 24, 117, 109, 34 and 23. Because of short-circuiting, the subscription and
     * remote checks run only for those games.
     */
    public boolean canShowHints() {
        return (gameId == 24 || gameId == 117 || gameId == 109 || gameId == 34 || gameId == 23)
                && SubscriptionManager.getInstance(this).isRenewalNeeded()
                && getHintsAvailable() != 0;
    }

    /**
     * Stops the shared player if one exists and always clears the transition flag, so game logic
     * stops treating audio as running.
     */
    public void stopPlayback() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
        setTransitionRunning(false);
    }

    /**
     * When mTitle is null the title is dropped and mLastTitle is left unchanged. An animated
     * change cross-fades the text over 200 ms.
     */
    public void setTitleText(String title, boolean isAnimated) {
        if (mTitle != null) {
            if (isAnimated) {
                AppUtils.crossFadeText(mTitle, title, 200);
            } else {
                mTitle.setText(title);
            }
            mLastTitle = title;
        }
    }


    /**
     * The total is clamped at zero, so 3 bees plus -5 leaves 0, not -2.
     */
    public void addBees(int deltaValue) {
        localBees += deltaValue;
        if (localBees < 0) {
            localBees = 0;
        }
    }

    /**
     * Bees are added only when the language is not a similar one, or when appId is 1.
     * Either way the total is clamped at 0.
     */
    public void addBeesIfAllowed(int deltaValue) {
        if (!AppUtils.isSimilarLanguage(this) || appId == 1) {
            localBees += deltaValue;
            if (localBees < 0) {
                localBees = 0;
            }
        }
    }

    /**
     * Clamped at zero the same way as the bee count.
     */
    public void addFlowers(int deltaValue) {
        localFlowers += deltaValue;
        if (localFlowers < 0) {
            localFlowers = 0;
        }
    }

    /**
     * Grows the image to 120% around its centre over 250 ms, then plays once in reverse, returning
     * to normal size after 500 ms in all.
     */
    public final void pulseImage(ImageView img) {
        ScaleAnimation animation = new ScaleAnimation(
                1.f, 1.2f, 1.f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(250);
        animation.setRepeatCount(1);
        animation.setRepeatMode(Animation.REVERSE);
        img.startAnimation(animation);
    }

    public void updateCounterDefault(int appID, int gameID, boolean isNeedAnimate) {
        updateCounter(appID, gameID, isNeedAnimate, mShowBees);
    }


    /**
     * Hides the counter for the listed game ids. Otherwise it shows bees when showBees is set, for
     * game types 3 and 10, or for games 3 to 5, and flowers in every other case. It animates only
     * when asked to and when the shown number differs from the stored count.
     */
    public void updateCounter(int appID, int gameID, boolean isNeedAnimate, boolean showBees) {
        mShowBees = showBees;

        if (mContentLayout != null) {
            ConstraintLayout counterLayout = mContentLayout.findViewById(ViewIds.counterLayout);
            if (counterLayout != null) {
                TextViewCustom txtView = counterLayout.findViewById(ViewIds.counterText);
                ImageView imgView = counterLayout.findViewById(ViewIds.counterIcon);
                if (txtView != null && imgView != null) {
                    if (gameID == 110 || gameID == 101 || gameID == 201 || gameID == 301 || gameID == 32 || gameID == 29 || gameID == 28 || gameID == 35 || gameID == 30 || gameID == 31 || gameID == 33 || gameID == 2) {
                        counterLayout.setVisibility(View.GONE);
                    } else {
                        counterLayout.setVisibility(View.VISIBLE);
                        if (showBees || (gameType == 3 || gameType == 10 || gameID == 3 || gameID == 4 || gameID == 5)) {
                            imgView.setImageResource(ResourceIds.iconBee);
                            if (localBees > 99) {
                                matchParentWidth(txtView);
                            }
                            // The current text is parsed as an integer, so the counter text must
                            // always hold a plain integer; any other text throws
                            // NumberFormatException.
                            int val = Integer.parseInt(txtView.getText().toString());
                            if (isNeedAnimate && (val != localBees)) {
                                animateCounter(txtView, val, localBees);
                                pulseImage(imgView);
                            } else {
                                txtView.setText(String.valueOf(localBees));
                            }
                        } else {
                            imgView.setImageResource(ResourceIds.iconFlower);
                            if (localFlowers > 99) {
                                matchParentWidth(txtView);
                            }
                            int val = Integer.parseInt(txtView.getText().toString());
                            if (isNeedAnimate && (val != localFlowers)) {
                                animateCounter(txtView, val, localFlowers);
                                pulseImage(imgView);
                            } else {
                                txtView.setText(String.valueOf(localFlowers));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts the text from start to end over 700 ms, fast at first and slowing near the end. A
     * move from 5 to 12 passes through each integer the animator produces.
     */
    public void animateCounter(final TextViewCustom tv, int start, int end) {
        ValueAnimator anim = new ValueAnimator();
        anim.setInterpolator(new androidx.interpolator.view.animation.LinearOutSlowInInterpolator());
        anim.setObjectValues(start, end);
        anim.setDuration(700);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animValue = (int) animation.getAnimatedValue();
                tv.setText(String.valueOf(animValue));
            }
        });
        anim.start();
    }

    /**
     * Zeroes both counters without refreshing the views; the next updateCounter shows the zeros.
     */
    public void resetCounters() {
        localFlowers = 0;
        localBees = 0;
    }

    public boolean isTransitionRunning() {
        return mTransitionActive;
    }

    public final int getProgressDrawableId() {
        switch (colorTheme) {
            case 2:
                return ResourceIds.progressTheme2;

            case 3:
                return ResourceIds.progressTheme3;

            case 4:
                return ResourceIds.progressTheme4;

            case 5:
                return ResourceIds.progressTheme5;

            case 6:
                return ResourceIds.progressTheme6;

            default:
                return ResourceIds.progressTheme1;
        }
    }

    public float getVolumeLevel() {
        return mVolume;
    }

    public boolean isVocabularPaused() {
        return mVocabularPaused;
    }

    public boolean isVocabularPlaying() {
        return mVocabularPlaying;
    }

    public float getProgressValue() {
        return mProgressLevel;
    }

    public int getLocalBees() {
        return localBees;
    }

    public int getLocalFlowers() {
        return localFlowers;
    }

    /**
     * Same as showToolbarAnimated with wpAppValue 0, which reaches openGameMenu as "wpID".
     */
    public void showToolbar(int appValue, final int gameID, final String title, final boolean isNeedAnimateBackground) {
        showToolbarAnimated(appValue, gameID, title, isNeedAnimateBackground, 0);
    }

    /**
     * Slides the old toolbar out, sets the title, then after startDelay rebuilds the toolbar for
     * this game and wires its buttons. For types other than 11 and 14, the new toolbar slides back
     * in once it has been laid out.
     */
    public void showToolbarAnimated(final int appValue, final int gameID, final String title, final boolean isNeedAnimateBackground, final int wpAppValue) {
        final int animDelay = 160;
        boolean isAnimateBackground = AppPreferences.isAnimationsEnabled(this) && isNeedAnimateBackground;
        // The delay is 160 ms only when animating. It drops to 0 when animations are off or the
        // container is still empty, so a first build (for example right after onCreate) appears at
        // once.
        long startDelay = animDelay;
        startDelay = isAnimateBackground ? startDelay : 0;
        startDelay = mContentLayout != null && mContentLayout.getChildCount() == 0 ? 0 : startDelay;

        // Slides the current content up by its own measured height over 260 ms without keeping the
        // end position; the views are replaced when the delayed runnable fires.
        if (isAnimateBackground && gameType != 11 && gameType != 14) {
            if (mContentLayout != null) {
                TranslateAnimation slideUp = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                        Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, -mContentLayout.getMeasuredHeight());
                slideUp.setDuration(260);
                slideUp.setFillAfter(false);
                mContentLayout.startAnimation(slideUp);
            }
        }

        // The title cross-fades only when it differs ignoring case, animation is on, and the game
        // type is neither 11 nor 14; otherwise it is set directly.
        if (title != null && mLastTitle != null && !mLastTitle.equalsIgnoreCase(title) && isAnimateBackground && gameType != 11 && gameType != 14) {
            setTitleText(title, true);
        } else {
            setTitleText(title, false);
        }
        // Stored even when mTitle was null and setTitleText did not store it.
        mLastTitle = title;

        // new Handler() binds to the calling thread's looper, so this method must run on a thread
        // with a looper, normally the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    // Clears the previous toolbar before a new layout is attached to the same
                    // container; mContentLayout must be non-null here.
                    mContentLayout.removeAllViewsInLayout();
                    if (gameID == 100 || gameType == 11) {
                        // With attachToRoot set to true, inflate returns the root, so mToolbarView
                        // ends up as mContentLayout itself and the later lookups search the whole
                        // container.
                        mToolbarView = (LinearLayout) inflater.inflate(ResourceIdsMain.toolbarVocabulary, mContentLayout, true);
                        mToolbarView.invalidate();
                        // Layouts that reset mProgressLevel make the final animateProgressBar call
                        // redraw the bar from empty.
                        mProgressLevel = 0;
                    } else if (gameType == 14) {
                        mToolbarView = (LinearLayout) inflater.inflate(ResourceIdsMain.toolbarSession, mContentLayout, true);
                        mToolbarView.invalidate();
                        mProgressLevel = 0;

                        final View sessionToolbar = mToolbarView.findViewById(ViewIds.sessionToolbar);
                        if (sessionToolbar != null) {
                            // In session type 14, game 4 keeps the session bar's space but hides
                            // it.
                            if (gameID == 4)
                                sessionToolbar.setVisibility(View.INVISIBLE);
                            else
                                sessionToolbar.setVisibility(View.VISIBLE);
                        }
                    } else {
                        switch (gameID) {
                            case 10:
                                mToolbarView = (LinearLayout) inflater.inflate(ResourceIdsMain.toolbarGame10, mContentLayout, true);
                                mToolbarView.invalidate();
                                break;

                            case 109:
                            case 117:
                                mToolbarView = (LinearLayout) inflater.inflate(ResourceIdsMain.toolbarGame109, mContentLayout, true);
                                mToolbarView.invalidate();
                                mProgressLevel = 0;
                                break;

                            case 23:
                                mToolbarView = (LinearLayout) inflater.inflate(ResourceIdsMain.toolbarGame23, mContentLayout, true);
                                mToolbarView.invalidate();
                                break;

                            case 24:
                            case 28:
                            case 29:
                            case 30:
                            case 31:
                            case 32:
                            case 33:
                            case 35:
                            case 37:
                                // Game type 13 swaps in the proverbs layout and hides its close
                                // button.
                                mToolbarView = (LinearLayout) inflater.inflate(gameType == 13 ? ResourceIdsMain.toolbarProverbs : ResourceIdsMain.toolbarGame24, mContentLayout, true);
                                mToolbarView.invalidate();
                                mProgressLevel = 0;

                                if (gameType == 13) {
                                    View container = mToolbarView.findViewById(ViewIds.closeButton);
                                    if (container != null) {
                                        container.setVisibility(View.INVISIBLE);
                                    }
                                }
                                break;

                            case 27:
                                mToolbarView = (LinearLayout) inflater.inflate(ResourceIdsMain.toolbarShowAll, mContentLayout, true);
                                mToolbarView.invalidate();
                                if (mToolbarView != null) {
                                    RelativeLayout showAllTitle = mToolbarView.findViewById(ViewIds.showAllLayout);
                                    AlphaTouchListener showAllTouchListener = new AlphaTouchListener(showAllTitle, true);
                                    AlphaTouchListener.AlphaTouchCallback asToolbar = new AlphaTouchListener.AlphaTouchCallback() {
                                        @Override
                                        public boolean onTouched(View v) {
                                            // A tap on the show-all title posts an EditSlot
                                            // carrying gameId and 4.
                                            EventBus.getDefault().post(new EditSlot(gameId, 4));
                                            return false;
                                        }
                                    };
                                    showAllTouchListener.setTouchListener(asToolbar);
                                }
                                updateCounterDefault(appValue, gameID, false);
                                break;

                            case 34:
                                // Game 34 has no toolbar layout, so the container is left empty.
                                mContentLayout.removeAllViewsInLayout();
                                break;

                            case 36:
                                mToolbarView = (LinearLayout) inflater.inflate(ResourceIdsMain.toolbarGame36, mContentLayout, true);
                                mToolbarView.invalidate();
                                mProgressLevel = 0;
                                break;

                            default:
                                // Every other game id uses the hands-free layout when hands-free
                                // mode is on, and the default layout otherwise.
                                mToolbarView = (LinearLayout) inflater.inflate(handsFreeMode ? ResourceIdsMain.toolbarHandsFree : ResourceIdsMain.toolbarDefault, mContentLayout, true);
                                mToolbarView.invalidate();
                                updateCounterDefault(appValue, gameID, false);
                                break;
                        }
                    }
                }
                if (mToolbarView != null && mContentLayout != null) {
                    mTitle = mToolbarView.findViewById(ViewIds.toolbarTitle);
                    if (mTitle != null) {
                        // In session type 14, games 1 to 4 hide the title but keep its space.
                        if (gameType == 14 && (gameID == 2 || gameID == 3 || gameID == 1 || gameID == 4)) {
                            mTitle.setVisibility(View.INVISIBLE);
                        } else {
                            mTitle.setVisibility(View.VISIBLE);
                            // mLastTitle was already set to title before this runnable was posted.
                            // This is therefore false unless another call changed mLastTitle
                            // during the delay, so the rebuilt title normally appears without a
                            // fade.
                            boolean titleChanged = title != null && mLastTitle != null && !mLastTitle.equalsIgnoreCase(title);
                            setTitleText(title, titleChanged);
                        }
                    }

                    // Vocabulary and session toolbars, except game 100, get the icon container and
                    // the course progress bar.
                    if ((gameType == 11 || gameType == 14) && gameID != 100) {
                        View iconContainer = mToolbarView.findViewById(ViewIds.toolbarIconContainer);
                        if (iconContainer != null) {
                            if (gameType == 11) {
                                iconContainer.setVisibility(View.VISIBLE);
                                AlphaTouchListener at = new AlphaTouchListener(iconContainer, true);
                                AlphaTouchListener.AlphaTouchCallback tlListener = new AlphaTouchListener.AlphaTouchCallback() {
                                    @Override
                                    public boolean onTouched(View v) {
                                        // A tap on the icon posts IntValueHolder(1); only type 11
                                        // shows and wires the icon.
                                        EventBus.getDefault().post(new IntValueHolder(1));
                                        return false;
                                    }
                                };
                                at.setTouchListener(tlListener);
                            } else {
                                iconContainer.setVisibility(View.GONE);
                            }
                        }

                        ProgressBar toolbarProgress = mToolbarView.findViewById(ViewIds.toolbarProgressBar);
                        if (toolbarProgress != null) {
                            toolbarProgress.setVisibility(View.VISIBLE);
                            int lastState;
                            if (gameType == 11) {
                                lastState = PlacementTest.getInstance(AbstractActivity.this).getProgress();
                            } else {
                                lastState = PhraseRepository.getInstance(AbstractActivity.this).getProgress();
                            }
                            // The progress only rises here, never falls. A stored 40 against a
                            // shown 55 leaves 55, while a stored 70 raises it to 70.
                            if (lastState > toolbarProgress.getProgress()) {
                                toolbarProgress.setProgress(lastState);
                            }
                        }
                    }

                    if (gameType != 11 && gameType != 14) {

                        // The measured height is known only after layout, so the slide-in waits
                        // for the first global layout. The listener removes itself, so each build
                        // slides in once.
                        mContentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {
                                mContentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                if (isAnimateBackground && gameID != 34) {
                                    // Slides from one toolbar height above its place down to its
                                    // place over 260 ms; game 34 has an empty container and skips
                                    // it.
                                    TranslateAnimation slideUp = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                                            Animation.ABSOLUTE, -mContentLayout.getMeasuredHeight(), Animation.ABSOLUTE, 0f);
                                    slideUp.setDuration(260);
                                    slideUp.setFillAfter(false);
                                    mContentLayout.startAnimation(slideUp);
                                }
                            }
                        });
                    }

                    View backIcon = mToolbarView.findViewById(ViewIds.backButton);
                    if (backIcon != null) {
                        // These games hide the back button, but its listener is still attached
                        // below.
                        if (gameID == 31 || gameID == 28 || gameID == 32 || gameID == 29 || gameID == 34 || gameID == 27
                                || gameID == 33 || gameID == 30 || gameID == 35) {
                            backIcon.setVisibility(View.INVISIBLE);
                        }

                        AlphaTouchListener at = new AlphaTouchListener(backIcon, true);
                        AlphaTouchListener.AlphaTouchCallback tlListener = new AlphaTouchListener.AlphaTouchCallback() {
                            @Override
                            public boolean onTouched(View v) {
                                // Back handling: type 13 closes the activity. With appValue 1,
                                // games 30, 31 and 35 close and the others post Token(1).
                                // Otherwise session games 2 and 3 post an EditSlot with 6, and the
                                // rest hide the keyboard when the keyboard setting is 1 and post
                                // an EditSlot with 1.
                                if (gameType == 13) {
                                    closeActivity();
                                } else if (appValue == 1) {
                                    if (gameID != 30 && gameID != 31 && gameID != 35) {
                                        EventBus.getDefault().post(new Token(1));
                                    } else {
                                        closeActivity();
                                    }
                                } else {
                                    if (gameType == 14 && (gameID == 3 || gameID == 2)) {
                                        EventBus.getDefault().post(new EditSlot(appValue, gameId, 6));
                                        return false;
                                    }
                                    if (gameConfig != null && gameConfig.getKeyboard() == 1)
                                        AppUtils.hideKeyboardFromActivity(AbstractActivity.this);
                                    EventBus.getDefault().post(new EditSlot(appValue, gameId, 1));
                                }
                                return false;
                            }
                        };
                        at.setTouchListener(tlListener);
                    }

                    View menuContainer = mToolbarView.findViewById(ViewIds.menuButton);
                    if (menuContainer != null) {
                        // Hidden in hands-free mode and for types 11 and 14. Only game 110 forces
                        // the button visible; other games keep the visibility set in the layout.
                        if (handsFreeMode || gameType == 11 || gameType == 14)
                            menuContainer.setVisibility(View.INVISIBLE);
                        else {
                            if (gameID == 110) {
                                menuContainer.setVisibility(View.VISIBLE);
                            }
                            AlphaTouchListener at = new AlphaTouchListener(menuContainer, true);
                            AlphaTouchListener.AlphaTouchCallback tlListener = new AlphaTouchListener.AlphaTouchCallback() {
                                @Override
                                public boolean onTouched(View v) {
                                    openGameMenu(appValue, wpAppValue);
                                    return false;
                                }
                            };
                            at.setTouchListener(tlListener);
                        }
                    }

                    View closeContainer = mToolbarView.findViewById(ViewIds.closeButton);
                    if (closeContainer != null) {
                        AlphaTouchListener at = new AlphaTouchListener(closeContainer, true);
                        AlphaTouchListener.AlphaTouchCallback tlListener = new AlphaTouchListener.AlphaTouchCallback() {
                            @Override
                            public boolean onTouched(View v) {
                                // Only type 13 reacts here, by showing ResultActionsDialog in mode
                                // 2; in other types a tap on close does nothing.
                                if (gameType == 13) {
                                    ResultActionsDialog dialog = new ResultActionsDialog();
                                    dialog.showWithMode(getSupportFragmentManager(), 2);
                                    dialog.setActionListener(new ResultActionsDialog.ActionListener() {
                                        @Override
                                        public void onPrimary() {
                                        }

                                        @Override
                                        public void onSecondary() {
                                        }
                                    });
                                }
                                return false;
                            }
                        };
                        at.setTouchListener(tlListener);
                    }
                }

                // Game 23 redraws the static bar from mLastProgress. Every other game redraws the
                // game bar at its current level with no animation, so 0.6 appears at once.
                if (gameID == 23) {
                    setLastProgress(mLastProgress);
                } else {
                    animateProgressBar(false, getProgressValue());
                }
            }
        }, startDelay);
    }

    /**
     * Game type 2 reads the subtopic title from the Media table by subtopicId. If no row is
     * found, SubtopicTitleGame is left out of the bundle.
     */
    public final void openGameMenu(int appValue, int wpAppValue) {
        // The bundle carries the bee count twice, under "bees" and "Bees", along with the flowers,
        // the progress and the titles, for GameMenuFragment.
        Bundle bundle = new Bundle();
        bundle.putInt("AppID", appValue);
        bundle.putBoolean("animated", true);
        bundle.putInt("gameTypeFlag", gameType);
        bundle.putInt("CircleGameID", currentCircleGame);
        bundle.putInt("GameID", gameId);
        bundle.putFloat("progress", mProgressLevel);
        bundle.putInt("bees", localBees);
        bundle.putString("TopicTitleGame", topicTitle);
        bundle.putInt("Flowers", getLocalFlowers());
        bundle.putInt("Bees", getLocalBees());
        bundle.putInt("wpID", wpAppValue);

        // Game type 2 also overwrites the subtopicTitle field with the value read from the
        // database.
        if (gameType == 2) {
            AlphabetDatabase _db = AlphabetDatabase.getInstance(this);
            Cursor c = _db.query("Select InfoS1 from Media where MediaID = " + subtopicId);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    subtopicTitle = c.getString(0);
                    bundle.putString("SubtopicTitleGame", subtopicTitle);
                }
                c.close();
            }
        } else {
            bundle.putString("SubtopicTitleGame", subtopicTitle);
        }

        try {
            // The EditSlot with 3 is posted before the menu fragment replaces the contents of
            // fragmentContainer. Any exception thrown by the post or the transaction is printed,
            // and the menu does not appear.
            EventBus.getDefault().post(new EditSlot(appValue, 3));

            Fragment frg = new GameMenuFragment();
            frg.setArguments(bundle);

            FragmentManager manager = getSupportFragmentManager();
            manager.beginTransaction().replace(ViewIds.fragmentContainer, frg, "menuingame").commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Passes only the rules data; showWordDescription passes only the description. Each call fills
     * exactly one of the two.
     */
    public void showRules(int appValue, final ItemDetails rulesData) {
        showRulesFragment(appValue, rulesData, null);
    }

    public void showWordDescription(int appValue, final WordDescription wpDescription) {
        showRulesFragment(appValue, null, wpDescription);
    }

    /**
     * Reapplies the stored language's locale before super handles the change, so resources resolve
     * in that language.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        AppUtils.createLocaleConfiguration(this, AppUtils.getLanguageId(this));
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the whole game.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // gameType is read before setContentView because it decides the orientation; it is read
        // again with the other extras below.
        if (getIntent() != null && getIntent().getExtras() != null) {
            gameType = getIntent().getExtras().getInt("gameTypeFlag");
        }

        if (gameType == 13) {
            AppUtils.setOrientationMode(this, 1);
        } else {
            AppUtils.resetOrientation(this);
        }

        setContentView(ResourceIdsMain.activityGame);

        AppUtils.applyActivityBarColors(this, ColorRes.gameBackground, ColorRes.gameBackground);

        setSignInMethod(5);
        // Must be found before the restore path calls showToolbar, which inflates into it.
        mContentLayout = findViewById(ViewIds.toolbarContainer);

        if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                gameType = getIntent().getExtras().getInt("gameTypeFlag");
                appId = getIntent().getExtras().getInt("reviewAppID", -1);
                topicId = getIntent().getExtras().getInt("TopicID");
                subtopicId = getIntent().getExtras().getInt("SubtopicID");
                topicTitle = getIntent().getExtras().getString("TopicTitleGame");
                subtopicTitle = getIntent().getExtras().getString("SubtopicTitleGame");
                firstRule = getIntent().getExtras().getBoolean("firstRule");
                colorTheme = getIntent().getExtras().getInt("colorTheme", 1);

                // A missing "listWordsID" extra leaves listWords null.
                GameItemsContainer container = getIntent().getExtras().getParcelable("listWordsID");
                if (container != null) {
                    listWords = container.getItems();
                }

                if (gameType == 9) {
                    reviewType = getIntent().getExtras().getInt("reviewType");
                } else if (gameType == 10) {
                    favoriteType = getIntent().getExtras().getInt("favoriteType", favoriteType);
                    favoriteCategory = getIntent().getExtras().getInt("favoriteParent", 0);
                    favoriteTable = getIntent().getExtras().getString("favoriteTable");
                }
            }
        }

        // Vocabulary and session games request orientation 2 unless the course's keyboard setting
        // is 1.
        if ((gameType == 11 || gameType == 14) && AppPreferences.getSettingsForCurrentCourse(this).getKeyboard() != 1) {
            setRequestedOrientation(2);
        }

        languageId = AppUtils.getStoredLanguageId(this);

        // Depends on appId, so the extras must be read before this point.
        contentKey = AppUtils.getDescriptorText(this, appId);
        topicUnlocked = SubscriptionManager.getInstance(this).isActiveForCourse(languageId);

        deviceType = AppUtils.getLanguageId(this);
        mUserProgressDb = new LevelStateStore(this);

        // The audio methods read their fallback volumes from gameConfig, and mVolume starts from
        // its speech rate. When loading returns null, mVolume keeps 0.5.
        gameConfig = AppPreferences.loadSettings(this, languageId);
        if (gameConfig != null) {
            mVolume = gameConfig.getSpeechRate();
        }

        mCountersInitializer = new EarningsStore();

        // Counters, title and progress are restored before showToolbar, so the toolbar is rebuilt
        // with the saved title and level and no background animation.
        if (savedInstanceState != null) {
            gameId = savedInstanceState.getInt("GameID");
            localBees = savedInstanceState.getInt(SAVED_LOCAL_BEES_KEY);
            localFlowers = savedInstanceState.getInt(SAVED_LOCAL_FLOWERS_KEY);
            mLastTitle = savedInstanceState.getString(SAVED_TOOLBAR_TITLE_KEY);
            mProgressLevel = savedInstanceState.getFloat(SAVED_PROGRESS_KEY, 0);
            showToolbar(appId, gameId, mLastTitle, false);

            mHintsByDialog = savedInstanceState.getBoolean(SAVED_HINTS_DIALOG_VISIBLE_KEY);
            // The flag is cleared first because initBilling returns early while it is set. The
            // dialog then reopens at the saved step.
            if (mHintsByDialog) {
                mHintsByDialog = false;
                mDialogStep = savedInstanceState.getInt(SAVED_HINTS_DIALOG_PACK_ID_KEY);
                initBilling(appId);
            }

            currentCircleGame = savedInstanceState.getInt(SAVED_CIRCLE_GAME_ID_KEY);
            mOnPauseTime = savedInstanceState.getLong(SAVED_PAUSE_TIMESTAMP_KEY);
            mAdShown = savedInstanceState.getBoolean(SAVED_AD_SHOWING_KEY, false);

            mVocabularPlaying = savedInstanceState.getBoolean("VocabularPlayngState");
            mVocabularPaused = savedInstanceState.getBoolean("VocabularPause");
            handsFreeMode = savedInstanceState.getBoolean("HandsFreeMode", false);
        }

        if (mHintsByDialog) {
            initBilling(appId);
        }
    }

    @Override
    public void onDestroy() {
        // Stops audio before teardown so the shared player does not outlive the activity.
        stopPlayback();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // In hands-free mode audio keeps playing in the background. Setting paused still blocks
        // new playback from the non-hands-free paths.
        if (!handsFreeMode)
            stopPlayback();

        paused = true;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // request codes from MALL_GROUP up carry an offset index for a separate handler
        if (requestCode < MALL_GROUP) {

            // A grant posts ScoreState with 4 and the request code. A denial is checked against
            // the microphone rationale whatever permission was asked for.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                EventBus.getDefault().post(new ScoreState(4, requestCode));
            } else {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    // The first denial without a rationale is only recorded. Later ones show a
                    // dialog whose second button opens this app's system settings page.
                    if (!AppPreferences.isAudioSpeechDenied(this)) {
                        AppPreferences.setAudioSpeechDenied(this);
                    } else {
                        ConfirmDialog md = new ConfirmDialog(this);
                        md.showSimple(getResources().getString(ResourceIds2.micPermissionTitle), getResources().getString(ResourceIds2.micPermissionMessage), getResources().getString(ResourceIds2.micPermissionFirstButton), getResources().getString(ResourceIds2.micPermissionSecondButton), false);
                        md.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
                            @Override
                            public boolean onPositive() {
                                return false;
                            }

                            @Override
                            public boolean onNegative() {
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                                return false;
                            }
                        });
                    }
                }
            }
        } else {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Only grants are posted here; denials for these codes get no reply.
                EventBus.getDefault().post(new Counter(1, requestCode - 1000));
            }
        }
    }

    @Override
    public void onResume() {

        // Unless hands-free mode is on, a resume within 300 ms of the saved timestamp stops
        // playback.
        if (!handsFreeMode && AppUtils.getTrueTimeMillis() - mOnPauseTime < 300) {
            stopPlayback();
        }

        paused = false;

        Application App = (Application) getApplication();
        if (App != null) {
            // Records this activity's class as the application's launch activity before
            // super.onResume.
            App.setLaunchActivity(getClass());
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVED_TOOLBAR_TITLE_KEY, mLastTitle);
        outState.putInt(SAVED_LOCAL_BEES_KEY, localBees);
        outState.putInt(SAVED_LOCAL_FLOWERS_KEY, localFlowers);
        outState.putFloat(SAVED_PROGRESS_KEY, mProgressLevel);


        outState.putBoolean(SAVED_HINTS_DIALOG_VISIBLE_KEY, mHintsByDialog);
        // The pack state is written only while the dialog is showing; onCreate reads it only in
        // that case.
        if (mHintsByDialog && mPackListDialog != null)
            outState.putInt(SAVED_HINTS_DIALOG_PACK_ID_KEY, mPackListDialog.getState());
        outState.putInt("GameID", gameId);
        outState.putInt(SAVED_CIRCLE_GAME_ID_KEY, currentCircleGame);
        // Saves the current time, which onCreate restores into mOnPauseTime for the onResume
        // check.
        outState.putLong(SAVED_PAUSE_TIMESTAMP_KEY, AppUtils.getTrueTimeMillis());
        outState.putBoolean(SAVED_AD_SHOWING_KEY, mAdShown);
        outState.putBoolean("VocabularPlayngState", mVocabularPlaying);
        outState.putBoolean("VocabularPause", mVocabularPaused);
        outState.putBoolean("HandsFreeMode", handsFreeMode);
    }

    /**
     * Subscribers get ReportListFragment with whichever of rulesData or wpDescription was given,
     * using RTL-aware slide animations. Others see a locked dialog whose first button closes the
     * game and, after 1000 ms, posts RangeInfo(18).
     */
    public final void showRulesFragment(int appValue, final ItemDetails rulesData, final WordDescription wpDescription) {

        if (AppUtils.isSubscribed(AbstractActivity.this)) {
            try {

                Bundle bundle = new Bundle();
                bundle.putInt("AppID", appValue);
                bundle.putSerializable("rulesData", rulesData);
                bundle.putParcelable("wpDescription", wpDescription);

                Fragment frg = new ReportListFragment();
                frg.setArguments(bundle);

                FragmentManager manager = getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.setCustomAnimations(AppUtils.isRtlLayout(this) ? AnimRes.rulesEnterRtl : AnimRes.rulesEnter, AppUtils.isRtlLayout(this) ? AnimRes.rulesExitRtl : AnimRes.rulesExit);
                transaction.replace(ViewIds.fragmentContainer, frg, "rapportFragment").commit();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            final ConfirmDialog md = new ConfirmDialog(this);
            md.showSimple(getResources().getString(ResourceIds2.rulesLockedTitle), getResources().getString(ResourceIds2.rulesLockedMessage), getResources().getString(ResourceIds2.rulesLockedFirstButton), getResources().getString(ResourceIds2.rulesLockedSecondButton), true);
            md.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
                @Override
                public boolean onPositive() {

                    AbstractActivity.this.finishWithAnimation();
                    // The delayed post runs after finish; its runnable touches only EventBus, not
                    // this activity's views.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            EventBus.getDefault().post(new RangeInfo(18));
                        }
                    }, 1000);
                    return false;
                }

                @Override
                public boolean onNegative() {
                    return false;
                }
            });
        }
    }

    /**
     * Plays item id with the "l_" prefix at the config's type-1 volume. Speech use is counted only
     * for immediate playback, when playTimeOut is 0.
     */
    public GameResultCallback startLessonSound(int id, long playTimeOut) {
        if (playTimeOut == 0) {
            new InAppNotifier().countSpeechUse(this);
        }
        return playAudio(1, "l_", id, false, playTimeOut);
    }

    /**
     * Plays every id in order on the shared player, each onFinished starting the next. For ids [7,
     * 9, 4], index 0 plays 7, then 9 at index 1, then 4 at index 2, and playback stops when the
     * index reaches 3. ids must be non-empty and hold Integers. This listener replaces the one set
     * by playAudio, so the transition flag is not updated during a sequence, and the paused flag
     * is not checked.
     */
    public void playSequence(final int soundType, final ArrayList ids, final boolean useUserVolume) {

        if (mMediaPlayer == null) {
            mMediaPlayer = new GameResultCallback(this);
        }
        mQueueIndex = 0;

        if (soundType == 1) {
            mMediaPlayer.play(AppUtils.getStoredLanguageId(this), soundType, "l_", (int) ids.get(0), useUserVolume ? getVolumeLevel() : 1f, 0);
        } else {
            // Non-type-1 sounds use the user volume when asked, otherwise the config's zoomX for
            // type 2 and zoomY for any other type.
            mMediaPlayer.playFrom(soundType, (int) ids.get(0), useUserVolume ? getVolumeLevel() : (soundType == 2 ? gameConfig.getZoomX() : gameConfig.getZoomY()));
        }

        mMediaPlayer.setListener(new GameResultCallback.ResultListener() {
            @Override
            public boolean onFinished(int request) {
                mQueueIndex++;
                if (mQueueIndex < ids.size()) {
                    if (soundType == 1) {
                        mMediaPlayer.play(AppUtils.getStoredLanguageId(AbstractActivity.this), soundType, "l_", (int) ids.get(mQueueIndex), useUserVolume ? getVolumeLevel() : 1f, 0);
                    } else {
                        mMediaPlayer.playFrom(soundType, (int) ids.get(mQueueIndex), useUserVolume ? getVolumeLevel() : (soundType == 2 ? gameConfig.getZoomX() : gameConfig.getZoomY()));
                    }
                }
                return false;
            }

            @Override
            public boolean onStarted(int request) {
                return false;
            }

            @Override
            public boolean onError(int request) {
                return false;
            }
        });
    }

    /**
     * Replaces the player's listener on every call, so only the latest call drives the transition
     * flag. While paused, and not in hands-free mode, nothing plays, but the player is still
     * returned. The fallback volume is zoomX for type 2 and zoomY otherwise, which requires
     * gameConfig to be loaded.
     */
    public GameResultCallback playAudio(final int soundType, final String soundSubPath, final int id, boolean useUserVolume, long startAfter) {
        if (mMediaPlayer == null) {
            mMediaPlayer = new GameResultCallback(this);
        }
        mMediaPlayer.setListener(new GameResultCallback.ResultListener() {
            @Override
            public boolean onFinished(int request) {
                setTransitionRunning(false);
                return false;
            }

            @Override
            public boolean onStarted(int request) {
                setTransitionRunning(true);
                return false;
            }

            @Override
            public boolean onError(int request) {
                setTransitionRunning(false);
                return false;
            }
        });
        if (!paused || handsFreeMode) {
            mMediaPlayer.play(AppUtils.getStoredLanguageId(this), soundType, soundSubPath, id, useUserVolume ? getVolumeLevel() : (soundType == 2 ? gameConfig.getZoomX() : gameConfig.getZoomY()), startAfter);
        }
        return mMediaPlayer;
    }

    /**
     * Like playAudio, but with an explicit language and no path prefix. In hands-free mode the
     * start time is replaced by one millisecond after the last stored resume time.
     */
    public void playRecordedAudio(final int soundType, int languageType, final int id, boolean useUserVolume, long startAfter) {
        if (mMediaPlayer == null) {
            mMediaPlayer = new GameResultCallback(this);
        }
        mMediaPlayer.setListener(new GameResultCallback.ResultListener() {
            @Override
            public boolean onFinished(int request) {
                setTransitionRunning(false);
                return false;
            }

            @Override
            public boolean onStarted(int request) {
                setTransitionRunning(true);
                return false;
            }

            @Override
            public boolean onError(int request) {
                setTransitionRunning(false);
                return false;
            }
        });
        if (!paused || handsFreeMode) {
            if (handsFreeMode)
                startAfter = AppUtils.getLastResumeTime(this) + 1;
            mMediaPlayer.play(languageType, soundType, null, id, useUserVolume ? getVolumeLevel() : (soundType == 2 ? gameConfig.getZoomX() : gameConfig.getZoomY()), startAfter);
        }
    }

    /**
     * Runs only when the config's sound setting is 1. It creates the player if needed so that
     * stopSequence always has a target.
     */
    public void stopAudioSequence(final int soundType) {
        if (gameConfig.getSound() == 1) {
            if (mMediaPlayer == null) {
                mMediaPlayer = new GameResultCallback(this);
            }

            mMediaPlayer.stopSequence(soundType);
        }
    }

    /**
     * Speech use is counted only for immediate playback at the default volume.
     */
    public GameResultCallback playAudioWithDefault(final int soundType, final int id, boolean useUserVolume, long startAfter) {
        if (!useUserVolume && startAfter == 0) {
            new InAppNotifier().countSpeechUse(this);
        }
        return playAudio(soundType, null, id, useUserVolume, startAfter);
    }

    /**
     * Word audio: type 1 with the "w_" prefix at the default volume; immediate playback counts as
     * speech use.
     */
    public GameResultCallback playWordAudio(int id, long startAfter) {
        if (startAfter == 0) {
            new InAppNotifier().countSpeechUse(this);
        }
        return playAudio(1, "w_", id, false, startAfter);
    }

    /**
     * Recording audio: type 1 with the "r_" prefix. Speech use is counted only when playback is
     * immediate and the user volume is not forced.
     */
    public GameResultCallback playRecordAudio(int id, boolean forceUserVolume, long startAfter) {
        if (!forceUserVolume && startAfter == 0) {
            new InAppNotifier().countSpeechUse(this);
        }
        return playAudio(1, "r_", id, forceUserVolume, startAfter);
    }

    /**
     * Position within the ids given to playSequence; reset to 0 on each call and advanced in
     * onFinished.
     */
    public int mQueueIndex = 0;
    /**
     * Null until onCreate loads it for the stored language. setVolumeLevel, the audio volume
     * fallbacks, stopAudioSequence and the back button read it.
     */
    public GameSettings2 gameConfig = null;
    /**
     * Created in onCreate.
     */
    public EarningsStore mCountersInitializer;
}

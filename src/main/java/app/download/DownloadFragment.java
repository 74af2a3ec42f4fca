/*
 * Shows download progress for lesson content and, when the download finishes, asks the hosting
 * wpActivity to open the next game screen. onCreateView reads lesson, stage, level, mode and
 * language from the arguments and inflates a loading-only layout for modes 2 and 4, or a progress
 * layout otherwise. onViewCreated works out the lesson's unit and item and builds progressTag. It
 * then starts resumeDownloadFlow for modes 1 to 4 or requestDownloadPermission for mode 0, and
 * both of these reach runDownloadTask. Results come back as DownloadEvent messages on the
 * EventBus, which this fragment receives only between onStart and onStop and filters by
 * progressTag.
 */
package app.download;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.anim.ProgressBarAnimation;
import app.dialog.MessageDialog2;
import app.dialog.ConfirmDialog;
import app.game.WordGameFragment;
import app.model3.EditSlot;
import app.progress.LevelStateStore;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.FileDownloaderUtil;

import events.DownloadEvent;

import events2.LessonResult;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadFragment extends WordGameFragment {

    /**
     * Compared with each DownloadEvent's tag. Modes 1 to 4 share one fixed tag. Mode 0 uses
     * lesson_language_unit_item: for example lesson 7, language 3, unit 1, item 1 gives "7_3_1_1".
     * The progress bar is tagged with the same string plus "_bar".
     */
    String progressTag;

    int lessonId, stageId2, levelId, languageId, unitIndex, itemIndex;
    /**
     * Passed as the flag to FileDownloaderUtil.getInstance and LevelStateStore.getLevelState. Mode
     * 3 forces it to true.
     */
    boolean hasSubscription;
    /**
     * Used to reach the host when the finished event arrives. Being weak, it does not keep the
     * activity from being garbage collected.
     */
    java.lang.ref.WeakReference<android.app.Activity> activityReference;

    /**
     * These three views stay null in modes 2 and 4. Code that touches them either checks the mode
     * or runs only in mode 0 or from a click on statusView.
     */
    TextView statusView;
    ProgressBar progressBar;
    LottieAnimationView animationView;

    /**
     * Put on statusView by showDownloadFailed; the click handler starts a retry only when this tag
     * is present.
     */
    final String failTag = "download_fail";

    int downloadMode = 0; // selects what is downloaded and which layout is shown
    /**
     * Needed by modes 1 and 3 in runDownloadTask, so it has to be set before onViewCreated starts
     * the download in those modes.
     */
    ArrayList lessonList;

    public void setLessonList(ArrayList listData) {
        lessonList = listData;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // With no arguments every id stays 0, so the mode is 0 and languageId is 0, because the
        // stored-language fallback runs only when arguments exist.
        if (args != null) {
            if (args.containsKey("resource_arg_1")) {
                lessonId = args.getInt("resource_arg_1");
            }
            if (args.containsKey("resource_arg_2")) {
                stageId2 = args.getInt("resource_arg_2");
            }
            if (args.containsKey("resource_arg_3")) {
                levelId = args.getInt("resource_arg_3");
            }
            if (args.containsKey("resource_arg_4")) {
                 downloadMode = args.getInt("resource_arg_4");
            }
            if (args.containsKey("resource_arg_5")) {
                 languageId = args.getInt("resource_arg_5");
            } else {
                languageId = AppUtils.getStoredLanguageId(getActivity());
            }
        }
        if (downloadMode == 2 || downloadMode == 4) {
            // The loading layout has no status text or progress bar, which is why later code
            // checks for modes 2 and 4 before touching those views.
            return inflater.inflate(ResourceIdsMain.resDownloadLoading, container, false);
        }
        return inflater.inflate(ResourceIdsMain.resDownloadProgress, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // EventBus throws if the same subscriber is registered twice, so a fragment that is
        // started again is registered only once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Events posted while the fragment is stopped are not delivered, including a completion or
        // failure that happens in the background.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activityReference = new java.lang.ref.WeakReference<>(getActivity());
        hasSubscription = app.progress.SubscriptionManager.getInstance(getActivity()).isActiveForCourse(languageId);

        // Mode 3 always downloads as subscribed, whatever the stored subscription says.
        if (downloadMode == 3) {
            hasSubscription = true;
        }

        if (downloadMode == 2 || downloadMode == 4) {
            LottieAnimationView loadingAnimationView = view.findViewById(ViewIds.loadingAnimation);
            if (loadingAnimationView != null) {
                loadingAnimationView.setAnimation(AppUtils.isDarkModeEnabled(getContext()) ? "loading_data_general_dark.json" : "loading_data_general.json");
            }
        }

        LessonResult categorySelected = AppUtils.getDefaultCategory(getActivity(), lessonId, languageId);
        // Unit and item come from the default category's unit and its first entry; when there is
        // no category or no entry, both fall back to 1.
        if (categorySelected != null && categorySelected.getEntries() != null && !categorySelected.getEntries().isEmpty()) {//category exist
            unitIndex = categorySelected.getUnitIndex();
            // Only the first entry is used; an empty entry list takes the fallback below.
            LessonResult.LessonEntry lesson = (LessonResult.LessonEntry) categorySelected.getEntries().get(0);
            itemIndex = lesson.getItemIndex();
        } else {//category doesn't exist
            unitIndex = 1;
            itemIndex = 1;
        }

        // This runs after the category lookup above. A lessonId of -1 therefore still chose unit
        // and item, while the tag and the downloads use 2.
        if(lessonId == -1){
            lessonId = 2;
        }

        if (downloadMode == 1 || downloadMode == 2 || downloadMode == 4 || downloadMode == 3) {
            progressTag = "favourite_progress";
        } else {
            progressTag = lessonId + "_" + languageId + "_" + unitIndex + "_" + itemIndex;
        }

        if (downloadMode != 2 && downloadMode != 4) {
            statusView = view.findViewById(ViewIds.statusText);
            animationView = view.findViewById(ViewIds.progressAnimation);
            // The progress animation starts as soon as the view exists, before any download has
            // been requested.
            animationView.playAnimation();

            progressBar = view.findViewById(ViewIds.progressBar);
            progressBar.setTag(progressTag + "_bar");

            // A tap does something only after a failure has tagged the view, and then it goes back
            // through the connection check in requestDownloadPermission.
            statusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(v.getTag() != null) {
                        if (v.getTag().equals(failTag))
                            requestDownloadPermission();
                    }
                }
            });
        }

        // In mode 0, when the stored level state equals 5, the view is put into the failed,
        // tappable state before the download request below runs.
        if(isDownloaded() && downloadMode == 0){
            showDownloadFailed();
        }

        if (downloadMode == 1 || downloadMode == 2 || downloadMode == 4 || downloadMode == 3) {
            resumeDownloadFlow();
        } else {
            requestDownloadPermission();
        }
    }

    /**
     * Reads the level state of the default category's first entry. A missing category gives false,
     * and any exception, such as from an empty or null entry list, is swallowed and also gives
     * false.
     */
    private boolean isDownloaded() {
        boolean isDownloaded = false;
        LessonResult categorySelected = AppUtils.getDefaultCategory(getActivity(), lessonId, languageId);
        if (categorySelected != null) {//category exist
            try {
                int unitIndex = categorySelected.getUnitIndex();
                LessonResult.LessonEntry lesson = (LessonResult.LessonEntry) categorySelected.getEntries().get(0);
                int itemIndex = lesson.getItemIndex();
                LevelStateStore progressDataSource = new LevelStateStore(getActivity());
                int state = progressDataSource.getLevelState(languageId, lessonId, unitIndex, itemIndex, hasSubscription);
                isDownloaded = state == 5;
            } catch (Exception e) {
            }
        }

        return isDownloaded;
    }

    /**
     * Mode 1 downloads by language using the combined section items, mode 3 by lesson and language
     * using the combined section rows, modes 2 and 4 call downloadAll, and mode 0 downloads the
     * single unit and item. Any other mode starts nothing.
     */
    private void runDownloadTask() {
        switch (downloadMode) {
            case 1:
                FileDownloaderUtil.getInstance(getActivity(), hasSubscription).downloadLessons(languageId, AppUtils.combineSectionItems(getActivity(), languageId, lessonList));
                break;
            // Cases 2 and 4 each run downloadAll once.
            case 2:
                FileDownloaderUtil.getInstance(getActivity(), hasSubscription).downloadAll();
                break;
            case 4:
                FileDownloaderUtil.getInstance(getActivity(), hasSubscription).downloadAll();
                break;
            case 3:
                FileDownloaderUtil.getInstance(getActivity(), hasSubscription).downloadLessons(lessonId, languageId, AppUtils.combineSectionRows(getActivity(), lessonId, languageId, lessonList));
                break;
            case 0:
                FileDownloaderUtil.getInstance(getActivity(), hasSubscription).downloadLesson(lessonId, languageId, unitIndex, itemIndex);
                break;
        }
    }

    private void showDownloadFailed() {
        // Returns early when detached, and in modes 2 and 4 whose layout has none of these views.
        // Otherwise it resets the bar to 0, pauses the animation, swaps in the failed drawable and
        // tags statusView so a tap retries.
        if (getActivity() == null || downloadMode == 2 || downloadMode == 4)
            return;

        progressBar.setProgress(0);
        animationView.pauseAnimation();
        progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), ResourceIds.progressFailedDrawable));
        statusView.setTag(failTag);
        statusView.setVisibility(View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DownloadEvent downloadEvent) {
        if (downloadEvent != null) {

            if (!downloadEvent.getTag().equals(progressTag)) {//other progress message
                return;
            }

            // Status 3 reports progress: the bar animates linearly from its current value to the
            // reported one over 250 ms, for example from 40 to 65.
            switch (downloadEvent.getStatus()) {
                case 1: //downloaded
                    // The preference is set before the next screen opens, whichever game follows.
                    AppPreferences.setShowNoSoundPerSession(getActivity(), true);
                    // The host must be a wpActivity for these casts. Mode 2 starts the placement
                    // game, mode 4 the reward game with -1, and every other mode opens the lesson
                    // screen with the stored stage and level.
                    if (downloadMode == 2) {
                        ((wpActivity) activityReference.get()).startPlacementGame();
                    } else if (downloadMode == 4) {
                        ((wpActivity) activityReference.get()).startRewardGame(-1);
                    } else {
                        ((wpActivity) activityReference.get()).openScreen(lessonId, stageId2, -1, levelId, true);

                    }
                    break;
                case 2: //failed
                    showDownloadFailed();
                    break;
                case 3:
                    // Modes 2 and 4 have no progress bar, so their progress events are dropped.
                    if (downloadMode != 2 && downloadMode != 4) {
                        ProgressBarAnimation anim = new ProgressBarAnimation(progressBar, progressBar.getProgress(), downloadEvent.getProgress());
                        anim.setDuration(250);
                        anim.setInterpolator(new LinearInterpolator());
                        progressBar.startAnimation(anim);
                    }
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EditSlot msg) {
        // A slot index of 1 closes the host, but only when the host is an AbstractActivity.
        if (msg != null && msg.getSlotIndex() == 1) {
            if (getActivity() instanceof AbstractActivity) {
                ((AbstractActivity) getActivity()).finishWithAnimation();
            }
        }
    }

    /**
     * A connection status of 0 means none, 1 means mobile data, and any other value downloads at
     * once. With no connection the view shows the failure state before the message. On mobile data
     * the download waits for the user's confirmation, and declining closes the host activity.
     */
    private void resumeDownloadFlow() {
        if (AppUtils.getConnectionStatus(getActivity()) == 0) {//no connection
            showDownloadFailed();
            new MessageDialog2().showMessage(getActivity(), getString(ResourceIds2.noConnectionTitle), getString(ResourceIds2.noConnectionMessage));
        } else if (AppUtils.getConnectionStatus(getActivity()) == 1) {//using mobile connection
            final ConfirmDialog mobileDataDialog = new ConfirmDialog(getActivity());

            String titleText = getResources().getString(ResourceIds2.mobileDownloadTitle);
            String textMessage = getResources().getString(ResourceIds2.mobileDownloadMessage);
            String yesBtn = getResources().getString(ResourceIds2.mobileDownloadYes);
            String noBtn = getResources().getString(ResourceIds2.mobileDownloadNo);
            mobileDataDialog.showSimple(titleText, textMessage, yesBtn, noBtn, true);
            mobileDataDialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
                @Override
                public boolean onPositive() {
                    if (getActivity() != null) {
                        runDownloadTask();

                        // After the download starts, the bar is restored to its normal drawable
                        // and the status text is hidden, except in the loading-only modes.
                        if (downloadMode != 2 && downloadMode != 4) {
                            progressBar.setTag(progressTag + "_bar");

                            animationView.playAnimation();
                            progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), ResourceIds.progressDrawable));
                            statusView.setVisibility(View.GONE);
                        }
                    }
                    return false;
                }

                @Override
                public boolean onNegative() {
                    if (getActivity() instanceof AbstractActivity) {
                        ((AbstractActivity) getActivity()).finishWithAnimation();
                    }
                    return false;
                }
            });
        } else {
            if (getActivity() != null) {
                runDownloadTask();
                if (downloadMode != 2 && downloadMode != 4) {
                    progressBar.setTag(progressTag + "_bar");

                    animationView.playAnimation();
                    progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), ResourceIds.progressDrawable));
                    statusView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Unlike resumeDownloadFlow, this shows no failure state when there is no connection. Its view
     * updates are not guarded by mode, because it runs only in mode 0 or from a tap on statusView,
     * and both have the progress layout.
     */
    private void requestDownloadPermission() {
        if (AppUtils.getConnectionStatus(getActivity()) == 0) {//no connection
            new MessageDialog2().showMessage(getActivity(), getString(ResourceIds2.noConnectionTitle), getString(ResourceIds2.noConnectionMessage));
        } else if (AppUtils.getConnectionStatus(getActivity()) == 1) {//using mobile connection
            final ConfirmDialog mobileDataDialog = new ConfirmDialog(getActivity());

            String titleText = getResources().getString(ResourceIds2.mobileDownloadTitle);
            String textMessage = getResources().getString(ResourceIds2.mobileDownloadMessage);
            String yesBtn = getResources().getString(ResourceIds2.mobileDownloadYes);
            String noBtn = getResources().getString(ResourceIds2.mobileDownloadNo);
            mobileDataDialog.showSimple(titleText, textMessage, yesBtn, noBtn, true);
            mobileDataDialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
                @Override
                public boolean onPositive() {
                    if (getActivity() != null) {
                        runDownloadTask();
                        progressBar.setTag(progressTag + "_bar");

                        animationView.playAnimation();
                        progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), ResourceIds.progressDrawable));
                        statusView.setVisibility(View.GONE);
                    }
                    return false;
                }

                @Override
                public boolean onNegative() {
                    // Declining closes the host only in modes 1 to 4. In mode 0 the screen stays
                    // in its current state so the user can tap to retry.
                    if ((downloadMode == 1 || downloadMode == 2 || downloadMode == 4 || downloadMode == 3) && getActivity() != null) {
                        ((AbstractActivity) getActivity()).finishWithAnimation();
                    }
                    return false;
                }
            });
        } else {
            if (getActivity() != null) {
                runDownloadTask();
                progressBar.setTag(progressTag + "_bar");

                animationView.playAnimation();
                progressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), ResourceIds.progressDrawable));
                statusView.setVisibility(View.GONE);
            }
        }
    }
}

/*
 * Shows download progress for one lesson's default unit and item, and offers a tap-to-retry when a
 * download fails. newInstance stores the lesson id in the arguments. setupViews, run from
 * onViewCreated and again after a configuration change, finds the language, subscription flag,
 * unit and item, builds progressTag, and wires the retry tap to FileDownloaderUtil.downloadLesson.
 * It starts a download only from that tap, and it handles only failure events whose tag matches,
 * received while the fragment is between onStart and onStop.
 */
package app.download;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.dialog.MessageDialog2;
import app.dialog.ConfirmDialog;
import app.progress.LevelStateStore;
import app.progress.SubscriptionManager;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.FileDownloaderUtil;

import events.DownloadEvent;

import events2.LessonResult;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadStatusFragment extends Fragment {

    /**
     * Set on statusView when a download fails; the click handler acts only when this tag is
     * present.
     */
    final String failTag = "download_fail";

    TextView statusView;
    ProgressBar progressBar;

    /**
     * Taken from getActivity in setupViews. showFailedState and the retry handlers do nothing
     * while it is null.
     */
    Context context;
    int lessonId;

    String progressTag;
    LottieAnimationView animationView;

    /**
     * Whether a subscription is active for the stored language; passed as the flag to
     * getLevelState and FileDownloaderUtil.getInstance.
     */
    boolean favourite;


    /**
     * The lesson id is the only argument, stored under the same key that setupViews reads.
     */
    public static DownloadStatusFragment newInstance(int lessonId) {
        final DownloadStatusFragment fragment = new DownloadStatusFragment();
        final Bundle args = new Bundle();
        args.putInt("resource_arg_1", lessonId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.resDownloadProgress, container, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DownloadEvent downloadEvent) {
        if (downloadEvent != null) {

            if (!downloadEvent.getTag().equals(progressTag)) {//other progress message
                return;
            }

            // Only failures are handled here; progress and completion events with this tag are
            // ignored.
            switch (downloadEvent.getStatus()) {
                case 2: //failed
                    showFailedState();
                    break;
            }
        }
    }

    /**
     * State 5 always counts as ready. State 3 counts only when there is no connection: for
     * connection status 0 it falls through into case 5 and gives true, for status 1 it breaks and
     * gives false. Any other state, a missing category or any exception gives false.
     */
    private boolean isDownloadReady() {
        boolean ready = false;

        int langId = AppUtils.getStoredLanguageId(context);
        LessonResult categorySelected = AppUtils.getDefaultCategory(getActivity(), lessonId, langId);
        if (categorySelected != null) {
            try {
                int unitIndex = categorySelected.getUnitIndex();
                LessonResult.LessonEntry lesson = (LessonResult.LessonEntry) categorySelected.getEntries().get(0);
                int itemIndex = lesson.getItemIndex();
                LevelStateStore progressDataSource = new LevelStateStore(getActivity());
                int state = progressDataSource.getLevelState(langId, lessonId, unitIndex, itemIndex, favourite);
                switch (state) {
                    case 3: {
                        if (AppUtils.getConnectionStatus(getContext()) != 0) {
                            break;
                        }
                    }
                    case 5: {
                        ready = true;
                        break;
                    }
                }
            } catch (Exception e) {
            }
        }

        return ready;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews(view);
    }

    private void setupViews(@NonNull View view) {
        context = getActivity();
        Bundle args = getArguments();

        // The language is read from storage, not from the arguments, both here and below.
        favourite = SubscriptionManager.getInstance(context).isActiveForCourse(AppUtils.getStoredLanguageId(context));
        if (args != null) {
            if (args.containsKey("resource_arg_1")) {
                lessonId = args.getInt("resource_arg_1");
            }
        }

        int unitIndex, itemIndex;
        int languageId = AppUtils.getStoredLanguageId(context);
        LessonResult categorySelected = AppUtils.getDefaultCategory(getActivity(), lessonId, languageId);
        // With no category or no entries, the unit and item both fall back to 1.
        if (categorySelected != null && categorySelected.getEntries() != null && !categorySelected.getEntries().isEmpty()) {//category exist
            unitIndex = categorySelected.getUnitIndex();
            // The entry list is known to be non-empty here.
            LessonResult.LessonEntry lesson = (LessonResult.LessonEntry) categorySelected.getEntries().get(0);
            itemIndex = lesson.getItemIndex();
        } else {//category doesn't exist
            unitIndex = 1;
            itemIndex = 1;
        }

        // Must equal the tag on this lesson's download events: for example lesson 4, language 2,
        // unit 1, item 1 gives "4_2_1_1".
        progressTag = lessonId + "_" + languageId + "_" + unitIndex + "_" + itemIndex;

        animationView = view.findViewById(ViewIds.progressAnimation);
        animationView.playAnimation();

        statusView = view.findViewById(ViewIds.statusText);
        progressBar = view.findViewById(ViewIds.progressBar);
        progressBar.setTag(progressTag + "_bar");

        // Final copies that the anonymous click listener below can capture.
        final int langId = languageId, unit = unitIndex, item = itemIndex;
        statusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() != null && v.getTag().equals(failTag)) {
                    if (AppUtils.getConnectionStatus(context) == 0) {//no connection
                        new MessageDialog2().showMessage(context, context.getString(ResourceIds2.noConnectionTitle), context.getString(ResourceIds2.noConnectionMessage));
                    } else if (AppUtils.getConnectionStatus(context) == 1) {//using mobile connection
                        final ConfirmDialog mobileDataDialog = new ConfirmDialog(context);

                        String titleText = context.getResources().getString(ResourceIds2.mobileDownloadTitle);
                        String textMessage = context.getResources().getString(ResourceIds2.mobileDownloadMessage);
                        String yesBtn = context.getResources().getString(ResourceIds2.mobileDownloadYes);
                        String noBtn = context.getResources().getString(ResourceIds2.mobileDownloadNo);
                        mobileDataDialog.showSimple(titleText, textMessage, yesBtn, noBtn, true);
                        mobileDataDialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
                            @Override
                            public boolean onPositive() {
                                if (context != null) {
                                    // Restarts the download with the same unit and item the tag
                                    // was built from, then switches the view back to the
                                    // in-progress look.
                                    FileDownloaderUtil.getInstance(getActivity(), favourite).downloadLesson(lessonId, langId, unit, item);
                                    progressBar.setTag(progressTag + "_bar");

                                    animationView.playAnimation();
                                    progressBar.setProgressDrawable(ContextCompat.getDrawable(context, ResourceIds.progressDrawable));
                                    statusView.setVisibility(View.GONE);
                                }
                                return false;
                            }

                            @Override
                            public boolean onNegative() {
                                // Declining on mobile data leaves the failed state and its tag in
                                // place, so the user can tap again.
                                return false;
                            }
                        });
                    } else {
                        if (context != null) {

                            FileDownloaderUtil.getInstance(getActivity(), favourite).downloadLesson(lessonId, langId, unit, item);
                            progressBar.setTag(progressTag + "_bar");

                            animationView.playAnimation();
                            progressBar.setProgressDrawable(ContextCompat.getDrawable(context, ResourceIds.progressDrawable));
                            statusView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });

        // When the stored state counts as ready, the view opens in the failed, tappable state.
        if (isDownloadReady()) {
            showFailedState();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Guards against EventBus throwing when the same subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Does nothing before setupViews has set context.
     */
    private void showFailedState() {
        if (context != null) {
            animationView.pauseAnimation();
            progressBar.setProgress(0);
            progressBar.setProgressDrawable(ContextCompat.getDrawable(context, ResourceIds.progressFailedDrawable));
            statusView.setTag(failTag);
            statusView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            ViewGroup container = (ViewGroup) getView();
            if (getActivity() != null && container != null) {
                container.removeAllViewsInLayout();

                // The layout is inflated without attaching, then added to the root view by hand.
                View rebuiltView = onCreateView(getActivity().getLayoutInflater(), container, null);
                container.addView(rebuiltView);
                setupViews(rebuiltView);
            }
        } catch (NullPointerException ex) {
        }
    }
}

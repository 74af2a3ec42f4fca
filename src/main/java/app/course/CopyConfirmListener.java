/*
 * Handles the two answers to the dialog that offers to copy a shared favorite. Accepting switches
 * the app to the favorite's language if it is not the stored one, then copies the favorite through
 * the owning SyncTask: directly if favorites are already synced, otherwise after a fresh SyncTask
 * finishes a full sync. Either answer removes the saved favorite id; declining also clears the
 * owner's downloading flag.
 */
package app.course;

import static app.course.SyncTask.getContextRef;
import static app.course.SyncTask.setDownloading;
import static app.course.SyncTask.startCopyTask;

import com.google.firebase.auth.FirebaseUser;

import app.dialog.LoadingDialog2;
import app.dialog.ConfirmDialog;

import app.endgame.InAppNotifier;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import app.progress.CourseRepository;
import app.progress.SubscriptionManager;

import app.model.dashboard.TopicStats;

import app.games.model.RangeInfo;

import org.greenrobot.eventbus.EventBus;

class CopyConfirmListener implements ConfirmDialog.ChoiceListener
{
    private final int languageId;
    private final CourseRepository repository;
    private final FirebaseUser user;
    private final String favoriteId;
    private final SyncTask owner;

    CopyConfirmListener(SyncTask owner, int languageId, CourseRepository repository, FirebaseUser user, String favoriteId)
    {
        this.languageId = languageId;
        this.repository = repository;
        this.user = user;
        this.favoriteId = favoriteId;
        this.owner = owner;
    }

    @Override
    public boolean onPositive()
    {
        // The same dialog is handed to copyCourse and is dismissed only by showCopyDoneDialog,
        // once the copy's own sync reports back.
        final LoadingDialog2 loadingDialog = new LoadingDialog2();
        loadingDialog.show(getContextRef(owner).get());

        // The course-switching steps run only for a language other than the stored one; the result
        // of SubscriptionManager.getInstance is discarded.
        if (AppUtils.getStoredLanguageId(getContextRef(owner).get()) != languageId)
        {
            repository.selectCourse(languageId);
            repository.replaceCourses(languageId);

            SubscriptionManager.getInstance(getContextRef(owner).get());

            new InAppNotifier().checkLanguageNotifications(getContextRef(owner).get(), languageId);

            AppUtils.resetAfterCopy(getContextRef(owner).get());

            EventBus.getDefault().post(new RangeInfo(9));

            EventBus.getDefault().post(new TopicStats(1));

            AppUtils.saveItemCounts(getContextRef(owner).get());
        }

        if (!AppPreferences.isFavoritesSync(getContextRef(owner).get()))
        {
            // An AsyncTask can be executed once, so the full sync needs a new SyncTask, while the
            // copy itself still goes through the owner.
            final SyncTask syncTask = new SyncTask(getContextRef(owner).get());
            syncTask.setCallback((uploading) -> finishCopy(loadingDialog, user, languageId, favoriteId, uploading));
            syncTask.executeSync();
        }
        else
        {
            startCopyTask(owner, loadingDialog, AppUtils.getFirebaseUid(getContextRef(owner).get(), user), languageId, favoriteId);
        }

        // Runs as soon as the copy or sync has been started, not when it ends.
        AppPreferences.removeSavedFavorite(getContextRef(owner).get());

        return false;
    }

    @Override
    public boolean onNegative()
    {
        setDownloading(owner, false);
        AppPreferences.removeSavedFavorite(getContextRef(owner).get());

        return false;
    }

    /**
     * Called from the sync's ResultListener; starts the copy on the owner with the uid
     * AppUtils.getFirebaseUid gives for the user.
     */
    private void finishCopy(LoadingDialog2 loadingDialog, FirebaseUser user, int languageId, String itemId, boolean success)
    {
        startCopyTask(owner, loadingDialog, AppUtils.getFirebaseUid(getContextRef(owner).get(), user), languageId, itemId);
    }
}

/*
 * Answers the dialog shown when the shared favorite's language has no active subscription. Both
 * buttons clear the owner's downloading flag; the positive one drops the saved favorite id, while
 * the negative one keeps it and posts RangeInfo(3).
 */
package app.course;

import static app.course.SyncTask.getContextRef;
import static app.course.SyncTask.setDownloading;

import app.dialog.ConfirmDialog;

import com.norvotix.utils.AppPreferences;

import app.games.model.RangeInfo;

import org.greenrobot.eventbus.EventBus;

class DownloadDialogListener implements ConfirmDialog.ChoiceListener
{
    private final SyncTask owner;

    DownloadDialogListener(SyncTask owner)
    {
        this.owner = owner;
    }

    @Override
    public boolean onPositive()
    {
        setDownloading(owner, false);
        AppPreferences.removeSavedFavorite(getContextRef(owner).get());
        return false;
    }

    @Override
    public boolean onNegative()
    {
        setDownloading(owner, false);
        EventBus.getDefault().post(new RangeInfo(3));
        return false;
    }
}

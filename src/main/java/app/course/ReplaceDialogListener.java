/*
 * Answers the dialog shown when AppUtils.isSubscribed fails at the start of an import. Both
 * buttons clear the owner's downloading flag; the positive one drops the saved favorite id, while
 * the negative one keeps it for a later startDownload and posts RangeInfo(18).
 */
package app.course;

import static app.course.SyncTask.getContextRef;
import static app.course.SyncTask.setDownloading;

import app.dialog.ConfirmDialog;

import com.norvotix.utils.AppPreferences;

import app.games.model.RangeInfo;

import org.greenrobot.eventbus.EventBus;

class ReplaceDialogListener implements ConfirmDialog.ChoiceListener
{
    private final SyncTask owner;

    ReplaceDialogListener(SyncTask owner)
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
        EventBus.getDefault().post(new RangeInfo(18));
        return false;
    }
}

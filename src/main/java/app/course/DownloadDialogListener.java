package app.course;

import static app.course.SyncTask.getContextRef;
import static app.course.SyncTask.setDownloading;

import app.dialog.MessageDialog3;

import com.norvotix.utils.AppPreferences;

import app.games.model.RangeInfo;

import bus.EventBus;

/**
 * Handles the language-unavailable dialog. Both choices free the owner for another import, but
 * only the positive choice drops the saved favorite.
 */
class DownloadDialogListener implements MessageDialog3.ChoiceListener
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
        EventBus.c().l(new RangeInfo(3));
        return false;
    }
}

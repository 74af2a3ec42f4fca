package app.course;

import static app.course.SyncTask.getContextRef;
import static app.course.SyncTask.setDownloading;

import app.dialog.MessageDialog3;

import com.norvotix.utils.AppPreferences;

import app.games.model.RangeInfo;

import bus.EventBus;

/**
 * Handles the subscription-required dialog. The negative choice keeps the saved favorite and posts
 * RangeInfo 18.
 */
class ReplaceDialogListener implements MessageDialog3.ChoiceListener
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
        EventBus.c().l(new RangeInfo(18));
        return false;
    }
}

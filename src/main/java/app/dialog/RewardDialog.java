/*
 * A one-button CardDialog with a title from a string resource and no message. The continue button
 * posts RangeInfo(18) on the default EventBus, and closed forwards to the optional CloseListener.
 */
package app.dialog;

import android.content.Context;

import app.games.model.RangeInfo;
import app.resources.ResourceIds2;

/** Tells that rewards wait to be claimed; continue opens the rewards. */
public class RewardDialog extends CardDialog {
    public interface CloseListener {
        void onClose();
    }

    public CloseListener listener;

    public RewardDialog(Context context) {
        super(context);
    }

    public void setListener(CloseListener listener) {
        this.listener = listener;
    }

    @Override
    CharSequence title() {
        return context.getString(ResourceIds2.moreUnlocked);
    }

    @Override
    CharSequence message() {
        return null;
    }

    @Override
    int[] buttons() {
        // With a single button, onButton posts without checking the index.
        return new int[]{ResourceIds2.continueButton};
    }

    @Override
    void onButton(int index) {
        // 18 opens the rewards
        org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(18));
    }

    @Override
    void closed() {
        if (listener != null) listener.onClose();
    }
}

/*
 * Supplies CardDialog with the locked-level title, text and decline/accept buttons. Accept posts
 * an event on the default EventBus before the card closes. The listener's onClose runs on every
 * close.
 */
package app.dialog;

import android.content.Context;

import app.games.model.RangeInfo;
import app.resources.ResourceIds2;

/** The upsell once the free levels are used up: accept opens the store, decline closes. */
public class CountDialog extends CardDialog {
    public interface CloseListener {
        void onClose();
    }

    public CloseListener listener;

    public CountDialog(Context context) {
        super(context);
    }

    public void setOnCloseListener(CloseListener listener) {
        this.listener = listener;
    }

    /**
     * Only forwards to showDialog.
     */
    public void showCount(boolean animated) {
        showDialog(animated);
    }

    @Override
    CharSequence title() {
        return context.getString(ResourceIds2.lockedLevelTitle);
    }

    @Override
    CharSequence message() {
        return context.getString(ResourceIds2.lockedLevelText);
    }

    @Override
    int[] buttons() {
        // Index 0 is decline and index 1 is accept, which is the index onButton checks.
        return new int[]{ResourceIds2.lockedLevelDecline, ResourceIds2.lockedLevelAccept};
    }

    @Override
    void onButton(int index) {
        // 3 opens the store tab
        if (index == 1) org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(3));
    }

    @Override
    void closed() {
        // Also runs after accept, because the card closes after every button.
        if (listener != null) listener.onClose();
    }
}

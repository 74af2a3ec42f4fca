package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import app.resources.ResourceIdsBatch;

/**
 * A prompt of the promo queue drawn as a card: title, message and buttons. A button runs its action
 * and closes the card; every way of closing (button, back, outside tap) reports once to closed().
 */
abstract class CardDialog extends BaseDialog {
    public Context context;
    public boolean cancelable = true;

    CardDialog(Context context) {
        this.context = context;
    }

    abstract CharSequence title();

    abstract CharSequence message();

    /** String ids of the buttons, in order. */
    abstract int[] buttons();

    /** The button at this index was tapped; the card closes after it. */
    void onButton(int index) {
    }

    abstract void closed();

    public void showDialog(boolean animated) {
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) return;
        if (dialog != null && dialog.isShowing()) closeQuietly();
        dialog = new Dialog(context, ResourceIdsBatch.dialog_theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int[] ids = buttons();
        TextView[] views = new TextView[ids.length];
        for (int i = 0; i < ids.length; i++) {
            final int index = i;
            views[i] = textButton(context, context.getString(ids[i]));
            views[i].setOnClickListener(v -> {
                onButton(index);
                dismissAnimated();
            });
        }
        dialog.setContentView(buildCard(context, title(), message(), views));
        setupWindow();
        dialog.setCancelable(cancelable);
        dialog.setOnDismissListener(d -> closed());
        if (animated) showAnimated();
        else dialog.show();
    }

    private void closeQuietly() {
        dialog.setOnDismissListener(null);
        dialog.dismiss();
    }

    /** A hook that closes the card without reporting it and shows it again, e.g. after a configuration change. */
    public DismissListener createRecreateCallback() {
        return () -> {
            if (dialog != null && dialog.isShowing()) closeQuietly();
            showDialog(false);
        };
    }

    /** A hook that closes the card, reporting it like any other close. */
    public DismissListener createCloseListener() {
        return this::dismissAnimated;
    }
}

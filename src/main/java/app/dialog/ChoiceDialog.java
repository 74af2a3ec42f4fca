/*
 * Supplies CardDialog with a title, a message that carries the trial price, and two buttons.
 * CardDialog builds the card, calls onButton before closing it, and calls closed once afterwards.
 * Every show first calls a preference helper about when the trial dialog was shown.
 */
package app.dialog;

import android.content.Context;

import app.games.model.RangeInfo;
import app.progress.SubscriptionManager;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.StringIds;

/** The trial offer: accept opens the store, skip declines; every close then reports onDismiss. */
public class ChoiceDialog extends CardDialog {
    public interface ChoiceCallback {
        boolean onAccept();

        boolean onSkip();

        boolean onDismiss();
    }

    public ChoiceCallback callback;

    public ChoiceDialog(Context context) {
        super(context);
    }

    public void setCallback(ChoiceCallback callback) {
        this.callback = callback;
    }

    @Override
    public void showDialog(boolean animated) {
        com.norvotix.utils.AppPreferences.setTrialDialogShowedTimeIfUnset(context);
        super.showDialog(animated);
    }

    @Override
    CharSequence title() {
        return context.getString(StringIds.specialOfferTitle);
    }

    @Override
    CharSequence message() {
        // Formats the price of the yearly 7-day trial offer of one fixed subscription product into
        // the description text.
        return context.getString(ResourceIds2.free_trial_description, SubscriptionManager.getInstance(context).getProductDetails("com.fel.one.subscription").getYearlyTrial7Offer().getFormattedPrice());
    }

    @Override
    int[] buttons() {
        // Index 0 is cancel and index 1 is continue. onButton depends on this order.
        return new int[]{ResourceIds.cancel, ResourceIds2.continueButton};
    }

    @Override
    void onButton(int index) {
        // Without a callback the buttons still close the card, but nothing is posted, so the store
        // tab does not open.
        if (callback == null) return;
        // Any index other than 1 counts as a skip.
        if (index == 1) {
            callback.onAccept();
            // 3 opens the store tab
            org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(3));
        } else {
            callback.onSkip();
        }
    }

    @Override
    void closed() {
        // Runs after onAccept or onSkip, because the card closes after its button action.
        if (callback != null) callback.onDismiss();
    }
}

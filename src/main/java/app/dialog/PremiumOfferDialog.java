/*
 * A CardDialog whose title, message and two buttons come from string resources; the base class
 * builds and shows the card from these hooks. showOffer and createRefreshListener only pass
 * through to showDialog and createRecreateCallback. Pressing the second button posts RangeInfo(3)
 * on the default EventBus, and closed forwards to the PremiumListener.
 */
package app.dialog;

import android.content.Context;

import app.games.model.RangeInfo;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.StringIds;

/** The hot offer: the premium button opens the store; any close reports to the purchase listener. */
public class PremiumOfferDialog extends CardDialog {
    public interface PremiumListener {
        boolean onPremiumAction();
    }

    public PremiumListener listener;

    public PremiumOfferDialog(Context context) {
        super(context);
    }

    public void setOnPurchaseListener(PremiumListener listener) {
        this.listener = listener;
    }

    public void showOffer(boolean animated) {
        showDialog(animated);
    }

    public DismissListener createRefreshListener() {
        return createRecreateCallback();
    }

    @Override
    CharSequence title() {
        return context.getString(StringIds.specialOfferTitle);
    }

    @Override
    CharSequence message() {
        return context.getString(StringIds.trialOfferSubtitle);
    }

    @Override
    int[] buttons() {
        // The order matters: index 0 is cancel and index 1 is the premium button that onButton
        // checks for.
        return new int[]{ResourceIds.cancel, ResourceIds2.premiumTitle};
    }

    @Override
    void onButton(int index) {
        // 3 opens the store tab
        if (index == 1) org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(3));
    }

    @Override
    void closed() {
        // This runs whichever way the dialog closes. The boolean that the listener returns is not
        // used.
        if (listener != null) listener.onPremiumAction();
    }
}

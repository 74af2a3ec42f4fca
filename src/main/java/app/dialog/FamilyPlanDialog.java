/*
 * Builds a card with one price row per plan, a family check box and a cancel button, all placed
 * above the button row. Tapping a row passes that plan's offer to onPurchase and leaves the card
 * open. Toggling the box closes the card, reports an offer, and rebuilds the card with the
 * matching offers. onClose fires only when the dialog that closes is still the current one, so the
 * rebuild reports no close.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsBatch;

import com.norvotix.utils.PurchaseInfo;

import java.util.ArrayList;

import model3.Setting;

/**
 * Lets the user pick the single or the family plan before buying: a row per plan with its
 * yearly price (the 7-day trial offer while "family" is ticked), and the family tick itself.
 */
public class FamilyPlanDialog extends BaseDialog
{
    public interface FamilyPlanListener
    {
        void onPurchase(PurchaseInfo.SubscriptionOffer selectedOffer);

        void onPackToggled(PurchaseInfo.SubscriptionOffer selectedOffer, boolean familyPlan);

        void onClose();
    }

    public final Activity activity;
    /**
     * A raw list whose items are cast to Setting. The toggle reads its last item as the family
     * plan.
     */
    public final ArrayList plans;
    public final FamilyPlanListener listener;

    public FamilyPlanDialog(Activity activity, ArrayList plans, FamilyPlanListener listener)
    {
        this.activity = activity;
        this.plans = plans;
        this.listener = listener;
    }

    /**
     * True picks the yearly 7-day trial offer and false the plain yearly offer.
     */
    private PurchaseInfo.SubscriptionOffer offerOf(Setting plan, boolean family)
    {
        return family ? plan.getConfig().getYearlyTrial7Offer() : plan.getConfig().getYearlyOffer();
    }

    public void showDialog(boolean animated, boolean family)
    {
        // An empty or null list shows nothing, which also keeps plans.get(size - 1) in the toggle
        // in range.
        if (activity == null || activity.isFinishing() || plans == null || plans.isEmpty()) return;
        TextView close = textButton(activity, activity.getString(android.R.string.cancel));
        LinearLayout card = buildCard(activity, activity.getString(ResourceIds2.familyPlanTitle), null, close);
        for (Object item : plans)
        {
            Setting plan = (Setting) item;
            PurchaseInfo.SubscriptionOffer offer = offerOf(plan, family);
            TextView row = textButton(activity, offer.getFormattedPrice());
            row.setOnClickListener(v -> {
                if (listener != null) listener.onPurchase(offer);
            });
            // Inserted before the button row, so the rows follow the title in list order.
            card.addView(row, card.getChildCount() - 1);
        }
        CheckBox familyBox = new CheckBox(activity);
        familyBox.setText(ResourceIds2.planBadgeFamily);
        familyBox.setChecked(family);
        familyBox.setOnCheckedChangeListener((b, checked) -> {
            // The old card starts fading first; its dismiss lands after the new one is built.
            dismissDialog();
            // The last plan is the family one; it is shown again with the matching offers.
            if (listener != null) listener.onPackToggled(offerOf((Setting) plans.get(plans.size() - 1), checked), checked);
            // Rebuilt without animation, with the box showing the new state.
            showDialog(false, checked);
        });
        card.addView(familyBox, card.getChildCount() - 1);
        dialog = new Dialog(activity, ResourceIdsBatch.dialog_theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(card);
        setupWindow();
        // Captured per build, so each dismiss listener can tell whether its own dialog is still
        // the one in the field.
        final Dialog shown = dialog;
        dialog.setOnDismissListener(d -> {
            // After a toggle the field already holds the new dialog, so the old card's close is
            // not reported.
            if (shown == dialog && listener != null) listener.onClose();
        });
        close.setOnClickListener(v -> dismissDialog());
        if (animated) showAnimated();
        else dialog.show();
    }

    public void dismissDialog()
    {
        dismissAnimated();
    }
}

/*
 * Shows a card that lists each product's name and one-time formatted price as tappable text, with
 * a cancel button at the end. showStep records the step, builds the card, inserts one item per
 * product above the last child and shows the dialog animated. A tap on a pack sets selected,
 * closes the dialog and passes that product to onPackSelected. The dismiss listener calls
 * onDismissed only while no pack has been chosen.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsBatch;

import com.norvotix.utils.PurchaseInfo;

import java.util.ArrayList;

/**
 * Lists the hint packs with their prices; choosing one hands it to the listener for purchase.
 * The step shown is kept so that the dialog can be shown again after a configuration change.
 */
public class PackListDialog extends BaseDialog
{
    public interface PackListener
    {
        boolean onPackSelected(PurchaseInfo purchaseInfo);

        boolean onDismissed();
    }

    public final Context context;
    public final ArrayList<PurchaseInfo> products;
    public PackListener listener;
    /**
     * step is stored before the context check, so getState returns the last requested step even
     * when nothing could be shown.
     */
    public int step = 1;
    /**
     * A pack tap sets this flag, and the dismiss listener reads it to tell a pack choice from a
     * plain close.
     */
    public boolean selected;

    public PackListDialog(Context context, ArrayList products, boolean signedIn)
    {
        this.context = context;
        this.products = products;
    }

    public void setListener(PackListener listener)
    {
        this.listener = listener;
    }

    public int getState()
    {
        return step;
    }

    public void showStep(int step)
    {
        this.step = step;
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) return;
        TextView close = textButton(context, context.getString(android.R.string.cancel));
        LinearLayout card = buildCard(context, context.getString(ResourceIds2.packListTitle), null, close);
        for (final PurchaseInfo pack : products)
        {
            // optString yields an empty name when the product JSON has no "name" key.
            TextView item = textButton(context, pack.json.optString("name") + "  " + pack.getOneTimeOffer().getFormattedPrice());
            item.setOnClickListener(v -> {
                selected = true;
                dismissAnimated();
                if (listener != null) listener.onPackSelected(pack);
            });
            // Inserting at childCount - 1 keeps the card's last child at the end and the packs in
            // product order. For example, [title, close] becomes [title, pack1, close] and then
            // [title, pack1, pack2, close].
            card.addView(item, card.getChildCount() - 1);
        }
        dialog = new Dialog(context, ResourceIdsBatch.dialog_theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(card);
        setupWindow();
        // This runs on every dismissal, including the one that a pack tap starts, which is why
        // selected is checked.
        dialog.setOnDismissListener(d -> {
            if (!selected && listener != null) listener.onDismissed();
        });
        close.setOnClickListener(v -> dismissAnimated());
        showAnimated();
    }
}

/*
 * Reads a full-price offer and a discounted offer, either from otherItems in mode 1 or from the
 * one-time offers of items in any other mode. It shows the full price struck through next to the
 * discounted one, and puts the discount percent in the title. Buy fades the card out and starts
 * billing for the discounted entry. The setters must come before show, and the list for the chosen
 * mode needs at least two entries.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.Window;
import android.widget.TextView;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsBatch;

import com.norvotix.utils.BillingManager2;
import com.norvotix.utils.PurchaseInfo;

import java.util.ArrayList;

/**
 * Offers a discounted plan against its full price: mode 1 compares two subscription offers, mode
 * 2 two lifetime products. Item 0 is the full price, item 1 the discounted one that Buy purchases.
 */
public class ModeDialog extends BaseDialog
{
    public final Activity activity;
    public int mode;
    public ArrayList<PurchaseInfo.SubscriptionOffer> otherItems;
    public ArrayList<PurchaseInfo> items;

    public ModeDialog(Activity activity)
    {
        this.activity = activity;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public void setOtherItems(ArrayList<PurchaseInfo.SubscriptionOffer> otherItems)
    {
        this.otherItems = otherItems;
    }

    public void setItems(ArrayList items)
    {
        this.items = items;
    }

    public void show(boolean cancelable)
    {
        if (activity == null || activity.isFinishing()) return;
        // Any mode other than 1 reads items, so an unset mode of 0 behaves like mode 2.
        PurchaseInfo.SubscriptionOffer full = mode == 1 ? otherItems.get(0) : items.get(0).getOneTimeOffer();
        PurchaseInfo.SubscriptionOffer offer = mode == 1 ? otherItems.get(1) : items.get(1).getOneTimeOffer();

        SpannableStringBuilder prices = new SpannableStringBuilder(full.getFormattedPrice());
        // The span covers only the full price. SPAN_EXCLUSIVE_EXCLUSIVE does not stretch over
        // appended text, so "9.99  4.99" strikes only "9.99".
        prices.setSpan(new StrikethroughSpan(), 0, prices.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        prices.append("  ").append(offer.getFormattedPrice());

        TextView close = textButton(activity, activity.getString(android.R.string.cancel));
        TextView buy = textButton(activity, activity.getString(ResourceIds2.modeDialogBuy));
        dialog = new Dialog(activity, ResourceIdsBatch.dialog_theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(buildCard(activity, activity.getString(ResourceIds2.modeDialogTitle, offer.getDiscountPercent()), prices, close, buy));
        // Set before setupWindow and show. When false, back and outside taps leave the card open.
        dialog.setCancelable(cancelable);
        setupWindow();
        close.setOnClickListener(v -> dismissAnimated());
        buy.setOnClickListener(v -> {
            // The card starts closing before billing launches; the billing call does not wait for
            // the fade.
            dismissAnimated();
            // Mode 1 buys the subscription offer itself. Other modes pass the whole second product
            // to the in-app flow.
            if (mode == 1)
                BillingManager2.getInstance(activity).signInAndLaunchSubscription(activity, offer);
            else
                BillingManager2.getInstance(activity).signInAndLaunchInApp(activity, items.get(1));
        });
        showAnimated();
    }
}

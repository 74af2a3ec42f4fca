package base;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import app.dialog.MessageDialog2;

import events2.NavigationEvent;

import logging.Logger;

import org.greenrobot.eventbus.EventBus;

/**
 * The root of the app's activities: what every screen can report (content chosen, screens shown,
 * purchases made) and the notice about a subscription whose payment failed.
 */
public class BaseActivity extends AppCompatActivity
{
    public void logSelectContent(int itemType, String topicName, String lessonName, String gameName)
    {
        Logger.getInstance().log("select_content " + itemType + " " + topicName + " / " + lessonName + " / " + gameName);
    }

    public void onScreenShown()
    {
        Logger.getInstance().log("screen_view " + getClass().getSimpleName());
    }

    /** A purchase went through: screens that depend on the subscription refresh. */
    public void onPurchaseCompleted()
    {
        Logger.getInstance().log("purchase_completed " + getClass().getSimpleName());
        EventBus.getDefault().post(new NavigationEvent(NavigationEvent.STATUS_UPDATE));
    }

    /** Tells that the payment of the subscription failed; closing it opens the store's subscription page to fix it. */
    public void showPaymentIssue(final String productId)
    {
        MessageDialog2 dialog = new MessageDialog2();
        dialog.setOnCancelListener(() -> {
            try
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + productId + "&package=" + getPackageName())));
            }
            catch (android.content.ActivityNotFoundException ignored)
            {
                // No store or browser on the device.
            }
        });
        dialog.showDetailMessage(this, text("payment_issue_title"), text("payment_issue_message"), getString(android.R.string.ok));
    }

    private String text(String name)
    {
        int id = getResources().getIdentifier(name, "string", getPackageName());
        return id == 0 ? "" : getString(id);
    }
}

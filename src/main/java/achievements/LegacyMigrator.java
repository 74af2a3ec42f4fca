package achievements;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import app.dialog.MessageDialog2;
import app.progress.EarningsStore;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

/**
 * Users of the older app and referrals. The migration records once which legacy notice a user
 * of the old app gets (tier 2 unsubscribed, 4 subscribed, 5 with old data still to upload); a
 * referral stores who invited the user and credits the reward in flowers once, then calls back.
 */
public class LegacyMigrator
{
    public static final String PREFS = "legacy_referral";

    private ReferralCallback callback;

    private static SharedPreferences prefs(Context context)
    {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void migrate(Context context)
    {
        SharedPreferences p = prefs(context);
        if (p.getBoolean("migrated", false)) return;
        int tier = -1;
        if (AppUtils.isLegacyUser(context))
            tier = AppPreferences.isNeedToUploadOldAppData(context) ? 5 : AppUtils.isSubscribed(context) ? 4 : 2;
        p.edit().putBoolean("migrated", true).putInt("tier", tier).apply();
    }

    public int getLegacyTier(Context context)
    {
        SharedPreferences p = prefs(context);
        return p.getBoolean("tier_shown", false) ? -1 : p.getInt("tier", -1);
    }

    public void markLegacyShown(Context context)
    {
        prefs(context).edit().putBoolean("tier_shown", true).apply();
    }

    /** A signed-in user of the old app is told once that the progress is now in the account. */
    public boolean shouldShowSignInLegacy(Context context)
    {
        return AppUtils.isLegacyUser(context) && !prefs(context).getBoolean("signin_shown", false)
                && prefs(context).edit().putBoolean("signin_shown", true).commit();
    }

    /** A user of the old app who is not signed in is asked once to sign in to keep the progress. */
    public boolean shouldShowLegacyDialog(Context context)
    {
        return AppUtils.isLegacyUser(context) && !prefs(context).getBoolean("legacy_dialog_shown", false)
                && prefs(context).edit().putBoolean("legacy_dialog_shown", true).commit();
    }

    public void setCallback(ReferralCallback callback)
    {
        this.callback = callback;
    }

    public void setReferralCallback(ReferralCallback callback)
    {
        this.callback = callback;
    }

    public boolean hasReferral(Context context)
    {
        return prefs(context).getString("referrer", null) != null;
    }

    public void resetReferral(Context context)
    {
        prefs(context).edit().remove("referrer").remove("pending").apply();
    }

    public void saveReferrerId(Context context, String uid)
    {
        prefs(context).edit().putString("referrer", uid).putBoolean("pending", true).apply();
    }

    public boolean hasPendingReferral(Context context)
    {
        return prefs(context).getBoolean("pending", false) && hasReferral(context);
    }

    public String getReferralData(Context context)
    {
        return prefs(context).getString("referrer", null);
    }

    /** Credits the reward for being referred by uid once; the callback follows on the main thread. */
    public void recordReferral(Context context, String uid, String reward)
    {
        SharedPreferences p = prefs(context);
        if (uid == null || p.getString("credited", null) != null) return;
        int flowers;
        try
        {
            flowers = Integer.parseInt(reward.trim());
        }
        catch (RuntimeException e)
        {
            flowers = 0;
        }
        new EarningsStore().addFlowers(context, flowers);
        p.edit().putString("referrer", uid).putString("credited", uid).putBoolean("pending", false).apply();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) callback.onSuccess();
        });
    }

    public void applyReferral(Context context, String uid, String reward)
    {
        recordReferral(context, uid, reward);
    }

    public void showReferralError(Context context, int errorCode)
    {
        new MessageDialog2().showMessage(context, context.getString(android.R.string.dialog_alert_title), "Error " + errorCode);
    }

    public void shareReferralLink(Context context, String uid, boolean chooser)
    {
        share(context, AppUtils.getInviteLink(context, uid), chooser);
    }

    public void share(Context context, String link, boolean chooser)
    {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
        try
        {
            context.startActivity(chooser ? Intent.createChooser(intent, null) : intent);
        }
        catch (ActivityNotFoundException ignored)
        {
            // Nothing on the device can share text.
        }
    }

    public interface ReferralCallback
    {
        void onSuccess();
    }
}

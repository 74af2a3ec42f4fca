/*
 * Shows an achievement's promo in a themed, title-less dialog with an icon, a name, formatted text
 * and a share button. showPromo stores the context, fragment manager and item in fields, builds a
 * new Dialog on each call and fills the views according to whether the item is claimed.
 * createRelaunchCallback reuses those stored fields to rebuild the promo, so showPromo must have
 * run first. The context must be an Activity, because it is cast before anything is shown, and the
 * promo is always shown with animation.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import achievements.AlphaTouchListener;
import achievements.AchievementManager.AchievementItem;

import androidx.fragment.app.FragmentManager;

import app.endgame.ShareDialogFragment;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIdsBatch;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.widgets.textview.TextViewCustom;

public class PromoDialog extends BaseDialog {

    public static abstract class PromoDataSource {
    }

    public Context context;
    public FragmentManager fragmentManager;
    public AchievementItem promoInfo;


    /**
     * Relaunches only when the dialog is on screen: it is dismissed and, unless the activity is
     * finishing, shown again through showPromo with the same item and fragment manager. A dialog
     * that is not showing is left alone.
     */
    public DismissListener createRelaunchCallback() {
        return new DismissListener() {
            @Override
            public void onDismiss() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();

                    if (!((Activity) context).isFinishing()) {
                        dialog = new Dialog(context, ResourceIdsBatch.dialogTheme);

                        showPromo(context, fragmentManager, promoInfo);
                    }
                }
            }
        };
    }

    public void showPromo(final Context context, final FragmentManager fragmentManager, final AchievementItem promoInfo) {
        if (!((Activity) context).isFinishing()) {
            this.context = context;
            this.promoInfo = promoInfo;
            this.fragmentManager = fragmentManager;

            dialog = new Dialog(context, ResourceIdsBatch.dialogTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(ResourceIdsMain.promoDialogLayout);

            setupWindow();

            final ImageView image = dialog.findViewById(ViewIds.promoImage);
            final TextViewCustom title = dialog.findViewById(ViewIds.promoTitle);
            final TextViewCustom description = dialog.findViewById(ViewIds.promoDescription);
            final View share = dialog.findViewById(ViewIds.shareButton);

            // With a bitmap, a claimed item shows it untinted on the claimed background. An
            // unclaimed item is painted as a flat shape in the locked tint, because SRC_IN keeps
            // only the icon's opaque pixels. Without a bitmap, a placeholder is chosen by claimed
            // state.
            Bitmap bmp = promoInfo.loadUnlockedIcon(context);
            if (bmp != null) {
                image.setImageBitmap(bmp);
                if (promoInfo.isClaimed) {
                    image.clearColorFilter();
                    image.setBackground(androidx.core.content.ContextCompat.getDrawable(context, ResourceIds.claimedIconBackground));
                } else {
                    image.setBackground(null);
                    image.setColorFilter(androidx.core.content.ContextCompat.getColor(context, ColorRes.lockedIconTint), PorterDuff.Mode.SRC_IN);
                }
            } else {
                image.setImageResource(promoInfo.isClaimed ? ResourceIds.claimedIconPlaceholder : ResourceIds.lockedIconPlaceholder);
            }

            String name = promoInfo.name;
            // Claimed items show description and others show title. The chosen text is a format
            // string with value as its only argument, so "Win %s games" with value 5 gives "Win 5
            // games".
            String desc = promoInfo.isClaimed ? promoInfo.description : promoInfo.title;
            String body = String.format(desc, promoInfo.value);

            title.setText(name);
            description.setTextHtml(body);
            // Sharing needs both a claimed item and a loaded bitmap; otherwise the button takes no
            // space.
            share.setVisibility(promoInfo.isClaimed && bmp != null ? View.VISIBLE : View.GONE);

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling needs no further handling.
                }
            });

            new AlphaTouchListener(share, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    new ShareDialogFragment().showAchievementShare(fragmentManager, 37, promoInfo);

                    return false;
                }
            });

            showAnimated();
        }
    }

}

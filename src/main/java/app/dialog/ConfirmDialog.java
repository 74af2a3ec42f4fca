/*
 * Builds and shows a two-button confirmation dialog in several layouts, keeping the last texts,
 * image and variant in public fields so the dialog can rebuild itself. Each show variant funnels
 * into showFull. showFull picks a layout, styles the buttons by cancelable, fills the views and
 * wires button touches and a dismiss listener to the ListenerHolder slots. Listeners should be
 * registered through setChoiceListeners, setActionListener or setCallbacks before showing.
 * recreate and the listener from createRecreateAction discard the current Dialog and replay the
 * stored values through showByType. actionTaken is shared by the button handlers and the dismiss
 * listener, so a press suppresses the fallback callbacks.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import achievements.AlphaTouchListener;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsBatch;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

public class ConfirmDialog extends BaseDialog
{
    /**
     * Created lazily by ensureListeners and null until a listener setter runs, which is why every
     * callback site checks it for null before reading a slot.
     */
    public ListenerHolder listeners;
    /**
     * Kept so a replacement Dialog can be built later; showFull displays anything only when this
     * is an Activity that is not finishing.
     */
    public Context context;
    public int type = -1;

    /**
     * Start empty and are overwritten by each showFull call, possibly with null; showByType
     * replays them unchanged, so a rebuilt dialog shows the same content.
     */
    public String title = "";
    public String message = "";
    public String detail = "";
    public String leftText = "";
    public String rightText = "";
    public boolean cancelable = true;
    /**
     * -1 means no image: showFull then leaves the image view alone and never chooses the landscape
     * layout.
     */
    public int imageRes = -1;

    public ConfirmDialog(Context context)
    {
        // Created up front so showFull can fill it directly; rebuilds use a fresh Dialog with the
        // same theme instead of reusing a dismissed one.
        dialog = new Dialog(context, ResourceIdsBatch.dialog_theme);
        this.context = context;
    }

    /**
     * The returned listener swaps in a new Dialog and replays the stored content when it fires;
     * recreate does the same but leaves the Activity check to showFull.
     */
    public DismissListener createRecreateAction()
    {
        return new DismissListener()
        {
            @Override
            public void onDismiss()
            {
                // The old dialog's dismiss listener is detached first, so no callback reports a
                // choice that was not made.
                if(dialog != null && dialog.isShowing())
                {
                    dialog.setOnDismissListener(null);
                    dialog.dismiss();
                }

                // This replaces the dialog only while the activity is alive, and only for an
                // Activity context.
                if(context instanceof Activity && !((Activity) context).isFinishing())
                {
                    dialog = new Dialog(context, ResourceIdsBatch.dialog_theme);
                    showByType();
                }
            }
        };
    }

    public void recreate()
    {
        // The existing dismiss listener is detached first, so dismissing here neither clears the
        // priority flag nor invokes listeners for a choice that was not made.
        if(dialog != null && context != null)
        {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = new Dialog(context, ResourceIdsBatch.dialog_theme);
            showByType();
        }
    }

    /**
     * Overwrites both choice slots on each call, while the action slot set by setActionListener is
     * kept.
     */
    public void setChoiceListeners(final ChoiceListener listeners)
    {
        ensureListeners();

        // The same ChoiceListener fills both slots. The left button, which holds the first word
        // (leftText), calls onPositive on the negative slot and then the action listener; the
        // right button calls onNegative on the positive slot.
        ListenerHolder.setPositive(this.listeners, listeners);
        ListenerHolder.setNegative(this.listeners, listeners);
    }

    public void setActionListener(final ActionListener listeners)
    {
        ensureListeners();

        // this.listeners is needed because the parameter shares the field's name; only the action
        // slot changes.
        ListenerHolder.setDismiss(this.listeners, listeners);
    }

    /**
     * Passes a null detail, so the detail view is never made visible for this variant.
     */
    public void showSimple(final String title, final String message, final String leftText, final String rightText, final boolean cancelable)
    {
        this.type = 1;
        this.showWithSubtitle(title, message, null, leftText, rightText, cancelable);
    }

    public void showWithSubtitle(final String title, final String message, final String detail, final String leftText, final String rightText, final boolean cancelable)
    {
        this.type = 3;
        this.showFull(title, message, detail, leftText, rightText, cancelable, -1);
    }


    public boolean actionTaken = false;

    /**
     * Every argument is stored before the Activity check, so a later rebuild can replay them even
     * if this call shows nothing.
     */
    public void showFull(final String title, final String message, final String detail, final String leftText, final String rightText, final boolean cancelable, final int imageRes)
    {
        this.type = 4;

        this.title = title;
        this.message = message;
        this.detail = detail;
        this.leftText = leftText;
        this.rightText = rightText;
        this.cancelable = cancelable;
        this.imageRes = imageRes;

        if(context instanceof Activity && !((Activity) context).isFinishing())
        {
            // The platform requires window features to be requested before content is set, so this
            // must precede setContentView on the fresh Dialog.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            int res = ResourceIdsMain.dialog_confirm;
            // Promo style always wins. Otherwise, landscape together with an image picks the
            // landscape layout, and anything else gets the standard one. Example: portrait with an
            // image still gets dialog_confirm.
            if(promptStyle)
            {
                res = ResourceIdsMain.dialog_promo;
            }
            else if(AppUtils.getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE && imageRes!=-1)
            {
                res = ResourceIdsMain.dialog_confirm_landscape;
            }

            dialog.setContentView(res);

            // Installed again on every showFull, so each new Dialog carries its own listener;
            // recreate detaches the old one before dismissing.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    // Runs on every dismissal, before and regardless of the actionTaken check.
                    AppPreferences.setDialogPriorityState(context, false);

                    // actionTaken is never reset to false, so after a button press, later
                    // dismissals, including those from recreate, fire no callbacks. Without an
                    // action, a cancelable dialog reports the right button's choice (onNegative)
                    // and a non-cancelable one the left button's (onPositive) plus the dismiss action.
                    if(!actionTaken )
                    {
                        if (cancelable)
                        {
                            if(listeners!=null && ListenerHolder.getPositive(listeners)!=null)
                            {
                                ListenerHolder.getPositive(listeners).onNegative();
                            }
                        }
                        else
                        {
                            if(listeners!=null && ListenerHolder.getNegative(listeners)!=null)
                            {
                                ListenerHolder.getNegative(listeners).onPositive();
                            }
                            if(listeners!=null && ListenerHolder.getDismiss(listeners)!=null)
                            {
                                ListenerHolder.getDismiss(listeners).onAction();
                            }
                        }
                   }
                }
            });

            setupWindow();

            if(imageRes != -1)
            {
                // Unlike the text views, the image view is not null-checked, so any layout used
                // with an image must contain confirm_image.
                ImageView imageView = dialog.findViewById(ViewIds.confirm_image);
                imageView.setImageResource(imageRes);
                imageView.setVisibility(View.VISIBLE);
            }

            final TextViewCustom title_tv = dialog.findViewById(ViewIds.confirm_title);
            final TextViewCustom message_tv = dialog.findViewById(ViewIds.confirm_message);
            final TextViewCustom detail_tv = dialog.findViewById(ViewIds.confirm_detail);
            final LinearLayout leftPart = dialog.findViewById(ViewIds.confirm_left_button);
            final TextView leftTextView = (TextViewCustom) dialog.findViewById(ViewIds.confirm_left_text);
            final LinearLayout rightPart = dialog.findViewById(ViewIds.confirm_right_button);
            final TextView rightTextView = (TextViewCustom) dialog.findViewById(ViewIds.confirm_right_text);

            // A cancelable dialog highlights the left button and leaves the right one plain; a
            // non-cancelable one does the reverse. The promo layout keeps its own styling.
            if(!promptStyle)
            {
                if (cancelable)
                {
                    leftPart.setBackground(ContextCompat.getDrawable(context, ResourceIds.button_highlighted_background));
                    leftTextView.setTextColor(ContextCompat.getColor(context, ColorRes.button_highlighted_text));

                    rightPart.setBackground(ContextCompat.getDrawable(context, ResourceIds.button_plain_background));
                    rightTextView.setTextColor(ContextCompat.getColor(context, ColorRes.button_plain_text));
                }
                else
                {
                    leftPart.setBackground(ContextCompat.getDrawable(context, ResourceIds.button_plain_background));
                    leftTextView.setTextColor(ContextCompat.getColor(context, ColorRes.button_plain_text));

                    rightPart.setBackground(ContextCompat.getDrawable(context, ResourceIds.button_highlighted_background));
                    rightTextView.setTextColor(ContextCompat.getColor(context, ColorRes.button_highlighted_text));
                }
            }

            if (title_tv != null)
            {
                // A null or empty title hides the title view; showPromo and an unresolved text()
                // name both rely on this.
                if (title != null && !title.isEmpty())
                {
                    title_tv.setText(title);
                }
                else
                {
                    title_tv.setVisibility(View.GONE);
                }
            }

            if (message_tv != null)
            {
                message_tv.setTextHtml(message);
            }

            // The detail view is made visible only for a non-null detail.
            if (detail_tv != null && detail != null)
            {
                detail_tv.setVisibility(View.VISIBLE);
                detail_tv.setText(detail);
            }

            if (leftTextView != null && leftText != null)
            {
                leftTextView.setText(leftText);
            }

            if (rightTextView != null && rightText != null)
            {
                rightTextView.setText(rightText);
            }

            // The right button marks the action as taken before dismissing, so the dismiss
            // listener sends no second choice, then calls onNegative on the positive slot.
            new AlphaTouchListener(rightPart, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
            {
                @Override
                public boolean onTouched(View view)
                {
                    actionTaken = true;
                    dismissAnimated();

                    if(listeners!=null && ListenerHolder.getPositive(listeners)!=null)
                    {
                        ListenerHolder.getPositive(listeners).onNegative();
                    }
                    return false;
                }
            });

            // The left button uses the same guard, then calls onPositive on the negative slot
            // followed by the action listener. This is the same pair an unanswered non-cancelable
            // dismissal sends.
            new AlphaTouchListener(leftPart, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
            {
                @Override
                public boolean onTouched(View view)
                {
                    actionTaken = true;
                    dismissAnimated();

                    if(listeners!=null && ListenerHolder.getNegative(listeners)!=null)
                    {
                        ListenerHolder.getNegative(listeners).onPositive();
                    }

                    if(listeners!=null && ListenerHolder.getDismiss(listeners)!=null)
                    {
                        ListenerHolder.getDismiss(listeners).onAction();
                    }

                    return false;
                }
            });

            //show dialog
            showAnimated();
        }
    }

    public void showWithImage(final String title, final String message, final String leftText, final String rightText, final boolean cancelable, int imageRes)
    {
        this.type = 2;
        this.showFull(title, message, null, leftText, rightText, cancelable, imageRes);
    }

    /**
     * Returns the same holder on later calls, so the listener setters can run in either order
     * without losing an earlier slot.
     */
    public ListenerHolder ensureListeners()
    {
        if (listeners == null)
        {
            listeners = new ListenerHolder();
        }
        return listeners;
    }

    /**
     * Set only by showPromo and never cleared in this class, so later shows and rebuilds of this
     * instance keep the promo layout and skip button styling.
     */
    public boolean promptStyle = false;
    public void showPromo()
    {
        promptStyle = true;
        // The promo passes no title (null hides the title view), is cancelable and shows the promo
        // image. Its message comes from a string resource that takes one format argument.
        showFull(null, context.getResources().getString(ResourceIds2.promo_message, "2"), null, context.getResources().getString(ResourceIds2.promo_left_button), context.getResources().getString(ResourceIds2.promo_right_button), true, ResourceIds.promo_image);
    }

    // Shows the dialog again with the last used variant and values
    private void showByType()
    {
        // Values outside 1 to 4, including the initial -1, match no case, so a rebuild before any
        // show displays nothing.
        switch (type)
        {
            case 1:
                showSimple(title, message, leftText, rightText, cancelable);
                break;
            case 2:
                showWithImage(title, message, leftText, rightText, cancelable, imageRes);
                break;
            case 3:
                showWithSubtitle(title,  message, detail, leftText, rightText, cancelable);
                break;
            case 4:
                showFull(title, message, detail, leftText, rightText, cancelable, imageRes);
                break;
        }
    }

    /**
     * Each static accessor dereferences its holder, so callers either check listeners for null or
     * obtain it from ensureListeners first.
     */
    public static class ListenerHolder
    {
        public ChoiceListener positive;
        public ChoiceListener negative;
        public ActionListener dismiss;

        public static ChoiceListener getPositive(ListenerHolder holder)
        {
            return holder.positive;
        }

        public static ChoiceListener getNegative(ListenerHolder holder)
        {
            return holder.negative;
        }

        public static ActionListener getDismiss(ListenerHolder holder)
        {
            return holder.dismiss;
        }

        public static void setPositive(ListenerHolder holder, ChoiceListener value)
        {
            holder.positive = value;
        }

        public static void setNegative(ListenerHolder holder, ChoiceListener value)
        {
            holder.negative = value;
        }

        public static void setDismiss(ListenerHolder holder, ActionListener value)
        {
            holder.dismiss = value;
        }
    }

    /**
     * Every call in this class discards the boolean results.
     */
    public interface ChoiceListener
    {
        boolean onPositive();

        boolean onNegative();
    }

    public interface ActionListener
    {
        void onAction();
    }

    /** The share-and-earn offer ("share_earn_title", "share_earn_message"): ok, the first word, accepts. */
    public void showDialog()
    {
        showSimple(text("share_earn_title"), text("share_earn_message"), context.getString(android.R.string.ok), context.getString(android.R.string.cancel), true);
    }

    /**
     * getIdentifier returns 0 when no string of that name exists; the empty string returned then
     * hides the title view in showFull.
     */
    private String text(String name)
    {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    /**
     * Delegates to createRecreateAction, so each call returns a new listener bound to this dialog.
     */
    public DismissListener createRecreateCallback()
    {
        return createRecreateAction();
    }

    /**
     * Maps ConfirmCallback onto both choice slots. onAccept answers the left button and
     * non-cancelable dismissals without a press; onDismiss answers the right button and cancelable
     * dismissals without a press.
     */
    public void setCallbacks(final ConfirmCallback callback)
    {
        setChoiceListeners(new ChoiceListener()
        {
            @Override
            public boolean onPositive()
            {
                return callback.onAccept();
            }

            @Override
            public boolean onNegative()
            {
                return callback.onDismiss();
            }
        });
    }

    public interface ConfirmCallback
    {
        boolean onAccept();

        boolean onDismiss();
    }
}

/*
 * Wraps one Dialog in a public field that subclasses create and fill in. setupWindow makes its
 * window transparent and full width, buildCard and textButton build a plain card layout in code,
 * and showAnimated and dismissAnimated fade and scale the content in and out. The field must be
 * assigned before setupWindow or showAnimated is called, since both use it directly.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Holds the dialog of the in-app prompts and shows and closes it with a short fade and scale.
 */
public class BaseDialog
{
    /**
     * Shared by the show and the hide animation, in milliseconds.
     */
    public static final long ANIMATION_MS = 200;

    public Dialog dialog;

    /** Lets the dialog's own layout draw its background and span the screen width. */
    public void setupWindow()
    {
        Window window = dialog.getWindow();
        if (window != null)
        {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** A card with an optional title, a message and a row of text buttons, for dialogs without a layout of their own. */
    public static LinearLayout buildCard(Context context, CharSequence title, CharSequence message, TextView... buttons)
    {
        // Converts 20 dp to pixels: at density 2.0, pad is 40 px and the half steps are 20 px.
        float dp = context.getResources().getDisplayMetrics().density;
        int pad = (int) (20 * dp);
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        // The bottom padding is halved because the button row adds its own top padding.
        card.setPadding(pad, pad, pad, pad / 2);
        card.setBackgroundColor(Color.WHITE);
        // A null or empty title adds no view, so the message or the buttons sit at the top.
        if (title != null && title.length() > 0)
        {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(20);
            titleView.setPadding(0, 0, 0, pad / 2);
            card.addView(titleView);
        }
        // A null message adds nothing. Callers that pass null insert their own views instead.
        if (message != null)
        {
            TextView messageView = new TextView(context);
            messageView.setText(message);
            messageView.setTextSize(16);
            card.addView(messageView);
        }
        // The button row is always added last, so callers insert extra views at getChildCount() -
        // 1 to keep them above it.
        LinearLayout row = new LinearLayout(context);
        // Buttons line up at the end edge in the order given.
        row.setGravity(Gravity.END);
        row.setPadding(0, pad / 2, 0, 0);
        for (TextView button : buttons)
        {
            button.setPadding(pad / 2, pad / 2, pad / 2, pad / 2);
            button.setAllCaps(true);
            row.addView(button);
        }
        card.addView(row);
        return card;
    }

    public static TextView textButton(Context context, CharSequence text)
    {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextSize(15);
        button.setClickable(true);
        return button;
    }

    /** Whether a tap outside the card closes it. */
    public void setDismissOnTap(boolean dismiss)
    {
        if (dialog != null) dialog.setCanceledOnTouchOutside(dismiss);
    }

    public void dismissDialog()
    {
        dismissAnimated();
    }

    public void showAnimated()
    {
        dialog.show();
        // The content frame exists only after show(), so it is looked up afterwards and animated
        // from transparent at 90% size.
        View content = dialog.findViewById(android.R.id.content);
        if (content != null)
        {
            content.setAlpha(0f);
            content.setScaleX(0.9f);
            content.setScaleY(0.9f);
            content.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(ANIMATION_MS).start();
        }
    }

    public void dismissAnimated()
    {
        // Returns when there is no dialog or it is already closed, so repeated calls do nothing.
        if (dialog == null || !dialog.isShowing()) return;
        // Captures the dialog now, so the end action closes this one even if a new dialog is
        // assigned to the field during the animation.
        final Dialog shown = dialog;
        View content = shown.findViewById(android.R.id.content);
        if (content == null)
        {
            shown.dismiss();
            return;
        }
        content.animate().alpha(0f).scaleX(0.9f).scaleY(0.9f).setDuration(ANIMATION_MS).withEndAction(() -> {
            // The dialog may already be gone, for example after a back press during the animation.
            // Dismiss listeners fire at this point, after the fade ends.
            if (shown.isShowing()) shown.dismiss();
        }).start();
    }
}

package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import app.resources.ResourceIdsBatch;

/**
 * Explains one kind of item (a badge, a topic type, a learning level): its title and text are the
 * strings "typed_dialog_title_N" and "typed_dialog_text_N" for that kind.
 */
public class TypedDialog extends BaseDialog
{
    public void show(Context context, int type)
    {
        showText(context, string(context, "typed_dialog_title_" + type), string(context, "typed_dialog_text_" + type));
    }

    /** The level's explanation followed by the item's progress in percent. */
    public void showWithType(Context context, int level, float progress)
    {
        String text = string(context, "typed_dialog_text_" + level);
        showText(context, string(context, "typed_dialog_title_" + level), (text.isEmpty() ? "" : text + "\n") + Math.round(progress * (progress <= 1f ? 100 : 1)) + "%");
    }

    private void showText(Context context, String title, String text)
    {
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;
        dialog = new Dialog(context, ResourceIdsBatch.dialog_theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView close = textButton(context, context.getString(android.R.string.ok));
        dialog.setContentView(buildCard(context, title, text, close));
        setupWindow();
        close.setOnClickListener(v -> dismissAnimated());
        showAnimated();
    }

    private static int id(Context context, String name)
    {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    private static String string(Context context, String name)
    {
        int id = id(context, name);
        return id == 0 ? "" : context.getString(id);
    }
}

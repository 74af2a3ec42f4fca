/*
 * Shows a results card after play. show stores its arguments and builds a fresh themed Dialog,
 * then asks ProgressSyncTask for per-interval counts. From these it fills the title, subtitle,
 * four descriptions, four marks and three progress bars, tints the card by tier and hides or shows
 * four blocks. The info panel slides in when the dialog appears and slides out when it is closed.
 * The report button opens a help article while the dialog stays open.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import achievements.AlphaTouchListener;
import app.progress.ProgressSyncTask;
import app.resources.ColorRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsBatch;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ZendeskSupportHelper;
import com.norvotix.widgets.textview.TextViewCustom;

public class ResultDialog extends BaseDialog
{
    /**
     * These hold the arguments of the last show call; nothing in this class reads them afterwards.
     */
    public Context context;
    public int tier;
    public int mode;

    public float progressFirst;
    public float progressSecond;
    public float progressThird;
    public int score;
    public int bonus;
    public int count;

    /**
     * Tiers 2 to 6 map to their own colors; any other value, such as 1, 0 or a negative number,
     * gets the default color.
     */
    private int getTierColor(int tier)
    {
        switch (tier)
        {
            case 2:
                return ColorRes.tier_color_2;
            case 3:
                return ColorRes.tier_color_3;
            case 4:
                return ColorRes.tier_color_4;
            case 5:
                return ColorRes.tier_color_5;
            case 6:
                return ColorRes.tier_color_6;
            default:
                return ColorRes.tier_color_default;
        }
    }

    /**
     * context must be an Activity, or the cast throws ClassCastException. For a finishing activity
     * the call does nothing and leaves the fields unchanged.
     */
    public void show(final Context context, int tier, int mode, final int score, final int bonus, final float progressFirst, final float progressSecond, final float progressThird, final int count)
    {
        if(((Activity) context).isFinishing() == false)
        {
            this.context = context;
            this.tier = tier;
            this.mode = mode;
            this.score = score;
            this.bonus = bonus;
            this.progressFirst = progressFirst;
            this.progressSecond = progressSecond;
            this.progressThird = progressThird;
            this.count = count;

            // A bonus of -1 marks the end of a round and selects the end-round subtitle; the value
            // is still passed on to computeProgressCounts.
            boolean endRound = (bonus == -1);

            // A new Dialog is built on every call. requestWindowFeature has to come before
            // setContentView.
            dialog = new Dialog(context, ResourceIdsBatch.dialog_theme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(ResourceIdsMain.dialog_result);

            setupWindow();

            final int langID = AppUtils.getStoredLanguageId(context);
            // The array is indexed 0 to 4 below, so computeProgressCounts must return at least
            // five entries. Entries 1 to 4 fill the four marks; entry 0 is not read.
            int[] intervalCount = new ProgressSyncTask(context, langID).computeProgressCounts(mode, score, bonus);

            // These views are used without null checks, so the result layout must contain every
            // one of these ids.
            final CardView genericCard = dialog.findViewById(ViewIds.result_card);
            final View dialog_close = dialog.findViewById(ViewIds.result_close);
            final View info = dialog.findViewById(ViewIds.result_info_panel);
            final View report = dialog.findViewById(ViewIds.result_report_button);
            final TextView dialogTitle = (TextViewCustom) dialog.findViewById(ViewIds.result_title);

            final View block_a = dialog.findViewById(ViewIds.result_block_a);
            final View block_b = dialog.findViewById(ViewIds.result_block_b);
            final View block_c = dialog.findViewById(ViewIds.result_block_c);
            final View block_d = dialog.findViewById(ViewIds.result_block_d);

            final ProgressBar progress_a = dialog.findViewById(ViewIds.result_progress_a);
            final ProgressBar progress_b = dialog.findViewById(ViewIds.result_progress_b);
            final ProgressBar progress_c = dialog.findViewById(ViewIds.result_progress_c);
            final ProgressBar progress_d = dialog.findViewById(ViewIds.result_progress_d);

            final TextView sub_title = (TextViewCustom) dialog.findViewById(ViewIds.result_subtitle);
            final TextView desc_a = (TextViewCustom) dialog.findViewById(ViewIds.result_desc_a);
            final TextView desc_b = (TextViewCustom) dialog.findViewById(ViewIds.result_desc_b);
            final TextView desc_c = (TextViewCustom) dialog.findViewById(ViewIds.result_desc_c);
            final TextView desc_d = (TextViewCustom) dialog.findViewById(ViewIds.result_desc_d);
            final TextView mark_a = (TextViewCustom) dialog.findViewById(ViewIds.result_mark_a);
            final TextView mark_b = (TextViewCustom) dialog.findViewById(ViewIds.result_mark_b);
            final TextView mark_c = (TextViewCustom) dialog.findViewById(ViewIds.result_mark_c);
            final TextView mark_d = (TextViewCustom) dialog.findViewById(ViewIds.result_mark_d);

            sub_title.setText(context.getResources().getString(endRound ? ResourceIds2.result_subtitle_end_round : ResourceIds2.result_subtitle));
            // Mode 2 switches the four descriptions and the title to their alternate strings;
            // every other mode uses the defaults.
            desc_a.setText(context.getResources().getString(mode == 2 ? ResourceIds2.result_desc_a_alt : ResourceIds2.result_desc_a));
            desc_b.setText(context.getResources().getString(mode == 2 ? ResourceIds2.result_desc_b_alt : ResourceIds2.result_desc_b));
            desc_c.setText(context.getResources().getString(mode == 2 ? ResourceIds2.result_desc_c_alt : ResourceIds2.result_desc_c));
            desc_d.setText(context.getResources().getString(mode == 2 ? ResourceIds2.result_desc_d_alt : ResourceIds2.result_desc_d));
            mark_a.setText(String.valueOf(intervalCount[1]));
            mark_b.setText(String.valueOf(intervalCount[2]));
            mark_c.setText(String.valueOf(intervalCount[3]));
            mark_d.setText(String.valueOf(intervalCount[4]));

            // The title string is formatted with count as its only argument.
            dialogTitle.setText(context.getResources().getString(mode == 2 ? ResourceIds2.result_title_alt : ResourceIds2.result_title , String.valueOf(count)));
            // Bars c and d share the tier's drawable; bar d gets no progress value here.
            progress_c.setProgressDrawable(ContextCompat.getDrawable(context, AppUtils.getLevelIconRes(tier)));
            progress_d.setProgressDrawable(ContextCompat.getDrawable(context, AppUtils.getLevelIconRes(tier)));

            genericCard.setCardBackgroundColor(ContextCompat.getColor(context, getTierColor(tier)));

            // Each fraction is scaled to thousandths and truncated, so 0.2567 becomes 256. Bar a
            // shows progressSecond and bar b shows progressFirst.
            progress_a.setProgress((int)(progressSecond * 1000f));
            progress_b.setProgress((int)(progressFirst * 1000f));
            progress_c.setProgress((int)(progressThird * 1000f));

            // Block a appears when mark a or mark b is positive or the second progress has
            // started. Counts of 0 for both with progressSecond 0.0 hide it.
            if(intervalCount[1] > 0 || intervalCount[2] > 0 || progressSecond > 0f)
            {
                block_a.setVisibility(View.VISIBLE);
            }
            else
            {
                block_a.setVisibility(View.GONE);
            }

            // Blocks b and c each follow a single count, entries 3 and 4.
            if(intervalCount[3] > 0)
            {
                block_b.setVisibility(View.VISIBLE);
            }
            else
            {
                block_b.setVisibility(View.GONE);
            }

            if(intervalCount[4] > 0)
            {
               block_c.setVisibility(View.VISIBLE);
            }
            else
            {
                block_c.setVisibility(View.GONE);
            }

            // Block d is hidden once the first progress reaches 1; a value of 0.999 still shows
            // it.
            if(progressFirst >= 1)
            {
                block_d.setVisibility(View.GONE);
            }
            else
            {
                block_d.setVisibility(View.VISIBLE);
            }

            // A cancel, such as the back key, goes through dismissAnimated so it looks the same as
            // closing.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    dismissAnimated();
                }
            });

            // Touching the info panel closes the dialog and slides the panel 200 pixels right over
            // 360 ms, reversing its entry.
            new AlphaTouchListener(info, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
            {
                @Override
                public boolean onTouched(View view)
                {
                    dismissAnimated();
                    info.animate().translationX(200).setDuration(360).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                    return false;
                }
            });

            new AlphaTouchListener(report, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
            {
                @Override
                public boolean onTouched(View view)
                {
                    // Opens a fixed help article; the dialog is not dismissed.
                    new ZendeskSupportHelper(context).showArticle(context, 6354391479185L);
                    return false;
                }
            });

            // Close uses a plain click listener rather than the touch callbacks of the other
            // controls, but runs the same exit as the info panel.
            dialog_close.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dismissAnimated();
                    info.animate().translationX(200).setDuration(360).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                }
            });

            //show dialog
            showAnimated();
            // After showing, the panel jumps to a 200 pixel offset at once, then slides back to 0
            // over 360 ms with an ease-in-out curve.
            info.animate().translationX(200).setDuration(0).start();
            info.animate().translationX(0).setDuration(360).setInterpolator(new AccelerateDecelerateInterpolator()).start();
        }
    }
}

/*
 * Runs one query over Media for the course's rules under the subtopic and adds a tappable text row
 * per rule, showing its name and capped progress. A tap hands the rule's id to the listener,
 * together with whether it was the first row. When the database cannot be opened, the page is an
 * empty scroll view.
 */
package chooser;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;
import app.database.AlphabetDatabase;
import app.progress.ProgressReader;
import com.norvotix.utils.AppUtils;

/**
 * Rule chooser of a grammar subtopic: lists the rules under "DashboardSubtopicId" in their order,
 * with the learner's progress in each, and reports the tapped rule (and whether it is the first)
 * to the host.
 */
public class ChooseRuleFragment extends Fragment {
    public interface OnRuleChosenListener {
        void onRuleChosen(int id, boolean isRule);
    }

    /**
     * Read when the tap happens, so it can be set after the view is built.
     */
    public OnRuleChosenListener listener;
    public int dashboardSubtopicId;

    public void setOnRuleChosenListener(OnRuleChosenListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments the id keeps its current value, which is 0 for a new fragment.
        if (getArguments() != null) dashboardSubtopicId = getArguments().getInt("DashboardSubtopicId");
        ScrollView scroll = new ScrollView(inflater.getContext());
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        int courseId = AppUtils.getStoredLanguageId(getContext());
        AlphabetDatabase db = AlphabetDatabase.getInstance(getContext());
        // Returns the empty list rather than failing when the database is unavailable.
        if (!db.ensureOpen() || db.database == null) return scroll;
        ProgressReader reader = new ProgressReader();
        // Parameters are bound rather than joined into the SQL. The try-with-resources block
        // closes the cursor even when a row fails.
        try (Cursor c = db.database.rawQuery("Select MediaID, InfoS1, InfoS2 from Media where LanguageID = ? and ParentMediaID = ? order by OrderID ASC",
                new String[]{String.valueOf(courseId), String.valueOf(dashboardSubtopicId)})) {
            while (c.moveToNext()) {
                final int id = c.getInt(0);
                // Rows come ordered by OrderID, so position 0 is the rule that comes first.
                final boolean first = c.getPosition() == 0;
                // A null InfoS1 or InfoS2 counts as empty, so a title is never "null".
                String title = (c.getString(1) != null ? c.getString(1) : "") + (c.getString(2) != null ? c.getString(2) : "");
                // Progress above 1 is capped: 0.456 gives 46%, and 1.3 gives 100%.
                int percent = Math.round(Math.min(reader.getSubtopicProgress(getContext(), courseId, dashboardSubtopicId, id), 1f) * 100);
                TextView row = new TextView(inflater.getContext());
                row.setText(AppUtils.toSpanned(title + "  " + percent + "%"));
                row.setTextSize(20);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(48, 36, 48, 36);
                list.addView(row);
                new AlphaTouchListener(row, true).setTouchListener(v -> {
                    if (listener != null) listener.onRuleChosen(id, first);
                    return false;
                });
            }
        } catch (RuntimeException e) {
            // Rows added before the failure stay on screen; the error is only logged.
            AppUtils.logDatabaseException(e);
        }
        return scroll;
    }

    @Override
    public void onResume() {
        super.onResume();
        new ScreenTracker().logScreenView(getActivity(), "screen_alpha_rules_choose_rule");
    }
}

/*
 * Builds a graph page from the user's learning history. onCreateView reads field and AppID from
 * the arguments, adds a GraphView of fixed height and passes it the result of loadRecords.
 * loadRecords selects one timestamp per learned item in time order, truncates each to the start of
 * its day, week or month, and counts runs of equal starts into MeasurementRecord entries. Because
 * the query is ordered, equal starts are adjacent, so comparing each one with the last record is
 * enough to group them.
 */
package app.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.graphPerformance.GraphView;

import java.util.ArrayList;
import java.util.Calendar;

import app.database.LearningDatabase;
import app.database.UserDataDbHelper;
import app.model.MeasurementRecord;
import app.resources.DimenRes;

/**
 * One page of the progress graph: items learned per period, where "field" is the Calendar field
 * of the period (day, week or month) and "AppID" the content type (0 to 3).
 */
public class FieldFragment extends Fragment {

    /**
     * These defaults give daily buckets and appId 2 when an argument is absent.
     */
    public int field = Calendar.DAY_OF_MONTH, appId = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            field = getArguments().getInt("field", Calendar.DAY_OF_MONTH);
            appId = getArguments().getInt("AppID", 2);
        }
        LinearLayout root = new LinearLayout(getContext());
        GraphView graph = new GraphView(getContext(), null);
        root.addView(graph, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(DimenRes.graphHeight)));
        graph.setData(appId, loadRecords(getContext()), root, field);
        return root;
    }

    /** Counts the learned items per period, oldest period first; periods without items are left out. */
    public final ArrayList<MeasurementRecord> loadRecords(Context context) {
        ArrayList<MeasurementRecord> records = new ArrayList<>();
        LearningDatabase db = UserDataDbHelper.getUserInstance(context);
        // With no user database the list stays empty, and the graph gets no records.
        if (db == null) return records;
        // appId 0 and 1 share progressAbc and count only rows with Progress of at least 1. appId 2
        // reads progressWords, and any higher id reads progressPhrases. Rows with a zero time are
        // skipped in every case.
        String sql = appId <= 1 ? "Select DataTime from progressAbc where languageID = ? and DataTime > 0 and Progress >= 1 order by DataTime"
                : "Select learnedDay from " + (appId == 2 ? "progressWords" : "progressPhrases") + " where languageID = ? and learnedDay > 0 order by learnedDay";
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(AppUtils.getStoredLanguageId(context))})) {
            while (c.moveToNext()) {
                Calendar calendar = AppUtils.getDefaultCalendar();
                calendar.setTimeInMillis(c.getLong(0));
                // Clearing the time of day makes all timestamps of one date equal; for example,
                // 09:05 and 14:30 share one start.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // For weekly buckets the date moves to the locale's first day of the week, so
                // every day of that week maps to one start.
                if (field == Calendar.WEEK_OF_MONTH) calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                if (field == Calendar.MONTH) calendar.set(Calendar.DAY_OF_MONTH, 1);
                MeasurementRecord last = records.isEmpty() ? null : records.get(records.size() - 1);
                // A matching start adds one to both the count and the weight of the last bucket;
                // otherwise a new bucket opens with 1 and 1f.
                if (last != null && last.date.getTime() == calendar.getTimeInMillis()) {
                    last.count++;
                    last.weight++;
                } else {
                    // Monthly buckets are labelled with the month number counted from 1, because
                    // Calendar.MONTH starts at 0; March gives "3". Other buckets use the value of
                    // field itself, such as the day of the month.
                    records.add(new MeasurementRecord(1, 1f, calendar.getTime(), String.valueOf(field == Calendar.MONTH ? calendar.get(Calendar.MONTH) + 1 : calendar.get(field))));
                }
            }
        } catch (RuntimeException ignored) {
        }
        return records;
    }
}

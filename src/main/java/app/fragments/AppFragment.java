/*
 * Shows a page whose title is one of four step labels picked by appId, with a second line for a
 * day count that is filled in later. onCreateView builds both views and then starts a background
 * thread. That thread asks ProgressSyncTask for the count and posts the text back to the days view
 * on the UI thread. appId 0 and 1 read media progress for ids 1 and 2, and larger ids read the
 * daily learning count.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvotix.utils.AppUtils;

import app.progress.ProgressSyncTask;
import app.resources.ResourceIds2;

/**
 * One page of the dashboard progress pager: the content type from "AppID" (0 words module,
 * 1 collocations, 2 verbs, 3 word groups) with the number of days it was learned on.
 */
public class AppFragment extends Fragment {

    public int appId = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) appId = getArguments().getInt("AppID", 2);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(getContext());
        int[] labels = {ResourceIds2.progressStepOne, ResourceIds2.progressStepTwo, ResourceIds2.progressStepThree, ResourceIds2.progressStepFour};
        // Clamping keeps the index within 0..3 for the label array: appId 7 shows the fourth label
        // and -1 shows the first.
        title.setText(labels[Math.max(0, Math.min(3, appId))]);
        root.addView(title);
        final TextView days = new TextView(getContext());
        root.addView(days);
        // The application context is used so that the background thread does not hold on to the
        // fragment's Activity.
        final android.content.Context context = getContext().getApplicationContext();
        new Thread(() -> {
            int count = 0;
            try {
                ProgressSyncTask task = new ProgressSyncTask(context, AppUtils.getStoredLanguageId(context));
                // Only the first element of the returned array is used. appId 0 asks for media
                // progress 1, and appId 1 asks for media progress 2.
                count = (appId <= 1 ? task.countMediaProgress(appId + 1) : task.countDailyLearning(appId))[0];
            } catch (Exception ignored) {
            }
            // Any exception leaves count at 0, so the page still shows "0" with the plural label.
            final int value = count;
            // A value of 1 takes the singular label; every other value, 0 included, takes the
            // plural.
            days.post(() -> days.setText(value + " " + context.getString(value == 1 ? ResourceIds2.COUNT_LABEL_ONE : ResourceIds2.COUNT_LABEL_OTHER)));
        }).start();
        return root;
    }
}

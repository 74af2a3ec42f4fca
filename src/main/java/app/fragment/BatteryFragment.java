/*
 * Shows phrase groups in which exactly one group is selected at a time, and keeps the selected
 * index across recreation through saved state. onViewCreated reads AppID and an optional preloaded
 * ContentBundle from the arguments, restores selectedItem, and picks the button label by checking
 * the user database for unknown items. onResume always calls loadData, which runs a ReviewLoader.
 * Its result replaces or clears the groups, re-marks the selected group and rebuilds the list in
 * setupList. Group clicks update selectedItem and call updateGroupCount.
 */
package app.fragment;

import com.google.firebase.perf.FirebasePerformance;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import achievements.AlphaTouchListener;

import app.data.ContentBundle;
import app.database.LearningDatabase;
import app.database.UserDataDbHelper;
import app.games.model.RangeInfo;
import app.lesson.ui.ExpandableTopicAdapter;
import app.progress.SubscriptionManager;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import res.R;

import review.ReviewLoader;

public class BatteryFragment extends ReviewFragment {
    /**
     * Defaults to 2 and is replaced by the AppID argument. It is passed to the adapter and loader,
     * and it picks the table queried in hasUnknownWords.
     */
    public int appId2 = 2;
    public View rootView;
    /**
     * Index of the single selected group. It is written in onSaveInstanceState and read back in
     * onViewCreated.
     */
    public int selectedItem = 0;
    public Context activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_battery, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedItem", selectedItem);
    }

    @Override
    public void onResume() {
        super.onResume();
        org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(6));

        // Runs on every resume, so groups preloaded from the arguments are replaced or cleared by
        // the loader's result.
        loadData();

        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            // The back key is handled only on ACTION_UP and then consumed, the same way the close
            // button calls handleBack.
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        handleBack();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * The footer is shown only while groups is non-empty, and tapping it opens the
     * items-per-review dialog.
     */
    private void setupList() {
        TextViewCustom footerTxt = rootView.findViewById(R.id.wordsCount);

        if (footerTxt != null) {
            footerTxt.setVisibility((groups.isEmpty()) ? View.INVISIBLE : View.VISIBLE);

            AlphaTouchListener touchListener = new AlphaTouchListener(footerTxt, true);
            touchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {

                    showItemsPerReviewDialog();

                    return false;
                }
            });
        }

        RecyclerView recycler = rootView.findViewById(R.id.groupsList);
        recycler.setLayoutManager(new LinearLayoutManager(activity));

        final ExpandableTopicAdapter adapter = new ExpandableTopicAdapter(activity, appId2, groups);
        recycler.setAdapter(adapter);

        adapter.setTopicClickListener(new ExpandableTopicAdapter.TopicClickListener() {
            @Override
            public boolean onItemClick(int position) {
                // Single selection: each group is selected only if its index equals the clicked
                // position, so the previous choice is cleared in the same pass.
                for (int i = 0; i < groups.size(); i++) {
                    groups.get(i).setSelected(i == position);

                    if (i == position) {
                        selectedItem = i;
                    }
                }

                adapter.notifyDataSetChanged();
                updateGroupCount();

                return false;
            }
        });
    }

    private void loadData() {
        if (activity != null) {
            // Cancels any running loader and hides its dialog before starting another, so the
            // screen follows only the newest request.
            if (loadTask != null) {
                loadTask.cancel(true);
                if (loadingDialog != null)
                    loadingDialog.hideLoading();
            }
            if (loadingDialog != null)
                loadingDialog.showLoading(activity);

            loadTask = new ReviewLoader(activity, SubscriptionManager.getInstance(activity).isActiveForCourse(languageId));
            loadTask.setResultListener(new ReviewLoader.ResultListener() {
                @Override
                public void onResult(ContentBundle result) {
                    if (loadingDialog != null)
                        loadingDialog.hideLoading();

                    // A null result or null/empty phrases clears the existing groups list in place
                    // instead of replacing it.
                    if (result == null || result.getPhrases() == null || result.getPhrases().isEmpty()) {
                        groups.clear();
                        showLoadingState(rootView, 4, View.VISIBLE);
                    } else {
                        groups = result.getPhrases();
                        showLoadingState(rootView, 4, groups.isEmpty() ? View.VISIBLE : View.INVISIBLE);

                        if (groups != null && !groups.isEmpty()) {
                            // Reselects the restored index while it is still in range. Otherwise
                            // it falls back to the first group. For example, selectedItem 5 with 3
                            // groups selects group 0 and resets the index.
                            if (groups.size() > selectedItem) {
                                groups.get(selectedItem).setSelected(true);
                            } else {
                                groups.get(0).setSelected(true);
                                selectedItem = 0;
                            }
                        }

                        // The start action is wired only when groups were loaded.
                        setupAbcClick(activity, appId2);
                    }

                    // Runs in both branches, so an empty result still rebuilds the list and hides
                    // the footer.
                    setupList();
                    updateGroupCount();
                }
            });
            // Requests mode 7 for the current language with appId2.
            loadTask.execute(languageId, appId2, 7);
        }
    }

    /**
     * Counts rows in progressWords (appId2 == 2) or progressPhrases for the stored language where
     * isKnow != 1 and activityState != 0. It returns true when the count is above 0.
     */
    public final boolean hasUnknownWords() {
        LearningDatabase db = UserDataDbHelper.getUserInstance(activity);
        String tableName = "progressWords";
        if (appId2 != 2) {
            tableName = "progressPhrases";
        }
        boolean hasUnknownItems = false;
        Cursor cursor = db.query("Select count() from " + tableName + " where languageID = " + AppUtils.getStoredLanguageId(activity) + " and isKnow != 1 and activityState != 0");
        if (cursor != null) {
            // With a null cursor or no rows, the result stays false. The cursor is closed whenever
            // it was returned.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int count = cursor.getInt(0);
                hasUnknownItems = (count > 0);
            }
            cursor.close();
        }
        return hasUnknownItems;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Trace trace = FirebasePerformance.startTrace("batteryFragment");
        super.onViewCreated(view, savedInstanceState);

        this.activity = getActivity();
        rootView = view;

        if (getArguments() != null) {
            // A missing AppID keeps the default of 2.
            appId2 = getArguments().getInt("AppID", 2);
            
            // Groups preloaded from the arguments are shown until loadData's result replaces or
            // clears them.
            ContentBundle loadedItems = (ContentBundle) getArguments().getSerializable("resultWP");
            if (loadedItems != null && loadedItems.getPhrases() != null) {
                groups = loadedItems.getPhrases();
            }
        }

        if (savedInstanceState != null) {
            // Restores the selected index. loadData checks it against the new group count before
            // using it.
            selectedItem = savedInstanceState.getInt("selectedItem", 0);
        }

        TextView titleTxt = rootView.findViewById(R.id.mainTitleTxt);
        titleTxt.setText(getResources().getString(R.string.activities_battery_title));

        RelativeLayout closeBtn = view.findViewById(R.id.closeBtn);
        AlphaTouchListener touchListener = new AlphaTouchListener(closeBtn, true);
        touchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                handleBack();
                return false;
            }
        });

        final TextViewCustom abcBtn = rootView.findViewById(R.id.continueTxt);
        if (abcBtn != null) {
            // The button label depends on whether any unknown items remain, as reported by
            // hasUnknownWords.
            abcBtn.setText(activity.getResources().getString((hasUnknownWords() ? R.string.activities_battery_hard_btn_name : R.string.activities_battery_all_btn_name)));
        }

        showLoadingState(rootView, View.VISIBLE, View.INVISIBLE);
        // Refreshes the group count before any data has loaded.
        updateGroupCount();

        trace.stop();
    }
}

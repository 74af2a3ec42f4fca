/*
 * Shows a single-choice list of Notice sections and remembers which one is picked. The initial
 * sections may come from a serialized ContentBundle argument. Each onResume then starts a
 * ReviewLoader with 3 as its third argument. On a result, it replaces sections, marks the selected
 * entry and rebuilds the list through buildList. selectedPosition survives recreation through the
 * saved instance state and indexes into sections, so it is reset when a new list is too short for
 * it.
 */
package app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import achievements.AlphaTouchListener;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.ContentBundle;
import app.data.Notice;
import app.games.model.RangeInfo;
import app.progress.SubscriptionManager;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.lesson.ui.RadioItemAdapter;

import com.google.firebase.perf.metrics.Trace;

import tracing.PerformanceTracer;

import review.ReviewLoader;

public class TimeFragment extends ReviewFragment
{
    public View rootView;
    public Context context;

    /**
     * Index into sections of the chosen entry; saved as "selectedItem" and restored in
     * onViewCreated.
     */
    public int selectedPosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(ResourceIdsMain.fragmentTime, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Posts the event and reloads on every resume.
        org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(6));

        loadData();

        if (getView() != null)
        {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Only ACTION_UP triggers handleBack, so one press acts once; returning true
                    // consumes the key.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        handleBack();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt("selectedItem", selectedPosition);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        Trace aTrace = PerformanceTracer.startTrace("timeFragment");
        super.onViewCreated(v, savedInstanceState);
        context = getActivity();
        rootView = v;

        if (getArguments() != null)
        {
            // The "resultWP" argument seeds sections before any load; when it is missing or has no
            // lessons, sections keeps its inherited value.
            ContentBundle results = (ContentBundle) getArguments().getSerializable("resultWP");
            if(results != null && results.getLessons() != null)
            {
                sections = results.getLessons();
            }
        }

        if (savedInstanceState != null)
        {
            // Restored before the first load, so the result handler marks the same entry again.
            selectedPosition = savedInstanceState.getInt("selectedItem", 0);
        }

        showLoadingState(rootView, 0, 4);

        updateSectionCount();
        aTrace.stop();
    }

    private void buildList()
    {
        TextView btnAll = rootView.findViewById(ViewIds.allButton);

        if(btnAll != null)
        {
            btnAll.setVisibility(View.VISIBLE);
            // The button is hidden when there are no sections and otherwise opens
            // showItemsPerReviewDialog.
            btnAll.setVisibility(sections.isEmpty() ? View.GONE : View.VISIBLE);

            new AlphaTouchListener(btnAll, true)
                    .setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
                    {
                        @Override
                        public boolean onTouched(View view)
                        {
                            showItemsPerReviewDialog();
                            return false;
                        }
                    });
        }

        RecyclerView recyclerView = rootView.findViewById(ViewIds.timeList);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // A new adapter and click listener are created on every load.
        RadioItemAdapter adapter = new RadioItemAdapter(context, appId, sections);

        recyclerView.setAdapter(adapter);

        adapter.setItemClickListener(new RadioItemAdapter.RadioClickListener()
        {
            @Override
            public boolean onItemClick(int position)
            {
                // Marks only the tapped entry and clears all others, e.g. tapping position 2 of 4
                // sets entries 0, 1 and 3 to false.
                for (int i = 0; i < sections.size(); i++)
                {
                    ((Notice) sections.get(i)).setVisible(i == position);

                    if(i == position)
                    {
                        selectedPosition = i;
                    }
                }

                // Redraws every row, since the previously marked row also changed.
                adapter.notifyDataSetChanged();

                updateSectionCount();
                return false;
            }
        });
    }

    private void loadData()
    {
        if(context != null)
        {
            // Same cancel-then-start sequence as in RulesFragment: the previous task is cancelled
            // and its dialog hidden before a new one is shown.
            if(loadTask != null)
            {
                loadTask.cancel(true);

                if(loadingDialog != null)
                {
                    loadingDialog.hideLoading();
                }
            }

            if(loadingDialog != null)
            {
                loadingDialog.showLoading(context);
            }

            loadTask = new ReviewLoader(context, SubscriptionManager.getInstance(context).isActiveForCourse(languageId));

            ((ReviewLoader) loadTask).setResultListener(new ReviewLoader.ResultListener()
            {
                @Override
                public void onResult(ContentBundle results)
                {
                    if(loadingDialog != null)
                    {
                        loadingDialog.hideLoading();
                    }

                    if ( results != null && results.getLessons() != null && !results.getLessons().isEmpty() )
                    {
                        showLoadingState(rootView, 4, 4);
                        sections = results.getLessons();

                        if(sections != null && !sections.isEmpty())
                        {
                            // Keeps the saved choice when it still fits and otherwise falls back
                            // to the first entry, e.g. a saved index of 5 against 3 sections
                            // becomes 0.
                            if(sections.size() > selectedPosition)
                            {
                                ((Notice) sections.get(selectedPosition)).setVisible(true);
                            }
                            else
                            {
                                selectedPosition = 0;
                                ((Notice) sections.get(0)).setVisible(true);
                            }
                        }

                        setupFirstClick(context, appId);
                    }
                    else
                    {
                        // An empty or missing result clears sections in place; buildList then runs
                        // on the empty list and hides the all button.
                        sections.clear();
                        showLoadingState(rootView, 4, 0);
                    }

                    buildList();
                    updateSectionCount();
                }
            });

            // Runs the loader with languageId, appId and 3.
            loadTask.execute(new Integer[]{languageId, appId, 3});
        }
    }
}

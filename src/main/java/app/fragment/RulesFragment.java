/*
 * Shows a list of selectable rule items and displays the sum of the counts of the selected ones.
 * Each onResume starts a ReviewLoader for the inherited languageId and appId, with 2 as the third
 * argument. Its result replaces ruleItems, carrying selection over by id, and then setupRecycler
 * and updateTotal rebuild the list and the total. A tap toggles one item, recomputes selectedIds
 * and passes them to setupSelectedClick. ruleItems is a raw list whose entries are cast to
 * RuleItem throughout.
 */
package app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import achievements.AlphaTouchListener;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.ContentBundle;
import app.data.RuleItem;
import app.games.model.RangeInfo;
import app.progress.SubscriptionManager;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.lesson.ui.SimpleCheckAdapter;

import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import tracing.PerformanceTracer;

import review.ReviewLoader;

import java.util.ArrayList;

public class RulesFragment extends ReviewFragment
{
    public View rootView;
    public Context context;

    /**
     * The same list object is cleared and refilled on each load rather than replaced.
     */
    public ArrayList ruleItems = new ArrayList();

    /**
     * Ids of selected items as strings, in list order; isSelected passes the value from before a
     * reload to setupSelectedClick.
     */
    public String[] selectedIds;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(ResourceIdsMain.fragmentRules, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Posts the event and reloads on every resume, so returning to this screen fetches the
        // data again.
        org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(6));

        loadRules();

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
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        // The trace starts before super.onViewCreated, so its timing covers the whole setup until
        // stop().
        Trace aTrace = PerformanceTracer.startTrace("rulesFragment");
        super.onViewCreated(v, savedInstanceState);
        context = getActivity();
        rootView = v;
        // appId is forced to 1 here, whatever the inherited field held, and this value goes to the
        // loader.
        appId = 1;

        TextView tvTitle = v.findViewById(ViewIds.titleText);
        tvTitle.setText(getResources().getString(ResourceIds2.rulesTitle));

        RelativeLayout backLayout = v.findViewById(ViewIds.backButton);
        new AlphaTouchListener(backLayout, true)
                .setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
                {
                    @Override
                    public boolean onTouched(View view)
                    {
                        handleBack();
                        return false;
                    }
                });

        ((LinearLayout) v.findViewById(ViewIds.contentLayout)).setVisibility(View.INVISIBLE);

        TextViewCustom tvCount = rootView.findViewById(ViewIds.messageText);
        if (tvCount != null)
        {
            tvCount.setText(context.getResources().getString(ResourceIds2.rulesMessage));
        }

        // updateTotal runs on the still-empty list, so the count starts at 0; the content layout
        // hidden above is made visible only by isSelected, which runs only when a load returns
        // items.
        showLoadingState(rootView, 0, 4);
        updateTotal();

        aTrace.stop();
    }

    private void setupRecycler()
    {
        // With no items, any adapter already attached is kept; a non-empty load builds a fresh
        // adapter and click listener each time.
        if (!ruleItems.isEmpty())
        {
            RecyclerView recyclerView = rootView.findViewById(ViewIds.rulesList);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            SimpleCheckAdapter adapter = new SimpleCheckAdapter(context, ruleItems);

            recyclerView.setAdapter(adapter);
            adapter.setItemClickListener(new SimpleCheckAdapter.SimpleClickListener()
            {
                @Override
                public boolean onItemClick(int position)
                {
                    if (ruleItems != null)
                    {
                        for (int i = 0; i < ruleItems.size(); i++)
                        {
                            // Toggles only the tapped row; a position outside the list changes
                            // nothing but still refreshes the ids and the total.
                            if (i == position)
                            {
                                ((RuleItem) ruleItems.get(i)).setSelected(!((RuleItem) ruleItems.get(i)).isSelected());
                                break;
                            }
                        }

                        selectedIds = collectSelectedIds();

                        setupSelectedClick(context, selectedIds);
                        updateTotal();

                        return false;
                    }
                    else
                    {
                        return false;
                    }
                }
            });
        }
    }

    private void loadRules()
    {
        if (context != null)
        {
            // Cancels the previous load before starting another and hides its loading dialog.
            if (loadTask != null)
            {
                loadTask.cancel(true);

                if (loadingDialog != null)
                {
                    loadingDialog.hideLoading();
                }
            }

            if (loadingDialog != null)
            {
                loadingDialog.showLoading(context);
            }

            // The subscription state for languageId is read once here and handed to the loader.
            loadTask = new ReviewLoader(context, SubscriptionManager.getInstance(context).isActiveForCourse(languageId));

            ((ReviewLoader) loadTask).setResultListener(new ReviewLoader.ResultListener()
            {
                @Override
                public void onResult(ContentBundle results)
                {
                    if (loadingDialog != null)
                    {
                        loadingDialog.hideLoading();
                    }

                    if (results != null && results.getAnswers() != null && !results.getAnswers().isEmpty())
                    {
                        // The selection loop below runs before ruleItems is cleared, so isSelected
                        // still looks ids up in the previous load; an id absent there comes back
                        // unselected, so on a first load every item starts unselected.
                        ArrayList oldList = new ArrayList(results.getAnswers());

                        // Keep the selection state of items that were already loaded
                        for (int i = 0; i < oldList.size(); i++)
                        {
                            ((RuleItem) oldList.get(i)).setSelected(isSelected(((RuleItem) oldList.get(i)).getId()));
                        }

                        ruleItems.clear();
                        ruleItems.addAll(oldList);

                        showLoadingState(rootView, 4, 4);
                        selectedIds = collectSelectedIds();
                    }
                    else
                    {
                        // An empty or missing result clears the list and refreshes any attached
                        // adapter so old rows disappear; no new adapter is built.
                        ruleItems.clear();
                        RecyclerView recyclerView = rootView.findViewById(ViewIds.rulesList);
                        if (recyclerView != null && recyclerView.getAdapter() != null)
                        {
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                        showLoadingState(rootView, 4, 0);
                    }

                    // Both branches end here: setupRecycler does nothing when the list is empty,
                    // and updateTotal then shows 0.
                    setupRecycler();
                    updateTotal();
                }
            });

            loadTask.execute(new Integer[]{languageId, appId, 2});
        }
    }

    private void updateTotal()
    {
        // Sums getCount over the selected items only, e.g. selected counts of 5 and 12 give 17; an
        // empty list gives 0.
        int total = 0;

        if (ruleItems != null && !ruleItems.isEmpty())
        {
            for (int i = 0; i < ruleItems.size(); i++)
            {
                if (((RuleItem) ruleItems.get(i)).isSelected())
                {
                    total += ((RuleItem) ruleItems.get(i)).getCount();
                }
            }
        }

        updateCountText(total, ResourceIds2.rulesTotal);
    }

    /**
     * Builds a new array on each call; with nothing selected it is empty, not null.
     */
    public final String[] collectSelectedIds()
    {
        ArrayList<String> newIds = new ArrayList<>();

        for (int i = 0; i < ruleItems.size(); i++)
        {
            if (((RuleItem) ruleItems.get(i)).isSelected())
            {
                newIds.add(String.valueOf(((RuleItem) ruleItems.get(i)).getId()));
            }
        }

        return newIds.toArray(new String[newIds.size()]);
    }

    /**
     * Besides the lookup, each call passes selectedIds to setupSelectedClick and shows the content
     * layout, so during a load these steps run once per loaded item; returns false when no item
     * has the id.
     */
    public final boolean isSelected(int id)
    {
        setupSelectedClick(context, selectedIds);
        ((LinearLayout) rootView.findViewById(ViewIds.contentLayout)).setVisibility(View.VISIBLE);

        for (int i = 0; i < ruleItems.size(); i++)
        {
            if (((RuleItem) ruleItems.get(i)).getId() == id)
            {
                return ((RuleItem) ruleItems.get(i)).isSelected();
            }
        }
        return false;
    }
}

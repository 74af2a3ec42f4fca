/*
 * Shows the user's purchase history as a paged list that loads more as it scrolls, with
 * pull-to-refresh and back handling. onViewCreated builds the header and calls setupList, which
 * shows a single placeholder entry and then calls fetchHistory. fetchHistory asks
 * PurchaseHistoryManager for the page at the `next` cursor, and its callback turns the JSON rows
 * into PurchasePage entries and hands them to showList. The fields `adapter`, `loading` and `next`
 * are shared by these steps: `loading` blocks overlapping requests, `next` holds the cursor, and a
 * null `adapter` makes showList build a new list view instead of merging.
 */
package app.dailygoal;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.dashboard2.DatedItemAdapter;
import app.dialog.MessageDialog2;
import app.games.model.RangeInfo;
import app.history.PurchaseHistoryManager;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import achievements.AlphaTouchListener;
import org.greenrobot.eventbus.EventBus;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryFragment extends Fragment {

    /**
     * Null until the first non-empty page is shown, and set back to null by a refresh. Which one
     * of the two branches showList takes depends on this field.
     */
    public DatedItemAdapter adapter;
    /**
     * Set true just before a download starts. The error callback, the page callback and its JSON
     * failure path set it back to false, so only one request runs at a time.
     */
    public boolean loading = false;
    /**
     * Page cursor: 0 asks for the first page. After each page it takes the prevDate the manager
     * reports.
     */
    public long next = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragment_purchase_history, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Posts RangeInfo(7) when the view is torn down. It pairs with the RangeInfo(6) posted in
        // onResume.
        EventBus.getDefault().post(new RangeInfo(7));
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().post(new RangeInfo(6));

        if (getView() != null) {
            // The root view must be focusable and hold focus for its key listener to receive the
            // hardware back key.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acts only on ACTION_UP, so a single back press leaves the screen once.
                    // Returning true consumes the event, so the activity's own back handling does
                    // not run as well.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        leaveScreen();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    private void setupList(View view) {

        if (getContext() != null) {

            ArrayList<PurchaseHistoryManager.PurchasePage> list = new ArrayList<>();
            // Shows one entry built with 0 before any data arrives. It is the same kind of entry
            // the page callback appends when more pages remain.
            list.add(new PurchaseHistoryManager.PurchasePage(0));

            showList(view, list);

            fetchHistory(view);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        SwipeRefreshLayout refreshLayout = view.findViewById(ViewIds.swipe_refresh);

        View backButton = view.findViewById(ViewIds.back_button);

        TextViewCustom titleText = view.findViewById(ViewIds.title_text);
        titleText.setText(getResources().getString(ResourceIds2.history_title));

        setupList(view);

        new AlphaTouchListener(backButton).setClickListener(new AlphaTouchListener.AlphaClickCallback() {
            @Override
            public void onClicked(View v) {
                leaveScreen();
            }
        });

        if (refreshLayout != null) {
            refreshLayout.setColorSchemeResources(ColorRes.refresh_color);
            refreshLayout.setRefreshing(false);

            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A refresh while a request is in flight is ignored. Otherwise the cursor goes
                    // back to the first page and the adapter is dropped, so showList builds a
                    // fresh adapter in place of merging into the old rows.
                    if (getContext() != null && !loading) {

                        next = 0;
                        adapter = null;

                        fetchHistory(view);
                    }
                }
            });
        }
    }

    private void leaveScreen() {
        AppUtils.replaceFragmentAnimated(getActivity(), this);
    }

    public final void fetchHistory(View view) {
        // a cursor of 1 means there are no more pages to load
        if (getContext() != null && !loading && next != 1) {

            new StringBuilder().append("getPurchaseHistory ").append(next);

            loading = true;

            // Looked up once here, so both callbacks below can stop its spinner.
            SwipeRefreshLayout refreshLayout = view.findViewById(ViewIds.swipe_refresh);

            PurchaseHistoryManager manager = new PurchaseHistoryManager();

            manager.setPageListener(new PurchaseHistoryManager.PageCallback() {
                @Override
                public void onError(int errorCode, String message) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (refreshLayout != null)
                                    refreshLayout.setRefreshing(false);

                                loading = false;
                                new StringBuilder().append("onFailed: ").append(message);
                                // Only error code 2 shows a dialog. Every other code just stops
                                // the spinner and clears `loading`, so a later scroll or refresh
                                // can retry.
                                if (errorCode == 2) {
                                    MessageDialog2 errorDialog = new MessageDialog2();
                                    errorDialog.showMessage(getContext(), getResources().getString(ResourceIds2.error_title), getResources().getString(ResourceIds2.error_message));
                                }

                            }
                        });
                    }

                }

                @Override
                public void onPage(boolean last, long prevDate, JSONArray arr) {
                    if (getContext() != null) {
                        if (refreshLayout != null)
                            refreshLayout.setRefreshing(false);

                        try {
                            ArrayList<PurchaseHistoryManager.PurchasePage> list = null;

                            // A null array, or one whose first element is null, leaves `list`
                            // null. showList then shows nothing, but the cursor below is still
                            // updated.
                            if (arr != null && !arr.isNull(0)) {
                                list = new ArrayList<>();

                                int defaultLangId = AppUtils.getStoredLanguageId(getContext());
                                int viewLangId = AppUtils.getLanguageId(getContext());

                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject object = arr.getJSONObject(i);

                                    // Rows missing any of date, amount or type are skipped. Rows
                                    // whose type is not 1, 2 or 3 add nothing either.
                                    if (!object.isNull("date") && !object.isNull("amount") && !object.isNull("type")) {

                                        new StringBuilder().append("type:").append(object.getInt("type")).append(", date:").append(object.getLong("date")).append(", amount:").append(object.getInt("amount"));

                                        int type = object.getInt("type");

                                        if (type == 1) {

                                            list.add(new PurchaseHistoryManager.PurchasePage(object.getLong("date"), type, getContext().getResources().getString(ResourceIds2.token_purchase_text, AppUtils.formatNumber(object.getInt("amount"), ' ')), ResourceIds.ic_token));

                                        } else if (type == 2) {

                                            list.add(new PurchaseHistoryManager.PurchasePage(object.getLong("date"), type, getContext().getResources().getString(ResourceIds2.subscription_purchase_text, AppUtils.formatNumber(object.getInt("amount"), ' ')), ResourceIds.ic_subscription));

                                        } else if (type == 3) {

                                            // Type 3 is a course purchase. With no course_id it
                                            // falls back to the stored language id, and a result
                                            // of 0 drops the row.
                                            int courseId = 0;

                                            if (!object.isNull("course_id")) {
                                                courseId = object.getInt("course_id");
                                            } else {
                                                courseId = defaultLangId;
                                            }

                                            if (courseId != 0) {
                                                // The icon is looked up by name, for example
                                                // "flag_5" for course 5. getIdentifier returns 0
                                                // when no such drawable exists.
                                                list.add(new PurchaseHistoryManager.PurchasePage(object.getLong("date"), courseId, type, getContext().getResources().getString(ResourceIds2.course_purchase_text, AppUtils.getLanguageTitleFor(getContext(), courseId, viewLangId), AppUtils.formatNumber(object.getInt("amount"), ' ')), getContext().getResources().getIdentifier("flag_" + courseId, "drawable", getContext().getPackageName())));
                                            }
                                        }
                                    }
                                }

                                // The trailing 0 entry is added only when the server reports a
                                // cursor above 1 and says this is not the last page. For example,
                                // a prevDate of 1 means no more pages, so nothing is appended.
                                if (prevDate > 1 && !last) {
                                    list.add(new PurchaseHistoryManager.PurchasePage(0));
                                }
                            }

                            // This becomes the cursor for the next call. A value of 1 makes
                            // fetchHistory and the scroll listener stop asking for pages.
                            next = prevDate;
                            loading = false;

                            showList(view, list);

                        } catch (JSONException e) {
                            // On a JSON failure `next` is left unchanged and nothing is shown, so
                            // the same page can be asked for again.
                            loading = false;
                            new StringBuilder().append(e.toString()).append("");
                        }
                    }
                }
            });

            // Starts the download for the current cursor. The results come back through the
            // listener set above.
            manager.downloadPage(getContext(), next, false);
        }
    }

    public final void showList(View view, ArrayList<PurchaseHistoryManager.PurchasePage> list) {
        if (getActivity() != null) {
            // A null or empty list changes nothing on screen, and an existing adapter keeps its
            // rows.
            if (list != null && !list.isEmpty()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        new StringBuilder().append("showAdapter ").append(adapter != null).append(" ").append(next).append(" ").append(loading);

                        if (adapter != null) {
                            // Later pages are merged into the existing adapter, so the scroll
                            // position and earlier rows stay.
                            adapter.mergeItems(list);
                        } else {

                            RecyclerView recyclerView = view.findViewById(ViewIds.history_list);
                            LinearLayoutManager manager = new LinearLayoutManager(getContext());

                            adapter = new DatedItemAdapter(getContext(), list);
                            recyclerView.setLayoutManager(manager);
                            recyclerView.setAdapter(adapter);
                            // Clears any scroll listener left from an earlier adapter, for example
                            // after a refresh, so only one listener can start page loads.
                            recyclerView.clearOnScrollListeners();

                            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                @Override
                                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                    super.onScrolled(recyclerView, dx, dy);

                                    // Loads the next page when the last visible row reaches the
                                    // last index of the list given here, no request is running,
                                    // and the cursor is above 1. Because 0 fails the `next > 1`
                                    // test, the first-page fetch comes only from setupList or a
                                    // refresh.
                                    if (manager.findLastVisibleItemPosition() == list.size() - 1 && !loading && next > 1) {
                                        fetchHistory(view);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }
}

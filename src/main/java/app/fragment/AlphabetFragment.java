/*
 * Shows a selectable list of review items with a "check all" row and a hint header whose height
 * animates with the number of selected items. onViewCreated stores the context and root view, sets
 * the texts and close button, and measures the header height once after the first layout. onResume
 * then calls loadData, which either reuses the inherited items list or runs a ReviewLoader and
 * builds the list in setupList when the result arrives. Item clicks and the check-all row both
 * change the items' selected flags, redraw the checkbox icon and call animateHeader. animateHeader
 * only animates once headerHeight has been measured.
 */
package app.fragment;

import com.google.firebase.perf.FirebasePerformance;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import achievements.AlphaTouchListener;

import app.data.ContentBundle;
import app.games.model.RangeInfo;
import app.lesson.ui.CheckItemAdapter;
import app.progress.SubscriptionManager;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import res.R;

import review.ReviewLoader;

import java.util.ArrayList;

public class AlphabetFragment extends ReviewFragment {
    public View rootView;
    public Context activity;
    /**
     * Measured height of the wordsCount header, taken once after the first layout. While it is 0,
     * animateHeader updates the count text but does not animate.
     */
    public int headerHeight = 0;
    /**
     * Kept so that a new header animation can cancel the one still running.
     */
    public ValueAnimator headerAnimator = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alphabet, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posts a RangeInfo(6) event on the default EventBus each time the fragment resumes,
        // before any data loads.
        org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(6));

        // Runs on every resume. If items are already loaded, loadData rebuilds the list from them
        // without querying again.
        loadData();

        if (getView() != null) {
            // The root view must be focusable in touch mode and hold focus, or it never receives
            // the back key events below.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Reacting only to ACTION_UP handles one back press once instead of twice
                    // (down and up). Returning true consumes the event so the default back
                    // handling does not also run.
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
     * Binds the RecyclerView to a CheckItemAdapter over the shared items list and wires both item
     * clicks and the check-all row to the same selection state.
     */
    private void setupList() {
        View animLayout = rootView.findViewById(R.id.checkAllLayout);
        final CheckBox checkBox = rootView.findViewById(R.id.createChecker);
        RecyclerView recycler = rootView.findViewById(R.id.contentList);
        recycler.setLayoutManager(new LinearLayoutManager(activity));

        final CheckItemAdapter adapter = new CheckItemAdapter(activity, items);
        if (items != null) {
            recycler.setAdapter(adapter);

            adapter.setItemClickListener(new CheckItemAdapter.OnItemClickListener() {
                @Override
                public boolean onItemClick(int position) {
                    if (items != null) {
                        int checked = 0;

                        // One pass flips the clicked item and counts every selected item,
                        // including the one just changed.
                        for (int i = 0; i < items.size(); i++) {
                            if (i == position) {
                                items.get(i).setSelected(!items.get(i).isSelected());
                            }

                            checked += (items.get(i).isSelected() ? 1 : 0);
                        }

                        // The count maps to state 0 (none), 2 (all) or 1 (some). For example, 2 of
                        // 5 selected gives state 1 and the partial icon, while 5 of 5 gives state
                        // 2.
                        checkBox.setButtonDrawable(androidx.core.content.ContextCompat.getDrawable(activity, iconForState(((checked == 0) ? 0 : ((checked == items.size()) ? 2 : 1)))));
                        // The checkbox shows as checked whenever at least one item is selected,
                        // including a partial selection.
                        checkBox.setChecked(!(checked <= 0));

                        // Refreshes the start action so it reflects the new selection, then
                        // resizes the header for the new count.
                        setupStartClick(activity);
                        animateHeader();
                    }

                    return false;
                }
            });
        }

        // Syncs the checkbox with the selections already present when the list is built, for
        // example items restored from an earlier load.
        int checked = 0;

        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                checked += (items.get(i).isSelected() ? 1 : 0);
            }
        }

        checkBox.setButtonDrawable(androidx.core.content.ContextCompat.getDrawable(activity, iconForState(((checked == 0) ? 0 : ((checked == items.size()) ? 2 : 1)))));
        checkBox.setChecked(!(checked <= 0));

        AlphaTouchListener touchListener = new AlphaTouchListener(animLayout, true);
        touchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                // The icon is chosen from the state before the toggle. A checked box (all or some
                // selected) moves to state 0, and an unchecked one moves to state 2.
                checkBox.setButtonDrawable(androidx.core.content.ContextCompat.getDrawable(activity, iconForState((checkBox.isChecked()) ? 0 : 2)));

                checkBox.setChecked(!checkBox.isChecked());
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        // Every item takes the new checkbox value, so a partial selection becomes
                        // either all or none.
                        items.get(i).setSelected(checkBox.isChecked());
                    }

                    // All rows may have changed, so the whole adapter is redrawn.
                    adapter.notifyDataSetChanged();
                    animateHeader();
                }

                return false;
            }
        });
    }

    // State 1 means only some items are selected; every other state uses the default icon
    public final int iconForState(int state){
        switch (state){
            case 0:
                return R.drawable.review_checker_check;
            case 1:
                return R.drawable.review_checker_uncheck;
            case 2:
                return R.drawable.review_checker_check;
            default:
                return R.drawable.review_checker_check;
        }
    }

    /**
     * Counts the selected items, updates the count text, then animates the header from its current
     * height. It opens to headerHeight when fewer than 3 items are selected and collapses to 0
     * otherwise. For example, 2 selected opens it and 3 collapses it, which matches the "3" in the
     * hint text.
     */
    private void animateHeader() {
        int checked = 0;
        if (items != null && !items.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                checked += (items.get(i).isSelected() ? 1 : 0);
            }
        }

        updateCountText(checked, R.string.activities_selected_count);

        final TextViewCustom itemCountTxt = rootView.findViewById(R.id.wordsCount);
        if (itemCountTxt != null && headerHeight > 0) {
            itemCountTxt.setVisibility(View.VISIBLE);

            if (headerAnimator != null) {
                // Cancelling first stops two animators from writing conflicting heights to the
                // same view.
                headerAnimator.cancel();
            }

            headerAnimator = ValueAnimator.ofInt(itemCountTxt.getMeasuredHeight(), ((checked < 3) ? headerHeight : 0));
            headerAnimator.setDuration(250);
            headerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ViewGroup.LayoutParams layoutParams = itemCountTxt.getLayoutParams();
                    // Each frame writes the animated value into the layout height, which resizes
                    // the header in place.
                    layoutParams.height = (int) animation.getAnimatedValue();
                    itemCountTxt.setLayoutParams(layoutParams);
                }
            });

            headerAnimator.start();
        }
    }

    /**
     * Needs activity and rootView, which onViewCreated sets. Before that it does nothing.
     */
    public final void loadData() {
        if (activity != null) {
            final LinearLayout content = rootView.findViewById(R.id.wordsLayout);

            if (items == null || items.isEmpty()) {
                // Any earlier loader is cancelled and its dialog hidden before a new one starts,
                // so only the latest request drives the screen.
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

                        // A null result or an empty question list leaves an empty, non-null items
                        // list, hides the content and passes View.VISIBLE as the last argument to
                        // showLoadingState.
                        if (result == null || result.getQuestions().isEmpty()) {
                            items = new ArrayList<>();
                            content.setVisibility(View.INVISIBLE);
                            showLoadingState(rootView, 4, View.VISIBLE);
                        } else {
                            items = result.getQuestions();
                            showLoadingState(rootView, 4, View.INVISIBLE);
                            setupStartClick(activity);
                            content.setVisibility(View.VISIBLE);
                            setupList();
                        }

                        // Called in both branches so the header count and height match the loaded
                        // result, including zero items.
                        animateHeader();
                    }
                });
                // appId was set to 1 in onViewCreated, and the third argument is fixed at 1 here.
                loadTask.execute(languageId, appId, 1);
            } else {
                // Items are already present, so the list is shown directly with no loader or
                // loading dialog.
                showLoadingState(rootView, 4, View.INVISIBLE);
                setupStartClick(activity);
                content.setVisibility(View.VISIBLE);
                setupList();
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The performance trace covers all view setup up to trace.stop() at the end of this
        // method.
        Trace trace = FirebasePerformance.startTrace("alphabetFragment");

        super.onViewCreated(view, savedInstanceState);

        // The activity is cached as a Context for loadData, setupList and the listeners, which all
        // use it after this point.
        activity = getActivity();
        rootView = view;
        final TextViewCustom itemCountTxt = rootView.findViewById(R.id.wordsCount);
        TextView titleTxt = rootView.findViewById(R.id.mainTitleTxt);
        appId = 1;

        // The hint text gets "3" as its argument and starts invisible until animateHeader makes it
        // visible.
        itemCountTxt.setTextHtml(getResources().getString(R.string.activities_open_intro_hint, "3"));
        itemCountTxt.setVisibility(View.INVISIBLE);

        titleTxt.setText(getResources().getString(R.string.activities_alphabet_title));

        RelativeLayout closeBtn = view.findViewById(R.id.closeBtn);

        // The listener removes itself on its first call, so headerHeight is measured only once.
        // INVISIBLE views still take part in layout, so the measured height is real.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                headerHeight = itemCountTxt.getMeasuredHeight();
            }
        });

        AlphaTouchListener touchListener = new AlphaTouchListener(closeBtn, true);
        touchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                handleBack();
                return false;
            }
        });

        LinearLayout content = rootView.findViewById(R.id.wordsLayout);
        // Content stays hidden until loadData has items to show.
        content.setVisibility(View.INVISIBLE);

        final TextViewCustom abcBtn = rootView.findViewById(R.id.continueTxt);
        if (abcBtn != null) {
            // The "#000000" colour inside the HTML button text is replaced with the app's colour
            // from AppUtils.getHexColor.
            abcBtn.setTextHtml(activity.getResources().getString(R.string.activities_abc_btn_name, "3").replace("#000000", AppUtils.getHexColor(activity)));
        }

        showLoadingState(rootView, View.VISIBLE, View.INVISIBLE);

        // At this point headerHeight is usually still 0, so only the count text is updated.
        animateHeader();
        trace.stop();
    }
}

/*
 * Builds a signed-in user's stats dashboard: a RecyclerView fed by a list of IndexedItem ids, plus
 * a frame that holds a sign-in banner while the user is signed out. onViewCreated stores a weak
 * reference to the host activity, which must be a BaseAuthActivity, then builds the items, the
 * banner and the adapter in that order. After that the list is rebuilt when a sticky
 * NavigationEvent with id 200 arrives. It is also rebuilt when the fragment becomes visible with a
 * sign-in state that differs from lastState, or on a configuration change while visible. The
 * fragment stays registered on EventBus from onStart until onStop.
 */
package app.dailygoal;

import app.model.IndexedItem;
import app.model.ItemList;
import app.dashboard2.DashboardAdapter;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import achievements.AlphaTouchListener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import tracing.PerformanceTracer;
import events2.NavigationEvent;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.circleProgress.CircleProgressView.CircleItem;
import com.google.firebase.perf.metrics.Trace;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

public class YouStatsFragment extends Fragment {

    /**
     * Shared with the adapter by reference; rebuildItems clears and refills it in place instead of
     * replacing it.
     */
    public ArrayList items = new ArrayList<>();
    public RecyclerView recyclerView;
    public RelativeLayout bannerFrame;
    /**
     * Set in onViewCreated; until then every method that dereferences it would fail, which is why
     * setMenuVisibility checks it for null.
     */
    public WeakReference<FragmentActivity> activityRef;
    public boolean isMenuVisible = false;
    /**
     * Last sign-in state seen by refreshIfChanged; -1 matches neither 0 nor 1, so the first check
     * always rebuilds.
     */
    public int lastState = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentYouStats, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters here as well as in onStop, so tearing down the view leaves no subscription
        // behind.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Being sticky, this also receives the latest posted NavigationEvent as soon as onStart
     * registers, so an id 200 event posted while the fragment was stopped is handled on return;
     * other ids are ignored.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationEvent e) {
        if (e != null && e.getEventId() == 200) {
            rebuildItems();
            setupRecyclerView();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The guard avoids a second registration, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a visible fragment refreshes; passing true forces the rebuild even when the sign-in
        // state is unchanged.
        if (isMenuVisible) {
            refreshIfChanged(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The trace spans the whole view setup and is stopped only after the adapter is attached.
        Trace levelMapTrace = PerformanceTracer.startTrace("YouStatsFragment");
        super.onViewCreated(view, savedInstanceState);
        // Must come before the calls below, since rebuildItems and updateBanner dereference
        // activityRef.
        activityRef = new WeakReference<>(getActivity());

        recyclerView = view.findViewById(ViewIds.statsList);
        bannerFrame = view.findViewById(ViewIds.bannerFrame);
        rebuildItems();
        updateBanner();
        setupRecyclerView();

        levelMapTrace.stop();
    }

    private void setupRecyclerView() {
        // Binding is skipped while the view is not attached to a window or the activity has been
        // collected; a later event 200 or refresh binds it instead.
        if (getView() != null && getView().isAttachedToWindow()) {
            if (recyclerView != null && (activityRef != null && activityRef.get() != null)) {
                recyclerView.setLayoutManager(new LinearLayoutManager(activityRef.get()));
                recyclerView.suppressLayout(true);
                // A new layout manager and adapter are created on each call, both over the same
                // items list.
                DashboardAdapter adapter = new DashboardAdapter(activityRef.get(), items);
                recyclerView.setAdapter(adapter);
            }
        }
    }

    /**
     * Shows the one sign-in banner in the frame while signed out (a refresh replaces it), and
     * empties the frame once signed in.
     */
    public final void updateBanner() {
        // The cast requires the host activity to be a BaseAuthActivity.
        if (!((BaseAuthActivity) activityRef.get()).isUserSignedIn()) {
            LayoutInflater inflater = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View v = inflater.inflate(ResourceIdsMain.signInBanner, null);
            bannerFrame.removeAllViews();
            bannerFrame.addView(v);
            bannerFrame.setVisibility(View.VISIBLE);
            //we listen item touch for selection
            LinearLayout container = v.findViewById(ViewIds.bannerContainer);
            AlphaTouchListener signBannerTouch = new AlphaTouchListener(container, true);
            signBannerTouch.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    // Tapping the banner posts a sticky NavigationEvent with id 201, and the
                    // callback returns false.
                    EventBus.getDefault().postSticky(new NavigationEvent(201));
                    return false;
                }
            });

        } else {
            // removeAllViewsInLayout drops the banner without the layout request that
            // removeAllViews makes, and GONE frees the frame's space.
            bannerFrame.removeAllViewsInLayout();
            bannerFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Returns 1 when signed in and 0 otherwise; refreshIfChanged compares this value against
     * lastState.
     */
    public final int getPremiumState() {
        return ((BaseAuthActivity) activityRef.get()).isUserSignedIn() ? 1 : 0;
    }

    /**
     * Each CircleItem gets an index, a title, a start-line resource and an end-line resource, with
     * -1 in place of a line resource. Steps one and two appear only when the stored language has a
     * descriptor or media, step three loses its start line when neither exists, and step four
     * never has an end line. For example, hasLanguages false and hasMedias true yields steps two,
     * three and four, with step two lacking a start line. Without a context the list is empty.
     */
    public final ItemList buildProgressItems() {
        ArrayList<CircleItem> itemList = new ArrayList<>();
        if (getContext() != null) {
            //languages
            boolean hasLanguages = AppUtils.hasLanguageDescriptor(activityRef.get(), AppUtils.getStoredLanguageId(activityRef.get()));
            //media
            boolean hasMedias = AppUtils.hasMediaForLanguage(activityRef.get(), AppUtils.getStoredLanguageId(activityRef.get()));

            if (hasLanguages)
                itemList.add(new CircleItem(0, activityRef.get().getResources().getString(ResourceIds2.progressStepOne), -1, ResourceIds.progressLineEnd));
            if (hasMedias)
                itemList.add(new CircleItem(1, activityRef.get().getResources().getString(ResourceIds2.progressStepTwo), hasLanguages ? ResourceIds.progressLineStart : -1, ResourceIds.progressLineEnd));

            itemList.add(new CircleItem(2, activityRef.get().getResources().getString(ResourceIds2.progressStepThree), (!hasLanguages && !hasMedias) ? -1 : ResourceIds.progressLineStart, ResourceIds.progressLineEnd));

            itemList.add(new CircleItem(3, activityRef.get().getResources().getString(ResourceIds2.progressStepFour), ResourceIds.progressLineStart, -1));
        }

        return new ItemList(itemList);
    }

    /**
     * Refills only when signed in, with ids 9, 1 (carrying the progress row), 2, 3, then 4 if a
     * challenge alphabet exists, and 5, giving five or six entries; when signed out the list keeps
     * its previous contents.
     */
    public final void rebuildItems() {
        if (items == null)
            items = new ArrayList<>();

        if (((BaseAuthActivity) activityRef.get()).isUserSignedIn()) {
            items.clear();

            items.add(new IndexedItem(9));
            items.add(new IndexedItem(1, buildProgressItems()));
            items.add(new IndexedItem(2));
            items.add(new IndexedItem(3));

            if (AppUtils.hasChallengeAlphabet(activityRef.get()))
                items.add(new IndexedItem(4));
            items.add(new IndexedItem(5));
        }
    }

    /**
     * Rebuilds items, adapter and banner when the sign-in state changed or isAnimate is true.
     * Example: with lastState -1 and the user signed out, the state is 0, so it rebuilds and
     * stores 0; a later call with state 0 and isAnimate false does nothing.
     */
    public final void refreshIfChanged(boolean isAnimate) {
        int currentState = getPremiumState();
        if (lastState != currentState || isAnimate) {
            rebuildItems();
            setupRecyclerView();
            updateBanner();
            lastState = getPremiumState();
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        isMenuVisible = menuVisible;
        // activityRef is null until onViewCreated, and this can be called before the view exists,
        // so the refresh waits until then.
        if (menuVisible && activityRef != null) {
            refreshIfChanged(false);
        }
    }
}

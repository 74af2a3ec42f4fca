/*
 * Store screen that lists purchase offers for either the current course (selectedTab 1, built by
 * buildFamilyItems) or all courses (selectedTab 2, built by buildSubscriptionItems), runs the
 * matching purchase flow and shows banners for recent course rows. onViewCreated keeps the
 * subscription and billing singletons behind weak references, picks the starting tab and registers
 * a readiness listener, then after a 300 ms delay calls initializeAdapter and updateBanners.
 * initializeAdapter rebuilds the list, and the builders also set selectedItem as a side effect, so
 * the updateBottomBar call that follows binds the activity's bottom button to that default row.
 * The button takes one of three paths: a course unlock sent through startPurchase, a subscription
 * launched through the billing manager, or a one-time lifetime purchase. selectedTab,
 * selectedItem, adapter and isIdle are shared mutable state touched from tab taps, list callbacks,
 * dialog listeners and store listeners.
 */
package app.store;

import achievements.AlphaTouchListener;
import achievements.NetworkChecker;
import achievements.RemoteConfigReader;

import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter3.SubscriptionAdapter;
import app.database.CoursesDatabase;
import app.dialog.LoadingDialog2;
import app.dialog.MessageDialog2;
import app.dialog.ConfirmDialog;
import app.dialog.RestartDialog;
import app.games.model.RangeInfo;
import app.games.model.WordNode;
import app.notifications.OfferManager;
import app.progress.EarningsStore;
import app.progress.SubscriptionManager;
import app.resources.AnimRes;
import app.resources.ColorRes;
import app.resources.ResourceIdsMain;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.subscription.PlanSlot;
import app.subscription.ProductPlan;
import app.subscription.PurchaseRecord;

import org.greenrobot.eventbus.EventBus;

import interpolator.SmoothInterpolator;

import com.airbnb.lottie.LottieAnimationView;
import com.android.billingclient.api.Purchase;
import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager2;
import com.norvotix.utils.PurchaseInfo;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import tracing.PerformanceTracer;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import model3.WordDetail;

import androidx.core.content.ContextCompat;

/**
 * Several methods cast the context or activity to MainActivity or BaseAuthActivity, so the
 * fragment expects to be hosted by MainActivity. Work that touches views or dialogs is posted with
 * runOnUiThread, because it can be triggered from store and billing callbacks as well as from
 * touch listeners.
 */
public class StoreTabCoursesFragment extends Fragment {

    /**
     * The tab listeners set this to null so that initializeAdapter builds a fresh adapter, layout
     * manager and listener set for the new tab; otherwise setItems swaps the rows of the existing
     * adapter. The purchase error path and onItemSelected also use a non-null adapter as a sign
     * that the list is still on screen.
     */
    public SubscriptionAdapter adapter;
    public View rootView;
    /**
     * Spinner for the purchase types other than "subscribe"; created lazily by showLoading and
     * hidden by hideLoadingView, which is also the first thing the store ready listener does.
     */
    public LoadingDialog2 loadingDialog;
    /**
     * Separate spinner used only for the "subscribe" type, shown by initBillingHelper and hidden
     * by clearBillingHelper, which initializeAdapter calls on every rebuild.
     */
    public LoadingDialog2 billingHelper;
    /**
     * Created in onViewCreated; showDialog(1) is used after a pending purchase ends and
     * showDialog(2) after a successful "subscribe". Dismissed on configuration change and set to
     * null in onDestroyView, and every caller checks it for null first.
     */
    public RestartDialog loadHelper;
    /**
     * Re-entry guard for startPurchase: a request only starts while this is true, and it is set
     * back only by the store error callback or by the offline branch, so repeated taps during a
     * pending request are ignored.
     */
    public boolean isIdle = true;
    /**
     * The row the bottom bar acts on. The list builders assign a default (the first row in most
     * branches), onItemSelected replaces it, and null makes updateBottomBar slide the bar off
     * screen.
     */
    public PurchaseRecord selectedItem = null;
    /**
     * Fixed at 0, 1 or 2 for the fragment's life and handed to getSubscriptionMessage, so the
     * bottom button text does not change between refreshes.
     */
    public int randomIndex = new Random().nextInt(3);
    /**
     * Read from the "action" argument with default 1; the value 3 forces selectedTab to 2 in
     * onViewCreated.
     */
    public int action;
    /**
     * Replaced in onViewCreated by getStoredCourseIndex. It is the threshold courseBtnCr[0] must
     * reach before a course unlock is offered, the number shown on each banner through
     * formatPrice, and the last constructor argument of each ProductPlan built here.
     */
    public int priceLimit = 20000;
    /**
     * Only 1 and 2 are used: 1 builds buildFamilyItems and highlights the title tab, 2 builds
     * buildSubscriptionItems and highlights the courses tab. updateTabBar can force it back to 1
     * when isFlagEnabled is true.
     */
    public int selectedTab = 1;
    public int openFrom;
    /**
     * Set from getPreferredLanguageId in onViewCreated. It separates current-course rows from
     * other courses' rows in the purchase history, is matched against offer course ids in
     * buildFamilyItems, and is passed to the activity's subscribe and unsubscribe log calls.
     */
    public int languageId;
    /**
     * Replaced from remote config by getMinMonths. Only the value 1 is tested: it makes the
     * trailing short plan the one-month offer; any other value gives the three-month offer unless
     * the one-month one is owned and the three-month one is not.
     */
    public int variant = 3;

    public StoreTabCoursesFragment() {
    }

    /**
     * Posts to the UI thread so it can be called from store callbacks. The dialog is created once
     * and reused until onDestroyView clears it; 500 is passed through to LoadingDialog2.show
     * unchanged.
     */
    private void showLoading() {
        if (getContext() != null)
            ((MainActivity) getContext()).runOnUiThread(() -> {
                if (loadingDialog == null)
                    loadingDialog = (new LoadingDialog2());
                loadingDialog.show(getContext(), 500);
            });
    }

    /**
     * Rebuilds the offer list for selectedTab. The order matters: selectedItem is cleared,
     * updateTabBar may reset selectedTab to 1, the billing spinner is hidden, and only then is the
     * builder picked, so the list matches the tab the bar ended up showing. Nothing happens once
     * onDestroyView has set rootView to null.
     */
    private void initializeAdapter() {
        if (rootView != null && getContext() instanceof MainActivity) {
            ((MainActivity) getContext()).runOnUiThread(() -> {
                // Checked again inside the runnable because the view may have been destroyed
                // between posting and running.
                if (rootView != null && getContext() != null) {
                    // Cleared before building so a row from the old list cannot stay selected; the
                    // builder assigns a new default or leaves it null.
                    selectedItem = null;
                    updateTabBar();
                    clearBillingHelper();
                    final ArrayList<PurchaseRecord> items = selectedTab == 1 ? buildFamilyItems() : buildSubscriptionItems();
                    RecyclerView recyclerView = rootView.findViewById(ViewIds.subscriptionList);
                    new StringBuilder().append("initializeAdapter: ").append(items.size()).append(" ").append(selectedTab);
                    // Taken on the first build and after every tab switch, since the tab listeners
                    // null the adapter; later calls only replace the rows and keep the existing
                    // listener.
                    if (adapter == null) {
                        adapter = new SubscriptionAdapter(getContext(), items);
                        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                        recyclerView.setAdapter(adapter);
                        adapter.setListener(new SubscriptionAdapter.Listener() {
                            @Override
                            public void onSkuSelected(String skuName) {
                                // Opens the family sharing screen for the given offer id only when
                                // the host is a BaseAuthActivity; a null id is ignored.
                                if (getActivity() instanceof BaseAuthActivity && skuName != null)
                                    showDocumentFragment(skuName);
                            }

                            @Override
                            public void onItemSelected(PurchaseRecord item, int position) {
                                if (adapter != null) {
                                    if (item.getProductInfo() != null) {
                                        item.getProductInfo().getProductId();
                                    } else if (item.getPlan() != null) {
                                        item.getPlan().getTitle();
                                    } else {
                                        item.getLifetimeOffer().getFamilyType().getOneTimeOffer().getProductId();
                                    }
                                    adapter.selectItem(position);
                                    selectedItem = item;
                                    updateBottomBar(true);
                                }
                            }

                            @Override
                            public void onPlanSelected(ProductPlan plan) {
                                if (plan.getTier() == 6) {
                                    ConfirmDialog dialog2 = new ConfirmDialog(getContext());
                                    dialog2.showSimple(getResources().getString(StringIds.unsubscribeDialogTitle),
                                            getResources().getString(StringIds.unsubscribeDialogMessage, plan.getTitle()),
                                            getResources().getString(StringIds.unsubscribeDialogNegative), getResources().getString(StringIds.unsubscribeDialogPositive), false);
                                    dialog2.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
                                        @Override
                                        public boolean onPositive() {
                                            return false;
                                        }

                                        @Override
                                        public boolean onNegative() {
                                            startPurchase(plan.getDiscountPercent(), "unsubscribe");
                                            return false;
                                        }
                                    });

                                } else if (plan.getTier() == 7) {
                                    startPurchase(plan.getDiscountPercent(), "resubscribe");
                                }
                            }
                        });
                    } else
                        adapter.setItems(items);

                    // Runs for both a new and a reused adapter, so the bar shows or hides
                    // according to the default the builder chose.
                    updateBottomBar(true);


                    // While the purchase-end flag is set, a loading overlay covers the list. It is
                    // looked up by id first, so repeated rebuilds add it only once, and it is
                    // removed on the first rebuild after registerStoreListener clears the flag.
                    ConstraintLayout parent = rootView.findViewById(ViewIds.listContainer);
                    if (parent != null) {
                        View loadingView = parent.findViewById(ViewIds.loadingOverlay);
                        if (AppPreferences.isPurchaseEnd(getContext())) {
                            if (loadingView == null) {
                                loadingView = LayoutInflater.from(getContext()).inflate(ResourceIdsMain.loadingOverlayLayout, null, false);

                                // A 0 by 0 size with start, top, end and bottom all constrained to
                                // the list makes ConstraintLayout stretch the overlay exactly over
                                // the list.
                                ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, 0);
                                params.startToStart = ViewIds.subscriptionList;
                                params.topToTop = ViewIds.subscriptionList;
                                params.endToEnd = ViewIds.subscriptionList;
                                params.bottomToBottom = ViewIds.subscriptionList;
                                LottieAnimationView lav = loadingView.findViewById(ViewIds.loadingAnimation);
                                // Picks the dark or light animation asset to match the current
                                // dark mode setting.
                                if (lav != null)
                                    lav.setAnimation(AppUtils.isDarkModeEnabled(getContext()) ?
                                            "loading_data_general_dark.json" :
                                            "loading_data_general.json");
                                parent.addView(loadingView, params);
                            }
                        } else {
                            if (loadingView != null)
                                parent.removeView(loadingView);
                        }
                    }

                }
            });
        }

    }

    /**
     * Restyles the two tabs and sets their weights from the three values getSelectedTab returns:
     * index 0 decides whether the divider shows, and indices 1 and 2 decide whether only one tab
     * is laid out. New tab listeners are attached on every call, and each tap restyles the tabs,
     * changes selectedTab, drops the adapter and rebuilds the list.
     */
    public final void updateTabBar() {
        if (getContext() != null && rootView != null) {
            int[] courseTabs = storeRef.get().getSelectedTab(getContext());
            new StringBuilder().append("tab: ").append(courseTabs[0]).append(" ").append(courseTabs[1]).append(" ").append(courseTabs[2]);

            // For example a result of {1, 0, 5} gives true: the spacer and language tab get weight
            // 0 and the content weight 2, so the courses tab fills the row; the courses tab keeps
            // whatever weight it already had.
            boolean hasOneTabOnly = courseTabs[1] == 0 && courseTabs[2] != 0;

            View line = rootView.findViewById(ViewIds.tabDivider);
            if (line != null)
                line.setVisibility(courseTabs[0] == 0 ? View.GONE : View.VISIBLE);

            LinearLayout content = rootView.findViewById(ViewIds.tabContent);
            LinearLayout left = rootView.findViewById(ViewIds.tabSpacer);
            TextViewCustom language = rootView.findViewById(ViewIds.titleText);
            TextViewCustom courses = rootView.findViewById(ViewIds.coursesTabText);
            View tab1 = rootView.findViewById(ViewIds.languageTab);
            View tab2 = rootView.findViewById(ViewIds.coursesTab);
            ImageView flag = rootView.findViewById(ViewIds.languageFlag);

            language.setText(AppUtils.getLanguageTitle(getContext(), AppUtils.getStoredLanguageId(getContext())));
            courses.setText(getResources().getString(StringIds.coursesTabTitle, String.valueOf(AppPreferences.getAvailableResource(getContext(), "courses"))));

            language.setTextColor(ContextCompat.getColor(getContext(), selectedTab == 1 ? ColorRes.activeText : ColorRes.inactiveText));
            courses.setTextColor(ContextCompat.getColor(getContext(), selectedTab == 2 ? ColorRes.activeText : ColorRes.inactiveText));

            language.setTypeface(selectedTab == 1 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            courses.setTypeface(selectedTab == 2 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            flag.setImageResource(AppUtils.getDrawableIdOrDefault(getContext(), "flag_" + AppUtils.getStoredLanguageId(getContext())));
            flag.setVisibility(selectedTab == 1 ? View.VISIBLE : View.INVISIBLE);

            AlphaTouchListener languageListener = new AlphaTouchListener(tab1, true);
            languageListener.setTouchListener(v -> {
                // The highlight animation runs before selectedTab changes; updateTabStyle returns
                // without doing anything when a lifetime purchase or owned primary offer exists.
                updateTabStyle(0.0f);
                selectedTab = 1;
                adapter = null;
                initializeAdapter();
                return false;
            });

            AlphaTouchListener coursesListener = new AlphaTouchListener(tab2, true);
            coursesListener.setTouchListener(v -> {
                updateTabStyle(1.0f);
                selectedTab = 2;
                adapter = null;
                initializeAdapter();
                return false;
            });

            if (left != null && content != null && tab1 != null && tab2 != null) {
                LinearLayout.LayoutParams mLeftParams = (LinearLayout.LayoutParams) left.getLayoutParams();
                LinearLayout.LayoutParams mContentParams = (LinearLayout.LayoutParams) content.getLayoutParams();
                LinearLayout.LayoutParams mLanguageParams = (LinearLayout.LayoutParams) tab1.getLayoutParams();
                LinearLayout.LayoutParams mCoursesParams = (LinearLayout.LayoutParams) tab2.getLayoutParams();
                if (hasOneTabOnly) {
                    mLeftParams.weight = 0f;
                    mContentParams.weight = 2f;
                    mLanguageParams.weight = 0f;
                } else {
                    // With the flag on, the courses tab collapses to weight 0 and the tab is
                    // forced to 1; because initializeAdapter calls this method before choosing a
                    // builder, the tab 1 list is the one built.
                    if (AppUtils.isFlagEnabled(getContext())) {
                        mLeftParams.weight = 0f;
                        mContentParams.weight = 2f;
                        mLanguageParams.weight = 1f;
                        mCoursesParams.weight = 0f;
                        selectedTab = 1;
                    } else {
                        // Spacer weight 0 puts the highlight under the language tab and 1 under
                        // the courses tab, the same end values updateTabStyle animates toward.
                        mLeftParams.weight = selectedTab == 1 ? 0f : 1f;
                        mContentParams.weight = 1f;
                        mLanguageParams.weight = 1f;
                    }
                }

                left.setLayoutParams(mLeftParams);
                content.setLayoutParams(mContentParams);
                tab1.setLayoutParams(mLanguageParams);
                tab2.setLayoutParams(mCoursesParams);
            }
        }
    }

    /**
     * Shown from the bottom bar when a course unlock row is chosen but isSubscribed is false. Only
     * the negative choice acts, returning the activity to its dashboard; both handlers return
     * false.
     */
    public final void showRestoreDialog() {
        if (getContext() != null) {
            ConfirmDialog msgDialog = new ConfirmDialog(getContext());
            msgDialog.showSimple(getResources().getString(StringIds.restoreDialogTitle), getResources().getString(StringIds.restoreDialogMessage),
                    getResources().getString(StringIds.restoreDialogNegative), getResources().getString(StringIds.restoreDialogPositive), false);
            msgDialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
                @Override
                public boolean onPositive() {
                    return false;
                }

                @Override
                public boolean onNegative() {
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).resetToDashboard(true);
                    return false;
                }
            });
        }
    }

    /**
     * Same shape as showRestoreDialog, with different texts; showDocumentFragment shows it when
     * the activity is missing or the user is not signed in.
     */
    public final void showPlanDialog() {
        if (getContext() != null) {
            ConfirmDialog msgDialog = new ConfirmDialog(getContext());
            msgDialog.showSimple(getResources().getString(StringIds.planDialogTitle), getResources().getString(StringIds.planDialogMessage),
                    getResources().getString(StringIds.planDialogNegative), getResources().getString(StringIds.planDialogPositive), false);
            msgDialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
                @Override
                public boolean onPositive() {
                    return false;
                }

                @Override
                public boolean onNegative() {
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).resetToDashboard(true);
                    return false;
                }
            });
        }
    }

    /**
     * Counterpart of showLoading for the "subscribe" flow, on its own dialog instance so
     * clearBillingHelper and hideLoadingView can hide each one independently.
     */
    public final void initBillingHelper() {
        if (getContext() != null)
            ((MainActivity) getContext()).runOnUiThread(() -> {
                if (billingHelper == null)
                    billingHelper = new LoadingDialog2();
                billingHelper.showLoading(getContext());
            });
    }

    /**
     * The first argument comes from a plan's getDiscountPercent at every call in this class. The
     * type is compared case-insensitively, and a non-zero getNetworkStatus counts as online. A
     * store error listener is registered before the action is sent; a null error counts as
     * success, logs the subscribe or unsubscribe event, and for "subscribe" shows restart dialog
     * 2. A non-null error hides both spinners and shows the message.
     */
    public final void startPurchase(int courseId, String type) {
        if (getContext() != null && isIdle) {
            isIdle = false;
            new StringBuilder().append(courseId).append(" ").append(type);
            if (AppUtils.getNetworkStatus(getContext()) != 0) {
                if (type.equalsIgnoreCase("subscribe"))
                    initBillingHelper();
                else
                    showLoading();


                // Registered before sendCourseAction so a result reported during the send is still
                // caught.
                storeRef.get().registerErrorListener(new SubscriptionManager.ErrorListener() {
                    @Override
                    public void onError(String error) {
                        // Reset first, so the user can start another request whatever the outcome.
                        isIdle = true;
                        if (error == null) {
                            if (getActivity() != null && getActivity() instanceof BaseAuthActivity) {
                                if (type.equalsIgnoreCase("subscribe"))
                                    ((BaseAuthActivity) getActivity()).logFlowerSubscribe(languageId);
                                else if (type.equalsIgnoreCase("unsubscribe"))
                                    ((BaseAuthActivity) getActivity()).logFlowerUnsubscribe(languageId);
                            }

                            if (type.equalsIgnoreCase("subscribe")) {
                                if (loadHelper != null && !loadHelper.isDialogShowing())
                                    loadHelper.showDialog(2);
                            }
                        } else if (getContext() != null && adapter != null) {
                            clearBillingHelper();
                            hideLoadingView();
                            if (getContext() instanceof BaseAuthActivity)
                                ((BaseAuthActivity) getContext()).runOnUiThread(() -> {
                                    MessageDialog2 msgDialog = new MessageDialog2();
                                    msgDialog.showMessage(getContext(), getResources().getString(StringIds.purchaseErrorTitle), error);
                                });


                            // Passing null removes this listener from the store after an error is
                            // shown.
                            if (storeRef != null)
                                storeRef.get().registerErrorListener(null);
                        }
                    }
                });

                // "resubscribe" reaches the store as "subscribe", but the spinner choice and the
                // logging above use the original type: a resubscribe shows loadingDialog, logs
                // nothing and never opens restart dialog 2.
                storeRef.get().sendCourseAction(type.equalsIgnoreCase("resubscribe") ? "subscribe" : type, courseId);
            } else {
                // Offline: the guard is released at once and the connection message is shown, so
                // the user can retry.
                isIdle = true;
                showPurchaseError();
            }
        }
    }

    /**
     * Animates the highlight between the two tabs: position 0.0 means the language tab, 1.0 the
     * courses tab. Callers pass these exact literals, so the float equality tests match. Skipped
     * entirely when a lifetime purchase is enabled or the primary best offer is owned.
     */
    public final void updateTabStyle(float position) {
        if (rootView != null && getContext() != null && !storeRef.get().getLifetimeStatus().isEnabled()
                && !storeRef.get().getPrimaryPurchase(false).getPurchaseInfo().getBestOffer().isOwned()) {
            TextViewCustom language = rootView.findViewById(ViewIds.titleText);
            TextViewCustom courses = rootView.findViewById(ViewIds.coursesTabText);
            LinearLayout left = rootView.findViewById(ViewIds.tabSpacer);

            language.setTextColor(ContextCompat.getColor(getContext(), position == 0f ? ColorRes.activeText : ColorRes.inactiveText));
            courses.setTextColor(ContextCompat.getColor(getContext(), position == 1f ? ColorRes.activeText : ColorRes.inactiveText));

            language.setTypeface(position == 0f ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            courses.setTypeface(position == 1f ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            if (left != null) {
                // The start value is the opposite end: position 1 animates the spacer weight from
                // 0 to 1 and position 0 from 1 to 0, over 450 ms.
                ValueAnimator anim = ValueAnimator.ofFloat(position == 1 ? 0 : 1f, position);
                anim.setDuration(450);
                anim.setInterpolator(new SmoothInterpolator());
                anim.addUpdateListener(valueAnimator -> {
                    float animatedValue = (Float) valueAnimator.getAnimatedValue();
                    LinearLayout.LayoutParams mLeftParams = (LinearLayout.LayoutParams) left.getLayoutParams();
                    mLeftParams.weight = animatedValue;
                    left.setLayoutParams(mLeftParams);
                });
                anim.start();
            }
        }
    }

    /**
     * Builds the tab 2 list from the all-course records, choosing between four layouts: an enabled
     * lifetime purchase, an owned course family plan, an active all-course subscription, or the
     * catalog. PurchaseRecord(0) rows are only added while NetworkChecker reports the device
     * online. selectedItem is set as a side effect and can stay null, which hides the bottom bar.
     */
    public final ArrayList<PurchaseRecord> buildSubscriptionItems() {
        ArrayList<PurchaseRecord> items = new ArrayList<>();

        PurchaseInfo monthlyRec = storeRef.get().getPurchaseByProductId("com.fel.all.subscription").getPurchaseInfo();
        PurchaseInfo familyRec = storeRef.get().getPurchaseByProductId("com.fel.all.family").getPurchaseInfo();

        WordNode lifetime = storeRef.get().getLifetimeStatus();
        PurchaseInfo.SubscriptionOffer selectedOffer = storeRef.get().getPrimaryPurchase(false).getPurchaseInfo().getBestOffer();
        boolean hasNetwork = new NetworkChecker().isOnline(getContext());

        selectedItem = null;

        new StringBuilder().append("productIsAvailable ").append(monthlyRec.getYearlyOffer().hasPrice()).append(" ")
                .append(monthlyRec.getYearlyOffer().getFormattedPrice());

        OfferManager offerManager = new OfferManager(getContext());

        // With lifetime enabled there is only the lifetime row with true in its third flag, plus a
        // PurchaseRecord(0) when online; selectedItem stays null, so the bottom bar slides away.
        if (lifetime.isEnabled()) {
            items.add(new PurchaseRecord(1, lifetime, true, false, false));

            if (hasNetwork)
                items.add(new PurchaseRecord(0));

        } else {
            // An owned course family offer lists the all-course family yearly offer first, and
            // that first row becomes the selection, followed by the lifetime row.
            if (storeRef.get().getPurchaseByProductId("com.fel.one.family").getPurchaseInfo().getBestOffer().isOwned() && !lifetime.isEnabled()) {
                items.add(new PurchaseRecord(1, familyRec.getYearlyOffer(),
                        getResources().getString(StringIds.familyPlanTitle),
                        getResources().getString(StringIds.familyPlanMembers, String.valueOf(new RemoteConfigReader().getFamilyNumber(getContext()))), false, true, false));

                if (hasNetwork)
                    items.add(new PurchaseRecord(0));

                items.add(new PurchaseRecord(1, lifetime, false, false, offerManager.isPrimaryActive()));

                selectedItem = items.get(0);
            } else {
                new StringBuilder().append("premiumActiveDetail.isPurchased() ").append(selectedOffer.isActive()).append(" ")
                        .append(selectedOffer.isFamily()).append(" ").append(selectedOffer.getFamilyType()).append(" ")
                        .append(familyRec.getYearlyOffer().getFamilyType());

                // Applies when the primary offer is active, tied to no course (course id 0), and
                // either has no purchase token or runs 12 months. A token-bearing 6-month
                // subscription therefore falls through to the catalog branch.
                if (selectedOffer.isActive() && selectedOffer.getCourseId() == 0 &&
                        (!selectedOffer.hasPurchaseToken() || selectedOffer.getMonths() == 12)) {

                    // With a token, a family plan is followed by the lifetime row, selected; a
                    // single plan is followed by the family yearly offer, selected, and then
                    // lifetime. Without a token only the current offer's row is added and nothing
                    // is selected.
                    if (selectedOffer.hasPurchaseToken()) {
                        if (selectedOffer.isFamily()) {
                            items.add(new PurchaseRecord(1, selectedOffer, getResources().getString(StringIds.familyPlanTitle),
                                    getResources().getString(StringIds.familyPlanMembers, String.valueOf(new RemoteConfigReader().getFamilyNumber(getContext()))), true, false, false));


                            if (hasNetwork)
                                items.add(new PurchaseRecord(0));

                            selectedItem = new PurchaseRecord(1, lifetime, false, true, offerManager.isPrimaryActive());
                            items.add(selectedItem);
                        } else {
                            items.add(new PurchaseRecord(1, selectedOffer, true, false, false));

                            if (hasNetwork)
                                items.add(new PurchaseRecord(0));

                            selectedItem = new PurchaseRecord(1, familyRec.getYearlyOffer(),
                                    getResources().getString(StringIds.familyPlanTitle),
                                    getResources().getString(StringIds.familyPlanMembers, String.valueOf(new RemoteConfigReader().getFamilyNumber(getContext()))), false, true, false);

                            items.add(selectedItem);
                            items.add(new PurchaseRecord(1, lifetime, false, false, offerManager.isPrimaryActive()));
                        }
                    } else {
                        items.add(new PurchaseRecord(1, selectedOffer, true, false, false));
                    }
                } else {

                    // Catalog branch. A plan whose id is not 4 and whose discount percent is 0 is
                    // shown alone, and only tier 5 preselects it. getCurrentItem falls back to a
                    // plan with id 4, so an empty purchase history goes on to the offer list. If
                    // the yearly offer has no price the list stays empty.
                    ProductPlan baseItem = getCurrentItem();
                    new StringBuilder().append(baseItem.getPlanId()).append(" ").append(baseItem.getDiscountPercent());
                    if (baseItem.getPlanId() != 4 && baseItem.getDiscountPercent() == 0) {
                        new StringBuilder().append("add: ").append(baseItem.getPlanId()).append(" ");
                        items.add(new PurchaseRecord(baseItem.getPlanId(), baseItem, baseItem.getTier() != 5, true));
                        if (baseItem.getTier() == 5)
                            selectedItem = items.get(0);
                        AppUtils.bindRatingStars(getContext(), rootView.findViewById(ViewIds.ratingStars),
                                storeRef.get().getSelectedTab(getContext()));
                    } else if (monthlyRec.getYearlyOffer().hasPrice()) {
                        boolean hasAddedLifetimeOrder = false;
                        boolean course2ProductAdded = false;

                        // When OfferManager reports the primary offer active and the lifetime
                        // one-time offer has a price, lifetime goes first with its last flag true
                        // and no promotional offer is tried; the yearly row then gets false in its
                        // second-to-last flag because hasAddedLifetimeOrder is true.
                        boolean lifetimeIsActive = offerManager.isPrimaryActive() && lifetime.getFamilyType().getOneTimeOffer().hasPrice();

                        if (lifetimeIsActive) {
                            items.add(new PurchaseRecord(1, lifetime, false, true, true));
                            hasAddedLifetimeOrder = true;
                        }

                        if (!lifetimeIsActive) {
                            // The offer type picks the promotional source: 2 uses the manager's
                            // sku name, 7 the 3-day trial yearly offer, 3 or 6 the 7-day trial
                            // yearly offer, and 4 the offer code; types 2 and 4 also require
                            // hasOfferOne to be false. Any promotional row sets
                            // course2ProductAdded, which decides the layout of the rest of the
                            // list.
                            int family = offerManager.getOfferType();
                            new StringBuilder().append(family).append(" ").append(offerManager.getSkuName());

                            if (family == 2) {

                                if (offerManager.getSkuName() != null && !offerManager.hasOfferOne()) {

                                    PurchaseInfo.SubscriptionOffer skuDetails2 = storeRef.get().getSkuDetails(offerManager.getSkuName(), false);
                                    if (skuDetails2 != null && skuDetails2.hasPrice()) {


                                        course2ProductAdded = true;

                                        String discount = getResources().getString(StringIds.discountLabel, computeDiscountPercent(skuDetails2, monthlyRec, family) + "%");
                                        // A 6-month promotional offer is compared with the regular
                                        // six-month price and any other with the yearly price;
                                        // both prices go to formatPricePerMonth with the
                                        // promotional offer's month count and currency.
                                        long priceYearMicrocode = (skuDetails2.getMonths() == 6 ? monthlyRec.getSixMonthOffer() : monthlyRec.getYearlyOffer()).getPriceMicros();
                                        String messageText = getResources().getString(skuDetails2.getMonths() == 6 ? StringIds.sixMonthPriceComparison : StringIds.yearlyPriceComparison,
                                                AppUtils.formatPricePerMonth(getContext(), skuDetails2.getCurrencyCode(), skuDetails2.getPriceMicros(), skuDetails2.getMonths()),
                                                AppUtils.formatPricePerMonth(getContext(), skuDetails2.getCurrencyCode(), priceYearMicrocode, skuDetails2.getMonths()));

                                        items.add(new PurchaseRecord(1, skuDetails2,
                                                getResources().getString(StringIds.specialOfferTitle),
                                                discount, messageText, false, true, true));

                                    }
                                }
                            } else if (family == 7) {
                                PurchaseInfo.SubscriptionOffer skuDetails = monthlyRec.getYearlyTrial3Offer();

                                if (skuDetails.hasPrice()) {
                                    course2ProductAdded = true;

                                    String discount = getResources().getString(StringIds.discountLabel, computeDiscountPercent(skuDetails, monthlyRec, family) + "%");
                                    items.add(new PurchaseRecord(1, skuDetails,
                                            getResources().getString(StringIds.specialOfferTitle), discount, "timeout", false, true, true));
                                }
                            } else if (family == 3 || family == 6) {
                                PurchaseInfo.SubscriptionOffer skuDetails = monthlyRec.getYearlyTrial7Offer();
                                if (skuDetails.hasPrice()) {
                                    course2ProductAdded = true;
                                    // The day count in the text is the literal "7" here, whereas
                                    // buildFamilyItems takes it from getTrialDays.
                                    String messageText = getResources().getString(StringIds.trialOfferDescription, "7", skuDetails.getFormattedPrice());
                                    String skuDetail = getResources().getString(StringIds.trialOfferSubtitle);
                                    items.add(new PurchaseRecord(1, skuDetails,
                                            getResources().getString(StringIds.specialOfferTitle), skuDetail, messageText, false, true, true));
                                }
                            } else if (family == 4) {
                                if (offerManager.getOfferCode() != null && !offerManager.hasOfferOne()) {
                                    PurchaseInfo.SubscriptionOffer skuDetails2 = storeRef.get().getSkuDetails(offerManager.getOfferCode(), false);
                                    boolean productCanBeShown = skuDetails2 != null && skuDetails2.hasPrice();
                                    if (productCanBeShown) {
                                        course2ProductAdded = true;
                                        String discount = getResources().getString(StringIds.discountLabel, computeDiscountPercent(skuDetails2, monthlyRec, family) + "%");
                                        long priceYearMicrocode = (skuDetails2.getMonths() == 6 ? monthlyRec.getSixMonthOffer() : monthlyRec.getYearlyOffer()).getPriceMicros();
                                        String messageText = getResources().getString(skuDetails2.getMonths() == 6 ? StringIds.sixMonthPriceComparison : StringIds.yearlyPriceComparison,
                                                AppUtils.formatPricePerMonth(getContext(), skuDetails2.getCurrencyCode(), skuDetails2.getPriceMicros(), skuDetails2.getMonths()),
                                                AppUtils.formatPricePerMonth(getContext(), skuDetails2.getCurrencyCode(), priceYearMicrocode, skuDetails2.getMonths()));

                                        items.add(new PurchaseRecord(1, skuDetails2,
                                                getResources().getString(StringIds.specialOfferTitle), discount, messageText, false, true, true));
                                    }
                                }
                            }
                        }

                        // Three layouts follow. Without a promotional row: yearly, family,
                        // lifetime unless already first, then six-month. With an unowned 6-month
                        // promotional row: yearly, family, lifetime, and no six-month row.
                        // Otherwise: family, lifetime, six-month. items.get(0) is the promotional
                        // row whenever course2ProductAdded is true, because that flag is only set
                        // when the lifetime row was not added first.
                        if (monthlyRec.getYearlyOffer().hasPrice()) {

                            if (!course2ProductAdded) {

                                int discount = computeDiscountPercent(monthlyRec.getYearlyOffer(), monthlyRec, 0);

                                String discountText = getResources().getString(StringIds.discountLabel, discount + "%");
                                items.add(new PurchaseRecord(1, monthlyRec.getYearlyOffer(),
                                        getResources().getString(StringIds.yearlyPlanTitle), discountText, false, !hasAddedLifetimeOrder, false));
                                items.add(new PurchaseRecord(1, familyRec.getYearlyOffer(),
                                        getResources().getString(StringIds.familyPlanTitle),
                                        getResources().getString(StringIds.familyPlanMembers, String.valueOf(new RemoteConfigReader().getFamilyNumber(getContext()))), false, false, false));

                                if (!lifetimeIsActive)
                                    items.add(new PurchaseRecord(1, lifetime, false, false, false));

                                items.add(new PurchaseRecord(1, monthlyRec.getSixMonthOffer(), monthlyRec.getSixMonthOffer().isOwned(), false, false));
                            } else if (!items.get(0).getProductInfo().isOwned() && items.get(0).getProductInfo().getMonths() == 6) {
                                int discount = computeDiscountPercent(monthlyRec.getYearlyOffer(), monthlyRec, 0);

                                String discountText = getResources().getString(StringIds.discountLabel, discount + "%");
                                items.add(new PurchaseRecord(1, monthlyRec.getYearlyOffer(),
                                        getResources().getString(StringIds.yearlyPlanTitle), discountText, false, false, false));
                                items.add(new PurchaseRecord(1, familyRec.getYearlyOffer(),
                                        getResources().getString(StringIds.familyPlanTitle),
                                        getResources().getString(StringIds.familyPlanMembers, String.valueOf(new RemoteConfigReader().getFamilyNumber(getContext()))), false, false, false));
                                items.add(new PurchaseRecord(1, lifetime, false, false, false));
                            } else {
                                items.add(new PurchaseRecord(1, familyRec.getYearlyOffer(),
                                        getResources().getString(StringIds.familyPlanTitle),
                                        getResources().getString(StringIds.familyPlanMembers, String.valueOf(new RemoteConfigReader().getFamilyNumber(getContext()))), false, false, false));
                                items.add(new PurchaseRecord(1, lifetime, false, false, false));
                                items.add(new PurchaseRecord(1, monthlyRec.getSixMonthOffer(), monthlyRec.getSixMonthOffer().isOwned(), false, false));
                            }

                            // At most one short plan follows while the six-month offer is not
                            // owned. For example, with variant 3 and nothing owned the three-month
                            // offer is added; with variant 1 the one-month offer is added.
                            if (!monthlyRec.getSixMonthOffer().isOwned()) {
                                if (variant == 1 ||
                                        (monthlyRec.getOneMonthOffer().isOwned() && !monthlyRec.getThreeMonthOffer().isOwned())) {
                                    items.add(new PurchaseRecord(1, monthlyRec.getOneMonthOffer(),
                                            monthlyRec.getOneMonthOffer().isOwned(), false, false));
                                } else {
                                    items.add(new PurchaseRecord(1, monthlyRec.getThreeMonthOffer(),
                                            monthlyRec.getThreeMonthOffer().isOwned(), false, false));
                                }
                            }
                        }

                        // A PurchaseRecord(0) entry is appended when online and any of the six-,
                        // three- or one-month offers is owned.
                        if (hasNetwork && (monthlyRec.getSixMonthOffer().isOwned() || monthlyRec.getThreeMonthOffer().isOwned() || monthlyRec.getOneMonthOffer().isOwned())) {
                            items.add(new PurchaseRecord(0));
                        }

                        // Preselects the first row, which is the lifetime row, the promotional row
                        // or the yearly row, depending on the branches above.
                        if (!items.isEmpty())
                            selectedItem = items.get(0);

                    }
                }
            }

            // Rating stars are rebound for the all-course tab with index 2; buildFamilyItems
            // passes 1.
            if (rootView != null)
                AppUtils.bindRatingStarsWithIndex(getContext(), rootView.findViewById(ViewIds.ratingStars),
                        storeRef.get().getSelectedTab(getContext()), 2);
        }

        return items;
    }

    /**
     * Builds the tab 1 list from the course records with the same four-way layout as
     * buildSubscriptionItems, with these differences: eligibility comes from isOfferEligible,
     * promotional offers require hasOfferOne to be true, offer types 8, 9 and 11 add their own
     * rows, and a plan row with id 4 can be appended at the end. rootView must still be set, since
     * several branches read the rating stars view from it.
     */
    public final ArrayList<PurchaseRecord> buildFamilyItems() {
        ArrayList<PurchaseRecord> items = new ArrayList<>();
        WordNode lifetime = storeRef.get().getCourseLifetimeStatus();
        PurchaseInfo.SubscriptionOffer selectedOffer = storeRef.get().getPrimaryPurchase(true).getPurchaseInfo().getBestOffer();
        PurchaseInfo courseRec = storeRef.get().getPurchaseByProductId("com.fel.one.subscription").getPurchaseInfo();
        PurchaseInfo courseRec2 = storeRef.get().getPurchaseByProductId("com.fel.one.family").getPurchaseInfo();

        // True when either the primary course offer or the course family best offer is active for
        // languageId. For example, an active offer for course 5 while languageId is 7, with the
        // family offer inactive, gives false and leads to the catalog.
        boolean hasCourseSubs = ((selectedOffer.isActive() && selectedOffer.getCourseId() == languageId) ||
                (courseRec2.getBestOffer().isActive() && courseRec2.getBestOffer().getCourseId() == languageId));
        boolean hasNetwork = new NetworkChecker().isOnline(getContext());

        selectedItem = null;
        if (lifetime.isEnabled()) {
            items.add(new PurchaseRecord(1, lifetime, true, false, false));
            if (hasNetwork)
                items.add(new PurchaseRecord(0));
            AppUtils.bindRatingStars(getContext(), rootView.findViewById(ViewIds.ratingStars), storeRef.get().getSelectedTab(getContext()));
        } else {
            OfferManager offerManager = new OfferManager(getContext());


            // An active course subscription is shown as the current offer only if it has no token
            // or runs 12 months; with a token the family and lifetime upgrades are added just as
            // in buildSubscriptionItems.
            if (hasCourseSubs && (!selectedOffer.hasPurchaseToken() || selectedOffer.getMonths() == 12)) {

                if (selectedOffer.hasPurchaseToken()) {
                    if (selectedOffer.isFamily()) {
                        items.add(new PurchaseRecord(1, selectedOffer,
                                getResources().getString(StringIds.familyPlanTitle),
                                getResources().getString(StringIds.familyPlanMembers, String.valueOf(new RemoteConfigReader().getFamilyNumber(getContext()))), true, false, false));

                        if (hasNetwork)
                            items.add(new PurchaseRecord(0));

                        selectedItem = new PurchaseRecord(1, lifetime, false, true, offerManager.isOfferEligible());
                        items.add(selectedItem);
                    } else {
                        items.add(new PurchaseRecord(1, selectedOffer, true, false, false));

                        if (hasNetwork)
                            items.add(new PurchaseRecord(0));

                        selectedItem = new PurchaseRecord(1, courseRec2.getYearlyOffer(),
                                getResources().getString(StringIds.familyPlanTitle),
                                getResources().getString(StringIds.familyPlanMembers, String.valueOf(new RemoteConfigReader().getFamilyNumber(getContext()))), false, true, false);

                        items.add(selectedItem);

                        items.add(new PurchaseRecord(1, lifetime, false, false, offerManager.isOfferEligible()));
                    }
                } else {
                    items.add(new PurchaseRecord(1, selectedOffer, true, false, false));
                }

                AppUtils.bindRatingStars(getContext(), rootView.findViewById(ViewIds.ratingStars), storeRef.get().getSelectedTab(getContext()));

            } else {

                ProductPlan baseItem = getCurrentItem();

                // The plan row is shown alone when the flag is off, the offer has no token and the
                // manager reports a cross-course purchase, or when the plan id is not 4 and the
                // tier is not 5. Because the second case excludes tier 5, the preselection below
                // is only reached through the first case.
                if ((!AppUtils.isFlagEnabled(getContext()) && !selectedOffer.hasPurchaseToken() && SubscriptionManager.getInstance(getContext()).hasCrossCoursePurchase()) ||
                        (baseItem.getPlanId() != 4 && baseItem.getTier() != 5)) {
                    new StringBuilder().append("add: ").append(baseItem.getPlanId()).append(" ");
                    items.add(new PurchaseRecord(baseItem.getPlanId(), baseItem, baseItem.getTier() != 5, true));
                    if (baseItem.getTier() == 5)
                        selectedItem = items.get(0);
                    AppUtils.bindRatingStars(getContext(), rootView.findViewById(ViewIds.ratingStars),
                            storeRef.get().getSelectedTab(getContext()));
                } else {
                    // Same lifetime-first rule as in buildSubscriptionItems, but gated on
                    // isOfferEligible.
                    boolean lifetimeIsActive = offerManager.isOfferEligible() && lifetime.getFamilyType().getOneTimeOffer().hasPrice();

                    boolean hasLifetimeItem = false;

                    if (lifetimeIsActive) {
                        items.add(new PurchaseRecord(1, lifetime, false, true, true));
                        hasLifetimeItem = true;
                    }
                    boolean winbackItemAdded = false;
                    if (!lifetimeIsActive) {
                        int family = offerManager.getOfferType();
                        new StringBuilder().append(family).append(" ").append(offerManager.getSkuName());

                        // Here the sku name is used only when hasOfferOne is true, the reverse of
                        // the all-course list, and getSkuDetails is asked with true.
                        if (family == 2) {
                            if (offerManager.getSkuName() != null && offerManager.hasOfferOne()) {

                                PurchaseInfo.SubscriptionOffer skuDetails2 = storeRef.get().getSkuDetails(offerManager.getSkuName(), true);

                                if (skuDetails2 != null && skuDetails2.hasPrice()) {

                                    winbackItemAdded = true;

                                    String discount = getResources().getString(StringIds.discountLabel, computeDiscountPercent(skuDetails2, courseRec, family) + "%");
                                    items.add(new PurchaseRecord(1, skuDetails2,
                                            getResources().getString(StringIds.specialOfferTitle), discount, false, true, true));
                                }
                            }
                        } else if (family == 3 || family == 6) {
                            if (offerManager.getSkuName() != null && offerManager.hasOfferOne()) {
                                PurchaseInfo.SubscriptionOffer skuDetails = storeRef.get().getSkuDetails(offerManager.getSkuName(), true);
                                // getSkuDetails is not null-checked here, unlike in the type 2 and
                                // type 4 branches.
                                if (skuDetails.hasPrice()) {
                                    winbackItemAdded = true;
                                    String messageText = getResources().getString(StringIds.trialOfferDescription, String.valueOf(skuDetails.getTrialDays()), skuDetails.getFormattedPrice());
                                    String skuDetail = getContext().getResources().getString(StringIds.trialOfferSubtitle);
                                    items.add(new PurchaseRecord(1, skuDetails,
                                            getResources().getString(StringIds.specialOfferTitle), skuDetail, messageText, false, true, true));
                                }
                            }
                        } else if (family == 4) {
                            if (offerManager.getOfferCode() != null && offerManager.hasOfferOne()) {
                                PurchaseInfo.SubscriptionOffer skuDetails2 = storeRef.get().getSkuDetails(offerManager.getOfferCode(), true);
                                if (skuDetails2 != null && skuDetails2.hasPrice()) {
                                    winbackItemAdded = true;
                                    String discount = getResources().getString(StringIds.discountLabel, computeDiscountPercent(skuDetails2, courseRec, family) + "%");
                                    items.add(new PurchaseRecord(1, skuDetails2,
                                            getResources().getString(StringIds.specialOfferTitle), discount, false, true, true));
                                }
                            }
                        } else if (family == 8) {
                            PurchaseInfo.SubscriptionOffer skuDetails = courseRec2.getYearlyTrial3Offer();
                            if (skuDetails.hasPrice()) {
                                winbackItemAdded = true;
                                // Discount from the ratio of the 3-day trial family price to the
                                // regular family yearly price. For example, 80,000,000 and
                                // 40,000,000 micros give a ratio of 2, so 100 / 2 = 50, the
                                // percentage is 50 and the discount is 100 − 50 = 50.
                                int longTrialPercent = Math.round(100.0F / ((float) courseRec2.getYearlyOffer().getPriceMicros() / courseRec2.getYearlyTrial3Offer().getPriceMicros()) / 5.0F * 5.0F);

                                int discount = 100 - longTrialPercent;
                                String discountPercent = getResources().getString(StringIds.familyDiscountLabel, discount + "%");
                                String messageText = courseRec2.getYearlyOffer().getFormattedPrice();
                                PurchaseRecord pr = new PurchaseRecord(1, courseRec2.getYearlyTrial3Offer(),
                                        getResources().getString(StringIds.familyPlanTitle),
                                        getResources().getString(StringIds.familyPlanMembers, String.valueOf(new RemoteConfigReader().getFamilyNumber(getContext()))), false, true, true);
                                // This constructor overload takes no message text, so the discount
                                // label and the regular yearly price are attached through these
                                // two setters.
                                pr.setReceiptToken(discountPercent);
                                pr.setReceiptSignature(messageText);
                                items.add(pr);


                            }
                        } else if (family == 11) {
                            PurchaseInfo.SubscriptionOffer skuDetails = courseRec.getYearlyTrial7Offer();
                            if (skuDetails.hasPrice()) {
                                winbackItemAdded = true;
                                String messageText = getResources().getString(StringIds.trialOfferDescription, String.valueOf(skuDetails.getTrialDays()), skuDetails.getFormattedPrice());
                                String discount = getResources().getString(StringIds.discountLabel, computeDiscountPercent(skuDetails, courseRec, family) + "%");

                                items.add(new PurchaseRecord(1, skuDetails,
                                        getResources().getString(StringIds.specialOfferTitle), discount, messageText, false, true, true));
                            }
                        } else if (family == 9) {
                            // The offer comes from the holder's fallbackOffer, and the discount
                            // text comes from its getOffer() percent rather than from
                            // computeDiscountPercent.
                            PurchaseInfo.OfferHolder notificationData = offerManager.getLifetimeOffer(getContext());
                            PurchaseInfo.SubscriptionOffer skuDetails = notificationData.fallbackOffer;
                            boolean productCanBeShown = skuDetails != null && skuDetails.hasPrice();
                            if (productCanBeShown) {
                                winbackItemAdded = true;
                                String discount = getResources().getString(StringIds.discountLabel, notificationData.getOffer().getDiscountPercent() + "%");
                                items.add(new PurchaseRecord(1, notificationData.fallbackOffer,
                                        getResources().getString(StringIds.specialOfferTitle), discount, false, true, true));
                            }
                        }
                    }

                    // Without a priced course yearly offer no catalog rows are added, so the list
                    // holds at most a lifetime or promotional row before the plan row check below.
                    if (courseRec.getYearlyOffer().hasPrice()) {
                        if (!winbackItemAdded) {
                            int discount = computeDiscountPercent(courseRec.getYearlyOffer(), courseRec, 0);
                            String discountText = getResources().getString(StringIds.discountLabel, discount + "%");

                            items.add(new PurchaseRecord(1, courseRec.getYearlyOffer(),
                                    getResources().getString(StringIds.yearlyPlanTitle), discountText, false, !hasLifetimeItem, false));
                            items.add(new PurchaseRecord(1, courseRec2.getYearlyOffer(),
                                    getResources().getString(StringIds.familyPlanTitle),
                                    getResources().getString(StringIds.familyPlanMembers, String.valueOf(new RemoteConfigReader().getFamilyNumber(getContext()))), false, false, false));


                            if (!lifetimeIsActive)
                                items.add(new PurchaseRecord(1, lifetime, false, false, false));


                            items.add(new PurchaseRecord(1, courseRec.getSixMonthOffer(), courseRec.getSixMonthOffer().isOwned(), false, false));
                        } else {
                            if (courseRec.getYearlyOffer().hasPrice()) {
                                // items.get(0) is the promotional row here. If it is inactive and
                                // runs 6 months, yearly, family and lifetime follow; otherwise
                                // family, lifetime and six-month follow. Offer type 8 skips the
                                // family row because its promotional row already uses the family
                                // offer.
                                if (!items.get(0).getProductInfo().isActive() && items.get(0).getProductInfo().getMonths() == 6) {
                                    items.add(new PurchaseRecord(1, courseRec.getYearlyOffer(), false, false, false));


                                    if (offerManager.getOfferType() != 8)
                                        items.add(new PurchaseRecord(1, courseRec2.getYearlyOffer(),
                                                getResources().getString(StringIds.familyPlanTitle),
                                                getResources().getString(StringIds.familyPlanMembers, String.valueOf(new RemoteConfigReader().getFamilyNumber(getContext()))), false, false, false));

                                    items.add(new PurchaseRecord(1, lifetime, false, false, false));
                                } else {
                                    if (offerManager.getOfferType() != 8)
                                        items.add(new PurchaseRecord(1, courseRec2.getYearlyOffer(),
                                                getResources().getString(StringIds.familyPlanTitle),
                                                getResources().getString(StringIds.familyPlanMembers, String.valueOf(new RemoteConfigReader().getFamilyNumber(getContext()))), false, false, false));
                                    items.add(new PurchaseRecord(1, lifetime, false, false, false));
                                    items.add(new PurchaseRecord(1, courseRec.getSixMonthOffer(), courseRec.getSixMonthOffer().isOwned(), false, false));
                                }
                            }
                        }

                        // Same short-plan choice as the all-course list: one-month when variant is
                        // 1 or the one-month offer is owned and the three-month one is not,
                        // otherwise three-month.
                        if (!courseRec.getSixMonthOffer().isOwned()) {

                            if (variant == 1 ||
                                    (courseRec.getOneMonthOffer().isOwned() && !courseRec.getThreeMonthOffer().isOwned())) {
                                items.add(new PurchaseRecord(1, courseRec.getOneMonthOffer(),
                                        courseRec.getOneMonthOffer().isOwned(), false, false));
                            } else {
                                items.add(new PurchaseRecord(1, courseRec.getThreeMonthOffer(),
                                        courseRec.getThreeMonthOffer().isOwned(), false, false));
                            }
                        }

                        if (hasNetwork && (courseRec.getSixMonthOffer().isOwned() ||
                                courseRec.getThreeMonthOffer().isOwned() || courseRec.getOneMonthOffer().isOwned())) {
                            items.add(new PurchaseRecord(0));
                        }
                    }


                    // A plan with id 4 is appended when no course subscription is active. Its last
                    // flag is true only when nothing else was added, for example when no offer has
                    // a price yet.
                    if (baseItem.getPlanId() == 4 && !hasCourseSubs) {
                        items.add(new PurchaseRecord(baseItem.getPlanId(), baseItem, baseItem.getTier() != 5, items.isEmpty()));
                        AppUtils.bindRatingStars(getContext(), rootView.findViewById(ViewIds.ratingStars),
                                storeRef.get().getSelectedTab(getContext()));
                    }

                    // Preselects the first row: lifetime, promotional, yearly, or the plan row
                    // when it is alone.
                    if (!items.isEmpty())
                        selectedItem = items.get(0);

                }
            }

        }
        if (rootView != null)
            AppUtils.bindRatingStarsWithIndex(getContext(), rootView.findViewById(ViewIds.ratingStars),
                    storeRef.get().getSelectedTab(getContext()), 1);


        return items;
    }

    /**
     * Posted to the UI thread; does nothing when loadingDialog was never created or was cleared in
     * onDestroyView.
     */
    public final void hideLoadingView() {

        if (getContext() != null)
            ((MainActivity) getContext()).runOnUiThread(() -> {
                if (loadingDialog != null) {
                    loadingDialog.hide();
                }
            });
    }

    /**
     * Same as hideLoadingView, for the billing spinner.
     */
    public final void clearBillingHelper() {

        if (getContext() != null)
            ((MainActivity) getContext()).runOnUiThread(() -> {
                if (billingHelper != null)
                    billingHelper.hideLoading();
            });
    }

    /**
     * Fills the banner container with one row per recent other-course purchase. It returns early,
     * leaving any earlier banners in place, when the history is null or empty, the flag is on, or
     * no row qualifies; otherwise the container is cleared before inflating.
     */
    public final void updateBanners() {

        if (rootView != null && getContext() != null) {
            LinearLayout banners = rootView.findViewById(ViewIds.bannersContainer);
            ArrayList<WordDetail> items = storeRef.get().getPurchasesFromDb();

            if (items == null || items.isEmpty() || AppUtils.isFlagEnabled(getContext())) {
                return;
            }

            // Uses getTrueTimeMillis rather than the device clock for the 24-hour window.
            final ArrayList<PlanSlot> recents = buildRecentItems(items, AppUtils.getTrueTimeMillis());
            if (recents.isEmpty()) {
                return;
            }
            LayoutInflater inflater = LayoutInflater.from(getContext());
            banners.removeAllViews();

            for (PlanSlot slot : recents) {
                View root = inflater.inflate(ResourceIdsMain.courseBannerLayout, null, false);
                banners.addView(root, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                ImageView icon = root.findViewById(ViewIds.bannerIcon);
                TextViewCustom title = root.findViewById(ViewIds.titleText);
                TextViewCustom price = root.findViewById(ViewIds.bannerPrice);
                TextViewCustom action = root.findViewById(ViewIds.bannerStatus);
                TextViewCustom description = root.findViewById(ViewIds.bannerDescription);
                TextViewCustom date = root.findViewById(ViewIds.bannerDate);
                TextViewCustom btn = root.findViewById(ViewIds.bannerButton);

                // The flag drawable is looked up by name from the plan's getDiscountPercent, the
                // same value the button passes to startPurchase as the course id.
                int imageId = AppUtils.getDrawableIdOrDefault(getContext(), "flag_" + slot.getPlan().getDiscountPercent());
                icon.setImageResource(imageId);
                title.setText(slot.getPlan().getTitle());
                // Every banner shows the same figure, priceLimit with space grouping, for example
                // "20 000".
                price.setText(formatPrice(priceLimit));

                // Tier 6 gets the active texts and colour and its button unsubscribes; any other
                // tier gets the inactive texts and its button resubscribes.
                if (slot.getPlan().getTier() == 6) {
                    description.setText(getContext().getResources().getString(StringIds.activeBannerDescription));
                    btn.setText(getContext().getResources().getString(StringIds.activeBannerButton));
                    action.setText(getContext().getResources().getString(StringIds.activeBannerStatus));
                    action.setTextColor(ContextCompat.getColor(getContext(), ColorRes.activeText));
                } else {
                    description.setText(getContext().getResources().getString(StringIds.inactiveBannerDescription));
                    btn.setText(getContext().getResources().getString(StringIds.inactiveBannerButton));
                    action.setText(getContext().getResources().getString(StringIds.inactiveBannerStatus));
                    action.setTextColor(ContextCompat.getColor(getContext(), ColorRes.mutedText));
                }

                date.setText(slot.getPlan().getFormattedDate());
                AlphaTouchListener listener = new AlphaTouchListener(btn, true);
                listener.setTouchListener(v -> {
                    if (slot.getPlan().getTier() == 6)
                        startPurchase(slot.getPlan().getDiscountPercent(), "unsubscribe");
                    else
                        startPurchase(slot.getPlan().getDiscountPercent(), "resubscribe");
                    return false;
                });
            }

        }


    }


    /**
     * When the store reports ready, the spinner is hidden and the list and banners are rebuilt. If
     * a purchase had just ended, the flag is cleared first so the rebuild removes the overlay;
     * when the restart dialog is free, the rebuild waits for its action, which also opens the
     * family sharing screen once for an offer id stored by the bottom bar purchase listener.
     */
    public final void registerStoreListener() {
        storeRef.get().registerReadyListener(new SubscriptionManager.ReadyListener() {
            @Override
            public void onReady() {
                new StringBuilder().append("initializeStoreListener onChanged: ").append(AppPreferences.isPurchaseEnd(getContext()));

                hideLoadingView();

                if (AppPreferences.isPurchaseEnd(getContext())) {
                    // Cleared before any rebuild so initializeAdapter removes the overlay and
                    // updateBottomBar attaches a live button.
                    AppPreferences.setPurchaseEnd(getContext(), false);
                    if (loadHelper != null && !loadHelper.isDialogShowing()) {
                        loadHelper.showDialog(1);
                        loadHelper.setListener(new RestartDialog.RestartListener() {
                            @Override
                            public void onAction() {
                                initializeAdapter();
                                updateBanners();

                                String sku = AppPreferences.getFamilySubscriptionOfferId(getActivity());
                                // The stored id is cleared before opening the screen, so a later
                                // ready event cannot open it a second time.
                                if (!sku.isEmpty()) {
                                    AppPreferences.setFamilySubscriptionOfferId(getActivity(), "");
                                    showDocumentFragment(sku);
                                }
                            }
                        });
                    } else {
                        initializeAdapter();
                        updateBanners();
                    }
                } else {
                    initializeAdapter();
                    updateBanners();
                }
            }
        });
    }

    /**
     * The bar lives in the activity's decor view, not in this fragment's layout. A null selection
     * slides it down by 500 px; otherwise its text is set and it slides back to 0. smooth false
     * makes both moves instant, as used on the first call. While the purchase-end flag is set the
     * button is dimmed and no new click handler is attached.
     */
    public final void updateBottomBar(boolean smooth) {

        if (getActivity() != null) {
            Window window = getActivity().getWindow();
            if (window != null) {
                ViewGroup decorView = (ViewGroup) window.getDecorView();
                View bottomBar = decorView.findViewById(ViewIds.bottomBar);
                TextView hintBtn = decorView.findViewById(ViewIds.bottomBarButton);
                if (bottomBar != null && hintBtn != null) {

                    if (selectedItem == null) {
                        bottomBar.animate().translationY(500).setDuration(smooth ? 260 : 0).start();
                    } else {
                        hintBtn.setText(AppUtils.getSubscriptionMessage(getContext(), selectedItem.getProductInfo(), randomIndex));

                        if (bottomBar.getTranslationY() != 0) {
                            bottomBar.animate().translationY(0).setDuration(smooth ? 260 : 0).start();
                        }

                        if (AppPreferences.isPurchaseEnd(getContext())) {
                            hintBtn.setAlpha(0.5f);
                        } else {
                            hintBtn.setAlpha(1.0f);
                            AlphaTouchListener listener = new AlphaTouchListener(hintBtn, true);
                            listener.setTouchListener(v -> {

                                // Every condition is checked again when tapped, since the
                                // selection and references can change after the handler was
                                // attached.
                                if (getContext() != null && activityRef != null && selectedItem != null) {
                                    if (AppUtils.getNetworkStatus(getContext()) != 0) {
                                        // Request code 4 is the course unlock path. Without a
                                        // subscription the restore dialog opens. With enough
                                        // credits a confirmation opens, whose positive choice
                                        // sends "subscribe". Otherwise a message shows both
                                        // numbers; for example, with priceLimit 20000 and a total
                                        // of 15000 it receives "20000" and "15000".
                                        if (selectedItem.getRequestCode() == 4) {
                                            EarningsStore courseStats = new EarningsStore();
                                            int[] courseBtnCr = courseStats.getCurrentCourseTotals(getContext());

                                            if (!AppUtils.isSubscribed(getContext())) {
                                                showRestoreDialog();
                                            } else if (courseBtnCr[0] >= priceLimit) {
                                                if (AppUtils.getNetworkStatus(getContext()) != 0) {
                                                    ConfirmDialog dialog2 = new ConfirmDialog(getContext());
                                                    dialog2.showSimple(getResources().getString(StringIds.unlockCourseTitle),
                                                            getResources().getString(StringIds.unlockCourseMessage, selectedItem.getPlan().getTitle(),
                                                                    String.valueOf(selectedItem.getPlan().getRank())),
                                                            getResources().getString(StringIds.unlockCoursePositive), getResources().getString(StringIds.unlockCourseNegative), true);
                                                    // Unlike the unsubscribe dialog, here the positive
                                                    // choice starts the request.
                                                    dialog2.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
                                                        @Override
                                                        public boolean onPositive() {
                                                            startPurchase(selectedItem.getPlan().getDiscountPercent(), "subscribe");
                                                            return false;
                                                        }

                                                        @Override
                                                        public boolean onNegative() {
                                                            return false;
                                                        }
                                                    });
                                                } else
                                                    showPurchaseError();
                                            } else {
                                                MessageDialog2 msgDialog = new MessageDialog2();
                                                msgDialog.showMessage(getContext(), getResources().getString(StringIds.unlockCourseTitle),
                                                        getResources().getString(StringIds.notEnoughCreditsMessage, String.valueOf(priceLimit), String.valueOf(courseBtnCr[0])
                                                        ));
                                            }
                                        } else if (selectedItem.getProductInfo() != null) {
                                            // Computed before the billing flow starts so the
                                            // purchase callback works from captured values rather
                                            // than a selection that may change meanwhile.
                                            final boolean familyPlan = selectedItem.getProductInfo().getProductId().equals("com.fel.one.family")
                                                    || selectedItem.getProductInfo().getProductId().equals("com.fel.all.family");
                                            String productId = selectedItem.getProductInfo().getProductId();

                                            activityRef.get().signInAndLaunchSubscription(getActivity(), selectedItem.getProductInfo());
                                            activityRef.get().setPurchaseListener(new BillingManager2.PurchaseUpdateListener() {
                                                @Override
                                                public void onPurchase(Purchase purchase) {

                                                    if (getContext() != null) {
                                                        // After a family purchase, the 7-day trial offer's
                                                        // document id is stored so the restart dialog action
                                                        // can open the sharing screen; any other purchase
                                                        // clears the stored id.
                                                        if (familyPlan) {
                                                            String code = SubscriptionManager.getInstance(getActivity()).getPurchaseByProductId(productId).getPurchaseInfo().getYearlyTrial7Offer().getDocumentId();
                                                            if (code != null && !code.isEmpty())
                                                                AppPreferences.setFamilySubscriptionOfferId(getActivity(), code);
                                                        } else {
                                                            AppPreferences.setFamilySubscriptionOfferId(getActivity(), "");
                                                        }

                                                        // Rebuilds the list to reflect the purchase and
                                                        // posts RangeInfo(23) on the default EventBus for
                                                        // other screens.
                                                        initializeAdapter();
                                                        EventBus.getDefault().post(new RangeInfo(23));
                                                    }


                                                }


                                                @Override
                                                public void onBillingResult(com.android.billingclient.api.BillingResult billingResult) {
                                                    if (billingResult != null)
                                                        new StringBuilder().append(billingResult.getDebugMessage()).append(" ");
                                                }
                                            });
                                        } else {
                                            // One-time lifetime purchase. For an auto-renew record
                                            // the offer is swapped for the one matching
                                            // OfferManager's lifetime sku when that sku is not
                                            // null. refresh runs before the in-app flow is
                                            // launched.
                                            PurchaseInfo offer = selectedItem.getLifetimeOffer().getFamilyType();
                                            if (selectedItem.isAutoRenew()) {

                                                String lifetimeOfferId = new OfferManager(getContext()).getLifetimeSku();
                                                if (lifetimeOfferId != null)
                                                    offer = selectedItem.findLifetimeOffer(lifetimeOfferId).getFamilyType();
                                            }
                                            offer.refresh();
                                            activityRef.get().signInAndLaunchInApp(getActivity(), offer);
                                            activityRef.get().setPurchaseListener(new BillingManager2.PurchaseUpdateListener() {
                                                @Override
                                                public void onPurchase(Purchase purchase) {
                                                    initializeAdapter();
                                                    EventBus.getDefault().post(new RangeInfo(23));
                                                }


                                                @Override
                                                public void onBillingResult(com.android.billingclient.api.BillingResult billingResult) {

                                                    // Response code 0 is the billing library's OK
                                                    // result; only then is the message shown, and only
                                                    // while the fragment is attached.
                                                    if (getContext() != null && billingResult != null && billingResult.getResponseCode() == 0) {
                                                        MessageDialog2 msgDialog = new MessageDialog2();
                                                        msgDialog.showMessage(getContext(), getString(StringIds.billingResultTitle), getString(StringIds.billingResultMessage));
                                                    }
                                                }
                                            });
                                        }
                                    } else
                                        showPurchaseError();
                                }
                                return false;
                            });
                        }
                    }


                }
            }
        }
    }

    /**
     * Public entry point that always animates the bar.
     */
    public void refreshBottomBar() {
        updateBottomBar(true);
    }

    /**
     * Used wherever the network check fails.
     */
    public final void showPurchaseError() {
        if (getContext() != null) {
            MessageDialog2 msgDialog = new MessageDialog2();
            msgDialog.showMessage(getContext(), getResources().getString(StringIds.noConnectionTitle),
                    getResources().getString(StringIds.noConnectionMessage));
        }
    }

    /**
     * Requires a signed-in user, otherwise the plan dialog is shown. A non-empty id opens the
     * sharing screen in the activity's fragment container with bottom-up animations and hides the
     * bottom navigation, which the screen's destroy listener shows again. A null or empty id shows
     * an error message.
     */
    public final void showDocumentFragment(String sku) {
        if (getActivity() != null && ((BaseAuthActivity) getActivity()).isUserSignedIn()) {

            if (sku != null && !sku.isEmpty()) {

                FamilySharingFragment fragment = new FamilySharingFragment();
                fragment.configure(false, sku);
                fragment.setDestroyListener(new FamilySharingFragment.DestroyListener() {
                    @Override
                    public void onDestroyRequested() {
                        if (getActivity() != null)
                            ((MainActivity) getActivity()).showBottomNavigation();
                    }
                });
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(AnimRes.bottomUp, AnimRes.bottomDown);
                ft.add(ViewIds.fragmentContainer, fragment, null).commit();
                ((MainActivity) getActivity()).hideBottomNavigation();
            } else {
                MessageDialog2 msgDialog = new MessageDialog2();
                msgDialog.showMessage(getContext(), getResources().getString(StringIds.documentErrorTitle), "Something wrong with the document...");
            }
        } else {
            showPlanDialog();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The restart dialog is dismissed on configuration changes.
        if (loadHelper != null)
            loadHelper.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates; all wiring happens in onViewCreated.
        return inflater.inflate(ResourceIdsMain.storeTabCoursesLayout, container, false);
    }

    @Override
    public void onDestroyView() {
        // Nulls every view-bound reference so posted runnables and late callbacks, which test
        // rootView, adapter or the dialogs, skip their work. The weak references are cleared and
        // set to null, so methods that call storeRef.get() may only run between onViewCreated and
        // this point.
        super.onDestroyView();
        rootView = null;
        loadingDialog = null;
        loadHelper = null;
        billingHelper = null;
        if (activityRef != null && activityRef.get() != null) {
            activityRef.clear();
            activityRef = null;
        }
        if (storeRef != null && storeRef.get() != null) {
            storeRef.clear();
            storeRef = null;
        }
        adapter = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Weak references to the subscription manager and billing manager singletons, set in
     * onViewCreated and set to null in onDestroyView.
     */
    public WeakReference<SubscriptionManager> storeRef;
    public WeakReference<BillingManager2> activityRef;

    /**
     * Setup order: priceLimit, rootView, both references, languageId and the restart dialog come
     * first, because the tab choice, bottom bar and builders read them. The bottom bar is hidden
     * instantly while selectedItem is still null, the ready listener is registered, and the first
     * list build waits 300 ms. The trace covers the whole method, including when the activity is
     * missing.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Trace traceGetCourses = PerformanceTracer.startTrace("storeTabCourses");
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {

            priceLimit = AppUtils.getStoredCourseIndex(getContext());
            rootView = view;

            storeRef = new WeakReference<>(SubscriptionManager.getInstance(getContext()));
            languageId = AppUtils.getPreferredLanguageId(getContext(), true);
            activityRef = new WeakReference<>(BillingManager2.getInstance(getActivity()));
            loadHelper = new RestartDialog(getContext());

            storeRef.get().getForcedSubscriptionStatus(AppUtils.getStoredLanguageId(getContext()));

            RemoteConfigReader remoteConfigReader = new RemoteConfigReader();
            variant = remoteConfigReader.getMinMonths(getContext());

            if (getArguments() != null) {
                openFrom = getArguments().getInt("openFrom", 2);
                action = getArguments().getInt("action", 1);
                new StringBuilder().append("storeTabCourses: ").append(openFrom);
            }

            // With a lifetime purchase or an owned primary offer the fragment opens on tab 2, as
            // it does for action 3 or an active offer.
            boolean premiumAvailable = storeRef.get().getLifetimeStatus().isEnabled() || storeRef.get().getPrimaryPurchase(false).getPurchaseInfo().getBestOffer().isOwned();
            selectedTab = (this.action == 3 || premiumAvailable || (new OfferManager(getContext()).hasActiveOffer())) ? 2 : 1;

            updateBottomBar(false);

            registerStoreListener();
            updateTabBar();

            AppUtils.bindRatingStars(getContext(), view.findViewById(ViewIds.ratingStars), storeRef.get().getSelectedTab(getContext()));

            // Created on the main thread, so the build runs there 300 ms later; both calls check
            // rootView, so nothing happens if the view was destroyed meanwhile.
            new Handler().postDelayed(() -> {
                initializeAdapter();
                updateBanners();
            }, 300);

            TextView terms = view.findViewById(ViewIds.termsLink);
            TextView privacy = view.findViewById(ViewIds.privacyLink);

            if (terms != null) {
                AlphaTouchListener listener = new AlphaTouchListener(terms, true);
                listener.setTouchListener(v -> {
                    // Opens the link in an external app; if no app can handle the intent the
                    // exception is swallowed and the tap does nothing.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appmaker.example/termsapp")));
                    } catch (ActivityNotFoundException ignored) {
                    }
                    return false;
                });
            }

            if (terms != null) {
                AlphaTouchListener listener1 = new AlphaTouchListener(privacy, true);
                listener1.setTouchListener(v -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appmaker.example/privacyapp")));
                    } catch (ActivityNotFoundException ignored) {
                    }
                    return false;
                });
            }
        }

        traceGetCourses.stop();
    }

    /**
     * Formats a whole number with spaces between groups of three: 20000 becomes "20 000" and
     * 1234567 becomes "1 234 567". English symbols are used first so that only the grouping
     * separator changes.
     */
    public final String formatPrice(int value) {
        DecimalFormat decimalFormat = new DecimalFormat("#,###", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();


        symbols.setGroupingSeparator(' ');
        decimalFormat.setDecimalFormatSymbols(symbols);
        return decimalFormat.format(value);

    }

    /**
     * Keeps rows for other courses (index neither languageId nor 0) with sequence 4 whose
     * timestamp is within the last 24 hours. 1000 * 60 * 60 * 24 is 86,400,000 ms and fits in an
     * int; for example, time 1,000,000,000,000 gives a cutoff of 999,913,600,000. Because
     * buildPurchaseItem receives the same time, these rows take its second branch unless errors is
     * 1.
     */
    public final ArrayList<PlanSlot> buildRecentItems(ArrayList<WordDetail> details, long time) {
        final ArrayList<PlanSlot> res = new ArrayList<>();

        for (WordDetail detail : details) {
            if (detail.getIndex() != languageId && detail.getIndex() != 0 &&
                    detail.getSequence() == 4 &&
                    detail.getTimestamp() > (time - (1000 * 60 * 60 * 24))) {
                ProductPlan item = buildPurchaseItem(detail, time);
                res.add(new PlanSlot(item.getPlanId(), item));
            }
        }

        return res;
    }

    /**
     * The loop keeps the last matching current-language row, not the newest by timestamp. Without
     * a match it returns the default plan (id 4, tier 5, timestamp 0), so the result is never
     * null.
     */
    public final ProductPlan findLatestPurchase(ArrayList<WordDetail> details, long time) {
        ProductPlan res = null;
        for (WordDetail detail : details) {
            if (detail.getIndex() == languageId && detail.getSequence() == 4 && detail.getTimestamp() > (time - (1000 * 60 * 60 * 24)))
                res = buildPurchaseItem(detail, time);
        }

        if (res == null)
            res = new ProductPlan(
                    4, 2, 5, languageId, getLanguageTitle(getContext(), languageId, AppUtils.getLanguageId(getContext())),
                    getResources().getString(StringIds.coursePlanDescription), 0, priceLimit);

        return res;
    }

    /**
     * Matches sequences 2, 3, 5 or 6 for this language or index 0 that either have repeats 0 or a
     * timestamp still in the future; the last match wins and null means none matched.
     */
    public final ProductPlan findPurchaseItem(ArrayList<WordDetail> details) {
        ProductPlan res = null;
        for (WordDetail detail : details) {
            new StringBuilder().append(detail.getSequence()).append(" ").append(details.size()).append(" ").append(detail.getTimestamp());
            if (((detail.getSequence() == 5 || detail.getSequence() == 6 || detail.getSequence() == 2 || detail.getSequence() == 3) &&
                    (detail.getRepeats() == 0 || detail.getTimestamp() > AppUtils.getTrueTimeMillis())) &&
                    (detail.getIndex() == 0 || detail.getIndex() == languageId)) {
                res = new ProductPlan(
                        detail.getSequence(), detail.getRepeats(), detail.getErrors(), detail.getIndex(), getLanguageTitle(getContext(), languageId, AppUtils.getLanguageId(getContext())),
                        detail.getTimestamp(), detail.getTranslation(), detail.getPronunciation());
            }
        }
        return res;
    }

    /**
     * Three cases. errors 1 keeps the row's values with rank 6. A row from the last 24 hours gets
     * rank 7 for sequence 4 and 6 otherwise, and keeps its own course index only for sequences 4
     * and 5. Older rows become the default plan (id 4, credits 2, rank 5, timestamp 0). Sequence 4
     * rows use their word as the title; others use the language title.
     */
    public final ProductPlan buildPurchaseItem(WordDetail detail, long time) {
        ProductPlan res;
        int courseId, learnCredits, planId, rank;
        long timestamp;


        if (detail.getErrors() == 1) {
            learnCredits = detail.getRepeats();
            planId = detail.getSequence();
            courseId = detail.getIndex();
            timestamp = detail.getTimestamp();
            rank = 6;
        } else if (detail.getTimestamp() > (time - (1000 * 60 * 60 * 24))) {
            learnCredits = detail.getRepeats();
            planId = detail.getSequence();
            rank = detail.getSequence() == 4 ? 7 : 6;
            timestamp = detail.getTimestamp();
            courseId = detail.getSequence() == 4 || detail.getSequence() == 5 ? detail.getIndex() : languageId;
        } else {
            courseId = detail.getIndex();
            learnCredits = 2;
            planId = 4;
            rank = 5;
            timestamp = 0;
        }


        res = new ProductPlan(
                planId, learnCredits, rank, courseId, detail.getSequence() == 4 ? detail.getWord() : getLanguageTitle(getContext(), courseId, AppUtils.getLanguageId(getContext())),
                getResources().getString(StringIds.coursePlanDescription), timestamp, priceLimit);


        return res;
    }

    /**
     * Prefers findPurchaseItem, then findLatestPurchase, and builds the default plan when the
     * history is empty, so callers never get null.
     */
    public final ProductPlan getCurrentItem() {
        ArrayList<WordDetail> items = storeRef.get().getPurchasesFromDb();
        ProductPlan res = null;
        if (!items.isEmpty()) {
            ProductPlan topItem = findPurchaseItem(items);
            res = topItem != null ? topItem : findLatestPurchase(items, AppUtils.getTrueTimeMillis());
        }

        return res == null ? new ProductPlan(
                4, 2, 5, languageId, getLanguageTitle(getContext(), languageId, AppUtils.getLanguageId(getContext())),
                getResources().getString(StringIds.coursePlanDescription), 0, priceLimit) : res;
    }

    /**
     * Returns the first column of the first row, or an empty string when there is no row or the
     * cursor is null; the cursor is closed either way.
     */
    public final String getLanguageTitle(Context context, int courseId, int lang) {
        String res = "";

        Cursor query = CoursesDatabase.getInstance(context).rawQuery("Select LanguageTitle from LanguageTranslations where LanguageIDFrom = " + courseId + " and LanguageIDTo = " + lang);
        if (query != null) {
            if (query.getCount() > 0) {
                query.moveToFirst();
                res = query.getString(0);
            }
            query.close();
        }

        return res;
    }

    /**
     * Offer types 2, 4 and 7 delegate to calculateSubsDiscount, comparing against the six-month
     * price for 6-month offers and the yearly price otherwise. Any other type compares the offer's
     * monthly cost with the one-month price, rounded to a multiple of 5. For example, 60,000,000
     * micros over 12 months against a 10,000,000 one-month price gives 5 / 10 * 100 = 50, so the
     * discount is 50.
     */
    public final int computeDiscountPercent(PurchaseInfo.SubscriptionOffer courseRec2, PurchaseInfo courseRec, int familyType) {
        int discount;
        if (familyType == 2 || familyType == 4 || familyType == 7) {
            int totalDays = courseRec2.getMonths();

            discount = AppUtils.calculateSubsDiscount(getContext(), totalDays == 6 ? courseRec.getSixMonthOffer() : courseRec.getYearlyOffer(), courseRec2);
            new StringBuilder().append((float) totalDays).append(" ").append(discount);
        } else {
            float normalPrice = courseRec2.getPriceMicros() / 1000000F;
            float cheapestPrice = courseRec.getOneMonthOffer().getPriceMicros() / 1000000F;
            int period = courseRec2.getMonths();

            float result1 = (normalPrice / period / cheapestPrice) * 100F;

            discount = 100 - (Math.round(result1 / 5.0F) * 5);
        }
        return discount;
    }
}

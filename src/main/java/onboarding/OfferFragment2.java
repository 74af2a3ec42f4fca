/*
 * Shows a discounted yearly subscription offer whose plan list, prices and buy button work only
 * once billing has returned the product. onViewCreated binds the views, and half a second later
 * loadProducts registers a query listener and asks the billing manager for the single subscription
 * product. The first successful result, handled on the UI thread, stores the products, builds the
 * plan adapter and fills in the struck-through and current prices. The loaded flag blocks the
 * switch and buy button until then. A completed purchase jumps the onboarding ahead, and a failed
 * billing result shows an error dialog.
 */
package onboarding;

import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import achievements.AlphaTouchListener;

import model3.Setting;

import app.dialog.MessageDialog2;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.PurchaseInfo;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import app.options.PlanAdapter;

import screen.AdConfig;
import screen.OfferItem;
import screen.OnboardingBaseFragment;

public class OfferFragment2 extends OnboardingBaseFragment {
    /**
     * Set once by the first successful product query and never cleared; the switch listener, the
     * buy button and the success handler all check it.
     */
    public boolean loaded = false;
    public SwitchCompat monthlySwitch;
    public RecyclerView recyclerView;
    /**
     * Raw list of Setting objects from the billing query; element 0 supplies the prices shown
     * outside the adapter.
     */
    public ArrayList products;
    public com.norvotix.utils.BillingManager2 billingManager;
    public PlanAdapter adapter;
    public TextView headerView;
    public TextViewCustom titleView;
    public TextView detailView;
    public TextView strikePriceView;
    public TextView currentPriceView;

    /* ================= LIFECYCLE ================= */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragment_onb_offer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);

        if (!loaded) {
            // The Handler is bound to the thread running onViewCreated, the main thread, so
            // loadProducts runs there after 500 ms; a recreated view skips the reload once
            // products are loaded.
            new Handler().postDelayed(this::loadProducts, 500);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHeader();
        // Records step 4 or 10, chosen by isScreenState, as the last onboarding screen visited.
        AppPreferences.setLastVisitedOnboarding(getActivity(), AppUtils.isScreenState(getActivity()) == 1 ? 4 : 10);
    }

    @Override
    public void onScreenShown() {
        AdConfig config = new AdConfig("screen_onb_offer", ResourceIds.onb_offer_image, AppUtils.isScreenState(getActivity()) == 1 ? 140 : 330, null, null);
        config.setFullScreen(true);
        stepListener.showScreen(config);
    }

    /* ================= UI ================= */

    private void initViews(View view) {
        headerView = view.findViewById(ViewIds.onb_offer_language);
        updateHeader();

        titleView = view.findViewById(ViewIds.acc_btn);
        titleView.setText(getResources().getString(ResourceIds2.onb_offer_title_off));

        recyclerView = view.findViewById(ViewIds.onb_offer_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        monthlySwitch = view.findViewById(ViewIds.onb_offer_switch);
        // Disabled until the first product query succeeds, and the listener ignores changes before
        // then, so toggling cannot build an adapter from a null product list.
        monthlySwitch.setEnabled(false);
        monthlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!loaded) return;

                // Flipping the switch swaps every plan between the trial and non-trial yearly
                // offers, then updates the title and the explanation text.
                rebuildAdapter();
                String title = getResources().getString(isChecked ? ResourceIds2.onb_offer_title_on : ResourceIds2.onb_offer_title_off);
                titleView.setText(title);
                detailView.setText(getResources().getString(isChecked ? ResourceIds2.onb_offer_switch_on_text : ResourceIds2.onb_offer_switch_off_text));
            }
        });


        new AlphaTouchListener(view.findViewById(ViewIds.onb_offer_card_button), true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                if (!loaded) return false;
                // Buys whichever plan the adapter has selected; before loading completes the
                // adapter is null, and the loaded check keeps it from being used.
                beginPurchase(adapter.getSelectedPlan());
                return false;
            }
        });

        TextView badgeView = view.findViewById(ViewIds.onb_offer_badge);
        // The discount percentage goes into the badge string as the literal text 25%.
        badgeView.setText(getActivity().getString(ResourceIds2.onb_offer_discount, 25 + "%"));

        detailView = view.findViewById(ViewIds.onb_offer_switch_text);
        strikePriceView = view.findViewById(ViewIds.onb_offer_price_old);
        currentPriceView = view.findViewById(ViewIds.onb_offer_price_current);
    }

    /* ================= GOOGLE ================= */

    private void loadProducts() {
        billingManager = com.norvotix.utils.BillingManager2.getInstance(getContext());
        // The listener is registered before initSubscriptionsBilling so the query result can reach
        // it; an error is ignored, which leaves the switch disabled and loaded false.
        billingManager.setSubscriptionListener(new com.norvotix.utils.BillingManager2.SubscriptionQueryListener() {
            @Override
            public void onSuccess(ArrayList subscriptions) {
                // A null or empty result, or a fragment no longer attached to an activity, is
                // dropped without enabling anything.
                if (subscriptions == null || subscriptions.isEmpty() || getActivity() == null)
                    return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (monthlySwitch != null)
                            monthlySwitch.setEnabled(true);

                        // Later successful callbacks only re-enable the switch; the adapter and
                        // the prices are built once.
                        if (loaded) return;
                        loaded = true;

                        products = subscriptions;
                        rebuildAdapter();

                        // The yearly offer of the first product is shown struck through across its
                        // whole length as the reference price.
                        PurchaseInfo.SubscriptionOffer offer = ((Setting) products.get(0)).getConfig().getYearlyOffer();
                        SpannableString strike = new SpannableString(AppUtils.formatPriceTotal(getActivity(), offer.getCurrencyCode(), offer.getPriceMicros()));
                        strike.setSpan(new StrikethroughSpan(), 0, strike.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        strikePriceView.setText(strike);

                        String price = "";
                        PurchaseInfo.SubscriptionOffer currentOffer;
                        // The current price follows the switch at load time:
                        // getYearlyPermanent25TrialOffer when checked, getYearlyPermanent25Offer
                        // otherwise.
                        if (monthlySwitch.isChecked())
                            currentOffer = ((Setting) products.get(0)).getConfig().getYearlyPermanent25TrialOffer();
                        else
                            currentOffer = ((Setting) products.get(0)).getConfig().getYearlyPermanent25Offer();

                        price = AppUtils.formatPriceTotal(getActivity(), currentOffer.getCurrencyCode(), currentOffer.getPriceMicros());
                        currentPriceView.setText(price);
                    }
                });
            }

            @Override
            public void onError(String error) {}
        });

        ArrayList list = new ArrayList();
        list.add("com.fel.one.subscription");
        billingManager.initSubscriptionsBilling(list,0);
    }

    private void beginPurchase(PurchaseInfo.SubscriptionOffer plan) {
        billingManager.signInAndLaunchSubscription(getActivity(), plan);

        billingManager.setPurchaseListener(new com.norvotix.utils.BillingManager2.PurchaseUpdateListener() {
            @Override
            public void onPurchase(Purchase purchase) {
                // A completed purchase jumps to step 7 or 13, chosen by isScreenState, rather than
                // calling next.
                stepListener.goToStep(AppUtils.isScreenState(getActivity()) == 1 ? 7 : 13);
            }

            @Override
            public void onBillingResult(BillingResult result) {
                // Response code 1 is the Play Billing code for a user cancellation, so backing out
                // of the purchase sheet shows no dialog; other codes open the error dialog with
                // the library's debug message.
                if (getContext() != null && result.getResponseCode() != 1) {
                    MessageDialog2 dialog = new MessageDialog2();
                    dialog.showMessage(getContext(), getResources().getString(ResourceIds2.billing_error_title), getResources().getString(ResourceIds2.billing_error_message, result.getDebugMessage()));
                }
            }
        });
    }

    /* ================= HELPERS ================= */

    private ArrayList buildItems() {
        ArrayList list = new ArrayList();

        // Builds one OfferItem of type 2 per product, taking each product's trial or non-trial
        // yearly offer according to the switch.
        for (Setting setting : (ArrayList<Setting>) products)
            list.add(new OfferItem(2, monthlySwitch.isChecked() ? setting.getConfig().getYearlyPermanent25TrialOffer() : setting.getConfig().getYearlyPermanent25Offer()));

        return list;
    }

    private void rebuildAdapter() {
        if (products == null || products.isEmpty()) return;

        ArrayList items = buildItems();
        // Carries the selected position across rebuilds, so toggling the switch keeps the same row
        // chosen; the first build starts at position 0.
        int current = adapter != null ? adapter.getSelectedPosition() : 0;

        adapter = new PlanAdapter(getActivity(), items, monthlySwitch.isChecked(), current, null);

        recyclerView.setAdapter(adapter);
    }

    private void updateHeader() {
        // Shows the name of the stored language, and does nothing when the header view has not
        // been bound.
        if (headerView != null)
            headerView.setText(AppUtils.getLanguageTitle(getActivity(), AppUtils.getStoredLanguageId(getActivity())));
    }
}

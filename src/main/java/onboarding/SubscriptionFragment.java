/*
 * Shows the onboarding paywall: it queries two subscription products, lists their yearly offers
 * and starts a purchase for the chosen one. bindViews wires the views with the buy button hidden
 * and the family switch disabled. loadProducts then registers a listener whose first non-empty
 * result fills purchaseList, builds the plan list and shows the buy button. onResume schedules a
 * retry one second later in case nothing has loaded. The family switch rebuilds the list with a
 * different offer, and a completed purchase closes the dialog and moves the flow on.
 */
package onboarding;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import achievements.AlphaTouchListener;

import app.dialog.FamilyPlanDialog;
import app.dialog.MessageDialog2;
import app.options.PlanAdapter;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.android.billingclient.api.Purchase;
import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager2;
import com.norvotix.utils.PurchaseInfo;
import com.norvotix.widgets.textview.TextViewCustom;

import model3.Setting;

import screen.AdConfig;
import screen.OfferItem;
import screen.OnboardingBaseFragment;

import java.util.ArrayList;

/**
 * Onboarding subscription screen.
 *
 * <p>Lists the subscription plans and starts the purchase flow.
 */
public class SubscriptionFragment extends OnboardingBaseFragment {

    public RecyclerView productList;
    public TextView footerText, titleText, buyButton;
    public TextViewCustom subtitleText;
    public SwitchCompat familySwitch;
    public PlanAdapter productAdapter;
    public FamilyPlanDialog purchaseFlow;
    public BillingManager2 billingManager;
    /**
     * Raw list of Setting entries, at most two: the single plan first, then the family plan, each
     * present only if the query returned it.
     */
    public ArrayList purchaseList;
    /**
     * Set once the first non-empty query result is applied; later results and retries are then
     * ignored, and list rebuilds and the primary-button purchase wait for it.
     */
    public boolean productsLoaded = false;
    /**
     * purchase() only launches while this is false, and both purchase listener callbacks set it
     * back to false.
     */
    public boolean purchasing = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.subscriptionFragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        if (!productsLoaded) {
            loadProducts();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            ((BaseAuthActivity) getActivity()).logOnboardingPaywall();
            updateTitle();
            // Retries loading one second later; scheduleLoad checks productsLoaded again, so on a
            // screen that has already loaded this does nothing.
            new Handler().postDelayed(this::scheduleLoad, 1000L);
            // Records 4 when the stored counter is 1 and 10 otherwise.
            AppPreferences.setLastVisitedOnboarding(getActivity(), AppUtils.getStoredCounter(getActivity()) == 1 ? 4 : 10);
        }
    }

    private void bindViews(View view) {
        titleText = view.findViewById(ViewIds.titleText);
        updateTitle();
        subtitleText = view.findViewById(ViewIds.subtitleText);
        subtitleText.setText(getResources().getString(ResourceIds2.subscriptionSubtitle));
        buyButton = view.findViewById(ViewIds.buyButton);
        // Hidden and not clickable until applySubscriptions has filled purchaseList, so the dialog
        // cannot open without plans.
        buyButton.setVisibility(View.INVISIBLE);
        buyButton.setClickable(false);
        final AlphaTouchListener buyBtnTouchListener = new AlphaTouchListener(buyButton, true);
        buyBtnTouchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                // Each tap creates a new dialog from the current purchaseList and keeps it in
                // purchaseFlow, so a completed purchase can dismiss it.
                purchaseFlow = new FamilyPlanDialog(getActivity(), purchaseList, new FamilyPlanDialog.FamilyPlanListener() {
                    @Override
                    public void onPurchase(PurchaseInfo.SubscriptionOffer selectedOffer) {
                        purchase(selectedOffer);
                    }

                    @Override
                    public void onPackToggled(PurchaseInfo.SubscriptionOffer selectedOffer, boolean familyPlan) {
                        // The checked subtitle shows only for a family offer of 12 months; setting
                        // the switch to the dialog's choice also fires the switch's own change
                        // listener when the state changes.
                        subtitleText.setText(getResources().getString(familyPlan && selectedOffer.getMonths() == 12 ? ResourceIds2.subscriptionSubtitleChecked : ResourceIds2.subscriptionSubtitle));
                        familySwitch.setChecked(familyPlan);
                    }

                    @Override
                    public void onClose() {
                        buyButton.setText(getResources().getString(ResourceIds2.buyButtonText));
                    }
                });
                // The dialog opens with the switch's current state, and the button keeps its
                // open-state text until onClose restores it.
                purchaseFlow.showDialog(true, familySwitch.isChecked());
                buyButton.setText(getResources().getString(ResourceIds2.buyButtonTextOpen));
                return false;
            }
        });
        productList = view.findViewById(ViewIds.productList);
        productList.setLayoutManager(new LinearLayoutManager(getActivity()));
        familySwitch = view.findViewById(ViewIds.familySwitch);
        // Enabled only once a subscription result arrives.
        familySwitch.setEnabled(false);
        familySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Before products load, toggling changes neither text nor list; after that the
                // list is rebuilt, because each plan's offer depends on the switch.
                if (productsLoaded) {
                    refreshProductList();
                    subtitleText.setText(getResources().getString(isChecked ? ResourceIds2.subscriptionSubtitleChecked : ResourceIds2.subscriptionSubtitle));
                    footerText.setText(getResources().getString(isChecked ? ResourceIds2.footerTextChecked : ResourceIds2.footerTextUnchecked));
                }
            }
        });
        AlphaTouchListener goTouchListener = new AlphaTouchListener(view.findViewById(ViewIds.primaryButton), true);
        goTouchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                if (productsLoaded) {
                    // Buys the plan currently selected in the list without going through the
                    // dialog.
                    purchase(productAdapter.getSelectedPlan());
                }
                return false;
            }
        });
        footerText = view.findViewById(ViewIds.footerText);
    }

    private void updateTitle() {
        if (titleText != null) {
            // The guard is needed because titleText is null until bindViews runs; the title is the
            // name for the stored language id.
            titleText.setText(AppUtils.getLanguageTitle(getActivity(), AppUtils.getStoredLanguageId(getActivity())));
        }
    }

    @Override
    public void buildStep() {
        boolean isEnglishStep = AppUtils.getStoredCounter(getActivity()) == 1;
        int height = isEnglishStep ? 140 : 330;
        // Background -1 when the hard-pay value is 1 and the offer background otherwise; the
        // screen name is the same one OfferFragment uses.
        int bgColor = AppPreferences.getHardPayValue(getActivity()) == 1 ? -1 : ResourceIds.offerBackground;
        AdConfig adConfig = new AdConfig("screen_onb_offer", bgColor, height, null, null);
        adConfig.setCloseable(true);
        stepListener.showScreen(adConfig);
    }

    private void loadProducts() {
        billingManager = BillingManager2.getInstance(getContext());
        billingManager.setSubscriptionListener(new BillingManager2.SubscriptionQueryListener() {
            @Override
            public void onSuccess(ArrayList subscriptions) {
                // Null, empty or detached results are dropped; otherwise the work moves to the UI
                // thread because it touches views.
                if (subscriptions != null && !subscriptions.isEmpty() && getActivity() != null) {
                    getActivity().runOnUiThread(() -> applySubscriptions(subscriptions));
                }
            }

            private void applySubscriptions(ArrayList subscriptions) {
                if (familySwitch != null) {
                    // Enabled on every result, even after the list has already been filled once.
                    familySwitch.setEnabled(true);
                }
                if (!productsLoaded) {
                    productsLoaded = true;
                    purchaseList = new ArrayList<>();
                    // Each search stops at the first match, so the single plan always comes before
                    // the family plan, whatever order the query returned them in.
                    for (Object item : subscriptions) {
                        Setting sub = (Setting) item;
                        if (sub.getName().equalsIgnoreCase("com.fel.one.subscription")) {
                            purchaseList.add(sub);
                            break;
                        }
                    }
                    for (Object item : subscriptions) {
                        Setting sub = (Setting) item;
                        if (sub.getName().equalsIgnoreCase("com.fel.one.family")) {
                            purchaseList.add(sub);
                            break;
                        }
                    }
                    refreshProductList();
                    buyButton.setVisibility(View.VISIBLE);
                    buyButton.setClickable(true);
                }
            }

            @Override
            public void onError(String error) {
            }
        });
        ArrayList<String> productIds = new ArrayList<>();
        productIds.add("com.fel.one.subscription");
        productIds.add("com.fel.one.family");
        // Requests both product ids; the listener registered above receives the result.
        billingManager.initSubscriptionsBilling(productIds, 0);
    }

    public final void scheduleLoad() {
        // Only runs while the activity is alive and nothing has loaded yet.
        if (getActivity() != null && !getActivity().isFinishing() && !productsLoaded) {
            loadProducts();
        }
    }

    public final void purchase(PurchaseInfo.SubscriptionOffer offer) {
        if (!purchasing) {
            billingManager.signInAndLaunchSubscription(getActivity(), offer);
            billingManager.setPurchaseListener(new BillingManager2.PurchaseUpdateListener() {
                @Override
                public void onPurchase(Purchase purchase) {
                    if (getActivity() instanceof BaseAuthActivity) {
                        ((BaseAuthActivity) getActivity()).logOnboardingPaywallPurchase();
                    }
                    purchasing = false;
                    if (purchaseFlow != null) {
                        purchaseFlow.dismissDialog();
                    }
                    boolean isEnglishStep = AppUtils.getStoredCounter(getActivity()) == 1;
                    // Step 7 when the stored counter is 1 and 13 otherwise, the same targets
                    // OfferFragment uses.
                    stepListener.goToStep(isEnglishStep ? 7 : 13);
                }

                @Override
                public void onBillingResult(com.android.billingclient.api.BillingResult billingResult) {
                    purchasing = false;
                    // Response code 1 is the Play Billing code for a user cancel, so a cancel
                    // shows no error; any other code shows a dialog that includes the billing
                    // debug message.
                    if (getContext() != null && billingResult.getResponseCode() != 1) {
                        new MessageDialog2().showMessage(getContext(), getResources().getString(ResourceIds2.purchaseErrorTitle), getResources().getString(ResourceIds2.purchaseErrorMessage, billingResult.getDebugMessage()));
                    }
                }
            });
        }
    }

    public final void refreshProductList() {
        // Nothing to show until products have loaded.
        if (purchaseList == null || purchaseList.isEmpty()) {
            return;
        }
        ArrayList<OfferItem> items = buildPurchaseItems();
        // Keeps the previous selection across rebuilds: the old adapter's position is read before
        // the adapter is replaced, and 0 is used on the first build.
        int currentPos = 0;
        if (productAdapter != null) {
            currentPos = productAdapter.getSelectedPosition();
        }
        productAdapter = new PlanAdapter(getActivity(), items, familySwitch.isChecked(), currentPos, null);
        productList.setAdapter(productAdapter);
    }

    public final ArrayList<OfferItem> buildPurchaseItems() {
        ArrayList<OfferItem> items = new ArrayList<>();
        for (Object item : purchaseList) {
            Setting plan = (Setting) item;
            // isFamily is 1 only for the family product id and 0 for the single plan.
            int isFamily = plan.getName().equalsIgnoreCase("com.fel.one.family") ? 1 : 0;
            boolean forceTrialComparison = familySwitch.isChecked();
            PurchaseInfo config = plan.getConfig();
            // The switch applies to every plan: with it on, both rows use the yearly trial offer
            // from their config, otherwise the plain yearly offer.
            PurchaseInfo.SubscriptionOffer offer = forceTrialComparison ? config.getYearlyTrial7Offer() : config.getYearlyOffer();
            items.add(new OfferItem(isFamily, offer));
        }
        return items;
    }
}

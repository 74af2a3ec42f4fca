/*
 * Builds an onboarding paywall that offers individual plans (yearly with trial, monthly, lifetime)
 * and a family plan, and starts purchases through BillingManager2. onViewCreated binds views,
 * reads the subscription list from toolbarController and derives the displayed prices and the
 * yearly discount. refreshPlanView then shows the individual list first. isPlanSelected is true
 * while the individual plan list is loaded and false while the family plan is shown; selectedPlan
 * picks among the individual plans. onPurchaseClicked uses both to choose the product, and a
 * completed purchase moves the flow to step 26.
 */
package app.onboarding2;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import achievements.AlphaTouchListener;

import bottombar.BottomBar;
import bottombar.BottomBarCallback;
import app.dialog.MessageDialog2;
import app.language.ExtendedItem;
import app.language.ToggleAdapter;
import app.progress.SubscriptionManager;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ViewIds;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager2;

import model3.Setting;

import java.util.ArrayList;

public class SubscriptionFragment extends BaseFragment {
    private ScrollView scrollView;
    private View bottomAnchor;
    private TextView trialText, toggleButton, monthlyPriceText, hintView, familyPriceText;
    private RecyclerView plansList;
    private boolean started = false, isPlanSelected = false;
    /**
     * 0 is the yearly trial, 1 the monthly offer and 2 the lifetime product, matching the cases in
     * onPlanSelected and onPurchaseClicked.
     */
    private int selectedPlan = 0;
    /**
     * Raw list from toolbarController; each item is cast to Setting when read and matched by
     * product name.
     */
    private ArrayList subscriptions;
    private BillingManager2 billingManager;
    /**
     * Empty until bindViews finds the matching products, so any label built before then shows no
     * price.
     */
    private String subscriptionPrice = "", familyPrice = "";

    public SubscriptionFragment() {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIds.fragmentSubscription, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!started) {
            started = true;

            showPaywall(true);

            refreshSubscriptionState();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // bindViews must run first, because refreshPlanView uses toggleButton, monthlyPriceText
        // and the other views it assigns.
        bindViews(view);

        refreshPlanView();
    }

    @Override
    public void showContent() {
        slideInView();

        showPaywall(false);
    }

    private void bindViews(View view) {
        scrollView = view.findViewById(ViewIds.scrollView);
        bottomAnchor = view.findViewById(ViewIds.bottomAnchor);

        // The view fields and listeners below are set only when toolbarController exists and the
        // list is non-empty. refreshPlanView checks the same list condition before it touches
        // them.
        if (toolbarController != null) {
            subscriptions = toolbarController.getSubscriptions();

            if (subscriptions != null && !subscriptions.isEmpty()) {
                TextView descriptionText = view.findViewById(ViewIds.descriptionText);
                String yearlySavingText;

                // Default text, kept when the discount cannot be computed below.
                yearlySavingText = "\u2714\ufe0e " + getString(ResourceIds2.savingPercent, "60%");

                for (Object object : subscriptions) {
                    Setting item = (Setting) object;

                    // Names are matched case-insensitively; the individual subscription supplies
                    // subscriptionPrice and the discount.
                    if (item.getName().equalsIgnoreCase("com.fel.one.subscription")) {
                        subscriptionPrice = item.getConfig().getYearlyTrial7Offer().getFormattedPrice();

                        int discountPercent = -1;

                        try {
                            // Cost of twelve monthly payments in currency units; e.g. 10,000,000
                            // micros a month gives 120.0.
                            float yearlyPrice = item.getConfig().getOneMonthOffer().getPriceMicros() * 12 / 1000000f;

                            // Rounds the yearly offer's share of twelve monthly payments to a
                            // multiple of 5 percent and subtracts it from 100. E.g. a yearly offer
                            // of 48,000,000 micros against 120.0 gives 40, so the discount is 60.
                            discountPercent = 100 - Math.round(item.getConfig().getYearlyTrial7Offer().getPriceMicros() / 1000000f / yearlyPrice * 100f / 5) * 5;
                        } catch (Exception e) {
                        }

                        // -1 means the calculation threw, so the default text is kept.
                        if (discountPercent != -1) {
                            yearlySavingText = "\u2714\ufe0e " + getString(ResourceIds2.savingPercent, discountPercent + "%");
                        }
                    }

                    // Only the formatted price of the family yearly trial offer is kept here; its
                    // offer id is read again at purchase time.
                    if (item.getName().equalsIgnoreCase("com.fel.one.family")) {
                        familyPrice = item.getConfig().getYearlyTrial7Offer().getFormattedPrice();
                    }
                }

                // Hide Family view according to the hard pay setting
                View familyViewHolder = view.findViewById(ViewIds.familyContainer);
                int hardPayFlag = AppPreferences.getHardPayValue(getActivity());

                // With the flag at 1, the family container keeps its layout space but is invisible
                // and gets no click handler; any other value makes it open step 25.
                if (hardPayFlag == 1) {
                    familyViewHolder.setVisibility(View.INVISIBLE);
                } else {
                    new AlphaTouchListener(familyViewHolder, true).setTouchListener(
                            v -> onBannerClick(v)
                    );
                }

                descriptionText.setText(AppUtils.toSpanned(AppUtils.localizeEmbeddedTokens(getActivity(), getString(ResourceIds2.paywallDescription, AppUtils.getAccentColor(getActivity()), "6.9"))));

                monthlyPriceText = view.findViewById(ViewIds.monthlyPriceText);

                if (monthlyPriceText != null) {
                    // Posted so the width check in adjustMonthlyLabel runs after layout, when the
                    // TextView has its real width.
                    monthlyPriceText.post(() -> adjustMonthlyLabel());
                }

                hintView = view.findViewById(ViewIds.hintText);

                if (hintView != null) {
                    // Copied to an effectively final local so the posted lambda can capture it.
                    String finalYearlySavingText = yearlySavingText;

                    hintView.post(() -> adjustDiscountLabel(finalYearlySavingText));
                }

                TextView oldYearlyPriceText = view.findViewById(ViewIds.oldYearlyPriceText);

                oldYearlyPriceText.setText(getString(ResourceIds2.paywallStats, "6000", "5000"));

                familyPriceText = view.findViewById(ViewIds.offerTitleText);
                familyPriceText.setText(AppUtils.toSpanned(getString(ResourceIds2.familyPlanTitle, AppUtils.getHighlightColor(getActivity()), "6")));

                plansList = view.findViewById(ViewIds.plansList);

                toggleButton = view.findViewById(ViewIds.toggleButton);
                new AlphaTouchListener(toggleButton, true).setTouchListener(
                        v -> onToggleClicked(v)
                );

                trialText = view.findViewById(ViewIds.trialText);
                trialText.setText(getString(ResourceIds2.startTrial, "7"));

                billingManager = BillingManager2.getInstance(getActivity());

                View purchaseButton = view.findViewById(ViewIds.purchaseButton);

                new AlphaTouchListener(purchaseButton, true).setTouchListener(
                        v -> onPurchaseClicked(v)
                );

                // Registered on the shared BillingManager2 instance each time the view is created;
                // the callbacks use this fragment's activity and toolbarController.
                billingManager.setPurchaseListener(new BillingManager2.PurchaseUpdateListener() {
                    @Override
                    public void onPurchase(Purchase purchase) {
                        if(getActivity() instanceof BaseAuthActivity){
                            ((BaseAuthActivity) getActivity()).logOnboardingPaywallPurchase();
                        }

                        // isPlanSelected false means the family plan was on show, so the family
                        // offer's document id is stored.
                        if (!isPlanSelected) {
                            for (Object object : subscriptions) {
                                Setting item = (Setting) object;

                                if (item.getName().equalsIgnoreCase("com.fel.one.family")) {
                                    AppPreferences.setFamilySubscriptionOfferId(getActivity(), item.getConfig().getYearlyTrial7Offer().getDocumentId());
                                }
                            }
                        }

                        toolbarController.goToStep(26);
                    }

                    @Override
                    public void onBillingResult(BillingResult result) {
                        // response code 1: the user cancelled, no error is shown
                        if (getActivity() != null && result.getResponseCode() != 1) {
                            MessageDialog2 dialog = new MessageDialog2();

                            // The error dialog includes the billing result's debug message.
                            dialog.showMessage(
                                    getActivity(),
                                    getResources().getString(ResourceIds2.purchaseErrorTitle),
                                    getResources().getString(ResourceIds2.purchaseErrorMessage, result.getDebugMessage())
                            );
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns the longest of the four labels monthlyPriceText can show, counted in characters,
     * with fixed words in place of some prices. The HTML-formatted labels go through toSpanned and
     * back to text so markup is not counted. On a tie the earlier label stays, since only a
     * strictly longer one replaces it.
     */
    private String getLongestLabel() {
        String result = "";
        ArrayList<String> labels = new ArrayList<>();

        labels.add(getString(ResourceIds2.familyTrialPrice, "7", "6", familyPrice));
        labels.add(AppUtils.toSpanned(getString(ResourceIds2.lifetimePrice, AppUtils.getHighlightColor(getActivity()), "lifetimePrice")).toString());
        labels.add(AppUtils.toSpanned(getString(ResourceIds2.finalMonthlyPrice, AppUtils.getHighlightColor(getActivity()), "finalMonthly")).toString());
        labels.add(getString(ResourceIds2.trialPrice, "7", subscriptionPrice));

        for (String label : labels) {
            if (label.length() > result.length()) {
                result = label;
            }
        }

        return result;
    }

    private String getCheckmarkText() {
        return ("\u2714\ufe0e " + getString(ResourceIds2.savingPercent, "60%"));
    }

    /**
     * Measures txt with a Paint at the view's text size and reports whether it is narrower than
     * the view. A null view, empty text or any exception counts as fitting. The Paint uses its
     * default typeface, not the view's.
     */
    private boolean fitsInOneLine(TextView textView, String txt) {
        boolean result = true;

        if (textView != null && !txt.isEmpty()) {
            try {
                Paint textPaint = new Paint();
                Rect bounds = new Rect();

                textPaint.setTextSize(textView.getTextSize());
                textPaint.getTextBounds(txt, 0, txt.length(), bounds);

                result = textView.getWidth() > bounds.width();
            } catch (Exception e) {

            }
        }

        return result;
    }

    /**
     * The line count comes from the longest possible label, so monthlyPriceText keeps one height
     * while plans switch; the family trial text is then shown.
     */
    private void adjustMonthlyLabel() {
        String label = getLongestLabel();
        int lines = (fitsInOneLine(monthlyPriceText, label) ? 1 : 2);

        monthlyPriceText.setLines(lines);
        monthlyPriceText.setMaxLines(lines);
        monthlyPriceText.setText(getString(ResourceIds2.familyTrialPrice, "7", "6", familyPrice));
    }

    /**
     * The line count is measured on the default checkmark text, while hintStr, which may carry the
     * computed discount, is what gets displayed.
     */
    private void adjustDiscountLabel(String hintStr) {
        String discountLabel = getCheckmarkText();
        int lines = (fitsInOneLine(hintView, discountLabel) ? 1 : 2);

        hintView.setLines(lines);
        hintView.setMaxLines(lines);
        hintView.setText(hintStr);
    }

    /**
     * A tap on the family banner moves the flow to step 25.
     */
    private boolean onBannerClick(View view) {
        toolbarController.goToStep(25);

        return false;
    }

    /**
     * Each tap flips between the individual and family views through refreshPlanView.
     */
    private boolean onToggleClicked(View v) {
        refreshPlanView();

        return false;
    }

    private boolean onPurchaseClicked(View v) {
        // When isPlanSelected is true the individual list is shown and selectedPlan decides the
        // product; otherwise the family yearly trial offer is bought.
        if (isPlanSelected) {
            switch (selectedPlan) {
                case 2: {
                    // The lifetime plan is bought as an in-app product taken from
                    // SubscriptionManager, not from the subscriptions list.
                    billingManager.signInAndLaunchInApp(getActivity(), SubscriptionManager.getInstance(getActivity()).getCourseLifetimeStatus().getProduct());

                    break;
                }
                case 1: {
                    // The monthly plan uses the one-month offer of the individual subscription
                    // product.
                    for (Object object : subscriptions) {
                        Setting item = (Setting) object;

                        if (item.getName().equalsIgnoreCase("com.fel.one.subscription")) {
                            billingManager.signInAndLaunchSubscription(getActivity(), item.getConfig().getOneMonthOffer());
                        }
                    }

                    break;
                }
                case 0: {
                    for (Object object : subscriptions) {
                        Setting item = (Setting) object;

                        if (item.getName().equalsIgnoreCase("com.fel.one.subscription")) {
                            billingManager.signInAndLaunchSubscription(getActivity(), item.getConfig().getYearlyTrial7Offer());
                        }
                    }

                    break;
                }
            }
        } else {
            for (Object object : subscriptions) {
                Setting item = (Setting) object;

                if (item.getName().equalsIgnoreCase("com.fel.one.family")) {
                    billingManager.signInAndLaunchSubscription(getActivity(), item.getConfig().getYearlyTrial7Offer());
                }
            }
        }

        return false;
    }

    /**
     * Hides every bottom-bar control and makes next a no-op, so the callback only handles back;
     * the paywall's own buttons drive the flow.
     */
    private void showPaywall(boolean animate) {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            AppUtils.applyActivityBarColors(getActivity(), ColorRes.onboardingBar, ColorRes.onboardingBar);
        }

        if (toolbarController != null) {
            toolbarController.setBackVisibility(BottomBar.Visibility.GONE);
            toolbarController.setNextVisibility(BottomBar.Visibility.GONE);
            toolbarController.setPanelVisibility(BottomBar.Visibility.GONE);
            toolbarController.setPanelFooterVisibility(BottomBar.Visibility.GONE);
            toolbarController.setMessageVisibility(BottomBar.Visibility.GONE);
            toolbarController.setReplyVisibility(BottomBar.Visibility.GONE);

            toolbarController.setCallback(new BottomBarCallback() {
                @Override
                public void onNext() {

                }

                @Override
                public void onBack() {
                    toolbarController.goBack();
                }
            });

            toolbarController.show(animate);
        }
    }

    /**
     * Only logs two paywall events, and only when hosted by BaseAuthActivity.
     */
    private void refreshSubscriptionState() {
        if(getActivity() instanceof BaseAuthActivity){
            ((BaseAuthActivity) getActivity()).logPaywall8();

            ((BaseAuthActivity) getActivity()).logOnboardingPaywall();
        }
    }

    /**
     * Switches to the family view: the hint is shown again, the list is cleared, and
     * isPlanSelected is set false so a purchase targets the family offer.
     */
    private void resetPlans() {
        hintView.setVisibility(View.VISIBLE);
        isPlanSelected = false;
        plansList.setAdapter(null);
    }

    /**
     * A deselection resets selectedPlan to 0, the yearly trial; otherwise the adapter's index is
     * used as is. An index outside 0 to 2 still sets selectedPlan but leaves the labels unchanged.
     */
    private void onPlanSelected(String price, String oneTimePrice, boolean isSelected, int index) {
        int position = 0;

        if (isSelected) {
            position = index;
        }

        selectedPlan = position;

        switch (selectedPlan) {
            case 2:
                monthlyPriceText.setTypeface(null, Typeface.NORMAL);
                monthlyPriceText.setText(AppUtils.toSpanned(getString(ResourceIds2.lifetimePrice, AppUtils.getHighlightColor(getActivity()), oneTimePrice)));

                trialText.setText(getString(ResourceIds2.continueText));

                hintView.setVisibility(View.INVISIBLE);

                Rect scrollBounds = new Rect();

                // getLocalVisibleRect overwrites scrollBounds with bottomAnchor's own visible part
                // and returns false when none of it is visible; only then does the view scroll
                // down, after layout.
                scrollView.getHitRect(scrollBounds);

                if (!bottomAnchor.getLocalVisibleRect(scrollBounds)) {
                    scrollView.post(() -> scrollToBottom());
                }

                break;
            case 1:
                monthlyPriceText.setTypeface(null, Typeface.NORMAL);
                monthlyPriceText.setText(AppUtils.toSpanned(getString(ResourceIds2.finalMonthlyPrice, AppUtils.getHighlightColor(getActivity()), price)));

                trialText.setText(getString(ResourceIds2.continueText));

                hintView.setVisibility(View.INVISIBLE);

                break;
            case 0:
                // The yearly trial restores the bold trial price, the trial button text and the
                // discount hint.
                monthlyPriceText.setTypeface(null, Typeface.BOLD);
                monthlyPriceText.setText(getString(ResourceIds2.trialPrice, "7", subscriptionPrice));

                trialText.setText(getString(ResourceIds2.startTrial, "7"));

                hintView.setVisibility(View.VISIBLE);

                break;
        }
    }

    private void scrollToBottom() {
        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
    }

    private void loadPlans() {
        // Loading the list always resets to plan 0 and marks the individual mode.
        selectedPlan = 0;
        isPlanSelected = true;

        if (subscriptions != null && !subscriptions.isEmpty()) {
            // The lifetime price comes from SubscriptionManager's course lifetime product, not
            // from the subscriptions list.
            String oneTimePrice = SubscriptionManager.getInstance(getActivity()).getCourseLifetimeStatus().getProduct().getOneTimeOffer().getFormattedPrice();
            String yearlyPrice = "";
            String yearlyPeriod = "";

            for (Object object : subscriptions) {
                Setting item = (Setting) object;

                if (item.getName().equalsIgnoreCase("com.fel.one.subscription")) {
                    // Both yearlyPrice and yearlyPeriod come from the one-month offer;
                    // yearlyPeriod passes its currency, micros and a factor of 12 to
                    // formatPricePerPeriod.
                    yearlyPrice = item.getConfig().getOneMonthOffer().getFormattedPrice();

                    yearlyPeriod = AppUtils.formatPricePerPeriod(
                            getActivity(),
                            item.getConfig().getOneMonthOffer().getCurrencyCode(),
                            item.getConfig().getOneMonthOffer().getPriceMicros(),
                            12
                    );
                }
            }

            plansList.setLayoutManager(new LinearLayoutManager(getActivity()));

            ArrayList items = new ArrayList<>();

            // Items carry ids 1 and 2, and the yearly item's period text gets a trailing newline.
            items.add(new ExtendedItem(1, getString(ResourceIds2.yearlyPlanName), getString(ResourceIds2.yearlyPlanPrice, yearlyPrice), getString(ResourceIds2.yearlyPlanPeriodPrice, yearlyPeriod + "\n")));
            items.add(new ExtendedItem(2, getString(ResourceIds2.lifetimePlanName), oneTimePrice, AppUtils.splitTextInTwoLines(getString(ResourceIds2.lifetimePlanDescription))));

            // Effectively final copy so the adapter listener lambda can capture it.
            String finalYearlyPrice = yearlyPrice;

            ToggleAdapter adapter = new ToggleAdapter(getActivity(), items);

            adapter.setListener((isSelected, index) -> onPlanSelected(finalYearlyPrice, oneTimePrice, isSelected, index));
            plansList.setAdapter(adapter);
        }
    }

    /**
     * Toggles the screen. When the individual list is showing, it switches to the family title and
     * price and clears the list; otherwise it shows the individual title and trial price and loads
     * the list. The first call from onViewCreated finds isPlanSelected false, so the individual
     * plans show first.
     */
    private void refreshPlanView() {
        if (subscriptions != null && !subscriptions.isEmpty()) {
            if (isPlanSelected) {
                toggleButton.setText(getString(ResourceIds2.showIndividualPlans));

                familyPriceText.setText(AppUtils.toSpanned(getString(ResourceIds2.familyPlanTitle, AppUtils.getHighlightColor(getActivity()), "6")));

                monthlyPriceText.setTypeface(null, Typeface.BOLD);
                monthlyPriceText.setText(getString(ResourceIds2.familyTrialPrice, "7", "6", familyPrice));

                resetPlans();
            } else {
                toggleButton.setText(getString(ResourceIds2.showFamilyPlan));

                familyPriceText.setText(AppUtils.toSpanned(getString(ResourceIds2.individualPlanTitle, AppUtils.getHighlightColor(getActivity()))));

                monthlyPriceText.setTypeface(null, Typeface.BOLD);
                monthlyPriceText.setText(getString(ResourceIds2.trialPrice, "7", subscriptionPrice));

                loadPlans();
            }
        }
    }
}

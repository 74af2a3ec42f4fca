/*
 * Shows an onboarding subscription offer where the user picks an individual or a family yearly
 * plan, either on two option cards or, after tapping the more-plans button, in a vertical
 * carousel. The integer selectedPlan is the shared state: option clicks, the carousel's
 * center-item callback and orientation rebuilds write it, while getCurrentPlan and updateTexts
 * read it to choose the offer and the price wording. Product details come from two sources: cached
 * products in SubscriptionManager fill the cards at once, and a billing query started by
 * loadProducts refills them and reveals the more-plans button once at least two products return.
 * Touching the purchase button launches billing for the current offer and moves onboarding forward
 * on success.
 */
package onboarding;

import achievements.AlphaTouchListener;
import achievements.RemoteConfigReader;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.dialog.MessageDialog2;
import app.progress.SubscriptionManager;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.mig35.carousellayoutmanager.CenterScrollListener;
import com.mig35.carousellayoutmanager.DefaultChildSelectionListener;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import base.BaseActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager2;
import com.norvotix.utils.PurchaseInfo;
import com.norvotix.widgets.textview.TextViewCustom;
import com.mig35.carousellayoutmanager.CarouselLayoutManager;
import com.mig35.carousellayoutmanager.CarouselZoomPostLayoutListener;

import model3.Setting;

import java.util.ArrayList;
import java.util.Random;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

public class OnboardingOfferFragment extends OnboardingBaseFragment {

    public View rootView;
    public TextViewCustom titleText;
    public TextViewCustom priceText;
    public TextViewCustom detailText;

    public TextView subtitleText;
    public View priceContainer;
    public TextView startButton;
    public View  subscriptionButton;
    public View  familyButton;
    /**
     * Beyond the two card values, 2 is the individual monthly offer and 3 the individual monthly
     * trial, and -1 means nothing is chosen yet, which getCurrentPlan treats as individual yearly.
     * The card handlers act only when the value changes, so resetting it to -1 lets the delayed
     * default click select and animate a card again.
     */
    public int selectedPlan = -1; // 0 - subscription, 1 - family
    public ViewPager2 carouselPager;
    /**
     * Set once the carousel is opened and kept across view rebuilds in onConfigurationChanged, so
     * bindViews reopens the carousel instead of the option cards.
     */
    public boolean carouselShown = false;
    /**
     * Starts at 0, which differs from the portrait and landscape constants, so the first
     * configuration callback that reports either one rebuilds the view.
     */
    public int orientation;
    /**
     * Assigned in loadProducts and used by the purchase button's touch handler, so loadProducts
     * must have run before a purchase can start.
     */
    public BillingManager2 billingManager;
    /**
     * 2 when remote config asks for the family offer, otherwise 1; clickSelectedOption uses it to
     * pick the preselected card.
     */
    public int planType;
    /**
     * Index from 0 to 2 for AppUtils.getOfferTitle, drawn on the first updateTexts and then kept,
     * so the title wording does not change between selections.
     */
    public int randomIndex = -1;
    /**
     * Setting items from the billing query, replaced only when a query returns two or more items;
     * it feeds the carousel adapter and the family discount calculation.
     */
    public ArrayList products;


    /**
     * Builds the vertical carousel inside the pager. It needs the pager's measured height for the
     * padding, so it is posted from setupCarouselPager, and it does nothing until products has
     * loaded.
     */
    private void setupCarousel(ViewPager2 carouselPager) {
        if (getActivity() == null || getActivity().isFinishing())
            return;

        if (products == null || products.isEmpty())
            return;

        // ViewPager2 holds its pages in an internal RecyclerView as its first child; the carousel
        // layout manager is installed on that view instead of using pager paging.
        RecyclerView recyclerView = (RecyclerView) carouselPager.getChildAt(0);

        // Example: a pager 1000 px tall gets 320 px of top and bottom padding, and turning
        // clipping off lets neighbouring cards draw inside that padding.
        final int paddingPx = Math.round(carouselPager.getMeasuredHeight() * 0.32f);
        recyclerView.setPadding(0, paddingPx, 0, paddingPx);
        recyclerView.setClipToPadding(false);

        PagesAdapter adapter = new PagesAdapter(getActivity(), products);
        CarouselLayoutManager layoutManager = new CarouselLayoutManager(CarouselLayoutManager.VERTICAL, true);
        layoutManager.setPostLayoutListener(new CarouselZoomPostLayoutListener(0.15f));

        // The centered card becomes the selection: its position is written straight into
        // selectedPlan, so the order of the product list decides which offer each position maps to
        // in getCurrentPlan.
        layoutManager.addOnItemSelectionListener(new CarouselLayoutManager.OnCenterItemSelectionListener() {
            @Override
            public void onCenterItemChanged(int i) {
                adapter.updateSelection(i);

                selectedPlan = i;

                // Passes 20 percent of the padding as a margin, for example 64 px for 320 px of
                // padding, which updateTexts uses to pull the detail text up over the price
                // button.
                updateTexts(Math.round(paddingPx * 0.2f));
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // Settles scrolling on a centered card, which then fires the selection callback above.
        recyclerView.addOnScrollListener(new CenterScrollListener());

        // Center-item clicks are wired but do nothing; selection changes only by scrolling.
        DefaultChildSelectionListener.initCenterItemListener(new DefaultChildSelectionListener.OnCenterItemClickListener() {
            @Override
            public void onCenterItemClicked(RecyclerView recyclerView, CarouselLayoutManager layoutManager, View view) {
            }
        }, recyclerView, layoutManager);
    }

    /**
     * Reads offers from the cached SubscriptionManager products, not from the products field; any
     * value outside 1 to 3, including -1, yields the individual yearly offer.
     */
    private PurchaseInfo.SubscriptionOffer getCurrentPlan() {
        switch (selectedPlan) {
            case 3 : {
                return SubscriptionManager.getInstance(getActivity()).getPurchaseByProductId("com.fel.one.subscription").getOfferDetails().getOneMonthTrialOffer();
            }
            case 2 : {
                return SubscriptionManager.getInstance(getActivity()).getPurchaseByProductId("com.fel.one.subscription").getOfferDetails().getOneMonthOffer();
            }
            case 1 : {
                return SubscriptionManager.getInstance(getActivity()).getPurchaseByProductId("com.fel.one.family").getOfferDetails().getYearlyOffer();
            }
            default: {
                return SubscriptionManager.getInstance(getActivity()).getPurchaseByProductId("com.fel.one.subscription").getOfferDetails().getYearlyOffer();
            }
        }
    }

    /**
     * True for the two individual monthly plans, which get a fixed title instead of the randomized
     * one.
     */
    private boolean isPremiumPlan() {
        return selectedPlan == 2 || selectedPlan == 3;
    }

    /**
     * Wires every view of a freshly inflated layout; it runs again on each orientation rebuild, so
     * all listeners are attached anew to the new views. It ends by showing either the option cards
     * or, if the carousel was already opened, the carousel.
     */
    private void bindViews(View view) {
        rootView = view;

        subtitleText = view.findViewById(ViewIds.offer_subtitle);

        updateSubtitle();

        // The language section is hidden when AppUtils reports no content for the currently
        // selected language.
        if (!AppUtils.hasLanguageContent(getActivity(), AppUtils.getSelectedLanguageId(getActivity()))) {
            View languageSection = rootView.findViewById(ViewIds.language_section);
            if (languageSection != null)
                languageSection.setVisibility(View.GONE);
        }


        priceContainer = rootView.findViewById(ViewIds.purchase_button);

        titleText = priceContainer.findViewById(ViewIds.purchase_button_text);
        priceText = rootView.findViewById(ViewIds.price_text);
        detailText = rootView.findViewById(ViewIds.price_detail_text);

        AlphaTouchListener priceOptionAlpha = new AlphaTouchListener(priceContainer, true);
        priceOptionAlpha.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {

                // The offer is resolved at touch time, so it follows whatever selectedPlan holds
                // at that moment.
                billingManager.signInAndLaunchSubscription(getActivity(), getCurrentPlan());

                billingManager.setPurchaseListener(new BillingManager2.PurchaseUpdateListener() {
                    @Override
                    public void onPurchase(Purchase purchase) {
                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).onPurchaseCompleted();
                        }

                        // After a completed purchase the host activity is told first, then
                        // onboarding moves to screen 7 or 13 depending on the onboarding variant.
                        listener.showScreen(AppUtils.getOnboardingVariant(getActivity()) == 1 ? 7 : 13);
                    }

                    @Override
                    public void onBillingResult(BillingResult result) {
                        // Results can arrive after the fragment is detached, so the dialog is
                        // shown only while an activity exists; every code except 1 shows a dialog
                        // carrying the billing debug message.
                        if (getActivity() != null) {
                            int responseCode = result.getResponseCode();

                            // 1: the user cancelled the purchase flow
                            if (responseCode != 1) {
                                new MessageDialog2().showMessage(getActivity(), getResources().getString(ResourceIds2.purchase_error_title), getResources().getString(ResourceIds2.purchase_error_message, result.getDebugMessage()));
                            }
                        }
                    }
                });

                return false;
            }
        });

        final View firstPanel = rootView.findViewById(ViewIds.plan_options_panel);
        final View secondPanel = rootView.findViewById(ViewIds.plan_carousel_panel);
        final TextView bottomTextTerms = rootView.findViewById(ViewIds.terms_link);
        final TextView bottomTextPrivacy = rootView.findViewById(ViewIds.privacy_link);

        AlphaTouchListener bottomTextTermsAlpha = new AlphaTouchListener(bottomTextTerms, true);
        bottomTextTermsAlpha.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                // Starting the viewer can throw, for example ActivityNotFoundException when
                // nothing handles the link; the exception is swallowed and the touch has no
                // effect.
                try {
                    if (getActivity() != null) {
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.learning-app.example/termsapp")));
                    }
                } catch (Exception e) {
                }

                return false;
            }
        });

        AlphaTouchListener bottomTextPrivacyAlpha = new AlphaTouchListener(bottomTextPrivacy, true);
        bottomTextPrivacyAlpha.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {

                try {
                    if (getActivity() != null) {
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.learning-app.example/privacyapp")));
                    }
                } catch (Exception e) {
                }
                return false;
            }
        });

        // Stays invisible and unclickable until a billing query returns at least two products.
        startButton = rootView.findViewById(ViewIds.more_plans_button);
        startButton.setVisibility(View.INVISIBLE);
        startButton.setClickable(false);

        AlphaTouchListener startButtonAlpha = new AlphaTouchListener(startButton, true);
        startButtonAlpha.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {

                // Setting the flag before switching panels lets a later orientation rebuild
                // restore the carousel.
                carouselShown = true;

                firstPanel.setVisibility(View.GONE);
                secondPanel.setVisibility(View.VISIBLE);

                setupCarouselPager();

                return false;
            }
        });

        // A first build sets up the option cards and loads products; a rebuild after the carousel
        // was opened goes straight back to the carousel.
        if (!carouselShown)
            setupOptionButtons();
        else {
            firstPanel.setVisibility(View.GONE);
            secondPanel.setVisibility(View.VISIBLE);
            setupCarouselPager();
        }
    }

    /**
     * planType 1 selects the individual card and any other value the family card; callOnClick runs
     * the same handler as a real tap, animation included.
     */
    private void clickSelectedOption() {
        if (planType == 1) {
            subscriptionButton.callOnClick();
        } else {
            familyButton.callOnClick();
        }
    }

    /**
     * Installs tap handlers on the two cards, schedules the default selection and fills the cards
     * from both product sources.
     */
    private void setupOptionButtons() {
        subscriptionButton = rootView.findViewById(ViewIds.subscription_option);
        subscriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on the card that is already selected are ignored, so the animation does not
                // replay; otherwise one card grows while the other shrinks.
                if (selectedPlan != 0) {
                    animateOptionSelection(subscriptionButton, true);
                    animateOptionSelection(familyButton, false);
                    selectedPlan = 0;

                    resetPriceText();
                }
            }
        });

        familyButton = rootView.findViewById(ViewIds.family_option);
        familyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedPlan != 1) {
                    animateOptionSelection(familyButton, true);
                    animateOptionSelection(subscriptionButton, false);
                    selectedPlan = 1;

                    resetPriceText();
                }
            }
        });

        // Selects the default card after 500 ms; because the handlers skip an unchanged selection,
        // this animates only when selectedPlan differs from the target, as after a reset to -1.
        new Handler().postDelayed(() -> clickSelectedOption(), 500);

        // The billing query refills the cards later, while bindPlanCards fills them right away
        // from cached products when those exist.
        loadProducts();
        bindPlanCards();
    }

    /**
     * Posting defers setupCarousel until after layout, when the pager's measured height is known.
     */
    private void setupCarouselPager() {
        carouselPager = rootView.findViewById(ViewIds.plan_carousel_pager);
        carouselPager.post(new Runnable() {
            @Override
            public void run() {
                setupCarousel(carouselPager);
            }
        });
    }

    /**
     * Registers a callback and starts a billing query for the individual and family products. It
     * runs from setupOptionButtons and again 750 ms after each onResume, so the callback can fire
     * several times, and each success with two or more items replaces products and rebinds the
     * cards.
     */
    private void loadProducts() {
        if (getActivity() == null || getActivity().isFinishing())
            return;

        billingManager = BillingManager2.getInstance(getActivity());
        billingManager.setSubscriptionListener(new BillingManager2.SubscriptionQueryListener() {
            @Override
            public void onSuccess(ArrayList subscriptions) {
                // Results with fewer than two items are ignored, leaving products and the hidden
                // more-plans button as they were.
                if (subscriptions != null && subscriptions.size() >= 2) {

                    products = subscriptions;

                    bindCarouselCards();

                    // View.post runs the reveal on the main thread, whichever thread delivers the
                    // callback.
                    startButton.post(new Runnable() {
                        @Override
                        public void run() {
                            startButton.setVisibility(View.VISIBLE);
                            startButton.setClickable(true);
                        }
                    });
                }
            }

            @Override
            public void onError(String error) {

            }
        });


        // This local list of product ids shadows the products field; the field only ever receives
        // the query result.
        ArrayList products = new ArrayList();
        products.add("com.fel.one.subscription");
        products.add("com.fel.one.family");

        billingManager.initSubscriptionsBilling(products, 0);
    }

    /**
     * A zero margin leaves the layout margins untouched, so a card selection refreshes only the
     * title and price texts.
     */
    private void resetPriceText() {
        updateTexts(0);
    }

    /**
     * Refreshes the title and both price texts for the current selectedPlan. A nonzero margin,
     * which only the carousel passes, gives the detail text a negative top margin and the price
     * button a positive one so they overlap, for example -64 px and 64 px.
     */
    private void updateTexts(int marginPx) {
        if (getActivity() == null || getActivity().isFinishing())
            return;

        if (randomIndex == -1)
            randomIndex = new Random().nextInt(3);

        titleText.setText(isPremiumPlan() ? getResources().getString(ResourceIds2.offer_title_subscription) : AppUtils.getOfferTitle(getActivity(), getCurrentPlan(), randomIndex));
        PurchaseInfo.SubscriptionOffer plan = getCurrentPlan();

        if (marginPx != 0) {
            ConstraintLayout.LayoutParams layoutParamsText = (ConstraintLayout.LayoutParams) detailText.getLayoutParams();
            layoutParamsText.topMargin = -marginPx;
            detailText.setLayoutParams(layoutParamsText);

            detailText.bringToFront();

            LinearLayout.LayoutParams layoutParamsPrice = (LinearLayout.LayoutParams) priceContainer.getLayoutParams();
            layoutParamsPrice.topMargin = marginPx;
            priceContainer.setLayoutParams(layoutParamsPrice);
        }

        // Nothing changes when the offer is missing. Yearly plans show the price plus a per-period
        // price, the monthly plan only the price, and the trial plan adds the base plan as a third
        // argument; both price views always receive the same string.
        if (plan != null) {
            switch (selectedPlan) {
                case 0 :
                case 1 : {
                    Object[] args = new Object[]{plan.getFormattedPrice(), AppUtils.formatPeriodPrice(getActivity(), plan.getCurrencyCode(), plan.getPriceMicros(), plan.getBasePlan())};
                    String trialText = getActivity().getResources().getString(ResourceIds2.offer_price_yearly, args);
                    priceText.setText(trialText);
                    detailText.setText(trialText);
                    break;
                }
                case 2 : {
                    Object[] args = new Object[]{plan.getFormattedPrice()};
                    String trialText = getActivity().getResources().getString(ResourceIds2.offer_price_monthly, args);
                    priceText.setText(trialText);
                    detailText.setText(trialText);
                    break;
                }
                case 3 : {
                    Object[] args = new Object[]{plan.getFormattedPrice(), AppUtils.formatPeriodPrice(getActivity(), plan.getCurrencyCode(), plan.getPriceMicros(), plan.getBasePlan()), String.valueOf(plan.getBasePlan())};
                    String trialText = getActivity().getResources().getString(ResourceIds2.offer_price_trial, args);
                    priceText.setText(trialText);
                    detailText.setText(trialText);
                    break;
                }
            }
        }
    }

    /**
     * The subtitle depends on the selected language id and is refreshed on every resume, so a
     * language change made while the screen was away shows on return.
     */
    private void updateSubtitle() {
        if (subtitleText != null) {
            int source = AppUtils.getSelectedLanguageId(getActivity());
            subtitleText.setText(AppUtils.getOfferSubtitle(getActivity(), source));
        }
    }

    /**
     * Fills one card from a product's offers: the yearly price with a per-year suffix, a discount
     * figure and a monthly breakdown of the yearly price. Any exception while computing a discount
     * leaves it at -1, and then that text is not set.
     */
    private void bindPlanCard(Setting subscription, View planView) {
        if (getActivity() == null)
            return;

        String period = getActivity().getResources().getString(ResourceIds2.per_year);
        ((TextViewCustom) planView.findViewById(ViewIds.plan_period_text)).setText("/" + period);

        ((TextViewCustom) planView.findViewById(ViewIds.plan_price_text)).setText(AppUtils.formatPeriodPrice(getActivity(), subscription.getOfferDetails().getYearlyOffer().getCurrencyCode(), subscription.getOfferDetails().getYearlyOffer().getPriceMicros(), subscription.getOfferDetails().getYearlyOffer().getBasePlan()));

        TextView discount39 = planView.findViewById(ViewIds.plan_badge_text);
        if (subscription.getProductId().equalsIgnoreCase("com.fel.one.subscription")) {
            int discountPercent = -1;
            try {
                // Compares the yearly price with twelve monthly payments, rounded to a multiple of
                // 5. Example: monthly 10.00 gives 120.00 and yearly 60.00 gives 50 percent, so 100
                // - 50 shows 50%; yearly 71.99 gives 59.99 / 5 = 11.998, rounded to 12, times 5 is
                // 60, so 40%.
                float monthlyYearly = subscription.getOfferDetails().getOneMonthOffer().getPriceMicros() * 12L / 1000000f;
                float promoMonthly = ((float) subscription.getOfferDetails().getYearlyOffer().getPriceMicros()) / 1000000f;

                discountPercent = 100 - (Math.round(promoMonthly / monthlyYearly * 100f / 5f) * 5);

            } catch (Exception e) {
            }

            if (discountPercent != -1) {
                discount39.setText(getActivity().getResources().getString(ResourceIds2.discount_percent,discountPercent + "%"));
            }

            ((TextViewCustom) planView.findViewById(ViewIds.plan_monthly_price_text)).setText(AppUtils.formatMonthlyPrice(getActivity(), subscription.getOfferDetails().getYearlyOffer().getCurrencyCode(), subscription.getOfferDetails().getYearlyOffer().getPriceMicros()));
        }

        if (subscription.getProductId().equalsIgnoreCase("com.fel.one.family")) {
            int discountPercent = -1;
            try {
                // The reference is the individual monthly price times 72, taken from the queried
                // products. Example: monthly 10.00 gives 720.00, and a family yearly price of
                // 180.00 is 25 percent of that, so 75% is shown. While products is still null the
                // loop throws, the catch absorbs it and no discount text is set.
                float family39 = ((float) subscription.getOfferDetails().getYearlyOffer().getPriceMicros()) / 1000000f;
                float individual39 = 0f;

                for (Setting item : (ArrayList<Setting>)products) {
                    if (item.getProductId().equalsIgnoreCase("com.fel.one.subscription")) {

                        individual39 = ((float) item.getOfferDetails().getOneMonthOffer().getPriceMicros()) / 1000000f * 72f;
                    }
                }

                discountPercent = 100 - (Math.round(family39 / individual39 * 100f / 5f) * 5);

            } catch (Exception e) {
            }

            if (discountPercent != -1) {
                TextView discount119 = planView.findViewById(ViewIds.plan_discount_text);
                discount119.setText(getActivity().getResources().getString(ResourceIds2.discount_percent,discountPercent + "%"));
            }

            // On the family card the badge view shows the member count from remote config, while
            // the discount goes to a separate view.
            TextView count = planView.findViewById(ViewIds.plan_badge_text);
            RemoteConfigReader remoteConfigReader = new RemoteConfigReader();
            count.setText(getActivity().getResources().getString(ResourceIds2.family_members_count, String.valueOf(remoteConfigReader.getFamilyMembersCount(getActivity()))));

            ((TextViewCustom) planView.findViewById(ViewIds.plan_monthly_price_text)).setText(AppUtils.formatMonthlyPrice(getActivity(), subscription.getOfferDetails().getYearlyOffer().getCurrencyCode(), subscription.getOfferDetails().getYearlyOffer().getPriceMicros()));
        }

    }

    /**
     * Binds the queried products onto the two option cards by product id; items with any other id
     * are skipped.
     */
    private void bindCarouselCards() {
        if (products == null || products.isEmpty())
            return;

        for (Setting subscription : (ArrayList<Setting>)products) {
            if (subscription.getProductId().equalsIgnoreCase("com.fel.one.subscription"))
                bindPlanCard(subscription, subscriptionButton);

            if (subscription.getProductId().equalsIgnoreCase("com.fel.one.family"))
                bindPlanCard(subscription, familyButton);
        }
    }

    /**
     * Binds the same cards from SubscriptionManager's cached products; a product missing from the
     * cache leaves its card untouched.
     */
    private void bindPlanCards() {
        if (getActivity() == null || getActivity().isFinishing())
            return;

        Setting subData = SubscriptionManager.getInstance(getActivity()).getPurchaseByProductId("com.fel.one.subscription");

        if (subData != null)
            bindPlanCard(subData, subscriptionButton);

        subData = SubscriptionManager.getInstance(getActivity()).getPurchaseByProductId("com.fel.one.family");

        if (subData != null) {
            bindPlanCard(subData, familyButton);
        }
    }

    /**
     * Scales a card around its center from 92 to 100 percent when selected, or back to 92 when
     * deselected, over 200 ms. The view must be a ViewGroup holding the radio button, since its
     * children are set to full or half alpha and the radio is checked to match.
     */
    private void animateOptionSelection(View view, final boolean select){
        int start = select ? 92 : 100;
        int toValue = select ? 100 : 92;

        Animation animation = new ScaleAnimation(
                start / 100f, toValue / 100f, //Start and end values for the X axis scaling
                start / 100f, toValue / 100f, //Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, //Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f); //Pivot point of Y scaling

        animation.setFillAfter(true); //Needed to keep the result of the animation
        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation anim) {}
            @Override
            public void onAnimationRepeat(Animation anim) {}
            @Override
            public void onAnimationStart(Animation anim) {
                // Bringing the selected card to the front makes it draw above its sibling while it
                // grows.
                if (select)
                    view.bringToFront();
                float alpha = select ? 1.0f : 0.5f;
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    ((ViewGroup) view).getChildAt(i).setAlpha(alpha);
                }
                RadioButton rb = view.findViewById(ViewIds.plan_radio_button);
                rb.setChecked(select);
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Rebuilds the whole view only when the orientation really changed: old children are removed,
     * a fresh layout is inflated and rebound, and selectedPlan is reset to -1 so that, in
     * option-card mode, the delayed default click selects and animates a card again. A
     * NullPointerException during the rebuild is swallowed, leaving the view as it stands.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (this.orientation != newConfig.orientation) {
            this.orientation = newConfig.orientation;
            try {
                ViewGroup parent = (ViewGroup) getView();

                if (parent != null && getActivity() != null) {
                    parent.removeAllViewsInLayout();

                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View view = onCreateView(inflater, parent, null);
                    if (view != null) {
                        selectedPlan = -1;
                        bindViews(view);
                        parent.addView(view);
                    }
                }
            } catch (NullPointerException ex) {
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragment_onboarding_offer, container, false);
    }

    /**
     * Each resume reports the screen to the activity, refreshes the subtitle, reloads products
     * after 750 ms and stores step 4 or 10, by variant, as the last visited onboarding screen. The
     * cast requires the host to be a BaseActivity.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            ((BaseActivity) getActivity()).onScreenShown();

            updateSubtitle();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadProducts();
                }
            }, 750);

            AppPreferences.setLastVisitedOnboarding(getActivity(), AppUtils.getOnboardingVariant(getActivity()) == 1 ? 4 : 10);
        }
    }

    /**
     * Sends the screen config to the listener with a height of 140 for variant 1 and 330
     * otherwise, and a primary color of -1 when the hard-pay value is 1, otherwise the offer
     * background resource.
     */
    @Override
    public void showOnboardingOffer() {
        // Height and icon of the screen config depend on the onboarding variant and on hard-pay value
        // 1.
        int height = AppUtils.getOnboardingVariant(getActivity()) == 1 ? 140 : 330;

        int primaryColor =  AppPreferences.getHardPayValue(getActivity()) == 1 ? (-1) : ResourceIds.onboarding_offer_background;
        AdConfig adConfig = new AdConfig("screen_onb_offer", primaryColor, height, null, null);
        adConfig.setEnabled(true);

        listener.applyScreenConfig(adConfig);
    }

    /**
     * planType is read before bindViews because bindViews schedules the default card click that
     * depends on it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        planType = new RemoteConfigReader().getOnboardingOfferType(getActivity()).equalsIgnoreCase("family") ? 2 : 1;

        bindViews(view);
    }
}

/*
 * Runs an onboarding paywall screen where the user picks a subscription plan, sees its prices and
 * starts the purchase. onViewCreated takes a plan type from remote config and calls bindViews.
 * bindViews wires the buy button and the legal links, then shows either two plan cards or, once
 * the more-offers label is tapped, a vertical carousel of queried products. The shared
 * selectedPlan index chooses the offer that resolveSelectedProduct returns, the texts that
 * updateTexts shows and what gets bought. Card prices come first from SubscriptionManager's stored
 * settings through loadPrices, then from the billing query in loadProducts, which also reveals the
 * more-offers label.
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


import com.mig35.carousellayoutmanager.CenterScrollListener;
import com.mig35.carousellayoutmanager.DefaultChildSelectionListener;

import com.android.billingclient.api.Purchase;
import com.norvotix.activities.BaseAuthActivity;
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

public class OnboardingOfferFragment3 extends OnboardingBaseFragment
{
    /**
     * Last orientation seen by onConfigurationChanged; it starts at 0, so the first orientation
     * reported there always differs and causes a rebuild.
     */
    public int orientation;
    /**
     * Set to 1 or 2 in onViewCreated; 1 makes clickDefaultPlan select the subscription card, and
     * any other value selects the family card.
     */
    public int accountType;

    /**
     * Setting objects from the billing query, read through unchecked casts; stays null until
     * loadProducts receives at least two of them.
     */
    public ArrayList products;
    public View subscriptionCard;
    public View familyCard;
    /**
     * Plan index: 0 and 1 are the two yearly cards, 2 and 3 the one-month and six-month offers; -1
     * means nothing is chosen yet and resolves like 0.
     */
    public int selectedPlan = -1;

    public BillingManager2 billingManager;

    public TextView headerText;

    public View rootView;
    public TextViewCustom titleView;
    public TextViewCustom priceView;
    public TextViewCustom footerView;
    public View bottomContainer;
    public ViewPager2 carouselPager;
    public TextView offerLabel;
    /**
     * Wording index for the button message, drawn once from 0 to 2 in updateTexts and kept from
     * then on.
     */
    public int variant = -1;

    /**
     * Set when the more-offers label is tapped; the field outlives the view rebuild in
     * onConfigurationChanged, so carousel mode is kept after rotation.
     */
    public boolean offerActivated = false;


    /**
     * Binds a freshly inflated layout; onConfigurationChanged calls it again with a new view, so
     * every view field is reassigned from the view passed in.
     */
    private void bindViews(View view)
    {
        this.rootView = view;
        headerText = view.findViewById(app.resources.ViewIds.languageTitle);
        updateHeader();

        // The language descriptor block is hidden only when no descriptor exists for the stored
        // language id.
        if (!AppUtils.hasLanguageDescriptor(getActivity(), AppUtils.getStoredLanguageId(getActivity())))
        {
            View headerLayout = view.findViewById(app.resources.ViewIds.languageDescriptorView);
            if (headerLayout != null)
            {
                headerLayout.setVisibility(View.GONE);
            }
        }

        bottomContainer = view.findViewById(app.resources.ViewIds.buyButton);
        // The button's text view is looked up inside the button container, not in the whole
        // layout.
        titleView = bottomContainer.findViewById(app.resources.ViewIds.buyButtonText);
        priceView = view.findViewById(app.resources.ViewIds.priceText);
        footerView = view.findViewById(app.resources.ViewIds.priceFooterText);

        new AlphaTouchListener(bottomContainer, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
        {
            @Override
            public boolean onTouched(View view)
            {

                // Launches the flow for whatever offer selectedPlan resolves to at tap time, and
                // then sets the purchase listener again on each tap.
                billingManager.signInAndLaunchSubscription(getActivity(), resolveSelectedProduct());

                billingManager.setPurchaseListener(new BillingManager2.PurchaseUpdateListener() {
                    @Override
                    public void onPurchase(Purchase purchase)
                    {
                        if (getActivity() instanceof BaseAuthActivity)
                        {
                            ((BaseAuthActivity) getActivity()).logOnboardingPaywallPurchase();
                        }

                        // After a purchase, screen 7 opens when the stored counter is 1, otherwise
                        // screen 13.
                        actionListener.openScreen(AppUtils.getStoredCounter(getActivity()) == 1 ? 7 : 13);

                        // Only a family plan purchase stores the bought offer's document id in
                        // preferences.
                        if (selectedPlan == 1)
                        {
                            AppPreferences.setFamilySubscriptionOfferId(getActivity(), resolveSelectedProduct().getDocumentId());
                        }
                    }

                    @Override
                    public void onBillingResult(com.android.billingclient.api.BillingResult result)
                    {
                        // 1 = user cancelled the purchase
                        if (getActivity() != null && result.getResponseCode() != 1)
                        {
                            // Every other response code shows the error dialog, with the billing
                            // debug message placed in its text.
                            new MessageDialog2().showMessage(getActivity(), getResources().getString(app.resources.ResourceIds2.purchaseErrorTitle), getResources().getString(app.resources.ResourceIds2.purchaseErrorMessage, result.getDebugMessage()));
                        }
                    }
                });

                return false;
            }
        });

        TextView termsLink = view.findViewById(app.resources.ViewIds.termsLink);
        TextView privacyLink = view.findViewById(app.resources.ViewIds.privacyLink);

        new AlphaTouchListener(termsLink, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
        {
            @Override
            public boolean onTouched(View view)
            {
                try
                {
                    // Opens the terms page in a viewing activity; a missing activity, or any
                    // failure to start one, is silently ignored.
                    if (getActivity() != null)
                    {
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.langapp.example/termsapp")));
                    }
                }
                catch (Exception ignored)
                {

                }

                return false;
            }
        });

        new AlphaTouchListener(privacyLink, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
        {
            @Override
            public boolean onTouched(View view)
            {
                try
                {
                    if (getActivity() != null)
                    {
                        // Opens the privacy page the same way, with the same silent handling of
                        // failures.
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.langapp.example/privacyapp")));
                    }
                }
                catch (Exception ignored)
                {

                }

                return false;
            }
        });

        offerLabel = view.findViewById(app.resources.ViewIds.moreOffersButton);

        // Hidden until the subscription products have been loaded
        offerLabel.setVisibility(View.INVISIBLE);
        offerLabel.setClickable(false);

        View subscriptionOverlay = view.findViewById(app.resources.ViewIds.planCardsLayout);
        View carouselOverlay = view.findViewById(app.resources.ViewIds.carouselLayout);

        new AlphaTouchListener(offerLabel, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
        {
            @Override
            public boolean onTouched(View view)
            {
                // The flag is set before the carousel is built, so a later rebuild also opens in
                // carousel mode.
                offerActivated = true;
                subscriptionOverlay.setVisibility(View.GONE);
                carouselOverlay.setVisibility(View.VISIBLE);

                initCarousel();
                return false;
            }
        });

        // Card mode wires the card clicks, the price binding and the product query; carousel mode
        // skips all of that here and only builds the carousel.
        if(!offerActivated)
        {
            setupPlanClicks();
        }
        else
        {
            subscriptionOverlay.setVisibility(View.GONE);
            carouselOverlay.setVisibility(View.VISIBLE);

            initCarousel();
        }
    }

    @Override
    public void showOfferScreen()
    {
        // The ad area height is 330 by default and drops to 140 when the stored counter is 1.
        int height = 330;

        if (AppUtils.getStoredCounter(getActivity()) == 1)
        {
            height = 140;
        }

        String adTag = "screen_onb_offer";
        int banner = -1;
        // The banner resource is passed only when the hard pay value is not 1; otherwise -1 is
        // passed.
        if (AppPreferences.getHardPayValue(getActivity()) != 1)
        {
            banner = app.resources.ResourceIds.offerBanner;
        }

        AdConfig cfg = new AdConfig(adTag, banner, height, null, null);
        cfg.setEnabled(true);

        actionListener.applyScreenConfig(cfg);
    }

    public final void setupCarousel(ViewPager2 viewPager)
    {
        // Needs the loaded products, so the carousel stays empty until loadProducts has succeeded.
        if(getActivity() == null || getActivity().isFinishing() || products == null || products.isEmpty()) return;

        // ViewPager2 keeps its pages in a RecyclerView as its first child, and that RecyclerView
        // is reconfigured directly here.
        RecyclerView rv = (RecyclerView) viewPager.getChildAt(0);
        // Top and bottom padding are each 32% of the pager height, and with clipping off the items
        // beside the centre stay visible; for example, a 1000 px pager gets 320 px on each side.
        int padding = Math.round(viewPager.getMeasuredHeight() * .32f);

        rv.setPadding(0, padding, 0, padding);
        rv.setClipToPadding(false);

        PagesAdapter adapter = new PagesAdapter(getActivity(), products);

        CarouselLayoutManager layoutManager = new CarouselLayoutManager(CarouselLayoutManager.VERTICAL, true);
        layoutManager.setPostLayoutListener(new CarouselZoomPostLayoutListener(0.15f));
        layoutManager.addOnItemSelectionListener(new CarouselLayoutManager.OnCenterItemSelectionListener()
        {
            @Override
            public void onCenterItemChanged(int position)
            {
                adapter.updateSelection(position);
                // The centred position becomes selectedPlan directly, so adapter order decides
                // which offer resolveSelectedProduct picks.
                selectedPlan = position;

                // The footer offset is 20% of the padding; for example, 320 px of padding gives 64
                // px.
                int footerYOffset = Math.round(padding * .20f);

                updateTexts(footerYOffset);

            }
        });
        rv.setLayoutManager(layoutManager);
        rv.setHasFixedSize(true);
        rv.setAdapter(adapter);
        rv.addOnScrollListener(new CenterScrollListener());

        // The click callback is empty, so only the centre-item change alters the plan.
        DefaultChildSelectionListener.initCenterItemListener(new DefaultChildSelectionListener.OnCenterItemClickListener()
        {

            @Override
            public void onCenterItemClicked(RecyclerView recyclerView, CarouselLayoutManager layoutManager, View item)
            {}

        }, rv, layoutManager);
    }

    /**
     * Plans 0 and 1 take the yearly trial offer of the subscription id and the family id, and
     * plans 2 and 3 take the one-month and six-month offers of the subscription id. -1 and any
     * other value fall back to plan 0's offer.
     */
    public final PurchaseInfo.SubscriptionOffer resolveSelectedProduct()
    {
        switch (selectedPlan)
        {
            case 0:
                return SubscriptionManager.getInstance(getActivity()).getPurchaseByProductId("com.fel.one.subscription").getConfig().getYearlyTrial7Offer();
            case 1:
                return SubscriptionManager.getInstance(getActivity()).getPurchaseByProductId("com.fel.one.family").getConfig().getYearlyTrial7Offer();
            case 2:
                return SubscriptionManager.getInstance(getActivity()).getPurchaseByProductId("com.fel.one.subscription").getConfig().getOneMonthOffer();
            case 3:
                return SubscriptionManager.getInstance(getActivity()).getPurchaseByProductId("com.fel.one.subscription").getConfig().getSixMonthOffer();
            default:
                return SubscriptionManager.getInstance(getActivity()).getPurchaseByProductId("com.fel.one.subscription").getConfig().getYearlyTrial7Offer();
        }
    }

    /**
     * True for the one-month and six-month plans, which get a plain subscribe title instead of the
     * variant message.
     */
    public final boolean isShortTermPlan()
    {
        return selectedPlan == 2 || selectedPlan == 3;
    }

    /**
     * Wires both plan cards, schedules the default selection, fills prices from stored settings
     * and starts the product query.
     */
    public final void setupPlanClicks()
    {
        subscriptionCard = rootView.findViewById(app.resources.ViewIds.subscriptionCard);
        subscriptionCard.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the card that is already selected does nothing, so its animation is not
                // replayed and the texts are not rebuilt.
                if (selectedPlan != 0)
                {
                    animateSelection(subscriptionCard, true);
                    animateSelection(familyCard, false);
                    selectedPlan = 0;

                    refreshTexts();
                }
            }
        });

        familyCard = rootView.findViewById(app.resources.ViewIds.familyCard);
        familyCard.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (selectedPlan != 1)
                {
                    animateSelection(familyCard, true);
                    animateSelection(subscriptionCard, false);
                    selectedPlan = 1;

                    refreshTexts();
                }
            }
        });

        // The default card is clicked 500 ms later through the same listeners, so the default
        // selection animates and updates texts just like a tap.
        new Handler().postDelayed(() -> {
            clickDefaultPlan();
        }, 500);

        loadProducts();
        loadPrices();
    }

    /**
     * selectedPlan is reset to -1 before each rebind, so this first click always passes the guard
     * in the card listener.
     */
    public final void clickDefaultPlan()
    {
        if (accountType == 1)
        {
            subscriptionCard.callOnClick();
        }
        else
        {
            familyCard.callOnClick();
        }
    }


    /**
     * Posting to the pager delays setupCarousel until after layout, so the measured height used
     * for the padding is known.
     */
    public final void initCarousel()
    {
        carouselPager = rootView.findViewById(app.resources.ViewIds.carouselPager);
        carouselPager.post(new Runnable()
        {
            @Override
            public void run()
            {
                setupCarousel(carouselPager);
            }
        });
    }

    /**
     * Runs from setupPlanClicks and again 750 ms after each resume. Null results, results with
     * fewer than two products and errors leave products and the hidden label as they are.
     */
    public final void loadProducts()
    {
        if(getActivity() == null || getActivity().isFinishing()) return;

        billingManager = BillingManager2.getInstance(getActivity());

        billingManager.setSubscriptionListener(new BillingManager2.SubscriptionQueryListener()
        {
            @Override
            public void onSuccess(ArrayList pProducts)
            {
                if (pProducts != null && pProducts.size() >= 2)
                {
                    products = pProducts;
                    // Card prices are rebound from the queried data before the label is revealed.
                    refreshPrices();
                    // Posting runs the visibility change on the UI thread, through the label's
                    // message queue.
                    offerLabel.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            offerLabel.setVisibility(View.VISIBLE);
                            offerLabel.setClickable(true);
                        }
                    });
                }
            }

            @Override
            public void onError(String message) {}
        });

        ArrayList ids = new ArrayList();
        ids.add("com.fel.one.subscription");
        ids.add("com.fel.one.family");

        billingManager.initSubscriptionsBilling(ids, 0);
    }

    /**
     * Refreshes the texts without moving the footer or the button; used after card taps.
     */
    public final void refreshTexts()
    {
        updateTexts(0);
    }

    /**
     * Sets the button title and price lines for the current plan; a non-zero offset, which only
     * comes from the carousel, also shifts the layout.
     */
    public final void updateTexts(int footerYOffset)
    {
        if(getActivity() == null || getActivity().isFinishing()) return;

        if (variant == -1)
        {
            // The random pick happens only while variant is -1, so every later call reuses the
            // same wording.
            variant = new Random().nextInt(3);
        }

        titleView.setText(isShortTermPlan() ? getResources().getString(app.resources.ResourceIds2.subscribeNow) : AppUtils.getSubscriptionMessage(getActivity(), resolveSelectedProduct(), variant));

        PurchaseInfo.SubscriptionOffer offer = resolveSelectedProduct();

        if(footerYOffset != 0)
        {
            ConstraintLayout.LayoutParams lpFooter = (ConstraintLayout.LayoutParams) footerView.getLayoutParams();
            // The negative top margin pulls the footer up, and the button container moves down by
            // the same amount; an offset of 64 gives margins of -64 and 64. The casts expect the
            // footer to sit in a ConstraintLayout and the container in a LinearLayout.
            lpFooter.topMargin = -footerYOffset;
            footerView.setLayoutParams(lpFooter);

            footerView.bringToFront();

            LinearLayout.LayoutParams lpContainer = (LinearLayout.LayoutParams) bottomContainer.getLayoutParams();
            lpContainer.topMargin = footerYOffset;
            bottomContainer.setLayoutParams(lpContainer);
        }

        // With no offer the price texts keep their old content. Plans 0 and 1 show the total and a
        // per-month price, plan 2 only the price, and plan 3 also the month count; any other index
        // leaves the texts unchanged.
        if (offer != null)
        {
            switch (selectedPlan)
            {

                case 0:
                case 1:
                    String priceYearly = getActivity().getResources().getString(app.resources.ResourceIds2.yearlyPriceInfo, offer.getFormattedPrice(), AppUtils.formatPricePerMonth(getActivity(), offer.getCurrencyCode(), offer.getPriceMicros(), offer.getMonths()));
                    priceView.setText(priceYearly);
                    footerView.setText(priceYearly);
                    break;
                case 2:
                    String priceMonthly = getActivity().getResources().getString(app.resources.ResourceIds2.monthlyPriceInfo, offer.getFormattedPrice());
                    priceView.setText(priceMonthly);
                    footerView.setText(priceMonthly);
                    break;
                case 3:
                    String price6Months = getActivity().getResources().getString(app.resources.ResourceIds2.multiMonthPriceInfo, offer.getFormattedPrice(), AppUtils.formatPricePerMonth(getActivity(), offer.getCurrencyCode(), offer.getPriceMicros(), offer.getMonths()), String.valueOf(offer.getMonths()));
                    priceView.setText(price6Months);
                    footerView.setText(price6Months);
                    break;

            }
        }
    }

    public final void updateHeader()
    {
        // headerText stays null until bindViews runs, and onResume also calls this method.
        if (headerText != null)
        {
            headerText.setText(AppUtils.getLanguageTitle(getActivity(), AppUtils.getStoredLanguageId(getActivity())));
        }
    }

    /**
     * Fills one plan card from a setting; the per-month figure and the total both come from the
     * yearly trial offer.
     */
    public final void bindPrice(Setting setting, View card)
    {
        if(getActivity() == null) return;

        TextViewCustom pricePeriod = card.findViewById(app.resources.ViewIds.pricePeriod);

        // The period label is "/" followed by the localized month word.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/");
        stringBuilder.append(getActivity().getResources().getString(app.resources.ResourceIds2.month));

        pricePeriod.setText(stringBuilder.toString());

        TextViewCustom priceM = card.findViewById(app.resources.ViewIds.monthlyPrice);
        priceM.setText(AppUtils.formatPricePerMonth(getActivity(), setting.getConfig().getYearlyTrial7Offer().getCurrencyCode(), setting.getConfig().getYearlyTrial7Offer().getPriceMicros(), setting.getConfig().getYearlyTrial7Offer().getMonths()));

        TextView freeTrial = card.findViewById(app.resources.ViewIds.freeTrialText);

        if(setting.getName().equalsIgnoreCase("com.fel.one.subscription"))
        {
            int discount = -1;
            try
            {
                // Yearly price is compared with twelve monthly payments; for example, a 10.00
                // monthly offer gives 120.00, and a 60.00 yearly offer is 50% of that, rounding to
                // 10 steps of 5 and giving a 50% discount.
                float getMonthlyEquivalentPrice = ((setting.getConfig().getOneMonthOffer().getPriceMicros() * 12 ) / 1000000f);
                float get1YearPrice = (setting.getConfig().getYearlyTrial7Offer().getPriceMicros()/1000000f);

                // Discount rounded to the nearest 5%
                discount = Math.round(( (get1YearPrice / getMonthlyEquivalentPrice) * 100)/5);
                discount = discount * 5;
                discount = 100 - discount;
            }
            catch (Exception ignored)
            {

            }

            // discount stays -1 when the calculation throws, and the free-trial text is then left
            // as it is.
            if(discount != -1)
            {
                String trailText = getActivity().getResources().getString(app.resources.ResourceIds2.discountPercent, discount + "%");
                freeTrial.setText(trailText);
            }

            TextViewCustom totalM = card.findViewById(app.resources.ViewIds.totalPrice);
            totalM.setText(AppUtils.formatPriceTotal(getActivity(), setting.getConfig().getYearlyTrial7Offer().getCurrencyCode(), setting.getConfig().getYearlyTrial7Offer().getPriceMicros()));
        }

        if(setting.getName().equalsIgnoreCase("com.fel.one.family"))
        {
            int discount = -1;
            try
            {
                // The family baseline is the subscription id's monthly price times 72; for
                // example, 10.00 monthly gives 720.00, and a 180.00 family year is 25% of that, so
                // the card shows 75%.
                float getMonthlyEquivalentPrice = 0f;
                float get1YearPrice = (setting.getConfig().getYearlyTrial7Offer().getPriceMicros()/1000000f);

                // Before the query has filled products, iterating the null list throws, the catch
                // keeps discount at -1 and no discount is shown.
                for(Setting setting2 : (ArrayList<Setting>) products)
                {
                    if(setting2.getName().equalsIgnoreCase("com.fel.one.subscription"))
                    {
                        getMonthlyEquivalentPrice = ((setting2.getConfig().getOneMonthOffer().getPriceMicros() / 1000000f) * 72f);
                    }

                }
                discount = Math.round(( (get1YearPrice / getMonthlyEquivalentPrice) * 100 )/5);
                discount = discount * 5;
                discount = 100 - discount;
            }
            catch (Exception ignored) {}

            if(discount != -1)
            {
                TextView offPercentage = card.findViewById(app.resources.ViewIds.discountText);
                String trailText = getActivity().getResources().getString(app.resources.ResourceIds2.discountPercent, discount + "%");

                offPercentage.setText(trailText);
            }

            // The family card uses the free-trial view to show the member count read from remote
            // config.
            freeTrial.setText(getActivity().getResources().getString(app.resources.ResourceIds2.familyMembersCount, String.valueOf(new RemoteConfigReader().getFamilyNumber(getActivity()))));

            TextViewCustom totalM = card.findViewById(app.resources.ViewIds.totalPrice);
            totalM.setText(AppUtils.formatPriceTotal(getActivity(), setting.getConfig().getYearlyTrial7Offer().getCurrencyCode(), setting.getConfig().getYearlyTrial7Offer().getPriceMicros()));
        }

    }


    /**
     * Binds each queried product to its card by name, ignoring case; names other than the two ids
     * are skipped.
     */
    public final void refreshPrices()
    {
        if (products == null || products.isEmpty()) return;

        for (Setting product : (ArrayList<Setting>) products)
        {
            if (product.getName().equalsIgnoreCase("com.fel.one.subscription"))
            {
                bindPrice(product, subscriptionCard);
            }

            if (product.getName().equalsIgnoreCase("com.fel.one.family"))
            {
                bindPrice(product, familyCard);
            }
        }
    }

    /**
     * Binds the cards from SubscriptionManager's stored settings; a missing setting leaves that
     * card untouched.
     */
    public final void loadPrices()
    {
        if(getActivity() == null || getActivity().isFinishing()) return;

        Setting s1 = SubscriptionManager.getInstance(getActivity()).getPurchaseByProductId("com.fel.one.subscription");
        if (s1 != null)
        {
            bindPrice(s1, subscriptionCard);
        }

        Setting s2 = SubscriptionManager.getInstance(getActivity()).getPurchaseByProductId("com.fel.one.family");
        if (s2 != null)
        {
            bindPrice(s2, familyCard);
        }
    }

    public final void animateSelection(View view, boolean selected)
    {
        // A selected card grows from 92% to full size and a deselected one shrinks to 92%, scaling
        // around its centre over 200 ms; fill-after keeps the final scale.
        float fromScale = selected ? 0.92f : 1.0f;
        float toScale = selected ? 1.0f : 0.92f;

        Animation animation = new ScaleAnimation(fromScale, toScale, fromScale, toScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setFillAfter(true);
        animation.setDuration(200);

        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation anim)
            {
                // This runs at the start, so stacking order, dimming and the radio state change at
                // once; the cast means the card must be a view group that contains the radio
                // button.
                if (selected)
                {
                    view.bringToFront();
                }

                // Children of a deselected card are dimmed to half opacity, and those of a
                // selected card are restored to full.
                float alpha = selected ? 1.0f : 0.5f;
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                {
                    View child = ((ViewGroup) view).getChildAt(i);
                    child.setAlpha(alpha);
                }

                RadioButton rb = view.findViewById(app.resources.ViewIds.planRadioButton);
                rb.setChecked(selected);
            }

            @Override
            public void onAnimationEnd(Animation anim) {}

            @Override
            public void onAnimationRepeat(Animation anim) {}
        });

        view.startAnimation(animation);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // A rebuild happens only when the orientation value differs from the stored one.
        if (orientation != newConfig.orientation)
        {
            orientation = newConfig.orientation;

            try
            {
                ViewGroup parent = (ViewGroup) getView();
                if(parent != null && getActivity() != null)
                {
                    // Clears the old content, inflates a new layout into the same root, resets
                    // selectedPlan so the default selection runs again, and rebinds. A
                    // NullPointerException stops the rebuild and leaves whatever was already done.
                    parent.removeAllViewsInLayout();

                    View view = onCreateView(getActivity().getLayoutInflater(), parent, null);
                    if(view != null)
                    {
                        selectedPlan = -1;
                        bindViews(view);
                        parent.addView(view);
                    }
                }
            }
            catch (NullPointerException ignored) {}
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching to the container, so onConfigurationChanged can add the
        // result itself.
        return inflater.inflate(app.resources.ResourceIdsMain.onboardingOffer, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Each resume logs the paywall, refreshes the header, queries products after 750 ms and
        // stores onboarding step 4 when the counter is 1, otherwise 10.
        if (getActivity() != null)
        {
            ((BaseAuthActivity) getActivity()).logOnboardingPaywall();
            updateHeader();
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    loadProducts();
                }
            }, 750);
            AppPreferences.setLastVisitedOnboarding(getActivity(), AppUtils.getStoredCounter(getActivity()) == 1 ? 4 : 10);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // accountType is 2 when the remote config value equals "family" (ignoring case), otherwise
        // 1; it is set before bindViews so the delayed default click can read it.
        accountType = new RemoteConfigReader().getType56Active(getActivity()).equalsIgnoreCase("family") ? 2 : 1;

        bindViews(view);

    }
}

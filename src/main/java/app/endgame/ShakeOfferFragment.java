/*
 * Shows an end-of-game offer in two stages: a shake-to-reveal intro that plays Lottie animations
 * as the device is shaken, then an offer panel where the user picks a discounted product or a
 * subscription tier and starts a Play Billing purchase. onViewCreated reads the category and
 * discounted product from the arguments and builds the subscription offer from the remote-config
 * month count. It then picks the stage from a stored day number for the category. The intro counts
 * shakes in animationStep and, once its closing animation ends, calls bindOfferViews, which is
 * also the direct entry to the offer stage. flowStep, selectedProduct and purchasing are shared by
 * the click handlers, startPurchase and onDestroyView, which records an abandoned intro and fires
 * the optional callback.
 */
package app.endgame;

import achievements.AlphaTouchListener;
import achievements.RemoteConfigReader;
import achievements.ScreenTracker;
import achievements.ShakeDetector;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StrikethroughSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.dialog.MessageDialog2;
import app.games.model.RangeInfo;
import app.progress.SubscriptionManager;
import app.resources.R;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager2;
import com.norvotix.utils.PurchaseInfo;
import com.norvotix.widgets.textview.TextViewCustom;

import org.greenrobot.eventbus.EventBus;

public class ShakeOfferFragment extends Fragment {
    /**
     * Category key for every per-category preference read or written here; taken from the
     * "category" argument, defaulting to 0.
     */
    public int category = 0;
    public int flowStep = 1; /// 1 shake intro, 2 offer
    /**
     * Number of shakes handled so far in the intro; onShake branches on it before increasing it by
     * one.
     */
    public int animationStep = 0;
    /**
     * Replaced in onViewCreated by the remote-config minimum month count, which chooses the
     * subscription offer and fills the plans text.
     */
    public int tierCount = 3;
    /**
     * Guards startPurchase against a second launch while a billing flow is open; both billing
     * listener callbacks clear it.
     */
    public boolean purchasing = false;

    /**
     * Discounted offer passed in the "product" argument; its discount percent picks the animation
     * and badge text, and its lifetime flag picks the price layout.
     */
    public PurchaseInfo.OfferHolder product;
    /**
     * Subscription offer matching tierCount, picked by tapping the second option row.
     */
    public PurchaseInfo.OfferHolder subscriptionProduct;
    /**
     * Offer that startPurchase buys; bindOfferViews sets it to product, and the two option rows
     * switch it between product and subscriptionProduct.
     */
    public PurchaseInfo.OfferHolder selectedProduct;

    public ShakeOfferFragment.CallbackHolder callbackHolder;

    /**
     * Kept so onDestroyView can stop the sensor listening after the view is gone.
     */
    private ShakeDetector introShakeDetector;


    public ShakeOfferFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.app_fragment_shake_offer, container, false);
    }

    @Override
    public void onDestroyView() {
        // Teardown runs on every view destruction, whether the screen was closed, a purchase
        // finished or the activity went away.
        super.onDestroyView();

        // Stops the intro's shake detector and drops it; on the offer path it has either been
        // stopped on the third shake or was never created.
        if (introShakeDetector != null) {
            introShakeDetector.stop();
            introShakeDetector = null;
        }

        // flowStep is still 1 only when the user left during the intro, because bindOfferViews
        // sets it to 2; the stored skip value then climbs one rung via mapViewFlags, e.g. 2
        // becomes 4.
        if (flowStep == 1) {
            AppPreferences.setSkipShakeDays(getContext(), category, mapViewFlags(AppPreferences.getSkipShakeDays(getContext(), category)));
        }

        // The callback is optional, so both the holder and its callback are checked before
        // onAction is called.
        if (callbackHolder != null && CallbackHolder.getCallback(callbackHolder) != null) {
            CallbackHolder.getCallback(callbackHolder).onAction();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs a screen view each time the fragment resumes, not only the first time.
        new ScreenTracker().logScreenView(getActivity(), "screen_end_game_shake_offer");

        if (getView() != null) {
            // The root view must be focusable in touch mode and hold focus, or hardware key events
            // are not delivered to its key listener.
            this.getView().setFocusableInTouchMode(true);
            this.getView().requestFocus();
            this.getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    // Only the release of the back key is consumed; the press and every other key
                    // return false and are left to the default handling.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        exitScreen();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a context the fragment is detached, so no view is bound and no arguments are
        // read.
        if (getContext() == null) {
            return;
        }

        // getContext() is cast to FragmentActivity here and in exitScreen, so the host activity
        // must be one.
        AppUtils.markScreenVisited((FragmentActivity) getContext(), 1);

        // If no arguments were supplied, category stays 0 and product stays null.
        if (getArguments() != null) {
            category = getArguments().getInt("category", 0);
            product = (PurchaseInfo.OfferHolder) getArguments().getSerializable("product");
        }

        if (getContext() instanceof BaseAuthActivity) {
            ((BaseAuthActivity)getContext()).logOfferShakeStart();
        }

        View closeButton = view.findViewById(R.id.v_close_button);
        // Closing runs on touch rather than on click; returning false leaves the touch event
        // unconsumed.
        new AlphaTouchListener(closeButton, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                exitScreen();

                return false;
            }
        });

        // Values 12, 1 and 6 select the yearly, one-month and six-month offers below; any other
        // value falls through to the three-month offer.
        tierCount = (new RemoteConfigReader()).getMinMonths(getContext());

        // All four branches read the same subscription product details and differ only in which
        // offer they take.
        subscriptionProduct = new PurchaseInfo.OfferHolder(tierCount == 12 ? SubscriptionManager.getInstance(getContext()).getProductDetails("com.fel.one.subscription").getYearlyOffer()
                : tierCount == 1 ? SubscriptionManager.getInstance(getContext()).getProductDetails("com.fel.one.subscription").getOneMonthOffer()
                : tierCount == 6 ? SubscriptionManager.getInstance(getContext()).getProductDetails("com.fel.one.subscription").getSixMonthOffer()
                : SubscriptionManager.getInstance(getContext()).getProductDetails("com.fel.one.subscription").getThreeMonthOffer());

        // One or more days since the stored show day for this category gives the intro (1),
        // otherwise the offer (2); e.g. today 100 and stored 99 gives 1, while a stored 100 gives
        // 2, so only the first visit of a day needs shaking.
        flowStep = (AppUtils.getCurrentDayNumber() - AppPreferences.getShakeShowDay(getContext(), category)) >= 1 ? 1 : 2;

        if (flowStep == 1) {
            // Stores today as the show day, so a later visit on the same day skips straight to the
            // offer.
            AppPreferences.setShakeShowDay(getContext(), category);
            bindIntroAnimation(view);
        } else {
            bindOfferViews(view);
        }

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new RangeInfo(6));
            }
        }, 500);
    }

    private void exitScreen() {
        if (getContext() != null) {
            // Both navigation calls and the RangeInfo(7) event are skipped when the fragment has
            // no context.
            AppUtils.resetBackStack((FragmentActivity) getContext());
            AppUtils.replaceFragmentAnimated((FragmentActivity) getContext(), this);

            EventBus.getDefault().post(new RangeInfo(7));
        }
    }

    public final void bindIntroAnimation(View baseLayout) {
        // Called from onViewCreated on the intro path, and skipped when there is no context or
        // view.
        if (getContext() == null || baseLayout == null) {
            return;
        }

        LottieAnimationView animationView = baseLayout.findViewById(R.id.iv_image);
        TextView titleText = baseLayout.findViewById(R.id.tv_title);
        View shakeLayer = baseLayout.findViewById(R.id.v_shake_onboarding);
        View offerLayer = baseLayout.findViewById(R.id.l_offer);

        // Shows the shake layer and hides the offer layer; bindOfferViews later swaps them back.
        shakeLayer.setVisibility(View.VISIBLE);
        offerLayer.setVisibility(View.GONE);

        titleText.setText(getContext().getResources().getString(R.string.seh_shake_text));

        animationView.setAnimation("stup_1_3x4.json");
        // The first intro animation loops until the first shake replaces it.
        animationView.setRepeatCount(LottieDrawable.INFINITE);

        ShakeDetector shakeDetector = new ShakeDetector(getContext());
        // Stored in the field so onDestroyView can stop it; the local variable lets onShake stop
        // it after the third shake.
        introShakeDetector = shakeDetector;
        shakeDetector.setCallback(new ShakeDetector.ShakeCallback() {
            @Override
            public void onShake() {
                // Trace: shake one (step 0) plays the one-shot clip and then loops the next one;
                // shake two (step 1) matches no branch and only bumps the counter; shake three
                // (step 2) stops the detector and plays the closing clip; the step then becomes 3.
                if (getAnimationStep(ShakeOfferFragment.this) == 0) {
                    animationView.pauseAnimation();
                    // Clears old listeners before adding a new one, so a listener left from an
                    // earlier clip cannot fire when this one ends.
                    animationView.removeAllAnimatorListeners();
                    animationView.addAnimatorListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            // The end listener removes itself first, so the looping clip it starts
                            // does not trigger it again.
                            animationView.removeAllAnimatorListeners();
                            animationView.pauseAnimation();
                            animationView.setAnimation("stup_2b_3x4.json");
                            animationView.setRepeatCount(LottieDrawable.INFINITE);
                            animationView.playAnimation();
                        }
                    });
                    animationView.setAnimation("stup_2a_3x4.json");
                    animationView.setRepeatCount(0);
                    animationView.playAnimation();

                } else if (getAnimationStep(ShakeOfferFragment.this) > 1) {
                    // Stopping the detector here means later shakes cannot restart the closing
                    // clip or bind the offer twice.
                    shakeDetector.stop();
                    animationView.removeAllAnimatorListeners();
                    animationView.pauseAnimation();
                    animationView.setAnimation("stup_2c_3x4.json");
                    animationView.setRepeatCount(0);
                    animationView.addAnimatorListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            animationView.removeAllAnimatorListeners();
                            animationView.cancelAnimation();

                            // Stores the value read from getShakeOfferIndex plus one under
                            // setShakeOfferShowIndex for this category, and only after the closing
                            // clip has finished.
                            AppPreferences.setShakeOfferShowIndex(getContext(), getCategory(ShakeOfferFragment.this), AppPreferences.getShakeOfferIndex(getContext(), getCategory(ShakeOfferFragment.this)) + 1);
                            // Goes through the static bindOffer helper, which calls bindOfferViews
                            // with the same root layout.
                            bindOffer(ShakeOfferFragment.this, baseLayout);
                        }
                    });
                    animationView.playAnimation();
                }

                setAnimationStep(ShakeOfferFragment.this, getAnimationStep(ShakeOfferFragment.this) + 1);
            }
        });
    }

    public final void bindOfferViews(View baseLayout) {
        // Entered directly from onViewCreated when the offer is due, or from the end of the
        // intro's closing clip.
        if (getContext() == null || baseLayout == null) {
            return;
        }

        // Language title passed into the two headline strings below.
        String currentLangCode = AppUtils.getLanguageTitleFor(getContext(), AppUtils.getStoredLanguageId(getContext()), AppUtils.getLanguageId(getContext()));

        View shakeLayer = baseLayout.findViewById(R.id.v_shake_onboarding);
        View offerLayer = baseLayout.findViewById(R.id.l_offer);
        View backgroundView = baseLayout.findViewById(R.id.v_top_background);
        View checkboxPriceBackground = baseLayout.findViewById(R.id.v_discounted_checkbox_background);
        CheckBox checkBoxPercentage = baseLayout.findViewById(R.id.cb_discounted);
        CheckBox checkBoxYearly = baseLayout.findViewById(R.id.cb_full_price);
        TextViewCustom percentageText = baseLayout.findViewById(R.id.tv_percentage);
        TextViewCustom percentageDescription = baseLayout.findViewById(R.id.tv_discounted_description);
        TextViewCustom priceDescription = baseLayout.findViewById(R.id.tv_full_price_description);
        LottieAnimationView animationView = baseLayout.findViewById(R.id.iv_image);
        TextView offerTitleText = baseLayout.findViewById(R.id.tv_offer_title);
        TextView priceText = baseLayout.findViewById(R.id.tv_full_price);
        TextView oldPriceText = baseLayout.findViewById(R.id.tv_old_full_price);
        TextViewCustom discountedPriceText = baseLayout.findViewById(R.id.tv_discounted_price);
        TextView fullPriceTitleText = baseLayout.findViewById(R.id.tv_full_price_title);
        TextView availableTiersText = baseLayout.findViewById(R.id.tv_rates_description);
        TextView legalText = baseLayout.findViewById(R.id.tv_legal_description);
        TextView vipText = baseLayout.findViewById(R.id.tv_title);

        vipText.setText(getContext().getResources().getString(R.string.vip_text));
        // Marking the offer stage here stops onDestroyView from counting this visit as an
        // abandoned intro.
        flowStep = 2;

        // Reaching the offer resets the stored skip value for the category to 0, the bottom of the
        // mapViewFlags ladder.
        AppPreferences.setSkipShakeDays(getContext(), category, 0);


        if (getContext() instanceof BaseAuthActivity) {
            ((BaseAuthActivity)getContext()).logOfferShakeEnd();
        }

        offerTitleText.setText(getResources().getString(R.string.get_access_all_our_languages, currentLangCode));
        fullPriceTitleText.setText(getResources().getString(R.string.get_access_all_our_languages, currentLangCode));
        // Fills the plans line with the month count and the formatted price of the subscription
        // offer picked in onViewCreated.
        availableTiersText.setText(getContext().getResources().getString(R.string.several_plans_available, String.valueOf(tierCount), subscriptionProduct.getOffer().getFormattedPrice()));

        // The discount percent chooses the banner animation through getAnimationFile and fills the
        // percentage badge.
        int discountApplied = product.getOffer().getDiscountPercent();

        // The isLifetime flag picks the layout. When it is true, a one-time price is
        // shown against the struck-through lifetime price, and the per-month line and the second
        // option row are hidden. When it is false, the subscription price is shown against the
        // struck-through yearly price.
        if (product.getOffer().isLifetime()) {
            priceText.setText(getContext().getResources().getString(R.string.buy_it_only, product.getOffer().getFormattedPrice()));
            // The crossed-out reference price is the one-time lifetime product's price, drawn with
            // a strikethrough span across the whole string.
            SpannableString oldPrice = new SpannableString(SubscriptionManager.getInstance(getContext()).getProductDetails("com.fel.one.premium.lifetime").getOneTimeOffer().getFormattedPrice());
            oldPrice.setSpan(new StrikethroughSpan(), 0, oldPrice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            oldPriceText.setText(oldPrice);

            // With the second row's background hidden, its tap handler can no longer be reached,
            // so selectedProduct stays on product.
            discountedPriceText.setVisibility(View.GONE);
            checkboxPriceBackground.setVisibility(View.GONE);
        } else {
            priceText.setText(getContext().getResources().getString(R.string.access_for, product.getOffer().getFormattedPrice()));
            // The crossed-out reference price is the yearly subscription offer, whatever tierCount
            // chose.
            SpannableString oldPrice = new SpannableString(SubscriptionManager.getInstance(getContext()).getProductDetails("com.fel.one.subscription").getYearlyOffer().getFormattedPrice());
            oldPrice.setSpan(new StrikethroughSpan(), 0, oldPrice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            oldPriceText.setText(oldPrice);

            // The per-month line is formatted from the currency code and price in micros of the
            // discounted offer, with 12 as the last argument.
            discountedPriceText.setText(getContext().getResources().getString(R.string.only_per_month, AppUtils.formatPricePerMonth(getContext(), product.getOffer().getCurrencyCode(), product.getOffer().getPriceMicros(), 12)));
            discountedPriceText.setVisibility(View.VISIBLE);
        }

        ColorStateList linkColor = ContextCompat.getColorStateList(getContext(), R.color.app_black_yellow);
        // The two anchor tags fill the placeholders of the legal string and are parsed into link
        // spans with legacy HTML mode.
        Spanned tosAndPp = Html.fromHtml(getContext().getResources().getString(R.string.offer_legal_info, "<a href=\"https://www.app.example/termsapp/\">Terms</a>", "<a href=\"https://www.app.example/privacyapp/\">Privacy Policy.</a>"), Html.FROM_HTML_MODE_LEGACY);
        // A LinkMovementMethod is required for the link spans to respond to taps; the link color
        // comes from a color state list.
        legalText.setMovementMethod(LinkMovementMethod.getInstance());
        legalText.setLinkTextColor(linkColor);
        legalText.setText(tosAndPp);

        shakeLayer.setVisibility(View.GONE);
        offerLayer.setVisibility(View.VISIBLE);
        // Starts the offer layer fully transparent and then animates it to opaque over 250 ms, so
        // it fades in where the shake layer was.
        offerLayer.animate().alpha(0).setDuration(0).start();
        offerLayer.animate().alpha(1).setDuration(250).start();

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) animationView.getLayoutParams();
        // Changes the image's aspect ratio constraint for the discount banner; the intro clips use
        // 3x4 files.
        params.dimensionRatio = "3:2";

        animationView.setRepeatCount(LottieDrawable.INFINITE);
        // The banner loops the file matching the discount percent, e.g. 30 gives "30off.json".
        animationView.setAnimation(getAnimationFile(discountApplied));
        animationView.playAnimation();

        String percentage = String.valueOf(discountApplied) + "%";
        percentageText.setText(getContext().getResources().getString(R.string.discount_percentage, percentage));


        // Initial state matches a tap on the first row: discounted product highlighted, its box
        // checked, and both buttons showing the same label.
        backgroundView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.shake_offer_yearly_border));
        checkboxPriceBackground.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.shake_offer_discounted_border));
        percentageText.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.sheake_offer_text_background));

        checkBoxPercentage.setChecked(true);
        checkBoxYearly.setChecked(false);

        String checkboxText = getContext().getResources().getString(R.string.invite_friends_redeem_your_invite_button);
        percentageDescription.setText(checkboxText);
        priceDescription.setText(checkboxText);

        selectedProduct = product;

        // Both description labels launch the purchase of whatever selectedProduct holds at tap
        // time.
        AlphaTouchListener discountedDescription = new AlphaTouchListener(percentageDescription, true);
        discountedDescription.setClickListener(new AlphaTouchListener.AlphaClickCallback() {
            @Override
            public void onClicked(View view) {
                startPurchase();
            }
        });
        AlphaTouchListener fullPriceDescription = new AlphaTouchListener(priceDescription, true);
        fullPriceDescription.setClickListener(new AlphaTouchListener.AlphaClickCallback() {
            @Override
            public void onClicked(View view) {
                startPurchase();
            }
        });

        AlphaTouchListener clickListener = new AlphaTouchListener(backgroundView, true);
        clickListener.setClickListener(new AlphaTouchListener.AlphaClickCallback() {
            @Override
            public void onClicked(View view) {
                // Tapping the first row restores the initial look and selects the discounted
                // product again.
                if (getContext() != null) {
                    backgroundView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.shake_offer_yearly_border));
                    checkboxPriceBackground.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.shake_offer_discounted_border));
                    percentageText.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.sheake_offer_text_background));

                    checkBoxPercentage.setChecked(true);
                    checkBoxYearly.setChecked(false);

                    String checkBoText = getContext().getResources().getString(R.string.invite_friends_redeem_your_invite_button);
                    percentageDescription.setText(checkBoText);
                    priceDescription.setText(checkBoText);

                    setSelectedProduct(ShakeOfferFragment.this, getProduct(ShakeOfferFragment.this));
                }
            }
        });

        AlphaTouchListener clickListener2 = new AlphaTouchListener(checkboxPriceBackground, true);
        clickListener2.setClickListener(new AlphaTouchListener.AlphaClickCallback() {
            @Override
            public void onClicked(View view) {
                // Tapping the second row swaps the two borders, turns the badge background red,
                // checks the other box, relabels both buttons and selects the subscription offer.
                if (getContext() != null) {
                    backgroundView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.shake_offer_discounted_border));
                    checkboxPriceBackground.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.shake_offer_yearly_border));
                    percentageText.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.sheake_offer_text_background_red));

                    checkBoxPercentage.setChecked(false);
                    checkBoxYearly.setChecked(true);
                    String checkBoText = getContext().getResources().getString(R.string.go_premium);
                    percentageDescription.setText(checkBoText);
                    priceDescription.setText(checkBoText);

                    setSelectedProduct(ShakeOfferFragment.this, getSubscriptionProduct(ShakeOfferFragment.this));
                }
            }
        });
    }

    // Next stored value for the category: 0 -> 2, 2 -> 4, 4 -> 16, anything else -> 32
    public int mapViewFlags(int currentValue) {
        // Only onDestroyView calls this, after an abandoned intro, so repeated exits climb 0, 2,
        // 4, 16, 32 and then stay at 32.
        int value = 0;

        switch (currentValue) {
            case 0:
                value = 2;
                break;
            case 2:
                value = 4;
                break;
            case 4:
                value = 16;
                break;
            default:
                value = 32;
                break;
        }

        return value;
    }

    private void startPurchase() {
        // A second tap while a billing flow is open returns at once.
        if (purchasing) {
            return;
        }

        // A billing status of 0 shows the offline dialog and returns before the flag is set, so
        // the user can try again.
        if (AppUtils.getBillingStatus(getContext()) == 0) {
            (new MessageDialog2()).showMessage(getContext(), getResources().getString(R.string.offline_title), getResources().getString(R.string.offline_message));
            return;
        }

        // Set before the billing flow launches so that taps during the launch are ignored.
        purchasing = true;

        BillingManager2 billingManager = BillingManager2.getInstance(getContext());
        // The listener goes onto the shared BillingManager2 instance, and both of its callbacks
        // reset purchasing before reacting.
        billingManager.setPurchaseListener(new BillingManager2.PurchaseUpdateListener() {
            @Override
            public void onPurchase(Purchase purchase) {
                purchasing = false;

                // A completed purchase leaves the screen through the same path as the close
                // button.
                exitScreen();
            }

            @Override
            public void onBillingResult(BillingResult result) {
                purchasing = false;
                // A purchase cancelled by the user shows no error
                if (getContext() != null && result.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                    // The error text includes the billing result's debug message.
                    String purchaseError = getContext().getResources().getString(R.string.purchase_error_message, result.getDebugMessage());
                    MessageDialog2 messageDialog2 = new MessageDialog2();
                    messageDialog2.showMessage(getContext(), getContext().getResources().getString(R.string.purchase_error_title), purchaseError);
                }
            }
        });

        // Lifetime offers launch an in-app purchase from productInfo; every other offer launches a
        // subscription from fallbackOffer.
        if (selectedProduct.getOffer().isLifetime()) {
            billingManager.signInAndLaunchInApp((Activity) getContext(), selectedProduct.productInfo);
        } else {
            billingManager.signInAndLaunchSubscription((Activity) getContext(), selectedProduct.fallbackOffer);
        }
    }

    public final String getAnimationFile(int percentage) {
        // Only multiples of ten from 10 to 70 have a file; any other percentage falls through to
        // the empty-string return.
        switch (percentage) {
            case 10:
                return "10off.json";
            case 20:
                return "20off.json";
            case 30:
                return "30off.json";
            case 40:
                return "40off.json";
            case 50:
                return "50off.json";
            case 60:
                return "60off.json";
            case 70:
                return "70off.json";
        }

        return "";
    }

    public CallbackHolder getCallbackHolder() {
        // Creates the holder on first use, so setCallback works whether or not a holder already
        // exists.
        if (callbackHolder != null) {
            return callbackHolder;
        }

        callbackHolder = new CallbackHolder();

        return callbackHolder;
    }

    public void setCallback(Callback callback) {
        // Stores the callback that onDestroyView invokes each time the view is destroyed.
        CallbackHolder.setCallback(getCallbackHolder(), callback);
    }


    public interface Callback {
        void onAction();
    }

    /**
     * Wraps the optional callback; the static accessors take the holder explicitly and would throw
     * on a null holder.
     */
    public static class CallbackHolder {
        public Callback callback;

        public CallbackHolder() {
        }

        public static Callback getCallback(CallbackHolder callbackHolder) {
            return callbackHolder.callback;
        }

        public static void setCallback(CallbackHolder callbackHolder, Callback callback) {
            callbackHolder.callback = callback;
        }
    }


    /**
     * The static accessors and mutators below take the fragment explicitly; the anonymous
     * listeners above use them to reach its fields.
     */
    public static int getCategory(ShakeOfferFragment shakeOfferFragment) {
        return shakeOfferFragment.category;
    }

    public static PurchaseInfo.OfferHolder getSubscriptionProduct(ShakeOfferFragment shakeOfferFragment) {
        return shakeOfferFragment.subscriptionProduct;
    }

    public static PurchaseInfo.OfferHolder getProduct(ShakeOfferFragment shakeOfferFragment) {
        return shakeOfferFragment.product;
    }

    public static int getAnimationStep(ShakeOfferFragment shakeOfferFragment) {
        return shakeOfferFragment.animationStep;
    }

    public static void setPurchasing(ShakeOfferFragment shakeOfferFragment, boolean purchasing) {
        shakeOfferFragment.purchasing = purchasing;
    }

    public static void setSelectedProduct(ShakeOfferFragment shakeOfferFragment, PurchaseInfo.OfferHolder selectedProduct) {
        shakeOfferFragment.selectedProduct = selectedProduct;
    }

    public static void setAnimationStep(ShakeOfferFragment shakeOfferFragment, int animationStep) {
        shakeOfferFragment.animationStep = animationStep;
    }

    public static void triggerExit(ShakeOfferFragment shakeOfferFragment) {
        // Runs the same close path as the back key and close button, and does nothing if the
        // fragment has no context.
        shakeOfferFragment.exitScreen();
    }

    public static void launchPurchase(ShakeOfferFragment shakeOfferFragment) {
        // Goes through the same purchasing and billing-status guards as a tap on an offer button.
        shakeOfferFragment.startPurchase();
    }

    public static void bindOffer(ShakeOfferFragment shakeOfferFragment, View baseLayout) {
        shakeOfferFragment.bindOfferViews(baseLayout);
    }
}

/*
 * Shows the subscription offer step. It reads the subscription list from toolbarController, picks
 * the entry with a fixed product name and shows that offer's price and monthly price. The
 * subscribe button launches the purchase through BillingManager2 with a PurchaseCallback that sets
 * purchased. The next onResume then asks for notification permission at most once, and afterwards
 * schedules a reminder and finishes step 26. Skip opens step 26 directly, and the bar is set up
 * once on onStart and again without animation in showContent.
 */
package app.onboarding2;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import model3.Setting;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager2;
import com.norvotix.utils.PurchaseInfo;

import app.resources.ColorRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import achievements.AlphaTouchListener;

import bottombar.BottomBar;
import bottombar.BottomBarCallback;

import java.util.ArrayList;

public class SubscriptionFragment2 extends BaseFragment {

    public boolean started = false;
    /**
     * Set by PurchaseCallback.onPurchase; onResume acts only once this is true.
     */
    public boolean purchased = false;
    /**
     * Set before any request is made, so the permission dialog is asked for no more than once per
     * fragment instance.
     */
    public boolean permissionRequested = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.subscriptionStepLayout, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!started) {
            started = true;
            setupBar(true);
            logPaywallShown();
        }
    }

    @Override
    public void showContent() {
        slideInView();
        setupBar(false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindPlans(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (purchased) {
            // Trace on API 33 with notifications off: the first resume after a purchase requests
            // permission. The resume after the dialog takes the else branch whatever the answer,
            // because permissionRequested is now true.
            if (!hasNotificationPermission() && !permissionRequested) {
                requestNotificationPermission();
            } else {
                // Below API 33, hasNotificationPermission returns true, so this branch runs on the
                // first resume after a purchase.
                AppUtils.scheduleReminderNotification(getActivity());
                if (toolbarController != null) toolbarController.finishStep(26);
            }
        }
    }

    private void bindPlans(View v) {
        TextView tvFeature = v.findViewById(ViewIds.featureText);
        // The feature text gets a fixed symbol prefix before the localized string.
        tvFeature.setText("\u2714\ufe0e " + getString(ResourceIds2.subscriptionFeature));

        // Without a controller or a subscription list, the method returns before the skip and
        // subscribe buttons get listeners.
        if (toolbarController == null) return;

        ArrayList < Setting > list = toolbarController.getSubscriptions();
        if (list == null || list.isEmpty()) return;

        TextView tvPrice = v.findViewById(ViewIds.priceText);
        PurchaseInfo.SubscriptionOffer offer = null;

        for (Setting s : list) {
            // Names are compared ignoring case, and the break means only the first match is used.
            if (!s.getName().equalsIgnoreCase("com.fel.one.subscription")) continue;

            offer = s.getConfig().getBestOffer();
            String price = offer.getFormattedPrice();
            // The monthly figure is derived from the offer's currency code, its price in micros
            // and its number of months.
            String perMonth = AppUtils.formatPricePerMonth(getContext(), offer.getCurrencyCode(), offer.getPriceMicros(), offer.getMonths());
            tvPrice.setText(getString(ResourceIds2.subscriptionPriceFormat, price, perMonth));
            break;
        }

        View skip = v.findViewById(ViewIds.skipButton);
        new AlphaTouchListener(skip, true).setTouchListener(this::onSkipClicked);

        View btn = v.findViewById(ViewIds.subscribeButton);
        final BillingManager2 billing = BillingManager2.getInstance(getActivity());

        // When no entry matched, offer stays null and the subscribe button gets no listener, while
        // skip still works.
        if (offer != null) {
            final PurchaseInfo.SubscriptionOffer finalOffer = offer;
            new AlphaTouchListener(btn, true).setClickListener(clicked -> startPurchase(billing, finalOffer, clicked));
        }
    }

    public final void startPurchase(BillingManager2 billing, PurchaseInfo.SubscriptionOffer offer, View clicked) {
        billing.signInAndLaunchSubscription(getActivity(), offer);
        // A new PurchaseCallback is created and installed on each tap, right after the purchase
        // flow is launched.
        billing.setPurchaseListener(new PurchaseCallback(this));
    }

    private boolean onSkipClicked(View v) {
        toolbarController.openStep(26);
        return false;
    }

    /**
     * Returns true below API 33. Otherwise it returns whether NotificationManager reports
     * notifications as enabled, and false when the fragment is detached or the lookup throws.
     */
    private boolean hasNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        try {
            if (getActivity() != null) {
                NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                return nm != null && nm.areNotificationsEnabled();
            }
        } catch (Exception ignored) {

        }
        return false;
    }

    private void requestNotificationPermission() {
        permissionRequested = true;
        // Below API 33 nothing is requested, but the flag is still set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (getActivity() != null) {
                // The result goes to the activity under request code 777; onResume checks the
                // state again afterwards.
                ActivityCompat.requestPermissions(
                        getActivity(), new String[] { Manifest.permission.POST_NOTIFICATIONS }, 777);
            }
        }
    }

    /**
     * Hides all bar controls; onNext does nothing and back goes back.
     */
    private void setupBar(boolean animate) {
        if (getActivity() != null) AppUtils.applyActivityBarColors(getActivity(), ColorRes.onboardingBar, ColorRes.onboardingBar);

        if (toolbarController == null) return;

        toolbarController.setTitleVisibility(BottomBar.Visibility.GONE);
        toolbarController.setIconVisibility(BottomBar.Visibility.GONE);
        toolbarController.setProgressVisibility(BottomBar.Visibility.GONE);
        toolbarController.setProgressTextVisibility(BottomBar.Visibility.GONE);

        toolbarController.setButtonVisibility(BottomBar.Visibility.GONE);
        toolbarController.setButtonTextVisibility(BottomBar.Visibility.GONE);

        toolbarController.setCallback(new BottomBarCallback() {
            @Override
            public void onNext() { }
            @Override
            public void onBack() { toolbarController.goBack(); }
        });

        toolbarController.show(animate);
    }

    private void logPaywallShown() {
        if (getActivity() instanceof BaseAuthActivity) {
            ((BaseAuthActivity) getActivity()).logOnboardingPaywall();
        }
    }
}

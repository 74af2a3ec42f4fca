/*
 * Decides whether an incoming OneSignal push is displayed, based on offer keys in its additional
 * data and on whether the matching subscription or lifetime offer is currently available. The
 * method returns early, leaving the notification to show, only when SubscriptionManager reports
 * premium as available, at least one offer key is present and the offer chosen for that key is
 * visible. Every other path ends in preventDefault, which suppresses display. Offer kinds are
 * tried in a fixed precedence: trial, regular discount (new key before old), six-month, then
 * lifetime (new key before old).
 */
package com.norvotix.utils.notifications;

import android.content.Context;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.onesignal.notifications.INotificationReceivedEvent;
import com.onesignal.notifications.INotificationServiceExtension;

import logging.Logger;

import app.progress.SubscriptionManager;

import org.json.JSONObject;

import app.games.model.WordNode;

public class OneSignalNotificationService implements INotificationServiceExtension {

    @Override
    public void onNotificationReceived(INotificationReceivedEvent notificationReceivedEvent) {
        Context context = notificationReceivedEvent.getContext();
        // A notification with no additional data skips every check and falls through to the final
        // preventDefault.
        JSONObject data = notificationReceivedEvent.getNotification().getAdditionalData();
        if (data != null) {
            SubscriptionManager manager = SubscriptionManager.getInstance(context);
            if (manager.isPremiumAvailable()) {
                new StringBuilder().append(" ").append(data.toString());
                Logger.getInstance().i("vrevevrevre", " " + data.toString());
                // The flag gates only the old-format regular, six-month and lifetime keys; the
                // trial key and both new-format keys are read whatever it says.
                boolean isSimulateAsPaid = AppUtils.isFlagEnabled(context);
                // optString returns an empty string for a missing key, so each isEmpty test means
                // the key is absent. An offer value of "trial" also passes the old regular test
                // below, but the trial branch is checked first and wins.
                boolean isOldFormatToTrialOffer = !(data.optString("offer")).isEmpty() && (data.optString("offer")).equalsIgnoreCase("trial");
                boolean isOldFormatToRegularOffer = !isSimulateAsPaid && !(data.optString("offer")).isEmpty() && !(data.optString("offer")).equalsIgnoreCase("offer");
                boolean isNewFormatToRegularOffer = !(data.optString("offer_one")).isEmpty();
                boolean isOldFormatTo6MonthOffer = !isSimulateAsPaid && !(data.optString("offer6month")).isEmpty();
                boolean isNewFormatToLifetimeOffer = !(data.optString("offer_lifetime_one")).isEmpty();
                boolean isOldFormatToLifetimeOffer = !isSimulateAsPaid && !(data.optString("offer_lifetime")).isEmpty();

                if (isOldFormatToTrialOffer || isOldFormatToRegularOffer || isNewFormatToRegularOffer || isOldFormatTo6MonthOffer || isNewFormatToLifetimeOffer || isOldFormatToLifetimeOffer) {
                    boolean isOfferVisible = true;
                    if (isOldFormatToTrialOffer) {
                        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance(context);
                        // Trial notifications are checked against the yearly 7-day trial offer of
                        // the "com.fel.all.subscription" product.
                        isOfferVisible = AppPreferences.isPriceOfferAvailable(context, subscriptionManager.getPurchaseByProductId("com.fel.all.subscription").getOffers().getYearlyTrial7Offer());
                    } else if (isOldFormatToRegularOffer || isNewFormatToRegularOffer) {
                        if (isNewFormatToRegularOffer) {
                            // New-format discounts are checked against the
                            // "com.fel.one.subscription" product. optInt yields 0 for a missing or
                            // non-numeric value, so any value other than 10, 20, 30, 40, 50, 60 or
                            // 70 suppresses the notification at once; for example "25" parses to
                            // 25, takes the default branch and returns.
                            switch (data.optInt("offer_one", 0)) {
                                case 10:
                                    isOfferVisible = AppPreferences.isPriceOfferAvailable(context, SubscriptionManager.getInstance(context).getPurchaseByProductId("com.fel.one.subscription").getOffers().getYearly10offOffer());
                                    break;
                                case 20:
                                    isOfferVisible = AppPreferences.isPriceOfferAvailable(context, SubscriptionManager.getInstance(context).getPurchaseByProductId("com.fel.one.subscription").getOffers().getYearly20offOffer());
                                    break;
                                case 30:
                                    isOfferVisible = AppPreferences.isPriceOfferAvailable(context, SubscriptionManager.getInstance(context).getPurchaseByProductId("com.fel.one.subscription").getOffers().getYearly30offOffer());
                                    break;
                                case 40:
                                    isOfferVisible = AppPreferences.isPriceOfferAvailable(context, SubscriptionManager.getInstance(context).getPurchaseByProductId("com.fel.one.subscription").getOffers().getYearly40offOffer());
                                    break;
                                case 50:
                                    isOfferVisible = AppPreferences.isPriceOfferAvailable(context, SubscriptionManager.getInstance(context).getPurchaseByProductId("com.fel.one.subscription").getOffers().getYearly50offOffer());
                                    break;
                                case 60:
                                    isOfferVisible = AppPreferences.isPriceOfferAvailable(context, SubscriptionManager.getInstance(context).getPurchaseByProductId("com.fel.one.subscription").getOffers().getYearly60offOffer());
                                    break;
                                case 70:
                                    isOfferVisible = AppPreferences.isPriceOfferAvailable(context, SubscriptionManager.getInstance(context).getPurchaseByProductId("com.fel.one.subscription").getOffers().getYearly70offOffer());
                                    break;
                                default:
                                    notificationReceivedEvent.preventDefault();
                                    return;
                            }
                        } else {
                            // Old-format discounts accept only 30 and 50, against the
                            // "com.fel.all.subscription" product; any other value, including a
                            // non-numeric one read as 0, suppresses the notification.
                            int offer = data.optInt("offer", 0);
                            switch (offer) {
                                case 30:
                                    isOfferVisible = AppPreferences.isPriceOfferAvailable(context, SubscriptionManager.getInstance(context).getPurchaseByProductId("com.fel.all.subscription").getOffers().getYearly30offOffer());
                                    break;
                                case 50:
                                    isOfferVisible = AppPreferences.isPriceOfferAvailable(context, SubscriptionManager.getInstance(context).getPurchaseByProductId("com.fel.all.subscription").getOffers().getYearly50offOffer());
                                    break;
                                default:
                                    notificationReceivedEvent.preventDefault();
                                    return;
                            }
                        }
                    } else if (isOldFormatTo6MonthOffer) {
                        // The six-month key's value is never read; its presence alone selects this
                        // check.
                        isOfferVisible = AppPreferences.isPriceOfferAvailable(context, SubscriptionManager.getInstance(context).getPurchaseByProductId("com.fel.all.subscription").getOffers().getSixMonthOffer());
                    } else {
                        // offer_lifetime_one || offer_lifetime
                        int offer;
                        // The new lifetime key takes precedence when both lifetime keys are
                        // present; a missing or non-numeric value reads as 0 and keeps the offer
                        // hidden.
                        if (isNewFormatToLifetimeOffer)
                            offer = data.optInt("offer_lifetime_one", 0);
                        else
                            offer = data.optInt("offer_lifetime", 0);

                        // Lifetime offers start hidden and become visible only when the value is
                        // positive, the lifetime offer details have a price and the preferences
                        // report that WordNode available.
                        isOfferVisible = false;
                        if (offer > 0) {
                            SubscriptionManager manager1 = SubscriptionManager.getInstance(context);
                            WordNode lifetimeOffer;

                            if (isNewFormatToLifetimeOffer) {
                                // New-format keys read the course lifetime status, old-format keys
                                // the general lifetime status.
                                lifetimeOffer = manager1.getCourseLifetimeStatus();
                            } else {
                                lifetimeOffer = manager1.getLifetimeStatus();
                            }

                            if (lifetimeOffer.getPosition().getDetailsOffer().hasPrice()) {
                                if (isNewFormatToLifetimeOffer) {

                                    // Any value from 10 to 70 passes here, not only multiples of
                                    // ten; 15, for example, is accepted.
                                    if (offer >= 10 && offer <= 70 && AppPreferences.isWordNodeAvailable(context, lifetimeOffer)) {
                                        isOfferVisible = true;
                                    }
                                } else {
                                    // The old lifetime key accepts exactly 30 or 50.
                                    if ((offer == 30 || offer == 50) && AppPreferences.isWordNodeAvailable(context, lifetimeOffer)) {
                                        isOfferVisible = true;
                                    }
                                }
                            }
                        }
                    }

                    // Returning here skips the final preventDefault, which is what lets the
                    // notification display.
                    if (isOfferVisible) {
                        return;
                    }
                }
            }
        }

        // Reached when data is missing, premium is unavailable, no offer key is present or the
        // selected offer is not visible.
        notificationReceivedEvent.preventDefault();
    }
}

package screen;

import com.norvotix.utils.PurchaseInfo;

/**
 * A row of a plan list: its view type (1 family plan, 0 or 2 single plans) and the offer it shows.
 */
public class OfferItem {

    private final int viewType;
    private final PurchaseInfo.SubscriptionOffer offer;

    public OfferItem(int viewType, PurchaseInfo.SubscriptionOffer offer) {
        this.viewType = viewType;
        this.offer = offer;
    }

    public int getViewType() { return viewType; }

    public PurchaseInfo.SubscriptionOffer getOffer() { return offer; }
}

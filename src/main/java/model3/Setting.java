package model3;

import com.norvotix.utils.PurchaseInfo;

/**
 * A store product as kept locally: its product id, its offers and purchases, its type (1 for a
 * store product, else the course id) and whether it is enabled (uploaded / shown).
 */
public class Setting {
    public String productId = "";
    public PurchaseInfo purchaseInfo = new PurchaseInfo();
    public int index;
    public boolean enabled;

    public Setting() {
    }

    public Setting(String productId, PurchaseInfo purchaseInfo, int index, boolean enabled) {
        this.productId = productId;
        this.purchaseInfo = purchaseInfo;
        this.index = index;
        this.enabled = enabled;
    }

    public String getName() { return productId; }
    public String getProductId() { return productId; }
    public PurchaseInfo getPurchaseInfo() { return purchaseInfo; }
    public PurchaseInfo getConfig() { return purchaseInfo; }
    public PurchaseInfo getDetails() { return purchaseInfo; }
    public PurchaseInfo getOfferDetails() { return purchaseInfo; }
    public PurchaseInfo getOffers() { return purchaseInfo; }
    public PurchaseInfo.OfferHolder getBasePlan() { return new PurchaseInfo.OfferHolder(purchaseInfo); }
    public int getIndex() { return index; }
    public boolean isEnabled() { return enabled; }
    public boolean getCategory() { return enabled; }
    public void setActive(boolean active) { enabled = active; }
}

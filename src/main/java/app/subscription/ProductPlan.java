/*
 * Holds one subscription plan's length in days, id, tier, discount, title and a timestamp.
 * Depending on the constructor that built it, it also holds either a trial label and rank, or a
 * plan code and product id.
 */
package app.subscription;

import com.norvotix.utils.AppUtils;

public class ProductPlan {
    public int durationDays;
    public int planId;
    public int tier;
    public int discountPercent;
    public String title;
    public long dateMillis;
    public String trialLabel;
    public String productId;
    public String planCode;
    public int rank;

    /**
     * Leaves planCode and productId null, so the family-plan checks give false or 0 for plans
     * built this way.
     */
    public ProductPlan(int planId, int durationDays, int tier, int discountPercent, String title, String trialLabel, long dateMillis, int rank) {
        this.planId = planId;
        this.durationDays = durationDays;
        this.tier = tier;
        this.discountPercent = discountPercent;
        this.title = title;
        this.trialLabel = trialLabel;
        this.dateMillis = dateMillis;
        this.rank = rank;
    }

    /**
     * Leaves trialLabel null and rank 0.
     */
    public ProductPlan(int planId, int durationDays, int tier, int discountPercent, String title, long dateMillis, String planCode, String productCode) {
        this.planId = planId;
        this.durationDays = durationDays;
        this.tier = tier;
        this.discountPercent = discountPercent;
        this.title = title;
        this.dateMillis = dateMillis;
        this.planCode = planCode;
        this.productId = productCode;
    }

    public int getDurationDays() {
        return durationDays;
    }

    public int getDiscountPercent() {
        return discountPercent;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Strips the prefix and parses the rest, so "family_plan_4" gives 4. A code without the prefix
     * gives 0, and a remainder that is not a number makes parseInt throw.
     */
    public int getFamilyPlanNumber() {
        if (planCode != null && planCode.contains("family_plan_")) {
            return Integer.parseInt(planCode.replace("family_plan_", ""));
        }

        return 0;
    }

    public int getRank() {
        return rank;
    }

    public String getTitle() {
        return title;
    }

    public int getPlanId() {
        return planId;
    }

    public String getFormattedDate() {
        return AppUtils.formatTimeMillis(dateMillis, "dd.MM.yyyy");
    }

    public long getDateMillis() {
        return dateMillis;
    }

    public int getTier() {
        return tier;
    }

    public boolean hasFamilyPlan() {
        return planCode != null && planCode.contains("family_plan_");
    }

    /**
     * Compares the whole code ignoring case. planCode must be set, which only the second
     * constructor does.
     */
    public boolean isFreeTrial() {
        return planCode.equalsIgnoreCase("free_x_days_trial");
    }
}

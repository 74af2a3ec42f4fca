/*
 * Pairs a product plan with an integer position, both set in the constructor.
 */
package app.subscription;

public class PlanSlot {
    public int position;
    public ProductPlan plan;

    public PlanSlot(int position, ProductPlan plan) {
        this.position = position;
        this.plan = plan;
    }

    public ProductPlan getPlan() {
        return plan;
    }
}

package app.games.model;

/**
 * Remote switches for the reminder notification types; each is on unless the config turns it off.
 * The discount reminders rotate through the comma-separated SKUs in discounts.
 */
public class NotificationSettings {
    public boolean reviewEnabled = true;
    public boolean reminderStreakEnabled = true;
    public boolean completeDailyEnabled = true;
    public boolean subscriptionEnabled = true;
    public boolean dailyReminderEnabled = true;
    public boolean shareEnabled = true;
    public boolean courseEnabled = true;
    public boolean discountEnabled = true;
    public String discounts = "";
    public String[] discountSkus;

    public String[] createDiscountSkus() {
        return discounts == null || discounts.trim().isEmpty() ? new String[0] : discounts.trim().split("\\s*,\\s*");
    }
}

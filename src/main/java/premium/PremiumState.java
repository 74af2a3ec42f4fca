package premium;

/**
 * The premium state MainActivity last read, shared with other components.
 */
public class PremiumState {
    private static final PremiumState instance = new PremiumState();
    public volatile boolean premium;

    public static PremiumState getInstance() {
        return instance;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }
}

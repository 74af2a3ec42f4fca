// Stand-in for Zendesk Support's Support entry point (not served here): its providers live in memory.
package zendesk.support;

public enum Support {
    INSTANCE;

    private final ProviderStore providers = new ProviderStore();

    public ProviderStore provider() { return providers; }
}

// Stand-in for Zendesk Support's ProviderStore (not served here).
package zendesk.support;

public class ProviderStore {
    private final RequestProvider requests = new RequestProvider();
    ProviderStore() { }
    public RequestProvider requestProvider() { return requests; }
}

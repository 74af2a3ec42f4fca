// Stand-in for Zendesk Support's RequestUpdates (not served here): request id to count of unread replies.
package zendesk.support;

import java.util.HashMap;
import java.util.Map;

public class RequestUpdates {
    private final Map<String, Integer> updates;
    public RequestUpdates(Map<String, Integer> updates) { this.updates = new HashMap<>(updates); }
    public boolean hasUpdatedRequests() { return !updates.isEmpty(); }
    public int totalUpdates() { int n = 0; for (int v : updates.values()) n += v; return n; }
    public Map<String, Integer> getRequestUpdates() { return updates; }
}

// Stand-in for Zendesk Support's RequestProvider (not served here): support requests kept in memory.
package zendesk.support;

import com.zendesk.service.ZendeskCallback;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestProvider {
    /**
     * Nothing here fills this map, so the updates are always empty, unlike Zendesk, which reports
     * requests with unread replies.
     */
    private final Map<String, Integer> unread = new LinkedHashMap<>();

    RequestProvider() { }

    public void getUpdatesForDevice(ZendeskCallback<RequestUpdates> callback) {
        RequestUpdates updates;
        synchronized (this) {
            Map<String, Integer> copy = new LinkedHashMap<>();
            for (Map.Entry<String, Integer> e : unread.entrySet()) if (e.getValue() > 0) copy.put(e.getKey(), e.getValue());
            updates = new RequestUpdates(copy);
        }
        if (callback != null) callback.onSuccess(updates);
    }

    public synchronized void markRequestAsRead(String requestId, int commentCount) {
        if (requestId != null) unread.remove(requestId);
    }
}

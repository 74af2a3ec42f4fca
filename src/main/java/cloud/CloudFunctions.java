package cloud;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Calls the app's cloud functions by name. They run locally: each name is answered by the
 * handler registered for it; a name without one fails, as a call without a connection does.
 */
public class CloudFunctions
{
    private static CloudFunctions instance;

    /** The content server; the setting "content.server.url" points it elsewhere, e.g. at this machine in tests. */
    public static final String CONTENT_SERVER = System.getProperty("content.server.url", "http://localhost:8080");

    private final Map<String, Handler> handlers = new HashMap<>();

    private CloudFunctions()
    {
        // The download address of a content file is its path on the content server.
        register("downloadAndroidResources", data -> new org.json.JSONObject().put("downloadUrl", System.getProperty("content.server.url", CONTENT_SERVER) + "/" + ((Map<?, ?>) data).get("path")));
        // The history of hint purchases (type 1), in one page: the hint packs that the store (the billing stand-in) knows were bought.
        register("purchaseFlowerHistory", data ->
        {
            java.util.List<Map<String, Object>> page = new java.util.ArrayList<>();
            for (com.android.billingclient.api.Purchase purchase : com.android.billingclient.api.BillingClient.knownPurchases())
            {
                if (!com.norvotix.utils.AppUtils.isHintsProduct(purchase.getProducts().get(0))) continue;
                Map<String, Object> entry = new HashMap<>();
                entry.put("date", purchase.getPurchaseTime());
                entry.put("type", 1);
                entry.put("amount", purchase.getQuantity());
                page.add(entry);
            }
            Map<String, Object> answer = new HashMap<>();
            answer.put("size", page.size());
            answer.put("data", page);
            return answer;
        });
    }

    public static synchronized CloudFunctions getInstance()
    {
        if (instance == null) instance = new CloudFunctions();
        return instance;
    }

    public void register(String name, Handler handler)
    {
        handlers.put(name, handler);
    }

    public Callable getHttpsCallable(String name)
    {
        return new Callable(name);
    }

    public Callable getCallable(String name)
    {
        return getHttpsCallable(name);
    }

    public Callable callFunction(String name)
    {
        return getHttpsCallable(name);
    }

    public interface Handler
    {
        Object handle(Object data) throws Exception;
    }

    public class Callable
    {
        private final String name;

        Callable(String name)
        {
            this.name = name;
        }

        public Task<CallResult> call(Object data)
        {
            Handler handler = handlers.get(name);
            if (handler == null) return Tasks.forException(new IllegalStateException("Cloud function unavailable: " + name));
            try
            {
                return Tasks.forResult(new CallResult(handler.handle(data)));
            }
            catch (Exception e)
            {
                return Tasks.forException(e);
            }
        }

        public Task<CallResult> call()
        {
            return call(null);
        }

        public Task<CallResult> execute()
        {
            return call(null);
        }
    }
}

/*
 * Loads a user's purchase history page by page, keyed by a numeric page token where 0 means the
 * first page. downloadPage runs on a new thread. It first reports any page cached in
 * SharedPreferences. Then, when the network is available and a refresh is wanted, it calls the
 * purchaseFlowerHistory cloud function, caches the returned page with its next token and reports
 * that page. Results and errors go to one PageCallback kept in a lazily created holder, so one
 * request can yield a cached onPage followed by a fresh one.
 */
package app.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.resources.ResourceIds2;

import cloud.CallResult;
import cloud.CloudFunctions;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryManager {
    /**
     * Holds one page's token, label, number, size and status. Fields not set by the chosen
     * constructor keep Java defaults: null for label and 0 for the numbers.
     */
    public static class PurchasePage {
        public long token;
        public String label;
        public int page;
        public int count;
        public int status;

        public PurchasePage(int pageNumber) {
            this.page = pageNumber;
        }

        public PurchasePage(
                long nextToken,
                int pageNumber,
                String label,
                int status
        ) {
            this.token = nextToken;
            this.page = pageNumber;
            this.label = label;
            this.status = status;
        }

        /**
         * Delegates to the four-argument constructor and then adds the size; it is the only
         * constructor that sets count.
         */
        public PurchasePage(
                long nextToken,
                int size,
                int pageNumber,
                String label,
                int status
        ) {
            this(nextToken, pageNumber, label, status);
            count = size;
        }
    }

    /**
     * fromCache tells whether purchases came from SharedPreferences or from the cloud call, and
     * nextToken is the token to request next. onError gets a display mode, 1 or 2 in this class,
     * and a localized message.
     */
    public interface PageCallback {
        void onPage(boolean fromCache, long nextToken, JSONArray purchases);

        void onError(int displayMode, String message);
    }

    public final int pageSize = 20;
    public final String historyPrefsName = "languages_purchase_history";
    public final String pagePrefix = "purchases_page_";

    public static class ListenerHolder {
        public PageCallback listener;
    }

    public ListenerHolder listenerHolder;

    public void setPageListener(PageCallback listener) {
        ensureHolder().listener = listener;
    }

    /**
     * With fromCacheFirst true, a cached page ends the call without a network request. With false,
     * any cached page is still reported first and then refreshed. The cache step calls the
     * listener on the background thread.
     */
    public void downloadPage(final Context context, final long pageToken, final boolean fromCacheFirst) {
        if (context == null) return;

        // A one-element array lets the anonymous Thread set a flag that the later network step
        // reads, since captured locals must be effectively final.
        final boolean[] hasCache = {false};

        Thread cacheThread = new Thread() {
            public void run() {
                new StringBuilder().append("downloadHistoryByPage: ").append(pageToken);
                try {
                    String savedPurchases = getCachedPage(context, pageToken);
                    // An empty or missing string counts as no cache. Exceptions here are caught,
                    // so the network step still runs.
                    if (savedPurchases != null && !savedPurchases.isEmpty()) {
                        hasCache[0] = true;
                        long nextToken = getNextToken(context, pageToken);
                        if (listenerHolder != null && listenerHolder.listener != null) {
                            listenerHolder.listener.onPage(true, nextToken, new JSONArray(savedPurchases));
                        }
                    }
                } catch (Exception e) {
                    new StringBuilder().append("Exception1: ").append(e.getMessage());
                }

                // With network state 0 nothing is requested. An error with mode 2 is raised only
                // for the first page on a refresh call; later pages and cache-first calls get no
                // callback.
                if (AppUtils.getNetworkState(context) == 0) {
                    if (pageToken == 0L && !fromCacheFirst && listenerHolder != null && listenerHolder.listener != null) {
                        listenerHolder.listener.onError(2,
                                context.getResources().getString(ResourceIds2.noConnectionMessage)
                        );
                    }
                } else {
                    // The cached page was already delivered and no refresh is wanted.
                    if (hasCache[0] && fromCacheFirst) return;

                    final Map<String, Object> requestData = new HashMap<>();
                    requestData.put("size", pageSize);
                    // The first page sends a null token instead of 0. Later pages send the token
                    // returned with the previous page.
                    requestData.put("token", (pageToken == 0L) ? null : pageToken);

                    CloudFunctions.getInstance()
                            .getCallable("purchaseFlowerHistory")
                            .call(requestData)
                            .addOnSuccessListener(new OnSuccessListener<CallResult>() {
                                @Override
                                public void onSuccess(CallResult result) {
                                    Object response = result.getData();
                                    try {
                                        // A reply that is not a map is reported as a load error
                                        // with mode 1.
                                        if (response instanceof Map) {
                                            // Convert the returned map into a JSONObject.
                                            Map<?, ?> rawMap = (Map<?, ?>) response;
                                            JSONObject jsonObj = new JSONObject();
                                            // Top-level list values become JSONArrays, and map
                                            // items inside them become JSONObjects. Other values
                                            // are stored as they are, and keys are cast to String.
                                            for (Map.Entry<?, ?> entry : rawMap.entrySet()) {
                                                String key = (String) entry.getKey();
                                                Object value = entry.getValue();
                                                if (value instanceof List) {
                                                    JSONArray arr = new JSONArray();
                                                    for (Object item : (List<?>) value) {
                                                        if (item instanceof Map) {
                                                            arr.put(new JSONObject((Map<String, Object>) item));
                                                        } else {
                                                            arr.put(item);
                                                        }
                                                    }
                                                    jsonObj.put(key, arr);
                                                } else {
                                                    jsonObj.put(key, value);
                                                }
                                            }
                                            jsonObj.toString(2);

                                            JSONObject meta = jsonObj;

                                            // A reply without a size field, or with an empty data
                                            // array, is neither cached nor reported, so the
                                            // listener hears nothing for that request.
                                            if (!meta.isNull("size")) {
                                                // A missing nextToken becomes 1 here, while a
                                                // missing cached token reads as 0 in getNextToken. A
                                                // missing data array throws JSONException and leads
                                                // to the load-error callback.
                                                long nextToken = (!meta.isNull("nextToken")) ? meta.getLong("nextToken") : 1;
                                                JSONArray data = meta.getJSONArray("data");
                                                if (data.length() != 0) {
                                                    // The page is cached before the listener runs, keyed
                                                    // by the requested token, so a later call with the
                                                    // same token finds it.
                                                    savePage(context, pageToken, nextToken, data.toString());
                                                    if (listenerHolder != null && listenerHolder.listener != null) {
                                                        listenerHolder.listener.onPage(false, nextToken, data);
                                                    }
                                                }
                                            }
                                        } else {
                                            if (listenerHolder != null && listenerHolder.listener != null) {
                                                listenerHolder.listener.onError(1,
                                                        context.getString(ResourceIds2.loadErrorMessage)
                                                );
                                            }
                                        }
                                    } catch (JSONException e) {
                                        // JSON errors report the same load error as a failed call
                                        // and are also logged.
                                        if (listenerHolder != null && listenerHolder.listener != null) {
                                            listenerHolder.listener.onError(1,
                                                    context.getString(ResourceIds2.loadErrorMessage)
                                            );
                                        }
                                        Log.e("jnrtbhrvjhtrtvr", "JSON error", e);
                                    }
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    // A failed cloud call reports the load error with mode 1,
                                    // whichever page was requested.
                                    if (listenerHolder != null && listenerHolder.listener != null) {
                                        listenerHolder.listener.onError(1,
                                                context.getString(ResourceIds2.loadErrorMessage)
                                        );
                                    }
                                }
                            });
                }
            }
        };
        cacheThread.start();
    }

    public ListenerHolder ensureHolder() {
        if (listenerHolder != null) return listenerHolder;
        listenerHolder = new ListenerHolder();
        return listenerHolder;
    }

    /**
     * Returns the next token stored for pageToken, or 0 when it is absent or the context is null.
     * With user id u1 and token 0 the key is purchases_page_u1_0_next_token.
     */
    public long getNextToken(Context context, long pageToken) {
        long token = 0L;
        SharedPreferences prefs = getPrefs(context);
        if (prefs != null) {
            token = prefs.getLong(pagePrefix + AppPreferences.getCurrentUserDb(context) + "_" + pageToken + "_next_token", 0L);
        }
        return token;
    }

    /**
     * Returns the cached JSON text for the page, or null. The key is the one getNextToken uses
     * without the _next_token suffix, for example purchases_page_u1_0.
     */
    public String getCachedPage(Context context, long pageToken) {
        String page = null;
        SharedPreferences prefs = getPrefs(context);
        if (prefs != null) {
            page = prefs.getString(pagePrefix + AppPreferences.getCurrentUserDb(context) + "_" + pageToken, null);
        }
        return page;
    }

    public final SharedPreferences getPrefs(Context context) {
        return (context != null) ? context.getSharedPreferences(historyPrefsName, Context.MODE_PRIVATE) : null;
    }

    /**
     * The page text and its next token go into one editor and are applied together, replacing any
     * earlier page stored for the same user and token.
     */
    public void savePage(Context context, long pageToken, long nextToken, String pageData) {
        SharedPreferences prefs = getPrefs(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            String uid = AppPreferences.getCurrentUserDb(context);
            new StringBuilder().append("setPurchases: ").append(pageToken).append(" ").append(nextToken).append(" ").append(pageData);
            if (editor != null) {
                editor.putLong(pagePrefix + uid + "_" + pageToken + "_next_token", nextToken);
                editor.putString(pagePrefix + uid + "_" + pageToken, pageData);
                editor.apply();
            }
        }
    }

}

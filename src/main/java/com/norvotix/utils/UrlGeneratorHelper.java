/*
 * Obtains download URLs from the Firebase callable function downloadAndroidResources. Each request
 * first reads the server time over Volley, falling back to the local true time. It then sets an
 * expiry 59 minutes ahead and sends path, expiry, level and a SHA-256 token over those fields.
 * Levels above 1 are refused locally unless offClient is set or the course subscription is active,
 * and the current user, if any, is not anonymous. Callers issue all requests, then call
 * setListener, which reports errorCode once every counted request has completed.
 */
package com.norvotix.utils;

import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.progress.SubscriptionManager;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONObject;

import com.android.volley.toolbox.StringRequest;

/**
 * Helper responsible for requesting resource download URLs on the client side.
 */
public class UrlGeneratorHelper {

    /**
     * Gets errorCode as last written: 0 if nothing was written, -1 from a level refusal, or a code
     * from a function response. It is never reset, so later successes do not clear it.
     */
    public interface CompletionListener {
        void onCompleted(int errorCode);
    }

    public interface UrlCallback {
        void onUrl(String url); //final callback to the caller with the resolved link
    }

    private final WeakReference<Context> contextRef; //lets helper reuse caller context without leaks
    private int requestCount = 0; //how many URL requests were fired
    private int completedCount = 0; //how many requests succeeded
    private int errorCode = 0; //propagates cloud function errors back to caller
    private CompletionListener listener; //notifies caller once all requests finished
    private boolean isOnline; //flag describe subscription state for API call

    private static final String TIME_API_URL = "/time-service";

    public UrlGeneratorHelper(Context context, boolean offClient) {
        this.contextRef = new WeakReference<>(context);
        // Example: offClient true with an anonymous current user gives false, while with no
        // current user the first result stands.
        this.isOnline = offClient || SubscriptionManager.getInstance(context).isActiveForCourse(AppUtils.getStoredLanguageId(context));

        if (this.isOnline) {
            if(FirebaseAuth.getInstance().getCurrentUser() != null) {
                this.isOnline = !FirebaseAuth.getInstance().getCurrentUser().isAnonymous();
            }
        }
    }

    public void requestDownloadUrl(final String path, final int level, final UrlCallback callback) {
        // All requests must come before setListener; a call after it throws IllegalStateException.
        if (listener != null) {
            throw new IllegalStateException("Listener should be set at end");
        }

        // levels above 1 need a subscribed, non-anonymous user
        if (level > 1 && !isOnline) {
            // A refused request is not counted, makes no network call and never reaches the
            // callback.
            errorCode = -1;
            return;
        }

        requestCount++;

        fetchServerTime(new TimeCallback() {
            @Override
            public void onTime(long serverTimeMillis) {
                FirebaseFunctions functions = FirebaseFunctions.getInstance();
                Map<String, Object> params = new HashMap<>();

                // 60*59*1000 = 3,540,000 ms, so a server time of 1,000,000 gives expire 4,540,000.
                long expire = serverTimeMillis + 60L * 59 * 1000;
                String token = buildSignedKey(path, expire, level);

                //pass the link params to server
                params.put("path", path);
                params.put("expires", expire);
                params.put("token", token);
                params.put("level", level);

                functions
                        .getHttpsCallable("downloadAndroidResources")
                        .call(params)
                        .addOnCompleteListener(task -> handleResponse(callback, path, expire, task));
            }

            private void handleResponse(UrlCallback callback, String path, Long expire, Task<HttpsCallableResult> task) {
                // Counted on success and on failure alike, so a failed call still lets the batch
                // finish.
                completedCount++;
                if (task.isSuccessful()) {
                    try {
                        HttpsCallableResult result = task.getResult();

                        // Data that is not JSON, or that has neither downloadUrl nor code, skips
                        // the callback and leaves errorCode as it was.
                        String data = Objects.requireNonNull(result.getData()).toString();
                        JSONObject response = new JSONObject(data);

                        //update errorCode if need
                        if (response.has("downloadUrl")) {
                            callback.onUrl(response.getString("downloadUrl"));
                        } else if (response.has("code")) {
                            errorCode = response.getInt("code");
                        }
                    } catch (Exception ignored) {}
                } else {
                    FirebaseCrashlytics.getInstance().recordException(new Throwable(
                            "Exception generating download URL for path [" + path + "] with expire [" + expire + "]: " + task.getException()
                    ));
                }

                // Example: two requests are fired and then the listener is set; the second
                // response brings completedCount to 2 and triggers onCompleted.
                if (requestCount == completedCount && listener != null) {
                    listener.onCompleted(errorCode);
                }
            }

            @Override
            public void onError(Exception error) {
                if (error != null) {
                    FirebaseCrashlytics.getInstance().recordException(new Throwable("Failed to get current time from API: " + error.getMessage()));
                }
                // Every time-API failure falls back to the local clock, so the function call still
                // goes out.
                onTime(getCurrentTimeMillis());
            }
        });
    }

    private void fetchServerTime(TimeCallback callback) {
        // Without a live context the local clock is used and no HTTP request is made.
        if (contextRef == null || contextRef.get() == null) {
            callback.onTime(getCurrentTimeMillis());
            return;
        }

        try {
            // Volley method 0 is GET. The base URL comes from the services.server.url system
            // property, with a local default.
            StringRequest request = new StringRequest(0, System.getProperty("services.server.url", "http://localhost:8081") + TIME_API_URL,
                    response -> parseServerTime(callback, (String) response),
                    callback::onError
            );

            AppUtils.requestQueue(contextRef.get()).add(request);
        } catch(Exception e) {
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    private void parseServerTime(TimeCallback callback, String rawResponse) {
        try {
            // the API returns the current time as plain text
            long currentTimeMillis = Long.parseLong(rawResponse.trim());
            callback.onTime(currentTimeMillis);
        } catch (NumberFormatException e) {
            // A body that is not a number goes to onError and from there to the local clock.
            callback.onError(e);
        }
    }

    private Long getCurrentTimeMillis() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(AppUtils.getTrueTimeMillis());

        return calendar.getTimeInMillis();
    }

    private String sha256Hex(String data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(data.getBytes());

            // Each byte gives two lowercase hex digits, padded with 0: a byte of 10 gives "0a", so
            // the 32-byte digest gives 64 characters.
            StringBuilder hex = new StringBuilder(hash.length);
            for (byte b : hash) {
                String part = Integer.toHexString(0xFF & b);
                if (part.length() == 1) hex.append('0');
                hex.append(part);
            }
            return hex.toString();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("UrlGeneratorHelper->getSha256:", e.getMessage() != null ? e.getMessage() : "NULL");
        }

        // On failure the message goes to a Crashlytics custom key and null becomes the token.
        return null;
    }

    private String buildSignedKey(String path, Long expires, int level) {
        // Example: path a.zip, expires 4540000 and level 2 hash the string made of a.zip, the
        // fixed segment, 4540000 and 2 joined by hyphens.
        String raw = path + "-DOWNLOAD_SECRET_PLACEHOLDER-" + expires + "-" + level;
        return sha256Hex(raw);
    }

    public void setListener(CompletionListener listener) {
        this.listener = listener;
        // Fires at once when nothing is outstanding, including when no request was counted because
        // all were refused for their level.
        if (requestCount == completedCount) {
            listener.onCompleted(errorCode);
        }
    }

    // receives the current time from the time API
    public interface TimeCallback {
        void onTime(long currentTimeMillis);
        void onError(Exception error);
    }
}

package com.norvotix.utils;

import ak.n_2;
import ak.u_2;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import ei.h_2;

import app.progress.SubscriptionManager;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONObject;

import q5.k_2;
import q5.l_2;

/**
 * Helper responsible for requesting resource download URLs on the client side.
 */
public class UrlGeneratorHelper {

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

    private static final String TIME_API_URL = "https://time-service.example";

    public UrlGeneratorHelper(Context context, boolean offClient) {
        this.contextRef = new WeakReference<>(context);
        this.isOnline = offClient || SubscriptionManager.getInstance(context).isActiveForCourse(AppUtils.getStoredLanguageId(context));

        if (this.isOnline) {
            if(FirebaseAuth.getInstance().f() != null) {
                this.isOnline = !FirebaseAuth.getInstance().f().q0();
            }
        }
    }

    public void requestDownloadUrl(final String path, final int level, final UrlCallback callback) {
        if (listener != null) {
            throw new IllegalStateException("Listener should be set at end");
        }

        // levels above 1 need a subscribed, non-anonymous user
        if (level > 1 && !isOnline) {
            errorCode = -1;
            return;
        }

        requestCount++;

        fetchServerTime(new TimeCallback() {
            @Override
            public void onTime(long serverTimeMillis) {
                n_2 functions = n_2.q();
                Map<String, Object> params = new HashMap<>();

                long expire = serverTimeMillis + 60L * 59 * 1000;
                String token = buildSignedKey(path, expire, level);

                //pass the link params to server
                params.put("path", path);
                params.put("expires", expire);
                params.put("token", token);
                params.put("level", level);

                functions
                        .p("downloadAndroidResources")
                        .b(params)
                        .addOnCompleteListener(task -> handleResponse(callback, path, expire, task));
            }

            private void handleResponse(UrlCallback callback, String path, Long expire, Task<u_2> task) {
                if (task.isSuccessful()) {
                    completedCount++;
                    try {
                        u_2 result = task.getResult();

                        String data = Objects.requireNonNull(result.a()).toString();
                        JSONObject response = new JSONObject(data);

                        //update errorCode if need
                        if (response.has("downloadUrl")) {
                            callback.onUrl(response.getString("downloadUrl"));
                        } else if (response.has("code")) {
                            errorCode = response.getInt("code");
                        }
                    } catch (Exception ignored) {}
                } else {
                    h_2.b().f(new Throwable(
                            "Exception generating download URL for path [" + path + "] with expire [" + expire + "]: " + task.getException()
                    ));
                }

                if (requestCount == completedCount && listener != null) {
                    listener.onCompleted(errorCode);
                }
            }

            @Override
            public void onError(Exception error) {
                if (error != null) {
                    h_2.b().f(new Throwable("Failed to get current time from API: " + error.getMessage()));
                }
                onTime(getCurrentTimeMillis());
            }
        });
    }

    private void fetchServerTime(TimeCallback callback) {
        if (contextRef == null || contextRef.get() == null) {
            callback.onTime(getCurrentTimeMillis());
            return;
        }

        try {
            k_2 request = new k_2(0, TIME_API_URL,
                    response -> parseServerTime(callback, (String) response),
                    callback::onError
            );

            l_2.a(contextRef.get()).a(request);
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

            StringBuilder hex = new StringBuilder(hash.length);
            for (byte b : hash) {
                String part = Integer.toHexString(0xFF & b);
                if (part.length() == 1) hex.append('0');
                hex.append(part);
            }
            return hex.toString();
        } catch (Exception e) {
            h_2.b().i("UrlGeneratorHelper->getSha256:", e.getMessage() != null ? e.getMessage() : "NULL");
        }

        return null;
    }

    private String buildSignedKey(String path, Long expires, int level) {
        String raw = path + "-DOWNLOAD_SECRET_PLACEHOLDER-" + expires + "-" + level;
        return sha256Hex(raw);
    }

    public void setListener(CompletionListener listener) {
        this.listener = listener;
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

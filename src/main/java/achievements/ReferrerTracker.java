/*
 * Writes the app install's referrer to Firestore once per signed-in user, and only when the
 * referrer carries an ad click id. checkInstallReferrer connects to the install referrer service
 * and passes the details to recordReferrer. recordReferrer filters them, flattens the referrer
 * query into a map and merges it into the user's tracking document. The last tracked user id in
 * preferences stops later calls from repeating the work.
 */
package achievements;

import com.google.firebase.auth.FirebaseUser;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.norvotix.activities.BaseAuthActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.firebase.firestore.SetOptions;

public class ReferrerTracker {
    /**
     * Читает install referrer и, если переход был по рекламе,
     * сохраняет его данные в Firestore.
     * Коллекция: tracking
     * Документ: <AUID>
     */
    public void checkInstallReferrer(Context context) {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) return;

        String uid = com.norvotix.utils.AppUtils.getFirebaseUid(context, firebaseUser);
        if (uid == null) return;

        String lastTrackedUserId = com.norvotix.utils.AppPreferences.getLastTrackedUserId(context);
        // The comparison ignores case; when a different user signs in, the referrer is checked
        // again.
        if (lastTrackedUserId != null && lastTrackedUserId.equalsIgnoreCase(uid)) return;

        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();

        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Any other response code records nothing, which leaves the user untracked so a
                // later call tries again.
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        ReferrerDetails response = referrerClient.getInstallReferrer();

                        String referrerUrl = response.getInstallReferrer();

                        recordReferrer(context, uid, response);
                    } catch (RemoteException e) {
                        // ignore
                    }
                }
                // The connection is closed after every setup result, including failures.
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // ignore
            }
        });
    }

    /**
     * Splits key=value pairs on & without URL-decoding. For utm_source=google&gclid=abc the result
     * is {utm_source=google, gclid=abc}. A part without = or with an empty key is skipped, k=
     * gives an empty value, and a repeated key keeps its last value.
     */
    public final Map<String, String> parseReferrerParams(String query) {
        Map<String, String> params = new HashMap<>();
        Matcher match = Pattern.compile("([^&=]+)=([^&]*)").matcher(query);
        while (match.find()) {
            params.put(match.group(1), match.group(2));
        }
        return params;
    }

    public final void recordReferrer(Context context, String uid, ReferrerDetails referrer) {
        // Null arguments return without marking the user as tracked.
        if (context == null || uid == null || referrer == null) return;

        String referrerUrl = referrer.getInstallReferrer();
        if (referrerUrl == null) {
            com.norvotix.utils.AppPreferences.setLastTrackedUserId(context, uid);
            return;
        }
        // A referrer without any of these substrings, found anywhere in the string, is marked as
        // handled and never written.
        if (!(referrerUrl.contains("gclid") || referrerUrl.contains("fbclid") || referrerUrl.contains("ttclid"))) {
            com.norvotix.utils.AppPreferences.setLastTrackedUserId(context, uid);
            return;
        }
        // Flags onboarding as ad-sourced before the write, whether or not the write later
        // succeeds.
        com.norvotix.utils.AppPreferences.setOnboardingAdParam(context, true);

        Map<String, Object> uidTracking = new HashMap<>();
        Map<String, Object> installReferrer = new HashMap<>();

        installReferrer.put("referrer_click_timestamp_seconds", referrer.getReferrerClickTimestampSeconds());
        installReferrer.put("install_begin_timestamp_seconds", referrer.getInstallBeginTimestampSeconds());
        installReferrer.put("google_play_instant", referrer.getGooglePlayInstantParam());
        installReferrer.put("referrer_click_timestamp_server_seconds", referrer.getReferrerClickTimestampServerSeconds());
        installReferrer.put("install_begin_timestamp_server_seconds", referrer.getInstallBeginTimestampServerSeconds());
        installReferrer.put("install_version", referrer.getInstallVersion());

        Map<String, String> params = parseReferrerParams(referrerUrl);
        if (!params.isEmpty()) {
            // Parsed parameters are added after the fixed fields, so a parameter with the same
            // name replaces that field.
            installReferrer.putAll(params);
        }

        // Keyed by package name, so the merge leaves the document's other entries in place.
        uidTracking.put(context.getPackageName(), installReferrer);

        if (context instanceof BaseAuthActivity) {
            ((BaseAuthActivity) context).logInstallReferrer(installReferrer);
        }

        // The user is marked as tracked only when the write succeeds, so a failed write is retried
        // on the next check.
        FirebaseFirestore.getInstance()
                .collection("tracking")
                .document(uid)
                .set(uidTracking, SetOptions.merge())
                .addOnSuccessListener(reference -> com.norvotix.utils.AppPreferences.setLastTrackedUserId(context, uid));
    }
}

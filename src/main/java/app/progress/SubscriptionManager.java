/*
 * Keeps a per-user table of store products and purchases in the subscriptions database, fills it
 * from a Firestore access collection and from billing uploads made through callable Cloud
 * Functions, and derives from it one cached subscription status for the preferred course.
 * getInstance builds the singleton and starts a snapshot listener. Each batch of access documents
 * goes through processProductList, which parses, filters, dedupes and saves rows, recomputes the
 * status, posts EventBus events and then calls the ready listener. The status is built from
 * all-course lifetime rows, then course lifetime rows, then subscription rows, then non-store
 * grants, in that order. The static instance, cachedStatus, purchaseState and tableName are shared
 * by every caller, and most checks read cachedStatus after getSubscriptionStatus or
 * getForcedSubscriptionStatus has filled it.
 */
package app.progress;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import achievements.LanguageGroups;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import app.database.CoursesDatabase;
import app.database.SubscriptionDatabase;
import app.endgame.InAppNotifier;
import app.games.model.RangeInfo;
import app.games.model.WordNode;
import app.model.dashboard.TopicStats;
import app.notifications.AlarmScheduler;
import app.resources.ResourceIds2;
import app.search.model.LessonInfo;
import com.anjlab.android.iab.v3.PurchaseData;
import base.BaseActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.AuthLoginHelper;
import com.norvotix.utils.PurchaseInfo;
import events2.NavigationEvent;
import model3.Setting;
import model3.WordDetail;
import records.ItemRecord;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionManager extends RewardRules {

    /**
     * Shared singleton. getInstance replaces it whenever the backup table name changes, so code
     * that holds an old reference keeps reading through an instance that no longer has the
     * listener.
     */
    public static SubscriptionManager instance;

    /**
     * Called once at the end of every processProductList run, whether or not the batch was empty,
     * so the UI can refresh after a sync.
     */
    public interface ReadyListener {
        void onReady();
    }

    /**
     * Receives the outcome of sendCourseAction. A null message means the call succeeded without an
     * error entry; non-null text is either a mapped error title or the generic unknown-error
     * string.
     */
    public interface ErrorListener {
        void onError(String message);
    }

    /**
     * Weak reference so the manager does not keep an activity alive. Every method calls
     * contextRef.get(), which can return null once the context is collected; setContext swaps in a
     * new one.
     */
    public WeakReference<Context> contextRef;
    /**
     * Last computed status, static so every instance and caller sees the same value. The
     * constructor clears it, getForcedSubscriptionStatus always overwrites it, and
     * getSubscriptionStatus overwrites it only when it is null or belongs to another course id.
     */
    public static LessonInfo cachedStatus;
    /**
     * Memo for the fallback branch of isStatusActive: -1 means not checked yet, 0 means no listed
     * SKU was found in the stored user purchases, and 1 means one was. Both status getters reset
     * it to -1 so the check runs again after a recompute.
     */
    public static int purchaseState = -1;
    /**
     * Name of the user-data table that every query here uses. getInstance overwrites this starting
     * value with the backup database name before any query runs.
     */
    public static String tableName = "b_languages_user_data";
    /**
     * Label sent to OneSignal as the user_type tag. computeSubscriptionStatus assigns it only when
     * a grant matches, so a computation that finds nothing leaves the previous label in place.
     */
    public String userType = "free";
    public LanguageGroups languageGroups;
    /**
     * True once observeUserDocument has attached its snapshot listener. This keeps repeated calls
     * from adding more listeners. signInAndUploadPurchase clears it for a new user so the next
     * call can attach a listener under the new uid.
     */
    public boolean listening;
    /**
     * Created lazily by getListenerHolder. The Cloud Function callbacks read it directly and
     * null-check it first.
     */
    public ListenerHolder listeners;
    /**
     * Cached result of hasNoActiveRemoteGrant. It is refreshed after each non-empty sync and on
     * each recompute in getSubscriptionStatus, and shouldShowAds reads it.
     */
    public boolean noActiveRemoteGrant;

    public static SubscriptionManager getInstance(Context context) {
        // The singleton is rebuilt whenever the backup table name changes, so a switch of user
        // data table gets a fresh instance, its table in the subscriptions database (made by
        // createInstance), a new document listener and a recomputed status;
        // otherwise only the context is swapped.
        if (instance == null || !AppUtils.getBackupDbName(context).equalsIgnoreCase(tableName)) {
            // The table name is stored before createInstance runs, so the rebuilt database helper
            // and every later query use the new table.
            tableName = AppUtils.getBackupDbName(context);
            if (!tableName.equalsIgnoreCase(SubscriptionDatabase.subscriptionsTable)) SubscriptionDatabase.createInstance(context);
            // The constructor clears the static cache and memo. The listener is then attached and
            // the status recomputed for the new table, in that order, so the first snapshot finds
            // a fresh instance.
            instance = new SubscriptionManager(context);
            instance.observeUserDocument();
            // Fills cachedStatus straight away, so callers that read the static field after
            // getInstance never see the null that the constructor left.
            cachedStatus = instance.getForcedSubscriptionStatus(AppUtils.getPreferredLanguageId(context, true));
        } else {
            // Same table, so the listener and the cached status stay as they are; only the weak
            // context is replaced.
            instance.setContext(context);
        }

        return instance;
    }

    /**
     * Holds at most one listener of each kind. Registering a listener replaces the earlier one.
     */
    public static class ListenerHolder {
        public ErrorListener onErrorListener;
        public ReadyListener onReadyListener;

        public ListenerHolder() {
        }
    }

    /**
     * Resets the shared static status fields so nothing computed against an earlier table carries
     * over into the new instance.
     */
    public SubscriptionManager(Context context) {
        this.contextRef = new WeakReference<>(context);
        purchaseState = -1;
        cachedStatus = null;
        languageGroups = new LanguageGroups();
    }

    /**
     * Overwrites any earlier ready listener; only the latest registration is notified.
     */
    public void registerReadyListener(ReadyListener listener) {
        getListenerHolder().onReadyListener = listener;
    }

    public void registerErrorListener(ErrorListener listener) {
        getListenerHolder().onErrorListener = listener;
    }

    public String getUserType() {
        return userType;
    }

    /**
     * Scans the store subscription rows (platform 1, access 1, course 0) and returns true at the
     * first row whose parsed details report the preferred course through hasCourse. It returns
     * false when the helper is null, the cursor is null or no row matches.
     */
    public boolean hasCourseAccess() {
        int courseId = AppUtils.getPreferredLanguageId(contextRef.get(), true);
        boolean hasAccess = false;
        SubscriptionDatabase dbHelper = SubscriptionDatabase.getInstance(contextRef.get());

        if (dbHelper != null) {
            Cursor cursor = dbHelper.query("Select * from " + tableName + " where platform = 1 and access = 1 And courseId = 0");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        Setting purchase = cursorToPurchase(cursor);

                        if (purchase.getConfig().hasCourse(courseId)) {
                            hasAccess = true;
                            break;
                        }

                        cursor.moveToNext();
                    }
                }

                // Closed whether or not a row matched, because the loop leaves through break and
                // the close sits after the loop.
                cursor.close();
            }
        }

        return hasAccess;
    }

    /**
     * Falls back to the course-lifetime bundle when there is no direct course access. It returns
     * true if any bundle node holds a purchase detail for a course other than the preferred one.
     * Worked case: preferred course 3, and a node whose details list course_id 7, gives true.
     */
    public boolean hasCrossCoursePurchase() {
        boolean hasAccess = hasCourseAccess();

        if (!hasAccess) {
            int courseId = AppUtils.getPreferredLanguageId(contextRef.get(), true);

            // Root plus its seven discount children, wired by getLifetimeBundleStatus as left 10,
            // right 20, up 30, down 40, next 50, prev 60 and parent 70 percent off. They are
            // checked in that order, and the first hit returns.
            WordNode tree = getCourseLifetimeStatus();

            hasAccess = hasOtherCourseProduct(courseId, tree.getPosition());
            if (hasAccess) {
                return true;
            }

            hasAccess = hasOtherCourseProduct(courseId, tree.getLeftChild().getPosition());

            if (hasAccess) {
                return true;
            }

            hasAccess = hasOtherCourseProduct(courseId, tree.getRightChild().getPosition());

            if (hasAccess) {
                return true;
            }

            hasAccess = hasOtherCourseProduct(courseId, tree.getUpChild().getPosition());

            if (hasAccess) {
                return true;
            }

            hasAccess = hasOtherCourseProduct(courseId, tree.getDownChild().getPosition());

            if (hasAccess) {
                return true;
            }

            hasAccess = hasOtherCourseProduct(courseId, tree.getNextChild().getPosition());

            if (hasAccess) {
                return true;
            }

            hasAccess = hasOtherCourseProduct(courseId, tree.getPrevChild().getPosition());

            if (hasAccess) {
                return true;
            }

            hasAccess = hasOtherCourseProduct(courseId, tree.getParentNode().getPosition());
        }

        new StringBuilder().append(hasAccess).append("");

        return hasAccess;
    }

    /**
     * True when a platform 4 row with state 2 has a renew time within the last 24 hours. Worked
     * case: now = 1,000,000,000 ms gives a threshold of 913,600,000, so a renew value of
     * 950,000,000 counts and 900,000,000 does not.
     */
    public boolean hasRecentWebRenewal() {
        boolean hasRecent = false;
        SubscriptionDatabase dbHelper = SubscriptionDatabase.getInstance(contextRef.get());

        if (dbHelper != null) {
            long threshold = AppUtils.getTrueTimeMillis() - 86400000L;
            Cursor cursor = dbHelper.query("Select * from " + tableName + " where platform = 4 and state = 2 and renew > " + threshold);
            if (cursor != null) {
                hasRecent = cursor.getCount() > 0;
                cursor.close();
            }
        }

        return hasRecent;
    }

    /**
     * True whenever the preferred course has no active status, so it inherits every rule of
     * isStatusActive, including the stored-purchase fallback.
     */
    public boolean isRenewalNeeded() {
        return !isActiveForCourse(AppUtils.getPreferredLanguageId(contextRef.get(), true));
    }

    /**
     * Offers premium only when the language id has no active status, apart from selected index 2,
     * and there is no cross-course lifetime or subscription purchase. Note that it uses
     * getLanguageId here, not the preferred-course id.
     */
    public boolean isPremiumAvailable() {
        return !hasActiveSubscription(AppUtils.getLanguageId(contextRef.get())) && !hasCrossCoursePurchase();
    }

    /**
     * Looks through the non-store grant rows for one whose getRepeats value is 5 and whose
     * getIndex is 0 or the preferred course. An empty list, or a null list, gives false.
     */
    public boolean hasPromoAccess() {
        ArrayList<WordDetail> purchases = getPurchasesFromDb();

        if (purchases != null && !purchases.isEmpty()) {
            for (WordDetail promo : purchases) {
                if (promo.getRepeats() == 5 && (promo.getIndex() == 0 || promo.getIndex() == AppUtils.getPreferredLanguageId(contextRef.get(), true))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Walks the purchased-details array and stops at the first entry with a non-null course_id
     * that differs from courseId. Entries without a course_id are skipped. Any JSONException while
     * reading gives false. Worked case: courseId 3 with entries {course_id 3} and {course_id 7}
     * returns true at the second entry.
     */
    public final boolean hasOtherCourseProduct(int courseId, PurchaseInfo info) {
        boolean hasOtherCourse = false;

        try {
            JSONArray array = info.getPurchasedDetails();

            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);

                    if (object != null && !object.isNull("course_id")) {
                        if (object.getInt("course_id") != courseId) {
                            hasOtherCourse = true;
                            break;
                        }
                    }
                }
            }

        } catch (JSONException e) {
            hasOtherCourse = false;
            e.getMessage();
        }

        return hasOtherCourse;
    }

    /**
     * Builds an unpurchased placeholder row for the preferred course with state 1, not uploaded
     * and a renew time of 0. It tries an update first and inserts only when the update touched
     * zero rows. A null productId is stored as "0".
     */
    public void insertNewProduct(String productId) {
        if (contextRef != null && contextRef.get() != null) {
            SubscriptionDatabase dbHelper = SubscriptionDatabase.getInstance(contextRef.get());
            int currentCourse = AppUtils.getPreferredLanguageId(contextRef.get(), true);

            ContentValues values = new ContentValues();
            values.put("courseId", currentCourse);
            values.put("productId", productId == null ? "0" : productId);
            values.put("platform", 1);
            values.put("access", 0);
            values.put("period", 0);
            values.put("productDetails", "");
            values.put("renew", 0);
            values.put("autoResume", 0);
            values.put("state", 1);
            values.put("uploaded", 0);

            int result = dbHelper.updateRows(tableName, values, "courseId=? and productId='?' and access=?", new String[]{String.valueOf(currentCourse), String.valueOf(0), String.valueOf(0)});

            new StringBuilder().append(result).append(" ");
            if (result == 0) {
                dbHelper.insertRow(tableName, null, values);
            }
        }
    }

    /**
     * Central sync handler for the Firestore access documents. It keeps the old status values,
     * rewrites the table from the documents, recomputes the status, and posts events only for the
     * parts that changed. It ends by notifying the ready listener and clearing the syncing
     * preference flag.
     */
    public final void processProductList(List documents) {
        // Runs before any document is saved, so family rows are rebuilt only from this batch.
        resetFamilyPlans();

        int courseId = AppUtils.getPreferredLanguageId(contextRef.get(), true);

        if (documents != null && !documents.isEmpty()) {
            // Makes sure the old status exists before its fields are copied for the later
            // comparison.
            if (cachedStatus == null) {
                cachedStatus = getSubscriptionStatus(courseId);
            }

            // Stale expired rows are deleted before the old activity is measured, so rows removed
            // here never count as part of the previous state.
            cleanUpStalePurchases();

            int oldStatus = cachedStatus.getAttempts();
            // getDuration is a double here; NaN is treated as 0 so that the later comparison with
            // the new duration stays numeric.
            long oldDuration = !Double.isNaN(cachedStatus.getDuration()) ? (long) cachedStatus.getDuration() : 0L;

            boolean oldActive = isActiveForCourse(courseId);
            int oldAccess = cachedStatus.getSelectedIndex();

            ArrayList<ItemRecord> validProducts = new ArrayList<>();
            // When this flag is on, documents tied to some other course are skipped. Documents
            // with course 0 always pass, because 0 marks an all-course grant.
            boolean flagEnabled = AppUtils.isFlagEnabled(this.contextRef.get());

            for (DocumentSnapshot snapshot : (List<DocumentSnapshot>) documents) {
                if (snapshot != null) {
                    if (snapshot.contains("course_id")) {
                        String.valueOf(snapshot);
                        // Firestore values may be numbers or strings, so each one is parsed from
                        // its string form. A missing field becomes 0.
                        int course = snapshot.get("course_id") != null ? Integer.parseInt(String.valueOf(snapshot.get("course_id"))) : 0;
                        int accessType = snapshot.get("access_type") != null ? Integer.parseInt(String.valueOf(snapshot.get("access_type"))) : 0;

                        if (flagEnabled) {
                            if (course != 0 && course != AppUtils.getPreferredLanguageId(this.contextRef.get(), true)) {
                                continue;
                            }
                        }

                        // parseRemoteProduct returns null for expired records and for documents
                        // whose fields fail to parse, so only valid records are collected.
                        ItemRecord record = parseRemoteProduct(course, accessType, snapshot);
                        if (record != null) {
                            validProducts.add(record);
                        }
                    }
                }
            }

            new StringBuilder().append("Size1: ").append(validProducts.size());

            // Inherited helper that collapses duplicate records before they are written. The
            // counts before and after it can therefore differ.
            ArrayList<ItemRecord> filteredList = removeDuplicateRecords(validProducts);

            new StringBuilder().append("Size2: ").append(filteredList.size());

            for (int i = 0; i < filteredList.size(); i++) {
                // Each record is updated in place or inserted by saveRemotePurchase, which keys on
                // course, product, access type and period.
                saveRemotePurchase(filteredList.get(i));
                new StringBuilder().append("\ncourseID: ").append(filteredList.get(i).getCourseId())
                        .append("\nproductId : ").append(filteredList.get(i).getProductId()).append("\n")
                        .append("access_type").append(": ").append(filteredList.get(i).getAccessType()).append("\n")
                        .append("purchase_status").append(": ").append(filteredList.get(i).getPurchaseStatus()).append("\n")
                        .append("family_type").append(": ").append(filteredList.get(i).getFamilyType()).append("\n")
                        .append("period").append(": ").append(filteredList.get(i).getPeriod()).append("\n")
                        .append("auto_renewing").append(": ").append(filteredList.get(i).isAutoRenewing()).append(" \n")
                        .append("start_date").append(": ").append(filteredList.get(i).getStartDate()).append("\n")
                        .append("end_date").append(": ").append(filteredList.get(i).getEndDate()).append("\n")
                        .append("auto_resume").append(": ").append(filteredList.get(i).getAutoResume());
            }

            // Forced recompute so cachedStatus reflects the rows just written. It also resets the
            // purchaseState memo.
            getForcedSubscriptionStatus(courseId);

            // Refresh events are posted only when the course's active flag or the selected index
            // changed. A sync with no effect sends neither of them.
            if (oldActive != isActiveForCourse(courseId) || oldAccess != cachedStatus.getSelectedIndex()) {
                new StringBuilder().append(oldActive).append(" ").append(isActiveForCourse(courseId));
                org.greenrobot.eventbus.EventBus.getDefault().post(new TopicStats(1));
                org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(42));
            }

            new StringBuilder().append("status: ").append(oldStatus).append(" ").append(cachedStatus.getAttempts()).append(" courseID ").append(cachedStatus.getLessonId());

            // A change in status code or duration triggers the status event, but only when the
            // status covers all courses or the preferred course.
            if (oldStatus != cachedStatus.getAttempts() || oldDuration != cachedStatus.getDuration()) {
                if (cachedStatus.getLessonId() == 0 || cachedStatus.getLessonId() == AppUtils.getPreferredLanguageId(contextRef.get(), true)) {
                    postStatusEvent();
                }
            }

            // Selected index 1 marks a subscription grant in computeSubscriptionStatus. An expiry
            // alarm is scheduled for its end time only while that time is still in the future.
            if (cachedStatus.getSelectedIndex() == 1 && cachedStatus.getEndTime() > AppUtils.getTrueTimeMillis()) {
                AlarmScheduler scheduler = new AlarmScheduler();
                scheduler.scheduleExpiredAlarm(contextRef.get(), cachedStatus.getEndTime());
            }

            // Lesson id 0 is what computeSubscriptionStatus stores for all-course grants.
            if (cachedStatus.getLessonId() == 0) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(23));
            }

            // Posted for every non-empty batch, even when nothing changed.
            org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(NavigationEvent.STATUS_UPDATE.intValue()));

            noActiveRemoteGrant = hasNoActiveRemoteGrant();
        } else {
            getForcedSubscriptionStatus(courseId);
        }

        // Reached on both branches, so a ready listener fires even when the sync produced no
        // documents.
        ListenerHolder holder = listeners;
        if (holder != null && holder.onReadyListener != null) {
            listeners.onReadyListener.onReady();
        }

        AppPreferences.setSubscriptionSyncing(contextRef.get(), false);
    }

    /**
     * Turns one access document into an ItemRecord, filling defaults for missing fields: buy_from
     * 1, period 1, family_type 0 and purchase_status 0. Any exception, such as a non-numeric field
     * or an auto_renewing value that is not a Boolean, is caught, and the method returns null.
     */
    public final ItemRecord parseRemoteProduct(int course, int accessType, DocumentSnapshot snapshot) {
        try {
            // Course ids pass through the group mapping before anything is stored, so records from
            // grouped courses are saved under the group's id.
            course = resolveCourseId(course);
            long currentTime = AppUtils.getTrueTimeMillis();

            if (snapshot != null) {
                String documentId = snapshot.getId();
                // The raw buy_from code is adjusted together with the access type by the inherited
                // mapSpecialCode; a missing value is taken as platform 1.
                int buyFrom = snapshot.get("buy_from") == null ? 1 : mapSpecialCode(Integer.parseInt(String.valueOf(snapshot.get("buy_from"))), accessType);
                int period = snapshot.get("period") != null ? Integer.parseInt(String.valueOf(snapshot.get("period"))) : 1;
                int familyType = snapshot.get("family_type") != null ? Integer.parseInt(String.valueOf(snapshot.get("family_type"))) : 0;
                String product = describeCode(buyFrom, familyType, snapshot.get("product_id") != null ? String.valueOf(snapshot.get("product_id")) : "");
                int statusType = snapshot.get("purchase_status") != null ? Integer.parseInt(String.valueOf(snapshot.get("purchase_status"))) : 0;
                // Access type 0 ignores period, auto-renewal and every date, storing 0 or false
                // for them, so such records never expire through their dates.
                ItemRecord record = (accessType == 0 ? new ItemRecord(documentId, course, product, familyType, accessType, buyFrom, statusType, 0, false, 0L, 0L, 0L) :
                        new ItemRecord(documentId,
                                course,
                                product,
                                familyType,
                                accessType,
                                buyFrom,
                                statusType,
                                period,
                                snapshot.get("auto_renewing") != null && (Boolean) snapshot.get("auto_renewing"),
                                snapshot.get("start_date") != null ? Long.parseLong(String.valueOf(snapshot.get("start_date"))) : 0L,
                                snapshot.get("end_date") != null ? Long.parseLong(String.valueOf(snapshot.get("end_date"))) : 0L,
                                snapshot.get("auto_resume") != null ? Long.parseLong(String.valueOf(snapshot.get("auto_resume"))) : 0L));

                // Shows the payment-issue prompt once: the preference is cleared before the dialog
                // opens. It needs a subscription (access 1) in status 2, the preference set to 1,
                // a listed product id, and a context that is a BaseActivity.
                if (accessType == 1 && statusType == 2 && AppPreferences.getPaymentIssueState(contextRef.get()) == 1) {
                    String code = AppUtils.getProductIds().contains(product) ? product : null;
                    if (code != null && contextRef.get() instanceof BaseActivity) {
                        AppPreferences.setPaymentIssueState(contextRef.get(), 0);
                        ((BaseActivity) contextRef.get()).showPaymentIssue(code);
                    }
                }

                // Records that fail the expiry rules are dropped here and are never saved to the
                // table.
                boolean isValid = isPurchaseValid(record);

                new StringBuilder().append("\ncourseID: ").append(course)
                        .append("\nproductId : ").append(product).append("\n")
                        .append("access_type").append(": ").append(record.getAccessType()).append("\n")
                        .append("purchase_status").append(": ").append(record.getPurchaseStatus()).append("\n")
                        .append("period").append(": ").append(record.getPeriod()).append("\n")
                        .append("family_type").append(": ").append(record.getFamilyType()).append("\n")
                        .append("auto_renewing").append(": ").append(record.isAutoRenewing()).append(" \n")
                        .append("start_date").append(": ").append(record.getStartDate()).append("\n")
                        .append("end_date").append(": ").append(record.getEndDate()).append("\n")
                        .append("auto_resume").append(": ").append(record.getAutoResume())
                        .append("\ncurrentTime: ").append(currentTime).append(" ").append(isValid);

                if (isValid) {
                    return record;
                }
            }
        } catch (Exception e) {
            new StringBuilder().append("Exception: ").append(e);
        }

        return null;
    }

    /**
     * Expiry rules by case. On platforms 1 and 3, a subscription (access 1) is valid until
     * autoResume when that is set, and until the end date otherwise. Access 0 and 4 never expire.
     * Access 2 gets a 24-hour grace after its end date. Everything else is valid only until the
     * end date. Worked case: access 2 that ended one hour ago has end = now - 3,600,000, which is
     * greater than now - 86,400,000, so it is still valid.
     */
    public final boolean isPurchaseValid(ItemRecord purchase) {
        long currentTime = AppUtils.getTrueTimeMillis();

        new StringBuilder().append(currentTime).append(" ").append(purchase.getEndDate()).append(" ").append(purchase.getPlatform());

        if ((purchase.getPlatform() == 1 || purchase.getPlatform() == 3) && purchase.getAccessType() == 1) {
            if (purchase.getAutoResume() == 0L) {
                return purchase.getEndDate() > currentTime;
            } else {
                return purchase.getAutoResume() > currentTime;
            }
        }

        if (purchase.getAccessType() == 0 || purchase.getAccessType() == 4) {
            return true;

        } else if (purchase.getAccessType() == 2) {
            return purchase.getEndDate() > currentTime - 86400000L;
        }

        return currentTime < purchase.getEndDate();
    }

    /**
     * Chooses which renewal event to post. RangeInfo 22 is posted when the status is not a
     * subscription, or its code is 0, 1 or 5, or it has already ended. RangeInfo 21 is posted
     * otherwise when the rating-prompt check passes. Status code 2 also needs the end to fall
     * within 14 days, else RangeInfo 22 is posted. If the rating-prompt check fails, nothing is
     * posted.
     */
    public void postStatusEvent() {
        if (this.contextRef.get() != null) {
            if (cachedStatus == null) {
                cachedStatus = getSubscriptionStatus(AppUtils.getPreferredLanguageId(this.contextRef.get(), true));
            }

            new StringBuilder().append(cachedStatus.getContentKey()).append(" ").append(cachedStatus.getSelectedIndex()).append(" ").append(cachedStatus.getAttempts()).append(" ");

            if (cachedStatus.getSelectedIndex() == 1) {
                if (cachedStatus.getAttempts() != 0 && cachedStatus.getAttempts() != 1 && cachedStatus.getAttempts() != 5 && cachedStatus.getEndTime() >= AppUtils.getTrueTimeMillis()) {
                    if (AppUtils.shouldShowRatingPrompt(contextRef.get(), cachedStatus)) {
                        if (cachedStatus.getAttempts() == 2) {
                            // Whole days left, truncated by integer division. Worked case: 10.5
                            // days left is 907,200,000 ms, which divides to 10, inside the 0 to 14
                            // window.
                            int days = (int) ((cachedStatus.getEndTime() - AppUtils.getTrueTimeMillis()) / 86400000L);

                            if (days >= 0 && days <= 14) {
                                org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(21, cachedStatus.getAttempts(), cachedStatus.getEndTime()));
                            } else {
                                org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(22));
                            }
                        } else {
                            org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(21, cachedStatus.getAttempts(), cachedStatus.getEndTime()));
                        }
                    }
                } else {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(22));
                }
            } else {
                org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(22));
            }
        }
    }

    /**
     * For a status covering the course (lesson id 0 or a match): code 5 is active only with zero
     * duration, code 2 only until its end time, and any other code except 0 and 4 is active. For a
     * status tied to another course with code 0, the stored user purchases are checked once
     * against the full item list and the answer is memoised in purchaseState. For a null status,
     * only the existing memo counts.
     */
    public final boolean isStatusActive(LessonInfo status, int courseId) {
        courseId = resolveCourseId(courseId);

        if (status != null) {
            new StringBuilder().append(status.getLessonId()).append(" ").append(status.getSelectedIndex()).append(" ").append(status.getAttempts()).append(" ").append(status.getEndTime()).append(" ").append(false);

            if (status.getLessonId() == 0 || status.getLessonId() == courseId) {
                if (status.getAttempts() == 5) {
                    return status.getDuration() == 0L;
                }

                if (status.getAttempts() == 2) {
                    return status.getEndTime() > AppUtils.getTrueTimeMillis();
                }

                return status.getAttempts() != 0
                        && status.getAttempts() != 4;
            } else if (purchaseState == -1 && status.getAttempts() == 0) {
                purchaseState = 0;

                // Runs at most once per recompute: purchaseState is set to 0 first, so later calls
                // skip this scan until a status getter resets it to -1.
                Set<String> purchaseGroup = AppPreferences.getAllUserPurchases(contextRef.get());
                ArrayList<String> subscriptions = AppUtils.getAllItems();

                if (purchaseGroup != null && !purchaseGroup.isEmpty()) {
                    for (String sku : purchaseGroup) {
                        if (subscriptions.contains(sku)) {
                            new StringBuilder().append("purchaseSku: ").append(sku);
                            purchaseState = 1;
                            break;
                        }
                    }
                }
            }
        }

        return purchaseState == 1;
    }

    /**
     * An offer replaces the current status only if it is owned, ends later than the status's end
     * time, and is for all courses or the requested one. The caller loop therefore keeps the
     * latest-ending eligible offer.
     */
    public final boolean isBetterPurchase(PurchaseInfo.SubscriptionOffer purchase, LessonInfo lesson, int courseId) {
        courseId = resolveCourseId(courseId);

        return purchase != null && purchase.isOwned() && purchase.getEndDate() > lesson.getEndTime() && (purchase.getCourseId() == 0 || purchase.getCourseId() == courseId);
    }

    /**
     * Each entry from getAccessList is {type, course, state}. The first entry with a non-zero
     * state for course 0 wins. If there is none, the first with a non-zero state for the current
     * course wins. If neither exists, the default {-1, 0, 0} is returned. Worked case: for course
     * 5, the list {1,5,2}, {0,0,1} gives {0,0,1}, because all-course entries are checked first.
     */
    public int[] getSelectedTab(Context context) {
        int[] result = new int[]{-1, 0, 0};
        int currentCourse = AppUtils.getPreferredLanguageId(context, true);

        ArrayList<int[]> statusList = getAccessList(currentCourse);

        if (!statusList.isEmpty()) {
            for (int[] tab : statusList) {
                new StringBuilder().append("tab: ").append(tab[0]).append(" ").append(tab[1]).append(" ").append(tab[2]);

                if (tab[2] != 0 && tab[1] == 0) {
                    result = tab;
                    break;
                }
            }

            if (result[2] == 0) {
                for (int[] tab : statusList) {
                    if (tab[2] != 0 && tab[1] == currentCourse) {
                        result = tab;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Always recomputes and always overwrites the shared cache, even for a course other than the
     * preferred one. Unlike getSubscriptionStatus, it does not refresh noActiveRemoteGrant.
     */
    public LessonInfo getForcedSubscriptionStatus(int courseId) {
        courseId = resolveCourseId(courseId);
        purchaseState = -1;
        cachedStatus = computeSubscriptionStatus(courseId);

        new StringBuilder().append("getSubscriptionStatusForced: ").append(cachedStatus.getLessonId()).append(" ").append(courseId).append(" ").append(cachedStatus.getSelectedIndex());

        return cachedStatus;
    }

    /**
     * Recomputes only when the cache is empty or its lesson id differs from the requested course.
     * An all-course status stores lesson id 0, so it never matches a non-zero course and is
     * recomputed on each such call.
     */
    public LessonInfo getSubscriptionStatus(int courseId) {
        courseId = resolveCourseId(courseId);

        if (cachedStatus == null || cachedStatus.getLessonId() != courseId) {
            cachedStatus = computeSubscriptionStatus(courseId);
            noActiveRemoteGrant = hasNoActiveRemoteGrant();
            purchaseState = -1;

            new StringBuilder().append("getSubscriptionStatus: ").append(cachedStatus.getLessonId()).append(" ").append(courseId).append(" ").append(cachedStatus.getContentKey()).append(" ").append(cachedStatus.getSelectedIndex());
        }

        return cachedStatus;
    }

    /**
     * Builds a fresh status in layers, each tried only if the previous one found nothing. First an
     * all-course lifetime purchase (selected index 0, lesson 0), then a lifetime for this course,
     * then store subscriptions (index 1), then non-store grant rows. The chosen status and user
     * type are then pushed to OneSignal and Crashlytics.
     */
    public final LessonInfo computeSubscriptionStatus(int courseId) {
        courseId = resolveCourseId(courseId);

        LessonInfo status = new LessonInfo(courseId);

        WordNode tree = getLifetimeStatus();

        if (tree != null && tree.isEnabled()) {
            status.setContentKey(tree.getText());
            status.setBonusPoints(1);
            status.setSelectedIndex(0);
            status.setTitle(tree.getPosition().getOneTimeOffer().getPurchaseToken());
            status.setStartTime(0L);
            status.setEndTime(0L);
            status.setLessonId(0);
            status.setAttempts(1);
            userType = "premium_lifetime";
        }

        // A lifetime match sets selected index 0, so the later stages are skipped once any
        // lifetime grant has been found.
        if (status.getSelectedIndex() != 0) {
            tree = getCourseLifetimeStatus();

            new StringBuilder().append("3: ").append(tree.getId()).append(" ").append(tree.getText()).append(" ").append(tree.isEnabled());

            // The course lifetime counts only when its id equals the resolved course id. A
            // lifetime bought for another course is ignored here.
            if (tree.isEnabled() && tree.getId() == courseId) {
                status.setContentKey(tree.getText());
                status.setBonusPoints(1);
                status.setSelectedIndex(0);
                status.setTitle(tree.getPosition().getOneTimeOffer().getPurchaseToken());
                status.setStartTime(0L);
                status.setEndTime(0L);
                status.setLessonId(courseId);
                status.setAttempts(1);
                userType = "premium_lifetime";
            }
        }

        if (status.getSelectedIndex() != 0) {
            ArrayList<Setting> purchases = getAccessPurchases();

            if (!purchases.isEmpty()) {
                for (Setting product : purchases) {
                    PurchaseInfo.SubscriptionOffer purchase = product.getConfig().getBestOffer();

                    // isBetterPurchase compares against the status as updated so far, so each
                    // accepted offer raises the bar for the rows after it.
                    if (isBetterPurchase(purchase, status, courseId)) {
                        new StringBuilder().append(purchase.getProductId()).append(" ").append(purchase.isOwned());
                        status.setLessonId(purchase.getCourseId());
                        status.setContentKey(product.getName());
                        status.setBonusPoints(1);
                        status.setSelectedIndex(1);
                        status.setTitle(purchase.getPurchaseToken());
                        status.setStarCount(purchase.getMonths());
                        status.setStartTime(purchase.getStartDate());
                        status.setEndTime(purchase.getEndDate());
                        status.setAttempts(purchase.getState());
                        status.setOfferType(purchase.getOffer());
                        status.setBonusPoints(product.getIndex());
                        status.setCompleted(purchase.isFreeTrial());
                        status.setFamilyPlan(purchase.isFamily());

                        // Status code 1 maps to an active subscriber, as does code 5 with no end
                        // date. Code 2 maps to cancelled, code 5 with an end date to paused, and
                        // anything else to grace period.
                        if (purchase.getState() == 1 || (purchase.getState() == 5 && purchase.getEndDate() == 0L)) {
                            userType = "premium_subscriber";
                        } else if (purchase.getState() == 2) {
                            userType = "premium_subscriber_canceled";
                        } else if (purchase.getState() == 5 && purchase.getEndDate() > 0L) {
                            userType = "premium_subscriber_paused";
                        } else {
                            userType = "premium_subscriber_grace_period";
                        }

                        // An all-course subscription ends the search. A course-specific one lets
                        // the loop keep looking for a later-ending or all-course offer.
                        if (purchase.getCourseId() == 0) {
                            break;
                        }
                    }
                }
            }
        }

        // Runs only when neither a lifetime nor a subscription was found. Grant rows with a
        // getRepeats value other than 2 are tried first; rows with value 2 are tried only if
        // nothing else matched.
        if (status.getSelectedIndex() != 0 && status.getSelectedIndex() != 1) {
            ArrayList<WordDetail> purchases = getPurchasesFromDb();

            if (purchases != null && !purchases.isEmpty()) {
                for (WordDetail promo : purchases) {
                    if (promo != null) {
                        if (promo.getRepeats() != 2) {
                            // isPromoActive also requires a later timestamp than the current end
                            // time, so among several active grants the one that lasts longest
                            // wins.
                            if (isPromoActive(promo, status, courseId)) {
                                status.setLessonId(promo.getIndex());
                                status.setContentKey(String.valueOf(promo.getRepeats()));
                                status.setBonusPoints(promo.getSequence());
                                status.setSelectedIndex(promo.getRepeats());
                                status.setTitle(null);
                                status.setStarCount(promo.getPoints());
                                status.setEndTime(promo.getTimestamp());
                                status.setAttempts(promo.getErrors());
                                // getSequence 5 labels the user as a promo-code holder; every
                                // other sequence is labelled as a subscriber.
                                userType = promo.getSequence() == 5 ? "promocode" : "premium_subscriber";
                            }
                        }
                    }
                }

                // Still -1 means no grant was chosen in the first pass. Only then can a value-2
                // grant set the status, and it does so with selected index 2.
                if (status.getSelectedIndex() == -1) {
                    for (WordDetail promo : purchases) {
                        if (promo != null) {
                            if (promo.getRepeats() == 2) {
                                if (isPromoActive(promo, status, courseId)) {
                                    status.setLessonId(promo.getIndex());
                                    status.setContentKey(String.valueOf(promo.getRepeats()));
                                    status.setBonusPoints(promo.getSequence());
                                    status.setSelectedIndex(promo.getRepeats());
                                    status.setTitle(null);
                                    status.setStarCount(promo.getPoints());
                                    status.setEndTime(promo.getTimestamp());
                                    status.setAttempts(promo.getErrors());
                                    userType = "flower_subscriber";
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reporting errors from OneSignal or Crashlytics are swallowed, so they never change the
        // returned status.
        try {
            com.onesignal.OneSignal.getUser().addTag("user_type", userType);
            FirebaseCrashlytics.getInstance().setCustomKey("subs_type", status.getSelectedIndex());
            FirebaseCrashlytics.getInstance().setCustomKey("subs_status", status.getAttempts());
            FirebaseCrashlytics.getInstance().setCustomKey("subs_course", status.getLessonId());
            FirebaseCrashlytics.getInstance().setCustomKey("subs_renew", status.getEndTime());
            FirebaseCrashlytics.getInstance().setCustomKey("subs_sku", status.getContentKey());
            FirebaseCrashlytics.getInstance().setCustomKey("subs_from", status.getStarCount());
            FirebaseCrashlytics.getInstance().setCustomKey("subs_period", status.getBonusPoints());

        } catch (Exception e) {
        }

        return status;
    }

    /**
     * A grant is active when it outlasts the current status, applies to all courses or the given
     * one, has a non-zero getErrors value, and has not expired. Sequence 4 gets a 24-hour grace.
     * Worked case: a sequence 4 grant that ended 2 hours ago is still active; a sequence 3 grant
     * that ended 2 hours ago is not.
     */
    public final boolean isPromoActive(WordDetail promo, LessonInfo info, int courseId) {
        courseId = resolveCourseId(courseId);
        boolean hasActivePromo = false;

        if (promo != null && promo.getTimestamp() > info.getEndTime()) {
            new StringBuilder().append(promo.getRepeats()).append(" ").append(promo.getIndex()).append(" ").append(promo.getTimestamp()).append(" ").append(promo.getPoints()).append(" ").append(promo.getErrors());

            if (promo.getIndex() == 0 || promo.getIndex() == courseId) {
                if (promo.getErrors() != 0) {
                    if (promo.getSequence() == 4 && promo.getTimestamp() > AppUtils.getTrueTimeMillis() - 86400000L) {
                        hasActivePromo = true;
                    } else if (promo.getSequence() != 4 && promo.getTimestamp() > AppUtils.getTrueTimeMillis()) {
                        hasActivePromo = true;
                    }
                }
            }
        }

        return hasActivePromo;
    }

    /**
     * The preferred course uses the cached status. Any other course forces a recompute, which
     * overwrites the shared cache with that course's status until the next recompute.
     */
    public boolean isActiveForCourse(int courseId) {
        courseId = resolveCourseId(courseId);

        if (courseId == AppUtils.getPreferredLanguageId(contextRef.get(), true)) {
            return isStatusActive(getSubscriptionStatus(courseId), courseId);
        } else {
            return isStatusActive(getForcedSubscriptionStatus(courseId), courseId);
        }
    }

    /**
     * Ads are shown only when no remove-ads grant is recorded and the preferred course has no
     * active status.
     */
    public boolean shouldShowAds() {
        return noActiveRemoteGrant && !isActiveForCourse(AppUtils.getPreferredLanguageId(contextRef.get(), true));
    }

    /**
     * True for any non-zero timestamp later than 24 hours ago, future times included. Worked case:
     * with now at 200,000,000 ms, a timestamp of 150,000,000 passes and 100,000,000 fails.
     */
    public final boolean isRecentTimestamp(long timestamp) {
        Calendar currentDate = AppUtils.getDefaultCalendar();
        currentDate.setTimeInMillis(AppUtils.getTrueTimeMillis());

        return timestamp != 0 && timestamp > (currentDate.getTimeInMillis() - 86400000L);
    }

    /**
     * Lists every access source for the course as {type, course, state}. An all-course lifetime
     * adds {0,0,1}, a course lifetime adds {0,course,1}, each owned store offer adds {1, offer
     * course, offer state}, and each recent grant row adds its getRepeats, getIndex and getErrors
     * values. An empty result becomes {-1,0,0}.
     */
    public final ArrayList<int[]> buildAccessList(int courseId) {
        courseId = resolveCourseId(courseId);

        ArrayList<int[]> access = new ArrayList<>();

        WordNode tree = getLifetimeStatus();

        if (tree != null && tree.isEnabled()) {
            access.add(new int[]{0, 0, 1});
        }

        tree = getCourseLifetimeStatus();

        // The course lifetime is listed only when its id equals the resolved course, matching the
        // rule in computeSubscriptionStatus.
        if (tree != null && tree.isEnabled() && tree.getId() == courseId) {
            access.add(new int[]{0, courseId, 1});
        }

        ArrayList<Setting> allPurchases = getAllPurchases();

        if (allPurchases != null && !allPurchases.isEmpty()) {
            for (Setting purchase : allPurchases) {
                if (purchase.getConfig().getBestOffer().isOwned() && (purchase.getConfig().getBestOffer().getCourseId() == 0 || purchase.getConfig().getBestOffer().getCourseId() == courseId)) {
                    access.add(new int[]{1, purchase.getConfig().getBestOffer().getCourseId(), purchase.getConfig().getBestOffer().getState()});
                }
            }
        }

        ArrayList<WordDetail> purchases = getPurchasesFromDb();

        if (purchases != null && !purchases.isEmpty()) {
            for (WordDetail promo : purchases) {
                new StringBuilder().append(promo.getIndex()).append(" ").append(promo.getRepeats()).append(" ").append(promo.getErrors());
                if (promo.getIndex() == 0 || promo.getIndex() == courseId) {
                    // Grant rows use the 24-hour recency test instead of isPromoActive, so rows
                    // that ended within the last day still show up here.
                    if (isRecentTimestamp(promo.getTimestamp())) {
                        access.add(new int[]{promo.getRepeats(), promo.getIndex(), promo.getErrors()});
                    }
                }
            }
        }

        if (access.isEmpty()) {
            access.add(new int[]{-1, 0, 0});
        }

        return access;
    }

    /**
     * Resolves the course id before building, so callers may pass an ungrouped id.
     */
    public ArrayList<int[]> getAccessList(int courseId) {
        return buildAccessList(resolveCourseId(courseId));
    }

    /**
     * Writes the root of a lifetime tree and its seven child nodes as course-0 rows.
     * insertLifetimeRow skips null nodes and nodes whose one-time offer has no price, so sparse
     * trees are fine.
     */
    public void saveAllPurchases(WordNode node) throws JSONException {
        SubscriptionDatabase dbHelper = SubscriptionDatabase.getInstance(contextRef.get());

        if (dbHelper != null && node != null) {

            insertLifetimeRow(dbHelper, node);
            insertLifetimeRow(dbHelper, node.getLeftChild());
            insertLifetimeRow(dbHelper, node.getRightChild());
            insertLifetimeRow(dbHelper, node.getUpChild());
            insertLifetimeRow(dbHelper, node.getDownChild());
            insertLifetimeRow(dbHelper, node.getNextChild());
            insertLifetimeRow(dbHelper, node.getPrevChild());
            insertLifetimeRow(dbHelper, node.getParentNode());
        }
    }

    /**
     * Same selection as hasCourseAccess, but every row is returned as a Setting. The list is empty
     * when the context or the helper is gone.
     */
    public final ArrayList<Setting> getAccessPurchases() {
        ArrayList<Setting> accessPurchases = new ArrayList<>();

        if (contextRef.get() != null) {
            SubscriptionDatabase dbHelper = SubscriptionDatabase.getInstance(contextRef.get());

            if (dbHelper != null) {
                Cursor cursor = dbHelper.query("Select * from " + tableName + " where platform = 1 and access = 1 and courseId = 0");

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        while (!cursor.isAfterLast()) {
                            Setting setting = cursorToPurchase(cursor);

                            accessPurchases.add(setting);

                            cursor.moveToNext();
                        }
                    }

                    cursor.close();
                }
            }
        }

        return accessPurchases;
    }

    /**
     * Reads the three all-course lifetime SKUs into a tree: the base SKU at the root, the 30-off
     * SKU as the up child and the 50-off SKU as the next child. The root becomes enabled if any
     * row's one-time offer is owned or either discount node is enabled, even when the base row
     * itself is missing.
     */
    public final WordNode getPremiumLifetimeBundle() {
        WordNode tree = new WordNode();
        WordNode year6Off30 = new WordNode();
        WordNode year6Off50 = new WordNode();

        if (contextRef.get() != null) {
            SubscriptionDatabase dbHelper = SubscriptionDatabase.getInstance(contextRef.get());

            Cursor cursor = dbHelper.query("Select * from " + tableName + " where platform = 1 and access = 0 and courseId = 0 and productId in('com.fel.premium.lifetime','com.fel.premium.lifetime.30off','com.fel.premium.lifetime.50off')");

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        String details = cursor.getString(cursor.getColumnIndex("productDetails"));

                        PurchaseInfo unique1 = new PurchaseInfo();

                        // Missing or malformed details leave an empty PurchaseInfo, which reports
                        // no ownership.
                        if (details != null && !details.isEmpty()) {
                            try {
                                unique1 = new PurchaseInfo(AppUtils.getPreferredLanguageId(contextRef.get(), true), new JSONObject(details));
                            } catch (JSONException e) {
                            }
                        }

                        String productId = cursor.getString(cursor.getColumnIndex("productId"));
                        boolean premiumEnabled = unique1.getOneTimeOffer().isOwned();
                        // The uploaded column becomes the node's visible flag;
                        // uploadPurchaseToServer later reads it to decide whether an upload is
                        // still needed.
                        boolean visible = cursor.getInt(cursor.getColumnIndex("uploaded")) == 1;
                        new StringBuilder().append(productId).append(" ").append(premiumEnabled).append(" ").append(visible).append(" ").append(details == null);

                        if (details != null) {
                            if (unique1.getProductId().equalsIgnoreCase("com.fel.premium.lifetime")) {
                                tree = new WordNode(0, productId, unique1, premiumEnabled, visible);
                            } else if (unique1.getProductId().equalsIgnoreCase("com.fel.premium.lifetime.30off")) {
                                year6Off30 = new WordNode(0, productId, unique1, premiumEnabled, visible);
                            } else if (unique1.getProductId().equalsIgnoreCase("com.fel.premium.lifetime.50off")) {
                                year6Off50 = new WordNode(0, productId, unique1, premiumEnabled, visible);
                            }
                        }

                        if (premiumEnabled) {
                            tree.setEnabled(true);
                        }

                        if (year6Off30.isEnabled() || year6Off50.isEnabled()) {
                            tree.setEnabled(true);
                        }

                        cursor.moveToNext();
                    }
                }

                cursor.close();
            }
        }

        // Children are attached after the loop, so they are present even when no rows were found.
        tree.setUpChild(year6Off30);
        tree.setNextChild(year6Off50);

        return tree;
    }

    /**
     * If the base lifetime offer is not owned, any other active one-time purchase stored as an
     * all-course row also enables the lifetime tree. The root's text and details are left
     * unchanged.
     */
    public WordNode getLifetimeStatus() {
        WordNode tree = getPremiumLifetimeBundle();

        new StringBuilder().append("1: ").append(tree.getId()).append(" ").append(tree.getText()).append(" ").append(tree.isEnabled());

        if (!tree.getPosition().getOneTimeOffer().isOwned()) {
            WordNode node = getActiveOneTimePurchase();

            if (node.isEnabled()) {
                tree.setEnabled(true);
            }
        }

        new StringBuilder().append("2: ").append(tree.getId()).append(" ").append(tree.getText()).append(" ").append(tree.isEnabled());

        return tree;
    }

    /**
     * Returns a node for the last all-course, non-subscription row with state 1 and a non-empty
     * product id that is not one of the lifetime SKUs. If there is no such row, it returns an
     * empty node. The loop does not break, so later rows replace earlier ones.
     */
    public final WordNode getActiveOneTimePurchase() {
        WordNode node = new WordNode();

        if (contextRef.get() != null) {
            SubscriptionDatabase dbHelper = SubscriptionDatabase.getInstance(contextRef.get());

            Cursor cursor = dbHelper.query("Select * from " + tableName + " where access = 0 and courseId = 0 and productId not in('com.fel.one.premium.lifetime', 'com.fel.one.premium.lifetime.10off', 'com.fel.one.premium.lifetime.20off', 'com.fel.one.premium.lifetime.30off', 'com.fel.one.premium.lifetime.40off', 'com.fel.one.premium.lifetime.50off', 'com.fel.one.premium.lifetime.60off', 'com.fel.one.premium.lifetime.70off', 'com.fel.premium.lifetime','com.fel.premium.lifetime.30off','com.fel.premium.lifetime.50off')");

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        if (cursor.getInt(cursor.getColumnIndex("state")) == 1 && cursor.getString(cursor.getColumnIndex("productId")) != null && !cursor.getString(cursor.getColumnIndex("productId")).isEmpty()) {
                            String productId = cursor.getString(cursor.getColumnIndex("productId"));

                            new StringBuilder().append(productId).append("");
                            node = new WordNode(0, productId, new PurchaseInfo(), true, cursor.getInt(cursor.getColumnIndex("uploaded")) == 1);
                        }

                        cursor.moveToNext();
                    }
                }

                cursor.close();
            }
        }

        return node;
    }

    /**
     * Eligible callers get the SKUs that getLifetimeBundleStatus reads, in 10-point steps from 10
     * to 70. Other callers get the SKUs that getPremiumLifetimeBundle reads, which exist only at
     * 30 and 50 off. Worked case: (true, 25) gives the undiscounted eligible SKU, and (false, 70)
     * gives the undiscounted other SKU.
     */
    public String getLifetimeSku(boolean areEligible, int discount) {
        if (areEligible) {
            switch (discount) {
                case 70:
                    return "com.fel.one.premium.lifetime.70off";
                case 60:
                    return "com.fel.one.premium.lifetime.60off";
                case 50:
                    return "com.fel.one.premium.lifetime.50off";
                case 40:
                    return "com.fel.one.premium.lifetime.40off";
                case 30:
                    return "com.fel.one.premium.lifetime.30off";
                case 20:
                    return "com.fel.one.premium.lifetime.20off";
                case 10:
                    return "com.fel.one.premium.lifetime.10off";
                default:
                    return "com.fel.one.premium.lifetime";
            }
        } else if (discount == 50) {
            return "com.fel.premium.lifetime.50off";
        } else if (discount == 30) {
            return "com.fel.premium.lifetime.30off";
        }

        return "com.fel.premium.lifetime";
    }

    /**
     * Starts from the course-lifetime bundle. If that is not owned, or is owned for another
     * course, any active non-lifetime access 0 or 4 row for the preferred course enables it and
     * supplies its id. The root's product details stay those of the bundle.
     */
    public WordNode getCourseLifetimeStatus() {

        WordNode node = getLifetimeBundleStatus();

        new StringBuilder().append("1: ").append(node.getId()).append(" ").append(node.getText()).append(" ").append(node.isEnabled());

        if (!node.getPosition().getOneTimeOffer().isOwned() || node.getPosition().getOneTimeOffer().getCourseId() != AppUtils.getPreferredLanguageId(contextRef.get(), true)) {
            WordNode coursePurchase = getCourseSubscriptionStatus();

            if (coursePurchase.isEnabled()) {
                node.setEnabled(true);
                node.setId(coursePurchase.getId());
            }
        }

        new StringBuilder().append("2: ").append(node.getId()).append(" ").append(node.getText()).append(" ").append(node.isEnabled());

        return node;
    }

    /**
     * Finds the first row with state 1 and a non-empty product id for the preferred course, with
     * access 0 or 4 and not a lifetime SKU. Access 4 is what insertProductIfMissing writes for the
     * remove-ads SKU, so such a row also counts here.
     */
    public final WordNode getCourseSubscriptionStatus() {
        WordNode node = new WordNode();

        int courseId = AppUtils.getPreferredLanguageId(contextRef.get(), true);

        if (contextRef.get() != null) {
            SubscriptionDatabase dbHelper = SubscriptionDatabase.getInstance(contextRef.get());

            Cursor cursor = dbHelper.query("Select * from " + tableName + " where (access = 0 or access = 4) and productId not in('com.fel.one.premium.lifetime', 'com.fel.one.premium.lifetime.10off', 'com.fel.one.premium.lifetime.20off', 'com.fel.one.premium.lifetime.30off', 'com.fel.one.premium.lifetime.40off', 'com.fel.one.premium.lifetime.50off', 'com.fel.one.premium.lifetime.60off', 'com.fel.one.premium.lifetime.70off', 'com.fel.premium.lifetime','com.fel.premium.lifetime.30off','com.fel.premium.lifetime.50off') and courseId = " + courseId);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {

                        new StringBuilder().append(cursor.getString(cursor.getColumnIndex("productId"))).append(" ").append(cursor.getInt(cursor.getColumnIndex("state")));

                        // The node is built enabled, so the check below always breaks on the first
                        // qualifying row.
                        if (cursor.getInt(cursor.getColumnIndex("state")) == 1 && cursor.getString(cursor.getColumnIndex("productId")) != null && !cursor.getString(cursor.getColumnIndex("productId")).isEmpty()) {
                            node = new WordNode(cursor.getInt(cursor.getColumnIndex("courseId")), cursor.getString(cursor.getColumnIndex("productId")), new PurchaseInfo(), true, cursor.getInt(cursor.getColumnIndex("uploaded")) == 1);

                            if (node.isEnabled()) {
                                break;
                            }
                        }

                        cursor.moveToNext();
                    }
                }

                cursor.close();
            }
        }

        return node;
    }

    /**
     * Reads the eight course-lifetime SKUs, stored as all-course rows, into a tree. A node is
     * enabled only when its offer is owned for the preferred course. The root then takes the id of
     * the last enabled discount node in the order 10 to 70, so a higher discount wins when several
     * are owned.
     */
    public final WordNode getLifetimeBundleStatus() {
        WordNode tree = new WordNode();
        WordNode lifetime10 = new WordNode();
        WordNode lifetime20 = new WordNode();
        WordNode lifetime30 = new WordNode();
        WordNode lifetime40 = new WordNode();
        WordNode lifetime50 = new WordNode();
        WordNode lifetime60 = new WordNode();
        WordNode lifetime70 = new WordNode();
        int currentCourse = AppUtils.getPreferredLanguageId(contextRef.get(), true);

        if (contextRef.get() != null) {
            SubscriptionDatabase dbHelper = SubscriptionDatabase.getInstance(contextRef.get());

            Cursor cursor = dbHelper.query("Select * from " + tableName + " where platform = 1 and access = 0 and productId in ('com.fel.one.premium.lifetime', 'com.fel.one.premium.lifetime.10off', 'com.fel.one.premium.lifetime.20off', 'com.fel.one.premium.lifetime.30off', 'com.fel.one.premium.lifetime.40off', 'com.fel.one.premium.lifetime.50off', 'com.fel.one.premium.lifetime.60off', 'com.fel.one.premium.lifetime.70off') and courseId = 0");

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {

                        String productId = cursor.getString(cursor.getColumnIndex("productId"));
                        boolean visible = cursor.getInt(cursor.getColumnIndex("uploaded")) == 1;
                        String details = cursor.getString(cursor.getColumnIndex("productDetails"));

                        PurchaseInfo unique1 = new PurchaseInfo();

                        if (details != null && !details.isEmpty()) {
                            try {
                                unique1 = new PurchaseInfo(currentCourse, new JSONObject(details));
                            } catch (JSONException e) {
                            }
                        }

                        // The course id comes from the purchase details, not from the row, because
                        // these rows are stored under course 0.
                        int courseId = unique1.getOneTimeOffer().getCourseId();
                        boolean premiumEnabled = unique1.getOneTimeOffer().isOwned() && unique1.getOneTimeOffer().getCourseId() == currentCourse;
                        new StringBuilder().append(courseId).append(" ").append(productId).append(" ").append(premiumEnabled).append(" ").append(visible).append(" ").append(unique1);

                        if (details != null) {
                            if (unique1.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime")) {
                                tree = new WordNode(courseId, productId, unique1, premiumEnabled, visible);
                            }

                            if (unique1.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime.10off")) {
                                lifetime10 = new WordNode(courseId, productId, unique1, premiumEnabled, visible);
                            }

                            if (unique1.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime.20off")) {
                                lifetime20 = new WordNode(courseId, productId, unique1, premiumEnabled, visible);
                            }

                            if (unique1.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime.30off")) {
                                lifetime30 = new WordNode(courseId, productId, unique1, premiumEnabled, visible);
                            }

                            if (unique1.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime.40off")) {
                                lifetime40 = new WordNode(courseId, productId, unique1, premiumEnabled, visible);
                            }

                            if (unique1.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime.50off")) {
                                lifetime50 = new WordNode(courseId, productId, unique1, premiumEnabled, visible);
                            }

                            if (unique1.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime.60off")) {
                                lifetime60 = new WordNode(courseId, productId, unique1, premiumEnabled, visible);
                            }

                            if (unique1.getProductId().equalsIgnoreCase("com.fel.one.premium.lifetime.70off")) {
                                lifetime70 = new WordNode(courseId, productId, unique1, premiumEnabled, visible);
                            }
                        }

                        cursor.moveToNext();
                    }
                }

                cursor.close();
            }

            new StringBuilder().append(tree.getId()).append(" ").append(lifetime30.getId()).append(" ").append(lifetime50.getId());

            // Children are attached only when a context exists; with no context, the bare root
            // comes back without them.
            tree.setLeftChild(lifetime10);
            tree.setRightChild(lifetime20);
            tree.setUpChild(lifetime30);
            tree.setDownChild(lifetime40);
            tree.setNextChild(lifetime50);
            tree.setPrevChild(lifetime60);
            tree.setParentNode(lifetime70);

            if (lifetime10.isEnabled()) {
                tree.setId(lifetime10.getId());
                tree.setEnabled(true);
            }
            if (lifetime20.isEnabled()) {
                tree.setId(lifetime20.getId());
                tree.setEnabled(true);
            }
            if (lifetime30.isEnabled()) {
                tree.setId(lifetime30.getId());
                tree.setEnabled(true);
            }
            if (lifetime40.isEnabled()) {
                tree.setId(lifetime40.getId());
                tree.setEnabled(true);
            }
            if (lifetime50.isEnabled()) {
                tree.setId(lifetime50.getId());
                tree.setEnabled(true);
            }
            if (lifetime60.isEnabled()) {
                tree.setId(lifetime60.getId());
                tree.setEnabled(true);
            }
            if (lifetime70.isEnabled()) {
                tree.setId(lifetime70.getId());
                tree.setEnabled(true);
            }
        }

        return tree;
    }

    /**
     * Stores one lifetime node only if its one-time offer has a price. The merged details update
     * the matching course-0 row; if no row matched, a full row is inserted with the node's enabled
     * and visible flags as state and uploaded.
     */
    public final void insertLifetimeRow(SubscriptionDatabase dbHelper, WordNode node) {
        if (dbHelper != null && node != null) {

            ContentValues values = new ContentValues();

            if (node.getPosition().getOneTimeOffer().hasPrice()) {
                new StringBuilder().append("insertLifeTimeToDataBase: ").append(buildProductDetail(node.getPosition()).toString());
                // buildProductDetail merges the stored purchase details into the new product
                // before it is saved, so billing data from the store does not drop the locally
                // kept purchase token.
                values.put("productDetails", buildProductDetail(node.getPosition()).toString());

                if (dbHelper.updateRows(tableName, values, "courseId=0 and productId=?", new String[]{node.getPosition().getProductId()}) == 0) {
                    values.put("courseId", 0);
                    values.put("productId", node.getText());
                    values.put("platform", 1);
                    values.put("access", 0);
                    values.put("period", 0);
                    values.put("state", node.isEnabled() ? 1 : 0);
                    values.put("uploaded", node.isVisible() ? 1 : 0);
                    values.put("renew", 0);
                    values.put("autoResume", 0);

                    dbHelper.insertRow(tableName, null, values);
                }
            }
        }
    }

    /**
     * Lazy creation keeps listeners non-null for registrations, while the Cloud Function callbacks
     * still null-check it.
     */
    public ListenerHolder getListenerHolder() {
        if (listeners != null) {
            return listeners;
        } else {
            return listeners = new ListenerHolder();
        }
    }

    /**
     * Loads the stored details JSON of a course-0 product row. A missing row, a null helper or
     * malformed JSON gives an empty PurchaseInfo, so the result is never null. productId must not
     * be null because it is compared with equalsIgnoreCase before the query.
     */
    public PurchaseInfo getProductDetails(String productId) {
        PurchaseInfo details = new PurchaseInfo();
        SubscriptionDatabase dbHelper = SubscriptionDatabase.getInstance(contextRef.get());
        int currentCourse = AppUtils.getPreferredLanguageId(contextRef.get(), true);

        if (dbHelper != null) {
            if (productId.equalsIgnoreCase("family_plan")) {
                new StringBuilder().append("getProductDetail: ").append(productId).append(" from ").append(tableName);
            }
            // The product id is quoted with sqlEscapeString because it is concatenated into the
            // query string.
            Cursor cursor = dbHelper.query("Select productDetails from " + tableName + " where courseId = 0 and productId = " + DatabaseUtils.sqlEscapeString(String.valueOf(productId)));

            if (cursor != null) {
                if (productId.equalsIgnoreCase("family_plan")) {
                    new StringBuilder().append("cursor.getCount(): ").append(cursor.getCount());
                }
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    try {
                        if (productId.equalsIgnoreCase("family_plan")) {
                            new StringBuilder().append("json: ").append(cursor.getString(0));
                        }
                        details = new PurchaseInfo(currentCourse, new JSONObject(cursor.getString(0)));

                    } catch (JSONException e) {
                        new StringBuilder().append(e.getMessage()).append(" error json");
                    }
                }

                cursor.close();
            }
        }

        return details;
    }

    /**
     * Upserts one remote record. The course and period are first adjusted by inherited helpers,
     * and renew holds the end date only for time-limited access. The update matches on course,
     * product, access type and period. Platform is set before the update only for platform 1; for
     * other platforms it is written only when the row is inserted.
     */
    public final void saveRemotePurchase(ItemRecord purchase) {
        boolean isProduct = isPlatformProduct(purchase.getProductId(), purchase.getPlatform());
        int course = filterValue(purchase.getProductId(), purchase.getCourseId(), purchase.getPlatform());
        int period = resolveIfOne(purchase.getPlatform(), purchase.getPeriod());

        SubscriptionDatabase dbHelper = SubscriptionDatabase.getInstance(contextRef.get());

        if (dbHelper != null) {
            String details = buildPurchaseDetailsJson(purchase);

            ContentValues values = new ContentValues();
            values.put("productId", purchase.getProductId());
            values.put("courseId", course);
            values.put("period", period);
            // Access 0 and 4 are permanent, so their renew is 0 and the stale-row cleanup, which
            // also skips those access types, never removes them.
            values.put("renew", Long.valueOf(purchase.getAccessType() != 0 && purchase.getAccessType() != 4 ? purchase.getEndDate() : 0L));
            values.put("autoResume", Long.valueOf(purchase.getAutoResume()));
            values.put("state", purchase.getPurchaseStatus());
            values.put("uploaded", 1);
            values.put("productDetails", details);

            if (purchase.getPlatform() == 1) {
                values.put("platform", 1);
            }

            int result = dbHelper.updateRows(tableName, values, "courseId=? and productId=? and access =? and period = ?", new String[]{String.valueOf(course), purchase.getProductId(), String.valueOf(purchase.getAccessType()), String.valueOf(period)});

            new StringBuilder().append("result: ").append(result).append(" ").append(isProduct).append(" courseID: ").append(course)
                    .append(" access: ").append(purchase.getAccessType()).append(" ").append(purchase.getProductId()).append(" ").append(purchase.getEndDate())
                    .append(" ").append(purchase.isAutoRenewing()).append(" ").append(purchase.getPurchaseStatus()).append(" ").append(purchase.getAutoResume()).append(" ")
                    .append(purchase.getPlatform()).append(", details: ").append(details);

            if (result == 0) {
                values.put("platform", purchase.getPlatform());
                values.put("access", purchase.getAccessType());
                dbHelper.insertRow(tableName, null, values);
            }
        }
    }

    /**
     * Produces the productDetails text for a remote record. Family-plan documents from platforms 2
     * and 3 store their document id as the details. Details JSON is built only for store products
     * that are not known codes, or for platform 3 subscriptions. Every other record gets an empty
     * string.
     */
    public final String buildPurchaseDetailsJson(ItemRecord purchase) {
        if ((purchase.getPlatform() == 3 || purchase.getPlatform() == 2) && purchase.getProductId().contains("family_plan_")) {
            return purchase.getDocumentId();
        }

        PurchaseInfo details = getProductDetails(purchase.getProductId());

        if (!(isPlatformProduct(purchase.getProductId(), purchase.getPlatform()) && !AppUtils.isKnownCode(purchase.getProductId())
                || purchase.getPlatform() == 3 && purchase.getAccessType() == 1)) {
            return "";
        }

        try {
            // The existing detail entry for the record's course is reused so that fields already
            // stored with it are kept.
            JSONObject jsonObject = details.findPurchasedDetail(purchase.getCourseId());

            if (jsonObject == null) {
                new StringBuilder().append("from function ProductPurchasedDetail == null ").append(details.getProductId()).append(" ").append(purchase.getProductId());

                jsonObject = new JSONObject();

                if (jsonObject.isNull("course_id")) {
                    jsonObject.put("course_id", purchase.getCourseId());
                }

                // Period in months picks the base plan: 1 gives p1m, 3 gives p3m, 6 gives p6m and
                // any other value gives p12m. Worked case: period 2 gives p12m.
                if (purchase.getAccessType() == 1 && jsonObject.isNull("base_plan")) {
                    String basePlan = "p12m";

                    if (purchase.getPeriod() == 1) {
                        basePlan = "p1m";
                    } else if (purchase.getPeriod() == 3) {
                        basePlan = "p3m";
                    } else if (purchase.getPeriod() == 6) {
                        basePlan = "p6m";
                    }

                    jsonObject.put("base_plan", basePlan);
                }

            } else {
                // An existing entry gets a new base plan only when the stored best offer is
                // shorter than the remote period, for example 1 month stored against a remote
                // period of 12.
                if (purchase.getAccessType() == 1 && details.getBestOffer().getMonths() < purchase.getPeriod()) {
                    String basePlan = "p12m";

                    if (purchase.getPeriod() == 1) {
                        basePlan = "p1m";
                    } else if (purchase.getPeriod() == 3) {
                        basePlan = "p3m";
                    } else if (purchase.getPeriod() == 6) {
                        basePlan = "p6m";
                    }

                    jsonObject.put("base_plan", basePlan);
                }
            }

            // Family records are always yearly, so the base plan is forced to p12m and the family
            // type is stored.
            if (purchase.getFamilyType() != 0) {
                jsonObject.put("base_plan", "p12m");
                jsonObject.put("family_type", purchase.getFamilyType());
            }

            jsonObject.put("document_id", purchase.getDocumentId());
            jsonObject.put("autoResume", purchase.getAutoResume());
            jsonObject.put("state", purchase.getPurchaseStatus());
            // Permanent access (0 and 4) stores zero dates, matching the zero renew value written
            // by saveRemotePurchase.
            jsonObject.put("startDate", purchase.getAccessType() != 0 && purchase.getAccessType() != 4 ? purchase.getStartDate() : 0L);
            jsonObject.put("endDate", purchase.getAccessType() != 0 && purchase.getAccessType() != 4 ? purchase.getEndDate() : 0L);
            new StringBuilder().append("setProductPurchasedDetail from function: ").append(purchase.getProductId()).append(" ").append(jsonObject).append(" ").append(purchase.getDocumentId());
            details.addPurchasedDetail(jsonObject);

            return details.toString();
        } catch (JSONException e) {
            new StringBuilder().append(e.getMessage()).append(" error json ").append(purchase.getProductId());
            // After a JSON error, whatever the details already hold is serialised, so the row
            // still gets parseable text.
            return details.toString();
        }
    }

    /**
     * True only for platform 1 and an id found in either product list; any other platform gives
     * false whatever the id.
     */
    public final boolean isPlatformProduct(String productId, int buyFrom) {
        if (buyFrom == 1) {
            if (AppUtils.getProductIds().contains(productId) || AppUtils.getAllItems().contains(productId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * For each family product whose yearly offer is in state 2, the offer is reset and written
     * back to every row with that product id. All family_plan rows are then deleted, so
     * processProductList can rebuild them from the current documents.
     */
    public void resetFamilyPlans() {
        SubscriptionDatabase dbHelper = SubscriptionDatabase.getInstance(contextRef.get());

        if (dbHelper != null) {
            PurchaseInfo oneFamily = getProductDetails("com.fel.one.family");

            if (oneFamily != null && oneFamily.getYearlyOffer().getState() == 2) {
                oneFamily.resetYearlyOffer();

                ContentValues values = new ContentValues();
                values.put("productDetails", oneFamily.toString());
                dbHelper.updateRows(tableName, values, "productId =?", new String[]{"com.fel.one.family"});
            }

            PurchaseInfo allFamily = getProductDetails("com.fel.all.family");

            if (allFamily != null && allFamily.getYearlyOffer().getState() == 2) {
                allFamily.resetYearlyOffer();

                ContentValues values = new ContentValues();
                values.put("productDetails", allFamily.toString());
                dbHelper.updateRows(tableName, values, "productId =?", new String[]{"com.fel.all.family"});
            }

            dbHelper.deleteRows(tableName, "productId == ?", new String[]{"family_plan"});
        }
    }

    /**
     * Every access 0 row loses its state and uploaded flag. The lifetime and one-time checks
     * require state 1, so none of those rows grants access until it is saved again.
     */
    public void clearPendingProducts() {
        SubscriptionDatabase dbHelper = SubscriptionDatabase.getInstance(contextRef.get());

        if (dbHelper != null) {
            ContentValues values = new ContentValues();
            values.put("uploaded", 0);
            values.put("state", 0);
            dbHelper.updateRows(tableName, values, "access == ? ", new String[]{String.valueOf(0)});
        }

    }

    /**
     * For each catalog product whose best offer is no longer owned, the purchase detail for that
     * offer's course is removed. The details are then written back to every row with that product
     * id, whatever its course.
     */
    public void syncProductDetails() {
        ArrayList<Setting> allPurchases = getAllPurchases();

        if (!allPurchases.isEmpty()) {
            SubscriptionDatabase dbHelper = SubscriptionDatabase.getInstance(contextRef.get());

            if (dbHelper != null) {
                for (Setting setting : allPurchases) {
                    PurchaseInfo details = setting.getConfig();

                    if (details != null) {
                        new StringBuilder().append(setting.getName()).append(" ").append(details.getBestOffer().isActive()).append(" ").append(details.getBestOffer().getEndDate());

                        if (!details.getBestOffer().isOwned()) {
                            details.removePurchasedDetails(details.getBestOffer().getCourseId());

                            ContentValues values = new ContentValues();

                            values.put("productDetails", details.toString());
                            dbHelper.updateRows(tableName, values, "productId=?", new String[]{setting.getName()});
                        }
                    }
                }
            }
        }
    }

    /**
     * The update sets productId to its own value, so it only tests whether a row for this course
     * and product exists. A row is inserted only when none does. The remove-ads SKU is stored with
     * access 4, and every other SKU with access 0. Any exception goes to Crashlytics instead of
     * the caller.
     */
    public void insertProductIfMissing(String productId) {
        try {
            SubscriptionDatabase dbHelper = SubscriptionDatabase.getInstance(contextRef.get());

            if (dbHelper != null) {
                if (productId != null) {

                    ContentValues values = new ContentValues();
                    values.put("productId", productId);

                    if (dbHelper.updateRows(tableName, values, "courseId=? and productId=?", new String[]{String.valueOf(AppUtils.getPreferredLanguageId(contextRef.get(), true)), productId}) == 0) {
                        values.put("courseId", AppUtils.getPreferredLanguageId(contextRef.get(), true));
                        values.put("platform", 1);
                        values.put("access", productId.equalsIgnoreCase("sku_norvotix_remove_ads") ? 4 : 0);
                        values.put("period", 0);
                        values.put("productDetails", "");
                        values.put("state", 1);
                        values.put("uploaded", 0);
                        values.put("renew", 0);
                        values.put("autoResume", 0);

                        dbHelper.insertRow(tableName, null, values);
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Saves the store catalog as course-0 rows. Existing rows get merged details; new rows are
     * inserted with platform and access 1, state 0, and uploaded taken from the product's enabled
     * flag. The status is recomputed at the end even if nothing was written.
     */
    public void saveProducts(ArrayList<Setting> products) throws JSONException {
        SubscriptionDatabase dbHelper = SubscriptionDatabase.getInstance(contextRef.get());
        Integer platformStore = 1;

        if (dbHelper != null) {
            if (products != null && !products.isEmpty()) {
                for (Setting product : products) {
                    if (product != null && product.getConfig() != null) {

                        ContentValues values = new ContentValues();

                        values.put("productDetails", buildProductDetail(product.getConfig()).toString());

                        int result = dbHelper.updateRows(tableName, values, "courseId =0 And productId=?", new String[]{product.getName()});

                        new StringBuilder().append(product.getName()).append(" ").append(result).append(" ").append(products.size());

                        if (result == 0) {
                            values.put("period", 0);
                            values.put("courseId", 0);
                            values.put("productId", product.getName());
                            values.put("platform", platformStore);
                            values.put("access", platformStore);
                            values.put("renew", 0);
                            values.put("autoResume", 0);
                            values.put("state", 0);
                            values.put("uploaded", product.isEnabled() ? 1 : 0);
                            dbHelper.insertRow(tableName, null, values);
                        }
                    }
                }
            }
        }

        getForcedSubscriptionStatus(AppUtils.getPreferredLanguageId(contextRef.get(), true));
    }

    /**
     * Merges stored details into a fresh store product. If the stored best offer is active, its
     * detail entry is taken. If the new entry is for the same course and carries a purchaseToken,
     * that token is copied in, along with the family flag for family offers. The stored entry is
     * then added to the product. The product object passed in is changed and returned.
     */
    public PurchaseInfo buildProductDetail(PurchaseInfo product) {
        new StringBuilder().append("constructProductDetail from google billing: ").append(product.getPurchasedDetails());
        PurchaseInfo details = getProductDetails(product.getProductId());

        if (!details.toString().isEmpty() && !details.getProductId().isEmpty() && details.getBestOffer().isActive()) {
            try {

                JSONObject newJso = product.findPurchasedDetail(product.getBestOffer().getCourseId());
                JSONObject oldJso = details.findPurchasedDetail(details.getBestOffer().getCourseId());
                new StringBuilder().append("setProductPurchasedDetail from google billing: 2 ").append(newJso);

                if (oldJso != null) {
                    if (newJso != null && !oldJso.isNull("course_id") && !newJso.isNull("course_id") && oldJso.getInt("course_id") == newJso.getInt("course_id") && !newJso.isNull("purchaseToken")) {
                        oldJso.put("purchaseToken", newJso.get("purchaseToken"));

                        if (product.getBestOffer().isFamily()) {
                            oldJso.put("family_type", 1);
                        }
                    }

                    product.addPurchasedDetail(oldJso);
                }

            } catch (JSONException e) {
                new StringBuilder().append(e.getMessage()).append(" error json");
            }
        }

        return product;
    }

    /**
     * Maps a discount percentage to a yearly offer code that getSkuDetails understands. Worked
     * case: 30 gives m12d30, while 25 or 0 give the plain m12.
     */
    public String getSubscriptionSku(int course) {
        String product = "m12";

        switch (course) {
            case 60:
                product = "m12d60";
                break;
            case 70:
                product = "m12d70";
                break;
            case 50:
                product = "m12d50";
                break;
            case 40:
                product = "m12d40";
                break;
            case 30:
                product = "m12d30";
                break;
            case 20:
                product = "m12d20";
                break;
            case 10:
                product = "m12d10";
        }

        return product;
    }

    /**
     * One Setting per catalog id that has a stored all-course row. If none exists, the list holds
     * a single empty Setting.
     */
    public ArrayList<Setting> getAllPurchases() {
        ArrayList<String> products = AppUtils.getProductIds();

        return getPurchasesByProductIds(products);
    }

    /**
     * With a product id, sets the uploaded flag on that product's rows for course 0 and for the
     * resolved course. Without one, sets it on every platform-1 row.
     */
    public void updateUploadedState(int courseId, String productId, int visible) {
        courseId = resolveCourseId(courseId);
        SubscriptionDatabase dbHelper = SubscriptionDatabase.getInstance(contextRef.get());

        if (dbHelper != null) {
            ContentValues values = new ContentValues();
            values.put("uploaded", visible);

            if (productId != null) {
                dbHelper.updateRows(tableName, values,
                        "(courseId =? or courseId=?) and productId=?", new String[]{"0", String.valueOf(courseId), productId});
            } else {
                dbHelper.updateRows(tableName, values,
                        "platform=? ",
                        new String[]{String.valueOf(1)});
            }
        }
    }

    /**
     * Sends an action for a course to a callable Cloud Function and reports the outcome through
     * the error listener. Transport failures and empty results give the unknown-error text, a
     * result with an error code gives that code's section title, and a result without an error
     * gives null to signal success.
     */
    public void sendCourseAction(String action, int courseId) {
        final int course = resolveCourseId(courseId);
        if (contextRef != null && contextRef.get() != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("action", action);
            data.put("course_id", course);

            InAppNotifier notifier = new InAppNotifier();
            // The in-app notification check runs before the call and does not depend on its
            // outcome.
            notifier.checkNotification28(contextRef.get());

            new StringBuilder().append(course).append(" ").append(action);

            com.google.firebase.functions.FirebaseFunctions.getInstance().getHttpsCallable("notificationClientFlower_V2")
                    .call(data).addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    if (!task.isSuccessful()) {
                        new StringBuilder().append("getException: ").append(task.getException());
                        if (listeners != null && listeners.onErrorListener != null) {
                            listeners.onErrorListener.onError(contextRef.get().getResources().getString(ResourceIds2.unknownError));
                        }
                    } else {
                        if (task.getResult() != null && ((com.google.firebase.functions.HttpsCallableResult) task.getResult()).getData() != null) {
                            // Rows with product id "2" are marked uploaded as soon as any result
                            // data arrives, before its error entry is examined.
                            updateUploadedState(course, String.valueOf(2), 1);

                            HashMap result = (HashMap) ((com.google.firebase.functions.HttpsCallableResult) task.getResult()).getData();

                            if (result.containsKey("error")) {
                                HashMap errorMessage = (HashMap) result.get("error");
                                if (errorMessage != null) {
                                    // A missing code, or the string "null", leaves the listener
                                    // uncalled even though an error entry was present.
                                    if (errorMessage.containsKey("code") && !String.valueOf(errorMessage.get("code")).equalsIgnoreCase("null")) {
                                        int errorCode = Integer.parseInt(String.valueOf(errorMessage.get("code")));
                                        String message = AppUtils.getSectionTitle(contextRef.get(), errorCode);

                                        if (listeners != null && listeners.onErrorListener != null) {
                                            listeners.onErrorListener.onError(message);
                                        }
                                    }
                                }
                            } else {
                                if (listeners != null && listeners.onErrorListener != null) {
                                    listeners.onErrorListener.onError(null);
                                }
                            }

                            new StringBuilder().append("upload: ").append(result.toString());

                        } else {
                            if (listeners != null && listeners.onErrorListener != null) {
                                listeners.onErrorListener.onError(contextRef.get().getResources().getString(ResourceIds2.unknownError));
                            }
                        }
                    }
                }
            });
        }

    }

    /**
     * Store purchases go through with the course id as the upload flag, which
     * uploadPurchaseToServer reads as 1 for an upload only when the row is not yet uploaded, or 2
     * for an upload every time.
     */
    public void uploadPurchaseForCourse(Purchase purchase, int courseId) {
        signInAndUploadPurchase(purchase, null, courseId);
    }

    public void uploadPendingPurchase(PurchaseData purchase, int flag) {
        signInAndUploadPurchase(null, purchase, flag);
    }

    /**
     * With login mode 0 there is no account to upload for, so only the listener is set up.
     * Otherwise the user is signed in first. A new user forces flag 2 so every purchase is sent,
     * and listening is cleared so a listener for the new uid can be attached.
     */
    public final void signInAndUploadPurchase(Purchase purchase, PurchaseData pendingPurchase, int flag) {
        int authMode = AppUtils.getLoginMode(contextRef.get());

        if (authMode != 0) {
            AuthLoginHelper authLoginHelper = new AuthLoginHelper();

            authLoginHelper.signIn(contextRef.get()).setLoginCallback(new AuthLoginHelper.LoginCallback() {
                @Override
                public void onFailure(String error) {
                    new StringBuilder().append("signIn Anonymously:failure - ").append(error);
                }

                @Override
                public void onSuccess(String uid, boolean isNewUser) {
                    new StringBuilder().append("signIn Anonymously:success, is new user: ").append(isNewUser);

                    if (isNewUser) {
                        new StringBuilder().append("signIn Anonymously, isNewUSer, start to upload all products for user: ").append(uid);
                        listening = false;
                        uploadPurchaseToServer(purchase, pendingPurchase, 2);
                    } else {
                        new StringBuilder().append("signIn Anonymously, existingUser, start to upload for user: ").append(uid);
                        uploadPurchaseToServer(purchase, pendingPurchase, flag);
                    }
                }
            });
        } else {
            observeUserDocument();
        }
    }

    /**
     * Attaches one snapshot listener to app/subscription_v1/status/{uid}/access when a user is
     * signed in and login is enabled. Each snapshot goes to processProductList; snapshots that
     * arrive with an error are dropped.
     */
    public final void observeUserDocument() {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

        if (currentUser != null && AppUtils.getLoginMode(contextRef.get()) != 0) {
            FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();
            AppUtils.getFirebaseUid(contextRef.get(), currentUser);

            if (!listening) {
                firebaseFirestore
                        .collection("app")
                        .document("subscription_v1")
                        .collection("status")
                        .document(AppUtils.getFirebaseUid(contextRef.get(), currentUser))
                        .collection("access")
                        .addSnapshotListener(new EventListener() {
                            @Override
                            public void onEvent(Object snapshots, FirebaseFirestoreException e) {
                                handleResult((QuerySnapshot) snapshots, e);
                            }

                            public void handleResult(QuerySnapshot snapshots, FirebaseFirestoreException e) {
                                if (e != null) {
                                    new StringBuilder().append("task : ").append(e.getMessage());
                                    return;
                                }

                                if (snapshots != null) {
                                    processProductList(snapshots.getDocuments());
                                }
                            }
                        });

                // Set after registration, so repeated calls from upload callbacks add no second
                // listener for the same session.
                listening = true;
            }
        }
    }

    /**
     * Uploads one purchase to the purchase Cloud Function. Flag 2 always uploads. Flag 1 uploads
     * only when the matching local row is not yet marked uploaded. Any other flag only makes sure
     * the listener is attached. Game package ids are never uploaded.
     */
    public final void uploadPurchaseToServer(Purchase purchase, PurchaseData pendingPurchase, int flag) {
        if (purchase != null || (pendingPurchase != null && this.contextRef.get() != null)) {
            String productId = purchase != null ? (String) purchase.getProducts().get(0) : pendingPurchase.productId;
            String token = purchase != null ? purchase.getPurchaseToken() : pendingPurchase.purchaseToken;
            String orderId = purchase != null ? purchase.getOrderId() : pendingPurchase.orderId;

            if (!AppUtils.isGamePackage(productId)) {
                new StringBuilder().append("start to upload 3 ").append(productId);

                boolean isVisible = true;

                if (flag != 2) {
                    if (AppUtils.isSupportedCode(productId)) {
                        // Visibility is the uploaded flag from whichever local view matches the
                        // product: a lifetime tree, the course row, or the stored product row.
                        isVisible = (AppUtils.isInSecondaryList(productId) ? getCourseLifetimeStatus() : getLifetimeStatus()).isVisible();
                    } else if (AppUtils.isKnownCode(productId)) {
                        isVisible = getCourseSubscriptionStatus().isVisible();
                    } else {
                        isVisible = cursorToPurchaseByProductId(productId).isEnabled();
                    }
                }

                new StringBuilder().append("start to upload 4 ").append(productId).append(", uploaded: ").append(isVisible);

                if (flag != 2 && (flag != 1 || isVisible)) {
                    observeUserDocument();
                } else if (this.contextRef.get() != null && this.contextRef.get().getPackageName() != null) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("packageName", this.contextRef.get().getPackageName());
                    data.put("productId", productId);
                    data.put("orderId", orderId);
                    data.put("purchaseToken", token);

                    int courseId = -1;

                    if (purchase != null && purchase.getAccountIdentifiers() != null && purchase.getAccountIdentifiers().getObfuscatedAccountId() != null) {
                        // A course id packed in the purchase's account identifier takes priority.
                        // Without one, course-bound products (secondary list, subscriptions and
                        // trials) use the preferred course, and everything else is sent as course
                        // 0.
                        courseId = AppUtils.getCourseIdFromJson(purchase.getAccountIdentifiers().getObfuscatedAccountId());
                    }

                    if (courseId != -1) {
                        data.put("courseId", courseId);
                        new StringBuilder().append("getObfuscatedProfileId: ").append(courseId).append(" start to upload 4 !!! ");
                    } else {
                        int course = 0;

                        if (AppUtils.isInSecondaryList(productId) || AppUtils.isSubscriptionProduct(productId) || AppUtils.getTrialProductIds().contains(productId)) {
                            course = AppUtils.getPreferredLanguageId(contextRef.get(), true);
                        }

                        data.put("courseId", course);
                        new StringBuilder().append("courseID: ").append(course).append(" start to upload 4 !!! ");
                    }

                    final String code = productId;

                    com.google.firebase.functions.FirebaseFunctions.getInstance().getHttpsCallable("purchaseNotificationClientAndroid_V4")
                            .call(data).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            new StringBuilder().append("onFailure: ").append(e.getMessage());
                            // Both the failure and completion handlers call observeUserDocument,
                            // so the listener is attached whatever the outcome; the listening flag
                            // keeps it to one.
                            observeUserDocument();
                        }
                    }).addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(Task task) {
                            observeUserDocument();

                            if (!task.isSuccessful()) {
                                new StringBuilder().append("getException: ").append(task.getException());
                            } else {
                                if (task.getResult() != null && ((com.google.firebase.functions.HttpsCallableResult) task.getResult()).getData() != null) {
                                    new StringBuilder().append("upload: ").append(((com.google.firebase.functions.HttpsCallableResult) task.getResult()).getData().toString());
                                    // On success the product's rows for course 0 and for the
                                    // preferred course are marked uploaded, so flag 1 skips them
                                    // next time.
                                    updateUploadedState(AppUtils.getPreferredLanguageId(contextRef.get(), true), code, 1);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Active here also excludes selected index 2, the grant type that computeSubscriptionStatus
     * tries last. The preferred course reads the cached status; any other course forces a
     * recompute.
     */
    public boolean hasActiveSubscription(int lessonId) {
        lessonId = resolveCourseId(lessonId);

        if (lessonId == AppUtils.getPreferredLanguageId(contextRef.get(), true)) {
            getSubscriptionStatus(lessonId);

            return isStatusActive(cachedStatus, lessonId) && cachedStatus.getSelectedIndex() != 2;
        } else {
            LessonInfo status = getForcedSubscriptionStatus(lessonId);

            return isStatusActive(status, lessonId) && status.getSelectedIndex() != 2;
        }
    }

    /**
     * Deletes uploaded rows that are not on platform 4, have no stored details, are neither access
     * 0 nor 4, and whose renew time has already passed.
     */
    public void cleanUpStalePurchases() {
        SubscriptionDatabase dbHelper = SubscriptionDatabase.getInstance(contextRef.get());

        if (dbHelper != null) {
            dbHelper.deleteRows(tableName, "(platform != 4 and (productDetails IS NULL or productDetails = '')) and ((platform = 4 and renew < ? ) or (platform != 4 and renew < ? )) and access != ? and access != ? and uploaded = 1 ", new String[]{String.valueOf(AppUtils.getTrueTimeMillis() - 86400000L), String.valueOf(AppUtils.getTrueTimeMillis()), String.valueOf(0), String.valueOf(4)});
        }
    }

    /**
     * Sets the uploaded flag on every platform-1 row in one update.
     */
    public void markUploaded(int uploaded) {
        SubscriptionDatabase dbHelper = SubscriptionDatabase.getInstance(contextRef.get());

        if (dbHelper != null) {
            ContentValues values = new ContentValues();
            values.put("uploaded", uploaded);

            dbHelper.updateRows(tableName, values, "platform=? ", new String[]{String.valueOf(1)});
        }
    }

    /**
     * Never fails on an empty result, because getPurchasesByProductIds adds a placeholder Setting
     * when nothing is found.
     */
    public Setting getPurchaseByProductId(String productId) {
        ArrayList<String> products = new ArrayList<>();
        products.add(productId);

        return getPurchasesByProductIds(products).get(0);
    }

    /**
     * Runs one query per id and takes only the first all-course platform-1 row for each. Ids with
     * no row are skipped, and a fully empty result becomes a single empty Setting.
     */
    public ArrayList<Setting> getPurchasesByProductIds(ArrayList<String> products) {
        SubscriptionDatabase dbHelper = SubscriptionDatabase.getInstance(contextRef.get());
        ArrayList<Setting> settings = new ArrayList<>();

        if (dbHelper != null) {
            for (String product : products) {
                Cursor cursor = dbHelper.query("Select * from " + tableName + " where productId = " + DatabaseUtils.sqlEscapeString(String.valueOf(product)) + " And platform = 1 and courseId = 0");

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        Setting setting = cursorToPurchase(cursor);

                        settings.add(setting);

                        new StringBuilder().append(setting.getName()).append(" ").append(setting.getConfig().getYearlyOffer().isFamily()).append(" ").append(setting.getConfig().getBestOffer().getCourseId());
                    }

                    cursor.close();
                }
            }
        }

        if (settings.isEmpty()) {
            settings.add(new Setting());
        }

        return settings;
    }

    /**
     * Reads the first course-0 row for the id on any platform; when there is no row, it returns an
     * empty Setting instead of null.
     */
    public final Setting cursorToPurchaseByProductId(String productId) {
        SubscriptionDatabase dbHelper = SubscriptionDatabase.getInstance(contextRef.get());
        Setting setting = null;

        if (dbHelper != null) {
            Cursor cursor = dbHelper.query("Select * from " + tableName + " where courseId = 0  and productId = " + DatabaseUtils.sqlEscapeString(String.valueOf(productId)));
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    setting = cursorToPurchase(cursor);
                }

                cursor.close();
            }
        }

        return setting == null ? new Setting() : setting;
    }

    /**
     * Converts the row under the cursor, which the caller must already have positioned, into a
     * Setting. Catalog ids get type 1, and any other product id is parsed as an integer. Details
     * are parsed for the preferred course, with malformed JSON leaving an empty PurchaseInfo. A
     * null cursor gives an empty Setting.
     */
    public final Setting cursorToPurchase(Cursor cursor) {
        if (cursor != null) {
            String productId = cursor.getString(cursor.getColumnIndex("productId"));
            long expires = cursor.getLong(cursor.getColumnIndex("renew"));
            int type = AppUtils.getProductIds().contains(productId) ? 1 : Integer.parseInt(productId);
            int status = cursor.getInt(cursor.getColumnIndex("state"));
            int uploaded = cursor.getInt(cursor.getColumnIndex("uploaded"));
            String details = cursor.getString(cursor.getColumnIndex("productDetails"));

            PurchaseInfo unique1 = new PurchaseInfo();

            if (details != null && !details.isEmpty()) {
                try {
                    unique1 = new PurchaseInfo(AppUtils.getPreferredLanguageId(contextRef.get(), true), new JSONObject(details));
                } catch (JSONException e) {
                    new StringBuilder().append(e.getMessage()).append(" error json");
                }
            }

            new StringBuilder().append("0 ").append(productId).append(" ").append(expires).append(" ").append(type).append(" ").append(status);

            return new Setting(productId, unique1, type, uploaded == 1);

        }

        return new Setting();
    }

    /**
     * Collects every non-store row with a non-zero state as a WordDetail, with a course title
     * looked up in the courses database. Course 0 rows use the preferred course for the title
     * lookup. Rows with no title are left out, and any exception returns what was collected so
     * far.
     */
    public ArrayList<WordDetail> getPurchasesFromDb() {
        ArrayList<WordDetail> purchases = new ArrayList<>();

        if (contextRef.get() != null) {
            try {
                SubscriptionDatabase dbHelper = SubscriptionDatabase.getInstance(contextRef.get());
                CoursesDatabase courseDbHelper = CoursesDatabase.getInstance(contextRef.get());

                int currentCourse = AppUtils.getNativeLanguageId(contextRef.get());

                if (dbHelper != null) {
                    Cursor cursor = dbHelper.query("Select * from " + tableName + " where platform != 1 and state != 0");

                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();

                            while (!cursor.isAfterLast()) {
                                new StringBuilder().append(cursor.getInt(0)).append(" ").append(cursor.getInt(1)).append(" ").append(cursor.getLong(2)).append(" ").append(cursor.getInt(3));
                                Cursor titleCursor = courseDbHelper.rawQuery("Select LanguageTitle from LanguageTranslations where LanguageIDFrom = " + (cursor.getInt(cursor.getColumnIndex("courseId")) == 0 ? AppUtils.getPreferredLanguageId(contextRef.get(), true) : cursor.getInt(cursor.getColumnIndex("courseId"))) + " and LanguageIDTo = " + currentCourse);

                                if (titleCursor != null) {
                                    if (titleCursor.getCount() > 0) {
                                        titleCursor.moveToFirst();
                                        WordDetail item = new WordDetail(cursor.getInt(cursor.getColumnIndex("courseId")), titleCursor.getString(0), cursor.getInt(cursor.getColumnIndex("platform")), cursor.getInt(cursor.getColumnIndex("access")), cursor.getLong(cursor.getColumnIndex("renew")), cursor.getInt(cursor.getColumnIndex("state")), cursor.getInt(cursor.getColumnIndex("uploaded")) == 1, cursor.getInt(cursor.getColumnIndex("period")), cursor.getString(cursor.getColumnIndex("productId")), cursor.getString(cursor.getColumnIndex("productDetails")));
                                        purchases.add(item);
                                    }

                                    titleCursor.close();
                                }

                                cursor.moveToNext();
                            }

                        }

                        cursor.close();
                    }
                }
            } catch (Exception e) {
            }
        }

        return purchases;
    }

    /**
     * Maps an offer code to the matching offer on either the one-course or the all-course
     * subscription product. m6d50 always reads the all-course product, and the p25 codes always
     * read the one-course product. A null or unknown code gives an empty offer.
     */
    public PurchaseInfo.SubscriptionOffer getSkuDetails(String course, boolean isOne) {
        if (course != null) {
            switch (course) {
                case "m12d10":
                    return getPurchaseByProductId(!isOne ? "com.fel.all.subscription" : "com.fel.one.subscription").getConfig().getYearly10offOffer();
                case "m12d20":
                    return getPurchaseByProductId(!isOne ? "com.fel.all.subscription" : "com.fel.one.subscription").getConfig().getYearly20offOffer();
                case "m12d30":
                    return getPurchaseByProductId(!isOne ? "com.fel.all.subscription" : "com.fel.one.subscription").getConfig().getYearly30offOffer();
                case "m12d40":
                    return getPurchaseByProductId(!isOne ? "com.fel.all.subscription" : "com.fel.one.subscription").getConfig().getYearly40offOffer();
                case "m12d50":
                    return getPurchaseByProductId(!isOne ? "com.fel.all.subscription" : "com.fel.one.subscription").getConfig().getYearly50offOffer();
                case "m12d60":
                    return getPurchaseByProductId(!isOne ? "com.fel.all.subscription" : "com.fel.one.subscription").getConfig().getYearly60offOffer();
                case "m12d70":
                    return getPurchaseByProductId(!isOne ? "com.fel.all.subscription" : "com.fel.one.subscription").getConfig().getYearly70offOffer();
                case "m12t3":
                    return getPurchaseByProductId(isOne ? "com.fel.one.subscription" : "com.fel.all.subscription").getConfig().getYearlyTrial3Offer();
                case "m1t7":
                    return getPurchaseByProductId(isOne ? "com.fel.one.subscription" : "com.fel.all.subscription").getConfig().getOneMonthTrialOffer();

                case "m12t7":
                    return getPurchaseByProductId(isOne ? "com.fel.one.subscription" : "com.fel.all.subscription").getConfig().getYearlyTrial7Offer();
                case "m3t7":
                    return getPurchaseByProductId(isOne ? "com.fel.one.subscription" : "com.fel.all.subscription").getConfig().getThreeMonthTrialOffer();
                case "m12":
                    return getPurchaseByProductId(isOne ? "com.fel.one.subscription" : "com.fel.all.subscription").getConfig().getYearlyOffer();
                case "m6d50":
                    return getPurchaseByProductId("com.fel.all.subscription").getConfig().getSixMonth50offOffer();
                case "m12p25":
                    return getPurchaseByProductId("com.fel.one.subscription").getConfig().getYearlyPermanent25Offer();
                case "m12p25t7":
                    return getPurchaseByProductId("com.fel.one.subscription").getConfig().getYearlyPermanent25TrialOffer();
                case "m3":
                    return getPurchaseByProductId(isOne ? "com.fel.one.subscription" : "com.fel.all.subscription").getConfig().getThreeMonthOffer();
                case "m6":
                    return getPurchaseByProductId(isOne ? "com.fel.one.subscription" : "com.fel.all.subscription").getConfig().getSixMonthOffer();
                case "m1":
                    return getPurchaseByProductId(isOne ? "com.fel.one.subscription" : "com.fel.all.subscription").getConfig().getOneMonthOffer();
                default:
                    break;
            }
        }

        return new PurchaseInfo.SubscriptionOffer();
    }

    /**
     * Returns the first active store subscription row of the asked kind. Course kind means a
     * subscription product whose offer is for the preferred course; the other kind means a
     * non-subscription product whose offer covers all courses. If there is none, it returns an
     * empty Setting.
     */
    public Setting getPrimaryPurchase(boolean isCourse) {
        SubscriptionDatabase dbHelper = SubscriptionDatabase.getInstance(contextRef.get());
        Setting purchase = null;

        if (dbHelper != null) {
            Cursor cursor = dbHelper.query("Select * from " + tableName + " where platform = 1 and access = 1");

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        boolean isSubscriptionProduct = AppUtils.isSubscriptionProduct(cursor.getString(cursor.getColumnIndex("productId")));

                        if ((isCourse && isSubscriptionProduct) || (!isCourse && !isSubscriptionProduct)) {
                            Setting setting = cursorToPurchase(cursor);

                            if (setting.getConfig().getBestOffer().isActive() && ((isCourse && setting.getConfig().getBestOffer().getCourseId() == AppUtils.getPreferredLanguageId(contextRef.get(), true)) || (!isCourse && setting.getConfig().getBestOffer().getCourseId() == 0))) {
                                purchase = setting;

                                break;
                            }
                        }

                        cursor.moveToNext();
                    }
                }

                cursor.close();
            }
        }

        return purchase == null ? new Setting() : purchase;
    }

    /**
     * One-off read of the same access collection used by the listener, fed into
     * processProductList. getResult throws when the task failed, and the catch drops that
     * exception along with any error raised while processing.
     */
    public void refreshFromFirebase() {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

        if (currentUser != null && AppUtils.getLoginMode(contextRef.get()) != 0) {
            FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();

            firebaseFirestore
                    .collection("app")
                    .document("subscription_v1")
                    .collection("status")
                    .document(AppUtils.getFirebaseUid(contextRef.get(), currentUser))
                    .collection("access")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(Task task) {
                            try {
                                if (task.getResult() != null) {
                                    processProductList(((QuerySnapshot) task.getResult()).getDocuments());
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
        }
    }

    /**
     * Replaces only the context; the table, the listener and the cached status are kept.
     */
    public void setContext(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    // Returns false when the current course (or all courses) has an active remove-ads purchase.
    public final boolean hasNoActiveRemoteGrant() {
        // Starts as true, so with the flag off, or when the query throws, ads stay allowed.
        boolean noGrant = true;

        try {
            if (AppUtils.isFlagEnabled(contextRef.get())) {
                Cursor cursor = SubscriptionDatabase.getInstance(contextRef.get()).query("Select state from " + tableName + " where (courseId = 0 or courseId = " + AppUtils.getPreferredLanguageId(contextRef.get(), true) + ") and access = 4 and state = 1");

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        noGrant = false;
                    }

                    cursor.close();
                }
            }
        } catch (Exception e) {
        }

        return noGrant;
    }

    // Maps the course id through the language groups when that mode is on.
    public final int resolveCourseId(int courseId) {
        return AppUtils.isFlagEnabled(contextRef.get()) && languageGroups.needsGroupFallback(contextRef.get()) ? languageGroups.findGroupLeader(courseId) : courseId;
    }
}

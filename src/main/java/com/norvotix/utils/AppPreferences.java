/*
 * Reads and writes the app's persisted state through Android SharedPreferences. Most keys live in
 * the main "languages_preferences" file; separate files hold challenge data, tutorial counters,
 * course notifications, per-user game settings and sync status, and a "UserPreferences" file is
 * read for the interface language code and two flags. Nearly every accessor gets its file through
 * a getter that returns null for a null Context: readers then return a fixed default and writers
 * skip the write. Many keys are scoped to the signed-in user by appending getCurrentUserDb, whose
 * default "languages_user_data.db" serves as the fallback scope that several add and reset methods
 * refuse to touch. Game settings are written under "setting_" keys by setSettingValue and read
 * back by getSettingValue, getSettingsTimes, getSettingFloat and loadSettings, so key shapes must
 * stay in step across these methods.
 */
package com.norvotix.utils;

import achievements.RemoteConfigReader;

import android.content.Context;
import android.content.SharedPreferences;

import app.games.model.GameSettings2;
import app.games.model.WordNode;
import app.sync.UserSyncManager;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Static accessors for the app's SharedPreferences files.
 */
public abstract class AppPreferences {



   /**
    * Returns true only when a file exists, the stored flag is true (true if it was never written),
    * and AppUtils.isTestBuild() is false. A test build therefore reports animations off whatever
    * the user chose, and a null Context also yields false.
    */
   public static boolean isAnimationsEnabled(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("app_animations_state", true) && !AppUtils.isTestBuild();
    }

    /**
     * Builds a fresh two-slot array each call: slot 0 from purchase_hint_inform_1 and slot 1 from
     * purchase_hint_inform_2, both left at 0 with no Context. addPurchaseHintCounts adds to the
     * same two keys, resetPurchaseHintCounts zeroes them, and getUnclaimedRewardCount sums the two
     * slots.
     */
    public static int[] getPurchaseHintCounts(Context context){

        int[] counts = new int[2];

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            counts[0] = preferences.getInt("purchase_hint_inform_1", 0);

            counts[1] = preferences.getInt("purchase_hint_inform_2", 0);
        }

        return counts;
    }

    /**
     * Defaults to true both when the flag was never written and when no Context is given, so a
     * fresh install counts as a first start. disableFirstApplicationStartUp is the writer in this
     * class that turns it off.
     */
    public static boolean isFirstApplicationStartUp(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            return preferences.getBoolean("pref_first_application_start_up", true);
        }

        return true;
    }
    /**
     * Reads the JSON that setRemoteConfigJson saved under the same key suffix, e.g. key "home"
     * reads "remote_config_json_home". Null means nothing was saved for that suffix or no Context
     * was given.
     */
    public static String getRemoteConfigJson(Context c, String key) {
        SharedPreferences p = getPreferences(c);
        return p != null ? p.getString("remote_config_json_" + key, null) : null;
    }

    /**
     * Defaults to true when never written, but a null Context gives false. setEndGameInviteSession
     * writes the same key.
     */
    public static boolean isEndGameInviteSession(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("end_game_invite_session", true);
    }

    /**
     * A one-way flag: this method only writes true, and no method in this class writes it back to
     * false.
     */
    public static void markDialogHiddenWp(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putBoolean("dialog_hidden_wp_state", true);
                editor.apply();
            }
        }
    }


    /**
     * Overwrites the stored value; getNotificationEarningInsFollow reads it back with 0 as
     * default.
     */
    public static void setNotificationEarningInsFollow(Context context, int value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putInt("pref_notification_earning_ins_follow", value);
                editor.apply();
            }
        }
    }

    /**
     * Read back by isOnboardingSkipRegister, which treats a never-written flag as false.
     */
    public static void setOnboardingSkipRegister(Context context, boolean value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putBoolean("pref_onboarding_skip_register", value);
                editor.apply();
            }
        }
    }

    /**
     * Writes "tutorial_scene_" plus the scene number into the main file, not the tutorial_state
     * file, so clearTutorialState and disableTutorials leave these flags in place.
     * isTutorialSceneShown reads them.
     */
    public static void setTutorialScene(Context context, int scene, boolean value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putBoolean("tutorial_scene_" + scene, value);
                editor.apply();
            }
        }
    }

    /**
     * -1 marks a value that was never set, and is also returned with no Context;
     * setAppearanceState writes the key.
     */
    public static int getAppearanceState(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            return preferences.getInt("appearance_state", -1);
        }

        return -1;
    }

    /**
     * The key joins the current user db and the year argument, e.g. user db "u1.db" and year 3
     * give "hints_temp_u1.db_3". addHintsTemp accumulates into this same key but only for a
     * non-default user db.
     */
    public static int getHintsTemp(Context context, int year){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            return preferences.getInt("hints_temp_" + getCurrentUserDb(context) + '_' + year, 0);
        }

        return 0;
    }


    /**
     * 0 is returned both when never set and with no Context; setHandsFreeHidden writes it.
     */
    public static int getHandsFreeHidden(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            return preferences.getInt("pref_hands_free_hidden", 0);
        }

        return 0;
    }


    /**
     * Returns an empty string, not null, when nothing is stored; setRemoveAccountUid writes the
     * key.
     */
    public static String getRemoveAccountUid(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getString("remove_account_uid", "") : "";

    }

    /**
     * True when there is no file or when the current user's native-language key is absent or holds
     * -1. The key is the one setNativeLanguage writes, so any stored value other than -1 counts as
     * present.
     */
    public static boolean isNativeLanguageMissing(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences == null || preferences.getInt("pref_native_language_code_" + getCurrentUserDb(context), -1) == -1;
    }

    /**
     * Read back by isDialogPriorityState with false as default.
     */
    public static void setDialogPriorityState(Context context, boolean state){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putBoolean("dialog_priority_state", state);
                editor.apply();
            }
        }
    }

    /**
     * Overwrites the stored count for this notification; there is no matching getter in this
     * class, only the follow and fb variants.
     */
    public static void setNotificationEarningInsShare(Context context, int value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putInt("pref_notification_earning_ins_share", value);
                editor.apply();
            }
        }
    }

    /**
     * Writes true for one pack id only; each pack gets its own key, e.g. pack 7 gives
     * "pref_onboarding_test_data_downloading_7", and isOnboardingTestDataDownloading reads it with
     * false as default.
     */
    public static void setOnboardingTestDataDownloading(Context context, int packId){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putBoolean("pref_onboarding_test_data_downloading_" + packId, true);
                editor.apply();
            }
        }
    }

    /**
     * A read followed by a separate write, each opening the tutorial file again. After
     * disableTutorials, getTutorialCount reports 10, so an increment then stores 11 under the
     * tutorial key even though the reader keeps returning 10.
     */
    public static void incrementTutorialCount(Context context, int tutorialType, int gamePackId){

        int current_count = getTutorialCount(context, tutorialType, gamePackId);

        setTutorialCount(context, tutorialType, gamePackId, ++current_count);
    }

    /**
     * 0 with no Context; incrementAppSessionCount adds one through this getter.
     */
    public static int getAppSessionCount(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("app_session_count", 0) : 0;
    }


    /**
     * Defaults to true when never written; setHotOffer with value 0 flips it off through
     * setHotOfferState.
     */
    public static boolean isHotOfferEnabled(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("hot_offer_state", true);
    }


    public static boolean isHandsFreePlayNext(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("pref_hands_free_play_next", false);
    }

    /**
     * Per-user long under "revert_trial_start_day_" plus the user db. The boolean that
     * setRevertTrialState writes uses the same prefix with "_state" appended, so the two values
     * sit under different keys.
     */
    public static long getRevertTrialStartDay(Context context){

        SharedPreferences preferences = getPreferences(context);

        String current_user_db = getCurrentUserDb(context);

        return preferences != null ? preferences.getLong("revert_trial_start_day_" + current_user_db, 0) : 0;

    }


    /**
     * Needs a Context, an offer that reports a price, and a passing purchase check for the offer's
     * product and offer id. For an offer id that AppUtils.isFreeTrialProduct does not accept,
     * isNotPurchased returns true, so only the price check decides.
     */
    public static boolean isPriceOfferAvailable(Context context, PurchaseInfo.SubscriptionOffer offer){

        return context != null && offer != null && offer.hasPrice() && isNotPurchased(context, offer.getProductId(), offer.getOffer());
    }

    /**
     * Read back by isEndGameFavorite, which defaults to true when never written.
     */
    public static void setEndGameFavorite(Context context, boolean state){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putBoolean("end_game_favorite", state);
                editor.apply();
            }
        }
    }

    /**
     * The user db is appended with no separator, e.g. db "u1.db" gives key "offer_text_idu1.db";
     * getOfferTextId must build the key the same way to find it.
     */
    public static void setOfferTextId(Context context, int offer_text_id){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            String current_user_db = getCurrentUserDb(context);

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                // The key has no separator before the user db, unlike most per-user keys in this
                // class.
                editor.putInt("offer_text_id" + current_user_db, offer_text_id);
                editor.apply();
            }
        }
    }

    /**
     * Read back by isPhrasesDatabaseExists, default false.
     */
    public static void setPhrasesDatabaseExists(Context context, boolean exists){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putBoolean("pref_phrases_database_exists", exists);
                editor.apply();
            }
        }
    }

    /**
     * Counts live in the tutorial_state file under "tutorial_<type>_<pack>", e.g. type 3 and pack
     * 7 give "tutorial_3_7". clearTutorialState removes every such count at once.
     */
    public static void setTutorialCount(Context context, int tutorialType, int gamePackId, int currentCount){

        SharedPreferences preferences = getTutorialPreferences(context);

        if(preferences != null) {

            StringBuilder currentState = new StringBuilder();

            currentState.append("Preferences - scene: ").append(tutorialType).append(" gameID: ").append(gamePackId).append(" count: ").append(currentCount);

            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {

                // getTutorialCount reads this key only while the tutorial_st flag is still true.
                editor.putInt("tutorial_" + tutorialType + "_" + gamePackId, currentCount);
                editor.apply();
            }
        }
    }


    /**
     * The key is "available_resource_" plus the given name with no further scoping, so the value
     * is shared by all users; getCourseCount reads through this method.
     */
    public static int getAvailableResource(Context context, String availableName){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            return preferences.getInt("available_resource_" + availableName, 0);
        }

        return 0;
    }


    /**
     * 0 when never set or no Context; setHotOffer writes it.
     */
    public static long getHotOffer(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getLong("hot_offer", 0) : 0;
    }


    /**
     * Default false; enableHandsFreePlayPrev and disableHandsFreePlayPrev write the key.
     */
    public static boolean isHandsFreePlayPrev(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("pref_hands_free_play_prev", false);
    }

    /**
     * 0 both when never set and when no Context is given.
     */
    public static int getReviewLastApp(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            return preferences.getInt("review_last_app", 0);
        }

        return 0;
    }

    /**
     * Only offer ids that AppUtils.isFreeTrialProduct accepts are checked; any other offer id, a
     * null offer id or a null Context returns true. For a trial offer, the product counts as not
     * purchased when the purchase set is absent or empty, or when the product is neither in that
     * set nor among AppUtils.getSubscriptionIds(). Example: stored set {"a"}, product "b" that is
     * not a subscription id gives true; product "a" gives false.
     */
    public static boolean isNotPurchased(Context context, String product_id, String offerID){

        if(context != null && offerID != null && AppUtils.isFreeTrialProduct(offerID)){

            Set<String> all_user_purchases = getAllUserPurchases(context);

            // A non-empty set makes any subscription id count as purchased, even when that id
            // itself is not in the set.
            return all_user_purchases == null || all_user_purchases.isEmpty() || (!all_user_purchases.contains(product_id) && !AppUtils.getSubscriptionIds().contains(product_id));

        }else
            return true;
    }

    /**
     * Stores a long even though the parameter is named state; getEndGameRate reads it with 0 as
     * default.
     */
    public static void setEndGameRate(Context context, long state){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putLong("end_game_rate", state);
                editor.apply();
            }
        }
    }

    /**
     * getOneSignalTimestamp reads this with 0 as default.
     */
    public static void setOneSignalTimestamp(Context context, long timeStamp){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putLong("one_signal_timeStamp", timeStamp);
                editor.apply();
            }
        }
    }

    /**
     * Writes the fixed constant 29 rather than a caller value. getPhrasesDatabaseVersion defaults
     * to 1, so a reading of 1 means this setter has not run; changing the constant changes what
     * callers of the getter see.
     */
    public static void setPhrasesDatabaseVersion(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putInt("pref_phrases_database_version", 29);
                editor.apply();
            }
        }
    }

    /**
     * Read back by isNeedToUploadOldAppData with false as default.
     */
    public static void setNeedUploadOldAppData(Context context, boolean state){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor =  preferences.edit();

            if(editor != null) {

                editor.putBoolean("need_to_upload_old_app_data", state);
                editor.apply();
            }
        }
    }


    /**
     * Key shape is "bees_temp_<db>_<pack>_<activation>", e.g. db "u1.db", pack 5 and activation 2
     * give "bees_temp_u1.db_5_2". addBeesTemp and resetBeesTemp build the same key but skip the
     * default user db.
     */
    public static int getBeesTemp(Context context, int packId, int activationId){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            return preferences.getInt("bees_temp_" + getCurrentUserDb(context) + '_' + packId + '_' + activationId, 0);
        }

        return 0;
    }


    /**
     * Default false; setIntegrityCheckCompleted only ever writes true.
     */
    public static boolean isIntegrityCheckCompleted(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("integrity_check_completed", false);
    }

    public static boolean isHandsFreePlayState(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("pref_hands_free_play_state", false);
    }


    /**
     * Null when never saved, after removeSavedFavorite, or with no Context.
     */
    public static String getSavedFavorite(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getString("saved_favorite", null) : null;
    }


    /**
     * A node counts as available only when context and node are given, the one-time offer at its
     * position has no price, the node is not enabled, and isNotPurchased passes for the node's
     * text used as product id.
     */
    public static boolean isWordNodeAvailable(Context context, WordNode wordNode){

        return context != null && wordNode != null && !wordNode.getPosition().getOneTimeOffer().hasPrice() && !wordNode.isEnabled() && isNotPurchased(context, wordNode.getText(), "");

    }

    /**
     * getFamilySubscriptionOfferId reads it back with an empty string as default.
     */
    public static void setFamilySubscriptionOfferId(Context context, String offerId){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putString("family_subscription_offer_id", offerId);
                editor.apply();
            }
        }
    }


    /**
     * One-way flag read by isOldProgressDialog; nothing in this class writes false.
     */
    public static void setOldProgressDialogShown(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putBoolean("old_progress_dialog", true);
                editor.apply();
            }
        }
    }

    /**
     * Writes false rather than removing the key; isPhrasesImagePlacement defaults to true, so
     * placement counts as pending until this runs.
     */
    public static void clearPhrasesImagePlacement(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putBoolean("pref_phrases_image_placement", false);
                editor.apply();
            }
        }
    }


    /**
     * Per-user flag, e.g. "user_access_u1.db"; it is only set to true here, and isUserAccess reads
     * it for whichever user db is current at call time.
     */
    public static void setUserAccess(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putBoolean("user_access_" + getCurrentUserDb(context), true);
                editor.apply();
            }
        }
    }

    /**
     * Returns the stored word id only when the saved day equals AppUtils.getCurrentDayNumber(), so
     * a challenge saved on an earlier day reads as 0. Keys are scoped by the stored language id,
     * not by user, e.g. language 4 gives "challenge_4_day" and "challenge_4_worID";
     * setChallengeWord writes the same spelling.
     */
    public static int getChallengeWordId(Context context){

        int wordId = 0;

        SharedPreferences preferences = getChallengePreferences(context);

        if(preferences != null) {

            int day = AppUtils.getCurrentDayNumber();

            String key = "challenge_" + AppUtils.getStoredLanguageId(context);

            int prefDay = preferences.getInt(key + "_day", 0);

            // A missing day reads as 0, which matches only when the current day number is also 0.
            if(prefDay == day){

                wordId = preferences.getInt(key + "_worID", 0);
            }
        }

        return wordId;
    }


    /**
     * Empty string when nothing was stored; setIntegrityCheckResult writes it.
     */
    public static String getIntegrityCheckResult(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getString("integrity_check_result", "") : "";
    }

    /**
     * The key is written by setHandsFreeRepeatLoop, whose name differs from this getter's.
     */
    public static boolean isHandsFreeSettingsPauseRepeatLoop(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("pref_hands_free_settings_pause_repeat_loop", false);
    }


    /**
     * Rebuilds integers from the stored string set; setScreenViewList writes each id with
     * String.valueOf, and Integer.parseInt throws on an entry that is not a decimal integer. Since
     * the values are stored as a set, duplicates were collapsed on write and the list order is not
     * the order they were saved in.
     */
    public static List<Integer> getScreenViewList(Context context){

        List<Integer> screenViews = new ArrayList<>();

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            Set<String> views = preferences.getStringSet("screen_view_list", null);

            if(views != null && !views.isEmpty()){

                for(String item: views){

                    screenViews.add(Integer.parseInt(item));
                }
            }
        }

        return screenViews;
    }

    /**
     * Default false; setPurchaseEnd writes the key.
     */
    public static boolean isPurchaseEnd(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("purchase_end", false);
    }


    /**
     * Stored in the languages_user_settings file, not the main file, with the key suffix appended
     * directly, e.g. key "u1" gives "family_members" + "u1"; getFamilyMembers reads it by passing
     * the same string as userId.
     */
    public static void setFamilyMembers(Context context, String key, String value){

        SharedPreferences preferences = getUserSettingsPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putString("family_members" + key, value);
                editor.apply();
            }
        }
    }

    /**
     * isConsentScreenShow reads this with false as default.
     */
    public static void setConsentScreenShow(Context context, boolean value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putBoolean("pref_consent_screen_show", value);
                editor.apply();
            }
        }
    }


    /**
     * The level is appended with no separator, e.g. level 2 gives "pref_phrases_audio_placement2";
     * isPhrasesAudioPlacement treats an unwritten level as true.
     */
    public static void clearPhrasesAudioPlacement(Context context, int level){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putBoolean("pref_phrases_audio_placement" + level, false);
                editor.apply();
            }
        }

    }

    /**
     * getUserAge reads it back with 0 as default.
     */
    public static void setUserAge(Context context, int age){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putInt("user_age", age);
                editor.apply();
            }
        }
    }

    /**
     * Same day check as getChallengeWordId: the word is returned only when saved today for the
     * current stored language, otherwise null.
     */
    public static String getChallengeWord(Context context){

        String word = null;

        SharedPreferences preferences = getChallengePreferences(context);

        if(preferences != null){

            int day = AppUtils.getCurrentDayNumber();

            String key = "challenge_" + AppUtils.getStoredLanguageId(context);

            int prefDay = preferences.getInt(key + "_day", 0);

            if(prefDay == day){

                word = preferences.getString(key + "_word", null);
            }
        }

        return word;
    }

    /**
     * With fromSystem true, or with no Context, the system language id from AppUtils is returned
     * and the stored value is ignored. Otherwise the current user's stored code is read, falling
     * back to the system language id when absent.
     */
    public static int getNativeLanguageCode(Context context, boolean fromSystem){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null && !fromSystem) {

            return preferences.getInt("pref_native_language_code_" + getCurrentUserDb(context), AppUtils.getSystemLanguageId(context));

        }else{

            return AppUtils.getSystemLanguageId(context);
        }
    }


    /**
     * Per pack and activation, not per user, e.g. pack 2 and activation 9 give
     * "pref_hands_free_settings_filter_2_9"; 1 is the default both when unset and with no Context.
     */
    public static int getHandsFreeFilter(Context context, int packId, int activationId){

        String preferenceKey = "pref_hands_free_settings_filter_" + packId + '_' + activationId;

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt(preferenceKey, 1) : 1;
    }



    /**
     * Default false; setScreenState writes it.
     */
    public static boolean isScreenState(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("screen_state", false);
    }

    /**
     * True once the stored version is at least 17, the same constant
     * setLastPhrasesLevelsDatabaseVersion writes, so the two numbers must change together.
     */
    public static boolean isLastPhrasesLevelsDatabaseUpdated(Context context) {

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && (preferences.getInt("pref_last_phrases_levels_database_version", 0) >= 17);

    }

    /**
     * Read back by getFamilyOffer with 0 as default.
     */
    public static void setFamilyOffer(Context context, long familyOffer){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putLong("family_offer", familyOffer);
                editor.apply();
            }
        }
    }


    /**
     * The country is joined with a hyphen, e.g. country 12 gives "pref_consent_settings-12";
     * isConsentSettings builds the same hyphenated key.
     */
    public static void setConsentSettings(Context context, boolean value, int country){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("pref_consent_settings-" + country, value);
                editor.apply();
            }

        }

    }

    /**
     * The course id is appended with no separator, e.g. course 5 gives
     * "pref_placement_test_for_course5", and the flag is set to false rather than removed.
     */
    public static void clearPlacementTestForCourse(Context context, int courseId){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("pref_placement_test_for_course" + courseId, false);
                editor.apply();
            }

        }

    }


    /**
     * The key is "user_creation_time" plus userID with no separator. getUserCreationTime reads
     * with the current user db minus ".db", so the two meet only when userID equals that stripped
     * name, e.g. userID "abc" matches db "abc.db".
     */
    public static void setUserCreationTime(Context context, String userID, long value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putLong("user_creation_time" + userID, value);
                editor.apply();
            }
        }
    }


    /**
     * State 2 uses time rules: when the state-1 popup, whose time setChallengeDialogState(1)
     * stores globally, was less than a day ago, state 2 is needed only while its per-language
     * first-popup flag is still true and at least five minutes have passed. Example: popup 3
     * minutes ago gives false, 10 minutes ago with the flag unset gives true. After a day, it is
     * needed when its stored day start is before AppUtils.getTodayUtcMillis(). Any other state
     * reads its own boolean, default true, and is false with no Context.
     */
    public static boolean isChallengeDialogNeeded(Context context, int dialogState){

        SharedPreferences preferences = getPreferences(context);

        boolean isNeeded = false;

        // Check whether the challenge and dashboard dialogs open on the same day and how much time has passed

        if(dialogState == 2) {

            // The variable holds the stored language id, which scopes the state-2 keys per course.
            int keyboardCount = AppUtils.getStoredLanguageId(context);

            long currentTimeMillis = AppUtils.getTrueTimeMillis();

            long firstTimeMillis = preferences != null ? preferences.getLong("challenge_dialog_state_" + keyboardCount + '_' + dialogState + "_time", 0) : 0;

            // With no stored popup time the subtraction starts from 0, so the gap exceeds a day
            // and the date test below decides.
            long timePassedAfterChallengePopUp = currentTimeMillis - (preferences != null ? preferences.getLong("challenge_dialog_state_1_time", 0) : 0);

            if (timePassedAfterChallengePopUp < TimeUnit.DAYS.toMillis(1)) {

                boolean isFirstPopUp = preferences != null && preferences.getBoolean("challenge_dialog_state_" + keyboardCount + '_' + dialogState + "_firstPopup", true);

                // the second popup appears at least 5 minutes after the first one
                if (isFirstPopUp && (timePassedAfterChallengePopUp >= TimeUnit.MINUTES.toMillis(5))) {

                    isNeeded = true;
                }
            } else if (firstTimeMillis < AppUtils.getTodayUtcMillis()) {

                // setChallengeDialogState(2) stores today's UTC start, so this branch is false
                // again until the next UTC day begins; with no file the stored time is 0 and the
                // dialog is needed.
                isNeeded = true;
            }
        }
        else {

            // State 1 and state 3 flags are written by setChallengeDialogState; an unwritten state
            // reads as needed.
            isNeeded = preferences != null && preferences.getBoolean("challenge_dialog_state_" + dialogState, true);
        }

        return isNeeded;
    }

    /**
     * Per-user string, null when unset; the session counter for the same offer lives under this
     * key plus "_session".
     */
    public static String getAdOfferDashboard(Context context){

        SharedPreferences preferences = getPreferences(context);

        String current_user_db = getCurrentUserDb(context);

        return preferences != null ? preferences.getString("ad_offer_dashboard_" + current_user_db, null) : null;
    }

    /**
     * Same key shape and default as getHandsFreeFilter, with "order" in place of "filter".
     */
    public static int getHandsFreeOrder(Context context, int packId, int activationId){

        String preferenceKey = "pref_hands_free_settings_order_" + packId + '_' + activationId;

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt(preferenceKey, 1) : 1;
    }

    /**
     * Parses the JSON array saved by addSearchSuggestion, newest first, using optString for each
     * element. If the JSON cannot be parsed, the exception is printed and whatever was collected
     * so far is returned, which is an empty list when the array itself fails to parse.
     */
    public static ArrayList getSearchSuggestions(Context context, int activationId){

        String suggestions = getPreferences(context).getString("pref_search_suggestion_" + activationId, null);

        ArrayList searchSuggestion = new ArrayList<>();

        try {

            if(suggestions != null) {

                JSONArray jSuggestionArray = new JSONArray(suggestions);

                for (int i = 0; i < jSuggestionArray.length(); i++) {

                    searchSuggestion.add(jSuggestionArray.optString(i));
                }
            }

        } catch (JSONException e) {

            e.printStackTrace();
        }

        return searchSuggestion;
    }

    /**
     * True once the stored version is at least 18, the constant setLastWordsLevelsDatabaseVersion
     * writes; both numbers must change together.
     */
    public static boolean isLastWordsLevelsDatabaseUpdated(Context context) {

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && (preferences.getInt("pref_last_words_levels_database_version", 0) >= 18);

    }

    /**
     * Per user and activation, e.g. "favorites_last_changes_u1.db_4"; getFavoritesLastChanges
     * builds the same key.
     */
    public static void setFavoritesLastChanges(Context context, int activationId, long lastChange){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            String current_user_db = getCurrentUserDb(context);

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putLong("favorites_last_changes_" + current_user_db + '_' + activationId, lastChange);
                editor.apply();
            }
        }
    }

    /**
     * Read back by isHandsFreeSettingStart with false as default.
     */
    public static void setHandsFreeSettingStart(Context context, boolean start){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putBoolean("pref_hands_free_setting_start", start);
                editor.apply();
            }

        }
    }

    /**
     * getPlacementLevelReady reads this with -1 meaning never set.
     */
    public static void setPlacementLevelReady(Context context, int value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("pref_placement_level_ready", value);
                editor.apply();

            }
        }
    }

    /**
     * Writes one setting into languages_user_settings under a "setting_<db>_..." key chosen by
     * settingType. The value must match the branch: an Integer for most types, an int array of at
     * least two slots for "t", a Float for "sr"; any other boxed type throws ClassCastException at
     * the cast. A null settingType throws at the switch.
     */
    public static void setSettingValue(Context context, int activationId, int packId, String settingType, int times, Object value){

        SharedPreferences preferences = getUserSettingsPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                String current_user_db = getCurrentUserDb(context);

                // The first five cases build the suffix as a literal and "la", "sm" and "sf" build
                // it from settingType, but all eight give the same shape, e.g. activation 4 and
                // "rs" give "setting_u1.db_4_rs", which getSettingValue reads.
                switch (settingType) {

                    case "go":
                        editor.putInt("setting_" + current_user_db + '_' + activationId + "_go", (int)value);
                    break;

                    case "rs":
                        editor.putInt("setting_" + current_user_db + '_' + activationId + "_rs", (int)value);
                    break;

                    case "js":
                        editor.putInt("setting_" + current_user_db + '_' + activationId + "_js", (int)value);
                    break;

                    case "tr":
                        editor.putInt("setting_" + current_user_db + '_' + activationId + "_tr", (int)value);
                   break;

                    case "kb":
                        editor.putInt("setting_" + current_user_db + '_' + activationId + "_kb", (int)value);
                    break;

                    // Splits the pair into two keys, e.g. {7, 30} gives "..._4_t_h" = 7 and
                    // "..._4_t_m" = 30; getSettingsTimes reads both and treats -1 in either as
                    // missing.
                    case "t":
                        int[] tiers = (int[])value;
                        editor.putInt("setting_" + current_user_db + '_' + activationId + '_' + settingType + "_h", tiers[0]);
                        editor.putInt("setting_" + current_user_db + '_' + activationId + '_' + settingType + "_m", tiers[1]);
                     break;

                    case "la":
                        editor.putInt("setting_" + current_user_db + '_' + activationId + '_' + settingType, (int)value);
                    break;

                    case "sm":
                        editor.putInt("setting_" + current_user_db + '_' + activationId + '_' + settingType, (int)value);
                    break;

                    case "sf":
                        editor.putInt("setting_" + current_user_db + '_' + activationId + '_' + settingType, (int)value);
                    break;

                    // With packId 0 this is the activation-level key getSettingValue reads; with a
                    // pack it also includes pack and times, e.g. activation 4, pack 2, times 3
                    // give "setting_u1.db_4_2_ir_3", the key getSettingValueForTimes reads.
                    case "ir":
                        if(packId == 0){

                            editor.putInt("setting_" + current_user_db + '_' + activationId + '_' + settingType, (int)value);
                        }else{

                            editor.putInt("setting_" + current_user_db + '_' + activationId + '_' + packId + '_' + settingType + '_' + times, (int)value);
                        }
                    break;

                    // With packId 0 the speed is stored per user only ("setting_u1.db_sr"), which
                    // loadSettings reads as masterSpeech; with a pack it is stored per activation
                    // and pack, e.g. "setting_u1.db_4_2_sr", which loadSettings and
                    // getSettingFloat read.
                    case "sr":
                        if(packId == 0){

                            editor.putFloat("setting_" + current_user_db + '_' + settingType, (float) value);
                        }else{

                            editor.putFloat("setting_" + current_user_db + '_' + activationId + '_' + packId + '_' + settingType, (float)value);
                        }
                        break;

                    // Any other type ignores activationId and packId and is stored once per user,
                    // e.g. "dm" gives "setting_u1.db_dm", which getSettingValue and loadSettings
                    // read.
                    default:
                        editor.putInt("setting_" + current_user_db + '_' + settingType, (int)value);
                    break;
                }


                // All branches share this one apply, so a "t" write lands both keys in the same
                // commit.
                editor.apply();
            }
        }
    }

    /**
     * Keys are scoped by user db and stored language id, e.g. "challenge_u1.db_4_hint_". The saved
     * hint is returned only when the saved word id equals itemLocalId and the saved word matches
     * word ignoring case; otherwise an empty string. Example: saved id 12 with "Casa" returns the
     * hint for (12, "casa") but not for (12, "mesa"). word must not be null because
     * equalsIgnoreCase is called on it.
     */
    public static String getChallengeHint(Context context, int itemLocalId, String word){

        SharedPreferences preferences = getChallengePreferences(context);

        if(preferences != null){

            String current_user_db = getCurrentUserDb(context);

            String key = "challenge_" + current_user_db + '_' + AppUtils.getStoredLanguageId(context) + "_hint_";

            int wordID = preferences.getInt(key + "wordID", 0);

            String savedWord = preferences.getString(key + "word", null);

            if(wordID == itemLocalId && word.equalsIgnoreCase(savedWord)){

                return preferences.getString(key + "wordHint", null);

            }else{

                return "";
            }

        }else {

            return "";
        }
    }

    /**
     * Defaults to 2 both when unset and with no Context; setLastApp writes it.
     */
    public static int getLastApp(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("last_app", 2) : 2;
    }

    /**
     * Stored as a float per pack and activation, with 2 as default.
     */
    public static float getHandsFreePause(Context context, int packId, int activationId){

        String preferenceKey = "pref_hands_free_settings_pause_" + packId + '_' + activationId;

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getFloat(preferenceKey, 2) : 2;
    }

    /**
     * Reads the separate "UserPreferences" file, not the main one, and falls back to "en" when the
     * key or the Context is missing.
     */
    public static String getUserLanguageCode(Context context){

        String uLangCode = "en";

        if(context != null){

            SharedPreferences sharedPreferences = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);

            if(sharedPreferences != null) {

                uLangCode = sharedPreferences.getString("uLangCode", "en");
            }
        }

        return uLangCode;
    }

    /**
     * Zeroes the per-user bee counter for one pack and activation, but does nothing under the
     * default user db, so counters in that scope are left as they are.
     */
    public static void resetBeesTemp(Context context, int packId, int activationId){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                String current_user_db = getCurrentUserDb(context);

                if (!current_user_db.equalsIgnoreCase("languages_user_data.db")) {

                    editor.putInt("bees_temp_" + current_user_db + '_' + packId + '_' + activationId, 0);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Per-user flag; isFavoriteChooseGamesScreen treats an unwritten flag as true.
     */
    public static void setFavoriteChooseGamesScreen(Context context, boolean state){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            String current_user_db = getCurrentUserDb(context);

            if(editor != null) {

                editor.putBoolean("favorite_choose_games_screen_" + current_user_db, state);
                editor.apply();
            }
        }
    }

    /**
     * getHardPayValue reads this with -1 as default.
     */
    public static void setHardPayValue(Context context, int hardPayValue){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putInt("pref_hard_pay_value", hardPayValue);
                editor.apply();
            }
        }
    }


    /**
     * userID and index are appended with no separator, e.g. "u1" and 2 give
     * "pref_profile_images_uploaded_u12"; isProfileImagesUploaded builds the same key.
     */
    public static void setProfileImagesUploaded(Context context, String userID, int index, boolean state){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("pref_profile_images_uploaded_" + userID + index, state);
                editor.apply();
            }

        }

    }

    /**
     * Passes times as 0, which only matters for "ir" with a nonzero packId, where it ends the key
     * with "_0".
     */
    public static void setSettingValueForScene(Context context, int activationId, int packId, String settingType, Object value){

        setSettingValue(context, activationId, packId, settingType, 0, value);

    }

    /**
     * Stored in the main file, not the challenge file, per user and pack; setChallengeLastChanges
     * writes it.
     */
    public static long getChallengeLastChanges(Context context, int packId){

        SharedPreferences preferences = getPreferences(context);

        String current_user_db = getCurrentUserDb(context);

        if(preferences != null){

            return preferences.getLong("challenge_last_changes_" + current_user_db + '_' + packId, 0);
        }

        return 0;
    }

    /**
     * Written by setLastRunAppTime, which saveSessionTime also calls.
     */
    public static long getLastRunAppTime(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getLong("last_run_app_time", 0) : 0;
    }

    /**
     * Same key shape and default 1 as the filter and order getters.
     */
    public static int getHandsFreePronunciation(Context context, int packId, int activationId){

        String preferenceKey = "pref_hands_free_settings_pronunciation_" + packId + '_' + activationId;

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt(preferenceKey, 1) : 1;
    }

    /**
     * A separate key from the offer string, formed by appending "_session";
     * incrementAdOfferSession keeps it cycling.
     */
    public static int getAdOfferSessionCount(Context context){

        SharedPreferences preferences = getPreferences(context);

        String current_user_db = getCurrentUserDb(context);

        return preferences != null ? preferences.getInt("ad_offer_dashboard_" + current_user_db + "_session", 0) : 0;
    }


    /**
     * Zeroes the per-user temp flower counter, except under the default user db where it does
     * nothing.
     */
    public static void resetFlowersTemp(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                String current_user_db = getCurrentUserDb(context);

                if (!current_user_db.equalsIgnoreCase("languages_user_data.db")) {

                    editor.putInt("flowers_temp_" + current_user_db, 0);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Ids are stored as strings in a set, so duplicate ids collapse and the list order is not
     * kept; getFavoriteGames parses them back and filters some out.
     */
    public static void setFavoriteGames(Context context, String favorite, List<Integer> id){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            Set<String> savedIds = new HashSet<>();

            for(Integer i : id){

                savedIds.add(String.valueOf(i));
            }

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putStringSet("favorite_games_" + favorite, savedIds);
                editor.apply();
            }
        }
    }

    /**
     * Uses AppUtils.getTrueTimeMillis, the same clock isSameDayAsLastSeenTodayTasks uses for
     * "now".
     */
    public static void setLastSeenTodayTasks(Context context) {

        SharedPreferences pref = getPreferences(context);

        if (pref != null) {

            SharedPreferences.Editor editor = pref.edit();

            if(editor != null) {

                editor.putLong("pref_last_seen_today_tasks", AppUtils.getTrueTimeMillis());
                editor.apply();
            }
        }
    }

    /**
     * Takes the time from Calendar.getInstance(), the device clock, while most other timestamps
     * here come from AppUtils.getTrueTimeMillis.
     */
    public static void setPurchasesLastTryTime(Context context) {

        SharedPreferences pref = getPreferences(context);

        if (pref != null) {

            SharedPreferences.Editor editor = pref.edit();

            editor.putLong("purchases_last_try_time",Calendar.getInstance().getTimeInMillis());
            editor.apply();
        }
    }

    /**
     * Passes default_value_key into the activationId slot with pack and times 0, so per-activation
     * types land under that number.
     */
    public static void setSettingValueDefault(Context context, int default_value_key, String preferenceKey, Object value){
       setSettingValue(context, default_value_key, 0, preferenceKey, 0, value);
    }

    /**
     * Empty string when unset; setCountryCode writes it.
     */
    public static String getCountryCode(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getString("pref_country_code", "") : "";
    }

    /**
     * Lives in the challenge file, per pack only.
     */
    public static long getChallengeWordsTime(Context context, int packId){

        SharedPreferences preferences = getChallengePreferences(context);

        return preferences != null ? preferences.getLong("challenge_words_time_" + packId, 0) : 0;
    }

    /**
     * Per pack only, without an activation id, unlike the other hands-free settings; default 1.
     */
    public static int getHandsFreeRepeatCount(Context context, int packId){

        String preferenceKey = "pref_hands_free_settings_repeat_count_" + packId;

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt(preferenceKey, 1) : 1;
    }


    /**
     * Defaults to 1; startNewAppSession resets the stored value to 1.
     */
    public static int getAppSessionIdCount(Context context){

        SharedPreferences preferences = AppPreferences.getPreferences(context);

        return preferences != null ? preferences.getInt("app_session_id_count", 1) : 1;
    }

    /**
     * Zeroes both hint counters in one apply; this method does not check the editor for null as
     * most writers here do.
     */
    public static void resetPurchaseHintCounts(Context context){

        SharedPreferences preferences = AppPreferences.getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            editor.putInt("purchase_hint_inform_1", 0);
            editor.putInt("purchase_hint_inform_2", 0);
            editor.apply();
        }
    }

    /**
     * Uses the favorite name plus "_changed", a different key from the game id set saved under the
     * same favorite; isFavoriteGamesChanged treats an unwritten flag as true.
     */
    public static void setFavoriteGamesChanged(Context context, String favorite, boolean state){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("favorite_games_" + favorite + "_changed", state);
                editor.apply();
            }
        }
    }


    /**
     * getLastVisitedOnboarding reads it with -1 as default.
     */
    public static void setLastVisitedOnboarding(Context context, int formNumber){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("pref_last_visited_onboarding", formNumber);
                editor.apply();
            }
        }

    }

    /**
     * isShowNoSoundPerSession calls this with false right after reading, so the flag is consumed
     * by its first read.
     */
    public static void setShowNoSoundPerSession(Context context, boolean value){
        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("pref_show_no_sound_per_session", value);
                editor.apply();
            }
        }
    }


    /**
     * Both activation and pack are 0, so per-activation types are stored under activation 0.
     */
    public static void setSettingValueGlobal(Context context, String preferenceKey, Object value){
        setSettingValue(context, 0, 0, preferenceKey, 0, value);
    }

    /**
     * Stored in the languages_courses file; setCourseNotified writes the same key.
     */
    public static boolean isCourseNotified(Context context, int activationId, int packId){

        SharedPreferences preferences = getCoursesPreferences(context);

        return preferences != null && preferences.getBoolean("course_notif_" + activationId + '_' + packId, false);
    }

    /**
     * 0 when unset; setLastDbVersion writes it.
     */
    public static int getLastDbVersion(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("last_db_version", 0) : 0;
    }

    /**
     * Default false; setHandsFreeViewed writes it.
     */
    public static boolean isHandsFreeViewed(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("pref_hands_free_viewed", false);
    }

    /**
     * Per user and uid, e.g. "cnl_timestamp_u1.db_abc"; setCnlTimestamp never writes under the
     * default user db, so there this reads 0 unless set some other way.
     */
    public static long getCnlTimestamp(Context context, String uid){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            String current_user_db = getCurrentUserDb(context);

            return preferences.getLong("cnl_timestamp_" + current_user_db + '_' + uid, 0);
        }

        return 0;

    }

    /**
     * Writing null through putString removes the key in SharedPreferences, so getPurchases then
     * returns null for this id.
     */
    public static void clearPurchases(Context context,String purchaseID){

        SharedPreferences preferences = AppPreferences.getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            editor.putString("purchases_" + purchaseID, null);
            editor.apply();
        }
    }

    /**
     * The key joins the current user db and the current stored language id; isFavoritesSync
     * rebuilds it from the current values, so switching language reads a different flag.
     */
    public static void setFavoritesSync(Context context, boolean value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            String current_user_db = getCurrentUserDb(context);

            int activationId = AppUtils.getStoredLanguageId(context);

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                // Example: db "u1.db" and language 4 give "favorites_sync_u1.db_4".
                editor.putBoolean("favorites_sync_" + current_user_db + '_' + activationId, value);
                editor.apply();
            }

        }
    }

    /**
     * isOnboardingAdParam reads this with false as default.
     */
    public static void setOnboardingAdParam(Context context, boolean value){
        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("pref_onboarding_ad_param", value);
                editor.apply();
            }

        }

    }

    /**
     * isPushNotificationAboutTrial reads this with false as default.
     */
    public static void setShowPushNotificationAboutTrial(Context context, boolean value){
        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("pref_show_push_notification_about_trial", value);
                editor.apply();
            }

        }
    }

    /**
     * The user db is appended with no separator, e.g. "referred_total_countu1.db";
     * getReferredTotalCount builds it the same way.
     */
    public static void setReferredTotalCount(Context context, int refAll){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            String current_user_db = getCurrentUserDb(context);

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("referred_total_count" + current_user_db, refAll);
                editor.apply();
            }
        }
    }

    /**
     * Read from the languages_fireBase file, so clearFireBasePreferences resets every pair to
     * false.
     */
    public static boolean isSynchronizationStatus(Context context, int activationId, int packId){

        SharedPreferences preferences = getFireBasePreferences(context);

        return preferences != null && preferences.getBoolean("synchronization_status_" + activationId + '_' + packId, false);
    }

    /**
     * setLastErrorReport stores the current true time here.
     */
    public static long getLastErrorReport(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getLong("last_error_report", 0) : 0;
    }

    /**
     * Default false; setSaveImagesInDevices writes it.
     */
    public static boolean isSaveImagesInDevices(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("pref_save_images_in_devices", false);
    }

    /**
     * Key order is pack first, then user db, e.g. pack 3 gives "shake_offer_index_3_u1.db", the
     * reverse of most per-user keys.
     */
    public static int getShakeOfferIndex(Context context, int packID){

        SharedPreferences preferences = getPreferences(context);

        String current_user_db = getCurrentUserDb(context);

        return preferences != null ? preferences.getInt("shake_offer_index_" + packID + '_' + current_user_db, 0) : 0;
    }

    /**
     * Removes the key, unlike setters that write a value, so getSavedFavorite returns null
     * afterwards.
     */
    public static void removeSavedFavorite(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.remove("saved_favorite");
                editor.apply();
            }
        }
    }


    /**
     * Moves the per-user, per-pack step one up or down and keeps it inside 0 to 5, the six slots
     * of the minutes table in getFindPairsSkipMinutes. Example: step 5 increased gives 6, clamped
     * to 5; step 0 decreased gives -1, clamped to 0.
     */
    public static void updateFindPairsSkipStep(Context context, int packId, boolean increase){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            String current_user_db = getCurrentUserDb(context);

            int currentStep = preferences.getInt("find_pairs_skip_" + current_user_db + '_' + packId + "_step", 0);

            currentStep = increase ? currentStep + 1 : currentStep - 1;

            currentStep = increase ? Math.min(5, currentStep): Math.max(0, currentStep);

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("find_pairs_skip_" + current_user_db + '_' + packId + "_step", currentStep);

                editor.apply();
            }
        }
    }

    /**
     * isOnboardingShowLanguageShort treats an unwritten flag as true.
     */
    public static void setOnboardingShowLanguageShort(Context context, boolean value){
        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("pref_onboarding_show_language_short", value);
                editor.apply();
            }

        }

    }

    /**
     * getShowSurvey reads it with 0 as default.
     */
    public static void setShowSurvey(Context context, int value){
        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("pref_show_survey", value);
                editor.apply();
            }

        }

    }

    /**
     * One counter per type id; resetFreeHintsValues zeroes only types 1 and 2, which are also the
     * ones areFreeHintsApplied checks.
     */
    public static void setFreeHintsValues(Context context, int typeID, int value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putInt("free_hints_values_" + typeID, value);
                editor.apply();
            }
        }
    }

    /**
     * Per user, -1 when unset; setCurrentCourseCode writes the same key.
     */
    public static int getCurrentCourseCode(Context context){

        SharedPreferences preferences = getPreferences(context);

        String current_user_db = getCurrentUserDb(context);

        return preferences != null ? preferences.getInt("current_course_code_" + current_user_db, -1) : -1;

    }



    /**
     * Per pack and not per user, -1 when unset.
     */
    public static int getExceptOrderId(Context context, int packId){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("except_order_id_" + packId, -1) : -1;
    }

    /**
     * -1 when unset; setLastOnboardingScreenOpened writes it.
     */
    public static int getLastOnboardingScreenOpened(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("pref_last_onboarding_screen_opened", -1) : -1;

    }

    /**
     * Holds a day number, as setShakeShowDay stores AppUtils.getCurrentDayNumber(); key order is
     * pack then user db.
     */
    public static int getShakeShowDay(Context context, int packId){

        SharedPreferences preferences = getPreferences(context);

        String current_user_db = getCurrentUserDb(context);

        return preferences != null ? preferences.getInt("shake_show_day_" + packId + '_' + current_user_db, 0) : 0;
    }

    /**
     * incrementShowAdCount also wraps back to 0 by itself after 5.
     */
    public static void resetShowAdCount(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("show_ad_count", 0);

                editor.apply();
            }
        }
    }

    /**
     * Same "find_pairs_skip_<db>_<pack>" prefix as the step counter, with "_timestamp" appended.
     */
    public static void setFindPairsSkipTimestamp(Context context, int packId, long timestamp){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            String current_user_db = getCurrentUserDb(context);

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putLong("find_pairs_skip_" + current_user_db + '_' + packId + "_timestamp", timestamp);

                editor.apply();
            }
        }
    }

    /**
     * getLastPaidSku reads it with 0 as default.
     */
    public static void setLastPaidSku(Context context, int value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("last_paid_sku", value);
                editor.apply();
            }
        }
    }

    /**
     * Overwrites the flag with the given state; there is no matching getter in this class.
     */
    public static void setShowWhatsNewScreen(Context context, boolean state){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("pref_show_whats_new_screen", state);
                editor.apply();
            }

        }

    }

    /**
     * isInfoToolbarTimestampWarning reads this with false as default.
     */
    public static void setInfoToolbarTimestampWarning(Context context, boolean result){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("info_toolbar_timestamp_warning", result);
                editor.apply();
            }
        }

    }


    /**
     * A millisecond timestamp written by startNewAppSession, 0 before the first session.
     */
    public static long getAppSessionId(Context context){

        SharedPreferences preferences = AppPreferences.getPreferences(context);

        return preferences != null ? preferences.getLong("app_session_id", 0) : 0;
    }


    /**
     * Key is "lastOpenedTopic_<a>_<b>"; setLastOpenedTopic fills the same two slots with its
     * packId and packAppId, so both methods must be given the pair in the same order.
     */
    public static int getLastOpenedTopic(Context context, int activationId, int itemId){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("lastOpenedTopic_" + activationId + '_' + itemId, -1) : -1;
    }

    /**
     * setLastPatchFileDownload stores the current true time here.
     */
    public static long getLastPatchFileDownload(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getLong("pref_last_patch_file_download", 0) : 0;
    }

    /**
     * Key order is pack then user db, e.g. "skip_shake_days_3_u1.db".
     */
    public static int getSkipShakeDays(Context context, int packID){

        SharedPreferences preferences = getPreferences(context);

        String current_user_db = getCurrentUserDb(context);

        return preferences != null ? preferences.getInt("skip_shake_days_" + packID + '_' + current_user_db, 0) : 0;
    }

    /**
     * The word is appended directly to the key, so each word has its own counter.
     */
    public static void resetValGeneralSessionCount(Context context, String word){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("val_general_session_count_" + word, 0);
                editor.apply();
            }
        }
    }

    /**
     * Key is "timeStamp_<db>_<activationId>_<gameId>"; getTimeStamp names its arguments
     * differently but builds the same positional key, so the first int fills the first slot in
     * both.
     */
    public static void setTimeStamp(Context context, int activationId, int gameId, long timestamp){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            String current_user_db = getCurrentUserDb(context);

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putLong("timeStamp_" + current_user_db + '_' + activationId + '_' + gameId, timestamp);

                editor.apply();
            }
        }
    }

    /**
     * Writes the fixed constant 2; getAlphabetResourcesVersion defaults to 1, so 1 means this
     * setter never ran.
     */
    public static void setAlphabetResourcesVersion(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putInt("pref_alphabet_resources_version", 2);
                editor.apply();
            }
        }
    }

    /**
     * isSaveSoundsInDevices reads this with false as default.
     */
    public static void setSaveSoundsInDevices(Context context, boolean value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("pref_save_sounds_in_devices", value);
                editor.apply();
            }
        }
    }

    /**
     * One-way flag; wasSendPurchaseState reads it with false as default.
     */
    public static void markSendPurchaseState(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putBoolean("was_send_purchase_state", true);
                editor.apply();
            }
        }
    }


    /**
     * The same name "languages_user_data.db" is returned when no user db was saved and when no
     * Context is given, and other methods compare against it to skip writes for that scope.
     * setCurrentUserDb stores values with ".db" appended, so every per-user key ends with that
     * suffix.
     */
    public static String getCurrentUserDb(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getString("current_user_db", "languages_user_data.db") : "languages_user_data.db";
    }

    /**
     * setInfoToolbarTimestamp writes it with no transformation.
     */
    public static long getInfoToolbarTimestamp(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getLong("info_toolbar_timestamp", 0) : 0;
    }

    /**
     * Holds a stored language id written by setLastSavedCourseForPatch, -1 before that.
     */
    public static int getLastSavedCourseForPatch(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("pref_last_saved_course_for_patch", -1) : -1;

    }

    /**
     * Set once by setTrialDialogShowedTimeIfUnset; 0 means the time was never recorded.
     */
    public static long getTrialDialogShowedTime(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getLong("pref_trial_dialog_showed_time", 0) : 0;
    }

    /**
     * Overwrites the stored URL with an empty value instead of removing the key.
     */
    public static void clearFirebaseMessageActionUrl(Context context){
        AppPreferences.setFirebaseMessageActionUrl(context, "");
    }

    /**
     * Writes the current true time only while the stored value is 0, so the first recorded run
     * time is kept on later calls. getSettingsTimes derives a default hour from this value.
     */
    public static void setFirstRunAppTimeIfUnset(Context context) {

        SharedPreferences pref = getPreferences(context);

        if (pref != null && pref.getLong("first_run_app_time", 0) == 0) {

            SharedPreferences.Editor editor = pref.edit();

            if(editor != null){

                editor.putLong("first_run_app_time", AppUtils.getTrueTimeMillis());

                editor.apply();
            }
        }
    }

    /**
     * isNewAlphabetSoundFull reads it with false as default.
     */
    public static void setNewAlphabetSoundFull(Context context, boolean value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("pref_new_alphabet_sound_full", value);
                editor.apply();
            }
        }
    }

    /**
     * getShareAndEarnDialogCycle reads it with 0 as default.
     */
    public static void setShareAndEarnDialogCycle(Context context, int value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("share_and_earn_dialog_cycle", value);
                editor.apply();
            }
        }
    }

    /**
     * Stores the fixed constant 1818, the same number getWhatsNewBuildNumber uses as its default;
     * any exception raised while writing is swallowed.
     */
    public static void setWhatsNewBuildNumber(Context context){

        try {

            SharedPreferences preferences = getPreferences(context);

            if (preferences != null) {

                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {

                    editor.putInt("whats_new_build_number", 1818);
                    editor.apply();
                }
            }

        }catch (Exception e) {}
    }

    /**
     * Null when no user id was saved; setCurrentUserId writes it.
     */
    public static String getCurrentUserId(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getString("current_user_id", null) : null;
    }

    /**
     * Null when unset; setLastTrackedUserId writes it.
     */
    public static String getLastTrackedUserId(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getString("last_tracked_user_id", null) : null;
    }

    /**
     * True when unset, but false with no Context.
     */
    public static boolean isLevelWarningSession(Context context){

        SharedPreferences preferences = AppPreferences.getPreferences(context);

        if(preferences != null){

            return preferences.getBoolean("pref_level_warning_session", true);

        }else{

            return false;
        }
    }

    /**
     * Single entry point to the main private file; returning null for a null Context is why nearly
     * every method here checks for null before reading or writing.
     */
    public static SharedPreferences getPreferences(Context context){

        return context != null ? context.getSharedPreferences("languages_preferences", Context.MODE_PRIVATE) : null;
    }

    /**
     * Overwrites the token with an empty value rather than removing the key.
     */
    public static void clearFirebaseMessageToken(Context context){
        AppPreferences.setFirebaseMessageToken(context, "");
    }


    /**
     * Writes only in two cases: a positive timestamp over an unset 0, or -1 over a stored positive
     * value. Examples: saved 0 and 500 stores 500; saved 500 and 900 is ignored; saved 500 and -1
     * stores -1; once -1 is saved, neither condition holds and later calls are ignored.
     */
    public static void setFirstOpenAppTimestamp(Context context, long timestamp){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                long savedValue = preferences.getLong("first_open_app_timestamp", 0);

                if ((savedValue == 0 && timestamp > 0) || (savedValue > 0 && timestamp == -1)) {

                    editor.putLong("first_open_app_timestamp", timestamp);
                    editor.apply();
                }
            }
        }
    }

    /**
     * One-way flag; isAudioSpeechDenied reads it with false as default.
     */
    public static void setAudioSpeechDenied(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putBoolean("pref_audio_speech_denied", true);
                editor.apply();
            }
        }
    }

    /**
     * getUserMail reads it back with an empty string as default.
     */
    public static void setUserMail(Context context, String mail){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putString("pref_user_mail", mail);

                editor.apply();
            }
        }
    }

    /**
     * One order id per alphabet id; getWordsOrder reads it with 0 as default.
     */
    public static void setWordsOrder(Context context, int alphabetId, int wordOrderId){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putInt("words_order_" + alphabetId, wordOrderId);
                editor.apply();
            }
        }
    }

    /**
     * Reads the current user's id set and parses each entry as an int; the set's iteration order
     * decides the list order.
     */
    public static List<Integer> getLearnGames(Context context) {

        List<Integer> gamesIds = new ArrayList<>();

        SharedPreferences pref = getPreferences(context);

        if (pref != null) {

            String userDb = getCurrentUserDb(context);

            Set<String> games = pref.getStringSet("learn_games_" + userDb, null);

            if (games != null) {

                for (String g : games) {

                    gamesIds.add(Integer.parseInt(g));
                }
            }
        }


        return gamesIds;
    }

    /**
     * True when unset, false with no Context.
     */
    public static boolean isEndGameLevel(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            return preferences.getBoolean("end_game_level", true);

        }else{

            return false;
        }
    }

    /**
     * True when unset, false with no Context; setLevelWarningShow writes it.
     */
    public static boolean isLevelWarningShow(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            return preferences.getBoolean("pref_level_warning_show", true);

        }else{

            return false;
        }

    }

    /**
     * Separate "languages_challenge" file for the daily word and hint data; null for a null
     * Context.
     */
    public static SharedPreferences getChallengePreferences(Context context){

        return context != null ? context.getSharedPreferences("languages_challenge", Context.MODE_PRIVATE) : null;
    }

    /**
     * Turns next-play off; enableHandsFreePlayNext turns it back on.
     */
    public static void disableHandsFreePlayNext(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("pref_hands_free_play_next", false);
                editor.apply();
            }
        }
    }

    /**
     * A separate key from pref_first_application_start_up; disableFirstApplicationStartUp does not
     * touch it.
     */
    public static void disableFirstApplicationStartUpFirstSession(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("pref_first_application_start_up_first_session", false);
                editor.apply();
            }
        }
    }

    /**
     * One-way flag; isCheckDeviceRam reads it with false as default.
     */
    public static void setCheckDeviceRam(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("pref_check_device_ram", true);
                editor.apply();

            }
        }
    }

    /**
     * isUserLevelsAvailability reads it with false as default.
     */
    public static void setUserLevelsAvailability(Context context, boolean value){

        SharedPreferences preferences = AppPreferences.getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("pref_user_levels_availability", value);
                editor.apply();
            }

        }
    }

    /**
     * Stale whenever the stored per-language time differs from AppUtils.getDefaultTimestamp(); an
     * unset value reads as 0, which counts as stale unless that default is also 0.
     */
    public static boolean isLastStreakTimeStale(Context context) {

        SharedPreferences preferences = getPreferences(context);

        long defaultTimestamp = AppUtils.getDefaultTimestamp();
        long storedTimestamp = preferences != null ? preferences.getLong("last_streak_time_" + AppUtils.getStoredLanguageId(context), 0) : 0;

        return defaultTimestamp != storedTimestamp;
    }

    /**
     * Per pack app id, default false; setDashFirstStart writes it.
     */
    public static boolean isDashFirstStart(Context context, int packAppId) {

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("dash_first_start_" + packAppId, false);
    }


    /**
     * setLifetimeOffer writes it; 0 when unset.
     */
    public static long getLifetimeOffer(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getLong("lifetime_offer", 0) : 0;
    }

    /**
     * The order is the current user's value, then the value saved under the fallback database,
     * then AppUtils.getDefaultCourse. Only a real user reaches the middle step.
     */
    public static int getNativeLanguageCodeOrDefault(Context context){

        SharedPreferences preferences = getPreferences(context);

        int appLanguage = AppUtils.getDefaultCourse(context);

        if(preferences != null) {

            String current_user_db = getCurrentUserDb(context);

            // Example: current db "u1.db" with no value of its own and the default db holding 7
            // gives 7; if neither holds a value the AppUtils.getDefaultCourse result is kept.
            if(!current_user_db.equalsIgnoreCase("languages_user_data.db")){

                appLanguage = preferences.getInt("pref_native_language_code_languages_user_data.db", appLanguage);
            }

            // For the default user db, this reads the same key the skipped step would have read.
            return preferences.getInt("pref_native_language_code_" + current_user_db, appLanguage);
        }

        return appLanguage;
    }

    /**
     * Separate "languages_courses" file holding the course notification flags.
     */
    public static SharedPreferences getCoursesPreferences(Context context){

        return context != null ? context.getSharedPreferences("languages_courses", Context.MODE_PRIVATE) : null;
    }

    public static void disableHandsFreePlayPrev(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("pref_hands_free_play_prev", false);
                editor.apply();
            }
        }
    }

    /**
     * Write-once: the current true time is stored only while the saved value is 0.
     */
    public static void setFirstStartAppTimestamp(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                long timestamp = preferences.getLong("first_start_app_timestamp", 0);

                if (timestamp == 0) {

                    editor.putLong("first_start_app_timestamp", AppUtils.getTrueTimeMillis());
                    editor.apply();
                }
            }
        }
    }

    /**
     * isCleanOldAlphabetData treats an unwritten flag as true, so this call is what turns the
     * cleanup off.
     */
    public static void disableCleanOldAlphabetData(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("pref_clean_old_alphabet_data", false);
                editor.apply();
            }
        }
    }

    /**
     * getUserNormalName reads it back with an empty string as default.
     */
    public static void setUserNormalName(Context context, String name){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putString("pref_user_normal_name", name);
                editor.apply();
            }
        }
    }

    /**
     * Reads through isHandsFreePlayState and writes the opposite; an unset flag reads false, so
     * the first toggle stores true. The read and write are separate steps, not one atomic
     * operation.
     */
    public static void toggleHandsFreePlayState(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                boolean state = isHandsFreePlayState(context);

                editor.putBoolean("pref_hands_free_play_state", !state);
                editor.apply();
            }
        }
    }


    /**
     * Per app id, default false; enableDashTabApp and disableDashTabApp write it.
     */
    public static boolean isDashTabApp(Context context, int appId){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("dash_tab_app_" + appId, false);
    }

    /**
     * setMoreMenuScrollY writes it; 0 when unset.
     */
    public static int getMoreMenuScrollY(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("more_menu_scroll_y", 0) : 0;
    }

    /**
     * -1 when unset; setNativeLanguageGroupsForPhrases writes it.
     */
    public static int getNativeLanguageGroupsForPhrases(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("pref_native_language_groups_created_for_phrases", -1) : -1;
    }


    /**
     * Separate "languages_fireBase" file holding synchronization status flags;
     * clearFireBasePreferences wipes it.
     */
    public static SharedPreferences getFireBasePreferences(Context context){

        return context != null ? context.getSharedPreferences("languages_fireBase", Context.MODE_PRIVATE) : null;
    }

    /**
     * Sets the session flag to true; disableLevelWarningSession sets it back to false.
     */
    public static void setLevelWarningSession(Context context){

        SharedPreferences preferences = AppPreferences.getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("pref_level_warning_session", true);
                editor.apply();
            }
        }
    }

    /**
     * getFlowersSubscriptionPrice reads it, treating 0 as unset.
     */
    public static void setFlowersSubscriptionPrice(Context context, int value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("flowers_subscription_price", value);
                editor.apply();

            }
        }
    }


    /**
     * getCourseLanguageGroupsForPhrases reads it with -1 as default.
     */
    public static void setCourseLanguageGroupsForPhrases(Context context, int value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("pref_course_language_groups_created_for_phrases", value);
                editor.apply();
            }
        }
    }

    /**
     * A null value passed to putString removes the key, so getUserNickName then returns an empty
     * string.
     */
    public static void setUserNickName(Context context, String value){

        if(value != null && value.contains(" ")){

           value.indexOf(" ");

        }

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putString("pref_user_nick_name", value);
                editor.apply();
            }
        }
    }

    /**
     * Stores the current true time; getLastOpenDayBucket reads this key.
     */
    public static void setLastOpenTime(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putLong("pref_last_open_time", AppUtils.getTrueTimeMillis());
                editor.apply();
            }
        }

    }

    /**
     * Measures the gap since the stored open time against AppUtils.DAY_MS. An unset time is 0, so
     * the gap is huge and the result is 3. Example: a last open ten days ago gives 2.
     */
    public static int getLastOpenDayBucket(Context context) {

        SharedPreferences prefs = getPreferences(context);

        long lastOpenTime = prefs.getLong("pref_last_open_time", 0);

        long sinceLastOpenMillis = System.currentTimeMillis() - lastOpenTime;

        if (sinceLastOpenMillis >= 30 * AppUtils.DAY_MS) {

            return 3; // 30 days or more

        } else if (sinceLastOpenMillis >= 7 * AppUtils.DAY_MS) {

            return 2; // 7–30 days
        }

        return 1; // less than 7 days
    }

    /**
     * Falls back to a fixed default product id when no deep link offer was saved or no Context is
     * given.
     */
    public static String getDeepLinkOfferProductId(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getString("deep_link_offer__productId", "com.fel.one.subscription") : "com.fel.one.subscription";
    }


    /**
     * Default false; setNeedResetFreeHints writes it.
     */
    public static boolean isNeedResetFreeHints(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("need_reset_free_hints", false);
    }


    /**
     * -1 when unset; setNativeLanguageGroupsForWords writes it.
     */
    public static int getNativeLanguageGroupsForWords(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("pref_native_language_groups_created_for_words", -1) : -1;

    }

    /**
     * Separate "tutorial_state" file holding tutorial counts, stages and the tutorial_st switch;
     * clearTutorialState wipes it all at once.
     */
    public static SharedPreferences getTutorialPreferences(Context context){

        return context != null ? context.getSharedPreferences("tutorial_state", Context.MODE_PRIVATE) : null;
    }

    /**
     * Resets upload flags for image indexes 1, 2 and 3 only, each with its own apply.
     */
    public static void resetOnboardingImages(Context context, String userID) {

        setProfileImagesUploaded(context, userID, 1, false);
        setProfileImagesUploaded(context, userID, 2, false);
        setProfileImagesUploaded(context, userID, 3, false);
    }


    /**
     * Overwrites the current user's flower count; addFlowers adds to the same key instead.
     */
    public static void setFlowers(Context context, int value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("flowers_" + getCurrentUserDb(context), value);
                editor.apply();
            }
        }
    }

    /**
     * getCourseLanguageGroupsForWords reads it with -1 as default.
     */
    public static void setCourseLanguageGroupsForWords(Context context, int value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("pref_course_language_groups_created_for_words", value);
                editor.apply();
            }
        }
    }


    /**
     * getUserSignInType reads it with 3 as default.
     */
    public static void setUserSignInType(Context context, int signType){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("pref_user_sign_in_type", signType);
                editor.apply();
            }
        }
    }

    /**
     * Null when no deep link offer was saved; setDeepLinkOffer writes it.
     */
    public static String getDeepLinkOfferSku(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getString("deep_link_offer__sku", null) : null;
    }

    /**
     * Default false; setNeedShowGoogleInAppReview writes it.
     */
    public static boolean isNeedShowGoogleInAppReview(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("need_show_google_in_app_review", false);
    }

    /**
     * Empty string when unset; setOnboardingEmailInUse writes it.
     */
    public static String getOnboardingEmailInUse(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getString("pref_onboarding_email_in_use", "") : "";
    }

    /**
     * Separate "languages_user_settings" file holding the "setting_" keys and family members.
     */
    public static SharedPreferences getUserSettingsPreferences(Context context){

        return context != null ? context.getSharedPreferences("languages_user_settings", Context.MODE_PRIVATE) : null;
    }

    /**
     * Clears every key in the tutorial file, including tutorial_st, so after this getTutorialCount
     * reads stored counts again instead of 10.
     */
    public static void clearTutorialState(Context context){

        SharedPreferences preferences = getTutorialPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.clear();
                editor.apply();
            }
        }
    }

    /**
     * The user db is appended with no separator, e.g. "last_flowers_earnedu1.db".
     */
    public static void setLastFlowersEarned(Context context, int value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            String current_user_db = getCurrentUserDb(context);

            if(editor != null){

                editor.putInt("last_flowers_earned" + current_user_db, value);
                editor.apply();
            }
        }
    }

    /**
     * isCoursesDatabaseExists reads this with false as default; onCoursesDatabaseReset sets it
     * true.
     */
    public static void setCoursesDatabaseExists(Context context, boolean exists){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("pref_courses_database_exists", exists);
                editor.apply();
            }
        }
    }

    /**
     * isWordsDatabaseExists reads this with false as default.
     */
    public static void setWordsDatabaseExists(Context context, boolean exists){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("pref_words_database_exists", exists);
                editor.apply();
            }
        }
    }

    /**
     * setDeepLinkOffer writes this with the other deep link fields.
     */
    public static long getDeepLinkOfferTime(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getLong("deep_link_offer__time", 0) : 0;
    }

    /**
     * Empty string when unset; hasNewOnBoardingOffer tests the same key for emptiness.
     */
    public static String getNewOnBoardingOffer(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getString("new_on_boarding_offer", "") : "";
    }

    /**
     * -1 when unset; setOnboardingLanguageLevelValue writes it.
     */
    public static int getOnboardingLanguageLevel(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("pref_onboarding_language_level_value", -1) : -1;
    }


    /**
     * One-way flag set by setUpgradeOldNewAppDialog.
     */
    public static boolean isUpgradeOldNewAppDialog(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("val_dialog_upgrade_old_new_app", false);
    }

    /**
     * Zeroes type ids 1 and 2 only, in one apply; other type ids keep their values.
     */
    public static void resetFreeHintsValues(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("free_hints_values_1", 0);
                editor.putInt("free_hints_values_2", 0);
                editor.apply();
            }
        }
    }

    /**
     * getFlowersTransferCount reads this with 0 as default.
     */
    public static void setFlowersTransferCount(Context context, int value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("flowers_transfer_count", value);
                editor.apply();
            }
        }
    }

    /**
     * Writes the fixed constant 14; getCoursesDatabaseVersion defaults to 1, and
     * onCoursesDatabaseReset calls this after a reset.
     */
    public static void setCoursesDatabaseVersion(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putInt("pref_courses_database_version", 14);
                editor.apply();
            }
        }
    }

    /**
     * Writes the fixed constant 33; getWordsDatabaseVersion defaults to 1.
     */
    public static void setWordsDatabaseVersion(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putInt("pref_words_database_version", 33);
                editor.apply();
            }
        }
    }

    /**
     * Default false; setDeepLinkOnboardingCatched writes it.
     */
    public static boolean isDeepLinkOnboardingCatched(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("deep_link_onboarding_catched", false);


    }

    /**
     * Key order is pack then user db, e.g. "shake_offer_show_index_3_u1.db", the same shape
     * setShakeOfferShowIndex writes.
     */
    public static int getShakeOfferShowIndex(Context context, int packId){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            String userDB = getCurrentUserDb(context);

            return preferences.getInt("shake_offer_show_index_" + packId + '_' + userDB, 0);
        }

        return 0;
    }

    /**
     * -1 when unset; setOnboardingLanguageUserValue writes it.
     */
    public static int getOnboardingLanguageUserValue(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("pref_onboarding_language_user_value", -1) : -1;
    }

    /**
     * Default false; setShowRuleExp writes it.
     */
    public static boolean isShowRuleExp(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("show_rule_exp", false);
    }


    /**
     * Saves the day number, word id and word in one apply so they land together; the keys are per
     * stored language, not per user, and the getters ignore the word once the day number changes.
     */
    public static void setChallengeWord(Context context, int wordId, String word){

        SharedPreferences preferences = getChallengePreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            String key = "challenge_" + AppUtils.getStoredLanguageId(context);

            if(editor != null){

                editor.putInt(key + "_day", AppUtils.getCurrentDayNumber());
                editor.putInt(key + "_worID", wordId);
                editor.putString(key + "_word", word);

                editor.apply();
            }

        }
    }


    /**
     * Stored as a long; no reader for this key appears in this class.
     */
    public static void setTrialOffer(Context context, long offer){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putLong("trial_offer", offer);
                editor.apply();
            }
        }
    }


    /**
     * Writes the fixed constant 17 that isLastPhrasesLevelsDatabaseUpdated compares against.
     */
    public static void setLastPhrasesLevelsDatabaseVersion(Context context){

        SharedPreferences preferences = AppPreferences.getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putInt("pref_last_phrases_levels_database_version", 17);
                editor.apply();
            }
        }

    }


    /**
     * isWordsImagePlacement treats an unwritten flag as true until this stores false.
     */
    public static void clearWordsImagePlacement(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putBoolean("pref_words_image_placement", false);
                editor.apply();
            }
        }

    }


    /**
     * The parameter name is appended with no separator; 1 is the default when unset.
     */
    public static int getDeepLinkParamOnboard(Context context, String param){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("deep_link_param_onboard" + param, 1) : 1;
    }

    /**
     * 0 when unset; setNotificationEarningFbLike writes it.
     */
    public static int getNotificationEarningFbLike(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("pref_notification_earning_fb_like", 0) : 0;
    }

    /**
     * Default false; setOnboardingSkipRegister writes it.
     */
    public static boolean isOnboardingSkipRegister(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("pref_onboarding_skip_register", false);
    }

    /**
     * incrementSkipEndGameAnimation adds one through this getter.
     */
    public static int getSkipEndGameAnimation(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("skip_end_game_animation", 0) : 0;
    }

    /**
     * Saves word id, word and hint together for the current user and language, replacing any
     * earlier hint, so one hint is kept per user and language.
     */
    public static void setChallengeHint(Context context, int itemId, String word, String hint){

        SharedPreferences preferences = getChallengePreferences(context);

        if(preferences != null){

            String current_user_db = getCurrentUserDb(context);

            SharedPreferences.Editor editor = preferences.edit();

            String key = "challenge_" + current_user_db + '_' + AppUtils.getStoredLanguageId(context) + "_hint_";

            if(editor != null){

                editor.putInt(key + "wordID", itemId);
                editor.putString(key + "word", word);
                editor.putString(key + "wordHint", hint);
                editor.apply();
            }
        }
    }

    /**
     * Stores AppUtils.getDefaultTimestamp() per stored language, so isGoalTimeStale reads false
     * until that default value changes.
     */
    public static void setLastGoalTime(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putLong("last_goal_time_" + AppUtils.getStoredLanguageId(context), AppUtils.getDefaultTimestamp());
                editor.apply();
            }
        }
    }

    /**
     * Writes the fixed constant 18 that isLastWordsLevelsDatabaseUpdated compares against.
     */
    public static void setLastWordsLevelsDatabaseVersion(Context context){

        SharedPreferences preferences = AppPreferences.getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putInt("pref_last_words_levels_database_version", 18);
                editor.apply();
            }
        }

    }

    /**
     * The activation id is appended with no separator; isWordsAudioPlacement treats an unwritten
     * id as true.
     */
    public static void clearWordsAudioPlacement(Context context, int activationId){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putBoolean("pref_words_audio_placement" + activationId, false);
                editor.apply();
            }
        }
    }

    /**
     * Reads the flower key of the default user db directly, the same key getFlowers uses when no
     * user db is set; clearFlowersLanguagesUserData zeroes it.
     */
    public static int getFlowersLanguagesUserData(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            return preferences.getInt("flowers_languages_user_data.db", 0);
        }

        return 0;
    }


    /**
     * 0 when unset; setNotificationEarningFbShare writes it.
     */
    public static int getNotificationEarningFbShare(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("pref_notification_earning_fb_share", 0) : 0;
    }

    /**
     * Per pack, default false; setOnboardingTestDataDownloading writes only true.
     */
    public static boolean isOnboardingTestDataDownloading(Context context, int packId){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("pref_onboarding_test_data_downloading_" + packId, false);
    }

    /**
     * incrementStartAppSession adds one to this counter.
     */
    public static int getStartAppSession(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("start_app_session", 0) : 0;

    }

    /**
     * One scroll position per activation id; getGamesScrollY reads it with 0 as default.
     */
    public static void setGamesScrollY(Context context, int activationId, int y){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putInt("games_scroll_y_" + activationId, y);
                editor.apply();
            }
        }
    }

    /**
     * Adds to the stored per-user, per-year counter, e.g. stored 3 plus 2 gives 5. Nothing happens
     * under the default user db, and a negative argument is added without clamping.
     */
    public static void addHintsTemp(Context context, int year, int hints){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                String current_user_db = getCurrentUserDb(context);

                if (!current_user_db.equalsIgnoreCase("languages_user_data.db")) {

                    hints += preferences.getInt("hints_temp_" + current_user_db + '_' + year, 0);

                    editor.putInt("hints_temp_" + current_user_db + '_' + year, hints);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Overwritten with an empty value by clearFirebaseMessageActionUrl;
     * getFirebaseMessageActionUrl reads it.
     */
    public static void setFirebaseMessageActionUrl(Context context, String messageUrl){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putString("firebase_message_action_url", messageUrl);
                editor.apply();
            }
        }
    }

    /**
     * isPurchaseEnd reads this with false as default.
     */
    public static void setPurchaseEnd(Context context, boolean value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putBoolean("purchase_end", value);
                editor.apply();
            }
        }
    }

    /**
     * A negative stored value counts as 0 before adding, e.g. stored -4 plus 3 stores 3; the sum
     * itself is not clamped. Nothing is written under the default user db.
     */
    public static void addBeesTemp(Context context, int packId, int activationId, int bees){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                String current_user_db = getCurrentUserDb(context);

                if (!current_user_db.equalsIgnoreCase("languages_user_data.db")) {

                    bees += Math.max(0, preferences.getInt("bees_temp_" + current_user_db + '_' + packId + '_' + activationId, 0));

                    editor.putInt("bees_temp_" + current_user_db + '_' + packId + '_' + activationId, bees);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Default false; setDialogPriorityState writes it.
     */
    public static boolean isDialogPriorityState(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("dialog_priority_state", false);
    }


    /**
     * 0 when unset; setNotificationEarningInsFollow writes it.
     */
    public static int getNotificationEarningInsFollow(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("pref_notification_earning_ins_follow", 0) : 0;
    }

    /**
     * Default false; setPhrasesDatabaseExists writes it.
     */
    public static boolean isPhrasesDatabaseExists(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("pref_phrases_database_exists", false);
    }

    /**
     * Reads the integer setOneSignalOffer stored under the same name suffix, 0 when unset.
     */
    public static int getOneSignalValue(Context context, String nameKey){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("one_signal_" + nameKey, 0) : 0;

    }

    /**
     * Per user, e.g. "guest_count_u1.db"; getGuestCount reads the same key.
     */
    public static void setGuestCount(Context context, int value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("guest_count_" + getCurrentUserDb(context), value);
                editor.apply();
            }
        }
    }


    /**
     * isHotOfferEnabled reads this with true as default; setHotOffer(0) also calls this with
     * false.
     */
    public static void setHotOfferState(Context context, boolean value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("hot_offer_state", value);
                editor.apply();

            }
        }

    }


    /**
     * Overwritten with an empty value by clearFirebaseMessageToken.
     */
    public static void setFirebaseMessageToken(Context context, String token){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putString("firebase_message_token", token);
                editor.apply();
            }
        }
    }

    /**
     * The key is "purchases_" plus the caller's key; clearPurchases removes it and getPurchases
     * reads it.
     */
    public static void setPurchases(Context context, String key, String value){

        SharedPreferences preferences = AppPreferences.getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            editor.putString("purchases_" + key, value);
            editor.apply();
        }
    }


    /**
     * Counts up and wraps: stored values up to 4 move up by one and anything from 5 on goes back
     * to 0, giving 0, 1, 2, 3, 4, 5, 0.
     */
    public static void incrementShowAdCount(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            int adCount = preferences.getInt("show_ad_count", 0);

            adCount = adCount <= 4 ? adCount + 1 : 0;

            if(editor != null){

                editor.putInt("show_ad_count", adCount);
                editor.apply();

            }
        }
    }


    /**
     * 0 when unset; incrementShowAdCount and resetShowAdCount write it.
     */
    public static int getShowAdCount(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("show_ad_count", 0) : 0;
    }

    /**
     * Returns {hour slot, minute slot} from the current user's "t" keys. If either is -1, it reads
     * the default user db's pair and, when both are present there, copies them into the current
     * settings through GameSettings2.setTiers. Otherwise it takes the hour of the first run time
     * in AppUtils.getDefaultCalendar() with minute 0, e.g. a first run at 14:37 gives {14, 0}.
     */
    public static int[] getSettingsTimes(Context context, int activationId){

        int[] tiers = new int[2];

        SharedPreferences preferences = getUserSettingsPreferences(context);

        if(preferences != null) {

            String current_user_db = getCurrentUserDb(context);

            tiers[0] = preferences.getInt("setting_" + current_user_db + '_' + activationId + "_t_h", -1);
            tiers[1] = preferences.getInt("setting_" + current_user_db + '_' + activationId + "_t_m", -1);

        }

        if(tiers[0] == -1 || tiers[1] == -1){

            tiers[0] = preferences.getInt("setting_languages_user_data.db_" + activationId + "_t_h", -1);
            tiers[1] = preferences.getInt("setting_languages_user_data.db_" + activationId + "_t_m", -1);

            if (tiers[0] != -1 && tiers[1] != -1) {

                new GameSettings2().setTiers(context, tiers);

            } else {

                // first_run_app_time is 0 when setFirstRunAppTimeIfUnset never ran, and the hour
                // then comes from time 0 in that calendar's zone.
                long time = getFirstRunAppTime(context);

                Calendar cal = AppUtils.getDefaultCalendar();

                cal.setTimeInMillis(time);

                tiers[0] = cal.get(Calendar.HOUR_OF_DAY);
                tiers[1] = 0;
            }
        }

        return tiers;
    }

    /**
     * Returns 1 when unset, the value setPhrasesDatabaseVersion never writes.
     */
    public static int getPhrasesDatabaseVersion(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("pref_phrases_database_version", 1) : 1;
    }

    /**
     * setSurveyLastShowTime stores the current true time here.
     */
    public static long getSurveyLastShowTime(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getLong("survey_last_show_time", 0) : 0;

    }

    /**
     * getMoreMenuScrollY reads it back with 0 as default.
     */
    public static void setMoreMenuScrollY(Context context, int value){
        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("more_menu_scroll_y", value);
                editor.apply();
            }
        }
    }

    /**
     * Stores the offer value and, when the value is 0, also switches hot_offer_state off in a
     * second write.
     */
    public static void setHotOffer(Context context, long value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putLong("hot_offer", value);
                editor.apply();

            }
        }


        if(value == 0){
            setHotOfferState(context, false);
        }
    }

    /**
     * Turns the first start-up flag off; nothing in this class sets it back to true.
     */
    public static void disableFirstApplicationStartUp(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("pref_first_application_start_up", false);
                editor.apply();
            }
        }
    }

    /**
     * One-way global flag; setRateAppStateFor keeps a separate flag per game id.
     */
    public static void setRateAppState(Context context){
        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("rate_app_state", true);
                editor.apply();
            }
        }

    }


    /**
     * Adds to the current user's count and floors the result at 0, e.g. stored 5 plus -8 stores 0.
     * Unlike the temp adders, this also runs under the default user db.
     */
    public static void addFlowers(Context context, int flowers){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                String current_user_db = getCurrentUserDb(context);

                flowers += preferences.getInt("flowers_" + current_user_db, 0);

                editor.putInt("flowers_" + current_user_db, flowers >= 0 ? flowers : 0);

                editor.apply();
            }
        }
    }

    /**
     * True when unset, false with no Context.
     */
    public static boolean isEndGameFavorite(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            return preferences.getBoolean("end_game_favorite", true);
        }

        return false;
    }

    /**
     * Builds "offer_text_id" plus the user db with no separator, the key setOfferTextId writes.
     */
    public static int getOfferTextId(Context context){

        SharedPreferences preferences = getPreferences(context);

        String userDB = getCurrentUserDb(context);

        return preferences != null ? preferences.getInt("offer_text_id" + userDB, 0) : 0;
    }

    /**
     * True until clearPhrasesImagePlacement writes false.
     */
    public static boolean isPhrasesImagePlacement(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("pref_phrases_image_placement", true);
    }


    /**
     * 1 when unset; setTextFontDimension writes it.
     */
    public static int getTextFontDimension(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("text_font_dimension", 1) : 1;
    }


    /**
     * Key is "rate_app_earning-<activation>-<game>" with hyphens; getRateAppEarningTotal sums game
     * ids 0 to 3 for one activation.
     */
    public static void setRateAppEarning(Context context, int activationId, int gameId, int result){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putInt("rate_app_earning-" + activationId + '-' + gameId, result);
                editor.apply();
            }
        }
    }


    /**
     * One-way flag; isIntegrityCheckCompleted reads it.
     */
    public static void setIntegrityCheckCompleted(Context context){

        SharedPreferences pref = getPreferences(context);

        if(pref != null){

            SharedPreferences.Editor editor = pref.edit();

            if(editor != null){

                editor.putBoolean("integrity_check_completed", true);
                editor.apply();
            }
        }
    }


    /**
     * getHandsFreeHidden reads this with 0 as default.
     */
    public static void setHandsFreeHidden(Context context, int state){

        SharedPreferences pref = getPreferences(context);

        if(pref != null){

            SharedPreferences.Editor editor = pref.edit();

            if(editor != null){

                editor.putInt("pref_hands_free_hidden", state);
                editor.apply();
            }
        }
    }

    /**
     * Per game id, e.g. "rate_app_state_3"; only true is ever written here.
     */
    public static void setRateAppStateFor(Context context, int gameId){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("rate_app_state_" + gameId, true);
                editor.apply();
            }
        }
    }

    /**
     * Adds to the current user's temp flower counter, treating a negative stored value as 0, e.g.
     * stored -2 plus 5 stores 5; nothing is written under the default user db.
     */
    public static void addFlowersTemp(Context context, int result){

        SharedPreferences pref = getPreferences(context);

        if(pref != null){

            SharedPreferences.Editor editor = pref.edit();

            if(editor != null){

                String current_user_db = getCurrentUserDb(context);

                if(!current_user_db.equalsIgnoreCase("languages_user_data.db")){

                    result += Math.max(0, pref.getInt("flowers_temp_" + current_user_db, 0));

                    editor.putInt("flowers_temp_" + current_user_db, result);
                    editor.apply();
                }

            }
        }
    }

    /**
     * Returns the long setEndGameRate stored, 0 when unset.
     */
    public static long getEndGameRate(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getLong("end_game_rate", 0) : 0;
    }

    /**
     * 0 when unset; setOneSignalTimestamp writes it.
     */
    public static long getOneSignalTimestamp(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getLong("one_signal_timeStamp", 0) : 0;
    }

    /**
     * True for a level until clearPhrasesAudioPlacement writes false for it.
     */
    public static boolean isPhrasesAudioPlacement(Context context, int level){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("pref_phrases_audio_placement" + level, true);
    }


    /**
     * 0 when unset; setFlowersTransferCountTransferred writes it.
     */
    public static int getFlowersTransferCountTransferred(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("flowers_transfer_count_transferred", 0) : 0;

    }

    /**
     * Records AppUtils.getCurrentDayNumber() for this pack and user; getShakeShowDay reads it.
     */
    public static void setShakeShowDay(Context context, int packId){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            String current_user_db = getCurrentUserDb(context);

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("shake_show_day_" + packId + '_' + current_user_db, AppUtils.getCurrentDayNumber());
                editor.apply();
            }
        }
    }

    /**
     * getIntegrityCheckResult reads this with an empty string as default.
     */
    public static void setIntegrityCheckResult(Context context, String result){

        SharedPreferences pref = getPreferences(context);

        if(pref != null){

            SharedPreferences.Editor editor = pref.edit();

            if(editor != null){

                editor.putString("integrity_check_result", result);
                editor.apply();
            }
        }
    }

    /**
     * Turns next-play on; disableHandsFreePlayNext turns it off.
     */
    public static void enableHandsFreePlayNext(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putBoolean("pref_hands_free_play_next", true);
                editor.apply();
            }
        }
    }


    /**
     * getReferUserId returns "not_referred" until this has stored a value.
     */
    public static void setReferUserId(Context context, String referUserId){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putString("refer_user_id", referUserId);
                editor.apply();
            }
        }

    }

    /**
     * Adds counts[0] and counts[1] to the two stored counters in one apply, e.g. stored {2, 1}
     * plus {1, 3} gives {3, 4}; counts needs at least two slots.
     */
    public static void addPurchaseHintCounts(Context context, int[] counts){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            int[] totals = {preferences.getInt("purchase_hint_inform_1", 0) + counts[0],
                    preferences.getInt("purchase_hint_inform_2", 0) + counts[1]};

            SharedPreferences.Editor editor = preferences.edit();

            editor.putInt("purchase_hint_inform_1", totals[0]);
            editor.putInt("purchase_hint_inform_2", totals[1]);

            editor.apply();
        }
    }

    /**
     * Empty string when unset; setFamilySubscriptionOfferId writes it.
     */
    public static String getFamilySubscriptionOfferId(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getString("family_subscription_offer_id", "") : "";
    }


    /**
     * Reads the per-user "setting_<db>_kb" key from the user settings file, without an activation
     * id.
     */
    public static int getKeyboardCount(Context context){

        SharedPreferences preferences = getUserSettingsPreferences(context);

        if(preferences != null){

            String current_user_db = getCurrentUserDb(context);

            return preferences.getInt("setting_" + current_user_db + "_kb", 0);
        }

        return 0;
    }


    /**
     * -1 when unset; setPlacementLevelReady writes it.
     */
    public static int getPlacementLevelReady(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("pref_placement_level_ready", -1) : -1;

    }


    /**
     * Scene 4 reports shown regardless of storage. For other scenes the stored flag is read with a
     * default of true for scene 2 only, e.g. an unwritten scene 2 reads true and an unwritten
     * scene 1 reads false; with no Context the same per-scene default applies.
     */
    public static boolean isTutorialSceneShown(Context context, int scene){

        if(scene == 4){

            return true;
        }

        SharedPreferences pref = getPreferences(context);

        if(pref != null){

            return pref.getBoolean("tutorial_scene_" + scene, scene == 2);

        }else{

            return scene == 2;
        }
    }

    /**
     * Per-user long under "val_20k_time_" plus the user db; getValTimeStamp reads it.
     */
    public static void setValTimeStamp(Context context, long timeStamp){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            String current_user_db = getCurrentUserDb(context);

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putLong("val_20k_time_" + current_user_db, timeStamp);

                editor.apply();
            }
        }


    }


    /**
     * Overwrites the flag; there is no getter for this key in this class.
     */
    public static void setInviteAndEarnTop(Context context, boolean value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("invite_and_earn_top", value);
                editor.apply();
            }
        }
    }


    /**
     * Turns previous-play on; disableHandsFreePlayPrev turns it off.
     */
    public static void enableHandsFreePlayPrev(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putBoolean("pref_hands_free_play_prev", true);
                editor.apply();
            }
        }
    }

    /**
     * Saves JSON under "remote_config_json_" plus type; getRemoteConfigJson reads it by passing
     * the same string.
     */
    public static void setRemoteConfigJson(Context c, String type, String json) {
        SharedPreferences p = getPreferences(c);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) { e.putString("remote_config_json_" + type, json); e.apply(); }
        }
    }

    /**
     * A stored count of 3 or more restarts at 0 before the increment, so the values cycle 1, 2, 3,
     * 1. Example: stored 3 becomes 0 and 1 is written; stored 0 writes 1.
     */
    public static void incrementAdOfferSession(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            String current_user_db = getCurrentUserDb(context);

            SharedPreferences.Editor editor = preferences.edit();

            int adOfferSessionCount = getAdOfferSessionCount(context);

            adOfferSessionCount = adOfferSessionCount >= 3 ? 0 : adOfferSessionCount;

            if(editor != null){

                editor.putInt("ad_offer_dashboard_" + current_user_db + "_session", ++adOfferSessionCount);

                editor.apply();
            }
        }
    }

    /**
     * Reads from languages_user_settings, null when unset or with no Context.
     */
    public static String getFamilyMembers(Context context, String userId){

        SharedPreferences preferences = getUserSettingsPreferences(context);

        return preferences != null ? preferences.getString("family_members" + userId, null) : null;
    }

    /**
     * Default false; setOldProgressDialogShown only writes true.
     */
    public static boolean isOldProgressDialog(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("old_progress_dialog", false);
    }


    /**
     * Builds the same unseparated key as setProfileImagesUploaded.
     */
    public static boolean isProfileImagesUploaded(Context context, String userID, int index){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("pref_profile_images_uploaded_" + userID + index, false);
    }


    /**
     * Returns 10 when tutorial_st has been set false by disableTutorials or when no file is
     * available; otherwise the stored count, 0 when unset.
     */
    public static int getTutorialCount(Context context, int tutorialType, int gamePackId){

        SharedPreferences preferences = getTutorialPreferences(context);

        return preferences != null && preferences.getBoolean("tutorial_st", true) ? preferences.getInt("tutorial_" + tutorialType + '_' + gamePackId, 0) : 10;
    }


    /**
     * The key is the revert-trial start key with "_state" appended; isRevertTrialStateOn reads it
     * with true as default.
     */
    public static void setRevertTrialState(Context context, boolean state){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            String current_user_db = getCurrentUserDb(context);

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("revert_trial_start_day_" + current_user_db + '_' + "state", state);
                editor.apply();
            }

        }


    }

    /**
     * isEndGameInviteSession reads this with true as default.
     */
    public static void setEndGameInviteSession(Context context, boolean state){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("end_game_invite_session", state);
                editor.apply();
            }
        }
    }

    /**
     * Sets the play state directly; toggleHandsFreePlayState flips the same key.
     */
    public static void setHandsFreePlayState(Context context, boolean state){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putBoolean("pref_hands_free_play_state", state);
                editor.apply();
            }
        }
    }

    /**
     * getRemoveAccountUid reads this with an empty string as default.
     */
    public static void setRemoveAccountUid(Context context, String uid){

        SharedPreferences pref = getPreferences(context);

        if(pref != null){

            SharedPreferences.Editor editor = pref.edit();

            if(editor != null){

                editor.putString("remove_account_uid", uid);
                editor.apply();
            }
        }
    }

    /**
     * Reads the counter and writes it plus one, e.g. 4 becomes 5; the read and write are separate
     * steps.
     */
    public static void incrementStartAppSession(Context context){

        SharedPreferences pref = getPreferences(context);

        if(pref != null){

            SharedPreferences.Editor editor = pref.edit();

            int session_count = pref.getInt("start_app_session", 0);

            if(editor != null){

                editor.putInt("start_app_session", ++session_count);
                editor.apply();
            }
        }
    }


    /**
     * 0 when unset; setFamilyOffer writes it.
     */
    public static long getFamilyOffer(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getLong("family_offer", 0) : 0;
    }


    /**
     * Default false; setConsentScreenShow writes it.
     */
    public static boolean isConsentScreenShow(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("pref_consent_screen_show", false);

    }


    /**
     * Returns a boxed Long; 0 when unset or with no Context.
     */
    public static Long getPurchasesLastTryTime(Context context) {

        SharedPreferences pref = getPreferences(context);

        return pref != null ? pref.getLong("purchases_last_try_time", 0) : 0;
    }

    /**
     * Per user and alphabet, e.g. "alphabet_migrated_u1.db_2"; only true is ever written.
     */
    public static void markAlphabetMigrated(Context context, int alphabetId){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            String current_user_db = getCurrentUserDb(context);

            if(editor != null){

                editor.putBoolean("alphabet_migrated_" + current_user_db + '_' + alphabetId, true);
                editor.apply();
            }
        }
    }

    /**
     * isEndGameInvite reads it with true as default.
     */
    public static void setEndGameInvite(Context context, boolean state){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("end_game_invite", state);
                editor.apply();
            }
        }
    }


    /**
     * The key carries "pause_repeat_loop"; isHandsFreeSettingsPauseRepeatLoop reads it.
     */
    public static void setHandsFreeRepeatLoop(Context context, boolean state){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("pref_hands_free_settings_pause_repeat_loop", state);
                editor.apply();
            }
        }
    }


    /**
     * Per user; getRevertTrialStartDay reads the same key.
     */
    public static void setRevertTrialStartDay(Context context, long timeStamp){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            String current_user_db = getCurrentUserDb(context);

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putLong("revert_trial_start_day_" + current_user_db, timeStamp);
                editor.apply();
            }
        }
    }


    /**
     * Copies the stored set into a new HashSet before adding, so the instance returned by
     * getStringSet is left unchanged and the editor receives a new set. Adding an id already
     * present leaves the set as it was.
     */
    public static void addUserPurchase(Context context, String skuDetail){

        SharedPreferences pref = getPreferences(context);

        if(pref != null){

            SharedPreferences.Editor editor = pref.edit();

            Set<String> finalSkuDetailSet = pref.getStringSet("all_user_purchases", null);

            Set<String> set = new HashSet<>();

            if(finalSkuDetailSet != null) {

                set.addAll(finalSkuDetailSet);
            }

            set.add(skuDetail);

            if(editor != null) {

                editor.putStringSet("all_user_purchases", set);
                editor.apply();
            }
        }

    }

    /**
     * Per user and activation, 0 when unset.
     */
    public static long getFavoritesLastChanges(Context context, int activationId){

        SharedPreferences preferences = getPreferences(context);

        String current_user_db = getCurrentUserDb(context);

        return preferences != null ? preferences.getLong("favorites_last_changes_" + current_user_db + '_' + activationId, 0) : 0;
    }


    /**
     * Builds the same hyphenated key as setConsentSettings.
     */
    public static boolean isConsentSettings(Context context, int country){

        SharedPreferences pref = getPreferences(context);

        return pref != null && pref.getBoolean("pref_consent_settings-" + country, false);

    }


    /**
     * Read-and-clear: returns the flag (true when unset or with no Context) and then stores false,
     * so later calls return false until setShowNoSoundPerSession(true) runs again.
     */
    public static boolean isShowNoSoundPerSession(Context context){

        SharedPreferences preferences = getPreferences(context);

        boolean value = preferences == null || preferences.getBoolean("pref_show_no_sound_per_session", true);

        setShowNoSoundPerSession(context, false);

        return value;
    }

    /**
     * Default false; setNeedUploadOldAppData writes it.
     */
    public static boolean isNeedToUploadOldAppData(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("need_to_upload_old_app_data", false);

    }

    /**
     * isAnimationsEnabled reads this key and also checks for a test build.
     */
    public static void setAppAnimations(Context context, boolean value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("app_animations_state", value);
                editor.apply();
            }
        }
    }

    /**
     * getLastApp reads this with 2 as default.
     */
    public static void setLastApp(Context context, int value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("last_app", value);
                editor.apply();
            }
        }
    }


    /**
     * Same key shape as getHandsFreeFilter, per pack and activation.
     */
    public static void setHandsFreeFilter(Context context, int packId, int activationId, int value){

        String preferenceKey = "pref_hands_free_settings_filter_" + packId + '_' + activationId;

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putInt(preferenceKey, value);
                editor.apply();
            }
        }
    }

    /**
     * getReviewLastApp reads it with 0 as default.
     */
    public static void setReviewLastApp(Context context, int value){
        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("review_last_app", value);
                editor.apply();
            }
        }
    }


    /**
     * Same copy-then-add pattern as addUserPurchase but into "all_user_purchases_order", a set
     * isNotPurchased and isProductPurchased do not read; a null sku is ignored.
     */
    public static void addUserPurchaseOrder(Context context, String sku){

        if(sku != null) {

            SharedPreferences preferences = getPreferences(context);

            if (preferences != null) {

                SharedPreferences.Editor editor = preferences.edit();

                Set<String> finalSkuSet = preferences.getStringSet("all_user_purchases_order", null);

                Set<String> set = new HashSet<>();

                if(finalSkuSet != null) {

                    set.addAll(finalSkuSet);
                }

                set.add(sku);

                if(editor != null) {

                    editor.putStringSet("all_user_purchases_order", set);
                    editor.apply();
                }
            }
        }


    }

    /**
     * Per user; true when unset, false with no Context.
     */
    public static boolean isFavoriteChooseGamesScreen(Context context){

        SharedPreferences preferences = getPreferences(context);

        String current_user_db = getCurrentUserDb(context);

        if(preferences != null){

            return preferences.getBoolean("favorite_choose_games_screen_" + current_user_db, true);
        }

        return false;
    }


    /**
     * Default false; setHandsFreeSettingStart writes it.
     */
    public static boolean isHandsFreeSettingStart(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("pref_hands_free_setting_start", false);
    }


    /**
     * Default false; setShowPushNotificationAboutTrial writes it.
     */
    public static boolean isPushNotificationAboutTrial(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("pref_show_push_notification_about_trial", false);
    }

    /**
     * Per user; false when unset or with no Context.
     */
    public static boolean isUserAccess(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            return preferences.getBoolean("user_access_" + getCurrentUserDb(context), false);
        }

        return false;
    }

    /**
     * getAppearanceState reads it with -1 as default.
     */
    public static void setAppearanceState(Context context, int value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("appearance_state", value);
                editor.apply();
            }
        }
    }


    /**
     * Stores the current true time; saveSessionTime calls this after recording the session start.
     */
    public static void setLastRunAppTime(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putLong("last_run_app_time", AppUtils.getTrueTimeMillis());

                editor.apply();
            }
        }

    }

    /**
     * Same key shape as getHandsFreeOrder, per pack and activation.
     */
    public static void setHandsFreeOrder(Context context, int packId, int activationId, int value){

        String preferenceKey = "pref_hands_free_settings_order_" + packId + '_' + activationId;

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putInt(preferenceKey, value);
                editor.apply();
            }
        }
    }

    /**
     * getSavedFavorite reads it; removeSavedFavorite deletes the key.
     */
    public static void setSavedFavorite(Context context, String favorite){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putString("saved_favorite", favorite);
                editor.apply();
            }
        }
    }


    /**
     * Adds refCount to the stored per-user total, e.g. stored 3 plus 2 gives 5; the key has no
     * separator before the user db.
     */
    public static void incrementReferredCount(Context context, int refCount){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            String current_user_db = getCurrentUserDb(context);

            int oldCount = preferences.getInt("referred_count" + current_user_db, 0);

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("referred_count" + current_user_db, oldCount + refCount);
                editor.apply();
            }
        }
    }

    /**
     * Parses the stored ids and drops some: when AppUtils.isSimilarLanguage is true, ids 209 and
     * 304 are skipped; when the per-user "dm" setting reads 1, ids that AppUtils.isSpecialItem
     * rejects are skipped. With neither rule active every stored id is returned.
     */
    public static List<Integer> getFavoriteGames(Context context, String favorite){

        List<Integer> ids = new ArrayList<>();

        SharedPreferences pref = getPreferences(context);

        if(pref != null){

            Set<String> preIds = pref.getStringSet("favorite_games_" + favorite, null);

            if(preIds != null) {

                boolean similiarLanguage = AppUtils.isSimilarLanguage(context);

                // Activation 0 is passed, but "dm" goes through the default branch of
                // getSettingValue, which ignores the activation id.
                int dailyMission = getSettingValue(context, 0, "dm");

                for (String id: preIds) {

                    int gameId = Integer.parseInt(id);

                    if((similiarLanguage && (gameId == 209 || gameId == 304)) || (dailyMission == 1 && !AppUtils.isSpecialItem(gameId))){

                        continue;
                    }

                    ids.add(gameId);
                }
            }
        }

        return ids;
    }


    /**
     * -1 when unset; setHardPayValue writes it.
     */
    public static int getHardPayValue(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("pref_hard_pay_value", -1) : -1;
    }


    /**
     * 0 when unset or with no Context; setShowSurvey writes it.
     */
    public static int getShowSurvey(Context context) {

        SharedPreferences preferences = getPreferences(context);

        if (preferences != null) {

            return preferences.getInt("pref_show_survey", 0);
        }

        return 0;

    }

    /**
     * 0 when unset or with no Context; setUserAge writes it.
     */
    public static int getUserAge(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            return preferences.getInt("user_age", 0);
        }

        return 0;
    }


    /**
     * Writes getAppSessionCount plus one, e.g. 9 becomes 10; the read and write are separate
     * steps.
     */
    public static void incrementAppSessionCount(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("app_session_count", getAppSessionCount(context) + 1);
                editor.apply();
            }
        }
    }

    /**
     * Lives in the challenge file, per pack; getChallengeWordsTime reads it.
     */
    public static void setChallengeWordsTime(Context context, int packId, long timeStamp){

        SharedPreferences preferences = getChallengePreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putLong("challenge_words_time_" + packId, timeStamp);
                editor.apply();
            }
        }
    }


    /**
     * Stored as a float per pack and activation; getHandsFreePause reads it with 2 as default.
     */
    public static void setHandsFreePause(Context context, int packId, int activationId, float value){

        String preferenceKey = "pref_hands_free_settings_pause_" + packId + '_' + activationId;

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putFloat(preferenceKey, value);
                editor.apply();
            }
        }
    }

    /**
     * Converts each id with String.valueOf into a set, so duplicates collapse; getScreenViewList
     * parses the strings back.
     */
    public static void setScreenViewList(Context context, List<Integer> value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            Set<String> set = new HashSet<>();

            for(int i = 0; i < value.size(); i++){

                set.add(String.valueOf(value.get(i)));
            }

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putStringSet("screen_view_list", set);
                editor.apply();
            }
        }
    }

    /**
     * Converts both the last-seen time and the current true time to dates in the device's default
     * zone and compares the dates. An unset value reads as -1, which lands at the epoch start and
     * never matches today.
     */
    public static boolean isSameDayAsLastSeenTodayTasks(Context context) {

        Instant lastSeenInstant = Instant.ofEpochMilli(getLastSeenTodayTasks(context));

        LocalDate lastSeenDate = lastSeenInstant.atZone(ZoneId.systemDefault()).toLocalDate();

        Instant nowInstant = Instant.ofEpochMilli(AppUtils.getTrueTimeMillis());

        LocalDate today = nowInstant.atZone(ZoneId.systemDefault()).toLocalDate();

        return lastSeenDate.equals(today);
    }



    /**
     * True when unset; setFavoriteGamesChanged writes it per favorite name.
     */
    public static boolean isFavoriteGamesChanged(Context context, String favorite){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("favorite_games_" + favorite + "_changed", true);
    }

    /**
     * Returns -1 when setLastSeenTodayTasks never ran; the result is boxed as Long.
     */
    public static Long getLastSeenTodayTasks(Context context){

        SharedPreferences pref = getPreferences(context);

        return pref.getLong("pref_last_seen_today_tasks", -1);

    }


    /**
     * Default false; setSaveSoundsInDevices writes it.
     */
    public static boolean isSaveSoundsInDevices(Context context){

        SharedPreferences prf = getPreferences(context);

        return prf != null && prf.getBoolean("pref_save_sounds_in_devices", false);

    }


    /**
     * Reads the "UserPreferences" file rather than the main file; false when unset or with no
     * Context.
     */
    public static boolean isUserApplyTagForChildren(Context context){

        if(context != null){

            SharedPreferences sharedPreferences = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);

            return sharedPreferences != null && sharedPreferences.getBoolean("user_apply_tag_for_children", false);

        }else{

            return false;
        }
    }

    /**
     * getAvailableResource reads the same unscoped key.
     */
    public static void setAvailableResource(Context context, String availableName, int value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("available_resource_" + availableName, value);
                editor.apply();
            }
        }
    }

    /**
     * getLastDbVersion reads it with 0 as default.
     */
    public static void setLastDbVersion(Context context, int version){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putInt("last_db_version", version);
                editor.apply();
            }
        }
    }

    /**
     * Same key shape as getHandsFreePronunciation.
     */
    public static void setHandsFreePronunciation(Context context, int packId, int activationId, int value){

        String preferenceKey = "pref_hands_free_settings_pronunciation_" + packId + '_' + activationId;

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {

                editor.putInt(preferenceKey, value);
                editor.apply();
            }
        }
    }

    /**
     * isScreenState reads this with false as default.
     */
    public static void setScreenState(Context context, boolean state){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("screen_state", state);

                editor.apply();

            }

        }

    }

    /**
     * Wipes the whole languages_fireBase file, so every synchronization status reads false
     * afterwards.
     */
    public static void clearFireBasePreferences(Context context){

        SharedPreferences preferences = getFireBasePreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.clear();
                editor.apply();
            }
        }
    }

    /**
     * Builds the key from the user db and stored language id current at call time, matching
     * setFavoritesSync only for that same pair.
     */
    public static boolean isFavoritesSync(Context context){

        SharedPreferences preferences = getPreferences(context);

        String current_user_db = getCurrentUserDb(context);

        int activationId = AppUtils.getStoredLanguageId(context);

        return preferences != null && preferences.getBoolean("favorites_sync_" + current_user_db + '_' + activationId, false);
    }


    /**
     * Returns -1 when unset; setLastVisitedOnboarding writes it.
     */
    public static int getLastVisitedOnboarding(Context context){

        SharedPreferences preferences = getPreferences(context);


        return preferences.getInt("pref_last_visited_onboarding", -1);

    }

    /**
     * Empty string when unset; setUserMail writes it.
     */
    public static String getUserMail(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences.getString("pref_user_mail", "");

    }

    /**
     * Strips ".db" from the current user db to build "user_creation_time" plus that name; when
     * nothing is stored the current true time is returned, so an unknown user appears newly
     * created.
     */
    public static long getUserCreationTime(Context context){

        SharedPreferences preferences = getPreferences(context);

        String currentDb = getCurrentUserDb(context);

        currentDb = currentDb.replace(".db", "");

        return preferences != null ? preferences.getLong("user_creation_time" + currentDb, AppUtils.getTrueTimeMillis()) : AppUtils.getTrueTimeMillis();
    }


    /**
     * State 1 records the current true time under a global key and stores its flag; state 2 stores
     * today's UTC day start per stored language and sets that language's first-popup flag to
     * false, ignoring the state argument; state 3 only stores its flag. isChallengeDialogNeeded
     * reads all of these.
     */
    public static void setChallengeDialogState(Context context, int dialogState, boolean state){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                if(dialogState == 1){

                    editor.putLong("challenge_dialog_state_" + dialogState + "_time", AppUtils.getTrueTimeMillis());
                }

                if(dialogState == 2){

                    editor.putLong("challenge_dialog_state_" + AppUtils.getStoredLanguageId(context) + '_' + dialogState + "_time", AppUtils.getTodayUtcMillis());
                    editor.putBoolean("challenge_dialog_state_" + AppUtils.getStoredLanguageId(context) + '_' + dialogState + "_firstPopup", false);
                }

                if(dialogState == 1 || dialogState == 3){

                    editor.putBoolean("challenge_dialog_state_" +dialogState, state);
                }

                editor.apply();
            }
        }
    }


    /**
     * getLastErrorReport reads this time back.
     */
    public static void setLastErrorReport(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putLong("last_error_report", AppUtils.getTrueTimeMillis());
                editor.apply();
            }
        }
    }


    /**
     * Per pack only; getHandsFreeRepeatCount reads it with 1 as default.
     */
    public static void setHandsFreeRepeatCount(Context context, int packId, int count){

        String preferenceKey = "pref_hands_free_settings_repeat_count_" + packId;

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt(preferenceKey, count);
                editor.apply();
            }
        }
    }


    /**
     * Puts the new word first and keeps at most ten entries, dropping the oldest: ten stored plus
     * one gives eleven, trimmed to the first ten. A word already in the list is added again rather
     * than moved. Unlike the other writers here, the result is saved with commit, which writes
     * before returning.
     */
    public static void addSearchSuggestion(Context context, int activationId, String word){

        SharedPreferences preferences = getPreferences(context);

        SharedPreferences.Editor editor = preferences.edit();

        JSONArray arr = new JSONArray();

        ArrayList suggestionsArray = getSearchSuggestions(context, activationId);

        suggestionsArray.add(0, word);

        if(suggestionsArray.size() > 9){

            suggestionsArray = new ArrayList(suggestionsArray.subList(0, 10));
        }

        for(int j = 0; j < suggestionsArray.size(); j++) {

            arr.put(suggestionsArray.get(j));
        }

        editor.putString("pref_search_suggestion_" + activationId, arr.toString());

        editor.commit();

    }

    /**
     * Turns off dash tab apps 1, 2 and 3 in one apply; other app ids keep their flags.
     */
    public static void disableDashTabApps(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("dash_tab_app_1", false);
                editor.putBoolean("dash_tab_app_2", false);
                editor.putBoolean("dash_tab_app_3", false);

                editor.apply();
            }
        }
    }


    /**
     * Maps the stored step 0 to 5 onto the minutes table, e.g. step 2 gives 15;
     * updateFindPairsSkipStep keeps the step inside that range.
     */
    public static int getFindPairsSkipMinutes(Context context, int packId){

        int[] minutes = new int[]{5, 10, 15, 20, 25, 30};

        SharedPreferences preferences = getPreferences(context);

        String current_user_db = getCurrentUserDb(context);


        int index = preferences != null ? preferences.getInt("find_pairs_skip_" + current_user_db + '_' + packId + "_step", 0) : 0;

        return minutes[index];

    }

    /**
     * Default false; setOnboardingAdParam writes it.
     */
    public static boolean isOnboardingAdParam(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("pref_onboarding_ad_param", false);
    }

    /**
     * Default false; setUserLevelsAvailability writes it.
     */
    public static boolean isUserLevelsAvailability(Context context){

        SharedPreferences preferences = AppPreferences.getPreferences(context);

        return preferences != null && preferences.getBoolean("pref_user_levels_availability", false);
    }

    /**
     * Reads the "up" flag from the "UserPreferences" file; false when unset or with no Context.
     */
    public static boolean isUpFlagSet(Context context) {

        if (context != null) {

            SharedPreferences sharedPreferences = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);

            if (sharedPreferences != null) {

                return sharedPreferences.getBoolean("up", false);
            }
        }

        return false;
    }

    /**
     * getChallengeLastChanges reads the same per-user, per-pack key.
     */
    public static void setChallengeLastChanges(Context context, int packId, long timeStamp){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            String current_user_db = getCurrentUserDb(context);

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putLong("challenge_last_changes_" + current_user_db + '_' + packId, timeStamp);

                editor.apply();
            }
        }
    }

    /**
     * getExceptOrderId reads it with -1 as default.
     */
    public static void setExceptOrderId(Context context, int packId, int value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("except_order_id_" + packId, value);

                editor.apply();
            }
        }

    }


    /**
     * isHandsFreeViewed reads this with false as default.
     */
    public static void setHandsFreeViewed(Context context, boolean state){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("pref_hands_free_viewed", state);
                editor.apply();
            }
        }
    }

    /**
     * Skips the write under the default user db, so timestamps are kept only for a real user.
     */
    public static void setCnlTimestamp(Context context, String uid, long timeStamp){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null && !getCurrentUserDb(context).equalsIgnoreCase("languages_user_data.db")){

                editor.putLong("cnl_timestamp_" + getCurrentUserDb(context) + '_' + uid, timeStamp);
                editor.apply();
            }

        }
    }


    /**
     * Turns off one app id; enableDashTabApp turns it back on.
     */
    public static void disableDashTabApp(Context context, int appId){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("dash_tab_app_" + appId, false);
                editor.apply();
            }
        }
    }


    /**
     * Per user and pack, 0 when unset.
     */
    public static long getFindPairsSkipTimestamp(Context context, int packId){

        SharedPreferences preferences = getPreferences(context);

        String current_user_db = getCurrentUserDb(context);

        return preferences != null ? preferences.getLong("find_pairs_skip_" + current_user_db + '_' + packId + "_timestamp", 0) : 0;
    }

    /**
     * True when unset, false with no Context.
     */
    public static boolean isOnboardingShowLanguageShort(Context context){

        SharedPreferences preferences = AppPreferences.getPreferences(context);

        return preferences != null && preferences.getBoolean("pref_onboarding_show_language_short", true);
    }

    /**
     * Empty string when unset; setUserNormalName writes it.
     */
    public static String getUserNormalName(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences.getString("pref_user_normal_name", "");
    }

    /**
     * Key is "setting_<db>_<dashboardId>_<dashApp>_<key>", matching what setSettingValue writes
     * for "sr" with a nonzero pack. The value defaults to 1.0 and is capped at 2.0, e.g. a stored
     * 2.5 reads as 2.0.
     */
    public static float getSettingFloat(Context context, int dashboardId, int dashApp, String preferenceKey){

        SharedPreferences preferences = getUserSettingsPreferences(context);

        if(preferences != null) {

            String current_user_db = getCurrentUserDb(context);

            float rate = preferences.getFloat("setting_" + current_user_db + '_' + dashboardId + "_" + dashApp + '_' + preferenceKey, 1.0f);

            return Math.min(rate, 2.0f);
        }

        return 1.0f;
    }

    /**
     * getCountryCode reads it with an empty string as default.
     */
    public static void setCountryCode(Context context, String countryCode){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putString("pref_country_code", countryCode);
                editor.apply();
            }
        }
    }

    /**
     * The key is "lastOpenedTopic_<packId>_<packAppId>", with itemId as the stored value.
     */
    public static void setLastOpenedTopic(Context context, int packId, int packAppId, int itemId){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("lastOpenedTopic_" + packId + '_' + packAppId, itemId);
                editor.apply();
            }
        }
    }


    /**
     * isSaveImagesInDevices reads it with false as default.
     */
    public static void setSaveImagesInDevices(Context context, boolean value){

        SharedPreferences prf = getPreferences(context);

        if(prf != null){

            SharedPreferences.Editor editor = prf.edit();

            if(editor != null){

                editor.putBoolean("pref_save_images_in_devices", value);
                editor.apply();
            }
        }
    }

    /**
     * Same pack-then-user key order as getShakeOfferIndex.
     */
    public static void setShakeOfferIndex(Context context, int packID, int index){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            String current_user_db = getCurrentUserDb(context);

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("shake_offer_index_" + packID + '_' + current_user_db, index);
                editor.apply();
            }
        }
    }

    /**
     * Zeroes the default user db's flower key directly, whatever user is current.
     */
    public static void clearFlowersLanguagesUserData(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("flowers_languages_user_data.db", 0);
                editor.apply();
            }
        }

    }

    /**
     * Builds the same positional key as setTimeStamp; 0 when unset.
     */
    public static long getTimeStamp(Context context, int packId, int activationId){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            String current_user_db = getCurrentUserDb(context);

            return preferences.getLong("timeStamp_" + current_user_db + '_' + packId + '_' + activationId, 0);
        }

        return 0;
    }


    /**
     * 0 when unset; setLastPaidSku writes it.
     */
    public static int getLastPaidSku(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            return preferences.getInt("last_paid_sku", 0);
        }

        return 0;
    }

    /**
     * Empty string when unset; setUserNickName writes it.
     */
    public static String getUserNickName(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences.getString("pref_user_nick_name", "");
    }

    /**
     * Reads the key setSettingValue writes for "ir" with a nonzero pack, e.g.
     * "setting_u1.db_4_2_ir_3". When unset, the default comes from
     * RemoteConfigReader.getDefaultSetting; with no file, "go" gives 1 and anything else 0.
     */
    public static int getSettingValueForTimes(Context context, int activationId, int packId, String settingType, int times){

        SharedPreferences preferences = getUserSettingsPreferences(context);

        if(preferences != null){

            return preferences.getInt("setting_" + getCurrentUserDb(context) + '_' + activationId + '_' + packId + '_' + settingType + '_' + times, new RemoteConfigReader().getDefaultSetting(context));
        }

        return settingType.equalsIgnoreCase("go") ? 1 : 0;
    }

    /**
     * isCourseNotified reads the same key in the languages_courses file.
     */
    public static void setCourseNotified(Context context, int activationId, int packId, boolean state){

        SharedPreferences preferences = getCoursesPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("course_notif_" + activationId + '_' + packId, state);
                editor.apply();
            }
        }
    }

    /**
     * getAdOfferDashboard reads the same per-user key.
     */
    public static void setAdOfferDashboard(Context context, String offer){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            String current_user_db = getCurrentUserDb(context);

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putString("ad_offer_dashboard_" + current_user_db, offer);
                editor.apply();
            }
        }
    }

    /**
     * getLastOnboardingScreenOpened reads it with -1 as default.
     */
    public static void setLastOnboardingScreenOpened(Context context, int screen){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("pref_last_onboarding_screen_opened", screen);
                editor.apply();
            }
        }
    }

    /**
     * getSkipShakeDays reads the same pack-then-user key.
     */
    public static void setSkipShakeDays(Context context, int packID, int days){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            String current_user_db = getCurrentUserDb(context);

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("skip_shake_days_" + packID + '_' + current_user_db, days);
                editor.apply();
            }
        }
    }

    /**
     * Zeroes the per-user referred count that incrementReferredCount adds to.
     */
    public static void resetReferredCount(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            String current_user_db = getCurrentUserDb(context);

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("referred_count" + current_user_db, 0);
                editor.apply();
            }
        }
    }

    /**
     * 0 until setFirstRunAppTimeIfUnset runs.
     */
    public static long getFirstRunAppTime(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getLong("first_run_app_time", 0) : 0;
    }

    /**
     * 1 when unset; setAlphabetResourcesVersion writes 2.
     */
    public static int getAlphabetResourcesVersion(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("pref_alphabet_resources_version", 1) : 1;
    }

    /**
     * 0 when unset or with no Context.
     */
    public static int getShareAndEarnDialogCycle(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            return preferences.getInt("share_and_earn_dialog_cycle", 0);
        }

        return 0;
    }

    /**
     * For the listed types the key includes the activation id, with default 1 for "go" and "rs"
     * and 0 otherwise. Any other type reads the per-user key without activation id, with default
     * -1 for "dm", 1 for "so" and 0 for the rest. With no file, "go" gives 1 and everything else
     * 0, including "dm".
     */
    public static int getSettingValue(Context context, int activationId, String settingType){

        SharedPreferences preferences = getUserSettingsPreferences(context);

        if(preferences != null){

            String current_user_db = getCurrentUserDb(context);

            switch (settingType) {

                case "go":
                case "ir":
                case "js":
                case "kb":
                case "la":
                case "rs":
                case "sf":
                case "sm":
                case "tr":
                    return preferences.getInt("setting_" + current_user_db + '_' + activationId + '_' + settingType,
                            !settingType.equalsIgnoreCase("go") && !settingType.equalsIgnoreCase("rs") ? 0 : 1);

                default:
                    return preferences.getInt("setting_" + current_user_db + '_' + settingType,
                            !settingType.equalsIgnoreCase("dm") ? (settingType.equalsIgnoreCase("so") ? 1 : 0) : -1);
            }
        }

        return settingType.equalsIgnoreCase("go") ? 1 : 0;
    }

    /**
     * Does nothing for a null Context; otherwise sets the pair's status to true in the fireBase
     * file.
     */
    public static void markSynchronized(Context context, int activationId, int packId){

        if(context != null){

            setSynchronizationStatus(context, activationId, packId, true);
        }
    }

    /**
     * getInfoToolbarTimestamp reads the stored value back unchanged.
     */
    public static void setInfoToolbarTimestamp(Context context, long timestamp){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putLong("info_toolbar_timestamp", timestamp);
                editor.apply();
            }
        }
    }

    /**
     * Stores the current true time as the last patch download time.
     */
    public static void setLastPatchFileDownload(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putLong("pref_last_patch_file_download", AppUtils.getTrueTimeMillis());
                editor.apply();
            }
        }
    }

    /**
     * Write-once: stores the current true time only while the saved time is 0.
     */
    public static void setTrialDialogShowedTimeIfUnset(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null && preferences.getLong("pref_trial_dialog_showed_time", 0) == 0){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putLong("pref_trial_dialog_showed_time", AppUtils.getTrueTimeMillis());
                editor.apply();
            }
        }
    }

    /**
     * Starts a session by storing the current true time as its id and resetting the session id
     * count to 1 in one apply.
     */
    public static void startNewAppSession(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putLong("app_session_id", AppUtils.getTrueTimeMillis());
                editor.putInt("app_session_id_count", 1);
                editor.apply();
            }
        }
    }

    /**
     * setFirstOpenAppTimestamp controls this value, which may be 0, a positive time or -1.
     */
    public static long getFirstOpenAppTimestamp(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getLong("first_open_app_timestamp", 0) : 0;
    }

    /**
     * Default false; setNewAlphabetSoundFull writes it.
     */
    public static boolean isNewAlphabetSoundFull(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("pref_new_alphabet_sound_full", false);
    }

    /**
     * Defaults to 3 when unset; this getter does not check for a missing file.
     */
    public static int getUserSignInType(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences.getInt("pref_user_sign_in_type", 3);
    }

    /**
     * Per user, 0 when unset.
     */
    public static int getReferredCount(Context context){

        SharedPreferences preferences = getPreferences(context);

        String current_user_db = getCurrentUserDb(context);

        return preferences != null ? preferences.getInt("referred_count" + current_user_db, 0) : 0;
    }

    /**
     * Writes into the fireBase file; isSynchronizationStatus reads the same key.
     */
    public static void setSynchronizationStatus(Context context, int activationId, int packId, boolean state){

        SharedPreferences preferences = getFireBasePreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("synchronization_status_" + activationId + '_' + packId, state);
                editor.apply();
            }
        }
    }

    /**
     * getLastTrackedUserId reads this with null as default.
     */
    public static void setLastTrackedUserId(Context context, String userId){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putString("last_tracked_user_id", userId);
                editor.apply();
            }
        }
    }

    /**
     * Saves the stored language id current at call time; getLastSavedCourseForPatch reads it.
     */
    public static void setLastSavedCourseForPatch(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("pref_last_saved_course_for_patch", AppUtils.getStoredLanguageId(context));
                editor.apply();
            }
        }
    }

    /**
     * One-way flag read by isUpgradeOldNewAppDialog.
     */
    public static void setUpgradeOldNewAppDialog(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("val_dialog_upgrade_old_new_app", true);
                editor.apply();
            }
        }
    }

    /**
     * With tutorial_st false, getTutorialCount returns 10 for every tutorial until
     * clearTutorialState removes the flag.
     */
    public static void disableTutorials(Context context){

        SharedPreferences preferences = getTutorialPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("tutorial_st", false);
                editor.apply();
            }
        }
    }

    /**
     * 0 until setFirstStartAppTimestamp runs.
     */
    public static long getFirstStartAppTimestamp(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getLong("first_start_app_timestamp", 0) : 0;
    }

    /**
     * Default false; setAudioSpeechDenied only writes true.
     */
    public static boolean isAudioSpeechDenied(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("pref_audio_speech_denied", false);
    }

    /**
     * Default false; setWordsDatabaseExists writes it.
     */
    public static boolean isWordsDatabaseExists(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("pref_words_database_exists", false);
    }

    /**
     * Per user with no separator before the user db, 0 when unset.
     */
    public static int getReferredTotalCount(Context context){

        SharedPreferences preferences = getPreferences(context);

        String current_user_db = getCurrentUserDb(context);

        return preferences != null ? preferences.getInt("referred_total_count" + current_user_db, 0) : 0;
    }

    /**
     * getCurrentCourseCode reads this with -1 as default.
     */
    public static void setCurrentCourseCode(Context context, int courseCode){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("current_course_code_" + getCurrentUserDb(context), courseCode);
                editor.apply();
            }
        }
    }

    /**
     * isEndGameLevel reads this with true as default.
     */
    public static void setEndGameLevel(Context context, boolean state){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("end_game_level", state);
                editor.apply();
            }
        }
    }

    /**
     * Sets the session flag to false; setLevelWarningSession sets it true.
     */
    public static void disableLevelWarningSession(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("pref_level_warning_session", false);
                editor.apply();
            }
        }
    }

    /**
     * isShowRuleExp reads it with false as default.
     */
    public static void setShowRuleExp(Context context, boolean value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("show_rule_exp", value);
                editor.apply();
            }
        }
    }

    /**
     * True only when a non-empty offer string is stored.
     */
    public static boolean hasNewOnBoardingOffer(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && !preferences.getString("new_on_boarding_offer", "").isEmpty();
    }

    /**
     * A stored 0 and an unset key are treated the same and both give the fixed default 20000; any
     * other stored value is returned as is.
     */
    public static int getFlowersSubscriptionPrice(Context context){

        SharedPreferences preferences = getPreferences(context);

        int price = 0;

        if(preferences != null){

            price = preferences.getInt("flowers_subscription_price", 0);
        }

        new StringBuilder().append("price: ").append(price);

        return price == 0 ? 20000 : price;
    }

    /**
     * Default false; setCheckDeviceRam only writes true.
     */
    public static boolean isCheckDeviceRam(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            return preferences.getBoolean("pref_check_device_ram", false);
        }

        return false;
    }

    /**
     * 1 when unset; setWordsDatabaseVersion writes 33.
     */
    public static int getWordsDatabaseVersion(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("pref_words_database_version", 1) : 1;
    }

    /**
     * One counter per type id, 0 when unset.
     */
    public static int getFreeHintsValues(Context context, int typeID){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            return preferences.getInt("free_hints_values_" + typeID, 0);
        }

        return 0;
    }

    /**
     * Appends ".db" to the given name, e.g. "u1" stores "u1.db"; a name that already ends in ".db"
     * would get the suffix twice. Every per-user key in this class switches scope as soon as this
     * applies.
     */
    public static void setCurrentUserDb(Context context, String userDb){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putString("current_user_db", userDb + ".db");
                editor.apply();
            }
        }
    }

    /**
     * getLifetimeOffer reads it with 0 as default.
     */
    public static void setLifetimeOffer(Context context, long offer){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putLong("lifetime_offer", offer);
                editor.apply();
            }
        }
    }

    /**
     * isLevelWarningShow reads it with true as default.
     */
    public static void setLevelWarningShow(Context context, boolean value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("pref_level_warning_show", value);
                editor.apply();
            }
        }
    }

    /**
     * Writes getSkipEndGameAnimation plus one.
     */
    public static void incrementSkipEndGameAnimation(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("skip_end_game_animation", getSkipEndGameAnimation(context) + 1);
                editor.apply();
            }
        }
    }

    /**
     * Uses "+++" as the default to detect a missing key in the "UserPreferences" file; any other
     * stored string counts as present.
     */
    public static boolean hasUserLanguageCode(Context context){

        if(context != null){

            SharedPreferences sharedPreferences = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);

            if(sharedPreferences != null){

                return !sharedPreferences.getString("uLangCode", "+++").equals("+++");
            }
        }

        return false;
    }

    /**
     * Per user, 0 when unset; setFlowers and addFlowers write the same key.
     */
    public static int getFlowers(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            return preferences.getInt("flowers_" + getCurrentUserDb(context), 0);
        }

        return 0;
    }

    /**
     * True until disableCleanOldAlphabetData writes false.
     */
    public static boolean isCleanOldAlphabetData(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("pref_clean_old_alphabet_data", true);
    }

    /**
     * True until clearWordsImagePlacement writes false.
     */
    public static boolean isWordsImagePlacement(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("pref_words_image_placement", true);
    }

    /**
     * Default false; setInfoToolbarTimestampWarning writes it.
     */
    public static boolean isInfoToolbarTimestampWarning(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("info_toolbar_timestamp_warning", false);
    }

    /**
     * getCurrentUserId reads this with null as default.
     */
    public static void setCurrentUserId(Context context, String userId){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putString("current_user_id", userId);
                editor.apply();
            }
        }
    }

    /**
     * Applies the language through AppUtils.setAppLanguage before storing it under the current
     * user's key, the key getNativeLanguageCode and isNativeLanguageMissing read.
     */
    public static void setNativeLanguage(Context context, Integer appLanguage){


        AppUtils.setAppLanguage(context, appLanguage);

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("pref_native_language_code_" + getCurrentUserDb(context), appLanguage);
                editor.apply();
            }
        }
    }

    /**
     * Stores the language and then uploads it through UserSyncManager;
     * setNativeLanguageFromFirebase stores it without the upload step.
     */
    public static void setNativeLanguageCode(Context context, Integer appLanguage){


        setNativeLanguage(context, appLanguage);

        new UserSyncManager().uploadNativeLanguage(context, appLanguage);
    }

    /**
     * Stores the string as given; there is no getter for this key in this class.
     */
    public static void setStartOfWeek(Context context, String startOfWeek){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putString("start_of_week", startOfWeek);
                editor.apply();
            }
        }
    }

    /**
     * Per user, 0 when unset; setValTimeStamp writes it.
     */
    public static long getValTimeStamp(Context context){

        SharedPreferences preferences = getPreferences(context);

        String current_user_db = getCurrentUserDb(context);

        return preferences != null ? preferences.getLong("val_20k_time_" + current_user_db, 0) : 0;
    }

    /**
     * Per user with no separator before the user db, 0 when unset.
     */
    public static int getLastFlowersEarned(Context context){

        SharedPreferences preferences = getPreferences(context);

        String current_user_db = getCurrentUserDb(context);

        return preferences != null ? preferences.getInt("last_flowers_earned" + current_user_db, 0) : 0;
    }

    /**
     * -1 when unset; setCourseLanguageGroupsForPhrases writes it.
     */
    public static int getCourseLanguageGroupsForPhrases(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("pref_course_language_groups_created_for_phrases", -1) : -1;
    }

    /**
     * True for an activation until clearWordsAudioPlacement writes false for it.
     */
    public static boolean isWordsAudioPlacement(Context context, int activationId){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("pref_words_audio_placement" + activationId, true);
    }

    /**
     * Default false; markSendPurchaseState only writes true.
     */
    public static boolean wasSendPurchaseState(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            return preferences.getBoolean("was_send_purchase_state", false);
        }

        return false;
    }

    /**
     * Converts the ids to strings in a set, so duplicates collapse and order is lost;
     * getLearnGames parses them back for the same user.
     */
    public static void setLearnGames(Context context, List<Integer> games){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            Set<String> set = new HashSet<>();

            for(int i = 0; i < games.size(); i++){

                set.add(String.valueOf(games.get(i)));
            }


            String current_user_db = getCurrentUserDb(context);

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putStringSet("learn_games_" + current_user_db, set);
                editor.apply();
            }
        }
    }

    /**
     * isNeedResetFreeHints reads it with false as default.
     */
    public static void setNeedResetFreeHints(Context context, boolean value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("need_reset_free_hints", value);
                editor.apply();
            }
        }
    }

    /**
     * isNeedShowGoogleInAppReview reads it with false as default.
     */
    public static void setNeedShowGoogleInAppReview(Context context, boolean value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("need_show_google_in_app_review", value);
                editor.apply();
            }
        }

    }


    /**
     * Same storage as setNativeLanguageCode but without the UserSyncManager upload.
     */
    public static void setNativeLanguageFromFirebase(Context context, Integer appLanguage) {


        setNativeLanguage(context, appLanguage);
    }

    /**
     * Per activation and dashboard, stored as a float; there is no getter for this key in this
     * class.
     */
    public static void setStatsBattery(Context context, int activationId, int dashboardId, float statsValue){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putFloat("stats_battery_" + activationId + '_' + dashboardId, statsValue);
                editor.apply();
            }
        }
    }


    /**
     * True when unset; setRevertTrialState writes the same "_state" key.
     */
    public static boolean isRevertTrialStateOn(Context context){

        SharedPreferences preferences = getPreferences(context);

        String current_user_db = getCurrentUserDb(context);

        return preferences != null && preferences.getBoolean("revert_trial_start_day_" + current_user_db + '_' + "state", true);
    }

    /**
     * 0 when unset; setFlowersTransferCount writes it.
     */
    public static int getFlowersTransferCount(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("flowers_transfer_count", 0) : 0;

    }

    /**
     * -1 when unset; setCourseLanguageGroupsForWords writes it.
     */
    public static int getCourseLanguageGroupsForWords(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("pref_course_language_groups_created_for_words", -1) : -1;
    }

    /**
     * Null when never set or after clearPurchases.
     */
    public static String getPurchases(Context context, String productID){

        SharedPreferences preferences = AppPreferences.getPreferences(context);

        return preferences != null ? preferences.getString("purchases_" + productID, null) : null;
    }

    /**
     * Defaults to the same constant setWhatsNewBuildNumber writes, so the result is 1818 unless
     * some other value was stored; any exception is swallowed and the default kept.
     */
    public static int getWhatsNewBuildNumber(Context context){

        int build = 1818;

        try {

            SharedPreferences pref = getPreferences(context);

            if (pref != null) {

                build = pref.getInt("whats_new_build_number", 1818);
            }

        }catch (Exception e) {}

        return build;
    }


    /**
     * isDashFirstStart reads the same per-pack key with false as default.
     */
    public static void setDashFirstStart(Context context, int packId, boolean value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("dash_first_start_" + packId, value);
                editor.apply();
            }
        }
    }

    /**
     * Stores the flag; there is no getter for this key in this class.
     */
    public static void setNeedToSynchroniseOldApp(Context context, boolean value){

        SharedPreferences preferences = AppPreferences.getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("need_to_synchronise_old_app", value);
                editor.apply();
            }
        }
    }

    /**
     * getNativeLanguageGroupsForPhrases reads this with -1 as default.
     */
    public static void setNativeLanguageGroupsForPhrases(Context context, int value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("pref_native_language_groups_created_for_phrases", value);
                editor.apply();
            }
        }
    }

    /**
     * Stores the tab index; there is no getter for this key in this class.
     */
    public static void setStoreLastTab(Context context, int tab){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("store_last_tab", tab);
                editor.apply();
            }
        }

    }

    /**
     * Returns the set from getStringSet as is, or null; isNotPurchased and isProductPurchased only
     * read it, and addUserPurchase copies it before writing.
     */
    public static Set<String> getAllUserPurchases(Context context){

        SharedPreferences pref = getPreferences(context);

        return pref != null ? pref.getStringSet("all_user_purchases", null) : null;
    }

    /**
     * Per user, 0 when unset; addFlowersTemp and resetFlowersTemp write it.
     */
    public static int getFlowersTemp(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            return preferences.getInt("flowers_temp_" + getCurrentUserDb(context), 0);
        }

        return 0;
    }

    /**
     * Default false; setCoursesDatabaseExists writes it.
     */
    public static boolean isCoursesDatabaseExists(Context context){

        SharedPreferences pref = getPreferences(context);

        return pref != null && pref.getBoolean("pref_courses_database_exists", false);
    }

    /**
     * Sums the earnings stored for game ids 0, 1, 2 and 3 of one activation, e.g. 5, 0, 3 and
     * unset give 8; earnings for higher game ids are not counted.
     */
    public static int getRateAppEarningTotal(Context context, int activationId){

        int totalEarning = 0;

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            for(int i = 0; i < 4; i ++){

                totalEarning += preferences.getInt("rate_app_earning-" + activationId + '-' + i, 0);
            }

        }

        return totalEarning;
    }

    /**
     * 0 when unset; setWordsOrder writes it.
     */
    public static int getWordsOrder(Context context, int alphabetId){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("words_order_" + alphabetId, 0) : 0;
    }

    /**
     * Turns one app id back on after disableDashTabApp or disableDashTabApps.
     */
    public static void enableDashTabApp(Context context, int appId){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("dash_tab_app_" + appId, true);
                editor.apply();
            }
        }
    }

    /**
     * getNativeLanguageGroupsForWords reads this with -1 as default.
     */
    public static void setNativeLanguageGroupsForWords(Context context, int value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("pref_native_language_groups_created_for_words", value);
                editor.apply();
            }
        }
    }


    /**
     * Stores the value under "one_signal_" plus the key; getOneSignalValue reads it. The
     * StringBuilder before it has no effect on what is stored.
     */
    public static void setOneSignalOffer(Context context, String measureKey, int measureValue){

        new StringBuilder().append("setStoreOffer: ").append(measureKey).append(" ").append(measureValue);

        SharedPreferences preferences = AppPreferences.getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("one_signal_" + measureKey, measureValue);
                editor.apply();
            }
        }
    }


    /**
     * Loads settings for the stored language id current at call time.
     */
    public static GameSettings2 getSettingsForCurrentCourse(Context context) {
        return loadSettings(context, AppUtils.getStoredLanguageId(context));
    }


    /**
     * 0 when unset; setGamesScrollY writes it per activation.
     */
    public static int getGamesScrollY(Context context, int activationId){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("games_scroll_y_" + activationId, 0) : 0;
    }

    /**
     * 1 when unset; setCoursesDatabaseVersion writes 14.
     */
    public static int getCoursesDatabaseVersion(Context context){

        SharedPreferences pref = getPreferences(context);

        return pref != null ? pref.getInt("pref_courses_database_version", 1) : 1;
    }

    /**
     * Default false; setRateAppState only writes true.
     */
    public static boolean isRateAppState(Context context){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            return preferences.getBoolean("rate_app_state", false);
        }

        return false;
    }

    /**
     * Stale whenever the stored per-language goal time differs from
     * AppUtils.getDefaultTimestamp(); setLastGoalTime stores that default, which makes it fresh
     * until the default changes.
     */
    public static boolean isGoalTimeStale(Context context) {

        SharedPreferences preferences = getPreferences(context);

        long defaultTimestamp = AppUtils.getDefaultTimestamp();
        long storedTimestamp = preferences != null ? preferences.getLong("last_goal_time_" + AppUtils.getStoredLanguageId(context), 0) : 0;

        return defaultTimestamp != storedTimestamp;
    }

    /**
     * Stores product id, time, sku and discount under "deep_link_offer__" keys in one apply; the
     * getters read the first three, with a fixed default product id.
     */
    public static void setDeepLinkOffer(Context context, String productID, long time, String sku, int discount){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putString("deep_link_offer__productId" ,productID);
                editor.putLong("deep_link_offer__time", time);
                editor.putString("deep_link_offer__sku" , sku);
                editor.putInt("deep_link_offer__discount", discount);
                editor.apply();
            }
        }
    }


    /**
     * getShakeOfferShowIndex reads the same pack-then-user key.
     */
    public static void setShakeOfferShowIndex(Context context, int packId, int index){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            String userDB = getCurrentUserDb(context);

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("shake_offer_show_index_" + packId + '_' + userDB, index);
                editor.apply();
            }

        }
    }


    /**
     * getOnboardingEmailInUse reads this with an empty string as default.
     */
    public static void setOnboardingEmailInUse(Context context, String emailInUse){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putString("pref_onboarding_email_in_use", emailInUse);
                editor.apply();
            }
        }


    }

    /**
     * Stores the current true time; getSurveyLastShowTime reads it.
     */
    public static void setSurveyLastShowTime(Context context) {

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor =  preferences.edit();

            if(editor != null){

                editor.putLong("survey_last_show_time", AppUtils.getTrueTimeMillis());
                editor.apply();
            }
        }
    }

    /**
     * Builds a GameSettings2 for one activation from the user settings file; with no file a
     * default-constructed GameSettings2 is returned. Values come from per-user and per-activation
     * "setting_" keys, with fallbacks for the game mode and the time pair. Reading can also write:
     * a missing game mode and a time pair found only under the default db are both copied into the
     * current settings.
     */
    public static GameSettings2 loadSettings(Context context, int activationId) {

        GameSettings2 tmpGameSettings = new GameSettings2();

        SharedPreferences preferences = getUserSettingsPreferences(context);

        if(preferences != null) {

            String current_user_db = getCurrentUserDb(context);

            int soundOn = preferences.getInt("setting_" + current_user_db + "_so", 1);

            // The per-user speed that setSettingValue writes for "sr" with packId 0, defaulting to
            // 0.6 and not capped.
            float masterSpeech = preferences.getFloat("setting_" + current_user_db + "_sr", 0.6f);

            // Speeds for packs 2 and 3 come from per-activation keys, default 1.0 and capped at
            // 2.0 like getSettingFloat, e.g. a stored 3.0 reads as 2.0.
            float spellingSpeech = Math.min(preferences.getFloat("setting_" + current_user_db + '_' + activationId + '_' + 2 + "_sr", 1.0f), 2.0f);

            float pronunciationSpeech = Math.min(preferences.getFloat("setting_" + current_user_db + '_' + activationId + '_' + 3 + "_sr", 1.0f), 2.0f);

            int gameMode = preferences.getInt("setting_" + current_user_db + '_' + activationId + "_go", - 1);

            // A missing value falls back to the default user db's key and then to 1, and the
            // chosen mode is written back through GameSettings2.setGameMode so the next load finds
            // it.
            if (gameMode == -1) {

                gameMode = preferences.getInt("setting_languages_user_data.db_" + activationId + "_go", -1);

                if (gameMode == -1) {

                    gameMode = 1;
                }

                GameSettings2 gameSettings = new GameSettings2();

                gameSettings.setGameMode(context, gameMode);
            }


            int resultStyle = preferences.getInt("setting_" + current_user_db + '_' + activationId + "_rs", 1);

            // getSettingsTimes applies its own fallbacks and may write the time pair for the
            // current settings.
            int[] tiers = getSettingsTimes(context, activationId);

            int shuffle = preferences.getInt("setting_" + current_user_db + "_ch", 0);

            int language = preferences.getInt("setting_" + current_user_db + '_' + activationId + "_la", 1);

            int dailyMissionStatus = preferences.getInt("setting_" + current_user_db + "_dm" , -1);

            // When the per-user "dm" value is 1, the per-activation "js" value is ignored and 0 is
            // used.
            int jumpSpeedStatus = dailyMissionStatus == 1 ? 0 : preferences.getInt("setting_" + current_user_db + '_' + activationId + "_js", 0);

            int screenMode = preferences.getInt("setting_" + current_user_db + '_' + activationId + "_sm", 0);

            int transitionStatus = preferences.getInt("setting_" + current_user_db + '_' + activationId + "_tr", 1);


            int keyBoardState = preferences.getInt("setting_" + current_user_db + '_' + activationId + "_kb", 0);

            int sortFilter = preferences.getInt("setting_" + current_user_db + '_' + activationId + "_sf", 0);


            // The per-activation "kb" value is used only when AppUtils.isNotExcludedType accepts
            // the activation id; otherwise 0.
            int keyboard = AppUtils.isNotExcludedType(activationId) ? keyBoardState : 0;

            int dashboardPronunciation = preferences.getInt("setting_" + current_user_db + "_dp", 0);

            int category = preferences.getInt("setting_" + current_user_db + "_cg", 0);

            // The seventh argument is a fixed 1 rather than a stored value.
            tmpGameSettings = new GameSettings2(soundOn, masterSpeech, spellingSpeech, pronunciationSpeech, gameMode, shuffle, 1, language, jumpSpeedStatus, screenMode, transitionStatus, keyboard, dashboardPronunciation, sortFilter, resultStyle, tiers, dailyMissionStatus, category);
        }

        return tmpGameSettings;
    }

    /**
     * 0 when unset; the increment and reset methods write the same per-word key.
     */
    public static int getValGeneralSessionCount(Context context, String word){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            return preferences.getInt("val_general_session_count_" + word, 0);
        }

        return 0;
    }

    /**
     * Empty string when unset; this getter does not check for a missing file.
     */
    public static String getFirebaseMessageActionUrl(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences.getString("firebase_message_action_url", "");
    }

    /**
     * Per game id, false when unset or with no Context.
     */
    public static boolean isRateAppStateFor(Context context, int gameId){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            return preferences.getBoolean("rate_app_state_" + gameId, false);
        }

        return false;
    }

    /**
     * Writes the current count plus one for this word, e.g. 2 becomes 3.
     */
    public static void incrementValGeneralSessionCount(Context context, String word){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("val_general_session_count_" + word, getValGeneralSessionCount(context, word) + 1);
                editor.apply();
            }
        }
    }

    /**
     * isDeepLinkOnboardingCatched reads this with false as default.
     */
    public static void setDeepLinkOnboardingCatched(Context context, boolean isCatched){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putBoolean("deep_link_onboarding_catched", isCatched);
                editor.apply();
            }
        }
    }

    /**
     * getNotificationEarningFbLike reads this with 0 as default.
     */
    public static void setNotificationEarningFbLike(Context context, int value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("pref_notification_earning_fb_like", value);
                editor.apply();
            }
        }
    }

    /**
     * getOnboardingLanguageLevel reads this with -1 as default.
     */
    public static void setOnboardingLanguageLevelValue(Context context, int value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("pref_onboarding_language_level_value", value);
                editor.apply();
            }
        }
    }

    /**
     * getTextFontDimension reads this with 1 as default.
     */
    public static void setTextFontDimension(Context context, int value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("text_font_dimension", value);
                editor.apply();
            }
        }
    }


    /**
     * Per user and alphabet, false until markAlphabetMigrated runs.
     */
    public static boolean isAlphabetMigrated(Context context, int alphabetId){

        SharedPreferences preferences = getPreferences(context);

        String current_user_db = getCurrentUserDb(context);

        return preferences != null && preferences.getBoolean("alphabet_migrated_" + current_user_db + '_' + alphabetId, false);
    }

    /**
     * Per user, 0 when unset.
     */
    public static int getGuestCount(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getInt("guest_count_" + getCurrentUserDb(context), 0) : 0;
    }

    /**
     * Empty string when unset; this getter does not check for a missing file.
     */
    public static String getFirebaseMessageToken(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences.getString("firebase_message_token", "");

    }

    /**
     * Returns "not_referred" when no referrer was saved or no Context is given.
     */
    public static String getReferUserId(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null ? preferences.getString("refer_user_id", "not_referred") : "not_referred";
    }


    /**
     * True when unset; setEndGameInvite writes it.
     */
    public static boolean isEndGameInvite(Context context){

        SharedPreferences preferences = getPreferences(context);

        return preferences != null && preferences.getBoolean("end_game_invite", true);
    }

    /**
     * The key is appended with no separator; getDeepLinkParamOnboard reads it with 1 as default.
     */
    public static void setDeepLinkParamOnboard(Context context, String key, int paramValue){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("deep_link_param_onboard" + key, paramValue);

                editor.apply();
            }
        }
    }


    /**
     * getNotificationEarningFbShare reads this with 0 as default.
     */
    public static void setNotificationEarningFbShare(Context context, int value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("pref_notification_earning_fb_share", value);
                editor.apply();
            }
        }
    }

    /**
     * getOnboardingLanguageUserValue reads this with -1 as default.
     */
    public static void setOnboardingLanguageUserValue(Context context, int value){

        SharedPreferences preferences = getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("pref_onboarding_language_user_value", value);
                editor.apply();
            }

        }
    }


    /**
     * getFlowersTransferCountTransferred reads this with 0 as default.
     */
    public static void setFlowersTransferCountTransferred(Context context, int value){

        SharedPreferences preferences = AppPreferences.getPreferences(context);

        if(preferences != null){

            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null){

                editor.putInt("flowers_transfer_count_transferred", value);
                editor.apply();

            }
        }
    }

    /**
     * One counter per lesson type, 0 when unset.
     */
    public static int getLessonCount(Context context, int lessonType){
        SharedPreferences preferences = getPreferences(context);
        return preferences != null ? preferences.getInt("lesson_count_" + lessonType, 0) : 0;
    }

    /**
     * Asks the system through NotificationManagerCompat rather than reading a stored value, so the
     * result reflects the setting at call time; false with no Context.
     */
    public static boolean getNotificationPermission(Context context){
        return context != null && androidx.core.app.NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * -1 when unset or with no Context.
     */
    public static int getOfferDay(Context context){
        SharedPreferences preferences = getPreferences(context);
        return preferences != null ? preferences.getInt("offer_day", -1) : -1;
    }

    /**
     * Reads and writes the counter in one chained expression, e.g. 4 becomes 5; nothing happens
     * with no Context.
     */
    public static void incrementLaunchCount(Context context){
        SharedPreferences preferences = getPreferences(context);
        if(preferences != null) preferences.edit().putInt("launch_count", preferences.getInt("launch_count", 0) + 1).apply();
    }

    /**
     * Default false; no setter for this key appears in this class.
     */
    public static boolean isInfoToolbarHidden(Context context){
        SharedPreferences preferences = getPreferences(context);
        return preferences != null && preferences.getBoolean("info_toolbar_hidden", false);
    }

    /** The menu badge counts unseen menu news; 0 means seen. */
    public static boolean isMenuBadgeSeen(Context context){
        SharedPreferences preferences = getPreferences(context);
        // The default of 1 makes a never-written badge read as unseen; setMenuBadge(0) makes it
        // seen.
        return preferences != null && preferences.getInt("menu_badge", 1) == 0;
    }

    /**
     * Any count other than 0 makes isMenuBadgeSeen return false.
     */
    public static void setMenuBadge(Context context, int count){
        SharedPreferences preferences = getPreferences(context);
        if(preferences != null) preferences.edit().putInt("menu_badge", count).apply();
    }

    /**
     * Default false; setSessionLimitReached writes it.
     */
    public static boolean isSessionLimitReached(Context context){
        SharedPreferences preferences = getPreferences(context);
        return preferences != null && preferences.getBoolean("session_limit_reached", false);
    }

    public static void setSessionLimitReached(Context context, boolean reached){
        SharedPreferences preferences = getPreferences(context);
        if(preferences != null) preferences.edit().putBoolean("session_limit_reached", reached).apply();
    }

    /**
     * One flag per event name, e.g. "event_sent_open"; only true is written.
     */
    public static void markEventSent(Context context, String event){
        SharedPreferences preferences = getPreferences(context);
        if(preferences != null) preferences.edit().putBoolean("event_sent_" + event, true).apply();
    }

    /**
     * Stores the session start time and then calls setLastRunAppTime, which reads the true time
     * again in a separate apply, so the two stored times may differ slightly.
     */
    public static void saveSessionTime(Context context){
        SharedPreferences preferences = getPreferences(context);
        if(preferences != null) preferences.edit().putLong("session_start_time", AppUtils.getTrueTimeMillis()).apply();
        setLastRunAppTime(context);
    }

    /**
     * 0 until saveSessionTime runs.
     */
    public static long getSessionStartTime(Context context){
        SharedPreferences preferences = getPreferences(context);
        return preferences != null ? preferences.getLong("session_start_time", 0) : 0;
    }

    /**
     * Stores the flag; there is no getter for this key in this class.
     */
    public static void setAppStarted(Context context, boolean started){
        SharedPreferences preferences = getPreferences(context);
        if(preferences != null) preferences.edit().putBoolean("app_started", started).apply();
    }

    /** An offer counts as used once its product was bought; only trial offers are tracked. */
    public static boolean hasUsedOffer(Context context, String productId, String offerId){
        // For an offer id that AppUtils.isFreeTrialProduct does not accept, isNotPurchased returns
        // true, so this returns false.
        return !isNotPurchased(context, productId, offerId);
    }

    /**
     * hasSubscriptionAccess treats a stored 1 as access and any other value as none.
     */
    public static void setPurchaseState(Context context, int state){
        SharedPreferences preferences = getPreferences(context);
        if(preferences != null) preferences.edit().putInt("purchase_state", state).apply();
    }

    /**
     * hasPremiumAccess reads this flag.
     */
    public static void setHasPurchase(Context context, boolean hasPurchase){
        SharedPreferences preferences = getPreferences(context);
        if(preferences != null) preferences.edit().putBoolean("has_purchase", hasPurchase).apply();
    }

    /**
     * Default false, also false with no Context.
     */
    public static boolean hasPremiumAccess(Context context){
        SharedPreferences preferences = getPreferences(context);
        return preferences != null && preferences.getBoolean("has_purchase", false);
    }

    /**
     * True only when purchase_state is exactly 1.
     */
    public static boolean hasSubscriptionAccess(Context context){
        SharedPreferences preferences = getPreferences(context);
        return preferences != null && preferences.getInt("purchase_state", 0) == 1;
    }

    /**
     * Resets both the subscription state and the purchase flag in one apply, so both access checks
     * turn false together.
     */
    public static void markSubscriptionExpired(Context context){
        SharedPreferences preferences = getPreferences(context);
        if(preferences != null) preferences.edit().putInt("purchase_state", 0).putBoolean("has_purchase", false).apply();
    }

    /** The pending offer a notification or deep link prepared; all nulls and zeros clear it. */
    public static void setPendingOffer(Context context, String sku, long time, String offer, int type){
        SharedPreferences preferences = getPreferences(context);
        // Null strings passed to putString remove those keys, so an all-null call leaves only the
        // zero time and type stored.
        if(preferences != null) preferences.edit().putString("pending_offer_sku", sku).putLong("pending_offer_time", time)
                .putString("pending_offer", offer).putInt("pending_offer_type", type).apply();
    }

    /**
     * One value per offer name, e.g. "offer_flag_trial"; no getter appears in this class.
     */
    public static void setOfferFlag(Context context, String offer, int value){
        SharedPreferences preferences = getPreferences(context);
        if(preferences != null) preferences.edit().putInt("offer_flag_" + offer, value).apply();
    }

    /**
     * Stores the time as given; there is no getter for this key in this class.
     */
    public static void setDiscountOfferTime(Context context, long time){
        SharedPreferences preferences = getPreferences(context);
        if(preferences != null) preferences.edit().putLong("discount_offer_time", time).apply();
    }

    /**
     * 0 until setLastPaymentErrorReportTime runs.
     */
    public static long getLastPaymentErrorReportTime(Context context){
        SharedPreferences preferences = getPreferences(context);
        return preferences != null ? preferences.getLong("last_payment_error_report_time", 0) : 0;
    }

    /**
     * Takes the time from AppUtils.currentTimeMillis, not from getTrueTimeMillis used by the other
     * time setters.
     */
    public static void setLastPaymentErrorReportTime(Context context){
        SharedPreferences preferences = getPreferences(context);
        if(preferences != null) preferences.edit().putLong("last_payment_error_report_time", AppUtils.currentTimeMillis()).apply();
    }

    /** A purchase token waits here until the server has validated it. */
    public static void savePendingPurchaseToken(Context context, String productId, String token){
        SharedPreferences preferences = getPreferences(context);
        // One token per product id; a null token removes the key, which clears the block for that
        // product.
        if(preferences != null) preferences.edit().putString("pending_purchase_token_" + productId, token).apply();
    }

    /**
     * Null when no token waits for this product.
     */
    public static String getPendingPurchaseToken(Context context, String productId){
        SharedPreferences preferences = getPreferences(context);
        return preferences != null ? preferences.getString("pending_purchase_token_" + productId, null) : null;
    }

    /**
     * Removing the last pending key makes isPurchaseBlocked return false.
     */
    public static void removePendingPurchaseToken(Context context, String productId){
        SharedPreferences preferences = getPreferences(context);
        if(preferences != null) preferences.edit().remove("pending_purchase_token_" + productId).apply();
    }

    /** No new purchase starts while an earlier one still waits for validation. */
    public static boolean isPurchaseBlocked(Context context){
        // Scans every key in the main file and returns true as soon as one starts with the pending
        // token prefix, whichever product it belongs to; false with no Context. The cost grows
        // with the number of stored keys because getAll copies the whole map.
        SharedPreferences preferences = getPreferences(context);
        if(preferences == null) return false;
        for(String key : preferences.getAll().keySet()){
            if(key.startsWith("pending_purchase_token_")) return true;
        }
        return false;
    }

    /**
     * Saves the array as a JSON string, e.g. {3, 0, 5} becomes "[3,0,5]"; a null array or missing
     * file leaves the stored value unchanged.
     */
    public static void saveHints(Context context, int[] hints){
        SharedPreferences preferences = getPreferences(context);
        if(preferences == null || hints == null) return;
        JSONArray array = new JSONArray();
        for(int hint : hints) array.put(hint);
        preferences.edit().putString("saved_hints", array.toString()).apply();
    }

    /**
     * Stores the day as given; there is no getter for this key in this class.
     */
    public static void setThreeDaysExpiredDay(Context context, int day){
        SharedPreferences preferences = getPreferences(context);
        if(preferences != null) preferences.edit().putInt("three_days_expired_day", day).apply();
    }

    /**
     * One value per setting id in the main file, 0 when unset; separate from the "setting_" keys
     * in the user settings file.
     */
    public static int getGameSetting(Context context, int settingId){
        SharedPreferences preferences = getPreferences(context);
        return preferences != null ? preferences.getInt("game_setting_" + settingId, 0) : 0;
    }

    /**
     * getGameSetting reads the same key.
     */
    public static void setGameSetting(Context context, int settingId, int value){
        SharedPreferences preferences = getPreferences(context);
        if(preferences != null) preferences.edit().putInt("game_setting_" + settingId, value).apply();
    }

    /**
     * True when unset and also with no Context.
     */
    public static boolean isHintsEnabled(Context context){
        SharedPreferences preferences = getPreferences(context);
        return preferences == null || preferences.getBoolean("hints_enabled", true);
    }

    /**
     * isHintsEnabled reads this flag.
     */
    public static void setHintsEnabled(Context context, boolean enabled){
        SharedPreferences preferences = getPreferences(context);
        if(preferences != null) preferences.edit().putBoolean("hints_enabled", enabled).apply();
    }

    /** True once the volume hint has been shown. */
    public static boolean isVolumeHintEnabled(Context context){
        SharedPreferences preferences = getPreferences(context);
        // setVolumeHintPending writes this same key.
        return preferences != null && preferences.getBoolean("volume_hint_shown", false);
    }

    /**
     * Writes the flag that isVolumeHintEnabled reads.
     */
    public static void setVolumeHintPending(Context context, boolean shown){
        SharedPreferences preferences = getPreferences(context);
        if(preferences != null) preferences.edit().putBoolean("volume_hint_shown", shown).apply();
    }

    /**
     * Per language and notification, e.g. language 4 and notification 2 give
     * "notification_removed_4_2"; false when unset.
     */
    public static boolean isNotificationRemoved(Context context, int languageId, int notificationId){
        SharedPreferences preferences = getPreferences(context);
        return preferences != null && preferences.getBoolean("notification_removed_" + languageId + "_" + notificationId, false);
    }

    /**
     * isNotificationRemoved reads the same key.
     */
    public static void setNotificationRemoved(Context context, int languageId, int notificationId, boolean removed){
        SharedPreferences preferences = getPreferences(context);
        if(preferences != null) preferences.edit().putBoolean("notification_removed_" + languageId + "_" + notificationId, removed).apply();
    }

    /**
     * 0 when unset; setPaymentIssueState writes it.
     */
    public static int getPaymentIssueState(Context context){
        SharedPreferences preferences = getPreferences(context);
        return preferences != null ? preferences.getInt("payment_issue_state", 0) : 0;
    }

    public static void setPaymentIssueState(Context context, int state){
        SharedPreferences preferences = getPreferences(context);
        if(preferences != null) preferences.edit().putInt("payment_issue_state", state).apply();
    }

    /**
     * One count per course id, 0 when unset.
     */
    public static int getStoredTotalDays(Context context, int courseId){
        SharedPreferences preferences = getPreferences(context);
        return preferences != null ? preferences.getInt("stored_total_days_" + courseId, 0) : 0;
    }

    /**
     * getStoredTotalDays reads the same per-course key.
     */
    public static void setStoredTotalDays(Context context, int courseId, int days){
        SharedPreferences preferences = getPreferences(context);
        if(preferences != null) preferences.edit().putInt("stored_total_days_" + courseId, days).apply();
    }

    /**
     * Stored in the tutorial file, so clearTutorialState removes these stages too.
     */
    public static void setTutorialStage(Context context, int stage, int value){
        SharedPreferences preferences = getTutorialPreferences(context);
        if(preferences != null) preferences.edit().putInt("tutorial_stage_" + stage, value).apply();
    }

    /**
     * True when unset and also with no Context; no setter for this key appears in this class.
     */
    public static boolean isEndGameStreak(Context context){
        SharedPreferences preferences = getPreferences(context);
        return preferences == null || preferences.getBoolean("end_game_streak", true);
    }

    /**
     * Shared reader for the short accessors below: main file, default 0 when unset or with no
     * Context.
     */
    private static int getInt(Context context, String key){
        SharedPreferences preferences = getPreferences(context);
        return preferences != null ? preferences.getInt(key, 0) : 0;
    }

    /**
     * Shared writer for the short setters below; does nothing with no Context.
     */
    private static void putInt(Context context, String key, int value){
        SharedPreferences preferences = getPreferences(context);
        if(preferences != null) preferences.edit().putInt(key, value).apply();
    }

    /**
     * Boolean counterpart of putInt, writing into the main file.
     */
    private static void putBoolean(Context context, String key, boolean value){
        SharedPreferences preferences = getPreferences(context);
        if(preferences != null) preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Stores the flag through putBoolean; there is no getter for this key in this class.
     */
    public static void setSubscriptionSyncing(Context context, boolean syncing){ putBoolean(context, "subscription_syncing", syncing); }

    /**
     * Stores the flag through putBoolean; there is no getter for this key in this class.
     */
    public static void setCoursesDatabaseReset(Context context, boolean reset){ putBoolean(context, "courses_database_reset", reset); }

    /** The bundled Courses.db was copied back: it exists and has the bundled version. */
    public static void onCoursesDatabaseReset(Context context){
        // Two separate writes, each with its own apply: the exists flag and the fixed version from
        // setCoursesDatabaseVersion.
        setCoursesDatabaseExists(context, true);
        setCoursesDatabaseVersion(context);
    }

    /**
     * Sums the two purchase hint counters, e.g. {2, 3} gives 5.
     */
    public static int getUnclaimedRewardCount(Context context){
        int[] counts = getPurchaseHintCounts(context);
        return counts[0] + counts[1];
    }

    /** The games the learner chose in the settings ("ga"). */
    public static List<Integer> getDifficultGames(Context context){
        // Returns the current user's learn games unchanged.
        return getLearnGames(context);
    }

    /**
     * Null when unset; setSpecialOfferSku writes it.
     */
    public static String getSpecialOfferSku(Context context){
        SharedPreferences preferences = getPreferences(context);
        return preferences != null ? preferences.getString("special_offer_sku", null) : null;
    }

    /**
     * getSpecialOfferSku reads the same key; a null sku removes it.
     */
    public static void setSpecialOfferSku(Context context, String sku){
        SharedPreferences preferences = getPreferences(context);
        if(preferences != null) preferences.edit().putString("special_offer_sku", sku).apply();
    }

    /**
     * 0 when unset; no setter for this key appears in this class.
     */
    public static int getSpecialOfferGroup(Context context){ return getInt(context, "special_offer_group"); }

    /**
     * Default false; no setter for this key appears in this class.
     */
    public static boolean isLongReminderCompleted(Context context){
        SharedPreferences preferences = getPreferences(context);
        return preferences != null && preferences.getBoolean("long_reminder_completed", false);
    }

    /** The current run of days of the course's streak. */
    public static int getStreakCount(Context context){
        // Takes slot 1 of the array StudyTimeTracker.getStreak returns for the stored language id,
        // creating a new tracker on each call.
        return new app.progress.StudyTimeTracker().getStreak(context, AppUtils.getStoredLanguageId(context))[1];
    }

    /** 0: no streak, 1: a streak that today has not yet extended, 2: today already counts. */
    public static int getStreakStatus(Context context){
        int[] streak = new app.progress.StudyTimeTracker().getStreak(context, AppUtils.getStoredLanguageId(context));
        // Example: slot 1 equal to 0 gives 0; slot 1 at 4 with slot 2 equal to today's day number
        // gives 2; slot 1 at 4 with an earlier day gives 1.
        return streak[1] == 0 ? 0 : streak[2] == AppUtils.getCurrentDayNumber() ? 2 : 1;
    }

    /**
     * Reads "available_resource_" plus the type through getAvailableResource.
     */
    public static int getCourseCount(Context context, String type){ return getAvailableResource(context, type); }

    /**
     * 0 when unset; no setter for this key appears in this class.
     */
    public static int getProgressCount(Context context){ return getInt(context, "progress_count"); }

    /**
     * Read through the shared getInt helper, 0 when unset.
     */
    public static int getTsSetting(Context context){ return getInt(context, "ts_setting"); }

    /**
     * setTsSetting and getTsSetting share this key in the main file.
     */
    public static void setTsSetting(Context context, int value){ putInt(context, "ts_setting", value); }

    /**
     * Read through the shared getInt helper, 0 when unset.
     */
    public static int getNpSetting(Context context){ return getInt(context, "np_setting"); }

    /**
     * setNpSetting and getNpSetting share this key in the main file.
     */
    public static void setNpSetting(Context context, int value){ putInt(context, "np_setting", value); }

    /**
     * Stored through putInt; there is no getter for this key in this class.
     */
    public static void setFlSetting(Context context, int value){ putInt(context, "fl_setting", value); }

    public static void setFhSetting(Context context, int value){ putInt(context, "fh_setting", value); }

    public static void setIlSetting(Context context, int value){ putInt(context, "il_setting", value); }

    public static void setIhSetting(Context context, int value){ putInt(context, "ih_setting", value); }

    /**
     * Key is "imported_earnings_<db>_<course>_<app>", e.g. "imported_earnings_u1.db_4_2"; the
     * value overwrites any earlier import.
     */
    public static void setImportedEarnings(Context context, int courseId, int appId, int bees){
        putInt(context, "imported_earnings_" + getCurrentUserDb(context) + '_' + courseId + '_' + appId, bees);
    }

    /**
     * Checks hint types 1 and 2 only, the same types resetFreeHintsValues zeroes.
     */
    public static boolean areFreeHintsApplied(Context context){
        return getFreeHintsValues(context, 1) > 0 || getFreeHintsValues(context, 2) > 0;
    }

    /**
     * Exact match in the "all_user_purchases" set, with no trial or subscription rules; false for
     * a null product id or a missing set.
     */
    public static boolean isProductPurchased(Context context, String productId){
        Set<String> purchases = getAllUserPurchases(context);
        return purchases != null && productId != null && purchases.contains(productId);
    }

    /**
     * Per stored language id through the shared getInt helper, 0 when unset.
     */
    public static int getFinishedLessonsCount(Context context){ return getInt(context, "finished_lessons_count_" + AppUtils.getStoredLanguageId(context)); }
}

/*
 * Every getter reads through config(), which hands DEFAULTS to Firebase Remote Config the first
 * time it is used in the process. Scalar keys come straight from the config. List keys hold JSON
 * arrays parsed by longs() or strings(). Structured keys hold JSON objects that fill() writes onto
 * a fresh model instance by reflection. Every JSON parse in the class is wrapped so that a
 * malformed value falls back to an empty array, an empty list, a model left at its defaults or the
 * caller's own value.
 */
package achievements;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.games.model.GameFlags;
import app.games.model.GameSettings;
import app.games.model.NotificationSettings;
import app.games.model.ScoreThresholds;

/**
 * Reads the app's Remote Config values. Each key has a local default below; a structured value is
 * a JSON object whose entries override the public fields of the model's own defaults.
 */
public class RemoteConfigReader
{
    public static final Map<String, Object> DEFAULTS = new HashMap<>();

    static
    {
        // Keys and values alternate, so the array must have even length with a String at every
        // even index; otherwise the cast in the loop below throws while the class initialises.
        Object[] pairs = {
                "daily_goal_reward", 10, "daily_goal_minutes", "[5,10,15,20]", "default_setting", 1,
                "family_number", 6, "first_day_of_week", Calendar.MONDAY, "guest_pass", true, "guest_pass_limit", 3,
                "min_months", 3, "new_user_hints", "[5,5]", "nps_after", 5, "nps_after_bees", 100, "nps_offer", "",
                "nps_offer_score", 9, "offer_screen", 1, "rating_threshold", 4, "referrer_reward", "100",
                "review_item_limit", 20, "session_limit", 3, "shake_offer_frequency", 7, "shake_offer_list", "[]",
                "special_offer_list", "[]", "special_offer", false, "shake_offer", false, "start_week", 1,
                "subscription_flower_price", 1000, "subscription_plan", "P1Y", "clarity", false,
                "unsupported_countries", "[]", "end_game_features", "[]", "skip_games", false,
                "game_timings", "[300,500,700,1000,1500,2000]", "game_mode_labels", "{\"1\":5,\"2\":10,\"3\":15,\"4\":20}",
                "favorite_limits", "{}", "game_settings", "{}", "flower_prices", "{}", "game_packages", "{}",
                "notification_settings", "{}", "reverse_trial", "{}", "onboarding_offer_type", "single", "onboarding_type", 1};
        // A key listed twice keeps its later value.
        for (int i = 0; i < pairs.length; i += 2) DEFAULTS.put((String) pairs[i], pairs[i + 1]);
    }

    /**
     * Only read and written inside the synchronized config(), so the defaults are handed over once
     * per process.
     */
    private static boolean defaultsSet;

    private static synchronized FirebaseRemoteConfig config()
    {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        if (!defaultsSet)
        {
            // setDefaultsAsync returns at once; the flag is set without waiting for the task to
            // finish.
            config.setDefaultsAsync(DEFAULTS);
            defaultsSet = true;
        }
        return config;
    }

    private static int integer(String key)
    {
        // The long is narrowed to int, so a remote value beyond int range wraps around.
        return (int) config().getLong(key);
    }

    private static long[] longs(String key)
    {
        try
        {
            // For example, "[300,500]" gives {300, 500}.
            JSONArray array = new JSONArray(config().getString(key));
            long[] values = new long[array.length()];
            for (int i = 0; i < values.length; i++) values[i] = array.getLong(i);
            return values;
        }
        catch (Exception e)
        {
            // Any failure, including a non-integer element, gives an empty array rather than a
            // partial one.
            return new long[0];
        }
    }

    private static ArrayList<String> strings(String key)
    {
        ArrayList<String> values = new ArrayList<>();
        try
        {
            JSONArray array = new JSONArray(config().getString(key));
            for (int i = 0; i < array.length(); i++) values.add(array.getString(i));
        }
        catch (Exception ignored)
        {
            // A malformed list counts as empty.
        }
        return values;
    }

    /** Overrides the target's public int, long, boolean, String and int[] fields from the JSON object at key. */
    private static <T> T fill(T target, String key)
    {
        try
        {
            JSONObject json = new JSONObject(config().getString(key));
            for (Iterator<String> names = json.keys(); names.hasNext(); )
            {
                String name = names.next();
                try
                {
                    // getField only finds public fields, inherited ones included; an unknown name
                    // throws and only that entry is skipped.
                    Field field = target.getClass().getField(name);
                    Class<?> type = field.getType();
                    // Fields of any other type, such as float or a list, are skipped without error
                    // and keep their defaults.
                    if (type == int.class) field.setInt(target, json.getInt(name));
                    else if (type == long.class) field.setLong(target, json.getLong(name));
                    else if (type == boolean.class) field.setBoolean(target, json.getBoolean(name));
                    else if (type == String.class) field.set(target, json.getString(name));
                    else if (type == int[].class)
                    {
                        JSONArray array = json.getJSONArray(name);
                        int[] values = new int[array.length()];
                        for (int i = 0; i < values.length; i++) values[i] = array.getInt(i);
                        field.set(target, values);
                    }
                }
                catch (Exception ignoredField)
                {
                    // This field keeps the model's default; the others are still read.
                }
            }
        }
        catch (Exception ignored)
        {
            // Fields that are unknown or malformed keep the model's defaults.
        }
        // The same instance that was passed in, filled or not.
        return target;
    }

    public int getDailyGoalReward(Context context, int gameMode) { return integer("daily_goal_reward"); }

    /** The daily goal in minutes for the chosen goal level (1 = smallest). */
    public int getDailyGoalTime(Context context, int goalLevel)
    {
        long[] minutes = longs("daily_goal_minutes");
        // With no readable list, 10 minutes is used.
        if (minutes.length == 0) return 10;
        // The level is clamped into the list: with [5,10,15,20], level 3 gives 15, level 0 gives 5
        // and level 9 gives 20.
        return (int) minutes[Math.max(0, Math.min(minutes.length - 1, goalLevel - 1))];
    }

    public int getDefaultSetting(Context context) { return integer("default_setting"); }
    public int getFamilyNumber(Context context) { return integer("family_number"); }
    public int getFamilyMembersCount(Context context) { return getFamilyNumber(context); }
    /** The plan that onboarding offers: "family" or "single". */
    public String getOnboardingOfferType(Context context) { return config().getString("onboarding_offer_type"); }
    public int getOnboardingType(Context context) { return integer("onboarding_type"); }
    public String getType56Active(Context context) { return getOnboardingOfferType(context); }
    public int getFirstDayOfWeek(Context context) { return integer("first_day_of_week"); }
    public boolean hasGuestPass(Context context) { return config().getBoolean("guest_pass"); }
    public int getGuestPassLimit(Context context) { return integer("guest_pass_limit"); }
    public int getMinMonths(Context context) { return integer("min_months"); }

    public int[] getNewUserHints(Context context)
    {
        long[] values = longs("new_user_hints");
        // Always two entries: "[5]" gives {5, 0}, and entries after the second are ignored.
        int[] hints = new int[2];
        for (int i = 0; i < hints.length && i < values.length; i++) hints[i] = (int) values[i];
        return hints;
    }

    public int getNpsAfter(Context context) { return integer("nps_after"); }
    public int getNpsAfterBees(Context context) { return integer("nps_after_bees"); }
    public String getNpsOffer(Context context) { return config().getString("nps_offer"); }
    public int getNpsOfferScore(Context context) { return integer("nps_offer_score"); }
    public int getOfferScreen(Context context) { return integer("offer_screen"); }
    public int getRatingThreshold(Context context) { return integer("rating_threshold"); }
    public String getReferrerReward(Context context) { return config().getString("referrer_reward"); }
    public int getReviewItemLimit(Context context) { return integer("review_item_limit"); }
    public int getSessionLimit(Context context) { return integer("session_limit"); }
    public int getShakeOfferFrequency(Context context, int index) { return integer("shake_offer_frequency"); }

    /** The products of the shake offer; index picks one of several lists separated by "|" in an entry. */
    public ArrayList<String> getShakeOfferList(Context context, int index)
    {
        ArrayList<String> list = strings("shake_offer_list");
        // Only the first entry decides whether the entries are split.
        if (list.isEmpty() || !list.get(0).contains("|")) return list;
        ArrayList<String> chosen = new ArrayList<>();
        for (String entry : list)
        {
            String[] variants = entry.split("\\|");
            // An entry with fewer variants falls back to its last one: ["a|b","c"] with index 1
            // gives ["b","c"].
            chosen.add(variants[Math.min(index, variants.length - 1)]);
        }
        return chosen;
    }

    public ArrayList<String> getSpecialOfferList(Context context) { return strings("special_offer_list"); }
    public boolean isSpecialOfferEnabled(Context context) { return config().getBoolean("special_offer"); }
    public boolean isShakeOfferShown(Context context) { return config().getBoolean("shake_offer"); }
    public int getStartWeek(Context context) { return integer("start_week"); }
    public int getSubscriptionFlowerPrice(Context context) { return integer("subscription_flower_price"); }

    /** The subscription plan offered during onboarding, or null when none is offered. */
    public String getSubscriptionPlan(Context context)
    {
        String plan = config().getString("subscription_plan");
        // An empty remote value means no plan is offered.
        return plan.isEmpty() ? null : plan;
    }

    public boolean isClarityEnabled(Context context) { return config().getBoolean("clarity"); }

    public boolean isCountrySupported(Context context, String country)
    {
        // A null country counts as supported; the code is upper-cased, so list entries only match
        // when written in upper case.
        return country == null || !strings("unsupported_countries").contains(country.toUpperCase());
    }

    public boolean isEndGameEnabled(Context context, String feature) { return strings("end_game_features").contains(feature); }
    public boolean isSkipGames(Context context) { return config().getBoolean("skip_games"); }
    public long[] getGameTimings(Context context) { return longs("game_timings"); }

    /** The daily goal in minutes of a goal mode (1 to 4) from "game_mode_labels"; a mode it lacks stays as it is. */
    public int resolveGameMode(Context context, int gameMode)
    {
        try
        {
            // With the default labels, mode 2 gives 10 minutes, and a mode missing from the
            // object, such as 7, comes back unchanged.
            return new JSONObject(config().getString("game_mode_labels")).optInt(String.valueOf(gameMode), gameMode);
        }
        catch (Exception e)
        {
            return gameMode;
        }
    }

    /** The favourites' limits; the words per session (buttonHeight) are the value the learner stored for the course, once one is stored. */
    public GameSettings getFavoriteLimits(Context context)
    {
        GameSettings limits = fill(new GameSettings(), "favorite_limits");
        // The stored per-course setting is 0 when the learner has chosen nothing, and then the
        // remote value stays.
        int stored = AppPreferences.getSettingValue(context, AppUtils.getStoredLanguageId(context), "ir");
        if (stored != 0) limits.buttonHeight = stored;
        return limits;
    }
    public GameSettings getGameSettings(Context context) { return fill(new GameSettings(), "game_settings"); }
    public GameSettings readGameSettings(Context context) { return getGameSettings(context); }
    public ScoreThresholds getFlowerPrices(Context context) { return fill(new ScoreThresholds(), "flower_prices"); }
    public ScoreThresholds getGamePackages(Context context) { return fill(new ScoreThresholds(), "game_packages"); }
    public NotificationSettings getNotificationSettings(Context context) { return fill(new NotificationSettings(), "notification_settings"); }
    public GameFlags getReverseTrialState(Context context) { return fill(new GameFlags(), "reverse_trial"); }
}

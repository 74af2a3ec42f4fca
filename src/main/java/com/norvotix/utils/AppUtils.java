package com.norvotix.utils;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Shared helpers of the app: time and days, the chosen languages and course, product ids and
 * prices, network state, views and fragments, text and colours.
 */
public class AppUtils
{
    public static final long DAY_MS = TimeUnit.DAYS.toMillis(1);
    public static final String PREFS = "app_utils";

    private static SharedPreferences prefs(Context context)
    {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static Context ctx(Object context)
    {
        return (Context) context;
    }

    // ---------------------------------------------------------------------------------------
    // Time and days. The "true" time is the device time corrected by the offset to the server
    // time that the last sync recorded.
    // ---------------------------------------------------------------------------------------

    public static long timeOffset = 0;

    public static long getTrueTimeMillis() { return System.currentTimeMillis() + timeOffset; }
    public static long getSyncedTimeMillis() { return getTrueTimeMillis(); }
    public static long currentTimeMillis() { return getTrueTimeMillis(); }
    public static long getCurrentTime() { return System.currentTimeMillis(); }
    public static long getCurrentTimeMillis() { return getTrueTimeMillis(); }
    public static long getCurrentTimestamp() { return getTrueTimeMillis(); }
    public static long getDefaultTimestamp() { return getLocalDayStartMillis(getTrueTimeMillis()); }

    /** True while the device clock is within a minute of the synced time. */
    public static boolean isDeviceTimeValid(Context context) { return Math.abs(timeOffset) < TimeUnit.MINUTES.toMillis(1); }

    public static Calendar getDefaultCalendar() { return Calendar.getInstance(); }
    public static Calendar getCalendar() { return newCalendar(); }

    public static Calendar newCalendar()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getTrueTimeMillis());
        return calendar;
    }

    /** Today at midnight, local time. */
    public static Calendar newDayCalendar()
    {
        Calendar calendar = newCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static Calendar getUtcCalendar()
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(getTrueTimeMillis());
        return calendar;
    }

    public static long getDayStartMillis() { return newDayCalendar().getTimeInMillis(); }

    public static long getLocalDayStartMillis(long time)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** The start of today in UTC. */
    public static long getTodayUtcMillis() { return getTrueTimeMillis() / DAY_MS * DAY_MS; }

    /** The number of the local day that holds time, counted from 1 January 1970. */
    public static int toDayNumber(long time)
    {
        return (int) ((time + TimeZone.getDefault().getOffset(time)) / DAY_MS);
    }

    public static int toDayNumber(Long time) { return toDayNumber(time.longValue()); }
    public static int getCurrentDayNumber() { return toDayNumber(getTrueTimeMillis()); }
    public static int getCurrentDay() { return getCurrentDayNumber(); }

    /** The local midnight that starts the given day number. */
    public static long daysToLocalMillis(int day)
    {
        long utc = day * DAY_MS;
        return utc - TimeZone.getDefault().getOffset(utc);
    }

    public static String formatDate(long time, String pattern) { return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time)); }
    public static String formatTimeMillis(long time, String pattern) { return formatDate(time, pattern); }

    private static Calendar parseDay(String day)
    {
        Calendar calendar = Calendar.getInstance();
        try
        {
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day));
        }
        catch (ParseException ignored)
        {
            // A malformed day counts as today.
        }
        return calendar;
    }

    /** [start, end) of each period from the start day to the end day, stepping by field. */
    private static List<Date[]> ranges(Calendar from, Calendar to, int field)
    {
        List<Date[]> ranges = new ArrayList<>();
        Calendar cursor = (Calendar) from.clone();
        while (!cursor.after(to))
        {
            Date start = cursor.getTime();
            cursor.add(field, 1);
            ranges.add(new Date[]{start, cursor.getTime()});
        }
        return ranges;
    }

    public static List<Date[]> getDateRangesDaily(String start, String end) { return ranges(parseDay(start), parseDay(end), Calendar.DAY_OF_MONTH); }

    public static List<Date[]> getMonthRanges(String start, String end)
    {
        Calendar from = parseDay(start);
        from.set(Calendar.DAY_OF_MONTH, 1);
        return ranges(from, parseDay(end), Calendar.MONTH);
    }

    /** The weeks of the month that holds start, each from the locale's first day of the week. */
    public static List<Date[]> getWeekRanges(Context context, Calendar start)
    {
        Calendar from = (Calendar) start.clone();
        from.set(Calendar.DAY_OF_MONTH, 1);
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.MONTH, 1);
        to.add(Calendar.DAY_OF_MONTH, -1);
        from.set(Calendar.DAY_OF_WEEK, from.getFirstDayOfWeek());
        return ranges(from, to, Calendar.WEEK_OF_YEAR);
    }

    // ---------------------------------------------------------------------------------------
    // Languages. A language id is the key of LocaleRegistry; the course is the language being
    // learnt, the app language the one the app speaks.
    // ---------------------------------------------------------------------------------------

    public static final int ENGLISH = 80;
    public static final int SPANISH = 53;
    private static final achievements.LocaleRegistry LOCALES = new achievements.LocaleRegistry();
    private static final List<String> RTL_LANGUAGES = Arrays.asList("ar", "he", "iw", "fa", "ur", "yi");

    public static String getLanguageCode(Context context, int languageId)
    {
        achievements.LocaleRegistry.LocaleEntry entry = LOCALES.getLocale(languageId);
        return entry != null ? entry.getTag() : "en-US";
    }

    public static Locale getLocale(String tag) { return Locale.forLanguageTag(tag); }
    public static Locale getLocale(Context context) { return getLocale(getLanguageCode(context, getLanguageId(context))); }
    public static Locale getAppLocale(Context context) { return getLocale(context); }

    /** The language id whose locale matches the device language best, else English. */
    public static int getSystemLanguageId(Context context)
    {
        Locale device = context.getResources().getConfiguration().getLocales().get(0);
        int best = ENGLISH;
        for (int i = 0; i < LOCALES.locales.size(); i++)
        {
            Locale locale = getLocale(LOCALES.locales.valueAt(i).getTag());
            if (!locale.getLanguage().equals(device.getLanguage())) continue;
            if (locale.getCountry().equals(device.getCountry())) return LOCALES.locales.keyAt(i);
            if (best == ENGLISH) best = LOCALES.locales.keyAt(i);
        }
        return best;
    }

    /** The app language. */
    public static int getLanguageId(Context context) { return AppPreferences.getNativeLanguageCode(context, false); }
    public static int getNativeLanguageId(Context context) { return getLanguageId(context); }
    public static int getCurrentLanguageId(Context context) { return getLanguageId(context); }

    /** The course: the language being learnt. */
    public static int getStoredLanguageId(Context context)
    {
        int course = AppPreferences.getCurrentCourseCode(context);
        return course > 0 ? course : getDefaultCourse(context);
    }

    public static int getStoredLanguageId(Object context) { return getStoredLanguageId(ctx(context)); }
    /** The dashboard tab last selected (1 alphabet, 2 words, 3 phrases), as DashboardFragment stores it by updateSetting; at first the course's first tab. */
    public static int getStoredLanguageIndex(Context context) { return prefs(context).getInt("appearance", getFirstDashboardTab(context)); }
    /** A course without an alphabet has no alphabet tab: its dashboard starts at the words. */
    private static int getFirstDashboardTab(Context context) { return isLanguageNotExcluded(context) ? 2 : 1; }
    public static int getCurrentCourseId(Context context) { return getStoredLanguageId(context); }
    public static int getCourseId(Context context) { return getStoredLanguageId(context); }
    public static int getActiveCourseId(Context context) { return getStoredLanguageId(context); }
    public static int getSelectedLanguageId(Context context) { return getStoredLanguageId(context); }
    public static int getPreferredLanguageId(Context context, boolean course) { return course ? getStoredLanguageId(context) : getLanguageId(context); }

    /** The course chosen before the current one, or -1. */
    public static int getLastLanguageId(Context context) { return prefs(context).getInt("last_course", -1); }

    /** English, or Spanish for users whose app language is English. */
    public static int getDefaultCourse(Context context)
    {
        int app = AppPreferences.getNativeLanguageCode(context, false);
        return getLanguageCode(context, app).startsWith("en") ? SPANISH : ENGLISH;
    }


    public static String getLanguageTitleFor(Context context, int languageId, int inLanguageId)
    {
        Locale locale = getLocale(getLanguageCode(context, languageId));
        String name = locale.getDisplayName(getLocale(getLanguageCode(context, inLanguageId)));
        return name.isEmpty() ? name : name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }

    public static String getLanguageTitle(Context context, int languageId) { return getLanguageTitleFor(context, languageId, getLanguageId(context)); }

    public static String getLanguageTitleSafe(Context context, int languageId)
    {
        return LOCALES.getLocale(languageId) == null ? "" : getLanguageTitle(context, languageId);
    }

    public static String getLanguageName(Context context, int languageId) { return getLanguageTitle(context, languageId); }
    public static String getLanguageName(Context context) { return getLanguageTitle(context, getStoredLanguageId(context)); }
    public static String getTargetLanguageName(Context context) { return getLanguageName(context); }
    public static String getCourseName(Context context, int courseId) { return getLanguageTitle(context, courseId); }

    /** Learning a variant of the app language itself, e.g. English from English: translations are hidden. */
    public static boolean isSimilarLanguage(Context context)
    {
        return getLocale(getLanguageCode(context, getStoredLanguageId(context))).getLanguage()
                .equals(getLocale(getLanguageCode(context, getLanguageId(context))).getLanguage());
    }

    public static boolean isSingleLanguageMode(Context context) { return isSimilarLanguage(context); }

    public static boolean isRtlLanguage(Context context) { return isRtlLanguage(context, getStoredLanguageId(context)); }
    public static boolean isRtlLanguage(Context context, int languageId) { return RTL_LANGUAGES.contains(getLocale(getLanguageCode(context, languageId)).getLanguage()); }
    public static boolean isRtl(Context context) { return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL; }
    public static boolean isRtlLayout(Context context) { return isRtl(context); }
    public static boolean isRightToLeft(Context context) { return isRtl(context); }
    public static boolean isRtlDirection(Context context) { return isRtl(context); }
    public static boolean isRtlInterface(Context context) { return isRtl(context); }
    public static boolean needsRtlLayout(Context context) { return isRtlLanguage(context); }
    public static boolean isRtlLocale() { return RTL_LANGUAGES.contains(Locale.getDefault().getLanguage()); }

    public static boolean isRtlChar(char c)
    {
        byte direction = Character.getDirectionality(c);
        return direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    public static Configuration createLocaleConfiguration(Context context, int languageId)
    {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        Locale locale = getLocale(getLanguageCode(context, languageId));
        Locale.setDefault(locale);
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        return config;
    }

    public static Configuration updateLocaleConfiguration(Context context, int languageId)
    {
        Configuration config = createLocaleConfiguration(context, languageId);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        return config;
    }

    /** A context whose resources speak the app language. */
    public static Context applyLocaleToContext(Context context)
    {
        return context.createConfigurationContext(createLocaleConfiguration(context, getLanguageId(context)));
    }

    public static void setAppLanguage(Context context, Integer languageId)
    {
        if (languageId != null) updateLocaleConfiguration(context, languageId);
    }

    /** Signs that may stand inside a word of the language (apostrophes, hyphens, dots). */
    public static String getMiddleSignsAsString(Context context, int languageId)
    {
        String language = getLocale(getLanguageCode(context, languageId)).getLanguage();
        return "fr".equals(language) || "it".equals(language) || "en".equals(language) || "ca".equals(language) ? "'’-" : "-";
    }

    public static ArrayList<String> getMiddleSigns(Context context, int languageId)
    {
        ArrayList<String> signs = new ArrayList<>();
        for (char c : getMiddleSignsAsString(context, languageId).toCharArray()) signs.add(String.valueOf(c));
        return signs;
    }

    /** Punctuation that may close a word or sentence of the language. */
    public static ArrayList<String> getEndSignList(Context context, int languageId)
    {
        ArrayList<String> signs = new ArrayList<>(Arrays.asList(".", ",", "!", "?", ":", ";", "…", "\""));
        String language = getLocale(getLanguageCode(context, languageId)).getLanguage();
        if ("es".equals(language)) signs.addAll(Arrays.asList("¡", "¿"));
        if ("ar".equals(language) || "fa".equals(language) || "ur".equals(language)) signs.addAll(Arrays.asList("،", "؟", "؛"));
        if ("zh".equals(language) || "ja".equals(language)) signs.addAll(Arrays.asList("。", "，", "！", "？", "、"));
        return signs;
    }

    /** Whether the language writes spaces between the words of a phrase. */
    public static boolean hasPhraseSpaces(Context context, int languageId)
    {
        String language = getLocale(getLanguageCode(context, languageId)).getLanguage();
        return !("zh".equals(language) || "ja".equals(language) || "th".equals(language));
    }

    /** Lower-cases a word unless the language keeps its capitals (German nouns). */
    public static String lowerCaseUnlessFlagged(String word, int languageId)
    {
        return word == null || languageId == 24 ? word : word.toLowerCase(Locale.ROOT);
    }

    public static String toPersianDigits(Context context, int number)
    {
        String digits = String.valueOf(number);
        if (!"fa".equals(getLocale(context).getLanguage())) return digits;
        StringBuilder out = new StringBuilder();
        for (char c : digits.toCharArray()) out.append(Character.isDigit(c) ? (char) ('۰' + (c - '0')) : c);
        return out.toString();
    }

    // ---------------------------------------------------------------------------------------
    // Products. "one" products unlock the current course, "all" products every course; game
    // packages are consumable hint packs.
    // ---------------------------------------------------------------------------------------

    private static final String PKG = "com.fel.";
    private static final List<String> SKU_LIST_SUBSCRIPTIONS = Arrays.asList(PKG + "one.subscription.12month", PKG + "all.subscription.12month",
            PKG + "all.subscription.6month.50off", PKG + "all.subscription.1month.trial", PKG + "all.subscription.12month.50off", PKG + "all.subscription.12month.30off");
    private static final List<String> PLAN_SUBSCRIPTIONS = Arrays.asList(PKG + "one.subscription", PKG + "all.subscription", PKG + "one.family", PKG + "all.family");
    private static final List<String> LIFETIME = Arrays.asList(PKG + "premium.lifetime", PKG + "premium.lifetime.30off", PKG + "premium.lifetime.50off",
            PKG + "one.premium.lifetime", PKG + "one.premium.lifetime.10off", PKG + "one.premium.lifetime.20off", PKG + "one.premium.lifetime.30off",
            PKG + "one.premium.lifetime.40off", PKG + "one.premium.lifetime.50off", PKG + "one.premium.lifetime.60off", PKG + "one.premium.lifetime.70off");
    private static final List<String> GAME_PACKAGES = Arrays.asList(PKG + "all.gamepackage", PKG + "all.gamepackage1", PKG + "all.gamepackage2",
            PKG + "all.gamepackage3", PKG + "all.gamepackage4");

    /** Subscriptions whose length is part of the id. */
    public static ArrayList<String> getSubscriptionIds() { return new ArrayList<>(SKU_LIST_SUBSCRIPTIONS); }

    public static ArrayList<String> getSubscriptionProductIds()
    {
        ArrayList<String> ids = new ArrayList<>(PLAN_SUBSCRIPTIONS);
        ids.addAll(SKU_LIST_SUBSCRIPTIONS);
        return ids;
    }

    public static ArrayList<String> getLifetimeProductIds() { return new ArrayList<>(LIFETIME); }

    public static ArrayList<String> getPremiumProductIds()
    {
        ArrayList<String> ids = new ArrayList<>();
        for (String id : LIFETIME) if (isAllLifetimeProduct(id)) ids.add(id);
        return ids;
    }

    /** Products that unlock content: subscriptions and lifetime purchases. */
    public static ArrayList<String> getProductIds()
    {
        ArrayList<String> ids = getSubscriptionProductIds();
        ids.addAll(LIFETIME);
        return ids;
    }

    public static ArrayList<String> getAllItems()
    {
        ArrayList<String> ids = getProductIds();
        ids.addAll(GAME_PACKAGES);
        return ids;
    }

    public static ArrayList<String> getTrialProductIds()
    {
        ArrayList<String> ids = new ArrayList<>();
        for (String id : getAllItems()) if (id.contains("trial")) ids.add(id);
        return ids;
    }

    public static boolean isSubscriptionProduct(String id) { return getSubscriptionProductIds().contains(id); }
    public static boolean isOneSubscriptionProduct(String id) { return id != null && (id.startsWith(PKG + "one.subscription") || id.equals(PKG + "one.family")); }
    public static boolean isLifetimeProduct(String id) { return LIFETIME.contains(id); }
    public static boolean isLifetimeSku(String id) { return isLifetimeProduct(id); }
    public static boolean isOneLifetimeProduct(String id) { return isLifetimeProduct(id) && id.startsWith(PKG + "one."); }
    public static boolean isAllLifetimeProduct(String id) { return isLifetimeProduct(id) && id.startsWith(PKG + "premium."); }
    public static boolean isInSecondaryList(String id) { return isOneLifetimeProduct(id); }
    public static boolean isSupportedCode(String id) { return isLifetimeProduct(id); }
    public static boolean isKnownCode(String id) { return isSubscriptionProduct(id); }
    public static boolean isLegacySku(String id) { return SKU_LIST_SUBSCRIPTIONS.contains(id); }
    public static boolean isHintsProduct(String id) { return GAME_PACKAGES.contains(id); }
    public static boolean isGamePackage(String id) { return isHintsProduct(id); }
    public static boolean isProductListed(String id) { return getAllItems().contains(id); }
    public static boolean isFreeTrialProduct(String offerId) { return offerId != null && offerId.contains("trial"); }

    /** Products that are not plans with a base plan: lifetime purchases and hint packs. */
    public static boolean isSpecialType(String id) { return isLifetimeProduct(id) || isHintsProduct(id); }

    /** The months in a subscription id such as "…12month…", else 1. */
    public static int getSubscriptionMonths(String id)
    {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)month").matcher(id == null ? "" : id);
        return m.find() ? Integer.parseInt(m.group(1)) : 1;
    }

    /** Easy and smart hints that a hint pack gives: packs 1 to 4 use the remote pack sizes, the plain pack the smallest. */
    public static int[] getHintsForProduct(Context context, String sku)
    {
        app.games.model.ScoreThresholds packs = new achievements.RemoteConfigReader().getGamePackages(context);
        switch (GAME_PACKAGES.indexOf(sku))
        {
            case 1: return packs.mistakeLimits;
            case 2: return packs.mediumLimits;
            case 3: return packs.hardLimits;
            case 4: return packs.expertLimits;
            case 0: return packs.hintLimits;
            default: return new int[]{0, 0};
        }
    }

    public static String hashString(String text) { return md5Hex(text); }

    public static String md5Hex(String text)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The account id given to the store with an in-app purchase: user, course and product. */
    public static String buildInAppProfileId(Context context, String productId)
    {
        return md5Hex(AppPreferences.getCurrentUserId(context) + "_" + getStoredLanguageId(context) + "_" + productId);
    }

    // ---------------------------------------------------------------------------------------
    // Prices. Store prices come in micros (a millionth of the currency unit).
    // ---------------------------------------------------------------------------------------

    public static String formatPriceTotal(Context context, String currencyCode, long micros)
    {
        NumberFormat format = NumberFormat.getCurrencyInstance(getLocale(context));
        try
        {
            format.setCurrency(Currency.getInstance(currencyCode));
        }
        catch (RuntimeException ignored)
        {
            // An unknown code keeps the locale's currency.
        }
        return format.format(micros / 1_000_000.0);
    }

    public static String formatPricePerMonth(Context context, String currencyCode, long micros, int months)
    {
        return formatPriceTotal(context, currencyCode, months > 0 ? micros / months : micros);
    }

    public static String formatPricePerPeriod(Context context, String currencyCode, long micros, int months) { return formatPricePerMonth(context, currencyCode, micros, months); }

    /** Months in an ISO billing period such as "P1Y", "P6M" or "P1W" (a week counts as a quarter month). */
    public static float periodMonths(String period)
    {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("P(\\d+)([YMWD])").matcher(period == null ? "" : period.toUpperCase(Locale.ROOT));
        if (!m.find()) return 1;
        int n = Integer.parseInt(m.group(1));
        switch (m.group(2))
        {
            case "Y": return n * 12f;
            case "W": return n / 4f;
            case "D": return n / 30f;
            default: return n;
        }
    }

    /** Percent saved by the second price against the first, per month. */
    private static int discount(long firstMicros, float firstMonths, long secondMicros, float secondMonths)
    {
        if (firstMicros <= 0 || firstMonths <= 0 || secondMonths <= 0) return 0;
        double first = firstMicros / firstMonths, second = secondMicros / secondMonths;
        return (int) Math.max(0, Math.round(100 - second * 100 / first));
    }

    public static int calculateSubsDiscount(Context context, PurchaseInfo.SubscriptionOffer previous, PurchaseInfo.SubscriptionOffer offer)
    {
        if (previous == null || offer == null) return 0;
        return discount(previous.getPriceMicros(), Math.max(1, previous.getMonths()), offer.getPriceMicros(), Math.max(1, offer.getMonths()));
    }

    public static int getDiscountPercent(Context context, PurchaseInfo.SubscriptionOffer previous, PurchaseInfo.SubscriptionOffer offer)
    {
        return calculateSubsDiscount(context, previous, offer);
    }

    public static int calculateLifetimeDiscount(PurchaseInfo current, PurchaseInfo next)
    {
        if (current == null || next == null) return 0;
        return discount(current.getOneTimeOffer().getPriceMicros(), 1, next.getOneTimeOffer().getPriceMicros(), 1);
    }

    // ---------------------------------------------------------------------------------------
    // The user's state: subscription, sign-in, network.
    // ---------------------------------------------------------------------------------------

    public static boolean isSubscribed(Context context) { return app.progress.SubscriptionManager.getInstance(context).hasActiveSubscription(getStoredLanguageId(context)); }
    public static boolean hasActiveSubscription(Context context) { return isSubscribed(context); }
    public static boolean hasFullAccess(Context context) { return isSubscribed(context); }
    public static boolean isPremiumUser(Context context) { return app.progress.SubscriptionManager.getInstance(context).isActiveForCourse(getStoredLanguageId(context)); }
    public static int getPurchaseState(Context context) { return isSubscribed(context) ? 1 : 0; }

    /** 0 offline, 1 on a metered network (mobile data), 2 on an unmetered one (Wi-Fi). */
    public static int getConnectionType(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return 0;
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ? 2 : 1;
    }

    public static int getNetworkType(Context context) { return getConnectionType(context); }
    public static int getNetworkState(Context context) { return getConnectionType(context); }
    public static int getNetworkStatus(Context context) { return getConnectionType(context); }
    public static int getConnectionStatus(Context context) { return getConnectionType(context); }
    public static int getConnectivityState(Context context) { return getConnectionType(context); }
    public static int getBillingStatus(Context context) { return getConnectionType(context); }
    public static int isNetworkAvailable(Context context) { return getConnectionType(context); }
    public static boolean hasDataConnection(Context context) { return getConnectionType(context) != 0; }

    /** 0 when nobody is signed in, else the sign-in type (1 e-mail, 2 Google, 3 Facebook, …). */
    public static int getLoginStatus(Context context) { return AppPreferences.getCurrentUserId(context) == null ? 0 : AppPreferences.getUserSignInType(context); }
    public static int getLoginMode(Context context) { return AppPreferences.getUserSignInType(context); }
    public static int getUserState(Context context) { return getLoginStatus(context); }

    public static String getLoginProviderName(Context context)
    {
        switch (getLoginStatus(context))
        {
            case 0: return "none";
            case 1: return "email";
            case 2: return "google";
            case 3: return "facebook";
            case 4: return "apple";
            default: return "other";
        }
    }

    public static boolean isRestoreAvailable(Context context) { return getLoginStatus(context) != 0; }

    /** The store is asked for purchases at most once a day. */
    public static boolean isSubscriptionCheckNeeded(Context context)
    {
        long last = prefs(context).getLong("subscription_check", 0);
        if (getTrueTimeMillis() - last < DAY_MS) return false;
        prefs(context).edit().putLong("subscription_check", getTrueTimeMillis()).apply();
        return true;
    }

    /** Guest passes the user can still give away. */
    public static int getRemainingFreeCount(Context context)
    {
        return Math.max(0, new achievements.RemoteConfigReader().getGuestPassLimit(context) - AppPreferences.getGuestCount(context));
    }

    public static int getStatsCount(Context context) { return AppPreferences.getGuestCount(context); }

    public static boolean isValidEmail(String email) { return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches(); }
    public static boolean isValidUserId(String uid) { return uid != null && uid.matches("[A-Za-z0-9]{20,}"); }
    public static String sanitizeUid(String uid) { return uid == null ? "" : uid.replaceAll("[.#$\\[\\]/]", "_"); }

    // ---------------------------------------------------------------------------------------
    // Screen, views and animations.
    // ---------------------------------------------------------------------------------------

    public static int dpToPixels(float dp) { return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, android.content.res.Resources.getSystem().getDisplayMetrics())); }
    public static int dpToPx(int dp) { return dpToPixels(dp); }
    public static int pxToDp(int px) { return Math.round(px / android.content.res.Resources.getSystem().getDisplayMetrics().density); }
    public static int getScreenWidthPx(Context context) { return context.getResources().getDisplayMetrics().widthPixels; }
    public static int getOrientation(Context context) { return context.getResources().getConfiguration().orientation; }
    public static boolean isTabletLayout(Context context) { return context.getResources().getConfiguration().smallestScreenWidthDp >= 600; }
    public static boolean isLargeScreen(Context context) { return isTabletLayout(context); }
    public static boolean isCompactLayout(Context context) { return context.getResources().getConfiguration().screenHeightDp < 600; }

    public static boolean hasHingeAngleSensor(Context context)
    {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return manager != null && manager.getDefaultSensor(Sensor.TYPE_HINGE_ANGLE) != null;
    }

    /** Whether the user switched animations off in the system settings. */
    public static boolean isAnimationsDisabled(Context context)
    {
        return android.provider.Settings.Global.getFloat(context.getContentResolver(), android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
    }

    public static boolean isAnimationSupported(Context context) { return !isAnimationsDisabled(context); }

    public static void hideKeyboard(Context context, View view)
    {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && view != null) manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideKeyboardFromActivity(Context context)
    {
        if (context instanceof Activity) hideKeyboard(context, ((Activity) context).getWindow().getDecorView());
    }

    public static void animateProgressBar(ProgressBar bar, float progress)
    {
        ObjectAnimator.ofInt(bar, "progress", bar.getProgress(), Math.round(progress <= 1f ? progress * bar.getMax() : progress)).setDuration(500).start();
    }

    public static void animateTextColor(TextView view, int from, int to)
    {
        ObjectAnimator animator = ObjectAnimator.ofInt(view, "textColor", from, to);
        animator.setEvaluator(new ArgbEvaluator());
        animator.setDuration(300).start();
    }

    /** Blinks the text colour from the first colour resource to the second and back. */
    public static void animateTextColorPulse(Context context, TextView view, int fromRes, int toRes, long duration)
    {
        int from = context.getColor(fromRes);
        ObjectAnimator animator = ObjectAnimator.ofInt(view, "textColor", from, context.getColor(toRes), from);
        animator.setEvaluator(new ArgbEvaluator());
        animator.setDuration(duration).start();
    }

    public static void animateTextColor(TextView view, int to) { animateTextColor(view, view.getCurrentTextColor(), to); }

    /** Fades a view from one alpha to another; hide makes it gone at the end. */
    public static void animateViewAlpha(View view, float from, float to, final boolean hide)
    {
        view.setAlpha(from);
        view.animate().alpha(to).setDuration(300).withEndAction(() -> {
            if (hide) view.setVisibility(View.GONE);
        }).start();
    }

    public static void crossFadeText(final TextView view, final String text, final int duration)
    {
        view.animate().alpha(0f).setDuration(duration / 2).withEndAction(() -> {
            view.setText(text);
            view.animate().alpha(1f).setDuration(duration / 2).start();
        }).start();
    }

    private static Drawable drawable(Context context, int res) { return androidx.core.content.ContextCompat.getDrawable(context, res); }

    /** Fades the background from one drawable or colour resource to another. */
    public static void crossfadeBackground(Context context, View view, int fromRes, int toRes, int duration)
    {
        TransitionDrawable transition = new TransitionDrawable(new Drawable[]{drawable(context, fromRes), drawable(context, toRes)});
        transition.setCrossFadeEnabled(true);
        view.setBackground(transition);
        transition.startTransition(duration);
    }

    /** Fades to the first resource and back to the second. */
    public static void animateBackground(Context context, View view, int fromRes, int toRes, int duration)
    {
        crossfadeBackground(context, view, toRes, fromRes, duration / 2);
        view.postDelayed(() -> crossfadeBackground(context, view, fromRes, toRes, duration / 2), duration / 2);
    }

    /** Fades the background from the first resource over the second to the third. */
    public static void crossfadeBackgroundIfVisible(Context context, View view, int firstRes, int secondRes, int thirdRes, int duration)
    {
        if (!view.isShown()) return;
        crossfadeBackground(context, view, firstRes, secondRes, duration / 2);
        view.postDelayed(() -> crossfadeBackground(context, view, secondRes, thirdRes, duration / 2), duration / 2);
    }

    public static void crossfadeBackgroundWithDelay(Context context, View view, int fromRes, int toRes, int duration, int delay)
    {
        view.postDelayed(() -> crossfadeBackground(context, view, fromRes, toRes, duration), delay);
    }

    public static void tintDrawable(Drawable drawable, int color)
    {
        if (drawable != null) drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /** The view's position inside the app's content area, i.e. without the status bar. */
    public static int[] getViewPositionWithoutInsets(Context context, View view)
    {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        Rect frame = new Rect();
        ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        location[1] -= frame.top;
        return location;
    }

    /** The child's position relative to the ancestor. */
    public static int[] getRelativePosition(View ancestor, View child)
    {
        int[] ancestorLocation = new int[2], childLocation = new int[2];
        ancestor.getLocationInWindow(ancestorLocation);
        child.getLocationInWindow(childLocation);
        return new int[]{childLocation[0] - ancestorLocation[0], childLocation[1] - ancestorLocation[1]};
    }

    /** The width of a card when the list shows as many 56 dp cards as fit, sharing the rest. */
    public static int getCardWidth(Context context, RecyclerView list)
    {
        int width = list.getWidth() > 0 ? list.getWidth() : getScreenWidthPx(context);
        int count = Math.max(1, width / dpToPixels(56));
        return width / count;
    }

    public static int getCellSize(Context context, RecyclerView list) { return getCardWidth(context, list); }

    /** The largest text size (sp, 14 to 24) at which all the words fit the flow layout's width in three rows. */
    public static int fitTextSize(Context context, LinearLayout container, com.nex3z.flowlayout.FlowLayout flow, List<String> words)
    {
        int width = (flow.getWidth() > 0 ? flow.getWidth() : container.getWidth() > 0 ? container.getWidth() : getScreenWidthPx(context)) * 3;
        TextPaint paint = new TextPaint();
        for (int sp = 24; sp > 14; sp--)
        {
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()));
            float total = 0;
            for (String word : words) total += paint.measureText(word) + dpToPixels(24);
            if (total <= width) return sp;
        }
        return 14;
    }

    /** Breaks the text before the words that no longer fit the width. */
    public static String wrapTextToFit(TextView view, int maxWidth, String text)
    {
        StringBuilder out = new StringBuilder(), line = new StringBuilder();
        for (String word : text.split(" "))
        {
            String next = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && view.getPaint().measureText(next) > maxWidth)
            {
                out.append(line).append('\n');
                line = new StringBuilder(word);
            }
            else line = new StringBuilder(next);
        }
        return out.append(line).toString();
    }

    /** Breaks the text at the space nearest its middle. */
    public static String splitTextInTwoLines(String text)
    {
        int middle = text.length() / 2, before = text.lastIndexOf(' ', middle), after = text.indexOf(' ', middle);
        int at = before < 0 ? after : after < 0 ? before : (middle - before <= after - middle ? before : after);
        return at < 0 ? text : text.substring(0, at) + "\n" + text.substring(at + 1);
    }

    public static String toHintText(String text) { return splitTextInTwoLines(text); }

    /** A text as shown on a tile: one line, without markup. */
    public static String toDisplayText(String text) { return text == null ? "" : toSpanned(text).toString().replace('\n', ' ').trim(); }

    // ---------------------------------------------------------------------------------------
    // Fragments and activity windows.
    // ---------------------------------------------------------------------------------------

    private static FragmentManager fragments(Context context)
    {
        return context instanceof FragmentActivity ? ((FragmentActivity) context).getSupportFragmentManager() : null;
    }

    /** Closes the fragment, sliding it out when animated. */
    public static void replaceFragment(Context context, Fragment fragment, boolean animated)
    {
        FragmentManager manager = fragment != null && fragment.isAdded() ? fragment.getParentFragmentManager() : fragments(context);
        if (manager == null || fragment == null || manager.isStateSaved()) return;
        androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction();
        if (animated) transaction.setCustomAnimations(0, isRtl(context) ? android.R.anim.slide_in_left : android.R.anim.slide_out_right);
        transaction.remove(fragment).commitAllowingStateLoss();
    }

    public static void replaceFragmentAnimated(Context context, Fragment fragment) { replaceFragment(context, fragment, true); }
    public static void replaceFragment(Context context, Fragment fragment) { replaceFragment(context, fragment, true); }

    public static void replaceFragmentAnimated(Context context, String tag, boolean animated)
    {
        FragmentManager manager = fragments(context);
        if (manager != null) replaceFragment(context, manager.findFragmentByTag(tag), animated);
    }
    public static void removeFragment(Context context, Fragment fragment) { replaceFragment(context, fragment, false); }
    public static void closeFragment(Context context, Fragment fragment) { replaceFragment(context, fragment, true); }

    /** Detaches and attaches the tagged fragment so that it builds its view again. */
    public static void refreshFragmentByTag(Context context, String tag, boolean now)
    {
        FragmentManager manager = fragments(context);
        Fragment fragment = manager == null ? null : manager.findFragmentByTag(tag);
        if (fragment == null) return;
        manager.beginTransaction().detach(fragment).commitNowAllowingStateLoss();
        if (now) manager.beginTransaction().attach(fragment).commitNowAllowingStateLoss();
        else manager.beginTransaction().attach(fragment).commitAllowingStateLoss();
    }

    public static void resetBackStack(Context context)
    {
        FragmentManager manager = fragments(context);
        if (manager != null && !manager.isStateSaved()) manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /** Mode 1 is full screen: the status bar hides. */
    public static void setScreenMode(Context context, int mode)
    {
        if (!(context instanceof Activity)) return;
        android.view.Window window = ((Activity) context).getWindow();
        if (mode == 1) window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void resetScreenMode(Context context) { setScreenMode(context, 0); }
    public static void enterGameMode(Context context, int mode) { setScreenMode(context, mode); }
    public static void exitGameMode(Context context) { resetScreenMode(context); }

    /** Mode 1 locks portrait, 2 landscape, anything else follows the sensor. */
    public static void setScreenOrientation(Context context, int mode)
    {
        if (context instanceof Activity)
            ((Activity) context).setRequestedOrientation(mode == 1 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    : mode == 2 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public static void setOrientationMode(Context context, int mode) { setScreenOrientation(context, isTabletLayout(context) ? 0 : mode); }
    public static void resetScreenOrientation(Context context) { setScreenOrientation(context, 0); }
    public static void resetOrientation(Context context) { resetScreenOrientation(context); }

    /** Colours the status and navigation bars with the given colour resources; light colours get dark icons. */
    public static void applyActivityBarColors(Activity activity, int statusColorRes, int navigationColorRes)
    {
        android.view.Window window = activity.getWindow();
        int status = activity.getColor(statusColorRes), navigation = activity.getColor(navigationColorRes);
        window.setStatusBarColor(status);
        window.setNavigationBarColor(navigation);
        androidx.core.view.WindowInsetsControllerCompat insets = new androidx.core.view.WindowInsetsControllerCompat(window, window.getDecorView());
        insets.setAppearanceLightStatusBars(androidx.core.graphics.ColorUtils.calculateLuminance(status) > 0.5);
        insets.setAppearanceLightNavigationBars(androidx.core.graphics.ColorUtils.calculateLuminance(navigation) > 0.5);
    }

    public static void applyWindowBarColors(android.view.Window window, int statusColorRes, int navigationColorRes)
    {
        window.setStatusBarColor(window.getContext().getColor(statusColorRes));
        window.setNavigationBarColor(window.getContext().getColor(navigationColorRes));
    }
    public static void setSystemBarColors(Activity activity, int statusColorRes, int navigationColorRes) { applyActivityBarColors(activity, statusColorRes, navigationColorRes); }

    /** Tints an icon with the text colour of the current theme; style 2 is the secondary text colour. */
    public static void applyIconStyle(Context context, ImageView view, int style)
    {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(style == 2 ? android.R.attr.textColorSecondary : android.R.attr.textColorPrimary, value, true);
        int color = value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
        if (view != null) view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public static void applyIconTheme(Context context, ImageView view, int style) { applyIconStyle(context, view, style); }
    public static void setupToolbarIcon(Context context, ImageView view, int style) { applyIconStyle(context, view, style); }
    public static void styleCloseButton(Context context, ImageView view, int style) { applyIconStyle(context, view, style); }

    public static void applyTextStyle(Context context, TextView view, int style)
    {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(style == 2 ? android.R.attr.textColorSecondary : android.R.attr.textColorPrimary, value, true);
        if (view != null) view.setTextColor(value.resourceId != 0 ? context.getColor(value.resourceId) : value.data);
    }

    // ---------------------------------------------------------------------------------------
    // Theme and colours. Colours for inline html are "#RRGGBB" strings of the current theme.
    // ---------------------------------------------------------------------------------------

    public static boolean isDarkMode(Context context) { return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES; }
    public static boolean isDarkModeEnabled(Context context) { return isDarkMode(context); }
    public static boolean isDarkModeNight(Context context) { return isDarkMode(context); }
    public static boolean isDarkTheme(Context context) { return isDarkMode(context); }
    public static boolean isNightMode(Context context) { return isDarkMode(context); }
    public static boolean isNightModeOn(Context context) { return isDarkMode(context); }

    /** The dashboard page of the stored tab: pages start at the course's first tab. */
    public static int getDisplayModeIndex(Context context)
    {
        int first = getFirstDashboardTab(context);
        return Math.max(0, prefs(context).getInt("appearance", first) - first);
    }

    public static void applyNightMode(Context context)
    {
        int mode = AppPreferences.getAppearanceState(context);
        AppCompatDelegate.setDefaultNightMode(mode == 1 ? AppCompatDelegate.MODE_NIGHT_NO : mode == 2 ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    public static void applyAppearance(Context context) { applyNightMode(context); }
    public static void applyTheme(Context context) { applyNightMode(context); }

    public static void applyAppSettings(Context context)
    {
        applyNightMode(context);
        updateLocaleConfiguration(context, getLanguageId(context));
    }

    private static int themeColor(Context context, int attr, int fallback)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) return fallback;
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }

    public static String toHex(int color) { return String.format("#%06X", 0xFFFFFF & color); }

    public static int getThemeColor(Context context) { return themeColor(context, android.R.attr.colorAccent, Color.rgb(0, 175, 240)); }
    public static String getAccentColor(Context context) { return toHex(getThemeColor(context)); }
    public static String getAccentColorHex(Context context) { return getAccentColor(context); }
    public static String getColorHex(Context context) { return getAccentColor(context); }
    public static String getHighlightColor(Context context) { return getAccentColor(context); }
    public static String getHexColor(Context context) { return getAccentColor(context); }
    public static String getHtmlColor(Context context) { return getAccentColor(context); }
    public static String getHintColor(Context context) { return toHex(themeColor(context, android.R.attr.textColorHint, Color.GRAY)); }
    public static String getBlankColor(Context context) { return getHintColor(context); }
    public static String getBackgroundColorHex(Context context) { return toHex(themeColor(context, android.R.attr.textColorSecondary, Color.GRAY)); }

    /** The theme's colour for the three colours of course texts: 1 accent, 2 text, 3 secondary text. */
    public static String getThemeColorHex(Context context, int kind)
    {
        switch (kind)
        {
            case 1: return getAccentColor(context);
            case 2: return toHex(themeColor(context, android.R.attr.textColorPrimary, Color.DKGRAY));
            default: return getBackgroundColorHex(context);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Text.
    // ---------------------------------------------------------------------------------------

    public static Spanned toSpanned(String html) { return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY); }
    public static Spanned fromHtml(String html) { return toSpanned(html); }

    /** Adds a centred text of the size to the column of a screen built in code. */
    public static android.widget.TextView addText(android.widget.LinearLayout parent, CharSequence text, float size) {
        android.widget.TextView view = new android.widget.TextView(parent.getContext());
        view.setText(text);
        view.setTextSize(size);
        view.setGravity(android.view.Gravity.CENTER);
        parent.addView(view);
        return view;
    }

    /** The number with its thousands separated by the given character. */
    public static String applySeparator(int number, char separator)
    {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ROOT);
        symbols.setGroupingSeparator(separator);
        return new DecimalFormat("#,###", symbols).format(number);
    }

    public static String formatNumber(int number, char separator) { return applySeparator(number, separator); }
    public static String formatGroupedNumber(int number, char separator) { return applySeparator(number, separator); }

    /** Fills the first placeholder (%s, %d or %1$s) of the text with the value. */
    public static String replacePlaceholder(String text, String value)
    {
        return text == null ? null : text.replaceFirst("%(1\\$)?[sd]", java.util.regex.Matcher.quoteReplacement(value));
    }

    public static String formatSingleArg(String text, String value) { return replacePlaceholder(text, value); }
    public static String formatTwoArgs(String text, String first, String second) { return replacePlaceholder(replacePlaceholder(text, first).replace("%2$s", second), second); }

    /** Replaces the tokens {language} and {course} in a text with the app and course language names. */
    public static String localizeEmbeddedTokens(Context context, String text)
    {
        return text.replace("{language}", getLanguageTitle(context, getLanguageId(context))).replace("{course}", getLanguageName(context));
    }

    public static char getInitial(String text) { return text == null || text.isEmpty() ? ' ' : Character.toUpperCase(text.charAt(0)); }

    /** A word made only of digits, punctuation and symbols. */
    public static boolean isNonAlphabetic(String text)
    {
        if (text == null) return true;
        for (int i = 0; i < text.length(); i++) if (Character.isLetter(text.charAt(i))) return false;
        return true;
    }

    /** Titles of shared favourites carry an "f_" prefix. */
    public static String stripFPrefix(String text) { return text != null && text.startsWith("f_") ? text.substring(2) : text; }

    public static float roundFloat(float value, int decimals)
    {
        float scale = (float) Math.pow(10, decimals);
        return Math.round(value * scale) / scale;
    }

    /** Rounds down to a multiple of 5. */
    public static int roundToBucket(int value) { return value / 5 * 5; }

    // ---------------------------------------------------------------------------------------
    // Logging.
    // ---------------------------------------------------------------------------------------

    public static void logException(Exception e) { logging.Logger.getInstance().logException(e); }
    public static void logDatabaseException(Exception e) { logging.Logger.getInstance().recordException(new IllegalStateException("database", e)); }

    public static boolean isTestBuild() { return Boolean.getBoolean("app.test.build"); }

    public static boolean isValidContext(Context context)
    {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) context = ((ContextWrapper) context).getBaseContext();
        return context != null && (!(context instanceof Activity) || !((Activity) context).isFinishing());
    }

    public static boolean createDirectory(String path)
    {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    // ---------------------------------------------------------------------------------------
    // Courses on offer: every enabled language of LocaleRegistry.
    // ---------------------------------------------------------------------------------------

    /** The user's courses with their titles, the current course first (the course list's header). */
    public static ArrayList<events2.CourseColor> getLanguagesWithTitles(Context context)
    {
        ArrayList<Integer> ids = new app.progress.CourseRepository(context).getAllCourses();
        ids.remove(Integer.valueOf(getStoredLanguageId(context)));
        ids.add(0, getStoredLanguageId(context));
        ArrayList<events2.CourseColor> list = new ArrayList<>();
        for (int id : ids) list.add(new events2.CourseColor(id, getLanguageTitleFor(context, id, id), getLanguageTitle(context, id)));
        return list;
    }

    /** Enabled languages with their titles in the app language, by title. */
    private static ArrayList<events2.CourseColor> allLanguages(Context context)
    {
        ArrayList<events2.CourseColor> list = new ArrayList<>();
        for (int i = 0; i < LOCALES.locales.size(); i++)
        {
            if (!LOCALES.locales.valueAt(i).isEnabled()) continue;
            int id = LOCALES.locales.keyAt(i);
            list.add(new events2.CourseColor(id, getLanguageTitleFor(context, id, id), getLanguageTitle(context, id)));
        }
        Collections.sort(list, (a, b) -> a.getTitle().compareToIgnoreCase(b.getTitle()));
        return list;
    }

    public static ArrayList<events2.CourseColor> getCourses(Object context) { return getLanguagesWithTitles(ctx(context)); }

    /** Courses that can be learnt from the app language: all but the app language itself. */
    public static ArrayList<events2.CourseColor> getAvailableLanguages(Context context)
    {
        ArrayList<events2.CourseColor> list = allLanguages(context);
        int app = getLanguageId(context);
        for (int i = list.size() - 1; i >= 0; i--) if (list.get(i).getId() == app) list.remove(i);
        return list;
    }

    /** App languages to choose from; when none is chosen yet the device language comes first. */
    public static ArrayList<events2.CourseColor> getFilteredLanguages(Context context, boolean deviceFirst)
    {
        ArrayList<events2.CourseColor> list = allLanguages(context);
        if (deviceFirst)
        {
            int device = getSystemLanguageId(context);
            for (int i = 0; i < list.size(); i++) if (list.get(i).getId() == device) list.add(0, list.remove(i));
        }
        return list;
    }

    /** Courses without an active subscription. */
    public static ArrayList<events2.CourseColor> getUnownedItems(Context context)
    {
        ArrayList<events2.CourseColor> list = getAvailableLanguages(context);
        app.progress.SubscriptionManager manager = app.progress.SubscriptionManager.getInstance(context);
        for (int i = list.size() - 1; i >= 0; i--) if (manager.isActiveForCourse(list.get(i).getId())) list.remove(i);
        return list;
    }

    // ---------------------------------------------------------------------------------------
    // App state kept in this class's preferences.
    // ---------------------------------------------------------------------------------------

    private static int state(Context context, String key, int fallback) { return prefs(context).getInt(key, fallback); }
    private static boolean flag(Context context, String key, boolean fallback) { return prefs(context).getBoolean(key, fallback); }
    private static void put(Context context, String key, int value) { prefs(context).edit().putInt(key, value).apply(); }
    private static void put(Context context, String key, boolean value) { prefs(context).edit().putBoolean(key, value).apply(); }

    /** The onboarding flow (1 and 2 the pagers of package onboarding, 3 the steps of app.onboarding2): the one stored when the onboarding started, else the one that remote config names. */
    public static int getStoredCounter(Context context) { return state(context, "onboarding_flow", new achievements.RemoteConfigReader().getOnboardingType(context)); }
    public static void setStoredCounter(Context context, int flow) { put(context, "onboarding_flow", flow); }
    public static int getOnboardingType(Context context) { return getStoredCounter(context); }
    public static int getOnboardingVariant(Context context) { return getStoredCounter(context); }
    public static int isScreenState(Context context) { return getStoredCounter(context); }

    public static void resetOnboarding(Context context)
    {
        prefs(context).edit().remove("onboarding_flow").remove("visited_screens").remove("language_group_pending").apply();
    }

    public static void markScreenVisited(Context context, int screen) { prefs(context).edit().putBoolean("visited_" + screen, true).apply(); }

    /** Bees needed for the course's next reward step. */
    public static int getStoredCourseIndex(Context context) { return state(context, "bee_goal_" + getStoredLanguageId(context), 100); }

    /** The app's mode: 1, this language app, whose subtopic end screen offers its share (0 hides it; nothing sets another mode). */
    public static int getAppMode(Context context) { return state(context, "app_mode", 1); }
    public static int getOfferMode(Context context) { return isOfferEnabled(context) ? 1 : 0; }
    public static int getVoiceSearchState(Context context) { return android.speech.SpeechRecognizer.isRecognitionAvailable(context) ? 1 : 0; }
    public static int getChallengeStatus(Context context) { return canUseChallenge(context) ? 1 : 0; }
    public static int getHandsFreeMode(Context context) { return state(context, "hands_free_speech", 1); }
    public static int getHandsFreeStatus(Context context) { return getOfferMode(context); }
    public static int disableHandsFreePlayNext(Context context) { return AppPreferences.getCurrentUserId(context) != null ? 1 : 0; }
    public static long getLastResumeTime(Context context) { return prefs(context).getLong("last_resume", 0); }
    public static long getDelayBetweenWords(Context context) { return prefs(context).getLong("delay_between_words", 1000); }
    public static int getAvailableCount(Context context) { return getConnectionType(context) != 0 ? 1 : 0; }
    public static int getUserAccountId(Context context) { return AppPreferences.getCurrentUserId(context) == null ? 0 : AppPreferences.getCurrentUserId(context).hashCode(); }
    public static int getAuthorId(Context context) { return getUserAccountId(context); }
    public static String getUserName(Context context) { String name = AppPreferences.getUserNormalName(context); return name == null ? "" : name; }
    public static String getDisplayValue(Context context) { return getLanguageName(context); }
    public static boolean isEndGameLevel(Context context) { return AppPreferences.isEndGameLevel(context); }

    /** The profile that a purchase is for: 0 the account owner, else the family member chosen. */
    public static int getChildId(Context context, boolean current) { return current ? state(context, "child_id", 0) : 0; }

    public static boolean isEuCountry(Context context)
    {
        String country = AppPreferences.getCountryCode(context);
        return country != null && Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT",
                "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH").contains(country.toUpperCase(Locale.ROOT));
    }

    /** True while the user's data may go to the cloud: outside the EU and EEA, or once the consent was answered. */
    public static boolean needsConsentPrompt(Context context) { return !isEuCountry(context) || flag(context, "consent_answered", false); }

    public static void updateConsentMode(Context context) { put(context, "consent_answered", true); }
    public static boolean isTrackingEnabled(Context context) { return needsConsentPrompt(context); }
    public static boolean canReportErrors(Context context) { return isTrackingEnabled(context); }
    public static boolean isLegacyUser(Context context) { return flag(context, "legacy_user", false); }
    public static boolean isLanguageGroupPending(Context context) { return flag(context, "language_group_pending", false); }
    public static void clearLanguageGroupPending(Context context) { put(context, "language_group_pending", false); }
    public static void applyGroupFallback(Context context) { put(context, "language_group_pending", true); }
    public static boolean isFlagEnabled(Context context) { return isLanguageGroupPending(context); }
    public static boolean isLanguageNotExcluded(Context context) { return !hasMediaForLanguage(context, getStoredLanguageId(context)); }
    public static boolean isAlternateTitleEnabled(Context context) { return isSubscribed(context); }
    public static boolean isFeatureStepEnabled(Context context) { return !isSubscribed(context); }
    public static boolean isProgressStepEnabled(Context context) { return !isSimilarLanguage(context); }
    public static boolean isSpecialLevel(Context context) { return AppPreferences.getOnboardingLanguageLevel(context) > 1; }
    public static boolean isRulesGameSkipped(Context context) { return flag(context, "rules_skipped", false); }
    public static boolean isGameLoopEnabled(Context context) { return flag(context, "game_loop", true); }
    public static boolean isOfferEnabled(Context context) { return !isSubscribed(context); }
    public static boolean isEligibleForTools(Context context) { return isSubscribed(context); }
    public static boolean isChallengeEnabled(Context context) { return canUseChallenge(context); }
    public static boolean canUseChallenge(Context context) { return hasChallengeAlphabet(context); }
    public static boolean hasMenuNotification(Context context) { return !isSubscribed(context) || !needsConsentPrompt(context); }
    public static boolean canShowNotification3(Context context) { return !isSubscribed(context); }
    public static boolean canShowNotification4(Context context) { return getLoginStatus(context) == 0; }

    public static boolean canScheduleExactAlarms(Context context)
    {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || (manager != null && manager.canScheduleExactAlarms());
    }

    /** Makes sure the reminder channel exists. */
    public static void checkNotificationChannels(Context context)
    {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && manager.getNotificationChannel("reminders") == null)
            manager.createNotificationChannel(new NotificationChannel("reminders", "Reminders", NotificationManager.IMPORTANCE_DEFAULT));
    }

    public static void recordFirstRunTime(Context context) { if (!prefs(context).contains("first_run")) prefs(context).edit().putLong("first_run", getTrueTimeMillis()).apply(); }
    public static void markFirstRunTime(Context context) { prefs(context).edit().putLong("first_run", getTrueTimeMillis()).apply(); }
    public static void onFirstStart(Context context) { recordFirstRunTime(context); AppPreferences.setFirstRunAppTimeIfUnset(context); }

    /** After a game: asks for a rating when flowers were earned in a topic that is now unlocked, on the same terms. */
    public static boolean shouldShowRatingPrompt(Context context, int flowers, boolean unlocked) { return flowers > 0 && unlocked && shouldShowRatingPrompt(context, (app.search.model.LessonInfo) null); }

    /** Asks for a rating once the user has used the app for three days and was not asked in the last month. */
    public static boolean shouldShowRatingPrompt(Context context, app.search.model.LessonInfo info)
    {
        long first = prefs(context).getLong("first_run", getTrueTimeMillis()), asked = prefs(context).getLong("rating_asked", 0);
        if (getTrueTimeMillis() - first < 3 * DAY_MS || getTrueTimeMillis() - asked < 30 * DAY_MS) return false;
        prefs(context).edit().putLong("rating_asked", getTrueTimeMillis()).apply();
        return true;
    }

    /** Resets the settings of the current course to their defaults; all also resets appearance. */
    public static void applyDefaultSettings(Context context, boolean all)
    {
        SharedPreferences.Editor editor = prefs(context).edit().remove("delay_between_words").remove("hands_free_speech").remove("game_loop");
        editor.apply();
        if (all) AppPreferences.setAppearanceState(context, -1);
        if (all) applyNightMode(context);
    }

    public static void updateSetting(Context context, int appearance)
    {
        put(context, "appearance", appearance);
        applyNightMode(context);
    }

    public static void resetUserState(Context context)
    {
        prefs(context).edit().remove("child_id").remove("subscription_check").remove("legacy_user").apply();
    }

    /** Adds a search to the recent searches of the type, newest first, at most 20. */
    public static void addEntryIfAbsent(Context context, int type, String query, boolean moveToTop)
    {
        if (query == null || query.trim().isEmpty()) return;
        ArrayList<String> list = new ArrayList<>(Arrays.asList(prefs(context).getString("searches_" + type, "").split("\n")));
        list.remove("");
        if (list.contains(query) && !moveToTop) return;
        list.remove(query);
        list.add(0, query);
        while (list.size() > 20) list.remove(list.size() - 1);
        prefs(context).edit().putString("searches_" + type, String.join("\n", list)).apply();
    }

    public static void logSearchQuery(Context context, int type, String query, boolean moveToTop) { addEntryIfAbsent(context, type, query, moveToTop); }

    // ---------------------------------------------------------------------------------------
    // Intents: mail, sharing, support.
    // ---------------------------------------------------------------------------------------

    private static void start(Context context, Intent intent)
    {
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException ignored)
        {
            // Nothing on the device handles it.
        }
    }

    private static String string(Context context, String name)
    {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    /** Shows the learner a message in the app with the title and text; a null context (a screen already gone) shows nothing. */
    public static void sendEmail(Context context, String subject, String text)
    {
        if (context != null) new app.dialog.MessageDialog2().showMessage(context, subject, text);
    }

    public static void openSupport(Context context) { new ZendeskSupportHelper(context).showHelpCenter(context); }

    public static void shareApp(Context context)
    {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        start(context, Intent.createChooser(intent, null));
    }

    public static String getFacebookPageUrl(Context context) { return string(context, "facebook_page_url"); }

    public static void shareOnFacebook(Context context)
    {
        String url = getFacebookPageUrl(context);
        if (!url.isEmpty()) start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    // ---------------------------------------------------------------------------------------
    // Course content. App (course type) 1 is the alphabet, 2 words, 3 phrases; each has its
    // content database with Category, Groups, GroupRelations, Presentations, Media and the
    // translation tables. Game ids are the app id times 100 plus the game's number.
    // ---------------------------------------------------------------------------------------

    public static app.database.LearningDatabase getDatabaseByType(Context context, int type)
    {
        switch (type)
        {
            case 1: return app.database.AlphabetDatabase.getInstance(context);
            case 2: return app.database.WordsDbHelper.getWordsInstance(context);
            case 3: return app.database.PhrasesDatabase.getInstance(context);
            default: return app.database.UserDataDbHelper.getUserInstance(context);
        }
    }

    public static app.database.LearningDatabase getContentDatabase(Context context, int type) { return getDatabaseByType(context, type); }

    private static Cursor query(Context context, int type, String sql)
    {
        app.database.LearningDatabase db = getDatabaseByType(context, type);
        return db == null ? null : db.query(sql);
    }

    private static int firstInt(Cursor cursor, int fallback)
    {
        if (cursor == null) return fallback;
        try
        {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getInt(0) : fallback;
        }
        finally
        {
            cursor.close();
        }
    }

    private static String firstString(Cursor cursor, String fallback)
    {
        if (cursor == null) return fallback;
        try
        {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : fallback;
        }
        finally
        {
            cursor.close();
        }
    }

    private static ArrayList<Integer> ints(Cursor cursor)
    {
        ArrayList<Integer> list = new ArrayList<>();
        if (cursor == null) return list;
        try
        {
            while (cursor.moveToNext()) list.add(cursor.getInt(0));
        }
        finally
        {
            cursor.close();
        }
        return list;
    }

    private static String join(List<?> items)
    {
        StringBuilder out = new StringBuilder();
        for (Object item : items) out.append(out.length() == 0 ? "" : ",").append(item);
        return out.toString();
    }

    public static String getFolderPrefix(int type) { return type == 1 ? "abc_" : type == 2 ? "w_" : type == 3 ? "p_" : ""; }
    public static String getFolderPrefix(Integer type) { return getFolderPrefix(type == null ? 0 : type.intValue()); }

    public static final int GAMES_PER_APP = 12;

    /** The words games are those that wpActivity opens a screen for; other apps number theirs from 1. */
    public static ArrayList<Integer> getGameIdsForType(int appId)
    {
        ArrayList<Integer> ids = new ArrayList<>();
        if (appId == 2) { for (int id : new int[]{201, 202, 208, 209, 212, 213, 214, 217, 218, 219}) ids.add(id); return ids; }
        for (int i = 1; i <= GAMES_PER_APP; i++) ids.add(appId * 100 + i);
        return ids;
    }

    /** The game's bit in the played and best-answer masks of its app; 410-412 (know, repetition, learned day changed) follow the games' bits. */
    public static int getGameBit(int appId, int gameId) { int index = gameId / 100 == 4 && appId != 4 ? GAMES_PER_APP + gameId - 410 : getGameIdsForType(appId).indexOf(gameId); return index < 0 ? 0 : 1 << index; }
    public static int getGameBit(int appId, Integer gameId) { return getGameBit(appId, gameId.intValue()); }
    public static int getGameFlag(int appId, int gameId) { return getGameBit(appId, gameId); }
    public static int getGameFlag(int appId, Integer gameId) { return getGameBit(appId, gameId.intValue()); }
    public static int getGameIdForKey(int appId, int key) { return getAppIdOffset(appId, key); }
    public static int getStatusMask(int appId, int gameId) { return getGameBit(appId, gameId); }

    /** Games are numbered from 1 within their app on the server. */
    public static int getServerGameId(int appId, Integer gameId) { return gameId - appId * 100; }
    public static int getAppIdOffset(int appId, int serverGameId) { return appId * 100 + serverGameId; }
    public static int getLevelCategory(int gameId) { return gameId / 100; }

    /** The difficulty group of a game, 1 to 3, four games to a group. */
    public static int getLevelGroup(int first, int second)
    {
        int gameId = Math.max(first, second);
        return Math.min(3, (gameId % 100 - 1) / 4 + 1);
    }

    /** Games played against a timer pause behind a dialog. */
    public static boolean isPauseDialogGame(int gameId) { return gameId % 100 > 8; }
    /** Games that show no translation, so they are left out when the course is the app language. */
    public static boolean isSpecialItem(int gameId) { return gameId == 209 || gameId == 304; }
    public static boolean isSpecialKind(int gameId) { return isSpecialItem(gameId); }
    /** The alphabet has no keyboard setting. */
    public static boolean isNotExcludedType(int appId) { return appId != 1; }
    public static boolean isSpecialType(int gameId) { return isSpecialItem(gameId); }

    public static String getGameTitle(Context context, int appId, int gameId)
    {
        String title = string(context, "game_title_" + gameId);
        return title.isEmpty() ? getDescriptorTitle(context, appId) + " " + (gameId % 100) : title;
    }

    public static String getGameLabel(Context context, int mode, int gameId) { return mode + "_" + gameId; }
    public static String getContentKey(Context context, int mode, int gameId) { return getStoredLanguageId(context) + "_" + mode + "_" + gameId; }

    /** Analytics names of a game: its app and its level. */
    public static String[] buildLocalizedStringsDefault(Context context, int mode, int levelBase, int levelOffset)
    {
        return new String[]{getDescriptorTitle(context, mode), String.valueOf(levelBase + levelOffset)};
    }

    private static String getDescriptorTitle(Context context, int appId)
    {
        String title = string(context, "app_title_" + appId);
        return title.isEmpty() ? (appId == 1 ? "Alphabet" : appId == 2 ? "Words" : appId == 3 ? "Phrases" : "Rules") : title;
    }

    public static String getStoreLabel(Context context) { return getDescriptorTitle(context, 4); }

    /** The ids of the course's levels that the user can play, comma separated: for words and phrases the levels chosen in the level picker (state 2), else the default level, as the picker shows them. */
    public static String getDescriptorText(Context context, int type)
    {
        if (type != 1)
        {
            String chosen = getLevelSelection(context, type);
            return chosen.isEmpty() ? String.valueOf(getDefaultLevelId(context, type)) : chosen;
        }
        int lang = getStoredLanguageId(context), max = getLevel(context, type, lang);
        return join(ints(query(context, type, "Select Distinct LevelID from Category where LanguageID = " + lang + (max > 0 ? " and LevelID <= " + max : "") + " order by LevelID")));
    }

    private static int levelsInfo(Context context, int type, int languageId, String column)
    {
        String table = type == 1 ? "Alphabet_Levels_Info" : type == 3 ? "Phrases_Levels_Info" : "Words_Levels_Info";
        if (type == 1) column = "available";
        return firstInt(app.database.LevelsDatabase.getInstance(context).rawQuery("Select " + column + " from " + table + " where language_id = " + languageId), 0);
    }

    /** The highest level whose audio the course language has. */
    public static int getLevel(Context context, int type, int languageId) { return levelsInfo(context, type, languageId, "audio_level"); }
    public static int getCourseLevel(Context context, int type, int languageId) { return getLevel(context, type, languageId); }
    public static int getLearningLevel(Context context, int type, int languageId) { return getLevel(context, type, languageId); }
    public static int getMaxLevel(Context context, int type, int languageId) { return getLevel(context, type, languageId); }
    /** The highest level translated into the language. */
    public static int getTranslationLevel(Context context, int type, int languageId) { return levelsInfo(context, type, languageId, "translation_level"); }

    public static int getUserMaxLevel(Context context, Integer type, int languageId) { return getLevel(context, type, languageId); }
    public static int getUserGroupLevel(Context context, Integer type, int languageId) { return getTranslationLevel(context, type, languageId); }
    /** 1 when the level is within what the course offers, else 0. */
    public static int getUserLevel(Context context, Integer type, int languageId, int level) { return level <= getUserMaxLevel(context, type, languageId) ? 1 : 0; }

    public static int getMaxLevelId(Context context, int type, int languageId)
    {
        return firstInt(query(context, type, "Select Max(LevelID) from Category where LanguageID = " + languageId), 0);
    }

    public static int getCourseMaxLevel(Context context, Integer type, Integer languageId) { return getMaxLevelId(context, type, languageId); }

    public static int getDefaultLevelId(Context context, int type)
    {
        return firstInt(query(context, type, "Select Min(LevelID) from Category where LanguageID = " + getStoredLanguageId(context)), 1);
    }

    /** The first group of levels of the course type, with its levels in order; null without content. */
    public static events2.LessonResult getDefaultCategory(Context context, int type, int languageId)
    {
        Cursor cursor = query(context, type, "Select GroupID, LevelID from Category where LanguageID = " + languageId + " order by GroupID, LevelID");
        if (cursor == null) return null;
        events2.LessonResult result = null;
        try
        {
            int index = 0;
            while (cursor.moveToNext())
            {
                if (result == null) result = new events2.LessonResult(cursor.getInt(0), 1);
                else if (cursor.getInt(0) != result.getId()) break;
                result.addLevel(new events2.LessonResult.LessonEntry(cursor.getInt(1), ++index));
            }
        }
        finally
        {
            cursor.close();
        }
        return result;
    }

    public static events2.LessonResult getDefaultCategory(Context context, Integer type, int languageId) { return getDefaultCategory(context, type.intValue(), languageId); }

    private static final String PRESENTATION_GROUP = " from Groups where GroupID in (Select GroupID from GroupRelations where PresentationID = ";

    public static int getLevelIdForPresentation(Context context, int type, int presentationId) { return firstInt(query(context, type, "Select LevelID" + PRESENTATION_GROUP + presentationId + ")"), -1); }
    public static int getTopicId(Context context, int type, int presentationId) { return firstInt(query(context, type, "Select TopicID" + PRESENTATION_GROUP + presentationId + ")"), -1); }
    public static int getSubtopicId(Context context, int type, int presentationId) { return firstInt(query(context, type, "Select SubtopicID" + PRESENTATION_GROUP + presentationId + ")"), -1); }
    public static int mapToTopicId(Context context, int type, int presentationId) { return getTopicId(context, type, presentationId); }

    /** The names of a topic and one of its subtopics in the language. */
    public static String[] getTopicAndSubtopicNames(Context context, int type, int topicId, int subtopicId, int languageId)
    {
        return new String[]{
                firstString(query(context, type, "Select LanguageTranslation from TopicTranslations where TopicID = " + topicId + " and LanguageID = " + languageId), ""),
                firstString(query(context, type, "Select LanguageTranslation from SubtopicTranslations where SubtopicID = " + subtopicId + " and LanguageID = " + languageId), "")};
    }

    public static String getLevelGroupTitle(Context context, int type, int languageId) { return getDescriptorTitle(context, type); }

    public static String getLevelTranslation(Context context, int type, int languageId, int levelId)
    {
        String title = string(context, "level_title");
        return (title.isEmpty() ? "Level" : title) + " " + levelId;
    }

    /** The word or phrase in the language: type 2 words, 3 phrases. */
    public static String fetchTranslation(Context context, int type, int languageId, int id)
    {
        String table = type == 3 ? "PhraseTranslations" : "WordTranslations", key = type == 3 ? "PhraseID" : "WordID", db = (type == 3 ? "Phrases_" : "Words_") + languageId;
        app.database.LearningDatabase content = getDatabaseByType(context, type);
        if (content != null) content.attachDatabase(context, db);
        return firstString(query(context, type, "Select LanguageTranslation from " + db + "." + table + " where " + key + " = " + id + " and LanguageID = " + languageId), "");
    }

    public static String getTranslation(Context context, int type, int id) { return fetchTranslation(context, type, getLanguageId(context), id); }
    public static String getPresentationTranslation(Context context, int type, int id) { return fetchTranslation(context, type, getStoredLanguageId(context), id); }
    public static String getWordTextIfAvailable(Context context, int languageId, int wordId) { return fetchTranslation(context, 2, languageId, wordId); }
    public static String getWordText(Context context, int languageId, int wordId) { return getWordTextIfAvailable(context, languageId, wordId); }
    public static String getPhoneme(Context context, int type, int id) { String word = getPresentationTranslation(context, type, id); return word.isEmpty() ? "" : "[" + word + "]"; }

    public static String getMediaTranslation(Context context, String column, int mediaId)
    {
        return firstString(query(context, 1, "Select " + column + " from MediaTranslations where MediaID = " + mediaId + " and LanguageID = " + getLanguageId(context)), "");
    }

    public static String getGameOrMediaTranslation(Context context, int type, int mediaId) { return getMediaTranslation(context, "Info", mediaId); }

    /** A rule word's marked-up sound form (its InfoS2) and its parent formula (the parent's InfoS1): createSegmentation takes them as (info[1], info[0]). */
    public static String[] getParentMediaInfo(Context context, int mediaId)
    {
        String[] info = {"", ""};
        app.database.LearningDatabase db = getDatabaseByType(context, 1);
        if (db == null || !db.ensureOpen()) return info;
        try (Cursor c = db.database.rawQuery("Select m.InfoS2, p.InfoS1 from Media as m Join Media as p on p.MediaID = m.ParentMediaID where m.MediaID = ?", new String[]{String.valueOf(mediaId)}))
        {
            if (c.moveToFirst()) { info[0] = c.getString(0); info[1] = c.getString(1); }
        }
        return info;
    }

    /** The letters of the language's alphabet in keyboard order. */
    public static String getKeyboardAlphabet(Context context, int languageId)
    {
        StringBuilder letters = new StringBuilder();
        Cursor cursor = query(context, 1, "Select InfoS1 from Media where TypeID = 5 and InfoN1 = 1 and LanguageID = " + languageId + " order by MediaID");
        if (cursor != null)
        {
            while (cursor.moveToNext()) letters.append(cursor.getString(0));
            cursor.close();
        }
        return letters.toString();
    }

    public static boolean hasChallengeAlphabet(Context context) { return !getKeyboardAlphabet(context, getStoredLanguageId(context)).isEmpty(); }

    public static String getWordText(app.model3.WordDescription word) { return word.LearnWord; }
    /** The word in the course language, as the games ask for it (its translation, getPresentationTranslation, for other words). */
    public static String buildLabel(app.model3.WordDescription word) { return word.LearnWord; }

    /** The translation with its article or prefix and suffix, in the app language (getTranslation for other words). */
    public static String buildFullName(app.model3.WordDescription word)
    {
        return ((word.NativePrefix == null ? "" : word.NativePrefix) + word.NativeWord + (word.NativeSuffix == null ? "" : word.NativeSuffix)).trim();
    }

    private static ArrayList<String> strings(Cursor cursor)
    {
        ArrayList<String> list = new ArrayList<>();
        if (cursor == null) return list;
        while (cursor.moveToNext()) list.add(cursor.getString(0));
        cursor.close();
        return list;
    }

    /** Words that mean the same as the word in the course language. */
    public static ArrayList<String> getSynonymsForWord(Context context, String word, int languageId)
    {
        String w = word.replace("'", "''");
        return strings(query(context, 2, "Select b.LanguageTranslation from WordTranslations as a Join WordTranslations as b on a.WordID = b.WordID"
                + " where a.LanguageID = " + languageId + " and b.LanguageID = " + languageId + " and a.LanguageTranslation = '" + w + "' and b.LanguageTranslation != '" + w + "'"));
    }

    public static ArrayList<String> getSynonymsForWords(Context context, String[] words, ArrayList separators, int languageId)
    {
        ArrayList<String> all = new ArrayList<>();
        for (String word : words) if (word != null && !separators.contains(word)) all.addAll(getSynonymsForWord(context, word, languageId));
        return all;
    }

    /** Words left out of exercises: the stop words of the course language ("stop_words_<lang>" string, comma separated). */
    public static ArrayList<String> getStopWords(Context context)
    {
        String words = string(context, "stop_words_" + getLocale(getLanguageCode(context, getStoredLanguageId(context))).getLanguage());
        return new ArrayList<>(words.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(words.split(",")));
    }

    public static ArrayList<String> getMarkedWords(Context context) { return getStopWords(context); }

    public static String removeExcludedWords(Context context, String text, int languageId)
    {
        StringBuilder out = new StringBuilder();
        List<String> stop = getStopWords(context);
        for (String word : text.split(" ")) if (!stop.contains(word.toLowerCase(Locale.ROOT))) out.append(out.length() == 0 ? "" : " ").append(word);
        return out.toString();
    }

    /** A text without its alternatives written as "a/b": the first one stays. */
    public static String removeGroupSynonyms(Context context, String text, int languageId) { return text.replaceAll("/[^\\s,.!?]+", ""); }

    /** Languages written right to left: every caller lays its screen out (or marks its text) by it. */

    private static boolean descriptor(Context context, String where)
    {
        Cursor cursor = app.database.CoursesDatabase.getInstance(context).rawQuery("Select AppID from LanguageDescriptors where " + where);
        return firstInt(cursor, -1) != -1;
    }

    public static boolean hasLanguageDescriptor(Context context, int languageId) { return descriptor(context, "LanguageID = " + languageId); }
    public static boolean hasLanguageDescriptorForApp(Context context, int appId, int languageId) { return descriptor(context, "AppID = " + appId + " and LanguageID = " + languageId); }
    public static boolean hasMediaForLanguage(Context context, int languageId) { return hasLanguageDescriptorForApp(context, 1, languageId); }
    public static boolean hasWordsModule(Context context, int languageId) { return hasLanguageDescriptorForApp(context, 2, languageId); }
    public static boolean hasCollocationsModule(Context context, int languageId) { return hasLanguageDescriptorForApp(context, 3, languageId); }
    public static boolean hasDescriptorThree(Context context) { return descriptor(context, "DescriptorID = 3 and LanguageID = " + getStoredLanguageId(context)); }
    public static boolean hasDescriptorFour(Context context) { return descriptor(context, "DescriptorID = 4 and LanguageID = " + getStoredLanguageId(context)); }
    public static boolean hasDescriptorFive(Context context) { return descriptor(context, "DescriptorID = 5 and LanguageID = " + getStoredLanguageId(context)); }
    public static boolean isSpecialLanguage(Context context) { return hasDescriptorFour(context); }
    public static boolean hasAccessLevel(Context context, int appId) { return isSubscribed(context) || appId == 1; }

    private static int levelState(Context context, int languageId, int appId, int levelId)
    {
        return firstInt(app.database.UserDataDbHelper.getLanguagesInstance(context).query("Select State from LevelsState where LanguageID = " + languageId
                + " and AppID = " + appId + " and LevelID = " + levelId), 0);
    }

    /** State 3 marks a level whose lessons are all done. */
    public static boolean isLevelCompleted(Context context, int languageId, int appId, int levelId) { return levelState(context, languageId, appId, levelId) == 3; }
    /** The course has levels of the type (2 words, 3 phrases) when its language descriptors list it. */
    public static boolean isLevelTypeEnabled(Context context, int appId, Integer languageId) { return hasLanguageDescriptorForApp(context, appId, languageId); }

    public static String getLevelSelection(Context context, int appId)
    {
        return join(ints(app.database.UserDataDbHelper.getLanguagesInstance(context).query("Select LevelID from LevelsState where State = 2 and LanguageID = "
                + getStoredLanguageId(context) + " and AppID = " + appId + " order by LevelID")));
    }

    public static int getLevelStateValue(Context context, int appId)
    {
        String selection = getLevelSelection(context, appId);
        return selection.isEmpty() ? getDefaultLevelId(context, appId) : Integer.parseInt(selection.split(",")[0]);
    }

    public static boolean hasCompletedLevels(Context context) { return !getLevelSelection(context, 2).isEmpty(); }
    public static boolean hasCompletedLevels2(Context context) { return !getLevelSelection(context, 3).isEmpty(); }

    /** Levels chosen but not yet completed, words and phrases together. */
    public static int getRemainingLevelCount(Context context)
    {
        return firstInt(app.database.UserDataDbHelper.getLanguagesInstance(context).query("Select Count(*) from LevelsState where State = 2 and LanguageID = " + getStoredLanguageId(context)), 0);
    }

    public static int getLessonsCount(Context context) { return getRemainingLevelCount(context); }

    /** A level needs downloading when its state is 5. */
    public static boolean isCourseDataReady(Context context, int appId, int languageId)
    {
        return firstInt(app.database.UserDataDbHelper.getLanguagesInstance(context).query("Select Count(*) from LevelsState where State = 5 and AppID = " + appId + " and LanguageID = " + languageId), 0) == 0;
    }

    public static boolean isAlphabetReady(Context context) { return app.database.AlphabetDatabase.isValidDatabaseFile(context, getStoredLanguageId(context)); }
    public static boolean isAlphabetDownloadRequired(Context context, int languageId) { return hasMediaForLanguage(context, languageId) && !app.database.AlphabetDatabase.isValidDatabaseFile(context, languageId); }
    /** The placement test's games read the words and phrases of the course and of the app language: they are downloaded first while one of them is missing. */
    public static boolean isPlacementDownloadNeeded(Context context)
    {
        for (String db : new String[]{"Words_" + getStoredLanguageId(context), "Words_" + getLanguageId(context), "Phrases_" + getStoredLanguageId(context), "Phrases_" + getLanguageId(context)})
            if (!context.getDatabasePath(db + ".db").exists()) return true;
        return !isCourseDataReady(context, 2, getStoredLanguageId(context));
    }

    /** Whether the user marked the word as known. */
    public static boolean isWordKnown(Context context, int languageId, int appId, int wordId) { return flag(context, "known_" + languageId + "_" + appId + "_" + wordId, false); }

    public static void updateWordKnownState(Context context, int languageId, int appId, int wordId, boolean known) { put(context, "known_" + languageId + "_" + appId + "_" + wordId, known); }
    /** Stores the state; true when it changed. */
    public static boolean updateKnowWpState(Context context, int languageId, int appId, int wordId, boolean known)
    {
        boolean changed = isWordKnown(context, languageId, appId, wordId) != known;
        updateWordKnownState(context, languageId, appId, wordId, known);
        return changed;
    }

    // ---------------------------------------------------------------------------------------
    // Games, answers and sounds.
    // ---------------------------------------------------------------------------------------

    /** Points and bees for an answer: a right answer (1) earns 10 points and a bee, a wrong one costs 5 points. */
    public static int[] computeGameResult(Context context, int appId, int resultCode, int circleGame, int wordId, String wordLabel, int resultAnswer)
    {
        return resultAnswer == 1 ? new int[]{10, 1} : new int[]{-5, 0};
    }

    /** The word id followed by the game and the answer, as the phrase repository stores an answer. */
    public static int[] buildAnswerIds(int circleGame, String wordLabel, int resultAnswer)
    {
        return new int[]{circleGame, wordLabel == null ? 0 : wordLabel.hashCode(), resultAnswer};
    }

    /** Flowers and bees earned so far in the app of the current course. */
    public static int[] computeCounts(Context context, int appId, int circleGameId, int gameId, int wpId, String kind, int step)
    {
        return new app.progress.EarningsStore().getCourseAppTotals(context, getStoredLanguageId(context), appId);
    }

    /** 0 when every sound of the items in the language is on the device, else 1 online (download first) or 2 offline. */
    public static int computeSectionStatus(Context context, int appId, int languageId, ArrayList ids)
    {
        for (Object id : ids)
            if (!new File(context.getFilesDir(), "SoundsDirectory/" + getFolderPrefix(appId) + languageId + "/" + id + ".zip").exists()) return hasDataConnection(context) ? 1 : 2;
        return 0;
    }

    public static int computeStatusCode(Context context, int languageId, ArrayList ids) { return computeSectionStatus(context, 2, languageId, ids); }

    /** How long to wait after a sound: its length plus reading time for the word (70 ms a letter) and, for a wrong answer (mode 0), a second more. */
    public static long computeSoundDuration(Context context, long soundMs, String word, int mode)
    {
        return soundMs + (word == null ? 0 : word.length() * 70L) + (mode == 0 ? 1000 : 0);
    }

    public static long getAdjustedDuration(Context context, long soundMs, String word, int mode) { return computeSoundDuration(context, soundMs, word, mode); }

    /** The time a user gets to answer, in ms: longer for harder games and levels. */
    public static long getReactionTime(Context context, int gameType, int level, int wordId) { return 3000L + 1000L * Math.max(0, level) + 500L * (gameType % 3); }

    public static ArrayList<Integer> toIntArrayList(List<?> items)
    {
        ArrayList<Integer> list = new ArrayList<>();
        for (Object item : items) list.add(item instanceof Integer ? (Integer) item : item instanceof app.model3.GameItem ? ((app.model3.GameItem) item).getProgressId() : Integer.parseInt(String.valueOf(item)));
        return list;
    }

    /** Ids written as "appId_id" (or plain ids) that belong to the app, as {appId, id} pairs. */
    public static ArrayList<int[]> parseIdPairs(int appId, String[] ids)
    {
        ArrayList<int[]> list = new ArrayList<>();
        if (ids == null) return list;
        for (String id : ids)
        {
            String[] parts = id.split("_");
            if (parts.length == 1) list.add(new int[]{appId, Integer.parseInt(parts[0].trim())});
            else if (Integer.parseInt(parts[0].trim()) == appId) list.add(new int[]{appId, Integer.parseInt(parts[1].trim())});
        }
        return list;
    }

    /** The ids that the query returns, as a comma separated label with their count as weight. */
    public static app.games.model.Option queryWordIds(Context context, int type, String sql)
    {
        ArrayList<Integer> ids = ints(query(context, type, sql));
        return new app.games.model.Option(join(ids), ids.size(), ids);
    }

    /** The letters in the order of the language's alphabet, unknown letters last. */
    public static ArrayList<Character> sortLetters(Context context, ArrayList<Character> letters)
    {
        final String alphabet = getKeyboardAlphabet(context, getStoredLanguageId(context));
        ArrayList<Character> sorted = new ArrayList<>(letters);
        Collections.sort(sorted, (a, b) -> {
            int x = alphabet.indexOf(Character.toLowerCase(a)), y = alphabet.indexOf(Character.toLowerCase(b));
            return (x < 0 ? Integer.MAX_VALUE : x) - (y < 0 ? Integer.MAX_VALUE : y);
        });
        return sorted;
    }

    /** Letters in alphabet order on tablets, where they form a keyboard, else shuffled. */
    public static ArrayList<Character> sortOrShuffle(Context context, ArrayList<Character> letters)
    {
        if (isTabletLayout(context)) return sortLetters(context, letters);
        ArrayList<Character> shuffled = new ArrayList<>(letters);
        Collections.shuffle(shuffled);
        return shuffled;
    }

    /** The end screens' bee animation for a result rate 0..1: bee_1v2 up to bee_5v2, one per fifth. */
    public static String getBeeAnimationFile(float rate) { return "bee_" + Math.max(1, Math.min(5, (int) Math.ceil(rate * 5))) + "v2.json"; }

    /** Shows the remaining seconds, in the alert colour for the last ten. */
    public static void setTimeText(Context context, TextView view, int colorRes, int alertColorRes, long millis)
    {
        long seconds = Math.max(0, millis / 1000);
        view.setText(String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60));
        view.setTextColor(context.getColor(seconds <= 10 ? alertColorRes : colorRes));
    }

    // ---------------------------------------------------------------------------------------
    // Resources by name.
    // ---------------------------------------------------------------------------------------

    public static int getResourceIdentifier(Context context, String name) { return context.getResources().getIdentifier(name, "drawable", context.getPackageName()); }
    public static int getDrawableId(Context context, String name) { return getResourceIdentifier(context, name); }

    public static int getDrawableIdOrDefault(Context context, String name)
    {
        int id = getDrawableId(context, name);
        return id != 0 ? id : android.R.color.transparent;
    }

    /** The progress drawable of a result tier. */
    public static int getLevelIconRes(int tier) { return android.R.drawable.progress_horizontal; }

    /** The colour of a lesson's colour theme, 1 to 6, as its end screen shows it. */
    public static int getTypeLabelRes(int colorTheme)
    {
        int[] colors = {app.resources.ColorRes.themeColorOne, app.resources.ColorRes.themeColorTwo, app.resources.ColorRes.themeColorThree,
                app.resources.ColorRes.themeColorFour, app.resources.ColorRes.themeColorFive, app.resources.ColorRes.themeColorSix};
        return colors[colorTheme >= 1 && colorTheme <= 6 ? colorTheme - 1 : 0];
    }

    /** Margins of the first upsell card: left, top, right, bottom in dp; wide screens get more room. */
    public static int[] getTierLimits(boolean first, int item) { return first ? new int[]{90, 50, 5, 5} : new int[]{0, 0, 0, 0}; }

    // ---------------------------------------------------------------------------------------
    // Purchases: texts and the account ids given to the store.
    // ---------------------------------------------------------------------------------------

    /** The account id given with a subscription: user, course, product, period and offer. */
    public static String buildSubscriptionProfileId(Context context, String productId, String period, String offerTag)
    {
        return md5Hex(AppPreferences.getCurrentUserId(context) + "_" + getStoredLanguageId(context) + "_" + productId + "_" + period + "_" + offerTag);
    }

    /** The family member a purchase was for, kept after "child_" in the purchase's account id. */
    public static int parseChildId(String accountId)
    {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("child_(\\d+)").matcher(accountId == null ? "" : accountId);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** The course a purchase was for, kept after "course_" in the purchase's account id. */
    public static int getCourseIdFromJson(String accountId)
    {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("course_(\\d+)").matcher(accountId == null ? "" : accountId);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    public static String getTrialMessage(Context context, PurchaseInfo.SubscriptionOffer offer)
    {
        if (offer == null || offer.getTrialDays() <= 0) return "";
        String text = string(context, "trial_days_free");
        return text.isEmpty() ? offer.getTrialDays() + " days free" : replacePlaceholder(text, String.valueOf(offer.getTrialDays()));
    }

    public static String getSubscriptionMessage(Context context, PurchaseInfo.SubscriptionOffer offer, int variant)
    {
        if (offer == null) return "";
        return offer.getTrialDays() > 0 ? getTrialMessage(context, offer) : formatPricePerMonth(context, offer.getCurrencyCode(), offer.getPriceMicros(), Math.max(1, offer.getMonths()));
    }

    /** The state of a plan: 1 active (until the date), 2 paused, 3 expired, else offered. */
    public static String getTypeLabel(Context context, int state, String date)
    {
        String label = string(context, "plan_state_" + state);
        if (label.isEmpty()) label = state == 1 ? "Active" : state == 2 ? "Paused" : state == 3 ? "Expired" : "";
        return date == null || date.isEmpty() ? label : label + " " + date;
    }

    public static String getPlanDescription(Context context) { return getLanguageName(context); }

    /** The message for a billing error code. */
    public static String getSectionTitle(Context context, int errorCode)
    {
        String text = string(context, "billing_error_" + errorCode);
        return text.isEmpty() ? string(context, "billing_error") + " (" + errorCode + ")" : text;
    }

    // ---------------------------------------------------------------------------------------
    // Account.
    // ---------------------------------------------------------------------------------------

    public static String getFirebaseUid(Context context, com.google.firebase.auth.FirebaseUser user) { return user != null ? user.getUid() : AppPreferences.getCurrentUserId(context); }
    public static String getUserPath(Context context, com.google.firebase.auth.FirebaseUser user) { return "users/" + sanitizeUid(getFirebaseUid(context, user)); }
    public static String getInviteLink(Context context, com.google.firebase.auth.FirebaseUser user) { return getInviteLink(context, getFirebaseUid(context, user)); }

    /** The store link that carries the inviting user as referrer. */
    public static String getInviteLink(Context context, String uid)
    {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName() + "&referrer=" + Uri.encode("uid=" + uid);
    }

    /** The name of the subscriptions table of the signed-in user. */
    public static String getBackupDbName(Context context) { return "b_" + AppPreferences.getCurrentUserDb(context).replace(".db", ""); }
    /** Whether the user data lives in the default database rather than an attached one. */
    public static boolean isUserDataDb(Context context) { String db = AppPreferences.getCurrentUserDb(context); return db == null || db.isEmpty(); }

    public static void loadUserProfile(Context context) { AppPreferences.getUserNormalName(context); }

    public static void startSignOut(Context context)
    {
        if (context instanceof com.norvotix.activities.BaseAuthActivity) ((com.norvotix.activities.BaseAuthActivity) context).signOutFromCredentials(false);
    }

    public static void sendFeedbackEmail(Context context, String text) { sendEmail(context, null, text); }

    // ---------------------------------------------------------------------------------------
    // Favourites: the favorites table lists the user's favourite groups of each course (fid, type,
    // orderID); the items of a group are in the table "f_" + fid, the text of its Phrase.
    // ---------------------------------------------------------------------------------------

    /** The fid of a favourite group; without a name, the default group of the user's course. */
    public static String getFavoriteKey(Context context, String name)
    {
        if (name == null) for (game.model.Phrase own : getFavorites(context)) if (own.getPosition() == 1) return own.getText();
        return "f_" + (name != null ? name : sanitizeUid(AppPreferences.getCurrentUserId(context)) + "_" + getStoredLanguageId(context));
    }

    public static String getSelectedLanguage(Context context) { return getFavoriteKey(context, null); }

    private static Cursor favorites(Context context, String where)
    {
        return app.database.FavoritesDatabase.getInstance(context).rawQuery("Select fid, type, orderID from favorites where course = " + getStoredLanguageId(context) + where + " order by orderID");
    }

    public static ArrayList<game.model.Phrase> getFavorites(Context context)
    {
        ArrayList<game.model.Phrase> list = new ArrayList<>();
        Cursor cursor = favorites(context, "");
        if (cursor == null) return list;
        while (cursor.moveToNext()) list.add(new game.model.Phrase("f_" + cursor.getString(0), cursor.getInt(1), cursor.getInt(2)));
        cursor.close();
        return list;
    }

    public static game.model.Phrase loadFavorite(Context context, String fid)
    {
        Cursor cursor = favorites(context, " and fid = '" + stripFPrefix(fid).replace("'", "''") + "'");
        if (cursor == null) return null;
        try
        {
            return cursor.moveToFirst() ? new game.model.Phrase("f_" + cursor.getString(0), cursor.getInt(1), cursor.getInt(2)) : null;
        }
        finally
        {
            cursor.close();
        }
    }

    /** The body of a share link: what it opens and how it previews. */
    public static org.json.JSONObject buildDeepLinkJson(Context context, String key, String value, String title, String description, String imageUrl)
    {
        org.json.JSONObject json = new org.json.JSONObject();
        try
        {
            json.put(key, value).put("course", getStoredLanguageId(context)).put("title", title).put("description", description).put("image", imageUrl);
        }
        catch (org.json.JSONException e)
        {
            throw new IllegalStateException(e);
        }
        return json;
    }

    // ---------------------------------------------------------------------------------------
    // Lists for the settings screens.
    // ---------------------------------------------------------------------------------------

    /** The groups (type 2) or items (type 3) of a favourites table, in order. */
    public static ArrayList<app.data.SelectableItem> buildItemList(Context context, String table, int type)
    {
        ArrayList<app.data.SelectableItem> list = new ArrayList<>();
        Cursor cursor = app.database.FavoritesDatabase.getInstance(context).rawQuery("Select itemID, name from " + table + " where typeID = " + type + " and sync != 2 order by orderID");
        if (cursor == null) return list;
        while (cursor.moveToNext()) list.add(new app.data.SelectableItem(cursor.getInt(0), 0, cursor.getString(1), "", false));
        cursor.close();
        return list;
    }

    /** The games of words (2) or phrases (3), as the game choice lists them, checked when chosen (all when none is stored). */
    public static ArrayList<app.data.SelectableItem> buildMenuItemList(Context context, int type)
    {
        ArrayList<app.data.SelectableItem> list = new ArrayList<>();
        List<Integer> chosen = AppPreferences.getLearnGames(context);
        for (app.games.model.GameOption game : buildGameItemList(context, getLanguageId(context), type, 23, 0, null, 1))
            list.add(new app.data.SelectableItem(game.getGameId(), 0, game.getName(), "", chosen.isEmpty() || chosen.contains(game.getGameId())));
        return list;
    }

    /** The course types that the language has content for. */
    public static ArrayList<Integer> buildEnabledTypeIds(Context context, int languageId)
    {
        ArrayList<Integer> ids = new ArrayList<>();
        for (int app = 1; app <= 3; app++) if (hasLanguageDescriptorForApp(context, app, languageId)) ids.add(app);
        return ids;
    }

    /** The lessons to download for the words (ids): one group of the levels that hold them, as FileDownloaderUtil.downloadLessons takes it. */
    public static ArrayList combineSectionItems(Context context, int languageId, ArrayList lessons)
    {
        return combineSectionRows(context, 2, languageId, lessons);
    }
    /** The same for the items (ids) of the type (2 words, 3 phrases): the levels that the type's database gives them. */
    public static ArrayList combineSectionRows(Context context, int type, int languageId, ArrayList lessons)
    {
        events2.LessonResult group = new events2.LessonResult(1, 1);
        ArrayList<Integer> levels = new ArrayList<>();
        for (Integer id : toIntArrayList(lessons))
        {
            int level = getLevelIdForPresentation(context, type, id);
            if (level < 1 || levels.contains(level)) continue;
            levels.add(level);
            group.addLevel(new events2.LessonResult.LessonEntry(level, levels.size()));
        }
        return new ArrayList<>(Collections.singletonList(group));
    }

    // ---------------------------------------------------------------------------------------
    // Local data upkeep.
    // ---------------------------------------------------------------------------------------

    /** Removes a partly downloaded content database (one whose file is smaller than 100 kB). */
    public static void removeSmallDatabaseFile(Context context, String name)
    {
        File file = context.getDatabasePath(name);
        if (file.exists() && file.length() < 100 * 1024) context.deleteDatabase(name);
    }

    /** Unzips a downloaded archive next to it. */
    public static boolean extractArchive(String path) { return com.norvotix.utils.ZipExtractTask.unzipDownload(path); }

    public static void resetCache(Context context)
    {
        File[] files = context.getCacheDir().listFiles();
        if (files != null) for (File file : files) if (file.isFile()) file.delete();
    }

    /** Forgets the state derived from the course content, so it is read again. */
    public static void refreshCourseData(Context context) { prefs(context).edit().remove("item_counts_" + getStoredLanguageId(context)).apply(); }
    public static void refreshCourseState(Context context) { refreshCourseData(context); }
    public static void refreshLanguageData(Context context) { prefs(context).edit().putInt("last_course", getStoredLanguageId(context)).apply(); refreshCourseData(context); }
    public static void resetAfterCopy(Context context) { refreshCourseData(context); resetCache(context); }

    public static void refreshData(Context context, boolean all)
    {
        refreshCourseData(context);
        if (all) resetCache(context);
    }

    /** Stores how many levels each course type of the course has. */
    public static void saveItemCounts(Context context)
    {
        int lang = getStoredLanguageId(context);
        prefs(context).edit().putString("item_counts_" + lang, getMaxLevelId(context, 2, lang) + "," + getMaxLevelId(context, 3, lang)).apply();
    }

    /** Rebuilds the group tables of the content after a download: they are read again on next use. */
    public static void rebuildGroupTables(Context context, boolean phrases) { refreshCourseData(context); AppPreferences.disableDashTabApps(context); }
    public static void rebuildGroupTablesAlternate(Context context, boolean words) { rebuildGroupTables(context, false); }

    /** The ids of the levels of the type (2 words, 3 phrases) that the user can play. */
    public static String getTranslatedText(Context context, int languageId) { return getDescriptorText(context, languageId); }

    public static String getPhraseTranslation(Context context) { return fetchTranslation(context, 3, getLanguageId(context), getDefaultLevelId(context, 3)); }

    private static com.android.volley.RequestQueue requestQueue;

    /** The one request queue of the app's web requests, on the application context. */
    public static synchronized com.android.volley.RequestQueue requestQueue(Context context)
    {
        if (requestQueue == null) requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }

    /** Asks the e-mail check service (the string "email_check_url") about an address; without it, the error listener goes ahead at once. */
    public static void verifyEmail(Context context, String email, com.android.volley.Response.Listener listener, com.android.volley.Response.ErrorListener errorListener)
    {
        String url = string(context, "email_check_url");
        if (url.isEmpty())
        {
            errorListener.onErrorResponse(new com.android.volley.VolleyError("no e-mail check service"));
            return;
        }
        requestQueue(context).add(new com.android.volley.toolbox.StringRequest(url + Uri.encode(email), listener, errorListener));
    }

    /** Reads the check service's answer {"success": "1", "debounce": {"code": "5"}}: the status into score, the code into levelId. */
    public static app.games.model.PlayerState parseDebounceResponse(String response)
    {
        app.games.model.PlayerState state = new app.games.model.PlayerState();
        try
        {
            org.json.JSONObject json = new org.json.JSONObject(response);
            state.setScore(json.optInt("success", 0));
            state.setLevelId(json.getJSONObject("debounce").optInt("code", 0));
        }
        catch (org.json.JSONException ignored)
        {
            // An unreadable answer leaves the defaults.
        }
        return state;
    }

    /** Starts the daily reminder at the user's reminder time. */
    public static void scheduleReminderNotification(Context context) { new app.notifications.AlarmScheduler().scheduleDailyReminder(context); }
    /** The offer notification (id 111), a day after the learner left the paywall: NotificationPublisher posts it while the offer still holds; opening it marks the offer opened. */
    public static void showPromotionNotification(Context context)
    {
        new app.notifications.AlarmScheduler().createNotificationChannels(context);
        Intent open = new Intent(context, com.norvotix.activities.SplashActivity.class).putExtra(NotificationPublisher.NOTIFICATION_ID_KEY, 111);
        android.app.Notification notification = new app.notifications.NotificationBuilder(context, "Promotions", string(context, "promotionNotificationTitle"), string(context, "promotionNotificationMessage"))
                .setAutoCancel(true).setContentIntent(android.app.PendingIntent.getActivity(context, 111, open, android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT)).build();
        Intent publish = new Intent(context, NotificationPublisher.class).putExtra(NotificationPublisher.NOTIFICATION_ID_KEY, 111).putExtra(NotificationPublisher.NOTIFICATION_KEY, notification);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager != null) manager.set(AlarmManager.RTC_WAKEUP, getTrueTimeMillis() + AlarmManager.INTERVAL_DAY, android.app.PendingIntent.getBroadcast(context, 111, publish, android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT));
    }
    public static void uploadProfileImages(Context context, boolean all) { AppPreferences.setProfileImagesUploaded(context, AppPreferences.getCurrentUserId(context), 0, false); }

    /** The games of an app that can be played (gameType is the caller's session type or mode, never one game); similar-language courses skip the translation games. */
    public static ArrayList<app.games.model.GameOption> buildGameItemList(Context context, int languageId, int appId, int mode, int gameType, app.games.model.GameSettings2 settings, int count)
    {
        ArrayList<app.games.model.GameOption> games = new ArrayList<>();
        boolean similar = isSimilarLanguage(context);
        for (int gameId : getGameIdsForType(appId))
            if (!(similar && isSpecialItem(gameId)) && count > 0)
                games.add(new app.games.model.GameOption(appId, gameId, getGameTitle(context, appId, gameId)));
        return games;
    }

    public static ArrayList<app.games.model.GameOption> getGameList(Context context, int languageId, int appId, int mode, int gameType, app.games.model.GameSettings2 settings, int count)
    {
        return buildGameItemList(context, languageId, appId, mode, gameType, settings, count);
    }

    /** The games of words and phrases together. */
    public static ArrayList<app.games.model.GameOption> getAllTiles(Context context, int languageId, int mode, int gameType, app.games.model.GameSettings2 settings, int count)
    {
        ArrayList<app.games.model.GameOption> games = buildGameItemList(context, languageId, 2, mode, gameType, settings, count);
        games.addAll(buildGameItemList(context, languageId, 3, mode, gameType, settings, count));
        return games;
    }

    /** Lights the stars of a rating row: star i is bright when values[i] is above 0. */
    public static void bindRatingStars(Context context, View view, int[] values) { bindRatingStarsWithIndex(context, view, values, -1); }

    /** As bindRatingStars; the star at index is also enlarged. */
    public static void bindRatingStarsWithIndex(Context context, View view, int[] values, int index)
    {
        if (!(view instanceof android.view.ViewGroup) || values == null) return;
        android.view.ViewGroup row = (android.view.ViewGroup) view;
        for (int i = 0; i < row.getChildCount(); i++)
        {
            View star = row.getChildAt(i);
            star.setAlpha(i < values.length && values[i] > 0 ? 1f : 0.3f);
            star.setScaleX(i == index ? 1.2f : 1f);
            star.setScaleY(i == index ? 1.2f : 1f);
        }
    }

    /** The percent label of an offer, when the offer saves money the saving (with a countdown the saving is left out), and its free-trial line. */
    public static String[] buildDiscountTexts(Context context, PurchaseInfo.SubscriptionOffer offer, boolean countDown)
    {
        int percent = offer == null ? 0 : offer.getDiscountPercent();
        String save = string(context, "discount_save");
        return new String[]{"-" + percent + "%", countDown || percent == 0 ? null : (save.isEmpty() ? "Save " + percent + "%" : replacePlaceholder(save, percent + "%")), getTrialMessage(context, offer)};
    }

    /** Points and bees for an alphabet grid answer: action 1 is right, anything else wrong. */
    public static int[] computeRewards(Context context, int row, int column, int questionIndex, int action) { return action == 1 ? new int[]{10, 1} : new int[]{0, 0}; }

    public static String buildTranslation(app.model3.WordDescription word) { return word.NativeWord; }
    public static String buildFullNameById(Context context, int languageId, int wordId) { return fetchTranslation(context, 2, languageId, wordId); }
    public static String buildTranslationById(Context context, int languageId, int wordId) { return fetchTranslation(context, 2, getLanguageId(context), wordId); }

    /** The meaning of a word, shown where no picture stands for it. */
    public static String getPlaceholder(Context context, int wordId) { return firstString(query(context, 2, "Select meaning from Words where WordID = " + wordId), ""); }

    /** How the word is read in Latin letters. */
    public static String getTransliteration(Context context, int languageId, int type, int id)
    {
        String table = type == 3 ? "PhraseTranslations" : "WordTranslations", key = type == 3 ? "PhraseID" : "WordID";
        return firstString(query(context, type, "Select Transliteration from " + table + " where " + key + " = " + id + " and LanguageID = " + languageId), "");
    }

    /** Languages whose media games have their own category: the enabled ones. */
    public static boolean isAllowedCategory(int languageId) { achievements.LocaleRegistry.LocaleEntry entry = LOCALES.getLocale(languageId); return entry != null && entry.isEnabled(); }

    public static void setWordKnown(Context context, int languageId, int appId, int wordId, boolean known) { updateWordKnownState(context, languageId, appId, wordId, known); }

    /** Levels of the app still to learn in the course. */
    public static int countRemainingItems(Context context, int appId, int languageId, String contentKey)
    {
        return firstInt(app.database.UserDataDbHelper.getLanguagesInstance(context).query("Select Count(*) from LevelsState where State = 2 and AppID = " + appId + " and LanguageID = " + languageId), 0);
    }

    /** Records the topic as the highest reached; true when it is a new one. */
    public static boolean updateTierSetting(Context context, boolean unlocked, int topicId)
    {
        String key = "tier_" + getStoredLanguageId(context);
        if (!unlocked || state(context, key, -1) == topicId) return false;
        put(context, key, topicId);
        return true;
    }

    public static int getDescriptorType(Context context, int appId, int languageId)
    {
        return firstInt(app.database.CoursesDatabase.getInstance(context).rawQuery("Select ParamID2 from LanguageDescriptors where AppID = " + appId + " and LanguageID = " + languageId), 0);
    }

    /** The colour theme of a topic: five themes in turn. */
    public static int getThemeColor(Context context, int deviceType, int appId, int topicId) { return Math.abs(topicId) % 5 + 1; }

    /** The text with the query's matches in the colour and the rest in the faint colour; variants is the text without accents, matched in its place. */
    public static CharSequence highlightMatch(String query, int faintColor, int color, String text, String variants)
    {
        android.text.SpannableString span = new android.text.SpannableString(text == null ? "" : text);
        String haystack = (variants != null && variants.length() == span.length() ? variants : span.toString()).toLowerCase(Locale.ROOT);
        String needle = query == null ? "" : query.toLowerCase(Locale.ROOT);
        span.setSpan(new android.text.style.ForegroundColorSpan(faintColor), 0, span.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        for (int at = needle.isEmpty() ? -1 : haystack.indexOf(needle); at >= 0; at = haystack.indexOf(needle, at + needle.length()))
            span.setSpan(new android.text.style.ForegroundColorSpan(color), at, at + needle.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    public static boolean hasLanguageContent(Context context, int languageId) { return hasWordsModule(context, languageId) || hasCollocationsModule(context, languageId); }

    public static String getOfferTitle(Context context, PurchaseInfo.SubscriptionOffer offer, int variant)
    {
        String title = string(context, "offer_title_" + variant);
        return offer == null || title.isEmpty() ? title : replacePlaceholder(title, offer.getDiscountPercent() + "%");
    }

    public static String getOfferSubtitle(Context context, int source) { return string(context, "offer_subtitle_" + source); }

    public static String formatPrice(Context context, String currencyCode, long micros) { return formatPriceTotal(context, currencyCode, micros); }
    /** A yearly price per month. */
    public static String formatMonthlyPrice(Context context, String currencyCode, long micros) { return formatPricePerMonth(context, currencyCode, micros, 12); }
    public static String formatMonthlyPrice(Context context, String currencyCode, long micros, int months) { return formatPricePerMonth(context, currencyCode, micros, months); }
    public static String formatPeriodPrice(Context context, String currencyCode, long micros, String period) { return formatPriceTotal(context, currencyCode, Math.round(micros / Math.max(1f, periodMonths(period)))); }

    /** Shows the text as a link: underlined in the accent colour. */
    public static void applyLinkStyle(Context context, TextView view, int style)
    {
        view.setPaintFlags(view.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        view.setTextColor(getThemeColor(context));
    }

    public static void setLinkStyle(Context context, TextView view, int style) { applyLinkStyle(context, view, style); }

    /** Makes the course chosen in onboarding the current course. */
    public static void applyCourseSelection(Context context)
    {
        put(context, "last_course", AppPreferences.getCurrentCourseCode(context));
        refreshCourseData(context);
    }

    /** The length of one loop of an animated image: the sum of its frames' durations, in ms. */
    public static int sumItemFieldValues(com.github.penfeizhou.animation.apng.APNGDrawable drawable)
    {
        int sum = 0;
        com.github.penfeizhou.animation.decode.FrameSeqDecoder<?, ?> decoder = drawable.getFrameSeqDecoder();
        for (int i = 0; i < decoder.getFrameCount(); i++)
            if (decoder.getFrame(i) != null) sum += decoder.getFrame(i).frameDuration;
        return sum;
    }
}

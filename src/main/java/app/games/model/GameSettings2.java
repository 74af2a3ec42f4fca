/*
 * Holds a set of per-user game settings as public int and float fields with defaults, plus an int
 * array of tiers. Each setter first updates its field and then writes the same value through
 * AppPreferences.setSettingValue under a short string key. Most setters pass the current course id
 * from AppUtils; sound, chapter, category, displayPage and displayMode pass course 0 instead.
 * Getters read the fields back, capping zoom at 2.0 and letting AppUtils veto a transition value
 * of 1. A second group of getters returns the same fields under other names, and assigning a field
 * directly stores nothing.
 */
package app.games.model;

import achievements.RemoteConfigReader;

import android.content.Context;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

public class GameSettings2 {

    /**
     * category and displayPage have no initializer, so they start at Java's default of 0.
     */
    public int sound = 1, keyboard = 0, chapter = 0, category, columns = 1, jumpSpeed = 0, displayPage, gameMode = 2, language = 1, transition = 1,
            displayMode = 0, sortFilter = 0, resultStyle = 1, screenMode = 0;
    public float zoomX = 1.0F, zoomY = 1.0F, speechRate = 0.6F;
    /**
     * Defaults to {9, 0}. The constructor, setTiers and getTiers all pass this array by reference,
     * so a caller that edits it changes this object's state.
     */
    public int tiers[] = new int[]{9, 0};

    public GameSettings2() {
    }

    /**
     * Parameters come in a different order from the field declarations, so callers must match this
     * signature rather than the field list. Only the two zoom values are clamped here, and nothing
     * is persisted.
     */
    public GameSettings2(int sound, float speechRate, float zoomX, float zoomY, int gameMode, int chapter, int columns, int language, int jumpSpeed,
                         int screenMode, int transition, int keyboard, int displayPage, int sortFilter, int resultStyle, int[] tiers, int displayMode, int category) {
        this.sound = sound;
        this.speechRate = speechRate;
        // Only an upper bound applies: 3.5 becomes 2.0, while 0.5 and negative values pass through
        // unchanged.
        this.zoomX = Math.min(zoomX, 2.0F);
        this.zoomY = Math.min(zoomY, 2.0F);
        this.gameMode = gameMode;
        this.chapter = chapter;
        this.columns = columns;
        this.language = language;
        this.jumpSpeed = jumpSpeed;
        this.screenMode = screenMode;
        this.transition = transition;
        this.keyboard = keyboard;
        this.displayPage = displayPage;
        this.sortFilter = sortFilter;
        this.resultStyle = resultStyle;
        this.tiers = tiers;
        this.displayMode = displayMode;
        this.category = category;
    }

    /**
     * Every course-scoped setter follows the same two steps: assign the field, then persist with
     * the current course id, 0 as the third and fifth arguments, and a per-setting key.
     */
    public void setJumpSpeed(Context context, int jumpSpeed) {
        this.jumpSpeed = jumpSpeed;
        AppPreferences.setSettingValue(context, AppUtils.getCurrentCourseId(context), 0, "js", 0, jumpSpeed);
    }

    public void setKeyboard(Context context, int keyboard) {
        this.keyboard = keyboard;
        AppPreferences.setSettingValue(context, AppUtils.getCurrentCourseId(context), 0, "kb", 0, keyboard);
    }

    public void setLanguage(Context context, int language) {
        this.language = language;
        AppPreferences.setSettingValue(context, AppUtils.getCurrentCourseId(context), 0, "la", 0, language);
    }

    public void setZoomY(Context context, float zoomY) {
        this.zoomY = zoomY;
        // Stored at slot 3 under the "sr" key, next to zoomX at slot 2; speech rate uses the same
        // key through setSettingValue.
        AppPreferences.setSettingValue(context, AppUtils.getCurrentCourseId(context), 3, "sr", 0, zoomY);
    }

    public void setResultStyle(Context context, int resultStyle) {
        this.resultStyle = resultStyle;
        AppPreferences.setSettingValue(context, AppUtils.getCurrentCourseId(context), 0, "rs", 0, resultStyle);
    }

    public void setTiers(Context context, int[] tiers) {
        this.tiers = tiers;
        AppPreferences.setSettingValue(context, AppUtils.getCurrentCourseId(context), 0, "t", 0, tiers);
    }

    public void setSound(Context context, int sound) {
        this.sound = sound;
        // Passes 0 where the course-scoped setters pass AppUtils.getCurrentCourseId.
        AppPreferences.setSettingValue(context, 0, 0, "so", 0, sound);
    }

    public void setScreenMode(Context context, int screenMode) {
        this.screenMode = screenMode;
        AppPreferences.setSettingValue(context, AppUtils.getCurrentCourseId(context), 0, "sm", 0, screenMode);
    }

    public void setTransition(Context context, int transition) {
        this.transition = transition;
        AppPreferences.setSettingValue(context, AppUtils.getCurrentCourseId(context), 0, "tr", 0, transition);
    }

    /**
     * Writes only to storage with a caller-chosen course and leaves every field untouched. It uses
     * fifth argument 0 under "ir", while saveIrRange uses 1 and 2 under the same key.
     */
    public void saveIrValue(Context context, int course, int value) {
        AppPreferences.setSettingValue(context, course, 0, "ir", 0, value);
    }

    public void setSpeechRate(Context context, float speechRate) {
        this.speechRate = speechRate;
        AppPreferences.setSettingValue(context, AppUtils.getCurrentCourseId(context), 0, "sr", 0, this.speechRate);
    }

    public void setZoomX(Context context, float zoomX) {
        this.zoomX = zoomX;
        // The raw value is stored uncapped, and the 2.0 cap applies only on read: setZoomX(ctx,
        // 2.5) stores 2.5 while getZoomX returns 2.0.
        AppPreferences.setSettingValue(context, AppUtils.getCurrentCourseId(context), 2, "sr", 0, zoomX);
    }

    public int getChapter() {
        return chapter;
    }

    public int getCategory() {
        return category;
    }

    public int getDisplayPage() {
        return displayPage;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public int getSortFilter() {
        return sortFilter;
    }

    public int getGameMode() {
        return gameMode;
    }

    public int getGameModeLabel(Context context) {
        // Resolves the stored gameMode through RemoteConfigReader, creating a new reader on every
        // call.
        return buildLabel(context, gameMode);
    }

    public int buildLabel(Context context, int gameMode) {
        // Accepts any mode value, not just the field, so callers can resolve a mode before storing
        // it.
        return new RemoteConfigReader().resolveGameMode(context, gameMode);
    }

    public int getJumpSpeed() {
        return jumpSpeed;
    }

    public int getKeyboard() {
        return keyboard;
    }

    public int getLanguage() {
        return language;
    }

    public float getZoomY() {
        // setZoomY stores values without a cap, so the cap is applied here. For example, a stored
        // 2.4 reads as 2.0.
        return Math.min(zoomY, 2.0F);
    }

    public int getResultStyle() {
        return resultStyle;
    }

    public int getSound() {
        return sound;
    }

    public int[] getTiers() {
        // Returns the live array, not a copy.
        return tiers;
    }

    public int getScreenMode() {
        return screenMode;
    }

    // A transition value of 1 is reported as 0 when the utility check fails
    public int getTransition(Context context) {
        // Only the value 1 is checked: 0 or 2 are returned unchanged whatever isAnimationSupported
        // reports.
        if (transition == 1) {
            if (!AppUtils.isAnimationSupported(context)) {
                return 0;
            }
        }
        return transition;
    }

    public float getSpeechRate() {
        return speechRate;
    }

    public float getZoomX() {
        return Math.min(zoomX, 2.0F);
    }

    public void setChapter(Context context, int chapter) {
        this.chapter = chapter;
        // Like category, displayPage and displayMode below, chapter is persisted with course 0
        // rather than the current course id.
        AppPreferences.setSettingValue(context, 0, 0, "ch", 0, this.chapter);
    }

    public void setCategory(Context context, int category) {
        this.category = category;
        AppPreferences.setSettingValue(context, 0, 0, "cg", 0, this.category);
    }

    public void setDisplayPage(Context context, int displayPage) {
        this.displayPage = displayPage;
        AppPreferences.setSettingValue(context, 0, 0, "dp", 0, this.displayPage);
    }

    public void setDisplayMode(Context context, int displayMode) {
        this.displayMode = displayMode;
        AppPreferences.setSettingValue(context, 0, 0, "dm", 0, this.displayMode);
    }

    public void setSortFilter(Context context, int sortFilter) {
        this.sortFilter = sortFilter;
        // sortFilter and gameMode, by contrast, are persisted against the current course.
        AppPreferences.setSettingValue(context, AppUtils.getCurrentCourseId(context), 0, "sf", 0, this.sortFilter);
    }

    public void setGameMode(Context context, int gameMode) {
        this.gameMode = gameMode;
        AppPreferences.setSettingValue(context, AppUtils.getCurrentCourseId(context), 0, "go", 0, this.gameMode);
    }

    /**
     * Two writes under "ir" for the given course and packId: max with fifth argument 1, then min
     * with 2. Neither value is checked against the other, and no field changes.
     */
    public void saveIrRange(Context context, int course, int packId, int max, int min) {
        AppPreferences.setSettingValue(context, course, packId, "ir", 1, max);
        AppPreferences.setSettingValue(context, course, packId, "ir", 2, min);
    }

    /** The daily goal is stored under "go", the key of gameMode. */
    public int getDailyGoal() {
        return gameMode;
    }

    /** Child mode ("ch"): 1 hides adult content. */
    public int getAdultContentMode() {
        return chapter;
    }

    /** Learn articles ("la"). */
    public int getArticle() {
        return language;
    }

    /** Learn just to speak ("js"). */
    public int getJustSpeak() {
        return jumpSpeed;
    }

    /** Data privacy ("dp"): 0 turns ad personalization off. */
    public int getAdPersonalization() {
        return displayPage;
    }

    /** Search filter ("sf"): 1 ignores accents and spaces. */
    public int getSearchMode() {
        return sortFilter;
    }

    /** Transliteration ("tr") shown beside the results. */
    public int getSecondaryVisibility(Context context) {
        // Delegates to getTransition, so the same animation check can turn a stored 1 into 0.
        return getTransition(context);
    }

    /** Daily mission mode ("dm"). */
    public int getMode() {
        return displayMode;
    }

    /** The learner's own game choice ("cg"): 1 lets a lesson play only the chosen games. */
    public int getTutorialState() {
        return category;
    }

    /** 1 when the device ringer is on, so sounds play even with the game sound off. */
    public int getDeviceSoundMode(Context context) {
        // getSystemService may return null, and that case yields 0 instead of throwing. The result
        // never depends on the sound field.
        android.media.AudioManager audio = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only RINGER_MODE_NORMAL gives 1; silent and vibrate modes both give 0.
        return audio != null && audio.getRingerMode() == android.media.AudioManager.RINGER_MODE_NORMAL ? 1 : 0;
    }
}

/*
 * Holds public static int identifiers for other code to read; the first group is written as
 * literal numbers and the second is copied from R.integer fields when the class is initialized.
 */
package app.resources;

/**
 * Layout resource ids referenced by the app, named by their numeric value.
 */
public abstract class LayoutResourceIds {
    /**
     * Each literal field holds the same number its name carries. None of the fields are final, so
     * any code can reassign them at runtime and every later reader sees the new value.
     */
    public static int id2131427337 = 2131427337;
    public static int id2131427340 = 2131427340;
    public static int id2131427341 = 2131427341;
    public static int id2131427343 = 2131427343;
    public static int id2131427380 = 2131427380;
    public static int id2131427403 = 2131427403;
    public static int id2131427404 = 2131427404;
    public static int id2131427405 = 2131427405;
    public static int id2131427406 = 2131427406;
    public static int id2131427410 = 2131427410;
    /**
     * From here to the end, each field reads its R.integer counterpart once, during class
     * initialization. It keeps that value unless code assigns this field directly.
     */
    public static int animationDuration = R.integer.animationDuration;
    public static int expandDuration = R.integer.expandDuration;
    public static int fadeDelay = R.integer.fadeDelay;
    public static int fadeDuration = R.integer.fadeDuration;
    public static int fifthLayoutId = R.integer.fifthLayoutId;
    public static int firstLayoutId = R.integer.firstLayoutId;
    public static int forcePortraitLayout = R.integer.forcePortraitLayout;
    public static int is_tablet = R.integer.is_tablet;
    public static int largeScreen = R.integer.largeScreen;
    public static int ninthLayoutId = R.integer.ninthLayoutId;
    public static int rulesKeyboardRows = R.integer.rulesKeyboardRows;
    public static int secondLayoutId = R.integer.secondLayoutId;
    public static int seventhLayoutId = R.integer.seventhLayoutId;
    public static int sixthLayoutId = R.integer.sixthLayoutId;
    public static int tabletLayout = R.integer.tabletLayout;
    public static int tenthLayoutId = R.integer.tenthLayoutId;
    public static int thirdLayoutId = R.integer.thirdLayoutId;
    public static int wideScreen = R.integer.wideScreen;
}

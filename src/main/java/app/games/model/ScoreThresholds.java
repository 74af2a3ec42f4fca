/*
 * Holds preset limits as two-element int arrays in mutable public fields.
 */
package app.games.model;

public class ScoreThresholds {
    public int easyLimits[];
    public int hintLimits[];
    public int mistakeLimits[];
    public int mediumLimits[];
    public int hardLimits[];
    public int expertLimits[];
    /** Hints and flowers granted by each game package purchase, read from remote config. */
    public int gamePackage[] = {10, 10}, gamePackage1[] = {50, 50}, gamePackage2[] = {100, 100}, gamePackage3[] = {300, 300}, gamePackage4[] = {2000, 2000};


    /**
     * Fills six arrays. Only easyLimits has differing entries (100, then 200); the others repeat
     * one value in both slots. The gamePackage arrays are set at their declaration instead.
     */
    public ScoreThresholds(){
        easyLimits= new int[2];
        easyLimits[0]=100;
        easyLimits[1]=200;

        hintLimits= new int[2];
        hintLimits[0]=10;
        hintLimits[1]=10;

        mistakeLimits= new int[2];
        mistakeLimits[0]=50;
        mistakeLimits[1]=50;

        mediumLimits= new int[2];
        mediumLimits[0]=100;
        mediumLimits[1]=100;

        hardLimits= new int[2];
        hardLimits[0]=300;
        hardLimits[1]=300;

        expertLimits= new int[2];
        expertLimits[0]=2000;
        expertLimits[1]=2000;

    }
}

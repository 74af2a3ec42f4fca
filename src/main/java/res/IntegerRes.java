package res;

/** Integer resource ids, from the generated R. */
public abstract class IntegerRes {
    public static int curScreen = R.integer.curScreen;
}

package achievements;

/** A bus message carrying one int, e.g. 1 when a game screen should go on. */
public class IntValueHolder
{
    private final int value;

    public IntValueHolder(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}

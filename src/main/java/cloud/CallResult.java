package cloud;

/** The answer of a cloud function: plain data (maps, lists, strings, numbers). */
public class CallResult
{
    private final Object data;

    public CallResult(Object data)
    {
        this.data = data;
    }

    public Object getData()
    {
        return data;
    }
}

/*
 * Messages are handled on the main looper whichever thread sends them; they are dropped until
 * setCallback is called, or after it is set to null.
 */
package achievements;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** A main-thread handler that passes each message to a callback set later. */
public class CallbackHandler extends Handler
{
    private MessageCallback callback;

    public CallbackHandler()
    {
        super(Looper.getMainLooper());
    }

    public void setCallback(MessageCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg)
    {
        if (callback != null) callback.onMessage(msg);
    }

    public interface MessageCallback
    {
        boolean onMessage(Message msg);
    }
}

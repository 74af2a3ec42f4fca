package request;

import com.facebook.g_2;

import java.util.concurrent.Callable;

/**
 * Callable whose options are ignored; it always calls g_2.e with null.
 */
public final class DelayedCallable implements Callable {
    public DelayedCallable(g_2.b_2 options) {
    }

    @Override
    public final Object call() {
        return g_2.e(null);
    }
}

package request;

import com.facebook.g_2;

import java.util.concurrent.Callable;

/**
 * Callable that calls g_2.e with the options it was made with.
 */
public final class DelayedCallable implements Callable {
    private final g_2.b_2 options;

    public DelayedCallable(g_2.b_2 options) {
        this.options = options;
    }

    @Override
    public final Object call() {
        return g_2.e(options);
    }
}

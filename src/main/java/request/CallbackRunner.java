package request;

import com.facebook.c_2;

/**
 * Runnable that hands its owner to c_2.c with a null second argument.
 */
public final class CallbackRunner implements Runnable {
    public final c_2 owner;

    public CallbackRunner(c_2 owner, com.facebook.a_2.a_3 callback) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        c_2.c(this.owner, null);
    }
}

package request;

import com.facebook.h_2;
import com.facebook.k_2;

/**
 * Error adapter that forwards every error to h_2.c_2.a with its batch as the first argument.
 */
public final class BatchCallbackAdapter implements h_2.b_2 {

    private final h_2.d_2 batch;

    public BatchCallbackAdapter(h_2.d_2 batch) {
        this.batch = batch;
    }

    @Override
    public final void a(k_2 error) {
        h_2.c_2.a(batch, error);
    }
}

package request;

import com.facebook.h_2;

/**
 * Receives a single h_2 result.
 */
public interface ResultListener {
    void onResult(h_2 result);
}

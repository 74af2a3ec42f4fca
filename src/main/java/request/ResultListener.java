package request;

import com.facebook.GraphRequest;

/**
 * Receives a single GraphRequest result.
 */
public interface ResultListener {
    void onResult(GraphRequest result);
}

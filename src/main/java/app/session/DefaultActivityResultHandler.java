/*
 * A composite handler: callers register one handler per request code, and onActivityResult
 * forwards to it. It returns false when no handler is registered or the handler declines.
 */
package app.session;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import request.ActivityResultHandler;

/**
 * Hands each activity result to the handler registered for its request code.
 */
public class DefaultActivityResultHandler implements ActivityResultHandler {
    private final Map<Integer, ActivityResultHandler> handlers = new HashMap<>();

    public void registerHandler(int requestCode, ActivityResultHandler handler) {
        // Registering the same code again replaces the earlier handler.
        handlers.put(requestCode, handler);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultHandler handler = handlers.get(requestCode);
        return handler != null && handler.onActivityResult(requestCode, resultCode, data);
    }
}

/*
 * Declares a handler that returns a boolean for each activity result. Its factory's static create
 * returns a new DefaultActivityResultHandler on every call, so the shared instance is not needed
 * to get one.
 */
package request;

import android.content.Intent;

import app.session.DefaultActivityResultHandler;

public interface ActivityResultHandler {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    public static final class HandlerFactory {
        public static final HandlerFactory instance = new HandlerFactory();

        public static final ActivityResultHandler create() {
            return new DefaultActivityResultHandler();
        }
    }
}

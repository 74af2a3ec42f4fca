/*
 * Handles arbitrary data given a callback and returns a boolean result.
 */
package listener2;

public interface Listener {
	boolean handle(Object data, Callback callback);

	interface Callback {}
}

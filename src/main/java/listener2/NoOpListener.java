/*
 * Listener that handles nothing: handle always returns false, and the shared factory hands back
 * the same single instance whatever arguments it gets.
 */
package listener2;

import source.LoadSource;

public class NoOpListener implements Listener {
	public static final NoOpListener INSTANCE = new NoOpListener();
	public static final ListenerFactory FACTORY = new Factory();

	public static ListenerFactory getFactory() {
		return FACTORY;
	}

	@Override
	public boolean handle(Object data, Callback callback) {
		return false;
	}

	public static class Factory implements ListenerFactory {
		@Override
		public Listener create(LoadSource args, boolean debug) {
			return INSTANCE;
		}
	}
}

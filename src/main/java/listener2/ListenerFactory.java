/*
 * Creates a listener from a load source and a debug flag.
 */
package listener2;

import source.LoadSource;

public interface ListenerFactory {
	Listener create(LoadSource args, boolean debug);
}

/*
 * Gives Provider a shared DEFAULT whose provide() method always returns null.
 */
package app.provider;

public interface Provider {
    NullProvider DEFAULT = NullProvider.INSTANCE;

    final class NullProvider {
        public static final NullProvider INSTANCE = new NullProvider();

        public final Provider provide() {
            return null;
        }
    }
}

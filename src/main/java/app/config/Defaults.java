/*
 * Provides a fixed default timeout value of 60 through a static method.
 */
package app.config;

public final class Defaults {
    public static final Defaults instance = new Defaults();

    public static final int getDefaultTimeout() {
        return 60;
    }
}

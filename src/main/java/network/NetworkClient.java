/*
 * A Builder keeps the application context and an optional converter, then build makes the client.
 * The static setup call stores it, replacing any earlier instance.
 */
package network;

import android.content.Context;

import converters.JsonConverter;

/**
 * The app-wide network client configuration, set once from Application.onCreate.
 */
public class NetworkClient {
    private static NetworkClient instance;
    public final Context context;
    public final JsonConverter converter;

    NetworkClient(Builder builder) {
        context = builder.context;
        converter = builder.converter;
    }

    public static void setup(NetworkClient client) {
        instance = client;
    }

    public static class Builder {
        final Context context;
        JsonConverter converter;

        public Builder(Context context) {
            // Only the application context is kept, so the statically held client does not pin an
            // Activity in memory.
            this.context = context.getApplicationContext();
        }

        public Builder setConverter(JsonConverter converter) {
            // The converter stays null when this setter is never called.
            this.converter = converter;
            return this;
        }

        public NetworkClient build() {
            return new NetworkClient(this);
        }
    }
}

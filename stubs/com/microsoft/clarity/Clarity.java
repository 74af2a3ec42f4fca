// Stand-in for Microsoft Clarity (session recording; not served here): a no-op that records nothing
// and so never starts a session.
package com.microsoft.clarity;

import android.content.Context;
import java.util.function.Function;

public final class Clarity {
    private Clarity() { }
    public static boolean initialize(Context context, ClarityConfig config) { return false; }
    public static boolean setOnSessionStartedCallback(Function<String, ?> callback) { return false; }
}

// Stand-in for Firebase Auth library internals (zzv): a string splitter on one character.
package com.google.android.gms.internal.firebase_auth_api;

import java.util.ArrayList;
import java.util.List;

public class zzv {
    private final char separator;

    private zzv(char separator) { this.separator = separator; }

    public static zzv zza(char separator) { return new zzv(separator); }

    public List<String> zza(CharSequence text) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        String s = text.toString();
        for (int i = 0; i <= s.length(); i++) if (i == s.length() || s.charAt(i) == separator) { parts.add(s.substring(start, i)); start = i + 1; }
        return parts;
    }
}

// Stand-in for Firebase Auth library internals (zzam): the builder of the immutable list zzaj.
package com.google.android.gms.internal.firebase_auth_api;

import java.util.ArrayList;
import java.util.List;

public class zzam<E> {
    private final List<E> items = new ArrayList<>();

    public zzam<E> zza(E item) { items.add(item); return this; }
    public zzaj<E> zza() { return new zzaj<>(items); }
}

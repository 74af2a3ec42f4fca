// Stand-in for Firebase Auth library internals (zzaj): an immutable list; zzg() gives its builder (zzam).
package com.google.android.gms.internal.firebase_auth_api;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class zzaj<E> extends AbstractList<E> {
    private final List<E> items;

    zzaj(List<E> items) { this.items = new ArrayList<>(items); }

    public static <E> zzaj<E> zza(List<E> items) { return new zzaj<>(items); }
    public static <E> zzam<E> zzg() { return new zzam<>(); }

    @Override public E get(int index) { return items.get(index); }
    @Override public int size() { return items.size(); }
}

// Stand-in for protobuf-lite's LazyStringArrayList under its R8 name: a list of strings over b.
package com.google.android.gms.internal.auth;

import java.util.AbstractList;
import java.util.List;

/**
 * Read-only, unlike LazyStringArrayList: add and set throw.
 */
public final class n3_2 extends AbstractList {
    public final List b;

    public n3_2(List strings) {
        this.b = strings;
    }

    @Override
    public Object get(int index) {
        return this.b.get(index);
    }

    @Override
    public int size() {
        return this.b.size();
    }
}

/*
 * Wraps a list of CustomProperty values in a parcelable container that can be iterated. The
 * constructor copies the given collection into its own list, and the static CREATOR rebuilds
 * instances from a parcel.
 */
package com.google.android.gms.drive.metadata.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.ao;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class AppVisibleCustomProperties implements SafeParcelable, Iterable<CustomProperty> {
    public static final Parcelable.Creator<AppVisibleCustomProperties> CREATOR;
    public static final AppVisibleCustomProperties EMPTY;
    final int versionCode;
    final List<CustomProperty> properties;

    static {
        CREATOR = new b();
        // Instance built from a builder with no properties added
        EMPTY = new a_2().a();
    }

    AppVisibleCustomProperties(int i, Collection<CustomProperty> collection) {
        this.versionCode = i;
        ao.a(collection);
        // Copying means later changes to the caller's collection do not reach this instance.
        this.properties = new ArrayList<>(collection);
    }

    AppVisibleCustomProperties(Collection<CustomProperty> collection) {
        // New instances built here carry version code 1.
        this(1, collection);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public Iterator<CustomProperty> iterator() {
        // Returns the internal list's iterator, so calling remove on it changes this object's
        // properties.
        return this.properties.iterator();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        b.a(this, out, flags);
    }
}

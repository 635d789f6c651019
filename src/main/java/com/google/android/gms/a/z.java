/*
 * Wraps a ResolveAccountRequest with a version code as a safe-parcelable object. writeToParcel
 * writes the version as field 1 and the request as field 2 inside one object header, and the
 * public constructor always stamps version 1.
 */
package com.google.android.gms.a;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class z extends com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable {
    public static final Parcelable.Creator<z> CREATOR = new aa();
    private com.google.android.gms.common.internal.ResolveAccountRequest request;
    private int versionCode;

    z(int versionCode, com.google.android.gms.common.internal.ResolveAccountRequest request) {
        this.versionCode = versionCode;
        this.request = request;
    }

    public z(com.google.android.gms.common.internal.ResolveAccountRequest request) {
        // Instances built through this constructor always carry version 1.
        this(1, request);
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The returned position is passed to finishObjectHeader, which backfills the object's
        // size, so every field write must sit between these two calls.
        int parcelSpace = SafeParcelWriter.beginObjectHeader(out);
        // Parcel field ids 1 and 2 must stay the same for versionCode and request.
        SafeParcelWriter.writeInt(out, 1, versionCode);
        // The final false means a null request is skipped rather than written as a null marker.
        SafeParcelWriter.writeParcelable(out, 2, request, flags, false);
        SafeParcelWriter.finishObjectHeader(out, parcelSpace);
    }
}

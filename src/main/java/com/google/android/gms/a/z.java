package com.google.android.gms.a;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class z extends com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable {
    public static final Parcelable.Creator<z> CREATOR = new aa();
    private com.google.android.gms.common.internal.ResolveAccountRequest b;
    private int a;

    z(int a, com.google.android.gms.common.internal.ResolveAccountRequest b) {
        this.a = a;
        this.b = b;
    }

    public z(com.google.android.gms.common.internal.ResolveAccountRequest b) {
        // Instances built through this constructor always carry 1 in field a.
        this(1, b);
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int parcelSpace = SafeParcelWriter.beginObjectHeader(out);
        // Parcel field ids 1 and 2 must stay the same for a and b.
        SafeParcelWriter.writeInt(out, 1, a);
        SafeParcelWriter.writeParcelable(out, 2, b, flags, false);
        SafeParcelWriter.finishObjectHeader(out, parcelSpace);
    }
}

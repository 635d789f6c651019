package com.google.android.gms.a;

import android.os.Parcel;
import android.os.Parcelable;

public final class z extends a_2 {
    public static final Parcelable.Creator<z> CREATOR = new aa();
    private com.google.android.gms.common.internal.aa b;
    private int a;

    z(int a, com.google.android.gms.common.internal.aa b) {
        this.a = a;
        this.b = b;
    }

    public z(com.google.android.gms.common.internal.aa b) {
        // Instances built through this constructor always carry 1 in field a.
        this(1, b);
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int parcelSpace = d.a(out);
        // Parcel field ids 1 and 2 must stay the same for a and b.
        d.a(out, 1, a);
        d.a(out, 2, b, flags, false);
        d.a(out, parcelSpace);
    }
}

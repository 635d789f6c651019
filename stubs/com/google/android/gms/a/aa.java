// Stand-in: z's Parcelable.Creator, reading back the two fields z.writeToParcel writes.
package com.google.android.gms.a;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.ResolveAccountRequest;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class aa implements Parcelable.Creator<z> {
    @Override
    public z createFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);
        int versionCode = 0;
        ResolveAccountRequest request = null;
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1: versionCode = SafeParcelReader.readInt(in, header); break;
                case 2: request = SafeParcelReader.createParcelable(in, header, ResolveAccountRequest.CREATOR); break;
                default: SafeParcelReader.skipUnknownField(in, header);
            }
        }
        SafeParcelReader.ensureAtEnd(in, end);
        return new z(versionCode, request);
    }

    @Override
    public z[] newArray(int size) {
        return new z[size];
    }
}

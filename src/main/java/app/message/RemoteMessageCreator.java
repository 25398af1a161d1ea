/*
 * Rebuilds a RemoteMessage from a SafeParcel-encoded Parcel. validateObjectHeader returns the end
 * position, and field headers are read until that position is reached. Field number 2, taken from
 * the header's low 16 bits, holds the Bundle, and other fields are skipped. Without field 2 the
 * message gets a null Bundle; ensureAtEnd checks that reading stopped exactly at the end.
 */
package app.message;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.messaging.RemoteMessage;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class RemoteMessageCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int fieldId;
        int validateValue = SafeParcelReader.validateObjectHeader(parcel);
        Bundle buf = null;
        while (parcel.dataPosition() < validateValue) {
            fieldId = parcel.readInt();
            switch (65535 & fieldId) {
                case 2:
                    buf = SafeParcelReader.createBundle(parcel, fieldId);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, fieldId);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, validateValue);
        return new RemoteMessage(buf);
    }

    @Override
    public final Object[] newArray(int paramInt) {
        return new RemoteMessage[paramInt];
    }
}

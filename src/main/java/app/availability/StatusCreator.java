/*
 * Rebuilds a ConnectionStatus from a parcel written as a sequence of headed fields, and creates
 * arrays of that type.
 */
package app.availability;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

public final class StatusCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // validateObjectHeader returns the end position of this object, and the loop reads field
        // headers until the parcel reaches it.
        int end = ParcelReader.validateObjectHeader(parcel);
        String message = null;
        PendingIntent pendingIntent = null;
        int statusCode = 0;
        int versionCode = 0;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            // Fields 1 to 4 fill version code, status code, PendingIntent and message; unknown ids
            // are skipped, and absent fields keep 0 or null.
            if (fieldId == 1) {
                versionCode = ParcelReader.readInt(parcel, header);
            } else if (fieldId == 2) {
                statusCode = ParcelReader.readInt(parcel, header);
            } else if (fieldId == 3) {
                pendingIntent = (PendingIntent) ParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
            } else if (fieldId != 4) {
                ParcelReader.skipField(parcel, header);
            } else {
                message = ParcelReader.createString(parcel, header);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new ConnectionStatus(versionCode, statusCode, pendingIntent, message);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ConnectionStatus[size];
    }
}

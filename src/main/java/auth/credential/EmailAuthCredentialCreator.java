/*
 * Rebuilds an EmailAuthCredential from a safe parcel by walking the field headers up to the
 * object's end. It keeps the strings of fields 1 to 4 and the boolean of field 5, and skips any
 * other id.
 */
package auth.credential;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/** Reads an EmailAuthCredential: e-mail, password, link and tenant (fields 1 to 4) and the refresh flag (5). */
public final class EmailAuthCredentialCreator implements Parcelable.Creator<EmailAuthCredential> {
    @Override
    public EmailAuthCredential createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Field ids index the array directly, so slot 0 is never used, and any field absent from
        // the parcel stays null.
        String[] fields = new String[5];
        boolean forceRefresh = false;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int id = SafeParcelReader.getFieldId(header);
            if (id >= 1 && id <= 4) fields[id] = SafeParcelReader.createString(parcel, header);
            else if (id == 5) forceRefresh = SafeParcelReader.readBoolean(parcel, header);
            else SafeParcelReader.skipUnknownField(parcel, header);
        }
        // Fails if reading did not stop exactly at the end that the object header announced.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new EmailAuthCredential(fields[1], fields[2], fields[3], fields[4], forceRefresh);
    }

    @Override
    public EmailAuthCredential[] newArray(int size) {
        return new EmailAuthCredential[size];
    }
}

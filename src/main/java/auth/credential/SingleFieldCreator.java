/*
 * Decodes a SingleValueHolder whose only field is a string at id 1.
 */
package auth.credential;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SingleFieldCreator
		implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int end = SafeParcelReader.validateObjectHeader(parcel);
		String value = null;
		while (parcel.dataPosition() < end) {
			int header = SafeParcelReader.readHeader(parcel);
			// Any other id is skipped. If id 1 is absent, the holder gets null; if id 1 repeats,
			// the last value wins.
			if (SafeParcelReader.getFieldId(header) != 1) {
				SafeParcelReader.skipUnknownField(parcel, header);
				continue;
			}
			value = SafeParcelReader.createString(parcel, header);
		}
		SafeParcelReader.ensureAtEnd(parcel, end);
		return new SingleValueHolder(value);
	}

	@Override
	public final Object[] newArray(int size) {
		return new SingleValueHolder[size];
	}
}

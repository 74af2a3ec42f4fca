// Stand-in for Play services account-transfer internals (TransferData): the data of a transfer, parcelled as a bundle of its fields.
package transfer;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class TransferData implements Parcelable {
    public static final Parcelable.Creator<TransferData> CREATOR = new Parcelable.Creator<TransferData>() {
        public TransferData createFromParcel(Parcel in) { return new TransferData(in.readBundle(TransferData.class.getClassLoader())); }
        public TransferData[] newArray(int size) { return new TransferData[size]; }
    };
    public final Bundle fields;

    public TransferData(Bundle fields) { this.fields = fields == null ? new Bundle() : fields; }

    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel out, int flags) { out.writeBundle(fields); }
}

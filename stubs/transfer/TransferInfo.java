// Stand-in for Play services account-transfer internals (TransferInfo): the state of a transfer, parcelled as a bundle of its fields.
package transfer;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class TransferInfo implements Parcelable {
    public static final Parcelable.Creator<TransferInfo> CREATOR = new Parcelable.Creator<TransferInfo>() {
        public TransferInfo createFromParcel(Parcel in) { return new TransferInfo(in.readBundle(TransferInfo.class.getClassLoader())); }
        public TransferInfo[] newArray(int size) { return new TransferInfo[size]; }
    };
    public final Bundle fields;

    public TransferInfo(Bundle fields) { this.fields = fields == null ? new Bundle() : fields; }

    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel out, int flags) { out.writeBundle(fields); }
}

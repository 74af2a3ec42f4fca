// Stand-in for Play services account-transfer internals (TransferAccounts): the accounts offered for transfer, parcelled as a bundle of its fields.
package transfer;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class TransferAccounts implements Parcelable {
    public static final Parcelable.Creator<TransferAccounts> CREATOR = new Parcelable.Creator<TransferAccounts>() {
        public TransferAccounts createFromParcel(Parcel in) { return new TransferAccounts(in.readBundle(TransferAccounts.class.getClassLoader())); }
        public TransferAccounts[] newArray(int size) { return new TransferAccounts[size]; }
    };
    public final Bundle fields;

    public TransferAccounts(Bundle fields) { this.fields = fields == null ? new Bundle() : fields; }

    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel out, int flags) { out.writeBundle(fields); }
}

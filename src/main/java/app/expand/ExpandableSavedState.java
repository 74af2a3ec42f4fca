/*
 * Saved view state holding an int position and a float offset after the base View state.
 * writeToParcel writes them in the same order the Parcel constructor reads them back.
 */
package app.expand;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public class ExpandableSavedState
        extends View.BaseSavedState {
    public static final Parcelable.Creator<ExpandableSavedState> CREATOR = new Parcelable.Creator<ExpandableSavedState>() {
        @Override
        public ExpandableSavedState createFromParcel(Parcel parcel) {
            // The marker argument is ignored; this is the same as reading the parcel directly.
            return new ExpandableSavedState(parcel, null);
        }

        @Override
        public ExpandableSavedState[] newArray(int size) {
            return new ExpandableSavedState[size];
        }
    };
    public int position;
    public float offset;

    public ExpandableSavedState(Parcel source) {
        super(source);
        this.position = source.readInt();
        this.offset = source.readFloat();
    }

    public ExpandableSavedState(Parcel parcel, SavedStateMarker marker) {
        this(parcel);
    }

    /**
     * Wraps the parent's saved state; position and offset stay 0 until the setters are called.
     */
    public ExpandableSavedState(Parcelable parcelable) {
        super(parcelable);
    }

    public int getPosition() {
        return this.position;
    }

    public float getOffset() {
        return this.offset;
    }

    public void setPosition(int pos) {
        this.position = pos;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.position);
        dest.writeFloat(this.offset);
    }
}

/*
 * Wraps a raw list of DragDropItem objects so it can pass through a Parcel. writeTypedList writes
 * each element with its own writeToParcel, and the Parcel constructor rebuilds them through
 * DragDropItem.CREATOR. The list must therefore hold only DragDropItem objects when it is written.
 */
package app.model3;

import android.os.Parcel;
import android.os.Parcelable;

import app.games.model.DragDropItem;

import java.util.ArrayList;
import java.util.Objects;

public class SerializableObject implements Parcelable {

    public ArrayList items;

    public SerializableObject(ArrayList list) {
        this.items = list;
    }

    public SerializableObject(Parcel in) {
        // A list written as null reads back as null.
        items = in.createTypedArrayList(DragDropItem.CREATOR);
    }

    public static final Creator<SerializableObject> CREATOR = new Creator<SerializableObject>() {
        @Override
        public SerializableObject createFromParcel(Parcel in) {
            return new SerializableObject(in);
        }

        @Override
        public SerializableObject[] newArray(int size) {
            return new SerializableObject[size];
        }
    };

    public ArrayList getItems() {
        return items;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SerializableObject that = (SerializableObject) o;
        // List equality compares elements with their own equals, so whether two wrapped lists
        // match depends on DragDropItem.equals.
        return Objects.equals(items, that.items);
    }

    @Override
    public int hashCode() {
        return Objects.hash(items);
    }

    @Override
    public String toString() {
        return "SerializableObject{" +
                "ListArray=" + items +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(items);
    }
}

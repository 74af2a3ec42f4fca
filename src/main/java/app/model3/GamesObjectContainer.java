/*
 * Wraps a raw list of GamesObjectData objects so it can pass through a Parcel. Each element is
 * written with its own writeToParcel, which also writes its nested GameItem list. On read, each
 * element is rebuilt through GamesObjectData.CREATOR, so the list must hold only GamesObjectData.
 */
package app.model3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Objects;

public class GamesObjectContainer implements Parcelable {
    public ArrayList items;

    public GamesObjectContainer(ArrayList items) {
        this.items = items;
    }

    public GamesObjectContainer(Parcel in) {
        // A null list comes back as null rather than as an empty list.
        items = in.createTypedArrayList(GamesObjectData.CREATOR);
    }

    public static final Creator<GamesObjectContainer> CREATOR = new Creator<GamesObjectContainer>() {
        @Override
        public GamesObjectContainer createFromParcel(Parcel in) {
            return new GamesObjectContainer(in);
        }

        @Override
        public GamesObjectContainer[] newArray(int size) {
            return new GamesObjectContainer[size];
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
        GamesObjectContainer that = (GamesObjectContainer) o;
        // Equality reaches down through each GamesObjectData into its GameItem list, so a
        // difference in any nested item makes two containers unequal.
        return Objects.equals(items, that.items);
    }

    @Override
    public int hashCode() {
        return Objects.hash(items);
    }

    @Override
    public String toString() {
        return "GamesObjectContainer{" +
                "ListGamesData=" + items +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(items);
    }
}

/*
 * Wraps a raw list of GameItem objects so the whole list can pass through a Parcel. writeTypedList
 * writes each element with its own writeToParcel, and the Parcel constructor rebuilds them through
 * GameItem.CREATOR. Because of this, only GameItem elements survive the round trip.
 */
package app.model3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Objects;

public class GameItemsContainer implements Parcelable {
    public ArrayList items;

    public GameItemsContainer(ArrayList items) {
        this.items = items;
    }

    public GameItemsContainer(Parcel in) {
        // A list written as null comes back as null, not as an empty list.
        items = in.createTypedArrayList(GameItem.CREATOR);
    }

    public static final Creator<GameItemsContainer> CREATOR = new Creator<GameItemsContainer>() {
        @Override
        public GameItemsContainer createFromParcel(Parcel in) {
            return new GameItemsContainer(in);
        }

        @Override
        public GameItemsContainer[] newArray(int size) {
            return new GameItemsContainer[size];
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
        GameItemsContainer that = (GameItemsContainer) o;
        // Two containers are equal when their lists match element by element through
        // GameItem.equals.
        return Objects.equals(items, that.items);
    }

    @Override
    public int hashCode() {
        return Objects.hash(items);
    }

    @Override
    public String toString() {
        return "GameItemsContainer{" +
                "ListGamesData=" + items +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(items);
    }
}

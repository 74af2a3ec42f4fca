/*
 * Bundles the two game word lists so they can cross a Parcel together: DragDropItem entries in
 * matchData and DragDropPair entries in completePhraseData. Each list is written with
 * writeTypedList and read back with its element type's CREATOR, matchData first in both
 * directions. The getters return the stored lists themselves, so changes made through one are seen
 * by every holder.
 */
package app.games.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Objects;

public class GameDataContainer implements Parcelable {
    public ArrayList<DragDropItem> matchData;
    public ArrayList<DragDropPair> completePhraseData;

    public GameDataContainer(ArrayList<DragDropItem> matchData,
                             ArrayList<DragDropPair> completePhraseData) {
        this.matchData = matchData;
        this.completePhraseData = completePhraseData;
    }

    public GameDataContainer(Parcel in) {
        // Read order must match writeToParcel: matchData first, then completePhraseData.
        matchData = in.createTypedArrayList(DragDropItem.CREATOR);
        completePhraseData = in.createTypedArrayList(DragDropPair.CREATOR);
    }

    public static final Creator<GameDataContainer> CREATOR = new Creator<GameDataContainer>() {
        @Override
        public GameDataContainer createFromParcel(Parcel in) {
            return new GameDataContainer(in);
        }

        @Override
        public GameDataContainer[] newArray(int size) {
            return new GameDataContainer[size];
        }
    };

    public ArrayList getCompletePhraseData() {
        return completePhraseData;
    }

    public ArrayList getMatchData() {
        return matchData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GameDataContainer that = (GameDataContainer) o;
        // List equality compares elements in order using their own equals, so two containers match
        // when both lists hold equal items in the same order.
        return Objects.equals(matchData, that.matchData) && Objects.equals(completePhraseData, that.completePhraseData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(matchData, completePhraseData);
    }

    @Override
    public String toString() {
        return "GamesAsyncDataContainer{" +
                "listMatchData=" + matchData +
                ", listCompletePhrData=" + completePhraseData +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(matchData);
        dest.writeTypedList(completePhraseData);
    }

    /**
     * Same list as getMatchData, with its element type kept.
     */
    public ArrayList<DragDropItem> getAllWords() {
        return matchData;
    }

    /**
     * Same list as getCompletePhraseData, with its element type kept.
     */
    public ArrayList<DragDropPair> getDataList() {
        return completePhraseData;
    }
}

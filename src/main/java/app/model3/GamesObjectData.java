/*
 * Describes one game, with an app id, a circle game id, a game id, a title and a list of GameItem
 * entries, and carries it through a Parcel. The ints and the title are written first and the list
 * last, and the Parcel constructor reads them back in that same order. equals and hashCode cover
 * every field, including the title and the whole list. Two entries that differ in a single
 * GameItem are therefore not equal.
 */
package app.model3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Objects;

public class GamesObjectData implements Parcelable {
    public int appId;
    public int circleGameId;
    public int gameId;
    public String gameTitle;
    public ArrayList listWp;

    public GamesObjectData(int appID, int circleGameID, int gameID, String gameTitle, ArrayList listWp) {
        this.appId = appID;
        this.circleGameId = circleGameID;
        this.gameId = gameID;
        this.gameTitle = gameTitle;
        this.listWp = listWp;
    }

    public GamesObjectData(Parcel in) {
        appId = in.readInt();
        circleGameId = in.readInt();
        gameId = in.readInt();
        // A null title survives the round trip as null through writeString and readString.
        gameTitle = in.readString();
        // Rebuilds the nested list with GameItem.CREATOR, so listWp must hold only GameItem
        // objects when written; a null list reads back as null.
        listWp = in.createTypedArrayList(GameItem.CREATOR);
    }

    public static final Creator<GamesObjectData> CREATOR = new Creator<GamesObjectData>() {
        @Override
        public GamesObjectData createFromParcel(Parcel in) {
            return new GamesObjectData(in);
        }

        @Override
        public GamesObjectData[] newArray(int size) {
            return new GamesObjectData[size];
        }
    };

    public int getAppId() {
        return appId;
    }

    public int getCircleGameId() {
        return circleGameId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getGameId() {
        return gameId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GamesObjectData gamesObjectData = (GamesObjectData) o;
        return appId == gamesObjectData.appId
                && circleGameId == gamesObjectData.circleGameId
                && gameId == gamesObjectData.gameId
                && Objects.equals(gameTitle, gamesObjectData.gameTitle)
                && Objects.equals(listWp, gamesObjectData.listWp);
    }

    public String getGameTitle() {
        return gameTitle;
    }

    public ArrayList getListWp() {
        return listWp;
    }

    /**
     * Replaces the list reference. Because hashCode includes the list, this changes the hash of an
     * object already stored in a hash-based collection.
     */
    public void setListWp(ArrayList listWp) {
        this.listWp = listWp;
    }

    @Override
    public int hashCode() {
        return Objects.hash(appId, circleGameId, gameId, gameTitle, listWp);
    }

    @Override
    public String toString() {
        return "GamesObjectData{" +
                "AppID=" + appId +
                ", circleGameID=" + circleGameId +
                ", GameID=" + gameId +
                ", GameTitle='" + gameTitle + '\'' +
                ", ListWP=" + listWp +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(appId);
        dest.writeInt(circleGameId);
        dest.writeInt(gameId);
        dest.writeString(gameTitle);
        dest.writeTypedList(listWp);
    }
}

/*
 * Holds one item's app id, progress id, sound id and knowWp flag, and carries it through a Parcel.
 * writeToParcel and the Parcel constructor must handle the fields in the same order, because the
 * Parcel stores them without names. equals and hashCode use all four fields, so equal items hash
 * alike.
 */
package app.model3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class GameItem implements Parcelable {
    public int appId;
    public int progressId;
    public int soundId = 0;
    public boolean knowWp;

    /**
     * Leaves soundId at 0 and knowWp at false.
     */
    public GameItem(int AppID, int progressID) {
        appId = AppID;
        progressId = progressID;
    }

    public GameItem(int AppID, int progressID, int soundID, boolean KnowWp) {
        appId = AppID;
        progressId = progressID;
        soundId = soundID;
        knowWp = KnowWp;
    }

    public GameItem(Parcel in) {
        appId = in.readInt();
        progressId = in.readInt();
        soundId = in.readInt();
        // The flag travels as one byte, 1 for true and 0 for false; any non-zero byte reads back
        // as true.
        knowWp = in.readByte() != 0;
    }

    public static final Creator<GameItem> CREATOR = new Creator<GameItem>() {
        @Override
        public GameItem createFromParcel(Parcel in) {
            return new GameItem(in);
        }

        @Override
        public GameItem[] newArray(int size) {
            return new GameItem[size];
        }
    };

    public int getAppId() {
        return appId;
    }

    public int getProgressId() {
        return progressId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getSoundId() {
        return soundId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GameItem gameItem = (GameItem) o;
        return appId == gameItem.appId
                && progressId == gameItem.progressId
                && soundId == gameItem.soundId
                && knowWp == gameItem.knowWp;
    }

    public boolean isKnowWp() {
        return knowWp;
    }

    /**
     * Returns the value it was given, so a caller can set and test the flag in one expression.
     */
    public boolean setKnowWp(boolean knowWp) {
        this.knowWp = knowWp;
        return knowWp;
    }

    @Override
    public int hashCode() {
        return Objects.hash(appId, progressId, soundId, knowWp);
    }

    @Override
    public String toString() {
        return "GameItems{" +
                "AppID=" + appId +
                ", progressID=" + progressId +
                ", soundID=" + soundId +
                ", isKnowWp=" + knowWp +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is appId, progressId, soundId, knowWp. Changing it without changing the
        // Parcel constructor to match would swap fields on read.
        dest.writeInt(appId);
        dest.writeInt(progressId);
        dest.writeInt(soundId);
        dest.writeByte((byte) (knowWp ? 1 : 0));
    }
}

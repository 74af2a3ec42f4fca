/*
 * Parcelable value like DragDropItem, but with a finalString in place of an answer: word id, left
 * and right titles, finalString and a state flag. The Parcel constructor reads id, left, right,
 * finalString and the state byte in the same order writeToParcel writes them. A field added to one
 * must therefore be added to the other at the same position. equals and hashCode cover all five
 * fields, and Objects.equals lets any of the three strings be null.
 */
package app.games.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class DragDropPair implements Parcelable {
    public int wordId;
    public String titleLeft, titleRight;//title names
    public String finalString;//title name

    public boolean state;

    public DragDropPair(int wordId, String titleLeft, String titleRight, String finalString, boolean state) {
        this.wordId = wordId;
        this.titleLeft = titleLeft;
        this.titleRight = titleRight;
        this.finalString = finalString;
        this.state = state;
    }

    public DragDropPair(Parcel in) {
        wordId = in.readInt();
        titleLeft = in.readString();
        titleRight = in.readString();
        finalString = in.readString();
        // writeToParcel stores the flag as 1 or 0; any nonzero byte reads back as true.
        state = in.readByte() != 0;
    }

    /**
     * GameDataContainer passes this to createTypedArrayList to rebuild its completePhraseData
     * list.
     */
    public static final Creator<DragDropPair> CREATOR = new Creator<DragDropPair>() {
        @Override
        public DragDropPair createFromParcel(Parcel in) {
            return new DragDropPair(in);
        }

        @Override
        public DragDropPair[] newArray(int size) {
            return new DragDropPair[size];
        }
    };

    public String getFinalString() {
        return finalString;
    }

    public String getTitleLeft() {
        return titleLeft;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getTitleRight() {
        return titleRight;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DragDropPair data = (DragDropPair) o;
        return wordId == data.wordId && state == data.state && Objects.equals(titleLeft, data.titleLeft) && Objects.equals(titleRight, data.titleRight) && Objects.equals(finalString, data.finalString);
    }

    public int getWordId() {
        return wordId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(wordId, titleLeft, titleRight, finalString, state);
    }

    @Override
    public String toString() {
        return "DragDropDataFrom2Parts{" +
                "wordID=" + wordId +
                ", titleLeft='" + titleLeft + '\'' +
                ", titleRight='" + titleRight + '\'' +
                ", finalString='" + finalString + '\'' +
                ", state=" + state +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(wordId);
        dest.writeString(titleLeft);
        dest.writeString(titleRight);
        dest.writeString(finalString);
        dest.writeByte((byte) (state ? 1 : 0));
    }
}

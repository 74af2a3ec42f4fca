/*
 * Parcelable value holding a word id, left and right titles, a boolean state and an int answer.
 * writeToParcel and the Parcel constructor use the same field order: id, left, right, state as one
 * byte, answer. The two must stay matched, or fields are read into the wrong slots. equals and
 * hashCode both use all five fields, so two distinct objects with equal content compare equal, and
 * Objects.equals lets either title be null.
 */
package app.games.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class DragDropItem implements Parcelable  {

    public int  wordId;
    public String   titleLeft,titleRight;
    public boolean state;
    public int answer;

    public DragDropItem(int wordId, String titleLeft, String titleRight, boolean state,int answer) {
        this.wordId = wordId;
        this.titleLeft = titleLeft;
        this.titleRight = titleRight;
        this.state = state;
        this.answer =answer;
    }

    public DragDropItem(Parcel in) {
        wordId = in.readInt();
        titleLeft = in.readString();
        titleRight = in.readString();
        // The boolean travels as a byte, written as 1 or 0; any nonzero byte reads back as true.
        state = in.readByte() != 0;
        answer = in.readInt();
    }

    /**
     * GameDataContainer passes this to createTypedArrayList to rebuild its matchData list.
     */
    public static final Creator<DragDropItem> CREATOR = new Creator<DragDropItem>() {
        @Override
        public DragDropItem createFromParcel(Parcel in) {
            return new DragDropItem(in);
        }

        @Override
        public DragDropItem[] newArray(int size) {
            return new DragDropItem[size];
        }
    };

    public String getTitleLeft() {
        return titleLeft;
    }

    public String getTitleRight() {
        return titleRight;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getWordId() {
        return wordId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DragDropItem that = (DragDropItem) o;
        return wordId == that.wordId && state == that.state && answer == that.answer
                && Objects.equals(titleLeft, that.titleLeft)
                && Objects.equals(titleRight, that.titleRight);
    }

    @Override
    public int hashCode() {
        return Objects.hash(wordId, titleLeft, titleRight, state,answer);
    }

    @Override
    public String toString() {
        return "dragDropData{" +
                "wordID=" + wordId +
                ", titleLeft='" + titleLeft + '\'' +
                ", titleRight='" + titleRight + '\'' +
                ", state=" + state +
                ", answer=" + answer +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(wordId);
        dest.writeString(titleLeft);
        dest.writeString(titleRight);
        dest.writeByte((byte) (state ? 1 : 0));
        dest.writeInt(answer);
    }
}

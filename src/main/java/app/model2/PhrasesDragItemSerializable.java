/*
 * Wraps a list of phrase pairs so it can travel in a Parcel, for example in a Bundle. The list is
 * written and read back as a single list. Equality, hash and text form all follow the list's
 * contents.
 */
package app.model2;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Objects;

import app.games.model.DragDropPair;

public class PhrasesDragItemSerializable implements Parcelable {
    public ArrayList phrases;

    public PhrasesDragItemSerializable(ArrayList dataList) {
        this.phrases = dataList;
    }

    /**
     * Reads exactly what writeToParcel wrote: one list, with its elements loaded through
     * DragDropPair's class loader.
     */
    public PhrasesDragItemSerializable(Parcel in) {
        phrases = new ArrayList();

        in.readList(this.phrases, DragDropPair.class.getClassLoader());
    }

    public static final Creator<PhrasesDragItemSerializable> CREATOR = new Creator<PhrasesDragItemSerializable>() {
        @Override
        public PhrasesDragItemSerializable createFromParcel(Parcel in) {
            return new PhrasesDragItemSerializable(in);
        }

        @Override
        public PhrasesDragItemSerializable[] newArray(int size) {
            return new PhrasesDragItemSerializable[size];
        }
    };

    public ArrayList getPhrases() {
        return this.phrases;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
       if (this == o) return true;
       if (o == null || getClass() != o.getClass()) return false;
       PhrasesDragItemSerializable that = (PhrasesDragItemSerializable) o;
       // Two wrappers are equal when their lists are equal element by element; two null lists also
       // count as equal.
       return Objects.equals(this.phrases, that.phrases);
   }

   @Override
   public int hashCode() {
       return Objects.hash(this.phrases);
    }

    @Override
    public String toString() {
        return "PhrasesDragItemSerializable{" +
                "dropDataFrom2PartsArrayList=" + phrases +
                '}';
    }


    @Override
    public void writeToParcel(@NonNull Parcel parcel, int flags) {
        // Writes only the list. The Parcel constructor must read the same single list in the same
        // order.
        parcel.writeList(phrases);
    }
}

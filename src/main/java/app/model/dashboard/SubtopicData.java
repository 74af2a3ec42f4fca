/*
 * Describes one subtopic row: id, title, example text, a ProgressData, a locked flag and an int
 * score array. It can travel through an Android Parcel. The parcel carries id, title, examples,
 * progress and locked, in that order, with the ProgressData nested through its own CREATOR. The
 * same five fields decide equality and hashing.
 */
package app.model.dashboard;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class SubtopicData implements Parcelable {
    public int subtopicId;
    public String subTitle;
    public String examples;
    public ProgressData progress;
    public boolean locked;
    /**
     * Set only by the constructors. It is not written to the parcel, so a copy rebuilt from one
     * has null here, and it is not used in equals or hashCode.
     */
    public int[] scores;



    public static final Creator<SubtopicData> CREATOR = new Creator<SubtopicData>() {
        @Override
        public SubtopicData createFromParcel(Parcel in) {
            return new SubtopicData(in);
        }

        @Override
        public SubtopicData[] newArray(int size) {
            return new SubtopicData[size];
        }
    };



    /**
     * Leaves locked at false.
     */
    public SubtopicData(int subtopicId, String subTitle, String examples, ProgressData progress, int[] scores)
    {
        this.subtopicId = subtopicId;
        this.subTitle = subTitle;
        this.examples = examples;
        this.progress = progress;
        this.scores = scores;
    }

    public SubtopicData(int subtopicId, String subTitle, String examples, ProgressData progress, int[] scores, boolean locked) {
        this.subtopicId = subtopicId;
        this.subTitle = subTitle;
        this.examples = examples;
        this.progress = progress;
        this.scores = scores;
        this.locked = locked;
    }

    public SubtopicData(Parcel in) {
        subtopicId = in.readInt();
        subTitle = in.readString();
        examples = in.readString();
        // The class loader lets the nested ProgressData be found and rebuilt through its CREATOR;
        // a null progress written earlier comes back as null.
        progress = in.readParcelable(ProgressData.class.getClassLoader());
        // The boolean travels as one byte, 1 or 0, matching writeToParcel.
        locked = in.readByte() != 0;
    }

    public String getExamples() {
        return examples;
    }

    public ProgressData getProgress() {
        return progress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getSubTitle() {
        return subTitle;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SubtopicData that = (SubtopicData) o;
        // Progress is compared through ProgressData.equals, so all six of its progress floats must
        // match as well.
        return subtopicId == that.subtopicId && locked == that.locked && Objects.equals(subTitle, that.subTitle) && Objects.equals(examples, that.examples) && Objects.equals(progress, that.progress);
    }

    public int getSubtopicId() {
        return subtopicId;
    }

    public int[] getScores() {
        return scores;
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    public int hashCode() {
        return Objects.hash(subtopicId, subTitle, examples, progress, locked);
    }

    @Override
    public String toString() {
        return "DashSubtopicRowData{" +
                "subtopicID=" + subtopicId +
                ", subTitle='" + subTitle + '\'' +
                ", examples='" + examples + '\'' +
                ", progress=" + progress +
                ", isLocked=" + locked +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(subtopicId);
        dest.writeString(subTitle);
        dest.writeString(examples);
        // Nests the ProgressData with its own writeToParcel, passing on the same flags.
        dest.writeParcelable(progress, flags);
        dest.writeByte((byte) (locked ? 1 : 0));
    }
}

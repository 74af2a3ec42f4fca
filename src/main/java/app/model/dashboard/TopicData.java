/*
 * Describes one dashboard topic: id, image id, title, a ProgressData, a list of SubtopicData,
 * scores, and expanded and completed flags. It can travel through an Android Parcel. The parcel
 * carries id, title, image id, progress, the subtopic list and expanded, in that order. Each
 * subtopic writes itself in turn, so one topic carries its whole subtree. Scores and completed are
 * set only by the constructors and are not part of the parcel, equals or hashCode.
 */
package app.model.dashboard;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Objects;

public class TopicData implements Parcelable {
    public int topicId;
    public int imageId;
    public String title;
    public ProgressData progress;
    public ArrayList<SubtopicData> subtopics;
    public int[] scores;

    public boolean expanded;
    public boolean completed;



    public static final Creator<TopicData> CREATOR = new Creator<TopicData>() {
        @Override
        public TopicData createFromParcel(Parcel in) {
            return new TopicData(in);
        }

        @Override
        public TopicData[] newArray(int size) {
            return new TopicData[size];
        }
    };


    /**
     * Leaves completed at false.
     */
    public TopicData(int topicId, String title, int imageId, ProgressData progress, ArrayList<SubtopicData> subtopics, int[] scores, boolean expanded) {
        this.topicId = topicId;
        this.title = title;
        this.imageId = imageId;
        this.progress = progress;
        this.subtopics = subtopics;
        this.expanded = expanded;
        this.scores = scores;
    }

    public TopicData(int topicId, String title, int imageId, ProgressData progress, ArrayList<SubtopicData> subtopics, int[] scores, boolean expanded, boolean completed) {
        this.topicId = topicId;
        this.title = title;
        this.imageId = imageId;
        this.progress = progress;
        this.subtopics = subtopics;
        this.expanded = expanded;
        this.completed = completed;
        this.scores = scores;
    }

    public TopicData(Parcel in) {
        topicId = in.readInt();
        title = in.readString();
        imageId = in.readInt();
        progress = in.readParcelable(ProgressData.class.getClassLoader());
        // Rebuilds each element with SubtopicData.CREATOR. It returns null when a null list was
        // written, and an empty list when an empty one was written.
        subtopics = in.createTypedArrayList(SubtopicData.CREATOR);
        // Read last because writeToParcel writes the flag last.
        expanded = in.readByte() != 0;
    }

    public ArrayList<SubtopicData> getSubtopics() {
        return subtopics;
    }

    public ProgressData getProgress() {
        return progress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Throws NullPointerException when subtopics is null, for example after a parcel that carried
     * a null list.
     */
    public int getSubtopicCount() {
        return subtopics.size();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TopicData that = (TopicData) o;
        // Expanded takes part in equality, so toggling it through setExpanded changes both equals
        // and hashCode. An instance held in a hash-based set or map then no longer matches its
        // stored entry.
        return topicId == that.topicId && imageId == that.imageId && expanded == that.expanded && Objects.equals(title, that.title) && Objects.equals(progress, that.progress) && Objects.equals(subtopics, that.subtopics);
    }

    public int getTopicId() {
        return topicId;
    }

    public int getImageId() {
        return imageId;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int hashCode() {
        return Objects.hash(topicId, title, imageId, progress, subtopics, expanded);
    }

    public int[] getScores() {
        return scores;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setSubtopics(ArrayList<SubtopicData> subtopics) {
        this.subtopics = subtopics;
    }

    @Override
    public String toString() {
        return "DashTopicData{" +
                "TopicID=" + topicId +
                ", TopicTitle='" + title + '\'' +
                ", topicImage=" + imageId +
                ", progress=" + progress +
                ", Objects=" + subtopics +
                ", Expanded=" + expanded +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(topicId);
        dest.writeString(title);
        dest.writeInt(imageId);
        dest.writeParcelable(progress, flags);
        // writeTypedList writes the size, or -1 for null, and then each SubtopicData through its
        // own writeToParcel.
        dest.writeTypedList(subtopics);
        dest.writeByte((byte) (expanded ? 1 : 0));
    }
}

/*
 * Wraps the full list of TopicData so the whole dashboard tree can pass as one Parcelable. Writing
 * it writes every topic, each topic writes its subtopics, and each subtopic writes its
 * ProgressData. Reading rebuilds the tree in the same order.
 */
package app.model.dashboard;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Objects;

public class TopicsContainer implements Parcelable {
    public ArrayList<TopicData> topics;


    public static final Creator<TopicsContainer> CREATOR = new Creator<TopicsContainer>() {
        @Override
        public TopicsContainer createFromParcel(Parcel in) {
            return new TopicsContainer(in);
        }

        @Override
        public TopicsContainer[] newArray(int size) {
            return new TopicsContainer[size];
        }
    };

    public TopicsContainer(ArrayList<TopicData> topics) {
        this.topics = topics;
    }

    public TopicsContainer(Parcel in) {
        // A null list written by writeToParcel comes back as null, and an empty one comes back as
        // empty.
        topics = in.createTypedArrayList(TopicData.CREATOR);
    }

    public ArrayList<TopicData> getTopics() {
        return topics;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TopicsContainer that = (TopicsContainer) o;
        // Delegates to ArrayList.equals, which compares elements pairwise in order. Two containers
        // holding the same topics in a different order are therefore not equal.
        return Objects.equals(topics, that.topics);
    }

    @Override
    public int hashCode() {
        // Objects.hash over one value gives 31 plus the list's hash, or 31 when the list is null.
        return Objects.hash(topics);
    }

    @Override
    public String toString() {
        return "DashboardTopicsContainer{" +
                "DashTopicData=" + topics +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(topics);
    }
}

/*
 * Holds three pairs of float progress values, each a previous value and a current value, under the
 * suffixes In, Ac and Kn, for one dashboard entry. It can be written to and rebuilt from an
 * Android Parcel. The six pair fields always travel in one fixed order: lastIn, In, lastAc, Ac,
 * lastKn, Kn. The same six fields are the only ones used by equals, hashCode and toString.
 */
package app.model.dashboard;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class ProgressData implements Parcelable {
    /**
     * The In pair has no initializer, so it starts at 0 like the Ac and Kn pairs.
     */
    public float lastProgressIn;
    public float progressIn;

    public float lastProgressAc = 0;
    public float progressAc = 0;

    public float lastProgressKn = 0;
    public float progressKn = 0;


    public static final Creator<ProgressData> CREATOR = new Creator<ProgressData>() {
        @Override
        public ProgressData createFromParcel(Parcel in) {
            return new ProgressData(in);
        }

        @Override
        public ProgressData[] newArray(int size) {
            return new ProgressData[size];
        }
    };

    /**
     * Sets only the In pair; the Ac and Kn pairs keep their default of 0.
     */
    public ProgressData(float lastProgressIn, float score) {
        this.lastProgressIn = lastProgressIn;
        this.progressIn = score;
    }

    public ProgressData(float lastProgressIn, float progressIn, float lastProgressAc, float progressAc, float lastProgressKn, float progressKn) {
        this.lastProgressIn = lastProgressIn;
        this.progressIn = progressIn;
        this.lastProgressAc = lastProgressAc;
        this.progressAc = progressAc;
        this.lastProgressKn = lastProgressKn;
        this.progressKn = progressKn;
    }

    /**
     * Reads the six floats in the exact order writeToParcel writes them. Reordering either side
     * without the other would put values into the wrong fields.
     */
    public ProgressData(Parcel in) {
        lastProgressIn = in.readFloat();
        progressIn = in.readFloat();
        lastProgressAc = in.readFloat();
        progressAc = in.readFloat();
        lastProgressKn = in.readFloat();
        progressKn = in.readFloat();
    }

    /**
     * Leaves every field at 0, so callers fill it through the public fields or setters.
     */
    public ProgressData() {

    }

    public float getLastProgressAc() {
        return lastProgressAc;
    }

    public float getLastProgressIn() {
        return lastProgressIn;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public float getLastProgressKn() {
        return lastProgressKn;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProgressData that = (ProgressData) o;
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        // Objects.hash boxes to Float, which hashes the same way, so hashCode stays consistent
        // with this.
        return Float.compare(that.lastProgressIn, lastProgressIn) == 0 && Float.compare(that.progressIn, progressIn) == 0 && Float.compare(that.lastProgressAc, lastProgressAc) == 0 && Float.compare(that.progressAc, progressAc) == 0 && Float.compare(that.lastProgressKn, lastProgressKn) == 0 && Float.compare(that.progressKn, progressKn) == 0;
    }

    public float getProgressAc() {
        return progressAc;
    }

    public float getProgressIn() {
        return progressIn;
    }

    public float getProgressKn() {
        return progressKn;
    }

    @Override
    public int hashCode() {
        return Objects.hash(lastProgressIn, progressIn, lastProgressAc, progressAc, lastProgressKn, progressKn);
    }

    public void setLastProgressAc(float lastProgressAc){this.lastProgressAc = lastProgressAc;}

    public void setLastProgressIn(float lastProgressIn){this.lastProgressIn = lastProgressIn;}


    public void setLastProgressKn(float lastProgressKn){this.lastProgressKn = lastProgressKn;}

    /**
     * These three values are not written to the parcel and are not used in equals, hashCode or
     * toString. A parcel round trip returns them as 0, and two objects that differ only here
     * compare equal.
     */
    private float offset, start, end;

    public float getOffset() { return offset; }

    public float getStart() { return start; }

    public float getEnd() { return end; }

    public void setOffset(float offset) { this.offset = offset; }

    public void setStart(float start) { this.start = start; }

    public void setEnd(float end) { this.end = end; }

    @Override
    public String toString() {
        return "progressData{" +
                "lastProgressIn=" + lastProgressIn +
                ", progressIn=" + progressIn +
                ", lastProgressAc=" + lastProgressAc +
                ", progressAc=" + progressAc +
                ", lastProgressKn=" + lastProgressKn +
                ", progressKn=" + progressKn +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor.
        dest.writeFloat(lastProgressIn);
        dest.writeFloat(progressIn);
        dest.writeFloat(lastProgressAc);
        dest.writeFloat(progressAc);
        dest.writeFloat(lastProgressKn);
        dest.writeFloat(progressKn);
    }
}

package app.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One bar of the progress graph: a count and its weight for the period starting at date, with
 * the period's label in note.
 */
public class MeasurementRecord implements Serializable {
    public int count;
    public float weight;
    public Date date;
    public String note;

    public MeasurementRecord(int count, float weight, Date date, String note) {
        this.count = count;
        this.weight = weight;
        this.date = date;
        this.note = note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}

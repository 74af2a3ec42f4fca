/*
 * A DiffUtil callback over two lists of graph points. Items match when their index is equal.
 * Contents match when the bar height, the heights array, the record count and the note are all
 * equal. For a matched item whose contents differ, getChangePayload supplies a Bundle holding the
 * new point.
 */
package app.history;

import android.os.Bundle;

import androidx.recyclerview.widget.DiffUtil;

import graph.GraphPoint;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Compares graph bars by position; a changed bar is rebound with the new point as "newData" so
 * that its height animates from the old value.
 */
public class ProgressDiffCallback extends DiffUtil.Callback {
    public final List<GraphPoint> oldList;
    public final List<GraphPoint> newList;

    public ProgressDiffCallback(List<GraphPoint> oldList, List<GraphPoint> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        // Points are identified by index alone, so a point whose values change keeps its row.
        return oldList.get(oldPosition).index == newList.get(newPosition).index;
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        GraphPoint o = oldList.get(oldPosition), n = newList.get(newPosition);
        // Arrays.equals compares the heights element by element and treats two null arrays as
        // equal; Objects.equals allows a null note.
        return o.barHeight == n.barHeight && Arrays.equals(o.heights, n.heights)
                && o.record.count == n.record.count && Objects.equals(o.record.note, n.record.note);
    }

    @Override
    public Object getChangePayload(int oldPosition, int newPosition) {
        Bundle payload = new Bundle();
        // Only the new point goes into the payload, under the key "newData".
        payload.putSerializable("newData", newList.get(newPosition));
        return payload;
    }
}

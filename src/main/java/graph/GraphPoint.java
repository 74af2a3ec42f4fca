package graph;

import app.model.MeasurementRecord;

import java.io.Serializable;

/**
 * A bar as drawn: its height and the previous, current and next line heights, with the values it
 * had before the last update so that the change can be animated.
 */
public class GraphPoint implements Serializable {
    public final int index;
    public final int barHeight;
    public final int[] heights;
    public final MeasurementRecord record;
    public final int previousBarHeight;
    public final int[] previousHeights;

    public GraphPoint(int index, int barHeight, int[] heights, MeasurementRecord record, int previousBarHeight, int[] previousHeights) {
        this.index = index;
        this.barHeight = barHeight;
        this.heights = heights;
        this.record = record;
        this.previousBarHeight = previousBarHeight;
        this.previousHeights = previousHeights;
    }

    public int getBarHeight() {
        return barHeight;
    }

    public int[] getHeights() {
        return heights;
    }

    public MeasurementRecord getRecord() {
        return record;
    }

    public int getPreviousBarHeight() {
        return previousBarHeight;
    }
}

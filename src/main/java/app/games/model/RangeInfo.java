/*
 * Event value carrying a start, an optional end and a duration; UpsellFragment posts one with only
 * a start.
 */
package app.games.model;

public class RangeInfo {
    public  int startValue;
    /**
     * Stays -1 unless a two- or three-argument constructor sets it; durationMs stays 0 unless the
     * three-argument constructor does.
     */
    public  int endValue = -1;
    public long durationMs;
    

    public RangeInfo( int startValue) {
        this.startValue = startValue;
    }

    public RangeInfo( int startValue,  int endValue) {
        this.startValue = startValue;
        this.endValue = endValue;
    }

    public RangeInfo( int startValue,  int endValue, long durationMs) {
        this.startValue = startValue;
        this.endValue = endValue;
        this.durationMs = durationMs;
    }

    public int getEndValue() {
        return endValue;
    }

    public int getStartValue() {
        return startValue;
    }

    public long getDurationMs() {
        return durationMs;
    }
}

package layout;

import java.util.ArrayList;
import java.util.List;

/**
 * Offsets reached by a layout pass against the limits of the area being filled, as the spacing
 * rules read them: top/bottom for the vertical edges, first/last for the edges along a row.
 */
public class LayoutState implements LayoutEvent {
    public int topOffset, topLimit, bottomOffset, bottomLimit;
    public int firstOffset, firstLimit, lastOffset, lastLimit;
    private final List<LayoutListener> listeners = new ArrayList<>();

    public int getTopOffset() { return topOffset; }
    public int getTopLimit() { return topLimit; }
    public int getBottomOffset() { return bottomOffset; }
    public int getBottomLimit() { return bottomLimit; }
    public int getFirstOffset() { return firstOffset; }
    public int getFirstLimit() { return firstLimit; }
    public int getLastOffset() { return lastOffset; }
    public int getLastLimit() { return lastLimit; }

    /** A listener is kept once, however often it registers. */
    public void registerListener(LayoutListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Called after each row is laid out with the offsets updated; tells every registered listener. */
    public void onRowLaidOut() {
        for (LayoutListener listener : new ArrayList<>(listeners)) {
            listener.onLayoutEvent(this);
        }
    }
}

/*
 * Holds one course-list row in one of two shapes: a counted row built from type, index and count,
 * or a type-2 row that wraps a PurchaseInfo together with a label, position and size. Both shapes
 * carry a selected flag that can be changed after construction.
 */
package app.courses.model;

import com.norvotix.utils.PurchaseInfo;

public class CourseEntry {

    public boolean selected = false;
    public int type, index, count, size, position;

    public String label;

    public PurchaseInfo source;

    public CourseEntry(int type, int index, int count, boolean selected) {

        this.type = type;
        this.index = index;
        this.count = count;
        this.selected = selected;
    }

    public CourseEntry(PurchaseInfo source, String label, int position, int size, boolean selected) {

        // Rows built this way report type 2 whatever the source, and their index and count stay at
        // the int default of 0.
        this.type = 2;

        this.source = source;

        this.label = label;
        this.position = position;
        this.size = size;
        this.selected = selected;
    }

    public String getLabel() {
        return label;
    }

    public int getCount() {
        return count;
    }

    public int getPosition() {
        return position;
    }

    public int getIndex() {
        return index;
    }

    public PurchaseInfo getSource() {
        return source;
    }

    public int getSize() {
        return size;
    }

    public int getType() {
        return type;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

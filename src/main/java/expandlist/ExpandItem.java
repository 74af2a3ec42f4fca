/*
 * Serializable row model for the expandable list. Both height and progress are fractions of the
 * adapter's maxHeight, and the adapter animates the indicator from progress to height.
 */
package expandlist;

import java.io.Serializable;

public class ExpandItem implements Serializable {

    public float height;

    public String title;

    public int index;
    public boolean selected;
    public boolean highlighted;

    /**
     * Starts at 0, so unless it is set, the indicator animates up from zero height.
     */
    public float progress = 0f;

    public ExpandItem(float height, String title, int index, boolean selected, boolean highlighted) {
        this.height = height;
        this.title = title;
        this.index = index;
        this.selected = selected;
        this.highlighted = highlighted;
    }

    public String getTitle() {
        return title;
    }

    public float getProgress() {
        return progress;
    }

    public float getHeight() {
        return height;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isHighlighted() {
        return highlighted;
    }


    public void setProgress(float progress) {
        this.progress = progress;
    }
}

package app.model3;

/**
 * One tile placement of the match game: the side (1 top, 2 bottom), the tile text, the slot index
 * and whether the tile slides in.
 */
public class Move {
    public int type, index;
    public String text;
    public boolean animate;

    public Move(int type, String text, int index, boolean animate) {
        this.type = type;
        this.text = text;
        this.index = index;
        this.animate = animate;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public int getIndex() {
        return index;
    }

    public boolean isAnimate() {
        return animate;
    }
}

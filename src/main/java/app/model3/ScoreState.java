package app.model3;

/**
 * Holds a state code plus optional values; each constructor fills only its own fields and leaves
 * the rest at 0 or false.
 */
public class ScoreState {
    public final int code;
    public int index;
    public int offset;
    public int count;
    public int level;
    public float ratio;
    public boolean enabled;

    public ScoreState(int state, int i, int i2) {
        this.code = state;
        this.offset = i;
        this.count = i2;
    }

    /**
     * The parameter named level goes into index and the one named i goes into level.
     */
    public ScoreState(int state, int level, int i, float ratio) {
        this.code = state;
        this.index = level;
        this.level = i;
        this.ratio = ratio;
    }

    public ScoreState(int state, int level) {
        this.code = state;
        this.index = level;
    }

    /**
     * isPause is stored in enabled.
     */
    public ScoreState(int num, boolean isPause) {
        this.code = num;
        this.enabled = isPause;
    }

    public ScoreState(int num) {
        this.code = num;
    }

    public int getCount() {
        return count;
    }

    public int getCode() {
        return code;
    }

    public int getLevel() {
        return level;
    }

    public float getRatio() {
        return ratio;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getOffset() {
        return offset;
    }

    public int getIndex() {
        return index;
    }
}

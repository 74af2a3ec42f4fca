package app.model3;

/**
 * Carries a fixed state code plus whichever extra values a constructor sets: offset and count,
 * index with level and ratio, index alone, or a boolean. Fields a constructor does not set stay at
 * 0, 0f or false, and only code is final.
 */
public class ScoreState {
    public final int code;
    public int index;
    public int offset;
    public int count;
    public int level;
    public float ratio;
    public boolean enabled;

    public ScoreState(int state, int offset, int count) {
        this.code = state;
        this.offset = offset;
        this.count = count;
    }

    public ScoreState(int state, int index, int level, float ratio) {
        this.code = state;
        this.index = index;
        this.level = level;
        this.ratio = ratio;
    }

    public ScoreState(int state, int index) {
        this.code = state;
        this.index = index;
    }

    public ScoreState(int state, boolean isPause) {
        this.code = state;
        // The isPause argument is stored as enabled.
        this.enabled = isPause;
    }

    public ScoreState(int state) {
        this.code = state;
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

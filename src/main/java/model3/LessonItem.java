/*
 * Describes one settings row. There are seven constructors, and the other six delegate to the
 * seven-argument one. They fill a missing subtitle with null, a missing icon with 0 and a missing
 * active flag with false.
 */
package model3;

/**
 * A settings row: its id, its view type, title, optional subtitle,
 * icon, optional value (score), whether it is switched on (active) and an optional info
 * text whose tap reports state.
 */
public class LessonItem {
    /**
     * The score is only ever passed in by the full constructor; every other constructor passes 0.
     */
    public int id, type, icon, score, state;
    public String label, subtitle, infoText;
    public boolean active;

    public LessonItem(int id, int type, String label, int icon) {
        this(id, type, label, null, icon, 0, false);
    }

    public LessonItem(int id, int type, String label, int icon, boolean active) {
        this(id, type, label, null, icon, 0, active);
    }

    public LessonItem(int id, int type, String label, String subtitle, int icon) {
        this(id, type, label, subtitle, icon, 0, false);
    }

    /**
     * This overload and the one above differ only in the fifth argument, a boolean active versus
     * an int icon, so the literal's type picks the constructor.
     */
    public LessonItem(int id, int type, String label, String subtitle, boolean active) {
        this(id, type, label, subtitle, 0, 0, active);
    }

    public LessonItem(int id, int type, String label, String subtitle, int icon, boolean active) {
        this(id, type, label, subtitle, icon, 0, active);
    }

    /**
     * The state and infoText are assigned after delegating, which replaces the id that the full
     * constructor had put into state. Here the icon follows them in the argument list.
     */
    public LessonItem(int id, int type, String label, String subtitle, int state, String infoText, int icon, boolean active) {
        this(id, type, label, subtitle, icon, 0, active);
        this.state = state;
        this.infoText = infoText;
    }

    public LessonItem(int id, int type, String label, String subtitle, int icon, int score, boolean active) {
        this.id = id;
        this.type = type;
        this.label = label;
        this.subtitle = subtitle;
        this.icon = icon;
        this.score = score;
        this.active = active;
        // The state defaults to the row id. A row built with id 7 and no explicit state reports 7
        // from getState.
        this.state = id;
    }

    public int getId() { return id; }
    public int getType() { return type; }
    public String getLabel() { return label; }
    public String getSubtitle() { return subtitle; }
    public int getIcon() { return icon; }
    public int getScore() { return score; }
    public int getState() { return state; }
    public String getInfoText() { return infoText; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
}

/*
 * Lists two session modes, each paired with a fixed string value.
 */
package app.session;

public enum GameMode {
    ContextChoose("context_choose"),
    JoinTournament("join_tournament");

    public final String value;

    GameMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns a new array on each call, in declaration order, so a caller that changes it does not
     * affect other callers.
     */
    public static GameMode[] allModes() {
        return new GameMode[]{ContextChoose, JoinTournament};
    }
}

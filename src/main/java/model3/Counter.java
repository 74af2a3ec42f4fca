package model3;

/**
 * Menu event: the session that posted it (0 for any), its kind (1 opens page id, 2 closes the
 * menu) and the slide direction of the page change (1 forward, -1 back).
 */
public class Counter {
    public long sessionId;
    public int source, id, value;

    public Counter(int id, int value) {
        this(0L, 1, id, value);
    }

    public Counter(long sessionId, int id, int value) {
        this(sessionId, 1, id, value);
    }

    public Counter(long sessionId, int source, int id, int value) {
        this.sessionId = sessionId;
        this.source = source;
        this.id = id;
        this.value = value;
    }

    public long getSessionId() { return sessionId; }
    public int getSource() { return source; }
    public int getId() { return id; }
    public int getValue() { return value; }
}

package events2;

/**
 * A bus message that asks screens to navigate or refresh. Its type says what happened; an int
 * value carries a result (1 = success), a text carries e.g. an e-mail address, and list events
 * name their source screen and item position.
 */
public class NavigationEvent
{
    /** Asks the main screen to resume downloads and show a pending promo. */
    public static final Integer MAIN_TARGET = 100;
    /** The subscription state changed: views that depend on it refresh. */
    public static final Integer STATUS_UPDATE = 20;
    public static final Integer SUBSCRIPTION_UPDATED = STATUS_UPDATE;
    public static final Integer OPEN_SEARCH = STATUS_UPDATE;
    public static final Integer REFRESH = STATUS_UPDATE;

    private final int type;
    private int value;
    private String text;
    private int sourceId;
    private int position;

    public NavigationEvent(int type)
    {
        this.type = type;
    }

    public NavigationEvent(int type, int value)
    {
        this(type);
        this.value = value;
    }

    public NavigationEvent(int type, String text)
    {
        this(type);
        this.text = text;
    }

    public NavigationEvent(int type, int sourceId, int position)
    {
        this(type);
        this.sourceId = sourceId;
        this.position = position;
    }

    public int getType() { return type; }
    public int getCode() { return type; }
    public int getAction() { return type; }
    public int getEventCode() { return type; }
    public int getEventId() { return type; }

    public int getValue() { return value; }
    public int getResult() { return value; }

    public String getText() { return text; }
    public String getData() { return text; }
    public String getPayload() { return text; }

    public int getSourceId() { return sourceId; }
    public int getScreenId() { return sourceId; }
    public int getPosition() { return position; }
}

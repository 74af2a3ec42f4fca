package app.model.dashboard;

/**
 * Event for the dashboard tabs: which app tab (1 to 3) it is for, what happened (101 reload,
 * 102 item progress changed, 103 to 107 refresh, sync and open-topic codes) and the item or topic
 * it concerns; force asks for a reload even when the data did not change.
 */
public class DashboardEvent {
    public int appId, code, value;
    public boolean force;

    public DashboardEvent(int appId, int code) {
        this.appId = appId;
        this.code = code;
    }

    public DashboardEvent(int appId, int code, int value) {
        this(appId, code);
        this.value = value;
    }

    public DashboardEvent(int appId, int code, boolean force) {
        this(appId, code);
        this.force = force;
    }

    public int getAppId() { return appId; }
    public int getCode() { return code; }
    public int getValue() { return value; }
    public int getTopicId() { return value; }
    public boolean isForce() { return force; }
}

package app.search;

import java.util.ArrayList;

/**
 * Parameters of a GameLoadTask: the app (2 words, 3 phrases) and the requested items.
 */
public class SearchRequest {
    public int appId;
    public ArrayList items;

    public SearchRequest(int appId, ArrayList items) {
        this.appId = appId;
        this.items = items;
    }

    public SearchRequest(ArrayList items) {
        this.items = items;
    }

    public int getAppId() {
        return appId;
    }

    public ArrayList getItems() {
        return items;
    }
}

package app.model;

/** A card of the dashboard list by its view id, with the steps of a progress card. */
public class IndexedItem {
    public final int id;
    public final ItemList items;

    public IndexedItem(int id) {
        this(id, null);
    }

    public IndexedItem(int id, ItemList items) {
        this.id = id;
        this.items = items;
    }

    public int getId() {
        return id;
    }

    public ItemList getItems() {
        return items;
    }
}

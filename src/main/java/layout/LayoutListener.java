package layout;

/** Hears each row laid out by a layout state it registered on. */
public interface LayoutListener {
    void onLayoutEvent(LayoutEvent event);
}

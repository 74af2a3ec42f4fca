package layout;

/** A row laid out during a layout pass; spacing rules listening on the pass receive it. */
public interface LayoutEvent {
}

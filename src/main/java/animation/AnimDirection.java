package animation;

/** IN fades and slides a view into place; OUT fades and slides it away. */
public enum AnimDirection {
    IN, OUT
}

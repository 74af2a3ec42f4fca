package app.dialog;

/** A hook that closes, or closes and rebuilds, the dialog it belongs to. */
public interface DismissListener {
    void onDismiss();
}

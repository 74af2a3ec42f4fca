package app.expand;

/** Marks the parcel constructor that the CREATOR of ExpandableSavedState uses. */
final class SavedStateMarker {
    private SavedStateMarker() {
    }
}

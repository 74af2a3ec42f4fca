// Stand-in for Cloud Storage for Firebase: StorageMetadata of a local file.
package com.google.firebase.storage;

public class StorageMetadata {
    private final long updated;

    StorageMetadata(long updated) { this.updated = updated; }

    public long getUpdatedTimeMillis() { return updated; }
}

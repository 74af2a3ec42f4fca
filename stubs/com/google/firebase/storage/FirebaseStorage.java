// Stand-in for Cloud Storage for Firebase: a bucket is the folder of its files shipped under stubs/com/google/firebase/storage/buckets, with the run's own folder of it (under the system property "firebase.storage.dir", default target/firebase-storage) over it.
package com.google.firebase.storage;

import android.net.Uri;
import java.io.File;

public class FirebaseStorage {
    private final File root;
    private final File shipped;

    private FirebaseStorage(File root, File shipped) { this.root = root; this.shipped = shipped; }

    public static FirebaseStorage getInstance(String url) {
        String bucket = Uri.parse(url).getHost();
        if (bucket == null) bucket = "default";
        return new FirebaseStorage(new File(System.getProperty("firebase.storage.dir", "target/firebase-storage"), bucket), new File("stubs/com/google/firebase/storage/buckets", bucket));
    }

    public StorageReference getReference() { return new StorageReference(root, shipped, ""); }
}

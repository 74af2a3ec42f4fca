// Stand-in for Cloud Storage for Firebase: buckets are local folders under the directory named by the system property "firebase.storage.dir" (default target/firebase-storage).
package com.google.firebase.storage;

import android.net.Uri;
import java.io.File;

public class FirebaseStorage {
    private final File root;

    private FirebaseStorage(File root) { this.root = root; }

    public static FirebaseStorage getInstance(String url) {
        String bucket = Uri.parse(url).getHost();
        return new FirebaseStorage(new File(System.getProperty("firebase.storage.dir", "target/firebase-storage"), bucket == null ? "default" : bucket));
    }

    public StorageReference getReference() { return new StorageReference(root, ""); }
}

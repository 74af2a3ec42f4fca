// Stand-in for Cloud Storage for Firebase: StorageReference to a file in the bucket: the run's copy, else the shipped one; a delete touches only the run's folder.
package com.google.firebase.storage;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final File root;
    private final File shipped;
    private final String path;

    StorageReference(File root, File shipped, String path) { this.root = root; this.shipped = shipped; this.path = path; }

    private File file() { return new File(root, path).isFile() ? new File(root, path) : new File(shipped, path); }
    private static <T> Task<T> notFound() { return Tasks.forException(new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at location.")); }

    public StorageReference child(String pathString) {
        StringBuilder sb = new StringBuilder(path);
        for (String p : pathString.split("/")) if (!p.isEmpty()) sb.append(sb.length() > 0 ? "/" : "").append(p);
        return new StorageReference(root, shipped, sb.toString());
    }

    public Task<StorageMetadata> getMetadata() {
        File f = file();
        return f.isFile() ? Tasks.forResult(new StorageMetadata(f.lastModified())) : notFound();
    }

    public Task<FileDownloadTask.TaskSnapshot> getFile(File destination) {
        File f = file();
        if (!f.isFile()) return notFound();
        try {
            Files.copy(f.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return Tasks.forResult(new FileDownloadTask.TaskSnapshot());
        } catch (IOException e) {
            return Tasks.forException(new StorageException(StorageException.ERROR_UNKNOWN, e.getMessage()));
        }
    }

    /**
     * Gives a file URI of the local copy, while Cloud Storage gives an HTTPS download URL.
     */
    public Task<Uri> getDownloadUrl() { return file().isFile() ? Tasks.forResult(Uri.fromFile(file())) : notFound(); }

    /**
     * A file that exists only among the shipped ones reports not found here and can still be read
     * afterward.
     */
    public Task<Void> delete() { return new File(root, path).delete() ? Tasks.forResult(null) : notFound(); }
}

// Stand-in for Cloud Storage for Firebase: FileDownloadTask.TaskSnapshot of a finished copy to a local file (nothing read from it).
package com.google.firebase.storage;

public class FileDownloadTask {
    public static class TaskSnapshot {
        TaskSnapshot() {}
    }
}

// Stand-in for CameraX's ImageCapture (camera device; not served here): there is no camera, so a
// capture saves a plain grey picture, turned by the target rotation, to the requested file.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    public static final int ERROR_UNKNOWN = 0, ERROR_FILE_IO = 1, ERROR_CAMERA_CLOSED = 3;
    private final int rotation;

    private ImageCapture(int rotation) { this.rotation = rotation; }

    public int getTargetRotation() { return rotation; }

    public static final class Builder {
        private int rotation;
        public Builder setTargetRotation(int rotation) { this.rotation = rotation; return this; }
        public ImageCapture build() { return new ImageCapture(rotation); }
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);
        void onError(ImageCaptureException exception);
    }

    public static final class OutputFileResults {
        private final Uri uri;
        OutputFileResults(Uri uri) { this.uri = uri; }
        public Uri getSavedUri() { return uri; }
    }

    public static final class OutputFileOptions {
        final File file;
        OutputFileOptions(File file) { this.file = file; }
        public static final class Builder {
            private final File file;
            public Builder(File file) { this.file = file; }
            public OutputFileOptions build() { return new OutputFileOptions(file); }
        }
    }

    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        boolean portrait = rotation % 2 == 0;
        // Rotation 0 or 2 gives 480x640, otherwise 640x480. Unlike CameraX, which captures in the
        // background, the file is written on the calling thread; only the callback goes through
        // the executor.
        Bitmap bitmap = Bitmap.createBitmap(portrait ? 480 : 640, portrait ? 640 : 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(options.file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            executor.execute(() -> callback.onImageSaved(new OutputFileResults(Uri.fromFile(options.file))));
        } catch (IOException e) {
            executor.execute(() -> callback.onError(new ImageCaptureException(ERROR_FILE_IO, "Failed to write the picture", e)));
        }
    }
}

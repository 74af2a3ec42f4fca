// Stand-in for CameraX's ImageCaptureException (camera device; not served here).
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    private final int error;
    public ImageCaptureException(int imageCaptureError, String message, Throwable cause) { super(message, cause); error = imageCaptureError; }
    public int getImageCaptureError() { return error; }
}

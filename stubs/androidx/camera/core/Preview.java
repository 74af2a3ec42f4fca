// Stand-in for CameraX's Preview (camera device; not served here): no frames without a camera.
package androidx.camera.core;

public final class Preview extends UseCase {
    public interface SurfaceProvider { }
    private SurfaceProvider provider;
    private Preview() { }
    public void setSurfaceProvider(SurfaceProvider surfaceProvider) { provider = surfaceProvider; }
    public SurfaceProvider getSurfaceProvider() { return provider; }

    public static final class Builder {
        public Preview build() { return new Preview(); }
    }
}

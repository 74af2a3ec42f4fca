// Stand-in for CameraX's UseCase (camera device; not served here).
package androidx.camera.core;

public abstract class UseCase {
}

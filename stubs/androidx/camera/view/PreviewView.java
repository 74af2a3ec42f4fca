// Stand-in for CameraX's PreviewView (camera device; not served here): a plain view where the
// preview would be drawn.
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {
    private final Preview.SurfaceProvider provider = new Preview.SurfaceProvider() { };
    public PreviewView(Context context) { super(context); }
    public PreviewView(Context context, AttributeSet attrs) { super(context, attrs); }
    public PreviewView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }
    public Preview.SurfaceProvider getSurfaceProvider() { return provider; }
}

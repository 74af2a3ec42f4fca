// Stand-in for CameraX's ProcessCameraProvider (camera device; not served here): binds use cases to a
// lifecycle so that a capture can run; there is no real camera behind it.
package androidx.camera.lifecycle;

import android.content.Context;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.ArrayList;
import java.util.List;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private final List<UseCase> bound = new ArrayList<>();

    private ProcessCameraProvider() { }

    /**
     * Completes at once; CameraX's future completes only after camera initialisation.
     */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) { return Futures.immediateFuture(INSTANCE); }

    /**
     * Unlike CameraX, does not check the owner's state or reject a use case bound elsewhere.
     */
    public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        for (UseCase u : useCases) bound.add(u);
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) unbind(useCases);
        });
    }

    public boolean isBound(UseCase useCase) { return bound.contains(useCase); }

    public void unbind(UseCase... useCases) { for (UseCase u : useCases) bound.remove(u); }

    public void unbindAll() { unbind(bound.toArray(new UseCase[0])); }
}

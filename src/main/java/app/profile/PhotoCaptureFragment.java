/*
 * Shows a live front-camera preview and saves one photo per capture-button press to avatar.jpg in
 * the app's files directory, then opens a photo display fragment. onViewCreated binds the views,
 * then either starts the camera or asks for the camera permission. startCamera waits for the
 * CameraX provider future on the main thread and passes the provider to bindCamera, which builds
 * the use cases and binds them to this fragment's lifecycle. The cameraFuture field is shared by
 * startCamera, the static getCameraFuture accessor and onDestroyView, which cancels it. The back
 * key, the back button, a refused permission and a saved photo all end in navigateBack.
 */
package app.profile;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.dialog.MessageDialog2;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppUtils;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.concurrent.ExecutionException;

import androidx.core.content.ContextCompat;

@SuppressLint("RestrictedApi")
public class PhotoCaptureFragment extends Fragment {

    public PreviewView previewView;
    public ImageView captureButton;

    /**
     * Set by startCamera and read back in its listener through getCameraFuture. If onDestroyView
     * has cleared it before the listener runs, get() is called on null and the resulting
     * NullPointerException is caught there.
     */
    public ListenableFuture<ProcessCameraProvider> cameraFuture;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(ResourceIdsMain.photoCaptureLayout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Views are bound first because both startCamera and bindCamera use captureButton and
        // previewView.
        bindViews(view);

        if (hasCameraPermission()) {
            startCamera();
        } else {
            requestCameraPermission();
        }
    }

    /**
     * Does nothing once detached. After handing this fragment to AppUtils.replaceFragmentAnimated,
     * it gives back-key handling to the fragment tagged "performance_edit_profile_fragment_tag".
     * The cast assumes that tag is only ever used for an EditProfileFragment.
     */
    private void navigateBack() {

        if (getActivity() != null) {
            AppUtils.replaceFragmentAnimated(getActivity(), this);
            Fragment previous = getActivity().getSupportFragmentManager().findFragmentByTag("performance_edit_profile_fragment_tag");
            if (previous != null) {
                ((EditProfileFragment) previous).registerBackKey();
            }
        }
    }

    private void bindViews(View view) {

        previewView = view.findViewById(ViewIds.previewView);
        captureButton = view.findViewById(ViewIds.captureButton);
        RelativeLayout backLayout = view.findViewById(ViewIds.backButton);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackKeyPressed(PhotoCaptureFragment.this);
            }
        });
    }

    private void startCamera() {

        if (getActivity() != null) {
            // The capture button is made visible only on this path, which runs once the permission
            // is known to be granted.
            captureButton.setVisibility(View.VISIBLE);

            cameraFuture = ProcessCameraProvider.getInstance(getActivity());
            // The listener runs on the main executor, so bindCamera can touch views and the
            // lifecycle directly.
            cameraFuture.addListener(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The listener runs only after the future completes, so get() returns at
                        // once instead of blocking the main thread.
                        ProcessCameraProvider cameraProvider = getCameraFuture(PhotoCaptureFragment.this).get();
                        onCameraReady(PhotoCaptureFragment.this, cameraProvider);
                    } catch (ExecutionException | InterruptedException | NullPointerException e) {
                        e.printStackTrace();
                        // The error toast is skipped when the view or activity is already gone.
                        if (getView() != null && getActivity() != null) {
                            Toast.makeText(getActivity(), String.valueOf(e.getLocalizedMessage()), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }, ContextCompat.getMainExecutor(getActivity()));
        }
    }

    /**
     * Called from onResume so the view takes focus again on each return to the foreground. Without
     * focus the key listener would receive no back presses.
     */
    public void setupBackKey() {
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Only the key-up of back is handled, so one press leaves once. Returning true
                    // consumes that event, and every other key returns false so it is passed on.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        onBackKeyPressed(PhotoCaptureFragment.this);
                        return true;

                    }

                    return false;
                }
            });
        }
    }

    /**
     * Builds the capture, analysis and preview use cases, wires the capture button, and binds
     * everything to the front camera. Does nothing while detached.
     */
    public final void bindCamera(ProcessCameraProvider cameraProvider) {

        if (getActivity() != null) {

            // The rotation is read once, when binding, and is not updated if the display turns
            // later.
            final ImageCapture imageCapture = new ImageCapture.Builder()
                    .setTargetRotation(getActivity().getWindowManager().getDefaultDisplay().getRotation())
                    .build();

            captureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (getActivity() != null) {

                        // The path is fixed, so each capture overwrites the previous avatar.jpg.
                        File file = new File(getActivity().getFilesDir().getAbsolutePath() + "/avatar.jpg");
                        ImageCapture.OutputFileOptions.Builder outputOptions = new ImageCapture.OutputFileOptions.Builder(file);
                        imageCapture.takePicture(outputOptions.build(),
                                ContextCompat.getMainExecutor(getActivity()),
                                new ImageCapture.OnImageSavedCallback() {
                                    @Override
                                    public void onError(@NonNull ImageCaptureException exception) {
                                        if (getActivity() != null) {
                                            Toast.makeText(getActivity(), String.valueOf(exception.getLocalizedMessage()), Toast.LENGTH_LONG).show();
                                        }
                                    }

                                    @Override
                                    public void onImageSaved(ImageCapture.OutputFileResults output) {

                                        if (getActivity() == null) {
                                            return;
                                        }
                                        // The display fragment is added with no animation before
                                        // this screen leaves, so it is already in place when
                                        // navigateBack runs.
                                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                                        ProfilePhotoFragment fragment = new ProfilePhotoFragment();
                                        fragment.setPhotoSource(1);
                                        fragmentTransaction.setCustomAnimations(0, 0);
                                        fragmentTransaction.add(ViewIds.fragmentContainer, fragment, "performance_show_photo_fragment_tag");
                                        fragmentTransaction.commit();

                                        onBackKeyPressed(PhotoCaptureFragment.this);
                                    }
                                });
                    }
                }
            });

            ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                    .setBackpressureStrategy(0)
                    .build();

            Preview preview = new Preview.Builder().build();

            CameraSelector cameraSelector = new CameraSelector.Builder()
                    .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
                    .build();

            // The preview gets its surface provider before binding so frames reach previewView as
            // soon as the camera opens.
            preview.setSurfaceProvider(previewView.getSurfaceProvider());

            // Binding to this fragment means CameraX starts and stops the camera as the fragment's
            // lifecycle moves.
            cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, imageCapture, preview);
        }
    }


    /**
     * Returns false while detached, and onViewCreated then takes the request path.
     */
    public final boolean hasCameraPermission() {
        return getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public final void requestCameraPermission() {
        // A new launcher is registered on each call, and its result is delivered to
        // onPermissionResult.
        ActivityResultLauncher<String> cameraLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isPermissionGranted -> onPermissionResult(isPermissionGranted));
        cameraLauncher.launch(android.Manifest.permission.CAMERA);
    }

    /**
     * Granted starts the camera. When refused and shouldShowRequestPermissionRationale returns
     * false, a message dialog is shown, and closing it leaves through RationaleCallback. When
     * refused and it returns true, the screen leaves at once.
     */
    public final void onPermissionResult(Boolean isPermissionGranted) {
        if (isPermissionGranted) {
            startCamera();
        } else {
            if (!shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)) {
                MessageDialog2 dialog = new MessageDialog2();
                dialog.setOnCancelListener(new RationaleCallback(this));
                dialog.showMessage(getActivity(), getResources().getString(ResourceIds2.cameraPermissionTitle), getResources().getString(ResourceIds2.cameraPermissionMessage));
            } else {
                navigateBack();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // cancel(true) is followed by clearing the field, so a later getCameraFuture returns null.
        if (cameraFuture != null) {
            cameraFuture.cancel(true);
            cameraFuture = null;
        }

        previewView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        setupBackKey();
    }

    /**
     * The static helpers at the end of the class only forward to the matching instance methods.
     * Inner classes and the callback use them.
     */
    public static void onBackKeyPressed(PhotoCaptureFragment fragment) {
        fragment.navigateBack();
    }

    public static ListenableFuture<ProcessCameraProvider> getCameraFuture(PhotoCaptureFragment fragment) {
        return fragment.cameraFuture;
    }

    public static void onCameraReady(PhotoCaptureFragment fragment, ProcessCameraProvider cameraProvider) {
        fragment.bindCamera(cameraProvider);
    }


    /**
     * Dialog listener that keeps a reference to the fragment and leaves the screen when the dialog
     * closes.
     */
    public static class RationaleCallback implements MessageDialog2.MessageDialogListener {
        private final PhotoCaptureFragment fragment;

        public RationaleCallback(PhotoCaptureFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClose() {
            onBackKeyPressed(fragment);
        }
    }
}

/*
 * Shows a level-choice HTML page from Firebase Storage in a WebView while a Lottie loading
 * animation plays. The page path is keyed by the user's language id, with a fixed fallback path.
 * onCreateView copies the resource Configuration and onDestroyView writes the copy back, so
 * configuration changes made while the page is up are undone when its view goes away. The back
 * key, caught in onResume, and the on-screen back button both call goBack.
 */
package app.courses.ui;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.utils.AppUtils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import achievements.AlphaTouchListener;

import app.resources.LayoutRes;
import app.resources.ViewIds;

public class ChooseLevelsFragment extends Fragment {

    public Configuration savedConfiguration;

    public ChooseLevelsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The copy is taken before inflation, so it holds the configuration from before the page
        // was built. Without a context no copy is kept, and onDestroyView then skips the restore.
        if (getContext() != null)
            savedConfiguration = new Configuration(getContext().getResources().getConfiguration());

        View childView = inflater.inflate(LayoutRes.fragment_choose_levels, container, false);

        if(AppUtils.isRtlInterface(getActivity())) {
            childView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        return childView;
    }

    @Override
    public void onDestroyView() {

        // Writes back the configuration captured in onCreateView before the view is torn down;
        // nothing is restored if no copy was captured.
        if (getContext() != null && savedConfiguration != null)
            getContext().getResources().updateConfiguration(savedConfiguration, null);

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(getView() != null) {

            // The root view must be focusable and hold focus, or key events such as back never
            // reach the listener set below.
            getView().setFocusableInTouchMode(true);

            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, android.view.KeyEvent keyEvent) {

                    // Acting only on ACTION_UP makes one back press call goBack once instead of on
                    // both the down and the up event.
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP && i == KeyEvent.KEYCODE_BACK) {
                        goBack();
                        return true;
                    }

                    return false;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(getContext() != null) {

            final LottieAnimationView lottieAnimationView = view.findViewById(ViewIds.loading_animation);
            lottieAnimationView.setVisibility(View.VISIBLE);

            // The dark or light animation file is chosen from the app's dark-mode setting.
            lottieAnimationView.setAnimation((AppUtils.isDarkModeEnabled(getContext())) ? "loading_data_general_dark.json" : "loading_data_general.json");
            lottieAnimationView.playAnimation();

            RelativeLayout backButton = view.findViewById(ViewIds.choose_levels_back_button);

            new AlphaTouchListener(backButton, true)
                    .setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                        @Override
                        public boolean onTouched(View view) {
                            goBack();
                            return false;
                        }
                    });

            final StorageReference storage = FirebaseStorage.getInstance("gs://storage-bucket.example").getReference();

            // Example: a language id of 5 gives the path info/5/app/choose_levels.html.
            final StorageReference reference = storage.child("info/" + AppUtils.getLanguageId(getContext()) + "/app/choose_levels.html");

            final WebView webView = view.findViewById(ViewIds.choose_levels_web_view);

            // The overrides only call through to the defaults, but setting any WebViewClient keeps
            // the page's own navigation inside this WebView instead of handing URLs to another
            // app.
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                }
            });

            // On success the page is loaded from its download URL, and the animation is stopped,
            // hidden and faded to alpha 0.
            reference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    webView.loadUrl(uri.toString());

                    lottieAnimationView.cancelAnimation();
                    lottieAnimationView.setVisibility(View.INVISIBLE);
                    lottieAnimationView.animate().alpha(0).setDuration(350).start();
                }
            });

            // This listener is attached to a separate getDownloadUrl call from the one above; its
            // failure branch starts the fallback lookup.
            reference.getDownloadUrl().addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {

                    // When the language-specific page cannot be found, the page under language 16
                    // is requested instead; if that also fails, the loading animation is
                    // stopped.
                    final StorageReference fallbackReference = storage.child("info/16/app/choose_levels.html");

                    // Same handling as the primary success path, now applied to the fallback page.
                    fallbackReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            webView.loadUrl(uri.toString());

                            lottieAnimationView.cancelAnimation();
                            lottieAnimationView.setVisibility(View.INVISIBLE);
                            lottieAnimationView.animate().alpha(0).setDuration(350).start();
                        }
                    });

                    fallbackReference.getDownloadUrl().addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception fallbackException) {
                            // When the fallback also fails, the WebView stays empty and only the
                            // animation is stopped and hidden, without the fade.
                            lottieAnimationView.cancelAnimation();
                            lottieAnimationView.setVisibility(View.INVISIBLE);
                        }
                    });

                }
            });

        }

    }

    private void goBack() {
        AppUtils.replaceFragmentAnimated(getActivity(), this);
    }
}

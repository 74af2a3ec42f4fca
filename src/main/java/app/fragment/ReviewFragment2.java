/*
 * Shows an HTML review page from Firebase Storage in a WebView, with a loading animation until a
 * download URL is available. onCreateView copies the current resource Configuration and
 * onDestroyView writes it back, so configuration changes made while the view exists are undone
 * when the view goes. onViewCreated reads subtopicID, maps it to a file name through reviewName,
 * and asks Storage for that file under the user's language folder. If that fails it retries under
 * the fixed folder info/16, and if that also fails it shows a toast.
 */
package app.fragment;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import achievements.AlphaTouchListener;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.utils.AppUtils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import res.R;

public class ReviewFragment2 extends Fragment {
    public int subtopicId;
    /**
     * Snapshot of the resource configuration taken when the view is created and restored in
     * onDestroyView.
     */
    public Configuration configuration;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // new Configuration(...) copies the values, so later changes to the resources'
        // configuration do not alter this snapshot.
        if (getContext() != null)
            configuration = new Configuration(getContext().getResources().getConfiguration());
        return inflater.inflate(R.layout.fragment_review_2, container, false);
    }

    @Override
    public void onDestroyView() {
        if (getContext() != null && configuration != null)
            getContext().getResources().updateConfiguration(configuration, null);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved. subtopicId is read again from the arguments when the view is
        // created again.
        super.onSaveInstanceState(outState);
    }

    /**
     * Maps subtopic ids 1 to 8 to page names. Any other id leaves the string "null", so id 9 leads
     * to a "null.html" path.
     */
    public final String reviewName(int subtopicID) {
        String info = "null";

        switch (subtopicID) {
            case 1: {
                info = "alphabet";
                break;
            }
            case 2: {
                info = "alphabet_rules";
                break;
            }
            case 3: {
                info = "time";
                break;
            }
            case 6: {
                info = "learned";
                break;
            }
            case 5: {
                info = "mistakes";
                break;
            }
            case 4: {
                info = "learning_now";
                break;
            }
            case 7: {
                info = "forgotten";
                break;
            }
            case 8: {
                info = "articles";
                break;
            }
        }

        return info;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getContext() != null) {
            if (getArguments() != null) {
                // getInt returns 0 when the key is absent, and reviewName then gives "null".
                subtopicId = getArguments().getInt("subtopicID");
            }

            final LottieAnimationView loadingAnim = view.findViewById(R.id.loadingAnimInfoTopic);
            loadingAnim.setVisibility(View.VISIBLE);

            // The animation file depends on whether dark mode is on.
            loadingAnim.setAnimation((AppUtils.isDarkModeEnabled(getContext()) ? "loading_data_general_dark.json" : "loading_data_general.json"));
            loadingAnim.playAnimation();

            RelativeLayout closeBtn = view.findViewById(R.id.closeBtn);

            AlphaTouchListener touchListener = new AlphaTouchListener(closeBtn, true);
            touchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {

                    // The close button passes this fragment to AppUtils.replaceFragmentAnimated
                    // through openAppSettings.
                    openAppSettings();

                    return false;
                }
            });

            FirebaseStorage storage = FirebaseStorage.getInstance("gs://content-storage.example");
            final StorageReference mainRef = storage.getReference();
            // Builds the page path from the user's language id and the page name. For example,
            // language 3 and subtopic 5 give info/3/review/mistakes.html.
            StorageReference filePath = mainRef.child("info/" + AppUtils.getLanguageId(getContext()) + "/review/" + reviewName(subtopicId) + ".html");
            final WebView webView = view.findViewById(R.id.topicPage);
            // The overrides only call super. Setting a WebViewClient makes links open inside this
            // WebView instead of being passed to another app.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }
            });

            // On success the page loads from the download URL and the loading animation is stopped
            // and hidden.
            filePath.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    webView.loadUrl(uri.toString());
                    loadingAnim.cancelAnimation();
                    loadingAnim.setVisibility(View.INVISIBLE);
                    loadingAnim.animate().alpha(0.0f).setDuration(350L).start();
                }
            });
            filePath.getDownloadUrl().addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {

                    // Retries the same page name under the fixed info/16 folder, using the same
                    // root reference as the first attempt.
                    final StorageReference fileCopyPath = mainRef.child("info/16" + "/review/" + reviewName(subtopicId) + ".html");
                    fileCopyPath.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            webView.loadUrl(uri.toString());
                            loadingAnim.cancelAnimation();
                            loadingAnim.setVisibility(View.INVISIBLE);
                            loadingAnim.animate().alpha(0.0f).setDuration(350L).start();
                        }
                    });
                    // If the fallback also fails, the loading animation is hidden and a message is shown.
                    fileCopyPath.getDownloadUrl().addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            loadingAnim.cancelAnimation();
                            loadingAnim.setVisibility(View.INVISIBLE);
                            Toast.makeText(webView.getContext(), "Page could not be loaded", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }

    /**
     * Passes the current activity and this fragment to AppUtils.replaceFragmentAnimated.
     */
    public void openAppSettings() {
        AppUtils.replaceFragmentAnimated(getActivity(), this);
    }
}

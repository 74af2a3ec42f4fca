/*
 * Builds a "what's new" screen from HTML files in Firebase Storage. onViewCreated derives
 * startVersion from the stored build number and then downloads the template. If the template
 * arrives, numbered pages download one at a time and the successful ones are appended to
 * htmlBuilder, up to page 1818. The collected HTML is then placed into the template and shown in
 * the WebView. If no page arrived, or the template failed, the screen closes and the main activity
 * opens through SplashActivity. The close button and the back key close the screen the same way.
 */
package onboarding;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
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

import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.SplashActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.avi.AVLoadingIndicatorView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class WhatsNewFragment extends Fragment {

    /**
     * Created in onViewCreated before any download starts; the download callbacks append to it,
     * one page at a time.
     */
    public StringBuilder htmlBuilder;

    public int startVersion;

    /**
     * Downloaded files are cached under the app's files directory in this subfolder, where
     * renderHtml reads the template back.
     */
    public final String htmlDir = "htmls";

    public final String storageUrl = "gs://app-resources.example";
    /**
     * Inserted between the what's-new folder and the file name when the flag is enabled, so both
     * the template and the pages come from that subfolder.
     */
    public final String separateAppDir = "separate_app/";
    public final String whatsNewDir = "whatsnew/android_v2/";
    public final String templateName = "template.html";

    public WebView webView;
    public AVLoadingIndicatorView loadingIndicator;

    /**
     * Hides the indicator and removes this fragment. The main activity opens only while the
     * fragment is still attached, and the host must be a SplashActivity.
     */
    private void finishWhatsNew(){
        loadingIndicator.hide();

        AppUtils.replaceFragment(getActivity(), this, true);

        if (getActivity() != null)
            ((SplashActivity) getActivity()).openMainActivity();
    }

    /**
     * Reads line by line and appends "\n" after every line, including the last. The reader uses
     * the platform default charset. Any exception yields an empty string instead of propagating.
     */
    public final String readStream(InputStream is) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public final void renderHtml(){
        if (getActivity() != null && !getActivity().isFinishing()) {
            String html = readFile(getActivity().getFilesDir().getAbsolutePath() + "/" + htmlDir + "/" + templateName);
            // A plain literal replacement, not a regex: every "$1%s" in the template becomes the
            // collected pages. If the template could not be read, html is empty and nothing is
            // inserted.
            html  = html.replace("$1%s", htmlBuilder.toString());

            byte data[] = html.getBytes();

            // The page is base64-encoded without padding so that loadData can take it with the
            // "base64" encoding argument.
            final String encoded = Base64.encodeToString(data, Base64.NO_PADDING);

            if (webView != null)
                 webView.loadData(encoded, "text/html", "base64");
        }
    }

    /**
     * Any failure, such as a missing file, returns an empty string, so callers never see an
     * exception.
     */
    public String readFile(String path) {
        try {
            File file = new File(path);
            FileInputStream fIn = new FileInputStream(file);
            String text = readStream(fIn);
            fIn.close();
            return text;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Pages are chained through completion callbacks, so each one is appended only after the
     * previous one finishes and the order follows the page number. A stored build of 1815 gives
     * startVersion 1816, which fetches 1816, 1817 and 1818 and then renders. A start above 1818
     * fetches only that one page. If the activity is gone or finishing, the chain stops with
     * neither rendering nor closing.
     */
    public final void fetchPage(final int pageNumber){
        if (getActivity() != null && !getActivity().isFinishing()) {
            StorageReference storageReference = FirebaseStorage.getInstance(storageUrl).getReference().child(whatsNewDir + (AppUtils.isFlagEnabled(getActivity()) ? separateAppDir : "") + pageNumber + ".html");

            String destinationUrl = getActivity().getFilesDir().getAbsolutePath() + "/" + htmlDir + "/";

            AppUtils.createDirectory(destinationUrl);

            final File file = new File(destinationUrl + "/" + pageNumber + ".html");

            Task<FileDownloadTask.TaskSnapshot> tasks = storageReference.getFile(file);

            tasks.addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(@NonNull Task task) {
                    // A failed page is skipped but the chain continues, so one missing page does
                    // not stop the later ones.
                    if (task.isSuccessful())
                        htmlBuilder.append(readFile(file.getPath()));

                    if (pageNumber + 1 <= 1818) {
                        fetchPage(pageNumber + 1);
                    } else {
                        if (htmlBuilder.length() > 0) {
                            renderHtml();
                        } else {
                            finishWhatsNew();
                        }
                    }
                }
            });
        }
    }

    /**
     * The template must be on disk before any page is fetched, because renderHtml reads it from
     * there. A failed template download closes the screen straight away.
     */
    public final void downloadTemplate(){
        loadingIndicator.show();

        StorageReference storageReference = FirebaseStorage.getInstance(storageUrl).getReference().child(whatsNewDir + (AppUtils.isFlagEnabled(getActivity()) ? separateAppDir : "") + templateName);

        String destinationUrl = getActivity().getFilesDir().getAbsolutePath() + "/" + htmlDir + "/";
        AppUtils.createDirectory(destinationUrl);

        final File file = new File(destinationUrl + "/" + templateName);

        Task<FileDownloadTask.TaskSnapshot> tasks = storageReference.getFile(file);

        tasks.addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {
                if (task.isSuccessful())
                    fetchPage(startVersion);
                else
                    finishWhatsNew();
            }
        });
    }

    /**
     * Copied in onCreateView and written back in onDestroyView, so resource-configuration changes
     * made while this screen is shown are undone.
     */
    public Configuration originalConfiguration;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getContext() != null)
            originalConfiguration = new Configuration(getContext().getResources().getConfiguration());

        return inflater.inflate(ResourceIdsMain.whatsNewLayout, container, false);
    }

    @Override
    public void onDestroyView() {
        if (getContext() != null && originalConfiguration != null)
            getContext().getResources().updateConfiguration(originalConfiguration, null);

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            // The root view must be focusable and focused to receive key events. Back is handled
            // on ACTION_UP and consumed, and it closes the screen like the close button.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        finishWhatsNew();
                        return true;
                    }

                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        RelativeLayout rlClose = v.findViewById(ViewIds.whatsNewClose);
        rlClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWhatsNew();
            }
        });

        webView = v.findViewById(ViewIds.whatsNewWebView);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The indicator shown by downloadTemplate is hidden once the WebView finishes
                // loading the rendered page.
                loadingIndicator.hide();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);


            }
        });

        // Must be assigned before downloadTemplate, which calls show() on it right away.
        loadingIndicator = v.findViewById(ViewIds.whatsNewLoading);

        htmlBuilder = new StringBuilder();

        // The setter runs before downloadTemplate, so it runs whether or not the downloads
        // succeed.
        startVersion = AppPreferences.getWhatsNewBuildNumber(getActivity()) + 1;

        AppPreferences.setWhatsNewBuildNumber(getActivity());

        downloadTemplate();
    }
}

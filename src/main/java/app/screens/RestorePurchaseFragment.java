/*
 * Restores a purchase from an order id the user types, which counts as valid once it has at least
 * 24 characters. validateAndRestore sends the id to the RESTORE_PURCHASE cloud function only when
 * AppUtils.isSubscribed is true. A WebView shows a bundled HTML page and reports its height
 * through the MyApp bridge to resize, so the view fits the page. showRestoreMessage turns the
 * server's numeric reply or error message into a dialog. The resources configuration is copied in
 * onCreateView and reapplied in onDestroyView, where the WebView is also detached and destroyed,
 * and the typed id survives recreation under the orderID state key.
 */
package app.screens;

import cloud.CallResult;
import cloud.CloudFunctions;

import achievements.AlphaTouchListener;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialog.LoadingDialog2;
import app.dialog.MessageDialog2;
import app.dialog.RestartDialog;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;

import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class RestorePurchaseFragment extends MoreBaseFragment {

    /**
     * Created in onViewCreated and released in onDestroyView; resize checks it for null because
     * bridge calls can arrive late.
     */
    public WebView webView;
    public LinearLayout webContainer;
    /**
     * A copy of the resources configuration taken when the view is created and reapplied in
     * onDestroyView.
     */
    public Configuration savedConfiguration;
    public EditText orderIdInput;
    /**
     * Overwritten from saved state and becomes null if the bundle has no orderID entry, a case
     * that onViewCreated handles.
     */
    public String savedOrderId = "";

    /**
     * Name of the callable cloud function used by restorePurchase.
     */
    public final String restorePurchaseAction = "RESTORE_PURCHASE";

    private void registerBackKey() {
        if (getView() == null) {
            return;
        }

        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A released back key triggers handleAction(29), the same id passed to
                // setupHeader, and is consumed; other keys return false.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    handleAction(29);
                    return true;
                }
                return false;
            }
        });
    }

    public final void validateAndRestore(EditText editText) {
        // Two gates apply in order, subscription first and then id length; either failure shows a
        // message dialog instead of making the network call.
        if (AppUtils.isSubscribed(getContext())) {

            if (isValidOrderId(editText)) {
                restorePurchase(editText.getText().toString());
            } else {
                new MessageDialog2().showMessage(getContext(),
                        getContext().getResources().getString(ResourceIds2.invalidOrderTitle),
                        getContext().getResources().getString(ResourceIds2.invalidOrderMessage));
            }

        } else {
            new MessageDialog2().showMessage(getContext(),
                    getContext().getResources().getString(ResourceIds2.restoreUnavailableTitle),
                    getContext().getResources().getString(ResourceIds2.restoreUnavailableMessage));
        }
    }

    public final boolean isValidOrderId(EditText editText) {
        boolean success = false;

        // Only length matters, since the empty test is covered by the 24-character minimum: 23
        // characters are rejected and 24 are accepted.
        if (editText != null && !editText.getText().toString().isEmpty()
                && editText.getText().toString().length() >= 24) {
            success = true;
        }

        return success;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getContext() != null) {
            // The configuration is copied rather than referenced, so later changes to the live
            // object do not alter the saved one.
            savedConfiguration = new Configuration(getContext().getResources().getConfiguration());
        }

        return inflater.inflate(ResourceIdsMain.fragmentRestorePurchase, container, false);
    }

    @Override
    public void onDestroyView() {
        if (getContext() != null && savedConfiguration != null) {
            getContext().getResources().updateConfiguration(savedConfiguration, null);
        }

        // The WebView is released before super.onDestroyView, while its container still exists to
        // detach it from.
        releaseWebView();

        super.onDestroyView();
    }

    public final void releaseWebView() {
        try {
            if (webView != null) {
                // The WebView is removed from its parent before destroy() so that no destroyed
                // view is left in the hierarchy; any exception during teardown is ignored.
                ViewParent parent = webView.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(webView);
                }
                webView.destroy();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        registerBackKey();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (orderIdInput != null) {
            // The typed text is saved under orderID, which onViewCreated reads back when the
            // fragment is recreated.
            outState.putString("orderID", orderIdInput.getText().toString());
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            savedOrderId = savedInstanceState.getString("orderID");
        }

        if (getActivity() == null) {
            return;
        }

        setupHeader(29);

        final EditText hint = view.findViewById(ResourceIds.orderIdHintText);
        orderIdInput = view.findViewById(ResourceIds.orderIdInput);

        hint.setSingleLine(false);
        orderIdInput.setSingleLine(false);

        final LinearLayout restoreBtn = view.findViewById(ResourceIds.restoreButton);

        webContainer = view.findViewById(ResourceIds.webContainer);
        // A new WebView is made for each created view and added at full width with wrap height;
        // resize later replaces its layout params.
        webView = new WebView(getActivity());
        webContainer.addView(webView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // The restore button is dimmed to 0.6 alpha unless the text is a valid id, so a restored
        // 24-character id shows it at full alpha.
        if (savedOrderId != null) {
            orderIdInput.setText(savedOrderId);
            if (isValidOrderId(orderIdInput)) {
                restoreBtn.setAlpha(1f);
            } else {
                restoreBtn.setAlpha(0.6f);
            }
        } else {
            restoreBtn.setAlpha(0.6f);
        }

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be enabled for the page's call to MyApp.resize to run.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setBuiltInZoomControls(false);

        webView.loadUrl("file:///android_asset/restore_purchase.html");

        // Once the page finishes loading, a javascript: URL asks it for its body height and passes
        // that to resize through the MyApp bridge.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                webView.loadUrl("javascript:MyApp.resize(document.body.getBoundingClientRect().height)");

                super.onPageFinished(view, url);
            }

        });

        // Registers this fragment as MyApp; only methods marked @JavascriptInterface, here resize,
        // can be called from the page.
        webView.addJavascriptInterface(RestorePurchaseFragment.this, "MyApp");

        orderIdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit brings the button to full alpha; afterTextChanged dims it again only
                // when the field is empty.
                restoreBtn.setAlpha(1f);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (orderIdInput.getText().toString().isEmpty()) {
                    restoreBtn.setAlpha(0.6f);
                    hint.setHint(getResources().getString(ResourceIds2.orderIdHint));
                } else if (orderIdInput.getText().toString().charAt(0) == 'G' || orderIdInput.getText().toString().charAt(0) == 'g') {
                    int maxLength = 24;
                    InputFilter[] FilterArray = new InputFilter[1];
                    FilterArray[0] = new InputFilter.LengthFilter(maxLength);
                    orderIdInput.setFilters(FilterArray);

                    // Keeps substring within range when the text is longer than the 24-character
                    // mask.
                    if (maxLength >= orderIdInput.getText().toString().length())
                        hint.setHint(orderIdInput.getText().toString() + ("GPA.****-****-****-*****").substring(orderIdInput.getText().toString().length()));
                } else {
                    // Any other first letter clears the hint; a length filter set earlier stays on
                    // the field.
                    hint.setHint("");
                }
            }
        });

        orderIdInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action runs the same validation as the button; returning
                // false lets the default editor handling continue.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateAndRestore(orderIdInput);
                }
                return false;
            }
        });

        new AlphaTouchListener(restoreBtn, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                validateAndRestore(orderIdInput);
                return false;
            }
        });
    }

    // Called from the page's script to fit the WebView to its content height
    @JavascriptInterface
    public void resize(final float height) {

        ((MainActivity) getContext()).runOnUiThread(new Runnable() {
            public void run() {
                if (webView != null) {
                    // Bridge calls arrive off the UI thread, hence runOnUiThread; the cast
                    // requires the context to be MainActivity. The page height is scaled by screen
                    // density and padded by 60 px, so height 300 at density 2 gives 660.
                    webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (height * getResources().getDisplayMetrics().density) + 60));
                }
            }
        });
    }

    public final void restorePurchase(String code) {
        final LoadingDialog2 loading = new LoadingDialog2();
        loading.show(getContext());

        Map<String, Object> data = new HashMap<>();

        // The code is uppercased, trimmed and stripped of newlines, so " gpa.1234\n5678 " is sent
        // as "GPA.12345678", together with the app's package name.
        StringBuilder orderId = new StringBuilder(code.toUpperCase().trim());

        String storeReferenceNumber = orderId.toString().replace("\n", "");

        data.put("order_id", storeReferenceNumber);
        data.put("package_name", getContext().getPackageName());

        CloudFunctions mFunctions = CloudFunctions.getInstance();
        mFunctions.getHttpsCallable(restorePurchaseAction).call(data)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        loading.dismiss();
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<CallResult>() {
                    @Override
                    public void onComplete(Task<CallResult> task) {
                        if (task.isSuccessful()) {
                            if (task.getResult() != null && task.getResult().getData() != null) {
                                HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();

                                // A data entry holds the numeric outcome passed to
                                // showRestoreMessage, and an error entry's message is shown
                                // through case 5.
                                if (result.containsKey("data")) {
                                    int resultValue = (Integer) result.get("data");

                                    showRestoreMessage(resultValue, null);

                                } else if (result.containsKey("error")) {
                                    HashMap<String, Object> errorResult = (HashMap<String, Object>) result.get("error");

                                    if (errorResult != null && errorResult.containsKey("message")) {
                                        showRestoreMessage(5, String.valueOf(errorResult.get("message")));
                                    }
                                }
                            }

                            loading.dismiss();
                        } else {
                            loading.dismiss();
                        }
                    }
                });
    }

    public final void showRestoreMessage(int value, String message) {
        // Code 1 opens a RestartDialog with an empty listener, 2 and 3 show their own messages, 4
        // shows the invalid-order message, and 5 shows the server text when it is not null; any
        // other value shows nothing.
        switch (value) {
            case 1: {
                RestartDialog restartDialog = new RestartDialog(getContext());
                restartDialog.showDialog(0);
                restartDialog.setListener(new RestartDialog.RestartListener() {
                    @Override
                    public void onAction() {

                    }
                });

                break;
            }

            case 2: {
                new MessageDialog2().showMessage(getContext(), getContext().getResources().getString(ResourceIds2.restoreCode2Title),
                        getContext().getResources().getString(ResourceIds2.restoreCode2Message));
                break;
            }

            case 3: {
                new MessageDialog2().showMessage(getContext(), getContext().getResources().getString(ResourceIds2.restoreCode3Title),
                        getContext().getResources().getString(ResourceIds2.restoreCode3Message));
                break;
            }

            case 4: {
                new MessageDialog2().showMessage(getContext(), getContext().getResources().getString(ResourceIds2.invalidOrderTitle),
                        getContext().getResources().getString(ResourceIds2.invalidOrderMessage));
                break;
            }

            case 5: {
                if (message != null) {
                    new MessageDialog2().showMessage(getContext(), getContext().getResources().getString(ResourceIds2.errorTitle),
                            message);
                }

                break;
            }
        }
    }

}

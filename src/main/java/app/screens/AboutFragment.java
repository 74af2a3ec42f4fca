/*
 * Shows the about screen: it titles the shared header, shows the app version and wires two rows
 * that each open a web page in another app. The back key and the header back button both go
 * through handleAction(7), so the base class decides where navigation goes next. The screen view
 * is logged each time the view is created.
 */
package app.screens;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvotix.widgets.textview.TextViewCustom;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

public class AboutFragment extends MoreBaseFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(ResourceIdsMain.fragment_about, container, false);
    }

    @Override
    public void onResume()
    {

        super.onResume();

        if (getView() != null) {
            // Focus is requested again on every resume because a key listener only receives events
            // while its view holds focus.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener()
            {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Only the release of the back key is handled, so one press acts once;
                    // returning true consumes it, and every other key goes on to default handling.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        // With the default openFrom of 2, id 7 is excluded from the third branch
                        // of handleAction. It falls to the final mapping, gets target 0 and posts
                        // Counter(sessionId, 0, -1).
                        handleAction(7);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (getContext() != null) {

            setupHeader(7);

            TextViewCustom version = view.findViewById(ViewIds.version_text);

            if (version != null) {

                // The text is first formatted with the fallback "1.0", so the field still shows a
                // version if the package lookup throws.
                String text = getResources().getString(ResourceIds2.version_format, "1.0");

                try {
                    PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                    text = getResources().getString(ResourceIds2.version_format, pInfo.versionName);
                } catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                }

                version.setText(text);
            }

            LinearLayout privacy = view.findViewById(ViewIds.privacy_policy_button);

            if (privacy != null) {
                new AlphaTouchListener(privacy, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View view) {
                        try {
                            // The link goes out as a view intent to whichever app handles it. Any
                            // exception, such as no app being able to handle it, is caught, so the
                            // tap then does nothing.
                            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.vendor.example/privacyapp")));
                        } catch (Exception e)
                        {
                        }
                        return false;
                    }
                });
            }

            LinearLayout terms = view.findViewById(ViewIds.terms_button);

            if (terms != null) {
                new AlphaTouchListener(terms, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View view) {
                        try {
                            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.vendor.example/termsapp")));
                        } catch (Exception e)
                        {
                        }
                        return false;
                    }
                });
            }
        }

        ScreenTracker tracker = new ScreenTracker();
        // This runs even when getContext() was null above, so the view is logged whether or not
        // the header and rows were set up.
        tracker.logScreenView(getActivity(), "screen_more_about");
    }
}

/*
 * Shows a start screen of sign-in choices: a terms text with two links, cards that call login
 * methods on the host BaseAuthActivity, a register button that adds SignInFragment2 on top, and a
 * back button that replaces this fragment. One card runs a timed sequence that collapses one
 * expandable layout, then expands another and swaps three labels. When the orientation changes,
 * the view is rebuilt in place and its listeners are bound again. While resumed, it listens on
 * EventBus for sticky NavigationEvent posts, and it shows the bottom navigation again when its
 * view goes away and no sign-in or register fragment is left.
 */
package app.profile;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;

import events2.NavigationEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import app.resources.AnimRes;
import resources.Colors;
import resources.IntegerIds;
import app.resources.ResourceIdsMain;
import resources.StringIds;
import app.resources.ViewIds;
import achievements.AlphaTouchListener;

public class PerformanceStartFragment extends Fragment
{
    /**
     * Orientation the current layout was built for; onConfigurationChanged compares against it to
     * decide whether to rebuild.
     */
    public int orientation = -1;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Recorded before setupViews so that a later configuration change can tell whether the
        // orientation really differs.
        orientation = AppUtils.getOrientation(getActivity());
        setupViews(view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the caller attaches the view: the fragment manager on
        // first creation, or addView in onConfigurationChanged after a rebuild.
        View result = inflater.inflate(ResourceIdsMain.performanceStartFragment, container, false);
        // When the current language matches AppUtils.isRtlLanguage, the whole layout is
        // mirrored right-to-left.
        if(AppUtils.isRtlLanguage(getActivity(), AppUtils.getLanguageId(getActivity())))
        {
            result.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        return result;
    }

    /**
     * Called for every new view tree, from onViewCreated and again after a rebuild in
     * onConfigurationChanged, so each listener must be set here and not elsewhere.
     */
    private void setupViews(View view)
    {
        RelativeLayout backButton = view.findViewById(ViewIds.backButton);
        backButton.setOnClickListener(v -> onStartClicked(v));

        TextView terms = view.findViewById(ViewIds.termsText);
        // The format string is filled with two anchor tags and an escaped ampersand; Html.fromHtml
        // then turns the anchors into clickable URL spans.
        String term = getString(StringIds.termsAndPrivacy, "<a href=\"https://www.vendor.example/termsapp/\">Terms</a>", "<a href=\"https://www.vendor.example/privacyapp/\">Privacy Policy.</a>", "&amp;");
        Spanned result = Html.fromHtml(term, Html.FROM_HTML_MODE_LEGACY);

        // Without LinkMovementMethod the spans would render as links but taps on them would do
        // nothing.
        terms.setMovementMethod(LinkMovementMethod.getInstance());
        terms.setLinkTextColor(ContextCompat.getColorStateList(getActivity(), Colors.linkColor));
        terms.setText(result);

        CardView credentialCard = view.findViewById(ViewIds.credentialCard);
        new AlphaTouchListener(credentialCard, true).setTouchListener(v ->
        {
            onCardOneClicked(v);
            return false;
        });

        View registerButton = view.findViewById(ViewIds.registerButton);
        new AlphaTouchListener(registerButton, true).setTouchListener(v ->
        {
            onRegisterClicked(v);
            return false;
        });

        View expandCard = view.findViewById(ViewIds.expandCard);
        ExpandableRelativeLayout toHide = view.findViewById(ViewIds.collapsibleLayout);
        ExpandableRelativeLayout toShow = view.findViewById(ViewIds.expandableLayout);
        TextView loginButtonText = view.findViewById(ViewIds.loginButtonText);
        TextView expandCardTitle = view.findViewById(ViewIds.expandCardTitle);
        TextView expandCardDescription = view.findViewById(ViewIds.expandCardDescription);

        // A single integer resource drives the whole expand timeline, so changing it rescales
        // every step in toggleLayoutAndText and revealLayoutAndText.
        int duration = getActivity().getResources().getInteger(IntegerIds.expandDuration);
        new AlphaTouchListener(expandCard, true).setTouchListener(v ->
        {
            toggleLayoutAndText(toHide, toShow, loginButtonText, duration, expandCardTitle, expandCardDescription, v);
            return false;
        });

        View facebookCard = view.findViewById(ViewIds.facebookCard);
        new AlphaTouchListener(facebookCard, true).setTouchListener(v ->
        {
            onCardTwoClicked(v);
            return false;
        });

        View googleCard = view.findViewById(ViewIds.googleCard);
        new AlphaTouchListener(googleCard, true).setTouchListener(v ->
        {
            onCardThreeClicked(v);
            return false;
        });

        View yahooCard = view.findViewById(ViewIds.yahooCard);
        new AlphaTouchListener(yahooCard, true).setTouchListener(v ->
        {
            onCardFourClicked(v);
            return false;
        });

    }

    /**
     * Starts the timeline with toHide's collapse. Example with a duration of 400 ms: collapse at
     * 0, toShow expands at 400, the login button text changes at 600 and the title and description
     * change at 800. Always returns false.
     */
    public static boolean toggleLayoutAndText(ExpandableRelativeLayout toHide, ExpandableRelativeLayout toShow, TextView loginButtonText, int duration, TextView expandCardTitle, TextView expandCardDescription, View v)
    {
        toHide.collapse();
        // Handler() with no argument binds to the calling thread's Looper, so this must run on a
        // thread that has one, such as the UI thread.
        new Handler().postDelayed(() -> revealLayoutAndText(toShow, loginButtonText, duration, expandCardTitle, expandCardDescription), duration);
        return false;
    }

    public static void revealLayoutAndText(ExpandableRelativeLayout toShow, TextView loginButtonText, int duration, TextView expandCardTitle, TextView expandCardDescription)
    {
        // The expand starts at once, and the two label delays below are counted from this point,
        // half the duration and the full duration.
        toShow.expand();
        new Handler().postDelayed(() ->
        {
            postFirstLabel(loginButtonText);
        }, duration / 2);
        new Handler().postDelayed(() ->
        {
            postSecondLabels(expandCardTitle, expandCardDescription);
        }, duration);
    }

    public static void postFirstLabel(TextView loginButtonText)
    {
        // post queues the setText on the view's message queue, so it runs after the work already
        // pending for that view.
        loginButtonText.post(() -> setFirstLabel(loginButtonText));
    }

    public static void setFirstLabel(TextView loginButtonText)
    {
        loginButtonText.setText(StringIds.SignInAgeLabel);
    }

    public static void postSecondLabels(TextView expandCardTitle, TextView expandCardDescription)
    {
        // Posted as two separate messages, which run in the order they were posted.
        expandCardTitle.post(() -> setSecondLabel(expandCardTitle));
        expandCardDescription.post(() -> setThirdLabel(expandCardDescription));
    }

    public static void setSecondLabel(TextView expandCardTitle)
    {
        expandCardTitle.setText(StringIds.SignInLabel);
    }

    public static void setThirdLabel(TextView expandCardDescription)
    {
        expandCardDescription.setText(StringIds.SignInCaption);
    }

    private void startAction()
    {
        // Used as the back action; this fragment passes itself to the shared replace helper.
        AppUtils.replaceFragmentAnimated(getActivity(), this);
    }

    public void onStartClicked(View view)
    {
        startAction();
    }

    /**
     * Each card handler checks getActivity() because the fragment may already be detached when the
     * touch arrives, and it casts, so the host must be a BaseAuthActivity. It always returns
     * false.
     */
    public boolean onCardOneClicked(View view)
    {
        if(getActivity() != null)
        {
            ((BaseAuthActivity) getActivity()).startCredentialLogin(4, true);
        }
        return false;
    }

    public boolean onCardTwoClicked(View view)
    {
        if(getActivity() != null)
        {
            ((BaseAuthActivity) getActivity()).startFacebookLogin(1);
        }
        return false;
    }

    public boolean onCardThreeClicked(View view)
    {
        if(getActivity() != null)
        {
            ((BaseAuthActivity) getActivity()).startGoogleLogin(1);
        }
        return false;
    }

    public boolean onCardFourClicked(View view)
    {
        if(getActivity() != null)
        {
            ((BaseAuthActivity) getActivity()).startYahooLogin(1);
        }
        return false;
    }

    public boolean onRegisterClicked(View view)
    {
        openRegisterFragment();
        return false;
    }

    /**
     * The isFinishing check keeps a transaction from starting on an activity that is closing. add
     * keeps this fragment underneath the new one. commitAllowingStateLoss lets the commit go
     * through after state is saved, but the change is then lost if the activity is recreated.
     */
    public void openRegisterFragment()
    {
        if(getActivity() != null && !getActivity().isFinishing())
        {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(AnimRes.slideIn, AnimRes.slideOut);
            transaction.add(ViewIds.fragmentContainer, new SignInFragment2(), "performance_register_fragment_tag").commitAllowingStateLoss();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if(orientation != newConfig.orientation)
        {

            try
            {
                ViewGroup viewRoot = (ViewGroup) getView();
                if(viewRoot != null && getActivity() != null)
                {
                    // Clears the children without requesting layout; the addView below triggers
                    // the new layout.
                    viewRoot.removeAllViewsInLayout();

                    // viewRoot is passed so the new view gets layout params from it; onCreateView
                    // does not attach, so the addView below is the only attach.
                    View view = onCreateView(getActivity().getLayoutInflater(), viewRoot, null);
                    if(view != null)
                    {
                        setupViews(view);
                        viewRoot.addView(view);
                    }
                }
            }
            catch(NullPointerException e)
            {
            }

            // Updated even when the rebuild threw, so the same orientation does not trigger
            // another attempt.
            orientation = newConfig.orientation;
        }

    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The bottom navigation comes back only when neither the sign-in nor the register tagged
        // fragment remains; the cast needs the host to be a MainActivity.
        if(getActivity() != null && getActivity().getSupportFragmentManager().findFragmentByTag("performance_sign_in_fragment_tag") == null && getActivity().getSupportFragmentManager().findFragmentByTag("performance_register_fragment_tag") == null)
        {
            ((MainActivity) getActivity()).showBottomNavigation();
        }
    }

    @SuppressWarnings("all")
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(NavigationEvent event)
    {
        if(event != null)
        {
            int action = event.getType();
            switch(action)
            {
                case 2:
                    AppUtils.replaceFragment(getActivity(), this, false);
                    break;
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // onResume can run again without an onStop in between, and registering the same subscriber
        // twice makes EventBus throw, so the check guards against that.
        if(!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Paired with the registration in onResume; events posted while stopped reach this
        // fragment only if they are sticky.
        EventBus.getDefault().unregister(this);
    }
}

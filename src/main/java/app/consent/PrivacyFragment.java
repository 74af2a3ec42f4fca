/*
 * Shows the first consent prompt. It has a description whose bold phrase is a tappable agree link,
 * links that open the privacy policy and terms in a browser, and decline and agree buttons.
 * Agreeing grants all four consent categories, refreshes the consent mode and calls the listener's
 * onAgree. Declining only calls onDecline and stores nothing. Creating the view also records that
 * the consent screen has been shown.
 */
package app.consent;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import achievements.AlphaTouchListener;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

public class PrivacyFragment extends BaseConsentFragment {

    /**
     * Drops the underline and skips the base class's default link styling, so the accent colour
     * span set in onViewCreated is what shows.
     */
    public static abstract class LinkSpan extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    }

    /**
     * Opens the page through an ACTION_VIEW intent; if no app can handle it, the exception is
     * swallowed and nothing happens.
     */
    private boolean openPrivacyPolicy(View v) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vocabapp.example/privacyapp")));
        } catch (ActivityNotFoundException e) {
        }
        return false;
    }

    public final boolean openTerms(View v) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vocabapp.example/termsapp")));
        } catch (ActivityNotFoundException e) {
        }
        return false;
    }

    /**
     * Only reports the refusal; no consent setting is changed here.
     */
    public final boolean onDeclineClicked(View v) {
        if (holder != null && holder.listener != null) {
            holder.listener.onDecline();
        }
        return false;
    }

    public final boolean onAgreeClicked(View v) {
        // Grants all four consent categories.
        AppPreferences.setConsentSettings(getActivity(), true, 1);
        AppPreferences.setConsentSettings(getActivity(), true, 2);
        AppPreferences.setConsentSettings(getActivity(), true, 3);
        AppPreferences.setConsentSettings(getActivity(), true, 4);

        // Runs after the four writes, so the refreshed consent mode sees all categories granted.
        AppUtils.updateConsentMode(getActivity());

        if (holder != null && holder.listener != null) {
            holder.listener.onAgree();
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentPrivacy, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Recorded when the view is created, before the user chooses anything.
        AppPreferences.setConsentScreenShow(getActivity(), true);

        if (!showHeader) {
            TextView tvHd = view.findViewById(ViewIds.headerTitle);
            tvHd.setVisibility(View.GONE);
        }

        TextViewCustom tvDescription = view.findViewById(ViewIds.descriptionText);
        String descriptionText = getResources().getString(ResourceIds2.consentDescription);

        // The resource must hold one <b>…</b> pair. Example: "Read <b>terms</b> now" gives start 5
        // and indexOf("</b>") 13, so end is 10. After both tags are removed the text is "Read
        // terms now", and 5 to 10 covers "terms".
        int start = descriptionText.indexOf("<b>");
        // The end index moves left by the length of the removed "<b>" tag.
        int end = descriptionText.indexOf("</b>") - 3;

        descriptionText = descriptionText.replace("<b>", "");
        descriptionText = descriptionText.replace("</b>", "");

        SpannableString spannable = new SpannableString(descriptionText);
        // Tapping the bold phrase counts as agreeing and goes through onAgreeClicked.
        ClickableSpan clickableSpan = new LinkSpan() {
            @Override
            public void onClick(View widget) {
                onAgreeClicked(widget);
            }
        };
        // The click, colour and bold spans all cover the same start-to-end range.
        spannable.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan spanForeground = new ForegroundColorSpan(Color.parseColor(AppUtils.getAccentColor(getActivity())));
        spannable.setSpan(spanForeground, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        StyleSpan spanBold = new StyleSpan(Typeface.BOLD);
        spannable.setSpan(spanBold, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the TextView would not pass taps to the clickable span.
        tvDescription.setMovementMethod(LinkMovementMethod.getInstance());
        tvDescription.setText(spannable);
        tvDescription.setText(spannable);

        TextViewCustom tvPrivacy = view.findViewById(ViewIds.privacyPolicyLink);
        // These links and the decline and agree buttons are null-checked, so a layout may leave
        // any of them out and the others still work.
        if (tvPrivacy != null) {
            AlphaTouchListener privacyListener = new AlphaTouchListener(tvPrivacy, true);
            privacyListener.setTouchListener(vPrivacy -> openPrivacyPolicy(vPrivacy));
        }

        TextViewCustom tvTerms = view.findViewById(ViewIds.termsLink);
        if (tvTerms != null) {
            AlphaTouchListener termsListener = new AlphaTouchListener(tvTerms, true);
            termsListener.setTouchListener(vTerms -> openTerms(vTerms));
        }

        TextViewCustom tvDecline = view.findViewById(ViewIds.declineButton);
        if (tvDecline != null) {
            AlphaTouchListener declineListener = new AlphaTouchListener(tvDecline, true);
            declineListener.setTouchListener(touched -> onDeclineClicked(touched));
        }

        View agreeButton = view.findViewById(ViewIds.agreeButton);
        TextView tvAgree = view.findViewById(ViewIds.agreeButtonText);
        tvAgree.setText(ResourceIds2.consentAgree);
        if (agreeButton != null) {
            AlphaTouchListener agreeListener = new AlphaTouchListener(agreeButton, true);
            agreeListener.setTouchListener(touched -> onAgreeClicked(touched));
        }
    }
}

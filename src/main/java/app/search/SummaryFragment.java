/*
 * Shows a summary screen with word and phrase counts, a title naming one or two languages, a trial
 * message, and a keep-learning button that posts NavigationEvent 106 on the EventBus. bindStats
 * fills these views after creation. On a configuration change, a freshly inflated layout replaces
 * the old content and is bound again.
 */
package app.search;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import achievements.AlphaTouchListener;

import app.notifications.OfferManager;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import events2.NavigationEvent;

import org.greenrobot.eventbus.EventBus;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

public class SummaryFragment extends Fragment {

    public static SummaryFragment newInstance() {
        return new SummaryFragment();
    }

    /**
     * stats_text and trial_message are used without null checks, so the layout must contain them;
     * the title view is optional.
     */
    private void bindStats(View v) {
        TextView textView = v.findViewById(ViewIds.stats_text);
        textView.setText(getResources().getString(ResourceIds2.words_and_phrases_count, String.valueOf(AppPreferences.getAvailableResource(getContext(), "words")), String.valueOf(AppPreferences.getAvailableResource(getContext(), "phrases"))));

        TextView title = v.findViewById(ViewIds.summary_title);
        if (title != null) {
            int storedLanguageId = AppUtils.getStoredLanguageId(getActivity());
            int languageId = AppUtils.getLanguageId(getActivity());

            String aliasTitle = AppUtils.getLanguageTitle(getActivity(), storedLanguageId);
            // The title names both languages only when the stored language differs from the
            // current one.
            if (storedLanguageId != languageId) {
                String aliasTitle2 = AppUtils.getLanguageTitle(getActivity(), languageId);

                title.setText(getResources().getString(ResourceIds2.summary_title_two_languages, aliasTitle, aliasTitle2));
            } else {
                title.setText(getResources().getString(ResourceIds2.summary_title_one_language, aliasTitle));
            }
        }

        TextViewCustom trialMessage = v.findViewById(ViewIds.trial_message);
        trialMessage.setText(AppUtils.getTrialMessage(getContext(), new OfferManager(getContext()).getProductDetails()));

        LinearLayout keepLearning = v.findViewById(ViewIds.keep_learning_button);
        new AlphaTouchListener(keepLearning, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                if (getActivity() != null) {
                    // SearchMainFragment handles type 106 by posting RangeInfo(3) and opening
                    // settings after 500 ms.
                    EventBus.getDefault().post(new NavigationEvent(106));
                }

                return false;
            }
        });
    }

    /**
     * Children of the current root are removed. A new layout is inflated with the root as its
     * parent, bound, and added as a child of that root. Any NullPointerException on the way is
     * swallowed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            ViewGroup v = (ViewGroup) getView();
            if (v != null && getActivity() != null) {
                v.removeAllViewsInLayout();

                View result = onCreateView(getActivity().getLayoutInflater(), v, null);
                if (result != null) {
                    bindStats(result);

                    v.addView(result);
                }
            }
        } catch (NullPointerException npe) {
            // Do nothing
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragment_summary, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        bindStats(v);
    }

}

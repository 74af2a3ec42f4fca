/*
 * Shows an offer screen with two buttons and no product list. The next button and the step's own
 * click listener both go to step 7 when the stored counter is 1 and to step 13 otherwise. The
 * primary button skips ahead through the step listener instead. buildStep uses a taller layout
 * when the counter is not 1.
 */
package onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import achievements.AlphaTouchListener;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppUtils;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

/**
 * Onboarding offer screen without a product list.
 */
public class OfferFragment extends OnboardingBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.offerFragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView subtitleText = view.findViewById(ViewIds.subtitleText);
        subtitleText.setText(getResources().getString(ResourceIds2.offerSubtitle));
        TextView nextButton = view.findViewById(ViewIds.nextButton);
        final AlphaTouchListener nextTouchListener = new AlphaTouchListener(nextButton, true);
        nextTouchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                boolean isEnglishStep = AppUtils.getStoredCounter(getActivity()) == 1;
                // Same target as the click listener set in buildStep, so both ways forward lead to
                // the same step.
                stepListener.goToStep(isEnglishStep ? 7 : 13);
                return false;
            }
        });
        AlphaTouchListener alphaTouchListener = new AlphaTouchListener(view.findViewById(ViewIds.primaryButton), true);
        alphaTouchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                // Leaves through the listener's skip instead of going to a step number.
                stepListener.skip();
                return false;
            }
        });
    }

    @Override
    public void buildStep() {
        boolean isEnglishStep = AppUtils.getStoredCounter(getActivity()) == 1;
        // Height 140 when the stored counter is 1 and 330 otherwise; the title and button text are
        // both null.
        int height = isEnglishStep ? 140 : 330;
        AdConfig adConfig = new AdConfig("screen_onb_offer", ResourceIds.offerBackground, height, null, null);
        adConfig.setClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                boolean isEnglishStep = AppUtils.getStoredCounter(getActivity()) == 1;
                stepListener.goToStep(isEnglishStep ? 7 : 13);
            }
        });
        stepListener.showScreen(adConfig);
    }
}

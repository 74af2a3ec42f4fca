/*
 * Places a family-sharing child fragment inside an onboarding page and routes its two actions back
 * to the onboarding host. onViewCreated configures the child with the stored family offer id,
 * attaches the action and back listeners, and puts the child into the container. trackScreen sends
 * an ad config with no button label.
 */
package onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import app.store.FamilySharingFragment;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

public class FamilyAdjustFragment extends OnboardingBaseFragment {

    @Override
    public void trackScreen() {
        // The stored counter picks the page id: 525 when it is 1, otherwise 594.
        int pageId = AppUtils.getStoredCounter(getActivity()) == 1 ? 525 : 594;
        AdConfig config = new AdConfig(
                "screen_onb_family_adjust",
                ResourceIds.onboardingIcon,
                pageId,
                null,
                null
        );

        listener.showAd(config);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentFamilyAdjust, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        try {
            FamilySharingFragment sharingFragment = new FamilySharingFragment();
            sharingFragment.configure(true, AppPreferences.getFamilySubscriptionOfferId(getActivity()));

            sharingFragment.setActionListener(new FamilySharingFragment.ActionListener() {
                @Override
                public void onActionSelected() {

                    // The next page comes from two pairs. EU countries go to 16 or 13, and all
                    // others go to 23 or 25. The first page of each pair is used when the stored
                    // counter is 1.
                    if (AppUtils.isEuCountry(getActivity()))
                        listener.openPage(AppUtils.getStoredCounter(getActivity()) == 1 ? 16 : 13);
                    else
                        listener.openPage(AppUtils.getStoredCounter(getActivity()) == 1 ? 23 : 25);
                }
            });

            sharingFragment.setBackListener(new FamilySharingFragment.BackListener() {
                @Override
                public void onBackPressed() {
                    // Back from the child is passed straight to the onboarding host.
                    listener.goBack();
                }
            });

            // replace swaps out any fragment already in the container, so rebuilding the view does
            // not stack copies. An exception anywhere in this setup is caught and ignored, and the
            // page is then left without the child.
            getChildFragmentManager().beginTransaction().replace(ViewIds.fragmentContainer, sharingFragment, null).commit();
        } catch (Exception e) {
        }
    }
}

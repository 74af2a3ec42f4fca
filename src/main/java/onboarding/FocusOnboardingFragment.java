/*
 * Shows a grid of four focus choices and reports this page's setup to the shared onboarding
 * listener as an AdConfig. Picking an option at a position above zero sets focusSelected and sends
 * the config again with the button marked active. Only then does the button action forward to
 * listener.onNextPressed. The option list is built in onViewCreated, while refreshPage can run
 * whenever a listener is present.
 */
package onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.options.OptionAdapter;
import app.options.OptionItem;

import app.resources.LayoutResourceIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

public class FocusOnboardingFragment extends OnboardingBaseFragment {

    /**
     * Stays false until an option past the first is chosen. Position 0 counts as no selection, so
     * picking the first option leaves the button inactive.
     */
    public boolean focusSelected = false;

    /**
     * Wired as the config's action listener. Taps made while nothing valid is selected are
     * ignored, so the user cannot advance from this page.
     */
    private void onFocusNext(View button) {
        if(focusSelected)
        {
            listener.onNextPressed();
        }
    }

    @Override
    public void refreshPage() {
        // Built fresh on every call, so the active state set below always matches the current
        // focusSelected.
        AdConfig config = new AdConfig(
                "screen_onb_focus",
                ResourceIds.focusScreenIcon,
                198,
                null,
                getString(ResourceIds2.focusButtonText)
        );

        config.setButtonActive(focusSelected);
        config.setActionListener(this::onFocusNext);

        // With no listener attached nothing is sent. A later refreshPage call delivers the config.
        if(listener != null)
        {
            listener.onConfigure(config);
        }
    }

    /**
     * For example, position 2 sets focusSelected to true and resends the config with an active
     * button. Position 0 turns it back off.
     */
    public final void onFocusSelected(int position) {
        focusSelected = position > 0;

        refreshPage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.focusOnboardingFragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ArrayList<OptionItem> options = new ArrayList<>();

        options.add(new OptionItem(ResourceIds.focusOption1Icon,
                getActivity().getString(ResourceIds2.focusOption1)));

        options.add(new OptionItem(ResourceIds.focusOption2Icon,
                getActivity().getString(ResourceIds2.focusOption2)));

        options.add(new OptionItem(ResourceIds.focusOption3Icon,
                getActivity().getString(ResourceIds2.focusOption3)));

        options.add(new OptionItem(ResourceIds.focusOption4Icon,
                getActivity().getString(ResourceIds2.focusOption4)));

        OptionAdapter focusAdapter = new OptionAdapter(getActivity(), options);
        focusAdapter.setListener(this::onFocusSelected);

        RecyclerView focusRecycler = view.findViewById(ViewIds.focusOptionsList);

        // Uses three columns when the wideScreen integer resource is 1 and two otherwise, so the
        // four options take two rows either way.
        focusRecycler.setLayoutManager(new GridLayoutManager(getActivity(),
                getActivity().getResources().getInteger(LayoutResourceIds.wideScreen) == 1 ? 3 : 2));

        focusRecycler.setAdapter(focusAdapter);
    }
}

/*
 * Shows four consent categories (statistics, marketing, personalization and third party), each
 * with a card that expands its details and a switch. Each switch change is written to preferences
 * under category numbers 1 to 4. onViewCreated loads every switch from those preferences and wires
 * the listeners. Reject-all and accept-all set every switch, which runs the same change handlers.
 * Those two buttons and continue then refresh the consent mode and hand control back through the
 * listener held by the base class.
 */
package app.consent;

import achievements.ScreenTracker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableWeightLayout;

import achievements.AlphaTouchListener;

import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

public class ConsentSettingsFragment extends BaseConsentFragment {

    /**
     * Assigned in onViewCreated and used by the button handlers, so they are only valid once the
     * view exists.
     */
    public SwitchCompat statisticsSwitch, marketingSwitch, personalizationSwitch, thirdPartySwitch;

    /**
     * Picks the arrow from the layout's expanded state as read at call time. Each toggle method
     * calls it after toggle() so the icon follows the state that toggle leaves.
     */
    public final int chooseChevron(ExpandableWeightLayout layout) {
        if (layout.isExpanded()) {
            return ResourceIds.expandedArrow;
        }
        return ResourceIds.collapsedArrow;
    }

    /**
     * Expands or collapses the statistics details found inside root and updates its chevron; the
     * clicked view is not used. The three methods below do the same for their own category.
     */
    public final void toggleStatistics(View root, ImageView chevron, View clicked) {
        ExpandableWeightLayout details = root.findViewById(ViewIds.statisticsDetails);
        details.toggle();
        chevron.setImageResource(chooseChevron(details));
    }

    public final void toggleMarketing(View root, ImageView chevron, View clicked) {
        ExpandableWeightLayout details = root.findViewById(ViewIds.marketingDetails);
        details.toggle();
        chevron.setImageResource(chooseChevron(details));
    }

    public final void togglePersonalization(View root, ImageView chevron, View clicked) {
        ExpandableWeightLayout details = root.findViewById(ViewIds.personalizationDetails);
        details.toggle();
        chevron.setImageResource(chooseChevron(details));
    }

    public final void toggleThirdParty(View root, ImageView chevron, View clicked) {
        ExpandableWeightLayout details = root.findViewById(ViewIds.thirdPartyDetails);
        details.toggle();
        chevron.setImageResource(chooseChevron(details));
    }

    /**
     * setChecked fires the change listeners set in onViewCreated, so each switch that actually
     * changes writes its category to preferences before updateConsentMode runs. A switch that is
     * already off fires nothing, and its stored value stays as it was.
     */
    public final boolean onRejectAllClicked(View v) {
        statisticsSwitch.setChecked(false);
        marketingSwitch.setChecked(false);
        personalizationSwitch.setChecked(false);
        thirdPartySwitch.setChecked(false);

        AppUtils.updateConsentMode(getActivity());

        // The listener may never have been set, so both the holder and its listener are checked
        // before the callback.
        if (holder != null && holder.listener != null) {
            holder.listener.onAgree();
        }
        return false;
    }

    /**
     * Same order as reject-all: switches first so their listeners persist the choices, then the
     * consent mode refresh, then the callback.
     */
    public final boolean onAcceptAllClicked(View v) {
        statisticsSwitch.setChecked(true);
        marketingSwitch.setChecked(true);
        personalizationSwitch.setChecked(true);
        thirdPartySwitch.setChecked(true);

        AppUtils.updateConsentMode(getActivity());

        if (holder != null && holder.listener != null) {
            holder.listener.onAgree();
        }
        return false;
    }

    /**
     * Nothing is written here, because each switch saved its state when it changed; only the
     * consent mode refresh and the callback remain.
     */
    public final boolean onContinueClicked(View v) {
        AppUtils.updateConsentMode(getActivity());
        if (holder != null && holder.listener != null) {
            holder.listener.onAgree();
        }
        return false;
    }

    /**
     * Category 1 is statistics, and onViewCreated reads the switch back with the same number, so
     * the two must stay matched. Likewise 2 is marketing, 3 personalization and 4 third party.
     */
    public final void onStatisticsChanged(CompoundButton buttonView, boolean isChecked) {
        AppPreferences.setConsentSettings(getActivity(), isChecked, 1);
    }

    public final void onMarketingChanged(CompoundButton buttonView, boolean isChecked) {
        AppPreferences.setConsentSettings(getActivity(), isChecked, 2);
    }

    public final void onPersonalizationChanged(CompoundButton buttonView, boolean isChecked) {
        AppPreferences.setConsentSettings(getActivity(), isChecked, 3);
    }

    public final void onThirdPartyChanged(CompoundButton buttonView, boolean isChecked) {
        AppPreferences.setConsentSettings(getActivity(), isChecked, 4);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentConsentSettings, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen logs another view.
        new ScreenTracker().logScreenView(getActivity(), "screen_consent_screen");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // showHeader has to be set before the view is created; changing it later does not affect
        // this view.
        if (!showHeader) {
            TextView tvHd = view.findViewById(ViewIds.headerTitle);
            tvHd.setVisibility(View.GONE);
        }

        ImageView first = view.findViewById(ViewIds.statisticsChevron);
        CardView cvFirst = view.findViewById(ViewIds.statisticsCard);
        cvFirst.setOnClickListener(v -> toggleStatistics(view, first, v));

        statisticsSwitch = view.findViewById(ViewIds.statisticsSwitch);
        // The stored value is applied before the listener is attached, so loading the screen does
        // not write the same value back to preferences.
        statisticsSwitch.setChecked(AppPreferences.isConsentSettings(getActivity(), 1));
        statisticsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onStatisticsChanged(buttonView, isChecked));

        ImageView second = view.findViewById(ViewIds.marketingChevron);
        CardView cvSecond = view.findViewById(ViewIds.marketingCard);
        cvSecond.setOnClickListener(v -> toggleMarketing(view, second, v));
        marketingSwitch = view.findViewById(ViewIds.marketingSwitch);
        marketingSwitch.setChecked(AppPreferences.isConsentSettings(getActivity(), 2));
        marketingSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onMarketingChanged(buttonView, isChecked));

        ImageView third = view.findViewById(ViewIds.personalizationChevron);
        CardView cvThird = view.findViewById(ViewIds.personalizationCard);
        cvThird.setOnClickListener(v -> togglePersonalization(view, third, v));
        personalizationSwitch = view.findViewById(ViewIds.personalizationSwitch);
        personalizationSwitch.setChecked(AppPreferences.isConsentSettings(getActivity(), 3));
        personalizationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onPersonalizationChanged(buttonView, isChecked));

        ImageView fourth = view.findViewById(ViewIds.thirdPartyChevron);
        CardView cvFourth = view.findViewById(ViewIds.thirdPartyCard);
        cvFourth.setOnClickListener(v -> toggleThirdParty(view, fourth, v));
        thirdPartySwitch = view.findViewById(ViewIds.thirdPartySwitch);
        thirdPartySwitch.setChecked(AppPreferences.isConsentSettings(getActivity(), 4));
        thirdPartySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onThirdPartyChanged(buttonView, isChecked));

        TextView tvRejectAll = view.findViewById(ViewIds.rejectAllButton);
        AlphaTouchListener rejectAllListener = new AlphaTouchListener(tvRejectAll, true);
        rejectAllListener.setTouchListener(touched -> onRejectAllClicked(touched));

        TextView tvAcceptAll = view.findViewById(ViewIds.acceptAllButton);
        AlphaTouchListener acceptAllListener = new AlphaTouchListener(tvAcceptAll, true);
        acceptAllListener.setTouchListener(touched -> onAcceptAllClicked(touched));

        TextView tvContinue = view.findViewById(ViewIds.continueButton);
        AlphaTouchListener continueListener = new AlphaTouchListener(tvContinue, true);
        continueListener.setTouchListener(touched -> onContinueClicked(touched));

    }
}

/*
 * Shows a fixed grid of achievement options during onboarding. onViewCreated builds ten
 * icon-and-title items, hands them to an OptionAdapter and lays them out in a grid whose column
 * count comes from a tablet resource flag. updateScreen asks the step listener to show this
 * screen's ad config with a continue button label.
 */
package onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.options.OptionAdapter;
import app.options.OptionItem;

import resources.DrawableIds;
import resources.LayoutId;
import resources.LayoutResourcesId;
import resources.StringIds;
import app.resources.ViewIds;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

import java.util.ArrayList;

public class AchievementFragment extends OnboardingBaseFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutId.Achievement, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Items are added in display order, so the list order is the grid order.
        ArrayList<OptionItem> items = new ArrayList<>();
        items.add(new OptionItem(DrawableIds.achievement_1, getActivity().getString(StringIds.achievement_title_1)));
        items.add(new OptionItem(DrawableIds.achievement_9, getActivity().getString(StringIds.achievement_title_9)));
        items.add(new OptionItem(DrawableIds.achievement_10, getActivity().getString(StringIds.achievement_title_10)));
        items.add(new OptionItem(DrawableIds.achievement_11, getActivity().getString(StringIds.achievement_title_11)));
        items.add(new OptionItem(DrawableIds.achievement_12, getActivity().getString(StringIds.achievement_title_12)));
        items.add(new OptionItem(DrawableIds.achievement_13, getActivity().getString(StringIds.achievement_title_13)));
        items.add(new OptionItem(DrawableIds.achievement_14, getActivity().getString(StringIds.achievement_title_14)));
        items.add(new OptionItem(DrawableIds.achievement_15, getActivity().getString(StringIds.achievement_title_15)));
        items.add(new OptionItem(DrawableIds.achievement_16, getActivity().getString(StringIds.achievement_title_16)));
        // Only this last item is built with the third constructor argument set to true.
        items.add(new OptionItem(DrawableIds.achievement_17, getActivity().getString(StringIds.achievement_title_17), true));

        OptionAdapter adapter = new OptionAdapter(getActivity(),  items);

        RecyclerView list = view.findViewById(ViewIds.achievement_scroll_view);
        // The integer resource is_tablet selects 3 columns when it equals 1 and 2 for any other
        // value; because it is a resource, its value can differ by configuration qualifier.
        list.setLayoutManager(new GridLayoutManager(getActivity(), getActivity().getResources().getInteger(LayoutResourcesId.is_tablet) == 1 ? 3 : 2));
        list.setAdapter(adapter);
    }

    @Override
    public void updateScreen() {
        // A new config is built on every updateScreen call. It gets the tag string, the onboarding
        // drawable and 165 unchanged, no action listener and no cancelable flag.
        AdConfig dataAd = new AdConfig("screen_onb_achievement", DrawableIds.onboarding, 165, null, getString(StringIds.continue_text));
        stepListener.showAd(dataAd);
    }
}

/*
 * Builds the appearance settings list: a font size row, an extra appearance row on Android 10 and
 * newer, and toggles for animations and sound. Tapping a toggle flips the stored setting in place
 * and clears one notification. Tapping any other row posts a Counter event carrying that row's
 * value and leaves the reaction to EventBus subscribers. The back key goes through
 * handleAction(27).
 */
package app.screens;

import achievements.ScreenTracker;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import com.norvotix.utils.AppPreferences;

import app.adapters4.ItemAdapter;
import app.endgame.InAppNotifier;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import org.greenrobot.eventbus.EventBus;
import model3.Counter;
import model3.LessonItem;

public class AppearanceFragment extends MoreBaseFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(ResourceIdsMain.fragment_appearance, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Only the release of the back key is handled and consumed; other keys return
                    // false and get default handling.
                    if (event.getAction() == android.view.KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        handleAction(27);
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

        if (getContext() == null)
            return;

        ArrayList<LessonItem> itemList = new ArrayList<>();
        // The first argument of each row (15, 37, 25, 28) is what the click switch below compares
        // against, with 25 and 28 for the toggles. Rows built with 2 as the second argument also
        // take a description and the current on/off state. getThemeIcon picks the font icon from
        // the stored font dimension.
        itemList.add(new LessonItem(15, 1, getResources().getString(ResourceIds2.font_size_title), getThemeIcon()));

        // Row 37 exists only from API 29 up, so older devices show three rows.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            itemList.add(new LessonItem(37, 1, getResources().getString(ResourceIds2.appearance_extra_title), ResourceIds.ic_appearance_extra));

        itemList.add(new LessonItem(25, 2, getResources().getString(ResourceIds2.animations_title), getResources().getString(ResourceIds2.animations_description), ResourceIds.ic_animations, AppPreferences.isAnimationsEnabled(getContext())));
        // Sound counts as on only when prefs.getSound() is exactly 1. prefs is filled by
        // super.onViewCreated, which is why that call must come first.
        itemList.add(new LessonItem(28, 2, getResources().getString(ResourceIds2.sound_title), getResources().getString(ResourceIds2.sound_description), ResourceIds.ic_sound, prefs.getSound() == 1));

        RecyclerView list = view.findViewById(ViewIds.options_list);

        if (list != null) {
            list.setLayoutManager(new LinearLayoutManager(getContext()));
            list.suppressLayout(true);

            ItemAdapter adapterList = new ItemAdapter(getContext(), itemList, 27);
            list.setAdapter(adapterList);

            adapterList.setListener(new ItemAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {

                    // Clicks that arrive after the fragment lost its context or activity are
                    // ignored, because the preference calls need a context.
                    if (getContext() != null && getActivity() != null) {
                        switch (position) {
                            case 28: {

                                // Any stored value other than 1 becomes 1: for example 1 becomes
                                // 0, and 0 becomes 1.
                                prefs.setSound(getContext(), prefs.getSound() == 1 ? 0 : 1);
                                // Both toggles make the same call, with argument 48, after
                                // changing their setting.
                                new InAppNotifier().removeDefaultNotification(getContext(), 48);

                                break;
                            }

                            case 25: {

                                boolean animations = !AppPreferences.isAnimationsEnabled(getContext());
                                AppPreferences.setAppAnimations(getContext(), animations);
                                new InAppNotifier().removeDefaultNotification(getContext(), 48);

                                break;
                            }
                            default:
                                // For example, tapping the font size row posts Counter(sessionId,
                                // 15, 1). sessionId comes from the "session" launch argument.
                                EventBus.getDefault().post(new Counter(sessionId, position, 1));
                                break;
                        }
                    }
                }
            });
        }

        // This is reached only when getContext() was non-null at the top, so without a context
        // neither the header nor the screen log is set up.
        setupHeader(27);

        ScreenTracker tracker = new ScreenTracker();
        tracker.logScreenView(getActivity(), "screen_more_appearance");
    }
}

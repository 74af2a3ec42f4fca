/*
 * Shows two settings lists, general and advanced, whose rows toggle stored preferences and upload
 * each changed value through UserSyncManager under a short key. The click listeners treat the
 * position they receive as a row id: 10 is chapters, 22 jump speed, 33 display mode and 47
 * category. Any other id is forwarded as a Counter event on the EventBus. Jump speed, display mode
 * and category exclude each other, so turning on jump speed, or clicking display mode or category,
 * switches the conflicting options off first. onViewCreated records chapter, display mode and
 * category at entry. onDestroyView compares those values, plus settingsChanged, to decide whether
 * to post a TopicStats(1) event.
 */
package app.screens;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters4.ItemAdapter;
import app.dialog.MessageDialog2;
import app.endgame.InAppNotifier;
import app.model.dashboard.TopicStats;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.sync.UserSyncManager;
import com.norvotix.utils.AppUtils;
import model3.Counter;
import model3.LessonItem;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class SettingsFragment2 extends MoreBaseFragment {
    /**
     * Set only by the jump speed toggle. Jump speed is not among the values recorded at entry, so
     * without this flag a jump speed change would go unreported on exit.
     */
    public boolean settingsChanged;
    /**
     * These hold the values at entry, recorded in onViewCreated and compared in onDestroyView.
     */
    public int initialChapter;
    public int initialDisplayMode;
    public int initialCategory;

    /**
     * Builds two rows: id 35, a plain row with no on/off state, and id 10, the chapters toggle,
     * which shows as on when the chapter setting is 1.
     */
    private ArrayList buildGeneralItems(Context context) {
        ArrayList rows = new ArrayList<>();

        rows.add(new LessonItem(
                35,
                1,
                context.getResources().getString(ResourceIds2.generalItemTitle),
                context.getResources().getString(ResourceIds2.generalItemDescription),
                ResourceIds.generalItemIcon
        ));

        rows.add(new LessonItem(
                10,
                2,
                getResources().getString(ResourceIds2.chaptersTitle),
                getResources().getString(ResourceIds2.chaptersDescription),
                ResourceIds.chaptersIcon,
                prefs.getChapter() == 1
        ));

        return rows;
    }

    /**
     * The jump speed row appears only when hasDescriptorFour is true. Display mode and category
     * rows are always added, in that order after it.
     */
    public final ArrayList buildAdvancedItems(Context context) {
        ArrayList rows = new ArrayList<>();

        if (AppUtils.hasDescriptorFour(context)) {
            boolean sameLang = AppUtils.isSimilarLanguage(context);

            rows.add(new LessonItem(
                    22,
                    2,
                    context.getResources().getString(ResourceIds2.jumpSpeedTitle),
                    context.getResources().getString(ResourceIds2.jumpSpeedDescription),
                    ResourceIds.jumpSpeedIcon,
                    !sameLang && prefs.getJumpSpeed() == 1
            ));
        }

        rows.add(new LessonItem(
                33,
                2,
                getResources().getString(ResourceIds2.displayModeTitle),
                getResources().getString(ResourceIds2.displayModeDescription),
                ResourceIds.displayModeIcon,
                prefs.getDisplayMode() == 1
        ));

        // The category row uses the longer constructor, which adds the value 48 and an extra label
        // string before the icon.
        rows.add(new LessonItem(
                47,
                2,
                getResources().getString(ResourceIds2.categoryTitle),
                getResources().getString(ResourceIds2.categoryDescription),
                48,
                getResources().getString(ResourceIds2.categoryLabel),
                ResourceIds.categoryIcon,
                prefs.getCategory() == 1
        ));

        return rows;
    }

    /**
     * Uses adapter type 4, the same as the advanced list. It does nothing if the fragment has no
     * context.
     */
    public final void setupGeneralList(View root) {
        if (getContext() == null) return;

        ArrayList itemsGeneral = buildGeneralItems(getContext());

        RecyclerView rv = root.findViewById(ViewIds.generalSettingsList);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));

        ItemAdapter adapter = new ItemAdapter(getContext(), itemsGeneral, 4);
        rv.setAdapter(adapter);

        adapter.setListener(new ItemAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (getContext() == null) return;

                if (position == 10) {
                    // The toggle maps 1 to 0 and any other value to 1: for example, 0 becomes 1
                    // and 1 becomes 0.
                    prefs.setChapter(getContext(), prefs.getChapter() == 1 ? 0 : 1);
                    new UserSyncManager().uploadSimpleSetting(getContext(), "ch", prefs.getChapter());
                    // The default notification with id 46 is removed once chapters are toggled.
                    new InAppNotifier().removeDefaultNotification(getContext(), 46);
                } else {
                    // Rows other than chapters are not handled here. Their id goes out with
                    // sessionId for a subscriber to act on.
                    EventBus.getDefault().post(new Counter(sessionId, position, 1));
                }
            }
        });
    }

    public final void setupAdvancedList(View root) {
        if (getContext() == null) return;

        ArrayList itemsAdv = buildAdvancedItems(getContext());

        RecyclerView rv = root.findViewById(ViewIds.advancedSettingsList);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));

        ItemAdapter adapter = new ItemAdapter(getContext(), itemsAdv, 4);
        rv.setAdapter(adapter);

        adapter.setListener(new ItemAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (getContext() == null) return;

                if (position == 22) {
                    // For similar languages only a message is shown. Nothing is stored, uploaded
                    // or marked changed.
                    if (AppUtils.isSimilarLanguage(getContext())) {
                        MessageDialog2 dialog = new MessageDialog2();
                        dialog.showMessage(getContext(), getResources().getString(ResourceIds2.jumpSpeedUnavailableTitle), getResources().getString(ResourceIds2.jumpSpeedUnavailableMessage));
                    } else {
                        prefs.setJumpSpeed(getContext(), prefs.getJumpSpeed() == 1 ? 0 : 1);

                        // Turning this on switches off the options that conflict with it
                        if (prefs.getJumpSpeed() == 1) {
                            // -1 is the off value for transition. Each conflicting option is
                            // uploaded only if it actually had to change.
                            if (prefs.getTransition(getContext()) != -1) {
                                prefs.setTransition(getContext(), -1);
                                new UserSyncManager().uploadSimpleSetting(getContext(), "tr", -1);
                            }
                            if (prefs.getScreenMode() == 1) {
                                prefs.setScreenMode(getContext(), 0);
                                new UserSyncManager().uploadSimpleSetting(getContext(), "sm", 0);
                            }
                            if (prefs.getDisplayMode() == 1) {
                                prefs.setDisplayMode(getContext(), 0);
                                new UserSyncManager().uploadSimpleSetting(getContext(), "dm", prefs.getDisplayMode());
                            }
                            if (prefs.getCategory() == 1) {
                                prefs.setCategory(getContext(), 0);
                                new UserSyncManager().uploadSimpleSetting(getContext(), "cg", prefs.getCategory());
                            }
                        }

                        // Jump speed is uploaded whether it was turned on or off.
                        new UserSyncManager().uploadSimpleSetting(getContext(), "js", prefs.getJumpSpeed());
                        settingsChanged = true;
                    }
                } else if (position == 47) {
                    // Jump speed and display mode are cleared whichever way category is toggled,
                    // so switching category off also leaves both off.
                    if (prefs.getJumpSpeed() == 1) {
                        prefs.setJumpSpeed(getContext(), 0);
                        new UserSyncManager().uploadSimpleSetting(getContext(), "js", prefs.getJumpSpeed());
                    }
                    if (prefs.getDisplayMode() == 1) {
                        prefs.setDisplayMode(getContext(), 0);
                        new UserSyncManager().uploadSimpleSetting(getContext(), "dm", prefs.getDisplayMode());
                    }

                    prefs.setCategory(getContext(), prefs.getCategory() == 1 ? 0 : 1);
                    new UserSyncManager().uploadSimpleSetting(getContext(), "cg", prefs.getCategory());
                } else if (position == 33) {
                    if (prefs.getJumpSpeed() == 1) {
                        prefs.setJumpSpeed(getContext(), 0);
                        new UserSyncManager().uploadSimpleSetting(getContext(), "js", prefs.getJumpSpeed());
                    }
                    if (prefs.getCategory() == 1) {
                        prefs.setCategory(getContext(), 0);
                        new UserSyncManager().uploadSimpleSetting(getContext(), "cg", prefs.getCategory());
                    }
                    // The message is shown when the stored value is -1. The toggle below still
                    // runs and maps 1 to 0 and anything else, -1 included, to 1.
                    if (prefs.getDisplayMode() == -1) {
                        MessageDialog2 dialog = new MessageDialog2();
                        dialog.showMessage(getContext(), getResources().getString(ResourceIds2.displayModeUnavailableTitle), getResources().getString(ResourceIds2.displayModeUnavailableMessage));
                    }
                    prefs.setDisplayMode(getContext(), prefs.getDisplayMode() == 1 ? 0 : 1);
                    new UserSyncManager().uploadSimpleSetting(getContext(), "dm", prefs.getDisplayMode());
                } else {
                    // Unhandled ids, including jump speed's neighbours in this list if any, are
                    // forwarded as Counter events.
                    EventBus.getDefault().post(new Counter(sessionId, position, 1));
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentSettings, parent, false);
    }

    @Override
    public void onDestroyView() {
        // Posts one TopicStats(1) if chapter, display mode or category differs from its value at
        // entry. Otherwise it posts only if jump speed was toggled. When prefs is null, only
        // settingsChanged counts.
        if (prefs != null && (initialChapter != prefs.getChapter() || initialDisplayMode != prefs.getDisplayMode() || initialCategory != prefs.getCategory())) {
            EventBus.getDefault().post(new TopicStats(1));
        } else if (settingsChanged) {
            EventBus.getDefault().post(new TopicStats(1));
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // As in the other screens, only ACTION_UP of the back key is handled.
                    // handleAction(4) runs and the event is consumed.
                    if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_BACK)) {
                        handleAction(4);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        rootView = root;

        // The entry values are recorded before the context check, so they are set even when the
        // lists are not built. They are taken again each time the view is created.
        initialChapter = prefs.getChapter();
        initialDisplayMode = prefs.getDisplayMode();
        initialCategory = prefs.getCategory();

        if (getContext() == null) return;

        // The header uses the same id 4 as the back handler, and both lists are built only while a
        // context is attached.
        setupHeader(4);
        setupGeneralList(root);
        setupAdvancedList(root);
    }

}

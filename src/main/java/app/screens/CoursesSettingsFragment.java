/*
 * Shows the current course's settings as a list of rows in a RecyclerView, writes each row's
 * toggle to the per-course preferences and uploads the new value through UserSyncManager.
 * onViewCreated reads an optional "action" argument, then initializeAdapter loads the inherited
 * prefs before buildItems reads them to decide which rows appear and which are checked. Rows 31
 * and 32 either open an overlay picker when openFrom is 2 or post a Counter event. When an overlay
 * closes, prefs are reloaded, the rows are rebuilt and the back-key listener is registered again.
 */
package app.screens;

import achievements.ScreenTracker;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters4.ItemAdapter;
import app.database.CoursesDatabase;
import app.endgame.InAppNotifier;
import app.games.model.RangeInfo;
import app.resources.AnimRes;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.sync.UserSyncManager;

import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import logging.Logger;

import java.util.ArrayList;

import model3.Counter;
import model3.LessonItem;

import org.greenrobot.eventbus.EventBus;

public class CoursesSettingsFragment extends MoreBaseFragment {


    /**
     * Row data for the adapter. It is cleared and refilled in place on every rebuild, so the list
     * instance handed to the adapter in initializeAdapter stays the one in use.
     */
    private ArrayList<LessonItem> items = new ArrayList<>();
    private ItemAdapter adapter;
    private View screenView;
    private RecyclerView recyclerView;

    /**
     * Value of the "action" argument, or -1 when the argument is absent; a value of 3 triggers the
     * same Counter event as tapping row 31.
     */
    private int requestedAction = -1;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.resB3, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onResume() {
        // Registered before super.onResume on every resume, so the back handler is reattached each
        // time the screen returns to the foreground.
        registerBackKeyListener();
        super.onResume();
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        screenView = view;

        // Without a context, nothing below runs: no header, no list and no screen-view log.
        if (getContext() != null) {

            setupHeader(18);

            // The background colour and the RangeInfo(6) event are applied only when the fragment
            // was created with arguments.
            if (getArguments() != null) {
                requestedAction = getArguments().getInt("action", -1);   // read action

                LinearLayout scrollRoot = screenView.findViewById(ViewIds.Ng);
                if (scrollRoot != null)
                    scrollRoot.setBackgroundColor(ContextCompat.getColor(getContext(), ColorRes.c));

                EventBus.getDefault().post(new RangeInfo(6));
            }

            initializeAdapter();

            if (getContext() instanceof MainActivity) {
                ((MainActivity) getContext()).scheduleUiRefresh();
            }

            new ScreenTracker().logScreenView(getActivity(), "screen_courses_settings");
            // Posts the same event as a tap on row 31 outside openFrom 2. For example, an "action"
            // of 3 produces Counter(sessionId, 31, 1) as soon as the view is built.
            if (requestedAction == 3) {
                EventBus.getDefault().post(new Counter(sessionId, 31, 1));
            }
        }
    }


    /**
     * Returns true when at least one LanguageDescriptors row exists for the stored language ID
     * with DescriptorID 6. A null cursor counts as not found, and the cursor is closed after the
     * count is read.
     */
    private boolean hasLanguageDescriptor(Context context) {
        String query = "Select AppID from LanguageDescriptors where LanguageID = " + AppUtils.getStoredLanguageId(context)
                + " and DescriptorID = 6";
        Cursor cursor = CoursesDatabase.getInstance(context).rawQuery(query);
        boolean found = false;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                found = true;
            }
            cursor.close();
        }
        return found;
    }


    /**
     * Rows 32, 31 and 30 are always added; rows 19, 20, 12, 26 and 13 depend on the checks below.
     * The first constructor argument is the id that the click handler switches on, and the last
     * boolean is the row's checked state read from prefs. Because it reads prefs, prefs must be
     * loaded before this is called.
     */
    private ArrayList<LessonItem> buildItems(Context context) {
        boolean hasLanguage = hasLanguageDescriptor(context);
        boolean isWall = AppUtils.hasDescriptorFour(context);

        boolean isGameNotType = AppUtils.hasDescriptorThree(context);
        boolean isTableType = AppUtils.hasDescriptorFive(context);

        ArrayList<LessonItem> categories = new ArrayList<>();
        categories.add(new LessonItem(32, 1, getResources().getString(ResourceIds2.Q8), getResources().getString(ResourceIds2.P8), ResourceIds.a6));
        categories.add(new LessonItem(31, 1, context.getResources().getString(ResourceIds2.v8), context.getResources().getString(ResourceIds2.w8), ResourceIds.V4));

        if (isGameNotType) {
            // Row 19 is checked only when transition is 0 and row 20 only when it is 1, so at most
            // one of the two appears checked; a transition of -1 leaves both unchecked.
            LessonItem item = new LessonItem(19, 2, context.getResources().getString(ResourceIds2.J8), context.getResources().getString(ResourceIds2.I8), ResourceIds.R4, prefs.getTransition(context) == 0);
            categories.add(item);
        }

        if (isWall) {
            // Unlike the other rows, the title comes from AppUtils.getStoreLabel rather than a
            // string resource.
            LessonItem item = new LessonItem(20, 2, AppUtils.getStoreLabel(getContext()), context.getResources().getString(ResourceIds2.M8), ResourceIds.W5, prefs.getTransition(context) == 1);
            categories.add(item);
        }

        if (hasLanguage) {
            LessonItem item = new LessonItem(12, 2, context.getResources().getString(ResourceIds2.V7), context.getResources().getString(ResourceIds2.W7), ResourceIds.W4, prefs.getLanguage() == 1);
            categories.add(item);
        }

        if (isTableType) {
            LessonItem item = new LessonItem(26, 2, context.getResources().getString(ResourceIds2.F8), context.getResources().getString(ResourceIds2.G8), ResourceIds.N5, prefs.getScreenMode() == 1);
            categories.add(item);
        }

        LessonItem sortItem = new LessonItem(30, 2, context.getResources().getString(ResourceIds2.g8), context.getResources().getString(ResourceIds2.h8), ResourceIds.V1, prefs.getSortFilter() == 1);
        categories.add(sortItem);

        // The keyboard row appears only when the stored language ID passes
        // AppUtils.isNotExcludedType.
        if (AppUtils.isNotExcludedType(AppUtils.getStoredLanguageId(context))) {
            LessonItem keyboardItem = new LessonItem(13, 2, getResources().getString(ResourceIds2.p8), getResources().getString(ResourceIds2.q8), ResourceIds.M2, prefs.getKeyboard() == 1);
            categories.add(keyboardItem);
        }

        return categories;
    }


    /**
     * Returns early if the view has not been created yet. Otherwise it loads prefs, then builds
     * the rows and binds them to the list with a fresh ItemAdapter.
     */
    private void initializeAdapter() {
        if (getContext() == null || screenView == null)
            return;

        Logger.getInstance().info("vjfoinfvoefve", "initializeAdapter");
        prefs = AppPreferences.getSettingsForCurrentCourse(getActivity());
        items = buildItems(getContext());

        recyclerView = screenView.findViewById(ViewIds.Lg);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new ItemAdapter(getContext(), items, 18);
        recyclerView.setAdapter(adapter);

        adapter.setListener(new ItemAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int id) {
                // Each toggle flips a 0/1 preference, then uploads the new value under a short
                // key. Cases 13 and 30 also rebuild the rows in place and remove the in-app
                // notification with id 48.
                switch (id) {
                    case 12:
                        prefs.setLanguage(getContext(), prefs.getLanguage() == 1 ? 0 : 1);
                        new UserSyncManager().uploadSimpleSetting(getContext(), "la", prefs.getLanguage());
                        break;
                    case 13:
                        prefs.setKeyboard(getContext(), prefs.getKeyboard() == 1 ? 0 : 1);
                        new UserSyncManager().uploadSimpleSetting(getContext(), "kb", prefs.getKeyboard());
                        items.clear();
                        items.addAll(buildItems(getContext()));
                        new InAppNotifier().removeDefaultNotification(getContext(), 48);
                        break;
                    case 19:
                        // Rows 19 and 20 share one transition preference. Tapping row 19 sets it
                        // to 0, or to -1 if it is already 0. For example, when the value is 1,
                        // tapping 19 gives 0 and row 20 loses its check.
                        prefs.setTransition(getContext(), prefs.getTransition(getContext()) != 0 ? 0 : -1);
                        // Choosing a transition forces jump speed from 1 back to 0. That change is
                        // uploaded before the new transition value.
                        if (prefs.getTransition(getContext()) == 0 && prefs.getJumpSpeed() == 1) {
                            prefs.setJumpSpeed(getContext(), 0);
                            new UserSyncManager().uploadSimpleSetting(getContext(), "js", 0);
                        }
                        new UserSyncManager().uploadSimpleSetting(getContext(), "tr", prefs.getTransition(getContext()));
                        break;
                    case 20:
                        // Same logic as row 19, with 1 as the value this row selects.
                        prefs.setTransition(getContext(), prefs.getTransition(getContext()) != 1 ? 1 : -1);
                        if (prefs.getTransition(getContext()) == 1 && prefs.getJumpSpeed() == 1) {
                            prefs.setJumpSpeed(getContext(), 0);
                            new UserSyncManager().uploadSimpleSetting(getContext(), "js", 0);
                        }
                        new UserSyncManager().uploadSimpleSetting(getContext(), "tr", prefs.getTransition(getContext()));
                        break;
                    case 26:
                        prefs.setScreenMode(getContext(), prefs.getScreenMode() == 1 ? 0 : 1);
                        new UserSyncManager().uploadSimpleSetting(getContext(), "sm", prefs.getScreenMode());

                        // Turning screen mode on always resets jump speed to 0 and uploads it,
                        // whatever its previous value. Turning it off leaves jump speed alone.
                        if (prefs.getScreenMode() == 1){
                            prefs.setJumpSpeed(getContext(), 0);
                            new UserSyncManager().uploadSimpleSetting(getContext(), "js", 0);
                        }
                        break;

                    case 30:
                        prefs.setSortFilter(getContext(), prefs.getSortFilter() == 1 ? 0 : 1);
                        new UserSyncManager().uploadSimpleSetting(getContext(), "sf", prefs.getSortFilter());
                        items.clear();
                        items.addAll(buildItems(getContext()));
                        new InAppNotifier().removeDefaultNotification(getContext(), 48);
                        break;
                    case 31:
                        // When openFrom is 2, the picker opens as an overlay here. Otherwise the
                        // tap is forwarded as a Counter event carrying this row's id.
                        if (openFrom == 2) {
                            showModePicker();
                        }
                        else
                            EventBus.getDefault().post(new Counter(sessionId, id, 1));
                        break;

                    case 32:
                        if (openFrom == 2) {
                            showProgressPicker();
                        }else
                             EventBus.getDefault().post(new Counter(sessionId, id, 1));
                        break;
                }
            }
        });
    }


    /**
     * The picker is added on top of this fragment in container ViewIds.Ab, not swapped in for it,
     * so this screen and its adapter stay alive while the picker is shown.
     */
    private void showModePicker() {
        FragmentManager fragmentManager = getParentFragmentManager();
        if (getContext() == null)
            return;

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        ModePickerFragment yourFragment = new ModePickerFragment();

        transaction.setCustomAnimations(AnimRes.b,AnimRes.c);

        // After dismissal the rows are rebuilt from the reloaded prefs, so they reflect any
        // changes made in the picker.
        yourFragment.setPlaybackListener(new ModePickerFragment.OnDismissListener() {
            @Override
            public void onRelease() {

                registerBackKeyListener();
                Logger.getInstance().info("vjfoinfvoefve", "destroyed-3");
                // Guards against the overlay closing after this fragment's view or adapter is
                // gone.
                if (adapter != null && recyclerView != null && getContext() != null) {
                    // Reload current selections
                    prefs = AppPreferences.getSettingsForCurrentCourse(getActivity());

                    items.clear();
                    items.addAll(buildItems(getContext()));
                    adapter.notifyDataSetChanged();
                    Logger.getInstance().info("vjfoinfvoefve", "notifyDataSetChanged-3");
                }
            }
        });

        transaction.add(ViewIds.Ab, yourFragment)
                .commit();
    }


    /**
     * Mirrors showModePicker, but opens ProgressSettingsFragment and listens through its close
     * callback instead.
     */
    private void showProgressPicker() {
        FragmentManager fragmentManager = getParentFragmentManager();
        if (getContext() == null)
            return;

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        ProgressSettingsFragment yourFragment = new ProgressSettingsFragment();

        transaction.setCustomAnimations(AnimRes.b,AnimRes.c);

        // Same as the mode picker: rows are rebuilt from the reloaded prefs when the overlay closes.
        yourFragment.setListener(new ProgressSettingsFragment.OnCloseListener() {
            @Override
            public void onClose() {
                registerBackKeyListener();
                Logger.getInstance().info("vjfoinfvoefve", "destroyed-2");
                if (adapter != null && recyclerView != null && getContext() != null) {
                    // Reload current selections
                    prefs = AppPreferences.getSettingsForCurrentCourse(getActivity());

                    items.clear();
                    items.addAll(buildItems(getContext()));
                    adapter.notifyDataSetChanged();
                    Logger.getInstance().info("vjfoinfvoefve", "notifyDataSetChanged-2");
                }
            }
        });

        transaction.add(ViewIds.Ab, yourFragment)
                .commit();
    }

    /**
     * The root view is made focusable in touch mode and given focus so that it receives key
     * events. Does nothing while there is no view.
     */
    private void registerBackKeyListener() {
        if (getView() != null){
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acts only on the release of the back key and consumes it, so the default
                    // back handling does not run as well. The key press itself and every other key
                    // return false.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        handleAction(18);
                        return true;
                    }
                    return false;
                }
            });
        }
    }
}

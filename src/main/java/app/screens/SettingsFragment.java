/*
 * Builds the settings menu from four RecyclerView sections: general, account, app and support.
 * Each is a list of LessonItem rows whose numeric ids decide what a tap does. Some ids are handled
 * here (dialogs, child or overlay fragments, dashboard reset, bug report), and the others are
 * forwarded as RangeInfo or Counter events on EventBus. The scroll offset is saved to
 * AppPreferences in onDestroyView and restored after the first layout in onViewCreated. Confirming
 * sign-out sets needsRefresh, so the next onResume rebuilds the three sections whose rows depend
 * on sign-in, network, region or preference state.
 */
package app.screens;

import achievements.NetworkChecker;
import achievements.ScreenTracker;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters4.ItemAdapter;
import app.dailygoal.PurchaseHistoryFragment;
import app.dialog.MessageDialog2;
import app.dialog.ConfirmDialog;
import app.dialog.PromoCodeDialog;
import app.dialog.PromptDialog;
import app.dialog.SignOutDialog;
import app.games.model.RangeInfo;
import app.resources.AnimRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import org.greenrobot.eventbus.EventBus;
import model3.Counter;
import model3.LessonItem;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ZendeskSupportHelper;

import java.util.ArrayList;

public class SettingsFragment extends MoreBaseFragment {

    /**
     * True for half a second after the promo-code dialog opens, and while it is true further taps
     * on row 17 do nothing. Each new view starts it at false.
     */
    public boolean actionInProgress;
    /**
     * Set on sign-out confirm; the next onResume clears it and rebuilds the account, app and
     * support lists once.
     */
    public boolean needsRefresh = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(ResourceIdsMain.layoutSettings, container, false);
    }

    @Override
    public void onDestroyView() {
        // rootView is the view kept in onViewCreated. The offset is read before
        // super.onDestroyView runs, and nothing is saved when the fragment is already detached.
        if (rootView != null && getContext() != null) {
            NestedScrollView scrollView = rootView.findViewById(ViewIds.scrollContainer);
            if (scrollView != null) {
                AppPreferences.setMoreMenuScrollY(getContext(), scrollView.getScrollY());
            }
        }

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The general section is not rebuilt because its three rows never change.
        if (needsRefresh) {
            needsRefresh = false;

            // Uses rootView, which holds the inflated hierarchy. Each setup call creates a new
            // adapter and click listener for its list.
            setupAccountSection(rootView);
            setupAppSection(rootView);
            setupSupportSection(rootView);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        actionInProgress = false;
        rootView = view;
        if (getContext() != null) {
            setupGeneralSection(view);
            setupAccountSection(view);
            setupAppSection(view);
            setupSupportSection(view);

            NestedScrollView scrollView = view.findViewById(ViewIds.scrollContainer);

            if (scrollView != null) {
                // The saved offset can only be applied once the lists have been measured, so
                // scrolling waits for the first global layout. The listener removes itself first,
                // so later layouts do not jump back to the saved offset.
                scrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                scrollView.scrollTo(0, AppPreferences.getMoreMenuScrollY(getContext()));
                            }
                        }
                );
            }

            String val = AppPreferences.getMoreMenuScrollY(getContext()) + "";

            setupHeader(0);
        }
    }

    /**
     * Three fixed rows, with ids 8, 2 and 3. A tap on 3 posts RangeInfo(5) and a tap on 2 posts
     * RangeInfo(4). Any other id, which here can only be 8, posts Counter(sessionId, id, 1).
     */
    public final void setupGeneralSection(View view) {
        if (getContext() == null) return;

        ArrayList<LessonItem> items;
        items = new ArrayList<>();

        items.add(new LessonItem(
                8, 1,
                getResources().getString(ResourceIds2.labelItem8), ResourceIds.iconItem8
        ));

        items.add(new LessonItem(
                2, 1,
                getResources().getString(ResourceIds2.labelItem2),
                ResourceIds.iconItem2
        ));

        items.add(new LessonItem(
                3, 1,
                getResources().getString(ResourceIds2.labelItem3),
                ResourceIds.iconItem3
        ));

        RecyclerView recyclerView = view.findViewById(ViewIds.generalList);

        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // suppressLayout(true) suppresses the list's own layout requests and scrolling. Every
            // section sets it the same way before attaching its adapter.
            recyclerView.suppressLayout(true);

            ItemAdapter adapter = new ItemAdapter(getContext(), items, 0);
            recyclerView.setAdapter(adapter);

            adapter.setListener(new ItemAdapter.ItemClickListener() {

                @Override
                public void onItemClick(View v, int id) {
                    // Guards against taps delivered after the fragment detached, since later
                    // branches cast the context or use the activity.
                    if (getContext() == null || getActivity() == null) return;

                    switch (id) {

                        case 3:
                            EventBus.getDefault().post(new RangeInfo(5));
                            break;

                        case 2:
                            EventBus.getDefault().post(new RangeInfo(4));
                            break;

                        default:
                            EventBus.getDefault().post(new Counter(sessionId, id, 1));
                            break;
                    }
                }
            });
        }
    }

    /**
     * Rows come in this order: 38, 9, 16, then 36 only when NetworkChecker reports a connection,
     * then 24, 29 and 30. Row 16's label is logout or login, taken from the sign-in state at build
     * time. Example: a signed-out user who is offline gets six rows with the login label, and
     * seven when online.
     */
    public final void setupAccountSection(View view) {
        if (getContext() == null) return;
        final ArrayList<LessonItem> items;
        items = new ArrayList<>();
        items.add(new LessonItem(38, 1, getResources().getString(ResourceIds2.labelItem38), ResourceIds.iconItem38));
        items.add(new LessonItem(9, 1, getResources().getString(ResourceIds2.labelItem9), ResourceIds.iconItem9));
        // The host context must be a BaseAuthActivity or this cast throws; the same holds in
        // setupAppSection.
        items.add(new LessonItem(16, 1, getResources().getString(((BaseAuthActivity) getContext()).isUserSignedIn() ? ResourceIds2.labelLogout : ResourceIds2.labelLogin), ResourceIds.iconItem16));

        // Checked only at build time, so a change in connection shows or hides row 36 only after
        // the next rebuild.
        if (new NetworkChecker().isAvailable(getContext())) {
            items.add(new LessonItem(36, 1, getResources().getString(ResourceIds2.labelItem36), ResourceIds.iconItem36));
        }

        items.add(new LessonItem(24, 1, getResources().getString(ResourceIds2.labelItem24), ResourceIds.iconItem24));
        items.add(new LessonItem(29, 1, getResources().getString(ResourceIds2.labelItem29), ResourceIds.iconItem29));
        items.add(new LessonItem(30, 1, getResources().getString(ResourceIds2.labelItem30), ResourceIds.iconItem30));

        RecyclerView recyclerView = view.findViewById(ViewIds.accountList);

        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.suppressLayout(true);
            ItemAdapter adapter = new ItemAdapter(getContext(), items, 0);
            recyclerView.setAdapter(adapter);
            adapter.setListener(new ItemAdapter.ItemClickListener() {

                @Override
                public void onItemClick(View v, int id) {
                    if (getContext() == null || getActivity() == null) return;

                    // Row 9 opens the goal settings child only when openFrom is 2; otherwise it
                    // falls through to the Counter event. Row 38 resets the host, which must be a
                    // MainActivity, to the dashboard with false.
                    if (id == 9 && openFrom == 2) {
                        openChildFragment();

                    } else if (id == 38) {
                        ((MainActivity) getContext()).resetToDashboard(false);

                    } else if (id == 30) {
                        // The purchase history stands over the main screen; its back removes it there.
                        getActivity().getSupportFragmentManager().beginTransaction().add(ViewIds.fragmentContainer, new PurchaseHistoryFragment()).commit();

                    } else {
                        // Reached by rows 16, 36, 24 and 29, and by row 9 when openFrom is not 2.
                        EventBus.getDefault().post(new Counter(sessionId, id, 1));
                    }
                }
            });
        }
    }

    /**
     * Rows 18, 27, 4 and 40 always appear. Row 55 appears only when AppUtils.isEuCountry is true,
     * and row 21 only for a signed-in user. For example, a signed-in user for whom isEuCountry is
     * false gets five rows. Every tap, whatever the id, posts Counter(sessionId, id, 1).
     */
    public final void setupAppSection(View view) {
        if (getContext() == null) return;
        final ArrayList<LessonItem> items;
        items = new ArrayList<>();
        items.add(new LessonItem(18, 1, getResources().getString(ResourceIds2.labelItem18), ResourceIds.iconItem18));
        items.add(new LessonItem(27, 1, getResources().getString(ResourceIds2.labelItem27), ResourceIds.iconItem27));
        items.add(new LessonItem(4, 1, getResources().getString(ResourceIds2.labelItem4), ResourceIds.iconItem4));
        items.add(new LessonItem(40, 1, getResources().getString(ResourceIds2.labelItem40), ResourceIds.iconItem40));
        if (AppUtils.isEuCountry(getContext())) {
            items.add(new LessonItem(55, 1, getResources().getString(ResourceIds2.labelItem55), ResourceIds.iconItem55));
        }

        if (((BaseAuthActivity) getContext()).isUserSignedIn()) {
            items.add(new LessonItem(21, 1, getResources().getString(ResourceIds2.labelItem21), ResourceIds.iconItem21));
        }

        RecyclerView recyclerView = view.findViewById(ViewIds.appList);

        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.suppressLayout(true);
            ItemAdapter itemAdapter = new ItemAdapter(getContext(), items, 0);
            recyclerView.setAdapter(itemAdapter);
            itemAdapter.setListener(new ItemAdapter.ItemClickListener() {

                @Override
                public void onItemClick(View v, int id) {
                    if (getContext() == null || getActivity() == null) return;

                    EventBus.getDefault().post(new Counter(sessionId, id, 1));
                }
            });
        }
    }

    /**
     * Rows 5, 34, 14, 89 and 17 always appear. Row 6 appears only when no user language code is
     * stored and the rate-app state is not set, and row 7 comes last. Rows 14, 17 and 6 are built
     * with 4 as the second argument instead of 1.
     */
    public final void setupSupportSection(View view) {
        if (getContext() == null) return;
        final ArrayList<LessonItem> items;
        items = new ArrayList<>();
        items.add(new LessonItem(5, 1, getResources().getString(ResourceIds2.labelItem5), ResourceIds.iconItem5));
        items.add(new LessonItem(34, 1, getResources().getString(ResourceIds2.labelItem34), ResourceIds.iconItem34));
        items.add(new LessonItem(14, 4, getResources().getString(ResourceIds2.labelItem14), ResourceIds.iconItem14));
        items.add(new LessonItem(89, 1, getResources().getString(ResourceIds2.labelItem89), ResourceIds.iconItem89));
        items.add(new LessonItem(17, 4, getResources().getString(ResourceIds2.labelItem17), ResourceIds.iconItem17));
        if (!AppPreferences.hasUserLanguageCode(getContext()) && !AppPreferences.isRateAppState(getContext())) {
            items.add(new LessonItem(6, 4, getResources().getString(ResourceIds2.labelItem6), ResourceIds.iconItem6));
        }
        items.add(new LessonItem(7, 1, getResources().getString(ResourceIds2.labelItem7), ResourceIds.iconItem7));

        RecyclerView recyclerView = view.findViewById(ViewIds.supportList);

        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.suppressLayout(true);

            ItemAdapter itemAdapter = new ItemAdapter(getContext(), items, 0);
            recyclerView.setAdapter(itemAdapter);

            itemAdapter.setListener(new ItemAdapter.ItemClickListener() {

                @Override
                public void onItemClick(View v, int id) {
                    if (getContext() == null || getActivity() == null) return;

                    switch (id) {

                        // Besides posting the RangeInfo(1) event, this is the only row in the menu
                        // that logs a screen view.
                        case 5:
                            EventBus.getDefault().post(new RangeInfo(1));
                            new ScreenTracker().logScreenView(getActivity(), "screen_more_support");

                            break;

                        case 6:
                            showSignOutDialog();

                            break;

                        case 17:
                            // Row 17 has three outcomes, checked in order. With no remaining free
                            // count, the locked message shows. A subscriber gets the promo-code
                            // dialog. Anyone else gets a login prompt.
                            if (AppUtils.getRemainingFreeCount(getContext()) == 0) {
                                MessageDialog2 dialog = new MessageDialog2();
                                dialog.showMessage(getContext(), getString(ResourceIds2.titleLocked), getString(ResourceIds2.messageLocked));
                                // This break leaves the switch, so the subscription check is
                                // skipped.
                                break;
                            }

                            if (AppUtils.isSubscribed(getContext())) {

                                // While the flag is set, another tap within 500 ms is ignored
                                // instead of stacking a second dialog. The no-argument Handler
                                // posts to the looper of the calling thread, which for a click is
                                // the UI thread.
                                if (!actionInProgress) {
                                    actionInProgress = true;
                                    PromoCodeDialog promoCustomDialog = new PromoCodeDialog(getContext());
                                    promoCustomDialog.showDialog();

                                    // Debounces repeated taps for half a second
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            actionInProgress = false;
                                        }
                                    }, 500);
                                }

                            } else {
                                final ConfirmDialog loginDialog = new ConfirmDialog(getContext());
                                loginDialog.showSimple(
                                        getResources().getString(ResourceIds2.titleLogin),
                                        getResources().getString(ResourceIds2.messageLogin),
                                        getResources().getString(ResourceIds2.buttonLoginNo),
                                        getResources().getString(ResourceIds2.buttonLoginYes),
                                        false
                                );

                                // Only the negative choice acts: it resets the host MainActivity
                                // to the dashboard with true. The positive choice just returns.
                                loginDialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {

                                    @Override
                                    public boolean onPositive() {
                                        return false;
                                    }

                                    @Override
                                    public boolean onNegative() {
                                        ((MainActivity) getContext()).resetToDashboard(true);
                                        return false;
                                    }
                                });
                            }

                            break;

                        case 14:
                            // Row 14 asks for confirmation before resetting, and cancelling does
                            // nothing.
                            ConfirmDialog resetDialog = new ConfirmDialog(getContext());
                            resetDialog.showSimple(getResources().getString(ResourceIds2.titleResetProgress), getResources().getString(ResourceIds2.messageResetProgress), getResources().getString(ResourceIds2.buttonReset),
                                    getResources().getString(ResourceIds2.buttonResetCancel), true);

                            resetDialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {

                                @Override
                                public boolean onPositive() {
                                    // The two hands-free flags are cleared after the defaults are
                                    // applied, so they end up false whatever applyDefaultSettings
                                    // writes. The confirmation message is shown last.
                                    AppUtils.applyDefaultSettings(getContext(), true);
                                    AppPreferences.setHandsFreeViewed(getContext(), false);
                                    AppPreferences.setHandsFreeSettingStart(getContext(), false);
                                    MessageDialog2 dialog = new MessageDialog2();
                                    dialog.showMessage(getContext(), getResources().getString(ResourceIds2.titleResetDone), getResources().getString(ResourceIds2.messageResetDone));

                                    return false;
                                }

                                @Override
                                public boolean onNegative() {
                                    return false;
                                }
                            });

                            break;

                        case 89:
                            // Row 89 sends a bug report through a support helper built for this
                            // context.
                            ZendeskSupportHelper support =
                                    new ZendeskSupportHelper(getContext());

                            support.sendBugReport(getContext());

                            break;

                        default:
                            // Rows 34 and 7 reach this branch.
                            EventBus.getDefault().post(new Counter(sessionId, id, 1));

                            break;
                    }
                }
            });
        }
    }

    /**
     * Adds a new GoalSettingsFragment into childContainer through the child fragment manager, with
     * enter and exit animations. It uses add rather than replace and makes no back-stack entry, so
     * each call puts another instance on top. Nothing happens while detached.
     */
    public final void openChildFragment() {
        androidx.fragment.app.FragmentManager fragmentManager = getChildFragmentManager();

        if (getContext() != null) {
            FragmentTransaction t;
            t = fragmentManager.beginTransaction();
            GoalSettingsFragment toolLesson = new GoalSettingsFragment();
            t.setCustomAnimations(AnimRes.animEnter, AnimRes.animExit);
            t.add(ViewIds.childContainer, toolLesson).commit();
        }
    }

    /**
     * Confirming sets needsRefresh before sign-out starts, so the flag is already set when
     * onResume runs again. Cancelling opens the prompt dialog instead.
     */
    public final void showSignOutDialog() {
        SignOutDialog signOutDialog = new SignOutDialog();
        signOutDialog.setListener(new SignOutDialog.Listener() {
            @Override
            public void onConfirm() {
                // The account, app and support lists are rebuilt once the user returns
                needsRefresh = true;
                AppUtils.startSignOut(getContext());
            }

            @Override
            public void onCancel() {
                openPromptDialog();
            }
        });
        signOutDialog.show(getContext());
    }

    public final void openPromptDialog() {
        PromptDialog languagesDialog = new PromptDialog();
        languagesDialog.show(getContext());
    }


}

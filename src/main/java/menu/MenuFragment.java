/*
 * Fragment that shows one settings page at a time in a child container, choosing the page from a
 * numeric menu id. The id comes from the arguments or the saved state in onViewCreated, and later
 * changes on Counter events from the event bus, which is registered in onStart and unregistered in
 * onDestroyView. Each page is added under the tag "tag_menu_" plus its id, so a configuration
 * change can find it, remove it and build it again. Every showMenu call posts a RangeInfo event,
 * and destroying the view notifies the optional MenuCallback.
 */
package menu;

import achievements.ScreenTracker;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import animation.AnimDirection;
import animation.AnimationKit;
import animation.AnimationOptions;

import app.dialog.MessageDialog2;
import app.games.model.RangeInfo;
import app.lesson.settings.SettingsSummaryFragment;
import app.pager.CarouselFragment;
import app.resources.AnimRes;
import app.resources.ColorRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.screens.SettingsFragment;
import app.screens.OptionListFragment;
import app.screens.ReferralFragment;
import app.screens.CoursesSettingsFragment;
import app.screens.DeleteAccountFragment;
import app.screens.AppearanceFragment;
import app.screens.RestorePurchaseFragment;
import app.screens.ModePickerFragment;
import app.screens.ProgressSettingsFragment;
import app.screens.SubtopicListFragment;
import app.screens.StatsFragment;
import app.screens.AppearanceFragment2;
import app.screens.ReminderFragment;
import app.screens.ListSelectionFragment;
import app.screens.SettingsFragment2;
import app.screens.ChildHostFragment;
import app.screens.AboutFragment;
import app.screens.LanguageSelectFragment;
import app.screens.GoalSettingsFragment;
import app.screens.RewardsFragment;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import model3.Counter;

import org.greenrobot.eventbus.ThreadMode;

public class MenuFragment extends Fragment {

	/**
	 * Id of the page being shown; 0 is the root settings page and also the fallback when the
	 * arguments or saved state hold no id.
	 */
	public int menuId = 0;
	/**
	 * Passed to every page except the carousel; the value 1 also plays an entry animation in
	 * onViewCreated when there is no saved state.
	 */
	public int openFrom = 2;
	/**
	 * Put in each page's bundle; read from the arguments with -1 as the default, and replaced by 1
	 * for menus 7 and 29 when they are opened by an event without a session.
	 */
	public int action;
	/**
	 * A Counter event with a non-zero sessionId that differs from this value is ignored.
	 */
	public long session;

	public MenuCallback callback;
	/**
	 * Together with lastLayoutDirection, the baseline that onConfigurationChanged compares against
	 * to decide whether to rebuild the page.
	 */
	public int lastOrientation;
	public int lastLayoutDirection;
	/**
	 * Assigned in onViewCreated; the default branch of onMessageEvent recolours views through it
	 * and does nothing while it is null.
	 */
	public View rootView;


	/**
	 * Adds the page for menuId in place of the current one, then posts RangeInfo. An id with no
	 * case below commits nothing, but the event is still posted.
	 */
	public void showMenu(int animType, int menuId, int action) {
		Fragment fragment = null;
		// the root menu (id 0) is reported differently from the other pages
		boolean isRootMenu = false;
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();

		// Arguments shared by every page except the carousel, which gets its own bundle.
		Bundle bundle = new Bundle();
		bundle.putInt("openFrom", openFrom);
		bundle.putInt("action", action);
		bundle.putLong("session", session);

		// animType -1 uses the start-side slides and 1 the end-side ones, with the two sides
		// swapped in right-to-left layouts; any other value adds no custom animation.
		switch (animType) {
			case -1: {
				ft.setCustomAnimations(AppUtils.isRtl(getContext()) ? AnimRes.slideInEnd : AnimRes.slideInStart, AppUtils.isRtl(getContext()) ? AnimRes.slideOutEnd : AnimRes.slideOutStart);
			}
			break;
			case 1: {
				// The root page gets no forward slide: this break leaves the switch before any
				// animation is set.
				if (menuId == 0) break;
				ft.setCustomAnimations(AppUtils.isRtl(getContext()) ? AnimRes.slideInStart : AnimRes.slideInEnd, AppUtils.isRtl(getContext()) ? AnimRes.slideOutStart : AnimRes.slideOutEnd);
			}
			break;
		}

		switch (menuId) {
			// Only the root page sets isRootMenu, which selects the value in the RangeInfo posted
			// at the end.
			case 0: {
				fragment = new SettingsFragment();
				fragment.setArguments(bundle);

				// commitAllowingStateLoss lets the replace go through even after the state has
				// been saved, at the cost that the change can be lost if the state is later
				// restored.
				ft.replace(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).commitAllowingStateLoss();
				isRootMenu = true;
			}
			break;
			case 4: {
				fragment = new SettingsFragment2();
				fragment.setArguments(bundle);

				ft.replace(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).commitAllowingStateLoss();
			}
			break;
			case 7: {
				fragment = new AboutFragment();
				fragment.setArguments(bundle);

				ft.replace(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).commitAllowingStateLoss();
			}
			break;
			case 8: {
				fragment = new LanguageSelectFragment();
				fragment.setArguments(bundle);

				ft.replace(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).commitAllowingStateLoss();
			}
			break;
			case 9: {
				fragment = new GoalSettingsFragment();
				fragment.setArguments(bundle);

				ft.replace(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).commitAllowingStateLoss();
			}
			break;
			case 15: {
				fragment = new OptionListFragment();
				fragment.setArguments(bundle);

				ft.replace(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).commitAllowingStateLoss();
			}
			break;
			case 16: {
				fragment = new ReferralFragment();
				fragment.setArguments(bundle);

				ft.replace(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).commitAllowingStateLoss();
			}
			break;
			case 18: {
				fragment = new CoursesSettingsFragment();
				fragment.setArguments(bundle);

				ft.replace(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).commitAllowingStateLoss();
			}
			break;
			case 21: {
				fragment = new DeleteAccountFragment();
				fragment.setArguments(bundle);

				ft.replace(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).commitAllowingStateLoss();
			}
			break;
			case 24: {
				// Without a subscription the transaction is never committed, so the current page
				// stays on screen and a message dialog with the restricted title and text is shown
				// instead.
				if(AppUtils.isSubscribed(getContext())) {
					fragment = new RewardsFragment();
					fragment.setArguments(bundle);
					ft.replace(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).commitAllowingStateLoss();
				} else {
					MessageDialog2 dialog = new MessageDialog2();
					dialog.showMessage(getContext(), getContext().getResources().getString(ResourceIds2.restrictedTitle), getContext().getResources().getString(ResourceIds2.restrictedMessage));
				}
			}
			break;
			case 26: {

				// The carousel gets a fresh bundle with only openFromAd set to 1, so openFrom,
				// action and session are not passed to it.
				fragment = new CarouselFragment();
				Bundle carouselBundle = new Bundle();
				carouselBundle.putInt("openFromAd", 1);
				fragment.setArguments(carouselBundle);
				ft.replace(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).commitAllowingStateLoss();
			}
			break;
			case 27: {
				fragment = new AppearanceFragment();
				fragment.setArguments(bundle);

				ft.replace(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).commitAllowingStateLoss();
			}
			break;
			case 29: {
				fragment = new RestorePurchaseFragment();
				fragment.setArguments(bundle);

				ft.replace(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).commitAllowingStateLoss();
			}
			break;
			case 31: {
				fragment = new ModePickerFragment();
				fragment.setArguments(bundle);

				ft.replace(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).commitAllowingStateLoss();
			}
			break;
			case 32: {
				fragment = new ProgressSettingsFragment();
				fragment.setArguments(bundle);

				ft.replace(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).commitAllowingStateLoss();
			}
			break;
			case 34: {
				fragment = new SubtopicListFragment();
				fragment.setArguments(bundle);

				ft.replace(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).commitAllowingStateLoss();
			}
			break;
			case 35: {
				fragment = new SettingsSummaryFragment(-1);
				fragment.setArguments(bundle);

				ft.replace(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).commitAllowingStateLoss();
			}
			break;
			case 36: {
				fragment = new StatsFragment();
				fragment.setArguments(bundle);

				ft.replace(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).commitAllowingStateLoss();
			}
			break;
			case 37: {
				fragment = new AppearanceFragment2();
				fragment.setArguments(bundle);

				ft.replace(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).commitAllowingStateLoss();
			}
			break;
			case 40: {
				fragment = new ReminderFragment();
				fragment.setArguments(bundle);

				ft.replace(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).commitAllowingStateLoss();
			}
			break;
			case 48: {
				fragment = new ListSelectionFragment();
				fragment.setArguments(bundle);

				ft.replace(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).commitAllowingStateLoss();
			}
			break;
			case 55: {
				fragment = new ChildHostFragment();
				fragment.setArguments(bundle);

				ft.replace(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).commitAllowingStateLoss();
			}
			break;
			// Any other id leaves the current page in place, and the transaction is dropped
			// without a commit.
			default: {
			}
		}

		// 7 is posted for the root menu, 6 for every other menu id
		org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(isRootMenu ? 7 : 6));
	}


	/**
	 * The callback is only invoked from onDestroyView; null is allowed and means no call is made.
	 */
	public void setCallback(MenuCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only an orientation or layout direction change rebuilds the page, so the layout and the
		// direction-dependent animations follow it; other configuration changes are ignored.
		if (newConfig.orientation != lastOrientation || newConfig.getLayoutDirection() != lastLayoutDirection) {
			lastOrientation = newConfig.orientation;
			lastLayoutDirection = newConfig.getLayoutDirection();

			Fragment frag;
			FragmentManager fragMan = getChildFragmentManager();
			// Same tag that showMenu used for this id, so it finds the page now on screen.
			frag = fragMan.findFragmentByTag("tag_menu_" + menuId);

			if (frag != null) {
				fragMan.beginTransaction().remove(frag).commitAllowingStateLoss();
			}

			// animType 0 matches neither animation case, so the rebuilt page appears without a
			// slide.
			showMenu(0, menuId, action);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// This local variable shadows the field, which is assigned later in onViewCreated.
		View rootView;
		rootView = inflater.inflate(ResourceIdsMain.menuLayout, container, false);
		return rootView;
	}

	/**
	 * Undoes the registration made in onStart, so no Counter events reach this fragment until
	 * onStart runs again; the stored last tab is reset to -1 before the callback runs.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
		AppPreferences.setStoreLastTab(getContext(), -1);
		if (callback != null) {
			callback.onMenuClosed();
		}
	}

	/**
	 * Runs on the main thread. An event is processed only when its sessionId is 0 or equal to
	 * session; any other value falls into the empty branch.
	 */
	@org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(Counter event) {
		if (event != null) {
			if (event.sessionId != session && event.sessionId != 0) {
			}
			else {
				// source 1 opens the page event.id with event.value as the animation type, 2
				// replaces this fragment through AppUtils, and any other value recolours the two
				// menu layouts.
				switch (event.source) {
					case 1: {
						// An id of -1 is ignored; otherwise the field menuId is set before
						// showMenu, so a later configuration change or saved state uses the new
						// page.
						if (event.id != -1) {
							// menus 7 and 29 posted without a session are opened with action 1
							if((event.id == 29 || event.id == 7) && event.sessionId == 0) {
								showMenu(event.value, menuId = event.id, 1);
							}
							else {
								showMenu(event.value, menuId = event.id, action);
							}
						}
					}
					break;
					case 2: {
						AppUtils.replaceFragment(getActivity(), this ,true);
					}
					break;
					default: {
						if(rootView != null) {
							RelativeLayout menuRelativeLayout = rootView.findViewById(ViewIds.menuRelativeLayout);
							LinearLayout menuLinearLayout = rootView.findViewById(ViewIds.menuLinearLayout);
							// Recolouring needs both the root view and an attached activity for
							// the colour lookup.
							if(getActivity() != null) {
								menuRelativeLayout.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), ColorRes.colorPrimary));
								menuLinearLayout.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), ColorRes.colorSecondary));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Logs a screen view each time the fragment resumes, not only the first time it is shown.
	 */
	@Override
	public void onResume() {
		super.onResume();
		ScreenTracker _ScreenTracker = new ScreenTracker();
		_ScreenTracker.logScreenView(getActivity(), "screen_dashboard_more");
	}

	/**
	 * onViewCreated restores menuId from currentMenuID, while action and session are read again
	 * from the fragment arguments.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentMenuID", menuId);
		outState.putInt("openFrom", openFrom);
	}

	/**
	 * The isRegistered check stops a second registration, which the event bus rejects with an
	 * exception.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
			org.greenrobot.eventbus.EventBus.getDefault().register(this);
		}
	}

	/**
	 * Order matters: the arguments are read first, then saved state overrides menuId, then
	 * showMenu runs with animType 1. The configuration values taken here are the baseline for
	 * onConfigurationChanged.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		rootView = view;

		lastOrientation = getResources().getConfiguration().orientation;
		lastLayoutDirection = getResources().getConfiguration().getLayoutDirection();

		Bundle args = getArguments();
		if (args != null) {
			menuId = getArguments().getInt("MenuID", 0);
			openFrom = getArguments().getInt("openFrom", 2);
			action = getArguments().getInt("action", -1);
			session = getArguments().getLong("session");
		}
		if (savedInstanceState != null) {
			menuId = savedInstanceState.getInt("currentMenuID", 0);

			// On recreation RangeInfo(6) is posted here even when the restored page is the root,
			// and the entry animation is skipped.
			org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(6));
		} else if (openFrom == 1) {
			// The entry animation plays only on first creation with openFrom 1: a 500 ms inward
			// animation on the animated layout.
			AnimationOptions options = new AnimationOptions().setDuration(500L).setDirection(AnimDirection.IN);
			View animatedLayout = view.findViewById(ViewIds.animatedLayout);
			new AnimationKit.AnimatorBuilder(animatedLayout).setOptions(options).build().start();
		}
		// animType 1 slides forward except for id 0, so the root page opens with no slide.
		showMenu(1, menuId, action);
	}

	/**
	 * Notified on each view destruction, after the fragment has left the event bus.
	 */
	public interface MenuCallback {
		public void onMenuClosed();
	}
}

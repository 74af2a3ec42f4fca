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
import androidx.fragment.app.h0_2;
import androidx.fragment.app.p0_2;

import anim.AnimDirection;
import anim.AnimationKit;
import anim.AnimationOptions;

import app.dialog.MessageDialog2;
import app.games.model.RangeInfo;
import app.lesson.settings.SettingsSummaryFragment;
import app.pager.CarouselFragment;
import app.resources.AnimRes2;
import app.resources.ColorRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.screens.MenuPage0Fragment;
import app.screens.MenuPage15Fragment;
import app.screens.MenuPage16Fragment;
import app.screens.MenuPage18Fragment;
import app.screens.MenuPage21Fragment;
import app.screens.MenuPage27Fragment;
import app.screens.MenuPage29Fragment;
import app.screens.MenuPage31Fragment;
import app.screens.MenuPage32Fragment;
import app.screens.MenuPage34Fragment;
import app.screens.MenuPage36Fragment;
import app.screens.MenuPage37Fragment;
import app.screens.MenuPage40Fragment;
import app.screens.MenuPage48Fragment;
import app.screens.MenuPage4Fragment;
import app.screens.MenuPage55Fragment;
import app.screens.MenuPage7Fragment;
import app.screens.MenuPage8Fragment;
import app.screens.MenuPage9Fragment;
import app.screens.RewardsFragment;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import model3.MenuEvent;

import org.greenrobot.eventbus.ThreadMode;

public class MenuFragment extends Fragment {

	public int menuId = 0;
	public int openFrom = 2;
	public int action;
	public long session;

	public MenuCallback callback;
	public int lastOrientation;
	public int lastLayoutDirection;
	public View rootView;


	/**
	 * Every page shares the same tag pattern, so one page is looked up by its menu id alone.
	 */
	public void showMenu(int animType, int menuId, int action) {
		Fragment fragment = null;
		// the root menu (id 0) is reported differently from the other pages
		boolean isRootMenu = false;
		// Built anew per call and committed inside each case; unknown ids leave it uncommitted.
		p0_2 ft = getChildFragmentManager().s();

		Bundle bundle = new Bundle();
		bundle.putInt("openFrom", openFrom);
		bundle.putInt("action", action);
		bundle.putLong("session", session);

		switch (animType) {
			// -1 slides one way and 1 the other, mirrored for right-to-left layouts; 0 adds no
			// animation.
			case -1: {
				ft.w(AppUtils.isRtl(getContext()) ? AnimRes2.slideInEnd : AnimRes2.slideInStart, AppUtils.isRtl(getContext()) ? AnimRes2.slideOutEnd : AnimRes2.slideOutStart);
			}
			break;
			case 1: {
				// Opening the root with type 1 skips the animation.
				if (menuId == 0) break;
				ft.w(AppUtils.isRtl(getContext()) ? AnimRes2.slideInStart : AnimRes2.slideInEnd, AppUtils.isRtl(getContext()) ? AnimRes2.slideOutStart : AnimRes2.slideOutEnd);
			}
			break;
		}

		switch (menuId) {
			case 0: {
				fragment = new MenuPage0Fragment();
				fragment.setArguments(bundle);

				ft.t(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).j();
				isRootMenu = true;
			}
			break;
			case 4: {
				fragment = new MenuPage4Fragment();
				fragment.setArguments(bundle);

				ft.t(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).j();
			}
			break;
			case 7: {
				fragment = new MenuPage7Fragment();
				fragment.setArguments(bundle);

				ft.t(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).j();
			}
			break;
			case 8: {
				fragment = new MenuPage8Fragment();
				fragment.setArguments(bundle);

				ft.t(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).j();
			}
			break;
			case 9: {
				fragment = new MenuPage9Fragment();
				fragment.setArguments(bundle);

				ft.t(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).j();
			}
			break;
			case 15: {
				fragment = new MenuPage15Fragment();
				fragment.setArguments(bundle);

				ft.t(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).j();
			}
			break;
			case 16: {
				fragment = new MenuPage16Fragment();
				fragment.setArguments(bundle);

				ft.t(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).j();
			}
			break;
			case 18: {
				fragment = new MenuPage18Fragment();
				fragment.setArguments(bundle);

				ft.t(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).j();
			}
			break;
			case 21: {
				fragment = new MenuPage21Fragment();
				fragment.setArguments(bundle);

				ft.t(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).j();
			}
			break;
			case 24: {
				// Non-subscribers get a dialog and no page is shown.
				if(AppUtils.isSubscribed(getContext())) {
					fragment = new RewardsFragment();
					fragment.setArguments(bundle);
					ft.t(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).j();
				} else {
					MessageDialog2 dialog = new MessageDialog2();
					dialog.showMessage(getContext(), getContext().getResources().getString(ResourceIds2.restrictedTitle), getContext().getResources().getString(ResourceIds2.restrictedMessage));
				}
			}
			break;
			case 26: {

				fragment = new CarouselFragment();
				// This page gets its own bundle, so openFrom, action and session are not passed to
				// it.
				Bundle bundle1 = new Bundle();
				bundle1.putInt("openFromAd", 1);
				fragment.setArguments(bundle1);
				ft.t(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).j();
			}
			break;
			case 27: {
				fragment = new MenuPage27Fragment();
				fragment.setArguments(bundle);

				ft.t(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).j();
			}
			break;
			case 29: {
				fragment = new MenuPage29Fragment();
				fragment.setArguments(bundle);

				ft.t(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).j();
			}
			break;
			case 31: {
				fragment = new MenuPage31Fragment();
				fragment.setArguments(bundle);

				ft.t(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).j();
			}
			break;
			case 32: {
				fragment = new MenuPage32Fragment();
				fragment.setArguments(bundle);

				ft.t(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).j();
			}
			break;
			case 34: {
				fragment = new MenuPage34Fragment();
				fragment.setArguments(bundle);

				ft.t(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).j();
			}
			break;
			case 35: {
				// Unlike the other pages this one takes a constructor argument of -1.
				fragment = new SettingsSummaryFragment(-1);
				fragment.setArguments(bundle);

				ft.t(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).j();
			}
			break;
			case 36: {
				fragment = new MenuPage36Fragment();
				fragment.setArguments(bundle);

				ft.t(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).j();
			}
			break;
			case 37: {
				fragment = new MenuPage37Fragment();
				fragment.setArguments(bundle);

				ft.t(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).j();
			}
			break;
			case 40: {
				fragment = new MenuPage40Fragment();
				fragment.setArguments(bundle);

				ft.t(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).j();
			}
			break;
			case 48: {
				fragment = new MenuPage48Fragment();
				fragment.setArguments(bundle);

				ft.t(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).j();
			}
			break;
			case 55: {
				fragment = new MenuPage55Fragment();
				fragment.setArguments(bundle);

				ft.t(ViewIds.fragmentContainer, fragment, "tag_menu_" + menuId).j();
			}
			break;
			default: {
			}
		}

		// 7 is posted for the root menu, 6 for every other menu id
		iw.c_2.c().l(new RangeInfo(isRootMenu ? 7 : 6));
	}


	public void setCallback(MenuCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds only when orientation or layout direction actually changed, not on every
		// configuration change.
		if (newConfig.orientation != lastOrientation || newConfig.getLayoutDirection() != lastLayoutDirection) {
			lastOrientation = newConfig.orientation;
			lastLayoutDirection = newConfig.getLayoutDirection();

			Fragment frag;
			h0_2 fragMan = getChildFragmentManager();
			frag = fragMan.n0("tag_menu_" + menuId);

			if (frag != null) {
				// The old page is removed first so its tag is free for the replacement.
				fragMan.s().r(frag).j();
			}

			// Type 0 rebuilds without a slide animation.
			showMenu(0, menuId, action);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView;
		rootView = inflater.inflate(ResourceIdsMain.menuLayout, container, false);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregisters from the event bus that onStart registered with.
		iw.c_2.c().s(this);
		// Resets the stored tab to -1 whenever this view goes away.
		AppPreferences.setStoreLastTab(getContext(), -1);
		if (callback != null) {
			callback.onMenuClosed();
		}
	}

	@iw.m_2(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MenuEvent event) {
		if (event != null) {
			// Events for another session are ignored; timestamp 0 is accepted by any session.
			if (event.timestamp != session && event.timestamp != 0) {
			}
			else {
				switch (event.weight) {
					case 1: {
						// A score of -1 means no menu to open.
						if (event.score != -1) {
							// menus 7 and 29 posted without a session are opened with action 1
							if((event.score == 29 || event.score == 7) && event.timestamp == 0) {
								// The score is stored as the current menu id before the page is
								// shown.
								showMenu(event.duration, menuId = event.score, 1);
							}
							else {
								showMenu(event.duration, menuId = event.score, action);
							}
						}
					}
					break;
					case 2: {
						// Weight 2 replaces this fragment.
						AppUtils.replaceFragment(getActivity(), this ,true);
					}
					break;
					default: {
						// Any other weight recolors the backgrounds, only while the view exists.
						if(rootView != null) {
							RelativeLayout menuRelativeLayout = rootView.findViewById(ViewIds.menuRelativeLayout);
							LinearLayout menuLinearLayout = rootView.findViewById(ViewIds.menuLinearLayout);
							if(getActivity() != null) {
								menuRelativeLayout.setBackgroundColor(o1.a_2.getColor(getActivity(), ColorRes.colorPrimary));
								menuLinearLayout.setBackgroundColor(o1.a_2.getColor(getActivity(), ColorRes.colorSecondary));
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		ScreenTracker _ScreenTracker = new ScreenTracker();
		_ScreenTracker.track(getActivity(), "screen_dashboard_more");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentMenuID", menuId);
		outState.putInt("openFrom", openFrom);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The check avoids registering twice when onStart runs again.
		if (!iw.c_2.c().j(this)) {
			iw.c_2.c().q(this);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		rootView = view;

		lastOrientation = getResources().getConfiguration().orientation;
		lastLayoutDirection = getResources().getConfiguration().getLayoutDirection();

		Bundle args = getArguments();
		if (args != null) {
			// Arguments fall back to root menu 0, openFrom 2 and action -1.
			menuId = getArguments().getInt("MenuID", 0);
			openFrom = getArguments().getInt("openFrom", 2);
			action = getArguments().getInt("action", -1);
			session = getArguments().getLong("session");
		}
		if (savedInstanceState != null) {
			// A restored state overrides the menu id from the arguments.
			menuId = savedInstanceState.getInt("currentMenuID", 0);

			iw.c_2.c().l(new RangeInfo(6));
		} else if (openFrom == 1) {
			AnimationOptions options = new AnimationOptions().setDuration(500L).setDirection(AnimDirection.IN);
			View animatedLayout = view.findViewById(ViewIds.animatedLayout);
			new AnimationKit.AnimatorBuilder(animatedLayout).setOptions(options).build().start();
		}
		// Type 1 slides in, except for the root menu which shows without animation.
		showMenu(1, menuId, action);
	}

	public interface MenuCallback {
		public void onMenuClosed();
	}
}

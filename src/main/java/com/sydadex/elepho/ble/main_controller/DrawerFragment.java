/*
 * Builds the settings drawer: a three-tab host whose tabs show the baby profile, distance and
 * temperature screens, and a drawer toggle whose open and close callbacks change shared views in
 * MainActivity and the temperature screen and stop alert playback. c(Bundle) creates the static
 * TabManager and measures the screen. The view method inflates the layout, adds the tabs with the
 * tags baby, distance and temp, and sets their icons. f(Bundle) and g(Bundle) hand the selected
 * tag to the manager, and p() resets it so a later view can set it up again. Tab views and the
 * manager are static, so the nested TabManager can swap icons without a fragment reference.
 */
package com.sydadex.elepho.ble.main_controller;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.b.l;
import android.support.v4.b.q;
import android.support.v4.b.v;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.sydadex.elepho.ble.AlertPlayer;
import com.sydadex.elepho.ble.R;
import com.sydadex.elepho.ble.ui.BabyProfileFragment;
import com.sydadex.elepho.ble.ui.DistanceFragment;
import com.sydadex.elepho.ble.ui.TemperatureFragment;
import com.sydadex.elepho.ble.utils.AppUtils;

import java.util.ArrayList;

/**
 * FRAGMENT CONTAINING THE DRAWER VIEW
 */

public class DrawerFragment extends l {

	/**
	 * Static and shared with other screens; it is assigned only when setupDrawerToggle runs.
	 */
	public static DrawerLayout drawerLayout;
	private Context appContext;
	private View menuButtonView;
	/**
	 * Set in the view method from TabWidget children 0, 1 and 2. setTabIcons and onDrawerOpen read
	 * them, so they must not be used before a view exists.
	 */
	public static View babyTab, distanceTab, tempTab;
	public static FrameLayout tabContent;
	/**
	 * A new manager is built on every c(Bundle). The view method, f(Bundle), g(Bundle) and p() all
	 * use whichever one was built last.
	 */
	static TabManager tabManager;

	/**
	 * Drawable ids for the tab backgrounds. onTabChanged picks one selected id and two unselected
	 * ids from the tag of the tab chosen.
	 */
	private static int
	// selected icons
	babySelectedRes = R.drawable.baby_selected, distanceSelectedRes = R.drawable.distance_selected,
			tempSelectedRes = R.drawable.temp_selected,
			// unselected icons
			babyUnselectedRes = R.drawable.baby_unselected,
			distanceUnselectedRes = R.drawable.distance_unselected, tempUnselectedRes = R.drawable.temp_unselected;

	/**
	 * Smallest screen side in dp, for example 1080x1920 px at density 3 gives min(360, 640) = 360.
	 * onDrawerOpen compares it with 600 and 720.
	 */
	public float screenDp;
	private android.support.v7.app.b drawerToggle;
	/**
	 * Pixel height from 80 dp, for example 160 px at density 2.0.
	 */
	private static int tabHeight;

	// set height of all drawer tabs
	private void setTabHeights() {
		// The count is fixed at three, so all three addTab calls must come first, or getChildAt
		// returns null for a missing tab.
		for (int i = 0; i < 3; i++) {
			tabManager.tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = tabHeight;
		}
	}

	/**
	 * Stores the drawer in the static field, builds a toggle whose settled-open and settled-closed
	 * callbacks run the steps below, registers it as the drawer listener and returns it.
	 */
	public android.support.v7.app.b setupDrawerToggle(final int menuButtonId, final DrawerLayout drawer) {
		menuButtonView = c().findViewById(menuButtonId);
		drawerLayout = drawer;
		drawerToggle = new android.support.v7.app.b(c(), drawer, R.string.drawer_open,
				R.string.drawer_close) {

			/** Called when a drawer has settled in a completely open state. */
			@Override
			public void a(View view) {
				super.a(view);
				// Each settled state, open or closed, ends a repeat started on the temperature
				// screen: the flag is set and any running repeat thread is interrupted.
				TemperatureFragment.touchReleased = true;
				if (TemperatureFragment.repeatThread != null)
					TemperatureFragment.repeatThread.interrupt();
				onDrawerOpen();
			}

			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public void b(View view) {
				super.b(view);
				TemperatureFragment.touchReleased = true;
				if (TemperatureFragment.repeatThread != null)
					TemperatureFragment.repeatThread.interrupt();

				// Closing the drawer always clears timed playback, even when no alert is playing.
				AlertPlayer.timedPlayback = false;

				AppUtils.hideKeyboard(DrawerFragment.this.c()); // To hide keyboard if open

				// toggle menu button visibility on setting sidebar open/close
				onDrawerClose();

				// if alarm is playing due to dist sensor, stop it
				if (DistanceFragment.alertToneStarted) {
					AlertPlayer.stopDisAlert();
					DistanceFragment.alertToneStarted = false;
				}
				// if new tone was played from settings, stop it on close of
				// drawer
				if (TemperatureFragment.soundChanged) {
					AlertPlayer.stopAlert();
					TemperatureFragment.soundChanged = false;
				}
			}

			@Override
			public void a(View drawerView, float slideOffset) {
				super.a(drawerView, slideOffset);
			}

			private void onDrawerClose() {
				if (MainActivity.settingButton != null) {
					MainActivity.settingButton.setVisibility(View.VISIBLE);
				}
				if (com.sydadex.elepho.ble.main_controller.shutdown.TemperatureFragment.settingsIcon != null) {
					com.sydadex.elepho.ble.main_controller.shutdown.TemperatureFragment.settingsIcon
							.setVisibility(View.VISIBLE);
				}
				MainActivity.closeDrawerView.setVisibility(View.GONE);
			}

			private void onDrawerOpen() {
				LinearLayout.LayoutParams tabParams;
				// The sizes are raw pixels and replace the 80 dp height from setTabHeights. For
				// example, a 600 dp screen gives 162x100 and a 720 dp screen gives 180x120. Below
				// 600 dp the params are left as they are.
				if (screenDp >= 720) {
					babyTab.setLayoutParams(new LinearLayout.LayoutParams(180, 120));
					distanceTab.setLayoutParams(new LinearLayout.LayoutParams(180, 120));
					tabParams = new LinearLayout.LayoutParams(180, 120);
					tempTab.setLayoutParams(tabParams);
				} else if (screenDp >= 600) {
					babyTab.setLayoutParams(new LinearLayout.LayoutParams(162, 100));
					distanceTab.setLayoutParams(new LinearLayout.LayoutParams(162, 100));
					tabParams = new LinearLayout.LayoutParams(162, 100);
					tempTab.setLayoutParams(tabParams);
				}

				// Locks the drawer open, so it cannot be dragged shut by a gesture while open.
				// closeDrawerView is shown at the end and hidden again on close.
				drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
				if (MainActivity.settingButton != null) {
					MainActivity.settingButton.setVisibility(View.INVISIBLE);
				}
				if (com.sydadex.elepho.ble.main_controller.shutdown.TemperatureFragment.settingsIcon != null) {
					com.sydadex.elepho.ble.main_controller.shutdown.TemperatureFragment.settingsIcon
							.setVisibility(View.INVISIBLE);
				}
				MainActivity.closeDrawerView.setVisibility(View.VISIBLE);
				// toggle menu button visibility on setting sidebar open/close
			}
		};

		// Set the drawer toggle as the DrawerListener
		drawerLayout.setDrawerListener(drawerToggle);

		// Posted to the drawer's queue, so drawerToggle.a() runs after the current pass and not
		// inside this call.
		drawerLayout.post(new Runnable() {

			@Override
			public void run() {
				drawerToggle.a();

			}
		});

		return drawerToggle;
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// tabManager must already have been built in c(Bundle). setup throws if this manager
		// already holds a tab host, which p() clears through reset.
		View rootView = inflater.inflate(R.layout.fragment_drawer, container, false);

		TabHost mTabHost = tabManager.setup(rootView);

		// The tags must match the cases in onTabChanged. The order fixes the TabWidget indices 0,
		// 1 and 2 used below.
		tabManager.addTab(mTabHost.newTabSpec("baby").setIndicator(""), BabyProfileFragment.class, null);
		tabManager.addTab(mTabHost.newTabSpec("distance").setIndicator(""), DistanceFragment.class, null);
		tabManager.addTab(mTabHost.newTabSpec("temp").setIndicator(""), TemperatureFragment.class, null);

		tabContent = (FrameLayout) rootView.findViewById(R.id.realtabcontent);
		// Asks the parent and its ancestors not to intercept touch events from the tab content
		// area.
		tabContent.getParent().requestDisallowInterceptTouchEvent(true);

		// set size of tabs on drawer
		setTabHeights();

		// get views for each tab
		babyTab = tabManager.tabHost.getTabWidget().getChildAt(0);
		distanceTab = tabManager.tabHost.getTabWidget().getChildAt(1);
		tempTab = tabManager.tabHost.getTabWidget().getChildAt(2);

		// The first tab added becomes the current tab, so the baby icon starts selected.
		babyTab.setBackgroundResource(babySelectedRes);
		distanceTab.setBackgroundResource(distanceUnselectedRes);
		tempTab.setBackgroundResource(tempUnselectedRes);

		return rootView;
	}

	@Override
	public void c(Bundle savedInstanceState) {
		super.c(savedInstanceState);
		appContext = b();

		// tab height is 80dp converted to pixels
		tabHeight = (int) (80f * appContext.getResources().getDisplayMetrics().density);

		tabManager = new TabManager(c(), f(),
				R.id.realtabcontent);
		DisplayMetrics metrics = new DisplayMetrics();
		c().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int widthPixels = metrics.widthPixels;
		int heightPixels = metrics.heightPixels;
		float scaleFactor = metrics.density;
		// Uses the smaller of the two sides, so the thresholds act the same in portrait and
		// landscape.
		screenDp = Math.min(widthPixels / scaleFactor, heightPixels / scaleFactor);

	}

	@Override
	public void f(Bundle savedInstanceState) {
		super.f(savedInstanceState);
		// The tabs must already have been added, because restoreState looks through the tab list
		// and the tab host.
		tabManager.restoreState(savedInstanceState);
	}

	@Override
	public void g(Bundle outState) {
		super.g(outState);
		// Writes the current tag under the key "tab", which restoreState reads back.
		tabManager.saveState(outState);
	}

	@Override
	public void p() {
		super.p();
		// Keeps the selected tag in the manager but drops the host and tabs, so a later view can
		// call setup again.
		tabManager.reset();
	}

	/**
	 * Helper class that associates fragments with the tabs in a tab host.
	 * Each tab gets an empty dummy view as its content; the TabManager
	 * listens to changes in tabs and shows the matching fragment in a
	 * separate content area whenever the selected tab changes.
	 */
	public static class TabManager implements TabHost.OnTabChangeListener {

		/**
		 * Fragments are placed into containerId, not into the tab host's own content area.
		 */
		private final Context context;
		private final q fragmentManager;
		private final int containerId;
		private TabHost tabHost;
		private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();

		private TabInfo currentTab;
		private String currentTag;
		/**
		 * False until restoreState ends. addTab makes the first tab current, which fires
		 * onTabChanged, and this flag makes that call do nothing.
		 */
		private boolean ready;

		static final class TabInfo {
			private final String tag;
			private final Class<?> clazz;
			private final Bundle args;
			/**
			 * Null until the tab is first shown or is found again by tag in restoreState. After
			 * that it is kept and reused.
			 */
			private l fragment;

			TabInfo(String _tag, Class<?> _class, Bundle _args) {
				tag = _tag;
				clazz = _class;
				args = _args;
			}
		}

		/**
		 * Gives every tab a zero-size placeholder view, so the host shows nothing itself and the
		 * fragment in containerId gives the visible content.
		 */
		static class EmptyTabContentFactory implements TabHost.TabContentFactory {
			private final Context context;

			public EmptyTabContentFactory(Context context) {
				super();
				this.context = context;
			}

			@Override
			public View createTabContent(String tag) {
				View v = new View(context);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}

		public TabManager(Context aContext, q pFragmentManager, int pContainerId) {
			super();

			context = aContext;
			fragmentManager = pFragmentManager;
			containerId = pContainerId;
		}

		public TabHost setup(View view) {
			if (tabHost != null) {
				throw new IllegalStateException("TabHost already set");
			}
			tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
			tabHost.setup();
			tabHost.setOnTabChangedListener(this);

			return tabHost;

		}

		/**
		 * Saves the current tag first, so saveState still has a value after tabHost is set to
		 * null.
		 */
		public void reset() {
			if (tabHost != null) {
				currentTag = tabHost.getCurrentTabTag();
			}
			tabHost = null;
			tabs.clear();
			ready = false;
		}

		public void restoreState(Bundle savedInstanceState) {
			if (savedInstanceState != null) {
				// A saved tag replaces the one kept by reset.
				currentTag = savedInstanceState.getString("tab");
			}

			tabHost.setCurrentTabByTag(currentTag);

			// The tab will not change, so we need to kick off the initial
			// fragment management

			String currentTabTag = tabHost.getCurrentTabTag();
			v ft = null;

			// For tabs whose fragment is found and passes the h() check, the current tab becomes
			// currentTab so switchTab sees no change for it. Each other one is queued on one ft,
			// created only for the first such tab.
			for (int pos = 0; pos < tabs.size(); pos++) {
				TabInfo tab = tabs.get(pos);
				tab.fragment = fragmentManager.a(tab.tag);

				if (tab.fragment != null && !tab.fragment.h()) {
					if (tab.tag.equals(currentTabTag)) {
						currentTab = tab;
					} else {
						if (ft == null) {
							ft = fragmentManager.a();
						}
						ft.a(tab.fragment);
					}
				}
			}

			// Set before switchTab, so later tab changes go through onTabChanged.
			ready = true;
			ft = switchTab(currentTabTag, ft);

			// ft stays null when nothing was queued, so no a() or b() call is made.
			if (ft != null) {
				ft.a();
				fragmentManager.b();
			}
		}

		/**
		 * setup must have run, since tabHost is used. The list order matches the TabWidget child
		 * order.
		 */
		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
			tabSpec.setContent(new EmptyTabContentFactory(context));
			String tag = tabSpec.getTag();
			TabInfo info = new TabInfo(tag, clss, args);
			this.tabs.add(info);
			tabHost.addTab(tabSpec);
		}

		public void saveState(Bundle outState) {
			// Falls back to the tag kept by reset once the host is gone.
			outState.putString("tab", tabHost != null ? tabHost.getCurrentTabTag() : currentTag);
		}

		@Override
		public void onTabChanged(String tabId) {
			if (!ready) {
				return;
			}

			v ft = switchTab(tabId, null);

			// ft is non-null only when switchTab found a different tab, so the icons change only
			// on a real switch.
			if (ft != null) {
				ft.a();

				// update the tab icons for the selected tab
				switch (tabId) {
				case "baby":
					setTabIcons(babySelectedRes, distanceUnselectedRes, tempUnselectedRes);
					break;
				case "distance":
					setTabIcons(babyUnselectedRes, distanceSelectedRes, tempUnselectedRes);
					break;
				case "temp":
					setTabIcons(babyUnselectedRes, distanceUnselectedRes, tempSelectedRes);
					break;
				default:
					break;
				}
			}
		}

		// shows the fragment of the tab with the given tag
		public v switchTab(String tag, v ft) {

			// A linear search where the last tab with a matching tag wins. An unknown tag throws
			// below.
			TabInfo newTab = null;
			for (int pos = 0; pos < tabs.size(); pos++) {
				TabInfo tab = tabs.get(pos);
				if (tab.tag.equals(tag)) {
					newTab = tab;
				}
			}
			if (newTab == null) {
				throw new IllegalStateException("No tab known for tag " + tag);
			}
			// When the tab is the same as before, nothing is queued and ft is returned as it was
			// passed in, which may be null.
			if (currentTab != newTab) {
				if (ft == null) {
					ft = fragmentManager.a();
				}
				if (currentTab != null && currentTab.fragment != null) {
					ft.a(currentTab.fragment);
				}
				if (newTab != null) {
					if (newTab.fragment == null) {
						// The fragment is built from the class name and args the first time only,
						// then kept in TabInfo for later switches.
						newTab.fragment = l.a(context, newTab.clazz.getName(),
								newTab.args);
						ft.a(containerId, newTab.fragment, newTab.tag);
					} else {
						ft.b(newTab.fragment);
					}
				}
				currentTab = newTab;
			}

			return ft;
		}

		// for setting tab icons on changing tabs
		private void setTabIcons(int firstId, int secondId, int thirdId) {
			// The order is baby, distance and temp, the same order as the parameters.
			babyTab.setBackgroundResource(firstId);
			distanceTab.setBackgroundResource(secondId);
			tempTab.setBackgroundResource(thirdId);
		}

	}

}

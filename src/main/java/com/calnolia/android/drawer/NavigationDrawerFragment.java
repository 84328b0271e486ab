package com.calnolia.android.drawer;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.calnolia.android.MainLoggedInActivity;
import com.calnolia.android.R;
import com.calnolia.android.helpers.AppPrefs;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerFragment extends Fragment implements
		View.OnClickListener {

	/**
	 * Remember the position of the selected item.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	/**
	 * Per the design guidelines, you should show the drawer on launch until the
	 * user manually expands it.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	private NavigationDrawerCallbacks mCallbacks;

	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	private ActionBarDrawerToggle mDrawerToggle;

	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;

	/**
	 * Holds a button view id, not a list index. It is also what gets saved and passed to the
	 * callbacks.
	 */
	private int mCurrentSelectedPosition = 0;
	private boolean mFromSavedInstanceState;
	private boolean mUserLearnedDrawer;

	private boolean isDrawerLocked = false;
	private ActionBar actionBar;

	private LinearLayout navHolder;
	private Button btnDecks;
	private Button btnFollowing;
	private Button btnNotification;
	private Button btnPopular;
	private Button btnPorifle;
	private Button btnSearch;
	private Button btnSettings;
	private int colorSelected;

	private int colorNormal;

	public NavigationDrawerFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read in the flag indicating whether or not the user has demonstrated
		// awareness of the
		// drawer. See PREF_USER_LEARNED_DRAWER for details.
		mUserLearnedDrawer = AppPrefs.get().userDidLearnDrawer();

		mCurrentSelectedPosition = R.id.btn_menu_following;

		// Restores the selected id after re-creation and suppresses the first-launch auto-open in
		// setUp. At this point onCreateView has not run and navHolder is null, so the selectItem
		// below only notifies the callbacks, which onAttach has already set.
		if (savedInstanceState != null) {
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
			mFromSavedInstanceState = true;
		}

		// Select either the default item or the last selected item.
		selectItem(mCurrentSelectedPosition);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Indicate that this fragment would like to influence the set of
		// actions in the action bar.
		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.nav_drawer, container, false);

		navHolder = (LinearLayout) v.findViewById(R.id.nav_holder);
		btnDecks = (Button) v.findViewById(R.id.btn_menu_decks);
		btnFollowing = (Button) v.findViewById(R.id.btn_menu_following);
		btnNotification = (Button) v.findViewById(R.id.btn_menu_notification);
		btnPopular = (Button) v.findViewById(R.id.btn_menu_popular);
		btnPorifle = (Button) v.findViewById(R.id.btn_menu_profile);
		btnSearch = (Button) v.findViewById(R.id.btn_menu_search);
		btnSettings = (Button) v.findViewById(R.id.btn_menu_settings);

		btnFollowing.setOnClickListener(this);
		btnDecks.setOnClickListener(this);
		btnNotification.setOnClickListener(this);
		btnPopular.setOnClickListener(this);
		btnPorifle.setOnClickListener(this);
		btnSearch.setOnClickListener(this);
		btnSettings.setOnClickListener(this);

		colorSelected = getResources().getColor(R.color.menu_selected);
		colorNormal = getResources().getColor(R.color.menu_bg);

		return v;
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout != null
				&& mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	public void setIsTablet(boolean isTablet) {
		this.isDrawerLocked = isTablet;
	}

	/**
	 * Users of this fragment must call this method to set up the navigation
	 * drawer interactions.
	 *
	 * @param fragmentId   The android:id of this fragment in its activity's layout.
	 * @param drawerLayout The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout, boolean isTablet) {
		// Must run after onAttach, because actionBar is taken from the activity there and is used
		// below when not on a tablet.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		if (!isTablet) {
			// Ensure home button is presented
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the navigation drawer and the action bar app icon.
		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), /*
                                                                 * host Activity
																 */
                mDrawerLayout, /* DrawerLayout object */
                R.string.navigation_drawer_open, /*
                                                 * "open drawer" description for
												 * accessibility
												 */
                R.string.navigation_drawer_close /*
                                                 * "close drawer" description for
												 * accessibility
												 */
        ) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// Drawer callbacks can arrive after the fragment is detached, when getActivity()
				// would be null.
				if (!isAdded()) {
					return;
				}

				getActivity().invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}

				// Saved on the first open, so the drawer is no longer forced open on later
				// launches.
				if (!mUserLearnedDrawer) {
					mUserLearnedDrawer = true;
					AppPrefs.get().setUserLearnedDrawer(mUserLearnedDrawer);
				}

				getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}
		};

		// If the user hasn't 'learned' about the drawer, open it to introduce
		// them to the drawer,
		// per the navigation drawer design guidelines.
		if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
			// Opens the drawer only on a fresh start, never after a state restore.
			mDrawerLayout.openDrawer(mFragmentContainerView);
		}

		// Defer code dependent on restoration of previous instance state.
		mDrawerLayout.post(new Runnable() {
			// Posted so syncState runs after the DrawerLayout has restored its open or closed
			// state, keeping the toggle icon in step.
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});

		// On tablets the toggle never listens to the drawer. isDrawerLocked, set separately by
		// setIsTablet, must agree with isTablet.
		if (!isTablet)
			mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * The matching id gets the selected colour, the decks button is otherwise always black, and
	 * every other child gets the normal colour.
	 */
	public void setSelectedPosition(int id) {
		for (int i = 0; i < navHolder.getChildCount(); ++i) {
			View child = navHolder.getChildAt(i);
			if (child.getId() == id) {
				child.setBackgroundColor(colorSelected);
			} else if(child.getId() == R.id.btn_menu_decks) {
				child.setBackgroundColor(Color.BLACK);
			} else {
				child.setBackgroundColor(colorNormal);
			}
		}
	}

	private void selectItem(int position) {
		mCurrentSelectedPosition = position;
		// A locked drawer stays shown, so it is only closed when not locked.
		if (mDrawerLayout != null && !isDrawerLocked) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}

		// navHolder is null until onCreateView has run.
		if (navHolder != null) {
			setSelectedPosition(mCurrentSelectedPosition);
		}

		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(position);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The activity must be a MainLoggedInActivity, or this cast throws before the callbacks
		// check.
		actionBar = ((MainLoggedInActivity) activity).getSupportActionBar();

		try {
			mCallbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					"Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so a later selectItem does not call into a detached activity.
		mCallbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forward the new configuration the drawer toggle component.
		if (!isDrawerLocked) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While locked the toggle is not consulted, so the home item falls through to the default
		// handling.
		if (!isDrawerLocked && mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Per the navigation drawer design guidelines, updates the action bar to
	 * show the global app 'context', rather than just what's in the current
	 * screen.
	 */
	private void showGlobalContextActionBar() {
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setTitle(R.string.app_name);
	}

	/**
	 * Callbacks interface that all activities using this fragment must
	 * implement.
	 */
	public static interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationDrawerItemSelected(int position);
	}

	@Override
	public void onClick(View view) {
		// The clicked button's id is the selected position.
		selectItem(view.getId());
	}
}

/*
 * Builds the start screen: a toolbar, a tab pager filled by TabsAdapter, and a right-hand drawer
 * of categories whose clicks are applied to the TileFragment of the current tab. onCreate also
 * routes special launch intents (a notification link or a search trigger), requests a push token,
 * shows a one-time hint in the full version, arms the rating prompt and, when stale or absent,
 * fetches the subcategory-to-category mapping. NewHTTP returns that mapping through processFinish,
 * which keys it by call id and stores the JSON under "category_map". The drawer listener, jump and
 * onResume use the pager and adapters, so onCreate must build them first.
 */
package de.lorrilix.androidapp.activities;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.adapter.DrawerCategoryAdapter;
import de.lorrilix.androidapp.adapter.TabsAdapter;
import de.lorrilix.androidapp.data.SubCategoryItem;
import de.lorrilix.androidapp.fcm.FCMTools;
import de.lorrilix.androidapp.fragments.GenericDialog;
import de.lorrilix.androidapp.fragments.TileFragment;
import de.lorrilix.androidapp.interfaces.AsyncResponse;
import de.lorrilix.androidapp.net.NewHTTP;
import de.lorrilix.androidapp.tools.MuttiTools;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

@SuppressWarnings("deprecation")
public class MainActivity extends MasterActivity
		implements GenericDialog.OnGenericDialogListener, AsyncResponse {
	// these two ViewPagers will contain the category titles and tiles later on
	public TabsAdapter tabsAdapter;
	private ViewPager viewPager;
	private PagerTabStrip pagerTabStrip;

	// local variables
	private MuttiApplication app;
	private LinearLayout headerViewRight;
	/**
	 * Also handed to TabsAdapter; the drawer click listener passes it the chosen main and sub
	 * category ids.
	 */
	private DrawerCategoryAdapter categoryAdapter;
	public ListView drawerListRight;
	private SearchView searchView;
	private SharedPreferences prefs;
	private SharedPreferences sharedPrefFromSettings;
	/**
	 * Call id given to NewHTTP and compared in processFinish to recognise the mapping response.
	 */
	private static final int API_CALL_SUBCATEGORY_MAPPING = 100;
	/**
	 * Set after one short mapping response so only a single retry is made; cleared again once a
	 * response is stored.
	 */
	private boolean categoryMappingRetry = false;
	private ProgressDialog notificationLoadingDialog;

	private FirebaseAnalytics firebaseAnalytics;

	/**
	 * Lets the inner click listener and other callbacks reach the activity, where a plain this
	 * inside them would mean the inner object.
	 */
	private MainActivity thisActivity = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		// create lists, listeners and adapters
		sharedPrefFromSettings = PreferenceManager.getDefaultSharedPreferences(this);
		// Separate from the default preferences above; holds the flags, mapping JSON and timestamp
		// this class reads and writes.
		prefs = getSharedPreferences("fragmutti.prefs", MODE_PRIVATE);
		app = (MuttiApplication) getApplication();
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// get Intent from outside
		Intent calledFromOtherActivity = getIntent();

		// setup ActionBar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbarProgress = (ProgressBar) findViewById(R.id.toolbar_progressbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_logo_only_text);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		super.setupDrawer();

		if(MuttiTools.isLightVersionOfApp(this)){
			super.enableAds();
		}

		// create right header view
		headerViewRight = (LinearLayout) getLayoutInflater().inflate(R.layout.drawer_category_list_header,
				null);

		viewPager = (ViewPager) findViewById(R.id.pager);
		pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_tabs);

		drawerListRight = (ListView) findViewById(R.id.right_drawer);

		categoryAdapter = new DrawerCategoryAdapter(this);

		drawerListRight.setOnItemClickListener(new DrawerRightItemClickListener());

		// INFO:needed, otherwise heading does not display
		if (drawerListRight.getHeaderViewsCount() == 0)
			drawerListRight.addHeaderView(headerViewRight);

		// The header takes list position 0, so real entries start at 1, which the click listener
		// and jump both rely on.
		drawerListRight.setAdapter(categoryAdapter);

		// restore state
		int tab = calledFromOtherActivity.getIntExtra("toTab", 0);
		// Both extras default to 0; the jump below runs only when both are non-zero, so tab 2 with
		// category 0 leaves the pager untouched.
		int cat = calledFromOtherActivity.getIntExtra("toCategory", 0);

		// setup view pager with tabs adapter
		tabsAdapter = new TabsAdapter(this, viewPager, pagerTabStrip, headerViewRight, categoryAdapter);

		if ((tab != 0) && (cat != 0)) { // if Intent comes from outside this activity

			viewPager.setCurrentItem(tab);
			tabsAdapter.jumpToCategory(cat);
		}

		// Uses page index 0 here; onResume calls the same method with the pager's current item.
		tabsAdapter.changeColor(tabsAdapter.currentColor, 0);

		// Process incoming intents from external sources (intent filter ones, NOT regular app
		// start)
		String action = "";
		if (calledFromOtherActivity != null) {
			action = calledFromOtherActivity.getAction();
		}

		// getAction can return null, so it is checked before equals is called on it.
		if ((calledFromOtherActivity != null) && (action != null)
				&& action.equals("de.lorrilix.androidapp.push.url")) {
			// launched to open a link from a notification
			String url = "http://short-links.example/"
					+ calledFromOtherActivity.getStringExtra("de.lorrilix.androidapp.push.url.content");
			// The notification extra is appended as the path of a short-link URL and opened with a
			// generic view intent.
			Intent intentNotification = new Intent(Intent.ACTION_VIEW);
			intentNotification.setData(Uri.parse(url));

			// generate data for firebase
			Bundle firebaseBundle = new Bundle();
			firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_ID, url + "");
			firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Link opened via Notification");
			firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, firebaseBundle);

			// Switches only when some installed app can handle the URL; otherwise the start screen
			// simply stays.
			if (intentNotification.resolveActivity(getPackageManager()) != null) { // is there an app
																				// handling this
																				// Intent?
				MuttiTools.changeActivity(thisActivity, intentNotification);
			}

		} else if ((calledFromOtherActivity != null) && (action != null)
				&& action.equals("de.lorrilix.androidapp.triggersearch")) {
			// Opens the system search UI as if the user had pressed search.
			onSearchRequested();

		} else {
			// launched regularily as app
			Log.i("MUTTI", "No special startup type found.");
		}

		// Defaults to true, so the token is requested unless the flag was stored as false.
		if (prefs.getBoolean("gcm_active_user", true))
			// get gcm token
			FCMTools.getRegistrationToken(this);

		// check if user downloaded light version
		if (!MuttiTools.isLightVersionOfApp(this)) {
			// The flag is written right after show, so the hint appears on the first full-version
			// start even if dismissed without an answer, and never again.
			if (!prefs.getBoolean("pref_full_started_once", false)) { // show dialog only once
				GenericDialog dialog = new GenericDialog();
				Bundle args = new Bundle();
				args.putString("yesno.text",
						getResources().getString(R.string.full_hint));
				dialog.setArguments(args);
				dialog.show(getFragmentManager(), "generic_offline_dialog");
				prefs.edit().putBoolean("pref_full_started_once", true).apply(); // never show again
			}
		}

		// rate
		AppRate.with(this)//
				.setInstallDays(2)
				.setLaunchTimes(10)
				.setRemindInterval(7)
				.setShowLaterButton(true)
				.setOnClickButtonListener(new OnClickButtonListener() { // callback listener.

					@Override
					public void onClickButton(int which) {
					}
				})
				.setTitle(getResources().getString(R.string.rate_dialog_title_custom))
				.setMessage(getResources().getString(R.string.rate_dialog_message_custom)).monitor();

		// show rate dialog if launch times and interval from installation are met
		AppRate.showRateDialogIfMeetsConditions(this);

		// update category mapping if needed
		if (isUpdateNeeded() || prefs.getString("category_map", null) == null) {
			getCategoryMapping();
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d("MUTTI", "Pref BOUGHT: " + prefs.getBoolean("pref_bought", false));
		// Ads are enabled here only when the stored purchase flag is true and this is the light
		// build; onCreate already enabled them for every light build.
		if (prefs.getBoolean("pref_bought", false) && MuttiTools.isLightVersionOfApp(this)) {
			super.enableAds();
		}
		
		// Recolours for the page the pager shows now, which may differ from the 0 used in
		// onCreate.
		tabsAdapter.changeColor(tabsAdapter.currentColor,viewPager.getCurrentItem());

		// track analytics
		if (app != null) {
			super.trackScreen("Start screen");
		}
	}

	/**
	 * The timestamp is stored when the request is sent, not when the answer arrives, so
	 * isUpdateNeeded counts from the attempt; processFinish stores the body later.
	 */
	private void getCategoryMapping() {
		// for each subcategory get main category
		NewHTTP subCategoryMappingQuery = new NewHTTP(this);
		subCategoryMappingQuery.setDelegate(thisActivity).setCallId(API_CALL_SUBCATEGORY_MAPPING)
				.getAsync("https://www.tips-api.example/APIv2/SubCategoryToCategory");

		// save last update time
		prefs.edit().putLong("catergory_map_last_update", System.currentTimeMillis()).apply();
	}

	/**
	 * @brief returns true if never updated or if 3 days passed since last update
	 * @return a booleans if category mapping above update delta
	 */
	private boolean isUpdateNeeded() {
		Log.d("MUTTI", "Checking if an update is needed...");

		long currentTime = System.currentTimeMillis();
		long lastUpdate = prefs.getLong("catergory_map_last_update", 0);
		Log.d("MUTTI", "Last update: " + lastUpdate + ". (0 means never updated)");
		// 259200000 ms is 259200 s, i.e. 72 hours. A delta of 100000000 ms returns false, exactly
		// 259200000 also returns false because the test is inclusive, and a stored 0 skips the
		// test and returns true.
		if (lastUpdate != 0) {
			long delta = (currentTime - lastUpdate); // in milliseconds
			// INFO:abstand für mappings
			if (delta <= 259200000L) {
				Log.d("MUTTI", "No Update is needed (below update delta).");
				Log.d("MUTTI", delta / 1000 + " seconds since last update. Update every "
						+ "259200 seconds.");
				return false;

			}
		}

		Log.d("MUTTI", "Update is needed (above update delta).");
		return true;

	}

	/**
	 * Simulates a tap so the drawer listener does the work; position counts the header as 0, so 1
	 * is the first real entry, and getChildAt indexes the currently laid-out children.
	 */
	public void jump(int position) {
		 drawerListRight.performItemClick(drawerListRight.getChildAt(position), position,
				 drawerListRight.getItemIdAtPosition(position));
		
	}

	/**
	 * Empty override: any title set on the activity is ignored, in line with the toolbar title
	 * being hidden in onCreate.
	 */
	@Override
	public void setTitle(CharSequence title) {
	}

	@Override
	protected void onPause() {
		super.onPause();

		// searchView exists only after onCreateOptionsMenu found the search item; clearing and
		// collapsing it brings the screen back with an empty, closed search field.
		if (searchView != null) {
			// reset SearchView
			searchView.setQuery("", false);
			searchView.setIconified(true);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onGenericDialog(boolean result, Bundle args) {
		// Opens the light package's store listing; if no app handles the market scheme, the same
		// listing is opened as a web page.
		if (result) { // User clicked positive button
			try {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=de.lorrilix.androidapp.light")));
			} catch (ActivityNotFoundException ex) { // in case the Android Market is
														// not installed
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id=de.lorrilix.androidapp.light")));
			}
		}

	}

	private class DrawerRightItemClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {

			// get selected item
			SubCategoryItem selectedItem = (SubCategoryItem) parent.getItemAtPosition(position);

			int pager = viewPager.getCurrentItem();
			// Fetches the fragment for the current pager page from the tabs adapter, passing the
			// drawer list as container.
			TileFragment tile = (TileFragment) tabsAdapter.instantiateItem(parent, pager);

			if ((tile != null) && (position > 0) && (selectedItem != null)) { // position 0 is
																				// the list header
				if (selectedItem.isHomeItem) {
					// Home items reorder the current fragment: id 1 loads "AllTips", id 2
					// "AllBestTips"; any other home id leaves the fragment alone but still updates
					// the adapter, closes the drawer and is tracked.
					if (selectedItem.sub_categories_id == 1) { // most recent
						tile.reorderHome("AllTips");
					}
					if (selectedItem.sub_categories_id == 2) { // best
						tile.reorderHome("AllBestTips");
					}
				} else {
					Log.d("MUTTI", "ParentId: " + selectedItem.parent_id);
					Log.d("MUTTI", "sub_categories_id: " + selectedItem.sub_categories_id);
					Log.d("MUTTI", "Count: " + selectedItem.num_tips);
					tile.changeCategory(selectedItem);
				}
				categoryAdapter.setSubcategoryId(selectedItem.mainCategoryId,
						selectedItem.sub_categories_id);
				drawerLayout.closeDrawer(drawerListRight);
				thisActivity.trackEvent("Category Filter", selectedItem.sub_categories_name);

			} else {
				// Also reached for the header at position 0 or a null item, not only for a missing
				// fragment.
				Log.d("MUTTI", "Fragment is null");
			}

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.tab_menu, menu);

		SearchManager searchManager = (SearchManager) (thisActivity.getSystemService(Context.SEARCH_SERVICE));
		MenuItem item = menu.findItem(R.id.action_search);

		// Cleared first so a menu without the search item leaves it null rather than pointing at
		// an older view.
		searchView = null;
		if (item != null)
			searchView = (SearchView) item.getActionView();
		if (searchView != null)
			searchView.setSearchableInfo(searchManager.getSearchableInfo(thisActivity.getComponentName()));

		// The icon is drawn at alpha 128 of 255, half opacity, after mutate so other users of the
		// same drawable resource keep full opacity.
		Drawable menuPopupIcon = menu.findItem(R.id.tab_sidemenu).getIcon();

		// mutate it so changes we make to
		// this drawable don't affect other
		// drawables
		if (menuPopupIcon != null) {

			menuPopupIcon.mutate();

			// now we can change the alpha
			// without affecting other
			// drawables that use this
			// drawable resource
			menuPopupIcon.setAlpha(128); // disabled
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Any other item, including home/up, goes to the superclass handler.
		if (id == R.id.tab_sidemenu) {
			// open the right category drawer
			drawerLayout.openDrawer(Gravity.RIGHT);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void processFinish(String response, int ID, int page) {
		if (ID == API_CALL_SUBCATEGORY_MAPPING) {
			Log.d("MUTTI", "Got /SubCategoryToCategory call, saving data to shared prefs. (size of json: "
					+ response.length() + " chars)");
			// A body of 50 chars or fewer triggers one new request: a 50-char answer on the first
			// try retries, but on the retry even a 10-char body is stored because the flag is set;
			// 51 chars or more is stored at once.
			if (!(response.length() > 50) && !categoryMappingRetry) {
				// response too short, retry once
				categoryMappingRetry = true;
				getCategoryMapping();
			} else {
				prefs.edit().putString("category_map", response).apply();
				categoryMappingRetry = false;
			}
		}
	}
}

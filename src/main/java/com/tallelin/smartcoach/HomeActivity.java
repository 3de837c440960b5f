/*
 * Drives the home screen: it lists saved matches, filters them by team, category and sub-category,
 * and downloads matches from the server one request after another. onCreate takes the menu, custom
 * actions, positions, match store and user name from the FullDataBundle singleton, builds the two
 * fragments and the spinners, and asks for the server match list. The list reply fills
 * matchesToGet and initalSize. getNextMatch then takes one uid per request, and each reply goes
 * through getNextMatchResponse, which calls getNextMatch again until the queue is empty. A
 * clicked, up-to-date match becomes currentMatch, which the analysis and stats buttons read; menu
 * entry choices are kept per user in a JSON file.
 */
package com.tallelin.smartcoach;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.tallelin.smartcoach.datatypes.CustomAction;
import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.Match;
import com.tallelin.smartcoach.datatypes.MatchInfo;
import com.tallelin.smartcoach.datatypes.MenuEntry;
import com.tallelin.smartcoach.datatypes.Position;
import com.tallelin.smartcoach.datatypes.SavedMatch;
import com.tallelin.smartcoach.datatypes.UserProfile;
import com.tallelin.smartcoach.fragments.home.MatchInfoFragment;
import com.tallelin.smartcoach.fragments.home.MatchInfoListFragment;
import com.tallelin.smartcoach.rpc.Api;
import com.tallelin.smartcoach.rpc.MatchStore;
import com.tallelin.smartcoach.rpc.ServerResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the list fragment's callback interface, so savedMatchClicked and deleteSavedMatch are
 * called from that fragment when a row is tapped or removed.
 */
public class HomeActivity extends Activity implements MatchInfoListFragment.MatchInfoListFragInterface {

	/**
	 * Name of the per-user file, stored under the external files directory in a folder named after
	 * userName, that holds the uid and isDefault flag of each menu entry.
	 */
	public static final String USER_DEFINED_MENU_CACHE = "user_defined_menu.cache";
	/**
	 * Keys for intent extras; doAnalysis and newMatch put IS_NEW_MATCH, HOME_SCORE and AWAY_SCORE
	 * on the intent that starts NewMatchActivity.
	 */
	public static final String MATCH_UID = "com.tallelin.smartcoach.MATCH_UID";
	public static final String IS_NEW_MATCH = "com.tallelin.smartcoach.IS_NEW_MATCH";
	public static final String FIELD_ACTIONS = "com.tallelin.smartcoach.FIELD_ACTIONS";
	public static final String HOME_SCORE = "com.tallelin.smartcoach.HOME_SCORE";
	public static final String AWAY_SCORE = "com.tallelin.smartcoach.AWAY_SCORE";

	/**
	 * Created in onCreate and used by the filters, the download replies and onResume, so none of
	 * those may run before onCreate has set it.
	 */
	MatchInfoListFragment matchInfoListFrag;

	/**
	 * Full menu from the bundle; it is also passed to match parsing and loading.
	 */
	private ArrayList<MenuEntry> menu;
	/**
	 * Snapshot of userDefinedMenu taken when the selection dialog opens; Cancel restores it, OK
	 * sets it to null.
	 */
	private ArrayList<MenuEntry> tempMenu;
	/**
	 * Holds its own MenuEntry objects, built with the copy constructor from menu, so the isDefault
	 * flags toggled in the dialog live on these objects and not on the ones in menu.
	 */
	private ArrayList<MenuEntry> userDefinedMenu;

	/**
	 * Queue of match uids still to download. It stays null until the first match list reply, and
	 * savedMatchClicked queues nothing while it is null.
	 */
	private ArrayList<String> matchesToGet;

	private ArrayList<Position> positions;
	private ArrayList<CustomAction> customActions;

	private MatchStore matchStore;
	/**
	 * Total used for the progress bar; set from the queue size when the list arrives and raised by
	 * one for each match queued from a click.
	 */
	private int initalSize;

	String userName;

	ProgressBar getMatchProgress;
	TextView getMatchProgressLabel;

	/**
	 * Hold the text shown in each spinner; the "all" strings mean that filter is off.
	 */
	String selectedTeam, selectedCategory, selectedSubCategory;

	/**
	 * Set only when a clicked match loads without error and needs no update; while it is null the
	 * analysis and stats buttons do nothing.
	 */
	private MatchInfo currentMatch;

	protected DrawerLayout drawerLayout;
	protected ActionBarDrawerToggle drawerToggle;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_view);

		// Load profile from activity.
		Intent intent = getIntent();
		// The profile must be on the intent, because its name is read a few lines below without a
		// null check.
		UserProfile profile = intent.getParcelableExtra(LoginActivity.PROFILE);

		// Set up full menu and user defined menu.
		menu = FullDataBundle.getInstance().getFullMenu();
		// If the bundle has no full menu, userDefinedMenu stays an empty list, so the dialog and
		// the cache load simply see no entries.
		userDefinedMenu = new ArrayList<MenuEntry>();
		if (menu != null) {
			for (MenuEntry toCopy : menu) {
				userDefinedMenu.add(new MenuEntry(toCopy));
			}
		}
		customActions = FullDataBundle.getInstance().getCustomActions();
		positions = FullDataBundle.getInstance().getPositions();
		matchStore = FullDataBundle.getInstance().getMatchStore();
		userName = FullDataBundle.getInstance().getUserName();

		// set name
		TextView profileName = (TextView) findViewById(R.id.profile_name);
		profileName.setText(profile.getName());

		// Setup Dynamic Grid loving fragment
		FragmentManager fragManager = getFragmentManager();
		FragmentTransaction transaction = fragManager.beginTransaction();
		matchInfoListFrag = new MatchInfoListFragment();
		Bundle matchInfoBundle = new Bundle();
		// With no store in the bundle, the list fragment starts empty and a new MatchStore is made
		// for the user, so matchStore is never null after this point; the spinners and downloads
		// rely on that.
		if (matchStore == null) {
			// set matches
			matchInfoBundle.putParcelableArrayList(LoginActivity.MATCH_LIST,
					new ArrayList<SavedMatch>());
			matchStore = new MatchStore(FullDataBundle.getInstance()
					.getUserName());
		} else {
			matchInfoBundle.putParcelableArrayList(LoginActivity.MATCH_LIST,
					matchStore.getCurrentSavedMatches());
		}
		matchInfoListFrag.setArguments(matchInfoBundle);
		// Both fragments are added in the same transaction and committed together.
		transaction.add(R.id.home_match_grid, matchInfoListFrag);

		// setup match info fragment
		MatchInfoFragment matchInfoFrag = new MatchInfoFragment();
		transaction.add(R.id.match_info, matchInfoFrag);

		transaction.commit();

		// Filters start at their "all" values, which applyFilters turns into null arguments.
		selectedTeam = getString(R.string.filter_all_teams);
		selectedCategory = getString(R.string.filter_all_categories);
		selectedSubCategory = getString(R.string.filter_all_sub_categories);
		// The spinners are built from the store's current lists; matchListResponse and
		// getNextMatch rebuild them once server data has arrived.
		updateTeamSpinner();
		updateMainCategorySpinner();

		getMatchProgress = (ProgressBar) findViewById(R.id.get_match_progress);
		// Progress starts at zero; getNextMatch sets it as each download begins.
		getMatchProgress.setProgress(0);
		getMatchProgressLabel = (TextView) findViewById(R.id.get_match_progress_label);

		// Kick off match get from server.
		getMatchesFromServer();

		// When the store reports tainted matches, a notice dialog is shown; both of its buttons
		// only dismiss it.
		if (matchStore.hasTaintedMatches()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.matches_download_title);
			builder.setMessage(R.string.matches_download_message);
			builder.setNegativeButton(R.string.generic_cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					});
			builder.setPositiveButton(R.string.generic_ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.show();
		}

		// Needs userName and the copied userDefinedMenu set above, because it applies the saved
		// flags onto those entries.
		loadUserDefinedMenu();

		// //////////////////////////
		// Setup Navigation Drawer //
		// //////////////////////////

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// The drawer toggle drives the action bar home icon; the overridden open and close
		// handlers only call the superclass.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
				R.drawable.ic_navigation_drawer,
				R.string.live_menu_open_drawer, R.string.live_menu_close_drawer) {
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}

		};

		// syncState is posted so that it runs after the drawer layout is attached and laid out.
		drawerLayout.post(new Runnable() {

			@Override
			public void run() {
				drawerToggle.syncState();

			}
		});

		drawerLayout.setDrawerListener(drawerToggle);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		// The drawer menu layout is inflated without a parent and then added into the left drawer
		// container.
		LinearLayout leftDrawer = (LinearLayout) findViewById(R.id.left_drawer);
		LinearLayout menuLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.home_drawer_menu, null);
		leftDrawer.addView(menuLayout);

		// Check if this is the first run
		SharedPreferences settings = getSharedPreferences(
				SmartCoachActivity.SETTINGS, 0);
		// The first-run flag defaults to true, so the cache dialog appears until one of the
		// buttons that clears it is used.
		Boolean isFirstRun = settings.getBoolean(SmartCoachActivity.FIRST_RUN,
				true);
		if (isFirstRun) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// OK and Ignore both store FIRST_RUN as false; Open Settings does not, so the dialog
			// comes back on the next start.
			builder.setPositiveButton(R.string.clear_cache_ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface,
								int i) {
							SharedPreferences settings = getSharedPreferences(
									SmartCoachActivity.SETTINGS, 0);
							SharedPreferences.Editor editor = settings.edit();
							editor.putBoolean(SmartCoachActivity.FIRST_RUN,
									false);
							editor.commit();
						}

					});
			builder.setNeutralButton(R.string.clear_cache_open_settings,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface,
								int i) {
							// Show the settings applications screen.
							Intent intent = new Intent(
									Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							// A package URI on this action opens the system app details screen for
							// this application.
							intent.setData(Uri
									.parse("package:com.tallelin.smartcoach"));
							startActivity(intent);
						}

					});
			builder.setNegativeButton(R.string.clear_cache_ignore,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface,
								int i) {
							SharedPreferences settings = getSharedPreferences(
									SmartCoachActivity.SETTINGS, 0);
							SharedPreferences.Editor editor = settings.edit();
							editor.putBoolean(SmartCoachActivity.FIRST_RUN,
									false);
							editor.commit();

						}

					});
			builder.setMessage(R.string.clear_cache_message);
			builder.show();

		}

	} // end of oncreate method.

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Lets the drawer toggle handle taps on the action bar home icon before the default
		// handling.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Keeps the toggle's icon state in step after a configuration change such as rotation.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Sorts the team names, then puts the "all" entry at index 0; onResume relies on index 0 being
	 * "all" when it resets the filter.
	 */
	public void updateTeamSpinner() {
		ArrayList<String> teamNameList = matchStore.getTeamNameList();
		Collections.sort(teamNameList);

		// add All
		teamNameList.add(0, getString(R.string.filter_all_teams));

		Spinner teamSpinner = (Spinner) findViewById(R.id.match_filter_team);
		ArrayAdapter<String> teamNameAdapter = new ArrayAdapter<String>(this,
				R.layout.filter_spinner, teamNameList);
		teamNameAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		teamSpinner.setAdapter(teamNameAdapter);
		teamSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View theView,
					int pos, long id) {
				// Any team choice reruns the filter with the current category and sub-category.
				selectedTeam = (String) parent.getItemAtPosition(pos);
				applyFilters();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	public void updateMainCategorySpinner() {
		// Unlike team names, categories are shown in the order the store returns them.
		ArrayList<String> mainCategoryList = matchStore.getMainCategoryList();
		// Add All
		mainCategoryList.add(0, getString(R.string.filter_all_categories));

		Spinner mainCategorySpinner = (Spinner) findViewById(R.id.match_filter_category);
		ArrayAdapter<String> mainCategoryAdapter = new ArrayAdapter<String>(
				this, R.layout.filter_spinner, mainCategoryList);
		mainCategoryAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mainCategorySpinner.setAdapter(mainCategoryAdapter);
		mainCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View theView,
					int pos, long id) {
				selectedCategory = (String) parent.getItemAtPosition(pos);
				// Changing the category rebuilds the sub-category spinner from that category's
				// list before filtering, so the sub-category list always matches the chosen
				// category.
				updateSubCategorySpinner(selectedCategory);
				applyFilters();

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Rebuilds the sub-category spinner for the given category with an "all" entry at index 0.
	 */
	public void updateSubCategorySpinner(String category) {
		// get possible categories.
		ArrayList<String> subCategories = matchStore
				.getSubCategoryList(category);
		subCategories.add(0, getString(R.string.filter_all_sub_categories));

		// get spinner a adapt it!
		Spinner subCategorySpinner = (Spinner) findViewById(R.id.match_filter_subcategory);
		ArrayAdapter<String> subCategoryAdapter = new ArrayAdapter<String>(
				this, R.layout.filter_spinner, subCategories);
		subCategoryAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		subCategorySpinner.setAdapter(subCategoryAdapter);
		subCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View theView,
					int pos, long id) {
				selectedSubCategory = (String) parent.getItemAtPosition(pos);
				applyFilters();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	/**
	 * Turns each "all" selection into null before calling the store. For example, team "Lions"
	 * with all categories and all sub-categories becomes getFilteredMatches("Lions", null, null),
	 * and the result replaces the list in the fragment.
	 */
	public void applyFilters() {

		String team = null;
		String category = null;
		String subCategory = null;

		if (!selectedTeam.equals(getString(R.string.filter_all_teams))) {
			team = selectedTeam;
		}
		if (!selectedCategory.equals(getString(R.string.filter_all_categories))) {
			category = selectedCategory;
		}
		if (!selectedSubCategory
				.equals(getString(R.string.filter_all_sub_categories))) {
			subCategory = selectedSubCategory;
		}

		ArrayList<SavedMatch> filteredMatches = matchStore.getFilteredMatches(
				team, category, subCategory);
		matchInfoListFrag.setMatches(filteredMatches);
	}

	protected void getNextMatch(ArrayList<String> matchesToGet) {
		// An empty queue ends the download run: the store is saved, the progress views are hidden
		// and the team spinner is rebuilt to take in any new teams.
		if (matchesToGet.size() == 0) {

			// Save match list locally.
			matchStore.saveToDevice(getApplicationContext());
			getMatchProgress.setVisibility(View.INVISIBLE);
			getMatchProgressLabel.setVisibility(View.INVISIBLE);
			TextView getMatchProgressString = (TextView) findViewById(R.id.get_match_progress_string);
			getMatchProgressString.setVisibility(View.INVISIBLE);
			// refresh filters
			updateTeamSpinner();
		} else {
			// save matchstore
			matchStore.saveToDevice(getApplicationContext());
			// get next matches
			final String matchUid = matchesToGet.remove(0);

			// Update progress bar.
			int done = initalSize - matchesToGet.size();
			// Progress is the share of uids already taken off the queue. With initalSize 4, taking
			// the first uid leaves 3, so done is 1, progress is 25 and the label reads "1 / 4".
			int progress;
			// Guards the division when initalSize is zero.
			if (initalSize == 0) {
				progress = 0;
			} else {
				progress = done * 100 / initalSize;
			}

			getMatchProgress.setProgress(progress);
			getMatchProgressLabel.setText(done + " / " + initalSize);

			// The handler is created on the thread that calls getNextMatch, and the reply is
			// handed over in msg.obj with the uid captured here, so getNextMatchResponse knows
			// which match it belongs to.
			Handler.Callback matchCallback = new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {
					ServerResponse response = (ServerResponse) msg.obj;
					getNextMatchResponse(response, matchUid);
					return false;
				}

			};
			Handler matchHandler = new Handler(matchCallback);

			Api api = new Api();
			api.getMatch(matchUid, matchHandler);
		}
	}

	/**
	 * Handles each of three outcomes: a null response is treated as a network failure, an
	 * unsuccessful one shows the server message, and a successful one is parsed and stored. Each
	 * path refreshes that match's row and calls getNextMatch, so one failure does not stop the
	 * rest of the queue.
	 */
	public void getNextMatchResponse(ServerResponse response, String matchUid) {
		if (response == null) {
			// Problem with network connection.
			matchStore.updateMatchInStoreWithError(getApplicationContext(),
					matchUid);
			matchInfoListFrag.updateMatch(matchStore.getSavedMatch(matchUid));
			// Continues with the matchesToGet field, which is the same list that getNextMatch
			// takes items from.
			getNextMatch(matchesToGet);
		} else if (!response.getSuccess()) {
			// Server error.
			Toast.makeText(getApplicationContext(), response.getMessage(),
					Toast.LENGTH_LONG).show();
			matchStore.updateMatchInStoreWithError(getApplicationContext(),
					matchUid);
			matchInfoListFrag.updateMatch(matchStore.getSavedMatch(matchUid));
			getNextMatch(matchesToGet);
		} else {
			// Parsing uses the current positions, full menu and custom actions, so those must
			// already be loaded.
			Match match = Api.parseMatch(positions, menu, customActions,
					response, this);
			matchStore.updateMatchInStore(this, match, response);
			matchInfoListFrag.updateMatch(matchStore.getSavedMatch(match
					.getUid()));
			getNextMatch(matchesToGet);
		}
	}

	@Override
	public void savedMatchClicked(SavedMatch savedMatch) {

		// Load match on stats button.
		Match match = savedMatch.getMatchUsingCache(this, userName, positions,
				menu, customActions);

		// No match even though a cache file exists means the file could not be read into a match,
		// so the row is marked as an error.
		if (match == null && savedMatch.hasCacheFile(this)) {
			// Something is wrong with the cachefile...
			savedMatch.setError(true);
			matchInfoListFrag.updateMatch(savedMatch);
		}

		// Only a match that is up to date, has no error and was loaded becomes the current match;
		// anything else is queued for download in the else branch.
		if (!savedMatch.needsUpdate() && !savedMatch.getError()
				&& match != null) {

			// Whether the match already has field actions decides between "start game" with the
			// stats button hidden and "continue game" with stats shown.
			Boolean hasActions = match.getFieldActions().size() > 0;

			// Uid and team names come from the loaded match, while the goals come from the saved
			// match record.
			MatchInfo matchInfo = new MatchInfo();
			matchInfo.setUid(match.getUid());
			matchInfo.setHomeTeam(match.getHomeTeam().getName());
			matchInfo.setAwayTeam(match.getAwayTeam().getName());
			matchInfo.setGoalsHome(savedMatch.getGoalsHome());
			matchInfo.setGoalsAway(savedMatch.getGoalsAway());
			currentMatch = matchInfo;

			MatchInfoFragment matchInfoFrag = (MatchInfoFragment) getFragmentManager()
					.findFragmentById(R.id.match_info);
			// The match info fragment is looked up by container id and is updated only if it is
			// found.
			if (matchInfoFrag != null) {
				matchInfoFrag.setMatchInfo(match);
			}

			Button statsBtn = (Button) findViewById(R.id.stats);
			Button analBtn = (Button) findViewById(R.id.analysis);
			if (!hasActions) {
				statsBtn.setVisibility(View.GONE);
				analBtn.setText(R.string.start_game);
			} else {
				statsBtn.setVisibility(View.VISIBLE);
				analBtn.setText(R.string.continue_game);
			}
			analBtn.setVisibility(View.VISIBLE);
		} else {
			// start downloading it.
			if (matchesToGet != null) {
				String uid = savedMatch.getMatchUid();
				if (matchesToGet.size() == 0) {
					matchesToGet.add(uid);
				} else {
					// Put first, so the clicked match is fetched next and the queued ones still follow.
					matchesToGet.add(0, uid);
				}
				// A size of 1 means the queue was empty before this click, so no download chain is
				// running and one is started here; a longer queue is picked up by the chain
				// already running.
				if (matchesToGet.size() == 1) {
					getMatchProgress.setVisibility(View.VISIBLE);
					getMatchProgressLabel.setVisibility(View.VISIBLE);
					TextView getMatchProgressString = (TextView) findViewById(R.id.get_match_progress_string);
					getMatchProgressString.setVisibility(View.VISIBLE);

					getNextMatch(matchesToGet);
				}
				// Raising the total keeps "done / total" correct when a clicked match joins the
				// run.
				initalSize++;
			}
		}
	}

	@Override
	public void deleteSavedMatch(SavedMatch match) {
		// Removal is handed to the store, which receives this activity as the context.
		matchStore.deleteSavedMatch(this, match);
	}

	/**
	 * Reloads the full match from the store and passes it to NewMatchActivity through the
	 * FullDataBundle singleton instead of the intent; onResume clears it again. The scores come
	 * from the saved match record.
	 */
	public void doAnalysis(View v) {
		if (currentMatch != null) {
			Match match = matchStore.getMatch(this, currentMatch.getUid(),
					positions, menu, customActions);
			FullDataBundle.getInstance().setMatch(match);

			Intent intent = new Intent(this, NewMatchActivity.class);
			intent.putExtra(IS_NEW_MATCH, false);
			intent.putExtra(HOME_SCORE, currentMatch.getGoalsHome());
			intent.putExtra(AWAY_SCORE, currentMatch.getGoalsAway());
			startActivity(intent);
		}
	}

	/**
	 * Passes the loaded match through the bundle as well, sets the bundle's user-defined menu to
	 * the full menu, and puts the two team objects on the intent as extras.
	 */
	public void doStats(View v) {
		if (currentMatch != null) {
			Match match = null;
			match = matchStore.getMatch(this, currentMatch.getUid(), positions,
					menu, customActions);

			FullDataBundle.getInstance().setMatch(match);

			Intent intent = new Intent(this, StatsActvity.class);
			FullDataBundle.getInstance().setUserDefinedMenu(menu);
			intent.putExtra("com.tallelin.smartcoach.HOME_TEAM", match.getHomeTeam());
			intent.putExtra("com.tallelin.smartcoach.AWAY_TEAM", match.getAwayTeam());
			startActivity(intent);
		}

	}

	/**
	 * Starts a new match with both scores at zero and no match placed in the bundle.
	 */
	public void newMatch(View v) {
		Intent intent = new Intent(this, NewMatchActivity.class);
		intent.putExtra(IS_NEW_MATCH, true);
		intent.putExtra(HOME_SCORE, 0);
		intent.putExtra(AWAY_SCORE, 0);
		startActivity(intent);
	}

	public void showEntrySelection(View v) {
		// Copies are taken before the dialog opens, because the checkbox handler below changes the
		// entries of userDefinedMenu directly.
		tempMenu = new ArrayList<MenuEntry>();

		for (MenuEntry toCopy : userDefinedMenu) {
			tempMenu.add(new MenuEntry(toCopy));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_menu_entry_title);

		ArrayList<String> itemNames = new ArrayList<String>();
		ArrayList<Boolean> itemChecked = new ArrayList<Boolean>();

		for (MenuEntry entry : userDefinedMenu) {
			itemNames.add(entry.getLongLabel());
			itemChecked.add(entry.getIsDefault());
		}

		// The dialog needs plain arrays; ArrayUtils.toPrimitive turns the Boolean array into the
		// boolean array that setMultiChoiceItems takes.
		String[] itemNameArray = new String[itemNames.size()];
		itemNameArray = itemNames.toArray(itemNameArray);

		Boolean[] itemCheckedArray = new Boolean[itemChecked.size()];
		itemCheckedArray = itemChecked.toArray(itemCheckedArray);

		boolean[] primitiveArray = ArrayUtils.toPrimitive(itemCheckedArray);

		builder.setMultiChoiceItems(itemNameArray, primitiveArray,
				new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						// The index matches userDefinedMenu because the names and checked flags
						// were built from it in the same order.
						MenuEntry theEntry = userDefinedMenu.get(which);
						theEntry.setIsDefault(isChecked);
					}
				});
		builder.setPositiveButton(R.string.generic_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Set temp menu to null so we know it is definitely
						// saved.
						tempMenu = null;
						// Saves the flags to the cache file first, then hands only the checked
						// entries to the bundle and writes them as gzipped JSON for the user.
						saveUserDefinedMenu();
						// The live grid is the chosen entries, loaded at login from Api.USER_DEFINED_MENU.
						ArrayList<MenuEntry> finalMenu = getFinalMenu();
						FullDataBundle.getInstance().setUserDefinedMenu(finalMenu);
						Api.saveFileAsGzip(getApplicationContext(), userName, Api.USER_DEFINED_MENU, new Gson().toJson(finalMenu));

					}
				});
		builder.setNegativeButton(R.string.generic_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel puts back the snapshot taken when the dialog opened, which undoes
						// any toggles made in it.
						userDefinedMenu = tempMenu;
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Keeps only the entries marked isDefault, in their menu order. For example, [A true, B false,
	 * C true] gives [A, C].
	 */
	protected ArrayList<MenuEntry> getFinalMenu() {
		// Make sure we put entries in the correct place.
		ArrayList<MenuEntry> finalMenu = new ArrayList<MenuEntry>();
		for (MenuEntry entry : userDefinedMenu) {
			if (entry.getIsDefault()) {
				finalMenu.add(entry);
			}
		}
		return finalMenu;
	}

	public void showTactical(View v) {
		Intent intent = new Intent(this, TacticalActivity.class);
		// Reorder to front brings an existing tactical screen forward rather than stacking a new
		// one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	/**
	 * Save user defined menu to cache file, on the format:
	 * 
	 * { "uid": "1234-abcd", "isDefault" : true} ...
	 */
	protected void saveUserDefinedMenu() {
		try {
			JSONArray menuToSave = new JSONArray();
			for (MenuEntry entry : userDefinedMenu) {
				JSONObject entryJson = new JSONObject();
				entryJson.put("uid", entry.getUid());
				entryJson.put("isDefault", entry.getIsDefault());
				menuToSave.put(entryJson);
			}

			// A missing user folder or any other write failure raises an exception that is caught
			// and printed, so the choices then stay in memory only.
			File userMenuCacheFile = new File(getExternalFilesDir(null), "/"
					+ userName + "/" + USER_DEFINED_MENU_CACHE);
			FileOutputStream fos = new FileOutputStream(userMenuCacheFile);
			fos.write(menuToSave.toString().getBytes());
			fos.close();

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * load user defined menu
	 */
	protected void loadUserDefinedMenu() {
		try {

			File userMenuCacheFile = new File(getExternalFilesDir(null), "/"
					+ userName + "/" + USER_DEFINED_MENU_CACHE);
			FileInputStream fis = new FileInputStream(userMenuCacheFile);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				builder.append(line);
			}
			// Entries are indexed by uid so each saved record can find its entry directly.
			HashMap<String, MenuEntry> indexedMenu = new HashMap<String, MenuEntry>();
			for (MenuEntry entry : userDefinedMenu) {
				indexedMenu.put(entry.getUid(), entry);
			}
			String savedMenuJson = builder.toString();
			// The file is read line by line and joined without line breaks, which is enough for
			// JSON.
			JSONArray menuToLoad = new JSONArray(savedMenuJson);
			int len = menuToLoad.length();
			for (int i = 0; i < len; i++) {
				JSONObject entry = (JSONObject) menuToLoad.get(i);
				String uid = entry.getString("uid");
				Boolean isDefault = entry.getBoolean("isDefault");

				// An entry no longer in the menu is skipped.
				if (indexedMenu.containsKey(uid))
					indexedMenu.get(uid).setIsDefault(isDefault);
			}
			// The stream is closed here only when loading succeeds.
			fis.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reload matches button action handler
	 * 
	 * @param v
	 */
	public void reloadMatches(View v) {
		getMatchesFromServer();

		Api api = new Api();

		Handler.Callback customActionsCallback = new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				ServerResponse response = (ServerResponse) msg.obj;
				customActionsResponse(response);
				return false;
			}
		};

		Handler customActionsHandler = new Handler(customActionsCallback);

		api.getCustomActions(Api.CUSTOM_ACTIONS_LIVE, customActionsHandler);

	}

	/**
	 * A null response shows a short message, a JSON parse error code shows the raw response, and
	 * otherwise the parsed actions replace the current ones in this activity and in the bundle. A
	 * null parse result keeps the old actions.
	 */
	private void customActionsResponse(ServerResponse response) {
		if (response == null) {
			Toast.makeText(getApplicationContext(), R.string.response_null,
					Toast.LENGTH_SHORT).show();
		} else if (response.getCode() == Api.JSON_PARSE_ERROR) {
			showJsonErrorAlert(response);

		} else {
			ArrayList<CustomAction> parsed = Api.parseCustomActionsResponse(response,
					getApplicationContext(), userName);
			if (parsed != null) {
				customActions = parsed;
				FullDataBundle.getInstance().setCustomActions(customActions);

			}
		}
	}

	/**
	 * get all matches from server and kick off processing of all non
	 * 'up to date' matches.
	 * 
	 */
	protected void getMatchesFromServer() {
		Api api = new Api();

		Handler.Callback matchListCallback = new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				ServerResponse response = (ServerResponse) msg.obj;
				matchListResponse(response);
				return false;
			}
		};
		Handler matchListHandler = new Handler(matchListCallback);

		api.getMatchList(matchListHandler);
	}

	/**
	 * With no response or no parsable list, the progress views are hidden and nothing else
	 * changes.
	 */
	private void matchListResponse(ServerResponse response) {
		if (response == null) {
			getMatchProgress.setVisibility(View.INVISIBLE);
			getMatchProgressLabel.setVisibility(View.INVISIBLE);
			TextView getMatchProgressString = (TextView) findViewById(R.id.get_match_progress_string);
			getMatchProgressString.setVisibility(View.INVISIBLE);
		} else if (response.getCode() == Api.JSON_PARSE_ERROR) {
			showJsonErrorAlert(response);

		} else {
			ArrayList<MatchInfo> matches = Api.parseMatchList(response,
					getApplicationContext());

			if (matches == null) {
				getMatchProgress.setVisibility(View.INVISIBLE);
				getMatchProgressLabel.setVisibility(View.INVISIBLE);
				TextView getMatchProgressString = (TextView) findViewById(R.id.get_match_progress_string);
				getMatchProgressString.setVisibility(View.INVISIBLE);
			} else {

				// The server list is merged into the store, and the list fragment shows the merged
				// result before any download starts.
				matchStore.updateServerMatchList(matches); // Updated saved
															// matches
				matchInfoListFrag.setMatches(matchStore
						.getCurrentSavedMatches());

				// The queue is replaced with the store's out-of-date matches and initalSize is
				// reset, so progress restarts from "0 / total".
				matchesToGet = matchStore.getNotUpToDateMatches();
				initalSize = matchesToGet.size();

				// Update progress bar.
				getMatchProgressLabel.setText("0" + " / " + initalSize);
				if (matchesToGet.size() > 0) {
					getMatchProgress.setVisibility(View.VISIBLE);
					getMatchProgressLabel.setVisibility(View.VISIBLE);
					TextView getMatchProgressString = (TextView) findViewById(R.id.get_match_progress_string);
					getMatchProgressString.setVisibility(View.VISIBLE);

				} else {
					Toast.makeText(this, R.string.no_new_matches,
							Toast.LENGTH_SHORT).show();
				}

				// Called even when the queue is empty; that case saves the store, hides the
				// progress views and rebuilds the team spinner.
				getNextMatch(matchesToGet);

				// Both spinners are rebuilt so new teams and categories from the server can be
				// chosen.
				updateTeamSpinner();
				updateMainCategorySpinner();
			}
		}
	}

	/**
	 * The alert title is the response message and its body is the raw response text.
	 */
	protected void showJsonErrorAlert(ServerResponse response) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(response.getMessage());
		builder.setMessage(response.getResponse());
		builder.setPositiveButton("OK", null);
		builder.show();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each time the screen comes back, highlights are cleared and the list is reloaded from
		// the store.
		matchInfoListFrag.clearHighlights();

		// Set match list
		if (matchStore != null) {
			matchInfoListFrag.setMatches(matchStore.getCurrentSavedMatches());

		}
		// revert to default (All)
		Spinner teamSpinner = (Spinner) findViewById(R.id.match_filter_team);
		// Index 0 is the "all" entry added by the spinner builders, so the team and category
		// filters are reset.
		teamSpinner.setSelection(0);
		Spinner mainCategorySpinner = (Spinner) findViewById(R.id.match_filter_category);
		mainCategorySpinner.setSelection(0);

		// Clean up!!!
		FullDataBundle.getInstance().setMatch(null);

		// refresh if things have changed...
		getMatchesFromServer();
	}

	/**
	 * show field actions settings
	 * 
	 * @param v
	 */
	public void showFieldActionsSettings(View v) {
		Intent intent = new Intent(getApplicationContext(),
				FieldActionsSettingsActivity.class);
		startActivity(intent);
	}

	/**
	 * Show custom settings.
	 * 
	 * @param v
	 */
	public void showCustomSettings(View v) {
		Intent intent = new Intent(getApplicationContext(),
				CustomActionsSettingsActivity.class);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.exit_app);
		builder.setPositiveButton(R.string.generic_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						android.os.Process.killProcess(android.os.Process
								.myPid());
						System.exit(0);
						HomeActivity.this.finish();
					}
				});
		builder.setNegativeButton(R.string.generic_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

}

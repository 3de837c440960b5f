/*
 * Robolectric tests of the home screen, each logging in through TestSupport, seeding matches on
 * the server with Api calls or in the device's MatchStore, then opening HomeActivity and checking
 * its grid tiles, filters, summary panel, dialogs and the activities it starts. The helpers share
 * the home and controller fields that open sets, so grid, position, tile, tap, dialog and started
 * all read whichever HomeActivity was opened last and need open to have run first. Server calls go
 * through call, which blocks until the reply reaches the main looper. Seeding comes before open in
 * most tests, so the screen loads the seeded matches on its first pass.
 */
package com.tallelin.smartcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.tallelin.smartcoach.datatypes.CustomAction;
import com.tallelin.smartcoach.datatypes.FieldAction;
import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.Match;
import com.tallelin.smartcoach.datatypes.MenuEntry;
import com.tallelin.smartcoach.datatypes.SavedMatch;
import com.tallelin.smartcoach.datatypes.Team;
import com.tallelin.smartcoach.rpc.Api;
import com.tallelin.smartcoach.rpc.MatchStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** HomeActivity's jobs (J-H1 to J-H16), reached by logging in, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	/**
	 * The application context, used for the settings preferences and for MatchStore's device
	 * files.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	private HomeActivity home;
	private ActivityController<HomeActivity> controller;

	@Before
	public void setUp() {
		// External storage reads as mounted, so the match store and cache files can be written to
		// it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Server calls and file tasks run in turn, so idling the main looper finishes every chain.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Clears the first-run flag so the first-run notice does not cover the screen; only
		// firstRunNoticeComesBackUntilDoneOrIgnored clears the preferences to bring it back.
		prefs().edit().putBoolean(SmartCoachActivity.FIRST_RUN, false).commit();
	}

	private SharedPreferences prefs() {
		return ctx.getSharedPreferences(SmartCoachActivity.SETTINGS, 0);
	}

	/**
	 * Hands the request a main-looper Handler whose callback sets the flag on any message, success
	 * or error alike, then polls until it is set; the one-element array lets the lambda write to
	 * it.
	 */
	private static void call(Consumer<Handler> request) throws InterruptedException {
		boolean[] done = {false};
		request.accept(new Handler(Looper.getMainLooper(), m -> done[0] = true));
		TestSupport.waitFor(() -> done[0]);
	}

	/** Puts a match on the server as LiveActivity does (update_match, then a home goal if asked). */
	private String upload(String venue, boolean goal) throws Exception {
		// A random uid makes each upload a distinct match, so several uploads in one test do not
		// overwrite one another.
		String uid = UUID.randomUUID().toString();
		// The favourite teams come from the bundle that login fills, so login must run before
		// upload; at least two are needed, for home and away.
		ArrayList<Team> teams = FullDataBundle.getInstance().getFavoriteTeams();
		Match match = new Match();
		match.setUid(uid);
		match.setDate("2015-03-07 14:30:00");
		match.setVenue(venue);
		match.setSportId(1);
		match.setHomeTeam(teams.get(0));
		match.setAwayTeam(teams.get(1));
		call(h -> new Api().updateMatch(uid, match, 30, 5, h));
		if (goal) {
			// The first menu entry is treated as a home goal here;
			// continueOpensTheMatchSetUpWithTheStoredMatch relies on it to expect a home score of
			// 1.
			MenuEntry entry = FullDataBundle.getInstance().getFullMenu().get(0);
			FieldAction action = new FieldAction();
			action.setTimes(754, 812);
			action.setTeam(match.getHomeTeam());
			action.setStartingPlayer(match.getHomeTeam().getPlayers().get(3));
			action.setStartingPosition(new Point(420, 610));
			action.setGoalPosition(new Point(310, 120));
			action.setEntry(entry);
			action.setActions(entry.getActions());
			JsonArray events = new JsonArray();
			events.add(action.getExportJson(true, false));
			call(h -> new Api().sendFieldActions(uid, events, h));
		}
		return uid;
	}

	/** A match recorded offline on the device (created in the app, not on the server). */
	private void onDevice(String uid, String homeTeam, String awayTeam, String... type) {
		// Loads the stored matches first so earlier device matches survive, adds this one, and
		// writes the whole store back.
		MatchStore store = new MatchStore("coach");
		store.loadFromDevice(ctx);
		SavedMatch saved = new SavedMatch(uid, 1, true, 0);
		saved.setHomeTeam(homeTeam);
		saved.setAwayTeam(awayTeam);
		// The type strings become the match's category path, e.g. ("Cup", "U18") gives category
		// Cup with subcategory U18, which the filter spinners read.
		saved.setMatchType(new ArrayList<>(Arrays.asList(type)));
		store.getSavedMatches().put(uid, saved);
		store.saveToDevice(ctx);
	}

	private void open(Intent intent) {
		// setup drives create, start, postCreate, resume and visible; the idle after it lets
		// posted work and the chained inline tasks finish before any assertion.
		controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
		home = controller.get();
		ShadowLooper.idleMainLooper();
	}

	private static SavedMatch stored(String uid) {
		// Reads the bundle's store, which holds whatever the latest HomeActivity loaded, not a
		// fresh read from the device.
		return FullDataBundle.getInstance().getMatchStore().getSavedMatch(uid);
	}

	private GridView grid() {
		return (GridView) home.findViewById(R.id.match_info_grid);
	}

	/**
	 * A linear scan of the adapter, so it finds only matches the current filters let through; -1
	 * means not shown, which the delete test asserts after reloading.
	 */
	private int position(String uid) {
		for (int p = 0; p < grid().getAdapter().getCount(); p++)
			if (((SavedMatch) grid().getAdapter().getItem(p)).getMatchUid().equals(uid)) return p;
		return -1;
	}

	/** The tile the grid's adapter draws for the match. */
	private View tile(String uid) {
		// Asks the adapter for a fresh view instead of a visible child, so the check works even
		// when the grid has laid out no children.
		return grid().getAdapter().getView(position(uid), null, grid());
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private void tap(String uid) {
		// The clicked view is passed as null; the idle runs what the click handler posts.
		grid().performItemClick(null, position(uid), 0);
		ShadowLooper.idleMainLooper();
	}

	private AlertDialog dialog() {
		// The latest dialog shown anywhere in the test, so each check must follow the action that
		// opens it.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	private Intent started() {
		// Each call removes the next started intent from Robolectric's queue, so consecutive calls
		// read the launches in the order they happened.
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void listsMyMatchesFromTheServerAndTheDevice() throws Exception {
		onDevice("DEV-LIST", "Rovers", "Lions HC", "No Category");
		Intent intent = TestSupport.login("coach", "coach1");
		String uid = upload("Dragao Arena", false);
		open(intent);
		View fromServer = tile(uid);
		// The expected value shows the away team's name cut short with an ellipsis; the date field
		// keeps only the day part of the stored date-time.
		assertEquals("Porto S...", text(fromServer, R.id.home_match_away_name));
		assertEquals("Dragao Arena", text(fromServer, R.id.home_match_field));
		assertEquals("2015-03-07", text(fromServer, R.id.home_match_date));
		assertEquals("Up to date", text(fromServer, R.id.home_match_status_text));
		// A match that exists only on the device shows as not synced, while the downloaded server
		// match shows as up to date.
		assertEquals("Not synced", text(tile("DEV-LIST"), R.id.home_match_status_text));
	}

	@Test
	public void downloadsNewAndChangedMatchesOneByOne() throws Exception {
		Intent intent = TestSupport.login("coach", "coach1");
		String first = upload("Arena A", false), second = upload("Arena B", false);
		open(intent);
		String label = text(home.findViewById(android.R.id.content), R.id.get_match_progress_label);
		// The regex needs the same number on both sides of the slash, i.e. every queued download
		// has finished; the label itself is the failure message.
		assertTrue(label, label.matches("(\\d+) / \\1"));
		// A freshly downloaded match is at version 1 with its cache file written.
		assertEquals(1, stored(second).getCurrentVersion());
		assertTrue(stored(second).hasCacheFile(ctx));

		Match changed = stored(first).getMatch();
		changed.setVenue("Arena C");
		// Re-sending the match with a new venue raises it to version 2 on the server, so Reload
		// downloads just that one match, and the progress label reads 1 / 1.
		call(h -> new Api().updateMatch(first, changed, 30, 5, h));
		TestSupport.click(home, "Reload");
		assertEquals(2, stored(first).getCurrentVersion());
		assertEquals("Arena C", text(tile(first), R.id.home_match_field));
		assertEquals("1 / 1", text(home.findViewById(android.R.id.content), R.id.get_match_progress_label));
	}

	@Test
	public void aMatchTappedWhileOthersDownloadLeavesThemQueued() throws Exception {
		Intent intent = TestSupport.login("coach", "coach1");
		open(intent); // what the server already had is on the device now
		// These three are uploaded after the first open, so the second open has exactly them left
		// to download.
		String a = upload("Arena A", false), b = upload("Arena B", false), c = upload("Arena C", false);
		// Requests now wait until the test runs them, so the tap comes while A is being fetched.
		ArrayList<Runnable> requests = new ArrayList<>();
		// From here tasks are queued instead of run, so the test decides when each request and
		// reply happens.
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		open(intent);
		requests.remove(0).run(); // the match lists asked for on create and on resume
		requests.remove(0).run();
		// Delivering the list replies queues the downloads of the three matches, of which only the
		// first request has been issued.
		ShadowLooper.idleMainLooper();
		tap(c);
		// Each request is run and its reply delivered before the next, as the queue would let them
		// proceed; all three must end cached, so the tap dropped none.
		while (!requests.isEmpty()) {
			requests.remove(0).run();
			ShadowLooper.idleMainLooper();
		}
		for (String uid : new String[] {a, b, c})
			assertTrue(uid, stored(uid).hasCacheFile(ctx));
	}

	/**
	 * Selects the last item whose label matches; the selection listener fires from the main
	 * looper, hence the idle.
	 */
	private void pick(int spinnerId, String label) {
		Spinner spinner = (Spinner) home.findViewById(spinnerId);
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemAtPosition(i).equals(label)) spinner.setSelection(i);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void filtersByTeamCategoryAndSubCategory() throws Exception {
		onDevice("DEV-U18", "Rovers", "Lions HC", "Cup", "U18");
		onDevice("DEV-U16", "Porto Sharks", "Lions HC", "Cup", "U16");
		onDevice("DEV-FR", "Rovers", "Porto Sharks", "Friendly");
		open(TestSupport.login("coach", "coach1"));
		pick(R.id.match_filter_team, "Rovers");
		// Rovers plays in DEV-U18 and DEV-FR but not DEV-U16.
		assertEquals(2, grid().getAdapter().getCount());
		pick(R.id.match_filter_team, "All teams");
		pick(R.id.match_filter_category, "Cup");
		assertEquals(2, grid().getAdapter().getCount());
		// Cup has the subcategories U18 and U16; the spinner holds one entry more than those two.
		assertEquals(3, ((Spinner) home.findViewById(R.id.match_filter_subcategory)).getCount());
		pick(R.id.match_filter_subcategory, "U18");
		assertEquals(1, grid().getAdapter().getCount());
		assertEquals(0, position("DEV-U18"));
	}

	@Test
	public void tappingAMatchOpensItsSummary() throws Exception {
		Intent intent = TestSupport.login("coach", "coach1");
		String uid = upload("Dragao Arena", false);
		open(intent);
		tap(uid);
		View summary = home.findViewById(R.id.match_info_detail);
		assertEquals(View.VISIBLE, summary.getVisibility());
		assertEquals("Dragao Arena", text(summary, R.id.home_match_venue));
		assertEquals("14:30:00", text(summary, R.id.home_match_time));
		// The stats panel stays hidden for a match with no recorded actions, and the action button
		// offers to start it.
		assertEquals(View.GONE, home.findViewById(R.id.stats).getVisibility());
		assertEquals("Start match", text(summary, R.id.analysis));
	}

	@Test
	public void anAutosavedLiveSessionCanBeRecovered() throws Exception {
		Intent intent = TestSupport.login("coach", "coach1");
		String uid = upload("Dragao Arena", false);
		open(intent);
		// As LiveActivity.autoSaveMatchOffline, then the app is closed.
		Match live = stored(uid).getMatch();
		live.setVenue("Recovered Arena");
		stored(uid).autoSaveInCache(home, "coach", live);
		FullDataBundle.getInstance().getMatchStore().saveToDevice(ctx);

		// A new login and a new HomeActivity stand for the next run of the app.
		open(TestSupport.login("coach", "coach1"));
		tap(uid);
		assertEquals("Recover the unsaved match?", shadowOf(dialog()).getTitle());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Recovered Arena", stored(uid).getMatch().getVenue());
		// Recovering takes the autosaved venue and marks the match tainted.
		assertTrue(stored(uid).getTainted());
	}

	@Test
	public void newMatchOpensTheMatchSetUp() throws Exception {
		open(TestSupport.login("coach", "coach1"));
		TestSupport.click(home, "New match");
		Intent next = started();
		assertEquals(NewMatchActivity.class.getName(), next.getComponent().getClassName());
		// The new-match flag tells NewMatchActivity to build a match from nothing.
		assertTrue(next.getBooleanExtra(HomeActivity.IS_NEW_MATCH, false));
	}

	@Test
	public void continueOpensTheMatchSetUpWithTheStoredMatch() throws Exception {
		Intent intent = TestSupport.login("coach", "coach1");
		String uid = upload("Dragao Arena", true);
		open(intent);
		tap(uid);
		TestSupport.click(home, "Continue match");
		Intent next = started();
		assertEquals(NewMatchActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(next.getBooleanExtra(HomeActivity.IS_NEW_MATCH, true));
		// The uploaded goal is the only home goal, so the home score passed on is 1; the bundle's
		// current match is set to the tapped one.
		assertEquals(1, next.getIntExtra(HomeActivity.HOME_SCORE, -1));
		assertEquals(uid, FullDataBundle.getInstance().getMatch().getUid());
	}

	@Test
	public void statsOpensTheStatsOfAPlayedMatch() throws Exception {
		Intent intent = TestSupport.login("coach", "coach1");
		String uid = upload("Dragao Arena", true);
		open(intent);
		tap(uid);
		TestSupport.click(home, "Stats");
		Intent next = started();
		assertEquals(StatsActvity.class.getName(), next.getComponent().getClassName());
		// The home team here is the first favourite team, which upload used as home.
		assertEquals("Lions HC", ((Team) next.getParcelableExtra("com.tallelin.smartcoach.HOME_TEAM")).getName());
		assertEquals(uid, FullDataBundle.getInstance().getMatch().getUid());
	}

	@Test
	public void longPressDeletesAMatchFromTheDevice() throws Exception {
		onDevice("DEV-DEL", "Rovers", "Lions HC", "No Category");
		open(TestSupport.login("coach", "coach1"));
		// The long-click listener is called directly, with a null view, at the match's position.
		grid().getOnItemLongClickListener().onItemLongClick(grid(), null, position("DEV-DEL"), 0);
		assertEquals("Delete this match from the device?", shadowOf(dialog()).getMessage());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		MatchStore device = new MatchStore("coach");
		device.loadFromDevice(ctx);
		// Deleting keeps the entry on the device with its deleted flag set; the grid drops it only
		// once pause and resume reload the list.
		assertTrue(device.getSavedMatch("DEV-DEL").getDeleted());
		controller.pause().resume();
		assertEquals(-1, position("DEV-DEL"));
	}

	@Test
	public void chosenMenuEntriesBecomeTheLiveMenu() throws Exception {
		open(TestSupport.login("coach", "coach1"));
		TestSupport.click(home, "Choose actions");
		AlertDialog choice = dialog();
		assertEquals("Shot - goal", choice.getListView().getAdapter().getItem(0));
		// Clicking the first item toggles the goal entry before the choice is confirmed.
		shadowOf(choice).clickOnItem(0);
		press(choice, AlertDialog.BUTTON_POSITIVE);
		// The menu is read after a new login, so the check covers the choice as stored: the goal
		// entry is out, the saved shot is in and the red entry is absent.
		TestSupport.login("coach", "coach1");
		ArrayList<String> live = new ArrayList<>();
		for (MenuEntry entry : FullDataBundle.getInstance().getUserDefinedMenu()) live.add(entry.getUid());
		assertFalse(live.contains("HB-GOAL"));
		assertTrue(live.contains("HB-SAVED"));
		assertFalse(live.contains("HB-RED"));
	}

	@Test
	public void reloadFetchesMatchesAndCustomActions() throws Exception {
		open(TestSupport.login("coach", "coach1"));
		CustomAction press = new CustomAction();
		press.setName("Zone press");
		JsonArray created = new JsonArray();
		created.add(press.getExportJson(true));
		call(h -> new Api().createCustomAction(created, h));
		// Clears earlier toasts so the latest toast is the one Reload raises.
		ShadowToast.reset();
		TestSupport.click(home, "Reload");
		assertTrue(FullDataBundle.getInstance().getCustomActions().contains(press));
		// The new custom action is fetched, and with no match changed on the server Reload reports
		// no new matches.
		assertEquals("No new matches", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void drawerOpensTheTacticalBoardAndBothSettingsScreens() throws Exception {
		open(TestSupport.login("coach", "coach1"));
		TestSupport.click(home, "Tactical board");
		// Each drawer item starts one activity, and started reads them back in the order they were
		// clicked.
		assertEquals(TacticalActivity.class.getName(), started().getComponent().getClassName());
		TestSupport.click(home, "Field action settings");
		assertEquals(FieldActionsSettingsActivity.class.getName(), started().getComponent().getClassName());
		TestSupport.click(home, "Custom action settings");
		assertEquals(CustomActionsSettingsActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void firstRunNoticeComesBackUntilDoneOrIgnored() throws Exception {
		// With the preferences cleared, the first-run flag is absent, so the notice shows.
		prefs().edit().clear().commit();
		Intent intent = TestSupport.login("coach", "coach1");
		open(intent);
		// The neutral button opens the app's system details screen without dismissing the notice
		// for good, so it returns on the next open.
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());
		open(intent);
		assertEquals(ctx.getString(R.string.clear_cache_message), shadowOf(dialog()).getMessage());
		// Only the positive button stores the flag as false.
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(prefs().getBoolean(SmartCoachActivity.FIRST_RUN, true));
	}

	@Test
	public void unsyncedMatchesRaiseAWarning() throws Exception {
		onDevice("DEV-WARN", "Rovers", "Lions HC", "No Category");
		open(TestSupport.login("coach", "coach1"));
		// Opening with a match recorded only on the device warns about unsynced matches.
		assertEquals("Unsynced matches", shadowOf(dialog()).getTitle());
	}

	@Test
	public void backAsksBeforeExiting() throws Exception {
		open(TestSupport.login("coach", "coach1"));
		home.onBackPressed();
		assertEquals("Exit SmartCoach?", shadowOf(dialog()).getTitle());
		// The negative button only closes the dialog, leaving the app open.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog().isShowing());
	}

	@Test
	public void homeButtonOpensTheDrawer() throws Exception {
		open(TestSupport.login("coach", "coach1"));
		DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
		assertTrue(home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		// The slide runs as frames are drawn; Robolectric draws none itself.
		Canvas frame = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		// Up to 60 steps of 20 ms each, so the drawer has about 1.2 s of looper time to finish
		// sliding.
		for (int i = 0; i < 60 && !drawer.isDrawerOpen(Gravity.START); i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			home.getWindow().getDecorView().draw(frame);
		}
		assertTrue(drawer.isDrawerOpen(Gravity.START));
	}
}

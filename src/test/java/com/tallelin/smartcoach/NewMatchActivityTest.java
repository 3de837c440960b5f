/*
 * Drives the match set-up screen through Robolectric. Before each test it logs in as coach, opens
 * Home, clicks New match and builds NewMatchActivity from the intent Home started, so every test
 * begins on the team choice. Small helpers find views inside the left or right pane, click them,
 * and then idle the main looper so posted work and dialog callbacks run before the assertions.
 * ListViews are measured and laid out by hand before their rows are searched. The match that Start
 * match builds is read back from the FullDataBundle singleton.
 */
package com.tallelin.smartcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.Match;
import com.tallelin.smartcoach.datatypes.Player;
import com.tallelin.smartcoach.datatypes.Team;
import com.tallelin.smartcoach.fragments.newmatch.EditPlayerFragment;
import com.tallelin.smartcoach.fragments.newmatch.SelectPlayerFragment;
import com.tallelin.smartcoach.rpc.Api;
import com.tallelin.smartcoach.rpc.MatchStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Match set-up (J-N1..J-N10) as Home opens it after a real login against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class NewMatchActivityTest {
	/**
	 * LEFT and RIGHT are the two pane containers; view() searches inside one of them so the same
	 * child id can be found on either side. OK is the positive dialog button.
	 */
	private static final int LEFT = R.id.new_match_left, RIGHT = R.id.new_match_right, OK = AlertDialog.BUTTON_POSITIVE;
	private NewMatchActivity activity;

	@Before
	public void openNewMatch() throws Exception {
		// TestSupport.login supplies the intent Home is started with; setup() runs create, start
		// and resume so the New match button exists before it is clicked.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, TestSupport.login("coach", "coach1")).setup().get();
		TestSupport.click(home, "New match");
		// Home only records the intent it started; open() builds the set-up screen from that
		// intent, so the extras Home set reach the activity.
		open(shadowOf(home).getNextStartedActivity());
	}

	private void open(Intent intent) {
		// visible() attaches the window so views can be clicked and dialogs shown.
		activity = Robolectric.buildActivity(NewMatchActivity.class, intent).setup().visible().get();
	}

	/**
	 * Both panes can hold the same layout, so the lookup is scoped to one side; a lookup on the
	 * whole activity would return whichever match comes first.
	 */
	private View view(int side, int id) {
		return activity.findViewById(side).findViewById(id);
	}

	private String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/**
	 * performClick returns false when the view has no click listener, so the assertion catches
	 * taps that reach nothing; idling the looper then runs any work the click posted.
	 */
	private void tap(View view) {
		assertTrue(view.performClick());
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Only AlertDialog exposes getButton; DatePickerDialog and TimePickerDialog extend it, so they
	 * go through here too.
	 */
	private void press(android.app.Dialog dialog, int button) {
		tap(((AlertDialog) dialog).getButton(button));
	}

	/**
	 * Forces an exact 1000 by 1000 measure and layout so the adapter creates its row views; before
	 * a layout pass the list has no row children to search.
	 */
	private ListView list(int side, int id) {
		ListView list = (ListView) view(side, id);
		int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
		list.measure(spec, spec);
		list.layout(0, 0, 1000, 1000);
		return list;
	}

	private void pickTeam(int side, String name) {
		ListView teams = list(side, R.id.select_team_list);
		View row = TestSupport.findByText(teams, name);
		// findByText returns a text view inside a row, so the row is its parent; the row's child
		// index is passed as the position, which matches the adapter position while the list
		// starts at its first row.
		teams.performItemClick(row, teams.indexOfChild((View) row.getParent()), 0);
		ShadowLooper.idleMainLooper();
	}

	/** The row of the side's player list that shows this name, or null. */
	private View row(int side, String name) {
		View found = TestSupport.findByText(list(side, R.id.new_match_player_list), name);
		// The parent row is returned so callers can tap it or read its other fields.
		return found == null ? null : (View) found.getParent();
	}

	private Team team(int side) {
		// The fragment is looked up by its container id; the cast holds only once that pane shows
		// a player list rather than the team list.
		return ((SelectPlayerFragment) activity.getFragmentManager().findFragmentById(side)).getTeam();
	}

	/** Fills the player form and saves it. */
	private void save(String first, String last, String number) {
		((TextView) activity.findViewById(R.id.edit_player_first_name)).setText(first);
		((TextView) activity.findViewById(R.id.edit_player_last_name)).setText(last);
		((TextView) activity.findViewById(R.id.edit_player_number)).setText(number);
		// Save is clicked by its label, so the same helper serves both the add form and the edit
		// form.
		TestSupport.click(activity, "Save");
	}

	@Test
	public void pickHomeAndAwayTeams() {
		// Picking a team swaps the left pane to that team's player list, labelled as the home
		// team.
		pickTeam(LEFT, "Lions HC");
		assertEquals("Lions HC", text(view(LEFT, R.id.team_name)));
		assertEquals("Home team", text(view(LEFT, R.id.team_role)));
		// With one team taken on the left, the right list offers only the other one: a count of 1
		// here, against 2 in goBackToTeamChoice once both sides go back.
		ListView away = list(RIGHT, R.id.select_team_list);
		assertEquals(1, away.getCount());
		pickTeam(RIGHT, "Porto Sharks");
		assertEquals("Away team", text(view(RIGHT, R.id.team_role)));
		// The away players are loaded with the pick; row() returns null when no row shows the
		// name.
		assertTrue(row(RIGHT, "Miguel Cruz") != null);
	}

	@Test
	public void createTeamOnTheSpot() {
		// New team opens a form dialog; confirming it puts the new team straight into the left
		// pane.
		TestSupport.click(activity, "New team");
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) form.findViewById(R.id.new_team_name)).setText("Guests");
		press(form, OK);
		assertEquals("Guests", text(view(LEFT, R.id.team_name)));
		// The new team holds an incognito player at index 0, yet the list shows zero rows, so
		// incognito players stay in the team but out of the list.
		assertTrue(team(LEFT).getPlayers().get(0).getIncognito());
		assertEquals(0, list(LEFT, R.id.new_match_player_list).getCount());
	}

	@Test
	public void setLineup() {
		pickTeam(LEFT, "Lions HC");
		// Three taps move Rui Matos's mark to B, then to F, then back to empty, checked in that
		// order.
		for (String state : new String[] { "B", "F", "" }) {
			tap(row(LEFT, "Rui Matos"));
			assertEquals(state, text(row(LEFT, "Rui Matos").findViewById(R.id.selection)));
		}
		// The first tap on the all-players button marks every row F; the second clears them all.
		tap(view(LEFT, R.id.select_player_all_players));
		assertEquals("F", text(row(LEFT, "Hugo Vaz").findViewById(R.id.selection)));
		tap(view(LEFT, R.id.select_player_all_players));
		assertEquals("", text(row(LEFT, "Hugo Vaz").findViewById(R.id.selection)));
		// After the clear, no Player is enrolled or on the field, so the flags agree with the
		// empty marks.
		for (Player player : team(LEFT).getPlayers())
			assertFalse(player.getEnroll() || player.getIsOnField());
	}

	@Test
	public void addPlayer() {
		pickTeam(LEFT, "Lions HC");
		// Add opens the edit form; saving with the last name and number empty keeps the form open
		// and paints the number field red.
		tap(view(LEFT, R.id.select_player_add));
		save("Ana", "", "");
		assertEquals(Color.RED, ((ColorDrawable) activity.findViewById(R.id.edit_player_number).getBackground()).getColor());
		// The count is still 8, so the rejected save added no player.
		assertEquals(8, team(LEFT).getPlayers().size());
		save("Ana", "Lima", "99");
		// A valid save closes the form, so its number field is no longer in the layout.
		assertNull(activity.findViewById(R.id.edit_player_number));
		View row = row(LEFT, "Ana Lima");
		assertEquals("99", text(row.findViewById(R.id.number)));
		// The row shows CB even though the form set no position.
		assertEquals("CB", text(row.findViewById(R.id.position)));
		// The row's tag is the Player itself; players added here are flagged as created in the
		// app, which decides later whether they can be deleted.
		assertTrue(((Player) row.getTag()).getCreatedInApp());
	}

	@Test
	public void editPlayer() {
		pickTeam(LEFT, "Lions HC");
		// A long press opens the form filled with that player; the looper is idled so the form's
		// fragment transaction completes.
		row(LEFT, "Rui Matos").performLongClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Matos", text(activity.findViewById(R.id.edit_player_last_name)));
		// The start button is hidden while the form is open and comes back once the save closes
		// it.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.start_cont_game).getVisibility());
		save("Rui", "Mattos", "12");
		// The edited name replaces the old row rather than adding one, so the count stays at 8.
		assertNull(row(LEFT, "Rui Matos"));
		assertEquals("12", text(row(LEFT, "Rui Mattos").findViewById(R.id.number)));
		assertEquals(8, team(LEFT).getPlayers().size());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.start_cont_game).getVisibility());
	}

	@Test
	public void deleteOnlyPlayersCreatedInApp() {
		pickTeam(LEFT, "Lions HC");
		tap(view(LEFT, R.id.select_player_add));
		save("Ana", "Lima", "99");
		// In delete mode, tapping a player asks about deletion instead of changing its mark.
		tap(view(LEFT, R.id.select_player_delete));
		tap(row(LEFT, "Rui Matos"));
		// A player that came from the server gets a message saying it can't be deleted; after OK,
		// the next tap marks the row B again, so delete mode has ended.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("can't be deleted:\nRui Matos"));
		press(ShadowAlertDialog.getLatestAlertDialog(), OK);
		tap(row(LEFT, "Rui Matos"));
		assertEquals("B", text(row(LEFT, "Rui Matos").findViewById(R.id.selection)));
		tap(view(LEFT, R.id.select_player_delete));
		tap(row(LEFT, "Ana Lima"));
		// The player added in the app gets a confirmation titled Delete player?; OK removes its
		// row and the count goes from 9 back to 8.
		assertEquals("Delete player?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		press(ShadowAlertDialog.getLatestAlertDialog(), OK);
		assertNull(row(LEFT, "Ana Lima"));
		assertEquals(8, team(LEFT).getPlayers().size());
	}

	@Test
	public void goBackToTeamChoice() {
		pickTeam(LEFT, "Lions HC");
		pickTeam(RIGHT, "Porto Sharks");
		// Going back on the left shows the team list again, with one team, because the right side
		// still holds the other.
		tap(view(LEFT, R.id.select_player_go_back));
		assertEquals(1, list(LEFT, R.id.select_team_list).getCount());
		tap(view(RIGHT, R.id.select_player_go_back));
		// Once both sides have gone back, each list offers both teams.
		assertEquals(2, list(LEFT, R.id.select_team_list).getCount());
		assertEquals(2, list(RIGHT, R.id.select_team_list).getCount());
	}

	@Test
	public void setDateTimeAndVenue() {
		// DatePickerDialog months count from zero, so updateDate(2020, 2, 7) is 7 March 2020,
		// shown as 2020/03/07.
		tap(activity.findViewById(R.id.new_match_date));
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2020, 2, 7);
		press(date, OK);
		tap(activity.findViewById(R.id.new_match_time));
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(14, 30);
		// press() works here too because TimePickerDialog extends AlertDialog.
		press(time, OK);
		assertEquals("2020/03/07", text(activity.findViewById(R.id.new_match_date)));
		assertEquals("14:30", text(activity.findViewById(R.id.new_match_time)));
		((TextView) activity.findViewById(R.id.new_match_venue)).setText("Dragao");
		pickTeam(LEFT, "Lions HC");
		pickTeam(RIGHT, "Porto Sharks");
		TestSupport.click(activity, "Start match");
		// Start match joins the date and time into one string with seconds, "2020-03-07 14:30:00",
		// in the match held by FullDataBundle.
		assertEquals("2020-03-07 14:30:00", FullDataBundle.getInstance().getMatch().getDate());
		assertEquals("Dragao", FullDataBundle.getInstance().getMatch().getVenue());
	}

	@Test
	public void startThenContinueGame() throws Exception {
		pickTeam(LEFT, "Lions HC");
		// With only one team chosen, Start match shows a toast and starts nothing.
		TestSupport.click(activity, "Start match");
		assertEquals("Select both teams", ShadowToast.getTextOfLatestToast());
		pickTeam(RIGHT, "Porto Sharks");
		// One tap marks Rui Matos B, which enrols him in the home team.
		tap(row(LEFT, "Rui Matos"));
		TestSupport.click(activity, "Start match");
		Intent live = shadowOf(activity).getNextStartedActivity();
		assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
		// A newly built match reaches Live with IS_NEW_MATCH set to true.
		assertTrue(live.getBooleanExtra(HomeActivity.IS_NEW_MATCH, false));
		Match match = FullDataBundle.getInstance().getMatch();
		// Starting gives the match a uid other than INVALID_MATCH_UID and gives every away player
		// a match-player uid.
		assertNotEquals(Match.INVALID_MATCH_UID, match.getUid());
		assertEquals("away", match.getAwayTeam().getType());
		// The enrolled list holds the marked player first and the home team's incognito player
		// second.
		assertEquals("Rui Matos", match.getHomeTeam().getEnrolledPlayers().get(0).getFullName());
		assertTrue(match.getHomeTeam().getEnrolledPlayers().get(1).getIncognito());
		for (Player player : match.getAwayTeam().getPlayers())
			assertNotEquals(Player.INVALID_PLAYER, player.getMatchPlayerUid());

		// once the match is on the server (as Live's sync sends it), Home's analysis button reopens it
		boolean[] sent = { false };
		// The one-element array lets the lambda set a flag when the Handler receives its message;
		// the test waits on that flag before logging in again.
		new Api().updateMatch(match.getUid(), match, 30, 5, new Handler(message -> sent[0] = true));
		TestSupport.waitFor(() -> sent[0]);
		// A fresh login reloads the bundle; the saved match can arrive after Home is set up, so
		// the test waits until the store has it and it no longer needs an update.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, TestSupport.login("coach", "coach1")).setup().get();
		MatchStore store = FullDataBundle.getInstance().getMatchStore();
		TestSupport.waitFor(() -> store.getSavedMatch(match.getUid()) != null && !store.getSavedMatch(match.getUid()).needsUpdate());
		// Selecting the saved match and pressing Start match opens the set-up screen for that
		// stored match instead of a new one.
		home.savedMatchClicked(store.getSavedMatch(match.getUid()));
		TestSupport.click(home, "Start match");
		open(shadowOf(home).getNextStartedActivity());
		// When the screen is reopened for a stored match, the go-back button is gone and the
		// earlier marks come back.
		assertEquals(View.GONE, view(LEFT, R.id.select_player_go_back).getVisibility());
		assertEquals("B", text(row(LEFT, "Rui Matos").findViewById(R.id.selection)));
		// The date field shows the part of the stored date before the space.
		assertEquals(match.getDate().split(" ")[0], text(activity.findViewById(R.id.new_match_date)));
		TestSupport.click(activity, "Start match");
		live = shadowOf(activity).getNextStartedActivity();
		// Continuing sends IS_NEW_MATCH false and keeps the same uid and the same number of home
		// players, so no players are added twice.
		assertFalse(live.getBooleanExtra(HomeActivity.IS_NEW_MATCH, true));
		assertEquals(match.getHomeTeam().getPlayers().size(), FullDataBundle.getInstance().getMatch().getHomeTeam().getPlayers().size());
		assertEquals(match.getUid(), FullDataBundle.getInstance().getMatch().getUid());
	}

	@Test
	public void leaveWithConfirmation() {
		// The up button and back both ask whether to discard; the negative button keeps the
		// activity open and OK finishes it.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals("Discard this new match?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		press(ShadowAlertDialog.getLatestAlertDialog(), OK);
		assertTrue(activity.isFinishing());
	}

	/**
	 * Counts the views inside a side's container; a count above 1 would mean a pane was added
	 * again on recreation.
	 */
	private int panes(int side) {
		return ((ViewGroup) activity.findViewById(side)).getChildCount();
	}

	/**
	 * Opened as for a stored match (Home's Start match) while none is stored, it starts a new one; reopened
	 * for that match and recreated (as on a rotation), each side shows one pane.
	 */
	@Test
	public void startWithNoStoredMatchThenRecreateTheStoredOne() {
		// The copied intent keeps Home's extras and only sets IS_NEW_MATCH to false, as Home's
		// Start match does for a stored match.
		Intent stored = new Intent(activity.getIntent()).putExtra(HomeActivity.IS_NEW_MATCH, false);
		open(stored);
		pickTeam(LEFT, "Lions HC");
		pickTeam(RIGHT, "Porto Sharks");
		TestSupport.click(activity, "Start match");
		// With no stored match, the screen falls back to a new one, so Live gets IS_NEW_MATCH
		// true.
		assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra(HomeActivity.IS_NEW_MATCH, false));
		assertEquals("Lions HC", FullDataBundle.getInstance().getMatch().getHomeTeam().getName());

		// A second screen built on the same intent now finds the stored match; recreate() tears it
		// down and rebuilds it from saved state, and each side must still show one pane.
		ActivityController<NewMatchActivity> screen = Robolectric.buildActivity(NewMatchActivity.class, stored).setup().visible();
		screen.recreate();
		activity = screen.get();
		assertEquals(1, panes(LEFT));
		assertEquals(1, panes(RIGHT));
	}

	/** Recreated (as on a rotation) after a date and one team are picked, it keeps the date and one pane a side. */
	@Test
	public void recreateKeepsDateAndPanes() {
		// A controller is kept so that recreate() can be called; it replaces the activity built in
		// setup.
		ActivityController<NewMatchActivity> screen = Robolectric.buildActivity(NewMatchActivity.class, activity.getIntent()).setup().visible();
		activity = screen.get();
		tap(activity.findViewById(R.id.new_match_date));
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2020, 2, 7);
		press(date, OK);
		pickTeam(LEFT, "Lions HC");
		screen.recreate();
		activity = screen.get();
		// Idling lets the restored fragments finish their transactions before the views are read.
		ShadowLooper.idleMainLooper();
		assertEquals("2020/03/07", text(activity.findViewById(R.id.new_match_date)));
		assertEquals(1, panes(LEFT));
		assertEquals(1, panes(RIGHT));
		assertEquals("Lions HC", text(view(LEFT, R.id.team_name)));
	}

	@Test
	public void playerFormIsGivenThePositions() {
		pickTeam(LEFT, "Lions HC");
		tap(view(LEFT, R.id.select_player_add));
		EditPlayerFragment form = (EditPlayerFragment) activity.getFragmentManager().findFragmentById(R.id.new_match_edting_zone);
		// The form's arguments carry the positions list from FullDataBundle under
		// LoginActivity.POSITIONS; the check compares the lists with equals.
		assertEquals(FullDataBundle.getInstance().getPositions(), form.getArguments().getParcelableArrayList(LoginActivity.POSITIONS));
	}
}

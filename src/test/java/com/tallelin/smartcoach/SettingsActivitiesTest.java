/*
 * Checks the field actions and custom actions settings screens by their lasting effect. Each test
 * logs in, starts the settings activity from the intent Home records, and changes list choices,
 * grid order, edit dialogs or timing fields. Most tests then press back, log in again and read the
 * result from the FullDataBundle singleton or from the shared preferences. Helpers tap adapter
 * items by their visible label and idle the main looper so listeners and dialogs finish before the
 * next step.
 */
package com.tallelin.smartcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.tallelin.smartcoach.datatypes.CustomAction;
import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.MenuEntry;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Every test runs in a landscape 1024 by 768 dp configuration, so the layouts chosen for that size
 * are the ones exercised.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land")
public class SettingsActivitiesTest {

	/** Logs in, opens Home and starts the settings screen with the intent Home builds. */
	private static Activity open(String user, boolean fieldActions) throws Exception {
		// The password is the user name followed by 1, as in coach/coach1 and mister/mister1.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, TestSupport.login(user, user + "1")).setup().get();
		// The click handlers are called directly with a null view; Home records the intent it
		// starts, and that intent is used to build the settings screen.
		if (fieldActions)
			home.showFieldActionsSettings(null);
		else
			home.showCustomSettings(null);
		// Which screen to build follows the same flag that chose the handler, so the class matches
		// the recorded intent.
		Class<? extends Activity> screen = fieldActions ? FieldActionsSettingsActivity.class : CustomActionsSettingsActivity.class;
		return Robolectric.buildActivity(screen, shadowOf(home).getNextStartedActivity()).setup().visible().get();
	}

	/** Taps (or long-presses) the list or grid item labelled label inside the container. */
	private static void tap(Activity a, int container, String label, boolean longPress) {
		// findByText returns the label's text view; climbing parents until one is an AdapterView
		// gives the item view, whose position the list then reports.
		View item = TestSupport.findByText(a.findViewById(container), label);
		while (!(item.getParent() instanceof AdapterView))
			item = (View) item.getParent();
		AdapterView<?> list = (AdapterView<?>) item.getParent();
		int pos = list.getPositionForView(item);
		// AdapterView has no method that performs an item long click, so the long-click listener
		// is called directly.
		if (longPress)
			list.getOnItemLongClickListener().onItemLongClick(list, item, pos, 0);
		else
			list.performItemClick(item, pos, 0);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Grid buttons are found by text alone, without climbing to an item, because callers click
	 * them directly.
	 */
	private static View gridButton(Activity a, String label) {
		return TestSupport.findByText(a.findViewById(R.id.custom_actions_grid), label);
	}

	/**
	 * The screen must finish on back; the timings test shows that values are stored on the way
	 * out.
	 */
	private static void back(Activity a) {
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	/**
	 * The uids of the user's live grid, in order.
	 */
	private static List<String> menuUids() {
		return FullDataBundle.getInstance().getUserDefinedMenu().stream().map(MenuEntry::getUid).collect(Collectors.toList());
	}

	/**
	 * The names of the custom actions chosen for Live, in order.
	 */
	private static List<String> chosenActions() {
		return FullDataBundle.getInstance().getUserDefinedCustomActions().stream().map(CustomAction::getName).collect(Collectors.toList());
	}

	private static CustomAction named(List<CustomAction> actions, String name) {
		// get() throws NoSuchElementException when no action has that name, which fails the test.
		return actions.stream().filter(c -> c.getName().equals(name)).findFirst().get();
	}

	private static MenuEntry savedEntry() {
		// The menu entry whose uid is HB-SAVED, read from the bundle as the last login left it.
		return FullDataBundle.getInstance().getUserDefinedMenu().stream().filter(e -> e.getUid().equals("HB-SAVED")).findFirst().get();
	}

	private static void ok(AlertDialog dialog) {
		// Clicks the positive button and idles so the dialog's listener runs to the end.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void chosenFieldActionsAreTheLiveGridAfterNextLogin() throws Exception {
		Activity a = open("coach", true);
		// None clears every choice, so only the two tapped actions remain, in the order they were
		// tapped.
		TestSupport.click(a, "None");
		tap(a, R.id.action_list, "Shot - missed", false);
		tap(a, R.id.action_list, "Shot - saved", false);
		back(a);
		// Logging in again reloads FullDataBundle, so the check sees what was stored rather than
		// the screen's own state.
		TestSupport.login("coach", "coach1");
		assertEquals(List.of("HB-MISSED", "HB-SAVED"), menuUids());
	}

	@Test
	public void tappingTwoGridEntriesSwapsThem() throws Exception {
		Activity a = open("coach", true);
		// Tapping one grid entry and then another swaps them, so Saved and Goal trade places at
		// the head of the menu.
		tap(a, R.id.action_grid, "Goal", false);
		tap(a, R.id.action_grid, "Saved", false);
		back(a);
		TestSupport.login("coach", "coach1");
		assertEquals(List.of("HB-SAVED", "HB-GOAL"), menuUids().subList(0, 2));
	}

	@Test
	public void renamedAndRecolouredEntryIsKept() throws Exception {
		Activity a = open("coach", true);
		// A long press opens the edit dialog; the colour button opens a second dialog of swatches,
		// and the test picks child 1 of its first row.
		tap(a, R.id.action_grid, "Goal", true);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.new_custom_action_name)).setText("Scored");
		edit.findViewById(R.id.new_custom_action_color_pick).performClick();
		ShadowLooper.idleMainLooper();
		ViewGroup swatches = (ViewGroup) ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.custom);
		((ViewGroup) swatches.getChildAt(0)).getChildAt(1).performClick();
		ok(edit);
		back(a);
		TestSupport.login("coach", "coach1");
		MenuEntry goal = FullDataBundle.getInstance().getUserDefinedMenu().get(0);
		assertEquals("Scored", goal.getShortLabel());
		// The new name is kept as the first entry's short label, and the picked swatch as the hex
		// colour #D81B60.
		assertEquals("#D81B60", goal.getColor());
	}

	@Test
	public void timingsAreStoredOnLeaving() throws Exception {
		Activity a = open("coach", true);
		// This user's period time starts at 30.
		assertEquals("30", ((TextView) a.findViewById(R.id.period_time)).getText().toString());
		((EditText) a.findViewById(R.id.time_before)).setText("5");
		((EditText) a.findViewById(R.id.period_time)).setText("25");
		((EditText) a.findViewById(R.id.overtime_time)).setText("");
		back(a);
		// Time before and time after are stored under shared keys, while period and overtime are
		// stored under keys prefixed with the user name, so each coach keeps their own.
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(SmartCoachActivity.SETTINGS, Context.MODE_PRIVATE);
		assertEquals(5, prefs.getInt(FieldActionsSettingsActivity.TIME_BEFORE, 0));
		// TIME_AFTER was never touched on screen and is stored as 10.
		assertEquals(10, prefs.getInt(FieldActionsSettingsActivity.TIME_AFTER, 0));
		assertEquals(25, prefs.getInt("coach" + FieldActionsSettingsActivity.PERIOD_TIME, 0));
		// the emptied field keeps what was stored: nothing, so Live takes the sport's overtime
		assertFalse(prefs.contains("coach" + FieldActionsSettingsActivity.OVERTIME_TIME));
	}

	@Test
	public void aColourPickedInACancelledEditIsNotAppliedToTheNextEntry() throws Exception {
		Activity a = open("coach", true);
		// The colour is read before any edit so the test can check that it survives.
		String colour = savedEntry().getColor();
		tap(a, R.id.action_grid, "Goal", true);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		edit.findViewById(R.id.new_custom_action_color_pick).performClick();
		ShadowLooper.idleMainLooper();
		ViewGroup swatches = (ViewGroup) ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.custom);
		((ViewGroup) swatches.getChildAt(0)).getChildAt(1).performClick();
		// The Goal edit is cancelled after a swatch was picked; the Saved edit is then confirmed
		// without changes, and its colour must still be the one read at the start.
		edit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		tap(a, R.id.action_grid, "Saved", true);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		back(a);
		TestSupport.login("coach", "coach1");
		assertEquals(colour, savedEntry().getColor());
	}

	@Test
	public void chosenCustomActionsAreKeptForLive() throws Exception {
		Activity a = open("coach", false);
		// Tapping Press in the list chooses it for Live.
		tap(a, R.id.custom_actions_list, "Press", false);
		back(a);
		TestSupport.login("coach", "coach1");
		assertEquals(List.of("Press"), chosenActions());
	}

	@Test
	public void checkingTwoCustomActionsSwapsThem() throws Exception {
		Activity a = open("coach", false);
		// All checks every action; tapping two grid buttons in a row swaps them, so Press ends up
		// before 7 vs 6.
		TestSupport.click(a, "All");
		gridButton(a, "7 vs 6").performClick();
		gridButton(a, "Press").performClick();
		back(a);
		TestSupport.login("coach", "coach1");
		// Other tests may have added custom actions on the server; the seed's two come first.
		assertEquals(List.of("Press", "7 vs 6"), chosenActions().subList(0, 2));
	}

	@Test
	public void editedCustomActionIsKept() throws Exception {
		Activity a = open("coach", false);
		tap(a, R.id.custom_actions_list, "Press", false);
		// A long press on the grid button opens the edit dialog for that action.
		gridButton(a, "Press").performLongClick();
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.new_custom_action_name)).setText("Pressing");
		edit.findViewById(R.id.quick_fire_radio).performClick();
		((EditText) edit.findViewById(R.id.quick_fire_duration_start)).setText("4");
		ok(edit);
		back(a);
		TestSupport.login("coach", "coach1");
		CustomAction pressing = named(FullDataBundle.getInstance().getUserDefinedCustomActions(), "Pressing");
		// Choosing quick fire with a start of 4 stores type QUICK_FIRE, start 4 and end 3,
		// although no end was typed.
		assertEquals(CustomAction.QUICK_FIRE, pressing.getType());
		assertEquals(4, pressing.getTimeStart());
		assertEquals(3, pressing.getTimeEnd());
	}

	@Test
	public void aNewCustomActionTakesNoColourFromAnEditedOne() throws Exception {
		Activity a = open("coach", false);
		tap(a, R.id.custom_actions_list, "Press", false);
		gridButton(a, "Press").performLongClick();
		// The edit is cancelled before the new form opens, so whatever colour the edit held must
		// not carry over.
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		edit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		TestSupport.click(a, "New custom action");
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) form.findViewById(R.id.new_custom_action_name)).setText("Wall");
		ok(form);
		CustomAction wall = named(FullDataBundle.getInstance().getCustomActions(), "Wall");
		// The reference is a default CustomAction's colour; the test then waits until the new
		// action is flagged as synced with the server.
		assertEquals(new CustomAction().getColor(), wall.getColor());
		TestSupport.waitFor(() -> wall.getSyncedWithServer());
	}

	@Test
	public void newCustomActionIsSentToTheServer() throws Exception {
		Activity a = open("mister", false);
		// mister starts from None, so the new action is the only one chosen.
		TestSupport.click(a, "None");
		TestSupport.click(a, "New custom action");
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) form.findViewById(R.id.new_custom_action_name)).setText("Counter");
		ok(form);
		CustomAction created = named(FullDataBundle.getInstance().getCustomActions(), "Counter");
		// The test waits for the server to confirm before leaving, so the next login downloads the
		// action.
		TestSupport.waitFor(() -> created.getSyncedWithServer());
		back(a);
		TestSupport.login("mister", "mister1");
		// contains() relies on CustomAction equality, so the downloaded action must equal the one
		// created; it is the only chosen action and it is marked as synced.
		assertTrue(FullDataBundle.getInstance().getCustomActions().contains(created));
		assertEquals(List.of("Counter"), chosenActions());
		assertTrue(FullDataBundle.getInstance().getUserDefinedCustomActions().get(0).getSyncedWithServer());
	}
}

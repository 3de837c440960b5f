/*
 * Exercises the stats screen on a match built and recorded through LiveActivityTest. Before each
 * test, one goal is recorded for the left team and one save for the right team, then Switch >
 * Stats opens the screen with the intent Live started. Helpers collect the views the code added to
 * the field and goal layouts and the teardrop markers on the timeline, pick filter list items and
 * spinner entries by label, and read table rows as lists of strings. The assertions follow those
 * two actions through circles labelled with player numbers, timeline markers, details text and
 * count tables.
 */
package com.tallelin.smartcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.tallelin.smartcoach.datatypes.FieldAction;
import com.tallelin.smartcoach.datatypes.SavedMatch;
import com.tallelin.smartcoach.datatypes.SimpleAction;
import com.tallelin.smartcoach.fragments.stats.TeardropShape;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The stats screen's jobs (J-S1 to J-S8), on a match made in New match (so each team has its incognito
 * player) and recorded in Live, opened from Live's Switch > Stats as the app opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class StatsActvityTest {
	/**
	 * A LiveActivityTest instance is used as a helper to drive Live; its live field holds the
	 * running Live activity and its match.
	 */
	private final LiveActivityTest match = new LiveActivityTest();
	private StatsActvity activity;

	/** A goal by 4. Pires (Lions HC), a save of a shot by 8. Lima (Porto Sharks), then Switch > Stats. */
	@Before
	public void openFromLive() throws Exception {
		match.start("coach", "coach1");
		match.record(2, "Goal");
		match.record(R.id.right_team, 5, "Saved");
		TestSupport.click(match.live, "Switch");
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_stats, 0);
		open(shadowOf(match.live).getNextStartedActivity());
	}

	private void open(Intent intent) {
		activity = Robolectric.buildActivity(StatsActvity.class, intent).setup().visible().get();
		// Idling lets layout work that the screen posts during start run before its views are
		// read.
		ShadowLooper.idleMainLooper();
	}

	/** Texts of the views that the code added to a container after its first `skip` layout children. */
	private List<String> added(int id, int skip) {
		// skip is the number of children the layout itself starts with, so what remains are the
		// views drawn for actions; children that are not TextViews count as "".
		ViewGroup group = (ViewGroup) activity.findViewById(id);
		List<String> texts = new ArrayList<>();
		for (int i = skip; i < group.getChildCount(); i++)
			texts.add(group.getChildAt(i) instanceof TextView ? ((TextView) group.getChildAt(i)).getText().toString() : "");
		return texts;
	}

	private List<View> markers() {
		// Only TeardropShape children are counted, leaving out any other views on the timeline.
		ViewGroup timeline = (ViewGroup) activity.findViewById(R.id.timeline_proper);
		List<View> markers = new ArrayList<>();
		for (int i = 0; i < timeline.getChildCount(); i++)
			if (timeline.getChildAt(i) instanceof TeardropShape)
				markers.add(timeline.getChildAt(i));
		return markers;
	}

	private void tapFilter(String name) {
		ListView list = (ListView) activity.findViewById(R.id.filter_list);
		// performItemClick with a null view still calls the listener with the position, which is
		// found by matching the action name.
		for (int i = 0; i < list.getCount(); i++)
			if (name.equals(((SimpleAction) list.getItemAtPosition(i)).getName()))
				list.performItemClick(null, i, 0);
		ShadowLooper.idleMainLooper();
	}

	private void choose(int spinnerId, String label) {
		Spinner spinner = (Spinner) activity.findViewById(spinnerId);
		// The spinner item itself must equal the label; setSelection leaves the listener call to
		// the looper, which is idled afterwards.
		for (int i = 0; i < spinner.getCount(); i++)
			if (label.equals(spinner.getItemAtPosition(i)))
				spinner.setSelection(i);
		ShadowLooper.idleMainLooper();
	}

	private static List<String> row(TableLayout table, int index) {
		// Reads every cell of the given row as text; row 0 is the header.
		TableRow row = (TableRow) table.getChildAt(index);
		List<String> cells = new ArrayList<>();
		for (int i = 0; i < row.getChildCount(); i++)
			cells.add(((TextView) row.getChildAt(i)).getText().toString());
		return cells;
	}

	@Test
	public void showsActionsOnFieldAndTimeline() {
		// The filter list offers Shot and the team spinner starts on All teams; All then shows
		// both actions as two field circles, two goal circles and two markers.
		assertTrue(TestSupport.findByText(activity.findViewById(R.id.filter_list), "Shot") != null);
		assertEquals("All teams", ((Spinner) activity.findViewById(R.id.team_spiner)).getSelectedItem());
		TestSupport.click(activity, "All");
		// Skipping 6 children on the field layout and 2 on the goal layout leaves only the circles
		// drawn for actions.
		assertEquals(Arrays.asList("4", "8"), added(R.id.stats_field_layout, 6));
		assertEquals(Arrays.asList("4", "8"), added(R.id.stats_goal_layout, 2));
		assertEquals(2, markers().size());
	}

	/** A new app run reads the match back as the server and the device have it, with its incognito players. */
	@Test
	public void opensFromHomeOnceTheMatchIsSyncedAndDownloaded() throws Exception {
		// sync sends the match to the server; after a new login, Home lists the match and tapping
		// its grid cell selects it for Stats.
		match.sync();
		HomeActivity home = TestSupport.openHome(TestSupport.login("coach", "coach1"));
		GridView grid = (GridView) home.findViewById(R.id.match_info_grid);
		for (int i = 0; i < grid.getCount(); i++)
			if (((SavedMatch) grid.getItemAtPosition(i)).getMatchUid().equals(match.live.match.getUid()))
				grid.performItemClick(null, i, 0);
		TestSupport.click(home, "Stats");
		open(shadowOf(home).getNextStartedActivity());
		TestSupport.click(activity, "All");
		assertEquals(Arrays.asList("4", "8"), added(R.id.stats_field_layout, 6));
		// Narrowing step by step to Porto Sharks, Left back and Rafael Lima leaves a single
		// circle, 8, and a single marker.
		choose(R.id.team_spiner, "Porto Sharks");
		choose(R.id.position_spiner, "Left back");
		choose(R.id.player_spiner, "Rafael Lima");
		assertEquals(Arrays.asList("8"), added(R.id.stats_field_layout, 6));
		assertEquals(1, markers().size());
	}

	@Test
	public void filtersByActionType() {
		// Each filter tap adds that action type: Saved alone shows 8, adding Goal shows 4 and 8,
		// and None clears both the field and the timeline.
		tapFilter("Saved");
		assertEquals(Arrays.asList("8"), added(R.id.stats_field_layout, 6));
		assertEquals(1, markers().size());
		tapFilter("Goal");
		assertEquals(Arrays.asList("4", "8"), added(R.id.stats_field_layout, 6));
		TestSupport.click(activity, "None");
		assertEquals(0, added(R.id.stats_field_layout, 6).size());
		assertEquals(0, markers().size());
	}

	@Test
	public void filtersByTeamPositionOrPlayerAndTabulatesCounts() {
		TestSupport.click(activity, "All");
		choose(R.id.team_spiner, "Lions HC");
		// Lions HC alone leaves circle 4, and the table header reads Name, Goal, Saved.
		assertEquals(Arrays.asList("4"), added(R.id.stats_field_layout, 6));
		TableLayout table = (TableLayout) activity.findViewById(R.id.stats_table);
		assertEquals(Arrays.asList("Name", "Goal", "Saved"), row(table, 0).subList(0, 3));
		assertEquals(10, table.getChildCount()); // eight players and the incognito one
		// Row 2 is 4. Pires with one goal; a dash stands where a count is zero.
		assertEquals(Arrays.asList("4. Pires", "1", "-"), row(table, 2).subList(0, 3));
		choose(R.id.position_spiner, "Left back");
		assertEquals(0, added(R.id.stats_field_layout, 6).size());
		// With Left back chosen, the table keeps one player row, 7. Lobo, and the field shows no
		// circle because he has no actions.
		assertEquals("7. Lobo", row(table, 1).get(0));
		assertEquals(2, table.getChildCount());
		choose(R.id.team_spiner, "Porto Sharks");
		choose(R.id.player_spiner, "Rafael Lima");
		assertEquals(Arrays.asList("8"), added(R.id.stats_field_layout, 6));
		assertEquals(Arrays.asList("8. Lima", "-", "1"), row(table, 1).subList(0, 3));
	}

	@Test
	public void inspectsAnAction() {
		TestSupport.click(activity, "All");
		ViewGroup field = (ViewGroup) activity.findViewById(R.id.stats_field_layout);
		// Child 6 is the first circle after the layout's own children; clicking it swaps its
		// background and shows the goal's details.
		View circle = field.getChildAt(6);
		Object before = circle.getBackground();
		assertTrue(circle.performClick());
		assertNotSame(before, circle.getBackground());
		assertEquals("4. Joao Pires", ((TextView) activity.findViewById(R.id.player_name)).getText().toString());
		assertEquals("Shot > Goal", ((TextView) activity.findViewById(R.id.field_action_description)).getText().toString());
		// Marker 1 is the second action, the save, and the details show its team as well.
		assertTrue(markers().get(1).performClick());
		assertEquals("8. Rafael Lima", ((TextView) activity.findViewById(R.id.player_name)).getText().toString());
		assertEquals("Porto Sharks", ((TextView) activity.findViewById(R.id.team_name)).getText().toString());
	}

	/** An action with no circle (heat map mode) or no marker (hidden by the filters) is shown where it has one. */
	@Test
	public void highlightsAnActionWithoutMarker() {
		TestSupport.click(activity, "All");
		// Heat map mode removes the circles, yet a marker tap still fills in the details.
		activity.findViewById(R.id.toggle_heatmap).performClick();
		assertTrue(markers().get(1).performClick());
		assertEquals("8. Rafael Lima", ((TextView) activity.findViewById(R.id.player_name)).getText().toString());
		// The goal is taken from marker 0's tag before the filters hide that marker.
		FieldAction goal = (FieldAction) markers().get(0).getTag();
		TestSupport.click(activity, "None");
		tapFilter("Saved");
		// With only Saved shown, the goal has no marker; calling statsFieldActionClicked with it
		// still shows the scorer's details.
		activity.statsFieldActionClicked(goal);
		assertEquals("4. Joao Pires", ((TextView) activity.findViewById(R.id.player_name)).getText().toString());
	}

	/** The field's view made again (the fragment kept) draws its circles at the same size. */
	@Test
	@Config(qualifiers = "+xhdpi")
	public void keepsCircleSizeWhenTheFieldViewIsMadeAgain() {
		TestSupport.click(activity, "All");
		int size = ((TextView) ((ViewGroup) activity.findViewById(R.id.stats_field_layout)).getChildAt(6)).getMinWidth();
		// Detaching and then attaching the kept fragment destroys and rebuilds only its view; All
		// then redraws the circles for comparison.
		activity.getFragmentManager().beginTransaction().detach(activity.fieldFrag).commit();
		activity.getFragmentManager().executePendingTransactions();
		activity.getFragmentManager().beginTransaction().attach(activity.fieldFrag).commit();
		activity.getFragmentManager().executePendingTransactions();
		TestSupport.click(activity, "All");
		assertEquals(size, ((TextView) ((ViewGroup) activity.findViewById(R.id.stats_field_layout)).getChildAt(6)).getMinWidth());
	}

	@Test
	public void togglesHeatMapAndGrouping() {
		TestSupport.click(activity, "All");
		// Heat map hides the circles, and a second toggle brings both back.
		activity.findViewById(R.id.toggle_heatmap).performClick();
		assertEquals(0, added(R.id.stats_field_layout, 6).size());
		activity.findViewById(R.id.toggle_heatmap).performClick();
		assertEquals(2, added(R.id.stats_field_layout, 6).size());
		assertEquals("Porto Sharks", ((TextView) activity.findViewById(R.id.team_name_top_left)).getText().toString());
		// Grouping changes the top-left label from a team name to the team and its half, while
		// both circles stay.
		activity.findViewById(R.id.toggle_grouping).performClick();
		assertEquals("Lions HC 1st half", ((TextView) activity.findViewById(R.id.team_name_top_left)).getText().toString());
		assertEquals(2, added(R.id.stats_field_layout, 6).size());
	}

	@Test
	public void showsPerPlayerCountTable() {
		TestSupport.click(activity, "All");
		// Table opens a dialog of per-player counts with Shot, Goal and Save columns; its 19 rows
		// are the header plus both teams' players.
		TestSupport.click(activity, "Table");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TableLayout table = (TableLayout) dialog.findViewById(R.id.stats_table);
		assertEquals(Arrays.asList("Name", "Shot", "Goal", "Save"), row(table, 0).subList(0, 4));
		assertEquals(Arrays.asList("4. Pires", "1", "1", "-"), row(table, 2).subList(0, 4));
		assertEquals(Arrays.asList("16. Faria", "1", "-", "1"), row(table, 8).subList(0, 4));
		assertEquals(19, table.getChildCount());
	}

	@Test
	public void switchesToTheAlternativeFieldLayout() {
		// Debug switches to the alternative field layout, whose parent is horizontal, and both
		// circles are still drawn there.
		TestSupport.click(activity, "Debug");
		View field = activity.findViewById(R.id.stats_field_layout);
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) field.getParent()).getOrientation());
		TestSupport.click(activity, "All");
		assertEquals(Arrays.asList("4", "8"), added(R.id.stats_field_layout, 6));
	}

	@Test
	public void switchesScreens() {
		TestSupport.click(activity, "Switch");
		// Live is started with only FLAG_ACTIVITY_REORDER_TO_FRONT, which brings the existing Live
		// forward; the same popup then opens Tactical, and up finishes the screen.
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_live, 0);
		Intent live = shadowOf(activity).getNextStartedActivity();
		assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, live.getFlags());
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_tactical, 0);
		assertEquals(TacticalActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}


	/** Recreated (as on a rotation), each zone shows one pane, and the filters act on the panes shown. */
	@Test
	public void recreateKeepsOnePanePerZone() {
		// After recreate, each of the four zones holds exactly one child, and All still finds two
		// markers, so the filters act on the restored panes.
		ActivityController<StatsActvity> screen = Robolectric.buildActivity(StatsActvity.class, activity.getIntent()).setup().visible();
		screen.recreate();
		activity = screen.get();
		ShadowLooper.idleMainLooper();
		for (int zone : new int[] { R.id.stats_filter_list, R.id.stats_field_zone, R.id.stats_table_zone, R.id.stats_timeline_zone })
			assertEquals(1, ((ViewGroup) activity.findViewById(zone)).getChildCount());
		TestSupport.click(activity, "All");
		assertEquals(2, markers().size());
	}
}

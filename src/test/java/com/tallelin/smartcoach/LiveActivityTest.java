/*
 * Robolectric tests of the live recording screen in a landscape 1280x800 dp configuration, reached
 * the way the app reaches it: start logs in, opens HomeActivity, drives NewMatchActivity to pick
 * teams and players, opens LiveActivity and presses Start match. Helpers find fragments by the id
 * of the slot that holds them, read the action bar's custom view and the latest dialogs, and
 * record a field action by touching the field, picking a player, an action and, for shots, the
 * goal. Server-side checks fetch the match back through reply and serverMatch. The fields setUp,
 * liveScreen and live are set by start and openLive, and nearly every helper idles the main looper
 * so posted fragment transactions and clicks have landed before it looks.
 */
package com.tallelin.smartcoach;

import static com.tallelin.smartcoach.TestSupport.click;
import static com.tallelin.smartcoach.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.tallelin.smartcoach.datatypes.CustomAction;
import com.tallelin.smartcoach.datatypes.CustomActionCue;
import com.tallelin.smartcoach.datatypes.FieldAction;
import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.Match;
import com.tallelin.smartcoach.datatypes.MenuEntry;
import com.tallelin.smartcoach.datatypes.Player;
import com.tallelin.smartcoach.datatypes.Team;
import com.tallelin.smartcoach.fragments.live.FieldFragment;
import com.tallelin.smartcoach.fragments.live.GoalFragment;
import com.tallelin.smartcoach.fragments.live.LiveStatsGoalFragment;
import com.tallelin.smartcoach.fragments.live.SimpleActionsFragment;
import com.tallelin.smartcoach.fragments.live.info.FieldPositionHeatMapFragment;
import com.tallelin.smartcoach.rpc.Api;
import com.tallelin.smartcoach.rpc.ServerResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The live screen's jobs (J-V1..J-V26) and the sync rules, reached from a new match as the app reaches it.
 * Its package-private steps also take other screens' tests to a match recorded in Live.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class LiveActivityTest {
	/**
	 * Kept after Live opens so a test can press start again on the same set-up screen to continue
	 * the match.
	 */
	private NewMatchActivity setUp;
	/**
	 * The controller, which tests use to pause, resume, save state and destroy the live screen.
	 */
	private ActivityController<LiveActivity> liveScreen;
	/**
	 * Package-private so other screens' tests can reach the match recorded here.
	 */
	LiveActivity live;

	/** Logs in, picks both teams with everyone on the field except the first home player (bench), starts. */
	void start(String user, String password) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FullDataBundle.getInstance().setHasWarnedReadOnly(false); // a new app run has warned of nothing yet
		HomeActivity home = TestSupport.openHome(TestSupport.login(user, password));
		home.newMatch(null);
		// The set-up screen is built from the intent HomeActivity's newMatch started.
		setUp = Robolectric.buildActivity(NewMatchActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		for (int side : new int[] {R.id.new_match_right, R.id.new_match_left}) {
			ListView teams = (ListView) view(setUp, side, R.id.select_team_list);
			// The left side always takes the first team and the right side the second, so the two
			// sides differ; if the list holds only one team, a new one is made for the right.
			if (side == R.id.new_match_left || teams.getCount() > 1)
				teams.performItemClick(null, side == R.id.new_match_left ? 0 : 1, 0);
			else
				newTeam(side);
			view(setUp, side, R.id.select_player_all_players).performClick();
		}
		for (int i = 0; i < 2; i++)
			((ListView) view(setUp, R.id.new_match_left, R.id.new_match_player_list)).getChildAt(0).performClick();
		setUp.findViewById(R.id.start_cont_game).performClick();
		openLive();
		click(live, "Start match");
	}

	/** A toggle reports no click listener, so it is pressed directly. */
	private void toggle(String label) {
		TestSupport.findByText(live.getWindow().getDecorView(), label).performClick();
		idle();
	}

	private void newTeam(int side) {
		view(setUp, side, R.id.new_match_new_team).performClick();
		button(DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * The controller stops short of visible so the first server reply can arrive before the action
	 * bar exists, the case the later comment describes.
	 */
	private void openLive() throws Exception {
		liveScreen = Robolectric.buildActivity(LiveActivity.class, shadowOf(setUp).getNextStartedActivity()).create().start().postCreate(null).resume();
		live = liveScreen.get();
		// The connection check runs off the test thread, so this polls until the screen reports it
		// is online.
		waitFor(() -> live.online);
		// The first reply came in before the screen showed and made its action bar.
		liveScreen.visible().topActivityResumed(true);
		assertEquals(live.getString(R.string.online), barText(R.id.network_status));
		// Requests go out one at a time: once this one is answered, the one sent on going online went with the token.
		reply(new Api()::checkConnection);
	}

	/** Through the drawer's custom actions settings: the choice made there, then back to the live screen. */
	private void chooseCustomActions(Consumer<Activity> choice) {
		click(live, "Custom actions settings");
		liveScreen.pause();
		Activity settings = Robolectric.buildActivity(CustomActionsSettingsActivity.class, shadowOf(live).getNextStartedActivity()).setup().get();
		choice.accept(settings);
		settings.onBackPressed();
		liveScreen.resume();
		idle();
	}

	private static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Idles first so pending fragment transactions have committed before the fragment is looked up
	 * by its container id.
	 */
	private static View view(Activity activity, int slot, int id) {
		idle();
		return activity.getFragmentManager().findFragmentById(slot).getView().findViewById(id);
	}

	private Fragment slot(int id) {
		idle();
		return live.getFragmentManager().findFragmentById(id);
	}

	private View bar(int id) {
		// The action bar's custom view holds the clock, scores, timeout button and network and
		// notification areas.
		return live.getActionBar().getCustomView().findViewById(id);
	}

	private String barText(int id) {
		idle();
		return ((TextView) bar(id)).getText().toString();
	}

	private static void button(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	private void touch(int id) {
		touch(id, 50, 50);
	}

	/**
	 * Sends a lone ACTION_DOWN at (x, y) in the view's own coordinates; the default point (50, 50)
	 * serves when the spot does not matter.
	 */
	private void touch(int id, float x, float y) {
		slot(R.id.live_field).getView().findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		idle();
	}

	private AdapterView<?> grid(int side, int id) {
		return (AdapterView<?>) view(live, side, id);
	}

	/**
	 * Clicks the player and returns the Player at that position, read from the adapter.
	 */
	private Player player(int side, int position) {
		AdapterView<?> players = grid(side, R.id.player_grid);
		players.performItemClick(null, position, 0);
		idle();
		return (Player) players.getItemAtPosition(position);
	}

	private void longPress(AdapterView<?> grid, int position) {
		// Calls the long-click listener directly with the child view at that position.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, 0);
		idle();
	}

	/**
	 * Finds the menu entry by short label; a missing label fails the test with the label as its
	 * message.
	 */
	private int entry(String label) {
		AdapterView<?> actions = grid(R.id.live_field, R.id.simple_action_grid);
		for (int i = 0; i < actions.getCount(); i++)
			if (((MenuEntry) actions.getItemAtPosition(i)).getShortLabel().equals(label))
				return i;
		throw new AssertionError(label);
	}

	private void action(String label) {
		grid(R.id.live_field, R.id.simple_action_grid).performItemClick(null, entry(label), 0);
		idle();
	}

	/** Field, a left-panel player, the action and, for shots, the goal. */
	FieldAction record(int player, String label) {
		return record(R.id.left_team, player, label);
	}

	/** The same with a player of the given side's panel. */
	FieldAction record(int side, int player, String label) {
		touch(R.id.field_image);
		player(side, player);
		action(label);
		// A shot moves the field slot to the goal view, which needs its own touch to place the
		// shot.
		if (slot(R.id.live_field) instanceof GoalFragment)
			touch(R.id.goal_layout);
		return live.currentFieldAction;
	}

	private FieldAction last() {
		return live.fieldActions.get(live.fieldActions.size() - 1);
	}

	private ListView list() {
		return (ListView) view(live, R.id.live_info, R.id.field_action_list);
	}

	/**
	 * Row 0 is taken as the newest action; its delete button opens a confirmation that is
	 * accepted.
	 */
	private void deleteNewestListed() {
		list().getChildAt(0).findViewById(R.id.delete_action).performClick();
		button(DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Sets the time dialog's pickers and confirms; for example 2 and 5 give 125 seconds, as
	 * undoEditAndDeleteActions checks.
	 */
	private void setPickers(int minutes, int seconds) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((NumberPicker) dialog.findViewById(R.id.minutes)).setValue(minutes);
		((NumberPicker) dialog.findViewById(R.id.seconds)).setValue(seconds);
		button(DialogInterface.BUTTON_POSITIVE);
	}

	private void setPeriod(int item) {
		bar(R.id.half_indicator).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	/**
	 * Tapping the notification area sends the pending changes; the pending count reaching 0 means
	 * every one was answered.
	 */
	void sync() throws Exception {
		bar(R.id.notification_area).performClick();
		waitFor(() -> barText(R.id.notification_number).equals("0"));
	}

	private static ServerResponse reply(Consumer<Handler> call) throws Exception {
		ServerResponse[] reply = new ServerResponse[1];
		// The handler keeps whatever message arrives, reply or error, as the ServerResponse and
		// returns true to mark it handled.
		call.accept(new Handler(Looper.getMainLooper(), msg -> {
			reply[0] = (ServerResponse) msg.obj;
			return true;
		}));
		waitFor(() -> reply[0] != null);
		return reply[0];
	}

	private Match serverMatch() throws Exception {
		FullDataBundle data = FullDataBundle.getInstance();
		// Parses the server's copy with the bundle's positions, menu and custom actions, so it can
		// be compared with what Live holds.
		return Api.parseMatch(data.getPositions(), data.getFullMenu(), data.getUserDefinedCustomActions(), reply(h -> new Api().getMatch(live.match.getUid(), h)), live);
	}

	private long count(ArrayList<FieldAction> actions, boolean special) {
		// Special actions are the ones that carry a special type, such as period starts, timeouts
		// and substitutions, as opposed to recorded plays.
		return actions.stream().filter(a -> a.getSpecial() == special).count();
	}

	private File cache(String suffix) {
		// The user folder is fixed as coach, so this path fits only matches recorded after logging
		// in as coach.
		return new File(live.getExternalFilesDir(null), "/coach/" + live.match.getUid() + suffix);
	}

	/** Clicks, in their order, the items of the list or grid whose label (as label gives it) is one of labels. */
	private static void pick(AdapterView<?> list, Function<Object, String> label, String... labels) {
		// Labels are clicked in the order given, the first matching item each time; a label with
		// no match is skipped without failing.
		for (String wanted : labels)
			for (int i = 0; i < list.getCount(); i++)
				if (label.apply(list.getItemAtPosition(i)).equals(wanted)) {
					list.performItemClick(null, i, 0);
					idle();
					break;
				}
	}

	/** How many fragments of the type the manager and the managers nested in its fragments hold. */
	private static long nested(FragmentManager manager, Class<?> type) {
		long n = 0;
		for (Fragment f : manager.getFragments())
			n += (type.isInstance(f) ? 1 : 0) + nested(f.getChildFragmentManager(), type);
		return n;
	}

	/** Whether the heat map in the Shots tab's slot shows any heat. */
	private boolean heat(int slot) {
		View map = slot(slot).getView().findViewById(R.id.field_heat_map);
		// The map is drawn into a bitmap of its own size, and any pixel that is not fully
		// transparent counts as heat; the tests that use it run in native graphics mode.
		Bitmap shown = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(shown));
		int[] pixels = new int[shown.getWidth() * shown.getHeight()];
		shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
		return Arrays.stream(pixels).anyMatch(p -> Color.alpha(p) > 0);
	}

	/** The first on-field player of the left panel who is (or is not) a goalkeeper. */
	private int leftPlayer(boolean keeper) {
		AdapterView<?> players = grid(R.id.left_team, R.id.player_grid);
		// Scans the on-field grid in display order, from position 0.
		for (int i = 0; ; i++)
			if (((Player) players.getItemAtPosition(i)).getPosition().getIsGoalkeeper() == keeper)
				return i;
	}

	@Test
	public void startRecordActionsAndSeeThemInPreviewListAndScore() throws Exception {
		start("coach", "coach1");
		// Starting the match records a period start first, and while the clock runs its button
		// reads STOP.
		assertEquals(FieldAction.PERIOD_START, live.fieldActions.get(0).getSpecialType());
		assertEquals("STOP", barText(R.id.clock_indicator));
		assertTrue(slot(R.id.live_field) instanceof FieldFragment);

		touch(R.id.field_image);
		Player shooter = player(R.id.left_team, 0);
		assertTrue(slot(R.id.live_field) instanceof SimpleActionsFragment);
		action("Goal");
		assertTrue(slot(R.id.live_field) instanceof GoalFragment);
		touch(R.id.goal_layout);
		FieldAction goal = last();
		assertSame(shooter, goal.getStartingPlayer());
		// A home player shooting from the left panel attacks to the right, and the away team's
		// goalkeeper is taken as the one facing the shot.
		assertEquals("right", goal.getDirection());
		assertSame(live.match.getAwayTeam().getGoalKeeper(), goal.getGoalKeeper());
		assertEquals("Shot, Goal", ((TextView) view(live, R.id.prev_action_frag, R.id.action_text)).getText().toString());
		assertEquals("1", barText(R.id.home_score));
		// Two unsent changes: the period start and the goal.
		assertEquals("2", barText(R.id.notification_number));

		FieldAction lost = record(2, "Lost");
		live.findViewById(R.id.away_team_incognito).performClick();
		idle();
		// Tapping the away team's incognito marker after Lost makes it the action's ending player.
		assertSame(live.match.getAwayTeam().getIncognito(live), lost.getEndingPlayer());

		click(live, "List");
		// The list holds the period start, the goal and the lost ball.
		assertEquals(3, list().getCount());
		assertEquals(live.match.getHomeTeam().getName(), ((TextView) list().getChildAt(0).findViewById(R.id.team_name)).getText().toString());
	}

	/** The seed's Assist has an end point and a receiver: the line shows at the end point's tap. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void recordAnActionWithAnEndPointAndAReceiver() throws Exception {
		start("coach", "coach1");
		FieldAction assist = record(1, "Assist");
		assertTrue(slot(R.id.live_field) instanceof FieldFragment);
		// With the start at (50, 50) and the end at (250, 150), the line's midpoint is (150, 100),
		// the pixel checked for a strong red.
		touch(R.id.field_image, 250, 150);
		View field = slot(R.id.live_field).getView().findViewById(R.id.field_image);
		Bitmap shown = Bitmap.createBitmap(field.getWidth(), field.getHeight(), Bitmap.Config.ARGB_8888);
		field.draw(new Canvas(shown));
		int halfway = shown.getPixel(150, 100);
		assertTrue(Integer.toHexString(halfway), Color.red(halfway) > 200 && Color.green(halfway) < 80);
		player(R.id.left_team, 1);
		// Picking the shooter again as receiver is refused with a toast, leaving the action open
		// for another player.
		assertEquals(live.getString(R.string.same_player), ShadowToast.getTextOfLatestToast());
		Player receiver = player(R.id.left_team, 2);
		assertTrue(assist.isComplete());

		sync();
		// After syncing, the first plain action on the server must match the assist's points and
		// players.
		FieldAction back = serverMatch().getFieldActions().stream().filter(a -> !a.getSpecial()).findFirst().get();
		assertEquals(assist.getStartingPosition(), back.getStartingPosition());
		assertEquals(assist.getEndingPosition(), back.getEndingPosition());
		assertEquals(assist.getStartingPlayer().getPlayerUid(), back.getStartingPlayer().getPlayerUid());
		assertEquals(receiver.getPlayerUid(), back.getEndingPlayer().getPlayerUid());
	}

	@Test
	public void undoEditAndDeleteActions() throws Exception {
		start("coach", "coach1");
		touch(R.id.field_image);
		player(R.id.left_team, 0);
		// Undo after a player is picked returns to the field and clears that player from the
		// action in progress.
		live.findViewById(R.id.preview_undo).performClick();
		assertTrue(slot(R.id.live_field) instanceof FieldFragment);
		assertEquals(null, live.currentFieldAction.getStartingPlayer());

		FieldAction goal = record(0, "Goal");
		click(live, "List");
		list().getChildAt(0).performClick();
		slot(R.id.prev_time_frag).getView().performClick();
		setPickers(2, 5);
		// 2 minutes 5 seconds is 125 seconds, and editing sets the modified flag.
		assertEquals(125, (int) goal.getTime());
		assertTrue(goal.getModified());
		slot(R.id.prev_player_frag).getView().performClick();
		assertSame(player(R.id.left_team, 2), goal.getStartingPlayer());

		slot(R.id.prev_action_frag).getView().performClick();
		action("Missed");
		assertEquals("Missed", goal.getEntry().getShortLabel());
		// Changing the shot to Missed drops its goal position and takes the goal off the score.
		assertEquals(null, goal.getGoalPosition());
		assertEquals("0", barText(R.id.home_score));

		deleteNewestListed();
		assertTrue(goal.getDeleted());
		// The deleted goal leaves only the period start in the list.
		assertEquals(1, list().getCount());
	}

	@Test
	public void runEditAndReverseTheClockMarkPeriodsAndTimeouts() throws Exception {
		start("coach", "coach1");
		// Waits until the clock has moved, proving it runs after Start match.
		waitFor(() -> !barText(R.id.clock_text).equals("00:00"));
		bar(R.id.clock_indicator).performClick();
		assertEquals("START", barText(R.id.clock_indicator));

		bar(R.id.clock_text).performClick();
		setPickers(10, 0);
		assertEquals(600, live.currentTime);
		click(live, "Up/Down");
		// Up/Down flips the display; the clock held at 600 seconds now reads 20:00.
		waitFor(() -> barText(R.id.clock_text).equals("20:00"));

		// Choosing the second period sets the time to 1800 with the clock stopped; choosing the
		// next item keeps 1800 and sets it running; item 4 jumps to 3600 with an overtime period
		// start.
		setPeriod(1);
		assertEquals(1800, live.currentTime);
		assertEquals("START", barText(R.id.clock_indicator));
		setPeriod(2);
		assertEquals(1800, live.currentTime);
		assertEquals("STOP", barText(R.id.clock_indicator));
		setPeriod(4);
		assertEquals(3600, live.currentTime);
		assertEquals(FieldAction.PERIOD_START_OVERTIME, last().getSpecialType());

		bar(R.id.timeout_btn).performClick();
		assertEquals(FieldAction.TIMEOUT, last().getSpecialType());
		assertSame(live.match.getHomeTeam(), last().getTeam());
		// The five actions end with the timeout, charged to the home team, which is selected by
		// default.
		assertEquals(5, live.fieldActions.size());
	}

	@Test
	public void setTheGoalkeeperAndSubstitute() throws Exception {
		start("coach", "coach1");
		AdapterView<?> onField = grid(R.id.left_team, R.id.player_grid);
		AdapterView<?> bench = grid(R.id.left_team, R.id.off_player_grid);
		Player out = (Player) onField.getItemAtPosition(1);
		Player in = (Player) bench.getItemAtPosition(0);
		Team home = live.match.getHomeTeam();

		// A long press opens the player's tooltip, whose substitution button sends the next bench
		// pick in for that player.
		longPress(onField, 1);
		view(live, R.id.left_team, R.id.substitution).performClick();
		bench.performItemClick(null, 0, 0);
		idle();
		FieldAction sub = last();
		assertEquals(FieldAction.SUBSTITUTION, sub.getSpecialType());
		assertSame(out, sub.getStartingPlayer());
		assertSame(in, sub.getEndingPlayer());
		assertTrue(in.getIsOnField());
		// The player coming on takes the leaving player's place in the grid.
		assertSame(in, onField.getItemAtPosition(1));

		longPress(onField, 1);
		view(live, R.id.left_team, R.id.player_tooltip_goalkeeper).performClick();
		assertSame(in, home.getGoalKeeper());

		longPress(onField, 1);
		// With a tooltip open, back closes the tooltip and does not leave the screen.
		live.onBackPressed();
		assertFalse(live.homeTeamFrag.isTipVisible());
		assertFalse(live.isFinishing());
	}

	@Test
	public void pickTheActingTeamAndSwapSides() throws Exception {
		start("coach", "coach1");
		Team away = live.match.getAwayTeam();
		// Tapping the right panel's header makes the away team the acting team, so the timeout is
		// charged to it.
		view(live, R.id.right_team, R.id.team_header_layout).performClick();
		assertSame(away, live.currentTeam);
		assertTrue(live.awayTeamFrag.getTeamSelected());
		bar(R.id.timeout_btn).performClick();
		assertSame(away, last().getTeam());

		click(live, "Switch teams");
		// After switching, the away team's panel sits on the left, and a player picked there
		// attacks to the right.
		assertSame(live.awayTeamFrag, slot(R.id.left_team));
		touch(R.id.field_image);
		player(R.id.left_team, 0);
		assertSame(away, live.currentFieldAction.getTeam());
		assertEquals("right", live.currentFieldAction.getDirection());
	}

	@Test
	public void tagReviewAndDeleteCustomCues() throws Exception {
		start("coach", "coach1");
		chooseCustomActions(settings -> click(settings, "All"));
		// Tapping Press starts a running cue, whose button then reads in capitals; tapping it
		// again ends the cue.
		toggle("Press");
		CustomActionCue press = live.customActionCues.get(0);
		assertTrue(press.isInProgress());
		toggle("PRESS");
		assertTrue(press.isDone());
		toggle("7 vs 6");
		toggle("7 VS 6");
		assertEquals(2, live.customActionCues.size());
		// Three unsent changes: the period start and the two cues.
		assertEquals("3", barText(R.id.notification_number));

		click(live, "Cues");
		ListView cues = (ListView) view(live, R.id.live_info, R.id.custom_action_cue_list);
		assertEquals(2, cues.getCount());
		cues.getChildAt(0).findViewById(R.id.delete_cue).performClick();
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, cues.getCount());
		// Row 0 of the cue list is the newer cue, the second in the list, which is flagged deleted
		// and hidden.
		assertTrue(live.customActionCues.get(1).getDeleted());

		click(live, "Custom info");
		View row = ((ViewGroup) view(live, R.id.live_info, R.id.custom_info_grid)).getChildAt(0);
		assertEquals("1", ((TextView) row.findViewById(R.id.home_custom_count)).getText().toString());
	}

	@Test
	public void customActionsChosenFromTheDrawerStayOnTheCustomTab() throws Exception {
		start("coach", "coach1");
		// None gives the settings screen a new list; then the coach's live ones, Press and 7 vs 6.
		chooseCustomActions(settings -> {
			click(settings, "None");
			ListView list = (ListView) settings.findViewById(R.id.filter_list);
			for (int i = 0; i < list.getCount(); i++)
				if (!((CustomAction) list.getItemAtPosition(i)).getName().equals("Video review"))
					list.performItemClick(null, i, 0);
		});
		click(live, "List");
		click(live, "Custom");
		View grid = view(live, R.id.live_info, R.id.custom_action_grid);
		assertNotNull(TestSupport.findByText(grid, "Press"));
		assertNotNull(TestSupport.findByText(grid, "7 vs 6"));
		toggle("7 vs 6");
		assertEquals("7 vs 6", live.customActionCues.get(0).getCustomAction().getName());
	}

	@Test
	public void quickFireCuesAndTheSummaryButtons() throws Exception {
		// This user's live screen hides the timeout button.
		start("mister", "mister1");
		assertEquals(View.INVISIBLE, bar(R.id.timeout_btn).getVisibility());
		chooseCustomActions(settings -> click(settings, "All"));
		toggle("Set piece");
		CustomActionCue cue = live.customActionCues.get(0);
		assertTrue(cue.isDone());
		// Set piece ends as soon as it starts, with an end time about four seconds after the
		// current real time, within one second.
		assertEquals(live.getRealTime() + 4, cue.getEndTime(), 1);

		click(live, "Custom info");
		ViewGroup summary = (ViewGroup) view(live, R.id.live_info, R.id.custom_info_grid);
		View row = null;
		for (int i = 0; i < summary.getChildCount(); i++)
			if (TestSupport.findByText(summary.getChildAt(i), "Set piece") != null)
				row = summary.getChildAt(i);
		// The away button on a summary row adds one more cue of that action for the away team.
		row.findViewById(R.id.away_button).performClick();
		idle();
		assertEquals(2, live.customActionCues.size());
		assertSame(live.match.getAwayTeam(), live.customActionCues.get(1).getTeam());
	}

	@Test
	public void liveStatsAndHeatMapsTab() throws Exception {
		start("coach", "coach1");
		record(1, "Goal");
		click(live, "Shots");
		Thread.sleep(500); // the heat maps take the team filter from a 200 ms timer
		AdapterView<?> chunks = grid(R.id.live_field, R.id.stats_grid);
		assertTrue(chunks.getCount() > 0);
		Player shooter = player(R.id.left_team, 1);
		// Picking a player filters the Shots tab, and the near header shows that player's last
		// name.
		assertEquals(shooter.getLastName(), ((TextView) live.findViewById(R.id.home_header)).getText().toString());
		assertTrue(chunks.getCount() > 0);
		((AdapterView<?>) ((ViewGroup) chunks).getChildAt(0).findViewById(R.id.chunk_data_zone)).performItemClick(null, 0, 0);
		idle();
		// Undo from the Shots tab returns the field slot to the field view.
		live.findViewById(R.id.preview_undo).performClick();
		assertTrue(slot(R.id.live_field) instanceof FieldFragment);
	}

	@Test
	public void syncTheMatchAndSeeNoErrors() throws Exception {
		start("coach", "coach1");
		record(0, "Goal");
		sync();
		Match back = serverMatch();
		// The server holds the goal as the one plain action and the period start as the one
		// special action.
		assertEquals(1, count(back.getFieldActions(), false));
		assertEquals(1, count(back.getFieldActions(), true));
		assertTrue(FullDataBundle.getInstance().getMatchStore().getSavedMatch(live.match.getUid()).getUpdatedInServer());
		// After a clean sync, tapping the network status reports no errors.
		bar(R.id.network_status).performClick();
		assertEquals(live.getString(R.string.error_dialog_title_no_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void autoSendSendsEachChangeAfterOneTap() throws Exception {
		start("coach", "coach1");
		click(live, "Auto send");
		record(0, "Missed");
		// With auto send on, the recorded action goes out without a tap on the notification area.
		waitFor(() -> barText(R.id.notification_number).equals("0"));
		assertEquals(2, serverMatch().getFieldActions().size());
	}

	@Test
	public void saveOnTheDeviceAndAutosave() throws Exception {
		start("coach", "coach1");
		click(live, "Save match");
		assertEquals(live.getString(R.string.match_saved_to_device), ShadowToast.getTextOfLatestToast());
		assertNotNull(FullDataBundle.getInstance().getMatchStore().getSavedMatch(live.match.getUid()));
		// Saving writes the match cache file in the background, so the test polls for it.
		waitFor(() -> cache("_match.cache.gz").exists());
		for (int i = 0; i < 4; i++)
			bar(R.id.timeout_btn).performClick();
		// The four timeouts lead to an autosave file beside the saved match.
		waitFor(() -> cache("_match_autosave.cache.gz").exists());
	}

	@Test
	public void offlineSavesOnTheDeviceAndReconnectingLogsInAgain() throws Exception {
		start("coach", "coach1");
		assertEquals("Online", barText(R.id.network_status));
		live.goOffline();
		assertEquals("Offline", barText(R.id.network_status));
		// While offline, a tap on the notification area saves the match on the device instead of
		// sending it.
		bar(R.id.notification_area).performClick();
		assertEquals(live.getString(R.string.save_offline), ShadowToast.getTextOfLatestToast());
		assertNotNull(FullDataBundle.getInstance().getMatchStore().getSavedMatch(live.match.getUid()));

		// The token is cleared, so coming back online must log in again to get a new one.
		FullDataBundle.getInstance().setApiToken(FullDataBundle.NO_TOKEN);
		live.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		waitFor(() -> "Online".equals(barText(R.id.network_status)));
		assertFalse(FullDataBundle.NO_TOKEN.equals(FullDataBundle.getInstance().getApiToken()));
	}

	@Test
	public void leaveSavingThenContinueThenLeaveDiscarding() throws Exception {
		start("coach", "coach1");
		record(0, "Goal");
		live.onBackPressed();
		// The positive button leaves and saves the match with its one home goal.
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(live.isFinishing());
		assertEquals(1, FullDataBundle.getInstance().getMatchStore().getSavedMatch(live.match.getUid()).getGoalsHome());

		setUp.findViewById(R.id.start_cont_game).performClick();
		openLive();
		// Continuing from the saved match restores the period start and the goal.
		assertEquals(2, live.fieldActions.size());
		click(live, "Continue match");
		assertTrue(slot(R.id.live_field) instanceof FieldFragment);
		assertEquals("STOP", barText(R.id.clock_indicator));
		record(0, "Goal");
		assertEquals("2", barText(R.id.home_score));
		live.onBackPressed();
		// The negative button leaves without saving, so the stored match still has one home goal.
		button(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(live.isFinishing());
		assertEquals(1, FullDataBundle.getInstance().getMatchStore().getSavedMatch(live.match.getUid()).getGoalsHome());
	}

	@Test
	public void switchScreensAndOpenSettings() throws Exception {
		start("coach", "coach1");
		click(live, "Switch");
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_stats, 0);
		Intent stats = shadowOf(live).getNextStartedActivity();
		assertEquals(StatsActvity.class.getName(), stats.getComponent().getClassName());
		assertNotNull(stats.getParcelableExtra("com.tallelin.smartcoach.HOME_TEAM"));
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_tactical, 0);
		// The tactical board gets the match's actions, here only the period start.
		assertEquals(1, shadowOf(live).getNextStartedActivity().getParcelableArrayListExtra(LiveActivity.ACTIONS).size());
		click(live, "Field actions settings");
		assertEquals(FieldActionsSettingsActivity.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
		click(live, "Custom actions settings");
		assertEquals(CustomActionsSettingsActivity.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void longPressAnActionButtonToRecolourIt() throws Exception {
		start("coach", "coach1");
		touch(R.id.field_image);
		player(R.id.left_team, 0);
		AdapterView<?> actions = grid(R.id.live_field, R.id.simple_action_grid);
		int goal = entry("Goal");
		longPress(actions, goal);
		// The long press opens a colour dialog whose custom area holds the row of swatches.
		ViewGroup swatches = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
		swatches.getChildAt(2).performClick();
		idle();
		int chosen = Color.parseColor(live.getResources().getStringArray(R.array.default_color_choice_values)[2]);
		// The stored colour must equal the third swatch's value made fully opaque.
		assertEquals(chosen | 0xFF000000, Color.parseColor(((MenuEntry) actions.getItemAtPosition(goal)).getColor()));
	}

	/** A running cue keeps running when the custom actions are reordered and the grid rebinds its buttons. */
	@Test
	public void reorderingCustomActionsLeavesARunningCueRunning() throws Exception {
		start("coach", "coach1");
		chooseCustomActions(settings -> click(settings, "All"));
		toggle("Press");
		CustomActionCue press = live.customActionCues.get(0);
		// None clears the list, then both actions are added back in a new order, so the grid
		// rebinds its buttons.
		chooseCustomActions(settings -> {
			click(settings, "None");
			pick((ListView) settings.findViewById(R.id.filter_list), a -> ((CustomAction) a).getName(), "7 vs 6", "Press");
		});
		assertTrue(press.isInProgress());
		assertEquals(1, live.customActionCues.size());
	}

	/** In the field actions settings, a selected entry whose filter is taken off is no longer the one a second tap swaps with. */
	@Test
	public void aSelectedFieldActionLeavesTheSelectionWithItsFilter() throws Exception {
		start("coach", "coach1");
		click(live, "Field actions settings");
		Activity settings = Robolectric.buildActivity(FieldActionsSettingsActivity.class, shadowOf(live).getNextStartedActivity()).setup().visible().get();
		AdapterView<?> grid = (AdapterView<?>) settings.findViewById(R.id.simple_action_grid);
		Function<Object, String> label = e -> ((MenuEntry) e).getShortLabel();
		// Goal is selected first, then the filter list is emptied and Saved and Missed are added.
		pick(grid, label, "Goal");
		click(settings, "None");
		pick((ListView) settings.findViewById(R.id.filter_list), label, "Saved", "Missed");
		// With Goal gone from the selection, Saved is selected and Missed swaps with it, so Missed
		// ends first.
		pick(grid, label, "Saved", "Missed");
		assertEquals("Missed", label.apply(grid.getItemAtPosition(0)));
	}

	/**
	 * The Shots tab holds one goal view and one map per side however often it is opened, and with a
	 * player filter the far map shows what its header names: a field player's own team, a keeper's
	 * opponents' shots.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void shotsTabMapsShowWhatTheirHeadersName() throws Exception {
		start("coach", "coach1");
		// The goal is recorded by a home field player, so only the home team has a shot to show.
		record(leftPlayer(false), "Goal");
		live.findViewById(R.id.shot_info_faketab_button).performClick();
		live.findViewById(R.id.list_info_faketab_button).performClick(); // before the 200 ms timer gives the shot tab its team filter
		Thread.sleep(500);
		idle();
		for (String tab : new String[] {"Shots", "List", "Shots"}) {
			click(live, tab);
			Thread.sleep(500); // the heat maps take the team filter from a 200 ms timer
			idle();
		}
		// Opening the tab three times must still leave one goal view and two maps.
		assertEquals(1, nested(live.getFragmentManager(), LiveStatsGoalFragment.class));
		assertEquals(2, nested(live.getFragmentManager(), FieldPositionHeatMapFragment.class));
		TextView farHeader = (TextView) live.findViewById(R.id.away_header);

		player(R.id.left_team, leftPlayer(false));
		assertEquals(live.match.getHomeTeam().getName(), farHeader.getText().toString());
		// For a field player the far map shows the home team's shots, which include the goal.
		assertTrue(heat(R.id.position_stats_away_team_frag));
		player(R.id.left_team, leftPlayer(true));
		assertEquals(live.match.getAwayTeam().getName(), farHeader.getText().toString());
		// For a keeper it shows the away team's shots, and the away team has none.
		assertFalse(heat(R.id.position_stats_away_team_frag));
	}

	/** A tooltip with no room above a first-row player flips below that player, wherever the grid sits. */
	@Test
	public void aFlippedTooltipShowsBelowThePressedPlayer() throws Exception {
		start("coach", "coach1");
		AdapterView<?> onField = grid(R.id.left_team, R.id.player_grid);
		longPress(onField, 0);
		View pressed = onField.getChildAt(0);
		int[] player = new int[2], tip = new int[2];
		pressed.getLocationInWindow(player);
		slot(R.id.left_team).getView().findViewById(R.id.tooltip).getLocationInWindow(tip);
		// The tip's top sits two player heights below the player's top, less 12 pixels.
		assertEquals(player[1] + pressed.getHeight() * 2 - 12, tip[1]);
	}

	/** The stats screen opened from Live can draw its heat map before layout has given it a size, as a first frame may. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void statsHeatMapDrawsBeforeItHasASize() throws Exception {
		start("coach", "coach1");
		click(live, "Switch");
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_stats, 0);
		Activity stats = Robolectric.buildActivity(StatsActvity.class, shadowOf(live).getNextStartedActivity()).create().start().postCreate(null).resume().get();
		idle();
		View map = stats.findViewById(R.id.field_heat_map);
		// The map has no height yet, and drawing it onto a 1x1 bitmap must not throw.
		assertEquals(0, map.getHeight());
		map.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
	}

	// The sync rules the jobs rest on.

	@Test
	public void itemsGoInChunksAndEachAnswerIsApplied() throws Exception {
		start("coach", "coach1");
		// SEND_CHUNKS timeouts plus the period start give more special actions than one chunk
		// holds.
		for (int i = 0; i < LiveActivity.SEND_CHUNKS; i++)
			bar(R.id.timeout_btn).performClick();
		chooseCustomActions(settings -> click(settings, "All"));
		toggle("Press");
		toggle("PRESS");
		FieldAction goal = record(0, "Goal");
		record(0, "Missed");
		click(live, "List");
		// The newest listed action, the miss, is deleted before it is ever sent.
		deleteNewestListed();
		sync();
		// Locally the period start, the timeouts and the goal remain; the never-sent miss is gone.
		assertEquals(LiveActivity.SEND_CHUNKS + 2, live.fieldActions.size());
		Match back = serverMatch();
		assertEquals(LiveActivity.SEND_CHUNKS + 1, count(back.getFieldActions(), true));
		assertEquals(1, count(back.getFieldActions(), false));
		// The server holds the specials, the goal and the one finished cue.
		assertEquals(1, back.getCustomActionCues().size());

		deleteNewestListed();
		assertTrue(goal.getDeleted());
		sync();
		// Once the server has accepted the goal's deletion, it is dropped from the local list too.
		assertFalse(live.fieldActions.contains(goal));
		assertEquals(0, count(serverMatch().getFieldActions(), false));
	}

	@Test
	public void aFailedSendIsSentAgain() throws Exception {
		start("coach", "coach1");
		record(0, "Goal");
		String token = FullDataBundle.getInstance().getApiToken();
		// A bad token makes the send fail.
		FullDataBundle.getInstance().setApiToken("expired-session");
		bar(R.id.notification_area).performClick();
		// Waits until every action is free again, i.e. no action is still awaiting a reply.
		waitFor(() -> live.fieldActions.stream().noneMatch(FieldAction::getAwaitingServerResponse));
		// Both the period start and the goal are still pending after the failure.
		assertEquals("2", barText(R.id.notification_number));

		FullDataBundle.getInstance().setApiToken(token);
		sync();
		assertEquals(2, serverMatch().getFieldActions().size());
	}

	/** Left (saving) while a send that fails is under way: the actions are freed for the next send, and the clock stops. */
	@Test
	public void leaveWhileAFailingSendIsUnderWay() throws Exception {
		start("coach", "coach1");
		record(0, "Goal");
		FullDataBundle.getInstance().setApiToken("expired-session");
		ArrayList<Runnable> requests = new ArrayList<>();
		// Requests are queued from here, so the replies come after the screen has left.
		ShadowPausedAsyncTask.overrideExecutor(requests::add); // the replies come after leaving
		bar(R.id.notification_area).performClick();
		live.onBackPressed();
		button(DialogInterface.BUTTON_POSITIVE);
		liveScreen.pause().stop().destroy();
		requests.forEach(Runnable::run);
		idle();
		// After the late replies, both actions are kept and none is still marked as awaiting a
		// reply.
		assertEquals(2, live.fieldActions.size());
		assertTrue(live.fieldActions.stream().noneMatch(FieldAction::getAwaitingServerResponse));
		// The sleep gives a stopped clock time to show any tick it might still post.
		Thread.sleep(1500);
		assertFalse(live.clockHandler.hasCallbacks(live.updateClock));
	}

	/** Brought back from its saved state, the screen records a substitution in the current period. */
	@Test
	public void substituteAfterARestore() throws Exception {
		start("coach", "coach1");
		Bundle state = new Bundle();
		liveScreen.saveInstanceState(state).pause().stop().destroy();
		// The screen is rebuilt through the full restore lifecycle from the saved bundle.
		liveScreen = Robolectric.buildActivity(LiveActivity.class, live.getIntent()).create(state).start().restoreInstanceState(state).postCreate(state).resume().visible();
		live = liveScreen.get();
		longPress(grid(R.id.left_team, R.id.player_grid), 1);
		view(live, R.id.left_team, R.id.substitution).performClick();
		grid(R.id.left_team, R.id.off_player_grid).performItemClick(null, 0, 0);
		idle();
		assertEquals(FieldAction.SUBSTITUTION, last().getSpecialType());
		// The substitution carries period 1, the period restored from the saved state.
		assertEquals(1, last().getPeriod());
	}
}

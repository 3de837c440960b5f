/*
 * Exercises the tactical board screen under Robolectric on a 1024x768 dp landscape configuration
 * with native graphics, so the field has a real size and drawn bitmaps hold real pixels. Each test
 * first starts the activity as Home would, through start(). It then acts only through small
 * helpers that click, tap or pick a labelled view and afterwards run the main looper for 100 ms,
 * so work the screen posts has finished before anything is asserted. The tests cover the placing
 * tools, undo and redo, the pen, the slide timeline, playback, saving and reopening, and the
 * switch menu.
 */
package com.tallelin.smartcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.Match;
import com.tallelin.smartcoach.datatypes.Team;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Native graphics is what lets the pen tests read the colour of drawn pixels; the large landscape
 * qualifier gives the field the width that the first test checks is above 100 px.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land")
public class TacticalActivityTest {
	private TacticalActivity activity;
	private RelativeLayout field;
	/**
	 * Holds one child per token on the board, in the order they were placed, which is how the
	 * tests index players.
	 */
	private RelativeLayout players;

	/**
	 * FullDataBundle is reached through getInstance, so values a test sets on it, such as the
	 * match in the switch-menu test, are put back here before each start: sport 1, user "coach",
	 * no match.
	 */
	@Before
	public void startLikeHome() {
		FullDataBundle.getInstance().setSportId(1);
		FullDataBundle.getInstance().setUserName("coach");
		FullDataBundle.getInstance().setMatch(null);
		start();
	}

	private void start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TacticalActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		activity = Robolectric.buildActivity(TacticalActivity.class, intent).setup().get();
		idle();
		field = (RelativeLayout) activity.findViewById(R.id.tactical_pen_container);
		players = (RelativeLayout) activity.findViewById(R.id.tactical_player_zone);
	}

	private void idle() {
		// The main looper is paused, so posted and delayed tasks run only when its clock is moved
		// on; this moves it 100 ms and runs everything due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private void tap(float x, float y) {
		// Only an ACTION_DOWN is sent, at field-relative (x, y); the tools are expected to act on
		// that alone, with no matching up event.
		field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		idle();
	}

	private void clickText(String text) {
		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches case-insensitively on text containing the label, and the
		// first match is clicked; with no match get(0) throws and fails the test.
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		idle();
	}

	private String playerNumber(int i) {
		return ((TextView) players.getChildAt(i).findViewById(R.id.tactical_player_number)).getText().toString();
	}

	private ListView timeline() {
		return (ListView) activity.findViewById(R.id.timeline_slide_list);
	}

	/** A pen stroke across the field, from (50, 35) to (150, 85). */
	private void drawStroke() {
		ArrayList<GesturePoint> points = new ArrayList<GesturePoint>();
		// Eleven points for x = 50, 60 ... 150 with y = x / 2 + 10, so y runs from 35 to 85 and
		// (100, 60) lies on the stroke, the pixel the pen tests check; x also serves as each
		// point's timestamp.
		for (int x = 50; x <= 150; x += 10) {
			points.add(new GesturePoint(x, x / 2 + 10, x));
		}
		Gesture gesture = new Gesture();
		gesture.addStroke(new GestureStroke(points));
		activity.fieldFrag.onGesturePerformed((GestureOverlayView) activity.findViewById(R.id.gesture_overlay), gesture);
	}

	@Test
	public void toolsPlaceMoveClearUndoAndRedoPlayers() {
		assertTrue(field.getWidth() > 100);
		// The default tool places home players, so these taps create home 1 and 2; after the
		// switch to the away tool the next tap creates away 1, since numbers count per team, and
		// the goal gets an empty number.
		tap(100, 50);
		tap(150, 50);
		click(R.id.tactical_away_player_icon);
		tap(100, 150);
		click(R.id.tactical_goal_icon);
		tap(200, 100);
		assertEquals(4, players.getChildCount());
		assertEquals(Arrays.asList("1", "2", "1", ""),
				Arrays.asList(playerNumber(0), playerNumber(1), playerNumber(2), playerNumber(3)));

		click(R.id.tactical_move_icon);
		tap(100, 150);
		// DRAG_STARTED goes first, then the DROP at field point (300, 200); the moved token is
		// expected at (280, 180), 20 px left of and above the drop point.
		field.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
		field.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setX(300).setY(200).build());
		assertEquals(280f, players.getChildAt(2).getX(), 0.5f);
		assertEquals(180f, players.getChildAt(2).getY(), 0.5f);

		// Undo takes the count from 4 to 3, so the step it reverts is a placement rather than the
		// move; Clear is itself a step, and the Undo after it restores all four tokens.
		clickText("Undo");
		assertEquals(3, players.getChildCount());
		clickText("Redo");
		assertEquals(4, players.getChildCount());
		clickText("Clear");
		assertEquals(0, players.getChildCount());
		clickText("Undo");
		assertEquals(4, players.getChildCount());
	}

	@Test
	public void penDrawsOnTheFieldAndLongPressOpensItsSettings() {
		GestureOverlayView overlay = (GestureOverlayView) activity.findViewById(R.id.gesture_overlay);
		assertEquals(View.GONE, overlay.getVisibility());
		click(R.id.tactical_pen_icon);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		click(R.id.swatch_red);

		drawStroke();
		ImageView display = (ImageView) activity.findViewById(R.id.gesture_display);
		Bitmap drawing = ((BitmapDrawable) display.getDrawable()).getBitmap();
		// The pixel is checked twice, in the bitmap behind the display view and in what the view
		// itself draws, so the drawing must show at the same point on screen and not only in
		// memory.
		assertEquals(Color.RED, drawing.getPixel(100, 60));
		Bitmap shown = Bitmap.createBitmap(display.getWidth(), display.getHeight(), Bitmap.Config.ARGB_8888);
		display.draw(new Canvas(shown));
		assertEquals(Color.RED, shown.getPixel(100, 60));

		activity.findViewById(R.id.tactical_pen_icon).performLongClick();
		idle();
		AlertDialog penSettings = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(penSettings.isShowing());
		penSettings.findViewById(R.id.swatch_blue).performClick();
		penSettings.findViewById(R.id.apply).performClick();
		assertEquals(Color.BLUE, overlay.getGestureColor());
	}

	@Test
	public void undoKeepsTheDrawingsAndRedoKeepsThePlayerNumbers() {
		click(R.id.tactical_pen_icon);
		// No swatch is picked here, so the stroke point at (100, 60) is expected opaque black; it
		// is still black after undoing the second placement, so that undo leaves the drawing in
		// place.
		drawStroke();
		click(R.id.tactical_home_player_icon);
		tap(100, 150);
		tap(150, 150);
		clickText("Undo");
		ImageView display = (ImageView) activity.findViewById(R.id.gesture_display);
		assertEquals(Color.BLACK, ((BitmapDrawable) display.getDrawable()).getBitmap().getPixel(100, 60));
		// After Redo brings back home 2, the next tap creates home 3: numbering resumes from the
		// redone state instead of reusing 2.
		clickText("Redo");
		tap(200, 150);
		assertEquals(Arrays.asList("1", "2", "3"), Arrays.asList(playerNumber(0), playerNumber(1), playerNumber(2)));
	}

	@Test
	public void slidesAreCapturedIntoTheTimelineAndPickedFromIt() {
		tap(100, 50);
		clickText("Add slide");
		tap(150, 50);
		clickText("Add slide");
		ListView list = timeline();
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle();
		assertEquals(1, players.getChildCount());
		// The first slide was captured with one token; adding a token and a slide after picking it
		// appends a third slide, and the first still holds one player, so a captured slide does
		// not follow later edits to the board.
		tap(200, 100);
		clickText("Add slide");
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(1, activity.sequence.getSlides().get(0).getPlayers().size());
	}

	@Test
	public void playShowsTheSlidesOneAfterTheOther() throws InterruptedException {
		((SeekBar) activity.findViewById(R.id.slide_duration)).setProgress(0);
		tap(100, 50);
		clickText("Add slide");
		tap(150, 50);
		clickText("Add slide");
		clickText("Play");
		assertTrue(activity.playing);
		assertEquals(1, players.getChildCount());
		// Real time is slept before idling, so the slide change is expected to follow elapsed time
		// and not only the looper clock; once the last slide has been shown, playing is expected
		// to be false.
		Thread.sleep(1500);
		idle();
		assertEquals(2, players.getChildCount());
		Thread.sleep(1500);
		idle();
		assertFalse(activity.playing);
	}

	@Test
	public void savedSequencesAreListedAndReopened() {
		// Storage is reported mounted so the save can write, and AsyncTasks run inline so the save
		// has finished before start() builds a fresh screen, which stands for reopening it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		tap(100, 50);
		tap(150, 50);
		clickText("Add slide");
		((EditText) activity.findViewById(R.id.tactical_sequence_name)).setText("Corner");
		clickText("Save");

		start();
		clickText("Open");
		ListView saved = ShadowAlertDialog.getLatestAlertDialog().getListView();
		View row = saved.getAdapter().getView(0, null, saved);
		assertEquals("Corner", ((TextView) row.findViewById(R.id.sequence_name)).getText().toString());
		assertEquals("1", ((TextView) row.findViewById(R.id.sequence_num_slides)).getText().toString());
		saved.performItemClick(row, 0, 0);
		idle();
		assertEquals("Corner", ((EditText) activity.findViewById(R.id.tactical_sequence_name)).getText().toString());
		assertEquals(1, timeline().getAdapter().getCount());
		assertEquals(2, players.getChildCount());
	}

	@Test
	public void switchMenuOpensLiveAndStatsOfTheMatch() {
		Match match = new Match();
		match.setHomeTeam(new Team());
		match.setAwayTeam(new Team());
		FullDataBundle.getInstance().setMatch(match);
		clickText("Switch");
		Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
		HashSet<String> started = new HashSet<String>();
		// Every menu item is triggered and items that start nothing are skipped; each started
		// intent must keep reorder-to-front, and carries both team extras exactly when it targets
		// StatsActvity.
		for (int i = 0; i < menu.size(); i++) {
			menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if (intent != null) {
				started.add(intent.getComponent().getClassName());
				assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, intent.getFlags());
				assertEquals(intent.getComponent().getClassName().equals(StatsActvity.class.getName()),
						intent.hasExtra(StatsActvity.HOME_TEAM) && intent.hasExtra(StatsActvity.AWAY_TEAM));
			}
		}
		assertEquals(new HashSet<String>(Arrays.asList(LiveActivity.class.getName(), StatsActvity.class.getName())), started);
	}
}

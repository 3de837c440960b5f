/*
 * Drives DrawOnVideoActivity in Robolectric, with native graphics so that drawn pixels can be
 * read. Each test starts the activity from a launcher intent with no current match. The startup
 * dialog's positive button asks the gallery for a clip and its negative button asks to record one.
 * The tests cover playback controls, drawing on the paused frame, pen settings, saving the drawing
 * as a PNG, and which screens the switch menu opens with and without a match.
 */
package com.tallelin.smartcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.VideoView;

import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.Match;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawOnVideoActivityTest {
	private DrawOnVideoActivity activity;
	private ShadowVideoView video;
	private GestureOverlayView overlay;

	@Before
	public void startFromLauncher() {
		// FullDataBundle is a singleton kept between tests, so the match is reset before each
		// activity starts.
		FullDataBundle.getInstance().setMatch(null);
		activity = Robolectric.buildActivity(DrawOnVideoActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		video = Shadow.extract(activity.findViewById(R.id.video_view));
		overlay = (GestureOverlayView) activity.findViewById(R.id.gesture_overlay);
	}

	/** Answers the startup dialog with the given button and the picker with a clip. */
	private Intent pick(int button, int result) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Running the looper lets the button's handler start its picker, so getNextStartedActivity
		// finds that intent.
		ShadowLooper.idleMainLooper();
		Intent asked = shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).receiveResult(asked, result, new Intent().setData(Uri.parse("content://media/video/7")));
		return asked;
	}

	private Bitmap drawn() {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.gesture_display)).getDrawable()).getBitmap();
	}

	private void draw() {
		TestSupport.click(activity, "Draw");
		ArrayList<GesturePoint> points = new ArrayList<GesturePoint>();
		// Eleven points run from x=50 to x=150 with y = x/2 + 10, so the stroke passes through
		// (100, 60), the pixel the drawing test checks.
		for (int x = 50; x <= 150; x += 10)
			points.add(new GesturePoint(x, x / 2 + 10, x));
		Gesture gesture = new Gesture();
		gesture.addStroke(new GestureStroke(points));
		// The gesture is handed straight to the activity's listener instead of being traced by
		// touch events.
		activity.onGesturePerformed(overlay, gesture);
	}

	@Test
	public void galleryClipPlays() {
		Intent asked = pick(AlertDialog.BUTTON_POSITIVE, Activity.RESULT_OK);
		assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
		assertEquals("video/*", asked.getType());
		assertEquals("content://media/video/7", video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}

	@Test
	public void cancelledRecordingLeavesThePlayerEmpty() {
		// The negative button asks for a recording; the cancelled result leaves no video URI set.
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, pick(AlertDialog.BUTTON_NEGATIVE, Activity.RESULT_CANCELED).getAction());
		assertEquals(null, video.getVideoURIString());
	}

	@Test
	public void playbackControls() {
		pick(AlertDialog.BUTTON_POSITIVE, Activity.RESULT_OK);
		ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
		int shown = windows.getViews().size();
		TestSupport.click(activity, "Controls");
		// Opening the controls adds exactly one view to the window manager.
		assertEquals(shown + 1, windows.getViews().size());
		TestSupport.click(activity, "Pause");
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		TestSupport.click(activity, "Play");
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		VideoView view = (VideoView) activity.findViewById(R.id.video_view);
		// The clip is moved to 900 ms, so the check after "Start" shows that it went back to 0 and
		// paused.
		view.seekTo(900);
		TestSupport.click(activity, "Start");
		assertEquals(0, view.getCurrentPosition());
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
	}

	@Test
	public void drawOnThePausedFrameThenClearOrPlay() {
		pick(AlertDialog.BUTTON_POSITIVE, Activity.RESULT_OK);
		draw();
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		assertEquals(GestureOverlayView.VISIBLE, overlay.getVisibility());
		// Drawing pauses the clip and leaves the overlay shown, and the stroke is drawn in blue.
		assertEquals(Color.BLUE, drawn().getPixel(100, 60));
		TestSupport.click(activity, "Clear");
		// After "Clear" the pixel is 0, fully transparent.
		assertEquals(0, drawn().getPixel(100, 60));
		draw();
		TestSupport.click(activity, "Play");
		// Pressing Play after a fresh stroke also wipes the drawing, hides the overlay and resumes
		// the clip.
		assertEquals(0, drawn().getPixel(100, 60));
		assertEquals(GestureOverlayView.GONE, overlay.getVisibility());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}

	@Test
	public void penSettingsSetColourAndWidth() {
		TestSupport.click(activity, "Pen");
		AlertDialog pen = ShadowAlertDialog.getLatestAlertDialog();
		pen.findViewById(R.id.swatch_red).performClick();
		// Red is picked first, then two presses of plus make the width checked below 12.
		pen.findViewById(R.id.pen_plus).performClick();
		pen.findViewById(R.id.pen_plus).performClick();
		ShadowLooper.idleMainLooper();
		pen.findViewById(R.id.apply).performClick();
		assertEquals(Color.RED, overlay.getGestureColor());
		assertEquals(12f, overlay.getGestureStrokeWidth(), 0f);
		assertTrue(!pen.isShowing());
	}

	@Test
	public void saveKeepsTheDrawingAsPng() {
		// Saving needs mounted external storage, which Robolectric must be told about.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		draw();
		TestSupport.click(activity, "Save");
		assertEquals("Drawing saved to device", ShadowToast.getTextOfLatestToast());
		File[] saved = new File(activity.getExternalFilesDir(null), "/" + FullDataBundle.getInstance().getUserName()).listFiles();
		// Exactly one file is expected in the user's folder, so a test run with leftovers from
		// another save would fail here.
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".png"));
	}

	@Test
	public void switchOpensTacticalAndWithAMatchLiveAndStats() {
		for (Match match : Arrays.asList(null, new Match())) {
			FullDataBundle.getInstance().setMatch(match);
			TestSupport.click(activity, "Switch");
			Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
			ArrayList<String> started = new ArrayList<String>();
			for (int i = 0; i < menu.size(); i++) {
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
				// getNextStartedActivity gives null when an item started nothing, so such items
				// add no name to the list.
				Intent intent = shadowOf(activity).getNextStartedActivity();
				if (intent != null)
					started.add(intent.getComponent().getShortClassName());
			}
			// Without a match, only the tactical item starts a screen; with one, all three do, in
			// menu order.
			assertEquals(match == null ? Arrays.asList(".TacticalActivity")
					: Arrays.asList(".LiveActivity", ".TacticalActivity", ".StatsActvity"), started);
		}
	}
}

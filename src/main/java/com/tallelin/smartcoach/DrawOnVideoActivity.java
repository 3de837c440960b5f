/*
 * Lets the user pick a video from the gallery or record one with the camera, play it, and pause it
 * to draw freehand over the paused frame. The chooser dialog in onCreate starts an external
 * activity, and onActivityResult loads the returned video into the VideoView. Pausing shows the
 * gesture overlay, and each finished gesture is rendered into a shared bitmap and canvas pair that
 * the ImageView displays and saveDrawing writes out as a PNG. The pen settings dialog sets
 * strokeWidth and strokeColor, which both the overlay and addGestureToCanvas read. Resuming or
 * clearing replaces the drawing with a blank bitmap.
 */
package com.tallelin.smartcoach;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.Team;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class DrawOnVideoActivity extends Activity implements GestureOverlayView.OnGesturePerformedListener{
	
	/**
	 * Request codes for the two pickers; onActivityResult only loads a video for these codes, so
	 * they must stay distinct.
	 */
	public static int CAPTURE_VIDEO = 42;
	public static int FROM_GALLERY = 69;
	
	private Intent takeVideoIntent = null;
	private VideoView videoView;
	private Integer pauseTime;
	private View actionBarView;
	
	GestureOverlayView gestureOverlay;
	Canvas canvas;
	/**
	 * The canvas draws into this bitmap, and initBitmap always replaces both together. It stays
	 * null until the first gesture or a clear or resume.
	 */
	Bitmap bitmap;
	ImageView gestureDisplay;
	/**
	 * Default pen width in pixels and the default color, used until Apply in the settings dialog
	 * overwrites them.
	 */
	int strokeWidth = 10;
	int strokeColor = Color.BLUE;
	
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.draw_on_video_view);
		videoView = (VideoView) findViewById(R.id.video_view);
		
		//Show dialog to choose gallery or camera
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
        myAlertDialog.setTitle(R.string.dov_select_video);
        myAlertDialog.setMessage(R.string.dov_select_video_desc);
        myAlertDialog.setPositiveButton(
        		R.string.dov_gallery,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	takeVideoIntent = new Intent(
                    			Intent.ACTION_GET_CONTENT, null);
                		takeVideoIntent.setType("video/*");
                		takeVideoIntent.putExtra("return-data", true);
                		startActivityForResult(takeVideoIntent,FROM_GALLERY);
                    }
                });
        myAlertDialog.setNegativeButton(
        		R.string.dov_camera,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    	startActivityForResult(takeVideoIntent, CAPTURE_VIDEO);
                    }
                });
        // show() does not block, so the overlay is wired up below while the chooser is still open.
        myAlertDialog.show();
        
        //Set up gesture overlay
        gestureOverlay = (GestureOverlayView) findViewById(R.id.gesture_overlay);
        // Without this registration, finished strokes would never reach onGesturePerformed and
        // nothing would be kept in the bitmap.
        gestureOverlay.addOnGesturePerformedListener(this);
        gestureDisplay = (ImageView) findViewById(R.id.gesture_display);
        
        
	}
	
	public void showLive(MenuItem item){
		// The Live screen opens only when the shared bundle holds a match; otherwise the tap does
		// nothing.
		if (FullDataBundle.getInstance().getMatch() == null) return;
		Intent intent = new Intent(getApplicationContext(), LiveActivity.class);
		// REORDER_TO_FRONT brings an existing instance of the target screen forward instead of
		// stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
	
	public void showTactical(MenuItem item){
		Intent intent = new Intent(this, TacticalActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
	
	public void showStats(MenuItem item){
		// Like showLive, this needs a current match. Stats is then opened with an empty menu, two
		// empty teams and an empty action list.
		if (FullDataBundle.getInstance().getMatch() == null) return;
		Intent intent = new Intent(this, StatsActvity.class);
		intent.putExtra(LoginActivity.MENU, new ArrayList());
		intent.putExtra("com.tallelin.smartcoach.HOME_TEAM", new Team());
		intent.putExtra("com.tallelin.smartcoach.AWAY_TEAM", new Team());
		intent.putParcelableArrayListExtra("com.tallelin.smartcoach.ACTIONS", new ArrayList<>());
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
	
	/**
	 * Show the popup menu for switching to another activity.
	 * \param view the view the popup is anchored to
	 */
	
	public void showMenu(View view){
		PopupMenu popUp = new PopupMenu(this,view);
        MenuInflater inflater = popUp.getMenuInflater();
        inflater.inflate(R.menu.switch_activty_menu, popUp.getMenu());
        popUp.show();
	}
	
	public void showControlls(View v){
		// A new controller is built on each tap and bound to the video view as both its player and
		// its anchor.
		MediaController mediaController = new MediaController(this); 
		mediaController.setMediaPlayer(videoView);
		mediaController.setAnchorView(videoView);
		mediaController.show();
	}
	
	
	
	public void pauseAndDraw(View v){
		videoView.pause();
		// The playback position in milliseconds at the moment of pausing.
		pauseTime = videoView.getCurrentPosition();
		// The overlay becomes visible so strokes can be drawn over the frozen frame.
		gestureOverlay.setVisibility(View.VISIBLE);
	}

	/***********************************************
	 * PEN SETTINGS FUNCTIONALITY
	 ***********************************************/
	
	public void showSettings(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Get the layout inflater
		LayoutInflater li = this.getLayoutInflater();
		final View pop = li.inflate(R.layout.pen_settings_pop, null);
		builder.setView(pop);
		RelativeLayout penPreview = (RelativeLayout) pop.findViewById(R.id.pen_preview);
		// The preview bar holds the pending choice: its background shows the color and its height
		// in pixels shows the width. For example, strokeWidth 10 gives a bar 10 px tall.
		penPreview.setBackgroundColor(strokeColor);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(penPreview.getLayoutParams());
		params.height = strokeWidth;
		penPreview.setLayoutParams(params);
		
		final AlertDialog alertDialog = builder.create();
		
		RelativeLayout red = (RelativeLayout) pop.findViewById(R.id.swatch_red);
		red.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				((RelativeLayout) pop.findViewById(R.id.pen_preview)).setBackgroundColor(Color.RED);
			}
		});
		
		RelativeLayout green = (RelativeLayout) pop.findViewById(R.id.swatch_green);
		green.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				((RelativeLayout) pop.findViewById(R.id.pen_preview)).setBackgroundColor(Color.GREEN);
			}
		});
		
		RelativeLayout blue = (RelativeLayout) pop.findViewById(R.id.swatch_blue);
		blue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				((RelativeLayout) pop.findViewById(R.id.pen_preview)).setBackgroundColor(Color.BLUE);
			}
		});
		
		RelativeLayout black = (RelativeLayout) pop.findViewById(R.id.swatch_black);
		black.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				((RelativeLayout) pop.findViewById(R.id.pen_preview)).setBackgroundColor(Color.BLACK);
			}
		});
		
		RelativeLayout white = (RelativeLayout) pop.findViewById(R.id.swatch_white);
		white.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				((RelativeLayout) pop.findViewById(R.id.pen_preview)).setBackgroundColor(Color.WHITE);
			}
		});
		
		RelativeLayout yellow = (RelativeLayout) pop.findViewById(R.id.swatch_yellow);
		yellow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				((RelativeLayout) pop.findViewById(R.id.pen_preview)).setBackgroundColor(Color.YELLOW);
			}
		});
		
		final SeekBar strokeBar = (SeekBar) pop.findViewById(R.id.stroke_width);
		strokeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				RelativeLayout penPreview = (RelativeLayout) pop.findViewById(R.id.pen_preview);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(penPreview.getLayoutParams());
				// Seek bar progress becomes the preview height one to one, so progress 25 gives a
				// 25 px bar.
				params.height = progress;
				penPreview.setLayoutParams(params);
			}
		});
		
		// This starts the seek bar at the current width. The preview was already sized above, so
		// it matches even if no change event fires.
		strokeBar.setProgress(strokeWidth);
		
		Button apply = (Button) pop.findViewById(R.id.apply);
		apply.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				RelativeLayout penPreview = (RelativeLayout) pop.findViewById(R.id.pen_preview);
				// Width and color are read back from the preview itself. setBackgroundColor gives
				// it a ColorDrawable, which is why the cast holds.
				strokeWidth = penPreview.getHeight();
				ColorDrawable back = (ColorDrawable) penPreview.getBackground();
				strokeColor = back.getColor();
				alertDialog.dismiss();
				// The overlay's own live stroke gets the same color and width, so it matches what
				// addGestureToCanvas later draws.
				gestureOverlay.setGestureColor(strokeColor);
				gestureOverlay.setGestureStrokeWidth(strokeWidth);
			}
		});
		
		ImageView close = (ImageView) pop.findViewById(R.id.close_pen_settings);
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				alertDialog.dismiss();
			}
		});
		
		ImageView minus = (ImageView) pop.findViewById(R.id.pen_minus);
		minus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Steps the width by one pixel. SeekBar clamps progress to its range, so repeated
				// taps stop at the ends.
				strokeBar.setProgress(strokeBar.getProgress()-1);
			}
		});
		ImageView plus = (ImageView) pop.findViewById(R.id.pen_plus);
		plus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				strokeBar.setProgress(strokeBar.getProgress()+1);	
			} 
		});
		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// The dialog size is set to 340 by 470 pixels. These attributes are applied after show(),
		// and the default frame is replaced by a transparent background.
		lp.copyFrom(alertDialog.getWindow().getAttributes());
		lp.width = 340;
		lp.height = 470;
		alertDialog.show();
		alertDialog.getWindow().setAttributes(lp);
		alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	}
	
	
	public void clear(View v){
		// Discards the drawing by swapping in a blank bitmap the size of the overlay.
		initBitmap();
	}
	
	public void unpauseVideo(View v){
		// Hides the overlay, drops the drawing and resumes playback from the paused position.
		gestureOverlay.setVisibility(View.GONE);
		initBitmap();
		videoView.start();
	}
	
	public void goToStart(View v){
		// Seeks to the first millisecond and stays paused there.
		videoView.seekTo(0);
		videoView.pause();
	}
	
	public void pauseVideo(View v){
		videoView.pause();
	}

	/**
	 * Keeps the drawing as a PNG in the user's folder, where the other saved files go.
	 */
	public void saveDrawing(View v){
		// Before the first gesture or a clear there is no bitmap, so nothing is saved and no toast
		// appears.
		if(bitmap==null)
			return;
		// Drawings go into a folder named after the current user under the app's external files
		// directory. mkdirs does nothing if it already exists.
		File dir = new File(getExternalFilesDir(null), "/" + FullDataBundle.getInstance().getUserName());
		dir.mkdirs();
		try {
			// The millisecond timestamp in the file name keeps successive saves from overwriting
			// each other.
			FileOutputStream fos = new FileOutputStream(new File(dir, "drawing_" + System.currentTimeMillis() + ".png"));
			// PNG is lossless and keeps the alpha channel, so undrawn areas stay transparent. The
			// quality value has no effect for PNG.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			Toast.makeText(getApplicationContext(), R.string.dov_drawing_saved, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while opening or writing the file is reported with a toast instead of
			// ending the activity.
			Toast.makeText(getApplicationContext(), R.string.dov_drawing_not_saved, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled pick or any other request code leaves the current video as it is.
		if (resultCode == RESULT_OK && (requestCode == CAPTURE_VIDEO || requestCode == FROM_GALLERY))
		{
			Uri videoUri = data.getData();
			videoView.setVideoURI(videoUri);
			videoView.start();
		}
	}

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		// The bitmap is created lazily here, on the first gesture, by which time the overlay has
		// been laid out and has a size.
		if(bitmap==null)
			initBitmap();
		
		addGestureToCanvas(canvas,gesture,strokeWidth,strokeColor);
			
		// The updated bitmap is handed to the ImageView again so it shows the new stroke.
		gestureDisplay.setImageBitmap(bitmap);
	}
	
	public void initBitmap(){
		// ARGB_8888 has an alpha channel, so pixels that were never drawn stay transparent over
		// the video.
		bitmap = Bitmap.createBitmap(gestureOverlay.getWidth(), gestureOverlay.getHeight(), Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		gestureDisplay.setImageBitmap(bitmap);
	}
	
	/**
	 * Each gesture is drawn into a temporary bitmap the size of its bounding box plus strokeWidth
	 * of padding on every side, then copied onto the shared canvas at the box position minus that
	 * padding. For example, a box at left 100, top 50, 200 wide and 80 tall with strokeWidth 10
	 * gives a 220 by 100 temporary bitmap that is drawn at (90, 40).
	 */
	public void addGestureToCanvas(Canvas canvas, Gesture gesture, int strokeWidth, int color){		
		//Create a bitmap to draw this gesture on with specified stroke width and color.  Make it the size of the gesture's bounding box
		// At least 1x1, as a straight line drawn with a zero width pen has a zero-sized box.
		Bitmap unscaledBitmap = Bitmap.createBitmap(Math.max(1, (int)gesture.getBoundingBox().width() + strokeWidth*2), Math.max(1, (int)gesture.getBoundingBox().height() + strokeWidth*2), Bitmap.Config.ARGB_8888);
		Canvas unscaledCanvas = new Canvas(unscaledBitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(color);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// STROKE style with round caps draws outlines with rounded ends instead of filling the
		// area inside each path.
		paint.setStyle(Paint.Style.STROKE);
		
		//Draw paths for gesture onto unscaled canvas
		for(GestureStroke gs : gesture.getStrokes()){
			// toPath returns the stroke as a path of 20 sampled points, sized to the gesture's box
			// and placed relative to the box's origin. It is therefore in the temporary bitmap's
			// coordinates, not the overlay's.
			Path strokePath = gs.toPath(gesture.getBoundingBox().width(), gesture.getBoundingBox().height(), 20);
			// Shifting by the stroke width keeps thick lines and round caps near the box edge from
			// being clipped. This is why both dimensions above add strokeWidth twice.
			strokePath.offset(strokeWidth, strokeWidth);
			unscaledCanvas.drawPath(strokePath, paint);
		}
		//Draw finished canvas to existing bitmap in the correct location
		canvas.drawBitmap(unscaledBitmap,gesture.getBoundingBox().left - strokeWidth,gesture.getBoundingBox().top - strokeWidth,paint);
		
	}
}

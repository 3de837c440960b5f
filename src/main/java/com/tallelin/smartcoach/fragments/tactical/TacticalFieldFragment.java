/*
 * Runs an editable tactics board: in the matching tool mode a tap adds a numbered home or away
 * player or a ball to an item layer, move mode drags items, and draw mode takes freehand gestures
 * that are painted into a bitmap that persists between gestures. Undo and redo work on the item
 * views themselves through redoStack and the three per-type number counters. getSlide turns the
 * items and the drawing into a TacticalSlide on a 500 by 500 grid, and setSlide replays one,
 * animating items that also appear in the previous slide. After each replayed slide a Timer and
 * Handler ask the host activity, through TacticalFieldFragInterface, for the next one. The layers
 * are sized to the field image after layout, and the drawing bitmap is first made on a layout
 * pass, so capture and replay expect the view to be laid out.
 */
package com.tallelin.smartcoach.fragments.tactical;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.tactical.TacticalPlayer;
import com.tallelin.smartcoach.datatypes.tactical.TacticalSlide;
import com.tallelin.smartcoach.util.AssetUtil;
import com.tallelin.smartcoach.util.ImageUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The host activity must implement TacticalFieldFragInterface, or onAttach throws. Most state is
 * initialized in onCreateView, so the public tool-bar and slide methods expect it to have run.
 */
public class TacticalFieldFragment extends Fragment
    implements  GestureOverlayView.OnGesturePerformedListener
{
    private RelativeLayout view;
    private RelativeLayout playerView;
    private GestureOverlayView gestureView;
    private ImageView gestureDisplay;
    public static final int TYPE_TAG = 1;
    public static final int ID_TAG = 2;
    public static final int NUMBER_TAG = 3;

    // Enum to track the current tool mode
    private enum Mode {DRAW,HOME_PLAYER,AWAY_PLAYER,BALL,MOVE};

    /**
     * The active tool. fieldTouchListener, playerTouchListener, undo and redo branch on it, and
     * switchMode keeps the gesture overlay and the icon highlights in step with it.
     */
    private Mode currentMode;
    /**
     * Holds the last number handed out per item type; a tap increments it before addPlayer, so
     * after three home taps this is 3 and the next home player gets 4. clearFrame resets all three
     * to 0, and undo and redo adjust them from the numbers of the items they remove or restore.
     */
    private int lastHomePlayerNumber;
    private int lastAwayPlayerNumber;
    private int lastBallNumber;

    /**
     * Holds item views taken off the field by undo or clearFrame, so that redo or undo can put the
     * same views back; redo takes from the end of the list.
     */
    private ArrayList<RelativeLayout> redoStack;
    /**
     * True when redoStack holds a whole frame emptied by clearFrame, so the next undo restores all
     * of it instead of removing a single item.
     */
    private Boolean lastActionWasClear;

    // Holds the currently selected player for dragging items
    private View selectedPlayer;

    /**
     * Guards both moving the selected item and inserting a new one in fieldTouchListener;
     * onCreateView sets it to true.
     */
    private Boolean canInsertPlayer;

    /**
     * Pen width in pixels and ARGB color used when a finished gesture is copied into
     * tempGestureBm; the pen dialog, setStroke and setColor also pass them to the gesture overlay.
     */
    private int strokeWidth;
    private int strokeColor;

    /**
     * The persistent drawing layer shown by gestureDisplay. Finished gestures are painted into it
     * through tempGestureCanvas, getSlide copies it into the slide, and setSlide paints a slide's
     * drawing back into it.
     */
    private Bitmap tempGestureBm;
    private Canvas tempGestureCanvas;

    /**
     * The slide being captured or replayed. getSlide fills it and hands out a copy, setSlide
     * replaces it, and clearFrame and sequenceEnded swap in an empty one.
     */
    private TacticalSlide slide;

    /**
     * The tag that addPlayer stores on every item view; undo, redo and getSlide cast the tag back
     * to read the type ("home", "away" or "ball") and the number.
     */
    protected class PlayerInfo {
        private String type;
        private int number;
        public PlayerInfo(String type, int number) {
            this.type = type;
            this.number = number;
        }

        public String getType() {
            return type;
        }
        public void setType(String type) {
            this.type = type;
        }
        public int getNumber() {
            return number;
        }
        public void setNumber(int number) {
            this.number = number;
        }


        public String toString() {
            return "PlayerInfo: " + type + " "+number;
        }
    }

    /**
     * Runs for each touch on the pen container. It resets the undo history, forwards the event to
     * the item layer, and then either moves the selected item or adds a new one at the touch
     * point.
     */
    private View.OnTouchListener fieldTouchListener = new View
            .OnTouchListener() {
        public boolean onTouch(
                View v, MotionEvent event) {

            // Used to manage the redo/undo stack.
            redoStack = new ArrayList<RelativeLayout>();
            // With the flag cleared, an undo after any touch removes one item rather than
            // restoring a cleared frame.
            lastActionWasClear = false;

            // Time to put this in the subchildren!
            playerView.dispatchTouchEvent(event);

            // Dispatching first lets a touched item's listener set selectedPlayer during that
            // call, so in move mode the item jumps to the touch point. The event is in the pen
            // container's coordinates, and the global layout listener gives the player layer the
            // same layout params, so the same x and y place items there.
            if(selectedPlayer != null && canInsertPlayer) {
                // If we have one selected, move it here.
                updateViewPosition(event.getX(),event.getY(),selectedPlayer);

            } else if(canInsertPlayer) {

                // currentMode holds a single value, so at most one of these three checks adds an
                // item, and in draw and move modes none does. Example: in away mode with
                // lastAwayPlayerNumber at 2, a tap at (120, 90) adds away player 3 centered on
                // that point.
                if(currentMode==Mode.HOME_PLAYER) {
                    lastHomePlayerNumber++;
                    addPlayer(event.getX(),event.getY(),"home",lastHomePlayerNumber);
                } if(currentMode==Mode.AWAY_PLAYER) {
                    lastAwayPlayerNumber++;
                    addPlayer(event.getX(),event.getY(),"away",lastAwayPlayerNumber);
                } if(currentMode==Mode.BALL) {
                    lastBallNumber++;
                    addPlayer(event.getX(),event.getY(),"ball",lastBallNumber);
                }
            }


            // Returning false leaves the event unconsumed by this listener.
            return false;
        }
    };

    /**
     * In move mode a touched item becomes selectedPlayer and a system drag starts with it;
     * fieldDragListener finishes the move when the item is dropped.
     */
    private View.OnTouchListener playerTouchListener = new View
            .OnTouchListener() {
        public boolean onTouch(
                View v, MotionEvent event) {


            if(currentMode==Mode.MOVE){
                selectedPlayer=v;
                startDrag(v);
            }



            return false;
        }
    };

    private View.OnLongClickListener playerLongClickListener = new View
            .OnLongClickListener() {
        public boolean onLongClick(View v) {
            return false;
        }
    };

    private View.OnLongClickListener setDrawLongClick = new View
            .OnLongClickListener() {
        public boolean onLongClick(View v) {
            // Long press on the pen icon opens the pen settings.
            showPenSettings();

            return false;
        }
    };

    /**
     * Set in onAttach; the getNextSlide runnable uses it to ask the host for the next slide during
     * replay.
     */
    TacticalFieldFragInterface mCallback; // Reference to our interface

    // Container Activity must implement this interface
    public interface TacticalFieldFragInterface {
        /**
         * Called on the handler's thread once a replayed slide's animation time and pause have
         * passed, with the slide just shown.
         */
        public void getNextSlide(TacticalSlide slide);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. This is done so we can send messages
        // to the parent activity.
        try {
            mCallback = (TacticalFieldFragInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement TacticalFieldFragInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The View that holds the tactical field
        view = (RelativeLayout)inflater.inflate(R.layout.tactical_field_view, container, false);
        // The pen container gets both the tap listener and the drop listener, so field taps and
        // drops are read in its coordinates.
        playerView = (RelativeLayout)view.findViewById(R.id.tactical_player_zone);
        RelativeLayout penContainer = (RelativeLayout)view.findViewById(R.id.tactical_pen_container);
        penContainer.setOnTouchListener(fieldTouchListener);
        penContainer.setOnDragListener(fieldDragListener);

        // The overlay is visible only in draw mode; each finished gesture arrives in
        // onGesturePerformed.
        gestureView = (GestureOverlayView) view.findViewById(R.id.gesture_overlay);
        gestureView.addOnGesturePerformedListener(this);

        gestureDisplay = (ImageView) view.findViewById(R.id.gesture_display);

        // This listener is not removed, so setBitmap(true) runs on every layout pass of the
        // fragment's view.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setBitmap(true);
            }
        });



        // Choose the background.
        int sportId = FullDataBundle.getInstance().getSportId();
        // The background and the field image both come from AssetUtil, chosen by the sport id held
        // in FullDataBundle.
        view.setBackground(AssetUtil.getBackground(sportId, getActivity()));

        final ImageView fieldImg = (ImageView)view.findViewById(R.id.tactical_field_image);
        Bitmap groundImage = AssetUtil.getFieldCenter(sportId, getActivity());
        fieldImg.setImageBitmap(groundImage);

        ViewTreeObserver vto = fieldImg.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
           @Override
           public void onGlobalLayout() {
               int [] realDimensions = ImageUtil.getBitmapPositionInsideImageView(fieldImg);
               // It removes itself so it runs once: setting the layers' params asks for another
               // layout, which would call it again.
               fieldImg.getViewTreeObserver().removeOnGlobalLayoutListener(this);


               // All four layers get the same size, centered, so a point has the same coordinates
               // in each of them; entries 2 and 3 of the result are used as the width and height.
               RelativeLayout.LayoutParams params = new
                       RelativeLayout.LayoutParams(realDimensions[2], realDimensions[3]);
               params.addRule(RelativeLayout.CENTER_HORIZONTAL);
               params.addRule(RelativeLayout.CENTER_VERTICAL);

               RelativeLayout penContainer = (RelativeLayout)view.findViewById(R.id.tactical_pen_container);
               penContainer.setLayoutParams(params);

               RelativeLayout playerZone = (RelativeLayout)view.findViewById(R.id.tactical_player_zone);
               playerZone.setLayoutParams(params);

               GestureOverlayView gestures = (GestureOverlayView)view.findViewById(R.id.gesture_overlay);
               gestures.setLayoutParams(params);

               ImageView gestureDisplay = (ImageView)view.findViewById(R.id.gesture_display);
               gestureDisplay.setLayoutParams(params);
               // The drawing bitmap was made at the layers' old size; the next layout makes it anew.
               tempGestureBm = null;
           }
        });

        // Pen settings
        ImageView setDraw = (ImageView)view.findViewById(R.id.tactical_pen_icon);
        setDraw.setOnLongClickListener(setDrawLongClick);

        // Start in home player mode, with player insertion allowed.
        canInsertPlayer = true;
        currentMode = Mode.HOME_PLAYER;
        lastHomePlayerNumber = 0;
        lastAwayPlayerNumber = 0;
        lastBallNumber = 0;


        // Slide replay object
        slide = new TacticalSlide();

        // Initialize the pen tool
        redoStack = new ArrayList<RelativeLayout>();
        lastActionWasClear = false;
        // The pen starts 5 pixels wide and black; the gesture overlay receives these values only
        // when the pen dialog, setStroke or setColor change them.
        strokeWidth = 5;
        strokeColor = Color.BLACK;

        return view;

    }

    public void setBitmap(Boolean fromGlobalLayout) {
        // Global layout fires on every layout pass, so a pass creates the bitmap only when there is
        // none: the first one, and the one after the layers are sized. A call with false always
        // swaps in a blank bitmap and so wipes every drawing.
        if(!fromGlobalLayout || tempGestureBm == null) {
            // The bitmap takes gestureDisplay's current size in ARGB_8888 and starts fully
            // transparent; Bitmap.createBitmap throws if either size is zero.
            tempGestureBm = Bitmap.createBitmap(gestureDisplay.getWidth(), gestureDisplay.getHeight(), Bitmap.Config.ARGB_8888);
            tempGestureCanvas = new Canvas(tempGestureBm);

            gestureDisplay.setImageBitmap(tempGestureBm);
        }
    }


    /**
     * Runs when the overlay finishes a gesture. Copying the gesture into tempGestureBm keeps it
     * shown in gestureDisplay together with the earlier drawings.
     */
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
        addGestureToCanvas(tempGestureCanvas, gesture, strokeWidth, strokeColor);
        gestureDisplay.setImageBitmap(tempGestureBm);
    }

    /**
     * Draws the gesture into a scratch bitmap padded by strokeWidth on every side, so thick lines
     * and round caps at the edges are not cut off, then copies that bitmap into the target canvas
     * at the gesture's own position. Example: a bounding box 100 by 40 with its top-left at (30,
     * 50) and a width of 5 gives a 110 by 50 scratch bitmap, paths shifted by (5, 5), drawn at
     * (25, 45).
     */
    public void addGestureToCanvas(Canvas canvas, Gesture gesture, int strokeWidth, int color) {
        Bitmap unscaledBitmap = Bitmap.createBitmap((int)gesture.getBoundingBox().width()+strokeWidth*2,
                (int)gesture.getBoundingBox().height()+strokeWidth*2, Bitmap.Config.ARGB_8888);
        Canvas unscaledCanvas = new Canvas(unscaledBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        
        for (GestureStroke stroke : gesture.getStrokes()) {
           // Each stroke becomes a path of 20 sample points, fitted to the size of the gesture's
           // bounding box.
           Path strokePath = stroke.toPath(gesture.getBoundingBox().width(),gesture.getBoundingBox().height(),20);
            strokePath.offset(strokeWidth,strokeWidth);
           unscaledCanvas.drawPath(strokePath, paint);
        }

        canvas.drawBitmap(unscaledBitmap, gesture.getBoundingBox().left-strokeWidth, gesture.getBoundingBox().top-strokeWidth,paint);
    }


    /**
     * Steps through the tools in a fixed cycle: move, home, ball, draw, away, then back to move.
     */
    private void switchMode() {
        if(currentMode == Mode.MOVE) {
            switchMode(Mode.HOME_PLAYER);
        } else if(currentMode == Mode.HOME_PLAYER) {
            switchMode(Mode.BALL);
        } else if(currentMode == Mode.BALL) {
            switchMode(Mode.DRAW);
        }  else if(currentMode == Mode.DRAW) {
            switchMode(Mode.AWAY_PLAYER);
        }  else if(currentMode == Mode.AWAY_PLAYER) {
            switchMode(Mode.MOVE);
        }
    }

    /**
     * Only draw mode shows the gesture overlay; every other mode sets it GONE, so it takes no
     * touches and no layout space. The icons are redrawn last to mark the new mode.
     */
    private void switchMode(Mode newMode) {
        currentMode = newMode;

        switch(newMode) {
            case DRAW:
                gestureView.setVisibility(View.VISIBLE);
                hideTool();
                break;
            case HOME_PLAYER:
                hideTool();
                gestureView.setVisibility(View.GONE);
                break;
            case AWAY_PLAYER:
                hideTool();
                gestureView.setVisibility(View.GONE);
                break;
            case BALL:
                hideTool();
                gestureView.setVisibility(View.GONE);
                break;
            case MOVE:
                gestureView.setVisibility(View.GONE);
                break;

            default:
                break;

        }

        updateModeButtons(currentMode);
    }

    // Based on which mode is enabled, update the buttons
    private void updateModeButtons(Mode selectedMode) {
        ImageView homeIcon = (ImageView)view.findViewById(R.id.tactical_home_player_icon);
        ImageView ballIcon = (ImageView)view.findViewById(R.id.tactical_goal_icon);
        ImageView drawIcon = (ImageView)view.findViewById(R.id.tactical_pen_icon);
        ImageView awayIcon = (ImageView)view.findViewById(R.id.tactical_away_player_icon);
        ImageView moveIcon = (ImageView)view.findViewById(R.id.tactical_move_icon);

        homeIcon.setBackgroundResource(R.drawable.tactical_select_home);
        ballIcon.setBackgroundResource(R.drawable.tactical_select_goal_4);
        drawIcon.setBackgroundResource(R.drawable.tactical_select_draw);
        awayIcon.setBackgroundResource(R.drawable.tactical_select_away);
        moveIcon.setBackgroundResource(R.drawable.tactical_select_move);

        switch(selectedMode) {
           case DRAW:
               drawIcon.setBackgroundResource(R.drawable.tactical_select_draw_selected);
               break;
           case HOME_PLAYER:
               homeIcon.setBackgroundResource(R.drawable.tactical_select_home_selected);
               break;
           case AWAY_PLAYER:
               awayIcon.setBackgroundResource(R.drawable.tactical_select_away_selected);
               break;
           case BALL:
               ballIcon.setBackgroundResource(R.drawable.tactical_select_ball_selected_4);
               break;
           case MOVE:
               moveIcon.setBackgroundResource(R.drawable.tactical_select_move_selected);
               break;

           default:
           break;
        }
    }
    
    // Based on current screen size, get a 500x500 representation of this point.
    private Point getRelativeCoordinates(int x, int y) {
        Point p = new Point();
        p.x = x * 500 / playerView.getWidth();
        p.y = y * 500 / playerView.getHeight();
        return p;
    }

    // Add a player or ball of the given type with its number.
    private View addPlayer(float x, float y, String type, int number) {

        // Set up the player view and inflate it!
        RelativeLayout player = (RelativeLayout)LayoutInflater.from(getActivity())
                .inflate(R.layout.tactical_player_view, null);
        // The item is inflated without a parent and is attached to the player layer only after its
        // tag, image and label are set.
        ImageView playerBack = (ImageView)player.findViewById(R.id.tactical_player_background);

        // Home, away and ball each get their own drawable; any other type keeps 0, which sets no
        // background.
        int drawable = 0;
        if(type.equals("home")) {
            drawable = R.drawable.tactical_blue_player;
        } else if(type.equals("away")) {
            drawable = R.drawable.tactical_orange_player;
        } else if(type.equals("ball")) {
            drawable = R.drawable.tactical_ball_4;
        }


        // Set the tag of this PlayerView!
        PlayerInfo tag = new PlayerInfo(type, number);
        // undo, redo and getSlide read this tag back, so every item in the player layer must carry
        // a PlayerInfo.
        player.setTag(tag);
        playerBack.setBackgroundResource(drawable);



        // Set the text if this is NOT a ball.
        TextView playerNumber = (TextView)player.findViewById(R.id.tactical_player_number);
        if(!type.equals("ball")) {
            playerNumber.setText("" + number);
        } else {
            playerNumber.setText("");
        }


        // addView appends to the end of the child list, and undo removes the last child as the
        // most recent item.
        playerView.addView(player);

        // Set Tactical Listener
        player.setOnTouchListener(playerTouchListener);
        player.setOnLongClickListener(playerLongClickListener);

        // Update ourselves on the screen
        updateViewPosition(x,y,player);

        // Returned so that setSlide can animate the new item.
        return player;
    }

    // Set a player to this screen position, centered on a 40x40 view
    private void updateViewPosition(float x, float y, View v) {
        v.getWidth();
        v.getHeight();

        // The 20-pixel offset centers a 40-pixel item on the point; a tap at (100, 80) puts the
        // item's top-left corner at (80, 60).
        v.setX(x-20);
        v.setY(y-20);
    }

    // Controller for drawing settings
    private void showPenSettings() {
        // The dialog works on a preview strip whose background is the pen color and whose height
        // is the pen width. The swatches and the seek bar change only the preview, and Apply reads
        // both back, so closing without Apply keeps the old pen.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater li = getActivity().getLayoutInflater();
        final View pop = li.inflate(R.layout.pen_settings_pop, null);
        builder.setView(pop);

        RelativeLayout penPreview = (RelativeLayout)pop.findViewById(R.id.pen_preview);
        penPreview.setBackgroundColor(strokeColor);
        RelativeLayout.LayoutParams params = new
                RelativeLayout.LayoutParams(penPreview.getLayoutParams());
        // The preview starts from the current pen, with its height equal to strokeWidth in pixels.
        params.height = strokeWidth;
        penPreview.setLayoutParams(params);

        final AlertDialog alertDialog = builder.create();

        // Assign colors
        RelativeLayout red = (RelativeLayout)pop.findViewById(R.id.swatch_red);
        red.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RelativeLayout penPreview = (RelativeLayout)pop.findViewById(R.id.pen_preview);
                penPreview.setBackgroundColor(Color.RED);
            }
        });

        RelativeLayout green = (RelativeLayout)pop.findViewById(R.id.swatch_green);
        green.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RelativeLayout penPreview = (RelativeLayout)pop.findViewById(R.id.pen_preview);
                penPreview.setBackgroundColor(Color.GREEN);
            }
        });

        RelativeLayout blue = (RelativeLayout)pop.findViewById(R.id.swatch_blue);
        blue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RelativeLayout penPreview = (RelativeLayout)pop.findViewById(R.id.pen_preview);
                penPreview.setBackgroundColor(Color.BLUE);
            }
        });

        RelativeLayout black = (RelativeLayout)pop.findViewById(R.id.swatch_black);
        black.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RelativeLayout penPreview = (RelativeLayout)pop.findViewById(R.id.pen_preview);
                penPreview.setBackgroundColor(Color.BLACK);
            }
        });

        RelativeLayout white = (RelativeLayout)pop.findViewById(R.id.swatch_white);
        white.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RelativeLayout penPreview = (RelativeLayout)pop.findViewById(R.id.pen_preview);
                penPreview.setBackgroundColor(Color.WHITE);
            }
        });

        RelativeLayout yellow = (RelativeLayout)pop.findViewById(R.id.swatch_yellow);
        yellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RelativeLayout penPreview = (RelativeLayout)pop.findViewById(R.id.pen_preview);
                penPreview.setBackgroundColor(Color.YELLOW);
            }
        });

        final SeekBar strokeBar = (SeekBar)pop.findViewById(R.id.stroke_width);
        strokeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                RelativeLayout penPreview = (RelativeLayout)pop.findViewById(R.id.pen_preview);
                RelativeLayout.LayoutParams params = new
                        RelativeLayout.LayoutParams(penPreview.getLayoutParams());
                params.height = progress;
                penPreview.setLayoutParams(params);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // When the value differs from the current progress, this fires onProgressChanged, which
        // sizes the preview the same way.
        strokeBar.setProgress(strokeWidth);

        // Set button close and apply
        Button apply = (Button)pop.findViewById(R.id.apply);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RelativeLayout penPreview = (RelativeLayout)pop.findViewById(R.id.pen_preview);
                // The width is the preview's laid-out height and the color comes from its
                // ColorDrawable background, so every color choice has to go through
                // setBackgroundColor on the preview.
                strokeWidth = penPreview.getHeight();
                ColorDrawable back = (ColorDrawable)penPreview.getBackground();
                strokeColor = back.getColor();

                alertDialog.dismiss();
                gestureView.setGestureColor(strokeColor);
                gestureView.setGestureStrokeWidth(strokeWidth);
            }
        });

        ImageView close = (ImageView)pop.findViewById(R.id.close_pen_settings);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        // Handle the plus and minus buttons
        ImageView minus = (ImageView)pop.findViewById(R.id.pen_minus);
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SeekBar keeps its progress within its range, so pressing minus at 0 or plus at
                // the maximum changes nothing.
                strokeBar.setProgress(strokeBar.getProgress()-1);
            }
        });

        ImageView plus = (ImageView)pop.findViewById(R.id.pen_plus);
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                strokeBar.setProgress(strokeBar.getProgress() + 1);
            }
        });


        // The dialog size is given in dp and converted to pixels; at a density of 2 the dialog is
        // 680 by 940 pixels.
        final float density = this.getResources().getDisplayMetrics().density;

        // set finite width and height so it will appear on all screens
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // The window's current attributes are copied so that only the width and height change when
        // they are applied after show().
        lp.copyFrom(alertDialog.getWindow().getAttributes());
        lp.width = (int)(340 * density);
        lp.height = (int)(470 * density);

        // init and set the alert dialog
        alertDialog.show();
        alertDialog.getWindow().setAttributes(lp);
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    // Start dragging a player view
    protected void startDrag(View v){
        // The drop reads nothing from the clip data. fieldDragListener takes the item from
        // selectedPlayer instead, and the drag shadow is drawn from the item itself.
        ClipData clipData = ClipData.newPlainText("label","text");
        View.DragShadowBuilder shadow = new View.DragShadowBuilder(v);
        v.startDrag(clipData,shadow,null,0);
    }

    /**
     * Returning true for every action, including ACTION_DRAG_STARTED, makes the pen container
     * accept the drag so that it receives ACTION_DROP. Only the drop moves anything, and it needs
     * selectedPlayer set by playerTouchListener.
     */
    protected View.OnDragListener fieldDragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            final int action = event.getAction();
            switch (action) {
                case DragEvent.ACTION_DROP:
                    // Center the dragged player on the drop point.
                    selectedPlayer.setX(event.getX() - (selectedPlayer.getWidth() / 2));
                    selectedPlayer.setY(event.getY() - (selectedPlayer.getHeight() / 2));

                    selectedPlayer = null;
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    private void hideTool() {
    }

    /////////////////////////////////////////////////////////////////
    /// TOOL BAR
    /////////////////////////////////////////////////////////////////

    public void setDraw() {
        // Each tool-bar setter maps to one mode through switchMode, which also updates the overlay
        // and the icons.
        switchMode(Mode.DRAW);
    }

    public void setPlayers() {

    }

    public void setHomePlayers() {
        switchMode(Mode.HOME_PLAYER);
    }

    public void setAwayPlayers() {
        switchMode(Mode.AWAY_PLAYER);
    }

    public void setBall() {
        switchMode(Mode.BALL);
    }

    public void setMove() {
        switchMode(Mode.MOVE);
    }

    /**
     * Empties the field: the counters go back to 0, the slide becomes a fresh one, and the drawing
     * becomes a blank bitmap. The removed views stay in redoStack with lastActionWasClear set, so
     * one undo brings all of them back.
     */
    public void clearFrame() {


        // Keep the cleared players so they can be restored by undo.
        for(int i=0; i<playerView.getChildCount(); i++) {
            redoStack.add((RelativeLayout)playerView.getChildAt(i));
        }
        lastActionWasClear = true;

        // Removing the views after the loop keeps getChildCount and the child indexes stable while
        // they are copied.
        playerView.removeAllViews();
        lastHomePlayerNumber = 0;
        lastAwayPlayerNumber = 0;
        lastBallNumber = 0;

        slide = new TacticalSlide();
        Toast.makeText(getActivity(), R.string.clear_selected, Toast.LENGTH_SHORT).show();
        hideTool();

        // Clear the slide view
        setBitmap(false);
    }

    /**
     * Checks three cases in order. Right after a clear, every cleared item comes back; in draw
     * mode the whole drawing is wiped; otherwise the newest item is removed and kept in redoStack.
     */
    public void undo() {
        if (lastActionWasClear) {

            // Undo everything we just cleared.
            for(RelativeLayout player : redoStack) {
                PlayerInfo playerInfo = (PlayerInfo)player.getTag();
                int number = playerInfo.getNumber();

                // Once we've undone, set our next object number accordingly.
                if(playerInfo.getType().equals("home")) {
                    if(lastHomePlayerNumber<number) {
                        lastHomePlayerNumber=number;
                    }
                } else if(playerInfo.getType().equals("away")) {
                    if(lastAwayPlayerNumber<number) {
                        lastAwayPlayerNumber=number;
                    }
                } else {
                    if(lastBallNumber<number) {
                        lastBallNumber=number;
                    }
                }

                playerView.addView(player);
            }

            // Make sure that we can't undo again
            redoStack = new ArrayList<RelativeLayout>();
            lastActionWasClear = false;
        } else if(currentMode== Mode.DRAW) {
            // Drawings are not undone one by one: undo clears them all.
            setBitmap(false);
        } else {
            int count = playerView.getChildCount();

            if(count>0) {
                RelativeLayout player =
                        (RelativeLayout) playerView.getChildAt(count-1);
                PlayerInfo playerInfo = (PlayerInfo)player.getTag();

                // Roll back the number counter for this type
                if(playerInfo.getType().equals("home")) {
                     // Setting the counter to the number minus one lets the next tap reuse that
                     // number: undoing home 4 leaves the counter at 3, so the next home tap adds a
                     // new home 4.
                     lastHomePlayerNumber = playerInfo.getNumber()-1;
                } else if(playerInfo.getType().equals("away")) {
                    lastAwayPlayerNumber = playerInfo.getNumber()-1;
                } else {
                     lastBallNumber = playerInfo.getNumber()-1;
                }

                playerView.removeViewAt(count-1);

                // Keep the item so it can be redone
                redoStack.add(player);
            }
        }

        Toast.makeText(getActivity(), R.string.undo_selected, Toast.LENGTH_SHORT).show();
    }

    /**
     * Restores the item undone most recently, since undo appends to redoStack and this takes the
     * last entry; in draw mode it only shows the toast.
     */
    public void redo() {
        // Drawings are not redone
        if(currentMode== Mode.DRAW) {

        } else {
            if(redoStack.size()>0) {
                RelativeLayout player = redoStack.get(redoStack.size()-1);
                PlayerInfo playerInfo = (PlayerInfo)player.getTag();

                // Raise the counter of this type again, so new items carry on after this one.
                if(playerInfo.getType().equals("home")) {
                    // Math.max keeps the counter from dropping when the restored number is below
                    // one already handed out: redoing home 2 while the counter is 5 leaves it at
                    // 5.
                    lastHomePlayerNumber = Math.max(lastHomePlayerNumber, playerInfo.getNumber());
                } else if(playerInfo.getType().equals("away")) {
                    lastAwayPlayerNumber = Math.max(lastAwayPlayerNumber, playerInfo.getNumber());
                } else {
                    lastBallNumber = Math.max(lastBallNumber, playerInfo.getNumber());
                }

                // Put this back!
                playerView.addView(player);
                // The same view object is taken out of the list, so it cannot be redone twice.
                redoStack.remove(player);
            }
        }

        Toast.makeText(getActivity(), R.string.redo_selected, Toast.LENGTH_SHORT).show();
    }

    /**
     * Rebuilds the slide from the items now on the field and from the drawing, then returns
     * slide.copy() and starts a fresh slide. tempGestureBm has to exist, which needs a layout pass
     * to have run.
     */
    public TacticalSlide getSlide() {
        // Update the current slide to the newest status
        slide.clearPlayers();

        int childrenCount = playerView.getChildCount();
        for(int i=0; i<childrenCount; i++) {
           View item = playerView.getChildAt(i);

            // Get the position of the player
            int viewX =  (int)item.getX()+item.getWidth()/2;
            int viewY = (int)item.getY()+item.getWidth()/2;
            Point position = getRelativeCoordinates(viewX, viewY);

            // Get the team type and number
            PlayerInfo tag = (PlayerInfo)item.getTag();
            String type = tag.getType();
            int number = tag.getNumber();

            // Add the player to the slide
            if(type.equals("home") || type.equals("away") || type.equals("ball")) {
                TacticalPlayer player = new TacticalPlayer(number,position,type);
                slide.getPlayers().add(player);
            }
        }

        // Set the bitmap of the slide
        slide.setBitmap(tempGestureBm.copy(Bitmap.Config.ARGB_8888,false));


        // The caller gets slide.copy(), and slide itself is replaced by an empty one. The drawing
        // was stored as an immutable Bitmap copy, so later strokes on tempGestureBm do not change
        // the captured image.
        TacticalSlide ret = slide.copy();
        slide = new TacticalSlide();
        return ret;
    }


    /**
     * Created with the fragment, so it posts to the looper of the thread that constructed the
     * fragment; getNextSlideTimer uses it to move from the Timer's thread back to that one.
     */
    Handler getNextSlideHandler = new Handler();


    /**
     * Shows newSlide for replay. The overlay is hidden and the items are rebuilt; items also found
     * in oldSlide, matched by team type and number, glide from their old spot to the new one. The
     * slide's drawing is then shown, and after the animation time plus a 500 ms pause the host is
     * asked for the next slide.
     */
    public void setSlide(TacticalSlide newSlide, TacticalSlide oldSlide) {
        gestureView.setVisibility(View.GONE);

        SeekBar slideDuration = (SeekBar)view.findViewById(R.id.slide_duration);
        int seekValue = slideDuration.getProgress();

        // The integer division happens before exp, so the duration follows whole powers of e.
        // Progress 30 gives 80 / 10 = 8, and exp(8) is about 2981, truncated to 2980 ms; progress
        // 0 gives 148 ms.
        int duration = (int)Math.exp((seekValue+50)/10);
        int pause = 500;

        slide = newSlide;
        playerView.removeAllViews();

        // Get the position of all of the players!
        int layerWidth = playerView.getWidth();
        int layerHeight = playerView.getHeight();
        for(TacticalPlayer player : newSlide.getPlayers()) {
            TacticalPlayer oldPlayer=null;

            if(oldSlide != null) {
                oldPlayer = oldSlide.getPlayer(player.getTeamType(), player.getNumber());
            }

            // Stored positions are on the 500 grid: (250, 250) on an 800 by 600 layer is pixel
            // (400, 300), and addPlayer then centers the item there.
            int newX = player.getPosition().x*layerWidth/500;
            int newY = player.getPosition().y*layerHeight/500;

            if(oldPlayer==null) {
                // This is a new player, just drop him in.

                addPlayer(newX,newY,player.getTeamType(),player.getNumber());
            } else {
                int oldX = oldPlayer.getPosition().x*layerWidth/500;
                int oldY = oldPlayer.getPosition().y*layerHeight/500;

                // The item is created at its old spot, and its translation is then animated to
                // newX - 20 and newY - 20, the same offsets updateViewPosition uses to center an
                // item.
                View movingPlayer = addPlayer(oldX,oldY,player.getTeamType(),player.getNumber());

                // Set the new positions and animate
                movingPlayer.animate()
                        .setDuration(duration)
                        .translationX(newX-20)
                        .translationY(newY-20)
                        .setInterpolator(new AccelerateDecelerateInterpolator());


            }

        }

        // The slide's drawing is rendered at the display's size and also painted over whatever
        // tempGestureBm already holds, so a getSlide during or after the replay captures it.
        Bitmap slideBitamp = slide.getBitmap(gestureDisplay.getWidth(),gestureDisplay.getHeight(),1);

        gestureDisplay.setImageBitmap(slideBitamp);
        tempGestureCanvas.drawBitmap(slideBitamp,0,0,new Paint());


        // Setup the slide timer
        Timer runLater= new Timer();
        // Timer runs the task on its own thread after duration plus pause milliseconds: 2980 + 500
        // gives 3480 ms for progress 30.
        runLater.schedule(new getNextSlideTimer(), duration + pause);
    }

    /**
     * Posts getNextSlide through getNextSlideHandler, so the host callback runs on the handler's
     * thread rather than on the Timer's thread.
     */
    protected class getNextSlideTimer extends TimerTask{
        @Override
        public void run() {
         getNextSlideHandler.post(getNextSlide);
        }
    }

    /**
     * Passes slide, which setSlide set to the slide being shown, to the host activity.
     */
    Runnable getNextSlide = new Runnable(){
        public void run(){
            mCallback.getNextSlide(slide);
        }
    };

    /**
     * Replaces the replayed slide with an empty one, so the next capture starts from a fresh
     * TacticalSlide.
     */
    public void sequenceEnded() {
        slide = new TacticalSlide();
    }

    /**
     * Removes the highlight from the three stroke-size icons in the fragment's view; setStroke
     * then marks the chosen one.
     */
    protected void clearStrokes() {
        ImageView five = (ImageView)view.findViewById(R.id.stroke_5);
        five.setBackground(null);
        ImageView ten = (ImageView)view.findViewById(R.id.stroke_10);
        ten.setBackground(null);
        ImageView fifteen = (ImageView)view.findViewById(R.id.stroke_15);
        fifteen.setBackground(null);

    }

    /**
     * Sets the width both for drawings copied into the bitmap and for the live overlay. It then
     * clears every stroke highlight before bordering v, so v ends up highlighted even when it is
     * one of the three cleared icons.
     */
    public void setStroke(int newStroke, View v) {
        strokeWidth = newStroke;
        gestureView.setGestureStrokeWidth(newStroke);
        clearStrokes();
        v.setBackgroundResource(R.drawable.pen_setting_border);
    }



    protected void clearColors() {
        ImageView black = (ImageView)view.findViewById(R.id.swatch_black);
        black.setBackground(null);
        ImageView red = (ImageView)view.findViewById(R.id.swatch_red);
        red.setBackground(null);
        ImageView green = (ImageView)view.findViewById(R.id.swatch_green);
        green.setBackground(null);
        ImageView blue = (ImageView)view.findViewById(R.id.swatch_blue);
        blue.setBackground(null);
        ImageView yellow = (ImageView)view.findViewById(R.id.swatch_yellow);
        yellow.setBackground(null);
        ImageView white = (ImageView)view.findViewById(R.id.swatch_white);
        white.setBackground(null);
    }


    /**
     * Follows the same pattern as setStroke: the color goes to strokeColor and to the overlay, and
     * the swatch highlights are reset before v is bordered.
     */
    public void setColor(int color, View v) {
        strokeColor = color;
        gestureView.setGestureColor(color);
        clearColors();
        v.setBackgroundResource(R.drawable.pen_setting_border);
    }
}

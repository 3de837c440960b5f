/*
 * Shows the field picture for the current sport, reports touches to the host activity on a 0–1000
 * scale, and layers a ball marker, a red line, a glow pulse, hint views and a direction arrow with
 * a team name on top. The host activity must implement FieldFragInterface; onAttach checks this. A
 * global layout listener resizes the field view to a per-sport width-to-height ratio. Only after a
 * layout pass finds the width already correct does it paint the line requested through
 * setToAnimateLine or animateLine into the field bitmap. The show and hide methods look views up
 * in the view from onCreateView, so they need it to have run.
 */
package com.tallelin.smartcoach.fragments.live;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.Team;
import com.tallelin.smartcoach.util.AssetUtil;

public class FieldFragment extends Fragment {

	
	/**
	 * Set from the host activity in onAttach; every touch on the field image is forwarded to it.
	 */
	FieldFragInterface mCallback;
	
	protected ImageView field;
	protected ImageView fieldPosition;
	
	/**
	 * Line end points on the same 0–1000 scale as touches; the layout listener turns them into
	 * bitmap pixels.
	 */
	protected Point startLine;
	protected Point endLine;
	/**
	 * Becomes true once the line is painted, so later layout passes only reapply the bitmap
	 * instead of painting again; setToAnimateLine resets it.
	 */
	protected boolean hasDrawnLine;
	/**
	 * Once set by setToAnimateLine, nothing in this class sets it back to false.
	 */
	protected boolean drawLine;
	Paint linePaint;
	View view;
	Canvas lineCanvas;
	/**
	 * Field picture shown in the field image; when a line is drawn it is replaced by a scaled copy
	 * and the line is painted into it.
	 */
	Bitmap lineBitmap;
	ImageView lineImage;
	/**
	 * "left" or "right" choose an arrow in displayDirectionArrow; any other value hides the arrows
	 * and names.
	 */
	String direction;
	Boolean showGlowAtStart;
	
	/**
	 * Becomes true on the first layout pass whose measured width already equals the target width;
	 * the line is only painted after that.
	 */
	protected boolean hasCorrectedField;
	
	// Container Activity must implement this interface
    public interface FieldFragInterface {
        /**
         * x and y are each scaled to 0–1000 of the field view's width and height.
         */
        public void fieldClicked(Point point);
    }
    
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
        	mCallback = (FieldFragInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FieldFragInterface");
        }
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);		
        
        Bundle args = getArguments();
   
        // getBoolean returns false when the glow key is absent.
        if (args != null) {
        	//Bundle sets showgLowAtStart
        	showGlowAtStart = args.getBoolean("com.tallelin.smartcoach.GLOW_AT_START");
        }else{
        	showGlowAtStart = false;
        	//set out arrow direction to none
        	direction = "none";
        }
        
        
        drawLine = false;	

        //instantiate paint for the line drawn on the field bitmap
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);  
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(Color.RED);
        // Canvas.drawLine uses the stroke width as the line's thickness.
        linePaint.setStrokeWidth(3);
        
        
        hasCorrectedField=false;
        hasDrawnLine =false;
        
    }
    
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.field_view, container, false);		
        field = (ImageView) view.findViewById(R.id.field_image);
        fieldPosition = (ImageView) view.findViewById(R.id.big_field_pos);
        
        lineImage= (ImageView) view.findViewById(R.id.field_lines);
        
        //get and set the field and ball image
        int sportId = FullDataBundle.getInstance().getSportId();
        // Only loaded here; the layout listener puts it into the field image.
        lineBitmap = AssetUtil.getFieldCenter(sportId, getActivity());
        
        fieldPosition.setImageBitmap(AssetUtil.getBall(sportId, getActivity()));
        
        view.setBackground(AssetUtil.getBackground(sportId, getActivity()));

        // set our callback
        field.setOnTouchListener(new View.OnTouchListener() {
        	@Override
    		public boolean onTouch(View v, MotionEvent event) {
        		float x = event.getX();
        		float y = event.getY();
        		
        		// Let the user know where the absolute position of the selection.
        		fieldPosition.setX(field.getX() + x - (fieldPosition.getWidth()/2));
        		fieldPosition.setY(field.getY() + y - (fieldPosition.getHeight()/2));
        		fieldPosition.setVisibility(View.VISIBLE);
        	
				
				// calculate the field position out of 1000 resolution.
				int convertedX = ((int) x*1000)/v.getWidth();
				int convertedY = ((int) y*1000)/v.getHeight();
				Point point = new Point(convertedX, convertedY);
				
				// notify the host activity with the converted coords
				mCallback.fieldClicked(point);				
				Log.d("FieldFragment", "Field touched at (" + x + "," + y + ")");
				Log.d("FieldFragment", "Coverted to point: (" + point.x + "," + point.y + ")");
				
				// Returning false leaves the event unconsumed, so the view's own touch handling
				// still runs.
				return false;
            }
        });
        
        // start the ball position invisible
        fieldPosition.setVisibility(View.INVISIBLE);
        
        if (showGlowAtStart){
            // run the single pulse animation
            animateGlow();

        }
        
      //This thing looks for layout changes and does checks on how to "correct" the field image 
        //as needed
        field.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
        {
            @Override
            public void onGlobalLayout() 
            {

                int sportId = FullDataBundle.getInstance().getSportId();

                float fieldWHRatio = 1;

                // Sports 1, 2, 3 and 5 use 1.80 and sport 4 uses 1.85.
                if (sportId == 1) {fieldWHRatio = (float) 1.80;}
                if (sportId == 2) {fieldWHRatio = (float) 1.80;}
                if (sportId == 3) {fieldWHRatio = (float) 1.80;}
                if (sportId == 4) {fieldWHRatio = (float) 1.85;}
                if (sportId == 5) {fieldWHRatio = (float) 1.80;}

                // Any other sport id still has the initial 1 here and gets 2.
                if (fieldWHRatio == 1){fieldWHRatio = (float) 2;}

                int currentlyMeasuredHeight = field.getHeight();
                int currentlyMeasuredWidth = field.getWidth();
                // For example, a height of 400 px with sport 4 gives a target width of
                // (int)(400*1.85) = 740.
                int targetWidth = (int) (currentlyMeasuredHeight * fieldWHRatio);
             

                    if (drawLine) {

                        // Paints only after the width correction is done, and only once per
                        // request. `&` here evaluates both flags, which gives the same result as
                        // `&&` for plain booleans.
                        if (hasCorrectedField & !hasDrawnLine) {

                            int bMWidth = targetWidth;
                            int bMHeight = currentlyMeasuredHeight;
                            // Scales to the corrected size, e.g. 740x400, so the 0–1000 points
                            // line up with what the user touched.
                            lineBitmap = Bitmap.createScaledBitmap(lineBitmap,
                                    bMWidth, bMHeight,
                                    true);

                            lineCanvas = new Canvas(lineBitmap);

                            // scale the 1000-resolution points to the bitmap size
                            int x1 = startLine.x*bMWidth/1000;
                            int y1 = startLine.y*bMHeight/1000;
                            int x2 = endLine.x*bMWidth/1000;
                            int y2 = endLine.y*bMHeight/1000;

                            lineCanvas.drawLine (x1, y1, x2, y2, linePaint);

                            field.setImageBitmap(lineBitmap);
                            hasDrawnLine = true;

                        } else {
                            // The line was already painted into lineBitmap, so reapplying it keeps
                            // the line visible.
                            field.setImageBitmap(lineBitmap);
                        }

                    } else {
                        field.setImageBitmap(lineBitmap);
                    }

                // On a mismatch the view is resized and laid out again. The next pass then
                // measures the target width and takes the else branch, which ends the loop.
                if (currentlyMeasuredWidth != targetWidth)
                {
                    field.getLayoutParams().width = targetWidth;
                    field.requestLayout();
                }
                else
                {
                    // The field becomes visible here, only once its proportions are correct.
                    field.setVisibility(View.VISIBLE);
                    hasCorrectedField = true;
                }
            }
    });

        
		return view;
	}
    
    /**
     * Only stores the points and flags. The line appears on the next layout pass that runs after
     * the width correction.
     */
    public void setToAnimateLine(Point start, Point end){
    	
    	drawLine = true;
    	hasDrawnLine = false;
    	startLine = start;
    	endLine = end;
    }

	/**
	 * Shows the line as soon as the end point is tapped: the layout pass that this asks for draws
	 * it, as it draws the one that setToAnimateLine gives.
	 */
	public void animateLine(Point start, Point end){
		setToAnimateLine(start, end);
		hasDrawnLine = false;
		field.requestLayout();
	}   
    
	/**
	 * Plays one pulse of about 600 ms and then hides the glow again.
	 */
	public void animateGlow(){
        // run the single pulse animation
        ImageView glow = (ImageView) view.findViewById(R.id.glow);
		
		this.showGlow();
        
        AlphaAnimation fadeIn = new AlphaAnimation(0f,1f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(300);
        
        AlphaAnimation fadeOut = new AlphaAnimation(1f,0f);
        fadeOut.setInterpolator(new AccelerateInterpolator()); 
        fadeOut.setStartOffset(300);
        fadeOut.setDuration(300);
        

        // false lets each child keep its own interpolator. The 300 ms start offset on fadeOut
        // makes it follow fadeIn, not overlap it.
        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        animation.addAnimation(fadeOut);
        animation.setAnimationListener(new Animation.AnimationListener() {
        	@Override
        	public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				//Hide the glow after the animation runs
				hideGlow();
			}
        	
        });
        // The end listener hides the glow after the fade-out, so it does not stay shown once the
        // pulse is over.
        glow.setAnimation(animation);		
	}
	
	public void showGlow(){
		ImageView glow = (ImageView) view.findViewById(R.id.glow);
		glow.setVisibility(View.VISIBLE);
	}
	
	public void hideGlow(){
		ImageView glow = (ImageView) view.findViewById(R.id.glow);
		glow.setVisibility(View.INVISIBLE);	
	}
	
	/////////  Hint methods	/////////////////////////////////////////////////////////
	
	// home team hint
	public void showHomeIncognito(){
		// Like every hint method, this looks the view up in the layout from onCreateView.
		Button homeIncognito = (Button) view.findViewById(R.id.home_team_incognito);
		homeIncognito.setVisibility(View.VISIBLE);
	}

	// away team hint
	public void showAwayIncognito(){
		
		Button awayTeamIncognito = (Button) view.findViewById(R.id.away_team_incognito);
		awayTeamIncognito.setVisibility(View.VISIBLE);
	}	
	
	// Player selection left
	public void showLeftPlayerHint(){
		
		RelativeLayout playerHint = (RelativeLayout) view.findViewById(R.id.player_hint_left);
		playerHint.setVisibility(View.VISIBLE);
	}	

	// Player selection Right
	public void showRightPlayerHint(){
		
		RelativeLayout playerHint = (RelativeLayout) view.findViewById(R.id.player_hint_right);
		playerHint.setVisibility(View.VISIBLE);
	}
	
	// Field action selection
	public void showFieldHint(){
		
		RelativeLayout upIcon = (RelativeLayout) view.findViewById(R.id.field_hint_left);
		upIcon.setVisibility(View.VISIBLE);
		
		RelativeLayout downIcon = (RelativeLayout) view.findViewById(R.id.field_hint_right);
		downIcon.setVisibility(View.VISIBLE);
		
	}

	/**
	 * Hides all six views the show methods reveal; the direction arrows and glow are left as they
	 * are.
	 */
	public void hideAllHints(){
		// hide the home icon
		Button homeIncognito = (Button) view.findViewById(R.id.home_team_incognito);
		homeIncognito.setVisibility(View.INVISIBLE);
		
		// hide the away team icon
		Button awayTeamIncognito = (Button) view.findViewById(R.id.away_team_incognito);
		awayTeamIncognito.setVisibility(View.INVISIBLE);
		
		// hide the left icons
		RelativeLayout playerHint = (RelativeLayout) view.findViewById(R.id.player_hint_left);
		playerHint.setVisibility(View.INVISIBLE);

		// hide the right icons
		playerHint = (RelativeLayout) view.findViewById(R.id.player_hint_right);
		playerHint.setVisibility(View.INVISIBLE);

		// hide the left field hint
		RelativeLayout upIcon = (RelativeLayout) view.findViewById(R.id.field_hint_left);
		upIcon.setVisibility(View.INVISIBLE);
		
		// hide the right field hint
		RelativeLayout downIcon = (RelativeLayout) view.findViewById(R.id.field_hint_right);
		downIcon.setVisibility(View.INVISIBLE);
	}
	
	public void showDirection(String direction, Team playerTeam) {
		// Stored first because displayDirectionArrow reads the field, not a parameter.
		this.direction = direction;

		// get the color resource based on the player team type
		int teamColor;
		// Get a color resource depending on the player teams type
		if (playerTeam.getType().equals("home"))
		{
			teamColor = getResources().getColor(R.color.home_team_color);
		}
		else
		{
			teamColor = getResources().getColor(R.color.away_team_color);
		}
		// Let's display the next giant arrow to display the direction.
		displayDirectionArrow(playerTeam.getName(), teamColor);	
	}	

	/**
	 * Swaps which arrow is shown; the team name labels are left unchanged.
	 */
	public void invertDirectionArrow()
	{
		// Reference to both arrows
		ImageView leftArrow = (ImageView) view.findViewById(R.id.field_left_arrow);
		ImageView rightArrow = (ImageView) view.findViewById(R.id.field_right_arrow);
		// If both arrows share a visibility, for example both hidden after an unknown direction,
		// nothing changes.
		if (leftArrow.getVisibility() != rightArrow.getVisibility())
		{
			if (leftArrow.getVisibility() == View.INVISIBLE)
			{
				leftArrow.setVisibility(View.VISIBLE);
			}
			else
			{
				leftArrow.setVisibility(View.INVISIBLE);
			}
			// right arrow
			if (rightArrow.getVisibility() == View.INVISIBLE)
			{
				rightArrow.setVisibility(View.VISIBLE);
			}
			else
			{
				rightArrow.setVisibility(View.INVISIBLE);
			}
		}
	}
    
    /**
     * "left" shows the left arrow with the team name on the right side; "right" does the opposite;
     * any other direction hides all four views and returns early.
     */
    protected void displayDirectionArrow(String teamName, int teamColor)
    {
    		boolean leftDirection = false;
    		if (this.direction.equals("left"))
    		{
    			leftDirection = true;
    		}
    		else if (this.direction.equals("right"))
    		{
    			leftDirection = false;
    		}
    		else 
    		{
    			leftDirection = false;
    			// reset all the views and return
    	        ImageView leftArrow = (ImageView) view.findViewById(R.id.field_left_arrow);
    	        ImageView rightArrow = (ImageView) view.findViewById(R.id.field_right_arrow);
    	        TextView leftName = (TextView) view.findViewById(R.id.team_name_left);
    	        TextView rightName = (TextView) view.findViewById(R.id.team_name_right);
    	        
        		leftArrow.setVisibility(View.INVISIBLE);
        		rightArrow.setVisibility(View.INVISIBLE);
        		leftName.setVisibility(View.INVISIBLE);
        		rightName.setVisibility(View.INVISIBLE);    			
        		return;
    		}

    		// reset all the views
    		ImageView leftArrow = (ImageView) view.findViewById(R.id.field_left_arrow);
    		ImageView rightArrow = (ImageView) view.findViewById(R.id.field_right_arrow);
    		TextView leftName = (TextView) view.findViewById(R.id.team_name_left);
    		TextView rightName = (TextView) view.findViewById(R.id.team_name_right);

    		// The name is placed on the side opposite the arrow and coloured with the team colour.
    		if (leftDirection)
    		{
    			leftArrow.setVisibility(View.VISIBLE);
    			rightArrow.setVisibility(View.INVISIBLE);
    			leftName.setVisibility(View.INVISIBLE);
    			rightName.setVisibility(View.VISIBLE);
        		rightName.setText(teamName);
        		rightName.setTextColor(teamColor);    			
    		}
    		else // if right
    		{
        		leftArrow.setVisibility(View.INVISIBLE);
        		rightArrow.setVisibility(View.VISIBLE);
        		leftName.setVisibility(View.VISIBLE);
        		rightName.setVisibility(View.INVISIBLE);    			
        		leftName.setText(teamName);
        		leftName.setTextColor(teamColor);      		
    		}
    }    
	
	
}

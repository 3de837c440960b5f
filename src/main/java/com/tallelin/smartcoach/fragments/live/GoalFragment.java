/*
 * Shows the goal picture for the current sport and reports touches on the goal layout to the host
 * activity as a point on a 0–1000 scale. The host activity must implement GoalFragInterface, which
 * onAttach checks. An optional single glow pulse can run when the view is created, controlled by
 * the GLOW_AT_START argument read in onCreate. The glow methods work on the view from
 * onCreateView, so they need it to exist.
 */
package com.tallelin.smartcoach.fragments.live;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.util.AssetUtil;

public class GoalFragment extends Fragment {

	/**
	 * Set from the host activity in onAttach; every touch on the goal layout is passed to it.
	 */
	GoalFragInterface mCallback;
	Boolean showGlowAtStart;
	
	View view;	
	
	// Container Activity must implement this interface
    public interface GoalFragInterface {
        /**
         * point holds x and y scaled to 0–1000 of the touched layout's size. This class's touch
         * listener always passes false for outOfBounds.
         */
        public void goalClicked(Point point, Boolean outOfBounds);
    }
    
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
        	mCallback = (GoalFragInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement GoalFragInterface");
        }
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);		
        // Set before reading the arguments so it is false when no arguments bundle exists.
        showGlowAtStart = false;
        Bundle args = getArguments();
   
        if (args != null) {
        	//Bundle sets showgLowAtStart
        	showGlowAtStart = args.getBoolean("com.tallelin.smartcoach.GLOW_AT_START", false);
        }
        
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.goal_view, container, false);		
		
		//grab the ImageView of the goal image
        ImageView goalImage = (ImageView) view.findViewById(R.id.goal_image);
        
        // this will choose the right goal image based on the sportId value.
        goalImage.setImageBitmap(AssetUtil.getGoalBig(FullDataBundle.getInstance().getSportId(), getActivity()));
        
        view.setBackground(AssetUtil.getBackground(FullDataBundle.getInstance().getSportId(), getActivity()));
		        
        // set our callback
        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.goal_layout);
        // The listener sits on the whole goal layout, not just the goal image, so touches anywhere
        // in that layout are reported.
        rl.setOnTouchListener(new View.OnTouchListener() {
        	@Override
    		public boolean onTouch(View v, MotionEvent event) {
        		float x = event.getX();
        		float y = event.getY();
        		
				// calculate the field position out of 1000 resolution.
				int convertedX = ((int) x*1000)/v.getWidth();
				int convertedY = ((int) y*1000)/v.getHeight();
				Point point = new Point(convertedX, convertedY);
				// report the goal touch to the host activity
				mCallback.goalClicked(point, false);	
				
				Log.d("GoalFragment", "Goal touched at (" + x + "," + y + ") out of bounds");
				Log.d("GoalFragment", "Coverted to point: (" + point.x + "," + point.y + ")");
				// Returning false leaves the event unconsumed.
				return false;
            }
        });	        
        
        // Runs in onCreateView because animateGlow needs the inflated view.
        if (showGlowAtStart){
       		animateGlow();
        }

	    return view;
	}
	
	/**
	 * Plays one pulse of about 600 ms: a 300 ms fade-in, then a 300 ms fade-out, after which the
	 * glow is hidden again.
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
        

        // false lets each child keep its own interpolator. fadeOut's 300 ms start offset makes it
        // begin after fadeIn ends.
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
        // The listener set above hides the glow when the set ends, so it does not stay shown after
        // the pulse.
        glow.setAnimation(animation);		
	}
	
	public void showGlow(){
		// Looks the glow up in the view from onCreateView; hideGlow does the same.
		ImageView glow = (ImageView) view.findViewById(R.id.glow);
		glow.setVisibility(View.VISIBLE);
	}
	
	public void hideGlow(){
		ImageView glow = (ImageView) view.findViewById(R.id.glow);
		glow.setVisibility(View.INVISIBLE);	
	}
	
	
}

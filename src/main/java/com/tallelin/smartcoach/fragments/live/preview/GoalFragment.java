/*
 * Draws the current sport's goal thumbnail with a marker at the goal position and lets the user
 * toggle the view as selected. The position comes from the GOAL_POSITON argument set by
 * PreviewFragment. The marker is placed in a global layout listener once the views have real
 * sizes. A click flips the selection, swaps the background and reports the position with the new
 * state to the hosting activity.
 */
package com.tallelin.smartcoach.fragments.live.preview;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.util.AssetUtil;

public class GoalFragment extends Fragment {

    PrevGoalFragInterface mCallback;
    
    /**
     * Coordinates where x / 10 and y / 10 are percentages of the goal thumbnail's width and
     * height.
     */
    protected Point position;
    
    protected Boolean selected;
    
    View view;
    
    public interface PrevGoalFragInterface {
        public void prevGoalClicked(Point position, Boolean selected);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        try {
            mCallback = (PrevGoalFragInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PrevGoalFragInterface");
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        position = getArguments().getParcelable(PreviewFragment.GOAL_POSITON);
        
        selected = false;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.prev_goal_view, container, false);
        
        ImageView goalThumb = (ImageView) view.findViewById(R.id.goal_thumb_img);
        // The goal image is chosen by the sport id from the FullDataBundle singleton.
        goalThumb.setImageBitmap(AssetUtil.getGoalThumb(
                FullDataBundle.getInstance().getSportId(), getActivity()));
        
        // Sizes are 0 until layout, so the marker is positioned here; this repeats on every layout
        // pass while the listener is registered.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
            public void onGlobalLayout() {
                ImageView goal = (ImageView) view.findViewById(R.id.goal_thumb_img);
                ImageView goalPos = (ImageView) view.findViewById(R.id.goal_thumb_pos);
                // x = 500 on a 300 px wide thumbnail: 500 / 10 = 50, then 50 * 300 / 100 = 150,
                // the horizontal middle; the remainder of x / 10 is dropped.
                int percentX = (position.x / 10) * goal.getWidth() / 100;
                int percentY = (position.y / 10) * goal.getHeight() / 100;
                
                // Adds the thumbnail's offset within its parent so the point is relative to the
                // thumbnail's corner.
                int finalX = percentX + (int) goal.getX();
                int finalY = percentY + (int) goal.getY();
                
                // Subtracts half the marker size so the marker is centred on the point instead of
                // hanging from its top-left corner.
                finalX -= goalPos.getWidth()/2;
                finalY -= goalPos.getHeight()/2;

                goalPos.setX(finalX);
                goalPos.setY(finalY);
            }
        });
        
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback receives the state after the flip, with red border when selected
                // and plain grey otherwise.
                if (selected) {
                    selected = false;
                    view.setBackgroundResource(R.drawable.grey_button);                    
                } else {
                    selected = true;
                    view.setBackgroundResource(R.drawable.red_border_grey_button);
                }
                
                mCallback.prevGoalClicked(position, selected);
            }
        });
        
        return view;
    }
}

/*
 * Draws the current sport's field thumbnail with a marker at the starting position, an optional
 * second marker at the ending position and an optional direction arrow. Positions and direction
 * come from the arguments that PreviewFragment builds, and the markers are placed in a global
 * layout listener because view sizes are only known after layout. A click flips the selection,
 * swaps the background and reports the starting position with the new state to the hosting
 * activity.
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

public class FieldFragment extends Fragment {

    PrevFieldFragInterface mCallback;
    
    /**
     * Coordinates where x / 10 is read as a percentage of the thumbnail's width and y / 10 as a
     * percentage of its height, so 0..1000 spans the whole thumbnail.
     */
    protected Point position;

    protected Boolean selected;
    
    /**
     * Null when PreviewFragment put no ending position in the arguments; the ending marker is then
     * never made visible here.
     */
    protected Point endingPosition;

    /**
     * "left" shows the left arrow, any other non-null value shows the right arrow, and null shows
     * neither.
     */
    protected String direction;    
    
    View view;
    
    public interface PrevFieldFragInterface {
        public void prevFieldClicked(Point position, Boolean selected);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        try {
            mCallback = (PrevFieldFragInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PrevFieldFragInterface");
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle bundle = getArguments();
        position = bundle.getParcelable(PreviewFragment.FIELD_POSITON);
        endingPosition = bundle.getParcelable(PreviewFragment.ENDING_FIELD_POSITON);
        direction = bundle.getString(PreviewFragment.DIRECTION);
                
        selected = false;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.prev_field_view, container, false);
        ImageView fieldThumb = (ImageView) view.findViewById(R.id.field_image);
        // The thumbnail is picked by the sport id held in the FullDataBundle singleton.
        fieldThumb.setImageBitmap(AssetUtil.getFieldThumb(FullDataBundle.getInstance().getSportId(), getActivity()));
        
        // Widths are 0 before layout, so placement waits for this callback; the listener stays
        // registered, so each later layout pass repeats the placement with the same values.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
            public void onGlobalLayout() {
                ImageView field = (ImageView) view.findViewById(R.id.field_image);
                ImageView fieldPos = (ImageView) view.findViewById(R.id.field_pos_image);
                ImageView fieldEndingPos = (ImageView) view.findViewById(R.id.field_ending_pos_image);
                // Integer maths: x = 455 gives 455 / 10 = 45, then 45 * 400 / 100 = 180 for a 400
                // px wide thumbnail; multiplying before dividing by 100 keeps the pixel precision.
                int percentX = (position.x / 10) * field.getWidth() / 100;
                int percentY = (position.y / 10) * field.getHeight() / 100;
                
                // Adds the thumbnail's own offset so the point is measured from the thumbnail's
                // corner rather than the parent's.
                int finalX = percentX + (int) field.getX();
                int finalY = percentY + (int) field.getY();
                
                // Moves back by half the marker's size so the marker's centre lands on the point:
                // a 24 px marker at 180 is set to 168.
                finalX -= fieldPos.getWidth()/2;
                finalY -= fieldPos.getHeight()/2;

                fieldPos.setX(finalX);
                fieldPos.setY(finalY);
                
                // The ending marker is shown only when an ending position exists.
                if (endingPosition != null) {
                    fieldEndingPos.setVisibility(View.VISIBLE);
                    int percentEndingX = (endingPosition.x / 10) * field.getWidth() / 100;
                    int percentEndingY = (endingPosition.y / 10) * field.getHeight() / 100;
                    
                    int finalEndingX = percentEndingX + (int) field.getX();
                    int finalEndingY = percentEndingY + (int) field.getY();
                    
                    finalEndingX -= fieldPos.getWidth()/2;
                    finalEndingY -= fieldPos.getHeight()/2;

                    fieldEndingPos.setX(finalEndingX);
                    fieldEndingPos.setY(finalEndingY);
                }
            }
        });
        
        if (direction != null) {
            if (direction.equals("left")) {
                ImageView leftArrow = (ImageView) view.findViewById(R.id.arrow_left);
                leftArrow.setVisibility(View.VISIBLE);
            } else {
                ImageView rightArrow = (ImageView) view.findViewById(R.id.arrow_right);
                rightArrow.setVisibility(View.VISIBLE);
            }
        }
        
        // Each click flips the selection and swaps the background, then reports the starting
        // position with the state after the flip.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selected) {
                    selected = false;
                    view.setBackgroundResource(R.drawable.grey_button);                    
                } else {
                    selected = true;
                    view.setBackgroundResource(R.drawable.red_border_grey_button);
                }
                
                mCallback.prevFieldClicked(position, selected);
            }
        });
        
        return view;
    }
}

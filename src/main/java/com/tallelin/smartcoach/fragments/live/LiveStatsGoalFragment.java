/*
 * Draws small numbered circles over a goal image, or for basketball over the area near the basket,
 * one for each field action that has a position. Positions live in a 1000×1000 space;
 * translateCoordinates scales them to the draw zone's pixel size. getPlayerCircle builds a
 * positioned TextView on an oval background from getBackground. Each drawFieldActions call clears
 * the zone and adds the new circles.
 */
package com.tallelin.smartcoach.fragments.live;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.FieldAction;
import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.util.AssetUtil;
import com.tallelin.smartcoach.util.ColorUtil;

import java.util.ArrayList;

public class LiveStatsGoalFragment extends Fragment{

    View view;
    RelativeLayout goalContainer;
    /**
     * Holds the circle diameter in pixels. getPlayerCircle shrinks goal circles to 75% of it and
     * derives the text size from it.
     */
    protected Integer circleSize = 30;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.live_stats_goal_view, container, false);
        ImageView goal = (ImageView) view.findViewById(R.id.goal_image);
        // The goal image is chosen by sport id.
        goal.setImageBitmap(AssetUtil.getGoalBig(FullDataBundle.getInstance().getSportId(), getActivity())); //set the bitmap properly

        // Circles are added to this layout. Its width and height, which are zero until it is laid
        // out, set the scale used in translateCoordinates.
        goalContainer = (RelativeLayout) view.findViewById(R.id.draw_zone);

       return view;
    }

    /**
     * Scales a point from the 1000×1000 space to w×h pixels; with rotate, the axes swap and the
     * old y is mirrored. Example: for w=400, h=200 and (500,250), y = 500*200/1000 = 100 and x =
     * 400 − 250*400/1000 = 300. Multiplying before dividing keeps integer precision.
     */
    protected  Point translateCoordinates(int w, int h, Point relative, Boolean rotate){

        Point point;
        int x, y;

        if(!rotate){

            //because our main coordinates are a 1000x1000, and we just transfer them into px based on widths and height
            x = relative.x * w / 1000;
            y = relative.y * h / 1000;
            point = new Point(x, y);
        }else{

            //because our main coordinates are a 1000x1000, and we just transfer them into px based on widths and height
            y = relative.x * h / 1000;
            x = w - (relative.y * w / 1000);

             point = new Point(x, y);
        }

        return point;
    }

    protected GradientDrawable getNormalBackground(String color){
        // Every circle gets the same dark outline.
        return this.getBackground(color, "#2b3032");
    }

    protected GradientDrawable getBackground(String color, String stroke){
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        int fillColor = Color.parseColor(color);

        int strokeColor = Color.parseColor(stroke);

        GradientDrawable circle =  new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(fillColor);
        circle.setBounds(0,0,circleSize.intValue(), circleSize.intValue());
        circle.setStroke(2, strokeColor);

        return circle;
    }


    protected TextView getPlayerCircle(String color, String number, int x, int y, Boolean highlighted, Boolean isGoal){

        TextView player = new TextView(getActivity());
        player.setText(number);
        player.setTextColor(ColorUtil.getTextColorForColor(color));
        player.setBackground(getNormalBackground(color));

        // Text size is circleSize / (1 + density); goal circles divide by a further 1.25 and use
        // 75% of the diameter. Example at density 2: normal text is 30/3 = 10 sp. A goal circle is
        // 22 px (30*0.75 = 22.5, truncated) with text 30/3.75 = 8 sp.
        float factor = 1.0f + getResources().getDisplayMetrics().density;
        int realCircleSize = circleSize;
        if(isGoal){
            factor = factor * 1.25f;
            realCircleSize = (int)((float)circleSize * 0.75f);
        }

        player.setTextSize(circleSize.intValue()/factor);
        player.setGravity(Gravity.CENTER);
        player.setTypeface(null, Typeface.BOLD);

        player.setWidth(realCircleSize);
        player.setHeight(realCircleSize);

        //offset the circle to half its size
        x = x - realCircleSize/2;
        y = y - realCircleSize/2;

        player.setX((float)x);
        player.setY((float)y);
        return player;
    }

    /**
     * Each circle shows the starting player's number in the action's last action color, so
     * getStartingPlayer() must be non-null for every action drawn. Actions without the needed
     * position are skipped.
     */
    public void drawFieldActions(ArrayList<FieldAction> fieldActions){

        //sport id 4 is basketball
        if(FullDataBundle.getInstance().getSportId() == 4){
            goalContainer.removeAllViews();

            for(FieldAction fieldAction : fieldActions){

                if(fieldAction.getStartingPosition() != null) {

                    String teamDirection;
                    if(fieldAction.getTeam().getType().equals("home")){
                        teamDirection = "left";
                    }else{
                        teamDirection = "right";
                    }

                    // Home actions are corrected toward the left and away actions toward the
                    // right.
                    Point gp = fieldAction.getCorrectedStartingPosition(teamDirection);

                    //flip the position on the center
                    if (fieldAction.getTeam().getType().equals("away")) {
                        // Mirrors away positions through the center (x → 1000 − x, y → 1000 − y),
                        // so the x < 340 test below checks the same end for both teams.
                        gp.x = 1000 - gp.x;
                        gp.y = 1000 - gp.y;
                    }

                    // Only the part of the court with x below 340 is drawn, and it is stretched to
                    // fill the zone. Example: x = 170 becomes 170*1000/340 = 500. y is squeezed
                    // into 90..910, so y = 500 stays 500 (500*0.82 + 90).
                    if(gp.x < 340){

                        //adjust the coordinates
                        gp.x = gp.x *1000 / 340;
                        gp.y = (int)((gp.y * .82) + 90);

                        //get the new coordinate
                        gp = this.translateCoordinates(goalContainer.getWidth(), goalContainer.getHeight(), gp, true);

                        //get the circle
                        TextView goalCircle = this.getPlayerCircle(fieldAction.getLastActionColor(), fieldAction.getStartingPlayer().getNumber()+"", gp.x, gp.y, false, true);
                        //add circle
                        goalContainer.addView(goalCircle);
                    }
                }
            }

        }else{

            goalContainer.removeAllViews();

            for(FieldAction fieldAction : fieldActions){

                if(fieldAction.getGoalPosition() != null){

                    // Goal positions are scaled straight to the zone without rotation.
                    Point gp = this.translateCoordinates(goalContainer.getWidth(), goalContainer.getHeight(), fieldAction.getGoalPosition(), false);
                    //get the circle
                    TextView goalCircle = this.getPlayerCircle(fieldAction.getLastActionColor(), fieldAction.getStartingPlayer().getNumber()+"", gp.x, gp.y, false, true);
                    //add circle
                    goalContainer.addView(goalCircle);
                }
            }
        }
    }
}

/*
 * Draws a chosen set of recorded field actions over a sport-specific field image and goal image,
 * either as numbered, clickable circles with arrows or as points handed to two heat-map views.
 * onCreate takes the full action list from the fragment arguments, and onCreateView inflates the
 * layout and resizes both images to fixed aspect ratios once layout has run. The host then calls
 * applyFilters, setHeatMapMode or setGroupingMode, and each of these ends in drawFieldActions,
 * which clears the old drawing and rebuilds it from the stored filters. A click on a circle sends
 * its action back to the host through the callback interface. highlightAction restrokes the
 * matching circles and shows the action's details at the top.
 */
package com.tallelin.smartcoach.fragments.stats;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallelin.smartcoach.LoginActivity;
import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.FieldAction;
import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.Match;
import com.tallelin.smartcoach.datatypes.MenuEntry;
import com.tallelin.smartcoach.datatypes.Player;
import com.tallelin.smartcoach.datatypes.SimpleAction;
import com.tallelin.smartcoach.datatypes.Team;
import com.tallelin.smartcoach.fragments.live.info.HeatView;
import com.tallelin.smartcoach.util.AssetUtil;
import com.tallelin.smartcoach.util.ColorUtil;
import com.tallelin.smartcoach.util.TimeUtil;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class StatsFieldFragment extends Fragment {

    /**
     * Chooses which of the two layouts onCreateView inflates; it is true when the argument is
     * missing.
     */
    Boolean activeLayoutIsField;

    /**
     * Compared against the group-mode string: in group mode positions are corrected by team
     * direction and the team labels show plain names, otherwise raw positions and half labels are
     * used.
     */
    protected String groupingMode;
    /**
     * "MODE_CIRCLE" draws circles and arrows and "MODE_HEATMAP" feeds the heat views. Any other
     * value draws neither and leaves the field image without arrows.
     */
    protected String heatMapMode;
    /**
     * The full unfiltered list from the arguments, scanned again by every redraw.
     */
    protected ArrayList<FieldAction> fieldActions;
    /**
     * Filters from the last applyFilters call, kept so the mode setters can redraw with them.
     * currentTeams is not set in onCreateView and stays null until applyFilters runs.
     */
    protected ArrayList<SimpleAction> currentActions;
    protected ArrayList<Player> currentPlayers;
    protected ArrayList<Team> currentTeams;
    protected ArrayList<MenuEntry> menu;
    protected static final int BASE_CIRCLE_SIZE = 30;
    /**
     * Replaced in onCreateView by a density-scaled value. It sets circle width and height, text
     * size and drawable bounds.
     */
    protected Integer circleSize = BASE_CIRCLE_SIZE;

    View view;
    /**
     * The field and goal circles highlighted last, kept so the next highlight can give them their
     * normal stroke again.
     */
    TextView lastHighlightedView;
    TextView lastHighlightedGoalView;
    ImageView fieldImage;
    ImageView goalImage;
    HeatView fieldHeatMap;
    HeatView goalHeatMap;
    RelativeLayout fieldContainer;
    RelativeLayout goalContainer;

    /**
     * Set in onAttach to the host activity; circle clicks are forwarded through it.
     */
    StatsFieldFragInterface mCallback;

    // Container Activity must implement this interface
    public interface StatsFieldFragInterface {
        public void statsFieldActionClicked(FieldAction fieldActionLast);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The cast fails for a host that lacks the interface, and the message is rethrown
            // naming the activity, so a missing implementation shows up at attach time rather than
            // at the first click.
            mCallback = (StatsFieldFragInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement StatsFieldFragInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be created with an arguments bundle, because a null bundle makes the
        // next call throw a NullPointerException.
        Bundle bundle = getArguments();
        fieldActions = bundle.getParcelableArrayList("com.tallelin.smartcoach.FIELD_ACTIONS");
        menu = bundle.getParcelableArrayList(LoginActivity.MENU);
        activeLayoutIsField = bundle.getBoolean("com.tallelin.smartcoach.LAYOUT_IS_FIELD", true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (activeLayoutIsField) {
            view = inflater.inflate(R.layout.stats_field_view, container, false);
        } else {
            view = inflater.inflate(R.layout.stats_field_view_test, container, false);
        }

        // A new view starts in group and circle mode with empty action and player filters. Nothing
        // is drawn until the host calls applyFilters again.
        groupingMode = "com.tallelin.smartcoach.MODE_GROUP";
        heatMapMode = "com.tallelin.smartcoach.MODE_CIRCLE";
        currentActions = new ArrayList<>();
        currentPlayers = new ArrayList<>();

        fieldContainer = (RelativeLayout) view.findViewById(R.id.stats_field_layout);
        goalContainer = (RelativeLayout) view.findViewById(R.id.stats_goal_layout);
        fieldImage = (ImageView)view.findViewById(R.id.stats_field_image);
        fieldHeatMap = (HeatView) view.findViewById(R.id.field_heat_map);
        goalHeatMap = (HeatView) view.findViewById(R.id.goal_heat_map);


        // The field bitmap depends on the sport id; drawLines later takes a fresh copy of the same
        // bitmap to draw arrows on.
        fieldImage.setImageBitmap(AssetUtil.getFieldCenter(FullDataBundle.getInstance().getSportId(), getActivity()));

        view.setBackground(AssetUtil.getBackground(FullDataBundle.getInstance().getSportId(), getActivity()));

        //Waits until the ImageView is done loading to modify it's height depending on the aspect ratio
        fieldImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Width-to-height ratio by sport id, with 1.0 for any id not listed. Example:
                // width 1080 with ratio 1.8 gives 1080 × (1/1.8) = 600.
                float fieldRatio = (float) 1.0;
                if(FullDataBundle.getInstance().getSportId() == 1) {
                    fieldRatio = (float) 1.8;
                }
                if(FullDataBundle.getInstance().getSportId() == 2) {
                    fieldRatio = (float) 1.8;
                }
                if(FullDataBundle.getInstance().getSportId() == 3) {
                    fieldRatio = (float) 1.8;
                }
                if(FullDataBundle.getInstance().getSportId() == 4) {
                    fieldRatio = (float) 1.85;
                }
                if(FullDataBundle.getInstance().getSportId() == 5) {
                    fieldRatio = (float) 2;
                }

                int currentHeight = fieldImage.getHeight();
                int currentWidth = fieldImage.getWidth();
                int newHeight = (int)(currentWidth * (1/fieldRatio));
                // The listener is removed only after a height change is applied. While the height
                // already matches, it stays registered and does nothing on later layout passes.
                // The heat map and the container get the same size as the image so that overlay
                // pixels line up with the field.
                if(currentHeight!=newHeight) {
                    fieldImage.getLayoutParams().height = newHeight;
                    fieldImage.requestLayout();
                    fieldImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    fieldHeatMap.getLayoutParams().height = newHeight;
                    fieldHeatMap.getLayoutParams().width = currentWidth;
                    fieldHeatMap.requestLayout();
                    fieldContainer.getLayoutParams().height = newHeight;
                    fieldContainer.requestLayout();
                }

            }
        });
        
        // Goal image handled like the field image, with the goal bitmap for the current sport.
        goalImage = (ImageView)view.findViewById(R.id.goal_image);
        goalImage.setImageBitmap(AssetUtil.getGoalBig(FullDataBundle.getInstance().getSportId(), getActivity()));

        //Waits until the ImageView is done loading to modify it's height depending on the aspect ratio
        goalImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Fixed ratio for every sport: a width of 700 gives a height of 400.
                float ratio = (float)1.75;

                int currentHeight = goalImage.getHeight();
                int currentWidth = goalImage.getWidth();
                int newHeight = (int)(currentWidth * (1/ratio));

                // Same one-shot pattern as the field listener. Only the heat map is resized here,
                // not goalContainer.
                if(currentHeight!=newHeight) {
                    goalImage.getLayoutParams().height = newHeight;
                    goalImage.requestLayout();
                    goalImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    goalHeatMap.getLayoutParams().height = newHeight;
                    goalHeatMap.getLayoutParams().width = currentWidth;
                    goalHeatMap.requestLayout();
                }
            }
        });

        // The base circle size grows with screen density, scaled by 0.75 but never shrunk below
        // the base. At density 3, 30 becomes 67. It starts from the base each time, as the view is
        // made again when the fragment is kept.
        circleSize = (int)(BASE_CIRCLE_SIZE * Math.max(getResources().getDisplayMetrics().density * 0.75, 1));

        // Runs after view and groupingMode are set, because both are needed to pick the label
        // texts.
        setTeamNames();

        return view;
    }

    /**
     * Fills the four corner labels from the current match. Group mode shows away on the left and
     * home on the right in both rows. Other modes mark the top row first half with home on the
     * left, and the bottom row second half with home on the right.
     */
    public void setTeamNames() {

        Match match = FullDataBundle.getInstance().getMatch();

        TextView teamOneName = (TextView) view.findViewById(R.id.team_name_top_left);
        TextView teamTwoName = (TextView) view.findViewById(R.id.team_name_top_right);
        TextView teamOneNameBottom = (TextView) view.findViewById(R.id.team_name_bottom_left);
        TextView teamTwoNameBottom = (TextView) view.findViewById(R.id.team_name_bottom_right);

        if (groupingMode.equals("com.tallelin.smartcoach.MODE_GROUP")) {
            teamOneName.setText(match.getAwayTeam().getName());
            teamTwoName.setText(match.getHomeTeam().getName());
            teamOneNameBottom.setText(match.getAwayTeam().getName());
            teamTwoNameBottom.setText(match.getHomeTeam().getName());
        } else {
            teamOneName.setText(match.getHomeTeam().getName() + " " + getString(R.string.first_half));
            teamTwoName.setText(match.getAwayTeam().getName() + " " + getString(R.string.first_half));
            teamOneNameBottom.setText(match.getAwayTeam().getName() + " " + getString(R.string.second_half));
            teamTwoNameBottom.setText(match.getHomeTeam().getName() + " " + getString(R.string.second_half));
        }
    }

    protected void fieldActionClicked(TextView clickView) {
        // The tag is the FieldAction that drawFieldActions attached to the circle, so the host
        // receives the clicked action itself.
        FieldAction clickedAction = (FieldAction) clickView.getTag();
        mCallback.statsFieldActionClicked(clickedAction);
    }

    /**
     * Restores the previous highlighted circles to their normal stroke before highlighting the new
     * ones. The field or goal highlight is left untouched when the action has no such circle, as
     * in heat map mode or when the filters hide it.
     */
    protected void highlightFieldAction(TextView playerCircle, TextView goalCircle, FieldAction fieldAction) {

        // The old circle's normal stroke color is read from the action stored in its tag, so no
        // extra state is needed to undo a highlight.
        if (lastHighlightedView != null) {
            FieldAction lastFieldAction = (FieldAction)lastHighlightedView.getTag();
            lastHighlightedView.setBackground(getNormalBackground(lastFieldAction.getLastActionColor()));

        }
        if (lastHighlightedGoalView != null) {
            FieldAction lastGoalAction = (FieldAction)lastHighlightedGoalView.getTag();
            lastHighlightedGoalView.setBackground(getNormalBackground(lastGoalAction.getLastActionColor()));
        }

        // The highlight stroke takes the new action's color, the same one used to draw its circle.
        if (playerCircle != null) {
            playerCircle.setBackground(getHighlightedBackground(fieldAction.getLastActionColor()));
            lastHighlightedView = playerCircle;
        }

        if (goalCircle != null) {
            goalCircle.setBackground(getHighlightedBackground(fieldAction.getLastActionColor()));
            lastHighlightedGoalView = goalCircle;
        }
    }

    /**
     * Circles are added with addView and so sit after the children already in the containers.
     * Removing from the end keeps the first six field children and the first two goal children.
     */
    protected void clearCircles() {

        while(fieldContainer.getChildCount() > 6) {
            fieldContainer.removeViewAt(fieldContainer.getChildCount() - 1);
        }

        while(goalContainer.getChildCount() > 2) {
            goalContainer.removeViewAt(goalContainer.getChildCount() - 1);
        }

        // Both heat views are reset and redrawn on every clear, also in circle mode, so points
        // from an earlier heat-map draw do not remain.
        fieldHeatMap.init(5);
        fieldHeatMap.invalidate();

        goalHeatMap.init(3);
        goalHeatMap.invalidate();
    }

    /**
     * Fills the header with the starting player, team, time and a path of action names. Example:
     * actions Pass and Shot with ending player 7 give "Pass > Shot > 7. " followed by that
     * player's full name.
     */
    protected void displayActionOnTop(FieldAction fieldAction) {
        TextView playerName = (TextView)view.findViewById(R.id.player_name);
        TextView teamName = (TextView)view.findViewById(R.id.team_name);
        TextView fieldActionTime = (TextView)view.findViewById(R.id.field_action_time);
        TextView fieldActionDescription = (TextView)view.findViewById(R.id.field_action_description);

        playerName.setText(fieldAction.getStartingPlayer().getNumber() + ". " + fieldAction.getStartingPlayer().getFullName());
        teamName.setText(fieldAction.getTeam().getName());
        fieldActionTime.setText(TimeUtil.formatTime(fieldAction.getTime()));

        String desc = "";

        // Each name gets a trailing separator, and removeEnd drops the last one. With no actions
        // the text is empty before the ending player, so it starts with " > ".
        for (SimpleAction testAction : fieldAction.getActions()) {
            desc += testAction.getName() + " > ";
        }

        desc = StringUtils.removeEnd(desc, " > ");

        if (fieldAction.getEndingPlayer() != null) {
            desc += " > " + fieldAction.getEndingPlayer().getNumber() + ". " + fieldAction.getEndingPlayer().getFullName();
        }

        fieldActionDescription.setText(desc);

    }

    /**
     * Action positions use a 0–1000 scale on both axes, and integer division truncates. Example:
     * w=1080, h=600 and (500,250) give (540,150). With rotate the axes swap and x is mirrored: the
     * same point gives (1080−270, 300) = (810,300).
     */
    protected Point translateCoordinates(int w, int h, Point relative, Boolean rotate) {
        Point point;

        if(!rotate) {
            int x = relative.x * w / 1000;
            int y = relative.y * h / 1000;
            point = new Point(x, y);
        } else {
            int y = relative.x * h / 1000;
            int x = w - (relative.y * w / 1000);
            point = new Point(x, y);
        }

        return point;
    }

    /**
     * Builds a circle centred on (x,y) by offsetting half its size. Text size is circleSize / (1 +
     * density), in sp. Goal circles are 0.75 of the size with the divisor 1.25 times larger.
     * Example at density 3: circleSize 67 gives text 16.75, and a goal circle of 50 gives text
     * 13.4.
     */
    protected TextView getPlayerCircle(String color, String number, int x, int y, Boolean highlighted, Boolean isGoal) {
        TextView player = new TextView(getActivity());
        player.setText(number);
        player.setTextColor(ColorUtil.getTextColorForColor(color));

        if(highlighted) {
            player.setBackground(getHighlightedBackground(color));
        } else {
            player.setBackground(getNormalBackground(color));
        }

        float factor = 1 + getResources().getDisplayMetrics().density;
        int realCircleSize = circleSize;

        if(isGoal) {
            factor = 1.25f * factor;
            realCircleSize = (int)(circleSize * 0.75f);
        }

        // Text size is based on circleSize, not realCircleSize, so goal text shrinks only through
        // the larger factor.
        player.setTextSize(circleSize/factor);
        player.setGravity(Gravity.CENTER);
        player.setTypeface(null, Typeface.BOLD);
        player.setWidth(realCircleSize);
        player.setHeight(realCircleSize);
        player.setX((x - (realCircleSize/2)));
        player.setY((y - (realCircleSize/2)));

        return player;
    }

    protected GradientDrawable getNormalBackground(String color) {
        // The two hex stroke colors are all that tell normal and highlighted circles apart.
        return getBackground(color, "#2b3032");
    }

    protected GradientDrawable getHighlightedBackground(String color) {
        return getBackground(color, "#fef8d8");
    }

    /**
     * An oval filled with the action color and a 2 px stroke. Color.parseColor throws
     * IllegalArgumentException for a string it cannot parse, so action colors must be in a form
     * Android accepts.
     */
    protected GradientDrawable getBackground(String color, String stroke) {
        int fillColor = Color.parseColor(color);
        int strokeColor = Color.parseColor(stroke);

        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(fillColor);
        circle.setBounds(0, 0, circleSize, circleSize);
        circle.setStroke(2, strokeColor);

        return circle;
    }

    /**
     * For each stored action: it passes the action filter, then the player and team filter, then
     * it is drawn either as circles added to the containers or as points collected for the heat
     * views. Arrows are drawn last onto the field bitmap.
     */
    protected void drawFieldActions(ArrayList<SimpleAction> actionsToDisplay, ArrayList<Player> playersToDisplay, ArrayList<Team> teamsToDisplay) {

        clearCircles();

        ArrayList<FieldAction> actionsToDrawLines = new ArrayList();
        ArrayList<Point> fieldPoints = new ArrayList<>();
        ArrayList<Point> goalPoints = new ArrayList<>();
        for(FieldAction fieldAction : fieldActions) {
            // contains compares with equals, so the action matches if any one of its simple
            // actions is in the filter.
            Boolean hasAction = false;
            for (SimpleAction testAction : fieldAction.getActions()) {
                if (actionsToDisplay.contains(testAction)) {
                    hasAction = true;
                }
            }

            if(hasAction) {

                // True when every selected player is a goalkeeper, and so also when the player
                // list is empty. In that case no goalkeeper can match and nothing is shown.
                Boolean onlyGoalKeepers = true;
                for(Player testPlayer : playersToDisplay) {
                    if(!testPlayer.getPosition().getIsGoalkeeper()) {
                        onlyGoalKeepers = false;
                    }
                }

                Boolean shouldDisplay = false;
                if (onlyGoalKeepers) {
                    if (fieldAction.getGoalKeeper() != null && playersToDisplay.contains(fieldAction.getGoalKeeper())) {
                        shouldDisplay = true;
                    }
                } else {
                    // Outside the goalkeeper case, the action's team must be selected and either
                    // its starting or ending player must be selected.
                    if(teamsToDisplay.contains(fieldAction.getTeam())
                            ) {
                                if ((teamsToDisplay.contains(fieldAction.getTeam())
                                && (playersToDisplay.contains(fieldAction.getStartingPlayer())
                                || playersToDisplay.contains(fieldAction.getEndingPlayer())))
                            ) {
                        shouldDisplay = true;
                    }
                    }
                }

                if (shouldDisplay) {

                    // Queued for arrows when it has an end point on the field or a goal position.
                    // drawLines may draw both for one action.
                    if (fieldAction.getEndingPosition() != null || fieldAction.getGoalPosition() != null) {
                        actionsToDrawLines.add(fieldAction);
                    }

                    // Home teams get "left" and all others "right". The direction is used only by
                    // the corrected-position getters in group mode.
                    String teamDirection;
                    if (fieldAction.getTeam().getType().equals("home")) {
                        teamDirection = "left";
                    } else {
                        teamDirection = "right";
                    }

                    Point correctedPosition;

                    if (groupingMode.equals("com.tallelin.smartcoach.MODE_GROUP")) {
                        correctedPosition = fieldAction.getCorrectedStartingPosition(teamDirection);
                    } else {
                        correctedPosition = fieldAction.getStartingPosition();
                    }

                    // Pixel position inside the container. Before layout the container is 0×0,
                    // which puts every circle at the origin.
                    Point p = translateCoordinates(fieldContainer.getWidth(), fieldContainer.getHeight(), correctedPosition, false);
                    if(heatMapMode.equals("com.tallelin.smartcoach.MODE_HEATMAP")) {
                        // Heat points are handed over in 0–1000 units, not pixels.
                        fieldPoints.add(correctedPosition);
                    }

                    // The circle is built in every mode but added only in circle mode.
                    TextView entryCircle = getPlayerCircle(fieldAction.getLastActionColor(), fieldAction.getStartingPlayer().getNumber() + "", p.x, p.y, false, false);
                    entryCircle.setTag(fieldAction);
                    entryCircle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TextView tv = (TextView) v;
                            fieldActionClicked(tv);
                        }
                    });

                    if(heatMapMode.equals("com.tallelin.smartcoach.MODE_CIRCLE")) { fieldContainer.addView(entryCircle); }

                    if (fieldAction.getGoalPosition() != null) {
                        // Goal coordinates use the same 0–1000 scale, mapped onto the goal
                        // container.
                        Point gp = translateCoordinates(goalContainer.getWidth(), goalContainer.getHeight(), fieldAction.getGoalPosition(), false);
                        if(heatMapMode.equals("com.tallelin.smartcoach.MODE_HEATMAP")) {
                            goalPoints.add(fieldAction.getGoalPosition());
                        }

                        final TextView goalCircle = getPlayerCircle(fieldAction.getLastActionColor(), fieldAction.getStartingPlayer().getNumber() + "", gp.x, gp.y, false, true);
                        goalCircle.setTag(fieldAction);
                        goalCircle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TextView tv = (TextView) v;
                                fieldActionClicked(tv);
                            }
                        });

                        if(heatMapMode.equals("com.tallelin.smartcoach.MODE_CIRCLE")) { goalContainer.addView(goalCircle); }
                    }
                }
            }
        }

        // Points go to the heat views only after the loop, in a single call per view.
        if(heatMapMode.equals("com.tallelin.smartcoach.MODE_HEATMAP")) {
            fieldHeatMap.addPoints(fieldPoints);
            goalHeatMap.addPoints(goalPoints);
        }

        // Outside circle mode an empty list is passed, which redraws the field without arrows.
        if(heatMapMode.equals("com.tallelin.smartcoach.MODE_CIRCLE")) {
            drawLines(actionsToDrawLines);
        } else {
            drawLines(new ArrayList<FieldAction>());
        }
    }

    /**
     * Copies the field bitmap to a mutable ARGB_8888 bitmap, draws each arrow in the action's
     * color, and sets the result as the field image. Coordinates are scaled to the bitmap's own
     * size, not the view's, so the arrows stay in place however the image is scaled.
     */
    protected void drawLines(ArrayList<FieldAction> fieldActions) {
        Bitmap fieldBack = AssetUtil.getFieldCenter(FullDataBundle.getInstance().getSportId(), getActivity());

        Bitmap tempFieldBack = fieldBack.copy(Bitmap.Config.ARGB_8888, true);
        Canvas tempCanvas = new Canvas(tempFieldBack);

        // FILL fills the arrow heads, and drawLine uses the 4 px stroke width.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(4);

        for (FieldAction fieldAction : fieldActions) {

            String teamDirection;
            if (fieldAction.getTeam().getType().equals("home")) {
                teamDirection = "left";
            } else {
                teamDirection = "right";
            }
            paint.setColor(Color.parseColor(fieldAction.getLastActionColor()));
            if (fieldAction.getEndingPosition() != null) {

                Point correctedStarting;
                if (groupingMode.equals("com.tallelin.smartcoach.MODE_GROUP")) {
                    correctedStarting = fieldAction.getCorrectedStartingPosition(teamDirection);
                } else {
                    correctedStarting = fieldAction.getStartingPosition();
                }

                Point translatedStarting = translateCoordinates(fieldBack.getWidth(), fieldBack.getHeight(), correctedStarting, false);

                Point correctedEnding;
                if (groupingMode.equals("com.tallelin.smartcoach.MODE_GROUP")) {
                    correctedEnding = fieldAction.getCorrectedEndingPosition(teamDirection);
                } else {
                    correctedEnding = fieldAction.getEndingPosition();
                }

                Point translateEnding = translateCoordinates(fieldBack.getWidth(), fieldBack.getHeight(), correctedEnding, false);

                tempCanvas.drawLine(
                        translatedStarting.x,
                        translatedStarting.y,
                        translateEnding.x,
                        translateEnding.y,
                        paint
                );
                fillArrow(
                        tempCanvas,
                        paint,
                        translatedStarting.x,
                        translatedStarting.y,
                        translateEnding.x,
                        translateEnding.y
                );
            }

            if (fieldAction.getGoalPosition() != null) {

                // Goal width and distance come as percentages and are turned into 0–1000 field
                // units. Example: goal width 5 → 8 after ×1.6, edgeToPost = (int)(46000)/100 =
                // 460, realGoalWidth = 80, a goal x of 500 → postToBall 40, and goal distance 5 →
                // edgeToGoal 50.
                float goalWidth = FullDataBundle.getInstance().getSportDefinition().getGoalWidth();
                goalWidth = (float)(goalWidth * 1.6);

                float goalDistance = FullDataBundle.getInstance().getSportDefinition().getGoalDistance();

                int edgeToPost = (int)(1000*(100-goalWidth)/2)/100;
                int realGoalWidth = (int)(1000*goalWidth/100);
                int postToBall = fieldAction.getGoalPosition().x * realGoalWidth / 1000;
                int edgeToGoal = (int)(1000*(goalDistance)/100);

                Point goalEnding;
                if (groupingMode.equals("com.tallelin.smartcoach.MODE_GROUP")) {

                    // Left-direction actions without an own goal aim at the left end with the goal
                    // x mirrored: (50, 500) in the example. All others aim at (1000−50, 460+40) =
                    // (950, 500). Group mode uses the team direction, and other modes use the
                    // action's own direction.
                    if (teamDirection.equals("left")
                            && !fieldAction.hasOwnGoal()) {

                        goalEnding = new Point(
                                edgeToGoal,
                                1000-edgeToPost-postToBall);

                    } else {

                        goalEnding = new Point(
                                1000-edgeToGoal,
                                edgeToPost+postToBall);
                    }
                } else {
                    if (fieldAction.getDirection().equals("left")
                            && !fieldAction.hasOwnGoal()) {

                        goalEnding = new Point(
                                edgeToGoal,
                                1000-edgeToPost-postToBall);

                    } else {

                        goalEnding = new Point(
                                1000-edgeToGoal,
                                edgeToPost+postToBall);
                    }
                }

                // The arrow to the goal starts from the same starting position as the action's
                // circle.
                Point correctedStarting;
                if (groupingMode.equals("com.tallelin.smartcoach.MODE_GROUP")) {
                    correctedStarting = fieldAction.getCorrectedStartingPosition(teamDirection);
                } else {
                    correctedStarting = fieldAction.getStartingPosition();
                }

                Point translatedStarting = translateCoordinates(fieldBack.getWidth(), fieldBack.getHeight(), correctedStarting, false);
                Point translateEnding = translateCoordinates(fieldBack.getWidth(), fieldBack.getHeight(), goalEnding, false);

                tempCanvas.drawLine(
                        translatedStarting.x,
                        translatedStarting.y,
                        translateEnding.x,
                        translateEnding.y,
                        paint
                );
                fillArrow(
                        tempCanvas,
                        paint,
                        translatedStarting.x,
                        translatedStarting.y,
                        translateEnding.x,
                        translateEnding.y
                );
            }
        }

        // The new bitmap replaces the image each time, so arrows from an earlier draw are gone.
        fieldImage.setImageDrawable(new BitmapDrawable(getResources(),tempFieldBack));

    }

    /**
     * Fills a triangle whose tip is the end point. Its base sits 20 px back along the line and
     * reaches 20 px to each side, because the perpendicular offset is headFraction times the line
     * vector. For lines shorter than 20 px, headFraction is 1: the base centre is the start point
     * and the head is as wide as the line is long.
     */
    private void fillArrow(Canvas canvas, Paint paint, float x0, float y0, float x1, float y1) {
        float deltaX = x1 - x0;
        float deltaY = y1 - y0;

        int arrowHeadLenght = 20;

        float lineLength = (float)Math.sqrt(deltaX*deltaX + deltaY*deltaY);
        float headFraction;
        // A zero-length line takes the else branch, so the division by lineLength is never done
        // with zero.
        if (arrowHeadLenght < lineLength) {
            headFraction = arrowHeadLenght / lineLength;
        } else {
            headFraction = 1.0f;
        }

        float point_x_1 = x0 + ((1.0f - headFraction) * deltaX + headFraction * deltaY);
        float point_y_1 = y0 + ((1.0f - headFraction) * deltaY - headFraction * deltaX);

        float point_x_2 = x1;
        float point_y_2 = y1;

        float point_x_3 = x0 + ((1.0f - headFraction) * deltaX - headFraction * deltaY);
        float point_y_3 = y0 + ((1.0f - headFraction) * deltaY + headFraction * deltaX);

        Path path= new Path();
        path.setFillType(Path.FillType.EVEN_ODD);

        path.moveTo(point_x_1, point_y_1);
        path.lineTo(point_x_2, point_y_2);
        path.lineTo(point_x_3, point_y_3);
        path.lineTo(point_x_1, point_y_1);
        path.lineTo(point_x_1, point_y_1);
        path.close();

        canvas.drawPath(path, paint);
    }

    /**
     * Stores the filters for later mode changes, then redraws.
     */
    public void applyFilters(ArrayList<SimpleAction> actionsToDisplay, ArrayList<Player> playersToDisplay, ArrayList<Team> teamsToDisplay) {
        currentActions = actionsToDisplay;
        currentPlayers = playersToDisplay;
        currentTeams = teamsToDisplay;
        drawFieldActions(actionsToDisplay, playersToDisplay, currentTeams);
    }

    public void highlightAction(FieldAction fieldAction) {
        // findViewWithTag matches tags with equals. In heat-map mode no circles exist, so both
        // lookups return null and only the header is updated.
        TextView playerCircle = (TextView)fieldContainer.findViewWithTag(fieldAction);
        TextView goalCircle = (TextView)goalContainer.findViewWithTag(fieldAction);
        highlightFieldAction(playerCircle, goalCircle, fieldAction);
        displayActionOnTop(fieldAction);
    }

    /**
     * Redraws with the stored filters. A mode change never changes what is selected.
     */
    public void setHeatMapMode(String mode) {
        heatMapMode = mode;
        drawFieldActions(currentActions, currentPlayers, currentTeams);
    }

    public void setGroupingMode(String mode) {
        groupingMode = mode;
        // Labels are refreshed before the redraw because their text depends on the grouping mode
        // too.
        setTeamNames();
        drawFieldActions(currentActions, currentPlayers, currentTeams);
    }

}

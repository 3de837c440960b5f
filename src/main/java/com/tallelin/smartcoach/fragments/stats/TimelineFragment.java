package com.tallelin.smartcoach.fragments.stats;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.FieldAction;
import com.tallelin.smartcoach.datatypes.Player;
import com.tallelin.smartcoach.datatypes.SimpleAction;
import com.tallelin.smartcoach.datatypes.Team;

import java.util.ArrayList;

/**
 * Shows field actions along a horizontal time axis, with home actions on the top row and away
 * actions inverted below, and passes a clicked action to the host activity.
 */
public class TimelineFragment extends Fragment {

    protected ArrayList<FieldAction> fieldActions;
    protected Team homeTeam, awayTeam;
    TimelineFragInterface mCallback;
    RelativeLayout proper;
    protected FieldAction highlightedAction;

    View view;

    public interface TimelineFragInterface {
        void timelineFieldActionClicked(FieldAction fieldAction);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement TimelineFragInterface, so a mismatch fails as soon
            // as the fragment is attached rather than on the first click.
            mCallback = (TimelineFragInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement TimelineFragInterface");
        }
    }

    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);

        // The arguments must carry both teams and the action list under these keys, because
        // onCreateView and applyFilters dereference them without null checks.
        Bundle bundle = getArguments();

        homeTeam = bundle.getParcelable("com.tallelin.smartcoach.HOME_TEAM");
        awayTeam = bundle.getParcelable("com.tallelin.smartcoach.AWAY_TEAM");

        fieldActions = bundle.getParcelableArrayList("com.tallelin.smartcoach.FIELD_ACTIONS");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.stats_timeline_view, container, false);

        TextView homeTeamName = (TextView)view.findViewById(R.id.home_team_name);
        homeTeamName.setText(homeTeam.getName());

        TextView awayTeamName = (TextView)view.findViewById(R.id.away_team_name);
        awayTeamName.setText(awayTeam.getName());

        proper = (RelativeLayout)view.findViewById(R.id.timeline_proper);

        int maxTime = 1000;


        // The last action's time is taken as the end of the timeline, so the list is expected to
        // be sorted by time. With no actions, the scale defaults to 1000.
        if ( fieldActions.size() > 0 ) {
            FieldAction lastAction = fieldActions.get(fieldActions.size()-1);
            maxTime = (int)lastAction.getTime();
        }

        drawTimelineTime(maxTime);

        return view;
    }

    public void applyFilters( ArrayList<SimpleAction> actionsToDisplay, ArrayList<Player> playersToDisplay, ArrayList<Team> teamsToDisplay )
    {
        proper.removeAllViews();

        int maxTime = 1000;

        if ( fieldActions.size() > 0 ) {
            FieldAction lastAction = fieldActions.get(fieldActions.size()-1);
            maxTime = (int)lastAction.getTime();
        }

        // Give a little margin for the last action on the timeline
        if ( maxTime == 0 )
            maxTime = 1;

        // The compound assignment truncates back to int, so 1000 becomes 1020, but 10 stays 10 and
        // 1 stays 1.
        maxTime*= 1.02;

        // This is a little hack, redraw the timeline to account for the maxtime change
        drawTimelineTime(maxTime);

        // The marker size and the away-row offset are given in dp and converted to pixels with
        // this density.
        float scale = getResources().getDisplayMetrics().density;

        for (FieldAction fieldAction : fieldActions)
        {
            // If ALL of the actions for this fieldAction are not part of the actions to display, then don't add the action
            Boolean hasAction = false;

            // An action is kept if at least one of its simple actions is selected.
            for (SimpleAction testAction : fieldAction.getActions() ) {
                if ( actionsToDisplay.contains(testAction) )
                    hasAction = true;
            }

            if ( !hasAction )
                continue;

            // If this is applied to the GK, then that forces us to get mostly rid of the field player filter
            Boolean onlyGoalKeepers = true;
            // If the player list is empty, this stays true, and then every action is dropped
            // because no goalkeeper can be in the list.
            for ( Player testPlayer : playersToDisplay ) {
                if ( !testPlayer.getPosition().getIsGoalkeeper() )
                    onlyGoalKeepers = false;
            }

            if ( onlyGoalKeepers ) {

                // Make sure that the goalie was for this team
                if ( fieldAction.getGoalKeeper() == null || !playersToDisplay.contains(fieldAction.getGoalKeeper()) )
                    continue;
                // If we weren't looking for just the goalkeepers, make sure that this was a filed player for this team
            } else {
                // If the team this action was for was part of the teams to display, then make a drawing
                if ( !teamsToDisplay.contains(fieldAction.getTeam()))
                    continue;

                if ( teamsToDisplay.contains(fieldAction.getTeam())) {
                    // If the starting player or the ending player is not in the player list, then we should skip this field action
                    if (playersToDisplay.contains(fieldAction.getStartingPlayer()) || playersToDisplay.contains(fieldAction.getEndingPlayer()))
                    {

                    }
                    else {
                        continue;
                    }
                }

            }

            Boolean needToInvert = fieldAction.getTeam().getUid().equals(awayTeam.getUid());

            // The label is the first two characters of the last simple action's name, so names
            // shorter than two characters throw.
            String label = fieldAction.getActions().get(fieldAction.getActions().size()-1).getName().substring(0,2);
            String color = fieldAction.getActions().get(fieldAction.getActions().size()-1).getColor();

            TeardropShape td = new TeardropShape(getActivity(), null, color, label, needToInvert, false);
            td.setLayoutParams(new RelativeLayout.LayoutParams((int)(20 * scale), (int)(28 * scale)) );
            // The cast binds to getTime alone, and the multiply happens before the divide in int
            // arithmetic. For example, time 510, width 800 and maxTime 1020 give x = 400. The
            // width is 0 until the layout has been measured.
            int xInProper = (int)fieldAction.getTime() * proper.getWidth()/maxTime;
            td.setX(xInProper);

            // Away markers sit one marker height lower, so the two teams get separate rows.
            if ( needToInvert) {
                td.setY(28 * scale);
            }

            // The tag holds the action, so the click handler and highlightAction can find the
            // marker by it.
            td.setTag(fieldAction);
            td.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    FieldAction fieldAction = (FieldAction)v.getTag();
                    mCallback.timelineFieldActionClicked(fieldAction);
                }

            });

            proper.addView(td);

        }

    }

    /**
     * Draws tick labels at 0%, 25%, 50%, 75% and 100% of the width. Before layout the width is 0,
     * so every label lands near the left edge.
     */
    protected void drawTimelineTime(int maxTime)
    {
        TextView zero = getTimeView(0);
        zero.setX(6);
        proper.addView(zero);

        TextView twentyFive = getTimeView((int)(maxTime * 0.25));
        twentyFive.setX((int)(proper.getWidth() * 0.25));
        proper.addView(twentyFive);

        TextView fifty = getTimeView((int)(maxTime * 0.5));
        fifty.setX((int)(proper.getWidth() * 0.5));
        proper.addView(fifty);

        TextView seventyFive = getTimeView((int)(maxTime * 0.75));
        seventyFive.setX((int)(proper.getWidth() * 0.75));
        proper.addView(seventyFive);

        TextView end = getTimeView(maxTime);
        // The end label is pulled 15 px in so that it stays inside the bounds.
        end.setX(proper.getWidth() - 15);
        proper.addView(end);
    }

    protected TextView getTimeView(int time)
    {
        TextView theView = new TextView(getActivity());
        // Seconds are shown as whole minutes. Integer division already floors, so 150 becomes 2.
        String theString = "" + (int)Math.floor(time/60);

        theView.setText(theString);
        theView.setTextSize(12);
        theView.setTextColor(Color.parseColor("#d5f82b"));
        theView.setY(25);

        return theView;
    }

    public void highlightAction(FieldAction fieldAction)
    {
        if ( highlightedAction != null) {
            // Markers are found by their tag, which is the action object itself, so lookup depends
            // on FieldAction equality.
            TeardropShape oldHigh = (TeardropShape) proper.findViewWithTag(highlightedAction);
            if ( oldHigh != null ) {
                oldHigh.setHighlight(false);
            }
        }


        highlightedAction = fieldAction;

        // An action with no marker, for example one filtered out, is remembered but not drawn.
        TeardropShape newHigh = (TeardropShape)proper.findViewWithTag(fieldAction);
        if ( newHigh != null ) {
            newHigh.setHighlight(true);
        }
    }

}

/*
 * Counts how often the home and away sides performed each menu action, and shows each counted
 * action as a row with both totals and a bar split by percentage. onCreateView must run first,
 * because initGraphs builds the map keyed by action id that addFieldAction later updates.
 * drawGraphs rebuilds the rows from that map and highlights the selected action. A click on a row
 * sends that row's action to the fragment set through attachInterface.
 */
package com.tallelin.smartcoach.fragments.live.info;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.FieldAction;
import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.SimpleAction;
import com.tallelin.smartcoach.datatypes.Team;

import java.util.ArrayList;
import java.util.HashMap;

public class ShotComparisonFragment extends Fragment{

    protected ArrayList<FieldAction> fieldActions;
    /**
     * Counters keyed by SimpleAction id; every menu action is reset to zero whenever initGraphs
     * runs.
     */
    protected HashMap<Integer,SimpleActionInfo> simpleActionInfos;
    RelativeLayout view;

    @Override
    public void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments returns null for a fragment created without arguments, so this line needs
        // them to be set.
        fieldActions = getArguments().getParcelableArrayList("com.tallelin.smartcoach.FIELD_ACTIONS");
        view = (RelativeLayout) inflater.inflate(R.layout.info_shot_comparision_view, container, false);
        initGraphs();
        return view;
    }

    public void initGraphs(){
        // Replaces the whole map, so all counts gathered so far are lost.
        simpleActionInfos = new HashMap<Integer, SimpleActionInfo>();
        ArrayList<SimpleAction> actionsOnMenu = FullDataBundle.getInstance().getActionsOnMenu();
        for(SimpleAction simpleAction : actionsOnMenu){
            SimpleActionInfo simpleActionInfo = new SimpleActionInfo(simpleAction);
            simpleActionInfos.put(simpleAction.getId(),simpleActionInfo);
        }
    }

    public void addFieldAction(FieldAction fieldAction, String type, Boolean isGoalKeeper) {
        addFieldActionToInfo(fieldAction,type,isGoalKeeper);
    }

    /**
     * Special actions are skipped entirely. New and existing entries alike count the match home or
     * away team picked by the type string.
     */
    private void addFieldActionToInfo(FieldAction fieldAction, String type, Boolean isGoalKeeper){
        if (!fieldAction.getSpecial()) {
            for (SimpleAction simpleAction : fieldAction.getActions()) {
                SimpleActionInfo simpleActionInfo = simpleActionInfos.get(simpleAction.getId());
                // An action that is not on the menu gets its own entry the first time it appears.
                if(simpleActionInfo == null){
                    simpleActionInfo = new SimpleActionInfo(simpleAction);
                    simpleActionInfos.put(simpleAction.getId(),simpleActionInfo);
                }
                // Any type other than "home" counts for the away team.
                if(type.equals("home")){
                    simpleActionInfo.incrementTeam(FullDataBundle.getInstance().getMatch().getHomeTeam());
                }else{
                    simpleActionInfo.incrementTeam(FullDataBundle.getInstance().getMatch().getAwayTeam());
                }
            }
        }
    }

    /**
     * Rebuilds the list from scratch on each call. Rows follow HashMap iteration order, which is
     * not the menu order.
     */
    public void drawGraphs(SimpleAction selectedAction){
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        LinearLayout infoList = (LinearLayout) view.findViewById(R.id.action_info_list);
        infoList.removeAllViews();
        //loop through simpleactioninfos and draw graphs
        for(SimpleActionInfo simpleActionInfo : simpleActionInfos.values()){
            // Actions that neither side has performed get no row.
            if(simpleActionInfo.getHomeTeamCounter()==0 && simpleActionInfo.getAwayTeamCounter()==0){
                continue;
            }
            LinearLayout customInfoBar = (LinearLayout) inflater.inflate(R.layout.custom_info_bar, null);
            TextView customActionName = (TextView) customInfoBar.findViewById(R.id.custom_action_name);
            customActionName.setText(simpleActionInfo.getAction().getName());
            TextView homeTotal = (TextView) customInfoBar.findViewById(R.id.home_total);
            homeTotal.setText(""+simpleActionInfo.getHomeTeamCounter());
            TextView awayTotal = (TextView) customInfoBar.findViewById(R.id.away_total);
            awayTotal.setText(""+simpleActionInfo.getAwayTeamCounter());
            RelativeLayout graphLayout = (RelativeLayout) customInfoBar.findViewById(R.id.graph_zone);
            graphLayout.setBackgroundColor(Color.rgb(223, 232, 232));
            graphLayout.removeAllViews();

            float home = simpleActionInfo.getHomeTeamCounter();
            float away = simpleActionInfo.getAwayTeamCounter();
            float total = home+away;
            if(total != 0){
                // Percentages are truncated to int: home 2 and away 1 give 66 and 33, so the two
                // parts can add up to less than 100.
                float homePerc = (home/total)*100;
                float awayPerc = (away/total)*100;
                BarGraphView bgv = new BarGraphView(getActivity(), (int) homePerc, (int) awayPerc);
                graphLayout.addView(bgv);
            }

            // Only the row whose action equals selectedAction gets the selected colour; this
            // replaces the background set above.
            if(simpleActionInfo.getAction().equals(selectedAction)){
                graphLayout.setBackgroundColor(getResources().getColor(R.color.graph_selected));
            }else{
                graphLayout.setBackgroundColor(getResources().getColor(R.color.graph_normal));
            }

            infoList.addView(customInfoBar);
            // The tag lets the shared click listener find which action a row stands for.
            customInfoBar.setTag(simpleActionInfo.getAction());
            customInfoBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SimpleAction clickedAction = (SimpleAction) v.getTag();
                    // Requires attachInterface to have been called; otherwise mCallback is null.
                    mCallback.simpleActionCliked(clickedAction);
                }
            });
        }
    }

    ShotComparisionFragInterface mCallback;
    public interface ShotComparisionFragInterface {
       public void simpleActionCliked(SimpleAction simpleAction);
    }
    /**
     * frag must implement ShotComparisionFragInterface, or the cast throws ClassCastException.
     */
    public void attachInterface(Fragment frag){
        mCallback = (ShotComparisionFragInterface) frag;
    }

    /**
     * Holds two tallies for one action. Which tally incrementTeam raises depends on the team's
     * type, not on which of the match's teams was passed.
     */
    protected class SimpleActionInfo{
        private SimpleAction action;
        private int homeTeamCounter;
        private int awayTeamCounter;

        public SimpleActionInfo(SimpleAction action) {
            this.action = action;
            this.homeTeamCounter =0;
            this.awayTeamCounter =0;
        }

        public SimpleAction getAction() {
            return action;
        }

        public void setAction(SimpleAction action) {
            this.action = action;
        }

        public int getHomeTeamCounter() {
            return homeTeamCounter;
        }

        public void setHomeTeamCounter(int homeTeamCounter) {
            this.homeTeamCounter = homeTeamCounter;
        }

        public int getAwayTeamCounter() {
            return awayTeamCounter;
        }

        public void setAwayTeamCounter(int awayTeamCounter) {
            this.awayTeamCounter = awayTeamCounter;
        }

        public void incrementTeam(Team team){
            if(team.getType().equals("home")){
                homeTeamCounter++;
            }else{
                awayTeamCounter++;
            }
        }
    }
}

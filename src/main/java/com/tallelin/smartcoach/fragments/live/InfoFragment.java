/*
 * Shows a match's field actions on two heat maps, one per side, plus a goal view, and re-filters
 * them by action, player or team. onCreate takes the action list from the arguments. onCreateView
 * places the two map fragments and the goal fragment in the layout, and the public methods later
 * look those children up by container id and push lists into them. actionFilter, playerFilter and
 * typeFilter are shared state: setPlayerFilter, setTeamFilter, simpleActionCliked and resetFilters
 * change them, while displayFieldActions, chunkCliked and setHeaders read them. The child lookups
 * return null until the transaction committed in onCreateView has run, so the drawing methods need
 * a created view first.
 */
package com.tallelin.smartcoach.fragments.live;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.FieldAction;
import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.Player;
import com.tallelin.smartcoach.datatypes.SimpleAction;
import com.tallelin.smartcoach.datatypes.StatsChunk;
import com.tallelin.smartcoach.datatypes.Team;
import com.tallelin.smartcoach.fragments.live.info.AwayFieldGoalHeatMapFragment;
import com.tallelin.smartcoach.fragments.live.info.HomeFieldGoalHeatMapFragment;
import com.tallelin.smartcoach.fragments.live.info.ShotComparisonFragment;
import com.tallelin.smartcoach.stats.generator.PredicateLibrary;

import java.util.ArrayList;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.PredicateUtils;

/**
 * Implements ShotComparisonFragment.ShotComparisionFragInterface, whose simpleActionCliked toggles
 * the action filter and redraws the maps.
 */
public class InfoFragment extends Fragment implements ShotComparisonFragment.ShotComparisionFragInterface{

    View view;
    /**
     * Holds the current full action list. It is set from the arguments in onCreate and replaced by
     * a copy on each displayFieldActions call. The filter methods select from it, and
     * simpleActionCliked and resetFilters redraw from it.
     */
    private ArrayList<FieldAction> fieldActions;
    /**
     * Holds the action that an action must contain to be drawn by displayFieldActions; null means
     * no action filter. simpleActionCliked sets it, or clears it when an equal action is tapped
     * again.
     */
    private SimpleAction actionFilter;
    /**
     * Holds the selected player, or null. When it is set and the player's position is a
     * goalkeeper, displayFieldActions and setHeaders switch to keeper rules.
     */
    private Player playerFilter;
    /**
     * Holds the side of the current player or team filter: "home", or anything else for away. Null
     * means no side, and each action is then drawn on its own team's map.
     */
    private String typeFilter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with an arguments Bundle holding this key; otherwise
        // getArguments() is null and this line throws.
        fieldActions = getArguments().getParcelableArrayList("com.tallelin.smartcoach.FIELD_ACTIONS");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.live_info_view, container, false);

        // Uses the manager this fragment itself belongs to, so the three children are found later
        // by their container ids through getFragmentManager().
        FragmentManager fragManager=getFragmentManager();
        FragmentTransaction transaction=fragManager.beginTransaction();

        HomeFieldGoalHeatMapFragment homePositionFrag = new HomeFieldGoalHeatMapFragment();
        transaction.replace(R.id.position_stats_home_team_frag, homePositionFrag);

        AwayFieldGoalHeatMapFragment awayPositionFrag = new AwayFieldGoalHeatMapFragment();
        transaction.replace(R.id.position_stats_away_team_frag, awayPositionFrag);

        LiveStatsGoalFragment goalFrag = new LiveStatsGoalFragment();
        // Replaces, like the maps, so each new view creation leaves one goal fragment in the
        // container.
        transaction.replace(R.id.shot_comparision_frag, goalFrag);

        // commit is asynchronous; until it has run, findFragmentById in the other methods returns
        // null for these containers.
        transaction.commit();
        // No side yet, as after resetFilters: displayFieldActions places each action on its own
        // team's side until a filter is set.
        this.typeFilter = null;

        return view;
    }

    /**
     * Splits the non-special actions into a home list and an away list using actionFilter,
     * playerFilter and typeFilter, then hands each map its list. Actions flagged by getSpecial or
     * carrying a special type are never drawn here.
     */
    public void displayFieldActions(ArrayList<FieldAction> fieldActions) {
        //Set the header
        setHeaders();

        //Refresh
        this.fieldActions = new ArrayList<>(fieldActions);

        //Get the fragments
        HomeFieldGoalHeatMapFragment homePositionFrag = (HomeFieldGoalHeatMapFragment) getFragmentManager().findFragmentById(R.id.position_stats_home_team_frag);
        AwayFieldGoalHeatMapFragment awayPositionFrag = (AwayFieldGoalHeatMapFragment) getFragmentManager().findFragmentById((R.id.position_stats_away_team_frag));

        //Create the field actions
        ArrayList<FieldAction> homeActions = new ArrayList<>();
        ArrayList<FieldAction> awayActions = new ArrayList<>();

        Boolean hasAction;
        Boolean hasPlayer;
        String typeToPlace;

        //goalkeeper specialty
        if(useGoalkeeperStats()){

            //actions for the player themselves
            for(FieldAction fieldAction : fieldActions){

                if(fieldAction.getSpecial() || fieldAction.getSpecialType() != null){ //get rid of any special markers
                    continue;
                }

               hasAction = false;
               hasPlayer = false;

                //check to see if it includes the required action
                if(actionFilter == null || (actionFilter != null && fieldAction.containsAction(actionFilter))){
                    hasAction = true;
                }

                //check whether the filtered player is the goalkeeper
                if(fieldAction.getGoalKeeper() != null && fieldAction.getGoalKeeper().equals(playerFilter)){
                    hasPlayer = true;
                }

                //determine the type
                if(typeFilter != null){
                    typeToPlace = typeFilter;
                }else{
                    typeToPlace = fieldAction.getTeam().getType();
                }

                //player for that side
                if(hasAction && hasPlayer){

                    //add to correct side
                    if(typeToPlace.equals("home")){
                        homeActions.add(fieldAction);
                    }else{
                        awayActions.add(fieldAction);
                    }
                }


                //other team
                if(!fieldAction.getTeam().getType().equals(typeFilter)){

                    if(hasAction && fieldAction.getGoalKeeper() != null){
                        if(fieldAction.getTeam().getType().equals("home")){
                            homeActions.add(fieldAction);
                        }else{
                            awayActions.add(fieldAction);
                        }
                    }
                }
            }

        } else {

            for(FieldAction fieldAction : fieldActions){

                if(fieldAction.getSpecial() || fieldAction.getSpecialType() != null){ //get rid of any special markers
                    continue;
                }

                hasAction = false;
                hasPlayer = false;

                //check to see if it includes the required action
                if(actionFilter == null || (actionFilter != null && fieldAction.containsAction(actionFilter))){
                    hasAction = true;
                }

                //check for player involvement
                if(playerFilter == null || (fieldAction.getStartingPlayer().equals(playerFilter) || (fieldAction.getEndingPlayer() != null && fieldAction.getEndingPlayer().equals(playerFilter)) ||  (fieldAction.getGoalKeeper() != null && fieldAction.getGoalKeeper().equals(playerFilter)))){
                    hasPlayer = true;
                }

                //determine the type
                if(typeFilter != null){
                    typeToPlace = typeFilter;
                }else{
                    typeToPlace = fieldAction.getTeam().getType();
                }

                //player for that side
                if(hasAction && hasPlayer){

                    //add to correct side
                    if(typeToPlace.equals("home")){
                        homeActions.add(fieldAction);
                    }else{
                        awayActions.add(fieldAction);
                    }
                }

                //other team
                if(fieldAction.getTeam().getType().equals(typeFilter)){

                    if(hasAction){
                        if(fieldAction.getTeam().getType().equals("home")){
                            awayActions.add(fieldAction);
                        }else{
                            homeActions.add(fieldAction);
                        }
                    }
                }
            }
        }
        //Do the drawing
        homePositionFrag.addFieldActions(homeActions);
        awayPositionFrag.addFieldActions(awayActions);

    }


    public void drawGraph(){


    }

    /**
     * Tapping the current filter action again clears it, judged by SimpleAction.equals; any other
     * tap replaces it. The redraw keeps the player and side filters.
     */
    @Override
    public void simpleActionCliked(SimpleAction simpleAction) {
        if(actionFilter != null && actionFilter.equals(simpleAction)){
            actionFilter = null;
        }else{
            actionFilter = simpleAction;
        }
        displayFieldActions(this.fieldActions);
    }

    /**
     * Draws the player's undeleted actions on their side's map and a comparison set on the other
     * map, shows the player's actions on the goal view, and renames the headers. Both arguments
     * must be non-null, since player.getPosition() and type.equals are called on them. Unlike
     * displayFieldActions, neither actionFilter nor the special-marker check is applied.
     */
    public void setPlayerFilter(Player player, String type){
        this.playerFilter = player; //set player filter
        this.typeFilter = type;

        //Get the fragments
        HomeFieldGoalHeatMapFragment homePositionFrag = (HomeFieldGoalHeatMapFragment) getFragmentManager().findFragmentById(R.id.position_stats_home_team_frag);
        AwayFieldGoalHeatMapFragment awayPositionFrag = (AwayFieldGoalHeatMapFragment) getFragmentManager().findFragmentById((R.id.position_stats_away_team_frag));
        LiveStatsGoalFragment goalPositionFrag = (LiveStatsGoalFragment) getFragmentManager().findFragmentById(R.id.shot_comparision_frag);

        ArrayList<FieldAction> playerActions;
        ArrayList<FieldAction> teamActions;

        if(player.getPosition().getIsGoalkeeper()){
             // Goalkeeper: the player side shows actions where they kept goal, and the other side
             // shows the opponent's undeleted shots that had a keeper, as in displayFieldActions.
             playerActions = (ArrayList<FieldAction>) CollectionUtils.select(this.fieldActions, PredicateUtils.allPredicate(new PredicateLibrary.GoalKeeper(player), PredicateUtils.notPredicate(new PredicateLibrary.Deleted())));
             teamActions = (ArrayList<FieldAction>) CollectionUtils.selectRejected(this.fieldActions, PredicateUtils.anyPredicate(new PredicateLibrary.TeamType(type), new PredicateLibrary.Deleted(), fieldAction -> fieldAction.getGoalKeeper() == null));
        }else{
             // For a non-keeper, the player side holds undeleted actions the player started or
             // ended; keeper involvement is not matched here, unlike in displayFieldActions.
             playerActions = (ArrayList<FieldAction>) CollectionUtils.select(this.fieldActions, PredicateUtils.allPredicate(new PredicateLibrary.StartingOrEndingPlayer(player), PredicateUtils.notPredicate(new PredicateLibrary.Deleted())));
             // Non-keeper: the other side shows all undeleted actions of the player's own team,
             // as in displayFieldActions.
             teamActions = (ArrayList<FieldAction>) CollectionUtils.select(this.fieldActions, PredicateUtils.allPredicate(new PredicateLibrary.TeamType(type), PredicateUtils.notPredicate(new PredicateLibrary.Deleted())));
        }



        //player's side gets the player actions, the other side the team actions
        if(type.equals("home")){
            homePositionFrag.addFieldActions(playerActions);
            awayPositionFrag.addFieldActions(teamActions);
        }else{
            awayPositionFrag.addFieldActions(playerActions);
            homePositionFrag.addFieldActions(teamActions);
        }

        //draw the goal positions
        goalPositionFrag.drawFieldActions(playerActions);
        setHeaders();
    }

    /**
     * Redraws one map and the goal view with the chunk's filtered actions; the other map keeps
     * whatever it showed before. The side comes from typeFilter as left by the last player or team
     * filter.
     */
    public void chunkCliked(StatsChunk chunk) {

        //Get the fragments
        HomeFieldGoalHeatMapFragment homePositionFrag = (HomeFieldGoalHeatMapFragment) getFragmentManager().findFragmentById(R.id.position_stats_home_team_frag);
        AwayFieldGoalHeatMapFragment awayPositionFrag = (AwayFieldGoalHeatMapFragment) getFragmentManager().findFragmentById((R.id.position_stats_away_team_frag));
        LiveStatsGoalFragment goalPositionFrag = (LiveStatsGoalFragment) getFragmentManager().findFragmentById(R.id.shot_comparision_frag);

        //Do the drawing
        if("home".equals(typeFilter)){
            homePositionFrag.addFieldActions(chunk.getFilteredActions());
        }else{
            awayPositionFrag.addFieldActions(chunk.getFilteredActions());
        }

        //draw the goal pos
        goalPositionFrag.drawFieldActions(chunk.getFilteredActions());
    }

    /**
     * Labels the two maps. With no player or no side, each map gets its own team's name. Otherwise
     * the player's side gets the player's last name, and the other map gets the opposing team's
     * name for a keeper or the player's own team's name for a non-keeper, matching what that map
     * holds. Example: for a home non-keeper, the home map shows the last name and the away map
     * shows the home team's name.
     */
    protected void setHeaders(){
        //Get the fragments
        HomeFieldGoalHeatMapFragment homePositionFrag = (HomeFieldGoalHeatMapFragment) getFragmentManager().findFragmentById(R.id.position_stats_home_team_frag);
        AwayFieldGoalHeatMapFragment awayPositionFrag = (AwayFieldGoalHeatMapFragment) getFragmentManager().findFragmentById((R.id.position_stats_away_team_frag));

        // setTeamFilter clears playerFilter, so a team filter always ends here with the two team
        // names.
        if(this.playerFilter == null ||typeFilter == null){
            homePositionFrag.setHeader(FullDataBundle.getInstance().getMatch().getHomeTeam().getName());
            awayPositionFrag.setHeader(FullDataBundle.getInstance().getMatch().getAwayTeam().getName());
            return;
        }

        //used keeper stats
        if(this.typeFilter.equals("home")){
            if(useGoalkeeperStats()){
                homePositionFrag.setHeader(this.playerFilter.getLastName());
                awayPositionFrag.setHeader(FullDataBundle.getInstance().getMatch().getAwayTeam().getName());
            }else{
                homePositionFrag.setHeader(this.playerFilter.getLastName());
                awayPositionFrag.setHeader(FullDataBundle.getInstance().getMatch().getHomeTeam().getName());
            }
        }else{
            if(useGoalkeeperStats()){
                awayPositionFrag.setHeader(this.playerFilter.getLastName());
                homePositionFrag.setHeader(FullDataBundle.getInstance().getMatch().getHomeTeam().getName());
            } else{
                awayPositionFrag.setHeader(this.playerFilter.getLastName());
                homePositionFrag.setHeader(FullDataBundle.getInstance().getMatch().getAwayTeam().getName());
            }
        }
    }

    /**
     * Returns true only for a set player whose position is flagged as goalkeeper; getPosition()
     * must be non-null for a set player.
     */
    protected Boolean useGoalkeeperStats(){

        if(this.playerFilter == null){
            return false;
        }
        return this.playerFilter.getPosition().getIsGoalkeeper();
    }

    /**
     * Clears all three filters and redraws every non-special action on its own team's map under
     * team-name headers.
     */
    public void resetFilters(){
        this.playerFilter = null;
        this.actionFilter = null;
        // Null: no side, so chunkCliked draws on the away map until a filter sets the type again.
        this.typeFilter = null;

        //redraw all
        displayFieldActions(this.fieldActions);

        //change headers
        setHeaders();
    }

    /**
     * Set all the relevant data with a filter from teams
     * @param team - the filter to use
     */
    public void setTeamFilter(Team team){
        // Clearing the player makes setHeaders fall back to team names, and the recorded side
        // steers chunkCliked.
        this.playerFilter = null; //set player filter
        this.typeFilter = team.getType();

        //Get the fragments
        HomeFieldGoalHeatMapFragment homePositionFrag = (HomeFieldGoalHeatMapFragment) getFragmentManager().findFragmentById(R.id.position_stats_home_team_frag);
        AwayFieldGoalHeatMapFragment awayPositionFrag = (AwayFieldGoalHeatMapFragment) getFragmentManager().findFragmentById((R.id.position_stats_away_team_frag));
        LiveStatsGoalFragment goalPositionFrag = (LiveStatsGoalFragment) getFragmentManager().findFragmentById(R.id.shot_comparision_frag);

        ArrayList<FieldAction> teamActions;
        ArrayList<FieldAction> oppositeActions;

        //regular filter
        teamActions = (ArrayList<FieldAction>) CollectionUtils.select(this.fieldActions, PredicateUtils.allPredicate(new PredicateLibrary.TeamP(team), PredicateUtils.notPredicate(new PredicateLibrary.Deleted())));

        //opposite filter
        oppositeActions = (ArrayList<FieldAction>) CollectionUtils.selectRejected(this.fieldActions, PredicateUtils.anyPredicate(new PredicateLibrary.TeamP(team), new PredicateLibrary.Deleted()));

        //team's side gets the team actions, the other side the opposite actions
        if(typeFilter.equals("home")){
            homePositionFrag.addFieldActions(teamActions);
            awayPositionFrag.addFieldActions(oppositeActions);
        }else{
            awayPositionFrag.addFieldActions(teamActions);
            homePositionFrag.addFieldActions(oppositeActions);
        }

        //draw the goal positions
        goalPositionFrag.drawFieldActions(teamActions);
        setHeaders();
    }

}

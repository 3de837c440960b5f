package com.tallelin.smartcoach.fragments.live;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.Player;
import com.tallelin.smartcoach.datatypes.Team;
import com.tallelin.smartcoach.util.ColorUtil;

import java.util.Collections;

/*
Displays one team on the live event activity. Shows two grids (on field and on bench).
It allows switching of players between the on-field grid and the bench grid.
Tracks selection in the grid and allows field view to highlight a given player.
*/

public class TeamFragment extends Fragment {

    private Team team;

    //The player chosen for substitution from the tooltip
    Player playerToSubstitute;

    PlayerAdapter fieldPlayerAdapter, benchPlayerAdapter;
    GridView fieldGrid, benchGrid;

    RelativeLayout teamHeader;
    Boolean teamSelected;

    TeamFragInterface mCallback;
    View view;

    // Container Activity must implement this interface
    public interface TeamFragInterface {
        /** Called by TeamFragment when a player is clicked */
        public void playerClicked(Team team, Player player);
        /**Called by TeamFragment when the person long-clicks on a player*/
        public void playerLongClicked(Team team, Player player, View sender);
        /** Called by TeamFragment when team is clicked*/
        public void teamClicked(Team team);
        /** Called by TeamFragment when a team's goalkeeper is set*/
        public void setPlayerAsGoalKeeper(Team team, Player player);

        public void substitutePlayer(Team team, Player playerIn, Player playerOut);
    }

    //when this is added to the activity it will make sure the parent implements callback interface
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The cast fails fast at attach time if the activity does not implement the interface,
            // rather than later on the first callback.
            mCallback = (TeamFragInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement TeamFragInterface");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bdl = getArguments();
        //to be displayed here
        team = bdl.getParcelable("com.tallelin.smartcoach.TEAM");
        // teamSelected may already be set if onCreate runs again on the same instance. The
        // argument is only the starting value.
        if(teamSelected == null)
            teamSelected = bdl.getBoolean("com.tallelin.smartcoach.SELECTED", false);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.live_team_view, container, false);

        TextView tv = (TextView) view.findViewById(R.id.team_name);
        tv.setText(team.getMiddleAbbreviatedName(18));

        fieldGrid = (GridView) view.findViewById(R.id.player_grid);
        fieldPlayerAdapter = new PlayerAdapter(getActivity(), team.getFieldPlayers(getActivity()), team.getType());

        //compute grid height, set it, to be able to scroll down properly...
        float density = getResources().getDisplayMetrics().density;
        // At least 2 players are assumed so that an empty field still reserves one row.
        int nPlayersOnField = Math.max(team.getFieldPlayers(getActivity()).size(), 2);
        // Two players per row, rounded up. For example, 7 field players give ceil(3.5) = 4 rows,
        // so (4*67+30) dp = 298 dp, which is then multiplied by the screen density to get pixels.
        int fieldRows = (int)Math.ceil(nPlayersOnField / 2.0F);
        // The grids are sized to their full content height and their own scrollbars are off. This
        // lets the enclosing ScrollView do all the scrolling.
        int fieldHeight = (int)((fieldRows*67+30) * density);
        LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, fieldHeight);
        fieldGrid.setLayoutParams(fieldParams);
        fieldGrid.setVerticalScrollBarEnabled(false);

        benchGrid = (GridView) view.findViewById(R.id.off_player_grid);
        benchPlayerAdapter = new PlayerAdapter(getActivity(), team.getBenchPlayers(), team.getType());
        // Unlike the field, the bench has no minimum. An empty bench gets 0 rows, leaving 30 dp
        // for the header.
        int nPlayersOnBench = team.getBenchPlayers().size();
        int benchRows = (int)Math.ceil(nPlayersOnBench/ 2.0F);
        int benchHeight = (int)((benchRows*67+30) * density); //67 dp per row and 30 for header
        LinearLayout.LayoutParams benchParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, benchHeight);
        benchGrid.setLayoutParams(benchParams);
        benchGrid.setVerticalScrollBarEnabled(false); //to make scroll view go on top for best visual result

        fieldGrid.setAdapter(fieldPlayerAdapter);
        benchGrid.setAdapter(benchPlayerAdapter);

        //Click callback
        AdapterView.OnItemClickListener playerClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Any tap on a player first dismisses an open tooltip.
                if(isTipVisible()) {
                    hideTip();
                }
                PlayerAdapter clickedAdapter;
                PlayerAdapter oppositeAdapter;
                GridView oppositeGrid;
                PlayerAdapter adapter = (PlayerAdapter)parent.getAdapter();
                GridView clickedGrid = (GridView)parent;

                //find the clicked and the opposite adapter and grid
                if(adapter.equals(fieldPlayerAdapter)) {
                    clickedAdapter  = fieldPlayerAdapter;
                    oppositeAdapter = benchPlayerAdapter;
                } else {
                    oppositeAdapter = fieldPlayerAdapter;
                    clickedAdapter  = benchPlayerAdapter;
                }
                if(clickedGrid.equals(fieldGrid)) {
                    oppositeGrid = benchGrid;
                } else {
                    oppositeGrid = fieldGrid;
                }

                // The player is read from the clicked adapter at the clicked position. It is only
                // valid because the grid shows that adapter's list in that order.
                Player player = (Player)clickedAdapter.getItem(position);
                if(playerToSubstitute != null) {
                    //If there is a player selected and it is different than this one
                    if(! playerToSubstitute.equals(player))  {
                        //Can do subs only if they are from different lists
                        Boolean oldStarting = playerToSubstitute.getIsOnField();
                        Boolean newStarting = player.getIsOnField();
                        //incognito players cannot be switched
                        if(oldStarting != newStarting && !playerToSubstitute.getIncognito() && !player.getIncognito()){
                            //trade the lists for two players
                            Player inPlayer = null;
                            Player outPlayer = null;
                            // Each player takes the other's on-field flag. The one who ends up on
                            // field is marked in and becomes inPlayer, and the one who ends up on
                            // the bench is marked out and becomes outPlayer, so both are non-null
                            // after these two blocks.
                            player.setIsOnField(oldStarting);
                            if(oldStarting) {
                                //selected player was on field, so this one comes in
                                player.setPlayerIsIn(true);
                                inPlayer = player;
                            } else {
                                player.setPlayerIsOut(true);
                                outPlayer = player;
                            }
                            //other player should be updated..
                            playerToSubstitute.setIsOnField(newStarting);
                            if(newStarting) {
                                //we are adding this to starting
                                playerToSubstitute.setPlayerIsIn(true);
                                inPlayer = playerToSubstitute;
                            } else {
                                playerToSubstitute.setPlayerIsOut(true);
                                outPlayer = playerToSubstitute;
                            }
                            //reset selection
                            playerToSubstitute = null;

                            // Both indices must be read before the removes below. Removing first
                            // would shift later entries and the players would no longer land in
                            // each other's former slots.
                            int outPlayerIndex = fieldPlayerAdapter.getPlayers().indexOf(outPlayer);
                            int inPlayerIndex  = benchPlayerAdapter.getPlayers().indexOf(inPlayer);
                            fieldPlayerAdapter.getPlayers().remove(outPlayer);
                            benchPlayerAdapter.getPlayers().remove(inPlayer);

                            //put each player at the other's former index
                            fieldPlayerAdapter.getPlayers().add(outPlayerIndex, inPlayer);
                            benchPlayerAdapter.getPlayers().add(inPlayerIndex, outPlayer);

                            //highlight swapped players
                            clickedAdapter.highlightSub(inPlayer, outPlayer);
                            oppositeAdapter.highlightSub(inPlayer, outPlayer);
                            //update views
                            fieldGrid.invalidateViews();
                            benchGrid.invalidateViews();
                            //Transfer goalkeeperness to new player
                            if(outPlayer.getIsTeamGoalkeeper()) {
                                outPlayer.setIsTeamGoalkeeper(false);
                                inPlayer.setIsTeamGoalkeeper(true);
                            }

                            //Inform the parent activity about the substitution
                            mCallback.substitutePlayer(team, inPlayer, outPlayer);
                        } else {
                            playerToSubstitute = null;
                            Toast.makeText(getActivity(), "INVALID PLAYER!!!!", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    //no previous selection
                    //clear other grid view if any highlights, and then update highlights in this one
                    clickedAdapter.highlightPlayer(position);
                    clickedGrid.invalidateViews();
                    //propagate event to parent activity
                    Log.d("TeamFragment", "Player clciked t: " + team.getName() + " p: " + player.getLastName());
                    mCallback.playerClicked(team, player);

                    //clear highlights in the other grid
                    oppositeAdapter.clearHighlights();
                    oppositeGrid.invalidateViews();
                }
            }
        };
        fieldGrid.setOnItemClickListener(playerClickListener);
        benchGrid.setOnItemClickListener(playerClickListener);

        //Long click callback
        AdapterView.OnItemLongClickListener playerLongClickListener = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean  onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                if(isTipVisible()) {
                    hideTip();
                }
                PlayerAdapter adapter = (PlayerAdapter)parent.getAdapter();
                Player player = (Player)adapter.getItem(position);
                mCallback.playerLongClicked(team, player, v);
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        };
        fieldGrid.setOnItemLongClickListener(playerLongClickListener);
        benchGrid.setOnItemLongClickListener(playerLongClickListener);

        //set callback on the little make this guy the goalkeeper thing...
        LinearLayout goalkeeperIcon = (LinearLayout) view.findViewById(R.id.player_tooltip_goalkeeper);
        goalkeeperIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isTipVisible()) {
                    hideTip();
                }
                Player player = (Player)v.getTag();
                //Pass information to parent activity
                mCallback.setPlayerAsGoalKeeper(team, player);
            }
        });

        //Set callback on substitutions, to set this player as the one to be substituted
        LinearLayout substitutionIcon = (LinearLayout) view.findViewById(R.id.substitution);
        substitutionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isTipVisible()) {
                    hideTip();
                }
                Player player = (Player)v.getTag();
                // Choosing substitution only records the player. The swap itself happens on the
                // next grid click, in playerClickListener.
                playerToSubstitute = player;
            }
        });

        teamHeader = (RelativeLayout) view.findViewById(R.id.team_header_layout);
        teamHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.teamClicked(team);
            }
        });

        setTeamSelected(teamSelected);
        return view;
    }

    public void setTeamSelected(Boolean selected) {
        // This must run after onCreateView, because teamHeader is assigned there. Auto-unboxing
        // means a null argument would throw.
        if(selected) {
            teamSelected = true;
            // The home color is used only for type "home". Every other type gets the away color.
            if(team.getType().equals("home")) {
                teamHeader.setBackground(ColorUtil.getGradientForColor(getResources().getColor(R.color.home_team_color)));
            } else {
                teamHeader.setBackground(ColorUtil.getGradientForColor(getResources().getColor(R.color.away_team_color)));
            }
        } else {
            //set the grey background..
            teamSelected = false;
            teamHeader.setBackgroundResource(R.drawable.grey_gradient);
        }
    }

    public Boolean getTeamSelected() {
        return teamSelected;
    }

    //Pulses the glow once
    public void animateGlow() {
        // The glow is shown first and the animation hides it again when it ends. The fade out
        // starts at 300 ms, just as the 300 ms fade in finishes, so one pulse lasts 600 ms.
        ImageView glow = (ImageView) this.view.findViewById(R.id.glow);
        showGlow();

                Animation fadeIn = new AlphaAnimation(0, 1);
                fadeIn.setInterpolator(new DecelerateInterpolator());
                fadeIn.setDuration(300);

                Animation fadeOut = new AlphaAnimation(1, 0);
                fadeOut.setInterpolator(new AccelerateInterpolator());
                fadeOut.setStartOffset(300);
                fadeOut.setDuration(300);

                final AnimationSet fadeInOut = new AnimationSet(false);
                fadeInOut.addAnimation(fadeIn);
                fadeInOut.addAnimation(fadeOut);
                fadeInOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        hideGlow(); //hide after one pulsation
                    }
                });
                glow.setAnimation(fadeInOut);
    }

    public void showGlow() {
        ImageView glow = (ImageView) this.view.findViewById(R.id.glow);
        glow.setVisibility(View.VISIBLE);
    }

    public void hideGlow() {
        ImageView glow = (ImageView) this.view.findViewById(R.id.glow);
        glow.setVisibility(View.INVISIBLE);
    }

    //Clears highlights on both grids
    public void clearHighlights() {
        fieldPlayerAdapter.clearHighlights();
        fieldGrid.invalidateViews();
        benchPlayerAdapter.clearHighlights();
        benchGrid.invalidateViews();
    }

    //Highlights the given player on both grids
    public void highlightPlayer(Player player) {
        fieldPlayerAdapter.highlightPlayer(player);
        fieldGrid.invalidateViews();
        benchPlayerAdapter.highlightPlayer(player);
        benchGrid.invalidateViews();
    }

    //Highlights the substituted players on both grids
    public void highlightSub(Player inPlayer, Player outPlayer) {
        fieldPlayerAdapter.highlightSub(inPlayer, outPlayer);
        fieldGrid.invalidateViews();
        benchPlayerAdapter.highlightSub(inPlayer, outPlayer);
        benchGrid.invalidateViews();
    }

    //Re-sorts the field players and refreshes both grids
    public void updateView(){
        // Only the field list is re-sorted, using Player as the comparator. The bench keeps its
        // order.
        Collections.sort(fieldPlayerAdapter.getPlayers(), new Player());
        fieldGrid.invalidateViews();
        benchGrid.invalidateViews();
    }

    //Replaces the team and refreshes both grids
    public void updateTeam(Team newTeam) {
        // New adapters take the new team's players, and the header its name.
        team = newTeam;
        ((TextView) view.findViewById(R.id.team_name)).setText(team.getMiddleAbbreviatedName(18));
        fieldPlayerAdapter = new PlayerAdapter(getActivity(), team.getFieldPlayers(getActivity()), team.getType());
        benchPlayerAdapter = new PlayerAdapter(getActivity(), team.getBenchPlayers(), team.getType());
        fieldGrid.setAdapter(fieldPlayerAdapter);
        benchGrid.setAdapter(benchPlayerAdapter);
        fieldGrid.invalidateViews();
        benchGrid.invalidateViews();
    }

    public void showTipForPlayer(Player player, View playerView) {
        //Figure out where the item is located in the scroller view...
        int top = playerView.getTop();
        int left = playerView.getLeft();

        RelativeLayout toolTip = (RelativeLayout) view.findViewById(R.id.tooltip);
        LinearLayout goalkeeperIcon = (LinearLayout) view.findViewById(R.id.player_tooltip_goalkeeper);
        //only enable goalkeeper toggle if the sport defines one...
        if(FullDataBundle.getInstance().getSportDefinition().getGoalkeepersNumber() > 0) {
            goalkeeperIcon.setTag(player);
            goalkeeperIcon.setVisibility(View.VISIBLE);
        } else {
            goalkeeperIcon.setVisibility(View.GONE);
        }
        LinearLayout substitutionIcon = (LinearLayout) view.findViewById(R.id.substitution);
        // The tooltip icons read the target player from their tag when clicked, so the tag must be
        // set before the tooltip is shown.
        substitutionIcon.setTag(player);

        ScrollView teamScroller = (ScrollView) view.findViewById(R.id.team_scroller);
        int scrollOffset = teamScroller.getScrollY();

        // The tooltip is clamped so its right edge never goes past the fragment's view. This uses
        // measured widths, so it only works once layout has happened.
        int maxLeft = view.getWidth()-toolTip.getWidth();
        int leftPos = Math.min(left, maxLeft);

        toolTip.setX(leftPos);

        int playerHeight = playerView.getHeight(); //either field or bench
        //top  is within field or bench coordinates tooltip height is 50
        int tipY = top-playerHeight-10-scrollOffset;
        if(fieldPlayerAdapter.getPlayers().contains(player)) {
            tipY += fieldGrid.getTop();
        } else {
            tipY += benchGrid.getTop();
        }
        ImageView toolTipBack = (ImageView) view.findViewById(R.id.player_tooltip_back);
        // A negative tipY means the tooltip would land above the visible area. In that case it is
        // flipped below the player and the inverted background is used.
        if(tipY < 0) {
            //not enough room in this relative layout
            //tooltip back with TRIANGLE on the TOP
            //place it below the player, including the size of two player squares
            toolTipBack.setImageResource( R.drawable.player_tooltip_back_inv);
            //tipY+playerHeight+10 is the player's top in this layout, with grid and scroll offsets
            toolTip.setY(tipY+playerHeight+10+playerHeight*2-12);

        } else {
            //tooltip back with TRIANGLE on the BOTTOM
            toolTip.setY(tipY-50);
            toolTipBack.setImageResource( R.drawable.player_tooltip_back);
        }
        toolTip.setVisibility(View.VISIBLE);
    }

    public void hideTip() {
        RelativeLayout toolTip = (RelativeLayout) view.findViewById(R.id.tooltip);
        toolTip.setVisibility(View.INVISIBLE);
    }
    
    public Boolean isTipVisible() {
        RelativeLayout toolTip = (RelativeLayout) view.findViewById(R.id.tooltip);
        return (toolTip.getVisibility() == View.VISIBLE);
    }

    public Team getTeam() { return team; }
}

/*
 * Hosts the preview of one FieldAction as a set of child fragments: time, starting player, field
 * position, actions, goal position and ending player. updateFieldAction stores the action and
 * showSubViews rebuilds every slot in one transaction, putting in a freshly built fragment where
 * the action has data and removing any existing fragment where it has none. The string keys are
 * the argument keys the child fragments read in their onCreate, so both sides must use these
 * constants. setUndoIcon switches the undo button's image once the view exists.
 */
package com.tallelin.smartcoach.fragments.live.preview;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.FieldAction;
import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.MenuEntry;
import com.tallelin.smartcoach.datatypes.Player;

public class PreviewFragment extends Fragment {
    
    /**
     * Argument keys written here and read by the child fragments.
     */
    public static final String PLAYER_TYPE = "com.tallelin.smartcoach.PLAYER_TYPE";
    public static final String TEAM_NAME = "com.tallelin.smartcoach.TEAM_NAME";
    public static final String TIME = "com.tallelin.smartcoach.TIME";
    public static final String FIELD_POSITON = "com.tallelin.smartcoach.FIELD_POSITON";
    public static final String ENDING_FIELD_POSITON = "com.tallelin.smartcoach.ENDING_FIELD_POSITON";
    public static final String GOAL_POSITON = "com.tallelin.smartcoach.GOAL_POSITON";
    public static final String ENTRY = "com.tallelin.smartcoach.ENTRY";
    public static final String PLAYER = "com.tallelin.smartcoach.PLAYER";
    public static final String DIRECTION = "com.tallelin.smartcoach.DIRECTION";
    /**
     * Values for PLAYER_TYPE, telling the starting player apart from the ending player in
     * PlayerFragment's callback.
     */
    public static final String STARTING = "starting";
    public static final String ENDING = "ending";
    /**
     * The two values setUndoIcon recognises.
     */
    public static final String UNDO_ICON = "undoIcon";
    public static final String BACK_ICON = "backIcon";

    View view;
    
    /**
     * Null until updateFieldAction runs; showSubViews dereferences it, so it must be called only
     * through that method.
     */
    protected FieldAction fieldAction;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.preview_view, container, false);
        return view;
    }

    /**
     * Needs the fragment attached, since showSubViews uses getFragmentManager.
     */
    public void updateFieldAction(FieldAction action) {
        this.fieldAction = action;
        showSubViews();
    }
    
    protected void showSubViews() {
        // The activity-level fragment manager, so child fragments are registered there and found
        // by container id.
        FragmentManager fragManager = getFragmentManager();
        FragmentTransaction trans = fragManager.beginTransaction();
        
        TimeFragment timeFrag;
        // A time of -1 means no time: any time fragment already in the slot is removed.
        int time = (int) fieldAction.getTime();
        if (time != -1) {
            timeFrag = new TimeFragment();
            Bundle timeFragBundle = new Bundle();
            timeFragBundle.putInt(TIME, (int) fieldAction.getTime());
            timeFrag.setArguments(timeFragBundle);
            trans.replace(R.id.prev_time_frag, timeFrag);
        } else {
            timeFrag = (TimeFragment) fragManager.findFragmentById(R.id.prev_time_frag);
            if (timeFrag != null) {
                trans.remove(timeFrag);
            }
        }
        
        PlayerFragment playerFrag;
        // Each slot below follows the same rule: data present gives a new fragment via replace,
        // data absent removes the current one if there is one.
        Player player = fieldAction.getStartingPlayer();
        if (player != null) {
            playerFrag = new PlayerFragment();
            Bundle playerFragBundle = new Bundle();
            playerFragBundle.putParcelable(PLAYER, player);
            playerFragBundle.putString(PLAYER_TYPE, STARTING);
            // Used by PlayerFragment only when the player is incognito.
            playerFragBundle.putString(TEAM_NAME, fieldAction.getTeam().getName());
            playerFrag.setArguments(playerFragBundle);
            trans.replace(R.id.prev_player_frag, playerFrag);
        } else {
            playerFrag = (PlayerFragment) fragManager.findFragmentById(R.id.prev_player_frag);
            if (playerFrag != null) {
                trans.remove(playerFrag);
            }
        }
        
        FieldFragment fieldFrag;
        Point fieldPosition = fieldAction.getStartingPosition();
        if (fieldPosition != null) {
            fieldFrag = new FieldFragment();
            Bundle fieldFragBundle = new Bundle();
            fieldFragBundle.putParcelable(FIELD_POSITON, fieldPosition);
            // Only added when present, so FieldFragment reads null and hides the ending marker.
            if (fieldAction.getEndingPosition() != null) {
                fieldFragBundle.putParcelable(ENDING_FIELD_POSITON, fieldAction.getEndingPosition());
            }
            // Stored even when null; FieldFragment then shows no arrow.
            fieldFragBundle.putString(DIRECTION, fieldAction.getDirection());
            fieldFrag.setArguments(fieldFragBundle);
            trans.replace(R.id.prev_field_frag, fieldFrag);
        } else {
            fieldFrag = (FieldFragment) fragManager.findFragmentById(R.id.prev_field_frag);
            if (fieldFrag != null) {
                trans.remove(fieldFrag);
            }
        }
        
        ActionFragment actionFrag;
        MenuEntry entry = fieldAction.getEntry();
        // A null entry or an empty action list clears the actions slot.
        if ( entry != null && entry.getActions().size() > 0) {
            actionFrag = new ActionFragment();
            Bundle actionFragBundle = new Bundle();
            actionFragBundle.putParcelable(ENTRY, entry);
            actionFrag.setArguments(actionFragBundle);
            trans.replace(R.id.prev_action_frag, actionFrag);
        } else {
            actionFrag = (ActionFragment) fragManager.findFragmentById(R.id.prev_action_frag);
            if (actionFrag != null) {
                trans.remove(actionFrag);
            }
        }
        
        GoalFragment goalFrag;
        Point goalPosition = fieldAction.getGoalPosition();
        if (goalPosition != null) {
            goalFrag = new GoalFragment();
            Bundle goalFragBundle = new Bundle();
            goalFragBundle.putParcelable(GOAL_POSITON, goalPosition);
            goalFrag.setArguments(goalFragBundle);
            trans.replace(R.id.prev_goal_frag, goalFrag);
        } else {
            goalFrag = (GoalFragment) fragManager.findFragmentById(R.id.prev_goal_frag);
            if (goalFrag != null) {
                trans.remove(goalFrag);
            }
        }
        
        PlayerFragment secondPlayerFrag;
        Player secondPlayer = fieldAction.getEndingPlayer();
        if (secondPlayer != null) {
            secondPlayerFrag = new PlayerFragment();
            Bundle playerFragBundle = new Bundle();
            playerFragBundle.putParcelable(PLAYER, secondPlayer);
            playerFragBundle.putString(PLAYER_TYPE, ENDING);
            String teamName;
            // The ending player's team is the home team when the home roster contains the player
            // (by Player.equals) and the away team in every other case.
            if (FullDataBundle.getInstance().getMatch().getHomeTeam().getPlayers().contains(secondPlayer)) {
                teamName = FullDataBundle.getInstance().getMatch().getHomeTeam().getName();
            } else {
                teamName = FullDataBundle.getInstance().getMatch().getAwayTeam().getName();
            }
            playerFragBundle.putString(TEAM_NAME, teamName);
            secondPlayerFrag.setArguments(playerFragBundle);
            trans.replace(R.id.prev_second_player_frag, secondPlayerFrag);
        } else {
            secondPlayerFrag = (PlayerFragment) fragManager.findFragmentById(R.id.prev_second_player_frag);
            if (secondPlayerFrag != null) {
                trans.remove(secondPlayerFrag);
            }
        }
        
        // The transaction runs later on the main thread, applying all six slot changes together.
        trans.commit();
    }
    
    /**
     * Requires onCreateView to have run and a non-null argument; any value other than the two
     * constants leaves the image unchanged.
     */
    public void setUndoIcon(String undoIcon) {
        ImageButton undoBtn = (ImageButton) view.findViewById(R.id.preview_undo);
        if (undoIcon.equals(UNDO_ICON)) {
            undoBtn.setImageResource(R.drawable.undo_icon);
        }
        if (undoIcon.equals(BACK_ICON)) {
            undoBtn.setImageResource(R.drawable.live_stats_go_back);
        }
    }
}

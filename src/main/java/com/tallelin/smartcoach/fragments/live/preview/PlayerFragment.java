/*
 * Shows one player's shirt number and name and lets the user toggle the view as selected. onCreate
 * reads the player, a role string and a team name from arguments that PreviewFragment builds.
 * Incognito players show "?" and the team name instead of their own number and name. A click flips
 * the selection, swaps the background and reports the player, the role and the new state to the
 * hosting activity.
 */
package com.tallelin.smartcoach.fragments.live.preview;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.Player;

public class PlayerFragment extends Fragment {

    PrevPlayerFragInterface mCallback;
    
    protected Player player;
    
    /**
     * Role string passed back unchanged in the callback; PreviewFragment supplies STARTING or
     * ENDING.
     */
    protected String type;
    
    /**
     * Shown in place of the player's name when the player is incognito.
     */
    protected String teamName;
    
    protected Boolean selected;
    
    View view;
    
    public interface PrevPlayerFragInterface {
        public void prevPlayerClicked(Player player, String type, Boolean selected);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        try {
            mCallback = (PrevPlayerFragInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PrevPlayerFragInterface");
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        
        player = bundle.getParcelable(PreviewFragment.PLAYER);
        type = bundle.getString(PreviewFragment.PLAYER_TYPE);
        teamName = bundle.getString(PreviewFragment.TEAM_NAME);
        selected = false;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.prev_player_view, container, false);
        
        TextView playerNumber = (TextView) view.findViewById(R.id.player_number);
        // An incognito player or a number of -1 both display "?".
        if (player.getIncognito() || player.getNumber() == -1) {
            playerNumber.setText("?");
        } else {
            // Concatenating with "" turns the number into text; passing the int to setText
            // directly would be taken as a string resource id.
            playerNumber.setText("" + player.getNumber());
        }
        
        TextView playerName = (TextView) view.findViewById(R.id.player_name);
        playerName.setText(player.getLastName());
        
        // Incognito players show the team name; others show first and last name separated by a
        // space.
        if (player.getIncognito()) {
            playerName.setText(teamName);
        } else {
            playerName.setText(player.getFirstName() + " " + player.getLastName());
        }
        
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state reported is the one after the flip; the background follows it.
                if (selected) {
                    selected = false;
                    view.setBackgroundResource(R.drawable.grey_button);                    
                } else {
                    selected = true;
                    view.setBackgroundResource(R.drawable.red_border_grey_button);
                }
                
                mCallback.prevPlayerClicked(player, type, selected);
            }
        });
        
        return view;
    }
}

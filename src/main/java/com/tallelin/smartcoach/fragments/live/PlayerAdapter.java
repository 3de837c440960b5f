/*
 * Renders each player of a team as a tile with name, number, role colors, substitution arrows and
 * card icons. Highlight and substitution markers are positions into the players list, set through
 * highlightPlayer and highlightSub and read by getView while drawing. The in and out markers reset
 * to -1 once their row is drawn, so each shows for a single render of that row, while the
 * highlight stays until clearHighlights. The list passed in is held by reference and handed back
 * by getPlayers.
 */
package com.tallelin.smartcoach.fragments.live;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.Player;

import java.util.ArrayList;

public class PlayerAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Player> players;
	/**
	 * -1 means no tile is highlighted, since no row index equals it.
	 */
	private int highlightedPosition;
	/**
	 * Only the exact value "home" selects the home highlight color; any other value uses the away
	 * color.
	 */
	private String teamType;
	private int inPlayerPosition;
	private int outPlayerPosition;
	
	public PlayerAdapter(Context c, ArrayList<Player> players, String type){
		mContext = c;
		this.players = players;
		teamType = type;
		highlightedPosition = -1;
		inPlayerPosition = -1;
		outPlayerPosition = -1;
	}
	
    public int getCount() {
        return players.size();
    }

    public Object getItem(int i)
    {
    	return players.get(i);
    }

    public long getItemId(int i) {
        return 0;
    }
    

    public View getView(int i, View view, ViewGroup viewGroup) {
    	View v = view;
    	// A new tile is inflated only when no recycled view is given, which is why each
    	// indicator's visibility below is set on both branches, so a reused tile does not keep
    	// another player's state.
    	if(v == null){
	    	LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.player_button, null);
    	}
		
		Player p = players.get(i);	
    	
    	String displayString = p.getFirstOrLastName();
		
		//set the name and number of player
		TextView playerName = (TextView)v.findViewById(R.id.player_name);
		playerName.setText(displayString);
		
		TextView playerNumber = (TextView) v.findViewById(R.id.player_number);
		// The string is built before the incognito and -1 checks, so its length sets the text size
		// even when "?" is shown: -1 gives "-1", length 2, size 22; 100 gives length 3, size 12.
		String number = p.getNumber() + "";
		if(!p.getIncognito() && p.getNumber() != -1){							//set the number unless it's a player wtih no number assigned
			playerNumber.setText(number);
		}
		else{
			playerNumber.setText("?");
		}
		
		if(number.length() > 2){
			playerNumber.setTextSize(12);
		}
		else{
			playerNumber.setTextSize(22);
		}
		
		//change background based on state or if they are selected
		RelativeLayout playerBack = (RelativeLayout)v.findViewById(R.id.player_background);
		
		// Reset to black first because a recycled goalkeeper tile may still carry white text.
		playerName.setTextColor(mContext.getResources().getColor(R.color.black_text));
		
		ImageView gkIndicator = (ImageView) v.findViewById(R.id.is_goal_keeper);
		// Hidden by default and made visible only in the goalkeeper branch.
		gkIndicator.setVisibility(View.GONE);
		
		//goal keepers get a different color
		if(p.getIsTeamGoalkeeper()){
			playerName.setTextColor(mContext.getResources().getColor(R.color.white_text));
			if(i == highlightedPosition){
				playerBack.setBackgroundColor(mContext.getResources().getColor(R.color.goal_keeper_faded));
			}
			else{
				playerBack.setBackgroundColor(mContext.getResources().getColor(R.color.goal_keeper_color));
			}			
			gkIndicator.setVisibility(View.VISIBLE);
		}
		else if(i == highlightedPosition){									//handle highlight player coloring
			if(teamType.equals("home")){
				playerBack.setBackgroundColor(mContext.getResources().getColor(R.color.home_team_color));
			}
			else{
				playerBack.setBackgroundColor(mContext.getResources().getColor(R.color.away_team_color));
			}
		}
		else if(!p.getIsOnField()){											//dim all the players that aren't on the field
			playerBack.setBackgroundResource(R.drawable.player_stating_back);
			playerNumber.setBackgroundResource(R.drawable.player_number_starting);
			playerNumber.setTextColor(mContext.getResources().getColor(R.color.player_number_starting));
		}
		else{
			playerBack.setBackgroundResource(R.drawable.player_enrolled_back);
			playerNumber.setBackgroundResource(R.drawable.player_number_enroll);
			playerNumber.setTextColor(mContext.getResources().getColor(R.color.player_number_enroll));
		}
	
		
		//show the player in indicator once
		ImageView isIn = (ImageView) v.findViewById(R.id.player_in);
		// Cleared right after it is shown, e.g. after highlightSub puts the incoming player at row
		// 4, the first draw of row 4 shows the arrow and the next draw hides it.
		if(i == inPlayerPosition){
			isIn.setVisibility(View.VISIBLE);
			inPlayerPosition = -1;
		}
		else{
			isIn.setVisibility(View.INVISIBLE);
		}
		
		//show the player out indicator once
		ImageView isOut = (ImageView) v.findViewById(R.id.player_out);
		if(i == outPlayerPosition){
			isOut.setVisibility(View.VISIBLE);
			outPlayerPosition = -1;
		}
		else{
			isOut.setVisibility(View.INVISIBLE);
		}
		
		ImageView yellowCard = (ImageView) v.findViewById(R.id.yellow_card);
		if(p.hasYellowCard()){
			yellowCard.setVisibility(View.VISIBLE);
		}
		else{
			yellowCard.setVisibility(View.INVISIBLE);
		}
		
		ImageView redCard = (ImageView) v.findViewById(R.id.red_card); 
		if(p.hasRedCard()){
			redCard.setVisibility(View.VISIBLE);
		}
		else{
			redCard.setVisibility(View.INVISIBLE);
		}
		
		return v;
	}
	
	public void highlightPlayer(int i){
		highlightedPosition = i;
	}
	
	public void highlightPlayer(Player player){
		// indexOf relies on Player.equals; a player not in the list leaves the current highlight
		// unchanged.
		int i = players.indexOf(player);
		if(i != -1){
			highlightedPosition = i;
		}
	}
	
	public void clearHighlights(){
		highlightedPosition = -1;
	}
	
	public void highlightSub(Player in, Player out){
		// A player not found gives -1, which matches no row, so no arrow is shown for it.
		inPlayerPosition = players.indexOf(in);
		outPlayerPosition = players.indexOf(out);
	}
	
	public ArrayList<Player> getPlayers(){
		return this.players;
	}



}

/*
 * Shows a form for editing one player's first name, last name, shirt number and position, labelled
 * with the team name from the arguments. onCreate takes the player from the arguments and keeps
 * the result of its copy(), and takes the position list from the FullDataBundle singleton.
 * onCreateView fills the form from that copy, or leaves the text fields blank for a new player,
 * and builds the position spinner. getPlayer later writes the form back into the copy, so it
 * depends on onCreateView having stored the view first.
 */
package com.tallelin.smartcoach.fragments.newmatch;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.tallelin.smartcoach.NewMatchActivity;
import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.Player;
import com.tallelin.smartcoach.datatypes.Position;
import com.tallelin.smartcoach.datatypes.Team;

import java.util.ArrayList;
import java.util.List;

public class EditPlayerFragment extends Fragment {
	
	/**
	 * Holds the result of copy() on the argument player; getPlayer writes the form values into
	 * this object and returns it.
	 */
	private Player player;
	private ArrayList<Position> positions;
	private String type;
	private String teamName;
	
	/**
	 * Kept so that getPlayer can look up the form fields after creation; it stays null until
	 * onCreateView runs.
	 */
	private View view;
	
	EditPlayerFragInterface mCallback;

	public EditPlayerFragment() {
		
	}
	
	public interface EditPlayerFragInterface {
		public void playerEdited(Player player, Team team, String type);
	}
	
	/**
	 * The host activity must implement EditPlayerFragInterface; if it does not, the cast fails at
	 * attach time with a message that names the activity.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (EditPlayerFragInterface)activity;
		} catch(ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement EditPlayerFragInterface");
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getArguments();
		Player tempPlayer = bundle.getParcelable(NewMatchActivity.PLAYER);
		this.player = tempPlayer.copy();
		this.positions = FullDataBundle.getInstance().getPositions();
		this.type = bundle.getString(NewMatchActivity.TEAM_TYPE);
		this.teamName = bundle.getString(NewMatchActivity.TEAM_NAME);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.view = inflater.inflate(R.layout.new_match_edit_player, container, false);
		
		TextView teamName = (TextView)view.findViewById(R.id.player_team);
		teamName.setText(this.teamName);
		
		// A new player keeps the layout's empty fields; only an existing player has its values
		// copied into the form.
		if(!(player.isNew())) {
			TextView firstName = (TextView)view.findViewById(R.id.edit_player_first_name);
			firstName.setText(player.getFirstName());
			
			TextView lastName = (TextView)view.findViewById(R.id.edit_player_last_name);
			lastName.setText(player.getLastName());
			
			TextView number = (TextView)view.findViewById(R.id.edit_player_number);
			// The empty-string concatenation turns the int into text, so a number of 7 is shown as
			// "7".
			number.setText("" + player.getNumber());
		}
		
		Spinner positionSpinner = (Spinner)view.findViewById(R.id.edit_player_position);
		
		// Both lists are filled in the same order, so a spinner index also indexes positionIdList.
		// This lets a position id be turned into a spinner selection.
		List<String> longNameList = new ArrayList<String>();
		List<Integer> positionIdList = new ArrayList<Integer>();
		for(Position pos : positions) {
			longNameList.add(pos.getName());
			positionIdList.add(pos.getPositionId());
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.edit_player_custom_spinner, longNameList);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		positionSpinner.setAdapter(adapter);
		
		if(!player.isNew()) {
			int selectedPos = positionIdList.indexOf(player.getPosition().getPositionId());
			positionSpinner.setSelection(selectedPos);
			
		} else {
			// For a new player, the last position flagged as default wins. If no position is
			// flagged, the id 0 is looked up instead. Example: ids 3 and 5 with 5 flagged give
			// defaultPos 5, which is index 1.
			int defaultPos = 0;
			
			for(Position pos : positions) {
				if(pos.getIsDefaultPosition())
					defaultPos = pos.getPositionId();
			}
			
			int selectedPos = positionIdList.indexOf(defaultPos);
			positionSpinner.setSelection(selectedPos);
		}
		
		return view;
	}
	
	/**
	 * Copies the current form text into the player copy and returns it, or returns null if
	 * validation fails. The copy is updated even when null is returned.
	 */
	public Player getPlayer() {
		
		TextView firstName = (TextView)view.findViewById(R.id.edit_player_first_name);
		player.setFirstName("" + firstName.getText());
		
		TextView lastName = (TextView)view.findViewById(R.id.edit_player_last_name);
		player.setLastName("" + lastName.getText());
		
		TextView number = (TextView)view.findViewById(R.id.edit_player_number);
		String intStr = "" + number.getText();
		// An empty number field is stored as 0. Integer.parseInt throws NumberFormatException on
		// any other text that is not an integer.
		if(intStr.equals("")) {
			intStr = "0";
		}
		player.setNumber(Integer.parseInt(intStr));
		
		Spinner positionSpinner = (Spinner)view.findViewById(R.id.edit_player_position);
		String newPos = (String) positionSpinner.getSelectedItem();
		
		// The spinner holds only display names, so the position is found again by name; if two
		// positions share a name, the last match wins.
		for(Position pos : positions) {
			if(pos.getName().equals(newPos)) {
				player.setPosition(pos);
				player.setPositionId(pos.getPositionId());
			}
		}
		
		// The error rule checks the raw field text, not the parsed number. It fires only when both
		// the last name and the number are empty, and it marks the number field red.
		Boolean hasErrors = false;
		if((lastName.getText().length() < 1) && (number.getText().length() < 1)) {
			number.setBackgroundColor(Color.RED);
			hasErrors = true;
		}
		
		if(player.getLastName().length() < 1)
			player.setLastName("");
		
		// A null result tells the caller that the form failed validation.
		return hasErrors ? null : player;
	}
	
	public String getType() {
		return this.type;
	}
}

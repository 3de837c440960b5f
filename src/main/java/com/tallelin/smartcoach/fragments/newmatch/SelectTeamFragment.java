/*
 * Lets the user pick the home or away team from the favourite teams held by the FullDataBundle
 * singleton, with the header text set by the type argument. onCreate gets the list and the type;
 * onCreateView sorts the list and shows it through a TeamAdapter. A tap highlights a team and
 * reports it to the host's teamSelected, and the new-team button asks the host to createNewTeam.
 * hideTeam and showAllTeams change only which teams the adapter shows.
 */
package com.tallelin.smartcoach.fragments.newmatch;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelin.smartcoach.NewMatchActivity;
import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.Team;

import java.util.ArrayList;
import java.util.Collections;

public class SelectTeamFragment extends Fragment {
	
	/**
	 * Collections.sort in onCreateView reorders whatever list getFavoriteTeams returned, in place.
	 */
	private ArrayList<Team> favoriteTeams;
	private String type;
	private ListView teamList;
	private TeamAdapter teamAdapter;
	
	SelectTeamFragInterface mCallback;
	
	public interface SelectTeamFragInterface {
		public void teamSelected(Team team, String type);
		public void createNewTeam(String type);
	}
	
	/**
	 * The host activity must implement SelectTeamFragInterface, or the cast fails at attach time
	 * with a message that names the activity.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			this.mCallback = (SelectTeamFragInterface)activity;
		} catch(ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement SelectTeamFragInterface");
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = this.getArguments();

        this.favoriteTeams = FullDataBundle.getInstance().getFavoriteTeams();
		
		this.type = bundle.getString(NewMatchActivity.TEAM_TYPE);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View view = inflater.inflate(R.layout.new_match_select_team, container, false);
		
		TextView header = (TextView)view.findViewById(R.id.select_team_header_text);
		if(this.type.equals(NewMatchActivity.HOME)) {
			header.setText(R.string.new_match_select_home_team);
		} else {
			header.setText(R.string.new_match_select_away_team);
		}
		
		teamList = (ListView)view.findViewById(R.id.select_team_list);
		// A fresh Team serves as the Comparator, so the order comes from Team's compare method.
		Collections.sort(favoriteTeams, new Team());
		this.teamAdapter = new TeamAdapter(getActivity(), favoriteTeams);
		
		teamList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The team is highlighted and the rows redrawn before the host is told about the
				// choice, so the highlight is visible straight away.
				Team team = (Team)teamAdapter.getItem(position);
				teamAdapter.highlightTeam(team);
				teamList.invalidateViews();
				mCallback.teamSelected(team, type);
			}
		});
		
		teamList.setAdapter(teamAdapter);
		
		Button newTeam = (Button)view.findViewById(R.id.new_match_new_team);
		newTeam.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.createNewTeam(type);
			}
		});

		return view;
	}

	/**
	 * Works on a copy, so favoriteTeams itself keeps every team. remove uses equals and drops the
	 * first match; for a team not in the list, the full list is shown.
	 */
	public void hideTeam(Team team) {
		ArrayList<Team> teamsLessOne = new ArrayList<Team>(favoriteTeams);
		teamsLessOne.remove(team);
		this.teamAdapter.setTeams(teamsLessOne);
		teamAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Brings back the full sorted list after hideTeam.
	 */
	public void showAllTeams() {
		teamAdapter.setTeams(favoriteTeams);
		teamAdapter.notifyDataSetChanged();
	}
}

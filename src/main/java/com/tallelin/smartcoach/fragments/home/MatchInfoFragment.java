/*
 * Holds the match detail panel. onCreateView inflates match_info_view, and the activity then fills
 * it through setMatchInfo and shows or hides a lineup progress bar. Every public method looks up
 * its widgets in the stored view, so each one may only be called after onCreateView has run.
 */
package com.tallelin.smartcoach.fragments.home;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.Match;

import org.apache.commons.lang3.StringUtils;

public class MatchInfoFragment extends Fragment {

	View view;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.match_info_view, container, false);

		return view;
	}

	/**
	 * Makes the detail container visible and writes the match fields into it. Team names longer
	 * than 15 characters are cut short and end in "...".
	 */
	public void setMatchInfo(Match match) {

		RelativeLayout matchMain = (RelativeLayout) view.findViewById(R.id.match_info_detail);
		matchMain.setVisibility(View.VISIBLE);

		TextView homeScore = (TextView) view
				.findViewById(R.id.home_match_score_home);
		homeScore.setText("" + match.getGoalsHome());

		TextView awayScore = (TextView) view
				.findViewById(R.id.home_match_score_away);
		awayScore.setText("" + match.getGoalsAway());

		TextView homeName = (TextView) view
				.findViewById(R.id.home_match_home_name);
		homeName.setText(StringUtils.abbreviate(match.getHomeTeam().getName(), 15));

		TextView awayName = (TextView) view
				.findViewById(R.id.home_match_away_name);
		awayName.setText(StringUtils.abbreviate(match.getAwayTeam().getName(), 15));

		TextView dateTv = (TextView) view.findViewById(R.id.home_match_date);
		TextView timeTv = (TextView) view.findViewById(R.id.home_match_time);
		
		// The date string is split on spaces: the first part is the date, and the second part, if
		// there is one, is the time. When there is no second part, the time view keeps whatever
		// text it showed before.
		String[] splitDate = match.getDate().split(" ");
		dateTv.setText(splitDate[0]);
		if (splitDate.length > 1) {
			timeTv.setText(splitDate[1]);
		}

		TextView venue = (TextView) view.findViewById(R.id.home_match_venue);
		venue.setText(match.getVenue());
		
	}

	public void setLineupLoading() {
		ProgressBar prog = (ProgressBar) view.findViewById(R.id.match_lineup_loading);
		prog.setVisibility(View.VISIBLE);
	}

	/**
	 * INVISIBLE hides the progress bar but keeps its space in the layout, so the views around it
	 * do not shift.
	 */
	public void stopLineupLoading() {
		ProgressBar prog = (ProgressBar) view.findViewById(R.id.match_lineup_loading);
		prog.setVisibility(View.INVISIBLE);
	}
	
}

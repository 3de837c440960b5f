/*
 * Adapts a list of MatchInfo objects to match rows, filling in the type, date, scores, team names
 * and venue for each position. At most one position is highlighted at a time. highlightMatch
 * stores that position, clearHighlights resets it to -1, and getView colors that row's header and
 * footer differently. Neither setter notifies the list view, so the caller must make the view
 * redraw after changing the highlight.
 */
package com.tallelin.smartcoach.fragments.home;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.MatchInfo;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class MatchInfoAdapter extends BaseAdapter {
	
	private Context mContext;
	private ArrayList<MatchInfo> matches;
	/**
	 * -1 means no row is highlighted, because no list position is negative.
	 */
	private int highlightedPosition;
	
	public MatchInfoAdapter(Context c, ArrayList<MatchInfo> matches) {
		this.mContext = c;
		this.matches = matches;
		highlightedPosition = -1;
	}

	public int getCount() {
		return matches.size();
	}

	public Object getItem(int position) {
		return matches.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		// A recycled row is reused as it is; only a new row is inflated from home_match.
		if (view == null) { 	
			LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = li.inflate(R.layout.home_match, null);
		}
		
		MatchInfo match = matches.get(position);
		
		TextView matchType = (TextView) view.findViewById(R.id.home_match_type);
		matchType.setText(match.getMatchTypeString());
		
		TextView date = (TextView) view.findViewById(R.id.home_match_date);
		// Only the text before the first space is shown, so "A B" displays as "A".
		date.setText(match.getDate().split(" ")[0]);
		
		TextView homeScore = (TextView) view.findViewById(R.id.home_match_score_home);
		homeScore.setText("" + match.getGoalsHome());

		TextView awayScore = (TextView) view.findViewById(R.id.home_match_score_away);
		awayScore.setText("" + match.getGoalsAway());

		TextView homeName = (TextView) view.findViewById(R.id.home_match_home_name);
		// abbreviate leaves names of up to 15 characters unchanged; a 20-character name becomes
		// its first 12 characters followed by "...".
		homeName.setText(StringUtils.abbreviate(match.getHomeTeam(), 15));

		TextView awayName = (TextView) view.findViewById(R.id.home_match_away_name);
		awayName.setText(StringUtils.abbreviate(match.getAwayTeam(), 15));
		
		TextView field = (TextView) view.findViewById(R.id.home_match_field);
		field.setText(match.getVenue());

		RelativeLayout header = (RelativeLayout) view.findViewById(R.id.home_match_header);
		RelativeLayout footer = (RelativeLayout) view.findViewById(R.id.home_match_footer);
		
		// Both branches set colors because a recycled row may still carry the highlight colors of
		// the row it showed before.
		if (position == highlightedPosition) {
			header.setBackgroundColor(Color.parseColor("#acce0b"));
			footer.setBackgroundColor(Color.parseColor("#acce0b"));
		}
		else {
			header.setBackgroundColor(Color.parseColor("#24292c"));
			footer.setBackgroundColor(Color.parseColor("#d5dbe1"));
		}

		return view;
	}

	public void highlightMatch(int position) {
		
		this.highlightedPosition = position;
	}
	
	public void clearHighlights() {
		this.highlightedPosition = -1;
	}
}

/*
 * Adapts saved matches to grid cells that show the type, date, score, team names, venue and a sync
 * status area. getView builds the status area from three flags on each match: tainted, error and
 * needsUpdate. It applies them in a fixed order, and later checks overwrite earlier ones. One cell
 * at a time can be highlighted by position; highlightMatch, clearHighlights and setMatches change
 * it, and the caller must redraw the grid afterwards. The list passed in is kept by reference, so
 * the owner and the adapter share the same entries.
 */
package com.tallelin.smartcoach.fragments.home;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.SavedMatch;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class SavedMatchAdapter extends BaseAdapter {
	
	private Context mContext;
	private ArrayList<SavedMatch> matches;
	/**
	 * -1 means no cell is highlighted; both setMatches and clearHighlights reset it to this value.
	 */
	private int highlightedPosition;
	
	public SavedMatchAdapter(Context c, ArrayList<SavedMatch> matches) {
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
		
		// Only new cells are inflated. Recycled cells are refilled below, so every field has to be
		// set on every call.
		if (view == null) { 	
			LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = li.inflate(R.layout.home_saved_match, null);
		}
		
		SavedMatch match = matches.get(position);
		
		TextView matchType = (TextView) view.findViewById(R.id.home_match_type);
		// Shows the last element of the match-type list; an empty list shows no type.
		if (match.getMatchType().size() > 0)
			matchType.setText(match.getMatchType().get(match.getMatchType().size()-1));
		else
			matchType.setText("");
		
		TextView date = (TextView) view.findViewById(R.id.home_match_date);
		String dateTime = match.getDate();
		// Only the part before the first space is shown.
		date.setText(dateTime.split(" ")[0]);
		
		TextView homeScore = (TextView) view.findViewById(R.id.home_match_score_home);
		homeScore.setText("" + match.getGoalsHome());

		TextView awayScore = (TextView) view.findViewById(R.id.home_match_score_away);
		awayScore.setText("" + match.getGoalsAway());

		TextView homeName = (TextView) view.findViewById(R.id.home_match_home_name);
		// Names longer than 10 characters become their first 7 characters followed by "...".
		homeName.setText(StringUtils.abbreviate(match.getHomeTeam(), 10));

		TextView awayName = (TextView) view.findViewById(R.id.home_match_away_name);
		awayName.setText(StringUtils.abbreviate(match.getAwayTeam(), 10));
		
		RelativeLayout statusBack = (RelativeLayout) view.findViewById(R.id.home_match_status_back);
		ImageView statusIcon = (ImageView) view.findViewById(R.id.home_match_status_icon);

		//Set sync status info
		statusBack.setBackgroundColor(mContext.getResources().getColor(R.color.status_green));
		statusIcon.setImageResource(R.drawable.sync_done);
		
		// The icon and background start in the synced state and are then overwritten in order.
		// Tainted replaces both, then error replaces both again, so a match that is both tainted
		// and in error shows the error state.
		if (match.getTainted()) {
			statusBack.setBackgroundColor(mContext.getResources().getColor(R.color.status_purple));
			statusIcon.setImageResource(R.drawable.sync_todo);
		}
		
		if (match.getError()) {
			statusIcon.setImageResource(R.drawable.sync_error);
			statusBack.setBackgroundColor(Color.RED);
		}
		
		TextView field = (TextView) view.findViewById(R.id.home_match_field);
		field.setText(match.getVenue());
		
		TextView status = (TextView) view.findViewById(R.id.home_match_status_text);
		ProgressBar statusProgress = (ProgressBar) view.findViewById(R.id.home_match_status_progress);
		// For the text, needsUpdate takes priority over tainted: a tainted match that needs an
		// update shows the progress bar, not the tainted message.
		if (match.needsUpdate()) {
			// show progress
			status.setVisibility(View.INVISIBLE);
			statusProgress.setVisibility(View.VISIBLE);
		}
		else if (match.getTainted()) {
			// show tainted message
			status.setText(R.string.match_tainted);
			status.setVisibility(View.VISIBLE);
			statusProgress.setVisibility(View.INVISIBLE);
		}
		else {
			// show updated message
			status.setText(R.string.match_up_to_date);
			status.setVisibility(View.VISIBLE);
			statusProgress.setVisibility(View.INVISIBLE);
		}
		
		// Checked last so that an error overrides every branch above, including the progress
		// state. The message depends on whether a cache file exists for the match.
		if (match.getError()) {
			if (match.hasCacheFile(mContext)) {
				status.setText(R.string.match_error_cache);
				status.setVisibility(View.VISIBLE);
				statusProgress.setVisibility(View.INVISIBLE);
			}
			else {
				status.setText(R.string.match_error_network);
				status.setVisibility(View.VISIBLE);
				statusProgress.setVisibility(View.INVISIBLE);
			}
		}

		RelativeLayout header = (RelativeLayout) view.findViewById(R.id.home_match_header);
		RelativeLayout footer = (RelativeLayout) view.findViewById(R.id.home_match_footer);
		RelativeLayout mainBack = (RelativeLayout) view.findViewById(R.id.home_match_main_center);
		
		// Both branches set colors because a recycled cell may still carry highlight colors from
		// its previous position.
		if (position == highlightedPosition) {
			header.setBackgroundColor(Color.parseColor("#acce0b"));
			footer.setBackgroundColor(Color.parseColor("#acce0b"));
			mainBack.setBackgroundColor(mContext.getResources().getColor(R.color.match_back_selected));
		}
		else {
			header.setBackgroundColor(Color.parseColor("#24292c"));
			footer.setBackgroundColor(Color.parseColor("#d5dbe1"));
			mainBack.setBackgroundColor(mContext.getResources().getColor(R.color.match_back_normal));
		}

		return view;
	}

	public void highlightMatch(int position) {
		
		this.highlightedPosition = position;
	}
	
	public void clearHighlights() {
		this.highlightedPosition = -1;
	}
	
	/**
	 * Appends without notifying, so the caller must call notifyDataSetChanged before the new cell
	 * appears.
	 */
	public void addMatch(SavedMatch match) {
		matches.add(match);
	}
	
	/**
	 * Swapping the list drops the highlight, since the old position may now point at a different
	 * match or past the end of the new list.
	 */
	public void setMatches(ArrayList<SavedMatch> matches) {
		this.matches = matches;
		this.highlightedPosition = -1;
	}
	
	
}

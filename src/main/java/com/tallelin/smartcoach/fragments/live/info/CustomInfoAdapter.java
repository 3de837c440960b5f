/*
 * Binds each CustomInfo in a list to a grid cell showing the action name, per-team counts and
 * per-team formatted times. It also tags the home and away buttons with that row's action and
 * side. The adapter keeps the list it was given, not a copy, so changes to those CustomInfo
 * objects appear once the grid re-binds its views.
 */
package com.tallelin.smartcoach.fragments.live.info;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.fragments.live.info.CustomInfoFragment.CustomInfo;
import com.tallelin.smartcoach.util.TimeUtil;

import java.util.ArrayList;

public class CustomInfoAdapter extends BaseAdapter {
	
	private Context mContext;
	private ArrayList<CustomInfo> customInfos;
	
	public CustomInfoAdapter(Context c, ArrayList<CustomInfo> customInfos) {
		// The context is kept only to get a LayoutInflater when a cell has to be inflated.
		this.mContext = c;
		this.customInfos = customInfos;
	}
	
	@Override
	public int getCount() {
		return customInfos.size();
	}
	
	@Override
	public CustomInfo getItem(int position) {
		return customInfos.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Every position reports the same id, 0.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
        View grid = convertView;
        // A recycled cell is reused as is, so every field and visibility below is set on each
        // call; otherwise a cell would keep the previous row's values.
        if ( grid == null) {
			    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    grid = inflater.inflate(R.layout.custom_info_view, null);
		}

		CustomInfo customInfo = customInfos.get(position);
		TextView actionName = (TextView) grid.findViewById(R.id.custom_action_name);
		actionName.setText(customInfo.getCustomAction().getName());
		TextView homeCounter = (TextView) grid.findViewById(R.id.home_custom_count);
		// Concatenating with an empty string turns the int count into its decimal text.
		homeCounter.setText(""+customInfo.getHomeTeamCounter());
		TextView awayCounter = (TextView) grid.findViewById(R.id.away_custom_count);
		awayCounter.setText(""+customInfo.getAwayTeamCounter());
		// The action's own flags decide whether counts and times show at all; GONE also frees
		// their space in the cell.
		if (customInfo.getCustomAction().getShowCounter()) {
			homeCounter.setVisibility(View.VISIBLE);
			awayCounter.setVisibility(View.VISIBLE);
		} else {
			homeCounter.setVisibility(View.GONE);
			awayCounter.setVisibility(View.GONE);
		}
		
		TextView homeTime = (TextView) grid.findViewById(R.id.home_custom_time);
		homeTime.setText(TimeUtil.formatTime(customInfo.getHomeTime()));
		TextView awayTime = (TextView) grid.findViewById(R.id.away_custom_time);
		awayTime.setText(TimeUtil.formatTime(customInfo.getAwayTime()));
		if (customInfo.getCustomAction().getShowTime()) {
			homeTime.setVisibility(View.VISIBLE);
			awayTime.setVisibility(View.VISIBLE);
		} else {
			homeTime.setVisibility(View.GONE);
			awayTime.setVisibility(View.GONE);
		}
		
		LinearLayout homeButton = (LinearLayout) grid.findViewById(R.id.home_button);
		// Each button carries the action and a side string under separate tag keys. They are
		// rewritten on every bind, so a recycled cell's buttons always refer to the item now
		// shown.
		homeButton.setTag(R.id.cinfo_custom_action, customInfo.getCustomAction());
		homeButton.setTag(R.id.cinfo_type, "home");
		LinearLayout awayButton = (LinearLayout) grid.findViewById(R.id.away_button);
		awayButton.setTag(R.id.cinfo_custom_action, customInfo.getCustomAction());
		awayButton.setTag(R.id.cinfo_type, "away");

	    return grid;
	}

}

/*
 * Shows the current sport's large goal image with a heat map over it. Callers set the map's
 * multiplier with init and add field actions one at a time or as a list. Every call uses the view
 * set in onCreateView.
 */
package com.tallelin.smartcoach.fragments.live.info;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.FieldAction;
import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.util.AssetUtil;

import java.util.ArrayList;

public class GoalPositionHeatMapFragment extends Fragment {
	
	View view;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.goal_position_stat_heatmap_view, container, false);
		
		ImageView goal = (ImageView) view.findViewById(R.id.goal_stat_position);
		goal.setImageBitmap(AssetUtil.getGoalBig(FullDataBundle.getInstance().getSportId(), getActivity()));
		
		return view;
	}
	
	public void addFieldActions(ArrayList<FieldAction> fieldActions) {
    	// Unlike the field heat map, this does not call init; the caller chooses the multiplier
    	// through init.
    	for (FieldAction fieldAction : fieldActions) {
    		addFieldAction(fieldAction);
    	}
    }
    
    public void init(int multiplier) {
    	HeatView hv = (HeatView) view.findViewById(R.id.goal_heat_map);
    	hv.init(multiplier);
    }
    
    
    public void addFieldAction(FieldAction fieldAction) {
    	Point goalPosition = fieldAction.getGoalPosition();
    	// Actions without a goal position are skipped, so they add nothing to the map.
    	if (goalPosition != null) {
	    	HeatView hv = (HeatView) view.findViewById(R.id.goal_heat_map);
	    	hv.addPoint(fieldAction.getGoalPosition());
    	}
    }

}

/*
 * Shows an away-team header above a field-position heat map, which it nests as a child fragment
 * when its view is created. Later calls forward field actions to that child or change the header
 * text, so both need the view and child set up in onCreateView first.
 */
package com.tallelin.smartcoach.fragments.live.info;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.FieldAction;

import java.util.ArrayList;

public class AwayFieldGoalHeatMapFragment extends Fragment {
	
	View view;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.away_field_goal_heat_map_frag, container, false);
		
		FieldPositionHeatMapFragment fieldFrag = new FieldPositionHeatMapFragment();
		FragmentManager fragManager = getChildFragmentManager();
        
		FragmentTransaction transaction = fragManager.beginTransaction();
        // Nested in this fragment, replacing any that a former view of it left.
        transaction.replace(R.id.away_field_heat_map_frag, fieldFrag);
       
        transaction.commit();
		
		return view;
	}
	
	public void addFieldActions(ArrayList<FieldAction> fieldActions) {
    	// The child is looked up by its container id, so it is only found once the transaction
    	// committed in onCreateView has actually run.
    	FieldPositionHeatMapFragment fieldFrag = (FieldPositionHeatMapFragment) getChildFragmentManager().findFragmentById(R.id.away_field_heat_map_frag);
    	fieldFrag.addFieldActions(fieldActions);
    }
    
    public void setHeader(String newHeader) {
    	// The view field is only assigned in onCreateView, so this must not be called before then.
    	TextView headerTv = (TextView) view.findViewById(R.id.away_header);
    	headerTv.setText(newHeader);
    }

}

/*
 * Hosts a FieldPositionHeatMapFragment as a child in its layout slot, forwards field actions to
 * it, and sets this fragment's own header text.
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

public class HomeFieldGoalHeatMapFragment extends Fragment {

  /**
   * Root inflated in onCreateView and kept for setHeader.
   */
  View view;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    view = inflater.inflate(R.layout.home_field_goal_heat_map_frag, container, false);

    // Create new fragment and transaction
    Fragment fieldFrag = new FieldPositionHeatMapFragment();
    FragmentManager fragManager = getChildFragmentManager();
    FragmentTransaction transaction = fragManager.beginTransaction();

    // Nest the fragment in this one, replacing any that a former view of it left
    transaction.replace(R.id.home_field_heat_map_frag, fieldFrag);
    transaction.commit();

    return view;
  }

  public void addFieldActions(ArrayList<FieldAction> fieldActions){
    // Works only after the child transaction committed in onCreateView has run, since commit is
    // asynchronous and the lookup can return null before that.
    FieldPositionHeatMapFragment fieldFrag = (FieldPositionHeatMapFragment)getChildFragmentManager().findFragmentById(R.id.home_field_heat_map_frag);
    fieldFrag.addFieldActions(fieldActions);
  }

  public void setHeader(String newHeader){
    // view is set in onCreateView, so calling this earlier fails.
    TextView headerTv = (TextView)view.findViewById(R.id.home_header);
    headerTv.setText(newHeader);
  }

}

/*
 * Shows the cue list and confirms deletions before handing them to the host activity. onCreate
 * reads the cues from the fragment arguments. onCreateView wraps them in a CustomActionCueAdapter
 * that reports taps back here, and updateList drops deleted cues from the adapter and redraws. A
 * tap on a cue already marked deleted goes straight to the activity; any other tap first asks for
 * confirmation.
 */
package com.tallelin.smartcoach.fragments.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.CustomActionCue;
import com.tallelin.smartcoach.util.TimeUtil;

import java.util.ArrayList;

public class CustomActionCueListFragment extends Fragment implements CustomActionCueAdapter.CustomActionCueAdapterInterface {

	private ArrayList<CustomActionCue> cues;
	
	View view;
	ListView list;
	CustomActionCueAdapter adapter;
	
    CustomActionCueListFragInterface mCallback;
    
    public interface CustomActionCueListFragInterface {
       void customActionCueDelete(CustomActionCue cue);
    }   	
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// The host activity must implement the interface; otherwise attaching fails with a
        	// ClassCastException naming it.
        	mCallback = (CustomActionCueListFragInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()+" must implement CustomActionCueListFragInterface");
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Arguments must be set before the fragment is added, because they are read without a null
        // check.
        cues = bundle.getParcelableArrayList("com.tallelin.smartcoach.CUSTOM_ACTION_CUES");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	view = inflater.inflate(R.layout.live_custom_action_cue_view, null);
    	list = (ListView) view.findViewById(R.id.custom_action_cue_list);
    	adapter = new CustomActionCueAdapter(getActivity(), cues);
    	list.setAdapter(adapter);
    	adapter.attachInterface(this);
    	
        return view;
    }

    /**
     * Must run after onCreateView, since the adapter and list are only created there.
     */
    public void updateList() {
    	adapter.removeDeleted();
    	list.invalidateViews();
    }
    
	@Override
	public void cueDeleted(final CustomActionCue cue) {
		// Cues already marked deleted go to the activity without the confirmation dialog.
		if (cue.getDeleted()) {
	    	mCallback.customActionCueDelete(cue);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    	
	    	builder.setTitle(R.string.delete_cue_title);
	    	
	    	String actionName;
	    	if (cue.getCustomAction() == null) {
	    	    actionName = "ERROR";
	    	} else {
	    	    actionName = cue.getCustomAction().getName();
	    	}
	    	// The message shows the cue's start and end times, full team name and action name.
	    	// Unlike the list rows, it uses getStartTime and getEndTime rather than the game
	    	// times.
	    	builder.setMessage(getString(R.string.delete_cue_message) + TimeUtil.formatTime(cue.getStartTime()) + " " + TimeUtil.formatTime(cue.getEndTime()) + " " + cue.getTeam().getName() + " " + actionName + "?");
	    	builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
			    	mCallback.customActionCueDelete(cue);
				}
			});
	    	builder.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
			    	dialog.dismiss();
				}
			});
	    	builder.show();
		}
	}

}

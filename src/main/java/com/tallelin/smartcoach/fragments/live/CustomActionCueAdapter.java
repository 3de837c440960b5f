/*
 * Lists custom action cues newest first, each row showing the game start and end times, team and
 * action name. Each row has a button that passes its cue to the attached callback. The constructor
 * drops cues already marked deleted and reverses the order. removeDeleted filters again after cues
 * in the list have changed state.
 */
package com.tallelin.smartcoach.fragments.live;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.CustomActionCue;
import com.tallelin.smartcoach.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;

public class CustomActionCueAdapter extends BaseAdapter {
    private Context mContext;

    CustomActionCueAdapterInterface mCallback;
    
    private ArrayList<CustomActionCue> cues;
    public CustomActionCueAdapter(Context c, ArrayList<CustomActionCue> newCues) {
        mContext = c;
        // filterDeleted builds a new list, so reversing it below leaves the caller's list in its
        // original order. Example: cues [a, b(deleted), c] become [c, a].
        cues = filterDeleted(newCues);
        
        Collections.reverse(cues);
    }

    public int getCount() {
        return cues.size();
    }

    public CustomActionCue getItem(int position) {
        return cues.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	View view = convertView;
    	CustomActionCue cue = getItem(position);

    	if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.live_custom_action_cue_list_preview, null);
        }
        
        TextView startTime = (TextView) view.findViewById(R.id.cue_start_time);
        startTime.setText(TimeUtil.formatTime(cue.getGameStartTime()));
        
        TextView endTime = (TextView) view.findViewById(R.id.cue_end_time);
        endTime.setText(TimeUtil.formatTime(cue.getGameEndTime()));
        
        TextView teamName = (TextView) view.findViewById(R.id.team_name);
        teamName.setText(cue.getTeam().getMiddleAbbreviatedName());
        
        TextView cueName = (TextView) view.findViewById(R.id.cue_name);
        // A cue without an action shows the literal text ERROR instead of failing.
        if (cue.getCustomAction() != null) {
	        cueName.setText(cue.getCustomAction().getName());
        } else {
            cueName.setText("ERROR");        	
        }
        
        ImageButton deleteCue = (ImageButton) view.findViewById(R.id.delete_cue);
        // Deleted cues get an undo icon. They only appear here between being marked and the next
        // removeDeleted, since filtering drops them.
        if (cue.getDeleted()) {
            deleteCue.setImageResource(R.drawable.undo_delete);
        } else {
            deleteCue.setImageResource(R.drawable.action_delete);
        }
        deleteCue.setTag(cue);
        deleteCue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CustomActionCue cue = (CustomActionCue) v.getTag();
				// The callback decides what the tap means from the cue's deleted flag.
				mCallback.cueDeleted(cue);
			}
		});

        return view;
    }

    /**
     * Returns a new list of the cues whose deleted flag is false, in their original order.
     */
    protected ArrayList<CustomActionCue> filterDeleted(ArrayList<CustomActionCue> fullCues) {
    	ArrayList<CustomActionCue> filtered = new ArrayList<CustomActionCue>();
        for (CustomActionCue cue: fullCues) {
            if (!cue.getDeleted()) {
                filtered.add(cue);
            }
        }
        
        return filtered;
    }
    
    public void attachInterface(CustomActionCueListFragment listFragment) {
        try {
        	mCallback = listFragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(listFragment.toString()+" must implement CustomActionCueAdapterInterface");
        }
    }
    
    /**
     * Filtering keeps the current order, which is already newest first.
     */
    public void removeDeleted() {
    	cues = filterDeleted(cues);
    }

    public interface CustomActionCueAdapterInterface {
        public void cueDeleted(CustomActionCue key);
    }
}

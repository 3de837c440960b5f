/*
 * Lists custom actions as rows with a name, a check icon and a background that show whether each
 * row is selected. Selection is kept as row positions, not as actions, and changes only through
 * toggleIndex, selectAll, unselectAll or setSelectedCustomActions; none of them redraws, so the
 * caller invalidates the list afterwards. The action list is held by reference, so reordering it
 * changes which action each selected position stands for.
 */
package com.tallelin.smartcoach.fragments.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.CustomAction;

import java.util.ArrayList;

public class CustomActionAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<CustomAction> customActions;
	/**
	 * Each position appears at most once: toggleIndex adds only when absent, and the bulk setters
	 * rebuild the list from scratch.
	 */
	private ArrayList<Integer> selectedIndexes;
  
	public CustomActionAdapter(Context c, ArrayList<CustomAction> customActions) {
        mContext = c;
        this.customActions = customActions;
        selectedIndexes= new ArrayList<Integer>();
	}

	public int getCount() {
		return this.customActions.size();
	}
	
	public CustomAction getItem(int position) {
		return this.customActions.get(position);
	}
	
	public long getItemId(int position) {
		return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.stats_filter_list_item, null);
        }

        CustomAction customAction = customActions.get(position);
        
		// Set the name of the filter:
		TextView nameTv = (TextView)view.findViewById(R.id.name);
		nameTv.setText(customAction.getName());
		
		ImageView checkBox = (ImageView)view.findViewById(R.id.filter_selected);
		Integer pos = position;
		Boolean selected = selectedIndexes.contains(pos);
		if (selected) {
			checkBox.setBackgroundResource(R.drawable.check_on);
			view.setBackgroundResource(R.drawable.green_gradient);
		}
		else {
			checkBox.setBackgroundResource(R.drawable.check_off);
			view.setBackgroundResource(R.drawable.light_grey_gradient);
		}
        
        return view;
    }
	
	public Boolean toggleIndex(int position) {
		Boolean selected;
		// Boxing matters because remove(Integer) deletes the value rather than the element at that
		// index: removing 3 from [0, 3] leaves [0] instead of throwing.
		Integer pos = position;
		if (selectedIndexes.contains(pos)) {
			selectedIndexes.remove(pos);
			selected = false;
		}
		else {
			selectedIndexes.add(pos);
			selected = true;
		}
		// Returns the state after the change: true after adding, false after removing.
		return selected;
	}
	
	public void selectAll() {
		selectedIndexes = new ArrayList<Integer>();
		for (int i=0; i<this.customActions.size(); i++) {
				selectedIndexes.add(i);
		}
	}
	
	public void unselectAll() {
		selectedIndexes = new ArrayList<Integer>();
	}
	
	public void setSelectedCustomActions(ArrayList<CustomAction> selectedActions) {
		selectedIndexes = new ArrayList<Integer>();
		for (int i = 0; i<customActions.size(); i++) {
			CustomAction testAction = customActions.get(i);
			// Matching uses CustomAction.equals, so equal duplicates in the action list are all
			// selected, and given actions that are not listed have no effect.
			if (selectedActions.contains(testAction)) {
				selectedIndexes.add(i);
			}
		}
	}

}

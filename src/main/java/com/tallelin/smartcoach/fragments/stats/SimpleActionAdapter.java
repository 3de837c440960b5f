/*
 * Lists simple actions as selectable filter rows showing a shortened name, a check icon, a
 * selected-state background and the action's own color swatch. The actions are copied when the
 * adapter is built, and selected rows are tracked as positions in that copy. The add, remove,
 * toggle, select-all, unselect-all and setSelectedEntries methods change only that position list
 * and never redraw, so the owning ListView must be invalidated after each.
 */
package com.tallelin.smartcoach.fragments.stats;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.SimpleAction;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class SimpleActionAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<SimpleAction> simpleActions;
	private ArrayList<Integer> selectedIndexes;
  
	public SimpleActionAdapter(Context c, ArrayList<SimpleAction> newActions) {
        mContext = c;
        // The copy keeps positions stable even if the caller later edits its own list; passing
        // null throws a NullPointerException.
        this.simpleActions = new ArrayList<SimpleAction>(newActions);
        selectedIndexes = new ArrayList<Integer>();
	}

	public int getCount() {
		return this.simpleActions.size();
	}
	
	public Object getItem(int position) {
		return this.simpleActions.get(position);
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
        
        SimpleAction simpleAction = simpleActions.get(position);
        
        // Set the label of the action:
		TextView nameTv = (TextView)view.findViewById(R.id.name);
		// Names longer than 15 characters keep their start and end around three dots: the
		// 16-character name ABCDEFGHIJKLMNOP becomes ABCDEF...KLMNOP.
		nameTv.setText(StringUtils.abbreviateMiddle(simpleAction.getName(), "...", 15));
		
		ImageView checkBox = (ImageView)view.findViewById(R.id.filter_selected);
		Integer pos = position;
		Boolean selected = selectedIndexes.contains(pos);
		if (selected) {
			checkBox.setBackgroundResource(R.drawable.check_on);
			// Selected rows get a flat color and unselected ones a drawable; both branches set the
			// background so a recycled row does not keep the old one.
			view.setBackgroundColor(Color.parseColor("#acce0b"));		
		}
		else {
			checkBox.setBackgroundResource(R.drawable.check_off);
			view.setBackgroundResource(R.drawable.light_grey_gradient);
		}
		
		RelativeLayout colorSwatch = (RelativeLayout)view.findViewById(R.id.color_swatch);
		// The action's color string must be one Color.parseColor accepts, or drawing the row
		// throws.
		colorSwatch.setBackgroundColor(Color.parseColor(simpleAction.getColor()));
        
        return view;
    }

	public void addIndex(int position) {
		Integer pos = position;
		if (!selectedIndexes.contains(pos)) {
			selectedIndexes.add(pos);
		}
	}

	public void removeIndex(int position) {
		Integer pos = position;
		if (selectedIndexes.contains(pos)) {
			selectedIndexes.remove(pos);
		}
	}

	public void setSelectedEntries(ArrayList<SimpleAction> selectedActions) {
		selectedIndexes = new ArrayList<Integer>();
		for (int i = 0; i<simpleActions.size(); i++) {
			SimpleAction testAction = simpleActions.get(i);
			// Matches by SimpleAction.equals; given actions that are not in this adapter have no
			// effect.
			if (selectedActions.contains(testAction)) {
				selectedIndexes.add(i);
			}
		}
	}
	
	public Boolean toggleIndex(int position) {
		Boolean selected;
		Integer pos = position;
		if (selectedIndexes.contains(pos)) {
			selectedIndexes.remove(pos);
			selected = false;
		}
		else {
			selectedIndexes.add(pos);
			selected = true;
		}
		return selected;
	}
	
	public void selectAll() {
		selectedIndexes = new ArrayList<Integer>();
		for (int i=0; i<simpleActions.size(); i++) {
				selectedIndexes.add(i);
		}
	}
	
	public void unselectAll() {
		selectedIndexes = new ArrayList<Integer>();
	}

	

}

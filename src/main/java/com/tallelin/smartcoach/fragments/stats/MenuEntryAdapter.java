/*
 * Lists menu entries as selectable filter rows, each with a shortened label, a check icon, a
 * selected-state background and a color swatch taken from the entry. The entries are copied on
 * construction, and selection is a list of row positions changed by addIndex, removeIndex,
 * toggleIndex, selectAll, unselectAll or setSelectedEntries; rows show a change only after the
 * owning list redraws.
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
import com.tallelin.smartcoach.datatypes.MenuEntry;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class MenuEntryAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<MenuEntry> menu;
	private ArrayList<Integer> selectedIndexes;
  
	public MenuEntryAdapter(Context c, ArrayList<MenuEntry> newMenu) {
        mContext = c;
        // Copying means later edits to the caller's list do not shift rows or selected positions;
        // a null list throws here.
        this.menu = new ArrayList<MenuEntry>(newMenu);
        selectedIndexes = new ArrayList<Integer>();
	}

	public int getCount() {
		return this.menu.size();
	}
	
	public Object getItem(int position) {
		return this.menu.get(position);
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
        
        MenuEntry entry = menu.get(position);
        
        // Set the label of the menu entry:
		TextView nameTv = (TextView)view.findViewById(R.id.name);
		// abbreviateMiddle leaves labels of up to 15 characters unchanged and replaces the middle
		// of longer ones: the 20-character label ABCDEFGHIJKLMNOPQRST becomes ABCDEF...OPQRST,
		// exactly 15 characters.
		nameTv.setText(StringUtils.abbreviateMiddle(entry.getLongLabel(), "...", 15));
		
		ImageView checkBox = (ImageView)view.findViewById(R.id.filter_selected);
		Integer pos = position;
		Boolean selected = selectedIndexes.contains(pos);
		if (selected) {
			checkBox.setBackgroundResource(R.drawable.check_on);
			view.setBackgroundColor(Color.parseColor("#acce0b"));		
		}
		else {
			checkBox.setBackgroundResource(R.drawable.check_off);
			view.setBackgroundResource(R.drawable.light_grey_gradient);
		}
		
		RelativeLayout colorSwatch = (RelativeLayout)view.findViewById(R.id.color_swatch);
		// Color.parseColor throws IllegalArgumentException if the entry's color string is not a
		// format it accepts, such as #RRGGBB.
		colorSwatch.setBackgroundColor(Color.parseColor(entry.getLastActionColor()));
        
        return view;
    }

	public void addIndex(int position) {
		Integer pos = position;
		// The guard keeps each position stored once, so the single remove in removeIndex is enough
		// to clear it.
		if (!selectedIndexes.contains(pos)) {
			selectedIndexes.add(pos);
		}
	}

	public void removeIndex(int position) {
		Integer pos = position;
		if (selectedIndexes.contains(pos)) {
			// Boxed remove deletes the value, not the element at that index: removing 2 from [5,
			// 2] leaves [5].
			selectedIndexes.remove(pos);
		}
	}

	public void setSelectedEntries(ArrayList<MenuEntry> entries) {
		selectedIndexes = new ArrayList<Integer>();
		for (int i = 0; i<menu.size(); i++) {
			MenuEntry testEntry = menu.get(i);
			if (entries.contains(testEntry)) {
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
		for (int i=0; i<menu.size(); i++) {
				selectedIndexes.add(i);
		}
	}
	
	public void unselectAll() {
		selectedIndexes = new ArrayList<Integer>();
	}

	

}

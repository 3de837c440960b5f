/*
 * Draws each menu entry as a tile with a color gradient and two truncated labels, or a flat
 * highlight color for the selected entry. Selection is matched with MenuEntry.equals, and a
 * freshly built MenuEntry serves as the nothing-selected value. Labels shorten as the menu grows.
 * setMenu swaps the list without redrawing, so the grid must be invalidated by the caller.
 */
package com.tallelin.smartcoach.fragments.live;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.MenuEntry;
import com.tallelin.smartcoach.util.ColorUtil;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class SimpleActionAdapter extends BaseAdapter{
	private Context mContext;
	private ArrayList<MenuEntry> menus;
	private MenuEntry selectedEntry;
	
	
	public SimpleActionAdapter(Context c, ArrayList<MenuEntry> menus){
		mContext = c;
		this.menus = menus;
		// An empty MenuEntry stands for no selection in place of null.
		selectedEntry = new MenuEntry();
	}
	
	@Override
	public int getCount() {
		return this.menus.size();
	}

	@Override
	public Object getItem(int position) {
		return this.menus.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0L;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		if(v == null){
	    	LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.action_button, null);
		}
		
		MenuEntry menuEntry = this.menus.get(position);
		
		//check if entry is selected and change color if so
		if(menuEntry.equals(selectedEntry))
			v.setBackgroundColor(Color.parseColor("#95b1e4"));
		else{
			GradientDrawable gd = ColorUtil.getGradientForColor(menuEntry.getColor());
			v.setBackground(gd);
		}
		
		//here we determine a factor for the length of the names
		int factor = menus.size()/16;
		// Below 16 entries the division yields 0, and raising it to 1 keeps the limit divisions
		// below from dividing by zero.
		if(factor == 0){
			factor = 1;
		}
		
		int baseShort = 10;
		int baseLong = 20;
		
		//set the name of the menu entry
		TextView shortName = (TextView)v.findViewById(R.id.action_short_name);

		int shortMaxLen = baseShort/factor;
		// StringUtils.substring clamps an end past the label's length and returns null for a null
		// label, so labels shorter than the limit pass through whole.
		String shortAbbr = StringUtils.substring(menuEntry.getShortLabel(), 0, shortMaxLen);
		shortName.setText(shortAbbr);
		
		shortName.setTextColor(ColorUtil.getTextColorForColor(menuEntry.getColor()));

		
		TextView longName = (TextView)v.findViewById(R.id.action_long_name);
		
		int longMaxLen = baseLong/factor;
		String longAbbr = StringUtils.substring(menuEntry.getLongLabel(), 0, longMaxLen);
		longName.setText(longAbbr);

		
		longName.setTextColor(ColorUtil.getTextColorForColor(menuEntry.getColor()));
		return v;
	}
	
	public void setMenu(ArrayList<MenuEntry> newMenu){
		this.menus = newMenu;
	}
	
	public void selectEntry(MenuEntry entry){
		this.selectedEntry = entry;
	}
	
	public void deselectEntry(){
		this.selectedEntry = new MenuEntry();
	}

}

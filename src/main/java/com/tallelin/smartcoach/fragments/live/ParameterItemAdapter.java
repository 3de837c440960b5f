/*
 * Builds the list rows for one Parameter's items, picking a checkbox, radio button or plain button
 * layout by comparing the parameter's type string with the INCLUSIVE, EXCLUSIVE and SEQUENCE enum
 * names. itemClicked records each tap: it toggles the position in the checked set, appends it to
 * the click history and makes it the current radio choice. getView reads that state back the next
 * time rows are drawn. itemClicked does not request a redraw itself.
 */
package com.tallelin.smartcoach.fragments.live;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.Parameter;
import com.tallelin.smartcoach.datatypes.ParameterItem;

import java.util.ArrayList;

public class ParameterItemAdapter extends BaseAdapter{

	
	private Context mContext;
	private Parameter param;
	/**
	 * -1 means no radio item is chosen, since no row position equals -1.
	 */
	private int currentPosition;
	private ArrayList<Integer> selectedItems;						//some parameters (Like player shots, are inclusive and are checkbox chosen)
	/**
	 * Every tap is appended here, including one that unchecks an item, so a position can appear
	 * more than once; nothing in this class reads it back.
	 */
	private ArrayList<Integer> clickOrder;
	
	public ParameterItemAdapter(Context c, Parameter param){
		mContext = c;
		this.param = param;
		currentPosition = -1;
		selectedItems = new ArrayList<Integer>();
		clickOrder = new ArrayList<Integer>();
		
	}
	
	

	@Override
	public int getCount() {
		return param.getItems().size();
	}

	
	@Override
	public ParameterItem getItem(int position) {
		return param.getItems().get(position);
	}

	
	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids do not tell rows apart.
		return 0L;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ParameterItem item = getItem(position);
		View view = convertView;
		
		LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		//checkbox
		if(param.getType().equals(Parameter.ParameterTypes.INCLUSIVE.name())){											
				// A fresh view is inflated on every call and convertView is ignored, so a recycled
				// row of another layout type is never reused; if the type matches none of the
				// three names, convertView is returned as it came in.
				view = li.inflate(R.layout.parameter_item_checkbox, null);
				CheckBox cb = (CheckBox)view.findViewById(R.id.parameter_item_checkbox);
				cb.setText(item.getName());
				if(selectedItems.contains(position)){
					cb.setChecked(true);
				}
				else{
					cb.setChecked(false);
				}
		}
		//radio buttons
		else if(param.getType().equals(Parameter.ParameterTypes.EXCLUSIVE.name())){
			view = li.inflate(R.layout.parameter_item_radio, null);
			RadioButton rb = (RadioButton)view.findViewById(R.id.parameter_item_radio);
			rb.setText(item.getName());
			if(currentPosition == position){
				rb.setChecked(true);
			}
			else{
				rb.setChecked(false);
			}
		}
		else if(param.getType().equals(Parameter.ParameterTypes.SEQUENCE.name())){
			view = li.inflate(R.layout.parameter_item_button, null);
			Button btn = (Button)view.findViewById(R.id.parameter_item_button);
			btn.setText(item.getName());
		}
		
		
		return view;
	}
	
	/** Executes when an item is clicked
	 * 	toggles an item in selectedItems and saves it to the click order array
	 */
	public void itemClicked(int position){
		// indexOf followed by remove(int) removes by index; remove(position) with an int would
		// drop the element at that index instead of the value, e.g. with [3, 5] and a tap on 5,
		// indexOf gives 1 and the list becomes [3].
		if(selectedItems.contains(position)){
			//index of position item
			int index = selectedItems.indexOf(position);
			selectedItems.remove(index);
		}
		else{
			selectedItems.add(position);
		}
		
		clickOrder.add(position);
		// Set on every tap, even one that unchecks a checkbox item.
		currentPosition = position;
	}

}

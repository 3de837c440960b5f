/*
 * Shows a sorted, multi-select list of menu entries in a ListView and reports each tap to the
 * hosting activity. The entries come from the fragment arguments in onCreate. They are sorted and
 * wrapped in a MenuEntryAdapter in onCreateView, and from then on the adapter holds the selection
 * state. A tap toggles an entry and calls filterSelected or filterUnselected. The public select
 * methods let the activity change the selection in bulk, and they need onCreateView to have run
 * first.
 */
package com.tallelin.smartcoach.fragments.home;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tallelin.smartcoach.LoginActivity;
import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.MenuEntry;
import com.tallelin.smartcoach.fragments.stats.MenuEntryAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class FilterListFragment  extends Fragment {
	
	/**
	 * Set in onAttach; attaching to an activity that does not implement FilterListFragInterface
	 * throws a ClassCastException.
	 */
	FilterListFragInterface mCallback;
	
	private ListView filterList;
	ArrayList<MenuEntry> menu;
	private MenuEntryAdapter entryAdapter;
    View view;
    
    /**
     * Each tap fires one of these, after the row's selection has already been toggled in the
     * adapter.
     */
    public interface FilterListFragInterface {
    	public void filterSelected(MenuEntry entry);
    	public void filterUnselected(MenuEntry entry);
	}
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (FilterListFragInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FilterListFragInterface");
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle bundle = this.getArguments();
        ArrayList<MenuEntry> tempMenu = bundle.getParcelableArrayList(LoginActivity.MENU);
        // Copied into a new list so that the sort in onCreateView reorders this fragment's own
        // list, not the one returned from the arguments.
        menu = new ArrayList<MenuEntry>(tempMenu);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         view = inflater.inflate(R.layout.stats_filter_view, container, false);
         filterList = (ListView) view.findViewById(R.id.filter_list);
         
         // Sorted before the adapter is built, so the positions handed to the click listener index
         // the sorted order.
         Collections.sort(menu, new MenuEntry());
         
         entryAdapter = new MenuEntryAdapter(getActivity(), menu);
         
         
         filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

             @Override
             public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                 MenuEntry entry = (MenuEntry) entryAdapter.getItem(position);
                 
                 // Returns the entry's new state: true means it has just become selected, false
                 // means it has just been unselected.
                 Boolean isSelected = entryAdapter.toggleIndex(position);
                 
                 filterList.invalidateViews(); //update highlighting
                 
                 if (isSelected) {
                	 mCallback.filterSelected(entry);
                 } else
                	 mCallback.filterUnselected(entry);
             }
         });
         
         filterList.setAdapter(entryAdapter);
         
         return view;
    }
    
    /**
     * Selection lives in the adapter, and invalidateViews makes the visible rows redraw with the
     * new highlighting. entryAdapter and filterList are null until onCreateView has run.
     */
    public void selectAllFilters() {
    	entryAdapter.selectAll();
		filterList.invalidateViews(); //update highlighting
    }
    
    public void unselectAllFilters() {
    	entryAdapter.unselectAll();
		filterList.invalidateViews(); //update highlighting
    }

	/**
	 * Replaces the adapter's selection with the given entries; no filterSelected or
	 * filterUnselected callbacks fire for this change.
	 */
	public void selectEntries(ArrayList<MenuEntry> entries) {
		entryAdapter.setSelectedEntries(entries);
		filterList.invalidateViews(); //update highlighting
	}
}

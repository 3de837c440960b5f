/*
 * Shows the actions currently on the stats menu as a multi-select filter list and reports each tap
 * to the host activity through filterSelected or filterUnselected. The list is read from the
 * shared FullDataBundle instance each time the view is created and copied into a
 * SimpleActionAdapter. The public select methods change that adapter's selection and redraw, so
 * they need onCreateView to have run.
 */
package com.tallelin.smartcoach.fragments.stats;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.SimpleAction;

import java.util.ArrayList;

public class SimpleFilterListFragment extends Fragment {
	
	View view;
	private ListView filterList;
	SimpleFilterListFragInterface mCallback;
	private SimpleActionAdapter simpleActionAdapter;

	public interface SimpleFilterListFragInterface {
		public void filterSelected(SimpleAction simpleAction);
		public void filterUnselected(SimpleAction simpleAction);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement SimpleFilterListFragInterface, or attaching throws
			// a ClassCastException.
			mCallback = (SimpleFilterListFragInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement FilterListFragInterface");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.stats_filter_view,
                container, false);
        
        filterList = (ListView)view.findViewById(R.id.filter_list);
        
        // Read on every view creation, so a recreated view reflects the current menu but starts
        // with nothing selected.
        ArrayList<SimpleAction> actionsOnMenu = FullDataBundle.getInstance().getActionsOnMenu();
		
		this.simpleActionAdapter = new SimpleActionAdapter(getActivity(), actionsOnMenu);
		filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SimpleAction simpleAction = (SimpleAction) simpleActionAdapter.getItem(position);	
				// toggleIndex returns the state after the tap, which decides the callback below.
				Boolean isSelected = simpleActionAdapter.toggleIndex(position);
				// Redraws first so the row's check icon and background match before the activity
				// reacts.
				filterList.invalidateViews();
				if (isSelected) {
					mCallback.filterSelected(simpleAction);
				}
				else {
					mCallback.filterUnselected(simpleAction);
				}
			}
		});
		filterList.setAdapter(simpleActionAdapter);
		
		return view;
	}
	
	public void selectAllFilters() {
		simpleActionAdapter.selectAll();
		filterList.invalidateViews();
	}
	
	public void unselectAllFilters() {
		simpleActionAdapter.unselectAll();
		filterList.invalidateViews();
	}
	
	
	public void selectEntries(ArrayList<SimpleAction> selectedActions) {
		simpleActionAdapter.setSelectedEntries(selectedActions);
		filterList.invalidateViews();
	}

}

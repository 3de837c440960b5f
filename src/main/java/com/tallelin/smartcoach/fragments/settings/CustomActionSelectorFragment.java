/*
 * Shows a sorted, multi-select list of custom actions and reports each tap to the host activity as
 * a select or unselect event. The actions come from the fragment arguments in onCreate and are
 * sorted and wrapped in a CustomActionAdapter in onCreateView. The three public select methods
 * change the adapter's selection and redraw the list; they use fields set in onCreateView, so they
 * work only after the view exists.
 */
package com.tallelin.smartcoach.fragments.settings;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tallelin.smartcoach.CustomActionsSettingsActivity;
import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.CustomAction;

import java.util.ArrayList;
import java.util.Collections;

public class CustomActionSelectorFragment extends Fragment {
	
	View view;
	ArrayList<CustomAction> customActions;
	private ListView listView;
	private CustomActionAdapter customAdapter;
	CustomActionSelectorFragInterface mCallback;

	public interface CustomActionSelectorFragInterface {
		public void customActionSelected(CustomAction action);
		public void customActionUnselected(CustomAction action);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement the callback interface; otherwise attaching fails
			// with a ClassCastException naming the activity.
			mCallback = (CustomActionSelectorFragInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement CustomActionSelectorFragInterface");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getArguments();
		// The fragment must be created with arguments holding the action list under this key,
		// since getArguments returns null when none were set.
		this.customActions = bundle.getParcelableArrayList(CustomActionsSettingsActivity.CUSTOM_ACTIONS);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.custom_action_selector_view,
                container, false);
        
        listView = (ListView)view.findViewById(R.id.filter_list);		
        // Sorting in place before building the adapter makes adapter positions follow the sorted
        // order; CustomAction also serves as the Comparator.
        Collections.sort(customActions, new CustomAction());
		customAdapter = new CustomActionAdapter(getActivity(), customActions);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CustomAction customAction = customAdapter.getItem(position);	
				Boolean isSelected = customAdapter.toggleIndex(position);
				// Redraws the visible rows so the check icon shows the new state before the
				// activity is told.
				listView.invalidateViews();
				if (isSelected) {
					mCallback.customActionSelected(customAction);
				}
				else {
					mCallback.customActionUnselected(customAction);
				}
			}
		});
		listView.setAdapter(customAdapter);
		
		return view;
	}
	
	public void selectAllFilters() {
		customAdapter.selectAll();
		listView.invalidateViews();
	}
	
	public void unselectAllFilters() {
		customAdapter.unselectAll();
		listView.invalidateViews();
	}
	
	
	public void selectCustomActions(ArrayList<CustomAction> selectedActions) {
		customAdapter.setSelectedCustomActions(selectedActions);
		listView.invalidateViews();
	}

}

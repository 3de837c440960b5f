/*
 * Hosts the custom action button grid and relays every button event from its CustomActionAdapter
 * to the host activity, which must implement CustomActionFragInterface. onCreate reads the action
 * list and edit-mode flag from the fragment arguments, and onCreateView builds the adapter with
 * them. Afterwards the activity pushes in running actions, new actions, replacement lists and the
 * team side through the public methods. All of these except setCurrentType redraw the grid.
 */
package com.tallelin.smartcoach.fragments.live;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.tallelin.smartcoach.CustomActionsSettingsActivity;
import com.tallelin.smartcoach.LoginActivity;
import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.CustomAction;

import java.util.ArrayList;

public class CustomActionFragment extends Fragment implements CustomActionAdapter.CustomActionAdapterInterface {

	private ArrayList<CustomAction> customActions;
	private Boolean editMode;
	
	CustomActionAdapter customAdapter;
	
	GridView grid;
	View view;
    
    CustomActionFragInterface mCallback;

    public interface CustomActionFragInterface {
       void customActionStateChanged(CustomAction action, Boolean active);
       void customActionsOrderChanged(ArrayList<CustomAction> newOrder);
       void customActionLongClicked(CustomAction action);
       void customActionQuickFireClicked(CustomAction action);
       void customActionAutoOnClicked(CustomAction action, Boolean active);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	mCallback = (CustomActionFragInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()+" must implement CustomActionFragInterface");
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        customActions = bundle.getParcelableArrayList(LoginActivity.CUSTOM_ACTIONS);
        // Edit mode defaults to false when the key is absent.
        editMode = bundle.getBoolean(CustomActionsSettingsActivity.EDIT_MODE, false);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// With attachToRoot false, adding the view to the container is left to the fragment
    	// framework.
    	view = inflater.inflate(R.layout.live_custom_action_view, container, false);
    	grid = (GridView) view.findViewById(R.id.custom_action_grid);
    	customAdapter = new CustomActionAdapter(getActivity(), customActions);
    	// The callback and edit mode are set before the grid gets the adapter, so the first
    	// buttons built already use them.
    	customAdapter.attachInterface(this);
    	customAdapter.setEditMode(editMode);
    	grid.setAdapter(customAdapter);
    	
        return view;
    }
    
	@Override
	public void customActionStateChanged(CustomAction action, Boolean active) {
    	mCallback.customActionStateChanged(action, active);
	}
	
    /**
     * Uses grid and customAdapter from onCreateView, so it must not run before the view exists.
     */
    public void updateInProgressActions(ArrayList<CustomActionAdapter.InProgressAction> actions) {
    	customAdapter.updateInProgressActions(actions);
    	grid.invalidateViews();
    }
    
    public void addNewCustomAction(CustomAction action) {
    	// The adapter appends to its list, and invalidateViews rebuilds the visible buttons so the
    	// new one shows.
    	customAdapter.addNewCustomAction(action);
    	grid.invalidateViews();
    }

    public void setCustomActions(ArrayList<CustomAction> actions) {
    	// The arguments keep the list too, since onCreate reads them each time the fragment is added again.
    	getArguments().putParcelableArrayList(LoginActivity.CUSTOM_ACTIONS, actions);
    	// Before onCreateView there is no adapter yet, so only the arguments are updated, and
    	// onCreate picks the list up from them.
    	if (customAdapter != null) {
        	customAdapter.setCustomActions(actions);
        	grid.invalidateViews();
    	}
    }
    
    public void setCurrentType(String type) {
    	// Does not redraw; the new side only applies to buttons checked afterwards.
    	if (customAdapter != null) {
	    	customAdapter.setCurrentType(type);
    	}
    }
    
    public void refresh() {
    	grid.invalidateViews();
    }
    
	@Override
	public void customActionsOrderChanged(ArrayList<CustomAction> newOrder) {
    	mCallback.customActionsOrderChanged(newOrder);
	}

	@Override
	public void customActionLongClicked(CustomAction action) {
    	mCallback.customActionLongClicked(action);
	}

	@Override
	public void customActionQuickFireClicked(CustomAction action) {
    	mCallback.customActionQuickFireClicked(action);
	}

	@Override
	public void customActionAutoOnClicked(CustomAction action, Boolean active) {
    	mCallback.customActionAutoOnClicked(action, active);
	}
}

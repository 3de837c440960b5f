/*
 * Hosts the list of field actions for a live match and passes taps on it up to the hosting
 * activity. onAttach requires the activity to implement FieldActionListFragmentInterface, onCreate
 * takes the actions from the fragment arguments, and onCreateView builds the adapter and registers
 * this fragment as its callback. updateList reloads the adapter from that same list object, so new
 * actions must be added to it before the call. Deleting asks for confirmation first, while undoing
 * a delete goes straight to the activity.
 */
package com.tallelin.smartcoach.fragments.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.FieldAction;

import java.util.ArrayList;

public class FieldActionListFragment extends Fragment
implements FieldActionAdapter.FieldActionAdapterInterface{

	View view;
	ListView list;
	ArrayList<FieldAction> fieldActions;
	FieldActionAdapter adapter;
	FieldActionListFragmentInterface mCallback;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (FieldActionListFragmentInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement FieldActionListFragmentInterface");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fieldActions = new ArrayList<FieldAction>();
		// The arguments must carry a parcelable list under this key; the empty list created just
		// above is replaced right away.
		this.fieldActions = getArguments().getParcelableArrayList("com.tallelin.smartcoach.FIELD_ACTIONS");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		view = inflater.inflate(R.layout.field_action_list_view, container, false);
		list = (ListView) view.findViewById(R.id.field_action_list);
		adapter = new FieldActionAdapter(getActivity(),fieldActions);
		// Must happen before any row can be tapped, because the adapter forwards taps through this
		// callback.
		adapter.attachInterface(this);
		list.setAdapter(adapter);

		for(FieldAction fieldAction : fieldActions){
			displayFieldAction(fieldAction);
		}
		return view;
	}

	public void displayFieldAction(FieldAction fieldAction){
		adapter.add(fieldAction);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void onSaveInstance(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void updateList(Boolean scrollToBottom) {
		// list is null until onCreateView has run, so calls made before the view exists do
		// nothing.
		if (list != null) {
			adapter.setFieldActions(this.fieldActions);
			list.invalidateViews();
			if (scrollToBottom) {
				// The adapter shows newest actions first, so position 0 is the latest action even
				// though the flag is named for the bottom.
				list.smoothScrollToPosition(0);
			}
		}
	}

	@Override
	public void actionClicked(FieldAction fieldAction) {
		mCallback.actionClicked(fieldAction);
	}

	@Override
	public void actionDeleteClicked(final FieldAction fieldAction) {
		// An action already flagged deleted is passed on without a dialog; otherwise deletion goes
		// through the activity only after OK is pressed.
		if(fieldAction.getDeleted()){
			mCallback.actionLongClicked(fieldAction);
		}
		else{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    builder.setTitle(R.string.delete_action_title);
		    // The message ends with the action's own text so the user can see which entry will be
		    // deleted.
		    builder.setMessage(getString(R.string.delete_action_message)+ fieldAction.toString(getActivity()));
		    builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	mCallback.actionLongClicked(fieldAction);	
		        	}
		        });
		    builder.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		    builder.show();
		}
	}

	public interface FieldActionListFragmentInterface{
		public void actionClicked(FieldAction fieldAction);
		public void actionLongClicked(FieldAction fieldAction);
	}


}

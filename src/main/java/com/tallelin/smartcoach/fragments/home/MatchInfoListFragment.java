/*
 * Shows saved matches in a grid and passes taps and confirmed deletions to the hosting activity.
 * The list comes from the fragment arguments, and the same ArrayList object is given to
 * SavedMatchAdapter, so changes made to it here reach the adapter once it is notified. A tap
 * highlights the cell and reports the match. A long press highlights the cell and asks for
 * confirmation before calling deleteSavedMatch. addMatch, updateMatch and setMatches change the
 * list and refresh the grid; all of them need onCreateView to have run so that the adapter exists.
 */
package com.tallelin.smartcoach.fragments.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.tallelin.smartcoach.LoginActivity;
import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.SavedMatch;

import java.util.ArrayList;

public class MatchInfoListFragment extends Fragment {
	
	/**
	 * Set in onAttach; attaching to an activity that does not implement MatchInfoListFragInterface
	 * throws a ClassCastException.
	 */
	MatchInfoListFragInterface mCallback;

	private ArrayList<SavedMatch> matches;
	
    SavedMatchAdapter savedMatchAdapter;
    GridView grid;
    
    public interface MatchInfoListFragInterface {
    	public void savedMatchClicked(SavedMatch match);
    	public void deleteSavedMatch(SavedMatch match);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (MatchInfoListFragInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MatchInfoListFragInterface");
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle bundle = this.getArguments();
        // Not copied, because this is the same list object the adapter will read.
        matches = bundle.getParcelableArrayList(LoginActivity.MATCH_LIST);
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         View view = inflater.inflate(R.layout.match_info_grid_view, container, false);
         grid = (GridView) view.findViewById(R.id.match_info_grid);
         savedMatchAdapter = new SavedMatchAdapter(getActivity(), matches);
         
         grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

             @Override
             public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                 SavedMatch match = (SavedMatch) savedMatchAdapter.getItem(position);
                 
                 // highlightMatch only records the position; invalidateViews is the call that
                 // redraws the cells with it.
                 savedMatchAdapter.highlightMatch(position);

                 grid.invalidateViews(); //update highlighting
                 
                 mCallback.savedMatchClicked(match);
             }
         });
         
         grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Declared final so the OK button handler can still use it after this method has
				// returned.
				final SavedMatch match = (SavedMatch) savedMatchAdapter.getItem(position);
				
                savedMatchAdapter.highlightMatch(position);
                grid.invalidateViews(); //update highlighting
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.delete_match);

				builder.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
					}
				});
				builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User clicked OK button
						mCallback.deleteSavedMatch(match);
					}
				});

				builder.show();

				// Returning true consumes the long press, so the ordinary click listener does not
				// fire for it as well.
				return true;
			}
        	 
        	 
         });

         grid.setAdapter(savedMatchAdapter);
         
         return view;
    }
    
    public void updateViews() {
    	savedMatchAdapter.notifyDataSetChanged();
    }

	/**
	 * Appends to the shared list, then calls setMatches on the adapter, which also resets its
	 * highlight to -1. Adding a match therefore clears any selection.
	 */
	public void addMatch(SavedMatch match) {
		matches.add(match);
		savedMatchAdapter.setMatches(matches);
		updateViews();
	}

	/**
	 * Finds the entry with the same match uid and replaces it at the same index, so its position
	 * and any highlight stay where they were. The loop returns right after the edit, before
	 * iteration would go on. If no entry has that uid, the match is appended through addMatch.
	 */
	public void updateMatch(SavedMatch match) {
		
		for(SavedMatch testMatch : matches) {
			if (testMatch.getMatchUid().equals(match.getMatchUid())) {
				int index = matches.indexOf(testMatch);
				matches.remove(testMatch);
				matches.add(index, match);
				updateViews();
				return;
			}
		}
		
		addMatch(match);
		
		
	}
	
    /**
     * Gives the new list to both this fragment and the adapter; the adapter resets its highlight
     * as part of the swap.
     */
    public void setMatches(ArrayList<SavedMatch> newMatches) {
		this.matches = newMatches;
		savedMatchAdapter.setMatches(matches);
		updateViews();
	}

	public void clearHighlights() {
		savedMatchAdapter.clearHighlights();
		grid.invalidateViews();
		
	}
	
}

/*
 * Shows menu entries in a grid and forwards taps and long presses to the host activity, which must
 * implement SimpleActionsFragInterface. The menu and glow flag come from the fragment arguments in
 * onCreate, and onCreateView builds the adapter and grid from them. selectEntry implements a
 * two-tap swap: the first tap selects an entry, tapping it again deselects it, and tapping a
 * different one swaps both positions and reports the new order through menuEntriesReordered. The
 * fragment tracks selection with null and the adapter with an empty MenuEntry, and each path
 * updates both.
 */
package com.tallelin.smartcoach.fragments.live;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.MenuEntry;

import java.util.ArrayList;

public class SimpleActionsFragment extends Fragment{

	private ArrayList<MenuEntry> menus;
	GridView grid;
	SimpleActionAdapter actionAdapter;
	View view;
	/**
	 * Unboxed in onCreateView, so it must be set by onCreate first.
	 */
	Boolean showGlowAtStart;
	SimpleActionsFragInterface mCallback;
	/**
	 * null means no entry is waiting to be swapped.
	 */
	MenuEntry selectedEntry;
	
	public interface SimpleActionsFragInterface{
		public void menuEntryClicked(MenuEntry entry);
		public void menuEntryLongClicked(MenuEntry entry);
		public void menuEntriesReordered(ArrayList<MenuEntry> entries);
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		try{
			// Casting here makes a host without the interface fail at attach time instead of on
			// the first tap, with a message naming the activity.
			mCallback = (SimpleActionsFragInterface) activity;
		}
		catch(ClassCastException e){
			throw new ClassCastException(activity.toString() + " must implement SimpleActionsFragInterface");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// getArguments must carry these keys; getBoolean yields false when the glow key is absent.
		menus = bundle.getParcelableArrayList("com.tallelin.smartcoach.MENU");
		showGlowAtStart = bundle.getBoolean("com.tallelin.smartcoach.GLOW_AT_START");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	  
		view = inflater.inflate(R.layout.simple_action_view, container, false);
		
		grid = (GridView) view.findViewById(R.id.simple_action_grid);
		
		actionAdapter = new SimpleActionAdapter(getActivity(), menus);	
		
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The entry is read from the adapter, so it follows any reorder made by setMenu or
				// a swap.
				MenuEntry entry = (MenuEntry) actionAdapter.getItem(position);
				mCallback.menuEntryClicked(entry);
			}

		});

        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                MenuEntry entry = (MenuEntry) actionAdapter.getItem(position);
                mCallback.menuEntryLongClicked(entry);
                // Returning true consumes the long press so the ordinary click listener does not
                // fire as well.
                return true;
            }

        });

		grid.setAdapter(actionAdapter);
		// Needs grid assigned above, as it sets the column count on this.grid.
		changeNumberOfColumns();
	
		if(showGlowAtStart)
			animateGlow();
		
		return view;
	}
	
	/**
	 * Uses the inflated view, so it only works after onCreateView.
	 */
	public void animateGlow(){
		ImageView glow = (ImageView)view.findViewById(R.id.glow);
		// The glow is made visible first so the fade can be seen; the listener hides it again when
		// the set ends.
		showGlow();
		
		// Fade in runs 0 to 300 ms and fade out 300 to 600 ms; AnimationSet(false) lets each keep
		// its own interpolator.
		Animation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(300);
		  
		Animation fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setStartOffset(300);
		fadeOut.setDuration(300);
	    
		AnimationSet fadeInOut = new AnimationSet(false);
		fadeInOut.addAnimation(fadeIn);
		fadeInOut.addAnimation(fadeOut);
		fadeInOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				hideGlow();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
			
		});
		
		glow.setAnimation(fadeInOut);
	}
	
	public void showGlow(){
		((ImageView)view.findViewById(R.id.glow)).setVisibility(View.VISIBLE);
	}
	
	public void hideGlow(){
		((ImageView)view.findViewById(R.id.glow)).setVisibility(View.INVISIBLE);
	}
	
	public void changeNumberOfColumns(){
		
		// Floating division then ceiling, e.g. 12 entries gives 2.4 and 3 columns; an empty menu
		// gives 0.
		double numColumns = menus.size()/5.0; 
		int newNumColumns = (int)Math.ceil(numColumns);
		
		this.grid.setNumColumns(newNumColumns);
		
	}
	
	public void setMenu(ArrayList<MenuEntry> newMenu){
		// A selection the new menu no longer holds is dropped, so no swap looks for it.
		if(selectedEntry != null && !newMenu.contains(selectedEntry)){
			deselectEntry();
		}
		this.menus = newMenu;
		this.actionAdapter.setMenu(newMenu);
		this.changeNumberOfColumns();
		this.grid.invalidateViews();
		
	}

	public void selectEntry(MenuEntry entry){
		// When selectedEntry is null, equals returns false, so the first tap falls through to the
		// next branch.
		if(entry.equals(selectedEntry)){
			deselectEntry();
		}
		else if(selectedEntry == null){
			selectedEntry = entry;
			this.actionAdapter.selectEntry(selectedEntry);
			grid.invalidateViews();
		}
		else{
			//swap the previously selected entry with this one
			int selectedIndex = menus.indexOf(selectedEntry);
			int thisIndex = menus.indexOf(entry);
			
			menus.set(selectedIndex, entry);
			menus.set(thisIndex, selectedEntry);
			
			// Cleared after the swap so the next tap starts a new pair.
			selectedEntry = null;
			actionAdapter.deselectEntry();
			actionAdapter.setMenu(menus);
			grid.invalidateViews();
			
			mCallback.menuEntriesReordered(menus);
		}
	}

	public void deselectEntry(){
		selectedEntry = null;
		actionAdapter.deselectEntry();
		grid.invalidateViews();
	}

}

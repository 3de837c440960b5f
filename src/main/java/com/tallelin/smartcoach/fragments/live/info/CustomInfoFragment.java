/*
 * Builds per-action statistics for home and away from the custom action cues passed in the
 * fragment's arguments, and shows them in a grid through CustomInfoAdapter. onCreateView collects
 * the distinct actions and, for each, counts the cues of each team and sums their durations into a
 * CustomInfo. Live cues can later be folded into the same CustomInfo objects with addCueToInfo;
 * refresh then makes the grid re-bind so the new values show. Both methods use infos and view,
 * which are set only in onCreateView.
 */
package com.tallelin.smartcoach.fragments.live.info;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.CustomAction;
import com.tallelin.smartcoach.datatypes.CustomActionCue;
import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.Team;
import com.tallelin.smartcoach.stats.generator.PredicateLibrary;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.PredicateUtils;

public class CustomInfoFragment extends Fragment {
	
	protected ArrayList<CustomAction> customActions;
	protected ArrayList<CustomActionCue> customActionCues;
	
	RelativeLayout view;
	
	ArrayList<CustomInfo> infos;

	@Override
	public void onCreate(Bundle savedBundle){
		super.onCreate(savedBundle);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
		
		Bundle bundle = getArguments();
		
		this.customActions = new ArrayList<CustomAction>();
		// The arguments must hold this list under this key; a missing bundle or list would throw
		// in the loop below.
		customActionCues = bundle.getParcelableArrayList("com.tallelin.smartcoach.CUSTOM_ACTION_CUES");
		for (CustomActionCue customActionCue : customActionCues) {
			// contains relies on CustomAction equality, so each action gets one row, in the order
			// its first cue appears.
			if (!customActions.contains(customActionCue.getCustomAction())) {
				customActions.add(customActionCue.getCustomAction());
			}
		}
		
		view = (RelativeLayout) inflater.inflate(R.layout.custom_info_grid, container, false);
			
		infos = new ArrayList<CustomInfo>();
		
		for (CustomAction customAction : customActions) {
			
			
			// allPredicate keeps a cue only if it belongs to the match's home team and also refers
			// to this action. The match must already be set in FullDataBundle.
			Collection<CustomActionCue> homeCues = CollectionUtils.select(customActionCues, 
					PredicateUtils.allPredicate(
							new PredicateLibrary.TeamCustomCue(FullDataBundle.getInstance().getMatch().getHomeTeam()), 
							new PredicateLibrary.CustomActionInCue(customAction)));
			Collection<CustomActionCue> awayCues = CollectionUtils.select(customActionCues, 
					PredicateUtils.allPredicate(
							new PredicateLibrary.TeamCustomCue(FullDataBundle.getInstance().getMatch().getAwayTeam()), 
							new PredicateLibrary.CustomActionInCue(customAction)));

			
			CustomInfo customInfo = new CustomInfo(customAction);
			
			customInfo.setHomeTeamCounter(homeCues.size());
			customInfo.setAwayTeamCounter(awayCues.size());
			
			float homeTime = 0;
			// Only positive durations count. For cues spanning 4 to 12, 15 to 20 and 12 to 10, the
			// sum is 8 + 5 = 13, and the third adds nothing.
			for (CustomActionCue homeCue : homeCues) {
				float total = homeCue.getEndTime()-homeCue.getStartTime();
				if (total > 0) {
					homeTime += total;
				}
				
			}
			// The float total is truncated, not rounded, when stored.
			customInfo.setHomeTime((int)homeTime);
			float awayTime = 0;
			for (CustomActionCue awayCue : awayCues) {
				float total = awayCue.getEndTime()-awayCue.getStartTime();
				if (total > 0) {
					awayTime += total;
				}
				
			}
			customInfo.setAwayTime((int)awayTime);
			
			infos.add(customInfo);
			
		}
		
		GridView customGrid = (GridView) view.findViewById(R.id.custom_info_grid);
		// The adapter is given this same infos list, which is why addCueToInfo only has to change
		// its elements.
		CustomInfoAdapter customInfoAdapter = new CustomInfoAdapter(getActivity(), infos);
		customGrid.setAdapter(customInfoAdapter);
			
		return view;
		
	}
	

	
	public void addCueToInfo(CustomActionCue cue) {
		// Cues without an action are ignored. A cue whose action has no row is dropped too, since
		// no CustomInfo is added here.
		if (cue.getCustomAction() != null) {
			for (CustomInfo info : infos) {
				if (info.getCustomAction().equals(cue.getCustomAction())) {
					info.addCue(cue);
				}
			}
		}
	}
    
    public void refresh() {
    	GridView customGrid = (GridView) view.findViewById(R.id.custom_info_grid);
    	// invalidateViews makes the grid redraw its cells and so call getView again with the
    	// current CustomInfo values.
    	customGrid.invalidateViews();
    }
    
    /**
     * Holds one action's counts and times for both teams. The fields start at zero and are filled
     * either by the setters or by addCue.
     */
    protected class CustomInfo {
    	
    	private CustomAction customAction; 
		private int homeTeamCounter;
		private int awayTeamCounter;
		private int homeTime;
		private int awayTime;
		
		public CustomInfo(CustomAction customAction) {
			this.customAction = customAction;
			homeTeamCounter = 0;
			awayTeamCounter = 0;
			homeTime = 0;
			awayTime = 0;
		}
		
		public CustomAction getCustomAction() {
			return customAction;
		}
		public void setCustomAction(CustomAction customAction) {
			this.customAction = customAction;
		}
		public int getHomeTeamCounter() {
			return homeTeamCounter;
		}
		public void setHomeTeamCounter(int homeTeamCounter) {
			this.homeTeamCounter = homeTeamCounter;
		}
		public int getAwayTeamCounter() {
			return awayTeamCounter;
		}
		public void setAwayTeamCounter(int awayTeamCounter) {
			this.awayTeamCounter = awayTeamCounter;
		}

		public int getHomeTime() {
			return homeTime;
		}

		public void setHomeTime(int homeTime) {
			this.homeTime = homeTime;
		}

		public int getAwayTime() {
			return awayTime;
		}

		public void setAwayTime(int awayTime) {
			this.awayTime = awayTime;
		}
		
		public void incrementTeam(Team team) {
			// Any team whose type is not exactly home is counted as away.
			if (team.getType().equals("home")) {
				homeTeamCounter++;
			} else {
				awayTeamCounter++;
			}
		}

		public void addCue(CustomActionCue cue) {
			
			// Increments the count and adds the duration for the same side, since both use the
			// cue's team type.
			incrementTeam(cue.getTeam());
			
			if (cue.getTeam().getType().equals("home")) {
				// As in the initial build, a cue that does not end after its start adds no time.
				homeTime += Math.max(0, cue.getEndTime()-cue.getStartTime());
			} else {
				awayTime += Math.max(0, cue.getEndTime()-cue.getStartTime());
			}
			
		}
		
	}

}

/*
 * Shows match statistics as a table with one row per player and one column per menu entry, each
 * cell counting that player's field actions for the entry. The arguments bundle supplies the menu,
 * the field actions and both teams in onCreate; onCreateView then builds three linked spinners for
 * team, position and player. A team or position choice rebuilds the player spinner through
 * getFilteredPlayers, and each choice is reported to the host activity through
 * StatsTableFragInterface, with null for an "all" option. The host is expected to answer by
 * calling applyFilters, which redraws the table. currentPositions and currentPlayers keep the
 * lists the spinners were built from, so listeners can map a chosen name back to its object.
 */
package com.tallelin.smartcoach.fragments.stats;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.tallelin.smartcoach.LoginActivity;
import com.tallelin.smartcoach.MixPanel;
import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.FieldAction;
import com.tallelin.smartcoach.datatypes.MenuEntry;
import com.tallelin.smartcoach.datatypes.Player;
import com.tallelin.smartcoach.datatypes.Position;
import com.tallelin.smartcoach.datatypes.Team;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StatsTableFragment extends Fragment {
	protected Team homeTeam;
	protected Team awayTeam;
	protected ArrayList<MenuEntry> menu;
	protected ArrayList<FieldAction> fieldActions;
	TableLayout table;
	private String allTeams;
	private String allPositions;
	private String allPlayers;
	View view;
	/**
	 * Set by populatePositionSpinner and populatePlayerSpinner; the listeners and
	 * getFilteredPlayers look up selected names in these lists, so they must match what the
	 * spinners currently show.
	 */
	private ArrayList<Position> currentPositions;
	private ArrayList<Player> currentPlayers;

	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // The host activity must implement StatsTableFragInterface; otherwise attaching fails at
	    // once with a message naming the activity, rather than failing later at the first
	    // selection.
	    try {
	        mCallback = (StatsTableFragInterface) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement StatsTableFragInterface");
	    }
	}
	
	 @Override
     public void onCreate(Bundle savedInstanceState) {
           super.onCreate(savedInstanceState);
           
           // The fragment must be created with arguments carrying all four keys; with no arguments
           // set, getArguments returns null and the first read throws.
           Bundle bundle = this.getArguments();
           menu = bundle.getParcelableArrayList(LoginActivity.MENU);
           fieldActions = bundle.getParcelableArrayList("com.tallelin.smartcoach.FIELD_ACTIONS");
           homeTeam = bundle.getParcelable("com.tallelin.smartcoach.HOME_TEAM");
           awayTeam = bundle.getParcelable("com.tallelin.smartcoach.AWAY_TEAM");
     }
	 
	/**
	 * Implemented by the host activity; a null argument to any method means the matching "all"
	 * option was chosen, i.e. no filter on that level.
	 */
	public interface StatsTableFragInterface {
        public void teamSelected(Team team);
        public void positionSelected(Position position);
        public void playerSelected(Player player);
    }

	// Host activity notified of filter selections
	StatsTableFragInterface mCallback;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	// Inflate the layout for this fragment
        view = inflater.inflate(R.layout.stats_table_view, container, false);
    	//Strings
        
        allTeams = getString(R.string.stats_all_teams);
        allPositions = getString(R.string.stats_all_positions);
        allPlayers = getString(R.string.stats_all_players);
        
        // Kept in a field so applyFilters can redraw it later; applyFilters therefore only works
        // after onCreateView has run.
        table = (TableLayout) view.findViewById(R.id.stats_table);
        
        //Arrays
        ArrayList<Player> bothPlayers = new ArrayList<Player>(this.homeTeam.getPlayers());
		bothPlayers.addAll(this.awayTeam.getPlayers());
		
		//Populate Team Spinner
        populateTeamSpiner();
        
        //Populate Position Spinner
        ArrayList<Position> positions = new ArrayList<Position>();
        ArrayList<Player> players = new ArrayList<Player>();
        
        // Positions are collected once each by id, home team first. A player with no position
        // makes containsPosition return false, so null can enter the list, more than once;
        // populatePositionSpinner skips those nulls.
        for (Player player : this.homeTeam.getPlayers()) {
    		if (this.containsPosition(positions, player.getPosition()) == false) {
    			positions.add( player.getPosition()  );
    		}
    		players.add(player);
    	}
		
		for (Player player : this.awayTeam.getPlayers()) {
        	if (this.containsPosition(positions, player.getPosition()) == false) {
        		positions.add(player.getPosition());
			}
        	players.add(player);
		}
		
		populatePositionSpinner(positions);
		//Populate Player Spinner
		populatePlayerSpinner(players);
		
        return view;
    }
    
    /**
     * Compares by getPositionId rather than by object, so two Position objects with the same id
     * count as one; a null positionToCheck always gives false.
     */
    protected Boolean containsPosition(ArrayList<Position> positions, Position positionToCheck) {
    	if (positionToCheck != null) {
	    	for (Position position : positions) {
				if (position.getPositionId() == positionToCheck.getPositionId()) {
					return true;
				}
			}
    	}
    	
    	return false;
    }
    
    /**
     * Entries are the "all" label, then the home name, then the away name, in that order.
     */
    protected void populateTeamSpiner() {
    	Spinner teamSpinner = (Spinner) this.view.findViewById(R.id.team_spiner);
        
        //Team Options
        List<String> teamNames = new ArrayList<String>();
        
        //Populate the Team Names List
        teamNames.add(allTeams);
        teamNames.add(this.homeTeam.getName());
        teamNames.add(this.awayTeam.getName());

        //Create Adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity(), R.layout.edit_player_custom_spinner, teamNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        //Assign Adapter
        teamSpinner.setAdapter(adapter);
        
        //Listener
        teamSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View theView, int pos, long id) {
            	
            	// The three checks are independent, not else-if: if both teams share a name,
            	// selecting it fires teamSelected twice, home then away, and the host keeps
            	// whichever it applies last.
            	String selectedTeam = (String) parent.getItemAtPosition(pos);
            	
            	if (selectedTeam.equals(allTeams)) {
            		mCallback.teamSelected(null);
                }
            	if (selectedTeam.equals(homeTeam.getName())) {
            		mCallback.teamSelected(homeTeam);
            		//Mixpanel
            		MixPanel mixpanel = MixPanel.getInstance(getActivity());
            		mixpanel.track("VOL.Match.Stats.Filter.Team");
                }
            	if (selectedTeam.equals(awayTeam.getName())) {
            		mCallback.teamSelected(awayTeam);
            		//Mixpanel
            		MixPanel mixpanel = MixPanel.getInstance(getActivity());
            		mixpanel.track("VOL.Match.Stats.Filter.Team");
            	}
            	
            	//Calculate Filtered Arrays
            	Spinner positionSpinner = (Spinner) view.findViewById(R.id.position_spiner);
            	String selectedPosition = (String) positionSpinner.getSelectedItem();
            	
            	ArrayList<Player> filteredPlayers = getFilteredPlayers(selectedTeam, selectedPosition);
            	
            	populatePlayerSpinner(filteredPlayers);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
              // Do nothing.
            }

          });
    }
    
    protected void populatePositionSpinner(ArrayList<Position> positions) {
    	//Persist for later
    	currentPositions = positions;
    	
    	Spinner positionSpinner = (Spinner) this.view.findViewById(R.id.position_spiner);
        
        //Position Options
        List<String> positionNames = new ArrayList<String>();
        
        //Populate the Position Names List
        positionNames.add(allPositions);
        
        for (Position position : positions) {
        	if (position != null) {
        		positionNames.add(position.getName());
        	}
		}
        
        //Create Adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity(), R.layout.edit_player_custom_spinner, positionNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        //Assign Adapter
        positionSpinner.setAdapter(adapter);
        
        //Listener
        positionSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View theView, int pos, long id) {
            	
            	String selectedPosition = (String) parent.getItemAtPosition(pos);
            	
            	//Filter select a specific position
            	if (selectedPosition.equals(allPositions)) {
            		mCallback.positionSelected(null);
                }
            	
            	// Looks the chosen name up among currentPositions with no break, so positions
            	// sharing a name each fire positionSpinner callbacks and analytics events.
            	for (Position position : currentPositions) {
            		if (position != null && position.getName().equals(selectedPosition)) {
            			mCallback.positionSelected(position);
            			//Mixpanel
                		MixPanel mixpanel = MixPanel.getInstance(getActivity());
                		mixpanel.track("VOL.Match.Stats.Filter.Position");
            		}
				}
            	
            	//Calculate filtered players
            	Spinner teamSpinner = (Spinner) view.findViewById(R.id.team_spiner);
            	// Reads the team spinner's current choice so the new position is combined with it,
            	// mirroring the team listener.
            	String selectedTeam = (String) teamSpinner.getSelectedItem();
            	
            	ArrayList<Player> filteredPlayers = getFilteredPlayers(selectedTeam, selectedPosition);
            	
            	populatePlayerSpinner(filteredPlayers);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
              // Do nothing.
            }

          });
    }
    
    /**
     * Filters by team first, then by position. A team string matching no option leaves the result
     * empty. Example: home team with players at positions 3, 3 and 5, position 3 selected: team
     * step yields all three, position step keeps the two at 3.
     */
    protected ArrayList<Player> getFilteredPlayers(String selectedTeam, String selectedPosition) {
    	
    	ArrayList<Player> resultPlayers = new ArrayList<Player>();
    	
    	//Populate with all
		if (selectedTeam.equals(allTeams)) {
			resultPlayers = new ArrayList<Player>(this.homeTeam.getPlayers());
			resultPlayers.addAll(this.awayTeam.getPlayers());
		}
		//Filter for home
		if (selectedTeam.equals(this.homeTeam.getName())) {
			resultPlayers = this.homeTeam.getPlayers();
		}

		//Filter for away
		if (selectedTeam.equals(this.awayTeam.getName())) {
			resultPlayers = this.awayTeam.getPlayers();
		}
		
		ArrayList<Player> positionFilteredPlayers;
		
		//Filter by position
		if (selectedPosition.equals(allPositions)) {
			positionFilteredPlayers = resultPlayers;
		} else {
			//This is to get the selected position
			Position matchingPosition = new Position();
			for (Position testPosition : this.currentPositions) {
				if (testPosition != null && testPosition.getName().equals(selectedPosition)) {
					matchingPosition = testPosition;
				}
			}
			
			ArrayList<Player> filteredPlayers = new ArrayList<Player>();
			for (Player player : resultPlayers) {
				// Players without a position never pass a specific position filter; they only
				// appear under the "all" option.
				if (player.getPosition() != null && player.getPosition().getPositionId() == matchingPosition.getPositionId()) {
					filteredPlayers.add(player);
				}
			}
			
			positionFilteredPlayers = filteredPlayers;
		}
		
		return positionFilteredPlayers;
    }
    
    protected void populatePlayerSpinner(ArrayList<Player> players) {
    	//Persist for later
    	currentPlayers = players;

    	Spinner playerSpinner = (Spinner) this.view.findViewById(R.id.player_spiner);
        
        //Player Options
        List<String> playerNames = new ArrayList<String>();
        
        //Populate the Player Names List
        for (Player player : players) {
    		playerNames.add(player.getFullName());
    	}
        
        //Sort List by last name
        Comparator<String> lastNameComparator = new Comparator<String>() {
		   	@Override
		   	public int compare(String o1, String o2) {
		   		String[] split1 = o1.split(" ");
		   		String last1 = "";
		   		if (split1.length > 0) {
		   			 last1 = split1[split1.length-1];
		   		}
		   		String[] split2 = o2.split(" ");
		   		String last2 = "";
		   		if (split2.length > 0) {
		   			 last2 = split2[split2.length-1];
		   		}

		       	return last1.compareTo(last2);
		   }
		};

        // Collections.sort is stable, so players sharing a last name keep the order they had in
        // the list passed in.
        Collections.sort(playerNames,lastNameComparator);
        
        //Add All Players
        playerNames.add(0,allPlayers);
        
        //Create Adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity(), R.layout.edit_player_custom_spinner, playerNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        //Assign Adapter
        playerSpinner.setAdapter(adapter);
        
        //Listener
        playerSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View theView, int pos, long id) {
            	
            	String selectedPlayer = (String) parent.getItemAtPosition(pos);
            	
            	//Filter for all players
            	if (selectedPlayer.equals(allPlayers)) {
            		mCallback.playerSelected(null);
                }
            	
            	// Matches by full name with no break, so players with identical full names each
            	// trigger playerSelected in list order.
            	for (Player player : currentPlayers) {
            		if (player.getFullName().equals(selectedPlayer)) {
            			mCallback.playerSelected(player);
            			//Mixpanel
                		MixPanel mixpanel = MixPanel.getInstance(getActivity());
                		mixpanel.track("VOL.Match.Stats.Filter.Players");
            		}
				}
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
              // Do nothing.
            }

          });
    }
    
    /**
     * Entry point for the host after it has combined the reported filters; the drawing uses the
     * menu from the arguments and the table from onCreateView.
     */
    public void applyFilters(ArrayList<Player> players) {
    	drawTable(table, menu, players);
    }
    
	protected void drawTable(TableLayout table, ArrayList<MenuEntry> menu, ArrayList<Player> players) {
		
		Toast.makeText(this.getActivity(), "DRAWING TABLE WARNING", Toast.LENGTH_SHORT).show();
    	
    	// Clearing first makes each call a full rebuild, so repeated filtering never stacks old
    	// rows under new ones.
    	table.removeAllViews();
    	
    	//Header row: name column followed by one column per menu entry
    	TableRow header = new TableRow(this.getActivity());
    	TextView nameHeader = new TextView(this.getActivity());
    	nameHeader.setText(R.string.stats_name_header);
    	nameHeader.setPadding(5, 10, 5, 10);
    	nameHeader.setBackgroundResource(R.drawable.grey_gradient);
    	nameHeader.setTypeface(null, Typeface.BOLD);
    	header.addView(nameHeader);
    	
    	for (MenuEntry entry : menu) {
    		TextView entryHeader = new TextView(this.getActivity());
        	entryHeader.setText(entry.getShortLabel());
        	
        	entryHeader.setBackgroundResource(R.drawable.grey_gradient);
        	entryHeader.setPadding(5, 10, 5, 10);
        	entryHeader.setTypeface(null, Typeface.BOLD);
        	entryHeader.setGravity(Gravity.CENTER);
        	
        	header.addView(entryHeader);
		}
    	
    	table.addView(header);
    	
    	// Alternates row backgrounds starting with odd: the first player gets odd_cell, the second
    	// even_cell, the third odd_cell again.
    	Boolean odd = true;
    	//Creates the rows for players
    	for (Player player : players) {
    		
    		int background;
    		if (odd) {
    			background = R.drawable.odd_cell;
    			odd = false;
    		} else {
    			background = R.drawable.even_cell;
    			odd = true;
    		}
    		
    		TableRow playerRow = new TableRow(this.getActivity());
    		TextView playerName = new TextView(this.getActivity());
    		playerName.setText(player.getNumber()+". "+player.getLastName());

    		playerName.setBackgroundResource(background);
    		playerName.setPadding(5, 5, 5, 5);
    		playerName.setTypeface(null, Typeface.BOLD);
    		playerRow.addView(playerName);
    		
    		//One cell per menu entry with the player's total
    		for (MenuEntry entry : menu) {
    			TextView playerEntry = new TextView(this.getActivity());
    			playerEntry.setBackgroundResource(background);
    			playerEntry.setPadding(5, 5, 5, 5);
    			
    			playerEntry.setGravity(Gravity.CENTER);
    			
    			//This is the heavy work load
    			int total = this.getTotalForPlayerByEntry(player, entry);
    			
    			// A zero count shows as "-" so empty cells stand out from real totals.
    			if (total == 0) {
    				playerEntry.setText("-");
    			} else {
    				playerEntry.setText(""+total);
    			}
    			
    			//Add to row
    			playerRow.addView(playerEntry);
    		}
    		
    		table.addView(playerRow);
    	}
    	
	}
	
	/**
	 * Counts actions whose entry and starting player both match by equals(), so the result depends
	 * on how MenuEntry and Player define equality; an empty action list gives 0.
	 */
	protected int getTotalForPlayerByEntry(Player player, MenuEntry entry) {
		int total = 0;
		for (FieldAction fieldAction : this.fieldActions) {
			if (entry.equals(fieldAction.getEntry()) && player.equals(fieldAction.getStartingPlayer()) ) {
				total++;
			}
		}
		return total;
	}
}

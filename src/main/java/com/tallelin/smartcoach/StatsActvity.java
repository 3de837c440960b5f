/*
 * Shows the statistics for a match: onCreate reads the menu and field actions from the
 * FullDataBundle singleton and both teams from intent extras, then attaches four fragments (filter
 * list, field, table, timeline) in one transaction. The activity is the hub those fragments call
 * back into, and the fragment fields are only set in onCreate. It keeps the filter state in four
 * lists (action filters, teams, positions, players) and two mode strings. Each callback updates
 * one piece of that state and pushes the recomputed filters out. Action filters go to the field
 * and timeline; team, position and player choices go through applyFilters to the table as well. An
 * action clicked in the timeline or the field is highlighted in both.
 */
package com.tallelin.smartcoach;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.tallelin.smartcoach.datatypes.FieldAction;
import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.MenuEntry;
import com.tallelin.smartcoach.datatypes.Player;
import com.tallelin.smartcoach.datatypes.Position;
import com.tallelin.smartcoach.datatypes.SimpleAction;
import com.tallelin.smartcoach.datatypes.Team;
import com.tallelin.smartcoach.fragments.stats.SimpleFilterListFragment;
import com.tallelin.smartcoach.fragments.stats.StatsFieldFragment;
import com.tallelin.smartcoach.fragments.stats.StatsTableFragment;
import com.tallelin.smartcoach.fragments.stats.TimelineFragment;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class StatsActvity extends Activity implements SimpleFilterListFragment.SimpleFilterListFragInterface,
		TimelineFragment.TimelineFragInterface, StatsFieldFragment.StatsFieldFragInterface,
		StatsTableFragment.StatsTableFragInterface {

	/**
	 * Keys for the intent extras read in onCreate and for the fragment argument bundles. The MODE_
	 * strings are values handed to the field fragment and compared with equals in the toggles.
	 */
	public final static String AWAY_TEAM = "com.tallelin.smartcoach.AWAY_TEAM";
	public final static String HOME_TEAM = "com.tallelin.smartcoach.HOME_TEAM";
	public final static String FIELD_ACTIONS = "com.tallelin.smartcoach.FIELD_ACTIONS";
	public final static String LAYOUT_IS_FIELD = "com.tallelin.smartcoach.LAYOUT_IS_FIELD";
	public final static String MODE_HEATMAP = "com.tallelin.smartcoach.MODE_HEATMAP";
	public final static String MODE_CIRCLE = "com.tallelin.smartcoach.MODE_CIRCLE";
	public final static String MODE_GROUP = "com.tallelin.smartcoach.MODE_GROUP";
	public final static String MODE_UNGROUP = "com.tallelin.smartcoach.MODE_UNGROUP";

	/**
	 * This is the menu from the singleton, and the same reference is put into the filter list,
	 * field and table arguments.
	 */
	protected ArrayList<MenuEntry> menu;
	protected Team homeTeam;
	protected Team awayTeam;
	/**
	 * One list is handed to the field, table and timeline, and getTotalForPlayerByEntry counts
	 * over it.
	 */
	protected ArrayList<FieldAction> fieldActions;
	protected SimpleFilterListFragment filterListFrag;
	protected TimelineFragment timelineFrag;
	protected StatsFieldFragment fieldFrag;
	protected StatsTableFragment tableFrag;

	/**
	 * selectedTeams starts empty, so until teamSelected or playerSelected is called,
	 * getFilteredPlayers returns an empty list.
	 */
	protected ArrayList<SimpleAction> simpleActionFilters;
	protected ArrayList<Team> selectedTeams;
	protected ArrayList<Position> selectedPositions;
	protected ArrayList<Player> selectedPlayers;
	/**
	 * Defaults are circles and grouped; toggleHeatmap and toggleGrouping flip them and pass the
	 * new value to the field fragment.
	 */
	protected String heatMapMode = MODE_CIRCLE;
	protected String groupingMode = MODE_GROUP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.stats_view);

		Intent intent = getIntent();
		this.menu = FullDataBundle.getInstance().getUserDefinedMenu();
		// The caller must put both teams in the intent; a missing extra leaves the field null.
		this.homeTeam = intent.getParcelableExtra(HOME_TEAM);
		this.awayTeam = intent.getParcelableExtra(AWAY_TEAM);
		// Field actions come from the singleton's current match, not from the intent.
		this.fieldActions = FullDataBundle.getInstance().getMatch().getFieldActions();
		this.simpleActionFilters = new ArrayList<SimpleAction>();
		this.selectedTeams = new ArrayList<Team>();
		this.selectedPositions = new ArrayList<Position>();
		this.selectedPlayers = new ArrayList<Player>();

		// Create fragments
		FragmentManager fragManager = this.getFragmentManager();
		// All four fragments go in one transaction so they are attached together; the field, table
		// and timeline receive the same fieldActions list. Each replaces whatever its container holds,
		// so after a recreation the panes the framework restored give way to these.
		FragmentTransaction transaction = fragManager.beginTransaction();

		// filter list
		this.filterListFrag = new SimpleFilterListFragment();
		Bundle filterListBundle = new Bundle();
		filterListBundle.putParcelableArrayList(LoginActivity.MENU, menu);
		this.filterListFrag.setArguments(filterListBundle);
		transaction.replace(R.id.stats_filter_list, this.filterListFrag);

		// field
		this.fieldFrag = new StatsFieldFragment();
		Bundle fieldBundle = new Bundle();
		fieldBundle.putParcelableArrayList(FIELD_ACTIONS, this.fieldActions);
		fieldBundle.putParcelableArrayList(LoginActivity.MENU, this.menu);
		// true here; debug swaps in a field fragment built with false.
		fieldBundle.putBoolean(LAYOUT_IS_FIELD, true);
		this.fieldFrag.setArguments(fieldBundle);
		transaction.replace(R.id.stats_field_zone, this.fieldFrag);

		// table
		this.tableFrag = new StatsTableFragment();
		Bundle tableBundle = new Bundle();
		tableBundle.putParcelableArrayList(LoginActivity.MENU, this.menu);
		tableBundle.putParcelableArrayList(FIELD_ACTIONS, this.fieldActions);
		tableBundle.putParcelable(HOME_TEAM, this.homeTeam);
		tableBundle.putParcelable(AWAY_TEAM, this.awayTeam);
		this.tableFrag.setArguments(tableBundle);
		transaction.replace(R.id.stats_table_zone, this.tableFrag);

		// timeline
		this.timelineFrag = new TimelineFragment();
		Bundle timelineBundle = new Bundle();
		timelineBundle.putParcelable(HOME_TEAM, this.homeTeam);
		timelineBundle.putParcelable(AWAY_TEAM, this.awayTeam);
		timelineBundle.putParcelableArrayList(FIELD_ACTIONS, this.fieldActions);
		this.timelineFrag.setArguments(timelineBundle);
		transaction.replace(R.id.stats_timeline_zone, this.timelineFrag);

		// commit schedules the transaction rather than running it, so the fragments are attached
		// after onCreate returns.
		transaction.commit();

		// Records an analytics event each time this screen is created.
		MixPanel.getInstance(getApplicationContext()).track("VOL.Match.Stats.View");

		// Adding actionBar back button
		ActionBar actionBar = this.getActionBar();
		// The up arrow is routed to onBackPressed by onOptionsItemSelected.
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so this adds no items to the options menu;
		// switching screens goes through the popup in showMenu.
		return true;
	}

	/**
	 * Every item, including the home/up arrow, is treated as back.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		onBackPressed();
		return true;
	}

	public void showLive(MenuItem item) {
		Intent intent = new Intent(getApplicationContext(), LiveActivity.class);

		// REORDER_TO_FRONT brings an existing instance of the target activity forward instead of
		// starting a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		startActivity(intent);
	}

	public void showTactical(MenuItem item) {
		Intent intent = new Intent(this, TacticalActivity.class);

		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		startActivity(intent);
	}

	/**
	 * Choosing the stats entry while already on this screen does nothing.
	 */
	public void showStats(MenuItem item) {

	}

	public void showMenu(View view) {
		// The popup is inflated anew on each call and anchored to the clicked view.
		PopupMenu popUp = new PopupMenu(this, view);
		MenuInflater inflater = popUp.getMenuInflater();
		inflater.inflate(R.menu.switch_activty_menu, popUp.getMenu());

		popUp.show();
	}

	// //////////////////////////////////////
	// Handling the actions filter panel //
	// //////////////////////////////////////

	@Override
	public void filterSelected(SimpleAction simpleAction) {
		// No duplicate check: if the same action arrives twice it is kept twice, and
		// filterUnselected's remove drops only the first equal occurrence.
		this.simpleActionFilters.add(simpleAction);

		// Apply filter on timeline and field
		this.fieldFrag.applyFilters(this.simpleActionFilters, this.getFilteredPlayers(), this.selectedTeams);
		this.timelineFrag.applyFilters(this.simpleActionFilters, this.getFilteredPlayers(), this.selectedTeams);
	}

	@Override
	public void filterUnselected(SimpleAction simpleAction) {
		this.simpleActionFilters.remove(simpleAction);

		// Apply filter on timeline and field
		this.fieldFrag.applyFilters(this.simpleActionFilters, this.getFilteredPlayers(), this.selectedTeams);
		this.timelineFrag.applyFilters(this.simpleActionFilters, this.getFilteredPlayers(), this.selectedTeams);
	}

	public void selectAllFilters(View v) {
		// select all the checkboxes
		this.filterListFrag.selectAllFilters();

		// add all the actions
		this.simpleActionFilters = FullDataBundle.getInstance().getActionsOnMenu();

		// Refresh timeline and field
		this.fieldFrag.applyFilters(this.simpleActionFilters, this.getFilteredPlayers(), this.selectedTeams);
		this.timelineFrag.applyFilters(this.simpleActionFilters, this.getFilteredPlayers(), this.selectedTeams);
	}

	public void unselectAllFilters(View v) {
		// unselect all the checkboxes
		this.filterListFrag.unselectAllFilters();

		// remove all the actions
		this.simpleActionFilters = new ArrayList<SimpleAction>();

		// Refresh timeline and field
		this.fieldFrag.applyFilters(this.simpleActionFilters, this.getFilteredPlayers(), this.selectedTeams);
		this.timelineFrag.applyFilters(this.simpleActionFilters, this.getFilteredPlayers(), this.selectedTeams);
	}

	// //////////////////////////////////////
	// Listening to the timeline / Field //
	// //////////////////////////////////////

	@Override
	public void timelineFieldActionClicked(FieldAction fieldAction) {
		// Both click callbacks highlight in both fragments, so the fragment that raised the click
		// is also told to highlight.
		this.timelineFrag.highlightAction(fieldAction);
		this.fieldFrag.highlightAction(fieldAction);
	}

	@Override
	public void statsFieldActionClicked(FieldAction fieldAction) {
		this.timelineFrag.highlightAction(fieldAction);
		this.fieldFrag.highlightAction(fieldAction);
	}

	// ///////////////////////////////////////
	// Listening to the player list clicks //
	// ///////////////////////////////////////

	@Override
	public void teamSelected(Team team) {
		// A new list each time, so at most one team or both: null means both teams, from the
		// all-teams choice.
		this.selectedTeams = new ArrayList<Team>();
		if (team == null) {
			this.selectedTeams.add(this.homeTeam);
			this.selectedTeams.add(this.awayTeam);
		} else {
			this.selectedTeams.add(team);
		}
		this.applyFilters();
	}

	@Override
	public void positionSelected(Position position) {
		// Holds at most one position; null clears the position filter.
		this.selectedPositions = new ArrayList<Position>();
		if (position != null) {
			this.selectedPositions.add(position);
		}
		this.applyFilters();
	}

	@Override
	public void playerSelected(Player player) {
		// A selected player overrides the team and position filters in getFilteredPlayers; null
		// clears it, so team and position apply again.
		this.selectedPlayers = new ArrayList<Player>();
		if (player != null) {
			this.selectedPlayers.add(player);
		}
		this.applyFilters();
	}

	// /////////////////////
	// Internal methods //
	// /////////////////////

	protected ArrayList<Player> getFilteredPlayers() {
		// Precedence: a non-empty selectedPlayers is returned as is (the field itself, not a
		// copy). Otherwise it takes every player of the selected teams, keeping only those whose
		// position id matches when positions are set. Example: both teams selected with 12 players
		// each and one position chosen, where three players per side share its id, gives those 6
		// players in home-then-away order.
		ArrayList<Player> selectedPlayers;

		if (this.selectedPlayers.size() > 0) {
			selectedPlayers = this.selectedPlayers;
		} else {
			ArrayList<Player> selectedTeamPlayers = new ArrayList<Player>();

			for (Team team : this.selectedTeams) {
				for (Player player : team.getPlayers()) {
					selectedTeamPlayers.add(player);
				}
			}

			if (this.selectedPositions.size() > 0) {
				selectedPlayers = new ArrayList<Player>();
				for (Player player : selectedTeamPlayers) {
					if (this.containsPosition(this.selectedPositions, player.getPosition())) {
						selectedPlayers.add(player);
					}
				}
			} else {
				selectedPlayers = selectedTeamPlayers;
			}
		}

		return selectedPlayers;
	}

	protected void applyFilters() {
		// The filtered player list is recomputed for each of the three fragments; all three see
		// the same state.
		this.tableFrag.applyFilters(this.getFilteredPlayers());
		this.fieldFrag.applyFilters(this.simpleActionFilters, this.getFilteredPlayers(), this.selectedTeams);
		this.timelineFrag.applyFilters(this.simpleActionFilters, this.getFilteredPlayers(), this.selectedTeams);
	}

	protected Boolean containsPosition(ArrayList<Position> positions, Position positionToCheck) {
		// Linear scan matching on getPositionId; an empty positions list gives false.
		Boolean found = false;
		for (Position position : positions) {
			if (position.getPositionId() == positionToCheck.getPositionId()) {
				found = true;
				break;
			}
		}

		return found;
	}

	// /////////////////////////////
	// Listening to toggle clicks //
	// /////////////////////////////

	public void toggleHeatmap(View v) {
		ImageButton toggleBtn = (ImageButton) this.findViewById(R.id.toggle_heatmap);
		// In MODE_CIRCLE the button shows stats_tool_heatmap, and in MODE_HEATMAP it shows
		// stats_tool_empty.
		if (this.heatMapMode.equals(StatsActvity.MODE_HEATMAP)) {
			this.heatMapMode = StatsActvity.MODE_CIRCLE;
			toggleBtn.setImageResource(R.drawable.stats_tool_heatmap);
		} else {
			this.heatMapMode = StatsActvity.MODE_HEATMAP;
			toggleBtn.setImageResource(R.drawable.stats_tool_empty);
		}
		this.fieldFrag.setHeatMapMode(this.heatMapMode);
	}

	public void toggleGrouping(View v) {
		ImageButton toggleBtn = (ImageButton) this.findViewById(R.id.toggle_grouping);
		// In MODE_UNGROUP the button shows stats_tool_group, and in MODE_GROUP it shows
		// stats_tool_ungroup.
		if (this.groupingMode.equals(StatsActvity.MODE_GROUP)) {
			this.groupingMode = StatsActvity.MODE_UNGROUP;
			toggleBtn.setImageResource(R.drawable.stats_tool_group);
		} else {
			this.groupingMode = StatsActvity.MODE_GROUP;
			toggleBtn.setImageResource(R.drawable.stats_tool_ungroup);
		}
		this.fieldFrag.setGroupingMode(this.groupingMode);
	}

	// /////////////////////////////////
	// Stats view and debug methods //
	// /////////////////////////////////

	public void debug(View v) {
		// Replaces the field fragment with one built with LAYOUT_IS_FIELD false. The new fragment
		// gets only the actions and menu: current filters and modes reach it only with the next
		// change.
		FragmentTransaction transaction = this.getFragmentManager().beginTransaction();

		// field
		this.fieldFrag = new StatsFieldFragment();
		Bundle fieldBundle = new Bundle();
		fieldBundle.putParcelableArrayList(FIELD_ACTIONS, this.fieldActions);
		fieldBundle.putParcelableArrayList(LoginActivity.MENU, this.menu);
		fieldBundle.putBoolean(LAYOUT_IS_FIELD, false);
		this.fieldFrag.setArguments(fieldBundle);
		transaction.replace(R.id.stats_field_zone, this.fieldFrag);

		transaction.commit();

		// Runs the replace now, so fieldFrag is attached before this method returns and before
		// later callbacks use it.
		this.getFragmentManager().executePendingTransactions();
	}

	public void showStatsTable(View v) {
		// Dialog to show the table
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = this.getLayoutInflater();
		// The table lives in a layout inflated for the dialog, so drawTable never touches the
		// screen's stats_table_zone.
		View tableView = inflater.inflate(R.layout.stats_debug_view, null);
		TableLayout table = (TableLayout) tableView.findViewById(R.id.stats_table);
		builder.setView(tableView);

		// Button to dismiss it
		builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing but close the dialog
				dialog.dismiss();
			}
		});

		// Show the dialog
		Dialog dia = builder.create();
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// The dialog's own attributes are copied and only the size is changed. The result is
		// applied after show(), once the window exists with its default size.
		lp.copyFrom(dia.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		dia.show();
		dia.getWindow().setAttributes(lp);

		// Add rows to the table
		this.drawTable(table, this.simpleActionFilters, this.getFilteredPlayers());
	}

	protected void drawTable(TableLayout table, ArrayList<SimpleAction> simpleActions, ArrayList<Player> players) {
		// Cleared first so calling again on the same table does not stack rows.
		table.removeAllViews();

		// header
		TableRow header = new TableRow(this);
		TextView nameHeader = new TextView(this);
		nameHeader.setText(R.string.stats_name_header);
		nameHeader.setPadding(5, 10, 5, 10);
		nameHeader.setBackgroundResource(R.drawable.grey_gradient);
		nameHeader.setTypeface(null, Typeface.BOLD);
		header.addView(nameHeader);

		for (SimpleAction simpleAction : simpleActions) {
			TextView entryHeader = new TextView(this);
			// Headers keep the first four characters, so a name of "Serve" shows "Serv".
			// StringUtils.substring returns a shorter name whole and returns null for null rather
			// than throwing.
			entryHeader.setText(StringUtils.substring(simpleAction.getName(), 0, 4));
			entryHeader.setBackgroundResource(R.drawable.grey_gradient);
			entryHeader.setPadding(5, 10, 5, 10);
			entryHeader.setTypeface(null, Typeface.BOLD);
			entryHeader.setGravity(Gravity.CENTER);
			header.addView(entryHeader);
		}

		table.addView(header);

		// lines
		Boolean odd = true;
		for (Player player : players) {
			int background;
			if (odd) {
				background = R.drawable.odd_cell;
				odd = false;
			} else {
				background = R.drawable.even_cell;
				odd = true;
			}

			TableRow playerRow = new TableRow(this);
			TextView playerName = new TextView(this);
			// Number 7 is labelled "7. " followed by the last name.
			playerName.setText(player.getNumber() + ". " + player.getLastName());
			playerName.setBackgroundResource(background);
			playerName.setPadding(5, 5, 5, 5);
			playerName.setTypeface(null, Typeface.BOLD);
			playerRow.addView(playerName);

			for (SimpleAction simpleAction : simpleActions) {
				TextView playerEntry = new TextView(this);
				playerEntry.setBackgroundResource(background);
				playerEntry.setPadding(5, 5, 5, 5);
				playerEntry.setGravity(Gravity.CENTER);
				int total = this.getTotalForPlayerByEntry(player, simpleAction);

				// A zero count shows "-" so empty cells stand out from counts.
				if (total == 0) {
					playerEntry.setText("-");
				} else {
					playerEntry.setText(total + "");
				}

				playerRow.addView(playerEntry);
			}

			table.addView(playerRow);
		}
	}

	protected int getTotalForPlayerByEntry(Player player, SimpleAction simpleAction) {
		// Scans every field action, not just filtered ones, and adds one for each role the player
		// holds in an action containing simpleAction. A player who both starts and ends the same
		// action gets 2 from it; as starter, ender and goalkeeper, 3.
		int total = 0;

		for (FieldAction fieldAction : this.fieldActions) {
			if (fieldAction.containsAction(simpleAction)) {
				if (player.equals(fieldAction.getStartingPlayer())) {
					total += 1;
				}
				if (player.equals(fieldAction.getEndingPlayer())) {
					total += 1;
				}
				if (player.equals(fieldAction.getGoalKeeper())) {
					total += 1;
				}
			}
		}

		return total;
	}
}

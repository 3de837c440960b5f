/*
 * Sets up a match before live play. The left pane is the home side and the right pane is the away
 * side, and each shows either a team picker or a player list for the chosen team, next to venue,
 * date and time fields and a start/continue button. The fragments call back through the three
 * interfaces. Picking a team turns its pane into a player list and hides that team in the opposite
 * picker. Editing or adding a player opens an editor in a third container, and savePlayer or
 * cancelPlayer closes it. The stored match, favorite teams and positions come from the
 * FullDataBundle singleton. startMatch needs both panes to be player lists, fills in the match,
 * stores it back in the bundle and opens LiveActivity.
 */
package com.tallelin.smartcoach;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.Match;
import com.tallelin.smartcoach.datatypes.Player;
import com.tallelin.smartcoach.datatypes.Position;
import com.tallelin.smartcoach.datatypes.Team;
import com.tallelin.smartcoach.fragments.newmatch.EditPlayerFragment;
import com.tallelin.smartcoach.fragments.newmatch.SelectPlayerFragment;
import com.tallelin.smartcoach.fragments.newmatch.SelectTeamFragment;
import com.tallelin.smartcoach.rpc.MatchStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

@SuppressLint("DefaultLocale") public class NewMatchActivity extends Activity implements SelectTeamFragment.SelectTeamFragInterface, SelectPlayerFragment.SelectPlayerFragInterface, EditPlayerFragment.EditPlayerFragInterface {
	/**
	 * Keys for fragment arguments and saved state. HOME and AWAY are the side values passed to
	 * fragments and returned through callbacks, and each method maps HOME to the left container
	 * and anything else to the right.
	 */
	public static String TEAM_TYPE = "com.tallelin.smartcoach.TEAM_TYPE";
	public static String TEAM_NAME = "com.tallelin.smartcoach.TEAM_NAME";
	public static String HOME = "home";
	public static String AWAY = "away";
	public static String TEAM = "com.tallelin.smartcoach.TEAM";
	public static String PLAYER = "com.tallelin.smartcoach,PLAYER";
	public static String HAS_BEEN_CREATED = "com.tallelin.smartcoach.HAS_BEEN_CREATED";
	public static String LEFT_VISIBLE = "com.tallelin.smartcoach.LEFT_VISIBLE";
	public static String LEFT_TEAM = "com.tallelin.smartcoach.LEFT_TEAM";
	public static String RIGHT_VISIBLE = "com.tallelin.smartcoach.RIGHT_VISIBLE";
	public static String RIGHT_TEAM = "com.tallelin.smartcoach.RIGHT_TEAM";
	public static String MATCH_DATE = "com.tallelin.smartcoach.MATCH_DATE";
	/**
	 * Positions list handed to every player editor built by getEditPlayer.
	 */
	private ArrayList<Position> positions;
	/**
	 * Scores read from the launching intent and passed on unchanged to LiveActivity by startMatch.
	 */
	int homeGoals;
	int awayGoals;
	
	protected MatchStore matchStore;
	/**
	 * Match held in the shared bundle at creation; when present and not flagged new, its teams
	 * fill both panes and startMatch plays this same object.
	 */
	protected Match oldMatch;
	/**
	 * Forced to true when no match is stored; startMatch stamps the date and fresh ids only when
	 * it is true.
	 */
	protected Boolean isNewMatch;
	/**
	 * Only set in the new-match branch of onCreate, so it stays null for an existing match and the
	 * date and time pickers then do nothing.
	 */
	protected Calendar matchDate;
	private ArrayList<Team> favoriteTeams;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_match_view);
		Intent intent = getIntent();
		// The intent flag is only a request; a missing stored match overrides it below.
		isNewMatch = intent.getBooleanExtra("com.tallelin.smartcoach.IS_NEW_MATCH", false);
		matchStore = FullDataBundle.getInstance().getMatchStore();
		homeGoals = intent.getIntExtra("com.tallelin.smartcoach.HOME_SCORE", 0);
		awayGoals = intent.getIntExtra("com.tallelin.smartcoach.AWAY_SCORE", 0);
		Button startContGame = (Button)findViewById(R.id.start_cont_game);

		oldMatch = FullDataBundle.getInstance().getMatch();
		favoriteTeams = FullDataBundle.getInstance().getFavoriteTeams();
		positions = FullDataBundle.getInstance().getPositions();
		
		FragmentTransaction transaction;

		// New match: empty team pickers and a fresh date. Otherwise both panes start as player
		// lists for the stored match's teams.
		if (isNewMatch == true || oldMatch == null) {
			// With no stored match this is a new match, whatever the intent said.
			isNewMatch = true;
			MixPanel.getInstance(getApplicationContext()).track("VOL.Match.Create");
			FragmentManager fragManager = getFragmentManager();
			transaction = fragManager.beginTransaction();

			// On recreation the framework restores each side's pane, so the team selectors are only
			// added on a first start.
			if (savedInstanceState == null) {
				SelectTeamFragment homeTeamFrag = createTeamFragment(HOME);
				transaction.add(R.id.new_match_left, homeTeamFrag);
			}
			
			if (savedInstanceState == null) {
				SelectTeamFragment awayTeamFrag = createTeamFragment(AWAY);
				transaction.add(R.id.new_match_right, awayTeamFrag);
			}
			
			transaction.commit();

			// Defaults to the current time; a date picked before recreation is put back just
			// below.
			matchDate  = Calendar.getInstance(TimeZone.getDefault(), Locale.UK);
			if (savedInstanceState != null && savedInstanceState.containsKey(MATCH_DATE))
				matchDate.setTimeInMillis(savedInstanceState.getLong(MATCH_DATE));
			updateTimeFields();
			
			startContGame.setText(R.string.start_game);
		} else {
			// oldMatch is never null in this branch; any recorded field action turns the button
			// into "continue".
			if (oldMatch != null && oldMatch.getFieldActions().size() > 0) {
				startContGame.setText(R.string.continue_game);
			} else {
				startContGame.setText(R.string.start_game);
			}	
			
			Team homeFavorite = null;
			Team awayFavorite = null;
			// Favorites are matched to the match teams by uid; if several favorites share a uid,
			// the last one in the list wins.
			for(Team testTeam: favoriteTeams) {
				
				if (testTeam.getUid().equals(oldMatch.getHomeTeam().getUid())) {
					homeFavorite = testTeam;
				}
				
				if (testTeam.getUid().equals(oldMatch.getAwayTeam().getUid())) {
					awayFavorite = testTeam;
				}				
			}
			
			FragmentManager fragManager = getFragmentManager();
			FragmentTransaction playersTransaction = fragManager.beginTransaction();
			SelectPlayerFragment homeTeamFrag = new SelectPlayerFragment();
			Bundle homeTeamBundle = new Bundle();
			homeTeamBundle.putString(TEAM_TYPE, HOME);
			// Favorite players not yet in the match team are appended, so the coach can also pick
			// players added to the favorite team later.
			if (homeFavorite != null) {
				homeTeamBundle.putParcelable(TEAM, addFavoriteTeamPlayers(oldMatch.getHomeTeam(), homeFavorite));
			} else {
				homeTeamBundle.putParcelable(TEAM, oldMatch.getHomeTeam());	
			}
			
			// Both panes get this flag set to true whatever isNewMatch holds.
			homeTeamBundle.putBoolean("com.tallelin.smartcoach.IS_NEW_MATCH", true);
			homeTeamFrag.setArguments(homeTeamBundle);
			playersTransaction.add(R.id.new_match_left, homeTeamFrag);
			
			SelectPlayerFragment awayTeamFrag = new SelectPlayerFragment();
			Bundle awayTeamBundle = new Bundle();
			awayTeamBundle.putString(TEAM_TYPE, AWAY);
			if (awayFavorite != null) {
				awayTeamBundle.putParcelable(TEAM, addFavoriteTeamPlayers(oldMatch.getAwayTeam(), awayFavorite));
			} else {
				awayTeamBundle.putParcelable(TEAM, oldMatch.getAwayTeam());
			}
			awayTeamBundle.putBoolean("com.tallelin.smartcoach.IS_NEW_MATCH", true);
			awayTeamFrag.setArguments(awayTeamBundle);
			playersTransaction.add(R.id.new_match_right, awayTeamFrag);
			// On recreation the framework has restored both panes already.
			if (savedInstanceState == null)
				playersTransaction.commit();
			
			EditText venueEt = (EditText)findViewById(R.id.new_match_venue);
			venueEt.setText(oldMatch.getVenue());
			
			TextView dateTv = (TextView)findViewById(R.id.new_match_date);
		    TextView timeTv = (TextView)findViewById(R.id.new_match_time);
		    
		    // The stored date is split at its first space into date and time text; a value with no
		    // space fills only the date field and leaves the time field as laid out.
		    String dateTime = oldMatch.getDate();
		    String[] splitDate = dateTime.split(" ");
		    dateTv.setText(splitDate[0]);
		    
		    if (splitDate.length > 1) {
		      timeTv.setText(splitDate[1]);	
		    }
		}

		// Runs after the new-match branch above: a side saved as "players" has its restored pane
		// replaced here; a side saved as "team" keeps its restored selector.
		if (savedInstanceState != null && isNewMatch == true) {			
			// Reads the pane kinds that onSaveInstanceState wrote for each side.
			transaction = getFragmentManager().beginTransaction();
			
			if (savedInstanceState.getString(LEFT_VISIBLE).equals("players")) {
				SelectPlayerFragment leftSelectPlayerFrag = new SelectPlayerFragment();
				// Rebuilds a player-selection pane for the home side from the team saved in
				// onSaveInstanceState, replacing the pane restored in the same container.
				Bundle leftSelectPlayerBundle = new Bundle();
				leftSelectPlayerBundle.putString(TEAM_TYPE, HOME);
				leftSelectPlayerBundle.putParcelable(TEAM, savedInstanceState.getParcelable(LEFT_TEAM));
				leftSelectPlayerFrag.setArguments(leftSelectPlayerBundle);
				transaction.replace(R.id.new_match_left, leftSelectPlayerFrag);
			}
			
			// Same rebuild for the away side, from the team saved under RIGHT_TEAM.
			if (savedInstanceState.getString(RIGHT_VISIBLE).equals("players")) {
				SelectPlayerFragment rightSelectPlayerFrag = new SelectPlayerFragment();
				Bundle rightSelectPlayerBundle = new Bundle();
				rightSelectPlayerBundle.putString(TEAM_TYPE, AWAY);
				rightSelectPlayerBundle.putParcelable(TEAM, savedInstanceState.getParcelable(RIGHT_TEAM));
				rightSelectPlayerFrag.setArguments(rightSelectPlayerBundle);
				transaction.replace(R.id.new_match_right, rightSelectPlayerFrag);
			}
			
			transaction.commit();
		}
		
		// The up arrow is handled by onOptionsItemSelected, which sends it to the back
		// confirmation.
		getActionBar().setDisplayHomeAsUpEnabled(true);

	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putBoolean(HAS_BEEN_CREATED, true);
		if (matchDate != null)
			savedInstanceState.putLong(MATCH_DATE, matchDate.getTimeInMillis());
		
		// Records for each side whether a team picker or a player list is showing. For a player
		// list the current team is saved as a Parcelable, so onCreate can rebuild the list with
		// its selections. The check is an exact class match, so any other fragment class is cast
		// as a player list.
		Fragment testFrag = getFragmentManager().findFragmentById(R.id.new_match_left);
		if (testFrag.getClass() == SelectTeamFragment.class) {
			savedInstanceState.putString(LEFT_VISIBLE, "team");
		} else {
			SelectPlayerFragment leftFrag = (SelectPlayerFragment) testFrag;
			savedInstanceState.putParcelable(LEFT_TEAM, leftFrag.getTeam());
			savedInstanceState.putString(LEFT_VISIBLE, "players");
		}
		
		Fragment testFragRight = getFragmentManager().findFragmentById(R.id.new_match_right);
		if (testFragRight.getClass() == SelectTeamFragment.class) {
			savedInstanceState.putString(RIGHT_VISIBLE, "team");
		} else {
			SelectPlayerFragment rightFrag = (SelectPlayerFragment) testFragRight;
			savedInstanceState.putParcelable(RIGHT_TEAM, rightFrag.getTeam());
			savedInstanceState.putString(RIGHT_VISIBLE, "players");
		}
		
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, the up arrow included, goes to the confirmation dialog rather than
		// closing at once.
		onBackPressed();
		return true;
	}

	/**
	 * Builds a team picker whose only argument is the side it serves.
	 */
	private SelectTeamFragment createTeamFragment(String teamType) {
		SelectTeamFragment teamFrag = new SelectTeamFragment();
		Bundle teamBundle = new Bundle();
		teamBundle.putString(TEAM_TYPE, teamType);
		teamFrag.setArguments(teamBundle);	
		return teamFrag;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_smart_coach, menu);
		return true;
	}

	/**
	 * Called by a team picker and by addNewTeam. It swaps the chosen side's pane for a player list
	 * of that team.
	 */
	@Override
	public void teamSelected(Team team, String type) {		
		FragmentManager fragManager = getFragmentManager();
		int fragToReplace;
		SelectTeamFragment fragToHideTeam = null;

		if (HOME.equals(type)) {
			fragToReplace = R.id.new_match_left;

			// The chosen team is hidden on the opposite side only while that side still shows a
			// picker; a player list there is left alone.
			Fragment testFrag = fragManager.findFragmentById(R.id.new_match_right);
			if (testFrag.getClass() == SelectTeamFragment.class) {
				fragToHideTeam = (SelectTeamFragment) testFrag;
			} 	
		} else {			
			fragToReplace = R.id.new_match_right;

			Fragment testFrag = fragManager.findFragmentById(R.id.new_match_left);
			if (testFrag.getClass() == SelectTeamFragment.class) {
				fragToHideTeam = (SelectTeamFragment) testFrag;
			} 
		}

		// Hide the chosen team in the opposite team selector
		if (fragToHideTeam != null) {
			fragToHideTeam.hideTeam(team);
		}

		FragmentTransaction transaction = fragManager.beginTransaction();
		SelectPlayerFragment selectPlayerFrag = new SelectPlayerFragment();
		Bundle selectPlayerBundle = new Bundle();
		selectPlayerBundle.putString(TEAM_TYPE, type);
		selectPlayerBundle.putParcelable(TEAM, team);	
		selectPlayerFrag.setArguments(selectPlayerBundle);

		transaction.replace(fragToReplace, selectPlayerFrag);

		// The pane is looked up before commit, so this is still the current team picker; it is
		// hidden in the same transaction that replaces it.
		SelectTeamFragment selectTeamFrag = (SelectTeamFragment) fragManager.findFragmentById(fragToReplace);
		transaction.hide(selectTeamFrag);
		transaction.commit();
	}


	@Override
	public void playerEdited(Player player, Team team, String type) {
		FragmentManager fragManager = getFragmentManager();			
		FragmentTransaction transaction = fragManager.beginTransaction();

		EditPlayerFragment editPlayerFrag = getEditPlayer(player, team, type);

		transaction.replace(R.id.new_match_edting_zone, editPlayerFrag);
		transaction.commit();

		// Make sure the continue button is hidden:
		Button start_cont_game = (Button)findViewById(R.id.start_cont_game);
		start_cont_game.setVisibility(View.INVISIBLE);
		start_cont_game.setEnabled(false);
	}

	/**
	 * Editor arguments: the player, every position, the side type and the team's name for display.
	 */
	private EditPlayerFragment getEditPlayer(Player player, Team team, String teamType) {
		EditPlayerFragment editPlayerFrag = new EditPlayerFragment();
		Bundle editPlayerBundle = new Bundle();
		editPlayerBundle.putParcelable(PLAYER, player);
		editPlayerBundle.putParcelableArrayList(LoginActivity.POSITIONS, positions);
		editPlayerBundle.putString(TEAM_TYPE, teamType);
		editPlayerBundle.putString(TEAM_NAME, team.getName());

		editPlayerFrag.setArguments(editPlayerBundle);
		return editPlayerFrag;
	}	

	@Override
	public void playerSelected(Player player, String type) {
		// Each tap moves the player one step around a cycle. Not enrolled becomes enrolled on the
		// bench, the bench becomes on the field, and on the field goes back to not enrolled. So
		// enroll=false, onField=false gives enroll=true; the next tap gives onField=true; the next
		// clears both.
		if (player.getIsOnField()) {
			player.setIsOnField(false);
			player.setEnroll(false);
		} else {
			if (player.getEnroll()) {
				player.setIsOnField(true);
				player.setEnroll(true);
			} else {
				player.setIsOnField(false);
				player.setEnroll(true);
			}
		} 

		FragmentManager fragManager = getFragmentManager();			
		int fragToRefresh;
		if (type.equals(HOME)) {
			fragToRefresh = R.id.new_match_left;
		} else {
			fragToRefresh = R.id.new_match_right;
		}
		// The player is changed in place, so the side's pane is only asked to redraw.
		SelectPlayerFragment selectPlayerFrag = (SelectPlayerFragment) fragManager.findFragmentById(fragToRefresh);
		selectPlayerFrag.refresh();
	}

	@Override
	public void playerDeleted(Player player, String type) {
	}

	/**
	 * Button handler from the layout. It takes the player from the open editor and puts it into
	 * that player's side, then closes the editor.
	 */
	public void savePlayer(View view) {
		FragmentManager fragManager = getFragmentManager();
		EditPlayerFragment editPlayerFrag = (EditPlayerFragment) fragManager.findFragmentById(R.id.new_match_edting_zone);
		
		if (editPlayerFrag != null) {
			Player newPlayer = editPlayerFrag.getPlayer();
			// A null player leaves the editor open and the start button still disabled.
			if (newPlayer == null) {
				//the new player is invalid
				return;
			}
			
			String type = editPlayerFrag.getType();

			int fragToReplacePlayer;
			if (type.equals(HOME)) {
				fragToReplacePlayer = R.id.new_match_left;
			} else {
				fragToReplacePlayer = R.id.new_match_right;
			}

			// New players get fresh uppercase random UUIDs for both player and match-player ids
			// and are marked as created in the app.
			if (newPlayer.isNew()) {
				newPlayer.setPlayerUid( UUID.randomUUID().toString().toUpperCase());
				newPlayer.setMatchPlayerUid(UUID.randomUUID().toString().toUpperCase());
				newPlayer.setCreatedInApp(true);
			}
			
			Fragment testFrag = fragManager.findFragmentById(fragToReplacePlayer);
			// Only update the side if it currently shows a player selection fragment
			if (testFrag.getClass().equals(SelectPlayerFragment.class)) {
				SelectPlayerFragment selectPlayerFrag = (SelectPlayerFragment) testFrag;
				
				if (selectPlayerFrag != null) {
					selectPlayerFrag.replacePlayer(newPlayer);
				}
				
				// Highlights are cleared after the replacement, and the list then redraws with the
				// saved values.
				selectPlayerFrag.clearHighlights();
				selectPlayerFrag.refresh();
			}
		
			FragmentTransaction transaction = fragManager.beginTransaction();
			transaction.remove(editPlayerFrag);
			transaction.commit();
		}

		// The tracking event and the button reset also run when no editor was open.
		MixPanel.getInstance(getApplicationContext()).track("VOL.Match.Edit");

		// make sure continue button is now visible:
		Button start_cont_game = (Button)findViewById(R.id.start_cont_game);

		start_cont_game.setVisibility(View.VISIBLE);
		start_cont_game.setEnabled(true);
	}

	/**
	 * Button handler that closes the editor without applying its changes.
	 */
	public void cancelPlayer(View v) { 
		FragmentManager fragManager = getFragmentManager();
		EditPlayerFragment editPlayerFrag = (EditPlayerFragment) fragManager.findFragmentById(R.id.new_match_edting_zone);
		FragmentTransaction transaction = fragManager.beginTransaction();
		transaction.remove(editPlayerFrag);
		transaction.commit();

		// make sure continue button is visible:
		Button start_cont_game = (Button)findViewById(R.id.start_cont_game);
		start_cont_game.setVisibility(View.VISIBLE);
		start_cont_game.setEnabled(true);
	}

	/**
	 * Button handler that builds the match from both player panes and launches live play.
	 */
	public void startMatch(View view) {
		FragmentManager fragManager = getFragmentManager();
		Fragment homePlayerFragmentTest = fragManager.findFragmentById(R.id.new_match_left);
		Fragment awayPlayerFragmentTest = fragManager.findFragmentById(R.id.new_match_right);

		// Both panes must be player lists; otherwise a toast asks for both teams and nothing else
		// happens.
		if (!homePlayerFragmentTest.getClass().equals(SelectPlayerFragment.class)
				|| !awayPlayerFragmentTest.getClass().equals(SelectPlayerFragment.class)) {
			Toast.makeText(getApplicationContext(), R.string.select_both_teams, Toast.LENGTH_LONG).show();			
		} else {
			SelectPlayerFragment homePlayersFrag = (SelectPlayerFragment) fragManager.findFragmentById(R.id.new_match_left);
			SelectPlayerFragment awayPlayersFrag = (SelectPlayerFragment) fragManager.findFragmentById(R.id.new_match_right);


			if (homePlayersFrag != null && awayPlayersFrag != null) {
				Match theMatch;

				// A new match reuses the match object in the bundle when there is one, or else a
				// fresh Match. Its date is stamped from matchDate as "yyyy-MM-dd HH:mm:ss" in the
				// UK locale, which is the shape onCreate splits at the space.
				if (isNewMatch) {
					theMatch = FullDataBundle.getInstance().getMatch();
					if (theMatch == null)
						theMatch = new Match();					

					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);

					String isoDate = df.format(matchDate.getTime());
					theMatch.setDate(isoDate);

					// A placeholder uid is replaced by a random uppercase UUID; an existing real
					// uid is kept.
					if (theMatch.getUid().equals(Match.INVALID_MATCH_UID)) {
						theMatch.setUid(UUID.randomUUID().toString().toUpperCase());
					}	
				} else {
					theMatch = oldMatch;
				}			

				// The team comes from the pane, with all its current selections, and its type is
				// fixed to the home value.
				Team homeTeam = homePlayersFrag.getTeam();
				homeTeam.setType("home");

				theMatch.setHomeTeam(homeTeam);				
				Boolean homeHasIncognito = false;

				for (Player player: homeTeam.getPlayers()) {
					// Only for a new match, players still holding the placeholder match-player id
					// get a fresh one.
					if (isNewMatch) {
						if (player.getMatchPlayerUid().equals(Player.INVALID_PLAYER)) {
							player.setMatchPlayerUid( UUID.randomUUID().toString().toUpperCase());
						}
					}

					// Every incognito player is enrolled. If the team has none, the team's
					// incognito player is appended, so each side enters live play with one.
					if (player.getIncognito()) {
						homeHasIncognito = true;
						player.setEnroll(true);
					}					
				}

				if (!homeHasIncognito) {
					theMatch.getHomeTeam().getPlayers().add(theMatch.getHomeTeam().getIncognito(this));
				}

				// The away team goes through the same steps as the home team.
				Team awayTeam = awayPlayersFrag.getTeam();
				awayTeam.setType("away");
				theMatch.setAwayTeam(awayTeam);

				Boolean awayHasIncognito = false;
				
				for (Player player: awayTeam.getPlayers()) {
					if (isNewMatch) {
						if (player.getMatchPlayerUid().equals(Player.INVALID_PLAYER)) {
							player.setMatchPlayerUid( UUID.randomUUID().toString().toUpperCase());
						}
					}

					if (player.getIncognito()) {
						awayHasIncognito = true;
						player.setEnroll(true);
					}
				}
				
				if (!awayHasIncognito) {
					theMatch.getAwayTeam().getPlayers().add(theMatch.getAwayTeam().getIncognito(this));
				}


				EditText venueEt = (EditText)findViewById(R.id.new_match_venue);
				// The venue is copied as typed, and empty text is kept; the sport id comes from
				// the shared bundle.
				theMatch.setVenue(venueEt.getText().toString());
				theMatch.setSportId(FullDataBundle.getInstance().getSportId());

				Intent intent = new Intent(NewMatchActivity.this, LiveActivity.class);
				
				// Whichever branch runs, the shared bundle ends up holding theMatch before the
				// live screen starts.
				if (!isNewMatch) {
					FullDataBundle.getInstance().setMatch(theMatch);
				}
				
				if (isNewMatch) {
														
				} 
					FullDataBundle.getInstance().setMatch(theMatch);

				// This activity is not finished, so returning from the live screen lands here
				// again and onResume updates the button.
				intent.putExtra("com.tallelin.smartcoach.IS_NEW_MATCH", isNewMatch);
				intent.putExtra("com.tallelin.smartcoach.HOME_SCORE", homeGoals);
				intent.putExtra("com.tallelin.smartcoach.AWAY_SCORE", awayGoals);
				MixPanel.getInstance(getApplicationContext()).track("VOL.Match.Start");
				startActivity(intent);
			} 	

		}
	}

	@Override
	public void addPlayer(String type, Team team) {
		MixPanel.getInstance(getApplicationContext()).track("VOL.Player.Create");
		//Show the edit layout to add a new player
		FragmentManager fragManager = getFragmentManager();			
		FragmentTransaction transaction = fragManager.beginTransaction();

		EditPlayerFragment editPlayerFrag = getEditPlayer(new Player(), team, type);

		transaction.replace(R.id.new_match_edting_zone, editPlayerFrag);
		transaction.commit();

	}
	
	@Override
	public void deletePlayer(String type) {
		//There is nothing to delete so lets forget about this	
	}

	@Override
	public void goBack(String type) {
		int fragToReplace;
		int fragToTest;

		if (type.equals(HOME)) {
			fragToReplace = R.id.new_match_left;
			fragToTest = R.id.new_match_right;
		} else {
			fragToReplace = R.id.new_match_right;
			fragToTest = R.id.new_match_left;
		}

		FragmentManager fragManager = getFragmentManager();	
		FragmentTransaction transaction = fragManager.beginTransaction();
		SelectTeamFragment selectTeamFrag = createTeamFragment(type);	
		transaction.replace(fragToReplace, selectTeamFrag);
		// Running the transaction at once puts the new picker in place before hideTeam is called
		// on it below.
		transaction.commit();

		//Run transaction
		fragManager.executePendingTransactions();

		//find the oppisite fragment
		Fragment oppositeFrag = fragManager.findFragmentById(fragToTest);		

		//Hide any team that's already used if the opposite fragment is a player selection fragment
		if (oppositeFrag.getClass().equals(SelectPlayerFragment.class)) {
			SelectPlayerFragment oppsitePlayerFrag = (SelectPlayerFragment)oppositeFrag;
			Team teamToHide = oppsitePlayerFrag.getTeam();
			selectTeamFrag.hideTeam(teamToHide);
		}

		//if the opposite fragment is a team selection fragment then show all teams because we've just come back
		if(oppositeFrag.getClass().equals(SelectTeamFragment.class)) {
			SelectTeamFragment oppositeTeamFrag = (SelectTeamFragment)oppositeFrag;
			oppositeTeamFrag.showAllTeams();
		}
	}

	@Override
	public void selectAllPlayers(String type, Team team) {}

	@Override
	public void createNewTeam(String type) {
		MixPanel.getInstance(getApplicationContext()).track("VOL.Team.Create");
		final String teamType = type;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.create_new_team_title));

		View newTeamForm = getLayoutInflater().inflate(R.layout.create_team_form, null);

		builder.setView(newTeamForm);

		builder.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The name field is found through the dialog, because the form was inflated with
				// no parent and lives inside the dialog.
				EditText teamNameEt = (EditText) ((AlertDialog) dialog).findViewById(R.id.new_team_name);
				addNewTeam(teamType, teamNameEt.getText().toString());
			}
		});

		builder.show();
	}

	/**
	 * Makes a team with a random uppercase uid, the given name (empty text is accepted) and its
	 * incognito player. It then passes the team through teamSelected as if picked, so its side
	 * opens a player list at once.
	 */
	protected void addNewTeam(String type, String teamName) {
		Team newTeam = new Team();
		newTeam.setUid(UUID.randomUUID().toString().toUpperCase());
		newTeam.setName(teamName);
		newTeam.setType(type);

		newTeam.getPlayers().add(newTeam.getIncognito(this));

		teamSelected(newTeam, type);

	}

	/**
	 * Shows matchDate as "yyyy/MM/dd" and "HH:mm". It needs matchDate to be set, which holds only
	 * in the new-match branch and in the picker callbacks.
	 */
	protected void updateTimeFields()
	{
		TextView dateTv = (TextView)findViewById(R.id.new_match_date);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.UK);
		dateTv.setText(dateFormat.format(matchDate.getTime()));

		TextView timeTv = (TextView)findViewById(R.id.new_match_time);
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.UK);
		timeTv.setText(timeFormat.format(matchDate.getTime()));
	}

	/**
	 * Seconds are reset to zero, so the date stamped in startMatch ends in ":00".
	 */
	protected void setTime(int hour, int minute)
	{
		matchDate.set(Calendar.HOUR_OF_DAY, hour);
		matchDate.set(Calendar.MINUTE, minute);
		matchDate.set(Calendar.SECOND, 0);

		updateTimeFields();
	}

	/**
	 * The month is zero-based, as DatePickerDialog returns it and as Calendar.MONTH expects.
	 */
	protected void setDate(int year, int month, int day)
	{
		matchDate.set(Calendar.YEAR, year);
		matchDate.set(Calendar.MONTH, month);
		matchDate.set(Calendar.DAY_OF_MONTH, day);

		updateTimeFields();
	}

	/**
	 * Opens a date picker at the current match date. It does nothing for an existing match, where
	 * matchDate is null.
	 */
	public void showDatePicker(View v)
	{
		if (matchDate != null)
		{
			int year = matchDate.get(Calendar.YEAR);
			int month = matchDate.get(Calendar.MONTH);
			int day = matchDate.get(Calendar.DAY_OF_MONTH);

			DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					setDate(year, monthOfYear, dayOfMonth);
				}
			}, year, month, day);

			dialog.show();
		}
	}

	/**
	 * Opens a time picker at the current match time, using 24-hour mode when the device setting
	 * asks for it; it also does nothing when matchDate is null.
	 */
	public void showTimePicker(View v)
	{
		if (matchDate != null)
		{
			int hour = matchDate.get(Calendar.HOUR_OF_DAY);
			int minute = matchDate.get(Calendar.MINUTE);

			TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					setTime(hourOfDay, minute);
				}
			}, hour, minute, DateFormat.is24HourFormat(this));

			dialog.show();
		}
	}

	/**
	 * Coming back from the live screen, the button label follows the match now in the shared
	 * bundle, and each side showing a player list redraws.
	 */
	@Override
	public void onResume() {
		super.onResume();

		Match match = FullDataBundle.getInstance().getMatch();
		Button startContGame = (Button)findViewById(R.id.start_cont_game);
		if (match != null && match.getFieldActions().size() > 0) {
			startContGame.setText(R.string.continue_game);
		} else {
			startContGame.setText(R.string.start_game);
		}

		Fragment homeFrag = getFragmentManager().findFragmentById(R.id.new_match_left);
		if (homeFrag.getClass().equals(SelectPlayerFragment.class)) {
			SelectPlayerFragment homePlayersFrag = (SelectPlayerFragment) homeFrag;
			if (homePlayersFrag != null) {
				homePlayersFrag.refresh();
			}
		}

		Fragment awayFrag = getFragmentManager().findFragmentById(R.id.new_match_right);
		if (awayFrag.getClass().equals(SelectPlayerFragment.class)) {
			SelectPlayerFragment awayPlayersFrag = (SelectPlayerFragment) awayFrag;
			if (awayPlayersFrag != null) {
				awayPlayersFrag.refresh();
			}
		}
	}

	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.new_match_back_title);

		builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});

		builder.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.show();
	}
	
	//Adds the favorite team's players that are missing from the match team,
	//giving each added player a new match player uid.
	protected Team addFavoriteTeamPlayers(Team matchTeam, Team favoriteTeam) {
		ArrayList<Player> playersToAdd = new ArrayList<Player>();
		
		// Matching is by player uid, and a favorite is added only if no match player has the same
		// uid. For example, favorites A, B and C against a match team holding A append B and C, in
		// that order, after the existing players.
		for(Player testFavorite: favoriteTeam.getPlayers()) {
			Boolean found = false;
			for(Player testMatch: matchTeam.getPlayers()) {			
				if (testMatch.getPlayerUid().equals(testFavorite.getPlayerUid())) {
					found = true;					
				}
			}
			
			if (!found) {
				testFavorite.setMatchPlayerUid(UUID.randomUUID().toString().toUpperCase());
				playersToAdd.add(testFavorite);
			}
		}
		
		matchTeam.getPlayers().addAll(playersToAdd);
			
		return matchTeam;
	}
	
}

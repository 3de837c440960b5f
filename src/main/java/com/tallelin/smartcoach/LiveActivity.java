/*
 * Runs the live recording screen of a match. Each tap on a player, a field or goal position, or a
 * menu entry fills in part of currentFieldAction. When checkCurrentFieldAction finds the action
 * complete, it appends it to fieldActions, the list taken from the match held by the
 * FullDataBundle singleton. The central field area swaps between first-run, field, goal,
 * action-menu and stats panels as the action asks for its next piece, and preview-panel callbacks
 * set editing flags that turn the next tap into a change of an existing part. A Timer posts to a
 * main-thread Handler once a second to advance and show the match clock. Each change goes through
 * updateNotifications, which recounts unsynced items and the score and may start a chunked send to
 * the server or a save to the device; it relies on the action bar widgets built in
 * onCreateOptionsMenu.
 */
package com.tallelin.smartcoach;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.colorpicker.ColorPickerDialog;
import com.android.colorpicker.ColorPickerSwatch;
import com.tallelin.smartcoach.datatypes.CustomAction;
import com.tallelin.smartcoach.datatypes.CustomActionCue;
import com.tallelin.smartcoach.datatypes.EntryAction;
import com.tallelin.smartcoach.datatypes.FieldAction;
import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.Match;
import com.tallelin.smartcoach.datatypes.MenuEntry;
import com.tallelin.smartcoach.datatypes.Player;
import com.tallelin.smartcoach.datatypes.SavedMatch;
import com.tallelin.smartcoach.datatypes.StatsChunk;
import com.tallelin.smartcoach.datatypes.Team;
import com.tallelin.smartcoach.datatypes.UserProfile;
import com.tallelin.smartcoach.fragments.live.CustomActionAdapter;
import com.tallelin.smartcoach.fragments.live.CustomActionCueListFragment;
import com.tallelin.smartcoach.fragments.live.CustomActionFragment;
import com.tallelin.smartcoach.fragments.live.FieldActionListFragment;
import com.tallelin.smartcoach.fragments.live.FieldFragment;
import com.tallelin.smartcoach.fragments.live.FirstRunFragment;
import com.tallelin.smartcoach.fragments.live.GoalFragment;
import com.tallelin.smartcoach.fragments.live.InfoFragment;
import com.tallelin.smartcoach.fragments.live.LiveStatsFragment;
import com.tallelin.smartcoach.fragments.live.SimpleActionsFragment;
import com.tallelin.smartcoach.fragments.live.TeamFragment;
import com.tallelin.smartcoach.fragments.live.info.CustomInfoFragment;
import com.tallelin.smartcoach.fragments.live.preview.ActionFragment;
import com.tallelin.smartcoach.fragments.live.preview.PlayerFragment;
import com.tallelin.smartcoach.fragments.live.preview.PreviewFragment;
import com.tallelin.smartcoach.fragments.live.preview.TimeFragment;
import com.tallelin.smartcoach.rpc.Api;
import com.tallelin.smartcoach.rpc.MatchStore;
import com.tallelin.smartcoach.rpc.ServerResponse;
import com.tallelin.smartcoach.util.AssetUtil;
import com.tallelin.smartcoach.util.TimeUtil;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveActivity extends Activity implements TeamFragment.TeamFragInterface, FieldFragment.FieldFragInterface, SimpleActionsFragment.SimpleActionsFragInterface, GoalFragment.GoalFragInterface, com.tallelin.smartcoach.fragments.live.preview.FieldFragment.PrevFieldFragInterface, com.tallelin.smartcoach.fragments.live.preview.GoalFragment.PrevGoalFragInterface, PlayerFragment.PrevPlayerFragInterface, ActionFragment.PrevActionFragInterface, FieldActionListFragment.FieldActionListFragmentInterface, TimeFragment.PrevTimeFragInterface, CustomActionFragment.CustomActionFragInterface, CustomActionCueListFragment.CustomActionCueListFragInterface, LiveStatsFragment.LiveStatsFragInterface {

	/**
	 * Keys under which lists of field actions, menu entries and custom action cues are put into
	 * intents and fragment arguments, for example the action menu handed to SimpleActionsFragment
	 * and the cue list handed to the cue list and custom info panels.
	 */
	static final public String ACTIONS = "com.tallelin.smartcoach.ACTIONS";
	static final public String MENU = "com.tallelin.smartcoach.MENU";
	static final public String CUSTOM_ACTION_CUES = "com.tallelin.smartcoach.CUSTOM_ACTION_CUES";
	
	/**
	 * Argument keys for TeamFragment: the team to show, and whether it starts selected; onCreate
	 * sets SELECTED only for the home panel, which matches currentTeam starting as the home team.
	 */
	static final public String TEAM = "com.tallelin.smartcoach.TEAM";
	static final public String SELECTED = "com.tallelin.smartcoach.SELECTED";

	/**
	 * Preference key in the SmartCoachActivity.SETTINGS file. toggleAutoSend flips it, and
	 * updateNotifications reads it to decide whether to send as soon as something is unsynced.
	 */
	static final public String AUTO_SEND_SETTING = "autoSendSett";
	
	static final public String DIRECTION = "com.tallelin.smartcoach.DIRECTION";
	
	/**
	 * FirstRunFragment argument that is true when the match already has recorded actions, so the
	 * first-run panel is told it is resuming a match rather than starting one.
	 */
	static final public String CONTINUE = "com.tallelin.smartcoach.CONTINUE";
	
	/**
	 * Argument telling a panel opened by checkCurrentFieldAction or a preview edit to glow when it
	 * appears, drawing the eye to the step the action is waiting for.
	 */
	static final public String GLOW_AT_START = "com.tallelin.smartcoach.GLOW_AT_START";
	
	/**
	 * FirstRunFragment argument carrying the last recorded action, put in only when fieldActions
	 * is not empty.
	 */
	static final public String LAST_ACTION = "com.tallelin.smartcoach.LAST_ACTION";
	
	/**
	 * Tab identifiers kept in currentTab. currentTab is only ever set to one of these constants or
	 * to the empty string from onCreate, so the show tab methods can compare it by reference as
	 * well as with equals.
	 */
	static final public String CUSTOM = "com.tallelin.smartcoach.tab.CUSTOM";
	static final public String LIST = "com.tallelin.smartcoach.tab.LIST";
	static final public String SHOT = "com.digiosurce.smartcoach.tab.SHOT";
	static final public String CUSTOM_LIST = "com.tallelin.smartcoach.tab.CUSTOM_LIST";
	public static final String CUSTOM_INFO = "com.tallelin.smartcoach.tab.CUSTOM_INFO";
	
	/**
	 * Auto send fires when the unsynced count is above AUTO_SEND_NUMBER - 1, that is at one or
	 * more items. Auto save fires when the count is a positive multiple of AUTO_SAVE_NUMBER: 5 and
	 * 10 save, 7 does not.
	 */
	static public int AUTO_SEND_NUMBER = 1;
	static public int AUTO_SAVE_NUMBER = 5;

	/**
	 * Largest number of JSON items per request in realSendToCoach. For example, 45 pending actions
	 * go out as three requests of 20, 20 and 5, and each request gets its own reply.
	 */
	static public int SEND_CHUNKS = 20;
	
	/**
	 * Values of clockMode. Only CLOCK_TICKING makes the once-a-second tick advance currentTime.
	 */
	public static final String CLOCK_STOPPED = "com.tallelin.smartcoach.CLOCK_STOPPED";
	public static final String CLOCK_TICKING = "com.tallelin.smartcoach.CLOCK_TICKING";
	
	/**
	 * Values of clockDirection. They change only how the clock is shown and how typed times are
	 * read; currentTime always counts elapsed seconds upward.
	 */
	public static final String CLOCK_UP = "com.tallelin.smartcoach.CLOCK_UP";
	public static final String CLOCK_DOWN = "com.tallelin.smartcoach.CLOCK_DOWN";
	
	/**
	 * Null until onCreateOptionsMenu inflates the action bar, which is why goOffline checks it
	 * before use.
	 */
	protected TextView networkStatus;
	/**
	 * Set by the connection checks and the token reply; realSendToCoach sends to the server only
	 * when it is true and otherwise saves the match on the device.
	 */
	protected Boolean online;

	/**
	 * Modes for updateNotifications, each choosing the status icon shown in the action bar.
	 */
	public static final int NOTIFICATION_OK = 10;
	public static final int NOTIFICATION_WARNING = 11;
	public static final int NOTIFICATION_ERROR = 12;
	public static final int NOTIFICATION_SENDING = 13;
	
	/**
	 * Action bar widgets looked up in onCreateOptionsMenu. updateNotifications uses them without
	 * null checks, so it needs the menu to have been built first.
	 */
	protected ImageView notificationIcon;
	protected TextView notificationText;
	protected RelativeLayout notificationArea;
	
	protected Button clockText;
	
	/**
	 * Match clock in seconds since the start of play. It is advanced by the clock tick, set by
	 * setNewTime, and jumped to period boundaries by setPeriod.
	 */
	protected int currentTime;
	
	/**
	 * Score shown in the action bar. It starts from the intent extras and is recomputed from the
	 * non-deleted actions in getUnsyncedActions.
	 */
	protected int homeGoals;
	protected int awayGoals;
	
	protected String clockMode;
	protected String clockDirection;
	
	protected View actionBarView;
	
	/**
	 * The two team panels keep their identity: homeTeamFrag always shows the home team even after
	 * switchTeams moves it to the right container. Code that needs the left or right side looks
	 * the panel up by container id instead.
	 */
	TeamFragment homeTeamFrag;
	TeamFragment awayTeamFrag;

	/**
	 * The preview panel shows the action being built or edited; its callbacks (prevFieldClicked
	 * and the others) set the editing flags.
	 */
	protected PreviewFragment previewFrag;
	protected FieldActionListFragment fieldActionListFragment;
	protected InfoFragment infoFragment;
	protected CustomActionFragment customActionFragment;
	protected CustomActionCueListFragment customCueFrag;
	protected LiveStatsFragment liveStatsFrag;
	
	/**
	 * The empty string until a tab is chosen; onResume calls showCustom, so after the first resume
	 * it names a real tab.
	 */
	protected String currentTab;
	
	protected ArrayList<MenuEntry> menus;
	/**
	 * Team picked in the team panels; custom action cues, timeouts and the shot tab filters are
	 * attributed to it.
	 */
	protected Team currentTeam;
	
	protected Match match;
	/**
	 * The recorded actions of the match in list order. Period, substitution and timeout markers
	 * live here alongside normal actions, and the list is written back into the match before each
	 * save.
	 */
	protected ArrayList<FieldAction> fieldActions;
	protected ArrayList<CustomActionCue> customActionCues;
	protected ArrayList<CustomAction> customActions;

	/**
	 * The action being built or, after actionClicked, an already listed action being edited. It is
	 * replaced with a fresh one after completion or undo.
	 */
	protected FieldAction currentFieldAction;
	/**
	 * The latest period start or end marker. getPeriodStartTime, getPeriodEndTime and
	 * substitutePlayer derive the current period from it.
	 */
	protected FieldAction lastPeriod;
	
	protected Timer clockTimer;
	
	protected DrawerLayout drawerLayout;
	protected ActionBarDrawerToggle drawerToggle;
	
	protected Boolean loggedIn;
	
	/**
	 * Edit flags, set from preview callbacks when the user selects one part of the shown action.
	 * While one is set, the next field, player, goal or menu tap changes that part of
	 * currentFieldAction instead of building a new action; backToStart clears all five.
	 */
	Boolean editingField;
	Boolean editingAction;
	Boolean editingStartingPlayer;
	Boolean editingEndingPlayer;
	Boolean editingGoal;
	
  	/**
  	 * Wall-clock origin for getRealTime. firstRun moves it back when resuming so real times
  	 * continue from the last recorded action.
  	 */
  	protected Date startTime;
  	
  	/**
  	 * Count of items the server rejected since the last batch was sent; realSendToCoach resets it,
  	 * and any value above zero keeps the status icon on warning.
  	 */
  	protected int errorActions;
  	
  	/**
  	 * Server messages for rejected items, listed by showErrorMessages and reset with errorActions.
  	 */
  	ArrayList<String> errorMessages;
  	
  	/**
  	 * False until the user leaves the first-run panel through firstRun. Until then, clock, period,
  	 * timeout and player long clicks are ignored, and player taps only act on the shot tab.
  	 */
  	Boolean firstRunComplete;
  	
   	/**
   	 * Keys for the values saved in onSaveInstanceState and read back in onCreate.
   	 */
   	protected static String SI_FIRST_RUN = "siFirstRun";
   	protected static String SI_START_DATE = "siStartDate";
   	protected static String SI_CURRENT_TIME = "siCurrentTime";
   	protected static String SI_CURRENT_ACTION = "siCurrentAction";
   	protected static String SI_LAST_PERIOD = "siLastPeriod";
   	
   	/**
   	 * timeClicked opens the period picker only while this is false; onCreate and setPeriod set it
   	 * to true.
   	 */
   	Boolean hasAskedForPediod;

   	/**
   	 * Whether the match record has been sent with updateMatch. realSendToCoach sends it before the
   	 * first batch, and updateMatchResponse clears it again on failure so the next send retries.
   	 */
   	Boolean hasUpdatedMatchOnServer;
   	
	/**
	 * Sets up the screen. It restores the first-run flag, loads menus, match and custom actions
	 * from the FullDataBundle singleton, fills the team, info and preview containers in one
	 * transaction, and starts the clock timer. It then begins a connection check that is repeated
	 * on each connectivity broadcast, and wires the navigation drawer.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
    	hasAskedForPediod = true;
		
   		// A fresh launch has no saved state, so the first-run panel is shown; after a recreation
   		// the flag comes back from onSaveInstanceState.
   		if (savedInstanceState == null) {
   			
    		firstRunComplete = false;
    		    		
   		} else {
   			
   			firstRunComplete = savedInstanceState.getBoolean(SI_FIRST_RUN);
   			   			
   		}
   		
		setContentView(R.layout.live_view);
		
		clockTimer = new Timer();
		
		// The first tick comes one second after creation and then every second. The timer is
		// cancelled in onDestroy.
		clockTimer.scheduleAtFixedRate(new updateClockTimer(), 1000, 1000);
		
    	Intent intent = getIntent();
    	
    	Boolean isNewMatch = intent.getBooleanExtra("com.tallelin.smartcoach.IS_NEW_MATCH", false);
    	
    	// The custom action list starts from the user's defined actions. Any action stored on the
    	// match that is not already present by equals is added to it, so actions used in this
    	// match stay available even if the user no longer defines them.
    	menus = FullDataBundle.getInstance().getUserDefinedMenu();
    	
    	match = FullDataBundle.getInstance().getMatch();
    	
    	customActions = FullDataBundle.getInstance().getUserDefinedCustomActions();
    	
    	for (CustomAction testAction : match.getCustomActions()) {
    		if (!customActions.contains(testAction)) {
    			customActions.add(testAction);
    		}
    	}
    	
    	// Both scores default to 0; the first updateNotifications call replaces them with the
    	// score counted from the recorded actions.
    	homeGoals = intent.getIntExtra("com.tallelin.smartcoach.HOME_SCORE", 0);
    	awayGoals = intent.getIntExtra("com.tallelin.smartcoach.AWAY_SCORE", 0);
    	
    	// Either branch takes the field action list from the match held by the bundle.
    	if (isNewMatch) {
        	fieldActions = match.getFieldActions();    		
    	} else {
    		fieldActions = FullDataBundle.getInstance().getMatch().getFieldActions();
    	}
    	
    	customActionCues = match.getCustomActionCues();
    	    	
    	currentTeam = match.getHomeTeam();
    	    	    	    	
		FragmentManager fragManager = getFragmentManager();
		FragmentTransaction transaction = fragManager.beginTransaction();

		// Only sports whose definition has at least one goalkeeper get default keepers chosen for
		// both teams.
		if (FullDataBundle.getInstance().getSportDefinition().getGoalkeepersNumber() > 0) {
			
			match.getHomeTeam().selectDefaultGoalKeeper(this);
			match.getAwayTeam().selectDefaultGoalKeeper(this);
			
		}
		
    	// Home goes in the left container and starts selected, matching currentTeam; away goes on
    	// the right.
    	homeTeamFrag = new TeamFragment();	
		Bundle homeTeamBundle = new Bundle();
		homeTeamBundle.putParcelable(TEAM, match.getHomeTeam());
		homeTeamBundle.putBoolean(SELECTED, true);
    	homeTeamFrag.setArguments(homeTeamBundle);
    	transaction.replace(R.id.left_team, homeTeamFrag);
    	
    	awayTeamFrag = new TeamFragment();
		Bundle awayTeamBundle = new Bundle();
		awayTeamBundle.putParcelable(TEAM, match.getAwayTeam());
    	awayTeamFrag.setArguments(awayTeamBundle);
    	transaction.replace(R.id.right_team, awayTeamFrag);

        // On a fresh start the first-run panel is shown. After a restore, the start date, clock,
        // action in progress and last period marker come back from the saved state instead.
        if (firstRunComplete == false) {
        	
            FirstRunFragment firstRun = new FirstRunFragment();
            
            Bundle firstRunBundle = new Bundle();
            
            // CONTINUE is true exactly when at least one action exists; the same test guards
            // LAST_ACTION below.
            firstRunBundle.putBoolean(CONTINUE, fieldActions.size() > 0 ? true : false);

            if (fieldActions.size() > 0) {
            	
            	firstRunBundle.putParcelable(LAST_ACTION, fieldActions.get(fieldActions.size() - 1));
            	
            }
            
            firstRun.setArguments(firstRunBundle);
            
            transaction.replace(R.id.live_field, firstRun);
            
            // The action under construction starts unsynced so that, once complete, it counts as
            // pending for the server.
            currentFieldAction = new FieldAction();
        	currentFieldAction.setSyncedWithServer(false);
            
        	// startTime is provisional; firstRun moves it back when a match is resumed.
        	startTime = new Date();
        	
        	currentTime = 0;
            
            if (fieldActions.size() > 0) {
            	
            	FieldAction lastAction = fieldActions.get(fieldActions.size() - 1);
            	
            	// The clock resumes at the match time of the last recorded action, for example
            	// 1830 s if that action was stamped at 30:30.
            	currentTime = (int) lastAction.getTime();
            	
        		// The scan keeps the last period marker in list order, which is the most recently
        		// added one, not the one with the greatest time.
        		for (FieldAction fieldAction : fieldActions) {
        			
        			if (fieldAction.getSpecial() && 
        					(fieldAction.getSpecialType().equals(FieldAction.PERIOD_START) || 
        					fieldAction.getSpecialType().equals(FieldAction.PERIOD_END) || 
        					fieldAction.getSpecialType().equals(FieldAction.PERIOD_START_OVERTIME) || 
        					fieldAction.getSpecialType().equals(FieldAction.PERIOD_END_OVERTIME))) {
        				lastPeriod = fieldAction;
        			}
        			
        		}
        		
        		// With actions but no period marker, a period 1 start at the current time is made
        		// up so that substitutePlayer and the period time helpers have a period to use; it
        		// is not added to fieldActions. With no actions at all, lastPeriod stays null
        		// until firstRun creates a real marker.
        		if (lastPeriod == null) {
        			
        			lastPeriod = new FieldAction();
        			lastPeriod.setTime(currentTime);
        			lastPeriod.setRealTime(getRealTime());
        			lastPeriod.setSpecial(true);
        			lastPeriod.setSpecialType(FieldAction.PERIOD_START);
        			lastPeriod.setPeriod(1);
        			
        		}
            	
            }

        } else {
        	
        	// Restores the values saved in onSaveInstanceState; startTime was stored as epoch
        	// milliseconds.
        	startTime = new Date(savedInstanceState.getLong(SI_START_DATE));
        	currentTime = savedInstanceState.getInt(SI_CURRENT_TIME);
        	currentFieldAction = (FieldAction) savedInstanceState.getParcelable(SI_CURRENT_ACTION);
        	lastPeriod = (FieldAction) savedInstanceState.getParcelable(SI_LAST_PERIOD);
        	
        }
        
        // Clock mode and direction are not saved, so after any recreation the clock is stopped and
        // counts up.
        clockMode = CLOCK_STOPPED;
        clockDirection = CLOCK_UP;
        
		// The info panel receives the same match and action list objects the activity records
		// into.
		infoFragment = new InfoFragment();
		Bundle infoFragBundle = new Bundle();
		infoFragBundle.putParcelable("com.tallelin.smartcoach.MATCH", match);
		infoFragBundle.putParcelableArrayList("com.tallelin.smartcoach.FIELD_ACTIONS", fieldActions);
		infoFragment.setArguments(infoFragBundle);
		transaction.replace(R.id.live_info, infoFragment);
    			
		// The list, custom action and preview panels are created once and reused; the list and
		// custom panels are only placed in a container when their tab is shown.
		fieldActionListFragment = new FieldActionListFragment();

		customActionFragment = new CustomActionFragment();
		
		Bundle customActionFragBundle = new Bundle();
		customActionFragBundle.putParcelableArrayList(LoginActivity.CUSTOM_ACTIONS, customActions);
		
		customActionFragment.setArguments(customActionFragBundle);
		
		previewFrag = new PreviewFragment();
		transaction.replace(R.id.live_preview, previewFrag);
		
    	// Running the pending transaction at once makes the fragments findable by container id for
    	// the code that follows and for the first user taps.
    	transaction.commit();
    	fragManager.executePendingTransactions();
    	
    	// The connection check replies through a Handler on the main thread, so
    	// checkConnectionResponse can touch views directly.
    	Api api = new Api();
    	Handler.Callback callBack = new Handler.Callback() {
    		
    		@Override
    		public boolean handleMessage(Message msg) {
    			
    			ServerResponse response = (ServerResponse) msg.obj;
    			
    			checkConnectionResponse(response);
    			
    			return false;
    		}
    		
    	};
    	
    	Handler handler = new Handler(callBack);
    	
    	api.checkConnection(handler);
    	
    	hasUpdatedMatchOnServer = false;
    	
    	// Each connectivity change broadcast repeats the same connection check, so the online flag
    	// and status text follow the network while the screen is open.
    	BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {

    		@Override
    		public void onReceive(Context context, Intent intent) {
				
    	    	Api api = new Api();
    	    	Handler.Callback callBack = new Handler.Callback() {
    	    		
    	    		@Override
    	    		public boolean handleMessage(Message msg) {
	    	    		
	    	    		ServerResponse response = (ServerResponse) msg.obj;
	    	    							
	    	    		checkConnectionResponse(response);
	    	    		
	    	    		return false;
    	    		}
    	    		
    	    	};
    	    	
	    		Handler handler = new Handler(callBack);
	    		
				api.checkConnection(handler);
    	    	
			}
    		
    	};
    	
    	IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    	registerReceiver(networkStateReceiver, filter);
		
		// The toggle links the action bar home button with the drawer. syncState is posted so it
		// runs after the drawer's own state is restored, when the indicator can be drawn
		// correctly.
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_navigation_drawer, R.string.live_menu_open_drawer, R.string.live_menu_close_drawer) {
			
			@Override
			public void onDrawerClosed(View view) {
				
				super.onDrawerClosed(view);

			}
			
			@Override
			public void onDrawerOpened(View view) {
				
				super.onDrawerOpened(view);
				
			}

			
		};
		
		drawerLayout.post(new Runnable() {
			
			@Override
			public void run() {
				
				drawerToggle.syncState();
			}

		});

        drawerLayout.setDrawerListener(drawerToggle);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
		
        // The drawer menu is inflated without a parent and added to the left drawer, so
        // updateAutoSendDrawerButton can find its auto send button through drawerLayout.
        LinearLayout leftDrawer = (LinearLayout) findViewById(R.id.left_drawer);
        LinearLayout menuLayout = (LinearLayout) this.getLayoutInflater().inflate(R.layout.live_drawer_menu, null);

        leftDrawer.addView(menuLayout);
        
		SharedPreferences settings = getSharedPreferences(SmartCoachActivity.SETTINGS, Context.MODE_PRIVATE);
		
		// Auto send is off by default, here and wherever the setting is read.
		Boolean autoSend = settings.getBoolean(AUTO_SEND_SETTING, false);
		
		updateAutoSendDrawerButton(autoSend);    	

    	errorMessages = new ArrayList<String>();
		
    	editingField = false;
    	editingAction = false;
		editingStartingPlayer = false;
		editingEndingPlayer = false;
		editingGoal = false;
		
		// The small background patch shows the sport's background image, looked up by sport id.
		RelativeLayout smallBackgroundPatch = (RelativeLayout) findViewById(R.id.small_background_patch);
		
		smallBackgroundPatch.setBackground(AssetUtil.getBackgroundNoCache(FullDataBundle.getInstance().getSportId(), this.getApplicationContext()));

		// Offline until the first connection reply arrives; realSendToCoach saves locally while
		// this is false.
		online = false;
		
		currentTab = "";
		
	}

   	/**
   	 * Saves what onCreate cannot rebuild: the first-run flag, the real-time origin, the match
   	 * clock, the action under construction and the last period marker.
   	 */
   	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		outState.putBoolean(SI_FIRST_RUN, firstRunComplete);
		
		outState.putLong(SI_START_DATE, startTime.getTime());
		
		outState.putInt(SI_CURRENT_TIME, currentTime);
		
		outState.putParcelable(SI_CURRENT_ACTION, currentFieldAction);
		
		outState.putParcelable(SI_LAST_PERIOD, lastPeriod);
		
	}
	
   	/**
   	 * The drawer toggle consumes the home button press to open or close the drawer; any other item
   	 * goes to the default handling.
   	 */
   	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
   		
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        
        return super.onOptionsItemSelected(item);
        
    }
   	
	/**
	 * This shows the matching message and returns true for a null response, code 500, a JSON parse
	 * error or any code other than 200. Nothing is shown once the activity is finishing, but such a
	 * response still counts as an error.
	 */
	protected boolean serverResponseHasError(ServerResponse response) {
		
		boolean hasError = false;
		
		if (!this.isFinishing()) {
			
			if (response == null) {
						
				Toast.makeText(getApplicationContext(), R.string.call_failed_no_server, Toast.LENGTH_LONG).show();
		    	
				hasError = true;
				
			} else if (response.getCode() == 500) {
				
				updateNotifications(NOTIFICATION_ERROR, true);
				
				hasError = true;
				
			} else if (response.getCode() == Api.JSON_PARSE_ERROR) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setTitle(response.getMessage());
				builder.setMessage(response.getResponse());
				builder.setPositiveButton("OK", null);
				builder.show();
				
				hasError = true;
	    	
			} else if (response.getCode() != 200) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setMessage(response.getMessage());
				builder.setPositiveButton("OK", null);
				builder.show();
	    		
				hasError = true;
					    		
			} else if (response.getCode() == Api.SOCKET_TIMEOUT) { 
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setTitle(R.string.timeout_alert_title);
				builder.setMessage(getString(R.string.timeout_alert_message) + "\n" + response.getMessage());
				builder.setPositiveButton("OK", null);
				builder.show();
				
				hasError = true;
				
			}	
			
		}
		
		return hasError || response == null || response.getCode() != 200;
		
	}

    /**
     * Passing configuration changes to the drawer toggle keeps its indicator in step after
     * rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	
        super.onConfigurationChanged(newConfig);
        
        drawerToggle.onConfigurationChanged(newConfig);
        
    }
	
	/**
	 * Maps a connection check reply to a network state. A null reply means offline; codes 200 and
	 * 442 both mean online; any other code leaves the current state and status text unchanged.
	 */
	protected void checkConnectionResponse(ServerResponse response) {

		if (response == null) {

			goOffline();
			
		} else if (response.getCode() == 200) {

			goOnline();
	    								    							
		} else if (response.getCode() == 442) {
			
			goOnline();
			
		}

	}
	
	/**
	 * The online flag is cleared even when the action bar is not built yet; the status text is
	 * only updated once networkStatus exists.
	 */
	public void goOffline() {
	
		online = false;
		
		if (networkStatus != null) {
			
			networkStatus.setText(R.string.offline);
			networkStatus.setTextColor(getResources().getColor(R.color.black_text));
			notificationArea.setBackgroundResource(R.drawable.offline_background);
			
		}
		
	}
	
	/**
	 * Without an API token, this shows "connecting" and requests a token with the stored
	 * credentials; getTokenResponse then completes going online. With a token, it goes online at
	 * once and pushes to the server every custom action not yet synced.
	 */
	public void goOnline() {
					
		if (FullDataBundle.getInstance().getApiToken().equals(FullDataBundle.NO_TOKEN)) {
		
			networkStatus.setText(R.string.connecting);
			networkStatus.setTextColor(getResources().getColor(R.color.red_text));
			notificationArea.setBackgroundResource(0);
			
			Handler.Callback getTokenCallback = new Handler.Callback() {
				
				@Override
				public boolean handleMessage(Message msg) {
					
					ServerResponse response = (ServerResponse) msg.obj;
					
					getTokenResponse(response);
				
					return false;
					
				}
				
			};
			
			Handler handler = new Handler(getTokenCallback);
			
			Api api = new Api();
			api.getToken(FullDataBundle.getInstance().getUserName(), FullDataBundle.getInstance().getPassword(), FullDataBundle.getInstance().getVersion(), "ANDROID_APP", handler); 

		} else {
			
			online = true;
			
			if (networkStatus != null) {
				
				networkStatus.setText(R.string.online);
				networkStatus.setTextColor(getResources().getColor(R.color.green_text));
				notificationArea.setBackgroundResource(0);
				
			}
			
			ArrayList<CustomAction> createOnServer = new ArrayList<CustomAction>();
			
			// Collects unsynced actions from the bundle's list of all custom actions.
			// createCustomActionsOnServer is called even when the collected list is empty.
			for (CustomAction testAction : FullDataBundle.getInstance().getCustomActions()) {
				
				if (!testAction.getSyncedWithServer()) {
					
					createOnServer.add(testAction);
					
				}
				
			}

			createCustomActionsOnServer(createOnServer);
			
		}

	}
	
	/**
	 * Only a 200 reply brings the screen online. A null reply shows a toast, and any other code
	 * shows nothing, leaving the status on "connecting" and online false.
	 */
	public void getTokenResponse(ServerResponse response) {

		if (response == null) {
			
			Toast.makeText(getApplicationContext(), getString(R.string.response_null), Toast.LENGTH_LONG).show();
	    	
		} else {
			
	    	if (response.getCode() == 200) {
	    						    		
	    		Toast.makeText(this, getString(R.string.login_successful) + ": " + getString(R.string.loading_data), Toast.LENGTH_SHORT).show();

	    		// The token is taken from the parsed user profile and stored in the bundle, so
	    		// later goOnline calls skip the token request.
	    		UserProfile profile = Api.parseUserProfile(response, getApplicationContext(), FullDataBundle.getInstance().getUserName());

	    		FullDataBundle.getInstance().setApiToken(profile.getToken());
	    		online = true;

	    		networkStatus.setText(R.string.online);
	    		networkStatus.setTextColor(getResources().getColor(R.color.green_text));
	    		notificationArea.setBackgroundResource(0);
				
				// The same unsynced custom action push as in goOnline, done here because this path
				// reaches the online state without going through goOnline's else branch.
				ArrayList<CustomAction> createOnServer = new ArrayList<CustomAction>();
				
				for (CustomAction testAction : FullDataBundle.getInstance().getCustomActions()) {
					
					if (!testAction.getSyncedWithServer()) {
						
						createOnServer.add(testAction);
						
					}
					
				}
	    						    		
				createCustomActionsOnServer(createOnServer);
				
	    	}
			
		}
		
	}

	/**
	 * Sends the match record with its period and overtime lengths in minutes. The lengths come
	 * from per-user preferences whose keys are the user name followed by the setting name, falling
	 * back to the sport definition's durations; getPeriodEndTime and getPeriodStartTime read the
	 * same values.
	 */
	protected void updateMatch() {
		
		Handler.Callback callBack = new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				
				ServerResponse response = (ServerResponse) msg.obj;
				
				updateMatchResponse(response);
				
				return false;
				
			}
			
		};
		
		Handler handler = new Handler(callBack);
		
		Api api = new Api();
		
		SharedPreferences settings = getSharedPreferences(SmartCoachActivity.SETTINGS, Context.MODE_PRIVATE);
		int periodTime = settings.getInt(FullDataBundle.getInstance().getUserName() + FieldActionsSettingsActivity.PERIOD_TIME, FullDataBundle.getInstance().getSportDefinition().getDurationPeriod());
		int extraTime = settings.getInt(FullDataBundle.getInstance().getUserName() + FieldActionsSettingsActivity.OVERTIME_TIME, FullDataBundle.getInstance().getSportDefinition().getDurationOvertime());
		
		api.updateMatch(match.getUid(), match, periodTime, extraTime, handler);
		
	}
	
	/**
	 * On success the saved copy on the device is marked as updated on the server, or, if no saved
	 * copy exists yet, one is created with that mark. On failure the flag is cleared so the next
	 * send calls updateMatch again.
	 */
	protected void updateMatchResponse(ServerResponse response) {
		
		if (!serverResponseHasError(response)) {
			
			SavedMatch toUpdate = FullDataBundle.getInstance().getMatchStore().getSavedMatch(match.getUid());
			
			if (toUpdate != null) {
				
				toUpdate.setUpdatedInServer(true);
				FullDataBundle.getInstance().getMatchStore().saveToDevice(getApplicationContext());
				
			} else {
				
				saveMatchOffline(true);
				
			}

		} else {
			
			hasUpdatedMatchOnServer = false;
			
		}
		
	}
	
	/**
	 * Runs on every clock tick after the first run. While the clock ticks, the bar keeps its
	 * normal colour; while it is stopped, each tick swaps between the normal and the blink colour,
	 * so the bar flashes once a second. The swap reads the bar background as a ColorDrawable and
	 * does nothing if it has none.
	 */
	protected void updateActionBarColor() {

		if (clockMode.equals(CLOCK_TICKING)) {
			
			actionBarView.setBackgroundColor(getResources().getColor(R.color.live_action_bar_back));

		} else {
						
			ColorDrawable back = (ColorDrawable) actionBarView.getBackground();
					
			if (back != null) {
			
				if (back.getColor() == getResources().getColor(R.color.clock_stop_blink_even)) {
					
					actionBarView.setBackgroundColor(getResources().getColor(R.color.live_action_bar_back));
					
				} else {
					
					actionBarView.setBackgroundColor(getResources().getColor(R.color.clock_stop_blink_even));
					
				}
				
			}
			
		}
		
		// Only the most recent cue is checked. While it is in progress, the custom tab button
		// alternates between the warning colour and its normal or highlighted colour on each tick;
		// once it ends, the button returns to the colour for whether the custom tab is open.
		if (customActionCues.size() > 0) {
			
			CustomActionCue lastCue = customActionCues.get(customActionCues.size() - 1);
			Button customBtn = (Button) findViewById(R.id.custom_faketab_button);
		
			if (lastCue.isInProgress()) {
				
				ColorDrawable otherBack = (ColorDrawable) customBtn.getBackground();
				
				if (otherBack != null) {
					
					if (otherBack.getColor() == getResources().getColor(R.color.tab_back_color_warn)) {
						
						if (currentTab.equals(CUSTOM)) {
							
							customBtn.setBackgroundColor(getResources().getColor(R.color.tab_back_color_high));
							
						} else {
							
							customBtn.setBackgroundColor(getResources().getColor(R.color.tab_back_color));
							
						}

					} else {
						
						customBtn.setBackgroundColor(getResources().getColor(R.color.tab_back_color_warn));
						
					}
					
				}

			} else {

				if (currentTab.equals(CUSTOM)) {
					
					customBtn.setBackgroundColor(getResources().getColor(R.color.tab_back_color_high));
					
				} else {

					customBtn.setBackgroundColor(getResources().getColor(R.color.tab_back_color));
					
				}
				
			}
			
		}
				
	}
	
	/**
	 * Returns, in seconds, the nominal match time at which the current period ends, using the
	 * period and overtime lengths in minutes. For example, with 45-minute periods, a last marker
	 * for normal period 2 gives 2 * 45 * 60 = 5400. With two normal periods and 15-minute
	 * overtime, overtime period 1 gives (2 * 45 + 1 * 15) * 60 = 6300. With no marker yet it is
	 * the end of period 1; any other marker type gives 0.
	 */
	protected int getPeriodEndTime() {
		
		int periodEnd = 0;
		
		SharedPreferences prefs = getSharedPreferences(SmartCoachActivity.SETTINGS, Context.MODE_PRIVATE);
		
		int periodTime = prefs.getInt(FullDataBundle.getInstance().getUserName() + FieldActionsSettingsActivity.PERIOD_TIME, FullDataBundle.getInstance().getSportDefinition().getDurationPeriod());
		int extraTime = prefs.getInt(FullDataBundle.getInstance().getUserName() + FieldActionsSettingsActivity.OVERTIME_TIME, FullDataBundle.getInstance().getSportDefinition().getDurationOvertime());
		
		if (lastPeriod == null) {
			
			periodEnd = periodTime * 60;
			
		} else if (lastPeriod.getSpecialType().equals(FieldAction.PERIOD_START) || lastPeriod.getSpecialType().equals(FieldAction.PERIOD_END)) {
			
			periodEnd = (lastPeriod.getPeriod() * periodTime) * 60;
			
		} else if (lastPeriod.getSpecialType().equals(FieldAction.PERIOD_START_OVERTIME) || lastPeriod.getSpecialType().equals(FieldAction.PERIOD_END_OVERTIME)) {
			
			periodEnd = (FullDataBundle.getInstance().getSportDefinition().getNumberPeriods() * periodTime + lastPeriod.getPeriod() * extraTime) * 60;
			
		}
		
		return periodEnd;
		
	}
	
	/**
	 * Returns, in seconds, the nominal start of the current period, one period before the matching
	 * end time. With 45-minute periods, normal period 2 starts at 2700; with two normal periods
	 * and 15-minute overtime, overtime period 1 starts at 90 * 60 = 5400. With no marker it is 0.
	 */
	protected int getPeriodStartTime() {

		int periodStart = 0;
		
		SharedPreferences prefs = getSharedPreferences(SmartCoachActivity.SETTINGS, Context.MODE_PRIVATE);
		
		int periodTime = prefs.getInt(FullDataBundle.getInstance().getUserName() + FieldActionsSettingsActivity.PERIOD_TIME, FullDataBundle.getInstance().getSportDefinition().getDurationPeriod());
		int extraTime = prefs.getInt(FullDataBundle.getInstance().getUserName() + FieldActionsSettingsActivity.OVERTIME_TIME, FullDataBundle.getInstance().getSportDefinition().getDurationOvertime());
		
		if (lastPeriod != null) {

			if (lastPeriod.getSpecialType().equals(FieldAction.PERIOD_START) || lastPeriod.getSpecialType().equals(FieldAction.PERIOD_END)) {
				
				periodStart = ((lastPeriod.getPeriod() - 1) * periodTime) * 60;
				
			} else if (lastPeriod.getSpecialType().equals(FieldAction.PERIOD_START_OVERTIME) || lastPeriod.getSpecialType().equals(FieldAction.PERIOD_END_OVERTIME)) {
				
				periodStart = (FullDataBundle.getInstance().getSportDefinition().getNumberPeriods() * periodTime + (lastPeriod.getPeriod() - 1) * extraTime) * 60;
				
			}
			
		}
		
		return periodStart;
		
	}
	
    /**
     * When the clock counts down, the typed value is the time left in the period, so it is
     * subtracted from the period end. With an end of 2700 s, typing 10:00 sets currentTime to 2700
     * - 600 = 2100.
     */
    public void setNewTime(int m, int s) {
    	
    	if (clockDirection.equals(CLOCK_UP)) {
    		
    		currentTime = m * 60 + s;
    		
    	} else {
    		
    		currentTime = getPeriodEndTime() - (m * 60 + s);
    		
    	}
    	    	
    }
    
	/**
	 * Builds the custom action bar each time the options menu is created. It shows team
	 * abbreviations and the score, and looks up the clock, notification and network widgets the
	 * rest of the screen updates. The call to updateNotifications here, with ignoreSend true, also
	 * recounts the score from the recorded actions.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		ActionBar ab = getActionBar();
		
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayShowTitleEnabled(false);
		
		LayoutInflater inflator = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		actionBarView = inflator.inflate(R.layout.live_custom_actionbar, null);
		
		ab.setCustomView(actionBarView);
		
		ab.setHomeButtonEnabled(true);
				
		TextView homeName = (TextView) actionBarView.findViewById(R.id.home_team_name);
		homeName.setText(match.getHomeTeam().getMiddleAbbreviatedName());
		
		TextView awayName = (TextView) actionBarView.findViewById(R.id.away_team_name);
		awayName.setText(match.getAwayTeam().getMiddleAbbreviatedName());
		
		TextView homeScore = (TextView) actionBarView.findViewById(R.id.home_score);
		homeScore.setText(homeGoals + "");
		
		TextView awayScore = (TextView) actionBarView.findViewById(R.id.away_score);
		awayScore.setText(awayGoals + "");
		
		clockText = (Button) actionBarView.findViewById(R.id.clock_text);
		
		notificationIcon = (ImageView) actionBarView.findViewById(R.id.notification_icon);
		
		notificationText = (TextView) actionBarView.findViewById(R.id.notification_number);
		
		notificationArea = (RelativeLayout) actionBarView.findViewById(R.id.notification_area);
			
		// The first notification update happens here because it needs notificationIcon and
		// notificationText, which exist only from this point.
		updateNotifications(NOTIFICATION_OK, true);
		
		clockText.setText(TimeUtil.formatTime(currentTime));
		
		networkStatus = (TextView) actionBarView.findViewById(R.id.network_status);

		// The first connection reply can come before this bar exists: show the state it left.
		if (online) {
			networkStatus.setText(R.string.online);
			networkStatus.setTextColor(getResources().getColor(R.color.green_text));
		}

		ImageButton timeoutBtn = (ImageButton) actionBarView.findViewById(R.id.timeout_btn);
		
		// For the sport with id 3 the timeout button is hidden; the other sports keep it.
		if (FullDataBundle.getInstance().getSportId() == 3) {
			
			if (timeoutBtn != null) {
			
				timeoutBtn.setVisibility(View.INVISIBLE);
			
			}
			
		}
		
		// The period indicator ends with the icon for the last period start in list order: period
		// 1 shows the first-half icon and any later period the second-half icon, with separate
		// icons for overtime. End markers leave it unchanged.
		ImageButton periodSelector = (ImageButton) actionBarView.findViewById(R.id.half_indicator);

		for (FieldAction action : fieldActions) {
			
			if (action.getSpecial() && action.getSpecialType().equals(FieldAction.PERIOD_START)) {
				
				if (action.getPeriod() == 1) {
					
			        periodSelector.setImageResource(R.drawable.first_half);
			        
				} else {
					
			        periodSelector.setImageResource(R.drawable.second_half);
			        
				}
				
			} else if (action.getSpecial() && action.getSpecialType().equals(FieldAction.PERIOD_START_OVERTIME)) {
				
				if (action.getPeriod() == 1) {
					
			        periodSelector.setImageResource(R.drawable.first_half_extra);
			        
				} else {
					
			        periodSelector.setImageResource(R.drawable.second_half_extra);
			        
				}
				
			}
			
		}

		return true;
	}
	
	/**
	 * Moves the action under construction to its next step. It refreshes the preview, then asks
	 * the action, in this order, whether it needs an action menu entry, a goal position, an ending
	 * position or an ending player, and shows the panel or highlight for the first missing piece.
	 * A complete action is stamped, listed, counted and cleared from the field. Starting player
	 * and position are asked for by fieldClicked and playerClicked, not here.
	 */
	protected void checkCurrentFieldAction() {
		
		FragmentManager fragManager = getFragmentManager();
		
		PreviewFragment previewFrag = (PreviewFragment) fragManager.findFragmentById(R.id.live_preview);
    	previewFrag.updateFieldAction(currentFieldAction);
    	
    	if (currentFieldAction.needsSimpleAction()) {

    		SimpleActionsFragment actionsFrag = new SimpleActionsFragment();
	    	Bundle actionsBundle = new Bundle();
	    	actionsBundle.putParcelableArrayList(MENU, FullDataBundle.getInstance().getUserDefinedMenu());
	    	actionsBundle.putBoolean(GLOW_AT_START, true);
	    	actionsFrag.setArguments(actionsBundle);
	    	FragmentTransaction transaction = fragManager.beginTransaction();
	    	transaction.replace(R.id.live_field, actionsFrag);
	    	transaction.commit();
    		    		
    	} else if (currentFieldAction.needsGoalPosition()) {
    		
    		FragmentTransaction transaction = fragManager.beginTransaction();
        	
    		Bundle goalBundle = new Bundle();
	    	goalBundle.putBoolean(GLOW_AT_START, true);
    		
	    	GoalFragment goalFrag = new GoalFragment();
	    	goalFrag.setArguments(goalBundle);
        	
        	transaction.replace(R.id.live_field, goalFrag);
        	transaction.commit();   		
        	
    	} else if (currentFieldAction.needsEndingPosition()) {
    		
    		FragmentTransaction transaction = fragManager.beginTransaction();
    		
    		Bundle fieldBundle = new Bundle();
    		fieldBundle.putBoolean(GLOW_AT_START, true);
    		
    		FieldFragment fieldFrag = new FieldFragment();
    		fieldFrag.setArguments(fieldBundle);
        	
        	transaction.replace(R.id.live_field, fieldFrag);
        	transaction.commit();
        	
    	    // The field panel must be attached before showFieldDirection and showFieldHint can
    	    // reach it, so the transaction is run at once.
    	    fragManager.executePendingTransactions();

        	showFieldDirection();
        	
        	fieldFrag.showFieldHint();
        	
    	} else if (currentFieldAction.needsEndingPlayer()) {
    		
    		highlightPlayerZone();
    		
    	} else if (currentFieldAction.isComplete()) {
    		
    		checkActionTime();
    		
    		// An action picked from the list with actionClicked is already in fieldActions, so it
    		// is not added a second time when its edit completes.
    		if (fieldActions.indexOf(currentFieldAction) == -1) {
    			
    			fieldActions.add(currentFieldAction);
    			
    		}
    		
    		if (!currentTab.equals(SHOT) && currentTab.equals(LIST)) {

    			fieldActionListFragment.displayFieldAction(currentFieldAction);
    			
    		}
    		
    		// ignoreSend is false here, so completing an action can start an automatic send or a
    		// device save.
    		updateNotifications(NOTIFICATION_OK, false);
    		
    		// Cards recorded by the action are set on its starting player and both team panels are
    		// redrawn to show them.
    		if (currentFieldAction.hasYellowCard()) {
    			
    			currentFieldAction.getStartingPlayer().setYellowCard(true);
    			
    			homeTeamFrag.updateView();
    			awayTeamFrag.updateView();
    			
    		}
    		
    		if (currentFieldAction.hasRedCard()) {
    			
    			currentFieldAction.getStartingPlayer().setRedCard(true);
    			
    			homeTeamFrag.updateView();
    			awayTeamFrag.updateView();
    			
    		}

    		// Passing false keeps the completed action as currentFieldAction, so the next tap goes
    		// through setNewActionIfNeeded and starts a new action chained from it.
    		backToStart(false);
    		
    		int indexOfCurrent = fieldActions.indexOf(currentFieldAction);

    		// The list gets true only when the completed action is the last one in it, as after a
    		// new action; an edited older action passes false.
    		if (indexOfCurrent == fieldActions.size() - 1) {
    			
    			fieldActionListFragment.updateList(true);
    			
    		} else {
    			
    			fieldActionListFragment.updateList(false);
    			
    		}
    		
    	}
    		
    	
    	// A second pass makes the newly shown menu or goal panel glow. It acts only when the panel
    	// found in the field area is already of that class; the transaction above was committed
    	// without being run, so the lookup can still return the earlier panel.
    	if (currentFieldAction.needsSimpleAction()) {
    		
    		Fragment testFrag = fragManager.findFragmentById(R.id.live_field);
    		
    		if (testFrag.getClass().equals(SimpleActionsFragment.class)) {
    			
        		SimpleActionsFragment actionsFrag = (SimpleActionsFragment) testFrag;
        		actionsFrag.animateGlow();
        		
    		}
    		
    	}
    	
    	if (currentFieldAction.needsGoalPosition()) {
    		
    		Fragment testFrag = fragManager.findFragmentById(R.id.live_field);
    		
    		if (testFrag.getClass().equals(GoalFragment.class)) {
    			
        		GoalFragment goalFrag = (GoalFragment) testFrag;
        		goalFrag.animateGlow();
        		
    		}
    		
    	}
    		
	}
	
	/**
	 * Returns the field area to a plain field panel. If the action still lacks an ending player,
	 * it gets the incognito player of the team it needs: its own team when the second player is a
	 * team-mate, otherwise the opponent. With clearPreview true, the action is dropped for a fresh
	 * one and the preview and team highlights are reset. Every edit flag is cleared at the end.
	 */
	protected void backToStart(Boolean clearPreview) {
		
		if (currentFieldAction.needsEndingPlayer() && currentFieldAction.getEndingPlayer() == null) {
    			
    		if (currentFieldAction.secondPlayerIsInSameTeam()) {
    			
    			currentFieldAction.setEndingPlayer(currentFieldAction.getTeam().getIncognito(this));
    			
    		} else {
    			
    			// Teams are compared by uid to find the opponent, whose incognito player then
    			// becomes the ending player.
    			if (currentFieldAction.getTeam().getUid().equals(match.getHomeTeam().getUid())) {
    			 
    				currentFieldAction.setEndingPlayer(match.getAwayTeam().getIncognito(this));
    				
    			} else {
    				
    				currentFieldAction.setEndingPlayer(match.getHomeTeam().getIncognito(this));
    				
    			}
    			
    		}
    		
    		if (currentTab.equals(LIST)) {
    			
    			fieldActionListFragment.updateList(false);
    			
    		}
    		
    	}
    	
    	// A fresh action starts unsynced, and the preview's undo button goes back to its undo
    	// icon.
    	if (clearPreview) {
    		
			currentFieldAction = new FieldAction();
	    	currentFieldAction.setSyncedWithServer(false);
			
			previewFrag.setUndoIcon("undoIcon");
			
	    	// The shot tab replaces the info panel with stats, so clearing the action also
	    	// switches to the custom tab.
	    	if (currentTab.equals(SHOT)) {
	    		
    			showCustom(null);
    			
	    	}

    	}
		
		FragmentManager fragManager = getFragmentManager();
    	FragmentTransaction transaction = fragManager.beginTransaction();
    	FieldFragment fieldFragment = new FieldFragment();
    	transaction.replace(R.id.live_field, fieldFragment);
    	transaction.commit();
    	// The new field panel must be attached before showFieldDirection and setToAnimateLine can
    	// use it.
    	fragManager.executePendingTransactions();
    	showFieldDirection();
    	    	
    	// A finished action with an ending position gets its start-to-end line animated on the new
    	// field.
    	if (currentFieldAction.getEndingPosition() != null) {
    		
    		fieldFragment.setToAnimateLine(currentFieldAction.getStartingPosition(), currentFieldAction.getEndingPosition());
    		
    	}
    	
    	if (clearPreview) {
    		
    		PreviewFragment previewFrag = (PreviewFragment) fragManager.findFragmentById(R.id.live_preview);
    		previewFrag.updateFieldAction(currentFieldAction);
    		
    	}
    	
    	if (clearPreview) {
    		
    		homeTeamFrag.clearHighlights();
    		awayTeamFrag.clearHighlights();
    		
    		if (currentTab == SHOT) {
    			
    			infoFragment.resetFilters();
    			
    		}
    		
    	}
    	    	
    	editingAction = false;
    	editingEndingPlayer = false;
    	editingField = false;
    	editingGoal = false;
    	editingStartingPlayer = false;

	}
	
	/**
	 * Undo behaves differently before and after the first run. Before the first run it reshows the
	 * first-run panel with the same CONTINUE and LAST_ACTION arguments as onCreate. After it, it
	 * drops the action under construction through backToStart(true); an action already added to
	 * fieldActions stays in the list.
	 */
	public void undoFieldAction(View view) {
		
		if (firstRunComplete == false) {

	    	FragmentManager fragManager = getFragmentManager();
	    	FragmentTransaction transaction = fragManager.beginTransaction();
			FirstRunFragment firstRun = new FirstRunFragment();
			
			Bundle firstRunBundle = new Bundle();
			
            firstRunBundle.putBoolean(CONTINUE, fieldActions.size() > 0 ? true : false);
            
            if (fieldActions.size() > 0) {
            	
            	firstRunBundle.putParcelable(LAST_ACTION, fieldActions.get(fieldActions.size() - 1));
            	
            }
           
            firstRun.setArguments(firstRunBundle);
			
			transaction.replace(R.id.live_field, firstRun);
			transaction.commit();
			
			previewFrag.setUndoIcon("undoIcon");
			
    		homeTeamFrag.clearHighlights();
    		awayTeamFrag.clearHighlights();
			
		} else {
				
			backToStart(true);
			
		}
		
	}
	
	/**
	 * A time of -1 marks an action that has not been stamped yet, so each action is stamped at
	 * most once, with the first tap that reaches it. The clip window around the real time comes
	 * from TIME_BEFORE and TIME_AFTER, 10 s each by default, and cannot start before 0: real time
	 * 5 gives 0 to 15, real time 100 gives 90 to 110.
	 */
	public void checkActionTime() {
    	
    	if ((int) currentFieldAction.getTime() == -1) {
    		
    		int realTime = getRealTime();

    		currentFieldAction.setTimes(currentTime, realTime);
    		
    		SharedPreferences preferences = getSharedPreferences(SmartCoachActivity.SETTINGS, MODE_PRIVATE);
    		int start = preferences.getInt(FieldActionsSettingsActivity.TIME_BEFORE, 10);
    		int end = preferences.getInt(FieldActionsSettingsActivity.TIME_AFTER, 10);
    		
    		currentFieldAction.setStartTime(Math.max(0, realTime - start));
    		currentFieldAction.setEndTime(realTime + end);
    		
    		// The device's ANDROID_ID is stored on the action to record which device made it.
    		String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
    		
    		currentFieldAction.setDeviceId(androidId);
    		
    	}
    	
    }
	
	/**
	 * Handles a tap on the field. In field edit mode, the tap replaces the ending position if the
	 * action needs one, else the starting position, and marks the action modified. Otherwise a
	 * completed action is first chained into a new one, and the tap fills the ending position when
	 * one is needed or already set, else the starting position. The first checkActionTime stamps
	 * the action being tapped; the second stamps a new action created by setNewActionIfNeeded.
	 */
	@Override
	public void fieldClicked(Point position) {
		
		checkActionTime();			
	
		FieldFragment fieldFrag = (FieldFragment) getFragmentManager().findFragmentById(R.id.live_field);

		if (editingField) {
			
			if (currentFieldAction.needsEndingPosition()) {
			
				currentFieldAction.setEndingPosition(position);
				
			} else {
				
				currentFieldAction.setStartingPosition(position);
				
			}

	    	previewFrag.updateFieldAction(currentFieldAction);
	    	
	    	// An edit marks the action modified, so it is sent again as a change, and refreshes
	    	// the count without starting an automatic send.
	    	if (!currentFieldAction.getModified()) {
	    		
				updateNotifications(NOTIFICATION_OK, true);
				
			}

			currentFieldAction.setModified(true);
			
			updateNotifications(NOTIFICATION_OK, true);
	    	
	    	editingField = false;
	    	
	    	fieldActionListFragment.updateList(false);
	    	
	    	
		} else {

			setNewActionIfNeeded();
			checkActionTime();
			
			// An action that already has an ending position gets it replaced, so tapping again
			// moves the end of the line.
			if (currentFieldAction.needsEndingPosition() || currentFieldAction.getEndingPosition() != null) {
				
				currentFieldAction.setEndingPosition(position);
				
				if (fieldFrag != null) {
					
					fieldFrag.animateLine(currentFieldAction.getStartingPosition(), currentFieldAction.getEndingPosition());
					
				}

			} else {
				
				currentFieldAction.setStartingPosition(position);
			
			}
			
			// If the tap came before any player was chosen, both team panels glow and hint on
			// their side of the field to ask for the starting player.
			if (currentFieldAction.needsStartingPlayer()) {
				
				TeamFragment leftTeam = (TeamFragment) getFragmentManager().findFragmentById(R.id.left_team);
				TeamFragment rightTeam = (TeamFragment) getFragmentManager().findFragmentById(R.id.right_team);
				
				if (leftTeam != null) {
					
					leftTeam.animateGlow();
					
					if (fieldFrag != null) {
						
						fieldFrag.showLeftPlayerHint();
						
					}
					
				}
				
				if (rightTeam != null) {
						
					rightTeam.animateGlow();
					
					if (fieldFrag != null) {
						
						fieldFrag.showRightPlayerHint();
						
					}
					
				}
				
			}
			
		}
		
		checkCurrentFieldAction();

	}

	/**
	 * Handles a tap on a player. Before the first run only the shot tab uses it, as a stats
	 * filter. Otherwise it either sets the starting player and team of a new or chained action, or
	 * sets the ending player after checking the player's team. In a preview edit mode it replaces
	 * the player being edited. Every accepted tap ends in checkCurrentFieldAction.
	 */
	@Override
	public void playerClicked(Team team, Player player) {
		
		if (!firstRunComplete) {
			
			if (!currentTab.equals(SHOT)) {
			
				homeTeamFrag.clearHighlights();
				awayTeamFrag.clearHighlights();
				
				return;
			
			}
			
		}
		
		// Only the tapped team keeps its highlight; the other panel is cleared.
		if (homeTeamFrag.getTeam().equals(team)) {
    				
			awayTeamFrag.clearHighlights();

		} else {
			
			homeTeamFrag.clearHighlights();
			
		}
		
		// On the shot tab a player tap only filters the stats and info panels and records nothing.
		if (currentTab.equals(SHOT)) {
			
			liveStatsFrag.setPlayerFilter(player);
			infoFragment.setPlayerFilter(player, team.getType());
			
			return;
			
		}
    		
		if (!editingStartingPlayer && !editingEndingPlayer && !editingAction) {
			
	    	setNewActionIfNeeded();
	    	    		
	    	if (currentFieldAction.needsEndingPlayer()) {

	    		// For a team-mate, a second player must be from the action's team and, unless
	    		// incognito, not the starting player; for an opponent, the player must come from
	    		// the other team. A wrong choice shows a toast naming the team to pick from, and
	    		// the action is left unchanged.
	    		if (currentFieldAction.secondPlayerIsInSameTeam()) {
	    			
	    			if (currentFieldAction.getStartingPlayer().equals(player) && !currentFieldAction.getStartingPlayer().getIncognito()) {
	    				
	    				Toast.makeText(getApplicationContext(), getString(R.string.same_player), Toast.LENGTH_SHORT).show();
	    				
	    				return;
	    				
	    			} else if (!currentFieldAction.getTeam().equals(team)) {
	    				
	    				Toast.makeText(getApplicationContext(), getString(R.string.wrong_team_player) + " " + currentFieldAction.getTeam().getName(), Toast.LENGTH_SHORT).show();
	    				
	    				return;
	    				
	    			} else {
	    				
	    				currentFieldAction.setEndingPlayer(player);
	    				
	    			}
	    			
	    		} else {

	    			
	    			if (currentFieldAction.getTeam().equals(team)) {
	    				
	    				Team teamToDisplay;
	    				
	    				if (match.getHomeTeam().equals(team)) {
	    					
	    					teamToDisplay = match.getAwayTeam();
	    					
	    				} else {
	    					
	    					teamToDisplay = match.getHomeTeam();
	    					
	    				}

	    				Toast.makeText(getApplicationContext(), getString(R.string.wrong_team_player) + " " + teamToDisplay.getName(), Toast.LENGTH_SHORT).show();

	    				return;
	    				
	    			} else {
	    				
	    				currentFieldAction.setEndingPlayer(player);
	    				
	    			}
	    			
	    		}

	    	} else {
		    	
	    		currentFieldAction.setTeam(team);
	    		
	    		currentFieldAction.setStartingPlayer(player);
	    		
	    		String oldTeamUid = currentFieldAction.getTeam().getUid();
	    		
	    		currentFieldAction.setTeam(team);

	    		if (!team.getUid().equals(oldTeamUid)) {
	    			
	        		currentFieldAction.switchDirection();
	    			
	    		}
	    		
	        	// The direction follows the side of the screen: a team whose panel is in the left
	        	// container attacks to the right, and one on the right attacks to the left, so
	        	// switchTeams changes the direction of later actions.
	        	TeamFragment testFrag = (TeamFragment) getFragmentManager().findFragmentById(R.id.left_team);
	        	
	        	if (testFrag != null) {
	        	
		        	if (testFrag.getTeam().getUid().equals(team.getUid())) {
		        		
		        		currentFieldAction.setDirection("right");
		        		
		        	} else {
		        		
		        		currentFieldAction.setDirection("left");
		        		
		        	}
	        	
	        	}
	    		showFieldDirection();
		    	
	    	}
	    	
	    	// When the starting position is still missing, the field panel glows and shows its
	    	// hint.
	    	if (currentFieldAction.needsStartingPosition()) {
	    		
	    		Fragment testFrag = getFragmentManager().findFragmentById(R.id.live_field);
	    		
	    		if (testFrag.getClass().equals(FieldFragment.class)) {
	    			
	        		FieldFragment fieldFrag = (FieldFragment) testFrag;
	        		           		
	        		if (fieldFrag != null) {

	        			fieldFrag.animateGlow();
	        			fieldFrag.showFieldHint();

	        		}
	        			
	    		}
	    		
	    	}
	    	
		} else {
			
			if (editingStartingPlayer) {
				
				// Changing the starting player carries any red or yellow card over to the new
				// player.
				if (currentFieldAction.hasRedCard()) {
					
					currentFieldAction.getStartingPlayer().setRedCard(false);
					player.setRedCard(true);
					
				}
				
				if (currentFieldAction.hasYellowCard()) {
					
					currentFieldAction.getStartingPlayer().setYellowCard(false);
					player.setYellowCard(true);
									
				}
				
				currentFieldAction.setStartingPlayer(player);
				
				String oldTeamUid = currentFieldAction.getTeam().getUid();
				
				// The old team's keeper is read before the team changes. If the new player is on
				// the other team, the action is mirrored: direction flipped, ending player
				// dropped, and a recorded goalkeeper replaced by that old team's keeper, who now
				// belongs to the opponent.
				Player tempGoalkeeper = currentFieldAction.getTeam().getGoalKeeper();

				currentFieldAction.setTeam(team);

				if (!team.getUid().equals(oldTeamUid)) {
					
	        		currentFieldAction.switchDirection();
	        		
	        		if (currentFieldAction.getEndingPlayer() != null) {
	        			
	        			currentFieldAction.setEndingPlayer(null);
	        			
					}
	        		
	        		if (currentFieldAction.getGoalKeeper() != null) {
	        			
	        			currentFieldAction.setGoalKeeper(tempGoalkeeper);
	        			
					}

	        		showFieldDirection();
					
				}
				
				highlightPlayerZone();
				
			} else if ((currentFieldAction.canDetermineSecondPlayerTeam() && currentFieldAction.secondPlayerIsInSameTeam()) || (!currentFieldAction.canDetermineSecondPlayerTeam() && currentFieldAction.getTeam().getPlayers().contains(currentFieldAction.getEndingPlayer()))) {
				
				// Second player in same team.
				if (currentFieldAction.getStartingPlayer().equals(player) && !currentFieldAction.getStartingPlayer().getIncognito()) {
					
    				Toast.makeText(getApplicationContext(), getString(R.string.same_player), Toast.LENGTH_SHORT).show();

    				return;
    				
    			} else if (!currentFieldAction.getTeam().equals(team)) {
    				
    				Toast.makeText(getApplicationContext(), getString(R.string.wrong_team_player) + " " + currentFieldAction.getTeam().getName(), Toast.LENGTH_SHORT).show();

    				return;
    				
    			} else {
    				
    				currentFieldAction.setEndingPlayer(player);
    				
    			}
				
			} else {
				
				// Second player in opponent team.
				if (currentFieldAction.getTeam().equals(team)) {

    				Team correctTeam;
    				
    				// The toast names the team the player is not in: a home player means the away
    				// team is the right one.
    				if (match.getHomeTeam().getPlayers().contains(player)) {
    					
    					correctTeam = match.getAwayTeam();
    					
    				} else {
    					
    					correctTeam = match.getHomeTeam();
    					
    				}

    				Toast.makeText(getApplicationContext(), getString(R.string.wrong_team_player) + " " + correctTeam.getName(), Toast.LENGTH_SHORT).show();

    				return;
					
				} else {
					
					currentFieldAction.setEndingPlayer(player);
					
				}
    			
			}
			
			// An accepted edit refreshes the preview, marks the action modified, clears the edit
			// flags and redraws the list; ignoreSend keeps it from starting an automatic send.
			previewFrag.updateFieldAction(currentFieldAction);
			
			currentFieldAction.setModified(true);
			
			updateNotifications(NOTIFICATION_OK, true);
			
			editingStartingPlayer = false;
			editingEndingPlayer = false;
			editingAction = false;
			
			fieldActionListFragment.updateList(false);
			
		}
		
		showFieldDirection();
		
		checkCurrentFieldAction();

	}

	/**
	 * Handles a choice from the action menu by setting the entry and its action types on the
	 * current action. If the entry needs an ending player that is not set yet, the field comes
	 * back with that player's zone highlighted. In action edit mode, the field area is then
	 * rebuilt for the new entry's needs before the usual checkCurrentFieldAction.
	 */
	@Override
	public void menuEntryClicked(MenuEntry menuEntry) {

    	currentFieldAction.setActions(menuEntry.getActions());
    	currentFieldAction.setEntry(menuEntry);
    	
    	if (currentFieldAction.needsEndingPlayer() && currentFieldAction.getEndingPlayer() == null) {

        	FragmentManager fragManager = getFragmentManager();
        	FragmentTransaction transaction = fragManager.beginTransaction();
        	FieldFragment fieldFragment = new FieldFragment();
        	transaction.replace(R.id.live_field, fieldFragment);
        	transaction.commit();
        	fragManager.executePendingTransactions();

        	showFieldDirection();
        	
        	highlightPlayerZone();
        	
    	}
    	
    	if (editingAction) {
    		
    		editingAction = false;
    		
    		// The old ending position may not fit the new entry, so it is cleared before choosing
    		// the next panel.
    		currentFieldAction.setEndingPosition(null);
    		
        	previewFrag.updateFieldAction(currentFieldAction);
        	
			currentFieldAction.setModified(true);
			
			updateNotifications(NOTIFICATION_OK, true);
			
			fieldActionListFragment.updateList(false);
    		    		
        	// A new entry needing a goal position keeps editingAction set, so the next goalClicked
        	// finishes the edit. One needing an ending position sets editingField instead, so the
        	// next field tap fills it. In both other branches the goal data of the old entry is
        	// cleared.
        	if (currentFieldAction.entryNeedsGoalPosition()) {
        		
        		editingAction = true;
            	
		    	FragmentManager fragManager = getFragmentManager();
		    	FragmentTransaction transaction = fragManager.beginTransaction();
		    	GoalFragment goalFrag = new GoalFragment();
		    	transaction.replace(R.id.live_field, goalFrag);
		    	transaction.commit();
		    	
        	} else if (currentFieldAction.needsEndingPosition()) {
        		
        		editingField = true;
            	
            	currentFieldAction.setGoalKeeper(null);
            	currentFieldAction.setGoalPosition(null);
            	
            	previewFrag.updateFieldAction(currentFieldAction);
            	
		    	FragmentManager fragManager = getFragmentManager();
		    	FragmentTransaction transaction = fragManager.beginTransaction();
		    	FieldFragment fieldFragment = new FieldFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean(GLOW_AT_START, true);
                fieldFragment.setArguments(bundle);
		    	transaction.replace(R.id.live_field, fieldFragment);
		    	transaction.commit();
		    	fragManager.executePendingTransactions();

		    	showFieldDirection();
		    	
        	} else {
        		
            	currentFieldAction.setGoalKeeper(null);
            	currentFieldAction.setGoalPosition(null);
            	
            	previewFrag.updateFieldAction(currentFieldAction);
            	
		    	FragmentManager fragManager = getFragmentManager();
		    	FragmentTransaction transaction = fragManager.beginTransaction();
		    	FieldFragment fieldFragment = new FieldFragment();
		    	transaction.replace(R.id.live_field, fieldFragment);
		    	transaction.commit();
		    	fragManager.executePendingTransactions();

		    	showFieldDirection();
		    	
        	}
    		    		
	    	// An entry that needs an ending player keeps editingAction set so the next player tap
	    	// fills it; otherwise any ending player from the old entry is removed.
	    	if (currentFieldAction.needsEndingPlayer()) {
	    		
	    		editingAction = true;
	    		
	    	} else {
	    		
	    		currentFieldAction.setEndingPlayer(null);
	    		
	    	}
    		
    	}
		
		checkCurrentFieldAction();
		
	}

	/**
	 * When the field panel is shown, makes the team panel that must give the ending player glow
	 * and shows the incognito button and hint on that side. For an OPPOSITE_PLAYER action this is
	 * the side of the team not doing the action; for a PLAYER action it is the action's own side.
	 * OPPOSITE_PLAYER is checked first, and other types highlight nothing.
	 */
	protected void highlightPlayerZone() {
			
		unhighlightPlayerZone();
		
    	Fragment testFragment = getFragmentManager().findFragmentById(R.id.live_field);

		if (testFragment != null && testFragment.getClass().equals(FieldFragment.class)) {

	    	FieldFragment fieldFragment = (FieldFragment) testFragment;

	    	int fragToGlow = 0;
	    	
	    	TeamFragment testFrag = (TeamFragment) getFragmentManager().findFragmentById(R.id.left_team);
	    		    				
			if (currentFieldAction.hasType(EntryAction.OPPOSITE_PLAYER)) {
				
				// The left container is compared by team uid because switchTeams can put either
				// team there.
				if (currentFieldAction.getTeam().getUid().equals(testFrag.getTeam().getUid())) {
										
					fragToGlow = R.id.right_team;
		
					fieldFragment.showAwayIncognito();
					
					fieldFragment.showRightPlayerHint();

				} else {
										
					fragToGlow = R.id.left_team;
					
					fieldFragment.showHomeIncognito();
					
					fieldFragment.showLeftPlayerHint();
					
				}
				
			} else if (currentFieldAction.hasType(EntryAction.PLAYER)) {
				
				if (currentFieldAction.getTeam().getUid().equals(testFrag.getTeam().getUid())) {
					
					fragToGlow = R.id.left_team;
					
					fieldFragment.showHomeIncognito();
					
					fieldFragment.showLeftPlayerHint();

				} else {
										
					fragToGlow = R.id.right_team;
					
					fieldFragment.showAwayIncognito();
					
					fieldFragment.showRightPlayerHint();
					
				}
				
			}
			
			if (fragToGlow != 0) {
				
				TeamFragment teamFrag = (TeamFragment) getFragmentManager().findFragmentById(fragToGlow);
				teamFrag.animateGlow();
				
			}

		}
    		
	}
	
	/**
	 * Hides all hints on the field panel; any other panel in the field area is left alone.
	 */
	protected void unhighlightPlayerZone() {

    	Fragment testFragment = getFragmentManager().findFragmentById(R.id.live_field);

		if (testFragment != null && testFragment.getClass().equals(FieldFragment.class)) {

        	FieldFragment fieldFragment = (FieldFragment) getFragmentManager().findFragmentById(R.id.live_field);
        	fieldFragment.hideAllHints();

		}
    	
	}

	/**
	 * Handles a tap in the goal panel. It records the goal position and the goalkeeper who faced
	 * it. A home-team action that is not an own goal gets the away keeper; every other case takes
	 * the home keeper. In goal or action edit mode, it marks the action modified and returns to
	 * the field panel.
	 */
	@Override
	public void goalClicked(Point position, Boolean inBounds) {
				
		currentFieldAction.setGoalPosition(position);
				
		if (currentFieldAction.getTeam().getType().equals("home") && !currentFieldAction.hasOwnGoal()) {
			
	    	currentFieldAction.setGoalKeeper(match.getAwayTeam().getGoalKeeper());
			
		} else {

	    	currentFieldAction.setGoalKeeper(match.getHomeTeam().getGoalKeeper());
	    	
		}
		
    	if (editingGoal) {
    		
    		editingGoal = false;
        	
	    	previewFrag.updateFieldAction(currentFieldAction);
	    	
			currentFieldAction.setModified(true);
			
			updateNotifications(NOTIFICATION_OK, true);
			
	    	fieldActionListFragment.updateList(false);

	    	FragmentManager fragManager = getFragmentManager();
	    	FragmentTransaction transaction = fragManager.beginTransaction();
	    	FieldFragment fieldFragment = new FieldFragment();
	    	transaction.replace(R.id.live_field, fieldFragment);
	    	transaction.commit();
	    	fragManager.executePendingTransactions();

	    	showFieldDirection();
	    	
	        } else if (editingAction) {
	    		
	    		editingAction = false;
	        	
		    	previewFrag.updateFieldAction(currentFieldAction);
		    	
				currentFieldAction.setModified(true);
				
				updateNotifications(NOTIFICATION_OK, true);
				
		    	fieldActionListFragment.updateList(false);
	
		    	FragmentManager fragManager = getFragmentManager();
		    	FragmentTransaction transaction = fragManager.beginTransaction();
		    	FieldFragment fieldFragment = new FieldFragment();
		    	transaction.replace(R.id.live_field, fieldFragment);
		    	transaction.commit();
		    	fragManager.executePendingTransactions();

		    	showFieldDirection();
		    	
	    	}
    		    		    		
		checkCurrentFieldAction();
		
	}

	/**
	 * Preview callback; selecting the position in the preview makes the next field tap edit it.
	 */
	@Override
	public void prevFieldClicked(Point position, Boolean selected) {
		
		editingField = selected;
		
	}
	
	/**
	 * Selecting the goal in the preview opens the goal panel so the next tap there edits it.
	 */
	@Override
	public void prevGoalClicked(Point position, Boolean selected) {
		
		editingGoal = selected;
		
		if (editingGoal) {
			
			FragmentManager fragManager = getFragmentManager();
			FragmentTransaction transaction = fragManager.beginTransaction();
			GoalFragment goalFrag = new GoalFragment();
			transaction.replace(R.id.live_field, goalFrag);
			transaction.commit();
			
		}

	}
	
	/**
	 * Selecting the action entry in the preview opens the action menu so the next choice replaces
	 * it.
	 */
	@Override
	public void prevMenuEntryClicked(MenuEntry entry, Boolean selected) {
		
		 editingAction = selected;

		if (editingAction) {
			
	    	SimpleActionsFragment actionsFrag = new SimpleActionsFragment();
	    	Bundle actionsBundle = new Bundle();
	    	actionsBundle.putParcelableArrayList(MENU, FullDataBundle.getInstance().getUserDefinedMenu());
	    	actionsBundle.putBoolean(GLOW_AT_START, true);
	    	actionsFrag.setArguments(actionsBundle);
	    	FragmentTransaction transaction = getFragmentManager().beginTransaction();
	    	transaction.replace(R.id.live_field, actionsFrag);
	    	transaction.commit();
	    	getFragmentManager().executePendingTransactions();
			
	    	showFieldDirection();

		}
		
	}
	
	/**
	 * The preview reports which player slot was selected: "starting" edits the starting player,
	 * and any other type edits the ending player.
	 */
	@Override
	public void prevPlayerClicked(Player player, String type, Boolean selected) {
		
		if (type.equals("starting")) {
			
			editingStartingPlayer = selected;
			
		} else {
			
			editingEndingPlayer = selected;
			
		}
		
	}

	/**
	 * Opens a minutes and seconds picker filled from the action's time in seconds. The time is
	 * split through a GMT calendar so no time zone offset is added. For example, 3725 s is
	 * 01:02:05, shown as 62 minutes and 5 seconds. Minutes can go up to 999.
	 */
	@Override
	public void prevTimeClicked(int time, Boolean selected) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(LiveActivity.this);
		
		builder.setTitle(R.string.set_action_time_title);
    	
    	LayoutInflater inflater = LayoutInflater.from(this);
    	
    	LinearLayout mainContent = (LinearLayout) inflater.inflate(R.layout.live_time_select_dialog, null);
    	
    	NumberPicker minutes = (NumberPicker) mainContent.findViewById(R.id.minutes);
    	minutes.setMaxValue(999);
    	minutes.setMinValue(0);
    	
    	NumberPicker seconds = (NumberPicker) mainContent.findViewById(R.id.seconds);
    	seconds.setMaxValue(59);
    	seconds.setMinValue(0);
		
		Date timeDate = new Date(time * 1000);
		
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		
		calendar.setTime(timeDate);
				
		int realMinutes = calendar.get(Calendar.MINUTE) + calendar.get(Calendar.HOUR) * 60;
		
		seconds.setValue(calendar.get(Calendar.SECOND));
		
		minutes.setValue(realMinutes);
		
		builder.setView(mainContent);
		
		builder.setPositiveButton(R.string.set_time_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				AlertDialog theDialog = (AlertDialog) dialog;
				
				NumberPicker seconds = (NumberPicker) theDialog.findViewById(R.id.seconds);

				int s = seconds.getValue();
		    	
				NumberPicker minutes = (NumberPicker) theDialog.findViewById(R.id.minutes);
				int m = minutes.getValue();
				
				setCurrentActionTime(m, s);
				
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
	
	/**
	 * Stores the picked time in seconds: 62 minutes and 5 seconds gives 62 * 60 + 5 = 3725. With
	 * ignoreSend false, the change can start an automatic send.
	 */
	protected void setCurrentActionTime(int m, int s) {
			
		int newTime = s + m * 60;
		
		currentFieldAction.setTime(newTime);
		
		previewFrag.updateFieldAction(currentFieldAction);
		
		currentFieldAction.setModified(true);
		
		updateNotifications(NOTIFICATION_OK, false);
		
	}
	
	public void showLive(MenuItem item) {
		
		 	
    }

	public void showLive(View v) {
		
		 	
    }
	
	/**
	 * Opens the tactical screen with the menus, both teams and the action list. REORDER_TO_FRONT
	 * brings an existing instance forward instead of stacking a new one.
	 */
	public void showTactical(MenuItem item) {

		Intent intent = new Intent(getApplicationContext(), TacticalActivity.class);
		
		intent.putExtra(LoginActivity.MENU, menus);
		
		intent.putExtra("com.tallelin.smartcoach.HOME_TEAM", match.getHomeTeam());
		intent.putExtra("com.tallelin.smartcoach.AWAY_TEAM", match.getAwayTeam());
		
		intent.putParcelableArrayListExtra(ACTIONS, fieldActions);
		
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
	    startActivity(intent);
		    	
    }
	
	public void showStats(MenuItem item) {
    	
		switchToStats();
		
    }
    
	public void showStats(View v) {
    	
		switchToStats();
		
    }
	
	public void showFieldActionsSettings(View v) {
		  	
		Intent intent = new Intent(getApplicationContext(), FieldActionsSettingsActivity.class);
		
	    startActivity(intent);
	    
	}
    
	/**
	 * The stats screen gets the teams as extras, but the match itself goes through the bundle
	 * singleton, which is first updated with this screen's match.
	 */
	protected void switchToStats() {
		
	    Intent intent = new Intent(this, StatsActvity.class);
	    
	    intent.putExtra(LoginActivity.MENU, menus);
	    
	    intent.putExtra("com.tallelin.smartcoach.HOME_TEAM", match.getHomeTeam());
	    intent.putExtra("com.tallelin.smartcoach.AWAY_TEAM", match.getAwayTeam());

		FullDataBundle matchData = FullDataBundle.getInstance();
		matchData.setMatch(match);
	    
	    startActivity(intent);
	    
	}
	
	public void showMenu(View view) {

    	PopupMenu popUp = new PopupMenu(this, view);

    	MenuInflater inflater = popUp.getMenuInflater();
    	inflater.inflate(R.menu.switch_activty_menu, popUp.getMenu());
    	
    	popUp.show();

    }
		
	/**
	 * Shows the shot tab: the info panel gets the current match and actions, and the field area is
	 * replaced by live stats filtered by currentTeam. The info panel's team filter is applied 200
	 * ms later through a timer task, so it runs after the new panels are set up.
	 */
	public void showShotFakeTab(View v) {
		
		if (currentTab != SHOT) {
		
			FragmentManager fragManager = getFragmentManager();
			FragmentTransaction transaction = fragManager.beginTransaction();
			
			Bundle bundle = new Bundle();
			
			bundle.putParcelable("com.tallelin.smartcoach.MATCH", match);
			bundle.putParcelableArrayList("com.tallelin.smartcoach.FIELD_ACTIONS", fieldActions);
			infoFragment.setArguments(bundle);
			transaction.replace(R.id.live_info, infoFragment);
			
			liveStatsFrag = new LiveStatsFragment();
			
			Bundle statsBundle = new Bundle();
			statsBundle.putParcelableArrayList("com.tallelin.smartcoach.FIELD_ACTIONS", fieldActions);
			
			liveStatsFrag.setArguments(statsBundle);
			
			transaction.replace(R.id.live_field, liveStatsFrag);
	
			transaction.commit();
			
			getFragmentManager().executePendingTransactions();
			
			resetTabColor(); 
			
			Button shotInfoBtn = (Button) findViewById(R.id.shot_info_faketab_button);
			shotInfoBtn.setBackgroundColor(getResources().getColor(R.color.tab_back_color_high));
			
			// The preview's undo button shows a back icon while stats are shown; backToStart puts
			// the undo icon back.
			previewFrag.setUndoIcon("backIcon");
			
			currentTab = SHOT;
			
			liveStatsFrag.setTeamFilter(currentTeam);
			
			Timer timer = new Timer();
			
			timer.schedule(new updateShotInfoTask(), 200);

		}
		
    }
		
	/**
	 * Returns all five tab buttons to the normal colour before the chosen tab is highlighted.
	 */
	private void resetTabColor() {
		
		Button listBtn = (Button) findViewById(R.id.list_info_faketab_button);
		listBtn.setBackgroundColor(getResources().getColor(R.color.tab_back_color));

		Button customBtn = (Button) findViewById(R.id.custom_faketab_button);
		customBtn.setBackgroundColor(getResources().getColor(R.color.tab_back_color));
		
		Button customListBtn = (Button) findViewById(R.id.custom_list_faketab_button);
		customListBtn.setBackgroundColor(getResources().getColor(R.color.tab_back_color));
		
		Button shotInfoBtn = (Button) findViewById(R.id.shot_info_faketab_button);
		shotInfoBtn.setBackgroundColor(getResources().getColor(R.color.tab_back_color));
		
		Button customInfoBtn = (Button) findViewById(R.id.custom_info_faketab_button);
		customInfoBtn.setBackgroundColor(getResources().getColor(R.color.tab_back_color));

	}
	
	/**
	 * Shows the action list in the info area. Leaving the shot or custom info tab, which do not
	 * show the field, also returns the field through backToStart(true), dropping the action under
	 * construction.
	 */
	public void showListFakeTab(View v) {

		Boolean showField = false;
		
		if (currentTab.equals(SHOT) || currentTab.equals(CUSTOM_INFO)) {
			
			showField = true;
			
		}
		
		if (currentTab != LIST) {
		
			FragmentManager fragManager = getFragmentManager();
			FragmentTransaction transaction = fragManager.beginTransaction();
			
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("com.tallelin.smartcoach.FIELD_ACTIONS", fieldActions);
			fieldActionListFragment.setArguments(bundle);
			transaction.replace(R.id.live_info, fieldActionListFragment);
	
			transaction.commit();
			
			fieldActionListFragment.updateList(true);
			
			resetTabColor(); 
			
			Button listBtn = (Button) findViewById(R.id.list_info_faketab_button);
			listBtn.setBackgroundColor(getResources().getColor(R.color.tab_back_color_high));
			
			currentTab = LIST;
			
			if (showField) {
				
				backToStart(true);
				
			}
			
		}
		
    }
	
	/**
	 * Shows the custom action panel. The panel is told which actions have a cue still in progress,
	 * by action uid and team type, and which team type is current. When the custom tab is already
	 * open, it only reloads the user's custom actions; onResume relies on this to pick up changes
	 * made in the settings screen.
	 */
	public void showCustom(View v) {
		
		Boolean showField = false;
		
		if (currentTab.equals(SHOT) || currentTab.equals(CUSTOM_INFO)) {
			
			showField = true;
			
		}
		
		if (currentTab != CUSTOM) {
		
			FragmentManager fragManager = getFragmentManager();
			FragmentTransaction transaction = fragManager.beginTransaction();
	
			customActionFragment.setCustomActions(FullDataBundle.getInstance().getUserDefinedCustomActions());
			
			transaction.replace(R.id.live_info, customActionFragment);
	
			transaction.commit();
			
			fragManager.executePendingTransactions();
			
			ArrayList<CustomActionAdapter.InProgressAction> inProgressActions = new ArrayList<CustomActionAdapter.InProgressAction>();
			
			for (CustomActionCue cue : customActionCues) {
				
				if (cue.isInProgress()) {
					
					CustomActionAdapter.InProgressAction inProgress = new CustomActionAdapter.InProgressAction();
					inProgress.setUid(cue.getCustomAction().getUid());
					inProgress.setType(cue.getTeam().getType());
					inProgressActions.add(inProgress);
					
				}
				
			}
			
			customActionFragment.updateInProgressActions(inProgressActions);
			customActionFragment.setCurrentType(currentTeam.getType());
	
			resetTabColor();
			
			Button customBtn = (Button) findViewById(R.id.custom_faketab_button);
			customBtn.setBackgroundColor(getResources().getColor(R.color.tab_back_color_high));
			
			currentTab = CUSTOM;
			
			if (showField) {
				
				backToStart(true);
				
			}
			
		} else {
			
			customActionFragment.setCustomActions(FullDataBundle.getInstance().getUserDefinedCustomActions());
			
		}
		
    }

	/**
	 * Shows the custom info panel with the cue list; unlike the other tabs, it leaves the field
	 * area as it is.
	 */
	public void showCustomInfo(View v) {
		
		if (currentTab != CUSTOM_INFO) {
		
			FragmentManager fragManager = getFragmentManager();
			FragmentTransaction transaction = fragManager.beginTransaction();
			
			CustomInfoFragment customInfoFrag = new CustomInfoFragment();

			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList(CUSTOM_ACTION_CUES, customActionCues);
			
			customInfoFrag.setArguments(bundle);
			
			transaction.replace(R.id.live_info, customInfoFrag);
	
			transaction.commit();
			
			resetTabColor();
			
			Button customInfoBtn = (Button) findViewById(R.id.custom_info_faketab_button);
			customInfoBtn.setBackgroundColor(getResources().getColor(R.color.tab_back_color_high));
			
			currentTab = CUSTOM_INFO;
			
		}

	}
	
	/**
	 * Shows the cue list. The panel is created anew each time and kept in customCueFrag so that
	 * updateNotifications and customActionCueDelete can refresh it.
	 */
	public void showCustomList(View v) {
		
		Boolean showField = false;
		
		if (currentTab.equals(SHOT) || currentTab.equals(CUSTOM_INFO)) {
			
			showField = true;
			
		}
		
		if (currentTab != CUSTOM_LIST) {
			
			FragmentManager fragManager = getFragmentManager();
			FragmentTransaction transaction = fragManager.beginTransaction();
			
			customCueFrag = new CustomActionCueListFragment();
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList(CUSTOM_ACTION_CUES, customActionCues);
			customCueFrag.setArguments(bundle);
			transaction.replace(R.id.live_info, customCueFrag);
			
			transaction.commit();
	
			resetTabColor();
			
			Button customListBtn = (Button) findViewById(R.id.custom_list_faketab_button);
			customListBtn.setBackgroundColor(getResources().getColor(R.color.tab_back_color_high));
			
			currentTab = CUSTOM_LIST;
			
			if (showField) {
				
				backToStart(true);
				
			}
				
		}
		
    }
	
    /**
     * Records an analytics event for the manual send, then sends.
     */
    public void sendToCoach(View v) {
    	
  		MixPanel.getInstance(getApplicationContext()).track("VOL.Match.Sync");
    	
    	realSendToCoach();
    	
    }

    /**
     * When online, sends each unsynced item not already awaiting a reply. Normal actions, special
     * markers and finished custom cues go to three endpoints in chunks of at most SEND_CHUNKS.
     * When offline, it saves the match on the device instead.
     */
    public void realSendToCoach() {

    	if (online) {
    		
    		// The match record is updated on the server once per activity (again after a failed
    		// update), before the first batch of actions.
    		if (!hasUpdatedMatchOnServer) {
    			
        		updateMatch();
    			
        		hasUpdatedMatchOnServer = true;
    			
    		}
    		
    		JsonArray actions = new JsonArray();
    		JsonArray special = new JsonArray();
    		JsonArray custom = new JsonArray();
    		
    		Boolean hasField = false;
    		Boolean hasSpecial = false;
    		Boolean hasCustom = false;
     		
    		for (FieldAction fa : fieldActions) {
    			
    			// Marking actions as awaiting a reply before sending keeps a second send, started
    			// before the replies arrive, from sending them again; the response handlers clear
    			// the mark.
    			if (fa.isTainted() && !fa.getAwaitingServerResponse()) {
    				
    				fa.setAwaitingServerResponse(true);
    				
    				// Markers such as periods, substitutions and timeouts are exported with their
    				// special format and sent to their own endpoint.
    				if (fa.getSpecial()) {
    					
        				special.add(fa.getSpecialExportJson(true));
    					
    				} else {

        				actions.add(fa.getExportJson(true, false));
    					    					
    				}
    				    				
    			}
    			
    		}
    		
    		// Only finished cues are sent; a cue still in progress waits until it is ended.
    		for (CustomActionCue cue : customActionCues) {
    			
    			if (cue.isTainted() && cue.isDone() && !cue.getAwaitingServerResponse()) {
    				
    				custom.add(cue.getExportJson(true, false));
    				
    			}
    			
    		}
        	    	
    		Api api = new Api();

    		Handler.Callback fieldCallBack = new Handler.Callback() {
    			
    			@Override
    			public boolean handleMessage(Message msg) {
    				
    				ServerResponse response = (ServerResponse) msg.obj;
    				sendFieldActionsResponse(response);
    				
    				return false;
    			}
    			
    		};
    		
    		Handler fieldHandler = new Handler(fieldCallBack);
    		    		
    		if (actions.size() > 0) {
    		
    			hasField = true;
    			
    			// Each pass moves up to SEND_CHUNKS items from the front of the array into a new
    			// chunk and sends it, so 45 actions become requests of 20, 20 and 5, all answered
    			// through the same handler.
    			while (actions.size() > 0) {

    				JsonArray chunk = new JsonArray();

    				while (chunk.size() < SEND_CHUNKS && actions.size() > 0) {

    					chunk.add(actions.remove(0));
    					
    				}
    				
    				api.sendFieldActions(match.getUid(), chunk, fieldHandler);
    				
    			}
    			
    		}
    		    		
    		Handler.Callback specialCallBack = new Handler.Callback() {
    			
    			@Override
    			public boolean handleMessage(Message msg) {
    				
    				ServerResponse response = (ServerResponse) msg.obj;
    				sendSpecialActionsResponse(response);
    				
    				return false;
    			}
    			
    		};
    		
    		Handler specialHandler = new Handler(specialCallBack);
    		    		
    		if (special.size() > 0) {
    		    		
    			hasSpecial = true;
    			
    			while (special.size() > 0) {
    				
    				JsonArray chunk = new JsonArray();
    				
    				while (chunk.size() < SEND_CHUNKS && special.size() > 0) {
    					
    					chunk.add(special.remove(0));
    					
    				}

    				api.sendSpecialActions(match.getUid(), chunk, specialHandler);
    				
    			}
    			
    		}
    		
    		Handler.Callback customCallBack = new Handler.Callback() {
    			
    			@Override
    			public boolean handleMessage(Message msg) {
    				
    				ServerResponse response = (ServerResponse) msg.obj;
    				sendCustomActionCuesResponse(response);
    				
    				return false;
    			}
    			
    		};
    		
    		Handler customHandler = new Handler(customCallBack);
    		
    		if (custom.size() > 0) {
    			
    			hasCustom = true;
    			
    			while (custom.size() > 0) {
    			
    				JsonArray chunk = new JsonArray();
    				
    				while (chunk.size() < SEND_CHUNKS && custom.size() > 0) {
    					
    					chunk.add(custom.remove(0));
    					
    				}
    				
    				api.sendCustomActionsCues(match.getUid(), chunk, customHandler);
    				
    			}
    			
    		}
    		
    		// The sending icon uses ignoreSend true so this call cannot start another send. The
    		// error counters restart for the new batch, and the replies then count the rejections
    		// for that batch only.
    		if (hasField || hasSpecial || hasCustom) {
    		
    			updateNotifications(NOTIFICATION_SENDING, true);
    		
    			errorMessages = new ArrayList<String>();
    			errorActions = 0;
    			
    		}
    		
    	} else {
    		
    		saveMatchOffline(false);
    		
    		Toast.makeText(getApplicationContext(), R.string.save_offline, Toast.LENGTH_LONG).show();
    		
    	}
    	
    }

    /**
     * Saves the match on the device. A saved entry is created the first time with the teams, date,
     * venue and a single "No Category" type; updatedInServer only matters then. The entry is
     * marked tainted if any action is tainted or any cue or custom action is unsynced, and the
     * activity's lists are written into the match before it is stored.
     */
    protected void saveMatchOffline(Boolean updatedInServer) {
    	
		MatchStore matchStore = FullDataBundle.getInstance().getMatchStore();
		
		SavedMatch savedMatch = matchStore.getSavedMatch(match.getUid());
		
		if (savedMatch == null) {
				
			savedMatch = new SavedMatch(match.getUid(), 1, true, 0);

			savedMatch.setHomeTeam(match.getHomeTeam().getName());
			savedMatch.setAwayTeam(match.getAwayTeam().getName());
			savedMatch.setDate(match.getDate());
			savedMatch.setVenue(match.getVenue());
    		
    		ArrayList<String> matchType = new ArrayList<String>();
    		
    		matchType.add("No Category");
    		
    		savedMatch.setMatchType(matchType);
			
			if (updatedInServer) {
				
				savedMatch.setUpdatedInServer(true);
				
			}
			
			matchStore.addOfflineMatch(this, savedMatch, match);

		}
		
		savedMatch.setGoalsHome(homeGoals);
		savedMatch.setGoalsAway(awayGoals);

		// Each later check runs only if nothing was found so far.
		Boolean isTainted = false;
		
		for (FieldAction fieldAction : fieldActions) {
			
			if (fieldAction.isTainted()) {
				
				isTainted = true;
				
			}
			
		}
		
		if (!isTainted) {
		
			for (CustomActionCue cue : customActionCues) {
				
				if (!cue.getSyncedWithServer()) {
					
					isTainted = true;
					
				}
				
			}
			
		}
		
		if (!isTainted) {
			
			for (CustomAction customAction : customActions) {
				
				if (!customAction.getSyncedWithServer()) {
					
					isTainted = true;
					
				}

			}
			
		}
		
		savedMatch.setTainted(isTainted);
		
		match.setFieldActions(fieldActions);
		
		match.setCustomActionCues(customActionCues);
		
		match.setCustomActions(customActions);
		
		savedMatch.setMatchUsingCacheAndGSONStreamer(this, matchStore.getUserName(), match);
		
		matchStore.saveToDevice(getApplicationContext());
    	
    }
    
    /**
     * Works like saveMatchOffline, but writes the match through the saved match's auto-save cache,
     * and a newly created entry is never marked as updated on the server. updateNotifications
     * calls it when the unsynced count reaches a multiple of AUTO_SAVE_NUMBER.
     */
    protected void autoSaveMatchOffline() {
    	
		MatchStore matchStore = FullDataBundle.getInstance().getMatchStore();
		
		SavedMatch savedMatch = matchStore.getSavedMatch(match.getUid());
		
		if (savedMatch == null) {
				
			savedMatch = new SavedMatch(match.getUid(), 1, true, 0);

			savedMatch.setHomeTeam(match.getHomeTeam().getName());
			savedMatch.setAwayTeam(match.getAwayTeam().getName());
			savedMatch.setDate(match.getDate());
			savedMatch.setVenue(match.getVenue());
    		
    		ArrayList<String> matchType = new ArrayList<String>();
    		
    		matchType.add("No Category");
    		
    		savedMatch.setMatchType(matchType);
			
			matchStore.addOfflineMatch(getApplicationContext(), savedMatch, match);

		}
		
		savedMatch.setGoalsHome(homeGoals);
		savedMatch.setGoalsAway(awayGoals);

		Boolean isTainted = false;
		
		for (FieldAction fieldAction : fieldActions) {
			
			if (fieldAction.isTainted()) {
				
				isTainted = true;
				
			}
			
		}
		
		if (!isTainted) {
		
			for (CustomActionCue cue : customActionCues) {
				
				if (!cue.getSyncedWithServer()) {
					
					isTainted = true;
					
				}
				
			}
			
		}
		
		if (!isTainted) {
			
			for (CustomAction customAction : customActions) {
				
				if (!customAction.getSyncedWithServer()) {
					
					isTainted = true;
					
				}

			}
			
		}
		
		savedMatch.setTainted(isTainted);
		
		match.setFieldActions(fieldActions);
		
		match.setCustomActionCues(customActionCues);
		
		match.setCustomActions(customActions);
		
		savedMatch.autoSaveInCache(this, matchStore.getUserName(), match);
		
		matchStore.saveToDevice(getApplicationContext());
    	
    }
    
    /**
     * Applies a reply for a chunk of normal actions. Each message is matched to a local action by
     * uid, which clears its awaiting mark and updates its sync state. The status icon then shows
     * warning if this batch had rejections, sending while items are still unsynced, and OK once
     * none are.
     */
    private void sendFieldActionsResponse(ServerResponse response) {
		    	
    	if (serverResponseHasError(response)) {
    		
    		// After any failed reply every action is released, not only those in this chunk, so
    		// they are picked up on the next send.
    		if (response == null || response.getCode() != 200) {
    			
    			for (FieldAction fa : fieldActions) {
    				
    				fa.setAwaitingServerResponse(false);
    				
    			}
    			
    		}
    		
    	} else {    		
    		
    		Api.InsertResponse sendMatchDataResponse = Api.parseSendActionsResponse(response, getApplicationContext());
    		   		
    		if (sendMatchDataResponse == null || sendMatchDataResponse.getMessages() == null) {
    			
				Toast.makeText(getApplicationContext(), R.string.call_failed_no_server, Toast.LENGTH_LONG).show();

    		} else {
    			
    			// Actions are indexed by uid before any removal, so each message is a single map
    			// lookup.
    			HashMap<String, FieldAction> indexedActions = new HashMap<String, FieldAction>(fieldActions.size());

        		for (FieldAction action : fieldActions) {
        			
        			indexedActions.put(action.getUid(), action);
        			
        		}    			
    			
    			for (Api.InsertMessageResponse message : sendMatchDataResponse.getMessages()) {
    				
    				FieldAction action = indexedActions.get(message.getUid());
    				
    				action.setAwaitingServerResponse(false);
    				
    				// A success may report a deletion, which removes the local action, or an
    				// update or insert, which marks it synced and no longer modified.
    				if (message.getCode() == Api.NO_ERROR) {
    					
    					if (message.isDeleted()) {
    						
    						fieldActions.remove(action);
    						
    					} 
    					
    					if (message.isUpdated()) {
    						
    						action.setSyncedWithServer(true);
    						action.setModified(false);
    						
    					}
    						
    					if (message.isInserted()) {
    						
    						action.setSyncedWithServer(true);
    						action.setModified(false);
    						
    					}
    					
    				} else if (message.getCode() == Api.ERROR_EVENT_NOT_EXIST_ON_MATCH) {
    					
    					if (action.getDeleted()) {
    						
    						fieldActions.remove(action);
    						
    					} else {
    						
	    					errorActions++;
   							errorMessages.add(message.getMessage());
	    					
    					}

    				} else if (message.getCode() == Api.ERROR_SQL_DUPLICATE_UID) {
    					
    					action.setSyncedWithServer(true);
    					action.setModified(false);
    					
    				} else {
    					
    					errorActions++;
    					errorMessages.add(message.getMessage());
    					
    				}

    			}
    			
    			// getUnsyncedActions also recounts and redraws the score. The icon updates below
    			// pass ignoreSend true, so a reply cannot start another send.
    			int totalUnsynced = getUnsyncedActions();
    			
    			if (errorActions > 0) {
    				
    				updateNotifications(NOTIFICATION_WARNING, true);
    				
    			} else if (totalUnsynced > 0){
    				
    				updateNotifications(NOTIFICATION_SENDING, true);
    				
    			} else if (totalUnsynced == 0){
    				
    				updateNotifications(NOTIFICATION_OK, true);
    				
    			}
    			
    		}

    	}
    	    	    	
    }
    
    /**
     * Applies a reply for a chunk of special markers in the same way as for normal actions. The
     * not-on-match code has no case of its own here and is counted as an error.
     */
    private void sendSpecialActionsResponse(ServerResponse response) {
    	
    	if (serverResponseHasError(response)) {
    		
    		if (response == null || response.getCode() != 200) {
    			
    			for (FieldAction fa : fieldActions) {
    				
    				fa.setAwaitingServerResponse(false);
    				
    			}
    			
    		}

    	} else {
    		
    		Api.InsertResponse sendMatchDataResponse = Api.parseSendActionsResponse(response, getApplicationContext());
    		    		
    		if (sendMatchDataResponse == null || sendMatchDataResponse.getMessages() == null) {
    			
				Toast.makeText(getApplicationContext(), R.string.call_failed_no_server, Toast.LENGTH_LONG).show();
				
    		} else {
    			
    			HashMap<String, FieldAction> indexedActions = new HashMap<String, FieldAction>(fieldActions.size());

        		for (FieldAction action : fieldActions) {
        			
        			indexedActions.put(action.getUid(), action);
        			
        		}

    			for (Api.InsertMessageResponse message : sendMatchDataResponse.getMessages()) {
    				
    				FieldAction action = indexedActions.get(message.getUid());
    				
    				action.setAwaitingServerResponse(false);
    				
    				if (message.getCode() == Api.NO_ERROR) {

    					if (message.isDeleted()) {
    						
    						fieldActions.remove(action);
    						
    					} 
    					
    					if (message.isUpdated()) {
    						
    						action.setSyncedWithServer(true);
    						action.setModified(false);
    						
    					}
    						
    					if (message.isInserted()) {
    						
    						action.setSyncedWithServer(true);
    						action.setModified(false);
    						
    					}
    					
    				} else if (message.getCode() == Api.ERROR_SQL_DUPLICATE_UID) {
    					
    					action.setSyncedWithServer(true);
    					action.setModified(false);

    				} else {
    					
    					errorActions++;
    					errorMessages.add(message.getMessage());
    					
    				}

    			}
    			
    			int totalUnsynced = getUnsyncedActions();
    			
    			if (errorActions > 0) {
    				
    				updateNotifications(NOTIFICATION_WARNING, true);
    				
    			} else if (totalUnsynced > 0){
    				
    				updateNotifications(NOTIFICATION_SENDING, true);
    				
    			} else if (totalUnsynced == 0){
    				
    				updateNotifications(NOTIFICATION_OK, true);
    				
    			}

    		}
    		
    	}
    	    	    	
    }
    
    /**
     * Applies a reply for custom action cues. Awaiting marks are cleared on failure only for a
     * socket timeout. Unknown uids are skipped. Any success marks the cue synced and removes it if
     * the server deleted it, and a cue the server does not know is dropped if deleted locally,
     * else counted as an error.
     */
    private void sendCustomActionCuesResponse(ServerResponse response) {
    	
    	if (serverResponseHasError(response)) {
    		
    		if (response != null && response.getCode() == Api.SOCKET_TIMEOUT) {

    			for (CustomActionCue cue : customActionCues) {
    				
    				cue.setAwaitingServerResponse(false);
    				
    			}

    		}

    	} else {
    		
    		Api.InsertResponse sendCustomActionsResponse = Api.parseSendActionsResponse(response, getApplicationContext());
    		    		
    		if (sendCustomActionsResponse == null || sendCustomActionsResponse.getMessages() == null) {
    			
				Toast.makeText(getApplicationContext(), R.string.call_failed_no_server, Toast.LENGTH_LONG).show();

    		} else {
    			
    			HashMap<String, CustomActionCue> indexedActions = new HashMap<String, CustomActionCue>(customActionCues.size());

        		for (CustomActionCue action : customActionCues) {
        			
        			indexedActions.put(action.getUid(), action);
        			
        		}
        		
    			for (Api.InsertMessageResponse message : sendCustomActionsResponse.getMessages()) {
    				
    				CustomActionCue cue = indexedActions.get(message.getUid());

    				if (cue != null) {
    				
	    				cue.setAwaitingServerResponse(false);
	    				
	    				if (message.getCode() == Api.NO_ERROR) {
	    					
	    					cue.setSyncedWithServer(true);
	    					
	    					if (message.isDeleted()) {
	    						
	    						customActionCues.remove(cue);
	    						
	    					}
	    					
	    					if (message.isInserted()) {
	    						
	    						cue.setSyncedWithServer(true);
	    						
	    					}
	    					
	    				} else if (message.getCode() == Api.ERROR_CUE_NOT_EXIST_ON_MATCH) {
	    					
	    					if (cue.getDeleted()) {
	    						
	    						customActionCues.remove(cue);
	    						
	    					} else {
	    						
		    					errorActions++;
		    					errorMessages.add(message.getMessage());
	    						
	    					}
	    					
	    				} else if (message.getCode() == Api.ERROR_SQL_DUPLICATE_UID) {
	    					
	    					cue.setSyncedWithServer(true);
	    					
	    				} else {
	    					
	    					errorActions++;
	    					errorMessages.add(message.getMessage());
	    					
	    				}
	    				
    				}

    			}
    			
    			int totalUnsynced = getUnsyncedActions();
    			
    			if (errorActions > 0) {
    				
    				updateNotifications(NOTIFICATION_WARNING, true);
    				
    			} else if (totalUnsynced > 0){
    				
    				updateNotifications(NOTIFICATION_SENDING, true);
    				
    			} else if (totalUnsynced == 0){
    				
    				updateNotifications(NOTIFICATION_OK, true);
    				
    			}

    		}
    		
    	}
    	    	    	
    }

	/**
	 * Player tips are shown only after the first run, in the panel of the long-pressed player's
	 * team.
	 */
	@Override
	public void playerLongClicked(Team team, Player player, View view) {

		if (firstRunComplete) {
			
			TeamFragment fragToShowTip;
			
			if (team.getType().equals("home")) {
				
				fragToShowTip = homeTeamFrag;
				
			} else {
				
				fragToShowTip = awayTeamFrag;
				
			}
			
			fragToShowTip.showTipForPlayer(player, view);
			
		}
		
	}
	
	/**
	 * Stores the new goalkeeper on the team and redraws that team's panel; goalClicked reads the
	 * keeper from the team when recording a shot.
	 */
	@Override
	public void setPlayerAsGoalKeeper(Team team, Player newGoalKeeer) {

		team.setGoalKeeper(newGoalKeeer);
		
		TeamFragment fragToUpdate;
		
		if (team.getType().equals("home")) {
			
			fragToUpdate = homeTeamFrag;
			
		} else {
			
			fragToUpdate = awayTeamFrag;
			
		}

		fragToUpdate.updateView();
		
	}

	/**
	 * Records a substitution marker at the current match and real time, with the player going off
	 * as starting player and the one coming on as ending player. The period and its type come from
	 * lastPeriod, which must be set: onCreate sets it when actions exist and firstRun when they do
	 * not.
	 */
	@Override
	public void substitutePlayer(Team team, Player inPlayer, Player outPlayer) {
		
		FieldAction sub = new FieldAction();
		sub.setTimes(currentTime, getRealTime());
		sub.setSpecial(true);
		sub.setSpecialType(FieldAction.SUBSTITUTION);
		sub.setTeam(team);
		sub.setStartingPlayer(outPlayer);
		sub.setEndingPlayer(inPlayer);
		sub.setPeriod(lastPeriod.getPeriod());
		
		if (lastPeriod.getSpecialType().equals(FieldAction.PERIOD_START) || lastPeriod.getSpecialType().equals(FieldAction.PERIOD_END)) {
			
			sub.setPeriodType(FieldAction.NORMAL_PERIOD);
			
		}
		
		if (lastPeriod.getSpecialType().equals(FieldAction.PERIOD_START_OVERTIME) || lastPeriod.getSpecialType().equals(FieldAction.PERIOD_END_OVERTIME)) {
			
			sub.setPeriodType(FieldAction.EXTRA_PERIOD);
			
		}
		
		sub.setSyncedWithServer(false);
		
		fieldActions.add(sub);
		
		updateNotifications(NOTIFICATION_OK, false);
		
		fieldActionListFragment.updateList(true);
		
	}

	/**
	 * Tapping the incognito button on the left side acts as a player tap on the incognito player
	 * of whichever team is shown on the left; awayIncognitoClicked does the same for the right
	 * side.
	 */
	public void homeIncognitoClicked(View v) {
			
		TeamFragment testFrag = (TeamFragment) getFragmentManager().findFragmentById(R.id.left_team);
		
		if (testFrag.getTeam().equals(homeTeamFrag.getTeam())) {
			
			playerClicked(homeTeamFrag.getTeam(), homeTeamFrag.getTeam().getIncognito(this));
			
		} else {
			
			playerClicked(awayTeamFrag.getTeam(), awayTeamFrag.getTeam().getIncognito(this));
			
		}
		
	}
	
	public void awayIncognitoClicked(View v) {

    	TeamFragment testFrag = (TeamFragment) getFragmentManager().findFragmentById(R.id.right_team);
    		    	
		if (testFrag.getTeam().equals(homeTeamFrag.getTeam())) {
			
			playerClicked(homeTeamFrag.getTeam(), homeTeamFrag.getTeam().getIncognito(this));
			
		} else {
			
			playerClicked(awayTeamFrag.getTeam(), awayTeamFrag.getTeam().getIncognito(this));
			
		}
		
	}
	

	/**
	 * Opens the clock editor filled with the elapsed time, or with the remaining time when the
	 * clock counts down, never below 0. With a period end of 2700 and a clock of 2100, the
	 * countdown editor shows 10:00. setNewTime reads the answer in the same direction.
	 */
	public void editTime(View v) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(LiveActivity.this);
		
		builder.setTitle(R.string.set_time_title);
    	
    	LayoutInflater inflater = LayoutInflater.from(this);
    	
    	LinearLayout mainContent = (LinearLayout) inflater.inflate(R.layout.live_time_select_dialog, null);
    	
    	NumberPicker minutes = (NumberPicker) mainContent.findViewById(R.id.minutes);
    	minutes.setMaxValue(999);
    	minutes.setMinValue(0);
    	
    	NumberPicker seconds = (NumberPicker) mainContent.findViewById(R.id.seconds);
    	seconds.setMaxValue(59);
    	seconds.setMinValue(0);
    	
    	long time;
    	
    	if (clockDirection.equals(CLOCK_UP)) {
    			
	    	time = currentTime;
	    	
    	} else {
    		
    		time = Math.max(0, getPeriodEndTime() - currentTime);
    		
    	}
    	
		Date timeDate = new Date(1000 * time);
		
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		
		calendar.setTime(timeDate);
				
		int realMinutes = calendar.get(Calendar.MINUTE) + calendar.get(Calendar.HOUR) * 60;
		
		seconds.setValue(calendar.get(Calendar.SECOND));
		
		minutes.setValue(realMinutes);
		
		builder.setView(mainContent);
		
		builder.setPositiveButton(R.string.set_time_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				AlertDialog theDialog = (AlertDialog) dialog;
				
				NumberPicker seconds = (NumberPicker) theDialog.findViewById(R.id.seconds);
				int s = seconds.getValue();
				
				NumberPicker minutes = (NumberPicker) theDialog.findViewById(R.id.minutes);
				int m = minutes.getValue();
				
				setNewTime(m, s);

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
	
	/**
	 * The indicator names the action the clock button will take next: a stopped clock shows the
	 * start label in green, and a ticking one shows the stop label in red.
	 */
	protected void stopClock() {
		
		TextView clockIndicator = (TextView) actionBarView.findViewById(R.id.clock_indicator);
		
		clockMode = CLOCK_STOPPED;
    	
		clockIndicator.setTextColor(getResources().getColor(R.color.green_text));
		
		clockIndicator.setText(R.string.start_clock);
		
	}
	
	protected void startClock() {
		
		TextView clockIndicator = (TextView) actionBarView.findViewById(R.id.clock_indicator);
		
		clockMode = CLOCK_TICKING;
		
		clockIndicator.setTextColor(getResources().getColor(R.color.red_text));
		
		clockIndicator.setText(R.string.stop_clock);
		
	}

	/**
	 * Starts or stops the clock, but only after the first run; firstRun calls it once to start the
	 * clock.
	 */
	public void timeClicked(View v) {
    	
		if (firstRunComplete) {
			
			if (!hasAskedForPediod) {
				
				hasAskedForPediod = true;
				
				showPeriods(null);
				
			}
			
			if (clockMode.equals(CLOCK_TICKING)) {
				
				stopClock();
				
			} else {
				
				startClock();
				
			}
			
		}
    	
	}
	
	/**
	 * Only flips how the clock is shown and how edited times are read; currentTime itself is
	 * unchanged.
	 */
	public void reverseClock(View v) {
		
		if (clockDirection.equals(CLOCK_UP)) {
			
			clockDirection = CLOCK_DOWN;
			
		} else {
			
			clockDirection = CLOCK_UP;
			
		}
		
	}

	/**
	 * Offers a list of period markers, after the first run only. Each normal period contributes a
	 * start and an end entry, followed by the same for each overtime period, with the name list
	 * and the action list built in the same order. Two normal periods and no overtime give start
	 * 1, end 1, start 2, end 2. The chosen marker is a fresh FieldAction passed to setPeriod.
	 */
	public void showPeriods(View v) {
		
		if (firstRunComplete) {
		
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle(R.string.select_period_title);
			
			final ArrayList<FieldAction> periodsActions = new ArrayList<FieldAction>();
			ArrayList<String> periodsBuilder = new ArrayList<String>();
			
			for (int normal = 0; normal < FullDataBundle.getInstance().getSportDefinition().getNumberPeriods(); normal++) {
								
				String normalStarting = getString(R.string.start_period) + (normal + 1);
				periodsBuilder.add(normalStarting);
				
				FieldAction normalStartingAction = new FieldAction();
				normalStartingAction.setSpecial(true);
				normalStartingAction.setSpecialType(FieldAction.PERIOD_START);
				normalStartingAction.setPeriod(normal + 1);
				
				periodsActions.add(normalStartingAction);
				
				String normalEnding = getString(R.string.end_period) + (normal + 1);
				periodsBuilder.add(normalEnding);
				
				FieldAction normalEndindAction = new FieldAction();
				normalEndindAction.setSpecial(true);
				normalEndindAction.setSpecialType(FieldAction.PERIOD_END);
				normalEndindAction.setPeriod(normal + 1);
				
				periodsActions.add(normalEndindAction);
				
			}
			
			for (int extra = 0; extra < FullDataBundle.getInstance().getSportDefinition().getNumberOvertime(); extra++) {
				
				String extraStarting = getString(R.string.start_period_overtime) + (extra + 1);
				periodsBuilder.add(extraStarting);
				
				FieldAction extraStartingAction = new FieldAction();
				extraStartingAction.setSpecial(true);
				extraStartingAction.setSpecialType(FieldAction.PERIOD_START_OVERTIME);
				extraStartingAction.setPeriod(extra + 1);
				
				periodsActions.add(extraStartingAction);

				String extraEnding = getString(R.string.end_period_overtime) + (extra + 1);
				periodsBuilder.add(extraEnding);
				
				FieldAction extraEndingAction = new FieldAction();
				extraEndingAction.setSpecial(true);
				extraEndingAction.setSpecialType(FieldAction.PERIOD_END_OVERTIME);
				extraEndingAction.setPeriod(extra + 1);
				
				periodsActions.add(extraEndingAction);
				
			}
			
			
			final String[] periodNames = periodsBuilder.toArray(new String[0]);

			builder.setItems(periodNames, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					FieldAction periodAction = periodsActions.get(which);
					setPeriod(periodAction);
					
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
		
	/**
	 * Records a period marker and moves the clock to the period's nominal boundary. The marker
	 * becomes lastPeriod before the clock is moved, because getPeriodStartTime and
	 * getPeriodEndTime read it. With 45-minute periods, starting period 2 sets the clock to 2700
	 * and ending period 1 sets it to 2700 as well.
	 */
	protected void setPeriod(FieldAction specialFieldAction) {
		
		hasAskedForPediod = true;
		
		ImageButton periodSelector = (ImageButton) actionBarView.findViewById(R.id.half_indicator);
		
		// Period 1 shows the first-half icon and any other period the second-half icon, each with
		// an overtime variant.
		if (specialFieldAction.getPeriod() == 1) {
			
			if (specialFieldAction.getSpecialType().equals(FieldAction.PERIOD_START_OVERTIME) || specialFieldAction.getSpecialType().equals(FieldAction.PERIOD_END_OVERTIME)) {
				
		        periodSelector.setImageResource(R.drawable.first_half_extra);

			} else {
				
		        periodSelector.setImageResource(R.drawable.first_half);
		        
			}
			
		} else {
			
			if (specialFieldAction.getSpecialType().equals(FieldAction.PERIOD_START_OVERTIME) || specialFieldAction.getSpecialType().equals(FieldAction.PERIOD_END_OVERTIME)) {
				
		        periodSelector.setImageResource(R.drawable.second_half_extra);

			} else {
				
		        periodSelector.setImageResource(R.drawable.second_half);
		        
			}
			
		}
		
		specialFieldAction.setTimes(currentTime, getRealTime());
		specialFieldAction.setSyncedWithServer(false);
		
		fieldActions.add(specialFieldAction);

		lastPeriod = specialFieldAction;
				
		// A start marker gets its match time rewritten to the nominal start and starts the clock.
		// An end marker keeps the time it was stamped with and stops the clock.
		if (specialFieldAction.getSpecialType().equals(FieldAction.PERIOD_START) || specialFieldAction.getSpecialType().equals(FieldAction.PERIOD_START_OVERTIME)) {
			
			currentTime = getPeriodStartTime();
						
		} else {
			
			currentTime = getPeriodEndTime();

		}
				
		if (specialFieldAction.getSpecialType().equals(FieldAction.PERIOD_START) || specialFieldAction.getSpecialType().equals(FieldAction.PERIOD_START_OVERTIME)) {

			startClock();

			specialFieldAction.setTime(currentTime);
			
		} 
		
		if (specialFieldAction.getSpecialType().equals(FieldAction.PERIOD_END) || specialFieldAction.getSpecialType().equals(FieldAction.PERIOD_END_OVERTIME)) {
			
			stopClock();
			
		}
		
		updateNotifications(NOTIFICATION_OK, false);
		
		fieldActionListFragment.updateList(true);
				
	}

	/**
	 * Swaps the team panels between the left and right containers. Both are removed and the
	 * removal is run at once before they are added back, since a fragment cannot be added while it
	 * is still attached. In field edit mode the action's direction is flipped to match the new
	 * sides.
	 */
	public void switchTeams(View v) {
			
    	FragmentManager fragManager = getFragmentManager();
    	
    	TeamFragment testFrag = (TeamFragment) fragManager.findFragmentById(R.id.left_team);
    	if (testFrag != null) {
    	
	    	if (testFrag.equals(homeTeamFrag)) {
	    		
	    		FragmentTransaction transaction = fragManager.beginTransaction();
	    		
	    		transaction.remove(homeTeamFrag);
	    		transaction.remove(awayTeamFrag);
	    		
	    		transaction.commit();
	    		fragManager.executePendingTransactions();
	    		
	    		transaction = fragManager.beginTransaction();
	    		
	    		transaction.add(R.id.left_team, awayTeamFrag);
	    		transaction.add(R.id.right_team, homeTeamFrag);
	    		
	    		transaction.commit();
	    		
	    	} else if (testFrag.equals(awayTeamFrag)) {
	    		
	    		FragmentTransaction transaction = fragManager.beginTransaction();
	    		
	    		transaction.remove(homeTeamFrag);
	    		transaction.remove(awayTeamFrag);
	    		
	    		transaction.commit();
	    		fragManager.executePendingTransactions();
	    		
	    		transaction = fragManager.beginTransaction();
	    		
	    		transaction.add(R.id.left_team, homeTeamFrag);
	    		transaction.add(R.id.right_team, awayTeamFrag);
	    		
	    		transaction.commit();
	    		
	    	}
	    	
    	}
    	
    	if (editingField) {
    	
    		currentFieldAction.switchDirection();
    		
        	previewFrag.updateFieldAction(currentFieldAction);
        	
    	}
    	
		showFieldDirection();
    	
	}
		
	/**
	 * Records a quick-fire cue for the current team, finished at once, and counts it for that
	 * team. Its window reaches timeStart seconds back and timeEnd seconds ahead, not below 0: with
	 * real time 100, timeStart 10 and timeEnd 5, it covers 90 to 105. The custom tab button turns
	 * to the warning colour.
	 */
	@Override
	public void customActionQuickFireClicked(CustomAction customAction) {

		CustomActionCue cue = new CustomActionCue();
		
		cue.setSyncedWithServer(false);
		cue.setCustomAction(customAction);
		cue.setTeam(currentTeam);

		if (currentTeam.getType().equals("home")) {
			
			cue.getCustomAction().addHomeCounter();
			
		} else {
			
			cue.getCustomAction().addAwayCounter();
			
		}
		
		cue.setStartTime(Math.max(0, getRealTime() - customAction.getTimeStart()));
		
		cue.setGameStartTime(Math.max(0, currentTime - customAction.getTimeStart()));

		cue.setEndTime(getRealTime() + customAction.getTimeEnd());
				
		cue.setGameEndTime(currentTime + customAction.getTimeEnd());

		cue.setInProgress(false);
		cue.setDone(true);
		
    	customActionCues.add(cue);
    	
		updateNotifications(NOTIFICATION_OK, false);

		Button customBtn = (Button) findViewById(R.id.custom_faketab_button);
		customBtn.setBackgroundColor(getResources().getColor(R.color.tab_back_color_warn));
		
	}
	    
	/**
	 * Turning an action off ends the first cue of that action still in progress, stamping its end
	 * now and marking it done so it becomes sendable. Turning it on opens a new in-progress cue
	 * whose start reaches timeStart seconds back, but no earlier than 1.
	 */
	@Override
	public void customActionAutoOnClicked(CustomAction customAction, Boolean newState) {
		
		if (!newState) {
			
			for (CustomActionCue cue : customActionCues) {
				
				if (customAction.getUid().equals(cue.getCustomAction().getUid()) && cue.isInProgress()) {
					
					cue.setEndTime(getRealTime());
					
					cue.setGameEndTime(currentTime);

					cue.setInProgress(false);
					cue.setDone(true);
					
					updateNotifications(NOTIFICATION_OK, false);
					
					return;
					
				}
				
			}
			
		} else {
			
			CustomActionCue cue = new CustomActionCue();
			
			cue.setSyncedWithServer(false);
			cue.setCustomAction(customAction);
			cue.setTeam(currentTeam);
			
			if (currentTeam.getType().equals("home")) {
				
				cue.getCustomAction().addHomeCounter();
				
			} else {
				
				cue.getCustomAction().addAwayCounter();
				
			}
			
			cue.setStartTime(Math.max(1, getRealTime() - customAction.getTimeStart()));
			
			cue.setGameStartTime(Math.max(1, currentTime - customAction.getTimeStart()));

			cue.setInProgress(true);
			cue.setDone(false);
			
	    	customActionCues.add(cue);
			
		}
		
	}
	
	/**
	 * Works like customActionAutoOnClicked, except that a new cue starts exactly at the current
	 * real and match time.
	 */
	@Override
	public void customActionStateChanged(CustomAction customAction, Boolean newState) {
		
		if (!newState) {
			
			for (CustomActionCue cue : customActionCues) {
				
				if (customAction.getUid().equals(cue.getCustomAction().getUid()) && cue.isInProgress()) {
					
					cue.setEndTime(getRealTime());
					
					cue.setGameEndTime(currentTime);

					cue.setInProgress(false);
					cue.setDone(true);
					
					updateNotifications(NOTIFICATION_OK, false);
					
					return;
					
				}
				
			}
			
		} else {
			
			CustomActionCue cue = new CustomActionCue();
			
			cue.setSyncedWithServer(false);
			cue.setCustomAction(customAction);
			cue.setTeam(currentTeam);
			
			if (currentTeam.getType().equals("home")) {
				
				cue.getCustomAction().addHomeCounter();
				
			} else {
				
				cue.getCustomAction().addAwayCounter();
				
			}
			
			cue.setStartTime(getRealTime());
			
			cue.setGameStartTime(currentTime);

			cue.setInProgress(true);
			cue.setDone(false);
			
	    	customActionCues.add(cue);
			
		}
		
	}

	/**
	 * Makes the tapped team current. It re-filters the shot tab if shown, points the field's
	 * direction arrow the way that team attacks, moves the selection between the panels, and tells
	 * the custom action panel which team type is current.
	 */
	@Override
	public void teamClicked(Team team) {
		
		this.currentTeam = team;
		
		if (currentTab.equals(SHOT)) {
			
			liveStatsFrag.setTeamFilter(team);
			infoFragment.setTeamFilter(team);
			
		}
		
		Fragment testFrag = getFragmentManager().findFragmentById(R.id.live_field);
		
		if (testFrag.getClass().equals(FieldFragment.class)) {
					
    		FieldFragment fieldFrag = (FieldFragment) testFrag;
    		
    		TeamFragment leftTeam = (TeamFragment) getFragmentManager().findFragmentById(R.id.left_team);
    		
    		if (leftTeam.getTeam().equals(team)) {
    			
    			fieldFrag.showDirection("right", team);
    			
    		} else {
    			
    			fieldFrag.showDirection("left", team);
    			
    		}
        				
		}
		
		if (homeTeamFrag.getTeam().getUid().equals(team.getUid())) {
			
			if (!homeTeamFrag.getTeamSelected()) {
				
			}
			
			homeTeamFrag.setTeamSelected(true);
			awayTeamFrag.setTeamSelected(false);
			
			if (customActionFragment != null) {
				
				customActionFragment.setCurrentType("home");
				
			}
			
		} else {

			if (!awayTeamFrag.getTeamSelected()) {
				
			}
			
			awayTeamFrag.setTeamSelected(true);
			homeTeamFrag.setTeamSelected(false);
			
			if (customActionFragment != null) {
				
				customActionFragment.setCurrentType("away");
				
			}
			
		}
		
	}
	
	/**
	 * Toggles the deleted mark on a listed action instead of removing it, so the deletion can be
	 * sent to the server; the action is removed from the list only when a reply confirms it. The
	 * starting player's card flags are cleared and both team panels redrawn.
	 */
	@Override
	public void actionLongClicked(FieldAction actionToDelete) {

		if (actionToDelete.hasYellowCard()) {
			
			actionToDelete.getStartingPlayer().setYellowCard(false);
			
			homeTeamFrag.updateView();
			awayTeamFrag.updateView();
			
		}
		
		if (actionToDelete.hasRedCard()) {
			
			actionToDelete.getStartingPlayer().setRedCard(false);
			
			homeTeamFrag.updateView();
			awayTeamFrag.updateView();
			
		}
    
		actionToDelete.setDeleted(!actionToDelete.getDeleted());
		
		fieldActionListFragment.updateList(false);

		updateNotifications(NOTIFICATION_OK, false);

	}

	/**
	 * Picks a listed normal action for editing: it becomes the current action and fills the
	 * preview, while special markers cannot be picked.
	 */
	@Override
	public void actionClicked(FieldAction fieldAction) {
		
		if (!fieldAction.getSpecial()) {
			
			currentFieldAction = fieldAction;
			
			previewFrag.updateFieldAction(currentFieldAction);
			
		}
		
	}

	/**
	 * After a complete action, starts the next one from where the play went. A team-mate receiver
	 * keeps the team and direction; an opponent receiver takes their team and the opposite
	 * direction. Without a receiver, the same player and team continue. An incomplete action is
	 * left as it is.
	 */
	public void setNewActionIfNeeded() {
		
		if (currentFieldAction.isComplete()) {
			
			Player starting;
			Team team;
			String direction;
			
			if (currentFieldAction.getEndingPlayer() != null && currentFieldAction.secondPlayerIsInSameTeam()) {
				
				starting = currentFieldAction.getEndingPlayer();
				team = currentFieldAction.getTeam();
				direction = currentFieldAction.getDirection();
				
			} else if (currentFieldAction.getEndingPlayer() != null) {
				
				starting = currentFieldAction.getEndingPlayer();
				
				// The receiver's team is found by looking the player up in the home squad; a
				// player not found there is taken as away.
				if (match.getHomeTeam().getPlayers().contains(currentFieldAction.getEndingPlayer())) {
					
					team = match.getHomeTeam();
					
				} else {
					
					team = match.getAwayTeam();
					
				}
				
				direction = currentFieldAction.getOppositeDirection();
				
			} else {
				
				starting = currentFieldAction.getStartingPlayer();
				team = currentFieldAction.getTeam();
				direction = currentFieldAction.getDirection();
				
			}
			
			currentFieldAction = new FieldAction();
	    	currentFieldAction.setSyncedWithServer(false);
			
			currentFieldAction.setStartingPlayer(starting);
			currentFieldAction.setTeam(team);
			currentFieldAction.setDirection(direction);
			
			showFieldDirection();
			
		}
    	
	}

	/**
	 * Back first closes any player tip. Otherwise, a match with no saved copy or with unsaved
	 * changes asks whether to save, discard or stay, and a match already saved is saved again
	 * before the screen closes.
	 */
	@Override
	public void onBackPressed() {
				
		if (!homeTeamFrag.isTipVisible() && !awayTeamFrag.isTipVisible()) {
			
			if (match != null) {
				
				SavedMatch savedMatch = FullDataBundle.getInstance().getMatchStore().getSavedMatch(match.getUid());
				
				if (savedMatch == null || match.isTainted()) {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		    		builder.setTitle(R.string.unsaved_tilte);
	
		    		builder.setPositiveButton(R.string.unsaved_save, new DialogInterface.OnClickListener() {
		    		    public void onClick(DialogInterface dialog, int id) {
	
		    		    	saveMatchOffline(false);
		    		    	
		    		    	finish();
		    		    	
		    		    }
		    		});
	
		    		builder.setNegativeButton(R.string.unsaved_discard, new DialogInterface.OnClickListener() {
		    		    public void onClick(DialogInterface dialog, int id) {
	
		    		    	finish();
		    		    	
		    		    }
		    		});
	
		    		builder.setNeutralButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
		    		    public void onClick(DialogInterface dialog, int id) {
	
		    		    	dialog.dismiss();
		    		    	
		    		    }
		    		});
		    				
		    		builder.show();
		    			    		
				} else {
					
					saveMatchOffline(false);
					
					finish();
					
				}
				
			}
			
		} else {
			
			homeTeamFrag.hideTip();
			awayTeamFrag.hideTip();
			
		}
				
	}

	@Override
	public void menuEntriesReordered(ArrayList<MenuEntry> orderedEntries) {
	
		menus = orderedEntries;
		
	}

	/**
	 * Opens a colour picker with the default palette, parsed from the hex strings in the
	 * resources. The chosen colour is stored on the menu entry as six hex digits without alpha, so
	 * 0xFF3366CC becomes "#3366CC", and the action menu in the field area is redrawn with the
	 * current menu order.
	 */
	@Override
	public void menuEntryLongClicked(MenuEntry menuEntry) {
		
  		String[] hexColors = getResources().getStringArray(R.array.default_color_choice_values);
  		
  		int[] colors = new int[hexColors.length];
  		
  		for (int i = 0; i < hexColors.length; i++) {
  			
  			colors[i] = Color.parseColor(hexColors[i]);
  			
  		}
		
		ColorPickerDialog colorDialog = ColorPickerDialog.newInstance(R.string.color_picker_default_title, 
				colors,
				0, 
				5, 
				ColorPickerDialog.SIZE_LARGE);
			
		colorDialog.show(getFragmentManager(), "cal");
		
		colorDialog.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
			
			@Override
			public void onColorSelected(int color) {
				
				menuEntry.setColor(String.format("#%06X", (0xFFFFFF & color)));
				((SimpleActionsFragment) getFragmentManager().findFragmentById(R.id.live_field)).setMenu(menus);
				
			}
			
		});
		
	}
   	
	protected void closeDrawer() {
		
	    LinearLayout drawer = (LinearLayout) findViewById(R.id.left_drawer);
	    
	    drawerLayout.closeDrawer(drawer);
	    
	}
	
    @Override
	protected void onStop() {
    	
		super.onStop();
		
	}
	
    /**
     * The clock timer is cancelled so no more ticks are scheduled once the activity is destroyed.
     */
    @Override
	protected void onDestroy() {
    	
		clockTimer.cancel();
		
		super.onDestroy();
		
	}

    /**
     * Saves the match on the device, and the toast reports not saved when the bundle has already
     * warned about read-only mode.
     */
    public void saveMatch(View v) {

    	saveMatchOffline(false);
    	
		if (!FullDataBundle.getInstance().getHasWarnedReadOnly()) {
		
        	Toast.makeText(getApplicationContext(), R.string.match_saved_to_device, Toast.LENGTH_LONG).show();
        	
		} else {
			
			Toast.makeText(getApplicationContext(), R.string.match_not_saved_to_device, Toast.LENGTH_LONG).show();
			
		}
  
  		MixPanel.getInstance(getApplicationContext()).track("VOL.Match.Save");

    }
    
    /**
     * Returns the number of tainted actions plus tainted, finished cues, and as a side effect
     * recounts the score from all non-deleted actions and shows it. A goal adds one to the acting
     * team, an own goal adds one to the opponent, and point actions add one, two or three. For
     * example, a home goal, an own goal by the away team and a home three-pointer give the home
     * team 1 + 1 + 3 = 5.
     */
    protected int getUnsyncedActions() {
	
		int totalUnsynced = 0;
		int homeGoalsTemp = 0;
		int awayGoalsTemp = 0;

		for (FieldAction fieldAction : fieldActions) {

			if (fieldAction.isTainted()) {

				totalUnsynced++;
				
			}
    		
    		// Count up goals.
    		
    		if (!fieldAction.getDeleted() && fieldAction.hasGoal()) {
 
    			if (fieldAction.getTeam().getType().equals("home")) {
    				
    				homeGoalsTemp++;
    				
    			} else {
    				
    				awayGoalsTemp++;
    				
    			}
    			
    		}
    		
    		if (!fieldAction.getDeleted() && fieldAction.hasOwnGoal()) {
    			
    			if (fieldAction.getTeam().getType().equals("home")) {
    				
    				awayGoalsTemp++;
    				
    			} else {
    				
    				homeGoalsTemp++;
    				
    			}
    			
    		}
    		
    		if (!fieldAction.getDeleted() && fieldAction.hasOnePoint()) {
    			
    			if (fieldAction.getTeam().getType().equals("home")) {
    				
    				homeGoalsTemp++;
    				
    			} else {
    				
    				awayGoalsTemp++;
    				
    			}
    			
    		}
    		
    		if (!fieldAction.getDeleted() && fieldAction.hasTwoPoints()) {
    			
    			if (fieldAction.getTeam().getType().equals("home")) {
    				
    				homeGoalsTemp = homeGoalsTemp + 2;
    				
    			} else {
    				
    				awayGoalsTemp = awayGoalsTemp + 2;
    				
    			}
    			
    		}
    		
    		if (!fieldAction.getDeleted() && fieldAction.hasThreePoints()) {
    			
    			if (fieldAction.getTeam().getType().equals("home")) {
    				
    				homeGoalsTemp = homeGoalsTemp + 3;
    				
    			} else {
    				
    				awayGoalsTemp = awayGoalsTemp + 3;
    				
    			}
    			
    		}
    		    		
    		// The score widgets are rewritten after each action; after the last iteration they
    		// hold the final totals.
    		homeGoals = homeGoalsTemp;
    		awayGoals = awayGoalsTemp;

    		TextView homeScore = (TextView) actionBarView.findViewById(R.id.home_score);
    		homeScore.setText(homeGoals + "");

    		TextView awayScore = (TextView) actionBarView.findViewById(R.id.away_score);
    		awayScore.setText(awayGoals + "");
    		
    	}
    	
    	
    	for (CustomActionCue cue : customActionCues) {

    		
    		if (cue.isTainted() && cue.isDone()) {

    			totalUnsynced++;
    			
    		}
    		    		
    	}
    	
		return totalUnsynced;
    	
    }
    
    /**
     * Refreshes the status icon, the unsynced count and the list panels. Unless ignoreSend is
     * true, it starts a send when auto send is on and at least one item is unsynced. Send paths
     * and server replies pass true so a reply cannot trigger another send. An unrecognised mode
     * leaves the icon as it was.
     */
    protected void updateNotifications(int mode, Boolean ignoreSend) {
      	
    	if (mode == NOTIFICATION_OK) {
    		
    		notificationIcon.setImageResource(R.drawable.status_ok);
    		
    	} else if (mode == NOTIFICATION_WARNING) {
    		
    		notificationIcon.setImageResource(R.drawable.status_warning);
    		
    	} else if (mode == NOTIFICATION_ERROR) {

    		notificationIcon.setImageResource(R.drawable.status_error);

    	} else if (mode == NOTIFICATION_SENDING) {
    		
    		notificationIcon.setImageResource(R.drawable.status_sending);
    		
    	}
    	
    	int unsynced = getUnsyncedActions();

		notificationText.setText(unsynced + "");
		
    	fieldActionListFragment.updateList(false);
      	
    	if (customCueFrag != null) {
    		
    		customCueFrag.updateList();
    		
    	}
    	    	
        SharedPreferences settings = getSharedPreferences(SmartCoachActivity.SETTINGS, Context.MODE_PRIVATE);
        
		Boolean autoSend = settings.getBoolean(AUTO_SEND_SETTING, false);
		
		if (!ignoreSend && autoSend && unsynced > AUTO_SEND_NUMBER - 1) {
			
			realSendToCoach();
			
		}
    	
		// Auto save runs when the count is a positive multiple of AUTO_SAVE_NUMBER, so a long
		// offline stretch is saved at 5, 10, 15 and so on.
		if (unsynced >= AUTO_SAVE_NUMBER && unsynced % AUTO_SAVE_NUMBER == 0) {

			autoSaveMatchOffline();
			
			System.gc();
			
		}

    }

    /**
     * Lists the server's rejection messages from the latest send, with a different title when
     * there are none; tapping an item does nothing.
     */
    public void showErrorMessages(View v) {
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (errorMessages.size() > 0) {

			builder.setTitle(R.string.error_dialog_title);

		} else {

			builder.setTitle(R.string.error_dialog_title_no_error);

		}

		CharSequence[] errorMessagesCharSeq = errorMessages.toArray(new CharSequence[errorMessages.size()]);

		builder.setItems(errorMessagesCharSeq, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		builder.setPositiveButton(R.string.error_dialog_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();

			}

		});

		builder.show();

    	
    }
	    
    /**
     * Whole seconds since startTime: 90,500 ms since the origin gives 90.
     */
    public int getRealTime() {
    	
    	Date now = new Date();

    	return (int) (now.getTime() - startTime.getTime()) / 1000;
    	
    }
	
	/**
	 * Opens the custom action settings; on return, onResume reloads the custom actions through
	 * showCustom.
	 */
	public void showCustomSettings(View v) {

		Intent intent = new Intent(getApplicationContext(), CustomActionsSettingsActivity.class);
		
	    startActivity(intent);

	}

	@Override
	public void customActionsOrderChanged(ArrayList<CustomAction> newOrder) {

	}

	@Override
	public void customActionLongClicked(CustomAction customAction) {
		
	}
	
    /**
     * Showing the custom tab on each resume also reloads the user's custom actions, which the
     * settings screen may have changed.
     */
    @Override
    public void onResume() {
    	
        super.onResume();
        
        showCustom(null);
        
    }

	/**
	 * Toggles the deleted mark on a cue, like actionLongClicked does for actions. It uses
	 * customCueFrag, so it relies on the cue list having been shown.
	 */
	@Override
	public void customActionCueDelete(CustomActionCue cue) {
		
		cue.setDeleted(!cue.getDeleted());
		
		customCueFrag.updateList();
		
		updateNotifications(NOTIFICATION_OK, false);
		
	}
	
	/**
	 * Points the field's direction arrow the way the current action goes. It applies only when the
	 * field panel is shown and the action has a direction.
	 */
	protected void showFieldDirection() {
		
		Fragment testFrag = getFragmentManager().findFragmentById(R.id.live_field);
		
		if (testFrag != null && testFrag.getClass().equals(FieldFragment.class)) {
					
    		FieldFragment fieldFrag = (FieldFragment) testFrag;
    		
    		String direction = currentFieldAction.getDirection();
			
			if (direction != null) {
				
       			fieldFrag.showDirection(direction, currentFieldAction.getTeam());
   				
			}
			
		}

	}
	
	/**
	 * Flips the stored auto send setting and writes it with commit, so it is on disk before the
	 * drawer checkbox changes. It also records an analytics event with the new state.
	 */
	public void toggleAutoSend(View v) {
		
		SharedPreferences settings = getSharedPreferences(SmartCoachActivity.SETTINGS, Context.MODE_PRIVATE);
		
        Boolean autoSend = settings.getBoolean(AUTO_SEND_SETTING, false);
		    		
		autoSend = !autoSend;

		SharedPreferences.Editor editor = settings.edit();
		    		
		editor.putBoolean(AUTO_SEND_SETTING, autoSend);
	
		editor.commit();

		updateAutoSendDrawerButton(autoSend);    	
		
  		try {
  			
			JSONObject props = new JSONObject();
			props.put("enabled", autoSend);

			MixPanel.getInstance(getApplicationContext()).track("VOL.Match.AutoSend", props);
			
		} catch (JSONException e) {
			
			e.printStackTrace();
			
		}
  		
	}
	
	/**
	 * The drawer button shows a checked or unchecked box for the setting; if the drawer menu is
	 * missing, nothing happens.
	 */
	private void updateAutoSendDrawerButton(Boolean autoSend) {
		
		Button autoSendBtn = (Button) drawerLayout.findViewById(R.id.drawer_menu_auto_send);
		
		if (autoSendBtn != null) {
			
			if (autoSend) {
				
				autoSendBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_on_light, 0, 0, 0);
				    			
			} else {
				
				autoSendBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_off_light, 0, 0, 0);
			
			}
			
		}
		    	
	}
	
	/**
	 * Leaves the first-run panel and starts recording. When resuming, real time is made to
	 * continue from the last action; for a new match, a period 1 start marker is added at time 0.
	 * Teams with no recorded substitution get their lineup set. The field panel is shown, and the
	 * clock is started through timeClicked, which needs firstRunComplete already true.
	 */
	public void firstRun(View v) {

		if (fieldActions.size() > 0) {
			
			FieldAction lastAction = fieldActions.get(fieldActions.size() - 1);
			
            long now = startTime.getTime();
                         
            startTime.setTime(now - 1000 * ((int) lastAction.getTime()));
            
            // startTime becomes now minus the last action's real time, so getRealTime carries on
            // from it: a last real time of 1200 s makes getRealTime return 1200 at once.
            // currentTime was already set from the last action in onCreate.
            float lastRealTime = lastAction.getRealTime();
            
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.SECOND, (int) lastRealTime * -1);
            startTime = cal.getTime();
            
		} else {
			
			startTime = new Date();
			
			currentTime = 0;
			
			// The marker is an Api.SpecialAction stored as the FieldAction that lastPeriod and
			// fieldActions expect. It starts unsynced so the start of play is sent with the next
			// batch.
			Api.SpecialAction firstPeriod = new Api.SpecialAction();
			
			firstPeriod.setTime(0.0F);
			firstPeriod.setRealTime(0.0F);
			firstPeriod.setSpecial(true);
			firstPeriod.setSpecialType(FieldAction.PERIOD_START);
			
			firstPeriod.setPeriod(1);

			firstPeriod.setSyncedWithServer(false);
			
			lastPeriod = firstPeriod;
			
			fieldActions.add(firstPeriod);

			updateNotifications(NOTIFICATION_OK, false);
			
		}
		
		Boolean homeTeamHasSubs = false;
		Boolean awayTeamHasSubs = false;
		
		// A team that already has a substitution recorded keeps its current players instead of
		// being reset to its lineup.
		for (FieldAction fieldAction : fieldActions) {
			
			if (fieldAction.getSpecial() && fieldAction.getSpecialType().equals(FieldAction.SUBSTITUTION)) {
				
				if (fieldAction.getTeam().equals(match.getHomeTeam())) {
					
					homeTeamHasSubs = true;
					
				} else {
					
					awayTeamHasSubs = true;
					
				}
				
			}
			
		}
		
		if (!homeTeamHasSubs) {
		
			match.getHomeTeam().setLineup();
			
		}

		if (!awayTeamHasSubs) {
			
			match.getAwayTeam().setLineup();
			
		}
		
		FieldFragment fieldFrag = new FieldFragment();
		
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.live_field, fieldFrag);
		transaction.commit();
		
		firstRunComplete = true;
		
		timeClicked(null);

	}

	/**
	 * After the first run, records a timeout marker for the current team at the current match and
	 * real time; it can start an automatic send.
	 */
	public void addTimeout(View v) {
		
		if (firstRunComplete) {
			
			FieldAction timeout = new FieldAction();
			
			timeout.setTimes(currentTime, getRealTime());
			timeout.setTeam(currentTeam);
			timeout.setSpecial(true);
			timeout.setSpecialType(FieldAction.TIMEOUT);
			timeout.setSyncedWithServer(false);
			
			fieldActions.add(timeout);

			updateNotifications(NOTIFICATION_OK, false);

		}

	}
	
	/**
	 * Sends the given custom actions in one request, whatever their number; the reply marks the
	 * ones the server accepted as synced.
	 */
	protected void createCustomActionsOnServer(ArrayList<CustomAction> customActions) {
		
    	Api api = new Api();

		Handler.Callback createCustomCallBack = new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				
				ServerResponse response = (ServerResponse) msg.obj;
				createCustomActionsOnServerResponse(response);
				
				return false;
			}
			
		};
		
		Handler createCustomHandler = new Handler(createCustomCallBack);
    		    	    	
    	JsonArray custom = new JsonArray();
    	
    	for (CustomAction action : customActions) {
    		
    		custom.add(action.getExportJson(true));
    		
    	}

    	api.createCustomAction(custom, createCustomHandler);

	}
	
	/**
	 * For each success message, marks the custom action with that uid in the activity's list as
	 * synced; null replies, failed parses and error codes change nothing.
	 */
	protected void createCustomActionsOnServerResponse(ServerResponse response) {

		if (response != null) {
		
	    	Api.InsertResponse createCustomActionsResponse = Api.parseSendActionsResponse(response, getApplicationContext());
			
	    	if (createCustomActionsResponse != null) {
	    		
				for (Api.InsertMessageResponse message : createCustomActionsResponse.getMessages()) {
					
					if (message.getCode() == Api.NO_ERROR) {
						
						for (CustomAction testAction : customActions) {
							
							if (testAction.getUid().equals(message.getUid())) {
								
								testAction.setSyncedWithServer(true);
								
							}
							
						}
						
					}
					
				}
				
	    	}
			
		}
		
	}

	/**
	 * Stats chunk taps are passed to the info panel only while the shot tab shows it.
	 */
	@Override
	public void chunkCliked(StatsChunk chunk) {
		
		if (currentTab.equals(SHOT)) {
			
			infoFragment.chunkCliked(chunk);

		}
		
	}
	
	/**
	 * Handles a tap in the custom info panel. The tapped view's tags hold the custom action and a
	 * team type. Only quick-fire actions record anything: a finished cue for the home team when
	 * the type is "home", else for the away team, with the same window rules as
	 * customActionQuickFireClicked. The custom info panel, if shown, gets the cue and refreshes.
	 */
	public void customActionInfoClicked(View v) {
		
		CustomAction customAction = (CustomAction) v.getTag(R.id.cinfo_custom_action);
		String type = (String) v.getTag(R.id.cinfo_type);
		
		if (customAction.isQuickFire()) {
			
			CustomActionCue cue = new CustomActionCue();
			
			cue.setSyncedWithServer(false);
			cue.setCustomAction(customAction);
			
			if (type.equals("home")) {
				
				cue.getCustomAction().addHomeCounter();
				cue.setTeam(match.getHomeTeam());
				
			} else {
				
				cue.getCustomAction().addAwayCounter();
				cue.setTeam(match.getAwayTeam());
				
			}
			
			cue.setStartTime(Math.max(0, getRealTime() - customAction.getTimeStart()));
			
			cue.setGameStartTime(Math.max(0, currentTime - customAction.getTimeStart()));

			cue.setEndTime(getRealTime() + customAction.getTimeEnd());
					
			cue.setGameEndTime(currentTime + customAction.getTimeEnd());

			cue.setInProgress(false);
			cue.setDone(true);
			
	    	customActionCues.add(cue);
	    	
			updateNotifications(NOTIFICATION_OK, false);
			
			Button customBtn = (Button) findViewById(R.id.custom_faketab_button);
			customBtn.setBackgroundColor(getResources().getColor(R.color.tab_back_color_warn));
			
			CustomInfoFragment customInfoFrag = (CustomInfoFragment) getFragmentManager().findFragmentById(R.id.live_info);

			if (customInfoFrag != null) {

				customInfoFrag.addCueToInfo(cue);
				customInfoFrag.refresh();
				
			}
			
		}
		
	}

	/**
	 * Created with the activity on the main thread, so runnables posted from the timer thread run
	 * on the main thread and may touch views.
	 */
	Handler shotUpdateHanlder = new Handler();
	
	Runnable updateShotInfo = new Runnable() {
		
		@Override
	    public void run() {
			
			// The user may have left the shot tab within the 200 ms; its fragment is then gone.
			if (infoFragment.isAdded())
				infoFragment.setTeamFilter(currentTeam);
			
	    }
		
	};
	
	/**
	 * One-shot timer task from showShotFakeTab; it runs on the timer's thread and only posts the
	 * UI update to the main thread.
	 */
	protected class updateShotInfoTask extends TimerTask {
		
		@Override
	    public void run() {
			
			shotUpdateHanlder.post(updateShotInfo);

	    }
		
	}
	
	Handler clockHandler = new Handler();
	
	/**
	 * Runs once a second on the main thread. It advances the clock while it ticks and shows either
	 * the elapsed time or the time left in the period, never below 0: with an end of 2700 and a
	 * clock of 2750 it shows zero. After the first run it also drives the blinking in
	 * updateActionBarColor.
	 */
	Runnable updateClock = new Runnable() {
		
		@Override
		public void run() {
			
			if (clockMode.equals(CLOCK_TICKING)) {
				
				currentTime++;
				
			}
			
			// clockText is null until onCreateOptionsMenu has built the action bar, so early ticks
			// only advance the time.
			if (clockText != null) {
				
				if (clockDirection.equals(CLOCK_UP)) {
					
					clockText.setText(TimeUtil.formatTime(currentTime));
					
				} else {
										
					int countdownTime = Math.max(0, getPeriodEndTime() - currentTime);
					
					clockText.setText(TimeUtil.formatTime(countdownTime));
					
				}
				
			}
			
  			if (firstRunComplete) {
  				
  				updateActionBarColor();
  				
  			}

		}
		
	};
	
	/**
	 * Scheduled every second from onCreate; it runs on the timer thread and only posts updateClock
	 * to the main-thread handler.
	 */
	protected class updateClockTimer extends TimerTask {
		
		@Override
	    public void run() {
			
			clockHandler.post(updateClock);
			
	    }
		
	}

}

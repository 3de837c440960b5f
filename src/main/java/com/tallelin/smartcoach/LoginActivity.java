/*
 * Signs a user in, then loads in a fixed order everything the app needs before it opens
 * HomeActivity. Each Api call replies through a Handler whose callback calls the next response
 * method. The chain runs login, custom-action upload, menu, positions, favourite teams, match
 * list, live custom actions, sport definitions and simple actions, then startIntent. A step that
 * gets no reply, a parse error or a timeout shows an alert and stops the chain, resetting loggedIn
 * so the button works again. Results wait in fields until startIntent copies them into the
 * FullDataBundle singleton, and the screen also offers a language picker and a version check.
 */
package com.tallelin.smartcoach;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tallelin.smartcoach.datatypes.CustomAction;
import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.MatchInfo;
import com.tallelin.smartcoach.datatypes.MenuEntry;
import com.tallelin.smartcoach.datatypes.Position;
import com.tallelin.smartcoach.datatypes.SimpleAction;
import com.tallelin.smartcoach.datatypes.SportDefinition;
import com.tallelin.smartcoach.datatypes.Team;
import com.tallelin.smartcoach.datatypes.UserProfile;
import com.tallelin.smartcoach.rpc.Api;
import com.tallelin.smartcoach.rpc.Api.InsertMessageResponse;
import com.tallelin.smartcoach.rpc.Api.InsertResponse;
import com.tallelin.smartcoach.rpc.Api.SavedUserAndPass;
import com.tallelin.smartcoach.rpc.MatchStore;
import com.tallelin.smartcoach.rpc.ServerResponse;
import com.tallelin.smartcoach.rpc.ServerResponseError;
import com.tallelin.smartcoach.util.AssetUtil;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LoginActivity extends Activity {

	/**
	 * Keys for Intent extras; in this class only PROFILE is put on the intent to HomeActivity.
	 */
	public static String MATCH_LIST = "com.tallelin.smartcoach.MATCH_LIST";
	public static String PROFILE = "com.tallelin.smartcoach.PROFILE";
	public static String MENU = "com.tallelin.smartcoach.MENU";
	public static String USER_NAME = "com.tallelin.smartcoach.USER_NAME";
	public static String FAVORITE_TEAMS = "com.tallelin.smartcoach.FAVORITE_TEAMS";
	public static String POSITIONS = "com.tallelin.smartcoach.POSITIONS";
	public static String PARAMETERS = "com.tallelin.smartcoach.PARAMETERS";
	public static String MATCH_STORE = "com.tallelin.smartcoach.MATCH_STORE"; 
	public static String CUSTOM_ACTIONS = "com.tallelin.smartcoach.CUSTOM_ACTIONS"; 
	public static String SAVED_MATCH = "com.tallelin.smartcoach.SAVED_MATCH"; 

	/**
	 * Labels shown in the language spinner. onItemSelected compares the picked label with these
	 * exact strings, so each one pairs with a single language and country code passed to
	 * setLocale.
	 */
	public static String LOCALE_PT = "Português";
	public static String LOCALE_EN = "English";	
	public static String LOCALE_RU = "русский"; 
	public static String LOCALE_IT = "Italiano"; 
	public static String LOCALE_ES = "Español";
	private String version;
	
	
	/**
	 * Used both as an intent extra and as a saved-state key. It means the spinner should show the
	 * active language instead of its prompt entry.
	 */
	public static String SELECT_SPINNER = "selectSpinner"; 
	
	private Api api;
	ProgressBar progress;
	/**
	 * Blocks a second login while a chain is running. It is set true on click and set false again
	 * by every failure path.
	 */
	Boolean loggedIn;
	private UserProfile profile;           
	private String userName;
	private ArrayList<MenuEntry> menu;
	private ArrayList<Position> positions;
	private ArrayList<MatchInfo> matches;
	private ArrayList<Team> favoriteTeams;
	private ArrayList<CustomAction> customActions;
	private ArrayList<SimpleAction> simpleActions;
	
	/**
	 * The user's locally stored custom actions. They are read in loginResponse, given sync flags
	 * in createCustomActionsReponse and passed to the bundle in startIntent.
	 */
	private ArrayList<CustomAction> tempUserDefined;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this runs ahead of
		// setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);		

		//Read settings to get the users language
		SharedPreferences settings = getSharedPreferences(SmartCoachActivity.SETTINGS, 0);
		String localeLang = settings.getString(SmartCoachActivity.LOCALE_LANG, "");
		String localeCountry = settings.getString(SmartCoachActivity.LOCALE_COUNTRY, "");

		// Both values stay empty until setLocale has saved a choice, and until then the system
		// language is kept. The saved locale is applied before super.onCreate and setContentView
		// so the inflated layout and strings use it.
		if (localeLang.equals("") == false && localeCountry.equals("") == false) {
			Locale locale = new Locale(localeLang, localeCountry);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());	
		}
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_view);

		progress = (ProgressBar) findViewById(R.id.login_loading_progress);
		loggedIn = false;
		api = new Api();
		menu = new ArrayList<MenuEntry>();
		// When a remembered user and password exist, the checkbox is ticked and both fields are
		// filled in.
		SavedUserAndPass savedUserAndPass = Api.loadUserAndPass(getApplicationContext());
		if (savedUserAndPass != null) {
			CheckBox rememberCb = (CheckBox) findViewById(R.id.remember_me);
			rememberCb.setChecked(true);
			TextView user = (TextView) findViewById(R.id.username);
			TextView pass = (TextView) findViewById(R.id.password);
			user.setText(savedUserAndPass.getUser());
			pass.setText(savedUserAndPass.getPass());
		}

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// versionName is shown on screen and later sent with the token request in
			// loginClicked.
			version = pInfo.versionName;
			TextView versionTv = (TextView) findViewById(R.id.version_label);
			versionTv.setText(version);
			FullDataBundle.getInstance().setVersion(version);
			// The sport definition set here is replaced by the server's one in
			// sportDefinitionsResponse.
			FullDataBundle.getInstance().setSportDefinition(new SportDefinition());
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// versionCode, the integer build number, is what goes to the server check. If package
			// info can't be read, no check is sent.
			int vers = pInfo.versionCode;			

			// A Handler built without a Looper binds to the thread that creates it, here the UI
			// thread, so checkVersionResponse may touch views. Returning false lets the Handler's
			// own handleMessage run as well; every callback below uses the same pattern.
			Callback checkVersionCallback = new Callback() {
				public boolean handleMessage(Message msg) {
					ServerResponse response = (ServerResponse)msg.obj;
					checkVersionResponse(response);
					return false;
				}
			};
			Handler checkVersionHandler = new Handler(checkVersionCallback);             
			api.checkVersionOnPlayStore(vers, "ANDROID_APP", checkVersionHandler);
			
		} catch (NameNotFoundException e) {	}
		
		// Populate language changer
		Spinner localeSpinner = (Spinner) findViewById(R.id.lang_spinner);
		final List<String> langString = new ArrayList<String>();

		// Index 0 is a prompt that matches no locale label, so the automatic first selection made
		// when the adapter is set changes nothing.
		langString.add(this.getString(R.string.change_lang));
		langString.add(LOCALE_PT);
		langString.add(LOCALE_EN);
		langString.add(LOCALE_RU);
		langString.add(LOCALE_IT);
		langString.add(LOCALE_ES);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.edit_player_custom_spinner, langString);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		localeSpinner.setAdapter(adapter);

		// The flag comes either from the restart intent sent by setLocale or from saved state
		// after recreation, and saved state wins when present.
		Boolean setSpinner = false;
		setSpinner = getIntent().getBooleanExtra(SELECT_SPINNER, false);

		if (savedInstanceState != null)
			setSpinner = savedInstanceState.getBoolean(SELECT_SPINNER, false); 



		// Preselects the stored language; for example, a saved "it" selects index 4, "Italiano".
		// That selection fires onItemSelected, which calls setLocale with the language already
		// active, so setLocale returns at once instead of restarting the activity again.
		if (setSpinner) {
			if (localeLang.equals("pt")) localeSpinner.setSelection(1);
			if (localeLang.equals("en")) localeSpinner.setSelection(2);
			if (localeLang.equals("ru")) localeSpinner.setSelection(3);
			if (localeLang.equals("it")) localeSpinner.setSelection(4);			
			if (localeLang.equals("es")) localeSpinner.setSelection(5);

		}

		localeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Example: picking index 3, "русский", calls setLocale("ru", "RU"). The prompt at
				// index 0 falls through every branch.
				String selected = langString.get(position);
				if (selected.equals(LOCALE_PT))
					setLocale("pt", "PT");
				else if (selected.equals(LOCALE_EN))
					setLocale("en", "US");
				else if (selected.equals(LOCALE_RU)) 
					setLocale("ru", "RU"); 
				else if (selected.equals(LOCALE_IT)) 
					setLocale("it", "IT");
				else if (selected.equals(LOCALE_ES)) 
					setLocale("es", "ES");

			}

			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing.
			}
		});

	}
	
	

	/**
	 * Applies a language and country to the app's resources and saves both to the settings that
	 * onCreate reads. It then starts a fresh LoginActivity with SELECT_SPINNER and finishes this
	 * one, so every view is rebuilt in the new language.
	 */
	private void setLocale(String lang, String country) {

		Locale defaultLocale = Locale.getDefault();
		// This early return stops the restarted activity, whose spinner is preselected with the
		// same language, from restarting itself over and over.
		if (defaultLocale.getLanguage().equals(lang) && defaultLocale.getCountry().equals(country)) return;

		Locale locale = new Locale(lang, country);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());		

		// saving to device !
		SharedPreferences settings = getSharedPreferences(SmartCoachActivity.SETTINGS, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(SmartCoachActivity.LOCALE_LANG,locale.getLanguage());
		editor.putString(SmartCoachActivity.LOCALE_COUNTRY,locale.getCountry());
		editor.commit();	


		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		intent.putExtra(SELECT_SPINNER, true);
		startActivity(intent);

		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// After a rotation or other recreation the spinner shows the active language rather than
		// the prompt.
		bundle.putBoolean(SELECT_SPINNER, true);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_smart_coach, menu);
		return true;
	}

	/**
	 * Starts the login chain from the button. The loggedIn check drops taps that arrive while a
	 * request is still pending.
	 */
	public void loginClicked(View v)
	{

		if (!loggedIn)
		{
			loggedIn = true;
			progress.setVisibility(ProgressBar.VISIBLE);

			TextView user = (TextView) findViewById(R.id.username);
			TextView pass = (TextView) findViewById(R.id.password);

			Callback callBack = new Callback() {			    	 
				public boolean handleMessage(Message msg) {	        
					ServerResponse response = (ServerResponse) msg.obj;
					loginResponse(response);
					return false;
				}
			};
			Handler handler = new Handler(callBack);

			userName = user.getText().toString();
			String password = pass.getText().toString();


			FullDataBundle.getInstance().setPassword(password);
			
			CheckBox remember = (CheckBox) findViewById(R.id.remember_me);
			// If ticked, the pair is saved for onCreate to fill in next time. If unticked, any
			// previously saved file is deleted, so the fields start empty.
			if (remember.isChecked())
			{
				SavedUserAndPass savedUserAndPass = new SavedUserAndPass(userName, password);
				Api.saveUserAndPass(this.getApplicationContext(), savedUserAndPass);
			} else {
				deleteFile(Api.USER_PASS_FILE);
			}

			// The version name from onCreate and the fixed client type go with the credentials,
			// and loginResponse receives the reply on the UI thread.
			api.getToken(userName, password, version, "ANDROID_APP", handler);
		}
	}

	/**
	 * Handles the token reply. Code 200 parses the profile, checks the sport and uploads unsynced
	 * custom actions; any other code shows an alert, a toast or the account button and ends the
	 * chain.
	 */
	public void loginResponse(ServerResponse response)
	{
		// Only a successful reply goes on down the chain; any other lets the user log in again.
		loggedIn = response != null && response.getCode() == 200;
		if (response == null) {

			Toast.makeText(getApplicationContext(), getString(R.string.response_null), Toast.LENGTH_LONG).show();				

		} else {

			int code = response.getCode();	
			if (code == 200)
			{
				Toast.makeText(this, getString(R.string.login_successful) + ": " + getString(R.string.loading_data), Toast.LENGTH_SHORT).show();
				profile = Api.parseUserProfile(response, getApplicationContext(), userName);

				// The analytics helper is keyed to the user id from the parsed profile.
				MixPanel.getInstance(getApplicationContext()).setUserId(profile.getUserId());

				//Check the supported sports
				if ( 	profile.getSportId() != 1 && 
						profile.getSportId() != 2 &&
						profile.getSportId() != 3 && 
						profile.getSportId() != 4 && 
						profile.getSportId() != 5)
				{
					// Any sport id outside 1 to 5, such as 6, ends here with a toast and loggedIn
					// cleared, and no data is loaded.
					loggedIn = false;
					Toast.makeText(getApplicationContext(), "SPORT NOT SUPPORTED!!!", Toast.LENGTH_LONG).show();
				} else {

					FullDataBundle.getInstance().setApiToken(profile.getToken());
					FullDataBundle.getInstance().setSportId(profile.getSportId());

					AssetUtil.clearCache();
					JsonArray actionsToCreate = new JsonArray();
					tempUserDefined = new ArrayList<CustomAction>();

					// The same underscore naming policy is used when createCustomActionsReponse
					// rewrites the file, so camel-case field names are read and written in the
					// same lower-case, underscored form.
					Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
					Type customType = new TypeToken<ArrayList<CustomAction>>() {}.getType();
					String customJson = Api.readFileFromGzip(getApplicationContext(), userName, Api.USER_DEFINED_CUSTOM_ACTIONS);

					// Example: stored actions A (synced), B and C (not synced) all go into
					// tempUserDefined, but only B and C go into actionsToCreate. With no stored
					// file the array stays empty and is still sent, so the chain always passes
					// through createCustomActionsReponse.
					if (customJson != null) {
						ArrayList<CustomAction> userDefinedCustomActions = gson.fromJson(customJson, customType);         
						for (CustomAction customAction : userDefinedCustomActions) {
							tempUserDefined.add(customAction);
							if (customAction.getSyncedWithServer() == false)
								actionsToCreate.add( customAction.getExportJson(true));  								
						}
					}

					Callback createCustomCallback = new Callback() {
						public boolean handleMessage(Message msg) {
							ServerResponse response = (ServerResponse)msg.obj;
							createCustomActionsReponse(response);
							return false;
						}
					};
					Handler createCustomHandler = new Handler(createCustomCallback);             
					api.createCustomAction(actionsToCreate, createCustomHandler);
				}

			} 
			else if (code == Api.JSON_PARSE_ERROR)
			{
				showJsonErrorAlert(response);        		
			}
			else if (code == Api.SOCKET_TIMEOUT)
			{
				showTimeoutErrorAlert(response);           		
			}
			else if (code == Api.USER_WRONG_LOGIN)
			{
				progress.setVisibility(ProgressBar.INVISIBLE);
				Toast.makeText(this, getString(R.string.login_failed) + ": " + getString(R.string.login_wrong_user_pass), Toast.LENGTH_LONG).show();
			}
			else if (code == Api.USER_EXPIRED)
			{
				progress.setVisibility(ProgressBar.INVISIBLE);
				Toast.makeText(this, getString(R.string.login_failed) + ": " + getString(R.string.login_user_expired), Toast.LENGTH_LONG).show();
				// Expired, blocked and no-permission replies all reuse this one button and change
				// only its label; a click opens the same page in each case.
				Button expired = (Button) findViewById(R.id.account_expired);
				expired.setVisibility(Button.VISIBLE);

			}
			else if (code == Api.USER_IS_BLOCKED)
			{
				progress.setVisibility(ProgressBar.INVISIBLE);
				Toast.makeText(this, getString(R.string.login_failed) + ": " + getString(R.string.login_user_blocked), Toast.LENGTH_LONG).show();
				Button expired = (Button) findViewById(R.id.account_expired);
				expired.setVisibility(Button.VISIBLE);
				expired.setText(R.string.login_user_blocked);
			}
			else if (code == Api.USER_HAS_NO_PERMISSION)
			{
				progress.setVisibility(ProgressBar.INVISIBLE);
				Toast.makeText(this, getString(R.string.login_failed) + ": " + getString(R.string.login_user_no_permission), Toast.LENGTH_LONG).show();
				Button expired = (Button) findViewById(R.id.account_expired);
				expired.setVisibility(Button.VISIBLE);
				expired.setText(R.string.login_user_no_permission);
			}
			else
			{
				progress.setVisibility(ProgressBar.INVISIBLE);
				// Any other code shows the message text from the server.
				Toast.makeText(this, getString(R.string.login_failed) + ": " + response.getMessage() , Toast.LENGTH_LONG).show();
			}				
		}
	}


	/**
	 * Flags the local custom actions the server accepted, rewrites the stored file and then
	 * requests the menu. A 500 reply is shown with the timeout alert and stops the chain.
	 */
	private void createCustomActionsReponse(ServerResponse response) {
		if (response == null) {
			showNullResponseErrorAlert();
		} else if (response.getCode() == Api.JSON_PARSE_ERROR) {
			showJsonErrorAlert(response);
		} else if (response.getCode() == Api.SOCKET_TIMEOUT) {
			showTimeoutErrorAlert(response);
		} else if (response.getCode() == 500) {
			showTimeoutErrorAlert(response);
		} else {				
			//Get the response 
			InsertResponse createCustomActionsResponse = Api.parseSendActionsResponse(response, getApplicationContext());

			//Get the UIDs from the response and flag the custom actions that were correctly inserted
			for (InsertMessageResponse message : createCustomActionsResponse.getMessages()) {
				// Only messages with NO_ERROR flag the action whose UID matches. In the example,
				// if B succeeds and C fails, B is saved as synced while C stays unsynced and is
				// sent again at the next login.
				if (message.getCode() == Api.NO_ERROR) {
					for (CustomAction testAction : tempUserDefined)
						if (testAction.getUid().equals(message.getUid()))
							testAction.setSyncedWithServer(true);
				}
			}						
			//Write the update to the gzip file
			Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
			// The whole list is written back, not only the changed entries, so the file keeps
			// every action.
			String customJson = gson.toJson(tempUserDefined);
			Api.saveFileAsGzip(getApplicationContext(), userName, Api.USER_DEFINED_CUSTOM_ACTIONS, customJson);

			//Get Menu
			Callback menuCallback = new Callback() {
				public boolean handleMessage(Message msg) {
					ServerResponse response = (ServerResponse)msg.obj;
					menuResponse(response);
					return false;
				}
			};
			Handler menuHandler = new Handler(menuCallback);             
			// The menu request uses the sport id from the profile parsed in loginResponse.
			api.getMenu(profile.getSportId(), menuHandler);

		}
	}



	/**
	 * Stores the parsed menu in the field that startIntent reads, then moves on to positions.
	 */
	private void menuResponse(ServerResponse response) {
		if (response == null) {
			showNullResponseErrorAlert();
		} else if (response.getCode() == Api.JSON_PARSE_ERROR) {
			showJsonErrorAlert(response);
		} else if (response.getCode() == Api.SOCKET_TIMEOUT) {
			showTimeoutErrorAlert(response);
		} else {
			menu = Api.parseMenu(response, getApplicationContext(), userName);

			//Get Positions
			Callback positionsCallback = new Callback() {
				public boolean handleMessage(Message msg) {
					ServerResponse response = (ServerResponse)msg.obj;
					positionsResponse(response);
					return false;
				}
			};
			Handler postionsHandler = new Handler(positionsCallback);             
			api.getPositions(postionsHandler);


		}
	}

	/**
	 * Positions must arrive before favourite teams, because parseFavoriteTeams takes this list as
	 * input.
	 */
	private void positionsResponse(ServerResponse response) {
		if (response == null) {
			showNullResponseErrorAlert();
		} else if (response.getCode() == Api.JSON_PARSE_ERROR) {
			showJsonErrorAlert(response);
		} else if (response.getCode() == Api.SOCKET_TIMEOUT) {
			showTimeoutErrorAlert(response);
		} else {
			positions = Api.parsePositions(response, getApplicationContext(), userName);

			//Get Favorite Teams
			Callback favoriteTeamsCallback = new Callback() {
				public boolean handleMessage(Message msg) {
					ServerResponse response = (ServerResponse)msg.obj;
					favoriteTeamsResponse(response);
					return false;
				}
			};
			Handler favoriteTeamsHandler = new Handler(favoriteTeamsCallback);             
			api.getFavoriteTeams(favoriteTeamsHandler);
		}

	}

	private void favoriteTeamsResponse(ServerResponse response) {
		if (response == null) {
			showNullResponseErrorAlert();
		} else if (response.getCode() == Api.JSON_PARSE_ERROR) {
			showJsonErrorAlert(response);
		} else if (response.getCode() == Api.SOCKET_TIMEOUT) {
			showTimeoutErrorAlert(response);
		} else {
			// Uses positions from the step before, so reordering the chain would hand this parser
			// no positions.
			favoriteTeams = Api.parseFavoriteTeams(positions,response, getApplicationContext(), userName);

			//Get List of Matches
			Callback matchListCallback = new Callback() {
				public boolean handleMessage(Message msg) {
					ServerResponse response = (ServerResponse)msg.obj;
					matchListResponse(response);
					return false;
				}
			};
			Handler matchListHandler = new Handler(matchListCallback);             
			api.getMatchList(matchListHandler);
		}
	}


	/**
	 * A null parse result is wrapped as a JSON parse error that carries the raw reply, so the
	 * alert shows the body that failed to parse and the chain stops.
	 */
	private void matchListResponse(ServerResponse response) {
		if (response == null) {
			showNullResponseErrorAlert();

		} else if (response.getCode() == Api.JSON_PARSE_ERROR) {
			showJsonErrorAlert(response);
		} else if (response.getCode() == Api.SOCKET_TIMEOUT) {
			showTimeoutErrorAlert(response);
		} else {
			matches = Api.parseMatchList(response, getApplicationContext());
			
			if (matches == null) {
				ServerResponseError errorResponse = new ServerResponseError();
				errorResponse.setCode(Api.JSON_PARSE_ERROR);
				errorResponse.setMessage("Error on method: parseMatchList");
				errorResponse.setSuccess(false);
				errorResponse.setResponse(response.getResponse());
				showJsonErrorAlert(errorResponse);
			} else {
				//Get Custom Actions
				Callback customActionsCallback = new Callback() {
					public boolean handleMessage(Message msg) {
						ServerResponse response = (ServerResponse)msg.obj;
						customActionsResponse(response);
						return false;
					}
				};
				Handler customActionsHandler = new Handler(customActionsCallback);             
				// Asks for the live set of custom actions.
				api.getCustomActions(Api.CUSTOM_ACTIONS_LIVE, customActionsHandler);
			}
		}
	}

	/**
	 * Uses the same null-parse handling as matchListResponse. A list is required here because
	 * startIntent iterates over it.
	 */
	private void customActionsResponse(ServerResponse response) {

		if (response == null) {
			showNullResponseErrorAlert();
		} else if (response.getCode() == Api.JSON_PARSE_ERROR) {
			showJsonErrorAlert(response);
		} else if (response.getCode() == Api.SOCKET_TIMEOUT) {
			showTimeoutErrorAlert(response);
		} else {
			customActions = Api.parseCustomActionsResponse(response, getApplicationContext(), userName);
			
			if (customActions == null) {
				ServerResponseError errorResponse = new ServerResponseError();
				errorResponse.setCode(Api.JSON_PARSE_ERROR);
				errorResponse.setMessage("Error on method: parseCustomActions");
				errorResponse.setSuccess(false);
				errorResponse.setResponse(response.getResponse());
				showJsonErrorAlert(errorResponse);
			} else {
				// Get Sport Definition
				Callback sportDefinitionsCallback = new Callback() { 
					public boolean handleMessage(Message msg) { 
						ServerResponse response = (ServerResponse)msg.obj; 
						sportDefinitionsResponse(response);
						return false; 
					} 
				}; 
				Handler sportDefinitionsHandler = new Handler(sportDefinitionsCallback);    
				api.getSportDefinitions(sportDefinitionsHandler);
			}

		}

	}
	
	public void sportDefinitionsResponse(ServerResponse response) {
		if (response == null) {
			showNullResponseErrorAlert();
		} else if (response.getCode() == Api.JSON_PARSE_ERROR) {
			showJsonErrorAlert(response);
		} else if (response.getCode() == Api.SOCKET_TIMEOUT) {
			showTimeoutErrorAlert(response);
		} else {
			SportDefinition sportDefs = Api.parseSportDefenitionResponse(response, getApplicationContext(), userName);
			// Replaces the sport definition set in onCreate.
			FullDataBundle.getInstance().setSportDefinition(sportDefs);

			// Get Simple Actions
			Callback simpleActionsCallback = new Callback() { 
				public boolean handleMessage(Message msg) { 
					ServerResponse response = (ServerResponse)msg.obj; 
					simpleActionsResponse(response);
					return false; 
				} 
			}; 
			Handler simpleActionsHandler = new Handler(simpleActionsCallback);    
			api.getSimpleActions(simpleActionsHandler);
		}
	}
	
	/**
	 * Last step of the chain: stores the simple actions in the bundle and hands off to
	 * startIntent.
	 */
	public void simpleActionsResponse(ServerResponse response) {
		if (response == null) {
			showNullResponseErrorAlert();
		} else if (response.getCode() == Api.JSON_PARSE_ERROR) {
			showJsonErrorAlert(response);
		} else if (response.getCode() == Api.SOCKET_TIMEOUT) {
			showTimeoutErrorAlert(response);
		} else {
			simpleActions = Api.parseSimpleActionsResponse(response, getApplicationContext(), userName);
			FullDataBundle.getInstance().setSimpleActions(simpleActions);
			startIntent();
		}
	}

	/**
	 * Builds the session from the collected fields. It fills FullDataBundle, chooses the user's
	 * menu, records the login event and opens HomeActivity with the profile as an extra; finish
	 * then removes the login screen from the back stack.
	 */
	public void startIntent() {
		
		MatchStore matchStore = new MatchStore(userName); 
		matchStore.loadFromDevice(getApplicationContext());
		// The match store loaded from this user's files on the device is merged with the server's
		// match list.
		matchStore.updateServerMatchList(matches);
		Intent intent = new Intent(this, HomeActivity.class);
		intent.putExtra(PROFILE, profile);
		
		FullDataBundle.getInstance().setFavoriteTeams(favoriteTeams);
		FullDataBundle.getInstance().setMatchStore(matchStore);
		FullDataBundle.getInstance().setUserName(userName);
		FullDataBundle.getInstance().setPositions(positions);
		
		//Set the full menu and the user defined menu
		FullDataBundle.getInstance().setFullMenu(menu);
		
		// This file is read with plain Gson and its default field naming, unlike the underscore
		// policy used for custom actions.
		String menuJson = Api.readFileFromGzip(getApplicationContext(), userName, Api.USER_DEFINED_MENU);
		
		if (menuJson != null) {
			Gson gson = new Gson();
			Type menuType = new TypeToken<ArrayList<MenuEntry>>() {}.getType();
			
			ArrayList<MenuEntry> userDefinedMenu = gson.fromJson(menuJson, menuType);
			FullDataBundle.getInstance().setUserDefinedMenu(userDefinedMenu);
		} else {
			// Without a saved menu, the entries flagged as default form the user's menu; for
			// example, a full menu of five entries with two defaults gives a two-entry menu.
			ArrayList<MenuEntry> defaultMenu = new ArrayList<MenuEntry>();
			for (MenuEntry testEntry : menu)
				if (testEntry.getIsDefault())
					defaultMenu.add(testEntry);
			
			FullDataBundle.getInstance().setUserDefinedMenu(defaultMenu);
		}
		
		// Actions received from the server are flagged as already synced.
		for (CustomAction customAction : customActions)
			customAction.setSyncedWithServer(true);
		
		FullDataBundle.getInstance().setCustomActions(customActions);
		FullDataBundle.getInstance().setUserDefinedCustomActions(tempUserDefined);
		
		
		// Records the login event and flushes it before leaving this screen.
		MixPanel.getInstance(getApplicationContext()).track("VOL.Login");
		MixPanel.getInstance(getApplicationContext()).flush();
		
		startActivity(intent);
		finish();
	}

	/**
	 * Titles the dialog with the response message and shows the raw reply body. All three alerts
	 * reset loggedIn so the user can try again.
	 */
	protected void showJsonErrorAlert(ServerResponse response) {
		loggedIn = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(response.getMessage());
		builder.setMessage(response.getResponse());
		builder.setPositiveButton("OK", null);
		builder.show();
	}

	/**
	 * Used for timeouts and, in createCustomActionsReponse, for a 500 reply. The response message
	 * is appended under the standard text.
	 */
	protected void showTimeoutErrorAlert(ServerResponse response) {
		loggedIn = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.timeout_alert_title);
		builder.setMessage(getString(R.string.timeout_alert_message) + "\n" + response.getMessage());
		builder.setPositiveButton("OK", null);
		builder.show();
	}

	/**
	 * Same as the timeout alert but without a message line, because there is no response to read.
	 */
	protected void showNullResponseErrorAlert() {
		loggedIn = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.timeout_alert_title);
		builder.setMessage(getString(R.string.timeout_alert_message));
		builder.setPositiveButton("OK", null);
		builder.show();
	}

	/**
	 * Records a register event, then opens the trial page in a browser.
	 */
	public void showTrialLink(View v) {

		MixPanel.getInstance(getApplicationContext()).track("VOL.Register");        
		Uri trialUri = Uri.parse("https://www.vendor.example/smartcoach");
		Intent showTrial = new Intent(Intent.ACTION_VIEW, trialUri);
		startActivity(showTrial);
	}
	
	public void showLostPass(View v) {
		Uri lostPassUri = Uri.parse("https://www.vendor.example/forgot-password");
		Intent showLostPass = new Intent(Intent.ACTION_VIEW, lostPassUri);
		startActivity(showLostPass);
	}

	/**
	 * Hides the button before opening the page, so it appears again only after a later failed
	 * login.
	 */
	public void accountExpiredClick(View v) {
		Button expired = (Button) findViewById(R.id.account_expired);
		expired.setVisibility(Button.INVISIBLE);
		
		Uri expiredUri = Uri.parse("http://www.vendor.example/expired/");
		Intent showExpired = new Intent(Intent.ACTION_VIEW, expiredUri);
		startActivity(showExpired);
	}
	
	public void debugAppStore(View v) {
	}
	
	
	/**
	 * A reply body of "false" means a newer build exists. It then shows a dialog offering the
	 * store page and posts a notification that opens the same page.
	 */
	public void checkVersionResponse(ServerResponse response) {
		if (response != null)
			if (response.getResponse().equals("false")) {	
				// new version available
				AlertDialog.Builder builder = new AlertDialog.Builder( this);
				builder.setMessage( R.string.new_update_msg);

				builder.setPositiveButton( R.string.new_update_open_play, 
					new DialogInterface.OnClickListener() 
					{ 
						public void onClick( final DialogInterface dialog, final int which) 
						{
							showMarketPage();
			        	}
					}
				);
			                    
				builder.setNegativeButton( R.string.generic_cancel, 
					new DialogInterface.OnClickListener() 
					{
						public void onClick( final DialogInterface dialog, final int which) 
						{
							dialog.dismiss();
						}
					}
				);
			                    
		                              
				builder.show();
				
				// The notification is posted with the fixed id 42, so a repeated check replaces
				// the earlier notification instead of adding a second one.
				NotificationCompat.Builder notBuilder = 
					    new NotificationCompat.Builder(this)
					    .setSmallIcon(R.drawable.vo_logo_32)
					    .setContentTitle(this.getResources().getString(R.string.notification_update_title))
					    .setContentText(this.getResources().getString(R.string.notification_update_text));
				// The market scheme with this package name points to the app's store listing.
				String id = this.getApplicationInfo().packageName;
				String playUrl = "market://details?id="+id;
				Uri playUri = Uri.parse(playUrl);
				
				Intent showPlay = new Intent(Intent.ACTION_VIEW, playUri);
				
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
				stackBuilder.addNextIntent(showPlay);
				
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes
				// it each time.
				PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
				notBuilder.setContentIntent(pendingIntent);
				
				// Get an instance of the NotificationManager service
				NotificationManager notManager =
				    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				// Build the notification and issues it with notification manager.
				notManager.notify(42, notBuilder.build());
			}
	}
	
	/**
	 * If no installed app handles the market scheme, startActivity throws
	 * ActivityNotFoundException, which is caught here and shown as a toast.
	 */
	public void showMarketPage() {
		try {
		    String id = this.getApplicationInfo().packageName;
		    String playUrl = "market://details?id="+id;
		    
		    Uri playUri = Uri.parse(playUrl);
		    
		    final Intent showAppStore = new Intent( Intent.ACTION_VIEW, playUri);
		    startActivity(showAppStore);
		}
		catch (final ActivityNotFoundException ex)
		{
		   Toast.makeText(getApplicationContext(), "No market available.",Toast.LENGTH_SHORT).show();
		}
	}
	
	
}

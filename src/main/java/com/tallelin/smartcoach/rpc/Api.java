/*
 * Wraps every call to the remote coaching service and turns its JSON replies into app objects.
 * Each instance request method builds a RequestInfo from serverUrl (read from the
 * smartcoach.server system property, with a built-in fallback) and an endpoint path, adds typed
 * RequestParameters and a Handler, then hands it to callMethod; it returns nothing itself. The
 * static parse methods take a finished ServerResponse, deserialize it with Gson and, for most
 * kinds of data, save the raw body as a gzip cache under a per-user folder. parseMatch links a
 * match to data prepared earlier: the positions, menu and custom-action lists passed in, plus the
 * simple actions and user-defined custom actions already held by the FullDataBundle singleton, so
 * those must be loaded first. Saved credentials live in an app-private gzip file, with a one-time
 * move from an older external copy.
 */
package com.tallelin.smartcoach.rpc;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import com.tallelin.smartcoach.datatypes.CustomAction;
import com.tallelin.smartcoach.datatypes.CustomActionCue;
import com.tallelin.smartcoach.datatypes.FieldAction;
import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.Match;
import com.tallelin.smartcoach.datatypes.MatchInfo;
import com.tallelin.smartcoach.datatypes.MenuEntry;
import com.tallelin.smartcoach.datatypes.Parameter;
import com.tallelin.smartcoach.datatypes.Player;
import com.tallelin.smartcoach.datatypes.Position;
import com.tallelin.smartcoach.datatypes.SimpleAction;
import com.tallelin.smartcoach.datatypes.SportDefinition;
import com.tallelin.smartcoach.datatypes.Team;
import com.tallelin.smartcoach.datatypes.UserProfile;
import com.tallelin.smartcoach.stats.generator.PredicateLibrary;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.PredicateUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe utilizzata per definire la struttura delle chiamate alle api
 */
public class Api {

	/*
	 * Url e path delle API
	 */
	public static final String serverUrl = System.getProperty("smartcoach.server", "http://api.coachsync.example/");

	/**
	 * File nome per i cache file
	 */
    public static String POSITIONS_CACHE_FILE = "positions.cache.gz";
    /**
     * saveFileAsGzip and readFileFromGzip resolve these names inside <external files dir>/<user>/,
     * so each user keeps a separate copy of every cache.
     */
    public static String FAVORITE_TEAMS_CACHE_FILE = "favoriteTeams.cache.gz";
	public static String MENU_CACHE_FILE = "menu.cache.gz";
	public static String PROFILE_CACHE_FILE = "profile.cache.gz";
	public static String CUSTOM_CACHE_FILE = "custom.cache.gz";
	/**
	 * Unlike the other names, saveUserAndPass and loadUserAndPass use this one in internal app
	 * storage; only an older copy under the external "default" folder is read here, and it is then
	 * deleted.
	 */
	public static String USER_PASS_FILE = "userPass.cache.gz";
	public static String USER_DEFINED_MENU = "userDefinedMenu.cache.gz";
	public static String USER_DEFINED_CUSTOM_ACTIONS = "userDefinedCustomActions.cache.gz";
	public static String SPORT_DEFINITION_CACHE = "sportDefinition.cache.gz";
    public static String SIMPLE_ACTIONS_CACHE = "simpleActions.cache.gz";

    /**
     * Error codes
     */
    public static int NO_ERROR = 0;
    /**
     * These codes are not declared in numeric order: 17 and 18 sit between 4 and 5, and 23 comes
     * before 19 to 22, so look them up by name rather than by where they appear.
     */
    public static int ERROR_NO_UID = 1;
    public static int ERROR_SQL_DUPLICATE_UID = 2;
    public static int ERROR_SQL_GENERIC = 3;
    public static int ERROR_NO_TEAM = 4;
    public static int ERROR_PROPERTY_REQUIRED = 17;
    public static int ERROR_EVENT_NOT_EXIST_ON_MATCH = 18;
    public static int ERROR_NO_GAME_TIME = 5;
    public static int ERROR_NO_VIDEO_TIME = 6;
    public static int ERROR_NO_START_END_TIME = 7;
    public static int ERROR_NO_STARTING_POSITION = 8;
    public static int ERROR_NO_START_PLAYER = 9;
    public static int ERROR_NO_END_PLAYER = 10;
    public static int ERROR_NO_GOALKEEPER = 11;
    public static int ERROR_NO_GOAL_POSITION = 12;
    public static int ERROR_NO_ACTIONS = 13;
    public static int ERROR_NO_NAME_CUSTOM_ACTION = 14;
    public static int ERROR_NO_CUSTOM_ACTION = 15;
    public static int ERROR_NO_TIME = 16;
    public static int ERROR_CUE_NOT_EXIST_ON_MATCH = 23;

    /**
     * Together with the block above, these cover the values 0 to 24 with no gaps.
     */
    public static int ERROR_NO_SPECIAL_TYPE = 19;
    public static int ERROR_NO_PERIOD = 20;
    public static int ERROR_NO_PLAYER = 21;
    public static int ERROR_SPECIAL_ACTION_NOT_EXIST_ON_MATCH = 22;
    public static int ERROR_SPECIAL_TYPE_NOT_IMPLEMENTED = 24;

    /**
     * Api response type
     */
    public static String INSERTED = "inserted";
    /**
     * InsertMessageResponse compares its type string against these three values with equals, so
     * the text must match the server's reply exactly.
     */
    public static String DELETED = "deleted";
    public static String UPDATED = "updated";

    /**
     * User request error codes
     */
    public static int USER_EXPIRED = 1;
    /**
     * These values (1 to 4) overlap ERROR_NO_UID through ERROR_NO_TEAM, so a bare number can't
     * tell a login failure from a data error; the caller must know which kind of reply it is
     * handling.
     */
    public static int USER_WRONG_LOGIN = 2;
    public static int USER_IS_BLOCKED = 3;
    public static int USER_HAS_NO_PERMISSION = 4;

    /**
     * Json error codes
     */
    public static int JSON_PARSE_ERROR = 999;
    /**
     * Both this code and JSON_PARSE_ERROR lie far above every server code in this class, so
     * neither can clash with them.
     */
    public static int SOCKET_TIMEOUT = 888;

    /**
     * Custom action type
     */
    public static String CUSTOM_ACTIONS_ALL = "all";
    public static String CUSTOM_ACTIONS_LIVE = "is_live";
    public static String CUSTOM_ACTIONS_VO = "is_vo";

	/**
	 * Metodo che esegue la chiamata
	 * @param params
	 */
	private void callMethod(RequestInfo params){
		// A new ServerRequest is built for each call, so no request state is shared between calls,
		// and this method returns at once without a result. Every public caller sets the Handler
		// on params before reaching this line.
		ServerRequest request = new ServerRequest();
		request.execute(params);
	}

	/**
	 * Metodo di login utente
	 * @param user
	 * @param pass
	 * @param version
	 * @param type
	 * @param handler
	 */
	public void login(String user, String pass, String version, String type, Handler handler){
		// Sends four string parameters; getToken sends the same four to a different endpoint, so
		// the two differ only in the path.
		RequestInfo params = new RequestInfo(serverUrl, "v1/auth/login");
		RequestParameter userParam = new RequestParameter("user", RequestParameter.ParameterType.STRING, user);
		RequestParameter passParam = new RequestParameter("pass", RequestParameter.ParameterType.STRING, pass);
		RequestParameter versionParam = new RequestParameter("version", RequestParameter.ParameterType.STRING, version);
		RequestParameter typeParam = new RequestParameter("type", RequestParameter.ParameterType.STRING, type);

		params.addParam(userParam);
		params.addParam(passParam);
		params.addParam(versionParam);
		params.addParam(typeParam);
		// The handler must be attached before callMethod, because params is passed to execute just
		// after this line.
		params.setHandler(handler);
		callMethod(params);
	}

    /**
     * Metodo che permette di ottenere il token per le successive chiamate
     * @param user
     * @param pass
     * @param version
     * @param type
     * @param handler
     */
    public void getToken(String user, String pass, String version, String type, Handler handler){
        // Parameters and their order match login exactly; only the auth endpoint path differs.
        RequestInfo params = new RequestInfo(serverUrl, "v1/auth/get_token");
        RequestParameter userParam = new RequestParameter("user", RequestParameter.ParameterType.STRING, user);
        RequestParameter passParam = new RequestParameter("pass", RequestParameter.ParameterType.STRING, pass);
        RequestParameter versionParam = new RequestParameter("version", RequestParameter.ParameterType.STRING, version);
        RequestParameter typeParam = new RequestParameter("type", RequestParameter.ParameterType.STRING, type);

        params.addParam(userParam);
        params.addParam(passParam);
        params.addParam(versionParam);
        params.addParam(typeParam);
        params.setHandler(handler);
        callMethod(params);
    }

	/**
	 * Metodo che effettua il parsing del login
	 * @param responseJson
	 * @return
	 */
	public static UserProfile parseUserProfile(ServerResponse responseJson, Context context, String user){
		// Returns null when there is no response. If Gson throws on malformed JSON, the exception
		// leaves this method before the cache write, so a bad body is never cached.
		UserProfile userProfile = null;
		if (responseJson != null) {
			// This policy maps camelCase Java fields to snake_case JSON keys, e.g. field playerUid
			// reads key player_uid and homeTeam reads home_team; every Gson builder in this class
			// uses it except the credential methods.
			Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
			userProfile = gson.fromJson(responseJson.getResponse(), UserProfile.class);
            saveFileAsGzip(context, user, PROFILE_CACHE_FILE, responseJson.getResponse());
        }
        return userProfile;
    }

	/**
	 * Metodo api per get match
	 * @param uid
	 * @param handler
	 */
	public void getMatch(String uid, Handler handler){
		// The match is identified only by its uid; the reply is meant to be passed to parseMatch
		// together with positions, menu and custom actions.
		RequestInfo params = new RequestInfo(serverUrl, "v4/match/match");
		RequestParameter matchUidParam = new RequestParameter("match_uid", RequestParameter.ParameterType.STRING, uid);
		params.addParam(matchUidParam);
		params.setHandler(handler);
		callMethod(params);
	}

	/**
	 * Metodo che effettua il parsing del match
	 * @param responseJson
	 * @return
	 */
	public static Match parseMatch(ArrayList<Position> positions, ArrayList<MenuEntry> menu, ArrayList<CustomAction> originalCustom, ServerResponse responseJson, Context context){
		// Returns null for a null response. Otherwise positions, menu and originalCustom must be
		// non-null, and FullDataBundle must already hold simple actions and user-defined custom
		// actions, because every loop below walks them without null checks.
		Match match = null;
		if (responseJson != null) {
			Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
			match = gson.fromJson(responseJson.getResponse(), Match.class);
            
            // SparseArray gives id-to-position lookup without boxing keys; if two positions share
            // an id, the later one in the list wins.
            SparseArray<Position> positionsSparseArray = new SparseArray<>();
            for (Position position : positions){
                positionsSparseArray.put(position.getPositionId(), position);
            }

            // One map over both rosters lets any player reference in an action be resolved by uid
            // alone. A uid present in both teams ends up pointing at the away player, because that
            // loop runs second.
            HashMap<String, Player> allPlayers = new HashMap<>();

            for (Player player : match.getHomeTeam().getPlayers()){
                // Falls back to an empty Position, so every match player has a non-null position
                // here; parseFavoriteTeams, by contrast, leaves unknown ids as null.
                player.setPosition(positionsSparseArray.get(player.getPositionId(), new Position()));
                allPlayers.put(player.getPlayerUid(), player);
            }
            for (Player player : match.getAwayTeam().getPlayers()){
                player.setPosition(positionsSparseArray.get(player.getPositionId(), new Position()));
                allPlayers.put(player.getPlayerUid(), player);
            }
            
            try {
                // The special actions sit in a nested "special_actions" object. getString returns
                // each list as JSON text so that Gson can build SpecialAction objects from it. All
                // three reads happen before any list is used, so if any one key is missing, the
                // JSONException skips every special action, not just that list.
                JSONObject matchObj = new JSONObject(responseJson.getResponse());
                JSONObject specialActions = matchObj.getJSONObject("special_actions");
                Type listType = new TypeToken<ArrayList<SpecialAction>>(){}.getType();
                ArrayList<SpecialAction> periods       = gson.fromJson(specialActions.getString("periods"), listType);
                ArrayList<SpecialAction> substitutions = gson.fromJson(specialActions.getString("substitutions"), listType);
                ArrayList<SpecialAction> timeouts      = gson.fromJson(specialActions.getString("timeouts"), listType);

                for (SpecialAction action : periods){
                    match.getFieldActions().add(action);
                }
                for (SpecialAction action : substitutions){
                    // A substitution is stored as a field action whose starting player is the
                    // player going off and whose ending player is the one coming on. The loop
                    // further down swaps both references for the shared roster instances.
                    action.setStartingPlayer(action.getOutPlayer());
                    action.setEndingPlayer(action.getInPlayer());
                    // Both uids must belong to one of the two rosters; otherwise get returns null
                    // here, and only JSONException is caught.
                    allPlayers.get(action.getStartingPlayer().getPlayerUid()).setPlayerIsOut(true);
                    allPlayers.get(action.getEndingPlayer().getPlayerUid()).setPlayerIsIn(true);

                    // Substitutions are applied in array order, so a player taken off and later
                    // brought back on ends with isOnField true, set by the later entry.
                    allPlayers.get(action.getStartingPlayer().getPlayerUid()).setIsOnField(false);
                    allPlayers.get(action.getEndingPlayer().getPlayerUid()).setIsOnField(true);

                    match.getFieldActions().add(action);
                }
                for (SpecialAction action : timeouts){
                    match.getFieldActions().add(action);
                }
            } catch (JSONException e) {
                // On a parse failure the match keeps only its regular field actions; no special
                // actions are added.
                e.printStackTrace();
            }
            
            //Organizzazione degli entry points
            HashMap<String, MenuEntry> allEntriesPoints = new HashMap<>();
            // The map is keyed by menu uid; each field action is pointed at its entry through this
            // map further down.
            for (MenuEntry entry : menu){
                allEntriesPoints.put(entry.getUid(), entry);
            }

            //Organizzazione delle actions del live
            SparseArray<SimpleAction> liveActions = new SparseArray<>();
            // Each deserialized action only carries an id; this map lets it be swapped for the
            // shared SimpleAction instance that the live screen uses.
            for (SimpleAction simpleAction : FullDataBundle.getInstance().getSimpleActions()) {
                liveActions.put(simpleAction.getId(), simpleAction);
            }

            //Creazione degli achievements con i riferimenti corretti agli entry points e agli action points
            for (FieldAction fieldAction : match.getFieldActions()){
                ArrayList<SimpleAction> updatedActions = new ArrayList<>();

                //Aggiornamento delle actions del menu
                for (SimpleAction action : fieldAction.getActions()){
                    // An id missing from FullDataBundle makes SparseArray.get return null, which
                    // is added to the list as a null element.
                    SimpleAction correctAction = liveActions.get(action.getId());
                    updatedActions.add(correctAction);
                }
                fieldAction.setActions(updatedActions);

                //Aggiornamento della squadra corretta
                if (fieldAction.getTeam() != null) {
                    String teamUid = fieldAction.getTeam().getUid();
                    if (match.getHomeTeam().getUid().equals(teamUid)) {
                        fieldAction.setTeam(match.getHomeTeam());
                    } else {
                        fieldAction.setTeam(match.getAwayTeam());
                    }
                }

                //Aggiornamento del giocatori corretti
                if (fieldAction.getStartingPlayer() != null) {
                    String uid = fieldAction.getStartingPlayer().getPlayerUid();
                    fieldAction.setStartingPlayer(allPlayers.get(uid));
                    if (fieldAction.getStartingPlayer() == null) {
                    	fieldAction.setStartingPlayer(fieldAction.getTeam().getIncognito(context));
                	}
                }

                if (fieldAction.getEndingPlayer() != null) {
                    String uid = fieldAction.getEndingPlayer().getPlayerUid();
                    fieldAction.setEndingPlayer(allPlayers.get(uid));
                    if (fieldAction.getEndingPlayer() == null) {
                    	fieldAction.setEndingPlayer(fieldAction.getTeam().getIncognito(context));
                	}
                }

                if (fieldAction.getGoalKeeper() != null) {
                    String uid = fieldAction.getGoalKeeper().getPlayerUid();
                    fieldAction.setGoalKeeper(allPlayers.get(uid));
                    if (fieldAction.getGoalKeeper() == null) {
                    	fieldAction.setGoalKeeper(fieldAction.getTeam().getIncognito(context));
                	}
                }

                // The menu entry is looked up by the action's menu entry uid. A uid absent from
                // the menu gives null, which the next step replaces.
                MenuEntry updatedEntry = allEntriesPoints.get(fieldAction.getMenuEntryUid());
                fieldAction.setEntry(updatedEntry);
                
                //Workaround per evitare il nullpointer exception
                if (fieldAction.getEntry() == null){
                    // An empty placeholder keeps getEntry non-null for every action after parsing.
                    fieldAction.setEntry(new MenuEntry());
            	}
                
                if (fieldAction.getSpecialType() != null){
                    // SpecialAction already sets this flag in its constructor; this line also
                    // covers regular actions that the server sends with a special type.
                    fieldAction.setSpecial(true);
                }

                // Cards are recorded on the resolved roster player, so the flag shows on the same
                // Player object the team holds; a card action needs a starting player.
                if (fieldAction.hasYellowCard()){
                    fieldAction.getStartingPlayer().setYellowCard(true);
                }
                if (fieldAction.hasRedCard()){
                    fieldAction.getStartingPlayer().setRedCard(true);
                }
            }

            //Ordinamento dei FieldAction in base al loro match_time
            Collections.sort(match.getFieldActions(), new Comparator<FieldAction>() {
                @Override
                public int compare(FieldAction fieldAction1, FieldAction fieldAction2) {
                    // Float.compareTo gives a total order, placing NaN after all numbers and -0.0
                    // before 0.0.
                    return Float.valueOf(fieldAction1.getTime()).compareTo(fieldAction2.getTime());
                }
            });

            //Creazione di una struttura serchable per controllo veloce tra CustomAction in local e remoto
            HashMap<String, CustomAction> searchableCustomActions = new HashMap<>();
            for (CustomAction action : originalCustom){
                searchableCustomActions.put(action.getUid(), action);
            }
            for (CustomAction action : match.getCustomActions()){
                searchableCustomActions.put(action.getUid(), action);
            }
            //Aggiungere quelle in locale
            for (CustomAction action : FullDataBundle.getInstance().getUserDefinedCustomActions()){
                searchableCustomActions.put(action.getUid(), action);
            }

            for (CustomActionCue cue : match.getCustomActionCues()){
                //Se la cue ha la custom action annidata dobbiamo ricostruire la cue
                if (cue.getCustomAction() != null){
                    String customUid = cue.getCustomAction().getUid();
                    CustomAction customAction = searchableCustomActions.get(customUid);
                    if (customAction != null) {
                        cue.setCustomAction(customAction);
                    }

                    //Aggiornamento della squadra corretta
                    String teamUid = cue.getTeam().getUid();
                    if (match.getHomeTeam().getUid().equals(teamUid)){
                        cue.setTeam(match.getHomeTeam());
                    } else {
                        cue.setTeam(match.getAwayTeam());
                    }

                    //Segna la cue come completata
                    cue.setDone(true);
                }
            }

            //Ora che abbiamo le cues correttamente devo riempire le customActions con i contatori
            for (CustomAction action : searchableCustomActions.values()){
                // Counts the cues that satisfy both predicates at once, built from the home team
                // and this action; the away count below does the same with the away team.
                int homeCounter = CollectionUtils.countMatches(match.getCustomActionCues(), PredicateUtils.allPredicate(
                        new PredicateLibrary.TeamCustomCue(match.getHomeTeam()),
                        new PredicateLibrary.CustomActionInCue(action)
                        ));
                int awayCounter = CollectionUtils.countMatches(match.getCustomActionCues(), PredicateUtils.allPredicate(
                        new PredicateLibrary.TeamCustomCue(match.getAwayTeam()),
                        new PredicateLibrary.CustomActionInCue(action)
                ));
                action.setHomeCounter(homeCounter);
                action.setAwayCounter(awayCounter);
            }
        }
		return match;
	}

	/**
	 * Metodo api per ottenere il menù specifico per sport
	 * @param sportId
	 * @param handler
	 */
	public void getMenu(Integer sportId, Handler handler){
		// The sport id is sent as an INTEGER parameter, not a string, and the menu it returns is
		// meant for parseMenu.
		RequestInfo params = new RequestInfo(serverUrl, "v2/menu/live_menu");
		RequestParameter sportParam = new RequestParameter("sport_id", RequestParameter.ParameterType.INTEGER, sportId);
		params.addParam(sportParam);
		params.setHandler(handler);
		callMethod(params);
	}

	/**
	 * Metodo che effettua il parsing del menu
	 * @param responseJson
	 * @return
	 */
	public static ArrayList<MenuEntry> parseMenu(ServerResponse responseJson, Context context, String user){
		// Returns null for a null response; the raw list is cached under MENU_CACHE_FILE for this
		// user.
		ArrayList<MenuEntry> entries = null;
		if (responseJson != null) {
			Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
			Type listType = new TypeToken<ArrayList<MenuEntry>>(){}.getType();
			entries = gson.fromJson(responseJson.getResponse(), listType);
			saveFileAsGzip(context, user, MENU_CACHE_FILE, responseJson.getResponse());
		}
		return entries;
	}

    /**
     * Metodo api utilizzato per inviare le azioni di campo ad api
     *
     * @param matchUid
     * @param actions
     * @param handler
     */
    public void sendFieldActions(String matchUid, JsonArray actions, Handler handler) {
        // The events go in one JSON array under events_list, next to the match uid; the reply can
        // be read with parseSendActionsResponse.
        RequestInfo params = new RequestInfo(serverUrl, "v4/event/add_events");
        RequestParameter jsonParam = new RequestParameter("events_list", RequestParameter.ParameterType.JSON_ARRAY, actions);
        params.addParam(jsonParam);
        RequestParameter matchParam = new RequestParameter("match_uid", RequestParameter.ParameterType.STRING, matchUid);
        params.addParam(matchParam);
        params.setHandler(handler);
        callMethod(params);
    }

    /**
     * Same shape as sendFieldActions, with the cue array sent under custom_actions_cues on its own
     * endpoint.
     */
    public void sendCustomActionsCues(String matchUid, JsonArray actions, Handler handler) {
        RequestInfo params = new RequestInfo(serverUrl, "v4/customactioncue/add_custom_actions_cues");
        RequestParameter jsonParam = new RequestParameter("custom_actions_cues", RequestParameter.ParameterType.JSON_ARRAY, actions);
        params.addParam(jsonParam);
        RequestParameter matchParam = new RequestParameter("match_uid", RequestParameter.ParameterType.STRING, matchUid);
        params.addParam(matchParam);
        params.setHandler(handler);
        callMethod(params);
    }

    /**
     * Same shape again, with the array sent under special_actions.
     */
    public void sendSpecialActions(String matchUid, JsonArray actions, Handler handler) {
        RequestInfo params = new RequestInfo(serverUrl, "v4/specialaction/add_special_actions");
        RequestParameter jsonParam = new RequestParameter("special_actions", RequestParameter.ParameterType.JSON_ARRAY, actions);
        params.addParam(jsonParam);

        RequestParameter matchParam = new RequestParameter("match_uid", RequestParameter.ParameterType.STRING, matchUid);
        params.addParam(matchParam);
        params.setHandler(handler);
        callMethod(params);
    }

    /**
     * Metodo api utilizzato per creare i custom action
     *
     * @param customActions
     * @param handler
     */
    public void createCustomAction(JsonArray customActions, Handler handler) {
        // Unlike the send methods, no match uid is sent, since custom actions are created outside
        // any match.
        RequestInfo params = new RequestInfo(serverUrl, "v1/customaction/create_custom_actions");
        RequestParameter jsonParam = new RequestParameter("custom_actions", RequestParameter.ParameterType.JSON_ARRAY, customActions);
        params.addParam(jsonParam);
        params.setHandler(handler);
        callMethod(params);
    }

	/**
	 * Metodo che effettua il parsing delle risposta del server al invio delle azioni
	 *
	 * @param responseJson
	 * @return
	 */
	public static InsertResponse parseSendActionsResponse(ServerResponse responseJson, Context context) {
		// Returns null for a null response. The counts and the per-item messages come from the
		// keys inserted, errors, deleted, updated and messages.
		InsertResponse insertResponse = null;
		if (responseJson != null) {
			Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
			insertResponse = gson.fromJson(responseJson.getResponse(), InsertResponse.class);
		}
		return insertResponse;
	}

	/**
	 * Metodo api per ottenere la lista dei match disponibili in combination con l'utente corrente
	 * @param handler
	 */
	public void getMatchList(Handler handler){
		// No parameters are added; the request carries only the endpoint and the handler.
		RequestInfo params = new RequestInfo(serverUrl, "v2/match/matches_list");
		params.setHandler(handler);
		callMethod(params);
	}

	/**
	 * Metodo che effettua il parsing del match
	 * @param responseJson
	 * @return
	 */
	public static ArrayList<MatchInfo> parseMatchList(ServerResponse responseJson, Context context){
		// Returns null both for a null response and for malformed JSON; in the second case the raw
		// body is logged first. An empty body makes fromJson return null, which replaces the empty
		// list created below.
		ArrayList<MatchInfo> matches = null;
		if (responseJson != null) {
			Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
			Type listType = new TypeToken<ArrayList<MatchInfo>>(){}.getType();
			matches = new ArrayList<>();
			try {
				matches = gson.fromJson(responseJson.getResponse(), listType);
			} catch (JsonSyntaxException e){
				Log.d("JSON_ERROR", responseJson.getResponse());
				return null;
			}

			//Write the response file to memory
			try {
				// The raw body is written uncompressed to internal app storage as matchList.json,
				// not per user, and each call overwrites it. A write failure is only logged, and
				// the parsed list is still returned.
				FileOutputStream fos = context.openFileOutput("matchList.json", Context.MODE_PRIVATE);
				fos.write(responseJson.getResponse().getBytes());
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return matches;
	}

	/**
	 * Metodo che effettua il ritorna tramite api i team favoriti dall'utente
	 * @param handler
	 */
	public void getFavoriteTeams(Handler handler){
		// No parameters are added; the reply is parsed by parseFavoriteTeams, which also needs the
		// positions list.
		RequestInfo params = new RequestInfo(serverUrl, "v1/team/teams");
		params.setHandler(handler);
		callMethod(params);
	}

    /**
     * Metodo che effettua il parsing del team
     * @param responseJson
     * @return
     */
    public static ArrayList<Team> parseFavoriteTeams(ArrayList<Position> positions, ServerResponse responseJson, Context context, String user){
        // Returns null for a null response. A player whose position id isn't in the list gets a
        // null position, because get is called without a default here.
        ArrayList<Team> teams = null;
        if (responseJson != null) {
            Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
            Type listType = new TypeToken<ArrayList<Team>>(){}.getType();
            teams = gson.fromJson(responseJson.getResponse(), listType);

            SparseArray<Position> positionSparseArray = new SparseArray<>();
            for (Position position : positions) {
                positionSparseArray.put(position.getPositionId(), position);
            }

            for (Team team : teams) {
                for (Player player : team.getPlayers()) {
                    player.setPosition(positionSparseArray.get(player.getPositionId()));
                }
            }
            // Caching happens only after the positions are linked, so a failure during parsing or
            // linking stops before anything is cached.
            saveFileAsGzip(context, user, FAVORITE_TEAMS_CACHE_FILE, responseJson.getResponse());
        }
        return teams;
    }

	/**
	 * Metodo che effettua il ritorna tramite api le posizioni
	 * @param handler
	 */
	public void getPositions(Handler handler){
		// The positions this returns are what parseMatch and parseFavoriteTeams take as their
		// positions argument.
		RequestInfo params = new RequestInfo(serverUrl, "v1/position/positions");
		params.setHandler(handler);
		callMethod(params);
	}

	/**
	 * Metodo che effettua il parsing delle posizioni
	 * @param responseJson
	 * @return
	 */
	public static ArrayList<Position> parsePositions(ServerResponse responseJson, Context context, String user){
		// Returns null for a null response; the raw list is cached under POSITIONS_CACHE_FILE for
		// this user.
		ArrayList<Position> positions = null;

		if (responseJson != null) {
			Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
			Type listType = new TypeToken<ArrayList<Position>>(){}.getType();
			positions = gson.fromJson(responseJson.getResponse(), listType);
            saveFileAsGzip(context, user, POSITIONS_CACHE_FILE, responseJson.getResponse());
		}
		return positions;
	}

	/**
	 * Metodo che effettua il ritorna tramite api i settaggi personalizzati
	 * @param handler
	 */
	public void getPersonalizedParameters(Handler handler){
		// Unlike the other endpoints, this path has no version prefix.
		RequestInfo params = new RequestInfo(serverUrl, "get-personalized-parameters");
		params.setHandler(handler);
		callMethod(params);
	}

	/**
	 * Metodo che effettua il parsing dei parametri
	 * @param responseJson
	 * @return
	 */
	public static ArrayList<Parameter> parseParameters(ServerResponse responseJson, Context context){
		// Returns null for a null response. The body is saved uncompressed to internal
		// parameters.json, shared by all users, and a write failure is only logged.
		ArrayList<Parameter> parameters = null;

		if (responseJson != null) {
			Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
			Type listType = new TypeToken<ArrayList<Parameter>>(){}.getType();
			parameters = gson.fromJson(responseJson.getResponse(), listType);
			//Write the response file to memory
			try {
				FileOutputStream fos = context.openFileOutput("parameters.json", Context.MODE_PRIVATE);
				fos.write(responseJson.getResponse().getBytes());
				fos.close();
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		return parameters;
	}

    /**
     * The three is* methods compare type against INSERTED, DELETED and UPDATED, so type must be
     * set first: calling them with a null type throws NullPointerException.
     */
    public class InsertMessageResponse {
        private int code;
        private String message;
        private  String type;
        private String uid;

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public Boolean isDeleted(){
            return type.equals(DELETED);
        }

        public Boolean isUpdated(){
            return type.equals(UPDATED);
        }

        public Boolean isInserted(){
            return type.equals(INSERTED);
        }
    }

	/**
	 * The constructor starts messages as an empty list, so an instance built with it never returns
	 * null from getMessages; the four counts start at zero.
	 */
	public class InsertResponse {
		private int inserted;
		private int errors;
		private int deleted;
		private int updated;
		private ArrayList<InsertMessageResponse> messages;

        public InsertResponse(){
            messages = new ArrayList<> ();
        }

		public int getInserted() {
			return inserted;
		}

		public void setInserted(int inserted) {
			this.inserted = inserted;
		}

		public int getErrors() {
			return errors;
		}

		public void setErrors(int errors) {
			this.errors = errors;
		}

        public int getDeleted() {
            return deleted;
        }

        public void setDeleted(int deleted) {
            this.deleted = deleted;
        }

        public int getUpdated() {
            return updated;
        }

        public void setUpdated(int updated) {
            this.updated = updated;
        }

        public ArrayList<InsertMessageResponse> getMessages() {
            return messages;
        }

        public void setMessages(ArrayList<InsertMessageResponse> messages) {
            this.messages = messages;
        }
    }

    /**
     * Class che contiene l'username e il pass salvato in memoria usata per il
     * persisten login.
     */
    public static class SavedUserAndPass {
        private String user;
        private String pass;

        public SavedUserAndPass(String user, String pass) {
            this.user = user;
            this.pass = pass;
        }

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public String getPass() {
            return pass;
        }

        public void setPass(String pass) {
            this.pass = pass;
        }
    }

    /**
     * Used for periods, substitutions and timeouts in parseMatch; the in and out players are
     * filled only for substitutions, from Gson keys in_player and out_player.
     */
    public static class SpecialAction extends FieldAction {
        private Player inPlayer;
        private Player outPlayer;

        public SpecialAction(){
            super();
            setSpecial(true);
        }

        public Player getInPlayer() {
            return inPlayer;
        }

        public void setInPlayer(Player inPlayer) {
            this.inPlayer = inPlayer;
        }

        public Player getOutPlayer() {
            return outPlayer;
        }

        public void setOutPlayer(Player outPlayer) {
            this.outPlayer = outPlayer;
        }
    }

	/**
	 * Metodo che permette di modificare un match
	 * @param uid
	 * @param match
	 * @param handler
	 */
	public void updateMatch(String uid, Match match, int periodDuration, int overtimeDuration, Handler handler){
		// Sends three parameters: match_uid, the match export from getExportJson(true) as
		// match_data, and an extras object. For example, periodDuration 20 and overtimeDuration 5
		// are sent as {"period_duration":20,"overtime_duration":5}.
		RequestInfo params = new RequestInfo(serverUrl, "v3/match/update_match");
		params.setHandler(handler);
		RequestParameter matchUidParam = new RequestParameter("match_uid", RequestParameter.ParameterType.STRING, uid);
		params.addParam(matchUidParam);

		JsonObject matchJson = match.getExportJson(true);
		RequestParameter matchParam = new RequestParameter("match_data", RequestParameter.ParameterType.JSON_OBJECT, matchJson);
		params.addParam(matchParam);

		JsonObject matchExtrasJson = new JsonObject();
		matchExtrasJson.addProperty("period_duration", periodDuration);
		matchExtrasJson.addProperty("overtime_duration", overtimeDuration);
		RequestParameter matchExtras = new RequestParameter("match_extras", RequestParameter.ParameterType.JSON_OBJECT, matchExtrasJson);
		params.addParam(matchExtras);

		callMethod(params);
	}

	/**
	 * Returns the raw body unparsed, so the response must be non-null.
	 */
	public static String parseUpdateMatchResponse(ServerResponse responseJson){
		return responseJson.getResponse();
	}

    /**
     * Writes to <external files dir>/<user>/<filename>, creating the folder if needed and
     * overwriting any earlier file. Any failure is only logged, so callers can't tell whether the
     * cache was written.
     */
    public static void saveFileAsGzip(Context context, String user,String filename, String contents){
        File root = context.getExternalFilesDir(null);
        File folder = new File(root, "/" + user);
        if (!folder.exists()){
            folder.mkdirs();
        }
        File file = new File(context.getExternalFilesDir(null), "/" + user + "/" + filename);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // Closing the gzip stream first writes its trailer; without that, the file could not
            // be read back by readFileFromGzip.
            GZIPOutputStream out = new GZIPOutputStream(fos);
            out.write(contents.getBytes());
            out.close();
            fos.close();

            Log.d("API", "Saved file to external storage: " + filename);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file is missing or unreadable. Because readLine drops line breaks and
     * the lines are joined with no separator, the text "a\nb" comes back as "ab", which is
     * harmless for JSON.
     */
    public static String readFileFromGzip(Context context, String user, String filename){
        String finalString = null;

        File file;
        try {
            file = new File(context.getExternalFilesDir(null), "/" + user + "/" + filename);
            FileInputStream fis = new FileInputStream(file);
            GZIPInputStream gis = new GZIPInputStream(fis);
            BufferedReader br = new BufferedReader(new InputStreamReader(gis));

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            finalString = sb.toString();
            br.close();
            gis.close();
            fis.close();
        } catch (FileNotFoundException exception) {
            exception.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return finalString;
    }

    /**
     * Metodo che ritorna i custom actions
     * @param type
     * @param handler
     */
    public void getCustomActions(String type, Handler handler){
        RequestInfo params = new RequestInfo(serverUrl, "v1/customaction/custom_actions");
        RequestParameter typeParam = new RequestParameter("type", RequestParameter.ParameterType.STRING, type);
        params.addParam(typeParam);
        params.setHandler(handler);
        callMethod(params);
    }

    /**
     * Metodo che crea una lista di CustomAction a partire dalla risposta del server
     * e la salva in cache. Ritorna null se il json non è valido.
     */
    public static ArrayList<CustomAction> parseCustomActionsResponse(ServerResponse response, Context context, String user){
        // Unlike the other parse methods, this one doesn't check the response for null.
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        Type listType = new TypeToken<ArrayList<CustomAction>>(){}.getType();
        ArrayList<CustomAction> fullResult = new ArrayList<> ();

        try {
            fullResult = gson.fromJson(response.getResponse(), listType);
        } catch (JsonSyntaxException e){
            // Malformed JSON returns null and skips the cache, so the last valid cache is left in
            // place.
            return null;
        }

        saveFileAsGzip(context, user, CUSTOM_CACHE_FILE, response.getResponse());
        return fullResult;
    }

    /**
     * Writes to internal app storage, then removes any copy left in the external "default" folder,
     * so after a save only the internal file remains.
     */
    public static void saveUserAndPass(Context context, SavedUserAndPass userAndPass ){
        Gson gson = new Gson();
        String json = gson.toJson(userAndPass);
        try {
            FileOutputStream fos = context.openFileOutput(USER_PASS_FILE, Context.MODE_PRIVATE);
            GZIPOutputStream out = new GZIPOutputStream(fos);
            out.write(json.getBytes());
            out.close();
            fos.close();
        } catch (Exception e){
            e.printStackTrace();
        }
        File externalCopy = new File(context.getExternalFilesDir(null), "/default/" + USER_PASS_FILE);
        if (externalCopy.exists()){
            externalCopy.delete();
        }
    }

    /**
     * Reads the internal file first. If it doesn't exist, the method falls back to the external
     * "default" copy and, once that parses, re-saves it internally, which also deletes the
     * external copy. Returns null when neither file can be read.
     */
    public static SavedUserAndPass loadUserAndPass(Context context){
        Gson gson = new Gson();
        File internalFile = new File(context.getFilesDir(), USER_PASS_FILE);
        if (internalFile.exists()){
            String gzipFile = readPrivateGzip(internalFile);
            if (gzipFile == null){
                return null;
            }
            return gson.fromJson(gzipFile, SavedUserAndPass.class);
        }
        String gzipFile = readFileFromGzip(context, "default", USER_PASS_FILE);
        if (gzipFile == null){
            return null;
        }
        SavedUserAndPass userAndPass = gson.fromJson(gzipFile, SavedUserAndPass.class);
        if (userAndPass != null){
            saveUserAndPass(context, userAndPass);
        }
        return userAndPass;
    }

    /**
     * Same reading steps as readFileFromGzip, but for an explicit File; closing the reader closes
     * the whole stream chain. Line breaks are dropped in the same way.
     */
    private static String readPrivateGzip(File file){
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * No parameters are added; only the endpoint and the handler are sent.
     */
    public void checkConnection(Handler handler){
        RequestInfo params = new RequestInfo(serverUrl, "v1/auth/check_connection");
        params.setHandler(handler);
        callMethod(params);
    }

    /**
     * Metodo che richiede le informazioni relative allo sport
     * @param handler
     */
    public void getSportDefinitions(Handler handler){
        // No parameters are added; the reply is meant for parseSportDefenitionResponse.
        RequestInfo params = new RequestInfo(serverUrl, "v1/sport/sport_definitions");
        params.setHandler(handler);
        callMethod(params);
    }

    /**
     * Metodo che riceve la risposta delle definizioni di sport e la parsizza.
     * @param response
     * @param context
     * @param user
     * @return SportDefinition
     */
    public static SportDefinition parseSportDefenitionResponse(ServerResponse response, Context context, String user){
        // Returns null for a null response; the raw body is cached under SPORT_DEFINITION_CACHE
        // for this user.
        SportDefinition sportDefinition = null;
        if (response != null) {
            Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
            sportDefinition = gson.fromJson(response.getResponse(), SportDefinition.class);
            saveFileAsGzip(context, user, SPORT_DEFINITION_CACHE, response.getResponse());
        }
        return sportDefinition;
    }

    /**
     * Metodo che controlla il numero di versione installato e quello del play store.
     * @param version
     * @param handler
     */

    public void checkVersionOnPlayStore(int version, String type, Handler handler){
        // The installed version is sent as an INTEGER and the app type as a STRING, in that order.
        RequestInfo params = new RequestInfo(serverUrl, "v1/version/is_latest_version_on_playstore");
        RequestParameter versionParam = new RequestParameter("version", RequestParameter.ParameterType.INTEGER, version);
        RequestParameter typeParam = new RequestParameter("type", RequestParameter.ParameterType.STRING, type);
        params.addParam(versionParam);
        params.addParam(typeParam);
        params.setHandler(handler);
        callMethod(params);
    }

    /**
     * Metodo che ritorna una parsizzazione delle azioni di live
     * @param handler
     */
    public void getSimpleActions(Handler handler){
        // No parameters are added; the reply is meant for parseSimpleActionsResponse.
        RequestInfo params = new RequestInfo(serverUrl, "v2/action/actions");
        params.setHandler(handler);
        callMethod(params);
    }

    /**
     * Metodo che parsizza le risposte relative al live.
     * @param response
     * @param context
     * @return ArrayList<SimpleAction>
     */
    public static ArrayList<SimpleAction> parseSimpleActionsResponse(ServerResponse response, Context context, String user){
        // Returns null for a null response; the raw list is cached under SIMPLE_ACTIONS_CACHE for
        // this user.
        ArrayList<SimpleAction> simpleActions = null;
        if (response != null) {
            Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
            Type listType = new TypeToken<ArrayList<SimpleAction>>(){}.getType();
            simpleActions = gson.fromJson(response.getResponse(), listType);
            saveFileAsGzip(context, user, SIMPLE_ACTIONS_CACHE, response.getResponse());
        }
        return simpleActions;
    }
}

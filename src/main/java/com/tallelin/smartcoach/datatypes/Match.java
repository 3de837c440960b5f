/*
 * Represents one match and moves it between Android components as a Parcelable and out to the API
 * as Gson JSON. A match holds its uid, sport, venue, date, both teams, score, field actions, match
 * types, and the custom actions and cues recorded for it. The no-argument constructor sets up
 * empty lists and the invalid-uid marker, and the Parcel constructor calls it first so the list
 * reads have lists to fill. getExportJson sends only the header and the two teams, while
 * getOfflineExportJson adds every recorded action and cue. isTainted tells whether any of those
 * recorded items still need syncing.
 */
package com.tallelin.smartcoach.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;

public class Match implements Parcelable {

    /**
     * The generic error value for a bad UID.
     */
    public static String INVALID_MATCH_UID = "INVALID_MATCH_UID";

    private String uid;
    private int sportId;
    private String venue;
    private String date;
    private Team homeTeam;
    private Team awayTeam;
    private int goalsHome;
    private int goalsAway;
    private ArrayList<FieldAction> fieldActions;
    private ArrayList<String> matchType;
    
    private ArrayList<CustomAction> customActions; //custom action list specific to this match
    private ArrayList<CustomActionCue> customActionCues; //custom cue list specific to this match

    /**
     * Lists start empty rather than null, so the export loops and isTainted can iterate them on a
     * freshly built match.
     */
    public Match() {

        this.fieldActions = new ArrayList<FieldAction>();
        this.uid = INVALID_MATCH_UID;
        matchType = new ArrayList<String>();
        this.customActions = new ArrayList<CustomAction>();
        this.customActionCues = new ArrayList<CustomActionCue>();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; moving or adding a field on one
     * side without the other shifts every later read.
     */
    public Match(Parcel in) {

        // Needed first because readTypedList and readStringList fill existing lists rather than
        // creating them.
        this();

        this.uid = in.readString();
        this.sportId = in.readInt();
        this.venue = in.readString();
        this.date = in.readString();

        // The Team class loader is passed so that Team's CREATOR can be found when the team is
        // unparceled.
        this.homeTeam = in.readParcelable(Team.class.getClassLoader());
        this.awayTeam = in.readParcelable(Team.class.getClassLoader());

        in.readTypedList(this.fieldActions, FieldAction.CREATOR);

        this.goalsHome = in.readInt();
        this.goalsAway = in.readInt();

        in.readStringList(this.matchType);
        in.readTypedList(this.customActions, CustomAction.CREATOR);
        in.readTypedList(this.customActionCues, CustomActionCue.CREATOR);
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getSportId() {
        return sportId;
    }

    public void setSportId(int sportId) {
        this.sportId = sportId;
    }

    public String getVenue() {
        return venue;
    }

    public void setVenue(String venue) {
        this.venue = venue;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Team getHomeTeam() {
        return homeTeam;
    }

    public void setHomeTeam(Team homeTeam) {
        this.homeTeam = homeTeam;
    }

    public Team getAwayTeam() {
        return awayTeam;
    }

    public void setAwayTeam(Team awayTeam) {
        this.awayTeam = awayTeam;
    }

    public ArrayList<FieldAction> getFieldActions() {
        return fieldActions;
    }

    public void setFieldActions(ArrayList<FieldAction> fieldActions) {
        this.fieldActions = fieldActions;
    }

    public int getGoalsHome() {
        return goalsHome;
    }

    public void setGoalsHome(int goalsHome) {
        this.goalsHome = goalsHome;
    }

    public int getGoalsAway() {
        return goalsAway;
    }

    public ArrayList<String> getMatchType() {
        return matchType;
    }

    public void setMatchType(ArrayList<String> matchType) {
        this.matchType = matchType;
    }

    public ArrayList<CustomAction> getCustomActions() {
        return customActions;
    }

    public void setCustomActions(ArrayList<CustomAction> customActions) {
        this.customActions = customActions;
    }

    public ArrayList<CustomActionCue> getCustomActionCues() {
        return customActionCues;
    }

    public void setCustomActionCues(ArrayList<CustomActionCue> customActionCues) {
        this.customActionCues = customActionCues;
    }

    /**
     * Builds the JSON object describing this match and its two teams for the API.
     */
    public JsonObject getExportJson(Boolean debug) {

        // The debug flag is only passed on to the two team exports, each called with true as its
        // first argument. Both teams must be set before calling, since each one is dereferenced.
        JsonObject ret = new JsonObject();
        
        ret.addProperty("uid", this.uid);
        ret.addProperty("date", this.date);
        ret.addProperty("venue", this.venue);
        ret.addProperty("sport_id", this.sportId);
        
        ret.add("home_team", homeTeam.getExportJson(true, debug));
        ret.add("away_team", awayTeam.getExportJson(true, debug));

        return ret;
    }

    /**
     * Builds the full offline export of this match, including its field actions,
     * custom actions, custom action cues and both teams.
     */
    public JsonObject getOfflineExportJson(Boolean debug) {

        // Starts with the same four header properties as getExportJson, then adds three arrays
        // built in list order, so an empty list becomes an empty JSON array rather than a missing
        // key.
        JsonObject ret = new JsonObject();
        
        ret.addProperty("uid", this.uid);
        ret.addProperty("date", this.date);
        ret.addProperty("venue", this.venue);
        ret.addProperty("sport_id", this.sportId);
        
        //add field actions
        JsonArray fieldActionsArray = new JsonArray();
        for (FieldAction fieldAction : this.fieldActions) {
            // Each field action is exported with both flags true, whatever debug is.
            fieldActionsArray.add(fieldAction.getExportJson(true, true));
        }
        ret.add("field_actions", fieldActionsArray);
        
        //add custom actions
        JsonArray customActionsArray = new JsonArray();
        for (CustomAction ca : this.customActions) {
            customActionsArray.add(ca.getExportJson(true));
        }
        ret.add("custom_actions", customActionsArray);
        
        //add custom action cues
        JsonArray customActionCuesArray = new JsonArray();
        for (CustomActionCue ace : this.customActionCues) {
            customActionCuesArray.add(ace.getExportJson(true, true));
        }
        ret.add("custom_action_cues", customActionCuesArray);
        
        //add teams w/their players
        ret.add("home_team", homeTeam.getOfflineExportJson());
        ret.add("away_team", awayTeam.getOfflineExportJson());
        
        return ret;
    }
    
    /**
     * Returns true if this match holds any user-entered data not yet synced with the API
     */
    public Boolean isTainted()
    {
        
        //do any field actions need to be synced?
        for (FieldAction fa : this.fieldActions) 
        {
            // The checks stop at the first unsynced item found. Field actions and cues report this
            // through isTainted, while custom actions report it through their synced-with-server
            // flag, which is inverted here.
            if (fa.isTainted()) return true;
        }
        
        //do any custom actions need to be synced?
        for (CustomAction ca : this.customActions) 
        {
            if (!ca.getSyncedWithServer()) return true;
        }
        
        //do any custom action cues need to be synced?
        for (CustomActionCue ace : this.customActionCues) 
        {
            if (ace.isTainted()) return true;
        }
        
        //nope, nothing dirty here
        return false;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Field order here is the wire format read back by Match(Parcel): uid, sport, venue, date,
        // teams, field actions, goals, match types, custom actions, then cues.
        dest.writeString(this.uid);
        dest.writeInt(this.sportId);
        dest.writeString(this.venue);
        dest.writeString(this.date);

        dest.writeParcelable(this.homeTeam, flags);
        dest.writeParcelable(this.awayTeam, flags);

        dest.writeTypedList(this.fieldActions);

        dest.writeInt(this.goalsHome);
        dest.writeInt(this.goalsAway);

        dest.writeStringList(this.matchType);
        dest.writeTypedList(this.customActions);
        dest.writeTypedList(this.customActionCues);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Required by the Parcelable contract; readParcelable and readTypedList use it to rebuild
     * matches.
     */
    public static final Parcelable.Creator<Match> CREATOR
            = new Parcelable.Creator<Match>() {
        @Override
        public Match createFromParcel(Parcel in) {
            return new Match(in);
        }

        @Override
        public Match[] newArray(int size) {
            return new Match[size];
        }
    };
}

/*
 * Represents one recorded game event: a team and starting player at a field position, the chain of
 * simple actions chosen from a menu entry, and optional ending player, ending position, goal
 * position and goalkeeper; or, when flagged special, a substitution, period boundary or timeout
 * named by specialType. The needs* methods compare the filled fields with the entry-action types
 * of the menu entry to report the next missing input, and isComplete combines the same checks. The
 * toString variants and the two export methods render the event for display and JSON. The Parcel
 * constructor and writeToParcel must read and write fields in the same order, and the sync flags
 * feed isTainted, which marks the display text with [*].
 */
package com.tallelin.smartcoach.datatypes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.util.TimeUtil;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The lint suppression covers the locale-less toUpperCase call used to build the uid in the
 * constructor.
 */
@SuppressLint("DefaultLocale") public class FieldAction implements Parcelable {

	/**
	 * specialType values compared with equals in getSpecialString and both export methods; each
	 * branch there matches exactly one of these strings.
	 */
	public static String SUBSTITUTION = "stSubstitution";
	public static String PERIOD_START = "stPeriodStart";
	public static String PERIOD_END = "stPeriodEnd";
	public static String PERIOD_START_OVERTIME = "stPeriodOvertimeStart";
	public static String PERIOD_END_OVERTIME = "stPeriodOvertimeEnd";
	public static String TIMEOUT = "stTimeout";
	public static String NORMAL_PERIOD = "stNormalPeriod";
	public static String EXTRA_PERIOD = "stExtraPeriod";

	/**
	 * Defaults give a fresh event an uppercase random UUID, an empty actions list, time and
	 * realTime of -1, and utcTime set to creation time; syncedWithServer starts true, so isTainted
	 * is false until modified or deleted is set.
	 */
	public FieldAction(){
		uid = UUID.randomUUID().toString().toUpperCase();
		actions = new ArrayList<SimpleAction>();
		special = false;
		realTime = -1;
		entry = new MenuEntry();
		setSyncedWithServer(true);
		awaitingServerResponse = false;
		modified = false;
		deleted = false;
		time = -1;
		utcTime = new Date();
	}
	
	/**
	 * Game time as a float; every string method formats it with TimeUtil.formatTime.
	 */
	protected float time;
	protected int startTime;
	protected int endTime;
	protected Point startingPosition;
	protected Point endingPosition;
	protected Player startingPlayer;
	protected Team team;
	protected Player endingPlayer;
	protected Point goalPosition;
	protected String direction;
	protected Player goalKeeper;
	/**
	 * Menu entry whose entry actions drive hasType, and through it the needs* checks and
	 * isComplete.
	 */
	protected MenuEntry entry;
	protected String uid;
	protected String teamUid;
	protected String menuEntryUid;
	protected String deviceId;
	protected int period;
	protected String periodType;

	/**
	 * Simple actions picked for this event; hasRole and toString(Context) skip null elements in
	 * it.
	 */
	protected ArrayList<SimpleAction> actions;

	/**
	 * The boxed flags are set non-null by the constructor and later unboxed by toString,
	 * isTainted, the exports and writeToParcel, so setting any of them to null makes those calls
	 * throw NullPointerException.
	 */
	protected Boolean special;
	protected String specialType;

	protected float realTime;
	protected Date utcTime;
	protected Boolean syncedWithServer;
	protected Boolean awaitingServerResponse;
	protected Boolean modified;
	protected Boolean deleted;
	
	public float getTime() {
		return time;
	}

	public void setTime(float time) {
		this.time = time;
	}
	
	public int getStartTime(){
		return startTime;
	}
	
	public void setStartTime(int startTime){
		this.startTime = startTime;
	}
	
	public int getEndTime(){
		return endTime;
	}
	
	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}

	public Point getStartingPosition() {
		return startingPosition;
	}
	public void setStartingPosition(Point startingPosition) {
		this.startingPosition = startingPosition;
	}
	
	public Point getEndingPosition() {
		return endingPosition;
	}
	public void setEndingPosition(Point endingPosition) {
		this.endingPosition = endingPosition;
	}

	public Player getStartingPlayer() {
		return startingPlayer;
	}

	public void setStartingPlayer(Player startingPlayer) {
		this.startingPlayer = startingPlayer;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public Team getTeam() {
		return team;
	}

	public void setTeam(Team team) {
		this.team = team;
	}

	public Player getEndingPlayer() {
		return endingPlayer;
	}

	public void setEndingPlayer(Player endingPlayer) {
		this.endingPlayer = endingPlayer;
	}
	
	public ArrayList<SimpleAction> getActions() {
		return actions;
	}
	
	public void setActions(ArrayList<SimpleAction> actions) {
		this.actions = actions;
	}

	public Point getGoalPosition() {
		return goalPosition;
	}

	public void setGoalPosition(Point goalPosition) {
		this.goalPosition = goalPosition;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	/**
	 * Creates an empty menu entry on demand when the field is null; hasType and the string methods
	 * read the field directly and do not go through this getter.
	 */
	public MenuEntry getEntry() {
		if (entry == null) {
			entry = new MenuEntry();
		}
		return entry;
	}

	public void setEntry(MenuEntry entry) {
		this.entry = entry;
	}

	public Player getGoalKeeper() {
		return goalKeeper;
	}

	public void setGoalKeeper(Player goalKeeper) {
		this.goalKeeper = goalKeeper;
	}	
	
	public Boolean getSpecial() {
		return special;
	}

	public void setSpecial(Boolean special) {
		this.special = special;
	}
		
	public String getSpecialType() {
		return specialType;
	}

	public void setSpecialType(String specialType) {
		this.specialType = specialType;
	}

	public float getRealTime(){
		return realTime;
	}
	
	public void setRealTime(float realTime){
		this.realTime = realTime;
	}

	public Boolean getSyncedWithServer() {
		return syncedWithServer;
	}

	public void setSyncedWithServer(Boolean syncedWithServer) {
		this.syncedWithServer = syncedWithServer;
	}

	public Boolean getAwaitingServerResponse() {
		return awaitingServerResponse;
	}

	public void setAwaitingServerResponse(Boolean awaitingServerResponse) {
		this.awaitingServerResponse = awaitingServerResponse;
	}

	public Boolean getModified() {
		return modified;
	}

	public void setModified(Boolean modified) {
		this.modified = modified;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public String getTeamUid() {
		return teamUid;
	}

	public void setTeamUid(String teamUid) {
		this.teamUid = teamUid;
	}

	public String getMenuEntryUid() {
		return menuEntryUid;
	}

	public void setMenuEntryUid(String menuEntryUid) {
		this.menuEntryUid = menuEntryUid;
	}
	
	public String getDeviceId(){
		return deviceId;
	}
	
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}
	
	public String getPeriodType(){
		return periodType;
	}
	
	public void setPeriodType(String periodType) {
		this.periodType = periodType;
	}
	
	/**
	 * Requires starting position, starting player, team and at least one action, plus each field
	 * the entry's action types demand; for example an entry with a GOAL action and no goalPosition
	 * yields false.
	 */
	public Boolean isComplete(){
		if(startingPosition == null) return false;
		if(startingPlayer == null) return false;
		if(team == null) return false;
		if(actions.size() < 1) return false;
		if(hasType(EntryAction.GOAL) && goalPosition == null) return false;
		if(hasType(EntryAction.ENDING_POSITION) && endingPosition == null) return false;
		if((hasType(EntryAction.PLAYER) || hasType(EntryAction.OPPOSITE_PLAYER)) && endingPlayer == null) return false;
		return true;
	}
	
	/**
	 * True only once position, player and team are all set and no simple action has been added
	 * yet.
	 */
	public Boolean needsSimpleAction(){
		if(startingPosition == null) return false;
		if(startingPlayer == null) return false;
		if(team == null) return false;
		if(actions.size()==0) return true;
		return false;
	}
	
	/**
	 * Like the other dependent needs* checks, this returns false while any base field or every
	 * action is missing, so a caller asking them in turn first gets the starting position and
	 * player, then a simple action, and only then the goal position.
	 */
	public Boolean needsGoalPosition(){
		if(startingPosition == null) return false;
		if(startingPlayer == null) return false;
		if(team == null) return false;
		if(actions.size()<=0) return false;
		if(hasType(EntryAction.GOAL)) {
			if (goalPosition == null) {
				return true;
			}
		}	
		return  false;
	}
	
	/**
	 * Unlike needsGoalPosition, this ignores whether a goal position is already set and only asks
	 * whether the entry defines a GOAL action.
	 */
	public Boolean entryNeedsGoalPosition(){
		if(hasType(EntryAction.GOAL)) return true;
		return false;
	}
	
	/**
	 * An entry with either a PLAYER or an OPPOSITE_PLAYER action demands a second player.
	 */
	public Boolean needsEndingPlayer(){
		if(startingPosition == null) return false;
		if(startingPlayer == null) return false;
		if(team == null) return false;
		if(actions.size() <= 0) return false;
		if((hasType(EntryAction.OPPOSITE_PLAYER) || hasType(EntryAction.PLAYER))){
			if(endingPlayer == null) {
				return true;
			}
		}		
		return false;
	}
	
	public Boolean needsEndingPosition(){
		if(startingPosition == null) return false;
		if(startingPlayer == null) return false;
		if(team == null) return false;
		if(actions.size() <= 0) return false;
		if(hasType(EntryAction.ENDING_POSITION)){
			if(endingPosition == null){
				return true;
			}
		}
		return false;

	}

	public Boolean needsStartingPosition(){
		if(startingPosition == null) return true;
		return false;
	}

	public Boolean needsStartingPlayer(){
		if(startingPlayer == null) return true;
		return false;
	}
	
	/**
	 * True as soon as any entry action of the menu entry has a type string equal to the argument.
	 */
	public Boolean hasType(String type){
		for(EntryAction entryAction : entry.getEntryActions()){
			if(entryAction.getType().equals(type)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True when any non-null simple action carries exactly this role; actions whose role is null
	 * are skipped.
	 */
	public Boolean hasRole(String role){
		for(SimpleAction action : actions){
			if(action == null) continue;
			String testRole = action.getRole();
			if(testRole != null) {
				if (testRole.equals(role)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Dereferences team, startingPlayer and startingPosition unconditionally, so they must all be
	 * set; only NORMAL entry actions are listed.
	 */
	public String getDebugString(){
		StringBuilder retStr = new StringBuilder();
		
		retStr.append(TimeUtil.formatTime(time) + " <" + team.getName()  + " , " + startingPlayer.getFirstName() +" "+ startingPlayer.getLastName() +"> @ (" 
				+ startingPosition.x + ","  + startingPosition.y + ")" );
		for(EntryAction entryAction : entry.getEntryActions()){
			if(entryAction.getType().equals(EntryAction.NORMAL)){
				retStr.append("> " + entryAction.getSimpleAction().getName() + " ");
			}
		}
		if(goalPosition != null){
			retStr.append(" g: (" + goalPosition.x + "," + goalPosition.y + ")");
		}
		return retStr.toString();
	}
	
	/**
	 * Special events short-circuit to the time and the raw specialType; otherwise action names
	 * come from the entry's NORMAL entry actions, while toString(Context) takes them from the
	 * actions list instead.
	 */
	public String toString(){
		StringBuilder retStr = new StringBuilder();
		
		// Either the flag or a set specialType routes to the special form, so an event with a
		// specialType but special false still prints as special here.
		if(special || specialType != null){
			return TimeUtil.formatTime(time) + " " + specialType;
		}
		
		retStr.append(TimeUtil.formatTime(time) + " [" + team.getName()  + " , " + startingPlayer.getFirstName() +" "+ startingPlayer.getLastName() +"] " );
		for(EntryAction entryAction : entry.getEntryActions()){
			if(entryAction.getType().equals(EntryAction.NORMAL)){
				retStr.append("> " + entryAction.getSimpleAction().getName() + " ");
			}
		}
		if(endingPlayer != null)
			retStr.append(" [" + endingPlayer.getFirstName() +" "+ endingPlayer.getLastName() + "] ");
		// The [*] marker shows that the event is not synced, is modified or is deleted.
		if(isTainted()){
			retStr.append(" [*]");
		}
		return retStr.toString();
	}
	
	/**
	 * Same layout as toString, but special events get a localized label from getSpecialString and
	 * actions are named from the actions list.
	 */
	public String toString(Context context){
		StringBuilder retStr = new StringBuilder();
		
		if(special || specialType != null){
			return TimeUtil.formatTime(time) + " " + getSpecialString(context);
		}
		
		retStr.append(TimeUtil.formatTime(time) + " [" + team.getName()  + " , " + startingPlayer.getFirstName() +" "+ startingPlayer.getLastName() +"] " );
		for(SimpleAction simpleAction : actions){
			if(simpleAction == null) continue;
			retStr.append("> " + simpleAction.getName() + " ");
		}
		if(endingPlayer != null)
			retStr.append(" [" + endingPlayer.getFirstName() +" "+ endingPlayer.getLastName() + "] ");
		if(isTainted()){
			retStr.append(" [*]");
		}
		return retStr.toString();
	}
	
	/**
	 * Period-boundary types append the period number, for example PERIOD_END with period 2 gives
	 * the end_period string followed by " 2"; a null or unmatched specialType, including
	 * NORMAL_PERIOD and EXTRA_PERIOD, gives an empty string.
	 */
	public String getSpecialString(Context context){
		if(specialType != null) {
			if (specialType.equals(SUBSTITUTION)) {
				return context.getString(R.string.special_string_sub);
			} else if (specialType.equals(PERIOD_START)) {
				return context.getString(R.string.start_period) + " " + period;
			} else if (specialType.equals(PERIOD_END)) {
				return context.getString(R.string.end_period) + " " + period;
			} else if (specialType.equals(PERIOD_START_OVERTIME)) {
				return context.getString(R.string.start_period_overtime) + " " + period;
			} else if (specialType.equals(PERIOD_END_OVERTIME)) {
				return context.getString(R.string.end_period_overtime) + " " + period;
			} else if (specialType.equals(TIMEOUT)) {
				return context.getString(R.string.special_string_timeout);
			}
		}
		return "";
	}

	/**
	 * The int arguments widen into the float time fields, and the UTC timestamp is refreshed at
	 * the same moment.
	 */
	public void setTimes(int gameTime, int realTime){
		setTime(gameTime);
		setRealTime(realTime);
		setUTCTimeToNow();
	}
	
	/**
	 * A Date holds an absolute instant, so the time zone set on the calendar does not change the
	 * value; it equals the current time.
	 */
	public void setUTCTimeToNow(){
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		utcTime = cal.getTime();
	}
	
	/**
	 * Reflective Gson dump of every field with snake_case names, for example startingPlayer
	 * becomes starting_player.
	 */
	public JsonObject toJson(){
		Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
		return gson.toJsonTree(this).getAsJsonObject();
	}
	
	/**
	 * Builds the hand-picked export object: common ids, times and sync flags, then either the
	 * special-event fields or the regular-event fields; debug is passed to each nested export, and
	 * offline chooses raw actions and adds the team for special events.
	 */
	public JsonObject getExportJson(Boolean debug, Boolean offline){
		Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
		JsonObject ret = new JsonObject();
		ret.addProperty("uid", uid);
		ret.addProperty("time", time);
		ret.addProperty("start_time", startTime);
		ret.addProperty("end_time", endTime);
		ret.addProperty("real_time", realTime);
		ret.addProperty("utc_time", TimeUtil.toISO(utcTime));
		ret.addProperty("device_id", deviceId);
		ret.addProperty("synced_with_server", syncedWithServer);
		ret.addProperty("modified", modified);
		ret.addProperty("deleted", deleted);

		// Unboxes special, and the branch below then requires specialType to be non-null.
		if(special){
			ret.addProperty("special_type", specialType);
			// Timeouts carry no period; both period boundaries and substitutions do.
			if(specialType.equals(PERIOD_START) || specialType.equals(PERIOD_END)
					|| specialType.equals(PERIOD_START_OVERTIME) || specialType.equals(PERIOD_END_OVERTIME)
					|| specialType.equals(SUBSTITUTION)){
				ret.addProperty("period", period);
			}
			if(specialType.equals(SUBSTITUTION)){
				if(startingPlayer != null) {
					ret.add("starting_player", startingPlayer.getExportJson(debug));
				}else{
					ret.add("starting_player", null);
				}
				if(endingPlayer != null) {
					ret.add("ending_player", endingPlayer.getExportJson(debug));
				}else{
					ret.add("ending_player", null);
				}
				ret.addProperty("period_type", periodType);
			}

			// The team is written for substitutions and timeouts only in offline mode, and then it
			// must be non-null.
			if((specialType.equals(SUBSTITUTION) || specialType.equals(TIMEOUT)) && offline){
				ret.add("team", team.getExportJson(false, debug));
			}
		}else{
			if(startingPlayer != null) {
				ret.add("starting_player", startingPlayer.getExportJson(debug));
			}else {
				ret.add("starting_player", null);
			}
			// Gson turns a Point into an object with x and y fields and a null Point into a JSON
			// null, so both position keys are always present.
			ret.add("starting_position", gson.toJsonTree(startingPosition));
			ret.add("ending_position", gson.toJsonTree(endingPosition));

			// Unlike starting_player, a missing ending player, goalkeeper or goal position omits
			// the key entirely.
			if(endingPlayer != null) {
				ret.add("ending_player", endingPlayer.getExportJson(debug));
			}

			if(goalKeeper != null) {
				ret.add("goal_keeper", goalKeeper.getExportJson(debug));
			}

			if(goalPosition != null) {
				ret.add("goal_position", gson.toJsonTree(goalPosition));
			}

			ret.addProperty("direction", direction);
			JsonArray jsonActions = new JsonArray();
			// Offline exports list the simple actions under "actions"; online exports list the
			// entry actions under "entry_actions".
			if(offline) {
				for (SimpleAction action : actions) {
					jsonActions.add(action.getExportJson(debug));
				}
				ret.add("actions", jsonActions);
			}else{
				for (EntryAction entryAction : entry.getEntryActions()) {
					jsonActions.add(entryAction.getExportJson(debug));
				}
				ret.add("entry_actions", jsonActions);
			}

			ret.add("team", team.getExportJson(false, debug));
			if(entry != null) {
				ret.addProperty("menu_entry_uid", entry.getUid());
			}else{
				ret.add("menu_entry_uid", null);
			}
		}
		return ret;
	}
	
	/**
	 * Special-only export: for a substitution the starting player is written as out_player and the
	 * ending player as in_player, and both players and the team must be non-null; a non-special
	 * event yields only the common fields.
	 */
	public JsonObject getSpecialExportJson(Boolean debug){
		JsonObject ret = new JsonObject();
		ret.addProperty("uid", uid);
		ret.addProperty("time", time);
		ret.addProperty("real_time", realTime);
		ret.addProperty("utc_time", TimeUtil.toISO(utcTime));
		ret.addProperty("start_time", startTime);
		ret.addProperty("end_time", endTime);
		if(special){
			ret.addProperty("special_type", specialType);
			if(specialType.equals(PERIOD_START) || specialType.equals(PERIOD_END)
					|| specialType.equals(PERIOD_START_OVERTIME) || specialType.equals(PERIOD_END_OVERTIME)
					|| specialType.equals(SUBSTITUTION)){
				ret.addProperty("period", period);
			}
			if(specialType.equals(SUBSTITUTION)){
				ret.add("out_player", startingPlayer.getExportJson(debug));
				ret.add("in_player", endingPlayer.getExportJson(debug));
				ret.add("team", team.getExportJson(false, debug));
				ret.addProperty("period_type", periodType);
			}
			
			// A timeout writes its team key even when the team is null, as JSON null.
			if(specialType.equals(TIMEOUT)){
				if(team == null) {
					ret.add("team", null);
				}else {
					ret.add("team", team.getExportJson(false, debug));
				}
			}
		}
		ret.addProperty("device_id", deviceId);
		ret.addProperty("synced_with_server", syncedWithServer);
		ret.addProperty("modified", modified);
		ret.addProperty("deleted", deleted);
		return ret;
	}
	
	/**
	 * Mirrors the point through the centre of a 1000-by-1000 grid when the recorded direction
	 * differs from the requested one, for example (200,300) becomes (800,700); a null argument
	 * returns the stored point, and a non-null argument requires this.direction to be set.
	 */
	public Point getCorrectedStartingPosition(String direction){
		if(direction == null) return startingPosition;
		return (this.direction.equals(direction)) ? startingPosition : new Point(1000-startingPosition.x, 1000-startingPosition.y);
	}
	
	/**
	 * Same mirroring as getCorrectedStartingPosition, applied to the ending position.
	 */
	public Point getCorrectedEndingPosition(String direction){
		if(direction == null) return endingPosition;
		return (this.direction.equals(direction)) ? endingPosition : new Point(1000-endingPosition.x, 1000-endingPosition.y);
	}

	/*
	 * Helper functions checking the roles of the contained simple actions
	  */
	public Boolean hasGoal(){
		return hasRole("GOAL");
	}

	public Boolean hasTwoPoints(){
		// Both roles must be present, but they may sit on different simple actions of the chain.
		return hasRole("TWO_POINTS") && hasRole("SCORE");
	}

	public Boolean hasThreePoints(){
		return hasRole("THREE_POINTS") && hasRole("SCORE");
	}

	public Boolean hasOnePoint(){
		return hasRole("ONE_POINT") && hasRole("SCORE");
	}

	public Boolean hasOwnGoal(){
		return hasRole("AUTOGOAL");
	}

	public Boolean hasSaved(){
		return hasRole("SAVED");
	}

	public Boolean hasIntercepted(){
		return hasRole("INTERCEPTED");
	}

	public Boolean hasMissed(){
		return hasRole("MISSED");
	}
	public Boolean hasShot(){
		return hasRole("SHOT");
	}

	public Boolean hasYellowCard(){
		return hasRole("YELLOW_CARD");
	}

	public Boolean hasRedCard(){
		return hasRole("RED_CARD");
	}

	/**
	 * Unboxes all three flags; a fresh event is untainted because syncedWithServer starts true.
	 */
	public Boolean isTainted(){
		return !(syncedWithServer == true) || modified == true || deleted == true;
	}

	/**
	 * Any non-null value other than "left" becomes "left", and a null direction stays null.
	 */
	public void switchDirection(){
		if(direction != null) {
			if(direction.equals("left")){
				direction = "right";
			}else {
				direction = "left";
			}
		}
	}

	/**
	 * Follows the same rule as switchDirection without changing the field.
	 */
	public String getOppositeDirection(){
		if(direction != null){
			if(direction.equals("left")){
				return "right";
			}else{
				return "left";
			}
		}
		return null;
	}

	/**
	 * PLAYER is checked first, so an entry that has both PLAYER and OPPOSITE_PLAYER counts as the
	 * same team.
	 */
	public Boolean secondPlayerIsInSameTeam(){
		if(hasType(EntryAction.PLAYER)) return true;
		if(hasType(EntryAction.OPPOSITE_PLAYER)) return false;
		return false;
	}

	/**
	 * True whenever the entry holds either second-player type, which is when
	 * secondPlayerIsInSameTeam gives a meaningful answer.
	 */
	public Boolean canDetermineSecondPlayerTeam() {
		if (hasType(EntryAction.PLAYER)) return true;
		if (hasType(EntryAction.OPPOSITE_PLAYER)) return true;
		return false;
	}

	/**
	 * Uses the last simple action in the chain; an empty list throws IndexOutOfBoundsException.
	 */
	public String getLastActionColor(){
		return actions.get(actions.size() - 1).getColor();
	}

	/**
	 * Android uses this creator to rebuild events from a Parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator<FieldAction> CREATOR
			= new Parcelable.Creator<FieldAction>() {
		public FieldAction createFromParcel(Parcel in) {
			return new FieldAction(in);
		}

		public FieldAction[] newArray(int size) {
			return new FieldAction[size];
		}
	};

	/**
	 * Parcel constructor; calls this() first so that any field absent from the parcel keeps its
	 * constructor default, and actions is a fresh empty list for readTypedList to fill.
	 */
	public FieldAction (Parcel in) {
		this();
		uid = in.readString();
		time = in.readFloat();
		realTime = in.readFloat();
		startTime = in.readInt();
		endTime = in.readInt();
		startingPosition = in.readParcelable(Point.class.getClassLoader());
		endingPosition = in.readParcelable(Point.class.getClassLoader());
		startingPlayer = in.readParcelable(Player.class.getClassLoader());
		team = in.readParcelable(Team.class.getClassLoader());
		endingPlayer = in.readParcelable(Player.class.getClassLoader());
		// Appends into the empty list created by this(), reading back the count and elements
		// written by writeTypedList.
		in.readTypedList(actions, SimpleAction.CREATOR);
		goalPosition = in.readParcelable(Point.class.getClassLoader());
		direction = in.readString();
		entry = in.readParcelable(MenuEntry.class.getClassLoader());
		goalKeeper = in.readParcelable(Player.class.getClassLoader());
		// Each flag was written as one byte, 1 for true and 0 for false.
		special = in.readByte() == 1;
		specialType = in.readString();
		syncedWithServer = in.readByte() == 1;
		awaitingServerResponse = in.readByte() == 1;
		modified = in.readByte() == 1;
		deleted = in.readByte() == 1;
		teamUid = in.readString();
		menuEntryUid = in.readString();
		period = in.readInt();
		deviceId = in.readString();
		periodType = in.readString();
		// utcTime travels as a serialized Date, written last by writeToParcel.
		utcTime = (Date) in.readSerializable();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel (Parcel dest, int flags) {
		dest.writeString(uid);
		dest.writeFloat(time);
		dest.writeFloat(realTime);
		dest.writeInt(startTime);
		dest.writeInt(endTime);
		dest.writeParcelable(startingPosition, flags);
		dest.writeParcelable(endingPosition, flags);
		dest.writeParcelable(startingPlayer, flags);
		dest.writeParcelable(team, flags);
		dest.writeParcelable(endingPlayer, flags);
		dest.writeTypedList(actions);
		dest.writeParcelable(goalPosition, flags);
		dest.writeString(direction);
		dest.writeParcelable(entry, flags);
		dest.writeParcelable(goalKeeper, flags);
		// Each boxed flag is unboxed to a single byte here, so a null flag makes parceling throw.
		dest.writeByte((byte) (special ? 1 : 0));
		dest.writeString(specialType);
		dest.writeByte((byte) (syncedWithServer ? 1 : 0));
		dest.writeByte((byte) (awaitingServerResponse ? 1 : 0));
		dest.writeByte((byte) (modified ? 1 : 0));
		dest.writeByte((byte) (deleted ? 1 : 0));
		dest.writeString(teamUid);
		dest.writeString(menuEntryUid);
		dest.writeInt(period);
		dest.writeString(deviceId);
		dest.writeString(periodType);
		dest.writeSerializable(utcTime);
	}

	/**
	 * Matches by action id rather than by object identity, so an equal-id copy of a contained
	 * action also counts.
	 */
	public Boolean containsAction(SimpleAction simpleAction){
		for(SimpleAction testAction : actions){
			if(testAction.getId() == simpleAction.getId()) return true;
		}
		return false;
	}

	/**
	 * Same id test as containsAction, taking the id directly instead of an action.
	 */
	public Boolean containsActionById(int id) {
		for (SimpleAction testAction : actions) {
			if (testAction.getId() == id) return true;
		}
		return false;
	}

}

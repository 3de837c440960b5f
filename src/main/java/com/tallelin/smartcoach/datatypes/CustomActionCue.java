/*
 * Records one use of a CustomAction by a Team: start and end times, game start and end times, UTC
 * wall-clock stamps, and flags for progress, completion, syncing and deletion. Setting the start
 * or end time also stamps the matching UTC date with the current moment. Cues pass between
 * components as Parcelables, with the action and team nested as their own parcels. They are
 * exported as Gson JSON, where the caller picks the team's offline export or its regular one.
 * isTainted marks cues that are unsynced or deleted.
 */
package com.tallelin.smartcoach.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import com.tallelin.smartcoach.util.TimeUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.UUID;

public class CustomActionCue implements Parcelable {
    private String uid;
    private CustomAction customAction;
    private Team team;
    private float startTime;
    private float endTime;
    private float gameEndTime;
    private float gameStartTime;
    private Boolean inProgress;
    private Boolean done;
    private Boolean syncedWithServer;
    private Boolean awaitingServerResponse;
    private Boolean deleted;
    private Date utcStart;
    private Date utcEnd;

    public static final Creator<CustomActionCue> CREATOR = new Creator<CustomActionCue>() {
        @Override
        public CustomActionCue createFromParcel(Parcel in) {
            return new CustomActionCue(in);
        }

        @Override
        public CustomActionCue[] newArray(int size) {
            return new CustomActionCue[size];
        }
    };

    /**
     * A new cue gets a random upper-case uid, a fresh Team and both UTC stamps set to now. Unlike
     * a new CustomAction it counts as synced, and it is not in progress, not done and not deleted.
     * customAction stays null until it is set.
     */
    public CustomActionCue() {
        this.uid = UUID.randomUUID().toString().toUpperCase();
        this.inProgress = false;
        this.done = false;
        this.syncedWithServer = true;
        this.awaitingServerResponse = false;
        this.team = new Team();
        this.deleted = false;
        this.utcStart = new Date();
        this.utcEnd = new Date();
    }

    public CustomActionCue(Parcel in) {
        super();
        this.uid = in.readString();
        // Each nested object is read with its own class's loader, in the order writeToParcel wrote
        // them: uid, action, team, start, end, then the five flags.
        this.customAction = in.readParcelable(CustomAction.class.getClassLoader());
        this.team = in.readParcelable(Team.class.getClassLoader());
        this.startTime = in.readFloat();
        this.endTime = in.readFloat();
        this.inProgress = in.readByte() == 1;
        this.done = in.readByte() == 1;
        this.syncedWithServer = in.readByte() == 1;
        this.awaitingServerResponse = in.readByte() == 1;
        this.deleted = in.readByte() == 1;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public CustomAction getCustomAction() {
        return customAction;
    }

    public void setCustomAction(CustomAction customAction) {
        this.customAction = customAction;
    }

    public Team getTeam() {
        return team;
    }

    public void setTeam(Team team) {
        this.team = team;
    }

    public float getStartTime() {
        return startTime;
    }

    /**
     * Besides the float time, this re-stamps utcStart with the current moment, so an earlier
     * setUtcStart call is overwritten; call setUtcStart afterwards to keep a chosen date.
     */
    public void setStartTime(float startTime) {
        this.startTime = startTime;
        this.utcStart = new Date();
    }

    public float getEndTime() {
        return endTime;
    }

    /**
     * Works like setStartTime for the end: utcEnd becomes the current moment.
     */
    public void setEndTime(float endTime) {
        this.endTime = endTime;
        this.utcEnd = new Date();
    }

    public float getGameEndTime() {
        return gameEndTime;
    }

    public void setGameEndTime(float gameEndTime) {
        this.gameEndTime = gameEndTime;
    }

    public float getGameStartTime() {
        return gameStartTime;
    }

    public void setGameStartTime(float gameStartTime) {
        this.gameStartTime = gameStartTime;
    }

    public Boolean isInProgress() {
        return inProgress;
    }

    public void setInProgress(Boolean inProgress) {
        this.inProgress = inProgress;
    }

    public Boolean isDone() {
        return done;
    }

    public void setDone(Boolean done) {
        this.done = done;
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

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public String toString(){
        if (inProgress) {
            return this.customAction.getName() + " " + this.team.getName() + " s: " + this.startTime +" in progress";
        } else {
            return this.customAction.getName() + " " + this.team.getName() + " s: " + this.startTime + " e:" + this.endTime + " done";
        }
    }

    public void setUtcStart(Date utcStart){
        this.utcStart = utcStart;
    }

    public void setUtcEnd(Date utcEnd){
        this.utcEnd = utcEnd;
    }

    /**
     * custom_action becomes a JSON null when no action is set. fullTeam true embeds the team's
     * offline export, while false gives its regular export with debug passed on. Times are written
     * as floats and the UTC stamps through TimeUtil.toISO.
     */
    public JsonElement getExportJson(Boolean debug, Boolean fullTeam){
        JsonObject json = new JsonObject();
        json.addProperty("uid", this.uid);
        if(customAction != null) {
            json.add("custom_action", this.customAction.getExportJson(debug));
        } else {
            json.add("custom_action", null);
        }
        if(fullTeam) {
            json.add("team", this.team.getOfflineExportJson());
        } else {
            json.add("team", this.team.getExportJson(false, debug));
        }
        json.addProperty("start_time", this.startTime);
        json.addProperty("end_time", this.endTime);
        json.addProperty("game_start_time", this.gameStartTime);
        json.addProperty("game_end_time", this.gameEndTime);
        json.addProperty("utc_start", TimeUtil.toISO(this.utcStart));
        json.addProperty("utc_end", TimeUtil.toISO(this.utcEnd));
        json.addProperty("synced_with_server", this.syncedWithServer);
        json.addProperty("deleted", this.deleted);
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * True when the cue is unsynced or deleted: synced and not deleted gives false, while either
     * unsynced or deleted alone gives true.
     */
    public Boolean isTainted(){
        return (!this.syncedWithServer || this.deleted);
    }

    /**
     * The order must match the Parcel constructor; the action and team are written with
     * writeParcelable so readParcelable can restore their classes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeParcelable(this.customAction, flags);
        dest.writeParcelable(this.team, flags);
        dest.writeFloat(startTime);
        dest.writeFloat(endTime);
        dest.writeByte((byte) (this.inProgress ? 1 : 0));
        dest.writeByte((byte) (this.done ? 1 : 0));
        dest.writeByte((byte) (this.syncedWithServer ? 1 : 0));
        dest.writeByte((byte) (this.awaitingServerResponse ? 1 : 0));
        dest.writeByte((byte) (this.deleted ? 1 : 0));
    }
}

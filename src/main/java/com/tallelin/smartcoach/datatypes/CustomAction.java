/*
 * Holds one user-defined action: a uid, a display name and colour, a type taken from the three
 * caXxx constants, a start and end time, and home and away counters, plus sync and live flags.
 * Instances pass between Android components as Parcelables. writeToParcel and the Parcel
 * constructor share one fixed field order. Actions are exported as Gson JSON. Identity rests on
 * the uid alone, since equals compares only uids, while compare sorts actions by name ignoring
 * case.
 */
package com.tallelin.smartcoach.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;

public class CustomAction implements Parcelable, Comparator<CustomAction> {

    /**
     * These are the values the type field takes in the shown code; the no-argument constructor
     * starts at NORMAL and isQuickFire tests for QUICK_FIRE.
     */
    public static String NORMAL = "caNormal";
    public static String QUICK_FIRE = "caQuickFire";
    public static String AUTO_ON = "caAutoOn";

    /**
     * Identity of the action: equals compares only this field, so two actions with the same uid
     * are equal even when their names differ.
     */
    private String uid;
    private String type;
    private String name;
    private String color;
    private int order;
    private Boolean syncedWithServer;
    private Boolean isLive;
    /**
     * The defaults are 7 for timeStart and 3 for timeEnd; the setters accept any int with no range
     * check.
     */
    private int timeStart;
    private int timeEnd;
    private Boolean showCounter;
    private Boolean showTime;
    private int homeCounter;
    private int awayCounter;
    /**
     * Rebuilds instances through the Parcel constructor, so unparceling stays correct only while
     * that constructor keeps writeToParcel's field order.
     */
    public static final Creator<CustomAction> CREATOR = new Creator<CustomAction>() {
        @Override
        public CustomAction createFromParcel(Parcel in) {
            return new CustomAction(in);
        }

        @Override
        public CustomAction[] newArray(int size) {
            return new CustomAction[size];
        }
    };

    public CustomAction() {
        super();
        // A fresh random UUID, upper-cased with Locale.US so the result does not depend on the
        // device locale.
        this.uid = UUID.randomUUID().toString().toUpperCase(Locale.US);
        this.name = "New Custom Action";
        this.color = "#ffffff";
        this.order = 0;
        // A new action starts unsynced and live, of NORMAL type, showing its counter but not its
        // time, with both counters at zero.
        this.syncedWithServer = false;
        this.isLive = true;
        this.type = NORMAL;
        this.timeStart = 7;
        this.timeEnd = 3;
        this.showCounter = true;
        this.showTime = false;
        this.homeCounter = 0;
        this.awayCounter = 0;
    }

    /**
     * The read order must match writeToParcel exactly: uid, name, color, order, the synced byte,
     * then type, the live, counter and time flags, both times and both counters.
     */
    public CustomAction(Parcel in) {
        this.uid = in.readString();
        this.name = in.readString();
        this.color = in.readString();
        this.order = in.readInt();
        // Flags travel as single bytes, and only the value 1 reads back as true.
        this.syncedWithServer = in.readByte() == 1;
        this.type = in.readString();
        this.isLive = in.readByte() == 1;
        this.showCounter = in.readByte() == 1;
        this.showTime = in.readByte() == 1;
        this.timeStart = in.readInt();
        this.timeEnd = in.readInt();
        this.homeCounter = in.readInt();
        this.awayCounter = in.readInt();
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public Boolean getSyncedWithServer() {
        return syncedWithServer;
    }

    public void setSyncedWithServer(Boolean syncedWithServer) {
        this.syncedWithServer = syncedWithServer;
    }


    public Boolean getIsLive() {
        return isLive;
    }

    public void setIsLive(Boolean isLive) {
        this.isLive = isLive;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getTimeStart() {
        return timeStart;
    }

    public void setTimeStart(int timeStart) {
        this.timeStart = timeStart;
    }

    public int getTimeEnd() {
        return timeEnd;
    }

    public void setTimeEnd(int timeEnd) {
        this.timeEnd = timeEnd;
    }

    public Boolean getShowCounter() {
        return showCounter;
    }

    public void setShowCounter(Boolean showCounter) {
        this.showCounter = showCounter;
    }

    public Boolean getShowTime() {
        return showTime;
    }

    public void setShowTime(Boolean showTime) {
        this.showTime = showTime;
    }

    public int getHomeCounter() {
        return homeCounter;
    }

    public void setHomeCounter(int homeCounter) {
        this.homeCounter = homeCounter;
    }

    public int getAwayCounter() {
        return awayCounter;
    }

    public void setAwayCounter(int awayCounter) {
        this.awayCounter = awayCounter;
    }

    /**
     * True only when type equals QUICK_FIRE exactly; the comparison is case-sensitive, so a
     * lower-case "caquickfire" gives false.
     */
    public boolean isQuickFire(){
        return this.type.equals(QUICK_FIRE);
    }

    @Override
    public String toString(){
        return this.name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Always writes uid; name, color, synced_with_server and is_live are added only when debug is
     * true, so with debug false the object holds uid alone.
     */
    public JsonObject getExportJson(Boolean debug){
        JsonObject json = new JsonObject();
        json.addProperty("uid", this.uid);
        if (debug){
            json.addProperty("name", this.name);
            json.addProperty("color", this.color);
            json.addProperty("synced_with_server", this.syncedWithServer);
            json.addProperty("is_live", this.isLive);
        }
        return json;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them; a new field must go at the
     * same position in both, or every later value shifts.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uid);
        dest.writeString(this.name);
        dest.writeString(this.color);
        dest.writeInt(this.order);
        // Unboxing fails if syncedWithServer, isLive, showCounter or showTime has been set to null.
        dest.writeByte((byte) (this.syncedWithServer ? 1 : 0));
        dest.writeString(this.type);
        dest.writeByte((byte) (this.isLive ? 1 : 0));
        dest.writeByte((byte) (this.showCounter ? 1 : 0));
        dest.writeByte((byte) (this.showTime ? 1 : 0));
        dest.writeInt(this.timeStart);
        dest.writeInt(this.timeEnd);
        dest.writeInt(this.homeCounter);
        dest.writeInt(this.awayCounter);
    }

    @Override
    public boolean equals(Object o){
        // An object of another class, like null, is taken as no action and returns false.
        CustomAction other = o instanceof CustomAction ? (CustomAction) o : null;
        if (other == null){
            return false;
        } else {
            return this.uid.equals(other.getUid());
        }
    }

    /**
     * Orders by name ignoring case, so "apple" against "Banana" gives a negative result and apple
     * sorts first; two actions with equal names compare as 0 even when their uids differ, unlike
     * equals.
     */
    @Override
    public int compare(CustomAction lhs, CustomAction rhs) {
        return lhs.getName().compareToIgnoreCase(rhs.getName());
    }

    /**
     * Increments by one with no upper bound; the counters travel in the parcel but are not part of
     * the export JSON.
     */
    public void addHomeCounter(){
        this.homeCounter++;
    }

    public void addAwayCounter(){
        this.awayCounter++;
    }

}

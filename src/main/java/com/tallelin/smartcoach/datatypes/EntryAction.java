/*
 * Wraps a SimpleAction with a type string drawn from the five constants, defaulting to NORMAL. It
 * is passed as a Parcelable, type first and then the nested action, and exported as Gson JSON.
 */
package com.tallelin.smartcoach.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

public class EntryAction implements Parcelable {

    private String type;
    private SimpleAction simpleAction;

    /**
     * These are the values for type; only NORMAL changes the export, by adding the simple action.
     */
    public static String NORMAL = "normal";
    public static String GOAL = "goal";
    public static String OPPOSITE_PLAYER = "opposite_player";
    public static String PLAYER = "player";
    public static String ENDING_POSITION = "ending_position";

    public static final Creator<EntryAction> CREATOR = new Creator<EntryAction>() {
        @Override
        public EntryAction createFromParcel(Parcel in) {
            return new EntryAction(in);
        }

        @Override
        public EntryAction[] newArray(int size) {
            return new EntryAction[size];
        }
    };

    /**
     * simpleAction stays null until setSimpleAction is called, which a NORMAL entry needs before
     * getExportJson runs.
     */
    public EntryAction() {
        this.type = NORMAL;
    }

    public EntryAction(Parcel in) {
        super();
        this.type = in.readString();
        this.simpleAction = in.readParcelable(SimpleAction.class.getClassLoader());
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public SimpleAction getSimpleAction() {
        return simpleAction;
    }

    public void setSimpleAction(SimpleAction simpleAction){
        this.simpleAction = simpleAction;
    }

    /**
     * Always writes type; simple_action is added only for NORMAL, so a GOAL entry exports just
     * type "goal" even when a simple action is set.
     */
    public JsonObject getExportJson(Boolean debug){
        JsonObject ret = new JsonObject();
        ret.addProperty("type", this.type);
        if (this.type.equals(EntryAction.NORMAL)) {
            ret.add("simple_action", this.simpleAction.getExportJson(debug));
        }
        return ret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeParcelable(this.simpleAction, flags);
    }
}

package com.tallelin.smartcoach.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

/**
 * One basic action (shot, goal, card...). Equal by id, since the same action is decoded more than
 * once (action list, menu, saved match).
 */
public class SimpleAction implements Parcelable {

    private int id;
    private String name;
    // "#RRGGBB"
    private String color;
    private String role;

    public SimpleAction() {
    }

    /**
     * Reads in the order writeToParcel writes: id, name, colour, role.
     */
    protected SimpleAction(Parcel in) {
        id = in.readInt();
        name = in.readString();
        color = in.readString();
        role = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(color);
        dest.writeString(role);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SimpleAction> CREATOR = new Creator<SimpleAction>() {
        @Override
        public SimpleAction createFromParcel(Parcel in) {
            return new SimpleAction(in);
        }

        @Override
        public SimpleAction[] newArray(int size) {
            return new SimpleAction[size];
        }
    };

    /**
     * id is what a saved match is relinked by; the rest only in debug mode.
     */
    public JsonObject getExportJson(Boolean debug) {
        JsonObject ret = new JsonObject();
        ret.addProperty("id", id);
        if (debug) {
            ret.addProperty("name", name);
            ret.addProperty("color", color);
            ret.addProperty("role", role);
        }
        return ret;
    }

    @Override
    public boolean equals(Object o) {
        // Also false for null, as instanceof is; name, colour and role play no part.
        return o instanceof SimpleAction && ((SimpleAction) o).id == id;
    }

    @Override
    public int hashCode() {
        // The id itself is the hash, matching equals.
        return id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public String getRole() {
        return role;
    }
}

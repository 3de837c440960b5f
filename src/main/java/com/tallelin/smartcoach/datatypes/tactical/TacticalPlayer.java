/*
 * TacticalPlayer is one marker on a tactics board: a shirt number, an x/y coordinate and a team
 * type string. It travels between components as a Parcelable and is written out as a JSON object
 * with the keys number, x, y and team_type.
 */
package com.tallelin.smartcoach.datatypes.tactical;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

public class TacticalPlayer implements Parcelable {

    private int number;
    private int x;
    private int y;
    private String teamType;


    public TacticalPlayer() {

    }


    /**
     * Reads number, x, y and teamType in the same order writeToParcel writes them.
     */
    public TacticalPlayer(Parcel in) {
        this.number = in.readInt();
        this.x = in.readInt();
        this.y = in.readInt();
        this.teamType = in.readString();
    }


    public TacticalPlayer(int number, Point position, String teamType) {
        this.number = number;
        this.x = position.x;
        this.y = position.y;
        this.teamType = teamType;
    }


    public int getNumber() {
        return number;
    }


    public void setNumber(int number) {
        this.number = number;
    }


    /**
     * The coordinate is stored as two ints, so each call returns a new Point and changing that
     * Point does not move the player; setPosition and the constructor likewise copy the values in.
     */
    public Point getPosition() {
        return new Point(x, y);
    }


    public void setPosition(Point position) {
        this.x = position.x;
        this.y = position.y;
    }


    public String getTeamType() {
        return teamType;
    }


    public void setTeamType(String teamType) {
        this.teamType = teamType;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(number);
        dest.writeInt(x);
        dest.writeInt(y);
        dest.writeString(teamType);
    }


    public static final Creator<TacticalPlayer> CREATOR = new Creator<TacticalPlayer>() {
        @Override
        public TacticalPlayer createFromParcel(Parcel in) {
            return new TacticalPlayer(in);
        }


        @Override
        public TacticalPlayer[] newArray(int size) {
            return new TacticalPlayer[size];
        }
    };


    public JsonObject exportToJson() {
        JsonObject ret = new JsonObject();
        ret.addProperty("number", number);
        ret.addProperty("x", x);
        ret.addProperty("y", y);
        ret.addProperty("team_type", teamType);

        return ret;
    }
}

/*
 * Describes a playing position by id, full name, short name and two flags, and travels through a
 * Parcel. Its constructor and writeToParcel must keep the same field order.
 */
package com.tallelin.smartcoach.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A playing position, read by Gson from the positions list (snake_case keys).
 */
public class Position implements Parcelable {

    private int positionId;
    // Blank (not null) by default, as the incognito player's position is: names still compare.
    private String name = "";
    private String shortName = "";
    private boolean isDefaultPosition;
    private boolean isGoalkeeper;

    public Position() {
    }

    /**
     * Fields are read in the order writeToParcel writes them.
     */
    protected Position(Parcel in) {
        positionId = in.readInt();
        name = in.readString();
        shortName = in.readString();
        // Each flag travels as one byte: 1 is read back as true, and any other value as false.
        isDefaultPosition = in.readByte() == 1;
        isGoalkeeper = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(positionId);
        dest.writeString(name);
        dest.writeString(shortName);
        dest.writeByte((byte) (isDefaultPosition ? 1 : 0));
        dest.writeByte((byte) (isGoalkeeper ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Position> CREATOR = new Creator<Position>() {
        @Override
        public Position createFromParcel(Parcel in) {
            return new Position(in);
        }

        @Override
        public Position[] newArray(int size) {
            return new Position[size];
        }
    };

    public int getPositionId() {
        return positionId;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public boolean getIsDefaultPosition() {
        return isDefaultPosition;
    }

    public boolean getIsGoalkeeper() {
        return isGoalkeeper;
    }
}

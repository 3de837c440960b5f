/*
 * Holds the logged-in user's id, name, token and sport id. The shown code has no setters, so the
 * fields are filled from outside. It is passed between screens as a Parcelable.
 */
package com.tallelin.smartcoach.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The logged-in user, read by Gson from the get_token response and passed to Home in an Intent.
 */
public class UserProfile implements Parcelable {

    private String userId;
    private String name;
    private String token;
    private int sportId;

    public UserProfile() {
    }

    /**
     * Reads the three strings and then the int, in the same order writeToParcel writes them; a
     * change to one side must be mirrored in the other.
     */
    protected UserProfile(Parcel in) {
        userId = in.readString();
        name = in.readString();
        token = in.readString();
        sportId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(name);
        dest.writeString(token);
        dest.writeInt(sportId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }

    public int getSportId() {
        return sportId;
    }
}

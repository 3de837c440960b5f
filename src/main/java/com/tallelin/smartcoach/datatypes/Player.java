/*
 * Holds a player's identity, shirt number, position and match flags, and carries them in three
 * forms. The first is a Parcel, whose field order the constructor and writeToParcel must share.
 * The second is a short JSON export of the uids, widened in debug mode. The third is a full JSON
 * export holding every persistent flag. Players are equal by playerUid alone. The same class
 * serves as the Comparator that sorts a team list.
 */
package com.tallelin.smartcoach.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import org.apache.commons.lang3.StringUtils;

import java.util.Comparator;

/**
 * A player of a team. Equal by playerUid; as a Comparator it orders incognito first, then the
 * team goalkeeper, then by shirt number. Gson reads it with snake_case keys, as
 * getFullExportJson writes them.
 */
public class Player implements Parcelable, Comparator<Player> {

    public static final String INVALID_PLAYER = "INVALID_PLAYER";

    private String playerUid;
    /**
     * Starts as the INVALID_PLAYER marker rather than null, so an export writes that marker until
     * a match uid is set.
     */
    private String matchPlayerUid = INVALID_PLAYER;
    private String firstName;
    private String lastName;
    // -1 means no number (shown as "?")
    private int number = -1;
    private int positionId;
    private Position position;
    private boolean incognito;
    private boolean isOnField;
    private boolean enroll;
    private boolean isTeamGoalkeeper;
    private boolean isOnLineup;
    private boolean playerIsIn;
    private boolean playerIsOut;
    private boolean yellowCard;
    private boolean redCard;
    private boolean createdInApp;

    public Player() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either side alone
     * scrambles every field after the change.
     */
    protected Player(Parcel in) {
        playerUid = in.readString();
        matchPlayerUid = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        number = in.readInt();
        positionId = in.readInt();
        position = in.readParcelable(Position.class.getClassLoader());
        // The array must hold exactly the ten flags written, in the same order; readBooleanArray
        // rejects an array of another length.
        boolean[] booleans = new boolean[10];
        in.readBooleanArray(booleans);
        incognito = booleans[0];
        isOnField = booleans[1];
        enroll = booleans[2];
        isTeamGoalkeeper = booleans[3];
        isOnLineup = booleans[4];
        playerIsIn = booleans[5];
        playerIsOut = booleans[6];
        yellowCard = booleans[7];
        redCard = booleans[8];
        createdInApp = booleans[9];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(playerUid);
        dest.writeString(matchPlayerUid);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeInt(number);
        dest.writeInt(positionId);
        dest.writeParcelable(position, flags);
        dest.writeBooleanArray(new boolean[] {incognito, isOnField, enroll, isTeamGoalkeeper, isOnLineup,
                playerIsIn, playerIsOut, yellowCard, redCard, createdInApp});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Player> CREATOR = new Creator<Player>() {
        @Override
        public Player createFromParcel(Parcel in) {
            return new Player(in);
        }

        @Override
        public Player[] newArray(int size) {
            return new Player[size];
        }
    };

    /**
     * Copies every field; the uid Strings are shared, so the copy's getPlayerUid() is == the
     * original's.
     */
    public Player copy() {
        Player p = new Player();
        p.playerUid = playerUid;
        p.matchPlayerUid = matchPlayerUid;
        p.firstName = firstName;
        p.lastName = lastName;
        p.number = number;
        p.positionId = positionId;
        // The Position object is shared, not duplicated, so changes to it show in both players.
        p.position = position;
        p.incognito = incognito;
        p.isOnField = isOnField;
        p.enroll = enroll;
        p.isTeamGoalkeeper = isTeamGoalkeeper;
        p.isOnLineup = isOnLineup;
        p.playerIsIn = playerIsIn;
        p.playerIsOut = playerIsOut;
        p.yellowCard = yellowCard;
        p.redCard = redCard;
        p.createdInApp = createdInApp;
        return p;
    }

    /**
     * A player built in the app has no uid until it is saved.
     */
    public boolean isNew() {
        return playerUid == null;
    }

    public String getFullName() {
        // Null parts become "", and trim drops the gap. A null first name with last name "Doe"
        // gives "Doe"; two null names give "".
        return StringUtils.trim(StringUtils.defaultString(firstName) + " " + StringUtils.defaultString(lastName));
    }

    public String getFirstOrLastName() {
        // A null or empty last name falls back to the first name, which may itself be null.
        return StringUtils.isEmpty(lastName) ? firstName : lastName;
    }

    /**
     * Only uid fields are needed to relink the player; names and number are added in debug mode.
     */
    public JsonObject getExportJson(Boolean debug) {
        JsonObject ret = new JsonObject();
        ret.addProperty("player_uid", playerUid);
        ret.addProperty("match_player_uid", matchPlayerUid);
        if (debug) {
            ret.addProperty("first_name", firstName);
            ret.addProperty("last_name", lastName);
            ret.addProperty("number", number);
        }
        return ret;
    }

    /**
     * The roster form, also the offline cache: every persistent field under the key Gson reads
     * back (cards are recomputed from the actions).
     */
    public JsonObject getFullExportJson(Boolean debug) {
        // Starts from the debug form, so names and number are always present here.
        JsonObject ret = getExportJson(true);
        ret.addProperty("position_id", positionId);
        ret.addProperty("incognito", incognito);
        ret.addProperty("is_on_field", isOnField);
        ret.addProperty("enroll", enroll);
        ret.addProperty("is_team_goalkeeper", isTeamGoalkeeper);
        ret.addProperty("is_on_lineup", isOnLineup);
        ret.addProperty("player_is_in", playerIsIn);
        ret.addProperty("player_is_out", playerIsOut);
        ret.addProperty("created_in_app", createdInApp);
        return ret;
    }

    @Override
    public int compare(Player lhs, Player rhs) {
        // Incognito players come before all others and team goalkeepers before outfield players.
        // Ties are broken by number, so with two outfield players numbered 7 and 10 the result is
        // negative and 7 sorts first. A player without a number (-1) comes before every numbered
        // one.
        if (lhs.incognito && !rhs.incognito) return -200;
        if (lhs.isTeamGoalkeeper && !rhs.isTeamGoalkeeper) return -100;
        if (!lhs.incognito && rhs.incognito) return 200;
        if (!lhs.isTeamGoalkeeper && rhs.isTeamGoalkeeper) return 100;
        return Integer.valueOf(lhs.number).compareTo(rhs.number);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Player)) return false;
        // A player whose uid is null equals only itself, since the same-reference test above is
        // the only path that returns true for it.
        return playerUid != null && playerUid.equals(((Player) o).playerUid);
    }

    @Override
    public int hashCode() {
        // A null uid hashes to 0, which keeps hashCode consistent with equals.
        return playerUid == null ? 0 : playerUid.hashCode();
    }

    public String getPlayerUid() {
        return playerUid;
    }

    public void setPlayerUid(String playerUid) {
        this.playerUid = playerUid;
    }

    public String getMatchPlayerUid() {
        return matchPlayerUid;
    }

    public void setMatchPlayerUid(String matchPlayerUid) {
        this.matchPlayerUid = matchPlayerUid;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getPositionId() {
        return positionId;
    }

    public void setPositionId(int positionId) {
        this.positionId = positionId;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public boolean getIncognito() {
        return incognito;
    }

    public void setIncognito(boolean incognito) {
        this.incognito = incognito;
    }

    public boolean getIsOnField() {
        return isOnField;
    }

    public void setIsOnField(boolean isOnField) {
        this.isOnField = isOnField;
    }

    public boolean getEnroll() {
        return enroll;
    }

    public void setEnroll(boolean enroll) {
        this.enroll = enroll;
    }

    public boolean getIsTeamGoalkeeper() {
        return isTeamGoalkeeper;
    }

    public void setIsTeamGoalkeeper(boolean isTeamGoalkeeper) {
        this.isTeamGoalkeeper = isTeamGoalkeeper;
    }

    public void setIsOnLineup(boolean isOnLineup) {
        this.isOnLineup = isOnLineup;
    }

    public void setPlayerIsIn(boolean playerIsIn) {
        this.playerIsIn = playerIsIn;
    }

    public void setPlayerIsOut(boolean playerIsOut) {
        this.playerIsOut = playerIsOut;
    }

    public boolean hasYellowCard() {
        return yellowCard;
    }

    public void setYellowCard(boolean yellowCard) {
        this.yellowCard = yellowCard;
    }

    public boolean hasRedCard() {
        return redCard;
    }

    public void setRedCard(boolean redCard) {
        this.redCard = redCard;
    }

    public boolean getCreatedInApp() {
        return createdInApp;
    }

    public void setCreatedInApp(boolean createdInApp) {
        this.createdInApp = createdInApp;
    }
}

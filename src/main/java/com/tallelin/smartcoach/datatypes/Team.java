/*
 * Team models one side of a match: an identity (uid, name, home/away type), a logo string and the
 * list of Player objects that every query and mutator here reads or changes in place. Role queries
 * filter that list by the enroll, on-field and incognito flags, and the field and bench lists are
 * sorted with Player's own comparator. setGoalKeeper moves the goalkeeper flag onto the chosen
 * player and off the rest, and an incognito placeholder stands in when no goalkeeper is on the
 * field. The team can be parceled, exported to Gson JSON with or without players, and ordered
 * against other teams by name.
 */
package com.tallelin.smartcoach.datatypes;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.tallelin.smartcoach.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("FieldCanBeLocal")
public class Team implements Parcelable, Comparator<Team> {

    private String uid;// UUID
    private String name;
    private String logoBitmapData = "";
    /**
     * Starts empty and non-null so the Parcel constructor can read straight into it; getPlayers
     * hands out this same list, and setPlayers replaces it.
     */
    private ArrayList<Player> players = new ArrayList<>();
    private String type;// home/away


    private Comparator<Player> sortPlayers = new Comparator<Player>() {
        //Comparator, che mette incognito in cima, poi goalkeeper, poi altri in ordine di maglia
        public int compare(Player lhs, Player rhs) {
            int sort;

            if (lhs.getIncognito() && !rhs.getIncognito()) sort = -200;
            else if (lhs.getIsTeamGoalkeeper() && !rhs.getIsTeamGoalkeeper()) sort = -100;
            else if (!lhs.getIncognito() && rhs.getIncognito()) sort = +200;
            else if (!lhs.getIsTeamGoalkeeper() && rhs.getIsTeamGoalkeeper()) sort = +100;
            else {
                // Players tied on both flags fall back to ascending shirt number.
                Integer i = lhs.getNumber();
                sort = i.compareTo(rhs.getNumber());
            }
            return sort;
        }
    };


    public Team() {
    }


    /**
     * Reads uid, name, logo, type and players in exactly the order writeToParcel writes them;
     * changing one side without the other shifts and misreads every later field.
     */
    public Team(Parcel in) {
        this();
        this.uid = in.readString();
        this.name = in.readString();
        this.logoBitmapData = in.readString();
        this.type = in.readString();
        in.readTypedList(this.players, Player.CREATOR);
    }


    public static final Creator<Team> CREATOR = new Creator<Team>() {
        @Override
        public Team createFromParcel(Parcel in) {
            return new Team(in);
        }

        @Override
        public Team[] newArray(int size) {
            return new Team[size];
        }
    };


    public String getUid() {
        return uid;
    }


    public void setUid(String uid) {
        this.uid = uid;
    }


    public String getName() {
        return name;
    }


    /**
     * abbreviates the name to up to 15 chars
     */

    public String getMiddleAbbreviatedName() {
        int preferredMaxLen = 15;
        if (name.length() > preferredMaxLen) {

            // A 20-character name ABCDEFGHIJKLMNOPQRST becomes ABCDEF...OPQRST: 12 kept characters
            // split 6 front and 6 back, plus the three dots, for 15 in all.
            return StringUtils.abbreviateMiddle(name, "...", preferredMaxLen);
        } else {
            return name;
        }
    }


    /**
     * abbreviates the name to up to n chars
     */
    public String getMiddleAbbreviatedName(int length) {
        // Same rule with a caller-chosen limit; as abbreviateMiddle behaves, a length under 5
        // (three dots plus one character on each side) returns the name unchanged.
        if (name.length() > length) {

            return StringUtils.abbreviateMiddle(name, "...", length);
        } else {
            return name;
        }
    }


    public void setName(String name) {
        this.name = name;
    }


    public String getLogoBitmapData() {
        return logoBitmapData;
    }


    public void setLogoBitmapData(String logoBitmapData) {
        this.logoBitmapData = logoBitmapData;
    }


    public ArrayList<Player> getPlayers() {
        return players;
    }


    public void setPlayers(ArrayList<Player> players) {
        this.players = players;
    }


    public String getType() {
        return type;
    }


    public void setType(String type) {
        this.type = type;
    }


    /**
     * Returns the first listed player flagged as goalkeeper, or null when none is flagged.
     */
    public Player getGoalKeeper() {
        for (Player p : players) {
            if (p.getIsTeamGoalkeeper()) {
                return p;
            }
        }
        return null;
    }


    /**
     * Compares with Player.equals: a flagged player other than newGoalKeeper loses the flag, and
     * any player equal to it gains it. If newGoalKeeper is not in the list, every flag ends
     * cleared and nothing is added.
     */
    public void setGoalKeeper(Player newGoalKeeper) {
        for (Player p : players) {

            //se vera goalkeeper ma non coincide con quello nuovo, resettalo
            if (p.getIsTeamGoalkeeper() && !p.equals(newGoalKeeper)) {
                p.setIsTeamGoalkeeper(false);
            }

            //se e' il nuovo da impostare, impostalo
            if (p.equals(newGoalKeeper)) p.setIsTeamGoalkeeper(true);
        }
    }


    /**
     * The first on-field player whose position is a goalkeeper position wins and the method
     * returns at once; on-field players need a non-null position. With none found, the incognito
     * player from getIncognito is passed on instead.
     */
    public void selectDefaultGoalKeeper(Context context) {
        //se c'e' un portiere in campo, impostalo tra i player
        for (Player p : players) {
            if (p.getIsOnField() && p.getPosition().getIsGoalkeeper()) {
                setGoalKeeper(p);
                return;
            }
        }

        //se no, imposta incognito
        setGoalKeeper(getIncognito(context));
    }


    /**
     * uid is always written; players, each exported with the same debug flag, only when addPlayers
     * is true, and the name only in debug mode. Both Boolean arguments are unboxed, so neither may
     * be null.
     */
    public JsonObject getExportJson(Boolean addPlayers, Boolean debug) {
        JsonObject ret = new JsonObject();
        ret.addProperty("uid", uid);

        if (addPlayers) {
            JsonArray jsonPlayers = new JsonArray();
            for (Player p : players) {
                jsonPlayers.add(p.getFullExportJson(debug));
            }
            ret.add("players", jsonPlayers);
        }

        if (debug) {
            ret.addProperty("name", name);
        }

        return ret;
    }


    /**
     * Full snapshot for offline use: unlike getExportJson it always includes the players, exported
     * in debug form, plus the name and type.
     */
    public JsonObject getOfflineExportJson() {
        JsonObject ret = new JsonObject();
        ret.addProperty("uid", uid);
        JsonArray jsonPlayers = new JsonArray();
        for (Player p : players) {
            jsonPlayers.add(p.getFullExportJson(true)); //offline: attiva debug
        }
        ret.add("players", jsonPlayers);
        ret.addProperty("name", name);
        ret.addProperty("type", type);


        return ret;
    }

    /**
     * Returns the first listed incognito player. Otherwise it builds one with fresh upper-case
     * random uids, the localized incognito name as last name, enrolled, off the field and with
     * position id -1; that player is not added to players, so each such call yields a new object
     * until a caller stores one.
     */
    public Player getIncognito(Context context) {
        Player newIncognito;
        for (Player p : players) {
            if (p.getIncognito()) return p;
        }

        newIncognito = new Player();
        newIncognito.setPlayerUid(UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH));
        newIncognito.setMatchPlayerUid(UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH));
        newIncognito.setFirstName("");
        newIncognito.setLastName(context.getString(R.string.incognito_name));
        newIncognito.setIncognito(true);
        newIncognito.setIsOnField(false);
        newIncognito.setEnroll(true);
        newIncognito.setPosition(new Position());
        newIncognito.setPositionId(-1);

        return newIncognito;
    }


    /**
     * Keeps the list's order; an enrolled incognito player is included.
     */
    public ArrayList<Player> getEnrolledPlayers() {
        ArrayList<Player> enrolledPlayers = new ArrayList<>();

        for (Player p : players) {
            if (p.getEnroll()) {
                enrolledPlayers.add(p);
            }
        }
        //no sorting
        return enrolledPlayers;
    }


    public ArrayList<Player> getStartingPlayers() {
        ArrayList<Player> startingPlayers = new ArrayList<>();

        for (Player p : players) {
            if (p.getIsOnField()) {
                startingPlayers.add(p);
            }
        }

        //no sorting
        return startingPlayers;
    }

    /**
     * Enrolled players off the field, including any incognito one, unlike getBenchPlayers, which
     * leaves it out and sorts.
     */
    public ArrayList<Player> getNotStartingPlayers(){
        ArrayList<Player> notStarting = new ArrayList<>();
        for (Player p : players) {
            if (!p.getIsOnField() && p.getEnroll()) {
                notStarting.add(p);
            }
        }
        return notStarting;
    }


    /**
     * Collects the non-incognito on-field players, then appends exactly one incognito player, so
     * the result is never empty. When no incognito player is on the field, getIncognito supplies a
     * listed one or a new one.
     */
    public ArrayList<Player> getFieldPlayers(Context context) {
        ArrayList<Player> fieldPlayers = new ArrayList<>();
        ArrayList<Player> incognitoPlayers = new ArrayList<>();
        for (Player p : players) {
            if (p.getIsOnField()) {
                if (p.getIncognito()) incognitoPlayers.add(p);
                else fieldPlayers.add(p);
            }
        }


        //se non c'e' un player incognito, aggiungine uno
        if (incognitoPlayers.size() == 0) {
            fieldPlayers.add(this.getIncognito(context));
        }


        //se ci sono gia' dei players incognito, mantieni il primo
        else {

            // The first on-field incognito player is marked off the field and enrolled before
            // being added; any further on-field incognito players are left out of the result.
            Player firstIncognito = incognitoPlayers.get(0);
            firstIncognito.setIsOnField(false);
            firstIncognito.setEnroll(true);
            fieldPlayers.add(firstIncognito);
        }

        //sort
        Collections.sort(fieldPlayers, new Player());

        return fieldPlayers;
    }


    public ArrayList<Player> getBenchPlayers() {
        ArrayList<Player> benchPlayers = new ArrayList<>();

        for (Player p : players) {
            if (!p.getIsOnField() && p.getEnroll() && !p.getIncognito()) {
                benchPlayers.add(p);
            }
        }

        //sort
        Collections.sort(benchPlayers, new Player());

        return benchPlayers;
    }


    /**
     * Copies each player's on-field flag into the lineup flag, so the lineup records who was on
     * the field at the moment of the call.
     */
    public void setLineup() {
        for (Player p : getPlayers()) {
            if (p.getIsOnField()) {
                p.setIsOnLineup(true);
            } else {
                p.setIsOnLineup(false);
            }
        }
    }


    /**
     * Hashes the same three fields that equals compares (name, type, uid), so equal teams get
     * equal hashes; the logo and players play no part in either.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((uid == null) ? 0 : uid.hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        Team other = (Team) obj;
        if (name == null) {
            if (other.name != null) return false;
        } else if (!name.equals(other.name)) return false;
        if (type == null) {
            if (other.type != null) return false;
        } else if (!type.equals(other.type)) return false;
        if (uid == null) {
            if (other.uid != null) return false;
        } else if (!uid.equals(other.uid)) return false;

        return true;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uid);
        dest.writeString(this.name);
        dest.writeString(this.logoBitmapData);
        dest.writeString(this.type);
        dest.writeTypedList(this.players);
    }


    /**
     * mantiene la classe Comparator per poter ordinare i team nel dominio dei match
     */
    @Override
    public int compare(Team lhs, Team rhs) {
        // Case-insensitive alphabetical order, lowered with the US locale so the result does not
        // depend on the device locale; both names must be non-null. The receiving instance is
        // never read, so any Team can act as the comparator, and uid is ignored, so two unequal
        // teams can compare as 0.
        return lhs.getName().toLowerCase(Locale.US).compareTo(rhs.getName().toLowerCase(Locale.US));
    }
}

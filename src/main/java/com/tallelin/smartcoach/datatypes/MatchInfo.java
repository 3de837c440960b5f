/*
 * Holds one match summary as plain fields: teams, date, venue, score, a version and a list of
 * match types. Only the uid, the teams and the goals have setters here.
 */
package com.tallelin.smartcoach.datatypes;

import java.util.ArrayList;

/**
 * One entry of the server's match list (team names as plain strings).
 */
public class MatchInfo {

    private String uid;
    private int version;
    private String homeTeam;
    private String awayTeam;
    private String date;
    private String venue;
    private int goalsHome;
    private int goalsAway;
    /**
     * Starts as an empty list rather than null, so getMatchTypeString can test isEmpty.
     */
    private ArrayList<String> matchType = new ArrayList<>();

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getVersion() {
        return version;
    }

    public String getHomeTeam() {
        return homeTeam;
    }

    public void setHomeTeam(String homeTeam) {
        this.homeTeam = homeTeam;
    }

    public String getAwayTeam() {
        return awayTeam;
    }

    public void setAwayTeam(String awayTeam) {
        this.awayTeam = awayTeam;
    }

    public String getDate() {
        return date;
    }

    public String getVenue() {
        return venue;
    }

    public int getGoalsHome() {
        return goalsHome;
    }

    public void setGoalsHome(int goalsHome) {
        this.goalsHome = goalsHome;
    }

    public int getGoalsAway() {
        return goalsAway;
    }

    public void setGoalsAway(int goalsAway) {
        this.goalsAway = goalsAway;
    }

    public ArrayList<String> getMatchType() {
        return matchType;
    }

    /**
     * The most specific category: the last element of the match type list.
     */
    public String getMatchTypeString() {
        // For ["League", "Final"] this returns "Final"; an empty list gives "".
        return matchType.isEmpty() ? "" : matchType.get(matchType.size() - 1);
    }
}

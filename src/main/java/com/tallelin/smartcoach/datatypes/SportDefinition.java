/*
 * Holds one sport's rule parameters: player and goalkeeper counts, goal width and distance, field
 * ratio, and the number and length of regular and overtime periods. Apart from the constructor
 * that fills in defaults, each method is a plain getter or setter with no checks, so any value,
 * including zero or a negative number, is stored as given.
 */
package com.tallelin.smartcoach.datatypes;

public class SportDefinition {
    private int sportId;
    private int playersNumber;
    private int goalkeepersNumber;
    private float goalWidth;
    /**
     * Kept as text such as "1:1.56" rather than as a number, so whoever uses it has to parse it.
     */
    private String fieldRatio;
    private float goalDistance;
    private int numberPeriods;
    private int numberOvertime;
    private int durationPeriod;
    private int durationOvertime;

    /**
     * Defaults: sportId 3, 10 players with 1 goalkeeper, goal width 11.0, goal distance 0, two
     * periods of 45 and two overtimes of 15, in whatever units the rest of the program reads them.
     */
    public SportDefinition() {
        this.sportId = 3;

        this.playersNumber = 10;
        this.goalkeepersNumber = 1;
        this.goalWidth = (float) 11.0;
        this.fieldRatio = "1:1.56";
        this.goalDistance = 0;
        this.numberPeriods = 2;
        this.numberOvertime = 2;
        this.durationPeriod = 45;
        this.durationOvertime = 15;
    }

    public int getSportId() {
        return sportId;
    }

    public void setSportId(int sportId) {
        this.sportId = sportId;
    }

    public int getPlayersNumber() {
        return playersNumber;
    }

    public void setPlayersNumber(int playersNumber) {
        this.playersNumber = playersNumber;
    }

    public int getGoalkeepersNumber() {
        return goalkeepersNumber;
    }

    public void setGoalkeepersNumber(int goalkeepersNumber) {
        this.goalkeepersNumber = goalkeepersNumber;
    }

    public float getGoalWidth() {
        return goalWidth;
    }

    public void setGoalWidth(float goalWidth) {
        this.goalWidth = goalWidth;
    }

    public String getFieldRatio() {
        return fieldRatio;
    }

    public void setFieldRatio(String fieldRatio) {
        this.fieldRatio = fieldRatio;
    }

    public float getGoalDistance() {
        return goalDistance;
    }

    public void setGoalDistance(float goalDistance) {
        this.goalDistance = goalDistance;
    }

    public int getNumberPeriods() {
        return numberPeriods;
    }

    public void setNumberPeriods(int numberPeriods) {
        this.numberPeriods = numberPeriods;
    }

    public int getNumberOvertime() {
        return numberOvertime;
    }

    public void setNumberOvertime(int numberOvertime) {
        this.numberOvertime = numberOvertime;
    }

    public int getDurationPeriod() {
        return durationPeriod;
    }

    public void setDurationPeriod(int durationPeriod) {
        this.durationPeriod = durationPeriod;
    }

    public int getDurationOvertime() {
        return durationOvertime;
    }

    public void setDurationOvertime(int durationOvertime) {
        this.durationOvertime = durationOvertime;
    }
}

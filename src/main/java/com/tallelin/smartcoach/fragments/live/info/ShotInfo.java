/*
 * Tallies shot outcomes for the two teams of a match. Each add method finds the side by team uid
 * and raises that side's outcome count and shot count together. The totals and effectiveness
 * figures are read from those counts.
 */
package com.tallelin.smartcoach.fragments.live.info;

import com.tallelin.smartcoach.datatypes.Team;

public class ShotInfo {

    TeamInfo homeTeam;
    TeamInfo awayTeam;

    public TeamInfo getHomeTeam() {
        return homeTeam;
    }

    public void setHomeTeam(TeamInfo homeTeam) {
        this.homeTeam = homeTeam;
    }

    public TeamInfo getAwayTeam() {
        return awayTeam;
    }

    public void setAwayTeam(TeamInfo awayTeam) {
        this.awayTeam = awayTeam;
    }

    public ShotInfo(Team home, Team away) {
        this.homeTeam =  new TeamInfo(home);
        this.awayTeam =  new TeamInfo(away);
    }

    /**
     * A team whose uid does not match the home team's counts as away, even if it is neither team;
     * the three methods below pick the side the same way.
     */
    public void addGoal(Team team){
        if(team.getUid().equals(homeTeam.getTeam().getUid())){
            homeTeam.addGoal();
        }else{
            awayTeam.addGoal();
        }
    }

    public void addSaved(Team team){
        if(team.getUid().equals(homeTeam.getTeam().getUid())){
            homeTeam.addSaved();
        }else{
            awayTeam.addSaved();
        }
    }

    public void addIntercepted(Team team){
        if(team.getUid().equals(homeTeam.getTeam().getUid())){
            homeTeam.addIntercepted();
        }else{
            awayTeam.addIntercepted();
        }
    }

    public void addMissed(Team team){
        if(team.getUid().equals(homeTeam.getTeam().getUid())){
            homeTeam.addMissed();
        }else{
            awayTeam.addMissed();
        }
    }

    public int getTotalGoals() {
        return homeTeam.getGoals() + awayTeam.getGoals();
    }

    public int getTotalSaved() {
        return homeTeam.getSaved() + awayTeam.getSaved();
    }

    public int getTotalIntercepted() {
        return homeTeam.getIntercepted() + awayTeam.getIntercepted();
    }

    public int getTotalMissed() {
        return homeTeam.getMissed()+awayTeam.getMissed();
    }

    /**
     * Returns goals as a truncated percentage of goals, saves, interceptions and misses: 3 goals,
     * 2 saved, 1 intercepted and 1 missed give 3 / 7 * 100 = 42.86, returned as 42. With no goals
     * it returns 0 without dividing, which also covers a team with no shots. The shots field is
     * not used.
     */
    private int getEffectiveness(TeamInfo team) {
        int result;
        if(team.getGoals()==0){
            result = 0;
        }else{
            float total = team.getGoals() + team.getSaved() + team.getIntercepted() + team.getMissed();
            float eff = ((float) team.getGoals()/total)*100;
            result = (int) eff;
        }
        return result;
    }

    public int getHomeTeamEffectiveness() {
        return getEffectiveness(homeTeam);
    }

    public int getAwayTeamEffectiveness() {
        return getEffectiveness(awayTeam);
    }

    /**
     * Counts for one team. shots equals the sum of the four outcome counts as long as only the add
     * methods change them, since each one raises shots by one along with its outcome.
     */
    public class TeamInfo{
        private Team team;
        private int shots;
        private int goals;
        private int saved;
        private int intercepted;
        private int missed;

        public TeamInfo(Team team) {
            this.team = team;
            this.missed = 0;
            this.intercepted = 0;
            this.saved = 0;
            this.goals = 0;
            this.shots = 0;
        }

        public Team getTeam() {
            return team;
        }

        public void setTeam(Team team) {
            this.team = team;
        }

        public int getShots() {
            return shots;
        }

        /**
         * Setting a count directly can break the match between shots and the outcome counts.
         */
        public void setShots(int shots) {
            this.shots = shots;
        }

        public int getGoals() {
            return goals;
        }

        public void setGoals(int goals) {
            this.goals = goals;
        }

        public int getSaved() {
            return saved;
        }

        public void setSaved(int saved) {
            this.saved = saved;
        }

        public int getIntercepted() {
            return intercepted;
        }

        public void setIntercepted(int intercepted) {
            this.intercepted = intercepted;
        }

        public int getMissed() {
            return missed;
        }

        public void setMissed(int missed) {
            this.missed = missed;
        }

        public void addGoal(){
            shots++;
            goals++;
        }

        public void addSaved(){
            shots++;
            saved++;
        }

        public void addIntercepted(){
            shots++;
            intercepted++;
        }

        public void addMissed(){
            shots++;
            missed++;
        }
    }
}

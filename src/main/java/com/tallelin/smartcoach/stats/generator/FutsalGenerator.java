/*
 * Turns a list of recorded futsal field actions into chart-ready statistic categories for either
 * one player or one team. generate builds each category as a StatsChunk. For each item in a
 * category it combines PredicateLibrary tests into a commons-collections predicate, selects the
 * matching actions and adds the count to the chunk's positive or negative tally. It also appends a
 * labelled, coloured StatsChunkData entry and keeps the matched actions on the chunk. The integer
 * constants are the action ids those tests look for. A chunk joins the result only when its total
 * is above zero, and categories are built in a fixed order: shot, penalty, direct free kick,
 * corner, throw in, ten meter, delivery, discipline, offense, defense.
 */
package com.tallelin.smartcoach.stats.generator;

import android.content.Context;
import android.graphics.Color;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.FieldAction;
import com.tallelin.smartcoach.datatypes.Player;
import com.tallelin.smartcoach.datatypes.StatsChunk;
import com.tallelin.smartcoach.datatypes.StatsChunkData;
import com.tallelin.smartcoach.datatypes.Team;

import java.util.ArrayList;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.PredicateUtils;

/**
 * Has no instance state: it holds only the id constants and the one static generate method, so no
 * object needs to be created to use it.
 */
public class FutsalGenerator {

    /**
     * Action ids compared by PredicateLibrary.ActionById. They are package-private static finals,
     * so any class in this package can read them by name.
     */
    static final int POSITION = 69;

    /**
     * Ids for shot-like attempts and their outcomes. An outcome is counted by requiring an action
     * to pass ActionById for both a kind id (SHOT, PENALTY, FREE_KICK_DIRECT, TEN_METERS) and an
     * outcome id (GOAL, DEFENDED, FAILED, INTERCEPTED), so generate tests these in pairs rather
     * than alone.
     */
    static final int SHOT = 45;
    static final int GOAL = 49;
    static final int DEFENDED = 52;
    static final int FAILED = 50;
    static final int INTERCEPTED = 51;
    static final int PENALTY = 53;
    static final int PENALTY_FAULT = 60;

    /**
     * Ids for passing, possession and side tags. OFFENSIVE and DEFENSIVE are combined with FOUL,
     * LOST_BALL, RECOVERED_BALL, INTERCEPTION, DISARM and ERROR in the offense and defense
     * categories, where the side id decides which item an action falls under.
     */
    static final int PASS = 48;
    static final int INTERCEPTION = 56;
    static final int DISCIPLINE = 63;
    static final int ASSIST = 65;
    static final int FREEKICKS = 67;
    static final int FREE_KICK = 66;
    static final int FREE_KICK_DIRECT = 70;
    static final int FAILED_PASS = 73;
    static final int TEN_METERS = 54;
    static final int LOST_BALL = 74;
    static final int RECOVERED_BALL = 75;
    static final int ONETOONE = 111;
    static final int OFFENSIVE = 47;
    static final int DEFENSIVE = 46;

    /**
     * Ids for restarts and a success outcome. SUCCESSFUL is also paired with ONETOONE. FAILED from
     * the shot group marks unsuccessful corners, throw-ins and one-to-ones.
     */
    static final int CORNER = 287;
    static final int BALL_REPOSITION = 290;
    static final int SET_PLAY = 289;
    static final int SUCCESSFUL = 288;

    /**
     * Ids for fouls, cards and defensive events. FOUL is reused under both OFFENSIVE and
     * DEFENSIVE, so the side id decides whether a foul is counted as an offensive foul, a
     * defensive foul or a suffered foul.
     */
    static final int FOUL = 58;
    static final int ERROR = 55;
    static final int DISCIPLINE_FOUL = 59;
    static final int RED_CARD = 61;
    static final int YELLOW_CARD = 62;
    static final int DOUBLE_YELLOW = 76;
    static final int AUTOGOAL = 105;
    static final int DISARM = 57;
    static final int SUFFERED_FOUL = 77;


    /**
     * Builds the categories one after another into a fresh list, reusing one predicate, one colour
     * and one selection variable for every item. In each item block the player form is assigned
     * when player is non-null, then the team form when team is non-null, so with both given the
     * team form is the one used. The Context supplies every label through getString. The actions
     * list is only read, never changed.
     */
    public static ArrayList<StatsChunk> generate(ArrayList<FieldAction> actions, Player player, Team team, Context c){
        // Result list in category order. A chunk is appended only after all its items are filled
        // and its total has been checked.
        ArrayList<StatsChunk> data = new ArrayList<>();
        // Scratch holder for the current item's matches; every select call below replaces it with
        // a new list.
        ArrayList<FieldAction> filteredActions =  new ArrayList<FieldAction>();
        // Starting predicate that rejects every action. Each item block overwrites it before
        // select runs.
        Predicate<FieldAction> predicate = new Predicate<FieldAction>() {
            @Override
            public boolean evaluate(FieldAction fieldAction) {
                return false;
            }
        };
        // Colour of the current item's entry, parsed from a hex string by Color.parseColor, which
        // throws IllegalArgumentException on a malformed string.
        int color;
        //SHOT
        StatsChunk sc = new StatsChunk();
        // Name and type are set first. The items below then fill the tallies, the datum list and
        // the action list in the order they are written, which is also the order of the chart
        // entries.
        sc.setName(c.getString(R.string.fs_cat_shot));
        // Type is a plain string. This method only uses "neutral", plus "negative" for discipline.
        sc.setType("neutral");

        // Player form of the goal item: the action must pass both ActionById tests, one for the
        // shot kind and one for the goal outcome.
        if(player!=null) {predicate = PredicateUtils.andPredicate(new PredicateLibrary.ActionById(SHOT), new PredicateLibrary.ActionById(GOAL)); }
        // Team form adds TeamP(team) as a third condition. allPredicate stops at the first test
        // that fails.
        if(team!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(SHOT), new PredicateLibrary.ActionById(GOAL), new PredicateLibrary.TeamP(team)); }
        // select walks actions once and keeps the matches in their original order.
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        // Goals feed the positive tally; saves, misses and interceptions below feed the negative
        // one. Example: 3 goals, 2 saves, 1 miss and 0 interceptions gives addPositive(3), then
        // addNegative(2), addNegative(1) and addNegative(0).
        sc.addPositive(filteredActions.size());
        color = Color.parseColor("#6aa84f");
        // Each item appends one entry even when its count is zero, so a shot chunk that passes the
        // total check always carries four entries.
        sc.getDatum().add(new StatsChunkData(c.getString(R.string.fs_goal), color, filteredActions.size()));
        // Matched actions build up on the chunk across its items. In the example above it ends
        // with 6 actions. An action accepted by two items of the same chunk is added twice.
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);

        // Saves: shot actions that also carry the DEFENDED outcome.
        if(player!=null) {predicate = PredicateUtils.andPredicate(new PredicateLibrary.ActionById(SHOT), new PredicateLibrary.ActionById(DEFENDED)); }
        if(team!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(SHOT), new PredicateLibrary.ActionById(DEFENDED), new PredicateLibrary.TeamP(team)); }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addNegative(filteredActions.size());
        color = Color.parseColor("#fa9a00");
        sc.getDatum().add(new StatsChunkData(c.getString(R.string.fs_save), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);

        // Misses: shot actions that also carry the FAILED outcome.
        if(player!=null) {predicate = PredicateUtils.andPredicate(new PredicateLibrary.ActionById(SHOT), new PredicateLibrary.ActionById(FAILED)); }
        if(team!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(SHOT), new PredicateLibrary.ActionById(FAILED), new PredicateLibrary.TeamP(team)); }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addNegative(filteredActions.size());
        color = Color.parseColor("#ed1a1a");
        sc.getDatum().add(new StatsChunkData( c.getString(R.string.fs_miss), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);

        // anyPredicate around a single predicate accepts exactly what that predicate accepts. The
        // player form here also requires StartingPlayer(player).
        if(player!=null) {predicate = PredicateUtils.anyPredicate( PredicateUtils.allPredicate( new PredicateLibrary.ActionById(SHOT), new PredicateLibrary.ActionById(INTERCEPTED), new PredicateLibrary.StartingPlayer(player)));}
        if(team!=null) {predicate = PredicateUtils.anyPredicate( PredicateUtils.allPredicate( new PredicateLibrary.ActionById(SHOT), new PredicateLibrary.ActionById(INTERCEPTED), new PredicateLibrary.TeamP(team))) ; }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addNegative(filteredActions.size());
        color = Color.parseColor("#0000ff");
        sc.getDatum().add(new StatsChunkData(c.getString(R.string.fs_inter), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);
        // computeTotal is called after the last add and before getTotal is read, so the check
        // below sees every item of the chunk.
        sc.computeTotal();

        // Chunks whose total is not above zero are dropped, so the result can be shorter than the
        // ten categories, or empty.
        if(sc.getTotal()>0)data.add(sc);

        //PENALTY
        sc = new StatsChunk();
        // Penalty follows the shot pattern with PENALTY as the kind id but has no interception
        // item, so it carries three entries.
        sc.setName(c.getString(R.string.fs_cat_penalty));
        sc.setType("neutral");
        // Goal, save and miss items pair PENALTY with GOAL, DEFENDED and FAILED. Only the goal
        // adds to the positive tally.
        if(player!=null) {predicate = PredicateUtils.andPredicate(new PredicateLibrary.ActionById(PENALTY), new PredicateLibrary.ActionById(GOAL)); }
        if(team!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(PENALTY), new PredicateLibrary.ActionById(GOAL), new PredicateLibrary.TeamP(team)); }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addPositive(filteredActions.size());
        color = Color.parseColor("#6aa84f");
        sc.getDatum().add(new StatsChunkData(c.getString(R.string.fs_goal), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);

        if(player!=null) {predicate = PredicateUtils.andPredicate(new PredicateLibrary.ActionById(PENALTY), new PredicateLibrary.ActionById(DEFENDED)); }
        if(team!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(PENALTY), new PredicateLibrary.ActionById(DEFENDED), new PredicateLibrary.TeamP(team)); }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addNegative(filteredActions.size());
        color = Color.parseColor("#fa9a00");
        sc.getDatum().add(new StatsChunkData(c.getString(R.string.fs_save), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);

        if(player!=null) {predicate = PredicateUtils.andPredicate( new PredicateLibrary.ActionById(PENALTY), new PredicateLibrary.ActionById(FAILED)); }
        if(team!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(PENALTY), new PredicateLibrary.ActionById(FAILED), new PredicateLibrary.TeamP(team)); }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addNegative(filteredActions.size());
        color = Color.parseColor("#ed1a1a");
        sc.getDatum().add(new StatsChunkData(c.getString(R.string.fs_miss), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);

        sc.computeTotal();
        if(sc.getTotal()>0)data.add(sc);

        //DIRECT FREE KICK
        sc = new StatsChunk();
        // Direct free kick repeats the four shot items with FREE_KICK_DIRECT as the kind.
        sc.setName(c.getString(R.string.fs_cat_dir_fk));
        sc.setType("neutral");
        // With two arguments, allPredicate accepts the same actions as andPredicate, so this
        // player form matches like the andPredicate ones in the other categories.
        if(player!=null) {predicate = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(FREE_KICK_DIRECT), new PredicateLibrary.ActionById(GOAL)); }
        if(team!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(FREE_KICK_DIRECT), new PredicateLibrary.ActionById(GOAL), new PredicateLibrary.TeamP(team)); }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addPositive(filteredActions.size());
        color = Color.parseColor("#6aa84f");
        sc.getDatum().add(new StatsChunkData(c.getString(R.string.fs_goal), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);

        // Saved direct free kicks count against the tally, like saved shots.
        if(player!=null) {predicate = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(FREE_KICK_DIRECT), new PredicateLibrary.ActionById(DEFENDED)); }
        if(team!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(FREE_KICK_DIRECT), new PredicateLibrary.ActionById(DEFENDED), new PredicateLibrary.TeamP(team)); }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addNegative(filteredActions.size());
        color = Color.parseColor("#fa9a00");
        sc.getDatum().add(new StatsChunkData(c.getString(R.string.fs_save), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);

        // Missed direct free kicks: FREE_KICK_DIRECT together with FAILED.
        if(player!=null) {predicate = PredicateUtils.andPredicate( new PredicateLibrary.ActionById(FREE_KICK_DIRECT), new PredicateLibrary.ActionById(FAILED)); }
        if(team!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(FREE_KICK_DIRECT), new PredicateLibrary.ActionById(FAILED), new PredicateLibrary.TeamP(team)); }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addNegative(filteredActions.size());
        color = Color.parseColor("#ed1a1a");
        sc.getDatum().add(new StatsChunkData(c.getString(R.string.fs_miss), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);

        // Intercepted direct free kicks: in the player form, only those whose starting player is
        // the given player.
        if(player!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(FREE_KICK_DIRECT), new PredicateLibrary.ActionById(INTERCEPTED), new PredicateLibrary.StartingPlayer(player)); }
        if(team!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(FREE_KICK_DIRECT), new PredicateLibrary.ActionById(INTERCEPTED), new PredicateLibrary.TeamP(team)); }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addNegative(filteredActions.size());
        color = Color.parseColor("#0000ff");
        sc.getDatum().add(new StatsChunkData(c.getString(R.string.fs_inter), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);
        sc.computeTotal();
        if(sc.getTotal()>0)data.add(sc);

        //CORNER
        sc = new StatsChunk();
        // Corner items all filter on StartingPlayer in the player form, so only corners started by
        // that player count. The outcome ids are SUCCESSFUL, FAILED and INTERCEPTED.
        sc.setName(c.getString(R.string.fs_cat_corner));
        sc.setType("neutral");
        // A successful corner is this chunk's only positive item; unsuccessful and intercepted
        // ones are negative.
        if(player!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(CORNER), new PredicateLibrary.ActionById(SUCCESSFUL), new PredicateLibrary.StartingPlayer(player)); }
        if(team!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(CORNER), new PredicateLibrary.ActionById(SUCCESSFUL), new PredicateLibrary.TeamP(team)); }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addPositive(filteredActions.size());
        color = Color.parseColor("#000000");
        sc.getDatum().add( new StatsChunkData(c.getString(R.string.fs_success), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);

        // Unsuccessful corners reuse the FAILED outcome id from the shot group.
        if(player!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(CORNER), new PredicateLibrary.ActionById(FAILED), new PredicateLibrary.StartingPlayer(player)); }
        if(team!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(CORNER), new PredicateLibrary.ActionById(FAILED), new PredicateLibrary.TeamP(team)); }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addNegative(filteredActions.size());
        color = Color.parseColor("#000000");
        sc.getDatum().add(new StatsChunkData(c.getString(R.string.fs_unsuccess), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);

        // Intercepted corners count here and are also matched by the offense and defense
        // interception items further down.
        if(player!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(CORNER), new PredicateLibrary.ActionById(INTERCEPTED), new PredicateLibrary.StartingPlayer(player)); }
        if(team!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(CORNER), new PredicateLibrary.ActionById(INTERCEPTED), new PredicateLibrary.TeamP(team)); }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addNegative(filteredActions.size());
        color = Color.parseColor("#000000");
        sc.getDatum().add(new StatsChunkData(c.getString(R.string.fs_inter), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);
        sc.computeTotal();
        if(sc.getTotal()>0)data.add(sc);


        //THROW IN
        sc = new StatsChunk();
        // Throw-in uses BALL_REPOSITION as the kind id with the same three outcomes as corners.
        // Only its interception entry gets a separate colour.
        sc.setName(c.getString(R.string.fs_cat_throw_in));
        sc.setType("neutral");
        // A successful throw-in is the positive item; its player form requires the given player as
        // starting player.
        if(player!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(BALL_REPOSITION), new PredicateLibrary.ActionById(SUCCESSFUL), new PredicateLibrary.StartingPlayer(player)); }
        if(team!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(BALL_REPOSITION), new PredicateLibrary.ActionById(SUCCESSFUL), new PredicateLibrary.TeamP(team)); }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addPositive(filteredActions.size());
        color = Color.parseColor("#000000");
        sc.getDatum().add( new StatsChunkData(c.getString(R.string.fs_success), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);

        if(player!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(BALL_REPOSITION), new PredicateLibrary.ActionById(FAILED), new PredicateLibrary.StartingPlayer(player)); }
        if(team!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(BALL_REPOSITION), new PredicateLibrary.ActionById(FAILED), new PredicateLibrary.TeamP(team)); }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addNegative(filteredActions.size());
        color = Color.parseColor("#000000");
        sc.getDatum().add(new StatsChunkData(c.getString(R.string.fs_unsuccess), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);

        // Intercepted throw-ins, which the offense and defense interception items also pick up.
        if(player!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(BALL_REPOSITION), new PredicateLibrary.ActionById(INTERCEPTED), new PredicateLibrary.StartingPlayer(player)); }
        if(team!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(BALL_REPOSITION), new PredicateLibrary.ActionById(INTERCEPTED), new PredicateLibrary.TeamP(team)); }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addNegative(filteredActions.size());
        color = Color.parseColor("#0000ff");
        sc.getDatum().add(new StatsChunkData(c.getString(R.string.fs_inter), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);
        sc.computeTotal();
        if(sc.getTotal()>0)data.add(sc);

        //TEN METER
        sc = new StatsChunk();
        // Ten meter uses the same goal, save and miss items as penalty, keyed on TEN_METERS, with
        // no interception item.
        sc.setName(c.getString(R.string.fs_cat_ten_meter));
        sc.setType("neutral");
        // Goals from ten meters are the only positive item of this chunk.
        if(player!=null) {predicate = PredicateUtils.andPredicate( new PredicateLibrary.ActionById(TEN_METERS), new PredicateLibrary.ActionById(GOAL)); }
        if(team!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(TEN_METERS), new PredicateLibrary.ActionById(GOAL), new PredicateLibrary.TeamP(team)); }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addPositive(filteredActions.size());
        color = Color.parseColor("#6aa84f");
        sc.getDatum().add(new StatsChunkData(c.getString(R.string.fs_goal), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);

        if(player!=null) {predicate = PredicateUtils.andPredicate( new PredicateLibrary.ActionById(TEN_METERS), new PredicateLibrary.ActionById(DEFENDED)); }
        if(team!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(TEN_METERS), new PredicateLibrary.ActionById(DEFENDED), new PredicateLibrary.TeamP(team)); }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addNegative(filteredActions.size());
        color = Color.parseColor("#fa9a00");
        sc.getDatum().add(new StatsChunkData(c.getString(R.string.fs_save), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);

        if(player!=null) {predicate = PredicateUtils.andPredicate( new PredicateLibrary.ActionById(TEN_METERS), new PredicateLibrary.ActionById(FAILED)); }
        if(team!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(TEN_METERS), new PredicateLibrary.ActionById(FAILED), new PredicateLibrary.TeamP(team)); }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addNegative(filteredActions.size());
        color = Color.parseColor("#ed1a1a");
        sc.getDatum().add(new StatsChunkData( c.getString(R.string.fs_miss), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);
        sc.computeTotal();
        if(sc.getTotal()>0)data.add(sc);

        //DELIVERY
        sc = new StatsChunk();
        // Delivery counts kinds rather than kind-outcome pairs: PASS and FAILED_PASS are separate
        // ids, each tested together with the starting player or the team.
        sc.setName(c.getString(R.string.fs_cat_pass));
        sc.setType("neutral");
        // Every PASS action counts as a successful delivery.
        if(player!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(PASS), new PredicateLibrary.StartingPlayer(player)); }
        if(team!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(PASS), new PredicateLibrary.TeamP(team)); }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addPositive(filteredActions.size());
        color = Color.parseColor("#000000");
        sc.getDatum().add(new StatsChunkData(c.getString(R.string.fs_success), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);

        // FAILED_PASS actions form the unsuccessful item and the only negative count of this
        // chunk.
        if(player!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(FAILED_PASS), new PredicateLibrary.StartingPlayer(player)); }
        if(team!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(FAILED_PASS), new PredicateLibrary.TeamP(team)); }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addNegative(filteredActions.size());
        color = Color.parseColor("#000000");
        sc.getDatum().add(new StatsChunkData( c.getString(R.string.fs_unsuccess), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);

        // Assists add to the positive tally. Example: 10 passes, 4 failed passes and 2 assists
        // give positives of 10 and 2, a negative of 4, and three datum entries.
        if(player!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(ASSIST), new PredicateLibrary.StartingPlayer(player)); }
        if(team!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(ASSIST), new PredicateLibrary.TeamP(team)); }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addPositive(filteredActions.size());
        color = Color.parseColor("#0000ff");
        sc.getDatum().add(new StatsChunkData( c.getString(R.string.fs_assist), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);
        sc.computeTotal();
        if(sc.getTotal()>0)data.add(sc);

        //DISCIPLINE
        sc = new StatsChunk();
        // Discipline is the one category typed "negative"; both of its items add to the negative
        // tally.
        sc.setName(c.getString(R.string.fs_cat_discipline));
        sc.setType("negative");
        // The player case matches the cards that player started.
        if(player!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(YELLOW_CARD), new PredicateLibrary.StartingPlayer(player));}
        // Team form counts every yellow card that TeamP accepts.
        if(team!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(YELLOW_CARD), new PredicateLibrary.TeamP(team)); }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addNegative(filteredActions.size());
        color = Color.parseColor("#d5d500");
        sc.getDatum().add(new StatsChunkData(c.getString(R.string.fs_yellow_card), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);

        // Red cards are matched the same way as yellow cards, by starting player or by team.
        if(player!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(RED_CARD), new PredicateLibrary.StartingPlayer(player));}
        if(team!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(RED_CARD), new PredicateLibrary.TeamP(team)); }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addNegative(filteredActions.size());
        color = Color.parseColor("#ff0000");
        sc.getDatum().add( new StatsChunkData(c.getString(R.string.fs_red_card), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);
        // Total check as in the other categories; a subject with no cards gets no discipline
        // chunk.
        sc.computeTotal();
        if(sc.getTotal()>0)data.add(sc);

        //OFFENSE
        sc = new StatsChunk();
        // Offense items use two kinds of match. Some take actions whose starting player is the
        // subject. Others take actions of the opposite side tag whose ending player is the
        // subject; in the team form these become actions that TeamP rejects.
        sc.setName(c.getString(R.string.fs_cat_offense));
        sc.setType("neutral");
        //suffered foul
        predicate = PredicateUtils.orPredicate(PredicateUtils.allPredicate(new PredicateLibrary.PlayerNotNull(player), new PredicateLibrary.ActionById(DEFENSIVE), new PredicateLibrary.ActionById(FOUL), new PredicateLibrary.EndingPlayer(player)), PredicateUtils.allPredicate(new PredicateLibrary.TeamNotNull(team), new PredicateLibrary.ActionById(DEFENSIVE), new PredicateLibrary.ActionById(FOUL), PredicateUtils.notPredicate(new PredicateLibrary.TeamP(team))));
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        // Suffered fouls are the first positive item of the offense chunk.
        sc.addPositive(filteredActions.size());
        color = Color.parseColor("#fa9a00");
        sc.getDatum().add(new StatsChunkData( c.getString(R.string.fs_suffered_foul), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);
        //lost ball
        if(player!=null) {predicate = PredicateUtils.anyPredicate( PredicateUtils.allPredicate( new PredicateLibrary.ActionById(DEFENSIVE), new PredicateLibrary.ActionById(RECOVERED_BALL), new PredicateLibrary.EndingPlayer(player)), PredicateUtils.allPredicate( new PredicateLibrary.ActionById(OFFENSIVE), new PredicateLibrary.ActionById(LOST_BALL), new PredicateLibrary.StartingPlayer(player)));
        }
        // Lost ball counts two ways. One is a DEFENSIVE RECOVERED_BALL ending on the player, or in
        // the team form rejected by TeamP. The other is an OFFENSIVE LOST_BALL started by the
        // player, or in the team form accepted by TeamP. An action matching both branches is still
        // selected once.
        if(team!=null) {predicate = PredicateUtils.anyPredicate( PredicateUtils.allPredicate( new PredicateLibrary.ActionById(DEFENSIVE), new PredicateLibrary.ActionById(RECOVERED_BALL), PredicateUtils.notPredicate(new PredicateLibrary.TeamP(team))), PredicateUtils.allPredicate( new PredicateLibrary.ActionById(OFFENSIVE), new PredicateLibrary.ActionById(LOST_BALL), new PredicateLibrary.TeamP(team))) ; }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addNegative(filteredActions.size());
        color = Color.parseColor("#fa9a00");
        sc.getDatum().add(new StatsChunkData( c.getString(R.string.fs_lost_ball), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);
        //offensive foul
        if(player!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(OFFENSIVE), new PredicateLibrary.ActionById(FOUL), new PredicateLibrary.StartingPlayer(player)); }
        if(team!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(OFFENSIVE), new PredicateLibrary.ActionById(FOUL), new PredicateLibrary.TeamP(team)); }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addNegative(filteredActions.size());
        color = Color.parseColor("#000000");
        sc.getDatum().add(new StatsChunkData( c.getString(R.string.fs_offensive_foul), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);
        //ERROR
        if(player!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(OFFENSIVE), new PredicateLibrary.ActionById(ERROR), new PredicateLibrary.EndingPlayer(player)); }
        if(team!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(OFFENSIVE), new PredicateLibrary.ActionById(ERROR), PredicateUtils.notPredicate(new PredicateLibrary.TeamP(team)));  }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addNegative(filteredActions.size());
        color = Color.parseColor("#ff0000");
        sc.getDatum().add(new StatsChunkData(c.getString(R.string.fs_error), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);
        //1vs1
        if(player!=null) {predicate = PredicateUtils.anyPredicate (PredicateUtils.allPredicate (new PredicateLibrary.ActionById(ONETOONE), new PredicateLibrary.ActionById(SUCCESSFUL), new PredicateLibrary.StartingPlayer(player)));  }
        if(team!=null) {predicate = PredicateUtils.anyPredicate (PredicateUtils.allPredicate (new PredicateLibrary.ActionById(ONETOONE), new PredicateLibrary.ActionById(SUCCESSFUL), new PredicateLibrary.TeamP(team))); }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addPositive(filteredActions.size());
        color = Color.parseColor("#00ff00");
        sc.getDatum().add(new StatsChunkData(c.getString(R.string.fs_one_to_one_success), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);

        // Failed one-to-ones started by the subject; the defense chunk counts the same action for
        // its ending player as a success.
        if(player!=null) {predicate = PredicateUtils.anyPredicate (PredicateUtils.allPredicate (new PredicateLibrary.ActionById(ONETOONE), new PredicateLibrary.ActionById(FAILED), new PredicateLibrary.StartingPlayer(player)));  }
        if(team!=null) {predicate = PredicateUtils.anyPredicate (PredicateUtils.allPredicate (new PredicateLibrary.ActionById(ONETOONE), new PredicateLibrary.ActionById(FAILED), new PredicateLibrary.TeamP(team))); }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addNegative(filteredActions.size());
        color = Color.parseColor("#ff0000");
        sc.getDatum().add(new StatsChunkData(c.getString(R.string.fs_one_to_one_failed), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);
        //disarm
        if(player!=null) {predicate = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(DEFENSIVE), new PredicateLibrary.ActionById(DISARM), new PredicateLibrary.EndingPlayer(player)); }
        if(team!=null) {predicate = PredicateUtils.allPredicate ( new PredicateLibrary.ActionById(DEFENSIVE), new PredicateLibrary.ActionById(DISARM), PredicateUtils.notPredicate(new PredicateLibrary.TeamP(team)));  }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addNegative(filteredActions.size());
        color = Color.parseColor("#ff0000");
        sc.getDatum().add( new StatsChunkData(c.getString(R.string.fs_disarm), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);

        //interception
        if(player!=null) {predicate = PredicateUtils.orPredicate(PredicateUtils.allPredicate( new PredicateLibrary.ActionById(DEFENSIVE), new PredicateLibrary.ActionById(INTERCEPTION), new PredicateLibrary.EndingPlayer(player)), PredicateUtils.andPredicate( new PredicateLibrary.StartingPlayer(player), PredicateUtils.anyPredicate ( PredicateUtils.allPredicate ( new PredicateLibrary.ActionById(SHOT), new PredicateLibrary.ActionById(INTERCEPTED)), PredicateUtils.allPredicate ( new PredicateLibrary.ActionById(CORNER), new PredicateLibrary.ActionById(INTERCEPTED)), PredicateUtils.allPredicate ( new PredicateLibrary.ActionById(FREE_KICK_DIRECT), new PredicateLibrary.ActionById(INTERCEPTED)), PredicateUtils.allPredicate ( new PredicateLibrary.ActionById(BALL_REPOSITION), new PredicateLibrary.ActionById(INTERCEPTED))))); }
        // Team form replaces the player tests with TeamP: a DEFENSIVE INTERCEPTION must be
        // rejected by TeamP, while an intercepted shot or restart must be accepted by it.
        if(team!=null) {predicate = PredicateUtils.orPredicate(PredicateUtils.allPredicate( new PredicateLibrary.ActionById(DEFENSIVE), new PredicateLibrary.ActionById(INTERCEPTION), PredicateUtils.notPredicate(new PredicateLibrary.TeamP(team))), PredicateUtils.andPredicate( new PredicateLibrary.TeamP(team), PredicateUtils.anyPredicate ( PredicateUtils.allPredicate ( new PredicateLibrary.ActionById(SHOT), new PredicateLibrary.ActionById(INTERCEPTED)), PredicateUtils.allPredicate ( new PredicateLibrary.ActionById(CORNER), new PredicateLibrary.ActionById(INTERCEPTED)), PredicateUtils.allPredicate ( new PredicateLibrary.ActionById(FREE_KICK_DIRECT), new PredicateLibrary.ActionById(INTERCEPTED)), PredicateUtils.allPredicate ( new PredicateLibrary.ActionById(BALL_REPOSITION), new PredicateLibrary.ActionById(INTERCEPTED))))); }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        // Interceptions suffered add to the negative count.
        sc.addNegative(filteredActions.size());
        color = Color.parseColor("#ff0000");
        sc.getDatum().add(new StatsChunkData(c.getString(R.string.fs_inter), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);

        // Computed after the interception item, the last add of the offense chunk.
        sc.computeTotal();
        if(sc.getTotal()>0)data.add(sc);


        //DEFENSE
        sc = new StatsChunk();
        // Defense mirrors offense: most items swap StartingPlayer and EndingPlayer, or TeamP and
        // its negation, relative to the matching offense item. A single recorded action can
        // therefore count toward one subject's offense and another's defense.
        sc.setName(c.getString(R.string.fs_cat_defense));
        sc.setType("neutral");
        //interception
        if(player!=null) {predicate = PredicateUtils.orPredicate(PredicateUtils.allPredicate( new PredicateLibrary.ActionById(DEFENSIVE), new PredicateLibrary.ActionById(INTERCEPTION), new PredicateLibrary.StartingPlayer(player)), PredicateUtils.andPredicate( new PredicateLibrary.EndingPlayer(player), PredicateUtils.anyPredicate ( PredicateUtils.allPredicate ( new PredicateLibrary.ActionById(SHOT), new PredicateLibrary.ActionById(INTERCEPTED)), PredicateUtils.allPredicate ( new PredicateLibrary.ActionById(CORNER), new PredicateLibrary.ActionById(INTERCEPTED)), PredicateUtils.allPredicate ( new PredicateLibrary.ActionById(FREE_KICK_DIRECT), new PredicateLibrary.ActionById(INTERCEPTED)), PredicateUtils.allPredicate ( new PredicateLibrary.ActionById(BALL_REPOSITION), new PredicateLibrary.ActionById(INTERCEPTED))))); }
        // Team form: the DEFENSIVE INTERCEPTION must be accepted by TeamP, and the intercepted
        // shot or restart rejected by it.
        if(team!=null) {predicate = PredicateUtils.orPredicate(PredicateUtils.allPredicate( new PredicateLibrary.ActionById(DEFENSIVE), new PredicateLibrary.ActionById(INTERCEPTION),new PredicateLibrary.TeamP(team)), PredicateUtils.andPredicate( PredicateUtils.notPredicate (new PredicateLibrary.TeamP(team)), PredicateUtils.anyPredicate ( PredicateUtils.allPredicate ( new PredicateLibrary.ActionById(SHOT), new PredicateLibrary.ActionById(INTERCEPTED)), PredicateUtils.allPredicate ( new PredicateLibrary.ActionById(CORNER), new PredicateLibrary.ActionById(INTERCEPTED)), PredicateUtils.allPredicate ( new PredicateLibrary.ActionById(FREE_KICK_DIRECT), new PredicateLibrary.ActionById(INTERCEPTED)), PredicateUtils.allPredicate ( new PredicateLibrary.ActionById(BALL_REPOSITION), new PredicateLibrary.ActionById(INTERCEPTED))))); }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        // Interceptions are positive here, while the offense chunk counts the mirrored match as
        // negative.
        sc.addPositive(filteredActions.size());
        color = Color.parseColor("#000000");
        sc.getDatum().add(new StatsChunkData(c.getString(R.string.fs_inter), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);

        //suffered foul
        predicate = PredicateUtils.orPredicate(PredicateUtils.allPredicate(new PredicateLibrary.PlayerNotNull(player), new PredicateLibrary.ActionById(OFFENSIVE), new PredicateLibrary.ActionById(FOUL), new PredicateLibrary.EndingPlayer(player)), PredicateUtils.allPredicate(new PredicateLibrary.TeamNotNull(team), new PredicateLibrary.ActionById(OFFENSIVE), new PredicateLibrary.ActionById(FOUL), PredicateUtils.notPredicate(new PredicateLibrary.TeamP(team))));
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addPositive(filteredActions.size());
        color = Color.parseColor("#fa9a00");
        sc.getDatum().add(new StatsChunkData( c.getString(R.string.fs_suffered_foul), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);
        //recovered
        if(player!=null) {predicate = PredicateUtils.anyPredicate( PredicateUtils.allPredicate( new PredicateLibrary.ActionById(DEFENSIVE), new PredicateLibrary.ActionById(RECOVERED_BALL), new PredicateLibrary.StartingPlayer(player)), PredicateUtils.allPredicate( new PredicateLibrary.ActionById(OFFENSIVE), new PredicateLibrary.ActionById(LOST_BALL), new PredicateLibrary.EndingPlayer(player)));
        }
        // Recoveries: a DEFENSIVE RECOVERED_BALL started by the player, or an OFFENSIVE LOST_BALL
        // ending on the player. The team form uses TeamP for the first and its negation for the
        // second.
        if(team!=null) {predicate = PredicateUtils.anyPredicate( PredicateUtils.allPredicate( new PredicateLibrary.ActionById(DEFENSIVE), new PredicateLibrary.ActionById(RECOVERED_BALL), new PredicateLibrary.TeamP(team)), PredicateUtils.allPredicate( new PredicateLibrary.ActionById(OFFENSIVE), new PredicateLibrary.ActionById(LOST_BALL), PredicateUtils.notPredicate(new PredicateLibrary.TeamP(team)))) ; }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        // Recoveries add to the positive tally, the reverse of the lost-ball item in offense.
        sc.addPositive(filteredActions.size());
        color = Color.parseColor("#000000");
        sc.getDatum().add(new StatsChunkData( c.getString(R.string.fs_recovery), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);
        //disarm
        if(player!=null) {predicate = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(DEFENSIVE), new PredicateLibrary.ActionById(DISARM), new PredicateLibrary.StartingPlayer(player)); }
        if(team!=null) {predicate = PredicateUtils.allPredicate ( new PredicateLibrary.ActionById(DEFENSIVE), new PredicateLibrary.ActionById(DISARM), new PredicateLibrary.TeamP(team));  }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addPositive(filteredActions.size());
        color = Color.parseColor("#00FF00");
        sc.getDatum().add( new StatsChunkData(c.getString(R.string.fs_disarm), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);
        //own goal
        if(player!=null) {predicate = new PredicateLibrary.ActionById(AUTOGOAL); }
        // Own goals count as negatives; the team form keeps AUTOGOAL actions that TeamP accepts.
        if(team!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(AUTOGOAL), new PredicateLibrary.TeamP(team)); }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addNegative(filteredActions.size());
        color = Color.parseColor("#000000");
        sc.getDatum().add(new StatsChunkData( c.getString(R.string.fs_own_goal), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);
        //foul
        if(player!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(DEFENSIVE), new PredicateLibrary.ActionById(FOUL), new PredicateLibrary.StartingPlayer(player)); }
        if(team!=null) {predicate = PredicateUtils.allPredicate( new PredicateLibrary.ActionById(DEFENSIVE), new PredicateLibrary.ActionById(FOUL), new PredicateLibrary.TeamP(team)); }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addNegative(filteredActions.size());
        color = Color.parseColor("#000000");
        sc.getDatum().add(new StatsChunkData(c.getString(R.string.fs_defensive_foul), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);
        //1vs1
        if(player!=null) {predicate = PredicateUtils.anyPredicate (PredicateUtils.allPredicate (new PredicateLibrary.ActionById(ONETOONE), new PredicateLibrary.ActionById(FAILED), new PredicateLibrary.EndingPlayer(player)));  }
        if(team!=null) {predicate = PredicateUtils.anyPredicate (PredicateUtils.allPredicate (new PredicateLibrary.ActionById(ONETOONE), new PredicateLibrary.ActionById(FAILED), PredicateUtils.notPredicate(new PredicateLibrary.TeamP(team)))); }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addPositive(filteredActions.size());
        color = Color.parseColor("#00ff00");
        sc.getDatum().add(new StatsChunkData(c.getString(R.string.fs_one_to_one_success), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);

        if(player!=null) {predicate = PredicateUtils.anyPredicate (PredicateUtils.allPredicate (new PredicateLibrary.ActionById(ONETOONE), new PredicateLibrary.ActionById(SUCCESSFUL), new PredicateLibrary.EndingPlayer(player)));  }
        // Team form takes successful one-to-ones that TeamP rejects, counted against this team's
        // defense.
        if(team!=null) {predicate = PredicateUtils.anyPredicate (PredicateUtils.allPredicate (new PredicateLibrary.ActionById(ONETOONE), new PredicateLibrary.ActionById(SUCCESSFUL), PredicateUtils.notPredicate(new PredicateLibrary.TeamP(team)))); }
        filteredActions = (ArrayList<FieldAction>)CollectionUtils.select(actions, predicate);
        sc.addNegative(filteredActions.size());
        color = Color.parseColor("#ff0000");
        sc.getDatum().add(new StatsChunkData(c.getString(R.string.fs_one_to_one_failed), color, filteredActions.size()));
        CollectionUtils.addAll(sc.getFilteredActions(), filteredActions);

        // Final total check, after the last one-to-one item, for the defense chunk.
        sc.computeTotal();
        if(sc.getTotal()>0)data.add(sc);


        // The list holds only the chunks whose getTotal was above zero, in the order the
        // categories were built.
        return data;
    }
}

/*
 * Builds hockey statistics from a list of recorded field actions, for one player or for one team.
 * generate walks nine categories in a fixed order: shot, penalty, direct kick, indirect kick,
 * pass, fast break, discipline, defense and offense. For each outcome in a category, it composes a
 * commons-collections predicate from PredicateLibrary filters and selects the matching actions. It
 * then records the count as a positive or negative, as a labelled, coloured StatsChunkData entry,
 * and as filtered actions on that category's StatsChunk. One predicate variable and one selection
 * variable are reused from block to block, so the predicate used at each select is whichever
 * assignment ran last. A category whose computed total is not above zero is left out of the
 * returned list.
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
 * Holds only static members: numeric action ids and the single generate entry point. No instance
 * state is kept, so a result depends only on the arguments passed to generate.
 */
public class HockeyGenerator {

    /**
     * Numeric ids handed to PredicateLibrary.ActionById. Most outcome blocks below require two ids
     * on one action, joined with AND. The first id stays the same across a chunk (SHOOT, PENALTY,
     * DIRECT_KICK, FREEKICK, FAST_BREAK, ATTACK, DEFENSE), and the second picks the outcome (GOAL,
     * SAVED, MISSED, INTERCEPTED, FOUL, DISARM, LOST_BALL, INTERCEPTION).
     */
    static final int SHOOT = 166;

    static final int GOAL = 167;
    static final int INTERCEPTED = 168;
    static final int SAVED = 169;
    static final int MISSED = 170;

    static final int PASS = 171;
    static final int ASSISTANCE = 172;

    static final int DISCIPLINE = 173;
    static final int BLUE_CARD = 175;
    static final int RED_CARD = 186;

    static final int ATTACK = 177;
    static final int LOST_BALL = 178;
    static final int WRONG_PASS = 179;
    static final int FOUL = 180;
    static final int DEFENSE = 181;
    static final int INTERCEPTION = 182;

    static final int AUTOGOAL = 183;
    static final int PENALTY = 184;
    static final int FREEKICK = 185;

    static final int DIRECT_KICK = 195;

    static final int TEAM_FOUL = 197;

    static final int DISARM = 198;

    static final int BEATEN = 193;

    static final int DRIBBLE = 194;

    static final int FAST_BREAK = 196;

    static final int MOVEMENT = 199;

    /**
     * Returns the chunks whose totals are above zero. A non-null player selects the player filters
     * and a non-null team selects the team filters. When both are non-null, each if(team != null)
     * block runs after the player block and overwrites its predicate, so the team view wins. The
     * two suffered-foul blocks are the exception: each builds one predicate from both arguments.
     * context is used only to resolve the string resources for chunk and outcome names.
     */
    public static ArrayList<StatsChunk> generate(ArrayList<FieldAction> actions, Player player, Team team, Context context){
        // Chunks are appended in the fixed category order of the code below. The data decides only
        // which chunks appear, never their relative order.
        ArrayList<StatsChunk> chunks = new ArrayList<>();
        ArrayList<FieldAction> selection = new ArrayList<>();

        // Starting predicate that rejects every action. When neither player nor team is given,
        // every block before the defense suffered-foul block keeps this predicate and selects
        // nothing.
        Predicate<FieldAction> predicate = new Predicate<FieldAction>() {
            @Override
            public boolean evaluate(FieldAction action) {
                return false;
            }
        };

        // color and name are scratch values, reassigned for each outcome just before its
        // StatsChunkData is built. Nothing carries over from one outcome to the next.
        StatsChunk shot = new StatsChunk();
        int color;
        String name;
        // The chunk name comes from a string resource. setType receives the string "neutral" here,
        // as it does for every chunk except discipline.
        shot.setName(context.getString(R.string.hos_cat_shot));
        shot.setType("neutral");


        /*shots > goal */
        if(player != null) {
            predicate = PredicateUtils.andPredicate(
                    new PredicateLibrary.ActionById(SHOOT),
                    new PredicateLibrary.ActionById(GOAL));
        }

        // Runs after the player block, so a team given together with a player replaces the player
        // predicate. TeamP adds the team restriction on top of the two action ids.
        if(team != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(SHOOT),
                    new PredicateLibrary.ActionById(GOAL),
                    new PredicateLibrary.TeamP(team));
        }

        // CollectionUtils.select returns a new collection holding the matching actions in input
        // order. The cast relies on that collection being an ArrayList; any other runtime type
        // would throw ClassCastException here and at every later select.
        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);

        // Goals from shots are the only positive outcome of this chunk. Saved, missed and
        // intercepted shots below all go to addNegative.
        shot.addPositive(selection.size());

        name = context.getString(R.string.hos_goal);
        color = Color.parseColor("#6aa84f");
        // Each outcome adds one datum whether or not its count is zero. A shot chunk therefore
        // always carries four entries, in the order goal, save, miss, intercepted.
        shot.getDatum().add(new StatsChunkData(name, color, selection.size()));
        // The matched actions are appended to the chunk's filtered list. After the four outcomes,
        // that list holds every action selected for the chunk.
        CollectionUtils.addAll(shot.getFilteredActions(), selection);

        /*shots > save */
        if(player != null) {
            predicate = PredicateUtils.andPredicate(
                    new PredicateLibrary.ActionById(SHOOT),
                    new PredicateLibrary.ActionById(SAVED));
        }

        if(team != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(SHOOT),
                    new PredicateLibrary.ActionById(SAVED),
                    new PredicateLibrary.TeamP(team));
        }

        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);
        // Example: the selected side has 3 goals, 2 saves, 1 miss and 4 intercepted shots, with no
        // action matching two outcomes. The chunk gets addPositive(3), then addNegative(2),
        // addNegative(1) and addNegative(4), four data entries of 3, 2, 1 and 4, and ten filtered
        // actions.
        shot.addNegative(selection.size());

        name = context.getString(R.string.hos_save);
        color = Color.parseColor("#fa9a00");

        shot.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(shot.getFilteredActions(), selection);

        /*shot > missed */
        if(player != null) {
            predicate = PredicateUtils.andPredicate(
                    new PredicateLibrary.ActionById(SHOOT),
                    new PredicateLibrary.ActionById(MISSED));
        }

        if(team != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(SHOOT),
                    new PredicateLibrary.ActionById(MISSED),
                    new PredicateLibrary.TeamP(team));
        }

        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);
        shot.addNegative(selection.size());

        name = context.getString(R.string.hos_miss);
        color = Color.parseColor("#ed1a1a");

        shot.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(shot.getFilteredActions(), selection);

        /* shot > intercepted */
        if(player != null) {
            // anyPredicate over a single predicate matches exactly what the inner allPredicate
            // matches. The shooter is matched with StartingPlayer, the same filter the pass, card
            // and foul blocks use for the acting player.
            predicate = PredicateUtils.anyPredicate(
                    PredicateUtils.allPredicate(
                            new PredicateLibrary.ActionById(SHOOT),
                            new PredicateLibrary.ActionById(INTERCEPTED),
                            new PredicateLibrary.StartingPlayer(player)
                    )
            );
        }

        if(team != null) {
            // Team view of intercepted shots: the shooting team is matched with TeamP. The defense
            // chunk counts these same actions again for the other side, through
            // notPredicate(TeamP).
            predicate = PredicateUtils.anyPredicate(
                    PredicateUtils.allPredicate(
                            new PredicateLibrary.ActionById(SHOOT),
                            new PredicateLibrary.ActionById(INTERCEPTED),
                            new PredicateLibrary.TeamP(team)
                    )
            );
        }

        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);
        shot.addNegative(selection.size());

        name = context.getString(R.string.hos_inter);
        color = Color.parseColor("#0000ff");

        shot.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(shot.getFilteredActions(), selection);

        // computeTotal runs after every outcome of the chunk has been added, and getTotal is read
        // right after it. A new outcome block must therefore sit above this call to be included in
        // the total.
        shot.computeTotal();
        // A chunk whose getTotal is not above zero is discarded, together with its data entries
        // and filtered actions, even though all of its outcomes were computed.
        if(shot.getTotal() > 0) chunks.add(shot);

        /* penalty */
        StatsChunk penalty = new StatsChunk();
        // Penalty repeats the shot layout with PENALTY as the first id, but it has no intercepted
        // outcome. It carries three data entries: goal, save and miss.
        penalty.setName(context.getString(R.string.hos_cat_penalty));
        penalty.setType("neutral");

        /*penalty > goal */
        if(player != null) {
            predicate = PredicateUtils.andPredicate(
                    new PredicateLibrary.ActionById(PENALTY),
                    new PredicateLibrary.ActionById(GOAL));
        }

        if(team != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(PENALTY),
                    new PredicateLibrary.ActionById(GOAL),
                    new PredicateLibrary.TeamP(team));
        }

        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);

        // Only goals are positive. Example: 2 goals, 1 save and 0 misses give addPositive(2),
        // addNegative(1) and addNegative(0), and the chunk still holds three data entries.
        penalty.addPositive(selection.size());

        name = context.getString(R.string.hos_goal);
        // The goal, save and miss outcomes reuse the same parsed colour strings in every kick and
        // shot chunk, so each outcome keeps one colour across categories.
        color = Color.parseColor("#6aa84f");
        penalty.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(penalty.getFilteredActions(), selection);

        /*penalty > save */
        if(player != null) {
            predicate = PredicateUtils.andPredicate(
                    new PredicateLibrary.ActionById(PENALTY),
                    new PredicateLibrary.ActionById(SAVED));
        }

        if(team != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(PENALTY),
                    new PredicateLibrary.ActionById(SAVED),
                    new PredicateLibrary.TeamP(team));
        }

        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);
        penalty.addNegative(selection.size());

        name = context.getString(R.string.hos_save);
        color = Color.parseColor("#fa9a00");

        penalty.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(penalty.getFilteredActions(), selection);

        /*penalty > missed */
        if(player != null) {
            predicate = PredicateUtils.andPredicate(
                    new PredicateLibrary.ActionById(PENALTY),
                    new PredicateLibrary.ActionById(MISSED));
        }

        if(team != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(PENALTY),
                    new PredicateLibrary.ActionById(MISSED),
                    new PredicateLibrary.TeamP(team));
        }

        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);
        penalty.addNegative(selection.size());

        name = context.getString(R.string.hos_miss);
        color = Color.parseColor("#ed1a1a");

        penalty.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(penalty.getFilteredActions(), selection);

        penalty.computeTotal();

        if(penalty.getTotal() > 0) chunks.add(penalty);

        /*direct kick */
        StatsChunk directKick = new StatsChunk();
        // Direct kick follows the full shot layout with DIRECT_KICK as the first id. It has four
        // outcomes, including intercepted.
        directKick.setName(context.getString(R.string.hos_cat_dir_fk));
        directKick.setType("neutral");

        /*direct kick > goal */
        if(player != null) {
            // allPredicate over two predicates matches the same actions as the andPredicate used
            // in the shot blocks. Both forms appear in this method and can be swapped without
            // changing any count.
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(DIRECT_KICK),
                    new PredicateLibrary.ActionById(GOAL));
        }

        if(team != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(DIRECT_KICK),
                    new PredicateLibrary.ActionById(GOAL),
                    new PredicateLibrary.TeamP(team));
        }

        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);

        directKick.addPositive(selection.size());

        name = context.getString(R.string.hos_goal);
        color = Color.parseColor("#6aa84f");
        directKick.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(directKick.getFilteredActions(), selection);

        /*direct kick > save */
        if(player != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(DIRECT_KICK),
                    new PredicateLibrary.ActionById(SAVED));
        }

        if(team != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(DIRECT_KICK),
                    new PredicateLibrary.ActionById(SAVED),
                    new PredicateLibrary.TeamP(team));
        }

        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);
        directKick.addNegative(selection.size());

        name = context.getString(R.string.hos_save);
        color = Color.parseColor("#fa9a00");

        directKick.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(directKick.getFilteredActions(), selection);

        /*direct kick > missed */
        if(player != null) {
            predicate = PredicateUtils.andPredicate(
                    new PredicateLibrary.ActionById(DIRECT_KICK),
                    new PredicateLibrary.ActionById(MISSED));
        }

        if(team != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(DIRECT_KICK),
                    new PredicateLibrary.ActionById(MISSED),
                    new PredicateLibrary.TeamP(team));
        }

        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);
        directKick.addNegative(selection.size());

        name = context.getString(R.string.hos_miss);
        color = Color.parseColor("#ed1a1a");

        directKick.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(directKick.getFilteredActions(), selection);

        /* direct kick > intercepted */
        if(player != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(DIRECT_KICK),
                    new PredicateLibrary.ActionById(INTERCEPTED),
                    new PredicateLibrary.StartingPlayer(player)
            );
        }

        if(team != null) {
            // Intercepted direct kicks counted here against the kicking team are the same actions
            // the defense chunk's team branch credits to the opposing side.
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(DIRECT_KICK),
                    new PredicateLibrary.ActionById(INTERCEPTED),
                    new PredicateLibrary.TeamP(team)
            );
        }

        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);
        directKick.addNegative(selection.size());

        name = context.getString(R.string.hos_inter);
        color = Color.parseColor("#0000ff");

        directKick.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(directKick.getFilteredActions(), selection);

        // Same total rule as the shot chunk: computeTotal is called only after all four outcomes
        // are added, and a zero total drops the chunk.
        directKick.computeTotal();
        if(directKick.getTotal() > 0) chunks.add(directKick);

        /*ind kick */
        StatsChunk indKick = new StatsChunk();
        // Indirect kick is matched on FREEKICK as the first id. It has three outcomes: goal, save
        // and miss.
        indKick.setName(context.getString(R.string.hos_cat_ind_fk));
        indKick.setType("neutral");

        /*ind kick > goal */
        if(player != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(FREEKICK),
                    new PredicateLibrary.ActionById(GOAL));
        }

        if(team != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(FREEKICK),
                    new PredicateLibrary.ActionById(GOAL),
                    new PredicateLibrary.TeamP(team));
        }

        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);

        // Goals are again the only positive. Saves and misses below go to addNegative, so this
        // chunk ends with one positive call and two negative calls.
        indKick.addPositive(selection.size());

        name = context.getString(R.string.hos_goal);
        color = Color.parseColor("#6aa84f");
        indKick.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(indKick.getFilteredActions(), selection);

        /*ind kick > save */
        if(player != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(FREEKICK),
                    new PredicateLibrary.ActionById(SAVED));
        }

        if(team != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(FREEKICK),
                    new PredicateLibrary.ActionById(SAVED),
                    new PredicateLibrary.TeamP(team));
        }

        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);
        indKick.addNegative(selection.size());

        name = context.getString(R.string.hos_save);
        color = Color.parseColor("#fa9a00");

        indKick.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(indKick.getFilteredActions(), selection);

        /*ind kick > missed */
        if(player != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(FREEKICK),
                    new PredicateLibrary.ActionById(MISSED));
        }

        if(team != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(FREEKICK),
                    new PredicateLibrary.ActionById(MISSED),
                    new PredicateLibrary.TeamP(team));
        }

        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);
        indKick.addNegative(selection.size());

        name = context.getString(R.string.hos_miss);
        color = Color.parseColor("#ed1a1a");

        indKick.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(indKick.getFilteredActions(), selection);

        indKick.computeTotal();

        if(indKick.getTotal() > 0) chunks.add(indKick);

        /* pass */
        StatsChunk pass = new StatsChunk();
        // Each pass outcome matches on a single action id (PASS, WRONG_PASS or ASSISTANCE) plus
        // the player or team filter, unlike the two-id shot blocks.
        pass.setName(context.getString(R.string.hos_cat_pass));
        pass.setType("neutral");

        /* pass -> success */
        if(player != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(PASS),
                    new PredicateLibrary.StartingPlayer(player));
        }

        if(team != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(PASS),
                    new PredicateLibrary.TeamP(team));
        }

        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);
        // Successful passes and assists both call addPositive. Example: 10 passes, 3 wrong passes
        // and 2 assists give addPositive(10), addNegative(3) and addPositive(2), in that call
        // order, with three data entries.
        pass.addPositive(selection.size());

        name = context.getString(R.string.hos_success);
        color = Color.parseColor("#000000");
        pass.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(pass.getFilteredActions(), selection);

        /* pass -> unsuccess */
        if(player != null) {
            // Wrong passes are attributed to the player who started them, matched the same way as
            // the successful passes above.
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(WRONG_PASS),
                    new PredicateLibrary.StartingPlayer(player));
        }

        if(team != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(WRONG_PASS),
                    new PredicateLibrary.TeamP(team));
        }

        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);
        pass.addNegative(selection.size());

        name = context.getString(R.string.hos_unsuccess);
        color = Color.parseColor("#000000");
        pass.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(pass.getFilteredActions(), selection);

        /* pass -> assist */
        if(player != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(ASSISTANCE),
                    new PredicateLibrary.StartingPlayer(player));
        }

        if(team != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(ASSISTANCE),
                    new PredicateLibrary.TeamP(team));
        }

        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);
        // Assists are a second positive, added after the negative for wrong passes. The order of
        // add calls differs from the order of signs in the data.
        pass.addPositive(selection.size());

        name = context.getString(R.string.hos_assist);
        color = Color.parseColor("#0000ff");
        pass.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(pass.getFilteredActions(), selection);

        pass.computeTotal();

        // Pass is kept only if its total is above zero, so a side with no recorded passes, wrong
        // passes or assists gets no pass chunk.
        if(pass.getTotal() > 0) chunks.add(pass);

        /* fast break */
        StatsChunk fastBreak = new StatsChunk();
        // Fast break mirrors the shot chunk, with FAST_BREAK as the first id and four outcomes:
        // goal, save, miss and intercepted.
        fastBreak.setName(context.getString(R.string.hos_cat_fast_break));
        fastBreak.setType("neutral");

        /* fast break > goal */
        if(player != null) {
            // The goal outcome is positive and the other three outcomes of this chunk are
            // negative, the same sign split as the shot chunk.
            predicate = PredicateUtils.andPredicate(
                    new PredicateLibrary.ActionById(FAST_BREAK),
                    new PredicateLibrary.ActionById(GOAL));
        }

        if(team != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(FAST_BREAK),
                    new PredicateLibrary.ActionById(GOAL),
                    new PredicateLibrary.TeamP(team));
        }

        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);

        fastBreak.addPositive(selection.size());

        name = context.getString(R.string.hos_goal);
        color = Color.parseColor("#6aa84f");
        fastBreak.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(fastBreak.getFilteredActions(), selection);

        /* fast break > save */
        if(player != null) {
            predicate = PredicateUtils.andPredicate(
                    new PredicateLibrary.ActionById(FAST_BREAK),
                    new PredicateLibrary.ActionById(SAVED));
        }

        if(team != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(FAST_BREAK),
                    new PredicateLibrary.ActionById(SAVED),
                    new PredicateLibrary.TeamP(team));
        }

        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);
        fastBreak.addNegative(selection.size());

        name = context.getString(R.string.hos_save);
        color = Color.parseColor("#fa9a00");

        fastBreak.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(fastBreak.getFilteredActions(), selection);

        /*fast break > missed */
        if(player != null) {
            predicate = PredicateUtils.andPredicate(
                    new PredicateLibrary.ActionById(FAST_BREAK),
                    new PredicateLibrary.ActionById(MISSED));
        }

        if(team != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(FAST_BREAK),
                    new PredicateLibrary.ActionById(MISSED),
                    new PredicateLibrary.TeamP(team));
        }

        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);
        fastBreak.addNegative(selection.size());

        name = context.getString(R.string.hos_miss);
        color = Color.parseColor("#ed1a1a");

        fastBreak.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(fastBreak.getFilteredActions(), selection);

        /* fast break > intercepted */
        if(player != null) {
            // Intercepted fast breaks are restricted to the starting player, as in the
            // intercepted-shot block.
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(FAST_BREAK),
                    new PredicateLibrary.ActionById(INTERCEPTED),
                    new PredicateLibrary.StartingPlayer(player)
            );
        }

        if(team != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(FAST_BREAK),
                    new PredicateLibrary.ActionById(INTERCEPTED),
                    new PredicateLibrary.TeamP(team)
            );
        }

        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);
        fastBreak.addNegative(selection.size());

        name = context.getString(R.string.hos_inter);
        color = Color.parseColor("#0000ff");

        fastBreak.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(fastBreak.getFilteredActions(), selection);

        // Total is computed after the fourth outcome. A fast-break chunk with every count at zero
        // is not added.
        fastBreak.computeTotal();

        if(fastBreak.getTotal() > 0) chunks.add(fastBreak);

        /* discipline */
        StatsChunk discipline = new StatsChunk();
        discipline.setName(context.getString(R.string.hos_cat_discipline));
        // Discipline is the only chunk typed "negative". All three of its outcomes (blue card, red
        // card and team foul) go to addNegative, so it never receives a positive count.
        discipline.setType("negative");

        /* discipline > blue card */
        if(player != null) {
            // Cards and team fouls are matched on the starting player in the player branch.
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(BLUE_CARD),
                    new PredicateLibrary.StartingPlayer(player));
        }

        // With a team, cards and team fouls are counted for every action that TeamP accepts for
        // that team, replacing the starting-player predicate set above.
        if(team != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(BLUE_CARD),
                    new PredicateLibrary.TeamP(team));
        }

        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);
        discipline.addNegative(selection.size());

        name = context.getString(R.string.hos_blue_card);
        color = Color.parseColor("#9fc5e8");
        discipline.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(discipline.getFilteredActions(), selection);

        /* discipline > red card */
        if(player != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(RED_CARD),
                    new PredicateLibrary.StartingPlayer(player));
        }

        if(team != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(RED_CARD),
                    new PredicateLibrary.TeamP(team));
        }

        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);
        discipline.addNegative(selection.size());

        name = context.getString(R.string.hos_red_card);
        // Color.RED and Color.BLACK are platform colour constants, used in these outcomes in place
        // of parsed hex strings.
        color = Color.RED;
        discipline.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(discipline.getFilteredActions(), selection);

        /* discipline > team foul */
        if(player != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(TEAM_FOUL),
                    new PredicateLibrary.StartingPlayer(player));
        }

        if(team != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(TEAM_FOUL),
                    new PredicateLibrary.TeamP(team));
        }

        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);
        discipline.addNegative(selection.size());

        name = context.getString(R.string.hos_team_foul);
        color = Color.BLACK;
        discipline.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(discipline.getFilteredActions(), selection);

        discipline.computeTotal();

        // Discipline is kept when its total is above zero. Example: 1 blue card, 0 red cards and 2
        // team fouls give addNegative(1), addNegative(0) and addNegative(2).
        if(discipline.getTotal() > 0) chunks.add(discipline);

        /* defense */
        StatsChunk defense = new StatsChunk();
        // Defense collects six outcomes. Interception, suffered foul, disarm and recovery are
        // positive; own goal and defensive foul are negative. Several of them count actions
        // started by the other side, matched on EndingPlayer or on the negation of TeamP.
        defense.setName(context.getString(R.string.hos_cat_defense));
        defense.setType("neutral");

        /* defense > interception */
        if(player != null) {
            // A player earns interception credit in two ways. One is a DEFENSE plus INTERCEPTION
            // action the player started. The other is a SHOOT, FREEKICK or DIRECT_KICK action
            // carrying INTERCEPTED whose EndingPlayer is the player. Example: an opponent's
            // intercepted shot that ends with this player counts here once, and the same action
            // counts as intercepted in the shooter's own shot chunk.
            predicate = PredicateUtils.orPredicate(
                    PredicateUtils.allPredicate(
                            new PredicateLibrary.ActionById(DEFENSE),
                            new PredicateLibrary.ActionById(INTERCEPTION),
                            new PredicateLibrary.StartingPlayer(player)
                    ),
                    PredicateUtils.andPredicate(
                            new PredicateLibrary.EndingPlayer(player),
                            PredicateUtils.anyPredicate(
                                    PredicateUtils.allPredicate(
                                            new PredicateLibrary.ActionById(SHOOT),
                                            new PredicateLibrary.ActionById(INTERCEPTED)
                                    ),
                                    PredicateUtils.allPredicate(
                                            new PredicateLibrary.ActionById(FREEKICK),
                                            new PredicateLibrary.ActionById(INTERCEPTED)
                                    ),
                                    PredicateUtils.allPredicate(
                                            new PredicateLibrary.ActionById(DIRECT_KICK),
                                            new PredicateLibrary.ActionById(INTERCEPTED)
                                    )
                            )
                    )
            );
        }

        // Team interception credit combines the team's own DEFENSE plus INTERCEPTION actions with
        // any intercepted shot, indirect kick or direct kick that TeamP does not assign to this
        // team. The negation accepts every action that TeamP rejects for the team.
        if(team != null) {
            predicate = PredicateUtils.orPredicate(
                    PredicateUtils.allPredicate(
                            new PredicateLibrary.ActionById(DEFENSE),
                            new PredicateLibrary.ActionById(INTERCEPTION),
                            new PredicateLibrary.TeamP(team)
                    ),
                    PredicateUtils.andPredicate(
                            PredicateUtils.notPredicate(new PredicateLibrary.TeamP(team)),
                            PredicateUtils.anyPredicate(
                                    PredicateUtils.allPredicate(
                                            new PredicateLibrary.ActionById(SHOOT),
                                            new PredicateLibrary.ActionById(INTERCEPTED)
                                    ),
                                    PredicateUtils.allPredicate(
                                            new PredicateLibrary.ActionById(FREEKICK),
                                            new PredicateLibrary.ActionById(INTERCEPTED)
                                    ),
                                    PredicateUtils.allPredicate(
                                            new PredicateLibrary.ActionById(DIRECT_KICK),
                                            new PredicateLibrary.ActionById(INTERCEPTED)
                                    )
                            )
                    )

            );
        }

        // Both arms of the OR feed one selection. An action satisfying both arms is selected once
        // and counted once.
        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);
        defense.addPositive(selection.size());

        name = context.getString(R.string.hos_inter);
        color = Color.BLACK;
        defense.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(defense.getFilteredActions(), selection);

        /* defense > suffered foul (attack fouled by the other side) */
        predicate = PredicateUtils.orPredicate(
                PredicateUtils.allPredicate(
                        new PredicateLibrary.PlayerNotNull(player),
                        new PredicateLibrary.ActionById(ATTACK),
                        new PredicateLibrary.ActionById(FOUL),
                        new PredicateLibrary.EndingPlayer(player)
                ),
                PredicateUtils.allPredicate(
                        new PredicateLibrary.TeamNotNull(team),
                        new PredicateLibrary.ActionById(ATTACK),
                        new PredicateLibrary.ActionById(FOUL),
                        PredicateUtils.notPredicate(new PredicateLibrary.TeamP(team))
                )
        );

        // This predicate is assigned outside any null check. Its arms are gated by PlayerNotNull
        // and TeamNotNull instead, and they match ATTACK plus FOUL actions that end on the player
        // or that TeamP does not assign to the team. The offensive-foul outcome counts the same
        // ATTACK plus FOUL actions against the player or team that started them.
        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);
        defense.addPositive(selection.size());

        name = context.getString(R.string.hos_suffered_foul);
        color = Color.parseColor("#fa9a00");
        defense.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(defense.getFilteredActions(), selection);

        /* defense > disarm */
        if(player != null) {
            // A DEFENSE plus DISARM action counts here as a positive for its starting player or
            // team. The offense chunk counts it as a negative for its ending player or for the
            // other team.
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(DEFENSE),
                    new PredicateLibrary.ActionById(DISARM),
                    new PredicateLibrary.StartingPlayer(player)
            );
        }

        if(team != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(DEFENSE),
                    new PredicateLibrary.ActionById(DISARM),
                    new PredicateLibrary.TeamP(team)
            );
        }


        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);
        defense.addPositive(selection.size());

        name = context.getString(R.string.hos_disarm);
        color = Color.GREEN;
        defense.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(defense.getFilteredActions(), selection);

        /* defense > own goal */
        if(player != null) {
            predicate = new PredicateLibrary.ActionById(AUTOGOAL);
        }

        // With a team, own goals are the AUTOGOAL actions that TeamP assigns to that team. This
        // replaces the player-branch predicate when both arguments are given.
        if(team != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(AUTOGOAL),
                    new PredicateLibrary.TeamP(team)
            );
        }

        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);
        // Own goals lower the defense balance through addNegative. They are the first negative
        // outcome added to this chunk.
        defense.addNegative(selection.size());

        name = context.getString(R.string.hos_own_goal);
        color = Color.BLACK;
        defense.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(defense.getFilteredActions(), selection);

        /* defense > defensive foul */
        if(player != null) {
            // Defensive fouls count against the player or team that started them. The offense
            // chunk credits the same DEFENSE plus FOUL actions as suffered fouls to the ending
            // player or the other team.
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(DEFENSE),
                    new PredicateLibrary.ActionById(FOUL),
                    new PredicateLibrary.StartingPlayer(player)
            );
        }

        if(team != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(DEFENSE),
                    new PredicateLibrary.ActionById(FOUL),
                    new PredicateLibrary.TeamP(team)
            );
        }

        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);
        defense.addNegative(selection.size());

        name = context.getString(R.string.hos_defensive_foul);
        color = Color.BLACK;
        defense.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(defense.getFilteredActions(), selection);

        /* defense > recovery (ball lost by the other side's attack) */
        if(player != null) {
            // Recovery is the other view of the offense lost-ball outcome. An ATTACK plus
            // LOST_BALL action counts here for its EndingPlayer, and in offense as a loss for its
            // StartingPlayer. anyPredicate over one predicate adds no extra condition.
            predicate = PredicateUtils.anyPredicate(
                    PredicateUtils.allPredicate(
                            new PredicateLibrary.ActionById(ATTACK),
                            new PredicateLibrary.ActionById(LOST_BALL),
                            new PredicateLibrary.EndingPlayer(player)
                    )
            );
        }

        if(team != null) {
            // Team recovery counts ATTACK plus LOST_BALL actions that TeamP does not assign to
            // this team, that is, balls lost by the other side.
            predicate = PredicateUtils.anyPredicate(
                    PredicateUtils.allPredicate(
                            new PredicateLibrary.ActionById(ATTACK),
                            new PredicateLibrary.ActionById(LOST_BALL),
                            PredicateUtils.notPredicate(new PredicateLibrary.TeamP(team))
                    )
            );
        }

        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);
        defense.addPositive(selection.size());

        name = context.getString(R.string.hos_recovery);
        color = Color.parseColor("#fa9a00");
        defense.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(defense.getFilteredActions(), selection);

        // Example: 4 interceptions, 1 suffered foul, 2 disarms, 0 own goals, 3 defensive fouls and
        // 5 recoveries give addPositive(4), addPositive(1), addPositive(2), addNegative(0),
        // addNegative(3) and addPositive(5). The chunk holds six data entries in that order.
        defense.computeTotal();

        if(defense.getTotal() > 0) chunks.add(defense);

        /* offense*/
        StatsChunk offense = new StatsChunk();
        // Offense has four outcomes. Only suffered foul is positive; lost ball, being disarmed and
        // offensive foul go to addNegative.
        offense.setName(context.getString(R.string.hos_cat_offense));
        offense.setType("neutral");

        /* offense > suffered foul (defensive foul by the other side) */
        predicate = PredicateUtils.orPredicate(
                PredicateUtils.allPredicate(
                        new PredicateLibrary.PlayerNotNull(player),
                        new PredicateLibrary.ActionById(DEFENSE),
                        new PredicateLibrary.ActionById(FOUL),
                        new PredicateLibrary.EndingPlayer(player)
                ),
                PredicateUtils.allPredicate(
                        new PredicateLibrary.TeamNotNull(team),
                        new PredicateLibrary.ActionById(DEFENSE),
                        new PredicateLibrary.ActionById(FOUL),
                        PredicateUtils.notPredicate(new PredicateLibrary.TeamP(team))
                )
        );

        // Gated like the defense suffered-foul predicate, but on DEFENSE plus FOUL. A foul started
        // by a defender counts here for its ending player, or for a team that TeamP does not match
        // on that action.
        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);
        offense.addPositive(selection.size());

        name = context.getString(R.string.hos_suffered_foul);
        color = Color.parseColor("#fa9a00");
        offense.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(offense.getFilteredActions(), selection);

        /* offense > lost ball (own losses and interceptions by the other side) */
        if(player != null) {
            // Lost ball joins two sources with OR: the player's own ATTACK plus LOST_BALL actions,
            // matched as starter, and the other side's DEFENSE plus INTERCEPTION actions that end
            // on the player. Example: 2 own losses and 3 interceptions suffered produce one
            // select, one addNegative(5) and one datum of 5.
            predicate = PredicateUtils.anyPredicate(
                    PredicateUtils.allPredicate(
                            new PredicateLibrary.ActionById(ATTACK),
                            new PredicateLibrary.ActionById(LOST_BALL),
                            new PredicateLibrary.StartingPlayer(player)
                    ),
                    PredicateUtils.allPredicate(
                            new PredicateLibrary.ActionById(DEFENSE),
                            new PredicateLibrary.ActionById(INTERCEPTION),
                            new PredicateLibrary.EndingPlayer(player)
                    )
            );
        }

        if(team != null) {
            // The team version takes the team's own ATTACK plus LOST_BALL actions and the DEFENSE
            // plus INTERCEPTION actions that TeamP does not assign to the team, as a single
            // selection.
            predicate = PredicateUtils.anyPredicate(
                    PredicateUtils.allPredicate(
                            new PredicateLibrary.ActionById(ATTACK),
                            new PredicateLibrary.ActionById(LOST_BALL),
                            new PredicateLibrary.TeamP(team)
                    ),
                    PredicateUtils.allPredicate(
                            new PredicateLibrary.ActionById(DEFENSE),
                            new PredicateLibrary.ActionById(INTERCEPTION),
                            PredicateUtils.notPredicate(new PredicateLibrary.TeamP(team))
                    )
            );
        }

        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);
        offense.addNegative(selection.size());

        name = context.getString(R.string.hos_lost_ball);
        color = Color.parseColor("#fa9a00");
        offense.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(offense.getFilteredActions(), selection);

        /* offense > disarmed by the other side */
        if(player != null) {
            // Being disarmed is the ending-player side of a DEFENSE plus DISARM action. The
            // starting side of the same action is counted as a positive disarm in the defense
            // chunk.
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(DEFENSE),
                    new PredicateLibrary.ActionById(DISARM),
                    new PredicateLibrary.EndingPlayer(player)
            );
        }

        if(team != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(DEFENSE),
                    new PredicateLibrary.ActionById(DISARM),
                    PredicateUtils.notPredicate(new PredicateLibrary.TeamP(team))
            );
        }

        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);
        offense.addNegative(selection.size());

        name = context.getString(R.string.hos_disarm);
        // Uses the same hos_disarm label as the defense outcome, but with Color.RED here where the
        // defense outcome has Color.GREEN.
        color = Color.RED;
        offense.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(offense.getFilteredActions(), selection);

        /* offense > offensive foul */
        if(player != null) {
            // Offensive fouls count against the player or team that started the ATTACK plus FOUL
            // action, the same actions the defense chunk credits to the other side as suffered
            // fouls.
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(ATTACK),
                    new PredicateLibrary.ActionById(FOUL),
                    new PredicateLibrary.StartingPlayer(player)
            );
        }

        if(team != null) {
            predicate = PredicateUtils.allPredicate(
                    new PredicateLibrary.ActionById(ATTACK),
                    new PredicateLibrary.ActionById(FOUL),
                    new PredicateLibrary.TeamP(team)
            );
        }

        selection = (ArrayList<FieldAction>) CollectionUtils.select(actions, predicate);
        offense.addNegative(selection.size());

        name = context.getString(R.string.hos_offensive_foul);
        color = Color.BLACK;
        offense.getDatum().add(new StatsChunkData(name, color, selection.size()));
        CollectionUtils.addAll(offense.getFilteredActions(), selection);

        offense.computeTotal();

        // Offense is appended last, so when it is present it is always the final chunk in the
        // list.
        if(offense.getTotal() > 0) chunks.add(offense);

        // The list is empty when no chunk total is above zero. Every chunk in it was created in
        // this call.
        return chunks;
    }
}

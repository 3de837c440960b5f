/*
 * Turns a list of recorded field actions into summary stat chunks for one player or one team. The
 * single static method builds six chunks in a fixed order: points, made shots, misses, fouls,
 * offense and defense. For each row it combines action-id predicates with a player or team
 * predicate and selects the matching actions through Commons Collections. It then records a count
 * or weighted count with a label and colour, and appends the matched actions to the chunk. A chunk
 * is returned only when its computed total is above zero.
 */
package com.tallelin.smartcoach.stats.generator;

import android.content.Context;
import android.graphics.Color;

import com.tallelin.smartcoach.datatypes.FieldAction;
import com.tallelin.smartcoach.datatypes.Player;
import com.tallelin.smartcoach.datatypes.StatsChunk;
import com.tallelin.smartcoach.datatypes.StatsChunkData;
import com.tallelin.smartcoach.datatypes.Team;

import java.util.ArrayList;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.PredicateUtils;

public class BasketGenerator {

	/**
	 * These values are what PredicateLibrary.ActionById is given, so changing one changes which
	 * recorded actions every row using it selects.
	 */
	final static int ONE_TO_ONE = 136;
	final static int TURNOVER = 137;
	final static int RULE_VIOLATION = 138;
	final static int TRAVELLING = 139;
	final static int THREE_SECONDS = 140;
	final static int FIVE_SECONDS = 141;
	final static int EIGHT_SECONDS = 142;
	final static int TWENTYFOUR_SECONDS = 143;
	final static int FOUL = 144;
	final static int PERSONAL_FOUL = 145;
	final static int INTENTIONAL_FOUL = 146;
	final static int OFFENSIVE_FOUL = 147;
	final static int TECHNICAL_FOUL = 148;
	final static int DISQUALIFYING_FOUL = 149;
	final static int MOVE = 150;
	final static int WITHOUT_BALL = 151;
	final static int SCREEN = 152;
	final static int STEAL_HELP = 156;
	final static int STEAL_PASS = 157;
	final static int STEAL_DRIBBLING = 158;
	final static int BLOCKED_SHOT_HELP = 159;
	final static int ASSIST_PENETRATION = 160;
	final static int MOVE_DRIBBLING = 161;
	final static int THE_CUT = 162;
	final static int TAP = 163;
	final static int INSIDE_SHOT = 133;
	final static int OUTSIDE_SHOT = 134;
	final static int BLOCKED_SHOT = 135;
	final static int ASSIST = 131;
	final static int DEFENSIVE = 126;
	final static int OFFENSIVE = 125;
	final static int REBOUND = 124;
	final static int FREE_THREE_POINTS = 123;
	final static int LOW_POST_PLAY = 122;
	final static int PENETRATION = 121;
	final static int JUMP_SHOOT = 120;
	final static int FREE_TWO_POINTS = 119;
	final static int MISS = 118;
	final static int SCORE = 117;
	final static int FREE_SHOT = 116;
	final static int STEAL = 127;
	final static int DRIBLLING = 129;
	final static int TRAP = 201;
	final static int FAST_BREAK = 200;
	final static int DRAW_FOUL = 202;
	final static int CUTTING_PASS = 203;
	final static int BAD_PASS = 204;
	final static int BAD_DRIBBLING = 205;
	final static int LOST_BALL = 206;
	final static int STEAL_BALL = 207;
	final static int LOST_DRIBBLING = 208;
	final static int BLOCKED_SHOT_FROM = 209;
	final static int RULE_VIOLATION_DRIBBLE = 240;
	final static int PASS = 128;
	final static int HELP = 130;
	final static int TURNOVER_PASS = 154;
	final static int TURNOVER_DRIBBLING = 155;
	final static int PICK_ROLL_POP = 132;

	/**
	 * Returns chunks for the given player or team. When team is non-null, its TeamP filter
	 * replaces any player filter, because each team check runs after the player check and
	 * reassigns p. When both are null, p keeps the always-false predicate from its declaration.
	 * Every select then returns an empty list and every row records zero. The result may be empty,
	 * and its chunks keep the order in which they are built, with rejected ones skipped.
	 */
	public static ArrayList<StatsChunk> generate(ArrayList<FieldAction> actions, Player player, Team team, Context context) {
		ArrayList<StatsChunk> statChunks = new ArrayList<StatsChunk>();
		ArrayList<FieldAction> filteredActions = new ArrayList<FieldAction>();

		// Fallback filter that accepts nothing; it stays in effect only when neither player nor
		// team is given.
		Predicate<FieldAction> p = new Predicate<FieldAction>() {
			public boolean evaluate(FieldAction ac) {
				return false;
			}
		};

		// Reused for every chunk and row; each block reassigns them before reading, so no row sees
		// a previous row's values.
		StatsChunk statsChunk = null;
		StatsChunkData scd = null;
		int color;

		// POINTS
		statsChunk = new StatsChunk();
		// Points chunk: made shots weighted 1, 2 and 3 for the FT, 2 PO and 3 PO rows, all drawn
		// in black.
		statsChunk.setName("POINTS");
		statsChunk.setType("positive");

		if (player != null) {
			// allPredicate accepts an action only when every argument accepts it, so both action
			// ids and the player filter must hold for the action to be counted.
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(FREE_SHOT), new PredicateLibrary.ActionById(SCORE), new PredicateLibrary.StartingPlayer(player));
		}
		if (team != null) {
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(FREE_SHOT), new PredicateLibrary.ActionById(SCORE), new PredicateLibrary.TeamP(team));
		}

		// The cast assumes select hands back an ArrayList; a different collection type would throw
		// ClassCastException here.
		filteredActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, p);
		// Example: four matching actions add 4 to the positive side and give the FT row a value of
		// 4.
		statsChunk.addPositive((1) * filteredActions.size());
		color = Color.parseColor("#000000");
		scd = new StatsChunkData("FT", color, (1) * filteredActions.size());
		statsChunk.getDatum().add(scd);
		// Matched actions are appended, so after all three rows the chunk's list holds the FT
		// matches first, then 2 PO, then 3 PO.
		CollectionUtils.addAll(statsChunk.getFilteredActions(), filteredActions);

		if (player != null) {
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(FREE_TWO_POINTS), new PredicateLibrary.ActionById(SCORE), new PredicateLibrary.StartingPlayer(player));
		}
		if (team != null) {
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(FREE_TWO_POINTS), new PredicateLibrary.ActionById(SCORE), new PredicateLibrary.TeamP(team));
		}
		filteredActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, p);
		// Weighted by 2: three matching actions add 6 to the positive side and give the 2 PO row a
		// value of 6.
		statsChunk.addPositive((2) * filteredActions.size());
		color = Color.parseColor("#000000");
		scd = new StatsChunkData("2 PO", color, (2) * filteredActions.size());
		statsChunk.getDatum().add(scd);
		CollectionUtils.addAll(statsChunk.getFilteredActions(), filteredActions);

		if (player != null) {
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(FREE_THREE_POINTS), new PredicateLibrary.ActionById(SCORE), new PredicateLibrary.StartingPlayer(player));
		}
		if (team != null) {
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(FREE_THREE_POINTS), new PredicateLibrary.ActionById(SCORE), new PredicateLibrary.TeamP(team));
		}
		filteredActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, p);
		// Weighted by 3: two matching actions add 6 to the positive side and give the 3 PO row a
		// value of 6.
		statsChunk.addPositive((3) * filteredActions.size());
		color = Color.parseColor("#000000");
		scd = new StatsChunkData("3 PO", color, (3) * filteredActions.size());
		statsChunk.getDatum().add(scd);
		CollectionUtils.addAll(statsChunk.getFilteredActions(), filteredActions);

		// Must run after every row has been added, since the total is read right after to decide
		// whether the chunk is kept.
		statsChunk.computeTotal();

		// The chunk is dropped unless its computed total is above zero; for example, a player with
		// no matching scoring actions gets no POINTS chunk.
		if (statsChunk.getTotal() > 0) {
			statChunks.add(statsChunk);
		}

		// SCORE
		statsChunk = new StatsChunk();
		// Same three filters as POINTS, but unweighted and in green. With 4 FT, 3 2 PO and 2 3 PO
		// matches, the rows read 4, 3 and 2 here instead of 4, 6 and 6.
		statsChunk.setName("SCORE");
		statsChunk.setType("positive");

		if (player != null) {
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(FREE_SHOT), new PredicateLibrary.ActionById(SCORE), new PredicateLibrary.StartingPlayer(player));
		}
		if (team != null) {
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(FREE_SHOT), new PredicateLibrary.ActionById(SCORE), new PredicateLibrary.TeamP(team));
		}

		filteredActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, p);
		statsChunk.addPositive(filteredActions.size());
		color = Color.parseColor("#6aa84f");
		scd = new StatsChunkData("FT", color, filteredActions.size());
		statsChunk.getDatum().add(scd);
		CollectionUtils.addAll(statsChunk.getFilteredActions(), filteredActions);

		if (player != null) {
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(FREE_TWO_POINTS), new PredicateLibrary.ActionById(SCORE), new PredicateLibrary.StartingPlayer(player));
		}
		if (team != null) {
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(FREE_TWO_POINTS), new PredicateLibrary.ActionById(SCORE), new PredicateLibrary.TeamP(team));
		}
		filteredActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, p);
		statsChunk.addPositive(filteredActions.size());
		color = Color.parseColor("#6aa84f");
		scd = new StatsChunkData("2 PO", color, filteredActions.size());
		statsChunk.getDatum().add(scd);
		CollectionUtils.addAll(statsChunk.getFilteredActions(), filteredActions);

		if (player != null) {
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(FREE_THREE_POINTS), new PredicateLibrary.ActionById(SCORE), new PredicateLibrary.StartingPlayer(player));
		}
		if (team != null) {
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(FREE_THREE_POINTS), new PredicateLibrary.ActionById(SCORE), new PredicateLibrary.TeamP(team));
		}
		filteredActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, p);
		statsChunk.addPositive(filteredActions.size());
		color = Color.parseColor("#6aa84f");
		scd = new StatsChunkData("3 PO", color, filteredActions.size());
		statsChunk.getDatum().add(scd);
		CollectionUtils.addAll(statsChunk.getFilteredActions(), filteredActions);

		statsChunk.computeTotal();

		if (statsChunk.getTotal() > 0) {
			statChunks.add(statsChunk);
		}

		// MISS
		statsChunk = new StatsChunk();
		// Same shot rows with MISS in place of SCORE, counted on the negative side in red; whether
		// this chunk survives the check below depends on how computeTotal treats negatives.
		statsChunk.setName("MISS");
		statsChunk.setType("negative");

		if (player != null) {
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(FREE_SHOT), new PredicateLibrary.ActionById(MISS), new PredicateLibrary.StartingPlayer(player));
		}
		if (team != null) {
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(FREE_SHOT), new PredicateLibrary.ActionById(MISS), new PredicateLibrary.TeamP(team));
		}

		filteredActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, p);
		statsChunk.addNegative(filteredActions.size());
		color = Color.parseColor("#ed1a1a");
		scd = new StatsChunkData("FT", color, filteredActions.size());
		statsChunk.getDatum().add(scd);
		CollectionUtils.addAll(statsChunk.getFilteredActions(), filteredActions);

		if (player != null) {
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(FREE_TWO_POINTS), new PredicateLibrary.ActionById(MISS), new PredicateLibrary.StartingPlayer(player));
		}
		if (team != null) {
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(FREE_TWO_POINTS), new PredicateLibrary.ActionById(MISS), new PredicateLibrary.TeamP(team));
		}
		filteredActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, p);
		statsChunk.addNegative(filteredActions.size());
		color = Color.parseColor("#ed1a1a");
		scd = new StatsChunkData("2 PO", color, filteredActions.size());
		statsChunk.getDatum().add(scd);
		CollectionUtils.addAll(statsChunk.getFilteredActions(), filteredActions);

		if (player != null) {
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(FREE_THREE_POINTS), new PredicateLibrary.ActionById(MISS), new PredicateLibrary.StartingPlayer(player));
		}
		if (team != null) {
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(FREE_THREE_POINTS), new PredicateLibrary.ActionById(MISS), new PredicateLibrary.TeamP(team));
		}
		filteredActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, p);
		statsChunk.addNegative(filteredActions.size());
		color = Color.parseColor("#ed1a1a");
		scd = new StatsChunkData("3 PO", color, filteredActions.size());
		statsChunk.getDatum().add(scd);
		CollectionUtils.addAll(statsChunk.getFilteredActions(), filteredActions);

		statsChunk.computeTotal();

		if (statsChunk.getTotal() > 0) {
			statChunks.add(statsChunk);
		}

		// FOUL
		statsChunk = new StatsChunk();
		// Fouls chunk, limited to the PERSONAL_FOUL and INTENTIONAL_FOUL ids, both counted on the
		// negative side in red.
		statsChunk.setName("FOUL");
		statsChunk.setType("negative");

		if (player != null) {
			// Unlike the shot rows, only one action id is combined with the owner filter here.
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(PERSONAL_FOUL), new PredicateLibrary.StartingPlayer(player));
		}
		if (team != null) {
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(PERSONAL_FOUL), new PredicateLibrary.TeamP(team));
		}

		filteredActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, p);
		statsChunk.addNegative(filteredActions.size());
		color = Color.parseColor("#ed1a1a");
		scd = new StatsChunkData("PERS", color, filteredActions.size());
		statsChunk.getDatum().add(scd);
		CollectionUtils.addAll(statsChunk.getFilteredActions(), filteredActions);

		if (player != null) {
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(INTENTIONAL_FOUL), new PredicateLibrary.StartingPlayer(player));
		}
		if (team != null) {
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(INTENTIONAL_FOUL), new PredicateLibrary.TeamP(team));
		}
		filteredActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, p);
		statsChunk.addNegative(filteredActions.size());
		color = Color.parseColor("#ed1a1a");
		scd = new StatsChunkData("INTE", color, filteredActions.size());
		statsChunk.getDatum().add(scd);
		CollectionUtils.addAll(statsChunk.getFilteredActions(), filteredActions);

		statsChunk.computeTotal();

		if (statsChunk.getTotal() > 0) {
			statChunks.add(statsChunk);
		}

		// OFFENSE
		statsChunk = new StatsChunk();
		// Mixed chunk: each row is also required to match OFFENSIVE. REB and ASS add to the
		// positive side in green, while BL SH adds to the negative side in red.
		statsChunk.setName("OFFENSE");
		statsChunk.setType("neutral");

		if (player != null) {
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(REBOUND), new PredicateLibrary.ActionById(OFFENSIVE), new PredicateLibrary.StartingPlayer(player));
		}
		if (team != null) {
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(REBOUND), new PredicateLibrary.ActionById(OFFENSIVE), new PredicateLibrary.TeamP(team));
		}

		filteredActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, p);
		statsChunk.addPositive(filteredActions.size());
		color = Color.parseColor("#6aa84f");
		scd = new StatsChunkData("REB", color, filteredActions.size());
		statsChunk.getDatum().add(scd);
		CollectionUtils.addAll(statsChunk.getFilteredActions(), filteredActions);

		if (player != null) {
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(ASSIST), new PredicateLibrary.ActionById(OFFENSIVE), new PredicateLibrary.StartingPlayer(player));
		}
		if (team != null) {
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(ASSIST), new PredicateLibrary.ActionById(OFFENSIVE), new PredicateLibrary.TeamP(team));
		}
		filteredActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, p);
		statsChunk.addPositive(filteredActions.size());
		color = Color.parseColor("#6aa84f");
		scd = new StatsChunkData("ASS", color, filteredActions.size());
		statsChunk.getDatum().add(scd);
		CollectionUtils.addAll(statsChunk.getFilteredActions(), filteredActions);

		if (player != null) {
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(BLOCKED_SHOT), new PredicateLibrary.ActionById(OFFENSIVE), new PredicateLibrary.StartingPlayer(player));
		}
		if (team != null) {
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(BLOCKED_SHOT), new PredicateLibrary.ActionById(OFFENSIVE), new PredicateLibrary.TeamP(team));
		}
		filteredActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, p);
		// Blocked shots count against the offense, so this row uses addNegative and red rather
		// than the positive side.
		statsChunk.addNegative(filteredActions.size());
		color = Color.parseColor("#ed1a1a");
		scd = new StatsChunkData("BL SH", color, filteredActions.size());
		statsChunk.getDatum().add(scd);
		CollectionUtils.addAll(statsChunk.getFilteredActions(), filteredActions);

		statsChunk.computeTotal();

		if (statsChunk.getTotal() > 0) {
			statChunks.add(statsChunk);
		}

		// DEFENSE
		statsChunk = new StatsChunk();
		// Counterpart of OFFENSE for DEFENSIVE actions: the REB and STEAL rows are positive, and
		// the TURN row is negative.
		statsChunk.setName("DEFENSE");
		statsChunk.setType("neutral");

		if (player != null) {
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(REBOUND), new PredicateLibrary.ActionById(DEFENSIVE), new PredicateLibrary.StartingPlayer(player));
		}
		if (team != null) {
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(REBOUND), new PredicateLibrary.ActionById(DEFENSIVE), new PredicateLibrary.TeamP(team));
		}

		filteredActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, p);
		statsChunk.addPositive(filteredActions.size());
		color = Color.parseColor("#6aa84f");
		scd = new StatsChunkData("REB", color, filteredActions.size());
		statsChunk.getDatum().add(scd);
		CollectionUtils.addAll(statsChunk.getFilteredActions(), filteredActions);

		if (player != null) {
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(STEAL), new PredicateLibrary.ActionById(DEFENSIVE), new PredicateLibrary.StartingPlayer(player));
		}
		if (team != null) {
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(STEAL), new PredicateLibrary.ActionById(DEFENSIVE), new PredicateLibrary.TeamP(team));
		}
		filteredActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, p);
		statsChunk.addPositive(filteredActions.size());
		color = Color.parseColor("#6aa84f");
		scd = new StatsChunkData("STEAL", color, filteredActions.size());
		statsChunk.getDatum().add(scd);
		CollectionUtils.addAll(statsChunk.getFilteredActions(), filteredActions);

		if (player != null) {
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(TURNOVER), new PredicateLibrary.ActionById(DEFENSIVE), new PredicateLibrary.StartingPlayer(player));
		}
		if (team != null) {
			p = PredicateUtils.allPredicate(new PredicateLibrary.ActionById(TURNOVER), new PredicateLibrary.ActionById(DEFENSIVE), new PredicateLibrary.TeamP(team));
		}
		filteredActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, p);
		// Turnovers count against the defense chunk, so they go to the negative side in red.
		statsChunk.addNegative(filteredActions.size());
		color = Color.parseColor("#ed1a1a");
		scd = new StatsChunkData("TURN", color, filteredActions.size());
		statsChunk.getDatum().add(scd);
		CollectionUtils.addAll(statsChunk.getFilteredActions(), filteredActions);

		statsChunk.computeTotal();

		if (statsChunk.getTotal() > 0) {
			statChunks.add(statsChunk);
		}
		// Holds only the chunks that passed their total check, in build order; it is empty when
		// none did.
		return statChunks;
	}
}

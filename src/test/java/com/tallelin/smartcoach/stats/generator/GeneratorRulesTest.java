/*
 * Tests each sport's static stats generator on two mirror FieldActions that share the same action
 * ids, one for a home team and one for an away team. check() runs the generator once for the home
 * team and once for the home player. Both runs must give the same chunk names and totals, and
 * every chunk's filtered actions must be exactly the home action. The remaining tests read a
 * chunk's positive and negative counts through sides().
 */
package com.tallelin.smartcoach.stats.generator;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.gson.Gson;
import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.FieldAction;
import com.tallelin.smartcoach.datatypes.Player;
import com.tallelin.smartcoach.datatypes.SimpleAction;
import com.tallelin.smartcoach.datatypes.StatsChunk;
import com.tallelin.smartcoach.datatypes.Team;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each sport's generator: a goal counts for its own team and player only; zero-total categories are dropped. */
@RunWith(RobolectricTestRunner.class)
public class GeneratorRulesTest {
	/**
	 * Matches the static generate method of every sport, so each can be passed as a method
	 * reference; callers give either a player or a team and leave the other null.
	 */
	interface Generator {
		ArrayList<StatsChunk> generate(ArrayList<FieldAction> actions, Player player, Team team, Context context);
	}

	private final Context context = RuntimeEnvironment.getApplication();

	private static FieldAction action(String side, int... ids) {
		FieldAction fa = new FieldAction();
		Team team = new Team();
		team.setUid(side);
		team.setName(side);
		team.setType(side);
		Player player = new Player();
		player.setPlayerUid(side + "-P");
		fa.setTeam(team);
		fa.setStartingPlayer(player);
		ArrayList<SimpleAction> actions = new ArrayList<>();
		for (int id : ids)
			actions.add(new Gson().fromJson("{id:" + id + "}", SimpleAction.class));
		fa.setActions(actions);
		return fa;
	}

	private static List<String> summary(ArrayList<StatsChunk> chunks, FieldAction expected) {
		List<String> names = new ArrayList<>();
		for (StatsChunk chunk : chunks) {
			names.add(chunk.getName() + "=" + chunk.getTotal());
			// Any chunk that also took the away action, or took none, fails here, since the list
			// must be exactly the expected action.
			assertEquals(Arrays.asList(expected), chunk.getFilteredActions());
		}
		return names;
	}

	/** playerList: whether the player's chunks get only the player's actions, as LiveStatsFragment.setPlayerFilter hands them. */
	private void check(Generator generator, boolean playerList, List<String> expected, int... goalIds) {
		// Both sides carry the same ids, so only the team and the starting player tell them apart.
		FieldAction mine = action("home", goalIds), theirs = action("away", goalIds);
		// The away action comes first, so a chunk that just took the first action would fail the
		// filtered-actions check.
		ArrayList<FieldAction> all = new ArrayList<>(Arrays.asList(theirs, mine));
		Player scorer = mine.getStartingPlayer();
		// With playerList set, the player run gets only the actions the scorer starts or ends;
		// CollectionUtils.select returns an ArrayList, which makes the cast hold.
		ArrayList<FieldAction> given = playerList ? (ArrayList<FieldAction>) CollectionUtils.select(all, new PredicateLibrary.StartingOrEndingPlayer(scorer)) : all;
		// Both runs must give the same summary; when playerList is false, the generator's own
		// filtering alone has to drop the away action in the player run.
		assertEquals(expected, summary(generator.generate(all, null, mine.getTeam(), context), mine));
		assertEquals(expected, summary(generator.generate(given, scorer, null, context), mine));
	}

	/** Each named chunk with a total of one. */
	private List<String> ones(int... names) {
		List<String> list = new ArrayList<>();
		for (int name : names)
			list.add(context.getString(name) + "=1");
		return list;
	}

	/** A chunk's positive and negative counts, the sides the Live stats grid shows. */
	private static String sides(ArrayList<StatsChunk> chunks, String name) {
		for (StatsChunk chunk : chunks)
			if (chunk.getName().equals(name))
				return chunk.getPositive() + "/" + chunk.getNegative();
		// A missing chunk gives null, so the caller's assert fails instead of throwing.
		return null;
	}

	/**
	 * A mutable ArrayList, the type generate takes.
	 */
	private static ArrayList<FieldAction> list(FieldAction... actions) {
		return new ArrayList<>(Arrays.asList(actions));
	}

	@Test
	public void handball() {
		check(HandballGenerator::generate, true, Arrays.asList(context.getString(R.string.hs_cat_shot) + "=1"), HandballGenerator.SHOT, HandballGenerator.GOAL);
	}

	@Test
	public void futsal() {
		check(FutsalGenerator::generate, true, Arrays.asList(context.getString(R.string.fs_cat_shot) + "=1"), FutsalGenerator.SHOT, FutsalGenerator.GOAL);
	}

	@Test
	public void soccer() {
		check(SoccerGenerator::generate, true, Arrays.asList(context.getString(R.string.ss_cat_shot) + "=1"), SoccerGenerator.SHOOT, SoccerGenerator.GOAL);
	}

	@Test
	public void basketball() {
		// Basketball names its chunks with plain strings, not resources; a made two-pointer counts
		// 2 in POINTS and 1 in SCORE.
		check(BasketGenerator::generate, false, Arrays.asList("POINTS=2", "SCORE=1"), BasketGenerator.FREE_TWO_POINTS, BasketGenerator.SCORE);
	}

	/**
	 * A player's card, foul, offside and interception rows count only what that player started, when the list
	 * holds the other players' actions too. (The shot outcome and own goal rows also show what a keeper kept
	 * goal on, which LiveStatsFragment adds to his list.)
	 */
	@Test
	public void soccerPlayerRows() {
		// An offside plus a yellow card gives one row each in offense and discipline.
		check(SoccerGenerator::generate, false, ones(R.string.ss_cat_offense, R.string.ss_cat_discipline), SoccerGenerator.OFFSIDE, SoccerGenerator.YELLOWCARD);
		check(SoccerGenerator::generate, false, ones(R.string.ss_cat_discipline), SoccerGenerator.REDCARD);
		// A direct free kick off target gives only the free kick row and no shot row.
		check(SoccerGenerator::generate, false, ones(R.string.ss_cat_dir_fk), SoccerGenerator.DIRECTFREEKICK, SoccerGenerator.OFFTARGET);
	}

	@Test
	public void hockeyPlayerRows() {
		// A fast break that was intercepted counts only in the fast break row.
		check(HockeyGenerator::generate, false, ones(R.string.hos_cat_fast_break), HockeyGenerator.FAST_BREAK, HockeyGenerator.INTERCEPTED);
		check(HockeyGenerator::generate, false, ones(R.string.hos_cat_discipline), HockeyGenerator.BLUE_CARD);
		check(HockeyGenerator::generate, false, ones(R.string.hos_cat_discipline), HockeyGenerator.RED_CARD);
		check(HockeyGenerator::generate, false, ones(R.string.hos_cat_discipline), HockeyGenerator.TEAM_FOUL);
	}

	@Test
	public void futsalAndHandballPlayerRows() {
		check(FutsalGenerator::generate, false, ones(R.string.fs_cat_discipline), FutsalGenerator.YELLOW_CARD);
		check(FutsalGenerator::generate, false, ones(R.string.fs_cat_discipline), FutsalGenerator.RED_CARD);
		// Each of the three handball sanctions counts once in discipline.
		for (int card : new int[] {HandballGenerator.YELLOW_CARD, HandballGenerator.RED_CARD, HandballGenerator.TWO_MINUTES})
			check(HandballGenerator::generate, false, ones(R.string.hs_cat_discipline), card);
	}

	/** Made field goals are on the SCORE chunk's positive side, missed free throws on the MISS chunk's negative side. */
	@Test
	public void basketballSides() {
		FieldAction two = action("home", BasketGenerator.FREE_TWO_POINTS, BasketGenerator.SCORE);
		ArrayList<FieldAction> made = list(two, action("home", BasketGenerator.FREE_THREE_POINTS, BasketGenerator.SCORE));
		// The second action has its own Player object with the same uid, and the 2 shows that it
		// still counts for the first action's player.
		assertEquals("2/0", sides(BasketGenerator.generate(made, two.getStartingPlayer(), null, context), "SCORE"));
		FieldAction freeThrow = action("home", BasketGenerator.FREE_SHOT, BasketGenerator.MISS);
		assertEquals("0/1", sides(BasketGenerator.generate(list(freeThrow), null, freeThrow.getTeam(), context), "MISS"));
	}

	/** A futsal side's lost balls and intercepted shots are on its offense chunk's negative side. */
	@Test
	public void futsalOffenseSides() {
		String offense = context.getString(R.string.fs_cat_offense);
		FieldAction lost = action("home", FutsalGenerator.OFFENSIVE, FutsalGenerator.LOST_BALL);
		assertEquals("0/1", sides(FutsalGenerator.generate(list(lost), null, lost.getTeam(), context), offense));
		FieldAction intercepted = action("home", FutsalGenerator.SHOT, FutsalGenerator.INTERCEPTED);
		assertEquals("0/1", sides(FutsalGenerator.generate(list(intercepted), null, intercepted.getTeam(), context), offense));
	}

	@Test
	public void hockey() {
		check(HockeyGenerator::generate, true, Arrays.asList(context.getString(R.string.hos_cat_shot) + "=1"), HockeyGenerator.SHOOT, HockeyGenerator.GOAL);
	}
}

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
			assertEquals(Arrays.asList(expected), chunk.getFilteredActions());
		}
		return names;
	}

	/** playerList: whether the player's chunks get only the player's actions, as LiveStatsFragment.setPlayerFilter hands them. */
	private void check(Generator generator, boolean playerList, List<String> expected, int... goalIds) {
		FieldAction mine = action("home", goalIds), theirs = action("away", goalIds);
		ArrayList<FieldAction> all = new ArrayList<>(Arrays.asList(theirs, mine));
		Player scorer = mine.getStartingPlayer();
		ArrayList<FieldAction> given = playerList ? (ArrayList<FieldAction>) CollectionUtils.select(all, new PredicateLibrary.StartingOrEndingPlayer(scorer)) : all;
		assertEquals(expected, summary(generator.generate(all, null, mine.getTeam(), context), mine));
		assertEquals(expected, summary(generator.generate(given, scorer, null, context), mine));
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
		check(BasketGenerator::generate, false, Arrays.asList("POINTS=2", "SCORE=1"), BasketGenerator.FREE_TWO_POINTS, BasketGenerator.SCORE);
	}

	@Test
	public void hockey() {
		check(HockeyGenerator::generate, true, Arrays.asList(context.getString(R.string.hos_cat_shot) + "=1"), HockeyGenerator.SHOOT, HockeyGenerator.GOAL);
	}
}

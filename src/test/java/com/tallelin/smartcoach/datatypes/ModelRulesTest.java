package com.tallelin.smartcoach.datatypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Point;
import android.os.Environment;
import android.os.Parcel;

import com.tallelin.smartcoach.rpc.Api;
import com.tallelin.smartcoach.rpc.MatchStore;
import com.tallelin.smartcoach.rpc.ServerResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static ServerResponse response(String json) {
		ServerResponse r = new ServerResponse();
		r.setResponse(json);
		return r;
	}

	private ArrayList<Position> positions() {
		return Api.parsePositions(response("[{\"position_id\":1,\"name\":\"Goalkeeper\",\"short_name\":\"GK\",\"is_goalkeeper\":true}]"), context, "coach");
	}

	private static Team team(String uid, String type, Position position, String... names) {
		Team team = new Team();
		team.setUid(uid);
		team.setName(uid + " FC");
		team.setType(type);
		for (int i = 0; i < names.length; i++) {
			Player p = new Player();
			p.setPlayerUid(uid + "-P" + i);
			p.setMatchPlayerUid(uid + "-M" + i);
			p.setFirstName(names[i]);
			p.setLastName("Rossi");
			p.setNumber(i + 4);
			p.setPositionId(position.getPositionId());
			p.setPosition(position);
			p.setEnroll(true);
			p.setIsOnField(true);
			team.getPlayers().add(p);
		}
		return team;
	}

	// As LiveActivity: team and player picked, field tapped, menu entry chosen.
	private static FieldAction action(Team team, int player, MenuEntry entry, int time) {
		FieldAction fa = new FieldAction();
		fa.setTimes(time, time);
		fa.setTeam(team);
		fa.setStartingPlayer(team.getPlayers().get(player));
		fa.setStartingPosition(new Point(200, 750));
		fa.setDirection("right");
		fa.setActions(entry.getActions());
		fa.setEntry(entry);
		return fa;
	}

	@Test
	public void teamParcelKeepsItsPlayers() {
		Team team = team("H", "home", positions().get(0), "Ada", "Bea", "Cleo");
		team.setGoalKeeper(team.getPlayers().get(1));
		Parcel parcel = Parcel.obtain();
		team.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Team back = Team.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals(team, back);
		assertEquals(team.getPlayers(), back.getPlayers());
		for (int i = 0; i < 3; i++) {
			Player a = team.getPlayers().get(i), b = back.getPlayers().get(i);
			assertEquals(a.getMatchPlayerUid(), b.getMatchPlayerUid());
			assertEquals(a.getNumber(), b.getNumber());
			assertEquals(a.getFirstName() + a.getLastName(), b.getFirstName() + b.getLastName());
			assertTrue(b.getPosition().getIsGoalkeeper() && b.getIsOnField() && b.getEnroll());
		}
		assertEquals("H-P1", back.getGoalKeeper().getPlayerUid());
	}

	@Test
	public void offlineSavedMatchReadsBackThroughTheStore() {
		FullDataBundle bundle = FullDataBundle.getInstance();
		ArrayList<Position> positions = positions();
		ArrayList<SimpleAction> simpleActions = Api.parseSimpleActionsResponse(response("[{\"id\":7,\"name\":\"Shot\",\"role\":\"SHOT\"},"
				+ "{\"id\":8,\"name\":\"Yellow\",\"role\":\"YELLOW_CARD\"}]"), context, "coach");
		ArrayList<MenuEntry> menu = Api.parseMenu(response("[{\"uid\":\"E1\",\"entry_actions\":[{\"type\":\"normal\",\"simple_action\":{\"id\":7}}]},"
				+ "{\"uid\":\"E2\",\"entry_actions\":[{\"type\":\"normal\",\"simple_action\":{\"id\":8}}]}]"), context, "coach");
		bundle.setUserName("coach");
		bundle.setSimpleActions(simpleActions);
		bundle.setPositions(positions);
		bundle.setFullMenu(menu);
		bundle.setCustomActions(new ArrayList<CustomAction>());
		bundle.setUserDefinedCustomActions(new ArrayList<CustomAction>());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		try {
			Match match = new Match();
			match.setUid("M1");
			match.setHomeTeam(team("H", "home", positions.get(0), "Ada", "Bea"));
			match.setAwayTeam(team("A", "away", positions.get(0), "Cleo"));
			match.getFieldActions().add(action(match.getHomeTeam(), 1, menu.get(1), 30));
			match.getFieldActions().add(action(match.getAwayTeam(), 0, menu.get(0), 10));
			new MatchStore("coach").addOfflineMatch(context, new SavedMatch("M1", 1, true, 0), match);

			MatchStore store = new MatchStore("coach");
			store.loadFromDevice(context);
			Match back = store.getMatch(context, "M1", positions, menu, bundle.getCustomActions());

			assertEquals(match.getHomeTeam(), back.getHomeTeam());
			assertEquals(match.getAwayTeam(), back.getAwayTeam());
			assertEquals(match.getHomeTeam().getPlayers(), back.getHomeTeam().getPlayers());
			Player bea = back.getHomeTeam().getPlayers().get(1);
			assertEquals("Bea", bea.getFirstName());
			assertEquals(5, bea.getNumber());
			assertSame(positions.get(0), bea.getPosition());

			assertEquals(2, back.getFieldActions().size());
			FieldAction shot = back.getFieldActions().get(0), card = back.getFieldActions().get(1);
			assertSame(back.getAwayTeam(), shot.getTeam());
			assertSame(back.getAwayTeam().getPlayers().get(0), shot.getStartingPlayer());
			assertSame(simpleActions.get(0), shot.getActions().get(0));
			assertSame(menu.get(0), shot.getEntry());
			assertEquals(new Point(200, 750), shot.getStartingPosition());
			assertSame(bea, card.getStartingPlayer());
			assertSame(simpleActions.get(1), card.getActions().get(0));
			assertTrue(bea.hasYellowCard());
		} finally {
			bundle.setUserName(null);
			bundle.setSimpleActions(null);
			bundle.setPositions(null);
			bundle.setFullMenu(null);
			bundle.setCustomActions(null);
			bundle.setUserDefinedCustomActions(null);
		}
	}
}

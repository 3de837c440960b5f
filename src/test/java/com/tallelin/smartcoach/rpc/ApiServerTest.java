/*
 * Runs the app's Api requests end to end: each request gets a Handler on the paused main looper,
 * idling that looper collects the ServerResponse it posts, and Api's static parsers turn the reply
 * into app datatypes. The token is kept in the FullDataBundle singleton, so setUp clears it, and
 * loginAsCoach must come before every call except login.
 */
package com.tallelin.smartcoach.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.tallelin.smartcoach.TestSupport;
import com.tallelin.smartcoach.datatypes.CustomAction;
import com.tallelin.smartcoach.datatypes.FieldAction;
import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.Match;
import com.tallelin.smartcoach.datatypes.MatchInfo;
import com.tallelin.smartcoach.datatypes.MenuEntry;
import com.tallelin.smartcoach.datatypes.Position;
import com.tallelin.smartcoach.datatypes.SimpleAction;
import com.tallelin.smartcoach.datatypes.Team;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.UUID;
import java.util.function.Consumer;

/** The app's own Api calls and parsers against the replacement server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ApiServerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final Api api = new Api();

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.startServer();
	}

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTasks then run their background work on the calling thread, so by the time call()
		// idles the looper the request is done and its reply message is queued.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// FullDataBundle is a process-wide singleton that Robolectric does not reset, so a token
		// left by an earlier test would turn the first 442 check below into a 200.
		FullDataBundle.getInstance().setApiToken(FullDataBundle.NO_TOKEN);
	}

	private ServerResponse call(Consumer<Handler> request) {
		// A one-slot array, because the lambda below cannot assign a local variable.
		ServerResponse[] reply = new ServerResponse[1];
		request.accept(new Handler(Looper.getMainLooper(), msg -> {
			reply[0] = (ServerResponse) msg.obj;
			return true;
		}));
		// Runs every message queued on the main looper; if the request posted nothing, reply[0]
		// stays null and the assert fails the test.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(reply[0]);
		return reply[0];
	}

	private ServerResponse login(String user, String pass) {
		return call(h -> api.getToken(user, pass, "1.0", "ANDROID_APP", h));
	}

	private void loginAsCoach() {
		ServerResponse ok = login("coach", "coach1");
		assertEquals(200, ok.getCode());
		// The parsed profile's token goes into FullDataBundle, and the later Api calls take it
		// from there, as the 200 from checkConnection afterwards shows.
		FullDataBundle.getInstance().setApiToken(Api.parseUserProfile(ok, context, "coach").getToken());
	}

	@Test
	public void onlyTheLoginTokenOpensTheOtherCalls() {
		// 442 is the invalid-token code the server gives while no token is set.
		assertEquals(442, call(api::checkConnection).getCode());
		assertEquals(Api.USER_WRONG_LOGIN, login("coach", "wrong").getCode());
		loginAsCoach();
		assertEquals(200, call(api::checkConnection).getCode());
	}

	@Test
	public void uploadedMatchComesBack() {
		loginAsCoach();
		FullDataBundle bundle = FullDataBundle.getInstance();
		ArrayList<SimpleAction> actions = Api.parseSimpleActionsResponse(call(api::getSimpleActions), context, "coach");
		ArrayList<MenuEntry> menu = Api.parseMenu(call(h -> api.getMenu(1, h)), context, "coach");
		ArrayList<Position> positions = Api.parsePositions(call(api::getPositions), context, "coach");
		ArrayList<Team> teams = Api.parseFavoriteTeams(positions, call(api::getFavoriteTeams), context, "coach");
		// These are held on the shared bundle only while this test runs; the finally block sets
		// both back to null so later tests do not see them.
		bundle.setSimpleActions(actions);
		bundle.setUserDefinedCustomActions(new ArrayList<CustomAction>());
		try {
			String uid = UUID.randomUUID().toString().toUpperCase();
			Match match = new Match();
			match.setUid(uid);
			match.setDate("2015-03-07 14:30:00");
			match.setVenue("Dragao Arena");
			match.setSportId(1);
			// This needs at least two favourite teams, and further down at least four players in
			// the home team.
			match.setHomeTeam(teams.get(0));
			match.setAwayTeam(teams.get(1));
			assertEquals(200, call(h -> api.updateMatch(uid, match, 30, 5, h)).getCode());

			// As LiveActivity: a goal by the home team's fourth player, picked from the menu.
			FieldAction goal = new FieldAction();
			goal.setTimes(754, 812);
			goal.setTeam(match.getHomeTeam());
			goal.setStartingPlayer(match.getHomeTeam().getPlayers().get(3));
			goal.setStartingPosition(new Point(420, 610));
			goal.setGoalPosition(new Point(310, 120));
			// The first menu entry has to stand for a goal, since the match list must then count
			// one home goal.
			goal.setEntry(menu.get(0));
			goal.setActions(menu.get(0).getActions());
			JsonArray events = new JsonArray();
			events.add(goal.getExportJson(true, false));
			Api.InsertResponse reply = Api.parseSendActionsResponse(call(h -> api.sendFieldActions(uid, events, h)), context);
			assertEquals(goal.getUid(), reply.getMessages().get(0).getUid());
			assertTrue(reply.getMessages().get(0).isInserted());

			MatchInfo info = null;
			// If the uploaded match is not listed, info stays null and the next line throws.
			for (MatchInfo i : Api.parseMatchList(call(api::getMatchList), context)) if (i.getUid().equals(uid)) info = i;
			assertEquals(1, info.getGoalsHome());
			assertEquals(0, info.getGoalsAway());
			// updateMatch creates the match at version 1, and the single event insert raises it to
			// 2, since the server bumps the version once per request that changes items.
			assertEquals(2, info.getVersion());

			Match back = Api.parseMatch(positions, menu, new ArrayList<CustomAction>(), call(h -> api.getMatch(uid, h)), context);
			FieldAction got = back.getFieldActions().get(0);
			assertEquals(goal.getUid(), got.getUid());
			// The parsed event must point at the parsed match's own home team object, not at a
			// copy.
			assertSame(back.getHomeTeam(), got.getTeam());
			assertEquals(goal.getStartingPlayer().getPlayerUid(), got.getStartingPlayer().getPlayerUid());
			assertEquals(menu.get(0).getActions(), got.getActions());
			assertTrue(got.hasGoal() && !got.isTainted());
		} finally {
			bundle.setSimpleActions(null);
			bundle.setUserDefinedCustomActions(null);
		}
	}
}

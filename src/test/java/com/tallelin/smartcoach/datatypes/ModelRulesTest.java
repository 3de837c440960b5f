/*
 * Checks the data model's rules under Robolectric: parcel round trips for actions, tactical slides
 * and sequences and teams; slide positions as slides are added, replaced and deleted; thumbnail
 * size at low density; tactical sequences and offline matches written to the device and read back;
 * and the per-sport asset cache. Helpers build objects the way the app does, with positions,
 * simple actions and menus parsed by Api from JSON replies, teams of numbered players, and field
 * actions filled as on the live screen. Tests that touch storage mount it, run AsyncTasks inline
 * and reset the shared bundle in finally.
 */
package com.tallelin.smartcoach.datatypes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.tallelin.smartcoach.datatypes.tactical.TacticalPlayer;
import com.tallelin.smartcoach.datatypes.tactical.TacticalSequence;
import com.tallelin.smartcoach.datatypes.tactical.TacticalSequenceIndex;
import com.tallelin.smartcoach.datatypes.tactical.TacticalSlide;
import com.tallelin.smartcoach.rpc.Api;
import com.tallelin.smartcoach.rpc.MatchStore;
import com.tallelin.smartcoach.rpc.SaveTacticalSequenceTask;
import com.tallelin.smartcoach.rpc.ServerResponse;
import com.tallelin.smartcoach.util.AssetUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Wraps a JSON string as a server reply so the Api parsers can be fed without a server.
	 */
	private static ServerResponse response(String json) {
		ServerResponse r = new ServerResponse();
		r.setResponse(json);
		return r;
	}

	private ArrayList<Position> positions() {
		// A single position with id 1 flagged as goalkeeper; every test player gets it, which is
		// why each player read back reports a goalkeeper position.
		return Api.parsePositions(response("[{\"position_id\":1,\"name\":\"Goalkeeper\",\"short_name\":\"GK\",\"is_goalkeeper\":true}]"), context, "coach");
	}

	/**
	 * Player i gets uids "<uid>-P<i>" and "<uid>-M<i>" and number i + 4, so "Bea" at index 1 is
	 * number 5 with uid "H-P1"; all are enrolled and on the field.
	 */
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
		// Start and end times are equal, the action list is taken from the menu entry so the two
		// agree, and the start point (200, 750) is checked again after reload.
		fa.setTimes(time, time);
		fa.setTeam(team);
		fa.setStartingPlayer(team.getPlayers().get(player));
		fa.setStartingPosition(new Point(200, 750));
		fa.setDirection("right");
		fa.setActions(entry.getActions());
		fa.setEntry(entry);
		return fa;
	}

	private static <T extends Parcelable> T parcelled(T value, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		value.writeToParcel(parcel, 0);
		// Rewinding to position 0 makes the creator read from the start of what was just written;
		// recycling then returns the parcel to the pool.
		parcel.setDataPosition(0);
		T back = creator.createFromParcel(parcel);
		parcel.recycle();
		return back;
	}

	// A sequence of two slides, as the tactical board adds them, each with a drawing and a player.
	private static TacticalSequence sequence() {
		TacticalSequence sequence = new TacticalSequence();
		for (int i = 1; i <= 2; i++) {
			TacticalSlide slide = new TacticalSlide();
			slide.setBitmap(Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888));
			slide.getPlayers().add(new TacticalPlayer(i, new Point(100 * i, 250), "home"));
			// addSlideAutoPosition numbers the two slides 1 and 2; the fixed date, thumbnail bytes
			// and uid-based cache path give the parcel test known values to compare.
			sequence.addSlideAutoPosition(slide);
		}
		sequence.setName("Corner");
		sequence.setDate(new Date(1700000000000L));
		sequence.setRawThumbnail(new byte[] {1, 2, 3});
		sequence.setCacheFile("/coach/" + sequence.getUid() + "_tactical.cache.gz");
		return sequence;
	}

	@Test
	public void actionsKeepEveryFieldThroughAParcel() {
		CustomAction custom = new CustomAction();
		custom.setType(CustomAction.QUICK_FIRE);
		custom.setOrder(3);
		custom.setIsLive(false);
		custom.setShowCounter(false);
		custom.setShowTime(true);
		custom.setTimeStart(9);
		custom.setTimeEnd(4);
		// One home and two away counter steps should read back as 1 and 2; the product 9 * 4
		// checks both time bounds in one assertion.
		custom.addHomeCounter();
		custom.addAwayCounter();
		custom.addAwayCounter();
		CustomAction back = parcelled(custom, CustomAction.CREATOR);
		assertTrue(back.isQuickFire());
		assertEquals(3, back.getOrder());
		assertFalse(back.getIsLive() || back.getShowCounter());
		assertTrue(back.getShowTime());
		assertEquals(9 * 4, back.getTimeStart() * back.getTimeEnd());
		assertEquals(1, back.getHomeCounter());
		assertEquals(2, back.getAwayCounter());

		FieldAction field = new FieldAction();
		field.setDeviceId("tablet-7");
		field.setPeriodType(FieldAction.EXTRA_PERIOD);
		field.utcTime = new Date(1700000000000L);
		FieldAction fieldBack = parcelled(field, FieldAction.CREATOR);
		assertEquals("tablet-7", fieldBack.getDeviceId());
		assertEquals(FieldAction.EXTRA_PERIOD, fieldBack.getPeriodType());
		assertEquals(field.utcTime, fieldBack.utcTime);
	}

	@Test
	public void tacticalSlidesAndSequencesKeepTheirIdentityThroughAParcel() {
		TacticalSequence sequence = sequence();
		TacticalSequence back = parcelled(sequence, TacticalSequence.CREATOR);
		assertEquals(sequence.getUid(), back.getUid());
		assertEquals(sequence.getDate(), back.getDate());
		assertEquals(sequence.getCacheFile(), back.getCacheFile());
		assertArrayEquals(sequence.getRawThumbnail(), back.getRawThumbnail());
		for (int i = 0; i < 2; i++) {
			assertEquals(sequence.getSlides().get(i).getUid(), back.getSlides().get(i).getUid());
			assertEquals(i + 1, back.getSlides().get(i).getPosition());
		}
		TacticalSlide third = new TacticalSlide();
		// A slide added after the round trip gets position 3, so the next position comes from the
		// restored slides.
		back.addSlideAutoPosition(third);
		assertEquals(3, third.getPosition());
	}

	@Test
	public void slidePositionsFollowTheirPlaceInTheSequence() {
		TacticalSequence copy = sequence().copy();
		assertEquals(2, copy.getSlides().get(1).getPosition());
		TacticalSlide replacement = copy.getSlides().get(1).copy();
		// The copy of the second slide replaces it in place, at index 1.
		copy.replaceSlide(replacement);
		assertSame(replacement, copy.getSlides().get(1));

		// After the last slide is deleted a new one takes position 2, and replacing it with its
		// copy keeps two slides rather than appending a third.
		copy.deleteLastSlide();
		TacticalSlide added = new TacticalSlide();
		copy.addSlideAutoPosition(added);
		assertEquals(2, added.getPosition());
		copy.replaceSlide(added.copy());
		assertEquals(2, copy.getSlides().size());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "ldpi")
	public void thumbnailIsDrawnBelowDensityOne() {
		// Under ldpi the density is 0.75, below 1; the thumbnail decoded back from the stored
		// bytes must still be 150 by 75 px.
		TacticalSequence sequence = sequence();
		sequence.generateThumbnail(1, context);
		Bitmap thumbnail = BitmapFactory.decodeByteArray(sequence.getRawThumbnail(), 0, sequence.getRawThumbnail().length);
		assertEquals(150, thumbnail.getWidth());
		assertEquals(75, thumbnail.getHeight());
	}

	@Test
	public void savedSequenceReadsBackItsDate() {
		// The user name is set for the save and reset to null in finally; storage is mounted and
		// AsyncTasks run inline so the sequence file is written before the index is saved and
		// reloaded.
		FullDataBundle.getInstance().setUserName("coach");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		try {
			TacticalSequence sequence = sequence();
			new SaveTacticalSequenceTask(context).execute(sequence);
			TacticalSequenceIndex index = new TacticalSequenceIndex();
			index.addSequence(sequence);
			index.saveToDevice(context);

			TacticalSequenceIndex reloaded = new TacticalSequenceIndex();
			reloaded.loadFromDevice(context);
			// The date is read back twice: from the index entry and from the whole sequence loaded
			// by uid.
			assertEquals(sequence.getDate(), reloaded.getSlideIndexByUid(sequence.getUid()).getDate());
			assertEquals(sequence.getDate(), reloaded.loadSequenceFromDevice(context, sequence.getUid()).getDate());
		} finally {
			FullDataBundle.getInstance().setUserName(null);
		}
	}

	@Test
	public void sportAssetsAreCachedForEachSport() throws Exception {
		// Two sports with a slide of their own under the same file name.
		File sports = new File(context.getCacheDir(), "sports.zip");
		// Two entries share the name slide.png under sport folders 1 and 2, with widths 10 and 20
		// px so the test can tell which one came back.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(sports))) {
			for (int sport = 1; sport <= 2; sport++) {
				zip.putNextEntry(new ZipEntry("assets/sport/" + sport + "/slide.png"));
				ImageIO.write(new BufferedImage(10 * sport, 10, BufferedImage.TYPE_INT_ARGB), "png", zip);
				zip.closeEntry();
			}
		}
		AssetManager assets = new AssetManager();
		// The zip is added as an asset path, and the wrapper context answers getResources with
		// Resources built on it, so AssetUtil reads these assets.
		assets.addAssetPath(sports.getPath());
		final Resources resources = new Resources(assets, context.getResources().getDisplayMetrics(), context.getResources().getConfiguration());
		Context withSports = new ContextWrapper(context) {
			@Override
			public Resources getResources() {
				return resources;
			}
		};
		// AssetUtil's cache is reached through a static call, so it is cleared before and after to
		// keep other tests' entries out and leave none behind.
		AssetUtil.clearCache();
		try {
			assertEquals(10, AssetUtil.getSlide(1, withSports).getWidth());
			// Width 20 for sport 2 shows that cached entries are kept apart by sport, not by file
			// name alone.
			assertEquals(20, AssetUtil.getSlide(2, withSports).getWidth());
		} finally {
			AssetUtil.clearCache();
		}
	}

	@Test
	public void teamParcelKeepsItsPlayers() {
		Team team = team("H", "home", positions().get(0), "Ada", "Bea", "Cleo");
		// The second player is made goalkeeper; after the round trip it is found again by uid
		// "H-P1".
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
	public void offlineSavedMatchReadsBackThroughTheStore() throws Exception {
		FullDataBundle bundle = FullDataBundle.getInstance();
		ArrayList<Position> positions = positions();
		// Simple actions 7 (Shot) and 8 (Yellow), and menu entries E1 and E2, each pointing to one
		// of them by id.
		ArrayList<SimpleAction> simpleActions = Api.parseSimpleActionsResponse(response("[{\"id\":7,\"name\":\"Shot\",\"role\":\"SHOT\"},"
				+ "{\"id\":8,\"name\":\"Yellow\",\"role\":\"YELLOW_CARD\"}]"), context, "coach");
		ArrayList<MenuEntry> menu = Api.parseMenu(response("[{\"uid\":\"E1\",\"entry_actions\":[{\"type\":\"normal\",\"simple_action\":{\"id\":7}}]},"
				+ "{\"uid\":\"E2\",\"entry_actions\":[{\"type\":\"normal\",\"simple_action\":{\"id\":8}}]}]"), context, "coach");
		// The shared bundle is filled with these lists before saving, and every value is cleared
		// in finally.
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
			// Bea (home, index 1) gets the yellow-card entry at time 30, and Cleo (away) the shot
			// entry at time 10.
			match.getFieldActions().add(action(match.getHomeTeam(), 1, menu.get(1), 30));
			match.getFieldActions().add(action(match.getAwayTeam(), 0, menu.get(0), 10));
			new MatchStore("coach").addOfflineMatch(context, new SavedMatch("M1", 1, true, 0), match);

			MatchStore store = new MatchStore("coach");
			store.loadFromDevice(context);
			// A new store loads its index from the device and rebuilds the match from the given
			// positions, menu and custom actions.
			Match back = store.getMatch(context, "M1", positions, menu, bundle.getCustomActions());

			assertEquals(match.getHomeTeam(), back.getHomeTeam());
			assertEquals(match.getAwayTeam(), back.getAwayTeam());
			assertEquals(match.getHomeTeam().getPlayers(), back.getHomeTeam().getPlayers());
			Player bea = back.getHomeTeam().getPlayers().get(1);
			assertEquals("Bea", bea.getFirstName());
			assertEquals(5, bea.getNumber());
			// The position is the very object passed in, not a copy.
			assertSame(positions.get(0), bea.getPosition());

			assertEquals(2, back.getFieldActions().size());
			// The shot, added second at time 10, comes back first, ahead of the card at time 30;
			// its team, player, simple action and menu entry are the same objects the reload was
			// given or rebuilt.
			FieldAction shot = back.getFieldActions().get(0), card = back.getFieldActions().get(1);
			assertSame(back.getAwayTeam(), shot.getTeam());
			assertSame(back.getAwayTeam().getPlayers().get(0), shot.getStartingPlayer());
			assertSame(simpleActions.get(0), shot.getActions().get(0));
			assertSame(menu.get(0), shot.getEntry());
			assertEquals(new Point(200, 750), shot.getStartingPosition());
			assertSame(bea, card.getStartingPlayer());
			assertSame(simpleActions.get(1), card.getActions().get(0));
			assertTrue(bea.hasYellowCard());

			// A main cache newer than the autosave offers no recovery; an unreadable autosave is
			// passed over for the main cache.
			SavedMatch autoSaved = new SavedMatch("M1", 1, true, 0);
			// Both the autosave and the main cache are written; their modification times are then
			// set a minute apart.
			autoSaved.autoSaveInCache(context, "coach", match);
			new MatchStore("coach").addOfflineMatch(context, autoSaved, match);
			File main = new File(context.getExternalFilesDir(null), "coach/M1_match.cache.gz");
			File auto = new File(context.getExternalFilesDir(null), "coach/M1_match_autosave.cache.gz");
			// With the autosave a minute older, the main cache's two actions are read and no
			// dialog is shown.
			assertTrue(auto.setLastModified(main.lastModified() - 60000));
			store = new MatchStore("coach");
			store.loadFromDevice(context);
			assertEquals(2, store.getMatch(context, "M1", positions, menu, bundle.getCustomActions()).getFieldActions().size());
			assertNull(ShadowAlertDialog.getLatestAlertDialog());

			Files.write(auto.toPath(), new byte[] {31, -117, 8, 0}); // a gzip header cut short
			// With the autosave a minute newer but unreadable, the store still returns the main
			// cache's two actions.
			assertTrue(auto.setLastModified(main.lastModified() + 60000));
			store = new MatchStore("coach");
			store.loadFromDevice(context);
			assertEquals(2, store.getMatch(context, "M1", positions, menu, bundle.getCustomActions()).getFieldActions().size());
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

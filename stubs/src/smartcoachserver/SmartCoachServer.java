// Replacement of the SmartCoach server, written for running and testing the app here.
package smartcoachserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The app's HTTP JSON API in memory: form-encoded POSTs in, {success, code 200, data} out, or a
 * non-200 status with {"error":{code, message}}. Data starts from the seed file.
 */
public class SmartCoachServer {
	public static final String SEED = "stubs/seed.json";
	// Default Gson leaves out null members, which the app's Gson would write over its defaults.
	private static final Gson GSON = new Gson();
	private static final Set<String> SPECIAL_TYPES = Set.of("stPeriodStart", "stPeriodEnd", "stPeriodOvertimeStart",
			"stPeriodOvertimeEnd", "stSubstitution", "stTimeout");

	private final JsonObject seed;
	private final Map<String, JsonObject> tokens = new HashMap<>();
	private final Map<Integer, JsonObject> actions = new HashMap<>();
	private final Map<Integer, Map<String, JsonObject>> customActions = new HashMap<>();
	private final Map<String, Match> matches = new LinkedHashMap<>();

	private static class Match {
		int owner, version = 1;
		final JsonObject data = new JsonObject();
		final Map<String, Map<String, JsonObject>> items = Map.of("events", new LinkedHashMap<>(),
				"specials", new LinkedHashMap<>(), "cues", new LinkedHashMap<>());
	}

	private static class Err extends RuntimeException {
		final int status, code;

		Err(int status, int code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	/** An InsertResponse: counters plus one message per item that has a uid. */
	private static class Insert {
		final JsonObject out = new JsonObject();
		final JsonArray messages = new JsonArray();

		Insert() {
			for (String k : new String[] {"inserted", "updated", "deleted", "errors"}) out.addProperty(k, 0);
			out.add("messages", messages);
		}

		void msg(String uid, int code, String type) {
			String counter = code == 0 ? type : "errors";
			out.addProperty(counter, out.get(counter).getAsInt() + 1);
			if (uid == null) return;
			JsonObject m = new JsonObject();
			m.addProperty("uid", uid);
			m.addProperty("code", code);
			m.addProperty("message", switch (code) {
				case 0 -> "OK";
				case 2 -> "uid already stored";
				case 3 -> "match not found";
				case 4 -> "no team";
				case 14 -> "custom action has no name";
				case 15 -> "no custom action";
				case 18 -> "event does not exist on match";
				case 19 -> "no special type";
				case 21 -> "substitution without players";
				case 23 -> "cue does not exist on match";
				default -> "special type not implemented";
			});
			m.addProperty("type", type);
			messages.add(m);
		}
	}

	private SmartCoachServer(JsonObject seed) {
		this.seed = seed;
		for (JsonElement e : seed.getAsJsonArray("users")) {
			JsonObject u = e.getAsJsonObject();
			if (u.get("state").getAsString().equals("active")) tokens.put(token(u), u);
		}
		for (JsonElement e : seed.getAsJsonArray("actions")) actions.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
		for (JsonElement e : seed.getAsJsonArray("teams")) {
			for (JsonElement p : e.getAsJsonObject().getAsJsonArray("players")) {
				JsonObject player = p.getAsJsonObject();
				player.addProperty("match_player_uid", UUID.randomUUID().toString().toUpperCase());
				for (String k : new String[] {"incognito", "is_on_field", "enroll", "is_team_goalkeeper"}) player.addProperty(k, false);
			}
		}
		for (JsonElement e : seed.getAsJsonArray("custom_actions")) {
			JsonObject a = e.getAsJsonObject();
			customActions.computeIfAbsent(a.get("owner").getAsInt(), k -> new LinkedHashMap<>()).put(a.get("uid").getAsString(), a);
		}
	}

	/** Starts the server on 127.0.0.1 (port 0 = any free port) and returns its URL, ending in "/". */
	public static String start(int port, String seedPath) throws IOException {
		SmartCoachServer s = new SmartCoachServer(JsonParser.parseString(Files.readString(Path.of(seedPath))).getAsJsonObject());
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", s::handle);
		http.start();
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public static String start(int port) throws IOException {
		return start(port, SEED);
	}

	/** Arguments: PORT [SEED_PATH]. The server thread keeps the JVM running. */
	public static void main(String[] args) throws IOException {
		System.out.println("SmartCoach replacement server at " + start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : SEED));
	}

	// Tokens are derived from the account, so they stay valid across restarts.
	private static String token(JsonObject u) {
		return UUID.nameUUIDFromBytes((u.get("user_id") + "/" + u.get("username") + "/" + u.get("password"))
				.getBytes(StandardCharsets.UTF_8)).toString();
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		long start = System.nanoTime();
		int status = 200;
		JsonObject reply = new JsonObject();
		try {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
			JsonElement data = call(ex.getRequestURI().getPath().substring(1), form, ex.getRequestHeaders().getFirst("x-auth-token-vo"));
			reply.addProperty("success", true);
			reply.addProperty("exec_time", (System.nanoTime() - start) / 1e9f);
			reply.addProperty("code", 200);
			reply.addProperty("message", "OK");
			reply.addProperty("data", GSON.toJson(data));
		} catch (Err e) {
			status = e.status;
			reply = error(e.code, e.getMessage());
		} catch (JsonParseException | IllegalStateException | IllegalArgumentException | UnsupportedOperationException e) {
			status = 400;
			reply = error(17, "invalid property: " + e.getMessage());
		} catch (RuntimeException e) {
			status = 500;
			reply = error(500, e.toString());
		}
		byte[] body = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static JsonObject error(int code, String message) {
		JsonObject e = new JsonObject(), r = new JsonObject();
		e.addProperty("code", code);
		e.addProperty("message", message);
		r.add("error", e);
		return r;
	}

	private JsonElement call(String method, Map<String, String> form, String token) {
		if (method.equals("v1/version/is_latest_version_on_playstore"))
			return new JsonPrimitive(Integer.parseInt(param(form, "version")) >= seed.get("latest_version").getAsInt());
		if (method.equals("v1/auth/get_token")) return getToken(param(form, "user"), param(form, "pass"));
		JsonObject u = token == null ? null : tokens.get(token);
		if (u == null) throw new Err(401, 442, "Invalid token");
		int user = u.get("user_id").getAsInt(), sport = u.get("sport_id").getAsInt();
		return switch (method) {
			case "v1/auth/check_connection" -> new JsonPrimitive(true);
			case "v1/position/positions" -> bySport("positions", sport);
			case "v2/action/actions" -> bySport("actions", sport);
			case "v1/sport/sport_definitions" -> bySport("sport_definitions", sport).get(0);
			case "v2/menu/live_menu" -> menu(Integer.parseInt(param(form, "sport_id")));
			case "v1/team/teams" -> owned(seed.getAsJsonArray("teams"), user);
			case "v1/customaction/custom_actions" -> listCustomActions(user, param(form, "type"));
			case "v1/customaction/create_custom_actions" -> createCustomActions(user, JsonParser.parseString(param(form, "custom_actions")).getAsJsonArray());
			case "v2/match/matches_list" -> {
				JsonArray list = new JsonArray();
				for (Match m : matches.values()) if (m.owner == user) list.add(info(m));
				yield list;
			}
			case "v4/match/match" -> fullMatch(ownMatch(user, param(form, "match_uid")));
			case "v3/match/update_match" -> updateMatch(user, form);
			case "v4/event/add_events" -> addItems(user, form, "events_list", "events");
			case "v4/specialaction/add_special_actions" -> addItems(user, form, "special_actions", "specials");
			case "v4/customactioncue/add_custom_actions_cues" -> addItems(user, form, "custom_actions_cues", "cues");
			default -> throw new Err(404, 404, "Unknown method " + method);
		};
	}

	private static String param(Map<String, String> form, String name) {
		String value = form.get(name);
		if (value == null) throw new Err(400, 17, "property required: " + name);
		return value;
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static boolean isObj(JsonObject o, String key) {
		return o.get(key) != null && o.get(key).isJsonObject();
	}

	private JsonObject getToken(String name, String pass) {
		for (JsonElement e : seed.getAsJsonArray("users")) {
			JsonObject u = e.getAsJsonObject();
			if (!u.get("username").getAsString().equals(name) || !u.get("password").getAsString().equals(pass)) continue;
			switch (u.get("state").getAsString()) {
				case "expired" -> throw new Err(403, 1, "Account expired");
				case "blocked" -> throw new Err(403, 3, "Account blocked");
				case "no_permission" -> throw new Err(403, 4, "No permission for this app");
			}
			JsonObject profile = new JsonObject();
			profile.addProperty("token", token(u));
			for (String k : new String[] {"user_id", "name", "sport_id"}) profile.add(k, u.get(k));
			return profile;
		}
		throw new Err(401, 2, "Wrong user or password");
	}

	private JsonArray bySport(String key, int sport) {
		JsonArray out = new JsonArray();
		for (JsonElement e : seed.getAsJsonArray(key)) if (e.getAsJsonObject().get("sport_id").getAsInt() == sport) out.add(e);
		return out;
	}

	private static JsonArray owned(JsonArray all, int user) {
		JsonArray out = new JsonArray();
		for (JsonElement e : all) if (e.getAsJsonObject().get("owner").getAsInt() == user) out.add(e);
		return out;
	}

	// Seed menu entries name their simple actions by id; the reply embeds the full actions.
	private JsonArray menu(int sport) {
		JsonArray out = new JsonArray();
		for (JsonElement e : bySport("menu", sport)) {
			JsonObject entry = e.getAsJsonObject().deepCopy();
			for (JsonElement ea : entry.getAsJsonArray("entry_actions")) {
				JsonObject step = ea.getAsJsonObject();
				if (step.has("action")) step.add("simple_action", actions.get(step.remove("action").getAsInt()));
			}
			out.add(entry);
		}
		return out;
	}

	private JsonArray listCustomActions(int user, String type) {
		JsonArray out = new JsonArray();
		for (JsonObject a : customActions.getOrDefault(user, Map.of()).values()) {
			if (!type.equals("all") && !(a.has(type) && a.get(type).getAsBoolean())) continue;
			out.add(synced(a, false));
		}
		return out;
	}

	/** Inserts or updates the user's custom action; returns whether it was known. */
	private boolean saveCustomAction(int user, JsonObject a) {
		Map<String, JsonObject> mine = customActions.computeIfAbsent(user, k -> new LinkedHashMap<>());
		JsonObject stored = mine.get(str(a, "uid"));
		boolean known = stored != null;
		if (!known) {
			stored = new JsonObject();
			stored.addProperty("uid", str(a, "uid"));
			stored.addProperty("is_live", true);
			stored.addProperty("is_vo", false);
			mine.put(str(a, "uid"), stored);
		}
		for (String k : new String[] {"name", "color", "is_live"}) if (a.has(k) && !a.get(k).isJsonNull()) stored.add(k, a.get(k));
		return known;
	}

	private JsonObject createCustomActions(int user, JsonArray items) {
		Insert out = new Insert();
		for (JsonElement e : items) {
			JsonObject a = e.getAsJsonObject();
			String uid = str(a, "uid");
			if (uid == null) out.msg(null, 1, "inserted");
			else if (str(a, "name") == null) out.msg(uid, 14, "inserted");
			else out.msg(uid, 0, saveCustomAction(user, a) ? "updated" : "inserted");
		}
		return out.out;
	}

	private Match ownMatch(int user, String uid) {
		Match m = matches.get(uid);
		if (m == null || m.owner != user) throw new Err(404, 3, "Match not found");
		return m;
	}

	private JsonObject updateMatch(int user, Map<String, String> form) {
		String uid = param(form, "match_uid");
		JsonObject data = JsonParser.parseString(param(form, "match_data")).getAsJsonObject();
		if (!isObj(data, "home_team") || !isObj(data, "away_team")) throw new Err(400, 17, "property required: home_team, away_team");
		Match m = matches.get(uid);
		if (m != null && m.owner != user) throw new Err(403, 4, "Match belongs to another user");
		if (m == null) {
			m = new Match();
			m.owner = user;
			m.data.addProperty("uid", uid);
			JsonArray type = new JsonArray();
			type.add("No Category");
			m.data.add("match_type", type);
			matches.put(uid, m);
		} else {
			m.version++;
		}
		for (String k : new String[] {"date", "venue", "sport_id"}) if (data.has(k)) m.data.add(k, data.get(k));
		if (form.containsKey("match_extras")) m.data.add("match_extras", JsonParser.parseString(form.get("match_extras")));
		for (String side : new String[] {"home", "away"}) {
			String key = side + "_team";
			m.data.add(key, mergeTeam(m.data.has(key) ? m.data.getAsJsonObject(key) : null, data.getAsJsonObject(key), side));
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("uid", uid);
		reply.addProperty("version", m.version);
		return reply;
	}

	// Players are merged by player_uid, so players that events refer to are never dropped.
	private static JsonObject mergeTeam(JsonObject old, JsonObject team, String type) {
		team = team.deepCopy();
		team.addProperty("type", type);
		if (!team.has("logo_bitmap_data")) team.addProperty("logo_bitmap_data", "");
		if (old != null && !team.has("name")) team.add("name", old.get("name"));
		Map<String, JsonElement> players = new LinkedHashMap<>();
		if (old != null && old.get("uid").equals(team.get("uid")))
			for (JsonElement p : old.getAsJsonArray("players")) players.put(str(p.getAsJsonObject(), "player_uid"), p);
		if (team.has("players"))
			for (JsonElement p : team.getAsJsonArray("players")) {
				JsonObject player = p.getAsJsonObject();
				if (!player.has("player_uid") && player.has("uid")) player.add("player_uid", player.get("uid"));
				players.put(str(player, "player_uid"), player);
			}
		JsonArray list = new JsonArray();
		players.values().forEach(list::add);
		team.add("players", list);
		return team;
	}

	private static int invalid(String kind, JsonObject it) {
		if (kind.equals("events")) return isObj(it, "team") ? 0 : 4;
		if (kind.equals("cues")) return !isObj(it, "custom_action") ? 15 : isObj(it, "team") ? 0 : 4;
		String type = str(it, "special_type");
		if (type == null) return 19;
		if (!SPECIAL_TYPES.contains(type)) return 24;
		return type.equals("stSubstitution") && !(isObj(it, "out_player") && isObj(it, "in_player")) ? 21 : 0;
	}

	private static boolean flag(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
	}

	/** add_events, add_special_actions and add_custom_actions_cues: one message per item sent. */
	private JsonObject addItems(int user, Map<String, String> form, String param, String kind) {
		JsonArray items = JsonParser.parseString(param(form, param)).getAsJsonArray();
		Match m = matches.get(param(form, "match_uid"));
		Insert out = new Insert();
		boolean changed = false;
		for (JsonElement e : items) {
			JsonObject it = e.getAsJsonObject();
			String uid = str(it, "uid");
			if (uid == null || m == null || m.owner != user) {
				out.msg(uid, uid == null ? 1 : 3, "inserted");
				continue;
			}
			Map<String, JsonObject> store = m.items.get(kind);
			JsonObject stored = store.get(uid);
			if (flag(it, "deleted")) {
				int code = stored != null || kind.equals("specials") ? 0 : kind.equals("events") ? 18 : 23;
				changed |= store.remove(uid) != null;
				out.msg(uid, code, "deleted");
				continue;
			}
			int code = invalid(kind, it);
			if (code == 0 && stored != null && !flag(it, "modified")) code = 2;
			if (code != 0) {
				out.msg(uid, code, stored != null ? "updated" : "inserted");
				continue;
			}
			it = it.deepCopy();
			if (kind.equals("events")) deriveActions(it, stored);
			if (kind.equals("cues") && !customActions.getOrDefault(user, Map.of()).containsKey(str(it.getAsJsonObject("custom_action"), "uid")))
				saveCustomAction(user, it.getAsJsonObject("custom_action"));
			store.put(uid, it);
			changed = true;
			out.msg(uid, 0, stored != null ? "updated" : "inserted");
		}
		if (changed) m.version++;
		return out.out;
	}

	// The event's actions are the simple actions of its menu entry's "normal" steps.
	private void deriveActions(JsonObject event, JsonObject stored) {
		JsonArray list = new JsonArray();
		JsonElement steps = event.remove("entry_actions");
		if (steps != null && steps.isJsonArray())
			for (JsonElement s : steps.getAsJsonArray()) {
				JsonObject step = s.getAsJsonObject();
				if ("normal".equals(str(step, "type")) && isObj(step, "simple_action")) {
					JsonObject a = step.getAsJsonObject("simple_action");
					list.add(actions.getOrDefault(a.get("id").getAsInt(), a));
				}
			}
		if (list.isEmpty() && str(event, "menu_entry_uid") == null && stored != null) {
			event.add("actions", stored.get("actions"));
			event.add("menu_entry_uid", stored.get("menu_entry_uid"));
		} else {
			event.add("actions", list);
		}
	}

	private JsonObject info(Match m) {
		JsonObject i = new JsonObject();
		i.addProperty("uid", str(m.data, "uid"));
		i.addProperty("version", m.version);
		i.add("home_team", m.data.getAsJsonObject("home_team").get("name"));
		i.add("away_team", m.data.getAsJsonObject("away_team").get("name"));
		for (String k : new String[] {"date", "venue", "match_type"}) i.add(k, m.data.get(k));
		int[] goals = new int[2];
		String home = str(m.data.getAsJsonObject("home_team"), "uid");
		for (JsonObject ev : m.items.get("events").values()) {
			Set<String> roles = new HashSet<>();
			for (JsonElement a : ev.getAsJsonArray("actions")) {
				JsonObject known = actions.getOrDefault(a.getAsJsonObject().get("id").getAsInt(), a.getAsJsonObject());
				if (str(known, "role") != null) roles.add(str(known, "role"));
			}
			int own = home.equals(str(ev.getAsJsonObject("team"), "uid")) ? 0 : 1;
			goals[own] += (roles.contains("GOAL") ? 1 : 0) + (!roles.contains("SCORE") ? 0 : (roles.contains("ONE_POINT") ? 1 : 0)
					+ (roles.contains("TWO_POINTS") ? 2 : 0) + (roles.contains("THREE_POINTS") ? 3 : 0));
			goals[1 - own] += roles.contains("AUTOGOAL") ? 1 : 0;
		}
		i.addProperty("goals_home", goals[0]);
		i.addProperty("goals_away", goals[1]);
		return i;
	}

	// Items go back as synced, so the app does not take the downloaded match for one with changes.
	private static JsonObject synced(JsonObject item, boolean flags) {
		JsonObject o = item.deepCopy();
		o.addProperty("synced_with_server", true);
		if (flags) for (String k : new String[] {"awaiting_server_response", "deleted", "modified"}) o.addProperty(k, false);
		return o;
	}

	private JsonObject fullMatch(Match m) {
		JsonObject d = m.data.deepCopy();
		JsonObject info = info(m);
		for (String k : new String[] {"version", "goals_home", "goals_away"}) d.add(k, info.get(k));
		JsonArray events = new JsonArray(), cues = new JsonArray(), used = new JsonArray();
		for (JsonObject ev : m.items.get("events").values()) events.add(synced(ev, true));
		Set<String> players = new HashSet<>();
		for (String side : new String[] {"home_team", "away_team"})
			for (JsonElement p : d.getAsJsonObject(side).getAsJsonArray("players")) players.add(str(p.getAsJsonObject(), "player_uid"));
		Map<String, JsonArray> specials = new LinkedHashMap<>();
		for (String k : new String[] {"periods", "substitutions", "timeouts"}) specials.put(k, new JsonArray());
		for (JsonObject sp : m.items.get("specials").values()) {
			String type = str(sp, "special_type");
			if (type.equals("stSubstitution") && !(players.contains(str(sp.getAsJsonObject("out_player"), "player_uid"))
					&& players.contains(str(sp.getAsJsonObject("in_player"), "player_uid")))) continue;
			specials.get(type.equals("stSubstitution") ? "substitutions" : type.equals("stTimeout") ? "timeouts" : "periods").add(synced(sp, true));
		}
		JsonObject special = new JsonObject();
		specials.forEach((k, v) -> special.addProperty(k, GSON.toJson(v)));
		Set<String> seen = new HashSet<>();
		for (JsonObject cue : m.items.get("cues").values()) {
			JsonObject c = synced(cue, true);
			c.addProperty("in_progress", false);
			c.addProperty("done", true);
			cues.add(c);
			String ca = str(cue.getAsJsonObject("custom_action"), "uid");
			JsonObject known = customActions.getOrDefault(m.owner, Map.of()).get(ca);
			if (seen.add(ca)) used.add(synced(known != null ? known : cue.getAsJsonObject("custom_action"), false));
		}
		d.add("field_actions", events);
		d.add("special_actions", special);
		d.add("custom_actions", used);
		d.add("custom_action_cues", cues);
		return d;
	}
}

/*
 * Keeps the device-side index of one user's saved matches and persists it as a gzip-compressed
 * JSON array of key and value pairs under a folder named after the user. loadFromDevice fills the
 * map from that file and saveToDevice writes it back, while updateServerMatchList merges the
 * server's match list in and soft-deletes entries the server no longer lists. Deletion is a flag
 * rather than a removal, so the list and filter queries decide which entries callers see. The
 * store can also travel in a Parcel with its key order kept.
 */
package com.tallelin.smartcoach.rpc;

import android.content.Context;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.tallelin.smartcoach.datatypes.CustomAction;
import com.tallelin.smartcoach.datatypes.Match;
import com.tallelin.smartcoach.datatypes.MatchInfo;
import com.tallelin.smartcoach.datatypes.MenuEntry;
import com.tallelin.smartcoach.datatypes.Position;
import com.tallelin.smartcoach.datatypes.SavedMatch;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchStore implements Parcelable {

    private static final String DEBUG_TAG = "MatchStore";

    private String userName;
    /**
     * Insertion-ordered map keyed by match uid in the shown callers; this order is what
     * saveToDevice writes, the parcel carries and every list query returns.
     */
    private Map<String, SavedMatch> savedMatches;

    /**
     * Index file name, placed under the external files dir in a folder named after userName.
     */
    private static String CACHE_FILE_NAME = "matchStore.cache";

    public MatchStore() {
        savedMatches = new LinkedHashMap<String, SavedMatch>();
        this.userName = "default";
    }

    public MatchStore(String userName) {
        savedMatches = new LinkedHashMap<String, SavedMatch>();
        this.userName = userName;
    }

    public MatchStore(Parcel in) {
        // Starts from the empty map, then reads in exactly the order writeToParcel wrote: user
        // name, entry count, then each key and value pair.
        this();

        this.userName = in.readString();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            SavedMatch value = in.readParcelable(SavedMatch.class.getClassLoader());
            savedMatches.put(key, value);
        }
    }

    public String getUserName() {
        return userName;
    }

    public Map<String, SavedMatch> getSavedMatches() {
        return savedMatches;
    }

    public void setSavedMatches(Map<String, SavedMatch> savedMatches) {
        this.savedMatches = savedMatches;
    }

    public Boolean saveToDevice(Context context) {

        String state = Environment.getExternalStorageState();
        // Any state but fully mounted, read-only included, returns false without writing anything.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return false;
        }

        // Each entry becomes an object with "key" and "value"; loadFromDevice expects this exact
        // shape and reads the value fields by name.
        JsonArray json = new JsonArray();
        for (String key : savedMatches.keySet()) {
            JsonObject savedMatchJson = new JsonObject();
            savedMatchJson.addProperty("key", key);
            savedMatchJson.add("value", savedMatches.get(key).getJson());
            json.add(savedMatchJson);
        }

        File dir = new File(context.getExternalFilesDir(null), "/" + userName);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File matchStoreFile = new File(context.getExternalFilesDir(null), "/" + userName + "/" + CACHE_FILE_NAME);
        try (FileOutputStream fos = new FileOutputStream(matchStoreFile);
             GZIPOutputStream gzip = new GZIPOutputStream(fos)) {
            // The bytes use the platform default charset, the same one the reader in
            // loadFromDevice decodes with.
            gzip.write(json.toString().getBytes());
            gzip.close();
            fos.close();

            Log.d(DEBUG_TAG, "Saved cache store to device");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Parsed entries are put into the existing map, so a key already present is overwritten and
     * other entries stay. Any failure, such as a missing file, a missing JSON key or a wrong type,
     * is caught and printed; entries parsed before the failure remain and the rest are skipped.
     */
    public void loadFromDevice(Context context) {

        File file = new File(context.getExternalFilesDir(null), "/" + userName + "/" + CACHE_FILE_NAME);
        try (FileInputStream fis = new FileInputStream(file);
             GZIPInputStream gis = new GZIPInputStream(fis)) {
            BufferedReader br = new BufferedReader(new InputStreamReader(gis));

            StringBuilder builder = new StringBuilder();
            String line;
            // Lines are joined without their breaks, which is harmless for JSON because raw breaks
            // can only fall between tokens.
            while ((line = br.readLine()) != null)
                builder.append(line);
            String matchStoreJson = builder.toString();

            JSONArray jsonMatchStore = new JSONArray(matchStoreJson);
            int len = jsonMatchStore.length();
            for (int i = 0; i < len; i++) {
                JSONObject savedMatchJson = (JSONObject)jsonMatchStore.get(i);
                String key = savedMatchJson.getString("key");
                JSONObject value = savedMatchJson.getJSONObject("value");

                SavedMatch savedMatch = new SavedMatch();

                // Every field is required: getString, getInt and getBoolean throw on a missing
                // key, which ends the whole load through the catch below.
                String matchUid = value.getString("match_uid");
                int currentVersion = value.getInt("current_version");
                int availableVersion = value.getInt("available_version");
                Boolean createdInApp = value.getBoolean("created_in_app");
                String cacheFile = value.getString("cache_file");
                String autoSaveCacheFile = value.getString("auto_save_cache_file");
                int order = value.getInt("order");
                String homeTeam = value.getString("home_team");
                String awayTeam = value.getString("away_team");
                String venue = value.getString("venue");
                String date = value.getString("date");
                int goalsHome = value.getInt("goals_home");
                int goalsAway = value.getInt("goals_away");
                JSONArray matchType = value.getJSONArray("match_type");
                Boolean tainted = value.getBoolean("tainted");
                Boolean deleted = value.getBoolean("deleted");


                savedMatch.setMatchUid(matchUid);
                savedMatch.setCurrentVersion(currentVersion);
                savedMatch.setAvailableVersion(availableVersion);
                savedMatch.setCreatedInApp(createdInApp);
                savedMatch.setCacheFile(cacheFile);
                savedMatch.setAutoSaveCacheFile(autoSaveCacheFile);
                savedMatch.setOrder(order);
                savedMatch.setTainted(tainted);
                savedMatch.setDeleted(deleted);

                // The literal text "null" is skipped, so team, venue and date stay unset rather
                // than holding that word.
                if (homeTeam != null && !homeTeam.equals("null")) savedMatch.setHomeTeam(homeTeam);
                if (awayTeam != null && !awayTeam.equals("null")) savedMatch.setAwayTeam(awayTeam);
                if (venue != null && !venue.equals("null")) savedMatch.setVenue(venue);
                if (date != null && !date.equals("null")) savedMatch.setDate(date);
                savedMatch.setGoalsHome(goalsHome);
                savedMatch.setGoalsAway(goalsAway);

                // Types keep their array order: the category queries read index 0 as the main
                // category and index 1 as the subcategory.
                ArrayList<String> matchTypes = new ArrayList<>();
                if (matchType != null) {
                    for (int j = 0; j < matchType.length(); j++) {
                        String type = matchType.getString(j);
                        matchTypes.add(type);
                    }
                }
                savedMatch.setMatchType(matchTypes);
                savedMatches.put(key, savedMatch);
            }
            fis.close();

            Log.d(DEBUG_TAG, "Loaded cache store to device");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges a server match list: known uids get the server version as their available version and
     * are revived, unknown uids become new entries not created in the app. Entries created in the
     * app are never flagged deleted here, while other entries missing from the new list stay
     * deleted.
     */
    public void updateServerMatchList(ArrayList<MatchInfo> serverMatches) {
        // Mark matches not created in the app as deleted until the server list confirms them
        for (SavedMatch savedMatch : savedMatches.values()) {
            if (!savedMatch.getCreatedInApp()) {
                savedMatch.setDeleted(true);
            }
        }
        // Order counts only newly added matches: for a server list of A known, B new and C new, B
        // gets order 0 and C order 1, while A keeps its stored order.
        int order = 0;
        for (MatchInfo serverMatch : serverMatches) {
            if (savedMatches.containsKey(serverMatch.getUid())) {
                SavedMatch deviceMatch = savedMatches.get(serverMatch.getUid());
                // The current version is left as is; within this class only loading and
                // updateMatchInStore change it.
                deviceMatch.setAvailableVersion(serverMatch.getVersion());
                deviceMatch.setUpdatedInServer(true);
                deviceMatch.setDeleted(false);
            } else {
                SavedMatch deviceMatch = new SavedMatch(serverMatch.getUid(), serverMatch.getVersion(), false, order++);
                deviceMatch.setHomeTeam(serverMatch.getHomeTeam());
                deviceMatch.setAwayTeam(serverMatch.getAwayTeam());
                deviceMatch.setDate(serverMatch.getDate());
                deviceMatch.setVenue(serverMatch.getVenue());
                deviceMatch.setGoalsHome(serverMatch.getGoalsHome());
                deviceMatch.setGoalsAway(serverMatch.getGoalsAway());
                deviceMatch.setMatchType(serverMatch.getMatchType());
                deviceMatch.setUpdatedInServer(true);
                deviceMatch.setDeleted(false);
                savedMatches.put(serverMatch.getUid(), deviceMatch);
            }
        }
    }

    /**
     * Lists uids to fetch: an entry must be flagged by updateServerMatchList and either need an
     * update or carry an error from an earlier attempt.
     */
    public ArrayList<String> getNotUpToDateMatches () {
        ArrayList<String> matches = new ArrayList<String>();
        for (Map.Entry<String, SavedMatch> entry : savedMatches.entrySet()) {
            String matchUid = entry.getKey();
            SavedMatch saveMatch = entry.getValue();
            if (matchUid == null) continue;
            if (saveMatch.getUpdatedInServer() && (saveMatch.needsUpdate() || saveMatch.getError())) {
                matches.add(matchUid);
            }
        }
        return matches;
    }

    /**
     * Every entry is checked, deleted ones included; one tainted or errored entry is enough for
     * true.
     */
    public Boolean hasTaintedMatches () {
        for (Map.Entry<String, SavedMatch> entry : savedMatches.entrySet()) {
            SavedMatch saveMatch = entry.getValue();
            if (saveMatch.getTainted() || saveMatch.getError()) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<SavedMatch> getMatchesAsArrayList() {
        ArrayList<SavedMatch> undeletedMatches = new ArrayList<>();
        for (SavedMatch match : savedMatches.values()) {
            // Deleted and tainted is kept, deleted and untainted is skipped, and every undeleted
            // entry is kept.
            if (match.getDeleted() && !match.getTainted()) continue;
            undeletedMatches.add(match);
        }
        return undeletedMatches;
    }

    /**
     * The match's uid must already be a key, or get returns null and the first setter throws. The
     * current version is raised to the available version and the error flag cleared before the
     * match data is written to its cache through the entry.
     */
    public void updateMatchInStore(Context context, Match match, ServerResponse response) {
        SavedMatch matchToUpdate = savedMatches.get(match.getUid());
        matchToUpdate.setHomeTeam(match.getHomeTeam().getName());
        matchToUpdate.setAwayTeam(match.getAwayTeam().getName());
        matchToUpdate.setVenue(match.getVenue());
        matchToUpdate.setDate(match.getDate());
        matchToUpdate.setGoalsHome(match.getGoalsHome());
        matchToUpdate.setGoalsAway(match.getGoalsAway());
        matchToUpdate.setMatchType(match.getMatchType());
        matchToUpdate.setCurrentVersion(matchToUpdate.getAvailableVersion());
        matchToUpdate.setError(false);
        matchToUpdate.setMatchUsingCache(context, userName, match, response);
    }

    /**
     * Only sets the error flag, which both getNotUpToDateMatches and hasTaintedMatches read; the
     * uid must be present.
     */
    public void updateMatchInStoreWithError(Context context, String matchUid) {
        SavedMatch matchToUpdate = savedMatches.get(matchUid);
        matchToUpdate.setError(true);
    }

    /**
     * Delegates to the entry's cache reader with this store's user name; an unknown uid throws
     * because get returns null.
     */
    public Match getMatch(Context context, String matchUid, ArrayList<Position> positions, ArrayList<MenuEntry> menu, ArrayList<CustomAction> customActions) {
        return savedMatches.get(matchUid).getMatchUsingCache(context, userName, positions, menu, customActions);
    }

    public SavedMatch getSavedMatch(String matchUid) {
        return savedMatches.get(matchUid);
    }

    /**
     * Distinct team names of undeleted entries in first-seen order, home before away; the contains
     * check keeps the list free of duplicates.
     */
    public ArrayList<String> getTeamNameList() {
        ArrayList<String> teamList = new ArrayList<>();
        for (SavedMatch savedMatch : savedMatches.values()) {
            if (savedMatch.getDeleted()) continue;
            String homeTeam = savedMatch.getHomeTeam();
            if (!teamList.contains(homeTeam)) {
                teamList.add(homeTeam);
            }
            String awayTeam = savedMatch.getAwayTeam();
            if (!teamList.contains(awayTeam)) {
                teamList.add(awayTeam);
            }
        }
        return teamList;
    }

    /**
     * Deleted entries are included here, unlike the team list. Every entry needs at least one
     * match type, since an empty list makes get(0) throw.
     */
    public ArrayList<String> getMainCategoryList() {
        ArrayList<String> categoryList = new ArrayList<>();
        for (SavedMatch savedMatch : savedMatches.values()) {
            String mainCategory = savedMatch.getMatchType().get(0);
            if (!categoryList.contains(mainCategory)) {
                categoryList.add(mainCategory);
            }
        }
        return categoryList;
    }

    public ArrayList<String> getSubCategoryList(String category) {
        ArrayList<String> subCategoryList = new ArrayList<>();
        for (SavedMatch savedMatch : savedMatches.values()) {
            // Entries without a second type level cannot give a subcategory, so they are skipped
            // before index 1 is read.
            if (savedMatch.getMatchType().size() < 2) continue;
            String mainCategory = savedMatch.getMatchType().get(0);
            if (!mainCategory.equals(category)) continue;
            String subCategory = savedMatch.getMatchType().get(1);
            if (!subCategoryList.contains(subCategory)) {
                subCategoryList.add(subCategory);
            }
        }
        return subCategoryList;
    }

    /**
     * A null argument switches its filter off and all given filters must hold. For team "X",
     * category "League" and subcategory "Cup", an undeleted entry typed "League", "Cup" with "X"
     * at home or away is kept.
     */
    public ArrayList<SavedMatch> getFilteredMatches(String team, String category, String subCategory) {

        ArrayList<SavedMatch> filteredMatches = new ArrayList<>();

        for (SavedMatch savedMatch : savedMatches.values()) {
            if (savedMatch.getDeleted()) continue;

            Boolean includeTeam = true;
            Boolean includeCategory = true;
            Boolean includeSubCategory = true;

            if (team != null && !team.equals(savedMatch.getHomeTeam()) && !team.equals(savedMatch.getAwayTeam())) {
                includeTeam = false;
            }
            if (category != null && !category.equals(savedMatch.getMatchType().get(0))) {
                includeCategory = false;
            }
            if (subCategory != null) {
                // Only entries with exactly two type levels can match a subcategory; one with
                // three levels is excluded even when index 1 matches.
                if (savedMatch.getMatchType().size() != 2) {
                    includeSubCategory = false;
                } else {
                    if (!subCategory.equals(savedMatch.getMatchType().get(1))) {
                        includeSubCategory = false;
                    }
                }
            }
            if (includeTeam && includeCategory && includeSubCategory) {
                filteredMatches.add(savedMatch);
            }
        }

        return filteredMatches;
    }

    /**
     * The entry goes into the map before its match data is cached, and the index is saved
     * afterwards so the file lists it; a duplicate uid replaces the stored entry.
     */
    public void addOfflineMatch(Context context, SavedMatch savedMatch, Match match) {
        savedMatches.put(savedMatch.getMatchUid(), savedMatch);
        savedMatch.setMatchUsingCacheAndGSONStreamer(context, userName, match);
        saveToDevice(context);
    }

    public ArrayList<SavedMatch> getCurrentSavedMatches() {
        ArrayList<SavedMatch> currentMatches = new ArrayList<>();
        for (SavedMatch savedMatch : savedMatches.values()) {
            if (!savedMatch.getDeleted()) {
                currentMatches.add(savedMatch);
            }
        }
        return currentMatches;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userName);
        // The count comes first so the Parcel constructor knows how many key and value pairs to
        // read.
        dest.writeInt(savedMatches.size());
        for (String key : savedMatches.keySet()) {
            dest.writeString(key);
            dest.writeParcelable(savedMatches.get(key), flags);
        }
    }

    public static final Parcelable.Creator<MatchStore> CREATOR = new Parcelable.Creator<MatchStore>() {
        public MatchStore createFromParcel(Parcel in) {
            return new MatchStore(in);
        }
        public MatchStore[] newArray(int size) {
            return new MatchStore[size];
        }
    };

    /**
     * Finds the entry by comparing match uids rather than by map key, so the passed object need
     * not be the stored one; if several match, the last in order is flagged. The store is saved
     * even when nothing matched.
     */
    public void deleteSavedMatch(Context context, SavedMatch match) {
        SavedMatch matchToRemove = null;
        for (SavedMatch storedMatch : savedMatches.values()) {
            if (storedMatch.getMatchUid().equals(match.getMatchUid())) {
                matchToRemove = storedMatch;
            }
        }
        if (matchToRemove != null) {
            matchToRemove.setDeleted(true);
        }
        this.saveToDevice(context);
    }

}

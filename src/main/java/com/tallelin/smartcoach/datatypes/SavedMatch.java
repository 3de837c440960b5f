/*
 * Keeps one saved match's bookkeeping (id, local and server versions, summary fields, and flags
 * for local edits, deletion and errors) along with the match itself, which is loaded lazily from a
 * gzipped JSON file under the app's external files directory. setMatchUsingCache and the two
 * offline tasks write those files. getMatchUsingCache reads the main file back, first offering
 * through a dialog to restore a newer autosave file. getTainted and the two version numbers decide
 * in needsUpdate whether a server refresh is due. The object travels as a Parcelable and is also
 * serialized by getJson, and the two formats carry different sets of fields.
 */
package com.tallelin.smartcoach.datatypes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.rpc.Api;
import com.tallelin.smartcoach.rpc.AutoSaveMatchOfflineTask;
import com.tallelin.smartcoach.rpc.SaveMatchOfflineTask;
import com.tallelin.smartcoach.rpc.ServerResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class SavedMatch implements Parcelable {

    private static final String DEBUG_TAG = "SavedMatch";

    private String matchUid;
    /**
     * -1 means no version has been loaded yet, and needsUpdate treats that as requiring an update.
     */
    private int currentVersion;
    /**
     * Version the server offers; needsUpdate compares it with currentVersion.
     */
    private int availableVersion;
    /**
     * Path relative to the app's external files directory, of the form /token/uid_match.cache.gz
     * once a save method sets it.
     */
    private String cacheFile;
    private String autoSaveCacheFile;
    private Boolean createdInApp = false;
    private Boolean updatedInServer = false;
    private Match match;
    private Match autoSave;
    private int order;
    /**
     * Summary values default to "Unk" or 0 and are package-private; unlike the Match objects they
     * are carried in both the parcel and the JSON.
     */
    String homeTeam = "Unk", awayTeam = "Unk", venue = "Unk", date = "Unk";
    int goalsHome = 0, goalsAway = 0;
    private ArrayList<String> matchType = new ArrayList<>();
    /**
     * True if the saved match has been modified and a server update should be queued
     */
    private Boolean tainted;
    /**
     * Flag that indicates that this match has been deleted
     */
    private Boolean deleted;
    /**
     * Flag that indicates if the match has any issues with it.
     */
    private Boolean error;

    /**
     * Defaults: both versions -1, no cache paths, all flags false and matchType holding the single
     * entry "Unk".
     */
    public SavedMatch() {
        this.matchUid = null;
        this.currentVersion = -1;
        this.availableVersion = -1;
        this.cacheFile = null;
        this.autoSaveCacheFile = null;
        this.createdInApp = false;
        this.updatedInServer = false;
        this.match = null;
        this.autoSave = null;
        this.order = 0;
        this.matchType.add("Unk");
        this.tainted = false;
        this.deleted = false;
        this.error = false;
    }

    public SavedMatch(String matchUid, int availableVersion, Boolean createdInApp, int order) {
        this();
        // Replaces the list filled by the default constructor, so a match built this way starts
        // with an empty type list instead of "Unk".
        this.matchType = new ArrayList<>();
        this.matchUid = matchUid;
        this.availableVersion = availableVersion;
        this.createdInApp = createdInApp;
        this.order = order;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one without the
     * other shifts every later value. updatedInServer, match and autoSave are not in the parcel
     * and keep the defaults from this(): false and null.
     */
    public SavedMatch(Parcel in) {
        this();

        this.matchUid = in.readString();
        this.currentVersion = in.readInt();
        this.availableVersion = in.readInt();
        this.cacheFile = in.readString();
        this.autoSaveCacheFile = in.readString();
        this.createdInApp = in.readByte() == 1;
        this.order = in.readInt();

        this.homeTeam = in.readString();
        this.awayTeam = in.readString();
        this.venue = in.readString();
        this.date =  in.readString();
        this.goalsHome = in.readInt();
        this.goalsAway = in.readInt();
        in.readStringList(this.matchType);
        this.tainted = in.readByte() == 1;
        this.deleted = in.readByte() == 1;
        this.error = in.readByte() == 1;
    }

    public String getMatchUid() {
        return matchUid;
    }

    public void setMatchUid(String matchUid) {
        this.matchUid = matchUid;
    }

    public int getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(int currentVersion) {
        this.currentVersion = currentVersion;
    }

    public int getAvailableVersion() {
        return availableVersion;
    }

    public void setAvailableVersion(int availableVersion) {
        this.availableVersion = availableVersion;
    }

    public Boolean getCreatedInApp() {
        return createdInApp;
    }

    public void setCreatedInApp(Boolean createdInApp) {
        this.createdInApp = createdInApp;
    }

    public Boolean getUpdatedInServer() {
        return updatedInServer;
    }

    public void setUpdatedInServer(Boolean updatedInServer) {
        this.updatedInServer = updatedInServer;
    }

    public Match getMatch() {
        return match;
    }

    public void setMatch(Match match) {
        this.match = match;
    }

    public Match getAutoSave() {
        return autoSave;
    }

    public void setAutoSave(Match autoSave) {
        this.autoSave = autoSave;
    }

    public String getCacheFile() {
        return cacheFile;
    }

    public void setCacheFile(String cacheFile) {
        this.cacheFile = cacheFile;
    }

    public String getAutoSaveCacheFile() {
        return autoSaveCacheFile;
    }

    public void setAutoSaveCacheFile(String autoSaveCacheFile) {
        this.autoSaveCacheFile = autoSaveCacheFile;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getHomeTeam() {
        return homeTeam;
    }

    public void setHomeTeam(String homeTeam) {
        this.homeTeam = homeTeam;
    }

    public String getAwayTeam() {
        return awayTeam;
    }

    public void setAwayTeam(String awayTeam) {
        this.awayTeam = awayTeam;
    }

    public String getVenue() {
        return venue;
    }

    public void setVenue(String venue) {
        this.venue = venue;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getGoalsHome() {
        return goalsHome;
    }

    public void setGoalsHome(int goalsHome) {
        this.goalsHome = goalsHome;
    }

    public int getGoalsAway() {
        return goalsAway;
    }

    public void setGoalsAway(int goalsAway) {
        this.goalsAway = goalsAway;
    }

    public ArrayList<String> getMatchType() {
        return matchType;
    }

    public void setMatchType(ArrayList<String> matchType) {
        this.matchType = matchType;
    }

    /**
     * A match created in the app counts as modified until it is marked updated in the server.
     * Example: createdInApp true, updatedInServer false and tainted false gives true, and setting
     * updatedInServer to true then gives false.
     */
    public Boolean getTainted() {
        return tainted || (createdInApp && !updatedInServer);
    }

    public void setTainted(Boolean tainted) {
        this.tainted = tainted;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public Boolean getError() {
        return error;
    }

    public void setError(Boolean error) {
        this.error = error;
    }

    /**
     * Returns the in-memory match if there is one. Otherwise it loads cacheFile, parses it with
     * Api.parseMatch and keeps the result in this.match, so later calls skip the disk. Returns
     * null when no cache path is set (null or the text "null"), when external storage is not
     * mounted, or when reading fails. context both resolves file paths and builds the recovery
     * dialog.
     */
    public Match getMatchUsingCache(final Context context, String token,
                                    ArrayList<Position> positions,
                                    ArrayList<MenuEntry> menu,
                                    ArrayList<CustomAction> customActions) {
        Match ret;
        if (this.match != null) {
            ret = match;
        } else if (this.cacheFile == null || this.cacheFile.equals("null")) {
            ret = null;
        } else {
            String state = Environment.getExternalStorageState();

            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                ret = null;
            } else {
                boolean error = false;
                StringBuilder text = new StringBuilder();
                BufferedReader br = null;
                GZIPInputStream gis = null;
                FileInputStream fis = null;
                // Timestamp of the main cache, compared below against the autosave file's
                // timestamp.
                long storedLastModified = new File(context.getExternalFilesDir(null), this.cacheFile).lastModified();
                Match tempMatch = null;
                // The autosave file is read before the main cache, and only when it is newer than
                // the main cache is the recovery dialog shown. A missing file reports lastModified 0
                // and is skipped.
                if(this.autoSaveCacheFile != null) {
                    File autoSaveFile = new File(context.getExternalFilesDir(null), this.autoSaveCacheFile);
                    long autoSaveLastModified = autoSaveFile.lastModified();
                    if( autoSaveLastModified > storedLastModified) {
                        try {
                            fis = new FileInputStream(autoSaveFile);
                            gis = new GZIPInputStream(fis);
                            br = new BufferedReader(new InputStreamReader(gis));
                            String line;
                            // readLine drops line breaks, so the lines are joined without
                            // separators before parsing.
                            while ((line = br.readLine()) != null) {
                                text.append(line);
                            }
                            fis.close();

                            ServerResponse response = new ServerResponse();
                            response.setResponse(text.toString());
                           tempMatch = Api.parseMatch(positions, menu, customActions, response,context);

                            Log.d(DEBUG_TAG, "Loaded auto saved match: " + this.matchUid
                                    + " from device");
                            if(error || autoSaveLastModified > storedLastModified) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(R.string.recover_title);
                                builder.setNegativeButton(R.string.recover_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                // Copied to a final local so the click listener can capture it.
                                final Match autoSaveMatch = tempMatch;
                                // The user chooses after this method has returned, so accepting
                                // replaces the match that the main cache load below put into
                                // this.match.
                                builder.setPositiveButton(R.string.recover_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        recoverAutoSaveData(autoSaveMatch);
                                    }
                                });
                                builder.show();
                                Toast.makeText(context, "WE HAVE AUTOSAVE" , Toast.LENGTH_SHORT).show();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed autosave read is skipped, and the main cache below is
                            // loaded as if there were no autosave file.
                        }
                    }
                }
                String cachedJson = "";

                try {
                    // Reset so the autosave text read above does not end up in front of the main
                    // cache JSON.
                    text = new StringBuilder();
                    File f = new File(context.getExternalFilesDir(null), this.cacheFile);
                    storedLastModified = f.lastModified();
                    fis = new FileInputStream(f);
                    gis = new GZIPInputStream(fis);
                    br = new BufferedReader(new InputStreamReader(gis));
                    String line;
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                    }
                    cachedJson = text.toString();
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Marks the failure so that null is returned instead of parsing partial text.
                    error = true;
                }

                if (!error) {
                    ServerResponse response = new ServerResponse();
                    response.setResponse(cachedJson);
                    ret = Api.parseMatch(positions, menu, customActions, response,context);
                    // Kept in memory so the next call returns it without touching the file.
                    this.match = ret;

                    Log.d(DEBUG_TAG, "Loaded match: " + this.matchUid
                            + " from device");
                } else {
                    ret = null;
                }
            }
        }
        return ret;
    }

    /**
     * Makes the autosave the current match and sets tainted, so getTainted reports a local change
     * and needsUpdate keeps a server refresh from overwriting it.
     */
    private void recoverAutoSaveData(Match autoSave) {
        this.match = autoSave;
        this.error = false;
        this.tainted = true;
    }

    /**
     * The dialog appears only while the shared FullDataBundle flag is unset, and showing it sets
     * the flag, so repeated failed saves do not stack dialogs.
     */
    private void warnUserReadOnly(Context context) {
        if (!FullDataBundle.getInstance().getHasWarnedReadOnly()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle(R.string.fs_read_only_title);
            builder.setMessage(R.string.fs_read_only_message);
            builder.setNeutralButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.show();
            FullDataBundle.getInstance().setHasWarnedReadOnly(true);
        }
    }

    /**
     * Stores match in memory first, so it stays available even when the disk write is skipped or
     * fails. It is the raw server response text, not the match object, that is gzipped. A
     * read-only or unmounted storage state, or any exception while writing, leads to the read-only
     * warning.
     */
    public void setMatchUsingCache(Context context, String token, Match match,
                                   ServerResponse response) {
        this.match = match;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            warnUserReadOnly(context);
        } else if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // In this case, suppose that external cache memory is not available.
            warnUserReadOnly(context);
        } else {
            // token becomes a subdirectory of getExternalFilesDir(null), keeping different tokens'
            // caches apart.
            this.cacheFile = "/" + token + "/" + match.getUid() + "_match.cache.gz";

            // The directory must exist before writing, because FileOutputStream does not create
            // missing parent directories.
            File tokenDir = new File(context.getExternalFilesDir(null), "/" + token);
            if (!tokenDir.exists()) {
                tokenDir.mkdirs();
            }
            File f = new File(context.getExternalFilesDir(null), this.cacheFile);
            try {
                FileOutputStream fos = new FileOutputStream(f);
                GZIPOutputStream gzip = new GZIPOutputStream(fos);
                // getBytes without a charset uses the platform default encoding.
                gzip.write(response.getResponse().getBytes());
                // Closing the GZIP stream writes its trailer, and GZIPInputStream cannot read the
                // file back completely until that happens.
                gzip.close();
                fos.close();
                Log.d(DEBUG_TAG, "Saved match: " + this.matchUid + " to device");
            } catch (Exception e) {
                warnUserReadOnly(context);
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the cache path and the match before handing this object to SaveMatchOfflineTask, which
     * does the writing. Unlike setMatchUsingCache it needs no response text and makes no
     * storage-state check here.
     */
    public void setMatchUsingCacheAndGSONStreamer(Context context, String token, Match match) {
        this.cacheFile = "/" + token + "/" + match.getUid() + "_match.cache.gz";
        this.match = match;
        SaveMatchOfflineTask saveMatch = new SaveMatchOfflineTask(context);
        saveMatch.execute(this);
    }

    /**
     * Follows the same pattern for the autosave file, whose name ends in _match_autosave.cache.gz
     * so getMatchUsingCache can compare its timestamp with the main cache's. It also replaces the
     * in-memory match.
     */
    public void autoSaveInCache(Context context, String token, Match match) {
        this.autoSaveCacheFile = "/" + token + "/" + match.getUid() + "_match_autosave.cache.gz";
        this.match = match;
        AutoSaveMatchOfflineTask autoSaveTask = new AutoSaveMatchOfflineTask(context);
        autoSaveTask.execute(this);
    }

    /**
     * Leaves out updatedInServer, error and both Match objects, so those cannot be restored from
     * this JSON.
     */
    public JsonObject getJson() {
        JsonObject ret = new JsonObject();
        ret.addProperty("match_uid", matchUid);
        ret.addProperty("current_version", currentVersion);
        ret.addProperty("available_version", availableVersion);
        ret.addProperty("created_in_app", createdInApp);
        ret.addProperty("cache_file", cacheFile);
        ret.addProperty("auto_save_cache_file", autoSaveCacheFile);
        ret.addProperty("order", order);
        ret.addProperty("home_team", homeTeam);
        ret.addProperty("away_team", awayTeam);
        ret.addProperty("venue", venue);
        ret.addProperty("date", date);
        ret.addProperty("goals_home", goalsHome);
        ret.addProperty("goals_away", goalsAway);
        ret.addProperty("tainted", tainted);
        ret.addProperty("deleted", deleted);

        JsonArray types = new JsonArray();
        for(String elem : this.matchType){
           JsonPrimitive p = new JsonPrimitive(elem);
            types.add(p);
        }

        ret.add("match_type", types);
        return ret;
    }

    /**
     * Example: currentVersion 3 with availableVersion 5 gives true, and 5 with 5 gives false. -1
     * gives true whatever the server offers, unless the match is tainted.
     */
    public Boolean needsUpdate() {
        // Locally modified matches are not refreshed from the server.
        if (getTainted()) {
            return false;
        } else if (currentVersion == -1) {
            return true;
        } else if (currentVersion < availableVersion) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks only that the file exists, not that it decompresses or parses.
     */
    public Boolean hasCacheFile(Context context) {
        Boolean ret;

        if (cacheFile == null) {
            ret = false;
        } else {
            File f = new File(context.getExternalFilesDir(null), cacheFile);
            ret = f.exists();
        }
        return ret;
    }

    public Boolean isUpToDate() {
        return !this.needsUpdate();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Order must match the Parcel constructor. createdInApp, tainted, deleted and error must be
     * non-null here, because each is unboxed into one byte.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(matchUid);
        out.writeInt(currentVersion);
        out.writeInt(availableVersion);
        out.writeString(cacheFile);
        out.writeString(autoSaveCacheFile);
        out.writeByte((byte) (createdInApp ? 1 : 0));
        out.writeInt(order);
        out.writeString(homeTeam);
        out.writeString(awayTeam);
        out.writeString(venue);
        out.writeString(date);
        out.writeInt(goalsHome);
        out.writeInt(goalsAway);
        out.writeStringList(matchType);
        out.writeByte((byte) (tainted ? 1 : 0));
        out.writeByte((byte) (deleted ? 1 : 0));
        out.writeByte((byte) (error ? 1 : 0));
    }

    /**
     * Lets Android rebuild instances from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<SavedMatch> CREATOR =
            new Parcelable.Creator<SavedMatch>() {
                public SavedMatch createFromParcel(Parcel in) {
                    return new SavedMatch(in);
                }

                public SavedMatch[] newArray(int size) {
                    return new SavedMatch[size];
                }
            };
}

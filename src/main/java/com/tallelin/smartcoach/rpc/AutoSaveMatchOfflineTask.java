/*
 * Writes one saved match's offline export in the background as indented, gzip-compressed JSON to
 * the match's auto-save cache file in app-specific external storage. The result is true only after
 * a complete write; a null entry or null match, storage that is not writable, or any exception
 * while writing gives false.
 */
package com.tallelin.smartcoach.rpc;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.SavedMatch;
import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPOutputStream;

public class AutoSaveMatchOfflineTask extends AsyncTask<SavedMatch, Integer, Boolean> {

    private Context context;

    public AutoSaveMatchOfflineTask(Context c) {
        this.context = c;
    }

    @Override
    protected Boolean doInBackground(SavedMatch... matches) {

        // Only the first argument is used; any further matches passed to execute are ignored.
        SavedMatch savedMatch = matches[0];

        if (savedMatch == null || savedMatch.getMatch() == null) {
            return false;
        }

        String state = Environment.getExternalStorageState();
        // Read-only media and every other state that is not fully mounted both stop here, before
        // any folder or file is created.
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return false;
        } else if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return false;
        }

        // The per-user folder is named from the shared bundle's user name; mkdirs also builds
        // missing parent folders.
        File dir = new File(context.getExternalFilesDir(null), "/" + FullDataBundle.getInstance().getUserName());
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(context.getExternalFilesDir(null), savedMatch.getAutoSaveCacheFile());
        try (FileOutputStream fos = new FileOutputStream(file);
             GZIPOutputStream gzip = new GZIPOutputStream(fos)) {

            Gson gson = new Gson();
            // JsonWriter streams into the gzip stream, so the export is compressed as Gson writes
            // it rather than built as one string first.
            OutputStreamWriter outWriter = new OutputStreamWriter(gzip);
            JsonWriter writer = new JsonWriter(outWriter);
            writer.setIndent("  ");
            gson.toJson(savedMatch.getMatch().getOfflineExportJson(true), writer);
            writer.close();

            gzip.close();
            fos.close();

            Log.d("Save Match Async Task", "Auto Saved match: " + savedMatch.getMatch().getUid() + " to device");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}

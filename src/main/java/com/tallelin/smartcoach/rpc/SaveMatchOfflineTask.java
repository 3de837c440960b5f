/*
 * Background task that saves a saved match's offline export to its regular cache file as
 * gzip-compressed, two-space indented JSON in app-specific external storage. It returns true on
 * success and false when the entry or its match is null, storage is not writable, or writing
 * throws.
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

public class SaveMatchOfflineTask extends AsyncTask<SavedMatch, Integer, Boolean> {

    private Context context;

    public SaveMatchOfflineTask(Context c) {
        this.context = c;
    }

    @Override
    protected Boolean doInBackground(SavedMatch... matches) {

        // Extra arguments beyond the first are ignored.
        SavedMatch savedMatch = matches[0];

        if (savedMatch == null || savedMatch.getMatch() == null) {
            return false;
        }

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return false;
        } else if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return false;
        }

        // Creates the folder for the user named by the shared data bundle when absent; the mkdirs
        // result is not checked.
        File dir = new File(context.getExternalFilesDir(null), "/" + FullDataBundle.getInstance().getUserName());
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The entry's cache path is resolved against the external files dir itself, not against
        // the user folder made above.
        File file = new File(context.getExternalFilesDir(null), savedMatch.getCacheFile());
        try (FileOutputStream fos = new FileOutputStream(file);
             GZIPOutputStream gzip = new GZIPOutputStream(fos)) {

            // Gson serializes the export tree straight into the compressed stream instead of
            // building the full text in memory.
            Gson gson = new Gson();
            OutputStreamWriter outWriter = new OutputStreamWriter(gzip);
            JsonWriter writer = new JsonWriter(outWriter);
            writer.setIndent("  ");
            gson.toJson(savedMatch.getMatch().getOfflineExportJson(true), writer);
            writer.close();

            gzip.close();
            fos.close();

            Log.d("Save Match Async Task", "Saved match: " + savedMatch.getMatch().getUid() + " to device");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}

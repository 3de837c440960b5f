/*
 * Writes a tactical sequence in the background to its cache file in app-specific external storage,
 * as gzip-compressed JSON built by the sequence's own export. The result is false for a null
 * sequence, unwritable storage or any write exception, and true otherwise.
 */
package com.tallelin.smartcoach.rpc;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.tactical.TacticalSequence;
import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPOutputStream;

public class SaveTacticalSequenceTask extends AsyncTask<TacticalSequence, Integer, Boolean> {

    private Context context;

    public SaveTacticalSequenceTask(Context c) {
        this.context = c;
    }

    @Override
    protected Boolean doInBackground(TacticalSequence... seq) {

        // Only the first sequence passed is saved.
        TacticalSequence sequence = seq[0];
        if (sequence == null) {
            return false;
        }

        String state = Environment.getExternalStorageState();
        // A read-only mount is refused the same way as any state that is not fully mounted.
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return false;
        } else if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return false;
        }

        // The user folder takes its name from the shared bundle's user name and is created along
        // with any missing parents.
        File dir = new File(context.getExternalFilesDir(null), "/" + FullDataBundle.getInstance().getUserName());
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(context.getExternalFilesDir(null), sequence.getCacheFile());
        try (FileOutputStream fos = new FileOutputStream(file);
             GZIPOutputStream gzip = new GZIPOutputStream(fos)) {

            Gson gson = new Gson();
            OutputStreamWriter outWriter = new OutputStreamWriter(gzip);
            JsonWriter writer = new JsonWriter(outWriter);
            writer.setIndent("  ");
            // The JSON is indented by two spaces and compressed as it streams out.
            gson.toJson(sequence.exportToJson(), writer);
            writer.close();

            gzip.close();
            fos.close();

            Log.d("Save Tac Sequence", "Saved match: " + sequence.getName() + " to device");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}

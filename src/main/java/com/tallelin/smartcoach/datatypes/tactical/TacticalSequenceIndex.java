/*
 * Keeps an in-memory map from sequence uid to a light summary (name, date, slide count, cache file
 * name, thumbnail bytes) and stores that map as a gzipped JSON array in a per-user folder under
 * the app's external files directory. addSequence fills or refreshes an entry, saveToDevice writes
 * every entry through exportToJson, and loadFromDevice parses the same file back into the map.
 * loadSequenceFromDevice then uses an entry's cache file to rebuild a full sequence, with its
 * slides and players, from its own gzipped JSON. An entry for a uid must exist, through
 * loadFromDevice or addSequence, before that sequence can be loaded.
 */
package com.tallelin.smartcoach.datatypes.tactical;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.util.TimeUtil;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides an index in order to view cached tactical sequences
 */
public class TacticalSequenceIndex {

    /**
     * Name of the gzipped JSON index file, kept inside the current user's folder under the app's
     * external files directory; saveToDevice and loadFromDevice build the same path from it.
     */
    public static final String CACHE_FILE = "tactical_sequence_index.cache.gz";

    /**
     * Keyed by sequence uid, so each sequence has at most one entry; HashMap order is unspecified,
     * so listed and exported entries come out in no fixed order.
     */
    private HashMap<String, SlideIndex> index = new HashMap<>();

    /**
     * Adds or refreshes the entry for the sequence's uid: an existing SlideIndex is reused and
     * every field is overwritten, so adding the same sequence twice leaves one entry holding the
     * latest values. Only the slide count is kept, not the slides themselves.
     */
    public void addSequence(TacticalSequence sequence) {
        SlideIndex slideIndex = index.get(sequence.getUid());
        if (slideIndex == null) {
            slideIndex = new SlideIndex();
        }
        slideIndex.setUid(sequence.getUid());
        slideIndex.setName(sequence.getName());
        slideIndex.setNumSlides(sequence.getSlides().size());
        slideIndex.setCacheFile(sequence.getCacheFile());
        slideIndex.setThumbnail(sequence.getRawThumbnail());
        slideIndex.setDate(sequence.getDate());
        index.put(sequence.getUid(), slideIndex);
    }

    /**
     * Returns the map's live values view, so entries added or loaded later show up in it, and
     * removing from it removes from the index.
     */
    public Collection<SlideIndex> getSlideIndices() {
        return index.values();
    }

    /**
     * A snapshot list: later changes to the index don't change it, though the SlideIndex objects
     * in it are shared with the index.
     */
    public ArrayList<SlideIndex> getSlideIndicesAsArray() {
        return new ArrayList<>(index.values());
    }

    public SlideIndex getSlideIndexByUid(String uid) {
        return index.get(uid);
    }

    /**
     * Builds the array that saveToDevice writes, one object per entry; each entry needs a non-null
     * thumbnail, since its exportToJson base64-encodes it.
     */
    public JsonArray exportToJson() {
        JsonArray ret = new JsonArray();
        for (SlideIndex slideIndex: index.values()) {
            ret.add(slideIndex.exportToJson());
        }
        return ret;
    }

    /**
     * Returns false when external storage is read-only or not mounted, or when writing throws;
     * returns true once the file is written and closed. An existing file is replaced, not appended
     * to.
     */
    public Boolean saveToDevice(Context context) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            return false;
        } else if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            return false;
        }

        // device is mounted but user dir is missing, create it
        File userDir = new File (context.getExternalFilesDir(null), "/"+ FullDataBundle.getInstance().getUserName());

        // mkdirs creates the files directory and the user folder as needed; its result isn't
        // checked, so a failure shows up as an exception from FileOutputStream below.
        if (!userDir.exists()) {
            userDir.mkdirs();
        }

        File file = new File (context.getExternalFilesDir(null), "/"+ FullDataBundle.getInstance().getUserName() + '/' + CACHE_FILE);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);

            // The chain is JsonWriter over OutputStreamWriter over GZIP over the file; closing the
            // JsonWriter first flushes the buffered text into the GZIP stream so its trailer is
            // written before the file closes.
            GZIPOutputStream gzip = new GZIPOutputStream(fos);

            Gson gson = new Gson();

            OutputStreamWriter outWriter = new OutputStreamWriter(gzip);
            JsonWriter writer = new JsonWriter(outWriter);

            // Specify the indentation string if we should
            // use a pretty printer.
            writer.setIndent("  ");

            // Reflect the Java object into JSON and write
            // it out to as GZipped JSON using the Writer.
            gson.toJson(exportToJson(), writer);

            writer.close();
            gzip.close();
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Merges the saved index into the map without clearing it, so an entry whose uid is already
     * present is replaced and other entries are kept. Returns null if storage isn't mounted;
     * otherwise returns true, even when the file is missing or can't be parsed, and any entries
     * parsed before such an error stay in the map.
     */
    public Boolean loadFromDevice(Context context) {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            return null;
        }

        try {
            File file = new File(context.getExternalFilesDir(null), "/" + FullDataBundle.getInstance().getUserName() + '/' + CACHE_FILE);

            FileInputStream fis = new FileInputStream(file);
            GZIPInputStream gis = new GZIPInputStream(fis);
            BufferedReader br = new BufferedReader(new InputStreamReader(gis));

            StringBuilder builder = new StringBuilder();

            String line;
            // Lines are joined without separators; this only drops the indentation line breaks
            // written by saveToDevice, which JSON ignores, while line breaks inside base64 strings
            // were escaped in the JSON and stay intact.
            while ((line = br.readLine()) != null) {
                builder.append(line);
            }

            String jsonIndex = builder.toString();

            fis.close();

            JSONArray array = new JSONArray(jsonIndex);

            for (int i = 0;i < array.length();i++) {
                // Keys mirror SlideIndex.exportToJson; a missing key throws JSONException and
                // stops loading the remaining entries.
                JSONObject slideIndexJson = (JSONObject)array.get(i);

                SlideIndex slideIndex = new SlideIndex();

                slideIndex.setUid(slideIndexJson.getString("uid"));
                slideIndex.setName(slideIndexJson.getString("name"));
                slideIndex.setNumSlides(slideIndexJson.getInt("num_slides"));
                slideIndex.setCacheFile(slideIndexJson.getString("cache_file"));
                // A date that can't be parsed leaves the entry's date null; exportToJson later
                // replaces it with the current time.
                slideIndex.setDateWithISODate(slideIndexJson.getString("date"));

                String base64Bm = slideIndexJson.getString("thumbnail");
                byte[] rawBm = Base64.decode(base64Bm, Base64.DEFAULT);
                slideIndex.setThumbnail(rawBm);

                index.put(slideIndex.getUid(), slideIndex);
            }

        } catch (IOException ioException) {
            ioException.printStackTrace();
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return true;
    }

    /**
     * Rebuilds a full sequence from the cache file named by the uid's index entry. The uid must
     * already be in the index: otherwise slideIndex is null and getCacheFile throws
     * NullPointerException, which the catches below don't handle. Returns null when storage isn't
     * mounted or the file can't be read or parsed.
     */
    public TacticalSequence loadSequenceFromDevice(Context context, String uid) {
        SlideIndex slideIndex = index.get(uid);

        // Matches JSON keys to TacticalPlayer fields by turning camelCase field names into
        // lower-case underscore names, so a field named numSlides would be read from the key
        // num_slides.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            return null;
        }

        try {
            // The stored cache file name is resolved directly against the external files
            // directory, with no user folder added, unlike the index file path.
            File file = new File(context.getExternalFilesDir(null), slideIndex.getCacheFile());

            FileInputStream fis = new FileInputStream(file);
            GZIPInputStream gis = new GZIPInputStream(fis);
            BufferedReader br = new BufferedReader(new InputStreamReader(gis));

            StringBuilder builder = new StringBuilder();

            String line;
            while ((line = br.readLine()) != null) {
                builder.append(line);
            }

            String jsonSequenceStr = builder.toString();

            JSONObject jsonSequence = new JSONObject(jsonSequenceStr);

            TacticalSequence sequence = new TacticalSequence();
            sequence.setUid(jsonSequence.getString("uid"));
            sequence.setName(jsonSequence.getString("name"));
            sequence.setDateWithISODate(jsonSequence.getString("date"));

            String base64Bm = jsonSequence.getString("thumbnail");
            byte[] rawBm = Base64.decode(base64Bm, Base64.DEFAULT);
            sequence.setRawThumbnail(rawBm);

            JSONArray slides = jsonSequence.getJSONArray("slides");

            // Slides are added in file order; each keeps the position read from its JSON rather
            // than one taken from its place in the array.
            for (int i = 0;i < slides.length();i++) {
                JSONObject slideJson = slides.getJSONObject(i);

                TacticalSlide slide = new TacticalSlide();

                slide.setUid(slideJson.getString("uid"));
                slide.setPosition(slideJson.getInt("position"));

                String slide64Bm = slideJson.getString("bitmap");
                byte[] slideBm = Base64.decode(slide64Bm, Base64.DEFAULT);
                slide.setRawBitmap(slideBm);

                // The TypeToken keeps the generic element type, so Gson builds TacticalPlayer
                // objects instead of generic maps.
                Type playerType = new TypeToken<ArrayList<TacticalPlayer>>(){}.getType();
                ArrayList<TacticalPlayer> players = gson.fromJson(slideJson.getJSONArray("players").toString(), playerType);

                slide.setPlayers(players);

                sequence.addSlide(slide);
            }

            fis.close();

            return sequence;

        } catch (IOException ioException) {
            ioException.printStackTrace();
            return null;
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            return null;
        }
    }

    /**
     * One summary per sequence; as a non-static inner class, each instance is tied to the
     * TacticalSequenceIndex that created it.
     */
    public class SlideIndex {
        private String uid;
        private String name;
        /**
         * Starts as the creation time, so the date is null only after setDate or
         * setDateWithISODate sets it so.
         */
        private Date date = new Date();
        private int numSlides;
        private String cacheFile;
        private byte[] thumbnail;

        public String getCacheFile() {
            return cacheFile;
        }

        public void setCacheFile(String cacheFile) {
            this.cacheFile = cacheFile;
        }

        public int getNumSlides() {
            return numSlides;
        }

        public void setNumSlides(int numSlides) {
            this.numSlides = numSlides;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public void setDateWithISODate(String isoDate) {
            // Reads back what TimeUtil.toISO wrote; an unreadable date is null.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            this.date = df.parse(isoDate, new ParsePosition(0));
        }

        public byte[] getThumbnail() {
            return thumbnail;
        }

        public void setThumbnail(byte[] thumbnail) {
            this.thumbnail = thumbnail;
        }

        /**
         * Stores the bitmap as PNG bytes; PNG is lossless, so the quality value of 100 has no
         * effect.
         */
        public void setThumbnailBitmap(Bitmap bm) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
            this.thumbnail = stream.toByteArray();
        }

        /**
         * Decodes the stored bytes on every call; thumbnail must be non-null, and bytes that
         * aren't a decodable image give a null Bitmap.
         */
        public Bitmap getThumbnailBitmap() {
            return BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
        }

        /**
         * Produces the object loadFromDevice parses back: the date as TimeUtil.toISO text and the
         * thumbnail as base64. A null date is replaced by the current time in the field itself, so
         * exporting changes the entry, and a null thumbnail makes the encode call fail.
         */
        public JsonObject exportToJson() {
            JsonObject ret = new JsonObject();

            ret.addProperty("uid", this.uid);
            ret.addProperty("name", this.name);
            ret.addProperty("num_slides", this.numSlides);
            ret.addProperty("cache_file", this.cacheFile);
            if (date == null) {
                date = new Date();
            }
            ret.addProperty("date", TimeUtil.toISO(date));

            String base64BM = Base64.encodeToString(thumbnail, Base64.DEFAULT);
            ret.addProperty("thumbnail", base64BM);

            return ret;
        }
    }
}

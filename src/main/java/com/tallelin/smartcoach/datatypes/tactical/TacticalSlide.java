/*
 * Holds one tactical slide: a uid, a list of players, an ordering position and the slide image as
 * encoded bytes. The image comes in as PNG bytes through setBitmap or as raw bytes through
 * setRawBitmap and is decoded on demand by getBitmap. writeToParcel and the Parcel constructor
 * pass a slide between Android components, and exportToJson writes the JSON that
 * TacticalSequenceIndex reads back.
 */
package com.tallelin.smartcoach.datatypes.tactical;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * This class holds the data for a given tactical slide
 */
public class TacticalSlide implements Parcelable {
    /**
     * Each new slide gets a random upper-case UUID; setUid and the Parcel constructor overwrite it
     * when an existing slide is restored.
     */
    private String uid = UUID.randomUUID().toString().toUpperCase(Locale.US);
    private ArrayList<TacticalPlayer> players = new ArrayList<>();
    private int position = 0;
    private byte[] dataArray;


    public TacticalSlide() {
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public ArrayList<TacticalPlayer> getPlayers() {
        return players;
    }

    public void setPlayers(ArrayList<TacticalPlayer> players) {
        this.players = players;
    }

    public byte[] getDataArray() {
        return dataArray;
    }

    public void setDataArray(byte[] dataArray) {
        this.dataArray = dataArray;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void clearPlayers() {
        players = new ArrayList<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(players);
        dest.writeByteArray(dataArray);
        dest.writeString(uid);
        dest.writeInt(position);
    }

    public static final Parcelable.Creator<TacticalSlide> CREATOR =
            new Parcelable.Creator<TacticalSlide>() {
                @Override
                public TacticalSlide createFromParcel(Parcel in) {
                    return new TacticalSlide(in);
                }

                @Override
                public TacticalSlide[] newArray(int size) {
                    return new TacticalSlide[size];
                }
            };
    /**
     * this() leaves players as an empty list, which readTypedList fills in place; the random uid
     * from the field initializer is then replaced by the parcelled one.
     */
    public TacticalSlide(Parcel in) {
        this();
        // The read order must match writeToParcel: players, the byte array, uid, then position.
        in.readTypedList(players, TacticalPlayer.CREATOR);
        dataArray = in.createByteArray();
        uid = in.readString();
        position = in.readInt();
    }

    /**
     * Shallow copy: the new slide shares the same players list and byte array, so changing a
     * player through either slide changes both.
     */
    public TacticalSlide copy() {
        TacticalSlide newSlide = new TacticalSlide();
        newSlide.setUid(uid);
        newSlide.setPlayers(players);
        newSlide.setDataArray(dataArray);
        newSlide.setPosition(position);
        return newSlide;
    }

    public void setBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        this.dataArray = stream.toByteArray();
    }

    public void setRawBitmap(byte[] raw) {
        this.dataArray = raw;
    }

    /**
     * Decodes at half width and half height, so an 800x600 image comes back as 400x300, a quarter
     * of the pixels.
     */
    public Bitmap getBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // TODO: Make this constant instead of magic number, duh
        options.inSampleSize = 2;
        return BitmapFactory.decodeByteArray(dataArray, 0,
                dataArray.length, options);
    }

    /**
     * Only sampleSize changes the decoded size; the decoder rounds it down to a power of two, so a
     * sampleSize of 3 acts as 2.
     */
    public Bitmap getBitmap(int targetWidth, int targetHeight, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.outWidth = targetWidth;
        options.outHeight = targetHeight;

        return BitmapFactory.decodeByteArray(dataArray, 0,
                dataArray.length, options);
    }

    /**
     * Returns the first player whose team type equals type and whose number matches, or null when
     * none does; every player checked needs a non-null team type, since equals is called on it.
     */
    public TacticalPlayer getPlayer(String type, int number) {
        for (TacticalPlayer player : players) {
            if (player.getTeamType().equals(type)) {
                if (player.getNumber() == number) {
                    return player;
                }
            }
        }
        return null;
    }

    /**
     * Writes the keys that loadSequenceFromDevice reads for a slide; dataArray must be non-null
     * for the base64 encoding.
     */
    public JsonObject exportToJson() {
        JsonObject ret = new JsonObject();

        ret.addProperty("uid", uid);
        ret.addProperty("position", position);

        JsonArray playersJson = new JsonArray();

        for (TacticalPlayer player: players) {
            playersJson.add(player.exportToJson());
        }

        ret.add("players", playersJson);

        String base64BM = Base64.encodeToString(dataArray, Base64.DEFAULT);
        ret.addProperty("bitmap", base64BM);

        return ret;
    }
}

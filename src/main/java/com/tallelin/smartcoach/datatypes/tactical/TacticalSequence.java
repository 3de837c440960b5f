/*
 * TacticalSequence is an ordered set of tactics-board slides with a name, date, uid, cache file
 * name and PNG thumbnail. Slides carry 1-based positions, and lastSlidePosition holds the highest
 * one so addSlideAutoPosition can number new slides and replaceSlide can map a position back to a
 * list index; both rely on list order matching positions. generateThumbnail draws slide 0 over the
 * sport's board into PNG bytes, which getThumbnail decodes and exportToJson sends as Base64 along
 * with each slide's JSON. The class is Parcelable and can be copied under the same uid.
 */
package com.tallelin.smartcoach.datatypes.tactical;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.util.AssetUtil;
import com.tallelin.smartcoach.util.TimeUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class TacticalSequence implements Parcelable {

    private String name;
    private Date date;
    private byte[] thumbnail;
    private ArrayList<TacticalSlide> slides = new ArrayList<>();
    /**
     * Highest slide position seen; 0 for a new empty sequence, so the first auto-positioned slide
     * gets 1.
     */
    private int lastSlidePosition;
    private String uid;
    private String cacheFile;


    /**
     * Each new sequence gets a random upper-case uid; the Parcel constructor and copy overwrite
     * it.
     */
    public TacticalSequence() {
        uid = UUID.randomUUID().toString().toUpperCase(Locale.US);
    }


    /**
     * Reads slides, name, uid, date, thumbnail, cacheFile and lastSlidePosition in the order
     * writeToParcel writes them.
     */
    public TacticalSequence(Parcel in) {
        this();
        in.readTypedList(this.slides, TacticalSlide.CREATOR);
        this.name = in.readString();
        this.uid = in.readString();
        this.date = (Date) in.readSerializable();
        this.thumbnail = in.createByteArray();
        this.cacheFile = in.readString();
        lastSlidePosition = in.readInt();
    }


    public void setUid(String uid) {
        this.uid = uid;
    }


    public String getUid() {
        return uid;
    }


    public ArrayList<TacticalSlide> getSlides() {
        return slides;
    }


    public void setSlides(ArrayList<TacticalSlide> slides) {
        this.slides = slides;
    }


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public int getLastSlidePosition() {
        return lastSlidePosition;
    }


    public void setLastSlidePosition(int lastSlidePosition) {
        this.lastSlidePosition = lastSlidePosition;
    }


    public String getCacheFile() {
        return cacheFile;
    }


    public void setCacheFile(String cacheFile) {
        this.cacheFile = cacheFile;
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
        // The pattern's 'Z' is a literal character, not a zone, so this UTC setting is what makes
        // the parsed time UTC.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        date = df.parse(isoDate, new ParsePosition(0));
    }


    /**
     * Thumbnail size is 200x111 dp for sport 3 and 200x100 dp for sports 1, 2 and 5; any other
     * sport gives 1x1 px. Density is multiplied before truncating to int, so at 1.5 density a
     * width comes out 300. The method needs at least one slide, since slide 0 is read.
     */
    public void generateThumbnail(int sportId, Context context) {

        final float scale = context.getResources().getDisplayMetrics().density;

        int w = 1, h = 1;

        if (sportId == 3) {
            w = (int) (scale * 200);
            h = (int) (scale * 111);
        }

        if (sportId == 1 || sportId == 2 || sportId == 5) {
            w = (int) (scale * 200);
            h = (int) (scale * 100);
        }


        //set up tempBm
        Bitmap tempBm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tempBm);
        Rect dst = new Rect(0, 0, w, h);

        //disegna slide
        Bitmap slideBack = AssetUtil.getSlide(sportId, context);
        // The sport's board image is stretched to fill the whole w by h thumbnail.
        canvas.drawBitmap(slideBack, null, dst, null);

        //disegna players prima slide
        ArrayList<TacticalPlayer> players = this.slides.get(0).getPlayers();
        int drawable;
        for (TacticalPlayer player : players) {
            // home draws blue, away orange, and any other type draws the ball; teamType must be
            // non-null.
            if (player.getTeamType().equals("home")) {
                drawable = R.drawable.tactical_blue_player_small;
            } else if ((player.getTeamType().equals("away"))) {
                drawable = R.drawable.tactical_orange_player_small;
            } else {
                drawable = R.drawable.tactical_ball_small;
            }

            // Positions are on a 0-500 grid scaled to the thumbnail, then shifted 4 dp up and
            // left. At density 1.5 with w 300, x 250 gives 250*300/500 = 150, minus 6, so 144;
            // multiplying before dividing keeps integer precision.
            int newX = (player.getPosition().x * w / 500) - ((int) (scale * 4));
            int newY = (player.getPosition().y * h / 500) - ((int) (scale * 4));

            Bitmap playerBm = BitmapFactory.decodeResource(context.getResources(), drawable);
            canvas.drawBitmap(playerBm, newX, newY, null);
        }

        //disegna pen prima slide
        Bitmap penBm = this.slides.get(0).getBitmap(w, h, 1);
        // The bitmap slide 0 returns for w by h is drawn last over the full area, so it sits on
        // top of the player markers.
        canvas.drawBitmap(penBm, null, dst, null);


        //compress tempBm
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect; the bytes replace any earlier
        // thumbnail.
        tempBm.compress(Bitmap.CompressFormat.PNG, 100, stream);
        thumbnail = stream.toByteArray();
    }


    public void setRawThumbnail(byte[] thumb) {
        this.thumbnail = thumb;
    }


    /**
     * Decodes the stored bytes on every call; a thumbnail must already be set, because its length
     * is read, and an inSampleSize of 0 is treated as 1, so the image decodes at full size.
     */
    public Bitmap getThumbnail(int w, int h) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 0;
        options.outWidth = w;
        options.outHeight = h;
        return BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length, options);
    }


    public byte[] getRawThumbnail() {
        return thumbnail;
    }


    /**
     * Pre-increments: with lastSlidePosition 3 the slide gets 4 and the counter becomes 4.
     */
    public void addSlideAutoPosition(TacticalSlide slide) {
        slide.setPosition(++lastSlidePosition);
        this.slides.add(slide);
    }


    /**
     * Keeps the slide's own position and only ever raises the counter, so adding position 2 after
     * 5 leaves it at 5.
     */
    public void addSlide(TacticalSlide slide) {
        this.slides.add(slide);
        if (this.lastSlidePosition < slide.getPosition()) this.lastSlidePosition = slide.getPosition();
    }


    /**
     * Positions are 1-based, so position 3 replaces list index 2; that index must exist, or remove
     * throws IndexOutOfBoundsException.
     */
    public void replaceSlide(TacticalSlide slide) {
        int index = slide.getPosition() - 1;
        this.slides.remove(index);
        this.slides.add(index, slide);
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the reads in the Parcel constructor.
        dest.writeTypedList(this.slides);
        dest.writeString(this.name);
        dest.writeString(this.uid);
        dest.writeSerializable(this.date);
        dest.writeByteArray(this.thumbnail);
        dest.writeString(this.cacheFile);
        dest.writeInt(this.lastSlidePosition);
    }


    public static final Creator<TacticalSequence> CREATOR = new Creator<TacticalSequence>() {
        @Override
        public TacticalSequence createFromParcel(Parcel in) {
            return new TacticalSequence(in);
        }


        @Override
        public TacticalSequence[] newArray(int size) {
            return new TacticalSequence[size];
        }
    };


    /**
     * fa una copia "superficiale", nel senso che copia dandogli gli stessi uid
     */


    public TacticalSequence copy() {
        // Its random uid is overwritten by this sequence's uid, so both share one identity.
        TacticalSequence seq = new TacticalSequence();

        seq.setUid(this.uid);
        seq.setName(this.name);
        seq.setCacheFile(this.cacheFile);
        seq.setDate(this.date);
        // Set before the slides are added; addSlide only raises it, so the copy keeps this value
        // unless a slide's position is higher. The thumbnail is not carried over and stays null in
        // the copy.
        seq.setLastSlidePosition(this.lastSlidePosition);

        // Each slide goes through its own copy() into the new sequence's own list.
        for (TacticalSlide slide : slides) {
            seq.addSlide(slide.copy());
        }

        return seq;
    }


    /**
     * Does nothing when empty; otherwise drops the list's last slide and lowers the counter by
     * one, so three slides at positions 1 to 3 leave two, with the counter at 2.
     */
    public void deleteLastSlide() {
        if (this.slides.size() >= 1) {
            this.slides.remove(this.slides.size() - 1);
            this.lastSlidePosition--;
        }
    }


    public JsonObject exportToJson() {
        JsonObject ret = new JsonObject();

        ret.addProperty("uid", uid);
        ret.addProperty("name", this.name);

        // A missing date is set to now on this object itself, so later exports reuse that same
        // time.
        if (date == null) date = new Date();
        ret.addProperty("date", TimeUtil.toISO(this.date));

        //base64 encode bitmap thumbnail
        String base64BM = Base64.encodeToString(this.thumbnail, Base64.DEFAULT);

        // Base64.DEFAULT breaks the output into lines of 76 characters; the thumbnail must be
        // non-null to encode.
        ret.addProperty("thumbnail", base64BM);

        JsonArray slideJson = new JsonArray();
        for (TacticalSlide slide : slides) {
            slideJson.add(slide.exportToJson());
        }
        ret.add("slides", slideJson);

        return ret;
    }
}

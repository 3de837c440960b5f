/*
 * Supplies the rows of a list that shows the slides of one tactical sequence: each row gets the
 * sport's field image, a bitmap drawn by the slide, the slide's position number and a small marker
 * for each player. The constructor works out a pixel size (w, h) from the sport id and screen
 * density, and getView uses it both for the slide bitmap and to place the markers. setSequence
 * swaps in a new sequence and selected slide and asks the list to redraw, so the selected row gets
 * the darker background.
 */
package com.tallelin.smartcoach.fragments.tactical;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.tactical.TacticalPlayer;
import com.tallelin.smartcoach.datatypes.tactical.TacticalSequence;
import com.tallelin.smartcoach.datatypes.tactical.TacticalSlide;
import com.tallelin.smartcoach.util.AssetUtil;

import java.util.ArrayList;

public class SlideAdapter extends BaseAdapter {

    private TacticalSequence slides;
    private Context context;

    /**
     * Set only through setSequence; getView compares each slide to it with equals to pick the row
     * background.
     */
    private TacticalSlide selectedSlide;

    /**
     * Pixel size of the slide drawing area, fixed once in the constructor; a sport id that changes
     * later does not update it.
     */
    private int w,h;

    public SlideAdapter(Context c, TacticalSequence slides)
    {
        context = c;
        this.slides = slides;

        float scale = context.getResources().getDisplayMetrics().density;

        int sportId = FullDataBundle.getInstance().getSportId();

        // The sizes are in dp, scaled by the density. Sport ids not listed here leave w and h at
        // 0, and getView then skips the players.
        if (sportId == 3) {
            w = (int)(scale * 200);
            h = (int)(scale * 111);
        }

        // For example, at density 2 these give 400 by 200 pixels.
        if ( sportId == 1 || sportId == 2 || sportId == 5 || sportId == 4 ) {
            w = (int)(scale * 200);
            h = (int)(scale * 100);
        }
    }

    @Override
    public int getCount() {
        return slides.getSlides().size();
    }

    @Override
    public Object getItem(int position) {
        return slides.getSlides().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so callers must use the position rather than the id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;

        TacticalSlide slide = slides.getSlides().get(position);

        if ( view == null ) {

            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = li.inflate(R.layout.timeline_slide_view, null);

            // The tag caches the bitmap ImageView, so a recycled row skips this lookup in later
            // calls.
            view.setTag(view.findViewById(R.id.timeline_bitmap));
        }

        if ( slide.equals(selectedSlide))
            view.setBackgroundColor(Color.parseColor("#cccccc"));
        else
            view.setBackgroundColor(Color.parseColor("#f7f7f7"));

        int sportId = FullDataBundle.getInstance().getSportId();

        ImageView slideFieldImg = (ImageView)view.findViewById(R.id.slide_field_image);

        slideFieldImg.setImageBitmap(AssetUtil.getSlide(sportId, context));

        ImageView bitmapView = (ImageView)view.getTag();

        Bitmap bm = slide.getBitmap(w, h, 5);

        bitmapView.setImageBitmap( bm );

        TextView numberTv = (TextView)view.findViewById(R.id.timeline_slide_number);
        numberTv.setText(""+ slide.getPosition());


        RelativeLayout playerLayout = (RelativeLayout)view.findViewById(R.id.timeline_slide_players);
        // Recycled rows still hold the markers of the slide they showed before, so they are
        // cleared first.
        playerLayout.removeAllViews();

        RelativeLayout.LayoutParams playerParams = new RelativeLayout.LayoutParams(w, h);

        playerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        playerParams.addRule(RelativeLayout.CENTER_VERTICAL);

        playerLayout.setLayoutParams(playerParams);

        // The layout size is already applied above, so a row with a zero size still shows its
        // image, bitmap and number, just without markers.
        if ( w == 0 || h == 0 )
            return view;


        ArrayList<TacticalPlayer> players = slide.getPlayers();

        for ( TacticalPlayer player : players ) {

            int drawable;

            if (player.getTeamType().equals("home")) {
                drawable = R.drawable.tactical_blue_player_small;
            } else if (player.getTeamType().equals("away")) {
                drawable = R.drawable.tactical_orange_player_small;
            } else {
                drawable = R.drawable.tactical_ball_small;
            }

            ImageView marker = new ImageView(context);
            marker.setImageResource(drawable);
            playerLayout.addView(marker);

            float scale = context.getResources().getDisplayMetrics().density;

            // Positions are scaled from a 0 to 500 range into w and h, then moved 4 dp up and
            // left; for example x 250, w 400, density 2 gives 250 * 400 / 500 - 8 = 192.
            int newX = (player.getPosition().x * w)/500 - (int)(scale * 4);
            int newY = (player.getPosition().y * h)/500 - (int)(scale * 4);

            marker.setX(newX);
            marker.setY(newY);
        }

        return view;
    }

    public void setSequence(TacticalSequence sequence, TacticalSlide selectedSlide)
    {
        this.selectedSlide = selectedSlide;
        slides = sequence;
        // Makes the list call getView again, so rows pick up the new slides and the new selection.
        notifyDataSetChanged();
    }

}

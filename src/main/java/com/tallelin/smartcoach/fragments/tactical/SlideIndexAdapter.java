/*
 * Fills the list rows for saved tactical sequences, showing each one's name, slide count, date and
 * thumbnail from its index entry. Rows passed back in as convertView are reused and all their
 * fields are set again.
 */
package com.tallelin.smartcoach.fragments.tactical;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.tactical.TacticalSequenceIndex;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SlideIndexAdapter extends BaseAdapter {

    private ArrayList<TacticalSequenceIndex.SlideIndex> index;
    private Context context;

    public SlideIndexAdapter(Context c, ArrayList<TacticalSequenceIndex.SlideIndex> index) {
        context = c;
        this.index = index;
    }

    @Override
    public int getCount() {
        return index.size();
    }

    @Override
    public Object getItem(int i) {
        return index.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0, so callers must use the position rather than the id.
        return 0;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup viewGroup) {
        View view = convertView;

        TacticalSequenceIndex.SlideIndex slideIndex = index.get(pos);

        if (view == null) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the layout root's own layout parameters are not applied
            // against the list.
            view = li.inflate(R.layout.tactical_slide_index_view, null);
        }

        TextView nameTv = (TextView)view.findViewById(R.id.sequence_name);
        nameTv.setText(slideIndex.getName());

        TextView numTv = (TextView)view.findViewById(R.id.sequence_num_slides);
        numTv.setText(""+slideIndex.getNumSlides());

        // A new format is built for each row, and it uses the device's default locale and time
        // zone, giving year-month-day and a 24-hour time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        Date date = slideIndex.getDate();
        // An entry with no date shows the moment the row is drawn, so that text changes each time
        // the row is redrawn.
        if ( date == null )
            date = new Date();

        String dateStr = dateFormat.format(date);

        TextView dateTv = (TextView)view.findViewById(R.id.sequence_date);
        dateTv.setText(dateStr);

        ImageView thumb = (ImageView)view.findViewById(R.id.sequence_thumb);

        thumb.setImageBitmap( slideIndex.getThumbnailBitmap() );

        return view;
    }

}

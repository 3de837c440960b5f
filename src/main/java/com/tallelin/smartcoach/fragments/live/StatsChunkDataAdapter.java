/*
 * Renders one chunk's data entries as cells showing a colored name and a count; StatsChunkAdapter
 * uses it for each card's inner grid. A zero count shows a dash and other counts are zero-padded
 * to two digits. Every fourth cell hides its separator.
 */
package com.tallelin.smartcoach.fragments.live;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.StatsChunkData;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class StatsChunkDataAdapter extends BaseAdapter{
	
	ArrayList<StatsChunkData> statsChunkData;
	Context c;
	
	
	public StatsChunkDataAdapter(ArrayList<StatsChunkData> statsChunkData, Context c ){
		this.statsChunkData = statsChunkData;
		this.c = c;		
	}

	@Override
	public int getCount() {
		return statsChunkData.size();
	}

	@Override
	public StatsChunkData getItem(int position) {
		return statsChunkData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0L;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		LayoutInflater li = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if(view == null)
			view = li.inflate(R.layout.live_stats_chunk_data_view, null);
		
		
		
		StatsChunkData chunkData = statsChunkData.get(position);
		
		TextView dataHeader = (TextView)view.findViewById(R.id.data_header);
		dataHeader.setTextColor(chunkData.getColor());
		dataHeader.setText(chunkData.getName());
		
		TextView dataValue = (TextView)view.findViewById(R.id.data_value);
		int count = chunkData.getCount();
		// Zero shows "-" rather than "00"; 5 shows "05".
		if(count == 0){
			dataValue.setText("-");
		}
		else{
			dataValue.setText(StringUtils.leftPad(""+count, 2, "0"));
		}
		
		
		//hide the separator after every fourth item
		RelativeLayout separator = (RelativeLayout)view.findViewById(R.id.separator);
		
		// position+1 hides the separator at positions 3, 7, 11 and so on; the else branch restores
		// it on recycled cells.
		if((position+1)%4 == 0)
			separator.setVisibility(View.INVISIBLE);
		else
			separator.setVisibility(View.VISIBLE);
		
		return view;
	}


}

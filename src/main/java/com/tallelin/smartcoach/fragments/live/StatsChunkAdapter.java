/*
 * Draws each stats chunk as a card with a colored header, zero-padded counters and an inner grid
 * of data cells backed by StatsChunkDataAdapter. The chunk's type string decides which counters
 * are shown. A tap in a card's inner grid is reported with that chunk and its position to the
 * fragment attached through attatchInterface, and selectPosition marks one card with a gray
 * background. setChunks and selectPosition do not redraw.
 */
package com.tallelin.smartcoach.fragments.live;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.StatsChunk;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class StatsChunkAdapter extends BaseAdapter {
	
	private ArrayList<StatsChunk> chunks;
	private Context c;
	/**
	 * -1 means no card is highlighted.
	 */
	protected int selectPos = -1;
	
	public interface StatsChunkAdapterInterface{
		public void chunkClicked(StatsChunk chunk, int position);
	}
	
	/**
	 * Stays null until attatchInterface is called, which is why the click handler checks it.
	 */
	StatsChunkAdapterInterface mCallback;
	
	public StatsChunkAdapter(Context c, ArrayList<StatsChunk> chunks){
		this.c = c;
		this.chunks = chunks;		
	}

	@Override
	public int getCount() {
		return chunks.size();
	}

	@Override
	public Object getItem(int position) {
		return chunks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0L;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		LayoutInflater li = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(view == null){
			view = li.inflate(R.layout.live_stats_chunk, null);
		}
		
		
		final StatsChunk chunk = chunks.get(position);
		
		// Final copy so the anonymous listener can capture it; the listener's own position
		// parameter names the inner cell, so chunkPos carries the card's position.
		final int chunkPos = position;
		

		if(selectPos == position)
			view.setBackgroundColor(Color.parseColor("#e8e8e8"));
		else
			view.setBackgroundColor(Color.WHITE);

		
		TextView nameTv = (TextView)view.findViewById(R.id.chunk_header);
		nameTv.setTextColor(chunk.getColor());
		nameTv.setText(chunk.getName());
		
		TextView totalTv = (TextView)view.findViewById(R.id.chunk_total);
		// leftPad pads to two digits: 7 becomes "07", 12 stays "12", 123 is left whole.
		totalTv.setText(StringUtils.leftPad(""+chunk.getTotal(), 2, "0"));
		
		TextView positiveTv = (TextView)view.findViewById(R.id.chunk_positive);
		positiveTv.setText(StringUtils.leftPad(""+chunk.getPositive(), 2, "0"));
		
		TextView negativeTv = (TextView)view.findViewById(R.id.chunk_negative);
		negativeTv.setText(StringUtils.leftPad(""+chunk.getNegative(), 2, "0"));
		
		// A type matching none of the three strings leaves each counter's visibility as the reused
		// view had it.
		if(chunk.getType().equals("negative")){
			totalTv.setVisibility(View.GONE);
			positiveTv.setVisibility(View.GONE);
			negativeTv.setVisibility(View.VISIBLE);
		}
		
		if(chunk.getType().equals("positive")){
			totalTv.setVisibility(View.GONE);
			negativeTv.setVisibility(View.GONE);
			positiveTv.setVisibility(View.VISIBLE);
		}
		
		if(chunk.getType().equals("neutral")){
			totalTv.setVisibility(View.VISIBLE);
			positiveTv.setVisibility(View.VISIBLE);
			negativeTv.setVisibility(View.VISIBLE);
		}
		
		
		GridView grid = (GridView)view.findViewById(R.id.chunk_data_zone);
		// A new inner adapter and click listener are set on every draw, replacing those of a
		// recycled card.
		StatsChunkDataAdapter adapter = new StatsChunkDataAdapter(chunk.getDatum(), c);
		grid.setAdapter(adapter);
		
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(mCallback != null)
					mCallback.chunkClicked(chunk, chunkPos);
			}

		});
		
		return view;
	}
	
	public void setChunks(ArrayList<StatsChunk> newChunks){
		this.chunks = newChunks;
	}
	
	public void attatchInterface(Fragment frag){
		// Throws ClassCastException if the fragment does not implement StatsChunkAdapterInterface.
		this.mCallback = (StatsChunkAdapterInterface)frag;
	}
	
	public void selectPosition(int position){
		this.selectPos = position;
	}

}

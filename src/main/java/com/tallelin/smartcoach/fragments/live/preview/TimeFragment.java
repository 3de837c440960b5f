/*
 * Shows the action's time formatted by TimeUtil and keeps a selection flag that each click flips
 * before reporting the time and new state to the hosting activity. The time comes from the TIME
 * argument, which PreviewFragment only sets when the action has a time. Unlike the other preview
 * items, a click leaves the background unchanged.
 */
package com.tallelin.smartcoach.fragments.live.preview;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.util.TimeUtil;

public class TimeFragment extends Fragment {
    
    PrevTimeFragInterface mCallback;
    
    /**
     * False after every onCreate; toggled only by clicks.
     */
    protected Boolean selected;
    
    /**
     * Read from the TIME argument; Bundle.getInt would yield 0 if the key were absent.
     */
    protected int time;
    
    View view;

    public interface PrevTimeFragInterface {
        public void prevTimeClicked(int time, Boolean selected);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        try {
            // Fails at attach time when the activity does not implement PrevTimeFragInterface.
            mCallback = (PrevTimeFragInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PrevTimeFragInterface");
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        time = getArguments().getInt(PreviewFragment.TIME);
        
        selected = false;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.prev_time_view, container, false);
        
        TextView tv = (TextView) view.findViewById(R.id.prev_time_text);
        tv.setText(TimeUtil.formatTime(time));
        
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the flag flips here; the view's look does not change with selection.
                if (selected) {
                    selected = false;                 
                } else {
                    selected = true;
                }
                
                mCallback.prevTimeClicked(time, selected);
            }
        });
        
        return view;
    }
}

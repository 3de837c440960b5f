/*
 * Shows the slides of a tactical sequence in a list and passes each tap to the hosting activity,
 * which must implement TimelineFragInterface or onAttach throws. The adapter is made in
 * onCreateView with an empty sequence, so the list stays empty until setSequence is called.
 * setSequence uses that adapter, so it may only be called after onCreateView has run.
 */
package com.tallelin.smartcoach.fragments.tactical;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.tactical.TacticalSequence;
import com.tallelin.smartcoach.datatypes.tactical.TacticalSlide;

public class TimelineFragment extends Fragment {

    ListView list;
    TimelineFragInterface mCallback;

    View view;

    SlideAdapter slideAdapter;

    public interface TimelineFragInterface {
        void slideClicked(TacticalSlide slide);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (TimelineFragInterface) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message that names the activity, so a missing interface is plain in
            // the crash.
            throw new ClassCastException(activity.toString() + " must implement TimelineFragInterface");
        }
    }

    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.timeline_view, container, false);

        list = (ListView)view.findViewById(R.id.timeline_slide_list);

        // Starts with an empty sequence; setSequence replaces it later.
        slideAdapter = new SlideAdapter(getActivity(), new TacticalSequence());

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The slide is read from the adapter, so it comes from whatever sequence was last
                // passed to setSequence.
                TacticalSlide slide = (TacticalSlide)slideAdapter.getItem(position);
                mCallback.slideClicked(slide);
            }
        });

        list.setAdapter(slideAdapter);

        return view;
    }

    public void addSlide(TacticalSlide slide)
    {

    }

    /**
     * slideAdapter is null until onCreateView has run, so calling this earlier throws a
     * NullPointerException.
     */
    public void setSequence(TacticalSequence sequence, TacticalSlide selectedSlide) {
        slideAdapter.setSequence(sequence, selectedSlide);

    }

}

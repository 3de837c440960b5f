/*
 * Shows the names of a menu entry's NORMAL actions as one comma-separated line and lets the user
 * toggle the whole view as selected. onAttach binds the hosting activity as the callback, onCreate
 * reads the MenuEntry that PreviewFragment put under its ENTRY key and clears the selection, and
 * onCreateView fills the text and wires a click handler. Each click flips the selection, swaps the
 * background and reports the entry with its new state to the activity.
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
import com.tallelin.smartcoach.datatypes.EntryAction;
import com.tallelin.smartcoach.datatypes.MenuEntry;

public class ActionFragment extends Fragment {
    
    /**
     * Hosting activity, cast in onAttach; the click handler calls it, so a click before attach
     * would fail.
     */
    PrevActionFragInterface mCallback;
    
    /**
     * Set to false in every onCreate regardless of savedInstanceState, so a recreated fragment
     * starts unselected.
     */
    protected Boolean selected;
    
    protected MenuEntry entry;
    
    View view;
    
    public interface PrevActionFragInterface {
        public void prevMenuEntryClicked(MenuEntry entry, Boolean selected);        
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        try {
            // Fails fast at attach time when the activity lacks the interface, rather than later
            // on the first click.
            mCallback = (PrevActionFragInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PrevActionFragInterface");
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Requires arguments carrying ENTRY; PreviewFragment.showSubViews sets them before adding
        // this fragment.
        entry = getArguments().getParcelable(PreviewFragment.ENTRY);
        
        selected = false;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.prev_action_view, container, false);
        
        TextView tv = (TextView) view.findViewById(R.id.action_text);
        StringBuilder actionText = new StringBuilder();
        // Actions of any type other than NORMAL are skipped and add nothing to the text.
        for (EntryAction entryAction : entry.getEntryActions()) {
            if (entryAction.getType().equals(EntryAction.NORMAL)) {
                actionText.append(entryAction.getSimpleAction().getName() + ", ");
            }
        }
        
        // Drops the trailing ", ": "Pass, Shot, " becomes "Pass, Shot". If no action is NORMAL the
        // builder is empty and the text stays empty.
        tv.setText(actionText.toString().substring(0, Math.max(0, actionText.length() - 2)));
        
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback receives the state after the flip: the first click sends true with
                // the red-bordered background, the second sends false with plain grey.
                if (selected) {
                    selected = false;
                    view.setBackgroundResource(R.drawable.grey_button);                    
                } else {
                    selected = true;
                    view.setBackgroundResource(R.drawable.red_border_grey_button);
                }
                
                mCallback.prevMenuEntryClicked(entry, selected);
            }
        });
        return view;
    }
}

/*
 * Builds the start screen of a live session: a background and field picture for the current sport,
 * and a button labelled start or continue. When the CONTINUE argument is true, the screen also
 * shows the last recorded action. onCreate reads that action as a parcelable and onCreateView
 * turns it into text.
 */
package com.tallelin.smartcoach.fragments.live;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.FieldAction;
import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.util.AssetUtil;

public class FirstRunFragment extends Fragment {

	Boolean cont;
	FieldAction lastAction;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
			
		Bundle args = getArguments();
		
		// Expects an arguments bundle to be set. getBoolean gives false when the key is absent,
		// which leads to the start layout.
		cont = args.getBoolean("com.tallelin.smartcoach.CONTINUE");
		
		if(cont){
			// Read only when continuing; onCreateView uses it under the same condition.
			lastAction = args.getParcelable("com.tallelin.smartcoach.LAST_ACTION");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.live_first_run, container, false);
		
		// set the Background based on sport id
        view.setBackground(AssetUtil.getBackground(FullDataBundle.getInstance().getSportId(), getActivity()));
		
        // set the start/continue button text
		Button startCont = (Button) view.findViewById(R.id.start_continue);
		if(cont){
			startCont.setText(R.string.live_first_run_continue);		
			
			TextView lastActionTv = (TextView) view.findViewById(R.id.last_action);
			lastActionTv.setVisibility(View.VISIBLE);
			String lastActionText = getString(R.string.live_first_run_last_action);
			// append the action string
			lastActionText += "     " + lastAction.toString(this.getActivity());
			lastActionTv.setText(lastActionText);			
		}else{
			startCont.setText(R.string.live_first_run);
		}

		// set the image the field background
		ImageView fieldImage = (ImageView) view.findViewById(R.id.field_image);
		fieldImage.setImageBitmap(AssetUtil.getFieldCenter(FullDataBundle.getInstance().getSportId(), getActivity()));
		
		return view;
	}			
	
	
}

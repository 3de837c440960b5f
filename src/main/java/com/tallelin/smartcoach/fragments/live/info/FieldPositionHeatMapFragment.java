/*
 * Shows a small field image for the current sport, with a heat map over it. A layout listener
 * keeps the heat-map container's height tied to its width by a fixed field ratio. addFieldActions
 * then fills the heat map with the actions' corrected starting positions. It needs the view from
 * onCreateView.
 */
package com.tallelin.smartcoach.fragments.live.info;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.FieldAction;
import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.util.AssetUtil;

import java.util.ArrayList;

public class FieldPositionHeatMapFragment extends Fragment {
	
	View view;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.field_position_stat_heatmap_view, container, false);
		
		ImageView field = (ImageView) view.findViewById(R.id.field_stat_position);
		field.setImageBitmap(AssetUtil.getFieldHeatMapSmall(FullDataBundle.getInstance().getSportId(), getActivity()));
		
		final RelativeLayout hMcontainer = (RelativeLayout) view.findViewById(R.id.heat_map_container);
		// The listener runs on every layout pass of the tree and stays registered for the life of
		// the view.
		hMcontainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// calculate relative view height based on ratio
				int sportId = FullDataBundle.getInstance().getSportId();
				float fieldRatio = 1f;
				// Sport ids 1, 2, 3 and 5 use a ratio of 1.8; any other id keeps 1, which makes
				// the container square.
				if (sportId == 1) {
					fieldRatio = 1.8f;
				}
				if (sportId == 2) {
					fieldRatio = 1.8f;
				}
				if (sportId == 3) {
					fieldRatio = 1.8f;
				}
				if (sportId == 5) {
					fieldRatio = 1.8f;
				}
				int currentHeight = hMcontainer.getHeight();
				int currentWidth = hMcontainer.getWidth();
				// For example, a width of 900 at ratio 1.8 gives a height of 500.
				int newHeight = (int)(currentWidth*(1f/fieldRatio));
				// The height is only changed when it differs. Once it matches, the next layout
				// pass requests nothing more, so the listener does not keep starting new layouts.
				if (currentHeight != newHeight) {
					hMcontainer.getLayoutParams().height = newHeight;
					hMcontainer.requestLayout();
				}
			}
			
		});
		
		return view;
	}
	
	public void addFieldActions(ArrayList<FieldAction> fieldActions) {
    	
    	HeatView hv = (HeatView) view.findViewById(R.id.field_heat_map);
    	ArrayList<Point> points = new ArrayList<Point>(fieldActions.size());
    	// The heat view is initialised with 2 before any points are added to it.
    	hv.init(2);
    	for (FieldAction fieldAction : fieldActions) {
    		if (!fieldAction.getSpecial()) {
    			// Every non-special action's position is corrected with the same fixed direction
    			// string, whatever its team.
    			String teamDirection = "left";
    			Point correctedPosition = fieldAction.getCorrectedStartingPosition(teamDirection);
        		points.add(correctedPosition);
    		}
    	}
    	hv.addPoints(points);
    	
    }

}

/*
 * Shows a match's recorded field actions as list rows, newest first, dropping actions marked
 * deleted whenever a list is handed in. getView fills one row's time, special-event, team, player,
 * action-name, goal and field areas from a single FieldAction and shows or hides each area to suit
 * it. updateFieldAndGoalPosition then moves marker images over the field and goal thumbnails; that
 * needs measured views, so fresh rows wait for their first layout while recycled rows are placed
 * at once. Taps on a row or its delete button go to the callback set by attachInterface, and sport
 * and match data come from the FullDataBundle singleton.
 */
package com.tallelin.smartcoach.fragments.live;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.FieldAction;
import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.SimpleAction;
import com.tallelin.smartcoach.util.AssetUtil;
import com.tallelin.smartcoach.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;

public class FieldActionAdapter
extends BaseAdapter {
	/**
	 * Used to reach the inflater service and to load thumbnails and special-event text.
	 */
	private Context mContext;
	/**
	 * Display order: index 0 is the last action of the list passed in, with deleted actions
	 * already removed.
	 */
	private ArrayList<FieldAction> fieldActions;
	/**
	 * Receives row and delete taps; it stays null until attachInterface is called, so a tap before
	 * that fails.
	 */
	FieldActionAdapterInterface mCallback;

	public FieldActionAdapter(Context c, ArrayList<FieldAction> fieldActions) {
		mContext = c;
		// filterDeleted builds a new list, so reversing it leaves the caller's list in its
		// original order.
		ArrayList<FieldAction> toReverse = filterDeleted(fieldActions);
		Collections.reverse(toReverse); // reverse view for descending order
		this.fieldActions = toReverse;
	}

	@Override
	public int getCount() {
		return fieldActions.size();
	}

	@Override
	public FieldAction getItem(int pos) {
		return fieldActions.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// we don't need a unique id
		return 0;
	}

	@SuppressWarnings("deprecation")
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A non-null convertView is a recycled row whose views still show an earlier action, so
		// every area below is set or hidden on each bind.
		View view = convertView;
		final FieldAction fieldAction = getItem(position);

		boolean viewReused = true;
		if (view == null) {
			// get a new layout from layout file

			LayoutInflater li =
					(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			view = li.inflate(R.layout.live_field_action_list_preview, null);
			final View viewReference = view;
			viewReused = false;
			// Marker placement needs real view sizes, which a freshly inflated row does not have
			// yet; this one-shot listener runs once after the first layout and then removes
			// itself.
			view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The action is read from the row's tag, set below on each bind, so a row
					// recycled before its first layout marks the action it shows.
					updateFieldAndGoalPosition(viewReference, (FieldAction) viewReference.getTag());
					viewReference.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
		}

		TextView actionTime = (TextView) view.findViewById(R.id.action_time);
		actionTime.setText(TimeUtil.formatTime(fieldAction.getTime()));

		RelativeLayout specialZone = (RelativeLayout) view.findViewById(R.id.special_zone);
		if(fieldAction.getSpecial()){
			TextView specialDescription = (TextView) view.findViewById(R.id.special_description);
			specialDescription.setText(fieldAction.getSpecialString(mContext));
			ImageView specialIcon = (ImageView) view.findViewById(R.id.special_icon);
			// Any special type not matched by these three checks keeps whatever icon the row
			// showed before.
			if(fieldAction.getSpecialType().equals(FieldAction.PERIOD_START) ||
					fieldAction.getSpecialType().equals(FieldAction.PERIOD_END) || 
					fieldAction.getSpecialType().equals(FieldAction.PERIOD_START_OVERTIME) ||
					fieldAction.getSpecialType().equals(FieldAction.PERIOD_END_OVERTIME) ){
				specialIcon.setImageResource(R.drawable.small_clock_ico);
			}
			if(fieldAction.getSpecialType().equals(FieldAction.TIMEOUT)){
				specialIcon.setImageResource(R.drawable.small_clock_timeout);
			}
			if(fieldAction.getSpecialType().equals(FieldAction.SUBSTITUTION)){
				specialIcon.setImageResource(R.drawable.small_sub_ico);
			}
			
			specialZone.setVisibility(View.VISIBLE);
		}
		else{
			specialZone.setVisibility(View.GONE);
		}
		
		RelativeLayout teamZone = (RelativeLayout) view.findViewById(R.id.team_zone);
		if(fieldAction.getTeam() != null){
			TextView teamName = (TextView) view.findViewById(R.id.team_name);
			teamName.setText(fieldAction.getTeam().getMiddleAbbreviatedName());
			teamZone.setVisibility(View.VISIBLE);
		}
		else{
			teamZone.setVisibility(View.GONE);
		}

		RelativeLayout startingPlayerZone = (RelativeLayout) view.findViewById(R.id.starting_player_zone);
		if(fieldAction.getStartingPlayer() != null){
			TextView startingPlayerNumber = (TextView) view.findViewById(R.id.starting_player_number);
			// A player number of -1, or an incognito player, is shown as "?".
			if(fieldAction.getStartingPlayer().getIncognito() || fieldAction.getStartingPlayer().getNumber() == -1){
				startingPlayerNumber.setText("?");
			}
			else{
				startingPlayerNumber.setText(""+fieldAction.getStartingPlayer().getNumber());
			}
			TextView startingPlayerName = (TextView) view.findViewById(R.id.starting_player_name);
			if(fieldAction.getStartingPlayer().getIncognito()){
				// An incognito starting player shows the action's team name, so this path relies
				// on getTeam() being non-null.
				startingPlayerName.setText(fieldAction.getTeam().getName());
			}
			else{
				startingPlayerName.setText(fieldAction.getStartingPlayer().getLastName());
			}
			startingPlayerZone.setVisibility(View.VISIBLE);
		}
		else{
			startingPlayerZone.setVisibility(View.GONE);
		}
		
		RelativeLayout entryZone = (RelativeLayout) view.findViewById(R.id.action_zone);
		if(!fieldAction.getSpecial()){
			TextView actionDescription = (TextView) view.findViewById(R.id.action_description);
			StringBuilder str = new StringBuilder();
			for (SimpleAction simpleAction : fieldAction.getActions()) {
				str.append(simpleAction.getName() + ", ");
			}
			// Trims the trailing ", ". With no actions the builder is empty and so is the text.
			actionDescription.setText(str.toString().substring(0, Math.max(0, str.length() - 2)));
			
			entryZone.setVisibility(View.VISIBLE);
		}
		else{
			entryZone.setVisibility(View.GONE);
		}
				
		RelativeLayout goalZone = (RelativeLayout) view.findViewById(R.id.goal_zone);
		ImageView goalThumb = (ImageView) view.findViewById(R.id.goal_thumb_img);
		// The goal thumbnail is chosen by the current sport and reloaded on every bind.
		goalThumb.setImageBitmap(AssetUtil.getGoalThumb(FullDataBundle.getInstance().getSportId(), mContext));
		
		if(fieldAction.getGoalPosition() == null){
			goalZone.setVisibility(View.GONE);
		}
		else{
			goalZone.setVisibility(View.VISIBLE);
		}

		RelativeLayout endingPlayerZone = (RelativeLayout) view.findViewById(R.id.ending_player_zone);
		if(fieldAction.getEndingPlayer() == null){
			endingPlayerZone.setVisibility(View.GONE);
		}
		else{
			endingPlayerZone.setVisibility(View.VISIBLE);

			TextView endingPlayerNumber = (TextView) view.findViewById(R.id.ending_player_number);
			if(fieldAction.getEndingPlayer().getIncognito() || fieldAction.getEndingPlayer().getNumber() == -1){
				endingPlayerNumber.setText("?");
			}
			else{
				endingPlayerNumber.setText(""+fieldAction.getEndingPlayer().getNumber());
			}
			TextView endingPlayerName = (TextView) view.findViewById(R.id.ending_player_name);
			String teamName = new String();
			// The team is found by looking for the player in the home squad; any player not found
			// there is treated as away.
			if(FullDataBundle.getInstance().getMatch().getHomeTeam().getPlayers().contains(fieldAction.getEndingPlayer())){
				teamName = FullDataBundle.getInstance().getMatch().getHomeTeam().getName();
			}
			else{
				teamName = FullDataBundle.getInstance().getMatch().getAwayTeam().getName();
			}
			if(fieldAction.getEndingPlayer().getIncognito()){
				endingPlayerName.setText(teamName);
			}
			else{
				endingPlayerName.setText(fieldAction.getEndingPlayer().getLastName());
			}
		}

		// The tag carries the action currently shown, so the click handler and the deferred layout
		// callback read the right one after the row is recycled.
		view.setTag(fieldAction);
		// A new listener is set on each bind and replaces the previous one.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FieldAction fieldAction = (FieldAction) v.getTag();
				mCallback.actionClicked(fieldAction);		
			}
		});
		
		ImageButton deleteAction = (ImageButton) view.findViewById(R.id.delete_action);
		// The icon swaps to an undo image when the action is flagged deleted.
		if(fieldAction.getDeleted()){
			deleteAction.setImageResource(R.drawable.undo_delete);
		}
		else{
			deleteAction.setImageResource(R.drawable.action_delete);
		}
		deleteAction.setTag(fieldAction);
		deleteAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FieldAction fieldAction = (FieldAction) v.getTag();
				mCallback.actionDeleteClicked(fieldAction);	
			}
		});
		
		RelativeLayout fieldZone = (RelativeLayout) view.findViewById(R.id.field_zone);
		ImageView fieldThumb = (ImageView) view.findViewById(R.id.field_image);
		fieldThumb.setImageBitmap(AssetUtil.getFieldThumb(FullDataBundle.getInstance().getSportId(), mContext));
		
		if(fieldAction.getStartingPosition() == null){
			fieldZone.setVisibility(View.GONE);
		}
		else{
			fieldZone.setVisibility(View.VISIBLE);
		}
			
		// Recycled rows have already been laid out, so markers can be moved now; fresh rows are
		// handled by the layout listener above.
		if(viewReused){
			updateFieldAndGoalPosition(view, fieldAction);
		}

		return view;
	}
	
	/**
	 * Places the start, end and goal markers over the thumbnails of the given row, using positions
	 * relative to the field and goal image sizes.
	 */
	protected void updateFieldAndGoalPosition(View view, FieldAction fieldAction){		
		ImageView field = (ImageView) view.findViewById(R.id.field_image);
		// A zero width means the row is not measured yet; nothing moves and markers keep their
		// last positions.
		if(field.getWidth() == 0){
			// The view has not been laid out yet
		}
		else{
			
			ImageView fieldPos = (ImageView) view.findViewById(R.id.field_pos_image);
			ImageView fieldEndingPos = (ImageView) view.findViewById(R.id.field_ending_pos_image);
			ImageView goal = (ImageView) view.findViewById(R.id.goal_thumb_img);
			ImageView goalPos = (ImageView) view.findViewById(R.id.goal_thumb_pos);

			Point fieldPosition = fieldAction.getStartingPosition();
			if ( fieldPosition != null){

				// x / 10 is used as a whole percentage of the width, in integer arithmetic; for x
				// = 455 and width 300 this gives 45 * 300 / 100 = 135.
				int percentX = (fieldPosition.x / 10) * field.getWidth();
				percentX /= 100;			
				int percentY = (fieldPosition.y / 10) * field.getHeight();
				percentY /= 100;

				// Adding the field image's own offset puts the marker in the same parent
				// coordinates as the field.
				int finalX = percentX + (int) field.getX();
				int finalY = percentY + (int) field.getY();

				// Subtracting half the marker size centres the marker on the point rather than
				// putting its corner there.
				finalX -= fieldPos.getWidth()/2;
				finalY -= fieldPos.getHeight()/2;

				fieldPos.setX(finalX);
				fieldPos.setY(finalY);
			}

			Point endingPosition = fieldAction.getEndingPosition();
			if ( endingPosition != null){
				fieldEndingPos.setVisibility(View.VISIBLE);
				int percentEndingX = (endingPosition.x / 10) * field.getWidth();
				percentEndingX /= 100;			
				int percentEndingY = (endingPosition.y / 10) * field.getHeight();
				percentEndingY /= 100;

				int finalEndingX = percentEndingX + (int) field.getX();
				int finalEndingY = percentEndingY + (int) field.getY();

				finalEndingX -= fieldPos.getWidth()/2;
				finalEndingY -= fieldPos.getHeight()/2;

				fieldEndingPos.setX(finalEndingX);
				fieldEndingPos.setY(finalEndingY);
			}
			else{
				fieldEndingPos.setVisibility(View.GONE);
			}

			Point goalPosition = fieldAction.getGoalPosition();
			if ( goalPosition != null){
				goal.setVisibility(View.VISIBLE);
				// The goal marker is scaled against the goal thumbnail's size, not the field's.
				int goalPercentX = (goalPosition.x / 10) * goal.getWidth();
				goalPercentX /= 100;			
				int goalPercentY = (goalPosition.y / 10) * goal.getHeight();
				goalPercentY /= 100;

				int goalFinalX = goalPercentX + (int) goal.getX();
				int goalFinalY = goalPercentY + (int) goal.getY();

				goalFinalX -= goalPos.getWidth()/2;
				goalFinalY -= goalPos.getHeight()/2;

				goalPos.setX(goalFinalX);
				goalPos.setY(goalFinalY);
			}
			else{
				// With no goal position the goal thumbnail is hidden as well, matching the goal
				// zone hidden in getView.
				goal.setVisibility(View.GONE);
			}
		}
	}

	public void attachInterface(FieldActionListFragment listFragment) {
		try {
			mCallback = listFragment;
		} catch (ClassCastException e) {
			throw new ClassCastException(listFragment.toString()
					+ " must implement FieldActionAdapterInterface");
		}
	}
	
    public void add(FieldAction fieldAction) {
	}

    public void remove(FieldAction fieldAction) {
	}

	/**
	 * Returns a new list holding only actions not flagged deleted, in their original order; the
	 * actions themselves are shared, not copied.
	 */
	protected ArrayList<FieldAction> filterDeleted(
			ArrayList<FieldAction> fullFieldActions) {

		ArrayList<FieldAction> filtered = new ArrayList<FieldAction>();
		for (FieldAction fieldAction : fullFieldActions) {
			if(!fieldAction.getDeleted()){
				filtered.add(fieldAction);
			}
		}
		return filtered;
	}

	/**
	 * Swaps in a new filtered, reversed list but does not notify the list view; the caller must
	 * refresh it, as updateList does with invalidateViews.
	 */
	public void setFieldActions(ArrayList<FieldAction> fieldActions) {
		ArrayList<FieldAction> toReverse = filterDeleted(fieldActions);
		Collections.reverse(toReverse);
		this.fieldActions = toReverse;
	}

	public interface FieldActionAdapterInterface {
		public void actionClicked(FieldAction fieldAction);
		public void actionDeleteClicked(FieldAction fieldAction);
	}
}

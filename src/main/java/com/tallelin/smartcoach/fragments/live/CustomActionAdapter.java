/*
 * Builds the grid of toggle buttons for custom actions, one per list entry, and turns their taps
 * into calls on the CustomActionAdapterInterface callback. getView sets each button's text,
 * colours and icon, then marks it checked with a home or away border when its action's uid appears
 * among the in-progress actions. Taps branch on action type and the edit-mode flag. Quick fire and
 * auto on report straight away; other taps report the new state, redraw the border and, in edit
 * mode, pair up two selections to swap those actions in the shared list. The owning fragment
 * attaches the callback and pushes state in through the setters.
 */
package com.tallelin.smartcoach.fragments.live;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.CustomAction;
import com.tallelin.smartcoach.util.ColorUtil;

import java.util.ArrayList;
import java.util.Locale;

public class CustomActionAdapter extends BaseAdapter {
    private Context mContext;

    /**
     * Must be set through attachInterface before the first tap, because every button listener
     * calls it without a check.
     */
    CustomActionAdapterInterface mCallback;

    private ArrayList<CustomAction> customActions;
    /**
     * Actions currently running. Only uid and type are read: uid finds a button's entry through
     * equals, and type picks the border colour.
     */
    private ArrayList<InProgressAction> inProgressActions;
    
    /**
     * Side used when a button is newly checked. "home" and "away" pick a border colour; anything
     * else, including the starting "none", tints the button's background cyan instead.
     */
    private String currentType;
    /**
     * First half of a pending edit-mode swap. It is cleared once the swap happens or when any
     * button is unchecked.
     */
    private CustomAction selectedAction;

    private Boolean editMode;
    
    /**
     * A null list becomes an empty one, so getCount returns 0 rather than failing. A non-null list
     * is kept by reference, so swaps and additions made here change the caller's list too.
     */
    public CustomActionAdapter(Context c, ArrayList<CustomAction> ca) {
        mContext = c;
        
        customActions = ca;
        if (customActions == null) {
        	customActions = new ArrayList<CustomAction>();
        }
        
        inProgressActions = new ArrayList<InProgressAction>();
        currentType = "none";
        editMode = false;
    }

    public int getCount() {
        return customActions.size();
    }

    public CustomAction getItem(int pos) {
        return customActions.get(pos);
    }

    /**
     * Every row reports id 0, so item ids cannot tell rows apart.
     */
    public long getItemId(int pos) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.live_custom_action_button, null);
        }

        CustomAction action = customActions.get(position);

        RelativeLayout back = (RelativeLayout) view.findViewById(R.id.custom_action_button_back);
        
        action.getName();
        
        ToggleButton button = (ToggleButton) view.findViewById(R.id.custom_action_button);
        // Recycled views keep their old listener, so it is taken off until the checked state and
        // tag are set below for the new position, and every property is set again.
        button.setOnCheckedChangeListener(null);
        button.setTextOff(action.getName());
        button.setTextOff(action.getName());
        // Checked buttons show the name in upper case. A fixed locale makes the case mapping the
        // same on every device.
        button.setTextOn(action.getName().toUpperCase(Locale.US));
        button.setText(action.getName());
        
        button.setTextColor(ColorUtil.getTextColorForColor(action.getColor()));
        
        if (action.getType().equals(CustomAction.QUICK_FIRE)) {
        	button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.custom_quickfire, 0, 0, 0);
        } else if (action.getType().equals(CustomAction.AUTO_ON)) {
        	button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.custom_auto_on, 0, 0, 0);
        } else {
        	button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        
        // A key holding only the uid is enough for indexOf, because InProgressAction.equals
        // compares uid alone. The stored entry is then fetched to read its type.
        InProgressAction inProgressAction = new InProgressAction(action.getUid());
        int actionIndex = inProgressActions.indexOf(inProgressAction);
        if (actionIndex != -1) {
        	// No listener is attached here, so restoring the state reports nothing.
        	button.setChecked(true);
        	inProgressAction = inProgressActions.get(actionIndex);

        	LinearLayout allBack = (LinearLayout) view.findViewById(R.id.all_back);
        	// Any type other than "home" gets the away colour.
        	if (inProgressAction.getType().equals("home")) {
            	allBack.setBackgroundColor(mContext.getResources().getColor(R.color.home_team_color));
        	} else {
            	allBack.setBackgroundColor(mContext.getResources().getColor(R.color.away_team_color));
        	}
        } else {
        	button.setChecked(false);
        	// With no listener to clear it, a recycled view drops the border of its last row here.
        	((LinearLayout) view.findViewById(R.id.all_back)).setBackgroundColor(Color.TRANSPARENT);
        }
        
        back.setBackground(ColorUtil.getGradientForColor(action.getColor()));
        
        // Listeners read the action back from the tag instead of capturing it, so they always act
        // on the action this view was last bound to.
        button.setTag(action);
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				CustomAction customAction = (CustomAction) buttonView.getTag();
				
				// Quick fire acts as a momentary button outside edit mode: it unchecks itself at
				// once. CompoundButton does not call a listener again from within its own call, so
				// the quick fire callback runs once per tap.
				if (!editMode && customAction.getType().equals(CustomAction.QUICK_FIRE)) {
					buttonView.setChecked(false);
					buttonView.setSelected(false);

					mCallback.customActionQuickFireClicked(customAction);
				} else if (!editMode && customAction.getType().equals(CustomAction.AUTO_ON)) {
					mCallback.customActionAutoOnClicked(customAction, isChecked);
				} else {
				
					mCallback.customActionStateChanged(customAction, isChecked);
					
					// Relies on the layout nesting the button inside the RelativeLayout and that
					// inside the LinearLayout; any other hierarchy throws ClassCastException at
					// these casts.
					RelativeLayout back = (RelativeLayout) buttonView.getParent();
					LinearLayout border = (LinearLayout) back.getParent();
					if (isChecked) {
						if (currentType.equals("home")) {
							border.setBackgroundColor(mContext.getResources().getColor(R.color.home_team_color));
						} else if (currentType.equals("away")) {
							border.setBackgroundColor(mContext.getResources().getColor(R.color.away_team_color));
						} else {
							back.setBackgroundColor(Color.CYAN);
						}
						
						// In edit mode, two successive selections swap places
						if (editMode) {
							if (selectedAction == null) {
								selectedAction = customAction;
							} else {
								// Example: with [A, B, C], selecting A and then C gives firstIndex
								// 0 and secondIndex 2. The list becomes [C, B, A] before the new
								// order is reported.
								int firstIndex = customActions.indexOf(selectedAction);
								int secondIndex = customActions.indexOf(customAction);
								
			                    customActions.set(firstIndex, customAction);
			                    customActions.set(secondIndex, selectedAction);
			                    
			                    selectedAction = null;

								mCallback.customActionsOrderChanged(customActions);
							}
						}
					} else {
						// Unchecking replaces the gradient from getView with the plain action
						// colour and drops any half-made swap.
						back.setBackgroundColor(Color.parseColor(customAction.getColor()));
						border.setBackgroundColor(Color.TRANSPARENT);
						selectedAction = null;
					}				
				}
			}
		});
        
        button.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				CustomAction action = (CustomAction) v.getTag();
				mCallback.customActionLongClicked(action);
				// Returning false leaves the long press unconsumed, so other handling of the press
				// can still run.
				return false;
			}
		});

        return view;
    }
    
    public void attachInterface(CustomActionFragment fragment) {
        try {
        	mCallback = fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString()+" must implement CustomActionAdapterInterface");
        }
    }
    
    /**
     * Replaces the list by reference. Views only reflect it once they are rebuilt, as
     * CustomActionFragment does with invalidateViews.
     */
    public void updateInProgressActions(ArrayList<InProgressAction> actions) {
    	inProgressActions = actions;
    }
    
    public void addNewCustomAction(CustomAction action) {
    	customActions.add(action);
    }

    /**
     * Replaces the backing list without notifying the grid; callers redraw afterwards.
     */
    public void setCustomActions(ArrayList<CustomAction> actions) {
    	customActions = actions;
    }
    
    /**
     * Only affects buttons checked after this call. Borders already drawn keep their colour until
     * the view is rebuilt.
     */
    public void setCurrentType(String type) {
    	currentType = type;
    }
    
    /**
     * Outside edit mode, quick fire and auto on buttons report through their own callbacks. In
     * edit mode, every button goes through the state and swap path.
     */
    public void setEditMode(Boolean value) {
    	editMode = value;
    }
    
    public interface CustomActionAdapterInterface {
        public void customActionStateChanged(CustomAction action, Boolean active);
        public void customActionsOrderChanged(ArrayList<CustomAction> newOrder);
        public void customActionLongClicked(CustomAction action);
        public void customActionQuickFireClicked(CustomAction action);
        public void customActionAutoOnClicked(CustomAction action, Boolean active);
    }
    
    /**
     * Lookup key for running actions. Equality and hash use uid only, so two entries with the same
     * uid but different types count as the same.
     */
    public static class InProgressAction {
        
        private String uid;
        private String type;
        
        public InProgressAction() { }
        
        public InProgressAction(String uid) {
			this.uid = uid;
		}

		@Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // With a null uid the hash is 31; otherwise it is 31 plus the uid's hash. This keeps
            // it consistent with equals.
            result = prime * result + ((uid == null) ? 0 : uid.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Requires an exact class match, so a subclass instance never equals a plain
            // InProgressAction.
            if (getClass() != obj.getClass()) {
                return false;
            }
            InProgressAction other = (InProgressAction) obj;
            if (uid == null) {
                if (other.uid != null) {
                    return false;
                }
            } else if (!uid.equals(other.uid)) {
                return false;
            }
            return true;
        }


        public String getUid() {
            return uid;
        }

        public void setUid(String u) {
            uid = u;
        }
        
        public String getType() {
            return type;
        }

        public void setType(String t) {
            type = t;
        }
        

    }
}

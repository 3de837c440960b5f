/*
 * Lets a user choose which custom actions are active and in what order, and edit or create actions
 * through a dialog. onCreate loads the saved working list and adds two fragments: a selector over
 * every known action and a grid over the working list. Selector and grid callbacks change
 * orderedActions and push it back to the grid. onBackPressed, also reached from any menu item,
 * stores the list in FullDataBundle and writes it to a gzip file. Both dialogs share the
 * customActionForm and pickedColor fields, which the helper methods read, so one form is expected
 * to be open at a time. New actions are sent to the server and marked synced when its reply lists
 * their uid.
 */
package com.tallelin.smartcoach;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.colorpicker.ColorPickerDialog;
import com.android.colorpicker.ColorPickerSwatch;
import com.tallelin.smartcoach.datatypes.CustomAction;
import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.fragments.live.CustomActionFragment;
import com.tallelin.smartcoach.fragments.settings.CustomActionSelectorFragment;
import com.tallelin.smartcoach.rpc.Api;
import com.tallelin.smartcoach.rpc.ServerResponse;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts both fragments and receives their callbacks through the two interfaces it implements.
 */
public class CustomActionsSettingsActivity extends Activity implements CustomActionSelectorFragment.CustomActionSelectorFragInterface, CustomActionFragment.CustomActionFragInterface {
	/**
	 * Argument keys for the fragment bundles. The selector gets the full action list under
	 * CUSTOM_ACTIONS, while the grid's list goes under LoginActivity's key together with
	 * EDIT_MODE.
	 */
	public static String CUSTOM_ACTIONS = "com.tallelin.smartcoach.CUSTOM_ACTIONS";
	public static String EDIT_MODE = "com.tallelin.smartcoach.EDIT_MODE";

	private CustomActionSelectorFragment selectorFrag;
	private CustomActionFragment customFrag;
	/**
	 * The working list: the selected actions in grid order. Each selection callback edits or
	 * replaces it and then hands it to customFrag, and onBackPressed persists whatever it holds at
	 * that moment.
	 */
	private ArrayList<CustomAction> orderedActions;
	/**
	 * The view of the dialog now open, or null once it is cancelled or confirmed. Helpers such as
	 * enableQuickFire and showCounter look up their views in it, so they may only run while a form
	 * is inflated.
	 */
	private View customActionForm;
	/**
	 * Color for the open dialog as an ARGB int. The edit dialog seeds it from the action; the
	 * create dialog sets it to 0 to mean none picked.
	 */
	private int pickedColor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_action_settings_view);

		// The working list starts from the saved user-defined actions, not from the full list
		// given to the selector.
		orderedActions = FullDataBundle.getInstance().getUserDefinedCustomActions();

		// Both fragments are added in one transaction. The selector receives every action; the
		// grid receives only the working list, in edit mode.
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		selectorFrag = new CustomActionSelectorFragment();
		Bundle selectorBundle = new Bundle();
		selectorBundle.putParcelableArrayList(CUSTOM_ACTIONS, FullDataBundle.getInstance().getCustomActions());
		selectorFrag.setArguments(selectorBundle);
		transaction.add(R.id.custom_actions_list, selectorFrag);

		customFrag = new CustomActionFragment();
		Bundle customActionFragBundle = new Bundle();
		customActionFragBundle.putParcelableArrayList(LoginActivity.CUSTOM_ACTIONS, orderedActions);
		customActionFragBundle.putBoolean(EDIT_MODE, true);
		customFrag.setArguments(customActionFragBundle);
		transaction.add(R.id.custom_actions_grid, customFrag);
		transaction.commit();

		MixPanel.getInstance(getApplicationContext()).track("VOL.Config.Collective");
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		onBackPressed();
		return true;
	}

	@Override
	public void onStart() {
		// This runs on each start, so the selector's checks are restored from the saved list
		// whenever the screen comes back into view.
		super.onStart();

		selectorFrag.selectCustomActions(FullDataBundle.getInstance().getUserDefinedCustomActions());
	}

	@Override
	public void customActionSelected(CustomAction customAction) {
		// Appending keeps the grid in the order actions were selected; for example, selecting A,
		// then C, then B shows A, C, B.
		orderedActions.add(customAction);
		customFrag.setCustomActions(orderedActions);
	}

	@Override
	public void customActionUnselected(CustomAction customAction) {
		// ArrayList.remove(Object) drops the first element equal to the action and leaves the list
		// unchanged if none matches.
		orderedActions.remove(customAction);
		customFrag.setCustomActions(orderedActions);
	}

	/**
	 * The View parameter is unused. The working list is replaced with a shallow clone of the full
	 * list, so the grid takes the full list's order and later changes to the working list do not
	 * reorder the full list. Both lists still share the same CustomAction objects.
	 */
	public void selectAllFilters(View v) {
		selectorFrag.selectAllFilters();
		orderedActions = (ArrayList<CustomAction>) FullDataBundle.getInstance().getCustomActions().clone();
		customFrag.setCustomActions(orderedActions);
	}

	/**
	 * Installs a new empty list instead of clearing the old one, so any other holder of the
	 * previous list keeps its contents.
	 */
	public void unselectAllFilters(View v) {
		selectorFrag.unselectAllFilters();
		orderedActions = new ArrayList<CustomAction>();
		customFrag.setCustomActions(orderedActions);
	}

	@Override
	public void customActionStateChanged(CustomAction customAction, Boolean newState) {

	}

	@Override
	public void customActionsOrderChanged(ArrayList<CustomAction> newOrder) {
		// Adopts the fragment's list as the working list, so later selections append to the new
		// order.
		orderedActions = newOrder;
		customFrag.setCustomActions(orderedActions);
	}

	@Override
	public void onBackPressed() {
		// Storing in FullDataBundle and writing the file both happen before super.onBackPressed()
		// finishes the activity, so the choice is kept in memory and on disk.
		FullDataBundle.getInstance().setUserDefinedCustomActions(orderedActions);
		saveCustomActionsToDevice(orderedActions);
		super.onBackPressed();
	}

	protected void saveCustomActionsToDevice(ArrayList<CustomAction> actions) {
		// Gson renames fields to lower case with underscores, so a field named timeStart is
		// written as time_start; whatever reads this file must use the same policy. The JSON is
		// gzipped into a file keyed by the current user name.
		Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
		String customJson = gson.toJson(actions);
		Api.saveFileAsGzip(getApplicationContext(),  FullDataBundle.getInstance().getUserName(), Api.USER_DEFINED_CUSTOM_ACTIONS, customJson);
	}

	@Override
	public void customActionLongClicked(CustomAction customAction) {
		showEditForm(customAction);
	}

	/**
	 * Opens a dialog prefilled from an existing action. On OK, it writes the form back into that
	 * same object through editCustomAction.
	 */
	protected void showEditForm(CustomAction customAction) {
		// pickedColor holds the color for this dialog. It is seeded from the action so that
		// confirming without picking a color keeps the current one. getColor() must be a string
		// that Color.parseColor accepts, or this throws.
		pickedColor = Color.parseColor(customAction.getColor());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.new_custom_pick_title);
		LayoutInflater li = LayoutInflater.from(this);
		// The form is inflated into the shared field before any helper runs, because
		// setPreviewName and the enable and show helpers below find their views through it.
		customActionForm = li.inflate(R.layout.new_custom_action_view, null);

		final EditText nameEt = (EditText) customActionForm.findViewById(R.id.new_custom_action_name);
		nameEt.setText(customAction.getName());
		nameEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				setPreviewName(s.toString());
			}
		});
		setPreviewName(customAction.getName());

		RelativeLayout colorSquare = (RelativeLayout) customActionForm.findViewById(R.id.new_custom_action_color);
		colorSquare.setBackgroundColor(Color.parseColor(customAction.getColor()));

		RadioButton norRb = (RadioButton) customActionForm.findViewById(R.id.normal_radio);
		// The three radios are checked before their listeners are attached, so these calls do not
		// fire the enable methods; the matching enable call further down sets the duration fields
		// instead. If the type matches none of the three, no enable method runs and the fields
		// keep their layout state.
		norRb.setChecked(customAction.getType().equals(CustomAction.NORMAL));

		RadioButton qfRb = (RadioButton) customActionForm.findViewById(R.id.quick_fire_radio);
		qfRb.setChecked(customAction.getType().equals(CustomAction.QUICK_FIRE));
        
        RadioButton autoRb = (RadioButton) customActionForm.findViewById(R.id.auto_on_radio);
        autoRb.setChecked(customAction.getType().equals(CustomAction.AUTO_ON));

		norRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				if (b) {
					enableNormal();
				}
			}
		});

		qfRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				if (b) {
					enableQuickFire();
				}
			}
		});
        
        autoRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    enableAutoOn();
                }
            }
        });

		if (customAction.getType().equals(CustomAction.NORMAL)) {
			enableNormal();
		}

		if (customAction.getType().equals(CustomAction.QUICK_FIRE)) {
			enableQuickFire();
		}
        
        if (customAction.getType().equals(CustomAction.AUTO_ON)) {
            enableAutoOn();
        }

		CheckBox scCb = (CheckBox) customActionForm.findViewById(R.id.counter_check);
		scCb.setChecked(customAction.getShowCounter());
		// Keeps at least one of counter and time shown: while time is unchecked, unchecking the
		// counter is undone, the box is set back to checked and the counter preview stays visible.
		scCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				CheckBox stCb = (CheckBox) customActionForm.findViewById(R.id.time_check);

				if (!stCb.isChecked()) {
					compoundButton.setChecked(true);
					b = true;
				}

				if (b) {
					showCounter();
				} else {
					hideCounter();
				}
			}
		});
		if (customAction.getShowCounter()) {
			showCounter();
		} else {
			hideCounter();
		}

		CheckBox stCb = (CheckBox) customActionForm.findViewById(R.id.time_check);
		stCb.setChecked(customAction.getShowTime());
		// Unchecking time while the counter is unchecked checks the counter, which runs the
		// counter listener and shows its preview. For example, with only time on, unchecking time
		// turns the counter on and hides time.
		stCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				if (!b) {
					CheckBox scCb = (CheckBox) customActionForm.findViewById(R.id.counter_check);

					if (!scCb.isChecked()) {
						scCb.setChecked(true);
					}
				}

				if (b) {
					showTime();
				} else {
					hideTime();
				}
			}
		});
		if (customAction.getShowTime()) {
			showTime();
		} else {
			hideTime();
		}

		EditText durationStart = (EditText) customActionForm.findViewById(R.id.quick_fire_duration_start);
		// Concatenating with "" makes a string; passing the int alone would select the setText
		// overload that takes a string resource id. The quick-fire and auto-on start fields both
		// get the same start value.
		durationStart.setText("" + customAction.getTimeStart());
        
        EditText durationStartAuto = (EditText) customActionForm.findViewById(R.id.auto_on_duration_start);
        durationStartAuto.setText("" + customAction.getTimeStart());

		EditText durationEnd = (EditText) customActionForm.findViewById(R.id.quick_fire_duration_end);
		durationEnd.setText("" + customAction.getTimeEnd());

		Button pickColorBtn = (Button) customActionForm.findViewById(R.id.new_custom_action_color_pick);
		pickColorBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showColorPicker();
			}
		});

		builder.setView(customActionForm);

		builder.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing the form makes setNewCustomActionColor ignore a color picked after the
				// dialog closes.
				customActionForm = null;
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The type comes from whichever radio is checked. Later radios are tested last, so
				// AUTO_ON would win if several were checked.
				String actionType = null;
				EditText actionNameEt = (EditText) customActionForm.findViewById(R.id.new_custom_action_name);
				String actionName = actionNameEt.getText().toString();

				RadioButton norRb = (RadioButton) customActionForm.findViewById(R.id.normal_radio);
				if (norRb.isChecked()) {
					actionType = CustomAction.NORMAL;
				}
				RadioButton qfRb = (RadioButton) customActionForm.findViewById(R.id.quick_fire_radio);
				if (qfRb.isChecked()) {
					actionType = CustomAction.QUICK_FIRE;
				}
                RadioButton autoRb = (RadioButton) customActionForm.findViewById(R.id.auto_on_radio);
                if (autoRb.isChecked()) {
                    actionType = CustomAction.AUTO_ON;
                }

				CheckBox scCb = (CheckBox) customActionForm.findViewById(R.id.counter_check);
				Boolean showCounters = scCb.isChecked();

				CheckBox stCb = (CheckBox) customActionForm.findViewById(R.id.time_check);
				Boolean showTime = stCb.isChecked();

				// NORMAL actions skip parsing and keep 0 for both durations.
				int durationStart = 0;
				int durationEnd = 0;

				try {
					if (actionType.equals(CustomAction.QUICK_FIRE)) {
						EditText durationStartEt = (EditText) customActionForm.findViewById(R.id.quick_fire_duration_start);
						durationStart = Integer.valueOf(durationStartEt.getText().toString());
						EditText durationEndEt = (EditText) customActionForm.findViewById(R.id.quick_fire_duration_end);
						durationEnd = Integer.valueOf(durationEndEt.getText().toString());
					}
                    
                    if (actionType.equals(CustomAction.AUTO_ON)) {
                        EditText durationStartEt = (EditText) customActionForm.findViewById(R.id.auto_on_duration_start);
                        durationStart = Integer.valueOf(durationStartEt.getText().toString());
                        //duration end is 0
                    }
				} catch (NumberFormatException e) {
					// A parse failure keeps any value read before it and turns a value still at 0
					// into 1. For example, start "5" with end "" gives 5 and 1; start "" gives 1
					// and 1 because end is never read; start "0" with a bad end also gives 1 and
					// 1. For AUTO_ON, an unreadable start also sets end to 1.
					if (durationStart == 0) durationStart = 1;
					if (durationEnd == 0) durationEnd = 1;
				}

				// pickedColor is the action's own color unless the picker changed it.
				editCustomAction(customAction, pickedColor, actionName, actionType, showCounters, showTime, durationStart, durationEnd);
				customActionForm = null;
				dialog.dismiss();
			}
		});

		builder.show();
	}

	/**
	 * Normal has no fields of its own, so choosing it only disables the quick-fire and auto-on
	 * duration fields.
	 */
	protected void enableNormal() {
		disableQuickFire();
        disableAutoOn();
	}
    
	/**
	 * Empty because the normal type has no fields; it is called so that each enable method
	 * disables the other two types.
	 */
	protected void disableNormal() {

	}

	/**
	 * Each enable method disables the other types' fields before enabling its own, so only the
	 * chosen type's duration fields can be edited.
	 */
	protected void enableQuickFire() {
		disableNormal();
        disableAutoOn();
		EditText durationStart = (EditText) customActionForm.findViewById(R.id.quick_fire_duration_start);
		EditText durationEnd = (EditText) customActionForm.findViewById(R.id.quick_fire_duration_end);
		durationStart.setEnabled(true);
		durationEnd.setEnabled(true);
	}

	protected void disableQuickFire() {
		EditText durationStart = (EditText) customActionForm.findViewById(R.id.quick_fire_duration_start);
		EditText durationEnd = (EditText) customActionForm.findViewById(R.id.quick_fire_duration_end);
		durationStart.setEnabled(false);
		durationEnd.setEnabled(false);
	}

	protected void enableAutoOn() {
        disableNormal();
        disableQuickFire();
		EditText duration = (EditText) customActionForm.findViewById(R.id.auto_on_duration_start);
		duration.setEnabled(true);
	}

	protected void disableAutoOn() {
        EditText duration = (EditText) customActionForm.findViewById(R.id.auto_on_duration_start);
        duration.setEnabled(false);
	}

	/**
	 * Toggles the home and away counter previews in the form; GONE removes them from the layout
	 * instead of leaving blank space.
	 */
	protected void showCounter() {
		TextView homeCounter = (TextView) customActionForm.findViewById(R.id.home_custom_count);
		TextView awayCounter = (TextView) customActionForm.findViewById(R.id.away_custom_count);
		homeCounter.setVisibility(View.VISIBLE);
		awayCounter.setVisibility(View.VISIBLE);
	}

	protected void hideCounter() {
		TextView homeCounter = (TextView) customActionForm.findViewById(R.id.home_custom_count);
		TextView awayCounter = (TextView) customActionForm.findViewById(R.id.away_custom_count);
		homeCounter.setVisibility(View.GONE);
		awayCounter.setVisibility(View.GONE);
	}

	/**
	 * Same as the counter helpers, for the home and away time previews.
	 */
	protected void showTime() {
		TextView homeTime = (TextView) customActionForm.findViewById(R.id.home_custom_time);
		TextView awayTime = (TextView) customActionForm.findViewById(R.id.away_custom_time);
		homeTime.setVisibility(View.VISIBLE);
		awayTime.setVisibility(View.VISIBLE);
	}

	protected void hideTime() {
		TextView homeTime = (TextView) customActionForm.findViewById(R.id.home_custom_time);
		TextView awayTime = (TextView) customActionForm.findViewById(R.id.away_custom_time);
		homeTime.setVisibility(View.GONE);
		awayTime.setVisibility(View.GONE);
	}

	/**
	 * Mirrors the typed name into the form's preview; it runs on each text change and once when a
	 * dialog opens.
	 */
	protected void setPreviewName(String s) {
		TextView previewName = (TextView) customActionForm.findViewById(R.id.custom_action_name);
		previewName.setText(s);
	}

	protected void editCustomAction(CustomAction customAction, int color, String name, String type, Boolean showCounters, Boolean showTime, int durationStart, int durationEnd) {
		// Masking with 0xFFFFFF drops the alpha byte before formatting as six uppercase hex
		// digits; for example, 0xFF33B5E5 becomes "#33B5E5".
		String hexColor = String.format("#%06X", (0xFFFFFF & color));
		// The action is changed in place; the grid is redrawn from the working list, and the
		// change reaches disk only when onBackPressed saves.
		customAction.setColor(hexColor);
		customAction.setName(name);
		customAction.setType(type);
		customAction.setTimeStart(durationStart);
		customAction.setTimeEnd(durationEnd);
		customAction.setShowCounter(showCounters);
		customAction.setShowTime(showTime);

		customFrag.setCustomActions(orderedActions);

		try {
			// The tracked properties are two booleans derived from the new type; a JSONException
			// from put is printed and the edit still stands.
			JSONObject mixPanelProp = new JSONObject();
			mixPanelProp.put("isQuickFire", type.equals(CustomAction.QUICK_FIRE));
            mixPanelProp.put("isAutoOn", type.equals(CustomAction.AUTO_ON));

			MixPanel.getInstance(this.getApplicationContext()).track("VOL.Collective.Edit", mixPanelProp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the same form as the edit dialog, seeded from a default CustomAction; OK passes the
	 * fields to the createNewCustomAction overload that builds and uploads the action. The View
	 * parameter is unused.
	 */
	public void createNewCustomAction(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.new_custom_pick_title);
		LayoutInflater li = LayoutInflater.from(this);
		customActionForm = li.inflate(R.layout.new_custom_action_view, null);
		// A new action starts with no color picked, whatever an earlier dialog left here.
		pickedColor = 0;

		EditText nameEt = (EditText) customActionForm.findViewById(R.id.new_custom_action_name);
		nameEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				setPreviewName(s.toString());
			}
		});
		setPreviewName("");

		CustomAction customAction = new CustomAction();

		RadioButton qfRb = (RadioButton) customActionForm.findViewById(R.id.quick_fire_radio);
		qfRb.setChecked(customAction.isQuickFire());
		// Only the quick-fire radio gets a listener here, and it both enables and disables its
		// duration fields; the call after it sets their starting state from the default action.
		qfRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				if (b) {
					enableQuickFire();
				} else {
					disableQuickFire();
				}
			}
		});
		if (customAction.isQuickFire()) {
			enableQuickFire();
		} else {
			disableQuickFire();
		}

		CheckBox scCb = (CheckBox) customActionForm.findViewById(R.id.counter_check);
		scCb.setChecked(customAction.getShowCounter());
		scCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				CheckBox stCb = (CheckBox) customActionForm.findViewById(R.id.time_check);

				if (!stCb.isChecked()) {
					compoundButton.setChecked(true);
					b=true;
				}

				if (b) {
					showCounter();
				} else {
					hideCounter();
				}
			}
		});
		if (customAction.getShowCounter()) {
			showCounter();
		} else {
			hideCounter();
		}

		CheckBox stCb = (CheckBox) customActionForm.findViewById(R.id.time_check);
		stCb.setChecked(customAction.getShowTime());
		stCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				if (!b) {
					CheckBox scCb = (CheckBox) customActionForm.findViewById(R.id.counter_check);

					if (!scCb.isChecked()) {
						scCb.setChecked(true);
					}
				}

				if (b) {
					showTime();
				} else {
					hideTime();
				}
			}
		});
		if (customAction.getShowTime()) {
			showTime();
		} else {
			hideTime();
		}

		EditText durationStart = (EditText) customActionForm.findViewById(R.id.quick_fire_duration_start);
		durationStart.setText("" + customAction.getTimeStart());
		EditText durationEnd = (EditText) customActionForm.findViewById(R.id.quick_fire_duration_end);
		durationEnd.setText("" + customAction.getTimeEnd());

		Button pickColorBtn = (Button) customActionForm.findViewById(R.id.new_custom_action_color_pick);
		pickColorBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showColorPicker();
			}
		});

		builder.setView(customActionForm);

		builder.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				customActionForm = null;
				dialog.dismiss();

			}
		});
		builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String actionType = null;
				EditText actionNameEt = (EditText) customActionForm.findViewById(R.id.new_custom_action_name);
				String actionName = actionNameEt.getText().toString();
				// An empty name is stored as "???".
				if (actionName.equals("")) actionName = "???";

				RadioButton norRb = (RadioButton) customActionForm.findViewById(R.id.normal_radio);
				if (norRb.isChecked()) {
					actionType = CustomAction.NORMAL;
				}
				RadioButton qfRb = (RadioButton) customActionForm.findViewById(R.id.quick_fire_radio);
				if (qfRb.isChecked()) {
					actionType = CustomAction.QUICK_FIRE;
				}
                RadioButton autoRb = (RadioButton) customActionForm.findViewById(R.id.auto_on_radio);
                if (autoRb.isChecked()) {
                    actionType = CustomAction.AUTO_ON;
                }

				CheckBox scCb = (CheckBox) customActionForm.findViewById(R.id.counter_check);
				Boolean showCounters = scCb.isChecked();

				CheckBox stCb = (CheckBox) customActionForm.findViewById(R.id.time_check);
				Boolean showTime = stCb.isChecked();

				int durationStart = 0;
				int durationEnd = 0;

				try {
					if (actionType.equals(CustomAction.QUICK_FIRE)) {
						EditText durationStartEt = (EditText) customActionForm.findViewById(R.id.quick_fire_duration_start);
						durationStart = Integer.valueOf(durationStartEt.getText().toString());
						EditText durationEndEt = (EditText) customActionForm.findViewById(R.id.quick_fire_duration_end);
						durationEnd = Integer.valueOf(durationEndEt.getText().toString());
					}
                    if (actionType.equals(CustomAction.AUTO_ON)) {
                        EditText durationStartEt = (EditText) customActionForm.findViewById(R.id.auto_on_duration_start);
                        durationStart = Integer.valueOf(durationStartEt.getText().toString());
                    }
				} catch (NumberFormatException e) {
					if (durationStart == 0) durationStart = 1;
					if (durationEnd == 0) durationEnd = 1;
				}
				
				// pickedColor is the color picked in this dialog, or 0, which means no color was
				// picked.
				createNewCustomAction(pickedColor, actionName, actionType, showCounters, showTime, durationStart, durationEnd);
				customActionForm = null;
				dialog.dismiss();
			}
		});

		builder.show();
	}

	protected void showColorPicker() {
		// Each hex string from the resource array is parsed into a color int, and Color.parseColor
		// throws on a malformed entry. The picker is created with no selected color (0), five
		// columns and large swatches.
		String[] hexColors = getResources().getStringArray(R.array.default_color_choice_values);

		final int[] colors = new int[hexColors.length];
		for (int i = 0; i < hexColors.length; i++) {
			colors[i] = Color.parseColor(hexColors[i]);
		}

		ColorPickerDialog colorPicker = ColorPickerDialog.newInstance(R.string.color_picker_default_title, colors, 0, 5, ColorPickerDialog.SIZE_LARGE);
		colorPicker.show(getFragmentManager(), "cal");
		// Setting the listener after show is enough, because colors only arrive from later taps.
		colorPicker.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
			@Override
			public void onColorSelected(int color) {
				setNewCustomActionColor(color);
			}
		});
	}

	public void setNewCustomActionColor(int color) {
		// If no dialog form is open, the picked color is dropped and pickedColor is left unchanged.
		if (customActionForm != null) {
			RelativeLayout colorLayout = (RelativeLayout) customActionForm.findViewById(R.id.new_custom_action_color);
			colorLayout.setBackgroundColor(color);
			pickedColor = color;
		}
	}

	/**
	 * Builds the action from the dialog values and marks it unsynced, then uploads it. It then
	 * adds the action to the current match, if one exists, and to the full and working lists
	 * before refreshing both fragments.
	 */
	public void createNewCustomAction(int color, String name, String actionType, Boolean showCounter, Boolean showTime, int startTime, int endTime) {
		CustomAction newAction = new CustomAction();
		// This stays false until createCustomActionsOnServerResponse finds the action's uid in a
		// success message.
		newAction.setSyncedWithServer(false);
		newAction.setName(name);
		newAction.setType(actionType);
		newAction.setShowCounter(showCounter);
		newAction.setShowTime(showTime);
		newAction.setTimeStart(startTime);
		newAction.setTimeEnd(endTime);

		String hexColor = String.format("#%06X", (0xFFFFFF & color));
		// pickedColor is 0 unless a color was picked since it was last reset, so the new action
		// keeps its default color when none was chosen. It is reset afterwards so the next new
		// action does not inherit this pick.
		if (pickedColor != 0) {
			newAction.setColor(hexColor);
			pickedColor = 0;
		}

		ArrayList<CustomAction> customActionsForServer = new ArrayList<CustomAction>();
		customActionsForServer.add(newAction);
		// The upload is asynchronous; the action is added to the lists below without waiting for
		// the reply.
		createCustomActionsOnServer(customActionsForServer);

		ArrayList<CustomAction> normal = FullDataBundle.getInstance().getCustomActions();
		ArrayList<CustomAction> userDefined = orderedActions;

		if (FullDataBundle.getInstance().getMatch() != null) {
			FullDataBundle.getInstance().getMatch().getCustomActions().add(newAction);
		}
		// The master list and the working list each get the action once (CustomAction equality).
		if (!normal.contains(newAction)) {
			normal.add(newAction);
		}
		if (!userDefined.contains(newAction)) {
			userDefined.add(newAction);
		}

		// Hands the selector the full list, which now includes the new action.
		selectorFrag.selectCustomActions(normal);
		// userDefined is the working list that onBackPressed saves (the bundle's list until All or None).
		customFrag.setCustomActions(userDefined);

		try {
			JSONObject mixPanelProp = new JSONObject();
			mixPanelProp.put("isQuickFire", actionType.equals(CustomAction.QUICK_FIRE));
            mixPanelProp.put("isAutoOn", actionType.equals(CustomAction.AUTO_ON));

			MixPanel.getInstance(this.getApplicationContext()).track("VOL.Collective.Create", mixPanelProp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void createCustomActionsOnServer(ArrayList<CustomAction> customActions) {
		Api api = new Api();
		// The Handler is created on the calling thread, so the reply is handled there; returning
		// false lets the Handler's own handleMessage run as well. The reply's obj is read as a
		// ServerResponse, which may be null.
		Handler.Callback createCustomCallBack = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				ServerResponse response = (ServerResponse) msg.obj;
				createCustomActionsOnServerResponse(response);
				return false;
			}
		};
		Handler createCustomHandler = new Handler(createCustomCallBack);

		JsonArray custom = new JsonArray();
		for (CustomAction action : customActions) {
			// Each action is exported with getExportJson(true), and all of them go out in one
			// request.
			custom.add(action.getExportJson(true));
		}
		api.createCustomAction(custom, createCustomHandler);
	}

	protected void createCustomActionsOnServerResponse(ServerResponse response) {
		// A null or failed response means no result was received, so nothing is marked as synced
		// and the actions stay unsynced.
		if (response != null && response.getSuccess()) {
			Api.InsertResponse createCustomActionsResponse = Api.parseSendActionsResponse(response, getApplicationContext());

			// Only messages coded NO_ERROR mark actions, and only the working list is searched, so
			// an action removed from it before the reply arrives stays unsynced. Each listed
			// action's uid must be non-null for the equals call.
			for(Api.InsertMessageResponse message : createCustomActionsResponse.getMessages()) {
				if (message.getCode() == Api.NO_ERROR) {
					for (CustomAction testAction : orderedActions) {
						if (testAction.getUid().equals(message.getUid())) {
							testAction.setSyncedWithServer(true);
						}
					}
				}
			}
		}
	}

	@Override
	public void customActionQuickFireClicked(CustomAction customAction) {

	}
	
	@Override
	public void customActionAutoOnClicked(CustomAction customAction, Boolean newState) {

    }
	
	/**
	 * Click handler with no effect on this screen.
	 */
	public void customActionInfoClicked(View v) {
		
	}
}

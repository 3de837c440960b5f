package com.tallelin.smartcoach;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.colorpicker.ColorPickerDialog;
import com.android.colorpicker.ColorPickerSwatch;
import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.MenuEntry;
import com.tallelin.smartcoach.fragments.home.FilterListFragment;
import com.tallelin.smartcoach.fragments.live.SimpleActionsFragment;
import com.tallelin.smartcoach.rpc.Api;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Settings screen for choosing, ordering and editing the field actions
 * and for the clip and period timing values.
 */

public class FieldActionsSettingsActivity extends Activity implements
		FilterListFragment.FilterListFragInterface, SimpleActionsFragment.SimpleActionsFragInterface {

	LinearLayout customActionForm;
	
	/**
	 * fullMenu is every available action; userDefinedMenu is the chosen, ordered subset shown in
	 * the grid and saved on back.
	 */
	ArrayList<MenuEntry> fullMenu;
	ArrayList<MenuEntry> userDefinedMenu;
	
	public static String TIME_BEFORE = "timeBefore";
	public static String TIME_AFTER = "timeAfter";
	public static String PERIOD_TIME = "periodTime";
	public static String OVERTIME_TIME = "overtimeTime";

	FilterListFragment filterListFrag;
	SimpleActionsFragment actionsFrag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.field_actions_settings_view);
		//Get full and user defined menus from the shared data bundle
		
		fullMenu = FullDataBundle.getInstance().getFullMenu();
		
		userDefinedMenu = FullDataBundle.getInstance().getUserDefinedMenu();
		
		SharedPreferences settings = getSharedPreferences(SmartCoachActivity.SETTINGS, MODE_PRIVATE);
		
		EditText startTime = (EditText) findViewById(R.id.time_before);
		// Clip times default to 10 when unset; the keys are global, while period and overtime keys
		// are prefixed with the user name so each user keeps their own.
		int start = settings.getInt(TIME_BEFORE, 10);
		startTime.setText(""+start);
		
		int end = settings.getInt(TIME_AFTER, 10);
		EditText endTime = (EditText) findViewById(R.id.time_after);
		endTime.setText(""+end);
		
		EditText periodTimeEt = (EditText) findViewById(R.id.period_time);
		int periodTime = settings.getInt(FullDataBundle.getInstance().getUserName()+PERIOD_TIME, FullDataBundle.getInstance().getSportDefinition().getDurationPeriod());
		periodTimeEt.setText(""+periodTime);
		
		EditText overtimeTimeEt = (EditText) findViewById(R.id.overtime_time);
		int overtimeTime = settings.getInt(FullDataBundle.getInstance().getUserName()+OVERTIME_TIME, FullDataBundle.getInstance().getSportDefinition().getDurationOvertime());
		overtimeTimeEt.setText(""+overtimeTime);
		
		FragmentManager fragManager = getFragmentManager();
		FragmentTransaction transaction = fragManager.beginTransaction();
		
		//See XML layout file for fragment container IDs
		
		filterListFrag = new FilterListFragment();
		Bundle filterListBundle = new Bundle();
		filterListBundle.putParcelableArrayList(LoginActivity.MENU,
				fullMenu);
		filterListFrag.setArguments(filterListBundle);
		transaction.add(R.id.action_list, filterListFrag);
		
		actionsFrag = new SimpleActionsFragment();
		Bundle actionsBundle = new Bundle();
		actionsBundle.putParcelableArrayList("com.tallelin.smartcoach.MENU",
				userDefinedMenu);
		actionsBundle.putBoolean("com.tallelin.smartcoach.GLOW_AT_START", false);
		actionsFrag.setArguments(actionsBundle);
		transaction.add(R.id.action_grid, actionsFrag);
		
		transaction.commit();
		// Runs the transaction now so both fragments exist before onStart calls selectEntries on
		// the filter list.
		fragManager.executePendingTransactions();

		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		MixPanel.getInstance(getApplicationContext()).track("VOL.Config.Individual");
		
		clearKeyboard();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		onBackPressed();			
		return true;
	}
	

	@Override
	public void onStart(){
		super.onStart();
		filterListFrag.selectEntries(userDefinedMenu);
	}
	
	/**
	 * Select all the filters button.  Component of FilterListFragment
	 * \param v the clickable item itself
	 */
	
	public void selectAllFilters(View v){
		filterListFrag.selectAllFilters();
		// A copy, so later adds or removes do not change fullMenu.
		userDefinedMenu = new ArrayList<MenuEntry>(fullMenu);
		updateActions();
	}
	
	/**
	 * Deselect all the filters button.  Component of FilterListFragment
	 * \param v the clickable item itself
	 */
	
	public void unselectAllFilters(View v){
		filterListFrag.unselectAllFilters();
		userDefinedMenu = new ArrayList<MenuEntry>();
		updateActions();
	}

	
	/**
	 * Add the newly selected filter to the user defined list and update the actions
	 */
	
	@Override
	public void filterSelected(MenuEntry entry) {
		userDefinedMenu.add(entry);
		updateActions();
	}

	/**
	 * Remove the newly unselected filter from the user defined list and update the actions
	 */
	
	@Override
	public void filterUnselected(MenuEntry entry) {
		// Removal uses MenuEntry.equals; only the first match is removed.
		userDefinedMenu.remove(entry);
		updateActions();
	}
	
	/**
	 * Update the actions fragment with the user defined list
	 */
	
	protected void updateActions(){
		actionsFrag.setMenu(userDefinedMenu);
	}

	/**
	 * Select the action in the corresponding action fragment
	 */
	
	@Override
	public void menuEntryClicked(MenuEntry menuEntry){
		actionsFrag.selectEntry(menuEntry);
	}
	
	@Override
	public void menuEntriesReordered(ArrayList<MenuEntry> orderedEntries) {
		// Keeps the fragment's list object directly, so later changes to it show up here.
		userDefinedMenu = orderedEntries;
	}
	
	/**
	 * editedEntry is the entry under edit; pickedColor is the color picked for it, and 0 means no color
	 * was picked.
	 */
	MenuEntry editedEntry;
	int pickedColor;
	
	@Override
	public void menuEntryLongClicked(MenuEntry menuEntry){
		editedEntry = menuEntry;
		// No color is picked yet for this entry, whatever a cancelled edit left here.
		pickedColor = 0;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.edit_entry_pick_title);

		//Inflate the edit form used as the dialog's view
		customActionForm = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.edit_field_action_view, null);
		
		Button pickColorBtn = (Button) customActionForm.findViewById(R.id.new_custom_action_color_pick);
		pickColorBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showColorPicker();
			}
		});
		
		EditText editName = (EditText) customActionForm.findViewById(R.id.new_custom_action_name);
		editName.setText(menuEntry.getShortLabel());
		
		builder.setView(customActionForm);

		builder.setNegativeButton(R.string.generic_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						customActionForm = null;
						dialog.dismiss();
						clearKeyboard();
					}
				});

		//Apply the edited name and color to the entry
		builder.setPositiveButton(R.string.generic_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AlertDialog alt = (AlertDialog) dialog;
						EditText actionNameEt = (EditText) alt
								.findViewById(R.id.new_custom_action_name);
						String actionName = actionNameEt.getText().toString();
						// Passes the stored picked color, not a value read from the dialog; if the
						// picker was never used it is 0 and the color stays as it was.
						setNewValuesForEntry(pickedColor, actionName);
						customActionForm = null;
						dialog.dismiss();
						clearKeyboard();
					}
				});
		builder.show();
	}
	
	/**
	 * Clear focus from the custom action field so that the defaults look right
	 */

	protected void clearKeyboard() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.dummy_focus);
		if (ll != null)
			ll.requestFocus();
	}
	
	/**
	 * Show the default vertical layout color picker with all the colors for quick selection
	 */
	
	protected void showColorPicker() {
		String[] hexColors = getResources().getStringArray(
				R.array.default_color_choice_values);
		int[] colors = new int[hexColors.length];
		for (int i = 0; i < hexColors.length; i++) {
			colors[i] = Color.parseColor(hexColors[i]);
		}
		ColorPickerDialog colorPicker = ColorPickerDialog.newInstance(
				R.string.color_picker_default_title, colors, 0, 5, ColorPickerDialog.SIZE_LARGE);
		colorPicker.show(getFragmentManager(), "cal");
		colorPicker.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {

					@Override
					public void onColorSelected(int color) {
						setColor(color);
					}
				});
	}
	
	/**
	 * Change the color swatch to display the newly selected color
	 * \param color the newly selected color
	 */

	protected void setColor(int color) {
		RelativeLayout colorLayout = (RelativeLayout) customActionForm
				.findViewById(R.id.new_custom_action_color);
		colorLayout.setBackgroundColor(color);
		pickedColor = color;
	}

	/**
	 * Applies the provided color and name to the edited entry and refreshes the actions
	 */
	
	protected void setNewValuesForEntry(int color, String name) {
		
		// 0 is the "no pick" marker, so a fully transparent black pick cannot be applied; it is
		// reset afterward so the next edit starts without a pick.
		if(pickedColor!=0){
			// Drops the alpha byte and writes six upper-case hex digits; 0xFF3366CC becomes
			// "#3366CC".
			String hexColor = String.format("#%06X", (0xFFFFFF & color));
			editedEntry.setColor(hexColor);
			pickedColor = 0;
		}

		//Update the entry and resync the fragment's view
		editedEntry.setShortLabel(name);
		
		updateOriginalMeny(editedEntry);
		actionsFrag.setMenu(userDefinedMenu);
	}
	
	/**
	 * Copies the new label and color onto entries in the shared full menu with the same uid, so
	 * the filter list and other screens show the edit.
	 */
	private void updateOriginalMeny(MenuEntry updatedEntry){
		for(MenuEntry testEntry: FullDataBundle.getInstance().getFullMenu()){
			if(testEntry.getUid().equals(updatedEntry.getUid())){
				testEntry.setShortLabel(updatedEntry.getShortLabel());
				testEntry.setColor(updatedEntry.getColor());
			}
		}
	}
	
	/**
	 * Saves the menu and timing fields before leaving. An empty or non-numeric field keeps the
	 * value stored before.
	 */
	@Override
	public void onBackPressed() {
		FullDataBundle.getInstance().setUserDefinedMenu(userDefinedMenu);
		saveMenuToDevice(userDefinedMenu);
		SharedPreferences settings = getSharedPreferences(SmartCoachActivity.SETTINGS, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		EditText startTime = (EditText) findViewById(R.id.time_before);
		putTime(editor, TIME_BEFORE, startTime);
		EditText endTime = (EditText) findViewById(R.id.time_after);
		putTime(editor, TIME_AFTER, endTime);
		EditText periodTimeEt = (EditText) findViewById(R.id.period_time);
		putTime(editor, FullDataBundle.getInstance().getUserName()+PERIOD_TIME, periodTimeEt);
		EditText overtimeTimeEt = (EditText) findViewById(R.id.overtime_time);
		putTime(editor, FullDataBundle.getInstance().getUserName()+OVERTIME_TIME, overtimeTimeEt);
		// commit writes synchronously, so the values are stored before the activity finishes.
		editor.commit();
		super.onBackPressed();
	}

	private void putTime(SharedPreferences.Editor editor, String key, EditText field) {
		try {
			editor.putInt(key, Integer.valueOf(field.getText().toString()));
		} catch (NumberFormatException e) {
			// nothing typed, or not a whole number: the stored value stays
		}
	}
	
	//convert the user defined menu to json and save as a zipped file
	protected void saveMenuToDevice(ArrayList<MenuEntry> menu) {
		Gson gson = new Gson();
		String menuJson = gson.toJson(menu);
		Api.saveFileAsGzip(getApplicationContext(), FullDataBundle.getInstance().getUserName(), Api.USER_DEFINED_MENU, menuJson);
	}

}

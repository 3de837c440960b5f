// Small replacement of the Android colour picker library (com.android.colorpicker), written for this project.
package com.android.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;

/**
 * Shows the colours as round swatches in a grid; a tap hands the colour to the listener (read at
 * tap time, so it may be set after show()) and dismisses the dialog.
 */
public class ColorPickerDialog extends DialogFragment {

	public static final int SIZE_LARGE = 1;
	public static final int SIZE_SMALL = 2;

	private ColorPickerSwatch.OnColorSelectedListener listener;

	public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor, int columns, int size) {
		ColorPickerDialog dialog = new ColorPickerDialog();
		Bundle args = new Bundle();
		args.putInt("title_id", titleResId);
		args.putIntArray("colors", colors);
		args.putInt("selected_color", selectedColor);
		args.putInt("columns", columns);
		args.putInt("size", size);
		dialog.setArguments(args);
		return dialog;
	}

	public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		float dp = getResources().getDisplayMetrics().density;
		int side = Math.round((args.getInt("size") == SIZE_SMALL ? 48 : 64) * dp);
		int margin = Math.round(4 * dp);
		GridLayout grid = new GridLayout(getActivity());
		grid.setColumnCount(args.getInt("columns"));
		grid.setPadding(margin, margin, margin, margin);
		for (final int color : args.getIntArray("colors")) {
			GradientDrawable swatch = new GradientDrawable();
			swatch.setShape(GradientDrawable.OVAL);
			swatch.setColor(color);
			// In this stub the selected colour is marked only by a thicker outline, whereas the
			// library's swatch shows a check mark over it.
			swatch.setStroke(Math.round((color == args.getInt("selected_color") ? 4 : 1) * dp), Color.DKGRAY);
			View view = new View(getActivity());
			view.setBackground(swatch);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) listener.onColorSelected(color);
					dismiss();
				}
			});
			GridLayout.LayoutParams params = new GridLayout.LayoutParams();
			params.width = side;
			params.height = side;
			params.setMargins(margin, margin, margin, margin);
			grid.addView(view, params);
		}
		return new AlertDialog.Builder(getActivity()).setTitle(args.getInt("title_id")).setView(grid).create();
	}
}

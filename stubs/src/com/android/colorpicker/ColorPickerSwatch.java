// Small replacement of the Android colour picker library (com.android.colorpicker), written for this project.
package com.android.colorpicker;

public class ColorPickerSwatch {

	public interface OnColorSelectedListener {
		void onColorSelected(int color);
	}
}

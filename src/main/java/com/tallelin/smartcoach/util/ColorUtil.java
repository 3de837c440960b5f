/*
 * Derives styling from one base color: a top-to-bottom gradient that ends in a darker shade, and a
 * black or white text color.
 */
package com.tallelin.smartcoach.util;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

public class ColorUtil {
	public static GradientDrawable getGradientForColor(String color) {
		int rgbColor = Color.parseColor(color);
		return getGradientForColor(rgbColor);
	}
	
	public static GradientDrawable getGradientForColor(int color) {
		float[] hsv = new float[3];
	    Color.colorToHSV(color, hsv);
	    // Brightness is cut to 70%, so a value of 1.0 becomes 0.7 for the bottom color.
	    hsv[2] *= 0.7f;
	    int darkColor = Color.HSVToColor(hsv);
	    GradientDrawable gd = new GradientDrawable(
	            GradientDrawable.Orientation.TOP_BOTTOM,
	            new int[] {color,darkColor});
	    gd.setStroke(1, color);
	    return gd;
	}
	
	public static int getTextColorForColor(int color) {
		float[] hsv = new float[3];
	    Color.colorToHSV(color, hsv);
	    hsv[2] *= 0.7f;
	    // The test uses the darkened value, so white is chosen when the original brightness is
	    // below about 0.714; pure red, brightness 1.0, gives 0.7 and black text.
	    return hsv[2] < 0.5 ? Color.WHITE : Color.BLACK;
	}

	public static int getTextColorForColor(String color) {
		int rgbColor = Color.parseColor(color);
		return getTextColorForColor(rgbColor);
	}
}

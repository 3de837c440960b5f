package com.tallelin.smartcoach.util;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageUtil {
	/**
	 * Where the drawable is drawn inside the ImageView: {left, top, width, height} in pixels,
	 * from its intrinsic size and the view's image matrix. All zeros without a drawable.
	 */
	public static int[] getBitmapPositionInsideImageView(ImageView imageView) {
		int[] ret = new int[4];
		Drawable d = imageView.getDrawable();
		if (d == null) return ret;
		float[] m = new float[9];
		imageView.getImageMatrix().getValues(m);
		// Scaled by the matrix: a drawable 200 px wide at scale 1.5 is drawn 300 px wide.
		ret[2] = Math.round(d.getIntrinsicWidth() * m[Matrix.MSCALE_X]);
		ret[3] = Math.round(d.getIntrinsicHeight() * m[Matrix.MSCALE_Y]);
		// The translation is relative to the padded content area, so padding is added to give view
		// coordinates.
		ret[0] = imageView.getPaddingLeft() + Math.round(m[Matrix.MTRANS_X]);
		ret[1] = imageView.getPaddingTop() + Math.round(m[Matrix.MTRANS_Y]);
		return ret;
	}
}

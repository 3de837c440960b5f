/*
 * Draws a filled teardrop: part of the view's bounding oval joined to a triangle that points up
 * when inverted and down otherwise, with a centred label and an optional white outline when
 * highlighted. init builds the paints from the color string, onSizeChanged rebuilds the path and
 * text size for the current size, and onDraw paints them. onDraw relies on the path, so it needs a
 * size change to have happened before the first draw.
 */
package com.tallelin.smartcoach.fragments.stats;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.tallelin.smartcoach.util.ColorUtil;

public class TeardropShape extends View {
	protected int teardropH;
	protected int teardropW;
	protected RectF bounding;
	protected Path path;
	protected Paint tearDropPaint;
	protected Paint strokePaint;
	protected Paint textPaint;
	protected String teardropColor;
	protected String text;
	protected int textSize;
	protected Boolean inverted;
	protected Boolean highlight;
	protected Context context;
	
	public TeardropShape(Context c, AttributeSet attrs) {
		super(c, attrs);
		context = c;
		teardropColor = "#ffffff";
		text = "D";
		textSize = 10;
		inverted = false;
		highlight = false;
		init();
		this.setWillNotDraw(false);
	}
	
	public TeardropShape(Context c, AttributeSet attrs, String color,String t, Boolean inv, Boolean hig) {
		super(c, attrs);
		context = c;
		teardropColor = color;
		text = t;
		inverted = inv;
		highlight = hig;
		init();
		this.setWillNotDraw(false);
	}
	
	protected void init() {
		tearDropPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		tearDropPaint.setStyle(Paint.Style.FILL);
		
		// Color.parseColor throws IllegalArgumentException for an unparseable color string; the
		// label color is then derived from the fill so it stays readable.
		int color = Color.parseColor(teardropColor);
		
		tearDropPaint.setColor(color);
		
		// Stroke
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(Color.parseColor("#ffffff"));
		strokePaint.setStrokeWidth(2.0f);
		
		//Text
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		int textColor = ColorUtil.getTextColorForColor(color);
		textPaint.setColor(textColor);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		teardropW = w;
		teardropH = h;
		bounding = new RectF(0, 0, teardropW, teardropH);
		
		// Set text Size
		textSize = (int)(h/2.5);
		textPaint.setTextSize(textSize);
		
		//Path
		path = new Path();
		
		if (inverted) {
			// Android measures angles clockwise from three o'clock, so 25° to 155° is the lower
			// part of the oval; the triangle's apex is then at the top.
			path.addArc(bounding, 25, 130);
			
			// The arc ends lie half the height times sin 25° from the centre line. For h = 100 the
			// offset is (int)(50 × 0.4226) = 21, so the triangle base sits at 50 + 21 + 1 = 72,
			// one pixel past the arc ends so the two shapes overlap without a gap.
			double miniR = Math.sin(Math.toRadians(25));
			double diff = (teardropH/2) * miniR;
			
			int offset = (int)Math.abs(diff);
			
			int newTop = (teardropH/2) + offset + 1;
			path.moveTo(0, newTop);
			path.lineTo(teardropW/2, 0);
			path.lineTo(teardropW, newTop);
			path.lineTo(0, newTop);
		} else {
			// 205° to 335° is the upper part of the oval; the triangle below points down to the
			// bottom edge.
			path.addArc(bounding, 205, 130);
			
			double miniR = Math.sin(Math.toRadians(25));
			double diff = (teardropH/2) * miniR;
			
			int offset = (int)Math.abs(diff);
			
			int newTop = (teardropH/2) - offset - 1;
			path.moveTo(0, newTop);
			path.lineTo(teardropW/2, teardropH);
			path.lineTo(teardropW, newTop);
			path.lineTo(0, newTop);
		}
    }
	
	@Override
    protected void onDraw(Canvas canvas) {
		
		canvas.drawPath(path, tearDropPaint);

		if (highlight) {
			canvas.drawPath(path, strokePaint);
		}
		
		// Draw Text
		if (inverted) {
			// When inverted the round part is at the bottom, so the text sits at four fifths of
			// the height (80 for h = 100); otherwise it goes on the middle line.
			canvas.drawText(text, teardropW/2, teardropH-(teardropH/5), textPaint);
		} else {
			canvas.drawText(text, teardropW/2, teardropH/2, textPaint);
		}
	}

	public void setHighlight(Boolean isHighlight) {
		highlight = isHighlight;
		// invalidate schedules a redraw so the outline appears or disappears without waiting for
		// another layout change.
		invalidate();
	}
}

package com.tallelin.smartcoach.fragments.live.info;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;

import com.tallelin.smartcoach.R;

/**
 * Draws two bars growing outward from the centre: home to the left of the midpoint, away to the
 * right. Each side's value is taken as a percentage from 0 to 100.
 */
public class BarGraphView extends View {


    private int homePercent;

    private int awayPercent;

    private ShapeDrawable homeColorDrawable;
    private ShapeDrawable awayColorDrawable;

    public BarGraphView(Context context) {
        super(context);
    }
    
    /**
     * homePercent and awayPercent run from 0 to 100. The paint colors come from resources.
     * The one-argument constructor leaves the drawables null, so onDraw would throw.
     */
    public BarGraphView(Context context, int homePercent, int awayPercent) {
        super(context);

        this.homePercent = homePercent;
        this.awayPercent = awayPercent;
        
        homeColorDrawable = new ShapeDrawable(new RectShape());
        homeColorDrawable.getPaint().setColor(context.getResources().getColor(R.color.home_team_color));
        awayColorDrawable = new ShapeDrawable(new RectShape());
        awayColorDrawable.getPaint().setColor(context.getResources().getColor(R.color.away_team_color));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int tw = this.getWidth();
        int th = this.getHeight();
        int half = tw / 2;
        
        // Example with homePercent = 60 and a width of 400: the grey share is 40, halved to 20, so
        // the bar starts at 80 and runs to the midpoint at 200. That is 60% of the half width.
        int homeGreyPerc = 100-homePercent;
        int realHomeGreyPerc = homeGreyPerc/2;
        int homeColorStart = realHomeGreyPerc*tw/100;

        int awayGreyPerc = 100-awayPercent;
        int realAwayGreyPerc = awayGreyPerc/2;
        // Mirrors the home side: the away bar runs from the midpoint to the width minus the halved
        // grey share.
        int awayColorDrawableEnd = tw - realAwayGreyPerc*tw/100;
        
        homeColorDrawable.setBounds(homeColorStart, 0, half, th);
        homeColorDrawable.draw(canvas);
        awayColorDrawable.setBounds(half, 0, awayColorDrawableEnd, th);
        awayColorDrawable.draw(canvas);
    }

}

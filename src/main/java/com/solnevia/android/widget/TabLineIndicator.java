/*
 * Draws a 5 px bar half the screen wide and moves it sideways by changing its LinearLayout left
 * margin, so it belongs inside a LinearLayout. smoothScroll starts a 300 ms Scroller run.
 * computeScroll, called as the view draws, applies each step as a new margin until the run ends.
 */
package com.solnevia.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class TabLineIndicator extends View {

    private Paint mPaint;
    private int width;
    private int height = 5;
    private Scroller mScroller;
    private LinearLayout.LayoutParams layoutParams;

    public TabLineIndicator(Context context) {
        super(context);
        mScroller = new Scroller(context);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        width = getResources().getDisplayMetrics().widthPixels / 2;
        layoutParams = new LinearLayout.LayoutParams(width, height);
        setLayoutParams(layoutParams);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setColor(Color.parseColor("#16E5D0"));
        canvas.drawRect(0f, 0f, width, height, mPaint);
    }

    @Override
    public void computeScroll() {
        // Returns false once the run has finished, which stops the chain of redraws.
        if (mScroller.computeScrollOffset()) {
            setLeftMargin(mScroller.getCurrX());
            postInvalidate();
        }
    }


    public void setLeftMargin(int leftMargin) {
        layoutParams.leftMargin = leftMargin;
        setLayoutParams(layoutParams);
    }

    public void smoothScroll(int leftMargin) {
        // Scrolls from the current margin by the difference; going from 0 to 540 moves x by 540
        // over 300 ms.
        mScroller.startScroll(layoutParams.leftMargin, 0, leftMargin - layoutParams.leftMargin, 0, 300);
        postInvalidate();
    }

}

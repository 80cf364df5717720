/*
 * Draws a toggle itself: a pill-shaped track with a corner radius of half the height, and a white
 * circle centred at the left or right end depending on isChecked. CompoundButton holds the checked
 * state and flips it on click.
 */
package com.solnevia.android.widget.switchbtn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * An on/off toggle: a rounded track, green when checked and gray when not, with a white thumb at
 * the matching end. A click flips it.
 */
public class SwitchButton extends CompoundButton {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Redraws so onDraw picks up the new state.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        mPaint.setColor(isChecked() ? 0xFF4CD964 : 0xFFDDDDDD);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, mPaint);
        mPaint.setColor(Color.WHITE);
        // The thumb's radius is 85% of the track's, which leaves a rim of track around it. For
        // example, at height 40 the thumb has radius 17, centred at width − 20 when checked.
        canvas.drawCircle(isChecked() ? getWidth() - radius : radius, radius, radius * 0.85f, mPaint);
    }
}

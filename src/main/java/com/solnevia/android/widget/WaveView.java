/*
 * Draws two filled sine waves, the back layer first and the front layer over it, each filling the
 * area between its curve and the bottom of the view. Both paths are rebuilt on every draw from the
 * phase fai, the baseline, and each layer's frequency and amplitude, with the back layer 90
 * degrees ahead. Calling setFai with changing values makes the waves move. Paints and paths are
 * created in onAttachedToWindow, and the size comes from the bounds stored in onLayout.
 */
package com.solnevia.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.solnevia.android.R;

public class WaveView extends View {

    private static final String TAG = "WaveView";
    private Paint frontPaint;
    private Path frontPath;
    private Path backPath;
    private Paint backPaint;
    private Rect bounds = null;

    /**
     * Phase in degrees; at 90 the front curve starts at sin = 1.
     */
    private static final int DEFAULT_FAI = 90;

    private static final float DEFAULT_BASELINE_Y = 60;

    /**
     * Degrees of phase per pixel: at 0.375, one full 360-degree period spans 960 px.
     */
    private static final float DEFAULT_FRONT_PALSTANCE = 0.375f;
    private static final int DEFAULT_FRONT_AMPLITUDE = 40;

    private static final float DEFAULT_BACK_PALSTANCE = 0.375f;
    private static final int DEFAULT_BACK_AMPLITUDE = 40;
    private int fai = DEFAULT_FAI; // 角度 相位

    private float baselineY = DEFAULT_BASELINE_Y; //中位线

    private float frontPalstance = DEFAULT_FRONT_PALSTANCE; //波动周期
    private int frontAmplitude = DEFAULT_FRONT_AMPLITUDE; //振幅

    private float backPalstance = DEFAULT_BACK_PALSTANCE;
    private int backAmplitude = DEFAULT_BACK_AMPLITUDE;

    public WaveView(Context context) {
        super(context);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        frontPaint = new Paint();
        frontPaint.setColor(getResources().getColor(R.color.wave_front));
        frontPaint.setStyle(Paint.Style.FILL);
        frontPaint.setAntiAlias(true);

        backPaint = new Paint();
        backPaint.setColor(getResources().getColor(R.color.wave_back));
        backPaint.setStyle(Paint.Style.FILL);
        backPaint.setAntiAlias(true);

        frontPath = new Path();
        backPath = new Path();
    }

    /**
     * Restores the phase, baseline, frequencies and amplitudes to their defaults, then redraws.
     */
    public void reset() {
        this.fai = DEFAULT_FAI; // 角度 相位

        this.baselineY = DEFAULT_BASELINE_Y; //中位线


        this.frontPalstance = DEFAULT_FRONT_PALSTANCE; //波动周期
        this.frontAmplitude = DEFAULT_FRONT_AMPLITUDE; //振幅

        this.backPalstance = DEFAULT_BACK_PALSTANCE;
        this.backAmplitude = DEFAULT_BACK_AMPLITUDE;

        invalidate();
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * 前层Path创建
     */
    private void createFrontPath() {
        setPath(frontPath, fai, baselineY, frontPalstance, frontAmplitude);
    }

    /**
     * 后层Path创建
     */
    private void createBackPath() {
        // The back wave is 90 degrees ahead, a quarter period, so its crests sit a quarter
        // wavelength from those of the front wave.
        int backFai = fai + 90;
        setPath(backPath, backFai, baselineY, backPalstance, backAmplitude);

    }

    /**
     * 设置波形路径
     *
     * @param fai 起始角度（相位）
     * @param y0  中位线
     * @param k   频率 （180度 代表 π）
     * @param a   振幅
     */
    private void setPath(Path path, int fai, float y0, float k, int a) {
        int x, y;
        int width = 0;
        int height = 0;

        // Before the first layout, bounds is null and width stays 0, so no curve points are added.
        if (bounds != null) {
            width = bounds.width();
            height = bounds.height();
        }

        path.reset();

        for (int i = 0; i < width; i++) {
            x = i;
            // The angle in degrees is i * k + fai, converted to radians. Since y grows downward, a
            // baseline of 60 with amplitude 40 keeps the curve between 20 and 100. For example, at
            // i = 0 the front wave has sin(90°) = 1, so y = 100, and the back wave has sin(180°) =
            // 0, so y = 60.
            y = (int) (a * Math.sin((i * k + fai) * Math.PI / 180) + y0);
            if (i == 0) {
                path.moveTo(x, y);
            }
            // Each step is a quadratic segment with its control point at the sample and its end
            // one pixel to the right at the same height.
            path.quadTo(x, y, x + 1, y);
        }

        // Closing down to the bottom corners turns the curve into a filled region below it.
        path.lineTo(width, height);
        path.lineTo(0, height);
        path.close();
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The bounds hold the parent-relative edges; only their width and height are used, and
        // those equal the view's size.
        if (bounds == null || changed) {

            bounds = new Rect();
            bounds.bottom = bottom;
            bounds.left = left;
            bounds.right = right;
            bounds.top = top;

        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The back layer is drawn first, so the front wave covers it where the two overlap.
        createBackPath();
        createFrontPath();

        canvas.drawPath(backPath, backPaint);
        canvas.drawPath(frontPath, frontPaint);
    }

    public int getFai() {
        return fai;
    }

    public void setFai(int fai) {
        this.fai = fai;
        invalidate();
    }

    public float getBaselineY() {
        return baselineY;
    }

    public void setBaselineY(float baselineY) {
        this.baselineY = baselineY;
        invalidate();
    }
}

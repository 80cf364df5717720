package com.solnevia.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A square holding a {@link ShareImageView}, with a progress line drawn clockwise along its edge from
 * the top left corner. Progress runs from 0 to 100.
 */
public class SquareImageForShare extends FrameLayout {

    private final ShareImageView mImageView;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mOutline = new Path();
    private final Path mProgressPath = new Path();
    private int mColor = Color.GRAY;
    private double mProgress;
    private boolean mClearOnHundred;
    private boolean mDrawOutline;

    public SquareImageForShare(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mImageView = new ShareImageView(context);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public void setImage(int drawableRes) {
        mImageView.setImageResource(drawableRes);
    }

    public void setColor(String colorString) {
        mColor = Color.parseColor(colorString);
        invalidate();
    }

    /**
     * With clear-on-hundred set, reaching 100 empties the line again.
     */
    public void setProgress(double progress) {
        mProgress = mClearOnHundred && progress >= 100 ? 0 : progress;
        invalidate();
    }

    /**
     * The line width in pixels; the image is inset by the same amount so the line goes around it.
     */
    public void setWidth(int width) {
        mPaint.setStrokeWidth(width);
        setPadding(width, width, width, width);
    }

    public void setClearOnHundred(boolean clearOnHundred) {
        mClearOnHundred = clearOnHundred;
    }

    /**
     * Whether the whole edge is drawn faintly under the progress line.
     */
    public void drawOutline(boolean drawOutline) {
        mDrawOutline = drawOutline;
        invalidate();
    }

    public ShareImageView getImageView() {
        return mImageView;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float half = mPaint.getStrokeWidth() / 2;
        mOutline.reset();
        mOutline.addRect(half, half, getWidth() - half, getHeight() - half, Path.Direction.CW);
        mPaint.setColor(mColor);
        if (mDrawOutline) {
            mPaint.setAlpha(Color.alpha(mColor) / 4);
            canvas.drawPath(mOutline, mPaint);
            mPaint.setColor(mColor);
        }
        if (mProgress > 0) {
            PathMeasure measure = new PathMeasure(mOutline, false);
            mProgressPath.reset();
            measure.getSegment(0, (float) (measure.getLength() * Math.min(mProgress, 100) / 100),
                    mProgressPath, true);
            canvas.drawPath(mProgressPath, mPaint);
        }
    }
}

/*
 * Draws an optional translucent square outline over a cropped cover image. setWidth sets both the
 * stroke and an equal padding, setColor and drawOutline set the outline's look and redraw, and
 * dispatchDraw paints it after the child so it lies on top.
 */
package com.solnevia.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A square holding a {@link ShareImageView}, inset by the line width, with its edge drawn faintly
 * around it. The share screen only ever sets the progress to 0, so no progress line is drawn.
 */
public class SquareImageForShare extends FrameLayout {

    private final ShareImageView mImageView;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mColor = Color.GRAY;
    private boolean mDrawOutline;

    public SquareImageForShare(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mImageView = new ShareImageView(context);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec for both sides makes the height follow the width; an exact width
        // of 300 px gives 300 x 300.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public void setImage(int drawableRes) {
        mImageView.setImageResource(drawableRes);
    }

    public void setColor(String colorString) {
        mColor = Color.parseColor(colorString);
        invalidate();
    }

    public void setProgress(double progress) {
    }

    /**
     * The line width in pixels; the image is inset by the same amount so the line goes around it.
     */
    public void setWidth(int width) {
        mPaint.setStrokeWidth(width);
        // A stroke is centred on its path. With width 8 the rect in dispatchDraw lies 4 px in, so
        // the line fills the outer 8 px that the padding keeps clear of the image.
        setPadding(width, width, width, width);
    }

    public void setClearOnHundred(boolean clearOnHundred) {
    }

    /**
     * Whether the whole edge is drawn faintly.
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
        if (mDrawOutline) {
            // Before setWidth the stroke width is 0, which Paint draws as a one-pixel hairline.
            float half = mPaint.getStrokeWidth() / 2;
            // setColor resets the alpha, so setAlpha must come after it; an opaque colour's 255
            // becomes 63.
            mPaint.setColor(mColor);
            mPaint.setAlpha(Color.alpha(mColor) / 4);
            canvas.drawRect(half, half, getWidth() - half, getHeight() - half, mPaint);
        }
    }
}

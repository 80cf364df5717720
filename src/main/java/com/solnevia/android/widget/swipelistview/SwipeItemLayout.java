/*
 * Lays out a row whose first child fills the width and whose second child sits just past its right
 * edge, so the row's own horizontal scroll offset, kept between 0 and the menu's width, decides
 * how much of the menu shows. onInterceptTouchEvent records the down point, and checkDrag decides
 * when a move becomes a sideways drag. From then on onTouchEvent scrolls the row by each move's
 * delta. On lift or cancel, smoothScrollTo animates the row to fully open or fully closed. A lift
 * without a drag either closes an open row or reports a click to the parent AdapterView.
 */
package com.solnevia.android.widget.swipelistview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * A list row of two children: the content (first) fills the row, the menu (second) sits to its
 * right and a swipe to the left reveals it. A tap on a closed row is passed on as the list's item
 * click; a tap on an open row closes it.
 */
public class SwipeItemLayout extends ViewGroup {

    /**
     * Pixels a finger must travel before a move can count as a drag, scaled to the screen's
     * density by ViewConfiguration.
     */
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    /**
     * X of the last handled move, so each move scrolls by the distance since the previous one and
     * not since the down.
     */
    private float mLastX;
    /**
     * Reset on every down in onInterceptTouchEvent; once set it stays true for the rest of the
     * gesture.
     */
    private boolean mDragging;
    /**
     * The one running settle animation, kept so that a new animation or a new touch can cancel it
     * before it fights the finger.
     */
    private ValueAnimator mAnimator;

    public SwipeItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View content = getChildAt(0);
        // The content is measured with the row's own specs, and the row then takes the content's
        // measured size, so the content alone sets the row's width and height.
        measureChild(content, widthMeasureSpec, heightMeasureSpec);
        int height = content.getMeasuredHeight();
        // The menu is measured with no width limit so it takes its natural width, which becomes
        // the scroll limit, and it is made exactly as tall as the content.
        getChildAt(1).measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(content.getMeasuredWidth(), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View content = getChildAt(0);
        View menu = getChildAt(1);
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        content.layout(0, 0, width, height);
        // The menu lies outside the row's bounds and shows only as scrollX shifts the drawing
        // left. For example, with content 1080 wide and menu 300 wide, the menu spans 1080..1380
        // and is fully shown at scrollX 300.
        menu.layout(width, 0, width + menu.getMeasuredWidth(), height);
    }

    private int getMenuWidth() {
        // Reads the measured width, so it is only meaningful after a measure pass.
        return getChildAt(1).getMeasuredWidth();
    }

    public void smoothCloseMenu() {
        smoothScrollTo(0);
    }

    private void smoothScrollTo(int x) {
        // Cancels any running animation so two animations never call scrollTo in turn; the new one
        // starts from the current offset.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofInt(getScrollX(), x).setDuration(200);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo((Integer) animation.getAnimatedValue(), 0);
            }
        });
        mAnimator.start();
    }

    /**
     * A move counts as a swipe once it is past the touch slop and more sideways than up or down;
     * from then on the list may not take the gesture for scrolling.
     */
    private boolean checkDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        // For example, with a slop of 8, a move of 20 sideways and 5 down starts a drag, while 20
        // sideways and 30 down does not and leaves the gesture to the list.
        if (!mDragging && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
            mDragging = true;
            // Taken where the drag begins, so the first scroll step excludes the slop distance and
            // the row does not jump.
            mLastX = ev.getX();
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return mDragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touching the row while it settles stops it where it is, so the finger takes over
                // from the current offset.
                if (mAnimator != null) {
                    mAnimator.cancel();
                }
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Returning true takes the rest of the gesture from the children: they get
                // ACTION_CANCEL and later events go to onTouchEvent.
                return checkDrag(ev);
            default:
                break;
        }
        // A down is never intercepted, so the children can still receive taps.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (checkDrag(ev)) {
                    // A finger moving left raises the offset and reveals the menu. For example,
                    // with scroll 100, mLastX 500 and x 460, the new offset is 140.
                    int x = getScrollX() + (int) (mLastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(x, getMenuWidth())), 0);
                    mLastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    // Opens the menu past the halfway point, else closes it. For example, with a
                    // 300-wide menu, an offset of 160 goes to 300 and an offset of 140 goes to 0.
                    smoothScrollTo(getScrollX() > getMenuWidth() / 2 ? getMenuWidth() : 0);
                } else if (getScrollX() != 0) {
                    smoothCloseMenu();
                } else {
                    performRowClick();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel settles the row the same way, whether or not a drag had started.
                smoothScrollTo(getScrollX() > getMenuWidth() / 2 ? getMenuWidth() : 0);
                break;
            default:
                break;
        }
        // Consuming every event, the down included, keeps the rest of the gesture coming to this
        // view.
        return true;
    }

    private void performRowClick() {
        // The row must be a direct child of an AdapterView; any other parent makes this cast
        // throw.
        AdapterView<?> list = (AdapterView<?>) getParent();
        int position = list.getPositionForView(this);
        list.performItemClick(this, position, list.getItemIdAtPosition(position));
    }
}

package com.solnevia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Reports the soft keyboard from changes in the layout's measured height.
 */
public class ListenKeyboardLayout extends RelativeLayout {

    public interface OnSoftKeyboardListener {
        public void onShown();

        public void onHidden();
    }

    public ListenKeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListenKeyboardLayout(Context context) {
        super(context);
    }

    private OnSoftKeyboardListener onSoftKeyboardListener;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (onSoftKeyboardListener != null) {
            int newSpec = MeasureSpec.getSize(heightMeasureSpec);
            int oldSpec = getMeasuredHeight();
            // A shrink of more than 100 px means the keyboard is showing, and a growth of more
            // than 100 px means it is hidden. getMeasuredHeight still holds the previous pass,
            // because super.onMeasure runs after this check; it is 0 before the first pass, which
            // is no change.
            if (oldSpec - newSpec > 100) {
                onSoftKeyboardListener.onShown();
            } else if (oldSpec > 0 && newSpec - oldSpec > 100) {
                onSoftKeyboardListener.onHidden();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public final void setOnSoftKeyboardListener(OnSoftKeyboardListener l) {
        this.onSoftKeyboardListener = l;
    }
}

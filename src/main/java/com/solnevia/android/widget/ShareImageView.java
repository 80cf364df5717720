/*
 * An ImageView that always crops its picture to fill its bounds; with only a Context constructor
 * it is built in code, not inflated.
 */
package com.solnevia.android.widget;

import android.content.Context;
import android.widget.ImageView;

/**
 * The cover image inside {@link SquareImageForShare}.
 */
public class ShareImageView extends ImageView {

    public ShareImageView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }
}

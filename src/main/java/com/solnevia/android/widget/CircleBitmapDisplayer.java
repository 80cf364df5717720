/*
 * Adds no behaviour of its own: both constructors hand their arguments unchanged to the Universal
 * Image Loader displayer, whose drawing is used as is.
 */
package com.solnevia.android.widget;

/**
 * Shows the image as a circle, optionally with a ring of the given colour and width drawn along its
 * edge. The drawing is UIL's own circle displayer.
 */
public class CircleBitmapDisplayer extends com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer {

    public CircleBitmapDisplayer() {
        super();
    }

    public CircleBitmapDisplayer(int ringColor, int ringWidth) {
        super(ringColor, ringWidth);
    }
}

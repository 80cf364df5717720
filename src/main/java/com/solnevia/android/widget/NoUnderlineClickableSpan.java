/*
 * Clickable text span that always removes the underline and, once set, also applies its own color
 * and typeface; subclasses supply onClick. A color of -1 means the paint keeps its color.
 */
package com.solnevia.android.widget;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

public abstract class NoUnderlineClickableSpan extends ClickableSpan {

    private int color = -1;

    private Typeface typeface = null;

    public void setColor(int color) {
        this.color = color;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
        if(color != -1) {
            ds.setColor(color);
        }
        if(typeface != null) {
            ds.setTypeface(typeface);
        }
    }
}

/*
 * Attaches the caller's ClickableSpans to the first occurrence of each word, then handles touches
 * itself instead of through a movement method. onTouchEvent asks spanAt which span, if any, lies
 * under the finger, consumes the whole gesture over a span and fires it on release, and hands
 * every other touch to TextView.
 */
package com.solnevia.android.widget;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.List;

/**
 * A TextView in which given words are clickable. Touches outside those words are not consumed, so
 * a click on the rest of the text reaches the parent.
 */
public class ClickableTextView extends TextView {

    /**
     * Pairs a word with the span to attach; both are read only by setTextWithClickableWords.
     */
    public static class ClickableWord {
        private final String mWord;
        private final ClickableSpan mSpan;

        public ClickableWord(String word, ClickableSpan span) {
            mWord = word;
            mSpan = span;
        }
    }

    public ClickableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each word's span covers the first place the word occurs in the text; a word not found is skipped.
     */
    public void setTextWithClickableWords(String text, List<ClickableWord> words) {
        SpannableString spannable = new SpannableString(text);
        for (ClickableWord word : words) {
            // The search is case-sensitive; an empty word is found at 0 and gets an empty span.
            int start = text.indexOf(word.mWord);
            if (start >= 0) {
                spannable.setSpan(word.mSpan, start, start + word.mWord.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setText(spannable);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ClickableSpan span = spanAt(event);
        if (span == null) {
            return super.onTouchEvent(event);
        }
        // Down and move over a span are consumed too, so the view keeps getting the gesture until
        // the release that fires the click.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            span.onClick(this);
        }
        return true;
    }

    private ClickableSpan spanAt(MotionEvent event) {
        Layout layout = getLayout();
        if (layout == null || !(getText() instanceof Spanned)) {
            return null;
        }
        // Converts the touch to layout coordinates: padding is taken away and scroll added.
        int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
        int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
        int line = layout.getLineForVertical(y);
        // getOffsetForHorizontal snaps to the nearest character, so without this bound a tap in
        // the blank after a short line would hit its last word.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return null;
        }
        int offset = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] spans = ((Spanned) getText()).getSpans(offset, offset, ClickableSpan.class);
        // When spans overlap, the first one returned wins.
        return spans.length > 0 ? spans[0] : null;
    }
}

/*
 * Stateless helpers used by the screens: a timed notice bar inside a layout, a two-pass box blur
 * over a bitmap's pixel array, megabyte formatting, and cleanup and highlighting of search-result
 * text with the precompiled bracket patterns. Each method stands alone; only showSnackBar defers
 * work, posting first to the UI thread and then to the bar's own queue.
 */
package com.solnevia.android.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyUtils {
    private static final long SNACK_SHOW_TIME = 2000;
    private static final long SNACK_FADE_TIME = 300;
    /**
     * Matches half- or full-width round brackets, in any mix, and captures lazily up to the first
     * closing one.
     */
    private static final Pattern KUOHAO = Pattern.compile("[(（](.*?)[)）]");
    private static final Pattern SHUMINGHAO = Pattern.compile("《(.*?)》");

    /**
     * Shows text on a bar of colorBefore across the top of parent for about 2 s, then fades the bar
     * to colorAfter and removes it. The colours are "#RRGGBB" or "#AARRGGBB".
     */
    public static void showSnackBar(final Activity activity, final String text, final String colorBefore,
            final String colorAfter, final int topMargin, final int height, final ViewGroup parent) {
        // Adding the view must happen on the UI thread, so this may be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final TextView bar = new TextView(activity);
                bar.setText(text);
                bar.setTextColor(Color.WHITE);
                bar.setGravity(Gravity.CENTER);
                // Color.parseColor throws IllegalArgumentException for a string it cannot read,
                // and here that happens on the UI thread.
                bar.setBackgroundColor(Color.parseColor(colorBefore));
                ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, height);
                lp.topMargin = topMargin;
                parent.addView(bar, lp);

                // The delay is posted, not set on the animator, which would scale it away when
                // animations are turned off.
                bar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ValueAnimator fade = ValueAnimator.ofObject(new ArgbEvaluator(),
                                Color.parseColor(colorBefore), Color.parseColor(colorAfter));
                        fade.setDuration(SNACK_FADE_TIME);
                        fade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                bar.setBackgroundColor((Integer) animation.getAnimatedValue());
                                // Text alpha falls from 255 to 0 with the fraction; at 0.5 it is
                                // (int) 127.5 = 127.
                                bar.setTextColor(Color.argb((int) (255 * (1 - animation.getAnimatedFraction())),
                                        255, 255, 255));
                            }
                        });
                        fade.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Removing the bar when the fade ends leaves parent as it was
                                // before the call.
                                parent.removeView(bar);
                            }
                        });
                        fade.start();
                    }
                }, SNACK_SHOW_TIME);
            }
        });
    }

    /**
     * A blurred copy of the bitmap: one horizontal and one vertical box blur pass.
     */
    public static Bitmap fastBlur(Context context, Bitmap source, int radius) {
        // Working on a mutable ARGB_8888 copy leaves source untouched and fixes the layout at one
        // int per pixel.
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] transposed = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // The first pass blurs rows into transposed, an h x w array; the second blurs its rows,
        // which are the original columns, and transposes back into pixels, so both directions use
        // one routine.
        boxBlurRows(pixels, transposed, w, h, radius);
        boxBlurRows(transposed, pixels, h, w, radius);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Blurs each row of in (w x h) and writes it as a column of out (h x w). Edge pixels repeat.
     */
    private static void boxBlurRows(int[] in, int[] out, int w, int h, int radius) {
        // div is the window width: radius 2 averages five pixels, and radius 0 gives div 1, a
        // plain copy.
        int div = radius * 2 + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int a = 0, r = 0, g = 0, b = 0;
            // Primes the window for x = 0; indexes below 0 clamp to the first pixel, so the window
            // holds radius + 1 copies of the edge.
            for (int i = -radius; i <= radius; i++) {
                int c = in[row + Math.min(Math.max(i, 0), w - 1)];
                // >>> keeps alpha unsigned; the other channels are masked to 0..255.
                a += c >>> 24;
                r += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
            }
            for (int x = 0; x < w; x++) {
                // Integer division truncates. For a row 10, 20, 30 with radius 1 the sums run 40,
                // 60, 80, giving 13, 20, 26.
                out[x * h + y] = (a / div) << 24 | (r / div) << 16 | (g / div) << 8 | (b / div);
                // Slides the window one step: the pixel entering on the right, clamped to the
                // last, is added and the one leaving on the left, clamped to the first, is taken
                // away.
                int cIn = in[row + Math.min(x + radius + 1, w - 1)];
                int cOut = in[row + Math.max(x - radius, 0)];
                a += (cIn >>> 24) - (cOut >>> 24);
                r += ((cIn >> 16) & 0xff) - ((cOut >> 16) & 0xff);
                g += ((cIn >> 8) & 0xff) - ((cOut >> 8) & 0xff);
                b += (cIn & 0xff) - (cOut & 0xff);
            }
        }
    }

    /**
     * Size in megabytes, e.g. "12.3M" or "0M".
     */
    public static String getFileSize(long bytes) {
        // DecimalFormat uses the default locale and half-even rounding, so 1572864 bytes gives
        // 1.5M, and in some locales a comma stands for the point.
        return new DecimalFormat("0.#").format(bytes / (1024.0 * 1024.0)) + "M";
    }

    /**
     * Singer text from the search site: the content of the first round brackets if there are any,
     * without leftover tags.
     */
    public static String getKuohaoContent(String text) {
        Matcher m = KUOHAO.matcher(text);
        // Tags are stripped after the group is chosen: "Name (<b>A</b>)" gives "A", and text
        // without brackets is kept whole apart from its tags.
        return (m.find() ? m.group(1) : text).replaceAll("<[^>]*>", "").trim();
    }

    /**
     * Album text from the search site: the name inside 《》 if it is so wrapped.
     */
    public static String getAlumnContent(String text) {
        Matcher m = SHUMINGHAO.matcher(text);
        // Unlike getKuohaoContent, no tags are removed; "《Blue》 Deluxe" gives "Blue".
        return (m.find() ? m.group(1) : text).trim();
    }

    /**
     * The audio URL from a playlist track's location, which must already be an http(s) URL; else
     * "", the mark of a failed lookup.
     */
    public static String getMp3Url(String location) {
        String url = location.trim();
        return url.startsWith("http") ? url : "";
    }

    /**
     * The text with every occurrence of the keys (joined by "|", case ignored) in the colour.
     */
    public static CharSequence getSpanText(String keys, String text, int color) {
        SpannableString span = new SpannableString(text);
        StringBuilder regex = new StringBuilder();
        for (String key : keys.split("\\|")) {
            // Empty pieces, as in "a||b" or a trailing "|", are skipped so the pattern never gets
            // an empty alternative, which would match at every position.
            if (key.isEmpty()) continue;
            if (regex.length() > 0) regex.append('|');
            // Quoting makes characters such as . or ( match literally.
            regex.append(Pattern.quote(key));
        }
        // With no usable key the text comes back uncoloured.
        if (regex.length() == 0) return span;
        // CASE_INSENSITIVE without UNICODE_CASE folds only ASCII letters. Alternatives are tried
        // in list order, so the keys "ab|abc" colour just "ab" in "abc".
        Matcher m = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(text);
        while (m.find()) {
            // Each match gets its own span object, since one span instance can mark only one
            // range.
            span.setSpan(new ForegroundColorSpan(color), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }
}

/*
 * Builder: the source URI is fixed at construction, output and withWidth fill the intent extras,
 * and start launches the crop screen for a result.
 */
package com.solnevia.android.widget.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Starts {@link CropImageActivity}, which writes a square of the source, scaled to the given width,
 * to the output. The result comes back under request code 6709.
 */
public class Crop {

    /**
     * Package-private key shared with CropImageActivity, which reads it with a default of 0.
     */
    static final String EXTRA_WIDTH = "width";
    /**
     * Callers match this code in onActivityResult.
     */
    public static final int REQUEST_CROP = 6709;

    private final Uri mSource;
    private Uri mOutput;
    private int mWidth;

    public Crop(Uri source) {
        mSource = source;
    }

    public Crop output(Uri output) {
        mOutput = output;
        return this;
    }

    public Crop withWidth(int width) {
        mWidth = width;
        return this;
    }

    public void start(Activity activity) {
        Intent intent = new Intent(activity, CropImageActivity.class);
        intent.setData(mSource);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutput);
        intent.putExtra(EXTRA_WIDTH, mWidth);
        activity.startActivityForResult(intent, REQUEST_CROP);
    }
}

/*
 * Runs the whole job in onCreate. decode reads the source twice, once for its size and once
 * sampled down; then the centred square is cut, scaled and compressed to the output path. Both
 * URIs are opened through getPath as plain files.
 */
package com.solnevia.android.widget.cropimage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Has no screen: it cuts the largest centred square out of the source file, scales it to the
 * requested width, writes it as JPEG to the output file and finishes with RESULT_OK, or
 * RESULT_CANCELED when the source cannot be read or the output written.
 */
public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        int width = getIntent().getIntExtra(Crop.EXTRA_WIDTH, 0);
        try {
            Bitmap source = decode(getIntent().getData(), width);
            // With a 4000 x 3000 source and width 300, decode samples by 8 to 500 x 375; the
            // square is 375 wide, starts at x = (500 - 375) / 2 = 62, and is then scaled to 300.
            int side = Math.min(source.getWidth(), source.getHeight());
            Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2,
                    (source.getHeight() - side) / 2, side, side);
            square = Bitmap.createScaledBitmap(square, width, width, true);
            // The stream closes before the result is set, so the file is complete when the caller
            // sees RESULT_OK.
            try (FileOutputStream out = new FileOutputStream(output.getPath())) {
                square.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK);
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Decodes at the largest power-of-two reduction that still leaves the square at least width wide.
     */
    private Bitmap decode(Uri uri, int width) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        read(uri, options);
        int side = Math.min(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles while the halved side still reaches width: a side of 3000 gives 1500, 750, 375,
        // then 187 is too small and the sample size stops at 8.
        while (side / (options.inSampleSize * 2) >= width) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = read(uri, options);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + uri);
        }
        return bitmap;
    }

    private Bitmap read(Uri uri, BitmapFactory.Options options) throws IOException {
        // A fresh stream each time, since the bounds pass has already read through the first one.
        try (FileInputStream in = new FileInputStream(uri.getPath())) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}

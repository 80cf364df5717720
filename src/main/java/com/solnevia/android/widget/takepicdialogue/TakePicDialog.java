/*
 * Builds a dialog without a title that holds two text rows in a vertical layout. Each row
 * dismisses the dialog, then asks the Activity to start another activity for a result. The first
 * row opens the media store's image picker. The second creates imageDir, posts the absolute path
 * of fileName.jpg to the handler, and starts the camera so that it writes to that file. The
 * Activity tells the two results apart in onActivityResult by galleryCode and cameraCode.
 */
package com.solnevia.android.widget.takepicdialogue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnevia.android.util.LocalDisplay;

import java.io.File;

/**
 * Offers a photo from the gallery (ACTION_PICK, result under galleryCode) or a new one from the
 * camera (ACTION_IMAGE_CAPTURE into imageDir/fileName.jpg, result under cameraCode). Before the
 * camera starts, the photo's path goes to the handler as what 1 with obj = the path.
 */
public class TakePicDialog extends Dialog {

    /**
     * The what value of the message whose obj is the photo's absolute path.
     */
    public static final int MSG_PHOTO_PATH = 1;

    public TakePicDialog(final Activity activity, final Handler handler, boolean cancelOnTouchOutside,
            final int galleryCode, final int cameraCode, final String imageDir, final String fileName) {
        super(activity);
        // Must come before setContentView, since a window feature cannot be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(cancelOnTouchOutside);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(item(getContext(), "从相册选择", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                activity.startActivityForResult(new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI), galleryCode);
            }
        }));
        root.addView(item(getContext(), "拍照", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                File dir = new File(imageDir);
                // mkdirs also creates missing parent folders and does nothing when the folder
                // already exists.
                dir.mkdirs();
                File photo = new File(dir, fileName + ".jpg");
                // Posted to the handler's looper before the camera starts, so the path is already
                // queued by the time the result arrives.
                handler.obtainMessage(MSG_PHOTO_PATH, photo.getAbsolutePath()).sendToTarget();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
                activity.startActivityForResult(intent, cameraCode);
            }
        }));
        setContentView(root);
    }

    /**
     * True only when external storage is mounted read-write; a read-only mount gives false. The
     * dialog itself never calls this.
     */
    public static boolean isSdcardExisting() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static TextView item(Context context, String text, View.OnClickListener listener) {
        TextView item = new TextView(context);
        // Sixteen dp of padding is converted to pixels; setTextSize(16) is taken in sp.
        int padding = LocalDisplay.dp2px(16);
        item.setPadding(padding, padding, padding, padding);
        item.setTextSize(16);
        item.setText(text);
        item.setOnClickListener(listener);
        return item;
    }
}

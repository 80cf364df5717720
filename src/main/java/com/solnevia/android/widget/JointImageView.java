/*
 * Draws up to 12 bitmaps as a grid of square cells, four per row, in place of the normal ImageView
 * content. setBitmaps derives the cell size from the measured width and builds the cell
 * rectangles, and onDraw then scales each bitmap into its cell. With no bitmaps set, the view
 * draws like a plain ImageView.
 */
package com.solnevia.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class JointImageView extends ImageView {
    private List<Bitmap> bitmaps;
    private List<Rect> rectList;
    private int width;
    private static int pictureInRow = 4;
    private Paint mPaint;

    public JointImageView(Context context) {
        super(context);
    }

    public JointImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void setBitmaps(List<Bitmap> bitmaps) {
        this.bitmaps = bitmaps;
        // Must be called after measure; before that the measured width is 0, and every cell is
        // empty.
        this.width = getMeasuredWidth() / pictureInRow;
        createRect();
        postInvalidate();
    }

    private void createRect() {
        rectList = new ArrayList<Rect>(12);
        for (int i = 0; i < 12; i++) {
            // Cell i sits at column i % 4 and row i / 4; with a 400 px width the cells are 100 px,
            // so i = 5 gives Rect(100, 100, 200, 200).
            Rect rect = new Rect((i % pictureInRow) * width, (i / pictureInRow) * width, (i % pictureInRow + 1) * width, (i / pictureInRow + 1) * width);
            rectList.add(rect);
        }
    }

    protected void onDraw(Canvas canvas) {
       if(bitmaps == null){
           super.onDraw(canvas);
       }else{
           for (int i = 0; i < bitmaps.size(); i++) {
               // A null entry leaves its cell blank.
               if(bitmaps.get(i)!=null){
                   canvas.drawBitmap(bitmaps.get(i),null,rectList.get(i),mPaint);
               }
           }
       }
    }

}

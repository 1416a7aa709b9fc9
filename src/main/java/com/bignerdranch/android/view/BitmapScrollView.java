/*
 * Draws a bitmap scaled and shifted so that the top-left corner of a content window, given in
 * bitmap pixels, lands at the view's origin. setBitmap records the bitmap and its natural size,
 * setContentWindow stores the window and scale, and onDraw turns both into a destination
 * rectangle. Nothing is drawn until both a bitmap and a window have been set. Only the window's
 * left and top are used; its right and bottom do not affect drawing.
 */
package com.bignerdranch.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

public class BitmapScrollView extends View implements Scrollable {

    private static final String TAG = "BNRBitmapScrollView";


    Bitmap bitmap;

    Rect naturalSize = new Rect();
    Rect contentWindow;
    Rect destDrawRect = new Rect();
    float scale;

    Paint paint = new Paint();

    public BitmapScrollView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public BitmapScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BitmapScrollView(Context context) {
        this(context, null, 0);
    }

    /**
     * The bitmap must be non-null because its width and height are read at once; until this runs,
     * getContentSize returns an empty rectangle.
     */
    public void setBitmap(Bitmap b) {
        bitmap = b;
        naturalSize = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public void setBitmapDrawable(BitmapDrawable bd) {
        setBitmap(bd.getBitmap());
    }

    public Rect getContentSize() {
        return naturalSize;
    }

    /**
     * The rectangle is kept by reference rather than copied, and it takes effect on the next
     * onDraw.
     */
    public void setContentWindow(Rect bounds, float scale) {
        contentWindow = bounds;
        this.scale = scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null && contentWindow != null) {
            destDrawRect.set(naturalSize);
            // Each edge is the bitmap edge times scale, shifted left or up by the scaled window
            // origin; for a 200x100 bitmap, window left 50 and scale 2, left = -100 and right =
            // 300, so bitmap x 50 lands at view x 0.
            destDrawRect.left = -(int) (contentWindow.left*scale) + (int) (destDrawRect.left*scale);
            destDrawRect.top = -(int) (contentWindow.top*scale) + (int) (destDrawRect.top*scale);
            destDrawRect.right = -(int) (contentWindow.left*scale) + (int) (destDrawRect.right*scale);
            destDrawRect.bottom = -(int) (contentWindow.top*scale) + (int) (destDrawRect.bottom*scale);
            canvas.drawBitmap(bitmap, naturalSize, destDrawRect, paint);
        }
    }

    @Override
    public void onScaleBegin() {

    }

    @Override
    public void onScaleEnd() {

    }
}

package com.melvivik.android.etext.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * The arrow that joins a popup to the point it belongs to. Direction: 1 points left (popup to the
 * right), 2 points right (popup to the left), 3 points up (popup below), 4 points down (popup above).
 */
public class PopupIndicatorTriangle extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int direction = 3;

    public PopupIndicatorTriangle(Context context) {
        super(context);
        paint.setColor(Color.DKGRAY);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setDirection(int direction) {
        this.direction = direction;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        path.reset();
        switch (direction) {
            case 1:
                path.moveTo(0, h / 2);
                path.lineTo(w, 0);
                path.lineTo(w, h);
                break;
            case 2:
                path.moveTo(w, h / 2);
                path.lineTo(0, 0);
                path.lineTo(0, h);
                break;
            case 4:
                path.moveTo(w / 2, h);
                path.lineTo(0, 0);
                path.lineTo(w, 0);
                break;
            default:
                path.moveTo(w / 2, 0);
                path.lineTo(0, h);
                path.lineTo(w, h);
                break;
        }
        path.close();
        canvas.drawPath(path, paint);
    }
}

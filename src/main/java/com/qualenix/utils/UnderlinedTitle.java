/*
 * TextView that draws an underline beneath each line of text before drawing the text; the
 * underline stays off until setUnderlineColor gives a non-zero colour.
 */
package com.qualenix.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

public class UnderlinedTitle extends TextView {
    private float underlineWidth;
    private int underlineColor;
    private Paint paint;
    private Rect bounds;

    public UnderlinedTitle(Context context) {
        this(context, null);
    }
    public UnderlinedTitle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public UnderlinedTitle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }
    private void init(Context context, AttributeSet attrs, int defstyle)
    {
        underlineWidth = AppContextHolder.dpToPx(2);
        // Colour 0 means no underline; it is also fully transparent black, so setUnderlineColor(0)
        // turns the underline off.
        underlineColor = 0;
        bounds = new Rect();
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(underlineColor);
        paint.setStrokeWidth(underlineWidth);
    }
    @Override
    protected void onDraw(Canvas canvas) {

        if (underlineColor != 0) {

            int count = getLineCount();

            Layout layout = getLayout();

            for (int i = 0; i < count; i++) {

                int baseline = getLineBounds(i, bounds);


                // left is the x of the line's first character and right - left that character's
                // width; end adds this width to the x of the last character. With left 10, second
                // character at 22 and last at 100, end is 100 + 12 = 112.
                float left = layout.getPrimaryHorizontal(layout.getLineStart(i));
                float right = left + (layout.getPrimaryHorizontal(layout.getLineStart(i)+1) - left);
                float end = layout.getPrimaryHorizontal(layout.getLineEnd(i)-1) + (right-left);

                // The stroke sits one underline width (2 dp) below the baseline that getLineBounds
                // returned.
                canvas.drawLine(left,
                        baseline + underlineWidth ,
                        end,
                        baseline + underlineWidth ,
                        paint);
            }

        }

        super.onDraw(canvas);
    }

    public void setUnderlineColor(int color) {
        underlineColor = color;
        paint.setColor(color);
        invalidate();
    }

}

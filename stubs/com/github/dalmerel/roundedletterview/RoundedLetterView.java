// Stand-in for the RoundedLetterView library view (not served by any registry reached here):
// a filled circle with a letter on it.
package com.github.dalmerel.roundedletterview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * This stub reads only the two colour attributes; the letter starts as "A" and is drawn at the
 * radius's size, centred in the circle.
 */
public class RoundedLetterView extends View {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String titleText = "A";

    public RoundedLetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedLetterView);
        circlePaint.setColor(a.getColor(R.styleable.RoundedLetterView_rlv_backgroundColorValue, Color.rgb(0x30, 0x3F, 0x9F)));
        textPaint.setColor(a.getColor(R.styleable.RoundedLetterView_rlv_titleColor, Color.WHITE));
        textPaint.setTextAlign(Paint.Align.CENTER);
        a.recycle();
    }

    public void setTitleText(String title) {
        titleText = title;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, radius, circlePaint);
        textPaint.setTextSize(radius);
        canvas.drawText(titleText, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}

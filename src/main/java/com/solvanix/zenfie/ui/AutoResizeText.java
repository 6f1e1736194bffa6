/*
 * Fits text into a TextView by trying sizes downward, one pixel at a time. Text changes, size
 * changes and setMaxTextSize all call resizeText. resizeText measures each candidate size with a
 * StaticLayout on a copy of the view's paint. It applies the first size whose wrapped text fits
 * both the inner height and the max line count.
 */
package com.solvanix.zenfie.ui;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text until it fits the view's size, starting from its maximum
 * text size (by default the size it was created with) and never going under a minimum.
 */
public class AutoResizeText extends TextView {

    private static final float MIN_TEXT_SIZE_SP = 8;

    private float maxTextSize;
    private final float minTextSize;

    public AutoResizeText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // getTextSize reports pixels, so the starting maximum is the XML or theme size already
        // converted for the screen.
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Sets the largest text size in pixels, and fits the text again from that size.
     */
    public void setMaxTextSize(float maxTextSize) {
        this.maxTextSize = maxTextSize;
        resizeText(getWidth(), getHeight());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        resizeText(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            resizeText(w, h);
        }
    }

    private void resizeText(int width, int height) {
        CharSequence text = getText();
        // Compound padding also covers any compound drawables, so the text is fitted only into the
        // box left inside them.
        int availableWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int availableHeight = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // Nothing to fit before the first layout (the constructor sets the text before the fields
        // are ready) or without text.
        if (maxTextSize <= 0 || text == null || text.length() == 0 || availableWidth <= 0 || availableHeight <= 0) {
            return;
        }
        // Sizes are tried on a copy so that measuring never changes the paint the view draws with.
        TextPaint paint = new TextPaint(getPaint());
        // If the maximum is at or under the minimum, the loop never runs and the maximum is used
        // without measuring.
        float size = maxTextSize;
        // Example: max 40px and min 16px. If 30px is the first size that fits, the loop stops at
        // 30. If nothing fits, Math.max clamps the last step to exactly 16, and that size is
        // applied even though the text still overflows.
        while (size > minTextSize && !fits(text, paint, size, availableWidth, availableHeight)) {
            size = Math.max(minTextSize, size - 1);
        }
        // An unchanged size is not set again, which avoids an extra text-size change and relayout.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true);
        // Both tests must pass: the height bounds the wrapped lines in pixels, and getMaxLines
        // bounds how many there are.
        return layout.getHeight() <= height && layout.getLineCount() <= getMaxLines();
    }
}

/*
 * Lays out and draws a horizontal row of bars from a list of BarModel, and handles touch on it.
 * onDraw first scans every model for the largest value, the deepest legend and whether any icon
 * exists. It then sizes one shared vertical area from those and draws each bar, icon and legend at
 * a fixed slot position. The row can be wider than the view: onTouchEvent turns horizontal drags
 * into scrollTo calls clamped by maxScroll, reports edge changes to the GestureListener, and turns
 * taps into bar indices. Adding bars arms a one-shot load callback that fires after the next
 * drawing.
 */
package org.eazegraph.lib.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.eazegraph.lib.communication.GestureListener;
import org.eazegraph.lib.communication.IOnBarClickedListener;
import org.eazegraph.lib.communication.OnGraphLoadAnimationListener;
import org.eazegraph.lib.models.BarModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Bar chart that draws one bar per BarModel, left to right, with its icon above it and its
 * (possibly multi-line) legend below it when the model shows its label. Bar width and margin are
 * in pixels, the legend text size in sp. Wider than the view, it scrolls horizontally by dragging.
 */
public class BarChart extends View {

    /**
     * Scroll edges: at the start, in between, or at the end. reportEdge notifies only when the
     * position moves from one of these to another.
     */
    private static final int EDGE_BEGIN = 0;
    private static final int EDGE_MEDIUM = 1;
    private static final int EDGE_END = 2;

    /**
     * Bars in drawing order. A bar's index here is both its slot and the index passed to the click
     * listener.
     */
    private final List<BarModel> data = new ArrayList<>();
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint legendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused for every bar and icon in onDraw, so drawing allocates no rectangles.
     */
    private final RectF rect = new RectF();
    /**
     * Distance in pixels a finger must move before a touch becomes a drag instead of a tap.
     */
    private final int touchSlop;

    private float barWidth;
    private float barMargin;
    private boolean barRounded;
    private float barCornerRadius;

    private OnGraphLoadAnimationListener graphLoadListener;
    private IOnBarClickedListener barClickedListener;
    private GestureListener gestureListener;

    /** Set when bars were added; the next drawing of them tells the load listener. */
    private boolean loadPending;
    /**
     * Starts at the beginning to match the initial scroll of 0, so no callback fires before the
     * first move.
     */
    private int lastEdge = EDGE_BEGIN;
    /**
     * Finger position and scroll offset at ACTION_DOWN. Each move scrolls relative to these rather
     * than to the previous event, so rounding never accumulates.
     */
    private float downX;
    private int downScrollX;
    /**
     * True once the current gesture has passed the touch slop. The gesture then scrolls, and its
     * ACTION_UP is not a tap.
     */
    private boolean dragging;

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The defaults are in dp and converted to pixels: with density 2 a bar is 64 px wide and a
        // margin 24 px. The setters take pixels directly.
        float density = getResources().getDisplayMetrics().density;
        barWidth = 32 * density;
        barMargin = 12 * density;
        legendPaint.setColor(Color.DKGRAY);
        legendPaint.setTextAlign(Paint.Align.CENTER);
        setLegendTextSize(12);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public float getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
        invalidate();
    }

    public float getBarMargin() {
        return barMargin;
    }

    public void setBarMargin(float barMargin) {
        this.barMargin = barMargin;
        invalidate();
    }

    public void setLegendTextSize(float sizeSp) {
        legendPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp,
                getResources().getDisplayMetrics()));
        invalidate();
    }

    public void setLegendColor(int color) {
        legendPaint.setColor(color);
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        legendPaint.setTypeface(typeface);
        invalidate();
    }

    public void setBarRounded(boolean barRounded) {
        this.barRounded = barRounded;
        invalidate();
    }

    public void setBarCornerRaduis(float radius) {
        this.barCornerRadius = radius;
        invalidate();
    }

    public void setOnGraphLoadAnimationListener(OnGraphLoadAnimationListener listener) {
        this.graphLoadListener = listener;
    }

    public void setOnBarClickedListener(IOnBarClickedListener listener) {
        this.barClickedListener = listener;
    }

    public void setOnGestureListener(GestureListener listener) {
        this.gestureListener = listener;
    }

    /** The chart's own list: changes to its models show at the next drawing. */
    public List<BarModel> getData() {
        // Adding through this list neither arms the load callback nor invalidates; addBar and
        // addBarList do both.
        return data;
    }

    public void addBar(BarModel bar) {
        data.add(bar);
        // Arms the load callback for the next onDraw that has bars.
        loadPending = true;
        invalidate();
    }

    public void addBarList(List<BarModel> bars) {
        data.addAll(bars);
        loadPending = true;
        invalidate();
    }

    public void clearChart() {
        data.clear();
        // Also puts the scroll back at 0 and marks the beginning edge, without calling the
        // GestureListener.
        setScrollToBegin();
    }

    /** Redraws the chart after its models changed. */
    public void invalidateGlobal() {
        invalidate();
    }

    public void setScrollToEnd() {
        // Uses the current width. Before layout getWidth() is 0, so this scrolls to the full
        // content width, and onSizeChanged later clamps it.
        scrollTo(maxScroll(), 0);
        lastEdge = EDGE_END;
    }

    public void setScrollToBegin() {
        scrollTo(0, 0);
        lastEdge = EDGE_BEGIN;
    }

    private float contentWidth() {
        // One margin before the first bar, then a bar and a margin per bar: 3 bars of 32 px with
        // 12 px margins give 12 + 3 × 44 = 144 px.
        return barMargin + data.size() * (barWidth + barMargin);
    }

    private int maxScroll() {
        // How far the view can scroll: 144 px of content in a 100 px view gives 44. It is never
        // negative, so content narrower than the view cannot scroll.
        return Math.max(0, (int) Math.ceil(contentWidth()) - getWidth());
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // Lets the framework size horizontal scroll bars against the full row of bars.
        return (int) contentWidth();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the scroll in range when the view grows: a 44 px offset becomes 0 once the view is
        // at least 144 px wide.
        scrollTo(Math.min(getScrollX(), maxScroll()), 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no bars nothing is drawn, and an armed load callback stays pending until bars
        // exist.
        if (data.isEmpty()) {
            return;
        }
        float lineHeight = legendPaint.getFontSpacing();
        int maxLines = 1;
        float maxValue = 0;
        boolean hasIcon = false;
        for (BarModel bar : data) {
            // The limit -1 keeps trailing empty parts, so a label ending in a newline counts one
            // extra, empty line and reserves room for it.
            maxLines = Math.max(maxLines, bar.getLegendLabel().split("\n", -1).length);
            // maxValue starts at 0. If no value is positive it stays 0, and every bar gets zero
            // height.
            maxValue = Math.max(maxValue, bar.getValue());
            hasIcon |= bar.getIcon() != null;
        }
        // Icons fit in squares as wide as a bar. Room for them is kept above the tallest bar only
        // when at least one model has an icon.
        float iconSize = hasIcon ? barWidth : 0;
        // Bar baseline: the legend block below it takes maxLines lines plus half a line of gap.
        // With 2 lines of 16 px spacing in a 300 px view without padding, bottom = 300 − 40 = 260.
        float bottom = getHeight() - getPaddingBottom() - (maxLines + 0.5f) * lineHeight;
        // Height of the tallest bar. It is clamped at 0, so a view too short for legend and icons
        // draws flat bars rather than inverted ones.
        float area = Math.max(0, bottom - getPaddingTop() - iconSize);

        for (int i = 0; i < data.size(); i++) {
            BarModel bar = data.get(i);
            // Same slot formula as contentWidth and barTapped: with 32 px bars and 12 px margins,
            // bar 1 starts at 12 + 44 = 56 px.
            float left = barMargin + i * (barWidth + barMargin);
            // Heights are proportional to the largest value: with area 200 and maxValue 50, a
            // value of 25 gives barTop = bottom − 100.
            float barTop = bottom - (maxValue > 0 ? area * bar.getValue() / maxValue : 0);
            // Only positive values draw a rectangle; the icon and legend are still placed for the
            // other values.
            if (bar.getValue() > 0) {
                barPaint.setColor(bar.getColor());
                rect.set(left, barTop, left + barWidth, bottom);
                if (barRounded) {
                    canvas.drawRoundRect(rect, barCornerRadius, barCornerRadius, barPaint);
                } else {
                    canvas.drawRect(rect, barPaint);
                }
            }
            Bitmap icon = bar.getIcon();
            if (icon != null) {
                // Fits the icon into the iconSize square, keeping its aspect ratio. A 64×32 icon
                // with iconSize 32 gets scale 0.5 and is drawn 32×16, centred over the bar with
                // its bottom on the bar top.
                float scale = Math.min(iconSize / icon.getWidth(), iconSize / icon.getHeight());
                float w = icon.getWidth() * scale;
                float h = icon.getHeight() * scale;
                rect.set(left + (barWidth - w) / 2, barTop - h, left + (barWidth + w) / 2, barTop);
                canvas.drawBitmap(icon, null, rect, iconPaint);
            }
            if (bar.isShowLabel()) {
                drawLegend(canvas, bar.getLegendLabel(), left + barWidth / 2, bottom, lineHeight);
            }
        }

        // Fires once per armed load, and only after a drawing that has bars. The flag is cleared
        // even with no listener, so a listener set later misses that load.
        if (loadPending) {
            loadPending = false;
            if (graphLoadListener != null) {
                // Posted so the listener runs after this drawing finishes, not inside onDraw.
                post(new Runnable() {
                    @Override
                    public void run() {
                        graphLoadListener.onGraphLoaded();
                    }
                });
            }
        }
    }

    /** Draws the legend lines centred under the bar, kept inside the visible part of the view. */
    private void drawLegend(Canvas canvas, String label, float centerX, float top, float lineHeight) {
        // The legend starts half a line below the bar baseline. Subtracting the negative ascent
        // moves from the top of the line to its baseline.
        float baseline = top + lineHeight / 2 - legendPaint.ascent();
        for (String line : label.split("\n", -1)) {
            float half = legendPaint.measureText(line) / 2;
            // The canvas is scrolled, so the visible part spans scrollX to scrollX + width. Each
            // line's centre is clamped to keep the text inside that span; a line wider than the
            // view is held at the left edge.
            float x = Math.max(getScrollX() + half, Math.min(getScrollX() + getWidth() - half, centerX));
            canvas.drawText(line, x, baseline, legendPaint);
            baseline += lineHeight;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downScrollX = getScrollX();
                dragging = false;
                // Claims the gesture, so the later move and up events reach this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                // A drag starts only past the touch slop and only when the content is wider than
                // the view. Otherwise the gesture can still end as a tap.
                if (!dragging && Math.abs(dx) > touchSlop && maxScroll() > 0) {
                    dragging = true;
                    // Stops an enclosing scrolling parent from taking over the gesture once this
                    // chart scrolls.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    // Moves the content opposite to the finger, from where the gesture began:
                    // downScrollX 20 and dx −30 give 50, which is then clamped to maxScroll.
                    scrollTo(Math.max(0, Math.min(maxScroll(), (int) (downScrollX - dx))), 0);
                    reportEdge();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    // Adding the scroll converts view x into content x, so taps hit the same slots
                    // that onDraw uses.
                    barTapped(event.getX() + getScrollX());
                    // Lets the view's ordinary click handling and accessibility see the tap too.
                    performClick();
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture neither scrolls further nor counts as a tap.
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Each bar owns the slot from half a margin before it to half a margin after it. */
    private void barTapped(float x) {
        // Shifting by half a margin makes each slot barWidth + barMargin wide and centred on its
        // bar. With 32 px bars and 12 px margins, x = 50 gives floor(44/44) = 1, and x = 5 gives
        // −1, which is ignored.
        int index = (int) Math.floor((x - barMargin / 2) / (barWidth + barMargin));
        if (index >= 0 && index < data.size() && barClickedListener != null) {
            barClickedListener.onBarClicked(index);
        }
    }

    private void reportEdge() {
        // Both ends are tested before the middle, so when maxScroll is 0 the position counts as
        // the beginning.
        int edge = getScrollX() <= 0 ? EDGE_BEGIN : getScrollX() >= maxScroll() ? EDGE_END : EDGE_MEDIUM;
        if (edge == lastEdge) {
            return;
        }
        // Recorded before the null check, so an edge passed while there is no listener is never
        // reported later.
        lastEdge = edge;
        if (gestureListener == null) {
            return;
        }
        if (edge == EDGE_BEGIN) {
            gestureListener.onScrollToBegin();
        } else if (edge == EDGE_END) {
            gestureListener.onScrollToEnd();
        } else {
            gestureListener.onScrollToMedium();
        }
    }
}

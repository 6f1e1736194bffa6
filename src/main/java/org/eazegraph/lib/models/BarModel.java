/*
 * Holds one bar's fixed value, colour and optional icon. The chart scales bar heights by the
 * value, fills with the colour, and draws the icon above the bar when it is not null.
 */
package org.eazegraph.lib.models;

import android.graphics.Bitmap;

/**
 * One bar of a BarChart: its value, colour and optional icon drawn above it.
 */
public class BarModel extends BaseModel {

    private final float value;
    private final int color;
    private final Bitmap icon;

    public BarModel(String legendLabel, float value, int color, Bitmap icon) {
        super(legendLabel);
        this.value = value;
        this.color = color;
        this.icon = icon;
    }

    public float getValue() {
        return value;
    }

    public int getColor() {
        return color;
    }

    public Bitmap getIcon() {
        return icon;
    }
}

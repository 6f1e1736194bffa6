/*
 * Keeps the legend label that every chart model shares, fixed at construction. It also keeps a
 * changeable flag, true by default, that tells a chart whether to draw that label.
 */
package org.eazegraph.lib.models;

/**
 * Base of the chart models: a legend label and whether the chart shows it.
 */
public abstract class BaseModel {

    private final String legendLabel;
    private boolean showLabel = true;

    protected BaseModel(String legendLabel) {
        this.legendLabel = legendLabel;
    }

    public String getLegendLabel() {
        return legendLabel;
    }

    public boolean isShowLabel() {
        return showLabel;
    }

    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }
}

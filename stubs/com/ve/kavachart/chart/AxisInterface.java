// Stand-in for KavaChart's AxisInterface (commercial, not served by Maven Central): what a chart and
// its callers ask of an axis. Written from the callers.
package com.ve.kavachart.chart;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.text.Format;

public interface AxisInterface {

    void draw(Graphics g);

    /** Sets the range from the data when the axis scales itself. */
    void scale();

    void setDatasets(Dataset[] datasets);

    boolean getAutoScale();

    void setAutoScale(boolean autoScale);

    double getAxisStart();

    void setAxisStart(double start);

    double getAxisEnd();

    void setAxisEnd(double end);

    void setBarScaling(boolean barScaling);

    int getSide();

    void setSide(int side);

    void setGridVis(boolean visible);

    Gc getGridGc();

    void setLabelVis(boolean visible);

    /** Fraction digits of the value labels. */
    void setLabelPrecision(int digits);

    /** Number of intervals between major tick marks. */
    void setNumMajTicks(int count);

    /** Number of intervals between value labels. */
    void setNumLabels(int count);

    /** Number of intervals between grid lines. */
    void setNumGrids(int count);

    void setLabelFont(Font font);

    void setLabelFormat(Format format);

    Color getLabelColor();

    String getTitleString();

    void setTitleString(String title);

    void setTitleRotated(boolean rotated);
}

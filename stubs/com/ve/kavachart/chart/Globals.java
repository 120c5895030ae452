// Stand-in for KavaChart's Globals (commercial, not served by Maven Central): what the parts of one
// chart share: its size in pixels, its locale, its default dataset colours and, when used, its
// display list.
package com.ve.kavachart.chart;

import java.awt.Color;
import java.io.Serializable;
import java.util.Locale;

public class Globals implements Serializable {

    private static final Color[] PALETTE = {new Color(0x1f77b4), new Color(0xff7f0e), new Color(0x2ca02c),
            new Color(0xd62728), new Color(0x9467bd), new Color(0x8c564b), new Color(0xe377c2), new Color(0x7f7f7f),
            new Color(0xbcbd22), new Color(0x17becf)};

    private int maxX = 400;
    private int maxY = 200;
    private final Locale locale;
    private DisplayList displayList;

    public Globals() {
        this(Locale.getDefault());
    }

    Globals(Locale locale) {
        this.locale = locale == null ? Locale.getDefault() : locale;
    }

    /** Width of the chart in pixels. */
    public int getMaxX() {
        return maxX;
    }

    /** Height of the chart in pixels; chart coordinates count y up from the bottom edge. */
    public int getMaxY() {
        return maxY;
    }

    void setSize(int width, int height) {
        maxX = width;
        maxY = height;
    }

    Locale getLocale() {
        return locale;
    }

    DisplayList getDisplayList() {
        return displayList;
    }

    void setDisplayList(DisplayList displayList) {
        this.displayList = displayList;
    }

    static Color defaultColor(int index) {
        return PALETTE[Math.floorMod(index, PALETTE.length)];
    }
}

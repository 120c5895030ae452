// Stand-in for KavaChart's DateAxis (commercial, not served by Maven Central): an axis of times, scaled
// to the exact data range and labelled with a date format. Scaling type 1 (the default) reads the
// values as milliseconds, 0 as seconds.
package com.ve.kavachart.chart;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateAxis extends Axis {

    private int scalingType = 1;
    private String name;

    public DateAxis() {
        setSide(BOTTOM);
        xValues = true;
    }

    /** A date axis with this title. */
    public DateAxis(String name) {
        this();
        this.name = name;
        setTitleString(name);
    }

    public void setScalingType(int type) {
        scalingType = type;
    }

    @Override
    protected void applyAutoRange(double min, double max) {
        setAxisStart(min);
        setAxisEnd(max == min ? min + (scalingType == 1 ? 60000 : 60) : max);
    }

    @Override
    protected String formatLabel(double value) {
        Format format = getLabelFormat() != null ? getLabelFormat() : new SimpleDateFormat("HH:mm");
        long millis = (long) (scalingType == 1 ? value : value * 1000);
        return format.format(new Date(millis));
    }

    @Override
    public String toString() {
        return name == null ? super.toString() : name;
    }
}

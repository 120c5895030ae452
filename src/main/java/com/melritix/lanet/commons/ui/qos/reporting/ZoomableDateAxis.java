package com.melritix.lanet.commons.ui.qos.reporting;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.jfree.chart.axis.DateAxis;
import org.jfree.data.Range;

/**
 * A DateAxis that ignores empty or inverted ranges and switches its date format
 * to include seconds when the visible range is short.
 */
public class ZoomableDateAxis extends DateAxis {
    /**
     * Ranges shorter than 300,000 ms (5 minutes) show seconds.
     */
    private static final long SECOND_THRESHOLD = 300 * 1000L; //5min threshold

    boolean dashboardDateFormat = false;

    public ZoomableDateAxis(String string) {
        super(string);
    }

    public ZoomableDateAxis() {

    }

    /**
     * @param dashboardDateFormat
     *            By default is false which shows the date in "MMM dd, hh:mm a" format. If true, the date will show in
     *            the "hh:mm a" format.
     */
    public ZoomableDateAxis(boolean dashboardDateFormat) {
        this.dashboardDateFormat = dashboardDateFormat;
    }

    @Override
    public void setRange(Range sRange) {
        // Empty or inverted ranges are dropped, so the axis keeps its previous range and format.
        if (sRange.getLowerBound() >= sRange.getUpperBound()) {
            return;
        }
        double rangeDifference = sRange.getUpperBound() - sRange.getLowerBound();
        if (rangeDifference < SECOND_THRESHOLD) {// milliseconds
            // A new formatter is built on each call, using the default locale and time zone.
            DateFormat chartFormatter = dashboardDateFormat ? new SimpleDateFormat("hh:mm:ss a") : new SimpleDateFormat(
                    "MMM dd, hh:mm:ss a");
            this.setDateFormatOverride(chartFormatter);
        } else {
            DateFormat chartFormatter = dashboardDateFormat ? new SimpleDateFormat("hh:mm a") : new SimpleDateFormat(
                    "MMM dd, hh:mm a");
            this.setDateFormatOverride(chartFormatter);
        }
        super.setRange(sRange.getLength() == 0 ? new Range(sRange.getLowerBound(), sRange.getLowerBound() + 1e-10)
                : sRange);
    }

}

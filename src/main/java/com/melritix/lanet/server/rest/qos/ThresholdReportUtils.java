package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.text.TimeIntervalFormat;

public class ThresholdReportUtils {
    private static final TimeIntervalFormat TIME_INTERVAL_FORMAT = new TimeIntervalFormat();

    /**
     * Get duration rounded to minutes, formatted as a time interval.
     *
     * @param durationMillis duration in milliseconds.
     * @return Duration as string.
     */
    public static String getDurationRoundedMinutesString(long durationMillis) {
        // Rounding is delegated to InterfaceUtilizationThresholdReport, so this string uses the
        // same minute rounding as that report.
        return TIME_INTERVAL_FORMAT.format(InterfaceUtilizationThresholdReport.roundDurationMillisToMinutes(durationMillis));
    }
}

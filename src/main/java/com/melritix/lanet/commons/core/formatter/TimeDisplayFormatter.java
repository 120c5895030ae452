/*
 * Turns time and duration field values from flow records into display text, choosing a rule by the
 * value's runtime type. The branches are tested from top to bottom and the first match wins.
 * Timestamps go through the NFResources date and time formatters. Durations are scaled to whole
 * seconds, two-decimal milliseconds or microseconds depending on their size. A null or
 * unrecognized value yields "-", as does a missing timestamp payload, and the two field types that
 * report themselves invalid yield "N/A".
 */
package com.melritix.lanet.commons.core.formatter;

import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.AbstractFlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFAvcTimeAvgExtractor;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDateTime;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultIntegerValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMicrosecondValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPfrv3DelayAvg;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPfrv3DelayPeak;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPfrv3JitterAvg;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPfrv3JitterPeak;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFSecondValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFSwitchedTime;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFTime;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFTimeSeconds;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;

import java.util.Date;
import java.util.Locale;

public class TimeDisplayFormatter implements DisplayFormatter{

    @Override
    public String getDisplayString(Object value, Locale locale) {
        // FFTime and FFDateTime share one path: a Long payload goes to the export date-time
        // formatter, and anything else, including null, shows "-".
        if (value != null && (value instanceof FFTime || value instanceof FFDateTime)) {
            FlexFlowFieldValue<?, ?> ffValue = (FlexFlowFieldValue<?, ?>) value;
            Object objectValue = ffValue.getObjectValue();
            if (objectValue != null && objectValue instanceof Long) {
                Long time = (Long) objectValue;
                return NFResources.getExportFormattedDateTime(time);
            }
            else {
                return "-";
            }
        }
        else if (value != null && value instanceof FFSwitchedTime) {
            FlexFlowFieldValue<?, ?> ffValue = (FlexFlowFieldValue<?, ?>) value;
            Object objectValue = ffValue.getObjectValue();
            if (objectValue != null && objectValue instanceof Long) {
                Long time = (Long) objectValue;
                return NFResources.getFormattedTimeForSwitchTime(time);
            }
            else {
                return "-";
            }
        }
        else if (value != null && value instanceof FFTimeSeconds) {
            Date date = ((FFTimeSeconds) value).getObjectValue();
            if (date != null) {
                return NFResources.getFormattedTime(date);
            } else {
                return "-";
            }
        }
        else if (value != null && value instanceof FFDefaultIntegerValue) {
            FFDefaultIntegerValue ffDefaultInteger = (FFDefaultIntegerValue) value;
            float milliseconds = ffDefaultInteger.getObjectValue().floatValue();
            // The lowest displayed unit is milliseconds.
            float seconds = milliseconds / 1000.0f;
            if (seconds >= 1f) {
                return  Math.round(seconds) + " s";
            }
            return String.format("%.2f", milliseconds) + " ms";
        }
        else if (value != null && value instanceof FFAvcTimeAvgExtractor) {
            // Invalid entries show "N/A". Otherwise intValue truncates the double milliseconds
            // toward zero, so 12.9 shows "12 ms", and there is no scaling to seconds.
            FFAvcTimeAvgExtractor ffDefaultInteger = (FFAvcTimeAvgExtractor) value;
            if (ffDefaultInteger.isInvalid()) {
                return "N/A";
            }
            else {
                Double milliseconds = ffDefaultInteger.getObjectValue();
                return String.valueOf(milliseconds.intValue()) + " ms";
            }
        }
        else if (value != null && value instanceof FFMedianetLongValue) {
            FFMedianetLongValue ffMedianetLong = (FFMedianetLongValue) value;
            if (ffMedianetLong.isInvalid()) {
                return "N/A";
            }
            else {
                // Applies the same seconds-or-milliseconds rule as the integer branch to a long
                // millisecond count; 1499 rounds to "1 s".
                Long milliseconds = ffMedianetLong.getObjectValue();
                // The lowest displayed unit is milliseconds.
                float seconds = milliseconds / 1000.0f;
                if (seconds >= 1f) {
                    return  Math.round(seconds) + " s";
                }
                return String.format("%.2f", milliseconds.floatValue()) + " ms";
            }
        }
        else if (value != null && value instanceof FFMicrosecondValue) {
            // The integer is read as microseconds and divided by 1000 twice. 2500000 gives "3 s"
            // after rounding 2.5, and 2500 gives "2.50 ms". A value of 800 stays below one
            // millisecond and prints as "800" followed by the micro sign.
            FFMicrosecondValue ffMicrosecondValue = (FFMicrosecondValue) value;
            Integer microseconds = ffMicrosecondValue.getObjectValue();
            float milliseconds = microseconds / 1000.0f;
            float seconds = milliseconds / 1000.0f;
            if (seconds >= 1f) {
                return  Math.round(seconds) + " s";
            }
            else if (milliseconds >= 1f) {
                return String.format("%.2f", milliseconds) + " ms";
            }
            else {
                return microseconds + " \u00B5s";
            }
        }
        else if (value != null && value instanceof FFSecondValue) {
            FFSecondValue ffSecondValue = (FFSecondValue) value;
            Integer seconds = ffSecondValue.getObjectValue();
            // Whole seconds are shown as they are, with no scaling into minutes or larger units.
            return  seconds.toString() + " s";
        }
        else if (value != null && (value instanceof FFPfrv3JitterAvg || value instanceof FFPfrv3JitterPeak)) {
            // Jitter values are scaled like the microsecond branch. The count is a float, though,
            // so the sub-millisecond case prints with a decimal: 800 gives "800.0" plus the micro
            // sign.
            AbstractFlexFlowFieldValue<Long, Long> ffValue = (AbstractFlexFlowFieldValue<Long, Long>) value;
            float microseconds = ffValue.getObjectValue().floatValue();
            float milliseconds = microseconds / 1000.0f;
            float seconds = milliseconds / 1000.0f;
            if (seconds >= 1f) {
                return  Math.round(seconds) + " s";
            }
            else if (milliseconds >= 1f) {
                return String.format("%.2f", milliseconds) + " ms";
            }
            else {
                return microseconds + " \u00B5s";
            }
        }
        else if (value != null && (value instanceof FFPfrv3DelayAvg || value instanceof FFPfrv3DelayPeak)) {
            // Delay values are taken as milliseconds and follow the same rule as the integer
            // millisecond branch.
            AbstractFlexFlowFieldValue<Long, Long> ffValue = (AbstractFlexFlowFieldValue<Long, Long>) value;
            float milliseconds = ffValue.getObjectValue().floatValue();
            // The lowest displayed unit is milliseconds.
            float seconds = milliseconds / 1000.0f;
            if (seconds >= 1f) {
                return  Math.round(seconds) + " s";
            }
            return String.format("%.2f", milliseconds) + " ms";
        }
        else {
            // Reached for null and for any type not matched above.
            return "-";
        }
    }
}

/*
 * Produces plain, unlocalized numbers for exporting rate fields, choosing a branch by the field's
 * runtime type. Raw and peak bit rates are written as they are, while ingress rates and default
 * long values are multiplied by 1000. Medianet values show "N/A" when flagged invalid.
 * FFMedianetBitRateValue and FFAvcPerfRate go through NFResources.formatBPS instead of raw digits.
 * Any unmatched type or missing value gives "-".
 */
package com.melritix.lanet.commons.core.formatter;

import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFAvcPerfRate;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFBitRate;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIngressBitRate;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetBitRateValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPeakBitRate;

import java.util.Locale;

public class BitRateExportDisplayFormatter implements DisplayFormatter {

    @Override
    public String getDisplayString(Object value, Locale locale) {
        // The checks run in order and each one returns, so if one of these field types extends
        // another, the first matching check decides the output.
        if (value != null && value instanceof FFBitRate) {
            FFBitRate ffBitRate = (FFBitRate) value;
            Double bitRate = ffBitRate.getObjectValue();

            if (bitRate != null) {
                return bitRate.toString();
            } else {
                return "-";
            }
        }
        if (value != null && value instanceof FFPeakBitRate) {
            FFPeakBitRate ffPeakBitRate = (FFPeakBitRate) value;

            // An invalid peak rate and a null value both fall through to "-".
            if (!ffPeakBitRate.isInvalid()) {
                Double peakBitRate = ffPeakBitRate.getObjectValue();
                if (peakBitRate != null) {
                    return peakBitRate.toString();
                }
            }

            return "-";
        }
        if (value != null && value instanceof FFIngressBitRate) {
            FFIngressBitRate ffBitRate = (FFIngressBitRate) value;
            Double bitRate = ffBitRate.getObjectValue();

            if (bitRate != null) {
                // Example: 12.3456 times 1000 is 12345.6, which rounds to 12346 and prints as
                // "12346.0", because the result is kept as a Double.
                Double bitRateInBytes = bitRate * 1000;
                bitRateInBytes = (double)Math.round(bitRateInBytes);
                return bitRateInBytes.toString();
            } else {
                return "-";
            }
        }
        if (value != null && value instanceof FFDefaultLongValue) {
            FFDefaultLongValue ffLongValue = (FFDefaultLongValue) value;
            Long rawValue = ffLongValue.getRawValue();
            if (rawValue != null) {
                // Example: a raw value of 42 is written as "42000"; the multiplication is done in
                // long arithmetic, so raw values above Long.MAX_VALUE / 1000 wrap around.
                rawValue = rawValue * 1000;
                return rawValue.toString();
            } else {
                return "-";
            }
        }
        // This check has no null guard but needs none, since instanceof is false for null.
        if (value instanceof FFMedianetBitRateValue) {
            FFMedianetBitRateValue ffValue = (FFMedianetBitRateValue) value;
            Long rawValue = ffValue.getRawValue();
            if (ffValue.isInvalid()) {
                return "N/A";
            } else {
                return NFResources.formatBPS((float) NFUtils.convertBytesRateToKbps(rawValue));
            }
        }
        if (value != null && value instanceof FFMedianetLongValue) {
            FFMedianetLongValue ffMedianetLong = (FFMedianetLongValue) value;
            Long rawValue = ffMedianetLong.getRawValue();
            if (ffMedianetLong.isInvalid()) {
                return "N/A";
            } else {
                rawValue = rawValue * 1000;
                return rawValue.toString();
            }
        }
        if (value != null && value instanceof FFAvcPerfRate) {
            final FFAvcPerfRate avcPerfRate = (FFAvcPerfRate) value;
            final Double rawValue = avcPerfRate.getObjectValue();
            return NFResources.formatBPS(rawValue.floatValue());
        }

        return "-";
    }
}

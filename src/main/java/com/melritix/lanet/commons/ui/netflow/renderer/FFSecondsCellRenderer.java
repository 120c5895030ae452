/*
 * Turns duration fields of several units into right-aligned cell text, choosing the largest unit
 * that keeps the value at least 1. Each supported field type has its own branch that reads the
 * object or unsigned value, converts it to seconds (and to milliseconds for microsecond fields)
 * and returns at once. The instanceof chain is checked top down, so a value matching more than one
 * type gets the first branch's unit. Values of no listed type, including null, show "-".
 */
package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.lanet.commons.core.nfstore.flex.entry.field.AbstractFlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFAvcTimeAvgExtractor;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultIntegerValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMicrosecondValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMicrosecondsToMillisecondsValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPfrv3DelayAvg;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPfrv3DelayPeak;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPfrv3JitterAvg;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPfrv3JitterPeak;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFSecondValue;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FFSecondsCellRenderer extends DefaultTableCellRenderer {
    private static final Logger LOGGER = LogManager.getLogger();

    public FFSecondsCellRenderer() {
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        if (isSelected) {
            setForeground(table.getSelectionForeground());
            super.setBackground(table.getSelectionBackground());
        }
        else {
            setForeground(table.getForeground());
            setBackground(table.getBackground());
        }

        // AVC averages are double milliseconds: 1,499.0 gives "1 s", 2,500.0 gives "3 s" because
        // Math.round rounds half up, and 12.6 gives "13 ms".
        if (value instanceof FFAvcTimeAvgExtractor) {
            if (((FFAvcTimeAvgExtractor) value).isInvalid()) {
                setText("N/A");
            }
            else {
                FFAvcTimeAvgExtractor ffValue = (FFAvcTimeAvgExtractor) value;
                Double milliseconds = ffValue.getObjectValue();

                double seconds = milliseconds / 1000;

                if (seconds >= 1) {
                    setText(Math.round(seconds) + " s");
                }
                else {
                    setText(Math.round(milliseconds) + " ms");
                }
            }
            return this;
        }
        else if (value instanceof FFDefaultIntegerValue) {
            FFDefaultIntegerValue ffValue = (FFDefaultIntegerValue) value;

            if(ffValue.isInvalid()) {
                setText("N/A");
                return this;
            }

            // The unsigned value is read as milliseconds and shown unrounded below one second, so
            // 999 gives "999 ms", while 1,500 gives "2 s".
            long milliseconds = ffValue.getUnsignedValue();

            float seconds = milliseconds / 1000.0f;

            if (seconds >= 1) {
                setText(Math.round(seconds) + " s");
            } else {
                setText(milliseconds + " ms");
            }
            return this;
        }
        else if (value instanceof FFMicrosecondsToMillisecondsValue) {
            FFMicrosecondsToMillisecondsValue ffValue = (FFMicrosecondsToMillisecondsValue) value;

            // The unsigned value is taken as milliseconds, with the same one-second split as the
            // branch above.
            long milliseconds = ffValue.getUnsignedValue();

            float seconds = milliseconds / 1000.0f;

            if (seconds >= 1) {
                setText(Math.round(seconds) + " s");
            } else {
                setText(milliseconds + " ms");
            }

            return this;
        }
        else if (value instanceof FFMedianetLongValue) {
            // Invalid Medianet longs show "N/A"; valid ones are milliseconds, split at one second
            // like the integer branch.
            FFMedianetLongValue medianetLong = (FFMedianetLongValue) value;
            if (medianetLong.isInvalid()) {
                setText("N/A");
            } else {
                Long milliseconds = medianetLong.getObjectValue();
                float seconds  = milliseconds / 1000.0f;

                if (seconds >=1 ) {
                    setText(Math.round(seconds) + " s");
                }
                else {
                    setText(milliseconds + " ms");
                }
            }
            return this;
        }
        else if (value instanceof FFMicrosecondValue) {
            FFMicrosecondValue ffValue = (FFMicrosecondValue) value;

            if(ffValue.isInvalid()) {
                setText("N/A");
                return this;
            }

            // Microseconds are shown in three tiers, with two decimals from String.format in the
            // default locale: 1,234,567 gives "1.23 s", 2,500 gives "2.50 ms" and 800 gives "800
            // µs".
            Integer microseconds = ffValue.getObjectValue();

            float milliseconds = microseconds / 1000.0f;
            float seconds = milliseconds / 1000.0f;

            if (seconds >= 1) {
                setText(String.format("%.2f", seconds) + " s");
            }
            else if (milliseconds >= 1) {
                setText(String.format("%.2f", milliseconds) + " ms");
            }
            else {
                setText(microseconds + " \u00b5s");
            }

            return this;
        }
        else if (value instanceof FFSecondValue) {
            FFSecondValue ffValue = (FFSecondValue) value;

            // Second values are shown as stored with an " s" suffix, with no rounding or unit
            // change.
            Integer seconds = ffValue.getObjectValue();

            setText(seconds + " s");

            return this;
        }
        else if (value instanceof FFPfrv3DelayAvg || value instanceof FFPfrv3DelayPeak) {
            // Both PfR delay types are read as Long milliseconds and narrowed to int before the
            // one-second split, so 1,499 gives "1 s" and 450 gives "450 ms".
            AbstractFlexFlowFieldValue<Long, Long> ffValue = (AbstractFlexFlowFieldValue<Long, Long>) value;

            Integer milliseconds = ffValue.getObjectValue().intValue();

            float seconds = milliseconds / 1000.0f;

            if (seconds >= 1) {
                setText(Math.round(seconds) + " s");
            }
            else {
                setText(Math.round(milliseconds) + " ms");
            }

            return this;
        }
        else if (value instanceof FFPfrv3JitterAvg || value instanceof FFPfrv3JitterPeak) {
            AbstractFlexFlowFieldValue<Long, Long> ffValue = (AbstractFlexFlowFieldValue<Long, Long>) value;

            // PfR jitter is in microseconds. Unlike FFMicrosecondValue, whole seconds are rounded
            // instead of shown with decimals, so 1,600,000 gives "2 s", while 2,500 gives "2.50
            // ms" and 800 gives "800 µs".
            Integer microseconds = ffValue.getObjectValue().intValue();

            float milliseconds = microseconds / 1000.0f;
            float seconds = milliseconds / 1000.0f;

            if (seconds >= 1) {
                setText(Math.round(seconds) + " s");
            }
            else if (milliseconds >= 1) {
                setText(String.format("%.2f", milliseconds) + " ms");
            }
            else {
                setText(microseconds + " \u00b5s");
            }

            return this;
        } else if (value instanceof FFDefaultLongValue) {
            FFDefaultLongValue ffValue = (FFDefaultLongValue) value;

            // FFDefaultLongValue is shown as seconds without conversion.
            Long seconds = ffValue.getObjectValue();

            setText(seconds + " s");

            return this;
        }

        setText("-");

        return this;
    }

}

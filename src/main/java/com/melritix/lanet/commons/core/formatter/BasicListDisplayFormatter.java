/*
 * Shows an FFFloatBasicList through its own string value; any other input, null included, is shown
 * as "-", because instanceof is false for null.
 */
package com.melritix.lanet.commons.core.formatter;

import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFFloatBasicList;

import java.util.Locale;

public class BasicListDisplayFormatter implements DisplayFormatter {
    @Override
    public String getDisplayString(Object value, Locale locale) {
        if (value instanceof FFFloatBasicList) {
            FFFloatBasicList ffFloatBasicList = (FFFloatBasicList) value;

            return ffFloatBasicList.getStringValue();
        }

        return "-";
    }
}

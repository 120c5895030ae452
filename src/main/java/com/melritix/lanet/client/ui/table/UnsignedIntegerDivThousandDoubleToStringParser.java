/*
 * Formats an UnsignedInteger divided by 1000 with a fixed number of fraction digits, using the
 * default locale's number format; null gives the configured null text. For example, 12345 with 3
 * digits becomes 12.345, and with 1 digit it becomes 12.3.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.text.ToStringParser;

import java.text.NumberFormat;

public class UnsignedIntegerDivThousandDoubleToStringParser implements ToStringParser<UnsignedInteger> {

    private final String nullValueString;
    private final NumberFormat format;

    public UnsignedIntegerDivThousandDoubleToStringParser(int significantDigits, boolean useGrouping, String nullValueString) {
        this.nullValueString = nullValueString;
        this.format = NumberFormat.getNumberInstance();

        format.setGroupingUsed(useGrouping);
        // Equal minimum and maximum fix the fraction digit count, so short results are padded with
        // zeros: 5000 with 2 digits gives 5.00.
        format.setMinimumFractionDigits(significantDigits);
        format.setMaximumFractionDigits(significantDigits);
    }

    @Override
    public String getNullValueString() {
        return nullValueString;
    }

    @Override
    public String parse(UnsignedInteger value) throws Exception {
        if (value != null) {
            // Dividing as double keeps the fraction; integer division would drop it.
            double convertedValue = value.doubleValue() / 1000.0;
            return format.format(convertedValue);
        } else {
            return getNullValueString();
        }
    }

}

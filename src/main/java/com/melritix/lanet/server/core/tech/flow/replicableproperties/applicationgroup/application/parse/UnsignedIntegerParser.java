/*
 * Reads text with Integer.parseInt, so only signed decimal values from -2147483648 to 2147483647
 * parse and others throw NumberFormatException. Writes intValue back as decimal.
 */
package com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.parse;

import com.melritix.commons.lang.UnsignedInteger;

public class UnsignedIntegerParser implements ApplicationTypeFileParser<UnsignedInteger> {

    @Override
    public UnsignedInteger getValueFromString(String stringValue) {
        return new UnsignedInteger(Integer.parseInt(stringValue));
    }

    @Override
    public String getStringFromValue(UnsignedInteger value) {
        return "" + value.intValue();
    }
}

/*
 * Reads text with Byte's signed decimal parsing, so input outside -128 to 127 throws
 * NumberFormatException. Writes the value's intValue back as decimal.
 */
package com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.parse;

import com.melritix.commons.lang.UnsignedByte;

public class UnsignedByteParser implements ApplicationTypeFileParser<UnsignedByte> {

    @Override
    public UnsignedByte getValueFromString(String stringValue) {
        return new UnsignedByte(new Byte(stringValue));
    }

    @Override
    public String getStringFromValue(UnsignedByte value) {
        return "" + value.intValue();
    }
}

/*
 * Long counterpart of the int flag aggregator. It keeps the larger unsigned long value of the two
 * records, skipping any value equal to flagValue.
 */
package com.melritix.lanet.server.core.tech.alerts.task.aggregators;

import com.melritix.commons.lang.UnsignedLong;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;

public class MaxLongValueWithFlagAggregator extends CustomInfoElementAggregator<UnsignedLong> {
    private final long flagValue;

    public MaxLongValueWithFlagAggregator(InfoElement<UnsignedLong> infoElement, long flagValue) {
        super(infoElement);
        this.flagValue = flagValue;
    }

    @Override
    protected UnsignedLong aggregate(InfoElement<UnsignedLong> infoElement, DataRecord dr1, DataRecord dr2) throws InvalidDataException, com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException {
        UnsignedLong readField = dr1.readFieldValue(infoElement);
        UnsignedLong readField2 = dr2.readFieldValue(infoElement);
        long originalValue = readField.getUnsignedValue();
        long originalValue2 = readField2.getUnsignedValue();

        // Example with flagValue 0: values 0 and 9 give 9, and values 12 and 3 give 12.
        if (originalValue == flagValue) { return readField2; }
        // Only the second value can be the flag here, because the first already failed the
        // previous check.
        if (originalValue2 == flagValue) { return readField; }
        if (originalValue > originalValue2) { return readField; }
        // A tie, or the second value being larger, returns the second record's value.
        return readField2;
    }
}

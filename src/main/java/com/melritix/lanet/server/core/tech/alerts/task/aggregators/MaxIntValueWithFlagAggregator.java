/*
 * Merges an unsigned int field from two records by keeping the larger value, but treats a value
 * equal to flagValue as absent so the other record's value wins.
 */
package com.melritix.lanet.server.core.tech.alerts.task.aggregators;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;

public class MaxIntValueWithFlagAggregator extends CustomInfoElementAggregator<UnsignedInteger> {
    /**
     * This is the sentinel value; a record holding it never wins over the other record.
     */
    private final int flagValue;

    public MaxIntValueWithFlagAggregator(InfoElement<UnsignedInteger> infoElement, int flagValue) {
        super(infoElement);
        this.flagValue = flagValue;
    }

    @Override
    protected UnsignedInteger aggregate(InfoElement<UnsignedInteger> infoElement, DataRecord dr1, DataRecord dr2) throws InvalidDataException, com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException {
        UnsignedInteger readField = dr1.readFieldValue(infoElement);
        UnsignedInteger readField2 = dr2.readFieldValue(infoElement);
        int originalValue = readField.getUnsignedValue();
        int originalValue2 = readField2.getUnsignedValue();

        // Example with flagValue 0: values 0 and 5 give 5, and values 7 and 0 give 7. If both
        // records hold 0, the second record's value, which is 0, is returned.
        if (originalValue == flagValue) { return readField2; }
        if (originalValue2 == flagValue) { return readField; }
        // Neither value is the flag here. On a tie the second record's value is returned.
        if (originalValue > originalValue2) { return readField; }
        return readField2;
    }
}

/*
 * Merges a string field from two records, preferring the first record's value unless it is empty.
 */
package com.melritix.lanet.server.core.tech.alerts.task.aggregators;

import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;

public class StringAggregator extends CustomInfoElementAggregator<String> {
    public StringAggregator(InfoElement<String> infoElement) {
        super(infoElement);
    }

    @Override
    protected String aggregate(InfoElement<String> infoElement, DataRecord dr1, DataRecord dr2) throws InvalidDataException, com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException {
        String readField = dr1.readFieldValue(infoElement);
        String readField2 = dr2.readFieldValue(infoElement);

        // An empty first value yields the second, even when the second is also empty.
        if (readField.isEmpty()) {
            return readField2;
        }
        if (readField2.isEmpty()) {
            return readField;
        }
        // Both values are non-empty here, so the first wins. For example, "eth0" and "eth1" give
        // "eth0".
        return readField;
    }
}

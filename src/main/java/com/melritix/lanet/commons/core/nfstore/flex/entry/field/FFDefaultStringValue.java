/*
 * Shows a field's bytes as trimmed text, decoded once and cached. The same bytes can also be read
 * as a long raw value. Ordering uses the collator from Utils rather than String.compareTo.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

/**
 * A string field value.
 */
public class FFDefaultStringValue extends AbstractFlexFlowFieldValue<String, Long> implements
        FlexFlowFieldValue<String, Long>, Comparable<FFDefaultStringValue> {

    private String string;

    public FFDefaultStringValue(byte[] value) {
        super(value);
    }

    @Override
    public FFDefaultStringValue newInstance(byte[] value) {
        return new FFDefaultStringValue(value);
    }

    @Override
    public String getObjectValue() {
        if (string == null) {
            // Decodes with the platform default charset. trim removes leading and trailing
            // characters at or below a space, which includes NUL padding.
            string = new String(getByteValue()).trim();
        }
        return string;
    }

    @Override
    public Long getRawValue() {
        // Decodes the same bytes as a long, so this value is unrelated to the string shown by
        // getObjectValue.
        return FFDataHelper.byteArrayToLong(getByteValue());
    }

    @Override
    public int compareTo(FFDefaultStringValue o) {
        String thisString = getObjectValue();
        String otherString = o.getObjectValue();

        // The collator decides which strings count as equal, which can differ from plain character
        // order.
        return Utils.getPrimaryCollator().compare(thisString, otherString);
    }

}

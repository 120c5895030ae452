/*
 * Decodes the field bytes as text cut at the first NUL character and caches the result in the
 * string field after the first call. getRawValue instead reads the same bytes as a long.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

public class FFNullDelimStringValue extends AbstractFlexFlowFieldValue<String, Long> implements FlexFlowFieldValue<String, Long>, Comparable<FFNullDelimStringValue> {

    private String string;

    public FFNullDelimStringValue(byte[] value) {
        super(value);
    }

    @Override
    public FFNullDelimStringValue newInstance(byte[] value) {
        return new FFNullDelimStringValue(value);
    }

    @Override
    public String getObjectValue() {
        if (string== null) {
            // Uses the platform default charset, and trim strips leading and trailing NULs along
            // with spaces, so "ab\0\0" becomes "ab" while "ab\0cd" is later cut to "ab".
            string= new String(getByteValue()).trim();
            int nullindex= string.indexOf(0);
            if (nullindex < 0) {
                return string;
            }
            string= string.substring(0, nullindex);
        }
        return string;
    }

    @Override
    public Long getRawValue() {
        return FFDataHelper.byteArrayToLong(getByteValue());
    }

    @Override
    public int compareTo(FFNullDelimStringValue o) {
        return this.getObjectValue().compareTo(o.getObjectValue());
    }
}

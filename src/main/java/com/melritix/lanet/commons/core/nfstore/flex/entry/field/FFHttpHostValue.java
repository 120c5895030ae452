/*
 * Holds an HTTP host field. The host text is extracted once from the bytes with GeneralExtractors
 * and cached, while the raw value reads the same bytes as a long.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.commons.io.buffer.FixedByteBuffer;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.tech.flow.extractor.GeneralExtractors;

public class FFHttpHostValue extends AbstractFlexFlowFieldValue<String, Long> implements FlexFlowFieldValue<String, Long>, Comparable<FFHttpHostValue> {
    /**
     * Cached extraction result; once getObjectValue has run it is never null.
     */
    private String string;

    public FFHttpHostValue(byte[] value) {
        super(value);
    }

    @Override
    public FFHttpHostValue newInstance(byte[] value) {
        return new FFHttpHostValue(value);
    }

    @Override
    public String getObjectValue() {
        if (string == null) {
            string = GeneralExtractors.HTTP_HOST_BYTES_TO_STRING.extract(new FixedByteBuffer(getByteValue()));
            if (string == null) {
                // A failed extraction is stored as "-", so it is not retried and compareTo never
                // sees null.
                string = "-";
            }
        }
        return string;
    }

    @Override
    public Long getRawValue() {
        return FFDataHelper.byteArrayToLong(getByteValue());
    }

    @Override
    public int compareTo(FFHttpHostValue o) {
        return this.getObjectValue().compareTo(o.getObjectValue());
    }

}

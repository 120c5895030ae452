/*
 * Holds a time flow field read from its bytes as a long, ordered by that value and printed through
 * the NFResources time formatter, with both the long and the text cached after first use.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

public class FFTime extends AbstractFlexFlowFieldValue<Long, Long> implements FlexFlowFieldValue<Long, Long>, Comparable<FFTime> {

    private Long time;
    private String timeString;

    public FFTime(byte[] value) {
        super(value);
    }

    public FFTime(long value) {
        // The long is kept only as bytes here and decoded again on the first getObjectValue.
        super(FFDataHelper.longToByteArray(value));
    }

    @Override
    public FFTime newInstance(final byte[] value) {
        return new FFTime(value);
    }

    @Override
    public Long getObjectValue() {
        if (time == null) {
            time = getRawValue();
        }
        return time;
    }

    @Override
    public Long getRawValue() {
        return FFDataHelper.byteArrayToLong(getByteValue());
    }

    @Override
    public int compareTo(final FFTime o) {
        final Long thisTime = getObjectValue();
        final Long otherTime = o.getObjectValue();
        return thisTime.compareTo(otherTime);
    }

    @Override
    public String toString() {
        if (timeString == null) {
            timeString = NFResources.getFormattedTime(getObjectValue().longValue());
        }
        return timeString;
    }

}

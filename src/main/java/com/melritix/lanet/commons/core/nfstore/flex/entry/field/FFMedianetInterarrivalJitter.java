/*
 * Decodes a byte array as a long jitter count and exposes it divided by 1000, treating 4294967295
 * and -1 as missing. compareTo relies on isInvalid so that missing values sort after all real
 * ones, and real values compare by their scaled double.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

public class FFMedianetInterarrivalJitter extends AbstractFlexFlowFieldValue<Double, Long>
        implements InvalidFlexFlowFieldValue<Double, Long>, Comparable<FFMedianetInterarrivalJitter> {

    public FFMedianetInterarrivalJitter(byte[] value) {
        super(value);
    }

    public FFMedianetInterarrivalJitter(int value) {
        super(FFDataHelper.intToByteArray(value));
    }

    public FFMedianetInterarrivalJitter(long value) {
        super(FFDataHelper.longToByteArray(value));
    }

    @Override
    public FFMedianetInterarrivalJitter newInstance(byte[] value) {
        return new FFMedianetInterarrivalJitter(value);
    }

    @Override
    public boolean isInvalid() {
        // A raw value of 65535 is not a marker here and stays valid.
        return getRawValue() == 4294967295L || getRawValue() == -1L;
    }

    @Override
    public Double getObjectValue() {
        // Example: raw 2500 becomes 2.5.
        return (double) getRawValue() / 1000;
    }

    @Override
    public Long getRawValue() {
        return FFDataHelper.byteArrayToLong(getByteValue());
    }

    @Override
    public int compareTo(FFMedianetInterarrivalJitter o) {
        // Two missing values tie, and a missing value compares greater than any valid one.
        if ((this.isInvalid()) && (o.isInvalid())) {
            return 0;
        } else if (this.isInvalid()) {
            return 1;
        } else if (o.isInvalid()) {
            return -1;
        } else {
            Double thisJitter = this.getObjectValue();
            Double otherJitter = o.getObjectValue();
            return thisJitter.compareTo(otherJitter);
        }
    }
}

/*
 * Decodes a byte array as a long count of hundredths and exposes it as a fraction, treating the
 * all-ones values of short, int and long fields as missing. isInvalid feeds compareTo, which
 * places every invalid value after all valid ones, so an ascending sort puts missing data last.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

public class FFMedianetFractionLost extends AbstractFlexFlowFieldValue<Double, Long>
        implements InvalidFlexFlowFieldValue<Double, Long>, Comparable<FFMedianetFractionLost> {

    public FFMedianetFractionLost(byte[] value) {
        super(value);
    }

    public FFMedianetFractionLost(int value) {
        super(FFDataHelper.intToByteArray(value));
    }

    public FFMedianetFractionLost(long value) {
        super(FFDataHelper.longToByteArray(value));
    }

    @Override
    public boolean isInvalid() {
        // 65535 == Short,
        // 4294967295 == Integer,
        // -1 == Long
        return getRawValue() == 65535L || getRawValue() == 4294967295L || getRawValue() == -1L;
    }

    @Override
    public FFMedianetFractionLost newInstance(byte[] value) {
        return new FFMedianetFractionLost(value);
    }

    @Override
    public Double getObjectValue() {
        // Divise la valeur par 100 afin d'obtenir une valeur decimale
        // Exemple: 3 devient 0.03
        return (double) getRawValue() / 100;
    }

    @Override
    public Long getRawValue() {
        return FFDataHelper.byteArrayToLong(getByteValue());
    }

    @Override
    public int compareTo(FFMedianetFractionLost o) {
        // Two invalid values tie, and an invalid value is greater than any valid one; for example,
        // raw -1 compared with raw 3 returns 1.
        if ((this.isInvalid()) && (o.isInvalid())) {
            return 0;
        } else if (this.isInvalid()) {
            return 1;
        } else if (o.isInvalid()) {
            return -1;
        } else {
            // Valid values compare as doubles, so raw 3 (0.03) sorts before raw 10 (0.1).
            Double thisFractionLost = this.getObjectValue();
            Double otherFractionLost = o.getObjectValue();
            return thisFractionLost.compareTo(otherFractionLost);
        }
    }
}

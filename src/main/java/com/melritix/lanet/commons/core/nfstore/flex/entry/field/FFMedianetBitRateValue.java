/*
 * Reuses FFMedianetLongValue's decoding, invalid markers and ordering unchanged, adding only int
 * and long constructors that encode through FFDataHelper and a factory that keeps the subclass
 * type.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

public class FFMedianetBitRateValue extends FFMedianetLongValue {

    public FFMedianetBitRateValue(byte[] value) {
        super(value);
    }

    public FFMedianetBitRateValue(int value) {
        super(FFDataHelper.intToByteArray(value));
    }

    public FFMedianetBitRateValue(long value) {
        super(FFDataHelper.longToByteArray(value));
    }

    @Override
    public FFMedianetBitRateValue newInstance(byte[] value) {
        return new FFMedianetBitRateValue(value);
    }

}

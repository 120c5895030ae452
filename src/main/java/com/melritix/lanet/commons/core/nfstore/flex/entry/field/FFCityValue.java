/*
 * Decodes the stored bytes as a city name, trimmed and cut at the first zero character, and caches
 * the result. Ordering compares the names as strings.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

public class FFCityValue extends AbstractFlexFlowFieldValue<String, Long> implements FlexFlowFieldValue<String, Long>, Comparable<FFCityValue> {

    /**
     * Passed to String.indexOf, so it matches the character with code 0.
     */
    static final int NPROBE_END_MARKER = 0;
    private String city;

    public FFCityValue(byte[] value) {
        super(value);
    }

    @Override
    public FFCityValue newInstance(byte[] value) {
        return new FFCityValue(value);
    }

    @Override
    public String getObjectValue() {
        if (city == null) {
            // Decoded with the platform default charset; trim also strips zero bytes at both ends.
            final String s = new String(getByteValue()).trim();

            // drop any extra data after the nProbe end marker
            city = s.indexOf(NPROBE_END_MARKER) > -1 ? s.substring(0, s.indexOf(NPROBE_END_MARKER)) : s;
        }
        return city;
    }

    @Override
    public Long getRawValue() {
        return FFDataHelper.byteArrayToLong(getByteValue());
    }

    @Override
    public int compareTo(FFCityValue o) {
        return getObjectValue().compareTo(o.getObjectValue());
    }
}

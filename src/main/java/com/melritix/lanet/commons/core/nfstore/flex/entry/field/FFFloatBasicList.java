/*
 * Decodes a basic-list field whose elements are 32-bit floats. getObjectValue skips a list header
 * whose length depends on a flag bit, then reads each complete float and caches the immutable
 * list. getRawValue wraps the same bytes in a BasicList, and getStringValue formats the list for
 * display. All three results are computed on first call and kept in volatile fields.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.lanet.commons.core.formatter.FFNumberDisplayFormatter;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.tech.flow.flexfields.BasicList;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixDataType;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class FFFloatBasicList extends AbstractFlexFlowFieldValue<List<Float>, BasicList> {
    private static final int FLOAT32_LENGTH = IpfixDataType.FLOAT32.getMaxLength();
    private static final int CONTENT_START_INDEX = 5;
    private static final int CONTENT_START_INDEX_WITH_ENTERPRISE_NUMBER = 9;
    private final static FFNumberDisplayFormatter format = new FFNumberDisplayFormatter(true, "");

    private volatile BasicList basicList;
    private volatile ImmutableList<Float> list;
    private volatile String stringValue;

    public FFFloatBasicList(byte[] value) {
        super(value);
    }

    @Override
    public FFFloatBasicList newInstance(byte[] value) {
        return new FFFloatBasicList(value);
    }

    @Override
    public List<Float> getObjectValue() {
        // Concurrent first calls may each build the list from the same bytes; the last write is
        // kept.
        if (list == null) {
            ImmutableListBuilder<Float> listBuilder = new ImmutableListBuilder<>();
            byte[] byteValue = getByteValue();
            int startIndex;
            // Bit 0x80 of the second byte selects the header size. When it is clear, content
            // starts at index 5; when it is set, there are four more header bytes and content
            // starts at index 9. The array must hold at least two bytes.
            if ((byteValue[1] & 0x80) == 0) {
                startIndex = CONTENT_START_INDEX;
            } else {
                startIndex = CONTENT_START_INDEX_WITH_ENTERPRISE_NUMBER;
            }
            // Only whole floats are read and trailing bytes are dropped. With four-byte floats, a
            // 19-byte array with the flag clear yields elements at indices 5, 9 and 13, ignoring
            // the last two bytes.
            for (int i = startIndex; i + FLOAT32_LENGTH <= byteValue.length; i += FLOAT32_LENGTH) {
                listBuilder.add(Float.intBitsToFloat(FFDataHelper.byteArrayToInt(Arrays.copyOfRange(byteValue, i, i + FLOAT32_LENGTH))));
            }
            this.list = listBuilder.freeze();
        }
        return this.list;
    }

    @Override
    public BasicList getRawValue() {
        if (basicList == null) {
            basicList = new BasicList(getByteValue());
        }
        return basicList;
    }

    public String getStringValue() {
        if (stringValue == null) {
            // Each float is formatted for the default locale and joined with ", "; an empty list
            // gives an empty string.
            stringValue = getObjectValue()
                    .stream()
                    .map(x -> format.getDisplayString(x, Locale.getDefault()))
                    .collect(Collectors.joining(", "));
        }
        return stringValue;
    }
}

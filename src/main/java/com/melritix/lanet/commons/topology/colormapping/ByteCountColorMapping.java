/*
 * Color rule that matches a flow's byte total against a set of integer ranges and shows those
 * ranges as text.
 */
package com.melritix.lanet.commons.topology.colormapping;

import com.melritix.commons.collection.IntRangeSet;
import com.melritix.commons.collection.tuple.ImmutablePair;

import java.awt.Color;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Iterator;

@SuppressWarnings("serial")
public class ByteCountColorMapping extends AbstractColorMapping<IntRangeSet, Long> implements Serializable {
    private static final NumberFormat nf = NumberFormat.getInstance();

    public ByteCountColorMapping(IntRangeSet byteCountValues, Color color) {
        super(ColorMappingType.BYTE_COUNT, byteCountValues, color);
    }

    @Override
    public String getDisplayString() {
        IntRangeSet byteCountValues = getValue();

        if (byteCountValues == null)
            return "";

        nf.setGroupingUsed(true);
        Iterator<ImmutablePair<Integer, Integer>> rangeIterator = byteCountValues.rangeIterator();
        StringBuffer buf = new StringBuffer();

        // Each range prints as its bounds joined by a hyphen, or once if both bounds are equal;
        // ranges 0–1000 and 5000–5000 give "0-1,000 5,000" with grouping in an English locale.
        for (; rangeIterator.hasNext(); ) {
            ImmutablePair<Integer, Integer> range = rangeIterator.next();
            Integer rangeFr = range.getFirst();
            Integer rangeTo = range.getSecond();
            buf.append(nf.format(rangeFr));
            if (!rangeFr.equals(rangeTo)) {
                buf.append("-");
                buf.append(nf.format(rangeTo));
            }
            buf.append(" ");
        }

        // trim drops the space left after the last range.
        return buf.toString().trim();
    }

    @Override
    public boolean matches(Long totalBytes) {
        IntRangeSet byteCountValues = getValue();

        if (byteCountValues == null)
            return false;

        // Totals beyond int range never match; 3,000,000,000 casts to a negative int that differs
        // from the long, so this returns false.
        if (totalBytes.longValue() != (int) totalBytes.longValue())
            return false;

        // A range from the value to itself tests membership of that one value.
        return byteCountValues.containsRange((int) totalBytes.longValue(), (int) totalBytes.longValue());
    }

}

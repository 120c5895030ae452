/*
 * Decodes a payload of repeated records, each a URI, a zero byte and a two-byte big-endian hit
 * count, into a text of "uri:count " pairs plus a total hit count. getHitCount walks the bytes
 * once, getHitCountString formats its pairs, and getObjectValue caches that text after the first
 * call. Ordering compares the formatted texts.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

import java.util.ArrayList;
import java.util.List;

public class FFAvcUriStatsStringValue extends AbstractFlexFlowFieldValue<String, Long>
        implements FlexFlowFieldValue<String, Long>, Comparable<FFAvcUriStatsStringValue> {

    /**
     * Cached decoded text, null until getObjectValue first runs.
     */
    private String string;

    public FFAvcUriStatsStringValue(byte[] value) {
        super(value);
    }

    @Override
    public FFAvcUriStatsStringValue newInstance(byte[] value) {
        return new FFAvcUriStatsStringValue(value);
    }

    public static Pair<Integer, String> getHitCountString(byte[] decode) {
        final Pair<Integer, List<Pair<String, Integer>>> hitCount = getHitCount(true, decode);
        final StringBuilder stringBuilder = new StringBuilder();
        for (final Pair<String, Integer> pair : hitCount.getSecond()) {
            stringBuilder.append(pair.getFirst()).append(":").append(pair.getSecond()).append(" ");
        }

        return new ImmutablePair<>(hitCount.getFirst(), stringBuilder.toString());
    }

    /**
     * Example: bytes 'a',0,1,2,'b',0,0,5 give ("a",258) and ("b",5) with a total of 263; with
     * includeUris false the list stays empty and only the total is summed.
     */
    public static Pair<Integer, List<Pair<String, Integer>>> getHitCount(boolean includeUris, byte[] decode) {
        final List<Pair<String, Integer>> uriCounts = new ArrayList<>();
        int totalHits = 0;

        int uriStart = 0;
        String uri;
        int count;
        byte[] uriStatsByteArray = decode;
        for (int i = 0; i < uriStatsByteArray.length; i++) {
            if (uriStatsByteArray[i] == 0) {
                final int nullIndex = i;

                uri = null;
                if (includeUris) {
                    final int uriEnd = nullIndex - 1;
                    uri = new String(uriStatsByteArray, uriStart, (uriEnd - uriStart) + 1);
                }
                count = 0;
                // When fewer than two bytes follow the zero, the count is 0 but the URI is still
                // recorded; trailing bytes with no zero after them are ignored.
                if (nullIndex + 2 < uriStatsByteArray.length) {
                    // unsigned 16-bit hit count
                    count = ((uriStatsByteArray[nullIndex + 1] & 0xFF) << 8) | (uriStatsByteArray[nullIndex + 2] & 0xFF);
                }
                if (includeUris) {
                    uriCounts.add(new ImmutablePair<>(uri, count));
                }
                totalHits += count;
                uriStart = nullIndex + 3;
                // Jumping past the two count bytes keeps a zero inside a count from being read as
                // another terminator; the loop's increment then lands on the next URI's first
                // byte.
                i = nullIndex + 2;
            }
        }

        return new ImmutablePair<>(totalHits, uriCounts);
    }

    @Override
    public String getObjectValue() {
        if (string == null) {
            // The trimmed text is used only to test for emptiness: a payload of only whitespace or
            // zero bytes is cached as "" and never decoded.
            string = new String(getByteValue()).trim();
            if (string.length() != 0) {
                // n times {URI, \0 and a 2 byte hit count}
                final byte[] decode = getByteValue();
                // Every pair, the last included, is followed by a space.
                string = getHitCountString(decode).getSecond();
            }
        }
        return string;
    }

    @Override
    public Long getRawValue() {
        return FFDataHelper.byteArrayToLong(getByteValue());
    }

    @Override
    public int compareTo(FFAvcUriStatsStringValue o) {
        return getObjectValue().compareTo(o.getObjectValue());
    }
}

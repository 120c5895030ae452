/*
 * Parses a decimal string to a long and accepts it only within an inclusive range fixed at
 * construction. The range is either given directly or derived from a bit width and signedness. The
 * two factories build instances, and parseValue then does the work.
 */
package com.melritix.lanet.commons.netflow.formats;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.OutOfBoundsException;

public class LongTypeStringParserValidator {

    private final long start;
    private final long end;

    private LongTypeStringParserValidator(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public static LongTypeStringParserValidator newInstance(long start, long end) {
        return new LongTypeStringParserValidator(start, end);
    }

    public static LongTypeStringParserValidator newInstance(byte bits, boolean signed) {
        final long start;
        final long end;

        if (bits < 0 || bits > 64) {
            throw new IllegalArgumentException("bits must be between 0 and 64");
        }

        // A 64-bit unsigned range would need 1L << 64, and Java masks a long shift count to six
        // bits, so that shift equals 1L << 0 and the end would come out as 0.
        if (bits == 64 && !signed) {
            throw new IllegalArgumentException("bits must be between 0 and 63 for unsigned values");
        }

        if (!signed) {
            start = 0L;
            end = (1L << bits) - 1;
        } else {
            // Two's-complement bounds: for bits 8 this gives -128 to 127, while unsigned 8 bits
            // gives 0 to 255.
            start = -(1L << (bits - 1));
            end = ((1L << (bits - 1)) - 1);
        }

        return new LongTypeStringParserValidator(start, end);
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public long parseValue(String stringValue) throws NumberFormatException, OutOfBoundsException {
        ValidationUtils.checkNull(stringValue);

        // Long.parseLong throws NumberFormatException for non-numeric text or values beyond the
        // long range, before the range test is reached.
        long result = Long.parseLong(stringValue);
        if (result >= start && result <= end) {
            return result;
        }

        throw new OutOfBoundsException(result + " does not fall within the range of " + start + "-" + end);
    }
}

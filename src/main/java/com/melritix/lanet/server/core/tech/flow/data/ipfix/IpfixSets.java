/*
 * Picks the parser for one IPFIX set by reading the unsigned 16-bit set id at the start of the
 * buffer. It then hands the whole buffer to the template, options template or data set
 * interpreter, and only data sets receive the current time.
 */
package com.melritix.lanet.server.core.tech.flow.data.ipfix;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.server.core.tech.flow.data.flexible.FlexibleSet;

public final class IpfixSets {

    private static final int SET_ID_POSITION = 0;

    private IpfixSets() {
        // utility class
    }

    public static FlexibleSet interpret(ImmutableByteBuffer buffer, long currentTimeMillis) throws InvalidDataException {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }

        final int setId = buffer.getUnsignedShort(SET_ID_POSITION);

        // 2: template set, 3: options template set, above 255: data set
        if (setId == 2) {
            return IpfixFlowTemplateSet.interpret(buffer);
        } else if (setId == 3) {
            return IpfixOptionsTemplateSet.interpret(buffer);
        } else if (setId > 255) {
            return IpfixDataSet.interpret(buffer, currentTimeMillis);
        }

        // Set ids 0, 1 and 4 through 255 end here, so the caller gets a checked exception rather
        // than a null set.
        throw new InvalidDataException("unrecognized set id: " + setId);
    }

}

package com.melritix.lanet.server.core.tech.flow.data.netflow9;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.server.core.tech.flow.data.flexible.FlexibleSet;

/**
 * Holder class for various useful functions using Netflow 9 sets.
 */
public final class NF9Sets {
    /**
     * The set id is the first unsigned 16-bit field of every set.
     */
    private static final int SET_ID_POSITION = 0;

    private NF9Sets(){
        // prevent instantiation
    }

    /**
     * Converts an immutable byte buffer into a flexible set, chosen by the set id at the start of the buffer.
     */
    public static FlexibleSet interpret(final ImmutableByteBuffer buffer, long systemUptimeMillis) throws InvalidDataException {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        final int setId = buffer.getUnsignedShort(SET_ID_POSITION);
        // Ids 0 and 1 are template sets, and ids above 255 are data sets. Ids 2 to 255 are
        // rejected.
        if (setId == 0){
            return NF9FlowTemplateSet.interpret(buffer);
        }
        else if (setId == 1){
            return NF9OptionsTemplateSet.interpret(buffer);
        }
        else if (setId > 255){
            // Only data sets use the uptime.
            return NF9DataSet.interpret(buffer, systemUptimeMillis);
        }
        else{
            throw new InvalidDataException("unrecognized set id: " + setId);
        }
    }
}

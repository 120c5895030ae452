/*
 * Checks that a key extractor which has just handled a record without a destination address still
 * produces the right key for the next full record. The helper writes a NetFlow v9 template and
 * matching data bytes for input and output interface, source address and optionally destination
 * address; the test feeds one extractor a record without a destination and then a full one, and
 * compares that second key with the key from a fresh extractor.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecordImpl;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.netflow9.NF9Utils;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;

import org.junit.jupiter.api.Test;

class PathResolutionFlexSrcAndDstIpAddressKeyMakerTest {

    /** NetFlow v9 record with input and output interface, source address and, if given, destination address. */
    private static FlexDataRecordImpl flow(boolean withDestination) throws Exception {
        // Pairs of field type and byte length, each 4 bytes: 10 and 14 for the interfaces, 8 for
        // the source, 12 for the destination.
        int[][] fields = withDestination ? new int[][] {{10, 4}, {14, 4}, {8, 4}, {12, 4}} : new int[][] {{10, 4}, {14, 4}, {8, 4}};
        ImmutableByteBufferBuilder template = new ImmutableByteBufferBuilder();
        template.putShort(256);
        // Template id 256, then the field count, 3 or 4, which must match the pairs written after
        // it.
        template.putShort(fields.length);
        for (int[] field : fields) {
            template.putShort(field[0]);
            template.putShort(field[1]);
        }
        ImmutableByteBufferBuilder record = new ImmutableByteBufferBuilder();
        record.putInt(1);
        record.putInt(2);
        record.putInt(0x0a000001);
        if (withDestination) {
            record.putInt(0x0a000002);
        }
        return new FlexDataRecordImpl(DataRecord.interpret(NF9Utils.parseTemplate(0, template.freeze(), false), record.freeze(),
                new BandPath<>(Path.root(), new ExporterId(new byte[]{127, 0, 0, 1})), 1_700_000_000_000L, 600_000L));
    }

    @Test
    void recordWithoutDestinationDoesNotCorruptTheNextKey() throws Exception {
        FlexKeyMaker.KeyExtractor extractor = new PathResolutionFlexSrcAndDstIpAddressKeyMaker(false).getKeyExtractor();
        // With no destination, the extractor returns null.
        assertNull(extractor.getKey(flow(false)));
        // After the null case, the same extractor must give the key a new extractor gives for the
        // same full record, so nothing from the earlier call may leak into it.
        assertEquals(new PathResolutionFlexSrcAndDstIpAddressKeyMaker(false).getKeyExtractor().getKey(flow(true)), extractor.getKey(flow(true)));
    }
}

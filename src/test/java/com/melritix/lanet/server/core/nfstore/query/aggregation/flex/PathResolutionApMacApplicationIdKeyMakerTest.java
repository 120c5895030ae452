/*
 * Checks that the AP MAC and application id key maker returns a key for a flow record whose only
 * field is a six-byte AP MAC, built from raw NetFlow v9 template and data bytes.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecordImpl;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.netflow9.NF9Utils;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;

import org.junit.jupiter.api.Test;

class PathResolutionApMacApplicationIdKeyMakerTest {

    @Test
    void recordWithAnApMacGetsAKey() throws Exception {
        // NetFlow v9 record with the AP MAC (field 367, 6 bytes)
        ImmutableByteBufferBuilder template = new ImmutableByteBufferBuilder();
        // Template id 256, followed by a field count of 1.
        template.putShort(256);
        template.putShort(1);
        template.putShort(367);
        template.putShort(6);
        ImmutableByteBufferBuilder record = new ImmutableByteBufferBuilder();
        // Four bytes and then two give the six data bytes 00 01 02 03 04 05.
        record.putInt(0x00010203);
        record.putShort(0x0405);
        // The template is parsed with 0 as its first argument, and the record is bound to the root
        // path and a loopback exporter id.
        FlexDataRecordImpl flow = new FlexDataRecordImpl(DataRecord.interpret(NF9Utils.parseTemplate(0, template.freeze(), false), record.freeze(),
                new BandPath<>(Path.root(), new ExporterId(new byte[]{127, 0, 0, 1})), 1_700_000_000_000L, 600_000L));

        // Only a non-null result is checked; the key's content is not inspected.
        assertNotNull(new PathResolutionApMacApplicationIdKeyMaker().getKeyExtractor().getKey(flow));
    }
}

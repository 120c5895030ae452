package com.melritix.lanet.server.core.nfstore.query.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecordImpl;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.netflow9.NF9Utils;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;

import org.junit.jupiter.api.Test;

class ApplicationPathFilterTest {

    @Test
    void avcFlowOnAnotherServerPortIsRejectedWhenOnlyTheServerPortIsGiven() throws Exception {
        // client address, server address, server port, protocol (NetFlow v9)
        ImmutableByteBufferBuilder template = new ImmutableByteBufferBuilder();
        template.putShort(256);
        // Template id 256 with four fields, written as type and length pairs: two 4-byte
        // addresses, a 2-byte port and a 1-byte protocol.
        template.putShort(4);
        for (int[] field : new int[][] {{45004, 4}, {45005, 4}, {45009, 2}, {4, 1}}) {
            template.putShort(field[0]);
            template.putShort(field[1]);
        }
        ImmutableByteBufferBuilder record = new ImmutableByteBufferBuilder();
        // Values follow template order and lengths, 4 + 4 + 2 + 1 = 11 bytes in all.
        record.putInt(new Ipv4Address("10.0.0.1").getValue());
        record.putInt(new Ipv4Address("10.0.0.2").getValue());
        // Server port 80, while the filter asks for 443.
        record.putShort(80);
        // Protocol 6, the IANA number for TCP, the same as the filter's first argument.
        record.putByte(6);
        FlexDataRecordImpl flow = new FlexDataRecordImpl(DataRecord.interpret(NF9Utils.parseTemplate(0, template.freeze(), false),
                record.freeze(), new BandPath<>(Path.root(), new ExporterId(new byte[]{127, 0, 0, 1})), 1_700_000_000_000L, 600_000L));

        ApplicationPathFilter filter = new ApplicationPathFilter((byte) 6, new Ipv4Address("10.0.0.2"), new Ipv4Address("10.0.0.1"), (short) 443, null);

        // Protocol and addresses agree, so the port mismatch, 80 against 443, is what must reject
        // the flow.
        assertFalse(filter.accept(flow));
    }
}

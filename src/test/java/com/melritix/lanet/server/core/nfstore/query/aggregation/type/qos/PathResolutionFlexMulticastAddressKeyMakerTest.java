package com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecordImpl;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import org.junit.jupiter.api.Test;

class PathResolutionFlexMulticastAddressKeyMakerTest {

    private static final Template TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
            .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
            .addFieldWithMaxLength(SnmpInfoElements.IPV4_DST_ADDR)
            .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
            .build();

    private static FlexDataRecord record(String dst) throws Exception {
        DataRecordBuilder builder = new DataRecordBuilder(TEMPLATE,
                CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(TEMPLATE)), true);
        // Interfaces 1 and 2 fill the first two template fields.
        builder.addFieldValue(new UnsignedInteger(1));
        builder.addFieldValue(new UnsignedInteger(2));
        builder.addFieldValue(new Ipv4Address(dst));
        // DSCP 46 is the same in every record, so only the destination differs between records.
        builder.addFieldValue(new UnsignedByte((byte) 46));
        return new FlexDataRecordImpl(DataRecord.interpret(TEMPLATE, builder.build(),
                new BandPath<>(Path.root(), new ExporterId(new byte[]{127, 0, 0, 1})), 0L));
    }

    /** A unicast record yields no key and must not change the key of the multicast record after it. */
    @Test
    void unicastRecordDoesNotAffectNextKey() throws Exception {
        FlexKeyMaker.KeyExtractor used = new PathResolutionFlexMulticastAddressKeyMaker().getKeyExtractor();
        used.getKey(record("10.0.0.1"));
        assertEquals(new PathResolutionFlexMulticastAddressKeyMaker().getKeyExtractor().getKey(record("239.1.1.1")),
                used.getKey(record("239.1.1.1")));
    }
}

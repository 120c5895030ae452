/*
 * Checks that the bidirectional subnet pair key maker gives one key for both directions of a
 * conversation, even when each end has its own mask. The helper builds IPFIX records from a fixed
 * template of source address and mask and destination address and mask, adding values in template
 * order, and the test swaps the two ends to compare keys from one extractor.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.UnsignedByte;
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

class FlexSrcDstBidirPairSubnetKeyMakerTest {

    /**
     * IPFIX template with id 1; the order of its fields fixes the order in which record adds
     * values.
     */
    private static final Template TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.IPV4_SRC_ADDR)
            .addFieldWithMaxLength(SnmpInfoElements.SRC_MASK)
            .addFieldWithMaxLength(SnmpInfoElements.IPV4_DST_ADDR)
            .addFieldWithMaxLength(SnmpInfoElements.DST_MASK)
            .build();

    private static FlexDataRecord record(String src, int srcMask, String dst, int dstMask) throws Exception {
        DataRecordBuilder builder = new DataRecordBuilder(TEMPLATE,
                CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(TEMPLATE)), true);
        builder.addFieldValue(new Ipv4Address(src));
        // The mask is cast to a byte for UnsignedByte; 8 and 16 fit well within one byte.
        builder.addFieldValue(new UnsignedByte((byte) srcMask));
        builder.addFieldValue(new Ipv4Address(dst));
        builder.addFieldValue(new UnsignedByte((byte) dstMask));
        // Wraps the interpreted record for the key extractor, with the root path, a loopback
        // exporter id and 0 as the final argument.
        return new FlexDataRecordImpl(DataRecord.interpret(TEMPLATE, builder.build(),
                new BandPath<>(Path.root(), new ExporterId(new byte[]{127, 0, 0, 1})), 0L));
    }

    /** 10.1.2.3/8 and 10.0.5.6/16 both reduce to 10.0.0.0; each direction must give the same key. */
    @Test
    void bothDirectionsOfSameNetworkWithDifferentMasksShareKey() throws Exception {
        // One extractor serves both calls, so the second key is also built after earlier use.
        FlexKeyMaker.KeyExtractor extractor = new FlexSrcDstBidirPairSubnetKeyMaker().getKeyExtractor();
        // The second record swaps source and destination together with their masks; each address
        // reduced by its own mask gives the same network, so the two keys must be equal.
        assertEquals(extractor.getKey(record("10.1.2.3", 8, "10.0.5.6", 16)),
                extractor.getKey(record("10.0.5.6", 16, "10.1.2.3", 8)));
    }
}

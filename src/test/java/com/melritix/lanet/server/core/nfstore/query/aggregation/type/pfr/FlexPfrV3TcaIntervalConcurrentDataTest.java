/*
 * Checks that FlexPfrV3TcaIntervalConcurrentData aggregates an IPFIX record that carries only the
 * total flow count and the unreachable count. The test builds a two-field template, fills it with
 * 5 and 3 in template order, wraps the interpreted record, aggregates it once and reads each field
 * back as a long.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecordImpl;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import org.junit.jupiter.api.Test;

class FlexPfrV3TcaIntervalConcurrentDataTest {

    /** The long-term record of the TCA by site report holds only the flow and unreachable counts. */
    @Test
    void longTermRecordWithOnlyUnreachCountIsAggregated() throws Exception {
        // Only these two fields exist in the record; no other field is present for the aggregation
        // to use.
        Template template = new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT)
                .build();
        DataRecordBuilder builder = new DataRecordBuilder(template,
                CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(template)), true);
        // Total flows of 5 as an unsigned long, filling the first template field.
        builder.addFieldValue(new UnsignedLong(5));
        // Unreachable count of 3 as an unsigned integer, filling the second field.
        builder.addFieldValue(new UnsignedInteger(3));
        DataRecord record = DataRecord.interpret(template, builder.build(),
                new BandPath<>(Path.root(), new ExporterId(new byte[]{127, 0, 0, 1})), 0L);

        FlexPfrV3TcaIntervalConcurrentData data = new FlexPfrV3TcaIntervalConcurrentData();
        // A single record is aggregated, so each aggregated value should equal the value written
        // into it.
        data.aggregateDataRecord(new FlexDataRecordImpl(record), true, null, null);

        // Both values come back as longs, 5 and 3, although the unreachable count was written as
        // an unsigned integer.
        assertEquals(5L, data.getAggregatedValue(SnmpInfoElements.TOTAL_FLOWS_EXP.getId()));
        assertEquals(3L, data.getAggregatedValue(SnmpInfoElements.LIVEACTION_PFRV3_UNREACH_COUNT.getId()));
    }
}

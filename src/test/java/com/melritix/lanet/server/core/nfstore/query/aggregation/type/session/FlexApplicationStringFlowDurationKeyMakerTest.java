/*
 * Checks that the flow duration key maker labels a record Long-Lived when its start and end are
 * given only in IPFIX seconds fields. The key the extractor returns is interpreted against the key
 * maker's own template so the duration name can be read back as a field.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.UnsignedInteger;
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

class FlexApplicationStringFlowDurationKeyMakerTest {

    /**
     * Root path and loopback exporter id, shared by the data record and the key record.
     */
    private static final BandPath<String, ExporterId> BAND_PATH = new BandPath<>(Path.root(), new ExporterId(new byte[]{127, 0, 0, 1}));

    /** Start and end only in the seconds fields: 100 seconds apart is a long-lived flow. */
    @Test
    void secondsFieldsAreComparedInMilliseconds() throws Exception {
        // No millisecond start or end fields are present, so the duration can only come from the
        // seconds fields.
        Template template = new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.FLOW_START_SECONDS)
                .addFieldWithMaxLength(SnmpInfoElements.FLOW_END_SECONDS)
                .build();
        DataRecordBuilder builder = new DataRecordBuilder(template,
                CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(template)), true);
        builder.addFieldValue(new UnsignedInteger(1_700_000_000));
        // End minus start is 100 s, or 100,000 ms once the seconds are scaled; read as raw
        // milliseconds it would be only 100.
        builder.addFieldValue(new UnsignedInteger(1_700_000_100));
        FlexDataRecordImpl record = new FlexDataRecordImpl(DataRecord.interpret(template, builder.build(), BAND_PATH, 0L));

        FlexApplicationStringFlowDurationKeyMaker keyMaker = new FlexApplicationStringFlowDurationKeyMaker();
        // The key is interpreted with getKeyTemplate like any data record, so its fields can be
        // read by info element.
        DataRecord key = DataRecord.interpret(keyMaker.getKeyTemplate(), keyMaker.getKeyExtractor().getKey(record), BAND_PATH, 0L);

        assertEquals("Long-Lived", key.readFieldValue(SnmpInfoElements.LIVEACTION_FLOW_DURATION_NAME));
    }
}

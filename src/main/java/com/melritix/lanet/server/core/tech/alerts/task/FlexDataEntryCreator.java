/*
 * Encodes an ordered list of values into a data record for a fixed template and wraps it as a flex
 * data entry. The entry is placed at the alert-store insertion path resolved for the device. One
 * builder is created per instance and reused, and each createEntry call clears it before adding
 * values. Encoding failures are logged and produce null instead of an exception.
 */
package com.melritix.lanet.server.core.tech.alerts.task;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl;
import com.melritix.lanet.commons.core.tech.alert.store.AlertStoreSchemaManager;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexDataEntryCreator {
    private static final Logger LOGGER = LogManager.getLogger();
    private final DataRecordBuilder dataRecordBuilder;

    public FlexDataEntryCreator(final Template template) {
        // The builder is given the info element map that SnmpInfoElements derives for this
        // template.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap(template),
                true);
        this.dataRecordBuilder = dataRecordBuilder;
    }

    public FlexDataEntry createEntry(final DeviceSerial deviceSerial, final List<Object> values) {
        // Clearing first keeps values from the previous call out of this record, since the builder
        // is shared across calls.
        dataRecordBuilder.clear();
        try {
            // Each value fills the next template field in order, so both the count and the types
            // must match the template.
            for (final Object value : values) {
                dataRecordBuilder.addFieldValue(value);
            }

            final ImmutableByteBuffer dataRecordByteBuffer = dataRecordBuilder.build();
            // The path is resolved from the device serial, which ties each entry to that device in
            // the alert store.
            final BandPath<String, ExporterId> bandPath = AlertStoreSchemaManager.resolveInsertionPath(deviceSerial);
            // The encoded bytes are interpreted back against the same template to produce a
            // readable DataRecord.
            final DataRecord dataRecord = DataRecord.interpret(dataRecordBuilder.getTemplate(), dataRecordByteBuffer, bandPath, 0L);
            final FlexDataEntry flexDataEntry = new FlexDataEntryImpl(dataRecord);
            return flexDataEntry;
        } catch (final InvalidDataException e) {
            LOGGER.error("Unable to create flex data record", e);
        }
        // Reached only after an InvalidDataException, so callers must handle a null result.
        return null;
    }
}

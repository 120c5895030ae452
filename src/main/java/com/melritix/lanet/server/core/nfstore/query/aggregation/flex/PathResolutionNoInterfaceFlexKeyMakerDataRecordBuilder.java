/*
 * Adds the exporter id and the direction to a key builder for path-resolution keys that carry no
 * interface fields. The direction is read with the IPFIX or NetFlow v9 element matching the
 * record's flow version. It is always written under the IPFIX direction id, because the key
 * templates it fills are IPFIX.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.DIRECTION;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.EXPORTER_ID;

import com.melritix.commons.lang.UnsignedByte;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public final class PathResolutionNoInterfaceFlexKeyMakerDataRecordBuilder implements Serializable {

    /**
     * Static-only helper; the private constructor keeps it from being instantiated.
     */
    private PathResolutionNoInterfaceFlexKeyMakerDataRecordBuilder() {
    }


    public static void addToPathResolutionAggregation(final DataRecordBuilder dataRecordBuilder, final FlexDataRecord dataRecord) throws InvalidDataException {

        final FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();

        // Taken from the record's exporter id rather than read as a field value.
        dataRecordBuilder.addFieldValue(EXPORTER_ID.getId(), dataRecord.getExporterId().getData());

        // if by some sort of accident, direction does not exist, use 0xFF
        final UnsignedByte direction = dataRecord.readFieldValueOrNull((flowVersion == FlowVersion.IPFIX) ? DIRECTION : SnmpInfoElementsV9.DIRECTION);

        if (direction != null) {
            dataRecordBuilder.addFieldValue(DIRECTION.getId(), direction);
        } else {
            // The cast byte -1 is 255 when read unsigned, so records missing a direction still get
            // a key and are all grouped under that one value.
            dataRecordBuilder.addFieldValue(DIRECTION.getId(), new UnsignedByte((byte) -1));
        }
    }

}

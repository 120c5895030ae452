/*
 * Builds aggregation keys from a record's exporter id and its output interface index. The exporter
 * id comes from the record's field when present, otherwise from the record's exporter. The output
 * interface is read with the IPFIX or NetFlow v9 element, depending on the record's version. Each
 * getKeyExtractor call creates one DataRecordBuilder that its returned function reuses for every
 * record and clears after a build failure.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.network;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;

import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Immutable
public final class FlexDstInterfaceKeyMaker implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Two-field key: exporter id, then OUTPUT_SNMP under its IPFIX id.
     */
    private static final Template KEY_TEMPLATE =
            new Template.Builder(FlowVersion.IPFIX, 1)
                    .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
                    .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
                    .build();

    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPATE_MAP =
            CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    @Override
    public FlexDstInterfaceKeyMaker makeNew() {
        // Returns the same instance because all state is static; builders exist only inside
        // extractors.
        return this;
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
	public boolean isSupported(FlexDataRecord flexDataRecord) {
    	// Every record is accepted; if OUTPUT_SNMP is missing, a null is added for it.
    	return true;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // Only the IPFIX id of OUTPUT_SNMP is listed.
        return CollectionUtils.toImmutableSet(new InfoElementId[]{SnmpInfoElements.OUTPUT_SNMP.getId()});
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPATE_MAP, true);

        return dataRecord -> {
            try {
            	// The EXPORTER_ID element is read with its IPFIX definition for every record
            	// version; a null result falls back to the exporter the record came from.
            	final ByteBuffer exporterIdByteBuffer =
                        dataRecord.readFieldValueOrNull(SnmpInfoElements.EXPORTER_ID);
            	if (exporterIdByteBuffer != null) {
            		dataRecordBuilder.addFieldValue(SnmpInfoElements.EXPORTER_ID.getId(), exporterIdByteBuffer);
            	}
            	else {
            		dataRecordBuilder.addFieldValue(SnmpInfoElements.EXPORTER_ID.getId(), dataRecord.getExporterId().getData());    
            	}
                
                // A record with any version other than IPFIX is read using the v9 OUTPUT_SNMP
                // element. The value is stored under the IPFIX id, so IPFIX and v9 records produce
                // keys with the same layout.
                dataRecordBuilder.addFieldValue(
                		SnmpInfoElements.OUTPUT_SNMP.getId(),
                        dataRecord.readFieldValueOrNull(
                        		dataRecord.getTemplate().getFlowVersion() == FlowVersion.IPFIX
                        		? SnmpInfoElements.OUTPUT_SNMP
                        		: SnmpInfoElementsV9.OUTPUT_SNMP));

                return dataRecordBuilder.build();
            }
            catch (InvalidDataException e) {
                LOGGER.error("unable to build dataRecord", e);
                // Clearing discards the exporter id added before the failure, so the next record
                // starts from an empty builder.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }
}

/*
 * Builds aggregation keys of exporter id plus one interface index, choosing the input or output
 * interface from the record's direction field. The isInbound flag decides the interface when the
 * direction is missing or UNKNOWN. Direction values other than INGRESS, EGRESS and UNKNOWN make
 * the extractor return null. Each extractor reuses one DataRecordBuilder and reads isInbound from
 * this instance on every call, so the flag's current value applies even to extractors created
 * earlier. Unlike the other key makers here, the class holds mutable state, so makeNew returns a
 * copy.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.network;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FlexDirectionInterfaceKeyMaker implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * NetFlow v9 versions of the direction and interface elements, resolved once here so that each
     * record read only has to choose between two constants.
     */
    private static final InfoElement<UnsignedByte> DIRECTION_V9 =
            SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.DIRECTION);

    private static final InfoElement<UnsignedInteger> INTERFACE_INDEX_V9 =
            SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.INTERFACE_INDEX);

    private static final InfoElement<UnsignedInteger> OUTPUT_SNMP_V9 =
            SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.OUTPUT_SNMP);

    /**
     * The chosen interface, from INTERFACE_INDEX or OUTPUT_SNMP, is always stored in the single
     * LIVEACTION_INTERFACE_COMBINED slot, so inbound and outbound keys share one layout.
     */
    private static final Template KEY_TEMPLATE =
            new Template.Builder(FlowVersion.IPFIX, 1)
                    .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
                    .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED)
                    .build();

    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPATE_INFOELEMENT_MAP =
            CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * Fallback choice when a record has no direction or an UNKNOWN one: true selects
     * INTERFACE_INDEX, false selects OUTPUT_SNMP.
     */
    private boolean isInbound = true;

    public FlexDirectionInterfaceKeyMaker() {
    }

    public FlexDirectionInterfaceKeyMaker(boolean isInbound) {
        this.isInbound = isInbound;
    }
    
    public void setIsInbound(final boolean isInbound) {
    	// Changes the behavior of extractors already handed out, because the lambda reads this
    	// field when it runs rather than copying it.
    	this.isInbound = isInbound;
    }

    @Override
    public FlexDirectionInterfaceKeyMaker makeNew() {
        // Copies only isInbound; a later setIsInbound on either instance does not affect the
        // other.
        return new FlexDirectionInterfaceKeyMaker(isInbound);
    }

    @Override
	public boolean isSupported(FlexDataRecord flexDataRecord) {
    	// Every record is accepted; a record whose direction is not handled is dropped later, when
    	// the extractor returns null.
    	return true;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // Lists the IPFIX ids only, even though the extractor also reads the v9 elements and the
        // exporter id.
        return CollectionUtils.toImmutableSet(new InfoElementId[]{SnmpInfoElements.INTERFACE_INDEX.getId(),
                SnmpInfoElements.OUTPUT_SNMP.getId()});
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPATE_INFOELEMENT_MAP, true);

        return dataRecord -> {
          final FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();

            try {
            	// Exporter Id
            	if (dataRecord.hasInfoElementId(SnmpInfoElements.EXPORTER_ID.getId())) {
            		dataRecordBuilder.addFieldValue(SnmpInfoElements.EXPORTER_ID.getId(),
            				dataRecord.readFieldValue(SnmpInfoElements.EXPORTER_ID));
            	}
            	else {
            		dataRecordBuilder.addFieldValue(SnmpInfoElements.EXPORTER_ID.getId(),
            				dataRecord.getExporterId().getData());
            	}

                // The null direction branch and the UNKNOWN branch below pick the interface the
                // same way, both using isInbound. For example, with isInbound false, a v9 record
                // with no direction field is keyed on OUTPUT_SNMP_V9.
                final UnsignedByte direction = dataRecord.readFieldValueOrNull(
                		(flowVersion == FlowVersion.IPFIX)
                		? SnmpInfoElements.DIRECTION
                		: DIRECTION_V9);
                if (direction == null) {
                    // Check isInBoundDirection
                    if (isInbound) {
                        dataRecordBuilder.addFieldValue(
                        		SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED.getId(),
                        		dataRecord.readFieldValueOrNull(
                        				flowVersion == FlowVersion.IPFIX
                        				? SnmpInfoElements.INTERFACE_INDEX
                        				: INTERFACE_INDEX_V9));
                    }
                    else {
                        dataRecordBuilder.addFieldValue(
                        		SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED.getId(),
                        		dataRecord.readFieldValueOrNull(
                        				flowVersion == FlowVersion.IPFIX
                        				? SnmpInfoElements.OUTPUT_SNMP
                        				: OUTPUT_SNMP_V9));
                    }
                }
                else if (NFDataDirection.INGRESS.getFlowDataValue() == direction.byteValue()) {
                    // INGRESS always keys on the input interface, whatever isInbound says.
                    dataRecordBuilder.addFieldValue(
                    		SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED.getId(),
                    		dataRecord.readFieldValueOrNull(
                    				flowVersion == FlowVersion.IPFIX
                    				? SnmpInfoElements.INTERFACE_INDEX
                    				: INTERFACE_INDEX_V9
                    				));
                }
                else if (NFDataDirection.EGRESS.getFlowDataValue() == direction.byteValue()) {
                    // EGRESS always keys on the output interface, whatever isInbound says.
                    dataRecordBuilder.addFieldValue(
                    		SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED.getId(),
                    		dataRecord.readFieldValueOrNull(
                    				flowVersion == FlowVersion.IPFIX
                    				? SnmpInfoElements.OUTPUT_SNMP
                    				: OUTPUT_SNMP_V9));
                }
                else if (NFDataDirection.UNKNOWN.getFlowDataValue() == direction.byteValue()) {
                    if (isInbound) {
                        dataRecordBuilder.addFieldValue(
                        		SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED.getId(),
                        		dataRecord.readFieldValueOrNull(
                        				flowVersion == FlowVersion.IPFIX
                        				? SnmpInfoElements.INTERFACE_INDEX
                        				: INTERFACE_INDEX_V9));
                    }
                    else {
                        dataRecordBuilder.addFieldValue(
                        		SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED.getId(),
                        		dataRecord.readFieldValueOrNull(
                        				flowVersion == FlowVersion.IPFIX
                        				? SnmpInfoElements.OUTPUT_SNMP
                        				: OUTPUT_SNMP_V9));
                    }
                }
                else {
                    // Any other direction byte drops the record: the exporter id already added is
                    // cleared so it does not leak into the next key.
                    dataRecordBuilder.clear();
                    return null;
                }
                return dataRecordBuilder.build();
            }
            catch (InvalidDataException | NoSuchFieldException e) {
                LOGGER.error("unable to build dataRecord", e);
                // Clearing after a failed read or build discards any partly filled key before the
                // builder is used for the next record.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

    @Override
    public Template getKeyTemplate()
    {
        return KEY_TEMPLATE;
    }
}

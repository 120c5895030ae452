/*
 * Turns each flow record into an aggregation key that holds one service-provider string, found
 * from the record's interface index and exporter. getKeyExtractor returns a lambda that reads the
 * interface index, asks the shared mapper for the provider and encodes it with a builder that
 * lives as long as that lambda. setServices must run before any extractor is used, because the
 * lambda calls the mapper directly. A record whose provider cannot be resolved yields a null key.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FlexPfrv3SpIngressKeyMaker implements FlexKeyMaker
{
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * One-field IPFIX template, so every key this class builds holds only the service-provider
     * semantic value.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
        .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC)
        .build();

    /**
     * The template's fields looked up by id, handed to each DataRecordBuilder so it can encode the
     * key value.
     */
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * Null until setServices runs; being transient, Java serialization would leave it out.
     */
    private transient Pfrv3FieldsToLaSemanticsMapper mapper;

    /**
     * The fresh instance has no mapper, so setServices must be called on it as well.
     */
    @Override
    public FlexPfrv3SpIngressKeyMaker makeNew()
    {
        return new FlexPfrv3SpIngressKeyMaker();
    }

    @Override
    public Template getKeyTemplate()
    {
        return KEY_TEMPLATE;
    }

    /**
     * Every record is accepted here; a record lacking the needed fields is filtered later, when
     * the extractor returns null for it.
     */
    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord)
    {
        return true;
    }

    /**
     * No field is demanded up front, because the extractor reads the interface index and exporter
     * fields itself and handles their absence.
     */
    @Override
    public Set<InfoElementId> getRequiredIds()
    {
        return CollectionUtils.emptyImmutableSet();
    }

    @Override
    public KeyExtractor getKeyExtractor()
    {
        // One builder per extractor, reused for every record that lambda handles; it holds state
        // between addFieldValue and build.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return dataRecord -> {

            ExporterId exporterId = dataRecord.getExporterId();

            try
            {
                FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
                // Any flow version other than IPFIX uses the NetFlow v9 elements; the exporter-id
                // field on the next line is chosen the same way.
                InfoElement<UnsignedInteger> ifindexElement = FlowVersion.IPFIX.equals(flowVersion) ? SnmpInfoElements.INTERFACE_INDEX : SnmpInfoElementsV9.INTERFACE_INDEX;
                InfoElement<ByteBuffer> exporterIdByteBuffer = FlowVersion.IPFIX.equals(flowVersion) ? SnmpInfoElements.EXPORTER_ID : SnmpInfoElementsV9.EXPORTER_ID;

                UnsignedInteger ifIndexOfBr = dataRecord.readFieldValueOrNull(ifindexElement);

                // Without an interface index no provider can be resolved, so the record yields no
                // key.
                if (ifIndexOfBr == null)
                {
                    return null;
                }

                // The first attempt uses the exporter id attached to the record object.
                String serviceProvider = mapper.resolveServiceProvider(ifIndexOfBr, exporterId);

                // If that lookup fails and the record carries its own exporter-id field, the
                // lookup is retried with an ExporterId built from that field's bytes.
                if (serviceProvider == null) {
                    ByteBuffer expIdField = dataRecord.readFieldValueOrNull(exporterIdByteBuffer);

                    if (expIdField != null) {
                        ExporterId exporterIdElement = new ExporterId(expIdField);
                        serviceProvider = mapper.resolveServiceProvider(ifIndexOfBr, exporterIdElement);
                    }
                }

                // Reached when both lookups failed or the exporter-id field was absent.
                if (serviceProvider == null)
                {
                    return null;
                }

                try
                {
                    dataRecordBuilder.addFieldValue(serviceProvider);
                    return dataRecordBuilder.build();
                }
                catch (InvalidDataException e)
                {
                    LOGGER.error("", e);
                    // Clearing drops any value already added, so the next record starts from an
                    // empty builder instead of inheriting this record's partial key.
                    dataRecordBuilder.clear();
                    return null;
                }
            }
            catch (InvalidDataException e)
            {
                // Reading the template or a field failed; the record is skipped and the log names
                // the exporter it came from.
                LOGGER.error("unable to create key for " + exporterId, e);
                return null;
            }
        };
    }

    /**
     * Rejects any null service and replaces any earlier mapper; the lambdas read this field when
     * they run, so they use the newest mapper.
     */
    public void setServices(UserDefinedEntityProperties userDefinedEntityProperties,
        DeviceToInterfaceInfoMap deviceToInterfaceInfoMap, CapacityService capacityService)
    {
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(deviceToInterfaceInfoMap);
        ValidationUtils.checkNull(capacityService);
        this.mapper = new Pfrv3FieldsToLaSemanticsMapper(userDefinedEntityProperties, deviceToInterfaceInfoMap, capacityService);
    }
}

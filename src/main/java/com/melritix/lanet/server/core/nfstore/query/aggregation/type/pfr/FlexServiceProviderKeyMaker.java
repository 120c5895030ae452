/*
 * Builds aggregation keys from the service provider resolved for a record's border-router
 * interface, and stores that provider's capacity beside each key. serviceProviderLookup picks the
 * interface-index field from the data direction, or falls back to the input and then the output
 * interface. It then asks the mapper for the provider, passing the border-router address when the
 * record has one. The extractor encodes the result, looks up capacity for the same direction and
 * records it in capacityValueMapper for getMappedValues. setServices must run before extraction,
 * and setDataDirection changes which interface field is read.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexValueMapperKeyMaker;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerUtils;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexValueMapperImpl;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexServiceProviderKeyMaker implements FlexKeyMaker, FlexValueMapperKeyMaker
{
    private static final Logger LOGGER = LogManager.getLogger();

    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
        .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC)
        .build();

    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * NetFlow v9 forms of the output-interface, input-interface and border-router IPv4 fields,
     * used whenever the record's template is not IPFIX.
     */
    private static final InfoElement<UnsignedInteger> V9_OUT_IF = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.OUTPUT_SNMP);
    private static final InfoElement<UnsignedInteger> V9_IN_IF = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.INTERFACE_INDEX);
    private static final InfoElement<Ipv4Address> V9_BR_IP = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IPV4_BR_ADDR);

    private transient Pfrv3FieldsToLaSemanticsMapper mapper;
    /**
     * When true, a provider with no known capacity produces no key; when false the key is kept
     * with no capacity stored.
     */
    private final boolean requiresCapacity;
    private final FlexValueMapperImpl capacityValueMapper = new FlexValueMapperImpl();
    private NFDataDirectionMatchType dataDirection = NFDataDirectionMatchType.ANY;

    public FlexServiceProviderKeyMaker(boolean requiresCapacity)
    {
        this.requiresCapacity = requiresCapacity;
    }

    /**
     * Copies requiresCapacity only, so the new instance starts at ANY with no mapper.
     */
    @Override
    public FlexServiceProviderKeyMaker makeNew()
    {
        return new FlexServiceProviderKeyMaker(requiresCapacity);
    }

    @Override
    public Template getKeyTemplate()
    {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord)
    {
        return true;
    }

    @Override
    public Set<InfoElementId> getRequiredIds()
    {
        return CollectionUtils.emptyImmutableSet();
    }

    /**
     * Callable on its own, without building a key. It passes on InvalidDataException from field
     * reads and returns null when no interface index or provider is found.
     */
    public String serviceProviderLookup(FlexDataRecord dataRecord) throws InvalidDataException
    {
        ExporterId exporterId = FlexKeyMakerUtils.readOrGetExporterId(dataRecord);

        FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
        boolean isIpfix = FlowVersion.IPFIX.equals(flowVersion);
        // A non-null element means the direction picks one interface field; null leads to the
        // input-then-output fallback below.
        InfoElement<UnsignedInteger> ifindexElement = FlexKeyMakerUtils.resolveIfIndexInfoElementForDirectionOrNull(dataRecord, dataDirection);
        InfoElement<Ipv4Address> brIpElement = FlowVersion.IPFIX.equals(flowVersion) ? SnmpInfoElements.IPV4_BR_ADDR : V9_BR_IP;

        // Null when the record has no border-router address, which selects the plain
        // exporter-based lookup.
        Ipv4Address brIp = dataRecord.readFieldValueOrNull(brIpElement);

        UnsignedInteger ifIndexOfBr;

        // Initialize output
        String serviceProvider = null;

        if (ifindexElement != null)
        {
            // In this branch a missing interface index is still passed to the mapper as null.
            ifIndexOfBr = dataRecord.readFieldValueOrNull(ifindexElement);

            // With a border router address, the mapper may apply its workaround lookup
            serviceProvider = brIp == null ? mapper.resolveServiceProvider(ifIndexOfBr, exporterId) : mapper.resolveServiceProviderOrUseCiscoBugWorkaround(ifIndexOfBr, brIp, dataRecord);
        }
        else
        {
            // Example: an IPFIX record with no input interface but with output interface 7
            // resolves the provider for index 7.
            ifIndexOfBr = dataRecord.readFieldValueOrNull(isIpfix ? SnmpInfoElements.INTERFACE_INDEX : V9_IN_IF);
            if (ifIndexOfBr == null)
            {
                ifIndexOfBr = dataRecord.readFieldValueOrNull(isIpfix ? SnmpInfoElements.OUTPUT_SNMP : V9_OUT_IF);
            }

            // With neither interface field present, the lookup is skipped and null is returned.
            if (ifIndexOfBr != null)
            {
                serviceProvider = brIp == null ? mapper.resolveServiceProvider(ifIndexOfBr, exporterId) : mapper.resolveServiceProviderOrUseCiscoBugWorkaround(ifIndexOfBr, brIp, dataRecord);
            }
        }

        return serviceProvider;
    }

    @Override
    public KeyExtractor getKeyExtractor()
    {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);

        return dataRecord -> {

            ExporterId exporterId = FlexKeyMakerUtils.readOrGetExporterId(dataRecord);
            try
            {
                String serviceProvider = serviceProviderLookup(dataRecord);
                if (serviceProvider == null)
                {
                    return null;
                }

                // The value is placed by the semantic's element id, which is the single field of
                // the key template.
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId(), serviceProvider);
                ImmutableByteBuffer byteBuffer = dataRecordBuilder.build();
                // Capacity is looked up from the provider name and direction alone; the interface
                // index plays no part here.
                Long capacity = mapper.resolveSpCapacity(serviceProvider, dataDirection);
                // Example: with requiresCapacity true and no capacity for the provider, the record
                // yields null and is left out; with false, the key is returned with no capacity
                // stored.
                if (capacity != null) {
                    capacityValueMapper.addMappedValue(byteBuffer, SnmpInfoElements.LIVEACTION_CAPACITY, new UnsignedLong(capacity));
                } else {
                    if (!requiresCapacity)
                    {
                        return byteBuffer;
                    }
                    return null;
                }

                return byteBuffer;
            }
            catch (InvalidDataException e)
            {
                // Field-read failures inside serviceProviderLookup also land here, and the builder
                // is cleared so the next record starts empty.
                LOGGER.error("unable to create key for " + exporterId, e);
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

    /**
     * Rejects any null service; the new mapper replaces the previous one for all extractors of
     * this instance.
     */
    public void setServices(UserDefinedEntityProperties userDefinedEntityProperties,
        DeviceToInterfaceInfoMap deviceToInterfaceInfoMap, CapacityService capacityService)
    {
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(deviceToInterfaceInfoMap);
        ValidationUtils.checkNull(capacityService);
        this.mapper = new Pfrv3FieldsToLaSemanticsMapper(userDefinedEntityProperties, deviceToInterfaceInfoMap,
                capacityService);
    }

    @Override
    public Pair<InfoElement, Object> getMappedValues(ByteBuffer keyByteBuffer) {
        return capacityValueMapper.getMappedValue(keyByteBuffer);
    }

    /**
     * Null resets to ANY, so the lookup and the capacity query never see a null direction.
     */
    public void setDataDirection(NFDataDirectionMatchType dataDirection)
    {
        if (dataDirection == null)
        {
            this.dataDirection = NFDataDirectionMatchType.ANY;
        }
        else
        {
            this.dataDirection = dataDirection;
        }
    }
}

/*
 * Builds aggregation keys from the site resolved for a record's exporter and stores a capacity
 * value beside each key. The extractor from getKeyExtractor resolves the site and encodes it. It
 * then looks up the site's capacity, per interface when forBasicFlow is set, and stores it in
 * capacityValueMapper under the key's bytes, where getMappedValues later reads it back using the
 * same key. The direction set through setDataDirection steers both the interface choice and the
 * capacity lookup. setServices must supply the mapper before any extraction.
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

public class FlexPfrv3SrcSiteKeyMaker implements FlexKeyMaker, FlexValueMapperKeyMaker
{
    private static final Logger LOGGER = LogManager.getLogger();

    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
        .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC)
        .build();

    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    private transient Pfrv3FieldsToLaSemanticsMapper mapper;
    /**
     * When true, a site with no known capacity yields no key; when false the key is kept with no
     * capacity stored.
     */
    private final boolean requiresCapacity;
    /**
     * When true, capacity is resolved for the interface the flow used; when false the capacity
     * lookup gets a null interface index.
     */
    private final boolean forBasicFlow;
    /**
     * Maps key bytes to capacity: the extractor fills it and getMappedValues reads it.
     */
    private final FlexValueMapperImpl capacityValueMapper = new FlexValueMapperImpl();
    /**
     * ANY until setDataDirection gives another value.
     */
    private NFDataDirectionMatchType dataDirection = NFDataDirectionMatchType.ANY;

    public FlexPfrv3SrcSiteKeyMaker(boolean requiresCapacity, boolean forBasicFlow)
    {
        this.requiresCapacity = requiresCapacity;
        this.forBasicFlow = forBasicFlow;
    }

    /**
     * Copies both flags but neither the data direction nor the mapper, so the copy starts at ANY
     * and needs setServices.
     */
    @Override
    public FlexPfrv3SrcSiteKeyMaker makeNew()
    {
        return new FlexPfrv3SrcSiteKeyMaker(requiresCapacity, forBasicFlow);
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

    @Override
    public KeyExtractor getKeyExtractor()
    {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return dataRecord -> {

            ExporterId exporterId = FlexKeyMakerUtils.readOrGetExporterId(dataRecord);
            // An exporter with no site gives no key, before any interface or capacity work is
            // done.
            String site = mapper.resolveSite(exporterId);
            if (site == null)
            {
                return null;
            }

            try
            {
                dataRecordBuilder.addFieldValue(site);
                // The key is built before the capacity is known so that its bytes can serve as the
                // lookup key in capacityValueMapper.
                ImmutableByteBuffer byteBuffer = dataRecordBuilder.build();

                UnsignedInteger ifindex = null;
                Long capacity = null;

                if (forBasicFlow)
                {
                    // When the helper returns no element for the current direction, the else
                    // branch tries the input interface first and the output interface only if the
                    // input gives no capacity.
                    InfoElement<UnsignedInteger> ifindexElement = FlexKeyMakerUtils.resolveIfIndexInfoElementForDirectionOrNull(dataRecord, dataDirection);
                    if (ifindexElement != null)
                    {
                        ifindex = dataRecord.readFieldValueOrNull(ifindexElement);
                        // ifindex is null here when the record lacks that field, and the mapper
                        // receives it as is.
                        capacity = mapper.resolveSiteCapacity(site, exporterId, ifindex, dataDirection);
                    }
                    else
                        {
                        boolean isIpfix = FlowVersion.IPFIX.equals(dataRecord.getTemplate().getFlowVersion());
                        ifindex = dataRecord.readFieldValueOrNull(isIpfix ? SnmpInfoElements.INTERFACE_INDEX : FlexKeyMakerUtils.V9_IN_IF);
                        capacity = mapper.resolveSiteCapacity(site, exporterId, ifindex, dataDirection);
                        if (capacity == null)
                        {
                            ifindex = dataRecord.readFieldValueOrNull(isIpfix ? SnmpInfoElements.OUTPUT_SNMP : FlexKeyMakerUtils.V9_OUT_IF);
                            capacity = mapper.resolveSiteCapacity(site, exporterId, ifindex, dataDirection);
                        }
                    }
                }
                else
                {
                    // Without basic-flow handling, capacity is resolved for the site with a null
                    // interface index.
                    capacity = mapper.resolveSiteCapacity(site, exporterId, ifindex, dataDirection);
                }

                // Example: with requiresCapacity false and no capacity found, the site key is
                // still returned but no capacity is stored for it; with requiresCapacity true the
                // same record yields null and is left out.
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
                LOGGER.error("", e);
                // Clearing keeps a half-built value from leaking into the key of the next record.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

    /**
     * Only the interface map and capacity service are checked for null;
     * userDefinedEntityProperties reaches the mapper as given.
     */
    public void setServices(UserDefinedEntityProperties userDefinedEntityProperties,
        DeviceToInterfaceInfoMap deviceToInterfaceInfoMap, CapacityService capacityService)
    {
        ValidationUtils.checkNull(deviceToInterfaceInfoMap);
        ValidationUtils.checkNull(capacityService);
        this.mapper = new Pfrv3FieldsToLaSemanticsMapper(userDefinedEntityProperties, deviceToInterfaceInfoMap, capacityService);
    }

    /**
     * Null resets to ANY, so the field is never null when the extractor reads it.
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

    /**
     * Returns what the extractor stored for these key bytes; within this class, only keys for
     * which a capacity was found have an entry.
     */
    @Override
    public Pair<InfoElement, Object> getMappedValues(ByteBuffer keyByteBuffer) {
        return capacityValueMapper.getMappedValue(keyByteBuffer);
    }
}

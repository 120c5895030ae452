/*
 * Builds an aggregation key of device site, display-filter match label and DSCP for each flow
 * record. The two setServices overloads supply the state the extractor needs: one builds the
 * display-filter matcher and value wrapper factory, the other builds siteMap from site tags. The
 * function from getKeyExtractor looks up the site by exporter, asks getFilterMatchLabel for the
 * label, derives DSCP from the TOS byte, and returns the built key. Missing sites become
 * "Unspecified" and unmatched filters "Unknown", but the matcher itself must be set before
 * extraction.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.util.ReturnObjectValueMatcher;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinitionUtils;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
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
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterReturnObjectMatcherFactory;
import com.melritix.lanet.netflow.filters.display.NFServerValueObjectWrapperFactory;
import com.melritix.lanet.netflow.filters.display.NFServerValueObjectWrapperFactoryImpl;
import com.melritix.lanet.netflow.filters.display.NFValueObject;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedColorMappingDefinitionAlternateLabelWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FlexDscpFilterMatchKeyMaker implements FlexKeyMaker {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DEVICE_SITE)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_FILTER_MATCH_NAME)
            .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
            .build();

    /**
     * Info elements of KEY_TEMPLATE by id, which lets the builder take fields by id.
     */
    private final static ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_INFOELEMENT_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(FlexDscpFilterMatchKeyMaker.KEY_TEMPLATE));

    /**
     * A record needs only one of these ids; V9_REQUIRED_ID_LIST holds the same elements from the
     * V9 element set.
     */
    private static final ImmutableList<InfoElementId> IPFIX_REQUIRED_ID_LIST = CollectionUtils.toImmutableList(new InfoElementId[]{SnmpInfoElements.DST_TOS.getId(),
                                                                                                        SnmpInfoElements.SRC_TOS.getId(),
                                                                                                        SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId()});

    private static final ImmutableList<InfoElementId> V9_REQUIRED_ID_LIST = CollectionUtils.toImmutableList(new InfoElementId[]{SnmpInfoElementsV9.SRC_TOS.getId(),
                                                                                                      SnmpInfoElementsV9.DST_TOS.getId(),
                                                                                                      SnmpInfoElementsV9.DSCP_IPV6_TRAFFIC_CLASS.getId()});

    /**
     * Being transient, this field is not kept by Java serialization; getFilterMatchLabel recreates
     * it, with no country lookup, whenever it is null.
     */
    private transient NFServerValueObjectWrapperFactory wrapperFactory;
    /**
     * Set only by the display-filter setServices overload; getFilterMatchLabel calls it with no
     * null check.
     */
    private ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> matcher;
    /**
     * Null until the entity-properties setServices overload runs; while null, every key gets the
     * site "Unspecified".
     */
    private ImmutableMap<ExporterId, String> siteMap;

    @Override
    public FlexDscpFilterMatchKeyMaker makeNew() {
        return new FlexDscpFilterMatchKeyMaker();
    }

    public void setServices(ResolvedNFDisplayFilter displayFilter, CountryLookup countryLookup) {
        final NFDisplayFilterReturnObjectMatcherFactory nfDisplayFilterReturnObjectMatcherFactory = new NFDisplayFilterReturnObjectMatcherFactory();
        // The resolved default remaining setting is passed for two arguments, and the final flag
        // is false.
        this.matcher = nfDisplayFilterReturnObjectMatcherFactory.getNetflowDisplayFilterMatcher(displayFilter, ColorMappingDefinitionUtils.getResolvedDefaultRemainingSetting(),
                ColorMappingDefinitionUtils.getResolvedDefaultRemainingSetting(), false);
        // Wraps flow records with the given country lookup for the matcher; it replaces any
        // factory that getFilterMatchLabel may have created earlier.
        this.wrapperFactory = new NFServerValueObjectWrapperFactoryImpl(countryLookup);
    }

    public void setServices(UserDefinedEntityProperties userDefinedEntityProperties) {
        ValidationUtils.checkNull(userDefinedEntityProperties);

        final Map<ExporterId, String> tempSiteMap = new HashMap<>();

        // Only SITE tags are read; for each one, only device entities are mapped, and other entity
        // kinds are skipped.
        for(EntityTag entityTag: userDefinedEntityProperties.getAllTags(EntityTag.EntityTagType.SITE)) {
            Set<EntityId> entityIds = userDefinedEntityProperties.getEntityIdsForTag(entityTag);
            for(EntityId entityId: entityIds) {
                if (entityId instanceof DeviceEntityId) {
                    // A device listed under more than one site tag keeps the display name of the
                    // last tag visited, since put overwrites the earlier entry.
                    tempSiteMap.put(ExporterId.fromDeviceSerial(((DeviceEntityId) entityId).getDeviceSerial()), entityTag.getDisplayName());
                }
            }
        }


        // Replaces the whole map at once, so extractors already handed out see the new sites on
        // their next call.
        this.siteMap = CollectionUtils.toImmutableMap(tempSiteMap);
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // Build the key generator
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_INFOELEMENT_MAP, true);

        return dataRecord -> {
            try {

                String siteName = null;
                if(this.siteMap != null) {
                    // Prefer the EXPORTER_ID field, falling back to the record's exporter id
                    ExporterId exporterId = dataRecord.getExporterId();
                    // The EXPORTER_ID field, when present, overrides the record's own exporter id
                    // for the site lookup.
                    ByteBuffer exporterIdByteBuffer = dataRecord.readFieldValueOrNull(SnmpInfoElements.EXPORTER_ID);
                    if (exporterIdByteBuffer != null) {
                        exporterId = new ExporterId(exporterIdByteBuffer);
                    }
                    siteName = siteMap.get(exporterId);
                }

                // Covers both a missing siteMap and an exporter with no site tag.
                if (siteName == null) {
                    siteName = "Unspecified";
                }
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_DEVICE_SITE.getId(), siteName);


                // The three fields are added by id, so the order of these calls does not have to
                // follow the template.
                String filterMatchLabel = getFilterMatchLabel(dataRecord);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_FILTER_MATCH_NAME.getId(), filterMatchLabel);

                final byte tosByte = NetFlowEntryBusinessLogic.getTos(dataRecord);
                // Masking before the shift avoids sign extension: TOS 0xB8 masks to 184 and shifts
                // to DSCP 46, with the two ECN bits dropped.
                final int tosInt = tosByte & 0xFF;
                final byte dscp = (byte) (tosInt >> 2);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(), new UnsignedByte(dscp));

                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                LOGGER.error("unable to build dataRecord", e);
                // Clearing keeps partial fields out of the next key built with the shared builder;
                // null means no key for this record.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

    /**
     * Runs the display filter over the wrapped record and returns the label of the matching
     * mapping, or "Unknown" when the matcher returns null.
     */
    public String getFilterMatchLabel(FlexDataRecord dataRecord) {

        if (wrapperFactory == null) {
            // Created lazily without a country lookup, so if the display-filter overload never
            // ran, country-based values have no lookup to resolve them.
            wrapperFactory = new NFServerValueObjectWrapperFactoryImpl(null);
        }

        ResolvedColorMappingDefinition matchValue = matcher.matches(wrapperFactory.getFlowValueObjectWrapper(dataRecord));

        String filterMatchLabel = "Unknown";
        if (matchValue != null) {
            // The label is read through the alternate-label wrapper rather than taken directly
            // from the match.
            ResolvedColorMappingDefinitionAlternateLabelWrapper wrappedMatched = new ResolvedColorMappingDefinitionAlternateLabelWrapper(matchValue);
            filterMatchLabel = wrappedMatched.getLabel();
        }

        return filterMatchLabel;
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        final FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();

        boolean isSupported = false;
        // Only IPFIX records are checked against the IPFIX ids; every other flow version is
        // checked against the V9 ids.
        if (flowVersion == FlowVersion.IPFIX) {
            isSupported = flexDataRecord.hasAnyInfoElementIds(IPFIX_REQUIRED_ID_LIST);
        } else {
            isSupported = flexDataRecord.hasAnyInfoElementIds(V9_REQUIRED_ID_LIST);
        }

        return isSupported;
    }


    @Override
    public Set<InfoElementId> getRequiredIds() {
        // Empty because isSupported decides support from any one of several alternative ids.
        return CollectionUtils.<InfoElementId>emptyImmutableSet();
    }
}

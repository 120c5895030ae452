/*
 * Builds an aggregation key record from each flow record, following a key template. The
 * constructor works out everything the extractor needs ahead of time. It maps each template id to
 * its element and pairs each element with its NetFlow v9 counterpart. It also computes the
 * required ids for IPFIX and for v9, leaving out the exporter id and any optional or derived ids.
 * The extractor walks those pairs in template order and fills a shared record builder. Exporter
 * ids, optional fields that are missing, interface indexes and derived fields each get special
 * handling. When key checking is on, isSupported tests a record against the required ids for its
 * own flow version.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationProjectionFilter;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexKeyMakerFlexibleImpl implements FlexKeyMaker, DerivedKeysExtractorsServiceSetter {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Template id to element, passed to the record builder so it can type the key fields.
     */
    private final ImmutableMap<InfoElementId, InfoElement<?>> infoElementMap;
    private final Template keyTemplate;

    /**
     * Ids a record must carry when key checking is on; for example, a template with exporter id,
     * direction and field X, where direction is optional, leaves only X here.
     */
    private final ImmutableSet<InfoElementId> infoElementIdsForRequired;
    /**
     * The same required ids translated to their NetFlow v9 ids, used for records that are not
     * IPFIX.
     */
    private final ImmutableSet<InfoElementId> infoElementIdsForRequiredV9;
    /**
     * IPFIX element first, v9 counterpart second, in template order; the extractor walks this list
     * to fill the key.
     */
    private final ImmutableList<ImmutablePair<InfoElement<?>, InfoElement<?>>> keyTemplateInfoElementsIpfixV9Pair;

    private final ImmutableSet<InfoElementId> optionalInfoElementIds;
    private final ImmutableSet<InfoElementId> derivedInfoElementIds;

    /**
     * When false, isSupported accepts every record without looking at its fields.
     */
    private final boolean isCheckKeysSupported;
    /**
     * Chooses whether the exporter id key field is read from the record's field or taken from the
     * record's exporter.
     */
    private final boolean readExporterIdFromField;
    /**
     * Null when there are no derived ids; it is only used for derived ids, so it is never reached
     * in that case.
     */
    private final DerivedKeyFieldFlexDataRecordExtractors derivedKeyFieldFlexDataRecordExtractors;

    public FlexKeyMakerFlexibleImpl(final Template keyTemplate) {
        this(keyTemplate, new InfoElementId[0], CollectionUtils.emptyImmutableSet(), false, false);
    }

    public FlexKeyMakerFlexibleImpl(final Template keyTemplate, final boolean readExporterIdFromField) {
        this(keyTemplate, new InfoElementId[0], CollectionUtils.emptyImmutableSet(), false, readExporterIdFromField);
    }

    public FlexKeyMakerFlexibleImpl(final Template keyTemplate, final InfoElementId[] optionalInfoElementIds) {
        this(keyTemplate, optionalInfoElementIds, CollectionUtils.emptyImmutableSet(), false, false);
    }

    public FlexKeyMakerFlexibleImpl(final Template keyTemplate, final Set<InfoElementId> derivedInfoElementIds) {
        this(keyTemplate, new InfoElementId[0], derivedInfoElementIds, false, false);
    }

    /**
     * The shorter constructors all delegate here with empty optional and derived sets and key
     * checking off.
     */
    public FlexKeyMakerFlexibleImpl(final Template keyTemplate, final InfoElementId[] optionalInfoElementIds,
            final Set<InfoElementId> derivedInfoElementIds, final boolean isCheckKeysSupported, final boolean readExporterIdFromField) {

        ValidationUtils.checkNull(keyTemplate);
        ValidationUtils.checkNull(optionalInfoElementIds);
        ValidationUtils.checkNull(derivedInfoElementIds);

        // Rejects unsupported derived ids before any state is built.
        DerivedKeyFieldFlexDataRecordExtractors.validateSupportedInfoElements(derivedInfoElementIds);
        if (!derivedInfoElementIds.isEmpty()) {
            this.derivedKeyFieldFlexDataRecordExtractors = new DerivedKeyFieldFlexDataRecordExtractors();
        } else {
            this.derivedKeyFieldFlexDataRecordExtractors = null;
        }

        this.keyTemplate = keyTemplate;

        // The exporter id is never required, because the extractor can always take it from the
        // record's exporter.
        final Set<InfoElementId> infoElementIdsForRequired = new HashSet<>(this.keyTemplate.getInfoElementIds());
        infoElementIdsForRequired.remove(SnmpInfoElements.EXPORTER_ID.getId());

        // A LinkedHashSet keeps template order, which is the order key fields are added, and drops
        // repeated elements.
        final Set<InfoElement<?>> keyTemplateInfoElements = new LinkedHashSet<>(keyTemplate.getInfoElementIds().size());
        final Map<InfoElementId, InfoElement<?>> infoElementMap = new HashMap<>();
        for (final InfoElementId keyInfoElementId : keyTemplate.getInfoElementIds()) {
            final InfoElement<?> keyInfoElement = SnmpInfoElements.getInfoElementMap().get(keyInfoElementId);
            infoElementMap.put(keyInfoElementId, keyInfoElement);
            keyTemplateInfoElements.add(keyInfoElement);
        }

        this.optionalInfoElementIds = CollectionUtils.toImmutableSet(optionalInfoElementIds);
        infoElementIdsForRequired.removeAll(this.optionalInfoElementIds);

        this.derivedInfoElementIds = CollectionUtils.toImmutableSet(derivedInfoElementIds);
        infoElementIdsForRequired.removeAll(this.derivedInfoElementIds);

        this.isCheckKeysSupported = isCheckKeysSupported;
        this.readExporterIdFromField = readExporterIdFromField;
        final Set<InfoElementId> infoElementIdsForRequiredV9 = new HashSet<>(infoElementIdsForRequired.size());
        for (final InfoElementId requiredId : infoElementIdsForRequired) {
            // Each required IPFIX id is mapped to its v9 id, so the v9 set has at most as many
            // entries as the IPFIX set.
            infoElementIdsForRequiredV9.add(SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, requiredId));
        }

        final List<ImmutablePair<InfoElement<?>, InfoElement<?>>> keyTemplateInfoElementsIpfixV9Pair = new ArrayList<>(keyTemplateInfoElements.size());
        for (final InfoElement<?> keyTemplateInfoElement : keyTemplateInfoElements) {
            keyTemplateInfoElementsIpfixV9Pair.add(new ImmutablePair<>(keyTemplateInfoElement,
                    SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, keyTemplateInfoElement)));
        }
        this.keyTemplateInfoElementsIpfixV9Pair = CollectionUtils.toImmutableList(keyTemplateInfoElementsIpfixV9Pair);

        this.infoElementMap = CollectionUtils.toImmutableMap(infoElementMap);
        this.infoElementIdsForRequired = CollectionUtils.toImmutableSet(infoElementIdsForRequired);
        this.infoElementIdsForRequiredV9 = CollectionUtils.toImmutableSet(infoElementIdsForRequiredV9);
    }

    @Override
    public FlexKeyMakerFlexibleImpl makeNew() {
        // Rebuilds from the same settings, so the copy gets a new derived-extractor object;
        // setServices must be called again on the copy before its extractor is used.
        final InfoElementId[] optionalInfoElementIdsArray = new InfoElementId[optionalInfoElementIds.size()];
        optionalInfoElementIds.toArray(optionalInfoElementIdsArray);
        return new FlexKeyMakerFlexibleImpl(keyTemplate, optionalInfoElementIdsArray, derivedInfoElementIds, isCheckKeysSupported,
                readExporterIdFromField);
    }

    /**
     * Be sure to call this before {@link FlexKeyMakerFlexibleImpl#getKeyExtractor}
     */
    @Override
    public void setServices(final SiteResolver siteResolver, final CountryLookup countryLookup,
            final CustomApplicationResolver customApplicationResolver, final ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
            final NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver, final PortAssignmentsManager portAssignmentsManager,
            final Map<ByteBuffer, String> combinedNbarIdIntToNameMap, ApplicationProjectionFilter applicationProjectionFilter) {
        // The services are checked even when no derived ids exist, in which case they are then
        // dropped.
        ValidationUtils.checkNull(siteResolver);
        ValidationUtils.checkNull(countryLookup);
        ValidationUtils.checkNull(customApplicationResolver);
        ValidationUtils.checkNull(portAssignmentsManager);
        ValidationUtils.checkNull(combinedNbarIdIntToNameMap); // viptelaDpiApplicationResolver is optional
        ValidationUtils.checkNull(dynamicCustomApplicationResolver);
        // The services are only needed by the derived-field extractors, so they are passed on only
        // when those exist.
        if (derivedKeyFieldFlexDataRecordExtractors != null) {
            derivedKeyFieldFlexDataRecordExtractors.setServices(siteResolver, countryLookup, customApplicationResolver,
                    viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, portAssignmentsManager, combinedNbarIdIntToNameMap,
                    applicationProjectionFilter);
        }
    }

    public Set<InfoElementId> getOptionalInfoElementIds() {
        return optionalInfoElementIds;
    }

    @Override
    public Template getKeyTemplate() {
        return keyTemplate;
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // One builder is created per extractor and shared by every call of the returned lambda, so
        // calls on the same extractor reuse its state.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(keyTemplate, infoElementMap);

        return dataRecord -> {
            try {
                for (final ImmutablePair<InfoElement<?>, InfoElement<?>> keyTemplateInfoElementIpfixV9Pair : keyTemplateInfoElementsIpfixV9Pair) {
                    // The exporter id is matched on the IPFIX id and handled the same way for
                    // every flow version.
                    if (SnmpInfoElements.EXPORTER_ID.getId().equals(keyTemplateInfoElementIpfixV9Pair.getFirst().getId())) {
                        if (readExporterIdFromField) {
                            dataRecordBuilder.addFieldValue(SnmpInfoElements.EXPORTER_ID.getId(),
                                    dataRecord.readFieldValue(keyTemplateInfoElementIpfixV9Pair.getFirst()));
                        } else {
                            dataRecordBuilder.addFieldValue(SnmpInfoElements.EXPORTER_ID.getId(), dataRecord.getExporterId().getData());
                        }
                        continue;
                    }

                    // IPFIX records are read with the IPFIX element and every other version with
                    // its v9 counterpart.
                    final InfoElement<?> versionedInfoElement = dataRecord.getTemplate().getFlowVersion() == FlowVersion.IPFIX
                            ? keyTemplateInfoElementIpfixV9Pair.getFirst()
                            : keyTemplateInfoElementIpfixV9Pair.getSecond();
                    final InfoElementId versionedInfoElementId = versionedInfoElement.getId();
                    // A default is written only when the field is missing and also listed as
                    // optional; a missing field that is not optional falls through to a read
                    // below, and that read may throw.
                    if (!dataRecord.hasInfoElementId(versionedInfoElementId) && optionalInfoElementIds.contains(keyTemplateInfoElementIpfixV9Pair
                            .getFirst().getId())) {

                        if (SnmpInfoElements.DIRECTION.getId().equals(keyTemplateInfoElementIpfixV9Pair.getFirst().getId())) {
                            // A missing direction becomes 0b11111111, that is 255, instead of
                            // zero.
                            dataRecordBuilder.addFieldValue(keyTemplateInfoElementIpfixV9Pair.getFirst().getId(),
                                    new UnsignedByte((byte) 0b11111111));
                        } else {
                            // Other missing optional fields get a zeroed buffer of the element's
                            // minimum length, parsed by that element, so the key still has a value
                            // of the right type.
                            final ImmutableByteBuffer keyByteBuffer = ByteBufferUtils
                                    .zeroedImmutableBuffer(versionedInfoElement.getFieldDataType().getMinLength());
                            dataRecordBuilder.addFieldValue(keyTemplateInfoElementIpfixV9Pair.getFirst().getId(),
                                    versionedInfoElement.readFieldValue(keyByteBuffer));
                        }
                    } else {
                        if (SnmpInfoElements.INTERFACE_INDEX.getId().equals(keyTemplateInfoElementIpfixV9Pair.getFirst().getId())) {
                            // The OrNull read lets a missing interface index become a null key
                            // field instead of failing the record.
                            dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(),
                                    dataRecord.readFieldValueOrNull(versionedInfoElement));
                        } else if (SnmpInfoElements.OUTPUT_SNMP.getId().equals(keyTemplateInfoElementIpfixV9Pair.getFirst().getId())) {
                            dataRecordBuilder.addFieldValue(SnmpInfoElements.OUTPUT_SNMP.getId(),
                                    dataRecord.readFieldValueOrNull(versionedInfoElement));
                        } else if (derivedInfoElementIds.contains(keyTemplateInfoElementIpfixV9Pair.getFirst().getId())) {
                            // Derived values come from the services set through setServices, so
                            // that call has to come first.
                            dataRecordBuilder.addFieldValue(keyTemplateInfoElementIpfixV9Pair.getFirst().getId(), derivedKeyFieldFlexDataRecordExtractors
                                    .extractValue(keyTemplateInfoElementIpfixV9Pair.getFirst(), dataRecord));
                        } else {
                            dataRecordBuilder.addFieldValue(keyTemplateInfoElementIpfixV9Pair.getFirst().getId(),
                                    dataRecord.readFieldValue(versionedInfoElement));
                        }
                    }
                }

                // The key fields were added in template order, one for each entry in the pair
                // list.
                return dataRecordBuilder.build();
            } catch (final Exception e) {
                // Any failure while reading fields ends here: it is logged, and the builder is
                // cleared so the next record starts empty.
                LOGGER.error("unable to build dataRecord", e);
                dataRecordBuilder.clear();
                // Callers get null instead of a key and must handle that case.
                return null;
            }
        };
    }

    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord) {
        if (isCheckKeysSupported) {
            // A v9 record with field X passes only if it carries X's v9 id, not its IPFIX id.
            return flexDataRecord
                    .hasInfoElementIds(flexDataRecord.getTemplate().getFlowVersion() == FlowVersion.IPFIX ? infoElementIdsForRequired
                            : infoElementIdsForRequiredV9);
        }
        return true;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // Only the IPFIX ids are returned, even though v9 records are checked against the
        // translated set.
        return infoElementIdsForRequired;
    }

}

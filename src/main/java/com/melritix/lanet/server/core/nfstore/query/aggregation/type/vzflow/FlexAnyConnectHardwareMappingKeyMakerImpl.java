/*
 * Builds aggregation keys for vzFlow records, filling in the device's OS name, OS version, system
 * manufacturer and system type from earlier records that carry the same udid. isSupported and the
 * key extractor share the mutable mappedElements cache. isSupported stores the four hardware
 * values of any record that carries them and then rejects that record; it accepts other records
 * only when their udid is already cached. The extractor from getKeyExtractor walks the key
 * template in order, copying cached hardware values, the exporter id and each remaining field from
 * the record. For those remaining fields it picks the IPFIX or NetFlow v9 element to match the
 * record's flow version. A hardware record must therefore pass through isSupported before flow
 * records with its udid can be keyed, and makeNew gives an instance whose cache starts empty.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.vzflow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexAnyConnectHardwareMappingKeyMakerImpl implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Records must carry both of these ids to pass the final check in isSupported when
     * isNonAnonymizedTemplateOnly is set.
     */
    private static final ImmutableList<InfoElementId> IPV4_NONANONYMIZED_TEMPLATE_INFOELEMENTSKEY_LIST = CollectionUtils.toImmutableList(SnmpInfoElements.NVZFLOW_LOGGED_IN_USER.getId(), SnmpInfoElements.IPV4_SRC_ADDR.getId());

    /**
     * Hardware fields are never read from the record being keyed; they are cached per udid by
     * isSupported and copied in by the extractor.
     */
    private static final ImmutableList<InfoElement<?>> INFO_ELEMENTS_TO_BE_MAPPED = CollectionUtils.toImmutableList(SnmpInfoElements.NVZFLOW_OS_NAME, SnmpInfoElements.NVZFLOW_OS_VERSION, SnmpInfoElements.NVZFLOW_SYSTEM_MANUFACTURER, SnmpInfoElements.NVZFLOW_SYSTEM_TYPE);
    private static final ImmutableSet<InfoElementId> INFO_ELEMENT_IDS_TO_BE_MAPPED = INFO_ELEMENTS_TO_BE_MAPPED.stream().map(InfoElement::getId).collect(ImmutableCollectors.toImmutableSet());

    private final Template keyTemplate;
    private final boolean isNonAnonymizedTemplateOnly;
    /**
     * After the constructor's subtractions this set holds only the udid id.
     */
    private final ImmutableSet<InfoElementId> infoElemendIdsForRequired;
    private final ImmutableSet<InfoElementId> infoElemendIdsForRequiredV9;
    /**
     * Each key template element paired with its NetFlow v9 counterpart, in template order, so the
     * extractor can pick either one per record without another lookup.
     */
    private final ImmutableList<ImmutablePair<InfoElement<?>, InfoElement<?>>> keyTemplateInfoElementsIpfixV9Pair;
    private final ImmutableMap<InfoElementId, InfoElement<?>> infoElementMap;
    /**
     * Every key template id except the udid; a record missing one of these still gets a key, with
     * a placeholder value.
     */
    private final ImmutableSet<InfoElementId> optionalInfoElementIds;
    private final boolean isCheckKeysSupported;
    private final boolean readExporterIdFromField;

    // k1 is a udid, v1 is a map of information elements that are used for hardware mapping
    private final Map<ByteBuffer, Map<InfoElementId, Object>> mappedElements = new HashMap<>();

    /**
     * Uses the record's own exporter id rather than an exporter id field.
     */
    public FlexAnyConnectHardwareMappingKeyMakerImpl(Template keyTemplate) {
        this(keyTemplate, false, false);
    }

    public FlexAnyConnectHardwareMappingKeyMakerImpl(Template keyTemplate, boolean isCheckKeysSupported, boolean readExporterIdFromField) {
        this.keyTemplate = keyTemplate;

        // Mutable copy so the udid can be removed without touching the template's own set.
        Set<InfoElementId> keyTemplateIds = new HashSet<>(keyTemplate.getInfoElementIds());

        // Without the udid there is nothing to join hardware records and flow records on, so
        // construction fails fast.
        if (!keyTemplateIds.contains(SnmpInfoElements.NVZFLOW_UDID.getId())) {
            throw new IllegalArgumentException("Required field missing from template for Report: " + SnmpInfoElements.NVZFLOW_UDID.getName());
        }

        // remove udid, which we will use for hardware mapping
        keyTemplateIds.remove(SnmpInfoElements.NVZFLOW_UDID.getId());

        optionalInfoElementIds = CollectionUtils.toImmutableSet(keyTemplateIds);

        // Starts from all template ids and, after the loop below removes every optional id, keeps
        // only the udid; for example a template of udid, exporter id and direction leaves just the
        // udid.
        Set<InfoElementId> infoElemendIdsForRequired = new HashSet<>(keyTemplate.getInfoElementIds());
        infoElemendIdsForRequired.remove(SnmpInfoElements.EXPORTER_ID.getId());

        // LinkedHashSet keeps template order and drops any element that appears twice, so each
        // element gets one pair below.
        Set<InfoElement<?>> keyTemplateInfoElements = new LinkedHashSet<>(keyTemplate.getInfoElementIds().size());

        Map<InfoElementId, InfoElement<?>> infoElementMap = new HashMap<>();
        for (InfoElementId keyInfoElementId : keyTemplate.getInfoElementIds()) {
            InfoElement<?> keyInfoElement = SnmpInfoElements.getInfoElementMap().get(keyInfoElementId);
            infoElementMap.put(keyInfoElementId, keyInfoElement);
            keyTemplateInfoElements.add(keyInfoElement);
        }

        for (InfoElementId optionalInfoElemendId : optionalInfoElementIds) {
            infoElemendIdsForRequired.remove(optionalInfoElemendId);
        }

        this.isCheckKeysSupported = isCheckKeysSupported;
        this.readExporterIdFromField = readExporterIdFromField;

        // The required and optional sets together cover the whole template, so this is true when
        // the template holds either the logged-in user or the IPv4 source address.
        isNonAnonymizedTemplateOnly = CollectionUtils.setIntersects(infoElemendIdsForRequired, IPV4_NONANONYMIZED_TEMPLATE_INFOELEMENTSKEY_LIST)
                || CollectionUtils.setIntersects(optionalInfoElementIds, IPV4_NONANONYMIZED_TEMPLATE_INFOELEMENTSKEY_LIST);

        // Translates the required ids into their NetFlow v9 ids so v9 records can be checked
        // against them as well.
        Set<InfoElementId> infoElemendIdsForRequiredV9 = new HashSet<>(infoElemendIdsForRequired.size());
        for (InfoElementId requiredId : infoElemendIdsForRequired) {
            infoElemendIdsForRequiredV9.add(SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, requiredId));
        }

        List<ImmutablePair<InfoElement<?>, InfoElement<?>>> keyTemplateInfoElementsIpfixV9Pair = new ArrayList<>(keyTemplateInfoElements.size());
        for (InfoElement<?> keyTemplateInfoElement : keyTemplateInfoElements) {
            keyTemplateInfoElementsIpfixV9Pair.add(new ImmutablePair<>(keyTemplateInfoElement, SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, keyTemplateInfoElement)));
        }

        this.keyTemplateInfoElementsIpfixV9Pair = CollectionUtils.toImmutableList(keyTemplateInfoElementsIpfixV9Pair);

        this.infoElementMap = CollectionUtils.toImmutableMap(infoElementMap);
        this.infoElemendIdsForRequired = CollectionUtils.toImmutableSet(infoElemendIdsForRequired);
        this.infoElemendIdsForRequiredV9 = CollectionUtils.toImmutableSet(infoElemendIdsForRequiredV9);
    }

    @Override
    public FlexAnyConnectHardwareMappingKeyMakerImpl makeNew() {
        // The copy rebuilds every derived field from the same arguments but starts with an empty
        // mappedElements cache.
        return new FlexAnyConnectHardwareMappingKeyMakerImpl(keyTemplate, isCheckKeysSupported, readExporterIdFromField);
    }

    /**
     * Get the key template. The key template is the template from which the {@link FlexKeyMaker} is created.
     * The key built by a {@link FlexKeyMaker} have the same components of the key template.
     *
     * @return the key template
     */
    @Override
    public Template getKeyTemplate() {
        return keyTemplate;
    }

    /**
     * Get the {@link KeyExtractor} which extract a key {@link FlexDataRecord} from a {@link FlexDataRecord}.
     * The extracted {@link FlexDataRecord} share the same template with the key template.
     *
     * @return KeyExtractor
     */
    @Override
    public KeyExtractor getKeyExtractor() {

        // One builder is reused across every call of the returned extractor, so the extractor is
        // not meant for concurrent use.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(keyTemplate, infoElementMap);

        return dataRecord -> {

            try {

                // A missing udid is turned into InvalidDataException so it goes through the same
                // catch path as other bad data.
                ByteBuffer udid = dataRecord.readFieldValueOrNull(SnmpInfoElements.NVZFLOW_UDID);
                if (udid == null) {
                    throw new InvalidDataException("vzFlow udid cannot be null!");
                }

                // Null when isSupported has not cached this udid; hardware fields are then left
                // unset in the key.
                Map<InfoElementId, Object> mappedFields = mappedElements.get(udid);

                for (ImmutablePair<InfoElement<?>, InfoElement<?>> keyTemplateInfoElementIpfixV9Pair : keyTemplateInfoElementsIpfixV9Pair) {

                    InfoElementId infoElementId = keyTemplateInfoElementIpfixV9Pair.getFirst().getId();

                    // check if there's a field value to be mapped for current IE,
                    // these fields are taken from earlier records with the same udid:
                    // 1. SnmpInfoElements.NVZFLOW_OS_NAME
                    // 2. SnmpInfoElements.NVZFLOW_OS_VERSION
                    // 3. SnmpInfoElements.NVZFLOW_SYSTEM_MANUFACTURER
                    // 4. SnmpInfoElements.NVZFLOW_SYSTEM_TYPE

                    if (INFO_ELEMENT_IDS_TO_BE_MAPPED.contains(infoElementId)) {
                        // map the field value from "mappedFields" to 'dataRecordBuilder'
                        if (mappedFields != null && mappedFields.containsKey(infoElementId)) {
                            Object fieldRead = mappedFields.get(infoElementId);
                            dataRecordBuilder.addFieldValue(infoElementId, fieldRead);
                        }
                        // Hardware fields never fall through to the record read below, even when
                        // nothing was cached.
                        continue;
                    } else if (SnmpInfoElements.EXPORTER_ID.getId().equals(keyTemplateInfoElementIpfixV9Pair.getFirst().getId())) {
                        // readExporterIdFromField selects the record's exporter id field;
                        // otherwise the record's own exporter id data is used.
                        if (readExporterIdFromField) {
                            dataRecordBuilder.addFieldValue(SnmpInfoElements.EXPORTER_ID.getId(), dataRecord.readFieldValue(keyTemplateInfoElementIpfixV9Pair.getFirst()));
                        } else {
                            dataRecordBuilder.addFieldValue(SnmpInfoElements.EXPORTER_ID.getId(), dataRecord.getExporterId().getData());
                        }
                        continue;
                    }

                    // Any flow version other than IPFIX, including NetFlow v9, uses the v9 element
                    // of the pair.
                    InfoElement<?> versionedInfoElement = dataRecord.getTemplate().getFlowVersion() == FlowVersion.IPFIX ? keyTemplateInfoElementIpfixV9Pair.getFirst() : keyTemplateInfoElementIpfixV9Pair.getSecond();
                    InfoElementId versionedInfoElementId = versionedInfoElement.getId();

                    // Every key field except the udid is optional, so any such field missing from
                    // the record gets a placeholder here and does not make the key fail.
                    if (!dataRecord.hasInfoElementId(versionedInfoElementId) && optionalInfoElementIds.contains(keyTemplateInfoElementIpfixV9Pair.getFirst().getId())) {
                        // The information element may be missing but that's not an issue since it is not required, it is optional, it is in the key
                        if (SnmpInfoElements.DIRECTION.getId().equals(keyTemplateInfoElementIpfixV9Pair.getFirst().getId())) {
                            // We use -1 for non-existant direction, this is to signify that this
                            // record had no direction information.
                            dataRecordBuilder.addFieldValue(keyTemplateInfoElementIpfixV9Pair.getFirst().getId(), new UnsignedByte((byte) -1));
                        } else {
                            // Just use zeroed byte buffer for given type.
                            ImmutableByteBuffer keyByteBuffer = ByteBufferUtils.zeroedImmutableBuffer(versionedInfoElement.getFieldDataType().getMinLength());
                            // The zeroed buffer is the element type's minimum length, so the
                            // placeholder value has the same type as a real value and stays
                            // comparable within the key.
                            dataRecordBuilder.addFieldValue(keyTemplateInfoElementIpfixV9Pair.getFirst().getId(), versionedInfoElement.readFieldValue(keyByteBuffer));
                        }
                    } else if (SnmpInfoElements.INTERFACE_INDEX.getId().equals(keyTemplateInfoElementIpfixV9Pair.getFirst().getId())) {
                        // Reached only when the element is present, yet a null value is still
                        // allowed instead of making the record fail.
                        dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), dataRecord.readFieldValueOrNull(versionedInfoElement));
                    } else if (SnmpInfoElements.OUTPUT_SNMP.getId().equals(keyTemplateInfoElementIpfixV9Pair.getFirst().getId())) {
                        dataRecordBuilder.addFieldValue(SnmpInfoElements.OUTPUT_SNMP.getId(), dataRecord.readFieldValueOrNull(versionedInfoElement));
                    } else {
                        // The udid itself arrives here and is read strictly, so a read failure
                        // goes to the catch below.
                        dataRecordBuilder.addFieldValue(keyTemplateInfoElementIpfixV9Pair.getFirst().getId(), dataRecord.readFieldValue(versionedInfoElement));
                    }
                }

                return dataRecordBuilder.build();
            } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                LOGGER.error("unable to build dataRecord", e);
                // Clearing discards the fields already added for this record, so the next record
                // starts with an empty builder; the caller gets null instead of a key.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {

        // Checked before reading so a record with no udid field is rejected without raising an
        // exception.
        if (!flexDataRecord.hasInfoElementId(SnmpInfoElements.NVZFLOW_UDID.getId())) {
            return false;
        }

        try {
            ByteBuffer udid = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.NVZFLOW_UDID);
            if (udid == null) {
                return false;
            }

            // updated mappedElements for up-todate values for anyconnect hardware mapping
            if (flexDataRecord.hasAnyInfoElementIds(INFO_ELEMENT_IDS_TO_BE_MAPPED)) {
                // Each of the four fields is read strictly; if one is missing and the read throws,
                // values stored earlier in this loop stay cached and the catch returns false.
                for (InfoElement<?> ie : INFO_ELEMENTS_TO_BE_MAPPED) {
                    Object fieldRead = flexDataRecord.readFieldValue(ie);

                    // The lookup is repeated for every field, but after the first put it finds the
                    // map just created, so all four values share one map per udid.
                    Map<InfoElementId, Object> map = mappedElements.get(udid);
                    if (map == null) {
                        map = new HashMap<>();
                    }

                    map.put(ie.getId(), fieldRead);

                    mappedElements.put(udid, map);
                }

                // current record with info elements that's used for mapping a DataRecord will be discarded
                return false;
            } else {
                // A flow record whose udid has no cached hardware values yet is rejected rather
                // than keyed with empty hardware fields.
                if (!mappedElements.containsKey(udid)) {
                    return false;
                }
            }

        } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
            LOGGER.error("Error determining if data record is supported due to invalid data exception", e);
            return false;
        }

        // With a template that holds the user or source address, a record must carry both the
        // logged-in user and the IPv4 source address to be accepted.
        if (isNonAnonymizedTemplateOnly && !flexDataRecord.hasInfoElementIds(IPV4_NONANONYMIZED_TEMPLATE_INFOELEMENTSKEY_LIST)) {
            return false;
        }

        return true;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // Only the udid id, as worked out in the constructor; the exporter id is always excluded.
        return infoElemendIdsForRequired;
    }

}

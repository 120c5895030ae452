/*
 * Builds a drill-down filter entry from one flow record: for each requested element id it finds a
 * value and collects it as a filter element keyed by element id. Values come from the flow's data
 * record (converted to IPFIX form first when needed), from derived template fields, from values
 * mapped in the config, from a country lookup, or from the historical device service for interface
 * ids. Static tables built once in the class initializer decide which path each id takes, which
 * ids are stored under a replacement id, and which source/destination pairs count as
 * bidirectional. convertToChains then turns the collected elements into one or more element
 * chains, adding a direction-swapped chain for bidirectional pairs whose two values differ.
 */
package com.melritix.lanet.common.core.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.log.Log4jMsgLoggers;
import com.melritix.commons.log.MsgLogger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.country.CountryParser;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterElement;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterElementChain;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.values.FlexFilterElementValueConversionUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.util.TypeConversionUtils;
import com.melritix.lanet.commons.core.netflow.CountryCodeEncoder;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFCountry;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultStringValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFLiveActionMappedField;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateDerivedFieldManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldProcessing;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.FieldDataType;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixInfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.maxmind.geoip.Country;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Instances hold only the historical device service; every lookup table below is static and is not
 * changed after the class initializer.
 */
public class FlexFilterEntryResolver {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Throttled INFO logger used by getCountry when the flow has no mapped country value; the
     * 1000L argument goes to the throttling factory and limits how often the message is written.
     */
    private static final MsgLogger NO_COUNTRY_CODE_FOUND = Log4jMsgLoggers.createThrottled(LOGGER, Level.INFO,
            "No country code found for drill-down filter.", 1000L);

    /**
     * The three managers below are shared by every instance and are used only by getDerivedFields
     * to list and compute derived fields.
     */
    private final static FlexFlowTemplateConfigurationManager TEMPLATE_CONFIGURATION_MANAGER
            = new FlexFlowTemplateConfigurationManager();

    private final static FlexFlowTemplateDerivedFieldManager DERIVED_FIELD_MANAGER
            = new FlexFlowTemplateDerivedFieldManager();

    private final static FlexFlowTemplateFieldProcessing TEMPLATE_FIELD_PROCESSOR
            = new FlexFlowTemplateFieldProcessing();

    /**
     * Id-to-element lookup used throughout: an identifier missing here is skipped in
     * createFlexFilterEntry, and convertToChains and createIpfixDataRecord build elements and
     * records from it.
     */
    static final Map<InfoElementId, InfoElement<?>> INFO_ELEMENT_MAP = SnmpInfoElements.getInfoElementMap();

    /**
     * Requesting any of these ids adds one device system name element for the exporter; the id
     * itself is still handled by the branches that follow, and several interface ids still give
     * only one system name entry.
     */
    private static final Set<InfoElementId> INTERFACE_ELEMENT_IDS;
    /**
     * Id form of REPLACEMENT_ELEMENT_MAP; createFlexFilterEntry applies it to the identifiers
     * before convertToChains, so the identifiers match the keys under which replaced values were
     * stored.
     */
    private static final Map<InfoElementId, InfoElementId> REPLACEMENT_ID_MAP;
    /**
     * A value read for a key element is stored under the value element, e.g. a value read for the
     * source IP address element is stored as an IPV4_SRC_ADDR element, which lets convertToChains
     * pair it with a destination.
     */
    private static final Map<InfoElement<?>, InfoElement<?>> REPLACEMENT_ELEMENT_MAP;
    /**
     * Ids whose value is taken from config.getMappedValue rather than read from the data record.
     */
    private static final Set<InfoElementId> MAPPED_ELEMENT_IDS;
    /**
     * Each bidirectional id points to its pair definition; the four address ids share one
     * definition and the two AS ids share another, so convertToChains handles each definition once
     * however many of its ids are requested.
     */
    private static final Map<InfoElementId, BidirectionalPairDefinition> BIDIRECTIONAL_ELEMENT_IDS_MAP;

    private final HistoricalDeviceInfoService historicalDeviceInfoService;

    static {

        final Set<InfoElementId> interfaceElementIds = new HashSet<>();
        interfaceElementIds.add(SnmpInfoElements.INTERFACE_INDEX.getId());
        interfaceElementIds.add(SnmpInfoElements.OUTPUT_SNMP.getId());
        interfaceElementIds.add(SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED.getId());
        interfaceElementIds.add(SnmpInfoElements.APN_INTERFACE_NAME_INGRESS.getId());
        interfaceElementIds.add(SnmpInfoElements.APN_INTERFACE_NAME_EGRESS.getId());
        interfaceElementIds.add(SnmpInfoElements.INTERFACE_NAME.getId());
        INTERFACE_ELEMENT_IDS = CollectionUtils.toImmutableSet(interfaceElementIds);

        // Both bidirectional address ids and the combined address id map to the same combined IPv4
        // element, so their values all end up under one key.
        final ImmutableMapBuilder<InfoElement<?>, InfoElement<?>> builder = new ImmutableMapBuilder<>();
        builder.put(SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS, SnmpInfoElements.IPV4_SRC_ADDR);
        builder.put(SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS, SnmpInfoElements.IPV4_DST_ADDR);
        builder.put(SnmpInfoElements.LIVEACTION_BIDIR_ADDR_SRC, SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED);
        builder.put(SnmpInfoElements.LIVEACTION_BIDIR_ADDR_DST, SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED);
        builder.put(SnmpInfoElements.LIVEACTION_IP_ADDRESS_COMBINED, SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED);

        REPLACEMENT_ELEMENT_MAP = builder.freeze();

        // Derived from the element map so that the two maps always hold the same entries.
        REPLACEMENT_ID_MAP = REPLACEMENT_ELEMENT_MAP.entrySet().stream()
                .collect(ImmutableCollectors.toImmutableMap(entry -> entry.getKey().getId(), entry -> entry.getValue().getId()));

        final Set<InfoElementId> mappedElementIds = new HashSet<>();
        mappedElementIds.add(SnmpInfoElements.APPLICATION_NAME.getId());
        mappedElementIds.add(SnmpInfoElements.LIVEACTION_APPLICATION_CUSTOM.getId());
        mappedElementIds.add(SnmpInfoElements.LIVEACTION_APPLICATION_NBAR.getId());
        mappedElementIds.add(SnmpInfoElements.LIVEACTION_APPLICATION_IANA.getId());
        mappedElementIds.add(SnmpInfoElements.APN_INTERFACE_NAME_INGRESS.getId());
        mappedElementIds.add(SnmpInfoElements.APN_INTERFACE_NAME_EGRESS.getId());
        mappedElementIds.add(SnmpInfoElements.INTERFACE_NAME.getId());
        mappedElementIds.add(SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED.getId());
        mappedElementIds.add(SnmpInfoElements.LIVEACTION_MASK_COMBINED.getId());
        mappedElementIds.add(SnmpInfoElements.LIVEACTION_AS_COMBINED.getId());
        mappedElementIds.add(SnmpInfoElements.LIVEACTION_L4_PORT_COMBINED.getId());
        MAPPED_ELEMENT_IDS = CollectionUtils.toImmutableSet(mappedElementIds);

        final Map<InfoElementId, BidirectionalPairDefinition> bidirectionalElementIdsMap = new HashMap<>();

        // A definition has two parts: the source/destination/either triples to pair up, and the
        // map from each bidirectional id to the normal id whose record field supplies its value.
        Map<InfoElementId, InfoElementId> bidirectionalElementIdToNormalIdMap = new HashMap<>();
        List<SourceDestinationEitherElementIds> sourceDestinationEitherIdsList = new ArrayList<>();
        // The address definition holds two triples, addresses and masks, so a bidirectional
        // address filter also pairs and swaps the source and destination masks.
        SourceDestinationEitherElementIds sourceDestinationEitherIds =
                new SourceDestinationEitherElementIds(SnmpInfoElements.IPV4_SRC_ADDR.getId(),
                        SnmpInfoElements.IPV4_DST_ADDR.getId(),
                        SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED.getId());
        sourceDestinationEitherIdsList.add(sourceDestinationEitherIds);
        sourceDestinationEitherIds = new SourceDestinationEitherElementIds(SnmpInfoElements.SRC_MASK.getId(),
                SnmpInfoElements.DST_MASK.getId(),
                SnmpInfoElements.LIVEACTION_MASK_COMBINED.getId());
        sourceDestinationEitherIdsList.add(sourceDestinationEitherIds);
        // createFlexFilterEntry reads a bidirectional id's value from the field of the normal id
        // given here, but stores it under the requested element or its replacement, not under the
        // normal id.
        bidirectionalElementIdToNormalIdMap.put(SnmpInfoElements.LIVEACTION_BIDIR_IPV4_ADDR_SRC.getId(),
                SnmpInfoElements.IPV4_SRC_ADDR.getId());
        bidirectionalElementIdToNormalIdMap.put(SnmpInfoElements.LIVEACTION_BIDIR_ADDR_SRC.getId(),
                SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS.getId());
        bidirectionalElementIdToNormalIdMap.put(SnmpInfoElements.LIVEACTION_BIDIR_IPV4_ADDR_DST.getId(),
                SnmpInfoElements.IPV4_DST_ADDR.getId());
        bidirectionalElementIdToNormalIdMap.put(SnmpInfoElements.LIVEACTION_BIDIR_ADDR_DST.getId(),
                SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS.getId());
        BidirectionalPairDefinition bidirectionalPairDefinition =
                new BidirectionalPairDefinition(sourceDestinationEitherIdsList, bidirectionalElementIdToNormalIdMap);
        bidirectionalElementIdsMap.put(SnmpInfoElements.LIVEACTION_BIDIR_IPV4_ADDR_SRC.getId(), bidirectionalPairDefinition);
        bidirectionalElementIdsMap.put(SnmpInfoElements.LIVEACTION_BIDIR_IPV4_ADDR_DST.getId(), bidirectionalPairDefinition);
        bidirectionalElementIdsMap.put(SnmpInfoElements.LIVEACTION_BIDIR_ADDR_SRC.getId(), bidirectionalPairDefinition);
        bidirectionalElementIdsMap.put(SnmpInfoElements.LIVEACTION_BIDIR_ADDR_DST.getId(), bidirectionalPairDefinition);

        // A new list and map start the AS definition instead of adding to the ones given to the
        // address definition.
        sourceDestinationEitherIdsList = new ArrayList<>();
        sourceDestinationEitherIds = new SourceDestinationEitherElementIds(SnmpInfoElements.SRC_AS.getId(),
                SnmpInfoElements.DST_AS.getId(),
                SnmpInfoElements.LIVEACTION_AS_COMBINED.getId());
        sourceDestinationEitherIdsList.add(sourceDestinationEitherIds);
        bidirectionalElementIdToNormalIdMap = new HashMap<>();
        bidirectionalElementIdToNormalIdMap.put(SnmpInfoElements.LIVEACTION_BIDIR_AS_SRC.getId(),
                SnmpInfoElements.SRC_AS.getId());
        bidirectionalElementIdToNormalIdMap.put(SnmpInfoElements.LIVEACTION_BIDIR_AS_DST.getId(),
                SnmpInfoElements.DST_AS.getId());
        bidirectionalPairDefinition = new BidirectionalPairDefinition(sourceDestinationEitherIdsList,
                bidirectionalElementIdToNormalIdMap);
        bidirectionalElementIdsMap.put(SnmpInfoElements.LIVEACTION_BIDIR_AS_SRC.getId(), bidirectionalPairDefinition);
        bidirectionalElementIdsMap.put(SnmpInfoElements.LIVEACTION_BIDIR_AS_DST.getId(), bidirectionalPairDefinition);

        BIDIRECTIONAL_ELEMENT_IDS_MAP = CollectionUtils.toImmutableMap(bidirectionalElementIdsMap);
    }

    /**
     * The service supplies the system name for interface identifiers; a null argument is passed to
     * ValidationUtils.checkNull.
     */
    public FlexFilterEntryResolver(final HistoricalDeviceInfoService historicalDeviceInfoService) {
        ValidationUtils.checkNull(historicalDeviceInfoService);
        this.historicalDeviceInfoService = historicalDeviceInfoService;
    }

    /**
     * Returns the flow's record in IPFIX form, or null when the config has no flow or the
     * conversion fails; a null result makes createFlexFilterEntry skip all value reading.
     */
    private static DataRecord getIpfixDataRecord(final FlexFilterEntryConfig config) {

        ValidationUtils.checkNull(config);

        DataRecord dataRecord = null;
        if (config.getFlow() != null) {
            dataRecord = config.getFlow().getDataRecord();

            // IPFIX records are returned as they are; any other version is rebuilt field by field.
            if (!dataRecord.getTemplate().getFlowVersion().equals(FlowVersion.IPFIX)) {
                try {
                    dataRecord = createIpfixDataRecord(dataRecord);
                } catch (InvalidDataException ide) {
                    LOGGER.error("Unable to convert NetFlow data record to IPFIX data record.", ide);
                    return null;
                } catch (Exception ex) {
                    LOGGER.error("Unable to convert NetFlow data record to IPFIX data record.", ex);
                    return null;
                }
            }
        }

        return dataRecord;
    }

    /**
     * Computes every derived field the flow supports, keyed by element id, but only when at least
     * one requested identifier is a derived id; otherwise the map is empty. Only called after a
     * data record was found, so config.getFlow() is not null here.
     */
    private static Map<InfoElementId, Object> getDerivedFields(final FlexFilterEntryConfig config, final List<InfoElementId> identifiers) {
        final Map<InfoElementId, Object> derivedFieldsMap = new HashMap<>();

        if (CollectionUtils.setIntersects(identifiers, FlexFlowTemplateDerivedFieldManager.getDerivedElementIds())) {
            // The available derived fields depend on which element ids the flow's record carries.
            final Set<InfoElementId> flowElementIds = config.getFlow().getDataRecord().getInfoElementIds();
            final FlexFlowTemplateConfiguration allConfig = TEMPLATE_CONFIGURATION_MANAGER.getFlexFlowTemplateConfiguration("ALL");
            // The "ALL" template configuration is used for both listing derived fields and the
            // fallback value lookup below.
            final Collection<FlexFlowTemplateField> derivedFields = DERIVED_FIELD_MANAGER.getDerivedFields(allConfig, flowElementIds);
            final NetFlowEntry netFlowEntry = config.getFlow();
            for (FlexFlowTemplateField templateField : derivedFields) {
                final FlexFlowOptionsManager optionsManager = config.getOptionsManager();
                final InfoElementId infoElementId = templateField.getInfoElementId();
                // The template processor is tried first; NFEntryUtil.getValueAt is the fallback
                // only when it gives null.
                Object value = TEMPLATE_FIELD_PROCESSOR.processFieldForEntry(templateField, netFlowEntry, optionsManager);
                if (value == null) {
                    value = NFEntryUtil.getValueAt(templateField, netFlowEntry,
                            optionsManager, allConfig, TEMPLATE_FIELD_PROCESSOR,null, null);
                    // Default string wrappers are unwrapped so the filter compares on the plain
                    // object value.
                    if (value != null && value instanceof FFDefaultStringValue) {
                        value = ((FFDefaultStringValue) value).getObjectValue();
                    }
                }
                // Null values are stored too; createFlexFilterEntry treats a null entry as absent
                // and lets that id fall through to the mapped-value or record-read branches.
                derivedFieldsMap.put(infoElementId, value);
            }
        }

        return derivedFieldsMap;
    }

    private static List<FlexFilterElementChain> convertToChains(final List<InfoElementId> identifiers,
                                                                final Map<InfoElementId, FlexFilterElement<?>> flexFilterElementsMap) {

        // The identifiers given here are already remapped through REPLACEMENT_ID_MAP by the
        // caller.
        final Set<InfoElementId> bidirectionalElementIds = CollectionUtils.setIntersection(
                BIDIRECTIONAL_ELEMENT_IDS_MAP.keySet(), identifiers);
        if (!bidirectionalElementIds.isEmpty()) {
            // Several bidirectional ids share one definition, so the set reduces them to one entry
            // per definition, kept in first-seen order.
            final Set<BidirectionalPairDefinition> bidirectionalDefinitions = new LinkedHashSet<>();
            for (InfoElementId bidirectionalElementId : bidirectionalElementIds) {
                final BidirectionalPairDefinition bidirectionalElementsDefinition =
                        BIDIRECTIONAL_ELEMENT_IDS_MAP.get(bidirectionalElementId);
                bidirectionalDefinitions.add(bidirectionalElementsDefinition);
            }
            // One map of complete source/destination value pairs per definition; definitions with
            // no complete pair add nothing.
            final List<Map<SourceDestinationEitherElementIds, Pair<Object, Object>>> sourceDestinationIdValuePairMapList = new ArrayList<>();
            for (BidirectionalPairDefinition bidirectionalDefinition : bidirectionalDefinitions) {
                final Map<SourceDestinationEitherElementIds, Pair<Object, Object>> sourceDestinationIdValuePairMap = new HashMap<>();
                final List<SourceDestinationEitherElementIds> sourceDestinationEitherIdsList =
                        bidirectionalDefinition.getSourceDestinationEitherElementIds();
                for (final SourceDestinationEitherElementIds sourceDestinationEitherIds : sourceDestinationEitherIdsList) {
                    final InfoElementId sourceInfoElementId = sourceDestinationEitherIds.getSourceElementId();
                    final InfoElementId destinationInfoElementId = sourceDestinationEitherIds.getDestinationElementId();
                    // Both sides are removed in every case, so paired values never stay among the
                    // base elements and come back only through the pair sets built below. All
                    // removals finish before any chain set is built.
                    final FlexFilterElement<?> sourceElement = flexFilterElementsMap.remove(sourceInfoElementId);
                    final FlexFilterElement<?> destinationElement = flexFilterElementsMap.remove(destinationInfoElementId);
                    if (sourceElement != null && destinationElement != null) {
                        sourceDestinationIdValuePairMap.put(sourceDestinationEitherIds,
                                ImmutablePair.makePair(sourceElement.getValue(), destinationElement.getValue()));
                    } else if (sourceElement == null && destinationElement == null) {
                        //no op
                    } else {
                        // Only one side is present: its value moves to the either element, so the
                        // filter matches it in either direction; the original side stays removed.
                        final InfoElementId eitherInfoElementId = sourceDestinationEitherIds.getEitherElementId();
                        FlexFilterElement<?> eitherFilterElement = sourceElement != null ? sourceElement : destinationElement;
                        final InfoElement eitherElement = INFO_ELEMENT_MAP.get(eitherInfoElementId);
                        eitherFilterElement = new FlexFilterElement(eitherElement, eitherFilterElement.getValue());
                        flexFilterElementsMap.put(eitherInfoElementId, eitherFilterElement);
                    }
                }
                if (!sourceDestinationIdValuePairMap.isEmpty()) {
                    sourceDestinationIdValuePairMapList.add(sourceDestinationIdValuePairMap);
                }
            }
            List<Set<FlexFilterElement<?>>> flexFilterChainsElements = new ArrayList<>();
            for (final Map<SourceDestinationEitherElementIds, Pair<Object, Object>> sourceDestinationIdValuePairMap :
                    sourceDestinationIdValuePairMapList) {
                boolean allSrcDstPairsEqual = true;
                // Loop through each pair of source -> dest to see if all of them are the same.
                for (final Pair<Object, Object> srcDstPair : sourceDestinationIdValuePairMap.values()) {
                    final Object sourceValue = srcDstPair.getFirst();
                    final Object destinationValue = srcDstPair.getSecond();
                    if (!Objects.equals(sourceValue, destinationValue)) {
                        allSrcDstPairsEqual = false;
                        break;
                    }
                }
                // Forward set holds source and destination with their own values; the swapped set
                // holds them with values exchanged and stays empty when all pairs are equal.
                final Set<FlexFilterElement<?>> sourceDestinationElements = new HashSet<>();
                final Set<FlexFilterElement<?>> destinationSourceElements = new HashSet<>();
                for (final Map.Entry<SourceDestinationEitherElementIds, Pair<Object, Object>> entry :
                        sourceDestinationIdValuePairMap.entrySet()) {
                    final SourceDestinationEitherElementIds sourceDestinationEitherElementIds = entry.getKey();
                    final Pair<Object, Object> sourceDestinationValuePair = entry.getValue();
                    final InfoElementId sourceInfoElementId = sourceDestinationEitherElementIds.getSourceElementId();
                    final InfoElement sourceInfoElement = INFO_ELEMENT_MAP.get(sourceInfoElementId);
                    final Object sourceValue = sourceDestinationValuePair.getFirst();
                    final InfoElementId destinationInfoElementId = sourceDestinationEitherElementIds.getDestinationElementId();
                    final InfoElement destinationInfoElement = INFO_ELEMENT_MAP.get(destinationInfoElementId);
                    final Object destinationValue = sourceDestinationValuePair.getSecond();
                    FlexFilterElement<?> sourceElement;
                    FlexFilterElement<?> destinationElement;
                    // Elements are rebuilt from INFO_ELEMENT_MAP with the stored values, so each
                    // side uses its normal source or destination element.
                    sourceElement = new FlexFilterElement(sourceInfoElement, sourceValue);
                    sourceDestinationElements.add(sourceElement);
                    destinationElement = new FlexFilterElement(destinationInfoElement, destinationValue);
                    sourceDestinationElements.add(destinationElement);
                    if (!allSrcDstPairsEqual) {
                        // sourceSwapped -> destination and destinationSwapped -> source
                        sourceElement = new FlexFilterElement(sourceInfoElement, destinationValue);
                        destinationSourceElements.add(sourceElement);
                        destinationElement = new FlexFilterElement(destinationInfoElement, sourceValue);
                        destinationSourceElements.add(destinationElement);
                    }
                }
                // The first definition seeds the chain sets: base elements left in the map plus
                // the forward pairs, and, when values differ, a second set of base elements plus
                // the swapped pairs.
                if (flexFilterChainsElements.isEmpty()) {
                    Set<FlexFilterElement<?>> flexFilterElements = new HashSet<>(flexFilterElementsMap.values());
                    flexFilterElements.addAll(sourceDestinationElements);
                    flexFilterChainsElements.add(flexFilterElements);
                    if (!destinationSourceElements.isEmpty()) {
                        flexFilterElements = new HashSet<>(flexFilterElementsMap.values());
                        flexFilterElements.addAll(destinationSourceElements);
                        flexFilterChainsElements.add(flexFilterElements);
                    }
                } else {
                    // Each later definition doubles the sets whose pairs differ: every existing
                    // set gets the forward pairs, and a copy taken before that gets the swapped
                    // pairs. Two definitions with differing pairs thus give four chains; one with
                    // equal pairs leaves the count unchanged.
                    final List<Set<FlexFilterElement<?>>> flexFilterChainsElementsCopy = new ArrayList<>();
                    for (final Set<FlexFilterElement<?>> flexFilterElements : flexFilterChainsElements) {
                        final Set<FlexFilterElement<?>> flexFilterElementsCopy = new HashSet<>(flexFilterElements);
                        flexFilterElements.addAll(sourceDestinationElements);
                        flexFilterChainsElementsCopy.add(flexFilterElements);
                        if (!destinationSourceElements.isEmpty()) {
                            flexFilterElementsCopy.addAll(destinationSourceElements);
                            flexFilterChainsElementsCopy.add(flexFilterElementsCopy);
                        }
                    }
                    flexFilterChainsElements = flexFilterChainsElementsCopy;
                }
            }
            // With no complete pair at all, the collected elements still form one chain.
            if (flexFilterChainsElements.isEmpty()) {
                flexFilterChainsElements.add(new HashSet<>(flexFilterElementsMap.values()));
            }
            // A LinkedHashSet keeps first-seen order while dropping any chain equal to one already
            // added.
            final Set<FlexFilterElementChain> chains = new LinkedHashSet<>();
            for(Set<FlexFilterElement<?>> flexFilterElements : flexFilterChainsElements) {
                // Empty sets are skipped, so with no collected elements the result is an empty
                // list.
                if (!flexFilterElements.isEmpty()) {
                    final FlexFilterElementChain chain = new FlexFilterElementChain(flexFilterElements);
                    chains.add(chain);
                }
            }

            return new ArrayList<>(chains);
        } else {
            // No bidirectional ids: all collected elements form a single chain, and an empty map
            // gives no chains at all.
            final Collection<FlexFilterElement<?>> flexFilterElements = flexFilterElementsMap.values();
            return !flexFilterElements.isEmpty() ? Collections.singletonList(new FlexFilterElementChain(
                    new HashSet<>(flexFilterElements))) : Collections.emptyList();
        }
    }

    /**
     * Main entry point. Each identifier goes through the branches in order: interface ids first
     * add a system name element, then exactly one of country, wireless username, derived field,
     * mapped value or record read applies. Identifiers are then remapped and the collected
     * elements become chains. With no data record the element map stays empty and the entry has no
     * chains.
     */
    public FlexFilterEntry createFlexFilterEntry(final FlexFilterEntryConfig config) {
        final Map<InfoElementId, FlexFilterElement<?>> flexFilterElementsMap = new HashMap<>();
        // The identifier list is used even when no record is found, for remapping before chain
        // building.
        final List<InfoElementId> identifiers = config.getIdentifiers();
        final DataRecord dataRecord = getIpfixDataRecord(config);
        if (dataRecord != null) {
            final NetFlowEntry netFlowEntry = config.getFlow();
            final Map<InfoElementId, Object> derivedFieldsMap = getDerivedFields(config, identifiers);
            for (InfoElementId infoElementId : identifiers) {
                // Ids missing from the lookup map produce no element and no system name.
                InfoElement<?> infoElement = INFO_ELEMENT_MAP.get(infoElementId);
                // If we can't find it, there's nothing we can do for this one.
                if (infoElement == null) {
                    continue;
                }
                if (INTERFACE_ELEMENT_IDS.contains(infoElementId)) {
                    final FlexFilterElement<?> flexFilterElement;
                    // The record's own exporter id is the default; an EXPORTER_ID field in the
                    // record overrides it, and a failed read keeps the default after logging.
                    ExporterId exporterId = dataRecord.getExporterId();
                    if (dataRecord.hasInfoElementId(SnmpInfoElements.EXPORTER_ID.getId())) {
                        try {
                            exporterId = new ExporterId(dataRecord.readFieldValue(SnmpInfoElements.EXPORTER_ID));
                        } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException ide) {
                            LOGGER.error("unable to read exporter id", ide);
                        }
                    }
                    try {
                        // The historical system name is preferred; without one the device serial
                        // string is the value. Either way it is stored under DEVICE_SYSTEM_NAME,
                        // so later interface ids overwrite the same entry.
                        final DeviceSerial deviceSerial = exporterId.toDeviceSerial();
                        final String systemName = historicalDeviceInfoService.getHistoricalDeviceSystemName(deviceSerial);
                        final Object value = systemName != null ? systemName : deviceSerial.getSerialString();
                        flexFilterElement = new FlexFilterElement(SnmpInfoElements.DEVICE_SYSTEM_NAME, value);
                        flexFilterElementsMap.put(SnmpInfoElements.DEVICE_SYSTEM_NAME.getId(), flexFilterElement);
                    } catch (InvalidDataException ide) {
                        LOGGER.debug("", ide);
                    }
                }
                if (infoElementId.equals(SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId()) ||
                        infoElementId.equals(SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId())) {
                    // The country lookup can fall back to the flow's IP addresses; see getCountry.
                    final LiveActionCountry country = getCountry(netFlowEntry, infoElement);
                    if (country != null) {
                        final String countryCode = country.getCode();
                        try {
                            // The country code string is encoded into an int and wrapped as an
                            // unsigned value, so the filter compares on the encoded form; a code
                            // that fails to encode is logged and skipped.
                            final int countryCodeInt = TypeConversionUtils.encodeCountryCode(countryCode);
                            final Object value = new UnsignedInteger(countryCodeInt);
                            final FlexFilterElement<?> flexFilterElement = new FlexFilterElement(infoElement,
                                    value);
                            flexFilterElementsMap.put(infoElementId, flexFilterElement);
                        } catch (NumberFormatException nfe) {
                            LOGGER.error("", nfe);
                        }
                    }
                } else if (infoElementId.equals(SnmpInfoElements.LIVEACTION_WIRELESS_USERNAME.getId())) {
                    Object value = config.getMappedValue(infoElementId);
                    if (value != null) {
                        FlexFilterElement<?> flexFilterElement = new FlexFilterElement(infoElement, value);
                        flexFilterElementsMap.put(infoElementId, flexFilterElement);
                    }
                } else if (FlexFlowTemplateDerivedFieldManager.getDerivedElementIds().contains(infoElementId)
                        && derivedFieldsMap.get(infoElementId) != null) {

                    final Object value = derivedFieldsMap.get(infoElementId);
                    if (value != null) {
                        final FlexFilterElement<?> flexFilterElement = new FlexFilterElement(infoElement,
                                value);
                        flexFilterElementsMap.put(infoElementId, flexFilterElement);
                    }
                } else if (MAPPED_ELEMENT_IDS.contains(infoElementId)) {
                    final Object value = config.getMappedValue(infoElementId);
                    if (value != null) {
                        final FlexFilterElement<?> flexFilterElement = new FlexFilterElement(infoElement,
                                value);
                        flexFilterElementsMap.put(infoElementId, flexFilterElement);
                    }
                } else {
                    // Bidirectional ids read the field of their normal id, e.g.
                    // LIVEACTION_BIDIR_AS_SRC reads SRC_AS. Only the local id changes; the
                    // requested element still reads the bytes and decides the storage key.
                    if (BIDIRECTIONAL_ELEMENT_IDS_MAP.containsKey(infoElementId)) {
                        final BidirectionalPairDefinition bidirectionalPairDefinition =
                                BIDIRECTIONAL_ELEMENT_IDS_MAP.get(infoElementId);
                        infoElementId = bidirectionalPairDefinition.getBidirectionalElementIdToNormalIdMap().get(infoElementId);
                    }
                    // A field the record lacks adds no element.
                    final ByteBuffer byteBuffer = dataRecord.getFieldDataOrNull(infoElementId);
                    if (byteBuffer != null) {
                        try {
                            Object value = infoElement.readFieldValue(byteBuffer);
                            // Skip null values and empty byte buffers.
                            if (value == null || (value instanceof ByteBuffer &&
                                    ((ByteBuffer) value).length() == 0)) {
                                // Null and zero-length values add no element.
                                continue;
                            }
                            // Elements with the special IP range data type hold single addresses
                            // in the record; the address is wrapped as a range for filtering.
                            if (FlexFilterElementValueConversionUtils.SPECIAL_IP_ADDRESS_RANGE_DATA_TYPE
                                    .equals(infoElement.getFieldDataType().getDataType())) {
                                value = IpAddressRange.newIpAddressInstance((IpAddress) value);
                            }

                            // Strings are trimmed so padded text from the record still matches.
                            if (value instanceof String) {
                                value = ((String) value).trim();
                            }
                            // The value is stored under the replacement element when one exists,
                            // so values from different source elements can meet under one key.
                            final InfoElement<?> replacedInfoElement = REPLACEMENT_ELEMENT_MAP.getOrDefault(
                                    infoElement, infoElement);
                            final FlexFilterElement<?> flexFilterElement = new FlexFilterElement(
                                    replacedInfoElement, value);

                            flexFilterElementsMap.put(replacedInfoElement.getId(), flexFilterElement);
                        } catch (Exception ex) {
                            LOGGER.error("", ex);
                            continue;
                        }
                    }
                }
            }
        }

        // Entities and entity expressions are always empty; the entry carries its filter only as
        // element chains.
        final List<FlexFilterEntity> flexFilterEntities = Collections.emptyList();
        final List<String> entityExpressionStrings = Collections.emptyList();

        // Remapping makes the identifiers match the keys used for replaced values, which
        // convertToChains needs for its bidirectional lookups.
        final List<InfoElementId> remappedInfoElementIds = new ArrayList<>();
        for (InfoElementId identifier : identifiers) {
            remappedInfoElementIds.add(REPLACEMENT_ID_MAP.getOrDefault(identifier, identifier));
        }

        final List<FlexFilterElementChain> flexFilterElementChains =
                convertToChains(remappedInfoElementIds, flexFilterElementsMap);

        return new FlexFilterEntry(flexFilterEntities, entityExpressionStrings, flexFilterElementChains);
    }

    /**
     * Creates a new IPFIX data record from the passed-in data record.
     *
     * @param dataRecord The original data record (e.g., Netflow or SFlow)
     * @return A new IPFIX data record containing the same records as dataRecord
     * @throws InvalidDataException if unable to create the new data record
     */
    private static DataRecord createIpfixDataRecord(final DataRecord dataRecord)
            throws InvalidDataException {
        // Works in two passes over the same id list: the first builds an IPFIX template whose
        // field lengths come from the values, the second adds the values themselves.
        ValidationUtils.checkNull(dataRecord);
        // First, create the Ipfix-equivalent template.
        try {
            final Template template = dataRecord.getTemplate();
            final List<InfoElementId> infoElementIds = new ArrayList<>(template.getInfoElementIds());
            final boolean isIpfixDataRecord = template.getFlowVersion() == FlowVersion.IPFIX;
            final List<InfoElementId> ids;
            // For other versions each id is mapped to its IPFIX id, except ids that are already
            // IPFIX ids.
            if (isIpfixDataRecord) {
                ids = infoElementIds;
            } else {
                ids = new ArrayList<>();
                for (InfoElementId id : infoElementIds) {
                    if (id instanceof IpfixInfoElementId) {
                        // IPFIX element ids given with another version are copied over as they are.
                        ids.add(id);
                    } else {
                        ids.add(SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, id));
                    }
                }
            }
            final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, 256);
            for (final InfoElementId id : ids) {
                // Ids with no IPFIX element are logged and dropped from the template.
                final InfoElement<?> ipfixInfoElement = SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, id);
                if (ipfixInfoElement != null) {
                    if (isIpfixDataRecord) {
                        final FieldDataType<?> dataType = ipfixInfoElement.getFieldDataType();
                        // The field length is taken from the value itself or from the data type's max length.
                        final Object value = dataType.readFieldValue(dataRecord.getFieldData(id));
                        // The value must be read here so that getLength can size string and byte
                        // buffer fields to their real length.
                        builder.addField(id, getLength(value, dataType));
                    } else {
                        // Non-IPFIX records are read through the NetFlow v9 counterpart of the
                        // IPFIX element, using that element's id and data type.
                        final InfoElement<?> netflowInfoElement = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9,
                                ipfixInfoElement);
                        ByteBuffer buffer = dataRecord.getFieldData(netflowInfoElement.getId());
                        final FieldDataType<?> dataType = netflowInfoElement.getFieldDataType();
                        final Object value = dataType.readFieldValue(buffer);
                        builder.addField(id, getLength(value, dataType));
                    }
                } else {
                    LOGGER.debug("No defined SnmpInfoElement for {}", id);
                }
            }
            // The second pass skips the same undefined ids as the first, so every value added has
            // a field in this template.
            final Template templateToUseForValidation = builder.build();
            final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(templateToUseForValidation,
                    INFO_ELEMENT_MAP);
            for (final InfoElementId id : ids) {
                final InfoElement<?> ipfixInfoElement = SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, id);
                if (ipfixInfoElement != null) {
                    if (isIpfixDataRecord) {
                        Object value = ipfixInfoElement.readFieldValue(dataRecord.getFieldData(id));
                        dataRecordBuilder.addFieldValue(id, value);
                    } else {
                        final InfoElement<?> infoElement = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9,
                                ipfixInfoElement);
                        Object value = infoElement.readFieldValue(dataRecord.getFieldData(infoElement.getId()));
                        dataRecordBuilder.addFieldValue(id, value);
                    }

                } else {
                    LOGGER.debug("No defined SnmpInfoElement for {}", id);
                }
            }
            // The new record keeps the original band path and timestamp; only the template and
            // field encoding change.
            return DataRecord.interpret(templateToUseForValidation, dataRecordBuilder.build(), dataRecord.getBandPath(),
                    dataRecord.getTimeMillis());
        } catch (com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException nsfe) {
            throw new InvalidDataException("", nsfe);
        }
    }

    /**
     * Determines the length that the data type should be to have that value
     * fit into the data type properly.  Note that for some data types, this
     * means changing the length, while for others it just returns the
     * max length associated with the data type
     *
     * @param value the object associated with this data type
     * @param dataType the data type to be used.
     * @return The length of the field
     */
    private static int getLength(final Object value, final FieldDataType<?> dataType) {
        // Strings and byte buffers get their actual length, e.g. "eth0" gives 4; other values,
        // such as numbers, get the data type's maximum length.
        ValidationUtils.checkNull(value);
        ValidationUtils.checkNull(dataType);
        if (value instanceof String) {
            return value.toString().length();
        } else if (value instanceof ByteBuffer) {
            return ((ByteBuffer) value).length();
        }
        return dataType.getMaxLength();
    }

    /**
     * Tries three sources in order: an FFCountry bound to the flow, then the flow's mapped value
     * for the element, then the country of the matching source or destination IP address. Returns
     * null when none gives a country.
     */
    private static LiveActionCountry getCountry(final NetFlowEntry flow, final InfoElement<?> infoElement) {
        ValidationUtils.checkNull(flow);
        ValidationUtils.checkNull(infoElement);
        FFCountry ffCountry = new FFCountry((InfoElement) infoElement, new byte[]{0});
        ffCountry.setFlexDataEntry(flow);
        // A non-null country here ends the lookup before any mapped value is read.
        LiveActionCountry liveActionCountry = ffCountry.getObjectValue();
        if (liveActionCountry != null) {
            return liveActionCountry;
        }

        final FFLiveActionMappedField value = (FFLiveActionMappedField) flow.getFieldValue(infoElement,
                (FlexFlowFieldValue) new FFLiveActionMappedField(new byte[0]));
        // No mapped value: the throttled message is logged and the country comes from the address
        // matching the element's direction; any other element, or a missing address, gives null.
        if (value == null) {
            NO_COUNTRY_CODE_FOUND.log();
            if (SnmpInfoElements.LIVEACTION_DST_COUNTRY.equals(infoElement) && flow.getDstIPAddress() != null) {
                return flow.getDstIPAddress().getCountry();
            } else if (SnmpInfoElements.LIVEACTION_SRC_COUNTRY.equals(infoElement) && flow.getSrcIPAddress() != null) {
                return flow.getSrcIPAddress().getCountry();
            } else {
                return null;
            }
        }
        String code = value.getObjectValue();
        // Keep only the part inside the parentheses.
        if (code.contains("(")) {
            code = code.substring(code.indexOf("(") + 1, code.indexOf(")"));
        }
        Country country = null;
        try {
            // A numeric code is decoded with CountryCodeEncoder and looked up as a code; any
            // non-numeric text, such as "ABC", raises NumberFormatException and is looked up as a
            // country name instead.
            code = CountryCodeEncoder.decode(Integer.parseInt(code));
            country = CountryParser.getCountryFromCode(code);
        } catch (NumberFormatException e) {
            LOGGER.error("Error encountered while trying to decode country code [" + code
                    + "]. Trying to parse code as name instead.");
            country = CountryParser.getCountryFromName(code);
        }
        // Only the code and name of the found country are kept.
        return country == null ? null
                : new LiveActionCountry(country.getCode(), country.getName());
    }

    /**
     * Groups a source element id, a destination element id and the either element id that stands
     * for both; convertToChains uses the source/destination pair for pairing and swapping and the
     * either id for a lone side. Equality covers all three ids, so instances work as keys in the
     * pair maps.
     */
    @Immutable
    private static final class SourceDestinationEitherElementIds {

        private final InfoElementId sourceElementId;
        private final InfoElementId destinationElementId;
        private final InfoElementId eitherElementId;

        private SourceDestinationEitherElementIds(final InfoElementId sourceElementId,
                                                  final InfoElementId destinationElementId,
                                                  final InfoElementId eitherElementId) {
            ValidationUtils.checkNull(sourceElementId);
            ValidationUtils.checkNull(destinationElementId);
            ValidationUtils.checkNull(eitherElementId);
            this.sourceElementId = sourceElementId;
            this.destinationElementId = destinationElementId;
            this.eitherElementId = eitherElementId;
        }

        public InfoElementId getSourceElementId() {
            return sourceElementId;
        }

        public InfoElementId getDestinationElementId() {
            return destinationElementId;
        }

        public InfoElementId getEitherElementId() {
            return eitherElementId;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            SourceDestinationEitherElementIds that = (SourceDestinationEitherElementIds) o;
            return Objects.equals(sourceElementId, that.sourceElementId) &&
                    Objects.equals(destinationElementId, that.destinationElementId) &&
                    Objects.equals(eitherElementId, that.eitherElementId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(sourceElementId, destinationElementId, eitherElementId);
        }
    }

    /**
     * One bidirectional family: the triples to pair and the map from bidirectional ids to normal
     * ids. Equality is by content, so the LinkedHashSet in convertToChains counts equal
     * definitions once.
     */
    @Immutable
    private static final class BidirectionalPairDefinition {

        private final Map<InfoElementId, InfoElementId> bidirectionalElementIdToNormalIdMap;
        private final List<SourceDestinationEitherElementIds> sourceDestinationEitherElementIds;

        private BidirectionalPairDefinition(final List<SourceDestinationEitherElementIds> sourceDestinationEitherElementIds,
                                            final Map<InfoElementId, InfoElementId> bidirectionalElementIdToNormalIdMap) {
            ValidationUtils.checkNull(sourceDestinationEitherElementIds);
            ValidationUtils.checkNull(bidirectionalElementIdToNormalIdMap);
            // Both collections are kept through CollectionUtils' immutable conversions, so the
            // getters return immutable collections.
            this.sourceDestinationEitherElementIds = CollectionUtils.toImmutableList(sourceDestinationEitherElementIds);
            this.bidirectionalElementIdToNormalIdMap = CollectionUtils.toImmutableMap(bidirectionalElementIdToNormalIdMap);
        }

        public List<SourceDestinationEitherElementIds> getSourceDestinationEitherElementIds() {
            return sourceDestinationEitherElementIds;
        }

        public Map<InfoElementId, InfoElementId> getBidirectionalElementIdToNormalIdMap() {
            return bidirectionalElementIdToNormalIdMap;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            BidirectionalPairDefinition that = (BidirectionalPairDefinition) o;
            return Objects.equals(bidirectionalElementIdToNormalIdMap, that.bidirectionalElementIdToNormalIdMap) &&
                    Objects.equals(sourceDestinationEitherElementIds, that.sourceDestinationEitherElementIds);
        }

        @Override
        public int hashCode() {
            return Objects.hash(bidirectionalElementIdToNormalIdMap, sourceDestinationEitherElementIds);
        }
    }
}

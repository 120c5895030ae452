/*
 * Turns a FlexFilterEntry, a list of OR-ed chains of AND-ed flex filter elements, into an
 * NFDisplayFilter with one settings entry for each chain that yields at least one criterion. The
 * public entry point first rewrites port elements into extra chains. Each chain's elements are
 * then sorted into buckets by info element id using the static id sets. Each bucket has a handler
 * that sets FilterOn flags and sub-filters on one shared NFDisplayFilterSettingsEntry. Elements no
 * bucket claims become a DataRecordFilter built around a one-off IPFIX data record, and the
 * handlers run in a fixed order because later ones read flags and maps that earlier ones wrote.
 */
package com.melritix.lanet.server.core.tech.flow.filter;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.MutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.client.ui.netflow.reporting.OverwritingEntryMerger;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FilterOperable;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterElement;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterElementChain;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterOperator;
import com.melritix.lanet.commons.core.flexsearch.filter.values.FlexFilterElementValueConversionUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.ip.port.ProtocolApplication;
import com.melritix.lanet.commons.core.netflow.CountryCodeEncoder;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinition;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinitionUtils;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.GeneralExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.IpAddressSet;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.IpUtils;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.AsnSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.CountrySourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.FlowInterfaceFilter;
import com.melritix.lanet.netflow.filters.display.components.model.IpVersionMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv4AddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.L4ProtocolPortsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationEntry;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchType;
import com.melritix.lanet.node.distribution.flow.RawFlowStoreSchemaManager;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.filter.AcceptNoneFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.DataRecordFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.DscpFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.nfstore.query.filter.FlexFlowSpFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.FractionLostFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.InternetIpRangeFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.IpAddressFilterExtractor;
import com.melritix.lanet.server.core.nfstore.query.filter.IpAddressRangeFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.IpSourceOrDestAddressRangeFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Ipv6DestAddressRangeFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Ipv6SourceAddressRangeFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Ipv6SourceOrDestAddressRangeFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.NotFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.PacketLossCountFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.ProtocolFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.SiteFilter;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionStorageManager;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.userid.UserIdManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only final collaborators, set once in the constructor; everything built for one request
 * lives in local maps and in the settings entry that the private handlers mutate and pass along.
 */
public class NFDisplayFilterFactory {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Id-to-element lookup handed to DataRecordBuilder when the placeholder record behind a data
     * record filter is assembled.
     */
    private static final Map<InfoElementId, InfoElement<?>> INFO_ELEMENT_MAP = SnmpInfoElements.getInfoElementMap();

    // These are info elements where you need the more than just the InfoElement provided by the FlexFilterElement.
    // We special case the handling of these info elements.
    private static final Set<InfoElementId> SPECIAL_CASE_NFDISPLAYFILTERENTRY_INFO_ELEMENT_IDS;

    static {
        // The country ids are paired or combined, and protocol with the combined L4 port forms one
        // group; all of them go to createFiltersForNFDisplayFilterEntry. PROTOCOL is also copied
        // into a separate list so that it can fall back to a plain ProtocolFilter later.
        ImmutableSetBuilder<InfoElementId> nfDisplayFilterEntryIdsBuilder = new ImmutableSetBuilder<>();
        nfDisplayFilterEntryIdsBuilder.add(SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId());
        nfDisplayFilterEntryIdsBuilder.add(SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId());
        nfDisplayFilterEntryIdsBuilder.add(SnmpInfoElements.LIVEACTION_COUNTRY_COMBINED.getId());
        nfDisplayFilterEntryIdsBuilder.add(SnmpInfoElements.PROTOCOL.getId());
        nfDisplayFilterEntryIdsBuilder.add(SnmpInfoElements.LIVEACTION_L4_PORT_COMBINED.getId());
        nfDisplayFilterEntryIdsBuilder.add(SnmpInfoElements.LIVEACTION_AS_COMBINED.getId());

        SPECIAL_CASE_NFDISPLAYFILTERENTRY_INFO_ELEMENT_IDS = nfDisplayFilterEntryIdsBuilder.freeze();
    }

    private static final Set<InfoElementId> SPECIAL_CASE_IP_INFO_ELEMENTS_IDS;

    static {
        // Address and mask ids handled by handleSpecialIpFilter; the mask ids are listed so they
        // stay out of the data record filter and are read only as companions of their address ids.
        ImmutableSetBuilder<InfoElementId> ipElementIdsBuilder = new ImmutableSetBuilder<>();
        ipElementIdsBuilder.add(SnmpInfoElements.IPV4_SRC_ADDR.getId());
        ipElementIdsBuilder.add(SnmpInfoElements.IPV4_DST_ADDR.getId());
        ipElementIdsBuilder.add(SnmpInfoElements.SRC_MASK.getId());
        ipElementIdsBuilder.add(SnmpInfoElements.DST_MASK.getId());
        ipElementIdsBuilder.add(SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED.getId());
        ipElementIdsBuilder.add(SnmpInfoElements.LIVEACTION_MASK_COMBINED.getId());

        ipElementIdsBuilder.add(SnmpInfoElements.IPV6_SRC_ADDR.getId());
        ipElementIdsBuilder.add(SnmpInfoElements.IPV6_DST_ADDR.getId());
        ipElementIdsBuilder.add(SnmpInfoElements.IPV6_SRC_MASK.getId());
        ipElementIdsBuilder.add(SnmpInfoElements.IPV6_DST_MASK.getId());
        ipElementIdsBuilder.add(SnmpInfoElements.APN_IPV6_ADDR_COMBINED.getId());

        ipElementIdsBuilder.add(SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS.getId());
        ipElementIdsBuilder.add(SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS.getId());
        ipElementIdsBuilder.add(SnmpInfoElements.LIVEACTION_IP_ADDRESS_COMBINED.getId());

        SPECIAL_CASE_IP_INFO_ELEMENTS_IDS = ipElementIdsBuilder.freeze();
    }

    private static final Set<InfoElementId> SPECIAL_CASE_NEWFILTER_INFO_ELEMENT_IDS;

    static {
        // Ids that handleSpecialNewFilter turns into dedicated Filter objects instead of data
        // record matching.
        ImmutableSetBuilder<InfoElementId> newFilterIdsBuilder = new ImmutableSetBuilder<>();
        newFilterIdsBuilder.add(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId());
        newFilterIdsBuilder.add(SnmpInfoElements.LIVEACTION_TOS.getId());
        newFilterIdsBuilder.add(SnmpInfoElements.PACKET_LOSS_COUNT.getId());
        newFilterIdsBuilder.add(SnmpInfoElements.FRACTION_LOST.getId());

        SPECIAL_CASE_NEWFILTER_INFO_ELEMENT_IDS = newFilterIdsBuilder.freeze();
    }

    // Device and flow interface name elements.
    private static final Set<InfoElementId> IF_NAME_ELEMENT_IDS;

    static {
        // Gathered into a map keyed by id, so within one chain the last element seen for an id
        // replaces earlier ones.
        Set<InfoElementId> ifNameElementIds = new HashSet<>();
        ifNameElementIds.add(SnmpInfoElements.DEVICE_SYSTEM_NAME.getId());
        ifNameElementIds.add(SnmpInfoElements.DEVICE_SERIAL.getId());
        ifNameElementIds.add(SnmpInfoElements.APN_INTERFACE_NAME_INGRESS.getId());
        ifNameElementIds.add(SnmpInfoElements.APN_INTERFACE_NAME_EGRESS.getId());
        ifNameElementIds.add(SnmpInfoElements.INTERFACE_NAME.getId());
        IF_NAME_ELEMENT_IDS = CollectionUtils.toImmutableSet(ifNameElementIds);
    }

    private static final Set<InfoElementId> IF_INDEX_ELEMENT_IDS;

    static {
        Set<InfoElementId> ifIndexElementIds = new HashSet<>();
        // When any of these ids ends up in the data record map, handleIfIndexFiltering requires a
        // device element in the same chain.
        ifIndexElementIds.add(SnmpInfoElements.INTERFACE_INDEX.getId());
        ifIndexElementIds.add(SnmpInfoElements.OUTPUT_SNMP.getId());
        ifIndexElementIds.add(SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED.getId());
        IF_INDEX_ELEMENT_IDS = CollectionUtils.toImmutableSet(ifIndexElementIds);
    }

    private static final Set<InfoElementId> APPLICATION_NAME_ELEMENT_IDS;

    static {
        ImmutableSetBuilder<InfoElementId> applicationNameIdsBuilder = new ImmutableSetBuilder<>();
        // Ids resolved through the application name resolver, which can yield protocol/application
        // entries as well as plain filters.
        applicationNameIdsBuilder.add(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId());
        applicationNameIdsBuilder.add(SnmpInfoElements.APPLICATION_NAME.getId());
        applicationNameIdsBuilder.add(SnmpInfoElements.LIVEACTION_APPLICATION_CUSTOM.getId());
        applicationNameIdsBuilder.add(SnmpInfoElements.LIVEACTION_APPLICATION_NBAR.getId());
        applicationNameIdsBuilder.add(SnmpInfoElements.LIVEACTION_APPLICATION_IANA.getId());
        applicationNameIdsBuilder.add(SnmpInfoElements.APPLICATION_BUSINESS_RELEVANCE.getId());
        applicationNameIdsBuilder.add(SnmpInfoElements.APPLICATION_TRAFFIC_CLASS.getId());

        APPLICATION_NAME_ELEMENT_IDS = applicationNameIdsBuilder.freeze();
    }

    private static final Set<InfoElementId> WIRELESS_USERNAME_ELEMENT_IDS;


    static {
        // Only the first element collected for this id is resolved by
        // handleWirelessUsernameFilter.
        ImmutableSetBuilder<InfoElementId> wirelessUsernameIdsBuilder = new ImmutableSetBuilder<>();
        wirelessUsernameIdsBuilder.add(SnmpInfoElements.LIVEACTION_WIRELESS_USERNAME.getId());
        WIRELESS_USERNAME_ELEMENT_IDS = wirelessUsernameIdsBuilder.freeze();
    }

    private static final Set<InfoElementId> USER_LOGON_ELEMENT_IDS;

    static {
        ImmutableSetBuilder<InfoElementId> userLogonIdsBuilder = new ImmutableSetBuilder<>();
        // These ids are passed to the user logon resolver as one batch rather than element by
        // element.
        userLogonIdsBuilder.add(SnmpInfoElements.LIVEACTION_USERID_FILTER_SID.getId());
        userLogonIdsBuilder.add(SnmpInfoElements.LIVEACTION_USERID_FILTER_FULL_NAME.getId());
        userLogonIdsBuilder.add(SnmpInfoElements.LIVEACTION_USERID_FILTER_START_TIME.getId());
        userLogonIdsBuilder.add(SnmpInfoElements.LIVEACTION_USERID_FILTER_END_TIME.getId());
        userLogonIdsBuilder.add(SnmpInfoElements.LIVEACTION_USERID_FILTER_ACCOUNT_NAME.getId());

        USER_LOGON_ELEMENT_IDS = userLogonIdsBuilder.freeze();
    }

    private static final Set<InfoElementId> VXLAN_VNI_ELEMENT_IDS;

    static {
        // Collections.singleton gives an immutable one-element set, like the frozen builder sets
        // around it.
        VXLAN_VNI_ELEMENT_IDS = Collections.singleton(SnmpInfoElements.LIVEACTION_VXLAN_VNI.getId());
    }

    private static final Set<InfoElementId> SITE_ELEMENT_IDS;

    static {
        // Site ids become SiteFilter objects in handleSiteFilter, each keyed through a one-field
        // template built for its own id.
        ImmutableSetBuilder<InfoElementId> siteIdsBuilder = new ImmutableSetBuilder<>();
        siteIdsBuilder.add(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId());
        siteIdsBuilder.add(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId());
        siteIdsBuilder.add(SnmpInfoElements.LIVEACTION_SITE_COMBINED.getId());

        SITE_ELEMENT_IDS = siteIdsBuilder.freeze();
    }

    private static final Set<InfoElementId> SP_ELEMENT_IDS;

    static {
        ImmutableSetBuilder<InfoElementId> spIdsBuilder = new ImmutableSetBuilder<>();
        // For each element of these ids, its value as text becomes one FlexFlowSpFilter.
        spIdsBuilder.add(SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER.getId());
        spIdsBuilder.add(SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId());

        SP_ELEMENT_IDS = spIdsBuilder.freeze();
    }

    public static final Map<InfoElementId, Pair<InfoElementId, InfoElementId>> PAIRED_INFO_ELEMENT_TYPES;

    static {
        // Both sides of a pair map to the same pair object, with the source id first, so
        // createFiltersForNFDisplayFilterEntry groups both sides under one key and decides which
        // slot an element fills by comparing its id with getFirst().
        ImmutableMapBuilder<InfoElementId, Pair<InfoElementId, InfoElementId>> pairedTypesBuilder = new ImmutableMapBuilder<>();

        Pair<InfoElementId, InfoElementId> pair = ImmutablePair.makePair(SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId(),
                SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId());
        pairedTypesBuilder.put(SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId(), pair);
        pairedTypesBuilder.put(SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId(), pair);

        pair = ImmutablePair.makePair(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
                SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId());
        pairedTypesBuilder.put(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(), pair);
        pairedTypesBuilder.put(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(), pair);

        PAIRED_INFO_ELEMENT_TYPES = pairedTypesBuilder.freeze();
    }

    private static final Map<InfoElementId, Set<InfoElementId>> COMBINED_ELEMENT_TYPES;


    private static final Set<InfoElementId> PROTOCOL_PORT_PAIR;



    static {
        // Each combined id maps to the group of ids handled together. PROTOCOL and
        // LIVEACTION_L4_PORT_COMBINED share one set instance, so both land in the same inner map,
        // while the country, AS and site groups hold only themselves. Every group contains its own
        // key, which is what lets the loop in createCombinedFilterTypesForNFDisplayFilterEntry
        // shrink its work map on every pass.
        ImmutableMapBuilder<InfoElementId, Set<InfoElementId>> combinedTypesBuilder = new ImmutableMapBuilder<>();

        Set<InfoElementId> elementIdsSet = new LinkedHashSet<>();
        elementIdsSet.add(SnmpInfoElements.PROTOCOL.getId());
        elementIdsSet.add(SnmpInfoElements.LIVEACTION_L4_PORT_COMBINED.getId());
        elementIdsSet = Collections.unmodifiableSet(elementIdsSet);
        PROTOCOL_PORT_PAIR = elementIdsSet;
        combinedTypesBuilder.put(SnmpInfoElements.PROTOCOL.getId(), PROTOCOL_PORT_PAIR);
        combinedTypesBuilder.put(SnmpInfoElements.LIVEACTION_L4_PORT_COMBINED.getId(), PROTOCOL_PORT_PAIR);

        elementIdsSet = new LinkedHashSet<>();
        elementIdsSet.add(SnmpInfoElements.LIVEACTION_COUNTRY_COMBINED.getId());
        elementIdsSet = Collections.unmodifiableSet(elementIdsSet);
        combinedTypesBuilder.put(SnmpInfoElements.LIVEACTION_COUNTRY_COMBINED.getId(), elementIdsSet);

        elementIdsSet = new LinkedHashSet<>();
        elementIdsSet.add(SnmpInfoElements.LIVEACTION_AS_COMBINED.getId());
        elementIdsSet = Collections.unmodifiableSet(elementIdsSet);
        combinedTypesBuilder.put(SnmpInfoElements.LIVEACTION_AS_COMBINED.getId(), elementIdsSet);

        elementIdsSet = new LinkedHashSet<>();
        elementIdsSet.add(SnmpInfoElements.LIVEACTION_SITE_COMBINED.getId());
        elementIdsSet = Collections.unmodifiableSet(elementIdsSet);
        combinedTypesBuilder.put(SnmpInfoElements.LIVEACTION_SITE_COMBINED.getId(), elementIdsSet);

        COMBINED_ELEMENT_TYPES = combinedTypesBuilder.freeze();
    }

    private static final DeviceSerial PLACEHOLDER_DEVICE_SERIAL;

    static {
        // Serial that names no real device; it is used only to obtain a band path, so that
        // DataRecord.interpret has one when filter records are built.
        PLACEHOLDER_DEVICE_SERIAL = new DeviceSerial(NFDisplayFilterFactory.class.getSimpleName() + " Placeholder");
    }

    private static final BandPath<String, ExporterId> PLACEHOLDER_BAND_PATH;

    static {
        // Resolved once at class load and reused for every placeholder record.
        PLACEHOLDER_BAND_PATH = RawFlowStoreSchemaManager.resolveInsertionPath(PLACEHOLDER_DEVICE_SERIAL);
    }

    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final SdfConfigManager configManager;

    private final NFDisplayFilterApplicationNameResolver applicationNameResolver;
    private final NFDisplayFilterWirelessUsernameResolver wirelessUsernameResolver;
    private final NFDisplayFilterUserLogonResolver userLogonResolver;
    /**
     * Built here without dependencies, unlike the other resolvers, which the constructor wires up
     * from its arguments.
     */
    private final NFDisplayFilterVxlanVniResolver vxlanVniResolver = new NFDisplayFilterVxlanVniResolver();
    private final NFDisplayFilterVxxIdResolver vxxIdResolver = new NFDisplayFilterVxxIdResolver();
    private final NFDisplayFilterSsidResolver ssidResolver;
    private final UserDefinedEntityProperties userDefinedEntityProperties;

    public NFDisplayFilterFactory(HistoricalDeviceInfoService historicalDeviceInfoService,
            SdfConfigManager configManager, CustomApplicationResolver customApplicationResolver,
            PortAssignmentsManager portAssignmentsManager, UserDefinedEntityProperties userDefinedEntityProperties,
            KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties,
            UserIdManager userIdManager, ServerNodeDistributionService serverNodeDistributionService,
            PxGridSessionStorageManager pxGridSessionStorageManager, NFDataDirectionMatchType dataDirectionMatchType) {

        // Checks the dependencies with ValidationUtils before any resolver is built from them.
        ValidationUtils.checkAllNull(historicalDeviceInfoService,
                configManager, customApplicationResolver, portAssignmentsManager, appGroupProperties, userIdManager,
                pxGridSessionStorageManager, dataDirectionMatchType);

        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.configManager = configManager;
        // Each resolver receives only the services it uses; historicalDeviceInfoService is shared
        // with this factory's own device and interface lookups.
        this.applicationNameResolver = new NFDisplayFilterApplicationNameResolver(customApplicationResolver, portAssignmentsManager, historicalDeviceInfoService, appGroupProperties, serverNodeDistributionService);
        this.wirelessUsernameResolver = new NFDisplayFilterWirelessUsernameResolver(historicalDeviceInfoService, serverNodeDistributionService);
        this.userLogonResolver = new NFDisplayFilterUserLogonResolver(userIdManager, pxGridSessionStorageManager, dataDirectionMatchType);
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.ssidResolver = new NFDisplayFilterSsidResolver(serverNodeDistributionService);
    }

    private DataRecord createDataRecordForFilter(Collection<FlexFilterElement<?>> dataRecordFilterElements) throws InvalidDataException {
        // Two passes are needed because the template must list every field before
        // DataRecordBuilder can check values against it. Each field is added with its maximum
        // length, so any value size the element allows fits.
        Template.Builder templateBuilder = new Template.Builder(FlowVersion.IPFIX, 256);
        for (FlexFilterElement<?> dataRecordFilterElement : dataRecordFilterElements) {
            InfoElement<?> infoElement = dataRecordFilterElement.getInfoElement();

            templateBuilder.addFieldWithMaxLength(infoElement);
        }

        Template templateToUseForValidation = templateBuilder.build();

        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(templateToUseForValidation, INFO_ELEMENT_MAP);
        for (FlexFilterElement<?> dataRecordFilterElement : dataRecordFilterElements) {
            InfoElement<?> infoElement = dataRecordFilterElement.getInfoElement();
            InfoElementId infoElementId = infoElement.getId();

            Object value = dataRecordFilterElement.getValue();

            // Use the value of the IpAddressRange as the value of the property.
            if ((FlexFilterElementValueConversionUtils.SPECIAL_IP_ADDRESS_RANGE_DATA_TYPE.equals(infoElement.getFieldDataType().getDataType())) &&
                    (IpAddressRange.class.equals(value.getClass()))) {
                // Only the exact IpAddressRange class is unwrapped to its value; other value
                // objects are stored as they are.
                value = ((IpAddressRange) value).getValue();
            }
            dataRecordBuilder.addFieldValue(infoElementId, value);
        }

        // The record is interpreted against the same template, with the placeholder band path and
        // the current time in milliseconds.
        return DataRecord.interpret(templateToUseForValidation, dataRecordBuilder.build(),
                PLACEHOLDER_BAND_PATH, System.currentTimeMillis());
    }

    private DataRecordFilter createDataRecordFilter(String filterDisplayName, Collection<FlexFilterElement<?>> dataRecordFilterElements) throws InvalidDataException {
        // Any InvalidDataException raised while building the record propagates to the chain
        // builder, which logs it and leaves the entry without a data record filter.
        return new DataRecordFilter(createDataRecordForFilter(dataRecordFilterElements), filterDisplayName);
    }

    private void createCombinedFilterTypesForNFDisplayFilterEntry(Map<InfoElementId, Map<InfoElementId, FlexFilterElement<?>>> combinedFilterElementsMap,
                                                                  NFDisplayFilterSettingsEntry nfFilterEntry) {

        // Works on a LinkedHashMap copy so groups can be removed without touching the caller's
        // map. Each pass takes the first remaining key and removes every id of its group, so a
        // protocol/port group stored under two keys produces one settings change, not two.
        Map<InfoElementId, Map<InfoElementId, FlexFilterElement<?>>> combinedFilterElementsMapCopy = new LinkedHashMap<>(combinedFilterElementsMap);
        while (!combinedFilterElementsMapCopy.isEmpty()) {
            Map.Entry<InfoElementId, Map<InfoElementId, FlexFilterElement<?>>> entry = combinedFilterElementsMapCopy.entrySet().iterator().next();

            InfoElementId infoElementId = entry.getKey();
            Map<InfoElementId, FlexFilterElement<?>> combinedElementsMap = entry.getValue();

            // To avoid the same NFDisplayFilterEntry down the road, remove all types from the combinedFilterElementsMapCopy
            Set<InfoElementId> infoElementIdsSet = COMBINED_ELEMENT_TYPES.get(infoElementId);
            for (InfoElementId infoElementIdToRemove : infoElementIdsSet) {
                combinedFilterElementsMapCopy.remove(infoElementIdToRemove);
            }

            // Protocol and port must both be present, and the port fills the source slot with
            // SOURCE_OR_DESTINATION. A lone PROTOCOL matches none of these branches and adds
            // nothing here; it is picked up later as a ProtocolFilter if the entry has no
            // protocol/application filter by then.
            if (combinedElementsMap.containsKey(SnmpInfoElements.PROTOCOL.getId()) && combinedElementsMap.containsKey(SnmpInfoElements.LIVEACTION_L4_PORT_COMBINED.getId())) {
                FlexFilterElement<?> protocolElement = combinedElementsMap.get(SnmpInfoElements.PROTOCOL.getId());
                FlexFilterElement<?> portElement = combinedElementsMap.get(SnmpInfoElements.LIVEACTION_L4_PORT_COMBINED.getId());

                createProtocolApplicationFilterForNFDisplayFilterEntry(SourceDestinationMatchType.SOURCE_OR_DESTINATION, protocolElement, portElement, null, nfFilterEntry);
            } else if (combinedElementsMap.containsKey(SnmpInfoElements.LIVEACTION_COUNTRY_COMBINED.getId())) {
                FlexFilterElement<?> countryElement = combinedElementsMap.get(SnmpInfoElements.LIVEACTION_COUNTRY_COMBINED.getId());

                createCountryFilterForNFDisplayFilterEntry(SourceDestinationMatchType.SOURCE_OR_DESTINATION,
                        countryElement, null, nfFilterEntry);
            } else if (combinedElementsMap.containsKey(SnmpInfoElements.LIVEACTION_AS_COMBINED.getId())) {
                FlexFilterElement<?> asElement = combinedElementsMap.get(SnmpInfoElements.LIVEACTION_AS_COMBINED.getId());

                // The AS number is passed as text through toString() in the source slot, with an
                // empty destination, and SOURCE_OR_DESTINATION lets either side match.
                Object value = asElement.getValue();
                UnsignedInteger asnValue = (UnsignedInteger) value;

                SourceDestinationMatchType sourceDestinationMatchType = SourceDestinationMatchType.SOURCE_OR_DESTINATION;
                AsnSourceDestinationFilter asnFilter = AsnSourceDestinationFilter.newInstance(sourceDestinationMatchType, asnValue.toString(), "");

                nfFilterEntry.getFilterOnSet().add(FilterOn.ASN);
                nfFilterEntry.setAsnSourceDestinationFilter(asnFilter);
            } else if (combinedElementsMap.containsKey(SnmpInfoElements.LIVEACTION_SITE_COMBINED.getId())) {
                FlexFilterElement<?> siteElement = combinedElementsMap.get(SnmpInfoElements.LIVEACTION_SITE_COMBINED.getId());
                String value = siteElement.getValue().toString();
                // A known site tag becomes an IPv4 filter over the site's ranges, and "Internet"
                // in any case becomes an InternetIpRangeFilter. "Unknown" adds nothing. Any other
                // name matches no site, so the entry gets an AcceptNoneFilter that replaces its
                // filter list. Since getSite matches names exactly, a tag literally named
                // "Internet" is taken as a site first.
                EntityTag site = getSite(value);
                SourceDestinationMatchType sourceDestinationMatchType = SourceDestinationMatchType.SOURCE_OR_DESTINATION;
                if (site != null) {
                    handleCombinedSiteFilter(site, nfFilterEntry, sourceDestinationMatchType);
                    continue;
                } else if ("Internet".equalsIgnoreCase(value)) {
                    handleInternetSiteFilter(nfFilterEntry, sourceDestinationMatchType);
                    continue;
                } else if (!"Unknown".equalsIgnoreCase(value) && !"Internet".equalsIgnoreCase(value)) {
                    nfFilterEntry.getFilterOnSet().add(FilterOn.FILTER);
                    nfFilterEntry.setFilters(Arrays.asList(new AcceptNoneFilter()));
                }
            }
        }
    }

    private void createCountryFilterForNFDisplayFilterEntry(SourceDestinationMatchType sourceDestinationMatchType, FlexFilterElement<?> sourceCountryElement,
                                                            FlexFilterElement<?> destinationCountryElement, NFDisplayFilterSettingsEntry nfFilterEntry) {
        // Either side may be absent, and a missing side becomes an empty string in the
        // CountrySourceDestinationFilter. Codes arrive as encoded integers and are turned back
        // into text with CountryCodeEncoder.decode.
        Integer sourceCountryCodeInt = (sourceCountryElement != null) ? ((UnsignedInteger) sourceCountryElement.getValue()).intValue() : null;
        String sourceCountryCode = (sourceCountryCodeInt != null) ? CountryCodeEncoder.decode(sourceCountryCodeInt)
                : "";

        Integer destinationCountryCodeInt = (destinationCountryElement != null) ? ((UnsignedInteger) destinationCountryElement.getValue()).intValue() : null;
        String destinationCountryCode = (destinationCountryCodeInt != null) ? CountryCodeEncoder.decode(
                destinationCountryCodeInt) : "";

        CountrySourceDestinationFilter countryFilter = CountrySourceDestinationFilter.newInstance(
                sourceDestinationMatchType, sourceCountryCode, destinationCountryCode);

        nfFilterEntry.getFilterOnSet().add(FilterOn.COUNTRY);
        nfFilterEntry.setCountryFilter(countryFilter);
    }

    private void createProtocolApplicationFilterForNFDisplayFilterEntry(SourceDestinationMatchType sourceDestinationMatchType,
                                                                        FlexFilterElement<?> protocolElement, FlexFilterElement<?> sourcePortElement,
                                                                        FlexFilterElement<?> destinationPortElement,
                                                                        NFDisplayFilterSettingsEntry nfFilterEntry) {
        // Without a protocol element nothing is set, even when ports are given. A port is kept
        // only when ProtocolApplication.isValidPort accepts it for that protocol number; otherwise
        // that side becomes an empty string. The new one-item list replaces any
        // protocol/application list already on the entry.
        if (protocolElement != null) {
            int protocolIndex = ((UnsignedByte) protocolElement.getValue()).intValue();
            Integer sourcePort = (sourcePortElement != null) ? ((UnsignedShort) sourcePortElement.getValue()).intValue() : null;
            Integer destinationPort = (destinationPortElement != null) ? ((UnsignedShort) destinationPortElement.getValue()).intValue()
                    : null;

            String sourcePortString = (sourcePort != null && ProtocolApplication.isValidPort(protocolIndex, sourcePort)) ? sourcePort.toString() : "";
            String destinationPortString = (destinationPort != null && ProtocolApplication.isValidPort(protocolIndex, destinationPort)) ? destinationPort.toString() : "";
            IpProtocol ipProtocol = IpProtocol.valueOf(protocolIndex);
            L4ProtocolPortsEntry protocolEntry = L4ProtocolPortsEntry.newInstance(true, ipProtocol, sourceDestinationMatchType, sourcePortString, destinationPortString);
            List<ProtocolApplicationEntry> protocolFilterList = new ArrayList<>();
            protocolFilterList.add(protocolEntry);

            nfFilterEntry.getFilterOnSet().add(FilterOn.PROTOCOL_APPLICATION);
            nfFilterEntry.setProtocolApplicationFilterEntryList(protocolFilterList);
        }
    }

    private void createPairedFilterTypesForNFDisplayFilterEntry(Map<Pair<InfoElementId, InfoElementId>, MutablePair<FlexFilterElement<?>, FlexFilterElement<?>>> pairedFilterElements,
                                                                NFDisplayFilterSettingsEntry nfFilterEntry) {

        for (Map.Entry<Pair<InfoElementId, InfoElementId>, MutablePair<FlexFilterElement<?>, FlexFilterElement<?>>> entry : pairedFilterElements.entrySet()) {
            Pair<InfoElementId, InfoElementId> elementTypePair = entry.getKey();
            MutablePair<FlexFilterElement<?>, FlexFilterElement<?>> elementValuePair = entry.getValue();

            SourceDestinationMatchType sourceDestinationMatchType;
            // Only a source gives SOURCE, only a destination gives DESTINATION, and both give
            // SOURCE_AND_DESTINATION. Neither side being set cannot happen, because a pair is
            // created only when an element for it arrives.
            if (elementValuePair.getFirst() != null && elementValuePair.getSecond() == null) {
                sourceDestinationMatchType = SourceDestinationMatchType.SOURCE;
            } else if (elementValuePair.getFirst() == null && elementValuePair.getSecond() != null) {
                sourceDestinationMatchType = SourceDestinationMatchType.DESTINATION;
            } else {
                sourceDestinationMatchType = SourceDestinationMatchType.SOURCE_AND_DESTINATION;
            }

            // Only the country pair produces a filter here; entries for other pairs leave the
            // settings entry unchanged.
            if (elementTypePair.getFirst().equals(SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId())) {
                FlexFilterElement<?> sourceCountryElement = elementValuePair.getFirst();
                FlexFilterElement<?> destinationCountryElement = elementValuePair.getSecond();

                createCountryFilterForNFDisplayFilterEntry(sourceDestinationMatchType, sourceCountryElement,
                        destinationCountryElement, nfFilterEntry);
            }
        }
    }

    private void createFiltersForNFDisplayFilterEntry(List<FlexFilterElement<?>> flexFilterElements, NFDisplayFilterSettingsEntry nfFilterEntry) {
        // Paired elements are grouped under their shared pair key in arrival order. Combined
        // elements are grouped by id, where every id of a group points at the same inner map. For
        // example, PROTOCOL then LIVEACTION_L4_PORT_COMBINED: the first creates one inner map and
        // stores it under both ids, the second finds it and adds itself, leaving one map with both
        // elements.
        Map<Pair<InfoElementId, InfoElementId>, MutablePair<FlexFilterElement<?>, FlexFilterElement<?>>> pairedFilterElements = new LinkedHashMap<>();
        Map<InfoElementId, Map<InfoElementId, FlexFilterElement<?>>> combinedFilterElementsMap = new HashMap<>();
        for (FlexFilterElement<?> flexFilterElement : flexFilterElements) {
            InfoElement<?> infoElement = flexFilterElement.getInfoElement();
            InfoElementId infoElementId = infoElement.getId();

            Map<InfoElementId, FlexFilterElement<?>> combinedFlexFilterElementsMap;
            if (PAIRED_INFO_ELEMENT_TYPES.containsKey(infoElementId)) {
                Pair<InfoElementId, InfoElementId> pairedTypes = PAIRED_INFO_ELEMENT_TYPES.get(infoElementId);

                MutablePair<FlexFilterElement<?>, FlexFilterElement<?>> pairedElements = pairedFilterElements.get(pairedTypes);
                if (pairedElements == null) {
                    pairedElements = MutablePair.makePair(null, null);
                    pairedFilterElements.put(pairedTypes, pairedElements);
                }

                if (pairedTypes.getFirst().equals(infoElementId)) {
                    pairedElements.setFirst(flexFilterElement);
                } else {
                    pairedElements.setSecond(flexFilterElement);
                }
            } else if (COMBINED_ELEMENT_TYPES.containsKey(infoElementId)) {
                combinedFlexFilterElementsMap = combinedFilterElementsMap.get(infoElementId);
                if (combinedFlexFilterElementsMap == null) {
                    combinedFlexFilterElementsMap = new LinkedHashMap<>();

                    Set<InfoElementId> combinedElementIds = COMBINED_ELEMENT_TYPES.get(infoElementId);
                    for (InfoElementId combinedElementId : combinedElementIds) {
                        combinedFilterElementsMap.put(combinedElementId, combinedFlexFilterElementsMap);
                    }
                }

                combinedFlexFilterElementsMap.put(infoElementId, flexFilterElement);
            }
        }

        // Create the paired filters first, then the combined ones.
        createPairedFilterTypesForNFDisplayFilterEntry(pairedFilterElements, nfFilterEntry);
        createCombinedFilterTypesForNFDisplayFilterEntry(combinedFilterElementsMap, nfFilterEntry);
    }

    @SuppressWarnings("unchecked")
    private static void handleSpecialIpFilter(Map<InfoElementId, List<FlexFilterElement<?>>> flexFilterElements,
                                              NFDisplayFilterSettingsEntry nfFilterEntry) {
        // The FILTER flag and a fresh list are created only when the flag is missing, so filters
        // added by earlier handlers are kept.
        if (!flexFilterElements.isEmpty() && !nfFilterEntry.getFilterOnSet().contains(FilterOn.FILTER)) {
            nfFilterEntry.getFilterOnSet().add(FilterOn.FILTER);
            nfFilterEntry.setFilters(new ArrayList<>());
        }

        for (Map.Entry<InfoElementId, List<FlexFilterElement<?>>> flexFilterElementEntry : flexFilterElements.entrySet()) {
            InfoElementId infoElementId = flexFilterElementEntry.getKey();
            if (SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED.getId().equals(infoElementId)) {
                List<FlexFilterElement<?>> maskElements = flexFilterElements.get(SnmpInfoElements.LIVEACTION_MASK_COMBINED.getId());
                Integer combinedMask = maskElements != null ? ((UnsignedByte) maskElements.get(0).getValue()).intValue() : null;

                // Combined IPv4 addresses match on either side through
                // IpSourceOrDestAddressRangeFilter, with the combined mask applied under the same
                // rules as the single-side ids.
                addFilterToEntry(flexFilterElementEntry, nfFilterEntry, (Function<FlexFilterElement<?>, Filter>) filterElement -> {
                    IpAddressRange addressRange;
                    if (filterElement.getValue() instanceof IpAddress) {
                        addressRange = IpAddressRange.newIpAddressInstance((IpAddress) filterElement.getValue());
                    } else {
                        addressRange = (IpAddressRange) filterElement.getValue();
                    }
                    if (combinedMask != null && combinedMask > 0 && !addressRange.isRange() && !addressRange.hasMask()) {
                        addressRange = IpAddressRange.newIpSubnetInstance(addressRange.getValue(),
                                combinedMask.shortValue());
                    }
                    return new IpSourceOrDestAddressRangeFilter(addressRange);
                });
            } else if (SnmpInfoElements.IPV4_SRC_ADDR.getId().equals(infoElementId)) {
                List<FlexFilterElement<?>> maskElements = flexFilterElements.get(SnmpInfoElements.SRC_MASK.getId());
                Integer srcMask = (maskElements != null) ? ((UnsignedByte) maskElements.get(0).getValue()).intValue() : null;

                addFilterToEntry(flexFilterElementEntry, nfFilterEntry, (Function<FlexFilterElement<?>, Filter>) filterElement -> {
                    IpAddressRange addressRange;
                    if (filterElement.getValue() instanceof IpAddress) {
                        addressRange = IpAddressRange.newIpAddressInstance((IpAddress) filterElement.getValue());
                    } else if (filterElement.getValue() instanceof ByteBuffer) {
                        // Raw byte buffer values are converted to an IpAddress by the general
                        // extractor and then wrapped as a single-address range.
                        ByteBuffer byteBuffer = (ByteBuffer) filterElement.getValue();
                        IpAddress ipAddress = GeneralExtractors.BYTE_BUFFER_TO_IP_ADDRESS.extract(byteBuffer);
                        addressRange = IpAddressRange.newIpAddressInstance(ipAddress);
                    } else {
                        addressRange = (IpAddressRange) filterElement.getValue();
                    }
                    if (srcMask != null && srcMask > 0 && !addressRange.isRange() && !addressRange.hasMask()) {
                        addressRange = IpAddressRange.newIpSubnetInstance(addressRange.getValue(), srcMask.shortValue());
                    }
                    // The SOURCE_IP_ADDRESS extractor limits the match to the flow's source
                    // address; the destination branch uses DEST_IP_ADDRESS the same way.
                    return new IpAddressRangeFilter(addressRange, IpAddressFilterExtractor.SOURCE_IP_ADDRESS);
                });
            } else if (SnmpInfoElements.IPV4_DST_ADDR.getId().equals(infoElementId)) {
                List<FlexFilterElement<?>> maskElements = flexFilterElements.get(SnmpInfoElements.DST_MASK.getId());
                Integer dstMask = (maskElements != null) ? ((UnsignedByte) maskElements.get(0).getValue()).intValue() : null;

                addFilterToEntry(flexFilterElementEntry, nfFilterEntry, (Function<FlexFilterElement<?>, Filter>) filterElement -> {
                    IpAddressRange addressRange;
                    if (filterElement.getValue() instanceof IpAddress) {
                        addressRange = IpAddressRange.newIpAddressInstance((IpAddress) filterElement.getValue());
                    } else if (filterElement.getValue() instanceof ByteBuffer) {
                        ByteBuffer byteBuffer = (ByteBuffer) filterElement.getValue();
                        IpAddress ipAddress = GeneralExtractors.BYTE_BUFFER_TO_IP_ADDRESS.extract(byteBuffer);
                        addressRange = IpAddressRange.newIpAddressInstance(ipAddress);
                    } else {
                        addressRange = (IpAddressRange) filterElement.getValue();
                    }
                    if (dstMask != null && dstMask > 0 && !addressRange.isRange() && !addressRange.hasMask()) {
                        addressRange = IpAddressRange.newIpSubnetInstance(addressRange.getValue(), dstMask.shortValue());
                    }
                    return new IpAddressRangeFilter(addressRange, IpAddressFilterExtractor.DEST_IP_ADDRESS);
                });
            } else if (SnmpInfoElements.APN_IPV6_ADDR_COMBINED.getId().equals(infoElementId)) {
                List<FlexFilterElement<?>> maskElements = flexFilterElements.get(SnmpInfoElements.LIVEACTION_MASK_COMBINED.getId());
                Integer combinedMask = maskElements != null ? ((UnsignedByte) maskElements.get(0).getValue()).intValue() : null;

                // IPv6 values are cast straight to Ipv6Address, and with no range or mask checks
                // here, any mask above zero makes a subnet of the address.
                addFilterToEntry(flexFilterElementEntry, nfFilterEntry, (Function<FlexFilterElement<?>, Filter>) filterElement -> {
                    Ipv6Address ipv6Address = (Ipv6Address) filterElement.getValue();
                    IpAddressRange addressRange = IpAddressRange.newIpAddressInstance(ipv6Address);
                    if (combinedMask != null && combinedMask > 0) {
                        addressRange = IpAddressRange.newIpSubnetInstance(ipv6Address, combinedMask.shortValue());
                    }
                    return new Ipv6SourceOrDestAddressRangeFilter(addressRange);
                });

            } else if (SnmpInfoElements.IPV6_SRC_ADDR.getId().equals(infoElementId)) {
                List<FlexFilterElement<?>> maskElements = flexFilterElements.get(SnmpInfoElements.IPV6_SRC_MASK.getId());
                Integer srcMask = (maskElements != null) ? ((UnsignedByte) maskElements.get(0).getValue()).intValue() : null;

                addFilterToEntry(flexFilterElementEntry, nfFilterEntry, (Function<FlexFilterElement<?>, Filter>) filterElement -> {
                    Ipv6Address ipv6Address = (Ipv6Address) filterElement.getValue();
                    IpAddressRange addressRange = IpAddressRange.newIpAddressInstance(ipv6Address);
                    if (srcMask != null && srcMask > 0) {
                        addressRange = IpAddressRange.newIpSubnetInstance(ipv6Address, srcMask.shortValue());
                    }
                    return new Ipv6SourceAddressRangeFilter(addressRange);
                });

            } else if (SnmpInfoElements.IPV6_DST_ADDR.getId().equals(infoElementId)) {
                List<FlexFilterElement<?>> maskElements = flexFilterElements.get(SnmpInfoElements.IPV6_DST_MASK.getId());
                Integer dstMask = (maskElements != null) ? ((UnsignedByte) maskElements.get(0).getValue()).intValue() : null;

                addFilterToEntry(flexFilterElementEntry, nfFilterEntry, (Function<FlexFilterElement<?>, Filter>) filterElement -> {
                    Ipv6Address ipv6Address = (Ipv6Address) filterElement.getValue();
                    IpAddressRange addressRange = IpAddressRange.newIpAddressInstance(ipv6Address);
                    if (dstMask != null && dstMask > 0) {
                        addressRange = IpAddressRange.newIpSubnetInstance(ipv6Address, dstMask.shortValue());
                    }
                    return new Ipv6DestAddressRangeFilter(addressRange);
                });
            } else if (SnmpInfoElements.LIVEACTION_IP_ADDRESS_COMBINED.getId().equals(infoElementId)) {
                addFilterToEntry(flexFilterElementEntry, nfFilterEntry, (Function<FlexFilterElement<?>, Filter>) filterElement -> {
                    IpAddressRange addressRange;
                    if (filterElement.getValue() instanceof IpAddress) {
                        addressRange = IpAddressRange.newIpAddressInstance((IpAddress) filterElement.getValue());
                    } else if (filterElement.getValue() instanceof ByteBuffer) {
                        ByteBuffer byteBuffer = (ByteBuffer) filterElement.getValue();
                        IpAddress ipAddress = GeneralExtractors.BYTE_BUFFER_TO_IP_ADDRESS.extract(byteBuffer);
                        addressRange = IpAddressRange.newIpAddressInstance(ipAddress);
                    } else {
                        addressRange = (IpAddressRange) filterElement.getValue();
                    }
                    // Passing both extractors lets one filter test the source and destination
                    // addresses; no mask element is consulted for this id.
                    return new IpAddressRangeFilter(addressRange, IpAddressFilterExtractor.SOURCE_IP_ADDRESS, IpAddressFilterExtractor.DEST_IP_ADDRESS);
                });
            }
        }
    }

    private static void addFilterToEntry(Map.Entry<InfoElementId, List<FlexFilterElement<?>>> flexFilterElement,
                                         NFDisplayFilterSettingsEntry nfFilterEntry,
                                         Function<FlexFilterElement<?>, Filter> createFilterFunction) {
        // Builds one filter per element, in list order. NOT_EQUALS wraps the filter in a
        // NotFilter, and every other operator adds the plain filter. The entry's filter list must
        // already exist, which handleSpecialIpFilter ensures before calling.
        ValidationUtils.checkAllNull(flexFilterElement, nfFilterEntry, createFilterFunction);

        List<FlexFilterElement<?>> flexFilterElementList = flexFilterElement.getValue();

        for (FlexFilterElement<?> filterElement : flexFilterElementList) {
            FlexFilterOperator operator = filterElement.getFlexFilterOperator();
            Filter filter = createFilterFunction.apply(filterElement);

            if (operator.equals(FlexFilterOperator.NOT_EQUALS)) {
                filter = new NotFilter(filter);
            }
            nfFilterEntry.getFilters().add(filter);
        }
    }

    private void handleSpecialNewFilter(List<FlexFilterElement<?>> flexFilterElements,
                                        NFDisplayFilterSettingsEntry nfFilterEntry) {
        for (FlexFilterElement<?> flexFilterElement : flexFilterElements) {
            InfoElement<?> infoElement = flexFilterElement.getInfoElement();
            InfoElementId infoElementId = infoElement.getId();

            Object value = flexFilterElement.getValue();
            FlexFilterOperator flexFilterOperator = flexFilterElement.getFlexFilterOperator();
            // Each branch creates the FILTER flag and list on first need, then appends. NOT_EQUALS
            // negates the DSCP and protocol filters, while the two loss filters take the operator
            // itself through getFilterOperable.
            if (SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId().equals(infoElementId)) {
                UnsignedByte uByte = (UnsignedByte) value;
                Filter dscpFilter = new DscpFilter(uByte);
                if (FlexFilterOperator.NOT_EQUALS.equals(flexFilterOperator)) {
                    dscpFilter = new NotFilter(dscpFilter);
                }
                if (!nfFilterEntry.getFilterOnSet().contains(FilterOn.FILTER)) {
                    nfFilterEntry.getFilterOnSet().add(FilterOn.FILTER);
                    nfFilterEntry.setFilters(new ArrayList<>());
                }
                nfFilterEntry.getFilters().add(dscpFilter);
            } else if (SnmpInfoElements.LIVEACTION_TOS.getId().equals(infoElementId)) {
                UnsignedByte uByte = (UnsignedByte) value;
                // Dropping the low two bits turns a TOS byte into its DSCP value: TOS 184 shifted
                // right by 2 gives DSCP 46.
                int tos = uByte.intValue() >> 2;
                Filter dscpFilter = new DscpFilter(new UnsignedByte((byte) tos));
                if (FlexFilterOperator.NOT_EQUALS.equals(flexFilterOperator)) {
                    dscpFilter = new NotFilter(dscpFilter);
                }
                if (!nfFilterEntry.getFilterOnSet().contains(FilterOn.FILTER)) {
                    nfFilterEntry.getFilterOnSet().add(FilterOn.FILTER);
                    nfFilterEntry.setFilters(new ArrayList<>());
                }
                nfFilterEntry.getFilters().add(dscpFilter);

            } else if (SnmpInfoElements.PROTOCOL.getId().equals(infoElementId)) {
                // PROTOCOL is not in SPECIAL_CASE_NEWFILTER_INFO_ELEMENT_IDS; it reaches this
                // branch through the protocol fallback near the end of
                // createNFFilterEntryFromFlexFilterElementChain.
                UnsignedByte uByte = (UnsignedByte) value;
                Filter protocolFilter = new ProtocolFilter(uByte);
                if (FlexFilterOperator.NOT_EQUALS.equals(flexFilterOperator)) {
                    protocolFilter = new NotFilter(protocolFilter);
                }
                if (!nfFilterEntry.getFilterOnSet().contains(FilterOn.FILTER)) {
                    nfFilterEntry.getFilterOnSet().add(FilterOn.FILTER);
                    nfFilterEntry.setFilters(new ArrayList<>());
                }
                nfFilterEntry.getFilters().add(protocolFilter);
            } else if (SnmpInfoElements.PACKET_LOSS_COUNT.getId().equals(infoElementId)) {
                UnsignedInteger uInteger = (UnsignedInteger) value;

                FilterOperable operator = FlexFilterOperator.getFilterOperable(flexFilterOperator);

                Filter packetLossCountFilter = new PacketLossCountFilter(uInteger, operator);
                if (!nfFilterEntry.getFilterOnSet().contains(FilterOn.FILTER)) {
                    nfFilterEntry.getFilterOnSet().add(FilterOn.FILTER);
                    nfFilterEntry.setFilters(new ArrayList<>());
                }
                nfFilterEntry.getFilters().add(packetLossCountFilter);
            } else if (SnmpInfoElements.FRACTION_LOST.getId().equals(infoElementId)) {
                UnsignedInteger uInteger = (UnsignedInteger) value;

                FilterOperable operatable = FlexFilterOperator.getFilterOperable(flexFilterOperator);

                // The value is multiplied by 100 before it goes into the filter, so a value of 5
                // becomes 500.
                Filter packetLossCountFilter = new FractionLostFilter(new UnsignedInteger(uInteger.intValue()*100), operatable);
                if (!nfFilterEntry.getFilterOnSet().contains(FilterOn.FILTER)) {
                    nfFilterEntry.getFilterOnSet().add(FilterOn.FILTER);
                    nfFilterEntry.setFilters(new ArrayList<>());
                }
                nfFilterEntry.getFilters().add(packetLossCountFilter);
            }

        }
    }

    // Resolves an interface name, or an interface index given as text, to an interface index.
    private Long resolveInterfaceIndex(DeviceSerial deviceSerial, String interfaceName) {
        // Special interface names
        if ("Local".equalsIgnoreCase(interfaceName)) {
            // "Local" and "Null0" are matched in any case and map to fixed indexes without a
            // device lookup.
            return 2147483647L;
        }
        if ("Null0".equalsIgnoreCase(interfaceName)) {
            return 0L;
        }

        // Interface name!
        Long ifIndex = historicalDeviceInfoService.getInterfaceIndex(deviceSerial, interfaceName);

        // Interface index!
        if (ifIndex == null) {
            // A name unknown to the device history is retried as a number, but only when the
            // device has stored settings. "12" parses to 12, while a name that is not a number
            // leaves the result null.
            DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
            if (deviceSettings != null) {
                try {
                    ifIndex = Long.parseLong(interfaceName);
                } catch (NumberFormatException nfe) {

                }
            }
        }
        // Null means the name could not be resolved; the callers turn that into an
        // IllegalArgumentException.
        return ifIndex;
    }

    /**
     * The serial wins over the system name when both are present. An unknown serial or name throws
     * IllegalArgumentException, and a map with neither returns null. The map is only read, so the
     * device elements stay in it.
     */
    private DeviceId getDeviceId(Map<InfoElementId, FlexFilterElement<?>> interfaceNameElementsMap) {
        DeviceSerial deviceSerial = null;
        String deviceSystemName = null;
        if (interfaceNameElementsMap.containsKey(SnmpInfoElements.DEVICE_SERIAL.getId())) {
            FlexFilterElement<?> deviceSerialElement = interfaceNameElementsMap.get(SnmpInfoElements.DEVICE_SERIAL.getId());
            String deviceSerialString = (String) deviceSerialElement.getValue();

            deviceSerial = new DeviceSerial(deviceSerialString);
            deviceSystemName = historicalDeviceInfoService.getHistoricalDeviceSystemName(deviceSerial);

            if (deviceSystemName == null) {
                throw new IllegalArgumentException(
                        "The specified device serial is invalid: " + deviceSerial.getSerialString() + ".");
            }
        } else if (interfaceNameElementsMap.containsKey(SnmpInfoElements.DEVICE_SYSTEM_NAME.getId())) {
            FlexFilterElement<?> deviceSystemNameElement = interfaceNameElementsMap.get(SnmpInfoElements.DEVICE_SYSTEM_NAME.getId());
            deviceSystemName = (String) deviceSystemNameElement.getValue();

            deviceSerial = historicalDeviceInfoService.getLatestDeviceSerial(deviceSystemName);
            if (deviceSerial == null) {
                throw new IllegalArgumentException("The specified device name is invalid: " + deviceSystemName + ".");
            }
        }

        if (deviceSerial == null || deviceSystemName == null) {
            return null;
        }

        return new DeviceId(deviceSerial, deviceSystemName);
    }

    /**
     * Uses the same precedence as getDeviceId, but removes both device ids from the map and
     * returns null, rather than throwing, when the lookup finds nothing.
     */
    private DeviceId extractDeviceId(Map<InfoElementId, FlexFilterElement<?>> interfaceNameElementsMap) {
        DeviceSerial deviceSerial = null;
        String deviceSystemName = null;
        if (interfaceNameElementsMap.containsKey(SnmpInfoElements.DEVICE_SERIAL.getId())) {
            interfaceNameElementsMap.remove(SnmpInfoElements.DEVICE_SYSTEM_NAME.getId());
            FlexFilterElement<?> deviceSerialElement = interfaceNameElementsMap.remove(SnmpInfoElements.DEVICE_SERIAL.getId());
            String deviceSerialString = (String) deviceSerialElement.getValue();

            deviceSerial = new DeviceSerial(deviceSerialString);
            deviceSystemName = historicalDeviceInfoService.getHistoricalDeviceSystemName(deviceSerial);
        } else if (interfaceNameElementsMap.containsKey(SnmpInfoElements.DEVICE_SYSTEM_NAME.getId())) {
            interfaceNameElementsMap.remove(SnmpInfoElements.DEVICE_SERIAL.getId());
            FlexFilterElement<?> deviceSystemNameElement = interfaceNameElementsMap.remove(SnmpInfoElements.DEVICE_SYSTEM_NAME.getId());
            deviceSystemName = (String) deviceSystemNameElement.getValue();

            deviceSerial = historicalDeviceInfoService.getLatestDeviceSerial(deviceSystemName);
        }

        if (deviceSerial == null || deviceSystemName == null) {
            return null;
        }

        return new DeviceId(deviceSerial, deviceSystemName);
    }

    private void handleNamedInterfaceAndDeviceFiltering(
            Map<InfoElementId, FlexFilterElement<?>> interfaceNameElementsMap,
            Map<InfoElementId, FlexFilterElement<?>> recordFilterElementsMap,
            NFDisplayFilterSettingsEntry nfFilterEntry) {
        // Extract the deviceSerial and deviceSystemName.
        DeviceId deviceId = getDeviceId(interfaceNameElementsMap);
        if (deviceId == null) {
            // For named interfaces, this is required.
            throw new IllegalArgumentException("A flow.device value must be specified for interface filtering.");
        }

        String deviceSystemName = deviceId.getSystemName();
        DeviceSerial deviceSerial = deviceId.getDeviceSerial();
        if (deviceSerial == null) {
            throw new IllegalArgumentException("The specified device name is invalid: " + deviceSystemName + ".");
        }

        if (!interfaceNameElementsMap.isEmpty()) {
            NFFlowInterface nfFlowInterface = null;
            FlexFilterElement<?> filterElement = null;

            // INTERFACE_NAME asks for a match in either direction; its name is resolved further
            // down, after ingress and egress are handled.
            if (interfaceNameElementsMap.containsKey(SnmpInfoElements.INTERFACE_NAME.getId())) {
                // Filtering on any interface
                nfFlowInterface = NFFlowInterface.INPUT_OR_OUTPUT;
                filterElement = interfaceNameElementsMap.get(SnmpInfoElements.INTERFACE_NAME.getId());
            }

            // Ingress and egress names are not filtered directly. Each is resolved to an index and
            // put into the record map as INTERFACE_INDEX or OUTPUT_SNMP, so it joins the data
            // record filter and also triggers handleIfIndexFiltering later. Resetting
            // filterElement to null afterwards means the either-direction branch below runs only
            // when neither ingress nor egress was given.
            if (interfaceNameElementsMap.containsKey(SnmpInfoElements.APN_INTERFACE_NAME_INGRESS.getId())) {
                filterElement = interfaceNameElementsMap.get(SnmpInfoElements.APN_INTERFACE_NAME_INGRESS.getId());

                // Sniff the interfaceName for an index string, a local or null0
                String interfaceName = (String) filterElement.getValue();
                Long ifIndex = resolveInterfaceIndex(deviceSerial, interfaceName);

                if (ifIndex == null) {
                    LOGGER.warn("Unable to create an interface filter for " + deviceSystemName + " | " + interfaceName + '.');
                    throw new IllegalArgumentException("\"" + interfaceName + "\" is not a valid interface name on \"" + deviceSystemName + "\".");
                } else {
                    InfoElement<UnsignedInteger> infoElement = SnmpInfoElements.INTERFACE_INDEX;
                    InfoElementId infoElementId = infoElement.getId();

                    // The long index is narrowed with intValue() before being wrapped; the fixed
                    // "Local" index still fits in an int.
                    UnsignedInteger uIntIfIndex = new UnsignedInteger(ifIndex.intValue());
                    filterElement = new FlexFilterElement<>(infoElement, uIntIfIndex);
                    recordFilterElementsMap.put(infoElementId, filterElement);

                    filterElement = null;
                }
            }
            if (interfaceNameElementsMap.containsKey(SnmpInfoElements.APN_INTERFACE_NAME_EGRESS.getId())) {
                filterElement = interfaceNameElementsMap.get(SnmpInfoElements.APN_INTERFACE_NAME_EGRESS.getId());
                String interfaceName = (String) filterElement.getValue();
                Long ifIndex = resolveInterfaceIndex(deviceSerial, interfaceName);
                if (ifIndex == null) {
                    LOGGER.warn("Unable to create an interface filter for " + deviceSystemName + " | " + interfaceName + '.');
                    throw new IllegalArgumentException("\"" + interfaceName + "\" is not a valid interface name on \"" + deviceSystemName + "\".");
                }

                InfoElement<UnsignedInteger> infoElement = SnmpInfoElements.OUTPUT_SNMP;
                InfoElementId infoElementId = infoElement.getId();

                UnsignedInteger uIntIfIndex = new UnsignedInteger(ifIndex.intValue());
                filterElement = new FlexFilterElement<>(infoElement, uIntIfIndex);
                recordFilterElementsMap.put(infoElementId, filterElement);

                filterElement = null;
            }

            // A FlowInterfaceFilter is set only for INTERFACE_NAME on its own. Otherwise a DEVICE
            // filter is set only when no record elements exist; when they do,
            // handleIfIndexFiltering may add the device filter later.
            if (nfFlowInterface != null && filterElement != null) {
                // Filtering on any interface, but a specific interface name was supplied

                // Filter on a specific interface regardless of direction.
                String interfaceName = (String) filterElement.getValue();

                Long ifIndex;

                // Here "Local" and "Null0" are matched case-sensitively and there is no numeric
                // fallback, unlike resolveInterfaceIndex. The index only has to exist, because the
                // FlowInterfaceFilter stores the name.
                if ("Local".equals(interfaceName)) {
                    ifIndex = 2147483647L;
                } else if ("Null0".equals(interfaceName)) {
                    ifIndex = 0L;
                } else {
                    ifIndex = historicalDeviceInfoService.getInterfaceIndex(deviceSerial, interfaceName);
                }

                if (ifIndex == null) {
                    LOGGER.warn("Unable to create an interface filter for " + deviceSystemName + " | " + interfaceName + '.');
                    throw new IllegalArgumentException("\"" + interfaceName + "\" is not a valid interface name on \"" + deviceSystemName + "\".");
                } else {
                    FlowInterfaceFilter interfaceFilter = FlowInterfaceFilter.newInstance(deviceSerial,
                            interfaceName, nfFlowInterface);
                    nfFilterEntry.getFilterOnSet().add(FilterOn.INTERFACE);
                    nfFilterEntry.setInterfaceFilter(interfaceFilter);
                }
            } else if (recordFilterElementsMap.isEmpty()) {

                // Only the device system name is known in the filter, and no other filters defined to match data records on, so filter on all flows from the device.
                nfFilterEntry.getFilterOnSet().add(FilterOn.DEVICE);
                nfFilterEntry.setDeviceFilter(deviceSerial);
            }
        } else {
            // Only the device system name is known in the filter, so filter on all flows from the device.
            nfFilterEntry.getFilterOnSet().add(FilterOn.DEVICE);
            nfFilterEntry.setDeviceFilter(deviceSerial);
        }
    }

    private NFDisplayFilterSettingsEntry handleProtocolApplicationFilter(List<FlexFilterElement<?>> applicationNameElements,
                                                                         NFDisplayFilterSettingsEntry nfFilterEntry, String filterName) {
        // Each application element can resolve to several entries. From each one,
        // protocol/application entries are appended to this entry's list and FILTER filters are
        // merged in, while other FilterOn kinds are logged and dropped. The same entry object is
        // returned.
        List<NFDisplayFilterSettingsEntry> allFilters = new ArrayList<>();
        for (FlexFilterElement<?> flexFilterElement : applicationNameElements) {
            List<NFDisplayFilterSettingsEntry> applicationFilterEntries = this.applicationNameResolver.resolveNameToNFDisplayFilterEntries(flexFilterElement);
            allFilters.addAll(applicationFilterEntries);
        }

        if (!allFilters.isEmpty()) {
            for (NFDisplayFilterSettingsEntry nfDisplayFilterSettingsEntry : allFilters) {
                Set<FilterOn> filterOnSet = nfDisplayFilterSettingsEntry.getFilterOnSet();

                for (FilterOn filterOn : filterOnSet) {

                    switch (filterOn) {
                        case PROTOCOL_APPLICATION:

                            List<ProtocolApplicationEntry> protocolApplicationFilterEntryList = nfDisplayFilterSettingsEntry.getProtocolApplicationFilterEntryList();
                            if (!nfFilterEntry.getFilterOnSet().contains(FilterOn.PROTOCOL_APPLICATION)) {
                                nfFilterEntry.getFilterOnSet().add(FilterOn.PROTOCOL_APPLICATION);
                                nfFilterEntry.setProtocolApplicationFilterEntryList(new ArrayList<>());
                            }

                            nfFilterEntry.getProtocolApplicationFilterEntryList().addAll(protocolApplicationFilterEntryList);

                            break;
                        case FILTER:
                            List<Filter> filters = nfDisplayFilterSettingsEntry.getFilters();
                            mergeFilters(nfFilterEntry, filters);
                            break;
                        default:
                            LOGGER.error(String.format("Filter type %s not supported for being combined for application filtering", filterOn.getDisplayName()));
                    }

                }
            }
        }

        return nfFilterEntry;
    }

    public static void mergeFilters(NFDisplayFilterSettingsEntry masterFilter, List<Filter> filtersToMerge) {
        // An empty list leaves the entry untouched, so the FILTER flag is never set without
        // filters; otherwise the flag and list are created once and the new filters are appended.
        ValidationUtils.checkNull(masterFilter);
        ValidationUtils.checkNull(filtersToMerge);

        if (!filtersToMerge.isEmpty()) {
            if (!masterFilter.getFilterOnSet().contains(FilterOn.FILTER)) {
                masterFilter.getFilterOnSet().add(FilterOn.FILTER);
                masterFilter.setFilters(new ArrayList<>());
            }
            masterFilter.getFilters().addAll(filtersToMerge);
        }
    }

    private NFDisplayFilterSettingsEntry handleWirelessUsernameFilter(List<FlexFilterElement<String>> wirelessUsernameElements,
                                                                      NFDisplayFilterSettingsEntry nfFilterEntry, String filterName) {
        // Assumption that only one instance of Wireless filters will be handles, dropping additional entries
        FlexFilterElement<String> flexFilterElement = wirelessUsernameElements.get(0);
        List<NFDisplayFilterSettingsEntry> wirelessUsernameFilterEntries = this.wirelessUsernameResolver.resolveNameToNFDisplayFilterEntries(flexFilterElement);
        if (!wirelessUsernameFilterEntries.isEmpty()) {
            // The last resolved entry is used. To apply it through OverwritingEntryMerger, the
            // current entry is wrapped in a throwaway NFDisplayFilter with a random id, and the
            // merged first entry is taken back out. The returned object can therefore differ from
            // the one passed in, so callers must use the return value.
            NFDisplayFilterSettingsEntry nfWirelessUsernameFilterEntry = wirelessUsernameFilterEntries.get(wirelessUsernameFilterEntries.size() - 1);
            NFDisplayFilter nfDisplayFilter = NFDisplayFilter.newInstance(filterName, UUID.randomUUID(), Collections.singletonList(nfFilterEntry),
                    ColorMappingDefinitionUtils.getDefaultSettings(), true);
            OverwritingEntryMerger nfFilterEntryMerger = new OverwritingEntryMerger(nfDisplayFilter);
            nfFilterEntryMerger.mergeFilterEntry(nfWirelessUsernameFilterEntry);
            nfDisplayFilter = nfFilterEntryMerger.getMasterFilter();
            nfFilterEntry = (NFDisplayFilterSettingsEntry) nfDisplayFilter.getFilterEntries().get(0);
        }
        return nfFilterEntry;
    }

    private NFDisplayFilterSettingsEntry handleUserLogonFilter(List<FlexFilterElement<?>> userLogonFilterElements,
                                                                NFDisplayFilterSettingsEntry nfFilterEntry, String filterName) {
        ValidationUtils.checkNull(userLogonFilterElements);
        ValidationUtils.checkNull(nfFilterEntry);
        ValidationUtils.checkNull(filterName);

        if (!userLogonFilterElements.isEmpty()) {
            // Only the filters of the last resolved entry are merged in; any other settings on
            // that entry are not carried over.
            List<NFDisplayFilterSettingsEntry> userLogonFilterEntries = this.userLogonResolver.resolveNameToNFDisplayFilterEntries(userLogonFilterElements);
            if (!userLogonFilterEntries.isEmpty()) {
                NFDisplayFilterSettingsEntry nfUserLogonFilterEntry = userLogonFilterEntries.get(userLogonFilterEntries.size() - 1);
                mergeFilters(nfFilterEntry, nfUserLogonFilterEntry.getFilters());
            }
        }
        return nfFilterEntry;
    }

    private NFDisplayFilterSettingsEntry handleVxlanVniFilter(List<FlexFilterElement<?>> vniFilterElements,
                                                               NFDisplayFilterSettingsEntry nfFilterEntry, String filterName) {
        ValidationUtils.checkNull(vniFilterElements);
        ValidationUtils.checkNull(nfFilterEntry);
        ValidationUtils.checkNull(filterName);

        if (!vniFilterElements.isEmpty()) {
            // Same pattern as user logon: the whole list is resolved at once and only the last
            // entry's filters are merged.
            List<NFDisplayFilterSettingsEntry> vniFilterEntries = this.vxlanVniResolver.resolveNameToNFDisplayFilterEntries(vniFilterElements);
            if (!vniFilterEntries.isEmpty()) {
                NFDisplayFilterSettingsEntry nfVniFilterEntry = vniFilterEntries.get(vniFilterEntries.size() - 1);
                mergeFilters(nfFilterEntry, nfVniFilterEntry.getFilters());
            }
        }
        return nfFilterEntry;
    }

    private NFDisplayFilterSettingsEntry handleSsidFilter(OptionsQueryScope optionsQueryScope, List<FlexFilterElement<?>> ssidFilterElements,
                                                               NFDisplayFilterSettingsEntry nfFilterEntry, String filterName) {
        ValidationUtils.checkNull(optionsQueryScope);
        ValidationUtils.checkNull(ssidFilterElements);
        ValidationUtils.checkNull(nfFilterEntry);
        ValidationUtils.checkNull(filterName);

        if (!ssidFilterElements.isEmpty()) {
            // The SSID resolver returns filters directly rather than settings entries, and it
            // needs the options query scope to do so.
            List<Filter> ssidFilters = this.ssidResolver.resolveFilterElementsToFilters(optionsQueryScope,
                                                                                        ssidFilterElements);
            if (!ssidFilters.isEmpty()) {
                mergeFilters(nfFilterEntry, ssidFilters);
            }
        }
        return nfFilterEntry;
    }

    private NFDisplayFilterSettingsEntry handleVxxFilter(List<FlexFilterElement<?>> vxxFilterElements,
                                                         NFDisplayFilterSettingsEntry nfFilterEntry, String filterName) {
        ValidationUtils.checkNull(vxxFilterElements);
        ValidationUtils.checkNull(nfFilterEntry);
        ValidationUtils.checkNull(filterName);

        if (!vxxFilterElements.isEmpty()) {
            // Only the filters of the last resolved entry are merged, as for the VNI and user
            // logon handlers.
            List<NFDisplayFilterSettingsEntry> vxxFilterEntries = this.vxxIdResolver.resolveValueToNFDisplayFilterEntries(vxxFilterElements);
            if (!vxxFilterEntries.isEmpty()) {
                NFDisplayFilterSettingsEntry nfVniFilterEntry = vxxFilterEntries.get(vxxFilterEntries.size() - 1);
                mergeFilters(nfFilterEntry, nfVniFilterEntry.getFilters());
            }
        }
        return nfFilterEntry;
    }

    private void handleIfIndexFiltering(Map<InfoElementId, FlexFilterElement<?>> recordFilterElementsMap,
                                        Map<InfoElementId, FlexFilterElement<?>> interfaceNameElementsMap,
                                        NFDisplayFilterSettingsEntry nfFilterEntry) {
        // Runs only when an interface index id is in the record map, including indexes added from
        // ingress or egress names. It requires a device in the chain and removes the device
        // elements from interfaceNameElementsMap on the way.
        if (CollectionUtils.setIntersects(recordFilterElementsMap.keySet(), IF_INDEX_ELEMENT_IDS)) {
            // Extract the deviceSerial and deviceSystemName, it is used below.
            DeviceId deviceId = extractDeviceId(interfaceNameElementsMap);
            if (deviceId == null) {
                // For interface indices, this is required.
                throw new IllegalArgumentException("A flow.device value must be specified for interface filtering.");
            }

            String deviceSystemName = deviceId.getSystemName();
            DeviceSerial deviceSerial = deviceId.getDeviceSerial();

            // Only LIVEACTION_INTERFACE_COMBINED is removed from the record map and turned into an
            // either-direction FlowInterfaceFilter. INTERFACE_INDEX and OUTPUT_SNMP stay there for
            // the data record filter, and the entry also gets a DEVICE filter for them.
            FlexFilterElement<?> ifIndexElement = recordFilterElementsMap.get(SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED.getId());
            NFFlowInterface flowInterface = null;
            if (ifIndexElement != null) {
                recordFilterElementsMap.remove(SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED.getId());
                flowInterface = NFFlowInterface.INPUT_OR_OUTPUT;
            }

            if (ifIndexElement != null && flowInterface != null) {
                long ifIndex = ((UnsignedInteger) ifIndexElement.getValue()).longValue();

                // The index is turned back into a name from the device history; when the history
                // has none, the number itself is used as the name, so index 7 becomes "7".
                String interfaceName = historicalDeviceInfoService.getInterfaceName(deviceSerial, ifIndex);
                if (interfaceName == null) {
                    interfaceName = Long.toString(ifIndex);
                }

                if (interfaceName == null) {
                    LOGGER.warn("Unable to create an interface filter for " + deviceSystemName + " | " + ifIndex + '.');
                    throw new IllegalArgumentException("\"" + ifIndex + "\" is not a valid interface index number on \"" + deviceSystemName + "\".");
                } else {
                    if (flowInterface == NFFlowInterface.INPUT_OR_OUTPUT) {
                        // Filter on a specific interface regardless of direction.
                        FlowInterfaceFilter interfaceFilter = FlowInterfaceFilter.newInstance(deviceSerial,
                                interfaceName, flowInterface);
                        nfFilterEntry.getFilterOnSet().add(FilterOn.INTERFACE);
                        nfFilterEntry.setInterfaceFilter(interfaceFilter);
                    } else {
                        // Only the device is known, so filter on all flows from the device.
                        nfFilterEntry.getFilterOnSet().add(FilterOn.DEVICE);
                        nfFilterEntry.setDeviceFilter(deviceSerial);
                    }
                }
            } else {
                // Only the device is known, so filter on all flows from the device.
                nfFilterEntry.getFilterOnSet().add(FilterOn.DEVICE);
                nfFilterEntry.setDeviceFilter(deviceSerial);
            }
        }
    }

    private NFDisplayFilterSettingsEntry handleSiteFilter(List<FlexFilterElement<String>> siteFilterElements,
                                                          NFDisplayFilterSettingsEntry nfFilterEntry) {
        // Each site element gets a SiteFilter whose key maker is built from a one-field IPFIX
        // template for that element's own id. Source, destination and combined site ids therefore
        // each read their own field. The filter list is copied and replaced for every element
        // rather than appended in place.
        if (!nfFilterEntry.getFilterOnSet().contains(FilterOn.FILTER)) {
            nfFilterEntry.getFilterOnSet().add(FilterOn.FILTER);
            nfFilterEntry.setFilters(new ArrayList<>());
        }

        for (FlexFilterElement<String> flexFilterElement : siteFilterElements) {
            String siteName = flexFilterElement.getValue().toString();

            if (SITE_ELEMENT_IDS.contains(flexFilterElement.getInfoElement().getId())) {
                List<Filter> filters = new ArrayList<>();
                List<Filter> existingFilters = nfFilterEntry.getFilters();
                if (existingFilters != null) {
                    filters.addAll(existingFilters);
                }
                filters.add(new SiteFilter(siteName, flexFilterElement.getInfoElement(), new FlexSiteAddressKeyMaker(new Template.Builder(
                                                                                                                             FlowVersion.IPFIX, 1).addFieldWithMaxLength(flexFilterElement.getInfoElement()).build(),
                                                                                                                     flexFilterElement.getInfoElement().getId())));
                nfFilterEntry.setFilters(filters);
            }
        }
        return nfFilterEntry;
    }

    private NFDisplayFilterSettingsEntry handleSpFilter(List<FlexFilterElement<?>> spFilterElements,
                                                        NFDisplayFilterSettingsEntry nfFilterEntry) {
        // The FILTER flag and list are created once, then one FlexFlowSpFilter per service
        // provider element is appended.
        if (!nfFilterEntry.getFilterOnSet().contains(FilterOn.FILTER)) {
            nfFilterEntry.getFilterOnSet().add(FilterOn.FILTER);
            nfFilterEntry.setFilters(new ArrayList<>());
        }

        for (FlexFilterElement<?> flexFilterElement : spFilterElements) {
            String spName = flexFilterElement.getValue().toString();

            if (SP_ELEMENT_IDS.contains(flexFilterElement.getInfoElement().getId())) {
                nfFilterEntry.getFilters().add(new FlexFlowSpFilter(spName));
            }
        }
        return nfFilterEntry;
    }

    // Filters that are anded together.
    @SuppressWarnings("unchecked")
    private NFDisplayFilterSettingsEntry createNFFilterEntryFromFlexFilterElementChain(OptionsQueryScope optionsQueryScope,
                                                                                       String filterName, FlexFilterElementChain flexFilterElementChain) {
        // Each element goes to the bucket of the first id set that matches in the else-if chain
        // below, and PROTOCOL is copied into protocolElements before that chain. Ids that no set
        // claims go to recordFilterElementsMap, keyed by id, so for a repeated id only the last
        // one iterated is kept. Null elements are skipped.
        Set<FlexFilterElement<?>> flexFilterElements = flexFilterElementChain.getFlexFilterElements();

        List<FlexFilterElement<?>> specialCaseNfDisplayFilterEntryFilterElements = new ArrayList<>();
        List<FlexFilterElement<?>> applicationNameElements = new ArrayList<>();
        List<FlexFilterElement<String>> wirelessUsernameElements = new ArrayList<>();
        List<FlexFilterElement<?>> userLogonFilterElements = new ArrayList<>();
        List<FlexFilterElement<?>> vxlanVniFilterElements = new ArrayList<>();
        List<FlexFilterElement<?>> specialNewFilterElements = new ArrayList<>();
        Map<InfoElementId, List<FlexFilterElement<?>>> specialIpFilterElements = new HashMap<>();
        List<FlexFilterElement<?>> protocolElements = new ArrayList<>();
        List<FlexFilterElement<String>> siteFilterElements = new ArrayList<>();
        List<FlexFilterElement<?>> spFilterElements = new ArrayList<>();
        List<FlexFilterElement<?>> vxxFilterElements = new ArrayList<>();
        List<FlexFilterElement<?>> ssidFilterElements = new ArrayList<>();

        Map<InfoElementId, FlexFilterElement<?>> interfaceNameElementsMap = new HashMap<>();
        Map<InfoElementId, FlexFilterElement<?>> recordFilterElementsMap = new HashMap<>();

        for (FlexFilterElement<?> flexFilterElement : flexFilterElements) {
            if (flexFilterElement == null) {
                continue;
            }


            // Sort the elements according to type.
            InfoElement<?> infoElement = flexFilterElement.getInfoElement();
            InfoElementId infoElementId = infoElement.getId();

            // PROTOCOL also continues into the chain below, where the special-case set sends it to
            // the paired and combined handling.
            if (SnmpInfoElements.PROTOCOL.getId().equals(infoElementId)) {
                protocolElements.add(flexFilterElement);
            }

            if (SPECIAL_CASE_NFDISPLAYFILTERENTRY_INFO_ELEMENT_IDS.contains(infoElementId)) {
                specialCaseNfDisplayFilterEntryFilterElements.add(flexFilterElement);
            } else if (SPECIAL_CASE_IP_INFO_ELEMENTS_IDS.contains(infoElementId)) {
                List<FlexFilterElement<?>> filterElements = specialIpFilterElements.get(infoElementId);
                if (filterElements == null) {
                    filterElements = new ArrayList<>();
                    specialIpFilterElements.put(infoElementId, filterElements);
                }
                filterElements.add(flexFilterElement);
            } else if (SPECIAL_CASE_NEWFILTER_INFO_ELEMENT_IDS.contains(infoElementId)) {
                specialNewFilterElements.add(flexFilterElement);
            } else if (IF_NAME_ELEMENT_IDS.contains(infoElementId)) {
                interfaceNameElementsMap.put(infoElementId, flexFilterElement);
            } else if (APPLICATION_NAME_ELEMENT_IDS.contains(infoElementId)) {
                applicationNameElements.add(flexFilterElement);
            } else if (WIRELESS_USERNAME_ELEMENT_IDS.contains(infoElementId)) {
                wirelessUsernameElements.add((FlexFilterElement<String>) flexFilterElement);
            } else if (USER_LOGON_ELEMENT_IDS.contains(infoElementId)) {
                userLogonFilterElements.add(flexFilterElement);
            } else if (VXLAN_VNI_ELEMENT_IDS.contains(infoElementId)) {
                vxlanVniFilterElements.add(flexFilterElement);
            } else if (SITE_ELEMENT_IDS.contains(infoElementId)) {
                siteFilterElements.add((FlexFilterElement<String>) flexFilterElement);
            } else if (SP_ELEMENT_IDS.contains(infoElementId)) {
                spFilterElements.add(flexFilterElement);
            } else if (SnmpInfoElements.LIVEACTION_VXX_ID.getId().equals(infoElementId)) {
                vxxFilterElements.add(flexFilterElement);
            } else if (SnmpInfoElements.WIRELESS_SSID.getId().equals(infoElementId)) {
                ssidFilterElements.add(flexFilterElement);
            } else {
                // Fall through. Add it to the data record filter.
                recordFilterElementsMap.put(infoElementId, flexFilterElement);
            }
        }

        // Each chain builds a fresh entry that matches both IP versions, unless a site handler
        // narrows it to IPv4.
        NFDisplayFilterSettingsEntry nfFilterEntry = NFDisplayFilterSettingsEntry.newInstance();
        nfFilterEntry.setIpVersionMatchType(IpVersionMatchType.IPv4_AND_IPv6);

        // Handle the complicated cases.
        if (!specialCaseNfDisplayFilterEntryFilterElements.isEmpty()) {
            createFiltersForNFDisplayFilterEntry(specialCaseNfDisplayFilterEntryFilterElements, nfFilterEntry);
        }

        if (!specialIpFilterElements.isEmpty()) {
            handleSpecialIpFilter(specialIpFilterElements, nfFilterEntry);
        }

        if (!specialNewFilterElements.isEmpty()) {
            handleSpecialNewFilter(specialNewFilterElements, nfFilterEntry);
        }

        // Handle device and interface filtering, if applicable.
        if (!interfaceNameElementsMap.isEmpty()) {
            // Named interface handling runs before the record filter step because it can add index
            // elements to recordFilterElementsMap.
            handleNamedInterfaceAndDeviceFiltering(interfaceNameElementsMap, recordFilterElementsMap, nfFilterEntry);
        }

        if (!applicationNameElements.isEmpty()) {
            // Every handler that returns an entry is reassigned, because
            // handleWirelessUsernameFilter can return a different object.
            nfFilterEntry = handleProtocolApplicationFilter(applicationNameElements, nfFilterEntry, filterName);
        }

        if (!wirelessUsernameElements.isEmpty()) {
            nfFilterEntry = handleWirelessUsernameFilter(wirelessUsernameElements, nfFilterEntry, filterName);
        }

        if (!userLogonFilterElements.isEmpty()) {
            nfFilterEntry = handleUserLogonFilter(userLogonFilterElements, nfFilterEntry, filterName);
        }

        if (!vxlanVniFilterElements.isEmpty()) {
            nfFilterEntry = handleVxlanVniFilter(vxlanVniFilterElements, nfFilterEntry, filterName);
        }

        if (!ssidFilterElements.isEmpty()) {
            nfFilterEntry = handleSsidFilter(optionsQueryScope, ssidFilterElements, nfFilterEntry, filterName);
        }

        if (!vxxFilterElements.isEmpty()) {
            nfFilterEntry = handleVxxFilter(vxxFilterElements, nfFilterEntry, filterName);
        }

        if (!siteFilterElements.isEmpty()) {
            nfFilterEntry = handleSiteFilter(siteFilterElements, nfFilterEntry);
        }

        if (!spFilterElements.isEmpty()) {
            nfFilterEntry = handleSpFilter(spFilterElements, nfFilterEntry);
        }

        // Add the filters that couldn't be added already now
        if (protocolElements.size() > 0 && !nfFilterEntry.getFilterOnSet().contains(FilterOn.PROTOCOL_APPLICATION)) {
            // A plain ProtocolFilter is added only when no protocol/application filter exists yet,
            // such as one set by application name resolution.
            handleSpecialNewFilter(protocolElements, nfFilterEntry);
        }

        if (!recordFilterElementsMap.isEmpty()) {
            // Index handling can remove LIVEACTION_INTERFACE_COMBINED from the map, so emptiness
            // is checked again before the data record filter is built.
            handleIfIndexFiltering(recordFilterElementsMap, interfaceNameElementsMap, nfFilterEntry);

            if (!recordFilterElementsMap.isEmpty()) {
                try {
                    // Remaining elements are added into the data record filter
                    DataRecordFilter dataRecordFilter = createDataRecordFilter(filterName,
                            recordFilterElementsMap.values());

                    // If an earlier step left a data record filter on the entry, the new one is
                    // merged with it instead of replacing it.
                    if (nfFilterEntry.getFilterOnSet().contains(FilterOn.DATA_RECORD)) {
                        // Merge with data record filters.
                        DataRecordFilter existingDataFilter = nfFilterEntry.getDataRecordFilter();

                        dataRecordFilter = DataRecordFilter.merge(dataRecordFilter, existingDataFilter);
                    }

                    nfFilterEntry.getFilterOnSet().add(FilterOn.DATA_RECORD);
                    nfFilterEntry.setDataRecordFilter(dataRecordFilter);
                } catch (InvalidDataException ide) {
                    // On invalid data the error is logged and the entry is returned without a data
                    // record filter, so the chain's other criteria still apply.
                    LOGGER.error("An exception occurred while creating the data record filter", ide);
                }
            }
        }

        return nfFilterEntry;
    }

    public NFDisplayFilter createNFDisplayFilterFromFlexFilterEntry(OptionsQueryScope optionsQueryScope, String filterName, FlexFilterEntry flexFilterEntry) {
        // The entry is transformed first, so port elements are already split into OR-ed chains. A
        // null name becomes "FlexFilter". Empty chains, and chains whose entry ends up with no
        // FilterOn flag, are dropped; if all are dropped, the filter has no entries. Each call
        // gets a new random UUID and the default colour mappings.
        ValidationUtils.checkNull(flexFilterEntry);

        flexFilterEntry = transformFlexFilterEntry(flexFilterEntry);

        if (filterName == null) {
            filterName = "FlexFilter";
        }

        // A flexFilterEntry might have more than one chain. If it has more than 1 chain, the flow
        // will have to match *any* of the chains in order to match the filter.
        List<FlexFilterElementChain> filterElementChains = flexFilterEntry.getFilterElementChains();
        List<NFDisplayFilterEntry> nfFilterEntries = new ArrayList<>();
        for (FlexFilterElementChain flexFilterElementChain : filterElementChains) {
            if (!flexFilterElementChain.getFlexFilterElements().isEmpty()) {
                NFDisplayFilterSettingsEntry nfDisplayFilterSettingsEntry = createNFFilterEntryFromFlexFilterElementChain(optionsQueryScope, filterName, flexFilterElementChain);
                if (!nfDisplayFilterSettingsEntry.getFilterOnSet().isEmpty()) {
                    nfFilterEntries.add(nfDisplayFilterSettingsEntry);
                }
            }
        }

        // Create and return the filter.
        UUID filterUuid = UUID.randomUUID();
        List<ColorMappingDefinition> colorMappingDefinitions = ColorMappingDefinitionUtils.getDefaultSettings();

        return NFDisplayFilter.newInstance(filterName, filterUuid, nfFilterEntries, colorMappingDefinitions, true);
    }

    /**
     * This method takes a FlexFilterEntry and transforms several of its ports IEs into several ORed chains. There are
     * two cases that are handled:
     *
     * 1) chains with l4SrcPort or l4DstPort get an additional chain with avcServerPort
     * 2) liveActionL4Port is replaced with avcServerPort, l4SrcPort and l4DstPort
     *
     * @param flexFilterEntry the initial FlexFilterEntry
     * @return the FlexFilterEntry with the transformation applied.
     */
    public static FlexFilterEntry transformFlexFilterEntry(FlexFilterEntry flexFilterEntry) {

        // Once for l4SrcPort and once for l4DstPort.
        flexFilterEntry = createAdditionalChainIfElementPresent(flexFilterEntry, SnmpInfoElements.L4_SRC_PORT.getId(), SnmpInfoElements.SERVER_TRANSPORT_PORT.getId());
        // For example, {L4_SRC_PORT=80, PROTOCOL=6} becomes [{L4_SRC_PORT=80, PROTOCOL=6},
        // {SERVER_TRANSPORT_PORT=80, PROTOCOL=6}] after the source step, and this destination step
        // leaves it unchanged.
        flexFilterEntry = createAdditionalChainIfElementPresent(flexFilterEntry, SnmpInfoElements.L4_DST_PORT.getId(), SnmpInfoElements.SERVER_TRANSPORT_PORT.getId());

        // Do the same for liveActionL4Port
        flexFilterEntry = transformGenericPortFlexFilterEntry(flexFilterEntry);
        // The generic port expansion runs last, so the source and destination chains it creates
        // are not copied again with server port chains.
        return flexFilterEntry;
    }

    /**
     * This method takes a FlexFilterEntry containing a given InfoElementId, and composes the FlexFilterEntry with the
     * same value with given additionalChainInfoElementId. This results on the pairs of IE's that are added
     * to be ORed on the filter.
     *
     * For instance if the input provided is a FlexFilterEntry that has a chain with (L4SrcPort == 20), and then
     * calling createAdditionalChainIfElementPresent with L4SrcPort InfoElementId, and avcServerPort
     * additionalChainInfoElementId will result on a FlexFilterEntry with two chains. One for (L4SrcPort == 20) and
     * another for (avcServerPort == 20)
     *
     * @param flexFilterEntry                 the initial FlexFilterEntry
     * @param infoElementId                   the given InfoElementId to match against
     * @param additionalChainInfoElementId    the given InfoElementId to add as a new chain
     * @return  the FlexFilterEntry with one or more added chains if needed
     */
    public static FlexFilterEntry createAdditionalChainIfElementPresent(FlexFilterEntry flexFilterEntry,
                                                                        InfoElementId infoElementId,
                                                                        InfoElementId additionalChainInfoElementId) {

        // Both ids must resolve to info elements of the same data type, because the value is
        // copied unchanged into the new element.
        ValidationUtils.checkNull(flexFilterEntry);
        ValidationUtils.checkNull(infoElementId);
        ValidationUtils.checkNull(additionalChainInfoElementId);

        InfoElement<?> infoElement = SnmpInfoElements.getInfoElement(infoElementId);
        InfoElement<?> additionalInfoElement = SnmpInfoElements.getInfoElement(additionalChainInfoElementId);

        if (infoElement == null) {
            throw new IllegalArgumentException("infoElementId "+infoElementId+" does not resolve to an InfoElement");
        }
        if (additionalInfoElement == null) {
            throw new IllegalArgumentException("additionalChainInfoElementId "+additionalChainInfoElementId+" does not resolve to an InfoElement");
        }
        if (!(infoElement.getFieldDataType().getDataType().equals(additionalInfoElement.getFieldDataType().getDataType()))) {
            throw new IllegalArgumentException("infoElementId ="+infoElementId+" and additionalChainInfoElementId="+additionalChainInfoElementId+" must have the same value type");
        }

        List<FlexFilterElementChain> filterElementChains = new ArrayList<>();
        for (FlexFilterElementChain chain : flexFilterEntry.getFilterElementChains()) {

            boolean containsFilterElement = false;
            for (FlexFilterElement<?> filterElement : chain.getFlexFilterElements()) {
                if (infoElementId.equals(filterElement.getInfoElement().getId())) {
                    containsFilterElement = true;
                }
            }

            // The original chain is always kept, and its copy directly follows it, so chain order
            // is preserved. In the copy, each element with the matching id is replaced by one with
            // the additional id and the same value. The copy is a HashSet, so elements that turn
            // out equal are collapsed.
            filterElementChains.add(chain);

            if (containsFilterElement) {
                Set<FlexFilterElement<?>> newFlexFilterElements = new HashSet<>();
                for (FlexFilterElement<?> filterElement : chain.getFlexFilterElements()) {
                    if (infoElementId.equals(filterElement.getInfoElement().getId())) {
                        FlexFilterElement<?> additionalFilterElement = new FlexFilterElement(additionalInfoElement, filterElement.getValue());
                        newFlexFilterElements.add(additionalFilterElement);
                    } else {
                        newFlexFilterElements.add(filterElement);
                    }
                }
                filterElementChains.add(new FlexFilterElementChain(newFlexFilterElements));
            }
        }

        // Entities and expression strings are carried over unchanged; only the list of chains is
        // new.
        return new FlexFilterEntry(flexFilterEntry.getFilterEntities(),
                flexFilterEntry.getEntityExpressionStrings(),
                filterElementChains);
    }

    /**
     * This method takes a FlexFilterEntry and replaces the liveActionL4Port in it for a set of 3 FlexFilterChains each
     * containing avcServerPort, l4SrcPort and l4DstPort respectively.
     *
     * @param flexFilterEntry    the initial FlexFilterEntry
     * @return  The resulting FlexFilterEntry with the transfomation applied.
     */
    public static FlexFilterEntry transformGenericPortFlexFilterEntry(FlexFilterEntry flexFilterEntry) {

        // Filter element chains will eventually contain any chains of flexFilterElementChains
        List<FlexFilterElementChain> filterElementChains = new ArrayList<>();

        // these are all chains, so one will have to be able to match any of them.
        List<FlexFilterElementChain> oldChains = flexFilterEntry.getFilterElementChains();

        for (FlexFilterElementChain chain : oldChains) {

            // but each chain might need to be split into multiple chains.

            List<FlexFilterElementChain> newChains = new ArrayList<>();

            // A chain holding LIVEACTION_L4_PORT_COMBINED is replaced by three chains that keep
            // its other elements and add a server, source or destination port with that value.
            // {PROTOCOL=6, port=443} becomes {PROTOCOL=6, SERVER_TRANSPORT_PORT=443}, {PROTOCOL=6,
            // L4_SRC_PORT=443} and {PROTOCOL=6, L4_DST_PORT=443}. If there are several such
            // elements, the last one iterated supplies the port. Chains without it pass through
            // unchanged.
            Set<InfoElementId> chainElementIds = new HashSet<>();
            for (FlexFilterElement<?> element : chain.getFlexFilterElements()) {
                chainElementIds.add(element.getInfoElement().getId());
            }

            if (chainElementIds.contains(SnmpInfoElements.LIVEACTION_L4_PORT_COMBINED.getId())) {

                Set<FlexFilterElement<?>> flexFilterElements = new HashSet<>();

                UnsignedShort port = null;
                for (FlexFilterElement<?> element : chain.getFlexFilterElements()) {
                    if (SnmpInfoElements.LIVEACTION_L4_PORT_COMBINED.getId().equals(element.getInfoElement().getId())) {
                        port = (UnsignedShort) element.getValue();
                    } else {
                        flexFilterElements.add(element);
                    }
                }

                Set<FlexFilterElement<?>> avcServerPortElements = new HashSet<>(flexFilterElements);
                avcServerPortElements.add(new FlexFilterElement<>(SnmpInfoElements.SERVER_TRANSPORT_PORT, port));
                newChains.add(new FlexFilterElementChain(avcServerPortElements));

                Set<FlexFilterElement<?>> srcPortElements = new HashSet<>(flexFilterElements);
                srcPortElements.add(new FlexFilterElement<>(SnmpInfoElements.L4_SRC_PORT, port));
                newChains.add(new FlexFilterElementChain(srcPortElements));

                Set<FlexFilterElement<?>> dstPortElements = new HashSet<>(flexFilterElements);
                dstPortElements.add(new FlexFilterElement<>(SnmpInfoElements.L4_DST_PORT, port));
                newChains.add(new FlexFilterElementChain(dstPortElements));
            }

            if (newChains.isEmpty()) {
                filterElementChains.add(chain);
            } else {
                filterElementChains.addAll(newChains);
            }
        }

        return new FlexFilterEntry(flexFilterEntry.getFilterEntities(),
                flexFilterEntry.getEntityExpressionStrings(),
                filterElementChains);
    }

    private EntityTag getSite(String site) {
        // Exact, case-sensitive name match against every site tag; the first hit is returned, and
        // null when none matches.
        Collection<EntityTag> sites = userDefinedEntityProperties.getAllTags(EntityTag.EntityTagType.SITE);
        for (EntityTag tag : sites) {
            if (tag.getName().equals(site)) {
                return tag;
            }
        }
        return null;
    }

    private void handleInternetSiteFilter(NFDisplayFilterSettingsEntry entry, SourceDestinationMatchType type) {
        ValidationUtils.checkNull(entry);
        ValidationUtils.checkNull(type);

        // Collects the ranges of every defined site and hands them, with the private address set
        // and the match type, to the InternetIpRangeFilter. The entry is narrowed to IPv4, and the
        // filter is appended to the existing list or to a new one.
        Set<IpAddressRange> addresses = new HashSet<>();
        Collection<EntityTag> sites = userDefinedEntityProperties.getAllTags(EntityTag.EntityTagType.SITE);
        for (EntityTag tag : sites) {
            addresses.addAll(userDefinedEntityProperties.getIpRangesForSite(tag));
        }

        // Only IPv4 addresses are supported.
        entry.setIpVersionMatchType(IpVersionMatchType.IPv4);

        entry.getFilterOnSet().add(FilterOn.FILTER);
        IpAddressSet privateIpRangeSet = IpUtils.getPrivateIpAddressSet();

        InternetIpRangeFilter internetIpRangeFilter = new InternetIpRangeFilter(new IpAddressSet(new ArrayList<>(addresses)), privateIpRangeSet, type);
        List<Filter> filters = entry.getFilters();
        if (filters == null) {
            filters = new ArrayList<>();
        }
        filters.add(internetIpRangeFilter);
        entry.setFilters(filters);
    }

    private void handleSiteFilter(NFDisplayFilterSettingsEntry entry, String sourceValues, String destinationValues, SourceDestinationMatchType type) {
        ValidationUtils.checkNull(entry);
        ValidationUtils.checkNull(sourceValues);
        ValidationUtils.checkNull(destinationValues);
        ValidationUtils.checkNull(type);

        // Sites are matched by their IPv4 address ranges.
        entry.setIpVersionMatchType(IpVersionMatchType.IPv4);
        entry.getFilterOnSet().add(FilterOn.IP);
        entry.setFilterEntryAction(FilterEntryAction.SHOW);
        // SOURCE replaces the destination values with an empty string and DESTINATION replaces the
        // source values; the two combined types pass both. The entry action is always set to SHOW.
        switch (type) {
            case SOURCE:
                entry.setIpv4Filter(Ipv4AddressSourceDestinationFilter.newInstance(type, sourceValues, ""));
                break;
            case DESTINATION:
                entry.setIpv4Filter(Ipv4AddressSourceDestinationFilter.newInstance(type, "", destinationValues));
                break;
            case SOURCE_OR_DESTINATION:
            case SOURCE_AND_DESTINATION:
                entry.setIpv4Filter(Ipv4AddressSourceDestinationFilter.newInstance(type, sourceValues, destinationValues));
                break;
            default:
                throw new IllegalArgumentException("unsupported match type: " + type);
        }
    }

    private void handleCombinedSiteFilter(EntityTag site, NFDisplayFilterSettingsEntry entry, SourceDestinationMatchType type) {
        ValidationUtils.checkNull(site);
        ValidationUtils.checkNull(entry);
        ValidationUtils.checkNull(type);

        Set<String> addresses = new TreeSet<>();
        for (IpAddressRange range : userDefinedEntityProperties.getIpRangesForSite(site)) {
            addresses.add(String.format("%s/%d", range.getValue().format(), range.getMaskBits()));
        }
        // The site's address ranges are used as both the source and the destination values.
        String values = String.join(" ", addresses);

        handleSiteFilter(entry, values, values, type);
    }
}

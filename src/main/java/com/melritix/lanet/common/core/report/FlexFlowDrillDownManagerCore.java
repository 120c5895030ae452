/*
 * Turns a flow record the user picked in a flow report into drill-down choices and the filtered
 * report parameters that follow from them. The public create methods each build DrilldownParams (a
 * menu title, the ids to filter on and the values mapped to them) for a single id, for every
 * identifier of the flow, or for source/destination pairs.
 * createReportParametersFromDrilldownParams then checks those params, merges any manual flex
 * search text, runs a DrillDownEngine once to get a filter and its search string, and copies them
 * into parameters for each allowed destination report. Along the way ids are rewritten:
 * bidirectional reports swap source and destination ids for their bidirectional or combined forms,
 * interface indexes become names, and application ids become the most specific application id. One
 * application name is cached in instance state and reused until clearCachedApplicationString is
 * called.
 */
package com.melritix.lanet.common.core.report;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.netflow.reporting.drilldowns.SrcDstRelationship;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.BasicSearchStringGenerator;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFApplicationTagNbarApplication;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFCombinedApplication;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultStringValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFInterface;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFNullDelimStringValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementSemantics;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the extractors, evaluator and generator built in the constructor; apart from the cached
 * application string it keeps no state between calls.
 */
public class FlexFlowDrillDownManagerCore {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Combined ids whose drill-down value is read straight from the flow's data record with
     * readValueDataRecord, not through the value extractor.
     */
    private static final List<InfoElementId> COMBINED_RELATIONSHIPS =
        Arrays.asList(SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED.getId(),
            SnmpInfoElements.LIVEACTION_MASK_COMBINED.getId(),
            SnmpInfoElements.LIVEACTION_AS_COMBINED.getId(),
            SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED.getId(),
            SnmpInfoElements.LIVEACTION_COUNTRY_COMBINED.getId(),
            SnmpInfoElements.LIVEACTION_L4_PORT_COMBINED.getId());

    /**
     * Combined ids whose value is taken from the value extractor (getFFObjectValueAt) instead of
     * the data record.
     */
    private static final List<InfoElementId> DERIVED_COMBINED_RELATIONSHIPS =
        Arrays.asList(SnmpInfoElements.LIVEACTION_SITE_COMBINED.getId());

    /**
     * Only in these report types are source and destination ids swapped for their bidirectional or
     * combined counterparts.
     */
    private static final List<ReportTypeDto> BIDIRECTIONAL_REPORTS =
        Arrays.asList(ReportTypeDto.BIDIR_ADDRESS_PAIR,
            ReportTypeDto.BIDIR_NETWORK_PAIR,
            ReportTypeDto.BIDIR_AS_PAIR);

    /**
     * In these report types, once an application id resolves to a name, the protocol, destination
     * address and destination port ids are dropped from the drill down.
     */
    private static final List<ReportTypeDto> APPLICATION_REPORTS =
        Arrays.asList(ReportTypeDto.COMBINED_APPLICATION,
            ReportTypeDto.AVC_NBAR_APPLICATION,
            ReportTypeDto.AVC_ISSUES);

    /**
     * Country and site ids are read through the value extractor and their values are put in the
     * mapped values as they are.
     */
    private static final List<InfoElementId> COUNTRY_IDS =
        Arrays.asList(SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId(),
            SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId());
    private static final List<InfoElementId> SITE_IDS =
        Arrays.asList(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
            SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId());

    /**
     * Reports left out of the drill-down targets when the current parameters cover all devices
     * (see shouldAllowReport).
     */
    private static final List<ReportTypeDto> SINGLE_DEVICE_ONLY_REPORTS =
        Arrays.asList(ReportTypeDto.TOP_ANALYSIS);

    /**
     * Maps each address id to the mask id that goes with it; an address is shown and filtered as a
     * subnet only when the flow record holds both ids (hasSubnetRelationship).
     */
    private static final Map<InfoElementId, InfoElementId> IP_SUBNET_RELATIONSHIPS;

    static {
        IP_SUBNET_RELATIONSHIPS = new HashMap<>();
        IP_SUBNET_RELATIONSHIPS.put(SnmpInfoElements.IPV4_SRC_ADDR.getId(), SnmpInfoElements.SRC_MASK.getId());
        IP_SUBNET_RELATIONSHIPS.put(SnmpInfoElements.IPV4_DST_ADDR.getId(), SnmpInfoElements.DST_MASK.getId());
        IP_SUBNET_RELATIONSHIPS.put(SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED.getId(), SnmpInfoElements.LIVEACTION_MASK_COMBINED.getId());
    }

    /**
     * Maps each interface index id to the interface-name id that is used instead of it when the
     * index resolves to a real name.
     */
    private static final Map<InfoElementId, InfoElementId> IFINDEX_NAME_RELATIONSHIPS;

    static {
        IFINDEX_NAME_RELATIONSHIPS = new HashMap<>();
        IFINDEX_NAME_RELATIONSHIPS.put(SnmpInfoElements.INTERFACE_INDEX.getId(), SnmpInfoElements.APN_INTERFACE_NAME_INGRESS.getId());
        IFINDEX_NAME_RELATIONSHIPS.put(SnmpInfoElements.OUTPUT_SNMP.getId(), SnmpInfoElements.APN_INTERFACE_NAME_EGRESS.getId());
        IFINDEX_NAME_RELATIONSHIPS.put(SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED.getId(), SnmpInfoElements.INTERFACE_NAME.getId());
    }

    /**
     * For each key, the first id of the pair replaces it in a full bidirectional drill down and
     * the second in a single-id drill down; the combined keys have no first id, and for the source
     * and destination IP address keys both entries are the same bidirectional id.
     */
    private static final ImmutableMap<InfoElementId, Pair<InfoElementId, InfoElementId>> BIDIRECTIONAL_RELATIONSHIPS;

    static {
        final ImmutableMapBuilder<InfoElementId, Pair<InfoElementId, InfoElementId>> mapBuilder = new ImmutableMapBuilder<>();
        mapBuilder.put(SnmpInfoElements.IPV4_SRC_ADDR.getId(), makePair(SnmpInfoElements.LIVEACTION_BIDIR_ADDR_SRC.getId(), SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED.getId()));
        mapBuilder.put(SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS.getId(), makePair(SnmpInfoElements.LIVEACTION_BIDIR_ADDR_SRC.getId(), SnmpInfoElements.LIVEACTION_BIDIR_ADDR_SRC.getId()));
        mapBuilder.put(SnmpInfoElements.IPV4_DST_ADDR.getId(), makePair(SnmpInfoElements.LIVEACTION_BIDIR_ADDR_DST.getId(), SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED.getId()));
        mapBuilder.put(SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS.getId(), makePair(SnmpInfoElements.LIVEACTION_BIDIR_ADDR_DST.getId(), SnmpInfoElements.LIVEACTION_BIDIR_ADDR_DST.getId()));
        // A null first entry means that, when the combined address appears in a full drill down,
        // getBidirInfoElementId returns null for it.
        mapBuilder.put(SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED.getId(), makePair(null, SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED.getId()));
        mapBuilder.put(SnmpInfoElements.SRC_AS.getId(), makePair(SnmpInfoElements.LIVEACTION_BIDIR_AS_SRC.getId(), SnmpInfoElements.LIVEACTION_AS_COMBINED.getId()));
        mapBuilder.put(SnmpInfoElements.DST_AS.getId(), makePair(SnmpInfoElements.LIVEACTION_BIDIR_AS_DST.getId(), SnmpInfoElements.LIVEACTION_AS_COMBINED.getId()));
        mapBuilder.put(SnmpInfoElements.LIVEACTION_AS_COMBINED.getId(), makePair(null, SnmpInfoElements.LIVEACTION_AS_COMBINED.getId()));
        BIDIRECTIONAL_RELATIONSHIPS = mapBuilder.freeze();
    }

    /**
     * Source/destination pairs that createRelationalDrilldownParams can offer as one "A and B"
     * drill down, when hasAndRelationship holds and the flow carries both ids.
     */
    private static final List<SrcDstRelationship<?>> SRC_DST_RELATIONSHIPS = Arrays.asList(
        SrcDstRelationship.make(SnmpInfoElements.IPV4_SRC_ADDR, SnmpInfoElements.IPV4_DST_ADDR, true, true),
        SrcDstRelationship.make(SnmpInfoElements.L4_SRC_PORT, SnmpInfoElements.L4_DST_PORT),
        SrcDstRelationship.make(SnmpInfoElements.SRC_AS, SnmpInfoElements.DST_AS, true, true),
        SrcDstRelationship.make(SnmpInfoElements.INTERFACE_INDEX, SnmpInfoElements.OUTPUT_SNMP),
        SrcDstRelationship.make(SnmpInfoElements.LIVEACTION_SRC_COUNTRY, SnmpInfoElements.LIVEACTION_DST_COUNTRY),
        SrcDstRelationship.make(SnmpInfoElements.LIVEACTION_SOURCE_SITE, SnmpInfoElements.LIVEACTION_DESTINATION_SITE)
    );


    /**
     * Returns typed field values (for example FFInterface or FFCombinedApplication) that the
     * id-rewriting code inspects.
     */
    private final DrillDownValueExtractor drillDownValueExtractor;
    /**
     * Turns an id of a flow into the text used for menu titles; which implementation is used
     * depends on whether client preferences were supplied.
     */
    private final DrillDownStringValueExtractor drillDownStringValueExtractor;
    private final FlexFilterEvaluator flexSearchStringEvaluator;
    private final BasicSearchStringGenerator searchStringGenerator;

    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final SdfConfigManager configManager;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final GroupService groupService;
    private final FlexFlowDrillDownManualFlexSearchStringResolver manualStringResolver;
    private final FlexFlowDrillDownJoiner drillDownJoiner;
    /**
     * The first application name seen by cachedApplicationString; it stays until
     * clearCachedApplicationString resets it to null.
     */
    private String applicationStringInternal;


    /**
     * clientPreferences decides which string extractor is built; the remaining collaborators are
     * stored or handed to the helpers built here.
     */
    public FlexFlowDrillDownManagerCore(
        final CustomApplicationResolver customApplicationResolver,
        final PortAssignmentsManager portAssignmentsManager,
        final HistoricalDeviceInfoService historicalDeviceInfoService,
        final SdfConfigManager configManager,
        final UserDefinedEntityProperties userDefinedEntityProperties,
        final ClientPreferences clientPreferences,
        final IpAddressProperties ipAddressProperties,
        final GroupService groupService,
        final FlexFilterEvaluator flexFilterEvaluator,
        final FlexFlowDrillDownManualFlexSearchStringResolver manualStringResolver
    ) {
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.configManager = configManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.groupService = groupService;

        // Both extractors share the template configuration named "ALL", so ids are resolved
        // against that configuration whatever the device.
        final FlexFlowTemplateConfigurationManager manager = new FlexFlowTemplateConfigurationManager();
        final FlexFlowTemplateConfiguration allTemplateConfiguration = manager.getFlexFlowTemplateConfiguration("ALL");

        this.searchStringGenerator = new BasicSearchStringGenerator();
        this.flexSearchStringEvaluator = flexFilterEvaluator;

        this.manualStringResolver = manualStringResolver;
        this.drillDownValueExtractor = new DrillDownValueExtractor(
            customApplicationResolver,
            portAssignmentsManager,
            allTemplateConfiguration
        );

        // With no client preferences a server extractor is built that ignores
        // customApplicationResolver and ipAddressProperties; otherwise the client extractor
        // receives them along with the preferences.
        this.drillDownStringValueExtractor = clientPreferences == null ?
            new ServerDrillDownStringValueExtractor(
                portAssignmentsManager,
                allTemplateConfiguration
            ) : new ClientDrillDownStringValueExtractor(
                clientPreferences,
                customApplicationResolver,
                portAssignmentsManager,
                allTemplateConfiguration,
                ipAddressProperties
            );

        // The joiner gets the same config manager, device history service and evaluator, so
        // createFlexSearchFilterStringPair sees devices and expressions the same way as the rest
        // of this class.
        this.drillDownJoiner = new FlexFlowDrillDownJoiner(
            configManager,
            historicalDeviceInfoService,
            flexSearchStringEvaluator
        );
    }

    /**
     * Create a single drilldown for top apps. This handles the case where the user wishes to view a specific top app
     * time series.
     *
     * @param currentReport The current flexflow report the user is looking at.
     * @param flow The current flowEntry
     * @param currentParameters The current report parameters
     * @return DrillDown
     */
    public FlexFlowDrillDownReportParametersDto createTopApplicationsSpecificDrillDown(
        final ReportTypeDto currentReport,
        final NetFlowEntry flow,
        final NetFlowReportParameters currentParameters
    ) {
        // Only an NBAR application report on one device gets this drill down; for any other
        // report, or for the all-devices serial, the method returns null.
        final DeviceSerial currentDeviceSerial = currentParameters.getDeviceSerial();
        if (ReportTypeDto.AVC_NBAR_APPLICATION.equals(currentReport)
            && !ReportingConstants.ALL_DEVICES_SERIAL.equals(currentDeviceSerial)) {

            // A copy is changed so the caller's parameters stay untouched; the new view sorts by
            // new connections and shows a time series of AVC data.
            final NetFlowReportParameters reportParams = new NetFlowReportParameters(currentParameters);
            reportParams.setSortBy(TotalDataSortBy.AVC_NEW_CONNECTIONS);
            reportParams.setChartType(ChartType.TIME_SERIES);
            reportParams.setFlowTechnologyType(FlowTechnologyType.AVC);

            // A failed read returns null right away, and a missing name returns null at the end,
            // so callers must handle null as "no drill down".
            String applicationName = null;
            try {
                applicationName = flow.getFlexDataRecord().readFieldValueOrNull(SnmpInfoElements.APPLICATION_NAME);
            } catch (final InvalidDataException e1) {
                LOGGER.warn("Unable to read the application name for creating the Top Applications drill down. No drill down will be made.");
                return null;
            }

            if (applicationName != null) {
                final List<InfoElementId> identifiers = new ArrayList<>();
                final Map<InfoElementId, Object> mappedValues = new HashMap<>();

                identifiers.add(SnmpInfoElements.APPLICATION_NAME.getId());
                // The application name is the single filter id and its value is given as a mapped
                // value, so the engine does not need to find it in the template.
                mappedValues.put(SnmpInfoElements.APPLICATION_NAME.getId(), applicationName);

                // The destination is always the APP_PERF report definition, whatever the current
                // report was.
                final ReportConfigurationManager reportConfigManager = new ReportConfigurationManager();
                final ReportDefinition reportDefinition = reportConfigManager.getReportDefinition(ReportTypeDto.APP_PERF);

                // The copied parameters' existing flex search string is passed as the base, so the
                // new filter narrows what the user already had rather than replacing it.
                final DrillDownConfig ddc = new DrillDownConfig(flow, identifiers, mappedValues, reportParams.getFlexSearchString());

                final DrillDownEngine drillDownEngine = new DrillDownEngine(ddc, historicalDeviceInfoService, flexSearchStringEvaluator);
                final FlexFilterEntry filter = drillDownEngine.build2();
                // A null filter yields an empty search string, and both are stored on the
                // parameters and in the returned DTO.
                final String searchString = filter != null ? searchStringGenerator.generateSearchString(filter) : "";

                reportParams.setBaseFilter2(filter);
                reportParams.setFlexSearchString(searchString);

                return new FlexFlowDrillDownReportParametersDto(reportDefinition,
                    searchString,
                    filter,
                    reportParams);
            }
        }
        return null;
    }

    /**
     * Returns a derived drill down when createDerivedSingleIdDrilldowns recognises the id;
     * otherwise it builds a plain one on that id alone, titled with its display string.
     */
    public DrilldownParams createDrilldownParamsForSingleId(
        final InfoElementId currentlySelectedInfoElementId,
        final NetFlowEntry flowEntry,
        final Object value,
        final FlexFlowOptionsManager optionsManager,
        final FlowVersion flowVersion,
        final ReportTypeDto reportType,
        final boolean useDeviceNames
    ) {
        // Check derived drilldowns first
        final DrilldownParams derivedDdp = createDerivedSingleIdDrilldowns(
            currentlySelectedInfoElementId,
            flowEntry,
            value,
            optionsManager,
            flowVersion,
            reportType,
            useDeviceNames
        );
        // In the plain case the id list holds just the selected id; only the id kinds tested below
        // get a mapped value, and other ids get none here.
        if (derivedDdp == null) {
            final String menuTitle = getDisplayStringFromFlow(currentlySelectedInfoElementId, flowEntry, optionsManager);
            final String menuDescription = "Drilldown on a single identifier";
            final List<InfoElementId> drilldownIds = new ArrayList<>(Arrays.asList(currentlySelectedInfoElementId));
            final Map<InfoElementId, Object> mappedValues = new HashMap<>();
            // The site-combined id is read through the value extractor, while other combined ids
            // are read from the data record; in both cases putIfNotNull leaves the map empty when
            // the value is missing.
            if (DERIVED_COMBINED_RELATIONSHIPS.contains(currentlySelectedInfoElementId)) {
                putIfNotNull(getFFObjectValueAt(flowEntry, currentlySelectedInfoElementId, optionsManager),
                    currentlySelectedInfoElementId,
                    mappedValues);
            } else if (COMBINED_RELATIONSHIPS.contains(currentlySelectedInfoElementId)) {
                putIfNotNull(readValueDataRecord(flowEntry, flowVersion, currentlySelectedInfoElementId),
                    currentlySelectedInfoElementId,
                    mappedValues);
            } else if (COUNTRY_IDS.contains(currentlySelectedInfoElementId) || SITE_IDS.contains(currentlySelectedInfoElementId)) {
                putIfNotNull(getFFObjectValueAt(flowEntry, currentlySelectedInfoElementId, optionsManager),
                    currentlySelectedInfoElementId,
                    mappedValues);
            } else if (SnmpInfoElements.LIVEACTION_WIRELESS_USERNAME.getId().equals(currentlySelectedInfoElementId)) {
                putIfNotNull(getFFObjectValueAt(flowEntry, currentlySelectedInfoElementId, optionsManager),
                    currentlySelectedInfoElementId,
                    mappedValues);
            }
            // ddGroupStr adds the "Drill Down on" prefix to the group label; the title itself is
            // the bare display string.
            final DrilldownParams ddp = new DrilldownParams(ddGroupStr(menuTitle), menuDescription, menuTitle, drilldownIds, false);
            ddp.setMappedValues(mappedValues);
            return ddp;
        }
        return derivedDdp;
    }

    /**
     * Passes straight to the joiner, which combines the previous flex search string with a filter
     * for the given params.
     */
    public Pair<FlexFilterEntry, String> createFlexSearchFilterStringPair(
        final NetFlowEntry flowEntry,
        final DrilldownParams ddp,
        final String prevFlexSearchString,
        final FlexFlowOptionsManager optionsManager,
        final boolean resolveDeviceToString
    ) {
        return drillDownJoiner.createFlexSearchFilterStringPair(prevFlexSearchString, flowEntry, ddp, optionsManager, resolveDeviceToString);
    }

    /**
     * Builds the "Specific Flow" drill down that filters on every identifier the current report
     * keys on, or on every identifier in the flow's template when no report definition is given.
     */
    public DrilldownParams createAllIdDrilldownParams(
        final ReportDefinition reportDefinition,
        final NetFlowEntry flowEntry,
        final FlexFlowOptionsManager optionsManager,
        final FlowVersion flowVersion,
        final ReportTypeDto reportType
    ) {
        final List<InfoElementId> ids = new ArrayList<>();
        // Keeps the raw key or template ids, before identifier filtering and IPFIX conversion, so
        // manual flex search support is checked against what the report actually used.
        final Set<InfoElementId> manualAddIdsCheck = new HashSet<>();
        if (reportDefinition != null) {
            final FlexKeyMaker[] flexKeyMakers = reportDefinition.getFlexKeyMakers();
            for (final FlexKeyMaker keyMaker : flexKeyMakers) {
                manualAddIdsCheck.addAll(keyMaker.getKeyTemplate().getInfoElementIds());

                // collectIdentifiers already removes duplicates inside one key maker; this check
                // also removes them across key makers, keeping first-seen order.
                for (final InfoElementId id : collectIdentifiers(keyMaker.getKeyTemplate().getInfoElementIds())) {
                    if (!ids.contains(id)) {
                        ids.add(id);
                    }
                }
            }
        } else {
            ids.addAll(collectIdentifiers(flowEntry.getDataRecord().getTemplate().getInfoElementIds()));
            manualAddIdsCheck.addAll(flowEntry.getDataRecord().getTemplate().getInfoElementIds());
        }

        DeviceSerial newDeviceSerial = null;
        // For the per-device reports the exporter id becomes a device switch instead of a filter;
        // the id is removed even when its value is not a DeviceSerial, in which case no new serial
        // is set.
        if ((ReportTypeDto.DEVICE_FLOW_COUNT.equals(reportType)
            || ReportTypeDto.TOP_DEVICES_PERF.equals(reportType)
            || ReportTypeDto.MEDIANET_PERFORMANCE_BY_DEVICE.equals(reportType))
            && ids.contains(SnmpInfoElements.EXPORTER_ID.getId())) {
            // For these reports, drill down by a new device serial instead of filtering on the exporter ID.
            final Object ffObjectValueAt = getFFObjectValueAt(flowEntry, SnmpInfoElements.EXPORTER_ID.getId(), optionsManager);
            if (ffObjectValueAt instanceof DeviceSerial) {
                newDeviceSerial = (DeviceSerial) ffObjectValueAt;
            }
            ids.remove(SnmpInfoElements.EXPORTER_ID.getId());
        }

        // Done before resolving mapped values so the exporter id and interval-time id never reach
        // the filter.
        removeNonFilterableInfoElements(ids);

        final Map<InfoElementId, Object> mappedValues = new HashMap<>();
        // This can rewrite ids in place (bidirectional swaps, application and interface names), so
        // the list copied below holds the rewritten ids.
        resolveMappedValuesFromIds(ids, mappedValues, flowEntry, flowVersion, reportType, optionsManager);

        final String menuTitle = "Specific Flow";
        final String menuDescription = "Drilldown on a specific flow";
        final List<InfoElementId> drilldownIds = new ArrayList<>(ids);
        final DrilldownParams ddp = new DrilldownParams(ddGroupStr(menuTitle), menuDescription, menuTitle, drilldownIds, false);
        ddp.setMappedValues(mappedValues);
        if (newDeviceSerial != null) {
            ddp.setNewSerial(newDeviceSerial);
        }

        // The manual string is built from the raw ids gathered above, and buildDrilldownConfig
        // later joins it onto the previous search string with " & ".
        if (hasAnyManualAddFlexSearchStrings(manualAddIdsCheck)) {
            final String manualAddFlexSearchString = buildAllManualAddFlexSearchString(flowEntry, manualAddIdsCheck, reportType);
            ddp.setManualAddFlexSearchString(manualAddFlexSearchString);

            // When a manual flex search string is used, drop the HTTP host identifier
            if (drilldownIds.contains(SnmpInfoElements.LIVEACTION_HTTP_HOST.getId())) {
                drilldownIds.remove(SnmpInfoElements.LIVEACTION_HTTP_HOST.getId());
            }
        }

        return ddp;
    }

    /**
     * Returns one "A and B" drill down for each source/destination pair that contains the selected
     * id and that the flow supports; the list is empty when none qualify.
     */
    public List<DrilldownParams> createRelationalDrilldownParams(
        final InfoElementId selectedInfoElementId,
        final NetFlowEntry flowEntry,
        final FlowVersion flowVersion,
        final FlexFlowOptionsManager optionsManager,
        final ReportTypeDto reportType,
        final NetFlowReportParameters currentParameters
    ) {
        final List<DrilldownParams> drilldownParamsList = new ArrayList<>();
        for (final SrcDstRelationship<?> srcDst : SRC_DST_RELATIONSHIPS) {
            final InfoElement<?> srcIe = srcDst.getSrcInfoElement();
            final InfoElement<?> dstIe = srcDst.getDstInfoElement();

            final InfoElementId srcId = srcIe.getId();
            final InfoElementId dstId = dstIe.getId();

            if (selectedInfoElementId.equals(srcId) || selectedInfoElementId.equals(dstId)) {
                // Presence is checked against the version-specific id, since the template stores
                // ids in the flow's own version.
                boolean hasSrc = flowEntry.getDataRecord().hasInfoElementId(
                    SnmpInfoElements.getInfoElementId(flowVersion, srcId));
                boolean hasDst = flowEntry.getDataRecord().hasInfoElementId(
                    SnmpInfoElements.getInfoElementId(flowVersion, dstId));

                // A side with both its address and its mask in the record is shown in CIDR form,
                // and its mask id is added to the filter.
                final boolean hasSrcSubnet = hasSubnetRelationship(srcId, flowEntry);
                final boolean hasDstSubnet = hasSubnetRelationship(dstId, flowEntry);

                // Country may not be in the template as it is a derived field
                if (!hasSrc && SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId().equals(srcId)) {
                    hasSrc = true;
                }
                if (!hasDst && SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId().equals(dstId)) {
                    hasDst = true;
                }

                // Both sides must exist, and the pair must allow an AND relationship; port,
                // interface, country and site pairs are made with the short form of make.
                if (hasSrc && hasDst && srcDst.hasAndRelationship()) {
                    final String srcObjString = !hasSrcSubnet
                        ? getDisplayStringFromFlow(srcId, flowEntry, optionsManager)
                        : getIpv4SubnetCidr(srcId, flowEntry);
                    final String dstObjString = !hasDstSubnet
                        ? getDisplayStringFromFlow(dstId, flowEntry, optionsManager)
                        : getIpv4SubnetCidr(dstId, flowEntry);
                    final String menuTitle = String.format("%s and %s", srcObjString, dstObjString);
                    final String menuDescription = "Drilldown on a combination of two identifiers";
                    final List<InfoElementId> drilldownIds = new ArrayList<>(Arrays.asList(srcId, dstId));
                    final Map<InfoElementId, Object> mappedValues = new HashMap<>();

                    if (hasSrcSubnet) {
                        drilldownIds.add(IP_SUBNET_RELATIONSHIPS.get(srcId));
                    }

                    if (hasDstSubnet) {
                        drilldownIds.add(IP_SUBNET_RELATIONSHIPS.get(dstId));
                    }

                    // The pair ids go through the same rewriting as other drill downs, so in a
                    // bidirectional report the source and destination ids become bidirectional ids
                    // with values read from the record.
                    resolveMappedValuesFromIds(drilldownIds, mappedValues, flowEntry, flowVersion, reportType, optionsManager);

                    final DrilldownParams ddp = new DrilldownParams(ddGroupStr(menuTitle), menuDescription, menuTitle, drilldownIds, false);
                    ddp.setMappedValues(mappedValues);
                    drilldownParamsList.add(ddp);
                }
            }
        }
        return drilldownParamsList;
    }

    /**
     * Returns one parameter DTO per allowed destination report, all sharing one filter and search
     * string; an invalid ddp gives an empty list.
     */
    public List<FlexFlowDrillDownReportParametersDto> createReportParametersFromDrilldownParams(
        final DrilldownParams ddp,
        final NetFlowEntry flowEntry,
        final FlowVersion flowVersion,
        final NetFlowReportParameters currentReportParams,
        final List<ReportDefinition> availableReports,
        final List<ReportTypeDto> availableReportTypes,
        final FlexFlowOptionsManager optionsManager
    ) {
        final List<FlexFlowDrillDownReportParametersDto> drillDownReportParametersList = new ArrayList<>();
        if (!isValidDrilldownParams(ddp, flowEntry, flowVersion)) {
            return drillDownReportParametersList;
        }

        // The previous search string is stored on ddp so buildDrilldownConfig can merge it with
        // any manual string and pass it to the engine as the base.
        if (currentReportParams != null) {
            final String prevFlexSearchString = currentReportParams.getFlexSearchString();
            ddp.setPrevFlexSearchString(prevFlexSearchString);
        }

        // The filter is built once here and reused for every destination report below.
        final Pair<FlexFilterEntry, String> pair = generateFlexSearch(buildDrilldownConfig(flowEntry, ddp, optionsManager));
        final FlexFilterEntry flexFilter = pair.getFirst();
        final String flexSearchString = pair.getSecond();

        ReportGroup currentReportGroup = null;
        for (final ReportDefinition destinationReportDefinition : availableReports) {
            if (shouldAllowReport(destinationReportDefinition, currentReportParams, availableReportTypes)) {
                if (!Objects.equals(currentReportGroup, destinationReportDefinition.getReportGroup())) {
                    currentReportGroup = destinationReportDefinition.getReportGroup();
                }
                // Each destination gets its own parameters, built from the current parameters, the
                // flow, the ddp and the shared filter.
                final NetFlowReportParameters reportParams = FlexFlowDrillDownUtils.buildReportParams(
                    currentReportParams,
                    flowEntry,
                    destinationReportDefinition,
                    ddp,
                    flexSearchString,
                    flexFilter
                );
                final FlexFlowDrillDownReportParametersDto drillDownReportParams =
                    new FlexFlowDrillDownReportParametersDto(destinationReportDefinition,
                        flexSearchString,
                        flexFilter,
                        reportParams);
                drillDownReportParametersList.add(drillDownReportParams);
            }
        }
        return drillDownReportParametersList;
    }

    /**
     * A ddp is valid only when every drilldown id is either present in the flow's template, after
     * mapping to the flow version, or has a mapped value under its IPFIX id; a null ddp is
     * invalid.
     */
    private static boolean isValidDrilldownParams(
        final DrilldownParams ddp,
        final NetFlowEntry flowEntry,
        final FlowVersion flowVersion
    ) {
        boolean isValid = ddp != null;
        if (isValid) {
            final List<InfoElementId> drilldownIds = ddp.getDrilldownIds();
            final Map<InfoElementId, Object> mappedValues = ddp.getMappedValuesMap();
            final Template flowTemplate = flowEntry.getDataRecord().getTemplate();
            final Set<InfoElementId> flowInfoIds = flowTemplate.getInfoElementIds();

            // The loop keeps going after a failure, so every missing id is logged, not just the
            // first.
            for (final InfoElementId ipfixDdId : drilldownIds) {
                final InfoElementId versionedDdId = SnmpInfoElements.getInfoElementId(flowVersion, ipfixDdId);
                if (!flowInfoIds.contains(versionedDdId) && !mappedValues.containsKey(ipfixDdId)) {
                    LOGGER.warn(String.format("Suppressing drilldowns for invalid drilldown param. DrilldownId[%s] is not contained in the FlowTemplate and is not included as a mapped value.", versionedDdId));
                    isValid = false;
                }
            }
        }
        return isValid;
    }

    /**
     * Allows a report unless it needs a single device while the current parameters cover all
     * devices, or a non-empty list of available types leaves it out; null parameters skip the
     * first test and a null or empty list skips the second.
     */
    private static boolean shouldAllowReport(
        final ReportDefinition reportDefinition,
        final NetFlowReportParameters reportParameters,
        final List<ReportTypeDto> availableReportTypes
    ) {
        DeviceSerial currentDeviceSerial = null;
        if (reportParameters != null) {
            currentDeviceSerial = reportParameters.getDeviceSerial();
            if (ReportingConstants.ALL_DEVICES_SERIAL.equals(currentDeviceSerial)
                && SINGLE_DEVICE_ONLY_REPORTS.contains(reportDefinition.getReportType())) {
                return false;
            }
        }
        if (availableReportTypes != null && !availableReportTypes.isEmpty()) {
            final ReportTypeDto reportType = reportDefinition.getReportType();
            if (!availableReportTypes.contains(reportType)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the engine for one config; a null filter turns into an empty string rather than a null
     * one.
     */
    private Pair<FlexFilterEntry, String> generateFlexSearch(final DrillDownConfig drilldownConfig) {
        final DrillDownEngine ddEngine = new DrillDownEngine(drilldownConfig, historicalDeviceInfoService, flexSearchStringEvaluator);
        final FlexFilterEntry filter2 = ddEngine.build2();
        final String searchString = filter2 != null ? searchStringGenerator.generateSearchString(filter2) : "";
        return ImmutablePair.makePair(filter2, searchString);
    }

    /**
     * Prepares the engine config from ddp; any manual flex search string is first merged into
     * ddp's previous search string, which this method overwrites.
     */
    private DrillDownConfig buildDrilldownConfig(
        final NetFlowEntry flowEntry,
        final DrilldownParams ddp,
        final FlexFlowOptionsManager optionsManager
    ) {
        ValidationUtils.checkNull(ddp);

        // For example, a previous string "A" and a manual string "B" are merged as "A & B"; with
        // no previous string, only "B" is used.
        if (ddp.hasManualAddFlexSearchString()) {
            final String manualFlexSearchString = ddp.getManualAddFlexSearchString();
            try {
                String flexSearchString = ddp.getPrevFlexSearchString();
                if (flexSearchString != null && !flexSearchString.isEmpty()) {
                    flexSearchString = flexSearchString + " & " + manualFlexSearchString;
                } else {
                    flexSearchString = manualFlexSearchString;
                }
                FlexFilterEntry filterEntry = null;
                if (flexSearchString != null && !flexSearchString.isEmpty()) {
                    // The merged text is parsed and turned back into a search string, so the
                    // stored previous string is in the generator's normal form.
                    filterEntry = flexSearchStringEvaluator.evaluateFlexSearchString(flexSearchString);
                }
                final String mergedSearchString = searchStringGenerator.generateSearchString(filterEntry);
                ddp.setPrevFlexSearchString(mergedSearchString);
            } catch (final ConversionException e) {
                LOGGER.error("Unable to convert value during flex string evaluation", e);
            } catch (final InvalidFlexExpressionException e) {
                if (e.isUnableToResolveToDevicesOrInterfaces()) {
                    LOGGER.warn("Unable to resolve expression to entities: {}", e.getExpression());
                } else {
                    LOGGER.error("Invalid expression: " + e.getMessage() + ": " + e.getExpression(), e);
                }
            }
        }

        // The ids, mapped values and base search string all come from ddp, so any change made to
        // ddp above is what the engine sees.
        final DrillDownConfig ddc =
            new DrillDownConfig(flowEntry, ddp.getDrilldownIds(), ddp.getMappedValuesMap(), ddp.getPrevFlexSearchString());
        ddc.setOptionsManager(optionsManager);
        return ddc;
    }

    /**
     * Returns params for id kinds that need special handling (device or exporter, application,
     * interface, subnet, bidirectional, manual flex search), or null so the caller falls back to a
     * plain single-id drill down.
     */
    private DrilldownParams createDerivedSingleIdDrilldowns(
        final InfoElementId infoElementId,
        final NetFlowEntry flowEntry,
        final Object value,
        final FlexFlowOptionsManager optionsManager,
        final FlowVersion flowVersion,
        final ReportTypeDto reportType,
        final boolean useDeviceNames
    ) {
        DrilldownParams ddp = null;
        final String menuDescription = "Drilldown on a single identifier";
        final Map<InfoElementId, Object> mappedValues = new HashMap<>();

        List<InfoElementId> drilldownIds = new ArrayList<>();
        drilldownIds.add(infoElementId);

        // The device serial and exporter ids skip all id checks and jump to the device-switch
        // branch below.
        if (!SnmpInfoElements.DEVICE_SERIAL.getId().equals(infoElementId) &&
            !SnmpInfoElements.EXPORTER_ID.getId().equals(infoElementId)) {
            // An application name is only handled when the value is an FFDefaultStringValue or a
            // String; any other type leaves ddp null.
            if (SnmpInfoElements.APPLICATION_NAME.getId().equals(infoElementId)) {
                if (value instanceof FFDefaultStringValue) {
                    final FFDefaultStringValue appString = (FFDefaultStringValue) value;
                    final String applicationString = appString.getObjectValue();
                    resolveMappedValuesFromIds(drilldownIds, mappedValues, flowEntry, flowVersion, reportType, optionsManager);
                    ddp = new DrilldownParams(ddGroupStr(applicationString), menuDescription, applicationString, drilldownIds, false);
                    ddp.setMappedValues(mappedValues);
                } else if (value instanceof String) {
                    final String applicationString = (String) value;
                    resolveMappedValuesFromIds(drilldownIds, mappedValues, flowEntry, flowVersion, reportType, optionsManager);
                    ddp = new DrilldownParams(ddGroupStr(applicationString), menuDescription, applicationString, drilldownIds, false);
                    ddp.setMappedValues(mappedValues);
                }
            } else if (SnmpInfoElements.LIVEACTION_PORT_APPLICATION.getId().equals(infoElementId)) {
                if (value instanceof FFCombinedApplication) {
                    final FFCombinedApplication combinedApp = (FFCombinedApplication) value;
                    final String applicationString = combinedApp.getDerivedApplication().getName();
                    resolveMappedValuesFromIds(drilldownIds, mappedValues, flowEntry, flowVersion, reportType, optionsManager);
                    ddp = new DrilldownParams(ddGroupStr(applicationString), menuDescription, applicationString, drilldownIds, false);
                    ddp.setMappedValues(mappedValues);
                } else if (value instanceof String) {
                    // Drops every '*' and '^' character from a plain string, so "*web^" becomes
                    // the title "web".
                    String applicationString = ((String) value).replace("*", "");
                    applicationString = applicationString.replace("^", "");
                    resolveMappedValuesFromIds(drilldownIds, mappedValues, flowEntry, flowVersion, reportType, optionsManager);
                    ddp = new DrilldownParams(ddGroupStr(applicationString), menuDescription, applicationString, drilldownIds, false);
                    ddp.setMappedValues(mappedValues);
                }
            } else if (IFINDEX_NAME_RELATIONSHIPS.containsKey(infoElementId)) {
                // The title is the interface's display string; resolveMappedValuesFromIds then
                // swaps the index for the name id when the name resolved.
                if (value instanceof FFInterface) {
                    final String displayString = ((FFInterface) value).getObjectValue();
                    resolveMappedValuesFromIds(drilldownIds, mappedValues, flowEntry, flowVersion, reportType, optionsManager);
                    ddp = new DrilldownParams(ddGroupStr(displayString), menuDescription, displayString, drilldownIds, false);
                    ddp.setMappedValues(mappedValues);
                } else if (value instanceof String) {
                    final String displayString = (String) value;
                    resolveMappedValuesFromIds(drilldownIds, mappedValues, flowEntry, flowVersion, reportType, optionsManager);
                    ddp = new DrilldownParams(ddGroupStr(displayString), menuDescription, displayString, drilldownIds, false);
                    ddp.setMappedValues(mappedValues);
                }
            } else if (hasSubnetRelationship(infoElementId, flowEntry)) {
                // Example: in a bidirectional address report with source address and mask present,
                // ids [src addr, src mask] become [combined addr, combined mask], with values read
                // from the record's source fields.
                final InfoElementId subnetId = IP_SUBNET_RELATIONSHIPS.get(infoElementId);
                final String displayString = getIpv4SubnetCidr(infoElementId, flowEntry);
                drilldownIds = new ArrayList<>(Arrays.asList(infoElementId, subnetId));
                resolveBidirectionalInfoElementForSingleDd(reportType, drilldownIds, mappedValues, flowEntry, flowVersion);

                // The data-record values are only added when the selected id is itself a combined
                // id; otherwise the mapped values come only from the bidirectional step.
                for (final InfoElementId ddId : drilldownIds) {
                    if (COMBINED_RELATIONSHIPS.contains(infoElementId)) {
                        putIfNotNull(readValueDataRecord(flowEntry, flowVersion, ddId), ddId, mappedValues);
                    }
                }
                ddp = new DrilldownParams(ddGroupStr(displayString), menuDescription, displayString, drilldownIds, false);
                ddp.setMappedValues(mappedValues);
            } else if (shouldReportBidirectionalIdForSingleDd(reportType, infoElementId)) {
                // Resolve bidirectional report ids (if necessary) (ex. src_addr -> addr_combined).
                final String displayString = getDisplayStringFromFlow(infoElementId, flowEntry, optionsManager);
                drilldownIds = new ArrayList<>(Arrays.asList(infoElementId));
                resolveBidirectionalInfoElementForSingleDd(reportType, drilldownIds, mappedValues, flowEntry, flowVersion);
                ddp = new DrilldownParams(ddGroupStr(displayString), menuDescription, displayString, drilldownIds, false);
                ddp.setMappedValues(mappedValues);
            } else if (shouldHandleManualAddFlexSearchStrings(infoElementId)) {
                // Here the id list stays empty and the filter comes only from the manual flex
                // search string; no mapped values are set.
                final String displayString = getDisplayStringFromFlow(infoElementId, flowEntry, optionsManager);
                drilldownIds = new ArrayList<>();
                ddp = new DrilldownParams(ddGroupStr(displayString), menuDescription, displayString, drilldownIds, false);
                final String manualAddFlexSearchString = buildAllManualAddFlexSearchString(flowEntry, Arrays.asList(infoElementId), reportType);
                ddp.setManualAddFlexSearchString(manualAddFlexSearchString);
            }
        } else {
            // The device comes from the record's exporter id when there is one; if that read
            // fails, or there is no exporter id, the flow's own device serial is used.
            DeviceSerial serial = null;
            if (flowEntry.getDataRecord().hasInfoElementId(SnmpInfoElements.EXPORTER_ID.getId())) {
                try {
                    serial = new ExporterId(flowEntry.getDataRecord().readFieldValue(SnmpInfoElements.EXPORTER_ID))
                        .toDeviceSerial();
                } catch (final InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                    LOGGER.error("unable to read exporterId", e);
                    serial = flowEntry.getDeviceSerial();
                }
            } else {
                serial = flowEntry.getDeviceSerial();
            }

            final DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);

            // Name order: the configured system or host name (chosen by useDeviceNames), then the
            // historical system name, then the serial string.
            String displayName = serial.getSerialString();
            if (deviceInfo != null) {
                displayName = useDeviceNames ?
                    deviceInfo.getSystemName() :
                    deviceInfo.getHostName();
            } else {
                final String systemName = historicalDeviceInfoService.getHistoricalDeviceSystemName(serial);
                displayName = systemName != null ? systemName : serial.getSerialString();
            }
            final List<InfoElementId> empty = new ArrayList<>();
            // No ids are filtered; the drill down only switches the report to the chosen device
            // serial.
            ddp = new DrilldownParams(ddGroupStr(displayName), menuDescription, displayName, empty, false);
            ddp.setNewSerial(serial);
        }
        return ddp;
    }

    /**
     * Rewrites drilldownIds in place and fills mappedValues: first the bidirectional swap, then
     * per-id swaps for application, interface and combined ids, and removal of ids whose string
     * value is empty.
     */
    private void resolveMappedValuesFromIds(
        final List<InfoElementId> drilldownIds,
        final Map<InfoElementId, Object> mappedValues,
        final NetFlowEntry flowEntry,
        final FlowVersion flowVersion,
        final ReportTypeDto reportType,
        final FlexFlowOptionsManager optionsManager
    ) {
        final boolean isCombinedAppReport = isCurrentApplicationReport(reportType);
        final List<InfoElementId> idsToAdd = new ArrayList<>();
        final List<InfoElementId> idsToRemove = new ArrayList<>();

        // Runs first, so the loop below sees the bidirectional ids and not the original source or
        // destination ids.
        resolveBidirectionalInfoElements(drilldownIds, mappedValues, reportType, flowEntry, flowVersion);

        // Changes are gathered in idsToAdd and idsToRemove and only applied after the loop, since
        // the list is being iterated.
        for (final InfoElementId infoElementId : drilldownIds) {
            if (SnmpInfoElements.APPLICATION_ID.getId().equals(infoElementId)) {
                final Object valueAt = getFFObjectValueAt(flowEntry, infoElementId, optionsManager);
                if (valueAt != null) {
                    if (valueAt instanceof FFApplicationTagNbarApplication) {
                        final FFApplicationTagNbarApplication tag = (FFApplicationTagNbarApplication) valueAt;
                        final String applicationString = tag.getObjectValue();
                        final boolean hasAppString = applicationString != null && !applicationString.isEmpty();
                        if (hasAppString) {
                            boolean resolvedToString = false;
                            // A resolved NBAR name is mapped to the NBAR application id and
                            // cached; an unresolved one is replaced by the cached name when there
                            // is one, and otherwise the application id stays.
                            if (!FlexFlowDrillDownUtils.isUnresolvedApplicationName(applicationString)) {
                                // if the application is valid, then we can add it
                                // as a filter.
                                final InfoElementId key = SnmpInfoElements.LIVEACTION_APPLICATION_NBAR.getId();
                                mappedValues.put(key, applicationString);
                                idsToAdd.add(key);
                                idsToRemove.add(infoElementId);

                                cachedApplicationString(applicationString);
                                resolvedToString = true;
                            } else if (getCachedApplicationString() != null) {
                                // Unresolved NBAR name: fall back to the cached application string
                                final InfoElementId key = SnmpInfoElements.LIVEACTION_APPLICATION_NBAR.getId();
                                mappedValues.put(key, getCachedApplicationString());
                                idsToAdd.add(key);
                                idsToRemove.add(infoElementId);
                                resolvedToString = true; // we have our cached application
                            }

                            // In application reports, a resolved application makes protocol,
                            // destination address and destination port redundant, so they are
                            // dropped from the filter.
                            if (isCombinedAppReport && resolvedToString) {
                                idsToRemove.addAll(Arrays.asList(
                                    SnmpInfoElements.PROTOCOL.getId(),
                                    SnmpInfoElements.IPV4_DST_ADDR.getId(),
                                    SnmpInfoElements.L4_DST_PORT.getId()
                                ));
                            }
                        }
                    }
                }
            } else if (SnmpInfoElements.APPLICATION_NAME.getId().equals(infoElementId)) {
                // The id is both removed and added, so removeAll and addAll move it to the end of
                // the list while its value is now mapped.
                final Object valueAt = getFFObjectValueAt(flowEntry, infoElementId, optionsManager);
                if (valueAt != null) {
                    if (valueAt instanceof FFDefaultStringValue) {
                        final FFDefaultStringValue appName = (FFDefaultStringValue) valueAt;
                        final String applicationString = appName.getObjectValue();
                        final InfoElementId key = SnmpInfoElements.APPLICATION_NAME.getId();
                        mappedValues.put(key, applicationString);
                        idsToAdd.add(key);
                        idsToRemove.add(infoElementId);
                        cachedApplicationString(applicationString);
                    }
                }
            } else if (SnmpInfoElements.LIVEACTION_PORT_APPLICATION.getId().equals(infoElementId)) {
                final Object valueAt = getFFObjectValueAt(flowEntry, infoElementId, optionsManager);
                if (valueAt != null) {
                    if (valueAt instanceof FFCombinedApplication) {
                        final FFCombinedApplication combinedApp = (FFCombinedApplication) valueAt;
                        final String applicationString = combinedApp.getDerivedApplication().getName();
                        final boolean isCustomApp = combinedApp.isCustomApplication();
                        final boolean isNbarApp = combinedApp.isNbarApplication();
                        // Uses the non-short-circuit '|' operator, so all four type checks run;
                        // the result is the same as with '||'.
                        final boolean isNprobeOrPanOrDynamicOrSmartProbe = combinedApp.isNprobeApplication() | combinedApp.isPanApplication() | combinedApp.isDynamicCustomApplication() | combinedApp.isSmartProbeApplication();
                        final boolean isPortApp = combinedApp.isPortApplication();
                        boolean resolvedToString = false;

                        // Checks run in this order, so an application that is both custom and NBAR
                        // is mapped as custom.
                        if (isCustomApp) {
                            final InfoElementId key = SnmpInfoElements.LIVEACTION_APPLICATION_CUSTOM.getId();
                            mappedValues.put(key, applicationString);
                            idsToAdd.add(key);
                            idsToRemove.add(infoElementId);
                            resolvedToString = true;

                        } else if (isNbarApp) {
                            // An unresolved NBAR name becomes a drill down on the application id
                            // when the flow has one, with no mapped value, so the id is taken from
                            // the record.
                            if (!FlexFlowDrillDownUtils.isUnresolvedApplicationName(applicationString)) {
                                final InfoElementId key = SnmpInfoElements.LIVEACTION_APPLICATION_NBAR.getId();
                                mappedValues.put(key, applicationString);
                                idsToAdd.add(key);
                                idsToRemove.add(infoElementId);
                                resolvedToString = true;
                            } else {
                                // Unresolved NBAR name: drill down on the application ID instead,
                                // if the flow has one.
                                final InfoElementId versionApplicationId = SnmpInfoElements.getInfoElementId(flowVersion,
                                    SnmpInfoElements.APPLICATION_ID.getId());
                                if (flowEntry.getDataRecord().hasInfoElementId(versionApplicationId)) {
                                    idsToAdd.add(SnmpInfoElements.APPLICATION_ID.getId());
                                    idsToRemove.add(infoElementId);
                                    resolvedToString = true;
                                }
                            }
                        } else if (isNprobeOrPanOrDynamicOrSmartProbe) {
                            // These application sources are all filtered through the generic
                            // application name id.
                            mappedValues.put(SnmpInfoElements.APPLICATION_NAME.getId(), applicationString);
                            idsToAdd.add(SnmpInfoElements.APPLICATION_NAME.getId());
                            idsToRemove.add(infoElementId);
                            resolvedToString = true;
                        } else if (isPortApp) {
                            // A port application named "unknown" goes to the application name id;
                            // any other name goes to the IANA application id.
                            if ("unknown".equals(applicationString)) {
                                final InfoElementId key = SnmpInfoElements.APPLICATION_NAME.getId();
                                mappedValues.put(key, applicationString);
                                idsToAdd.add(key);
                                idsToRemove.add(infoElementId);
                                resolvedToString = true;
                            } else {
                                final InfoElementId key = SnmpInfoElements.LIVEACTION_APPLICATION_IANA.getId();
                                mappedValues.put(key, applicationString);
                                idsToAdd.add(key);
                                idsToRemove.add(infoElementId);
                                resolvedToString = true;
                            }
                        }

                        if (resolvedToString) {
                            // Unlike the application-id branch, this one also drops the combined
                            // layer-4 port id.
                            if (isCombinedAppReport) {
                                idsToRemove.addAll(Arrays.asList(
                                    SnmpInfoElements.PROTOCOL.getId(),
                                    SnmpInfoElements.IPV4_DST_ADDR.getId(),
                                    SnmpInfoElements.LIVEACTION_L4_PORT_COMBINED.getId(),
                                    SnmpInfoElements.L4_DST_PORT.getId()
                                ));
                            }
                            cachedApplicationString(applicationString);
                        }
                    }
                }
            } else if (IFINDEX_NAME_RELATIONSHIPS.containsKey(infoElementId)) {
                final Object valueAt = getFFObjectValueAt(flowEntry, infoElementId, optionsManager);
                if (valueAt != null) {
                    if (valueAt instanceof FFInterface) {
                        final String displayString = ((FFInterface) valueAt).getObjectValue();
                        final Integer ifindex = ((FFInterface) valueAt).getRawValue();

                        // Example: raw index 5 with display "5" did not resolve and stays an index
                        // filter; display "Gi0/1" replaces the index with the mapped name id.
                        if (!String.valueOf(ifindex.intValue()).equals(displayString)) {
                            // if we can't resolve the name so the string is just the number, we
                            // can't drilldown on it.
                            final InfoElementId mappedId = IFINDEX_NAME_RELATIONSHIPS.get(infoElementId);
                            mappedValues.put(mappedId, displayString);
                            idsToAdd.add(mappedId);
                            idsToRemove.add(infoElementId);
                        }
                    }
                }
            } else if (COMBINED_RELATIONSHIPS.contains(infoElementId)) {
                // Skips combined ids that this pass has already queued for adding, and reads the
                // rest from the data record.
                if (!idsToAdd.contains(infoElementId)) {
                    putIfNotNull(readValueDataRecord(flowEntry, flowVersion, infoElementId), infoElementId, mappedValues);
                }
            } else if (COUNTRY_IDS.contains(infoElementId) || SITE_IDS.contains(infoElementId)) {
                putIfNotNull(getFFObjectValueAt(flowEntry, infoElementId, optionsManager), infoElementId, mappedValues);
            } else if (SnmpInfoElements.LIVEACTION_WIRELESS_USERNAME.getId().equals(infoElementId)) {
                putIfNotNull(getFFObjectValueAt(flowEntry, infoElementId, optionsManager), infoElementId, mappedValues);
            } else if (!isValidObjectValue(infoElementId, flowEntry)) {
                // Reached only by ids with no special handling; ids whose string value is null or
                // empty are removed from the drill down.
                idsToRemove.add(infoElementId);
            }
        }

        // Removal runs before addition, so an id that is in both lists ends up once, at the end.
        drilldownIds.removeAll(idsToRemove);
        drilldownIds.addAll(idsToAdd);
    }

    /**
     * Sets the cache only while it is empty, so the first application name stays until
     * clearCachedApplicationString is called; a null argument leaves it empty.
     */
    public void cachedApplicationString(final String applicationString) {
        if (applicationStringInternal == null) {
            applicationStringInternal = applicationString;
        }
    }

    private String getCachedApplicationString() {
        return applicationStringInternal;
    }

    /**
     * Resets the cache so the next cachedApplicationString call stores a new name.
     */
    public void clearCachedApplicationString() {
        applicationStringInternal = null;
    }

    /**
     * A null report type is never an application report.
     */
    private static boolean isCurrentApplicationReport(final ReportTypeDto reportType) {
        return reportType != null && APPLICATION_REPORTS.contains(reportType);
    }

    private static boolean shouldHandleManualAddFlexSearchStrings(final InfoElementId infoElementId) {
        return FlexFlowDrillDownManualFlexSearchStringResolver.supportsInfoElementId(infoElementId);
    }

    /**
     * The resolver builds one flex search string from all ids it supports among those given.
     */
    private String buildAllManualAddFlexSearchString(
        final NetFlowEntry flow,
        final Collection<InfoElementId> ids,
        final ReportTypeDto reportType
    ) {
        final String flexSearchString =
            manualStringResolver.buildManualFlexSearchString(flow, ids, reportType);
        return flexSearchString;
    }

    /**
     * The id must be an address key in the subnet map, and the record must contain both the
     * address and its mask, checked with the ids as given and not per version.
     */
    private static boolean hasSubnetRelationship(final InfoElementId infoElementId, final NetFlowEntry flowEntry) {
        return IP_SUBNET_RELATIONSHIPS.keySet().contains(infoElementId) &&
            flowEntry.getDataRecord().hasInfoElementId(infoElementId) &&
            flowEntry.getDataRecord().hasInfoElementId(IP_SUBNET_RELATIONSHIPS.get(infoElementId));
    }

    private static String getIpv4SubnetCidr(final InfoElementId infoElementId, final NetFlowEntry flowEntry) {
        String s = "";
        if (hasSubnetRelationship(infoElementId, flowEntry)) {
            final boolean isCombined = SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED.getId().equals(infoElementId);
            if (isCombined) {
                try {
                    final Ipv4Address ipAddr = flowEntry.getDataRecord().readFieldValue(SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED);
                    final UnsignedByte mask = flowEntry.getDataRecord().readFieldValue(SnmpInfoElements.LIVEACTION_MASK_COMBINED);
                    // The unsigned mask byte is widened to a short so that it prints as a number
                    // from 0 to 255.
                    final short maskShort = mask.shortValue();
                    s = ipAddr.format() + (maskShort == 0 ? "" : "/" + maskShort);
                } catch (final InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                    LOGGER.error("Could not read an info element from dat arecord...", e);
                }

            } else {
                // Other addresses are read through the flow's source or destination accessors,
                // chosen by whether the id is the source address or the source mask.
                final boolean isSrc = SnmpInfoElements.IPV4_SRC_ADDR.getId().equals(infoElementId) ||
                    SnmpInfoElements.SRC_MASK.getId().equals(infoElementId);
                final Ipv4Address ip = (Ipv4Address) (isSrc
                    ? flowEntry.getSrcIPAddress().getObjectValue()
                    : flowEntry.getDstIPAddress().getObjectValue());
                final Short msk = (isSrc ? flowEntry.getSrcMask().getObjectValue() : flowEntry.getDstMask().getObjectValue());
                s = ip.format() + (msk == 0 ? "" : "/" + msk);
            }
        }
        return s;
    }


    /**
     * Text for menu titles, taken from whichever string extractor the constructor chose.
     */
    private String getDisplayStringFromFlow(
        final InfoElementId infoElementId,
        final NetFlowEntry flow,
        final FlexFlowOptionsManager optionsManager
    ) {
        return drillDownStringValueExtractor.extractString(infoElementId, flow, optionsManager);
    }

    /**
     * Typed value for an id of the flow; callers test its type and check for null.
     */
    private Object getFFObjectValueAt(
        final NetFlowEntry flowEntry,
        final InfoElementId infoElementId,
        final FlexFlowOptionsManager optionsManager
    ) {
        return drillDownValueExtractor.extractValue(flowEntry, infoElementId, optionsManager);
    }

    /**
     * An id counts as valid unless its value is a string type whose text is empty; a null value or
     * any other type is valid.
     */
    private boolean isValidObjectValue(final InfoElementId infoElementId, final NetFlowEntry flow) {
        boolean isValid = true;
        // No options manager is passed, so the extractor runs without one here.
        final Object valueAt = getFFObjectValueAt(flow, infoElementId, null);
        if (valueAt != null) {
            if (valueAt instanceof FFDefaultStringValue) {
                final String sValue = ((FFDefaultStringValue) valueAt).getObjectValue();
                if (sValue == null || sValue.isEmpty()) {
                    isValid = false;
                }
            } else if (valueAt instanceof FFNullDelimStringValue) {
                final String sValue = ((FFNullDelimStringValue) valueAt).getObjectValue();
                // A null-delimited value made only of quote characters, such as a string of two
                // double quotes, also counts as empty.
                if (sValue == null || sValue.isEmpty() || sValue.replaceAll("\"", "").isEmpty()) {
                    isValid = false;
                }
            }
        }
        return isValid;
    }

    /**
     * Reads the element's raw value from the record after mapping the id to the flow version's
     * element; it returns null, after logging, when the read fails or the field is missing.
     */
    private static Object readValueDataRecord(final NetFlowEntry flowEntry, final FlowVersion flowVersion, final InfoElementId infoElementId) {
        final InfoElement<?> ie = SnmpInfoElements.getInfoElement(
            flowVersion,
            SnmpInfoElements.getInfoElement(infoElementId));
        try {
            return flowEntry.getDataRecord().readFieldValue(ie);
        } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
            LOGGER.error("Could not extract: " + infoElementId + " from flow", e);
        }
        return null;
    }

    /**
     * Null values are skipped, and flex field wrappers are unwrapped to their object value so the
     * map holds plain values.
     */
    private static void putIfNotNull(final Object o, final InfoElementId infoElementId, final Map<InfoElementId, Object> map) {
        if (o != null) {
            final Object oToPut = o instanceof FlexFlowFieldValue
                ? ((FlexFlowFieldValue) o).getObjectValue()
                : o;
            map.put(infoElementId, oToPut);
        }
    }

    private static String ddGroupStr(final String drilldownOnThis) {
        return String.format("Drill Down on %s", drilldownOnThis);
    }

    private static Pair<InfoElementId, InfoElementId> makePair(final InfoElementId infoElementId, final InfoElementId infoElementId2) {
        return ImmutablePair.makePair(infoElementId, infoElementId2);
    }

    /**
     * Checks each IE to see if we need to present it as a bidirectional IE.
     * If so then put a mapped value for the specific bidirectional IE and add it to the
     * report ids.
     * Example: if we are opening up a bidirectional AS report, and we see "src_as",
     * this method would add a mapped value with the current "src_as".  It would also
     * add a "bidir_as_src" to the ids to drilldown on.
     */
    private static void resolveBidirectionalInfoElements(
        final List<InfoElementId> infoElements,
        final Map<InfoElementId, Object> mappedValues,
        final ReportTypeDto reportType,
        final NetFlowEntry flow,
        final FlowVersion flowVersion
    ) {
        // Changes are collected and applied after the loop because the list is being iterated.
        final List<InfoElementId> idsToRemove = new ArrayList<>();
        final List<InfoElementId> idsToAdd = new ArrayList<>();

        for (final InfoElementId infoElementId : infoElements) {
            if (shouldReportBidirectionalId(reportType, infoElementId)) {
                final InfoElementId bidirInfoElementId = getBidirInfoElementId(reportType, infoElementId, false);
                idsToAdd.add(bidirInfoElementId);
                idsToRemove.add(infoElementId);
                // The value is read from the original id in the record but stored under the
                // bidirectional id that replaces it.
                putIfNotNull(readValueDataRecord(flow, flowVersion, infoElementId), bidirInfoElementId, mappedValues);
            }
        }
        infoElements.removeAll(idsToRemove);
        infoElements.addAll(idsToAdd);
    }

    /**
     * Same as resolveBidirectionalInfoElements, except it only presents a single IE
     * (instead of a bidirectional pair of source/dest IEs).
     */
    private static void resolveBidirectionalInfoElementForSingleDd(
        final ReportTypeDto reportType,
        final List<InfoElementId> infoElements,
        final Map<InfoElementId, Object> mappedValues,
        final NetFlowEntry flow,
        final FlowVersion flowVersion
    ) {
        // Here each id maps to the second, single-id entry of its pair; masks map to the combined
        // mask id.
        final List<InfoElementId> idsToRemove = new ArrayList<>();
        final List<InfoElementId> idsToAdd = new ArrayList<>();

        for (final InfoElementId infoElementId : infoElements) {
            // Check if we are going to show combined identifier,
            // then present the filtered value
            if (shouldReportBidirectionalIdForSingleDd(reportType, infoElementId)) {
                final InfoElementId singleBidirId = getBidirInfoElementIdForSingleDd(reportType, infoElementId);
                idsToAdd.add(singleBidirId);
                // Ensure not to remove where the two are the same
                if (!infoElementId.equals(singleBidirId)) {
                    idsToRemove.add(infoElementId);
                }
                // For example, a source AS in a bidirectional AS report becomes the combined AS
                // id, with the source AS value from the record.
                putIfNotNull(readValueDataRecord(flow, flowVersion, infoElementId), singleBidirId, mappedValues);
            }
        }
        infoElements.removeAll(idsToRemove);
        infoElements.addAll(idsToAdd);
    }

    /**
     * Also true for any mask id in a bidirectional report, so masks move to the combined mask
     * along with their addresses.
     */
    private static boolean shouldReportBidirectionalIdForSingleDd(
        final ReportTypeDto reportType,
        final InfoElementId infoElementId
    ) {
        return shouldReportBidirectionalId(reportType, infoElementId) ||
            (reportType != null
                && BIDIRECTIONAL_REPORTS.contains(reportType)
                && IP_SUBNET_RELATIONSHIPS.values().contains(infoElementId));
    }

    /**
     * Needs a non-null bidirectional report type and an id that is a key of
     * BIDIRECTIONAL_RELATIONSHIPS.
     */
    private static boolean shouldReportBidirectionalId(
        final ReportTypeDto reportType,
        final InfoElementId infoElementId
    ) {
        return reportType != null && BIDIRECTIONAL_REPORTS.contains(reportType) &&
            BIDIRECTIONAL_RELATIONSHIPS.containsKey(infoElementId);
    }

    /**
     * A mask id has no pair in BIDIRECTIONAL_RELATIONSHIPS, so the lookup returns null and the
     * combined mask id is used instead; ids that do not qualify give null.
     */
    private static InfoElementId getBidirInfoElementIdForSingleDd(final ReportTypeDto reportType, final InfoElementId infoElementId) {
        if (shouldReportBidirectionalIdForSingleDd(reportType, infoElementId)) {
            final InfoElementId bidirInfoElementId = getBidirInfoElementId(reportType, infoElementId, true);
            if (bidirInfoElementId != null) {
                return bidirInfoElementId;
            } else {
                return SnmpInfoElements.LIVEACTION_MASK_COMBINED.getId();
            }
        } else {
            return null;
        }
    }

    private static InfoElementId getBidirInfoElementId(
        final ReportTypeDto reportType,
        final InfoElementId infoElementId,
        final boolean singleIdDd
    ) {
        if (shouldReportBidirectionalId(reportType, infoElementId)) {
            final Pair<InfoElementId, InfoElementId> pair = BIDIRECTIONAL_RELATIONSHIPS.get(infoElementId);
            // The first entry of the pair is used for a full bidirectional drill down and the
            // second for a single-id one.
            return !singleIdDd
                ? pair.getFirst() // bidirectional
                : pair.getSecond(); // single
        } else {
            return null;
        }
    }


    /**
     * Check if there are any that will resolve to a Manual Add String
     * (which means we will add to the flex search)
     */
    private static boolean hasAnyManualAddFlexSearchStrings(final Collection<InfoElementId> infoElementIds) {
        // Returns at the first supported id; an empty collection gives false.
        for (final InfoElementId id : infoElementIds) {
            if (shouldHandleManualAddFlexSearchStrings(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loops through the collection of {@link InfoElementId}s and returns a {@link List}
     * of all the identifiers converted to IPFIX identifiers
     *
     * @param infoElementIds The collection of info element IDs
     * @return A list all of the info element IDs that are identifiers for the given collection
     * converted to IPFIX identifiers.
     */
    private static List<InfoElementId> collectIdentifiers(final Collection<InfoElementId> infoElementIds) {
        final List<InfoElementId> ids = new ArrayList<>();
        for (final InfoElementId id : infoElementIds) {
            // Ids are converted to IPFIX before lookup, so drill downs always carry IPFIX ids,
            // whatever version the flow uses.
            final InfoElementId ipfixInfoElementId = SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, id);
            final InfoElement<?> infoElement = SnmpInfoElements.getInfoElementMap().get(ipfixInfoElementId);
            if (infoElement != null) {
                // Ids without a known element, or whose semantics are not IDENTIFIER, are left
                // out, so measures such as counters never become filters.
                if (InfoElementSemantics.IDENTIFIER.equals(infoElement.getSemantics())) {
                    if (!ids.contains(ipfixInfoElementId)) {
                        ids.add(ipfixInfoElementId);
                    }
                }
            }
        }
        return ids;
    }

    /**
     * List.remove drops only the first copy of each id, which is enough for the deduplicated lists
     * built above.
     */
    private static void removeNonFilterableInfoElements(final List<InfoElementId> infoElements) {
        // These are not actually flex searchable
        infoElements.remove(SnmpInfoElements.EXPORTER_ID.getId());
        infoElements.remove(SnmpInfoElements.LIVEACTION_TIMESERIES_INTERVALTIME.getId());
    }
}

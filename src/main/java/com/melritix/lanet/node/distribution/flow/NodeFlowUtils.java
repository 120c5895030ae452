/*
 * Prepares node-side flow queries in four ways: it trims per-exporter aggregation results to a top
 * N, injects resolvers and lookup services into key makers and filters, turns nested filter trees
 * into per-exporter interface validators, and builds a template filter from required info-element
 * ids. Injection walks arrays of FlexKeyMaker and trees of Filter, choosing setters by instanceof
 * and recursing into pairs, display filters, multiple filters and negations. One Map<ByteBuffer,
 * String> of names is handed to every key maker and filter of a call, so they all share it.
 * Interface validators are gathered per ExporterId and merged when two filters name the same
 * exporter.
 */
package com.melritix.lanet.node.distribution.flow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedFlowInterfaceFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedNetflowDisplayFilterSettingsEntry;
import com.melritix.lanet.node.services.activator.NodeLongTermFlowStoreActivator;
import com.melritix.lanet.node.services.manager.DynamicCustomApplicationManager;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.DerivedKeysExtractorsServiceSetter;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalDataComparator;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFilterPairs;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerPairImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerTransferImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMakerTransferImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.FieldValueOverrideConfig;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.CountryLookupServiceSetter;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressPairKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.PathResolutionFlexCountryAddressKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.PathResolutionFlexSiteAddressKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.PathResolutionFlexSiteAddressPairKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.SiteResolverServiceSetter;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.avc.FlexLiveActionServiceProviderKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.network.FlexBrokenOnPurposeForTestingKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.network.FlexDirectionInterfaceKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.network.FlexExporterInterfaceDirectionKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.network.FlexFilterMatchKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.network.MultiKeyFlexDirectionInterfaceKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.network.PathResolutionFlexBrokenOnPurposeForTestingKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.FlexPfrServiceProviderDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.FlexPfrv3DscpAppGroupKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.FlexPfrv3SitePairDscpAppGroupKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.FlexPfrv3SitePairKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.FlexPfrv3SitePairServiceProviderIngressKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.FlexPfrv3SitePairServiceProviderKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.FlexPfrv3SpIngressKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.FlexPfrv3SrcSiteKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.FlexServiceProviderKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.PathResolutionFlexPfrServiceProviderDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.PathResolutionFlexPfrv3DscpAppGroupSpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.PathResolutionFlexPfrv3IngressSpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.PathResolutionFlexPfrv3SitePairDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.PathResolutionFlexPfrv3SitePairKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.PathResolutionFlexPfrv3SitePairServiceProviderKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.PathResolutionFlexPfrv3SpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.PathResolutionFlexPfrv3SrcSiteDscpAppGroupKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.PathResolutionFlexPfrv3SrcSiteKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.PathResolutionFlexPfrv3SrcSiteSpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexApplicationDscpAuditKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexDscpAppGroupKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexDscpFilterMatchKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexMulticastTrafficKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexSiteAddressPairApplicationDscpAuditKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexSiteAddressPairDscpFilterMatchKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexWirelessClientApplicationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.PathResolutionFlexApplicationDscpAuditKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.PathResolutionFlexDscpFilterMatchKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.PathResolutionFlexSiteAddressPairDscpFilterMatchKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.PostLongTermFlexApplicationDscpAuditKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.PostLongTermFlexDscpFilterMatchKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.PostLongTermFlexMulticastTrafficKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.AbstractFlexSsrcApplicationPortAddressDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.AbstractPathResolutionFlexNineTupleStringKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.AbstractPathResolutionPathAnalysisKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.CombinedApplicationKeyExtractorServiceSetter;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApplicationGroupKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApplicationProjectionKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApplicationStringFlowDurationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApplicationStringKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApplicationStringWithGroupKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexDeviceInterfaceApplicationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexDeviceInterfaceDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexExporterSiteKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexIPsPortsApplicationStringKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSiteAddressPairApplicationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSitePairApplicationDscpServiceProviderKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSitePairApplicationServiceProviderKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSiteServiceProviderWanApplicationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSiteServiceProviderWanDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSiteToSiteOutboundApplicationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSiteToSiteOutboundDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSiteToSiteOutboundServiceProviderKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSiteToSiteOutboundVpnKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSsrcApplicationDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexApplicationStringKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexRawFlowApplicationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexSiteAddressEntityPairApplicationDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexSiteAddressEntityPairApplicationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexSsrcApplicationDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexSsrcApplicationPortAddressDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.SdAccessFirstPassKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.SsidKeyExtractorServiceSetter;
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationProjectionFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationStringFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.DisplayNetFlowFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.DisplayNetFlowMultipleFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.FastExporterIdInterfaceFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.FastInterfaceFilterMultiple;
import com.melritix.lanet.server.core.nfstore.query.filter.FastInterfaceFilterSingle;
import com.melritix.lanet.server.core.nfstore.query.filter.FastInterfaceFilterValidator;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.nfstore.query.filter.FlexFlowSpFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.MultipleFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.NotFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.SiteFilter;
import com.melritix.lanet.server.core.tech.flow.extractor.FlexDataRecordApplicationExtractors;
import com.melritix.lanet.server.core.tech.flow.filter.OptionsQueryScope;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredAndMustNotHaveFieldsFilter;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static helpers and no instance state; the one static field is the logger. Key makers
 * and filters passed in are changed in place through their setters, so callers see the injected
 * services on the same objects afterward.
 */
public class NodeFlowUtils {

    /**
     * Used only by limitReturnedData, which logs at debug level how far each report's data was
     * trimmed.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Takes a map of exporterId--> Map<FlexDataEntry, FlexIntervalData> and reduces it to top N returns the limited result
     */
    public static Map<ExporterId, Map<FlexDataEntry, FlexIntervalData>> limitReturnedData(int topReturnSize,
                                                                                          ReportTypeDto reportTypeDto,
                                                                                          Map<ExporterId, Map<FlexDataEntry, FlexIntervalData>> aggregatePeriodResult,
                                                                                          InfoElementId comparableId) {
        // Built fresh and returned, so the caller's outer map keeps its own entries; each exporter
        // appears in it exactly once, with either its original inner map or a new, smaller one.
        // Example: with topReturnSize 10, exporter A holding 4 entries keeps its own map of 4,
        // while exporter B holding 25 gets a new map of 10.
        Map<ExporterId, Map<FlexDataEntry, FlexIntervalData>> limitedAggregatePeriodResult = new HashMap<>();
        // Largest inner-map size seen across all exporters, measured before any trimming; it only
        // feeds the debug message after the loop. In the example above it ends at 25, not 10.
        long largestSize = 0;

        // Every exporter is visited, including ones whose inner map is empty; those have size 0
        // and so take the keep-as-is branch below.
        for (Map.Entry<ExporterId, Map<FlexDataEntry, FlexIntervalData>> aggregatePeriodResultEntry : aggregatePeriodResult.entrySet()) {
            // Read once and reused both for the running maximum and for the limit test.
            int exporterIdMapSize = aggregatePeriodResultEntry.getValue().size();
            if (largestSize < exporterIdMapSize)
                largestSize = exporterIdMapSize;

            // don't need to limit nfsensors with small amount of data
            if (exporterIdMapSize <= topReturnSize) {
                // The inner map is stored by reference, so changes later made through the result
                // to this exporter's map also show up in the input. A size equal to topReturnSize
                // counts as small: 10 entries with a limit of 10 are kept whole and never ranked.
                limitedAggregatePeriodResult.put(aggregatePeriodResultEntry.getKey(), aggregatePeriodResultEntry.getValue());
                // Skips the ranking step, so no debug message is written for exporters that were
                // not trimmed.
                continue;
            }

            // Passes a lambda, so Log4j2 builds the message with the report and the pre-trim size
            // only when debug logging is enabled.
            LOGGER.debug(() -> "limiting flow dashboard data for " + reportTypeDto + ", original size: "
                    + aggregatePeriodResultEntry.getValue().size());

            // Orders this exporter's entries by value with FlexIntervalDataComparator for the
            // given comparableId, asks CollectionUtils.toTopList for the top topReturnSize of
            // them, and rebuilds a map from those. Keys come from one map's entry set and are
            // unique, so Collectors.toMap never meets a duplicate key here; the new map does not
            // keep the ranking order.
            Map<FlexDataEntry, FlexIntervalData> limitedAggregatePeriodResultExporterIdMap = CollectionUtils.toTopList(
                    aggregatePeriodResultEntry.getValue().entrySet(),
                    topReturnSize,
                    Comparator.comparing(Map.Entry::getValue, FlexIntervalDataComparator.comparing(comparableId)))
                    .stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));


            // Puts the reduced map in place of the full one for this exporter; the input's own
            // inner map is left as it was.
            limitedAggregatePeriodResult.put(aggregatePeriodResultEntry.getKey(), limitedAggregatePeriodResultExporterIdMap);
        }

        final long finalLargestSize = largestSize;
        // Logged once per call, after every exporter is handled, so the value is the maximum over
        // all exporters rather than the last one seen.
        LOGGER.debug("flow dashboard data for {}, laregst exporterId size: {}", reportTypeDto, finalLargestSize);

        // The result has the same exporter keys as aggregatePeriodResult; only inner maps larger
        // than topReturnSize differ from the input.
        return limitedAggregatePeriodResult;
    }

    /**
     * Prepares key makers for a test run by handing every one of them the same services as
     * handleSpecialCaseFlexKeyMakers, with two differences: it creates its own empty name map
     * instead of taking one from the caller, and it passes null in the filter position. Unlike the
     * production method it also checks the key maker array itself for null before anything else.
     */
    public static void handleSpecialCaseFlexKeyMakersForTesting(FlexKeyMaker[] flexKeyMakers,
                                                                NFDataDirectionMatchType direction,
                                                                ResolvedNFDisplayFilter originalDisplayFilter,
                                                                CountryLookup countryLookup,
                                                                KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties,
                                                                PortAssignmentsManager portAssignmentsManager,
                                                                CustomApplicationResolver customApplicationResolver,
                                                                ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                                                                NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                                                                DynamicCustomApplicationManager dynamicCustomApplicationManager,
                                                                UserDefinedEntityProperties userDefinedEntityProperties,
                                                                DeviceToInterfaceInfoMap deviceToInterfaceInfoMap,
                                                                SiteResolver siteResolver,
                                                                WanService wanService,
                                                                ServerNodeDistributionService serverNodeDistributionService,
                                                                ApplicationProjectionFilter applicationProjectionFilter,
                                                                FieldValueOverrideConfig valueOverrideConfig,
                                                                OptionsQueryScope optionsQueryScope,
                                                                final CapacityService capacityService) {

        // Checked once up front; setServices repeats the options-scope and site-resolver checks
        // for each key maker but never looks at the array.
        ValidationUtils.checkNull(flexKeyMakers);
        ValidationUtils.checkNull(optionsQueryScope);
        ValidationUtils.checkNull(siteResolver);

        // One map is created per call and the same instance is passed to every key maker, so all
        // key makers of this run share one name map instead of each getting their own.
        Map<ByteBuffer, String> combinedNbarIdIntToNameMap = new HashMap<>();

        // Key makers are configured in array order; key makers nested inside pairs are reached
        // through recursion inside setServices.
        for (FlexKeyMaker flexKeyMaker : flexKeyMakers) {
            // The filter position receives null here, so the interface validator branches in
            // setServices have no caller filter to work from in this variant.
            setServices(flexKeyMaker, direction, originalDisplayFilter, countryLookup, appGroupProperties, portAssignmentsManager,
                    customApplicationResolver, viptelaDpiApplicationResolver, dynamicCustomApplicationResolver,
                    dynamicCustomApplicationManager, userDefinedEntityProperties, deviceToInterfaceInfoMap, siteResolver,
                    wanService, serverNodeDistributionService, combinedNbarIdIntToNameMap, applicationProjectionFilter, null, valueOverrideConfig,
                    optionsQueryScope, capacityService);
        }
    }

    /**
     * Injects the caller's services into every key maker of the array through setServices,
     * including the caller's own name map and the query filter that interface key makers turn into
     * per-exporter validators. It checks the options scope and site resolver for null but not the
     * array, and returns nothing; all effects land on the key makers themselves.
     */
    public static void handleSpecialCaseFlexKeyMakers(FlexKeyMaker[] flexKeyMakers,
                                                      NFDataDirectionMatchType direction,
                                                      ResolvedNFDisplayFilter originalDisplayFilter,
                                                      CountryLookup countryLookup,
                                                      KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties,
                                                      PortAssignmentsManager portAssignmentsManager,
                                                      CustomApplicationResolver customApplicationResolver,
                                                      ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                                                      NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                                                      DynamicCustomApplicationManager dynamicCustomApplicationManager,
                                                      UserDefinedEntityProperties userDefinedEntityProperties,
                                                      DeviceToInterfaceInfoMap deviceToInterfaceInfoMap,
                                                      SiteResolver siteResolver,
                                                      WanService wanService,
                                                      ServerNodeDistributionService serverNodeDistributionService,
                                                      Map<ByteBuffer, String> combinedNbarIdIntToNameMap,
                                                      ApplicationProjectionFilter applicationProjectionFilter,
                                                      Filter filter,
                                                      FieldValueOverrideConfig valueOverrideConfig,
                                                      OptionsQueryScope optionsQueryScope,
                                                      final CapacityService capacityService) {

        // Runs before any key maker is touched; setServices repeats the same two checks for each
        // key maker and each nested pair half.
        ValidationUtils.checkNull(optionsQueryScope);
        ValidationUtils.checkNull(siteResolver);

        // Each element gets the same argument set; the filter is only read by the two interface
        // key-maker branches in setServices and passed on to pair halves.
        for (FlexKeyMaker flexKeyMaker : flexKeyMakers) {
            setServices(flexKeyMaker, direction, originalDisplayFilter, countryLookup, appGroupProperties, portAssignmentsManager,
                    customApplicationResolver, viptelaDpiApplicationResolver, dynamicCustomApplicationResolver,
                    dynamicCustomApplicationManager, userDefinedEntityProperties, deviceToInterfaceInfoMap, siteResolver,
                    wanService, serverNodeDistributionService, combinedNbarIdIntToNameMap, applicationProjectionFilter, filter, valueOverrideConfig,
                    optionsQueryScope, capacityService);
        }
    }

    /**
     * Injects into one key maker the services its concrete type needs. Two stages run in order:
     * first a set of independent interface checks, where a key maker implementing several setter
     * interfaces receives each of them, then one long else-if chain on concrete types where at
     * most one branch runs. A key maker matching no test is left unchanged, and pair key makers
     * recurse into both halves with the same arguments.
     */
    private static void setServices(FlexKeyMaker flexKeyMaker,
                                    NFDataDirectionMatchType direction,
                                    ResolvedNFDisplayFilter originalDisplayFilter,
                                    CountryLookup countryLookup,
                                    KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties,
                                    PortAssignmentsManager portAssignmentsManager,
                                    CustomApplicationResolver customApplicationResolver,
                                    ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                                    NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                                    DynamicCustomApplicationManager dynamicCustomApplicationManager,
                                    UserDefinedEntityProperties userDefinedEntityProperties,
                                    DeviceToInterfaceInfoMap deviceToInterfaceInfoMap,
                                    SiteResolver siteResolver,
                                    WanService wanService,
                                    ServerNodeDistributionService serverNodeDistributionService,
                                    Map<ByteBuffer, String> combinedNbarIdIntToNameMap,
                                    ApplicationProjectionFilter applicationProjectionFilter,
                                    Filter filter,
                                    FieldValueOverrideConfig valueOverrideConfig,
                                    OptionsQueryScope optionsQueryScope,
                                    final CapacityService capacityService) {

        // Repeated for every key maker and every recursive call on pair halves, so the checks also
        // cover key makers nested inside pairs.
        ValidationUtils.checkNull(optionsQueryScope);
        ValidationUtils.checkNull(siteResolver);

        // The ssid setter is the only place in this method that uses
        // serverNodeDistributionService, and it is paired with the options scope checked above.
        if (flexKeyMaker instanceof SsidKeyExtractorServiceSetter) {
            ((SsidKeyExtractorServiceSetter) flexKeyMaker).setServices(optionsQueryScope, serverNodeDistributionService);
        }

        // Gets the same application resolvers and shared name map that many concrete branches
        // below pass as well; a key maker matching both this interface and a later branch receives
        // the services once through each setter.
        if (flexKeyMaker instanceof CombinedApplicationKeyExtractorServiceSetter) {
            ((CombinedApplicationKeyExtractorServiceSetter) flexKeyMaker).setServices(customApplicationResolver,
                    viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, portAssignmentsManager,
                    combinedNbarIdIntToNameMap, applicationProjectionFilter);
        }

        // Independent of the chain below: a key maker implementing SiteResolverServiceSetter still
        // reaches its concrete branch afterward and may receive the site resolver again there.
        if (flexKeyMaker instanceof SiteResolverServiceSetter) {
            ((SiteResolverServiceSetter) flexKeyMaker).setServices(siteResolver);
        }

        // Country lookup is passed here on its own and again in the filter-match branches below,
        // where it is paired with the original display filter.
        if (flexKeyMaker instanceof CountryLookupServiceSetter) {
            ((CountryLookupServiceSetter) flexKeyMaker).setServices(countryLookup);
        }

        // Generic Extractor Services
        if (flexKeyMaker instanceof DerivedKeysExtractorsServiceSetter) {
            ((DerivedKeysExtractorsServiceSetter) flexKeyMaker).setServices(siteResolver, countryLookup, customApplicationResolver,
                    viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, portAssignmentsManager, combinedNbarIdIntToNameMap,
                    applicationProjectionFilter);
        }

        // From here on only the first matching branch runs. When one listed type is a subclass of
        // another listed type, the subclass must appear above its parent, or the parent's branch
        // catches it and its own setters are never called; new branches need to keep to this
        // order.
        if (flexKeyMaker instanceof FlexFilterMatchKeyMaker) {
            ((FlexFilterMatchKeyMaker) flexKeyMaker).setServices(originalDisplayFilter, countryLookup);
        } else if (flexKeyMaker instanceof FlexDscpFilterMatchKeyMaker) {
            ((FlexDscpFilterMatchKeyMaker) flexKeyMaker).setServices(originalDisplayFilter, countryLookup);
            ((FlexDscpFilterMatchKeyMaker) flexKeyMaker).setServices(userDefinedEntityProperties);
        } else if (flexKeyMaker instanceof PostLongTermFlexDscpFilterMatchKeyMaker) {
            ((PostLongTermFlexDscpFilterMatchKeyMaker) flexKeyMaker).setServices(userDefinedEntityProperties);
        } else if (flexKeyMaker instanceof FlexSiteAddressPairDscpFilterMatchKeyMaker) {
            ((FlexSiteAddressPairDscpFilterMatchKeyMaker) flexKeyMaker).setFilter(originalDisplayFilter, countryLookup);
            ((FlexSiteAddressPairDscpFilterMatchKeyMaker) flexKeyMaker).setServices(userDefinedEntityProperties, siteResolver);
        } else if (flexKeyMaker instanceof FlexSiteAddressPairApplicationDscpAuditKeyMaker) {
            ((FlexSiteAddressPairApplicationDscpAuditKeyMaker) flexKeyMaker).setServices(portAssignmentsManager, customApplicationResolver,
                    viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, combinedNbarIdIntToNameMap,
                    userDefinedEntityProperties, siteResolver);
        } else if (flexKeyMaker instanceof FlexSiteAddressPairApplicationKeyMaker) {
            ((FlexSiteAddressPairApplicationKeyMaker) flexKeyMaker).setServices(portAssignmentsManager, customApplicationResolver,
                    viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, combinedNbarIdIntToNameMap,
                    applicationProjectionFilter,
                    userDefinedEntityProperties, siteResolver);
        } else if (flexKeyMaker instanceof FlexSiteToSiteOutboundApplicationKeyMaker) {
            ((FlexSiteToSiteOutboundApplicationKeyMaker) flexKeyMaker).setServices(portAssignmentsManager, customApplicationResolver, viptelaDpiApplicationResolver,
                    dynamicCustomApplicationResolver, combinedNbarIdIntToNameMap, applicationProjectionFilter,
                    wanService, userDefinedEntityProperties, siteResolver, valueOverrideConfig);
        } else if (flexKeyMaker instanceof FlexSiteToSiteOutboundDscpKeyMaker) {
            ((FlexSiteToSiteOutboundDscpKeyMaker) flexKeyMaker).setServices(wanService, userDefinedEntityProperties, siteResolver,
                    valueOverrideConfig);
        } else if (flexKeyMaker instanceof FlexSiteToSiteOutboundVpnKeyMaker) {
            ((FlexSiteToSiteOutboundVpnKeyMaker) flexKeyMaker).setServices(wanService, userDefinedEntityProperties, siteResolver);
        } else if (flexKeyMaker instanceof FlexSiteToSiteOutboundServiceProviderKeyMaker) {
            ((FlexSiteToSiteOutboundServiceProviderKeyMaker) flexKeyMaker).setServices(wanService, deviceToInterfaceInfoMap,
                    userDefinedEntityProperties, siteResolver);
        } else if (flexKeyMaker instanceof FlexSiteServiceProviderWanApplicationKeyMaker) {
            ((FlexSiteServiceProviderWanApplicationKeyMaker) flexKeyMaker).setServices(portAssignmentsManager, customApplicationResolver,
                    viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, combinedNbarIdIntToNameMap, applicationProjectionFilter,
                    wanService, deviceToInterfaceInfoMap, userDefinedEntityProperties, valueOverrideConfig);
        } else if (flexKeyMaker instanceof FlexDeviceInterfaceApplicationKeyMaker) {
            ((FlexDeviceInterfaceApplicationKeyMaker) flexKeyMaker).setServices(portAssignmentsManager, customApplicationResolver,
                    viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, combinedNbarIdIntToNameMap, applicationProjectionFilter,
                    deviceToInterfaceInfoMap, valueOverrideConfig);
        } else if (flexKeyMaker instanceof FlexDeviceInterfaceDscpKeyMaker) {
            ((FlexDeviceInterfaceDscpKeyMaker) flexKeyMaker).setServices(deviceToInterfaceInfoMap, valueOverrideConfig);
        } else if (flexKeyMaker instanceof FlexSiteServiceProviderWanDscpKeyMaker) {
            ((FlexSiteServiceProviderWanDscpKeyMaker) flexKeyMaker).setServices(wanService, deviceToInterfaceInfoMap,
                    userDefinedEntityProperties, valueOverrideConfig);
        } else if (flexKeyMaker instanceof FlexSitePairApplicationDscpServiceProviderKeyMaker) {
            ((FlexSitePairApplicationDscpServiceProviderKeyMaker) flexKeyMaker).setServices(portAssignmentsManager, customApplicationResolver,
                    viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, combinedNbarIdIntToNameMap, applicationProjectionFilter,
                    userDefinedEntityProperties, deviceToInterfaceInfoMap, siteResolver);
        } else if (flexKeyMaker instanceof FlexSitePairApplicationServiceProviderKeyMaker) {
            ((FlexSitePairApplicationServiceProviderKeyMaker) flexKeyMaker).setServices(portAssignmentsManager, customApplicationResolver,
                    viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, combinedNbarIdIntToNameMap, applicationProjectionFilter,
                    userDefinedEntityProperties, deviceToInterfaceInfoMap, siteResolver);
        } else if (flexKeyMaker instanceof FlexDirectionInterfaceKeyMaker) {
            // Only INGRESS and EGRESS change the flag; any other direction value, null included,
            // leaves the key maker's inbound setting as it already was.
            if (NFDataDirectionMatchType.INGRESS.equals(direction)) {
                ((FlexDirectionInterfaceKeyMaker) flexKeyMaker).setIsInbound(true);
            }
            // Not chained as an else to the check above, but the two constants are distinct, so at
            // most one of the two calls happens.
            if (NFDataDirectionMatchType.EGRESS.equals(direction)) {
                ((FlexDirectionInterfaceKeyMaker) flexKeyMaker).setIsInbound(false);
            }
        } else if (flexKeyMaker instanceof MultiKeyFlexDirectionInterfaceKeyMaker) {
            // Collapses the query filter tree into one validator per exporter before handing it
            // over; getInterfaceFilters passes the filter to checkNull before reading it.
            final Map<ExporterId, FastInterfaceFilterValidator> fastInterfaceFilterValidatorMap = getInterfaceFilters(filter);
            ((MultiKeyFlexDirectionInterfaceKeyMaker) flexKeyMaker).setFastInterfaceFilterValidatorMap(fastInterfaceFilterValidatorMap);
            // Maps INGRESS to DataDirection.INBOUND and EGRESS to DataDirection.OUTBOUND; other
            // values skip both calls, so the key maker keeps whatever data direction it had. The
            // validator map above is set whatever the direction is.
            if (NFDataDirectionMatchType.INGRESS.equals(direction)) {
                ((MultiKeyFlexDirectionInterfaceKeyMaker) flexKeyMaker).setDataDirection(DataDirection.INBOUND);
            } else if (NFDataDirectionMatchType.EGRESS.equals(direction)) {
                ((MultiKeyFlexDirectionInterfaceKeyMaker) flexKeyMaker).setDataDirection(DataDirection.OUTBOUND);
            }

        } else if (flexKeyMaker instanceof FlexExporterInterfaceDirectionKeyMaker) {
            // Gets the same kind of per-exporter validator map as the multi-key branch but no
            // direction, since this branch never reads the direction argument.
            final Map<ExporterId, FastInterfaceFilterValidator> fastInterfaceFilterValidatorMap = getInterfaceFilters(filter);
            ((FlexExporterInterfaceDirectionKeyMaker) flexKeyMaker).setFastInterfaceFilterValidatorMap(fastInterfaceFilterValidatorMap);
        } else if (flexKeyMaker instanceof FlexApplicationStringKeyMaker) {
            ((FlexApplicationStringKeyMaker) flexKeyMaker).setServices(customApplicationResolver, viptelaDpiApplicationResolver,
                    dynamicCustomApplicationResolver, portAssignmentsManager, combinedNbarIdIntToNameMap, applicationProjectionFilter);
        } else if (flexKeyMaker instanceof SdAccessFirstPassKeyMaker) {
            ((SdAccessFirstPassKeyMaker) flexKeyMaker).setServices(customApplicationResolver, viptelaDpiApplicationResolver,
                    dynamicCustomApplicationResolver, portAssignmentsManager, combinedNbarIdIntToNameMap, applicationProjectionFilter);
        } else if (flexKeyMaker instanceof FlexWirelessClientApplicationKeyMaker) {
            ((FlexWirelessClientApplicationKeyMaker) flexKeyMaker).setServices(customApplicationResolver, viptelaDpiApplicationResolver,
                    dynamicCustomApplicationResolver, portAssignmentsManager, combinedNbarIdIntToNameMap, applicationProjectionFilter);
        } else if (flexKeyMaker instanceof FlexApplicationProjectionKeyMaker) {
            ((FlexApplicationProjectionKeyMaker) flexKeyMaker).setServices(customApplicationResolver, viptelaDpiApplicationResolver,
                    dynamicCustomApplicationResolver, portAssignmentsManager, combinedNbarIdIntToNameMap);
        } else if (flexKeyMaker instanceof FlexIPsPortsApplicationStringKeyMaker) {
            ((FlexIPsPortsApplicationStringKeyMaker) flexKeyMaker).setServices(customApplicationResolver, viptelaDpiApplicationResolver,
                    dynamicCustomApplicationResolver, portAssignmentsManager, combinedNbarIdIntToNameMap);
        } else if (flexKeyMaker instanceof FlexExporterSiteKeyMaker) {
            ((FlexExporterSiteKeyMaker) flexKeyMaker).setServices(wanService);
        } else if (flexKeyMaker instanceof FlexKeyMakerTransferImpl) {
            ((FlexKeyMakerTransferImpl) flexKeyMaker).setServices(customApplicationResolver, viptelaDpiApplicationResolver,
                    dynamicCustomApplicationResolver, portAssignmentsManager, combinedNbarIdIntToNameMap);
        } else if (flexKeyMaker instanceof FlexApplicationStringFlowDurationKeyMaker) {
            ((FlexApplicationStringFlowDurationKeyMaker) flexKeyMaker).setServices(customApplicationResolver, viptelaDpiApplicationResolver,
                    dynamicCustomApplicationResolver, portAssignmentsManager, combinedNbarIdIntToNameMap);
        } else if (flexKeyMaker instanceof FlexApplicationGroupKeyMaker) {
            ((FlexApplicationGroupKeyMaker) flexKeyMaker).setServices(appGroupProperties, portAssignmentsManager, customApplicationResolver,
                    viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, combinedNbarIdIntToNameMap);
        } else if (flexKeyMaker instanceof FlexApplicationStringWithGroupKeyMaker) {
            ((FlexApplicationStringWithGroupKeyMaker) flexKeyMaker).setServices(appGroupProperties, portAssignmentsManager,
                    customApplicationResolver, viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, combinedNbarIdIntToNameMap);
        } else if (flexKeyMaker instanceof FlexApplicationDscpAuditKeyMaker) {
            ((FlexApplicationDscpAuditKeyMaker) flexKeyMaker).setServices(portAssignmentsManager, customApplicationResolver,
                    viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, combinedNbarIdIntToNameMap, userDefinedEntityProperties);
        } else if (flexKeyMaker instanceof PostLongTermFlexApplicationDscpAuditKeyMaker) {
            ((PostLongTermFlexApplicationDscpAuditKeyMaker) flexKeyMaker).setServices(userDefinedEntityProperties);
        } else if (flexKeyMaker instanceof FlexSsrcApplicationDscpKeyMaker) {
            ((FlexSsrcApplicationDscpKeyMaker) flexKeyMaker).setServices(customApplicationResolver, viptelaDpiApplicationResolver,
                    dynamicCustomApplicationResolver, portAssignmentsManager, combinedNbarIdIntToNameMap);
        } else if (flexKeyMaker instanceof AbstractFlexSsrcApplicationPortAddressDscpKeyMaker) {
            ((AbstractFlexSsrcApplicationPortAddressDscpKeyMaker) flexKeyMaker).setServices(customApplicationResolver,
                    viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, portAssignmentsManager, combinedNbarIdIntToNameMap);
        } else if (flexKeyMaker instanceof FlexSiteAddressPairKeyMaker) {
            ((FlexSiteAddressPairKeyMaker) flexKeyMaker).setServices(userDefinedEntityProperties, siteResolver);
        } else if (flexKeyMaker instanceof FlexKeyMakerPairImpl) {
            // A pair key maker wraps two key makers that each need their own services, so the pair
            // itself gets no setter here.
            final FlexKeyMakerPairImpl type = (FlexKeyMakerPairImpl) flexKeyMaker;
            // Recurses with every argument unchanged, so the first half sees the same name map,
            // filter and direction as the pair; pairs nested inside pairs unwind the same way to
            // any depth.
            setServices(type.getKeyMakerOne(), direction, originalDisplayFilter, countryLookup, appGroupProperties,
                    portAssignmentsManager, customApplicationResolver, viptelaDpiApplicationResolver, dynamicCustomApplicationResolver,
                    dynamicCustomApplicationManager, userDefinedEntityProperties, deviceToInterfaceInfoMap, siteResolver,
                    wanService, serverNodeDistributionService, combinedNbarIdIntToNameMap, applicationProjectionFilter, filter, valueOverrideConfig,
                    optionsQueryScope, capacityService);
            // Runs after the first half and uses the same shared name map instance, so both halves
            // work against one map.
            setServices(type.getKeyMakerTwo(), direction, originalDisplayFilter, countryLookup, appGroupProperties,
                    portAssignmentsManager, customApplicationResolver, viptelaDpiApplicationResolver, dynamicCustomApplicationResolver,
                    dynamicCustomApplicationManager, userDefinedEntityProperties, deviceToInterfaceInfoMap, siteResolver,
                    wanService, serverNodeDistributionService, combinedNbarIdIntToNameMap, applicationProjectionFilter, filter, valueOverrideConfig,
                    optionsQueryScope, capacityService);
        } else if (flexKeyMaker instanceof FlexPfrServiceProviderDscpKeyMaker) {
            ((FlexPfrServiceProviderDscpKeyMaker) flexKeyMaker).setMatchDirection(direction);
        } else if (flexKeyMaker instanceof FlexPfrv3SrcSiteKeyMaker) {
            ((FlexPfrv3SrcSiteKeyMaker) flexKeyMaker).setServices(userDefinedEntityProperties, deviceToInterfaceInfoMap, capacityService);
            ((FlexPfrv3SrcSiteKeyMaker) flexKeyMaker).setDataDirection(direction);
        } else if (flexKeyMaker instanceof FlexPfrv3SitePairKeyMaker) {
            ((FlexPfrv3SitePairKeyMaker) flexKeyMaker).setServices(siteResolver);
        } else if (flexKeyMaker instanceof FlexPfrv3SitePairServiceProviderIngressKeyMaker) {
            ((FlexPfrv3SitePairServiceProviderIngressKeyMaker) flexKeyMaker).setServices(userDefinedEntityProperties, deviceToInterfaceInfoMap, siteResolver, capacityService);
        } else if (flexKeyMaker instanceof FlexPfrv3SpIngressKeyMaker) {
            ((FlexPfrv3SpIngressKeyMaker) flexKeyMaker).setServices(userDefinedEntityProperties, deviceToInterfaceInfoMap, capacityService);
        } else if (flexKeyMaker instanceof FlexServiceProviderKeyMaker) {
            ((FlexServiceProviderKeyMaker) flexKeyMaker).setServices(userDefinedEntityProperties, deviceToInterfaceInfoMap, capacityService);
            ((FlexServiceProviderKeyMaker) flexKeyMaker).setDataDirection(direction);
        } else if (flexKeyMaker instanceof FlexDscpAppGroupKeyMaker) {
            ((FlexDscpAppGroupKeyMaker) flexKeyMaker).setServices(appGroupProperties);
        } else if (flexKeyMaker instanceof FlexPfrv3DscpAppGroupKeyMaker) {
            ((FlexPfrv3DscpAppGroupKeyMaker) flexKeyMaker).setServices(appGroupProperties);
        } else if (flexKeyMaker instanceof FlexBrokenOnPurposeForTestingKeyMaker) {
            ((FlexBrokenOnPurposeForTestingKeyMaker) flexKeyMaker).setServicesThrowsNullPointer(userDefinedEntityProperties);
        } else if (flexKeyMaker instanceof FlexPfrv3SitePairServiceProviderKeyMaker) {
            ((FlexPfrv3SitePairServiceProviderKeyMaker) flexKeyMaker).setServices(userDefinedEntityProperties, deviceToInterfaceInfoMap,
                    siteResolver, capacityService);
            ((FlexPfrv3SitePairServiceProviderKeyMaker) flexKeyMaker).setDataDirection(direction);
        } else if (flexKeyMaker instanceof FlexPfrv3SitePairDscpAppGroupKeyMaker) {
            ((FlexPfrv3SitePairDscpAppGroupKeyMaker) flexKeyMaker).setServices(siteResolver, appGroupProperties);
        } else if (flexKeyMaker instanceof FlexLiveActionServiceProviderKeyMaker) {
            ((FlexLiveActionServiceProviderKeyMaker) flexKeyMaker).setServices(userDefinedEntityProperties, deviceToInterfaceInfoMap);
        } else if (flexKeyMaker instanceof FlexMulticastTrafficKeyMaker) {
            ((FlexMulticastTrafficKeyMaker) flexKeyMaker).setServices(userDefinedEntityProperties);
        } else if (flexKeyMaker instanceof PostLongTermFlexMulticastTrafficKeyMaker) {
            ((PostLongTermFlexMulticastTrafficKeyMaker) flexKeyMaker).setServices(userDefinedEntityProperties);
        } else if (flexKeyMaker instanceof PathResolutionFlexRawFlowApplicationKeyMaker) {
            ((PathResolutionFlexRawFlowApplicationKeyMaker) flexKeyMaker).setServices(portAssignmentsManager, customApplicationResolver,
                    viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, combinedNbarIdIntToNameMap, applicationProjectionFilter,
                            userDefinedEntityProperties, siteResolver);
        } else if (flexKeyMaker instanceof AbstractPathResolutionFlexNineTupleStringKeyMaker) {
            ((AbstractPathResolutionFlexNineTupleStringKeyMaker) flexKeyMaker).setServices(portAssignmentsManager, customApplicationResolver,
                    viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, combinedNbarIdIntToNameMap,
                    userDefinedEntityProperties, siteResolver);
        } else if (flexKeyMaker instanceof AbstractPathResolutionPathAnalysisKeyMaker) {
            ((AbstractPathResolutionPathAnalysisKeyMaker) flexKeyMaker).setServices(portAssignmentsManager, customApplicationResolver,
                    viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, combinedNbarIdIntToNameMap, applicationProjectionFilter,
                    userDefinedEntityProperties, siteResolver);
        } else if (flexKeyMaker instanceof PathResolutionFlexSiteAddressEntityPairApplicationKeyMaker) {
            ((PathResolutionFlexSiteAddressEntityPairApplicationKeyMaker) flexKeyMaker).setServices(portAssignmentsManager, customApplicationResolver,
                    viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, combinedNbarIdIntToNameMap, applicationProjectionFilter,
                            userDefinedEntityProperties, siteResolver);
        } else if (flexKeyMaker instanceof PathResolutionFlexSiteAddressEntityPairApplicationDscpKeyMaker) {
            ((PathResolutionFlexSiteAddressEntityPairApplicationDscpKeyMaker) flexKeyMaker).setServices(portAssignmentsManager, customApplicationResolver,
                    viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, combinedNbarIdIntToNameMap, applicationProjectionFilter,
                            userDefinedEntityProperties, siteResolver);
        } else if (flexKeyMaker instanceof PathResolutionFlexSiteAddressPairDscpFilterMatchKeyMaker) {
            ((PathResolutionFlexSiteAddressPairDscpFilterMatchKeyMaker) flexKeyMaker).setServices(userDefinedEntityProperties, siteResolver);
            ((PathResolutionFlexSiteAddressPairDscpFilterMatchKeyMaker) flexKeyMaker).setFilter(originalDisplayFilter, countryLookup);
        } else if (flexKeyMaker instanceof PathResolutionFlexApplicationStringKeyMaker) {
            ((PathResolutionFlexApplicationStringKeyMaker) flexKeyMaker).setServices(customApplicationResolver, viptelaDpiApplicationResolver,
                    dynamicCustomApplicationManager, portAssignmentsManager, combinedNbarIdIntToNameMap);
        } else if (flexKeyMaker instanceof PathResolutionFlexKeyMakerTransferImpl) {
            ((PathResolutionFlexKeyMakerTransferImpl) flexKeyMaker).setServices(customApplicationResolver, viptelaDpiApplicationResolver,
                    dynamicCustomApplicationResolver, portAssignmentsManager, combinedNbarIdIntToNameMap);
        } else if (flexKeyMaker instanceof PathResolutionFlexSsrcApplicationPortAddressDscpKeyMaker) {
            ((PathResolutionFlexSsrcApplicationPortAddressDscpKeyMaker) flexKeyMaker).setServices(customApplicationResolver,
                    viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, portAssignmentsManager, combinedNbarIdIntToNameMap);
        } else if (flexKeyMaker instanceof PathResolutionFlexSsrcApplicationDscpKeyMaker) {
            ((PathResolutionFlexSsrcApplicationDscpKeyMaker) flexKeyMaker).setServices(customApplicationResolver, viptelaDpiApplicationResolver,
                    dynamicCustomApplicationResolver, portAssignmentsManager, combinedNbarIdIntToNameMap);
        } else if (flexKeyMaker instanceof PathResolutionFlexApplicationDscpAuditKeyMaker) {
            ((PathResolutionFlexApplicationDscpAuditKeyMaker) flexKeyMaker).setServices(portAssignmentsManager, customApplicationResolver,
                    viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, combinedNbarIdIntToNameMap);
        } else if (flexKeyMaker instanceof PathResolutionFlexDscpFilterMatchKeyMaker) {
            ((PathResolutionFlexDscpFilterMatchKeyMaker) flexKeyMaker).setFilter(originalDisplayFilter, countryLookup);
        } else if (flexKeyMaker instanceof PathResolutionFlexCountryAddressKeyMaker) {
            ((PathResolutionFlexCountryAddressKeyMaker) flexKeyMaker).setServices(countryLookup);
        } else if (flexKeyMaker instanceof PathResolutionFlexSiteAddressKeyMaker) {
            ((PathResolutionFlexSiteAddressKeyMaker) flexKeyMaker).setServices(siteResolver);
        } else if (flexKeyMaker instanceof PathResolutionFlexSiteAddressPairKeyMaker) {
            ((PathResolutionFlexSiteAddressPairKeyMaker) flexKeyMaker).setServices(userDefinedEntityProperties, siteResolver);
        } else if (flexKeyMaker instanceof PathResolutionFlexPfrServiceProviderDscpKeyMaker) {
            ((PathResolutionFlexPfrServiceProviderDscpKeyMaker) flexKeyMaker).setMatchDirection(direction);
        } else if (flexKeyMaker instanceof PathResolutionFlexPfrv3SrcSiteKeyMaker) {
            ((PathResolutionFlexPfrv3SrcSiteKeyMaker) flexKeyMaker).setServices(userDefinedEntityProperties, deviceToInterfaceInfoMap, capacityService);
        } else if (flexKeyMaker instanceof PathResolutionFlexPfrv3SitePairKeyMaker) {
            ((PathResolutionFlexPfrv3SitePairKeyMaker) flexKeyMaker).setServices(siteResolver);
        } else if (flexKeyMaker instanceof PathResolutionFlexPfrv3SrcSiteSpKeyMaker) {
            ((PathResolutionFlexPfrv3SrcSiteSpKeyMaker) flexKeyMaker).setServices(userDefinedEntityProperties, deviceToInterfaceInfoMap, capacityService);
        } else if (flexKeyMaker instanceof PathResolutionFlexPfrv3SpKeyMaker) {
            ((PathResolutionFlexPfrv3SpKeyMaker) flexKeyMaker).setServices(userDefinedEntityProperties, deviceToInterfaceInfoMap, capacityService);
        } else if (flexKeyMaker instanceof PathResolutionFlexPfrv3IngressSpKeyMaker) {
            ((PathResolutionFlexPfrv3IngressSpKeyMaker) flexKeyMaker).setServices(userDefinedEntityProperties, deviceToInterfaceInfoMap, capacityService);
        } else if (flexKeyMaker instanceof PathResolutionFlexBrokenOnPurposeForTestingKeyMaker) {
            ((PathResolutionFlexBrokenOnPurposeForTestingKeyMaker) flexKeyMaker).setServicesThrowsNullPointer(userDefinedEntityProperties);
        } else if (flexKeyMaker instanceof PathResolutionFlexPfrv3SitePairServiceProviderKeyMaker) {
            ((PathResolutionFlexPfrv3SitePairServiceProviderKeyMaker) flexKeyMaker).setServices(userDefinedEntityProperties, deviceToInterfaceInfoMap, siteResolver, capacityService);
        } else if (flexKeyMaker instanceof PathResolutionFlexPfrv3DscpAppGroupSpKeyMaker) {
            ((PathResolutionFlexPfrv3DscpAppGroupSpKeyMaker) flexKeyMaker).setServices(userDefinedEntityProperties, deviceToInterfaceInfoMap,
                    appGroupProperties, capacityService);
        } else if (flexKeyMaker instanceof PathResolutionFlexPfrv3SitePairDscpKeyMaker) {
            ((PathResolutionFlexPfrv3SitePairDscpKeyMaker) flexKeyMaker).setServices(siteResolver, appGroupProperties);
        } else if (flexKeyMaker instanceof PathResolutionFlexPfrv3SrcSiteDscpAppGroupKeyMaker) {
            ((PathResolutionFlexPfrv3SrcSiteDscpAppGroupKeyMaker) flexKeyMaker).setServices(userDefinedEntityProperties, deviceToInterfaceInfoMap,
                    appGroupProperties, capacityService);
        }
    }

    /**
     * Turns a filter tree into at most one FastInterfaceFilterValidator per exporter. Known filter
     * kinds are unwrapped recursively and their results merged, so two parts of the tree naming
     * the same exporter end up as one validator covering both sets of interface indexes. Filter
     * kinds not listed here, NotFilter among them, contribute nothing and produce an empty map.
     */
    private static Map<ExporterId, FastInterfaceFilterValidator> getInterfaceFilters(final Filter filter) {
        // Every recursive call on a nested filter also lands here, so the check is repeated for
        // each inner filter as well.
        ValidationUtils.checkNull(filter);

        // Used as the accumulator only by the MultipleFilter branch and returned empty by the
        // fallback branch; the other branches return their own maps.
        Map<ExporterId, FastInterfaceFilterValidator> interfaceFilters = new HashMap<>();

        // A FastExporterIdInterfaceFilter already carries a validator map, which is returned as
        // the filter supplies it rather than through the accumulator.
        if (filter instanceof FastExporterIdInterfaceFilter) {
            // simple case, this filter knows everything we need
            return ((FastExporterIdInterfaceFilter) filter).getFastInterfaceFilterValidatorMap();
        } else if (filter instanceof DisplayNetFlowFilter) {
            // The cast makes the compiler pick the DisplayNetFlowFilter overload; without it the
            // call would resolve back to this method and recurse without end.
            return getInterfaceFilters((DisplayNetFlowFilter) filter);
        } else if (filter instanceof DisplayNetFlowMultipleFilter) {
            // Same overload selection by cast, here for filters holding several resolved display
            // filters.
            return getInterfaceFilters((DisplayNetFlowMultipleFilter) filter);
        } else if (filter instanceof MultipleFilter) {
            // Children of a MultipleFilter are merged in list order; a child naming an exporter
            // already seen widens that exporter's validator instead of replacing it.
            List<Filter> filters = ((MultipleFilter) filter).getFilters();
            for (Filter innerFilter : filters) {
                // Goes through the general dispatcher so a child can be any supported filter kind,
                // including further multiple filters.
                final Map<ExporterId, FastInterfaceFilterValidator> innerInterfaceFilters = getInterfaceFilters(innerFilter);
                // The return value of mergeInterfaceFilters is not needed because it updates the
                // accumulator in place.
                mergeInterfaceFilters(interfaceFilters, innerInterfaceFilters);
            }
            // An empty child list, or children that name no interfaces, give an empty map.
            return interfaceFilters;
        } else {
            // Any other filter kind yields the empty accumulator; for a NotFilter the inner filter
            // is not examined.
            return interfaceFilters;
        }
    }

    /**
     * Collects validators from one resolved display filter: for every settings entry it first
     * merges whatever the entry's nested filters yield, then adds the entry's own interface filter
     * if one is set. Example: two entries selecting interfaces 3 and 7 on the same device become
     * one FastInterfaceFilterMultiple for that exporter with indexes {3, 7}.
     */
    private static Map<ExporterId, FastInterfaceFilterValidator> getInterfaceFilters(final DisplayNetFlowFilter displayFilter) {
        Map<ExporterId, FastInterfaceFilterValidator> interfaceFilters = new HashMap<>();

        final ResolvedNFDisplayFilter resolvedNFDisplayFilter = displayFilter.getDisplayFilter();
        // Entries are processed in the order the resolved display filter returns them; order
        // changes which validator is inserted first, not the final set of indexes per exporter.
        for (ResolvedNetflowDisplayFilterSettingsEntry innerFilters : resolvedNFDisplayFilter.getFilterEntries()) {
            List<Filter> actualFilters = innerFilters.getFilters();

            // A settings entry may have no nested filter list; null is skipped rather than treated
            // as an error.
            if (actualFilters != null) {
                for (Filter filter : actualFilters) {
                    // Goes back through the general dispatcher so nested display, multiple or
                    // fast-interface filters are all handled.
                    final Map<ExporterId, FastInterfaceFilterValidator> innerInterfaceFilters = getInterfaceFilters(filter);
                    mergeInterfaceFilters(interfaceFilters, innerInterfaceFilters);
                }
            }

            // The interface filter is separate from the nested filter list and is examined even
            // when that list was null.
            final ResolvedFlowInterfaceFilter interfaceFilter = innerFilters.getInterfaceFilter();
            if (interfaceFilter != null) {
                final DeviceSerial deviceSerial = interfaceFilter.getDeviceSerial();
                // Converts the device serial into the exporter key used by every validator map in
                // this class.
                final ExporterId exporterId = ExporterId.fromDeviceSerial(deviceSerial);
                final int interfaceIndex = interfaceFilter.getInterfaceIndex();
                // A single-interface validator is built with null as its first argument and only
                // the interface index.
                final FastInterfaceFilterValidator newValidator = new FastInterfaceFilterSingle(null, interfaceIndex);
                // Wrapped in a one-entry map so it goes through the same merge path as results
                // from nested filters and combines with an existing validator for that exporter.
                final Map<ExporterId, FastInterfaceFilterValidator> singleFilterMap = new HashMap<>();
                singleFilterMap.put(exporterId, newValidator);
                mergeInterfaceFilters(interfaceFilters, singleFilterMap);
            }
        }

        // Empty when no entry carries an interface filter and no nested filter yields one.
        return interfaceFilters;
    }

    /**
     * Same collection as the single display-filter overload, run over every resolved display
     * filter of a multiple display filter into one shared accumulator, so an exporter named in two
     * different display filters still ends up with one combined validator.
     */
    private static Map<ExporterId, FastInterfaceFilterValidator> getInterfaceFilters(final DisplayNetFlowMultipleFilter displayFilter) {
        Map<ExporterId, FastInterfaceFilterValidator> interfaceFilters = new HashMap<>();

        final List<ResolvedNFDisplayFilter> resolvedNFDisplayFilter = displayFilter.getResolvedNFDisplayFilter();
        // Outer loop over resolved display filters, inner loop over each one's settings entries;
        // all results merge into the same accumulator.
        for (ResolvedNFDisplayFilter innerFilters : resolvedNFDisplayFilter) {
            for (ResolvedNetflowDisplayFilterSettingsEntry secondInnerFilter : innerFilters.getFilterEntries()) {
            List<Filter> actualFilters = secondInnerFilter.getFilters();

            // Settings entries without a nested filter list are skipped, exactly as in the single
            // display-filter overload.
            if (actualFilters != null) {
                for (Filter filter : actualFilters) {
                    final Map<ExporterId, FastInterfaceFilterValidator> innerInterfaceFilters = getInterfaceFilters(filter);
                    mergeInterfaceFilters(interfaceFilters, innerInterfaceFilters);
                }
            }

                // The entry's own interface filter is added after its nested filters, even when
                // the nested list was null.
                final ResolvedFlowInterfaceFilter interfaceFilter = secondInnerFilter.getInterfaceFilter();
                if (interfaceFilter != null) {
                    final DeviceSerial deviceSerial = interfaceFilter.getDeviceSerial();
                    final ExporterId exporterId = ExporterId.fromDeviceSerial(deviceSerial);
                    final int interfaceIndex = interfaceFilter.getInterfaceIndex();
                    // Same null first argument and single index as the single display-filter
                    // overload, so both overloads produce validators of the same shape.
                    final FastInterfaceFilterValidator newValidator = new FastInterfaceFilterSingle(null, interfaceIndex);
                    final Map<ExporterId, FastInterfaceFilterValidator> singleFilterMap = new HashMap<>();
                    singleFilterMap.put(exporterId, newValidator);
                    // Merging here widens an existing validator for the exporter into a
                    // multiple-interface one instead of overwriting it.
                    mergeInterfaceFilters(interfaceFilters, singleFilterMap);
                }
            }

        }

        // Empty when none of the resolved display filters names an interface.
        return interfaceFilters;
    }

    /**
     * Merges newValidators into existingValidators in place and returns that same existing map. An
     * exporter only in the new map is inserted with its validator as is; an exporter in both is
     * replaced by a FastInterfaceFilterMultiple over the union of both index sets. Example:
     * existing {X: Single(5)} merged with {X: Single(9), Y: Single(2)} gives {X: Multiple{5, 9},
     * Y: Single(2)}.
     */
    private static Map<ExporterId, FastInterfaceFilterValidator> mergeInterfaceFilters(final Map<ExporterId, FastInterfaceFilterValidator> existingValidators, final Map<ExporterId, FastInterfaceFilterValidator> newValidators) {
        // Only the new map is iterated, so it is read but never changed.
        for (Map.Entry<ExporterId, FastInterfaceFilterValidator> entry : newValidators.entrySet()) {
            // putIfAbsent inserts and returns null when the exporter is new, so one call both adds
            // new exporters and detects clashes with existing ones.
            final FastInterfaceFilterValidator oldValidator = existingValidators.putIfAbsent(entry.getKey(), entry.getValue());
            // Reached only on a clash; a new exporter has already been inserted by putIfAbsent and
            // needs nothing more.
            if (oldValidator != null) {
                // both old and new have filters for same exporter id, so we have to merge
                final FastInterfaceFilterValidator newValidator = entry.getValue();
                // Because putIfAbsent did not insert, this reads the same validator that
                // oldValidator already holds.
                final FastInterfaceFilterValidator fastInterfaceFilterValidator = existingValidators.get(entry.getKey());
                // Copied into a new HashSet, so repeated indexes collapse (merging {5} with {5}
                // yields {5}) and the old validator's own index collection is not changed by the
                // addAll below.
                final Set<Integer> allInterfaceIndexes = new HashSet<>(fastInterfaceFilterValidator.getInterfaceIndexes());
                // Adds the incoming indexes; the merged set can only grow, never lose an index
                // already allowed for this exporter.
                allInterfaceIndexes.addAll(newValidator.getInterfaceIndexes());
                fastInterfaceFilterValidator.getNFDataDirection();
                // TODO do we care about direction?
                existingValidators.put(entry.getKey(), new FastInterfaceFilterMultiple(null, allInterfaceIndexes));
            }
        }
        // Callers in this class ignore the returned map and rely on the in-place update of
        // existingValidators.
        return existingValidators;
    }

    /**
     * Derives a template filter from what the key makers need and what each flow technology
     * requires or forbids, and reports whether any technology is UNKNOWN. For the long-term store
     * it returns a null filter paired with false. Otherwise each required-field group of each
     * technology becomes one group that also holds every id the key makers need, forbidden ids
     * that some technology requires are dropped, and an UNKNOWN technology replaces everything
     * with just the key makers' ids.
     */
    public static Pair<TemplateFilter, Boolean> getTemplateFilter(FlexKeyMaker[] flexKeyMakers, List<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions, FlowStore flowStoreToUse) {
        // All three inputs are checked before any work, even though the definitions are unused on
        // the long-term path.
        ValidationUtils.checkNull(flexKeyMakers);
        ValidationUtils.checkNull(flowTechnologyTypeDefinitions);
        ValidationUtils.checkNull(flowStoreToUse);

        // Union of getRequiredIds over all key makers; an id needed by several key makers counts
        // once.
        final Set<InfoElementId> requiredInfoElementIdsForKey = new HashSet<>();
        for (FlexKeyMaker flexKeyMaker : flexKeyMakers) {
            requiredInfoElementIdsForKey.addAll(flexKeyMaker.getRequiredIds());
        }

        // technology filter
        TemplateFilter templateFilter = null;
        // Decided from the store's instance name alone; when true, the technology definitions are
        // never read and the template filter stays null.
        boolean isUsingLongTermStore = NodeLongTermFlowStoreActivator.isLongTermStore(flowStoreToUse.getInstanceName());
        // Stays false on the long-term path, so the returned flag only carries information when a
        // filter was built.
        boolean containsUnknown = false;
        if (!isUsingLongTermStore) {
            // One entry per required-field group across all technologies, each already extended
            // with the key ids. Example: key ids {A} and a technology with groups {B} and {C} give
            // [{A, B}, {A, C}].
            final List<Collection<InfoElementId>> requiredInfoElementIdsCollection = new ArrayList<>();
            // Every id required by any group of any technology, used only to prune the forbidden
            // set after the loop.
            final Set<InfoElementId> requiredIdsSet = new HashSet<>();
            // Forbidden ids from all technologies, pooled before pruning.
            final Set<InfoElementId> mustNotHaveInfoElements = new HashSet<>();
            for (FlowTechnologyTypeDefinition flowTechnologyTypeDefinition : flowTechnologyTypeDefinitions) {
                // Accumulated with |= so one UNKNOWN anywhere in the list sets the flag whatever
                // its position.
                containsUnknown |= FlowTechnologyType.UNKNOWN.equals(flowTechnologyTypeDefinition.getTechnologyType());

                for (Collection<InfoElementId> requiredFields : flowTechnologyTypeDefinition.getRequiredFields()) {
                    // Feeds the pruning set; each group's ids are added here before being combined
                    // with the key ids.
                    requiredIdsSet.addAll(requiredFields);
                    // A new set per group, so adding the key ids never changes the technology
                    // definition's own collection.
                    Set<InfoElementId> requiredFieldsPlusKey = new HashSet<>(requiredFields);
                    requiredFieldsPlusKey.addAll(requiredInfoElementIdsForKey);
                    requiredInfoElementIdsCollection.add(requiredFieldsPlusKey);
                }

                // Pooled across technologies; a field forbidden by one technology may still be
                // required by another, which the step after the loop resolves.
                mustNotHaveInfoElements.addAll(flowTechnologyTypeDefinition.getMustNotHaveFields());
            }

            // A field that any technology requires cannot stay forbidden. Example: if one
            // technology forbids {D, C} and another requires C, the forbidden set becomes {D}.
            mustNotHaveInfoElements.removeAll(requiredIdsSet);

            // if we contain "Unknown", then we want to effectively remove the entire other set
            // and just filter for required fields or key
            if (containsUnknown) {
                // UNKNOWN discards all per-technology constraints: the groups and forbidden ids
                // collected above are thrown away.
                requiredInfoElementIdsCollection.clear();
                mustNotHaveInfoElements.clear();
                // The single remaining group is a copy of the key ids. With key ids {A} the filter
                // is then built from [{A}] and an empty forbidden set.
                requiredInfoElementIdsCollection.add(new HashSet<>(requiredInfoElementIdsForKey));
            }

            // With an empty definitions list the filter is built from no groups and no forbidden
            // ids, and the flag stays false.
            templateFilter = new RequiredAndMustNotHaveFieldsFilter(requiredInfoElementIdsCollection, mustNotHaveInfoElements);
        }
        // The pair's left side is null exactly when the long-term store was chosen.
        return new ImmutablePair<>(templateFilter, containsUnknown);
    }

    /**
     * Reports whether an ApplicationStringFilter appears anywhere in the filter tree, looking
     * through display filters, multiple filters and negations, and stops at the first match. A
     * null filter or any other kind returns false, since instanceof is false for null.
     */
    public static boolean requiresNbarMapping(Filter filter) {
        if (filter instanceof ApplicationStringFilter) {
            return true;
        } else if (filter instanceof DisplayNetFlowFilter) {
            // The cast picks the private DisplayNetFlowFilter overload; without it the call would
            // resolve to this method again and never end.
            return requiresNbarMapping((DisplayNetFlowFilter) filter);
        } else if (filter instanceof DisplayNetFlowMultipleFilter) {
            // Same overload selection by cast for multiple display filters.
            return requiresNbarMapping((DisplayNetFlowMultipleFilter) filter);
        } else if (filter instanceof MultipleFilter) {
            // Checks children in order and returns as soon as one needs the mapping; an empty
            // list, or one with no match, drops through to the final false.
            final List<Filter> filters = ((MultipleFilter) filter).getFilters();
            for (Filter innerFilter : filters) {
                if (requiresNbarMapping(innerFilter)) {
                    return true;
                }
            }
        } else if (filter instanceof NotFilter) {
            // A negated application filter still needs the mapping, so the inner filter decides
            // the answer.
            return requiresNbarMapping(((NotFilter) filter).getInnerFilter());
        }

        // Reached for unsupported kinds and for multiple filters with no matching child.
        return false;
    }

    /**
     * Searches the nested filter lists of every settings entry of one resolved display filter; the
     * entries' interface filters are not examined.
     */
    private static boolean requiresNbarMapping(DisplayNetFlowFilter displayFilter) {
        ResolvedNFDisplayFilter resolvedNFDisplayFilter = displayFilter.getDisplayFilter();
        for (ResolvedNetflowDisplayFilterSettingsEntry innerFilters : resolvedNFDisplayFilter.getFilterEntries()) {
            List<Filter> actualFilters = innerFilters.getFilters();

            // Entries without a nested filter list are skipped rather than failing the search.
            if (actualFilters != null) {
                for (Filter filter : actualFilters) {
                    if (requiresNbarMapping(filter)) {
                        return true;
                    }
                }
            }
        }
        // No nested filter in any entry needed the mapping.
        return false;
    }

    /**
     * Same search across every resolved display filter of a multiple display filter, returning
     * true at the first nested filter that needs the mapping.
     */
    private static boolean requiresNbarMapping(final DisplayNetFlowMultipleFilter displayFilter) {
        final List<ResolvedNFDisplayFilter> resolvedNFDisplayFilter = displayFilter.getResolvedNFDisplayFilter();
        for (ResolvedNFDisplayFilter innerFilters : resolvedNFDisplayFilter) {
            for (ResolvedNetflowDisplayFilterSettingsEntry secondInnerFilter : innerFilters.getFilterEntries()) {
                List<Filter> actualFilters = secondInnerFilter.getFilters();

                if (actualFilters != null) {
                    for (Filter filter : actualFilters) {
                        if (requiresNbarMapping(filter)) {
                            return true;
                        }
                    }
                }
            }
        }
        // Reached only when no nested filter anywhere in the display filters needed the mapping.
        return false;
    }

    /**
     * Configures a set of key makers together with their filters: the key makers go through
     * handleSpecialCaseFlexKeyMakers with the filter argument, then every non-null filter of the
     * pairs gets its services through handleSpecialCaseFilters. The same name map instance reaches
     * both the key makers and the filters. Interface validators for the key makers are built from
     * the filter argument, not from the pairs' own filters.
     */
    public static void handleSpecialCaseFlexKeyMakerFilterPairs(FlexKeyMakerFilterPairs flexKeyMakerFilterPairs,
                                                                NFDataDirectionMatchType nfDataDirectionMatchType,
                                                                ResolvedNFDisplayFilter originalDisplayFilter,
                                                                CountryLookup countryLookup,
                                                                KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties,
                                                                PortAssignmentsManager portAssignmentsManager,
                                                                CustomApplicationResolver customApplicationResolver,
                                                                ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                                                                NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                                                                DynamicCustomApplicationManager dynamicCustomApplicationManager,
                                                                UserDefinedEntityProperties userDefinedEntityProperties,
                                                                DeviceToInterfaceInfoMap deviceToInterfaceInfoMap,
                                                                SiteResolver siteResolver,
                                                                WanService wanService,
                                                                ServerNodeDistributionService serverNodeDistributionService,
                                                                Map<ByteBuffer, String> combinedNbarIdIntToNameMap,
                                                                ApplicationProjectionFilter applicationProjectionFilter,
                                                                Filter filter,
                                                                FieldValueOverrideConfig valueOverrideConfig,
                                                                OptionsQueryScope optionsQueryScope,
                                                                final CapacityService capacityService) {
        // The pairs object is checked here; the options scope and site resolver checks are
        // repeated by the methods called below.
        ValidationUtils.checkNull(flexKeyMakerFilterPairs);
        ValidationUtils.checkNull(optionsQueryScope);
        ValidationUtils.checkNull(siteResolver);

        // Runs before the pairs' filters are touched; nfDataDirectionMatchType is passed on in the
        // direction position used by the direction-aware key makers.
        handleSpecialCaseFlexKeyMakers(flexKeyMakerFilterPairs.getFlexKeyMakers(),
                nfDataDirectionMatchType,
                originalDisplayFilter,
                countryLookup,
                appGroupProperties,
                portAssignmentsManager,
                customApplicationResolver,
                viptelaDpiApplicationResolver,
                dynamicCustomApplicationResolver,
                dynamicCustomApplicationManager,
                userDefinedEntityProperties,
                deviceToInterfaceInfoMap,
                siteResolver,
                wanService,
                serverNodeDistributionService,
                combinedNbarIdIntToNameMap,
                applicationProjectionFilter,
                filter,
                valueOverrideConfig,
                optionsQueryScope,
                capacityService);

        // Each filter of the pairs is configured independently, in list order.
        for (Filter filterFromKeyMakerFilterPair : flexKeyMakerFilterPairs.getFilters()) {
            // Null entries in the pairs' filter list are skipped rather than passed to
            // handleSpecialCaseFilters.
            if (filterFromKeyMakerFilterPair == null) {
                continue;
            }
            // Filters need only the application, site, entity, interface and capacity services, so
            // the direction, display filter, country lookup and other key-maker-only arguments are
            // not passed.
            handleSpecialCaseFilters(
                    filterFromKeyMakerFilterPair,
                    portAssignmentsManager,
                    customApplicationResolver,
                    viptelaDpiApplicationResolver,
                    dynamicCustomApplicationResolver,
                    combinedNbarIdIntToNameMap,
                    applicationProjectionFilter,
                    userDefinedEntityProperties,
                    deviceToInterfaceInfoMap,
                    siteResolver, capacityService);
        }
    }

    /**
     * Injects services into one filter tree: application-string filters get a combined application
     * extractor, site filters get the site resolver, service-provider filters get entity
     * properties, the interface map and capacity service, and display, multiple and negated
     * filters are descended into. Any other kind is left unchanged. Only the first matching branch
     * runs, so a filter matching two of these types gets the earlier branch's setup.
     */
    public static void handleSpecialCaseFilters(Filter filter,
                                                PortAssignmentsManager portAssignmentsManager,
                                                CustomApplicationResolver customApplicationResolver,
                                                ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                                                NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                                                Map<ByteBuffer, String> combinedNbarIdIntToNameMap,
                                                ApplicationProjectionFilter applicationProjectionFilter,
                                                UserDefinedEntityProperties userDefinedEntityProperties,
                                                DeviceToInterfaceInfoMap deviceToInterfaceInfoMap,
                                                SiteResolver siteResolver,
                                                CapacityService capacityService) {
        // Repeated on every recursive call, including calls for children of display, multiple and
        // negated filters.
        ValidationUtils.checkNull(siteResolver);

        // A new extractor is built for every ApplicationStringFilter found, but each one is built
        // over the same name map instance passed into this call.
        if (filter instanceof ApplicationStringFilter) {
            ((ApplicationStringFilter) filter).setCombinedApplicationExtractor(FlexDataRecordApplicationExtractors
                    .extractCombinedApplication(customApplicationResolver, viptelaDpiApplicationResolver, dynamicCustomApplicationResolver,
                            portAssignmentsManager, combinedNbarIdIntToNameMap, applicationProjectionFilter));
        } else if (filter instanceof SiteFilter) {
            ((SiteFilter) filter).setServices(siteResolver);
        } else if (filter instanceof FlexFlowSpFilter) {
            ((FlexFlowSpFilter) filter).setServices(userDefinedEntityProperties, deviceToInterfaceInfoMap, capacityService);
        } else if (filter instanceof DisplayNetFlowFilter) {
            // Display filters keep their nested filters inside settings entries, so a helper walks
            // those entries and calls back into this method.
            handleDisplayNetFlowFilter(
                    (DisplayNetFlowFilter) filter,
                    portAssignmentsManager,
                    customApplicationResolver,
                    viptelaDpiApplicationResolver,
                    dynamicCustomApplicationResolver,
                    combinedNbarIdIntToNameMap,
                    applicationProjectionFilter,
                    userDefinedEntityProperties,
                    deviceToInterfaceInfoMap,
                    siteResolver,
                    capacityService);
        } else if (filter instanceof DisplayNetFlowMultipleFilter) {
            // Same walk for multiple display filters, across each resolved display filter they
            // hold.
            handleDisplayNetFlowMultipleFilter(
                    (DisplayNetFlowMultipleFilter) filter,
                    portAssignmentsManager,
                    customApplicationResolver,
                    viptelaDpiApplicationResolver,
                    dynamicCustomApplicationResolver,
                    combinedNbarIdIntToNameMap,
                    applicationProjectionFilter,
                    userDefinedEntityProperties,
                    deviceToInterfaceInfoMap,
                    siteResolver,
                    capacityService);
        } else if (filter instanceof MultipleFilter) {
            // Every child is configured in list order; an empty list leaves nothing to do.
            final List<Filter> filters = ((MultipleFilter) filter).getFilters();
            for (Filter innerFilter : filters) {
                // Recursion lets children be any supported kind, including further multiple or
                // negated filters.
                handleSpecialCaseFilters(
                        innerFilter,
                        portAssignmentsManager,
                        customApplicationResolver,
                        viptelaDpiApplicationResolver,
                        dynamicCustomApplicationResolver,
                        combinedNbarIdIntToNameMap,
                        applicationProjectionFilter,
                        userDefinedEntityProperties,
                        deviceToInterfaceInfoMap,
                        siteResolver,
                        capacityService);
            }
        } else if (filter instanceof NotFilter) {
            // A negation wraps one filter, so its inner filter is configured exactly as if it
            // stood alone.
            handleSpecialCaseFilters(((NotFilter) filter).getInnerFilter(), portAssignmentsManager, customApplicationResolver,
                    viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, combinedNbarIdIntToNameMap,
                    applicationProjectionFilter, userDefinedEntityProperties, deviceToInterfaceInfoMap, siteResolver, capacityService);
        }
    }

    /**
     * Walks every settings entry of every resolved display filter and configures each nested
     * filter through handleSpecialCaseFilters; entries with a null filter list are skipped. The
     * parameter named dynamicCustomApplicationManager holds the
     * NodeUpdatingDynamicCustomApplicationResolver and is forwarded in that resolver's position.
     */
    private static void handleDisplayNetFlowMultipleFilter(DisplayNetFlowMultipleFilter displayFilter,
                                                           PortAssignmentsManager portAssignmentsManager,
                                                           CustomApplicationResolver customApplicationResolver,
                                                           ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                                                           NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationManager,
                                                           Map<ByteBuffer, String> combinedNbarIdIntToNameMap,
                                                           ApplicationProjectionFilter applicationProjectionFilter,
                                                           UserDefinedEntityProperties userDefinedEntityProperties,
                                                           DeviceToInterfaceInfoMap deviceToInterfaceInfoMap,
                                                           SiteResolver siteResolver,
                                                           CapacityService capacityService) {
        final List<ResolvedNFDisplayFilter> resolvedNFDisplayFilter = displayFilter.getResolvedNFDisplayFilter();
        for (ResolvedNFDisplayFilter innerFilters : resolvedNFDisplayFilter) {
            for (ResolvedNetflowDisplayFilterSettingsEntry secondInnerFilter : innerFilters.getFilterEntries()) {
                List<Filter> actualFilters = secondInnerFilter.getFilters();
                // Entries without nested filters contribute nothing; their interface filters are
                // not configured here.
                if (actualFilters != null) {
                    for (Filter filter : actualFilters) {
                        // Calls back into the dispatcher so nested display, multiple or negated
                        // filters are handled to any depth.
                        handleSpecialCaseFilters(
                                filter,
                                portAssignmentsManager,
                                customApplicationResolver,
                                viptelaDpiApplicationResolver,
                                dynamicCustomApplicationManager,
                                combinedNbarIdIntToNameMap,
                                applicationProjectionFilter,
                                userDefinedEntityProperties,
                                deviceToInterfaceInfoMap,
                                siteResolver, capacityService);
                    }
                }
            }
        }
    }

    /**
     * Same walk as the multiple-filter helper for a single resolved display filter: each settings
     * entry's nested filters go through handleSpecialCaseFilters, and entries with a null list are
     * skipped. Here too the parameter named dynamicCustomApplicationManager carries the resolver
     * and is forwarded in the resolver position.
     */
    private static void handleDisplayNetFlowFilter(DisplayNetFlowFilter displayFilter,
                                                   PortAssignmentsManager portAssignmentsManager,
                                                   CustomApplicationResolver customApplicationResolver,
                                                   ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                                                   NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationManager,
                                                   Map<ByteBuffer, String> combinedNbarIdIntToNameMap,
                                                   ApplicationProjectionFilter applicationProjectionFilter,
                                                   UserDefinedEntityProperties userDefinedEntityProperties,
                                                   DeviceToInterfaceInfoMap deviceToInterfaceInfoMap,
                                                   SiteResolver siteResolver,
                                                   CapacityService capacityService) {
        final ResolvedNFDisplayFilter resolvedNFDisplayFilter = displayFilter.getDisplayFilter();
        for (ResolvedNetflowDisplayFilterSettingsEntry innerFilters : resolvedNFDisplayFilter.getFilterEntries()) {
            List<Filter> actualFilters = innerFilters.getFilters();
            // A null nested filter list is skipped rather than treated as an error.
            if (actualFilters != null) {
                for (Filter filter : actualFilters) {
                    // Each nested filter is configured with the same services and shared name map
                    // as the outer filter.
                    handleSpecialCaseFilters(
                            filter,
                            portAssignmentsManager,
                            customApplicationResolver,
                            viptelaDpiApplicationResolver,
                            dynamicCustomApplicationManager,
                            combinedNbarIdIntToNameMap,
                            applicationProjectionFilter,
                            userDefinedEntityProperties,
                            deviceToInterfaceInfoMap,
                            siteResolver, capacityService);
                }
            }
        }
    }
}

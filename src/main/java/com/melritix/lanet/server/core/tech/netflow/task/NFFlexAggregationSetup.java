/*
 * Works out how one flow aggregation query should run: which devices to read, which flow store and
 * flow technology to use, which key makers to pair with which filters, and the filter to apply.
 * The longer getAggregationSetup builds the device list, picks default, ingress/egress or
 * caller-supplied directional key maker pairs, and chooses a technology definition. It then asks
 * FlowReportInfoUtils for a store. The long-term branch rewrites the key makers and adds an
 * exporter filter, and everything is returned in an AggregationSetup. Instances hold no state, so
 * calls can share one object.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerAppStringFlexibleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFilterPair;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFilterPairs;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFlexibleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerSsrcAppStringDscpFlexibleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressPairKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexSiteToSiteDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexVpnKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexVxxKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApplicationStringKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexExporterSiteKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSitePairApplicationDscpServiceProviderKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSitePairApplicationServiceProviderKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSiteServiceProviderWanApplicationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSiteServiceProviderWanDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSiteToSiteOutboundApplicationKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSiteToSiteOutboundDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSiteToSiteOutboundServiceProviderKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSiteToSiteOutboundVpnKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSsrcApplicationDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSsrcApplicationPortAddressDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.filter.DirectionFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.ExporterIdFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.FastExporterIdInterfaceFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.nfstore.query.filter.MultipleFilter;
import com.melritix.lanet.server.core.reporting.flow.FlowReportInfoUtils;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreName;
import com.melritix.lanet.server.core.tech.netflow.longterm.LongTermReportConfigurationManager;
import com.melritix.lanet.server.core.tech.netflow.util.MultipleDirectionAggregationMethod;
import com.melritix.lanet.server.core.tech.netflow.util.MultipleDirectionAggregationSetup;
import com.melritix.lanet.server.core.tech.netflow.util.MultipleDirectionAggregationUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The class has no instance fields; its only state is the static logger and the two direction
 * filters, which are never reassigned.
 */
@Immutable
public class NFFlexAggregationSetup {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The direction filters are built once and reused by every call that pairs user and bandwidth
     * report key makers with ingress and egress traffic.
     */
    private static final Filter INGRESS_FILTER = new DirectionFilter(NFDataDirection.INGRESS);
    private static final Filter EGRESS_FILTER = new DirectionFilter(NFDataDirection.EGRESS);

    /**
     * Get the AggregationSetup.
     */
    public AggregationSetup getAggregationSetup(ReportDefinition reportDefinition,
                                                List<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions,
                                                DeviceSerial deviceSerial,
                                                List<DeviceSerial> deviceSerialsForSystemQuery,
                                                String interfaceName,
                                                boolean forceLongTermProcessing,
                                                FlowBinDuration flowBinDuration,
                                                long longTermStoreDurationThreshold,
                                                long startTime,
                                                long endTime,
                                                Filter filter,
                                                FlexKeyMaker[] flexKeyMakers,
                                                String flexSearchString,
                                                ResolvedNFDisplayFilter originalDisplayFilter,
                                                LongTermReportConfigurationManager longTermReportConfigurationManager,
                                                NFDataDirectionMatchType dataDirectionMatchType) {

        // Delegates to the full overload with combined inbound/outbound aggregation and no
        // directional setup.
        return getAggregationSetup(reportDefinition, flowTechnologyTypeDefinitions, deviceSerial,
                deviceSerialsForSystemQuery, interfaceName,
                forceLongTermProcessing, flowBinDuration, longTermStoreDurationThreshold, startTime, endTime,
                filter, flexKeyMakers, flexSearchString, originalDisplayFilter, longTermReportConfigurationManager,
                dataDirectionMatchType,
                MultipleDirectionAggregationMethod.INBOUND_OUTBOUND_COMBINED,
                null);
    }

    /**
     * Get the AggregationSetup.
     */
    public AggregationSetup getAggregationSetup(ReportDefinition reportDefinition,
                                                List<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions,
                                                DeviceSerial deviceSerial,
                                                List<DeviceSerial> deviceSerialsForSystemQuery,
                                                String interfaceName,
                                                boolean forceLongTermProcessing,
                                                FlowBinDuration flowBinDuration,
                                                long longTermStoreDurationThreshold,
                                                long startTime,
                                                long endTime,
                                                Filter filter,
                                                FlexKeyMaker[] flexKeyMakers,
                                                String flexSearchString,
                                                ResolvedNFDisplayFilter originalDisplayFilter,
                                                LongTermReportConfigurationManager longTermReportConfigurationManager,
                                                NFDataDirectionMatchType dataDirectionMatchType,
                                                MultipleDirectionAggregationMethod multipleDirectionAggregationMethod,
                                                MultipleDirectionAggregationSetup multipleDirectionAggregationSetup) {
        // Filter, interfaceName, flexSearchString, originalDisplayFilter and the two
        // multiple-direction arguments are not passed to this check, so they may reach later steps
        // unchecked.
        ValidationUtils.checkAllNull(reportDefinition, flowTechnologyTypeDefinitions, deviceSerial, deviceSerialsForSystemQuery, flexKeyMakers, longTermReportConfigurationManager, dataDirectionMatchType);
        Filter newFilter = filter;

        // The chosen device is listed first, unless it is one of the all-devices or
        // all-WAN-devices constants, and the system query serials follow in their given order. For
        // example, device D1 with system serials [D2, D3] gives [D1, D2, D3], while
        // ALL_DEVICES_SERIAL with the same serials gives [D2, D3]. Nothing removes duplicates, so
        // D1 passed both ways appears twice.
        List<DeviceSerial> deviceSerials = new ArrayList<>();
        if (!ReportingConstants.ALL_DEVICES_SERIAL.equals(deviceSerial) && !ReportingConstants.ALL_WAN_DEVICES.equals(deviceSerial)) {
            deviceSerials.add(deviceSerial);
        }
        for (DeviceSerial deviceSerialForQuery : deviceSerialsForSystemQuery) {
            deviceSerials.add(deviceSerialForQuery);
        }
        // A method reference and a lambda are passed so the size and the date strings are only
        // built when debug logging is on.
        LOGGER.debug("adding all the device serials for the system time series report. {}", deviceSerials::size);
        LOGGER.debug(() -> "query: " + deviceSerial.getSerialString() + ", " + new Date(startTime) + ", " + new Date(endTime));
        // The default pairing comes straight from the key maker array. The two blocks below may
        // replace it, and the later one wins when both apply.
        FlexKeyMakerFilterPairs flexKeyMakerFilterPairs = new FlexKeyMakerFilterPairs(flexKeyMakers);

        // For the listed user, bandwidth and user-performance report types with exactly two key
        // makers, the first key maker counts inbound traffic through the ingress filter and the
        // second counts outbound traffic through the egress filter. With any other count the
        // default pairing stays.
        if ((reportDefinition.getReportType() == ReportTypeDto.NETWORK_USERS_BANDWIDTH_SUMMARY
                || reportDefinition.getReportType() == ReportTypeDto.NETWORK_USERS_BANDWIDTH_DETAIL
                || reportDefinition.getReportType() == ReportTypeDto.NETWORK_USERS_APPLICATIONS_DETAIL
                || reportDefinition.getReportType() == ReportTypeDto.NETWORK_USERS_SUMMARY
                || reportDefinition.getReportType() == ReportTypeDto.NETWORK_USERS_APPLICATIONS_SUMMARY
                || reportDefinition.getReportType() == ReportTypeDto.BANDWIDTH_SUMMARY
                || reportDefinition.getReportType() == ReportTypeDto.NETWORK_USER_APPLICATION_AVC_ISSUES_SUMMARY
                || reportDefinition.getReportType() == ReportTypeDto.NETWORK_USER_APPLICATION_MEDIANET_ISSUES_SUMMARY
                || reportDefinition.getReportType() == ReportTypeDto.NETWORK_USER_APPLICATION_AVC_ISSUES_DETAIL
                || reportDefinition.getReportType() == ReportTypeDto.NETWORK_USER_APPLICATION_MEDIANET_ISSUES_DETAIL
                || reportDefinition.getReportType() == ReportTypeDto.NETWORK_USERS_ENDPOINT_PROFILE_SUMMARY
                || reportDefinition.getReportType() == ReportTypeDto.NETWORK_USERS_ENDPOINT_PROFILE_DETAIL
                || reportDefinition.getReportType() == ReportTypeDto.TOP_APPS_BY_USERS_PERF
                || reportDefinition.getReportType() == ReportTypeDto.MEDIANET_PERFORMANCE_BY_USER)
                && flexKeyMakers.length == 2) {
            flexKeyMakerFilterPairs = new FlexKeyMakerFilterPairs(
                    new FlexKeyMakerFilterPair("Inbound", flexKeyMakers[0], INGRESS_FILTER),
                    new FlexKeyMakerFilterPair("Outbound", flexKeyMakers[1], EGRESS_FILTER));
        }

        // When the utility reports that separated inbound/outbound aggregation applies and there
        // are exactly two key makers, the caller's own inbound and outbound filters are used. This
        // overrides the ingress/egress pairing above.
        if (MultipleDirectionAggregationUtils.separatedInboundOutboundApplicable(reportDefinition, dataDirectionMatchType, multipleDirectionAggregationMethod) && flexKeyMakers.length == 2) {
            // The separated mode cannot go on without both directional filters, so a missing setup
            // or a null filter fails fast with IllegalArgumentException rather than building a
            // pair with no filter.
            if (multipleDirectionAggregationSetup == null) {
                throw new IllegalArgumentException("There was an issue setting up filtering for \"Inbound and Outbound Separated\"");
            }
            final Filter inboundFilter = multipleDirectionAggregationSetup.getInboundFilter();
            final Filter outboundFilter = multipleDirectionAggregationSetup.getOutboundFilter();
            if (inboundFilter == null || outboundFilter == null) {
                throw new IllegalArgumentException("Directional filters for \"Inbound and Outbound Separated\" can not be null");
            }
            flexKeyMakerFilterPairs = new FlexKeyMakerFilterPairs(
                    new FlexKeyMakerFilterPair("Inbound", flexKeyMakers[0], inboundFilter),
                    new FlexKeyMakerFilterPair("Outbound", flexKeyMakers[1], outboundFilter));
        }

        boolean isTopWan = ReportTypeDto.TOP_WAN_APPLICATION.equals(reportDefinition.getReportType());
        boolean isSiteToSite = ReportTypeDto.SITE_TO_SITE.equals(reportDefinition.getReportType()) ||
                ReportTypeDto.SITE_TO_SITE_APPLICATION.equals(reportDefinition.getReportType()) ||
                ReportTypeDto.SITE_TO_SITE_APPLICATION_STATUS.equals(reportDefinition.getReportType());
        // The utility is told only whether exactly one technology definition was given, together
        // with the report type.
        boolean isFlowTechTypesOkay = FlowReportInfoUtils.isFlowTechTypesOkay(flowTechnologyTypeDefinitions.size() == 1, reportDefinition.getReportType());
        // The first definition is the default, so an empty list throws IndexOutOfBoundsException
        // here.
        FlowTechnologyTypeDefinition flowTechnologyTypeDefinition = flowTechnologyTypeDefinitions.get(0);
        // For top WAN application and site-to-site reports, NetFlow is preferred over the other
        // technologies. The loop does not stop at the first match, so the last NETFLOW entry wins.
        // For example, [IPFIX-like X, NETFLOW] selects NETFLOW, and a list with no NETFLOW keeps
        // the first entry.
        if (isTopWan || isSiteToSite) {
            for (FlowTechnologyTypeDefinition flowTechType : flowTechnologyTypeDefinitions) {
                if (FlowTechnologyType.NETFLOW.equals(flowTechType.getTechnologyType())) {
                    //Using NetFlow when combined tech types
                    flowTechnologyTypeDefinition = flowTechType;
                }
            }
        }
        // The store choice draws on bin duration, forced long-term processing, the long-term
        // configuration, report type, technology, search string, device, interface, time range,
        // duration threshold and display filter. Only the raw and long-term stores are handled
        // below.
        FlowStoreName flowStoreToUse = FlowReportInfoUtils.determineFlowStore(flowBinDuration, isFlowTechTypesOkay, forceLongTermProcessing, longTermReportConfigurationManager, reportDefinition.getReportType(), flowTechnologyTypeDefinition, flexSearchString, deviceSerial, interfaceName, startTime, endTime, longTermStoreDurationThreshold, originalDisplayFilter);
        switch (flowStoreToUse) {
            // The raw store keeps the key maker pairs and the incoming filter exactly as built
            // above.
            case RAW_FLOW_STORE:
                LOGGER.info("using raw flow store for " + reportDefinition.getReportType() + "-" + flowTechnologyTypeDefinition);
                break;
            // The long-term path may rewrite the key makers so they suit long-term data, and it
            // always narrows the filter to the exporters being queried.
            case LONGTERM_FLOW_STORE:
                LOGGER.info("using long term report store for " + reportDefinition.getReportType() + "-" + flowTechnologyTypeDefinition);
                boolean hasCombinedInterface = false;
                // One key template carrying the combined-interface element is enough to skip the
                // rewrite below; the original pairs are then kept and only the filter changes.
                for (FlexKeyMaker flexKeyMaker : flexKeyMakers) {
                    if (flexKeyMaker.getKeyTemplate().hasInfoElementId(SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED.getId())) {
                        hasCombinedInterface = true;
                        break;
                    }
                }

                if (!hasCombinedInterface) {
                    List<FlexKeyMaker> dynamicFlexKeyMakersList = new ArrayList<>();
                    // Set only by the service-provider WAN key makers; it stops the trimming step
                    // below from cutting the list to one entry.
                    boolean needMultiKeyMakers = false;
                    for (FlexKeyMaker flexKeyMaker : flexKeyMakers) {
                        FlexKeyMaker dynamicFlexKeyMaker;
                        // Whether the key template already contains the exporter id element is
                        // passed on to each flexible key maker built below.
                        boolean readExporterIdFromField = flexKeyMaker.getKeyTemplate().hasInfoElementId(SnmpInfoElements.EXPORTER_ID.getId());
                        // Each key maker maps to one replacement in the same order.
                        // Application-string and SSRC/DSCP key makers get a generic flexible key
                        // maker wrapped in their special implementations. The listed site,
                        // exporter-site, VPN, DSCP and service-provider types are kept unchanged.
                        // Every other type becomes a plain flexible key maker built from its
                        // template.
                        if (flexKeyMaker instanceof FlexApplicationStringKeyMaker) {
                            //This is what tells the flex generator to check for an application string and replace if necessary
                            //for lt processing
                            dynamicFlexKeyMaker = new FlexKeyMakerAppStringFlexibleImpl(new FlexKeyMakerFlexibleImpl(flexKeyMaker.getKeyTemplate(), new InfoElementId[0], CollectionUtils.emptyImmutableSet(), true, readExporterIdFromField));
                        } else if (flexKeyMaker instanceof FlexSsrcApplicationDscpKeyMaker) {
                            //This is what tells the flex generator to check for an application string and replace if necessary
                            //for lt processing
                            dynamicFlexKeyMaker = new FlexKeyMakerSsrcAppStringDscpFlexibleImpl(new FlexKeyMakerFlexibleImpl(flexKeyMaker.getKeyTemplate(), new InfoElementId[0], CollectionUtils.emptyImmutableSet(), true, readExporterIdFromField));
                        } else if (flexKeyMaker instanceof FlexSiteAddressPairKeyMaker) {
                            //These keeymakers are complicated, so we'll outsmart the flexkeymaking filter stuff and just pass in whatever the filter was
                            dynamicFlexKeyMaker = flexKeyMaker;
                        } else if (flexKeyMaker instanceof FlexSsrcApplicationPortAddressDscpKeyMaker) {
                            //These keeymakers are complicated, so we'll outsmart the flexkeymaking filter stuff and just pass in whatever the filter was
                            dynamicFlexKeyMaker = flexKeyMaker;
                        } else if (flexKeyMaker instanceof FlexExporterSiteKeyMaker) {
                            //These keeymakers are complicated, so we'll outsmart the flexkeymaking filter stuff and just pass in whatever the filter was
                            dynamicFlexKeyMaker = flexKeyMaker;
                        }
                        else if (flexKeyMaker instanceof FlexSiteToSiteOutboundDscpKeyMaker || flexKeyMaker instanceof FlexSiteToSiteOutboundVpnKeyMaker
                                || flexKeyMaker instanceof FlexSiteToSiteOutboundApplicationKeyMaker) {
                            //These keeymakers are complicated, so we'll outsmart the flexkeymaking filter stuff and just pass in whatever the filter was
                            dynamicFlexKeyMaker = flexKeyMaker;
                        } else if (flexKeyMaker instanceof FlexSiteServiceProviderWanApplicationKeyMaker
                                || flexKeyMaker instanceof FlexSiteServiceProviderWanDscpKeyMaker) {
                            // These service-provider WAN key makers are kept as they are and also
                            // mark the list as needing every key maker.
                            dynamicFlexKeyMaker = flexKeyMaker;
                            needMultiKeyMakers = true;
                        } else if (flexKeyMaker instanceof FlexVpnKeyMaker ||
                                flexKeyMaker instanceof FlexVxxKeyMaker ||
                                flexKeyMaker instanceof FlexSiteToSiteDscpKeyMaker) {
                            dynamicFlexKeyMaker = flexKeyMaker;
                        } else if (flexKeyMaker instanceof FlexSiteToSiteOutboundServiceProviderKeyMaker
                                || flexKeyMaker instanceof FlexSitePairApplicationDscpServiceProviderKeyMaker
                                || flexKeyMaker instanceof FlexSitePairApplicationServiceProviderKeyMaker) {
                            dynamicFlexKeyMaker = flexKeyMaker;
                        } else {
                            // The generic replacement uses the original key template with an empty
                            // element array and an empty set, plus the flag and the exporter id
                            // choice.
                            dynamicFlexKeyMaker = new FlexKeyMakerFlexibleImpl(flexKeyMaker.getKeyTemplate(), new InfoElementId[0], CollectionUtils.emptyImmutableSet(), true, readExporterIdFromField);
                        }


                        // A report-defined post-processing key maker replaces whatever was chosen
                        // above for every position. With two input key makers, both slots then
                        // hold that same object.
                        if (reportDefinition.getLongTermPostProcessingKeyMaker() != null) {
                            dynamicFlexKeyMaker = reportDefinition.getLongTermPostProcessingKeyMaker();
                        }
                        dynamicFlexKeyMakersList.add(dynamicFlexKeyMaker);
                    }

                    //SOme reports only process one flex key maker
                    if (!reportDefinition.isAndProcessing() && dynamicFlexKeyMakersList.size() > 1 && !needMultiKeyMakers) {
                        for (int i = dynamicFlexKeyMakersList.size() - 1; i >= 1; i--) {
                            dynamicFlexKeyMakersList.remove(i);
                        }
                        LOGGER.info("removing extra flexKeys for this orProcessing report: " + reportDefinition.getReportType());
                    }

                    FlexKeyMaker[] flexKeyMakersToUse = new FlexKeyMaker[dynamicFlexKeyMakersList.size()];
                    dynamicFlexKeyMakersList.toArray(flexKeyMakersToUse);
                    // When the pairs carry filters, each pair keeps its name and filter but takes
                    // the key maker at the same index. This relies on the array holding at least
                    // as many entries as there are pairs; two directional pairs with an array
                    // trimmed to one would throw ArrayIndexOutOfBoundsException at index 1.
                    if (flexKeyMakerFilterPairs.containsFilters()) {
                        List<FlexKeyMakerFilterPair> oldFlexKeyMakerFilterPairs = flexKeyMakerFilterPairs.getPairs();
                        List<FlexKeyMakerFilterPair> newFlexKeyMakerFilterPairs = new ArrayList<>();
                        for (int i = 0; i < oldFlexKeyMakerFilterPairs.size(); i++) {
                            newFlexKeyMakerFilterPairs.add(new FlexKeyMakerFilterPair(oldFlexKeyMakerFilterPairs.get(i).getName(), flexKeyMakersToUse[i], oldFlexKeyMakerFilterPairs.get(i).getFlexKeyMakerFilter()));
                        }
                        flexKeyMakerFilterPairs = new FlexKeyMakerFilterPairs(newFlexKeyMakerFilterPairs);
                    } else {
                        // Without filters, the pairs are rebuilt straight from the new key makers,
                        // so a trimmed list gives a single pair.
                        flexKeyMakerFilterPairs = new FlexKeyMakerFilterPairs(flexKeyMakersToUse);
                    }
                }

                // A single device narrows the query to its exporter id, combined with the caller's
                // filter in a MultipleFilter.
                if (!ReportingConstants.ALL_DEVICES_SERIAL.equals(deviceSerial) && !ReportingConstants.ALL_WAN_DEVICES.equals(deviceSerial)) {
                    ExporterId exporterId = ExporterId.fromDeviceSerial(deviceSerial);
                    Filter newDeviceFilter = new ExporterIdFilter(exporterId);
                    newFilter = new MultipleFilter(newDeviceFilter, filter);
                } else {
                    // For all devices or all WAN devices, the exporter ids of the system query
                    // serials are gathered into a set, so repeated serials collapse to one id.
                    // They go to the fast exporter/interface filter with an empty map, and that
                    // filter is then combined with the caller's filter.
                    Set<ExporterId> exporterIdFilterSet = new HashSet<>();
                    for (DeviceSerial deviceSerialForQuery : deviceSerialsForSystemQuery) {
                        exporterIdFilterSet.add(ExporterId.fromDeviceSerial(deviceSerialForQuery));
                    }
                    Filter fast = new FastExporterIdInterfaceFilter(new HashMap<>(), exporterIdFilterSet);
                    newFilter = new MultipleFilter(fast, filter);
                }
                break;
            default:
                // Any other store returned by the utility is rejected rather than run with an
                // unprepared filter.
                throw new IllegalArgumentException(flowStoreToUse + " is not supported!!");
        }

        // The technology type comes from the chosen definition, so top WAN and site-to-site
        // reports report NetFlow whenever it was in the list.
        return new AggregationSetup(deviceSerials, newFilter, flowStoreToUse, flowTechnologyTypeDefinition.getTechnologyType(), flexKeyMakerFilterPairs);
    }

    /**
     * Bundles the result for the caller, whose package-level code reads the final fields directly;
     * there are no getters.
     */
    static class AggregationSetup {

        final ImmutableList<DeviceSerial> deviceSerials;
        final Filter newFilter;
        final FlowStoreName flowStoreName;
        final FlowTechnologyType flowTechnologyType;
        final FlexKeyMakerFilterPairs flexKeyMakerFilterPairs;

        public AggregationSetup(List<DeviceSerial> deviceSerials, Filter newFilter, FlowStoreName flowStoreName, FlowTechnologyType flowTechnologyType, FlexKeyMakerFilterPairs flexKeyMakerFilterPairs) {
            // The device list is converted to an ImmutableList, so later changes to the caller's
            // list cannot reach this value.
            this.deviceSerials = CollectionUtils.toImmutableList(deviceSerials);
            // The filter is stored as given; on the raw-store path it is the caller's original
            // filter, and on the long-term path it is the combined exporter filter.
            this.newFilter = newFilter;
            this.flowStoreName = flowStoreName;
            this.flowTechnologyType = flowTechnologyType;
            // These pairs are final: the default, directional or long-term rewritten pairing that
            // the query should aggregate with.
            this.flexKeyMakerFilterPairs = flexKeyMakerFilterPairs;
        }
    }
}

/*
 * Prepares and starts an aggregated flow report grab. execute checks its collaborators and the
 * user's view access, then resolves the display filter and collects interface maps for the devices
 * involved. It turns any flex search string into task filters and a fast exporter-id interface
 * filter, and passes all of this to the job's runFlowReport. Two private helpers build the pair of
 * task filters and fast exporter-id interface filter for one direction: one for a non-empty flex
 * search string and one for an empty string. For inbound/outbound split directions each helper is
 * called once per direction, and the results are stored in a MultipleDirectionAggregationSetup.
 * Problems the user can act on come back as the job's error instance, while other exceptions are
 * wrapped in a JobExecutionException.
 */
package com.melritix.lanet.server.core.tech.netflow.job.device;

import com.google.common.base.Strings;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.flexsearch.filter.UnsupportedFlexAttributeException;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.InterfaceFilterResolutionException;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsTypeManager;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.ConflictingTagFilterException;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserDeviceAccessException;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedFlowInterfaceFilter;
import com.melritix.lanet.remote.netflow.request.report.NFAggregationReportGrabRequest;
import com.melritix.lanet.server.core.nfstore.query.filter.FastExporterIdInterfaceFilter;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionStorageManager;
import com.melritix.lanet.server.core.tech.flow.filter.NFDisplayFilterFactory;
import com.melritix.lanet.server.core.tech.flow.filter.OptionsQueryScope;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobFilterUtils;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobFlexFilterUtils;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobUtils;
import com.melritix.lanet.server.core.tech.netflow.job.NFReportJobFilterSetup;
import com.melritix.lanet.server.core.tech.netflow.job.NFReportJobFilterSetupForAll;
import com.melritix.lanet.server.core.tech.netflow.job.NFReportJobTagFilterSetup;
import com.melritix.lanet.server.core.tech.netflow.util.MultipleDirectionAggregationSetup;
import com.melritix.lanet.server.core.tech.netflow.util.MultipleDirectionAggregationUtils;
import com.melritix.lanet.server.core.tech.netflow.util.NFFilterUtils;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.userid.UserIdManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.quartz.JobExecutionException;

/**
 * Holds no instance fields, only a static logger; each call to execute works only on its
 * parameters and locals.
 */
class NFAggregationReportGrabJobSetup {

    /**
     * Logger
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The result is either the job's newErrorInstance for access, filter-resolution and
     * flex-search problems, or whatever runFlowReport returns once setup finishes. Exceptions that
     * are not mapped to an error result inside the outer try are logged and rethrown as
     * JobExecutionException.
     */
    CommandResult execute(NFAgregationReportGrabJob<?> flowAggregationReportGrabJob,
            NFAggregationReportGrabRequest grabRequest, UserDeviceAccess userDeviceAccess,
            NFDisplayFilterServerManager displayFilterManager, HistoricalDeviceInfoService historicalDeviceInfoService,
            SdfConfigManager configManager, GroupService groupService,
            CustomApplicationResolver customApplicationResolver, PortAssignmentsManager portAssignmentsManager,
            UserDefinedEntityProperties userDefinedEntityProperties,
            ServerNodeDistributionService serverNodeDistributionService,
            KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties,
            HierarchyMonitorModel hierarchyModel, FlowOptionsTypeManager flowOptionsTypeManager,
            UserIdManager userIdManager, PxGridSessionStorageManager pxGridSessionStorageManager, WanService wanService,
            FlexFilterEvaluator flexFilterEvaluator) throws JobExecutionException {

        // userDeviceAccess is not among these checks, because a null value for it is answered a
        // few lines below with an error result rather than here.
        ValidationUtils.checkNull(flowAggregationReportGrabJob);
        ValidationUtils.checkNull(grabRequest);
        ValidationUtils.checkNull(displayFilterManager);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(groupService);
        ValidationUtils.checkNull(customApplicationResolver);
        ValidationUtils.checkNull(portAssignmentsManager);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(serverNodeDistributionService);
        ValidationUtils.checkNull(appGroupProperties);
        ValidationUtils.checkNull(hierarchyModel);
        ValidationUtils.checkNull(flowOptionsTypeManager);
        ValidationUtils.checkNull(userIdManager);
        ValidationUtils.checkNull(flexFilterEvaluator);

        // The clock is read only when debug logging is on, so the debug-level elapsed-time message
        // at the end of the first setup task measures from here; otherwise 0 is stored and never
        // used.
        long debugJobStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

        // if no user device access, return error
        if (userDeviceAccess == null) {
            return flowAggregationReportGrabJob.newErrorInstance(new UserDeviceAccessException("No authenticated user"));
        }

        // Logs the user's name, the effective all-view flag and how many devices the user may
        // view, which helps explain later device trimming.
        LOGGER.info("userDeviceAccess user: " + userDeviceAccess.getUsername() + ", hasAllViewAccess: "
                + userDeviceAccess.getEffectiveAllViewAccess() + ", viewDevices: "
                + userDeviceAccess.getViewDevices().size());

        DeviceSerial grabRequestDeviceSerial = grabRequest.getDeviceSerial();
        // This flag is passed to the flex filter evaluator together with the view-device set when
        // a flex search string is evaluated.
        boolean expandToIncludeAllDevicesInSiteForSP = grabRequest.getReportType()
                .expandToIncludeAllDevicesInSiteForSP();
        // sets of devices for the system query and for the interface maps
        Set<DeviceSerial> grabRequestDevicesForSystemQueryDevices = new HashSet<>();
        // The first set lists devices queried together in a system query; the second lists devices
        // whose full interface maps are loaded when the report definition asks for all
        // device-to-interface maps.
        Set<DeviceSerial> grabRequestDevicesForAllInterfaceMapDevices = new HashSet<>();

        // ALL_WAN_DEVICES takes both sets from the request's WAN-specific device lists. Any other
        // serial, including ALL_DEVICES_SERIAL, converts the request's historical device info
        // lists into serial sets. Either way the sets are fresh HashSets, so the retainAll calls
        // below change only these local copies and not the request.
        if (grabRequestDeviceSerial.equals(ReportingConstants.ALL_WAN_DEVICES)) {
            grabRequestDevicesForSystemQueryDevices.addAll(grabRequest.getDevicesForAllWan());
            grabRequestDevicesForAllInterfaceMapDevices.addAll(grabRequest.getDevicesForAllWanInterfaceMap());
        }
        else {
            // This replaces the empty sets created above with new sets built from the device info
            // lists.
            grabRequestDevicesForSystemQueryDevices = getDeviceSerialSet(grabRequest.getDevicesForSystemQuery());
            grabRequestDevicesForAllInterfaceMapDevices = getDeviceSerialSet(grabRequest.getDevicesForAllInterfaceMap());
        }
        // Stays null for users with effective all-view access; otherwise it becomes a copy of
        // their view devices and is handed to the flex search evaluator.
        Set<DeviceSerial> viewDevicesForFlexSearch = null;

        // if user does not have all view access...
        if (!userDeviceAccess.getEffectiveAllViewAccess()) {
            // check if selected device is authorized for viewing
            Set<DeviceSerial> viewDevices = userDeviceAccess.getViewDevices();
            // use this set for flex search, so it will pass viewDevices logic through filters
            viewDevicesForFlexSearch = new HashSet<>(viewDevices);

            // A single device request must name a device in the user's view set, or the grab ends
            // with an access error. The two summary serials skip this check and are trimmed below
            // instead.
            if (!ReportingConstants.ALL_DEVICES_SERIAL.equals(grabRequestDeviceSerial)
                    && !ReportingConstants.ALL_WAN_DEVICES.equals(grabRequestDeviceSerial)) {
                if (!viewDevices.contains(grabRequestDeviceSerial)) {
                    return flowAggregationReportGrabJob.newErrorInstance(
                            new UserDeviceAccessException("Selected device is not authorized for viewing"));
                }
            }
            // for all summary grabs, remove unauthorized devices from the system query
            if (ReportingConstants.ALL_DEVICES_SERIAL.equals(grabRequestDeviceSerial)
                    || ReportingConstants.ALL_WAN_DEVICES.equals(grabRequestDeviceSerial)) {
                // Example: view devices {A, B} and an ALL_DEVICES request with system query
                // devices {A, B, C} leave {A, B}. If no device is left, the system query loop
                // later iterates over nothing.
                grabRequestDevicesForSystemQueryDevices.retainAll(viewDevices);
                grabRequestDevicesForAllInterfaceMapDevices.retainAll(viewDevices);
                LOGGER.info("userDeviceAccess removing unauthorized devices, remaining devices: "
                        + grabRequestDevicesForSystemQueryDevices.size());
            }
        }

        ResolvedNFDisplayFilter displayFilter;
        ResolvedNFDisplayFilter originalDisplayFilter;

        // The same filter is resolved twice. originalDisplayFilter stays as requested and is later
        // used for the flex flow options and runFlowReport, while displayFilter may be replaced or
        // reduced before it feeds the task filter setup.
        try {
            displayFilter = displayFilterManager.getResolvedNetflowDisplayFilter(grabRequest.getDisplayFilter(),
                    grabRequest.getStartTime(), grabRequestDeviceSerial);
            originalDisplayFilter = displayFilterManager.getResolvedNetflowDisplayFilter(grabRequest.getDisplayFilter(),
                    grabRequest.getStartTime(), grabRequestDeviceSerial);

            // USER_FILTER reports keep the resolved filter as is. Other report types swap a
            // passthrough filter for the "No Display Filtering" filter, resolved at the end time
            // rather than the start time, and reduce the entries of any other filter.
            if (!ReportTypeDto.USER_FILTER.equals(grabRequest.getReportType())) {
                if (displayFilter.isPassthroughFilter()) {
                    LOGGER.info("reseting the " + displayFilter.getName() + " filter to to the No Display Filter");

                    // a passthrough filter is replaced by the 'No Display Filtering' filter
                    displayFilter = displayFilterManager.getResolvedNetflowDisplayFilter(
                            displayFilterManager.getFilterUuid("No Display Filtering"),
                            grabRequest.getEndTime(), grabRequestDeviceSerial);
                }
                else {
                    displayFilter = NFFilterUtils.reduceFilterEntries(displayFilter);
                }
            }

        }
        catch (InterfaceFilterResolutionException ifre) {
            // A failure to resolve interface filters ends the grab with an error result carrying
            // the exception, instead of throwing.
            LOGGER.error("interface filter resolution exception", ifre);
            return flowAggregationReportGrabJob.newErrorInstance(ifre);
        }

        // The name comes from the filter in the request, not from displayFilter, so a passthrough
        // filter swapped out above is still reported under the user's chosen name.
        String displayFilterName = grabRequest.getDisplayFilter().getName();

        // Any exception not turned into an error result inside this block is logged and rethrown
        // as JobExecutionException by the catch at the end of the method.
        try {
            // map of device to all its interfaces
            DeviceToInterfaceInfoMap.Builder deviceToAllInterfaceInfoMapBuilder = new DeviceToInterfaceInfoMap.Builder();

            // Devices queried together in one run. It is filled for system queries, may be
            // replaced by the flex filter setup, and is reduced before runFlowReport: more than
            // one entry means a summary run, and exactly one collapses to a single-device run.
            List<DeviceSerial> deviceSerialsForSystemQuery = new ArrayList<>();
            // Filled by runOptionsQuery for non-system queries that need options data, and later
            // by setupFlexFlowOptionsManager with interface maps and the original display filter.
            FlexFlowOptionsManager flexFlowOptionsManager = new FlexFlowOptionsManager();

            // A system query loads the full interface map of every permitted device and lists each
            // one for the joint query. A non-system query loads maps either for all interface-map
            // devices or only for the requested device, and may run an options query; the device
            // list stays empty there unless the flex setup fills it.
            if (grabRequest.isSystemQuery()) {
                for (DeviceSerial deviceSerial : grabRequestDevicesForSystemQueryDevices) {
                    deviceSerialsForSystemQuery.add(deviceSerial);
                    InterfaceInfoMap systemQueryAllInterfaceInfoMap = NFJobUtils
                            .getAllInterfaceInfoMap(historicalDeviceInfoService, hierarchyModel, deviceSerial);
                    deviceToAllInterfaceInfoMapBuilder.putDeviceInterfaceInfoMap(deviceSerial, systemQueryAllInterfaceInfoMap);
                }
            }
            else {

                if (grabRequest.getReportDefinition().isGetAllDeviceToInterfaceMap()) {
                    for (DeviceSerial deviceSerial : grabRequestDevicesForAllInterfaceMapDevices) {
                        InterfaceInfoMap systemQueryAllInterfaceInfoMap = NFJobUtils
                                .getAllInterfaceInfoMap(historicalDeviceInfoService, hierarchyModel, deviceSerial);
                        deviceToAllInterfaceInfoMapBuilder.putDeviceInterfaceInfoMap(deviceSerial,
                                systemQueryAllInterfaceInfoMap);
                    }
                }
                else {
                    InterfaceInfoMap allInterfaceInfoMap = NFJobUtils
                            .getAllInterfaceInfoMap(historicalDeviceInfoService, hierarchyModel, grabRequestDeviceSerial);
                    deviceToAllInterfaceInfoMapBuilder.putDeviceInterfaceInfoMap(grabRequestDeviceSerial,
                            allInterfaceInfoMap);

                }

                // The options query runs only when flowOptionsTypeManager says the report
                // definition needs options data; its results go into flexFlowOptionsManager.
                if (NFJobUtils.doesJobRequireOptionsQuery(grabRequest.getReportDefinition(), flowOptionsTypeManager)) {
                    flowAggregationReportGrabJob.runOptionsQuery(serverNodeDistributionService, grabRequest,
                            grabRequestDeviceSerial, flexFlowOptionsManager);
                }
            }

            // The supplier is evaluated only when debug logging is enabled, which is also the only
            // case in which debugJobStartTime holds a real start time.
            LOGGER.debug("setup task 1 executionTime: {}", () -> System.currentTimeMillis() - debugJobStartTime);

            // When the requested serial is a summary serial, or a device absent from the loaded
            // maps, the builder may hold no entry for it. This map is only consulted on the
            // single-device paths below.
            InterfaceInfoMap requestedDeviceInterfaceInfoMap = deviceToAllInterfaceInfoMapBuilder
                    .getFromDeviceSerial(grabRequestDeviceSerial);

            try {

                // These stay null unless one of the setup branches below assigns them, and they
                // are passed to runFlowReport as they are.
                FastExporterIdInterfaceFilter fastExporterIdInterfaceFilter = null;
                ResolvedNFDisplayFilter[] taskFiltersForFastInterfaceFilter = null;

                // Assigned only for inbound/outbound split directions; for every other direction
                // runFlowReport receives null here.
                MultipleDirectionAggregationSetup multipleDirectionAggregationSetup = null;

                // The search string may be rewritten below, and the rewritten form is what is
                // evaluated and passed on to runFlowReport.
                String flexSearchString = grabRequest.getFlexSearchString();
                LOGGER.debug("flexSearchString: {}", flexSearchString);

                // A Network Users Summary report without a search string gets one built by
                // setUserIdLookup from user-id and pxGrid session data over the request's time
                // window.
                if (grabRequest.getReportDefinition()
                        .getReportType() == ReportTypeDto.NETWORK_USERS_SUMMARY
                        && Strings.isNullOrEmpty(flexSearchString)) {
                    flexSearchString = flowAggregationReportGrabJob.setUserIdLookup(userIdManager,
                            pxGridSessionStorageManager, grabRequest.getStartTime(), grabRequest.getEndTime());

                    LOGGER.debug("Modified flexSearchString for Network Users Summary report: {}", flexSearchString);
                }
                else if (grabRequest.getReportDefinition()
                        .getReportGroup() == ReportGroup.NETWORK_USERS
                        && !Strings.isNullOrEmpty(flexSearchString)
                        && !flexSearchString.contains("flow.user.startTime")
                        && !flexSearchString.contains("flow.user.endTime")) {
                    flexSearchString = "(" + flexSearchString + ")";
                    flexSearchString += " & flow.user.startTime=" + grabRequest.getStartTime()
                            + " & flow.user.endTime=" + grabRequest.getEndTime();
                }

                // Checked after the rewrites above, so a string produced by setUserIdLookup also
                // counts. An empty or null string takes the else branch that builds filters from
                // the requested device alone.
                if (flexSearchString != null && flexSearchString.length() > 0) {

                    if (grabRequestDeviceSerial.equals(ReportingConstants.ALL_WAN_DEVICES)) {
                        // Always appended, since "wan" inside a name or value does not restrict
                        // to WAN interfaces, and a repeated term does not change the result.
                        flexSearchString += " & wan";
                    }

                    NFDisplayFilter flexSearchFilter = null;

                    try {

                        // Passing viewDevicesForFlexSearch lets the evaluator limit matches to the
                        // user's devices; for all-view users it is null.
                        FlexFilterEntry flexFilterEntry = flexFilterEvaluator.evaluateFlexSearchString(
                                flexSearchString, viewDevicesForFlexSearch, expandToIncludeAllDevicesInSiteForSP);

                        // The cast selects log4j's lazy Supplier overload, so the filter entities
                        // and chains are fetched only when debug logging is enabled.
                        LOGGER.debug("filterEntities: {}", (Supplier<?>) flexFilterEntry::getFilterEntities);
                        LOGGER.debug("filterElementChains: {}", (Supplier<?>) flexFilterEntry::getFilterElementChains);

                        Pair<ResolvedNFDisplayFilter[], FastExporterIdInterfaceFilter> taskFilterAndExporterIdFilter = null;

                        // Direction types that map to no match type fall back to ANY, which is
                        // then used for the flex display filter below.
                        NFDataDirectionMatchType dataDirectionMatchType = NFJobUtils
                                .getDirectionMatchType(grabRequest.getDirectionType());
                        if (dataDirectionMatchType == null) {
                            dataDirectionMatchType = NFDataDirectionMatchType.ANY;
                        }

                        // if direction is inbound-outbound split, get directional filter setup
                        if (MultipleDirectionAggregationUtils.isInboundOutboundSeparatedDirection(grabRequest.getDirectionType())) {
                            multipleDirectionAggregationSetup = new MultipleDirectionAggregationSetup();

                            // get filter and exporter filter for inbound direction
                            taskFilterAndExporterIdFilter = getDirectionalFilterSetupWithFlexSearchString(
                                    historicalDeviceInfoService, configManager, customApplicationResolver,
                                    portAssignmentsManager, userDefinedEntityProperties, appGroupProperties,
                                    userIdManager, serverNodeDistributionService, pxGridSessionStorageManager,
                                    hierarchyModel, displayFilterManager, "Inbound", grabRequest.isSystemQuery(),
                                    grabRequest.getDeviceSerial(), grabRequest.getInterfaceName(),
                                    grabRequest.getStartTime(), grabRequest.getEndTime(), displayFilter,
                                    flexFilterEntry);
                            multipleDirectionAggregationSetup
                                    .setTaskFilterAndFastExporterIdInterfaceFilterInbound(taskFilterAndExporterIdFilter);

                            // get filter and exporter filter for outbound direction
                            taskFilterAndExporterIdFilter = getDirectionalFilterSetupWithFlexSearchString(
                                    historicalDeviceInfoService, configManager, customApplicationResolver,
                                    portAssignmentsManager, userDefinedEntityProperties, appGroupProperties,
                                    userIdManager, serverNodeDistributionService, pxGridSessionStorageManager,
                                    hierarchyModel, displayFilterManager, "Outbound", grabRequest.isSystemQuery(),
                                    grabRequest.getDeviceSerial(), grabRequest.getInterfaceName(),
                                    grabRequest.getStartTime(), grabRequest.getEndTime(), displayFilter,
                                    flexFilterEntry);
                            multipleDirectionAggregationSetup
                                    .setTaskFilterAndFastExporterIdInterfaceFilterOutbound(taskFilterAndExporterIdFilter);
                        }

                        // The factory carries the requested direction's match type. The options
                        // query scope uses the end time and the request's device serial, so a
                        // summary serial is passed unchanged.
                        NFDisplayFilterFactory displayFilterFactory = new NFDisplayFilterFactory(historicalDeviceInfoService, configManager,
                                customApplicationResolver, portAssignmentsManager, userDefinedEntityProperties,
                                appGroupProperties, userIdManager, serverNodeDistributionService,
                                pxGridSessionStorageManager, dataDirectionMatchType);

                        flexSearchFilter = displayFilterFactory.createNFDisplayFilterFromFlexFilterEntry(
                                new OptionsQueryScope(grabRequest.getEndTime(), grabRequest.getDeviceSerial()),
                                "flexSearchString", flexFilterEntry);

                        // A system query passes null device and interface so the setup is not
                        // limited to one device. Otherwise it is limited to the requested device
                        // and interface.
                        DeviceSerial deviceSerial = null;
                        String interfaceName = null;

                        if (!grabRequest.isSystemQuery()) {
                            deviceSerial = grabRequestDeviceSerial;
                            interfaceName = grabRequest.getInterfaceName();
                        }

                        // Combines the possibly reduced display filter with the single flex filter
                        // and the evaluator's filter entities into task filters, a fast
                        // exporter-id interface filter and a device list.
                        NFReportJobFilterSetupForAll setup = NFJobFlexFilterUtils
                                .setupReportFilterForFlexStringFilter(displayFilter,
                                        new NFDisplayFilter[] { flexSearchFilter }, grabRequest.getStartTime(),
                                        grabRequest.getDirectionType(), flexFilterEntry.getFilterEntities(),
                                        deviceSerial, interfaceName, displayFilterManager,
                                        historicalDeviceInfoService, hierarchyModel);

                        taskFiltersForFastInterfaceFilter = setup.getTaskFilters();
                        fastExporterIdInterfaceFilter = setup.getFastExporterIdInterfaceFilter();

                        // use the device list from the flex filter setup unless this is a system query
                        // without reduced visibility and without filter entities
                        if (!grabRequest.isSystemQuery() || flexFilterEntry.isReducedVisibility()
                                || flexFilterEntry.getFilterEntities().size() != 0) {
                            // For a non-system query this can list several devices, which later
                            // turns the grab into a multi-device run. For a system query it
                            // replaces the permitted device list built earlier.
                            deviceSerialsForSystemQuery = setup.getDeviceSerialForQuery();
                        }

                        // Devices introduced by the flex setup that have no interface map yet get
                        // one loaded; devices already in the builder are skipped, so each map is
                        // fetched once.
                        for (DeviceSerial deviceSerialForQuery : deviceSerialsForSystemQuery) {
                            if (deviceToAllInterfaceInfoMapBuilder
                                    .getFromDeviceSerial(deviceSerialForQuery) == null) {
                                InterfaceInfoMap systemQueryAllInterfaceInfoMap = NFJobUtils
                                        .getAllInterfaceInfoMap(historicalDeviceInfoService, hierarchyModel,
                                                deviceSerialForQuery);
                                deviceToAllInterfaceInfoMapBuilder.putDeviceInterfaceInfoMap(deviceSerialForQuery,
                                        systemQueryAllInterfaceInfoMap);
                            }
                        }
                    }
                    catch (InvalidFlexExpressionException ifee) {
                        // An invalid expression becomes a user-facing error that includes the
                        // parser's message and the offending expression.
                        LOGGER.error("invalid flex expression exception", ifee);

                        return flowAggregationReportGrabJob.newErrorInstance(new UnsupportedFlexAttributeException(
                                "Invalid flex search string. \n" + ifee.getMessage() + " (flex search: "
                                        + ifee.getExpression() + ")"));
                    }
                    catch (InterfaceFilterResolutionException e) {
                        // A missing interface and a device mismatch produce the same message,
                        // naming the interface the search referred to.
                        if (InterfaceFilterResolutionException.Cause.MISSING_INTERFACE
                                .equals(e.getExceptionCause())) {
                            LOGGER.error("interface filter resolution exception", e);
                            return flowAggregationReportGrabJob.newErrorInstance(new UnsupportedFlexAttributeException(
                                    "Invalid flex search string. \n\"" + e.getInterfaceName()
                                            + "\" is not an valid interface on this device."));
                        }
                        else if (InterfaceFilterResolutionException.Cause.DEVICE_MISMATCH
                                .equals(e.getExceptionCause())) {
                            LOGGER.error("interface filter resolution exception", e);
                            return flowAggregationReportGrabJob.newErrorInstance(new UnsupportedFlexAttributeException(
                                    "Invalid flex search string. \n\"" + e.getInterfaceName()
                                            + "\" is not an valid interface on this device."));
                        }
                        else if (InterfaceFilterResolutionException.Cause.MISSING_DEVICE
                                .equals(e.getExceptionCause())) {
                            // A missing device produces a message without an interface name,
                            // because the failure is about the device itself.
                            LOGGER.error("interface filter resolution exception", e);
                            return flowAggregationReportGrabJob.newErrorInstance(new UnsupportedFlexAttributeException(
                                    "Invalid flex search string. \nthis device is not valid"));
                        }
                    }
                    catch (Exception e) {
                        // Any other failure in the flex path, including a
                        // ConflictingTagFilterException from the directional helper, is reported
                        // as an invalid flex search rather than reaching the outer catch.
                        LOGGER.error("exception", e);

                        return flowAggregationReportGrabJob.newErrorInstance(new UnsupportedFlexAttributeException(
                                "Invalid flex search string. \n" + e.getMessage()));
                    }
                }

                // if no flex search string specified, get setup filter based on grabRequestDeviceSerial
                else {

                    // Without a flex search string, filters come only from the display filter and
                    // the requested device or the WAN device set; the device list for the query
                    // stays as built earlier.
                    Pair<ResolvedNFDisplayFilter[], FastExporterIdInterfaceFilter> taskFilterAndExporterIdFilter = null;

                    // if direction separation, get directional filter and exporter filter
                    if (MultipleDirectionAggregationUtils.isInboundOutboundSeparatedDirection(grabRequest.getDirectionType())) {
                        // Same split-direction handling as the flex path, except that the
                        // empty-search helper is called with "Inbound" and "Outbound".
                        multipleDirectionAggregationSetup = new MultipleDirectionAggregationSetup();

                        // get setup/filters for inbound direction
                        taskFilterAndExporterIdFilter = getDirectionalFilterSetupForEmptyFlexSearchString(
                                grabRequestDeviceSerial, wanService, deviceToAllInterfaceInfoMapBuilder, displayFilter,
                                "Inbound", requestedDeviceInterfaceInfoMap, grabRequest.getReportType(),
                                grabRequest.getInterfaceName());
                        multipleDirectionAggregationSetup
                                .setTaskFilterAndFastExporterIdInterfaceFilterInbound(taskFilterAndExporterIdFilter);

                        // get setup/filters for outbound direction
                        taskFilterAndExporterIdFilter = getDirectionalFilterSetupForEmptyFlexSearchString(
                                grabRequestDeviceSerial, wanService, deviceToAllInterfaceInfoMapBuilder, displayFilter,
                                "Outbound", requestedDeviceInterfaceInfoMap, grabRequest.getReportType(),
                                grabRequest.getInterfaceName());
                        multipleDirectionAggregationSetup
                                .setTaskFilterAndFastExporterIdInterfaceFilterOutbound(taskFilterAndExporterIdFilter);
                    }

                    // get setup/filters for the requested direction
                    taskFilterAndExporterIdFilter = getDirectionalFilterSetupForEmptyFlexSearchString(
                            grabRequestDeviceSerial, wanService, deviceToAllInterfaceInfoMapBuilder, displayFilter,
                            grabRequest.getDirectionType(), requestedDeviceInterfaceInfoMap, grabRequest.getReportType(),
                            grabRequest.getInterfaceName());

                    // The requested-direction pair supplies the task filters and fast exporter-id
                    // interface filter for runFlowReport; either part may be null when the
                    // helper's setup produced none.
                    taskFiltersForFastInterfaceFilter = taskFilterAndExporterIdFilter.getFirst();
                    fastExporterIdInterfaceFilter = taskFilterAndExporterIdFilter.getSecond();
                }

                // Built only after every device map has been added, including devices introduced
                // by the flex setup.
                DeviceToInterfaceInfoMap deviceToAllInterfaceInfoMap = deviceToAllInterfaceInfoMapBuilder.build();

                // The options manager receives the full device map for system queries or when the
                // flex setup listed devices; otherwise it receives only the requested device's
                // interface map. This test runs before the single-device case below clears the
                // list, so a lone flex-chosen device still selects the full map.
                if (grabRequest.isSystemQuery() || deviceSerialsForSystemQuery.size() > 0) {
                    NFJobUtils.setupFlexFlowOptionsManager(deviceToAllInterfaceInfoMap, null, originalDisplayFilter,
                            flexFlowOptionsManager);
                }
                else {
                    NFJobUtils.setupFlexFlowOptionsManager(null, requestedDeviceInterfaceInfoMap, originalDisplayFilter,
                            flexFlowOptionsManager);
                }

                // More than one queried device turns the run into a summary, keeping
                // ALL_WAN_DEVICES for WAN requests. Exactly one becomes the selected device, and
                // the list is cleared so the run is single-device. With none the requested serial
                // is kept. Example: an ALL_DEVICES request trimmed to {A} runs as device A with an
                // empty list.
                DeviceSerial selectedDeviceSerial = grabRequestDeviceSerial;

                if (deviceSerialsForSystemQuery.size() > 1) {
                    if (grabRequestDeviceSerial.equals(ReportingConstants.ALL_WAN_DEVICES)) {
                        selectedDeviceSerial = ReportingConstants.ALL_WAN_DEVICES;
                    }
                    else {
                        selectedDeviceSerial = ReportingConstants.ALL_DEVICES_SERIAL;
                    }
                }
                else if (deviceSerialsForSystemQuery.size() == 1) {
                    selectedDeviceSerial = deviceSerialsForSystemQuery.get(0);
                    deviceSerialsForSystemQuery.clear();
                }

                String selectedInterfaceName = grabRequest.getInterfaceName();

                // The "All Interfaces" choice is passed to runFlowReport as a null interface name.
                if ("All Interfaces".equals(selectedInterfaceName)) {
                    selectedInterfaceName = null;
                }

                // runFlowReport receives the untouched original filter alongside the derived task
                // filters, and its result is returned as the grab's result.
                return flowAggregationReportGrabJob.runFlowReport(grabRequest, selectedDeviceSerial,
                        selectedInterfaceName, grabRequest.getTotalDataSortBy(), flexSearchString, displayFilterName,
                        originalDisplayFilter, taskFiltersForFastInterfaceFilter, fastExporterIdInterfaceFilter,
                        deviceToAllInterfaceInfoMap, deviceSerialsForSystemQuery, flexFlowOptionsManager,
                        multipleDirectionAggregationSetup);

            }
            catch (InterfaceFilterResolutionException e) {
                // Interface resolution failures outside the flex path, such as those from the
                // empty-search setup, become an error result instead of a JobExecutionException.
                return flowAggregationReportGrabJob.newErrorInstance(e);
            }

        }
        catch (Exception e) {
            // Every other exception from setup or the report run is logged and rethrown as
            // JobExecutionException.
            LOGGER.error("", e);

            throw new JobExecutionException(e);
        }
    }

    /**
     * Return set of device serials for system query
     */
    public static Set<DeviceSerial> getDeviceSerialSet(List<HistoricalDeviceInfo2> historicalDeviceInfoList) {
        // Duplicate serials in the list collapse into one entry, and an empty list yields an empty
        // set. The caller narrows the returned set with retainAll, so it must stay a fresh,
        // mutable set.
        Set<DeviceSerial> deviceSerialsForSystemQuery = new HashSet<>();
        for (HistoricalDeviceInfo2 deviceInfo : historicalDeviceInfoList) {
            deviceSerialsForSystemQuery.add(deviceInfo.getDeviceSerial());
        }
        return deviceSerialsForSystemQuery;
    }

    /**
     * Gets the setup/filter and fast exporter interface filter for use with flex string when flexSearchString empty.
     * Note: When flex search is NOT empty, use getDirectionalFilterSetupWithFlexSearchString().
     */
    private static ImmutablePair<ResolvedNFDisplayFilter[], FastExporterIdInterfaceFilter> getDirectionalFilterSetupForEmptyFlexSearchString(
            DeviceSerial grabRequestDeviceSerial, WanService wanService,
            DeviceToInterfaceInfoMap.Builder deviceToAllInterfaceInfoMapBuilder, ResolvedNFDisplayFilter displayFilter,
            String direction, InterfaceInfoMap requestedDeviceInterfaceInfoMap, ReportTypeDto reportType,
            String interfaceName) {
        // The checks cover the requested serial, the WAN service, the map builder, the display
        // filter, the report type and the interface name. The direction and requested-device map
        // are not checked, because the map is used only in the single-device branch.
        ValidationUtils.checkAllNull(grabRequestDeviceSerial, wanService, deviceToAllInterfaceInfoMapBuilder,
                displayFilter, reportType, interfaceName);

        ResolvedNFDisplayFilter[] taskFiltersForFastInterfaceFilter = null;
        FastExporterIdInterfaceFilter fastExporterIdInterfaceFilter = null;
        NFReportJobFilterSetup nfReportJobFilterSetup;

        // ALL_WAN_DEVICES builds the setup from the WAN service's map of each device to its WAN
        // interface names. Any other serial uses the requested device's interface map and
        // interface name.
        if (grabRequestDeviceSerial.equals(ReportingConstants.ALL_WAN_DEVICES)) {
            ImmutableMap<DeviceSerial, ImmutableList<String>> deviceToWanInterfacesMap = wanService
                    .getDeviceToWanInterfacesMap();

            nfReportJobFilterSetup = NFJobFilterUtils.setupReportFilterForAllWanDevices(deviceToWanInterfacesMap,
                    deviceToAllInterfaceInfoMapBuilder, displayFilter, direction);
        }
        else {
            nfReportJobFilterSetup = NFJobFilterUtils.setupReportFilterForDevice(grabRequestDeviceSerial,
                    requestedDeviceInterfaceInfoMap, displayFilter, interfaceName, direction);
        }

        // A null setup leaves both parts of the returned pair null.
        if (nfReportJobFilterSetup != null) {
            ResolvedFlowInterfaceFilter[] interfaceFilters = nfReportJobFilterSetup.getInterfaceFilters();
            taskFiltersForFastInterfaceFilter = nfReportJobFilterSetup.getTaskFilters();

            // The fast exporter-id filter is built from the interface filters alone, with an empty
            // first set and an empty third list; without interface filters it stays null while the
            // task filters are still returned.
            if (interfaceFilters != null) {
                NFReportJobTagFilterSetup fastInterfaceSetup = new NFReportJobTagFilterSetup(
                        Collections.emptySet(), Arrays.asList(interfaceFilters), Collections.emptyList());
                fastExporterIdInterfaceFilter = fastInterfaceSetup.getFastExporterIdInterfaceFilter();
            }
        }

        return new ImmutablePair<>(taskFiltersForFastInterfaceFilter, fastExporterIdInterfaceFilter);
    }

    /**
     * Gets the setup/filter and fast exporter interface filter for use with flex string when flexSearchString not
     * empty. Note: When flex search IS empty, use getDirectionalFilterSetupForEmptyFlexSearchString().
     */
    private static ImmutablePair<ResolvedNFDisplayFilter[], FastExporterIdInterfaceFilter> getDirectionalFilterSetupWithFlexSearchString(
            HistoricalDeviceInfoService historicalDeviceInfoService, SdfConfigManager configManager,
            CustomApplicationResolver customApplicationResolver, PortAssignmentsManager portAssignmentsManager,
            UserDefinedEntityProperties userDefinedEntityProperties,
            KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties,
            UserIdManager userIdManager, ServerNodeDistributionService serverNodeDistributionService,
            PxGridSessionStorageManager pxGridSessionStorageManager, HierarchyMonitorModel hierarchyModel,
            NFDisplayFilterServerManager displayFilterManager, String direction, boolean isSystemQuery,
            DeviceSerial grabRequestDeviceSerial, String grabRequestInterfaceName, long startTime, long endTime,
            ResolvedNFDisplayFilter displayFilter, FlexFilterEntry flexFilterEntry)
            throws InterfaceFilterResolutionException, ConflictingTagFilterException {

        // Unlike the inline flex setup in execute, this works from a direction string, does not
        // change the device list and loads no interface maps; it only returns the filter pair for
        // that direction.
        ValidationUtils.checkAllNull(historicalDeviceInfoService, configManager, customApplicationResolver,
                portAssignmentsManager, userDefinedEntityProperties, appGroupProperties, userIdManager,
                serverNodeDistributionService, pxGridSessionStorageManager, hierarchyModel, displayFilterManager,
                grabRequestDeviceSerial, grabRequestInterfaceName, displayFilter, flexFilterEntry);

        // Strings that map to no match type fall back to ANY, as in execute.
        NFDataDirectionMatchType dataDirectionMatchType = NFJobUtils.getDirectionMatchType(direction);
        if (dataDirectionMatchType == null) {
            dataDirectionMatchType = NFDataDirectionMatchType.ANY;
        }

        ResolvedNFDisplayFilter[] taskFiltersForFastInterfaceFilter = null;
        FastExporterIdInterfaceFilter fastExporterIdInterfaceFilter = null;

        // A new factory is built for each call, so the inbound and outbound filters each carry
        // their own match type.
        NFDisplayFilterFactory displayFilterFactory = new NFDisplayFilterFactory(historicalDeviceInfoService, configManager,
                customApplicationResolver, portAssignmentsManager, userDefinedEntityProperties, appGroupProperties,
                userIdManager, serverNodeDistributionService, pxGridSessionStorageManager, dataDirectionMatchType);

        // The scope uses the end time and the request's device serial, matching the flex filter
        // built in execute.
        NFDisplayFilter flexSearchFilter = displayFilterFactory.createNFDisplayFilterFromFlexFilterEntry(
                new OptionsQueryScope(endTime, grabRequestDeviceSerial), "flexSearchString", flexFilterEntry);

        DeviceSerial deviceSerial = null;
        String interfaceName = null;

        // Same rule as execute: a system query passes null device and interface, and any other
        // query is limited to the requested device and interface.
        if (!isSystemQuery) {
            deviceSerial = grabRequestDeviceSerial;
            interfaceName = grabRequestInterfaceName;
        }

        // The direction string given here, not the request's direction type, decides the direction
        // of the task filters and fast exporter-id filter.
        NFReportJobFilterSetupForAll setup = NFJobFlexFilterUtils.setupReportFilterForFlexStringFilter(displayFilter,
                new NFDisplayFilter[] { flexSearchFilter }, startTime, direction,
                flexFilterEntry.getFilterEntities(), deviceSerial, interfaceName, displayFilterManager,
                historicalDeviceInfoService, hierarchyModel);

        taskFiltersForFastInterfaceFilter = setup.getTaskFilters();
        fastExporterIdInterfaceFilter = setup.getFastExporterIdInterfaceFilter();

        return new ImmutablePair<>(taskFiltersForFastInterfaceFilter, fastExporterIdInterfaceFilter);

    }

}

/*
 * Builds an aggregation report with one summary row for each device the requesting user may view,
 * optionally narrowed by a flex search expression. execute first collects the viewable device
 * serials, then resolves the search string against them, then bulk-builds device resources.
 * parseResults turns each resource into an aggregation key and a map of display strings, and
 * passes them to getResource as summary data with an empty time series. Both steps share the
 * cancellation flag that cancel sets, and each returns an empty list once it sees the flag. The
 * group-name lookup is built from the group service at parse time, not during execute.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.monitor.DebuggingTimer;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.controllers.InfoElementsController;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.FlexSearchEntityExpressionOnlyValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.DeviceResource;
import com.melritix.lanet.server.rest.resources.DeviceResourceFactory;
import com.melritix.lanet.server.rest.resources.InfoElementResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DevicesReport extends QosSingleResourceReport<List<DeviceResource>> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Each InfoElementResource field ties one report column to an SNMP info element id. Its getId
     * value keys the summary map in parseResults, and its info element id is listed in
     * getSummaryInfoElementIds.
     */
    private final InfoElementResource deviceSerialInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.DEVICE_SERIAL.getId());
    /**
     * The serial string element is the only key element returned by getKeyInfoElementIds.
     */
    private final InfoElementResource deviceSerialStringInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_DEVICE_SERIAL_STRING.getId());
    private final InfoElementResource deviceSiteInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_DEVICE_SITE.getId());
    private final InfoElementResource deviceIpAddressInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.DEVICE_ADDRESS_IPV4.getId());
    private final InfoElementResource deviceNodeNameInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_NODE.getId());
    private final InfoElementResource deviceTagsInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_TAGS.getId());
    private final InfoElementResource deviceGroupInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_GROUP.getId());
    private final InfoElementResource deviceModelInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_MODEL.getId());
    private final InfoElementResource iosVersionInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_OS_VERSION.getId());
    private final InfoElementResource deviceDescriptionInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_DESCRIPTION.getId());

    private final RemoteServerServices remoteServerServices;
    private final SdfConfigManager configManager;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final HierarchyMonitorModel hierarchyModel;
    private final CapacityService capacityService;
    private final GroupService groupService;
    private final FlexSearchStringDeviceResolver flexSearchStringDeviceResolver;
    /**
     * An AtomicBoolean, so a cancel from another thread is seen. execute checks it once after
     * device resolution, and parseResults checks it before each device, so a cancelled run returns
     * an empty list rather than partial rows.
     */
    private final AtomicBoolean isCancelled = new AtomicBoolean();

    /**
     * Only stores the collaborators. Nothing is queried until execute and parseResults run.
     */
    DevicesReport(final RemoteServerServices remoteServerServices,
                  final SdfConfigManager configManager,
                  final UserDefinedEntityProperties userDefinedEntityProperties,
                  final HierarchyMonitorModel hierarchyModel,
                  final CapacityService capacityService,
                  final GroupService groupService,
                  final FlexSearchStringDeviceResolver flexSearchStringDeviceResolver) {
        this.remoteServerServices = remoteServerServices;
        this.configManager = configManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.hierarchyModel = hierarchyModel;
        this.capacityService = capacityService;
        this.groupService = groupService;
        this.flexSearchStringDeviceResolver = flexSearchStringDeviceResolver;
    }

    @Override
    protected List<InfoElementId> getKeyInfoElementIds() {
        return Collections.singletonList(deviceSerialStringInfoElementResource.getInfoElementId());
    }

    @Override
    protected InfoElementId getTimeSeriesInfoElementId() {
        // No time series element: the report is a flat table, and parseResults passes an empty
        // list as series data.
        return null;
    }

    @Override
    protected Collection<InfoElementId> getSummaryInfoElementIds() {
        // Lists the ten elements that parseResults puts into every summary map, one per column.
        return Arrays.asList(deviceSerialInfoElementResource.getInfoElementId(),
                deviceSerialStringInfoElementResource.getInfoElementId(),
                deviceIpAddressInfoElementResource.getInfoElementId(),
                deviceSiteInfoElementResource.getInfoElementId(),
                deviceNodeNameInfoElementResource.getInfoElementId(),
                deviceTagsInfoElementResource.getInfoElementId(),
                deviceGroupInfoElementResource.getInfoElementId(),
                deviceModelInfoElementResource.getInfoElementId(),
                iosVersionInfoElementResource.getInfoElementId(),
                deviceDescriptionInfoElementResource.getInfoElementId());
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        // The single AGGREGATION type is also what ExecutionTypeValidator is given to accept.
        return Collections.singletonList(ChartType.AGGREGATION);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // A fresh set is built on each call, so callers may modify it without affecting the
        // report.
        Set<QueryParameterType<?>> types = new HashSet<>();
        types.add(QueryParameterType.FLEX_SEARCH);
        types.add(QueryParameterType.EXECUTION_TYPE);
        return types;
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        List<ParameterValidator> validators = new ArrayList<>();
        validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
        // This validator restricts the flex search parameter to entity expressions, the form the
        // device resolver receives in execute.
        validators.add(new FlexSearchEntityExpressionOnlyValidator());
        return validators;
    }

    @Override
    protected List<DeviceResource> execute() {
        final UserAccountManager userAccountManager = remoteServerServices.getUserAccountManager();
        final HistoricalDeviceInfoService historicalDeviceInfoService = remoteServerServices.getHistoricalDeviceInfoService();
        final String flexSearchString = getValue(QueryParameterType.FLEX_SEARCH);
        // Get the proper set of devices we are authorized to see and produce the resources.
        final DebuggingTimer executionTimer = new DebuggingTimer();
        // Authorization comes first, and the resulting set is passed to the resolver as the
        // candidate devices for the search.
        final Set<DeviceSerial> viewableDevices = UserDeviceUtils.getViewableDeviceSerials(
                userAccountManager,
                historicalDeviceInfoService,
                configManager,
                getUsername(),
                false);
        Set<DeviceSerial> devices = viewableDevices;
        // Narrow the viewable devices down to those matched by the flex search.
        if (flexSearchString != null && !flexSearchString.isEmpty()) {
            devices = flexSearchStringDeviceResolver.resolveDevices(flexSearchString, viewableDevices);
        }

        // Checked after resolution and before the bulk build. A cancel that arrives during
        // generateBulkResources is only noticed in parseResults.
        if (isCancelled.get()) {
            return Collections.emptyList();
        }

        // Started here, so the debug line times only the bulk build, not authorization or the
        // search.
        executionTimer.start();

        // All resolved devices are built in one call with the factory's ACCEPT_ALL_INTERFACES
        // filter. The returned list's order becomes the row order in parseResults.
        final List<DeviceResource> deviceResources = DeviceResourceFactory.generateBulkResources(
                configManager,
                historicalDeviceInfoService,
                userDefinedEntityProperties,
                hierarchyModel,
                capacityService,
                groupService,
                null,
                devices,
                DeviceResourceFactory.ACCEPT_ALL_INTERFACES,
                true);

        executionTimer.stop();
        // The method reference lets Log4j format the time only when debug logging is enabled.
        LOGGER.debug("Creating resources bulk: {}", executionTimer::getFormattedTime);

        return deviceResources;
    }

    @Override
    public void cancel() {
        // Only raises the flag. Work already under way stops at its next check, not immediately.
        isCancelled.set(true);
    }

    @Override
    protected List<AggregationResultsResource> parseResults(List<DeviceResource> results) {
        final DebuggingTimer parsingTimer = new DebuggingTimer();
        parsingTimer.start();

        // Later puts overwrite earlier ones, so a device in several groups gets the name of the
        // last group iterated. A device in no group gets null.
        Collection<Group2> groups = groupService.getGroupList();
        Map<DeviceSerial, String> serialToGroupNameMap = new HashMap<>();
        for (Group2 group : groups) {
            Set<DeviceSerial> members = group.getMembers();
            for (DeviceSerial deviceSerial : members) {
                serialToGroupNameMap.put(deviceSerial, group.getName());
            }
        }

        List<Pair<AggregationKey, Map<String, Object>>> summaryData = new ArrayList<>();

        for (DeviceResource deviceResource : results) {
            // Checked for each device, so a cancel during parsing discards the rows built so far.
            if (isCancelled.get()) {
                return Collections.emptyList();
            }
            final DeviceSerial deviceSerial = deviceResource.getSerial();
            final String ipAddress = deviceResource.getAddress().format();
            final String description = deviceResource.getSystemDescription();
            // Absent values stay null and are still put into the map, so every row carries all ten
            // keys.
            String model = null;
            // The OS version object is shown through its toString, or null when the resource has
            // none.
            String osVersion = deviceResource.getOsVersion() != null ? deviceResource.getOsVersion().toString() : null;
            String site = null;
            String node = null;
            String tags = null;
            String group = serialToGroupNameMap.get(deviceSerial);
            // Get vendor product to display model
            final VendorProduct vendorProduct = deviceResource.getVendorProduct();
            if (vendorProduct != null) {
                model = vendorProduct.getModel();
            }

            final EntityTag siteEntity = deviceResource.getSite();
            final Set<EntityTag> tagsEntities = deviceResource.getTags();
            if (siteEntity != null) {
                site = siteEntity.getDisplayName();
            }

            if (tagsEntities != null && !tagsEntities.isEmpty()) {
                // Display names are joined with a comma and space; tags "A" and "B" give "A, B". A
                // null or empty tag set leaves tags null.
                tags = tagsEntities.stream().map(EntityTag::getDisplayName).collect(Collectors.joining(", "));
            }
            NodeId nodeId = deviceResource.getNodeId();
            if (nodeId != null) {
                // The node name comes from the node manager. A node id with no registered info
                // leaves node null.
                NodeInfo nodeInfo = remoteServerServices.getNodeManager().getNodeInfo(nodeId);
                if (nodeInfo != null) {
                    node = nodeInfo.getName();
                }
            }

            // The key holds only the serial string, stored under the device serial element's id,
            // so each device yields its own key.
            final AggregationKey key = new AggregationKey();
            key.addInfoElementResourceIdValuePair(deviceSerialInfoElementResource.getId(), deviceSerial.getSerialString());

            final Map<String, Object> summaryMap = new HashMap<>();
            // In this report we use all these data from summary result
            summaryMap.put(deviceSerialInfoElementResource.getId(), deviceSerial.getSerialString());
            // Both serial columns carry the same serial string.
            summaryMap.put(deviceSerialStringInfoElementResource.getId(), deviceSerial.getSerialString());
            summaryMap.put(deviceIpAddressInfoElementResource.getId(), ipAddress);
            summaryMap.put(deviceModelInfoElementResource.getId(), model);
            summaryMap.put(deviceNodeNameInfoElementResource.getId(), node);
            summaryMap.put(deviceSiteInfoElementResource.getId(), site);
            summaryMap.put(deviceTagsInfoElementResource.getId(), tags);
            summaryMap.put(deviceGroupInfoElementResource.getId(), group);
            summaryMap.put(iosVersionInfoElementResource.getId(), osVersion);
            summaryMap.put(deviceDescriptionInfoElementResource.getId(), description);

            summaryData.add(new ImmutablePair<>(key, summaryMap));
        }

        // Stopped, reset and restarted, so the second debug line times only getResource.
        parsingTimer.stop();
        LOGGER.debug("Creating the summary information: {}", parsingTimer::getFormattedTime);
        parsingTimer.reset();
        parsingTimer.start();

        // The empty first list is the time series data, consistent with getTimeSeriesInfoElementId
        // returning null.
        final AggregationResultsResource resource = getResource(new ArrayList<>(), summaryData);

        parsingTimer.stop();
        LOGGER.debug("Creating the resource: {}", parsingTimer::getFormattedTime);

        // All devices go into a single aggregation resource.
        return Collections.singletonList(resource);
    }
}

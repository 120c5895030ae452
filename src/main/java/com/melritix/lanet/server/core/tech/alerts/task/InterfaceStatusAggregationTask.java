/*
 * Counts alerts per pair of device serial and interface index for a dashboard, then turns those
 * counts into flex data rows that also carry interface details. createKey takes the key from each
 * sample's INTERFACE_INDEX field. aggregateData adds 1 to one of three counters, and
 * createAggregationDefinition sums each counter. parseAggregatedData resolves each index to an
 * interface name and builds one row per interface through createEntry, and it also adds zero-count
 * rows for the interfaces of the queried devices that got no alerts. Row values must follow the
 * field order set in createOutputTemplate; bandwidth and utilization come from maps given to the
 * constructor, with -1 marking a missing value.
 */
package com.melritix.lanet.server.core.tech.alerts.task;

import com.google.common.base.Functions;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.log.Log4jMsgLoggers;
import com.melritix.commons.log.MsgLogger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Sample;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardNameMappings;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerGroup;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataImpl;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.wan.WanType;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;
import com.melritix.lanet.server.rest.resources.DeviceResource;
import com.melritix.lanet.server.rest.resources.DeviceResourceFactory;
import com.melritix.lanet.server.rest.resources.InterfaceResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The {@link InterfaceStatusAggregationTask} implementation for aggregating interface status alerts
 */
public class InterfaceStatusAggregationTask extends NxDashboardAggregationTask<Pair<DeviceSerial, Integer>> {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Throttled warning that createKey logs, with the device serial as its argument, when a record
     * has no interface index.
     */
    private static final MsgLogger NO_INTERFACE_FOUND = Log4jMsgLoggers.createThrottled(LOGGER, Level.WARN, "No interface index found for device %1$s", 1000L); //$NON-NLS-1$
    /**
     * Sentinel index compared against in parseAggregatedData; keys with it get no interface name
     * and produce no alert row.
     */
    private static final int INVALID_INTERFACE = -1;
    private static final float INVALID_CAPACITY = -1;
    private static final float INVALID_BANDWIDTH = -1;

    /**
     * Trigger group to counter field id, filled once in the constructor and read by aggregateData
     * for alerts that are neither interface errors nor congestion drops.
     */
    private final Map<TriggerGroup, InfoElementId> triggerGroupToFieldType = new HashMap<>();
    /**
     * The alert counters, in a fixed order that sets the tail of the output template, the order of
     * counter values in each row and how many zeros a no-alert row gets.
     */
    private final List<InfoElement<UnsignedLong>> aggregatedFieldTypes = new ArrayList<>();
    private final HistoricalDeviceInfoService historicalService;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final SdfConfigManager configManager;
    private final HierarchyMonitorModel hierarchyModel;
    private final CapacityService capacityService;
    private final GroupService groupService;
    /**
     * Device serial to interface name to a pair of (input, output) QoS bandwidth averages, read by
     * getInterfaceBandwidth with an exact name lookup.
     */
    private final Map<DeviceSerial, Map<String, Pair<Float, Float>>> deviceInterfaceBwMap;
    /**
     * Device serial to interface name to a pair of (input, output) average utilization values,
     * read by getInterfaceCapacity.
     */
    private final Map<DeviceSerial, Map<String, Pair<Float, Float>>> deviceInterfaceCapacityMap;
    /**
     * When not empty, limits parseAggregatedData to the serials among its keys; the same map is
     * also passed to the superclass.
     */
    private final Map<DeviceSerial, Set<Integer>> serialToIfIndexMap;
    /**
     * When not empty, limits the zero-count rows of each device to the interface names listed here
     * for that serial.
     */
    private final Map<DeviceSerial, Set<String>> serialToIfNameMap;

    public InterfaceStatusAggregationTask(AlertStoreManager alertStore, HistoricalDeviceInfoService historicalService, AlertsManager alertsManager,
                                          UserDefinedEntityProperties userDefinedEntityProperties, SdfConfigManager configManager, HierarchyMonitorModel hierarchyModel,
                                          CapacityService capacityService,
                                          GroupService groupService, final Set<DeviceSerial> viewableDeviceSerials, long startTime, long endTime,
                                          Map<DeviceSerial, Map<String, Pair<Float, Float>>> deviceInterfaceBwMap,
                                          Map<DeviceSerial, Map<String, Pair<Float, Float>>> deviceInterfaceCapacityMap,
                                          Map<DeviceSerial, Set<Integer>> serialToIfIndexMap,
                                          Map<DeviceSerial, Set<String>> serialToIfNameMap) {
        super(alertStore, historicalService, alertsManager, configManager, hierarchyModel, viewableDeviceSerials, startTime, endTime, serialToIfIndexMap);
        ValidationUtils.checkAllNull(groupService, serialToIfNameMap);
        this.historicalService = historicalService;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.configManager = configManager;
        this.hierarchyModel = hierarchyModel;
        this.capacityService = capacityService;
        this.groupService = groupService;
        this.deviceInterfaceBwMap = deviceInterfaceBwMap;
        this.deviceInterfaceCapacityMap = deviceInterfaceCapacityMap;
        this.serialToIfIndexMap = serialToIfIndexMap;
        this.serialToIfNameMap = serialToIfNameMap;

        // Copies the dashboard mapping so that later changes to the source map do not reach this
        // task.
        this.triggerGroupToFieldType.putAll(AlertsDashboardNameMappings.getTriggerGroupInfoElementIdMap());
        // Three counters; their order here must match how parseAggregatedData and createEntry
        // append counter values after the fixed fields.
        this.aggregatedFieldTypes.addAll(Arrays.asList(
                SnmpInfoElements.LIVEACTION_INTERFACE_ERRORS_ALERTS,
                SnmpInfoElements.LIVEACTION_CONGESTION_DROPS,
                SnmpInfoElements.LIVEACTION_ALERT_OTHER));
    }

    @Override
    protected Template createOutputTemplate() {
        // Sixteen fixed fields whose order is mirrored one for one by the entryValues list built
        // in createEntry; reordering either side without the other misaligns every row.
        Template.Builder templateBuilder = new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_GROUP)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DEVICE_SITE)
                .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_NAME)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_TYPE)
                .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_DESCRIPTION)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_WAN)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_INTERFACE_INPUT_CAPACITY)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_INTERFACE_OUTPUT_CAPACITY)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_INTERFACE_LABEL)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_TAGS)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_STATUS_MAPPED)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_QOS_IN_BANDWIDTH_AVG)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_QOS_OUT_BANDWIDTH_AVG)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_AVG_UTILIZATION_PERC_IN)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_AVG_UTILIZATION_PERC_OUT);

        // The counter fields go last, in aggregatedFieldTypes order, matching the values appended
        // at the end of createEntry.
        for (InfoElement<UnsignedLong> infoElement : aggregatedFieldTypes) {
            templateBuilder.addFieldWithMaxLength(infoElement);
        }

        return templateBuilder.build();
    }

    @Override
    protected void aggregateData(FlexIntervalDataImpl runningAggregate, TriggerDescriptor triggerDescriptor) {
        // Each alert adds exactly 1 to one counter. Interface error and congestion drop checks
        // come first, then the trigger group mapping, and anything left goes to
        // LIVEACTION_ALERT_OTHER.
        if (isInterfaceErrorAlert(triggerDescriptor)) {
            runningAggregate.aggregate(SnmpInfoElements.LIVEACTION_INTERFACE_ERRORS_ALERTS.getId(), 1L);
        } else if (isCongestionDropAlert(triggerDescriptor)) {
            runningAggregate.aggregate(SnmpInfoElements.LIVEACTION_CONGESTION_DROPS.getId(), 1L);
        } else {
            InfoElementId aggregatedInfoElementId = triggerGroupToFieldType.get(triggerDescriptor.getGroup());

            // The mapped id is used only if the cached aggregation definition includes it, so an
            // alert whose group maps to some other field is counted as other instead. For example,
            // a group mapped to a field outside the three counters increments
            // LIVEACTION_ALERT_OTHER.
            if (aggregatedInfoElementId != null && getCachedAggregationDefinition().getInfoElementIds().contains(aggregatedInfoElementId)) {
                runningAggregate.aggregate(aggregatedInfoElementId, 1L);
            } else {
                runningAggregate.aggregate(SnmpInfoElements.LIVEACTION_ALERT_OTHER.getId(), 1L);
            }
        }

        // Counts the alert toward the key's entry total whichever counter was incremented.
        runningAggregate.addEntryCount();
    }

    @Override
    protected List<FlexDataEntry> parseAggregatedData(Map<Pair<DeviceSerial, Integer>, FlexIntervalDataImpl> aggregateData) {
        // foundInterfaces records the serial and name pairs that already got a row, so the
        // no-alert pass below does not emit a second row for them.
        List<FlexDataEntry> entries = new ArrayList<>();
        Set<Pair<DeviceSerial, String>> foundInterfaces = new HashSet<>();

        // Filter device serials based on the serialToIfIndexMap (if present)
        Set<DeviceSerial> nodeDeviceSerials = getDeviceSerialsToQueryForOnNode();

        if (!serialToIfIndexMap.isEmpty()) {
            nodeDeviceSerials.retainAll(serialToIfIndexMap.keySet());
        }

        List<DeviceResource> deviceResources = DeviceResourceFactory.generateBulkResources(configManager, historicalService, userDefinedEntityProperties, hierarchyModel, capacityService, groupService, null, nodeDeviceSerials, DeviceResourceFactory.ACCEPT_ALL_INTERFACES, false);
        // Indexes the resources by serial; if two resources share a serial, the later one in the
        // list is kept.
        Map<DeviceSerial, DeviceResource> deviceResourcesMap = deviceResources.stream().collect(Collectors.toMap(DeviceResource::getSerial, Functions.identity(), (resource1, resource2) -> resource2));  // choose any on conflict

        for (Map.Entry<Pair<DeviceSerial, Integer>, FlexIntervalDataImpl> aggregateDataEntry : aggregateData.entrySet()) {
            Pair<DeviceSerial, Integer> key = aggregateDataEntry.getKey();
            DeviceSerial deviceSerial = key.getFirst();
            Integer interfaceIndex = key.getSecond();
            // Stays empty for the sentinel index, so such keys fall into the name error branch
            // below and are skipped.
            String interfaceName = "";
            // The Integer is unboxed for this comparison with the int sentinel.
            if (interfaceIndex != INVALID_INTERFACE) {
                // Resolves the index to a name through the historical device info, because rows
                // and the bandwidth and utilization maps are keyed by name.
                interfaceName = historicalService.getInterfaceName(deviceSerial, interfaceIndex.longValue());
            } else {
                LOGGER.error(String.format("Alert was received for device serial %s with no interface index", deviceSerial.getSerialString()));
            }
            if (interfaceName == null || interfaceName.isEmpty()) {
                LOGGER.error(String.format("Unable to get an interface name for %s on interface index %d", deviceSerial.getSerialString(), interfaceIndex));
            } else {
                List<UnsignedLong> aggregatedFields = new ArrayList<>();
                // A counter never hit for this key reads as null and is written as 0. For example,
                // two error alerts and nothing else give the values 2, 0, 0.
                for (InfoElement<UnsignedLong> infoElement : this.aggregatedFieldTypes) {
                    Long aggregatedValue = aggregateDataEntry.getValue().getAggregatedValue(infoElement.getId());
                    if (aggregatedValue == null) {
                        aggregatedValue = 0L;
                    }
                    aggregatedFields.add(new UnsignedLong(aggregatedValue));
                }

                // A null entry adds nothing, and the interface is then not marked as found, so the
                // second pass below may try it again with zero counters.
                FlexDataEntry entry = createEntry(deviceSerial, interfaceName, deviceResourcesMap, groupService, aggregatedFields);

                if (entry != null) {
                    entries.add(entry);
                    foundInterfaces.add(new ImmutablePair<>(deviceSerial, interfaceName));
                }
            }
        }

        //Create entries for all the interfaces which had no alerts
        for (DeviceSerial deviceSerial : nodeDeviceSerials) {
            // Collects the distinct interface names of each queried device's resource, to be
            // checked against the names that already have rows.
            Set<String> interfaceNames = deviceResourcesMap.get(deviceSerial).getInterfaces().stream().map(InterfaceResource::getName).distinct().collect(Collectors.toSet());
            if (!serialToIfNameMap.isEmpty()) {
                // Keeps only the names listed for this serial in serialToIfNameMap.
                interfaceNames.retainAll(serialToIfNameMap.get(deviceSerial));
            }
            for (String interfaceName : interfaceNames) {
                // The match is exact on serial and name, whereas getInterfaceResource ignores case
                // when it finds the interface resource.
                if (!foundInterfaces.contains(new ImmutablePair<>(deviceSerial, interfaceName))) {
                    List<UnsignedLong> aggregatedFields = new ArrayList<>();
                    // One zero per counter, the same count as the counter fields in the template.
                    for (int i = 0, size = this.aggregatedFieldTypes.size(); i < size; i++) {
                        aggregatedFields.add(new UnsignedLong(0));
                    }

                    FlexDataEntry entry = createEntry(deviceSerial, interfaceName, deviceResourcesMap, groupService, aggregatedFields);

                    if (entry != null) {
                        entries.add(entry);
                    }
                }
            }
        }

        return entries;
    }

    @Override
    protected Pair<DeviceSerial, Integer> createKey(Sample<String, DeviceSerial, DataRecord> sample) {
        // The sample's band is the device serial, and its value is the flow record holding the
        // alert fields.
        DeviceSerial deviceSerial = sample.getBand();
        DataRecord dataRecord = sample.getValue();

        try {
            // Checks for the field before reading it, so a record without an index logs the
            // throttled warning instead of going through the read exception path.
            if (dataRecord.hasInfoElementId(SnmpInfoElements.INTERFACE_INDEX.getId())) {
                UnsignedInteger interfaceIndex = dataRecord.readFieldValue(SnmpInfoElements.INTERFACE_INDEX);

                // The unsigned index is narrowed with intValue to form the key's second element.
                return new ImmutablePair<>(deviceSerial, interfaceIndex.intValue());
            } else {
                NO_INTERFACE_FOUND.log(deviceSerial);
            }
        } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
            LOGGER.error("Unable to read the interface index from record", e);
        }

        // Returns null when the index is missing or cannot be read.
        return null;
    }

    @Override
    protected FlexAggregationAlgorithmDefinition createAggregationDefinition() {
        FlexAggregationAlgorithmDefinition.Builder flexAggDefBuilder = FlexAggregationAlgorithmDefinition.builder();

        for (InfoElement<UnsignedLong> pair : this.aggregatedFieldTypes) {
            // Every counter is summed, so the per-alert increments of 1 add up; three error alerts
            // on one interface give a total of 3.
            flexAggDefBuilder.addOrUpdateAggregationMethod(pair.getId(), FlexAggregationAlgorithms.SUM);
        }
        return flexAggDefBuilder.build();
    }

    private FlexDataEntry createEntry(DeviceSerial deviceSerial, String interfaceName, Map<DeviceSerial, DeviceResource> deviceResourcesMap, GroupService groupService, List<UnsignedLong> aggregatedFields) {
        // deviceResource and interfaceResource may both be null, in which case the defaults below
        // stay in place.
        DeviceResource deviceResource = deviceResourcesMap.get(deviceSerial);
        InterfaceResource interfaceResource = getInterfaceResource(deviceResource, interfaceName);

        //Default values for entry fields
        String group = "";
        // Text fields default to empty strings and capacities to -1L, so every template field gets
        // a value even without resource data.
        String site = "";
        String type = "";
        String description = "";
        String wan = "";
        Long inputCapacity = -1L;
        Long outputCapacity = -1L;
        String label = "";
        String tags = "";
        String sp = "";

        // Looks up the group that has this device as a member; with none, the group field stays
        // empty.
        Group2 deviceGroup = groupService.getGroupWithMember(deviceSerial);
        if (deviceGroup != null) {
            group = deviceGroup.getName();
        }

        if (deviceResource != null) {
            EntityTag entityTag = deviceResource.getSite();
            if (entityTag != null) {
                site = entityTag.getDisplayName();
            }
        }

        if (interfaceResource != null) {
            type = interfaceResource.getType() == null ? "" : interfaceResource.getType();
            description = interfaceResource.getDescription() == null ? "" : interfaceResource.getDescription();
            // WanType.NONE is written as an empty string; any other WAN type is written as its
            // display name.
            wan = interfaceResource.getWanType() == WanType.NONE ? "" : interfaceResource.getWanType().getDisplayName();
            // These replace the -1L defaults with the capacities reported by the interface
            // resource.
            inputCapacity = interfaceResource.getInputCapacity();
            outputCapacity = interfaceResource.getOutputCapacity();
            label = interfaceResource.getLabel() == null ? "" : interfaceResource.getLabel().getDisplayName();

            Set<EntityTag> tagsEntities = interfaceResource.getTags();

            if (tagsEntities != null && !tagsEntities.isEmpty()) {
                List<String> separatedTags = new ArrayList<>();

                for(EntityTag entityTag : tagsEntities) {
                    separatedTags.add(entityTag.getDisplayName());
                }

                // Display names are joined with a comma and space, so tags A and B give "A, B";
                // the order follows the iteration order of the tag set.
                tags = String.join(", ", separatedTags);
            }

            EntityTag serviceProvider = interfaceResource.getServiceProvider();

            if (serviceProvider != null) {
                sp = serviceProvider.getDisplayName();
            }
        }

        // Both fall back to -1 when the device or interface name is absent from the bandwidth map.
        float qosInBwAvg = getInterfaceBandwidth(deviceSerial, interfaceName, true);
        float qosOutBwAvg = getInterfaceBandwidth(deviceSerial, interfaceName, false);

        Float avgUtilizationIn = getInterfaceCapacity(deviceSerial, interfaceName, true);
        Float avgUtilizationOut = getInterfaceCapacity(deviceSerial, interfaceName, false);

        List<Object> entryValues = new ArrayList<>();
        entryValues.add(group);
        entryValues.add(site);
        entryValues.add(interfaceName);
        entryValues.add(type);
        entryValues.add(description);
        entryValues.add(wan);
        entryValues.add(new UnsignedLong(inputCapacity));
        entryValues.add(new UnsignedLong(outputCapacity));
        entryValues.add(label);
        entryValues.add(tags);
        entryValues.add(sp);
        // The interface status is stored as its priority number wrapped in an UnsignedInteger.
        entryValues.add(new UnsignedInteger(this.getInterfaceStatus(deviceSerial, interfaceName).getPriority()));
        entryValues.add(new Float(qosInBwAvg));
        entryValues.add(new Float(qosOutBwAvg));
        entryValues.add(avgUtilizationIn);
        // The next values must keep this exact order to line up with createOutputTemplate: the
        // sixteen fixed fields first, then the counters.
        entryValues.add(avgUtilizationOut);

        //Add the aggregated fields
        for (UnsignedLong unsignedLong : aggregatedFields) {
            entryValues.add(unsignedLong);
        }

        // Hands the assembled values to the inherited two-argument createEntry, which builds the
        // final row for this device.
        return createEntry(deviceSerial, entryValues);
    }

    /**
     * Returns the first interface on the device whose name equals interfaceName ignoring case,
     * skipping unnamed interfaces, or null if the device resource is null or has no match.
     */
    private InterfaceResource getInterfaceResource(DeviceResource deviceResource, String interfaceName) {
        if (deviceResource != null) {
            List<InterfaceResource> interfaces = deviceResource.getInterfaces();

            for (InterfaceResource interfaceResource : interfaces) {
                String name = interfaceResource.getName();
                if (name != null && name.equalsIgnoreCase(interfaceName)) {
                    return interfaceResource;
                }
            }
        }
        return null;
    }

    private float getInterfaceBandwidth(DeviceSerial deviceSerial, String interfaceName, boolean input) {
        // Missing device or interface entries produce INVALID_BANDWIDTH (-1) rather than null; the
        // Float parts of the pair are unboxed to float on return.
        Map<String, Pair<Float, Float>> interfaceBwMap = deviceInterfaceBwMap.get(deviceSerial);

        if (interfaceBwMap != null) {
            Pair<Float, Float> bwInAndOut = interfaceBwMap.get(interfaceName);
            if (bwInAndOut != null) {
                if (input) {
                    return bwInAndOut.getFirst();
                } else {
                    return bwInAndOut.getSecond();
                }
            }
        }

        return INVALID_BANDWIDTH;
    }

    /**
     * Unlike getInterfaceBandwidth, this also checks the chosen side of the pair for null, and it
     * returns a boxed Float. An absent device, interface or side gives INVALID_CAPACITY, -1.
     */
    private Float getInterfaceCapacity(final DeviceSerial deviceSerial, final String interfaceName, final boolean input) {
        Map<String, Pair<Float, Float>> interfaceCapacityMap = deviceInterfaceCapacityMap.get(deviceSerial);

        if (interfaceCapacityMap != null) {

            Pair<Float, Float> capacityInAndOut = interfaceCapacityMap.get(interfaceName);
            if (capacityInAndOut != null) {
                if (input) {
                    if (capacityInAndOut.getFirst() != null) {
                        return capacityInAndOut.getFirst();
                    }
                } else {
                    if (capacityInAndOut.getSecond() != null) {
                        return capacityInAndOut.getSecond();
                    }
                }
            }
        }

        return INVALID_CAPACITY;
    }
}

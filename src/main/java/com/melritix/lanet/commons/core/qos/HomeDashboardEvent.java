/*
 * Carries the results of one home-dashboard query: five sub-events for CPU, memory, interface
 * drops, interface bandwidth and sites, or an exception in their place. Plain getters hand back
 * the sub-events. The Flex getters turn them into lists of FlexDataEntry for display, checking the
 * runtime type first and returning null when it does not match. The site view does the most work:
 * it indexes bandwidth rows by device, interface and site tag, and CPU and memory rows by device.
 * It then joins them per WAN interface with labels and capacities looked up from the passed-in
 * services.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.qos.flex.QosQueryDataFlexHelper;
import com.melritix.lanet.commons.core.qos.flex.QosQueryDataNameMappings;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HomeDashboardEvent extends QosDashboardQueryEvent {

    private final QosQueryEvent cpuUsageEvent;
    private final QosQueryEvent memoryUsageEvent;
    private final QosQueryEvent interfaceDropsEvent;
    private final QosQueryEvent interfaceBandwidthEvent;
    private final QosQueryEvent siteEvent;

    /**
     * Every sub-event is null-checked, so an instance built here has all five present; the query
     * interval and dates go to the superclass.
     */
    public HomeDashboardEvent(final QosQueryInterval queryInterval,
                              final QosQueryEvent cpuUsageEvent,
                              final QosQueryEvent memoryUsageEvent,
                              final QosQueryEvent interfaceDropsEvent,
                              final QosQueryEvent interfaceBandwidthEvent,
                              final QosQueryEvent siteEvent,
                              final Date startDate,
                              final Date endDate) {
        super(queryInterval, startDate, endDate);
        ValidationUtils.checkNull(cpuUsageEvent);
        ValidationUtils.checkNull(memoryUsageEvent);
        ValidationUtils.checkNull(interfaceDropsEvent);
        ValidationUtils.checkNull(interfaceBandwidthEvent);
        ValidationUtils.checkNull(siteEvent);

        this.cpuUsageEvent = cpuUsageEvent;
        this.memoryUsageEvent = memoryUsageEvent;
        this.interfaceDropsEvent = interfaceDropsEvent;
        this.interfaceBandwidthEvent = interfaceBandwidthEvent;
        this.siteEvent = siteEvent;
    }

    /**
     * Failure form: all sub-events stay null, so every Flex getter except the site one returns
     * null because instanceof is false for null.
     */
    public HomeDashboardEvent(final Exception exception) {
        super(exception);
        cpuUsageEvent = null;
        memoryUsageEvent = null;
        interfaceDropsEvent = null;
        interfaceBandwidthEvent = null;
        siteEvent = null;
    }

    public QosQueryEvent getCpuUsageInfo() {
        return cpuUsageEvent;
    }

    /**
     * Only a QosUsageEvent is converted, without name mappings; any other type, including an
     * InterfacesSummaryEvent whose getUsage would throw, yields null.
     */
    public List<FlexDataEntry> getCpuUsageInfoFlex() {
        if (cpuUsageEvent instanceof QosUsageEvent) {
            final List<QosQueryData> usage = cpuUsageEvent.getUsage();
            final List<FlexDataEntry> usageFlex = QosQueryDataFlexHelper.convertNoMappings(usage);
            return usageFlex;
        }
        return null;
    }

    public QosQueryEvent getMemoryUsageInfo() {
        return memoryUsageEvent;
    }

    public List<FlexDataEntry> getMemoryUsageInfoFlex() {
        if (memoryUsageEvent instanceof QosUsageEvent) {
            List<QosQueryData> usage = memoryUsageEvent.getUsage();
            List<FlexDataEntry> usageFlex = QosQueryDataFlexHelper.convertNoMappings(usage);
            return usageFlex;
        }
        return null;
    }

    public QosQueryEvent getInterfaceDropsInfo() {
        return interfaceDropsEvent;
    }

    // Return null if not QosDataEvent type.
    public QosDataEventFlex getInterfaceDropsInfoFlex(final HierarchyMonitorModel hierarchyMonitorModel) {
        // The type check runs before getInboundData or getOutboundData, so event types that throw
        // on those calls are never asked.
        if (interfaceDropsEvent instanceof QosDataEvent) {
            final List<QosQueryData> inputDrops = interfaceDropsEvent.getInboundData();
            final List<QosQueryData> outputDrops = interfaceDropsEvent.getOutboundData();

            // One mapping object serves both directions so inbound and outbound entries are named
            // the same way, and its options manager goes into the result.
            final QosQueryDataNameMappings qosQueryDataNameMappings = new QosQueryDataNameMappings(hierarchyMonitorModel);
            final List<FlexDataEntry> inputResult = QosQueryDataFlexHelper.convertWithMapping(inputDrops, qosQueryDataNameMappings);
            final List<FlexDataEntry> outputResult = QosQueryDataFlexHelper.convertWithMapping(outputDrops, qosQueryDataNameMappings);

            final FlexFlowOptionsManager flexFlowOptionsManaer = qosQueryDataNameMappings.getFlexFlowOptionsManager();
            return new QosDataEventFlex(flexFlowOptionsManaer, inputResult, outputResult);
        }
        return null;
    }

    public QosQueryEvent getInterfaceBandwidthInfo() {
        return interfaceBandwidthEvent;
    }

    // Return null if not QosDataEvent type.
    public QosDataEventFlex getInterfaceBandwidthInfoFlex(final HierarchyMonitorModel hierarchyMonitorModel) {
        // Same steps as the drops view, applied to bandwidth rows.
        if (interfaceBandwidthEvent instanceof QosDataEvent) {
            List<QosQueryData> inputBandwidth = interfaceBandwidthEvent.getInboundData();
            List<QosQueryData> outputBandwidth = interfaceBandwidthEvent.getOutboundData();

            final QosQueryDataNameMappings qosQueryDataNameMappings = new QosQueryDataNameMappings(hierarchyMonitorModel);
            final List<FlexDataEntry> inputResult = QosQueryDataFlexHelper.convertWithMapping(inputBandwidth, qosQueryDataNameMappings);
            final List<FlexDataEntry> outputResult = QosQueryDataFlexHelper.convertWithMapping(outputBandwidth, qosQueryDataNameMappings);

            final FlexFlowOptionsManager flexFlowOptionsManaer = qosQueryDataNameMappings.getFlexFlowOptionsManager();
            return new QosDataEventFlex(flexFlowOptionsManaer, inputResult, outputResult);
        }
        return null;
    }

    public QosQueryEvent getSiteInfo() {
        return siteEvent;
    }

    /**
     * Requires the site event to be a QosSiteEvent, since it is cast without a check, and each of
     * the three services is null-checked. The output has one entry per (device, interface index,
     * site tag) key, sorted by site tag name.
     */
    public QosSiteEventFlex getSiteInfoFlex(final HierarchyMonitorModel hierarchyMonitorModel,
                                            final UserDefinedEntityProperties userDefinedEntityProperties,
                                            final CapacityService capacityService) {
        ValidationUtils.checkNull(hierarchyMonitorModel);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(capacityService);

        QosSiteEvent qosSiteEvent = (QosSiteEvent) siteEvent;
        List<QosQueryData> bwData = qosSiteEvent.getBandwidthData();
        List<QosQueryData> cpuData = qosSiteEvent.getCpuData();
        List<QosQueryData> memoryData = qosSiteEvent.getMemoryData();

        // The overloads split the work: the bandwidth list is keyed by device, interface index and
        // site tag, while CPU and memory are keyed by device serial alone so they can be joined to
        // each interface of that device.
        final Map<ImmutableTriple<DeviceSerial, Integer, EntityTag>, QosQueryData> bandwidthMap = processList(bwData, userDefinedEntityProperties);
        final Map<DeviceSerial, QosQueryData> cpuMap = processList(cpuData);
        final Map<DeviceSerial, QosQueryData> memoryMap = processList(memoryData);

        // Keys come from a HashMap, so sorting by site tag name fixes the output order; for tags
        // "West" and "East" the East rows come first, and rows under the same name keep no defined
        // order.
        List<ImmutableTriple<DeviceSerial, Integer, EntityTag>> keys = new ArrayList<>(bandwidthMap.keySet());
        keys.sort(Comparator.comparing(o -> o.getThird().getName()));

        final List<FlexDataEntry> result = new ArrayList<>();
        for (ImmutableTriple<DeviceSerial, Integer, EntityTag> key : keys) {

            final QosInterfaceBandwidthData bandwidth = (QosInterfaceBandwidthData) bandwidthMap.get(key);

            final DeviceSerial serial = key.getFirst();
            // Both lookups use the device serial only, so every interface of one device shares the
            // same CPU and memory row; a device missing from a list gets null.
            final QosCpuUsageData cpu = (QosCpuUsageData) cpuMap.get(serial);

            final QosMemoryUsageData memory = (QosMemoryUsageData) memoryMap.get(serial);

            final InterfaceEntityId interfaceId = new InterfaceEntityId(bandwidth.getDeviceSerial(), bandwidth.getInterfaceName());
            final Set<EntityTag> labelTags = userDefinedEntityProperties.getTagsForEntityId(interfaceId, EntityTag.EntityTagType.LABEL);
            // Empty string when the interface has no LABEL tag; with several, whichever the set's
            // iterator yields first is used.
            String label = "";
            if (!labelTags.isEmpty()) {
                label = labelTags.iterator().next().getName();
            }

            // Capacities are looked up per interface in kbps and passed as Long values straight to
            // the entry builder.
            final Long inputCapacity = capacityService.getInputCapacityInKbps(interfaceId);
            final Long outputCapacity = capacityService.getOutputCapacityInKbps(interfaceId);

            // The site name comes from the key's tag, not the bandwidth row, so an interface
            // counted under two sites produces two entries with different site names.
            result.add(QosQueryDataFlexHelper.createSiteDashboardFlexEntry(key.getThird().getName(),
                    bandwidth.getInterfaceName(), label,
                    inputCapacity, outputCapacity,
                    bandwidth, cpu, memory));
        }

        // The mapping object is built only to obtain the options manager; the site entries above
        // were created without it.
        final QosQueryDataNameMappings qosQueryDataNameMappings = new QosQueryDataNameMappings(hierarchyMonitorModel);
        final FlexFlowOptionsManager flexFlowOptionsManaer = qosQueryDataNameMappings.getFlexFlowOptionsManager();
        return new QosSiteEventFlex(flexFlowOptionsManaer, result);
    }

    /**
     * Builds the device-keyed map for either CPU or memory rows. Other row types are skipped, and
     * when a device appears twice the later row replaces the earlier one.
     */
    private Map<DeviceSerial, QosQueryData> processList(List<QosQueryData> usage) {
        final Map<DeviceSerial, QosQueryData> map = new HashMap<>();
        for (QosQueryData data : usage) {
            if (data instanceof QosCpuUsageData) {
                final DeviceSerial serial = ((QosCpuUsageData) data).getDeviceSerial();
                map.put(serial, data);
            } else if (data instanceof QosMemoryUsageData) {
                final DeviceSerial serial = ((QosMemoryUsageData) data).getDeviceSerial();
                map.put(serial, data);
            }
        }
        return map;
    }

    /**
     * Keeps only rows whose interface carries a WAN tag and whose device has a SITE tag. A
     * bandwidth row gets one key per SITE tag among the device's tags fetched with the true flag.
     * A drops row gets a single key using the first SITE tag the set yields. Rows of other types
     * are dropped.
     */
    private Map<ImmutableTriple<DeviceSerial, Integer, EntityTag>, QosQueryData> processList(List<QosQueryData> dataList, UserDefinedEntityProperties userDefinedEntityProperties) {
        final Map<ImmutableTriple<DeviceSerial, Integer, EntityTag>, QosQueryData> map = new HashMap<>();
        for (QosQueryData data : dataList) {
            if (data instanceof QosInterfaceBandwidthData) {
                final DeviceSerial serial = ((QosInterfaceBandwidthData) data).getDeviceSerial();
                final int ifIndex = ((QosInterfaceBandwidthData) data).getInterfaceIndex();
                final Set<EntityTag> tags = userDefinedEntityProperties.getTagsForEntityId(new DeviceEntityId(serial), true);

                for (EntityTag tag : tags) {
                    if (tag.getType() == EntityTag.EntityTagType.SITE) {
                        final Set<EntityTag> wan = userDefinedEntityProperties.getTagsForEntityId(new InterfaceEntityId(serial, ((QosInterfaceBandwidthData) data).getInterfaceName()), EntityTag.EntityTagType.WAN);
                        if (!wan.isEmpty()) {
                            // Keys include the tag, so the same interface under sites A and B
                            // lands twice.
                            map.put(new ImmutableTriple<>(serial, ifIndex, tag), data);
                        }
                    }
                }

            }
            if (data instanceof QosInterfaceDropsData) {
                final DeviceSerial serial = ((QosInterfaceDropsData) data).getDeviceSerial();
                final int ifIndex = ((QosInterfaceDropsData) data).getInterfaceIndex();
                final Set<EntityTag> sites = userDefinedEntityProperties.getTagsForEntityId(new DeviceEntityId(serial), EntityTag.EntityTagType.SITE);

                if (!sites.isEmpty()) {
                    final Set<EntityTag> wan = userDefinedEntityProperties.getTagsForEntityId(new InterfaceEntityId(serial, ((QosInterfaceDropsData) data).getInterfaceName()), EntityTag.EntityTagType.WAN);
                    if (!wan.isEmpty()) {
                        // With several site tags, which one is chosen depends on the set's
                        // iteration order.
                        final EntityTag site = sites.iterator().next();
                        map.put(new ImmutableTriple<>(serial, ifIndex, site), data);
                    }
                }

            }
        }
        return map;
    }
}

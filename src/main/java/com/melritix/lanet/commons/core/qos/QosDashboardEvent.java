/*
 * Carries the result of one QoS dashboard query: seven sub-query events for CPU, memory, interface
 * drops, interface bandwidth, site, NBAR and classes, plus the interval and date range held by
 * QosDashboardQueryEvent. An instance is built either from all seven results or from a single
 * exception, and in the exception case every sub-event is null. The plain getters hand back the
 * stored events. Each Flex getter first checks the event's runtime type, then pulls its data lists
 * and converts them to FlexDataEntry lists through QosQueryDataFlexHelper. It returns null when
 * the type does not match.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.qos.flex.QosQueryDataFlexHelper;
import com.melritix.lanet.commons.core.qos.flex.QosQueryDataNameMappings;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QosDashboardEvent extends QosDashboardQueryEvent {
    private final QosQueryEvent cpuUsageEvent;
    private final QosQueryEvent memoryUsageEvent;
    private final QosQueryEvent interfaceDropsEvent;
    private final QosQueryEvent interfaceBandwidthEvent;
    private final QosQueryEvent siteEvent;
    private final QosQueryEvent nbarEvent;
    private final QosQueryEvent classesEvent;


    /**
     * Success constructor. The interval and both dates go to the superclass, and each of the seven
     * sub-events is passed to ValidationUtils.checkNull before it is stored.
     */
    public QosDashboardEvent(
            QosQueryInterval queryInterval,
            QosQueryEvent cpuUsageEvent,
            QosQueryEvent memoryUsageEvent,
            QosQueryEvent interfaceDropsEvent,
            QosQueryEvent interfaceBandwidthEvent,
            QosQueryEvent siteEvent,
            QosQueryEvent nbarEvent,
            QosQueryEvent classesEvent, Date startDate, Date endDate) {
        // Java requires super to run first, so the superclass's interval check happens before any
        // sub-event is checked.
        super(queryInterval,startDate,endDate);

        ValidationUtils.checkNull(cpuUsageEvent);
        ValidationUtils.checkNull(memoryUsageEvent);
        ValidationUtils.checkNull(interfaceDropsEvent);
        ValidationUtils.checkNull(interfaceBandwidthEvent);
        ValidationUtils.checkNull(siteEvent);
        ValidationUtils.checkNull(nbarEvent);
        ValidationUtils.checkNull(classesEvent);

        this.cpuUsageEvent = cpuUsageEvent;
        this.memoryUsageEvent = memoryUsageEvent;
        this.interfaceDropsEvent = interfaceDropsEvent;
        this.interfaceBandwidthEvent = interfaceBandwidthEvent;
        this.siteEvent = siteEvent;
        this.nbarEvent = nbarEvent;
        this.classesEvent = classesEvent;
    }

    /**
     * Failure constructor. The exception goes to the superclass, which sets the interval and dates
     * to null, and every sub-event field here is null. So every Info getter returns null, and
     * every Flex getter also returns null because instanceof is false for null.
     */
    public QosDashboardEvent(Exception exception) {
        super(exception);

        this.cpuUsageEvent = null;
        this.memoryUsageEvent = null;
        this.interfaceDropsEvent = null;
        this.interfaceBandwidthEvent = null;
        this.siteEvent = null;
        this.nbarEvent = null;
        this.classesEvent = null;
    }

    /**
     * Returns the raw CPU event, which may be any QosQueryEvent type; it is null on failure
     * events.
     */
    public QosQueryEvent getCpuUsageInfo() {
        return this.cpuUsageEvent;
    }

    /**
     * Returns CPU usage rows as FlexDataEntry entries, converted without name mappings because
     * this getter takes no HierarchyMonitorModel. The instanceof test keeps getUsage from being
     * called on types such as QosDataEvent, whose getUsage throws UnsupportedOperationException. A
     * null or non-QosUsageEvent value gives null.
     */
    public List<FlexDataEntry> getCpuUsageInfoFlex() {
        if (cpuUsageEvent instanceof QosUsageEvent) {
            // getUsage is declared on QosQueryEvent, so no cast is needed after the type test.
            List<QosQueryData> usage = cpuUsageEvent.getUsage();
            List<FlexDataEntry> usageFlex = QosQueryDataFlexHelper.convertNoMappings(usage);
            return usageFlex;
        } else {
            return null;
        }

    }

    public QosQueryEvent getMemoryUsageInfo() {
        return memoryUsageEvent;
    }

    /**
     * Same path as getCpuUsageInfoFlex, applied to memoryUsageEvent: a QosUsageEvent gives
     * converted usage rows, anything else gives null.
     */
    public List<FlexDataEntry> getMemoryUsageInfoFlex() {
        if (memoryUsageEvent instanceof QosUsageEvent) {
            List<QosQueryData> usage = memoryUsageEvent.getUsage();
            List<FlexDataEntry> usageFlex = QosQueryDataFlexHelper.convertNoMappings(usage);
            return usageFlex;
        } else {
            return null;
        }
    }

    public QosQueryEvent getInterfaceDropsInfo() {
        return interfaceDropsEvent;
    }

    /**
     * Converts interface drop rows into a QosDataEventFlex holding inbound and outbound
     * FlexDataEntry lists. Only a QosDataEvent qualifies, because its getInboundData and
     * getOutboundData return data; any other type, or null, gives null.
     */
    public QosDataEventFlex getInterfaceDropsInfoFlex(HierarchyMonitorModel hierarchyMonitorModel) {
        if (interfaceDropsEvent instanceof QosDataEvent) {

            List<QosQueryData> inputDrops = interfaceDropsEvent.getInboundData();
            List<QosQueryData> outputDrops = interfaceDropsEvent.getOutboundData();

            // A new mappings instance is built from the given hierarchy model on every call. Both
            // directions are converted with this one instance.
            QosQueryDataNameMappings qosQueryDataNameMappings = new QosQueryDataNameMappings(hierarchyMonitorModel);


            List<FlexDataEntry> inputResult = QosQueryDataFlexHelper.convertWithMapping(inputDrops, qosQueryDataNameMappings);
            List<FlexDataEntry> outputResult = QosQueryDataFlexHelper.convertWithMapping(outputDrops, qosQueryDataNameMappings);
            // Read after both conversions, from the same instance that ran them. QosDataEventFlex
            // stores this manager with both lists.
            FlexFlowOptionsManager flexFlowOptionsManaer = qosQueryDataNameMappings.getFlexFlowOptionsManager();
            return new QosDataEventFlex(flexFlowOptionsManaer, inputResult, outputResult);


        } else {
            return null;
        }
    }

    public QosQueryEvent getInterfaceBandwidthInfo() {
        return interfaceBandwidthEvent;
    }

    /**
     * Same conversion as getInterfaceDropsInfoFlex, applied to interfaceBandwidthEvent, with one
     * mappings instance shared by both directions. A null or non-QosDataEvent value gives null.
     */
    public QosDataEventFlex getInterfaceBandwidthInfoFlex(HierarchyMonitorModel hierarchyMonitorModel) {
        if (interfaceBandwidthEvent instanceof QosDataEvent) {

            List<QosQueryData> inputBandwidth = interfaceBandwidthEvent.getInboundData();
            List<QosQueryData> outputBandwidth = interfaceBandwidthEvent.getOutboundData();

            QosQueryDataNameMappings qosQueryDataNameMappings = new QosQueryDataNameMappings(hierarchyMonitorModel);

            List<FlexDataEntry> inputResult = QosQueryDataFlexHelper.convertWithMapping(inputBandwidth, qosQueryDataNameMappings);
            List<FlexDataEntry> outputResult = QosQueryDataFlexHelper.convertWithMapping(outputBandwidth, qosQueryDataNameMappings);
            FlexFlowOptionsManager flexFlowOptionsManaer = qosQueryDataNameMappings.getFlexFlowOptionsManager();
            return new QosDataEventFlex(flexFlowOptionsManaer, inputResult, outputResult);


        } else {
            return null;
        }
    }


    public QosQueryEvent getNbarInfo() {
        return nbarEvent;
    }

    /**
     * Same conversion as getInterfaceDropsInfoFlex, applied to nbarEvent. A null or
     * non-QosDataEvent value gives null.
     */
    public QosDataEventFlex getNbarInfoFlex(HierarchyMonitorModel hierarchyMonitorModel) {
        if (nbarEvent instanceof QosDataEvent) {

            List<QosQueryData> inbound = nbarEvent.getInboundData();
            List<QosQueryData> outbound = nbarEvent.getOutboundData();

            QosQueryDataNameMappings qosQueryDataNameMappings = new QosQueryDataNameMappings(hierarchyMonitorModel);

            List<FlexDataEntry> inputResult = QosQueryDataFlexHelper.convertWithMapping(inbound, qosQueryDataNameMappings);
            List<FlexDataEntry> outputResult = QosQueryDataFlexHelper.convertWithMapping(outbound, qosQueryDataNameMappings);
            FlexFlowOptionsManager flexFlowOptionsManaer = qosQueryDataNameMappings.getFlexFlowOptionsManager();
            return new QosDataEventFlex(flexFlowOptionsManaer, inputResult, outputResult);
        } else {
            return null;
        }
    }

    public QosQueryEvent getClassesInfo() {
        return classesEvent;
    }

    /**
     * Requires a QosClassEvent, because the six lists (pre-policy, post-policy and dropped, in
     * each direction) are reachable only through that type, hence the casts. All six lists are
     * converted with one mappings instance and wrapped, together with its options manager, in a
     * QosClassEventFlex. Any other event type, or null, gives null.
     */
    public QosClassEventFlex getClassesInfoFlex(HierarchyMonitorModel hierarchyMonitorModel) {
        if (classesEvent instanceof QosClassEvent) {

            List<QosQueryData> inboundPrePolicyData = ((QosClassEvent) classesEvent).getInboundPrePolicyData();
            List<QosQueryData> inboundPostPolicyData = ((QosClassEvent) classesEvent).getInboundPostPolicyData();
            List<QosQueryData> inboundDroppedData = ((QosClassEvent) classesEvent).getInboundDroppedData();
            List<QosQueryData> outboundPrePolicyData = ((QosClassEvent) classesEvent).getOutboundPrePolicyData();
            List<QosQueryData> outboundPostPolicyData = ((QosClassEvent) classesEvent).getOutboundPostPolicyData();
            List<QosQueryData> outboundDroppedData = ((QosClassEvent) classesEvent).getOutboundDroppedData();

            QosQueryDataNameMappings qosQueryDataNameMappings = new QosQueryDataNameMappings(hierarchyMonitorModel);

            List<FlexDataEntry> inboundPrePolicyDataFlex = QosQueryDataFlexHelper.convertWithMapping(inboundPrePolicyData, qosQueryDataNameMappings);
            List<FlexDataEntry> inboundPostPolicyDataFlex = QosQueryDataFlexHelper.convertWithMapping(inboundPostPolicyData, qosQueryDataNameMappings);
            List<FlexDataEntry> inboundDroppedDataFlex = QosQueryDataFlexHelper.convertWithMapping(inboundDroppedData, qosQueryDataNameMappings);

            List<FlexDataEntry> outboundPrePolicyDataFlex = QosQueryDataFlexHelper.convertWithMapping(outboundPrePolicyData, qosQueryDataNameMappings);
            List<FlexDataEntry> outboundPostPolicyDataFlex = QosQueryDataFlexHelper.convertWithMapping(outboundPostPolicyData, qosQueryDataNameMappings);
            List<FlexDataEntry> outboundDroppedDataFlex = QosQueryDataFlexHelper.convertWithMapping(outboundDroppedData, qosQueryDataNameMappings);

            // The constructor arguments follow this order: inbound pre, post and dropped, then
            // outbound pre, post and dropped. Swapping two of them would mislabel the data without
            // any compile error, since all six have the same type.
            return new QosClassEventFlex(qosQueryDataNameMappings.getFlexFlowOptionsManager(),inboundPrePolicyDataFlex,inboundPostPolicyDataFlex,inboundDroppedDataFlex,outboundPrePolicyDataFlex,outboundPostPolicyDataFlex,outboundDroppedDataFlex);


        } else {
            return null;
        }
    }

    /**
     * siteEvent has only this raw getter; unlike the other sub-events, no Flex conversion for it
     * exists in this class.
     */
    public QosQueryEvent getSiteInfo() {
        return siteEvent;
    }

    /**
     * Builds a map from (device serial, interface index, site tag) to the row. It keeps only
     * QosInterfaceBandwidthData and QosInterfaceDropsData rows whose device has at least one SITE
     * tag and whose interface has at least one WAN tag. Other row types are skipped, and an empty
     * list gives an empty map.
     */
    private Map<ImmutableTriple<DeviceSerial, Integer, EntityTag>, QosQueryData> processList(List<QosQueryData> dataList, UserDefinedEntityProperties userDefinedEntityProperties) {
        Map<ImmutableTriple<DeviceSerial, Integer, EntityTag>, QosQueryData> map = new HashMap<ImmutableTriple<DeviceSerial, Integer, EntityTag>, QosQueryData>();
        for (QosQueryData data : dataList) {
            if (data instanceof QosInterfaceBandwidthData) {
                DeviceSerial deviceSerial = ((QosInterfaceBandwidthData) data).getDeviceSerial();
                int ifIndex = ((QosInterfaceBandwidthData) data).getInterfaceIndex();
                // Site tags are looked up on the device alone. WAN tags are looked up on the
                // interface, identified by serial and interface name, while the map key uses the
                // interface index.
                Set<EntityTag> sites = userDefinedEntityProperties.getTagsForEntityId(new DeviceEntityId(deviceSerial), EntityTag.EntityTagType.SITE);
                if (!sites.isEmpty()) {
                    Set<EntityTag> wan = userDefinedEntityProperties.getTagsForEntityId(new InterfaceEntityId(deviceSerial, ((QosInterfaceBandwidthData) data).getInterfaceName()), EntityTag.EntityTagType.WAN);
                    if (!wan.isEmpty()) {
                        // When a device has several SITE tags, only the first one the set's
                        // iterator returns is used, so the choice follows that set's iteration
                        // order.
                        EntityTag site = sites.iterator().next();
                        // HashMap.put replaces an earlier row with the same serial, index and
                        // site. For duplicates, the last matching row in dataList wins.
                        map.put(new ImmutableTriple<DeviceSerial, Integer, EntityTag>(deviceSerial, ifIndex, site), data);
                    }
                }
            }


            // Same filtering for drop rows. A row is an instance of one class or the other, so
            // each row passes at most one of the two checks.
            if (data instanceof QosInterfaceDropsData) {
                DeviceSerial deviceSerial = ((QosInterfaceDropsData) data).getDeviceSerial();
                int ifIndex = ((QosInterfaceDropsData) data).getInterfaceIndex();
                Set<EntityTag> sites = userDefinedEntityProperties.getTagsForEntityId(new DeviceEntityId(deviceSerial), EntityTag.EntityTagType.SITE);
                if (!sites.isEmpty()) {
                    Set<EntityTag> wan = userDefinedEntityProperties.getTagsForEntityId(new InterfaceEntityId(deviceSerial, ((QosInterfaceDropsData) data).getInterfaceName()), EntityTag.EntityTagType.WAN);
                    if (!wan.isEmpty()) {
                        EntityTag site = sites.iterator().next();
                        map.put(new ImmutableTriple<DeviceSerial, Integer, EntityTag>(deviceSerial, ifIndex, site), data);
                    }
                }
            }


        }
        return map;


    }


}

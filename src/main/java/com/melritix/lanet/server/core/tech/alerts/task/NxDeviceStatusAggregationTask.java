/*
 * Builds one status summary per device for a fixed list of device serials. It reads router,
 * interface and VLAN health from the hierarchy model and interface tags from the user-defined
 * properties. The constructor copies the serials, or takes all configured serials when none are
 * given. call then walks them in order, skips serials with no router model, and stops early once
 * cancel has set the shared flag, returning the summaries built so far. Each summary carries five
 * indicators in a fixed order, whose keys equal the site task's keys, and
 * createEmptyStatusAggregation builds the zeroed NO_DATA form of the same shape.
 */
package com.melritix.lanet.server.core.tech.alerts.task;

import com.google.common.base.Joiner;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.alerts.task.NxDeviceStatusAggregation;
import com.melritix.lanet.commons.core.tech.alerts.task.NxStatusIndicator;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.SiteStatus;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NxDeviceStatusAggregationTask implements Cancellable<List<NxDeviceStatusAggregation>> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Indicator keys hold the same string values as the constants in NxSiteStatusAggregationTask,
     * so device and site indicators line up by key.
     */
    public static final String DOWN_DEVICES_INDICATOR_KEY = "downDevices";
    public static final String CPU_EXCEEDENCE_KEY = "cpuExceedance";
    public static final String MEMORY_EXCEEDENCE_KEY = "memoryExceedance";
    public static final String IF_DROPS_KEY = "ifDrops";
    public static final String CLASS_DROPS_KEY = "classDrops";

    private final HierarchyMonitorModel hierarchyModel;
    private final SdfConfigManager configManager;
    private final UserDefinedEntityProperties userDefinedEntityProperties;

    /**
     * Filled once in the constructor, so later changes to the caller's set do not change what call
     * iterates; the list keeps the set's iteration order.
     */
    private final List<DeviceSerial> deviceSerialsToQueryFor = new ArrayList<>();
    /**
     * Atomic so that a cancel from another thread is seen by the loop in call.
     */
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);

    public NxDeviceStatusAggregationTask(HierarchyMonitorModel hierarchyModel, SdfConfigManager configManager, UserDefinedEntityProperties userDefinedEntityProperties,
                                         Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {
        ValidationUtils.checkNull(hierarchyModel);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        this.hierarchyModel = hierarchyModel;
        this.configManager = configManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        // A null set means every serial known to the config manager; an empty set is not null, so
        // it gives an empty list and call returns an empty result.
        if (deviceSerialsToQueryFor != null){
            this.deviceSerialsToQueryFor.addAll(deviceSerialsToQueryFor);
        }else {
            this.deviceSerialsToQueryFor.addAll(this.configManager.getDeviceSerials());
        }
    }

    /**
     * CRITICAL and DOWN both give "Critical", and LOADING gives "Unconfigured"; null or any status
     * not listed gives an empty string.
     */
    public static String getWebState(QosNodeStatus qosNodeStatus) {
        if (QosNodeStatus.CRITICAL.equals(qosNodeStatus)) {
            return "Critical";
        } else if (QosNodeStatus.DOWN.equals(qosNodeStatus)) {
            return "Critical";
        } else if (QosNodeStatus.CONGESTED.equals(qosNodeStatus)) {
            return "Warning";
        } else if (QosNodeStatus.LOADING.equals(qosNodeStatus)) {
            return "Unconfigured";
        } else if (QosNodeStatus.NORMAL.equals(qosNodeStatus)) {
            return "Good";
        } else if (QosNodeStatus.INACTIVE.equals(qosNodeStatus)) {
            return "Inactive";
        }
        return "";
    }

    /**
     * Joins each tag's string form with commas, so two tags give their two strings separated by a
     * single comma; a null or empty set gives an empty string.
     */
    private static String tagsAsString(Set<EntityTag> tagsForEntityId) {
        if (tagsForEntityId != null && tagsForEntityId.size() > 0) {
            return Joiner.on(",").join(tagsForEntityId);
        }
        return "";
    }

    @Override
    public List<NxDeviceStatusAggregation> call() throws Exception {
        final List<NxDeviceStatusAggregation> nxDeviceStatusAggregationList = new ArrayList<>();
        for (DeviceSerial deviceSerial : deviceSerialsToQueryFor) {
            // Checked once per device before any work; breaking returns a partial list rather than
            // throwing, unlike the site task, which throws CancellationException.
            if (isCancelled.get()) {break;}
            final RouterMonitorModel routerMonitorModel = hierarchyModel.getRouter(deviceSerial);
            // A serial with no router model gets no entry, so the result can be shorter than the
            // serial list.
            if (routerMonitorModel == null) {continue;}
            boolean isCpuHealthy = routerMonitorModel.isCPUHealthy();
            boolean isMemoryHealthy = routerMonitorModel.isMemoryHealthy();
            final QosNodeStatus trueStatus = routerMonitorModel.getTrueStatus();
            final String state = getWebState(trueStatus);
            // Counts are per interface, not per drop: an interface dropping both in and out adds
            // 1.
            int ifDropsOnInterfaces = 0;
            int classDropsOnInterfaces = 0;
            final Set<NxDeviceStatusAggregationInterface> ifDropsOnInterfaceSet = new LinkedHashSet<>();
            final Set<NxDeviceStatusAggregationInterface> classDropsOnInterfaceSet = new LinkedHashSet<>();
            final List<InterfaceMonitorModel> interfacesForRouter = hierarchyModel.getInterfacesForRouter(deviceSerial);
            for (InterfaceMonitorModel interfaceMonitorModel : interfacesForRouter) {
                // Drops in either direction count.
                final boolean hasInterfaceClassDrops = interfaceMonitorModel.hasClassDropsIn() || interfaceMonitorModel.hasClassDropsOut();
                if (hasInterfaceClassDrops) {
                    // Tags are looked up by device serial plus interface name; each branch does
                    // its own lookup, so an interface with both kinds of drop is looked up twice.
                    final Set<EntityTag> tagsForEntityId = userDefinedEntityProperties.getTagsForEntityId(new InterfaceEntityId(deviceSerial, interfaceMonitorModel.getName()));
                    classDropsOnInterfaceSet.add(new NxDeviceStatusAggregationInterface(interfaceMonitorModel.getName(), tagsAsString(tagsForEntityId), interfaceMonitorModel.getDescription()));
                    classDropsOnInterfaces++;
                }

                // Checked independently of class drops, so one interface can add to both counters.
                final boolean hasInterfaceDrops = interfaceMonitorModel.hasIfDropsIn() || interfaceMonitorModel.hasIfDropsOut();
                if (hasInterfaceDrops) {
                    final Set<EntityTag> tagsForEntityId = userDefinedEntityProperties.getTagsForEntityId(new InterfaceEntityId(deviceSerial, interfaceMonitorModel.getName()));
                    ifDropsOnInterfaceSet.add(new NxDeviceStatusAggregationInterface(interfaceMonitorModel.getName(), tagsAsString(tagsForEntityId), interfaceMonitorModel.getDescription()));
                    ifDropsOnInterfaces++;
                }
            }
            // VLAN drops are added to the interface-drops count, with blank tags and description
            // since no tag lookup is done for VLANs.
            final List<VlanMonitorModel> vlansForRouter = hierarchyModel.getVlansForRouter(deviceSerial);
            for (VlanMonitorModel vlanMonitorModel : vlansForRouter) {
                final boolean hasVlansDrops = vlanMonitorModel.hasIfDropsIn() || vlanMonitorModel.hasIfDropsOut();
                if (hasVlansDrops) {
                    ifDropsOnInterfaceSet.add(new NxDeviceStatusAggregationInterface(vlanMonitorModel.getStandardVlanName(), "", ""));
                    ifDropsOnInterfaces++;
                }
            }
            // These three flags are 0 or 1 for a single device, while the drop counters can exceed
            // 1. For example, a DOWN device with unhealthy CPU, three interfaces with interface
            // drops and one VLAN with drops gives down 1, CPU 1, memory 0, interface drops 4.
            int downDevices = QosNodeStatus.DOWN.equals(trueStatus) ? 1 : 0;
            int badCpuOnDevices = isCpuHealthy ? 0 : 1;
            int badMemoryOnDevices = isMemoryHealthy ? 0 : 1;
            // Same keys, labels and order as createEmptyStatusAggregation.
            final List<NxStatusIndicator> statusIndicators = new ArrayList<>();
            statusIndicators.add(new NxStatusIndicator(DOWN_DEVICES_INDICATOR_KEY, "Down Devices", downDevices));
            statusIndicators.add(new NxStatusIndicator(CPU_EXCEEDENCE_KEY, "High CPU", badCpuOnDevices));
            statusIndicators.add(new NxStatusIndicator(MEMORY_EXCEEDENCE_KEY, "High Memory", badMemoryOnDevices));
            statusIndicators.add(new NxStatusIndicator(IF_DROPS_KEY, "Interface Drops", ifDropsOnInterfaces));
            statusIndicators.add(new NxStatusIndicator(CLASS_DROPS_KEY, "QoS Class Drops", classDropsOnInterfaces));
            // The site status comes from the site task's mapping, while state text comes from this
            // class's getWebState. For a status outside the six listed, siteStatus is NO_DATA but
            // state is an empty string.
            SiteStatus siteStatus = NxSiteStatusAggregationTask.getSiteStatus(trueStatus);
            NxDeviceStatusAggregation nxDeviceStatusAggregation = new NxDeviceStatusAggregation(deviceSerial.getSerialString(), siteStatus, state, statusIndicators);
            nxDeviceStatusAggregationList.add(nxDeviceStatusAggregation);
        }
        return nxDeviceStatusAggregationList;
    }

    @Override
    public void cancel() {
        // Takes effect at the next device boundary; the device in progress is finished and added.
        isCancelled.set(true);
    }

    /**
     * Zeroed summary for a device: all five indicators 0, status NO_DATA, and state from the site
     * task's getWebState, which gives "N/A" for NO_DATA.
     */
    public static NxDeviceStatusAggregation createEmptyStatusAggregation(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        final List<NxStatusIndicator> statusIndicators = new ArrayList<>();
        statusIndicators.add(new NxStatusIndicator(DOWN_DEVICES_INDICATOR_KEY, "Down Devices", 0));
        statusIndicators.add(new NxStatusIndicator(CPU_EXCEEDENCE_KEY, "High CPU", 0));
        statusIndicators.add(new NxStatusIndicator(MEMORY_EXCEEDENCE_KEY, "High Memory", 0));
        statusIndicators.add(new NxStatusIndicator(IF_DROPS_KEY, "Interface Drops", 0));
        statusIndicators.add(new NxStatusIndicator(CLASS_DROPS_KEY, "QoS Class Drops", 0));
        return new NxDeviceStatusAggregation(deviceSerial.getSerialString(), SiteStatus.NO_DATA, NxSiteStatusAggregationTask.getWebState(SiteStatus.NO_DATA), statusIndicators);

    }
}

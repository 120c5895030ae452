/*
 * Keeps, per router, a map of its VLAN monitor models keyed by VLAN index, plus a cached one-row
 * summary of those VLANs (label, combined status, drops) for the dashboard. Router and VLAN
 * callbacks update the per-router map and then rebuild that router's summary while holding the
 * lock on deviceVlanMap, so map updates and rebuilds never interleave. Readers call
 * getAggregateVlanData, which reads the synchronized summary map without taking that lock. The
 * constructor seeds both maps from the routers the hierarchy model already holds.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ipsla.UnsignedShortRangeTranslator;
import com.melritix.lanet.commons.core.ipsla.ValueRangeTranslatorUtils;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.monitormodel.MonitorModelAdapter;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class AggregateVlanDetailsTracker extends MonitorModelAdapter {

    /**
     * Its monitor is the outer lock for every update; an inner per-router map is only ever locked
     * while this one is already held.
     */
    private final Map<DeviceSerial, Map<Integer, VlanMonitorModel>> deviceVlanMap = Collections.synchronizedMap(new HashMap<>());
    private final Map<DeviceSerial, AggregateVlanRowBean> aggregateDataMap = Collections.synchronizedMap(new HashMap<>());
    private final HierarchyMonitorModel monitorModel;

    public AggregateVlanDetailsTracker(HierarchyMonitorModel monitorModel) {
        ValidationUtils.checkNull(monitorModel);
        this.monitorModel = monitorModel;

        for (RouterMonitorModel device : this.monitorModel.getRouters()) {
            routerAdded(device);
        }
    }

    /**
     * Combines the router's VLANs into one status. A VLAN in LOADING, INACTIVE, DOWN or CRITICAL
     * replaces NORMAL or CONGESTED, but once one of those four is set, later ones in iteration
     * order do not replace it; CONGESTED replaces only NORMAL. For example, VLANs met as
     * CONGESTED, DOWN, CRITICAL end as DOWN. Drops on any VLAN or on the router turn a NORMAL
     * result into CONGESTED. Returns null when the router has no VLANs, and callers store that
     * null as its summary.
     */
    private AggregateVlanRowBean createAggregateData(final DeviceSerial deviceSerial) {
        synchronized (deviceVlanMap) {
            Map<Integer, VlanMonitorModel> vlanModelMap = deviceVlanMap.get(deviceSerial);
            String description = "";
            QosNodeStatus status = QosNodeStatus.NORMAL;
            boolean hasDrops = false;

            Set<Integer> vlanIndexes = new HashSet<>();
            // Iterating a synchronized map's values requires holding that map's own lock for the
            // whole loop.
            synchronized (vlanModelMap) {
                for (VlanMonitorModel vlanModel : vlanModelMap.values()) {
                    vlanIndexes.add(vlanModel.getVlanIndex());
                    switch (vlanModel.getTrueStatus()) {
                        case LOADING:
                        case INACTIVE:
                        case DOWN:
                        case CRITICAL:
                            if (status == QosNodeStatus.CONGESTED || status == QosNodeStatus.NORMAL) {
                                status = vlanModel.getTrueStatus();
                            }
                            break;
                        case CONGESTED:
                            if (status == QosNodeStatus.NORMAL) {
                                status = QosNodeStatus.CONGESTED;
                            }
                            break;
                    }
                    hasDrops = hasDrops || vlanModel.hasIfDropsIn() || vlanModel.hasIfDropsOut();
                }
            }

            RouterMonitorModel router = monitorModel.getRouter(deviceSerial);
            if (router != null) {
                hasDrops = hasDrops || router.hasVlanDrops();
            }

            if (hasDrops && status == QosNodeStatus.NORMAL) {
                status = QosNodeStatus.CONGESTED;
            }

            if (!vlanIndexes.isEmpty()) {
                UnsignedShortRangeTranslator translator = new UnsignedShortRangeTranslator(vlanIndexes);

                // A single index gives "Selected VLAN " followed by the range text, while two or
                // more give "Selected VLANs ", with the ranges joined by ", ".
                description = "Selected VLAN"
                        + (vlanIndexes.size() == 1 ? " " : "s ")
                        + ValueRangeTranslatorUtils.getValueRangeListString(translator, ", ");
                return new AggregateVlanRowBean(deviceSerial, description, status, hasDrops);
            }
            return null;
        }
    }

    public AggregateVlanRowBean getAggregateVlanData(final DeviceSerial deviceSerial) {
        return aggregateDataMap.get(deviceSerial);
    }

    @Override
    public void routerAdded(final RouterMonitorModel router) {
        // An existing per-router map is reused, so VLANs already recorded but absent from the
        // model's current list stay in it, while VLANs with the same index are replaced.
        DeviceSerial deviceSerial = router.getSerial();
        synchronized (deviceVlanMap) {
            Map<Integer, VlanMonitorModel> vlanModelMap = deviceVlanMap.get(deviceSerial);
            if (vlanModelMap == null) {
                vlanModelMap = Collections.synchronizedMap(new HashMap<>());
                deviceVlanMap.put(deviceSerial, vlanModelMap);
            }
            List<VlanMonitorModel> vlanModels = monitorModel.getVlansForRouter(deviceSerial);
            for (VlanMonitorModel vlanModel : vlanModels) {
                vlanModelMap.put(vlanModel.getVlanIndex(), vlanModel);
            }
            aggregateDataMap.put(deviceSerial, createAggregateData(deviceSerial));
        }
    }

    @Override
    public void routerRemoved(DeviceSerial serial) {
        synchronized (deviceVlanMap) {
            // The VLAN map and the last summary for this serial are both removed.
            deviceVlanMap.remove(serial);
            aggregateDataMap.remove(serial);
        }
    }

    /**
     * Creates the per-router map when a VLAN arrives before its router is known, then stores the
     * VLAN by index and rebuilds the summary.
     */
    @Override
    public void vlanAdded(final DeviceSerial serial, final VlanMonitorModel vlan) {
        synchronized (deviceVlanMap) {
            Map<Integer, VlanMonitorModel> vlanModelMap = deviceVlanMap.get(serial);
            if (vlanModelMap == null) {
                vlanModelMap = Collections.synchronizedMap(new HashMap<>());
                deviceVlanMap.put(serial, vlanModelMap);
            }
            synchronized (vlanModelMap) {
                vlanModelMap.put(vlan.getVlanIndex(), vlan);
            }
            aggregateDataMap.put(serial, createAggregateData(serial));
        }
    }

    @Override
    public void vlanRemoved(final DeviceSerial serial, final VlanMonitorModel vlan) {
        synchronized (deviceVlanMap) {
            // A VLAN for an unknown router is ignored. Otherwise the entry is removed by index,
            // even if the given model is a different instance, and the summary is rebuilt,
            // becoming null once the last VLAN is gone.
            Map<Integer, VlanMonitorModel> vlanModelMap = deviceVlanMap.get(serial);
            if (vlanModelMap != null) {
                vlanModelMap.remove(Integer.valueOf(vlan.getVlanIndex()));
                aggregateDataMap.put(serial, createAggregateData(serial));
            }
        }
    }

    /**
     * Handled exactly like vlanAdded, so the changed model replaces whatever was stored under its
     * index.
     */
    @Override
    public void vlanChanged(final DeviceSerial serial, final VlanMonitorModel vlan) {
        synchronized (deviceVlanMap) {
            Map<Integer, VlanMonitorModel> vlanModelMap = deviceVlanMap.get(serial);
            if (vlanModelMap == null) {
                vlanModelMap = Collections.synchronizedMap(new HashMap<>());
                deviceVlanMap.put(serial, vlanModelMap);
            }
            synchronized (vlanModelMap) {
                vlanModelMap.put(vlan.getVlanIndex(), vlan);
            }
            aggregateDataMap.put(serial, createAggregateData(serial));
        }
    }
}

/*
 * Callback contract for receiving results of device queries: a device's hierarchy, the statistics
 * of a single instance, and per-interface summaries. Each hierarchy or instance request reports
 * either success or an error.
 */
package com.melritix.lanet.cbqosviewer.service;

import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.RouterStatsObject;
import com.melritix.lanet.cbqosviewer.routerimage.inter.InterfaceSummaryStats;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;
import java.util.Map;

/**
 * Extends Serializable, so implementations must be serializable along with any state they hold.
 */
public interface MibViewerClientListener extends Serializable {
    public void hierarchyUpdated(DeviceSerial deviceSerial, Router router);
    public void hierarchyUpdateError(DeviceSerial deviceSerial, Exception exception);
    /**
     * The instance identifier ties these statistics to one object from the router delivered
     * earlier.
     */
    public void instanceStatsUpdated(DeviceSerial deviceSerial, InstanceIdentifier instanceIdentifier, RouterStatsObject routerStatsObject);
    public void instanceStatsUpdateError(DeviceSerial deviceSerial, InstanceIdentifier instanceIdentifier, Exception exception);
    /**
     * Keyed by router identifier, not device serial, and delivers many instances at once in one
     * map.
     */
    public void interfaceStatsUpdated(RouterIdentifier routerIdentifier, Map<InstanceIdentifier, InterfaceSummaryStats> statsMap);
}

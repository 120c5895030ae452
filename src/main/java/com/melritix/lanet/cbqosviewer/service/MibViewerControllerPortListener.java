/*
 * Declares callbacks that deliver the outcome of hierarchy and instance-stats requests, each
 * paired with an error callback; interface summaries have only a success callback.
 */
package com.melritix.lanet.cbqosviewer.service;

import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterStatsObject;
import com.melritix.lanet.cbqosviewer.routerimage.inter.InterfaceSummaryStats;

import java.util.Map;

public interface MibViewerControllerPortListener {
    
    public void instanceStatsUpdated(InstanceIdentifier instanceId, RouterStatsObject instanceObject);
    public void instanceStatsUpdateError(InstanceIdentifier instanceId, Exception error);
    public void hierarchyUpdated(Router hierarchyObject);
    public void hierarchyUpdateError(Exception error);
    /**
     * Keys identify instances, and each value holds that instance's summary stats.
     */
    public void interfaceStatsUpdated(Map<InstanceIdentifier, InterfaceSummaryStats> object);

}

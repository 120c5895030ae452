/*
 * Declares request methods for a router's hierarchy and instance statistics, and inherits the
 * listener callbacks, so one object both issues requests and receives their outcomes.
 */
package com.melritix.lanet.cbqosviewer.service;

import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.RouterIdentifier;
import com.melritix.lanet.commons.node.NodeUnavailableException;

public interface MibViewerControllerPort extends MibViewerControllerPortListener {

    public void requestHierarchy() throws NodeUnavailableException;
    public void pollInstanceStats(InstanceIdentifier instance) throws NodeUnavailableException;
    /**
     * Takes no instance argument, unlike pollInstanceStats.
     */
    public void stopPollInstanceStats() throws NodeUnavailableException;
    public RouterIdentifier getRouterIdentifier();
    
}

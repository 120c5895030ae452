package com.melritix.lanet.client.core.service;

import com.melritix.lanet.cbqosviewer.routerimage.RouterIdentifier;
import com.melritix.lanet.cbqosviewer.service.MibViewerControllerPort;
import com.melritix.lanet.cbqosviewer.service.MibViewerControllerPortListener;
import com.melritix.lanet.commons.node.NodeUnavailableException;

/**
 * Each call creates a new port. The remote registration for a router identifier is made with its
 * first port and dropped only when its last port comes back through returnPort.
 */
public interface ClientMibViewerController {

    /**
     * Get a new management session for the given router instance.
     *
     * @param routerIdentifier router identifier.
     *
     * @param listener on which event will be broadcast.
     *
     * @return the port.
     *
     * @throws NodeUnavailableException
     * @throws IllegalArgumentException if <tt>routerIdentifier</tt> is <tt>null</tt>.
     * @throws IllegalArgumentException if <tt>listener</tt> is <tt>null</tt>.
     */
    MibViewerControllerPort getPort(RouterIdentifier routerIdentifier, MibViewerControllerPortListener listener)
            throws NodeUnavailableException;

    /**
     * Return the given port to the controller.
     *
     * @param port the port to return.
     *
     * @throws NodeUnavailableException in case the service becomes unavailable.
     * @throws IllegalArgumentException if <tt>port</tt> is <tt>null</tt>.
     */
    void returnPort(MibViewerControllerPort port) throws NodeUnavailableException;

}

package com.melritix.lanet.cbqosviewer.service;

import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.RouterIdentifier;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.node.NodeUnavailableException;

/**
 * Per-device control API in which every call names the listener that should receive its results,
 * so one service can serve several clients for different devices.
 */
public interface MibViewerControllerService {

    // ------------------- LifeCycle management Functions -------------

    public void shutdown();

    /**
     * Allows a client to register for Stats Updates for a particular device.
     * A user should invoke this before invoking methods against this interface
     */
    public void registerForDevice(RouterIdentifier routerIdentifier, MibViewerClientListener listener)
            throws NodeUnavailableException;

    /**
     * Takes the same router and listener pair that was passed to registerForDevice.
     */
    public void unregisterForDevice(RouterIdentifier routerIdentifier, MibViewerClientListener listener)
            throws NodeUnavailableException;

    /**
     * Polls the managed hierarchy for a device
     * 
     * @param routerIdentifier
     * @param listener
     * @throws NodeUnavailableException
     */
    public void requestHierarchy(RouterIdentifier routerIdentifier, MibViewerClientListener listener)
            throws NodeUnavailableException;

    /**
     * Polls the stats related to an InstanceIdentifier
     * 
     * @param serial
     * @param instanceId
     * @param listener
     * @throws NodeUnavailableException
     */
    public void pollInstanceStats(DeviceSerial serial, InstanceIdentifier instanceId, MibViewerClientListener listener)
            throws NodeUnavailableException;

    /**
     * Stops polling the stats related to an InstanceIdentifier
     * 
     * @param serial
     * @param instanceId
     * @param listener
     * @throws NodeUnavailableException
     */
    public void stopPollInstanceStats(DeviceSerial serial, InstanceIdentifier instanceId, MibViewerClientListener listener)
            throws NodeUnavailableException;

}

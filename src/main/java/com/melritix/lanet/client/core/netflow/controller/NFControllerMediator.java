package com.melritix.lanet.client.core.netflow.controller;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.Collection;

/**
 * The interface defining the net flow controller mediator which maintains net flow controllers.
 */
public interface NFControllerMediator {

    /**
     * Get a new instance of net flow controller for the given type and device serial.
     *
     * @param type       type of net flow controller
     * @param deviceSerial serial for the given device
     * @param <T> Type of net flow controller to be returned.
     */
    <T extends NFController> T getNewControllerInstance(NFControllerType type, DeviceSerial deviceSerial);

    /**
     * Add a net flow controller for the given type and device serial.
     *
     * @param type       type of net flow controller
     * @param deviceSerial serial for the given device
     */
    void addController(NFControllerType type, DeviceSerial deviceSerial);

    /**
     * Remove a net flow controller for the given type and device serial.
     *
     * @param type       type of net flow controller to be removed
     * @param deviceSerial serial for the given device
     */
    void removeController(NFControllerType type, DeviceSerial deviceSerial);

    /**
     * Get a net flow controller for the given type and device serial.
     *
     * @param type       type of net flow controller
     * @param deviceSerial serial for the given device
     * @param <T> Type of net flow controller to be returned.
     */
    <T extends NFController> T getController(NFControllerType type, DeviceSerial deviceSerial);

    /**
     * Verify a net flow controller for the given type and device serial exists.
     *
     * @param type       type of net flow controller
     * @param deviceSerial serial for the given device
     */
    boolean hasController(NFControllerType type, DeviceSerial deviceSerial);


    /**
     * Get list of all active controllers
     *
     * @return Returns a collection of all active controllers.
     */
    Collection<NFController> getControllers();

}

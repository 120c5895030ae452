/*
 * Extends MonitorModelListener with three callbacks. stateFired passes a MonitorModelDto, and the
 * two drop-status methods report, for a device serial and interface direction, whether a named
 * class or interface is now dropped.
 */
package com.melritix.lanet.commons.remote.listener;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.monitormodel.MonitorModelListener;
import com.melritix.lanet.commons.remote.dto.state.MonitorModelDto;

public interface ReplicateMonitorModelListener extends MonitorModelListener {

    void stateFired(MonitorModelDto monitorModelState);

    /**
     * The final modifiers on these interface parameters do not bind implementations; only the
     * parameter types form the contract.
     */
    void classDropStatusChanged(final DeviceSerial serial, final String className, final InterfaceDirection direction, final boolean dropped);

    void interfaceDropStatusChanged(DeviceSerial serial, String ifName, InterfaceDirection direction, boolean dropped);

}

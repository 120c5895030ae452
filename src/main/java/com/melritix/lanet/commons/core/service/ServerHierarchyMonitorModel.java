/*
 * Extends the Oob replicable hierarchy model with setters marking, per device serial, whether its
 * hierarchy is loaded or loading.
 */
package com.melritix.lanet.commons.core.service;

import com.melritix.lanet.common.domain.device.DeviceSerial;

public interface ServerHierarchyMonitorModel
        extends OobReplicableHierarchyMonitorModel {

    void setHierarchyLoaded(DeviceSerial serial, boolean loaded);

    void setHierarchyLoading(DeviceSerial serial, boolean loading);

}

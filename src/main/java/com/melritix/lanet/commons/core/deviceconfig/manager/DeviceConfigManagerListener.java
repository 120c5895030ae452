/*
 * Single-method callback that receives DeviceConfigManagerEvent notices from a manager.
 */
package com.melritix.lanet.commons.core.deviceconfig.manager;

public interface DeviceConfigManagerListener {
    void deviceConfigManagerEvent(DeviceConfigManagerEvent event);
}

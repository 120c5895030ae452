/*
 * Combines DeviceConfigManager with OobReplicable, parameterized by a RestoreInfo list and
 * DeviceConfigManagerEvent, and adds no members of its own.
 */
package com.melritix.lanet.commons.core.deviceconfig.manager;

import com.melritix.lanet.commons.core.replication.OobReplicable;

import java.util.List;

public interface OobReplicableDeviceConfigManager extends DeviceConfigManager, OobReplicable<List<RestoreInfo>, DeviceConfigManagerEvent> {

}

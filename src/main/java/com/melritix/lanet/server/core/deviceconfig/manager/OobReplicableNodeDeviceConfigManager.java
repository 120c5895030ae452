/*
 * Combines the node device config manager with out-of-band replication, whose state is a list of
 * RestoreInfo and whose updates are DeviceConfigManagerEvent values.
 */
package com.melritix.lanet.server.core.deviceconfig.manager;

import com.melritix.lanet.commons.core.deviceconfig.manager.DeviceConfigManagerEvent;
import com.melritix.lanet.commons.core.deviceconfig.manager.RestoreInfo;
import com.melritix.lanet.commons.core.replication.OobReplicable;

import java.util.List;

public interface OobReplicableNodeDeviceConfigManager extends NodeDeviceConfigManager,
        OobReplicable<List<RestoreInfo>, DeviceConfigManagerEvent> {
}

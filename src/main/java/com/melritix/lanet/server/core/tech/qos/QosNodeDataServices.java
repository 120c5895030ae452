/*
 * Bundles the configuration, configuration model cache, flow store, store notifier and historical
 * device info services that the QoS node code uses. They are handed over as a single object and
 * read back through getters.
 */
package com.melritix.lanet.server.core.tech.qos;

import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.NodeReplicateHistoricalDeviceInfoService;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreNotifier;

public interface QosNodeDataServices {

    SdfConfigManager getConfigManager();

    ConfigModelCache getConfigModelCache();

    FlowStore getSnmpStore();

    FlowStoreNotifier getNotificationManager();

    NodeReplicateHistoricalDeviceInfoService getHistoricalDeviceInfoService();

}

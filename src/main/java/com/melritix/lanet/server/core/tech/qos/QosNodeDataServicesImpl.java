/*
 * Holds five services passed in at construction and hands them back unchanged through the
 * QosNodeDataServices getters. Each one is null-checked first and kept in a final field, so the
 * set never changes after the object is built.
 */
package com.melritix.lanet.server.core.tech.qos;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.NodeReplicateHistoricalDeviceInfoService;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreNotifier;

public class QosNodeDataServicesImpl implements QosNodeDataServices {

    private final SdfConfigManager configManager;
    private final ConfigModelCache configModelCache;
    private final FlowStore snmpStore;
    /**
     * Backs getNotificationManager, although the field and method names differ.
     */
    private final FlowStoreNotifier snmpStoreNotificationManager;
    private final NodeReplicateHistoricalDeviceInfoService historicalDeviceInfoService;

    public QosNodeDataServicesImpl(final SdfConfigManager configManager,
                                   final ConfigModelCache configModelCache,
                                   final FlowStore snmpStore,
                                   final FlowStoreNotifier snmpStoreNotificationManager,
                                   final NodeReplicateHistoricalDeviceInfoService historicalDeviceInfoService) {

        // All five arguments go through ValidationUtils.checkNull before any field is assigned, in
        // parameter order.
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(configModelCache);
        ValidationUtils.checkNull(snmpStore);
        ValidationUtils.checkNull(snmpStoreNotificationManager);
        ValidationUtils.checkNull(historicalDeviceInfoService);

        this.configManager = configManager;
        this.configModelCache = configModelCache;
        this.snmpStore = snmpStore;
        this.snmpStoreNotificationManager = snmpStoreNotificationManager;
        this.historicalDeviceInfoService = historicalDeviceInfoService;

    }

    /**
     * Each getter returns the stored reference itself, so every caller shares the instances given
     * to the constructor.
     */
    @Override
    public SdfConfigManager getConfigManager() {
        return this.configManager;
    }

    @Override
    public ConfigModelCache getConfigModelCache() {
        return this.configModelCache;
    }

    @Override
    public FlowStore getSnmpStore() {
        // Returns the FlowStore passed in as snmpStore, the same instance on every call.
        return this.snmpStore;
    }

    @Override
    public FlowStoreNotifier getNotificationManager() {
        return this.snmpStoreNotificationManager;
    }

    @Override
    public NodeReplicateHistoricalDeviceInfoService getHistoricalDeviceInfoService() {
        return this.historicalDeviceInfoService;
    }

}

package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;

/**
 * Class used to persist Results Store configuration in config store
 */
public class ResultsStoreConfigPersistence {
    /**
     * These key names are what the store saves under, so renaming any of them leaves previously
     * saved values unread.
     */
    private static final String CONFIG_STORAGE_NODE_KEY = "resultsStoreStorageConfig";
    private static final String CONFIG_STORAGE_VALUE_KEY = "reportCacheStorageLimit";
    private static final String CONFIG_RETENTION_POLICY_NODE_KEY = "resultsStoreRetentionPolicy";
    private static final String CONFIG_RETENTION_SCHEDULED_VALUE_KEY = "scheduledRetentionDays";
    private static final String CONFIG_RETENTION_AD_HOC_VALUE_KEY = "adHocRetentionDays";
    private static final String CONFIG_RETENTION_SHARED_VALUE_KEY = "sharedRetentionDays";

    private final PropNodeStore configStore;

    /**
     * @param configStore Store to persist configuration in
     */
    public ResultsStoreConfigPersistence(PropNodeStore configStore) {
        // Every read and write below goes through this store's perform callback.
        this.configStore = configStore;
    }

    /**
     * Retrieve the Storage Configuration currently in the store
     *
     * @return Storage Config or null if no config is saved
     * @throws PropNodeStoreException
     */
    public ResultsStoreStorageConfig readStorageConfig() throws PropNodeStoreException {
        // Returns null, not a default, when the storage node has never been written.
        return configStore.perform(root -> {
            ResultsStoreStorageConfig storageConfig = null;
            if (root.hasChild(CONFIG_STORAGE_NODE_KEY)) {
                PropNode storageNode = root.getChild(CONFIG_STORAGE_NODE_KEY);
                long storageAllocated = storageNode.getLong(CONFIG_STORAGE_VALUE_KEY);
                // The constructor throws IllegalArgumentException if the stored limit is zero or
                // negative.
                storageConfig = new ResultsStoreStorageConfig(storageAllocated);
            }
            return storageConfig;
        });
    }

    /**
     * Retrieve the Retention Policy currently in the store
     *
     * @return Retention Policy or null if no config is saved
     * @throws PropNodeStoreException
     */
    public ResultsRetentionPolicy readRetentionPolicy() throws PropNodeStoreException {
        // Returns null when the policy node is absent, so callers must supply their own defaults.
        return configStore.perform(root -> {
            ResultsRetentionPolicy retentionPolicy = null;
            if (root.hasChild(CONFIG_RETENTION_POLICY_NODE_KEY)) {
                PropNode policyNode = root.getChild(CONFIG_RETENTION_POLICY_NODE_KEY);
                // All three day counts are read together; the node is always written with all
                // three keys.
                int scheduledDays = policyNode.getInt(CONFIG_RETENTION_SCHEDULED_VALUE_KEY);
                int adHocDays = policyNode.getInt(CONFIG_RETENTION_AD_HOC_VALUE_KEY);
                int sharedDays = policyNode.getInt(CONFIG_RETENTION_SHARED_VALUE_KEY);
                retentionPolicy = new ResultsRetentionPolicy(scheduledDays, adHocDays, sharedDays);
            }
            return retentionPolicy;
        });
    }

    /**
     * Write Results Store configuration to the store
     *
     * @param storageConfig Storage configuration to save
     * @throws PropNodeStoreException
     */
    public void writeStorageConfig(ResultsStoreStorageConfig storageConfig) throws PropNodeStoreException {
        // A null config is ignored silently, leaving any saved value unchanged.
        if (storageConfig != null) {
            configStore.perform(root -> {
                // Replaces the whole node, so no stale keys from an earlier write survive.
                PropNode storageNode = root.addOrReplaceChild(CONFIG_STORAGE_NODE_KEY);
                storageNode.putLong(CONFIG_STORAGE_VALUE_KEY, storageConfig.getReportCacheStorageLimit());
                return null;
            });
        }
    }

    /**
     * Write Results Store configuration to the store
     *
     * @param retentionPolicy Retention policy to save
     * @throws PropNodeStoreException
     */
    public void writeRetentionPolicy(ResultsRetentionPolicy retentionPolicy) throws PropNodeStoreException {
        // A null policy is a no-op rather than an error.
        if (retentionPolicy != null) {
            configStore.perform(root -> {
                // All three retention values are rewritten together under a fresh node.
                PropNode policyNode = root.addOrReplaceChild(CONFIG_RETENTION_POLICY_NODE_KEY);
                policyNode.putInt(CONFIG_RETENTION_SCHEDULED_VALUE_KEY, retentionPolicy.getScheduledReportResultsRetentionDays());
                policyNode.putInt(CONFIG_RETENTION_AD_HOC_VALUE_KEY, retentionPolicy.getAdHocReportResultsRetentionDays());
                policyNode.putInt(CONFIG_RETENTION_SHARED_VALUE_KEY, retentionPolicy.getSharedReportResultsRetentionDays());
                return null;
            });
        }
    }


}

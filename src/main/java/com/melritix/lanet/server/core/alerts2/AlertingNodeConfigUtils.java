package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.persistence.AlertingConfigurationImpl;

import java.util.Set;

public class AlertingNodeConfigUtils {

    /**
     * Only these three types get one threshold per node.
     */
    private static final Set<AlertIdentifierType> ALERTING_NODE_SYNCHRONIZED_ALERT_TYPE_SET = CollectionUtils.toImmutableSet(
            AlertIdentifierType.DISK_UTILIZATION,
            AlertIdentifierType.NODE_CPU_UTILIZATION,
            AlertIdentifierType.NODE_MEMORY_UTILIZATION
    );

    /**
     * Thresholds added for new nodes always carry CRITICAL.
     */
    private static final DefaultAlertLabel DEFAULT_ALERT_LABEL = DefaultAlertLabel.CRITICAL;

    /**
     * recieve threshold from default configuration
     * @return threshold from default server alerting configuration, or null if none is found
     */
    public static LabeledAlertThreshold<?> getDefaultThreshold(AlertingConfigurationImpl defaultConfig, String nodeId, AlertIdentifierConfig config) {
        if (defaultConfig != null) {
            AlertIdentifierConfig defaultIdentifierConfig = defaultConfig.getIdentifiers()
                    .stream()
                    .filter(aDefaultIdentifierConfig -> aDefaultIdentifierConfig.getAlertIdentifierType() == config.getAlertIdentifierType())
                    .findFirst()
                    .orElse(null);

            if (defaultIdentifierConfig != null) {
                // Labelled with the node ID and set to the type's default threshold value.
                return new LabeledAlertThreshold<>(
                        null,
                        nodeId,
                        DEFAULT_ALERT_LABEL,
                        defaultIdentifierConfig.getDefaultThresholdValue(),
                        null
                );
            }
        }

        return null;
    }

    /**
     * check if the configuration's alert type is one of the node synchronized types
     * @return true if identifier config needs synchronization with cluster.
     */
    public static boolean isNodeSynchronizedType(AlertIdentifierConfig config){
        return ALERTING_NODE_SYNCHRONIZED_ALERT_TYPE_SET.contains(config.getAlertIdentifierType());
    }
}

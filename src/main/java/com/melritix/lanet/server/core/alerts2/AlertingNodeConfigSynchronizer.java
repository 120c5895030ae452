/*
 * Keeps the per-node thresholds of node-synchronized alert identifier configs in step with cluster
 * membership. The constructor registers this object with the NodeManager, and nodeManagerEvent
 * sends added and removed events to the two handlers. On an added node, every synchronized config
 * that lacks a threshold labeled with the node's UUID string gets a default one at the front of
 * its list. On a removed node, thresholds with that label are dropped. Each changed config is
 * pushed back through updateAlertIdentifier, and shutDown deregisters the listener.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.node.NodeManagerEvent;
import com.melritix.lanet.commons.node.NodeManagerListener;

import java.util.ArrayList;
import java.util.List;

public class AlertingNodeConfigSynchronizer implements NodeManagerListener {

    private final NodeManager nodeManager;
    private final ServerAlertingRegistrationManager serverAlertingRegistrationManager;

    public AlertingNodeConfigSynchronizer(NodeManager nodeManager, ServerAlertingRegistrationManager serverAlertingRegistrationManager) {
        ValidationUtils.checkAllNull(serverAlertingRegistrationManager, nodeManager);
        this.nodeManager = nodeManager;
        this.serverAlertingRegistrationManager = serverAlertingRegistrationManager;
        // Events can reach this listener as soon as this line runs, and they keep coming until
        // shutDown removes it.
        this.nodeManager.addNodeManagerListener(this);
    }

    public void shutDown(){
        this.nodeManager.removeNodeManagerListener(this);
    }

    /**
     * on Node added add default threshold with the nodeId
     */
    public void handleNodeAdded(NodeManagerEvent event) {
        ValidationUtils.checkNull(event);
        serverAlertingRegistrationManager.getAlertIdentifierConfigs()
                .stream()
                .filter(AlertingNodeConfigUtils::isNodeSynchronizedType)
                .forEach(config -> {

                    // since all node based alerts needs to be synchronized, setting propertyLabel=nodeId
                    String nodeId = event.getNodeId().getUuid().toString();
                    // The node ID is the UUID string, matched against each threshold's event
                    // property label. A NODE_ADDED event for a node that already has a threshold
                    // leaves that config unchanged.
                    boolean hasNodeId = config.getThresholds()
                            .stream()
                            .anyMatch(threshold1 -> threshold1.getEventPropertyLabel().equals(nodeId));

                    if (!hasNodeId) {
                        // add default threshold to current config
                        List<LabeledAlertThreshold<?>> thresholds = new ArrayList<>();
                        // Null comes back when there is no default configuration or it has no
                        // identifier of this config's type. In that case nothing is written for
                        // this config.
                        LabeledAlertThreshold<?> threshold = AlertingNodeConfigUtils.getDefaultThreshold(serverAlertingRegistrationManager.getDefaultConfiguration(), nodeId, config);
                        if (threshold != null) {
                            // The new threshold goes first and the existing ones follow. For
                            // example, existing [A, B] becomes [node, A, B].
                            thresholds.add(threshold);
                            thresholds.addAll(config.getThresholds());

                            AlertIdentifierConfig newAlertIdentifierConfig = config.withThreshold(thresholds);
                            serverAlertingRegistrationManager.updateAlertIdentifier(newAlertIdentifierConfig);
                        }
                    }
                });

    }

    /**
     * on Node removed remove threshold with same nodeId
     */
    public void handleNodeRemoved(NodeManagerEvent event) {
        ValidationUtils.checkNull(event);

        // The ID is built once, in the same string form the add path uses as the label, so
        // removals match what was added.
        String nodeId = event.getNodeId().getUuid().toString();
        serverAlertingRegistrationManager.getAlertIdentifierConfigs()
                .stream()
                .filter(AlertingNodeConfigUtils::isNodeSynchronizedType)
                .forEach(config -> {

                    // node based thresholds use propertyLabel=nodeId
                    boolean hasNodeId = config.getThresholds()
                            .stream()
                            .anyMatch(threshold -> threshold.getEventPropertyLabel().equals(nodeId));

                    if (hasNodeId) {
                        // remove node if exist
                        List<LabeledAlertThreshold<?>> thresholds = new ArrayList<>(config.getThresholds());

                        if (!(thresholds.isEmpty())){
                            // This drops every threshold carrying the node's label, including
                            // duplicates, and leaves all others in their order.
                            thresholds.removeIf(threshold -> threshold.getEventPropertyLabel().equals(nodeId));

                            AlertIdentifierConfig newAlertIdentifierConfig = config.withThreshold(thresholds);
                            serverAlertingRegistrationManager.updateAlertIdentifier(newAlertIdentifierConfig);
                        }
                    }
                });

    }

    @Override
    public void nodeManagerEvent(NodeManagerEvent event) {
        // Only NODE_ADDED and NODE_REMOVED change anything; every other event type is ignored.
        switch (event.getType()) {
            case NODE_ADDED:
                handleNodeAdded(event);
                break;
            case NODE_REMOVED:
                handleNodeRemoved(event);
                break;
            default:
                break;
        }
    }
}

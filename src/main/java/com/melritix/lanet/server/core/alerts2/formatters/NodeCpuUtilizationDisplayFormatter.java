/*
 * Builds the display description of a node CPU utilization alert by joining a fixed title, a
 * summary chosen by alert state, the display fields from the injected mapper, and drill-down
 * source fields. The source fields depend on the optional node manager. The payload's node name is
 * resolved to a node id, and only a resolved id yields a system-diagnostics drill-down; otherwise
 * the list is empty. The summary and the drill-down both show the payload node name after
 * AlertDisplayUtils.formatLocalNodeName.
 */
package com.melritix.lanet.server.core.alerts2.formatters;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.drilldown.AlertDrillDownUtils;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.AlertDtoToDisplayFieldMapper;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.AlertDisplaySourceField;
import com.melritix.lanet.server.core.alerts2.identifiers.NodeCpuUtilizationEventGenerator.NodeCpuUtilizationEvent;
import com.melritix.lanet.server.rest.responses.NodeIdNameResponse;

import java.util.Collections;
import java.util.List;

public class NodeCpuUtilizationDisplayFormatter implements AlertDisplayFormatter<NodeCpuUtilizationEvent> {

    private static final String ALERT_TITLE = "LiveNX CPU Utilization";

    private final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper;
    /**
     * May be null, since the constructor does not check it; generateSourceFields then skips the
     * lookup and returns no drill-down fields.
     */
    private final NodeManager nodeManager;

    public NodeCpuUtilizationDisplayFormatter(AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper,
                                              NodeManager nodeManager) {
        ValidationUtils.checkNull(alertDtoToDisplayFieldMapper);
        this.alertDtoToDisplayFieldMapper = alertDtoToDisplayFieldMapper;
        this.nodeManager = nodeManager;
    }

    @Override
    public AlertDescription createAlertDescription(AlertDto<NodeCpuUtilizationEvent> alert) {
        ValidationUtils.checkNull(alert);
        // The base display fields come entirely from the shared mapper; this formatter adds none
        // before freezing the builder.
        AlertDisplayFieldListBuilder builder = alertDtoToDisplayFieldMapper.getDisplayFieldsFromAlert(alert);
        return new AlertDescription(
                ALERT_TITLE,
                generateSummary(alert),
                builder.freeze(),
                generateSourceFields(alert),
                Collections.emptyList()
        );
    }

    private String generateSummary(AlertDto<NodeCpuUtilizationEvent> alert) {
        ValidationUtils.checkNull(alert);
        NodeCpuUtilizationEvent payload = alert.getOriginEvent().getPayload();
        String nodeName = AlertDisplayUtils.formatLocalNodeName(payload.getNodeName());
        AlertInternalState alertState = alert.getState();
        // ACTIVE, REOPENED and CLEARING share the above-threshold text, so the message only
        // changes once the state reaches INACTIVE_CLEARED. Any state without a case throws
        // UnsupportedOperationException, so each new AlertInternalState constant needs a case
        // here.
        switch (alertState) {
            case ACTIVE:
            case REOPENED:
            case CLEARING:
                return nodeName + " CPU utilization is above threshold";
            case INACTIVE_USER_RESOLVED:
                return nodeName + " CPU utilization alert updated by user";
            case INACTIVE_CLEARED:
                return nodeName + " CPU utilization returned below threshold";
            default:
                throw new UnsupportedOperationException("Unknown alert internal state: " + alertState);
        }
    }

    /**
     * Package-private so it can be called on its own. It returns an empty list when nodeManager is
     * null or when getNodeId gives null for the payload node name. Otherwise it keys the
     * drill-down by the node UUID as a string, paired with the formatted node name.
     */
    List<AlertDisplaySourceField> generateSourceFields(AlertDto<NodeCpuUtilizationEvent> alert) {
        if (nodeManager != null) {
            NodeCpuUtilizationEvent payload = alert.getOriginEvent().getPayload();
            NodeId nodeId = AlertDisplayUtils.getNodeId(payload.getNodeName(), nodeManager);
            if (nodeId != null) {
                return AlertDrillDownUtils.generateSystemDiagnosticsAlertDisplaySourceField(new NodeIdNameResponse(nodeId.getUuid().toString(), AlertDisplayUtils.formatLocalNodeName(payload.getNodeName())), alert.getType());
            }
        }
        return Collections.emptyList();
    }
}

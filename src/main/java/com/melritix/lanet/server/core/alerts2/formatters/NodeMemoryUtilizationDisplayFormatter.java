/*
 * Builds the display description of a node memory utilization alert from a fixed title, a summary
 * chosen by alert state, the mapper's display fields and optional drill-down source fields. The
 * drill-down depends on the node manager. The payload node name must resolve to a node id through
 * AlertDisplayUtils.getNodeId; when it does not, or when there is no manager, the source field
 * list is empty. The summary and the drill-down both use the node name after formatLocalNodeName.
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
import com.melritix.lanet.server.core.alerts2.identifiers.NodeMemoryUtilizationEventGenerator.NodeMemoryUtilizationEvent;
import com.melritix.lanet.server.rest.responses.NodeIdNameResponse;

import java.util.Collections;
import java.util.List;

public class NodeMemoryUtilizationDisplayFormatter implements AlertDisplayFormatter<NodeMemoryUtilizationEvent> {

    private final String ALERT_TITLE = "LiveNX Memory Utilization";
    private final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper;
    /**
     * Optional collaborator: it is not checked in the constructor, and generateSourceFields tests
     * it for null before use.
     */
    private final NodeManager nodeManager;

    public NodeMemoryUtilizationDisplayFormatter(AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper,
                                                 NodeManager nodeManager) {
        ValidationUtils.checkAllNull(alertDtoToDisplayFieldMapper);
        this.alertDtoToDisplayFieldMapper = alertDtoToDisplayFieldMapper;
        this.nodeManager = nodeManager;
    }

    @Override
    public AlertDescription createAlertDescription(AlertDto<NodeMemoryUtilizationEvent> alert) {
        ValidationUtils.checkNull(alert);
        // All base display fields come from the mapper; this formatter adds none of its own before
        // freezing the builder.
        AlertDisplayFieldListBuilder builder = alertDtoToDisplayFieldMapper.getDisplayFieldsFromAlert(alert);
        return new AlertDescription(
                ALERT_TITLE,
                generateSummary(alert),
                builder.freeze(),
                generateSourceFields(alert),
                Collections.emptyList()
        );
    }

    private String generateSummary(AlertDto<NodeMemoryUtilizationEvent> alert) {
        ValidationUtils.checkNull(alert);
        NodeMemoryUtilizationEvent payload = alert.getOriginEvent().getPayload();
        String nodeName = AlertDisplayUtils.formatLocalNodeName(payload.getNodeName());
        AlertInternalState alertState = alert.getState();
        // CLEARING is grouped with ACTIVE and REOPENED, so the text still says above threshold
        // until the state becomes INACTIVE_CLEARED. Any other state throws
        // UnsupportedOperationException, so a new AlertInternalState constant needs a case here.
        switch (alertState) {
            case ACTIVE:
            case REOPENED:
            case CLEARING:
                return nodeName + " memory utilization is above threshold";
            case INACTIVE_USER_RESOLVED:
                return nodeName + " memory utilization alert updated by user";
            case INACTIVE_CLEARED:
                return nodeName + " memory utilization returned below threshold";
            default:
                throw new UnsupportedOperationException("Unknown alert internal state: " + alertState);
        }
    }

    /**
     * Package-private. The result is empty when nodeManager is null or the node name does not map
     * to a node id. Otherwise it holds the system-diagnostics drill-down keyed by the node UUID
     * string with the formatted node name.
     */
    List<AlertDisplaySourceField> generateSourceFields(AlertDto<NodeMemoryUtilizationEvent> alert) {
        if (nodeManager != null) {
            NodeMemoryUtilizationEvent payload = alert.getOriginEvent().getPayload();
            NodeId nodeId = AlertDisplayUtils.getNodeId(payload.getNodeName(), nodeManager);
            if (nodeId != null) {
                return AlertDrillDownUtils.generateSystemDiagnosticsAlertDisplaySourceField(new NodeIdNameResponse(nodeId.getUuid().toString(), AlertDisplayUtils.formatLocalNodeName(payload.getNodeName())), alert.getType());
            }
        }
        return Collections.emptyList();
    }
}

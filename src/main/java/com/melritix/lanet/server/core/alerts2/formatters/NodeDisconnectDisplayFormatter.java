/*
 * Builds the display description of a node disconnect alert from a fixed title, a summary chosen
 * by alert state, the mapper's display fields and a system-diagnostics drill-down. No node lookup
 * is involved, because the node id and name are read straight from the event payload. The
 * drill-down source field is therefore requested for every alert, not only when a manager can
 * resolve the node.
 */
package com.melritix.lanet.server.core.alerts2.formatters;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.drilldown.AlertDrillDownUtils;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.AlertDtoToDisplayFieldMapper;
import com.melritix.lanet.server.core.alerts2.identifiers.NodeDisconnectEventGenerator.NodeDisconnectEvent;
import com.melritix.lanet.server.rest.responses.NodeIdNameResponse;

import java.util.Collections;

public class NodeDisconnectDisplayFormatter implements AlertDisplayFormatter<NodeDisconnectEvent> {

    private static final String ALERT_TITLE = "LiveNX Node Connectivity";

    private final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper;

    public NodeDisconnectDisplayFormatter(AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper) {
        ValidationUtils.checkNull(alertDtoToDisplayFieldMapper);
        this.alertDtoToDisplayFieldMapper = alertDtoToDisplayFieldMapper;
    }

    @Override
    public AlertDescription createAlertDescription(AlertDto<NodeDisconnectEvent> alert) {
        ValidationUtils.checkNull(alert);
        AlertDisplayFieldListBuilder builder = alertDtoToDisplayFieldMapper.getDisplayFieldsFromAlert(alert);
        // The payload's node id is converted to a string and paired with the formatted node name
        // to key the drill-down.
        NodeDisconnectEvent payload = alert.getOriginEvent().getPayload();
        return new AlertDescription(
                ALERT_TITLE,
                generateSummary(alert),
                builder.freeze(),
                AlertDrillDownUtils.generateSystemDiagnosticsAlertDisplaySourceField(new NodeIdNameResponse(payload.getNodeId().toString(), AlertDisplayUtils.formatLocalNodeName(payload.getName())), alert.getType()),
                Collections.emptyList()
        );
    }

    /**
     * Reads the same payload name as createAlertDescription, so the summary and the drill-down
     * show the same formatted node name.
     */
    private String generateSummary(AlertDto<NodeDisconnectEvent> alert) {
        ValidationUtils.checkNull(alert);
        NodeDisconnectEvent payload = alert.getOriginEvent().getPayload();
        String nodeName = AlertDisplayUtils.formatLocalNodeName(payload.getName());
        AlertInternalState alertState = alert.getState();
        // ACTIVE, REOPENED and CLEARING all report the node as unreachable. A state with no case
        // throws UnsupportedOperationException, so each new AlertInternalState constant needs a
        // message here before such alerts can be described.
        switch (alertState) {
            case ACTIVE:
            case REOPENED:
            case CLEARING:
                return "NX Node " + nodeName + " could not be reached by the server.";
            case INACTIVE_USER_RESOLVED:
                return "Node connectivity alert for " + nodeName + " updated by user";
            case INACTIVE_CLEARED:
                return "NX Node " + nodeName + " can reached by the server.";
            default:
                throw new UnsupportedOperationException("Unknown alert internal state: " + alertState);
        }
    }
}

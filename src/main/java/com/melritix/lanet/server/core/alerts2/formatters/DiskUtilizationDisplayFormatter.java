/*
 * Formats a LiveNX disk utilization alert for display, using the node named in the payload rather
 * than a device. The node id and a formatted node name are wrapped in a NodeIdNameResponse that
 * feeds the system-diagnostics drill-down source fields. generateSummary picks its text from the
 * alert's internal state and uses the same formatted name.
 */
package com.melritix.lanet.server.core.alerts2.formatters;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.drilldown.AlertDrillDownUtils;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.AlertDtoToDisplayFieldMapper;
import com.melritix.lanet.server.core.alerts2.identifiers.DiskUtilizationEventGenerator.DiskUtilizationEvent;
import com.melritix.lanet.server.rest.responses.NodeIdNameResponse;

import java.util.Collections;

public class DiskUtilizationDisplayFormatter implements AlertDisplayFormatter<DiskUtilizationEvent> {
    private static final String ALERT_TITLE = "LiveNX Disk Utilization";
    private final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper;

    public DiskUtilizationDisplayFormatter(AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper) {
        ValidationUtils.checkNull(alertDtoToDisplayFieldMapper);
        this.alertDtoToDisplayFieldMapper = alertDtoToDisplayFieldMapper;
    }


    @Override
    public AlertDisplayFormatter.AlertDescription createAlertDescription(AlertDto<DiskUtilizationEvent> alert) {
        ValidationUtils.checkNull(alert);
        DiskUtilizationEvent payload = alert.getOriginEvent().getPayload();

        // The node id is turned into text here, so a null node id in the payload fails with a
        // NullPointerException before any field is built.
        NodeIdNameResponse nodeIdNameResponse = new NodeIdNameResponse(
                payload.getNodeId().toString(),
                AlertDisplayUtils.formatLocalNodeName(payload.getNodeName())
        );

        AlertDisplayFormatter.AlertDisplayFieldListBuilder builder = alertDtoToDisplayFieldMapper.getDisplayFieldsFromAlert(alert);

        return new AlertDisplayFormatter.AlertDescription(
                ALERT_TITLE,
                generateSummary(alert),
                builder.freeze(),
                AlertDrillDownUtils.generateSystemDiagnosticsAlertDisplaySourceField(nodeIdNameResponse, alert.getType()),
                Collections.emptyList()
        );
    }

    private String generateSummary(AlertDto<DiskUtilizationEvent> alert) {
        ValidationUtils.checkNull(alert);

        DiskUtilizationEvent payload = alert.getOriginEvent().getPayload();

        String deviceName = AlertDisplayUtils.formatLocalNodeName(payload.getNodeName());

        AlertInternalState alertState = alert.getState();
        // ACTIVE, REOPENED and CLEARING share the above-threshold text; an unlisted state throws
        // UnsupportedOperationException, so a new AlertInternalState value needs a case here.
        switch (alertState) {
            case ACTIVE:
            case REOPENED:
            case CLEARING:
                return deviceName + " disk utilization is above threshold";
            case INACTIVE_USER_RESOLVED:
                return deviceName + " disk utilization alert updated by user";
            case INACTIVE_CLEARED:
                return deviceName + " disk utilization returned below threshold";
            default:
                throw new UnsupportedOperationException("Unknown alert internal state: " + alertState);
        }
    }

}

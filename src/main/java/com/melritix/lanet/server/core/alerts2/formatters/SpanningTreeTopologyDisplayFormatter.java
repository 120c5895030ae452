/*
 * Describes a spanning tree topology change alert. The display fields come from the shared field
 * mapper, there are no source fields or extra fields, and the summary names the device and then
 * gives the lower-cased change type and the event's own description.
 */
package com.melritix.lanet.server.core.alerts2.formatters;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.AlertDtoToDisplayFieldMapper;
import com.melritix.lanet.server.core.alerts2.identifiers.SpanningTreeTopologyEventGenerator;

import java.util.Collections;

public class SpanningTreeTopologyDisplayFormatter implements AlertDisplayFormatter<SpanningTreeTopologyEventGenerator.SpanningTreeTopologyEvent> {
    private static final String ALERT_TITLE = "Spanning Tree Topology Change";

    private final SdfConfigManager sdfConfigManager;
    private final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper;

    public SpanningTreeTopologyDisplayFormatter(SdfConfigManager sdfConfigManager, AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper) {
        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(alertDtoToDisplayFieldMapper);

        this.sdfConfigManager = sdfConfigManager;
        this.alertDtoToDisplayFieldMapper = alertDtoToDisplayFieldMapper;
    }

    @Override
    public AlertDescription createAlertDescription(AlertDto<SpanningTreeTopologyEventGenerator.SpanningTreeTopologyEvent> alert) {
        ValidationUtils.checkNull(alert);
        // The payload is read here only to build the summary, because the display rows come from
        // the mapper.
        SpanningTreeTopologyEventGenerator.SpanningTreeTopologyEvent event = alert.getOriginEvent().getPayload();

        AlertDisplayFieldListBuilder builder = alertDtoToDisplayFieldMapper.getDisplayFieldsFromAlert(alert);

        return new AlertDescription(
                ALERT_TITLE,
                generateSummary(event),
                builder.freeze(),
                Collections.emptyList(),
                Collections.emptyList()
        );
    }

    /**
     * getDeviceNameOrDeviceSerical supplies the device label, and the change type's display name
     * is lower-cased before it is joined. A "Topology Change" event with the description "port
     * moved to forwarding" on switch-1 gives "switch-1 topology change; port moved to forwarding".
     */
    private String generateSummary(SpanningTreeTopologyEventGenerator.SpanningTreeTopologyEvent event) {
        String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, event.getDeviceSerial());
        String changeType = event.getChangeType().getDisplayName();
        String description = event.getDescription();

        return deviceName + " " + changeType.toLowerCase() + "; " + description;
    }

}

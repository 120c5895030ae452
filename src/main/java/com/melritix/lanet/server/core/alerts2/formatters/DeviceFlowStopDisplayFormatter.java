/*
 * Builds the user-facing description of a device flow alert: a title, a one-line summary, the
 * shared mapper's display fields plus an optional elapsed-time row, and an ordered list of source
 * fields ending in flow-report drill-downs. createAlertDescription is the entry point and calls
 * generateSummary and generateSourceInfo, each of which rereads the payload from the alert's
 * origin event. The event type drives both the summary and the extra row: STOPPED adds the time
 * since the last flow, and STARTED only changes the summary text. Device names are resolved
 * through the config manager and site names through the semantic generator supplied at
 * construction.
 */
package com.melritix.lanet.server.core.alerts2.formatters;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.drilldown.AlertDrillDownUtils;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.AlertDtoToDisplayFieldMapper;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.AlertDisplaySourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.DeviceSourceField;
import com.melritix.lanet.server.core.alerts2.identifiers.DeviceFlowStopEventGenerator.DeviceFlowEventType;
import com.melritix.lanet.server.core.alerts2.identifiers.DeviceFlowStopEventGenerator.DeviceFlowInfoEvent;
import com.melritix.lanet.server.core.tech.alerts.task.DeviceSemanticGenerator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceFlowStopDisplayFormatter implements AlertDisplayFormatter<DeviceFlowInfoEvent> {
    private static final String ALERT_TITLE = "Device Flow Stop";
    private final SdfConfigManager sdfConfigManager;
    private final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper;
    private final DeviceSemanticGenerator deviceSemanticGenerator;

    public DeviceFlowStopDisplayFormatter(SdfConfigManager sdfConfigManager,
                                          AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper,
                                          DeviceSemanticGenerator deviceSemanticGenerator) {
        // Every dependency is checked here, so no formatter is built with a null collaborator; all
        // three are used each time a description is built.
        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(alertDtoToDisplayFieldMapper);
        ValidationUtils.checkNull(deviceSemanticGenerator);
        this.sdfConfigManager = sdfConfigManager;
        this.alertDtoToDisplayFieldMapper = alertDtoToDisplayFieldMapper;
        this.deviceSemanticGenerator = deviceSemanticGenerator;
    }

    @Override
    public AlertDisplayFormatter.AlertDescription createAlertDescription(AlertDto<DeviceFlowInfoEvent> alert) {
        ValidationUtils.checkNull(alert);
        DeviceFlowInfoEvent payload = alert.getOriginEvent().getPayload();
        AlertDisplayFormatter.AlertDisplayFieldListBuilder builder = alertDtoToDisplayFieldMapper.getDisplayFieldsFromAlert(alert);
        // Only a STOPPED event gets the elapsed-time row; a STARTED event or any other type keeps
        // just the fields the mapper produced.
        if (payload.getEventType() == DeviceFlowEventType.STOPPED) {
            builder.add("No flows for", formatStoppedTime(payload));
        }

        // The last AlertDescription argument is always an empty list in this formatter.
        return new AlertDisplayFormatter.AlertDescription(
                ALERT_TITLE,
                generateSummary(alert),
                builder.freeze(),
                generateSourceInfo(alert),
                Collections.emptyList()
        );
    }


    private String generateSummary(AlertDto<DeviceFlowInfoEvent> alert) {
        ValidationUtils.checkNull(alert);

        DeviceFlowInfoEvent payload = alert.getOriginEvent().getPayload();

        String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, payload.getDeviceSerial());
        // Fallback text used when the event type is neither STOPPED nor STARTED.
        String summary = "Device Flow Stop Event";

        // A STOPPED event reads like "LiveNX has not received flows from edge-1 for 7 minutes",
        // with the minutes worked out from the clock at the moment of this call.
        if (payload.getEventType() == DeviceFlowEventType.STOPPED) {
            // Stop Response
            summary = "LiveNX has not received flows from " + deviceName + " for " + formatStoppedTime(payload);
        } else if (payload.getEventType() == DeviceFlowEventType.STARTED) {
            // Start Response
            summary = "LiveNX started receiving flows from " + deviceName + " again";
        }

        return summary;
    }

    private List<AlertDisplaySourceField> generateSourceInfo(AlertDto<DeviceFlowInfoEvent> alert) {
        ValidationUtils.checkNull(alert);

        DeviceFlowInfoEvent payload = alert.getOriginEvent().getPayload();

        DeviceSerial deviceSerial = payload.getDeviceSerial();
        String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, payload.getDeviceSerial());
        DeviceSourceField deviceSourceField = new DeviceSourceField(deviceSerial, deviceName);

        String siteName = deviceSemanticGenerator.getSiteName(deviceSerial);
        AlertDisplaySourceField siteSourceField = AlertDisplayUtils.getSiteSourceFieldFromSiteName(siteName);

        // The order is fixed: site first, then device, then whatever drill-down fields the helper
        // returns for this alert type.
        List<AlertDisplaySourceField> alertDisplaySourceFields = new ArrayList<>();
        alertDisplaySourceFields.add(siteSourceField);
        alertDisplaySourceFields.add(deviceSourceField);
        // The flow-report query parameters are passed as a supplier, so they are built only if the
        // helper calls it; they carry the device serial, two nulls, and the alert's last state
        // change in epoch milliseconds.
        alertDisplaySourceFields.addAll(AlertDrillDownUtils.generateReportAlertDrilldownSourceFields(
                alert.getType(),
                () -> AlertDrillDownUtils.buildQueryParamsForFlowReport(
                        deviceSerial,
                        null,
                        null,
                        alert.getLastStateChangedTime().toEpochMilli()
                )
        ));

        return CollectionUtils.toImmutableList(alertDisplaySourceFields);
    }


    private static String formatStoppedTime(DeviceFlowInfoEvent event) {
        ValidationUtils.checkNull(event);

        // Elapsed time is measured against the current wall clock, not against any alert time, so
        // the same alert shows a larger value each time it is formatted.
        long elapsedTime = System.currentTimeMillis() - event.getLastFlowTimestamp();
        // toMinutes truncates: 179,999 ms since the last flow gives "2 minutes", and anything
        // under 60,000 ms gives "0 minutes".
        return String.format("%d minutes", Duration.ofMillis(elapsedTime).toMinutes());
    }
}

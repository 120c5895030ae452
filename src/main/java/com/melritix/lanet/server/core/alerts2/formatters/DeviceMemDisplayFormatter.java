/*
 * Builds the description of a device memory utilization alert from its DeviceMemEvent payload: a
 * fixed title, a summary chosen by the alert's internal state, the shared mapper's display fields
 * unchanged, and a list of source fields. createAlertDescription is the entry point;
 * generateSummary and generateSourceInfo each read the payload and resolve the device name on
 * their own. The source fields name the region when one exists, then the site and the device,
 * followed by QoS-report drill-downs tied to the time of the alert's last state change.
 */
package com.melritix.lanet.server.core.alerts2.formatters;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.drilldown.AlertDrillDownUtils;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.AlertDtoToDisplayFieldMapper;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.AlertDisplaySourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.DeviceSourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.TextSourceField;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.DeviceMemRankedEventGenerator.DeviceMemEvent;
import com.melritix.lanet.server.core.tech.alerts.task.DeviceSemanticGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceMemDisplayFormatter implements AlertDisplayFormatter<DeviceMemEvent> {
    private static final String ALERT_TITLE = "Device Memory Utilization";
    private final SdfConfigManager sdfConfigManager;
    private final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper;
    private final DeviceSemanticGenerator deviceSemanticGenerator;

    public DeviceMemDisplayFormatter(SdfConfigManager sdfConfigManager,
                                     AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper,
                                     DeviceSemanticGenerator deviceSemanticGenerator) {
        // Null dependencies are rejected at construction, before any alert is formatted.
        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(alertDtoToDisplayFieldMapper);
        ValidationUtils.checkNull(deviceSemanticGenerator);
        this.sdfConfigManager = sdfConfigManager;
        this.alertDtoToDisplayFieldMapper = alertDtoToDisplayFieldMapper;
        this.deviceSemanticGenerator = deviceSemanticGenerator;
    }

    @Override
    public AlertDisplayFormatter.AlertDescription createAlertDescription(AlertDto<DeviceMemEvent> alert) {
        ValidationUtils.checkNull(alert);

        // No memory-specific rows are added, so the field list is exactly what the mapper produced
        // for this alert.
        AlertDisplayFormatter.AlertDisplayFieldListBuilder builder = alertDtoToDisplayFieldMapper.getDisplayFieldsFromAlert(alert);

        // The last AlertDescription argument is always an empty list here.
        return new AlertDisplayFormatter.AlertDescription(
                ALERT_TITLE,
                generateSummary(alert),
                builder.freeze(),
                generateSourceInfo(alert),
                Collections.emptyList()
        );
    }


    private String generateSummary(AlertDto<DeviceMemEvent> alert) {
        ValidationUtils.checkNull(alert);

        DeviceMemEvent payload = alert.getOriginEvent().getPayload();

        // Computed once and reused by every summary branch below.
        String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, payload.getDeviceSerial());

        AlertInternalState alertState = alert.getState();
        // ACTIVE, REOPENED and CLEARING share the above-threshold text, so a clearing alert still
        // reads as over threshold until it reaches INACTIVE_CLEARED.
        switch (alertState) {
            case ACTIVE:
            case REOPENED:
            case CLEARING:
                return deviceName + " memory utilization is above threshold";
            case INACTIVE_USER_RESOLVED:
                return deviceName + " memory utilization alert updated by user";
            case INACTIVE_CLEARED:
                return deviceName + " memory utilization returned below threshold";
            // Any state without a case here throws, so a new AlertInternalState value needs a
            // matching case or formatting such an alert fails.
            default:
                throw new UnsupportedOperationException("Unknown alert internal state: " + alertState);
        }

    }


    private List<AlertDisplaySourceField> generateSourceInfo(AlertDto<DeviceMemEvent> alert) {
        ValidationUtils.checkNull(alert);

        DeviceMemEvent payload = alert.getOriginEvent().getPayload();

        DeviceSerial deviceSerial = payload.getDeviceSerial();
        String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, deviceSerial);
        DeviceSourceField deviceSourceField = new DeviceSourceField(deviceSerial, deviceName);

        String siteName = deviceSemanticGenerator.getSiteName(deviceSerial);
        AlertDisplaySourceField siteSourceField = AlertDisplayUtils.getSiteSourceFieldFromSiteName(siteName);

        // Unlike the site lookup, the region can be absent, which is why it is checked for null
        // before it is added.
        String regionName = deviceSemanticGenerator.getRegionNameOrNull(deviceSerial);

        List<AlertDisplaySourceField> alertDisplaySourceFields = new ArrayList<>();
        // With a region the list starts Region, site, device; without one it starts site, device.
        if (regionName != null) {
            alertDisplaySourceFields.add(new TextSourceField(regionName, "Region"));
        }
        alertDisplaySourceFields.add(siteSourceField);
        alertDisplaySourceFields.add(deviceSourceField);
        // The QoS-report parameters are handed over as a supplier and are built only if the helper
        // invokes it; only the device serial and the last state-change time in epoch milliseconds
        // are set, and the three middle arguments are null.
        alertDisplaySourceFields.addAll(AlertDrillDownUtils.generateReportAlertDrilldownSourceFields(
                alert.getType(),
                () -> AlertDrillDownUtils.buildQueryParamsForQosReport(
                        deviceSerial,
                        null,
                        null,
                        null,
                        alert.getLastStateChangedTime().toEpochMilli()
                )
        ));
        return CollectionUtils.toImmutableList(alertDisplaySourceFields);
    }
}

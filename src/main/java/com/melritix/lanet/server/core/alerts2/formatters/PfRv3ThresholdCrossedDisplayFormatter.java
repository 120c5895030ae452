/*
 * Describes a PfRv3 threshold-crossing alert raised for a device. The summary names the device,
 * its application when one is present, and the display name of the TCA type. The source fields
 * link to the device's site, to the device itself and to flow-report drill-downs. The SDF config
 * manager resolves the device name for both summary and source fields, the semantic generator
 * supplies the site name, and the mapper supplies the base display fields. All three collaborators
 * are checked at construction.
 */
package com.melritix.lanet.server.core.alerts2.formatters;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.drilldown.AlertDrillDownUtils;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.AlertDtoToDisplayFieldMapper;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.AlertDisplaySourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.DeviceSourceField;
import com.melritix.lanet.server.core.alerts2.identifiers.PfRv3ThresholdCrossedEventGenerator.PfRv3ThresholdCrossedEvent;
import com.melritix.lanet.server.core.tech.alerts.task.DeviceSemanticGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PfRv3ThresholdCrossedDisplayFormatter implements AlertDisplayFormatter<PfRv3ThresholdCrossedEvent> {

    private final static String ALERT_TITLE = "Cisco IWAN Threshold Crossing";

    private final SdfConfigManager sdfConfigManager;
    private final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper;
    private final DeviceSemanticGenerator deviceSemanticGenerator;

    public PfRv3ThresholdCrossedDisplayFormatter(SdfConfigManager configManager,
                                                 AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper,
                                                 DeviceSemanticGenerator deviceSemanticGenerator) {
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(alertDtoToDisplayFieldMapper);
        ValidationUtils.checkNull(deviceSemanticGenerator);
        this.sdfConfigManager = configManager;
        this.alertDtoToDisplayFieldMapper = alertDtoToDisplayFieldMapper;
        this.deviceSemanticGenerator = deviceSemanticGenerator;
    }

    @Override
    public AlertDescription createAlertDescription(AlertDto<PfRv3ThresholdCrossedEvent> alert) {
        ValidationUtils.checkNull(alert);
        AlertDisplayFieldListBuilder displayFieldListBuilder = alertDtoToDisplayFieldMapper.getDisplayFieldsFromAlert(alert);
        return new AlertDescription(
                ALERT_TITLE,
                generateSummary(alert),
                displayFieldListBuilder.freeze(),
                generateDisplaySourceFields(alert),
                Collections.emptyList()
        );
    }

    /**
     * Unlike the node formatters, no state throws here. INACTIVE_USER_RESOLVED gets the
     * user-update text, and every other state gets the threshold-crossing text.
     */
    private String generateSummary(AlertDto<PfRv3ThresholdCrossedEvent> alert) {
        PfRv3ThresholdCrossedEvent payload = alert.getOriginEvent().getPayload();
        String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(this.sdfConfigManager, payload.getDeviceSerial());
        String tcaType = payload.getTcaType().getDisplayName();
        String applicationName = payload.getApplicationName();
        // Example: device name "edge-1" with application "app1" gives "edge-1 running application
        // app1"; a null or empty application name leaves just "edge-1".
        String deviceNameWithApplication = applicationName != null && !applicationName.isEmpty() ? (deviceName + " running application " + applicationName) : deviceName;
        AlertInternalState alertState = alert.getState();
        if (alertState == AlertInternalState.INACTIVE_USER_RESOLVED) {
            // Example: with TCA display name "X", this reads "User updated alert for edge-1
            // running application app1 on X".
            return String.format("User updated alert for %s on %s", deviceNameWithApplication, tcaType);
        } else {
            return String.format("%s had a Cisco IWAN %s threshold crossing event occur.", deviceNameWithApplication, tcaType);
        }
    }

    /**
     * The list order is fixed: the site comes first, then the device, then the report drill-down
     * fields. The result is passed through CollectionUtils.toImmutableList before it is returned.
     */
    private List<AlertDisplaySourceField> generateDisplaySourceFields(AlertDto<PfRv3ThresholdCrossedEvent> alert) {
        AlertingEvent<PfRv3ThresholdCrossedEvent> originEvent = alert.getOriginEvent();
        PfRv3ThresholdCrossedEvent payload = originEvent.getPayload();
        DeviceSerial deviceSerial = payload.getDeviceSerial();
        String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(this.sdfConfigManager, deviceSerial);
        AlertDisplaySourceField deviceSourceField = new DeviceSourceField(payload.getDeviceSerial(), deviceName);
        // The site is looked up by device serial, independently of the device name resolved just
        // above.
        String siteName = deviceSemanticGenerator.getSiteName(deviceSerial);
        AlertDisplaySourceField siteSourceField = AlertDisplayUtils.getSiteSourceFieldFromSiteName(siteName);
        List<AlertDisplaySourceField> alertDisplaySourceFields = new ArrayList<>();
        alertDisplaySourceFields.add(siteSourceField);
        alertDisplaySourceFields.add(deviceSourceField);
        // The query parameters are built inside a supplier, so they are computed only if
        // generateReportAlertDrilldownSourceFields invokes it. They combine the device serial, a
        // flex search built from the application name and the alert's last state change time in
        // epoch milliseconds, with null passed as the second argument.
        alertDisplaySourceFields.addAll(
                AlertDrillDownUtils.generateReportAlertDrilldownSourceFields(alert.getType(),
                        () -> AlertDrillDownUtils.buildQueryParamsForFlowReport(
                                payload.getDeviceSerial(),
                                null,
                                AlertDrillDownUtils.createAppNameFlexSearch(payload.getApplicationName()),
                                alert.getLastStateChangedTime().toEpochMilli())));
        return CollectionUtils.toImmutableList(alertDisplaySourceFields);
    }
}

/*
 * Describes an alert that voice traffic from a device, optionally for one application, is not
 * marked as DSCP EF. All display fields come from the injected mapper. Source fields are the site,
 * then the device, then report drill-down fields built from a flex search over the application
 * name and the formatted DSCP value. The summary wording depends on the alert's internal state.
 * Device names are resolved through the config manager, and site names through the semantic
 * generator.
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
import com.melritix.lanet.server.core.alerts2.identifiers.VoiceDscpEventGenerator.VoiceDscpEvent;
import com.melritix.lanet.server.core.tech.alerts.task.DeviceSemanticGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VoiceDscpDisplayFormatter implements AlertDisplayFormatter<VoiceDscpEvent> {
    /**
     * The title does not change with alert state; only the summary does.
     */
    private static final String ALERT_TITLE = "Voice Traffic Classification and Marking";

    private final SdfConfigManager sdfConfigManager;

    private final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper;

    private final DeviceSemanticGenerator deviceSemanticGenerator;

    public VoiceDscpDisplayFormatter(final SdfConfigManager sdfConfigManager,
                                     final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper,
                                     final DeviceSemanticGenerator deviceSemanticGenerator) {
        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(alertDtoToDisplayFieldMapper);
        ValidationUtils.checkNull(deviceSemanticGenerator);

        this.sdfConfigManager = sdfConfigManager;
        this.alertDtoToDisplayFieldMapper = alertDtoToDisplayFieldMapper;
        this.deviceSemanticGenerator = deviceSemanticGenerator;
    }

    @Override
    public AlertDescription createAlertDescription(final AlertDto<VoiceDscpEvent> alert) {
        ValidationUtils.checkNull(alert);
        // Field building is left entirely to the mapper. This class adds the title, summary and
        // source fields, and uses no events table.
        final AlertDisplayFieldListBuilder builder = alertDtoToDisplayFieldMapper.getDisplayFieldsFromAlert(alert);

        return new AlertDescription(ALERT_TITLE, generateSummary(alert), builder.freeze(), generateSourceInfo(alert), Collections.emptyList());
    }

    /**
     * The order is site, then device, then drill-down fields, and the list is returned as an
     * immutable list.
     */
    private List<AlertDisplaySourceField> generateSourceInfo(final AlertDto<VoiceDscpEvent> alert) {
        ValidationUtils.checkNull(alert);

        final AlertingEvent<VoiceDscpEvent> event = alert.getOriginEvent();
        final VoiceDscpEvent payload = event.getPayload();
        final DeviceSerial deviceSerial = payload.getDeviceSerial();
        final String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, deviceSerial);
        final DeviceSourceField deviceSourceField = new DeviceSourceField(deviceSerial, deviceName);

        final String siteName = deviceSemanticGenerator.getSiteName(deviceSerial);
        final AlertDisplaySourceField siteSourceField = AlertDisplayUtils.getSiteSourceFieldFromSiteName(siteName);

        final List<AlertDisplaySourceField> alertDisplaySourceFields = new ArrayList<>();
        alertDisplaySourceFields.add(siteSourceField);
        alertDisplaySourceFields.add(deviceSourceField);

        // The flow-report query is passed as a supplier rather than built here. It is keyed by the
        // device serial, the flex search and the alert's last state-change time in epoch
        // milliseconds.
        final String flexSearch = AlertDrillDownUtils.createFlexSearch(null, payload.getApplicationName(), AlertDisplayUtils.formatDscp(payload.getDscp()));
        alertDisplaySourceFields.addAll(AlertDrillDownUtils.generateReportAlertDrilldownSourceFields(
                alert.getType(),
                () -> AlertDrillDownUtils.buildQueryParamsForFlowReport(deviceSerial, null, flexSearch, alert.getLastStateChangedTime().toEpochMilli())));

        return CollectionUtils.toImmutableList(alertDisplaySourceFields);
    }

    /**
     * The application is named only when it is non-null and non-empty. Device "edge-1" with
     * application "sip" becomes "edge-1 running application sip".
     */
    private String generateSummary(final AlertDto<VoiceDscpEvent> alert) {
        ValidationUtils.checkNull(alert);

        final VoiceDscpEvent payload = alert.getOriginEvent().getPayload();
        final String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, payload.getDeviceSerial());

        final String applicationName = payload.getApplicationName();
        final String deviceNameWithApplication = (applicationName != null && !applicationName.isEmpty()) ? (deviceName + " running application " + applicationName) : deviceName;

        final AlertInternalState alertState = alert.getState();
        // ACTIVE, REOPENED and CLEARING share one wording, which still reports the traffic as
        // unmarked. Any state without a case throws UnsupportedOperationException, so a new state
        // needs its own wording here.
        switch (alertState) {
            case ACTIVE:
            case REOPENED:
            case CLEARING:
                return "Voice traffic for " + deviceNameWithApplication + " is not marked as DSCP EF.";
            case INACTIVE_USER_RESOLVED:
                return "User updated alert where voice traffic for " + deviceNameWithApplication + " was not marked as DSCP EF.";
            case INACTIVE_CLEARED:
                return "Voice traffic for " + deviceNameWithApplication + " is now marked as DSCP EF.";
            default:
                throw new UnsupportedOperationException("Unknown alert internal state: " + alertState);
        }
    }
}

/*
 * Builds the user-facing description of an IP SLA test alert: a title chosen from the test type, a
 * summary sentence chosen from the alert's lifecycle state, display fields from the injected
 * mapper, and source fields for the site, the device and report drill-down links.
 * createAlertDescription is the public entry point; it calls the private helpers, and each of them
 * reads the same event payload from the alert again. The only state is the injected collaborators,
 * set once in the constructor. The link-info argument is always an empty list.
 */
package com.melritix.lanet.server.core.alerts2.formatters;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.drilldown.AlertDrillDownUtils;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.AlertDtoToDisplayFieldMapper;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.AlertDisplaySourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.DeviceSourceField;
import com.melritix.lanet.server.core.alerts2.identifiers.AbstractIpslaTestEventGenerator;
import com.melritix.lanet.server.core.tech.alerts.task.DeviceSemanticGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IpslaTestDisplayFormatter
    implements AlertDisplayFormatter<AbstractIpslaTestEventGenerator.IpslaAllTestEvent>
{
    private final SdfConfigManager sdfConfigManager;

    /**
     * Title for jitter and VoIP tests; generateSummary compares the title against this exact
     * string to pick the voice/jitter wording, so this one value drives both the title and the
     * summary text.
     */
    private final String VOICE_JITTER = "IP SLA Voice/Jitter Test";
    private final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper;
    private final DeviceSemanticGenerator deviceSemanticGenerator;

    /**
     * Each collaborator passes ValidationUtils.checkNull before it is assigned, so a missing
     * dependency fails when the formatter is built rather than when an alert is formatted.
     */
    public IpslaTestDisplayFormatter(SdfConfigManager sdfConfigManager, AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper, DeviceSemanticGenerator deviceSemanticGenerator){
        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(alertDtoToDisplayFieldMapper);
        ValidationUtils.checkNull(deviceSemanticGenerator);

        this.sdfConfigManager = sdfConfigManager;
        this.alertDtoToDisplayFieldMapper = alertDtoToDisplayFieldMapper;
        this.deviceSemanticGenerator = deviceSemanticGenerator;
    }

    @Override
    public AlertDescription createAlertDescription(AlertDto<AbstractIpslaTestEventGenerator.IpslaAllTestEvent> alert){
        ValidationUtils.checkNull(alert);

        AbstractIpslaTestEventGenerator.IpslaAllTestEvent payload = alert.getOriginEvent().getPayload();
        AlertDisplayFieldListBuilder builder = alertDtoToDisplayFieldMapper.getDisplayFieldsFromAlert(alert);

        String alertTitle = getAlertTitle(payload.getTestType());
        // The title here and the one inside generateSummary both come from the same payload test
        // type, so they always agree.
        return new AlertDescription(alertTitle, this.generateSummary(alert), builder.freeze(), generateSourceInfo(alert), Collections.emptyList());
    }

    private String generateSummary(AlertDto<AbstractIpslaTestEventGenerator.IpslaAllTestEvent> alert){
        ValidationUtils.checkNull(alert);

        AbstractIpslaTestEventGenerator.IpslaAllTestEvent payload = alert.getOriginEvent().getPayload();
        final String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(this.sdfConfigManager, payload.getDeviceSerial());

        final String alertTitle = getAlertTitle(payload.getTestType());
        final AlertInternalState alertState = alert.getState();
        final int thresholdValue = payload.getThresholdValue();

        // ACTIVE, REOPENED and CLEARING share the over-threshold wording, and INACTIVE_CLEARED
        // reports the drop below threshold; any other state throws UnsupportedOperationException,
        // so a new AlertInternalState value needs a case here. Example: a JITTER test on device
        // edge-1 with threshold 5 in ACTIVE state gives "edge-1 IP SLA Voice/Jitter total errors
        // is greater than threshold value: 5".
        switch (alertState){
            case ACTIVE:
            case REOPENED:
            case CLEARING:
                if(alertTitle.equals(VOICE_JITTER)){
                    return deviceName + " IP SLA Voice/Jitter total errors is greater than threshold value: " + thresholdValue;
                }
                else{
                    return deviceName + " IP SLA total test errors is greater than threshold value: " + thresholdValue;
                }

            case INACTIVE_USER_RESOLVED:
                return "User updated alert for " + deviceName;

            case INACTIVE_CLEARED:
                if (alertTitle.equals(VOICE_JITTER)) {
                    return deviceName + " IP SLA Voice/Jitter total test error returned below threshold";
                } else {
                    return deviceName + " IP SLA total test error returned below threshold";
                }
            default:
                throw new UnsupportedOperationException("Unknown alert internal state: " + alertState);
        }
    }

    /**
     * JITTER and VOIP map to the voice/jitter title; every other IP SLA type keeps the generic "IP
     * SLA Test".
     */
    private String getAlertTitle(IpSla.Type type) {
        String alertTitle = "IP SLA Test";
        if (type.equals(IpSla.Type.JITTER) || type.equals(IpSla.Type.VOIP)) {
            alertTitle = VOICE_JITTER;
        }
        return alertTitle;
    }

    private List<AlertDisplaySourceField> generateSourceInfo(AlertDto<AbstractIpslaTestEventGenerator.IpslaAllTestEvent> alert){
        ValidationUtils.checkNull(alert);

        AbstractIpslaTestEventGenerator.IpslaAllTestEvent payload = alert.getOriginEvent().getPayload();

        final DeviceSerial deviceSerial = payload.getDeviceSerial();
        final String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(this.sdfConfigManager, deviceSerial);

        AlertDisplaySourceField sourceDevice = new DeviceSourceField(deviceSerial, deviceName);
        final String siteName = deviceSemanticGenerator.getSiteName(deviceSerial);
        AlertDisplaySourceField siteSourceField = AlertDisplayUtils.getSiteSourceFieldFromSiteName(siteName);

        // The site field goes in before the device field, and drill-down fields are appended last,
        // so consumers see site, device, then report links.
        List<AlertDisplaySourceField> alertDisplaySourceFields = new ArrayList<>();
        alertDisplaySourceFields.add(siteSourceField);
        alertDisplaySourceFields.add(sourceDevice);

        // The report query (device serial, the payload's test ID, and the last state change time
        // in epoch milliseconds) is wrapped in a supplier, so building it is deferred to
        // generateReportAlertDrilldownSourceFields, which also receives the alert type.
        alertDisplaySourceFields.addAll(AlertDrillDownUtils.generateReportAlertDrilldownSourceFields(alert.getType(),() -> AlertDrillDownUtils.buildQueryParamsForIpSlaReport(deviceSerial, alert.getOriginEvent().getPayload().getTestID(), alert.getLastStateChangedTime().toEpochMilli())));

        // The list is returned as immutable, so callers cannot alter the source fields.
        return CollectionUtils.toImmutableList(alertDisplaySourceFields);
    }
}

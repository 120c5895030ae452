/*
 * Builds the description for a critical traffic response time alert from its origin event payload.
 * createAlertDescription combines a fixed title, a state-dependent summary, the mapper's display
 * fields and the five-tuple source fields. When the omni.support.enabled property is true, it also
 * adds a packet inspection link from AlertDisplayUtils.generateLinkInfo. Device names come from
 * the config manager and the device's site name from the DeviceSemanticGenerator. SourceFieldUtils
 * receives the site resolver and sites manager to build the five-tuple fields. All collaborators
 * are fixed at construction.
 */
package com.melritix.lanet.server.core.alerts2.formatters;

import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.AlertDtoToDisplayFieldMapper;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.AlertDisplaySourceField;
import com.melritix.lanet.server.core.alerts2.identifiers.CriticalTrafficResponseTimeEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.EventGeneratedFiveTuple;
import com.melritix.lanet.server.core.tech.alerts.task.DeviceSemanticGenerator;

import java.time.Instant;
import java.util.Collections;
import java.util.List;

public class CriticalTrafficResponseTimeFormatter implements AlertDisplayFormatter<CriticalTrafficResponseTimeEventGenerator.CriticalTrafficResponseTimeEvent> {

    private static final String ALERT_TITLE = "Critical Traffic Response Time";
    private final SdfConfigManager sdfConfigManager;
    private final SiteResolver siteResolver;
    private final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper;
    private final UserDefinedEntityProperties udep;
    private final SitesManager sitesManager;
    private final DeviceSemanticGenerator deviceSemanticGenerator;

    public CriticalTrafficResponseTimeFormatter(final SdfConfigManager sdfConfigManager,
                                                final SiteResolver siteResolver,
                                                final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper,
                                                UserDefinedEntityProperties udep,
                                                final SitesManager sitesManager,
                                                final DeviceSemanticGenerator deviceSemanticGenerator) {
        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(siteResolver);
        ValidationUtils.checkNull(alertDtoToDisplayFieldMapper);
        ValidationUtils.checkNull(udep);
        ValidationUtils.checkNull(sitesManager);
        ValidationUtils.checkNull(deviceSemanticGenerator);
        this.sdfConfigManager = sdfConfigManager;
        this.siteResolver = siteResolver;
        this.alertDtoToDisplayFieldMapper = alertDtoToDisplayFieldMapper;
        this.udep = udep;
        this.sitesManager = sitesManager;
        this.deviceSemanticGenerator = deviceSemanticGenerator;
    }

    @Override
    public AlertDescription createAlertDescription(AlertDto<CriticalTrafficResponseTimeEventGenerator.CriticalTrafficResponseTimeEvent> alert) {
        ValidationUtils.checkNull(alert);
        final AlertDisplayFieldListBuilder builder = alertDtoToDisplayFieldMapper.getDisplayFieldsFromAlert(alert);
        // The property is read on each call and defaults to false when unset; it decides whether
        // the link section is filled or left empty.
        final boolean omniSupportEnabled = ApplicationProperties.getBooleanProperty("omni.support.enabled", false);
        final CriticalTrafficResponseTimeEventGenerator.CriticalTrafficResponseTimeEvent payload = alert.getOriginEvent().getPayload();
        // The flow record time, in epoch milliseconds, becomes the link's end instant, and biDir
        // is passed as true for this alert type.
        final Instant end = Instant.ofEpochMilli(payload.getFlowRecordTime());
        final EventGeneratedFiveTuple fiveTuple = payload.getFiveTuple();
        return new AlertDescription(
                ALERT_TITLE,
                generateSummary(alert),
                builder.freeze(),
                generateSourceInfo(alert),
                omniSupportEnabled ? AlertDisplayUtils.generateLinkInfo(payload, end, sdfConfigManager, udep, fiveTuple, true) : Collections.emptyList()
        );
    }

    private String generateSummary(AlertDto<CriticalTrafficResponseTimeEventGenerator.CriticalTrafficResponseTimeEvent> alert) {
        ValidationUtils.checkNull(alert);
        final CriticalTrafficResponseTimeEventGenerator.CriticalTrafficResponseTimeEvent payload = alert.getOriginEvent().getPayload();
        final String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, payload.getDeviceSerial());
        final float avgTotalResponseTime = payload.getAvgTotalResponseTime();
        final String applicationName = payload.getApplicationName();
        // The application clause is added only for a non-null, non-empty name, giving either "D
        // running application A" or just "D".
        final String deviceNameWithApplication = applicationName != null && !applicationName.isEmpty() ?
                deviceName + " running application " + applicationName : deviceName;
        final AlertInternalState alertState = alert.getState();
        // ACTIVE, REOPENED and CLEARING share one message: device D, application A and an average
        // of 12.5 give "D running application A had critical traffic with delay 12.50 ms".
        // INACTIVE_CLEARED drops the delay and reports a return below threshold. Any other state
        // throws UnsupportedOperationException, and a null state throws NullPointerException from
        // the switch itself.
        switch (alertState) {
            case ACTIVE:
            case REOPENED:
            case CLEARING:
                return String.format("%s had critical traffic with delay %.2f ms", deviceNameWithApplication, avgTotalResponseTime);
            case INACTIVE_USER_RESOLVED:
                return String.format("User updated alert where %s had critical traffic with delay %.2f ms", deviceNameWithApplication, avgTotalResponseTime);
            case INACTIVE_CLEARED:
                return String.format("%s critical traffic delay returned below threshold", deviceNameWithApplication);
            default:
                throw new UnsupportedOperationException("Unknown alert internal state: " + alertState);
        }
    }

    private List<AlertDisplaySourceField> generateSourceInfo(AlertDto<CriticalTrafficResponseTimeEventGenerator.CriticalTrafficResponseTimeEvent> alert) {
        ValidationUtils.checkNull(alert);
        final AlertingEvent<CriticalTrafficResponseTimeEventGenerator.CriticalTrafficResponseTimeEvent> event = alert.getOriginEvent();
        final CriticalTrafficResponseTimeEventGenerator.CriticalTrafficResponseTimeEvent payload = event.getPayload();
        final DeviceSerial deviceSerial = payload.getDeviceSerial();
        // The name falls back to the serial string when the config manager has none; the site name
        // is whatever the semantic generator returns for the same serial.
        final String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, payload.getDeviceSerial());
        final String siteName = deviceSemanticGenerator.getSiteName(deviceSerial);
        final EventGeneratedFiveTuple fiveTuple = payload.getFiveTuple();
        ImmutableListBuilder<AlertDisplaySourceField> sourceFieldsBuilder = new ImmutableListBuilder<>();
        // All source fields come from SourceFieldUtils and use the alert's creation time, not the
        // flow record time used for the link. The builder is then frozen into the returned list.
        sourceFieldsBuilder.addAll(SourceFieldUtils.getFiveTupleSourceFields(deviceSerial, deviceName, siteName, fiveTuple, alert.getCreatedTime(), siteResolver, sitesManager));
        return sourceFieldsBuilder.freeze();
    }
}

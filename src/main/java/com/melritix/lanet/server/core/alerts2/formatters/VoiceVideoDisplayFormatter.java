/*
 * Builds the user-facing description of a voice/video alert from the payload of the alert's origin
 * event. createAlertDescription combines four parts: a fixed title, a summary from
 * generateSummary, display fields from AlertDtoToDisplayFieldMapper, and source fields from
 * generateSourceInfo. Link info from AlertDisplayUtils is added only when the omni.support.enabled
 * property is true. Collaborators are set once in the constructor and only read afterwards.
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
import com.melritix.lanet.server.core.alerts2.identifiers.EventGeneratedFiveTuple;
import com.melritix.lanet.server.core.alerts2.identifiers.ThresholdEvaluationResult;
import com.melritix.lanet.server.core.alerts2.identifiers.VoiceVideoEventGenerator;
import com.melritix.lanet.server.core.tech.alerts.task.DeviceSemanticGenerator;

import java.time.Instant;
import java.util.Collections;
import java.util.List;

public class VoiceVideoDisplayFormatter implements AlertDisplayFormatter<VoiceVideoEventGenerator.VoiceVideoEvent> {
    private static final String ALERT_TITLE = "Voice, Video applications performance";

    private final SdfConfigManager sdfConfigManager;
    private final SiteResolver siteResolver;
    private final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper;
    private final UserDefinedEntityProperties udep;
    private final SitesManager sitesManager;
    private final DeviceSemanticGenerator deviceSemanticGenerator;

    /**
     * All six collaborators pass through ValidationUtils.checkNull before any is stored;
     * siteResolver and sitesManager serve only the source fields.
     */
    public VoiceVideoDisplayFormatter(SdfConfigManager sdfConfigManager, SiteResolver siteResolver, AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper, UserDefinedEntityProperties udep, SitesManager sitesManager, DeviceSemanticGenerator deviceSemanticGenerator) {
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

    /**
     * The display fields are built first. The mapper may leave some out when a getter or its
     * formatting fails, so the frozen list can be shorter than the annotated getters.
     */
    @Override
    public AlertDescription createAlertDescription(AlertDto<VoiceVideoEventGenerator.VoiceVideoEvent> alert) {
        ValidationUtils.checkNull(alert);

        AlertDisplayFormatter.AlertDisplayFieldListBuilder fieldListBuilder = alertDtoToDisplayFieldMapper.getDisplayFieldsFromAlert(alert);

        // Read on every call with a default of false, so link info appears only when the property
        // is set to true.
        boolean omniSupportEnabled = ApplicationProperties.getBooleanProperty("omni.support.enabled", false);
        VoiceVideoEventGenerator.VoiceVideoEvent payload = alert.getOriginEvent().getPayload();
        // The flow record time is in epoch milliseconds; for example, 1500 is 1.5 s after the
        // epoch. It becomes the end instant given to generateLinkInfo.
        Instant end = Instant.ofEpochMilli(payload.getFlowRecordTime());
        EventGeneratedFiveTuple fiveTuple = payload.getFiveTuple();

        // When the property is false, an empty list is passed and generateLinkInfo is not called
        // at all.
        return new AlertDescription(ALERT_TITLE, generateSummary(alert), fieldListBuilder.freeze(), generateSourceInfo(alert),
                omniSupportEnabled ? AlertDisplayUtils.generateLinkInfo(payload, end, sdfConfigManager, udep, fiveTuple, false) : Collections.emptyList());
    }

    /**
     * Lists the reporting device's name or serial, its site name and the five-tuple. They are
     * stamped with the alert's creation time rather than the flow time.
     */
    private List<AlertDisplaySourceField> generateSourceInfo(AlertDto<VoiceVideoEventGenerator.VoiceVideoEvent> alert) {
        ValidationUtils.checkNull(alert);

        AlertingEvent<VoiceVideoEventGenerator.VoiceVideoEvent> event = alert.getOriginEvent();
        VoiceVideoEventGenerator.VoiceVideoEvent payload = event.getPayload();

        DeviceSerial deviceSerial = payload.getDeviceSerial();
        String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, deviceSerial);
        String siteName = deviceSemanticGenerator.getSiteName(deviceSerial);
        EventGeneratedFiveTuple fiveTuple = payload.getFiveTuple();

        ImmutableListBuilder<AlertDisplaySourceField> sourceFieldsBuilder = new ImmutableListBuilder<>();

        sourceFieldsBuilder.addAll(
                SourceFieldUtils.getFiveTupleSourceFields(deviceSerial, deviceName, siteName, fiveTuple,
                        alert.getCreatedTime(), siteResolver, sitesManager));

        return sourceFieldsBuilder.freeze();
    }

    /**
     * Example: device edge-1, application sip, jitter OVER at 35.5 and loss neither MATCHING nor
     * OVER gives "edge-1 running application sip had voice/video traffic with   35.50 ms max
     * jitter ".
     */
    private String generateSummary(AlertDto<VoiceVideoEventGenerator.VoiceVideoEvent> alert) {
        ValidationUtils.checkNull(alert);

        VoiceVideoEventGenerator.VoiceVideoEvent payload = alert.getOriginEvent().getPayload();

        String applicationName = payload.getApplicationName();

        StringBuilder summaryBuilder = new StringBuilder();

        if (alert.getState().equals(AlertInternalState.INACTIVE_USER_RESOLVED)) {
            summaryBuilder.append("User updated alert where ");
        }

        summaryBuilder.append(AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, payload.getDeviceSerial()));

        // Add application name if it is available.
        if (applicationName != null && !applicationName.isEmpty()) {
            // Null and empty names both skip this clause, so the device is followed directly by
            // the traffic phrase.
            summaryBuilder.append(" running application ").append(applicationName);
        }

        summaryBuilder.append(" had voice/video traffic with ");

        // Each metric appears only when its result is MATCHING or OVER; if neither qualifies, the
        // summary ends after "with ".
        if (isThresholdMatchedOrOver(payload.getJitterMaxResult())) {
            // %.2f rounds to two decimals in the default locale, so the decimal separator may be a
            // comma.
            summaryBuilder.append(String.format("  %.2f ms max jitter ", payload.getJitterMaxMillis()));
        }

        if (isThresholdMatchedOrOver(payload.getPacketLossResult())) {
            // %% emits a literal percent sign; for example, 2.5 becomes " 2.50% packet loss".
            summaryBuilder.append(String.format(" %.2f%% packet loss", payload.getPacketLossPercent()));
        }

        return summaryBuilder.toString();
    }

    /**
     * A null result counts as not crossed, as does any value other than MATCHING or OVER.
     */
    private static boolean isThresholdMatchedOrOver(ThresholdEvaluationResult result) {
        return result != null && (result.equals(ThresholdEvaluationResult.MATCHING) || result.equals(ThresholdEvaluationResult.OVER));
    }
}

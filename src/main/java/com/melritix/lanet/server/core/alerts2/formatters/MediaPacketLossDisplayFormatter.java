/*
 * Turns a media packet-loss alert into an AlertDescription for display. createAlertDescription is
 * the only public entry point, and it combines four parts: the generic display fields from the
 * injected mapper, a summary whose wording follows the alert state (generateSummary), five-tuple
 * and flow-report drill-down source fields (generateSourceInfo), and link info, which is added
 * only when the omni.support.enabled property is true. All of these steps read the same
 * origin-event payload. The collaborators are fixed at construction, so one instance can format
 * any number of alerts.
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
import com.melritix.lanet.server.core.alerts2.drilldown.AlertDrillDownUtils;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.AlertDtoToDisplayFieldMapper;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.AlertDisplaySourceField;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.EventGeneratedFiveTuple;
import com.melritix.lanet.server.core.alerts2.identifiers.MediaPacketLossPercentEventGenerator.MediaPacketLossPercentEvent;
import com.melritix.lanet.server.core.tech.alerts.task.DeviceSemanticGenerator;

import java.time.Instant;
import java.util.Collections;
import java.util.List;

public class MediaPacketLossDisplayFormatter implements AlertDisplayFormatter<MediaPacketLossPercentEvent> {
    /**
     * Resolved once when the class is loaded, so every description from this formatter carries the
     * same title.
     */
    private static final String ALERT_TITLE = AlertIdentifierType.MEDIA_PACKET_LOSS_PERCENT.getDisplayName();

    private final SdfConfigManager sdfConfigManager;
    private final SiteResolver siteResolver;
    private final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper;
    private final UserDefinedEntityProperties udep;
    private final SitesManager sitesManager;
    private final DeviceSemanticGenerator deviceSemanticGenerator;

    /**
     * Every collaborator goes through checkNull before any field is assigned, and the final fields
     * are never replaced afterwards.
     */
    public MediaPacketLossDisplayFormatter(final SdfConfigManager sdfConfigManager,
                                           final SiteResolver siteResolver,
                                           final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper,
                                           final UserDefinedEntityProperties udep,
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
    public AlertDescription createAlertDescription(AlertDto<MediaPacketLossPercentEvent> alert) {
        ValidationUtils.checkNull(alert);

        // The mapper supplies the generic display fields, which are frozen into the description
        // below without further change here.
        final AlertDisplayFieldListBuilder builder = alertDtoToDisplayFieldMapper.getDisplayFieldsFromAlert(alert);

        // Read on every call rather than cached, so a change to the property affects the next
        // description; an absent property counts as false.
        final boolean omniSupportEnabled = ApplicationProperties.getBooleanProperty("omni.support.enabled",
                false);

        final MediaPacketLossPercentEvent payload = alert.getOriginEvent().getPayload();
        // The flow record time is read as milliseconds since the epoch and is handed to the link
        // builder as the end instant.
        final Instant end = Instant.ofEpochMilli(payload.getFlowRecordTime());
        final EventGeneratedFiveTuple fiveTuple = payload.getFiveTuple();

        // Argument order is title, summary, display fields, source fields, links. With omni
        // support off, the links are an empty list. The final link argument is false here, while
        // both AVC delay formatters pass true.
        final AlertDescription description = new AlertDescription(
                ALERT_TITLE,
                generateSummary(alert),
                builder.freeze(),
                generateSourceInfo(alert),
                omniSupportEnabled ? AlertDisplayUtils.generateLinkInfo(payload, end, sdfConfigManager, udep, fiveTuple, false) : Collections.emptyList()
        );

        return description;
    }

    /**
     * Builds the source fields in a fixed order: the five-tuple fields for the device and its site
     * first, then the drill-down fields for the flow report.
     */
    private List<AlertDisplaySourceField> generateSourceInfo(AlertDto<MediaPacketLossPercentEvent> alert) {
        ValidationUtils.checkNull(alert);

        final AlertingEvent<MediaPacketLossPercentEvent> event = alert.getOriginEvent();
        final MediaPacketLossPercentEvent payload = event.getPayload();

        final DeviceSerial deviceSerial = payload.getDeviceSerial();
        final String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, deviceSerial);
        // The site name comes from the semantic generator, while the resolver and sites manager
        // are handed to the five-tuple helper separately.
        final String siteName = deviceSemanticGenerator.getSiteName(deviceSerial);

        final EventGeneratedFiveTuple fiveTuple = payload.getFiveTuple();

        ImmutableListBuilder<AlertDisplaySourceField> sourceFieldsBuilder = new ImmutableListBuilder<>();
        sourceFieldsBuilder.addAll(SourceFieldUtils.getFiveTupleSourceFields(deviceSerial, deviceName, siteName, fiveTuple, alert.getCreatedTime(),
                siteResolver, sitesManager));
        // The query parameters are wrapped in a supplier, so they are built only if the drill-down
        // helper calls it. The flex search combines the five tuple, the application name and the
        // DSCP display name. The second argument is left null, and the report time is the alert's
        // last state change in epoch milliseconds.
        sourceFieldsBuilder.addAll(AlertDrillDownUtils.generateReportAlertDrilldownSourceFields(alert.getType(), () -> AlertDrillDownUtils.buildQueryParamsForFlowReport(
                deviceSerial, null, AlertDrillDownUtils.createFlexSearch(fiveTuple, payload.getApplicationName(), payload.getDscp().getDisplayName()),
                alert.getLastStateChangedTime().toEpochMilli())));

        return sourceFieldsBuilder.freeze();
    }

    /**
     * Chooses one of three sentence forms by alert state. Example: device edge-1, application voip
     * and state ACTIVE give "edge-1 running application voip had <percent> of packet loss for
     * traffic with a DSCP value of <dscp>", with the percent and DSCP formatted by
     * AlertDisplayUtils.
     */
    private String generateSummary(final AlertDto<MediaPacketLossPercentEvent> alert) {
        ValidationUtils.checkNull(alert);

        final MediaPacketLossPercentEvent payload = alert.getOriginEvent().getPayload();
        final String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, payload.getDeviceSerial());
        final String percent = AlertDisplayUtils.formatPercent(payload.getPacketLossPercent());
        final String dscp = AlertDisplayUtils.formatDscp(payload.getDscp());
        final String applicationName = payload.getApplicationName();
        // A null or empty application name drops the "running application" clause, so the device
        // name stands alone, for example "edge-1 had ...".
        final String deviceNameWithApplication = applicationName == null || applicationName.isEmpty() ?
                deviceName :
                deviceName + " running application " + applicationName;

        final AlertInternalState alertState = alert.getState();

        // A null state fails with a NullPointerException from the enum switch itself; any state
        // not listed below reaches the default branch and throws UnsupportedOperationException.
        switch (alertState) {
            case ACTIVE:
            case REOPENED:
            // CLEARING is still worded as ongoing loss, the same as ACTIVE and REOPENED.
            case CLEARING:
                return deviceNameWithApplication + " had " + percent + " of packet loss for traffic with a DSCP value of " + dscp;
            case INACTIVE_USER_RESOLVED:
                // The user-resolved form leaves out the percent and DSCP and keeps only the device
                // and application.
                return "User updated alert for " + deviceNameWithApplication;
            case INACTIVE_CLEARED:
                // The cleared form repeats the DSCP but not the percent.
                return "Packet loss for " + deviceNameWithApplication + " with a DSCP value of " + dscp + " returned below threshold";
            default:
                throw new UnsupportedOperationException("Unknown alert internal state: " + alertState);
        }
    }
}

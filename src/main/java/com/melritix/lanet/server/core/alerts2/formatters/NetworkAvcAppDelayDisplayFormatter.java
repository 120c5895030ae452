/*
 * Turns a network AVC application-delay alert into an AlertDescription. createAlertDescription
 * gathers the mapper's display fields, a summary whose wording follows the alert state, five-tuple
 * and flow-report drill-down source fields, and link info, which is added only when
 * omni.support.enabled is true. Each helper reads the same origin-event payload. The collaborators
 * are set once in the constructor and shared by every call.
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
import com.melritix.lanet.server.core.alerts2.drilldown.AlertDrillDownUtils;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.AlertDtoToDisplayFieldMapper;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.AlertDisplaySourceField;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.EventGeneratedFiveTuple;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.NetworkAvcAppDelayRankedEventGenerator.NetworkAvcAppDelayEvent;
import com.melritix.lanet.server.core.tech.alerts.task.DeviceSemanticGenerator;

import java.time.Instant;
import java.util.Collections;
import java.util.List;

public class NetworkAvcAppDelayDisplayFormatter implements AlertDisplayFormatter<NetworkAvcAppDelayEvent> {
    /**
     * Computed once at class initialisation from the enum's display name and used as the title of
     * every description built here.
     */
    private static final String ALERT_TITLE = AlertIdentifierType.NETWORK_AVC_APP_DELAY.getDisplayName();

    private final SdfConfigManager sdfConfigManager;
    private final SiteResolver siteResolver;
    private final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper;
    private final UserDefinedEntityProperties udep;
    private final SitesManager sitesManager;
    private final DeviceSemanticGenerator deviceSemanticGenerator;

    /**
     * All six collaborators are checked before assignment; none of the final fields is reassigned
     * later.
     */
    public NetworkAvcAppDelayDisplayFormatter(final SdfConfigManager sdfConfigManager,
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
    public AlertDescription createAlertDescription(AlertDto<NetworkAvcAppDelayEvent> alert) {
        ValidationUtils.checkNull(alert);

        // Generic display fields come from the mapper and are frozen unchanged into the
        // description.
        final AlertDisplayFieldListBuilder builder = alertDtoToDisplayFieldMapper.getDisplayFieldsFromAlert(alert);

        // Looked up on every call with a default of false, so an unset property means no link
        // info.
        final boolean omniSupportEnabled = ApplicationProperties.getBooleanProperty("omni.support.enabled",
                false);

        final NetworkAvcAppDelayEvent payload = alert.getOriginEvent().getPayload();
        // The flow record time is treated as epoch milliseconds and becomes the end instant passed
        // to the link builder.
        final Instant end = Instant.ofEpochMilli(payload.getFlowRecordTime());
        final EventGeneratedFiveTuple fiveTuple = payload.getFiveTuple();

        // Arguments follow the order title, summary, display fields, source fields, links. The
        // last link argument is true, as in the network delay formatter and unlike the packet-loss
        // formatter's false.
        final AlertDescription description = new AlertDescription(
                ALERT_TITLE,
                generateSummary(alert),
                builder.freeze(),
                generateSourceInfo(alert),
                omniSupportEnabled ? AlertDisplayUtils.generateLinkInfo(payload, end, sdfConfigManager, udep, fiveTuple, true) : Collections.emptyList()
        );

        return description;
    }

    /**
     * Example: device edge-1, application crm and state INACTIVE_CLEARED give "Application delay
     * for application crm on device edge-1 has returned below threshold". The delay figure,
     * formatted from the payload's delay time by formatMilliSecondFromDouble, appears only in the
     * ongoing-state sentence.
     */
    private String generateSummary(AlertDto<NetworkAvcAppDelayEvent> alert) {
        ValidationUtils.checkNull(alert);

        final NetworkAvcAppDelayEvent payload = alert.getOriginEvent().getPayload();
        final String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, payload.getDeviceSerial());
        final String delayMillis = AlertDisplayUtils.formatMilliSecondFromDouble(payload.getDelayTime());
        // The application name is used as given, with no empty check, unlike the packet-loss
        // formatter, which drops the clause when it is empty.
        final String applicationName = payload.getApplicationName();

        final AlertInternalState alertState = alert.getState();

        // A null state raises a NullPointerException from the enum switch; any unlisted state
        // reaches the default branch and throws UnsupportedOperationException.
        switch (alertState) {
            case ACTIVE:
            case REOPENED:
            // CLEARING is worded as ongoing delay, the same as ACTIVE and REOPENED.
            case CLEARING:
                return deviceName + " had " + delayMillis + " application delay for the application " + applicationName;
            case INACTIVE_USER_RESOLVED:
                return "User updated alert for application " + applicationName + " on device " + deviceName;
            case INACTIVE_CLEARED:
                return "Application delay for application " + applicationName + " on device " + deviceName + " has returned below threshold";
            default:
                throw new UnsupportedOperationException("Unknown alert internal state: " + alertState);
        }
    }

    /**
     * Source fields keep a fixed order: five-tuple fields for the device and its site, then
     * flow-report drill-down fields.
     */
    private List<AlertDisplaySourceField> generateSourceInfo(final AlertDto<NetworkAvcAppDelayEvent> alert) {
        ValidationUtils.checkNull(alert);

        final NetworkAvcAppDelayEvent payload = alert.getOriginEvent().getPayload();
        final DeviceSerial deviceSerial = payload.getDeviceSerial();
        final String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, deviceSerial);
        final String siteName = deviceSemanticGenerator.getSiteName(deviceSerial);

        final EventGeneratedFiveTuple fiveTuple = payload.getFiveTuple();

        ImmutableListBuilder<AlertDisplaySourceField> sourceFieldsBuilder = new ImmutableListBuilder<>();
        sourceFieldsBuilder.addAll(SourceFieldUtils.getFiveTupleSourceFields(deviceSerial, deviceName, siteName, fiveTuple, alert.getCreatedTime(),
                siteResolver, sitesManager));
        // The supplier defers building the query until the drill-down helper asks for it. Here the
        // flex search uses only the application name, not the five tuple or a DSCP value, and the
        // report time is the last state change in epoch milliseconds.
        sourceFieldsBuilder.addAll(AlertDrillDownUtils.generateReportAlertDrilldownSourceFields(alert.getType(), () -> AlertDrillDownUtils.buildQueryParamsForFlowReport(
                deviceSerial, null, AlertDrillDownUtils.createAppNameFlexSearch(payload.getApplicationName()),
                alert.getLastStateChangedTime().toEpochMilli())));

        return sourceFieldsBuilder.freeze();
    }
}

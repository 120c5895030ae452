/*
 * Turns a network AVC delay alert into an AlertDescription. createAlertDescription gathers the
 * mapper's display fields, a state-dependent summary from generateSummary, five-tuple and
 * drill-down source fields from generateSourceInfo, and link info, which is added only when
 * omni.support.enabled is true. The helpers all read the same origin-event payload, and the
 * collaborators are fixed in the constructor so every call shares them.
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
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.NetworkAvcDelayRankedEventGenerator;
import com.melritix.lanet.server.core.tech.alerts.task.DeviceSemanticGenerator;

import java.time.Instant;
import java.util.Collections;
import java.util.List;

public class NetworkAvcDelayDisplayFormatter implements AlertDisplayFormatter<NetworkAvcDelayRankedEventGenerator.NetworkAvcDelayEvent> {
    /**
     * Set once at class load from the enum's display name, giving all descriptions from this
     * formatter one title.
     */
    private static final String ALERT_TITLE = AlertIdentifierType.NETWORK_AVC_DELAY.getDisplayName();

    private final SdfConfigManager sdfConfigManager;
    private final SiteResolver siteResolver;
    private final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper;
    private final UserDefinedEntityProperties udep;
    private final SitesManager sitesManager;
    private final DeviceSemanticGenerator deviceSemanticGenerator;

    /**
     * Each collaborator is checked before its field is assigned; the final fields stay fixed
     * afterwards.
     */
    public NetworkAvcDelayDisplayFormatter(final SdfConfigManager sdfConfigManager,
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
    public AlertDescription createAlertDescription(AlertDto<NetworkAvcDelayRankedEventGenerator.NetworkAvcDelayEvent> alert) {
        ValidationUtils.checkNull(alert);

        // The mapper yields the generic display fields, which are frozen into the result without
        // change.
        final AlertDisplayFieldListBuilder builder = alertDtoToDisplayFieldMapper.getDisplayFieldsFromAlert(alert);

        // Evaluated per call with false as the fallback, so the link list depends on the
        // property's current value.
        final boolean omniSupportEnabled = ApplicationProperties.getBooleanProperty("omni.support.enabled",
                false);

        final NetworkAvcDelayRankedEventGenerator.NetworkAvcDelayEvent payload = alert.getOriginEvent().getPayload();
        // The flow record time is interpreted as epoch milliseconds and passed to the link builder
        // as the end instant.
        final Instant end = Instant.ofEpochMilli(payload.getFlowRecordTime());
        final EventGeneratedFiveTuple fiveTuple = payload.getFiveTuple();

        // Argument order is title, summary, display fields, source fields, links. The last link
        // argument is true, matching the application-delay formatter and differing from the
        // packet-loss one.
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
     * Example: device edge-1, application crm and state ACTIVE give "edge-1 had <delay> network
     * delay for the application crm". The delay text comes from formatMilliSecondFromFloat,
     * whereas the application-delay formatter uses the Double variant.
     */
    private String generateSummary(AlertDto<NetworkAvcDelayRankedEventGenerator.NetworkAvcDelayEvent> alert) {
        ValidationUtils.checkNull(alert);

        final NetworkAvcDelayRankedEventGenerator.NetworkAvcDelayEvent payload = alert.getOriginEvent().getPayload();
        final String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, payload.getDeviceSerial());
        final String delayMillis = AlertDisplayUtils.formatMilliSecondFromFloat(payload.getDelayTime());
        // The application name is inserted as given, with no empty check.
        final String applicationName = payload.getApplicationName();

        final AlertInternalState alertState = alert.getState();

        // A null state throws a NullPointerException from the switch; any state without a case
        // here reaches the default branch and throws UnsupportedOperationException.
        switch (alertState) {
            case ACTIVE:
            case REOPENED:
            // CLEARING shares the ongoing-delay wording with ACTIVE and REOPENED.
            case CLEARING:
                return deviceName + " had " + delayMillis + " network delay for the application " + applicationName;
            case INACTIVE_USER_RESOLVED:
                return "User updated alert for application " + applicationName + " on device " + deviceName;
            case INACTIVE_CLEARED:
                // The cleared and user-resolved forms leave out the delay figure and name only the
                // application and device.
                return "Network delay for application " + applicationName + " on device " + deviceName + " has returned below threshold";
            default:
                throw new UnsupportedOperationException("Unknown alert internal state: " + alertState);
        }
    }

    /**
     * Produces the five-tuple source fields first, then the flow-report drill-down fields, in that
     * order.
     */
    private List<AlertDisplaySourceField> generateSourceInfo(final AlertDto<NetworkAvcDelayRankedEventGenerator.NetworkAvcDelayEvent> alert) {
        ValidationUtils.checkNull(alert);

        final NetworkAvcDelayRankedEventGenerator.NetworkAvcDelayEvent payload = alert.getOriginEvent().getPayload();
        final DeviceSerial deviceSerial = payload.getDeviceSerial();
        final String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(sdfConfigManager, deviceSerial);
        final String siteName = deviceSemanticGenerator.getSiteName(deviceSerial);

        final EventGeneratedFiveTuple fiveTuple = payload.getFiveTuple();

        ImmutableListBuilder<AlertDisplaySourceField> sourceFieldsBuilder = new ImmutableListBuilder<>();
        sourceFieldsBuilder.addAll(SourceFieldUtils.getFiveTupleSourceFields(deviceSerial, deviceName, siteName, fiveTuple, alert.getCreatedTime(),
                siteResolver, sitesManager));
        // Query parameters are built lazily inside the supplier. The flex search is keyed on the
        // application name alone, the second argument is null, and the time is the alert's last
        // state change in epoch milliseconds.
        sourceFieldsBuilder.addAll(AlertDrillDownUtils.generateReportAlertDrilldownSourceFields(alert.getType(), () -> AlertDrillDownUtils.buildQueryParamsForFlowReport(
                deviceSerial, null, AlertDrillDownUtils.createAppNameFlexSearch(payload.getApplicationName()),
                alert.getLastStateChangedTime().toEpochMilli())));

        return sourceFieldsBuilder.freeze();
    }
}

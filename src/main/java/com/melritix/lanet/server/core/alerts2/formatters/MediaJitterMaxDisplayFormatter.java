/*
 * Formats a media jitter-max alert into an AlertDescription. The title comes from
 * MEDIA_JITTER_MAX, the summary quotes the peak jitter and the DSCP and varies with the alert
 * state, and the display fields come from the mapper. The source fields list the flow five-tuple,
 * followed by a flow-report drill-down link. createAlertDescription calls the private helpers, and
 * each of them reads the same event payload from the alert. Link info is generated only while the
 * application property omni.support.enabled is true; otherwise it is an empty list. The injected
 * collaborators are validated once in the constructor and never change.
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
import com.melritix.lanet.server.core.alerts2.identifiers.MediaJitterMaxEventGenerator.MediaJitterMaxEvent;
import com.melritix.lanet.server.core.tech.alerts.task.DeviceSemanticGenerator;

import java.time.Instant;
import java.util.Collections;
import java.util.List;

public class MediaJitterMaxDisplayFormatter
    implements AlertDisplayFormatter<MediaJitterMaxEvent>
{
    /**
     * Computed once at class initialisation from the display name of MEDIA_JITTER_MAX.
     */
    private static final String ALERT_TITLE = AlertIdentifierType.MEDIA_JITTER_MAX.getDisplayName();
    private final SdfConfigManager sdfConfigManager;
    private final SiteResolver siteResolver;
    private final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper;
    /**
     * Only handed on to AlertDisplayUtils.generateLinkInfo.
     */
    private final UserDefinedEntityProperties udep;
    private final SitesManager sitesManager;
    private final DeviceSemanticGenerator deviceSemanticGenerator;

    public MediaJitterMaxDisplayFormatter(SdfConfigManager sdfConfigManager,
                                 SiteResolver siteResolver,
                                 AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper,
                                 UserDefinedEntityProperties udep,
                                 SitesManager sitesManager,
                                 DeviceSemanticGenerator deviceSemanticGenerator){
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
    public AlertDescription createAlertDescription(AlertDto<MediaJitterMaxEvent> alert){
        ValidationUtils.checkNull(alert);

        AlertDisplayFieldListBuilder builder = alertDtoToDisplayFieldMapper.getDisplayFieldsFromAlert(alert);
        // Looked up on every call, defaulting to false, so link info appears only when the
        // property is explicitly set to true.
        final boolean generateLinkInfo = ApplicationProperties.getBooleanProperty("omni.support.enabled", false);
        MediaJitterMaxEvent payload = alert.getOriginEvent().getPayload();
        // The payload's flow record time, read as epoch milliseconds, becomes the end instant
        // passed with the five-tuple to link-info generation.
        final Instant endedInstant = java.time.Instant.ofEpochMilli(payload.getFlowRecordTime());
        EventGeneratedFiveTuple fiveTuple = payload.getFiveTuple();

        return new AlertDescription(ALERT_TITLE, this.generateSummary(alert), builder.freeze(), generateSourceInfo(alert),
                generateLinkInfo ? AlertDisplayUtils.generateLinkInfo(payload, endedInstant,this.sdfConfigManager, udep, fiveTuple, false) : Collections.emptyList());
    }

    private String generateSummary(AlertDto<MediaJitterMaxEvent> alert){
        ValidationUtils.checkNull(alert);

        MediaJitterMaxEvent payload = alert.getOriginEvent().getPayload();
        final String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(this.sdfConfigManager, payload.getDeviceSerial());
        final String jitter = formatJitter(payload.getJitterMax());
        final String dscp = AlertDisplayUtils.formatDscp(payload.getDscp());
        final String applicationName = payload.getApplicationName();
        // With a non-empty application name the label reads, for example, "edge-1 running
        // application sip"; a null or empty name leaves just "edge-1".
        final String deviceNameWithApplication =
                (applicationName != null && !applicationName.isEmpty())
                        ? deviceName + " running application " + applicationName
                        : deviceName;
        final AlertInternalState alertState = alert.getState();

        // The three live states (ACTIVE, REOPENED, CLEARING) quote the peak jitter, user
        // resolution names only the device, and INACTIVE_CLEARED reports the drop below threshold;
        // unmatched states throw UnsupportedOperationException. Example: a 7.5 ms peak on edge-1
        // while ACTIVE gives "edge-1 had 7.50 ms of jitter for traffic with a DSCP value of " plus
        // the formatted DSCP.
        switch (alertState){
            case ACTIVE:
            case REOPENED:
            case CLEARING:
                return deviceNameWithApplication + " had " + jitter + " of jitter for traffic with a DSCP value of " + dscp;
            case INACTIVE_USER_RESOLVED:
                return "User updated alert for " + deviceNameWithApplication;
            case INACTIVE_CLEARED:
                return "Jitter for " + deviceNameWithApplication + " with a DSCP value of " + dscp + " returned below threshold";
            default:
                throw new UnsupportedOperationException("Unknown alert internal state: " + alertState);
        }
    }

    private List<AlertDisplaySourceField> generateSourceInfo(AlertDto<MediaJitterMaxEvent> alert){
        ValidationUtils.checkNull(alert);
        
        AlertingEvent<MediaJitterMaxEvent> event = alert.getOriginEvent();
        MediaJitterMaxEvent payload = event.getPayload();

        DeviceSerial deviceSerial = payload.getDeviceSerial();
        final String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(this.sdfConfigManager, deviceSerial);
        final String siteName = deviceSemanticGenerator.getSiteName(deviceSerial);
        EventGeneratedFiveTuple fiveTuple = payload.getFiveTuple();

        ImmutableListBuilder<AlertDisplaySourceField> sourceFieldsBuilder = new ImmutableListBuilder<>();
        // The five-tuple fields lead the list; they are derived from the device serial and name,
        // the site name, the five-tuple, the alert creation time, and the site resolver and
        // manager.
        sourceFieldsBuilder.addAll(SourceFieldUtils.getFiveTupleSourceFields(deviceSerial, deviceName, siteName, fiveTuple, alert.getCreatedTime(), this.siteResolver, this.sitesManager));

        // The search string joins the five-tuple, the application name and the DSCP display name;
        // the payload must have a DSCP because getDisplayName is invoked on it directly.
        String flexSearch = AlertDrillDownUtils.createFlexSearch(fiveTuple, payload.getApplicationName(), payload.getDscp().getDisplayName());
        // The drill-down query parameters (device serial, null, the flex search, and the last
        // state change in epoch milliseconds) are built through a supplier and appended after the
        // five-tuple fields.
        sourceFieldsBuilder.addAll(AlertDrillDownUtils.generateReportAlertDrilldownSourceFields(alert.getType(), () -> AlertDrillDownUtils.buildQueryParamsForFlowReport(deviceSerial, null, flexSearch, alert.getLastStateChangedTime().toEpochMilli())));
        return sourceFieldsBuilder.freeze();
    }

    /**
     * Two-decimal rounding with an " ms" suffix, so 7.5f gives "7.50 ms"; the default locale
     * decides the decimal separator.
     */
    private static String formatJitter(float jitterMax) {
        return String.format("%.2f ms", jitterMax);
    }
}

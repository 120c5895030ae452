/*
 * Turns a media jitter-average alert into an AlertDescription. It carries a fixed title, a summary
 * that depends on the alert state and quotes the average jitter and the DSCP, display fields from
 * the mapper, and source fields. The source fields come from the flow five-tuple, followed by a
 * flow-report drill-down. createAlertDescription drives the private helpers, and each of them
 * reads the same event payload. Link info is built only when the application property
 * omni.support.enabled is true at call time; otherwise an empty list is passed. The collaborators
 * are null-checked and fixed in the constructor.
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
import com.melritix.lanet.server.core.alerts2.identifiers.MediaJitterAverageEventGenerator.MediaJitterAverageEvent;
import com.melritix.lanet.server.core.tech.alerts.task.DeviceSemanticGenerator;

import java.time.Instant;
import java.util.Collections;
import java.util.List;

public class MediaJitterAverageDisplayFormatter
    implements AlertDisplayFormatter<MediaJitterAverageEvent>
{
    /**
     * Resolved once when the class is initialised, from the display name of MEDIA_JITTER_AVERAGE.
     */
    private static final String ALERT_TITLE = AlertIdentifierType.MEDIA_JITTER_AVERAGE.getDisplayName();
    private final SdfConfigManager sdfConfigManager;
    private final SiteResolver siteResolver;
    private final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper;
    /**
     * Used only as a pass-through argument to link-info generation.
     */
    private final UserDefinedEntityProperties udep;
    private final SitesManager sitesManager;
    private final DeviceSemanticGenerator deviceSemanticGenerator;

    public MediaJitterAverageDisplayFormatter(SdfConfigManager sdfConfigManager,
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
    public AlertDescription createAlertDescription(AlertDto<MediaJitterAverageEvent> alert){
        ValidationUtils.checkNull(alert);

        AlertDisplayFieldListBuilder builder = alertDtoToDisplayFieldMapper.getDisplayFieldsFromAlert(alert);
        // Read on each call with false as the default, so link info is produced only when the
        // property is explicitly enabled.
        final boolean generateLinkInfo = ApplicationProperties.getBooleanProperty("omni.support.enabled", false);
        MediaJitterAverageEvent payload = alert.getOriginEvent().getPayload();
        // The flow record time is taken as epoch milliseconds and becomes the end instant handed,
        // with the five-tuple, to link-info generation.
        final Instant endedInstant = java.time.Instant.ofEpochMilli(payload.getFlowRecordTime());
        EventGeneratedFiveTuple fiveTuple = payload.getFiveTuple();

        return new AlertDescription(ALERT_TITLE, this.generateSummary(alert), builder.freeze(), generateSourceInfo(alert),
                generateLinkInfo ? AlertDisplayUtils.generateLinkInfo(payload, endedInstant,this.sdfConfigManager, udep, fiveTuple, false) : Collections.emptyList());
    }

    private String generateSummary(AlertDto<MediaJitterAverageEvent> alert){
        ValidationUtils.checkNull(alert);

        MediaJitterAverageEvent payload = alert.getOriginEvent().getPayload();
        final String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(this.sdfConfigManager, payload.getDeviceSerial());
        final String jitter = formatJitter(payload.getJitterAverageMs());
        final String dscp = AlertDisplayUtils.formatDscp(payload.getDscp());
        final String applicationName = payload.getApplicationName();
        // A null or empty application name drops the clause: device edge-1 with application sip
        // gives "edge-1 running application sip", and with no name just "edge-1".
        final String deviceNameWithApplication =
                (applicationName != null && !applicationName.isEmpty())
                        ? deviceName + " running application " + applicationName
                        : deviceName;
        final AlertInternalState alertState = alert.getState();

        // ACTIVE, REOPENED and CLEARING quote the measured jitter, INACTIVE_USER_RESOLVED names
        // only the device, and INACTIVE_CLEARED reports the drop below threshold; any other state
        // throws UnsupportedOperationException. Example: edge-1 with a 12.5 ms average in ACTIVE
        // gives "edge-1 had 12.50 ms of jitter for traffic with a DSCP value of " followed by the
        // formatted DSCP.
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

    private List<AlertDisplaySourceField> generateSourceInfo(AlertDto<MediaJitterAverageEvent> alert){
        ValidationUtils.checkNull(alert);
        
        AlertingEvent<MediaJitterAverageEvent> event = alert.getOriginEvent();
        MediaJitterAverageEvent payload = event.getPayload();

        DeviceSerial deviceSerial = payload.getDeviceSerial();
        final String deviceName = AlertDisplayUtils.getDeviceNameOrDeviceSerical(this.sdfConfigManager, deviceSerial);
        final String siteName = deviceSemanticGenerator.getSiteName(deviceSerial);
        EventGeneratedFiveTuple fiveTuple = payload.getFiveTuple();

        ImmutableListBuilder<AlertDisplaySourceField> sourceFieldsBuilder = new ImmutableListBuilder<>();
        // Five-tuple source fields come first, built from the device serial and name, the site
        // name, the five-tuple, the alert creation time, and the site resolver and manager.
        sourceFieldsBuilder.addAll(SourceFieldUtils.getFiveTupleSourceFields(deviceSerial, deviceName, siteName, fiveTuple, alert.getCreatedTime(), this.siteResolver, this.sitesManager));

        // The flex search combines the five-tuple, the application name and the DSCP display name;
        // getDisplayName is called directly on getDscp(), so the payload must carry a DSCP.
        String flexSearch = AlertDrillDownUtils.createFlexSearch(fiveTuple, payload.getApplicationName(), payload.getDscp().getDisplayName());
        // The flow-report query (device serial, a null second argument, the flex search, and the
        // last state change time in epoch milliseconds) is deferred through a supplier and
        // appended after the five-tuple fields.
        sourceFieldsBuilder.addAll(AlertDrillDownUtils.generateReportAlertDrilldownSourceFields(alert.getType(), () -> AlertDrillDownUtils.buildQueryParamsForFlowReport(deviceSerial, null, flexSearch, alert.getLastStateChangedTime().toEpochMilli())));
        return sourceFieldsBuilder.freeze();
    }

    /**
     * Rounds to two decimals and appends " ms", so 12.5f becomes "12.50 ms"; String.format uses
     * the default locale, so the decimal separator follows it.
     */
    private static String formatJitter(float jitterAverageMs) {
        return String.format("%.2f ms", jitterAverageMs);
    }
}

/*
 * Builds the description for a site reachability alert. The display fields come entirely from the
 * shared field mapper, the only source field is the site named in the payload, and the summary
 * wording depends on the alert's lifecycle state.
 */
package com.melritix.lanet.server.core.alerts2.formatters;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.AlertDtoToDisplayFieldMapper;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.SiteSourceField;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.SiteSnmpReachabilityRankedEventGenerator;

import java.util.Collections;

public class SiteSnmpReachabilityDisplayFormatter implements AlertDisplayFormatter<SiteSnmpReachabilityRankedEventGenerator.SiteSnmpReachabilityEvent> {
    private static final String ALERT_TITLE = "Site Reachability";

    private final AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper;

    public SiteSnmpReachabilityDisplayFormatter(AlertDtoToDisplayFieldMapper alertDtoToDisplayFieldMapper) {
        ValidationUtils.checkNull(alertDtoToDisplayFieldMapper);

        this.alertDtoToDisplayFieldMapper = alertDtoToDisplayFieldMapper;
    }

    @Override
    public AlertDescription createAlertDescription(AlertDto<SiteSnmpReachabilityRankedEventGenerator.SiteSnmpReachabilityEvent> alert) {
        ValidationUtils.checkNull(alert);
        SiteSnmpReachabilityRankedEventGenerator.SiteSnmpReachabilityEvent payload = alert.getOriginEvent().getPayload();

        // All display rows are produced by the mapper from the alert, so this class adds no rows
        // of its own.
        AlertDisplayFieldListBuilder builder = alertDtoToDisplayFieldMapper.getDisplayFieldsFromAlert(alert);

        SiteSourceField siteSourceField = new SiteSourceField(payload.getSiteName());

        return new AlertDescription(
                ALERT_TITLE,
                generateSummary(alert),
                builder.freeze(),
                Collections.singletonList(siteSourceField),
                Collections.emptyList());
    }

    /**
     * ACTIVE, REOPENED and CLEARING all count as still unreachable, so "HQ is unreachable" is
     * shown until the alert is cleared or resolved. Any other state throws
     * UnsupportedOperationException, so a new AlertInternalState value needs its own case here.
     */
    private static String generateSummary(AlertDto<SiteSnmpReachabilityRankedEventGenerator.SiteSnmpReachabilityEvent> alert) {
        ValidationUtils.checkNull(alert);
        SiteSnmpReachabilityRankedEventGenerator.SiteSnmpReachabilityEvent event = alert.getOriginEvent().getPayload();

        switch (alert.getState()) {
            case ACTIVE:
            case REOPENED:
            case CLEARING:
                //Alert is active, show the site name is unreachable
                return event.getSiteName() + " is unreachable";
            case INACTIVE_USER_RESOLVED:
                //Alert is inactive, was resolved by the user. Show an appropriate message.
                return event.getSiteName() + " reachability was cleared by user";
            // INACTIVE_CLEARED means the alert cleared without the user, which is reported as
            // recovery, for example "HQ recovered and is reachable".
            case INACTIVE_CLEARED:
                return event.getSiteName() + " recovered and is reachable";
            default:
                throw new UnsupportedOperationException("Unknown alert internal state: " + alert.getState());
        }
    }

}

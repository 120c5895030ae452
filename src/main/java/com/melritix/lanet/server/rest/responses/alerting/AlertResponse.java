/*
 * Flattens one alert into the version "1" response shape. The constructor takes the alert DTO plus
 * values computed elsewhere: the category, the user-facing status, the current time, a built
 * AlertDescriptionResponse and the integration details. From them it derives printable dates,
 * minute durations, the displayed severity and state names. Results depend on currentTime, so two
 * responses for the same open alert built at different moments differ in both durations.
 */
package com.melritix.lanet.server.rest.responses.alerting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertIntegrations;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.AlertUserStatus;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayUtils;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertCategory;
import com.melritix.lanet.server.rest.responses.ResponseUtils;

import java.time.Duration;
import java.time.Instant;

public class AlertResponse {

    private String version;
    private String alertId;
    private String type;
    private AlertCategory alertCategory;
    private String alertIdentifierId;
    private String dateCreated;
    private String dateClosed;
    private Long durationSinceCreatedMinutes;
    private Long durationActiveMinutes;
    private String severity;
    private String userStatus;
    private String alertState;
    private String dateOfLastAlertStateChange;
    private AlertDescriptionResponse description;
    private AlertIntegrations alertIntegrations;

    /**
     * alertCategory is the only argument not passed to ValidationUtils; it is stored as given.
     */
    public AlertResponse(AlertDto<?> alertDto, AlertCategory alertCategory, AlertUserStatus alertUserStatus, Instant currentTime, AlertDescriptionResponse description, AlertIntegrations alertIntegrations) {
        ValidationUtils.checkNull(alertDto);
        ValidationUtils.checkNull(alertUserStatus);
        ValidationUtils.checkNull(currentTime);
        ValidationUtils.checkNull(description);
        ValidationUtils.checkNull(alertIntegrations);

        this.version = "1";
        this.alertId = alertDto.getId().toString();
        this.type = alertDto.getType().toString();
        this.alertCategory = alertCategory;
        // The identifier id is taken from the origin event, not from the latest event.
        this.alertIdentifierId = alertDto.getOriginEvent().getIdentifierId().toString();
        this.dateCreated = ResponseUtils.convertToStandardTime(alertDto.getCreatedTime());

        // convert the duration to minutes, our expected unit of measure.
        this.durationSinceCreatedMinutes = Duration.between(alertDto.getCreatedTime(), currentTime).toMinutes();

        // Only INACTIVE_CLEARED and INACTIVE_USER_RESOLVED count as closed; every other state is
        // treated as open.
        final boolean isClosedState = AlertInternalState.INACTIVE_CLEARED == alertDto.getState() || AlertInternalState.INACTIVE_USER_RESOLVED == alertDto.getState();
        // Open alerts report the literal text "N/A" as their close date instead of a timestamp.
        this.dateClosed = isClosedState ? ResponseUtils.convertToStandardTime(alertDto.getLastStateChangedTime()) : "N/A";
        // Duration.toMinutes truncates partial minutes. An alert created at 10:00:00 and closed at
        // 11:30:59 gives 90. An open alert checked at 10:59:59 gives 59, the same value as
        // durationSinceCreatedMinutes.
        this.durationActiveMinutes = isClosedState ?
                Duration.between(alertDto.getCreatedTime(), alertDto.getLastStateChangedTime()).toMinutes() :
                durationSinceCreatedMinutes.longValue();


        final DefaultAlertLabel displayedSeverity;
        // This choice depends on the user status argument, not on the internal state used for the
        // close date above. A RESOLVED user status therefore shows the origin severity even when
        // the internal state is not closed.
        if (alertUserStatus == AlertUserStatus.RESOLVED) { // if alert is resolved, we display the initial severity when the alert was generated
            displayedSeverity = alertDto.getOriginEvent().getSeverity();
        } else {
            displayedSeverity = alertDto.getLatestEvent().getSeverity();
        }

        this.severity = AlertDisplayUtils.formatSeverity(displayedSeverity);
        this.userStatus = alertUserStatus.toString();
        this.alertState = alertDto.getState().toString();
        // Filled for open and closed alerts alike. For closed alerts it is the same instant that
        // dateClosed shows.
        this.dateOfLastAlertStateChange = ResponseUtils.convertToStandardTime(alertDto.getLastStateChangedTime());
        this.description = description;
        this.alertIntegrations = alertIntegrations;
    }

    public String getVersion() {
        return version;
    }

    public String getAlertId() {
        return alertId;
    }

    public String getType() {
        return type;
    }

    public AlertCategory getAlertCategory() { return alertCategory; }

    public String getAlertIdentifierId() {
        return alertIdentifierId;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public String getDateClosed() {
        return dateClosed;
    }

    public Long getDurationSinceCreatedMinutes() {
        return durationSinceCreatedMinutes;
    }

    public Long getDurationActiveMinutes() {
        return durationActiveMinutes;
    }

    public String getSeverity() {
        return severity;
    }

    public String getUserStatus() {
        return userStatus;
    }

    public String getAlertState() {
        return alertState;
    }

    public String getDateOfLastAlertStateChange() {
        return dateOfLastAlertStateChange;
    }

    public AlertDescriptionResponse getDescription() {
        return description;
    }

    public AlertIntegrations getAlertIntegrations() {
        return alertIntegrations;
    }
}

package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.node.services.manager.ApplicationNameExtractionService;
import com.melritix.lanet.server.core.alerts2.processors.AlertDtoPostProcessor;

import java.util.List;
import java.util.function.Consumer;

/**
 * Event processor which takes an incoming {@link AlertingEvent AlertingEvents} and compares them to stored
 * {@link AlertDto}s in the {@link AlertingStorageManager alert repository}, and decides how to update the repository with
 * the alerts based on the new information.
 */
public class EventToAlertDtosStorageProcessor implements EventToAlertsProcessor {
    private final com.melritix.lanet.server.core.alerts2.EventToAlertsStorageProcessorImpl eventToAlertProcessor;

    public EventToAlertDtosStorageProcessor(final AlertingStorageManager storageManager,
                                            final AlertDtoPostProcessor alertDtoPostProcessor,
                                            final Consumer<List<AlertDto<?>>> alertsStoredCallback,
                                            final ApplicationNameExtractionService applicationNameExtractionService) {
        ValidationUtils.checkNull(storageManager);
        ValidationUtils.checkNull(alertDtoPostProcessor);
        ValidationUtils.checkNull(alertsStoredCallback);
        // Supplies this class's shouldIncludeAlert as the predicate deciding which new alerts are
        // stored.
        this.eventToAlertProcessor = new com.melritix.lanet.server.core.alerts2.EventToAlertsStorageProcessorImpl(storageManager, this::shouldIncludeAlert,
                alertDtoPostProcessor, alertsStoredCallback, applicationNameExtractionService);
    }

    @Override
    public void process(final AlertingEvent<?> alertingEvent) {
        eventToAlertProcessor.process(alertingEvent);
    }

    /**
     * Validation predicate which specifies that a new alert is always included when there is no previous alert, and
     * otherwise only when the previous alert's {@link AlertDto#getUserStatus() user status} is neither
     * {@link AlertUserStatus#ACKNOWLEDGED} nor {@link AlertUserStatus#IGNORED} and the {@link AlertDto#getState() state}
     * has changed. Transitions from {@link AlertInternalState#CLEARING} to {@link AlertInternalState#ACTIVE} or
     * {@link AlertInternalState#REOPENED} are never included.
     *
     * @param alert the new potential event to include
     * @param previousAlert the most recently stored alert
     * @return {@code true} if {@code previousAlert} is null, or {@code alert} should be stored as described above
     */
    private boolean shouldIncludeAlert(final AlertDto<?> alert, final AlertDto<?> previousAlert) {
        ValidationUtils.checkNull(alert);
        // With no previous alert, the new alert is always stored.
        if (previousAlert == null) {
            return true;
        }

        final AlertUserStatus alertUserStatus = previousAlert.getUserStatus();
        // An acknowledged or ignored previous alert suppresses every new alert, whatever its
        // state.
        if (AlertUserStatus.ACKNOWLEDGED == alertUserStatus || AlertUserStatus.IGNORED == alertUserStatus) {
            return false;
        }
        final AlertInternalState prevState = previousAlert.getState();
        final AlertInternalState curState = alert.getState();

        // For example, CLEARING to ACTIVE gives false, ACTIVE to ACTIVE gives false and ACTIVE to
        // CLEARING gives true.
        return !((prevState == AlertInternalState.CLEARING && curState == AlertInternalState.ACTIVE)
                || (prevState == AlertInternalState.CLEARING && curState == AlertInternalState.REOPENED))
                // Finally, return false if the current state is the same as the previous state
                && curState != prevState;
    }
}

package com.melritix.lanet.server.core.alerts2;

import com.google.common.collect.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.identifiers.TransitionMatcher;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility methods for determining a {@link AlertDto alert's} eligibility for new user status
 */
public class AlertingUserStatusUtils {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final Map<AlertUserStatus, TransitionMatcher<AlertUserStatus>> VALID_TRANSITIONS;

    // Valid transitions
    static {
        // RESOLVED maps only to itself. ACKNOWLEDGED and IGNORED cannot move directly to each
        // other; each must go back through ACTIVE.
        final Map<AlertUserStatus, TransitionMatcher<AlertUserStatus>> validTransitions = new ImmutableMap.Builder<AlertUserStatus, TransitionMatcher<AlertUserStatus>>()
                .put(AlertUserStatus.ACKNOWLEDGED, new TransitionMatcher.Builder<AlertUserStatus>()
                        .fromState(AlertUserStatus.ACKNOWLEDGED)
                        .toStates(AlertUserStatus.RESOLVED, AlertUserStatus.ACTIVE)
                        .build())
                .put(AlertUserStatus.ACTIVE, new TransitionMatcher.Builder<AlertUserStatus>()
                        .fromState(AlertUserStatus.ACTIVE)
                        .toStates(AlertUserStatus.ACKNOWLEDGED, AlertUserStatus.RESOLVED, AlertUserStatus.IGNORED)
                        .build())
                .put(AlertUserStatus.IGNORED, new TransitionMatcher.Builder<AlertUserStatus>()
                        .fromState(AlertUserStatus.IGNORED)
                        .toStates(AlertUserStatus.ACTIVE, AlertUserStatus.RESOLVED)
                        .build())
                .put(AlertUserStatus.RESOLVED, new TransitionMatcher.Builder<AlertUserStatus>()
                        .fromState(AlertUserStatus.RESOLVED)
                        .toState(AlertUserStatus.RESOLVED)
                        .build())
                .build();
        VALID_TRANSITIONS = validTransitions;
    }

    private AlertingUserStatusUtils() {}

    public static boolean isValidUserStatusTransition(final AlertUserStatus fromState, final AlertUserStatus toState) {
        ValidationUtils.checkAllNull(fromState, toState);
        final TransitionMatcher<AlertUserStatus> matcherForFromState = VALID_TRANSITIONS.get(fromState);
        // A status with no entry in the table throws instead of returning false, so a new
        // AlertUserStatus value needs an entry here.
        if (matcherForFromState == null) {
            LOGGER.error("Encountered unhandled AlertUserStatus " + fromState);
            throw new IllegalArgumentException("Unhandled AlertUserStatus " + fromState);
        }
        // fromState is passed again because the matcher checks both ends of the transition.
        return matcherForFromState.isMatchingTransition(fromState, toState);
    }

    /**
     * Takes a state and a status and returns the status that should be set on the alert associated with the
     * {@code internalState} and {@code userStatus}
     *
     * @param internalState the alert's current internal state
     * @param userStatus the alert's current user status
     * @return a new user status that aligns with the {@code internalState}
     */
    public static AlertUserStatus getSyncedStatus(final AlertInternalState internalState, final AlertUserStatus userStatus) {
        ValidationUtils.checkAllNull(internalState, userStatus);
        // A cleared or user-resolved internal state forces RESOLVED. Any other state keeps the
        // given status, so ACTIVE with IGNORED stays IGNORED.
        if (internalState == AlertInternalState.INACTIVE_CLEARED ||
                internalState == AlertInternalState.INACTIVE_USER_RESOLVED) {
            return AlertUserStatus.RESOLVED;
        } else {
            return userStatus;
        }
    }

    /**
     * Checks whether an {@code internalState} and a {@code userStatus} are proper values to be used together.
     * In particular, checks that when the {@code userStatus} is {@link AlertUserStatus#RESOLVED}, the
     * {@code internalState} is only {@link AlertInternalState#INACTIVE_CLEARED} or
     * {@link AlertInternalState#INACTIVE_USER_RESOLVED}, and checks that when the {@code userStatus} is not
     * {@link AlertUserStatus#RESOLVED}, the {@code internalState} is <b>NOT</b>
     * {@link AlertInternalState#INACTIVE_CLEARED} or {@link AlertInternalState#INACTIVE_USER_RESOLVED}.
     *
     * @param internalState the internal state to check
     * @param userStatus the user status to check
     * @return {@code true} if {@code internalState} and {@code userStatus} may be applied as an {@link AlertDto}'s
     * internal state and user status respectively
     */
    public static boolean isValidStateAndStatusCombination(final AlertInternalState internalState, final AlertUserStatus userStatus) {
        ValidationUtils.checkAllNull(internalState, userStatus);
        // The two branches are exact complements. For example, RESOLVED with INACTIVE_CLEARED is
        // valid, while ACKNOWLEDGED with INACTIVE_CLEARED is not.
        if (userStatus == AlertUserStatus.RESOLVED) {
            return internalState == AlertInternalState.INACTIVE_CLEARED ||
                    internalState == AlertInternalState.INACTIVE_USER_RESOLVED;
        } else {
            return internalState != AlertInternalState.INACTIVE_CLEARED &&
                    internalState != AlertInternalState.INACTIVE_USER_RESOLVED;
        }
    }

    /**
     * Returns true if the passed {@code alert} is resolved (also known as closed).
     *
     * @param alert the alert 
     * @return true if the passed {@code alert} is resolved (also known as closed).
     */
    public static boolean isAlertResolved(final AlertDto<?> alert) {
        ValidationUtils.checkNull(alert);
        return alert.getUserStatus().equals(AlertUserStatus.RESOLVED);
    }
}

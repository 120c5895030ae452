/*
 * Holds one alert as an immutable value: its identity, the event that opened it, the most recent
 * event, its internal state and the user's status. Every factory and with-method ends in the
 * private constructor, so each instance passes the same null checks and the same state/status
 * check. createNewAlert starts an alert from its first event, and createUpdatedAlert folds a later
 * event into an existing alert. createAlert takes every field explicitly. withState and
 * withUserStatus return copies that change only those parts.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.EventPayload;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

@Immutable
public class AlertDto<T extends EventPayload> implements EventPayload
{
    private final UUID id;
    private final Instant createdTime;
    private final AlertIdentifierType type;
    /**
     * Integer form of the AlertKey, which createNewAlert takes from its hashCode. Two different
     * AlertKeys can therefore map to the same int.
     */
    private final int key;
    private final AlertingEvent<T> originEvent;
    private final AlertingEvent<T> latestEvent;
    private final AlertInternalState state;
    /**
     * Holds the status returned by AlertingUserStatusUtils.getSyncedStatus, which may differ from
     * the status the caller passed.
     */
    private final AlertUserStatus userStatus;
    /**
     * Changes only with the state. createUpdatedAlert sets it from the event time, withState takes
     * it from the caller, and a user resolve sets it from the current clock.
     */
    private final Instant lastStateChangedTime;

    private AlertDto(UUID id, Instant createdTime,
                     AlertIdentifierType type, int key,
                     AlertingEvent<T> originEvent, AlertingEvent<T> latestEvent,
                     AlertInternalState state, AlertUserStatus userStatus,
                     Instant lastStateChangedTime)
    {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(createdTime);
        ValidationUtils.checkNull(type);
        // The int key is boxed before checkNull sees it, so this check never receives null.
        ValidationUtils.checkNull(key);
        ValidationUtils.checkNull(originEvent);
        ValidationUtils.checkNull(latestEvent);
        ValidationUtils.checkNull(state);
        ValidationUtils.checkNull(lastStateChangedTime);

        ValidationUtils.checkNull(userStatus);
        // The combination check below runs on this derived status, not on the one passed in.
        AlertUserStatus syncedStatus = AlertingUserStatusUtils.getSyncedStatus(state, userStatus);
        if (!AlertingUserStatusUtils.isValidStateAndStatusCombination(state, syncedStatus)) {
            throw new IllegalArgumentException(String.format("Invalid combination of Alert Internal State: %s and Alert User Status: %s", state, syncedStatus));
        }

        this.id = id;
        this.createdTime = createdTime;
        this.type = type;
        this.key = key;
        this.originEvent = originEvent;
        this.latestEvent = latestEvent;
        this.state = state;
        this.userStatus = syncedStatus;
        this.lastStateChangedTime = lastStateChangedTime;
    }

    /**
     * Starts a fresh alert from its first event. Origin and latest event are the same object,
     * state and user status are both ACTIVE, and both timestamps are the event's creation time.
     * The AlertKey becomes an int through toIntegerKey, which returns its hashCode.
     */
    public static <T extends EventPayload> AlertDto<T> createNewAlert(UUID id,
                                                                      AlertIdentifierType type,
                                                                      AlertKey key,
                                                                      AlertingEvent<T> event)
    {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(key);
        ValidationUtils.checkNull(event);

        return new AlertDto<>(
                id,
                event.getCreatedTime(),
                type,
                key.toIntegerKey(),
                event,
                event,
                AlertInternalState.ACTIVE,
                AlertUserStatus.ACTIVE,
                event.getCreatedTime());
    }

    /**
     * Takes every field as given. lastStateChangedTime is not checked here because the
     * constructor's checks cover it, and the int key needs no null check.
     */
    public static <T extends EventPayload> AlertDto<T> createAlert(UUID id,
                                                                   Instant createdTime,
                                                                   AlertIdentifierType type,
                                                                   int key,
                                                                   AlertingEvent<T> originEvent,
                                                                   AlertingEvent<T> event,
                                                                   AlertInternalState state,
                                                                   AlertUserStatus userStatus,
                                                                   Instant lastStateChangedTime)
    {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(createdTime);
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(originEvent);
        ValidationUtils.checkNull(event);
        ValidationUtils.checkNull(userStatus);
        ValidationUtils.checkNull(state);

        return new AlertDto<>(id, createdTime, type, key, originEvent, event, state, userStatus, lastStateChangedTime);
    }

    /**
     * Keeps id, creation time, type, key, origin event and user status, and replaces the latest
     * event and the state. For example, an alert in CLEARING updated to ACTIVE takes the new
     * event's creation time as its lastStateChangedTime. An update that stays in CLEARING keeps
     * the old timestamp. The kept user status is synced and checked again against the new state,
     * so an update throws IllegalArgumentException if that pairing fails the check.
     */
    public static <T extends EventPayload> AlertDto<T> createUpdatedAlert(
            AlertDto<T> existingAlertDto,
            AlertingEvent<T> event,
            AlertInternalState state)
    {
        ValidationUtils.checkNull(existingAlertDto);
        ValidationUtils.checkNull(event);
        ValidationUtils.checkNull(state);

        return new AlertDto<>(
                existingAlertDto.getId(),
                existingAlertDto.getCreatedTime(),
                existingAlertDto.getType(),
                existingAlertDto.getKey(),
                existingAlertDto.getOriginEvent(),
                event,
                state,
                existingAlertDto.getUserStatus(),
                // lastStateChangedTime only modified when state is changing
                (state != existingAlertDto.getState()) ? event.getCreatedTime() : existingAlertDto.getLastStateChangedTime()
        );
    }

    /**
     * Creates a new AlertDto with the provided state and lastStateChangedTime, and all other properties copied
     * from this one.
     *
     * @param state the new state
     * @param lastStateChangedTime the new lastStateChangedTime
     * @return a new AlertDto with all properties equal to this one, except the provided state and lastStateChangedTime.
     */
    public AlertDto<T> withState(AlertInternalState state, Instant lastStateChangedTime)
    {
        // Only the state is checked here; lastStateChangedTime is left to the constructor's
        // checks. No timestamp is derived, unlike in createUpdatedAlert.
        ValidationUtils.checkNull(state);

        // The constructor re-syncs the current user status against the new state, so the copy's
        // status can differ from this one's.
        return new AlertDto<>(
                this.id, this.createdTime, this.type, this.key, this.originEvent, this.latestEvent, state, this.userStatus, lastStateChangedTime
        );
    }

    /**
     * Creates a new AlertDto with the provided userStatus, and all other properties copied from this one.
     *
     * @param userStatus the new user status
     * @return a new AlertDto with all properties equal to this one, except the provided userStatus and state (if needed, see condition below).
     */
    public AlertDto<T> withUserStatus(AlertUserStatus userStatus)
    {
        // The resolved branch reads the system clock, so two RESOLVED calls on the same alert can
        // give copies that are not equal.
        ValidationUtils.checkNull(userStatus);

        /* Resolving by the user moves the alert to INACTIVE_USER_RESOLVED and stamps the state change time;
           any other status keeps this alert's {@link AlertInternalState}. */
        return new AlertDto<>(
                this.id,
                this.createdTime,
                this.type,
                this.key,
                this.originEvent,
                this.latestEvent,
                userStatus == AlertUserStatus.RESOLVED ? AlertInternalState.INACTIVE_USER_RESOLVED : state,
                userStatus,
                userStatus == AlertUserStatus.RESOLVED ? Instant.now() : lastStateChangedTime
        );
    }

    public UUID getId()
    {
        return id;
    }

    public Instant getCreatedTime()
    {
        return createdTime;
    }

    public AlertIdentifierType getType()
    {
        return type;
    }

    public int getKey()
    {
        return key;
    }

    public AlertingEvent<T> getOriginEvent()
    {
        return originEvent;
    }

    public AlertingEvent<T> getLatestEvent()
    {
        return latestEvent;
    }

    public AlertInternalState getState()
    {
        return state;
    }

    public AlertUserStatus getUserStatus()
    {
        return userStatus;
    }

    public Instant getLastStateChangedTime()
    {
        return lastStateChangedTime;
    }

    /**
     * Compares all nine fields: type, state and userStatus by reference, the rest with
     * Objects.equals. Objects of different classes are never equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        // The wildcard cast accepts an alert of any payload type. Two alerts that match on every
        // field are equal whatever their declared T.
        final AlertDto<?> alertDto = (AlertDto<?>) o;
        return Objects.equals(id, alertDto.id) &&
                Objects.equals(createdTime, alertDto.createdTime) &&
                type == alertDto.type &&
                Objects.equals(key, alertDto.key) &&
                Objects.equals(originEvent, alertDto.originEvent) &&
                Objects.equals(latestEvent, alertDto.latestEvent) &&
                state == alertDto.state &&
                userStatus == alertDto.userStatus &&
                Objects.equals(lastStateChangedTime, alertDto.lastStateChangedTime);
    }

    /**
     * Hashes the same nine fields that equals compares, so equal alerts always hash alike.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(id, createdTime, type, key, originEvent, latestEvent, state, userStatus, lastStateChangedTime);
    }

    @Override
    public String toString()
    {
        return "AlertDto{" +
                "id = " + id +
                ", createdTime=" + createdTime +
                ", type=" + type +
                ", key=" + key +
                ", originEvent=" + originEvent +
                ", latestEvent=" + latestEvent +
                ", state=" + state +
                ", userStatus=" + userStatus +
                ", lastStateChangedTime=" + lastStateChangedTime +
                '}';
    }
}

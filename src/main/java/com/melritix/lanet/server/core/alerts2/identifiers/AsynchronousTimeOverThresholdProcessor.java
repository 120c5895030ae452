/*
 * Holds back alert events per key for a fixed time and forwards them only if nothing clears them
 * first. processEvent extracts a key. With no pending entry for that key, it asks
 * withholdActiveEvent for an AlertDto: a non-null result starts a one-shot timer on the shared
 * scheduler, and null means the event is forwarded at once. For a key that is already pending,
 * discardCurrentlyWithheldEvent decides whether the new event cancels the timer and is forwarded
 * in its place. Callers and timer tasks share the map of pending keys, each forward to the
 * consumer runs under one lock, and the static factories build the three functions from an
 * AlertDtoProcessor.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.node.services.manager.ApplicationNameExtractionService;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.AlertingEventImpl;
import com.melritix.lanet.server.core.alerts2.processors.AlertDtoProcessor;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@NotThreadSafe
public class AsynchronousTimeOverThresholdProcessor<T extends EventPayload> implements TimeOverThresholdProcessor<T> {

    /**
     * Returns the alert to hold for a first event, or null when the event should be forwarded
     * immediately instead of waiting.
     */
    private final Function<AlertingEvent<T>, AlertDto<T>> withholdActiveEvent;
    /**
     * Tested against the pending alert and a later event for the same key; true cancels the wait
     * and forwards the later event.
     */
    private final BiPredicate<AlertDto<T>, AlertingEvent<T>> discardCurrentlyWithheldEvent;
    /**
     * Null when built by the four-argument constructor; until withConsumer builds a copy with a
     * consumer, forwarded events are only logged.
     */
    private final Consumer<AlertingEvent<T>> thresholdExceededConsumer;
    private final Extractor<AlertingEvent<T>, AlertKey> keyExtractor;
    /**
     * One entry per key while its timer is pending; both the timer task and the discard path
     * remove the entry, and only the removal that returns non-null goes on to act.
     */
    private final Map<AlertKey, WithheldEventFutureAndAlertDto> activeEventsBeingWithheld = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor = ThreadManagement.getSharedScheduledExecutorService();
    private final long timeThresholdMillis;
    /**
     * Serialises consumer calls between the caller's thread and scheduler threads; the timer task
     * also holds it around remove-and-forward, and since Java monitors are reentrant the nested
     * lock in passEvent does not block that thread.
     */
    private final Object lock = new Object();

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Builds a processor with no consumer; the factories use it, so their result needs
     * withConsumer before anything reaches a consumer.
     */
    private AsynchronousTimeOverThresholdProcessor(
            final Function<AlertingEvent<T>, AlertDto<T>> withholdActiveEvent,
            final BiPredicate<AlertDto<T>, AlertingEvent<T>> discardCurrentlyWithheldEvent,
            final Extractor<AlertingEvent<T>, AlertKey> keyExtractor,
            final long timeThresholdMillis
    ) {
        this(
                withholdActiveEvent,
                discardCurrentlyWithheldEvent,
                null,
                keyExtractor,
                timeThresholdMillis
        );
    }

    private AsynchronousTimeOverThresholdProcessor(
            final Function<AlertingEvent<T>, AlertDto<T>> withholdActiveEvent,
            final BiPredicate<AlertDto<T>, AlertingEvent<T>> discardCurrentlyWithheldEvent,
            final Consumer<AlertingEvent<T>> thresholdExceededConsumer,
            final Extractor<AlertingEvent<T>, AlertKey> keyExtractor,
            final long timeThresholdMillis
    ) {
        ValidationUtils.checkAllNull(
                withholdActiveEvent,
                discardCurrentlyWithheldEvent,
                keyExtractor
        );

        ValidationUtils.checkNegative(timeThresholdMillis);

        // Negative values go through the check above and zero is refused here, so the threshold is
        // at least one millisecond.
        if (timeThresholdMillis == 0) {
            throw new IllegalArgumentException("timeThresholdMillis must be positive");
        }

        this.withholdActiveEvent = withholdActiveEvent;
        this.discardCurrentlyWithheldEvent = discardCurrentlyWithheldEvent;
        this.thresholdExceededConsumer = thresholdExceededConsumer;
        this.keyExtractor = keyExtractor;
        this.timeThresholdMillis = timeThresholdMillis;
    }

    @Override
    public void processEvent(final AlertingEvent<T> event) {
        ValidationUtils.checkNull(event);
        final AlertKey key = keyExtractor.extract(event);

        // An event whose key cannot be extracted is logged and dropped, neither withheld nor
        // forwarded.
        if (key == null) {
            LOGGER.error("Could not extract key from event: {}.", event);
            return;
        }

        final WithheldEventFutureAndAlertDto withheldEventFutureAndAlertDto = activeEventsBeingWithheld.get(key);

        // No pending entry: either start withholding, or pass the event straight on when no alert
        // is created for it.
        if (withheldEventFutureAndAlertDto == null) {
            AlertDto<T> data = withholdActiveEvent.apply(event);

            if (data != null) {
                withholdEvent(data, event, key);
            } else {
                consumeClearingEvent(event);
            }
        } else {
            // When the predicate is false, the later event is dropped and the original timer keeps
            // running, so a repeat event for the same key neither restarts nor shortens the wait.
            if (discardCurrentlyWithheldEvent.test(withheldEventFutureAndAlertDto.getAlertDto(), event)) {
                discardWithheldEventAndConsumeClearingEvent(withheldEventFutureAndAlertDto, event, key);
            }
        }
    }

    private void discardWithheldEventAndConsumeClearingEvent(
            final WithheldEventFutureAndAlertDto withheldEventFutureAndAlertDto,
            final AlertingEvent<T> clearingEvent,
            final AlertKey key
    ) {
        ValidationUtils.checkAllNull(
                withheldEventFutureAndAlertDto,
                clearingEvent,
                key
        );

        final ScheduledFuture<?> task = withheldEventFutureAndAlertDto.getFuture();

        // A done task has already removed its entry, so nothing is cancelled. A successful remove
        // means the timer has not forwarded yet, and cancel(false) lets a task that has just
        // started run on, where its own remove then finds nothing. The clearing event is forwarded
        // in every case.
        if (!task.isDone() && activeEventsBeingWithheld.remove(key) != null) {
            task.cancel(false);
        }

        consumeClearingEvent(clearingEvent);
    }

    private void consumeClearingEvent(final AlertingEvent<T> event) {
        ValidationUtils.checkNull(event);
        passEvent(event);
    }

    private void consumeActiveEvent(final AlertingEvent<T> event) {
        ValidationUtils.checkNull(event);
        passEvent(event);
    }

    private void passEvent(final AlertingEvent<T> event) {
        ValidationUtils.checkNull(event);

        if (thresholdExceededConsumer != null) {
            synchronized (lock) {
                thresholdExceededConsumer.accept(event);
            }
        } else {
            LOGGER.error("Event {} has been processed, but no consumer has been set.", event);
        }
    }

    private void withholdEvent(final AlertDto<T> alertDto, final AlertingEvent<T> event, final AlertKey key) {
        ValidationUtils.checkAllNull(
                alertDto,
                event,
                key
        );

        // The entry goes into the map before scheduling and gets its future afterwards, so the
        // timer task can find it as soon as it runs.
        final WithheldEventFutureAndAlertDto withheldEventFutureAndAlertDto = new WithheldEventFutureAndAlertDto(null, alertDto);

        activeEventsBeingWithheld.put(key, withheldEventFutureAndAlertDto);

        final ScheduledFuture<?> task = executor.schedule(
                () -> {
                    synchronized (lock) {
                        // Remove-then-forward under the lock forwards the held event at most once,
                        // and not after the discard path has taken the entry.
                        if (activeEventsBeingWithheld.remove(key) != null) {
                            consumeActiveEvent(event);
                        }
                    }
                },
                timeThresholdMillis,
                TimeUnit.MILLISECONDS
        );

        withheldEventFutureAndAlertDto.setFuture(task);
    }

    @Override
    public TimeOverThresholdProcessor<T> withConsumer(final Consumer<AlertingEvent<T>> timeBasedThresholdExceededConsumer) {
        ValidationUtils.checkNull(timeBasedThresholdExceededConsumer);

        return new AsynchronousTimeOverThresholdProcessor<>(
                withholdActiveEvent,
                discardCurrentlyWithheldEvent,
                timeBasedThresholdExceededConsumer,
                keyExtractor,
                timeThresholdMillis
        );
    }

    /**
     * Pairs the held alert with its timer; the future starts null and is set right after
     * scheduling.
     */
    private class WithheldEventFutureAndAlertDto {
        private ScheduledFuture<?> future;
        private final AlertDto<T> alertDto;

        public WithheldEventFutureAndAlertDto(final ScheduledFuture<?> future, final AlertDto<T> alertDto) {
            ValidationUtils.checkNull(alertDto);

            this.future = future;
            this.alertDto = alertDto;
        }

        public ScheduledFuture<?> getFuture() {
            return future;
        }

        public void setFuture(final ScheduledFuture<?> future) {
            this.future = future;
        }

        public AlertDto<T> getAlertDto() {
            return alertDto;
        }
    }

    /**
     * Returns null for a missing or non-positive minute count, such as 0 or -3; a valid count is
     * converted below, so 5 minutes becomes 300000 ms.
     */
    public static <T extends EventPayload> TimeOverThresholdProcessor<T> makeAsynchronousTimeOverThresholdProcessor (
            final AlertDtoProcessor<T> alertDtoProcessor,
            final Integer timeThresholdMinutes,
            final ApplicationNameExtractionService applicationNameExtractionService
    ) {
        ValidationUtils.checkNull(alertDtoProcessor);
        ValidationUtils.checkNull(applicationNameExtractionService);

        if (timeThresholdMinutes == null || timeThresholdMinutes <= 0) {
            return null;
        }

        final long timeThresholdMillis = Duration.ofMinutes(timeThresholdMinutes).toMillis();
        // we don't really care about the value - we just need
        // the first alert to have the same uuid as all following ones
        final UUID uuid = UUID.randomUUID();

        // Each first event, for any key, gets an alert created under the single uuid above, after
        // a flow payload is rebuilt with an application name.
        final Function<AlertingEvent<T>, AlertDto<T>> withholdActiveEvent = event -> {
            final AlertingEvent<T> updatedEvent = injectApplicationNameAndRemoveDataRecord(event, applicationNameExtractionService);
            return alertDtoProcessor.createAlert(uuid, updatedEvent);
        };
        // Applies the new event to the held alert. The state of the updated alert, or of the held
        // alert when updateAlert returns null, decides: ACTIVE or REOPENED keeps waiting, and any
        // other state discards the held event and forwards this one.
        final BiPredicate<AlertDto<T>, AlertingEvent<T>> discardCurrentlyWithheldEvent = (originAlert, event) -> {
            final AlertDto<?> alertDto = alertDtoProcessor.updateAlert(originAlert, event);
            switch ((alertDto != null) ? alertDto.getState() : originAlert.getState()) {
                case ACTIVE:
                case REOPENED: return false;
                default: return true;
            }
        };
        // Keys come from the same AlertDtoProcessor that creates and updates the alerts.
        final Extractor<AlertingEvent<T>, AlertKey> keyExtractor = alertDtoProcessor.getEventKeyExtractor();

        return new AsynchronousTimeOverThresholdProcessor<>(withholdActiveEvent, discardCurrentlyWithheldEvent, keyExtractor, timeThresholdMillis);
    }

    /**
     * Works like the minute-based factory but takes the threshold in milliseconds, and returns
     * null for null, zero or negative values.
     */
    public static <T extends EventPayload> TimeOverThresholdProcessor<T> makeAsynchronousTimeOverThresholdProcessorWithMillisecondThreshold(
            final AlertDtoProcessor<T> alertDtoProcessor,
            final Long timeThresholdMillis,
            final ApplicationNameExtractionService applicationNameExtractionService
    ) {
        ValidationUtils.checkNull(alertDtoProcessor);
        ValidationUtils.checkNull(applicationNameExtractionService);

        if (timeThresholdMillis == null || timeThresholdMillis <= 0) {
            return null;
        }

        // we don't really care about the value - we just need
        // the first alert to have the same uuid as all following ones
        final UUID uuid = UUID.randomUUID();

        final Function<AlertingEvent<T>, AlertDto<T>> withholdActiveEvent = event -> {
            final AlertingEvent<T> updatedEvent = injectApplicationNameAndRemoveDataRecord(event, applicationNameExtractionService);
            return alertDtoProcessor.createAlert(uuid, updatedEvent);
        };
        final BiPredicate<AlertDto<T>, AlertingEvent<T>> discardCurrentlyWithheldEvent = (originAlert, event) -> {
            final AlertDto<?> alertDto = alertDtoProcessor.updateAlert(originAlert, event);
            final AlertInternalState state = (alertDto != null) ? alertDto.getState() : originAlert.getState();
            switch (state) {
                case ACTIVE:
                case REOPENED:
                    return false;
                default:
                    return true;
            }
        };
        final Extractor<AlertingEvent<T>, AlertKey> keyExtractor = alertDtoProcessor.getEventKeyExtractor();

        return new AsynchronousTimeOverThresholdProcessor<>(withholdActiveEvent, discardCurrentlyWithheldEvent, keyExtractor, timeThresholdMillis);
    }

    // Each flow payload returns its own type, so the rebuilt payload is still a T.
    @SuppressWarnings("unchecked")
    private static <T extends EventPayload> AlertingEvent<T> injectApplicationNameAndRemoveDataRecord(
            final AlertingEvent<T> event,
            final ApplicationNameExtractionService applicationNameExtractionService
    ) {
        ValidationUtils.checkNull(event);
        ValidationUtils.checkNull(applicationNameExtractionService);

        final EventPayload payload = event.getPayload();
        // Only flow payloads are rebuilt, keeping the type, identifier id and severity; any other
        // event is returned as the same object.
        if (payload instanceof FlowEventPayload) {
            return new AlertingEventImpl<>(
                    event.getType(),
                    event.getIdentifierId(),
                    event.getSeverity(),
                    (T) ((FlowEventPayload) payload).withApplicationNameAndWithoutDataRecord(applicationNameExtractionService)
            );
        } else {
            return event;
        }
    }
}

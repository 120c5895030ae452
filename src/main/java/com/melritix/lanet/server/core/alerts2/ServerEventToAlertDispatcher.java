/*
 * Routes alerting events to one alert consumer. An EventFunnel is built with handleEvent as its
 * callback, and handleEvent splits events into two paths. Events that already wrap an AlertDto go
 * straight to the consumer. All other events are counted and handed to an
 * EventToAlertDtosStorageProcessor, whose stored-alerts callback feeds the same consumer.
 * Registering, deregistering and clearing event generators are all passed to the funnel, and
 * shutdown does nothing beyond clear.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.node.services.manager.DummyApplicationNameExtractionService;
import com.melritix.lanet.server.core.alerts2.identifiers.EventGenerator;

import java.util.List;
import java.util.function.Consumer;

public class ServerEventToAlertDispatcher implements EventToAlertDispatcher {

    private final EventFunnel eventFunnel;
    private final Consumer<AlertDto<?>> alertDtoConsumer;
    private final AlertingEventCountingLogger eventCountingLogger;
    private final EventToAlertDtosStorageProcessor eventToAlertProcessor;

    public ServerEventToAlertDispatcher(AlertingStorageManager alertingStorageManager,
                                        Consumer<AlertDto<?>> alertDtoConsumer,
                                        AlertStatisticsObserver alertStatisticsObserver) {
        ValidationUtils.checkNull(alertingStorageManager);
        ValidationUtils.checkNull(alertDtoConsumer);
        this.alertDtoConsumer = alertDtoConsumer;
        eventCountingLogger = alertStatisticsObserver.getEventCountingLogger();
        eventFunnel = new EventFunnel(this::handleEvent);
        // The processor gets an identity mapping and alertsStoredCallback. Whatever it reports as
        // stored therefore reaches alertDtoConsumer, just as wrapped alerts do.
        eventToAlertProcessor = new EventToAlertDtosStorageProcessor(
                alertingStorageManager, alert -> alert, this::alertsStoredCallback,
                new DummyApplicationNameExtractionService());
    }

    private void alertsStoredCallback(List<AlertDto<?>> storedAlerts) {
        ValidationUtils.checkNull(storedAlerts);

        storedAlerts.forEach(alertDtoConsumer::accept);
    }

    private void handleEvent(AlertingEvent<?> event) {
        ValidationUtils.checkNull(event);

        // Wrapped alerts skip counting and storage, and their payload is sent on unchanged. The
        // wrapper throws UnsupportedOperationException from every getter except getPayload, so it
        // is kept away from code that may read those.
        if (event instanceof WrappedAlertDtoAlertingEvent) {
            AlertDto<?> alert = ((WrappedAlertDtoAlertingEvent) event).getPayload();

            alertDtoConsumer.accept(alert);
        } else {
            eventCountingLogger.countEvent(event);
            eventToAlertProcessor.process(event);
        }
    }

    @Override
    public void registerEventGenerator(AlertIdentifierConfig config, EventGenerator<?, ?> eventGenerator) {
        ValidationUtils.checkNull(config);
        ValidationUtils.checkNull(eventGenerator);
        eventFunnel.registerEventGenerator(config, eventGenerator);
    }

    @Override
    public EventGenerator<?, ?> deregisterEventGenerator(AlertIdentifierConfig config) {
        ValidationUtils.checkNull(config);
        return eventFunnel.deregisterEventGenerator(config);
    }

    @Override
    public void clear() {
        eventFunnel.clear();
    }

    @Override
    public void shutdown() {
        // Shutdown only clears the funnel; the dispatcher holds no other resource of its own.
        this.clear();
    }
}

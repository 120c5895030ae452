/*
 * Turns events from registered generators into stored alerts and passes the stored alerts to
 * consumers. Generators feed an EventFunnel, which calls handleEvent for each event. Each event is
 * counted, passed through the maintenance-mode filter and handed to the storage processor. The
 * processor reports what it stored through alertsStoredCallback, which delivers every alert to
 * every consumer. The consumer list is a plain ArrayList used without locking.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.node.services.manager.ApplicationNameExtractionService;
import com.melritix.lanet.server.core.alerts2.identifiers.EventGenerator;
import com.melritix.lanet.server.core.alerts2.processors.AlertDtoPostProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class NodeEventsToAlertConsumerImpl implements NodeEventsToAlertConsumers {

    private final EventFunnel eventFunnel = new EventFunnel(this::handleEvent);
    private final EventToAlertDtosStorageProcessor nodeEventToAlertProcessor;
    private final AlertingEventCountingLogger eventCountingLogger;
    /**
     * Delivery follows insertion order. Adding a consumer twice delivers twice, and remove takes
     * out only the first matching occurrence.
     */
    private final List<Consumer<AlertDto<?>>> alertDtoConsumers = new ArrayList<>();
    private final AlertingMaintenanceModeManager maintenanceModeManager;

    public NodeEventsToAlertConsumerImpl(AlertingStorageManager storageManager,
                                         AlertDtoPostProcessor alertDtoPostProcessor,
                                         ApplicationNameExtractionService applicationNameExtractionService,
                                         AlertingMaintenanceModeManager maintenanceModeManager,
                                         AlertStatisticsObserver alertStatisticsObserver) {
        ValidationUtils.checkNull(storageManager);
        ValidationUtils.checkNull(alertDtoPostProcessor);
        ValidationUtils.checkNull(maintenanceModeManager);
        ValidationUtils.checkNull(alertStatisticsObserver);
        this.eventCountingLogger = alertStatisticsObserver.getEventCountingLogger();
        // The storage processor calls alertsStoredCallback with the alerts it has stored.
        nodeEventToAlertProcessor = new EventToAlertDtosStorageProcessor(
                                                       storageManager,
                                                       alertDtoPostProcessor,
                                                       this::alertsStoredCallback,
                                                       applicationNameExtractionService);
        this.maintenanceModeManager = maintenanceModeManager;
    }

    /**
     * Alerts are the outer loop. With alerts A and B and consumers C1 and C2, delivery runs A→C1,
     * A→C2, B→C1, B→C2.
     */
    private void alertsStoredCallback(List<AlertDto<?>> storedAlerts) {
        ValidationUtils.checkNull(storedAlerts);
        for (AlertDto<?> storedAlert : storedAlerts) {
            for (Consumer<AlertDto<?>> alertDtoConsumer : alertDtoConsumers) {
                alertDtoConsumer.accept(storedAlert);
            }
        }
    }

    private void handleEvent(AlertingEvent<?> event) {
        ValidationUtils.checkNull(event);
        // Counting happens before the filter, so events suppressed in maintenance mode are still
        // counted.
        eventCountingLogger.countEvent(event);
        if (maintenanceModeManager.getEventFilter().accept(event)) {
            nodeEventToAlertProcessor.process(event);
        }
    }

    @Override
    public void registerEventGenerator(AlertIdentifierConfig config, EventGenerator<?, ?> eventGenerator) {
        ValidationUtils.checkNull(config);
        ValidationUtils.checkNull(eventGenerator);
        eventFunnel.registerEventGenerator(config, eventGenerator);
    }

    @Override
    public void addAlertConsumer(Consumer<AlertDto<?>> consumer) {
        alertDtoConsumers.add(consumer);
    }

    @Override
    public void removeAlertConsumer(Consumer<AlertDto<?>> consumer) {
        alertDtoConsumers.remove(consumer);
    }

    @Override
    public void clearEventGenerators() {
        eventFunnel.clear();
    }

    @Override
    public void shutdown() {
        // Also empties the consumer list, so any later stored alerts reach no one.
        clearEventGenerators();
        alertDtoConsumers.clear();
        maintenanceModeManager.shutdown();
    }
}

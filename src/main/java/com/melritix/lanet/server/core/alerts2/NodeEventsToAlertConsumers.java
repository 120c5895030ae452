/*
 * Contract for accepting event generators and handing the alerts they produce to registered
 * consumers, implemented by NodeEventsToAlertConsumerImpl.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.lanet.server.core.alerts2.identifiers.EventGenerator;

import java.util.function.Consumer;

public interface NodeEventsToAlertConsumers {

    void registerEventGenerator(AlertIdentifierConfig config, EventGenerator<?, ?> eventGenerator);

    void addAlertConsumer(Consumer<AlertDto<?>> consumer);

    void removeAlertConsumer(Consumer<AlertDto<?>> consumer);

    void clearEventGenerators();

    void shutdown();
}

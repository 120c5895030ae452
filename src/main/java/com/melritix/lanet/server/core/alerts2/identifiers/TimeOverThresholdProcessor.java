/*
 * Contract for per-event threshold processing, where withConsumer returns a processor that
 * delivers released events to the given consumer.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.lanet.server.core.alerts2.AlertingEvent;

import java.util.function.Consumer;

public interface TimeOverThresholdProcessor<T extends EventPayload> {

	void processEvent(AlertingEvent<T> event);

	TimeOverThresholdProcessor<T> withConsumer(Consumer<AlertingEvent<T>> thresholdExceededConsumer);

}

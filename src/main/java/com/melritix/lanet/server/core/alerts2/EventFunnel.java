package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.identifiers.EventGenerator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Listener which gets notified when one or more identifiers have generated an alert and passes each
 * alerting event on to the consumer given at construction.<br>
 * <br>
 * <b>This is a thread-safe class which can have its methods called simultaneously by multiple identifier threads.</b>
 */
@ThreadSafe
public class EventFunnel {
    private final Object lock;
    @GuardedBy("lock")
    private final Map<AlertIdentifierConfig, EventGenerator<?, ?>> configEventGeneratorMap;
    private final AlertingEventListener eventListener;
    private final Consumer<AlertingEvent<?>> consumer;

    EventFunnel(final Consumer<AlertingEvent<?>> consumer) {
        this.lock = new Object();
        // A plain HashMap is enough because every access happens inside synchronized(lock).
        this.configEventGeneratorMap = new HashMap<>();
        // One listener instance is registered with every generator, and all generators forward to
        // the same consumer.
        this.eventListener = new AlertingEventListener();

        ValidationUtils.checkNull(consumer);
        this.consumer = consumer;
    }

    /**
     * Updates the mapping between {@code config} and its {@link EventGenerator} to match
     * {@code eventGenerator}. Any mapping existing between {@code config} and another EventGenerator will
     * be lost. Listener logic is added so {@code eventGenerator} can forward alert event notifications
     * to the consumer.
     *
     * @param config the Alert Identifier config that generated the EventGenerator
     * @param eventGenerator the EventGenerator generated from {@code config}
     */
    public void registerEventGenerator(final AlertIdentifierConfig config, final EventGenerator<?, ?> eventGenerator) {
        ValidationUtils.checkNull(config);
        ValidationUtils.checkNull(eventGenerator);
        synchronized (lock) {
            // put returns the generator previously mapped to this config. It is detached so it
            // stops forwarding; re-registering the same generator ends registered.
            final EventGenerator<?, ?> existingGenerator = configEventGeneratorMap.put(config, eventGenerator);
            if (existingGenerator != null) {
                existingGenerator.deregister(eventListener);
            }
            eventGenerator.register(eventListener);
        }
    }

    public EventGenerator<?, ?> deregisterEventGenerator(final AlertIdentifierConfig config) {
        ValidationUtils.checkNull(config);
        EventGenerator<?, ?> eventGenerator;
        synchronized (lock) {
            eventGenerator = configEventGeneratorMap.remove(config);
            if (eventGenerator != null) {
                eventGenerator.deregister(eventListener);
            }
        }
        return eventGenerator;
    }

    public void clear() {
        synchronized (lock) {
            // Copied because deregisterEventGenerator removes from the map during the loop. It
            // re-enters lock, which is reentrant.
            final Set<AlertIdentifierConfig> identifierConfigs = new HashSet<>(configEventGeneratorMap.keySet());
            identifierConfigs.forEach(this::deregisterEventGenerator);
            configEventGeneratorMap.clear();
        }
    }

    private class AlertingEventListener implements EventGenerator.AlertingEventListener {
        @Override
        public void handleIdentifiedAlert(final AlertingEvent alert) {
            // Runs on the generator's own thread, outside lock, so the consumer must handle
            // concurrent calls.
            consumer.accept(alert);
        }
    }
}

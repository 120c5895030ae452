/*
 * Forwards each poll result to the best-ranked enabled interface-utilization generator that
 * matches it, and passes the events it produces either to a time-over-threshold processor or
 * straight to the registered listeners. Generators are kept, each paired with its optional time
 * processor, in an immutable list held by an AtomicReference. The list is rebuilt and re-sorted by
 * rank on every add, and process reads one snapshot of it. The constructor fixes the adapter's id
 * and type from the two supported identifier types. Shutdown swaps in an empty list, shuts down
 * each wrapped generator and then drops all listeners.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.concurrent.AtomicUtils;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.core.alerts2.processors.AbstractSingleThresholdAlertProcessor;
import com.melritix.lanet.server.core.alerts2.processors.InterfaceUtilizationAlertProcessor;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;
import com.melritix.lanet.server.poller.models.PollerResults;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

@SuppressWarnings({"rawtypes", "unchecked"})
public class InterfaceUtilizationEventGeneratorRankAdapter implements
        EventGenerator<PollerResults, InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload> {
    // Fixed id for this adapter, picked in the constructor from the identifier type, so every
    // adapter of the same type reports the same id.
    private final UUID RANK_ADAPTER_ID;
    private final AlertIdentifierType IDENTIFIER_TYPE;

    // Listeners register to receive new alerting events
    private final Set<AlertingEventListener<InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload>> listeners =
            new CopyOnWriteArraySet<>();

    // The list is never changed in place; each add swaps in a whole new sorted list, so a thread
    // in process always walks a complete, consistent list without locking.
    private final AtomicReference<ImmutableList<TimeProcessorEventGeneratorPair>> wrappedGeneratorsRef;

    public InterfaceUtilizationEventGeneratorRankAdapter(AlertIdentifierType alertIdentifierType) {
        ValidationUtils.checkNull(alertIdentifierType);

        // Only the two utilization types are accepted and any other type throws
        // IllegalArgumentException, so both final fields are always assigned together.
        if (alertIdentifierType.equals(AlertIdentifierType.INTERFACE_UTILIZATION)) {
            RANK_ADAPTER_ID = UUID.fromString("9e574c8b-e01f-4f6f-a77b-1747b7d5fb85");
            IDENTIFIER_TYPE = AlertIdentifierType.INTERFACE_UTILIZATION;
        } else if (alertIdentifierType.equals(AlertIdentifierType.INTERFACE_LOW_UTILIZATION)) {
            RANK_ADAPTER_ID = UUID.fromString("1fcd9913-9ebb-4f61-9b19-2dd830c8337c");
            IDENTIFIER_TYPE = AlertIdentifierType.INTERFACE_LOW_UTILIZATION;
        } else {
            throw new IllegalArgumentException("Only " + AlertIdentifierType.INTERFACE_UTILIZATION + " or "
                + AlertIdentifierType.INTERFACE_LOW_UTILIZATION + " is supported");
        }

        // Starts empty, so process returns at once until a generator is added.
        wrappedGeneratorsRef = new AtomicReference<ImmutableList<TimeProcessorEventGeneratorPair>>(CollectionUtils.emptyImmutableList());
    }

    // A disabled generator is dropped without error and never takes part in ranking.
    public void addEventGenerator(MultipleWanInterfaceUtilizationEventGenerator eventGenerator) {
        ValidationUtils.checkNull(eventGenerator);
        if (!eventGenerator.isEnabled()) {
            return;
        }

        AtomicUtils.applyChanges(wrappedGeneratorsRef, wrappedEventGenerators -> {
            // Only the first threshold's time-over minutes are read, so getThresholds must not be
            // empty. The raw LabeledAlertThreshold cast is one reason for the class-level warning
            // suppression.
            Integer timeThreshold = ((LabeledAlertThreshold) eventGenerator.getThresholds().get(0)).getTimeOverMinutes();
            TimeOverThresholdProcessor<InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload> timeOverProcessor;
            // The alert processor is built from the wrapped generator's own identifier type, not
            // from this adapter's.
            AlertIdentifierType identifierType = eventGenerator.alertIdentifierType;
            AbstractSingleThresholdAlertProcessor<InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload> alertProcessor =
                    new InterfaceUtilizationAlertProcessor(identifierType,
                            InterfaceUtilizationAlertProcessor.getEventKeyExtractor(identifierType),
                            InterfaceUtilizationAlertProcessor.getEventThresholdExtractor(identifierType));
            // A null, zero or negative time leaves the pair without a time processor, so its
            // events go straight to listeners. For example, 5 minutes builds a processor whose
            // output feeds notifyListeners, while 0 stores null.
            if (timeThreshold != null && timeThreshold > 0) {
                timeOverProcessor = TimeBasedThresholdEventProcessor.makeTimeBasedThresholdEventProcessor(
                        alertProcessor, ((LabeledAlertThreshold) eventGenerator.getThresholds().get(0)).getTimeOverMinutes());
                // The factory may return null; the pair then holds null and process routes events
                // directly.
                if (timeOverProcessor != null) {
                    timeOverProcessor = timeOverProcessor.withConsumer(this::notifyListeners);
                }
            } else {
                timeOverProcessor = null;
            }

            ImmutableList<TimeProcessorEventGeneratorPair> unsortedWrappedEventGenerators =
                    CollectionUtils.immutableAdd(wrappedEventGenerators,
                            new TimeProcessorEventGeneratorPair(eventGenerator, timeOverProcessor));

            // Rank the generators
            return CollectionUtils.toImmutableList(
                    unsortedWrappedEventGenerators.stream()
                            .sorted(Comparator.comparing(pair -> {
                                // Lower ranks sort first. The default rank is mapped to
                                // Integer.MAX_VALUE so that it always sorts last. For example,
                                // ranks 3, default and 1 become 1, 3, default. The stream sort is
                                // stable, so equal ranks keep the order in which they were added.
                                if (pair.getEventGenerator().getRank() == AlertIdentifierConfig.DEFAULT_INSTANCE_RANK) {
                                    // show the default at the end of the list
                                    return Integer.MAX_VALUE;
                                } else {
                                    return pair.getEventGenerator().getRank();
                                }
                            }))
                            .collect(Collectors.toList()));
        });
    }

    @Override
    public boolean acceptsSourceType(AlertSourceType type) {
        return AlertSourceType.POLL_DATA_OBJECT.equals(type);
    }

    @Override
    public void process(PollerResults data) {
        // Reading the reference once gives this pass a fixed snapshot; a concurrent add or
        // shutdown only affects later calls.
        final List<TimeProcessorEventGeneratorPair> wrappedGenerators = wrappedGeneratorsRef.get();

        if (wrappedGenerators == null || wrappedGenerators.isEmpty()) {
            return;
        }

        // The first generator in rank order whose hasMatch is true claims the data, even if it
        // yields no events or a null list, and lower-ranked generators never see it.
        for (TimeProcessorEventGeneratorPair eventGeneratorPair : wrappedGenerators) {
            MultipleWanInterfaceUtilizationEventGenerator eventGenerator = eventGeneratorPair.getEventGenerator();
            TimeOverThresholdProcessor<InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload> timeOverThresholdProcessor = eventGeneratorPair.getTimeProcessor();

            if (eventGenerator.hasMatch(data)) {
                List<AlertingEvent<InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload>> events = eventGenerator.process(data);
                if (events != null) {
                    for (AlertingEvent<InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload> event : events) {
                        // With a time processor, the event goes through it and reaches listeners
                        // only via the consumer set in addEventGenerator.
                        if (timeOverThresholdProcessor != null) {
                            timeOverThresholdProcessor.processEvent(event);
                        } else {
                            this.notifyListeners(event);
                        }
                    }
                }

                // Only the event generator with highest rank is to be
                // processed
                return;
            }
        }
    }

    @Override
    public void register(AlertingEventListener<InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload> listener) {
        ValidationUtils.checkNull(listener);

        this.listeners.add(listener);
    }

    @Override
    public void deregister(AlertingEventListener<InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload> listener) {
        ValidationUtils.checkNull(listener);

        this.listeners.remove(listener);
    }

    @Override
    public AlertIdentifierType getIdentifierType() {
        return this.IDENTIFIER_TYPE;
    }

    @Override
    public UUID getIdentifierId() {
        return this.RANK_ADAPTER_ID;
    }

    @Override
    public void shutdown() {
        // Clear out the generators and shutdown the internals
        ImmutableList<TimeProcessorEventGeneratorPair> wrappedGenerators = this.wrappedGeneratorsRef
                .getAndSet(CollectionUtils.emptyImmutableList());
        for (TimeProcessorEventGeneratorPair eventGeneratorPair : wrappedGenerators) {
            eventGeneratorPair.getEventGenerator().shutdown();
        }

        // Clear out the listeners
        this.listeners.clear();
    }

    // Shared by the direct route in process and by the time processor consumer. A listener that
    // throws stops delivery to the listeners after it.
    private void notifyListeners(
            AlertingEvent<InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload> event) {
        ValidationUtils.checkNull(event);

        for (AlertingEventListener<InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload> listener : this.listeners) {
            listener.handleIdentifiedAlert(event);
        }
    }

    /**
     * Convenience object to tie a time processor with its associated
     * event generator.
     */
    private static final class TimeProcessorEventGeneratorPair {
        private final MultipleWanInterfaceUtilizationEventGenerator eventGenerator;
        private final TimeOverThresholdProcessor<InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload> timeProcessor;

        /**
         * A null time processor is allowed and means events from this generator are delivered
         * directly.
         */
        public TimeProcessorEventGeneratorPair(MultipleWanInterfaceUtilizationEventGenerator eventGenerator,
                                               TimeOverThresholdProcessor<InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload> timeProcessor) {
            ValidationUtils.checkNull(eventGenerator);
            // timeProcessor could be null

            this.eventGenerator = eventGenerator;
            this.timeProcessor = timeProcessor;
        }

        /**
         * Never returns null.
         */
        public MultipleWanInterfaceUtilizationEventGenerator getEventGenerator() {
            return this.eventGenerator;
        }

        /**
         * May return null.
         */
        public TimeOverThresholdProcessor<InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload> getTimeProcessor() {
            return this.timeProcessor;
        }
    }
}

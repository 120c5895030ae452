package com.melritix.lanet.server.core.alerts2.identifiers.rankadapters;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.concurrent.AtomicUtils;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.EventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.EventPayload;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.RankedEventGenerator;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;

import java.time.Instant;
import java.util.Comparator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.jcip.annotations.Immutable;

/**
 * Pipeline: source data S is turned into D records by the subclass extractor, each record goes to
 * the first matching generator in rank order, and generated events fan out to every registered
 * listener.
 */
public abstract class GenericRankAdapter<S, D, P extends EventPayload> implements EventGenerator<S, P> {

    private final Extractor<D, DeviceSerialAndInterfaceName> deviceSerialAndInterfaceNameExtractor;
    private final Consumer<S> sourceDataExtractorWithForwarder;
    private final AlertIdentifierType alertIdentifierType;
    private final AlertSourceType alertSourceType;
    private final UUID rankAdapterId;

    /**
     * A copy-on-write set lets listeners register or deregister while a notification loop is
     * running. Registering the same listener twice keeps only one entry.
     */
    private final Set<AlertingEventListener<P>> listeners = new CopyOnWriteArraySet<>();
    /**
     * The list is never mutated in place; it is replaced as a whole, so readers iterate a stable
     * snapshot without locking.
     */
    private final AtomicReference<ImmutableList<RankedEventGenerator<D, P>>> rankedEventGeneratorRef =
            new AtomicReference<>(CollectionUtils.emptyImmutableList());

    /**
     * Create a simple GenericRankAdapter
     *
     * @param alertIdentifierType the identifier type
     * @param alertSourceType     the identifier accepted sourceType
     * @param rankAdapterId       the identifierId
     * @param dataRecordDeviceSerialAndInterfaceNameExtractor extractor that tells us the device interface and
     *                                                        deviceSerial of a DataRecord
     */
    public GenericRankAdapter(AlertIdentifierType alertIdentifierType,
                              AlertSourceType alertSourceType,
                              UUID rankAdapterId,
                              Extractor<D, DeviceSerialAndInterfaceName> dataRecordDeviceSerialAndInterfaceNameExtractor) {

        ValidationUtils.checkAllNull(new Object[]{alertIdentifierType, alertSourceType, rankAdapterId,
                dataRecordDeviceSerialAndInterfaceNameExtractor});

        this.alertIdentifierType = alertIdentifierType;
        this.alertSourceType = alertSourceType;
        this.rankAdapterId = rankAdapterId;
        this.deviceSerialAndInterfaceNameExtractor = dataRecordDeviceSerialAndInterfaceNameExtractor;
        // This runs inside the constructor, before subclass fields are assigned. Implementations
        // must read their own fields only inside the returned consumer, never while building it.
        this.sourceDataExtractorWithForwarder = createSourceDataExtractorWithForwarder(this::rankProcessor);
    }

    @Override
    public boolean acceptsSourceType(AlertSourceType type) {
        ValidationUtils.checkNull(type);
        return type.equals(alertSourceType);
    }

    @Override
    public void process(S sourceData) {
        ValidationUtils.checkNull(sourceData);
        sourceDataExtractorWithForwarder.accept(sourceData);
    }

    @Override
    public void register(AlertingEventListener<P> listener) {
        ValidationUtils.checkNull(listener);
        listeners.add(listener);
    }

    @Override
    public void deregister(AlertingEventListener<P> listener) {
        ValidationUtils.checkNull(listener);
        listeners.remove(listener);
    }

    @Override
    public AlertIdentifierType getIdentifierType() {
        return alertIdentifierType;
    }

    @Override
    public UUID getIdentifierId() {
        return rankAdapterId;
    }

    @Override
    public void shutdown() {
        // The list is emptied before the generators are shut down, so data arriving during
        // shutdown finds no generator to reach.
        ImmutableList<RankedEventGenerator<D, P>> rankedEventGenerators = rankedEventGeneratorRef.getAndSet(CollectionUtils.emptyImmutableList());

        for (RankedEventGenerator<D, P> rankedEventGenerator : rankedEventGenerators) {
            rankedEventGenerator.shutdown();
        }

        listeners.clear();
    }

    /**
     * Create the sourceDataExtractor. This Extractor maps the S data into the D data, and pass it to the forwarder.
     * If the given record is invalid (missing or malformed data, etc), then the extractor must filter it out.
     *
     * @param forwarder the method to send the D data to the next step in the pipeline
     * @return the new sourceDataExtractor
     */
    protected abstract Consumer<S> createSourceDataExtractorWithForwarder(Consumer<D> forwarder);

    /**
     * Add a RankedEventGenerator to this RankAdapter.
     * <p>
     * Ignore RankedEventGenerators that are not "enabled"
     *
     * @param rankedEventGenerator the new RankedEventGenerator
     * @throws IllegalArgumentException if the ranked event generator is not of the same IdentifierType
     */
    public void addRankedEventGenerator(RankedEventGenerator<D, P> rankedEventGenerator) {
        ValidationUtils.checkNull(rankedEventGenerator);

        if (rankedEventGenerator.getIdentifierType() != alertIdentifierType) {
            throw new IllegalArgumentException("RankAdapters must only take RankedEventGenerators of the same type");
        }

        // Disabled generators are silently dropped rather than rejected, so they never receive
        // data.
        if (!rankedEventGenerator.isEnabled()) {
            return;
        }

        // The new list is built from the current one and swapped into the reference, so concurrent
        // readers never see a half-built list.
        AtomicUtils.applyChanges(rankedEventGeneratorRef,
                                 rankedEventGenerators -> {
                                     ImmutableListBuilder<RankedEventGenerator<D, P>> immutableListBuilder = new ImmutableListBuilder<>();

                                     immutableListBuilder.addAll(rankedEventGenerators);
                                     // The stored instance is the one returned by
                                     // withEventConsumer, wired to notifyListeners. The caller's
                                     // own instance is not what gets kept.
                                     immutableListBuilder.add(rankedEventGenerator.withEventConsumer(this::notifyListeners));
                                     // The default-instance rank is sorted as Integer.MAX_VALUE so
                                     // it always comes last. For example, ranks 3, DEFAULT, 1
                                     // become 1, 3, DEFAULT.
                                     immutableListBuilder.sort(Comparator.comparing(container -> container.getRank()
                                                                                                         == AlertIdentifierConfig.DEFAULT_INSTANCE_RANK ? Integer.MAX_VALUE : container.getRank()));

                                     return immutableListBuilder.freeze();
                                 });
    }

    /**
     * Process the given data through the list of alertEvents. As soon as the data matches an alertEvent, send the
     * data to it and return.
     * If the data does not match any of the alertEvents, just abandon it.
     */
    private void rankProcessor(D data) {
        ValidationUtils.checkNull(data);

        DeviceSerialAndInterfaceName deviceSerialAndInterfaceName = deviceSerialAndInterfaceNameExtractor.extract(data);

        // This iterates the snapshot taken here, so generators added or removed mid-loop do not
        // affect this record.
        for (RankedEventGenerator<D, P> rankedEventGenerator : rankedEventGeneratorRef.get()) {
            boolean matched = rankedEventGenerator.match(deviceSerialAndInterfaceName);
            // This is evaluated for every generator visited, even those that did not match, with a
            // fresh Instant.now() each time.
            boolean fitsInBusinessHoursTimeWindow =
                    rankedEventGenerator.fitsInBusinessHoursTimeWindow(deviceSerialAndInterfaceName.getDeviceSerial(), Instant.now());

            // A generator that matches but is outside business hours does not stop the search, so
            // a lower-ranked generator may still take the record.
            if (matched && fitsInBusinessHoursTimeWindow) {
                AlertingEvent<P> generatedEvent = rankedEventGenerator.processDataToEvent(data);

                if (generatedEvent != null) {
                    rankedEventGenerator.forwardGeneratedEvent(generatedEvent);
                }

                // The search stops at the first match even when no event was produced, so
                // lower-ranked generators never see this record.
                return;
            }
        }
    }

    private void notifyListeners(AlertingEvent<P> alertingEvent) {
        ValidationUtils.checkNull(alertingEvent);

        for (AlertingEventListener<P> listener : listeners) {
            listener.handleIdentifiedAlert(alertingEvent);
        }
    }

    /**
     * Either field may be null; extractors return a both-null pair when the record has no usable
     * device or interface.
     */
    @Immutable
    public static final class DeviceSerialAndInterfaceName {

        private final DeviceSerial deviceSerial;
        private final String interfaceName;

        public DeviceSerialAndInterfaceName(DeviceSerial deviceSerial, String interfaceName) {
            this.deviceSerial = deviceSerial;
            this.interfaceName = interfaceName;
        }

        public DeviceSerial getDeviceSerial() {
            return deviceSerial;
        }

        public String getInterfaceName() {
            return interfaceName;
        }
    }
}

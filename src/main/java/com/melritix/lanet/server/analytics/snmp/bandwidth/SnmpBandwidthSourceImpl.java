package com.melritix.lanet.server.analytics.snmp.bandwidth;

import com.melritix.commons.collection.AbstractResourceIterator;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ConcurrentHashSet;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.IteratorUtils;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.analytics.snmp.BandwidthRecord;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.snmp.store.BandwidthStoreSchemaManager;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;
import com.melritix.lanet.server.poller.processor.PollerBandwidthEvent;
import com.melritix.lanet.server.poller.processor.PollerBandwidthListener;
import com.melritix.lanet.server.poller.processor.PollerBandwidthMonitor;
import com.melritix.lanet.server.poller.processor.PollerBandwidthRecord;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each subscribe() call starts one processor thread. That thread first replays stored records from
 * the requested start time, then streams live poller events to the subscriber's listener.
 */
@ThreadSafe
public class SnmpBandwidthSourceImpl implements SnmpBandwidthSource {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Maximum size of record batches that will be sent to the snmp listeners.
     */
    private static final int BATCH_SIZE = 1000;

    private final FlowStore bandwidthStore;

    private final PollerBandwidthMonitor pollerBandwidthMonitor;

    private final HistoricalDeviceInfoService historicalDeviceInfoService;

    private final UserDefinedEntityProperties userDefinedEntityProperties;

    /**
     * Only used to name processor threads. Ids start at 1 and are never reused.
     */
    private final AtomicInteger nextProcessorId = new AtomicInteger(1);

    /**
     * Holds every processor that has not been cancelled, so close() can stop them. Each processor
     * removes itself when cancelled.
     */
    private final Set<SubscriptionProcessor> activeProcessors = new ConcurrentHashSet<>();

    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

    public SnmpBandwidthSourceImpl(
        final FlowStore bandwidthStore,
        final PollerBandwidthMonitor pollerBandwidthMonitor,
        final HistoricalDeviceInfoService historicalDeviceInfoService,
        final UserDefinedEntityProperties userDefinedEntityProperties) {
        ValidationUtils.checkNull(bandwidthStore);
        ValidationUtils.checkNull(pollerBandwidthMonitor);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        this.bandwidthStore = bandwidthStore;
        this.pollerBandwidthMonitor = pollerBandwidthMonitor;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
    }

    @Override
    public SnmpBandwidthSubscription subscribe(final SnmpBandwidthSubscriptionRequest subscriptionRequest) {
        ValidationUtils.checkNull(subscriptionRequest);
        // Fails once close() has begun. The processor is built, registered in the active set and
        // its thread started between acquire and release.
        if (!this.shutdown.acquire()) {
            throw new IllegalStateException("snmp bandwidth source is closed");
        }
        try {
            return new SubscriptionProcessor(
                subscriptionRequest.getSnmpBandwidthListener(),
                subscriptionRequest.getDeviceSerials(),
                subscriptionRequest.getInterfaceEntityTags(),
                subscriptionRequest.getHistoricalStartTimeMillis());
        } finally {
            this.shutdown.release();
        }
    }

    public void close() {
        if (this.shutdown.shutdown()) {
            this.shutdown.waitForShutdown();
            // Cancel all the subscription processors first, and only then wait for them to
            // terminate, so that they shut down concurrently rather than one after the other.
            // Cancelling removes a processor from the active set, hence the copy.
            final List<SubscriptionProcessor> processors = new ArrayList<>(this.activeProcessors);
            for (final SubscriptionProcessor processor : processors) {
                processor.cancel();
            }
            for (final SubscriptionProcessor processor : processors) {
                processor.awaitTermination();
            }
            this.activeProcessors.clear();
        }
    }

    /**
     * This method returns an iterator over stored bandwidth records filtered by the specified
     * device serial numbers.
     */
    private ResourceIterator<BandwidthRecord> queryHistoricalRecords(
        final List<DeviceSerial> deviceSerials,
        final long startTimeMillis,
        final long endTimeMillis) {
        ValidationUtils.checkNull(deviceSerials);
        // One store query per device serial, each limited to the given time range. An empty serial
        // list yields no per-device iterators.
        final List<ResourceIterator<DataRecord>> dataRecordIterators = deviceSerials.stream().map(deviceSerial -> this.bandwidthStore
            .queryFlowRecords(new FlowStoreQueryParams()
                .setQueryPath(BandwidthStoreSchemaManager.resolveQueryPathForDevices(new DeviceSerial[]{deviceSerial}))
                .setTimeRange(startTimeMillis, endTimeMillis))).collect(Collectors.toList());
        final ResourceIterator<DataRecord> mergedDataRecordIterator = IteratorUtils.mergeOrderedResource(
            dataRecordIterators,
            // The comparator only looks at time stamps: records with the same time stamp
            // are produced one after the other, in an unspecified order
            Comparator.comparing(DataRecord::getTimeMillis),
            true,
            true);
        // Records that cannot be converted come back as null and are skipped. A malformed stored
        // record is dropped without ending the replay.
        return new ConvertingResourceIterator<>(
            mergedDataRecordIterator,
            SnmpBandwidthSourceImpl::extractBandwidthRecordOrNull);
    }

    /**
     * This method takes a data record created from bandwidth data stored in a bandwidth store
     * and converts it into a bandwidth record (or null, if the data record cannot be interpreted
     * as a bandwidth record).
     */
    private static BandwidthRecord extractBandwidthRecordOrNull(final DataRecord dataRecord) {
        ValidationUtils.checkNull(dataRecord);
        // We intentionally catch any exception raised by the accessor utility methods; this could
        // occur if for example a data record does not contain a field that is required to extract
        // its bandwidth data.
        try {
            final long timeMillis = dataRecord.getTimeMillis();
            final String deviceSerial = dataRecord.getExporterId().toDeviceSerial().getSerialString();
            final int interfaceIndex = (int)dataRecord.readFieldValue(SnmpInfoElements.INTERFACE_INDEX).toSigned();
            final float inputBandwidthBitRate = dataRecord.readFieldValue(SnmpInfoElements.DERIVED_IF_IN_BIT_RATE);
            final float outputBandwidthBitRate = dataRecord.readFieldValue(SnmpInfoElements.DERIVED_IF_OUT_BIT_RATE);
            return new BandwidthRecord(
                timeMillis,
                deviceSerial,
                interfaceIndex,
                inputBandwidthBitRate,
                outputBandwidthBitRate);
        } catch (final Exception e) {
            // Null means skip: ConvertingResourceIterator drops it and reads the next record.
            return null;
        }
    }

    /**
     * One per subscription, running on its own thread. Poller events arrive on the monitor's
     * thread and are handed over through a queue. The subscriber's listener is only called from
     * this processor's thread.
     */
    private class SubscriptionProcessor implements Runnable, SnmpBandwidthSubscription, PollerBandwidthListener {

        private final SnmpBandwidthListener snmpBandwidthListener;

        private final SnmpBandwidthSubscriptionFilter subscriptionFilter;

        private final ImmutableList<DeviceSerial> originalDeviceSerials;

        private final Long historicalStartTimeMillis;

        /**
         * Entries are wrapped because a BlockingQueue rejects null. A holder containing null is
         * the stop signal posted by cancel().
         */
        private final BlockingQueue<ImmutableSingleton<PollerBandwidthEvent>> pollerBandwidthEventQueue = new LinkedBlockingDeque<>();

        /**
         * Released once run() has registered with the poller monitor, or when run() ends early.
         */
        private final CountDownLatch startedLatch = new CountDownLatch(1);

        private final AtomicBoolean cancelled = new AtomicBoolean();

        private final CountDownLatch doneLatch = new CountDownLatch(1);

        public SubscriptionProcessor(
            final SnmpBandwidthListener snmpBandwidthListener,
            final ImmutableList<DeviceSerial> deviceSerials,
            final ImmutableList<EntityTag> interfaceEntityTags,
            final Long historicalStartTimeMillis) {
            ValidationUtils.checkNull(snmpBandwidthListener);
            ValidationUtils.checkNull(deviceSerials);
            this.snmpBandwidthListener = snmpBandwidthListener;
            this.originalDeviceSerials = deviceSerials;
            this.subscriptionFilter = new SnmpBandwidthSubscriptionFilter(
                SnmpBandwidthSourceImpl.this.historicalDeviceInfoService,
                SnmpBandwidthSourceImpl.this.userDefinedEntityProperties,
                deviceSerials,
                interfaceEntityTags);
            this.historicalStartTimeMillis = historicalStartTimeMillis;
            final int processorId = SnmpBandwidthSourceImpl.this.nextProcessorId.getAndIncrement();
            // Added before the thread starts, so close() can cancel a processor whose thread has
            // not yet begun.
            SnmpBandwidthSourceImpl.this.activeProcessors.add(this);
            ThreadManagement.performInThread(this, "SnmpBandwidthSubscriptionProcessor-" + processorId);
            // Blocks until the new thread has registered with the poller monitor, unless run()
            // failed first. After subscribe() returns, events the monitor delivers from then on
            // are queued for this subscription.
            ThreadUtils.awaitUninterruptibly(this.startedLatch);
        }

        @Override
        public void run() {
            try {
                // The historical query stops at this time. Live events are queued only from the
                // registration below onward.
                final long now = System.currentTimeMillis();
                // WARNING: by adding this subscription to the poller bandwidth monitor before
                // we run the historical query, potential duplicates may be sent out to the snmp
                // listeners (duplicates will contain exactly the same snmp bandwidth information
                // the second time)
                SnmpBandwidthSourceImpl.this.pollerBandwidthMonitor.addPollerBandwidthListener(this);
                this.startedLatch.countDown();
                // Starts at Long.MIN_VALUE so the first record always passes. A record equal to
                // the last time stamp passes: after sending 1000, a record at 1000 is sent and one
                // at 900 is dropped.
                long lastRecordTimeMillis = Long.MIN_VALUE;
                // A null start time skips the replay and the drain below. Queued events are then
                // handled by the live loop, flagged as not historical.
                if (this.historicalStartTimeMillis != null) {
                    try (final ResourceIterator<BandwidthRecord> historicalIterator = SnmpBandwidthSourceImpl.this
                        .queryHistoricalRecords(this.originalDeviceSerials, this.historicalStartTimeMillis, now)) {
                        while (historicalIterator.hasNext()) {
                            // Cancellation is checked only between batches, so one batch already being
                            // built can still be dispatched after cancel().
                            if (this.cancelled.get()) return;
                            final ImmutableListBuilder<BandwidthRecord> records = new ImmutableListBuilder<>(BATCH_SIZE);
                            // The counter advances only on accepted records, so each batch holds up to
                            // BATCH_SIZE delivered records however many are rejected. Rejected records
                            // leave lastRecordTimeMillis unchanged.
                            for (int batchRecordIndex = 0; batchRecordIndex < BATCH_SIZE && historicalIterator.hasNext(); /**/) {
                                final BandwidthRecord record = historicalIterator.next();
                                final long recordTimeMillis = record.getTimestampMillis();
                                // WARNING: by design, we filter out any bandwidth record whose time stamp
                                // is not greater than or equal to the last time stamp; in practice, this
                                // means filtering out any record that is older than the one we just sent
                                // via the snmp listener interface
                                if (recordTimeMillis < lastRecordTimeMillis) {
                                    LOGGER.warn("ignoring out-of-order record ({} < {})", recordTimeMillis, lastRecordTimeMillis);
                                } else {
                                    if (!this.subscriptionFilter.accept(new DeviceSerial(record.getDeviceSerial()), record.getInterfaceIndex())) {
                                        continue;
                                    }
                                    records.add(record);
                                    lastRecordTimeMillis = recordTimeMillis;
                                    batchRecordIndex++;
                                }
                            }
                            // A batch is empty when every record read for it was rejected or out of
                            // order. No event is sent for it.
                            if (!records.isEmpty()) {
                                dispatch(new SnmpBandwidthEvent(records.freeze(), true));
                            }
                        }
                    }
                    // We have gone through the historical data iterator; if new poller bandwidth events
                    // are pending at this point, we now process them in the same way (prior to entering
                    // into live streaming mode).
                    ImmutableSingleton<PollerBandwidthEvent> eventHolder;
                    // poll() does not wait, so this drains only what is already queued.
                    while ((eventHolder = this.pollerBandwidthEventQueue.poll()) != null) {
                        PollerBandwidthEvent event = eventHolder.get();
                        // The null holder from cancel() ends the processor.
                        if (event == null) return;
                        final long timeMillis = event.getTimeMillis();
                        // WARNING: same as above, we filter out any pending poller bandwidth event
                        // whose time stamp is older than the last time stamp of all the records we
                        // have already sent to the snmp listeners
                        if (timeMillis < lastRecordTimeMillis) continue;
                        // A null result drops the event and leaves the last time stamp as it was.
                        event = this.subscriptionFilter.filter(event);
                        if (event != null) {
                            // WARNING: the events processed here are flagged as historical data,
                            // although some of them may be recent
                            processPollerBandwidthEvent(event, true);
                            lastRecordTimeMillis = timeMillis;
                        }
                    }
                }
                // We send an empty snmp bandwidth event, just to indicate that the optional historical
                // data has been completely sent out to the snmp listeners
                dispatch(new SnmpBandwidthEvent(CollectionUtils.emptyImmutableList(), false));
                while (true) {
                    // Blocks until an event or the stop signal arrives. Unlike the drain above,
                    // this never returns on an empty queue.
                    PollerBandwidthEvent event = ThreadUtils.takeUninterruptibly(this.pollerBandwidthEventQueue).get();
                    if (event == null) return;
                    final long timeMillis = event.getTimeMillis();
                    // WARNING: same as above, we filter out any recent poller bandwidth event whose
                    // time stamp is older than the last time stamp of all the records we have already
                    // sent out to the snmp listeners
                    if (timeMillis < lastRecordTimeMillis) continue;
                    event = this.subscriptionFilter.filter(event);
                    if (event != null) {
                        processPollerBandwidthEvent(event, false);
                        lastRecordTimeMillis = timeMillis;
                    }
                }
            } finally {
                // If this method has terminated early (for example due to a failure to access the
                // bandwidth store iterator), then unblock the waiter for subscription processor start
                this.startedLatch.countDown();
                // Indicate that this processor has terminated
                this.doneLatch.countDown();
                // Make sure this subscription processor is removed (from the active processors set)
                // and that the poller monitor does not keep on sending events to it
                cancel();
            }
        }

        /**
         * Splits one poller event into listener events of at most BATCH_SIZE records, all stamped
         * with the event's time and device. For example, 2500 records give batches of 1000, 1000
         * and 500. An event with no records dispatches nothing.
         */
        private void processPollerBandwidthEvent(final PollerBandwidthEvent event, final boolean isHistorical) {
            ValidationUtils.checkNull(event);
            final long timeMillis = event.getTimeMillis();
            final String deviceSerial = event.getDeviceSerial().getSerialString();
            final List<PollerBandwidthRecord> pollerRecords = event.getRecords();
            for (int batchSamplesIndex = 0; batchSamplesIndex < pollerRecords.size(); batchSamplesIndex += BATCH_SIZE) {
                final int batchEndIndex = Math.min(batchSamplesIndex + BATCH_SIZE, pollerRecords.size());
                // The builder is sized to exactly the number of records in the current batch
                final int batchSize = batchEndIndex - batchSamplesIndex;
                final ImmutableListBuilder<BandwidthRecord> bandwidthRecords = new ImmutableListBuilder<>(batchSize);
                // Process all samples in the current batch
                for (int batchRecordIndex = batchSamplesIndex; batchRecordIndex < batchEndIndex; batchRecordIndex++) {
                    final PollerBandwidthRecord pollerRecord = pollerRecords.get(batchRecordIndex);
                    bandwidthRecords.add(new BandwidthRecord(
                        timeMillis,
                        deviceSerial,
                        pollerRecord.getInterfaceIndex(),
                        pollerRecord.getInputBandwidthBitRate(),
                        pollerRecord.getOutputBandwidthBitRate()));
                }
                dispatch(new SnmpBandwidthEvent(bandwidthRecords.freeze(), isHistorical));
            }
        }

        /**
         * This method is intended to be called from an arbitrary thread (the poller bandwidth
         * monitoring thread), as part of PollerBandwidthListener interface implementation.
         */
        @Override
        public void pollerBandwidthEvent(final PollerBandwidthEvent event) {
            // Events arriving after cancellation are dropped. The queue is created without a
            // capacity, so the put does not wait in practice.
            if (!this.cancelled.get()) {
                ThreadUtils.putUninterruptibly(this.pollerBandwidthEventQueue, new ImmutableSingleton<>(event));
            }
        }

        /**
         * This method is the code that will take care of actually dispatching snmp events to the snmp listener.
         */
        private void dispatch(final SnmpBandwidthEvent event) {
            ValidationUtils.checkNull(event);
            // Listener failures are logged and swallowed so the processor thread keeps delivering
            // later events.
            try {
                this.snmpBandwidthListener.snmpBandwidthEvent(event);
            } catch (final Exception e) {
                LOGGER.error("exception in snmp bandwidth listener", e);
            }
        }

        /**
         * This method is part of SnmpBandwidthSubscription interface.
         */
        @Override
        public void updateDevices(final List<DeviceSerial> deviceSerials) {
            ValidationUtils.checkNull(deviceSerials);
            this.subscriptionFilter.updateDevices(deviceSerials);
        }

        /**
         * This method is part of SnmpBandwidthSubscription interface.
         */
        @Override
        public void updateInterfaceEntityTags(final List<EntityTag> interfaceEntityTags) {
            this.subscriptionFilter.updateInterfaceEntityTags(interfaceEntityTags);
        }

        /**
         * This method is part of SnmpBandwidthSubscription interface.
         */
        @Override
        public void cancel() {
            // Only the first call does the work, whether it comes from the subscriber, close() or
            // the end of run(). Posting the null holder wakes the thread if it is blocked on the
            // queue.
            if (this.cancelled.compareAndSet(false, true)) {
                SnmpBandwidthSourceImpl.this.activeProcessors.remove(this);
                SnmpBandwidthSourceImpl.this.pollerBandwidthMonitor.removePollerBandwidthListener(this);
                this.subscriptionFilter.close();
                ThreadUtils.putUninterruptibly(this.pollerBandwidthEventQueue, new ImmutableSingleton<>(null));
            }
        }

        /**
         * Waits until run() has returned. It does not cancel by itself, so close() calls cancel()
         * first.
         */
        public void awaitTermination() {
            ThreadUtils.awaitUninterruptibly(this.doneLatch);
        }

    }

    @NotThreadSafe
    private static final class ConvertingResourceIterator<S, E> extends AbstractResourceIterator<E> {

        private final ResourceIterator<S> iterator;

        private final Function<S, E> conversionFunction;

        public ConvertingResourceIterator(final ResourceIterator<S> iterator, final Function<S, E> conversionFunction) {
            super(true);
            ValidationUtils.checkNull(iterator);
            ValidationUtils.checkNull(conversionFunction);
            this.iterator = iterator;
            this.conversionFunction = conversionFunction;
        }

        @Override
        protected ImmutableSingleton<E> fetchNext() {
            E element;
            do {
                if (!this.iterator.hasNext()) return null;
                element = this.conversionFunction.apply(this.iterator.next());
            } while (element == null);
            return new ImmutableSingleton<>(element);
        }

        @Override
        public void dispose() {
            // Disposes the wrapped iterator as well as this one.
            super.dispose();
            this.iterator.dispose();
        }

    }

}

package com.melritix.lanet.server.analytics.snmp.bandwidth.actor;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.EmptyIterator;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.LookaheadIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.analytics.snmp.BandwidthRecord;
import com.melritix.lanet.server.analytics.snmp.bandwidth.SnmpBandwidthEvent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A class to track the state of subscriptions to SNMP bandwidth reports, and
 * merges data from multiple subscriptions into a single result stream.
 */
@NotThreadSafe
final class MergedSubscriptionModel {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Null in the returned pair means no timeout-driven retry is needed.
     */
    private static final Long NEVER_RETRY = null;

    /**
     * getNextRecordTimeMillis throws without a record, so compare only subscriptions that have
     * one.
     */
    private static final Comparator<SubscriptionModel> COMPARE_SUBSCRIPTION_BY_NEXT_RECORD_TIME =
            Comparator.comparing(SubscriptionModel::getNextRecordTimeMillis);

    private final long expirationThresholdMillis;

    private final Map<Object, SubscriptionModel> subscriptionMap = new HashMap<>();

    /**
     * Sorted ascending by next record time. It holds exactly the subscriptions whose
     * hasNextRecord() is true.
     */
    private final List<SubscriptionModel> subscriptionsWithRecords = new ArrayList<>();

    private int subscriptionsWithHistoricalData;

    /**
     * Both counters include only subscriptions that currently have no record. DONT_WAIT
     * subscriptions are never counted.
     */
    private int activeWaitUntilExpirationStrategyCount;

    private int activeWaitIndefinitelyStrategyCount;

    /**
     * The last timestamp emitted; merged output never goes below it.
     */
    private long lastRecordTimeMillis = Long.MIN_VALUE;

    private boolean hasMoreHistoricalData = true;

    public MergedSubscriptionModel(List<ImmutablePair<Object, Runnable>> initialSubscriptions, long expirationThresholdMillis) {
        ValidationUtils.checkNull(initialSubscriptions);
        if (expirationThresholdMillis <= 0) {
            throw new IllegalArgumentException("expirationThresholdMillis must be non-zero positive; was: " + expirationThresholdMillis);
        }
        this.expirationThresholdMillis = expirationThresholdMillis;

        for (ImmutablePair<Object, Runnable> pair : initialSubscriptions) {
            Object subscriptionKey = pair.getFirst();
            Runnable onEventConsumed = pair.getSecond();
            addSubscription(subscriptionKey, onEventConsumed, true);
        }
        // Set after the loop because addSubscription never touches this count. Only initial
        // subscriptions may supply historical data.
        subscriptionsWithHistoricalData = initialSubscriptions.size();
    }

    /**
     * The new subscription is never allowed to wait indefinitely or receive
     * historical data.
     */
    public void addSubscription(Object subscriptionKey, Runnable onEventConsumed) {
        ValidationUtils.checkNull(subscriptionKey);
        addSubscription(subscriptionKey, onEventConsumed, false);
    }

    /**
     * @param waitIndefinitelyUntilFirstDataReceived
     *          if true, then this subscription is allowed to wait indefinitely for
     *          its first record before it will allow the merged subscription to
     *          produce any events, and it is permitted to provide historical data.
     *          if false, then this subscription will not be allowed to wait for its
     *          first record, and its historical data events will be ignored.
     */
    private void addSubscription(Object subscriptionKey, Runnable onEventConsumed, boolean waitIndefinitelyUntilFirstDataReceived) {
        ValidationUtils.checkNull(subscriptionKey);
        OnUnavailableStrategy onUnavailableStrategy = waitIndefinitelyUntilFirstDataReceived ? OnUnavailableStrategy.WAIT_INDEFINITELY : OnUnavailableStrategy.DONT_WAIT;
        boolean allowHistoricalData = waitIndefinitelyUntilFirstDataReceived;
        SubscriptionModel subscription = new SubscriptionModel(subscriptionKey, onUnavailableStrategy, allowHistoricalData, onEventConsumed);

        // A new subscription has no records yet, so it starts out counted. The replaced
        // subscription is then uncounted or unlisted.
        updateActiveStrategyCount(onUnavailableStrategy, 1);

        SubscriptionModel oldSubscription = subscriptionMap.put(subscriptionKey, subscription);
        if (oldSubscription != null) {
            LOGGER.warn("added subscription replaced existing subscription! for subscription key " + subscriptionKey);
            handleRemovedSubscription(oldSubscription);
        }
    }

    public void removeSubscription(Object subscriptionKey) {
        ValidationUtils.checkNull(subscriptionKey);

        SubscriptionModel subscription = subscriptionMap.remove(subscriptionKey);
        if (subscription != null) {
            handleRemovedSubscription(subscription);
        } else {
            LOGGER.warn("removed subscription does not exist! for subscription key " + subscriptionKey);
        }
    }

    private void handleRemovedSubscription(SubscriptionModel subscription) {
        ValidationUtils.checkNull(subscription);

        // A subscription is either listed with records or counted by strategy, so it is undone
        // from exactly one of them.
        if (subscription.hasNextRecord()) {
            this.subscriptionsWithRecords.remove(subscription);
        } else {
            updateActiveStrategyCount(subscription.getOnUnavailableStrategy(), -1);
        }

        // A removed subscription that still had historical data no longer holds back its end.
        if (subscription.hasMoreHistoricalData()) {
            this.subscriptionsWithHistoricalData--;
        }
    }

    public void addEvent(Object subscriptionKey, SnmpBandwidthEvent event, long currentTimeMillis) {
        ValidationUtils.checkNull(subscriptionKey);
        ValidationUtils.checkNull(event);

        SubscriptionModel subscription = subscriptionMap.get(subscriptionKey);
        if (subscription != null) {
            if (subscription.hasNextRecord()) {
                // still working on previous event; just add the new one
                subscription.addEvent(event, currentTimeMillis);
            } else {
                // Captured first because adding an event can both downgrade the strategy and end
                // historical data.
                OnUnavailableStrategy beforeStrategy = subscription.getOnUnavailableStrategy();
                boolean beforeHasMoreHistoricalData = subscription.hasMoreHistoricalData();
                subscription.addEvent(event, currentTimeMillis);
                if (subscription.hasNextRecord()) {
                    // now have records
                    updateActiveStrategyCount(beforeStrategy, -1);

                    // order it by next record time
                    int insertionIndex = CollectionUtils.getInsertionIndex(this.subscriptionsWithRecords, subscription, COMPARE_SUBSCRIPTION_BY_NEXT_RECORD_TIME);
                    this.subscriptionsWithRecords.add(insertionIndex, subscription);
                } else if (!beforeStrategy.equals(subscription.getOnUnavailableStrategy())) {
                    // still waiting, but with a modified wait strategy
                    updateActiveStrategyCount(beforeStrategy, -1);
                    updateActiveStrategyCount(subscription.getOnUnavailableStrategy(), 1);
                }

                // Each subscription decrements this count at most once, since
                // hasMoreHistoricalData never returns to true.
                if (beforeHasMoreHistoricalData && !subscription.hasMoreHistoricalData()) {
                    this.subscriptionsWithHistoricalData--;
                }
            }
        } else {
            LOGGER.warn("no such subscription for added event! for subscription key " + subscriptionKey);
        }
    }

    public ImmutablePair<SnmpBandwidthEvent, Long> tryConsumeEvent(long currentTimeMillis) {
        // consume as many records as possible from the subscriptions with records,
        // subject to two conditions:
        // (1) that the record hasn't been previously produced as part of the
        //     merged output from this model; and
        // (2) that the subscription model determines that it is acceptable to
        //     consume from the subscription at time currentTimeMillis.

        ImmutableListBuilder<BandwidthRecord> recordsBuilder = null;

        // loop while we aren't waiting.
        SubscriptionModel subscription;
        // The head of the sorted list holds the earliest next record. Consuming stops at the first
        // head that must wait, so records are never emitted out of timestamp order across
        // subscriptions.
        while (!this.subscriptionsWithRecords.isEmpty() && !shouldWaitBeforeConsuming(subscription = this.subscriptionsWithRecords.get(0), currentTimeMillis)) {
            boolean beforeHasMoreHistoricalData = subscription.hasMoreHistoricalData();
            BandwidthRecord record = subscription.nextRecord();
            long recordTimeMillis = record.getTimestampMillis();

            // Records older than anything already merged are dropped, but the subscription still
            // advances past them. Equal timestamps pass, so two subscriptions may each contribute
            // a record at the same time.
            if (recordTimeMillis >= this.lastRecordTimeMillis) {
                if (recordsBuilder == null) {
                    recordsBuilder = new ImmutableListBuilder<>();
                }
                recordsBuilder.add(record);
                this.lastRecordTimeMillis = recordTimeMillis;
                // The strategy can change here without touching the counters because a
                // subscription in subscriptionsWithRecords is never counted. The new strategy is
                // counted when it runs out of records.
                subscription.recordUsed();
            }

            // A subscription leaves the list the moment it has no record and is counted again
            // under its current strategy. This keeps the rule that it is either listed or counted,
            // never both.
            if (!subscription.hasNextRecord()) {
                // record was consumed; remove the subscription from the sorted
                // list, since it is now waiting
                this.subscriptionsWithRecords.remove(0);

                // since subscription is waiting again, count it
                updateActiveStrategyCount(subscription.getOnUnavailableStrategy(), 1);
            } else {
                // still have records available from the subscription;
                // re-sort into correct ordering and try again
                if (this.subscriptionsWithRecords.size() > 1 && COMPARE_SUBSCRIPTION_BY_NEXT_RECORD_TIME.compare(subscription, this.subscriptionsWithRecords.get(1)) > 0) {
                    // since the loop always looks at the first element in the
                    // list, and just removed this one, we can re-sort without
                    // having to do a full sort
                    this.subscriptionsWithRecords.remove(0);
                    int insertionIndex = CollectionUtils.getInsertionIndex(this.subscriptionsWithRecords, subscription, COMPARE_SUBSCRIPTION_BY_NEXT_RECORD_TIME);
                    this.subscriptionsWithRecords.add(insertionIndex, subscription);
                }
            }
            // Consuming the last historical record of an event can end this subscription's
            // history.
            if (beforeHasMoreHistoricalData && !subscription.hasMoreHistoricalData()) {
                this.subscriptionsWithHistoricalData--;
            }
        }

        // if the model is not waiting (based on no available subscriptions with
        // records), and at least one of the subscriptions has the
        // expire-while-waiting strategy, determine the time at which the
        // SnmpBandwidthActor should initiate the next timeout-related retry.
        // if the model is waiting, or no subscriptions have the
        // expire-while-waiting strategy, then no retry is required based on any
        // timeout-related state.

        ImmutableList<BandwidthRecord> records = recordsBuilder != null ? recordsBuilder.freeze() : CollectionUtils.emptyImmutableList();

        Long retryTimeMillis;
        // Only when the sole reason for waiting is expiration does the caller need a timer. It
        // should fire when the head's wait runs out, e.g. 10_000 + 5_000 = 15_000.
        if (!this.subscriptionsWithRecords.isEmpty() && this.activeWaitIndefinitelyStrategyCount == 0 && this.activeWaitUntilExpirationStrategyCount > 0) {
            // not waiting (already verified above that not all have no records)
            // and at least one subscription has the wait-until-expiration strategy

            retryTimeMillis = this.subscriptionsWithRecords.get(0).getNextRecordReceivedTimeMillis() + this.expirationThresholdMillis;
        } else {
            // model is waiting and/or no subscriptions have the
            // wait-until-expiration strategy

            retryTimeMillis = NEVER_RETRY;
        }

        // once all subscriptions with historical data indicate that there is no
        // more historical data, then the overall query has no more historical data

        // if that state has been reached just now, make sure to produce an event
        // even though there are no accompanying records

        boolean hasMoreHistoricalDataChanged = false;
        // This is a one-way switch. The event carrying hasMoreHistoricalData=false is produced
        // exactly once, even with no records.
        if (this.hasMoreHistoricalData && this.subscriptionsWithHistoricalData == 0) {
            this.hasMoreHistoricalData = false;
            hasMoreHistoricalDataChanged = true;
        }

        // A null event means there is nothing to report. The retry time in the pair is still
        // meaningful.
        SnmpBandwidthEvent event = records.isEmpty() && !hasMoreHistoricalDataChanged ? null : new SnmpBandwidthEvent(records, this.hasMoreHistoricalData);
        return new ImmutablePair<>(event, retryTimeMillis);
    }

    private boolean shouldWaitBeforeConsuming(SubscriptionModel subscription, long currentTimeMillis) {
        ValidationUtils.checkNull(subscription);

        // Any subscription in WAIT_INDEFINITELY blocks all consuming. Otherwise a
        // WAIT_UNTIL_EXPIRATION waiter blocks only until the head's event is threshold old:
        // received 10_000 with threshold 5_000 waits while now < 15_000 and consumes at 15_000.
        return this.activeWaitIndefinitelyStrategyCount > 0 || this.activeWaitUntilExpirationStrategyCount > 0 && (subscription.getNextRecordReceivedTimeMillis() + this.expirationThresholdMillis > currentTimeMillis);
    }

    private void updateActiveStrategyCount(OnUnavailableStrategy onUnavailableStrategy, int increment) {
        ValidationUtils.checkNull(onUnavailableStrategy);

        switch (onUnavailableStrategy) {
            case WAIT_UNTIL_EXPIRATION:
                this.activeWaitUntilExpirationStrategyCount += increment;
                // A negative count means a subscription was uncounted twice. It is logged rather
                // than corrected.
                if (this.activeWaitUntilExpirationStrategyCount < 0) {
                    LOGGER.error("activeWaitUntilExpirationStrategyCount is negative! " + this.activeWaitUntilExpirationStrategyCount);
                }
                break;
            case WAIT_INDEFINITELY:
                this.activeWaitIndefinitelyStrategyCount += increment;
                if (this.activeWaitIndefinitelyStrategyCount < 0) {
                    LOGGER.error("activeWaitIndefinitelyStrategyCount is negative! " + this.activeWaitIndefinitelyStrategyCount);
                }
                break;
        }
    }

    /**
     * Represents what a subscription should do when it is believed that there is
     * no more immediate data available for the subscription.
     */
    enum OnUnavailableStrategy {
        /**
         * not allowed to wait for data.
         */
        DONT_WAIT,

        /**
         * allowed to wait until the time the next record was received plus
         * expirationThresholdMillis.
         */
        WAIT_UNTIL_EXPIRATION,

        /**
         * can be expected to produce data at some point in the future.
         */
        WAIT_INDEFINITELY;

    }

    @NotThreadSafe
    private static final class SubscriptionModel {
        private final Object subscriptionKey;

        private final List<ImmutablePair<SnmpBandwidthEvent, Long>> pendingEvents = new ArrayList<>();

        private LookaheadIterator<BandwidthRecord> recordIter = new LookaheadIterator<>(new EmptyIterator<>());

        private long lastRecordTimeMillis = Long.MIN_VALUE;

        private long recordsReceivedTimeMillis;

        private boolean isHistoricalRecords = true;

        private boolean hasMoreHistoricalData = true;

        private OnUnavailableStrategy onUnavailableStrategy;

        private final boolean allowHistoricalData;

        private final Runnable onEventConsumed;

        /**
         * @param onUnavailableStrategy
         *         what to do when no more data is believed to be readily available from the subscription
         * @param allowHistoricalData
         *         if true, then this subscription will be permitted to provide historical data events
         *         without any possibility of such data being discarded. if false, then this subscription's
         *         historical data events will be ignored.
         * @param onEventConsumed
         *         a runnable to fire when an event is consumed; may be null.
         */
        public SubscriptionModel(Object subscriptionKey, OnUnavailableStrategy onUnavailableStrategy, boolean allowHistoricalData, Runnable onEventConsumed) {
            ValidationUtils.checkNull(subscriptionKey);
            ValidationUtils.checkNull(onUnavailableStrategy);

            this.subscriptionKey = subscriptionKey;
            this.onUnavailableStrategy = onUnavailableStrategy;
            this.allowHistoricalData = allowHistoricalData;
            this.onEventConsumed = onEventConsumed;
        }

        public OnUnavailableStrategy getOnUnavailableStrategy() {
            return this.onUnavailableStrategy;
        }

        public void addEvent(SnmpBandwidthEvent event, long currentTimeMillis) {
            ValidationUtils.checkNull(event);

            this.pendingEvents.add(new ImmutablePair<>(event, currentTimeMillis));
            replenishRecordIterator();
        }

        /**
         * This is not a pure query. It discards records older than this subscription's last one
         * and pulls further pending events in.
         */
        public boolean hasNextRecord() {
            while (this.recordIter.hasNext()) {
                if (this.recordIter.peekNext().getTimestampMillis() >= this.lastRecordTimeMillis) {
                    return true;
                }

                LOGGER.warn("ignoring out-of-order record from subscription! for subscription key: " + this.subscriptionKey);
                this.recordIter.next();

                replenishRecordIterator();
            }

            return false;
        }

        public long getNextRecordTimeMillis() throws NoSuchElementException {
            if (!hasNextRecord()) {
                throw new NoSuchElementException("no records");
            }
            return this.recordIter.peekNext().getTimestampMillis();
        }

        public boolean hasMoreHistoricalData() {
            if (!this.allowHistoricalData) {
                return false;
            }
            // While records remain, this reports whether they came from a historical event.
            // Afterwards it reports the flag of the latest event.
            return hasNextRecord() ? this.isHistoricalRecords : this.hasMoreHistoricalData;
        }

        /**
         * The receive time of the event that supplied the next record, not of the most recent
         * event.
         */
        public long getNextRecordReceivedTimeMillis() {
            if (!hasNextRecord()) {
                throw new NoSuchElementException("no records");
            }
            return this.recordsReceivedTimeMillis;
        }

        public BandwidthRecord nextRecord() throws NoSuchElementException {
            if (!hasNextRecord()) {
                throw new NoSuchElementException("no records");
            }

            BandwidthRecord record = this.recordIter.next();
            this.lastRecordTimeMillis = record.getTimestampMillis();

            replenishRecordIterator();
            return record;
        }

        public void recordUsed() {
            // After its first used record, a DONT_WAIT subscription may delay merging until its
            // records expire.
            if (this.onUnavailableStrategy == OnUnavailableStrategy.DONT_WAIT) {
                this.onUnavailableStrategy = OnUnavailableStrategy.WAIT_UNTIL_EXPIRATION;
            }
        }

        private void replenishRecordIterator() {
            // Events with no records are still used up here. They fire the callback and update the
            // historical flags before the next event is tried.
            while (!this.recordIter.hasNext() && !this.pendingEvents.isEmpty()) {
                ImmutablePair<SnmpBandwidthEvent, Long> eventPair = this.pendingEvents.remove(0);
                SnmpBandwidthEvent event = eventPair.getFirst();

                if (this.onEventConsumed != null) {
                    // A failing callback is logged so that replenishing and merging go on.
                    try {
                        this.onEventConsumed.run();
                    } catch (Exception e) {
                        LOGGER.error("exception in onEventConsumed callback, for subscription key " + this.subscriptionKey, e);
                    }
                }

                this.recordsReceivedTimeMillis = eventPair.getSecond();

                // An event's records are historical if the previous event announced more history.
                // The first event counts as historical because the flag starts true.
                this.isHistoricalRecords = this.hasMoreHistoricalData;
                this.hasMoreHistoricalData = event.isHasMoreHistoricalData();
                // History cannot resume once ended, which keeps the flag monotonic.
                if (!this.isHistoricalRecords && this.hasMoreHistoricalData) {
                    LOGGER.warn("received historical event after non-historical events from subscription! treating as non-historical. for subscription key " + this.subscriptionKey);
                    this.hasMoreHistoricalData = false;
                }

                ImmutableList<BandwidthRecord> records = event.getBandwidthRecords();
                // Unwanted historical records are dropped, but the event still counts as consumed.
                if (!this.allowHistoricalData && this.isHistoricalRecords && !records.isEmpty()) {
                    LOGGER.warn("ignoring unsolicited historical data received from subscription! for subscription key " + this.subscriptionKey);
                    records = CollectionUtils.emptyImmutableList();
                }
                this.recordIter = new LookaheadIterator<>(records.iterator());

                // Once history ends, an indefinite waiter may only wait until expiration. The
                // owning model adjusts its counts by comparing strategies before and after.
                if (!this.hasMoreHistoricalData && this.onUnavailableStrategy == OnUnavailableStrategy.WAIT_INDEFINITELY) {
                    this.onUnavailableStrategy = OnUnavailableStrategy.WAIT_UNTIL_EXPIRATION;
                }
            }
        }

    }

}

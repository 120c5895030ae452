/*
 * Collects AVC flow statistics so that many threads can update them at once, with every counter
 * held in its own AtomicLong. The add methods fold a value into a running total, and the set...Max
 * methods fold a value into a running maximum. Both do this through getAndUpdate with a small
 * operator object that skips values the base class's isValidLongValue rejects. Each public getter
 * reads one counter and nothing locks across counters, so a series of getter calls can see updates
 * made between them. The constructors fill every counter from an AvcStatistics snapshot, and copy
 * builds a fresh instance from this one's toAvcStatistics output.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.avc;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.avc.AvcStatistics;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongUnaryOperator;

import net.jcip.annotations.ThreadSafe;

/**
 * Marked thread safe because all mutable state is in final AtomicLong fields, and every change is
 * a single atomic read-modify-write on one of them.
 */
@ThreadSafe
public class AvcStatsAggregatorConcurrentImpl extends AbstractAvcStatsAggregator {
    /**
     * The ...Sum fields and the ...NumSamples fields are running totals fed by add calls, and the
     * three ...Max fields plus maxServerResponseTime hold running maxima fed by set calls.
     */
    private final AtomicLong serverResponseTimeSum;
    private final AtomicLong maxServerResponseTime;
    private final AtomicLong countResponsesSum;
    private final AtomicLong totalTransactionTimeSum;
    private final AtomicLong transactionsSum;
    private final AtomicLong countRetransmissionsSum;
    private final AtomicLong serverNetworkTimeSum;
    private final AtomicLong maxServerNetworkTime;
    private final AtomicLong clientNetworkTimeSum;
    private final AtomicLong maxClientNetworkTime;
    private final AtomicLong networkTimeSum;
    private final AtomicLong maxNetworkTime;
    private final AtomicLong newConnectionsSum;
    private final AtomicLong serverNetworkTimeNumSamples;
    private final AtomicLong clientNetworkTimeNumSamples;
    private final AtomicLong networkTimeNumSamples;
    private final AtomicLong maceServerBytesSum;
    private final AtomicLong maceClientBytesSum;
    private final AtomicLong artServerBytesSum;
    private final AtomicLong artClientBytesSum;
    private final AtomicLong livewireConnectionLostSum;
    private final AtomicLong livewireConnectionRefusedSum;
    private final AtomicLong livewireZeroWindowSum;
    private final AtomicLong livewireLowWindowSum;

    /**
     * Passes null to the base-class constructor as the invalid value.
     */
    public AvcStatsAggregatorConcurrentImpl(AvcStatistics initialValues) {
        this(initialValues, null);
    }

    /**
     * invalidLong reaches the base class before initialValues is checked. Each counter then starts
     * at the matching getter's value, without the validity filter. An invalid value in
     * initialValues therefore becomes a counter's starting value, and the operators below replace
     * it on the first valid update.
     */
    public AvcStatsAggregatorConcurrentImpl(AvcStatistics initialValues, Long invalidLong) {
        super(invalidLong);
        ValidationUtils.checkNull(initialValues);

        serverResponseTimeSum = new AtomicLong(initialValues.getServerResponseTimeSum());
        maxServerResponseTime = new AtomicLong(initialValues.getServerResponseTimeMax());
        countResponsesSum = new AtomicLong(initialValues.getCountResponsesSum());
        totalTransactionTimeSum = new AtomicLong(initialValues.getTotalTransactionTimeSum());
        transactionsSum = new AtomicLong(initialValues.getTransactionsSum());
        countRetransmissionsSum = new AtomicLong(initialValues.getCountRetransmissionsSum());
        serverNetworkTimeSum = new AtomicLong(initialValues.getServerNetworkTimeSum());
        maxServerNetworkTime = new AtomicLong(initialValues.getServerNetworkTimeMax());
        clientNetworkTimeSum = new AtomicLong(initialValues.getClientNetworkTimeSum());
        maxClientNetworkTime = new AtomicLong(initialValues.getClientNetworkTimeMax());
        networkTimeSum = new AtomicLong(initialValues.getNetworkTimeSum());
        maxNetworkTime = new AtomicLong(initialValues.getNetworkTimeMax());
        newConnectionsSum = new AtomicLong(initialValues.getNewConnectionsSum());
        serverNetworkTimeNumSamples = new AtomicLong(initialValues.getServerNetworkTimeNumSamples());
        clientNetworkTimeNumSamples = new AtomicLong(initialValues.getClientNetworkTimeNumSamples());
        networkTimeNumSamples = new AtomicLong(initialValues.getNetworkTimeNumSamples());
        maceServerBytesSum = new AtomicLong(initialValues.getMaceServerBytesSum());
        maceClientBytesSum = new AtomicLong(initialValues.getMaceClientBytesSum());
        artServerBytesSum = new AtomicLong(initialValues.getArtServerBytesSum());
        artClientBytesSum = new AtomicLong(initialValues.getArtClientBytesSum());
        livewireConnectionLostSum = new AtomicLong(initialValues.getLivewireConnectionLostSum());
        livewireConnectionRefusedSum = new AtomicLong(initialValues.getLivewireConnectionRefusedSum());
        livewireZeroWindowSum = new AtomicLong(initialValues.getLivewireZeroWindowSum());
        livewireLowWindowSum = new AtomicLong(initialValues.getLivewireLowWindowSum());
    }

    /**
     * Takes a snapshot of the source through toAvcStatistics and carries over its
     * getInvalidLongValue. The new counters are separate AtomicLongs, so later updates to either
     * instance never reach the other.
     */
    public AvcStatsAggregatorConcurrentImpl(AbstractAvcStatsAggregator avcStatsAggregator) {
        this(avcStatsAggregator.toAvcStatistics(), avcStatsAggregator.getInvalidLongValue());
    }

    @Override
    protected void addServerResponseTime(long serverResponseTime) {
        // getAndUpdate may run the operator more than once when threads race, so the operator only
        // computes from its two inputs and has no side effects. A new operator per call carries
        // the incoming value.
        this.serverResponseTimeSum.getAndUpdate(new SumValidLongOrInvalid(serverResponseTime));
    }

    @Override
    public long getServerResponseTimeSum() {
        return this.serverResponseTimeSum.get();
    }

    @Override
    protected void setServerResponseTimeMax(long serverResponseTimeMax) {
        // Keeps the larger valid value: with a current value of 40, an incoming 25 leaves 40 and
        // an incoming 60 stores 60.
        this.maxServerResponseTime.getAndUpdate(new SetMaxValueLongOrInvalid(serverResponseTimeMax));
    }

    @Override
    public long getServerResponseTimeMax() {
        return this.maxServerResponseTime.get();
    }

    @Override
    protected void addCountResponses(long artCountResponses) {
        // Sums the responses count into its own counter, separately from transactionsSum and
        // totalTransactionTimeSum.
        this.countResponsesSum.getAndUpdate(new SumValidLongOrInvalid(artCountResponses));
    }

    @Override
    public long getCountResponsesSum() {
        return this.countResponsesSum.get();
    }

    @Override
    protected void addLivewireConnectionLost(long connectionLost) {
        // The four livewire counters use the same sum rule as the others; their getters drop the
        // Sum suffix but still return totals.
        livewireConnectionLostSum.getAndUpdate(new SumValidLongOrInvalid(connectionLost));
    }

    @Override
    public long getLivewireConnectionLost() {
        return livewireConnectionLostSum.get();
    }

    @Override
    protected void addLivewireConnectionRefused(long connectionRefused) {
        livewireConnectionRefusedSum.getAndUpdate(new SumValidLongOrInvalid(connectionRefused));
    }

    @Override
    public long getLivewireConnectionRefused() {
        return livewireConnectionRefusedSum.get();
    }

    @Override
    protected void addLivewireZeroWindow(long zeroWindow) {
        livewireZeroWindowSum.getAndUpdate(new SumValidLongOrInvalid(zeroWindow));
    }

    @Override
    public long getLivewireZeroWindow() {
        return livewireZeroWindowSum.get();
    }

    @Override
    protected void addLivewireLowWindow(long lowWindow) {
        livewireLowWindowSum.getAndUpdate(new SumValidLongOrInvalid(lowWindow));
    }

    @Override
    public long getLivewireLowWindow() {
        return livewireLowWindowSum.get();
    }

    @Override
    protected void addTotalTransactionTime(long artTransactionTime) {
        this.totalTransactionTimeSum.getAndUpdate(new SumValidLongOrInvalid(artTransactionTime));
    }

    @Override
    public long getTotalTransactionTimeSum() {
        return this.totalTransactionTimeSum.get();
    }

    @Override
    protected void addTransactions(long artTransactions) {
        this.transactionsSum.getAndUpdate(new SumValidLongOrInvalid(artTransactions));
    }

    @Override
    public long getTransactionsSum() {
        return this.transactionsSum.get();
    }

    /**
     * The only public add method in this class, so callers outside the class hierarchy can call it
     * as well as subclasses.
     */
    @Override
    public void addCountRetransmissions(long artCountRetransmission) {
        this.countRetransmissionsSum.getAndUpdate(new SumValidLongOrInvalid(artCountRetransmission));
    }

    @Override
    public long getCountRetransmissionsSum() {
        return this.countRetransmissionsSum.get();
    }

    @Override
    protected void addServerNetworkTimeSum(long artServerNetworkTimeSum) {
        // The server, client and overall network time totals are fed by separate calls, and none
        // is derived from the others here.
        this.serverNetworkTimeSum.getAndUpdate(new SumValidLongOrInvalid(artServerNetworkTimeSum));
    }

    @Override
    public long getServerNetworkTimeSum() {
        return this.serverNetworkTimeSum.get();
    }

    @Override
    protected void setServerNetworkTimeMax(long maxServerNetworkTime) {
        this.maxServerNetworkTime.getAndUpdate(new SetMaxValueLongOrInvalid(maxServerNetworkTime));
    }

    @Override
    public long getServerNetworkTimeMax() {
        return this.maxServerNetworkTime.get();
    }

    @Override
    protected void addClientNetworkTimeSum(long artClientNetworkTimeSum) {
        this.clientNetworkTimeSum.getAndUpdate(new SumValidLongOrInvalid(artClientNetworkTimeSum));
    }

    @Override
    public long getClientNetworkTimeSum() {
        return this.clientNetworkTimeSum.get();
    }

    @Override
    protected void setClientNetworkTimeMax(long maxClientNetworkTime) {
        this.maxClientNetworkTime.getAndUpdate(new SetMaxValueLongOrInvalid(maxClientNetworkTime));
    }

    @Override
    public long getClientNetworkTimeMax() {
        return this.maxClientNetworkTime.get();
    }

    @Override
    protected void addNetworkTimeSum(long artNetworkTimeSum) {
        this.networkTimeSum.getAndUpdate(new SumValidLongOrInvalid(artNetworkTimeSum));
    }

    @Override
    public long getNetworkTimeSum() {
        return this.networkTimeSum.get();
    }

    @Override
    protected void setNetworkTimeMax(long networkTimeMax) {
        // Compares only against its own counter, so the overall maximum is not computed from the
        // server and client maxima.
        this.maxNetworkTime.getAndUpdate(new SetMaxValueLongOrInvalid(networkTimeMax));
    }

    @Override
    public long getNetworkTimeMax() {
        return this.maxNetworkTime.get();
    }

    @Override
    protected void addNewConnections(long newConnections) {
        this.newConnectionsSum.getAndUpdate(new SumValidLongOrInvalid(newConnections));
    }

    @Override
    public long getNewConnectionsSum() {
        return this.newConnectionsSum.get();
    }

    @Override
    protected void addServerNetworkTimeNumSamples(long serverNetworkTimeNumSamples) {
        // Sample counts use the same filter but are updated by calls separate from the time sums.
        // An invalid count leaves this counter unchanged even when the matching time value was
        // valid and got added.
        this.serverNetworkTimeNumSamples.getAndUpdate(new SumValidLongOrInvalid(serverNetworkTimeNumSamples));
    }

    @Override
    public long getServerNetworkTimeNumSamples() {
        return this.serverNetworkTimeNumSamples != null ? this.serverNetworkTimeNumSamples.get() : null;
    }

    @Override
    protected void addClientNetworkTimeNumSamples(long clientNetworkTimeNumSamples) {
        this.clientNetworkTimeNumSamples.getAndUpdate(new SumValidLongOrInvalid(clientNetworkTimeNumSamples));
    }

    @Override
    public long getClientNetworkTimeNumSamples() {
        return this.clientNetworkTimeNumSamples != null ? this.clientNetworkTimeNumSamples.get() : null;
    }

    @Override
    protected void addNetworkTimeNumSamples(long networkTimeNumSamples) {
        this.networkTimeNumSamples.getAndUpdate(new SumValidLongOrInvalid(networkTimeNumSamples));
    }

    @Override
    public long getNetworkTimeNumSamples() {
        return this.networkTimeNumSamples != null ? this.networkTimeNumSamples.get() : null;
    }

    @Override
    protected void addMaceServerBytes(long maceServerBytes) {
        this.maceServerBytesSum.getAndUpdate(new SumValidLongOrInvalid(maceServerBytes));
    }

    @Override
    public long getMaceServerBytes() {
        return this.maceServerBytesSum.get();
    }

    @Override
    protected void addMaceClientBytes(long maceClientBytes) {
        this.maceClientBytesSum.getAndUpdate(new SumValidLongOrInvalid(maceClientBytes));
    }

    @Override
    public long getMaceClientBytes() {
        return this.maceClientBytesSum.get();
    }

    @Override
    protected void addArtServerBytes(long artServerBytes) {
        this.artServerBytesSum.getAndUpdate(new SumValidLongOrInvalid(artServerBytes));
    }

    @Override
    public long getArtServerBytes() {
        return this.artServerBytesSum.get();
    }

    @Override
    protected void addArtClientBytes(long artClientBytes) {
        this.artClientBytesSum.getAndUpdate(new SumValidLongOrInvalid(artClientBytes));
    }

    @Override
    public long getArtClientBytes() {
        return this.artClientBytesSum.get();
    }

    @Override
    public AbstractAvcStatsAggregator copy() {
        // Each call returns an independent instance, a snapshot of the counters as toAvcStatistics
        // reads them at that moment.
        return new AvcStatsAggregatorConcurrentImpl(this);
    }

    // Atomic update keeping the larger of the current and the given value, ignoring invalid ones.
    public class SetMaxValueLongOrInvalid implements LongUnaryOperator {
        /**
         * The incoming value; applyAsLong receives the AtomicLong's current value as value2.
         */
        private final long value1;

        public SetMaxValueLongOrInvalid(long value1) {
            this.value1 = value1;
        }

        @Override
        public long applyAsLong(long value2) {
            // Argument order matters: value1 is the new value and value2 is the stored one, which
            // decides the result when both are invalid.
            return getMaxValidLongOrInvalid(value1, value2);
        }
    }

    /**
     * Invalid values lose to valid ones. If value1 is invalid, value2 is returned, even when it is
     * also invalid, so the stored value stays. If only value2 is invalid, value1 replaces it. For
     * example, a stored invalid value with 30 incoming gives 30, and 30 with 45 gives 45.
     */
    public long getMaxValidLongOrInvalid(long value1, long value2) {
        if (!isValidLongValue(value1)) {
            return value2;
        }
        if (!isValidLongValue(value2)) {
            return value1;
        }
        return Math.max(value1, value2);
    }

    // Atomic update adding the given value to the current one, ignoring invalid ones.
    private class SumValidLongOrInvalid implements LongUnaryOperator {
        /**
         * The value to add; the current total arrives as value2 in applyAsLong.
         */
        private final long value1;

        public SumValidLongOrInvalid(long value1) {
            this.value1 = value1;
        }

        @Override
        public long applyAsLong(long value2) {
            return sumValidLongOrInvalid(value1, value2);

        }
    }

    /**
     * Follows the same validity rule as the maximum but adds. A current 10 plus 5 gives 15, and
     * plus an invalid value stays at 10. An invalid current plus 7 gives 7, so an invalid starting
     * value is dropped rather than added.
     */
    private long sumValidLongOrInvalid(long value1, long value2) {
        if (!isValidLongValue(value1)) {
            return value2;
        }
        if (!isValidLongValue(value2)) {
            return value1;
        }
        // Plain long addition, which wraps to negative past Long.MAX_VALUE.
        return value1 + value2;
    }

}

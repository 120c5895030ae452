/*
 * Accumulates AVC statistics for one aggregation bucket in plain long fields, starting from an
 * AvcStatistics snapshot and growing through the protected add and set overrides. Each add method
 * sums a value into a running total, and each set...Max method keeps the largest value seen. Both
 * kinds treat a field that fails isValidLongValue as empty and overwrite it with the incoming
 * value instead of combining. Getters return the current totals as they stand. copy builds an
 * independent instance by taking a snapshot through toAvcStatistics and feeding it, with the same
 * invalid marker, into a new aggregator.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.avc;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.avc.AvcStatistics;

import net.jcip.annotations.NotThreadSafe;

/**
 * Every add and set does an unsynchronized read-modify-write on a long field, so one instance
 * shared across threads needs outside locking; FlexAvcIntervalConcurrentData pairs itself with
 * AvcStatsAggregatorConcurrentImpl instead.
 */
@NotThreadSafe
public class AvcStatsAggregatorImpl extends AbstractAvcStatsAggregator {

    /**
     * Running total and running maximum of server response time; the maximum is never summed, only
     * replaced by a larger value.
     */
    private long serverResponseTimeSum;
    private long maxServerResponseTime;

    private long countResponsesSum;

    private long totalTransactionTimeSum;

    private long transactionsSum;

    private long countRetransmissionsSum;

    private long serverNetworkTimeSum;
    private long maxServerNetworkTime;

    private long clientNetworkTimeSum;
    private long maxClientNetworkTime;

    private long networkTimeSum;
    private long maxNetworkTime;

    private long newConnectionsSum;

    /**
     * The three sample counts below grow only through their own add methods; no time-sum or max
     * method touches them.
     */
    private long serverNetworkTimeNumSamples;

    private long clientNetworkTimeNumSamples;

    private long networkTimeNumSamples;

    private long maceServerBytesSum;

    private long maceClientBytesSum;

    private long artServerBytesSum;
    private long artClientBytesSum;

    /**
     * Counters that are only ever summed, with no maximum kept.
     */
    private long livewireConnectionLostSum;
    private long livewireConnectionRefusedSum;
    private long livewireZeroWindowSum;
    private long livewireLowWindowSum;


    /**
     * Starts from the given snapshot and hands null to the base class as the invalid marker.
     */
    public AvcStatsAggregatorImpl(AvcStatistics initialValues) {
        this(initialValues, null);
    }

    /**
     * Copies every AvcStatistics field into its matching accumulator. A starting zero is summed
     * onto as usual, while a starting value that fails isValidLongValue is replaced by the first
     * add or set.
     */
    public AvcStatsAggregatorImpl(AvcStatistics initialValues, Long invalidLong) {
        super(invalidLong);

        // The check has to run before the getter calls below, which would otherwise dereference
        // initialValues.
        ValidationUtils.checkNull(initialValues);

        this.serverResponseTimeSum = initialValues.getServerResponseTimeSum();
        this.maxServerResponseTime = initialValues.getServerResponseTimeMax();

        this.countResponsesSum = initialValues.getCountResponsesSum();

        this.totalTransactionTimeSum = initialValues.getTotalTransactionTimeSum();

        this.transactionsSum = initialValues.getTransactionsSum();

        this.countRetransmissionsSum = initialValues.getCountRetransmissionsSum();

        this.serverNetworkTimeSum = initialValues.getServerNetworkTimeSum();
        this.maxServerNetworkTime = initialValues.getServerNetworkTimeMax();

        this.clientNetworkTimeSum = initialValues.getClientNetworkTimeSum();
        this.maxClientNetworkTime = initialValues.getClientNetworkTimeMax();

        this.networkTimeSum = initialValues.getNetworkTimeSum();
        this.maxNetworkTime = initialValues.getNetworkTimeMax();

        this.newConnectionsSum = initialValues.getNewConnectionsSum();

        this.serverNetworkTimeNumSamples = initialValues.getServerNetworkTimeNumSamples();

        this.clientNetworkTimeNumSamples = initialValues.getClientNetworkTimeNumSamples();

        this.networkTimeNumSamples = initialValues.getNetworkTimeNumSamples();

        this.maceServerBytesSum = initialValues.getMaceServerBytesSum();

        this.maceClientBytesSum = initialValues.getMaceClientBytesSum();

        this.artServerBytesSum = initialValues.getArtServerBytesSum();
        this.artClientBytesSum = initialValues.getArtClientBytesSum();

        this.livewireConnectionLostSum = initialValues.getLivewireConnectionLostSum();
        this.livewireConnectionRefusedSum = initialValues.getLivewireConnectionRefusedSum();
        this.livewireZeroWindowSum = initialValues.getLivewireZeroWindowSum();
        this.livewireLowWindowSum = initialValues.getLivewireLowWindowSum();
    }


    /**
     * Goes through toAvcStatistics and the two-argument constructor so that the new instance gets
     * the same field values and invalid marker; Long.valueOf boxes the marker for that
     * constructor's Long parameter.
     */
    public AvcStatsAggregatorImpl(AbstractAvcStatsAggregator avcStatsAggregator) {
        this(avcStatsAggregator.toAvcStatistics(), Long.valueOf(avcStatsAggregator.getInvalidLongValue()));
    }


    @Override
    protected void addServerResponseTime(final long serverResponseTime) {
        // Example: a total of 120 plus an input of 30 gives 150, but if the total fails
        // isValidLongValue it becomes just 30. Plain long addition wraps on overflow with no
        // error.
        if (isValidLongValue(this.serverResponseTimeSum)) {
            this.serverResponseTimeSum += serverResponseTime;
        } else {
            this.serverResponseTimeSum = serverResponseTime;
        }
    }

    @Override
    public long getServerResponseTimeSum() {
        return serverResponseTimeSum;
    }

    @Override
    protected void setServerResponseTimeMax(final long serverResponseTime) {
        // Example: a current max of 40 stays 40 for an input of 25 and becomes 60 for an input of
        // 60; a current max that fails isValidLongValue takes the input whatever its size.
        if (isValidLongValue(this.maxServerResponseTime)) {
            if (this.maxServerResponseTime < serverResponseTime) {
                this.maxServerResponseTime = serverResponseTime;
            }
        } else {
            this.maxServerResponseTime = serverResponseTime;
        }
    }

    @Override
    public long getServerResponseTimeMax() {
        return this.maxServerResponseTime;
    }


    @Override
    protected void addCountResponses(long artCountResponses) {
        // Same sum-or-replace rule as addServerResponseTime; each add method below applies it to
        // its own field only.
        if (isValidLongValue(countResponsesSum)) {
            this.countResponsesSum += artCountResponses;
        } else {
            this.countResponsesSum = artCountResponses;
        }
    }

    @Override
    public long getCountResponsesSum() {
        return countResponsesSum;
    }

    @Override
    protected void addLivewireConnectionLost(long connectionLost) {
        if (isValidLongValue(livewireConnectionLostSum)) {
            this.livewireConnectionLostSum += connectionLost;
        } else {
            this.livewireConnectionLostSum = connectionLost;
        }
    }

    @Override
    public long getLivewireConnectionLost() {
        return livewireConnectionLostSum;
    }

    @Override
    protected void addLivewireConnectionRefused(long connectionRefused) {
        if (isValidLongValue(livewireConnectionRefusedSum)) {
            this.livewireConnectionRefusedSum += connectionRefused;
        } else {
            this.livewireConnectionRefusedSum = connectionRefused;
        }
    }

    @Override
    public long getLivewireConnectionRefused() {
        return livewireConnectionRefusedSum;
    }

    @Override
    protected void addLivewireZeroWindow(long zeroWindow) {
        if (isValidLongValue(livewireZeroWindowSum)) {
            this.livewireZeroWindowSum += zeroWindow;
        } else {
            this.livewireZeroWindowSum = zeroWindow;
        }
    }

    @Override
    public long getLivewireZeroWindow() {
        return livewireZeroWindowSum;
    }

    @Override
    protected void addLivewireLowWindow(long lowWindow) {
        if (isValidLongValue(livewireLowWindowSum)) {
            this.livewireLowWindowSum += lowWindow;
        } else {
            this.livewireLowWindowSum = lowWindow;
        }
    }

    @Override
    public long getLivewireLowWindow() {
        return livewireLowWindowSum;
    }

    @Override
    protected void addTotalTransactionTime(long artTotalTransactionTimeSum) {
        if (isValidLongValue(this.totalTransactionTimeSum)) {
            this.totalTransactionTimeSum += artTotalTransactionTimeSum;
        } else {
            this.totalTransactionTimeSum = artTotalTransactionTimeSum;
        }
    }

    @Override
    public long getTotalTransactionTimeSum() {
        return totalTransactionTimeSum;
    }

    @Override
    protected void addTransactions(long artTransactions) {
        if (isValidLongValue(transactionsSum)) {
            this.transactionsSum += artTransactions;
        } else {
            this.transactionsSum = artTransactions;
        }
    }

    @Override
    public long getTransactionsSum() {
        return transactionsSum;
    }

    @Override
    public void addCountRetransmissions(long artCountRetransmission) {
        if (isValidLongValue(countRetransmissionsSum)) {
            this.countRetransmissionsSum += artCountRetransmission;
        } else {
            this.countRetransmissionsSum = artCountRetransmission;
        }
    }

    @Override
    public long getCountRetransmissionsSum() {
        return countRetransmissionsSum;
    }

    @Override
    protected void addServerNetworkTimeSum(long artServerNetworkTimeSum) {
        if (isValidLongValue(serverNetworkTimeSum)) {
            this.serverNetworkTimeSum += artServerNetworkTimeSum;
        } else {
            this.serverNetworkTimeSum = artServerNetworkTimeSum;
        }
    }

    @Override
    public long getServerNetworkTimeSum() {
        return serverNetworkTimeSum;
    }

    @Override
    protected void setServerNetworkTimeMax(final long serverNetworkTimeMax) {
        // Same keep-the-larger rule as setServerResponseTimeMax, applied to the server network
        // time maximum.
        if (isValidLongValue(this.maxServerNetworkTime)) {
            if (this.maxServerNetworkTime < serverNetworkTimeMax) {
                this.maxServerNetworkTime = serverNetworkTimeMax;
            }
        } else {
            this.maxServerNetworkTime = serverNetworkTimeMax;
        }
    }

    @Override
    public long getServerNetworkTimeMax() {
        return this.maxServerNetworkTime;
    }

    @Override
    protected void addClientNetworkTimeSum(long artClientNetworkTimeSum) {
        if (isValidLongValue(clientNetworkTimeSum)) {
            this.clientNetworkTimeSum += artClientNetworkTimeSum;
        } else {
            this.clientNetworkTimeSum = artClientNetworkTimeSum;
        }
    }

    @Override
    public long getClientNetworkTimeSum() {
        return clientNetworkTimeSum;
    }

    @Override
    protected void setClientNetworkTimeMax(final long clientNetworkTimeMax) {
        if (isValidLongValue(this.maxClientNetworkTime)) {
            if (this.maxClientNetworkTime < clientNetworkTimeMax) {
                this.maxClientNetworkTime = clientNetworkTimeMax;
            }
        } else {
            this.maxClientNetworkTime = clientNetworkTimeMax;
        }
    }

    @Override
    public long getClientNetworkTimeMax() {
        return this.maxClientNetworkTime;
    }

    @Override
    protected void addNetworkTimeSum(long artNetworkTimeSum) {
        if (isValidLongValue(networkTimeSum)) {
            this.networkTimeSum += artNetworkTimeSum;
        } else {
            this.networkTimeSum = artNetworkTimeSum;
        }
    }

    @Override
    public long getNetworkTimeSum() {
        return networkTimeSum;
    }

    @Override
    protected void setNetworkTimeMax(final long networkTimeMax) {
        if (isValidLongValue(this.maxNetworkTime)) {
            if (this.maxNetworkTime < networkTimeMax) {
                this.maxNetworkTime = networkTimeMax;
            }
        } else {
            this.maxNetworkTime = networkTimeMax;
        }
        if (this.maxNetworkTime < networkTimeMax) {
            this.maxNetworkTime = networkTimeMax;
        }
    }

    @Override
    public long getNetworkTimeMax() {
        return this.maxNetworkTime;
    }

    @Override
    protected void addNewConnections(long newConnections) {
        if (isValidLongValue(newConnectionsSum)) {
            this.newConnectionsSum += newConnections;
        } else {
            this.newConnectionsSum = newConnections;
        }
    }

    @Override
    public long getNewConnectionsSum() {
        return newConnectionsSum;
    }

    @Override
    protected void addServerNetworkTimeNumSamples(long serverNetworkTimeNumSamples) {
        // The parameter shadows the field, so the this. prefix is what makes the check and the
        // update hit the field rather than the argument.
        if (isValidLongValue(this.serverNetworkTimeNumSamples)) {
            this.serverNetworkTimeNumSamples += serverNetworkTimeNumSamples;
        } else {
            this.serverNetworkTimeNumSamples = serverNetworkTimeNumSamples;
        }
    }

    @Override
    public long getServerNetworkTimeNumSamples() {
        return serverNetworkTimeNumSamples;
    }

    @Override
    protected void addClientNetworkTimeNumSamples(long clientNetworkTimeNumSamples) {
        if (isValidLongValue(this.clientNetworkTimeNumSamples)) {
            this.clientNetworkTimeNumSamples += clientNetworkTimeNumSamples;
        } else {
            this.clientNetworkTimeNumSamples = clientNetworkTimeNumSamples;
        }
    }

    @Override
    public long getClientNetworkTimeNumSamples() {
        return clientNetworkTimeNumSamples;
    }

    @Override
    protected void addNetworkTimeNumSamples(long networkTimeNumSamples) {
        if (isValidLongValue(this.networkTimeNumSamples)) {
            this.networkTimeNumSamples += networkTimeNumSamples;
        } else {
            this.networkTimeNumSamples = networkTimeNumSamples;
        }
    }

    @Override
    public long getNetworkTimeNumSamples() {
        return networkTimeNumSamples;
    }

    @Override
    protected void addMaceServerBytes(long maceServerBytes) {
        if (isValidLongValue(maceServerBytesSum)) {
            this.maceServerBytesSum += maceServerBytes;
        } else {
            this.maceServerBytesSum = maceServerBytes;
        }
    }

    @Override
    public long getMaceServerBytes() {
        return maceServerBytesSum;
    }

    @Override
    protected void addMaceClientBytes(long maceClientBytes) {
        if (isValidLongValue(maceClientBytesSum)) {
            this.maceClientBytesSum += maceClientBytes;
        } else {
            this.maceClientBytesSum = maceClientBytes;
        }
    }

    @Override
    public long getMaceClientBytes() {
        return maceClientBytesSum;
    }

    @Override
    protected void addArtServerBytes(long artServerBytes) {
        if (isValidLongValue(artServerBytesSum)) {
            this.artServerBytesSum += artServerBytes;
        } else {
            this.artServerBytesSum = artServerBytes;
        }
    }

    @Override
    public long getArtServerBytes() {
        return artServerBytesSum;
    }

    @Override
    protected void addArtClientBytes(long artClientBytes) {
        if (isValidLongValue(artClientBytesSum)) {
            this.artClientBytesSum += artClientBytes;
        } else {
            this.artClientBytesSum = artClientBytes;
        }
    }

    @Override
    public long getArtClientBytes() {
        return artClientBytesSum;
    }

    @Override
    public AbstractAvcStatsAggregator copy() {
        return new AvcStatsAggregatorImpl(this);
    }
}

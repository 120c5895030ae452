/*
 * Holds one immutable set of 24 long counters (sums, maxima and sample counts) for AVC statistics,
 * which callers read through per-counter getters or by enum key through getLongStatistic.
 * Instances are created only through the nested Builder. The Builder starts every counter at zero,
 * at one shared value, or as a copy of an existing instance, and callers then overwrite single
 * counters before build() hands all of them to the private constructor. Because the fields are
 * final primitives set once, a built instance never changes, and later Builder calls cannot reach
 * it.
 */
package com.melritix.lanet.commons.core.netflow.avc;

import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

/**
 * The annotation only documents the contract. Immutability itself comes from the final primitive
 * fields, the private constructor and the lack of any mutators, so adding a non-final or mutable
 * field would break the promise without any compile error.
 */
@Immutable
public class AvcStatistics {
    /**
     * Built by the no-argument Builder, whose long fields keep Java's default of 0, so every
     * getter and every getLongStatistic lookup on this shared instance returns 0.
     */
    public static final AvcStatistics ALL_ZERO_INSTANCE = new AvcStatistics.Builder().build();

    /**
     * No counter is range-checked anywhere in this class, so negative values, or values a caller
     * has already wrapped by long overflow, are stored and returned exactly as given.
     */
    private final long serverResponseTimeSum;
    private final long serverResponseTimeMax;
    private final long countResponsesSum;
    private final long totalTransactionTimeSum;
    private final long transactionsSum;
    private final long countRetransmissionsSum;
    private final long serverNetworkTimeSum;
    private final long serverNetworkTimeMax;
    private final long clientNetworkTimeSum;
    private final long clientNetworkTimeMax;
    private final long networkTimeSum;
    private final long networkTimeMax;
    private final long newConnectionsSum;
    private final long serverNetworkTimeNumSamples;
    private final long clientNetworkTimeNumSamples;
    private final long networkTimeNumSamples;

    private final long maceServerBytesSum;
    private final long maceClientBytesSum;

    private final long artServerBytesSum;
    private final long artClientBytesSum;

    /**
     * These four fields are keyed in getLongStatistic by enum constants that lack the _SUM suffix
     * used in the field and getter names.
     */
    private final long livewireConnectionLostSum;
    private final long livewireConnectionRefusedSum;
    private final long livewireZeroWindowSum;
    private final long livewireLowWindowSum;

    /**
     * Private, so the Builder is the only way to create an instance. All 24 parameters are plain
     * longs passed by position, so two arguments swapped in build() would still compile and would
     * silently store values under the wrong counters.
     */
    private AvcStatistics(final long serverResponseTimeSum, final long serverResponseTimeMax, final long countResponsesSum,
                          final long totalTransactionTimeSum, final long transactionsSum, final long countRetransmissionsSum,
                          final long serverNetworkTimeSum, final long serverNetworkTimeMax, final long clientNetworkTimeSum,
                          final long clientNetworkTimeMax, final long networkTimeSum, final long networkTimeMax,
                          final long newConnectionsSum, final long serverNetworkTimeNumSamples, final long clientNetworkTimeNumSamples,
                          final long networkTimeNumSamples, final long maceServerBytesSum, final long maceClientBytesSum,
                          final long artServerBytesSum, final long artClientBytesSum,
                          final long livewireConnectionLostSum, final long livewireConnectionRefusedSum,
                          final long livewireZeroWindowSum, final long livewireLowWindowSum) {
        this.serverResponseTimeSum = serverResponseTimeSum;
        this.serverResponseTimeMax = serverResponseTimeMax;
        this.countResponsesSum = countResponsesSum;
        this.totalTransactionTimeSum = totalTransactionTimeSum;
        this.transactionsSum = transactionsSum;
        this.countRetransmissionsSum = countRetransmissionsSum;
        this.serverNetworkTimeSum = serverNetworkTimeSum;
        this.serverNetworkTimeMax = serverNetworkTimeMax;
        this.clientNetworkTimeSum = clientNetworkTimeSum;
        this.clientNetworkTimeMax = clientNetworkTimeMax;
        this.networkTimeSum = networkTimeSum;
        this.networkTimeMax = networkTimeMax;
        this.newConnectionsSum = newConnectionsSum;
        this.serverNetworkTimeNumSamples = serverNetworkTimeNumSamples;
        this.clientNetworkTimeNumSamples = clientNetworkTimeNumSamples;
        this.networkTimeNumSamples = networkTimeNumSamples;
        this.maceServerBytesSum = maceServerBytesSum;
        this.maceClientBytesSum = maceClientBytesSum;
        this.artServerBytesSum = artServerBytesSum;
        this.artClientBytesSum = artClientBytesSum;
        this.livewireConnectionLostSum = livewireConnectionLostSum;
        this.livewireConnectionRefusedSum = livewireConnectionRefusedSum;
        this.livewireZeroWindowSum = livewireZeroWindowSum;
        this.livewireLowWindowSum = livewireLowWindowSum;
    }

    /**
     * Resolves a counter by enum key in three steps: reject a null key, reject a key whose
     * declared value class is not Long, then map the key to its field through the switch. It
     * returns the same value as the matching named getter.
     */
    public long getLongStatistic(final AvcStatistic avcStatistic) {
        ValidationUtils.checkNull(avcStatistic);

        // Compares Class references by identity, which is enough for one class loader. A constant
        // whose getValueClass() is, for example, Double.class fails here with an
        // IllegalArgumentException naming the constant, before the switch is reached.
        if (avcStatistic.getValueClass() != Long.class) {
            throw new IllegalArgumentException(String.format("%s would not return a Long value", avcStatistic.name()));
        }

        // Each case returns one field unchanged. The enum constant TOTAL_TRANSACTIONS_TIME_SUM
        // reads the field totalTransactionTimeSum, because the constant and field names differ by
        // the plural.
        switch (avcStatistic) {
            case SERVER_RESPONSE_TIME_SUM:
                return serverResponseTimeSum;

            case SERVER_RESPONSE_TIME_MAX:
                return serverResponseTimeMax;

            case COUNT_RESPONSES_SUM:
                return countResponsesSum;

            case TOTAL_TRANSACTIONS_TIME_SUM:
                return totalTransactionTimeSum;

            case TRANSACTIONS_SUM:
                return transactionsSum;

            case COUNT_RETRANSMISSIONS_SUM:
                return countRetransmissionsSum;

            case SERVER_NETWORK_TIME_SUM:
                return serverNetworkTimeSum;

            case SERVER_NETWORK_TIME_MAX:
                return serverNetworkTimeMax;

            case CLIENT_NETWORK_TIME_SUM:
                return clientNetworkTimeSum;

            case CLIENT_NETWORK_TIME_MAX:
                return clientNetworkTimeMax;

            case NETWORK_TIME_SUM:
                return networkTimeSum;

            case NETWORK_TIME_MAX:
                return networkTimeMax;

            case NEW_CONNECTIONS_SUM:
                return newConnectionsSum;

            case SERVER_NETWORK_TIME_NUM_SAMPLES:
                return serverNetworkTimeNumSamples;

            case CLIENT_NETWORK_TIME_NUM_SAMPLES:
                return clientNetworkTimeNumSamples;

            case NETWORK_TIME_NUM_SAMPLES:
                return networkTimeNumSamples;

            case MACE_SERVER_BYTES_SUM:
                return maceServerBytesSum;

            case MACE_CLIENT_BYTES_SUM:
                return maceClientBytesSum;

            case ART_SERVER_BYTES_SUM:
                return artServerBytesSum;

            case ART_CLIENT_BYTES_SUM:
                return artClientBytesSum;

            // The LIVEWIRE_* constants map to the fields ending in Sum, so searching for the
            // constant name alone will not find the field.
            case LIVEWIRE_CONNECTION_LOST:
                return livewireConnectionLostSum;

            case LIVEWIRE_CONNECTION_REFUSED:
                return livewireConnectionRefusedSum;

            case LIVEWIRE_ZERO_WINDOW:
                return livewireZeroWindowSum;

            case LIVEWIRE_LOW_WINDOW:
                return livewireLowWindowSum;

            // Reached only by an AvcStatistic whose value class is Long but which has no case
            // above. Supporting a new Long-valued constant needs a field, a constructor parameter,
            // a getter, a Builder field and setter, a copy line in the copying Builder
            // constructor, and a case here, or lookups of that constant fail at runtime.
            default:
                throw new IllegalArgumentException(String.format("%s is currently not handled", avcStatistic.name()));
        }
    }

    /**
     * The named getters skip the null and type checks of getLongStatistic. The copying Builder
     * constructor reads every counter through them.
     */
    public long getServerResponseTimeSum() {
        return serverResponseTimeSum;
    }

    public long getServerResponseTimeMax() {
        return serverResponseTimeMax;
    }

    public long getCountResponsesSum() {
        return countResponsesSum;
    }

    public long getTotalTransactionTimeSum() {
        return totalTransactionTimeSum;
    }

    public long getTransactionsSum() {
        return transactionsSum;
    }

    public long getCountRetransmissionsSum() {
        return countRetransmissionsSum;
    }

    public long getServerNetworkTimeSum() {
        return serverNetworkTimeSum;
    }

    public long getServerNetworkTimeMax() {
        return serverNetworkTimeMax;
    }

    public long getClientNetworkTimeSum() {
        return clientNetworkTimeSum;
    }

    public long getClientNetworkTimeMax() {
        return clientNetworkTimeMax;
    }

    public long getNetworkTimeSum() {
        return networkTimeSum;
    }

    public long getNetworkTimeMax() {
        return networkTimeMax;
    }

    public long getNewConnectionsSum() {
        return newConnectionsSum;
    }

    public long getServerNetworkTimeNumSamples() {
        return serverNetworkTimeNumSamples;
    }

    public long getClientNetworkTimeNumSamples() {
        return clientNetworkTimeNumSamples;
    }

    public long getNetworkTimeNumSamples() {
        return networkTimeNumSamples;
    }

    public long getMaceServerBytesSum() {
        return maceServerBytesSum;
    }

    public long getMaceClientBytesSum() {
        return maceClientBytesSum;
    }

    public long getArtServerBytesSum() {
        return artServerBytesSum;
    }

    public long getArtClientBytesSum() {
        return artClientBytesSum;
    }

    public long getLivewireConnectionLostSum() {
        return livewireConnectionLostSum;
    }

    public long getLivewireConnectionRefusedSum() {
        return livewireConnectionRefusedSum;
    }

    public long getLivewireZeroWindowSum() {
        return livewireZeroWindowSum;
    }

    public long getLivewireLowWindowSum() {
        return livewireLowWindowSum;
    }

    /**
     * A mutable, unsynchronized accumulator of the same 24 counters, so one Builder should not be
     * filled from several threads at once. The with* setters apply no validation and return this
     * for chaining, and a repeated call to the same setter keeps only the last value.
     */
    public static class Builder {
        private long serverResponseTimeSum;
        private long serverResponseTimeMax;
        private long countResponsesSum;
        private long totalTransactionTimeSum;
        private long transactionsSum;
        private long countRetransmissionsSum;
        private long serverNetworkTimeSum;
        private long serverNetworkTimeMax;
        private long clientNetworkTimeSum;
        private long clientNetworkTimeMax;
        private long networkTimeSum;
        private long networkTimeMax;
        private long newConnectionsSum;
        private long serverNetworkTimeNumSamples;
        private long clientNetworkTimeNumSamples;
        private long networkTimeNumSamples;
        private long maceServerBytesSum;
        private long maceClientBytesSum;
        private long artServerBytesSum;
        private long artClientBytesSum;
        private long livewireConnectionLostSum;
        private long livewireConnectionRefusedSum;
        private long livewireZeroWindowSum;
        private long livewireLowWindowSum;

        /**
         * Leaves every counter at Java's default of 0, which gives the same values as
         * ALL_ZERO_INSTANCE once built.
         */
        public Builder() {
        }

        /**
         * Seeds all 24 counters with one value. For example, new
         * Builder(5).withServerResponseTimeMax(9).build() returns 9 for that maximum and 5 for
         * each of the other 23 counters.
         */
        public Builder(final long initialValue) {
            this.serverResponseTimeSum = initialValue;
            this.serverResponseTimeMax = initialValue;
            this.countResponsesSum = initialValue;
            this.totalTransactionTimeSum = initialValue;
            this.transactionsSum = initialValue;
            this.countRetransmissionsSum = initialValue;
            this.serverNetworkTimeSum = initialValue;
            this.serverNetworkTimeMax = initialValue;
            this.clientNetworkTimeSum = initialValue;
            this.clientNetworkTimeMax = initialValue;
            this.networkTimeSum = initialValue;
            this.networkTimeMax = initialValue;
            this.newConnectionsSum = initialValue;
            this.serverNetworkTimeNumSamples = initialValue;
            this.clientNetworkTimeNumSamples = initialValue;
            this.networkTimeNumSamples = initialValue;
            this.maceServerBytesSum = initialValue;
            this.maceClientBytesSum = initialValue;
            this.artServerBytesSum = initialValue;
            this.artClientBytesSum = initialValue;
            this.livewireConnectionLostSum = initialValue;
            this.livewireConnectionRefusedSum = initialValue;
            this.livewireZeroWindowSum = initialValue;
            this.livewireLowWindowSum = initialValue;
        }

        /**
         * Copies all 24 counters from an existing instance, after ValidationUtils.checkNull has
         * inspected the argument, so callers can change a few counters and build a new instance.
         * The source is immutable, so later setter calls on this Builder never affect it.
         */
        public Builder(final AvcStatistics initialValues) {
            ValidationUtils.checkNull(initialValues);

            this.serverResponseTimeSum = initialValues.getServerResponseTimeSum();
            this.serverResponseTimeMax = initialValues.getServerResponseTimeMax();
            this.countResponsesSum = initialValues.getCountResponsesSum();
            this.totalTransactionTimeSum = initialValues.getTotalTransactionTimeSum();
            this.transactionsSum = initialValues.getTransactionsSum();
            this.countRetransmissionsSum = initialValues.getCountRetransmissionsSum();
            this.serverNetworkTimeSum = initialValues.getServerNetworkTimeSum();
            this.serverNetworkTimeMax = initialValues.getServerNetworkTimeMax();
            this.clientNetworkTimeSum = initialValues.getClientNetworkTimeSum();
            this.clientNetworkTimeMax = initialValues.getClientNetworkTimeMax();
            this.networkTimeSum = initialValues.getNetworkTimeSum();
            this.networkTimeMax = initialValues.getNetworkTimeMax();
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
         * This setter and each with* setter below overwrite exactly one counter and leave the
         * other 23 as they were set by the chosen constructor or by earlier calls.
         */
        public Builder withServerResponseTimeSum(final long serverResponseTimeSum) {
            this.serverResponseTimeSum = serverResponseTimeSum;
            return this;
        }

        public Builder withServerResponseTimeMax(final long serverResponseTimeMax) {
            this.serverResponseTimeMax = serverResponseTimeMax;
            return this;
        }

        public Builder withCountResponsesSum(final long countResponsesSum) {
            this.countResponsesSum = countResponsesSum;
            return this;
        }

        /**
         * Fills the counter that getLongStatistic returns for TOTAL_TRANSACTIONS_TIME_SUM.
         */
        public Builder withTotalTransactionTimeSum(final long totalTransactionTimeSum) {
            this.totalTransactionTimeSum = totalTransactionTimeSum;
            return this;
        }

        public Builder withTransactionsSum(final long transactionsSum) {
            this.transactionsSum = transactionsSum;
            return this;
        }

        public Builder withCountRetransmissionsSum(final long countRetransmissionsSum) {
            this.countRetransmissionsSum = countRetransmissionsSum;
            return this;
        }

        public Builder withServerNetworkTimeSum(final long serverNetworkTimeSum) {
            this.serverNetworkTimeSum = serverNetworkTimeSum;
            return this;
        }

        public Builder withServerNetworkTimeMax(final long serverNetworkTimeMax) {
            this.serverNetworkTimeMax = serverNetworkTimeMax;
            return this;
        }

        public Builder withClientNetworkTimeSum(final long clientNetworkTimeSum) {
            this.clientNetworkTimeSum = clientNetworkTimeSum;
            return this;
        }

        public Builder withClientNetworkTimeMax(final long clientNetworkTimeMax) {
            this.clientNetworkTimeMax = clientNetworkTimeMax;
            return this;
        }

        public Builder withNetworkTimeSum(final long networkTimeSum) {
            this.networkTimeSum = networkTimeSum;
            return this;
        }

        public Builder withNetworkTimeMax(final long networkTimeMax) {
            this.networkTimeMax = networkTimeMax;
            return this;
        }

        public Builder withNewConnectionsSum(final long newConnectionsSum) {
            this.newConnectionsSum = newConnectionsSum;
            return this;
        }

        /**
         * The three *NumSamples counters are stored independently of the matching time sums and
         * maxima. Nothing here keeps them consistent, so the caller must set each one.
         */
        public Builder withServerNetworkTimeNumSamples(final long serverNetworkTimeNumSamples) {
            this.serverNetworkTimeNumSamples = serverNetworkTimeNumSamples;
            return this;
        }

        public Builder withClientNetworkTimeNumSamples(final long clientNetworkTimeNumSamples) {
            this.clientNetworkTimeNumSamples = clientNetworkTimeNumSamples;
            return this;
        }

        public Builder withNetworkTimeNumSamples(final long networkTimeNumSamples) {
            this.networkTimeNumSamples = networkTimeNumSamples;
            return this;
        }

        /**
         * The MACE and ART byte counters are separate server and client fields, and each side must
         * be set on its own.
         */
        public Builder withMaceServerBytesSum(final long maceServerBytesSum) {
            this.maceServerBytesSum = maceServerBytesSum;
            return this;
        }

        public Builder withMaceClientBytesSum(final long maceClientBytesSum) {
            this.maceClientBytesSum = maceClientBytesSum;
            return this;
        }

        public Builder withArtServerBytesSum(final long artServerBytesSum) {
            this.artServerBytesSum = artServerBytesSum;
            return this;
        }

        public Builder withArtClientBytesSum(final long artClientBytesSum) {
            this.artClientBytesSum = artClientBytesSum;
            return this;
        }

        /**
         * The livewire setters fill the counters that getLongStatistic returns for the LIVEWIRE_*
         * constants.
         */
        public Builder withLivewireConnectionLostSum(final long livewireConnectionLostSum) {
            this.livewireConnectionLostSum = livewireConnectionLostSum;
            return this;
        }

        public Builder withLivewireConnectionRefusedSum(final long livewireConnectionRefusedSum) {
            this.livewireConnectionRefusedSum = livewireConnectionRefusedSum;
            return this;
        }

        public Builder withLivewireZeroWindowSum(final long livewireZeroWindowSum) {
            this.livewireZeroWindowSum = livewireZeroWindowSum;
            return this;
        }

        public Builder withLivewireLowWindowSum(final long livewireLowWindowSum) {
            this.livewireLowWindowSum = livewireLowWindowSum;
            return this;
        }

        /**
         * Passes the current values positionally to the private constructor, so the argument order
         * must stay in step with its parameter list. The Builder keeps its values afterwards, so
         * calling build() again returns a new instance with the same counters, and further setter
         * calls only affect later builds.
         */
        public AvcStatistics build() {
            return new AvcStatistics(serverResponseTimeSum, serverResponseTimeMax, countResponsesSum,
                    totalTransactionTimeSum, transactionsSum, countRetransmissionsSum,
                    serverNetworkTimeSum, serverNetworkTimeMax, clientNetworkTimeSum,
                    clientNetworkTimeMax, networkTimeSum, networkTimeMax,
                    newConnectionsSum, serverNetworkTimeNumSamples, clientNetworkTimeNumSamples,
                    networkTimeNumSamples, maceServerBytesSum, maceClientBytesSum,
                    artServerBytesSum, artClientBytesSum,
                    livewireConnectionLostSum, livewireConnectionRefusedSum,
                    livewireZeroWindowSum, livewireLowWindowSum);
        }

    }
}

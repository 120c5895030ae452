/*
 * Accumulates AVC statistics into storage that subclasses supply through abstract add, set and get
 * methods. Input comes either from ready-made AvcStatistics objects or from raw flow DataRecords.
 * An optional sentinel given to the constructor marks a value as absent: isValidLongValue and
 * every extraction path skip, or report, values equal to it. Sums and counters are added as they
 * arrive, response and sample counts pass through NFUtils.adjustAvcCount, and a missing maximum is
 * replaced by the rounded average of its sum over its count. The DataRecord path returns the
 * statistics it could not fill, and toAvcStatistics turns the subclass state back into an
 * AvcStatistics.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.avc;

import com.melritix.commons.log.BatchingItemLogger;
import com.melritix.commons.log.KeyedBatchingItemLoggers;
import com.melritix.lanet.commons.core.netflow.avc.AvcStatistic;
import com.melritix.lanet.commons.core.netflow.avc.AvcStatistics;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;

import java.io.Serializable;
import java.time.Duration;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.util.ValidationUtils.checkNull;

public abstract class AbstractAvcStatsAggregator implements Serializable {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * One batching logger per key, keyed by exporter ID in extractNumber. It logs read failures at
     * WARN over a fixed five-minute batch with distinct items, so a noisy exporter yields one
     * batched warning per period instead of one line per bad field.
     */
    private static final KeyedBatchingItemLoggers KEYED_BATCHING_ITEM_LOGGERS = new KeyedBatchingItemLoggers(
            new BatchingItemLogger.BatchingItemLoggerConfigBuilder(LOGGER, Level.WARN, "Unable to extract info element IDs from exporter ID \"%s\": {}", Duration.ofMinutes(5).toMillis())
            .withDistinctItems(true)
            .withBatchingMillisAsFixedBatchDuration(true)
            .build());

    /**
     * Each delay kind has a pair of sets used by addAvcStatisticsFromDataRecord2. The AVG set
     * lists the sum and count that must not be in the missing set. The MAX set lists everything
     * that must have been requested, including the maximum itself, before that maximum is derived
     * from the average.
     */
    private static final Set<AvcStatistic> RESPONSE_TIME_AVG_STATS = Collections.unmodifiableSet(
            EnumSet.of(AvcStatistic.SERVER_RESPONSE_TIME_SUM, AvcStatistic.COUNT_RESPONSES_SUM)
    );
    private static final Set<AvcStatistic> RESPONSE_TIME_MAX_STATS = Collections.unmodifiableSet(
            EnumSet.of(AvcStatistic.SERVER_RESPONSE_TIME_MAX, AvcStatistic.SERVER_RESPONSE_TIME_SUM, AvcStatistic.COUNT_RESPONSES_SUM)
    );

    /**
     * Same pairing as the response-time sets, for client network time with its own sample count.
     */
    private static final Set<AvcStatistic> CLIENT_DELAY_AVG_STATS = Collections.unmodifiableSet(
            EnumSet.of(AvcStatistic.CLIENT_NETWORK_TIME_SUM, AvcStatistic.CLIENT_NETWORK_TIME_NUM_SAMPLES)
    );
    private static final Set<AvcStatistic> CLIENT_DELAY_MAX_STATS = Collections.unmodifiableSet(
            EnumSet.of(AvcStatistic.CLIENT_NETWORK_TIME_MAX, AvcStatistic.CLIENT_NETWORK_TIME_SUM, AvcStatistic.CLIENT_NETWORK_TIME_NUM_SAMPLES)
    );

    /**
     * Same pairing, for server network time and its sample count.
     */
    private static final Set<AvcStatistic> SERVER_DELAY_AVG_STATS = Collections.unmodifiableSet(
            EnumSet.of(AvcStatistic.SERVER_NETWORK_TIME_SUM, AvcStatistic.SERVER_NETWORK_TIME_NUM_SAMPLES)
    );
    private static final Set<AvcStatistic> SERVER_DELAY_MAX_STATS = Collections.unmodifiableSet(
            EnumSet.of(AvcStatistic.SERVER_NETWORK_TIME_MAX, AvcStatistic.SERVER_NETWORK_TIME_SUM, AvcStatistic.SERVER_NETWORK_TIME_NUM_SAMPLES)
    );

    /**
     * Same pairing, for overall network time and its sample count.
     */
    private static final Set<AvcStatistic> NETWORK_DELAY_AVG_STATS = Collections.unmodifiableSet(
            EnumSet.of(AvcStatistic.NETWORK_TIME_SUM, AvcStatistic.NETWORK_TIME_NUM_SAMPLES)
    );
    private static final Set<AvcStatistic> NETWORK_DELAY_MAX_STATS = Collections.unmodifiableSet(
            EnumSet.of(AvcStatistic.NETWORK_TIME_MAX, AvcStatistic.NETWORK_TIME_SUM, AvcStatistic.NETWORK_TIME_NUM_SAMPLES)
    );

    /**
     * True only when a sentinel was given. When false, isValidLongValue accepts every value,
     * including 0 and negatives.
     */
    private final boolean hasInvalidValue;
    /**
     * The sentinel itself. It is meaningful only while hasInvalidValue is true; otherwise the 0
     * stored here is just a placeholder and is never compared against.
     */
    private final long invalidLong;

    /**
     * A null argument disables sentinel handling entirely. A non-null one, for example -1, makes
     * every -1 read or stored be treated as "no value".
     */
    public AbstractAvcStatsAggregator(Long invalidValue) {
        hasInvalidValue = invalidValue != null;
        invalidLong = hasInvalidValue ? invalidValue : 0L; // We need a non-null default value for invalidLong
    }

    /**
     * Merges one prebuilt statistics object into this aggregator. Plain sums come first, then
     * normalized counts, then maxima. The maxima must run last because their fallback averages use
     * the counts computed earlier in this same call, not the subclass totals.
     */
    public void addAvcStatistics(AvcStatistics avcStatistics) {
        // A null argument is rejected here, before any subclass add method is called, so nothing
        // is half-merged.
        checkNull(avcStatistics);

        // Each sum below is forwarded only when it is not the sentinel. With no sentinel
        // configured, every value, including 0, is forwarded.
        if (isValidLongValue(avcStatistics.getMaceClientBytesSum())) {
            addMaceClientBytes(avcStatistics.getMaceClientBytesSum());
        }

        if (isValidLongValue(avcStatistics.getMaceServerBytesSum())) {
            addMaceServerBytes(avcStatistics.getMaceServerBytesSum());
        }

        if (isValidLongValue(avcStatistics.getArtClientBytesSum())) {
            addArtClientBytes(avcStatistics.getArtClientBytesSum());
        }

        if (isValidLongValue(avcStatistics.getArtServerBytesSum())) {
            addArtServerBytes(avcStatistics.getArtServerBytesSum());
        }

        if (isValidLongValue(avcStatistics.getTotalTransactionTimeSum())) {
            addTotalTransactionTime(avcStatistics.getTotalTransactionTimeSum());
        }

        if (isValidLongValue(avcStatistics.getTransactionsSum())) {
            addTransactions(avcStatistics.getTransactionsSum());
        }

        if (isValidLongValue(avcStatistics.getCountRetransmissionsSum())) {
            addCountRetransmissions(avcStatistics.getCountRetransmissionsSum());
        }

        if (isValidLongValue(avcStatistics.getServerResponseTimeSum())) {
            addServerResponseTime(avcStatistics.getServerResponseTimeSum());
        }

        if (isValidLongValue(avcStatistics.getClientNetworkTimeSum())) {
            addClientNetworkTimeSum(avcStatistics.getClientNetworkTimeSum());
        }

        if (isValidLongValue(avcStatistics.getServerNetworkTimeSum())) {
            addServerNetworkTimeSum(avcStatistics.getServerNetworkTimeSum());
        }

        if (isValidLongValue(avcStatistics.getNetworkTimeSum())) {
            addNetworkTimeSum(avcStatistics.getNetworkTimeSum());
        }

        if (isValidLongValue(avcStatistics.getNewConnectionsSum())) {
            addNewConnections(avcStatistics.getNewConnectionsSum());
        }

        if (isValidLongValue(avcStatistics.getLivewireConnectionLostSum())) {
            addLivewireConnectionLost(avcStatistics.getLivewireConnectionLostSum());
        }

        if (isValidLongValue(avcStatistics.getLivewireConnectionRefusedSum())) {
            addLivewireConnectionRefused(avcStatistics.getLivewireConnectionRefusedSum());
        }

        if (isValidLongValue(avcStatistics.getLivewireZeroWindowSum())) {
            addLivewireZeroWindow(avcStatistics.getLivewireZeroWindowSum());
        }

        if (isValidLongValue(avcStatistics.getLivewireLowWindowSum())) {
            addLivewireLowWindow(avcStatistics.getLivewireLowWindowSum());
        }

        // The response count is only meaningful together with its time sum, so both must be valid
        // before the count is normalized and added.
        long timeSum = avcStatistics.getServerResponseTimeSum();
        long count = avcStatistics.getCountResponsesSum();
        long countResponsesSum = 0;

        if (isValidLongValue(timeSum) && isValidLongValue(count)) {
            // The count is normalized against its time sum by NFUtils.adjustAvcCount. Only a
            // positive result is added, and that result is remembered for the maximum fallback
            // below.
            count = NFUtils.adjustAvcCount(timeSum, count);
            if (count > 0) {
                addCountResponses(count);
                countResponsesSum = count;
            }
        }

        // Sample counts for network times prefer the statistic's own sample counter, which covers
        // long-lived connections. When that counter is the sentinel, the new-connections sum is
        // used as the count instead.
        timeSum = avcStatistics.getServerNetworkTimeSum();
        long longLivedCountValue = avcStatistics.getServerNetworkTimeNumSamples();
        long regularCountValue = avcStatistics.getNewConnectionsSum();
        long serverNetworkTimeNumSamples = 0;

        if (isValidLongValue(timeSum)) {

            // Reset here because count still holds the response count from the previous block.
            // Without the reset, a time sum with neither counter valid would reuse that stale
            // value.
            count = 0L;

            if (isValidLongValue(longLivedCountValue)) {
                count = NFUtils.adjustAvcCount(timeSum, longLivedCountValue);
            } else if (isValidLongValue(regularCountValue)) {
                count = NFUtils.adjustAvcCount(timeSum, regularCountValue);
            }

            // A non-positive adjusted count adds nothing and leaves serverNetworkTimeNumSamples at
            // 0, which later makes the fallback average 0.
            if (count > 0) {
                addServerNetworkTimeNumSamples(count);
                serverNetworkTimeNumSamples = count;
            }
        }

        // Same long-lived-then-new-connections choice as for server network time, applied to
        // client network time.
        timeSum = avcStatistics.getClientNetworkTimeSum();
        longLivedCountValue = avcStatistics.getClientNetworkTimeNumSamples();
        regularCountValue = avcStatistics.getNewConnectionsSum();
        long clientNetworkTimeNumSamples = 0;

        if (isValidLongValue(timeSum)) {

            count = 0L;

            if (isValidLongValue(longLivedCountValue)) {
                count = NFUtils.adjustAvcCount(timeSum, longLivedCountValue);
            } else if (isValidLongValue(regularCountValue)) {
                count = NFUtils.adjustAvcCount(timeSum, regularCountValue);
            }

            if (count > 0) {
                addClientNetworkTimeNumSamples(count);
                clientNetworkTimeNumSamples = count;
            }
        }

        // Same choice again for overall network time.
        timeSum = avcStatistics.getNetworkTimeSum();
        longLivedCountValue = avcStatistics.getNetworkTimeNumSamples();
        regularCountValue = avcStatistics.getNewConnectionsSum();
        long networkTimeNumSamples = 0;

        if (isValidLongValue(timeSum)) {

            count = 0L;

            if (isValidLongValue(longLivedCountValue)) {
                count = NFUtils.adjustAvcCount(timeSum, longLivedCountValue);
            } else if (isValidLongValue(regularCountValue)) {
                count = NFUtils.adjustAvcCount(timeSum, regularCountValue);
            }

            if (count > 0) {
                addNetworkTimeNumSamples(count);
                networkTimeNumSamples = count;
            }
        }

        // A reported maximum wins. Only when it is the sentinel is the maximum approximated by
        // this call's own average.
        if (isValidLongValue(avcStatistics.getServerResponseTimeMax())) {
            setServerResponseTimeMax(avcStatistics.getServerResponseTimeMax());
        }
        else {
            // compute maximum value based on average value
            long serverResponseTimeAverage = Math.round(getAverage(avcStatistics.getServerResponseTimeSum(), countResponsesSum));
            // getAverage returns the sentinel when the sum is invalid. This check keeps that
            // sentinel from being passed on as a maximum.
            if (isValidLongValue(serverResponseTimeAverage)) {
                setServerResponseTimeMax(serverResponseTimeAverage);
            }
        }

        if (isValidLongValue(avcStatistics.getClientNetworkTimeMax())) {
            setClientNetworkTimeMax(avcStatistics.getClientNetworkTimeMax());
        }
        else {
            // compute maximum value based on average value
            long clientDelayAverage = Math.round(getAverage(avcStatistics.getClientNetworkTimeSum(),clientNetworkTimeNumSamples));
            if (isValidLongValue(clientDelayAverage)) {
                setClientNetworkTimeMax(clientDelayAverage);
            }
        }

        if (isValidLongValue(avcStatistics.getServerNetworkTimeMax())) {
            setServerNetworkTimeMax(avcStatistics.getServerNetworkTimeMax());
        }
        else {
            // compute maximum value based on average value
            long serverDelayAverage = Math.round(getAverage(avcStatistics.getServerNetworkTimeSum(), serverNetworkTimeNumSamples));
            if (isValidLongValue(serverDelayAverage)) {
                setServerNetworkTimeMax(serverDelayAverage);
            }
        }

        if (isValidLongValue(avcStatistics.getNetworkTimeMax())) {
            setNetworkTimeMax(avcStatistics.getNetworkTimeMax());
        }
        else {
            // compute maximum value based on average value
            long networkDelayAverage = Math.round(getAverage(avcStatistics.getNetworkTimeSum(),networkTimeNumSamples));
            if (isValidLongValue(networkDelayAverage)) {
                setNetworkTimeMax(networkDelayAverage);
            }
        }

    }

    /**
     * Reads the requested statistics straight from a flow record and feeds them into the subclass.
     * It returns the subset that could not be filled, which may include derived statistics whose
     * inputs were missing. Statistics that were not requested are never touched and never
     * reported. Order matters: sums and new connections are read first because the count and
     * maximum blocks depend on their local values and on the missing set.
     */
    public Set<AvcStatistic> addAvcStatisticsFromDataRecord2(final DataRecord dataRecord, final Set<AvcStatistic> statisticsToExtract) {
        checkNull(dataRecord);
        checkNull(statisticsToExtract); // Make sure the caller knows it may be empty but not null

        // Create the object for storing the names of the missing properties
        // The caller knows the statistics to extract. So we initiate with an empty list and add to it the statistics that are not extracted successfully from the data record
        final Set<AvcStatistic> missingStatistics = EnumSet.noneOf(AvcStatistic.class);

        // MACE byte counts are the total of every associated info element, whereas the ART bytes
        // and the other sums below take the first element that yields a value.
        AvcStatistic statistic = AvcStatistic.MACE_CLIENT_BYTES_SUM;

        if (statisticsToExtract.contains(statistic)) {
            long value = extractAllStatisticInfoElementsSummed(statistic, dataRecord, missingStatistics);
            if (!missingStatistics.contains(statistic)) {
                addMaceClientBytes(value);
            }
        }

        statistic = AvcStatistic.MACE_SERVER_BYTES_SUM;

        if (statisticsToExtract.contains(statistic)) {
            long value = extractAllStatisticInfoElementsSummed(statistic, dataRecord, missingStatistics);
            if (!missingStatistics.contains(statistic)) {
                addMaceServerBytes(value);
            }
        }

        statistic = AvcStatistic.ART_CLIENT_BYTES_SUM;

        if (statisticsToExtract.contains(statistic)) {
            long value = extractStatisticFirstNonNullOrZero(statistic, dataRecord, missingStatistics);
            if (!missingStatistics.contains(statistic)) {
                addArtClientBytes(value);
            }
        }

        statistic = AvcStatistic.ART_SERVER_BYTES_SUM;

        if (statisticsToExtract.contains(statistic)) {
            long value = extractStatisticFirstNonNullOrZero(statistic, dataRecord, missingStatistics);
            if (!missingStatistics.contains(statistic)) {
                addArtServerBytes(value);
            }
        }

        statistic = AvcStatistic.TOTAL_TRANSACTIONS_TIME_SUM;

        if (statisticsToExtract.contains(statistic)) {
            long value = extractStatisticFirstNonNullOrZero(statistic, dataRecord, missingStatistics);
            if (!missingStatistics.contains(statistic)) {
                addTotalTransactionTime(value);
            }
        }

        statistic = AvcStatistic.TRANSACTIONS_SUM;

        if (statisticsToExtract.contains(statistic)) {
            long value = extractStatisticFirstNonNullOrZero(statistic, dataRecord, missingStatistics);
            if (!missingStatistics.contains(statistic)) {
                addTransactions(value);
            }
        }

        statistic = AvcStatistic.COUNT_RETRANSMISSIONS_SUM;

        if (statisticsToExtract.contains(statistic)) {
            long value = extractStatisticFirstNonNullOrZero(statistic, dataRecord, missingStatistics);
            if (!missingStatistics.contains(statistic)) {
                addCountRetransmissions(value);
            }
        }

        statistic = AvcStatistic.SERVER_RESPONSE_TIME_SUM;

        // Unlike the sums that follow, this local is overwritten even when extraction fails, in
        // which case it holds 0. The response-count block reads it only when
        // SERVER_RESPONSE_TIME_SUM is not missing.
        long serverResponseTimeSum = getInvalidLongValue();

        if (statisticsToExtract.contains(statistic)) {
            long value = extractStatisticFirstNonNullOrZero(statistic, dataRecord, missingStatistics);
            serverResponseTimeSum = value;
            if (!missingStatistics.contains(statistic)) {
                addServerResponseTime(value);
            }
        }

        statistic = AvcStatistic.CLIENT_NETWORK_TIME_SUM;

        // The local stays at the sentinel unless extraction succeeds. The sample-count and maximum
        // blocks are gated on the missing set, so they never read it in the sentinel state.
        long clientNetworkTimeSum = getInvalidLongValue();

        if (statisticsToExtract.contains(statistic)) {
            long value = extractStatisticFirstNonNullOrZero(statistic, dataRecord, missingStatistics);
            if (!missingStatistics.contains(statistic)) {
                clientNetworkTimeSum = value;
                addClientNetworkTimeSum(value);
            }
        }

        statistic = AvcStatistic.SERVER_NETWORK_TIME_SUM;

        long serverNetworkTimeSum = getInvalidLongValue();

        if (statisticsToExtract.contains(statistic)) {
            long value = extractStatisticFirstNonNullOrZero(statistic, dataRecord, missingStatistics);
            if (!missingStatistics.contains(statistic)) {
                serverNetworkTimeSum = value;
                addServerNetworkTimeSum(value);
            }
        }

        statistic = AvcStatistic.NETWORK_TIME_SUM;

        long networkTimeSum = getInvalidLongValue();

        if (statisticsToExtract.contains(statistic)) {
            long value = extractStatisticFirstNonNullOrZero(statistic, dataRecord, missingStatistics);
            if (!missingStatistics.contains(statistic)) {
                networkTimeSum = value;
                addNetworkTimeSum(value);
            }
        }

        statistic = AvcStatistic.NEW_CONNECTIONS_SUM;

        // This local is kept as the fallback count for the three network-time sample statistics
        // further down.
        long newConnectionsSum = getInvalidLongValue();

        if (statisticsToExtract.contains(statistic)) {
            long value = extractStatisticFirstNonNullOrZero(statistic, dataRecord, missingStatistics);
            if (!missingStatistics.contains(statistic)) {
                newConnectionsSum = value;
                addNewConnections(value);
            }
        }

        statistic = AvcStatistic.COUNT_RESPONSES_SUM;

        // Stays 0 when no response count is added, so the response-time average below then comes
        // out as 0 or whatever the adjustment yields.
        long countResponsesSum = 0;

        if (statisticsToExtract.contains(statistic)) {
            // A response count without its time sum cannot be normalized, so it is reported
            // missing rather than added raw.
            if (statisticsToExtract.contains(AvcStatistic.SERVER_RESPONSE_TIME_SUM) && !missingStatistics.contains(AvcStatistic.SERVER_RESPONSE_TIME_SUM)) {
                long timeSum = serverResponseTimeSum;
                long count = extractStatisticFirstNonNullOrZero(statistic, dataRecord, missingStatistics);
                if (!missingStatistics.contains(statistic)) {
                    count = NFUtils.adjustAvcCount(timeSum, count);
                    if (count > 0) {
                        addCountResponses(count);
                        countResponsesSum = count;
                    }
                }
            }
            else {
                missingStatistics.add(statistic);
            }
        }

        // Livewire counters are always forwarded when requested. If extraction fails, the add
        // method receives the sentinel (or 0 with no sentinel) while the statistic is also
        // recorded as missing.
        statistic = AvcStatistic.LIVEWIRE_CONNECTION_LOST;
        if (statisticsToExtract.contains(statistic)) {
            addLivewireConnectionLost(extractStatisticFirstNonNullOrInvalidLong(statistic, dataRecord, missingStatistics));
        }

        statistic = AvcStatistic.LIVEWIRE_CONNECTION_REFUSED;
        if (statisticsToExtract.contains(statistic)) {
            addLivewireConnectionRefused(extractStatisticFirstNonNullOrInvalidLong(statistic, dataRecord, missingStatistics));
        }

        statistic = AvcStatistic.LIVEWIRE_ZERO_WINDOW;
        if (statisticsToExtract.contains(statistic)) {
            addLivewireZeroWindow(extractStatisticFirstNonNullOrInvalidLong(statistic, dataRecord, missingStatistics));
        }

        statistic = AvcStatistic.LIVEWIRE_LOW_WINDOW;
        if (statisticsToExtract.contains(statistic)) {
            addLivewireLowWindow(extractStatisticFirstNonNullOrInvalidLong(statistic, dataRecord, missingStatistics));
        }

        // These three variables are reassigned for each of the three sample-count blocks, which
        // all share one shape.
        AvcStatistic longLivedCountStatistic = AvcStatistic.SERVER_NETWORK_TIME_NUM_SAMPLES;
        AvcStatistic regularCountStatistic = AvcStatistic.NEW_CONNECTIONS_SUM;
        AvcStatistic timeSumStatistic = AvcStatistic.SERVER_NETWORK_TIME_SUM;

        long serverNetworkTimeNumSamples = 0;

        if (statisticsToExtract.contains(longLivedCountStatistic)) {
            if (statisticsToExtract.contains(timeSumStatistic) && !missingStatistics.contains(timeSumStatistic)) {
                long timeSum = serverNetworkTimeSum;
                // A failed read here puts the sample statistic into the missing set, but that
                // entry may be taken back below if the fallback produces a count.
                long longLivedCountValue = extractStatisticFirstNonNullOrZero(longLivedCountStatistic, dataRecord, missingStatistics);
                long count = 0;
                if (!missingStatistics.contains(longLivedCountStatistic)) {
                    count = NFUtils.adjustAvcCount(timeSum, longLivedCountValue);
                } else if (!missingStatistics.contains(regularCountStatistic)) {
                    long regularCountValue = newConnectionsSum;
                    count = NFUtils.adjustAvcCount(timeSum, regularCountValue);
                }
                // A positive count from either source counts as success, so the statistic is
                // removed from the missing set even if its own field could not be read. An
                // adjusted count of 0 leaves the set as it was.
                if (count > 0) {
                    missingStatistics.remove(longLivedCountStatistic);
                    addServerNetworkTimeNumSamples(count);
                    serverNetworkTimeNumSamples = count;
                }
            }
            else {
                // Without a usable time sum the count cannot be normalized, so the sample
                // statistic is reported missing and nothing is added.
                missingStatistics.add(longLivedCountStatistic);
            }
        }

        longLivedCountStatistic = AvcStatistic.CLIENT_NETWORK_TIME_NUM_SAMPLES;
        regularCountStatistic = AvcStatistic.NEW_CONNECTIONS_SUM;
        timeSumStatistic = AvcStatistic.CLIENT_NETWORK_TIME_SUM;

        long clientNetworkTimeNumSamples = 0;

        if (statisticsToExtract.contains(longLivedCountStatistic)) {
            // Same shape as the server block, using the client time sum and client sample counter.
            if (statisticsToExtract.contains(timeSumStatistic) && !missingStatistics.contains(timeSumStatistic)) {
                long timeSum = clientNetworkTimeSum;
                long longLivedCountValue = extractStatisticFirstNonNullOrZero(longLivedCountStatistic, dataRecord, missingStatistics);
                long count = 0;
                if (!missingStatistics.contains(longLivedCountStatistic)) {
                    count = NFUtils.adjustAvcCount(timeSum, longLivedCountValue);
                } else if (!missingStatistics.contains(regularCountStatistic)) {
                    long regularCountValue = newConnectionsSum;
                    count = NFUtils.adjustAvcCount(timeSum, regularCountValue);
                }
                if (count > 0) {
                    missingStatistics.remove(longLivedCountStatistic);
                    addClientNetworkTimeNumSamples(count);
                    clientNetworkTimeNumSamples = count;
                }
            }
            else {
                missingStatistics.add(longLivedCountStatistic);
            }
        }

        longLivedCountStatistic = AvcStatistic.NETWORK_TIME_NUM_SAMPLES;
        regularCountStatistic = AvcStatistic.NEW_CONNECTIONS_SUM;
        timeSumStatistic = AvcStatistic.NETWORK_TIME_SUM;

        long networkTimeNumSamples = 0;

        if (statisticsToExtract.contains(longLivedCountStatistic)) {
            // Same shape again for overall network time.
            if (statisticsToExtract.contains(timeSumStatistic) && !missingStatistics.contains(timeSumStatistic)) {
                long timeSum = networkTimeSum;

                long longLivedCountValue = extractStatisticFirstNonNullOrZero(longLivedCountStatistic, dataRecord, missingStatistics);

                long count = 0;
                if (!missingStatistics.contains(longLivedCountStatistic)) {
                    count = NFUtils.adjustAvcCount(timeSum, longLivedCountValue);
                } else if (!missingStatistics.contains(regularCountStatistic)) {
                    long regularCountValue = newConnectionsSum;
                    count = NFUtils.adjustAvcCount(timeSum, regularCountValue);
                }
                if (count > 0) {
                    missingStatistics.remove(longLivedCountStatistic);
                    addNetworkTimeNumSamples(count);
                    networkTimeNumSamples = count;
                }
            }
            else {
                missingStatistics.add(longLivedCountStatistic);
            }
        }

        // Maxima are never read from the record. Each one is derived from the average, and only
        // when the maximum, its sum and its count were all requested and neither the sum nor the
        // count is missing.
        AvcStatistic maxStatistic = AvcStatistic.SERVER_RESPONSE_TIME_MAX;

        // All the related statistics must be extracted successfully from the data record for computing the statistic values
        if (statisticsToExtract.containsAll(RESPONSE_TIME_MAX_STATS) &&
                Collections.disjoint(missingStatistics, RESPONSE_TIME_AVG_STATS)) {
            // For example, a sum of 1000 with a stored count of 3 gives about 333.33, rounded to
            // 333, assuming the adjustment leaves the count at 3.
            long serverResponseTimeAvg = Math.round(getAverage(serverResponseTimeSum, countResponsesSum));
            setServerResponseTimeMax(serverResponseTimeAvg);

        } else {
            // The maximum is reported missing whenever its inputs were not requested or not
            // extracted, even if the maximum was never in statisticsToExtract.
            missingStatistics.add(maxStatistic);
        }

        maxStatistic = AvcStatistic.CLIENT_NETWORK_TIME_MAX;

        // All the related statistics must be extracted successfully from the data record for computing the statistic values
        if (statisticsToExtract.containsAll(CLIENT_DELAY_MAX_STATS) &&
                Collections.disjoint(missingStatistics, CLIENT_DELAY_AVG_STATS)) {
            // Same derivation as for response time, from the client time sum and the client sample
            // count stored above.
            long clientNetworkTimeAvg = Math.round(getAverage(clientNetworkTimeSum, clientNetworkTimeNumSamples));
            setClientNetworkTimeMax(clientNetworkTimeAvg);

        } else {
            missingStatistics.add(maxStatistic);
        }

        maxStatistic = AvcStatistic.SERVER_NETWORK_TIME_MAX;

        // All the related statistics must be extracted successfully from the data record for computing the statistic values
        if (statisticsToExtract.containsAll(SERVER_DELAY_MAX_STATS) &&
                Collections.disjoint(missingStatistics, SERVER_DELAY_AVG_STATS)) {
            // Same derivation, from the server time sum and the server sample count.
            long serverNetworkTimeAvg = Math.round(getAverage(serverNetworkTimeSum, serverNetworkTimeNumSamples));
            setServerNetworkTimeMax(serverNetworkTimeAvg);

        } else {
            missingStatistics.add(maxStatistic);
        }

        maxStatistic = AvcStatistic.NETWORK_TIME_MAX;

        // All the related statistics must be extracted successfully from the data record for computing the statistic values
        if (statisticsToExtract.containsAll(NETWORK_DELAY_MAX_STATS) &&
                Collections.disjoint(missingStatistics, NETWORK_DELAY_AVG_STATS)) {
            // Same derivation, from the overall network time sum and its sample count.
            long networkTimeAvg = Math.round(getAverage(networkTimeSum, networkTimeNumSamples));
            setNetworkTimeMax(networkTimeAvg);

        } else {
            missingStatistics.add(maxStatistic);
        }

        return missingStatistics;
    }

    /**
     * Used for sums and counts, where a default of 0 is harmless to add. The caller must still
     * check the missing set before using the result.
     */
    private long extractStatisticFirstNonNullOrZero(final AvcStatistic avcStatistic, final DataRecord dataRecord, final Set<AvcStatistic> missingStatistics) {
        checkNull(avcStatistic);
        checkNull(dataRecord);
        checkNull(missingStatistics); // Make sure the caller knows it may be empty but not null

        return extractStatisticFirstNonNullOrDefault(avcStatistic, dataRecord, missingStatistics, 0L);
    }

    /**
     * Used for the Livewire counters, so that a failed read hands the sentinel on instead of a 0
     * that would look like a real reading.
     */
    private long extractStatisticFirstNonNullOrInvalidLong(final AvcStatistic avcStatistic, final DataRecord dataRecord, final Set<AvcStatistic> missingStatistics) {
        checkNull(avcStatistic);
        checkNull(dataRecord);
        checkNull(missingStatistics); // Make sure the caller knows it may be empty but not null

        return extractStatisticFirstNonNullOrDefault(avcStatistic, dataRecord, missingStatistics, invalidLong);
    }

    /**
     * Picks the info element list matching the record's flow version: IPFIX uses the primary list,
     * and every other version uses the V9 list. A value equal to the sentinel counts as not found.
     * Every failure adds the statistic to missingStatistics and returns the caller's default.
     */
    private long extractStatisticFirstNonNullOrDefault(final AvcStatistic avcStatistic, final DataRecord dataRecord, final Set<AvcStatistic> missingStatistics, final long defaultValue) {
        checkNull(avcStatistic);
        checkNull(dataRecord);
        checkNull(missingStatistics); // Make sure the caller knows it may be empty but not null

        List<InfoElement<Number>> associatedInfoElements = dataRecord.getFlowVersion() == FlowVersion.IPFIX ?
                avcStatistic.getAssociatedInfoElements() : avcStatistic.getAssociatedInfoElementsV9();

        Number value = extractFirstNonNullNumberFromMultipleInfoElements(associatedInfoElements, dataRecord);

        if (value != null) {
            long longValue = value.longValue();
            // With no sentinel configured, any non-null number is accepted, including 0.
            if (!hasInvalidValue || longValue != invalidLong) {
                return longValue;
            }
        }

        // The set is the caller's own object, so this mutation is how failures reach the return
        // value of addAvcStatisticsFromDataRecord2.
        missingStatistics.add(avcStatistic);

        return defaultValue;
    }

    /**
     * Tries each info element in list order and returns the first non-null number. It returns null
     * when the list is empty or every element fails or is absent.
     */
    private Number extractFirstNonNullNumberFromMultipleInfoElements(final List<InfoElement<Number>> infoElements, final DataRecord dataRecord) {
        checkNull(infoElements);
        checkNull(dataRecord);

        // There may be multiple info elements for a specific property
        for (InfoElement<Number> infoElement : infoElements) {

            // If the extracted value is null that means the extraction was not successful.
            // In this 'multiple info loop', we should continue and try the next info element

            Number value = extractNumber(infoElement, dataRecord);

            if (value != null) {
                return value;
            }
        }

        // Could not extract value from any of multiple info elements
        return null;
    }

    /**
     * Adds up every associated element that yields a non-sentinel value. For example, elements
     * reading 100, absent and 50 give 150. The statistic is marked missing, and 0 returned, only
     * when no element contributed.
     */
    private long extractAllStatisticInfoElementsSummed(final AvcStatistic avcStatistic, final DataRecord dataRecord, final Set<AvcStatistic> missingStatistics) {
        checkNull(avcStatistic);
        checkNull(dataRecord);
        checkNull(missingStatistics); // Make sure the caller knows it may be empty but not null

        long sum = 0;
        boolean success = false;

        List<InfoElement<Number>> associatedInfoElements = dataRecord.getFlowVersion() == FlowVersion.IPFIX ?
                avcStatistic.getAssociatedInfoElements() : avcStatistic.getAssociatedInfoElementsV9();

        // A property may be obtained from the sum of multiple info elements
        for (InfoElement<Number> infoElement : associatedInfoElements) {

            // If the extracted value is null that means the extraction was not successful.
            // In this 'multiple info loop', we should continue and try the next info element

            Number value = extractNumber(infoElement, dataRecord);

            if (value != null) {
                long longValue = value.longValue();
                // A sentinel reading is skipped rather than added, so it cannot drag the total
                // down or count as a success.
                if (hasInvalidValue && longValue == invalidLong) {
                    continue;
                }
                success = true;
                sum += longValue;
            }
        }

        // The success flag, not the sum, decides the outcome, so a genuine total of 0 is still
        // returned as found.
        if (success) {
            return sum;
        }

        missingStatistics.add(avcStatistic);
        return 0L;
    }

    /**
     * Reads one field, turning an InvalidDataException into null so that callers simply move on to
     * the next info element.
     */
    private static Number extractNumber(final InfoElement<Number> infoElement, final DataRecord dataRecord) {
        checkNull(infoElement);
        checkNull(dataRecord);

        try {
            Number value = dataRecord.readFieldValueOrNull(infoElement);

            return value;
        } catch (InvalidDataException e) {
            // Failures are batched per exporter ID, with the info element ID and the exception
            // message as the item.
            KEYED_BATCHING_ITEM_LOGGERS.getLogger(dataRecord.getExporterId().toString())
                    .addItem(infoElement.getId().toString() + " - '" + e.getMessage() + "'");
            return null; // value could not be obtained for this info element
        }
    }

    /**
     * Storage contract for subclasses. The add methods accumulate, and the set methods receive
     * either a reported maximum or an average-derived one. The getters feed the averages, the
     * totals and toAvcStatistics.
     */
    protected abstract void addServerResponseTime(long serverDelay);

    public abstract long getServerResponseTimeSum();

    protected abstract void setServerResponseTimeMax(long serverResponseTimeMax);

    public abstract long getServerResponseTimeMax();

    protected abstract void addCountResponses(long count);

    public abstract long getCountResponsesSum();

    protected abstract void addLivewireConnectionLost(long connectionLost);

    public abstract long getLivewireConnectionLost();

    protected abstract void addLivewireConnectionRefused(long connectionRefused);

    public abstract long getLivewireConnectionRefused();

    protected abstract void addLivewireZeroWindow(long second);

    public abstract long getLivewireZeroWindow();

    protected abstract void addLivewireLowWindow(long second);

    public abstract long getLivewireLowWindow();

    protected abstract void addTotalTransactionTime(long transactionTime);

    public abstract long getTotalTransactionTimeSum();

    protected abstract void addTransactions(long value);

    public abstract long getTransactionsSum();

    public abstract void addCountRetransmissions(long value);

    public abstract long getCountRetransmissionsSum();

    protected abstract void addServerNetworkTimeSum(long value);

    public abstract long getServerNetworkTimeSum();

    protected abstract void setServerNetworkTimeMax(long serverNetworkTimeMax);

    public abstract long getServerNetworkTimeMax();

    protected abstract void addClientNetworkTimeSum(long value);

    public abstract long getClientNetworkTimeSum();

    protected abstract void setClientNetworkTimeMax(long clientNetworkTimeMax);

    public abstract long getClientNetworkTimeMax();

    protected abstract void addNetworkTimeSum(long value);

    public abstract long getNetworkTimeSum();

    protected abstract void setNetworkTimeMax(long networkTimeMax);

    public abstract long getNetworkTimeMax();

    protected abstract void addNewConnections(long value);

    public abstract long getNewConnectionsSum();

    protected abstract void addServerNetworkTimeNumSamples(long value);

    public abstract long getServerNetworkTimeNumSamples();

    protected abstract void addClientNetworkTimeNumSamples(long value);

    public abstract long getClientNetworkTimeNumSamples();

    protected abstract void addNetworkTimeNumSamples(long value);

    public abstract long getNetworkTimeNumSamples();

    /**
     * The four averages below all use the subclass totals, so they reflect everything merged so
     * far rather than a single record.
     */
    public double getServerNetworkDelayAvg() {
        return getAverage(getServerNetworkTimeSum(), getServerNetworkTimeNumSamples());
    }

    public double getClientNetworkDelayAvg() {
        return getAverage(getClientNetworkTimeSum(), getClientNetworkTimeNumSamples());
    }

    public double getNetworkDelayAvg() {
        return getAverage(getNetworkTimeSum(), getNetworkTimeNumSamples());
    }

    public double getApplicationDelayAvg() {
        return getAverage(getServerResponseTimeSum(), getCountResponsesSum());
    }

    /**
     * Normalizes the count first, then divides. A count that ends up 0 gives 0 instead of a
     * division by zero. If either input is the sentinel, the result is the sentinel widened to
     * double, or 0 when there is no sentinel.
     */
    private double getAverage(long sum, long count) {
        if (isValidLongValue(sum) && isValidLongValue(count)) {
            count = NFUtils.adjustAvcCount(sum, count);
            return count == 0 ? 0d : (double) sum / count;
        }
        else {
            return hasInvalidValue ? invalidLong : 0d;
        }
    }

    protected abstract void addMaceServerBytes(long serverBytesCount);

    public abstract long getMaceServerBytes();

    protected abstract void addMaceClientBytes(long maceClientBytesCount);

    public abstract long getMaceClientBytes();

    protected abstract void addArtServerBytes(long serverBytesCount);

    public abstract long getArtServerBytes();

    protected abstract void addArtClientBytes(long artClientBytesCount);

    public abstract long getArtClientBytes();

    /**
     * Combines the two MACE byte totals while skipping sentinel parts. For example, with sentinel
     * -1, server 500 and client -1 gives 500. Server -1 returns the client value as is, which is
     * -1 when both parts are absent.
     */
    public long getSumTotalMaceBytes() {
        if (isValidLongValue(getMaceServerBytes())) {
            if (isValidLongValue(getMaceClientBytes())) {
                return getMaceServerBytes() + getMaceClientBytes();
            }
            else {
                return getMaceServerBytes();
            }
        }
        else {
            return getMaceClientBytes();
        }
    }

    /**
     * Same combination rules as getSumTotalMaceBytes, applied to the ART byte totals.
     */
    public long getSumTotalArtBytes() {
        if (isValidLongValue(getArtServerBytes())) {
            if (isValidLongValue(getArtClientBytes())) {
                return getArtServerBytes() + getArtClientBytes();
            }
            else {
                return getArtServerBytes();
            }
        }
        else {
            return getArtClientBytes();
        }
    }

    /**
     * Exposes the sentinel to subclasses, for example to initialize their fields to "absent".
     */
    protected long getInvalidLongValue() {
        return invalidLong;
    }

    /**
     * With no sentinel configured every value counts as valid, so callers cannot use this to
     * detect zero or negative values.
     */
    protected boolean isValidLongValue(long longValue) {
        return hasInvalidValue ? longValue != invalidLong : true;
    }

    /**
     * Builds a snapshot from the subclass getters. The Livewire counters are not passed to the
     * builder.
     */
    public AvcStatistics toAvcStatistics() {
        return new AvcStatistics.Builder()
                .withServerResponseTimeSum(getServerResponseTimeSum())
                .withServerResponseTimeMax(getServerResponseTimeMax())
                .withCountResponsesSum(getCountResponsesSum())
                .withTotalTransactionTimeSum(getTotalTransactionTimeSum())
                .withTransactionsSum(getTransactionsSum())
                .withCountRetransmissionsSum(getCountRetransmissionsSum())
                .withServerNetworkTimeSum(getServerNetworkTimeSum())
                .withServerNetworkTimeMax(getServerNetworkTimeMax())
                .withClientNetworkTimeSum(getClientNetworkTimeSum())
                .withClientNetworkTimeMax(getClientNetworkTimeMax())
                .withNetworkTimeSum(getNetworkTimeSum())
                .withNetworkTimeMax(getNetworkTimeMax())
                .withNewConnectionsSum(getNewConnectionsSum())
                .withClientNetworkTimeNumSamples(getClientNetworkTimeNumSamples())
                .withServerNetworkTimeNumSamples(getServerNetworkTimeNumSamples())
                .withNetworkTimeNumSamples(getNetworkTimeNumSamples())
                .withMaceServerBytesSum(getMaceServerBytes())
                .withMaceClientBytesSum(getMaceClientBytes())
                .withArtServerBytesSum(getArtServerBytes())
                .withArtClientBytesSum(getArtClientBytes())
                .build();
    }

    /**
     * Declared for subclasses. The shown code never calls it.
     */
    public abstract AbstractAvcStatsAggregator copy();
    
}

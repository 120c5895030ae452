/*
 * Holds one Long-valued extractor over DataRecord for each of twenty AVC statistics, fixed at
 * construction. The constructor passes every argument through ValidationUtils.checkNull, and only
 * then stores all twenty. Callers fetch an extractor in one of two ways: by AvcStatistic constant
 * through getLongStatistic, or through the named getter. Both ways return the same stored
 * reference, so for a given statistic they always agree.
 */
package com.melritix.lanet.commons.core.netflow.avc;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;

import net.jcip.annotations.Immutable;

/**
 * The net.jcip annotation documents intent and is not enforced by the compiler. Immutability here
 * rests on every field being final, each being assigned exactly once in the constructor, and the
 * class having no setters.
 */
@Immutable
public class AvcStatisticsDataRecordExtractors {

    /**
     * Each field is assigned once from the constructor argument of the same name. It is then
     * handed out unchanged by getLongStatistic and by its own getter.
     */
    private final Extractor<DataRecord, Long> serverResponseTimeSum;
    private final Extractor<DataRecord, Long> serverResponseTimeMax;
    private final Extractor<DataRecord, Long> countResponsesSum;
    private final Extractor<DataRecord, Long> totalTransactionTimeSum;
    private final Extractor<DataRecord, Long> transactionsSum;
    private final Extractor<DataRecord, Long> countRetransmissionsSum;
    private final Extractor<DataRecord, Long> serverNetworkTimeSum;
    private final Extractor<DataRecord, Long> serverNetworkTimeMax;
    private final Extractor<DataRecord, Long> clientNetworkTimeSum;
    private final Extractor<DataRecord, Long> clientNetworkTimeMax;
    private final Extractor<DataRecord, Long> networkTimeSum;
    private final Extractor<DataRecord, Long> networkTimeMax;
    private final Extractor<DataRecord, Long> newConnectionsSum;
    private final Extractor<DataRecord, Long> serverNetworkTimeNumSamples;
    private final Extractor<DataRecord, Long> clientNetworkTimeNumSamples;
    private final Extractor<DataRecord, Long> networkTimeNumSamples;
    /**
     * These four byte-sum extractors are returned by getLongStatistic for MACE_SERVER_BYTES_SUM,
     * MACE_CLIENT_BYTES_SUM, ART_SERVER_BYTES_SUM and ART_CLIENT_BYTES_SUM respectively.
     */
    private final Extractor<DataRecord, Long> maceServerBytesSum;
    private final Extractor<DataRecord, Long> maceClientBytesSum;
    private final Extractor<DataRecord, Long> artServerBytesSum;
    private final Extractor<DataRecord, Long> artClientBytesSum;

    /**
     * All twenty parameters share one type, so swapping two arguments still compiles but silently
     * binds a statistic to the wrong extractor. Callers must pass them in exactly this order.
     * Adding a statistic means keeping six places in step: field, parameter, check, assignment,
     * switch case and getter.
     */
    public AvcStatisticsDataRecordExtractors(Extractor<DataRecord, Long> serverResponseTimeSum,
                                             Extractor<DataRecord, Long> serverResponseTimeMax,
                                             Extractor<DataRecord, Long> countResponsesSum,
                                             Extractor<DataRecord, Long> totalTransactionTimeSum,
                                             Extractor<DataRecord, Long> transactionsSum,
                                             Extractor<DataRecord, Long> countRetransmissionsSum,
                                             Extractor<DataRecord, Long> serverNetworkTimeSum,
                                             Extractor<DataRecord, Long> serverNetworkTimeMax,
                                             Extractor<DataRecord, Long> clientNetworkTimeSum,
                                             Extractor<DataRecord, Long> clientNetworkTimeMax,
                                             Extractor<DataRecord, Long> networkTimeSum,
                                             Extractor<DataRecord, Long> networkTimeMax,
                                             Extractor<DataRecord, Long> newConnectionsSum,
                                             Extractor<DataRecord, Long> serverNetworkTimeNumSamples,
                                             Extractor<DataRecord, Long> clientNetworkTimeNumSamples,
                                             Extractor<DataRecord, Long> networkTimeNumSamples,
                                             Extractor<DataRecord, Long> maceServerBytesSum,
                                             Extractor<DataRecord, Long> maceClientBytesSum,
                                             Extractor<DataRecord, Long> artServerBytesSum,
                                             Extractor<DataRecord, Long> artClientBytesSum) {

        // All checks run before any field is assigned.
        ValidationUtils.checkNull(serverResponseTimeSum);
        ValidationUtils.checkNull(serverResponseTimeMax);
        ValidationUtils.checkNull(countResponsesSum);
        ValidationUtils.checkNull(totalTransactionTimeSum);
        ValidationUtils.checkNull(transactionsSum);
        ValidationUtils.checkNull(countRetransmissionsSum);
        ValidationUtils.checkNull(serverNetworkTimeSum);
        ValidationUtils.checkNull(serverNetworkTimeMax);
        ValidationUtils.checkNull(clientNetworkTimeSum);
        ValidationUtils.checkNull(clientNetworkTimeMax);
        ValidationUtils.checkNull(networkTimeSum);
        ValidationUtils.checkNull(networkTimeMax);
        ValidationUtils.checkNull(newConnectionsSum);
        ValidationUtils.checkNull(serverNetworkTimeNumSamples);
        ValidationUtils.checkNull(clientNetworkTimeNumSamples);
        ValidationUtils.checkNull(networkTimeNumSamples);
        ValidationUtils.checkNull(maceServerBytesSum);
        ValidationUtils.checkNull(maceClientBytesSum);
        ValidationUtils.checkNull(artServerBytesSum);
        ValidationUtils.checkNull(artClientBytesSum);

        // The references are stored as given, not copied, so the caller and this object share the
        // same extractor instances.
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
    }

    /**
     * Resolves a statistic to its extractor with a plain switch over the enum, with no lookup
     * table. For example, getLongStatistic(NETWORK_TIME_MAX) returns the very object that
     * getNetworkTimeMax() returns.
     */
    public Extractor<DataRecord, Long> getLongStatistic(AvcStatistic avcStatistic) {
        // The check must come before the switch, because switching on a null enum reference throws
        // NullPointerException.
        ValidationUtils.checkNull(avcStatistic);
        switch (avcStatistic) {
            case SERVER_RESPONSE_TIME_SUM:
                return serverResponseTimeSum;
            case SERVER_RESPONSE_TIME_MAX:
                return serverResponseTimeMax;
            case COUNT_RESPONSES_SUM:
                return countResponsesSum;
            // The constant is spelled TOTAL_TRANSACTIONS_TIME_SUM, while the field and getter say
            // TotalTransactionTime. Searches by name must allow for the difference.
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
            // The four byte-sum cases follow the same one-to-one pattern as the time and count
            // cases above.
            case MACE_SERVER_BYTES_SUM:
                return maceServerBytesSum;
            case MACE_CLIENT_BYTES_SUM:
                return maceClientBytesSum;
            case ART_SERVER_BYTES_SUM:
                return artServerBytesSum;
            case ART_CLIENT_BYTES_SUM:
                return artClientBytesSum;
            // Any AvcStatistic constant without a case above lands here. The message is built from
            // the constant's name() followed by " is currently not handled", and it is thrown as
            // IllegalArgumentException. Callers that only use the named getters never reach this
            // path.
            default:
                throw new IllegalArgumentException(String.format("%s is currently not handled", avcStatistic.name()));
        }
    }

    /**
     * Each getter returns the stored field directly, with no computation or check. That is the
     * same reference getLongStatistic gives for the matching constant.
     */
    public Extractor<DataRecord, Long> getServerResponseTimeSum() {
        return serverResponseTimeSum;
    }

    public Extractor<DataRecord, Long> getServerResponseTimeMax() {
        return serverResponseTimeMax;
    }

    public Extractor<DataRecord, Long> getCountResponsesSum() {
        return countResponsesSum;
    }

    public Extractor<DataRecord, Long> getTotalTransactionTimeSum() {
        return totalTransactionTimeSum;
    }

    public Extractor<DataRecord, Long> getTransactionsSum() {
        return transactionsSum;
    }

    public Extractor<DataRecord, Long> getCountRetransmissionsSum() {
        return countRetransmissionsSum;
    }

    /**
     * The server, client and combined network-time extractors come in Sum and Max pairs, with the
     * matching NumSamples extractors further down. Each is a separate object picked by the caller.
     */
    public Extractor<DataRecord, Long> getServerNetworkTimeSum() {
        return serverNetworkTimeSum;
    }

    public Extractor<DataRecord, Long> getServerNetworkTimeMax() {
        return serverNetworkTimeMax;
    }

    public Extractor<DataRecord, Long> getClientNetworkTimeSum() {
        return clientNetworkTimeSum;
    }

    public Extractor<DataRecord, Long> getClientNetworkTimeMax() {
        return clientNetworkTimeMax;
    }

    public Extractor<DataRecord, Long> getNetworkTimeSum() {
        return networkTimeSum;
    }

    public Extractor<DataRecord, Long> getNetworkTimeMax() {
        return networkTimeMax;
    }

    public Extractor<DataRecord, Long> getNewConnectionsSum() {
        return newConnectionsSum;
    }

    /**
     * The NumSamples getters return extractors for the three network-time sample counts. Combining
     * them with the matching Sum extractors, for example to average, is left to the caller.
     */
    public Extractor<DataRecord, Long> getServerNetworkTimeNumSamples() {
        return serverNetworkTimeNumSamples;
    }

    public Extractor<DataRecord, Long> getClientNetworkTimeNumSamples() {
        return clientNetworkTimeNumSamples;
    }

    public Extractor<DataRecord, Long> getNetworkTimeNumSamples() {
        return networkTimeNumSamples;
    }

    /**
     * The byte-sum getters mirror fields twenty-nine to thirty-two and the last four switch cases.
     */
    public Extractor<DataRecord, Long> getMaceServerBytesSum() {
        return maceServerBytesSum;
    }

    public Extractor<DataRecord, Long> getMaceClientBytesSum() {
        return maceClientBytesSum;
    }

    public Extractor<DataRecord, Long> getArtServerBytesSum() {
        return artServerBytesSum;
    }

    /**
     * This is the last of the twenty getters, one for each field.
     */
    public Extractor<DataRecord, Long> getArtClientBytesSum() {
        return artClientBytesSum;
    }
}

/*
 * Collects application-performance (AVC) statistics for one interval of flow data and exposes them
 * as a FlexIntervalData. State is split between two collaborators: basicStats holds the entry
 * count and interval bounds, and avcStats holds the sums, maxima, sample counts and derived
 * averages. Data comes in two ways: aggregateDataRecord feeds raw records to avcStats, filtered by
 * SUPPORTED_STATISTICS, and aggregateFlexIntervalData merges another instance by rebuilding an
 * AvcStatistics from its getters. Results go out through the getters, through getAggregatedValue
 * (a lookup by info element id), or through convertToFlexIntervalData (a generic
 * FlexIntervalDataImpl). The entry count changes only through addEntryCount or a merge, never
 * through aggregateDataRecord.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.avc;

import com.melritix.commons.lang.MutableBoolean;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.NFConstants;
import com.melritix.lanet.commons.core.netflow.avc.AvcStatistic;
import com.melritix.lanet.commons.core.netflow.avc.AvcStatistics;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataImpl;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.FlexIntervalBasicStats;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public abstract class AbstractFlexAvcIntervalData implements FlexIntervalData, Serializable {
    /**
     * The two constants hold the same value, one as a primitive long and one as a boxed Long.
     */
    protected static final long INVALID_VALUE = 4294967295L;
    protected static final Long INVALID_VALUE_OBJECT = 4294967295L;
    /**
     * The set passed to the aggregator on every record, so only these statistics are taken from a
     * raw record. It is built with the EnumSet.of(first, rest...) form and wrapped unmodifiable,
     * so it can be shared as a static. Adding a statistic here alone does not make it readable.
     * getAggregatedValue, convertToFlexIntervalData and the merge builder in
     * aggregateFlexIntervalData each list their statistics explicitly and would each need the new
     * entry.
     */
    protected static final Set<AvcStatistic> SUPPORTED_STATISTICS = Collections.unmodifiableSet(EnumSet.of(AvcStatistic.SERVER_RESPONSE_TIME_SUM, new AvcStatistic[]{AvcStatistic.SERVER_RESPONSE_TIME_MAX, AvcStatistic.COUNT_RESPONSES_SUM, AvcStatistic.TOTAL_TRANSACTIONS_TIME_SUM, AvcStatistic.TRANSACTIONS_SUM, AvcStatistic.COUNT_RETRANSMISSIONS_SUM, AvcStatistic.SERVER_NETWORK_TIME_SUM, AvcStatistic.SERVER_NETWORK_TIME_MAX, AvcStatistic.CLIENT_NETWORK_TIME_SUM, AvcStatistic.CLIENT_NETWORK_TIME_MAX, AvcStatistic.NETWORK_TIME_SUM, AvcStatistic.NETWORK_TIME_MAX, AvcStatistic.NEW_CONNECTIONS_SUM, AvcStatistic.SERVER_NETWORK_TIME_NUM_SAMPLES, AvcStatistic.CLIENT_NETWORK_TIME_NUM_SAMPLES, AvcStatistic.NETWORK_TIME_NUM_SAMPLES, AvcStatistic.ART_SERVER_BYTES_SUM, AvcStatistic.ART_CLIENT_BYTES_SUM, AvcStatistic.MACE_SERVER_BYTES_SUM, AvcStatistic.MACE_CLIENT_BYTES_SUM, AvcStatistic.LIVEWIRE_CONNECTION_LOST, AvcStatistic.LIVEWIRE_CONNECTION_REFUSED, AvcStatistic.LIVEWIRE_ZERO_WINDOW, AvcStatistic.LIVEWIRE_LOW_WINDOW}));
    /**
     * Entry count plus interval start and end times. Each count, start and end accessor below
     * delegates here.
     */
    private FlexIntervalBasicStats basicStats;
    /**
     * Holds every AVC sum, max and sample count. Every AVC getter reads through it, so it is the
     * single source of truth for the statistics.
     */
    private AbstractAvcStatsAggregator avcStats;

    /**
     * Both collaborators are checked with ValidationUtils.checkNull before being stored. The
     * references are kept as given, so the caller and this instance share the same aggregator
     * objects afterwards.
     */
    public AbstractFlexAvcIntervalData(FlexIntervalBasicStats basicStats, AbstractAvcStatsAggregator avcStats) {
        ValidationUtils.checkNull(basicStats);
        ValidationUtils.checkNull(avcStats);
        this.basicStats = basicStats;
        this.avcStats = avcStats;
    }

    /**
     * Copy constructor: it takes each collaborator's copy() instead of its reference, so later
     * aggregation into the new instance goes to separate objects rather than the source's.
     */
    public AbstractFlexAvcIntervalData(AbstractFlexAvcIntervalData flexAvcData) {
        ValidationUtils.checkNull(flexAvcData);
        this.basicStats = flexAvcData.basicStats.copy();
        this.avcStats = flexAvcData.avcStats.copy();
    }

    /**
     * Counts exactly one entry per call. Merges add another instance's whole count in a single
     * step instead.
     */
    public void addEntryCount() {
        this.basicStats.addEntryCount(1L);
    }

    public long getEntryCount() {
        return this.basicStats.getEntryCount();
    }

    public void setIntervalStartTime(long intervalStartTime) {
        this.basicStats.setIntervalStartTime(intervalStartTime);
    }

    public long getIntervalStartTime() {
        return this.basicStats.getIntervalStartTime();
    }

    public void setIntervalEndTime(long intervalEndTime) {
        this.basicStats.setIntervalEndTime(intervalEndTime);
    }

    public long getIntervalEndTime() {
        return this.basicStats.getIntervalEndTime();
    }

    /**
     * Only the record's underlying data reaches the aggregator, restricted to
     * SUPPORTED_STATISTICS. The long-term-store flag, sampler multiplier and samplerMultiplierUsed
     * are not read, so no sampling scaling is applied here. The entry count is not touched. A null
     * dataRecord fails on getDataRecord().
     */
    public void aggregateDataRecord(FlexDataRecord dataRecord, boolean isUsingLongTermStore, Integer samplerMultiplier, MutableBoolean samplerMultiplierUsed) {
        this.avcStats.addAvcStatisticsFromDataRecord2(dataRecord.getDataRecord(), SUPPORTED_STATISTICS);
    }

    /**
     * Any argument that is not an AbstractFlexAvcIntervalData returns silently and leaves this
     * instance unchanged. Interval start and end times are not merged; only the entry count and
     * the AVC statistics are.
     */
    public void aggregateFlexIntervalData(FlexIntervalData flexIntervalData) {
        if (!(flexIntervalData instanceof AbstractFlexAvcIntervalData)) {
            return;
        }
        AbstractFlexAvcIntervalData flexAvcData = (AbstractFlexAvcIntervalData)flexIntervalData;
        // Entry counts add directly: this instance at 3 merged with one at 5 becomes 8.
        this.basicStats.addEntryCount(flexAvcData.getEntryCount());
        // The other instance's totals are packed into one AvcStatistics so the aggregator can
        // combine them the same way it combines raw statistics. Any statistic left out of this
        // builder chain would not carry over in a merge. Note that the client, server and network
        // "delay" getters feed the network-time sums here.
        AvcStatistics avcStatistics = new AvcStatistics.Builder().withMaceClientBytesSum(flexAvcData.getSumMaceClientBytes()).withMaceServerBytesSum(flexAvcData.getSumMaceServerBytes()).withArtClientBytesSum(flexAvcData.getSumArtClientBytes()).withArtServerBytesSum(flexAvcData.getSumArtServerBytes()).withCountResponsesSum(flexAvcData.getSumCountResponses()).withTotalTransactionTimeSum(flexAvcData.getSumTransactionTime()).withTransactionsSum(flexAvcData.getSumTransactions()).withCountRetransmissionsSum(flexAvcData.getSumCountRetransmission()).withServerResponseTimeSum(flexAvcData.getSumServerResponseTime()).withServerResponseTimeMax(flexAvcData.getMaxServerResponseTime()).withClientNetworkTimeSum(flexAvcData.getClientDelay()).withClientNetworkTimeNumSamples(flexAvcData.getClientNetworkTimeNumSamples()).withClientNetworkTimeMax(flexAvcData.getMaxClientDelay()).withServerNetworkTimeSum(flexAvcData.getServerDelay()).withServerNetworkTimeNumSamples(flexAvcData.getServerNetworkTimeNumSamples()).withServerNetworkTimeMax(flexAvcData.getMaxServerDelay()).withNetworkTimeSum(flexAvcData.getNetworkDelay()).withNetworkTimeNumSamples(flexAvcData.getNetworkTimeNumSamples()).withNetworkTimeMax(flexAvcData.getMaxNetworkDelay()).withNewConnectionsSum(flexAvcData.getNumSessions()).withLivewireConnectionLostSum(flexAvcData.getLivewireConnectionLost()).withLivewireConnectionRefusedSum(flexAvcData.getLivewireConnectionRefused()).withLivewireZeroWindowSum(flexAvcData.getLivewireZeroWindow()).withLivewireLowWindowSum(flexAvcData.getLivewireLowWindow()).build();
        this.avcStats.addAvcStatistics(avcStatistics);
    }

    public void aggregate(InfoElementId infoElementId, long value) {
    }

    /**
     * Turns this interval into a generic FlexIntervalDataImpl keyed by the AVC aggregation
     * mapping, so callers that handle only FlexIntervalData can read AVC values by info element
     * id. The result is a new object; later changes to this instance do not reach it.
     */
    public FlexIntervalData convertToFlexIntervalData(FlexAggregationAlgorithmDefinition flexAggregationDefinition) {
        FlexIntervalDataImpl flexIntervalData = new FlexIntervalDataImpl(flexAggregationDefinition, NFConstants.AVC_INFO_ELEMENT_AGGREGATION_MAPPING);
        flexIntervalData.setIntervalStartTime(this.getIntervalStartTime());
        flexIntervalData.setIntervalEndTime(this.getIntervalEndTime());
        // The entry count is published under the total-flows id, the same id getAggregatedValue
        // answers with getEntryCount.
        flexIntervalData.aggregate(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), this.getEntryCount());
        flexIntervalData.aggregate(AvcStatistic.NEW_CONNECTIONS_SUM.getAggregationInfoElementId(), this.getNumSessions());
        flexIntervalData.aggregate(AvcStatistic.COUNT_RESPONSES_SUM.getAggregationInfoElementId(), this.getSumCountResponses());
        flexIntervalData.aggregate(AvcStatistic.COUNT_RETRANSMISSIONS_SUM.getAggregationInfoElementId(), this.getSumCountRetransmission());
        flexIntervalData.aggregate(AvcStatistic.TOTAL_TRANSACTIONS_TIME_SUM.getAggregationInfoElementId(), this.getSumTransactionTime());
        flexIntervalData.aggregate(AvcStatistic.TRANSACTIONS_SUM.getAggregationInfoElementId(), this.getSumTransactions());
        flexIntervalData.aggregate(AvcStatistic.SERVER_RESPONSE_TIME_SUM.getAggregationInfoElementId(), this.getSumServerResponseTime());
        flexIntervalData.aggregate(AvcStatistic.SERVER_NETWORK_TIME_SUM.getAggregationInfoElementId(), this.getServerDelay());
        flexIntervalData.aggregate(AvcStatistic.CLIENT_NETWORK_TIME_SUM.getAggregationInfoElementId(), this.getClientDelay());
        flexIntervalData.aggregate(AvcStatistic.NETWORK_TIME_SUM.getAggregationInfoElementId(), this.getNetworkDelay());
        // Maxima are passed through aggregate just like the sums. How each id combines inside
        // FlexIntervalDataImpl is decided by the definition and mapping handed to its constructor.
        flexIntervalData.aggregate(AvcStatistic.SERVER_RESPONSE_TIME_MAX.getAggregationInfoElementId(), this.getMaxServerResponseTime());
        flexIntervalData.aggregate(AvcStatistic.SERVER_NETWORK_TIME_MAX.getAggregationInfoElementId(), this.getMaxServerDelay());
        flexIntervalData.aggregate(AvcStatistic.CLIENT_NETWORK_TIME_MAX.getAggregationInfoElementId(), this.getMaxClientDelay());
        flexIntervalData.aggregate(AvcStatistic.NETWORK_TIME_MAX.getAggregationInfoElementId(), this.getMaxNetworkDelay());
        // Averages are doubles but aggregate takes a long, so each is rounded half-up by
        // Math.round: 12.5 becomes 13 and 12.49 becomes 12. Math.round turns a NaN average into 0.
        flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(), Math.round(this.getAvgServerResponseTime()));
        flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_ART_SERVER_NETWORK_TIME_AVG.getId(), Math.round(this.getAvgServerDelay()));
        flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_ART_CLIENT_NETWORK_TIME_AVG.getId(), Math.round(this.getAvgClientDelay()));
        flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId(), Math.round(this.getAvgNetworkDelay()));
        flexIntervalData.aggregate(AvcStatistic.SERVER_NETWORK_TIME_NUM_SAMPLES.getAggregationInfoElementId(), this.getServerNetworkTimeNumSamples());
        flexIntervalData.aggregate(AvcStatistic.CLIENT_NETWORK_TIME_NUM_SAMPLES.getAggregationInfoElementId(), this.getClientNetworkTimeNumSamples());
        flexIntervalData.aggregate(AvcStatistic.NETWORK_TIME_NUM_SAMPLES.getAggregationInfoElementId(), this.getNetworkTimeNumSamples());
        // The performance rate is computed on demand from the byte totals and transaction time,
        // then rounded like the averages above.
        flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_AVG_PERF_RATE.getId(), Math.round(this.getAvgPerformanceRate()));
        flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_CONNECTION_LOST.getId(), this.getLivewireConnectionLost());
        flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_CONNECTION_REFUSED.getId(), this.getLivewireConnectionRefused());
        flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_ZERO_WINDOW.getId(), this.getLivewireZeroWindow());
        flexIntervalData.aggregate(SnmpInfoElements.LIVEACTION_LOW_WINDOW.getId(), this.getLivewireLowWindow());
        return flexIntervalData;
    }

    public long getSumMaceClientBytes() {
        return this.avcStats.getMaceClientBytes();
    }

    public long getSumMaceServerBytes() {
        return this.avcStats.getMaceServerBytes();
    }

    public long getSumArtClientBytes() {
        return this.avcStats.getArtClientBytes();
    }

    public long getSumArtServerBytes() {
        return this.avcStats.getArtServerBytes();
    }

    public long getSumServerResponseTime() {
        return this.avcStats.getServerResponseTimeSum();
    }

    /**
     * The server-response average comes from the aggregator's application-delay average, not from
     * the sum and count held here.
     */
    public double getAvgServerResponseTime() {
        return this.avcStats.getApplicationDelayAvg();
    }

    public long getMaxServerResponseTime() {
        return this.avcStats.getServerResponseTimeMax();
    }

    public long getSumCountResponses() {
        return this.avcStats.getCountResponsesSum();
    }

    public long getLivewireConnectionLost() {
        return this.avcStats.getLivewireConnectionLost();
    }

    public long getLivewireConnectionRefused() {
        return this.avcStats.getLivewireConnectionRefused();
    }

    public long getLivewireZeroWindow() {
        return this.avcStats.getLivewireZeroWindow();
    }

    public long getLivewireLowWindow() {
        return this.avcStats.getLivewireLowWindow();
    }

    public long getSumTransactionTime() {
        return this.avcStats.getTotalTransactionTimeSum();
    }

    public long getSumTransactions() {
        return this.avcStats.getTransactionsSum();
    }

    public long getSumCountRetransmission() {
        return this.avcStats.getCountRetransmissionsSum();
    }

    /**
     * Nothing is stored. The rate is recalculated from the aggregator's current ART client bytes,
     * ART server bytes and total transaction time on each call, so it always matches the latest
     * merged totals.
     */
    public double getAvgPerformanceRate() {
        return FlexIntervalDataUtils.calculatePerformanceRate(this.avcStats.getArtClientBytes(), this.avcStats.getArtServerBytes(), this.avcStats.getTotalTransactionTimeSum());
    }

    /**
     * The delay getters return the network-time sums; the getAvg variants return the aggregator's
     * own averages.
     */
    public long getClientDelay() {
        return this.avcStats.getClientNetworkTimeSum();
    }

    public double getAvgClientDelay() {
        return this.avcStats.getClientNetworkDelayAvg();
    }

    public long getServerDelay() {
        return this.avcStats.getServerNetworkTimeSum();
    }

    public double getAvgServerDelay() {
        return this.avcStats.getServerNetworkDelayAvg();
    }

    public long getMaxClientDelay() {
        return this.avcStats.getClientNetworkTimeMax();
    }

    public long getMaxServerDelay() {
        return this.avcStats.getServerNetworkTimeMax();
    }

    public long getNetworkDelay() {
        return this.avcStats.getNetworkTimeSum();
    }

    public double getAvgNetworkDelay() {
        return this.avcStats.getNetworkDelayAvg();
    }

    public long getMaxNetworkDelay() {
        return this.avcStats.getNetworkTimeMax();
    }

    /**
     * Sample counts for the network-time statistics, reported separately for server, client and
     * the combined value.
     */
    public long getServerNetworkTimeNumSamples() {
        return this.avcStats.getServerNetworkTimeNumSamples();
    }

    public long getClientNetworkTimeNumSamples() {
        return this.avcStats.getClientNetworkTimeNumSamples();
    }

    public long getNetworkTimeNumSamples() {
        return this.avcStats.getNetworkTimeNumSamples();
    }

    /**
     * Sessions are counted as the sum of new connections.
     */
    public long getNumSessions() {
        return this.avcStats.getNewConnectionsSum();
    }

    /**
     * Client plus server totals as computed by the aggregator: MACE bytes here, ART bytes in the
     * next method.
     */
    public long getSumTotalMacBytes() {
        return this.avcStats.getSumTotalMaceBytes();
    }

    public long getSumTotalArtBytes() {
        return this.avcStats.getSumTotalArtBytes();
    }

    /**
     * The id is first passed through the AVC aggregation mapping with getOrDefault, so an unmapped
     * id is looked up unchanged. The remapped id is then tested against each known id in turn, and
     * the first match decides the value. Averages and the performance rate come back rounded, as
     * in convertToFlexIntervalData. Results are boxed, so a real zero returns 0L, not null.
     */
    public Long getAggregatedValue(InfoElementId aggregatedInfoElementId) {
        // A null id is checked here, before the map lookup and the comparisons, which call equals
        // on known ids rather than on the argument.
        ValidationUtils.checkNull(aggregatedInfoElementId);
        InfoElementId remappedInfoElementId = NFConstants.AVC_INFO_ELEMENT_AGGREGATION_MAPPING.getOrDefault(aggregatedInfoElementId, aggregatedInfoElementId);
        // The entry count answers the total-flows id, the same pairing convertToFlexIntervalData
        // writes.
        if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(remappedInfoElementId)) {
            return this.getEntryCount();
        }
        if (AvcStatistic.COUNT_RESPONSES_SUM.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return this.getSumCountResponses();
        }
        if (AvcStatistic.TOTAL_TRANSACTIONS_TIME_SUM.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return this.getSumTransactionTime();
        }
        if (AvcStatistic.TRANSACTIONS_SUM.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return this.getSumTransactions();
        }
        if (AvcStatistic.COUNT_RETRANSMISSIONS_SUM.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return this.getSumCountRetransmission();
        }
        if (AvcStatistic.SERVER_RESPONSE_TIME_SUM.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return this.getSumServerResponseTime();
        }
        if (AvcStatistic.SERVER_RESPONSE_TIME_MAX.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return this.getMaxServerResponseTime();
        }
        if (AvcStatistic.CLIENT_NETWORK_TIME_SUM.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return this.getClientDelay();
        }
        if (AvcStatistic.CLIENT_NETWORK_TIME_MAX.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return this.getMaxClientDelay();
        }
        if (AvcStatistic.CLIENT_NETWORK_TIME_NUM_SAMPLES.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return this.getClientNetworkTimeNumSamples();
        }
        if (AvcStatistic.SERVER_NETWORK_TIME_SUM.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return this.getServerDelay();
        }
        if (AvcStatistic.SERVER_NETWORK_TIME_MAX.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return this.getMaxServerDelay();
        }
        if (AvcStatistic.SERVER_NETWORK_TIME_NUM_SAMPLES.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return this.getServerNetworkTimeNumSamples();
        }
        if (AvcStatistic.NETWORK_TIME_SUM.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return this.getNetworkDelay();
        }
        if (AvcStatistic.NETWORK_TIME_MAX.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return this.getMaxNetworkDelay();
        }
        if (AvcStatistic.NETWORK_TIME_NUM_SAMPLES.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return this.getNetworkTimeNumSamples();
        }
        if (AvcStatistic.NEW_CONNECTIONS_SUM.getAggregationInfoElementId().equals(remappedInfoElementId)) {
            return this.getNumSessions();
        }
        // The four rounded averages follow, read from the aggregator each time rather than cached.
        if (SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId().equals(remappedInfoElementId)) {
            return Math.round(this.getAvgServerResponseTime());
        }
        if (SnmpInfoElements.LIVEACTION_ART_CLIENT_NETWORK_TIME_AVG.getId().equals(remappedInfoElementId)) {
            return Math.round(this.getAvgClientDelay());
        }
        if (SnmpInfoElements.LIVEACTION_ART_SERVER_NETWORK_TIME_AVG.getId().equals(remappedInfoElementId)) {
            return Math.round(this.getAvgServerDelay());
        }
        if (SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId().equals(remappedInfoElementId)) {
            return Math.round(this.getAvgNetworkDelay());
        }
        if (SnmpInfoElements.LIVEACTION_CONNECTION_LOST.getId().equals(remappedInfoElementId)) {
            return this.getLivewireConnectionLost();
        }
        if (SnmpInfoElements.LIVEACTION_CONNECTION_REFUSED.getId().equals(remappedInfoElementId)) {
            return this.getLivewireConnectionRefused();
        }
        if (SnmpInfoElements.LIVEACTION_ZERO_WINDOW.getId().equals(remappedInfoElementId)) {
            return this.getLivewireZeroWindow();
        }
        if (SnmpInfoElements.LIVEACTION_LOW_WINDOW.getId().equals(remappedInfoElementId)) {
            return this.getLivewireLowWindow();
        }
        if (SnmpInfoElements.LIVEACTION_AVG_PERF_RATE.getId().equals(remappedInfoElementId)) {
            return Math.round(this.getAvgPerformanceRate());
        }
        // The generic byte ids are answered from the AVC byte totals: IN_BYTES with the combined
        // ART bytes and OUT_BYTES with the combined MACE bytes.
        if (SnmpInfoElements.IN_BYTES.getId().equals(remappedInfoElementId)) {
            return this.getSumTotalArtBytes();
        }
        if (SnmpInfoElements.OUT_BYTES.getId().equals(remappedInfoElementId)) {
            return this.getSumTotalMacBytes();
        }
        // The per-direction ART byte totals are returned as stored, with no rounding or combining.
        if (SnmpInfoElements.ART_CLIENT_BYTES.getId().equals(remappedInfoElementId)) {
            return this.getSumArtClientBytes();
        }
        if (SnmpInfoElements.ART_SERVER_BYTES.getId().equals(remappedInfoElementId)) {
            return this.getSumArtServerBytes();
        }
        // Null means this class has no value for the id, which callers can tell apart from a
        // stored zero.
        return null;
    }

    /**
     * Orders only by entry count: 3 against 7 gives a negative result and 7 against 7 gives 0. Any
     * argument that is not an AbstractFlexAvcIntervalData compares as equal, so sorting a mixed
     * list leaves those elements' order to the sort's stability.
     */
    public int compareTo(FlexIntervalData object) {
        if (!(object instanceof AbstractFlexAvcIntervalData)) {
            return 0;
        }
        AbstractFlexAvcIntervalData flexIntervalData = (AbstractFlexAvcIntervalData)object;
        return Long.compare(this.getEntryCount(), flexIntervalData.getEntryCount());
    }

    /**
     * Builds one labeled line per statistic, each ending in a newline, read straight from
     * avcStats. The entry count, interval times and the livewire counters are not included, so
     * this is not a full dump of the state.
     */
    public String toString() {
        String msg = "";
        msg = msg + "Server Response Time: " + this.avcStats.getServerResponseTimeSum() + "\n";
        msg = msg + "Server Max Response Time: " + this.avcStats.getServerResponseTimeMax() + "\n";
        msg = msg + "Count Responses: " + this.avcStats.getCountResponsesSum() + "\n";
        msg = msg + "Server Network Time: " + this.avcStats.getServerNetworkTimeSum() + "\n";
        msg = msg + "Max Server Network Time: " + this.avcStats.getServerNetworkTimeMax() + "\n";
        msg = msg + "Client Network Time: " + this.avcStats.getClientNetworkTimeSum() + "\n";
        msg = msg + "Max Client Network Time: " + this.avcStats.getClientNetworkTimeMax() + "\n";
        msg = msg + "Network Time: " + this.avcStats.getNetworkTimeSum() + "\n";
        msg = msg + "Max Network Time: " + this.avcStats.getNetworkTimeMax() + "\n";
        msg = msg + "Long Lived Server Network Time Samples: " + this.avcStats.getServerNetworkTimeNumSamples() + "\n";
        msg = msg + "Long Lived Client Network Time Samples: " + this.avcStats.getClientNetworkTimeNumSamples() + "\n";
        msg = msg + "Long Lived Network Time Samples: " + this.avcStats.getNetworkTimeNumSamples() + "\n";
        msg = msg + "Number of New Connections: " + this.avcStats.getNewConnectionsSum() + "\n";
        // The three average lines print the aggregator's delay averages unrounded, unlike
        // getAggregatedValue and convertToFlexIntervalData.
        msg = msg + "Avg Server Delay" + this.avcStats.getServerNetworkDelayAvg() + "\n";
        msg = msg + "Avg Client Delay" + this.avcStats.getClientNetworkDelayAvg() + "\n";
        msg = msg + "Avg Network Delay" + this.avcStats.getNetworkDelayAvg() + "\n";
        msg = msg + "Count Retransmissions: " + this.avcStats.getCountRetransmissionsSum() + "\n";
        msg = msg + "Transaction Time: " + this.avcStats.getTotalTransactionTimeSum() + "\n";
        msg = msg + "Transactions: " + this.avcStats.getTransactionsSum() + "\n";
        // Byte totals come last, MACE then ART, each split into client and server.
        msg = msg + "MACE Client Bytes: " + this.avcStats.getMaceClientBytes() + "\n";
        msg = msg + "MACE Server Bytes: " + this.avcStats.getMaceServerBytes() + "\n";
        msg = msg + "ART Client Bytes: " + this.avcStats.getArtClientBytes() + "\n";
        msg = msg + "ART Server Bytes: " + this.avcStats.getArtServerBytes() + "\n";
        return msg;
    }
}

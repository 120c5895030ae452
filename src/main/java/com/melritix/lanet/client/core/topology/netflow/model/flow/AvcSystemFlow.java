/*
 * Builds and accumulates a flow record that, on top of the base SystemFlow identity (addresses,
 * ports, protocol, DSCP, countries, colour mapping and application), carries an NBAR application
 * name and a set of AVC timing and volume statistics. The static createFromEntry reads those
 * values out of one NetFlowEntry and passes them to the constructor, which seeds a per-flow
 * statistics aggregator. Later entries folded in through add update both the base flow and that
 * aggregator. Getters read totals or averages straight from the aggregator, so the flow keeps no
 * AVC numbers outside it.
 */
package com.melritix.lanet.client.core.topology.netflow.model.flow;

import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.netflow.avc.AvcStatistic;
import com.melritix.lanet.commons.core.netflow.avc.AvcStatistics;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFApplicationTagNbarApplication;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.NFIpAddressBean;
import com.melritix.lanet.server.core.nfstore.query.aggregation.avc.AbstractAvcStatsAggregator;
import com.melritix.lanet.server.core.nfstore.query.aggregation.avc.AvcStatsAggregatorImpl;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class AvcSystemFlow extends SystemFlow {

    /**
     * Equals the largest unsigned 32-bit value, 4294967295. It is the builder default for
     * DEFAULT_VALUES, the default for the three sample-count fields there, and the second argument
     * given to each new aggregator.
     */
    private static final long INVALID_VALUE = 0xFFFFFFFFL;

    /**
     * The fourteen statistics this flow reads from data records, both when the first entry is
     * extracted and when later entries are added. The set is unmodifiable, so callers cannot
     * change this shared static.
     */
    private static final Set<AvcStatistic> SUPPORTED_AVC_STATISTICS = Collections.unmodifiableSet(EnumSet.of(
            AvcStatistic.ART_SERVER_BYTES_SUM,
            AvcStatistic.ART_CLIENT_BYTES_SUM,
            AvcStatistic.MACE_SERVER_BYTES_SUM,
            AvcStatistic.MACE_CLIENT_BYTES_SUM,
            AvcStatistic.CLIENT_NETWORK_TIME_SUM,
            AvcStatistic.CLIENT_NETWORK_TIME_NUM_SAMPLES,
            AvcStatistic.SERVER_NETWORK_TIME_SUM,
            AvcStatistic.SERVER_NETWORK_TIME_NUM_SAMPLES,
            AvcStatistic.SERVER_RESPONSE_TIME_SUM,
            AvcStatistic.COUNT_RESPONSES_SUM,
            AvcStatistic.NETWORK_TIME_SUM,
            AvcStatistic.NETWORK_TIME_NUM_SAMPLES,
            AvcStatistic.NEW_CONNECTIONS_SUM,
            AvcStatistic.COUNT_RETRANSMISSIONS_SUM
    ));

    /**
     * Defaults handed to the extractor together with the supported set. Every sum and count field
     * is set to 0, while the three NumSamples fields keep INVALID_VALUE, so those three start from
     * a different value than the sums.
     */
    private static final AvcStatistics DEFAULT_VALUES = new AvcStatistics.Builder(INVALID_VALUE)
            .withArtServerBytesSum(0)
            .withArtClientBytesSum(0)
            .withMaceServerBytesSum(0)
            .withMaceClientBytesSum(0)
            .withClientNetworkTimeSum(0)
            .withClientNetworkTimeNumSamples(INVALID_VALUE)
            .withServerNetworkTimeSum(0)
            .withServerNetworkTimeNumSamples(INVALID_VALUE)
            .withServerResponseTimeSum(0)
            .withCountResponsesSum(0)
            .withNetworkTimeSum(0)
            .withNetworkTimeNumSamples(INVALID_VALUE)
            .withNewConnectionsSum(0)
            .withCountRetransmissionsSum(0)
            .build();

    /**
     * Shared extractor that turns a DataRecord into an AvcStatistics limited to
     * SUPPORTED_AVC_STATISTICS, with DEFAULT_VALUES as its defaults. Only createFromEntry uses it;
     * add goes through the aggregator instead.
     */
    private static final Extractor<DataRecord, AvcStatistics> AVC_STATS_DATA_RECORD_EXTRACTOR = DataRecordExtractors.extractAvcStatistics(SUPPORTED_AVC_STATISTICS, DEFAULT_VALUES);


    /**
     * NBAR application name, fixed at construction; add does not change it.
     */
    private String nbarApplication;
    /**
     * Per-flow running statistics, starting from the all-zero instance with INVALID_VALUE as its
     * second argument. The constructor adds the first entry's values and each add call folds in
     * another entry, so every getter reflects all entries seen so far.
     */
    private AbstractAvcStatsAggregator avcStats = new AvcStatsAggregatorImpl(AvcStatistics.ALL_ZERO_INSTANCE, INVALID_VALUE);

    /**
     * Passes the flow identity to SystemFlow, then packs the fourteen statistic arguments into one
     * AvcStatistics. Several parameter names differ from the statistic they fill: serverBytes and
     * clientBytes become the MACE byte sums, clientNetworkDelay and serverNetworkDelay the network
     * time sums, applicationDelaySum the server response time sum, numberResponses the response
     * count and numberConnections the new-connection count.
     */
    public AvcSystemFlow(NFIpAddressBean sourceIpAddressBean,
                         NFIpAddressBean destinationIpAddressBean,
                         int sourcePort,
                         int destinationPort,
                         int protocolIndex,
                         int dscp,
                         LiveActionCountry sourceCountryBean,
                         LiveActionCountry destinationCountryBean,
                         ResolvedColorMappingDefinition resolvedColorMappingDefinition,
                         String application,
                         String nbarApplication,
                         long artServerBytes,
                         long artClientBytes,
                         long serverBytes,
                         long clientBytes,
                         long clientNetworkDelay,
                         long clientNetworkTimeNumSamples,
                         long serverNetworkDelay,
                         long serverNetworkTimeNumSamples,
                         long applicationDelaySum,
                         long numberResponses,
                         long networkDelaySum,
                         long networkTimeNumSamples,
                         long numberConnections,
                         int retransmissions) {
        super(sourceIpAddressBean,
                destinationIpAddressBean,
                sourcePort,
                destinationPort,
                protocolIndex,
                dscp,
                sourceCountryBean,
                destinationCountryBean,
                resolvedColorMappingDefinition,
                application);
        this.nbarApplication = nbarApplication;


        AvcStatistics avcStatistics = new AvcStatistics.Builder()
                .withArtServerBytesSum(artServerBytes)
                .withArtClientBytesSum(artClientBytes)
                .withMaceServerBytesSum(serverBytes)
                .withMaceClientBytesSum(clientBytes)
                .withClientNetworkTimeSum(clientNetworkDelay)
                .withClientNetworkTimeNumSamples(clientNetworkTimeNumSamples)
                .withServerNetworkTimeSum(serverNetworkDelay)
                .withServerNetworkTimeNumSamples(serverNetworkTimeNumSamples)
                .withServerResponseTimeSum(applicationDelaySum)
                .withCountResponsesSum(numberResponses)
                .withNetworkTimeSum(networkDelaySum)
                .withNetworkTimeNumSamples(networkTimeNumSamples)
                .withNewConnectionsSum(numberConnections)
                .withCountRetransmissionsSum(retransmissions)
                .build();
        // The values are added rather than assigned, so the aggregator's result is the all-zero
        // start combined with these values, the same path later entries take in add.
        avcStats.addAvcStatistics(avcStatistics);
    }

    public String getNbarApplication() {
        return nbarApplication;
    }

    public long getArtServerBytes() {
        return avcStats.getArtServerBytes();
    }

    public long getArtClientBytes() {
        return avcStats.getArtClientBytes();
    }

    public long getMaceServerBytes() {
        return avcStats.getMaceServerBytes();
    }

    public long getMaceClientBytes() {
        return avcStats.getMaceClientBytes();
    }

    /**
     * The aggregator works out the average, and the cast drops any fractional part; an average of
     * 12.9, for example, would come back as 12. The other Avg getters below truncate the same way.
     */
    public long getClientNetworkDelayAvg(){
        return (long)avcStats.getClientNetworkDelayAvg();
    }

    public long getClientNetworkTimeNumSamples() {
        return avcStats.getClientNetworkTimeNumSamples();
    }

    public long getServerNetworkDelayAvg(){
        return (long)avcStats.getServerNetworkDelayAvg();
    }

    public long getServerNetworkTimeNumSamples() {
        return avcStats.getServerNetworkTimeNumSamples();
    }

    public long getNetworkDelayAvg(){
        return (long)avcStats.getNetworkDelayAvg();
    }

    public long getApplicationDelayAvg(){
        return (long)avcStats.getApplicationDelayAvg();
    }

    /**
     * Returns the raw network time sum, not an average, despite the Delay wording. Pair it with
     * getNetworkTimeNumSamples to derive a mean outside the aggregator.
     */
    public long getNetworkDelaySum() {
        return avcStats.getNetworkTimeSum();
    }

    public long getNetworkTimeNumSamples() {
        return avcStats.getNetworkTimeNumSamples();
    }

    public long getRetransmissions() {
        return avcStats.getCountRetransmissionsSum();
    }

    @Override
    public void add(NetFlowEntry netFlowEntry) {
        super.add(netFlowEntry);
        avcStats.addAvcStatisticsFromDataRecord2(netFlowEntry.getDataRecord(), SUPPORTED_AVC_STATISTICS);
    }

    /**
     * Builds a new flow from a single entry. Ports and DSCP come from the caller rather than the
     * entry, while addresses, protocol, countries, colour mapping, application and all AVC values
     * are read from the entry itself.
     */
    public static AvcSystemFlow createFromEntry(NetFlowEntry netFlowEntry,
                                                int sourcePort,
                                                int destinationPort,
                                                int dscp) {
        String nbarAppName = "";
        // Looks up the application id field with a tag built from an empty byte array as the
        // fallback and casts the result. nbarAppName keeps its initial value only when the lookup
        // returns null.
        FFApplicationTagNbarApplication nbarValue = (FFApplicationTagNbarApplication) netFlowEntry.getFieldValue(SnmpInfoElements.APPLICATION_ID, new FFApplicationTagNbarApplication(new byte[0]));
        if (nbarValue != null) {
            nbarAppName = nbarValue.getMappedObjectValue();
        }

        NFIpAddressBean srcIpAddressBean = NFEntryUtil.getSrcIpAddressBean(netFlowEntry);
        NFIpAddressBean destIpAddressBean = NFEntryUtil.getDestIpAddressBean(netFlowEntry);


        // Reads the supported statistics from the entry's data record in one pass through the
        // shared extractor, then hands each one to the constructor below.
        AvcStatistics avcStatistics = AVC_STATS_DATA_RECORD_EXTRACTOR.extract(netFlowEntry.getDataRecord());

        // The retransmission sum is cast to int to fit the constructor's int parameter, and the
        // cast keeps only its low 32 bits.
        AvcSystemFlow tempSystemFlow = new AvcSystemFlow(srcIpAddressBean,
                destIpAddressBean,
                sourcePort,
                destinationPort,
                NFEntryUtil.getProtocolIndex(netFlowEntry),
                dscp,
                NFEntryUtil.getSourceCountry(netFlowEntry),
                NFEntryUtil.getDestinationCountry(netFlowEntry),
                netFlowEntry.getFilterMatchValue(),
                NFEntryUtil.getApplication(netFlowEntry),
                nbarAppName,
                avcStatistics.getArtServerBytesSum(),
                avcStatistics.getArtClientBytesSum(),
                avcStatistics.getMaceServerBytesSum(),
                avcStatistics.getMaceClientBytesSum(),
                avcStatistics.getClientNetworkTimeSum(),
                avcStatistics.getClientNetworkTimeNumSamples(),
                avcStatistics.getServerNetworkTimeSum(),
                avcStatistics.getServerNetworkTimeNumSamples(),
                avcStatistics.getServerResponseTimeSum(),
                avcStatistics.getCountResponsesSum(),
                avcStatistics.getNetworkTimeSum(),
                avcStatistics.getNetworkTimeNumSamples(),
                avcStatistics.getNewConnectionsSum(),
                (int)avcStatistics.getCountRetransmissionsSum());

        return tempSystemFlow;
    }
}

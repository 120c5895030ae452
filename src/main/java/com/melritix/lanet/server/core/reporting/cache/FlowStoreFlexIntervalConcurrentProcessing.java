/*
 * Caches per-interval report data in a temporary flow store on disk and rebuilds top-N totals,
 * per-key time series and per-interval totals from it. processNoBlock is the write path: it adds
 * each interval's totals to an in-memory map keyed by interval end time, encodes every key's
 * aggregate as a record, and stores the packets through a single insertion executor. Separately,
 * aggregateTheAggregateDataList builds byte-keyed running totals. getTopNTotalData ranks those
 * totals and then clears them. getDatasets scans the store for the requested keys.
 * getTotalDatasets reads only the in-memory interval totals. close releases the store and
 * executor, and clear drops the totals and deletes the store directory.
 */
package com.melritix.lanet.server.core.reporting.cache;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.io.buffer.ArrayExpandableByteBuffer;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDataset;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDatasetByByteBuffer;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDatasets;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDatasetsByByteBuffer;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexByteArrayAggregation;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexByteArrayAggregationTemplate;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataImpl;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordStruct;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.node.services.activator.NodeFlowStoreActivator;
import com.melritix.lanet.server.core.businesshours.TimeFilterResolverUtils;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexFastByteIntervalData;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalConcurrentDataImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalDataComparator;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalDataExtractors;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalDataInstanceFactory;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFlexibleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.metadata.FlexMetadataMerger;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.FlexKeyAggregatorUtils;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.TimeInterval;
import com.melritix.lanet.server.core.tech.flow.data.packetbuilder.RawPacketBuilder;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreConfig;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreImpl;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreVersions;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlowStoreFlexIntervalConcurrentProcessing implements FlexIntervalProcessing {

    private static final Logger LOGGER = LogManager.getLogger( );

    /**
     * Field layout used by the fast encoding path: three 8-byte counters and two 4-byte rates, 32
     * bytes in all, in the same order writeFastAggregateRecord writes them.
     */
    private static final ImmutableList<Pair<InfoElementId, Integer>> FAST_AGGREGATE_TEMPLATE_FIELDS = CollectionUtils.toImmutableList(
            ImmutablePair.makePair( SnmpInfoElements.OUT_BYTES.getId( ), 8 ),
            ImmutablePair.makePair( SnmpInfoElements.OUT_PKTS.getId( ), 8 ),
            ImmutablePair.makePair( SnmpInfoElements.TOTAL_FLOWS_EXP.getId( ), 8 ),
            ImmutablePair.makePair( SnmpInfoElements.LIVEACTION_PEAK_BIT_RATE.getId( ), 4 ),
            ImmutablePair.makePair( SnmpInfoElements.LIVEACTION_PEAK_PACKET_RATE.getId( ), 4 )
    );

    /**
     * Segment length (4 MiB) and index cache size (16 MiB) configured for the per-instance
     * temporary report store.
     */
    private static final long MAX_DATA_SEGMENT_LENGTH = 4 * 1024 * 1024L;
    private static final long MAX_INDEX_CACHE_SIZE = 16 * 1024 * 1024L;

    /**
     * Every record in the report store uses this template: a key, the aggregate bytes and the
     * interval time. REPORT_INFO_ELEMENTS and the two factories are built from it, so they must be
     * declared after it.
     */
    private static final Template REPORT_TEMPLATE = createReportTemplate( );
    private static final Map<InfoElementId, InfoElement<?>> REPORT_INFO_ELEMENTS = SnmpInfoElements.getInfoElementMap( REPORT_TEMPLATE );
    /**
     * Each call yields a fresh builder, so each conversion call gets its own builder instead of
     * sharing one.
     */
    private static final Supplier<DataRecordBuilder> DATA_RECORD_BUILDER_FACTORY = ( ) -> new DataRecordBuilder( REPORT_TEMPLATE, REPORT_INFO_ELEMENTS, true );
    private static final Supplier<RawPacketBuilder> PACKET_BUILDER_FACTORY = ( ) -> RawPacketBuilder.create( FlowVersion.IPFIX, ReportingConstants.ALL_DEVICES_BAND_PATH, 0, 0, 0, 0 );

    private final FlexKeyMaker flexKeyMaker;
    /**
     * Key maker built over the same key template. Its extractor turns the entries passed to
     * getDatasets into key bytes.
     */
    private final FlexKeyMaker dynamicFlexKeyMaker;
    private final ReportDefinition reportDefinition;
    private final FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory;
    private final TotalDataSortBy totalDataSortBy;
    /**
     * Reads the sort element's value as a double; convertIntoPacketsNoBlock skips entries for
     * which it returns null.
     */
    private final Extractor<FlexIntervalData, Double> sortValueExtractor;
    private final long timePeriodStartTime;
    private final long timePeriodEndTime;
    /**
     * Null when no time filter was given; getTopNTotalData then writes the whole period length as
     * the duration.
     */
    private final Long timeFilterDuration;
    private final int topNDatasetCount;
    /**
     * Accumulates every list getTopNTotalData builds, and that method returns this same list.
     */
    private final List<FlexDataEntry> topNTotalData = new ArrayList<>( );

    /**
     * Aggregate element ids paired with their field lengths, in aggregated-template order; both
     * record encoders walk this list to write values.
     */
    private final List<Pair<InfoElementId, Integer>> aggregatedTemplateInfoElementIdsFieldLength;

    /**
     * True only when the aggregate fields equal FAST_AGGREGATE_TEMPLATE_FIELDS exactly, ids,
     * lengths and order included.
     */
    private final boolean isFastAggregateTemplateOkay;

    /**
     * Maps a ranked key entry to its full key-plus-aggregate entry; filled in rank order up to
     * topNDatasetCount entries.
     */
    private final Map<FlexDataEntry, FlexDataEntry> topTenKeyToFullKeyMap = new LinkedHashMap<>( );

    /**
     * Keyed by exporter id bytes joined with the key record bytes; readTopNAggregation fills it
     * with at most topN keys.
     */
    private final Map<ByteBuffer, FlexDataEntry> topTenKeyToFullKeyEntryMap = new HashMap<>( );

    /**
     * Cached size of the byte-keyed running totals, fixed when the top N is read.
     */
    private Integer runningTotalResultSize = null;

    /**
     * Byte-keyed running totals merged by aggregateTheAggregateDataList; readTopNAggregation
     * empties it.
     */
    private final Map<ImmutableByteBuffer, FlexIntervalData> byteBufferRunningTotalDataMap = new HashMap<>( );
    /**
     * Running totals of the ranked keys, re-keyed by decoded entry; readTopNAggregation is the
     * only writer.
     */
    private final Map<FlexDataEntry, FlexIntervalData> entryRunningTotalDataMap = new HashMap<>( );

    /**
     * Per-interval totals keyed by interval end time. ConcurrentHashMap.computeIfAbsent creates at
     * most one totals object per end time.
     */
    private final Map<Long, FlexIntervalData> intervalTotalsMap = new ConcurrentHashMap<>( );

    private final FlexMetadataMerger metadataMerger = new FlexMetadataMerger( );

    private final Template totalDataKeyAndAggregateTemplate;
    private final Template totalDatasetsAggregateTemplate;
    private final Template processAggregateTemplate;
    private final Template datasetsKeyTemplate;
    private final File tempReportDir;
    private final FlowStore reportStore;

    /**
     * processNoBlock hands each store insert to this executor, and the completion callback runs
     * from the task.
     */
    private final SerialExecutor insertionExecutor = new SerializingExecutor( "FlowStoreFlexIntervalConcurrentProcessing-InsertionTask" );

    /**
     * Flow store with concurrent processing capabilities,
     * inserts intervals asynchronously into the underlying report store
     *
     * @param flexKeyMaker                   flexKeyMaker
     * @param reportDefinition               report definition
     * @param flexIntervalDataInstanceFactory flexIntervalDataInstanceFactory
     * @param totalDataSortBy                totalDataSortBy
     * @param timePeriodStartTime            timePeriodStartTime
     * @param timePeriodEndTime              timePeriodEndTime
     * @param timeFilter                     timeFilter
     * @param topNDatasetCount               topNDatasetCount
     * @param dataDir                        dataDir
     */
    public FlowStoreFlexIntervalConcurrentProcessing(FlexKeyMaker flexKeyMaker,
                                                     ReportDefinition reportDefinition,
                                                     FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory,
                                                     TotalDataSortBy totalDataSortBy,
                                                     long timePeriodStartTime,
                                                     long timePeriodEndTime,
                                                     TimeFilter timeFilter,
                                                     int topNDatasetCount,
                                                     File dataDir) {
        // All arguments except the times, timeFilter and topNDatasetCount are required; timeFilter
        // may be null.
        ValidationUtils.checkNull( flexKeyMaker );
        ValidationUtils.checkNull( reportDefinition );
        ValidationUtils.checkNull( flexIntervalDataInstanceFactory );
        ValidationUtils.checkNull( totalDataSortBy );
        ValidationUtils.checkNull( dataDir );

        this.flexKeyMaker = flexKeyMaker;
        // Exporter ids are read from a record field only when the key template carries the
        // EXPORTER_ID element.
        final boolean readExporterIdFromField = this.flexKeyMaker.getKeyTemplate( ).hasInfoElementId( SnmpInfoElements.EXPORTER_ID.getId( ) );
        this.dynamicFlexKeyMaker = new FlexKeyMakerFlexibleImpl( this.flexKeyMaker.getKeyTemplate( ), readExporterIdFromField );
        this.reportDefinition = reportDefinition;
        this.flexIntervalDataInstanceFactory = flexIntervalDataInstanceFactory;
        this.totalDataSortBy = totalDataSortBy;
        this.sortValueExtractor = FlexIntervalDataExtractors.extractDoubleForSorting( totalDataSortBy.getInfoElementId( ) );
        this.timePeriodStartTime = timePeriodStartTime;
        this.timePeriodEndTime = timePeriodEndTime;
        this.topNDatasetCount = topNDatasetCount;

        Long timeFilterDuration = null;
        if ( timeFilter != null ) {
            // Duration of the period covered by the filter, used in place of the full period
            // length in the top-N records.
            timeFilterDuration = TimeFilterResolverUtils.getDuration( timePeriodStartTime, timePeriodEndTime, timeFilter );
        }
        this.timeFilterDuration = timeFilterDuration;

        final Template keyTemplate = this.flexKeyMaker.getKeyTemplate( );
        final Template aggregateTemplate = this.reportDefinition.getAggregatedTemplate( );

        // Builds the (id, length) list in template order. For example, an aggregate template of
        // bytes(8) and packets(8) yields [(bytes,8),(packets,8)], which is not the fast layout.
        final ArrayList<InfoElementId> aggregatedTemplateInfoElementIds = new ArrayList<>( aggregateTemplate.getInfoElementIds( ) );
        this.aggregatedTemplateInfoElementIdsFieldLength = new ArrayList<>( aggregatedTemplateInfoElementIds.size( ) );
        for ( InfoElementId infoElementId : aggregatedTemplateInfoElementIds ) {
            final int fieldLength = this.reportDefinition.getAggregatedTemplate( ).getFieldLength( infoElementId );
            this.aggregatedTemplateInfoElementIdsFieldLength.add( ImmutablePair.makePair( infoElementId, fieldLength ) );
        }

        // List.equals compares element by element, so the same fields in another order or with
        // other lengths turn the fast path off.
        this.isFastAggregateTemplateOkay = this.aggregatedTemplateInfoElementIdsFieldLength.equals( FAST_AGGREGATE_TEMPLATE_FIELDS );
        // Key fields, then aggregate fields, then flow duration: the same byte order
        // getTopNTotalData writes before interpreting with this template.
        final Template.Builder totalDataKeyAndAggregateTemplateBuilder = new Template.Builder( FlowVersion.IPFIX, 1 );
        for ( InfoElementId infoElementId : keyTemplate.getInfoElementIds( ) ) {
            totalDataKeyAndAggregateTemplateBuilder.addField( infoElementId, keyTemplate.getFieldLength( infoElementId ) );
        }
        for ( InfoElementId infoElementId : aggregateTemplate.getInfoElementIds( ) ) {
            totalDataKeyAndAggregateTemplateBuilder.addField( infoElementId, aggregateTemplate.getFieldLength( infoElementId ) );
        }
        totalDataKeyAndAggregateTemplateBuilder.addFieldWithMaxLength( SnmpInfoElements.LIVEACTION_FLOW_DURATION );
        this.totalDataKeyAndAggregateTemplate = totalDataKeyAndAggregateTemplateBuilder.build( );

        // Aggregate fields followed by record count and flow duration; getTotalDatasets interprets
        // its per-interval bytes with this template.
        final Template.Builder totalDatasetsAggregateTemplateBuilder = new Template.Builder( FlowVersion.IPFIX, 1 );
        for ( InfoElementId infoElementId : aggregateTemplate.getInfoElementIds( ) ) {
            totalDatasetsAggregateTemplateBuilder.addField( infoElementId, aggregateTemplate.getFieldLength( infoElementId ) );
        }
        totalDatasetsAggregateTemplateBuilder.addFieldWithMaxLength( SnmpInfoElements.LIVEACTION_RECORD_COUNT );
        totalDatasetsAggregateTemplateBuilder.addFieldWithMaxLength( SnmpInfoElements.LIVEACTION_FLOW_DURATION );
        this.totalDatasetsAggregateTemplate = totalDatasetsAggregateTemplateBuilder.build( );

        // Layout of the aggregate bytes stored per report record: aggregate fields, then duration.
        // getDatasets reads those bytes back with this template and merges them through it.
        final Template.Builder processAggregateTemplateBuilder = new Template.Builder( FlowVersion.IPFIX, 1 );
        for ( InfoElementId infoElementId : aggregateTemplate.getInfoElementIds( ) ) {
            processAggregateTemplateBuilder.addField( infoElementId, aggregateTemplate.getFieldLength( infoElementId ) );
        }
        processAggregateTemplateBuilder.addFieldWithMaxLength( SnmpInfoElements.LIVEACTION_FLOW_DURATION );
        this.processAggregateTemplate = processAggregateTemplateBuilder.build( );

        // Key fields only; getDatasets uses it to turn stored key bytes back into entries.
        final Template.Builder datasetsKeyTemplateBuilder = new Template.Builder( FlowVersion.IPFIX, 1 );
        for ( InfoElementId infoElementId : keyTemplate.getInfoElementIds( ) ) {
            datasetsKeyTemplateBuilder.addField( infoElementId, keyTemplate.getFieldLength( infoElementId ) );
        }
        this.datasetsKeyTemplate = datasetsKeyTemplateBuilder.build( );

        // A random UUID gives each instance its own directory under dataDir/ReportingCache, so
        // clear deletes only this instance's store.
        final UUID processorID = UUID.randomUUID( );
        this.tempReportDir = new File( dataDir + File.separator + "ReportingCache" + File.separator + processorID );
        FlowStore reportStore = null;
        try {
            final FlowStoreConfig reportStoreConfig = NodeFlowStoreActivator.getFlowStoreConfig( tempReportDir )
                    .setMaxDataSegmentLength( MAX_DATA_SEGMENT_LENGTH )
                    .setSegmentRecoveryLogWriteIntervalMillis( Long.MAX_VALUE )
                    .setMaxIndexCacheSize( MAX_INDEX_CACHE_SIZE );
            reportStore = new FlowStoreImpl( reportStoreConfig, FlowStoreVersions.ALL_AVAILABLE, -485298939, "FlowStore" );

            // The report template is stored before any data record, so the records later built
            // against REPORT_TEMPLATE can be decoded.
            final RawPacketBuilder packetBuilder = PACKET_BUILDER_FACTORY.get( );
            packetBuilder.add( REPORT_TEMPLATE );
            reportStore.insertPackets( packetBuilder.getPackets( ) );
        }
        catch ( Exception ex ) {
            // Any setup failure leaves reportStore null. processNoBlock then only runs its
            // callback, and getDatasets returns empty datasets.
            LOGGER.error( "", ex );
        }
        this.reportStore = reportStore;
    }

    /**
     * Writes 32 bytes: bytes, packets and the entry count as flows, each 8 bytes, then zero for
     * both 4-byte rate fields.
     */
    private static void writeFastAggregateRecord( final CursorByteBuffer buffer, final long byteCount, final long packetCount, final long entryCount ) {
        buffer.putLong( byteCount ); // bytes
        buffer.putLong( packetCount ); // packets
        buffer.putLong( entryCount ); // flows
        buffer.putInt( 0 ); // bit rate
        buffer.putInt( 0 ); // packet rate
    }

    /**
     * Merges the metadata into the shared merger; getMetadata returns the merged result.
     */
    public void aggregateTheMetatdata( FlexMetadata flexMetadata ) {
        ValidationUtils.checkNull( flexMetadata );

        this.metadataMerger.merge( flexMetadata );
    }

    /**
     * Merges the given per-key data into the running totals used to build the top N.
     */
    public void aggregateTheAggregateDataList( Map<ImmutableByteBuffer, FlexIntervalData> byteBufferRunningTotalDataMap ) {
        // The null check runs before iterating, so a null map fails at once instead of partway
        // through.
        ValidationUtils.checkNull( byteBufferRunningTotalDataMap );

        // Iterates over a copied entry list instead of the live entry set.
        final List<Map.Entry<ImmutableByteBuffer, FlexIntervalData>> entries = new ArrayList<>( byteBufferRunningTotalDataMap.entrySet( ) );
        for ( Map.Entry<ImmutableByteBuffer, FlexIntervalData> entry : entries ) {
            final ByteBuffer byteBufferKey = entry.getKey( );
            final FlexIntervalData flexIntervalData = entry.getValue( );
            final FlexIntervalData existingFlexIntervalData = this.byteBufferRunningTotalDataMap.get( byteBufferKey );
            if ( existingFlexIntervalData == null ) {
                // A new key without a flow count gets its entry count recorded as TOTAL_FLOWS_EXP.
                // This mutates the caller's data object.
                final Long aggregatedValue = flexIntervalData.getAggregatedValue( SnmpInfoElements.TOTAL_FLOWS_EXP.getId( ) );
                if ( aggregatedValue == null ) {
                    flexIntervalData.aggregate( SnmpInfoElements.TOTAL_FLOWS_EXP.getId( ), flexIntervalData.getEntryCount( ) );
                }

                // The first sighting stores a fresh instance filled from the incoming data, not
                // the caller's object. Later sightings merge into it.
                final FlexIntervalData newFlexIntervalData = flexIntervalData.newInstance( );
                newFlexIntervalData.aggregateFlexIntervalData( flexIntervalData );
                this.byteBufferRunningTotalDataMap.put( entry.getKey( ), newFlexIntervalData );
            }
            else {
                // The key is already known, so the incoming data is added to its running total.
                existingFlexIntervalData.aggregateFlexIntervalData( flexIntervalData );
            }
        }
    }

    /**
     * @param aggregateData  aggregateData
     * @param totalData      totalData
     * @param intervalEndTime    endTime
     * @param intervalLength duration
     * @param onCompleted    onCompleted
     */
    @Override
    public void processNoBlock(final Map<ImmutableByteBuffer, FlexIntervalData> aggregateData,
                               final FlexIntervalData totalData,
                               final long intervalEndTime,
                               final long intervalLength,
                               final Runnable onCompleted) {

        // Wraps the callback so its exceptions are logged rather than thrown. Every exit below
        // runs it once, either directly or from the insertion task's finally block.
        final Runnable tryOnCompleted = () -> {
            if (onCompleted != null) {
                try {
                    onCompleted.run( );
                }
                catch ( Exception e ) {
                    LOGGER.error( "exception in onCompleted callback", e );
                }
            }
        };

        // Without a store there is nothing to write, so the caller is released at once.
        if ( reportStore == null ) {
            tryOnCompleted.run( );
            return;
        }

        try {
            // The interval totals are merged before conversion, so they count even if encoding or
            // storing the key records later fails.
            final FlexIntervalData intervalTotals = intervalTotalsMap.computeIfAbsent(
                    intervalEndTime,
                    k -> flexIntervalDataInstanceFactory.makeNew( reportDefinition.getFlexIntervalDataType( ), true ) );
            intervalTotals.aggregateFlexIntervalData( totalData );
        }
        catch ( Exception e ) {
            LOGGER.error( "failed to process bin totals", e );
            tryOnCompleted.run( );
            return;
        }

        final List<RawFlowPacket> packets;
        try {
            // Encoding happens on the calling thread; only the store write is deferred to the
            // executor.
            packets = convertIntoPacketsNoBlock( aggregateData, intervalEndTime, intervalLength );
        }
        catch ( Exception e ) {
            LOGGER.error( "failed to process aggregated data", e );
            tryOnCompleted.run( );
            return;
        }

        // The store write runs on the insertion executor. Store failures are logged, and the
        // callback still runs from the finally block.
        insertionExecutor.execute( ( ) -> {
            try {
                reportStore.insertPackets( packets );
            }
            catch ( FlowStoreException fse ) {
                LOGGER.error( "failed to store aggregated data", fse );
            }
            finally {
                tryOnCompleted.run( );
            }
        } );
    }

    /**
     * Turns each key's aggregate into one report record. All records for one call share a single
     * expandable buffer, a record builder and a packet builder.
     */
    private List<RawFlowPacket> convertIntoPacketsNoBlock(final Map<ImmutableByteBuffer, FlexIntervalData> aggregateData,
                                                          final long intervalEndTime,
                                                          final long intervalLength) throws InvalidDataException {
        final CursorByteBuffer aggregatedRecordBuffer = new ArrayExpandableByteBuffer( );
        final DataRecordBuilder dataRecordBuilder = DATA_RECORD_BUILDER_FACTORY.get( );
        final RawPacketBuilder packetBuilder = PACKET_BUILDER_FACTORY.get( );

        for (Map.Entry<ImmutableByteBuffer, FlexIntervalData> aggregateDataEntry : aggregateData.entrySet( ) ) {
            final ByteBuffer keyByteBuffer = aggregateDataEntry.getKey( );
            final FlexIntervalData flexIntervalData = aggregateDataEntry.getValue( );

            // Entries with a null key, null data or a null sort value produce no record.
            if ( keyByteBuffer != null && flexIntervalData != null && this.sortValueExtractor.extract( flexIntervalData ) != null ) {
                // Fast path: the fields are known to be bytes, packets, flows and two rates, so
                // the values are read directly from the fast data type.
                if ( isFastAggregateTemplateOkay && flexIntervalData instanceof FlexFastByteIntervalData ) {
                    final FlexFastByteIntervalData fastData = (FlexFastByteIntervalData)flexIntervalData;
                    writeFastAggregateRecord( aggregatedRecordBuffer, fastData.getBytes( ), fastData.getPackets( ), fastData.getEntryCount( ) );
                }
                else {
                    for (Pair<InfoElementId, Integer> infoElementIdPair : this.aggregatedTemplateInfoElementIdsFieldLength) {
                        final InfoElementId infoElementId = infoElementIdPair.getFirst( );
                        Long aggregatedValue = flexIntervalData.getAggregatedValue( infoElementId );
                        // Null, -1 and 4294967295 are treated as missing. A missing
                        // TOTAL_FLOWS_EXP falls back to the entry count and anything else to 0.
                        // For example, a null flow count with 12 entries writes 12.
                        if ( aggregatedValue == null || aggregatedValue == -1L || aggregatedValue == 4294967295L ) {
                            if ( SnmpInfoElements.TOTAL_FLOWS_EXP.getId( ).equals( infoElementId ) ) {
                                aggregatedValue = flexIntervalData.getEntryCount( );
                            }
                            else {
                                aggregatedValue = 0L;
                            }
                        }
                        int length = infoElementIdPair.getSecond( );

                        // Writes the value in the field's byte length, so each record matches
                        // processAggregateTemplate field by field.
                        ByteBufferUtils.putIntegerTypeWithLength( aggregatedValue, length, aggregatedRecordBuffer );
                    }
                }
                // Appends the 8-byte interval length as the duration. On the fast path each
                // aggregate is 32 + 8 = 40 bytes.
                aggregatedRecordBuffer.putLong( intervalLength );

                // Field values go in key, aggregate, interval-end order, matching REPORT_TEMPLATE.
                packetBuilder.add( createReportRecord( dataRecordBuilder, keyByteBuffer, aggregatedRecordBuffer.toImmutableByteBuffer( ), intervalEndTime ) );

                // reset the buffer for the next record
                aggregatedRecordBuffer.position( 0 );
                aggregatedRecordBuffer.clear( );
            }
        }
        return packetBuilder.getPackets( );
    }

    /**
     * Returns whatever aggregateTheMetatdata has merged so far.
     */
    public FlexMetadata getMetadata() {
        return metadataMerger.getMetadata();
    }

    /**
     * Ranks the byte-keyed running totals, then encodes each ranked key with its aggregate and a
     * duration as one record of totalDataKeyAndAggregateTemplate.
     */
    @Override
    public List<FlexDataEntry> getTopNTotalData() {

        List<FlexDataEntry> totalDataEntries = new ArrayList<>();

        LOGGER.debug( "before this.byteBufferRunningTotalDataMap.size(): {}", byteBufferRunningTotalDataMap::size );
        LOGGER.debug( "before this.entryRunningTotalDataMap.size(): {}", entryRunningTotalDataMap::size );
        // This call empties byteBufferRunningTotalDataMap, which the before and after debug lines
        // show. A second call ranks only data merged after the first.
        final List<Map.Entry<FlexDataEntry, FlexIntervalData>> topNKeys = getTopNKeys(topNDatasetCount);
        LOGGER.debug( "after this.byteBufferRunningTotalDataMap.size(): {}", byteBufferRunningTotalDataMap::size );
        LOGGER.debug( "after this.entryRunningTotalDataMap.size(): {}", entryRunningTotalDataMap::size );

        CursorByteBuffer keyAndAggregateByteBuffer = new ArrayExpandableByteBuffer();

        for (Map.Entry<FlexDataEntry, FlexIntervalData> entry : topNKeys) {

            FlexDataEntry nfEntry = entry.getKey();
            FlexIntervalData flexData = entry.getValue();

            // One buffer is reused for every key: it is reset, and the key record bytes are
            // written first.
            keyAndAggregateByteBuffer.position(0);
            keyAndAggregateByteBuffer.clear();
            keyAndAggregateByteBuffer.put(nfEntry.getDataRecord().getBuffer());

            for (InfoElementId infoElementId : reportDefinition.getAggregatedTemplate().getInfoElementIds()) {
                final long value;
                // For the dissemination element, the two interval data types that track
                // destination addresses report the size of that set instead of an aggregated
                // value.
                if (SnmpInfoElements.LIVEACTION_DISSEMINATION.getId().equals(infoElementId) && flexData instanceof FlexIntervalDataImpl) {
                    value = ((FlexIntervalDataImpl) flexData).getDestinationAddressesSize();
                } else if (SnmpInfoElements.LIVEACTION_DISSEMINATION.getId().equals(infoElementId) && flexData instanceof FlexIntervalConcurrentDataImpl) {
                    value = ((FlexIntervalConcurrentDataImpl) flexData).getDestinationAddressesSize();
                } else {
                    Long aggValue = flexData.getAggregatedValue(infoElementId);
                    // A missing value is written as 0 here, unlike the -1 and 4294967295 handling
                    // in the record encoders.
                    value = aggValue != null ? aggValue : 0L;
                }
                int length = reportDefinition.getAggregatedTemplate().getFieldLength(infoElementId);
                ByteBufferUtils.putIntegerTypeWithLength(value, length, keyAndAggregateByteBuffer);
            }

            // The duration field is the filtered duration when a time filter was given, otherwise
            // the whole period. For example, a period from 0 to 3,600,000 ms writes 3600000.
            if (timeFilterDuration != null) {
                keyAndAggregateByteBuffer.putLong(timeFilterDuration);
            } else {
                keyAndAggregateByteBuffer.putLong(timePeriodEndTime - timePeriodStartTime);
            }

            try {
                // The record is stamped with the period end time and decoded with the
                // key-plus-aggregate template built in the constructor.
                DataRecord keyAndAggregateDataRecord = DataRecord.interpret(totalDataKeyAndAggregateTemplate, keyAndAggregateByteBuffer.toImmutableByteBuffer(), ReportingConstants.ALL_DEVICES_BAND_PATH, timePeriodEndTime, 0L);
                FlexDataEntry keyAndAggregateEntry = new FlexDataEntryImpl(keyAndAggregateDataRecord);
                // The returned list is capped at 1000 entries, the same limit readTopNAggregation
                // ranks to.
                if (totalDataEntries.size() < 1000) {
                    totalDataEntries.add(keyAndAggregateEntry);
                }
                // Only the first topNDatasetCount ranked keys enter the key-to-full-entry map.
                if (topTenKeyToFullKeyMap.size() < topNDatasetCount) {
                    topTenKeyToFullKeyMap.put(nfEntry, keyAndAggregateEntry);
                }
            } catch (InvalidDataException ide) {
                // A record that cannot be decoded is logged and left out; the remaining keys still
                // go through.
                LOGGER.error("could not construct netflow entry from data record", ide);
            }
        }

        // Entries are appended to the field list, and that same list is returned, so repeated
        // calls add to it.
        topNTotalData.addAll(totalDataEntries);

        return topNTotalData;
    }


    /**
     * Builds a time series for each requested key in two passes. A full scan of the store groups
     * aggregate bytes by key and interval time. The groups are then decoded into
     * FlexAggregatorDataset objects.
     */
    @Override
    public FlexAggregatorDatasets getDatasets(List<FlexDataEntry> keyEntries, long intervalWidthMillis) {
        ValidationUtils.checkNull(keyEntries);

        // Requested entries are reduced to key bytes with the dynamic key maker. Null keys are
        // dropped, and the hash set makes each store record's key check a single lookup.
        final FlexKeyMaker.KeyExtractor keyExtractor = dynamicFlexKeyMaker.getKeyExtractor();

        final Set<ByteBuffer> keyBuffers = new HashSet<>();
        for (FlexDataEntry keyEntry : keyEntries) {
            final ByteBuffer keyBuffer = keyExtractor.getKey(keyEntry.getFlexDataRecord());
            if (keyBuffer != null) {
                keyBuffers.add(keyBuffer);
            }
        }

        final FlexAggregatorDatasets datasets = new FlexAggregatorDatasets();

        if (reportStore == null) {
            return datasets;
        }

        //try to get datasets
        long datasetsCount = 0;
        long matchDatasetsCount = 0;
        // The clock is read only when debug logging is on; otherwise the start time stays 0 and is
        // unused.
        final long debugExecStart = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        // The aggregation works on processAggregateTemplate records, so two stored aggregates for
        // the same key and interval can be merged using the report's aggregation definition.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(processAggregateTemplate, SnmpInfoElements.getInfoElementMap(processAggregateTemplate));

        final FlexByteArrayAggregationTemplate flexByteArrayAggregationTemplate = new FlexByteArrayAggregationTemplate(dataRecordBuilder, reportDefinition.getFlexAggregationDefinition());
        final FlexByteArrayAggregation flexByteArrayAggregation = new FlexByteArrayAggregation(flexByteArrayAggregationTemplate);

        final FlexAggregatorDatasetsByByteBuffer datasetsByByteBuffer = new FlexAggregatorDatasetsByByteBuffer();
        // queryFlowRecords is iterated over the whole store, and only records whose key is in
        // keyBuffers are kept.
        final Iterator<DataRecord> dataRecordIterator = reportStore.queryFlowRecords();
        while (dataRecordIterator.hasNext()) {
            datasetsCount += 1;
            final DataRecord dataRecord = dataRecordIterator.next();
            try {
                final ImmutableByteBuffer keyByteBuffer = dataRecord.readFieldValue(SnmpInfoElements.LIVEACTION_TIMESERIES_KEY).toImmutableByteBuffer();
                if (keyBuffers.contains(keyByteBuffer)) {
                    final long intervalTime = dataRecord.readFieldValue(SnmpInfoElements.LIVEACTION_TIMESERIES_INTERVALTIME).longValue();
                    final ImmutableByteBuffer aggregatedByteBuffer = dataRecord.readFieldValue(SnmpInfoElements.LIVEACTION_TIMESERIES_AGG).toImmutableByteBuffer();
                    matchDatasetsCount += 1;
                    FlexAggregatorDatasetByByteBuffer datasetByByteBuffer = datasetsByByteBuffer.getDataset(keyByteBuffer);
                    // The first record of a key creates its dataset with that interval's bytes.
                    if (datasetByByteBuffer == null) {
                        datasetByByteBuffer = new FlexAggregatorDatasetByByteBuffer();
                        datasetByByteBuffer.putResultData(intervalTime, aggregatedByteBuffer);
                        datasetsByByteBuffer.addDataset(keyByteBuffer, datasetByByteBuffer);
                    } else {
                        final ImmutableByteBuffer runningTotalByteBuffer = datasetByByteBuffer.getResultData(intervalTime);
                        // This interval has not been seen for this key, so the bytes are stored as
                        // they are.
                        if (runningTotalByteBuffer == null) {
                            datasetByByteBuffer.putResultData(intervalTime, aggregatedByteBuffer);
                        } else {
                            // A repeated key and interval merges the stored total with the new
                            // bytes. For example, two inserts of 100 and 50 bytes for the same bin
                            // leave one entry whose byte field the aggregation combines.
                            final DataRecord runningTotalRecord = DataRecord.interpret(processAggregateTemplate, runningTotalByteBuffer, ReportingConstants.ALL_DEVICES_BAND_PATH, intervalTime);
                            final DataRecord aggregateDataRecord = DataRecord.interpret(processAggregateTemplate, aggregatedByteBuffer, ReportingConstants.ALL_DEVICES_BAND_PATH, intervalTime);
                            final DataRecord newRunningTotal = flexByteArrayAggregation.aggregate(runningTotalRecord, aggregateDataRecord);
                            datasetByByteBuffer.putResultData(intervalTime, newRunningTotal.getBuffer());
                        }
                    }
                }
            } catch (Exception e) {
                // A record that fails to read or merge is logged and skipped; the scan goes on
                // with the next record.
                LOGGER.error("", e);
            }
        }
        final long datasetsCountFinal = datasetsCount;
        LOGGER.debug(() -> "datasetsCount: " + datasetsCountFinal + ", " + (System.currentTimeMillis() - debugExecStart));
        LOGGER.debug("matchDatasetsCount: {}", matchDatasetsCount);

        //build datasets from datasetsByByteBuffer
        final long debugExecStart2 = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        for (Map.Entry<ImmutableByteBuffer, FlexAggregatorDatasetByByteBuffer> datasetsByByteBufferMapEntry : datasetsByByteBuffer.entrySet()) {
            try {
                final ImmutableByteBuffer keyByteBuffer = datasetsByByteBufferMapEntry.getKey();
                // Stored key bytes are decoded with the key-only template. The timestamp of 0 is
                // unused for keys.
                final DataRecord keyDataRecord = DataRecord.interpret(datasetsKeyTemplate, keyByteBuffer, ReportingConstants.ALL_DEVICES_BAND_PATH, 0);
                final FlexDataEntry keyEntry = new FlexDataEntryImpl(keyDataRecord);

                final FlexAggregatorDatasetByByteBuffer datasetByByteBuffer = datasetsByByteBufferMapEntry.getValue();
                for (Map.Entry<Long, ImmutableByteBuffer> datasetByByteBufferMapEntry : datasetByByteBuffer.entrySet()) {
                    final long intervalTime = datasetByByteBufferMapEntry.getKey();
                    final DataRecord aggregateDataRecord = DataRecord.interpret(processAggregateTemplate, datasetByByteBufferMapEntry.getValue(), ReportingConstants.ALL_DEVICES_BAND_PATH, intervalTime);
                    final FlexDataEntry aggregateEntry = new FlexDataEntryImpl(aggregateDataRecord);
                    // Each key gets one dataset with the caller's interval width, and every
                    // interval's aggregate entry is added to it.
                    final FlexAggregatorDataset realDataset = datasets.getDatasetsMap().computeIfAbsent(keyEntry, ke -> new FlexAggregatorDataset(ke, intervalWidthMillis));
                    realDataset.putResultData(aggregateEntry);
                }
            } catch (InvalidDataException e) {
                LOGGER.error("", e);
            }
        }
        LOGGER.debug("build real datasets: {}", () -> System.currentTimeMillis() - debugExecStart2);

        return datasets;
    }

    /**
     * Builds a record in which the flow duration holds the given interval and every other field of
     * the template holds zero bytes.
     */
    private static ImmutableByteBuffer defaultByteBuffer(final DataRecordBuilder dataRecordBuilder, final long interval, final Template template) throws InvalidDataException {
        for (InfoElementId infoElementId : template.getInfoElementIds()) {
            // Element definitions come from the global element map; each must exist there, or
            // getFieldDataType fails.
            final InfoElement<?> ipfixInfoElement = SnmpInfoElements.getInfoElementMap().get(infoElementId);
            if (SnmpInfoElements.LIVEACTION_FLOW_DURATION.getId().equals(infoElementId)) {
                dataRecordBuilder.addFieldValue(infoElementId, interval);
            } else {
                // A zero-filled buffer of the element's minimum length gives the field's zero
                // value.
                final ImmutableByteBuffer keyByteBuffer = ByteBufferUtils.zeroedImmutableBuffer(ipfixInfoElement.getFieldDataType().getMinLength());
                dataRecordBuilder.addFieldValue(ipfixInfoElement.getId(), ipfixInfoElement.readFieldValue(keyByteBuffer));
            }
        }
        return dataRecordBuilder.build();
    }

    /**
     * Returns one totals entry per interval between startTime and endTime, keyed by interval end
     * time in interval order. Intervals that processNoBlock never saw get a zero record.
     */
    @Override
    public Map<Long, FlexDataEntry> getTotalDatasets(long intervalWidthMillis, long startTime, long endTime) {

        final Map<Long, FlexDataEntry> totalDataSets = new LinkedHashMap<>();

        final List<TimeInterval> intervals = FlexKeyAggregatorUtils.makeTimeIntervals(startTime, endTime, intervalWidthMillis);

        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(totalDatasetsAggregateTemplate, SnmpInfoElements.getInfoElementMap(totalDatasetsAggregateTemplate));
        try {
            // The zero record is built once and shared by every interval without totals.
            final ImmutableByteBuffer emptyTotalsBytes = defaultByteBuffer(dataRecordBuilder, intervalWidthMillis, totalDatasetsAggregateTemplate);
            final CursorByteBuffer buffer = new ArrayExpandableByteBuffer();
            for (TimeInterval interval : intervals) {
                final long intervalEndTime = interval.getEndTimeMillis();
                final FlexIntervalData intervalTotals = intervalTotalsMap.get(intervalEndTime);
                final ImmutableByteBuffer intervalTotalsBytes;
                if (intervalTotals != null) {
                    // The record count is always written as 0 in these totals.
                    final int recordCount = 0;
                    // Lookup uses the interval end time, so totals are found only when
                    // processNoBlock was called with the same end times makeTimeIntervals
                    // produces.
                    createReportTotalRecordBytes(intervalTotals, recordCount, intervalWidthMillis, buffer);

                    intervalTotalsBytes = buffer.toImmutableByteBuffer();
                    // Resets the shared buffer so the next interval's bytes start at offset zero.
                    buffer.position(0);
                    buffer.clear();
                } else {
                    intervalTotalsBytes = emptyTotalsBytes;
                }
                // Each entry is stamped with its interval end time.
                final FlexDataEntry intervalTotalsEntry = new FlexDataEntryImpl(DataRecord.interpret(totalDatasetsAggregateTemplate, intervalTotalsBytes, ReportingConstants.ALL_DEVICES_BAND_PATH, intervalEndTime, 0L));
                totalDataSets.put(intervalEndTime, intervalTotalsEntry);
            }
        } catch (InvalidDataException ide) {
            // A decoding failure ends the loop, and the intervals built so far are returned.
            LOGGER.error("", ide);
        }

        return totalDataSets;
    }

    private List<Map.Entry<FlexDataEntry, FlexIntervalData>> getTopNKeys(int topN) {
        return this.readTopNAggregation( topN );
    }

    /**
     * Returns a copy of the decoded running totals. The map is empty until getTopNTotalData has
     * ranked the keys.
     */
    public Map<FlexDataEntry, FlexIntervalData> getRunningTotal( ) {
        return new HashMap<>( this.entryRunningTotalDataMap );
    }

    @Override
    public Integer getRunningTotalResultSize( ) {
        // Computed lazily from the byte-keyed map unless readTopNAggregation has already set it
        // from the size before clearing.
        if ( this.runningTotalResultSize == null ) {
            this.runningTotalResultSize = this.byteBufferRunningTotalDataMap.size( );
        }
        return this.runningTotalResultSize;
    }

    /**
     * Ranks the byte-keyed running totals, keeps at most 1000, empties the map, and decodes each
     * kept key into an entry. The entries are returned in the ranked order.
     */
    private List<Map.Entry<FlexDataEntry, FlexIntervalData>> readTopNAggregation( int topN ) {

        // The size is recorded before the map is cleared, so getRunningTotalResultSize still
        // reports how many keys were merged.
        this.runningTotalResultSize = this.byteBufferRunningTotalDataMap.size( );

        // toTopList keeps 1000 entries ranked by FlexIntervalDataComparator on the sort element.
        final List<Map.Entry<ImmutableByteBuffer, FlexIntervalData>> topNEntries = CollectionUtils.toTopList(
                this.byteBufferRunningTotalDataMap.entrySet( ),
                1000,
                Comparator.comparing( Map.Entry::getValue, FlexIntervalDataComparator.comparing( this.totalDataSortBy.getInfoElementId( ) ) ) );

        // Clearing here frees the unranked totals; later merges start from empty.
        this.byteBufferRunningTotalDataMap.clear( );

        final List<Map.Entry<FlexDataEntry, FlexIntervalData>> entrySortedList = new ArrayList<>( topNEntries.size( ) );

        for ( final Map.Entry<ImmutableByteBuffer, FlexIntervalData> entry : topNEntries ) {
            final FlexDataEntry keyEntry;
            try {
                // A key whose bytes do not fit the key template is logged and skipped, so the
                // result can hold fewer than the ranked entries.
                final DataRecord keyDataRecord = DataRecord.interpret( this.flexKeyMaker.getKeyTemplate( ), entry.getKey( ), ReportingConstants.ALL_DEVICES_BAND_PATH, 0 );
                keyEntry = new FlexDataEntryImpl( keyDataRecord );
            }
            catch ( InvalidDataException e ) {
                LOGGER.error( "invalid records sizes for the key", e );
                continue;
            }

            entrySortedList.add( new AbstractMap.SimpleEntry<>( keyEntry, entry.getValue( ) ) );
            this.entryRunningTotalDataMap.put( keyEntry, entry.getValue( ) );
            // Only the first topN decoded keys are indexed. Each is keyed by its exporter id bytes
            // followed by its key record bytes.
            if ( this.topTenKeyToFullKeyEntryMap.size( ) < topN ) {
                this.topTenKeyToFullKeyEntryMap.put(
                        ByteBufferUtils.join( keyEntry.getExporterId( ).getData( ), keyEntry.getDataRecord( ).getBuffer( ) ),
                        keyEntry );
            }
        }

        return entrySortedList;
    }

    // builds a report record from the key, the aggregate bytes and the interval end time
    private static DataRecordStruct createReportRecord( final DataRecordBuilder dataRecordBuilder, final ByteBuffer key, final ByteBuffer value, final long intervalEndTime ) throws InvalidDataException {

        // Values must be added in REPORT_TEMPLATE order: key, then aggregate, then interval end
        // time as an unsigned long.
        dataRecordBuilder.addFieldValue( key );
        dataRecordBuilder.addFieldValue( value );
        dataRecordBuilder.addFieldValue( new UnsignedLong( intervalEndTime ) );
        return dataRecordBuilder.buildStruct( );
    }

    /**
     * Encodes interval totals like convertIntoPacketsNoBlock, fast path and missing-value
     * substitutions included, then appends three 4-byte ints: the record count, 0 and the interval
     * length.
     */
    private void createReportTotalRecordBytes( final FlexIntervalData totalsIntervalData, int recordCount, long intervalLength, CursorByteBuffer buffer ) {
        if ( this.isFastAggregateTemplateOkay && totalsIntervalData instanceof FlexFastByteIntervalData ) {
            final FlexFastByteIntervalData fastData = (FlexFastByteIntervalData)totalsIntervalData;
            writeFastAggregateRecord( buffer, fastData.getBytes( ), fastData.getPackets( ), fastData.getEntryCount( ) );
        }
        else {
            for ( Pair<InfoElementId, Integer> infoElementIdPair : this.aggregatedTemplateInfoElementIdsFieldLength ) {
                final InfoElementId infoElementId = infoElementIdPair.getFirst( );

                Long aggregatedValue = totalsIntervalData.getAggregatedValue( infoElementId );
                // Same substitution rule as the key records: null, -1 and 4294967295 become the
                // entry count for TOTAL_FLOWS_EXP and 0 for any other field.
                if ( aggregatedValue == null || aggregatedValue == -1L || aggregatedValue == 4294967295L ) {
                    if ( SnmpInfoElements.TOTAL_FLOWS_EXP.getId( ).equals( infoElementId ) ) {
                        aggregatedValue = totalsIntervalData.getEntryCount( );
                    }
                    else {
                        aggregatedValue = 0L;
                    }
                }
                int length = infoElementIdPair.getSecond( );

                ByteBufferUtils.putIntegerTypeWithLength( aggregatedValue, length, buffer );
            }
        }

        buffer.putInt( recordCount );
        buffer.putInt( 0 );
        // The cast keeps the low 32 bits, so an interval longer than Integer.MAX_VALUE
        // milliseconds wraps around.
        buffer.putInt( (int)intervalLength );
    }

    /*
     * Template of the records kept in the report store: key, aggregate bytes and interval time.
     */
    private static Template createReportTemplate( ) {
        // Field order here fixes the order in which createReportRecord must add its values.
        Template.Builder builder = new Template.Builder( FlowVersion.IPFIX, 300 );
        builder.addFieldWithMaxLength( SnmpInfoElements.LIVEACTION_TIMESERIES_KEY );
        builder.addFieldWithMaxLength( SnmpInfoElements.LIVEACTION_TIMESERIES_AGG );
        builder.addFieldWithMaxLength( SnmpInfoElements.LIVEACTION_TIMESERIES_INTERVALTIME );

        return builder.build( );
    }

    /**
     * Closes the store first, then shuts the insertion executor down. Insert tasks already queued
     * run against a closed store.
     */
    @Override
    public void close( ) {
        // reportStore is null when construction failed, so there may be nothing to close.
        if ( this.reportStore != null ) {
            this.reportStore.close( );
        }

        this.insertionExecutor.shutdown( );
    }

    @Override
    public void clear( ) {
        // Clears only the interval totals and the store directory. The store object, running
        // totals and top-N lists are left as they are.
        this.intervalTotalsMap.clear( );

        // Deletion failure is logged at info level and not thrown.
        final boolean deleted = FileUtils.deleteRecursively( this.tempReportDir );
        if ( !deleted ) {
            LOGGER.info( "Report direcory not deleted: " + this.tempReportDir );
        }
    }
}

/*
 * Replays a segment recovery log into a recovered segment. It checks a checksummed header against
 * the data manager, the writer's stored time range and the writer's next segment id. It then reads
 * checksummed segment dumps one at a time, checking each new node and band entry against the
 * directory map and against earlier entries in the same log. Band data from all dumps is gathered
 * per band in BandSegmentInfo and recompressed from the log's compression type to the given
 * compressor. The new node entries and the band data go to a RecoveredSegmentWriter, which the
 * version writer inserts, and the directory map gains the new identities as they are written. The
 * log file is closed and then deleted whatever the outcome.
 */
package com.melritix.epic.impl.v4;

import com.melritix.commons.io.FileUtils;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.io.buffer.ArrayExpandableByteBuffer;
import com.melritix.commons.io.buffer.ByteBufferInputStream;
import com.melritix.commons.io.buffer.ByteBufferOutputStream;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.commons.io.serializer.SerializationException;
import com.melritix.commons.io.serializer.Serializer;
import com.melritix.epic.EpicStoreException;
import com.melritix.epic.InvalidDataException;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.epic.impl.common.FileReader;
import com.melritix.epic.impl.compressor.Compressor;
import com.melritix.epic.impl.compressor.Compressors;
import com.melritix.epic.impl.datahandler.DataHandler;
import com.melritix.epic.impl.datahandler.DataManager;

import java.io.DataInput;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static code; recoverSegment keeps all its working state in local variables, so
 * separate calls share nothing except the writer and directory map they are given.
 */
final class SegmentRecoverer
{
    private static final Logger LOGGER = LogManager.getLogger();

    // =================================================================================================================
    // Finds and recovers an orphaned segment (recovery log)
    // =================================================================================================================

    public static <N, B, V, M> void recoverSegment( EpicVersionWriterImpl<N, B, V, M> writer,
                                                    DataManager<N, B, V, M> dataManager,
                                                    File segmentRecoveryLogFile,
                                                    DirectoryMap<N, B> directoryMap,
                                                    Compressor compressor )
            throws EpicStoreException
    {
        // Null arguments are rejected before the try block, so they surface as
        // IllegalArgumentException rather than EpicStoreException, and the log file is not
        // deleted. The compressor is not checked here; it is only needed once a band segment is
        // found, and the BandSegmentInfo constructor checks it then.
        if (writer == null)
        {
            throw new IllegalArgumentException( "writer is null" );
        }

        if (dataManager == null)
        {
            throw new IllegalArgumentException( "dataManager is null" );
        }

        if (segmentRecoveryLogFile == null)
        {
            throw new IllegalArgumentException( "segmentRecoveryLogFile is null" );
        }

        if (directoryMap == null)
        {
            throw new IllegalArgumentException( "directoryMap is null" );
        }

        // The instance name prefixes every log message, and startMillis feeds the elapsed time
        // that the outer finally logs on every path.
        String instanceName = writer.getInstanceName();
        long startMillis = System.currentTimeMillis();

        try
        {
            // Open the segment recovery log file

            FileReader in = new FileReader.Builder( segmentRecoveryLogFile )
                    .setChecksumFactory( EpicStoreUtils.getChecksumFactory() )
                    .setEnableReadCount( true )
                    .build();
            // Everything after this point runs inside this try, so the inner finally closes the
            // reader and deletes the log on every path, including each early return that discards
            // the log.
            try
            {
                // Read the file header

                in.startChecksum();

                // The header is six ints followed by two longs, 40 bytes in all, and the checksum
                // started just above covers all of them.
                int fileMagicNumber = in.readInt();
                int versionNumber = in.readInt();
                int dataMagicNumber = in.readInt();
                int dataHandlerId = in.readInt();
                int compressionTypeId = in.readInt();
                UnitOptions unitOptions = EpicStoreUtils.decodeUnitOptions( in.readInt() );
                // The segment start time is compared with the stored range below and also becomes
                // the recovered segment's start time.
                long segmentId = in.readLong();
                long segmentStartTimeMillis = in.readLong();

                // The checksum is verified before any header field is acted on, so the magic
                // numbers, version and ids are only compared once the header bytes are known to be
                // intact. Each discard below only returns; the deletion happens in the finally
                // block.
                if (!in.verifyChecksum())
                {
                    LOGGER.warn( String.format( "[%s] deleting corrupted segment recovery log file (invalid file header checksum)",
                                                instanceName ) );

                    return; // discard
                }

                // The file magic number and version 4 must match exactly; anything else is dropped
                // without reading any further.
                if (fileMagicNumber != 2062043649)
                {
                    LOGGER.warn( String.format( "[%s] deleting segment recovery log file with invalid file magic number: %s",
                                                instanceName,
                                                fileMagicNumber ) );

                    return; // discard
                }

                if (versionNumber != 4)
                {
                    LOGGER.warn( String.format( "[%s] deleting segment recovery log file with unhandled version: %s",
                                                instanceName,
                                                versionNumber ) );

                    return; // discard
                }

                // The data magic number must match the data manager, and the handler id must be
                // the manager's current handler. A log written with any other handler id is
                // dropped, even if the manager still knows that handler.
                if (dataMagicNumber != dataManager.getDataMagicNumber())
                {
                    LOGGER.warn( String.format( "[%s] deleting segment recovery log file with invalid data magic number: %s",
                                                instanceName,
                                                dataMagicNumber ) );

                    return; // discard
                }

                if (dataHandlerId != dataManager.getCurrentDataHandler().getDataHandlerId())
                {
                    LOGGER.warn( String.format( "[%s] deleting segment recovery log file for non-current data handler id: %s",
                                                instanceName,
                                                dataHandlerId ) );

                    return; // discard
                }

                // The handler is looked up by id even though the id was just compared with the
                // current handler's id; a null result still discards the log.
                DataHandler<N, B, V, M> dataHandler = dataManager.getDataHandler( dataHandlerId );

                if (dataHandler == null)
                {
                    LOGGER.warn( String.format( "[%s] deleting segment recovery log file with unsupported data handler id: %s",
                                                instanceName,
                                                dataHandlerId ) );

                    return; // discard
                }

                Compressor originalCompressor;

                try
                {
                    // The header's compression type tells how the band data in the dumps is
                    // compressed. Later that data is decompressed with it and recompressed with
                    // the compressor argument. An unknown id shows up as NoSuchElementException
                    // and discards the log.
                    originalCompressor = Compressors.getCompressorForTypeId( compressionTypeId );
                }
                catch (NoSuchElementException nsee)
                {
                    LOGGER.warn( String.format( "[%s] deleting segment recovery log file with unknown compression type: %s",
                                                instanceName,
                                                compressionTypeId ) );

                    return;
                }

                // Verify that the segment does not start before the samples already stored

                Long timeRangeEnd = writer.queryBandTimeRangeEnd();

                // A start up to one millisecond before the stored end is allowed. With
                // timeRangeEnd 1000, a start of 999 gives 1000 < 1000, which is false, so the log
                // is kept; a start of 998 gives 999 < 1000, so it is discarded. A null end skips
                // the check.
                if (timeRangeEnd != null && segmentStartTimeMillis + 1 < timeRangeEnd)
                {
                    LOGGER.warn( String.format( "[%s] deleting segment recovery log file with out-of-order samples",
                                                instanceName ) );

                    return; // discard
                }

                // Verify that the segment is in-order

                long nextSegmentId = writer.getNextSegmentId();

                // The segment id may equal or exceed the writer's next id but must not fall below
                // it. With nextSegmentId 10, id 9 is discarded and 10 or 11 are kept.
                if (segmentId < nextSegmentId)
                {
                    LOGGER.warn( String.format( "[%s] deleting segment recovery log file with out-of-order segment: %s",
                                                instanceName,
                                                segmentId ) );

                    return; // discard
                }

                // Process segment dumps

                Serializer<N> nodeSerializer = dataHandler.getNodeSerializer();
                // The serializers turn stored symbol bytes back into node, band and metadata
                // values. If the metadata serializer is null, any dump that carries metadata stops
                // processing below.
                Serializer<B> bandSerializer = dataHandler.getBandSerializer();
                Serializer<M> metadataSerializer = dataHandler.getMetadataSerializer();

                // Holds one BandSegmentInfo per band across every dump in the log, so a band that
                // appears in several dumps ends up as a single band segment.
                Map<BandIdentity<N, B>, BandSegmentInfo<N, B, M>> bandSegmentInfoMap = new HashMap<BandIdentity<N, B>, BandSegmentInfo<N, B, M>>();

                int processedSegmentDumps = 0;

                // Symbol bytes for the bands declared in this log, keyed by band id. Only these
                // bands can carry data below: a band known only from the directory map has no
                // entry here, and its data stops processing.
                Map<Integer, ImmutableByteBuffer> bandIdSymbolMap = new HashMap<Integer, ImmutableByteBuffer>();

                // Node and band identities declared so far in this log. They are created outside
                // the dump loop, so duplicate checks and parent lookups span all dumps, not just
                // the current one.
                Map<Integer, NodeIdentity<N>> newNodeIdentities = new HashMap<Integer, NodeIdentity<N>>();
                Map<Integer, BandIdentity<N, B>> newBandIdentities = new HashMap<Integer, BandIdentity<N, B>>();

                // Keeps insertion order, so nodes later reach the segment writer and the directory
                // map in the order they appeared. That puts each new parent before its children,
                // because a child is only accepted once its parent is known.
                Map<NodeIdentity<N>, ImmutableByteBuffer> nodeSymbolMap = new LinkedHashMap<NodeIdentity<N>, ImmutableByteBuffer>();

                // Each pass reads one dump: a length int, then a body of that length less 12
                // bytes, all under one checksum. A break at any point still goes on to write out
                // what was gathered, including bands and nodes that the failing dump added before
                // the failure.
                segmentDumpLoop:
                while (true)
                {
                    int segmentDumpLength;

                    // The checksum restarts for each dump, so a damaged dump fails on its own
                    // checksum, separately from the header and the earlier dumps.
                    in.startChecksum();

                    try
                    {
                        segmentDumpLength = in.readInt(); // eofe will be thrown here if there are no more segment dumps
                    }
                    catch (EOFException eofe)
                    {
                        // A clean end of file at a dump boundary is the normal way the loop ends.
                        break;
                    }

                    // The body read below is the length minus 12 bytes, so the length must exceed
                    // 12. A length of 100 reads an 88-byte body; a length of 12 or less, including
                    // any negative value, would leave no body and stops processing.
                    if (segmentDumpLength <= 3 * Integer.BYTES)
                    {
                        LOGGER.warn( String.format( "[%s] corrupted segment dump (invalid length); ignoring remainder of segment recovery log",
                                                    instanceName ) );

                        break;
                    }

                    CursorByteBuffer bandSegmentDump;

                    try
                    {
                        // Reads the body into a buffer with its own cursor, and all further
                        // parsing of this dump reads from that cursor rather than from the file. A
                        // file that ends before the body is complete throws EOFException here.
                        bandSegmentDump = ByteBufferUtils.toImmutableByteBuffer( (DataInput) in,
                                                                                 segmentDumpLength - 3 * Integer.BYTES ).cursor();
                    }
                    catch (EOFException eofe)
                    {
                        LOGGER.warn( String.format( "[%s] corrupted segment dump (truncated); ignoring remainder of segment recovery log",
                                                    instanceName ) );

                        break;
                    }

                    // The checksum covers the length field and the body, and it is checked before
                    // any of the body is parsed.
                    if (!in.verifyChecksum())
                    {
                        LOGGER.warn( String.format( "[%s] corrupted segment dump (invalid checksum); ignoring remainder of segment recovery log",
                                                    instanceName ) );

                        break;
                    }

                    // Process new nodes

                    int newNodeCount = bandSegmentDump.getInt();

                    // Each new node entry is laid out as node id, parent node id, symbol length,
                    // then that many symbol bytes.
                    for (int i = 0; i < newNodeCount; i++)
                    {
                        int nodeId = bandSegmentDump.getInt();
                        int parentNodeId = bandSegmentDump.getInt();

                        int nodeSymbolLength = bandSegmentDump.getInt();

                        // A negative symbol length is rejected before it is used as a view size.
                        if (nodeSymbolLength < 0)
                        {
                            LOGGER.warn( String.format( "[%s] invalid band segment dump (invalid node symbol length); ignoring remainder of segment recovery log",
                                                        instanceName ) );

                            break segmentDumpLoop;
                        }

                        // The raw symbol bytes are kept alongside the decoded node, because the
                        // segment writer receives them as bytes.
                        ImmutableByteBuffer nodeSymbol = bandSegmentDump.viewRelative( nodeSymbolLength ).toImmutableByteBuffer();

                        N node;

                        try
                        {
                            // Any exception from the serializer, not only SerializationException,
                            // ends the dump loop.
                            node = nodeSerializer.fromBytes( nodeSymbol );
                        }
                        catch (Exception e)
                        {
                            LOGGER.warn( String.format( "[%s] corrupted segment dump (failed to deserialize node symbol); ignoring remainder of segment recovery log",
                                                        instanceName ) );

                            break segmentDumpLoop;
                        }

                        // Verify that the node identity is consistent with any that has been previously added

                        NodeIdentity<N> existingNodeIdentity = directoryMap.getNodeIdentity( nodeId );

                        // A node id already in the directory map must describe the same node: it
                        // must not be the root, and its parent id and last path element must match
                        // this entry. A matching entry is accepted and is recorded among this
                        // log's new nodes as well.
                        if (existingNodeIdentity != null)
                        {
                            // The root check comes first because the parent comparison below reads
                            // the parent identity.
                            if (existingNodeIdentity.isRoot())
                            {
                                LOGGER.warn( String.format( "[%s] corrupted segment dump (unexpected root node entry in node directory); ignoring remainder of segment recovery log",
                                                            instanceName ) );

                                break segmentDumpLoop;
                            }

                            if (existingNodeIdentity.getParentNodeIdentity().getNodeId() != parentNodeId)
                            {
                                LOGGER.warn( String.format( "[%s] corrupted segment dump (inconsistent node identity -- different parent node id); ignoring remainder of segment recovery log",
                                                            instanceName ) );

                                break segmentDumpLoop;
                            }

                            N existingNode = existingNodeIdentity.getNodePath().getLastElement();

                            if (!node.equals( existingNode ))
                            {
                                LOGGER.warn( String.format( "[%s] corrupted segment dump (inconsistent node identity -- different node element); ignoring remainder of segment recovery log",
                                                            instanceName ) );

                                break segmentDumpLoop;
                            }
                        }

                        // Verify that the node is not defined multiple times within the segment

                        if (newNodeIdentities.containsKey( nodeId ))
                        {
                            // The same node id declared twice anywhere in this log ends
                            // processing, even if both entries are identical.
                            LOGGER.warn( String.format( "[%s] corrupted segment dump (duplicate new node entry); ignoring remainder of segment recovery log",
                                                        instanceName ) );

                            break segmentDumpLoop;
                        }

                        // Find the parent node identity

                        NodeIdentity<N> parentNodeIdentity = directoryMap.getNodeIdentity( parentNodeId );

                        // The parent is looked up first in the directory map, then among nodes
                        // declared earlier in this log. A parent declared after its child is not
                        // found, and processing ends.
                        if (parentNodeIdentity == null)
                        {
                            parentNodeIdentity = newNodeIdentities.get( parentNodeId );

                            if (parentNodeIdentity == null)
                            {
                                LOGGER.warn( String.format( "[%s] corrupted segment dump (missing node identity for parent node id); ignoring remainder of segment recovery log",
                                                            instanceName ) );
                                break segmentDumpLoop;
                            }
                        }

                        // Create the node identity

                        Path<N> nodePath = parentNodeIdentity.getNodePath().getChild( node );
                        // The new node's path is its parent's path extended by the decoded node
                        // element.
                        NodeIdentity<N> nodeIdentity = NodeIdentity.create( nodeId,
                                                                            parentNodeIdentity,
                                                                            nodePath );

                        // Both maps take the node here; the directory map only receives it once
                        // the segment is built below.
                        newNodeIdentities.put( nodeId, nodeIdentity );
                        nodeSymbolMap.put( nodeIdentity, nodeSymbol );
                    }

                    // Process new bands

                    int newBandCount = bandSegmentDump.getInt();

                    // New band entries use the same layout as new nodes: band id, parent node id,
                    // symbol length, then the symbol bytes. The parent may be a node declared
                    // earlier in this log, including one from this dump's own node list.
                    for (int i = 0; i < newBandCount; i++)
                    {
                        int bandId = bandSegmentDump.getInt();
                        int parentNodeId = bandSegmentDump.getInt();

                        int bandSymbolLength = bandSegmentDump.getInt();

                        if (bandSymbolLength < 0)
                        {
                            LOGGER.warn( String.format( "[%s] invalid band segment dump (invalid band symbol length); ignoring remainder of segment recovery log",
                                                        instanceName ) );

                            break segmentDumpLoop;
                        }

                        ImmutableByteBuffer bandSymbol = bandSegmentDump.viewRelative( bandSymbolLength ).toImmutableByteBuffer();

                        B band;

                        try
                        {
                            band = bandSerializer.fromBytes( bandSymbol );
                        }
                        catch (Exception e)
                        {
                            LOGGER.warn( String.format( "[%s] corrupted segment dump (failed to deserialize band symbol); ignoring remainder of segment recovery log",
                                                        instanceName ) );

                            break segmentDumpLoop;
                        }

                        // Verify that the band identity is consistent with any that has been previously added

                        BandIdentity<N, B> existingBandIdentity = directoryMap.getBandIdentity( bandId );

                        // An existing directory entry for this band id must have the same parent
                        // node id and an equal band element.
                        if (existingBandIdentity != null)
                        {
                            if (existingBandIdentity.getParentNodeIdentity().getNodeId() != parentNodeId)
                            {
                                LOGGER.warn( String.format( "[%s] corrupted segment dump (inconsistent band identity -- different parent node id); ignoring remainder of segment recovery log",
                                                            instanceName ) );

                                break segmentDumpLoop;
                            }

                            B existingBand = existingBandIdentity.getBandPath().getBand();

                            if (!existingBand.equals( band ))
                            {
                                LOGGER.warn( String.format( "[%s] corrupted segment dump (inconsistent band identity -- different band element); ignoring remainder of segment recovery log",
                                                            instanceName ) );

                                break segmentDumpLoop;
                            }
                        }

                        // Verify that the band is not defined multiple times within the segment

                        if (newBandIdentities.containsKey( bandId ))
                        {
                            // Duplicate band ids are caught across the whole log, as for nodes.
                            LOGGER.warn( String.format( "[%s] corrupted segment dump (duplicate new band entry in segment index); ignoring remainder of segment recovery log",
                                                        instanceName ) );

                            break segmentDumpLoop;
                        }

                        // Find the parent node identity

                        NodeIdentity<N> parentNodeIdentity = directoryMap.getNodeIdentity( parentNodeId );

                        if (parentNodeIdentity == null)
                        {
                            parentNodeIdentity = newNodeIdentities.get( parentNodeId );

                            if (parentNodeIdentity == null)
                            {
                                LOGGER.warn( String.format( "[%s] corrupted segment dump (missing node identity for parent node id); ignoring remainder of segment recovery log",
                                                            instanceName ) );
                                break segmentDumpLoop;
                            }
                        }

                        // Create the band identity

                        BandPath<N, B> bandPath = new BandPath<N, B>( parentNodeIdentity.getNodePath(),
                                                                      band );

                        // The band identity reuses the parent's node path with the decoded band,
                        // and its symbol bytes are kept by band id for when this band's data is
                        // read.
                        newBandIdentities.put( bandId, new BandIdentity<N, B>( bandId, parentNodeIdentity, bandPath ) );
                        bandIdSymbolMap.put( bandId, bandSymbol );
                    }

                    // Process band segment dumps

                    int bandCount = bandSegmentDump.getInt();

                    // A negative band count ends processing; a count of zero means this dump
                    // carries no band data and still counts as processed.
                    if (bandCount < 0)
                    {
                        LOGGER.warn( String.format( "[%s] invalid segment dump (invalid band count); ignoring remainder of segment recovery log",
                                                    instanceName ) );

                        break;
                    }

                    // A BufferUnderflowException from any read in this loop means the dump ended
                    // before the band data it announced, and it ends processing. Bands of this
                    // dump that were already accumulated stay in the map.
                    try
                    {
                        for (int i = 0; i < bandCount; i++)
                        {
                            // Each band entry is laid out as band id, start and end time as longs,
                            // sample count, metadata length and data length, followed by the
                            // metadata bytes and then the data bytes.
                            int bandId = bandSegmentDump.getInt();

                            BandIdentity<N, B> bandIdentity = directoryMap.getBandIdentity( bandId );

                            // The band must be known either from the directory map or from this
                            // log's new band entries.
                            if (bandIdentity == null)
                            {
                                bandIdentity = newBandIdentities.get( bandId );

                                if (bandIdentity == null)
                                {
                                    LOGGER.warn( String.format( "[%s] invalid band segment dump (unknown band id); ignoring remainder of segment recovery log",
                                                                instanceName ) );

                                    break segmentDumpLoop;
                                }
                            }

                            // The symbol comes only from this log's new band entries, so a band
                            // must be declared in the log before its data can be recovered, even
                            // when the directory map already knows it.
                            ImmutableByteBuffer bandSymbol = bandIdSymbolMap.get( bandId );

                            if (bandSymbol == null)
                            {
                                LOGGER.warn( String.format( "[%s] invalid band segment dump (missing band symbol); ignoring remainder of segment recovery log",
                                                            instanceName ) );

                                break segmentDumpLoop;
                            }

                            long startTimeMillis = bandSegmentDump.getLong();
                            long endTimeMillis = bandSegmentDump.getLong();
                            int sampleCount = bandSegmentDump.getInt();
                            int metadataDataLength = bandSegmentDump.getInt();
                            int bandSegmentDumpDataLength = bandSegmentDump.getInt();

                            // Negative lengths are rejected before use; a data length of zero is
                            // accepted and copies nothing.
                            if (metadataDataLength < 0)
                            {
                                LOGGER.warn( String.format( "[%s] invalid band segment dump (invalid metadata data length); ignoring remainder of segment recovery log",
                                                            instanceName ) );

                                break segmentDumpLoop;
                            }

                            if (bandSegmentDumpDataLength < 0)
                            {
                                LOGGER.warn( String.format( "[%s] invalid band segment dump (invalid band segment dump data length); ignoring remainder of segment recovery log",
                                                            instanceName ) );

                                break segmentDumpLoop;
                            }

                            // A metadata length of zero leaves metadata null, and that null also
                            // replaces any metadata an earlier dump gave this band.
                            M metadata = null;

                            if (metadataDataLength > 0)
                            {
                                // Metadata is only allowed when the data handler supplies a
                                // metadata serializer.
                                if (metadataSerializer == null)
                                {
                                    LOGGER.warn( String.format( "[%s] invalid band segment dump (encountered unexpected metadata); ignoring remainder of segment recovery log",
                                                                instanceName ) );

                                    break segmentDumpLoop;
                                }

                                try
                                {
                                    ImmutableByteBuffer metadataData = bandSegmentDump.viewRelative( metadataDataLength ).toImmutableByteBuffer();
                                    metadata = metadataSerializer.fromBytes( metadataData );
                                }
                                catch (SerializationException se)
                                {
                                    LOGGER.warn( String.format( "[%s] invalid band segment dump (failed to deserialize metadata data); ignoring remainder of segment recovery log",
                                                                instanceName ) );

                                    break segmentDumpLoop;
                                }
                            }

                            // Add to (or create) accumulated band dump

                            BandSegmentInfo<N, B, M> info = bandSegmentInfoMap.get( bandIdentity );

                            // The first data for a band creates its info and sizes the buffer from
                            // this dump's data length. Later dumps for the same band replace its
                            // sample count, times and metadata with their own values rather than
                            // adding to them, and append their data.
                            if (info == null)
                            {
                                info = new BandSegmentInfo<N, B, M>( bandIdentity,
                                                                     bandSymbol,
                                                                     sampleCount,
                                                                     startTimeMillis,
                                                                     endTimeMillis,
                                                                     metadata,
                                                                     originalCompressor,
                                                                     compressor,
                                                                     bandSegmentDumpDataLength );

                                bandSegmentInfoMap.put( bandIdentity, info );
                            }
                            else
                            {
                                // Same checks as the constructor: a negative sample count or a
                                // start not before the end throws IllegalArgumentException.
                                // Nothing here catches it, so recovery ends with an
                                // EpicStoreException after the log is deleted.
                                info.update( sampleCount,
                                             startTimeMillis,
                                             endTimeMillis,
                                             metadata );
                            }

                            // Copies this band's data bytes from the dump to the end of what has
                            // already been gathered, then advances the gathered buffer's cursor so
                            // the next dump's data for this band lands after it. The data is still
                            // in the log's compression at this point.
                            CursorByteBuffer bandSegmentDataBuffer = info.getBandSegmentData();
                            bandSegmentDump.putTo( bandSegmentDataBuffer, bandSegmentDataBuffer.position(), bandSegmentDumpDataLength );
                            bandSegmentDataBuffer.advance( bandSegmentDumpDataLength );
                        }
                    }
                    catch (BufferUnderflowException bue)
                    {
                        LOGGER.warn( String.format( "[%s] invalid segment dump (buffer underflow reading band segment dumps); ignoring remainder of segment dump",
                                                    instanceName ) );

                        break;
                    }

                    // Counted only when every part of the dump was processed; each break skips
                    // this.
                    processedSegmentDumps++;
                }

                LOGGER.info( String.format( "[%s] processed %,d segment dumps",
                                            instanceName,
                                            processedSegmentDumps ) );

                // Write the remapped band segment dumps to a recovered segment

                if (!bandSegmentInfoMap.isEmpty()) // there might have been node entry updates, but no band segments; we can discard that
                {
                    // Every band is recompressed before the segment writer is built or the
                    // directory map is touched, so a decompression failure in any band drops the
                    // whole log without changing the directory.
                    for (BandSegmentInfo<N, B, M> bandSegmentInfo : bandSegmentInfoMap.values())
                    {
                        try
                        {
                            bandSegmentInfo.recompressBandSegmentData();
                        }
                        catch (Exception e)
                        {
                            LOGGER.warn( String.format( "[%s] invalid segment dump (failed to decompress data); ignoring segment recovery log",
                                                        instanceName ),
                                         e );

                            return;
                        }
                    }

                    // The recovered segment keeps the header's segment id, start time and unit
                    // options.
                    RecoveredSegmentWriter<N, B, V, M> segmentWriter = new RecoveredSegmentWriter<N, B, V, M>( segmentId,
                                                                                                               dataHandler,
                                                                                                               segmentStartTimeMillis,
                                                                                                               unitOptions );
                    try
                    {
                        // Add index directory node entries

                        for (Map.Entry<NodeIdentity<N>, ImmutableByteBuffer> entry : nodeSymbolMap.entrySet())
                        {
                            // Every node declared in the log goes into the segment, including ones
                            // the directory already had; only ids the directory lacks are added to
                            // it.
                            NodeIdentity<N> nodeIdentity = entry.getKey();

                            segmentWriter.addNode( nodeIdentity,
                                                   entry.getValue() );

                            if (!directoryMap.containsNodeId( nodeIdentity.getNodeId() ))
                            {
                                directoryMap.addNodeIdentity( nodeIdentity );
                            }
                        }

                        // Add band segments

                        for (BandSegmentInfo<N, B, M> bandSegmentInfo : bandSegmentInfoMap.values())
                        {
                            // addTo passes the recompressed data, so it has to come after
                            // recompressBandSegmentData above.
                            bandSegmentInfo.addTo( segmentWriter );

                            BandIdentity<N, B> bandIdentity = bandSegmentInfo.getBandIdentity();

                            // As with nodes, the directory map only gains band ids it does not
                            // already contain.
                            if (!directoryMap.containsBandId( bandIdentity.getBandId() ))
                            {
                                directoryMap.addBandIdentity( bandIdentity );
                            }
                        }
                    }
                    catch (InvalidDataException ide)
                    {
                        // An InvalidDataException from either loop drops the log; directory
                        // entries added before the failure remain.
                        LOGGER.warn( String.format( "[%s] invalid band segment (failed to reconstruct index); ignoring segment recovery log",
                                                    instanceName ) );
                        return;
                    }

                    // Write the recovered segment

                    try
                    {
                        // Only here does the recovered segment reach the store. If insertion
                        // fails, the failure is logged, the directory map has already been
                        // extended, and the finally below still deletes the log.
                        writer.insertRecoveredSegment( segmentWriter );

                        LOGGER.info( String.format( "[%s] wrote recovered segment with %,d bands",
                                                    instanceName,
                                                    bandSegmentInfoMap.size() ) );
                    }
                    catch (EpicStoreException ese)
                    {
                        LOGGER.warn( String.format( "[%s] failed to recover segment (insertion failed)",
                                                    instanceName ),
                                     ese );

                        return;
                    }
                }
            }
            finally
            {
                // Runs on every way out of the inner try, including each discard, and closes the
                // reader before deleting the file. If deleteOrThrow fails, its exception is
                // wrapped by the outer catch.
                IoUtils.tryClose( in );
                FileUtils.deleteOrThrow( segmentRecoveryLogFile );
            }
        }
        catch (Exception e)
        {
            // Any exception raised inside the outer try, whether from reading, from a
            // BandSegmentInfo check or from the deletion, reaches the caller as EpicStoreException
            // with the cause attached.
            throw new EpicStoreException( "", e );
        }
        finally
        {
            // Logs the elapsed time on every exit, including exceptional ones.
            long elapsedMillis = System.currentTimeMillis() - startMillis;

            LOGGER.info( String.format( "[%s] segment recovery completed in %,.3f s",
                                        instanceName,
                                        elapsedMillis / 1000.0 ) );
        }
    }

    // =================================================================================================================
    // Internals
    // =================================================================================================================

    private static class BandSegmentInfo<N, B, M>
    {
        /**
         * Gathers one band's data across dumps. Calls must run in this order: constructor, any
         * number of update calls and appends through getBandSegmentData, then
         * recompressBandSegmentData, then addTo.
         */
        private final BandIdentity<N, B> bandIdentity;
        private final ImmutableByteBuffer bandSymbol;
        /**
         * These mutable fields hold the values from the most recent dump, and update replaces
         * them.
         */
        private int sampleCount;
        private long startTimeMillis;
        private long endTimeMillis;
        private M metadata;
        /**
         * oldCompressor decodes the data as it was written in the log, and newCompressor encodes
         * the recovered segment's copy.
         */
        private final Compressor oldCompressor;
        private final Compressor newCompressor;
        /**
         * Raw data appended by the caller. It is set to null once recompressed, after which
         * getBandSegmentData returns null.
         */
        private CursorByteBuffer bandSegmentData;
        /**
         * Null until recompressBandSegmentData runs; addTo passes it to the segment writer as it
         * stands.
         */
        private ImmutableByteBuffer recompressedBandSegmentData;

        public BandSegmentInfo( BandIdentity<N, B> bandIdentity,
                                ImmutableByteBuffer bandSymbol,
                                int sampleCount,
                                long startTimeMillis,
                                long endTimeMillis,
                                M metadata,
                                Compressor oldCompressor,
                                Compressor newCompressor,
                                int initialBandSegmentDataBufferSize )
        {
            // Null metadata is accepted. A negative count is rejected, and so is a time range
            // whose start is not before its end, so start 100 with end 100 throws.
            if (bandIdentity == null)
            {
                throw new IllegalArgumentException( "bandIdentity is null" );
            }

            if (bandSymbol == null)
            {
                throw new IllegalArgumentException( "bandSymbol is null" );
            }

            if (sampleCount < 0)
            {
                throw new IllegalArgumentException( "sampleCount is negative: " + sampleCount );
            }

            if (startTimeMillis >= endTimeMillis)
            {
                throw new IllegalArgumentException( String.format( "startTimeMillis must be less than endTimeMillis; %,d >= %,d",
                                                                   startTimeMillis,
                                                                   endTimeMillis ) );
            }

            if (initialBandSegmentDataBufferSize < 0)
            {
                throw new IllegalArgumentException( "initialBandSegmentDataBufferSize is negative: " + initialBandSegmentDataBufferSize );
            }

            if (oldCompressor == null)
            {
                throw new IllegalArgumentException( "oldCompressor is null" );
            }

            if (newCompressor == null)
            {
                throw new IllegalArgumentException( "newCompressor is null" );
            }

            this.bandIdentity = bandIdentity;
            this.bandSymbol = bandSymbol;
            this.sampleCount = sampleCount;
            this.startTimeMillis = startTimeMillis;
            this.endTimeMillis = endTimeMillis;
            this.metadata = metadata;
            this.oldCompressor = oldCompressor;
            this.newCompressor = newCompressor;

            // The initial size is only a starting capacity; the expandable buffer grows as later
            // dumps append.
            this.bandSegmentData = new ArrayExpandableByteBuffer( initialBandSegmentDataBufferSize );
        }

        public BandIdentity<N, B> getBandIdentity()
        {
            return bandIdentity;
        }

        /**
         * Replaces rather than accumulates: two dumps with 5 and then 3 samples leave a sample
         * count of 3. The data buffer is untouched, because the caller appends each dump's data
         * separately.
         */
        public void update( int sampleCount,
                            long startTimeMillis,
                            long endTimeMillis,
                            M metadata )
        {
            if (sampleCount < 0)
            {
                throw new IllegalArgumentException( "sampleCount is negative: " + sampleCount );
            }

            if (startTimeMillis >= endTimeMillis)
            {
                throw new IllegalArgumentException( String.format( "startTimeMillis must be less than endTimeMillis; %,d >= %,d",
                                                                   startTimeMillis,
                                                                   endTimeMillis ) );
            }

            this.sampleCount = sampleCount;
            this.startTimeMillis = startTimeMillis;
            this.endTimeMillis = endTimeMillis;
            this.metadata = metadata;
        }

        /**
         * Returns the same buffer this object holds, so the caller's writes and cursor moves
         * change this band's data.
         */
        public CursorByteBuffer getBandSegmentData()
        {
            return bandSegmentData;
        }

        public void addTo( RecoveredSegmentWriter<N, B, ?, M> segmentWriter )
                throws InvalidDataException
        {
            if (segmentWriter == null)
            {
                throw new IllegalArgumentException( "segmentWriter is null" );
            }

            // Passes the latest count, times and metadata together with the recompressed data.
            segmentWriter.addBandSegment( bandIdentity,
                                          bandSymbol,
                                          sampleCount,
                                          startTimeMillis,
                                          endTimeMillis,
                                          metadata,
                                          recompressedBandSegmentData );
        }

        public void recompressBandSegmentData()
                throws IOException
        {
            // The null check makes any call after the first successful one do nothing.
            if (recompressedBandSegmentData == null)
            {
                // Rewinds the cursor, which the appends left at the end of the data, so reading
                // starts at the first byte.
                bandSegmentData.position( 0 );

                // The builder's starting size is the raw data's length; the recompressed output
                // may be larger or smaller.
                ImmutableByteBufferBuilder recompressed = new ImmutableByteBufferBuilder( bandSegmentData.length() );

                // The data is decompressed with the log's compressor and compressed again with the
                // target compressor as it streams through.
                try (InputStream in = oldCompressor.wrapInputStream( new ByteBufferInputStream( bandSegmentData ) );
                     OutputStream out = newCompressor.wrapOutputStream( new ByteBufferOutputStream( recompressed ) ))
                {
                    IoUtils.copyStream( in,
                                        out );
                }

                // freeze runs after the try block has closed both streams, so anything the
                // compressing stream writes on close is included. Nulling the raw buffer
                // afterwards frees it and leaves the non-null result as the sign that the work is
                // done.
                recompressedBandSegmentData = recompressed.freeze();
                bandSegmentData = null;
            }
        }
    }
}

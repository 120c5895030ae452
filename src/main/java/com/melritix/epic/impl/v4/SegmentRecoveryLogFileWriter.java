/*
 * Appends incremental dumps of one in-progress segment to a recovery log file. Each
 * writeSegmentDump call snapshots the segment's band data under the segment writer's lock, works
 * out for each band the compressed bytes beyond what earlier dumps already wrote, and writes one
 * checksummed record holding those byte suffixes plus any node and band symbols not written
 * before. The file and its header are created on the first call that has something to write.
 * Per-band dumped lengths and seen IDs are committed only after a record is written and flushed,
 * so they always describe what earlier records hold.
 */
package com.melritix.epic.impl.v4;

import com.melritix.commons.io.IoUtils;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.serializer.Serializer;
import com.melritix.epic.impl.common.FileWriter;
import com.melritix.epic.impl.datahandler.DataHandler;
import com.melritix.epic.impl.datahandler.DataManager;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@NotThreadSafe
final class SegmentRecoveryLogFileWriter<N, B, V, M> implements Closeable {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Four Int32 fields of a segment dump: the dump length and the node, band and band segment
     * counts, 4 x 4 = 16.
     */
    private static final int SEGMENT_DUMP_HEADER_LENGTH = 16;
    /**
     * Bytes counted for the trailing checksum; the position check after writing confirms the whole
     * total.
     */
    private static final int SEGMENT_DUMP_FOOTER_LENGTH = 8;
    /**
     * Fixed part of each band segment entry: band ID 4 + start time 8 + end time 8 + sample count
     * 4 + metadata length 4 + data length 4 = 32.
     */
    private static final int BAND_SEGMENT_DUMP_FIXED_FIELD_LENGTH = 32;

    private final SegmentWriterImpl<N, B, V, M> segmentWriter;
    private final DataManager<N, B, V, M> dataManager;
    private final int compressionTypeId;
    private final UnitOptions unitOptions;
    private final File file;
    /**
     * When positive, every flushInterval-th dump asks the segment writer for flushed snapshots;
     * zero turns this off.
     */
    private final int flushInterval;
    /**
     * Stays null until the first dump that has data, so a segment with nothing to dump never
     * creates the file.
     */
    private FileWriter out;
    private int dumpCount;
    /**
     * Band ID to the total compressed bytes of that band already written across all previous
     * dumps, used to write only the new suffix.
     */
    private final Map<Integer, Integer> bandIdTotalDataLengthMap = new HashMap<>();
    private boolean closed;

    /**
     * IDs whose symbols already appear in the file.
     */
    private final Set<Integer> seenNodeIds = new HashSet<>();
    private final Set<Integer> seenBandIds = new HashSet<>();
    /**
     * IDs whose symbols go into the dump being built; they move into the seen sets only after that
     * dump is flushed.
     */
    private final Set<Integer> pendingNodeIds = new HashSet<>();
    private final Set<Integer> pendingBandIds = new HashSet<>();

    public SegmentRecoveryLogFileWriter(SegmentWriterImpl<N, B, V, M> segmentWriter,
            DataManager<N, B, V, M> dataManager, int compressionTypeId, UnitOptions unitOptions,
            File file, int flushInterval) {
        if (segmentWriter == null) throw new IllegalArgumentException("segmentWriter is null");
        if (dataManager == null) throw new IllegalArgumentException("dataManager is null");
        if (unitOptions == null) throw new IllegalArgumentException("unitOptions is null");
        if (file == null) throw new IllegalArgumentException("file is null");
        if (flushInterval < 0)
            throw new IllegalArgumentException("flushInterval is negative: " + flushInterval);

        this.segmentWriter = segmentWriter;
        this.dataManager = dataManager;
        this.compressionTypeId = compressionTypeId;
        this.unitOptions = unitOptions;
        this.file = file;
        this.flushInterval = flushInterval;
    }

    public long getSegmentId() {
        return segmentWriter.getSegmentId();
    }

    public boolean writeSegmentDump() throws IOException {
        if (closed) throw new IllegalStateException("file is closed");

        DataHandler<N, B, V, M> dataHandler = dataManager.getCurrentDataHandler();
        Serializer<M> metadataSerializer = dataHandler.getMetadataSerializer();
        pendingNodeIds.clear();
        pendingBandIds.clear();
        Map<Integer, Integer> newTotalDataLengthMap = new HashMap<>();

        // The counter only advances when flushInterval is positive. Example: with flushInterval 3,
        // calls 3, 6 and 9 request a flush; the count still advances on calls that end up writing
        // nothing.
        boolean flush = (flushInterval > 0 && (++dumpCount % flushInterval) == 0);
        Map<NodeIdentity<N>, ByteBuffer> newNodeSymbolMap = new LinkedHashMap<>();
        Map<BandIdentity<N, B>, ByteBuffer> newBandSymbolMap = new HashMap<>();
        List<SegmentWriterImpl.BandSegmentDataSnapshot<N, B, V, M>> bandSegments =
                getBandSegmentDataSnapshots(flush);
        List<BandSegmentDump> bandSegmentDumps = new ArrayList<>(bandSegments.size());

        for (SegmentWriterImpl.BandSegmentDataSnapshot<N, B, V, M> bandSegment : bandSegments) {
            int totalDataLength = bandSegment.getCompressedSize();
            // Bands without compressed data are skipped and get no recorded total.
            if (totalDataLength <= 0) continue;

            BandIdentity<N, B> bandIdentity = bandSegment.getBandIdentity();
            // The new total is recorded once the dump is written; the previous total marks the
            // prefix already in the file.
            Integer previouslyDumpedDataLength =
                    bandIdTotalDataLengthMap.get(bandIdentity.getBandId());
            // Recorded even when nothing new is dumped; it only reaches the shared map if this
            // call writes a record.
            newTotalDataLengthMap.put(bandIdentity.getBandId(), totalDataLength);

            // Example: 100 bytes dumped earlier and 150 now gives 50 to write, taken after
            // skipping the first 100. A smaller total than before means the data shrank and is
            // rejected.
            int toDumpDataLength = totalDataLength;
            if (previouslyDumpedDataLength != null) {
                toDumpDataLength -= previouslyDumpedDataLength;
                if (toDumpDataLength < 0)
                    throw new IllegalStateException("negative data length: " + toDumpDataLength);
            }
            if (toDumpDataLength > 0) {
                // Symbols are registered only for bands that contribute bytes to this dump.
                addBand(bandIdentity, newNodeSymbolMap, newBandSymbolMap);

                ByteBuffer metadataData = null;
                M metadata = bandSegment.getMetadata();
                if (metadata != null) {
                    // Metadata present without a serializer in the current data handler fails the
                    // whole dump.
                    if (metadataSerializer == null)
                        throw new IllegalArgumentException("metadata not supported");
                    metadataData = metadataSerializer.toBytes(metadata);
                }

                InputStream toDumpData = bandSegment.getCompressedData();
                // Skips the prefix already in the file so the stream yields only the new bytes.
                if (previouslyDumpedDataLength != null)
                    IoUtils.skipBytes(toDumpData, previouslyDumpedDataLength);

                BandSegmentDump bandSegmentDump = new BandSegmentDump(bandIdentity.getBandId(),
                        metadataData, bandSegment.getStartTimeMillis(), bandSegment.getEndTimeMillis(),
                        bandSegment.getSampleCount(), toDumpData, toDumpDataLength);
                bandSegmentDumps.add(bandSegmentDump);
            }
        }

        // Nothing new to write: no file is opened and no state changes.
        if (bandSegmentDumps.isEmpty()) return false;

        // The file header is written once, ahead of the first segment dump.
        if (out == null) {
            out = new FileWriter.Builder(file)
                    .setChecksumFactory(EpicStoreUtils.getChecksumFactory())
                    .setEnableWriteCount(true)
                    .build();

            // File Header Data:
            // - Magic Number: Int32
            // - Format Version: Int32
            // - Data Magic Number: Int32
            // - Data Handler ID: Int32
            // - Compression Type ID: Int32
            // - Encoded Unit Options: Int32
            // - Segment ID: Long
            // - Start Time: Long
            // - Checksum
            out.startChecksum();
            // Magic number and format version of the recovery log layout, followed by the settings
            // needed to decode the data.
            out.writeInt(2062043649);
            out.writeInt(4);
            out.writeInt(dataManager.getDataMagicNumber());
            out.writeInt(dataManager.getCurrentDataHandler().getDataHandlerId());
            out.writeInt(compressionTypeId);
            out.writeInt(EpicStoreUtils.encodeUnitOptions(unitOptions));
            out.writeLong(segmentWriter.getSegmentId());
            out.writeLong(segmentWriter.getStartTimeMillis());
            out.writeChecksum();
        }

        // Segment Dump (variable length) data:
        // - Segment Dump Length: Int32
        // - New Node Count: Int32
        // - New Nodes Data (variable length, repeats):
        //      - Node ID: Int32
        //      - Parent Node ID: Int32
        //      - Node Symbol Length: Int32
        //      - Node Symbol Data: ByteBuffer
        // - New Band Count: Int32
        // - New Bands Data (variable length, repeats):
        //      - Band ID: Int32
        //      - Parent Node ID: Int32
        //      - Band Symbol Length: Int32
        //      - Band Symbol Data: ByteBuffer
        // - Band Segment Count: Int32
        // - Band Segments Data (variable length, repeats):
        //      - Band ID: Int32
        //      - Start Time: Long
        //      - End Time: Long
        //      - Sample Count: Int32
        //      - Metadata Length: Int32
        //      - Compressed Data Length: Int32
        //      - Metadata Data: ByteBuffer
        //      - Compressed Data: Data
        // - Checksum

        // calculate values that need to exist in the header
        int segmentDumpLength = SEGMENT_DUMP_HEADER_LENGTH + SEGMENT_DUMP_FOOTER_LENGTH;
        // Each node or band entry takes 12 fixed bytes (ID, parent node ID, symbol length) plus
        // its symbol; a 5-byte symbol adds 17.
        for (ByteBuffer nodeSymbol : newNodeSymbolMap.values())
            segmentDumpLength += 12 + nodeSymbol.length();
        for (ByteBuffer bandSymbol : newBandSymbolMap.values())
            segmentDumpLength += 12 + bandSymbol.length();
        // Each band segment adds 32 fixed bytes, its serialized metadata (0 when absent) and only
        // the newly dumped data bytes.
        for (BandSegmentDump bandSegmentDump : bandSegmentDumps) {
            ByteBuffer metadataData = bandSegmentDump.metadataData;
            int metadataDataLength = (metadataData != null ? metadataData.length() : 0);
            segmentDumpLength += BAND_SEGMENT_DUMP_FIXED_FIELD_LENGTH + metadataDataLength
                    + bandSegmentDump.dumpDataLength;
        }

        // Start position of the record, kept to measure its real length once it is written.
        long segmentDumpPosition = out.getPosition();
        // The checksum covers this record from its length field through the last band segment's
        // data.
        out.startChecksum();
        out.writeInt(segmentDumpLength);
        out.writeInt(newNodeSymbolMap.size());

        // The map keeps insertion order, and addNode inserts a parent before its child, so each
        // node's parent is written earlier in the file.
        for (Map.Entry<NodeIdentity<N>, ByteBuffer> entry : newNodeSymbolMap.entrySet()) {
            NodeIdentity<N> nodeIdentity = entry.getKey();
            ByteBuffer nodeSymbol = entry.getValue();

            out.writeInt(nodeIdentity.getNodeId());
            out.writeInt(nodeIdentity.getParentNodeIdentity().getNodeId());
            out.writeInt(nodeSymbol.length());
            nodeSymbol.writeTo(out);
        }

        out.writeInt(newBandSymbolMap.size());
        for (Map.Entry<BandIdentity<N, B>, ByteBuffer> entry : newBandSymbolMap.entrySet()) {
            BandIdentity<N, B> bandIdentity = entry.getKey();
            ByteBuffer bandSymbol = entry.getValue();

            out.writeInt(bandIdentity.getBandId());
            out.writeInt(bandIdentity.getParentNodeIdentity().getNodeId());
            out.writeInt(bandSymbol.length());
            bandSymbol.writeTo(out);
        }

        out.writeInt(bandSegmentDumps.size());
        for (BandSegmentDump bandSegmentDump : bandSegmentDumps) {
            ByteBuffer metadataData = bandSegmentDump.metadataData;

            out.writeInt(bandSegmentDump.bandId);
            out.writeLong(bandSegmentDump.startMillis);
            out.writeLong(bandSegmentDump.endMillis);
            out.writeInt(bandSegmentDump.sampleCount);
            out.writeInt(metadataData != null ? metadataData.length() : 0);
            out.writeInt(bandSegmentDump.dumpDataLength);

            if (metadataData != null) metadataData.writeTo(out);
            // Copies the skipped stream; if it yields a byte count other than dumpDataLength, the
            // length check below throws.
            IoUtils.copyStream(bandSegmentDump.dumpData, out);
        }

        out.writeChecksum();
        out.flush();
        // Reached only after the checksum and flush succeed; if any write throws first, the totals
        // and seen sets keep their old values and the next call includes the same bands and
        // symbols again.
        bandIdTotalDataLengthMap.putAll(newTotalDataLengthMap);
        seenNodeIds.addAll(pendingNodeIds);
        seenBandIds.addAll(pendingBandIds);

        // Bytes actually written for this record, compared with the value written in its length
        // field.
        int actualSegmentDumpLength = (int) (out.getPosition() - segmentDumpPosition);
        if (segmentDumpLength != actualSegmentDumpLength) {
            throw new RuntimeException(
                    String.format("segment dump length mismatch: %s != %s", segmentDumpLength,
                            actualSegmentDumpLength));
        }

        return true;
    }

    private List<SegmentWriterImpl.BandSegmentDataSnapshot<N, B, V, M>>
            getBandSegmentDataSnapshots(boolean flush) {
        // The lock is released in finally even if taking the snapshots throws.
        Lock lock = segmentWriter.getLock();
        lock.lock();
        try {
            return segmentWriter.getBandSegmentDataSnapshots(flush);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Adds the node and any ancestors not yet written, ancestors first; the root is never added.
     * An ID is marked seen only after the dump carrying its symbol is written.
     */
    private void addNode(NodeIdentity<N> nodeIdentity,
            Map<NodeIdentity<N>, ByteBuffer> newNodeSymbolMap) {
        if (nodeIdentity == null) throw new IllegalArgumentException("nodeIdentity is null");
        if (newNodeSymbolMap == null) throw new IllegalArgumentException("newNodeSymbolMap is null");

        if (!nodeIdentity.isRoot()) {
            // The add fails when the node is already pending in this dump, so a node shared by
            // several bands is serialized only once per record; recursing before the put is what
            // places ancestors first.
            if (!seenNodeIds.contains(nodeIdentity.getNodeId())
                    && pendingNodeIds.add(nodeIdentity.getNodeId())) {
                addNode(nodeIdentity.getParentNodeIdentity(), newNodeSymbolMap);

                N node = nodeIdentity.getNodePath().getLastElement();
                ByteBuffer nodeSymbol;
                try {
                    nodeSymbol = dataManager.getCurrentDataHandler().getNodeSerializer().toBytes(node);
                } catch (Exception e) {
                    throw new RuntimeException("failed to serialize node symbol");
                }

                newNodeSymbolMap.put(nodeIdentity, nodeSymbol);
            }
        }
    }

    private void addBand(BandIdentity<N, B> bandIdentity,
            Map<NodeIdentity<N>, ByteBuffer> newNodeSymbolMap,
            Map<BandIdentity<N, B>, ByteBuffer> newBandSymbolMap) {
        if (bandIdentity == null) throw new IllegalArgumentException("bandIdentity is null");
        if (newNodeSymbolMap == null) throw new IllegalArgumentException("newNodeSymbolMap is null");
        if (newBandSymbolMap == null) throw new IllegalArgumentException("newBandSymbolMap is null");

        // As for nodes, a band appears at most once per record, and its parent node chain is
        // registered before its symbol.
        if (!seenBandIds.contains(bandIdentity.getBandId())
                && pendingBandIds.add(bandIdentity.getBandId())) {
            addNode(bandIdentity.getParentNodeIdentity(), newNodeSymbolMap);

            ByteBuffer bandSymbol;
            try {
                bandSymbol = dataManager.getCurrentDataHandler().getBandSerializer()
                        .toBytes(bandIdentity.getBandPath().getBand());
            } catch (Exception e) {
                throw new RuntimeException("failed to serialize band symbol");
            }

            newBandSymbolMap.put(bandIdentity, bandSymbol);
        }
    }

    @Override
    public void close() {
        // Repeated calls do nothing; after the first, writeSegmentDump throws.
        if (!closed) {
            IoUtils.tryClose(out);
            closed = true;
        }
    }

    /**
     * One band's new data waiting to be written; the stream is read once when the record is
     * written.
     */
    private static class BandSegmentDump {
        private final int bandId;
        private final ByteBuffer metadataData;
        private final long startMillis, endMillis;
        private final int sampleCount;
        private final InputStream dumpData;
        private final int dumpDataLength;

        public BandSegmentDump(int bandId, ByteBuffer metadataData, long startMillis, long endMillis,
                int sampleCount, InputStream dumpData, int dumpDataLength) {
            if (dumpData == null) throw new IllegalArgumentException("dumpData is null");
            if (startMillis > endMillis)
                throw new IllegalArgumentException("startMillis is greater than endMillis");
            // Zero samples is rejected as well as negative counts.
            if (sampleCount <= 0)
                throw new IllegalArgumentException("sampleCount is negative: " + sampleCount);
            // Zero is rejected as well; callers only build a dump when there are new bytes.
            if (dumpDataLength <= 0)
                throw new IllegalArgumentException("dumpDataLength is negative: " + dumpDataLength);

            this.bandId = bandId;
            this.metadataData = metadataData;
            this.startMillis = startMillis;
            this.endMillis = endMillis;
            this.sampleCount = sampleCount;
            this.dumpData = dumpData;
            this.dumpDataLength = dumpDataLength;
        }
    }

}

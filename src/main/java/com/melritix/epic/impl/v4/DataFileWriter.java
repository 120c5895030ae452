/*
 * Writes one data file of segments and builds the matching index file alongside it, while also
 * serving reads of what has been written so far. The constructor writes a checksummed header. Each
 * writeSegment call appends a segment header, index and data, flushes, then feeds newly seen nodes
 * and every band segment to the IndexFileWriter and advances the end segment id and end time.
 * getUnits exposes the written part as one unit whose index queries go to the in-memory index
 * writer, bounded by a caller-supplied last segment id. close finishes the data file and only then
 * writes the index file.
 */
package com.melritix.epic.impl.v4;

import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.InvalidDataException;
import com.melritix.epic.impl.common.FileWriter;
import com.melritix.epic.impl.datahandler.DataHandler;
import com.melritix.epic.impl.datahandler.DataManager;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

// not thread safe, owner must guarantee access to this class is serialized
@NotThreadSafe
final class DataFileWriter<N, B, V, M> implements AutoCloseable {
    /**
     * Fixed byte count assumed for each segment header when computing segment sizes and data
     * offsets. The position check in writeSegment fails if the bytes actually written disagree
     * with it.
     */
    public static final int DATA_SEGMENT_HEADER_SIZE = 36;
    private static final boolean ENABLE_BUFFERING = true;
    private static final boolean ENABLE_SYNC = true;
    private static final boolean ENABLE_THREADED_WRITE = false;
    private static final int BUFFER_SIZE_BYTES = 1024 * 1024;

    private final String instanceName;

    private final File dbDir;
    private final DataManager<N, B, V, M> dataManager;
    private final DataHandler<N, B, V, M> dataHandler;
    private final int compressionTypeId;
    private final UnitOptions unitOptions;

    private final int fileId;

    private final File dataFile;
    private final File indexFile;

    private final FileWriter dataWriter;

    private final IndexFileWriter<N, B, M> indexFileWriter;

    /**
     * Nodes and bands already written to this file. They are passed to the segment writer as
     * membership tests when sizing each segment index, and they grow only after that segment is
     * written.
     */
    private final Set<NodeIdentity<N>> seenNodes = new HashSet<>();
    private final Set<BandIdentity<N, B>> seenBands = new HashSet<>();

    private final long startSegmentId;
    /**
     * Exclusive end: one past the last non-empty segment written. It starts equal to
     * startSegmentId, so the first segment id must be at least the start id.
     */
    private long endSegmentId;
    private final long startTimeMillis;
    /**
     * End time of the last non-empty segment written, starting at startTimeMillis until one is
     * written.
     */
    private long endTimeMillis;

    public DataFileWriter(String instanceName,
                          DataManager<N, B, V, M> dataManager,
                          DataHandler<N, B, V, M> dataHandler,
                          File dbDir,
                          int fileId,
                          long startSegmentId,
                          long startTimeMillis,
                          int compressionTypeId,
                          UnitOptions unitOptions) throws IOException {
        if (instanceName == null) {
            throw new IllegalArgumentException("instanceName is null");
        }
        if (dataManager == null) {
            throw new IllegalArgumentException("dataManager is null");
        }
        if (dataHandler == null) {
            throw new IllegalArgumentException("dataHandler is null");
        }
        if (dbDir == null) {
            throw new IllegalArgumentException("dbDir is null");
        }
        if (unitOptions == null) {
            throw new IllegalArgumentException("unitOptions is null");
        }

        this.instanceName = instanceName;

        this.dataManager = dataManager;
        this.dataHandler = dataHandler;
        this.dbDir = dbDir;
        this.fileId = fileId;
        this.startSegmentId = startSegmentId;
        this.endSegmentId = startSegmentId;
        this.startTimeMillis = startTimeMillis;
        this.endTimeMillis = startTimeMillis;
        this.compressionTypeId = compressionTypeId;
        this.unitOptions = unitOptions;

        dataFile = EpicStoreUtils.getDataFile(dbDir, fileId);
        indexFile = EpicStoreUtils.getIndexFile(dbDir, fileId);

        indexFileWriter = new IndexFileWriter<>(
                instanceName,
                indexFile,
                dataManager.getDataMagicNumber(),
                dataHandler,
                compressionTypeId,
                unitOptions);

        dataWriter = new FileWriter.Builder(dataFile)
                .setChecksumFactory(EpicStoreUtils.getChecksumFactory())
                .setEnableWriteCount(true)
                .setEnableBuffering(ENABLE_BUFFERING)
                .setEnableThreadedWrite(ENABLE_THREADED_WRITE)
                .setBufferSizeBytes(BUFFER_SIZE_BYTES)
                .setSyncOnClose(ENABLE_SYNC)
                .build();

        // data file header
        dataWriter.startChecksum();
        // Header fields sit inside one checksum span, so the checksum written after them covers
        // the whole header.
        dataWriter.writeInt(1136146375);
        dataWriter.writeInt(4);
        dataWriter.writeInt(dataManager.getDataMagicNumber());
        dataWriter.writeInt(dataHandler.getDataHandlerId());
        dataWriter.writeInt(compressionTypeId);
        dataWriter.writeInt(EpicStoreUtils.encodeUnitOptions(unitOptions));
        dataWriter.writeChecksum();
    }

    public File getDataFile() {
        return dataFile;
    }

    public File getIndexFile() {
        return indexFile;
    }

    public int getIndexFileId() {
        return fileId;
    }

    public long getStartSegmentId() {
        return startSegmentId;
    }

    public long getEndSegmentId() {
        return endSegmentId;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public long getEndTimeMillis() {
        return endTimeMillis;
    }

    public void writeSegment(SegmentWriter<N, B> segmentWriter) throws InvalidDataException, IOException {
        if (segmentWriter == null) {
            throw new IllegalArgumentException("segmentWriter is null");
        }

        long segmentId = segmentWriter.getSegmentId();
        // Ids may repeat only until a non-empty segment is written. With endSegmentId 5 after
        // writing segment 4, segment 5 is accepted and segment 4 is rejected. Empty segments leave
        // endSegmentId unchanged, so their id can be reused.
        if (segmentId < endSegmentId) {
            throw new IllegalArgumentException(String.format("out of order segment id: %s < %s", segmentId, endSegmentId));
        }
        // Allows one millisecond of overlap: with endTimeMillis 1000, a segment starting at 999
        // passes and one starting at 998 throws.
        if (segmentWriter.getStartTimeMillis() + 1 < endTimeMillis) {
            throw new IllegalArgumentException(String.format("out of order segment time: %s + 1 < %s", segmentWriter.getStartTimeMillis(), endTimeMillis));
        }

        // do not write empty segments
        if (!segmentWriter.isEmpty()) {
            long segmentStartOffset = dataWriter.getBytesWritten();
            // Sizes are computed before anything is written, because the header records them and
            // the data start offset depends on the index size. At this point seenNodes and
            // seenBands still hold only earlier segments.
            int indexSize = segmentWriter.getProcessedIndexSize(seenNodes::contains, seenBands::contains);
            int dataSize = segmentWriter.getProcessedDataSize();
            int segmentSize = DATA_SEGMENT_HEADER_SIZE + indexSize + dataSize;
            // Example: a segment at offset 100 with a 50-byte index gives data starting at 100 +
            // 36 + 50 = 186, and this offset is what the segment index records.
            long dataStartOffset = segmentStartOffset + DATA_SEGMENT_HEADER_SIZE + indexSize;

            // data file segment header
            dataWriter.startChecksum();
            dataWriter.writeLong(segmentId);
            dataWriter.writeInt(segmentSize);
            dataWriter.writeInt(indexSize);
            dataWriter.writeInt(dataSize);
            dataWriter.writeChecksum();

            // segment index
            dataWriter.startChecksum();
            // The segment index receives the absolute data start offset. It must therefore be
            // written after the header and before the data.
            segmentWriter.writeSegmentIndex(dataWriter, dataStartOffset);
            dataWriter.writeChecksum();

            // segment data
            segmentWriter.writeSegmentData(dataWriter);

            // Checks that the header, index, checksums and data together took exactly segmentSize
            // bytes. Otherwise the recorded sizes and offsets would point at the wrong bytes.
            if (segmentStartOffset + segmentSize != dataWriter.getPosition()) {
                throw new RuntimeException(String.format("unexpected segment length (%,d + %,d != %,d)", segmentStartOffset, segmentSize, dataWriter.getPosition()));
            }

            // flush written bytes so they are available for reading
            dataWriter.flush();

            // update index file writer
            for (SegmentWriter.NodeInfo<N> ni : segmentWriter.getNodeInfos()) {
                NodeIdentity<N> nodeIdentity = ni.getNodeIdentity();
                // Set.add returns true only the first time, so each node and its symbol reach the
                // index writer once per file.
                if (seenNodes.add(nodeIdentity)) {
                    indexFileWriter.addNode(nodeIdentity, ni.getNodeSymbol(), segmentId);
                }
            }
            for (SegmentWriter.BandSegmentInfo<N, B> bsi : segmentWriter.getBandSegments()) {
                BandIdentity<N, B> bandIdentity = bsi.getBandIdentity();
                // Unlike nodes, every band segment is added to the index writer. seenBands only
                // affects the sizing of later segment indexes.
                seenBands.add(bandIdentity);
                indexFileWriter.addBandSegment(bandIdentity, bsi.getBandSymbol(), segmentId, bsi.getBandSegmentIndexData());
            }

            // Updated only for non-empty segments, so an empty segment moves neither the end id
            // nor the end time.
            endSegmentId = segmentId + 1;
            endTimeMillis = segmentWriter.getEndTimeMillis();
        }
    }

    public long getLength() {
        return dataWriter.getBytesWritten();
    }

    /**
     * Passes the caller's last segment id on to the index writer, so the answer is bounded by that
     * id rather than by everything written.
     */
    public boolean hasBand(BandIdentity<N, B> band, long lastSegmentId) {
        return indexFileWriter.hasBand(band, lastSegmentId);
    }

    /**
     * Returns a single unit built on a live view of this writer. The view reads the index writer's
     * state at call time, bounded by lastSegmentId.
     */
    public Collection<Unit<N, B, V, M>> getUnits(long lastSegmentId, long endTimeMillis) {
        return Collections.singletonList(readUnit(lastSegmentId, endTimeMillis));
    }

    private Unit<N, B, V, M> readUnit(long lastSegmentId, long endTimeMillis) {
        return new UnitImpl<>(instanceName, dataManager, readUnitIndex(lastSegmentId, endTimeMillis), dbDir);
    }

    private UnitIndex<N, B, M> readUnitIndex(long lastSegmentId, long endTimeMillis) {
        return new UnitIndex<N, B, M>() {
            @Override
            public File getDataFile() {
                return DataFileWriter.this.dataFile;
            }

            @Override
            public int getDataHandlerId() {
                return DataFileWriter.this.dataHandler.getDataHandlerId();
            }

            @Override
            public int getCompressionTypeId() {
                return DataFileWriter.this.compressionTypeId;
            }

            @Override
            public UnitOptions getUnitOptions() {
                return DataFileWriter.this.unitOptions;
            }

            @Override
            public long getStartTimeMillis() {
                return DataFileWriter.this.startTimeMillis;
            }

            @Override
            public long getEndTimeMillis() {
                // Refers to the readUnitIndex parameter, which shadows the field. The unit
                // therefore reports the end time given by the caller, not this writer's current
                // end time.
                return endTimeMillis;
            }

            @Override
            public Long getStartTimeMillis(NodeIdentity<N> nodeIdentity, boolean recurseNodes) {
                return DataFileWriter.this.indexFileWriter.getStartTimeMillis(nodeIdentity, recurseNodes, lastSegmentId);
            }

            @Override
            public Long getEndTimeMillis(NodeIdentity<N> nodeIdentity, boolean recurseNodes) {
                return DataFileWriter.this.indexFileWriter.getEndTimeMillis(nodeIdentity, recurseNodes, lastSegmentId);
            }

            @Override
            public Long getStartTimeMillis(BandIdentity<N, B> bandIdentity) {
                return DataFileWriter.this.indexFileWriter.getStartTimeMillis(bandIdentity, lastSegmentId);
            }

            @Override
            public Long getEndTimeMillis(BandIdentity<N, B> bandIdentity) {
                return DataFileWriter.this.indexFileWriter.getEndTimeMillis(bandIdentity, lastSegmentId);
            }

            @Override
            public List<NodeIdentity<N>> getNodeIdentities(NodeIdentity<N> parentNodeIdentity) {
                return DataFileWriter.this.indexFileWriter.getNodeIdentities(parentNodeIdentity, lastSegmentId);
            }

            @Override
            public List<BandIdentity<N, B>> getBandIdentities(NodeIdentity<N> parentNodeIdentity) {
                return DataFileWriter.this.indexFileWriter.getBandIdentities(parentNodeIdentity, lastSegmentId);
            }

            @Override
            public BandUnitIndex<N, B, M> getBandUnitIndex(BandIdentity<N, B> bandIdentity, EpicQueryTracer queryTracer) {
                return DataFileWriter.this.indexFileWriter.getBandUnitIndex(bandIdentity);
            }
        };
    }

    @Override
    public void close() throws IOException {
        // The data file is closed, and synced per ENABLE_SYNC, before the index file is written.
        // If closing the data file throws, the index file is not written.
        dataWriter.close();
        indexFileWriter.write();
    }
}

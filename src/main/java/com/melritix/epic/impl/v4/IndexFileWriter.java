/*
 * Collects a tree of nodes and band units in memory and serializes it into one index file with a
 * fixed section layout. Callers add each node after its parent through addNode, then feed band
 * segment index data in segment-id order through addBandSegment. Each band unit keeps its segment
 * records and folds their sample times into its parent node. write first sizes every section and
 * assigns each band unit its byte offsets, then writes header, directories, tables, symbol tables
 * and per-band segment records, checking the position after each section. While data is being
 * added, the get methods answer child-listing, time-range and segment-iteration queries from
 * concurrent copies of the maps, bounded by an exclusive segment id.
 */
package com.melritix.epic.impl.v4;

import com.melritix.commons.collection.AbstractIterator;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.collection.tuple.LongRange;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.epic.InvalidDataException;
import com.melritix.epic.TimeFilter;
import com.melritix.epic.impl.common.FileWriter;
import com.melritix.epic.impl.datahandler.DataHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The TreeMaps and directory lists are touched only by the add methods and write, while every get
 * method reads the ConcurrentHashMap copies and the CopyOnWriteArrayList child lists.
 */
@NotThreadSafe
final class IndexFileWriter<N, B, M> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * These flags and the buffer size below are passed unchanged to the FileWriter builder in
     * write.
     */
    private static final boolean ENABLE_BUFFERING = true;
    private static final boolean ENABLE_SYNC = true;
    private static final boolean ENABLE_THREADED_WRITE = false;

    private static final int BUFFER_SIZE_BYTES = 16 * 1024 * 1024;  // 16 mb

    private final String instanceName;
    private final File file;
    private final int dataMagicNumber;
    private final DataHandler<N, B, ?, M> dataHandler;
    private final int compressionTypeId;
    private final UnitOptions unitOptions;

    /**
     * Kept sorted by (parentId, id) through addDirEntry, with one entry per non-root node; write
     * compares its size with the node count before writing anything.
     */
    private final List<DirEntry> nodeDirEntries = new ArrayList<>();
    /**
     * One entry per band unit, added only when the unit's first segment arrives, so its size must
     * equal bandUnitInfoMap's size.
     */
    private final List<DirEntry> bandDirEntries = new ArrayList<>();
    /**
     * TreeMap iteration fixes the order in which write both sizes and writes the node table and
     * node symbol table; both passes must walk the same order for the precomputed positions to
     * match.
     */
    private final Map<NodeIdentity<N>, NodeInfo> nodeInfoMap = new TreeMap<>();           // contains NodeInfo for all nodes including root
    /**
     * Copy of nodeInfoMap read by the get methods instead of the TreeMap; a concurrency level of 1
     * sizes it for a single updating thread.
     */
    private final Map<NodeIdentity<N>, NodeInfo> sharedNodeInfoMap = new ConcurrentHashMap<>(16, 0.75F, 1);
    /**
     * A unit is stored here together with its first segment, so every value already has a segment,
     * an end segment id and valid times.
     */
    private final Map<BandIdentity<N, B>, BandUnitInfo> bandUnitInfoMap = new TreeMap<>();   // contains BandUnitInfo for all non-empty band units
    /**
     * Copy of bandUnitInfoMap read by the get methods, filled at the same moment as the TreeMap.
     */
    private final Map<BandIdentity<N, B>, BandUnitInfo> sharedBandUnitInfoMap = new ConcurrentHashMap<>(16, 0.75F, 1);

    public IndexFileWriter(
            final String instanceName,
            final File file,
            final int dataMagicNumber,
            final DataHandler<N, B, ?, M> dataHandler,
            final int compressionTypeId,
            final UnitOptions unitOptions) {

        if (null == instanceName) {
            throw new IllegalArgumentException("instanceName is null");
        }

        if (null == file) {
            throw new IllegalArgumentException("file is null");
        }

        if (null == dataHandler) {
            throw new IllegalArgumentException("dataHandler is null");
        }

        if (null == unitOptions) {
            throw new IllegalArgumentException("unitOptions is null");
        }

        this.instanceName = instanceName;
        this.file           = file;
        this.dataMagicNumber = dataMagicNumber;
        this.dataHandler   = dataHandler;
        this.compressionTypeId = compressionTypeId;
        this.unitOptions    = unitOptions;

        // The root is registered up front with no symbol and start segment 0 so top-level nodes
        // and bands find a parent; it never gets a directory entry or a symbol-table entry.
        final NodeIdentity<N> rootNodeIdentity = NodeIdentity.root();
        final NodeInfo rootNodeInfo = new NodeInfo(rootNodeIdentity, null, 0L);
        nodeInfoMap.put(rootNodeIdentity, rootNodeInfo);
        sharedNodeInfoMap.put(rootNodeIdentity, rootNodeInfo);
    }

    public void addNode(
            final NodeIdentity<N> nodeIdentity,
            final ByteBuffer nodeSymbol,
            final long segmentId) {

        if (null == nodeIdentity) {
            throw new IllegalArgumentException("nodeIdentity is null");
        }

        if (null == nodeSymbol) {
            throw new IllegalArgumentException("nodeSymbol is null");
        }

        if (nodeIdentity.isRoot()) {
            throw new IllegalArgumentException("can't write root node to index");
        }

        final NodeIdentity<N> parentNodeIdentity = nodeIdentity.getParentNodeIdentity();

        // Parent lookup uses the TreeMap, so nodes must be added top-down; a missing parent is
        // rejected before anything is stored.
        final NodeInfo parentNodeInfo = nodeInfoMap.get(parentNodeIdentity);

        if (null == parentNodeInfo) {
            throw new IllegalArgumentException("must add parent node before child node");
        }

        final NodeInfo nodeInfo = new NodeInfo(nodeIdentity, nodeSymbol, segmentId);

        // A non-null previous value means the id was already present, which is rejected; the
        // shared map, directory and parent's child list are updated only after this check passes.
        if (null != nodeInfoMap.put(nodeIdentity, nodeInfo)) {
            throw new IllegalArgumentException("duplicate node id");
        }

        sharedNodeInfoMap.put(nodeIdentity, nodeInfo);

        // The directory entry pairs the parent's node id with this node's id.
        addDirEntry(
                nodeDirEntries,
                nodeIdentity.getParentNodeIdentity().getNodeId(),
                nodeIdentity.getNodeId());

        // Children keep insertion order, which is the order getNodeIdentities returns them in.
        parentNodeInfo.addChildNode(nodeInfo);
    }

    public void addBandSegment(
            final BandIdentity<N, B> bandIdentity,
            final ByteBuffer bandSymbol,
            final long segmentId,
            final ByteBuffer bandSegmentIndexData) throws InvalidDataException {

        if (null == bandIdentity) {
            throw new IllegalArgumentException("bandIdentity is null");
        }

        if (null == bandSymbol) {
            throw new IllegalArgumentException("bandSymbol is null");
        }

        if (null == bandSegmentIndexData) {
            throw new IllegalArgumentException("bandSegmentIndexData is null");
        }

        final NodeIdentity<N> parentNodeIdentity = bandIdentity.getParentNodeIdentity();

        // Bands may sit directly under the root because the root is in nodeInfoMap from
        // construction.
        final NodeInfo parentNodeInfo = nodeInfoMap.get(parentNodeIdentity);

        if (null == parentNodeInfo) {
            throw new IllegalArgumentException("must add parent node before child band");
        }

        // The first segment for a band identity creates its BandUnitInfo and later ones append;
        // bandSymbol and the start segment id are taken from the first call only.
        BandUnitInfo bandUnitInfo = bandUnitInfoMap.get(bandIdentity);

        if (null == bandUnitInfo) {
            bandUnitInfo = new BandUnitInfo(parentNodeInfo, bandIdentity, bandSymbol, segmentId);
            // The segment is attached before the unit is published to the maps, directory and
            // parent, so the unit never becomes visible without a segment, and an exception here
            // leaves nothing registered.
            bandUnitInfo.addBandSegmentIndex(segmentId, bandSegmentIndexData);
            bandUnitInfoMap.put(bandIdentity, bandUnitInfo);
            sharedBandUnitInfoMap.put(bandIdentity, bandUnitInfo);

            addDirEntry(
                    bandDirEntries,
                    bandIdentity.getParentNodeIdentity().getNodeId(),
                    bandIdentity.getBandId());

            parentNodeInfo.addChildBand(bandUnitInfo);
        } else {
            // The ordering checks in addBandSegmentIndex run before any state changes, so a
            // rejected segment leaves the unit as it was.
            bandUnitInfo.addBandSegmentIndex(segmentId, bandSegmentIndexData);
        }
    }

    /**
     * Inserts at the binary-search insertion point so the list stays sorted by DirEntry order
     * without a later sort; an existing pair throws.
     */
    private static void addDirEntry(final List<DirEntry> entries, final int parentId, final int id) {

        if (null == entries) {
            throw new IllegalArgumentException("entries is null");
        }

        final DirEntry dirEntry = new DirEntry(parentId, id);

        final int index = Collections.binarySearch(entries, dirEntry);

        if (index >= 0) {
            throw new RuntimeException("unexpected error:  dir entry already exists!");
        } else {
            // binarySearch returns -(insertionPoint) - 1 when absent, so this recovers the
            // insertion point; e.g. with [(0,1),(0,3)] adding (0,2) returns -2 and inserts at
            // index 1.
            entries.add(-index - 1, dirEntry);
        }
    }

    /**
     * True once any band segment has been added; write refuses to run otherwise.
     */
    public boolean hasData() {
        return !bandUnitInfoMap.isEmpty();
    }

    /**
     * Sizes every section before writing because the band table, written early, must already hold
     * each band unit's offsets into the segment records written last; each section's end position
     * is then checked as it is written.
     */
    public void write() throws IOException {

        if (bandUnitInfoMap.isEmpty()) {
            throw new IOException("no data added to index");
        }

        final int nodeCount = nodeInfoMap.size() - 1;   // subtract one for the root node

        // Each accepted addNode adds exactly one directory entry, so unequal counts mean the
        // collections diverged and nothing is written.
        if (nodeDirEntries.size() != nodeCount) {
            throw new RuntimeException(String.format("inconsistent node counts (%,d != %,d)", nodeDirEntries.size(), nodeCount));
        }

        if (bandDirEntries.size() != bandUnitInfoMap.size()) {
            throw new RuntimeException(String.format("inconsistent band counts (%,d != %,d)", bandDirEntries.size(), bandUnitInfoMap.size()));
        }

        /*
         * Compute expected file length and section end positions.
         */

        long fileLength = 68;   // index file header

        // 68 bytes is seven 4-byte ints and four 8-byte longs (60 bytes) plus the 8 bytes of the
        // header's own checksum.
        final long expectedAfterHeaderPosition = fileLength;

        /*
         * Node directory
         *  - 4-byte entry count (int)
         *  - entry count x [4-byte parent-id]
         *                  [4-byte id]
         */

        fileLength += 12;
        // The 12 above is the 4-byte count plus the 8-byte section checksum; e.g. 3 nodes give 12
        // + 3 × 8 = 36 bytes.
        fileLength += nodeDirEntries.size() * 8;

        final long expectedAfterNodeDirectoryPosition = fileLength;

        /*
         * Band directory
         *  - 4-byte entry count (int)
         *  - entry count x [4-byte parent-id]
         *                  [4-byte id]
         */

        fileLength += 12;
        // Same layout as the node directory, one 8-byte entry per band unit.
        fileLength += bandDirEntries.size() * 8;

        final long expectedAfterBandDirectoryPosition = fileLength;

        /*
         * Node table:
         *  - 4-byte [non-empty nodes count]
         *  - non-empty nodes count x [4-byte id]
         *                            [8-byte start time]
         *                            [8-byte end time]
         */

        fileLength += 12;

        // Counts nodes that received times from a direct child band, the root included when bands
        // sit directly under it; only these get node table rows.
        int nodeTableSize = 0;

        for (NodeInfo nodeInfo : nodeInfoMap.values()) {
            if (nodeInfo.containsSamples) {
                fileLength += 20;
                ++nodeTableSize;
            }
        }

        final long expectedAfterNodeTablePosition = fileLength;

        /*
         * Band table:
         *  - 4-byte [non-empty band-unit count]
         *  - non-empty band-unit count x [4-byte band id]
         *                                [4-byte start offset]
         *                                [4-byte end offset]
         *                                [8-byte start time]
         *                                [8-byte end time]
         */

        fileLength += 12;
        // 28 bytes per unit: three ints and two longs. Every unit has at least one segment, so all
        // are counted.
        fileLength += bandUnitInfoMap.size() * 28;

        final long expectedAfterBandTablePosition = fileLength;

        /*
         * Node symbol table:
         *  - 4-byte node id
         *  - 4-byte parent node id
         *  - 4-byte [node symbol data length] byte range
         *  [node symbol data length] bytes
         */

        for (NodeInfo nodeInfo : nodeInfoMap.values()) {
            // The root has no symbol and is left out of the symbol table.
            if (!nodeInfo.getNodeIdentity().isRoot()) {
                fileLength += 12;
                fileLength += nodeInfo.getNodeSymbol().length();
            }
        }

        // Trailing 8 bytes are the node symbol table's checksum; unlike the directories there is
        // no count field.
        fileLength += 8;

        final long expectedAfterNodeSymbolTablePosition = fileLength;

        // Each band symbol entry is band id, parent node id and symbol length (12 bytes) followed
        // by the symbol bytes, with 8 checksum bytes after the table.
        for (BandUnitInfo bandUnitInfo : bandUnitInfoMap.values()) {
            fileLength += 12;
            fileLength += bandUnitInfo.getBandSymbol().length();
        }

        fileLength += 8;

        final long expectedAfterBandSymbolTablePosition = fileLength;

        long startSegmentId = 0;
        long endSegmentId   = 0;
        long startTimeMillis = 0;
        long endTimeMillis = 0;
        // first seeds the aggregates from the first unit so the min comparisons don't run against
        // the initial zeros; e.g. units starting at 500 and 300 give 300, not 0.
        boolean first = true;

        /*
         * Band segment index tables:
         *  - 4-byte band id
         *  - band segment index count x [8-byte segment id]
         *                               [band segment index data]
         *                               [4-byte entry length]
         */

        for (BandUnitInfo bandUnitInfo : bandUnitInfoMap.values()) {

            if (first) {
                startSegmentId  = bandUnitInfo.getStartSegmentId();
                endSegmentId    = bandUnitInfo.getEndSegmentId();
                startTimeMillis = bandUnitInfo.getStartTimeMillis();
                endTimeMillis   = bandUnitInfo.getEndTimeMillis();
                first           = false;
            } else {
                startSegmentId  = Math.min(startSegmentId, bandUnitInfo.getStartSegmentId());
                endSegmentId    = Math.max(endSegmentId, bandUnitInfo.getEndSegmentId());
                startTimeMillis = Math.min(startTimeMillis, bandUnitInfo.getStartTimeMillis());
                endTimeMillis   = Math.max(endTimeMillis, bandUnitInfo.getEndTimeMillis());
            }

            // Offsets are recorded during sizing because the band table, written before these
            // records, stores them; setStartOffset rejects values that need more than 31 bits.
            bandUnitInfo.setStartOffset(fileLength);

            // 12 bytes per unit are its 4-byte band id and the 8-byte checksum closing its
            // records; each segment record adds an 8-byte segment id, its data and a 4-byte
            // length.
            fileLength += 12;

            for (ImmutablePair<Long, ByteBuffer> bandSegmentIndex : bandUnitInfo.getBandSegmentIndexes()) {
                fileLength += 12;
                fileLength += bandSegmentIndex.getSecond().length();
            }

            // End offset is exclusive; e.g. a unit at offset 1000 with segments of 30 and 40 data
            // bytes ends at 1000 + 12 + 42 + 52 = 1106.
            bandUnitInfo.setEndOffset(fileLength);
        }

        // The last 8 bytes belong to the checksum opened before the header's checksum and written
        // after all segment records.
        fileLength += 8;

        // verify that file length fits in 31 bits
        if ((fileLength & 0xFFFF_FFFF_8000_0000L) != 0L) {
            // The mask keeps bits 31 to 63; any set bit means the length is at least 2^31 or
            // negative and would not fit the int written in the header; e.g. 0x7FFF_FFFF passes
            // and 0x8000_0000 fails.
            throw new RuntimeException(String.format("file length out of range: %x", fileLength));
        }

        // Write counting is enabled because the final length check compares getBytesWritten with
        // the computed length.
        final FileWriter writer =
                new FileWriter.Builder(file)
                              .setEnableBuffering(ENABLE_BUFFERING)
                              .setEnableThreadedWrite(ENABLE_THREADED_WRITE)
                              .setBufferSizeBytes(BUFFER_SIZE_BYTES)
                              .setSyncOnClose(ENABLE_SYNC)
                              .setEnableWriteCount(true)
                              .setChecksumFactory(EpicStoreUtils.getChecksumFactory())
                              .build();

        // The finally block closes the writer even when a position check throws, so a failed write
        // still releases the file.
        try {

        /*
         * Write index file header.
         */

        writer.startChecksum();
        // Two checksums are opened: the first spans the whole file and is written last, the second
        // covers only the header fields and is written right after them.
        writer.startChecksum();

        writer.writeInt(1198722208);    // index file magic number
        writer.writeInt(4);             // index file format version
        writer.writeInt(dataMagicNumber);
        // The 31-bit check above ensures this cast keeps the value.
        writer.writeInt((int) fileLength);
        writer.writeInt(dataHandler.getDataHandlerId());
        writer.writeInt(compressionTypeId);
        writer.writeInt(EpicStoreUtils.encodeUnitOptions(unitOptions));
        // Segment and time aggregates come from the sizing pass over all band units.
        writer.writeLong(startSegmentId);
        writer.writeLong(endSegmentId);
        writer.writeLong(startTimeMillis);
        writer.writeLong(endTimeMillis);
        writer.writeChecksum();

        if (writer.getPosition() != expectedAfterHeaderPosition) {
            throw new RuntimeException(String.format("unexpected index file header length: %s != %s", writer.getPosition(), expectedAfterHeaderPosition));
        }

        /*
         * Write node directory.
         */

        writer.startChecksum();

        // Entries go out in their sorted (parentId, id) order.
        writer.writeInt(nodeDirEntries.size());
        for (DirEntry dirEntry : nodeDirEntries) {
            writer.writeInt(dirEntry.getParentId());
            writer.writeInt(dirEntry.getId());
        }
        writer.writeChecksum();

        if (writer.getPosition() != expectedAfterNodeDirectoryPosition) {
            throw new RuntimeException(String.format("unexpected node directory length: %s != %s", writer.getPosition(), expectedAfterNodeDirectoryPosition));
        }

        /*
         * Write band directory.
         */

        writer.startChecksum();

        writer.writeInt(bandDirEntries.size());
        for (DirEntry dirEntry : bandDirEntries) {
            writer.writeInt(dirEntry.getParentId());
            writer.writeInt(dirEntry.getId());
        }
        writer.writeChecksum();

        if (writer.getPosition() != expectedAfterBandDirectoryPosition) {
            throw new RuntimeException(String.format("unexpected band directory length: %s != %s", writer.getPosition(), expectedAfterBandDirectoryPosition));
        }

        /*
         * Write node table.
         */

        writer.startChecksum();
        // The row count comes from the sizing pass, which used the same containsSamples test as
        // this loop.
        writer.writeInt(nodeTableSize);

        for (NodeInfo nodeInfo : nodeInfoMap.values()) {
            if (nodeInfo.containsSamples) {
                writer.writeInt(nodeInfo.getNodeIdentity().getNodeId());
                writer.writeLong(nodeInfo.getStartTimeMillis());
                writer.writeLong(nodeInfo.getEndTimeMillis());
            }
        }

        writer.writeChecksum();

        if (writer.getPosition() != expectedAfterNodeTablePosition) {
            throw new RuntimeException(String.format("unexpected node table length: %s != %s", writer.getPosition(), expectedAfterNodeTablePosition));
        }

        /*
         * Write band table.
         */

        writer.startChecksum();
        writer.writeInt(bandUnitInfoMap.size());

        // Units are written in TreeMap key order, the same order that assigned offsets, so each
        // row's offsets point at its own records.
        for (BandUnitInfo bandUnitInfo : bandUnitInfoMap.values()) {
            writer.writeInt(bandUnitInfo.getBandIdentity().getBandId());
            // Offsets were range-checked by the setters, so these ints are non-negative file
            // positions.
            writer.writeInt(bandUnitInfo.getStartOffset());
            writer.writeInt(bandUnitInfo.getEndOffset());
            writer.writeLong(bandUnitInfo.getStartTimeMillis());
            writer.writeLong(bandUnitInfo.getEndTimeMillis());
        }

        writer.writeChecksum();

        if (writer.getPosition() != expectedAfterBandTablePosition) {
            throw new RuntimeException(String.format("unexpected band table length: %s != %s", writer.getPosition(), expectedAfterBandTablePosition));
        }

        /*
         * Write node symbol table.
         */

        writer.startChecksum();

        for (NodeInfo nodeInfo : nodeInfoMap.values()) {
            // Root skipped, matching the sizing pass that left it out.
            if (!nodeInfo.getNodeIdentity().isRoot()) {

                final NodeIdentity<N> nodeIdentity = nodeInfo.getNodeIdentity();
                final ByteBuffer nodeSymbol = nodeInfo.getNodeSymbol();

                writer.writeInt(nodeIdentity.getNodeId());
                writer.writeInt(nodeIdentity.getParentNodeIdentity().getNodeId());
                writer.writeInt(nodeSymbol.length());

                // Symbol bytes follow their length directly, with no padding.
                nodeSymbol.writeTo(writer);
            }
        }

        writer.writeChecksum();

        if (writer.getPosition() != expectedAfterNodeSymbolTablePosition) {
            throw new RuntimeException(String.format("unexpected node symbol table length: %s != %s", writer.getPosition(), expectedAfterNodeSymbolTablePosition));
        }

        /*
         * Write band symbol table.
         */

        writer.startChecksum();

        for (BandUnitInfo bandUnitInfo : bandUnitInfoMap.values()) {

            final ByteBuffer bandSymbol = bandUnitInfo.getBandSymbol();

            writer.writeInt(bandUnitInfo.getBandIdentity().getBandId());
            writer.writeInt(bandUnitInfo.getBandIdentity().getParentNodeIdentity().getNodeId());
            writer.writeInt(bandSymbol.length());

            bandSymbol.writeTo(writer);
        }

        writer.writeChecksum();

        if (writer.getPosition() != expectedAfterBandSymbolTablePosition) {
            throw new RuntimeException(String.format("unexpected band symbol table length: %s != %s", writer.getPosition(), expectedAfterBandSymbolTablePosition));
        }

        /*
         * Write band segment index tables.
         */

        for (BandUnitInfo bandUnitInfo : bandUnitInfoMap.values()) {

            // Each band unit gets its own checksum, opened here and written after its last segment
            // record, matching the 12 bytes counted per unit.
            writer.startChecksum();

            writer.writeInt(bandUnitInfo.getBandIdentity().getBandId());

            for (ImmutablePair<Long, ByteBuffer> bandSegmentIndex : bandUnitInfo.getBandSegmentIndexes()) {

                // Position is taken before the segment id so the length covers the id and the
                // data.
                final long buiStartOffset = writer.getPosition();
                writer.writeLong(bandSegmentIndex.getFirst());
                bandSegmentIndex.getSecond().writeTo(writer);
                final int buiLength = (int) (writer.getPosition() - buiStartOffset);
                // The trailing int counts the whole record including itself; e.g. 30 data bytes
                // give buiLength 8 + 30 = 38 and a stored value of 42.
                writer.writeInt(buiLength + 4);
            }

            writer.writeChecksum();
        }

        // Closes the whole-file checksum opened before the header's checksum.
        writer.writeChecksum();

        // The total must equal the precomputed length that was already written into the header.
        if (writer.getBytesWritten() != fileLength) {
            throw new RuntimeException(String.format("unexpected index file length: %s != %s", writer.getBytesWritten(), fileLength));
        }

        } finally {
            writer.close();
        }
    }

    /*
     * Get methods.
     */

    public Long getStartTimeMillis(
            final NodeIdentity<N> nodeIdentity,
            final boolean recurseNodes,
            final long endSegmentId) {

        if (null == nodeIdentity) {
            throw new IllegalArgumentException("nodeIdentity is null");
        }

        // An unknown node yields null; otherwise the node's start as of segments before
        // endSegmentId, widened over descendants when recurseNodes is set.
        final NodeInfo nodeInfo = sharedNodeInfoMap.get(nodeIdentity);

        return null != nodeInfo ? nodeInfo.getStartTimeMillis(recurseNodes, endSegmentId) : null;
    }

    public Long getEndTimeMillis(
            final NodeIdentity<N> nodeIdentity,
            final boolean recurseNodes,
            final long endSegmentId) {

        if (null == nodeIdentity) {
            throw new IllegalArgumentException("nodeIdentity is null");
        }

        // Same lookup as the start time, taking the latest end instead of the earliest start.
        final NodeInfo nodeInfo = sharedNodeInfoMap.get(nodeIdentity);

        return null != nodeInfo ? nodeInfo.getEndTimeMillis(recurseNodes, endSegmentId) : null;
    }

    public Long getStartTimeMillis(
            final BandIdentity<N, B> bandIdentity,
            final long endSegmentId) {

        if (null == bandIdentity) {
            throw new IllegalArgumentException("bandIdentity is null");
        }

        final BandUnitInfo bandUnitInfo = sharedBandUnitInfoMap.get(bandIdentity);
        // A band first created at or after endSegmentId counts as absent; e.g. created at segment
        // 7, bound 7 gives null and bound 8 gives the start, which is fixed by the unit's first
        // segment.
        return null != bandUnitInfo && bandUnitInfo.getStartSegmentId() < endSegmentId ? bandUnitInfo.getStartTimeMillis() : null;
    }

    public Long getEndTimeMillis(
            final BandIdentity<N, B> bandIdentity,
            final long endSegmentId) {

        if (null == bandIdentity) {
            throw new IllegalArgumentException("bandIdentity is null");
        }

        final BandUnitInfo bandUnitInfo = sharedBandUnitInfoMap.get(bandIdentity);

        // The end time comes from the per-segment history, so segments at or after endSegmentId
        // are not reflected in it.
        return null != bandUnitInfo ? bandUnitInfo.getEndTimeMillis(endSegmentId) : null;
    }

    public boolean hasBand(
            final BandIdentity<N, B> bandIdentity,
            final long lastSegmentId) {

        // Applies the same creation-segment rule as the start-time lookup; ConcurrentHashMap.get
        // throws NullPointerException for a null identity.
        final BandUnitInfo bandUnitInfo = sharedBandUnitInfoMap.get(bandIdentity);
        return null != bandUnitInfo && bandUnitInfo.getStartSegmentId() < lastSegmentId;
    }

    public List<NodeIdentity<N>> getNodeIdentities(
            final NodeIdentity<N> parentNodeIdentity,
            final long endSegmentId) {

        if (null == parentNodeIdentity) {
            throw new IllegalArgumentException("parentNodeIdentity is null");
        }

        final NodeInfo parentNodeInfo = sharedNodeInfoMap.get(parentNodeIdentity);

        final List<NodeInfo> childNodeInfos;
        // A missing parent and a parent without children both give an empty immutable list.
        if (null == parentNodeInfo || (childNodeInfos = parentNodeInfo.getChildNodes()).isEmpty()) {
            return CollectionUtils.emptyImmutableList();
        }

        // Streaming a CopyOnWriteArrayList iterates a snapshot, and only children created before
        // endSegmentId are kept, in insertion order.
        return childNodeInfos.stream()
                             .filter(ni -> ni.getStartSegmentId() < endSegmentId)
                             .map(NodeInfo::getNodeIdentity)
                             .collect(Collectors.toList());
    }

    public List<BandIdentity<N, B>> getBandIdentities(
            final NodeIdentity<N> parentNodeIdentity,
            final long endSegmentId) {

        if (null == parentNodeIdentity) {
            throw new IllegalArgumentException("parentNodeIdentity is null");
        }

        final NodeInfo parentNodeInfo = sharedNodeInfoMap.get(parentNodeIdentity);

        final List<BandUnitInfo> childBandUnitInfos;
        if (null == parentNodeInfo || (childBandUnitInfos = parentNodeInfo.getChildBands()).isEmpty()) {
            return CollectionUtils.emptyImmutableList();
        }

        return childBandUnitInfos.stream()
                                 .filter(band -> band.getStartSegmentId() < endSegmentId)
                                 .map(BandUnitInfo::getBandIdentity)
                                 .collect(Collectors.toList());
    }

    /**
     * Returns null for an unknown band; otherwise a view whose segment list is fixed at the moment
     * of this call.
     */
    public BandUnitIndex<N, B, M> getBandUnitIndex(final BandIdentity<N, B> bandIdentity) {

        if (null == bandIdentity) {
            throw new IllegalArgumentException("bandIdentity is null");
        }

        try {
            final BandUnitInfo bandUnitInfo = sharedBandUnitInfoMap.get(bandIdentity);

            if (null == bandUnitInfo) {
                return null;
            }

            // Copying the list means segments added after this call never appear in this view's
            // iterations.
            final List<ImmutablePair<Long, ByteBuffer>> data = new ArrayList<>(bandUnitInfo.getBandSegmentIndexes());

            return new BandUnitIndex<N, B, M>() {
                @Override
                public BandIdentity<N, B> getBandIdentity() {
                    return bandIdentity;
                }

                @Override
                public Iterable<BandSegmentIndex<N, B, M>> getBandSegmentIndexes(
                        final long startMillis,
                        final long endMillis,
                        final boolean reverse,
                        final TimeFilter timeFilter) {

                    // Each iterator() call starts a fresh pass over the same snapshot, and
                    // segments are parsed lazily one by one as the pass advances.
                    return () -> new AbstractIterator<BandSegmentIndex<N, B, M>>() {

                        // Reverse iteration walks from the newest segment to the oldest.
                        private final Iterator iter = reverse ? CollectionUtils.reverseIterator(data) : data.iterator();

                        @Override
                        protected ImmutableSingleton<BandSegmentIndex<N, B, M>> fetchNext() {
                            Object next;
                            while (iter.hasNext()) {
                                next = iter.next();
                                final ImmutablePair<Long, ByteBuffer> pair = (ImmutablePair<Long, ByteBuffer>) next;
                                final long segmentId = pair.getFirst();
                                final CursorByteBuffer buffer = pair.getSecond().cursor();
                                try {
                                    @SuppressWarnings("unchecked")
                                    final BandSegmentIndex<N, B, M> bandSegmentIndex =
                                        (BandSegmentIndex<N, B, M>) BandSegmentIndexStruct.interpret(dataHandler, segmentId, bandIdentity, buffer);

                                    // A segment is returned only if its range overlaps the
                                    // requested span and, when a time filter is given, the filter
                                    // accepts its start and end; a null filter accepts everything.
                                    if (LongRange.overlaps(bandSegmentIndex.getRange(), startMillis, endMillis, false, true) &&
                                           (null == timeFilter || timeFilter.accept(bandSegmentIndex.getStartMillis(), bandSegmentIndex.getEndMillis()))) {
                                        return new ImmutableSingleton<>(bandSegmentIndex);
                                    }
                                } catch (final InvalidDataException ide) {
                                    // A segment that fails to parse is logged and skipped, and the
                                    // loop moves on to the next one.
                                    LOGGER.warn(String.format("[%s] failed to parse band segment index data", instanceName), ide);
                                }
                            }
                            // Returning null signals that the snapshot is exhausted.
                            return null;
                        }
                    };
                }
            };
        } catch (final NoSuchObjectException nsoe) {
            return null;
        }
    }

    /*
     * Private classes.
     */
    private static final class DirEntry implements Comparable<DirEntry> {
        private final int parentId;
        private final int id;

        public DirEntry(final int parentId, final int id) {
            this.parentId = parentId;
            this.id = id;
        }

        public int getParentId() {
            return parentId;
        }

        public int getId() {
            return id;
        }

        /**
         * Orders by parent id and then id, so a parent's children sit together in the directory;
         * e.g. (1,9) sorts before (2,0).
         */
        @Override
        public int compareTo(final DirEntry de) {
            int compare = Integer.compare(getParentId(), de.getParentId());
            if (compare == 0) {
                compare = Integer.compare(getId(), de.getId());
            }
            return compare;
        }
    }

    /**
     * Per-node state: child lists for the listing queries, plus the sample time range fed by
     * direct child bands, kept both as current totals and as histories by segment id.
     */
    private class NodeInfo {
        private final NodeIdentity<N> nodeIdentity;
        private final ByteBuffer nodeSymbol;
        private final List<NodeInfo> childNodeInfos = new CopyOnWriteArrayList<>();
        private final List<BandUnitInfo> childBandUnitInfos = new CopyOnWriteArrayList<>();
        /**
         * A history entry is recorded only when the range first appears or widens, keyed by the
         * segment that caused it.
         */
        private final History<Long> startTimeMillisBySegmentId = new History<>();
        private final History<Long> endTimeMillisBySegmentId   = new History<>();
        private final long startSegmentId;
        /**
         * Unset until containsSamples becomes true; the plain getters throw before that, so write
         * reads them only behind that test.
         */
        private Long startTimeMillis;
        private Long endTimeMillis;
        private boolean containsSamples;

        public NodeInfo(final NodeIdentity<N> nodeIdentity, final ByteBuffer nodeSymbol, final long startSegmentId) {

            if (null == nodeIdentity) {
                throw new IllegalArgumentException("nodeIdentity is null");
            }

            // Only the root may have a null symbol.
            if (null == nodeSymbol && !nodeIdentity.isRoot()) {
                throw new IllegalArgumentException("nodeSymbol is null");
            }

            this.nodeIdentity  = nodeIdentity;
            this.nodeSymbol    = nodeSymbol;
            this.startSegmentId = startSegmentId;
        }

        public NodeIdentity<N> getNodeIdentity() {
            return nodeIdentity;
        }

        public ByteBuffer getNodeSymbol() {
            return nodeSymbol;
        }

        public long getStartSegmentId() {
            return startSegmentId;
        }

        public long getStartTimeMillis() {
            if (!containsSamples) {
                throw new IllegalStateException("node contains no samples");
            }
            return startTimeMillis;
        }

        public long getEndTimeMillis() {
            if (!containsSamples) {
                throw new IllegalStateException("node contains no samples");
            }
            return endTimeMillis;
        }

        /**
         * A node's own history only reflects its direct child bands, so recursion is needed to
         * include bands under descendants; e.g. own start 500 and a child's start 300 return 300,
         * and a null own value takes the child's.
         */
        public Long getStartTimeMillis(final boolean recurseNodes, final long lastSegmentId) {
            // The key is lastSegmentId minus one, matching the exclusive bound that the other
            // segment-id filters use.
            Long start = startTimeMillisBySegmentId.getValue(lastSegmentId - 1);
            if (recurseNodes) {
                for (final NodeInfo child : childNodeInfos) {
                    final Long start2 = child.getStartTimeMillis(recurseNodes, lastSegmentId);
                    if (null != start2 && (null == start || start > start2)) {
                        start = start2;
                    }
                }
            }
            return start;
        }

        public Long getEndTimeMillis(final boolean recurseNodes, final long lastSegmentId) {
            // Mirror of the start lookup, keeping the largest end seen among the node and its
            // descendants.
            Long end = endTimeMillisBySegmentId.getValue(lastSegmentId - 1);
            if (recurseNodes) {
                for (final NodeInfo child : childNodeInfos) {
                    final Long end2 = child.getEndTimeMillis(recurseNodes, lastSegmentId);
                    if (null != end2 && (null == end || end < end2)) {
                        end = end2;
                    }
                }
            }
            return end;
        }

        public void addChildNode(final NodeInfo nodeInfo) {
            if (null == nodeInfo) {
                throw new IllegalArgumentException("nodeInfo is null");
            }
            childNodeInfos.add(nodeInfo);
        }

        public List<NodeInfo> getChildNodes() {
            return childNodeInfos;
        }

        public void addChildBand(final BandUnitInfo bandUnitInfo) {
            if (null == bandUnitInfo) {
                throw new IllegalArgumentException("bandUnitInfo is null");
            }
            childBandUnitInfos.add(bandUnitInfo);
        }

        public List<BandUnitInfo> getChildBands() {
            return childBandUnitInfos;
        }

        /**
         * The first call sets both times; later calls only widen; e.g. range 100..200 then
         * 150..300 keeps start 100 and records a new end of 300 at segmentId.
         */
        public void addChildStartEndTimes(final long startTimeMillis, final long endTimeMillis, final long segmentId) {
            if (!containsSamples) {
                this.startTimeMillis = startTimeMillis;
                this.endTimeMillis   = endTimeMillis;
                this.startTimeMillisBySegmentId.recordChange(segmentId, startTimeMillis);
                this.endTimeMillisBySegmentId.recordChange(segmentId, endTimeMillis);
                this.containsSamples = true;
            } else {
                if (this.startTimeMillis > startTimeMillis) {
                    this.startTimeMillis = startTimeMillis;
                    this.startTimeMillisBySegmentId.recordChange(segmentId, startTimeMillis);
                }
                if (this.endTimeMillis < endTimeMillis) {
                    this.endTimeMillis = endTimeMillis;
                    this.endTimeMillisBySegmentId.recordChange(segmentId, endTimeMillis);
                }
            }
        }
    }

    /**
     * Per-band state: the ordered segment records, the overall time and segment-id range, an
     * end-time history, and the file offsets assigned by write's sizing pass.
     */
    private class BandUnitInfo {
        private final NodeInfo parentNodeInfo;
        private final BandIdentity<N, B> bandIdentity;
        private final ByteBuffer bandSymbol;
        private final List<ImmutablePair<Long, ByteBuffer>> bandSegmentIndexes = new CopyOnWriteArrayList<>();
        private final History<Long> endTimeMillisBySegmentId = new History<>();   // end time as of each segment id, for lookups bounded by a last segment id
        private int startOffset;    // start offset of the band unit within the index file
        private int endOffset;      // end offset (exclusive) of the band unit within the index file
        private final long startSegmentId;
        /**
         * One past the last added segment id, and 0 until the first segment is added.
         */
        private long endSegmentId;
        /**
         * Written by the adding thread and read by the get methods through the shared map.
         */
        private volatile long startTimeMillis;
        private volatile long endTimeMillis;

        public BandUnitInfo(
                final NodeInfo parentNodeInfo,
                final BandIdentity<N, B> bandIdentity,
                final ByteBuffer bandSymbol,
                final long startSegmentId) {

            if (null == bandIdentity) {
                throw new IllegalArgumentException("bandIdentity is null");
            }

            if (null == bandSymbol) {
                throw new IllegalArgumentException("bandSymbol is null");
            }

            // Only a band directly under the root may have no parent NodeInfo, in which case no
            // times are propagated upward.
            if (null == parentNodeInfo && !bandIdentity.getParentNodeIdentity().isRoot()) {
                throw new IllegalArgumentException("parentNodeInfo is null");
            }

            this.parentNodeInfo  = parentNodeInfo;
            this.bandIdentity     = bandIdentity;
            this.bandSymbol     = bandSymbol;
            this.startSegmentId = startSegmentId;

            /*
             * Do not set start time until the first band segment index is added.
             */
        }

        public BandIdentity<N, B> getBandIdentity() {
            return bandIdentity;
        }

        public ByteBuffer getBandSymbol() {
            return bandSymbol;
        }

        public void addBandSegmentIndex(final long segmentId, final ByteBuffer bandSegmentIndexData) throws InvalidDataException {

            if (null == bandSegmentIndexData) {
                throw new IllegalArgumentException("bandSegmentIndexData is null");
            }

            // start and end sample times within the band segment index data
            final long start = bandSegmentIndexData.getLong(20);
            final long end   = bandSegmentIndexData.getLong(28);

            // The first segment sets the unit's start time, which later segments never change.
            if (bandSegmentIndexes.isEmpty()) {
                startTimeMillis = start;
            } else {
                // endSegmentId is the previous id plus one, so ids must strictly increase; e.g.
                // after 5, segment 5 is rejected and 6 is accepted.
                if (segmentId < endSegmentId) {
                    throw new InvalidDataException("out-of-order segment (by segment id)");
                }
                // A new segment may start at most 1 ms before the previous end; e.g. with previous
                // end 1000, start 999 passes and 998 is rejected.
                if (start + 1 < endTimeMillis) {
                    throw new InvalidDataException("out-of-order segment (by sample time range)");
                }
            }

            // State changes only after both checks pass, so a rejected segment leaves the unit as
            // it was.
            endSegmentId  = segmentId + 1;
            endTimeMillis = end;

            endTimeMillisBySegmentId.recordChange(segmentId, end);

            bandSegmentIndexes.add(new ImmutablePair<>(segmentId, bandSegmentIndexData));

            if (null != parentNodeInfo) {
                // Passes the unit's overall start and newest end, so the parent widens to cover
                // this band's full range as of this segment.
                parentNodeInfo.addChildStartEndTimes(startTimeMillis, endTimeMillis, segmentId);
            }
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
            if (bandSegmentIndexes.isEmpty()) {
                throw new IllegalStateException("no band segment indexes have been added");
            }
            return endTimeMillis;
        }

        public Long getEndTimeMillis(final long lastSegmentId) {
            if (bandSegmentIndexes.isEmpty()) {
                throw new IllegalStateException("no band segment indexes have been added");
            }
            // Looks up the end as of segments before lastSegmentId, using the same minus-one key
            // as the node histories.
            return endTimeMillisBySegmentId.getValue(lastSegmentId - 1);
        }

        public List<ImmutablePair<Long, ByteBuffer>> getBandSegmentIndexes() {
            return bandSegmentIndexes;
        }

        public int getStartOffset() {
            return startOffset;
        }

        public int getEndOffset() {
            return endOffset;
        }

        public void setStartOffset(final long startOffset) {
            // Same 31-bit mask as the file-length check, so the stored int offset is never
            // negative.
            if ((startOffset & 0xFFFF_FFFF_8000_0000L) != 0L) {
                throw new RuntimeException(String.format("startOffset out-of-range: %x", startOffset));
            }
            this.startOffset = (int) startOffset;
        }

        public void setEndOffset(final long endOffset) {
            // Same range rule as the start offset, applied to the exclusive end.
            if ((endOffset & 0xFFFF_FFFF_8000_0000L) != 0L) {
                throw new RuntimeException(String.format("endOffset out-of-range: %x", endOffset));
            }
            this.endOffset = (int) endOffset;
        }
    }
}

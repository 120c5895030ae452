/*
 * Gathers the recovered nodes and band segments of one segment in memory, then writes them out as
 * an index followed by a data region. Callers add nodes parent-first and add band segments whose
 * parent node is already known. Each band segment carries its data bytes already encoded, and the
 * segment end time grows as bands arrive. writeSegmentIndex writes the node table, the band table
 * and the band index, and records each band's byte range inside the data region. writeSegmentData
 * then writes the band data in the same map order, so no band may be added between the two calls.
 */
package com.melritix.epic.impl.v4;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ConvertingIterator;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.epic.InvalidDataException;
import com.melritix.epic.impl.datahandler.DataHandler;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.jcip.annotations.NotThreadSafe;

/**
 * Meant for one thread only: both maps are plain collections that the add methods change without
 * locking.
 */
@NotThreadSafe
final class RecoveredSegmentWriter<N, B, V, M> implements SegmentWriter<N, B> {

    private static final int SEGMENT_INDEX_HEADER_SIZE = 3 * 4; // nodeCount + bandCount + bandSegmentCount

    private final long segmentId;
    private final DataHandler<N, B, V, M> dataHandler;

    private final long startTimeMillis;
    private long endTimeMillis;

    /**
     * Insertion order is kept so writeSegmentIndex writes each node after its parent, because
     * addNode accepts a node only when its parent is root or already stored.
     */
    private final Map<NodeIdentity<N>, ImmutableByteBuffer> nodeSymbolMap = new LinkedHashMap<>();
    /**
     * HashMap iteration order is unspecified but stays the same while the map is unchanged; the
     * index tables and writeSegmentData rely on walking it in one identical order.
     */
    private final Map<BandIdentity<N, B>, BandSegmentInfoImpl> bandSegmentMap = new HashMap<>();
    private final UnitOptions unitOptions;

    public RecoveredSegmentWriter(long segmentId, DataHandler<N, B, V, M> dataHandler, long startTimeMillis, UnitOptions unitOptions) {
        if (dataHandler == null) {
            throw new IllegalArgumentException("dataHandler is null");
        }
        if (unitOptions == null) {
            throw new IllegalArgumentException("unitOptions is null");
        }

        this.segmentId = segmentId;
        this.startTimeMillis = startTimeMillis;
        // The end starts one millisecond past the start, so even an empty segment spans a positive
        // interval; a start of 1000 gives an end of 1001 until a band with a later end arrives.
        this.endTimeMillis = startTimeMillis + 1L;
        this.dataHandler = dataHandler;
        this.unitOptions = unitOptions;
    }

    public DataHandler<N, B, V, M> getDataHandler() {
        return dataHandler;
    }

    public UnitOptions getUnitOptions() {
        return unitOptions;
    }

    public void addNode(NodeIdentity<N> nodeIdentity, ImmutableByteBuffer nodeSymbol) {
        if (nodeIdentity == null) {
            throw new IllegalArgumentException("nodeIdentity is null");
        }
        if (nodeSymbol == null) {
            throw new IllegalArgumentException("nodeSymbol is null");
        }

        // The root is only ever referenced implicitly as a parent and is never stored as an entry.
        if (nodeIdentity.isRoot()) {
            throw new IllegalArgumentException("can't add root node");
        }

        NodeIdentity<N> parentNodeIdentity = nodeIdentity.getParentNodeIdentity();
        if (!parentNodeIdentity.isRoot() && !nodeSymbolMap.containsKey(parentNodeIdentity)) {
            throw new IllegalArgumentException("unknown parent node for node: " + nodeIdentity);
        }

        // Adding an existing node again replaces its symbol, but the LinkedHashMap keeps the node
        // at its first position.
        nodeSymbolMap.put(nodeIdentity, nodeSymbol);
    }

    public void addBandSegment(BandIdentity<N, B> bandIdentity, ImmutableByteBuffer bandSymbol, int sampleCount, long startTimeMillis,
                               long endTimeMillis, M metadata, ImmutableByteBuffer bandSegmentData) throws InvalidDataException {
        if (bandIdentity == null) {
            throw new IllegalArgumentException("bandIdentity is null");
        }
        if (bandSymbol == null) {
            throw new IllegalArgumentException("bandSymbol is null");
        }
        if (bandSegmentData == null) {
            throw new IllegalArgumentException("bandSegmentData is null");
        }
        if (sampleCount < 0) {
            throw new IllegalArgumentException("sampleCount is negative: " + sampleCount);
        }
        if (startTimeMillis >= endTimeMillis) {
            throw new IllegalArgumentException(
                    String.format("startTimeMillis must be less than endTimeMillis; %,d >= %,d", startTimeMillis, endTimeMillis));
        }

        NodeIdentity<N> parentNodeIdentity = bandIdentity.getParentNodeIdentity();
        if (!parentNodeIdentity.isRoot() && !nodeSymbolMap.containsKey(parentNodeIdentity)) {
            throw new IllegalArgumentException("unknown parent node for band: " + bandIdentity);
        }

        // Each band may contribute at most one segment to this writer.
        if (bandSegmentMap.containsKey(bandIdentity)) {
            throw new IllegalArgumentException("duplicate band segment for band: " + bandIdentity);
        }

        // Only the lower bound is enforced; a band may end after the current segment end, and the
        // end is then widened below.
        if (startTimeMillis < this.startTimeMillis) {
            throw new IllegalArgumentException("band segment out of range");
        }

        BandSegmentInfoImpl bandSegmentInfo = new BandSegmentInfoImpl(
                bandIdentity,
                bandSymbol,
                sampleCount,
                startTimeMillis,
                endTimeMillis,
                metadata,
                bandSegmentData
        );

        // With a segment start of 1000, a band running from 1200 to 5000 moves the end to 5000; a
        // later band ending at 3000 leaves it at 5000.
        this.endTimeMillis = Math.max(this.endTimeMillis, endTimeMillis);
        bandSegmentMap.put(bandIdentity, bandSegmentInfo);
    }

    @Override
    public long getSegmentId() {
        return segmentId;
    }

    @Override
    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    @Override
    public long getEndTimeMillis() {
        return endTimeMillis;
    }

    @Override
    public boolean isEmpty() {
        return bandSegmentMap.isEmpty();
    }

    @Override
    public List<BandIdentity<N, B>> getBands() {
        // The list follows the HashMap key order, which is the same order used for the band tables
        // in the index.
        return CollectionUtils.toImmutableList(bandSegmentMap.keySet());
    }

    @Override
    public int getSampleCount() {
        // Each sample count was copied into the band's index struct when the band was added.
        int count = 0;
        for (RecoveredSegmentWriter<N, B, V, M>.BandSegmentInfoImpl bandSegmentInfo : bandSegmentMap.values()) {
            count += bandSegmentInfo.getBandSegmentIndex().getSampleCount();
        }
        return count;
    }

    @Override
    public int getProcessedIndexSize(Predicate<NodeIdentity<N>> seenNodePredicate, Predicate<BandIdentity<N, B>> seenBandPredicate) {
        // One node with a 5-byte symbol gives 12 + (12 + 5) = 29 bytes; a band with a 3-byte
        // symbol and an L-byte index struct adds 16 + 3 + L more.
        int indexSize = SEGMENT_INDEX_HEADER_SIZE;
        for (ImmutableByteBuffer buffer : nodeSymbolMap.values()) {
            indexSize += 3 * 4 + buffer.length();   // id + parentId + length + symbol bytes
        }
        for (BandSegmentInfoImpl band : bandSegmentMap.values()) {
            indexSize += 4 * 4 + band.getBandSymbol().length() + band.getBandSegmentIndex().length(); // id + parentId + length + index id + symbol bytes + index data bytes
        }
        return indexSize;
    }

    @Override
    public int getProcessedDataSize() {
        Collection<BandSegmentInfoImpl> bands = bandSegmentMap.values();
        // Band data is written back to back with no framing, so the data region is exactly the sum
        // of the band data lengths.
        int processedSize = 0;
        for (BandSegmentInfoImpl band : bands) {
            processedSize += band.bandSegmentData.length();
        }
        return processedSize;
    }

    @Override
    public void writeSegmentIndex(DataOutput out, long dataOffset) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("out is null");
        }

        // The same values view is walked twice below, so band table entries and band index entries
        // line up one to one.
        Collection<BandSegmentInfoImpl> bandSegments = bandSegmentMap.values();

        // Nodes
        out.writeInt(nodeSymbolMap.size());
        for (Map.Entry<NodeIdentity<N>, ImmutableByteBuffer> entry : nodeSymbolMap.entrySet()) {
            NodeIdentity<N> nodeIdentity = entry.getKey();
            ImmutableByteBuffer nodeSymbol = entry.getValue();
            out.writeInt(nodeIdentity.getNodeId());
            out.writeInt(nodeIdentity.getParentNodeIdentity().getNodeId());
            out.writeInt(nodeSymbol.length());
            nodeSymbol.writeTo(out);
        }

        // Bands
        out.writeInt(bandSegmentMap.size());
        for (BandSegmentInfoImpl bandSegment : bandSegments) {
            BandIdentity<N, B> bandIdentity = bandSegment.getBandIdentity();
            ImmutableByteBuffer bandSymbol = bandSegment.getBandSymbol();
            out.writeInt(bandIdentity.getBandId());
            out.writeInt(bandIdentity.getParentNodeIdentity().getNodeId());
            out.writeInt(bandSymbol.length());
            bandSymbol.writeTo(out);
        }

        // Band Index
        out.writeInt(bandSegmentMap.size());
        // Offsets are laid out consecutively from dataOffset; with dataOffset 100 and bands of 40
        // and 60 bytes, the ranges are 100 to 140 and 140 to 200.
        long startOffset = dataOffset;
        for (BandSegmentInfoImpl bandSegment : bandSegments) {
            int processedDataSize = bandSegment.bandSegmentData.length();
            long endOffset = startOffset + processedDataSize;
            // The offsets must be stored in the index struct before writeBandIndex runs, because
            // the struct's buffer is the data that gets written.
            bandSegment.setStartOffset(startOffset);
            bandSegment.setEndOffset(endOffset);

            bandSegment.writeBandIndex(out);
            startOffset = endOffset;
        }
    }

    @Override
    public void writeSegmentData(DataOutput out) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("out is null");
        }

        // The offsets recorded by writeSegmentIndex are correct only if this loop sees the bands
        // in the same order, meaning the map is left unchanged between the two calls.
        for (BandSegmentInfoImpl band : bandSegmentMap.values()) {
            band.bandSegmentData.writeTo(out);
        }
    }

    @Override
    public Collection<? extends NodeInfo<N>> getNodeInfos() {
        // Live view over nodeSymbolMap: it iterates in insertion order, and nodes added later
        // appear in it.
        return new AbstractCollection<NodeInfo<N>>() {
            @Override
            public Iterator<NodeInfo<N>> iterator() {
                // Each entry is wrapped on the fly during iteration, so no NodeInfo objects are
                // kept.
                return new ConvertingIterator<>(nodeSymbolMap.entrySet().iterator(), entry -> new NodeInfo<N>() {
                    @Override
                    public NodeIdentity<N> getNodeIdentity() {
                        return entry.getKey();
                    }

                    @Override
                    public ByteBuffer getNodeSymbol() {
                        return entry.getValue();
                    }
                });
            }

            @Override
            public int size() {
                return nodeSymbolMap.size();
            }
        };
    }

    @Override
    public Collection<? extends BandSegmentInfo<N, B>> getBandSegments() {
        // The HashMap values view reflects bands added later, and index data read from it carries
        // offsets only after writeSegmentIndex has run.
        return bandSegmentMap.values();
    }

    /**
     * Declared as a non-static inner class so it can read the enclosing writer's dataHandler and
     * segmentId when building its index struct.
     */
    private class BandSegmentInfoImpl implements BandSegmentInfo<N, B> {

        private final BandIdentity<N, B> bandIdentity;
        private final ImmutableByteBuffer bandSymbol;
        private final BandSegmentIndexStruct<N, B, M> bandSegmentIndex;
        private final ImmutableByteBuffer bandSegmentData;

        public BandSegmentInfoImpl(BandIdentity<N, B> bandIdentity, ImmutableByteBuffer bandSymbol, int sampleCount, long startTimeMillis,
                                   long endTimeMillis, M metadata, ImmutableByteBuffer bandSegmentData) throws InvalidDataException {
            if (bandIdentity == null) {
                throw new IllegalArgumentException("bandIdentity is null");
            }
            if (bandSymbol == null) {
                throw new IllegalArgumentException("bandSymbol is null");
            }
            if (bandSegmentData == null) {
                throw new IllegalArgumentException("bandSegmentData is null");
            }
            if (sampleCount < 0) {
                throw new IllegalArgumentException("sampleCount is negative: " + sampleCount);
            }
            if (startTimeMillis >= endTimeMillis) {
                throw new IllegalArgumentException(
                        String.format("startTimeMillis must be less than endTimeMillis; %,d >= %,d", startTimeMillis, endTimeMillis));
            }

            this.bandIdentity = bandIdentity;
            this.bandSymbol = bandSymbol;

            // The struct is built here with sample count and times; its start and end offsets are
            // set only when writeSegmentIndex assigns them.
            bandSegmentIndex = BandSegmentIndexStruct.create(dataHandler, segmentId, bandIdentity, metadata);
            bandSegmentIndex.setSampleCount(sampleCount);
            bandSegmentIndex.setStartMillis(startTimeMillis);
            bandSegmentIndex.setEndMillis(endTimeMillis);

            this.bandSegmentData = bandSegmentData;
        }

        @Override
        public BandIdentity<N, B> getBandIdentity() {
            return bandIdentity;
        }

        @Override
        public ImmutableByteBuffer getBandSymbol() {
            return bandSymbol;
        }

        public void setStartOffset(long startOffset) {
            bandSegmentIndex.setStartOffset(startOffset);
        }

        public void setEndOffset(long endOffset) {
            bandSegmentIndex.setEndOffset(endOffset);
        }

        public BandSegmentIndexStruct<N, B, M> getBandSegmentIndex() {
            return bandSegmentIndex;
        }

        public void writeBandIndex(DataOutput out) throws IOException {
            if (out == null) {
                throw new IllegalArgumentException("out is null");
            }

            // The band id written before the struct bytes is the 4-byte index id counted in
            // getProcessedIndexSize.
            out.writeInt(bandIdentity.getBandId());
            bandSegmentIndex.getBuffer().writeTo(out);
        }

        @Override
        public ByteBuffer getBandSegmentIndexData() {
            // The struct's buffer holds this band's offsets only once writeSegmentIndex has set
            // them.
            return bandSegmentIndex.getBuffer();
        }

    }

}

/*
 * Collects samples for one segment, grouped by band, and later turns them into a segment index and
 * a block of segment data. addSample checks metadata and time order, then addSampleImpl finds or
 * registers the band, creates one BandSegmentInfoImpl per band on its first sample, hands the
 * sample to that band's BandSegmentData and adds the band's size deltas to segment-wide totals.
 * Writing runs in two passes over the same band map: writeSegmentIndex gives each band a
 * consecutive byte range starting at the given data offset, and writeSegmentData then writes the
 * data blocks in that same order. Readers reach bands through a concurrent copy of the map, via
 * units, band segments and snapshots. Each band keeps its end time, count, compressed size and
 * metadata in one immutable state object, so readers see those values together.
 */
package com.melritix.epic.impl.v3;

import com.melritix.commons.collection.AbstractIterator;
import com.melritix.commons.collection.AbstractResourceIterator;
import com.melritix.commons.collection.EmptyResourceIterator;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.collection.tuple.LongRange;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ex.ObjectExistsException;
import com.melritix.commons.io.LimitInputStream;
import com.melritix.commons.io.buffer.ArrayExpandableByteBuffer;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ByteBufferOutputStream;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.commons.io.serializer.Serializer;
import com.melritix.epic.BandSegment;
import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.InvalidDataException;
import com.melritix.epic.Sample;
import com.melritix.epic.TimeFilter;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.epic.impl.common.EpicCommonUtils;
import com.melritix.epic.impl.common.QueryFuserContext;
import com.melritix.epic.impl.common.QueryFuserIteratorSuspendedException;
import com.melritix.epic.impl.compressor.Compressor;
import com.melritix.epic.impl.datahandler.DataHandler;

import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writer-side fields (the plain band map and the three size totals) are updated by addSample. The
 * reader-facing methods getBands, hasBand, the units and the snapshots read sharedBandSegmentMap,
 * the volatile end time, the atomic sample count and each band's atomic state reference.
 */
@NotThreadSafe
final class SegmentWriterImpl<N, B, V, M> implements SegmentWriter<B>, com.melritix.epic.impl.common.SegmentWriter<N, B, V, M> {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The segment index opens with one int, the band count written by writeSegmentIndex, and
     * getProcessedIndexSize counts it here.
     */
    private static final int SEGMENT_INDEX_HEADER_SIZE = Integer.BYTES;

    private final DataHandler<N, B, V, M> dataHandler;
    private final Serializer<M> metadataSerializer;
    private final BandMap<B> bandMap;
    private final Serializer<B> bandSerializer;
    private final Compressor compressor;
    private final UnitOptions unitOptions;

    private final BsdSharedData<V> bsdSharedData;

    /**
     * The iteration order of this map sets both the order of index entries and the order of data
     * blocks, so the offsets written in the index match the data only if no band is added between
     * the two writes.
     */
    private final Map<BandIdentity<B>, BandSegmentInfoImpl> bandSegmentMap = new HashMap<>();
    /**
     * Holds the same entries for readers; addSampleImpl is the only place entries are added, and
     * it puts each new band into both maps together.
     */
    private final Map<BandIdentity<B>, BandSegmentInfoImpl> sharedBandSegmentMap = new ConcurrentHashMap<>(16, .75f, 1);

    /**
     * Running totals built from per-band deltas; getEstimatedSize treats uncompressed minus
     * pending as the amount that the compressed total stands for.
     */
    private long segmentUncompressedDataSize;
    private int segmentCompressedDataSize;
    private int segmentPendingDataSize;

    /**
     * Atomic so getSampleCount can be read from other threads while the writer increments it.
     */
    private final AtomicInteger sampleCount = new AtomicInteger();

    private final long segmentId;
    private final long startTimeMillis;
    /**
     * Exclusive end: one past the latest accepted sample time, and never below startTimeMillis.
     */
    private volatile long endTimeMillis;

    /**
     * Lock object supplied by the caller; getBandSegmentDataSnapshots holds it while flushing
     * bands.
     */
    private final Object writerLock;

    /**
     * Start and end both begin at the initial sample time, so the segment covers an empty range
     * until a sample is added. One BsdSharedData is built here and passed to every band's
     * BandSegmentData.
     */
    public SegmentWriterImpl(DataHandler<N, B, V, M> dataHandler, BandMap<B> bandMap, Compressor compressor, UnitOptions unitOptions,
                             BandSegmentDataOptions bandSegmentDataOptions, long segmentId, long initialSampleTimeMillis, Object writerLock) {
        if (dataHandler == null) {
            throw new IllegalArgumentException("dataHandler is null");
        }

        if (bandMap == null) {
            throw new IllegalArgumentException("bandMap is null");
        }

        if (compressor == null) {
            throw new IllegalArgumentException("compressor is null");
        }

        if (unitOptions == null) {
            throw new IllegalArgumentException("unitOptions is null");
        }

        if (bandSegmentDataOptions == null) {
            throw new IllegalArgumentException("bandSegmentDataOptions is null");
        }

        if (writerLock == null) {
            throw new IllegalArgumentException("writerLock is null");
        }

        this.dataHandler = dataHandler;
        metadataSerializer = dataHandler.getMetadataSerializer();
        this.bandMap = bandMap;
        bandSerializer = dataHandler.getBandSerializer();
        this.compressor = compressor;
        this.unitOptions = unitOptions;
        this.segmentId = segmentId;
        startTimeMillis = initialSampleTimeMillis;
        endTimeMillis = initialSampleTimeMillis;
        this.writerLock = writerLock;
        bsdSharedData = new BsdSharedData<>(dataHandler, bandSegmentDataOptions);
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
    public List<BandIdentity<B>> getBands() {
        // Copies the keys, so the caller gets a list that does not change as bands are added.
        return new ArrayList<>(sharedBandSegmentMap.keySet());
    }

    public boolean hasBand(BandIdentity<B> bandIdentity) {
        if (bandIdentity == null) {
            throw new IllegalArgumentException("bandIdentity is null");
        }

        return sharedBandSegmentMap.containsKey(bandIdentity);
    }

    /**
     * A single non-empty unit that spans the whole segment and sees bands live through
     * sharedBandSegmentMap.
     */
    public Collection<Unit<N, B, V, M>> getUnits() {
        return Arrays.asList((Unit<N, B, V, M>) new UnitImpl(false));
    }

    @Override
    public boolean addSample(Sample<N, B, V> sample) {
        // Passing no metadata is accepted only when the data handler has no metadata serializer.
        return addSample(sample, null);
    }

    @Override
    public boolean addSample(Sample<N, B, V> sample, M metadata) {
        if (sample == null) {
            throw new IllegalArgumentException("sample is null");
        }

        // Metadata must be given exactly when a metadata serializer exists; the inner branch only
        // chooses the message.
        if ((metadata == null) != (metadataSerializer == null)) {
            if (metadata == null) {
                throw new IllegalArgumentException("metadata not provided");
            } else {
                throw new IllegalArgumentException("metadata not supported");
            }
        }

        // endTimeMillis is one past the latest accepted time, so a sample at that same time still
        // passes. With the latest at 100 (end 101), a sample at 100 gives 101 < 101, false, and is
        // kept; one at 99 gives 100 < 101 and is rejected.
        if (sample.getTime() + 1 < endTimeMillis) {
            return false;
        }

        boolean added = addSampleImpl(sample, metadata);
        if (added) {
            // Math.max keeps the end from falling below the start: a first sample at start - 1
            // passes the check above, and its time + 1 equals start.
            endTimeMillis = Math.max(startTimeMillis, sample.getTime() + 1);
        }

        return added;
    }

    /**
     * Returns false without throwing when the band serializer fails or the data is invalid; the
     * sample is then not counted.
     */
    private boolean addSampleImpl(Sample<N, B, V> sample, M metadata) {
        try {
            B band = sample.getBandPath().getBand();
            BandIdentity<B> bandIdentity = bandMap.getBandIdentity(band);
            // A band seen for the first time is registered in the band map. An
            // ObjectExistsException right after a null lookup is treated as unexpected and
            // rethrown unchecked.
            if (bandIdentity == null) {
                try {
                    bandIdentity = bandMap.addBandIdentity(band);
                } catch (ObjectExistsException oee) {
                    throw new RuntimeException("unexpected exception", oee);
                }
            }

            BandSegmentInfoImpl bsi = bandSegmentMap.get(bandIdentity);
            if (bsi == null) {
                // The band is serialized once per band per segment; if that fails, the sample is
                // dropped and no band entry is created.
                ByteBuffer bandSymbol;
                try {
                    bandSymbol = bandSerializer.toBytes(band);
                } catch (Exception e) {
                    LOGGER.warn("failed to insert sample (error in band serializer)", e);
                    return false;
                }
                // A band's start time is the time of its first sample in this segment; the
                // constructor's InvalidDataException is caught below.
                bsi = new BandSegmentInfoImpl(bandIdentity, bandSymbol, sample.getTime(), metadata);
                bandSegmentMap.put(bandIdentity, bsi);
                sharedBandSegmentMap.put(bandIdentity, bsi);
            }

            // Counted only when the band actually kept the sample; the band may reject it on time
            // order or in BandSegmentData.
            boolean added = bsi.addSample(sample, metadata);
            if (added) {
                sampleCount.incrementAndGet();
            }

            // Each delta getter also resets that band's baseline, so every size change is added to
            // the totals exactly once. They run even when the sample was rejected, because the
            // band's data may still have changed.
            segmentUncompressedDataSize += bsi.getDeltaUncompressedDataSize();
            segmentCompressedDataSize += bsi.getDeltaCompressedDataSize();
            segmentPendingDataSize += bsi.getDeltaPendingDataSize();
            return added;
        } catch (InvalidDataException ide) {
            LOGGER.warn("invalid data while inserting sample", ide);
            return false;
        }
    }

    @Override
    public boolean isEmpty() {
        return bandSegmentMap.isEmpty();
    }

    /**
     * Estimates the final size as the compressed bytes plus the pending bytes scaled by the
     * compression ratio seen so far. Example: compressed 400, uncompressed 2000, pending 1000
     * gives ratio 400 / 1000 = 0.4, so 400 + 400 = 800. While nothing is compressed yet, the
     * result is 0.
     */
    public int getEstimatedSize() {
        int size = segmentCompressedDataSize;
        if (size > 0 && segmentPendingDataSize > 0) {
            double ratio = (double) segmentCompressedDataSize / (segmentUncompressedDataSize - segmentPendingDataSize);
            size += (int) (segmentPendingDataSize * ratio);
        }
        return size;
    }

    /**
     * Builds and caches every band's index struct and data buffer; after this, adding a sample to
     * one of these bands throws IllegalStateException.
     */
    public void process() throws InvalidDataException, IOException {
        getProcessedIndexSize();
        getProcessedDataSize();
    }

    @Override
    public int getProcessedIndexSize() throws InvalidDataException, IOException {
        Collection<BandSegmentInfoImpl> bands = bandSegmentMap.values();

        int processedSize = SEGMENT_INDEX_HEADER_SIZE;
        for (BandSegmentInfoImpl band : bands) {
            processedSize += band.processedIndexSize();
        }
        return processedSize;
    }

    @Override
    public int getProcessedDataSize() throws IOException {
        Collection<BandSegmentInfoImpl> bands = bandSegmentMap.values();
        int processedSize = 0;
        for (BandSegmentInfoImpl band : bands) {
            processedSize += band.processedDataSize();
        }
        return processedSize;
    }

    @Override
    public int getSampleCount() {
        return sampleCount.get();
    }

    @Override
    public void writeSegmentIndex(DataOutput out, long dataOffset) throws InvalidDataException, IOException {
        if (out == null) {
            throw new IllegalArgumentException("out is null");
        }

        out.writeInt(bandSegmentMap.size());

        Collection<BandSegmentInfoImpl> bandSegments = bandSegmentMap.values();
        long startOffset = dataOffset;
        for (BandSegmentInfoImpl bandSegment : bandSegments) {
            int processedDataSize = bandSegment.processedDataSize();
            long endOffset = startOffset + processedDataSize;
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

        for (BandSegmentInfoImpl band : bandSegmentMap.values()) {
            band.writeBandSegmentData(out);
        }
    }

    @Override
    public Collection<? extends SegmentWriter.BandSegmentInfo<B>> getBandSegments() {
        return bandSegmentMap.values();
    }

    /**
     * With flush, each band is flushed and its state captured while writerLock is held. Without
     * flush, each snapshot takes whatever compressed size the band's last addSample or flush
     * recorded.
     */
    public List<BandSegmentDataSnapshot<N, B, V, M>> getBandSegmentDataSnapshots(boolean flush) {
        List<BandSegmentDataSnapshot<N, B, V, M>> snapshots = new ArrayList<>();

        if (flush) {
            synchronized (writerLock) {
                for (BandSegmentInfoImpl bandSegmentInfo : sharedBandSegmentMap.values()) {
                    bandSegmentInfo.flush();
                    snapshots.add(new BandSegmentDataSnapshot<>(bandSegmentInfo));
                }
            }
        } else {
            for (BandSegmentInfoImpl bandSegmentInfo : sharedBandSegmentMap.values()) {
                snapshots.add(new BandSegmentDataSnapshot<>(bandSegmentInfo));
            }
        }

        return snapshots;
    }

    @NotThreadSafe
    private class BandSegmentInfoImpl implements SegmentWriter.BandSegmentInfo<B> {
        private final BandIdentity<B> bandIdentity;
        private final ByteBuffer bandSymbol;
        private final BandSegmentData<N, B, V> data;
        /**
         * Time of the band's first sample in this segment.
         */
        private final long startMillis;

        /**
         * Offsets stay zero until writeSegmentIndex sets them.
         */
        private long startOffset;
        private long endOffset;

        /**
         * Both are built at most once; once either exists, addSample refuses further samples.
         */
        private BandSegmentIndexStruct<N, B, M> processedBandSegmentIndex;
        private CursorByteBuffer processedData;

        /**
         * Replaced as a whole on every change, so a reader gets end, count, size and metadata from
         * the same moment.
         */
        private final AtomicReference<BsiState> bsiStateRef;

        /**
         * Baselines for the delta getters, holding the values reported at the previous call.
         */
        private int lastCompressedDataSize;
        private long lastUncompressedDataSize;
        private int lastPendingDataSize;

        public BandSegmentInfoImpl(BandIdentity<B> bandIdentity, ByteBuffer bandSymbol, long startMillis, M metadata) throws InvalidDataException {
            if (bandIdentity == null) {
                throw new IllegalArgumentException("bandIdentity is null");
            }

            if (bandSymbol == null) {
                throw new IllegalArgumentException("bandSymbol is null");
            }

            this.bandIdentity = bandIdentity;
            this.bandSymbol = bandSymbol;
            data = new BandSegmentData<>(bsdSharedData, startMillis, compressor, unitOptions);
            this.startMillis = startMillis;
            // The initial state uses startMillis as the last sample time, with zero samples and
            // zero compressed size.
            this.bsiStateRef = new AtomicReference<>(new BsiState(startMillis, 0, 0, metadata));
        }

        @Override
        public BandIdentity<B> getBandIdentity() {
            return bandIdentity;
        }

        @Override
        public ByteBuffer getBandSymbol() {
            return bandSymbol;
        }

        public long getStartTimeMillis() {
            return startMillis;
        }

        public long getEndMillis() {
            return bsiStateRef.get().getEndMillis();
        }

        public BandSegment<N, B, V, M> getBandSegment() {
            final BsiState bsiState = bsiStateRef.get();
            // The state holds the last sample time, so 1 is added to give the exclusive end the
            // segment view expects.
            return new BandSegmentImpl(bandIdentity, startMillis, bsiState.getEndMillis() + 1, bsiState.getSampleCount(), bsiState.getMetadata(), data);
        }

        /**
         * Stores the offset and also writes it into the index struct if that struct was already
         * built.
         */
        public void setStartOffset(long startOffset) throws IOException {
            this.startOffset = startOffset;
            if (processedBandSegmentIndex != null) {
                processedBandSegmentIndex.setStartOffset(startOffset);
            }
        }

        public void setEndOffset(long endOffset) throws IOException {
            this.endOffset = endOffset;
            if (processedBandSegmentIndex != null) {
                processedBandSegmentIndex.setEndOffset(endOffset);
            }
        }

        /**
         * Here the state's endMillis is the last accepted time itself. With last time 100, a
         * sample at 99 passes this check and one at 98 does not.
         */
        public boolean addSample(Sample<N, B, V> sample, M metadata) throws InvalidDataException {
            if (sample == null) {
                throw new IllegalArgumentException("sample is null");
            }

            if (metadata != null && metadataSerializer == null) {
                throw new IllegalArgumentException("metadata not supported");
            }

            if (metadata == null && metadataSerializer != null) {
                throw new IllegalArgumentException("metadata not provided");
            }

            if (processedBandSegmentIndex != null || processedData != null) {
                throw new IllegalStateException("band segment is already processed");
            }

            BsiState state = bsiStateRef.get();

            long sampleTimeMillis = sample.getTime();
            if (sampleTimeMillis + 1 < state.getEndMillis()) {
                return false;
            }

            if (!data.addSample(sample)) {
                return false;
            }

            // The new state takes this sample's time, one more sample, the data's current
            // compressed size, and this sample's metadata in place of the earlier metadata.
            BsiState newState = new BsiState(sampleTimeMillis, state.getSampleCount() + 1, data.getCompressedSize(), metadata);
            bsiStateRef.set(newState);
            return true;
        }

        /**
         * The read and set of the state are separate steps; the only caller shown here runs it
         * while holding writerLock.
         */
        public void flush() {
            data.flush();
            bsiStateRef.set(bsiStateRef.get().setCompressedSize(data.getCompressedSize()));
        }

        /**
         * Matches the bytes writeBandIndex writes: band id int, symbol length int, symbol bytes,
         * then the index struct.
         */
        public int processedIndexSize() throws InvalidDataException {
            processBandSegmentIndex();
            return Integer.BYTES + bandSymbol.length() + processedBandSegmentIndex.length() + Integer.BYTES;
        }

        /**
         * Returns the change since the previous call and moves the baseline to the current value;
         * the next two getters work the same way.
         */
        public long getDeltaUncompressedDataSize() {
            long current = data.getUncompressedSize();
            long change = current - lastUncompressedDataSize;
            lastUncompressedDataSize = current;
            return change;
        }

        public int getDeltaCompressedDataSize() {
            int current = data.getCompressedSize();
            int change = current - lastCompressedDataSize;
            lastCompressedDataSize = current;
            return change;
        }

        public int getDeltaPendingDataSize() {
            int current = data.getPendingSize();
            int change = current - lastPendingDataSize;
            lastPendingDataSize = current;
            return change;
        }

        /**
         * Serializes the band data on first use and caches it, so later size and write calls use
         * the same bytes.
         */
        public int processedDataSize() throws IOException {
            processData();
            return processedData.length();
        }

        /**
         * Built from the state at the first call and reused afterwards. End is stored exclusive
         * (+1). Offsets may still be zero here; setStartOffset and setEndOffset update them later.
         */
        private void processBandSegmentIndex() throws InvalidDataException {
            if (processedBandSegmentIndex == null) {
                BsiState state = bsiStateRef.get();
                BandSegmentIndexStruct<N, B, M> index = BandSegmentIndexStruct.create(dataHandler, segmentId, bandIdentity, state.getMetadata());
                index.setSampleCount(state.getSampleCount());
                index.setStartMillis(startMillis);
                index.setEndMillis(state.getEndMillis() + 1);
                index.setStartOffset(startOffset);
                index.setEndOffset(endOffset);
                processedBandSegmentIndex = index;
            }
        }

        /**
         * Collects the band data in an expandable in-memory buffer; the stream is closed before
         * the buffer is kept.
         */
        private void processData() throws IOException {
            if (processedData == null) {
                CursorByteBuffer buffer = new ArrayExpandableByteBuffer();
                OutputStream out = new ByteBufferOutputStream(buffer);
                data.writeTo(out);
                out.close();
                processedData = buffer;
            }
        }

        /**
         * Builds the index first if needed, then writes the entry in the layout processedIndexSize
         * measures.
         */
        public void writeBandIndex(DataOutput out) throws InvalidDataException, IOException {
            if (out == null) {
                throw new IllegalArgumentException("out is null");
            }

            processBandSegmentIndex();
            out.writeInt(bandIdentity.getBandId());
            out.writeInt(bandSymbol.length());
            bandSymbol.writeTo(out);
            processedBandSegmentIndex.getBuffer().writeTo(out);
        }

        /**
         * Writes the cached serialized data, building it first if no size call has done so.
         */
        public void writeBandSegmentData(DataOutput out) throws IOException {
            if (out == null) {
                throw new IllegalArgumentException("out is null");
            }

            processData();
            processedData.writeTo(out);
        }

        @Override
        public ByteBuffer getBandSegmentIndexData() throws InvalidDataException {
            processBandSegmentIndex();
            return processedBandSegmentIndex.getBuffer();
        }
    }

    @Immutable
    private class BsiState {
        private final long endMillis;
        private final int sampleCount;
        private final int compressedSize;
        private final M metadata;

        public BsiState(long endMillis, int sampleCount, int compressedSize, M metadata) {
            this.endMillis = endMillis;
            this.sampleCount = sampleCount;
            this.compressedSize = compressedSize;
            this.metadata = metadata;
        }

        public long getEndMillis() {
            return endMillis;
        }

        public int getSampleCount() {
            return sampleCount;
        }

        public int getCompressedSize() {
            return compressedSize;
        }

        /**
         * Returns a copy with only the compressed size changed, used by flush.
         */
        public BsiState setCompressedSize(int compressedSize) {
            return new BsiState(endMillis, sampleCount, compressedSize, metadata);
        }

        public M getMetadata() {
            return metadata;
        }
    }

    @ThreadSafe
    public static class BandSegmentDataSnapshot<N, B, V, M> {
        private final SegmentWriterImpl<N, B, V, M>.BandSegmentInfoImpl bandSegmentInfo;
        private final SegmentWriterImpl<N, B, V, M>.BsiState bsiState;

        public BandSegmentDataSnapshot(SegmentWriterImpl<N, B, V, M>.BandSegmentInfoImpl bandSegmentInfo) {
            if (bandSegmentInfo == null) {
                throw new IllegalArgumentException("bandSegmentInfo is null");
            }
            this.bandSegmentInfo = bandSegmentInfo;
            bsiState = bandSegmentInfo.bsiStateRef.get();
        }

        public int getBandId() {
            return bandSegmentInfo.getBandIdentity().getBandId();
        }

        public B getBand() {
            return bandSegmentInfo.getBandIdentity().getBand();
        }

        public M getMetadata() {
            return bsiState.getMetadata();
        }

        public long getStartTimeMillis() {
            return bandSegmentInfo.getStartTimeMillis();
        }

        /**
         * Converts the stored last sample time to an exclusive end.
         */
        public long getEndTimeMillis() {
            return bsiState.getEndMillis() + 1;
        }

        public int getSampleCount() {
            return bsiState.getSampleCount();
        }

        public int getCompressedSize() {
            return bsiState.getCompressedSize();
        }

        /**
         * Caps the live stream at the captured compressed size, so bytes compressed after the
         * snapshot are not read.
         */
        public InputStream getCompressedData() {
            int compressedSize = getCompressedSize();
            return new LimitInputStream(bandSegmentInfo.data.getPublishedCompressedInputStream(), compressedSize);
        }
    }

    /**
     * When empty is set, the unit reports no bands; it is used for segment-id ranges that exclude
     * this segment.
     */
    private class UnitImpl implements Unit<N, B, V, M> {
        private final boolean empty;

        public UnitImpl(boolean empty) {
            this.empty = empty;
        }

        @Override
        public long getStartTimeMillis() {
            return SegmentWriterImpl.this.getStartTimeMillis();
        }

        @Override
        public long getEndTimeMillis() {
            return SegmentWriterImpl.this.getEndTimeMillis();
        }

        @Override
        public LongRange getRange() {
            return new LongRange(getStartTimeMillis(), getEndTimeMillis(), false, true);
        }

        @Override
        public List<BandIdentity<B>> getBandIdentities() {
            if (empty) {
                return new ArrayList<>();
            }

            return new ArrayList<>(sharedBandSegmentMap.keySet());
        }

        @Override
        public BandUnit<N, B, V, M> getBandUnit(BandIdentity<B> bandIdentity, EpicQueryTracer queryTracer) {
            if (empty) {
                return null;
            }

            try {
                BandSegmentInfoImpl bsi = sharedBandSegmentMap.get(bandIdentity);
                return (bsi != null) ? new BandUnitImpl(bsi) : null;
            } catch (NoSuchObjectException nsoe) {
                return null;
            }
        }

        @Override
        public Unit<N, B, V, M> subUnitBySegmentIdRange(long startSegmentId, long endSegmentId) {
            if (!empty && (segmentId < startSegmentId || segmentId >= endSegmentId)) {
                return new UnitImpl(true);
            }

            return this;
        }
    }

    private class BandUnitImpl implements BandUnit<N, B, V, M> {
        private final BandSegmentInfoImpl bandSegmentInfo;

        public BandUnitImpl(BandSegmentInfoImpl bandSegmentInfo) {
            if (bandSegmentInfo == null) {
                throw new IllegalArgumentException("bandSegmentInfo is null");
            }
            this.bandSegmentInfo = bandSegmentInfo;
        }

        @Override
        public BandIdentity<B> getBandIdentity() {
            return bandSegmentInfo.getBandIdentity();
        }

        @Override
        public Iterable<BandSegment<N, B, V, M>> getBandSegments(long startMillis, long endMillis, boolean reverse, TimeFilter timeFilter) {
            return new Iterable<BandSegment<N, B, V, M>>() {
                @Override
                public Iterator<BandSegment<N, B, V, M>> iterator() {
                    Iterator<BandSegmentInfoImpl> bsiIter = Arrays.asList(bandSegmentInfo).iterator();
                    return new AbstractIterator<BandSegment<N, B, V, M>>() {
                        @Override
                        protected ImmutableSingleton<BandSegment<N, B, V, M>> fetchNext() {
                            BandSegment<N, B, V, M> bandSegment;
                            // Skips segments that fail either check and returns null once the
                            // source runs out, which ends iteration.
                            do {
                                if (!bsiIter.hasNext()) {
                                    return null;
                                }
                                bandSegment = bsiIter.next().getBandSegment();

                                if (!LongRange.overlaps(bandSegment.getRange(), startMillis, endMillis, false, true)) {
                                    continue;
                                }

                                if (timeFilter != null && !timeFilter.accept(bandSegment.getStartTime(), bandSegment.getEndTime())) {
                                    continue;
                                }

                                break;
                            } while (true);
                            return ImmutableSingleton.makeSingleton(bandSegment);
                        }
                    };
                }
            };
        }
    }

    private class BandSegmentImpl implements BandSegment<N, B, V, M> {
        /**
         * Holds the end time, count and metadata fixed at creation, while the sample data is
         * shared with the live band.
         */
        private final BandIdentity<B> bandIdentity;
        private final long startTimeMillis;
        private final long endTimeMillis;
        private final int sampleCount;
        private final M metadata;
        private final BandSegmentData<N, B, V> bandSegmentData;

        public BandSegmentImpl(BandIdentity<B> bandIdentity, long startTimeMillis, long endTimeMillis, int sampleCount, M metadata, BandSegmentData<N, B, V> bandSegmentData) {
            if (bandIdentity == null) {
                throw new IllegalArgumentException("bandIdentity is null");
            }

            if (bandSegmentData == null) {
                throw new IllegalArgumentException("bandSegmentData is null");
            }

            if (startTimeMillis > endTimeMillis) {
                throw new IllegalArgumentException("startTimeMillis is greater than endTimeMillis");
            }

            if (sampleCount < 0) {
                throw new IllegalArgumentException("sampleCount is negative");
            }

            this.bandIdentity = bandIdentity;
            this.startTimeMillis = startTimeMillis;
            this.endTimeMillis = endTimeMillis;
            this.sampleCount = sampleCount;
            this.metadata = metadata;
            this.bandSegmentData = bandSegmentData;
        }

        @Override
        public BandPath<N, B> getBandPath() {
            return bandIdentity.getBandPath();
        }

        @Override
        public long getStartTime() {
            return startTimeMillis;
        }

        @Override
        public long getEndTime() {
            return endTimeMillis;
        }

        @Override
        public int getSampleCount() {
            return sampleCount;
        }

        @Override
        public int getApproximateSampleCount(long startMillis, long endMillis) {
            long segmentStart = getStartTime();
            long segmentEnd = getEndTime();
            int sampleCount = getSampleCount();

            return EpicCommonUtils.getInterpolatedCount(sampleCount, segmentStart, segmentEnd, startMillis, endMillis);
        }

        @Override
        public M getMetadata() {
            return metadata;
        }

        @Override
        public ResourceIterator<Sample<N, B, V>> querySamples(EpicQueryTracer queryTracer) {
            return querySamples(Long.MIN_VALUE, Long.MAX_VALUE, null, queryTracer);
        }

        @Override
        public ResourceIterator<Sample<N, B, V>> querySamples(long startTime, long endTime, TimeFilter timeFilter, EpicQueryTracer queryTracer) {
            return querySamples(startTime, endTime, false, timeFilter, queryTracer);
        }

        @Override
        @Deprecated
        public ResourceIterator<Sample<N, B, V>> querySamples(long startTime, long endTime, boolean reverse, TimeFilter timeFilter, EpicQueryTracer queryTracer) {
            ResourceIterator<Sample<N, B, V>> samples = querySamplesImpl(startTime, endTime, timeFilter, queryTracer);

            if (QueryFuserContext.getCurrentContextOrNull() != null) {
                samples = EpicCommonUtils.suspendInitially(samples, new QueryFuserIteratorSuspendedException(segmentId, 0));
            }

            if (reverse) {
                samples = EpicCommonUtils.reverseLazily(samples);
            }
            return samples;
        }

        private ResourceIterator<Sample<N, B, V>> querySamplesImpl(long startTime, long endTime, TimeFilter timeFilter, EpicQueryTracer queryTracer) {
            // The query range is clipped to the segment's [start, end). Example: segment 100 to
            // 201 with query 150 to 500 gives 150 to 201. No overlap gives an empty iterator.
            if (startTime > endTime) {
                throw new IllegalArgumentException("startTime is greater than endTime");
            }

            startTime = Math.max(startTime, startTimeMillis);
            endTime = Math.min(endTime, endTimeMillis);

            if (startTime >= endTime) {
                return new EmptyResourceIterator<>();
            }

            // Final copies of the clipped bounds for the anonymous iterator; they shadow the
            // fields of the same names.
            final long startTimeMillis = startTime;
            final long endTimeMillis = endTime;

            return new AbstractResourceIterator<Sample<N, B, V>>() {
                // The source iterator over the band's stored samples is opened when this iterator
                // is created.
                private final ResourceIterator<Sample<N, B, V>> samples = bandSegmentData.getSamples(bandIdentity.getBandPath(), timeFilter);
                private boolean done;
                private int count;

                @Override
                protected ImmutableSingleton<Sample<N, B, V>> fetchNext() {
                    // count includes skipped samples, so it measures position in the band's stored
                    // data. Once it exceeds the captured sampleCount, iteration stops and samples
                    // added after this view was made are not returned. Example: with sampleCount
                    // 3, reading the fourth sample ends iteration.
                    while (!done && samples.hasNext()) {
                        Sample<N, B, V> sample = samples.next();
                        long sampleTime = sample.getTime();
                        count++;
                        if (sampleTime < startTimeMillis) {
                            continue;
                        }
                        // The end is exclusive. Setting done makes later calls return null without
                        // reading further from the source.
                        if (sampleTime >= endTimeMillis || count > sampleCount) {
                            done = true;
                            return null;
                        }

                        return ImmutableSingleton.makeSingleton(sample);
                    }
                    return null;
                }

                @Override
                public void dispose() {
                    try {
                        super.dispose();
                    } finally {
                        samples.dispose();
                    }
                }
            };
        }
    }
}

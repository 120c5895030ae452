package com.melritix.epic.impl.v3;

import com.melritix.commons.collection.AbstractResourceIterator;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.io.FileTracer;
import com.melritix.commons.io.FileTracerInputStream;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.io.LimitInputStream;
import com.melritix.commons.io.PrefetchInputStream;
import com.melritix.commons.io.SeekableByteChannelInputStream;
import com.melritix.commons.io.buffer.ArrayExpandableByteBuffer;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.io.serializer.Serializer;
import com.melritix.commons.lang.SharedCleaner;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.InvalidDataException;
import com.melritix.epic.Sample;
import com.melritix.epic.TimeFilter;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.epic.impl.common.EpicCommonUtils;
import com.melritix.epic.impl.common.FileReader;
import com.melritix.epic.impl.common.QueryFuserContext;
import com.melritix.epic.impl.common.QueryFuserIteratorSuspendedException;
import com.melritix.epic.impl.compressor.Compressor;
import com.melritix.epic.impl.compressor.Compressors;
import com.melritix.epic.impl.datahandler.DataHandler;
import com.melritix.epic.impl.datahandler.DataManager;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Namespace-style class with static file-related methods.
 */
final class EpicStoreFileOps {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Disallow class instantiation.
     */
    private EpicStoreFileOps() {
    }

    /**
     * <p>Attempts to read an index file list from the given directory and files.</p>
     *
     * @param dataManager The {@link DataManager} to use.
     * @param unitIndexCache The {@link UnitIndexCache} to use.
     * @param dbDir The database directory from which the index files were read.
     * @param indexFiles The index files to be read.
     * @return A {@link IndexFileList} built from the readable index files; unreadable or invalid ones are skipped.
     * @throws IllegalArgumentException Thrown iff <code>dataManager</code>, <code>unitIndexCache</code>,
     * <code>dbDir</code> or <code>indexFiles</code> are null.
     */
    public static <N, B, V, M> IndexFileList<N, B, V, M> readIndexFileList(DataManager<N, B, V, M> dataManager,
            UnitIndexCache<N, B, M> unitIndexCache, File dbDir, List<File> indexFiles) {

        if (dataManager == null) {
            throw new IllegalArgumentException("dataManager is null");
        }
        if (unitIndexCache == null) {
            throw new IllegalArgumentException("indexCache is null");
        }
        if (dbDir == null) {
            throw new IllegalArgumentException("dbDir is null");
        }
        if (indexFiles == null) {
            throw new IllegalArgumentException("indexFiles is null");
        }
        List<IndexFileList.IndexFileInfo> indexFileInfos = new ArrayList<>();
        for (File indexFile : indexFiles) {
            // One bad file is logged and skipped, and the rest still form the list.
            // FileNotFoundException and EOFException extend IOException, so they must stay before
            // the IOException catch to keep their own messages.
            try {
                int indexFileId = EpicStoreUtils.getIndexFileId(indexFile);
                UnitIndexHeader indexHeader = readUnitIndexHeader(dataManager, indexFile);
                long startSegmentId = indexHeader.getStartSegmentId();
                long endSegmentId = indexHeader.getEndSegmentId();
                long startTimeMillis = indexHeader.getStartTimeMillis();
                // Note: the end time must be inclusive.
                long endTimeMillis = indexHeader.getEndTimeMillis() - 1L;
                // The header end is exclusive, and subtracting one makes it inclusive; a header
                // end of 1000 becomes 999.
                indexFileInfos.add(new IndexFileList.IndexFileInfo(indexFile, indexFileId, startSegmentId, endSegmentId,
                        startTimeMillis, endTimeMillis));
            } catch (InvalidDataException ide) {
                LOGGER.warn("ignoring invalid index file: " + indexFile, ide);
            } catch (FileNotFoundException fnfe) {
                LOGGER.warn("ignoring missing index file: " + indexFile, fnfe);
            } catch (EOFException eofe) {
                LOGGER.warn("ignoring invalid index file: " + indexFile, eofe);
            } catch (IOException ioe) {
                LOGGER.warn("ignoring unreadable index file: " + indexFile, ioe);
            }
        }
        return IndexFileList.createIndexFileList(dbDir, dataManager, unitIndexCache, indexFileInfos);
    }

    /**
     * <p>Attempts to read a unit index from the given file. This method may throw an exception if the file is deleted
     * while the unit index is being read.</p>
     *
     * @param indexFile The file to read.
     * @param dataManager The {@link DataManager} to use.
     * @param bandMap The {@link BandMap} to use.
     * @param bandUnitIndexCache The {@link BandUnitIndexCache} to use.
     * @return The parsed unit index.
     * @throws IllegalArgumentException Thrown iff <code>indexFile</code>, <code>dataManager</code>,
     * <code>bandMap</code> or <code>bandUnitIndexCache</code> is null.
     * @throws IOException Thrown if data could not be read due to an I/O error.
     * @throws InvalidDataException Thrown if the data could be read but corruption was detected.
     */
    public static <N, B, M> UnitIndexImpl<N, B, M> readUnitIndex(File indexFile, DataManager<N, B, ?, M> dataManager, BandMap<B> bandMap,
            BandUnitIndexCache<N, B, M> bandUnitIndexCache) throws IOException, InvalidDataException {

        if (indexFile == null) {
            throw new IllegalArgumentException("indexFile is null");
        }
        if (dataManager == null) {
            throw new IllegalArgumentException("dataManager is null");
        }
        if (bandMap == null) {
            throw new IllegalArgumentException("bandMap is null");
        }
        if (bandUnitIndexCache == null) {
            throw new IllegalArgumentException("bandUnitIndexCache is null");
        }
        int fileId = EpicStoreUtils.getIndexFileId(indexFile);
        FileReader.Builder inBuilder = new FileReader.Builder(indexFile).setChecksumFactory(EpicStoreUtils
                .getChecksumFactory());
        try (FileReader in = inBuilder.build()) {
            in.startChecksum();
            // The 60-byte header has its own checksum, which is verified before the header is
            // interpreted.
            ByteBuffer headerData = ByteBufferUtils.toImmutableByteBuffer((DataInput) in, 60);
            if (!in.verifyChecksum()) {
                throw new InvalidDataException("invalid index file header checksum");
            }
            UnitIndexHeader header = UnitIndexHeader.interpret(dataManager, headerData);
            long actualLength = indexFile.length();
            // A file whose length differs from the length recorded in the header is rejected,
            // which catches truncated or extended files.
            if (header.getUnitIndexLength() != actualLength) {
                throw new InvalidDataException(String.format("unexpected index file length: %,d != %,d", header.getUnitIndexLength(), actualLength));
            }
            // The second checksum covers the band count and the band table together.
            in.startChecksum();
            int bandCount = in.readInt();
            // Each band entry in the table is 12 bytes, so 5 bands mean 60 bytes are read.
            ByteBuffer bandUnitIndexTable = ByteBufferUtils.toImmutableByteBuffer((DataInput) in, bandCount * 12);
            if (!in.verifyChecksum()) {
                throw new InvalidDataException("invalid band unit index table checksum");
            }
            return UnitIndexImpl.interpret(fileId, indexFile, bandMap, bandUnitIndexCache, header, bandUnitIndexTable);
        }
    }

    /**
     * <p>Attempts to read a unit index header from the given file.</p>
     *
     * @param dataManager The {@link DataManager} to use.
     * @param indexFile The file to read.
     * @return The parsed unit index header.
     * @throws IllegalArgumentException Thrown iff <code>indexFile</code> or <code>dataManager</code> is null.
     * @throws FileNotFoundException Thrown if the file does not exist or is not a regular file.
     * @throws IOException Thrown if the header could not be read due to an I/O error.
     * @throws InvalidDataException Thrown if the header could be read but corruption was detected.
     */
    public static <B, M> UnitIndexHeader readUnitIndexHeader(DataManager<?, B, ?, M> dataManager, File indexFile)
            throws IOException, InvalidDataException {

        if (dataManager == null) {
            throw new IllegalArgumentException("dataManager is null");
        }
        if (indexFile == null) {
            throw new IllegalArgumentException("indexFile is null");
        }
        FileReader.Builder inBuilder = new FileReader.Builder(indexFile).setChecksumFactory(EpicStoreUtils
                .getChecksumFactory());
        try (FileReader in = inBuilder.build()) {
            in.startChecksum();
            ByteBuffer indexFileHeader = ByteBufferUtils.toImmutableByteBuffer((DataInput) in, 60);
            if (!in.verifyChecksum()) {
                throw new InvalidDataException("invalid index file header checksum");
            }
            UnitIndexHeader header = UnitIndexHeader.interpret(dataManager, indexFileHeader);
            long actualLength = indexFile.length();
            if (header.getUnitIndexLength() != actualLength) {
                throw new InvalidDataException(String.format("unexpected index file length: %,d != %,d", header.getUnitIndexLength(), actualLength));
            }
            return header;
        }
    }

    /**
     * <p>Attempts to read a band unit index from the given file and location.</p>
     *
     * @param indexFile The file to read.
     * @param bandIdentity The band identity.
     * @param dataHandler The data handler.
     * @param startOffset The start location within the given file.
     * @param length The length in bytes of the region to read.
     * @return The band unit index.
     * @throws IllegalArgumentException Thrown iff <code>indexFile</code>, <code>bandIdentity</code>,
     * or <code>dataHandler</code> is null.
     * @throws IOException Thrown if an I/O error occurs while reading the file.
     * @throws InvalidDataException Thrown if invalid unit index data is read.
     */
    public static <N, B, M> BandUnitIndex<N, B, M> readBandUnitIndex(File indexFile, BandIdentity<B> bandIdentity,
            DataHandler<N, B, ?, M> dataHandler, int startOffset, int length) throws IOException, InvalidDataException {

        if (indexFile == null) {
            throw new IllegalArgumentException("indexFile is null");
        }
        if (bandIdentity == null) {
            throw new IllegalArgumentException("bandIdentity is null");
        }
        if (dataHandler == null) {
            throw new IllegalArgumentException("dataHandler is null");
        }
        ByteBuffer bandUnitIndexData = EpicCommonUtils.readCheckedFileSegment(indexFile, startOffset, length, EpicStoreUtils
                .getChecksumFactory());
        // The region starts with a 4-byte band id, which must match the expected band before the
        // rest is parsed.
        if (bandIdentity.getBandId() != bandUnitIndexData.getInt(0)) {
            throw new InvalidDataException("mismatched band id");
        }
        // Skip the leading band id.
        ByteBuffer bandUnitIndexStruct = bandUnitIndexData.view(4);
        return BandUnitIndexStruct.interpret(bandIdentity, dataHandler, bandUnitIndexStruct);
    }

    /**
     * <p>Attempts to read the samples from the given band segment data file and location.</p>
     *
     * @param bandPath The band path.
     * @param segmentId The segment ID.
     * @param dataFile The segment file to read.
     * @param startOffset The segment start offset within the given file.
     * @param endOffset The segment end offset within the given file.
     * @param dataHandlerId The data handler ID.
     * @param compressionTypeId The compression type ID.
     * @param startTimeMillis The segment start time in milliseconds past the epoch. Samples before this time will be
     * omitted from the returned iterator but will still be read and decompressed.
     * @param endTimeMillis The segment end time in milliseconds past the epoch. Samples <i>at or after</i> this time
     * will be omitted.
     * @param dataManager The data manager to use.
     * @param reverse If true, samples will be returned in reverse chronological order. Reversing may be done lazily via
     * caching and the iterator may have less-than-lowest latency when returning samples.
     * @param timeFilter The time filter to apply.
     * @param queryTracer The query tracer to use.
     * @return An iterator over the samples.
     * @throws IllegalArgumentException Thrown iff <code>bandPath</code>, <code>dataFile</code>,
     * or <code>dataManager</code> is null, or if either the start offset or end offset is negative,
     * or if the start offset is greater than the end offset, or if the start time is greater than the end time.
     */
    public static <N, B, V> ResourceIterator<Sample<N, B, V>> readSamples(BandPath<N, B> bandPath, long segmentId, File dataFile,
            long startOffset, long endOffset, int dataHandlerId, int compressionTypeId, long startTimeMillis,
            long endTimeMillis, DataManager<N, B, V, ?> dataManager, boolean recovered, boolean reverse, TimeFilter timeFilter,
            EpicQueryTracer queryTracer) {

        if (bandPath == null) {
            throw new IllegalArgumentException("bandPath is null");
        }
        if (dataFile == null) {
            throw new IllegalArgumentException("dataFile is null");
        }
        if (startOffset < 0) {
            throw new IllegalArgumentException("startOffset is negative: " + startOffset);
        }
        if (endOffset < 0) {
            throw new IllegalArgumentException("endOffset is negative: " + endOffset);
        }
        if (startOffset > endOffset) {
            throw new IllegalArgumentException(String.format("startOffset > endOffset: %s > %s", startOffset, endOffset));
        }
        if (startTimeMillis > endTimeMillis) {
            throw new IllegalArgumentException(String.format("startTimeMillis is greater than endTimeMillis: %s > %s",
                    startTimeMillis, endTimeMillis));
        }
        if (dataManager == null) {
            throw new IllegalArgumentException("dataManager is null");
        }
        // An unknown data handler id or compressor id skips the segment with an empty iterator
        // rather than failing the query.
        DataHandler<N, B, V, ?> dataHandler = dataManager.getDataHandler(dataHandlerId);
        if (dataHandler == null) {
            LOGGER.warn("skipping segment with unknown data handler id: " + dataHandlerId);
            return CollectionUtils.emptyResourceIterator();
        }
        Compressor compressor;
        try {
            compressor = Compressors.getCompressorForTypeId(compressionTypeId);
        } catch (Exception e) {
            LOGGER.warn("failed to decompress segment; unknown compressor: " + compressionTypeId, e);
            return CollectionUtils.emptyResourceIterator();
        }
        QueryFuserContext fuserContext = QueryFuserContext.getCurrentContextOrNull();
        // This is never negative given the offset checks above. It is the compressed byte count,
        // used both as the read limit and as the size estimate for threading.
        long length = (endOffset - startOffset);
        // Close is synchronous whenever a fuser context is present; the flag is passed to both
        // prefetch and decompression.
        boolean syncClose = fuserContext != null;
        FileTracer fileTracer = (queryTracer != null) ? queryTracer.getFileTracer() : null;
        // The stream chain is built only when the iterator is first used, not when this method
        // returns. The limit wraps the raw compressed bytes, so the buffering and prefetch layers
        // above it never read past endOffset. Tracing is the outermost layer, so the timing spans
        // the whole decompressed read until close.
        Supplier<InputStream> supplier = () -> {
            Closeable fileCloseable = null;
            try {
                // Stage 1: Open file and seek to start of band segment data.
                InputStream in;
                boolean buffered;
                boolean allowThreadingFileReads;
                boolean allowThreadingDecompression;
                if (fuserContext != null) {
                    // Read through the fuser context's file reader.
                    InputStream fileIn = fuserContext.getFileReader(fileTracer).read(dataFile, startOffset);
                    fileCloseable = fileIn;
                    in = fileIn;
                    // With buffered false, stage 3 adds a BufferedInputStream. The channel branch
                    // sets it true and gets no extra buffer.
                    buffered = false;
                    // No threaded file reads while fusing.
                    allowThreadingFileReads = false;
                    allowThreadingDecompression = true;
                } else {
                    SeekableByteChannel sbc = openSeekableByteChannel(dataFile, fileTracer);
                    fileCloseable = sbc;
                    // The channel is positioned before it is wrapped, so the stream starts at the
                    // first byte of the segment.
                    sbc.position(startOffset);
                    in = new SeekableByteChannelInputStream(sbc, true);
                    if (fileTracer != null) {
                        in = new FileTracerInputStream(in, fileTracer, dataFile);
                    }
                    buffered = true;
                    allowThreadingFileReads = true;
                    allowThreadingDecompression = true;
                }
                // Stage 2: Limit input to band segment data length.
                in = new LimitInputStream(in, length);
                // Stage 3: Buffer file input stream if using unbuffered I/O.
                if (!buffered) {
                    in = new BufferedInputStream(in);
                }
                // Stage 4: Prefetch the input on a separate thread where worthwhile.
                in = prefetch(in, length, allowThreadingFileReads, syncClose);
                // Stage 5: Decompress the data, on separate thread(s) where worthwhile.
                in = decompress(in, compressor, length, allowThreadingDecompression, syncClose);
                // Stage 6: Trace.
                in = traceReadSamples(in, length, queryTracer);
                return in;
            } catch (Exception e) {
                // The opened file or reader stream is closed before rethrowing. The lazy iterator
                // catches this, logs it and reports no samples.
                LOGGER.error("failed to read band segment data; ignoring", e);
                IoUtils.tryClose(fileCloseable);
                throw new RuntimeException("failed to read band segment data; ignoring", e);
            }
        };
        ResourceIterator<Sample<N, B, V>> samples = readSamples(supplier, bandPath, dataHandler.getValueSerializer(), startTimeMillis,
                endTimeMillis, timeFilter, recovered);
        // Suspension is applied before reversal, so the reversing wrapper sits outside the
        // suspended iterator.
        if (fuserContext != null) {
            // Suspend the iterator before its initial file read.
            samples = EpicCommonUtils.suspendInitially(samples, new QueryFuserIteratorSuspendedException(segmentId, startOffset));
        }
        if (reverse) {
            samples = EpicCommonUtils.reverseLazily(samples);
        }
        return samples;
    }

    private static SeekableByteChannel openSeekableByteChannel(File file, FileTracer fileTracer) throws IOException {
        // Timing is taken only when a tracer is present, and the open time is reported to it.
        long startNanos = (fileTracer != null) ? System.nanoTime() : 0L;
        SeekableByteChannel sbc = Files.newByteChannel(file.toPath(), StandardOpenOption.READ);
        if (fileTracer != null) {
            long elapsedNanos = System.nanoTime() - startNanos;
            fileTracer.fileOpen(file, elapsedNanos);
        }
        return sbc;
    }

    /**
     * Reports bytes and elapsed time exactly once: either on close, or from the cleanup task if
     * the stream is dropped unclosed. Timing starts when the stream chain is built, which is on
     * first iteration.
     */
    private static InputStream traceReadSamples(InputStream in, long lengthBytes, EpicQueryTracer queryTracer) {
        if (in == null) {
            throw new IllegalArgumentException("in is null");
        }
        if (queryTracer == null) {
            return in;
        }
        long startNanos = System.nanoTime();
        Runnable reportTrace = () -> {
            long elapsedNanos = System.nanoTime() - startNanos;
            queryTracer.bandSegmentLoaded(lengthBytes, elapsedNanos);
        };
        // Need to check if the stream has been closed preemptively; see below.
        AtomicBoolean closed = new AtomicBoolean();
        InputStream tracingInputStream = new FilterInputStream(in) {
            @Override
            public void close() throws IOException {
                try {
                    // Setting the close flag here stops the cleanup task from warning about an unclosed stream and
                    // reporting the trace a second time.
                    if (closed.compareAndSet(false, true)) {
                        reportTrace.run();
                    }
                } finally {
                    // super.close runs even if reporting throws, so the wrapped stream is still
                    // closed.
                    super.close();
                }
            }
        };
        // The cleanup task holds only reportTrace and the flag, not the stream, so it does not
        // keep the stream reachable.
        SharedCleaner.register(tracingInputStream, new WarningCleanupTask(reportTrace, closed,
                "closing unclosed input stream (for traceReadSamples)"));
        return tracingInputStream;
    }

    private static InputStream prefetch(InputStream in, long estimatedLength, boolean allowThreading, boolean syncClose) {
        if (in == null) {
            throw new IllegalArgumentException("in is null");
        }
        // Prefetching needs threading to be allowed and at least 32 KiB of estimated data.
        boolean enableThreading = allowThreading && estimatedLength >= 32 * 1024;
        if (enableThreading) {
            // The read size doubles from 4 KiB up to 32 KiB while eight reads still fit in the
            // estimate. For 100,000 bytes it goes 8,192 (32,768 ≤ 100,000), then 16,384 (65,536 ≤
            // 100,000), and stops there because 131,072 exceeds the estimate.
            int readSize = 4 * 1024;
            while ((readSize < 32 * 1024) && (readSize * 8 <= estimatedLength)) {
                readSize *= 2;
            }
            return new PrefetchInputStream(in, readSize, 32, syncClose);
        } else {
            return in;
        }
    }

    private static InputStream decompress(InputStream in, Compressor compressor, long estimatedLength, boolean allowThreading,
            boolean syncClose) throws IOException {
        if (in == null) {
            throw new IllegalArgumentException("in is null");
        }
        if (compressor == null) {
            throw new IllegalArgumentException("compressor is null");
        }
        long estimatedBlocks = 0;
        // estimatedBlocks is assigned only when threading is allowed, and it is read only inside
        // the threaded branch. Threading starts at two 16 KiB blocks, that is 32,768 bytes of
        // compressed input.
        boolean enableThreading = allowThreading && (estimatedBlocks = estimatedLength / 16384L) > 1;
        if (enableThreading) {
            // The batch size is a third of the blocks, clamped to 1..8. For 200,000 bytes, 12
            // blocks give 4. For 40,000 bytes, 2 blocks give 0, which is raised to 1. For 500,000
            // bytes, 30 blocks give 10, which is capped at 8.
            int batchSize = Math.max(1, Math.min(8, (int) (estimatedBlocks / 3)));
            return compressor.wrapInputStreamThreaded(in, batchSize, syncClose);
        } else {
            return compressor.wrapInputStream(in);
        }
    }

    /**
     * Lazily opens the input stream from the given supplier on first use and delegates to the iterator read from it.
     * If the stream cannot be opened, the iterator is empty.
     */
    private static <N, B, V> ResourceIterator<Sample<N, B, V>> readSamples(Supplier<InputStream> inputStreamSupplier,
            BandPath<N, B> bandPath, Serializer<V> valueSerializer, long startTimeMillis, long endTimeMillis, TimeFilter timeFilter,
            boolean recovered) {

        // Until the stream is opened, iterator is null. In that state, dispose and close
        // substitute an empty iterator, so the supplier is never called and no file is opened.
        // After a failed open, dispose leaves an empty iterator in place, so later hasNext calls
        // return false without retrying.
        return new ResourceIterator<Sample<N, B, V>>() {

            private ResourceIterator<Sample<N, B, V>> iterator;

            @Override
            public boolean hasNext() {
                if (iterator == null) {
                    try {
                        iterator = readSamples(inputStreamSupplier.get(), bandPath, valueSerializer, startTimeMillis,
                                endTimeMillis, timeFilter, recovered);
                    } catch (Exception e) {
                        LOGGER.error(String.format("failed to read samples (%s)", e.getMessage()));
                        dispose();
                        return false;
                    }
                }
                return iterator.hasNext();
            }

            @Override
            public Sample<N, B, V> next() {
                if (iterator == null) {
                    try {
                        iterator = readSamples(inputStreamSupplier.get(), bandPath, valueSerializer, startTimeMillis,
                                endTimeMillis, timeFilter, recovered);
                    } catch (Exception e) {
                        LOGGER.error(String.format("failed to read samples (%s)", e.getMessage()));
                        dispose();
                        // The failure surfaces as NoSuchElementException, as the Iterator contract
                        // expects; the cause is only logged.
                        throw new NoSuchElementException();
                    }
                }
                return iterator.next();
            }

            @Override
            public void dispose() {
                if (iterator == null) {
                    iterator = CollectionUtils.emptyResourceIterator();
                }
                iterator.dispose();
            }

            @Override
            public boolean isDisposed() {
                // This is false before first use, since nothing has been opened yet.
                return iterator != null && iterator.isDisposed();
            }

            @Override
            public void close() {
                if (iterator == null) {
                    iterator = CollectionUtils.emptyResourceIterator();
                }
                iterator.close();
            }
        };
    }

    /**
     * <p>Attempts to read the samples from the given input stream.</p>
     *
     * @param inputStream The input stream from which to read the data. It will be closed when the iterator is disposed.
     * @param bandPath The band path.
     * @param valueSerializer The serializer for the sample values.
     * @param startTimeMillis The segment start time in milliseconds past the epoch. Samples before this time will be
     * omitted from the returned iterator but will still be read and decompressed.
     * @param endTimeMillis The segment end time in milliseconds past the epoch. Samples <i>at or after</i> this time
     * will be omitted.
     * @param timeFilter The time filter.
     * @return An iterator over the samples.
     * @throws IllegalArgumentException Thrown iff <code>inputStream</code>, <code>bandPath</code>, or
     * <code>valueSerializer</code> is null, or if the start time is greater than the end time.
     */
    public static <N, B, V> ResourceIterator<Sample<N, B, V>> readSamples(InputStream inputStream, BandPath<N, B> bandPath,
            Serializer<V> valueSerializer, long startTimeMillis, long endTimeMillis, TimeFilter timeFilter, boolean recovered) {

        if (inputStream == null) {
            throw new IllegalArgumentException("inputStream is null");
        }
        if (bandPath == null) {
            throw new IllegalArgumentException("bandPath is null");
        }
        if (valueSerializer == null) {
            throw new IllegalArgumentException("valueSerializer is null");
        }
        if (startTimeMillis > endTimeMillis) {
            throw new IllegalArgumentException(String.format("startTimeMillis is greater than endTimeMillis: %s > %s",
                    startTimeMillis, endTimeMillis));
        }
        // Stream header layout: one options byte, an 8-byte segment start time, and a 4-byte fixed
        // value size.
        try {
            final DataInputStream in = new DataInputStream(inputStream);
            final BandSegmentDataOptions options = EpicStoreUtils.decodeBandSegmentDataOptions(in.readByte());
            final long segmentStartTime = in.readLong();
            final int fixedValueSize = in.readInt();
            if (fixedValueSize < 0) {
                throw new IOException("invalid sample value size: " + fixedValueSize);
            }
            final boolean compressSampleTimes = options.isCompressSampleTimes();
            final boolean compressSampleValueLengths = options.isCompressSampleValueLengths();
            return new AbstractResourceIterator<Sample<N, B, V>>(true) {

                // Sample times are stored as deltas, and sampleTime adds them up starting from the
                // segment start. For a start of 1000 and deltas 0, 5 and 10, the samples fall at
                // 1000, 1005 and 1015.
                private long sampleTime = segmentStartTime;

                private final ByteBuffer valueBuffer = new ArrayExpandableByteBuffer();

                @Override
                protected ImmutableSingleton<Sample<N, B, V>> fetchNext() {
                    try {
                        for ( ; ; ) {
                            // Read time.
                            long relativeTime;
                            try {
                                // An EOF while reading the time, including a truncated compressed
                                // time, is the normal end of the segment.
                                relativeTime = compressSampleTimes ? readUnsignedVlqLong(in) : in.readLong();
                            } catch (EOFException eofe) {
                                // Data end. Not really an error; just means the segment is not full.
                                return null;
                            }
                            sampleTime += relativeTime;
                            // Stopping at the first time at or past endTimeMillis assumes times
                            // never decrease within a segment, so the remaining samples are not
                            // read.
                            if (sampleTime >= endTimeMillis) {
                                // Past the requested end time.
                                return null;
                            }
                            // From this point, if an exception occurs, propagate it upwards and ignore the sample and remaining
                            // data.

                            // Read value.
                            int valueSize;
                            // A fixed size above zero applies to every sample. Zero means each
                            // sample carries its own size, read as a compressed or plain int
                            // depending on the options byte.
                            if (fixedValueSize > 0) {
                                valueSize = fixedValueSize;
                            } else {
                                // Read value dynamic size.
                                valueSize = compressSampleValueLengths ? readUnsignedVlqInt(in) : in.readInt();
                                if (valueSize < 0) {
                                    throw new IOException("invalid sample value size: " + valueSize);
                                }
                            }
                            // Samples before startTimeMillis still have their time and size
                            // decoded so the deltas keep adding up; only their value bytes are
                            // skipped. The time filter is asked about the one-millisecond interval
                            // [sampleTime, sampleTime + 1).
                            if (sampleTime >= startTimeMillis && (timeFilter == null || timeFilter.accept(sampleTime, sampleTime + 1))) {
                                // Read value data.
                                valueBuffer.clear();
                                // The same buffer is reused for every sample and cleared first.
                                // fromBytes sees only this sample's bytes, and they are
                                // overwritten on the next call.
                                valueBuffer.readFrom(0, in, valueSize);
                                // Only trap value handling errors here, skipping just this sample.
                                try {
                                    // The value bytes are already consumed, so a value that fails
                                    // to deserialize is skipped. The loop then continues with the
                                    // stream still aligned on the next sample.
                                    final V value = valueSerializer.fromBytes(valueBuffer);
                                    return new ImmutableSingleton<>(new Sample<>(bandPath, sampleTime, value));
                                } catch (Exception e) {
                                    LOGGER.error("error while reading sample value; skipping", e);
                                }
                            } else {
                                // Skip sample value data.
                                IoUtils.skipBytes(in, valueSize);
                            }
                        }
                    } catch (EOFException eofe) {
                        // Any other failure ends the iteration, keeping the samples already
                        // returned. A recovered segment may end mid-sample, so its EOF is not
                        // logged.
                        if (!recovered) {// EOFExceptions happen for recovered segments
                            LOGGER.warn("error while reading band segment data; skipping", eofe);
                        }
                        return null;
                    } catch (Exception e) {
                        LOGGER.warn("error while reading band segment data; skipping", e);
                        return null;
                    }
                }

                @Override
                public void dispose() {
                    try {
                        // Closing in also closes the stream it wraps.
                        IoUtils.tryClose(in);
                    } finally {
                        super.dispose();
                    }
                }
            };
        } catch (Exception e) {
            LOGGER.error("failed to read band segment data; ignoring", e);
            // No iterator has taken ownership of the stream at this point, so it is closed here.
            IoUtils.tryClose(inputStream);
            return CollectionUtils.emptyResourceIterator();
        }
    }

    /**
     * Reads an unsigned base-128 value, most significant 7-bit group first; a set high bit means
     * another byte follows. For example, bytes 0x81 0x00 give (1 << 7) | 0 = 128. At most five
     * bytes are read, and a value still continuing after that is rejected as too long. Bits
     * shifted past 32 are lost, so the result can come out negative, which the caller checks for.
     */
    private static int readUnsignedVlqInt(DataInputStream in) throws IOException {
        int value = 0;
        boolean hasNextByte = true;
        for (int index = 0; index < Integer.BYTES + 1 && hasNextByte; index++) {
            int dataByte = in.read();
            // End of stream is reported as EOFException even in the middle of a value. When a
            // sample time is being read, a truncated value is therefore treated like a clean end
            // of data.
            if (dataByte == -1) {
                throw new EOFException();
            }
            value <<= 7;
            value |= (dataByte & 0x7F);
            hasNextByte = (dataByte & 0x80) != 0;
        }
        if (hasNextByte) {
            throw new IOException("vlq too long");
        }
        return value;
    }

    /**
     * Same encoding as readUnsignedVlqInt, but up to ten bytes. For example, bytes 0x82 0x80 0x01
     * give (2 << 14) | (0 << 7) | 1 = 32769.
     */
    private static long readUnsignedVlqLong(DataInputStream in) throws IOException {
        long value = 0;
        boolean hasNextByte = true;
        for (int index = 0; index < Long.BYTES + 2 && hasNextByte; index++) {
            int dataByte = in.read();
            if (dataByte == -1) {
                throw new EOFException();
            }
            value <<= 7;
            value |= (dataByte & 0x7F);
            hasNextByte = (dataByte & 0x80) != 0;
        }
        if (hasNextByte) {
            throw new IOException("vlq too long");
        }
        return value;
    }

    /**
     * Cleanup action for a traced stream that became unreachable without being closed.
     */
    private static class WarningCleanupTask implements Runnable {

        private final Runnable cleanupTask;

        private final AtomicBoolean closed;

        private final String warningMessage;

        public WarningCleanupTask(Runnable cleanupTask, AtomicBoolean closed, String warningMessage) {
            ValidationUtils.checkNull(cleanupTask);
            ValidationUtils.checkNull(closed);
            ValidationUtils.checkNull(warningMessage);
            this.cleanupTask = cleanupTask;
            this.closed = closed;
            this.warningMessage = warningMessage;
        }

        @Override
        public void run() {
            // The shared flag means the warning and the report happen only if close was never
            // called, and at most once.
            if (closed.compareAndSet(false, true)) {
                LOGGER.warn(warningMessage);
                cleanupTask.run();
            }
        }

    }

}

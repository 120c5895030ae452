/*
 * Reads the store's index files and band segment data from disk. Index files are checked section
 * by section, each with its own checksum, and against the total length recorded in the header; the
 * raw sections then go to UnitIndexImpl, BandUnitIndexStruct or IndexFileList for interpretation.
 * Sample reading returns a lazy iterator. On first use, a supplier opens one byte range of a data
 * file and builds a stream over it that is limited, optionally buffered and prefetched,
 * decompressed and traced; the iterator then decodes delta-encoded sample times and values from
 * that stream. When a query fuser context is present, file reads come from that context and the
 * iterator starts suspended.
 */
package com.melritix.epic.impl.v4;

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

final class EpicStoreFileOps {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Holds only static methods; the private constructor prevents instances.
     */
    private EpicStoreFileOps() {
    }

    /**
     * Builds an IndexFileList from the headers of the given index files. Each file's id comes from
     * EpicStoreUtils.getIndexFileId and its segment and time range from readUnitIndexHeader. A
     * file that fails to parse or read is logged and left out, so the list can hold fewer entries
     * than indexFiles. An empty input gives an empty info list.
     */
    public static <N, B, V, M> IndexFileList<N, B, V, M> readIndexFileList(
            String instanceName,
            DataManager<N, B, V, M> dataManager,
            UnitIndexCache<N, B, M> unitIndexCache,
            File dbDir,
            List<File> indexFiles) {
        if (instanceName == null) {
            throw new IllegalArgumentException("instanceName is null");
        }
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

        final List<IndexFileList.IndexFileInfo> indexFileInfos = new ArrayList<>();

        for (File indexFile : indexFiles) {
            // FileNotFoundException and EOFException extend IOException, so they must be caught
            // before the IOException clause. InvalidDataException is caught on its own. Each case
            // only changes the log wording, and the loop moves on to the next file.
            try {
                int indexFileId = EpicStoreUtils.getIndexFileId(indexFile);

                UnitIndexHeader indexHeader = readUnitIndexHeader(dataManager, indexFile);
                long startSegmentId = indexHeader.getStartSegmentId();
                long endSegmentId = indexHeader.getEndSegmentId();
                long startTimeMillis = indexHeader.getStartTimeMillis();
                // The header's end time is lowered by one before it is stored, so a header end of
                // 2000 is recorded as 1999 in the info.
                long endTimeMillis = indexHeader.getEndTimeMillis() - 1;

                indexFileInfos.add(new IndexFileList.IndexFileInfo(indexFile, indexFileId, startSegmentId, endSegmentId, startTimeMillis, endTimeMillis));
            } catch (InvalidDataException ide) {
                LOGGER.warn(String.format("[%s] ignoring invalid index file: %s", instanceName, indexFile), ide);
            } catch (FileNotFoundException fnfe) {
                LOGGER.warn(String.format("[%s] ignoring missing index file: %s", instanceName, indexFile), fnfe);
            } catch (EOFException eofe) {
                LOGGER.warn(String.format("[%s] ignoring invalid index file: %s", instanceName, indexFile), eofe);
            } catch (IOException ioe) {
                LOGGER.warn(String.format("[%s] ignoring unreadable index file: %s", instanceName, indexFile), ioe);
            }
        }

        return IndexFileList.createIndexFileList(instanceName, dbDir, dataManager, unitIndexCache, indexFileInfos);
    }

    /**
     * Reads a whole unit index file in five sections. Each section has its own checksum, restarted
     * with startChecksum and checked with verifyChecksum before the next section begins. The
     * sections are a 60-byte header, then four tables, each preceded by a 4-byte entry count. Any
     * checksum or length mismatch throws InvalidDataException; the raw sections are then passed
     * unchanged to UnitIndexImpl.interpret.
     */
    public static <N, B, M> UnitIndexImpl<N, B, M> readUnitIndex(
            String instanceName,
            File indexFile,
            DataManager<N, B, ?, M> dataManager,
            DirectoryMap<N, B> directoryMap,
            BandUnitIndexCache<N, B, M> bandUnitIndexCache)
            throws IOException, InvalidDataException {
        if (instanceName == null) {
            throw new IllegalArgumentException("instanceName is null");
        }
        if (indexFile == null) {
            throw new IllegalArgumentException("indexFile is null");
        }
        if (dataManager == null) {
            throw new IllegalArgumentException("dataManager is null");
        }
        if (directoryMap == null) {
            throw new IllegalArgumentException("directoryMap is null");
        }
        if (bandUnitIndexCache == null) {
            throw new IllegalArgumentException("bandUnitIndexCache is null");
        }

        final int fileId = EpicStoreUtils.getIndexFileId(indexFile);

        final FileReader.Builder inBuilder = new FileReader.Builder(indexFile)
                .setChecksumFactory(EpicStoreUtils.getChecksumFactory());

        try (FileReader in = inBuilder.build()) {
            // The checksum starts right before the header and covers exactly the 60 bytes read
            // next.
            in.startChecksum();
            ByteBuffer headerData = ByteBufferUtils.toImmutableByteBuffer((DataInput) in, 60);

            if (!in.verifyChecksum()) {
                throw new InvalidDataException("invalid index file header checksum");
            }

            UnitIndexHeader header = UnitIndexHeader.interpret(dataManager, headerData);

            // The header records the full file length. Comparing it with the on-disk length
            // rejects a truncated or extended file before any table is read.
            long actualLength = indexFile.length();
            if (header.getUnitIndexLength() != actualLength) {
                throw new InvalidDataException(String.format("unexpected index file length: %,d != %,d",
                        header.getUnitIndexLength(),
                        actualLength));
            }

            in.startChecksum();
            // The count is read after startChecksum, so the same checksum covers both the count
            // and its table. Each node dir entry is 8 bytes wide, so a count of 5 reads 40 bytes.
            int nodeDirEntryCount = in.readInt();
            ByteBuffer nodeDirTable = ByteBufferUtils.toImmutableByteBuffer((DataInput) in, 8 * nodeDirEntryCount);

            if (!in.verifyChecksum()) {
                throw new InvalidDataException("invalid node dir table checksum");
            }

            in.startChecksum();
            int bandDirEntryCount = in.readInt();
            ByteBuffer bandDirTable = ByteBufferUtils.toImmutableByteBuffer((DataInput) in, 8 * bandDirEntryCount);

            if (!in.verifyChecksum()) {
                throw new InvalidDataException("invalid band dir table checksum");
            }

            in.startChecksum();
            int nodeCount = in.readInt();
            // Node entries are 20 bytes wide, so a count of 3 reads 60 bytes.
            ByteBuffer nodeTable = ByteBufferUtils.toImmutableByteBuffer((DataInput) in, 20 * nodeCount);

            if (!in.verifyChecksum()) {
                throw new InvalidDataException("invalid node table checksum");
            }

            in.startChecksum();
            int bandCount = in.readInt();
            // Band entries are 28 bytes wide, so a count of 2 reads 56 bytes.
            ByteBuffer bandTable = ByteBufferUtils.toImmutableByteBuffer((DataInput) in, 28 * bandCount);

            if (!in.verifyChecksum()) {
                throw new InvalidDataException("invalid band table checksum");
            }

            return UnitIndexImpl.interpret(
                    instanceName,
                    fileId,
                    indexFile,
                    directoryMap,
                    bandUnitIndexCache,
                    header,
                    nodeDirTable,
                    bandDirTable,
                    nodeTable,
                    bandTable);
        }
    }

    /**
     * Reads and checks only the 60-byte header and the recorded file length, without reading the
     * tables; readIndexFileList uses this to learn each file's ranges. A checksum or length
     * mismatch throws InvalidDataException, and I/O errors propagate to the caller.
     */
    public static UnitIndexHeader readUnitIndexHeader(DataManager<?, ?, ?, ?> dataManager, File indexFile)
            throws IOException, InvalidDataException {
        if (dataManager == null) {
            throw new IllegalArgumentException("dataManager is null");
        }
        if (indexFile == null) {
            throw new IllegalArgumentException("indexFile is null");
        }

        final FileReader.Builder inBuilder = new FileReader.Builder(indexFile)
                .setChecksumFactory(EpicStoreUtils.getChecksumFactory());

        try (FileReader in = inBuilder.build()) {
            in.startChecksum();

            ByteBuffer indexFileHeader = ByteBufferUtils.toImmutableByteBuffer((DataInput) in, 60);

            if (!in.verifyChecksum()) {
                throw new InvalidDataException("invalid index file header checksum");
            }

            UnitIndexHeader header = UnitIndexHeader.interpret(dataManager, indexFileHeader);

            long actualLength = indexFile.length();

            if (header.getUnitIndexLength() != actualLength) {
                throw new InvalidDataException(String.format("unexpected index file length: %,d != %,d",
                        header.getUnitIndexLength(),
                        actualLength));
            }

            return header;
        }
    }

    /**
     * Reads one band's slice of an index file at startOffset for length bytes.
     * EpicCommonUtils.readCheckedFileSegment reads the slice and verifies its checksum. The
     * slice's first int must equal the band id of bandIdentity. The remaining bytes, viewed from
     * offset 4, are interpreted by BandUnitIndexStruct.
     */
    public static <N, B, M> BandUnitIndex<N, B, M> readBandUnitIndex(
            String instanceName,
            File indexFile,
            BandIdentity<N, B> bandIdentity,
            DataHandler<N, B, ?, M> dataHandler,
            int startOffset,
            int length)
            throws IOException, InvalidDataException {
        if (instanceName == null) {
            throw new IllegalArgumentException("instanceName is null");
        }
        if (indexFile == null) {
            throw new IllegalArgumentException("indexFile is null");
        }
        if (bandIdentity == null) {
            throw new IllegalArgumentException("bandIdentity is null");
        }
        if (dataHandler == null) {
            throw new IllegalArgumentException("dataHandler is null");
        }

        final ByteBuffer bandUnitIndexData = EpicCommonUtils.readCheckedFileSegment(indexFile, startOffset, length, EpicStoreUtils.getChecksumFactory());

        // Rejects a slice that belongs to another band: a stored id of 7 read for a bandIdentity
        // with id 9 throws instead of returning the wrong band's data.
        if (bandIdentity.getBandId() != bandUnitIndexData.getInt(0)) {
            throw new InvalidDataException("mismatched band id");
        }

        final ByteBuffer buffer = bandUnitIndexData.view(Integer.BYTES);

        return BandUnitIndexStruct.interpret(instanceName, bandIdentity, dataHandler, buffer);
    }

    /**
     * Returns a lazy iterator over the samples of one band segment stored in dataFile between
     * startOffset and endOffset. An unknown data handler or compressor id is logged and yields an
     * empty iterator. Otherwise the file is opened only when the iterator is first asked for an
     * element. Samples before startTimeMillis are skipped, and the first sample at or after
     * endTimeMillis ends iteration. With reverse set, the samples come out in reverse order via
     * reverseLazily.
     */
    public static <N, B, V> ResourceIterator<Sample<N, B, V>> readSamples(
            String instanceName,
            BandPath<N, B> bandPath,
            long segmentId,
            File dataFile,
            long startOffset,
            long endOffset,
            int dataHandlerId,
            int compressionTypeId,
            long startTimeMillis,
            long endTimeMillis,
            DataManager<?, B, V, ?> dataManager,
            boolean recovered,
            boolean reverse,
            TimeFilter timeFilter,
            EpicQueryTracer queryTracer) {
        if (instanceName == null) {
            throw new IllegalArgumentException("instanceName is null");
        }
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
        // Equal start and end times pass this check but yield no samples. With both at 1000, a
        // sample at 1000 is already at the end bound and stops decoding.
        if (startTimeMillis > endTimeMillis) {
            throw new IllegalArgumentException(String.format("startTimeMillis is greater than endTimeMillis: %s > %s", startTimeMillis, endTimeMillis));
        }
        if (dataManager == null) {
            throw new IllegalArgumentException("dataManager is null");
        }

        final DataHandler<?, B, V, ?> dataHandler = dataManager.getDataHandler(dataHandlerId);
        if (dataHandler == null) {
            LOGGER.warn(String.format("[%s] skipping segment with unknown data handler id: %s", instanceName, dataHandlerId));
            return CollectionUtils.emptyResourceIterator();
        }

        final Compressor compressor;
        try {
            compressor = Compressors.getCompressorForTypeId(compressionTypeId);
        } catch (Exception e) {
            LOGGER.warn(String.format("[%s] failed to decompress segment; unknown compressor: %s", instanceName, compressionTypeId), e);
            return CollectionUtils.emptyResourceIterator();
        }

        // Captured once, here. Both the supplier and the suspension below use this value, not
        // whatever context is current when the iterator is first used.
        final QueryFuserContext fuserContext = QueryFuserContext.getCurrentContextOrNull();

        final long length = endOffset - startOffset;

        // With a fuser context, the prefetch and threaded decompression streams are created with
        // syncClose set.
        final boolean syncClose = fuserContext != null;
        final FileTracer fileTracer = queryTracer != null ? queryTracer.getFileTracer() : null;

        // Opens the byte range and builds the stream chain. The lazy iterator calls this at most
        // once, on the first hasNext or next.
        final Supplier<InputStream> supplier = () -> {
            // Holds whatever was opened, so it can be closed if a later step in this lambda fails.
            Closeable fileCloseable = null;
            try {
                InputStream source;
                boolean buffered;
                boolean allowThreadingFileReads;
                boolean allowThreadingDecompression;
                if (fuserContext != null) {
                    // The fuser context's reader returns a stream already positioned at
                    // startOffset, so this path opens no channel and does no seek.
                    final InputStream fileIn = fuserContext.getFileReader(fileTracer).read(dataFile, startOffset);
                    source = fileIn;
                    fileCloseable = fileIn;
                    buffered = false;
                    allowThreadingFileReads = false;
                    allowThreadingDecompression = true;
                } else {
                    final SeekableByteChannel sbc = openSeekableByteChannel(dataFile, fileTracer);
                    fileCloseable = sbc;

                    // With a tracer, the seek is timed and reported through fileSeek; otherwise
                    // the channel is positioned directly.
                    if (fileTracer != null) {
                        final long startNanos = System.nanoTime();
                        sbc.position(startOffset);
                        final long elapsedNanos = System.nanoTime() - startNanos;
                        fileTracer.fileSeek(dataFile, startNanos, elapsedNanos);
                    } else {
                        sbc.position(startOffset);
                    }

                    source = new SeekableByteChannelInputStream(sbc, true);
                    // The tracing stream wraps the channel stream beneath the limit, so it sees
                    // the compressed bytes as they are read from the file.
                    if (fileTracer != null) {
                        source = new FileTracerInputStream(source, fileTracer, dataFile);
                    }

                    buffered = true;
                    allowThreadingFileReads = true;
                    allowThreadingDecompression = true;
                }

                // Caps the bytes read at endOffset - startOffset, so neither prefetching nor the
                // decompressor reads past the segment. Offsets 4096 to 12288 allow 8192 bytes.
                InputStream in = new LimitInputStream(source, length);

                // Only the fuser path, which sets buffered to false, gets a BufferedInputStream
                // here; the channel path gets none at this layer.
                if (!buffered) {
                    in = new BufferedInputStream(in);
                }

                in = prefetch(in, length, allowThreadingFileReads, syncClose);
                in = decompress(in, compressor, length, allowThreadingDecompression, syncClose);
                in = traceReadSamples(instanceName, in, length, queryTracer);

                // From the outside in, the chain is trace, decompress, prefetch, optional buffer,
                // limit, then the source. The compressed length is the size estimate given to
                // prefetch and decompress.
                return in;
            } catch (Exception e) {
                LOGGER.error(String.format("[%s] failed to read band segment data; ignoring", instanceName), e);
                // No stream owns the opened file or channel yet, so it is closed here. The rethrow
                // lets the lazy iterator log the failure and report no samples.
                IoUtils.tryClose(fileCloseable);
                throw new RuntimeException("failed to read band segment data; ignoring", e);
            }
        };

        // Calls the private supplier-based overload, which defers supplier.get until the first
        // element is requested.
        ResourceIterator<Sample<N, B, V>> samples = readSamples(
                instanceName,
                supplier,
                bandPath,
                dataHandler.getValueSerializer(),
                startTimeMillis,
                endTimeMillis,
                timeFilter,
                recovered);

        // On the fuser path, the iterator is wrapped to start suspended, with the segment id and
        // start offset carried in the exception. Reversal, when requested, is applied on top of
        // that wrapper.
        if (fuserContext != null) {
            samples = EpicCommonUtils.suspendInitially(samples, new QueryFuserIteratorSuspendedException(segmentId, startOffset));
        }
        if (reverse) {
            samples = EpicCommonUtils.reverseLazily(samples);
        }
        return samples;
    }

    /**
     * Opens the file read-only as a channel. With a tracer, the time taken to open it is reported
     * through fileOpen; without one, startNanos stays 0 and is not used.
     */
    private static SeekableByteChannel openSeekableByteChannel(File file, FileTracer fileTracer) throws IOException {
        final long startNanos = fileTracer != null ? System.nanoTime() : 0;
        final SeekableByteChannel sbc = Files.newByteChannel(file.toPath(), StandardOpenOption.READ);
        if (fileTracer != null) {
            final long elapsedNanos = System.nanoTime() - startNanos;
            fileTracer.fileOpen(file, elapsedNanos);
        }
        return sbc;
    }

    /**
     * Wraps the stream so the elapsed time and the segment's compressed length are reported once
     * through queryTracer.bandSegmentLoaded. With no tracer, the stream is returned unwrapped.
     */
    private static InputStream traceReadSamples(final String instanceName, InputStream in, long lengthBytes, EpicQueryTracer queryTracer) {
        if (instanceName == null) {
            throw new IllegalArgumentException("instanceName is null");
        }
        if (in == null) {
            throw new IllegalArgumentException("in is null");
        }

        if (queryTracer == null) {
            return in;
        }

        // Timing starts when the chain is built, after the file is open. The report therefore
        // spans reading and decoding until the stream is closed or collected.
        final long startNanos = System.nanoTime();

        // Also run by the cleaner if the stream is garbage collected without being closed.
        final Runnable reportTrace = () -> {
            final long elapsedNanos = System.nanoTime() - startNanos;
            queryTracer.bandSegmentLoaded(lengthBytes, elapsedNanos);
        };

        // Shared by close and the cleanup task; whichever sets it first does the reporting. A
        // stream closed twice, or closed and later collected, therefore reports exactly once.
        final AtomicBoolean closed = new AtomicBoolean();

        final InputStream tracingInputStream = new FilterInputStream(in) {
            @Override
            public void close() throws IOException {
                // super.close runs in finally, so the inner chain is closed even if reporting
                // throws.
                try {
                    if (closed.compareAndSet(false, true)) {
                        reportTrace.run();
                    }
                } finally {
                    super.close();
                }
            }
        };

        // The cleanup task holds reportTrace and the flag but not tracingInputStream. When it
        // finds the flag still clear, it logs a warning and then reports.
        SharedCleaner.register(tracingInputStream, new WarningCleanupTask(reportTrace, closed, "closing unclosed input stream (for traceReadSamples)"));

        return tracingInputStream;
    }

    /**
     * Adds a PrefetchInputStream only when threading is allowed and the segment is at least 32768
     * bytes. The read size starts at 4096 and doubles while eight reads fit in the estimate,
     * capped at 32768. For 100000 bytes it goes from 4096 to 8192 (32768 fits), then to 16384
     * (65536 fits), and stops because 131072 does not fit.
     */
    private static InputStream prefetch(InputStream in, long estimatedLength, boolean allowThreading, boolean syncClose) {
        if (in == null) {
            throw new IllegalArgumentException("in is null");
        }

        final boolean enableThreading = allowThreading && estimatedLength >= 32768L;

        if (enableThreading) {
            int readSize = 4096;

            // With the 32768 threshold, the loop always doubles at least once, since 4096 * 8
            // equals 32768.
            while ((readSize < 32768) && ((readSize * 8) <= estimatedLength)) {
                readSize <<= 1;
            }

            return new PrefetchInputStream(in, readSize, 32, syncClose);
        } else {
            return in;
        }
    }

    /**
     * Uses threaded decompression when it is allowed and the compressed length spans more than one
     * 16384-byte block. The batch size is a third of the block count, clamped to 1 through 8. For
     * 100000 bytes that is 6 blocks and a batch of 2; for 40000 bytes, 2 blocks and max(1, 0) = 1;
     * for 500000 bytes, 30 blocks and a batch of 8. Otherwise the compressor's plain wrapper is
     * used.
     */
    private static InputStream decompress(InputStream in, Compressor compressor, long estimatedLength, boolean allowThreading, boolean syncClose) throws IOException {
        if (in == null) {
            throw new IllegalArgumentException("in is null");
        }
        if (compressor == null) {
            throw new IllegalArgumentException("compressor is null");
        }

        long estimatedBlocks = 0L;
        // estimatedBlocks is assigned inside the condition. Because of short-circuiting it stays 0
        // when threading is not allowed, and it is only read on the threaded branch.
        final boolean enableThreading = allowThreading && (estimatedBlocks = (estimatedLength / 16384L)) > 1;

        if (enableThreading) {
            final int batchSize = Math.max(1, Math.min(8, (int) (estimatedBlocks / 3L)));
            return compressor.wrapInputStreamThreaded(in, batchSize, syncClose);
        } else {
            return compressor.wrapInputStream(in);
        }
    }

    /**
     * Defers opening the stream until the first hasNext or next. If the supplier throws, the
     * failure is logged and the wrapper disposes itself; hasNext then returns false and next
     * throws NoSuchElementException. Calling dispose or close before first use puts an empty
     * iterator in place, so the file is never opened and later calls go to that empty iterator.
     */
    private static <N, B, V> ResourceIterator<Sample<N, B, V>> readSamples(
            final String instanceName,
            final Supplier<InputStream> inputStreamSupplier,
            final BandPath<N, B> bandPath,
            final Serializer<V> valueSerializer,
            final long startTimeMillis,
            final long endTimeMillis,
            final TimeFilter timeFilter,
            final boolean recovered) {
        if (instanceName == null) {
            throw new IllegalArgumentException("instanceName is null");
        }

        return new ResourceIterator<Sample<N, B, V>>() {
            // Null until the first element is requested or the wrapper is disposed or closed; once
            // set, it is never replaced.
            private ResourceIterator<Sample<N, B, V>> iterator;

            @Override
            public boolean hasNext() {
                if (iterator == null) {
                    try {
                        iterator = readSamples(instanceName, inputStreamSupplier.get(), bandPath, valueSerializer, startTimeMillis, endTimeMillis, timeFilter, recovered);
                    } catch (Exception e) {
                        // Only the message is logged here; when the supplier's own steps fail, it
                        // has already logged the full exception.
                        LOGGER.error(String.format("[%s] failed to read samples (%s)", instanceName, e.getMessage()));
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
                        iterator = readSamples(instanceName, inputStreamSupplier.get(), bandPath, valueSerializer, startTimeMillis, endTimeMillis, timeFilter, recovered);
                    } catch (Exception e) {
                        LOGGER.error(String.format("[%s] failed to read samples (%s)", instanceName, e.getMessage()));
                        dispose();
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
                // Returns false before first use, because no iterator exists yet, even though
                // nothing is open.
                return (iterator != null) && iterator.isDisposed();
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
     * Decodes a band segment's uncompressed sample stream. The header is one options byte, an
     * 8-byte segment start time and a 4-byte fixed value size. Records follow, each holding a time
     * delta, a value length when the fixed size is 0, and the value bytes. The options decide
     * whether deltas and lengths are unsigned VLQs or plain 8-byte longs and 4-byte ints. A header
     * failure is logged, closes inputStream and returns an empty iterator; the returned iterator
     * closes the stream on dispose.
     */
    public static <N, B, V> ResourceIterator<Sample<N, B, V>> readSamples(
            String instanceName,
            InputStream inputStream,
            BandPath<N, B> bandPath,
            Serializer<V> valueSerializer,
            long startTimeMillis,
            long endTimeMillis,
            TimeFilter timeFilter,
            boolean recovered) {
        if (instanceName == null) {
            throw new IllegalArgumentException("instanceName is null");
        }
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
            throw new IllegalArgumentException(String.format("startTimeMillis is greater than endTimeMillis: %s > %s", startTimeMillis, endTimeMillis));
        }

        try {
            final DataInputStream in = new DataInputStream(inputStream);

            BandSegmentDataOptions options = EpicStoreUtils.decodeBandSegmentDataOptions(in.readByte());
            final long segmentStartTime = in.readLong();
            final int fixedValueSize = in.readInt();

            // Zero means each record carries its own length. A positive value is used for every
            // sample, and no per-record length is read.
            if (fixedValueSize < 0) {
                throw new IOException("invalid sample value size: " + fixedValueSize);
            }

            final boolean compressSampleTimes = options.isCompressSampleTimes();
            final boolean compressSampleValueLengths = options.isCompressSampleValueLengths();

            return new AbstractResourceIterator<Sample<N, B, V>>(true) {
                // Running absolute time, to which each record's delta is added. A start of 1000
                // with deltas 0, 5 and 10 gives 1000, 1005 and 1015.
                private long sampleTime = segmentStartTime;
                // Reused for every value: it is cleared and refilled for each sample, so a
                // serializer that kept a reference to it would see later values' bytes.
                private final ByteBuffer valueBuffer = new ArrayExpandableByteBuffer();

                @Override
                protected ImmutableSingleton<Sample<N, B, V>> fetchNext() {
                    try {
                        for (;;) {
                            final long relativeTime;
                            try {
                                // An EOF while reading the next delta is the normal end of the
                                // segment and ends iteration quietly. An EOF later in a record
                                // goes to the outer handler instead.
                                relativeTime = compressSampleTimes ? readUnsignedVlqLong(in) : in.readLong();
                            } catch (EOFException eofe) {
                                // EOF.
                                return null;
                            }

                            sampleTime += relativeTime;

                            // The end bound is exclusive and stops decoding outright rather than
                            // skipping. With endTimeMillis 1010 and times 1000, 1005 and 1015, the
                            // third time ends iteration and nothing after it is read.
                            if (sampleTime >= endTimeMillis) {
                                return null;
                            }

                            final int valueSize;
                            if (fixedValueSize > 0) {
                                valueSize = fixedValueSize;
                            } else {
                                valueSize = compressSampleValueLengths ? readUnsignedVlqInt(in) : in.readInt();
                                if (valueSize < 0) {
                                    throw new IOException("invalid sample value size: " + valueSize);
                                }
                            }

                            // The filter is asked about the one-millisecond interval from
                            // sampleTime to sampleTime + 1. Samples before startTimeMillis or
                            // rejected by the filter have their value bytes skipped without
                            // deserializing, which keeps the stream aligned on the next record.
                            if ((sampleTime >= startTimeMillis) && ((timeFilter == null) || timeFilter.accept(sampleTime, sampleTime + 1))) {
                                valueBuffer.clear();
                                valueBuffer.readFrom(0, in, valueSize);

                                try {
                                    final V value = valueSerializer.fromBytes(valueBuffer);
                                    return new ImmutableSingleton<>(new Sample<>(bandPath, sampleTime, value));
                                } catch (Exception e) {
                                    // A value that fails to deserialize is logged and skipped. Its
                                    // bytes were already consumed, so the loop goes on with the
                                    // next record.
                                    LOGGER.error(String.format("[%s] error while reading sample value at time %tc; skipping", instanceName, sampleTime), e);
                                }
                            } else {
                                IoUtils.skipBytes(in, valueSize);
                            }
                        }
                    } catch (EOFException eofe) {
                        // When recovered is true, a truncated record ends iteration without a
                        // warning; otherwise it is logged. Samples already returned are
                        // unaffected.
                        if (!recovered) {
                            LOGGER.warn(String.format("[%s] error while reading band segment data at time %tc; skipping", instanceName, sampleTime), eofe);
                        }
                        // EOF.
                        return null;
                    } catch (Exception e) {
                        // Any other failure, such as a negative value length or an over-long VLQ,
                        // is logged and ends iteration at that point.
                        LOGGER.warn(String.format("[%s] error while reading band segment data at time %tc; skipping", instanceName, sampleTime), e);
                        return null;
                    }
                }

                @Override
                public void dispose() {
                    try {
                        // Closes the DataInputStream, and with it inputStream, before the base
                        // class disposal. super.dispose runs even if closing fails.
                        IoUtils.tryClose(in);
                    } finally {
                        super.dispose();
                    }
                }
            };
        } catch (Exception e) {
            LOGGER.error(String.format("[%s] failed to read band segment data; ignoring", instanceName), e);
            // The stream was handed to this method, so it is closed here when the header cannot be
            // read.
            IoUtils.tryClose(inputStream);
            return CollectionUtils.emptyResourceIterator();
        }
    }

    /**
     * Reads a big-endian base-128 number. For each byte, the total is shifted left by 7 and the
     * byte's low 7 bits are added; a set high bit means another byte follows. Bytes 0x81 0x00 give
     * (1 << 7) | 0 = 128, and a single 0x05 gives 5. At most 5 bytes are read, and if the fifth
     * still has its high bit set the value is rejected as too long. A stream that ends mid-number
     * throws EOFException.
     */
    private static int readUnsignedVlqInt(DataInputStream in) throws IOException {
        int value = 0;
        boolean hasNextByte = true;
        for (int i = 0; (i < 5) && hasNextByte; ++i) {
            final int dataByte = in.read();
            if (dataByte == -1) {
                throw new EOFException();
            }
            value = (value << 7) | (dataByte & 0x7f);
            hasNextByte = (dataByte & 0x80) != 0;
        }
        if (hasNextByte) {
            throw new IOException("vlq too long");
        }
        return value;
    }

    /**
     * Uses the same encoding as readUnsignedVlqInt but reads up to 10 bytes into a long. Bytes
     * 0x82 0x01 give (2 << 7) | 1 = 257.
     */
    private static long readUnsignedVlqLong(DataInputStream in) throws IOException {
        long value = 0;
        boolean hasNextByte = true;
        for (int i = 0; (i < 10) && hasNextByte; ++i) {
            final int dataByte = in.read();
            if (dataByte == -1) {
                throw new EOFException();
            }
            value = (value << 7) | (dataByte & 0x7f);
            hasNextByte = (dataByte & 0x80) != 0;
        }
        if (hasNextByte) {
            throw new IOException("vlq too long");
        }
        return value;
    }

    /**
     * Cleanup action for streams that are never closed. It claims the shared closed flag and, only
     * if the flag was still clear, logs the warning and runs the cleanup task. Because it shares
     * the flag with close, the two paths run the cleanup at most once between them.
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
            if (closed.compareAndSet(false, true)) {
                LOGGER.warn(warningMessage);
                cleanupTask.run();
            }
        }
    }
}

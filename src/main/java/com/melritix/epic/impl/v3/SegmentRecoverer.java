/*
 * Rebuilds one segment from a segment recovery log, hands it to the version writer, and then
 * deletes the log. recoverSegment reads a checksummed header and drops the log if the header does
 * not match the data manager, the writer's state or a known compressor. It then reads checksummed
 * segment dumps until end of file or the first bad record. Each band's records are gathered in a
 * BandSegmentInfo keyed by band identity, which keeps the latest count, times and metadata and
 * appends the compressed bytes in order. Once reading ends, every BandSegmentInfo is recompressed
 * and added to a RecoveredSegmentWriter, the writer inserts it, and only then are new band
 * identities added to the band map.
 */
package com.melritix.epic.impl.v3;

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
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class which recovers a segment from a segment recovery log file.
 */
final class SegmentRecoverer {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Recovers the given segment recovery log file.
     * <p>
     * After a call to this method completes, the specified segment recovery log file will be deleted.
     *
     * @param writer the writer
     * @param dataManager the data manager
     * @param segmentRecoveryLogFile the segment recovery log file to recover
     * @param bandMap a map from band ids to their corresponding band identities, which will be updated to reflect any
     *                changes that occur as a result of a successful recovery
     * @param compressor segment compressor
     * @param <N> the type of store metadata
     * @param <B> the type of band symbols
     * @param <V> the type of an individual sample value
     * @param <M> the type of band metadata stored for each band segment
     * @throws EpicStoreException if segment recovery fails
     */
    public static <N, B, V, M> void recoverSegment(
            EpicVersionWriterImpl<N, B, V, M> writer,
            DataManager<N, B, V, M> dataManager,
            File segmentRecoveryLogFile,
            BandMap<B> bandMap,
            Compressor compressor
    ) throws EpicStoreException {
        // These argument checks run before the try blocks, so a null argument surfaces as an
        // unwrapped IllegalArgumentException and leaves the log file in place; compressor is not
        // checked here, but a null one makes the BandSegmentInfo constructor throw once the first
        // band record is read.
        if (writer == null) {
            throw new IllegalArgumentException("writer is null");
        }
        if (dataManager == null) {
            throw new IllegalArgumentException("dataManager is null");
        }
        if (segmentRecoveryLogFile == null) {
            throw new IllegalArgumentException("segmentRecoveryLogFile is null");
        }
        if (bandMap == null) {
            throw new IllegalArgumentException("bandMap is null");
        }

        // The start time feeds the duration logged by the outer finally, which runs on every exit,
        // thrown exceptions included.
        long startMillis = System.currentTimeMillis();
        try {
            // Read counting and a checksum factory are enabled because the header and each segment
            // dump are framed by startChecksum and verifyChecksum calls on this reader.
            FileReader in = new FileReader.Builder(segmentRecoveryLogFile)
                    .setChecksumFactory(EpicStoreUtils.getChecksumFactory())
                    .setEnableReadCount(true)
                    .build();
            // Everything from here on sits inside a finally that closes the reader and deletes the
            // log, so each early return below both rejects and removes the file.
            try {
                //
                // Read and check header information
                //

                in.startChecksum();

                // The header is six ints and two longs, 40 bytes in all, under one checksum; every
                // field is read before any is checked so the checksum spans the whole header.
                int fileMagicNumber = in.readInt();
                int versionNumber = in.readInt();
                int dataMagicNumber = in.readInt();
                int dataHandlerId = in.readInt();
                int compressionTypeId = in.readInt();
                UnitOptions unitOptions = EpicStoreUtils.decodeUnitOptions(in.readInt());
                long segmentId = in.readLong();
                long segmentStartTimeMillis = in.readLong();

                // The checksum is verified first, so a corrupted header is discarded without
                // trusting any of its field values.
                if (!in.verifyChecksum()) {
                    LOGGER.warn("deleting corrupted segment recovery log file (invalid file header checksum)");
                    return;
                }

                // The file magic and the version must match this reader's format exactly; any
                // other value discards the log.
                if (fileMagicNumber != 2062043649) {
                    LOGGER.warn("deleting segment recovery log file with invalid file magic number: " + fileMagicNumber);
                    return;
                }

                if (versionNumber != 3) {
                    LOGGER.warn("deleting segment recovery log file with unhandled version: " + versionNumber);
                    return;
                }

                // The log is only usable when written under the data manager's magic number and
                // its current data handler; a log from another handler is dropped even if that
                // handler is still registered.
                if (dataMagicNumber != dataManager.getDataMagicNumber()) {
                    LOGGER.warn("deleting segment recovery log file with invalid data magic number: " + dataMagicNumber);
                    return;
                }

                if (dataHandlerId != dataManager.getCurrentDataHandler().getDataHandlerId()) {
                    LOGGER.warn("deleting segment recovery log file for non-current data handler id: " + dataHandlerId);
                    return;
                }

                // The handler is still checked for null after the id comparison, and it supplies
                // the band and metadata serializers used below.
                DataHandler<N, B, V, M> dataHandler = dataManager.getDataHandler(dataHandlerId);
                if (dataHandler == null) {
                    LOGGER.warn("deleting segment recovery log file with unsupported data handler id: " + dataHandlerId);
                    return;
                }

                // The header's compression type says how the dumped band data was compressed; it
                // becomes each band's old compressor, while the compressor argument becomes the
                // new one for the rebuilt segment.
                Compressor originalCompressor;
                try {
                    originalCompressor = Compressors.getCompressorForTypeId(compressionTypeId);
                } catch (NoSuchElementException nsee) {
                    // Unknown compression type
                    LOGGER.warn("deleting segment recovery log file with unknown compression type: " + compressionTypeId);
                    return;
                }

                // The segment may start at most one millisecond before the writer's current band
                // time range end: with an end of 1000, a start of 999 passes (1000 < 1000 is
                // false) but 998 is rejected (999 < 1000). A null end sets no bound.
                Long timeRangeEnd = writer.queryBandTimeRangeEnd();
                if (timeRangeEnd != null && segmentStartTimeMillis + 1 < timeRangeEnd) {
                    LOGGER.warn("deleting segment recovery log file with out-of-order samples");
                    return;
                }

                // Segment ids equal to or above the writer's next id are accepted; a lower id is
                // one the writer has already passed.
                long nextSegmentId = writer.getNextSegmentId();
                if (segmentId < nextSegmentId) {
                    LOGGER.warn("deleting segment recovery log file with out-of-order segment: " + segmentId);
                    return;
                }

                //
                // Read and process segment dumps
                //

                Serializer<B> bandSerializer = dataHandler.getBandSerializer();
                // metadataSerializer may be null, which is allowed as long as no band record
                // carries metadata bytes.
                Serializer<M> metadataSerializer = dataHandler.getMetadataSerializer();
                // Keyed by band identity so records for the same band from successive dumps
                // collect in one BandSegmentInfo; HashMap keeps no order, so bands reach the
                // segment writer in arbitrary order.
                Map<BandIdentity<B>, BandSegmentInfo<N, B, M>> bandSegmentInfoMap = new HashMap<>();
                int processedSegmentDumps = 0;
                // Any break from this labelled loop keeps what was gathered so far, including band
                // records handled earlier in a dump that breaks midway, and that data still goes
                // on to recovery below.
                segment_dump_read_loop:
                while (true) {
                    // Each dump has its own checksum, spanning its length field and its body.
                    in.startChecksum();

                    int segmentDumpLength;
                    try {
                        // An end of file exactly at a dump boundary is the normal way for the loop
                        // to finish.
                        segmentDumpLength = in.readInt();
                    } catch (EOFException eofe) {
                        // Wholly truncated segment dump
                        // This should not occur normally, but we can safely ignore it
                        break segment_dump_read_loop;
                    }

                    // The body read is the length minus 12 bytes, so a length of 112 yields a
                    // 100-byte body; a length of 12 or less would give an empty or negative body
                    // and ends reading.
                    if (segmentDumpLength <= 3 * Integer.BYTES) {
                        LOGGER.warn("corrupted segment dump (invalid length); ignoring remainder of segment recovery log");
                        break segment_dump_read_loop;
                    }

                    CursorByteBuffer segmentDump;
                    try {
                        segmentDump = ByteBufferUtils
                                .toImmutableByteBuffer((DataInput) in, segmentDumpLength - 3 * Integer.BYTES)
                                .cursor();
                    } catch (EOFException eofe) {
                        LOGGER.warn("corrupted segment dump (truncated); ignoring remainder of segment recovery log");
                        break segment_dump_read_loop;
                    }

                    // The checksum is checked only after the whole body is buffered and before any
                    // of its fields are parsed.
                    if (!in.verifyChecksum()) {
                        LOGGER.warn("corrupted segment dump (invalid checksum); ignoring remainder of segment recovery log");
                        break segment_dump_read_loop;
                    }

                    // A body starts with a band count, then that many band records, each with a
                    // 36-byte fixed header (two ints, two longs, three ints) followed by the
                    // symbol, metadata and compressed data bytes.
                    int bandCount = segmentDump.getInt();
                    if (bandCount < 0) {
                        LOGGER.warn("invalid segment dump (invalid band count); ignoring remainder of segment recovery log");
                        break segment_dump_read_loop;
                    }

                    // A count or length larger than what is left of the body makes a read
                    // underflow, which the catch below turns into the end of reading.
                    try {
                        for (int i = 0; i < bandCount; ++i) {
                            int bandId = segmentDump.getInt();
                            int bandSymbolLength = segmentDump.getInt();
                            long startTimeMillis = segmentDump.getLong();
                            long endTimeMillis = segmentDump.getLong();
                            int sampleCount = segmentDump.getInt();
                            int metadataDataLength = segmentDump.getInt();
                            int bandSegmentDumpDataLength = segmentDump.getInt();

                            // Negative lengths are rejected before they size any view; sample
                            // count and time order are checked later by BandSegmentInfo, whose
                            // IllegalArgumentException escapes this loop and fails the whole
                            // recovery through the outer catch.
                            if (bandSymbolLength < 0) {
                                LOGGER.warn("invalid band segment dump (invalid band symbol length); ignoring remainder of segment recovery log");
                                break segment_dump_read_loop;
                            }

                            if (metadataDataLength < 0) {
                                LOGGER.warn("invalid band segment dump (invalid metadata data length); ignoring remainder of segment recovery log");
                                break segment_dump_read_loop;
                            }

                            if (bandSegmentDumpDataLength < 0) {
                                LOGGER.warn("invalid band segment dump (invalid band segment dump data length); ignoring remainder of segment recovery log");
                                break segment_dump_read_loop;
                            }

                            //
                            // Deserialize band symbol and metadata
                            //

                            ImmutableByteBuffer bandSymbol = segmentDump.viewRelative(bandSymbolLength).toImmutableByteBuffer();
                            // The raw symbol bytes are kept as well as the decoded band, because
                            // the segment writer receives both.
                            B band;
                            try {
                                band = bandSerializer.fromBytes(bandSymbol);
                            } catch (SerializationException se) {
                                LOGGER.warn("invalid band segment dump (failed to deserialize band symbol); ignoring remainder of segment recovery log");
                                break segment_dump_read_loop;
                            }

                            // A metadata length of zero leaves metadata null, so a later record
                            // for a band can replace earlier metadata with null through update.
                            M metadata = null;
                            if (metadataDataLength > 0) {
                                if (metadataSerializer == null) {
                                    LOGGER.warn("invalid band segment dump (encountered unexpected metadata); ignoring remainder of segment recovery log");
                                    break segment_dump_read_loop;
                                }

                                try {
                                    ImmutableByteBuffer metadataData = segmentDump.viewRelative(metadataDataLength).toImmutableByteBuffer();
                                    metadata = metadataSerializer.fromBytes(metadataData);
                                } catch (SerializationException se) {
                                    LOGGER.warn("invalid band segment dump (failed to deserialize metadata data); ignoring remainder of segment recovery log");
                                    break segment_dump_read_loop;
                                }
                            }

                            //
                            // Store band segment dump info
                            //

                            BandIdentity<B> bandIdentity = new BandIdentity<>(bandId, band);
                            // The first record for a band creates its info, using that record's
                            // data length as the data buffer's initial capacity; later records
                            // overwrite count, times and metadata rather than merging them.
                            BandSegmentInfo<N, B, M> bandSegmentInfo = bandSegmentInfoMap.get(bandIdentity);
                            if (bandSegmentInfo == null) {
                                bandSegmentInfo = new BandSegmentInfo<>(
                                        bandIdentity,
                                        bandSymbol,
                                        sampleCount,
                                        startTimeMillis,
                                        endTimeMillis,
                                        metadata,
                                        originalCompressor,
                                        compressor,
                                        bandSegmentDumpDataLength
                                );
                                bandSegmentInfoMap.put(bandIdentity, bandSegmentInfo);
                            } else {
                                // Verify that the band in the segment matches the band in this identity
                                if (!bandSegmentInfo.getBandIdentity().getBand().equals(band)) {
                                    // A found entry whose stored band differs from the band just
                                    // decoded stops reading.
                                    LOGGER.warn("invalid segment dump (inconsistent band id); ignoring remainder of segment recovery log");
                                    break segment_dump_read_loop;
                                }

                                bandSegmentInfo.update(
                                        sampleCount,
                                        startTimeMillis,
                                        endTimeMillis,
                                        metadata
                                );
                            }

                            // Copy band segment data
                            CursorByteBuffer bandSegmentDataBuffer = bandSegmentInfo.getBandSegmentData();
                            // The record's compressed data is written at the buffer's current
                            // position, which is then advanced by hand, so records for one band
                            // concatenate: 40 bytes then 25 bytes leave the position at 65.
                            segmentDump.putTo(
                                    bandSegmentDataBuffer,
                                    bandSegmentDataBuffer.position(),
                                    bandSegmentDumpDataLength
                            );
                            bandSegmentDataBuffer.advance(bandSegmentDumpDataLength);
                        }
                    } catch (BufferUnderflowException bue) {
                        // An underflow ends reading like the other errors; band records handled
                        // earlier in this dump stay in the map.
                        LOGGER.warn("invalid segment dump (buffer underflow reading band segment dumps); ignoring remainder of segment dump");
                        break segment_dump_read_loop;
                    }

                    // Counts only dumps whose band records were all handled.
                    ++processedSegmentDumps;
                }

                LOGGER.info(String.format("processed %,d segment dumps", processedSegmentDumps));

                //
                // Reconstruct and write recovered segment
                //

                if (!bandSegmentInfoMap.isEmpty()) {
                    // Check that there is no conflict between band ids (there should never be a conflict)
                    for (BandSegmentInfo<N, B, M> bandSegmentInfo : bandSegmentInfoMap.values()) {
                        // Before anything is written, every band is checked against the band map
                        // and recompressed; the first conflict or decompression failure returns
                        // with nothing written, and the finally still deletes the log.
                        BandIdentity<B> bandIdentity = bandSegmentInfo.getBandIdentity();
                        BandIdentity<B> currentBandIdentity = bandMap.getBandIdentity(bandIdentity.getBandId());
                        // A conflict is an id the map already assigns to a different band; an id
                        // absent from the map is fine and is added after insertion.
                        if (currentBandIdentity != null && !currentBandIdentity.getBand().equals(bandIdentity.getBand())) {
                            LOGGER.warn("invalid segment dump (conflicting band id); ignoring segment recovery log");
                            return;
                        }

                        // Recompression streams the appended data through the old and new
                        // compressors, so a corrupt or badly joined payload shows up here as an
                        // exception.
                        try {
                            // Decompress and recompress band segment data
                            bandSegmentInfo.recompressBandSegmentData();
                        } catch (Exception e) {
                            LOGGER.warn("invalid segment dump (failed to decompress data); ignoring segment recovery log", e);
                            return;
                        }
                    }

                    // The writer takes the header's segment id, start time and unit options and is
                    // filled with each band's recompressed data, which exists only because the
                    // loop above recompressed every band.
                    RecoveredSegmentWriter<N, B, V, M> segmentWriter = new RecoveredSegmentWriter<>(segmentId, dataHandler, segmentStartTimeMillis, unitOptions);
                    try {
                        for (BandSegmentInfo<N, B, M> bandSegmentInfo : bandSegmentInfoMap.values()) {
                            bandSegmentInfo.addTo(segmentWriter);
                        }
                    } catch (InvalidDataException ide) {
                        LOGGER.warn("invalid band segment (failed to reconstruct index); ignoring segment recovery log");
                        return;
                    }

                    try {
                        // Band map entries are added only after insertion succeeds, so a failed
                        // insert leaves the map unchanged; ids already present stay as they are,
                        // since the conflict check showed their bands are equal.
                        writer.insertRecoveredSegment(segmentWriter);
                        LOGGER.info(String.format("wrote recovered segment with %,d bands", bandSegmentInfoMap.size()));

                        for (BandSegmentInfo<N, B, M> bandSegmentInfo : bandSegmentInfoMap.values()) {
                            // Update band map (should never be triggered)
                            BandIdentity<B> bandIdentity = bandSegmentInfo.getBandIdentity();
                            // bandMap changes only after the recovered segment has been inserted.
                            if (!bandMap.containsEntry(bandIdentity.getBandId())) {
                                bandMap.addBandIdentity(bandIdentity);
                            }
                        }
                    } catch (EpicStoreException ese) {
                        LOGGER.warn("failed to recover segment (insertion failed)", ese);
                        return;
                    }
                }
            } finally {
                // The reader is closed before the file is deleted; a failed deletion throws, and
                // the catch below wraps it in EpicStoreException.
                IoUtils.tryClose(in);
                FileUtils.deleteOrThrow(segmentRecoveryLogFile);
            }
        } catch (Exception e) {
            // Any exception from reading, recovery or deletion, checked or unchecked, is wrapped
            // in EpicStoreException with the original as its cause.
            throw new EpicStoreException("", e);
        } finally {
            long elapsedMillis = System.currentTimeMillis() - startMillis;
            // Milliseconds are divided by 1000.0 to give seconds, so 2500 ms is logged as 2.500 s.
            LOGGER.info(String.format("segment recovery completed in %,.3f s", elapsedMillis / (double) 1000));
        }
    }

    /**
     * Information about the segment dump for a single band.
     *
     * @param <N> the type of store metadata
     * @param <B> the type of band symbols
     * @param <M> the type of band metadata stored for each band segment
     */
    private static class BandSegmentInfo<N, B, M> {
        /**
         * The identity and raw symbol bytes are fixed at creation and passed unchanged to the
         * segment writer.
         */
        private final BandIdentity<B> bandIdentity;
        private final ImmutableByteBuffer bandSymbol;
        /**
         * Count, time range and metadata hold the values from the latest record for this band,
         * replaced through update.
         */
        private int sampleCount;
        private long startTimeMillis;
        private long endTimeMillis;
        private M metadata;
        /**
         * oldCompressor decodes the dumped data and newCompressor encodes the data for the rebuilt
         * segment.
         */
        private final Compressor oldCompressor;
        private final Compressor newCompressor;
        /**
         * Collects the still-compressed data of every record for the band; it becomes null once
         * recompression fills recompressedBandSegmentData, which stays null until then.
         */
        private CursorByteBuffer bandSegmentData;
        private ImmutableByteBuffer recompressedBandSegmentData;

        /**
         * Rejects a negative count, a start not strictly before the end (start 5 with end 5 fails)
         * and null compressors; the initial size only pre-sizes the expandable buffer, which grows
         * as records are appended.
         */
        public BandSegmentInfo(
                BandIdentity<B> bandIdentity,
                ImmutableByteBuffer bandSymbol,
                int sampleCount,
                long startTimeMillis,
                long endTimeMillis,
                M metadata,
                Compressor oldCompressor,
                Compressor newCompressor,
                int initialBandSegmentDataBufferSize
        ) {
            if (bandIdentity == null) {
                throw new IllegalArgumentException("bandIdentity is null");
            }

            if (bandSymbol == null) {
                throw new IllegalArgumentException("bandSymbol is null");
            }

            if (sampleCount < 0) {
                throw new IllegalArgumentException("sampleCount is negative: " + sampleCount);
            }

            if (startTimeMillis >= endTimeMillis) {
                throw new IllegalArgumentException(String.format("startTimeMillis must be less than endTimeMillis; %,d >= %,d", startTimeMillis, endTimeMillis));
            }

            if (initialBandSegmentDataBufferSize < 0) {
                throw new IllegalArgumentException("initialBandSegmentDataBufferSize is negative: " + initialBandSegmentDataBufferSize);
            }

            if (oldCompressor == null) {
                throw new IllegalArgumentException("oldCompressor is null");
            }

            if (newCompressor == null) {
                throw new IllegalArgumentException("newCompressor is null");
            }

            this.bandIdentity = bandIdentity;
            this.bandSymbol = bandSymbol;
            this.sampleCount = sampleCount;
            this.startTimeMillis = startTimeMillis;
            this.endTimeMillis = endTimeMillis;
            this.metadata = metadata;
            this.oldCompressor = oldCompressor;
            this.newCompressor = newCompressor;
            this.bandSegmentData = new ArrayExpandableByteBuffer(initialBandSegmentDataBufferSize);
        }

        public BandIdentity<B> getBandIdentity() {
            return bandIdentity;
        }

        /**
         * Applies the same count and time checks as the constructor but leaves the data buffer
         * alone, since the caller appends to it separately.
         */
        public void update(
                int sampleCount,
                long startTimeMillis,
                long endTimeMillis,
                M metadata
        ) {
            if (sampleCount < 0) {
                throw new IllegalArgumentException("sampleCount is negative: " + sampleCount);
            }

            if (startTimeMillis >= endTimeMillis) {
                throw new IllegalArgumentException(String.format("startTimeMillis must be less than endTimeMillis; %,d >= %,d", startTimeMillis, endTimeMillis));
            }

            this.sampleCount = sampleCount;
            this.startTimeMillis = startTimeMillis;
            this.endTimeMillis = endTimeMillis;
            this.metadata = metadata;
        }

        /**
         * Returns the live buffer so the caller can write into it at its position; after
         * recompressBandSegmentData it returns null.
         */
        public CursorByteBuffer getBandSegmentData() {
            return bandSegmentData;
        }

        /**
         * Passes the recompressed data, so it must run after recompressBandSegmentData or the
         * writer receives null data.
         */
        public void addTo(RecoveredSegmentWriter<N, B, ?, M> segmentWriter) throws InvalidDataException {
            if (segmentWriter == null) {
                throw new IllegalArgumentException("segmentWriter is null");
            }

            segmentWriter.addBandSegment(
                    bandIdentity,
                    bandSymbol,
                    sampleCount,
                    startTimeMillis,
                    endTimeMillis,
                    metadata,
                    recompressedBandSegmentData
            );
        }

        /**
         * A second call does nothing because recompressedBandSegmentData is already set, which
         * also keeps it away from the nulled data buffer.
         */
        public void recompressBandSegmentData() throws IOException {
            if (recompressedBandSegmentData == null) {
                // Rewinds to the start because appending left the position at the end of the data.
                bandSegmentData.position(0);

                // The compressed length serves only as the builder's starting capacity.
                ImmutableByteBufferBuilder recompressed = new ImmutableByteBufferBuilder(bandSegmentData.length());

                // Both streams are closed before freeze, so any output the new compressor still
                // buffers reaches the builder first.
                try (InputStream in = oldCompressor.wrapInputStream(new ByteBufferInputStream(bandSegmentData));
                     OutputStream out = newCompressor.wrapOutputStream(new ByteBufferOutputStream(recompressed))) {
                    IoUtils.copyStream(in, out);
                }

                recompressedBandSegmentData = recompressed.freeze();
                // Dropping the raw buffer lets it be released once the recompressed copy exists.
                bandSegmentData = null;
            }
        }
    }
}

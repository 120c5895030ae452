/*
 * Appends incremental dumps of one segment's compressed per-band data to a recovery log file. Each
 * writeSegmentDump call takes snapshots from the segment writer, works out for every band how many
 * compressed bytes have appeared since the last successful dump, and writes only those new bytes.
 * The file is created on the first dump that has something to write, starting with a checksummed
 * header. Each dump then becomes one checksummed record whose length is computed up front and
 * checked against the bytes actually written. Per-band dumped totals are kept between calls so
 * successive dumps append without overlap.
 */
package com.melritix.epic.impl.v3;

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
import java.util.List;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@NotThreadSafe
final class SegmentRecoveryLogFileWriter<N, B, V, M> implements Closeable {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final int MAGIC = 2062043649;
    private static final int VERSION = 3;

    /**
     * A dump record starts with its total length and its band count, one int each, and ends with
     * the checksum, counted here as eight bytes; the position check at the end of writeSegmentDump
     * throws if writeChecksum writes a different amount.
     */
    private static final int SEGMENT_DUMP_HEADER_LENGTH = 2 * Integer.BYTES;
    private static final int SEGMENT_DUMP_FOOTER_LENGTH = Long.BYTES;
    /**
     * Per-band fixed fields are band id, symbol length, start and end millis, sample count,
     * metadata length and data length, so 4+4+8+8+4+4+4 = 36 bytes come before the symbol,
     * metadata and data bytes.
     */
    private static final int BAND_SEGMENT_DUMP_FIXED_FIELD_LENGTH = 2 * Integer.BYTES + 2 * Long.BYTES + 3 * Integer.BYTES;

    private final SegmentWriterImpl<N, B, V, M> segmentWriter;
    private final DataManager<N, B, V, M> dataManager;
    private final int compressionTypeId;
    private final UnitOptions unitOptions;
    private final File file;
    /**
     * Every flushInterval-th dump asks the segment writer for flushed snapshots; zero means never,
     * and the constructor rejects negative values.
     */
    private final int flushInterval;

    /**
     * Null until the first dump that has something to write, so a segment with no compressed data
     * never creates the file.
     */
    private FileWriter out;
    /**
     * Counts calls only while flushInterval is positive, because the increment sits behind the &&
     * in writeSegmentDump.
     */
    private int dumpCount;

    /**
     * Compressed length per band already written to the file; a current total below the stored one
     * is rejected as a negative delta rather than written.
     */
    private final Map<B, Integer> bandTotalDataLengthMap = new HashMap<>();

    private boolean closed;

    public SegmentRecoveryLogFileWriter(
            SegmentWriterImpl<N, B, V, M> segmentWriter,
            DataManager<N, B, V, M> dataManager,
            int compressionTypeId,
            UnitOptions unitOptions,
            File file,
            int flushInterval) {

        if (segmentWriter == null) {
            throw new IllegalArgumentException("segmentWriter is null");
        }
        if (dataManager == null) {
            throw new IllegalArgumentException("dataManager is null");
        }
        if (unitOptions == null) {
            throw new IllegalArgumentException("unitOptions is null");
        }
        if (file == null) {
            throw new IllegalArgumentException("file is null");
        }
        if (flushInterval < 0) {
            throw new IllegalArgumentException("flushInterval is negative: " + flushInterval);
        }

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

    /**
     * Returns true when a record was appended and false when no band had new bytes, in which case
     * nothing is written and the file may still not exist; throws IllegalStateException once
     * closed.
     */
    public boolean writeSegmentDump() throws IOException {
        if (closed) {
            throw new IllegalStateException("file is closed");
        }

        DataHandler<N, B, V, M> dataHandler = dataManager.getCurrentDataHandler();
        Serializer<B> bandSerializer = dataHandler.getBandSerializer();
        Serializer<M> metadataSerializer = dataHandler.getMetadataSerializer();

        // With flushInterval 3, calls 3, 6 and 9 pass true and the others false; with 0 the
        // short-circuit leaves dumpCount at zero and flush stays false.
        boolean flush = flushInterval > 0 && ++dumpCount % flushInterval == 0;
        List<SegmentWriterImpl.BandSegmentDataSnapshot<N, B, V, M>> bandSegments = segmentWriter.getBandSegmentDataSnapshots(flush);
        List<BandSegmentDump> bandSegmentDumps = new ArrayList<>(bandSegments.size());
        Map<B, Integer> newTotalDataLengthMap = new HashMap<>();

        for (SegmentWriterImpl.BandSegmentDataSnapshot<N, B, V, M> bandSegment : bandSegments) {
            int totalDataLength = bandSegment.getCompressedSize();
            // Bands with no compressed data yet are left out entirely, including from the new
            // totals map.
            if (totalDataLength > 0) {
                // The new total is recorded once the dump is written; get returns the length
                // dumped before, or null for a band not yet seen.
                Integer dumpedDataLength = bandTotalDataLengthMap.get(bandSegment.getBand());
                // Recorded even when the delta below turns out to be zero, which just keeps the
                // same total.
                newTotalDataLengthMap.put(bandSegment.getBand(), totalDataLength);
                int toDumpDataLength = totalDataLength;
                if (dumpedDataLength != null) {
                    // Example: 300 bytes dumped earlier and 420 now gives a 120-byte delta; 420
                    // earlier and 300 now would throw.
                    toDumpDataLength -= dumpedDataLength;
                    if (toDumpDataLength < 0) {
                        throw new IllegalStateException("negative data length: " + toDumpDataLength);
                    }
                }

                if (toDumpDataLength > 0) {
                    ByteBuffer bandSymbol = bandSerializer.toBytes(bandSegment.getBand());

                    ByteBuffer metadataData = null;
                    M metadata = bandSegment.getMetadata();
                    if (metadata != null) {
                        // Metadata without a serializer from the data handler fails the whole dump
                        // before anything is written to the file.
                        if (metadataSerializer == null) {
                            throw new IllegalArgumentException("metadata not supported");
                        }
                        metadataData = metadataSerializer.toBytes(metadata);
                    }

                    InputStream toDumpData = bandSegment.getCompressedData();
                    if (dumpedDataLength != null) {
                        // Skipping the already dumped length leaves the stream at the first new
                        // byte, so the copy below appends only the 120 new bytes of the example.
                        IoUtils.skipBytes(toDumpData, dumpedDataLength);
                    }

                    bandSegmentDumps.add(new BandSegmentDump(
                            bandSegment.getBandId(),
                            bandSymbol,
                            metadataData,
                            bandSegment.getStartTimeMillis(),
                            bandSegment.getEndTimeMillis(),
                            bandSegment.getSampleCount(),
                            toDumpData,
                            toDumpDataLength));
                }
            }
        }

        if (!bandSegmentDumps.isEmpty()) {
            // The header is written once per file and carries its own checksum, separate from the
            // per-dump checksums.
            if (out == null) {
                out = new FileWriter.Builder(file).
                        setChecksumFactory(EpicStoreUtils.getChecksumFactory()).
                        setEnableWriteCount(true).
                        build();
                out.startChecksum();
                out.writeInt(MAGIC);
                out.writeInt(VERSION);
                out.writeInt(dataManager.getDataMagicNumber());
                out.writeInt(dataManager.getCurrentDataHandler().getDataHandlerId());
                out.writeInt(compressionTypeId);
                out.writeInt(EpicStoreUtils.encodeUnitOptions(unitOptions));
                out.writeLong(segmentWriter.getSegmentId());
                out.writeLong(segmentWriter.getStartTimeMillis());
                out.writeChecksum();
            }

            // Lengths are summed before writing because the total goes first in the record.
            // Example: one band with a 5-byte symbol, no metadata and 120 data bytes gives 8 + 8 +
            // 36 + 5 + 0 + 120 = 177.
            int segmentDumpLength = SEGMENT_DUMP_HEADER_LENGTH + SEGMENT_DUMP_FOOTER_LENGTH;
            for (BandSegmentDump bandSegmentDump : bandSegmentDumps) {
                ByteBuffer bandSymbol = bandSegmentDump.bandSymbol;
                ByteBuffer metadataData = bandSegmentDump.metadataData;
                int bandSymbolLength = bandSymbol.length();
                int metadataDataLength = metadataData != null ? metadataData.length() : 0;
                segmentDumpLength +=
                        BAND_SEGMENT_DUMP_FIXED_FIELD_LENGTH + bandSymbolLength + metadataDataLength + bandSegmentDump.dumpDataLength;
            }

            // Position before the record, used afterwards to measure what was really written.
            long segmentDumpPosition = out.getPosition();
            out.startChecksum();
            out.writeInt(segmentDumpLength);
            out.writeInt(bandSegmentDumps.size());

            for (BandSegmentDump bandSegmentDump : bandSegmentDumps) {
                ByteBuffer bandSymbol = bandSegmentDump.bandSymbol;
                ByteBuffer metadataData = bandSegmentDump.metadataData;

                out.writeInt(bandSegmentDump.bandId);
                out.writeInt(bandSymbol.length());
                out.writeLong(bandSegmentDump.startMillis);
                out.writeLong(bandSegmentDump.endMillis);
                out.writeInt(bandSegmentDump.sampleCount);
                out.writeInt(metadataData != null ? metadataData.length() : 0);
                out.writeInt(bandSegmentDump.dumpDataLength);

                bandSymbol.writeTo(out);
                if (metadataData != null) {
                    metadataData.writeTo(out);
                }

                // The record length assumes this copy yields exactly dumpDataLength bytes; the
                // check after the flush throws if it does not.
                IoUtils.copyStream(bandSegmentDump.dumpData, out);
            }

            out.writeChecksum();
            out.flush();
            // Totals are committed only after the checksum and flush, so a failure earlier leaves
            // the previous totals and the next dump recomputes its deltas from them.
            bandTotalDataLengthMap.putAll(newTotalDataLengthMap);

            int actualSegmentDumpLength = (int) (out.getPosition() - segmentDumpPosition);
            if (segmentDumpLength != actualSegmentDumpLength) {
                throw new RuntimeException(
                        String.format("segment dump length mismatch: %s != %s", segmentDumpLength, actualSegmentDumpLength));
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public void close() {
        if (!closed) {
            IoUtils.tryClose(out);
            closed = true;
        }
    }

    /**
     * One band's pending record: serialized symbol, optional metadata, time range, sample count,
     * and a stream positioned at the new bytes with their count. The constructor requires a
     * non-null symbol and stream, start not after end, and a positive sample count and length;
     * null metadata is written as length 0.
     */
    private static class BandSegmentDump {

        private final int bandId;
        private final ByteBuffer bandSymbol;
        private final ByteBuffer metadataData;
        private final long startMillis;
        private final long endMillis;
        private final int sampleCount;
        private final InputStream dumpData;
        private final int dumpDataLength;

        public BandSegmentDump(
                int bandId,
                ByteBuffer bandSymbol,
                ByteBuffer metadataData,
                long startMillis,
                long endMillis,
                int sampleCount,
                InputStream dumpData,
                int dumpDataLength) {

            if (bandSymbol == null) {
                throw new IllegalArgumentException("bandSymbol is null");
            }
            if (dumpData == null) {
                throw new IllegalArgumentException("dumpData is null");
            }
            if (startMillis > endMillis) {
                throw new IllegalArgumentException("startMillis is greater than endMillis");
            }
            if (sampleCount <= 0) {
                throw new IllegalArgumentException("sampleCount is negative: " + sampleCount);
            }
            if (dumpDataLength <= 0) {
                throw new IllegalArgumentException("dumpDataLength is negative: " + dumpDataLength);
            }

            this.bandId = bandId;
            this.bandSymbol = bandSymbol;
            this.metadataData = metadataData;
            this.startMillis = startMillis;
            this.endMillis = endMillis;
            this.sampleCount = sampleCount;
            this.dumpData = dumpData;
            this.dumpDataLength = dumpDataLength;
        }
    }
}

/*
 * Checks a store directory's numbered data and index files and builds a band map from them,
 * optionally repairing what it finds. checkStore runs four passes over the given file ids in a
 * fixed order: it checks each data file's header, then reads and checksums each existing index
 * file and merges its band identities into one shared BandMap, then in repair mode rebuilds
 * missing index files by scanning data file segments through createIndexFile, and finally keeps
 * only index files whose data file still exists. A file that fails a check is deleted when repair
 * is set; otherwise its id is recorded in an ignore set that the later passes consult.
 */
package com.melritix.epic.impl.v3;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.ObjectExistsException;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.io.buffer.ArrayExpandableByteBuffer;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.commons.io.serializer.SerializationException;
import com.melritix.commons.io.serializer.Serializer;
import com.melritix.epic.InvalidDataException;
import com.melritix.epic.impl.common.EpicCommonUtils;
import com.melritix.epic.impl.common.FileReader;
import com.melritix.epic.impl.datahandler.DataHandler;
import com.melritix.epic.impl.datahandler.DataManager;

import java.io.DataInput;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the result of a store check: the index files judged usable, in the iteration order of the
 * ids given to checkStore, and the band map merged from them and from any rebuilt index files.
 */
final class CheckStore<N, B, M> {
    private static final Logger LOGGER = LogManager.getLogger();

    private final List<File> indexFiles;
    private final BandMap<B> bandMap;

    /**
     * Private so that instances come only from checkStore; the list and map are stored as given.
     */
    private CheckStore(List<File> indexFiles, BandMap<B> bandMap) {
        if (indexFiles == null) {
            throw new IllegalArgumentException("indexFiles is null");
        }
        if (bandMap == null) {
            throw new IllegalArgumentException("bandMap is null");
        }
        this.indexFiles = indexFiles;
        this.bandMap = bandMap;
    }

    public List<File> getIndexFiles() {
        return indexFiles;
    }

    public BandMap<B> getBandMap() {
        return bandMap;
    }

    /**
     * With repair false nothing is deleted or created, and bad files are only skipped. With repair
     * true, corrupted files are deleted and missing index files are rebuilt, and an IOException
     * from a deletion or a rebuild propagates out. An empty id collection returns an empty list
     * and an empty band map without touching the disk.
     */
    public static <N, B, M> CheckStore<N, B, M> checkStore(File storeDir, DataManager<N, B, ?, M> dataManager, Collection<Integer> fileIds, boolean repair) throws IOException {
        if (storeDir == null) {
            throw new IllegalArgumentException("dbDir is null");
        }
        if (dataManager == null) {
            throw new IllegalArgumentException("dataManager is null");
        }
        if (fileIds == null) {
            throw new IllegalArgumentException("fileIds is null");
        }

        BandMap<B> bandMap = new BandMap<>();

        if (fileIds.isEmpty()) {
            return new CheckStore<>(CollectionUtils.<File>emptyImmutableList(), bandMap);
        }

        // Ids whose files are kept on disk but must not be used; the rebuild and collection passes
        // skip them, while the index validation pass still visits every id.
        Set<Integer> ignoreFileIds = new HashSet<>();

        //
        // validate data files:
        //
        for (Integer fileId : fileIds) {
            // A missing data file is not an error here; its index file, if any, is handled as
            // orphaned in the last pass.
            File dataFile = EpicStoreUtils.getDataFile(storeDir, fileId);
            if (!dataFile.exists()) {
                continue;
            }

            ByteBuffer dataFileHeader;
            try {
                // A file too short for the header ends in an EOFException and is handled as
                // truncated.
                dataFileHeader = EpicCommonUtils.readFileHeader(dataFile, 32);
            } catch (EOFException eofe) {
                if (repair) {
                    LOGGER.warn("deleting corrupted data file (truncated): " + dataFile);
                    FileUtils.deleteOrThrow(dataFile);
                } else {
                    LOGGER.warn("ignoring corrupted data file (truncated): " + dataFile);
                    ignoreFileIds.add(fileId);
                }
                continue;
            }

            int fileMagicNumber = dataFileHeader.getInt(0);
            // The first header int must equal the store's file magic number, otherwise the file is
            // treated as corrupt.
            if (fileMagicNumber != 1136146375) {
                if (repair) {
                    LOGGER.warn("deleting corrupted data file (bad magic number): " + dataFile);
                    FileUtils.deleteOrThrow(dataFile);
                } else {
                    LOGGER.warn("ignoring corrupted data file (bad magic number): " + dataFile);
                    ignoreFileIds.add(fileId);
                }
                continue;
            }

            int fileVersion = dataFileHeader.getInt(4);
            // An unsupported version or a data magic number from another data manager is only
            // ignored, even in repair mode, so such files are never deleted by this method.
            if (fileVersion != 3) {
                LOGGER.warn("ignoring data file with unsupported version: " + dataFile);
                ignoreFileIds.add(fileId);
                continue;
            }

            int dataMagicNumber = dataFileHeader.getInt(8);
            if (dataMagicNumber != dataManager.getDataMagicNumber()) {
                LOGGER.warn("ignoring data file with invalid data magic number: " + dataFile);
                ignoreFileIds.add(fileId);
                continue;
            }
        }

        //
        // validate existing index files:
        //
        for (Integer fileId : fileIds) {
            File indexFile = EpicStoreUtils.getIndexFile(storeDir, fileId);
            if (!indexFile.exists()) {
                continue;
            }

            try {
                // Identities found in this file are collected here and merged into bandMap only
                // after the whole file passes, so a corrupt index file adds none of its bands.
                Map<Integer, BandIdentity<B>> newBandIdentities = new HashMap<>();

                FileReader.Builder inBuilder = new FileReader.Builder(indexFile)
                        .setChecksumFactory(EpicStoreUtils.getChecksumFactory());
                try (FileReader in = inBuilder.build()) {
                    // Each section has its own checksum, started before the section is read and
                    // verified right after it: first the header, then the band table, then the
                    // band symbol table.
                    in.startChecksum();

                    ByteBuffer headerData = ByteBufferUtils.toImmutableByteBuffer((DataInput) in, 60);
                    if (!in.verifyChecksum()) {
                        throw new InvalidDataException("invalid index file header checksum");
                    }
                    UnitIndexHeader header = UnitIndexHeader.interpret(dataManager, headerData);

                    // The header records the full file length; a mismatch means the file was cut
                    // short or has extra bytes.
                    long actualLength = indexFile.length();
                    if (header.getUnitIndexLength() != actualLength) {
                        throw new InvalidDataException(String.format("unexpected index file length: %,d != %,d", header.getUnitIndexLength(), actualLength));
                    }

                    DataHandler<N, B, ?, ?> dataHandler = dataManager.getDataHandler(header.getDataHandlerId());
                    if (dataHandler == null) {
                        throw new InvalidDataException("unknown data handler: " + header.getDataHandlerId());
                    }

                    in.startChecksum();
                    int bandCount = in.readInt();
                    // The band table is read as 12 bytes per band, so a count whose table cannot
                    // fit in the file is rejected before reading: a 1,000 byte file with a count
                    // of 100 needs 1,200 bytes and fails. The long multiply keeps this comparison
                    // from overflowing.
                    if (bandCount < 0 || 12L * bandCount > actualLength) {
                        throw new InvalidDataException("invalid band count: " + bandCount);
                    }
                    // The table is read only to advance the stream and feed the checksum; its
                    // contents are not kept.
                    ByteBufferUtils.toImmutableByteBuffer((DataInput) in, 12 * bandCount);
                    if (!in.verifyChecksum()) {
                        throw new InvalidDataException("invalid band unit index table checksum");
                    }

                    in.startChecksum();
                    Map<Integer, ByteBuffer> bandSymbolMap = new HashMap<>();
                    for (int i = 0; i < bandCount; i++) {
                        int bandId = in.readInt();
                        int bandSymbolLength = in.readInt();
                        if (bandSymbolLength < 0) {
                            throw new InvalidDataException("negative band symbol length: " + bandSymbolLength);
                        }

                        ByteBuffer bandSymbol = ByteBufferUtils.toImmutableByteBuffer((DataInput) in, bandSymbolLength);
                        // A repeated id within one file is caught by put returning the earlier
                        // value.
                        if (bandSymbolMap.put(bandId, bandSymbol) != null) {
                            throw new InvalidDataException("duplicate band id: " + bandId);
                        }
                    }
                    if (!in.verifyChecksum()) {
                        throw new InvalidDataException("invalid band symbol table checksum");
                    }
                    for (Map.Entry<Integer, ByteBuffer> entry : bandSymbolMap.entrySet()) {
                        Integer bandId = entry.getKey();
                        ByteBuffer bandSymbol = entry.getValue();
                        B band;
                        try {
                            band = dataHandler.getBandSerializer().fromBytes(bandSymbol);
                        } catch (Exception e) {
                            throw new InvalidDataException("failed to deserialize band symbol");
                        }
                        // A band id already known from an earlier index file must decode to an
                        // equal band; a different band for the same id makes this file invalid and
                        // leaves the earlier mapping in place.
                        BandIdentity<B> existingBandIdentity = bandMap.getBandIdentity(bandId);
                        if (existingBandIdentity != null) {
                            if (!existingBandIdentity.getBand().equals(band)) {
                                throw new InvalidDataException(String.format("inconsistent band identity: %s != %s", existingBandIdentity, new BandIdentity<B>(bandId, band)));
                            }
                        } else if (!newBandIdentities.containsKey(bandId)) {
                            newBandIdentities.put(bandId, new BandIdentity<>(bandId, band));
                        }
                    }
                }

                try {
                    for (BandIdentity<B> bandIdentity : newBandIdentities.values()) {
                        bandMap.addBandIdentity(bandIdentity);
                    }
                } catch (ObjectExistsException oee) {
                    // Every id added here was absent from bandMap when checked above, so a clash
                    // is treated as an internal error rather than as a corrupt file.
                    throw new RuntimeException("unexpected error", oee);
                }
            } catch (InvalidDataException | IOException ex) {
                // Any read error or failed check in this file ends up here; in repair mode only
                // the index file is deleted, so the rebuild pass below can recreate it from its
                // data file.
                if (repair) {
                    LOGGER.warn("deleting corrupted index file: " + indexFile);
                    FileUtils.deleteOrThrow(indexFile);
                } else {
                    LOGGER.warn("ignoring corrupted index file: " + indexFile);
                    ignoreFileIds.add(fileId);
                }
            }
        }

        // Runs after index validation so that bandMap already holds the identities from surviving
        // index files and each rebuilt file is checked against them.
        if (repair) {
            //
            // create missing but valid index files:
            //
            for (Integer fileId : fileIds) {
                if (ignoreFileIds.contains(fileId)) {
                    continue;
                }

                File dataFile = EpicStoreUtils.getDataFile(storeDir, fileId);
                if (!dataFile.exists()) {
                    continue;
                }

                File indexFile = EpicStoreUtils.getIndexFile(storeDir, fileId);
                if (!indexFile.exists()) {
                    LOGGER.warn("creating missing index file: " + indexFile);
                    createIndexFile(dataManager, dataFile, indexFile, fileId, bandMap);
                }
            }
        }

        //
        // discard orphaned index files:
        //
        List<File> indexFiles = new ArrayList<>();
        // An index file is kept only while its data file exists; without repair an orphaned index
        // file stays on disk but is left out of the result.
        for (Integer fileId : fileIds) {
            if (ignoreFileIds.contains(fileId)) {
                continue;
            }

            File indexFile = EpicStoreUtils.getIndexFile(storeDir, fileId);
            if (!indexFile.exists()) {
                continue;
            }

            File dataFile = EpicStoreUtils.getDataFile(storeDir, fileId);
            if (dataFile.exists()) {
                indexFiles.add(indexFile);
            } else if (repair) {
                LOGGER.warn("deleting orphaned index file: " + indexFile);
                FileUtils.deleteOrThrow(indexFile);
            }
        }

        return new CheckStore<>(indexFiles, bandMap);
    }

    /**
     * Rebuilds an index file by reading the data file header and then each segment in turn,
     * passing each band's symbol and segment index data to an IndexFileWriter. Scanning stops at
     * the first bad segment and keeps the ones before it. The data file is deleted when its header
     * fails or no segment yields data, while an unsupported version, foreign data magic number or
     * unknown data handler returns without writing an index.
     */
    private static <N, B, M> void createIndexFile(DataManager<N, B, ?, M> dataManager, File dataFile, File indexFile, int dataFileId, BandMap<B> bandMap) throws IOException {
        if (dataManager == null) {
            throw new IllegalArgumentException("dataManager is null");
        }
        if (dataFile == null) {
            throw new IllegalArgumentException("dataFile is null");
        }
        if (indexFile == null) {
            throw new IllegalArgumentException("indexFile is null");
        }

        // Read counting is turned on so that getBytesRead can locate each segment's data section.
        FileReader in = new FileReader.Builder(dataFile)
                .setChecksumFactory(EpicStoreUtils.getChecksumFactory())
                .setEnableReadCount(true)
                .build();
        try {
            in.startChecksum();

            int fileMagicNumber = in.readInt();
            int versionNumber = in.readInt();
            int dataMagicNumber = in.readInt();
            int dataHandlerId = in.readInt();
            int compressionTypeId = in.readInt();
            int unitOptionsData = in.readInt();
            if (!in.verifyChecksum()) {
                LOGGER.warn("deleting corrupted data file (invalid file header checksum): " + dataFile);
                // The reader is closed before the delete so the data file is not still open when
                // it is removed.
                IoUtils.tryClose(in);
                FileUtils.deleteOrThrow(dataFile);
                return;
            }

            if (fileMagicNumber != 1136146375) {
                LOGGER.warn("deleting corrupted data file: " + dataFile);
                IoUtils.tryClose(in);
                FileUtils.deleteOrThrow(dataFile);
                return;
            }

            if (versionNumber != 3) {
                LOGGER.warn("ignoring data file with unsupported version: " + dataFile);
                return;
            }

            if (dataMagicNumber != dataManager.getDataMagicNumber()) {
                LOGGER.warn("ignoring data file with unknown data magic number: " + dataMagicNumber);
                return;
            }

            DataHandler<N, B, ?, M> dataHandler = dataManager.getDataHandler(dataHandlerId);
            if (dataHandler == null) {
                LOGGER.warn(String.format("ignoring data file with unknown data handler id %s", dataHandlerId));
                return;
            }

            // Taken once and used to reject segments whose data section would run past the end of
            // the file.
            long fileLength = dataFile.length();

            UnitOptions unitOptions = EpicStoreUtils.decodeUnitOptions(unitOptionsData);

            IndexFileWriter<N, B, M> indexWriter = new IndexFileWriter<>(
                    indexFile,
                    dataManager.getDataMagicNumber(),
                    dataHandler,
                    compressionTypeId,
                    unitOptions
            );

            Serializer<B> bandSerializer = dataHandler.getBandSerializer();

            try {
                // Each iteration handles one segment: a checksummed header, a checksummed index of
                // band entries, then the data section, which is skipped. An EOFException on the
                // first header field is the normal end of the file.
                segments:
                for (; ; ) {
                    in.startChecksum();
                    long segmentId;
                    try {
                        segmentId = in.readLong();
                    } catch (EOFException eofe) {
                        break;
                    }
                    int segmentSize = in.readInt();
                    int indexSize = in.readInt();
                    int dataSize = in.readInt();
                    if (!in.verifyChecksum()) {
                        LOGGER.warn("invalid segment header checksum; ignoring remainder of data file");
                        break;
                    }

                    // The sizes must be positive and add up: for indexSize 100 and dataSize 500
                    // the header must give segmentSize 636.
                    if (segmentSize <= 0 || indexSize <= 0 || dataSize <= 0 || segmentSize != 36 + indexSize + dataSize) {
                        LOGGER.warn("invalid segment size(s); ignoring remainder of data file");
                        break;
                    }

                    // The data section starts after the index section plus 8 further bytes from
                    // the current position; with 44 bytes read and indexSize 100, dataStart is
                    // 152, and with dataSize 500 dataEnd is 652, so a 600 byte file stops here.
                    long dataStart = in.getBytesRead() + indexSize + 8L;
                    long dataEnd = dataStart + dataSize;
                    if (dataEnd > fileLength) {
                        LOGGER.warn("skipping incomplete segment(s)");
                        break;
                    }

                    // This segment's entries and new identities are staged and passed to the
                    // writer and bandMap only after the segment index checksum passes, so a
                    // rejected segment changes neither.
                    List<BandSegmentInfo<B>> newBandSegmentInfos = new ArrayList<>();
                    Map<Integer, BandIdentity<B>> newBandIdentities = new HashMap<>();

                    in.startChecksum();
                    int bandCount = in.readInt();
                    for (int i = 0; i < bandCount; i++) {
                        int bandId = in.readInt();
                        int bandSymbolLength = in.readInt();
                        if (bandSymbolLength < 0) {
                            LOGGER.warn("invalid band symbol length; ignoring remainder of data file");
                            // Breaking the labeled loop ends the whole scan, not just this band
                            // loop.
                            break segments;
                        }
                        ByteBuffer bandSymbol = ByteBufferUtils.toImmutableByteBuffer((DataInput) in, bandSymbolLength);

                        CursorByteBuffer bsiData = new ArrayExpandableByteBuffer();
                        // Each band entry has 40 fixed bytes whose int at offset 36 gives the
                        // length of the metadata that follows, which is appended at offset 40 of
                        // the same buffer.
                        bsiData.readFrom(0, (InputStream) in, 40);
                        int metadataDataLength = bsiData.getInt(36);
                        if (metadataDataLength > 0) {
                            bsiData.readFrom(40, (InputStream) in, metadataDataLength);
                        }

                        B band = bandSerializer.fromBytes(bandSymbol);
                        BandIdentity<B> bandIdentity = bandMap.getBandIdentity(bandId);
                        if (bandIdentity != null) {
                            // An id already in bandMap must decode to an equal band, and an id may
                            // appear only once per segment; either violation aborts the rebuild
                            // with an IOException below.
                            if (!bandIdentity.getBand().equals(band)) {
                                throw new InvalidDataException(String.format("inconsistent band identity: %s != %s", bandIdentity, new BandIdentity<B>(bandId, band)));
                            }
                        } else if (newBandIdentities.containsKey(bandId)) {
                            throw new InvalidDataException("duplicate band entry in segment index");
                        } else {
                            bandIdentity = new BandIdentity<>(bandId, band);
                            newBandIdentities.put(bandId, bandIdentity);
                        }

                        newBandSegmentInfos.add(new BandSegmentInfo<>(bandIdentity, bandSymbol, segmentId, bsiData));
                    }
                    if (!in.verifyChecksum()) {
                        LOGGER.warn("invalid segment index checksum; ignoring remainder of data file");
                        break;
                    }

                    for (BandSegmentInfo<B> bandSegmentInfo : newBandSegmentInfos) {
                        indexWriter.addBandSegment(
                                bandSegmentInfo.bandIdentity,
                                bandSegmentInfo.bandSymbol,
                                bandSegmentInfo.segmentId,
                                bandSegmentInfo.bandSegmentIndexData
                        );
                    }

                    try {
                        for (BandIdentity<B> bandIdentity : newBandIdentities.values()) {
                            bandMap.addBandIdentity(bandIdentity);
                        }
                    } catch (ObjectExistsException oee) {
                        throw new RuntimeException("unexpected error", oee);
                    }

                    try {
                        // Skipping the data section places the stream at the next segment header;
                        // running out here is rethrown as a plain IOException, so the EOFException
                        // handler below does not treat it as an incomplete segment.
                        IoUtils.skipBytes(in, dataSize);
                    } catch (EOFException eofe) {
                        throw new IOException("unexpected eof", eofe);
                    }
                }
            } catch (SerializationException | InvalidDataException e) {
                // Bad band symbols and identity conflicts abort the rebuild as an IOException,
                // which propagates out of checkStore.
                throw new IOException("", e);
            } catch (EOFException eofe) {
                // Running out of bytes inside a segment keeps the segments already added to the
                // writer.
                LOGGER.warn("skipping incomplete segment(s)", eofe);
            }

            // Only segments that passed every check were added, so a data file without any is
            // deleted rather than given an empty index file.
            if (indexWriter.hasData()) {
                indexWriter.write();
            } else {
                LOGGER.warn("deleting empty/corrupted data file: " + dataFile);
                IoUtils.tryClose(in);
                FileUtils.deleteOrThrow(dataFile);
            }
        } finally {
            IoUtils.tryClose(in);
        }
    }

    /**
     * Holds one band's entry from a segment index until that segment's checksum has been verified.
     */
    private static final class BandSegmentInfo<B> {
        private final BandIdentity<B> bandIdentity;
        private final ByteBuffer bandSymbol;
        private final long segmentId;
        private final ByteBuffer bandSegmentIndexData;

        public BandSegmentInfo(BandIdentity<B> bandIdentity, ByteBuffer bandSymbol, long segmentId, ByteBuffer bandSegmentIndexData) {
            this.bandIdentity = bandIdentity;
            this.bandSymbol = bandSymbol;
            this.segmentId = segmentId;
            this.bandSegmentIndexData = bandSegmentIndexData;
        }
    }
}

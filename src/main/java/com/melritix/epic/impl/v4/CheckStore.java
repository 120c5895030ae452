/*
 * Checks the data and index files of a store for a given set of file ids. When repair is on, it
 * also deletes corrupt or orphaned files and rebuilds missing index files. checkStore runs its
 * phases in a fixed order: data file headers, then index files, then index rebuilds, then the
 * final list. This order lets later phases skip ids that earlier phases marked as ignored. One
 * DirectoryMap is shared by every phase and by createIndexFile; it collects node and band
 * identities, so an id seen in several files must keep the same parent and element.
 * createIndexFile scans one data file segment by segment in two passes: it validates first and
 * writes only in the second.
 */
package com.melritix.epic.impl.v4;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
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
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Result of a check: the index files judged usable and the identities gathered while reading them.
 * The constructor is private, so instances are made only by checkStore. The type parameters are
 * passed through unchanged to DataManager, DataHandler and IndexFileWriter.
 */
final class CheckStore<N, B, M> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Index files whose data file exists and whose id was not ignored, in the iteration order of
     * the fileIds given to checkStore; empty when no ids were given.
     */
    private final List<File> indexFiles;
    /**
     * Node and band identities read from valid index files or added while rebuilding index files;
     * each id maps to one parent id and one deserialized element.
     */
    private final DirectoryMap<N, B> directoryMap;

    /**
     * Rejects null for both arguments and stores the given references as they are, so the list
     * built in checkStore is the same one getIndexFiles returns.
     */
    private CheckStore(List<File> indexFiles, DirectoryMap<N, B> directoryMap) {
        if (indexFiles == null) {
            throw new IllegalArgumentException("indexFiles is null");
        }
        if (directoryMap == null) {
            throw new IllegalArgumentException("directoryMap is null");
        }

        this.indexFiles = indexFiles;
        this.directoryMap = directoryMap;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<File> getIndexFiles() {
        return indexFiles;
    }

    public DirectoryMap<N, B> getDirectoryMap() {
        return directoryMap;
    }

    /**
     * Checks every id in fileIds under storeDir and returns the usable index files plus the
     * directory map. With repair false, nothing is deleted or written: a broken file only gets its
     * id put into ignoreFileIds, which keeps it out of the result. With repair true, truncated or
     * bad-magic data files and unreadable index files are deleted, and missing index files are
     * rebuilt. Index files without a data file are also deleted. Failures from
     * FileUtils.deleteOrThrow are not caught here.
     */
    public static <N, B, M> CheckStore<N, B, M> checkStore(String instanceName, File storeDir, DataManager<N, B, ?, M> dataManager, Collection<Integer> fileIds, boolean repair) throws IOException {
        if (instanceName == null) {
            throw new IllegalArgumentException("instanceName is null");
        }
        if (storeDir == null) {
            throw new IllegalArgumentException("dbDir is null");
        }
        if (dataManager == null) {
            throw new IllegalArgumentException("dataManager is null");
        }
        if (fileIds == null) {
            throw new IllegalArgumentException("fileIds is null");
        }

        // Start time for the elapsed-time log in the finally block, which runs on normal return,
        // early return and exceptions alike.
        long startNanos = System.nanoTime();

        try {
            // A new map for each call, so file identities enter it only from this call's index
            // files and rebuilds. The first file read for an id fixes that id's identity for every
            // later file.
            DirectoryMap<N, B> directoryMap = new DirectoryMap<>();

            // No ids: skip all file access and return an empty list with the new map.
            if (fileIds.isEmpty()) {
                return new CheckStore<>(CollectionUtils.<File>emptyImmutableList(), directoryMap);
            }

            // Ids whose files stay on disk but are left out of the result. Filled in three cases:
            // when repair is false, for unsupported versions, and for foreign data magic numbers;
            // the last two are never deleted.
            Set<Integer> ignoreFileIds = new HashSet<>();

            //
            // check store data file headers
            // (a corrupted file header implies a corrupted file at this location in the store)
            //

            for (Integer fileId : fileIds) {
                // Only existing data files are checked here; a missing data file is handled in the
                // final phase, where its index file counts as orphaned.
                File dataFile = EpicStoreUtils.getDataFile(storeDir, fileId);
                if (dataFile.exists()) {
                    ByteBuffer dataFileHeader;
                    try {
                        // Reads the first 32 bytes; a file shorter than that throws EOFException
                        // and is treated as truncated.
                        dataFileHeader = EpicCommonUtils.readFileHeader(dataFile, 32);   // throws EOFException
                    } catch (EOFException eofe) {
                        // In repair mode the data file is deleted and its id is not ignored. The
                        // index phase still reads its index file, and the final phase then drops
                        // that index as orphaned.
                        if (repair) {
                            LOGGER.warn(String.format("[%s] deleting corrupted data file (truncated): %s", instanceName, dataFile));
                            FileUtils.deleteOrThrow(dataFile);
                        } else {
                            LOGGER.warn(String.format("[%s] ignoring corrupted data file (truncated): %s", instanceName, dataFile));
                            ignoreFileIds.add(fileId);
                        }
                        continue;
                    }

                    // Offset 0 holds the file magic number, offset 4 the format version and offset
                    // 8 the data magic number, each a 4-byte int.
                    int fileMagicNumber = dataFileHeader.getInt(0);
                    // Any value other than this fixed constant marks the file as corrupted.
                    if (fileMagicNumber != 1136146375) {
                        if (repair) {
                            LOGGER.warn(String.format("[%s] deleting corrupted data file (bad magic number): %s", instanceName, dataFile));
                            FileUtils.deleteOrThrow(dataFile);
                        } else {
                            LOGGER.warn(String.format("[%s] ignoring corrupted data file (bad magic number): %s", instanceName, dataFile));
                            ignoreFileIds.add(fileId);
                        }
                        continue;
                    }

                    int fileVersion = dataFileHeader.getInt(4);
                    // Only version 4 is read; other versions are skipped but never deleted, even
                    // in repair mode.
                    if (fileVersion != 4) {
                        LOGGER.warn(String.format("[%s] ignoring data file with unsupported version: %s", instanceName, dataFile));
                        ignoreFileIds.add(fileId);
                        continue;
                    }

                    int dataMagicNumber = dataFileHeader.getInt(8);
                    // Must match the magic number of the DataManager in use; a mismatch is only
                    // ignored. No continue is needed because this is the last check in the loop
                    // body.
                    if (dataMagicNumber != dataManager.getDataMagicNumber()) {
                        LOGGER.warn(String.format("[%s] ignoring data file with invalid data magic number: %s", instanceName, dataFile));
                        ignoreFileIds.add(fileId);
                    }
                }
            }

            //
            // read node/band identities from index files, if not already known
            //
            // (a failed index file read implies a corrupted index file at this location in the store)
            //

            for (Integer fileId : fileIds) {
                // Index files are read for every id, including ids already ignored for their data
                // file, so their identities can still reach directoryMap.
                File indexFile = EpicStoreUtils.getIndexFile(storeDir, fileId);
                if (indexFile.exists()) {
                    try {
                        // Identities new in this file are staged here and copied into directoryMap
                        // only after the whole file parses, so a file that fails midway adds
                        // nothing. LinkedHashMap keeps file order, so nodes are added in the order
                        // the file lists them.
                        Map<Integer, NodeIdentity<N>> newNodeIdentities = new LinkedHashMap<>();
                        Map<Integer, BandIdentity<N, B>> newBandIdentities = new HashMap<>();

                        // Each section below is read between startChecksum and verifyChecksum, so
                        // one bad section rejects the whole file.
                        FileReader.Builder inBuilder = new FileReader.Builder(indexFile).setChecksumFactory(EpicStoreUtils.getChecksumFactory());
                        try (FileReader in = inBuilder.build()) {

                            //
                            // read header
                            //

                            in.startChecksum();

                            // The header is a fixed 60 bytes, checksummed on its own before
                            // UnitIndexHeader interprets it.
                            ByteBuffer headerData = ByteBufferUtils.toImmutableByteBuffer((DataInput) in, 60);

                            if (!in.verifyChecksum()) {
                                throw new InvalidDataException("invalid index file header checksum");
                            }

                            UnitIndexHeader header = UnitIndexHeader.interpret(dataManager, headerData);

                            // The length recorded in the header must equal the file's size on
                            // disk, which rejects truncated or extended index files. The same
                            // length then bounds the table counts below.
                            long actualLength = indexFile.length();
                            if (header.getUnitIndexLength() != actualLength) {
                                throw new InvalidDataException(String.format("unexpected index file length: %,d != %,d", header.getUnitIndexLength(), actualLength));
                            }

                            // The handler id from the header selects the serializers used to turn
                            // node and band symbols back into elements; an unknown id makes the
                            // file unreadable.
                            DataHandler<N, B, ?, ?> dataHandler = dataManager.getDataHandler(header.getDataHandlerId());
                            if (dataHandler == null) {
                                throw new InvalidDataException("unknown data handler: " + header.getDataHandlerId());
                            }

                            //
                            // read primary indexes
                            //

                            // node directory

                            in.startChecksum();

                            // A count is rejected if it is negative or if its 8-byte entries alone
                            // would exceed the file length. 8L forces long arithmetic, so a huge
                            // count cannot overflow. Example: for a 10,000-byte file, 1,250 nodes
                            // (10,000 bytes) pass and 1,251 (10,008 bytes) fail.
                            int nodeCount = in.readInt();
                            if (nodeCount < 0 || 8L * nodeCount > actualLength) {
                                throw new InvalidDataException("invalid node count: " + nodeCount);
                            }
                            // The directory bytes are read only to move past them and have them
                            // counted in the checksum verified next; their contents are not
                            // inspected.
                            ByteBufferUtils.toImmutableByteBuffer((DataInput) in, nodeCount * 8);   // not used

                            if (!in.verifyChecksum()) {
                                throw new InvalidDataException("invalid node directory table checksum");
                            }

                            // band directory

                            in.startChecksum();

                            int bandCount = in.readInt();
                            if (bandCount < 0 || 8L * bandCount > actualLength) {
                                throw new InvalidDataException("invalid band count: " + bandCount);
                            }
                            ByteBufferUtils.toImmutableByteBuffer((DataInput) in, bandCount * 8);   // not used

                            if (!in.verifyChecksum()) {
                                throw new InvalidDataException("invalid band directory table checksum");
                            }

                            // node table

                            in.startChecksum();

                            int nodeTableSize = in.readInt();
                            // Node table entries are 20 bytes each, so the bound uses 20L.
                            // Example: a size of 500 in a 10,000-byte file passes exactly.
                            if (nodeTableSize < 0 || 20L * nodeTableSize > actualLength) {
                                throw new InvalidDataException("invalid node table size: " + nodeTableSize);
                            }
                            ByteBufferUtils.toImmutableByteBuffer((DataInput) in, nodeTableSize * 20);   // not used

                            if (!in.verifyChecksum()) {
                                throw new InvalidDataException("invalid node table checksum");
                            }

                            // band table

                            in.startChecksum();

                            // The band table repeats the band count, which must equal the count
                            // from the band directory; its entries are 28 bytes each.
                            int bandCount2 = in.readInt();
                            if (bandCount2 != bandCount) {
                                throw new InvalidDataException(String.format("invalid band count for band table (%,d != %,d)", bandCount2, bandCount));
                            }
                            ByteBufferUtils.toImmutableByteBuffer((DataInput) in, bandCount * 28);   // not used

                            if (!in.verifyChecksum()) {
                                throw new InvalidDataException("invalid band table checksum");
                            }

                            //
                            // read symbol tables
                            //

                            // (not using disk offsets in node/band table entries, only verifying contiguous symbol tables)

                            // node symbol table

                            in.startChecksum();

                            // Maps node id to (parent node id, raw symbol bytes). Insertion order
                            // matches file order, which matters below: a node's parent must
                            // already be known or listed earlier in this table.
                            Map<Integer, ImmutablePair<Integer, ByteBuffer>> nodeSymbolMap = new LinkedHashMap<>();

                            // Each entry is node id, parent id and symbol length as ints, followed
                            // by that many symbol bytes; a negative length is rejected before any
                            // bytes are read.
                            for (int i = 0; i < nodeCount; i++) {
                                int nodeId = in.readInt();
                                int parentNodeId = in.readInt();
                                int nodeSymbolLength = in.readInt();
                                if (nodeSymbolLength < 0) {
                                    throw new InvalidDataException("negative node symbol length: " + nodeSymbolLength);
                                }
                                ByteBuffer nodeSymbol = ByteBufferUtils.toImmutableByteBuffer((DataInput) in, nodeSymbolLength);

                                // put returns the previous value, so a non-null result means the
                                // id already appeared in this table.
                                if (nodeSymbolMap.put(nodeId, ImmutablePair.makePair(parentNodeId, nodeSymbol)) != null) {
                                    throw new InvalidDataException("duplicate node id: " + nodeId);
                                }
                            }

                            if (!in.verifyChecksum()) {
                                throw new InvalidDataException("invalid node symbol table checksum");
                            }

                            // band symbol table

                            in.startChecksum();

                            // Band order does not matter here, since a band's parent is always a
                            // node resolved from directoryMap or the staged nodes, never another
                            // band.
                            Map<Integer, ImmutablePair<Integer, ByteBuffer>> bandSymbolMap = new HashMap<>();

                            for (int i = 0; i < bandCount; i++) {
                                int bandId = in.readInt();
                                int parentNodeId = in.readInt();
                                int bandSymbolLength = in.readInt();
                                if (bandSymbolLength < 0) {
                                    throw new InvalidDataException("negative band symbol length: " + bandSymbolLength);
                                }
                                ByteBuffer bandSymbol = ByteBufferUtils.toImmutableByteBuffer((DataInput) in, bandSymbolLength);

                                if (bandSymbolMap.put(bandId, ImmutablePair.makePair(parentNodeId, bandSymbol)) != null) {
                                    throw new InvalidDataException("duplicate band id: " + bandId);
                                }
                            }

                            if (!in.verifyChecksum()) {
                                throw new InvalidDataException("invalid band symbol table checksum");
                            }

                            //
                            // finalize node and band identities
                            //

                            // node identities

                            for (Map.Entry<Integer, ImmutablePair<Integer, ByteBuffer>> entry : nodeSymbolMap.entrySet()) {
                                // Resolves nodes in file order. Each symbol is deserialized, then
                                // either confirmed against an identity already in directoryMap or
                                // staged as a new identity whose path is the parent's path plus
                                // this node.
                                Integer nodeId = entry.getKey();
                                Integer parentNodeId = entry.getValue().getFirst();
                                ByteBuffer nodeSymbol = entry.getValue().getSecond();

                                N node;
                                try {
                                    // Any failure from the serializer, checked or not, becomes
                                    // InvalidDataException, so the outer handler treats the file
                                    // as corrupted.
                                    node = dataHandler.getNodeSerializer().fromBytes(nodeSymbol);
                                } catch (Exception e) {
                                    throw new InvalidDataException("failed to deserialize node symbol");
                                }

                                // lookup existing node identity

                                NodeIdentity<N> existingNodeIdentity = directoryMap.getNodeIdentity(nodeId);

                                // make sure consistent identity is assigned

                                if (existingNodeIdentity != null) {
                                    // An id already known from an earlier file must not be the
                                    // root, and must have the same parent id and an equal node
                                    // element. Any difference rejects this whole file; a match
                                    // stages nothing new.
                                    if (existingNodeIdentity.isRoot()) {
                                        throw new InvalidDataException("unexpected root node entry in node directory");
                                    }
                                    if (existingNodeIdentity.getParentNodeIdentity().getNodeId() != parentNodeId) {
                                        throw new InvalidDataException(String.format(
                                                "inconsistent node identity (different parent node id): %s != %s",
                                                existingNodeIdentity.getParentNodeIdentity().getNodeId(),
                                                parentNodeId));
                                    }
                                    N existingNode = existingNodeIdentity.getNodePath().getLastElement();
                                    if (!node.equals(existingNode)) {
                                        throw new InvalidDataException(String.format(
                                                "inconsistent node identity (different node element): %s != %s",
                                                existingNode,
                                                node));
                                    }
                                    continue;
                                }

                                // given node identity not yet found; create and save it

                                // (only for file local identity)
                                if (newNodeIdentities.containsKey(nodeId)) {
                                    throw new InvalidDataException(String.format("duplicate node entry: %,d", nodeId));
                                }

                                // lookup parent node identity

                                NodeIdentity<N> parentNodeIdentity = directoryMap.getNodeIdentity(parentNodeId);
                                // The parent is looked up in directoryMap first, then among nodes
                                // staged from this file. Example: entries (5, parent 3) then (3,
                                // parent 1) fail on node 5 if 3 is not yet in directoryMap.
                                if (parentNodeIdentity == null) {
                                    parentNodeIdentity = newNodeIdentities.get(parentNodeId);
                                    if (parentNodeIdentity == null) {
                                        throw new InvalidDataException(String.format(
                                                "no node identity found for parent node id: %,d", parentNodeId));
                                    }
                                }

                                // create new node identity

                                Path<N> nodePath = parentNodeIdentity.getNodePath().getChild(node);

                                // The path is the parent's path extended by this node, so nested
                                // nodes get full paths built level by level.
                                newNodeIdentities.put(
                                        nodeId,
                                        NodeIdentity.create(nodeId, parentNodeIdentity, nodePath));
                            }

                            // band identities

                            for (Map.Entry<Integer, ImmutablePair<Integer, ByteBuffer>> entry : bandSymbolMap.entrySet()) {
                                // Same scheme as for nodes: each band is confirmed against a known
                                // band identity or staged as a new one under its parent node.
                                Integer bandId = entry.getKey();
                                Integer parentNodeId = entry.getValue().getFirst();
                                ByteBuffer bandSymbol = entry.getValue().getSecond();

                                B band;
                                try {
                                    band = dataHandler.getBandSerializer().fromBytes(bandSymbol);
                                } catch (Exception e) {
                                    throw new InvalidDataException("failed to deserialize band symbol");
                                }

                                // lookup existing band identity

                                BandIdentity<N, B> existingBandIdentity = directoryMap.getBandIdentity(bandId);

                                // make sure consistent identity is assigned

                                if (existingBandIdentity != null) {
                                    // A known band id must keep the same parent node id and an
                                    // equal band element; otherwise the file is rejected.
                                    if (existingBandIdentity.getParentNodeIdentity().getNodeId() != parentNodeId) {
                                        throw new InvalidDataException(String.format(
                                                "inconsistent band identity (different parent node id): %s != %s",
                                                existingBandIdentity.getParentNodeIdentity().getNodeId(),
                                                parentNodeId));
                                    }
                                    B existingBand = existingBandIdentity.getBandPath().getBand();
                                    if (!existingBand.equals(band)) {
                                        throw new InvalidDataException(String.format(
                                                "inconsistent band identity (different band element): %s != %s",
                                                existingBand,
                                                band));
                                    }
                                    continue;
                                }

                                // given band identity not yet found; create and save it

                                // (only for file local identity)
                                if (newBandIdentities.containsKey(bandId)) {
                                    throw new InvalidDataException(String.format("duplicate band entry: %,d", bandId));
                                }

                                // lookup parent node identity

                                NodeIdentity<N> parentNodeIdentity = directoryMap.getNodeIdentity(parentNodeId);
                                // Parent nodes may come from directoryMap or from nodes staged
                                // from this same file; all nodes are resolved before any band.
                                if (parentNodeIdentity == null) {
                                    parentNodeIdentity = newNodeIdentities.get(parentNodeId);
                                    if (parentNodeIdentity == null) {
                                        throw new InvalidDataException(String.format(
                                                "no node identity found for parent node id: %,d", parentNodeId));
                                    }
                                }

                                // create new band identity

                                BandPath<N, B> bandPath = new BandPath<>(parentNodeIdentity.getNodePath(), band);

                                // The band path pairs the parent node's path with the band
                                // element.
                                newBandIdentities.put(
                                        bandId,
                                        new BandIdentity<>(bandId, parentNodeIdentity, bandPath));
                            }
                        }

                        // store new identities, if any

                        try {
                            // Reached only after every section and checksum passed and the reader
                            // closed, so a file's identities are either all merged or none are.
                            for (NodeIdentity<N> nodeIdentity : newNodeIdentities.values()) {
                                directoryMap.addNodeIdentity(nodeIdentity);
                            }
                            for (BandIdentity<N, B> bandIdentity : newBandIdentities.values()) {
                                directoryMap.addBandIdentity(bandIdentity);
                            }
                        } catch (ObjectExistsException oee) {
                            // Each staged id was absent from directoryMap when checked, and
                            // nothing has been added since. ObjectExistsException here therefore
                            // signals a program error, not bad data.
                            throw new RuntimeException("unexpected error", oee);
                        }
                    } catch (InvalidDataException | IOException ex) {
                        // Any read, checksum or consistency failure lands here. In repair mode the
                        // index file is deleted, so the rebuild phase can regenerate it if the
                        // data file is still present and not ignored. Otherwise the id is ignored
                        // and both files stay untouched.
                        if (repair) {
                            LOGGER.warn(String.format("[%s] deleting corrupted index file: %s (stack trace of cause follows)", instanceName, indexFile), ex);
                            FileUtils.deleteOrThrow(indexFile);
                        } else {
                            LOGGER.warn(String.format("[%s] ignoring corrupted index file: %s (stack trace of cause follows)", instanceName, indexFile), ex);
                            ignoreFileIds.add(fileId);
                        }
                    }
                }
            }

            //
            // build missing index files, if any (only if repair is enabled)
            //

            if (repair) {
                // Runs only after all index files are read, so directoryMap already holds every
                // identity from valid index files when a rebuild checks its data against them.
                for (Integer fileId : fileIds) {
                    // Ignored ids are skipped; a data file deleted in the header phase no longer
                    // exists and is skipped as well.
                    if (!ignoreFileIds.contains(fileId)) {
                        File dataFile = EpicStoreUtils.getDataFile(storeDir, fileId);
                        if (dataFile.exists()) {
                            File indexFile = EpicStoreUtils.getIndexFile(storeDir, fileId);
                            if (!indexFile.exists()) {
                                LOGGER.warn(String.format("[%s] creating missing index file: %s", instanceName, indexFile));
                                try {
                                    // A failed rebuild is only logged, so one bad data file does
                                    // not stop the checking of the others.
                                    createIndexFile(instanceName, dataManager, dataFile, indexFile, directoryMap);
                                } catch (Exception e) {
                                    LOGGER.error(String.format("[%s] failed to create missing index file: %s", instanceName, indexFile), e);
                                }
                            }
                        }
                    }
                }
            }

            //
            // return valid index files
            //

            List<File> indexFiles = new ArrayList<>();
            // An index file is returned only when its id is not ignored and both the index and
            // data file exist, in fileIds order.
            for (Integer fileId : fileIds) {
                if (!ignoreFileIds.contains(fileId)) {
                    File indexFile = EpicStoreUtils.getIndexFile(storeDir, fileId);
                    if (indexFile.exists()) {
                        File dataFile = EpicStoreUtils.getDataFile(storeDir, fileId);
                        if (dataFile.exists()) {
                            indexFiles.add(indexFile);
                        } else {
                            // Without repair, an orphaned index file stays on disk but is still
                            // excluded from the result.
                            if (repair) {
                                LOGGER.warn(String.format("[%s] deleting orphaned index file: %s", instanceName, indexFile));
                                FileUtils.deleteOrThrow(indexFile);
                            }
                        }
                    }
                }
            }

            return new CheckStore<>(indexFiles, directoryMap);
        } finally {
            // Example: 1,234,567,890 elapsed nanoseconds are logged as 1.235 s.
            long elapsedNanos = System.nanoTime() - startNanos;
            LOGGER.info(String.format("[%s] checkstore completed in %,.3f s", instanceName, elapsedNanos / 1e9));
        }
    }

    /**
     * Rebuilds indexFile from dataFile and adds the data file's new node and band identities to
     * directoryMap. Pass 1 reads every segment only to validate; an InvalidDataException or
     * SerializationException becomes an IOException before any index is written. Pass 2 rereads
     * the file from the start, feeds each segment to an IndexFileWriter and updates directoryMap.
     * A bad header checksum or file magic number deletes the data file; an unsupported version,
     * data magic number or handler id returns with no change.
     */
    private static <N, B, M> void createIndexFile(String instanceName, DataManager<N, B, ?, M> dataManager, File dataFile, File indexFile, DirectoryMap<N, B> directoryMap) throws IOException {
        if (instanceName == null) {
            throw new IllegalArgumentException("instanceName is null");
        }
        if (dataManager == null) {
            throw new IllegalArgumentException("dataManager is null");
        }
        if (dataFile == null) {
            throw new IllegalArgumentException("dataFile is null");
        }
        if (indexFile == null) {
            throw new IllegalArgumentException("indexFile is null");
        }

        // 2 passes:
        //   pass 1 (indexWriter is null): scan and validate the data file
        //   pass 2 (indexWriter is non-null): write index file and add directory map entries

        for (int pass = 1; pass <= 2; pass++) {

            // open data file

            FileReader in = new FileReader.Builder(dataFile).setChecksumFactory(EpicStoreUtils.getChecksumFactory()).setEnableReadCount(true).build();
            // The reader is opened anew for each pass, with read counting enabled so getBytesRead
            // can locate segment data, and closed in the finally block.
            try {

                //
                // read and verify file header
                //

                in.startChecksum();

                // The header is six 4-byte ints (24 bytes) under one checksum: file magic,
                // version, data magic, handler id, compression type id and packed unit options.
                int fileMagicNumber = in.readInt();
                int versionNumber = in.readInt();
                int dataMagicNumber = in.readInt();
                int dataHandlerId = in.readInt();
                int compressionTypeId = in.readInt();
                int unitOptionsData = in.readInt();

                if (!in.verifyChecksum()) {
                    LOGGER.warn(String.format("[%s] deleting corrupted data file (invalid file header checksum): %s", instanceName, dataFile));
                    // The reader is closed before the delete; the return also ends the pass loop,
                    // so after a failure in pass 1, pass 2 never runs.
                    IoUtils.tryClose(in);
                    FileUtils.deleteOrThrow(dataFile);
                    return;
                }

                if (fileMagicNumber != 1136146375) {
                    LOGGER.warn(String.format("[%s] deleting corrupted data file: %s", instanceName, dataFile));
                    IoUtils.tryClose(in);
                    FileUtils.deleteOrThrow(dataFile);
                    return;
                }

                // An unsupported version, foreign data magic number or unknown handler returns
                // without touching the data file, so no index file is created for it.
                if (versionNumber != 4) {
                    LOGGER.warn(String.format("[%s] ignoring data file with unsupported version: %s", instanceName, dataFile));
                    return;
                }

                if (dataMagicNumber != dataManager.getDataMagicNumber()) {
                    LOGGER.warn(String.format("[%s] ignoring data file with unknown data magic number: %s", instanceName, dataMagicNumber));
                    return;
                }

                DataHandler<N, B, ?, M> dataHandler = dataManager.getDataHandler(dataHandlerId);

                if (dataHandler == null) {
                    LOGGER.warn(String.format("[%s] ignoring data file with unknown data handler id: %s", instanceName, dataHandlerId));
                    return;
                }

                // Size on disk, used below to reject segments whose data would run past the end of
                // the file.
                long fileLength = dataFile.length();
                // The unit options int from the header is decoded and passed unchanged to the
                // index writer.
                UnitOptions unitOptions = EpicStoreUtils.decodeUnitOptions(unitOptionsData);

                // prepare index writer

                IndexFileWriter<N, B, M> indexWriter = null;
                // The writer exists only in pass 2; pass 1 never touches indexFile, so a
                // validation failure leaves nothing behind.
                if (pass == 2) {
                    indexWriter = new IndexFileWriter<>(instanceName, indexFile, dataManager.getDataMagicNumber(), dataHandler, compressionTypeId, unitOptions);
                }

                // serializers

                Serializer<N> nodeSerializer = dataHandler.getNodeSerializer();
                Serializer<B> bandSerializer = dataHandler.getBandSerializer();

                // all band symbols seen in this pass
                Map<Integer, ByteBuffer> bandIdSymbolMap = new HashMap<>();

                // all identities new in this pass
                Map<Integer, NodeIdentity<N>> allNewNodeIdentities = new LinkedHashMap<>();
                // These maps persist across segments within one pass, letting a later segment
                // resolve a parent node or band defined by an earlier segment of the same file.
                // directoryMap changes only in pass 2, so pass 1 relies on these maps alone.
                Map<Integer, BandIdentity<N, B>> allNewBandIdentities = new HashMap<>();

                // read all segments
                while (true) {
                    // Each iteration reads one segment: a header, then an index section of new
                    // nodes, new bands and band segment entries, then the data bytes, which are
                    // skipped. Any break keeps the segments read so far.
                    try {

                        //
                        // read next segment header
                        //

                        in.startChecksum();

                        long segmentId;
                        try {
                            // EOF exactly at a segment boundary is the normal end of the file.
                            segmentId = in.readLong();  // throws EOFException
                        } catch (EOFException eofe) {
                            // end of file
                            break;
                        }

                        // After the segment id come three ints: total size, index size and data
                        // size.
                        int segmentSize = in.readInt();
                        int indexSize = in.readInt();
                        int dataSize = in.readInt();

                        if (!in.verifyChecksum()) {
                            LOGGER.warn(String.format("[%s] invalid segment header checksum; ignoring remainder of data file", instanceName));
                            break;
                        }

                        // All three sizes must be positive, and the total must equal 36 plus the
                        // index and data sizes. Example: index 100 and data 900 require a segment
                        // size of 1,036.
                        if (segmentSize <= 0 || indexSize <= 0 || dataSize <= 0 || segmentSize != 36 + indexSize + dataSize) {
                            LOGGER.warn(String.format("[%s] invalid segment size(s); ignoring remainder of data file", instanceName));
                            break;
                        }

                        // bytesRead points just past the segment header; adding the index size and
                        // 8 more bytes gives where this segment's data starts. Example: bytesRead
                        // 1,044, index 100 and data 900 give dataStart 1,152 and dataEnd 2,052, so
                        // a 2,000-byte file stops here.
                        long dataStart = in.getBytesRead() + indexSize + 8;
                        long dataEnd = dataStart + dataSize;

                        // A segment whose data would end past the file length is incomplete, so it
                        // and everything after it are skipped.
                        if (dataEnd > fileLength) {
                            LOGGER.warn(String.format("[%s] skipping incomplete segment(s)", instanceName));
                            break;
                        }

                        // Entries collected for this segment; they are handed to the writer only
                        // after the segment's index checksum passes.
                        List<NodeInfo<N>> newNodeInfos = new ArrayList<>();
                        List<BandSegmentInfo<N, B>> newBandSegmentInfos = new ArrayList<>();

                        // marks only those new for this segment
                        Map<Integer, NodeIdentity<N>> newNodeIdentities = new LinkedHashMap<>();
                        // Segment-local maps: the same node or band id may be defined again in a
                        // later segment, but only once within a segment.
                        Map<Integer, BandIdentity<N, B>> newBandIdentities = new HashMap<>();

                        //
                        // new nodes
                        //

                        in.startChecksum();

                        // The checksum started above covers the whole index section: new nodes,
                        // new bands and band segment entries.
                        int newNodeCount = in.readInt();
                        // Each new node entry is node id, parent node id and symbol length,
                        // followed by the symbol bytes.
                        for (int i = 0; i < newNodeCount; i++) {
                            int nodeId = in.readInt();
                            int parentNodeId = in.readInt();
                            int nodeSymbolLength = in.readInt();
                            ByteBuffer nodeSymbol = ByteBufferUtils.toImmutableByteBuffer((DataInput) in, nodeSymbolLength);

                            // A SerializationException here is caught at the end of the loop body
                            // and turned into an IOException that aborts the rebuild.
                            N node = nodeSerializer.fromBytes(nodeSymbol);

                            // lookup existing node identity

                            NodeIdentity<N> existingNodeIdentity = directoryMap.getNodeIdentity(nodeId);  // integer autoboxing inside

                            // make sure consistent identity is assigned

                            if (existingNodeIdentity != null) {
                                // A node already in directoryMap must not be the root and must
                                // match in parent id and element. Unlike the index file check, a
                                // match does not skip the entry: a fresh identity is still built,
                                // so the node is written to the new index.
                                if (existingNodeIdentity.isRoot()) {
                                    throw new InvalidDataException("unexpected root node entry in node directory");
                                }
                                if (existingNodeIdentity.getParentNodeIdentity().getNodeId() != parentNodeId) {
                                    throw new InvalidDataException(String.format(
                                            "inconsistent node identity (different parent node id): %s != %s",
                                            existingNodeIdentity.getParentNodeIdentity().getNodeId(),
                                            parentNodeId));
                                }
                                N existingNode = existingNodeIdentity.getNodePath().getLastElement();
                                if (!node.equals(existingNode)) {
                                    throw new InvalidDataException(String.format(
                                            "inconsistent node identity (different node element): %s != %s",
                                            existingNode,
                                            node));
                                }
                            }

                            // create and save node identity for this segment

                            // (only for segment local identity)
                            if (newNodeIdentities.containsKey(nodeId)) {
                                throw new InvalidDataException(String.format("duplicate node entry: %,d", nodeId));
                            }

                            // lookup parent node identity

                            NodeIdentity<N> parentNodeIdentity = directoryMap.getNodeIdentity(parentNodeId);  // integer autoboxing inside
                            // Parent lookup tries directoryMap, then nodes defined earlier in this
                            // pass, including earlier entries of this same segment; a parent
                            // defined later in the file is not found.
                            if (parentNodeIdentity == null) {
                                parentNodeIdentity = allNewNodeIdentities.get(parentNodeId);
                                if (parentNodeIdentity == null) {
                                    throw new InvalidDataException(String.format(
                                            "no node identity found for parent node id: %,d", parentNodeId));
                                }
                            }

                            // create new node identity

                            Path<N> nodePath = parentNodeIdentity.getNodePath().getChild(node);

                            // Built even for ids already in directoryMap, so the written index
                            // lists every node each segment defines; directoryMap keeps its
                            // existing identity.
                            NodeIdentity<N> nodeIdentity = NodeIdentity.create(nodeId, parentNodeIdentity, nodePath);

                            newNodeIdentities.put(nodeId, nodeIdentity);           // marks only those new for this segment
                            // A later segment's definition of the same id replaces the earlier
                            // entry here.
                            allNewNodeIdentities.put(nodeId, nodeIdentity);        // marks all new in this pass

                            // new node

                            newNodeInfos.add(new NodeInfo<>(nodeIdentity, nodeSymbol));
                        }

                        //
                        // new bands
                        //

                        int newBandCount = in.readInt();
                        // New band entries use the same layout as new nodes: band id, parent node
                        // id, symbol length and symbol bytes.
                        for (int i = 0; i < newBandCount; i++) {
                            int bandId = in.readInt();
                            int parentNodeId = in.readInt();
                            int bandSymbolLength = in.readInt();
                            ByteBuffer bandSymbol = ByteBufferUtils.toImmutableByteBuffer((DataInput) in, bandSymbolLength);

                            B band = bandSerializer.fromBytes(bandSymbol);

                            // lookup existing band identity

                            BandIdentity<N, B> existingBandIdentity = directoryMap.getBandIdentity(bandId);  // integer autoboxing inside

                            // make sure consistent identity is assigned

                            if (existingBandIdentity != null) {
                                // A band already in directoryMap must keep its parent node id and
                                // an equal band element.
                                if (existingBandIdentity.getParentNodeIdentity().getNodeId() != parentNodeId) {
                                    throw new InvalidDataException(String.format(
                                            "inconsistent band identity (different parent node id): %s != %s",
                                            existingBandIdentity.getParentNodeIdentity().getNodeId(),
                                            parentNodeId));
                                }
                                B existingBand = existingBandIdentity.getBandPath().getBand();
                                if (!existingBand.equals(band)) {
                                    throw new InvalidDataException(String.format(
                                            "inconsistent band identity (different band element): %s != %s",
                                            existingBand,
                                            band));
                                }
                            }

                            // create and save band identity for this segment

                            // (only for segment local identity)
                            if (newBandIdentities.containsKey(bandId)) {
                                throw new InvalidDataException(String.format("duplicate band entry: %,d", bandId));
                            }

                            // lookup parent node identity

                            NodeIdentity<N> parentNodeIdentity = directoryMap.getNodeIdentity(parentNodeId);  // integer autoboxing inside
                            // The band's parent node may have been defined earlier in this
                            // segment's node list or in any earlier segment of this pass.
                            if (parentNodeIdentity == null) {
                                parentNodeIdentity = allNewNodeIdentities.get(parentNodeId);
                                if (parentNodeIdentity == null) {
                                    throw new InvalidDataException(String.format(
                                            "no node identity found for parent node id: %,d", parentNodeId));
                                }
                            }

                            // create new band identity

                            BandPath<N, B> bandPath = new BandPath<>(parentNodeIdentity.getNodePath(), band);

                            BandIdentity<N, B> bandIdentity = new BandIdentity<>(bandId, parentNodeIdentity, bandPath);

                            // Both maps get the identity; the symbol bytes are kept separately in
                            // bandIdSymbolMap for the writer.
                            newBandIdentities.put(bandId, bandIdentity);   // marks only those new for this segment
                            allNewBandIdentities.put(bandId, bandIdentity);   // marks all new in this pass

                            // save band symbol

                            bandIdSymbolMap.put(bandId, bandSymbol);
                        }

                        //
                        // band segment index data
                        //

                        int bandCount = in.readInt();
                        // Each band segment entry starts with a band id, which must resolve
                        // through directoryMap or through this pass's new bands.
                        for (int i = 0; i < bandCount; i++) {
                            int bandId = in.readInt();

                            // lookup band identity

                            BandIdentity<N, B> bandIdentity = directoryMap.getBandIdentity(bandId);  // integer autoboxing inside
                            if (bandIdentity == null) {
                                bandIdentity = allNewBandIdentities.get(bandId);
                            }

                            if (bandIdentity == null) {
                                throw new InvalidDataException(String.format(
                                        "no band identity found for band id: %,d", bandId));
                            }

                            // The symbol must come from this data file's own new-band entries in
                            // this pass. A band known only from directoryMap has no symbol here
                            // and raises a RuntimeException, which the handlers below do not
                            // catch.
                            ByteBuffer bandSymbol = bandIdSymbolMap.get(bandId);
                            if (bandSymbol == null) {
                                throw new RuntimeException(String.format(
                                        "unexpected error; no band symbol found for band id: %,d", bandId));
                            }

                            // read BandSegmentIndex part of record
                            CursorByteBuffer bsiData = new ArrayExpandableByteBuffer();
                            // The entry has a fixed 40-byte part; the int at offset 36 is the
                            // metadata length, and that many more bytes are appended at offset 40.
                            // Example: a length of 12 makes a 52-byte entry; zero or a negative
                            // value leaves it at 40. A short read throws EOFException, handled as
                            // an incomplete segment.
                            bsiData.readFrom(0, (InputStream) in, 40);   // throws EOFException
                            int metadataDataLength = bsiData.getInt(36);
                            if (metadataDataLength > 0) {
                                bsiData.readFrom(40, (InputStream) in, metadataDataLength); // throws EOFException
                            }

                            newBandSegmentInfos.add(new BandSegmentInfo<>(bandIdentity, bandSymbol, segmentId, bsiData));
                        }

                        // Entries are used only after this checksum passes. A failure drops this
                        // segment and the rest of the file, but earlier segments still count.
                        if (!in.verifyChecksum()) {
                            LOGGER.warn(String.format("[%s] invalid segment index checksum; ignoring remainder of data file", instanceName));
                            break;
                        }

                        //
                        // pass 2: write index data and add directory map entries
                        //

                        if (pass == 2) {
                            // Pass 2 only: nodes go to the writer before band segments, each
                            // tagged with this segment id.
                            for (NodeInfo<N> nodeInfo : newNodeInfos) {
                                indexWriter.addNode(nodeInfo.nodeIdentity, nodeInfo.nodeSymbol, segmentId);
                            }

                            for (BandSegmentInfo<N, B> bandSegmentInfo : newBandSegmentInfos) {
                                indexWriter.addBandSegment(bandSegmentInfo.bandIdentity, bandSegmentInfo.bandSymbol, bandSegmentInfo.segmentId, bandSegmentInfo.bandSegmentIndexData);
                            }

                            // node identities

                            for (NodeIdentity<N> nodeIdentity : newNodeIdentities.values()) {
                                try {
                                    // Only ids not yet in directoryMap are added; a node defined
                                    // again in a later segment is already present from the earlier
                                    // one, so this check avoids ObjectExistsException.
                                    if (!directoryMap.containsNodeId(nodeIdentity.getNodeId())) {    // integer autoboxing inside
                                        directoryMap.addNodeIdentity(nodeIdentity);
                                    }
                                } catch (ObjectExistsException oee) {
                                    throw new RuntimeException("unexpected error", oee);
                                }
                            }

                            // band identities

                            for (BandIdentity<N, B> bandIdentity : newBandIdentities.values()) {
                                try {
                                    // Same rule for bands: only the first identity seen for an id
                                    // is added.
                                    if (!directoryMap.containsBandId(bandIdentity.getBandId())) {   // integer autoboxing inside
                                        directoryMap.addBandIdentity(bandIdentity);
                                    }
                                } catch (ObjectExistsException oee) {
                                    throw new RuntimeException("unexpected error", oee);
                                }
                            }
                        }

                        // skip data of this segment

                        try {
                            // Moves past the data bytes to the next segment header. The dataEnd
                            // check above already showed the bytes fit in the file, so an EOF here
                            // is rethrown as a plain IOException that ends the rebuild, not read
                            // as a truncated tail.
                            IoUtils.skipBytes(in, dataSize);  // throws EOFException
                        } catch (EOFException eofe) {
                            throw new IOException("unexpected eof", eofe);
                        }
                    } catch (InvalidDataException | SerializationException e) {
                        // Bad data or a failed deserialization aborts the whole rebuild; in pass 1
                        // this happens before any index is written.
                        throw new IOException("", e);
                    } catch (EOFException eofe) {
                        // A truncated segment ends the scan but keeps what was already read; the
                        // cause is logged with its stack trace.
                        LOGGER.warn(String.format("[%s] skipping incomplete segment(s)", instanceName), eofe);
                        break;   // incomplete segment indicates end of usable data file
                    }
                }

                //
                // pass 2: write index file, if any data
                //

                if (pass == 2) {
                    // hasData is false when no segment yielded entries; the data file is then
                    // deleted as empty or corrupted, with the reader closed first.
                    if (indexWriter.hasData()) {
                        indexWriter.write();
                    } else {
                        LOGGER.warn(String.format("[%s] deleting empty/corrupted data file: %s", instanceName, dataFile));
                        IoUtils.tryClose(in);
                        FileUtils.deleteOrThrow(dataFile);
                    }
                }

                // next pass (1->2)
            } finally {
                // Runs after each pass, including early returns, so each pass's reader is released
                // before the next one opens.
                IoUtils.tryClose(in);
            }
        }
    }

    /**
     * Pending new-node entry of one segment: the identity plus its raw symbol bytes, passed to
     * IndexFileWriter.addNode in pass 2.
     */
    private static final class NodeInfo<N> {
        private final NodeIdentity<N> nodeIdentity;
        private final ByteBuffer nodeSymbol;

        public NodeInfo(NodeIdentity<N> nodeIdentity, ByteBuffer nodeSymbol) {
            this.nodeIdentity = nodeIdentity;
            this.nodeSymbol = nodeSymbol;
        }
    }

    /**
     * Pending band segment entry: the resolved identity, raw band symbol, owning segment id and
     * record bytes, passed to IndexFileWriter.addBandSegment in pass 2.
     */
    private static final class BandSegmentInfo<N, B> {
        private final BandIdentity<N, B> bandIdentity;
        private final ByteBuffer bandSymbol;
        private final long segmentId;
        /**
         * The record read from the data file: a fixed 40 bytes plus the metadata length found at
         * its offset 36.
         */
        private final ByteBuffer bandSegmentIndexData;

        public BandSegmentInfo(BandIdentity<N, B> bandIdentity, ByteBuffer bandSymbol, long segmentId, ByteBuffer bandSegmentIndexData) {
            this.bandIdentity = bandIdentity;
            this.bandSymbol = bandSymbol;
            this.segmentId = segmentId;
            this.bandSegmentIndexData = bandSegmentIndexData;
        }
    }
}

/*
 * Reads one index unit from already-loaded buffers and answers time-range and directory queries
 * about it. The static interpret method parses four buffers into two directory tables, a node
 * table and a band table, then builds the instance; the constructor works out the data file from
 * the index file's directory and the file id. Directory lookups turn stored integer ids into
 * identities through the shared directory map, and leave out any id the map does not know.
 * Per-band index data is not held here: getBandUnitIndex turns a band record's offsets into a
 * slice of the index file and asks the shared cache for it.
 */
package com.melritix.epic.impl.v4;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.InvalidDataException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class UnitIndexImpl<N, B, M> implements UnitIndex<N, B, M> {
    private static final Logger LOGGER = LogManager.getLogger();

    private final String instanceName;
    private final File indexFile;
    private final File dataFile;
    private final DirectoryMap<N, B> directoryMap;
    private final UnitIndexHeader unitIndexHeader;
    /**
     * Maps a parent node id to the ids of its child nodes; read by getNodeIdentities and, through
     * it, by the recursive time lookups.
     */
    private final DirTable nodeDirTable;
    /**
     * Maps a parent node id to the ids of the bands listed under that node.
     */
    private final DirTable bandDirTable;
    private final NodeTable nodeTable;
    /**
     * Holds, per band id, the band's start and end times and the start and end offsets of its data
     * inside the index file.
     */
    private final BandTable bandTable;
    /**
     * Shared cache that loads a band's index slice from the index file; this class only computes
     * which slice to ask for.
     */
    private final BandUnitIndexCache<N, B, M> bandUnitIndexCache;

    /**
     * Every collaborator must be non-null, or IllegalArgumentException is thrown; fileId is used
     * only to locate the data file and is not stored.
     */
    private UnitIndexImpl(String instanceName, int fileId, File indexFile, DirectoryMap<N, B> directoryMap, BandUnitIndexCache<N, B, M> bandUnitIndexCache, UnitIndexHeader unitIndexHeader, DirTable nodeDirTable, DirTable bandDirTable, NodeTable nodeTable, BandTable bandTable) {
        if (instanceName == null) {
            throw new IllegalArgumentException("instanceName is null");
        }
        if (indexFile == null) {
            throw new IllegalArgumentException("indexFile is null");
        }
        if (directoryMap == null) {
            throw new IllegalArgumentException("directoryMap is null");
        }
        if (bandUnitIndexCache == null) {
            throw new IllegalArgumentException("bandUnitIndexCache is null");
        }
        if (unitIndexHeader == null) {
            throw new IllegalArgumentException("unitIndexHeader is null");
        }
        if (nodeDirTable == null) {
            throw new IllegalArgumentException("nodeDirTable is null");
        }
        if (bandDirTable == null) {
            throw new IllegalArgumentException("bandDirTable is null");
        }
        if (nodeTable == null) {
            throw new IllegalArgumentException("nodeTable is null");
        }
        if (bandTable == null) {
            throw new IllegalArgumentException("bandTable is null");
        }

        this.instanceName = instanceName;
        this.indexFile = indexFile;
        // The data file lives in the same directory as the index file, under a name EpicStoreUtils
        // derives from fileId.
        this.dataFile = EpicStoreUtils.getDataFile(indexFile.getParentFile(), fileId);
        this.directoryMap = directoryMap;
        this.bandUnitIndexCache = bandUnitIndexCache;
        this.unitIndexHeader = unitIndexHeader;
        this.nodeDirTable = nodeDirTable;
        this.bandDirTable = bandDirTable;
        this.nodeTable = nodeTable;
        this.bandTable = bandTable;
    }

    /**
     * Parses each table buffer, wraps the results and runs validate before returning; an
     * InvalidDataException raised while parsing or validating reaches the caller, and no instance
     * is returned.
     */
    public static <N, B, M> UnitIndexImpl<N, B, M> interpret(String instanceName, int fileId, File indexFile, DirectoryMap<N, B> directoryMap, BandUnitIndexCache<N, B, M> bandUnitIndexCache, UnitIndexHeader unitIndexHeader, ByteBuffer nodeDirTableBuffer, ByteBuffer bandDirTableBuffer, ByteBuffer nodeTableBuffer, ByteBuffer bandTableBuffer) throws InvalidDataException {
        if (instanceName == null) {
            throw new IllegalArgumentException("instanceName is null");
        }
        if (indexFile == null) {
            throw new IllegalArgumentException("indexFile is null");
        }
        if (directoryMap == null) {
            throw new IllegalArgumentException("directoryMap is null");
        }
        if (unitIndexHeader == null) {
            throw new IllegalArgumentException("unitIndexHeader is null");
        }
        if (nodeDirTableBuffer == null) {
            throw new IllegalArgumentException("nodeDirTableBuffer is null");
        }
        if (bandDirTableBuffer == null) {
            throw new IllegalArgumentException("bandDirTableBuffer is null");
        }
        if (bandTableBuffer == null) {
            throw new IllegalArgumentException("bandTableBuffer is null");
        }

        UnitIndexImpl<N, B, M> unitIndexImpl = new UnitIndexImpl<>(
                instanceName,
                fileId,
                indexFile,
                directoryMap,
                bandUnitIndexCache,
                unitIndexHeader,
                DirTable.interpret(nodeDirTableBuffer),
                DirTable.interpret(bandDirTableBuffer),
                NodeTable.interpret(nodeTableBuffer),
                BandTable.interpret(bandTableBuffer));
        unitIndexImpl.validate();
        return unitIndexImpl;
    }

    private void validate() throws InvalidDataException {
    }

    public int length() {
        return 68 + bandTable.getBuffer().length();
    }

    @Override
    public File getDataFile() {
        return dataFile;
    }

    @Override
    public int getDataHandlerId() {
        return unitIndexHeader.getDataHandlerId();
    }

    @Override
    public int getCompressionTypeId() {
        return unitIndexHeader.getCompressionTypeId();
    }

    @Override
    public UnitOptions getUnitOptions() {
        return unitIndexHeader.getUnitOptions();
    }

    @Override
    public long getStartTimeMillis() {
        return unitIndexHeader.getStartTimeMillis();
    }

    @Override
    public long getEndTimeMillis() {
        return unitIndexHeader.getEndTimeMillis();
    }

    @Override
    public Long getStartTimeMillis(NodeIdentity<N> nodeIdentity, boolean recurseNodes) {
        if (nodeIdentity == null) {
            throw new IllegalArgumentException("nodeIdentity is null");
        }

        Long start = null;
        NodeTable.NodeRecord record = nodeTable.getNodeRecord(nodeIdentity.getNodeId());
        if (record != null) {
            start = record.getStartMillis();
        }
        if (recurseNodes) {
            for (NodeIdentity<N> child : getNodeIdentities(nodeIdentity)) {
                Long start2 = getStartTimeMillis(child, recurseNodes);
                // A null child result never replaces the current value; a non-null one replaces
                // either a null or a later start.
                if (start2 != null && (start == null || start2 < start)) {
                    start = start2;
                }
            }
        }
        return start;
    }

    @Override
    public Long getEndTimeMillis(NodeIdentity<N> nodeIdentity, boolean recurseNodes) {
        if (nodeIdentity == null) {
            throw new IllegalArgumentException("nodeIdentity is null");
        }

        Long end = null;
        NodeTable.NodeRecord record = nodeTable.getNodeRecord(nodeIdentity.getNodeId());
        if (record != null) {
            end = record.getEndMillis();
        }
        if (recurseNodes) {
            for (NodeIdentity<N> child : getNodeIdentities(nodeIdentity)) {
                Long end2 = getEndTimeMillis(child, recurseNodes);
                if (end2 != null && (end == null || end2 > end)) {
                    end = end2;
                }
            }
        }
        return end;
    }

    @Override
    public Long getStartTimeMillis(BandIdentity<N, B> bandIdentity) {
        if (bandIdentity == null) {
            throw new IllegalArgumentException("bandIdentity is null");
        }

        Long start = null;
        BandTable.BandRecord record = bandTable.getBandRecord(bandIdentity.getBandId());
        if (record != null) {
            start = record.getStartMillis();
        }
        return start;
    }

    @Override
    public Long getEndTimeMillis(BandIdentity<N, B> bandIdentity) {
        if (bandIdentity == null) {
            throw new IllegalArgumentException("bandIdentity is null");
        }

        Long end = null;
        BandTable.BandRecord record = bandTable.getBandRecord(bandIdentity.getBandId());
        if (record != null) {
            end = record.getEndMillis();
        }
        return end;
    }

    public long getStartSegmentId() {
        return unitIndexHeader.getStartSegmentId();
    }

    public long getEndSegmentId() {
        return unitIndexHeader.getEndSegmentId();
    }

    @Override
    public List<NodeIdentity<N>> getNodeIdentities(NodeIdentity<N> parentNodeIdentity) {
        if (parentNodeIdentity == null) {
            throw new IllegalArgumentException("parentNodeIdentity is null");
        }

        List<Integer> nodeIds = nodeDirTable.getIds(parentNodeIdentity.getNodeId());
        List<NodeIdentity<N>> nodes = new ArrayList<>(nodeIds.size());
        for (Integer nodeId : nodeIds) {
            NodeIdentity<N> nodeIdentity = directoryMap.getNodeIdentity(nodeId);
            if (nodeIdentity != null) {
                nodes.add(nodeIdentity);
            } else {
                LOGGER.warn(String.format("[%s] unknown node id: %s", instanceName, nodeId));
            }
        }
        return nodes;
    }

    @Override
    public List<BandIdentity<N, B>> getBandIdentities(NodeIdentity<N> parentNodeIdentity) {
        if (parentNodeIdentity == null) {
            throw new IllegalArgumentException("parentNodeIdentity is null");
        }

        List<Integer> bandIds = bandDirTable.getIds(parentNodeIdentity.getNodeId());
        List<BandIdentity<N, B>> bands = new ArrayList<>(bandIds.size());
        for (Integer bandId : bandIds) {
            BandIdentity<N, B> bandIdentity = directoryMap.getBandIdentity(bandId);
            if (bandIdentity != null) {
                bands.add(bandIdentity);
            } else {
                LOGGER.warn(String.format("[%s] unknown band id: %s", instanceName, bandId));
            }
        }
        return bands;
    }

    @Override
    public BandUnitIndex<N, B, M> getBandUnitIndex(BandIdentity<N, B> bandIdentity, EpicQueryTracer queryTracer) {
        if (bandIdentity == null) {
            throw new IllegalArgumentException("bandIdentity is null");
        }

        try {
            BandTable.BandRecord bandRecord = bandTable.getBandRecord(bandIdentity.getBandId());
            if (bandRecord == null) {
                return null;
            }
            int startOffset = bandRecord.getStartOffset();
            int endOffset = bandRecord.getEndOffset();
            // Offsets are positions in the index file. A record spanning 200 to 260 gives a slice
            // of length 60 starting at 200.
            int length = endOffset - startOffset;
            return bandUnitIndexCache.get(indexFile, bandIdentity, getDataHandlerId(), startOffset, length, queryTracer);
        } catch (NoSuchObjectException nsoe) {
            return null;
        } catch (IOException ioe) {
            LOGGER.warn(String.format("[%s] error reading index file; ignoring", instanceName), ioe);
            return null;
        } catch (InvalidDataException ide) {
            LOGGER.warn(String.format("[%s] error reading index file; ignoring", instanceName), ide);
            return null;
        }
    }
}

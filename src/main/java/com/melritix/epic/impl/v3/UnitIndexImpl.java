/*
 * Holds a parsed unit index: the header fields plus a table mapping band ids to byte ranges.
 * interpret builds it from an already parsed header and the raw table buffer. The data file is
 * derived from the index file's directory and the file id. Band identities are resolved through
 * the band map, and per-band indexes are requested from BandUnitIndexCache on demand, using the
 * table's offsets.
 */
package com.melritix.epic.impl.v3;

import com.melritix.commons.collection.tuple.ImmutablePair;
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

    /**
     * Identifies the companion data file; it is used only to derive dataFile at construction.
     */
    private final int fileId;
    /**
     * Passed as the first key to the band unit index cache for every band lookup.
     */
    private final File indexFile;
    private final File dataFile;
    private final BandMap<B> bandMap;

    private final UnitIndexHeader unitIndexHeader;
    private final BandUnitIndexTable bandUnitIndexTable;
    private final BandUnitIndexCache<N, B, M> bandUnitIndexCache;

    private UnitIndexImpl(int fileId, File indexFile, BandMap<B> bandMap, BandUnitIndexCache<N, B, M> bandUnitIndexCache,
                          UnitIndexHeader unitIndexHeader, BandUnitIndexTable bandUnitIndexTable) {
        if (indexFile == null) {
            throw new IllegalArgumentException("indexFile is null");
        }
        if (bandMap == null) {
            throw new IllegalArgumentException("bandMap is null");
        }
        if (bandUnitIndexCache == null) {
            throw new IllegalArgumentException("bandUnitIndexCache is null");
        }
        if (unitIndexHeader == null) {
            throw new IllegalArgumentException("unitIndexHeader is null");
        }
        if (bandUnitIndexTable == null) {
            throw new IllegalArgumentException("bandUnitIndexTable is null");
        }

        this.fileId = fileId;
        this.indexFile = indexFile;
        // The data file sits in the same directory as the index file and is named from the file id
        // by EpicStoreUtils.
        this.dataFile = EpicStoreUtils.getDataFile(indexFile.getParentFile(), fileId);
        this.bandMap = bandMap;
        this.bandUnitIndexCache = bandUnitIndexCache;
        this.unitIndexHeader = unitIndexHeader;
        this.bandUnitIndexTable = bandUnitIndexTable;
    }

    /**
     * @param fileId                        file id
     * @param indexFile                     index file
     * @param bandMap                       band map
     * @param bandUnitIndexCache            band unit index cache
     * @param unitIndexHeader               unit index header
     * @param bandUnitIndexTableBuffer      low-level byte buffer for a serialized band unit index table
     */
    public static <N, B, M> UnitIndexImpl<N, B, M> interpret(int fileId, File indexFile, BandMap<B> bandMap, BandUnitIndexCache<N, B, M> bandUnitIndexCache,
                                                             UnitIndexHeader unitIndexHeader, ByteBuffer bandUnitIndexTableBuffer) throws InvalidDataException {
        if (indexFile == null) {
            throw new IllegalArgumentException("indexFile is null");
        }
        if (bandMap == null) {
            throw new IllegalArgumentException("bandMap is null");
        }
        if (unitIndexHeader == null) {
            throw new IllegalArgumentException("unitIndexHeader is null");
        }
        if (bandUnitIndexTableBuffer == null) {
            throw new IllegalArgumentException("bandUnitIndexTableBuffer is null");
        }

        // The table buffer is parsed here, before the object exists, so any InvalidDataException
        // from that parsing escapes interpret.
        UnitIndexImpl<N, B, M> unitIndexImpl = new UnitIndexImpl<>(fileId, indexFile, bandMap, bandUnitIndexCache,
                unitIndexHeader, BandUnitIndexTable.interpret(bandUnitIndexTableBuffer));
        unitIndexImpl.validate();
        return unitIndexImpl;
    }

    private void validate() throws InvalidDataException {
    }

    public int length() {
        // Used as the cache weight by UnitIndexCache: a fixed 68 plus the serialized table's byte
        // length, for example 68 + 400 = 468 for a 400-byte table.
        return 68 + bandUnitIndexTable.getBuffer().length();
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

    public long getStartSegmentId() {
        return unitIndexHeader.getStartSegmentId();
    }

    public long getEndSegmentId() {
        return unitIndexHeader.getEndSegmentId();
    }

    @Override
    public List<BandIdentity<B>> getBandIdentities() {
        // The order follows the table's band ids. Ids that the band map cannot resolve are logged
        // and skipped, so the list can be shorter than the table.
        List<Integer> bandIds = bandUnitIndexTable.getBandIds();
        List<BandIdentity<B>> bands = new ArrayList<>(bandIds.size());
        for (int bandId : bandIds) {
            BandIdentity<B> bandIdentity = bandMap.getBandIdentity(bandId);
            if (bandIdentity != null) {
                bands.add(bandIdentity);
            } else {
                LOGGER.warn("unknown band id: " + bandId);
            }
        }
        return bands;
    }

    @Override
    public BandUnitIndex<N, B, M> getBandUnitIndex(BandIdentity<B> bandIdentity, EpicQueryTracer queryTracer) {
        if (bandIdentity == null) {
            throw new IllegalArgumentException("bandIdentity is null");
        }
        try {
            // A null pair means the table has no entry for this band id, and that is reported as
            // an absent band.
            ImmutablePair<Integer, Integer> startEndOffsets = bandUnitIndexTable.getDataStartEndOffsets(bandIdentity.getBandId());
            if (startEndOffsets == null) {
                return null;
            }
            int startOffset = startEndOffsets.getFirst();
            int endOffset = startEndOffsets.getSecond();
            // For a table entry with start 100 and end 160, the cache is asked for 60 bytes at
            // offset 100, keyed together with the index file and the band identity.
            int length = endOffset - startOffset;

            return bandUnitIndexCache.get(indexFile, bandIdentity, getDataHandlerId(), startOffset, length, queryTracer);
        } catch (NoSuchObjectException nsoe) {
            return null;
        } catch (IOException ioe) {
            LOGGER.warn("error reading index file; ignoring", ioe);
            return null;
        } catch (InvalidDataException ide) {
            LOGGER.warn("error reading index file; ignoring", ide);
            return null;
        }
    }
}

/*
 * Static helpers for a v3 store directory. They build and parse data and index filenames made of
 * eight lowercase hex digits plus a suffix, and they give file filters that select only such
 * regular files. They also create CRC32 checksums and id/time ranges, pack option objects into bit
 * flags and back, and wrap units or indexes so only a segment-id range shows through. A data file
 * and an index file with the same id belong together, so getDataFileForIndexFile parses the id
 * from one name and formats it with the other suffix.
 */
package com.melritix.epic.impl.v3;

import com.melritix.commons.collection.ConvertingIterator;
import com.melritix.commons.collection.tuple.LongRange;
import com.melritix.commons.io.FileFilters;

import java.io.File;
import java.io.FileFilter;
import java.util.Iterator;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

final class EpicStoreUtils
{

    private static final String DATA_FILE_SUFFIX = ".dat";
    private static final String INDEX_FILE_SUFFIX = ".idx";
    public static final String SEGMENT_RECOVERY_LOG_FILENAME = "srlog";

    /**
     * The pattern needs exactly eight lowercase hex digits, and group 1 holds them: "0000001a.idx"
     * matches, while "0000001A.idx" and "1a.idx" do not.
     */
    public static final Pattern INDEX_FILE_PATTERN = Pattern.compile("([0-9a-f]{8})" + Pattern.quote(INDEX_FILE_SUFFIX));
    public static final Pattern DATA_FILE_PATTERN = Pattern.compile("([0-9a-f]{8})" + Pattern.quote(DATA_FILE_SUFFIX));

    /**
     * These bit flags pack BandSegmentDataOptions into one byte, and the two masks must stay on
     * distinct bits.
     */
    private static final int BSDO_COMPRESS_SAMPLE_TIMES_MASK = 0x01;
    private static final int BSDO_COMPRESS_SAMPLE_VALUE_LENGTHS_MASK = 0x02;

    public static final int UNIT_OPTIONS_RECOVERED_MASK = 0x01;

    private EpicStoreUtils()
    {
        // Nothing to do
    }

    public static Checksum createChecksum()
    {
        return new CRC32();
    }

    public static Supplier<Checksum> getChecksumFactory()
    {
        return EpicStoreUtils::createChecksum;
    }

    public static LongRange createSegmentIdRange(long start, long end)
    {
        return new LongRange(start, end, false, true);
    }

    public static LongRange createTimeRange(long start, long end)
    {
        return new LongRange(start, end, false, true);
    }

    public static FileFilter getIndexFileFilter()
    {
        return FileFilters.andFilter(FileFilters.isFileFilter(), FileFilters.regexFilter(EpicStoreUtils.INDEX_FILE_PATTERN));
    }

    public static FileFilter getDataFileFilter()
    {
        return FileFilters.andFilter(FileFilters.isFileFilter(), FileFilters.regexFilter(EpicStoreUtils.DATA_FILE_PATTERN));
    }

    /**
     * The result sits in the index file's parent directory; a name that does not match
     * INDEX_FILE_PATTERN throws RuntimeException from getIndexFileId.
     */
    public static File getDataFileForIndexFile(File indexFile)
    {
        if (indexFile == null)
            throw new IllegalArgumentException("indexFile is null");

        int fileId = getIndexFileId(indexFile);
        return getDataFile(indexFile.getParentFile(), fileId);
    }

    public static int getIndexFileId(File indexFile)
    {
        Matcher matcher = EpicStoreUtils.INDEX_FILE_PATTERN.matcher(indexFile.getName());
        if (!matcher.matches())
            throw new RuntimeException("invalid index filename: " + indexFile.getName());

        // Radix 16: "0000001a" gives 26; digits above 7fffffff are outside int range, so parseInt
        // throws NumberFormatException.
        return Integer.parseInt(matcher.group(1), 16);
    }

    public static int getDataFileId(File dataFile)
    {
        Matcher matcher = EpicStoreUtils.DATA_FILE_PATTERN.matcher(dataFile.getName());
        if (!matcher.matches())
            throw new RuntimeException("invalid data filename: " + dataFile.getName());

        return Integer.parseInt(matcher.group(1), 16);
    }

    public static File getDataFile(File dbDir, int dataFileId)
    {
        if (dbDir == null)
            throw new IllegalArgumentException("dbDir is null");

        // %08x pads to eight digits, so id 26 becomes "0000001a.dat", which DATA_FILE_PATTERN and
        // getDataFileId turn back into 26.
        return new File(dbDir, String.format("%08x%s", dataFileId, DATA_FILE_SUFFIX));
    }

    public static File getIndexFile(File dbDir, int dataFileId)
    {
        if (dbDir == null)
            throw new IllegalArgumentException("dbDir is null");

        // The id is shared with the data file, so getIndexFile(dir, 26) names "0000001a.idx"
        // beside "0000001a.dat".
        return new File(dbDir, String.format("%08x%s", dataFileId, INDEX_FILE_SUFFIX));
    }

    public static int encodeUnitOptions(UnitOptions options)
    {
        // Only the recovered bit is written; decodeUnitOptions ignores every other bit.
        int encoded = 0;
        if (options.isRecovered())
            encoded |= UNIT_OPTIONS_RECOVERED_MASK;
        return encoded;
    }

    public static UnitOptions decodeUnitOptions(int optionsData)
    {
        boolean recovered = (optionsData & UNIT_OPTIONS_RECOVERED_MASK) != 0;
        return new UnitOptions(recovered);
    }

    public static byte encodeBandSegmentDataOptions(BandSegmentDataOptions options)
    {
        int encoded = 0;
        if (options.isCompressSampleTimes())
            encoded |= BSDO_COMPRESS_SAMPLE_TIMES_MASK;
        if (options.isCompressSampleValueLengths())
            encoded |= BSDO_COMPRESS_SAMPLE_VALUE_LENGTHS_MASK;
        // At most the low two bits are set, so the byte cast loses nothing; both flags set gives
        // 0x03.
        return (byte) encoded;
    }

    public static BandSegmentDataOptions decodeBandSegmentDataOptions(byte optionsData)
    {
        boolean compressSampleTimes = (optionsData & BSDO_COMPRESS_SAMPLE_TIMES_MASK) != 0;
        boolean compressSampleValueLengths = (optionsData & BSDO_COMPRESS_SAMPLE_VALUE_LENGTHS_MASK) != 0;
        return new BandSegmentDataOptions(compressSampleTimes, compressSampleValueLengths);
    }

    /**
     * A fresh filtered iterator is built on each iterator() call, so the result can be iterated
     * again if the source can.
     */
    public static <N, B, V, M> Iterable<Unit<N, B, V, M>> filterBySegmentIdRange(final Iterable<Unit<N, B, V, M>> units, final long startSegmentId, final long endSegmentId)
    {
        return new Iterable<Unit<N, B, V, M>>()
        {
            @Override
            public Iterator<Unit<N, B, V, M>> iterator()
            {
                return filterBySegmentIdRange(units.iterator(), startSegmentId, endSegmentId);
            }
        };
    }

    public static <N, B, V, M> Iterator<Unit<N, B, V, M>> filterBySegmentIdRange(final Iterator<Unit<N, B, V, M>> units, final long startSegmentId, final long endSegmentId)
    {
        // Each unit is mapped lazily, as it is fetched, to its sub-unit for the range; no unit is
        // dropped here.
        return new ConvertingIterator<>(units, (index) -> index.subUnitBySegmentIdRange(startSegmentId, endSegmentId));
    }

    public static <N, B, M> UnitIndex<N, B, M> filterBySegmentIdRange(UnitIndex<N, B, M> index, long startSegmentId, long endSegmentId)
    {
        // The index is not copied; SubUnitIndex gets it along with the range bounds.
        return new SubUnitIndex<>(index, startSegmentId, endSegmentId);
    }

}

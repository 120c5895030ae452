/*
 * Registry mapping numeric compression type ids to Compressor instances. The static initializer
 * builds one instance of each of the eight compressors and freezes them into an id-keyed map,
 * which getCompressorForTypeId and getCompressors read. The individual getters instead build a new
 * Compressor on every call, and getDefaultCompressor picks the id 4 LZ4 block compressor.
 */
package com.melritix.epic.impl.compressor;

import com.melritix.commons.collection.ImmutableMapBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public final class Compressors
{
    /**
     * Each id must be distinct: makeCompressorMap keys the map by it through getCompressionTypeId,
     * and getCompressorForTypeId finds compressors by it.
     */
    public static final int NULL_BLOCK_COMPRESSION_TYPE_ID = 0;

    public static final int IQ80_SNAPPY_STREAM_COMPRESSION_TYPE_ID = 1;
    public static final int GZIP_JDK_STREAM_COMPRESSION_TYPE_ID = 2;

    public static final int XERIAL_SNAPPY_BLOCK_COMPRESSION_TYPE_ID = 3;
    public static final int JNICOMPRESSIONS_LZ4_BLOCK_COMPRESSION_TYPE_ID = 4;
    public static final int JPOUNTZ_LZ4_BLOCK_COMPRESSION_TYPE_ID = 5;
    public static final int JPOUNTZ_LZ4_HC_BLOCK_COMPRESSION_TYPE_ID = 6;
    public static final int JDK_DEFLATE_BLOCK_COMPRESSION_TYPE_ID = 7;

    private static final Map<Integer, Compressor> COMPRESSOR_MAP;

    static {
        // Runs once at class load, so every lookup shares the same Compressor objects.
        COMPRESSOR_MAP = makeCompressorMap();
    }

    private Compressors()
    {
    }

    public static Compressor getCompressorForTypeId(int compressionTypeId)
    {
        // An unknown id, such as 8 or -1, raises NoSuchElementException rather than returning
        // null.
        final Compressor compressor = COMPRESSOR_MAP.get(compressionTypeId);
        if (compressor == null) {
            throw new NoSuchElementException("no compressor for type: " + compressionTypeId);
        }
        return compressor;
    }

    public static List<Compressor> getCompressors()
    {
        // A new list on each call, so callers may change it without touching the shared map.
        return new ArrayList<>(COMPRESSOR_MAP.values());
    }

    public static Compressor getDefaultCompressor()
    {
        // Builds a fresh instance rather than returning the one in the map, so it has the same id
        // but is not the same object.
        return getJnicompressionsLz4BlockCompressor();
    }

    public static Compressor getNullBlockCompressor()
    {
        return new Compressor(NULL_BLOCK_COMPRESSION_TYPE_ID, "Null/Block", new NullBlockCompressor());
    }

    public static Compressor getIq80SnappyStreamCompressor()
    {
        return new Compressor(IQ80_SNAPPY_STREAM_COMPRESSION_TYPE_ID, "Iq80Snappy/Stream", new Iq80SnappyStreamCompressor());
    }

    public static Compressor getGzipJdkCompressor()
    {
        return new Compressor(GZIP_JDK_STREAM_COMPRESSION_TYPE_ID, "GzipJdk/Stream", new GzipJdkStreamCompressor());
    }

    public static Compressor getXerialSnappyBlockCompressor()
    {
        return new Compressor(XERIAL_SNAPPY_BLOCK_COMPRESSION_TYPE_ID, "XerialSnappy/Block", new XerialSnappyBlockCompressor());
    }

    public static Compressor getJnicompressionsLz4BlockCompressor()
    {
        return new Compressor(JNICOMPRESSIONS_LZ4_BLOCK_COMPRESSION_TYPE_ID, "JnicompressionsLz4/Block", new Lz4BlockCompressor());
    }

    public static Compressor getJpountzLz4BlockCompressor()
    {
        return new Compressor(JPOUNTZ_LZ4_BLOCK_COMPRESSION_TYPE_ID, "JpountzLz4/Block", new JpountzLz4BlockCompressor());
    }

    public static Compressor getJpountzLz4HcBlockCompressor()
    {
        return new Compressor(JPOUNTZ_LZ4_HC_BLOCK_COMPRESSION_TYPE_ID, "JpountzLz4Hc/Block", new JpountzLz4HcBlockCompressor());
    }

    public static Compressor getJdkDeflateBlockCompressor()
    {
        return new Compressor(JDK_DEFLATE_BLOCK_COMPRESSION_TYPE_ID, "JdkDeflate/Block", new JdkDeflateBlockCompressor());
    }

    private static Map<Integer, Compressor> makeCompressorMap()
    {
        final ImmutableMapBuilder<Integer, Compressor> map = new ImmutableMapBuilder<>();
        // A compressor can be found by type id only if its getter appears in this list.
        List<Compressor> compressors = Arrays.asList(
                getNullBlockCompressor(),
                getIq80SnappyStreamCompressor(),
                getGzipJdkCompressor(),
                getXerialSnappyBlockCompressor(),
                getJnicompressionsLz4BlockCompressor(),
                getJpountzLz4BlockCompressor(),
                getJpountzLz4HcBlockCompressor(),
                getJdkDeflateBlockCompressor());
        for (Compressor compressor : compressors) {
            map.put(compressor.getCompressionTypeId(), compressor);
        }
        return map.freeze();
    }
}

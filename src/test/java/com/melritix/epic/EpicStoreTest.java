/*
 * Exercises EpicStoreImpl on disk in a temporary directory: samples are written, the store is
 * closed and reopened, and the samples are read back by band. The other tests damage the files
 * between sessions by flipping one byte in the index or data file, cutting the last byte of a data
 * file, or deleting the index. They then check what a reopened store reads and whether the files
 * survive. Every store comes from open, so all tests share the same data manager, size limits and
 * format version. Each store is closed in finally before its files are inspected or changed.
 */
package com.melritix.epic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.io.serializer.Serializers;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.epic.impl.common.EpicStoreConfig;
import com.melritix.epic.impl.common.EpicStoreImpl;
import com.melritix.epic.impl.common.EpicVersions;
import com.melritix.epic.impl.datahandler.DataHandlerImpl;
import com.melritix.epic.impl.datahandler.DataManager;
import com.melritix.epic.impl.datahandler.DataManagerImpl;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The store as EpicStoreMain uses it: V4 files, Void nodes, Integer bands and values.
 */
class EpicStoreTest {

    /**
     * One data manager shared by every store; its serializers match the Void node, Integer band
     * and Integer value types.
     */
    private static final DataManager<Void, Integer, Integer, Void> DATA_MANAGER = new DataManagerImpl<>(
            new DataHandlerImpl<>(0, Serializers.VOID_SERIALIZER, Serializers.INTEGER_SERIALIZER, Serializers.INTEGER_SERIALIZER, null));

    /**
     * Both bands hang off the root path and are told apart by keys 1 and 2. Path is spelled out in
     * full because java.nio.file.Path is imported.
     */
    private static final BandPath<Void, Integer> BAND_1 = new BandPath<>(com.melritix.epic.Path.root(), 1);
    private static final BandPath<Void, Integer> BAND_2 = new BandPath<>(com.melritix.epic.Path.root(), 2);

    @TempDir
    Path tempDir;

    @Test
    void writesSamplesAndReadsThemBackAfterReopen() throws Exception {
        File storeDir = tempDir.toFile();

        EpicStore<Void, Integer, Integer, Void> store = open(storeDir);
        try {
            store.insertSamples(
                    new Sample<>(BAND_1, 1_000L, 10),
                    new Sample<>(BAND_2, 1_500L, 20),
                    new Sample<>(BAND_1, 2_000L, 11));
        } finally {
            store.close();
        }

        // The files are searched for only after close has returned.
        assertTrue(filesEndingWith(storeDir, ".dat").length > 0, "no data file written");
        assertTrue(filesEndingWith(storeDir, ".idx").length > 0, "no index file written");

        store = open(storeDir);
        try {
            // Compared as sets, so the order returned by queryBandPaths is not checked.
            assertEquals(new HashSet<>(Arrays.asList(BAND_1, BAND_2)), new HashSet<>(store.queryBandPaths()));
            // Samples of one band come back in time order, without the other band's sample at
            // 1500.
            assertEquals(Arrays.asList("1000=10", "2000=11"), samples(store, BAND_1));
            assertEquals(Arrays.asList("1500=20"), samples(store, BAND_2));
            // The earliest sample time over both bands.
            assertEquals(Long.valueOf(1_000L), store.queryBandTimeRangeStart());
        } finally {
            store.close();
        }
    }

    @Test
    void corruptIndexFileIsRebuiltFromItsDataFile() throws Exception {
        File storeDir = tempDir.toFile();
        writeOneSample(storeDir);

        // A byte inside the 60-byte index header (the data handler id) fails the header checksum.
        File indexFile = filesEndingWith(storeDir, ".idx")[0];
        flipByte(indexFile, 16);

        EpicStore<Void, Integer, Integer, Void> store = open(storeDir);
        try {
            // The sample is still read, so the store rebuilt its index from the data file instead
            // of failing to open.
            assertEquals(Arrays.asList("1000=10"), samples(store, BAND_1));
        } finally {
            store.close();
        }
        assertTrue(indexFile.exists(), "index file not rebuilt");
    }

    @Test
    void indexFileWithCorruptNodeCountIsRebuiltFromItsDataFile() throws Exception {
        File storeDir = tempDir.toFile();
        writeOneSample(storeDir);

        // The node count follows the 60-byte header and its 8-byte checksum; a flipped high byte
        // makes it negative.
        File indexFile = filesEndingWith(storeDir, ".idx")[0];
        flipByte(indexFile, 68);

        EpicStore<Void, Integer, Integer, Void> store = open(storeDir);
        try {
            assertEquals(Arrays.asList("1000=10"), samples(store, BAND_1));
        } finally {
            store.close();
        }
    }

    @Test
    void dataFileWithForeignHeaderIsLeftAloneAndNotRead() throws Exception {
        File storeDir = tempDir.toFile();
        writeOneSample(storeDir);

        // A file whose signature is not this store's may belong to another store: it is neither
        // read nor deleted.
        File dataFile = filesEndingWith(storeDir, ".dat")[0];
        // Offset 0 lies inside the signature mentioned above.
        flipByte(dataFile, 0);

        EpicStore<Void, Integer, Integer, Void> store = open(storeDir);
        try {
            // Nothing is read from the changed file, so the store knows no band.
            assertTrue(store.queryBandPaths().isEmpty());
        } finally {
            store.close();
        }
        assertTrue(dataFile.exists(), "foreign data file deleted");
    }

    @Test
    void missingIndexIsRebuiltWithoutAnIncompleteLastSegment() throws Exception {
        File storeDir = tempDir.toFile();

        EpicStore<Void, Integer, Integer, Void> store = open(storeDir);
        try {
            store.insertSamples(new Sample<>(BAND_1, 1_000L, 10));
            // Ends the first segment, so the second sample starts a new, last segment.
            store.closeSegment();
            store.insertSamples(new Sample<>(BAND_1, 2_000L, 11));
        } finally {
            store.close();
        }

        // As after a crash while the last segment was written: its tail and the index are gone.
        File dataFile = filesEndingWith(storeDir, ".dat")[0];
        try (RandomAccessFile raf = new RandomAccessFile(dataFile, "rw")) {
            // Dropping one byte leaves the last segment short.
            raf.setLength(raf.length() - 1);
        }
        for (File indexFile : filesEndingWith(storeDir, ".idx")) {
            assertTrue(indexFile.delete());
        }

        store = open(storeDir);
        try {
            // Only the sample from the complete first segment survives the rebuild.
            assertEquals(Arrays.asList("1000=10"), samples(store, BAND_1));
        } finally {
            store.close();
        }
    }

    /**
     * Opens a V4 store in the given directory with a data segment limit of 16384 and a data file
     * limit of 1048576 (1024 × 1024).
     */
    private static EpicStore<Void, Integer, Integer, Void> open(File storeDir) throws EpicStoreException {
        EpicStoreConfig config = new EpicStoreConfig(storeDir)
                .setMaxDataSegmentLength(16384)
                .setMaxDataFileLength(1048576);
        return new EpicStoreImpl<>(DATA_MANAGER, config, EpicVersions.V4);
    }

    private static void writeOneSample(File storeDir) throws EpicStoreException {
        EpicStore<Void, Integer, Integer, Void> store = open(storeDir);
        try {
            store.insertSamples(new Sample<>(BAND_1, 1_000L, 10));
        } finally {
            store.close();
        }
    }

    /**
     * Reads all samples of one band as time=value strings, for example 1000=10. The dispose call
     * in finally releases the iterator even when a read fails.
     */
    private static List<String> samples(EpicStore<Void, Integer, Integer, Void> store, BandPath<Void, Integer> bandPath) throws EpicStoreException {
        List<String> result = new ArrayList<>();
        ResourceIterator<Sample<Void, Integer, Integer>> samples = store.querySamples(new EpicQueryParams<>(bandPath));
        try {
            while (samples.hasNext()) {
                Sample<Void, Integer, Integer> sample = samples.next();
                result.add(sample.getTime() + "=" + sample.getValue());
            }
        } finally {
            samples.dispose();
        }
        return result;
    }

    /**
     * Collects matching files from dir and its subdirectories. listFiles gives null when dir
     * cannot be listed, which adds no files. The HashSet leaves the order open, so [0] is an
     * arbitrary match if there are several.
     */
    private static File[] filesEndingWith(File dir, String suffix) {
        Set<File> files = new HashSet<>();
        File[] listed = dir.listFiles();
        if (listed != null) {
            for (File file : listed) {
                if (file.isDirectory()) {
                    files.addAll(Arrays.asList(filesEndingWith(file, suffix)));
                } else if (file.getName().endsWith(suffix)) {
                    files.add(file);
                }
            }
        }
        return files.toArray(new File[0]);
    }

    /**
     * Inverts all eight bits of one byte in place, so 0x12 becomes 0xED. The second seek is needed
     * because read moves the file pointer past the byte. The offset must be inside the file: at
     * the end, read returns -1 and 0x00 would be written.
     */
    private static void flipByte(File file, long offset) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek(offset);
            int b = raf.read();
            raf.seek(offset);
            raf.write(b ^ 0xFF);
        }
    }
}

/*
 * Benchmarks an epic store by writing and reading samples. Each data set pairs a data handler with
 * endless seeded iterators that pick band paths and values. The read/write tests build a fresh
 * numbered store directory under the root test directory, start reader threads that query a
 * sliding time window while the calling thread inserts samples, and then log throughput. The read
 * tests open an existing store directory, count every sample with a recursive query and time the
 * pass through time(). main runs ten read passes over the first store directory that getEpicStore
 * finds under the root.
 */
package com.melritix.epic;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.io.serializer.Serializers;
import com.melritix.commons.lang.Unit;
import com.melritix.commons.text.MetricSystemFormat;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.Log4jPattern;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.epic.impl.common.EpicStoreConfig;
import com.melritix.epic.impl.common.EpicStoreImpl;
import com.melritix.epic.impl.common.EpicVersionDesc;
import com.melritix.epic.impl.common.EpicVersions;
import com.melritix.epic.impl.compressor.Compressors;
import com.melritix.epic.impl.datahandler.DataHandler;
import com.melritix.epic.impl.datahandler.DataHandlerImpl;
import com.melritix.epic.impl.datahandler.DataManager;
import com.melritix.epic.impl.datahandler.DataManagerImpl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All members are static, so every test shares the constants below and the root test directory.
 */
public class EpicStorePerf {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Store format version passed to every EpicStoreImpl opened here.
     */
    private static final EpicVersionDesc EPIC_VERSIONS = EpicVersions.V4;
    /**
     * Parent of all test stores: makeTestDir creates numbered children in it, deleteData empties
     * it, and main picks an existing store from it.
     */
    private static final File ROOT_TEST_DIR = new File("c:\\dev\\epicstoreperf");
    /**
     * Handler for Void nodes, String bands, Integer values and Void meta, wrapped by DATA_MANAGER.
     */
    private static final DataHandler<Void,String,Integer,Void> DATA_HANDLER = new DataHandlerImpl<>(0, Serializers.VOID_SERIALIZER, Serializers.STRING_SERIALIZER, Serializers.INTEGER_SERIALIZER, null);
    /**
     * Used only by readSamples; the other tests build a manager from the handler of their own data
     * set.
     */
    private static final DataManager<Void,String,Integer,Void> DATA_MANAGER = new DataManagerImpl<>(DATA_HANDLER);

    /**
     * Logs to the console at INFO, so every result line below goes to standard output.
     */
    public static void main(String... args) throws Exception {
        Log4jUtils.configureConsoleAppender(Level.INFO, Log4jPattern.PLAIN);
        try {
            final long writeSamples = 100 * 1000 * 1000;
            final List<Integer> readerCounts = Arrays.asList(0);

            //-- read tests --
            readTests(makeStringStringTestSet(16).getDataHandler(), getEpicStore(ROOT_TEST_DIR, null), 10);
        } catch (Throwable t) {
            // Catching Throwable gets errors as well as exceptions into the log before the finally
            // block exits.
            LOGGER.error("", t);
        } finally {
            LOGGER.info("done.");
            // System.exit ends the JVM even while non-daemon reader threads are still running, and
            // it exits with status 0 after a logged failure too.
            System.exit(0);
        }
    }

    //=================================================================================================================
    // datasets
    //=================================================================================================================
    private static <N,B> List<BandPath<N,B>> makeBandPaths(List<B> bands) {
        // Every band path hangs directly off the one shared root path, one path per band, in list
        // order.
        Path<N> root = Path.root();
        return bands.stream().map(
            b -> new BandPath<>(root, b)
        ).collect(Collectors.toList());
    }

    /**
     * Smallest data set: one unit band and one unit value, so each sample differs only in its
     * time.
     */
    private static final TestSet<Unit,Unit,Unit,Void> makeUnitUnitUnitTestSet() {
        DataHandler<Unit,Unit,Unit,Void> dataHandler = new DataHandlerImpl<>(0, Serializers.UNIT_SERIALIZER, Serializers.UNIT_SERIALIZER, Serializers.UNIT_SERIALIZER, null);
        // A fixed seed makes runs repeat. The same Random feeds the band selector and the value
        // generator, so their draws interleave and depend on the order of next() calls.
        Random random = new Random(32423);
        Iterator<BandPath<Unit,Unit>> bandSelector = selector(random, makeBandPaths(Arrays.asList(Unit.unit())));
        Iterator<Unit> valueGenerator = selector(random, Arrays.asList(Unit.unit()));
        return new TestSet<>(dataHandler, bandSelector, valueGenerator);
    }

    /**
     * One unit band with random byte values.
     */
    private static final TestSet<Unit,Unit,Byte,Void> makeUnitByteTestSet() {
        DataHandler<Unit,Unit,Byte,Void> dataHandler = new DataHandlerImpl<>(0, Serializers.UNIT_SERIALIZER, Serializers.UNIT_SERIALIZER, Serializers.BYTE_SERIALIZER, null);
        Random random = new Random(32423);
        Iterator<BandPath<Unit,Unit>> bandSelector = selector(random, makeBandPaths(Arrays.asList(Unit.unit())));
        Iterator<Byte> valueGenerator = byteGenerator(random);
        return new TestSet<>(dataHandler, bandSelector, valueGenerator);
    }

    /**
     * Byte bands with unit values.
     */
    private static final TestSet<Unit,Byte,Unit,Void> makeByteUnitTestSet() {
        DataHandler<Unit,Byte,Unit,Void> dataHandler = new DataHandlerImpl<>(0, Serializers.UNIT_SERIALIZER, Serializers.BYTE_SERIALIZER, Serializers.UNIT_SERIALIZER, null);
        Random random = new Random(32423);
        final int bandCount = 100;
        // takeUnique is needed because a byte has only 256 values: 100 plain draws would likely
        // repeat and give fewer distinct bands. bandCount must stay at or below 256 or takeUnique
        // never returns.
        Iterator<BandPath<Unit,Byte>> bandSelector = selector(random, makeBandPaths(takeUnique(byteGenerator(random), bandCount)));
        Iterator<Unit> valueGenerator = selector(random, Arrays.asList(Unit.unit()));
        return new TestSet<>(dataHandler, bandSelector, valueGenerator);
    }

    /**
     * Byte bands and byte values, both drawn from the one Random.
     */
    private static final TestSet<Unit,Byte,Byte,Void> makeByteByteTestSet() {
        DataHandler<Unit,Byte,Byte,Void> dataHandler = new DataHandlerImpl<>(0, Serializers.UNIT_SERIALIZER, Serializers.BYTE_SERIALIZER, Serializers.BYTE_SERIALIZER, null);
        Random random = new Random(32423);
        final int bandCount = 100;
        Iterator<BandPath<Unit,Byte>> bandSelector = selector(random, makeBandPaths(takeUnique(byteGenerator(random), bandCount)));
        Iterator<Byte> valueGenerator = byteGenerator(random);
        return new TestSet<>(dataHandler, bandSelector, valueGenerator);
    }

    /**
     * String bands: 100 random 16-character names from the 62 letters and digits.
     */
    private static final TestSet<Unit,String,Byte,Void> makeStringByteTestSet() {
        DataHandler<Unit,String,Byte,Void> dataHandler = new DataHandlerImpl<>(0, Serializers.UNIT_SERIALIZER, Serializers.STRING_SERIALIZER, Serializers.BYTE_SERIALIZER, null);
        Random random = new Random(32423);
        final int bandCount = 100;
        final int bandLength = 16;
        final String bandAlphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        // Plain take is used here; with 62^16 possible names a repeat is unlikely, but duplicates
        // are not excluded.
        Iterator<BandPath<Unit,String>> bandSelector = selector(random, makeBandPaths(take(stringGenerator(random, bandLength, bandAlphabet), bandCount)));
        Iterator<Byte> valueGenerator = byteGenerator(random);
        return new TestSet<>(dataHandler, bandSelector, valueGenerator);
    }

    /**
     * String bands with Integer values taken from a fixed pool.
     */
    private static final TestSet<Unit,String,Integer,Void> makeStringIntegerTestSet() {
        DataHandler<Unit,String,Integer,Void> dataHandler = new DataHandlerImpl<>(0, Serializers.UNIT_SERIALIZER, Serializers.STRING_SERIALIZER, Serializers.INTEGER_SERIALIZER, null);
        Random random = new Random(32423);
        final int bandCount = 100;
        final int bandLength = 16;
        final int valueCount = 20000;
        final String bandAlphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Iterator<BandPath<Unit,String>> bandSelector = selector(random, makeBandPaths(take(stringGenerator(random, bandLength, bandAlphabet), bandCount)));
        // 20000 random ints are drawn once and then picked uniformly with replacement, so values
        // repeat across samples.
        Iterator<Integer> valueGenerator = selector(random, take(integerGenerator(random), valueCount));
        return new TestSet<>(dataHandler, bandSelector, valueGenerator);
    }

    /**
     * valueLength sets the length of every value string; main passes 16.
     */
    private static final TestSet<Unit,String,String,Void> makeStringStringTestSet(int valueLength) {
        DataHandler<Unit,String,String,Void> dataHandler = new DataHandlerImpl<>(0, Serializers.UNIT_SERIALIZER, Serializers.STRING_SERIALIZER, Serializers.STRING_SERIALIZER, null);
        Random random = new Random(32423);
        final int bandCount = 100;
        final int bandLength = 16;
        final int valueCount = 20000;
        final String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Iterator<BandPath<Unit,String>> bandSelector = selector(random, makeBandPaths(take(stringGenerator(random, bandLength, alphabet), bandCount)));
        // Value strings come from a pool of 20000, drawn after the band names from the same
        // Random.
        Iterator<String> valueGenerator = selector(random, take(stringGenerator(random, valueLength, alphabet), valueCount));
        return new TestSet<>(dataHandler, bandSelector, valueGenerator);
    }

    //=================================================================================================================
    // file reader
    //=================================================================================================================
    private static EpicStoreConfig makeEpicStoreConfig(File storeDir) {
        // Each setter's result is reassigned, so this works whether the config is changed in place
        // or copied. The sizes are byte counts: 128L * 1024 * 1024 = 134,217,728, and the L suffix
        // keeps the products in long arithmetic.
        EpicStoreConfig config = new EpicStoreConfig(storeDir);
        config = config.setMaxDataSegmentLength(128L * 1024 * 1024);
        config = config.setMaxMetaIndexCacheSize(32L * 1024 * 1024);
        config = config.setMaxIndexCacheSize(100L * 1024 * 1024);
        config = config.setCompressSampleTimes(true);
        config = config.setCompressSampleValueLengths(true);
        config = config.setCompressor(Compressors.getJdkDeflateBlockCompressor());
        return config;
    }

    /**
     * Counts every sample in an existing store with one reader thread, using the fixed
     * Void/String/Integer/Void types of DATA_MANAGER.
     */
    private static void readSamples(final File dir) throws Exception {
        final int threadCount = 1;
        final EpicStore<Void,String,Integer,Void> epicStore = new EpicStoreImpl<>(DATA_MANAGER, makeEpicStoreConfig(dir), EPIC_VERSIONS);
        final String testName = String.format("read test, dir = %s, threads = %,d", dir, threadCount);
        time(testName, "samples", new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                final AtomicLong samplesRead = new AtomicLong();
                // The latch count of 1 equals threadCount; they must change together for await to
                // wait on every reader.
                final CountDownLatch doneLatch = new CountDownLatch(1);
                for (int threadId = 0; threadId < threadCount; ++ threadId) {
                    final int threadIdFinal = threadId;
                    final Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int sampleCount = 0;
                                // try-with-resources closes the iterator on both normal and
                                // exceptional exit. The query sets only node recursion and no band
                                // or time restriction.
                                try (ResourceIterator<? extends Sample<Void, String, ?>> samples = epicStore.querySamples(new EpicQueryParams().setRecurseNodes(true))) {
                                    while (samples.hasNext()) {
                                        Sample<Void, String, ?> sample = samples.next();
                                        ++ sampleCount;
                                    }
                                }
                                // Each thread adds its total once after its loop, so the shared
                                // counter is touched once per thread, not once per sample.
                                samplesRead.addAndGet(sampleCount);

                            } catch (Exception e) {
                                LOGGER.error("file read failed", e);
                            } finally {
                                // Counting down in finally lets await return even when the read
                                // throws; the result then includes nothing from the failed thread.
                                doneLatch.countDown();
                            }
                        }
                    });
                    thread.start();
                }
                doneLatch.await();
                // The total becomes the unit count that time() divides by elapsed seconds.
                return samplesRead.get();
            }
        });
        // Closing after time() returns keeps the cost of close out of the measured time.
        epicStore.close();
    }

    //=================================================================================================================
    // writing/reading tests
    //=================================================================================================================
    public static class TestSet<N,B,V,M> {
        /**
         * Both iterators are stateful and endless; a TestSet reused across tests continues its
         * sequences rather than restarting them.
         */
        private final DataHandler<N,B,V,M> dataHandler;
        private final Iterator<BandPath<N,B>> bandSelector;
        private final Iterator<V> valueGenerator;

        public TestSet(DataHandler<N,B,V,M> dataHandler, Iterator<BandPath<N,B>> bandSelector, Iterator<V> valueGenerator) {
            this.dataHandler = dataHandler;
            this.bandSelector = bandSelector;
            this.valueGenerator = valueGenerator;
        }

        public DataHandler<N,B,V,M> getDataHandler() {
            return dataHandler;
        }

        public Iterator<BandPath<N,B>> getBandSelector() {
            return bandSelector;
        }

        public Iterator<V> getValueGenerator() {
            return valueGenerator;
        }
    }

    /**
     * stress selects an endless loop of tests, and warmup has no effect in that branch.
     */
    public static <N,B,V,M> void readWriteTests(TestSet<N,B,V,M> testSet, final long writeSamples, final List<Integer> readerCounts, final boolean warmup, final boolean stress) throws Exception {
        if (stress) {
            // The outer class reads the private fields directly instead of through the getters.
            readWriteStressTest(testSet.dataHandler, testSet.bandSelector, testSet.valueGenerator, writeSamples, readerCounts);
        } else {
            readWriteTests(testSet.dataHandler, testSet.bandSelector, testSet.valueGenerator, writeSamples, readerCounts, warmup);
        }
    }

    /**
     * Never returns normally: each round runs one test per reader count with a read window of the
     * last second, then empties the root directory. Only an exception ends it.
     */
    private static <N,B,V,M> void readWriteStressTest(final DataHandler<N,B,V,M> dataHandler, final Iterator<BandPath<N,B>> bandSelector, final Iterator<V> valueGenerator, final long writeSamples, final List<Integer> readerCounts) throws Exception {
        final boolean csvOutput = true;
        for (int iter = 0; ; iter++) {
            LOGGER.info(String.format("Running test #%s", iter));

            for (int readerCount : readerCounts) {
                readWriteTest(dataHandler, bandSelector, valueGenerator, writeSamples, readerCount, -1000, 1000, csvOutput);
            }

            deleteData(10, 5000);
        }
    }

    /**
     * Tries up to maxAttempts deletions and sleeps only before retries. With 10 attempts and 5000
     * ms that is at most 9 sleeps, 45 s, before the RuntimeException.
     */
    private static void deleteData(int maxAttempts, long sleepInterval) {
        for (int i = 0; i < maxAttempts; ++ i) {
            if (i > 0) {
                LOGGER.info("failed to delete test data; retrying...");
                ThreadUtils.sleepUninterruptibly(sleepInterval);
            }
            if (FileUtils.deleteChildrenRecursively(ROOT_TEST_DIR)) {
                return;
            }
        }
        throw new RuntimeException("failed to delete data");
    }

    /**
     * Warmup runs three passes with one reader; their result rows are logged before the CSV header
     * and are not separated from the real runs.
     */
    private static <N,B,V,M> void readWriteTests(final DataHandler<N,B,V,M> dataHandler, final Iterator<BandPath<N,B>> bandSelector, final Iterator<V> valueGenerator, final long writeSamples, final List<Integer> readerCounts, final boolean warmup) throws Exception {
        final boolean csvOutput = true;

        if (warmup) {
            LOGGER.info("warmup");
            for (int i = 0; i < 3; ++ i) {
                readWriteTest(dataHandler, bandSelector, valueGenerator, writeSamples, 1, -1000, 1000, csvOutput);
            }
        }

        LOGGER.info("running read/write tests");
        if (csvOutput) {
            // The column order matches the CSV format string in readWriteTest.
            LOGGER.info("write samples; reader threads; read start; read end; time; wrote samples; read samples; wrote samples/s; read samples/s; total read samples/s");
        }

        for (int readerCount : readerCounts) {
            readWriteTest(dataHandler, bandSelector, valueGenerator, writeSamples, readerCount, -1000, 1000, csvOutput);
        }
    }

    /**
     * Opens a new store in a fresh directory, runs readers against it while this thread writes
     * writeSamples samples, waits for the readers, closes the store and logs the counts and rates.
     */
    private static <N,B,V,M> void readWriteTest(final DataHandler<N,B,V,M> dataHandler, final Iterator<BandPath<N,B>> bandSelector, final Iterator<V> valueGenerator, final long writeSamples, final int readThreadCount, final long readStartOffsetMillis, final long readLengthMillis, final boolean csvOutput) throws Exception {
        final File dir = makeTestDir("readWriteTest");
        Format timeFormat = new MetricSystemFormat("s", false);
        // Offsets are turned into seconds for display: with -1000 and 1000 the range shows -1.0 s
        // to 0.0 s relative to the current time. testName is logged only when csvOutput is false.
        final String testName = String.format("read/write test, writing %,d samples, %,d readers, read range [%s, %s)", writeSamples, readThreadCount, timeFormat.format(readStartOffsetMillis / 1000.0), timeFormat.format((readStartOffsetMillis + readLengthMillis) / 1000.0));
        DataManager<N,B,V,M> dataManager = new DataManagerImpl<>(dataHandler);
        final EpicStore<N,B,V,M> epicStore = new EpicStoreImpl<>(dataManager, makeEpicStoreConfig(dir), EPIC_VERSIONS);
        // One count per reader; with zero readers the later await returns at once.
        final CountDownLatch readDoneLatch = new CountDownLatch(readThreadCount);
        final CountDownLatch writeDoneLatch = new CountDownLatch(1);
        final AtomicLong readSampleCount = new AtomicLong();

        // The clock starts before the readers are launched, so thread start-up counts in the
        // elapsed time.
        long startNanos = System.nanoTime();

        //-- start readers --
        for (int threadId = 0; threadId < readThreadCount; ++ threadId) {
            String threadName = "Reader-" + threadId;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long samplesRead = 0;
                    try {
                        // Readers keep querying until the writer's latch reaches zero; each pass
                        // recomputes its window from the wall clock.
                        while (writeDoneLatch.getCount() != 0) {
                            // With offset -1000 and length 1000 at time T the window is [T-1000,
                            // T), the last second of writes.
                            long readStart = System.currentTimeMillis() + readStartOffsetMillis;
                            long readEnd = readStart + readLengthMillis;
                            // Band paths in the window are found first, then samples for just
                            // those bands in the same window.
                            List<BandPath<N,B>> bandPaths = epicStore.queryBandPaths(new EpicQueryParams().setTimeRange(readStart, readEnd));
                            ResourceIterator<Sample<N,B,V>> samples = epicStore.querySamples(new EpicQueryParams(bandPaths).setTimeRange(readStart, readEnd));
                            while (samples.hasNext()) {
                                samples.next();
                                samplesRead++;

                                // every 1024 samples, stop reading once the writer has finished
                                if ((samplesRead & 1023) == 0) {
                                    // The mask test passes at 1024, 2048, 3072 and so on, when the
                                    // low ten bits are zero, so the latch is read once per 1024
                                    // samples instead of once per sample.
                                    if (writeDoneLatch.getCount() == 0) {
                                        // Disposing the iterator once writing is over lets the
                                        // outer while loop see the zero latch and stop.
                                        samples.dispose();
                                    }
                                }
                            }
                        }
                    } catch (Throwable t) {
                        LOGGER.error("reader failed", t);
                    } finally {
                        // The partial count is added even after a failure, and the countDown in
                        // finally keeps the writer's await from hanging on a failed reader.
                        readSampleCount.addAndGet(samplesRead);
                        readDoneLatch.countDown();
                    }
                }
            }, threadName).start();
        }

        //-- write samples --
        long wroteSamples = 0;
        try {
            for (int i = 0; i < writeSamples; ++ i) {
                // Bands and values come from the shared endless iterators, so consecutive tests
                // draw different sequences.
                BandPath<N,B> bandPath = bandSelector.next();
                // Samples are stamped with the same wall clock the readers use, so the readers'
                // last-second window covers fresh writes.
                long sampleTime = System.currentTimeMillis();
                V value = valueGenerator.next();
                epicStore.insertSamples(new Sample<>(bandPath, sampleTime, value));
                // Only successful inserts are counted, so after a writer failure wroteSamples is
                // below writeSamples.
                ++ wroteSamples;
            }
        } catch (Exception e) {
            LOGGER.error("writer failed", e);
        } finally {
            // Counting down in finally stops the readers even when writing fails partway.
            writeDoneLatch.countDown();
        }

        //-- wait for readers --
        readDoneLatch.await();

        // The store is closed before the clock stops, so close time is part of the elapsed time
        // used for the rates.
        epicStore.close();

        long elapsedNanos = System.nanoTime() - startNanos;
        double elapsedSeconds = elapsedNanos / 1000000000.0;
        long readSamples = readSampleCount.get();

        if (csvOutput) {
            // The per-reader rate divides by readThreadCount times seconds. For example, 2,000,000
            // read samples by 4 readers in 10 s gives 50,000/s per reader and 200,000/s in total.
            // With 0 readers, 0 / 0.0 is NaN, and the cast makes it 0.
            LOGGER.info(String.format("%,d; %d; %,d; %,d; %.3f; %,d; %,d; %,d; %,d; %,d", writeSamples, readThreadCount, readStartOffsetMillis, readStartOffsetMillis + readLengthMillis, elapsedSeconds, wroteSamples, readSamples, (long) (wroteSamples / elapsedSeconds), (long) (readSamples / (readThreadCount * elapsedSeconds)), (long) (readSamples / elapsedSeconds)));
        } else {
            LOGGER.info(String.format("%s, running time: %.3fs; wrote %,d samples; read %,d samples; wrote %,d samples/s; read %,d samples/s; total read %,d samples/s", testName, elapsedSeconds, wroteSamples, readSamples, (long) (wroteSamples / elapsedSeconds), (long) (readSamples / (readThreadCount * elapsedSeconds)), (long) (readSamples / elapsedSeconds)));
        }
    }

    /**
     * Each iteration opens, reads and closes its own store on the same directory, so later passes
     * may profit from warm operating system caches.
     */
    private static <N,B,V,M> void readTests(final DataHandler<N,B,V,M> dataHandler, final File dir, int iterations) throws Exception {
        for (int i = 0; i < iterations; ++ i) {
            readTest(dataHandler, dir);
        }
    }

    /**
     * The generic form of readSamples: one thread counts every sample in the store at dir using
     * the given handler's types.
     */
    private static <N,B,V,M> void readTest(final DataHandler<N,B,V,M> dataHandler, final File dir) throws Exception {
        final int threadCount = 1;
        final DataManager<N,B,V,M> dataManager = new DataManagerImpl<>(dataHandler);
        final EpicStore<N,B,V,M> epicStore = new EpicStoreImpl<>(dataManager, makeEpicStoreConfig(dir), EPIC_VERSIONS);
        final String testName = String.format("read test, dir = %s, threads = %,d", dir, threadCount);
        // The count is reported as records; the store is closed only after the timed task returns.
        time(testName, "records", new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                final AtomicLong recordsRead = new AtomicLong();
                final CountDownLatch doneLatch = new CountDownLatch(1);
                for (int threadId = 0; threadId < threadCount; ++ threadId) {
                    final int threadIdFinal = threadId;
                    final Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int sampleCount = 0;
                                // Node recursion with no other restriction makes the query cover
                                // every sample the store yields.
                                try (ResourceIterator<? extends Sample<N,B,?>> samples = epicStore.querySamples(new EpicQueryParams().setRecurseNodes(true))) {
                                    while (samples.hasNext()) {
                                        Sample<N,B,?> sample = samples.next();
                                        ++ sampleCount;
                                    }
                                }
                                recordsRead.addAndGet(sampleCount);

                            } catch (Exception e) {
                                LOGGER.error("file read failed", e);
                            } finally {
                                // Counting down in finally keeps doneLatch.await from blocking
                                // when the query throws.
                                doneLatch.countDown();
                            }
                        }
                    });
                    thread.start();
                }
                doneLatch.await();
                return recordsRead.get();
            }
        });
        epicStore.close();
    }

    //=================================================================================================================
    // utility methods
    //=================================================================================================================
    private static void time(String name, String unit, Callable<Long> task) throws Exception {
        // The unit label is not checked; a null one just prints as null.
        if (name == null) throw new IllegalArgumentException("name is null");
        if (task == null) throw new IllegalArgumentException("task is null");

        LOGGER.info(String.format("performing task \"%s\"...", name));
        long startNanos = System.nanoTime();
        // Whatever count the task returns is taken as the work done. If the task throws, the
        // exception propagates and no summary is logged.
        long units = task.call();
        long endNanos = System.nanoTime();
        long elapsedNanos = endNanos - startNanos;
        double elapsedSeconds = elapsedNanos / 1000000000.0;
        LOGGER.info(String.format("completed task \"%s\".", name));
        // Rate is units over seconds: 1,000,000 units in 2.5 s logs 400,000/s. With zero elapsed
        // time the double division gives infinity, which casts to Long.MAX_VALUE.
        LOGGER.info(String.format("running time: %.3fs; %,d %s; %,d %s/s", elapsedSeconds, units, unit, (long) (units / elapsedSeconds), unit));
    }

    /**
     * Ensures the root exists, then returns the first baseName+i for i = 1, 2, ... that does not
     * yet exist, for example readWriteTest3 when 1 and 2 are taken. There is no upper bound on i.
     */
    private static File makeTestDir(String baseName) throws IOException {
        makeDir(ROOT_TEST_DIR);
        for (int i = 1; ; ++ i) {
            File dir = new File(ROOT_TEST_DIR, baseName + i);
            if (!dir.exists()) {
                makeDir(dir);
                return dir;
            }
        }
    }

    /**
     * mkdir creates one level only, so the parent must already exist. An existing path still has
     * to be a readable directory.
     */
    private static void makeDir(File dir) throws IOException {
        if (dir == null) throw new IllegalArgumentException("dir is null");

        if (!dir.exists()) {
            if (!dir.mkdir()) {
                throw new IOException("failed to create dir: " + dir);
            }
        }
        if (!dir.isDirectory()) throw new IOException("not a directory: " + dir);
        if (!dir.canRead()) throw new IOException("directory is unreadable: " + dir);
    }

    //-----------------------------------------------------------------------------------------------------------------
    // data generators
    //-----------------------------------------------------------------------------------------------------------------
    private static <E> Iterator<E> selector(final Random random, final List<E> list) {
        // Uniform choice with replacement that never runs out. An empty list makes nextInt(0)
        // throw IllegalArgumentException on the first next().
        return new Iterator<E>() {
            @Override
            public E next() {
                return list.get(random.nextInt(list.size()));
            }

            @Override
            public boolean hasNext() {
                return true;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    private static Iterator<Byte> byteGenerator(final Random random) {
        return new Iterator<Byte>() {
            @Override
            public Byte next() {
                // The cast keeps the low 8 bits of the random int, giving -128 to 127.
                return (byte) random.nextInt();
            }

            @Override
            public boolean hasNext() {
                return true;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    private static Iterator<Integer> integerGenerator(final Random random) {
        return new Iterator<Integer>() {
            @Override
            public Integer next() {
                // Covers the full int range, negatives included.
                return random.nextInt();
            }

            @Override
            public boolean hasNext() {
                return true;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Values fall in [minValue, maxValue): with 10 and 15, range is 5 and results are 10 to 14.
     * Equal bounds give range 0, and nextInt(0) throws on the first next().
     */
    private static Iterator<Integer> integerGenerator(final Random random, final int minValue, final int maxValue) {
        if (minValue > maxValue) {
            throw new IllegalArgumentException("minValue > maxValue");
        }
        final int range = maxValue - minValue;
        return new Iterator<Integer>() {
            @Override
            public Integer next() {
                return minValue + random.nextInt(range);
            }

            @Override
            public boolean hasNext() {
                return true;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    private static Iterator<String> stringGenerator(final Random random, final int length, final String alphabet) {
        // The supplier is built once and then called for each next(), each call giving a string of
        // the given length over the alphabet.
        final Supplier<String> factory = StringUtils.createRandomGenerator(random, alphabet, length);
        return new Iterator<String>() {
            @Override
            public String next() {
                return factory.get();
            }

            @Override
            public boolean hasNext() {
                return true;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Consumes exactly n elements and keeps their order; n = 0 gives an empty list without
     * touching the iterator.
     */
    private static <E> List<E> take(Iterator<E> iterator, int n) {
        if (iterator == null) throw new IllegalArgumentException("iterator is null");
        if (n < 0) throw new IllegalArgumentException("n is negative");

        List<E> list = new ArrayList<>(n);
        for (int i = 0; i < n; ++ i) {
            list.add(iterator.next());
        }
        return list;
    }

    /**
     * Rejected duplicates are thrown away, and list.contains scans linearly, so cost grows with n
     * squared. The iterator must be able to yield at least n distinct values or the inner loop
     * never ends.
     */
    private static <E> List<E> takeUnique(Iterator<E> iterator, int n) {
        if (iterator == null) throw new IllegalArgumentException("iterator is null");
        if (n < 0) throw new IllegalArgumentException("n is negative");

        List<E> list = new ArrayList<>(n);
        for (int i = 0; i < n; ++i) {
            E next;
            // draw until a value not yet in the list comes up
            for (next = iterator.next(); list.contains(next); next = iterator.next());
            list.add(next);
        }
        return list;
    }

    //-----------------------------------------------------------------------------------------------------------------
    // store selection
    //-----------------------------------------------------------------------------------------------------------------
    // Picks a store directory not yet listed in the "used epicstores" file and records it there.
    private static File getExclusiveEpicStore(File parentDir, final FileFilter fileFilter) throws Exception {
        // Lines of the used file are names resolved against parentDir, so they compare equal to
        // the File objects listFiles returns for the same children.
        if (parentDir == null) throw new IllegalArgumentException("parentDir is null");
        if (!parentDir.isDirectory()) throw new IOException("no such directory: " + parentDir);

        Set<File> usedEpicstores = new HashSet<>();
        File usedEpicstoreFile = new File(parentDir, "used epicstores");
        if (usedEpicstoreFile.exists()) {
            // The whole used list is read before listing, so a directory recorded by an earlier
            // run is skipped.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(usedEpicstoreFile)));
            String line;
            while ((line = reader.readLine()) != null) {
                usedEpicstores.add(new File(parentDir, line));
            }
            reader.close();
        }

        // Only directories pass the filter, which keeps the used file itself out. The File API
        // does not fix the listing order, so which unused directory comes first depends on the
        // file system.
        File[] files = parentDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory()
                    && ((fileFilter == null) || fileFilter.accept(file));
            }
        });
        // listFiles returns null when parentDir cannot be listed, and that case falls through to
        // the exception.
        if (files != null) {
            for (File file : files) {
                if (!usedEpicstores.contains(file)) {
                    LOGGER.info("using epicstore: " + file);

                    // Append mode keeps earlier entries. Only the name is written, matching how
                    // entries are resolved against parentDir on reading.
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(usedEpicstoreFile, true)));
                    writer.append(file.getName());
                    writer.newLine();
                    writer.close();

                    return file;
                }
            }
        }

        // Reached when every directory is already recorded or none pass the filter.
        throw new Exception("no more epicstores");
    }

    /**
     * Like getExclusiveEpicStore but records nothing, so repeated calls return the same first
     * directory in listing order.
     */
    private static File getEpicStore(File parentDir, final FileFilter fileFilter) throws Exception {
        if (parentDir == null) throw new IllegalArgumentException("parentDir is null");
        if (!parentDir.isDirectory()) throw new IOException("no such directory: " + parentDir);

        // The same filter as above: directories only, further narrowed by fileFilter when one is
        // given.
        File[] files = parentDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory()
                    && ((fileFilter == null) || fileFilter.accept(file));
            }
        });
        if (files != null) {
            for (File file : files) {
                LOGGER.info("using epicstore: " + file);
                // The loop returns on its first element, so only the first matching directory is
                // ever used.
                return file;
            }
        }

        // Reached when no directory passes the filter or the listing fails.
        throw new Exception("no more epicstores");
    }
}

/*
 * Command-line program that deletes and recreates a store directory, writes one sample, then
 * reopens the store and logs every band's samples and the statistics of three caches. Each step
 * opens its own store through createStore, so every open uses the same data manager, format
 * descriptor and config, and each step closes its store in a finally block. main runs create
 * before read, logs any exception, and then exits with status 0 whatever the outcome.
 */
package com.melritix.epic;

import com.google.common.cache.CacheStats;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.io.serializer.Serializers;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.epic.impl.common.EpicStoreConfig;
import com.melritix.epic.impl.common.EpicStoreImpl;
import com.melritix.epic.impl.common.EpicVersionDesc;
import com.melritix.epic.impl.common.EpicVersions;
import com.melritix.epic.impl.datahandler.DataHandler;
import com.melritix.epic.impl.datahandler.DataHandlerImpl;
import com.melritix.epic.impl.datahandler.DataManager;
import com.melritix.epic.impl.datahandler.DataManagerImpl;

import java.io.File;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EpicStoreMain {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Format descriptor handed to every store this program opens.
     */
    private static final EpicVersionDesc EPIC_VERSIONS = EpicVersions.V4;

    private static final File STORE_DIR = new File("c:\\dev\\TestEpicCompat");

    /**
     * Type arguments are node, band, value and metadata; the three serializers line up with the
     * Void, Integer and Integer arguments, and one handler is shared by every store opened here.
     */
    private static final DataHandler<Void, Integer, Integer, Void> DATA_HANDLER = new DataHandlerImpl<>(
            0, Serializers.VOID_SERIALIZER, Serializers.INTEGER_SERIALIZER, Serializers.INTEGER_SERIALIZER, null);

    /**
     * Single manager reused by each store opened in create, read and the other helpers.
     */
    private static final DataManager<Void, Integer, Integer, Void> DATA_MANAGER = new DataManagerImpl<>(DATA_HANDLER);

    public static void main(final String... args) {
        Log4jUtils.configureConsoleAppender();

        try {
            create();

            read();

        } catch (final Exception e) {
            LOGGER.error("", e);

        } finally {
            LOGGER.info("done");
            // Runs after success or failure alike, so the exit status is always 0, and it ends the
            // process even if other threads are still running.
            System.exit(0);
        }
    }

    /**
     * Opens the store, mounts a second directory into it, and closes the store even when mount
     * throws.
     */
    private static void mount() throws Exception {
        final EpicStore<Void, Integer, Integer, Void> epicStore = createStore();
        try {
            epicStore.mount(new File("c:\\dev\\TestEpicCompat2"));
            LOGGER.info("mounted");

        } finally {
            epicStore.close();
        }
    }

    private static void create() throws Exception {
        // Starts from an empty directory so read sees only this run's data; a failed recursive
        // delete aborts with a RuntimeException before any store is opened.
        if (STORE_DIR.exists()) {
            if (!FileUtils.deleteRecursively(STORE_DIR)) {
                throw new RuntimeException("failed to delete dir: " + STORE_DIR);
            }
        }

        final EpicStore<Void, Integer, Integer, Void> epicStore = createStore();
        LOGGER.info("created new store: " + STORE_DIR);

        try {
            // Writes a single sample: band 1 under the root node, time 0, value 2.
            epicStore.insertSamples(new Sample<Void, Integer, Integer>(
                    new BandPath<>(Path.root(), 1), 0, 2));

        } finally {
            epicStore.close();
        }
    }

    private static void add() throws EpicStoreException {
        final EpicStore<Void, Integer, Integer, Void> epicStore = createStore();
        try {
            // Adds band 10 with time 10 and value 20 to whatever the store already holds, then
            // logs the full contents.
            epicStore.insertSamples(new Sample<Void, Integer, Integer>(
                    new BandPath<>(Path.root(), 10), 10, 20));

            showData(epicStore);

        } finally {
            epicStore.close();
        }
    }

    private static void read() throws EpicStoreException {
        final EpicStore<Void, Integer, Integer, Void> epicStore = createStore();
        try {
            showData(epicStore);
            showStats(epicStore);

        } finally {
            epicStore.close();
        }
    }

    private static void showData(final EpicStore<Void, Integer, Integer, Void> epicStore) throws EpicStoreException {
        // Band paths are listed first, then one single-band query runs per band through the
        // EpicQueryParams(BandPath) constructor.
        final List<BandPath<Void, Integer>> bandPaths = epicStore.queryBandPaths();

        LOGGER.info(String.format("%,d bands", bandPaths.size()));

        for (final BandPath<Void, Integer> bandPath : bandPaths) {
            LOGGER.info("samples for band: " + bandPath);

            final ResourceIterator<Sample<Void, Integer, Integer>> samples
                    = epicStore.querySamples(new EpicQueryParams<>(bandPath));
            try {
                while (samples.hasNext()) {
                    LOGGER.info(samples.next());
                }
            } finally {
                // Disposing in finally releases the iterator's resources even if logging a sample
                // throws.
                samples.dispose();
            }
        }
    }

    private static void showStats(final EpicStore<?, ?, ?, ?> epicStore) {
        LOGGER.info("meta index cache stats:");
        // createStore switches on setRecordCacheStats before any of these statistics are read.
        showStats(epicStore.getMetaIndexCacheStats());

        LOGGER.info("index cache stats:");
        showStats(epicStore.getIndexCacheStats());

        LOGGER.info("unit band cache stats:");
        showStats(epicStore.getUnitBandCacheStats());
    }

    private static void showStats(final CacheStats cacheStats) {
        LOGGER.info("request count: " + cacheStats.requestCount());
        LOGGER.info("hit count: " + cacheStats.hitCount());
        LOGGER.info("miss count: " + cacheStats.missCount());
        // Guava computes hitRate as hitCount divided by requestCount and reports 1.0 when there
        // were no requests.
        LOGGER.info("hit rate: " + cacheStats.hitRate());
    }

    private static EpicStore<Void, Integer, Integer, Void> createStore() throws EpicStoreException {
        EpicStoreConfig config = createConfig(STORE_DIR);
        // The setter's return value is kept, and that is the config passed to the store.
        config = config.setRecordCacheStats(true);
        return new EpicStoreImpl<>(DATA_MANAGER, config, EPIC_VERSIONS);
    }

    private static EpicStoreConfig createConfig(final File storeDir) {
        // Every store opened here gets the same segment and file length limits, 16384 and 1048576.
        return new EpicStoreConfig(storeDir)
                .setMaxDataSegmentLength(16384)
                .setMaxDataFileLength(1048576);
    }
}

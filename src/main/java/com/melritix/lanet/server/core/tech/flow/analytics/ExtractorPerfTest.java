/*
 * Measures how fast each analytics extractor runs over flow records held in memory. Up to a
 * million records are loaded from a flow store once, and then the store is closed. Each extractor,
 * including the complete Avro record extractor, is then timed over the same list. The full set is
 * measured in five rounds so that results from later rounds can be compared with earlier ones.
 */
package com.melritix.lanet.server.core.tech.flow.analytics;

import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.text.MetricSystemFormat;
import com.melritix.commons.util.Log4jPattern;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.node.services.activator.NodeFlowStoreActivator;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;
import com.melritix.lanet.server.core.tech.flow.store.StructureType;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreConfig;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreImpl;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreVersions;

import java.io.File;
import java.text.Format;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Timings depend on the JVM and on the records loaded, so rates are only comparable within one
 * run.
 */
public class ExtractorPerfTest {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Holds every static extractor followed by avro_record, so each single-field cost can be set
     * against the cost of building the whole record.
     */
    private static final List<Map.Entry<String, Extractor<? super DataRecord, ? extends Object>>> EXTRACTORS;
    static {
        ImmutableListBuilder<Map.Entry<String, Extractor<? super DataRecord, ? extends Object>>> extractors = new ImmutableListBuilder<>();
        extractors.addAll(AnalyticsExtractors.STATIC_EXTRACTORS.entrySet());
        extractors.add(new AbstractMap.SimpleEntry<String, Extractor<? super DataRecord, ? extends Object>>(
                "avro_record", AnalyticsExtractors.AVRO_RECORD));

        EXTRACTORS = extractors.freeze();
    }

    public static void main(String... args) {
        Log4jUtils.configureConsoleAppender(Level.INFO, Log4jPattern.PLAIN);

        try {
            File sourceDir = new File("c:\\dev\\ParquetFlows\\flowstore0");
            List<DataRecord> records = loadRecords(sourceDir, 1_000_000);

            // Each round runs every extractor in list order. A blank log line separates the
            // rounds.
            for (int i = 0; i < 5; ++i) {
                for (Map.Entry<String, Extractor<? super DataRecord, ? extends Object>> entry : EXTRACTORS) {
                    String extractorName = entry.getKey();
                    Extractor<? super DataRecord, ? extends Object> extractor = entry.getValue();
                    perfTest(records, extractorName, extractor, 10);
                }

                LOGGER.info("");
            }
        } catch (Throwable t) {
            LOGGER.error("", t);
        } finally {
            LOGGER.info("done");
            System.exit(0);
        }
    }

    /**
     * Each record is extracted iters times in a row before moving to the next record. The logged
     * total is the number of extraction calls, not the number of distinct records. With 1,000,000
     * records and iters 10 that is 10,000,000 calls; if they take 2 s, the rate is 5,000,000
     * extractions/s and the average is 200 ns.
     */
    private static void perfTest(List<DataRecord> records, String extractorName,
            Extractor<? super DataRecord, ? extends Object> extractor, int iters) {

        // The int product holds 10,000,000 for the defaults used here. An empty record list makes
        // it 0, and the average on the next lines then divides by zero and throws
        // ArithmeticException.
        int recordCount = records.size() * iters;
        int extractedCount = 0;

        long startNanos = System.nanoTime();

        for (DataRecord record : records) {
            for (int i = 0; i < iters; ++i) {
                Object value = extractor.extract(record);
                // Counting non-null results shows how many records actually carry the field, and
                // it gives the result a use.
                if (value != null) {
                    ++extractedCount;
                }
            }
        }

        long elapsedNanos = System.nanoTime() - startNanos;

        // The L suffix makes the multiplication run in long; in int it would overflow.
        long ratePerSecond = recordCount * 1_000_000_000L / elapsedNanos;
        long averageTimeNanos = elapsedNanos / recordCount;

        LOGGER.info(String.format(
                "%s: extracted %,d values from %,d records in %,.1f s; rate: %,d extractions/s; avg time: %,d ns",
                extractorName, extractedCount, recordCount, elapsedNanos / 1_000_000_000d, ratePerSecond,
                averageTimeNanos));
    }

    /**
     * Returns at most count records, in the store's iteration order. The store is closed before
     * the list is returned.
     */
    private static List<DataRecord> loadRecords(File flowDir, int count) throws FlowStoreException {
        long startNanos = System.nanoTime();

        List<DataRecord> records = new ArrayList<>(count);

        try (FlowStore flowStore = getFlowStore(flowDir);
                ResourceIterator<DataRecord> iter = flowStore.queryFlowRecords();) {

            // The count check comes first, so once count records are taken the loop stops without
            // calling hasNext. A count of 0 loads nothing.
            for (int recordCount = 0; recordCount++ < count && iter.hasNext();) {
                records.add(iter.next());
            }
        }

        long elapsedNanos = System.nanoTime() - startNanos;
        LOGGER.info(String.format("loaded %,d records in %,.1f s", records.size(), elapsedNanos / 1_000_000_000d));
        return records;
    }

    private static FlowStore getFlowStore(File flowDir) throws FlowStoreException {
        FlowStoreConfig config = NodeFlowStoreActivator.getFlowStoreConfig(flowDir);
        FlowStore flowStore = new FlowStoreImpl(config, FlowStoreVersions.ALL_AVAILABLE, -446501628);

        Format byteFormat = new MetricSystemFormat("b", true);
        LOGGER.info("FlowStore size: " + byteFormat.format(flowStore.getStoredSize()));

        // The query params have no time bounds, so the estimate covers the whole store even though
        // only the first count records are loaded.
        long estimatedRecordCount = flowStore.queryApproximateStructureCount(new FlowStoreQueryParams()
                .setStructureTypes(StructureType.FLOW_RECORD));
        LOGGER.info(String.format("found approx. %,d flow records", estimatedRecordCount));

        return flowStore;
    }

}

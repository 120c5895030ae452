/*
 * Reads flow records from a flow store directory and writes them as Avro records into one
 * GZIP-compressed Parquet file. main points Hadoop at a local home directory and then calls
 * extractFlows. extractFlows opens the store and the writer, logs an approximate record count, and
 * converts each record through AnalyticsExtractors.AVRO_RECORD. Progress is logged every million
 * records.
 */
package com.melritix.lanet.server.core.tech.flow.analytics;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.text.MetricSystemFormat;
import com.melritix.commons.util.Log4jPattern;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.node.services.activator.NodeFlowStoreActivator;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;
import com.melritix.lanet.server.core.tech.flow.store.StructureType;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreConfig;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreImpl;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreVersions;

import java.io.File;
import java.io.IOException;
import java.text.Format;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.fs.Path;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.parquet.avro.AvroParquetWriter;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;

/**
 * Extracts flow data from the {@link FlowStore} and writes the resulting data to Parquet files.
 */
public class ExtractFlowsToParquet {

    private static final Logger LOGGER = LogManager.getLogger();

    public static void main(String... args) {
        // Logging is set up before anything else, so messages from opening the store reach the
        // console.
        Log4jUtils.configureConsoleAppender(Level.INFO, Log4jPattern.PLAIN);
        
        // Hadoop's file-system layer reads hadoop.home.dir, and the Parquet writer runs through
        // that layer, so the property must be set before the writer is built.
        System.setProperty("hadoop.home.dir", "c:\\dev\\ParquetFlows\\hadoop-2.7.1");

        try {
            File sourceDir = new File("c:\\dev\\ParquetFlows\\flowstore0");
            File destDir = new File("c:\\dev\\ParquetFlows\\parquet");

            extractFlows(sourceDir, destDir);

        } catch (Throwable t) {
            // Any failure, including an Error, is only logged. The finally block then exits with
            // status 0 whether or not the run succeeded.
            LOGGER.error("", t);
        } finally {
            LOGGER.info("done");
            System.exit(0);
        }
    }

    private static void extractFlows(File sourceDir, File destDir) throws IOException, FlowStoreException {
        // Passing null for both bounds leaves the query without a start or end time, so the whole
        // store is read.
        extractFlows(sourceDir, destDir, null, null);
    }

    private static void extractFlows(File sourceDir, File destDir, Long startTime, Long endTime) throws IOException,
            FlowStoreException {

        // Resources close in reverse order: the Parquet writer first, which completes the file,
        // and then the store.
        try (FlowStore flowStore = getFlowStore(sourceDir);
                ParquetWriter<GenericRecord> recordWriter = getParquetWriter(new File(destDir, "outfile"),
                        AnalyticsExtractors.AVRO_SCHEMA);) {

            FlowStoreQueryParams params = new FlowStoreQueryParams();
            if (startTime != null) {
                params.setStartTime(startTime);
            }
            if (endTime != null) {
                params.setEndTime(endTime);
            }

            // The count query runs on a copy, so limiting it to flow records leaves the params
            // used for the real query unchanged. The result is only an estimate and is used just
            // for logging.
            long estimatedRecordCount = flowStore.queryApproximateStructureCount(params.copy().setStructureTypes(
                    StructureType.FLOW_RECORD));
            LOGGER.info(String.format("found approx. %,d flow records", estimatedRecordCount));

            long recordCount = 0;
            long startNanos = System.nanoTime();

            try (ResourceIterator<DataRecord> iter = flowStore.queryFlowRecords(params)) {
                while (iter.hasNext()) {
                    DataRecord dataRecord = iter.next();

                    GenericRecord avroRecord = AnalyticsExtractors.AVRO_RECORD.extract(dataRecord);
                    recordWriter.write(avroRecord);

                    // Incrementing inside the test makes the check fire after each millionth
                    // record. For example, 1,000,000 records in 4,000,000,000 ns give 1,000,000 ×
                    // 1,000,000,000 / 4,000,000,000 = 250,000 records/s. recordCount is a long, so
                    // the product is computed in long.
                    if (++recordCount % 1_000_000 == 0) {
                        long elapsedNanos = System.nanoTime() - startNanos;
                        long ratePerSecond = recordCount * 1_000_000_000 / elapsedNanos;
                        LOGGER.info(String.format("wrote %,d records in %,.1f s; rate: %,d records/s", recordCount,
                                elapsedNanos / 1_000_000_000d, ratePerSecond));
                    }
                }

                LOGGER.info(String.format("wrote %,d records", recordCount));
            }
        }
    }

    private static FlowStore getFlowStore(File flowDir) throws FlowStoreException {
        FlowStoreConfig config = NodeFlowStoreActivator.getFlowStoreConfig(flowDir);
        FlowStore rawFlowStore = new FlowStoreImpl(config, FlowStoreVersions.ALL_AVAILABLE, -446501628);

        Format byteFormat = new MetricSystemFormat("b", true);
        LOGGER.info("FlowStore size: " + byteFormat.format(rawFlowStore.getStoredSize()));

        return rawFlowStore;
    }

    /**
     * Suppresses the deprecation warning from the Path-based builder call. The builder's default
     * create mode fails if outfile already exists rather than overwriting it.
     */
    @SuppressWarnings("deprecation")
    private static ParquetWriter<GenericRecord> getParquetWriter(File outputFile, Schema avroSchema)
            throws IOException {
        return AvroParquetWriter.<GenericRecord>builder(new Path(outputFile.toString())).withSchema(avroSchema)
                .withCompressionCodec(CompressionCodecName.GZIP).build();
    }
}

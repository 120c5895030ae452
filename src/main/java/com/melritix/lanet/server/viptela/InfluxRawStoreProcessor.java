/*
 * Turns incoming data batches into timed records and stores them in an InfluxDB database under a
 * given retention policy. The constructor validates its arguments and creates the database and
 * retention policy up front, so construction can throw InfluxException. Each accept call converts
 * the list with the transformer and hands the records to an optional chained consumer on the
 * caller's thread. It then submits the write to the shared executor, where performBatchedJob
 * converts the records to points and insertPoints writes them.
 */
package com.melritix.lanet.server.viptela;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.influx.Influx;
import com.melritix.commons.influx.InfluxException;
import com.melritix.commons.influx.manager.InfluxManager;
import com.melritix.commons.influx.manager.RetentionPolicy;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.viptela.influx.TimedRecord;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.influxdb.dto.Point;

public class InfluxRawStoreProcessor<D, R extends TimedRecord> {

    private static final Logger LOGGER = LogManager.getLogger();

    private final String influxDatabaseName;
    private final RetentionPolicy retentionPolicy;
    private final Influx influx;
    private final Function<List<D>, List<R>> dataTransformer;
    private final Function<Collection<R>, List<Point>> pointConverter;
    /**
     * Optional downstream consumer; it stays null until chain is called, and a later chain call
     * replaces the earlier one.
     */
    private Consumer<List<R>> chainedProcessor;

    public InfluxRawStoreProcessor(
            String influxDatabaseName,
            RetentionPolicy retentionPolicy,
            Influx influx,
            InfluxManager influxManager,
            Function<List<D>, List<R>> dataTransformer,
            Function<Collection<R>, List<Point>> pointConverter) throws InfluxException {
        ValidationUtils.checkEmptyString(influxDatabaseName);
        ValidationUtils.checkNull(retentionPolicy);
        ValidationUtils.checkNull(influx);
        ValidationUtils.checkNull(influxManager);
        ValidationUtils.checkNull(dataTransformer);
        ValidationUtils.checkNull(pointConverter);
        this.influxDatabaseName = influxDatabaseName;
        this.retentionPolicy = retentionPolicy;
        this.influx = influx;
        this.dataTransformer = dataTransformer;
        this.pointConverter = pointConverter;
        influxManager.createDatabase(influxDatabaseName);
        influxManager.createOrUpdateRetentionPolicy(retentionPolicy);
    }

    public void chain(Consumer<List<R>> chainedProcessor) {
        ValidationUtils.checkNull(chainedProcessor);
        this.chainedProcessor = chainedProcessor;
    }

    /**
     * The same record list goes to the chained consumer and to the background write. The consumer
     * runs first and synchronously, and the write runs later on another thread, so accept returns
     * before the data reaches Influx.
     */
    public void accept(List<D> data) {
        ValidationUtils.checkNull(data);
        final List<R> rawRecords = dataTransformer.apply(data);
        LOGGER.info("processing {} raw records.", rawRecords.size());
        if (chainedProcessor != null) {
            chainedProcessor.accept(rawRecords);
        }
        ThreadManagement.getSharedExecutorService().submit(() -> batchAndInsertRecords(rawRecords));
    }

    /**
     * Insert failures are logged and not rethrown, so they never reach the caller of accept.
     */
    private void insertPoints(List<Point> points) {
        ValidationUtils.checkNull(points);
        try {
            influx.insert(influxDatabaseName, retentionPolicy.getName(), points);
        } catch (InfluxException e) {
            LOGGER.error("Error inserting points to influx", e);
        }
    }

    private void batchAndInsertRecords(Collection<R> records) {
        ValidationUtils.checkNull(records);
        // Supplies the record collection as-is, with pointConverter turning records into points
        // and insertPoints writing each result.
        ServerApiPollManager.performBatchedJob(() -> records, pointConverter, this::insertPoints, 10_000L);
    }
}

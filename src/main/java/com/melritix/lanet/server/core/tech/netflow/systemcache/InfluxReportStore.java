package com.melritix.lanet.server.core.tech.netflow.systemcache;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.influx.InfluxException;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMapForFilter;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;

import java.util.List;

/**
 * Writes report records into time buckets identified by nanosecond timestamps, and queries them
 * back. hasRequiredData tells a caller whether a bucket still needs data of a given report type.
 * Checking it before streamProcessRecords avoids writing a bucket again. buildRecord only converts
 * data and does not write anything.
 */
public interface InfluxReportStore {

    /**
     * Writes the records into the requested time period bucket.
     *
     * @param reportType the report type
     * @param bucketTimeStampNanos the timestamp of the time bucket we want to write
     * @param records the records to write
     * @throws InfluxException if something goes wrong
     */
    void streamProcessRecords(
            final ReportTypeDto reportType,
            final long bucketTimeStampNanos,
            final List<InfluxReportRecord> records) throws InfluxException;

    /**
     * Converts the intervalData object into an Influx record for writing
     * @param timestampNanos the timestamp
     * @param reportType the report type
     * @param sourceKeyTemplate the source key template
     * @param sourceNonKeyTemplate the source non-key template
     * @param dataRecord the data record
     * @param intervalData the interval data associated
     * @return an individual record
     * @throws InfluxException if something goes wrong
     */
    InfluxReportRecord buildRecord(
            long timestampNanos,
            ReportTypeDto reportType,
            Template sourceKeyTemplate,
            Template sourceNonKeyTemplate,
            DataRecord dataRecord,
            FlexIntervalData intervalData) throws InfluxException;

    /**
     * Fetches records from the time period
     *
     * @param reportType the report type
     * @param from the start time
     * @param until the end time
     * @param flexFilter the flex filter to filter by
     * @param flexFilterEvaluator the flex filter evaluator
     * @param orderBy the field to order by
     * @param deviceToInterfaceInfoMap the device to interface info map for filtering
     * @param descending whether we want descending order
     */
    ResourceIterator<DataRecord> query(
            ReportTypeDto reportType,
            long from,
            long until,
            Filter flexFilter,
            FlexFilterEvaluator flexFilterEvaluator,
            String orderBy,
            DeviceToInterfaceInfoMapForFilter deviceToInterfaceInfoMap,
            boolean descending);

    /**
     * Shuts down the store
     */
    void shutdown();

    /**
     * Given a report type and timestamp, determines if that type of data needs to be written to that time bucket
     * @param reportType the type of report
     * @param bucketTimeStamp the time stamp of the desired time bucket in nanoseconds
     * @return whether it needs to be written to that bucket
     */
    boolean hasRequiredData(
            ReportTypeDto reportType,
            long bucketTimeStamp);
}

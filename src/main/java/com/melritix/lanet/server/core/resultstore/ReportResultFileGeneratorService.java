package com.melritix.lanet.server.core.resultstore;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.List;
import java.util.function.Consumer;

/**
 * Manage requests and generate file results.
 */
public interface ReportResultFileGeneratorService {
    /**
     * Initialize service
     *
     * @throws Exception
     */
    void initialize() throws Exception;

    /**
     * Shutdown service
     */
    void shutdown();

    /**
     * Generate report result in requested formats: pdf and/or csv.
     *
     * @param bufferedResult result's data (either the actual result, or the location to
     *        retrieve it) and metadata (minimal information about the result).
     * @param resources aggregation results paired with their CSV file name suffixes.
     * @param sendPdf pdf format
     * @param sendCsv csv format
     * @param fileResultCallback callback that will receive newly generated file.
     * @param userDefinedReportNames report names defined by users when creating new reports
     */
    void generateFileResultAsync(
            BufferedResult bufferedResult,
            List<ImmutablePair<String, List<AggregationResultsResource>>> resources,
            boolean sendPdf,
            boolean sendCsv,
            Consumer<FileResult> fileResultCallback,
            List<String> userDefinedReportNames);
}

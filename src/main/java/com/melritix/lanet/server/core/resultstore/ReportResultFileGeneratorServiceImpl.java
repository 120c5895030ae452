/*
 * Produces PDF and CSV attachments for a finished report result and delivers them through a
 * callback. Each request runs on the shared executor. There the PDF, rendered by the remote
 * service, and the CSV files, built from aggregation data, are produced in parallel futures. They
 * are written into two FileResultStore folders under one parent directory. A ShutdownSynchronizer
 * permit is held from acceptance until the callback chain ends, so shutdown() waits for in-flight
 * work before closing the stores. Once the synchronizer stops granting permits, requests and
 * initialize() are refused with IllegalStateException.
 */
package com.melritix.lanet.server.core.resultstore;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.responses.reporting.AggregationDataCsvUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manage requests and generate file results.
 */
public class ReportResultFileGeneratorServiceImpl implements ReportResultFileGeneratorService {
    /**
     * Also used as the pdf and csv labels in the error message built in generateFileResultAsync.
     */
    public static final String PDF_FILE_EXTENSION = "pdf";
    public static final String CSV_FILE_EXTENSION = "csv";
    private static final String FILE_GENERATOR_CLOSED = "File generator is closed.";
    private final FileResultStore pdfResultStore;
    private final FileResultStore csvResultStore;
    private static final String PDF_STORE_NAME = "Result-Pdf";
    private static final String CSV_STORE_NAME = "Result-Csv";
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final SdfConfigManager configManager;
    /**
     * Gates initialize() and each file request with a permit, so shutdown() can wait for them
     * before closing the stores.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Serializes initialize(), so two callers never initialize the stores at the same time.
     */
    private final Object lock = new Object();
    private final ExecutorService executorService = ThreadManagement.getSharedExecutorService();

    /**
     * The constructor.
     */
    public ReportResultFileGeneratorServiceImpl(
            HistoricalDeviceInfoService historicalDeviceInfoService,
            SdfConfigManager configManager,
            File parent) {

        ValidationUtils.checkAllNull(historicalDeviceInfoService, configManager, parent);
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.configManager = configManager;
        this.pdfResultStore = new FileResultStore(parent, PDF_STORE_NAME, PDF_FILE_EXTENSION);
        this.csvResultStore = new FileResultStore(parent, CSV_STORE_NAME, CSV_FILE_EXTENSION);
    }

    /**
     * Initialize service
     *
     * @throws Exception
     */
    @Override
    public void initialize() throws Exception {
        // Holding a permit keeps shutdown() from closing the stores while they are being
        // initialized.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(FILE_GENERATOR_CLOSED);
        }
        try {
            synchronized (lock) {
                pdfResultStore.initialize();
                csvResultStore.initialize();
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Shutdown service
     */
    @Override
    public void shutdown() {
        // This waits for every acquired permit to be released, then the stores are closed.
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
            pdfResultStore.shutdown();
            csvResultStore.shutdown();
        }
    }

    /**
     * Generate report result in requested formats: pdf and/or csv.
     */
    @Override
    public void generateFileResultAsync(
            BufferedResult bufferedResult,
            List<ImmutablePair<String,
                    List<AggregationResultsResource>>> resources,
            boolean sendPdf,
            boolean sendCsv,
            Consumer<FileResult> fileResultCallback,
            List<String> userDefinedReportNames) {
        ValidationUtils.checkAllNull(bufferedResult, resources, fileResultCallback);
        // The permit taken here is released when the submitted task's file generation completes,
        // not on this thread.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(FILE_GENERATOR_CLOSED);
        }

        executorService.submit(() -> {
            FileResult fileResult = new FileResult(bufferedResult);
            try {
                ResultMetadata metadata = bufferedResult.getMetadata();
                // Without metadata the files are named from "report", giving CSV names such as
                // "report-devices".
                final String fileNameBase = metadata != null ? metadata.getName() : "report";

                // PDF and CSV generation run at the same time on the common ForkJoinPool, since
                // supplyAsync is given no executor. A format that was not requested is an
                // already-completed empty list.
                CompletableFuture<List<File>> generatePdfFiles = sendPdf
                        ? CompletableFuture.supplyAsync(() -> generatePdfFiles(bufferedResult, fileNameBase))
                        : CompletableFuture.completedFuture(Collections.emptyList());

                CompletableFuture<List<File>> generateCsvFiles = sendCsv
                        ? CompletableFuture.supplyAsync(() ->
                        generateCsvFiles(resources, fileNameBase, userDefinedReportNames))
                        : CompletableFuture.completedFuture(Collections.emptyList());

                // Runs once both futures finish. If either completes exceptionally, this step is
                // skipped and the handle stage below sees the error.
                generatePdfFiles.thenAcceptBoth(generateCsvFiles, (pdfFiles, csvFiles) -> {
                    List<File> attachments = new ArrayList<>();
                    List<String> errorFileTypes = new ArrayList<>();
                    // A requested format with no files counts as an error. With both formats
                    // requested and only the PDF missing, the message is "Problem generating pdf
                    // file attachments."; with both missing, it is "Problem generating pdf and csv
                    // file attachments.". Files that were produced are still attached.
                    if (sendPdf && pdfFiles.isEmpty()) {
                        errorFileTypes.add(PDF_FILE_EXTENSION);
                    } else {
                        attachments.addAll(pdfFiles);
                    }
                    if (sendCsv && csvFiles.isEmpty()) {
                        errorFileTypes.add(CSV_FILE_EXTENSION);
                    } else {
                        attachments.addAll(csvFiles);
                    }

                    if (!errorFileTypes.isEmpty()) {
                        fileResult.setMessage(String.format("Problem generating %s file attachments.",
                                String.join(" and ", errorFileTypes)));
                    }
                    fileResult.setFileList(attachments);
                    fileResultCallback.accept(fileResult);
                }).handle((f, th) -> {
                    // th is non-null when a generation future or the step above threw. The
                    // FileResult then carries only what was set before the failure, possibly no
                    // files at all.
                    if (th != null) {
                        LOGGER.warn("exception when generating file result: {}", th.getMessage());
                        // still trigger callback even if there's an exception.
                        fileResultCallback.accept(fileResult);
                    }
                    return null;
                }).whenComplete((ignored, error) -> shutdownSynchronizer.release());
            } catch (RuntimeException | Error e) {
                // Releases the permit if building the future chain throws before whenComplete is
                // attached. The error is then rethrown so the failure reaches the executor's
                // Future.
                shutdownSynchronizer.release();
                throw e;
            }
        });
    }


    private List<File> generateCsvFiles(
            List<ImmutablePair<String,
                    List<AggregationResultsResource>>> resourcesWithNames,
            String fileNameBase,
            List<String> userDefinedReportNames) {

        ValidationUtils.checkAllNull(resourcesWithNames, fileNameBase, userDefinedReportNames);
        List<File> csvFiles = new ArrayList<>();
        for (int index = 0; index < resourcesWithNames.size(); index++) {
            ImmutablePair<String, List<AggregationResultsResource>> pair = resourcesWithNames.get(index);

            String csvFileNameSuffix = pair.getFirst();
            List<AggregationResultsResource> resources = pair.getSecond();
            // Report names line up with the pairs by index, and a missing or null name keeps the
            // pair's own suffix. With base "Weekly", pairs devices and alerts, and names
            // ["Fleet"], the files are "Weekly-Fleet" and "Weekly-alerts".
            String userDefinedReportName = index < userDefinedReportNames.size()
                    ? userDefinedReportNames.get(index)
                    : null;

            if (userDefinedReportName != null) {
                csvFileNameSuffix = userDefinedReportName;
            }

            String fileName = fileNameBase + "-" + csvFileNameSuffix;

            String aggregationCsvFile = AggregationDataCsvUtils.createAggregationCsvFile(
                    resources,
                    historicalDeviceInfoService,
                    configManager);

            // An empty CSV string, or a write that fails, adds no file. The list can therefore be
            // shorter than the number of pairs, and an all-empty list is reported as a CSV error.
            File file = aggregationCsvFile.isEmpty()
                    ? null
                    : writeCsvFile(aggregationCsvFile.getBytes(), fileName);

            if (file != null) {
                csvFiles.add(file);
            }
        }
        return csvFiles;
    }


    private List<File> generatePdfFiles(BufferedResult bufferedResult, String fileName) {
        ValidationUtils.checkNull(bufferedResult, fileName);
        RemotePdfGeneratorConnector connector = new RemotePdfGeneratorConnector();
        byte[] pdfResult = connector.generatePdfResults(bufferedResult);
        // A null from the connector means the remote service failed. It becomes an empty list,
        // which the caller reports as a PDF error.
        File file = pdfResult == null ? null : writePdfFile(pdfResult, fileName);
        return file == null ? Collections.emptyList() : Collections.singletonList(file);
    }

    /**
     * Package-private helpers that write bytes into the CSV or PDF store under the given name.
     */
    File writeCsvFile(byte[] bytes, String fileName) {
        return writeFile(csvResultStore, bytes, fileName);
    }

    File writePdfFile(byte[] bytes, String fileName) {
        return writeFile(pdfResultStore, bytes, fileName);
    }

    private static File writeFile(FileResultStore resultStore, byte[] result, String fileName) {
        ValidationUtils.checkAllNull(resultStore, result, fileName);
        try {
            // An IOException is logged and turned into null, which the callers treat as no file.
            return resultStore.insertFileResult(fileName, result);
        } catch (IOException ioe) {
            LOGGER.error("Not able to create file", ioe);
            return null;
        }
    }
}

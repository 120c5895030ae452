package com.melritix.lanet.server.core.resultstore;

import com.melritix.lanet.server.core.reporting.ReportExecutionPriority;
import com.melritix.lanet.server.rest.reports.ResultsRetentionPolicy;
import com.melritix.lanet.server.rest.reports.ResultsStoreStorageConfig;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Job results management.
 */
public interface JobResultsService {

    /**
     * Initialize the persistent store.
     *
     * @throws Exception if the persistent store fails to initialize
     */
    void initialize() throws Exception;

    /**
     * Clean shutdown.
     */
    void shutdown();

    /**
     * Stores a job result.
     *
     * @param result   job result
     * @param username username
     * @throws IOException I/O exception
     */
    void setResult(BufferedResult result, String username) throws IllegalArgumentException, IOException;

    /**
     * Gets the unbuffered result associated with the job. The caller of this method must specify a valid job ID.
     *
     * @param resultId job ID
     * @param username current user name
     * @return result
     * @throws JobResultsServiceImpl.AccessRightViolationException access violation
     */
    UnbufferedResult getUnbufferedResult(UUID resultId, String username) throws JobResultsServiceImpl.AccessRightViolationException;

    /**
     * Gets the unbuffered result associated with the job for sharing purposes. The caller of this method must specify a valid job ID.
     *
     * @param resultId job ID
     * @param username current user name
     * @return result
     * @throws JobResultsServiceImpl.AccessRightViolationException access violation
     */
    UnbufferedResult shareResult(UUID resultId, String username) throws JobResultsServiceImpl.AccessRightViolationException;

    /**
     * Gets the contents for the report identifier
     *
     * @param jobId    job ID
     * @param username user name
     * @return result
     * @throws IOException                        I/O exception
     * @throws JobResultsServiceImpl.AccessRightViolationException access violation
     */
    String getRawResult(UUID jobId, String username) throws IOException, JobResultsServiceImpl.AccessRightViolationException;

    /**
     * Remove a result.
     *
     * @param jobId    job ID
     * @param username user name
     * @return true if a result was removed
     * @throws NoSuchFileException                the result file matching the ID could not be found
     * @throws IOException                        I/O exception
     * @throws JobResultsServiceImpl.AccessRightViolationException access violation
     */
    boolean removeResult(UUID jobId, String username) throws NoSuchFileException, IOException,
            JobResultsServiceImpl.AccessRightViolationException;

    /**
     * Change the owner of the result.
     *
     * @param jobId      Job ID
     * @param owner New owner
     * @return <code>true</code> if the owner has been changed
     * @throws IOException I/O exception
     */
    boolean changeResultOwner(UUID jobId, String owner) throws IOException;

    /**
     * Change group ownership of results.
     *
     * @param groupOwnership group ownership mapping
     */
    void changeGroupOwnership(Map<String, String> groupOwnership);

    /**
     * Finds result metadata.
     *
     * @param lowerTimestamp Lower timestamp limit
     * @param upperTimestamp Upper timestamp limit
     * @param username       User name
     * @param resultType     Amongst the available result types
     * @param group          Filtering predicate
     * @param limitResults   Limit the number of result
     * @return Results metadata
     * @throws IOException        I/O exception
     * @throws RuntimeException   Unexpected error
     */
    List<ResultMetadata> findResultMetadata(Instant lowerTimestamp, Instant upperTimestamp, String username,
                                            ResultType resultType, Predicate<ResultMetadata> group, Integer limitResults)
            throws IOException, RuntimeException;

    /**
     * Finds the most recent results.
     *
     * @param maxResults           Maximum number of reports to be returned
     * @param resultType           Result type
     * @param username             User name
     * @param savedGroupId         Saved group ID
     * @param executionPriorities  Execution priorities
     * @param includePredicate     Optional further filtering predicate
     * @return List of most recent results matching the filters
     */
    List<ResultMetadata> findMostRecentResults(Integer maxResults, ResultType resultType, String username,
                                               String savedGroupId, Set<ReportExecutionPriority> executionPriorities,
                                               Predicate<ResultMetadata> includePredicate);

    /**
     * Obtains the results store storage configuration.
     *
     * @return current snapshot of the results store storage configuration
     */
    ResultsStoreStorageConfig getStorageConfig();

    /**
     * Updates the results store storage configuration.
     *
     * @param storageConfig Storage config
     * @return updated results store storage config
     */
    ResultsStoreStorageConfig updateStorageConfig(ResultsStoreStorageConfig storageConfig);

    /**
     * Returns the results retention policy.
     *
     * @return current retention policy
     */
    ResultsRetentionPolicy getRetentionPolicy();

    /**
     * Updates the results retention policy
     * @param resultsRetentionPolicy Results retention policy
     * @return current results retention policy
     */
    ResultsRetentionPolicy updateRetentionPolicy(ResultsRetentionPolicy resultsRetentionPolicy);

    /**
     * Monitors the utilization of the result store area.
     *
     * @param storageConfig Storage configuration
     */
    void monitorResultStoreDiskUtilization(ResultsStoreStorageConfig storageConfig);

    /**
     * Reports the cached size of the results store.
     *
     * @return cached size
     */
    long getResultStoreCachedSize();
}

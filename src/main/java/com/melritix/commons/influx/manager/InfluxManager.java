package com.melritix.commons.influx.manager;

import com.melritix.commons.influx.InfluxException;

import java.util.List;

/**
 * Administration operations for an InfluxDB server: databases, retention policies, continuous
 * queries, measurements, stored size and purging of old data. Every operation reports failure
 * through InfluxException.
 */
public interface InfluxManager {

    /**
     * Gets the databases.
     * @throws InfluxException
     */
    List<String> getDatabases() throws InfluxException;

    /**
     * Creates a database.
     * @param databaseName Database name
     * @throws InfluxException
     */
    void createDatabase(String databaseName) throws InfluxException;

    /**
     * Removes a database.
     * @param databaseName Database name
     * @throws InfluxException
     */
    void removeDatabase(String databaseName) throws InfluxException;

    /**
     * Gets all retention policies of all databases.
     * @throws InfluxException
     */
    List<RetentionPolicy> getRetentionPolicies() throws InfluxException;

    /**
     * Gets the retention policies of a database.
     * @param databaseName Database name
     * @throws InfluxException
     */
    List<RetentionPolicy> getRetentionPolicies(String databaseName) throws InfluxException;

    /**
     * Gets a retension policy.
     * @param databaseName Database name
     * @param policyName Policy name
     * @throws InfluxException
     */
    RetentionPolicy getRetentionPolicy(String databaseName, String policyName) throws InfluxException;

    /**
     * Creates or updates a retension policy.
     * @param policy Policy
     * @throws InfluxException
     */
    void createOrUpdateRetentionPolicy(RetentionPolicy policy) throws InfluxException;

    /**
     * Removes a retension policy.
     * @param policy Policy
     * @throws InfluxException
     */
    void removeRetentionPolicy(RetentionPolicy policy) throws InfluxException;

    /**
     * Removes a retension policy.
     * @param databaseName Database name
     * @param policyName Policy name
     * @throws InfluxException
     */
    void removeRetentionPolicy(String databaseName, String policyName) throws InfluxException;

    /**
     * Get size used by the database files.
     * @throws InfluxException
     */
    long getStoredSize() throws InfluxException;

    /**
     * Get size of deletable data.
     * @throws InfluxException
     */
    long getPurgeableStoredSize() throws InfluxException;

    /**
     * Purge some of the oldest data.
     * @param amount
     * @throws InfluxException
     */
    void purgeOldest(long amount) throws InfluxException;

    /**
     * Gets all continuous queries of all databases.
     * @throws InfluxException
     */
    List<String> getContinuousQueries() throws InfluxException;

    /**
     * Creates a continuous query with the given name in the given database, defined by the query
     * text.
     */
    void createContinuousQuery(String databaseName, String name, String query) throws InfluxException;

    /**
     * Removes the continuous query with the given name from the given database.
     */
    void removeContinuousQuery(String databaseName, String name) throws InfluxException;

    /**
     * Removes a measurement.
     * @param databaseName Database name
     * @param measurementName Measurement name
     * @throws InfluxException
     */
    void removeMeasurement(String databaseName, String measurementName) throws InfluxException;
}

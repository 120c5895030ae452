package com.melritix.lanet.server.core.tech.flow.store;

import com.google.common.cache.CacheStats;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.FlowStoreProcessor;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Interface for storing flow records and querying them.
 */
public interface FlowStore extends AutoCloseable {

  /**
   * Return the name of the flow store instance. The name is mostly arbitrary, but might be displayed in user interfaces
   * to differentiate flow stores.
   * @return the name of the flow store instance.
   */
  String getInstanceName();

  /**
   * Registers the given <code>listener</code> to be notified of events that
   * occur in this flow store instance.
   * @param listener the listener to register.
   */
  void addFlowStoreListener(FlowStoreListener listener);

  /**
   * Removes the given <code>listener</code> so that it is no longer notified
   * of events that occur in this flow store instance.
   * @param listener the listener to remove.
   */
  void removeFlowStoreListener(FlowStoreListener listener);

  /**
   * Sets the maximum age of packets that the flow store will examine for records.
   * This does not affect disk space usage or the results of query operations that use
   * the time range.  It only affects the speed of operations that operate on the latest
   * records, and speeds the operation of these by
   * not trying to read information from old parts of the store.
   * @param maxQueryAgeMillis the maximum age of packets to consider, in milliseconds.
   */
  void setMaxQueryAgeMillis(long maxQueryAgeMillis);

  /**
   * Inserts a collection of flow packets into the flow store.
   * This method calls {@link #insertPackets(List)}.
   * @param packets An iterable collection of packets to be inserted.
   * @throws FlowStoreException An error occurred while inserting the packets.
   *         Note that packets may have been inserted before the error occurred.
   */
  default void insertPackets(RawFlowPacket... packets) throws FlowStoreException {
    // Arrays.asList gives a fixed-size list backed by the argument array. Implementations must not
    // add or remove elements. An empty call passes an empty list.
    insertPackets(Arrays.asList(packets));
  }

  /**
   * Inserts a collection of flow packets into the flow store.
   * This method calls {@link #insertPackets(List, ExporterPacketErrorHandler)} with a null callback.
   * @param packets An list of packets to be inserted.
   * @throws FlowStoreException An error occurred while inserting the packets.
   *         Note that packets may have been inserted before the error occurred.
   */
  default void insertPackets(List<RawFlowPacket> packets) throws FlowStoreException {
    // A null handler means failed exporters get no per-exporter callback. Implementations of the
    // two-argument form must accept null.
    insertPackets(packets, null);
  }

  /** Inserts a collection of flow packets into the flow store.
   * @param packets An list of packets to be inserted.
   * @param errorHandler The callback to receive data for each failed exporter, may be null
   * @throws FlowStoreException An error occurred while inserting the packets.
   *         Note that packets may have been inserted before the error occurred.
   */
  void insertPackets(List<RawFlowPacket> packets, ExporterPacketErrorHandler errorHandler) throws FlowStoreException;

  /**
   * Returns a list of all flow source device and interface pairs present in the storage.
   * This method calls {@link #queryNodes(FlowStoreQueryParams)} with default parameters.
   * @return a list of all flow source device and interface pairs present in the storage.
   * @throws FlowStoreException if an error occurs while getting the list.
   */
  default List<Path<String>> queryNodes() throws FlowStoreException {
    // Each default call builds a fresh FlowStoreQueryParams, so callers never share one parameters
    // object.
    return queryNodes(new FlowStoreQueryParams());
  }
  
  /**
   * Returns a list of all flow source device and interface pairs present in the storage.
   * @return a list of all flow source device and interface pairs present in the storage.
   * @throws FlowStoreException if an error occurs while getting the list.
   */
  List<Path<String>> queryNodes(FlowStoreQueryParams queryParams) throws FlowStoreException;

  /**
   * Returns a list of all bands, unit pairs present in the storage.
   * This method calls {@link #queryBandPaths(FlowStoreQueryParams)} with default parameters.
   * @return a list of all unit, band pairs present in the storage.
   * @throws FlowStoreException if an error occurs while getting the list.
   */
  default List<BandPath<String, ExporterId>> queryBandPaths() throws FlowStoreException {
    // Uses unfiltered default parameters, so this lists unit and band pairs without narrowing to
    // any query.
    return queryBandPaths(new FlowStoreQueryParams());
  }

  /**
   * Returns a list of all unit, band pairs present in results page.
   * @return a list of all unit, band pairs present in the results page.
   * @throws FlowStoreException if an error occurs while getting the list.
   */
  List<BandPath<String, ExporterId>> queryBandPaths(FlowStoreQueryParams queryParams) throws FlowStoreException;


  /**
   * Estimate the number of records that match the PathExpression.  An approximate count may be used for performance
   * reasons.  If PathExpression is null, estimate the number of records in the entire flow store.
   * This method calls {@link #queryApproximateStructureCount(FlowStoreQueryParams)} with default parameters.
   *
   * @return Approximate number of structure records matching the provided pathExpression.
   */
  default long queryApproximateStructureCount() {
    // Unlike the range and node queries, this count is not declared to throw FlowStoreException.
    return queryApproximateStructureCount(new FlowStoreQueryParams());
  }

  /**
   * Estimate the number of records that match the PathExpression.  An approximate count may be used for performance
   * reasons.  If PathExpression is null, estimate the number of records in the entire flow store.
   *
   * @return Approximate number of structure records matching the provided pathExpression.
   */
  long queryApproximateStructureCount(FlowStoreQueryParams queryParams);


  /**
   * Returns a pair containing the start and end times of packets in storage.
   * This method calls {@link #queryPacketRange(FlowStoreQueryParams) queryPacketRange} with predefined parameters.
   * @return the start and end timestamps for packets as a Pair of Longs.
   * @throws com.melritix.lanet.server.core.tech.flow.store.FlowStoreException if an error occurs.
   */
  default ImmutablePair<Long, Long> queryPacketRange() throws FlowStoreException {
    // The pair holds the start timestamp first and the end timestamp second.
    return queryPacketRange(new FlowStoreQueryParams());
  }

  /**
   * Returns a pair containing the start and end times of packets in storage that match the given parameters.
   * @return the start and end timestamps for the matching packets as a Pair of Longs.
   * @throws com.melritix.lanet.server.core.tech.flow.store.FlowStoreException if an error occurs.
   */
  ImmutablePair<Long, Long> queryPacketRange(FlowStoreQueryParams queryParams) throws FlowStoreException;

  /**
   * Returns the first timestamp that contains packet data.
   * This method calls {@link #queryPacketRangeStart(FlowStoreQueryParams) queryPacketRangeStart} with predefined parameters.
   * @return timestamp in millis of the first packet that has been inserted in the FlowStore
   * @throws FlowStoreException if an error occurs while getting the packet range
   */
  default Long queryPacketRangeStart() throws FlowStoreException {
    // Boxed Long return. Callers should not unbox it without checking, since the contract does not
    // exclude null.
    return queryPacketRangeStart(new FlowStoreQueryParams());
  }

  /**
   * Returns the first timestamp that contains packet data.
   * @return timestamp in millis of the first packet that has been inserted in the FlowStore
   * @throws FlowStoreException if an error occurs while getting the packet range
   */
  Long queryPacketRangeStart(FlowStoreQueryParams queryParams) throws FlowStoreException;

  /**
   * Returns the last timestamp that contains packet data.
   * This method calls {@link #queryPacketRangeEnd(FlowStoreQueryParams) queryPacketRangeEnd} with predefined parameters.
   * @return timestamp in millis of the last packet that has been inserted in the FlowStore
   * @throws FlowStoreException if an error occurs while getting the packet range
   */
  default Long queryPacketRangeEnd() throws FlowStoreException {
    // Same default parameters as queryPacketRangeStart, so the two calls describe the same
    // unfiltered range.
    return queryPacketRangeEnd(new FlowStoreQueryParams());
  }

  /**
   * Returns the last timestamp that contains packet data.
   * @return timestamp in millis of the last packet that has been inserted in the FlowStore
   * @throws FlowStoreException if an error occurs while getting the packet range
   */
  Long queryPacketRangeEnd(FlowStoreQueryParams queryParams) throws FlowStoreException;

  /**
   * Returns an iterator of raw flow packets matching user-specified filter
   * criteria.
   * The flow packets are NOT guaranteed to be returned in any particular order.
   * Query result objects should be closed, whether or not they are fully
   * iterated across, to free any resources used.
   * This method calls {@link #queryRawPackets(FlowStoreQueryParams) queryRawPackets} with predefined parameters.
   *
   * @return an iterator over raw flow packets.
   */
  default ResourceIterator<RawFlowPacket> queryRawPackets() {
    // The returned iterator holds resources and must be closed by the caller, as must iterators
    // from the overload.
    return queryRawPackets(new FlowStoreQueryParams());
  }

  /**
   * Returns an iterator of raw flow packets matching user-specified filter
   * criteria.
   * The flow packets are NOT guaranteed to be returned in any particular order.
   * Query result objects should be closed, whether or not they are fully
   * iterated across, to free any resources used.
   *
   * @return an iterator over raw flow packets.
   */
  ResourceIterator<RawFlowPacket> queryRawPackets(FlowStoreQueryParams queryParams);

  /**
   * Returns the flow templates present in storage that match the supplied
   * filter.
   * This method calls {@link #queryFlowTemplates(FlowStoreQueryParams) queryFlowTemplates} with predefined parameters.
   * @return templates.
   */
  default List<Template> queryFlowTemplates() {
    // Flow templates and options templates come from separate queries. This returns only flow
    // templates.
    return queryFlowTemplates(new FlowStoreQueryParams());
  }

  /**
   * Returns the flow templates present in storage that match the supplied
   * filter.
   *
   * @return templates.
   */
  List<Template> queryFlowTemplates(FlowStoreQueryParams queryParams);

  /**
   * Returns the options-templates present in storage that match the supplied
   * filter.
   * This method calls {@link #queryOptionsTemplates(FlowStoreQueryParams) queryOptionsTemplates} with predefined parameters.
   * @return templates
   */
  default List<Template> queryOptionsTemplates() {
    // Returns only options templates. Flow templates come from queryFlowTemplates.
    return queryOptionsTemplates(new FlowStoreQueryParams());
  }

  /**
   * Returns the options-templates present in storage that match the supplied
   * filter.
   * @return templates
   */
  List<Template> queryOptionsTemplates(FlowStoreQueryParams queryParams);

  /**
   * Returns an iterator of flow records matching user-specified filter
   * criteria.
   * This method calls {@link #queryFlowRecords(FlowStoreQueryParams) queryFlowRecords} with predefined parameters.
   * @return iterator over data records
   */
  default ResourceIterator<DataRecord> queryFlowRecords() {
    // Returns data records only. Options records come from queryOptionsRecords.
    return queryFlowRecords(new FlowStoreQueryParams());
  }

  /**
   * Returns an iterator of flow records matching user-specified filter
   * criteria.
   *
   * @return iterator over data records
   */
  ResourceIterator<DataRecord> queryFlowRecords(FlowStoreQueryParams queryParams);

  /**
   * Returns an iterator of options-records matching user-specified filter
   * criteria.
   * This method calls {@link #queryOptionsRecords(FlowStoreQueryParams) queryOptionsRecords} with predefined parameters.
   *
   * @return iterator over data records
   */
  default ResourceIterator<DataRecord> queryOptionsRecords()  {
    // The result is a ResourceIterator and must be closed even when not fully consumed.
    return queryOptionsRecords(new FlowStoreQueryParams());
  }

  /**
   * Returns an iterator of options-records matching user-specified filter
   * criteria.
   *
   * @return iterator over data records
   */
  ResourceIterator<DataRecord> queryOptionsRecords(FlowStoreQueryParams queryParams);

  /**
   * Processes packets in a controllable way by passing them to the supplied FlowStoreProcessor instance.
   *
   * @param processor the processor instance.
   * @param queryParams parameters that are used to filter and arrange data in the result set.
   */
  void processPackets(final FlowStoreProcessor processor, FlowStoreQueryParams queryParams);

  /**
   * Processes packets in a controllable way by passing them to the supplied FlowStoreProcessor instance.
   *
   * @param processor the processor instance.
   */
  default void processPackets(final FlowStoreProcessor processor) {
    // The processor sees packets chosen by the default, unfiltered parameters.
    processPackets(processor, new FlowStoreQueryParams());
  }

  /**
   * @return the size of storage this database occupies on disk, in megabytes.
   */
  long getStoredSize();

  /**
   * Returns the number of megabytes that can be deleted from the purgeable area in this database.
   * If the purgeable area is larger than the database size, then the whole database is considered
   * purgeable, i.e. the purgeable size is equal to the database size.
   * @return the purgeable size in megabytes.
   */
  long getPurgeableStoredSize();

  /**
   * Backs up the database to the given <code>destPath</code>.
   * @param destPath the backed up database path.
   * @throws FlowStoreException an error occurs while doing the back up.
   */
  void backup(File destPath) throws FlowStoreException;

  /**
   * Backs up the database to the given <code>destPath</code> before purging it.
   * @param destPath the backed up database path.
   * @throws FlowStoreException an error occurs while doing the back up.
   */
  void backupBeforePurge(File destPath) throws FlowStoreException;

  /**
   * Deletes records from the database that are older than the given <code>timeInMillis</code>.
   * @param timeInMillis the oldest time to be kept in the database.
   * @throws FlowStoreException an error occurs while doing database cleaning.
   */
  void purgeBefore(long timeInMillis) throws FlowStoreException;

  /**
   * Deletes the <code>numSegs</code> oldest segments of packet data from the database.
   * @param numSegs the number of segments to be deleted.
   * @throws FlowStoreException an error occurs while doing database cleaning.
   */
  void purgeOldest(long numSegs) throws FlowStoreException;

  /**
   * Close the active packet segment in the database.
   */
  void closeSegment();

  /**
   * Close the active packet file in the database.
   */
  void closeFile();

  /**
   * @param path a path location
   * @return true if the given path is suitable for use as a database mountpoint
   */
  boolean isMountable(File path);

  /**
   * Mounts the database at the given <code>path</code>, if the path is valid as returned by {@link #isMountable(File)}.
   * @param path the path to be mounted
   * @throws FlowStoreException an error occurs while doing the mounting.
   */
  void mount(File path) throws FlowStoreException;

  /**
   * Close the database and return all associated memory,
   * file handles, etc. back to the system.
   *
   * The database should not be used after having been closed.
   */
  @Override
  void close();

  /**
   * Unmounts the given <code>path</code> so that it can be removed from storage.
   * @param path the path to be unmounted.
   * @throws FlowStoreException an error occurs while doing the unmounting.
   */
  void unmount(File path) throws FlowStoreException;

  /**
   * Returns the list of files that are mounted by this store.
   * @return the list of files that are mounted by this store.
   */
  List<File> getMounts();

  /**
   * Sets the mount priority for the given <code>mountPath</code> to <code>priority</code>.
   * @param mountPath the mount path.
   * @param priority the mount priority.
   * @throws FlowStoreException an error occurs while setting the priority.
   */
  void setMountPriority(File mountPath, int priority) throws FlowStoreException;

  /**
   * Returns a snapshot of the statistics for the meta index cache.
   * @return a snapshot of the statistics for the meta index cache.
   */
  CacheStats getMetaIndexCacheStats();

  /**
   * Returns a snapshot of the statistics for the index cache.
   * @return a snapshot of the statistics for the index cache.
   */
  CacheStats getIndexCacheStats();

  /**
   * Returns a snapshot of the statistics for the unit band cache.
   * @return a snapshot of the statistics for the unit band cache.
   */
  CacheStats getUnitBandCacheStats();


}

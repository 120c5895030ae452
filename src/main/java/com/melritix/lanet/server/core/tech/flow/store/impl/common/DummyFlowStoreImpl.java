/*
 * Implements FlowStore without storing anything. Every void method, whether insert, process,
 * backup, purge, close, mount or listener registration, returns without effect and throws nothing,
 * even where FlowStoreException is declared. Query and size methods return empty lists, fresh
 * empty iterators, zeros or all-zero cache statistics. It can stand in wherever a FlowStore is
 * required but no data should be kept or returned.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.common;

import com.google.common.cache.CacheStats;
import com.melritix.commons.collection.EmptyResourceIterator;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.FlowStoreProcessor;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreListener;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class DummyFlowStoreImpl implements FlowStore {

	@Override
	public String getInstanceName() {
		return "";
	}

	/**
	 * Listeners are not retained, so none is ever notified, and removing one has no effect.
	 */
	@Override
	public void addFlowStoreListener(FlowStoreListener listener) {
	}

	@Override
	public void removeFlowStoreListener(FlowStoreListener listener) {
	}

	/**
	 * The age limit is ignored, because no query here ever depends on it.
	 */
	@Override
	public void setMaxQueryAgeMillis(long maxQueryAgeMillis) {
	}

	/**
	 * The packets are dropped, and the error handler is never called.
	 */
	@Override
	public void insertPackets(List<RawFlowPacket> packets, ExporterPacketErrorHandler packetErrorHandler)
			throws FlowStoreException {

	}

	/**
	 * Returns an empty list, not null, so callers can iterate the result right away.
	 */
	@Override
	public List<Path<String>> queryNodes(FlowStoreQueryParams queryParams) throws FlowStoreException {
		return Collections.emptyList();
	}

	@Override
	public List<BandPath<String, ExporterId>> queryBandPaths(FlowStoreQueryParams queryParams)
			throws FlowStoreException {
		return Collections.emptyList();
	}

	@Override
	public long queryApproximateStructureCount(FlowStoreQueryParams queryParams) {
		return 0;
	}

	/**
	 * Returns a (0, 0) pair rather than null, so callers that read both ends get zeros.
	 */
	@Override
	public ImmutablePair<Long, Long> queryPacketRange(FlowStoreQueryParams queryParams) throws FlowStoreException {
		return ImmutablePair.makePair(0L, 0L);
	}

	/**
	 * Returns a boxed 0L, not null. The same holds for queryPacketRangeEnd.
	 */
	@Override
	public Long queryPacketRangeStart(FlowStoreQueryParams queryParams) throws FlowStoreException {
		return 0L;
	}

	@Override
	public Long queryPacketRangeEnd(FlowStoreQueryParams queryParams) throws FlowStoreException {
		return 0L;
	}

	/**
	 * Each call gets its own new empty iterator, which yields no packets.
	 */
	@Override
	public ResourceIterator<RawFlowPacket> queryRawPackets(FlowStoreQueryParams queryParams) {
		return new EmptyResourceIterator<>();
	}

	@Override
	public List<Template> queryFlowTemplates(FlowStoreQueryParams queryParams) {
		return Collections.emptyList();
	}

	@Override
	public List<Template> queryOptionsTemplates(FlowStoreQueryParams queryParams) {
		return Collections.emptyList();
	}

	@Override
	public ResourceIterator<DataRecord> queryFlowRecords(FlowStoreQueryParams queryParams) {
		return new EmptyResourceIterator<>();
	}

	@Override
	public ResourceIterator<DataRecord> queryOptionsRecords(FlowStoreQueryParams queryParams) {
		return new EmptyResourceIterator<>();
	}

	/**
	 * The processor is never invoked, so it sees no packets at all.
	 */
	@Override
	public void processPackets(FlowStoreProcessor processor, FlowStoreQueryParams queryParams) {
	}

	/**
	 * Zero stored and zero purgeable bytes match the fact that inserts keep nothing.
	 */
	@Override
	public long getStoredSize() {
		return 0;
	}

	@Override
	public long getPurgeableStoredSize() {
		return 0;
	}

	/**
	 * Both backup methods accept any directory and write nothing to it.
	 */
	@Override
	public void backup(File backupDir) throws FlowStoreException {
	}

	@Override
	public void backupBeforePurge(File backupDir) throws FlowStoreException {
	}

	/**
	 * Nothing is stored, so both purge methods have nothing to remove.
	 */
	@Override
	public void purgeBefore(long endTimeMillis) throws FlowStoreException {
	}

	@Override
	public void purgeOldest(long sizeBytes) throws FlowStoreException {
	}

	@Override
	public void closeSegment() {
	}

	@Override
	public void closeFile() {
	}

	/**
	 * Reports every directory as not mountable. mount and unmount still return quietly if called.
	 */
	@Override
	public boolean isMountable(File dir) {
		return false;
	}

	@Override
	public void mount(File dir) throws FlowStoreException {
	}

	@Override
	public void unmount(File dir) throws FlowStoreException {
	}

	/**
	 * Always empty, even after mount, because mounts are not recorded.
	 */
	@Override
	public List<File> getMounts() {
		return Collections.emptyList();
	}

	@Override
	public void setMountPriority(File dir, int priority) throws FlowStoreException {
	}

	/**
	 * All six Guava counters are zero. With no requests, Guava reports a hit rate of 1.0 and a
	 * miss rate of 0.0. The other two cache getters below return the same values.
	 */
	@Override
	public CacheStats getMetaIndexCacheStats() {
		return new CacheStats(0, 0, 0, 0, 0, 0);
	}

	@Override
	public CacheStats getIndexCacheStats() {
		return new CacheStats(0, 0, 0, 0, 0, 0);
	}

	@Override
	public CacheStats getUnitBandCacheStats() {
		return new CacheStats(0, 0, 0, 0, 0, 0);
	}

	/**
	 * Has no resources to release, so it can be called any number of times with no effect.
	 */
	@Override
	public void close() {
	}
}

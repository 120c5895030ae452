/*
 * Wraps another FlowStore and forwards every FlowStore operation to it unchanged, with the same
 * arguments, return values and exceptions. A subclass overrides only the operations whose
 * behaviour it alters. The wrapped store is set at construction and must be non-null. Calls are
 * forwarded rather than inherited, so work the wrapped store does internally runs against its own
 * methods. Such internal work never reaches a subclass override.
 */
package com.melritix.lanet.server.core.tech.flow.store;

import com.google.common.cache.CacheStats;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.server.core.tech.flow.data.FlowStoreProcessor;

import java.io.File;
import java.util.List;

/**
 * Class for creating a FlowStore which only overrides some of
 * the methods of its parent.
 */
public abstract class AbstractDelegatingFlowStore implements FlowStore {

    /**
     * Protected so subclasses can call the wrapped store directly, for example to reach the
     * original behaviour from an override. It is not final, so a subclass can also replace it.
     */
    protected FlowStore flowStore;

    /**
     * A null store is rejected at once with IllegalArgumentException, rather than failing later on
     * the first forwarded call.
     */
    public AbstractDelegatingFlowStore(FlowStore flowStore) {
        if (flowStore == null) {
            throw new IllegalArgumentException("flowStore is null");
        }
        this.flowStore = flowStore;
    }

    @Override
    public String getInstanceName() {
        return flowStore.getInstanceName();
    }

    /**
     * Listeners are kept by the wrapped store, not by this wrapper. Removal therefore acts on the
     * same wrapped store they were added to.
     */
    @Override
    public void addFlowStoreListener(FlowStoreListener listener) {
        flowStore.addFlowStoreListener(listener);
    }

    @Override
    public void removeFlowStoreListener(FlowStoreListener listener) {
        flowStore.removeFlowStoreListener(listener);
    }

    @Override
    public void setMaxQueryAgeMillis(long maxQueryAgeMillis) {
        flowStore.setMaxQueryAgeMillis(maxQueryAgeMillis);
    }

    /**
     * Query methods pass the params object through untouched. A subclass that needs to narrow or
     * rewrite a query overrides these and can still forward the adjusted params through flowStore.
     */
    @Override
    public List<Path<String>> queryNodes(FlowStoreQueryParams queryParams) throws FlowStoreException {
        return flowStore.queryNodes(queryParams);
    }

    @Override
    public List<BandPath<String, ExporterId>> queryBandPaths(FlowStoreQueryParams queryParams) throws FlowStoreException {
        return flowStore.queryBandPaths(queryParams);
    }

    @Override
    public long queryApproximateStructureCount(FlowStoreQueryParams queryParams) {
        return flowStore.queryApproximateStructureCount(queryParams);
    }

    @Override
    public ImmutablePair<Long, Long> queryPacketRange(FlowStoreQueryParams queryParams) throws FlowStoreException {
        return flowStore.queryPacketRange(queryParams);
    }

    @Override
    public Long queryPacketRangeStart(FlowStoreQueryParams queryParams) throws FlowStoreException {
        return flowStore.queryPacketRangeStart(queryParams);
    }

    @Override
    public Long queryPacketRangeEnd(FlowStoreQueryParams queryParams) throws FlowStoreException {
        return flowStore.queryPacketRangeEnd(queryParams);
    }

    /**
     * Iterators are returned just as the wrapped store created them, so their resource handling is
     * the wrapped store's.
     */
    @Override
    public ResourceIterator<RawFlowPacket> queryRawPackets(FlowStoreQueryParams queryParams) {
        return flowStore.queryRawPackets(queryParams);
    }

    @Override
    public List<Template> queryFlowTemplates(FlowStoreQueryParams queryParams) {
        return flowStore.queryFlowTemplates(queryParams);
    }

    @Override
    public List<Template> queryOptionsTemplates(FlowStoreQueryParams queryParams) {
        return flowStore.queryOptionsTemplates(queryParams);
    }

    @Override
    public ResourceIterator<DataRecord> queryFlowRecords(FlowStoreQueryParams queryParams) {
        return flowStore.queryFlowRecords(queryParams);
    }

    @Override
    public ResourceIterator<DataRecord> queryOptionsRecords(FlowStoreQueryParams queryParams) {
        return flowStore.queryOptionsRecords(queryParams);
    }

    /**
     * The processor is driven entirely by the wrapped store. Overrides of the query methods here
     * do not change which packets it sees.
     */
    @Override
    public void processPackets(FlowStoreProcessor processor, FlowStoreQueryParams queryParams) {
        flowStore.processPackets(processor, queryParams);
    }

    @Override
    public long getStoredSize() {
        return flowStore.getStoredSize();
    }

    @Override
    public long getPurgeableStoredSize() {
        return flowStore.getPurgeableStoredSize();
    }

    @Override
    public void backup(File backupDir) throws FlowStoreException {
        flowStore.backup(backupDir);
    }

    @Override
    public void backupBeforePurge(File backupDir) throws FlowStoreException {
        flowStore.backupBeforePurge(backupDir);
    }

    /**
     * Purging and backup act on the wrapped store's data, and this wrapper keeps no data of its
     * own.
     */
    @Override
    public void purgeBefore(long endTimeMillis) throws FlowStoreException {
        flowStore.purgeBefore(endTimeMillis);
    }

    @Override
    public void purgeOldest(long endTimeMillis) throws FlowStoreException {
        flowStore.purgeOldest(endTimeMillis);
    }

    @Override
    public void closeSegment() {
        flowStore.closeSegment();
    }

    @Override
    public void closeFile() {
        flowStore.closeFile();
    }

    /**
     * Mount state lives in the wrapped store, so getMounts reflects mounts made through any
     * wrapper around the same store.
     */
    @Override
    public boolean isMountable(File dir) {
        return flowStore.isMountable(dir);
    }

    @Override
    public void mount(File dir) throws FlowStoreException {
        flowStore.mount(dir);
    }

    @Override
    public void unmount(File dir) throws FlowStoreException {
        flowStore.unmount(dir);
    }

    @Override
    public List<File> getMounts() {
        return flowStore.getMounts();
    }

    @Override
    public void setMountPriority(File dir, int priority) throws FlowStoreException {
        flowStore.setMountPriority(dir, priority);
    }

    @Override
    public CacheStats getMetaIndexCacheStats() {
        return flowStore.getMetaIndexCacheStats();
    }

    @Override
    public CacheStats getIndexCacheStats() {
        return flowStore.getIndexCacheStats();
    }

    @Override
    public CacheStats getUnitBandCacheStats() {
        return flowStore.getUnitBandCacheStats();
    }

    /**
     * Closes the wrapped store, which ends it for every other holder of that same instance.
     */
    @Override
    public void close() {
        flowStore.close();
    }
}

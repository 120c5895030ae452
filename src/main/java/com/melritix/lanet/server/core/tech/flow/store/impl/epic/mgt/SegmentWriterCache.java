/*
 * Exposes diagnostic operations of a segment writer cache as management operations, following the
 * JMX standard MBean pattern of a class paired with an interface that carries the MBean suffix.
 * Each operation takes the shared insert lock before delegating to the wrapped cache, so a
 * diagnostic call cannot run while other code holding the same lock is inside. Any failure,
 * including bad string arguments, is logged with the instance name rather than thrown back to the
 * caller.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.epic.mgt;

import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.node.distribution.flow.RawFlowStoreSchemaManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SegmentWriterCache implements SegmentWriterCacheMBean {
    private static final Logger LOGGER = LogManager.getLogger();
    
    private final String instanceName;
    private final com.melritix.lanet.server.core.tech.flow.store.impl.epic.SegmentWriterCache segmentWriterCache;
    /**
     * Lock object supplied by the owner; these calls are serialized only against code that
     * synchronizes on this same instance.
     */
    private final Object insertLock;

    public SegmentWriterCache(String instanceName, com.melritix.lanet.server.core.tech.flow.store.impl.epic.SegmentWriterCache segmentWriterCache, Object insertLock) {
        if (instanceName == null) { throw new IllegalArgumentException("instanceName is null"); }
        if (segmentWriterCache == null) { throw new IllegalArgumentException("segmentWriterCache is null"); }
        if (insertLock == null) { throw new IllegalArgumentException("insertLock is null"); }

        this.instanceName = instanceName;
        this.segmentWriterCache = segmentWriterCache;
        this.insertLock = insertLock;
    }

    @Override
    public void showOptionsRecordCacheHistogram() {
        try {
            synchronized (this.insertLock) {
                this.segmentWriterCache.showOptionsRecordCacheHistogram();
            }
        } catch (Exception e) {
            LOGGER.error(String.format("[%s] failed to show histogram", instanceName), e);
        }
    }

    @Override
    public void showOptionsRecordCacheHistogramByTemplate() {
        try {
            synchronized (this.insertLock) {
                this.segmentWriterCache.showOptionsRecordCacheHistogramByTemplate();
            }
        } catch (Exception e) {
            LOGGER.error(String.format("[%s] failed to show histogram", instanceName), e);
        }
    }

    @Override
    public void showOptionsTemplate(String flowVersionString, String exporterIdString, int sourcePort, int destPort, int sourceId, int templateId) {
        try {
            // valueOf needs the exact enum constant name, such as NETFLOW_V9 or IPFIX; any other
            // text throws and is caught and logged below.
            FlowVersion flowVersion = FlowVersion.valueOf(flowVersionString);
            // Parsing and path resolution happen before the lock is taken, so the lock is held
            // only for the delegated call itself.
            BandPath<String, ExporterId> bandPath = RawFlowStoreSchemaManager.resolveInsertionPath(new DeviceSerial(exporterIdString));
            synchronized (this.insertLock) {
                this.segmentWriterCache.showOptionsTemplate(flowVersion, bandPath, sourcePort, destPort, sourceId, templateId);
            }
        } catch (Exception e) {
            LOGGER.error(String.format("[%s] failed to show template", instanceName), e);
        }
    }

}

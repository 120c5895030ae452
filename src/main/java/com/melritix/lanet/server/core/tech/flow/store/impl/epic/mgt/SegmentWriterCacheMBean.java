/*
 * Lists the three management operations of the segment writer cache wrapper; all take plain
 * argument types and return nothing.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.epic.mgt;

public interface SegmentWriterCacheMBean {

    public void showOptionsRecordCacheHistogram();

    public void showOptionsRecordCacheHistogramByTemplate();

    public void showOptionsTemplate(String flowVersionString, String exporterIdString, int sourcePort, int destPort, int sourceId, int templateId);

}

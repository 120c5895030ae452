/*
 * Declares a read-only view of stored flow data for a single band path. It exposes the data's time
 * span, template and record counts (total or narrowed by a TemplateFilter), and yes/no probes for
 * whether matching records may be present. It also offers an approximate structure count over a
 * time range and iterators of raw flow packets, either all of them or those within a range and
 * passing a TimeFilter.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.common;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.LongRange;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryTracer;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;
import com.melritix.lanet.server.core.tech.flow.store.StructureType;

import java.util.Set;

public interface ExporterSegment {

	BandPath<String, ExporterId> getBandPath();

	boolean isOptionsRecordCountReliable();

	int getFlowTemplateCount();

	int getFlowRecordCount();

	int getOptionsTemplateCount();

	int getOptionsRecordCount();

	int getFlowTemplateCount(TemplateFilter filter);

	int getFlowRecordCount(TemplateFilter filter);

	int getOptionsTemplateCount(TemplateFilter filter);

	int getOptionsRecordCount(TemplateFilter filter);

	boolean maybeHasFlowTemplateRecord(TemplateFilter filter);

	boolean maybeHasFlowDataRecord(TemplateFilter filter);

	boolean maybeHasOptionsTemplateRecord(TemplateFilter filter);

	boolean maybeHasOptionsDataRecord(TemplateFilter filter);

	/**
	 * These two return a boxed Integer, unlike the int counts above, so an implementation can
	 * return null.
	 */
	Integer getTemplateRecordCount(TemplateFilter filter);

	Integer getDataRecordCount(TemplateFilter filter);

	long getStartMillis();

	long getEndMillis();

	LongRange getRange();

	int getApproximateStructureCount(Set<StructureType> structureTypes, TemplateFilter filter, long rangeStartMillis,
			long rangeEndMillis);

	ResourceIterator<RawFlowPacket> queryRawFlowPackets(FlowStoreQueryTracer tracer);

	/**
	 * This overload adds a range plus a TimeFilter to narrow the packets. Both overloads take a
	 * tracer for the query.
	 */
	ResourceIterator<RawFlowPacket> queryRawFlowPackets(long rangeStart, long rangeEnd, TimeFilter timeFilter,
			FlowStoreQueryTracer tracer);
}

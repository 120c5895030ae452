/*
 * Collects the tunnel TLOC table from options records in the flow store. The query covers the time
 * range endTime - 1 to endTime, is limited to templates that carry all six TLOC fields, and
 * includes cached options records. Each matching record becomes a TunnelTlocTable, stored under
 * its exporter and overlay session id. cancel may be called from another thread; the loop checks
 * the flag before each record, stops early and returns what it has so far. Failures are logged
 * rather than thrown, so call always returns a result, which may be partial or empty.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.TunnelTlocTable;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.QueryPath;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.remote.netflow.result.TunnelTlocQueryResult;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredFieldSetsFilter;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TunnelTlocQueryTask implements Cancellable<TunnelTlocQueryResult> {

	private static final Logger LOGGER = LogManager.getLogger();

	private final FlowStore flowStore;

	private final QueryPath queryPath;
	private final long endTime;

	private final LiveActionPerformanceInfoService liveActionPerformanceInfoService;
	/**
	 * Atomic so that a cancel from another thread is seen by the loop in call.
	 */
	private final AtomicBoolean isCancelled = new AtomicBoolean(false);

	public TunnelTlocQueryTask(FlowStore flowStore, long endTime, QueryPath queryPath, LiveActionPerformanceInfoService liveActionPerformanceInfoService) {
		ValidationUtils.checkNull(flowStore);
		ValidationUtils.checkNull(queryPath);

		this.flowStore = flowStore;
		this.endTime = endTime;
		this.queryPath = queryPath;
		this.liveActionPerformanceInfoService = liveActionPerformanceInfoService;
	}

	@Override
	public void cancel() {
		this.isCancelled.set(true);
	}

	/**
	 * The unchecked warning comes from building a generic Collection array from a raw type for the
	 * filter.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public TunnelTlocQueryResult call() throws Exception {
		// exporterId, SessionId
		final Map<ExporterId, Map<UnsignedInteger, TunnelTlocTable>> exporterIdTlocTableMap = new HashMap<>();
		try {
			// TODO making a static filter will not check if the provide field
			// sets support TLOCs infos !!
			List<InfoElementId> infoElementIdSets = new ArrayList<>();
			infoElementIdSets.add(SnmpInfoElements.TLOC_TABLE_OVERLAY_SESSION_ID.getId());
			infoElementIdSets.add(SnmpInfoElements.TLOC_LOCAL_SYSTEM_IP_ADDRESS.getId());
			infoElementIdSets.add(SnmpInfoElements.TLOC_LOCAL_COLOR.getId());
			infoElementIdSets.add(SnmpInfoElements.TLOC_REMOTE_SYSTEM_IP_ADDRESS.getId());
			infoElementIdSets.add(SnmpInfoElements.TLOC_REMOTE_COLOR.getId());
			infoElementIdSets.add(SnmpInfoElements.TLOC_TUNNEL_PROTOCOL.getId());
			// The six field ids form one field set, passed as the only element of the array.
			TemplateFilter templateFilter = new RequiredFieldSetsFilter(new Collection[] { infoElementIdSets });

			long executionStartTime = System.currentTimeMillis();
			// The start time is taken before the query, so the measured time includes query setup
			// as well as iteration.
			ResourceIterator<DataRecord> flowRecords = flowStore.queryOptionsRecords(new FlowStoreQueryParams().setQueryPath(queryPath).setTimeRange(endTime - 1, endTime)
					.setTemplateFilter(templateFilter).setIncludeCachedOptionsRecords(true));

			long recordCount = 0;
			try {
				// The cancel flag is read before each record, so at most the current record is
				// finished after cancel.
				while (flowRecords.hasNext() && !isCancelled.get()) {
					DataRecord dataRecord = flowRecords.next();
					recordCount++;
					Ipv4Address localIp = dataRecord.readFieldValue(SnmpInfoElements.TLOC_LOCAL_SYSTEM_IP_ADDRESS);
					UnsignedInteger localColor = dataRecord.readFieldValue(SnmpInfoElements.TLOC_LOCAL_COLOR);
					Ipv4Address remoteIp = dataRecord.readFieldValue(SnmpInfoElements.TLOC_REMOTE_SYSTEM_IP_ADDRESS);
					UnsignedInteger remoteColor = dataRecord.readFieldValue(SnmpInfoElements.TLOC_REMOTE_COLOR);
					UnsignedInteger tlocProtocol = dataRecord.readFieldValue(SnmpInfoElements.TLOC_TUNNEL_PROTOCOL);
					TunnelTlocTable tunnelTlocTable = new TunnelTlocTable(localIp, localColor, remoteIp, remoteColor, tlocProtocol);
					ExporterId exporterId = dataRecord.getExporterId();
					UnsignedInteger sessionId = dataRecord.readFieldValue(SnmpInfoElements.TLOC_TABLE_OVERLAY_SESSION_ID);
					// A repeated session id for the same exporter overwrites the earlier table, so
					// the last record read wins.
					exporterIdTlocTableMap.computeIfAbsent(exporterId, key -> new HashMap<>()).put(sessionId, tunnelTlocTable);
				}
				// This step is skipped when the loop throws, so a failed run reports no
				// performance info.
				long executionEndTime = System.currentTimeMillis();
				long executionTime = executionEndTime - executionStartTime;
				LOGGER.debug("executionTime: {}, recordCount: {}", executionTime, recordCount);
				// Counts unique exporter and session pairs, which can be lower than recordCount:
				// five records where two share an exporter and a session give a count of 4.
				int count = exporterIdTlocTableMap.values().stream().mapToInt(value -> value.size()).sum();
				liveActionPerformanceInfoService.addPerformanceInfo(this.getClass().getSimpleName(), "", endTime - 1, endTime, executionTime, recordCount, Long.valueOf(count), executionStartTime);
			} finally {
				// Closes the iterator after normal end, cancellation or an exception in the loop.
				flowRecords.close();
			}

		} catch (Exception e) {
			LOGGER.error(queryPath + ": Exception", e);
		}
		return new TunnelTlocQueryResult(exporterIdTlocTableMap);
	}

}

/*
 * Reads flow sampler options records from the flow store just before an end time and maps each
 * sampler to its sampling multiplier. The query covers the one-millisecond window ending at
 * endTime and accepts records matching either of the two element-based template filters. For each
 * record, a present sampler ID selects the random-interval field as the multiplier; otherwise the
 * plain sampling interval is used. A cancel only stops the query from starting, and call returns
 * null rather than an empty map when nothing was collected.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.filter.OrTemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.QueryPath;
import com.melritix.lanet.commons.core.tech.netflow.task.FlowSampler;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredInfoElementIdsFilter;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFFlowSamplerOptionsQueryTask implements Cancellable<ImmutableMap<FlowSampler, Integer>> {
  private static final Logger LOGGER = LogManager.getLogger();

  private final FlowStore flowStore;
  private final long endTime;
  private final QueryPath queryPath;
  /**
   * Set by cancel and read once at the start of call; a cancel during iteration does not stop the
   * loop.
   */
  private final AtomicBoolean isCancelled = new AtomicBoolean(false);

  /**
   * Matches templates on the sampling interval element alone, used when records carry no sampler
   * ID.
   */
  private static final TemplateFilter JUNIPER_TEMPLATE_FILTER = new RequiredInfoElementIdsFilter(SnmpInfoElements.SAMPLING_INTERVAL.getId());
  /**
   * Built from the sampler ID and random-interval element IDs, the fields read when a sampler ID
   * is present.
   */
  private static final TemplateFilter CISCO_TEMPLATE_FILTER = new RequiredInfoElementIdsFilter(
      Arrays.asList(new InfoElementId[]{SnmpInfoElements.FLOW_SAMPLER_ID.getId(),
          SnmpInfoElements.FLOW_SAMPLER_RANDOM_INTERVAL.getId()}));
  /**
   * Public so other code can reuse it; a template passes if either filter accepts it.
   */
  public static final TemplateFilter TEMPLATE_FILTER = new OrTemplateFilter(new TemplateFilter[]{CISCO_TEMPLATE_FILTER, JUNIPER_TEMPLATE_FILTER});

  public NFFlowSamplerOptionsQueryTask(FlowStore flowStore, long endTime, QueryPath queryPath) {
    ValidationUtils.checkNull(flowStore);
    ValidationUtils.checkNull(queryPath);

    this.flowStore = flowStore;
    this.endTime = endTime;
    this.queryPath = queryPath;
  }

  @Override
  public ImmutableMap<FlowSampler, Integer> call() {
    ImmutableMapBuilder<FlowSampler, Integer> samplerMapBuilder = new ImmutableMapBuilder<>();

    if (!isCancelled.get()) {
      try {
        // The clock is read only when debug logging is on; otherwise 0 is stored and the debug
        // lambda below is never evaluated.
        long debugQueryStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        long optionEntryCount = 0;

        // The window runs from endTime - 1 to endTime, so endTime 5000 queries 4999 to 5000.
        ResourceIterator<DataRecord> dataRecordIterator = flowStore.queryOptionsRecords(new FlowStoreQueryParams()
            .setQueryPath(queryPath)
            // Query the last millisecond before endTime, including cached options records
            .setStartTime(endTime - 1)
            .setEndTime(endTime)
            .setTemplateFilter(TEMPLATE_FILTER)
            .setIncludeCachedOptionsRecords(true));

        try {
          while (dataRecordIterator.hasNext()) {
            DataRecord dataRecord = dataRecordIterator.next();

            optionEntryCount++;

            ExporterId exporterId = dataRecord.getExporterId();

            Long samplerId = DataRecordExtractors.FLOW_SAMPLER_ID.extract(dataRecord);

            DeviceSerial deviceSerial = exporterId.toDeviceSerial();

            Integer multiplier;
            // With no sampler ID, the sampling interval is used and the key carries a null sampler
            // ID, so each device gets one such entry.
            if (samplerId != null) {
              multiplier = DataRecordExtractors.FLOW_SAMPLER_RANDOM_INTERVAL.extract(dataRecord);
            } else {
              multiplier = DataRecordExtractors.SAMPLING_INTERVAL.extract(dataRecord);
            }

            // Records lacking a multiplier are logged and left out of the map.
            if (multiplier == null) {
              LOGGER.error("multiplier should not be null, {} {}", exporterId, samplerId);
            } else {
              samplerMapBuilder.put(new FlowSampler(deviceSerial, samplerId), multiplier);
            }
          }

          // Effectively final copy so the lambda below can capture the count.
          long optionEntryCountFinal = optionEntryCount;

          LOGGER.debug(() -> "executionTime: " + (System.currentTimeMillis() - debugQueryStartTime) + ", optionEntryCount: " + optionEntryCountFinal);
        } finally {
          // Closing in finally releases the iterator even when extraction throws; the exception is
          // then caught below.
          dataRecordIterator.close();
        }
      } catch (Exception e) {
        // Exceptions are logged and swallowed; entries collected before the failure are still
        // returned below.
        LOGGER.error("", e);
      }
    }

    // An empty result, including after cancellation or an early exception, yields null, so callers
    // must check for null.
    if (samplerMapBuilder.size() != 0) {
      if (LOGGER.isDebugEnabled()) {
        for (Map.Entry<FlowSampler, Integer> exporterEntry: samplerMapBuilder.entrySet()) {
          DeviceSerial deviceSerial = exporterEntry.getKey().getDeviceSerial();
          Long samplerId = exporterEntry.getKey().getSamplerId();

          LOGGER.debug("deviceSerial: {}, samplerId: {}, multiplier: {}", deviceSerial, samplerId, exporterEntry.getValue());
        }
      }

      return samplerMapBuilder.freeze();
    } else {
      return null;
    }
  }

  @Override
  public void cancel() {
    isCancelled.set(true);
  }
}

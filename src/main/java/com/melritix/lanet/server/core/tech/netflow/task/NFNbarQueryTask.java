/*
 * Builds NBAR application lookup tables by taking a fixed default mapping and overlaying the
 * application id and name pairs found in flow-store options records for the one-millisecond window
 * ending at endTime. A static initializer builds the immutable default maps once. Each call()
 * copies them, walks the matching records and updates one map per exporter plus three combined
 * maps (id string to name, name to id set, id bytes to name). It then reports timing to the
 * performance service and closes the iterator. cancel() can be called from another thread to stop
 * the loop early, and call() then returns what it has gathered so far.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.io.buffer.ArrayExpandableByteBuffer;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.flow.store.QueryPath;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.remote.netflow.result.NFNbarQueryResult;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredFieldSetsFilter;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// Builds NBAR application id/name maps from the default mapping and the options records of the flow store
public class NFNbarQueryTask implements Cancellable<NFNbarQueryResult> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * NetFlow v9 templates are read through these version-specific elements, and all other flow
     * versions use the generic SnmpInfoElements ones.
     */
    private static InfoElement<ByteBuffer> V9_APPLICATION_ID = SnmpInfoElements
            .getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.APPLICATION_ID);
    private static InfoElement<String> V9_APPLICATION_NAME = SnmpInfoElements
            .getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.APPLICATION_NAME);

    private final FlowStore flowStore;
    private final QueryPath queryPath;
    /**
     * The upper bound of the query window; the window runs from endTime - 1 to endTime.
     */
    private final long endTime;

    private final LiveActionPerformanceInfoService liveActionPerformanceInfoService;

    /**
     * Atomic so that a cancel() from another thread is seen by the record loop, which checks it
     * before each record.
     */
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);

    private static final Map<String, String> DEFAULT_ID_TO_NAME_MAP;
    /**
     * Holds one id per name; if several default records share a name, the last one processed
     * replaces the earlier sets.
     */
    private static final Map<String, Set<Integer>> DEFAULT_NAME_TO_ID_MAP;
    public static final Map<ByteBuffer, String> DEFAULT_IDBUFFER_TO_NAME_MAP;
    /**
     * call() builds an equivalent filter of its own, requiring both the application id and name
     * fields.
     */
    public static final TemplateFilter TEMPLATE_FILTER;

    static {
        Map<String, String> tempCombinedNbarIdToNameMap = new HashMap<>();
        Map<String, Set<Integer>> tempCombinedNbarNameToIdMap = new HashMap<>();
        Map<ByteBuffer, String> tempCombinedNbarIdIntToNameMap = new HashMap<>();

        for (NbarEasyQosMappingRecord nbarEasyQosMappingRecord : DefaultNbarEasyQosExporterIdMapping
                .getDefaultMapping().getMapping().values()) {
            // For example, application id 13 gives the string key "13" and a 4-byte buffer holding
            // the int 13.
            long applicationId = nbarEasyQosMappingRecord.getApplicationId();
            String applicationIdString = Long.toString(applicationId);
            String applicationName = nbarEasyQosMappingRecord.getApplicationName();

            ArrayExpandableByteBuffer applicationIdByteBuffer = new ArrayExpandableByteBuffer(4);
            // The cast keeps only the low 32 bits, so these keys always match 4-byte ids.
            applicationIdByteBuffer.putInt((int) applicationId);

            tempCombinedNbarIdToNameMap.put(applicationIdString, applicationName);
            tempCombinedNbarNameToIdMap.put(applicationName,
                    new HashSet<>(Arrays.asList(new Integer[] { (int) applicationId })));
            tempCombinedNbarIdIntToNameMap.put(applicationIdByteBuffer, applicationName);
        }

        // Wrapped so the shared defaults cannot be replaced; call() copies these maps before
        // adding to them.
        DEFAULT_ID_TO_NAME_MAP = Collections.unmodifiableMap(tempCombinedNbarIdToNameMap);
        DEFAULT_NAME_TO_ID_MAP = Collections.unmodifiableMap(tempCombinedNbarNameToIdMap);
        DEFAULT_IDBUFFER_TO_NAME_MAP = Collections.unmodifiableMap(tempCombinedNbarIdIntToNameMap);
        TEMPLATE_FILTER = new RequiredFieldSetsFilter(new Collection[] { Arrays.asList(new InfoElementId[] {
                SnmpInfoElements.APPLICATION_ID.getId(), SnmpInfoElements.APPLICATION_NAME.getId() }) });
    }

    public NFNbarQueryTask(FlowStore flowStore, long endTime, QueryPath queryPath,
            LiveActionPerformanceInfoService liveActionPerformanceInfoService) {
        // The performance service is not checked here, but call() uses it after the loop.
        ValidationUtils.checkNull(flowStore);
        ValidationUtils.checkNull(queryPath);

        this.flowStore = flowStore;
        this.endTime = endTime;
        this.queryPath = queryPath;
        this.liveActionPerformanceInfoService = liveActionPerformanceInfoService;
    }

    @Override
    public NFNbarQueryResult call() {
        Map<ExporterId, Map<String, String>> exporterIdNbarMap = new HashMap<>();

        Map<String, String> combinedNbarIdToNameMap = new HashMap<>(DEFAULT_ID_TO_NAME_MAP);
        Map<String, Set<Integer>> combinedNbarNameToIdMap = new HashMap<>(DEFAULT_NAME_TO_ID_MAP);
        // These are shallow copies, so the name-to-id copy still holds the default Set objects
        // themselves; see the identity check below.
        Map<ByteBuffer, String> combinedNbarIdIntToNameMap = new HashMap<>(DEFAULT_IDBUFFER_TO_NAME_MAP);

        try {
            List<InfoElementId> infoElementIdSets = new ArrayList<>();
            infoElementIdSets.add(SnmpInfoElements.APPLICATION_ID.getId());
            infoElementIdSets.add(SnmpInfoElements.APPLICATION_NAME.getId());
            TemplateFilter templateFilter = new RequiredFieldSetsFilter(new Collection[] { infoElementIdSets });

            long executionStartTime = System.currentTimeMillis();

            ResourceIterator<DataRecord> flowRecords = flowStore.queryOptionsRecords(new FlowStoreQueryParams()
                    .setQueryPath(queryPath).setTimeRange(endTime - 1L, endTime).setTemplateFilter(templateFilter)
                    .setIncludeCachedOptionsRecords(true));

            long recordCount = 0;
            try {

                // Stops when the records run out or the task is cancelled, leaving a partial
                // result.
                while (flowRecords.hasNext() && !isCancelled.get()) {
                    DataRecord dataRecord = flowRecords.next();
                    recordCount++;

                    String appTagString = null;
                    FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();

                    InfoElement<ByteBuffer> appIdInfoElement = FlowVersion.NETFLOW_V9.equals(flowVersion)
                            ? V9_APPLICATION_ID
                            : SnmpInfoElements.APPLICATION_ID;
                    Long appTag = null;
                    ByteBuffer applicationTagByteBuffer = dataRecord.readFieldValue(appIdInfoElement);
                    // A 4-byte id is read as a signed int and widened, and an 8-byte id is read as
                    // a long. Any other length leaves appTag null, and that record is skipped.
                    if (applicationTagByteBuffer.length() == 4) {
                        appTag = new Long(applicationTagByteBuffer.getInt(0));
                    } else if (applicationTagByteBuffer.length() == 8) {
                        appTag = applicationTagByteBuffer.getLong(0);
                    }

                    if (appTag == null) {
                        continue;
                    }

                    appTagString = String.valueOf(appTag);

                    InfoElement<String> appNameInfoElement = FlowVersion.NETFLOW_V9.equals(flowVersion)
                            ? V9_APPLICATION_NAME
                            : SnmpInfoElements.APPLICATION_NAME;

                    // Names are trimmed, and blank ones are skipped, so they never reach the maps.
                    String appName = dataRecord.readFieldValue(appNameInfoElement).trim();

                    if (appName.isEmpty()) {
                        continue;
                    }

                    ExporterId exporterId = dataRecord.getExporterId();
                    // The per-exporter map is created the first time an exporter is seen, and
                    // later records with the same id replace the earlier name.
                    Map<String, String> nbarMap = exporterIdNbarMap.get(exporterId);
                    if (nbarMap == null) {
                        nbarMap = new HashMap<>();
                        exporterIdNbarMap.put(exporterId, nbarMap);
                    }
                    nbarMap.put(appTagString, appName);

                    // A record overrides the default name for the same id. The byte key is the
                    // buffer as read, so an 8-byte id is stored under a different key from the
                    // 4-byte default buffers.
                    combinedNbarIdToNameMap.put(appTagString, appName);
                    combinedNbarIdIntToNameMap.put(applicationTagByteBuffer, appName);

                    Set<Integer> ids = combinedNbarNameToIdMap.get(appName);
                    // The identity test finds a set that is still the default instance. It is
                    // copied before adding, so the static defaults stay unchanged. For example, a
                    // default entry name -> {13} plus a record with id 40 and the same name
                    // becomes a new set {13, 40}.
                    if (ids == null || ids == DEFAULT_NAME_TO_ID_MAP.get(appName)) {
                        ids = ids == null ? new HashSet<Integer>() : new HashSet<Integer>(ids);
                        combinedNbarNameToIdMap.put(appName, ids);
                    }

                    // intValue keeps only the low 32 bits of an 8-byte id.
                    ids.add(Integer.valueOf(appTag.intValue()));
                }

                long executionEndTime = System.currentTimeMillis();
                long executionTime = executionEndTime - executionStartTime;

                LOGGER.debug("executionTime: {}, recordCount: {}", Long.valueOf(executionTime),
                        Long.valueOf(recordCount));
                // Reports the query window, elapsed milliseconds, records read and the size of the
                // combined byte-key map. This is skipped if the loop throws.
                this.liveActionPerformanceInfoService.addPerformanceInfo(getClass().getSimpleName(), "",
                        this.endTime - 1L, this.endTime, executionTime, recordCount,
                        Long.valueOf(combinedNbarIdIntToNameMap.size()), executionStartTime);
            } finally {
                // Runs on normal exit, on cancellation and on exceptions, so the store iterator is
                // always released.
                flowRecords.close();
            }
        } catch (Exception e) {
            // Errors are logged against the query path rather than rethrown, so the caller still
            // gets the defaults plus any records processed before the failure.
            LOGGER.error(this.queryPath + ": Exception", e);
        }

        return new NFNbarQueryResult(exporterIdNbarMap, combinedNbarIdToNameMap, combinedNbarNameToIdMap,
                combinedNbarIdIntToNameMap);
    }

    @Override
    public void cancel() {
        // Only sets the flag; call() notices it before the next record and still returns a result.
        this.isCancelled.set(true);
    }

}

/*
 * Collects the latest flow options records from a flow store for one query path and groups them by
 * exporter and then by options type into one per-exporter result map. The constructor fixes which
 * options types count. call() streams the options records through a type matcher, folds each
 * matched record into a FlowOptionsUniqueContainer for its exporter and type, and then turns those
 * containers into result objects. cancel() may run on another thread; it ends the record loop at
 * the next record, and the entries grouped so far are still returned.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.entry.FlexFlowEntryFlowRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsType;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsTypeManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowOptionsTypeEntryMatcher;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldProcessing;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.QueryPath;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsQueryResults;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsResult;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsUniqueContainer;
import com.melritix.lanet.remote.netflow.dto.device.SystemFlowOptionsQueryResults;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFSystemOptionsQueryTask implements Cancellable<SystemFlowOptionsQueryResults> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Shared by every task. The template configuration is looked up once under the key "ALL" when
     * the class loads, and every new FlowOptionsUniqueContainer is built with it and with the
     * shared field-processing instance.
     */
    private static final FlexFlowTemplateConfigurationManager flexFlowTemplateConfigurationManager = new FlexFlowTemplateConfigurationManager();
    private static final FlexFlowTemplateConfiguration configuration = flexFlowTemplateConfigurationManager.getFlexFlowTemplateConfiguration("ALL");
    private static final FlexFlowTemplateFieldProcessing flexFlowTemplateFieldProcessing = new FlexFlowTemplateFieldProcessing();
    private static final FlowOptionsTypeManager flowOptionsTypeManager = FlowOptionsTypeManager.DEFAULT_INSTANCE;

    private final FlowStore flowStore;
    private final long startTime;
    private final long endTime;

    private final QueryPath queryPath;
    /**
     * Holds the types the matcher accepts. The constructor copies the elements into this set, so
     * later changes to the caller's set do not affect the task.
     */
    private final Set<FlowOptionsType> flowOptionsTypes = new HashSet<>();

    private final AtomicBoolean isCancelled = new AtomicBoolean(false);

    public NFSystemOptionsQueryTask(FlowStore flowStore, long startTime, long endTime, QueryPath queryPath) {
        this(flowStore, startTime, endTime, queryPath, null);
    }

    public NFSystemOptionsQueryTask(FlowStore flowStore, long startTime, long endTime, QueryPath queryPath, Set<FlowOptionsType> flowOptionsTypes) {
        ValidationUtils.checkNull(flowStore);
        ValidationUtils.checkNull(queryPath);

        this.flowStore = flowStore;
        this.startTime = startTime;
        this.endTime = endTime;
        this.queryPath = queryPath;

        // Null means the caller set no restriction, so every technology type from the default
        // manager is used. An empty set is kept as it is and is not replaced.
        if (flowOptionsTypes != null) {
            this.flowOptionsTypes.addAll(flowOptionsTypes);
        } else {
            this.flowOptionsTypes.addAll(flowOptionsTypeManager.getFlowTechnologyTypes());
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public SystemFlowOptionsQueryResults call() {
        Map<ExporterId, Map<FlowOptionsType, FlowOptionsUniqueContainer>> flowOptionsEntriesExporterIdMap = new HashMap<>();

        // If cancel() ran before call(), the query is skipped and a result with no exporters is
        // returned.
        if (!isCancelled.get()) {
            FlowOptionsTypeEntryMatcher entryMatcher = new FlowOptionsTypeEntryMatcher(flowOptionsTypes, null);

            try {
                long debugQueryStartTime = System.currentTimeMillis();
                long optionEntryCount = 0;

                // Asks the store only for the window from endTime - 1 to endTime, with cached
                // options records included; for endTime 5000 the range is 4999 to 5000.
                ResourceIterator<DataRecord> iterator = flowStore.queryOptionsRecords(new FlowStoreQueryParams()
                        .setQueryPath(queryPath)
                        .setTimeRange(endTime - 1, endTime)
                        .setIncludeCachedOptionsRecords(true)
                );

                try {
                    Set<String> templateIdSet = new HashSet<>();

                    // The cancel flag is checked again before each record, so a cancel in
                    // mid-stream ends the loop and keeps what was gathered.
                    while (iterator.hasNext() && !isCancelled.get()) {
                        DataRecord record = iterator.next();

                        NetFlowEntry optionsRecordEntry = new FlexFlowEntryFlowRecordImpl(record);

                        ExporterId exporterId = optionsRecordEntry.getExporterId();
                        templateIdSet.add(optionsRecordEntry.getTemplateId());

                        FlowOptionsType flowOptionsType = entryMatcher.getType(optionsRecordEntry);

                        // Records whose type is not among flowOptionsTypes are skipped before any
                        // map entry is made, so an exporter with no matching records never appears
                        // in the result.
                        if (flowOptionsType == null) {
                            continue;
                        }

                        // The per-exporter map and the per-type container are created on first
                        // use. Writing the container back on every record is what stores one that
                        // was just created.
                        Map<FlowOptionsType, FlowOptionsUniqueContainer> flowOptionsEntries = flowOptionsEntriesExporterIdMap.get(exporterId);
                        if (flowOptionsEntries == null) {
                            flowOptionsEntries = new HashMap<>();
                            flowOptionsEntriesExporterIdMap.put(exporterId, flowOptionsEntries);
                        }

                        FlowOptionsUniqueContainer flowOptionsUniqueContainer = flowOptionsEntries.get(flowOptionsType);
                        if (flowOptionsUniqueContainer == null) {
                            flowOptionsUniqueContainer = new FlowOptionsUniqueContainer(flowOptionsType, flexFlowTemplateFieldProcessing, configuration);
                        }

                        flowOptionsUniqueContainer.put(optionsRecordEntry);
                        flowOptionsEntries.put(flowOptionsType, flowOptionsUniqueContainer);
                        // Counts matched records only, not every record read. The count is copied
                        // to a final local so the lazy debug lambda can read it.
                        optionEntryCount++;
                    }

                    long optionEntryCountFinal = optionEntryCount;
                    LOGGER.debug(() -> "executionTime: "+(System.currentTimeMillis() - debugQueryStartTime)+", optionEntryCount: "+optionEntryCountFinal);
                } finally {
                    // Closes the iterator even when the loop ends early from cancellation or a
                    // record fails to convert.
                    iterator.close();
                }
            } catch (Exception e) {
                // Failures are only logged. The method goes on and returns whatever was grouped
                // before the failure.
                LOGGER.error(e);
            }
        }

        Map<ExporterId, FlowOptionsQueryResults> flowOptionsQueryResultsPerExporterId = new HashMap<>();
        // Each exporter becomes one FlowOptionsQueryResults holding one FlowOptionsResult per
        // matched type, built from that container's entry map. HashMap iteration order is not
        // defined, so the result order can vary.
        for (Map.Entry<ExporterId, Map<FlowOptionsType, FlowOptionsUniqueContainer>> mapPerExporterIdEntry : flowOptionsEntriesExporterIdMap.entrySet()) {
            List<FlowOptionsResult> results = new ArrayList<>();
            for (Map.Entry<FlowOptionsType, FlowOptionsUniqueContainer> flowOptionsMapEntry : mapPerExporterIdEntry.getValue().entrySet()) {
                FlowOptionsResult result = new FlowOptionsResult(flowOptionsMapEntry.getKey(), flowOptionsMapEntry.getValue().getEntryMap());
                results.add(result);
            }

            FlowOptionsQueryResults queryResult = new FlowOptionsQueryResults(results);
            flowOptionsQueryResultsPerExporterId.put(mapPerExporterIdEntry.getKey(), queryResult);
        }

        SystemFlowOptionsQueryResults questionOptionsQueryResults = new SystemFlowOptionsQueryResults(flowOptionsQueryResultsPerExporterId);
        return questionOptionsQueryResults;
    }

    @Override
    public void cancel() {
        isCancelled.set(true);
    }
}

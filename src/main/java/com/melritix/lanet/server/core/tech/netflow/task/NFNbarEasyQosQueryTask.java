/*
 * Builds a per-exporter table that maps NBAR application ids to traffic class and business
 * relevance, read from flow options records in a narrow window ending at endTime. call() asks the
 * flow store for options records, cached ones included, whose templates carry the application id,
 * traffic class and business relevance fields. It passes each record through an optional attribute
 * filter, decodes the id and files a mapping record under the record's exporter. Timing and counts
 * go to the performance info service, and the nested maps are wrapped into
 * NbarEasyQosExporterIdMapping and NbarEasyQosSystemMapping objects for the result. cancel() sets
 * a flag that stops the record loop, and the partial mapping is still returned.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecordImpl;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.flow.store.QueryPath;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.remote.netflow.result.NFNbarEasyQosQueryResult;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredFieldSetsFilter;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFNbarEasyQosQueryTask implements Cancellable<NFNbarEasyQosQueryResult> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * NetFlow v9 records are read with version-specific info elements resolved through
     * SnmpInfoElements.getInfoElement, while records of any other flow version use the generic
     * SnmpInfoElements constants. Every lookup below picks between the two by the template's flow
     * version.
     */
    private static final InfoElement<ByteBuffer> V9_APPLICATION_ID =
            SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.APPLICATION_ID);
    private static final InfoElement<String> V9_APPLICATION_NAME =
            SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.APPLICATION_NAME);
    private static final InfoElement<String> V9_APPLICATION_TRAFFIC_CLASS =
            SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.APPLICATION_TRAFFIC_CLASS);
    private static final InfoElement<String> V9_APPLICATION_BUSINESS_RELEVANCE =
            SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.APPLICATION_BUSINESS_RELEVANCE);

    private final FlowStore flowStore;
    private final QueryPath queryPath;
    /**
     * The query covers endTime - 1 to endTime, a window one time unit wide.
     */
    private final long endTime;
    /**
     * May be null, in which case every record admitted by the template filter is kept.
     */
    private final Filter attributeFilter;

    private final LiveActionPerformanceInfoService liveActionPerformanceInfoService;

    private final AtomicBoolean isCancelled = new AtomicBoolean(false);

    public NFNbarEasyQosQueryTask(FlowStore flowStore, long endTime, QueryPath queryPath, Filter attributeFilter,
                                  LiveActionPerformanceInfoService nfPerformanceInfoService) {
        // endTime and attributeFilter are not checked, and a null filter is allowed.
        ValidationUtils.checkNull(flowStore);
        ValidationUtils.checkNull(queryPath);
        ValidationUtils.checkNull(nfPerformanceInfoService);

        this.flowStore = flowStore;
        this.endTime = endTime;
        this.queryPath = queryPath;
        this.attributeFilter = attributeFilter;
        liveActionPerformanceInfoService = nfPerformanceInfoService;
    }

    /**
     * Either argument may be null to leave that attribute unconstrained; with both null, the
     * filter accepts every record.
     */
    public static Filter makeAttributeFilter(String trafficClassNameFilter, String businessRelevanceNameFilter) {
        return new Filter() {

            @Override
            public void setCountryLookup(CountryLookup countryLookup) {

            }

            @Override
            public boolean isValid() {
                return true;
            }

            @Override
            public boolean accept(FlexDataRecord flexDataRecord) {
                FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
                // Names are compared trimmed and case-insensitively, so a filter of " Voice "
                // accepts a record value of "voice". A missing value, or an InvalidDataException
                // while reading, rejects the record.
                if (trafficClassNameFilter != null) {
                    InfoElement<String> trafficClassIdInfoElement = FlowVersion.NETFLOW_V9.equals(flowVersion) ? V9_APPLICATION_TRAFFIC_CLASS : SnmpInfoElements.APPLICATION_TRAFFIC_CLASS;
                    try {
                        String trafficClassName = flexDataRecord.readFieldValueOrNull(trafficClassIdInfoElement);
                        if (trafficClassName == null || !trafficClassNameFilter.trim().equalsIgnoreCase(trafficClassName.trim())) {
                            return false;
                        }
                    } catch (InvalidDataException e) {
                        return false;
                    }
                }

                // This is reached only if the traffic-class test passed or was skipped, so with
                // both filters set a record must match both.
                if (businessRelevanceNameFilter != null) {
                    InfoElement<String> businessRelevanceIdInfoElement = FlowVersion.NETFLOW_V9.equals(flowVersion) ? V9_APPLICATION_BUSINESS_RELEVANCE : SnmpInfoElements.APPLICATION_BUSINESS_RELEVANCE;
                    try {
                        String businessRelevanceName = flexDataRecord.readFieldValueOrNull(businessRelevanceIdInfoElement);
                        return businessRelevanceName != null && businessRelevanceNameFilter.trim().equalsIgnoreCase(businessRelevanceName.trim());
                    } catch (InvalidDataException e) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    @Override
    public NFNbarEasyQosQueryResult call() {
        // Keyed first by exporter and then by decoded application id.
        final Map<ExporterId, Map<Long, NbarEasyQosMappingRecord>> exporterIdNbarMap = new HashMap<>();
        new HashMap<>();

        try {
            // We only query records containing application-ids
            List<InfoElementId> infoElementIdSets = new ArrayList<>();
            infoElementIdSets.add(SnmpInfoElements.APPLICATION_ID.getId());
            infoElementIdSets.add(SnmpInfoElements.APPLICATION_BUSINESS_RELEVANCE.getId());
            infoElementIdSets.add(SnmpInfoElements.APPLICATION_TRAFFIC_CLASS.getId());
            // Only the generic element ids are listed here, while the per-version elements are
            // chosen later when reading each record.
            TemplateFilter templateFilter = new RequiredFieldSetsFilter(infoElementIdSets);

            long executionStartTime = System.currentTimeMillis();

            // Cached options records are included alongside stored ones in the window.
            ResourceIterator<DataRecord> flowRecords = flowStore.queryOptionsRecords(new FlowStoreQueryParams()
                    .setQueryPath(queryPath)
                    .setTimeRange(endTime - 1, endTime)
                    .setTemplateFilter(templateFilter)
                    .setIncludeCachedOptionsRecords(true)
            );
            long recordCount = 0;
            try {
                while(flowRecords.hasNext()) {
                    // A cancel ends the loop early but still runs the timing report and result
                    // assembly, so callers receive whatever was collected so far.
                    if(isCancelled.get()) {
                        break;
                    }
                    DataRecord dataRecord = flowRecords.next();
                    if(attributeFilter == null || attributeFilter.accept(new FlexDataRecordImpl(dataRecord))) {
                        // A record is counted as soon as the attribute filter accepts it, before
                        // its id is decoded, so records later skipped for an unusual id length are
                        // still in recordCount.
                        recordCount++;

                        FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();

                        // find applicationId
                        InfoElement<ByteBuffer> appIdInfoElement = FlowVersion.NETFLOW_V9.equals(flowVersion) ? V9_APPLICATION_ID : SnmpInfoElements.APPLICATION_ID;
                        Long applicationId = null;
                        ByteBuffer applicationTagByteBuffer = dataRecord.readFieldValue(appIdInfoElement);

                        // Only 4- and 8-byte ids are understood. The 4-byte form is read as a
                        // signed int from offset 0 and widened to long. Any other length, e.g. 2
                        // bytes, leaves applicationId null.
                        if (applicationTagByteBuffer.length() == 4) {
                            applicationId = new Long(applicationTagByteBuffer.getInt(0));
                        } else if (applicationTagByteBuffer.length() == 8) {
                            applicationId = applicationTagByteBuffer.getLong(0);
                        }

                        if (applicationId == null) {
                            continue; // we can't store a record without its applicationId
                        }

                        // find appName
                        InfoElement<String> appNameInfoElement = FlowVersion.NETFLOW_V9.equals(flowVersion) ? V9_APPLICATION_NAME : SnmpInfoElements.APPLICATION_NAME;
                        String applicationName = "-";

                        // find trafficClass
                        InfoElement<String> trafficClassIdInfoElement = FlowVersion.NETFLOW_V9.equals(flowVersion) ? V9_APPLICATION_TRAFFIC_CLASS : SnmpInfoElements.APPLICATION_TRAFFIC_CLASS;
                        String trafficClassName = dataRecord.readFieldValue(trafficClassIdInfoElement).trim();

                        // find businessRelevance
                        InfoElement<String> businessRelevanceIdInfoElement = FlowVersion.NETFLOW_V9.equals(flowVersion) ? V9_APPLICATION_BUSINESS_RELEVANCE : SnmpInfoElements.APPLICATION_BUSINESS_RELEVANCE;
                        String businessRelevanceName = dataRecord.readFieldValue(businessRelevanceIdInfoElement).trim();

                        ExporterId exporterId = dataRecord.getExporterId();
                        // The inner map is created on first sight of an exporter. A later record
                        // with the same application id for that exporter replaces the earlier one,
                        // so the last record read wins.
                        Map<Long, NbarEasyQosMappingRecord> mapping = exporterIdNbarMap.get(exporterId);
                        if (mapping == null) {
                            mapping = new HashMap<>();
                            exporterIdNbarMap.put(exporterId, mapping);
                        }
                        NbarEasyQosMappingRecord nbarEasyQosMappingRecord =
                                new NbarEasyQosMappingRecord(applicationId, applicationName, trafficClassName, businessRelevanceName);
                        mapping.put(applicationId, nbarEasyQosMappingRecord);
                    }
                }
                long executionEndTime = System.currentTimeMillis();
                long executionTime = executionEndTime - executionStartTime;
                LOGGER.debug("executionTime: {}, recordCount: {}", executionTime, recordCount);
                // Reports the class name, the query window, elapsed time, accepted record count
                // and number of exporters found. This is skipped if an exception escapes the loop,
                // though the finally block still closes the iterator.
                liveActionPerformanceInfoService.addPerformanceInfo(getClass().getSimpleName(), "", endTime - 1, endTime, executionTime, recordCount, (long) exporterIdNbarMap.size(), executionStartTime);
            } finally {
                flowRecords.close();
            }
        } catch (Exception e) {
            LOGGER.error(queryPath + ": Exception", e);
        }
        // Each exporter's id map is wrapped unchanged. Debug output shows the device serial
        // derived from the exporter id and the number of applications mapped; a failure converting
        // the id is only logged and does not drop the entry.
        Map<ExporterId, NbarEasyQosExporterIdMapping> systemMapping = new HashMap<>();
        for (Map.Entry<ExporterId, Map<Long, NbarEasyQosMappingRecord>> exporterIdMapEntry : exporterIdNbarMap.entrySet()) {
            NbarEasyQosExporterIdMapping nbarEasyQosExporterIdMapping = new NbarEasyQosExporterIdMapping(exporterIdMapEntry.getValue());
            systemMapping.put(exporterIdMapEntry.getKey(), nbarEasyQosExporterIdMapping);
            if (LOGGER.isDebugEnabled()) {
                try {
                    LOGGER.debug(ExporterId.toDeviceSerial(exporterIdMapEntry.getKey()).getSerialString() + "-" + nbarEasyQosExporterIdMapping.getMapping().size());
                } catch (InvalidDataException e) {
                    LOGGER.error("", e);
                }
            }
        }
        return new NFNbarEasyQosQueryResult(new NbarEasyQosSystemMapping(systemMapping));
    }

    @Override
    public void cancel() {
        // Only the flag is set; the running loop notices it before reading the next record.
        isCancelled.set(true);
    }
}

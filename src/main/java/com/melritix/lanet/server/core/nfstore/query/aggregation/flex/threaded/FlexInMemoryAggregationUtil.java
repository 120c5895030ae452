/*
 * Turns in-memory flex aggregation results into interpretable data records, and finds the top K
 * key values of a report so that the remaining values can be grouped together.
 * buildDataRecordsFromAggregateResult lays out each aggregated entry as one byte buffer: key bytes
 * first, then one integer per aggregated field, then the interval start and end. It decodes that
 * buffer with a template built in the same field order. getTopKAndOtherAggregationInfo runs a top
 * aggregation task synchronously for the report named in the setting, then hands its result to
 * extractTopK. The only shared state is the logger.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded;

import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.server.core.nfstore.query.filter.FastExporterIdInterfaceFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.tech.netflow.longterm.LongTermReportConfigurationManager;
import com.melritix.lanet.server.core.tech.netflow.task.NFFlexTopAggregationTask;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utilities used in flex report aggregation.
 */
public class FlexInMemoryAggregationUtil {
    /**
     * Used only to record entries whose combined buffer fails to decode.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Returns two parallel lists: the decoded records and the flex entries wrapping them, in the
     * same order, one pair per usable map entry.
     */
    public static Pair<List<FlexDataEntry>, List<DataRecord>> buildDataRecordsFromAggregateResult(ReportDefinition pairedReportDefinition,
                                                                                                  Map<?, FlexIntervalData> aggregatedPeriodResult) {
        // A null map gives two empty lists rather than null, so callers can iterate without
        // checking.
        if (aggregatedPeriodResult == null) {
            return new ImmutablePair<>(new ArrayList<>(), new ArrayList<>());
        }
        // Only the first key maker's key template is used, because each key's bytes are copied raw
        // and must already follow that layout.
        Template keyTemplate = pairedReportDefinition.getFlexKeyMakers()[0].getKeyTemplate();
        Template aggregateTemplate = pairedReportDefinition.getAggregatedTemplate();
        // Fields are added as key fields, then aggregate fields, then the two switched times,
        // which is exactly the order the bytes are written below; changing either order
        // desynchronises the template from the buffer.
        Template.Builder keyAndAggregateTemplateBuilder = new Template.Builder(FlowVersion.IPFIX, 1);
        for (InfoElementId infoElementId : keyTemplate.getInfoElementIds()) {
            keyAndAggregateTemplateBuilder.addField(infoElementId, keyTemplate.getFieldLength(infoElementId));
        }
        for (InfoElementId infoElementId : aggregateTemplate.getInfoElementIds()) {
            keyAndAggregateTemplateBuilder.addField(infoElementId, aggregateTemplate.getFieldLength(infoElementId));
        }

        // These two fields are filled per entry by the two putInt calls after the aggregate
        // values.
        keyAndAggregateTemplateBuilder.addFieldWithMaxLength(SnmpInfoElements.FIRST_SWITCHED);
        keyAndAggregateTemplateBuilder.addFieldWithMaxLength(SnmpInfoElements.LAST_SWITCHED);

        Template keyAndAggregateTemplate = keyAndAggregateTemplateBuilder.build();

        List<FlexDataEntry> resultEntries = new ArrayList<>();
        List<DataRecord> resultDataRecords = new ArrayList<>();

        for (Map.Entry<?, FlexIntervalData> aggregateDataEntry : aggregatedPeriodResult.entrySet()) {
            // Entries with a null key or value are skipped, so the result lists can be shorter
            // than the map.
            if (aggregateDataEntry.getKey() == null || aggregateDataEntry.getValue() == null) {
                continue;
            }

            FlexIntervalData flexIntervalData = aggregateDataEntry.getValue();
            ImmutableByteBufferBuilder keyAndAggregateByteBuffer = new ImmutableByteBufferBuilder();
            Object key = aggregateDataEntry.getKey();
            // A FlexDataEntry key contributes its record's buffer and a ByteBuffer key is copied
            // as is; a key of any other type adds no key bytes, so the aggregate values would
            // start the buffer.
            if (key instanceof FlexDataEntry) {
                keyAndAggregateByteBuffer.put(((FlexDataEntry) key).getFlexDataRecord().getBuffer());
            } else if (key instanceof ByteBuffer) {
                keyAndAggregateByteBuffer.put(((ByteBuffer) key));
            }

            // This iterates the same aggregated template used to build the combined template, so
            // the values land in the positions the template expects.
            for (InfoElementId infoElementId : pairedReportDefinition.getAggregatedTemplate().getInfoElementIds()) {
                Long aggregatedValue = flexIntervalData.getAggregatedValue(infoElementId);
                // When no value was aggregated for a field, the flow-total field falls back to the
                // number of entries merged into the interval, and any other field becomes 0. For
                // example, an interval built from 3 entries with no stored flow total reports 3
                // flows.
                if (aggregatedValue == null) {
                    if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(infoElementId)) {
                        aggregatedValue = flexIntervalData.getEntryCount();
                    } else {
                        aggregatedValue = 0L;
                    }
                }
                // Each value is written with its template field length, so a field of length 4
                // takes exactly 4 bytes even though the value is a Long.
                int length = pairedReportDefinition.getAggregatedTemplate().getFieldLength(infoElementId);
                ByteBufferUtils.putIntegerTypeWithLength(aggregatedValue, length, keyAndAggregateByteBuffer);
            }

            // The long interval times are narrowed to int by the cast, which keeps only their low
            // 32 bits.
            keyAndAggregateByteBuffer.putInt((int) flexIntervalData.getIntervalStartTime());
            keyAndAggregateByteBuffer.putInt((int) flexIntervalData.getIntervalEndTime());

            DataRecord keyAndAggregateDataRecord;
            try {
                // The record is stamped with the all-devices band path and the current time, since
                // the aggregate no longer belongs to a single device.
                keyAndAggregateDataRecord = DataRecord.interpret(keyAndAggregateTemplate, keyAndAggregateByteBuffer.freeze(), ReportingConstants.ALL_DEVICES_BAND_PATH, System.currentTimeMillis(), 0L);
                FlexDataEntry keyAndAggregateEntry = new FlexDataEntryImpl(keyAndAggregateDataRecord);
                resultEntries.add(keyAndAggregateEntry);
                resultDataRecords.add(keyAndAggregateDataRecord);
            } catch (InvalidDataException e) {
                LOGGER.error("", e);
            }
        }

        return new ImmutablePair<>(resultEntries, resultDataRecords);
    }

    /**
     * Returns null when the map is empty or its list under key 0 is empty. Otherwise it reads the
     * chosen key element from at most the first K entries of that list, which is taken in the
     * task's order. The values go into a set, so duplicates collapse. For example, with K = 5 and
     * a list of 3 entries, two of which share a value, the set holds 2 values.
     */
    private static <T extends Serializable> OtherAggregationInfo extractTopK(Map<Integer, List<FlexDataEntry>> topNDataMap, TopKAndOtherAggregationSetting<T> topKAndOtherAggregationSetting) {
        ValidationUtils.checkAllNull(topNDataMap, topKAndOtherAggregationSetting);
        if (topNDataMap.isEmpty()) {
            return null;
        }
        ImmutableSetBuilder<T> topKValueBuilder = new ImmutableSetBuilder<>();
        List<FlexDataEntry> topNDataList = topNDataMap.get(0);
        if (topNDataList.isEmpty()) {
            return null;
        }
        Extractor<DataRecord, T> dataRecordExtractor = DataRecordExtractors.extractInfoElement(topKAndOtherAggregationSetting.getKeyInfoElement());
        for (int i = 0; i < topNDataList.size() && i < topKAndOtherAggregationSetting.getK(); i++) {
            FlexDataEntry flexDataEntry = topNDataList.get(i);
            T value = dataRecordExtractor.extract(flexDataEntry.getDataRecord());
            topKValueBuilder.add(value);
        }
        ImmutableSet<T> topKValues = topKValueBuilder.freeze();

        // The result carries one field: the key element, the set of top values, and the setting's
        // other key. Values outside the set are presumably grouped under that other key.
        return OtherAggregationInfo.getBuilder()
                .addField(topKAndOtherAggregationSetting.getKeyInfoElement(), topKValues, topKAndOtherAggregationSetting.getOtherKey())
                .build();
    }

    /**
     * Builds the top K set from the report named in the setting rather than from the caller's
     * report. It reuses all of the caller's query parameters, such as time range, devices,
     * interface and filters, and adds the setting's sort order and K. It can return null when the
     * top aggregation yields no data.
     */
    public static OtherAggregationInfo getTopKAndOtherAggregationInfo(TopKAndOtherAggregationSetting<?> topKAndOtherAggregationSetting, ReportConfigurationManager reportConfigurationManager,
                                                                      NFDataDirectionMatchType dataDirectionMatchType,
                                                                      List<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions,
                                                                      long startTime, long endTime, FlowBinDuration flowBinDuration,
                                                                      DeviceSerial selectedDeviceSerial,
                                                                      List<DeviceSerial> deviceSerialsForSystemQuery,
                                                                      String selectedInterfaceName, String displayFilterName,
                                                                      ResolvedNFDisplayFilter originalDisplayFilter, String flexSearchString, Filter applicationPathFilter, ResolvedNFDisplayFilter[] taskFiltersForFastInterfaceFilter,
                                                                      FastExporterIdInterfaceFilter fastExporterIdInterfaceFilter,
                                                                      DeviceToInterfaceInfoMap deviceToAllInterfaceInfoMap,
                                                                      TimeFilter timeFilter,
                                                                      ServerNodeDistributionService serverNodeDistributionService,
                                                                      LongTermReportConfigurationManager longTermReportConfigurationManager,
                                                                      NFDisplayFilterServerManager displayFilterManager,
                                                                      NodeManager nodeManager,
                                                                      HierarchyMonitorModel hierarchyModel,
                                                                      HistoricalDeviceInfoService historicalDeviceInfoService,
                                                                      LiveActionPerformanceInfoService performanceInfo) {
        ValidationUtils.checkAllNull(topKAndOtherAggregationSetting, reportConfigurationManager, flowBinDuration, deviceSerialsForSystemQuery,
                flowTechnologyTypeDefinitions, deviceToAllInterfaceInfoMap, displayFilterName,
                serverNodeDistributionService, longTermReportConfigurationManager,
                displayFilterManager, nodeManager, hierarchyModel, historicalDeviceInfoService, performanceInfo);

        // Looks up the report whose top results decide K, as named by the setting.
        ReportDefinition topKReport = reportConfigurationManager.getReportDefinition(topKAndOtherAggregationSetting.getReportUsedToGetTopK());

        NFFlexTopAggregationTask nfFlexTopAggregationTask =
                new NFFlexTopAggregationTask(topKReport, topKAndOtherAggregationSetting.getSortBy(), dataDirectionMatchType, flowTechnologyTypeDefinitions,
                        startTime, endTime, flowBinDuration, selectedDeviceSerial,
                        deviceSerialsForSystemQuery, selectedInterfaceName, displayFilterName,
                        originalDisplayFilter, flexSearchString, applicationPathFilter, taskFiltersForFastInterfaceFilter,
                        fastExporterIdInterfaceFilter, deviceToAllInterfaceInfoMap, topKAndOtherAggregationSetting.getK(), timeFilter,
                        serverNodeDistributionService, longTermReportConfigurationManager,
                        displayFilterManager, nodeManager, hierarchyModel, historicalDeviceInfoService, performanceInfo, null);

        // The task runs on the calling thread, and its top-N data is read only after call returns.
        // The return value of call is not used.
        nfFlexTopAggregationTask.call();
        Map<Integer, List<FlexDataEntry>> flexTopNTotalDataFromFirstReport = nfFlexTopAggregationTask.getTopNTotalData();

        // The top aggregation output is keyed by integer. Only the list under key 0 is examined.
        return extractTopK(flexTopNTotalDataFromFirstReport, topKAndOtherAggregationSetting);
    }
}

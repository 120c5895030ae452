/*
 * Reshapes SD-Access sankey results into a final, clipped report. getTopApplicationsByBytes ranks
 * application names by their summed out-bytes. createSankeyPostProcessReport takes a set of names
 * to keep and builds a report definition whose private key maker groups records by SGT, VNI,
 * application, source, DSCP and destination, folding the applications not kept into "Other".
 * postProcessSankeyReportData merges raw entries with the given merger and re-aggregates them
 * under such a definition. The shared extractors read the SGT and VNI fields, and the key maker
 * puts in fixed defaults when either is absent.
 */
package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.netflow.NFConstants;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.FlexInMemoryAggregationTask;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupPropertiesImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SdaSankeyProcessor {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Reads the SGT field of a record; used by SGT_EXISTENCE_PREDICATE and getSgtOrDefault.
     */
    private static final Extractor<DataRecord, UnsignedShort> sgtExtractor = DataRecordExtractors.extractInfoElement(SnmpInfoElements.VXLAN_SGT);


    /**
     * Reads the VNI field as a string; used by VNI_EXISTENCE_PREDICATE and getVniOrDefault.
     */
    private static final Extractor<DataRecord, String> vniExtractor = DataRecordExtractors.extractInfoElement(SnmpInfoElements.LIVEACTION_VXLAN_VNI);


    /**
     * True only when the VNI field holds a string that is neither null nor blank.
     */
    public static final Predicate<DataRecord> VNI_EXISTENCE_PREDICATE = vniExtractor.andThen(Extractor.forFunction((vni) -> {
        return !StringUtils.isNullOrBlankString(vni);
    }))::extract;


    /**
     * True only when the SGT field is present and differs from NFConstants.INVALID_UNSIGNED_SHORT.
     */
    public static final Predicate<DataRecord> SGT_EXISTENCE_PREDICATE = sgtExtractor.andThen(Extractor.forFunction((sgt) -> {
        return null != sgt && !sgt.equals(NFConstants.INVALID_UNSIGNED_SHORT);
    }))::extract;


    /**
     * Sums OUT_BYTES per application name and returns the names from largest total to smallest.
     * Entries lacking either field are skipped, and entries whose fields can't be read are logged
     * and skipped. Example: A 100, B 50, A 30 gives totals A 130 and B 50, so the result is [A,
     * B]. Equal totals come out in HashMap iteration order.
     */
    public static List<String> getTopApplicationsByBytes(List<FlexDataEntry> resultList) {
        Map<String, Long> applicationToBytesMap = new HashMap<>();

        for (FlexDataEntry dataEntry : resultList) {
            try {
                String applicationName = dataEntry.getFlexDataRecord().readFieldValueOrNull(SnmpInfoElements.APPLICATION_NAME);
                UnsignedLong bytes = dataEntry.getFlexDataRecord().readFieldValueOrNull(SnmpInfoElements.OUT_BYTES);

                if (null != applicationName && null != bytes) {
                    // does this application already exist?
                    Long existingBytes = applicationToBytesMap.get(applicationName);
                    // Starts the total at this entry's bytes on first sight of the name, otherwise
                    // adds to the running total.
                    applicationToBytesMap.put(applicationName, (null == existingBytes) ? bytes.longValue() : existingBytes.longValue() + bytes.longValue());
                }
            } catch (InvalidDataException e) {
                LOGGER.error("Invalid data record", e);
            }
        }

        Comparator<Map.Entry<String, Long>> comparator = Map.Entry.comparingByValue();
        // Reversing the ascending value comparator puts the application with the most bytes first.
        return applicationToBytesMap.entrySet().stream().sorted(comparator.reversed()).map(Map.Entry::getKey).collect(Collectors.toList());
    }

    /**
     * Merges the entries with the given merger, then re-aggregates the merged records under the
     * post-process definition. Merging has to come first so that the key maker groups combined
     * records rather than the raw ones. All three arguments must be non-null.
     */
    public static List<FlexDataEntry> postProcessSankeyReportData(ReportDefinition postProcessReportDefinition, SdAccessDataRecordMerger sdAccessDataRecordMerger, List<FlexDataEntry> flexDataEntries) {
        ValidationUtils.checkNull(postProcessReportDefinition);
        ValidationUtils.checkNull(sdAccessDataRecordMerger);
        ValidationUtils.checkNull(flexDataEntries);

        // First, merge the results from the regular sankey task
        List<DataRecord> dataRecords = flexDataEntries.stream().map(FlexDataEntry::getFlexDataRecord).map(FlexDataRecord::getDataRecord).collect(Collectors.toList());
        List<DataRecord> mergedDataRecords = sdAccessDataRecordMerger.mergeRecords(dataRecords);
        // Merged records are wrapped back into FlexDataRecords because the aggregation task works
        // on those, not on raw DataRecords.
        List<FlexDataRecord> mergedFlexDataRecords = mergedDataRecords.stream().map(FlexDataRecordImpl::new).collect(Collectors.toList());

        // A fresh task for each call; it groups records with the key makers taken from the given
        // definition and is handed a new ApplicationGroupPropertiesImpl.
        FlexInMemoryAggregationTask aggregationTask = new FlexInMemoryAggregationTask();

        // Then use the specific key-maker to create the final clipped result
        Pair<List<FlexDataEntry>, List<DataRecord>> postResult = aggregationTask.aggregateFlexDataRecords(postProcessReportDefinition, postProcessReportDefinition.getFlexKeyMakers(), mergedFlexDataRecords, new ApplicationGroupPropertiesImpl());

        // Only the aggregated entries are returned; the second list in the pair is dropped.
        return postResult.getFirst();
    }

    /**
     * Builds the definition that postProcessSankeyReportData aggregates under. With showOther
     * true, every record is kept and applications outside applicationsToKeep are grouped as
     * "Other"; with it false, those records are left out. OUT_BYTES is the only field summed, set
     * by both the one-field aggregated template and the SUM algorithm below.
     */
    public static ReportDefinition createSankeyPostProcessReport(Set<String> applicationsToKeep, boolean showOther) {
        ReportDefinition sankeyResultReportDefinition = new ReportDefinition("Post Process Sankey Report", ReportGroup.APPLICATIONS, ReportTypeDto.SITE_TO_SITE_APPLICATION_STATUS, FlowTechnologyType.NETFLOW, Arrays.asList(TotalDataSortBy.BYTE, TotalDataSortBy.BIT_RATE), TotalDataSortBy.BIT_RATE, true, true);
        sankeyResultReportDefinition.setGetAllDeviceToInterfaceMap(true);
        sankeyResultReportDefinition.setIsFastLane(true);
        // The key maker decides both which records pass and which group each one falls into.
        sankeyResultReportDefinition.setDatasetDefinitions(new DatasetDefinition(new SdaFinalPassSankeyPostProcessKeyMaker(applicationsToKeep, showOther)));
        sankeyResultReportDefinition.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);

        Template outBytesAggregationTemplate = new Template.Builder(FlowVersion.IPFIX, 1).addFieldWithMaxLength(SnmpInfoElements.OUT_BYTES).build();
        sankeyResultReportDefinition.setAggregatedTemplate(outBytesAggregationTemplate);

        FlexAggregationAlgorithmDefinition.Builder outByteAggregationDefinitionBuilder = FlexAggregationAlgorithmDefinition.builder();
        outByteAggregationDefinitionBuilder.addOrUpdateAggregationMethod(SnmpInfoElements.OUT_BYTES.getId(), FlexAggregationAlgorithms.SUM);
        sankeyResultReportDefinition.setAggregationDefinition(outByteAggregationDefinitionBuilder.build());

        sankeyResultReportDefinition.setUseDataDirection(false);

        // Columns to display; each of them gets a label in nameMapping below.
        sankeyResultReportDefinition.setDisplayInfoElementIds(
                SnmpInfoElements.VXLAN_SGT.getId(),
                SnmpInfoElements.LIVEACTION_VXLAN_VN_NAME.getId(),
                SnmpInfoElements.APPLICATION_NAME.getId(),
                SnmpInfoElements.IPV4_SRC_ADDR.getId(),
                SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(),
                SnmpInfoElements.IPV4_DST_ADDR.getId(),
                SnmpInfoElements.OUT_BYTES.getId(),
                SnmpInfoElements.LIVEACTION_BIT_RATE.getId()
        );

        Map<InfoElementId, String> nameMapping = new HashMap<>();
        nameMapping.put(SnmpInfoElements.VXLAN_SGT.getId(), "SGT");
        nameMapping.put(SnmpInfoElements.LIVEACTION_VXLAN_VN_NAME.getId(), "VN Name");
        nameMapping.put(SnmpInfoElements.APPLICATION_NAME.getId(), "Application");
        nameMapping.put(SnmpInfoElements.IPV4_SRC_ADDR.getId(), "Client IP / User");
        nameMapping.put(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(), "DSCP");
        nameMapping.put(SnmpInfoElements.IPV4_DST_ADDR.getId(), "Server IP");
        nameMapping.put(SnmpInfoElements.OUT_BYTES.getId(), "Out Bytes");
        nameMapping.put(SnmpInfoElements.LIVEACTION_BIT_RATE.getId(), "Output Bit Rate");

        sankeyResultReportDefinition.setDisplayNames(nameMapping);

        // VNI stays part of the grouping key but is hidden, while the VN name id is listed among
        // the displayed columns.
        sankeyResultReportDefinition.setHideInfoElementIds(
                SnmpInfoElements.LIVEACTION_VXLAN_VNI.getId(),
                SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(),
                SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(),
                SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId(),
                SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId());

        return sankeyResultReportDefinition;
    }

    /**
     * Final-pass key maker: filters records by application when showOther is false, and builds
     * each record's group key from six fields. Missing SGT, VNI and addresses are replaced with
     * defaults, so records lacking them still group together.
     */
    private static class SdaFinalPassSankeyPostProcessKeyMaker implements FlexKeyMaker {
        private static final Logger LOGGER = LogManager.getLogger();
        /**
         * Shared list handed out by getKeyElementIds; nothing in this class adds to it.
         */
        private static final List<Collection<InfoElementId>> KEY_ELEMENT_IDS = new ArrayList<>();

        /**
         * Layout of the key record that getKeyExtractor builds for each flow record.
         */
        private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.VXLAN_SGT)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_VXLAN_VNI)
                .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME)
                .addFieldWithMaxLength(SnmpInfoElements.IPV4_SRC_ADDR)
                .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
                .addFieldWithMaxLength(SnmpInfoElements.IPV4_DST_ADDR)
                .build();
        /**
         * Id-to-element lookup for KEY_TEMPLATE, passed to the DataRecordBuilder in
         * getKeyExtractor.
         */
        private static final Map<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE);

        private final Set<String> applicationsToKeep;
        private final boolean showOther;

        /**
         * The new instance shares this one's application set and showOther flag.
         */
        @Override
        public FlexKeyMaker makeNew() {
            return new SdaFinalPassSankeyPostProcessKeyMaker(applicationsToKeep, showOther);
        }

        private SdaFinalPassSankeyPostProcessKeyMaker(Set<String> applicationsToKeep, boolean showOther) {
            ValidationUtils.checkNull(applicationsToKeep);
            this.applicationsToKeep = applicationsToKeep;
            this.showOther = showOther;
        }

        @Override
        public Template getKeyTemplate() {
            return KEY_TEMPLATE;
        }

        /**
         * With showOther every record passes, because the key extractor relabels the applications
         * not kept. Otherwise only records whose application name is in applicationsToKeep pass,
         * and records that can't be read are logged and rejected.
         */
        @Override
        public boolean isSupported(FlexDataRecord flexDataRecord) {
            if (showOther) {
                return true;
            }

            try {
                String applicationName = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.APPLICATION_NAME);

                if (!applicationsToKeep.contains(applicationName)) {
                    return false;
                }
                return true;
            } catch (InvalidDataException e) {
                LOGGER.error("unable to read dataRecord", e);
                return false;
            }
        }

        public List<Collection<InfoElementId>> getKeyElementIds() {
            return KEY_ELEMENT_IDS;
        }

        /**
         * Builds a new set on each call, holding only the VNI id.
         */
        @Override
        public Set<InfoElementId> getRequiredIds() {
            return new HashSet<>(Collections.singletonList(SnmpInfoElements.LIVEACTION_VXLAN_VNI.getId()));
        }

        /**
         * One builder is created per call and reused for every record the returned extractor
         * handles. Example: application "X" not in applicationsToKeep is keyed as "Other", and a
         * missing source or destination address becomes Ipv4Address("0"). DSCP is copied as read,
         * null included.
         */
        @Override
        public KeyExtractor getKeyExtractor() {
            DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);

            return flexDataRecord -> {
                try {
                    DataRecord dataRecord = flexDataRecord.getDataRecord();
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.VXLAN_SGT.getId(), getSgtOrDefault(dataRecord));
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_VXLAN_VNI.getId(), getVniOrDefault(dataRecord));

                    String applicationName = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.APPLICATION_NAME);
                    if (!applicationsToKeep.contains(applicationName)) {
                        applicationName = "Other";
                    }
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_NAME.getId(), applicationName);

                    Ipv4Address ipv4SrcAddress = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.IPV4_SRC_ADDR);
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.IPV4_SRC_ADDR.getId(), ipv4SrcAddress == null ? new Ipv4Address("0") : ipv4SrcAddress);

                    UnsignedByte dscpValue = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS);
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(), dscpValue);

                    Ipv4Address ipv4DstAddress = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.IPV4_DST_ADDR);
                    dataRecordBuilder.addFieldValue(SnmpInfoElements.IPV4_DST_ADDR.getId(), ipv4DstAddress == null ? new Ipv4Address("0") : ipv4DstAddress);

                    return dataRecordBuilder.build();
                } catch (InvalidDataException e) {
                    LOGGER.error("unable to build dataRecord", e);
                    // Clearing drops the values set before the failure so they don't end up in the
                    // next record's key; null is returned in place of a key.
                    dataRecordBuilder.clear();
                    return null;
                }
            };
        }
    }

    /**
     * Returns the record's VNI, or "Engineering" when the extracted value is null or blank.
     */
    private static String getVniOrDefault(DataRecord dataRecord) {
        ValidationUtils.checkNull(dataRecord);
        String extractedVni = vniExtractor.extract(dataRecord);
        if (null != extractedVni && !extractedVni.isBlank()) {
            return extractedVni;
        }

        return "Engineering";
    }

    /**
     * Only null triggers the fallback, so a value equal to NFConstants.INVALID_UNSIGNED_SHORT is
     * returned as is, while SGT_EXISTENCE_PREDICATE treats that same value as absent.
     */
    private static UnsignedShort getSgtOrDefault(DataRecord dataRecord) {
        ValidationUtils.checkNull(dataRecord);
        UnsignedShort extractedSgt = sgtExtractor.extract(dataRecord);
        if (null != extractedSgt) {
            return extractedSgt;
        }

        // falls back to SGT 1 when the record carries no SGT
        return new UnsignedShort((short) 1);
    }

}

/*
 * Rolls per-site alert rows up into a count of sites for each alert type. Input rows follow
 * template (site, status, total-flow count, CPU/memory alert count), the same field order the site
 * aggregation task emits. getKey groups rows by their site value, and handleAggregatedEntries then
 * classifies each site's merged row, adds a NO_DATA count for sites known to the options manager
 * but absent from the rows, and emits one name/count row per alert type. createFlexDataEntry
 * builds each output row against outputTemplate.
 */
package com.melritix.lanet.server.core.tech.alerts.task;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tech.alerts.task.BasicServerAggregator;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The String key is the site value read from each row, so merged entries end up one per site.
 */
public class SiteCountByAlertTypeAggregator extends BasicServerAggregator<String> {
    private static final Logger LOGGER = LogManager.getLogger();
    private final Template template;
    private final List<InfoElement<UnsignedLong>> sumFieldTypes = new ArrayList<>();
    private final List<InfoElement<UnsignedInteger>> maxFieldTypes = new ArrayList<>();
    private final Template outputTemplate;
    private final Map<InfoElementId,InfoElement<?>> outputTemplateInfoElementMap;
    /**
     * Decides which AggregationAlertType a merged site row belongs to; handleAggregatedEntries
     * calls it once per site.
     */
    private final FlexDataEntryAlertTypeParser alertParser = new FlexDataEntryAlertTypeParser();

    public SiteCountByAlertTypeAggregator() {
        Template.Builder templateBuilder = new Template.Builder(FlowVersion.IPFIX, 1);

        // need to put site mapped, status mapped and flows exported
        templateBuilder.addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DEVICE_SITE_MAPPED);

        // Status is listed as a max field, so getMaxFields reports its id; adding an element here
        // also adds it to the input template in the same position.
        maxFieldTypes.addAll(Arrays.asList(
            SnmpInfoElements.LIVEACTION_STATUS_MAPPED
        ));
        for (InfoElement<UnsignedInteger> infoElement : maxFieldTypes) {
            templateBuilder.addFieldWithMaxLength(infoElement);
        }

        // Flow and alert counts are reported by getSumFields; their order here fixes their order
        // in the input template after site and status.
        sumFieldTypes.addAll(Arrays.asList(
                SnmpInfoElements.TOTAL_FLOWS_EXP,
                SnmpInfoElements.LIVEACTION_DEVICE_CPUMEM_ALERTS
        ));
        for (InfoElement<UnsignedLong> infoElement : sumFieldTypes) {
            templateBuilder.addFieldWithMaxLength(infoElement);
        }

        template = templateBuilder.build();

        // Output rows carry only a name string followed by an integer, in that order, which
        // createFlexDataEntry relies on when adding values.
        Template.Builder outputTemplateBuilder = new Template.Builder(FlowVersion.IPFIX, 1);
        outputTemplateBuilder
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_NAME)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_VALUE_INTEGER);

        outputTemplate = outputTemplateBuilder.build();
        outputTemplateInfoElementMap = SnmpInfoElements.getInfoElementMap(outputTemplate);
    }

    public Template getTemplate() {
        return template;
    }

    protected List<InfoElementId> getSumFields() {
        List<InfoElementId> summedIds = sumFieldTypes.stream().
                map(infoElement -> infoElement.getId()).
                collect(Collectors.toList());
        return summedIds;
    }

    protected List<InfoElementId> getMaxFields() {
        List<InfoElementId> maxIds = maxFieldTypes.stream().
                map(infoElement -> infoElement.getId()).
                collect(Collectors.toList());
        return maxIds;
    }

    @Override
    protected String getKey(FlexDataEntry flexDataEntry) {
        try {
            // Reading the site field fails with a checked exception if the row lacks it or holds
            // bad data; those cases are logged and fall through to a null key.
            UnsignedInteger site = flexDataEntry.getDataRecord().readFieldValue(SnmpInfoElements.LIVEACTION_DEVICE_SITE_MAPPED);

            // now that we have the site we return it as the string value of it so the aggregation can group all the
            // site values together in the end resulting in the output having one site value per row
            return site.toString();
        } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
            LOGGER.warn(e);
        } catch (Exception e) {
            LOGGER.error(e);
        }
        return null;
    }

    protected List<FlexDataEntry> handleAggregatedEntries(Map<String, FlexDataEntry> aggregatedEntries,
                                                          FlexFlowOptionsManager optionsManager) {
        // Seeding every enum value with zero keeps the increment below from unboxing a missing
        // count and makes every type appear in the output, in enum declaration order, even with no
        // sites.
        Map<AggregationAlertType, Integer> alertTypeToSiteCount = new LinkedHashMap<>();
        // populate the map with a zero count for each type
        for (AggregationAlertType alertType : AggregationAlertType.values()) {
            alertTypeToSiteCount.put(alertType, 0);
        }

        for (FlexDataEntry flexDataEntry : aggregatedEntries.values()) {
            AggregationAlertType currentAlertType = alertParser.getAlertType(flexDataEntry);
            // Each merged entry stands for one site, so a site adds exactly one to a single type.
            alertTypeToSiteCount.put(currentAlertType, alertTypeToSiteCount.get(currentAlertType) + 1);
        }

        // entries that have no site in the flexDataEntries so we get the possible values from the options manager and
        // see which ones are missing
        FlexFlowOptionsMapper<?> siteIndexToStringMapping = optionsManager.getMapping(FlowTechnologyType.ALL.getDisplayName(),
                SnmpInfoElements.LIVEACTION_DEVICE_SITE_MAPPED.getId());

        // The mapping keys are site indexes as strings, and containsKey compares them against
        // getKey's strings, so both must use the same text form; a null or empty mapping adds no
        // NO_DATA sites.
        if (siteIndexToStringMapping != null) {
            Map<String, String> rawMapping = siteIndexToStringMapping.getMapping();
            if (rawMapping != null && !rawMapping.isEmpty()) {
                Set<String> allSiteIndices = rawMapping.keySet();
                for (String siteIndexString : allSiteIndices) {
                    // this means the site is known but it doesn't have any records now
                    if (!aggregatedEntries.containsKey(siteIndexString)) {
                        alertTypeToSiteCount.put(AggregationAlertType.NO_DATA, alertTypeToSiteCount.get(AggregationAlertType.NO_DATA) + 1);
                    }
                }
            }
        }

        List<FlexDataEntry> reparsedEntries = new ArrayList<>();
        // Rows are built in the map's insertion order; a type whose row fails to build is skipped
        // rather than emitted.
        for (Map.Entry<AggregationAlertType, Integer> entry : alertTypeToSiteCount.entrySet()) {
            AggregationAlertType alertType = entry.getKey();
            Integer siteCount = entry.getValue();
            FlexDataEntry flexDataEntry = createFlexDataEntry(alertType, siteCount);
            if (flexDataEntry != null) {
                reparsedEntries.add(flexDataEntry);
            }
        }

        return reparsedEntries;
    }

    private FlexDataEntry createFlexDataEntry(AggregationAlertType alertType, Integer count) {
        FlexDataEntry flexDataEntry = null;
        // Values go in positionally, so the display string must precede the count to match
        // outputTemplate.
        DataRecordBuilder builder = new DataRecordBuilder(outputTemplate, outputTemplateInfoElementMap, true);
        try {
            builder.addFieldValue(alertType.getDisplayString());
            builder.addFieldValue(new UnsignedInteger(count));
            ImmutableByteBuffer byteBuffer = builder.build();
            DataRecord dataRecord = DataRecord.interpret(builder.getTemplate(), byteBuffer, ReportingConstants.EMPTY_BAND_PATH, 0L);
            flexDataEntry = new FlexDataEntryImpl(dataRecord);
        } catch (InvalidDataException e) {
            // On failure the method returns null, which the caller drops.
            LOGGER.error("unable to create flex data entry for aggregation", e);
        }
        return flexDataEntry;
    }
}

/*
 * Reduces per-device alert aggregates to a count of devices for each alert type. Entries are first
 * grouped by device serial: the status field takes the maximum, and the total count and per-type
 * alert count are summed across a device's entries. handleAggregatedEntries then classifies each
 * device's merged entry into one alert type through FlexDataEntryAlertTypeParser. It emits one
 * name-and-value record per type, including types with no devices.
 */
package com.melritix.lanet.server.core.tech.alerts.task;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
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
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceCountByAlertTypeAggregator extends BasicServerAggregator<DeviceSerial> {

    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * Template of the incoming device rows: serial, then the status field, then the summed fields.
     */
    private final Template template;
    private final List<InfoElement<UnsignedLong>> sumFieldTypes = new ArrayList<>();
    private final List<InfoElement<UnsignedInteger>> maxFieldTypes = new ArrayList<>();

    /**
     * Output rows hold only an alert type's display string and its device count.
     */
    private final Template outputTemplate;
    private final Map<InfoElementId, InfoElement<?>> outputTemplateInfoElementMap;

    private final FlexDataEntryAlertTypeParser alertParser = new FlexDataEntryAlertTypeParser();

    public DeviceCountByAlertTypeAggregator() {
        Template.Builder templateBuilder = new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.DEVICE_SERIAL);
        maxFieldTypes.addAll(Arrays.asList(SnmpInfoElements.LIVEACTION_STATUS_MAPPED));
        for (InfoElement<UnsignedInteger> infoElement : maxFieldTypes) {
            templateBuilder.addFieldWithMaxLength(infoElement);
        }
        sumFieldTypes.addAll(Arrays.asList(SnmpInfoElements.TOTAL_FLOWS_EXP, SnmpInfoElements.LIVEACTION_DEVICE_CPUMEM_ALERTS));
        for (InfoElement<UnsignedLong> infoElement : sumFieldTypes) {
            templateBuilder.addFieldWithMaxLength(infoElement);
        }
        template = templateBuilder.build();

        Template.Builder outputTemplateBuilder = new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_NAME)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_VALUE_INTEGER);
        outputTemplate = outputTemplateBuilder.build();
        outputTemplateInfoElementMap = SnmpInfoElements.getInfoElementMap(outputTemplate);
    }

    public Template getTemplate() {
        return template;
    }

    /**
     * Total count and per-type alert count are summed when one device has several entries; each
     * call maps the element list to a new list of ids.
     */
    protected List<InfoElementId> getSumFields() {
        List<InfoElementId> summedIds = sumFieldTypes.stream()
                .map(infoElement -> infoElement.getId())
                .collect(Collectors.toList());
        return summedIds;
    }

    /**
     * The status field is combined by maximum, so a device with several entries keeps its largest
     * status value.
     */
    protected List<InfoElementId> getMaxFields() {
        List<InfoElementId> maxIds = maxFieldTypes.stream()
                .map(infoElement -> infoElement.getId())
                .collect(Collectors.toList());
        return maxIds;
    }

    @Override
    protected DeviceSerial getKey(final FlexDataEntry flexDataEntry) {
        return flexDataEntry.getDeviceSerial();
    }

    protected List<FlexDataEntry> handleAggregatedEntries(Map<DeviceSerial, FlexDataEntry> aggregatedEntries, FlexFlowOptionsManager optionsManager) {
        Map<AggregationAlertType, Integer> alertTypeToSiteCount = new LinkedHashMap<>();
        // Seeding every alert type with zero makes each type appear in the output, and the
        // LinkedHashMap keeps them in enum declaration order. Example: three devices classified as
        // A, A and B give rows A=2 and B=1, with zero for every other type.
        for (AggregationAlertType alertType : AggregationAlertType.values()) {
            alertTypeToSiteCount.put(alertType, 0);
        }

        for (FlexDataEntry flexDataEntry : aggregatedEntries.values()) {
            AggregationAlertType currentAlertType = alertParser.getAlertType(flexDataEntry);
            // Each device adds exactly one to the type that the parser returns for its merged
            // entry.
            alertTypeToSiteCount.put(currentAlertType, alertTypeToSiteCount.get(currentAlertType) + 1);
        }

        List<FlexDataEntry> reparsedEntries = new ArrayList<>();
        for (Map.Entry<AggregationAlertType, Integer> entry : alertTypeToSiteCount.entrySet()) {
            AggregationAlertType alertType = entry.getKey();
            Integer siteCount = entry.getValue();
            FlexDataEntry flexDataEntry = createFlexDataEntry(alertType, siteCount);
            // A type whose record could not be built is dropped from the result.
            if (flexDataEntry != null) {
                reparsedEntries.add(flexDataEntry);
            }
        }
        return reparsedEntries;
    }

    private FlexDataEntry createFlexDataEntry(final AggregationAlertType alertType, final Integer count) {
        FlexDataEntry flexDataEntry = null;
        // A new builder is made on each call. Values are added by position in output template
        // order: the name first, then the count.
        final DataRecordBuilder builder = new DataRecordBuilder(outputTemplate, outputTemplateInfoElementMap, true);
        try {
            builder.addFieldValue(alertType.getDisplayString());
            builder.addFieldValue(new UnsignedInteger(count));
            final ImmutableByteBuffer byteBuffer = builder.build();
            // Rows carry the empty band path and time 0 rather than any one device's values.
            final DataRecord dataRecord = DataRecord.interpret(builder.getTemplate(), byteBuffer, ReportingConstants.EMPTY_BAND_PATH, 0);
            flexDataEntry = new FlexDataEntryImpl(dataRecord);
        } catch (InvalidDataException e) {
            // On failure the error is logged and null is returned, which the caller skips.
            LOGGER.error("unable to create flex data entry for aggregation", e);
        }
        return flexDataEntry;
    }

}

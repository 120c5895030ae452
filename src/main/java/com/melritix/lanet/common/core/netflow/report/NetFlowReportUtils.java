/*
 * Static helpers for NetFlow reports. They choose the sort measure for a time-series report, turn
 * direction and bin-interval values into display text, check that an all-devices interface
 * bandwidth filter names a WAN or a tag, search long-term source data for a report type, and list
 * the flow technologies a report type needs. The largest routine, createDynamicConfiguration,
 * collects the info element ids used by a list of entries and by their mapped option entries. It
 * looks each id up in the "ALL" template configuration and returns a new configuration holding
 * those fields plus their derived fields.
 */
package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ReportLongTermSourceData;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldMappedValue;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsType;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsTypeEntryValueProcessor;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsTypeManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateDerivedFieldManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldProcessing;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class NetFlowReportUtils {
    /**
     * One minute in milliseconds (60 * 1000 = 60000), the unit binIntervalToString divides by.
     */
    private static long MINUTE_INTERVAL = 60 * 1000;

    /**
     * Popularity report types always sort by unique IP connections and ignore the requested data
     * type. Every other type uses the data type from the report params, or BIT_RATE when none was
     * set.
     */
    public static TotalDataSortBy getSortBy(NetFlowTimeSeriesReport report) {
        ReportTypeDto reportType = report.getReportType();
        NetFlowReportParams params = report.getNetFlowReportParams();
        TotalDataSortBy sortBy = params.getDataTypeToDisplay();

        switch (reportType) {
            case SRC_ADDRESS_POPULARITY:
            case DST_ADDRESS_POPULARITY: {
                sortBy = TotalDataSortBy.UNIQUE_IP_CONNECTIONS;
                break;
            }
            default:
                if (sortBy == null) {
                    sortBy = TotalDataSortBy.BIT_RATE;
                }
        }

        return sortBy;
    }

    /**
     * Only an exact, case-sensitive "Inbound" or "Outbound" keeps its own label. Any other
     * non-null text, such as "inbound" or "Both", gets the combined label.
     */
    public static String translateDirection(String direction) {
        ValidationUtils.checkNull(direction);
        String translatedDirection = "Inbound and Outbound Combined";
        if ("Inbound".equals(direction)) {
            translatedDirection = "Inbound";
        } else if ("Outbound".equals(direction)) {
            translatedDirection = "Outbound";
        }

        return translatedDirection;
    }

    /**
     * Builds a configuration based on the NetFlow entries read. All template fields are read.
     *
     * @param netFlowEntries                       List of NetFlow entries.
     * @param flexFlowTemplateConfigurationManager FlexFlowTemplateConfigurationManager object.
     * @param optionsTypeManager                   FlowOptionsTypeManager object.
     * @param flowOptionsManager                   FlexFlowOptionsManager object.
     * @return Configuration based on the NetFlow entries read.
     */
    public static FlexFlowTemplateConfiguration createDynamicConfiguration(List<NetFlowEntry> netFlowEntries, FlexFlowTemplateConfigurationManager flexFlowTemplateConfigurationManager,
                                                                          FlowOptionsTypeManager optionsTypeManager, FlexFlowOptionsManager flowOptionsManager) {
        // Ordering by the numeric id value merges duplicates across entries and fixes the field
        // order of the result. For example, templates [8, 1] and [8, 12] give 1, 8, 12.
        Set<InfoElementId> fieldTypes = new TreeSet<InfoElementId>(
                new Comparator<InfoElementId>() {
                    @Override
                    public int compare(InfoElementId o1, InfoElementId o2) {
                        long fieldType1 = o1.getValue();
                        long fieldType2 = o2.getValue();

                        return Long.compare(fieldType1, fieldType2);
                    }
                }
        );

        // Every field in the result comes from this configuration, so an id it does not know is
        // dropped. The view names changed below are set on field objects taken from it.
        FlexFlowTemplateConfiguration allFields = flexFlowTemplateConfigurationManager.getFlexFlowTemplateConfiguration("ALL");
        FlexFlowTemplateFieldProcessing processing = new FlexFlowTemplateFieldProcessing();

        for (NetFlowEntry netFlowEntry : netFlowEntries) {
            fieldTypes.addAll(netFlowEntry.getTemplate());

            // Per entry, an options type is used only when its value processor is an entry value
            // processor and its technology names include the entry's technology display name.
            for (FlowOptionsType flowOptionsType : optionsTypeManager.getFlowTechnologyTypes()) {
                // The value processor must be a FlowOptionsTypeEntryValueProcessor object
                if (flowOptionsType.getFlowOptionsTypeValueProcessor() instanceof FlowOptionsTypeEntryValueProcessor) {
                    FlowTechnologyType flowTechType = netFlowEntry.getFlowTechnologyType();
                    // A missing technology type is set to UNKNOWN on the caller's entry itself, so
                    // the display-name check below always has a value to read.
                    if (flowTechType == null) {
                        flowTechType = FlowTechnologyType.UNKNOWN;
                        netFlowEntry.setFlowTechnologyType(flowTechType);
                    }

                    // Determine if the technology type matches the one expected for this instance
                    if (flowOptionsType.getTechnologyTypeNames().contains(flowTechType.getDisplayName())) {
                        // The options type's key field must exist in "ALL"; otherwise the entry
                        // cannot be processed for this type and nothing is added.
                        FlexFlowTemplateField flexFlowTemplateField = allFields.getFlexFlowTemplateField(flowOptionsType.getKeyInfoElementId());
                        // Process to retrieve the mapped fields and entry
                        if (flexFlowTemplateField != null) {
                            // Only a mapped value that wraps another NetFlowEntry adds more ids.
                            // Its template ids join the set exactly like the entry's own ids.
                            Object object = processing.processFieldForEntry(flexFlowTemplateField, netFlowEntry, flowOptionsManager);
                            // Include the mapped info elements
                            if (object instanceof FlexFlowFieldMappedValue) {
                                Object mappedEntry = ((FlexFlowFieldMappedValue) object).getMappedObjectValue();

                                if (mappedEntry != null) {
                                    if (mappedEntry instanceof NetFlowEntry) {
                                        fieldTypes.addAll(((NetFlowEntry) mappedEntry).getTemplate());
                                        // Distinguish the field name coming from the mapped field
                                        for (InfoElementId mappedEntryFieldType : ((NetFlowEntry) mappedEntry).getTemplate()) {
                                            FlexFlowTemplateField mappedEntryFlexFlowTemplateField =
                                                    allFields.getFlexFlowTemplateField(mappedEntryFieldType);
                                            // Mapped ids unknown to "ALL" are skipped here, and
                                            // the later lookup drops them as well. The startsWith
                                            // check below keeps the "TC: " prefix from being added
                                            // twice when many entries map to the same field.
                                            if (mappedEntryFlexFlowTemplateField == null)
                                                continue;
                                            // Prefix mapped field names with 'TC: '
                                            if (!mappedEntryFlexFlowTemplateField.getViewName().startsWith("TC: "))
                                                mappedEntryFlexFlowTemplateField.setViewName("TC: "
                                                        + mappedEntryFlexFlowTemplateField.getViewName());

                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        FlexFlowTemplateConfiguration dynamicConfig = new FlexFlowTemplateConfiguration("DYNAMIC_TOP_ANALYSIS");
        // Fields are added in ascending id order, and an id with no field in "ALL" adds nothing.
        for (InfoElementId fieldType : fieldTypes) {
            FlexFlowTemplateField field = allFields.getFlexFlowTemplateField(fieldType);
            if (field != null)
                dynamicConfig.addFlexFlowTemplateField(field);
        }

        FlexFlowTemplateDerivedFieldManager derivedFieldManager = new FlexFlowTemplateDerivedFieldManager();
        // Derived fields are worked out from "ALL" and the full id set, including ids that had no
        // field above.
        dynamicConfig.addFlexFlowTemplateFields(derivedFieldManager.getDerivedFields(allFields, fieldTypes));

        return dynamicConfig;
    }

    /**
     * Exactly 60000 gives "1 minute". Larger values use integer division, so 300000 gives "5
     * minutes" and 90000 gives "1 minutes". Anything below a minute, including zero or a negative
     * value, gives null.
     */
    public static String binIntervalToString(long interval) {
        if (interval == MINUTE_INTERVAL) {
            return "1 minute";
        } else if (interval > MINUTE_INTERVAL) {
            return String.format("%d minutes", interval / MINUTE_INTERVAL);
        } else {
            return null;
        }
    }

    /**
     * This method is used to validate if an interface bandwidth report can be processed.
     *
     * @param deviceSerial the device serial number.
     * @param flexSearchString the device filter.
     * @return boolean
     */
    public static boolean isInterfaceBandwidthReportOk(DeviceSerial deviceSerial, String flexSearchString) {
        // Only the all-devices serial is checked; every other serial is accepted at once.
        if (ReportingConstants.ALL_DEVICES_SERIAL.equals(deviceSerial)) {

            String regexForWan = ".*(wan).*";
            // Both patterns must match the whole string, ignoring case, but the leading and
            // trailing ".*" let the words sit anywhere. "Tag = core" passes because it has "tag",
            // then "=", then a word character, while "tag=" fails. "ROUTER-WAN1" passes the WAN
            // pattern.
            String regexForTag = ".*(tag).*(=).*(\\w).*$";
            Pattern pTag = Pattern.compile(regexForTag, Pattern.CASE_INSENSITIVE);
            Pattern pWan = Pattern.compile(regexForWan, Pattern.CASE_INSENSITIVE);
            return pTag.matcher(flexSearchString).matches() || pWan.matcher(flexSearchString).matches();
        }

        // all other cases are fine
        return true;
    }

    /**
     * A linear scan that returns true at the first element whose report type equals the given one.
     * An empty list gives false, and each element must have a non-null report type.
     */
    public static boolean containsReportType(List<ReportLongTermSourceData> sourceDataList, ReportTypeDto reportType) {
        ValidationUtils.checkNull(sourceDataList);
        for (ReportLongTermSourceData sourceData : sourceDataList) {
            if (sourceData.getReportTypeDto().equals(reportType)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A null report type gives an empty set. Each of the seven WAN, site-to-site and raw
     * application types needs NETFLOW, MEDIANET and AVC, and any other type needs none. Each call
     * returns a new mutable set.
     */
    public static Set<FlowTechnologyType> createRequiredFlowTechnologyTypes(ReportTypeDto reportTypeDto) {
        if (reportTypeDto == null) {
            return new HashSet<>();
        }

        Set<FlowTechnologyType> flowTechnologyTypeNames = new HashSet<>();
        if (ReportTypeDto.TOP_WAN_APPLICATION.equals(reportTypeDto) ||
                ReportTypeDto.SITE_TO_SITE.equals(reportTypeDto) ||
                ReportTypeDto.SITE_TO_SITE_APPLICATION.equals(reportTypeDto) ||
                ReportTypeDto.SITE_TO_SITE_APPLICATION_STATUS.equals(reportTypeDto) ||
                ReportTypeDto.RAW_APPLICATION_FLOW.equals(reportTypeDto) ||
                ReportTypeDto.RAW_APPLICATION_FLOW_PATH.equals(reportTypeDto) ||
                ReportTypeDto.TOP_WAN_APPLICATION_TOPOLOGY.equals(reportTypeDto)) {

            flowTechnologyTypeNames.add(FlowTechnologyType.NETFLOW);
            flowTechnologyTypeNames.add(FlowTechnologyType.MEDIANET);
            flowTechnologyTypeNames.add(FlowTechnologyType.AVC);
        }

        return flowTechnologyTypeNames;
    }
}

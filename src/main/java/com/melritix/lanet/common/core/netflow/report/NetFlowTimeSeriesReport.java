/*
 * Represents a flow-technology custom report and writes it into a PropNode tree. A static report
 * has only a report type and a null definition, while a dynamic report carries a ReportDefinition.
 * export writes the base properties first, then the device, filter and direction parameters, then
 * a branch chosen by report type. For dynamic reports that branch writes the whole definition
 * through writeTemplate, writeFlexAggregationDefinition and writeInfoElementId. App-performance
 * reports get fixed chart and data values, and all other types get the stored parameter values.
 * copy, equals and hashCode cover the id, parameters, definition, report type and group name.
 */
package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.NetFlowReportGroupNames;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.CustomReportImpl;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementType;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixInfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.device.vendor.TechnologyType;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.server.core.configmanager.ConfigPropNodeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetFlowTimeSeriesReport extends CustomReportImpl {

    /**
     * Chooses the branch export takes; for dynamic reports it is read from the definition instead
     * of being passed in.
     */
    private final ReportTypeDto reportType;
    /**
     * Null only for reports built by the static-report constructor; a DYNAMIC report type needs a
     * non-null definition, since export's DYNAMIC branch reads it without a null check.
     */
    private final ReportDefinition reportDefinition;
    /**
     * Not final because copy() and setNetFlowReportParams replace it; the first two constructors
     * build a new params object from the caller's, while the upgrade and copy constructors share
     * the other report's instance.
     */
    private NetFlowReportParams netFlowReportParams;
    /**
     * Only set by setGroupName or taken from another report; export does not write it, but equals
     * and hashCode include it.
     */
    private NetFlowReportGroupNames groupName;
    private static final Logger LOGGER = LogManager.getLogger();
    public static final String TAGS_NODE_NAME = "TAGS";
    public static final String TAGS_KEY = "tags";
    /**
     * Same key that export uses for the flex search string.
     */
    public static final String FLEX_FILTERS_KEY = "flexFilters";
    /**
     * Optional; export and toString include it only when non-null, and neither the upgrade nor the
     * copy constructor carries it over.
     */
    private String id;

    /**
     * Constructor for static reports.
     *
     * @param reportType Report type
     * @param name       Report name
     * @param startTime  Report start time
     * @param endTime    Report end time
     * @param params     Report parameters
     */
    public NetFlowTimeSeriesReport(ReportTypeDto reportType, String name, Date startTime, Date endTime,
                                   NetFlowReportParams params) {
        super(TechnologyType.FLOW, name, startTime, endTime);
        // Both arguments are checked before use because the params are read on the following
        // lines.
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(params);
        this.reportType = reportType;
        // A new params object is built from the caller's, and its report range is then pushed to
        // the base report so the two agree.
        this.netFlowReportParams = new NetFlowReportParams(params);
        setReportRange(this.netFlowReportParams.getReportRange());
        // A null definition is what marks this report as static.
        this.reportDefinition = null;
    }

    /**
     * Constructor for dynamic reports.
     *
     * @param dynamicReportDefinition Dynamic report definition
     * @param name                    Report name
     * @param startTime               Report start time
     * @param endTime                 Report end time
     * @param params                  Report parameters
     */
    public NetFlowTimeSeriesReport(ReportDefinition dynamicReportDefinition, String name, Date startTime, Date endTime,
                                   NetFlowReportParams params) {
        super(TechnologyType.FLOW, name, startTime, endTime);
        ValidationUtils.checkNull(dynamicReportDefinition);
        ValidationUtils.checkNull(params);
        // The report type comes from the definition, so a dynamic report's type and definition
        // cannot disagree.
        this.reportType = dynamicReportDefinition.getReportType();
        this.netFlowReportParams = new NetFlowReportParams(params);
        setReportRange(this.netFlowReportParams.getReportRange());
        this.reportDefinition = dynamicReportDefinition;
    }

    /**
     * Constructor to upgrade dynamic reports.
     *
     * @param reportDefinition New dynamic report definition
     * @param oldReport        Old dynamic report
     */
    public NetFlowTimeSeriesReport(final ReportDefinition reportDefinition, NetFlowTimeSeriesReport oldReport) {
        // Name and dates come from the old report; the definition is not null-checked here, unlike
        // in the other constructors, and setReportRange is not called.
        super(TechnologyType.FLOW, oldReport.getName(), oldReport.getStartDate(), oldReport.getEndDate());
        this.reportType = reportDefinition.getReportType();
        this.reportDefinition = reportDefinition;
        // The old report's params object is shared, not rebuilt, so any change made through either
        // report shows in both.
        this.netFlowReportParams = oldReport.netFlowReportParams;
        this.groupName = oldReport.groupName;
    }

    /**
     * Shares the other report's definition and params; copy() then gives the new report its own
     * params and its id, which this constructor leaves null.
     */
    public NetFlowTimeSeriesReport(NetFlowTimeSeriesReport other) {
        super(other);
        this.reportType = other.getReportType();
        this.reportDefinition = other.reportDefinition;
        this.netFlowReportParams = other.netFlowReportParams;
        this.groupName = other.groupName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return If this report is dynamic, return the corresponding dynamic report definition. Otherwise, return null.
     */
    public ReportDefinition getReportDefinition() {
        return reportDefinition;
    }

    public ReportTypeDto getReportType() {
        return reportType;
    }

    @Override
    public String toString() {
        // Example result shape: class name, a newline, then
        // "NetFlowReport[NetFlowReportType=...,ID=..." with the ID part present only when an id is
        // set.
        String r = this.getClass().getName() + "\nNetFlowReport[NetFlowReportType=" + reportType + (this.id != null ? ",ID=" + getId() : "");
        r += ",Name=" + getName() + ",StartDate=" + getStartDate() + ",EndDate=";
        r += getEndDate();
        // The device serial is added only when params exist, so toString works on a report without
        // params.
        if (getNetFlowReportParams() != null) {
            r += ",DeviceSerial=" + getNetFlowReportParams().getDeviceSerial() + "]";
        } else {
            r += "]";
        }
        return r;
    }

    @Override
    public PropNode export(final PropNode parentNode) {
        // The base class writes its properties first; the report type follows, stored by its enum
        // name.
        PropNode result = super.export(parentNode);
        result.putString("reportType", reportType.name());

        if (this.id != null) {
            result.putString("id", this.id);
        }

        // Without params only the base properties, report type and id are written; all later steps
        // read the params.
        if (this.netFlowReportParams == null) {
            return result;
        }

        // The params must hold a device serial, because it is dereferenced to get its string form.
        String deviceSerial = netFlowReportParams.getDeviceSerial().getSerialString();
        result.putString("deviceSerial", deviceSerial);
        NFDisplayFilter filter = netFlowReportParams.getDisplayFilter();
        // Filter name and alternate id are written together, and only when a display filter is
        // set.
        if (filter != null) {
            result.putString("displayFilterName", filter.getName());
            result.putString("displayFilterUUID", filter.getAlternateId().toString());
        }
        FlowTechnologyType flowTechType = netFlowReportParams.getFlowTechType();
        // NetFlow counts as the default, so flowTechType is left out both when it is unset and
        // when it is NetFlow.
        if (flowTechType != null && !FlowTechnologyType.NETFLOW.equals(flowTechType)) {
            result.putString("flowTechType", flowTechType.getDisplayName());
        }
        result.putString("deviceInterface", netFlowReportParams.getDeviceInterface());
        result.putString("direction", netFlowReportParams.getDirection());
        // The flex search string must be non-null; an empty one writes no flexFilters key at all.
        if (!netFlowReportParams.getFlexSearchString().isEmpty()) {
            result.putString("flexFilters", netFlowReportParams.getFlexSearchString());
        }

        switch (reportType) {
            case DYNAMIC:
                // When the params hold no data type to display, the definition's default sort
                // order is written instead.
                final TotalDataSortBy defaultTotalDataSortBy = reportDefinition.getDefaultTotalDataSortBy();
                TotalDataSortBy tdsb = netFlowReportParams.getDataTypeToDisplay();
                result.putString("dataTypeToDisplay", tdsb != null ? tdsb.getDisplayString()
                        : defaultTotalDataSortBy.getDisplayString());
                result.putString("chartType", netFlowReportParams.getChartType());
                // This child may already hold keys from an earlier export, which is why
                // sortByOptions and flexIntervalDataType are removed below when they no longer
                // apply.
                PropNode dynamicReportNode = result.getOrAddChild("dynamicReportDefinition");

                final FlowTechnologyType flowTechnologyType = reportDefinition.getFlowTechnologyType();
                // A definition without a flow technology is written as NetFlow, matching the
                // default used for the top-level flowTechType.
                final String techTypeName = flowTechnologyType != null ? flowTechnologyType.getDisplayName() :
                        FlowTechnologyType.NETFLOW.getDisplayName();
                dynamicReportNode.putString("flowTechType", techTypeName);

                if (!reportDefinition.getTotalDataSortByOptions().isEmpty()) {
                    // Replaced rather than reused so options from an earlier export do not pile
                    // up; each option becomes a child named by its stringer text.
                    PropNode sortByOptionsNode = dynamicReportNode.addOrReplaceChild("sortByOptions");
                    for (TotalDataSortBy sortByOption : reportDefinition.getTotalDataSortByOptions()) {
                        final String sortByOptionString = ConfigPropNodeUtils.TOTAL_DATA_SORT_BY_STRINGER.toString(
                                sortByOption);
                        sortByOptionsNode.addChild(sortByOptionString);
                    }
                } else if (dynamicReportNode.hasChild("sortByOptions")) {
                    dynamicReportNode.removeChild("sortByOptions");
                }
                final String defaultSortBy = ConfigPropNodeUtils.TOTAL_DATA_SORT_BY_STRINGER.toString(
                        defaultTotalDataSortBy);
                dynamicReportNode.putString("defaultSortBy", defaultSortBy);
                dynamicReportNode.putBoolean("isAndProcessing", reportDefinition.isAndProcessing());
                dynamicReportNode.putBoolean("includeAggregationTypes", reportDefinition.useAggregationTypes());
                FlexKeyMaker[] flexKeyMakers = reportDefinition.getFlexKeyMakers();
                // The key template is written only when there is exactly one key maker; with none
                // or several, no flexAggregationType node is written.
                if (flexKeyMakers.length == 1) {
                    PropNode flexAggregationDefinitionNode = dynamicReportNode.getOrAddChild("flexAggregationType");
                    FlexKeyMaker flexAggregationType = flexKeyMakers[0];
                    Template keyTemplate = flexAggregationType.getKeyTemplate();
                    writeTemplate(flexAggregationDefinitionNode, keyTemplate);
                }

                PropNode aggregatedTemplateNode = dynamicReportNode.getOrAddChild("aggregatedTemplate");
                Template aggregatedTemplate = reportDefinition.getAggregatedTemplate();
                writeTemplate(aggregatedTemplateNode, aggregatedTemplate);

                PropNode flexAggregationDefinitionNode = dynamicReportNode.getOrAddChild("flexAggregationDefinition");
                writeFlexAggregationDefinition(flexAggregationDefinitionNode, reportDefinition.getFlexAggregationDefinition());

                // An interval data type is written by enum name when set, and any stale value is
                // removed when it is not.
                if (reportDefinition.getFlexIntervalDataType() != null) {
                    dynamicReportNode.putString("flexIntervalDataType", reportDefinition.getFlexIntervalDataType()
                            .name());
                } else {
                    dynamicReportNode.removeProperty("flexIntervalDataType");
                }
                dynamicReportNode.putString("defaultDataDirection", ConfigPropNodeUtils.DATA_DIRECTION_STRINGER.toString(reportDefinition.getDefaultDataDirection()));
                dynamicReportNode.putBoolean("useDataDirection", reportDefinition.useDataDirection());
                dynamicReportNode.putBoolean("showTotals", reportDefinition.isTotalsShown());
                // Replaced each time, then filled with one child per chart type named by its enum
                // name.
                PropNode chartAggregationTypesNode = dynamicReportNode.addOrReplaceChild("chartAggregationTypes");
                for (ChartType chartType : reportDefinition.getChartAggregationTypes()) {
                    chartAggregationTypesNode.addChild(chartType.name());
                }
                List<InfoElementId> displayInfoElementIds = reportDefinition.getDisplayInfoElementIds();
                PropNode displayInfoElementIdsNode = dynamicReportNode.getOrAddChild("displayInfoElementIds");
                // Each id goes under a child named by its list index, for example the third id
                // under "2", which keeps the list order; every id must be an IpfixInfoElementId
                // for the cast to succeed.
                for (int i = 0; i < displayInfoElementIds.size(); i++) {
                    IpfixInfoElementId id = (IpfixInfoElementId) displayInfoElementIds.get(i);
                    PropNode order = displayInfoElementIdsNode.getOrAddChild("" + i);
                    writeInfoElementId(order, id);
                }
                PropNode displayNamesMappingNode = dynamicReportNode.getOrAddChild("displayNamesMapping");
                Map<InfoElementId, String> displayNames = reportDefinition.getDisplayNames();
                // Keys are numbered in the map's iteration order, so the numbering depends on the
                // map implementation; each child holds the id fields plus its "mapping" display
                // name.
                List<InfoElementId> keys = new ArrayList<>(displayNames.keySet());
                for (int i = 0; i < keys.size(); i++) {
                    PropNode order = displayNamesMappingNode.getOrAddChild("" + i);
                    InfoElementId id = keys.get(i);
                    writeInfoElementId(order, id);
                    order.putString("mapping", displayNames.get(id));
                }
                break;
            case APP_PERF:
                // App-performance reports always export a time-series chart of new connections,
                // whatever the params hold.
                result.putString("chartType", ChartType.TIME_SERIES.getDisplayName());
                result.putString("dataTypeToDisplay", TotalDataSortBy.AVC_NEW_CONNECTIONS.getDisplayString());
                break;
            default:
                TotalDataSortBy tsdb = netFlowReportParams.getDataTypeToDisplay();
                // When no data type is set an empty string is written, not a default sort order as
                // in the dynamic branch.
                result.putString("dataTypeToDisplay", tsdb != null ? tsdb.getDisplayString() : "");
                result.putString("chartType", netFlowReportParams.getChartType());
        }

        return result;
    }

    private static void writeInfoElementId(PropNode propNode, InfoElementId infoElementId) {
        // The argument must be an IpfixInfoElementId for the cast to succeed; fieldId is always
        // written and enterpriseNumber only for enterprise-specific ids.
        IpfixInfoElementId id = (IpfixInfoElementId) infoElementId;
        propNode.putInt("fieldId", id.getFieldId());
        if (id.isEnterpriseSpecific()) {
            propNode.putInt("enterpriseNumber", id.getEnterpriseNumber());
        }
    }

    private static void writeFlexAggregationDefinition(PropNode node, FlexAggregationAlgorithmDefinition flexAggregationDefinition) {
        // Writes one child per info element id, named by its position in the definition's list and
        // holding the id fields plus the stringer name of that id's aggregation algorithm.
        List<InfoElementId> ids = flexAggregationDefinition.getInfoElementIdsAsList();

        for (int i = 0, size = ids.size(); i < size; i++) {
            final PropNode infoElementOrderNode = node.getOrAddChild("" + i);
            IpfixInfoElementId id = (IpfixInfoElementId) ids.get(i);
            FlexAggregationAlgorithms aggIaggregationAlgorithm = flexAggregationDefinition.getAggregationAlgorithms(id);
            writeInfoElementId(infoElementOrderNode, id);
            infoElementOrderNode.putString("flexAggregationAlgorithm", ConfigPropNodeUtils.FLEX_AGGREGATION_ALGORITHMS_STRINGER.toString(aggIaggregationAlgorithm));
        }
    }

    private static void writeTemplate(PropNode propNode, final Template template) {
        // The builder is created only to read the template's position-to-element map, using the
        // SNMP info-element map resolved for the same template.
        final DataRecordBuilder drb = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap(template));
        try {
            final Map<Integer, InfoElement<?>> infoElementOrder = drb.getInfoElementOrder();
            List<Integer> order = new ArrayList<>(infoElementOrder.keySet());
            // Positions are sorted so children are visited in ascending order; for example,
            // positions 3, 1, 2 are written as 1, 2, 3.
            Collections.sort(order);
            for (final Integer anOrder : order) {
                final InfoElement<?> infoElement = infoElementOrder.get(anOrder);
                final InfoElementId id = infoElement.getId();
                // Non-IPFIX elements are skipped, which leaves gaps in the numbered children,
                // because each child is named by its position, not by a running count.
                if (InfoElementType.IPFIX.equals(id.getInfoElementType())) {
                    final IpfixInfoElementId ipfixId = (IpfixInfoElementId) id;
                    final PropNode infoElementOrderNode = propNode.getOrAddChild("" + anOrder);
                    // The position is stored both as the child's name and as its "order" value.
                    infoElementOrderNode.putInt("order", anOrder);
                    writeInfoElementId(infoElementOrderNode, ipfixId);
                }
            }
        } catch (InvalidDataException e) {
            // On InvalidDataException the error is logged and not rethrown, so export goes on with
            // whatever part of this template was already written.
            LOGGER.error("", e);
        }
    }

    @Override
    public CustomReport copy() {
        NetFlowTimeSeriesReport copy = new NetFlowTimeSeriesReport(this);
        copy.setId(this.id);
        // Params must be non-null here; the copy gets params.copy() in place of the shared
        // instance the copy constructor set, while the definition stays shared.
        copy.setNetFlowReportParams(this.getNetFlowReportParams().copy());

        return copy;
    }

    public void setNetFlowReportParams(NetFlowReportParams params) {
        this.netFlowReportParams = params;
    }

    public NetFlowReportParams getNetFlowReportParams() {
        return this.netFlowReportParams;
    }

    public void setGroupName(NetFlowReportGroupNames groupName) {
        this.groupName = groupName;
    }

    public NetFlowReportGroupNames getGroupName() {
        return groupName;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Combines, from the base class hash, the same five fields that equals compares, so equal
        // reports hash alike.
        int result = super.hashCode();
        result = prime * result + ((groupName == null) ? 0 : groupName.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((netFlowReportParams == null) ? 0 : netFlowReportParams.hashCode());
        result = prime * result + ((reportDefinition == null) ? 0 : reportDefinition.hashCode());
        result = prime * result + ((reportType == null) ? 0 : reportType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // Classes must match exactly, so an instance of a subclass never equals an instance of
        // this class.
        if (getClass() != obj.getClass())
            return false;
        NetFlowTimeSeriesReport other = (NetFlowTimeSeriesReport) obj;
        // Compared by reference; reportType is an enum, as its use in the switch shows, so
        // reference comparison is enough there.
        if (groupName != other.groupName)
            return false;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id)) {
            return false;
        }
        if (netFlowReportParams == null) {
            if (other.netFlowReportParams != null)
                return false;
        } else if (!netFlowReportParams.equals(other.netFlowReportParams))
            return false;
        if (reportDefinition == null) {
            if (other.reportDefinition != null)
                return false;
        } else if (!reportDefinition.equals(other.reportDefinition))
            return false;
        if (reportType != other.reportType)
            return false;
        return true;
    }

    @Override
    public DeviceSerial getDeviceSerial() {
        // Delegates to the params, so this requires params to be set.
        return netFlowReportParams.getDeviceSerial();
    }
}

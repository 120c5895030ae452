/*
 * Turns spanning tree port-state rows into a printable table report: the constructor builds every
 * value up front and the getters just return them. A per-instance map assigns each column a parser
 * that renders cell values as strings, with "--" as the placeholder for absent values. The
 * useSystemName flag decides whether devices appear by system name or host name, both in the cells
 * and in the Device criterion. Criteria come from the first VLAN and the first device serial of
 * the request parameters. Headers and rows follow the caller's column order, and all collections
 * are exposed unmodifiable.
 */
package com.melritix.lanet.server.core.tech.reporting;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.lang.LongRange;
import com.melritix.commons.text.CompoundToStringParser;
import com.melritix.commons.text.DefaultToStringParser;
import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.table.BooleanToYNStringParser;
import com.melritix.lanet.client.ui.table.ComparatorValueWrapper;
import com.melritix.lanet.client.ui.table.LabeledToStringParser;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ex.DeviceNotFoundException;
import com.melritix.lanet.commons.core.lan.reporting.BridgeIdToStringParser;
import com.melritix.lanet.commons.core.lan.reporting.LanReportType;
import com.melritix.lanet.commons.core.tech.reporting.DeviceSystemNameResolver;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.lan.BridgeId;
import com.melritix.lanet.commons.remote.request.LanTimeRangeDeviceVlanParams;
import com.melritix.lanet.commons.text.DeviceIdToStringParser;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.commons.util.ComparableValueTypeWrapper;
import com.melritix.lanet.server.core.lan.reporting.StpPortStateRowBean;
import com.melritix.lanet.server.core.lan.reporting.StpPortStateRowBean.StpPortStateColumn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates a printable formatted spanning tree table report.
 */
public class StpStateReportTemplater implements GenericTableReportTemplater {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Built per instance rather than statically, because device rendering depends on the
     * constructor's useSystemName flag.
     */
    private final Map<StpPortStateRowBean.StpPortStateColumn, ToStringParser<?>> COLUMN_PARSER_MAP;

    private final String customReportName;
    private final LongRange reportPeriod;
    private final Map<String, String> reportCriteria;
    private final List<String> tableHeaders;
    private final List<List<String>> tableData;

    public StpStateReportTemplater(DeviceSystemNameResolver systemNameResolver,
                                   boolean useSystemName,
                                   String customReportName,
                                   LanTimeRangeDeviceVlanParams requestParams,
                                   List<StpPortStateColumn> columnOrder,
                                   List<StpPortStateRowBean> tableRows) {
        ValidationUtils.checkNull(systemNameResolver);
        ValidationUtils.checkNull(requestParams);
        ValidationUtils.checkNull(columnOrder);
        ValidationUtils.checkNull(tableRows);

        // Must be assigned before createTableData runs below, since that method reads this map for
        // every cell.
        this.COLUMN_PARSER_MAP = createColumnParserMap(useSystemName);
        this.customReportName = customReportName;
        this.reportPeriod = requestParams.getTimeRange();
        this.reportCriteria = createReportCriteria(requestParams, systemNameResolver, useSystemName);
        List<String> tableHeaders = new ArrayList<>();
        // Headers and each row's cells both follow columnOrder, so column i of every row lines up
        // with header i.
        for (StpPortStateColumn column : columnOrder) {
            tableHeaders.add(column.getDisplayName());
        }
        this.tableHeaders = Collections.unmodifiableList(tableHeaders);
        this.tableData = createTableData(columnOrder, tableRows);
    }

    private Map<StpPortStateColumn, ToStringParser<?>> createColumnParserMap(boolean useSystemName) {
        DeviceIdToStringParser deviceIdParser = new DeviceIdToStringParser(useSystemName, "--");
        Map<Class<?>, ToStringParser<?>> parserMap = new HashMap<>();
        parserMap.put(DeviceId.class, deviceIdParser);
        parserMap.put(BridgeId.class, new BridgeIdToStringParser("--"));
        // The inner parsers are keyed by value class, so the device, root bridge and connected-to
        // columns can each render either a DeviceId or a BridgeId through one shared parser.
        CompoundToStringParser deviceOrBridgeIdParser = new CompoundToStringParser(parserMap, "--");

        DefaultToStringParser defaultParser = new DefaultToStringParser("--");
        Map<StpPortStateColumn, ToStringParser<?>> columnParserMap = new EnumMap<>(StpPortStateColumn.class);
        columnParserMap.put(StpPortStateColumn.DEVICE_NAME, deviceOrBridgeIdParser);
        columnParserMap.put(StpPortStateColumn.PRIORITY, defaultParser);
        columnParserMap.put(StpPortStateColumn.IS_ROOT_BRIDGE, new BooleanToYNStringParser("--"));
        columnParserMap.put(StpPortStateColumn.ROOT_BRIDGE, deviceOrBridgeIdParser);
        columnParserMap.put(StpPortStateColumn.PORT_TYPE, new LabeledToStringParser("--"));
        columnParserMap.put(StpPortStateColumn.INTERFACE_NAME, defaultParser);
        columnParserMap.put(StpPortStateColumn.CONNECTED_TO_DEVICE, deviceOrBridgeIdParser);
        columnParserMap.put(StpPortStateColumn.CONNECTED_TO_INTERFACE, defaultParser);
        return Collections.unmodifiableMap(columnParserMap);
    }

    private Map<String, String> createReportCriteria(LanTimeRangeDeviceVlanParams reportParams,
                                                     DeviceSystemNameResolver systemNameResolver,
                                                     boolean useSystemName) {
        Map<String, String> reportCriteria = new HashMap<>();
        // Only the first VLAN index is reported, so the request must carry at least one; an empty
        // list makes get(0) throw IndexOutOfBoundsException.
        reportCriteria.put("VLAN", String.valueOf(reportParams.getVlanIndexes().get(0)));

        // Stays "All Devices" when the request lists no serials or the first serial string is
        // empty; only the first serial is ever looked up.
        String deviceName = "All Devices";
        if (!reportParams.getDeviceSerials().isEmpty()) {
            DeviceSerial deviceSerial = reportParams.getDeviceSerials().get(0);
            if (!deviceSerial.getSerialString().isEmpty()) {
                try {
                    String deviceSystemName = systemNameResolver.getDeviceSystemName(deviceSerial);
                    // Wrapping the serial and resolved name in a DeviceId lets the criterion
                    // choose system name or host name by the same flag as the table cells.
                    DeviceId deviceId = new DeviceId(deviceSerial, deviceSystemName);
                    deviceName = useSystemName ? deviceId.getSystemName() : deviceId.getHostName();
                } catch (DeviceNotFoundException dnfe) {
                    deviceName = "Unknown (" + deviceSerial.getSerialString() + ")";
                }
            }
        }
        reportCriteria.put("Device", deviceName);

        return Collections.unmodifiableMap(reportCriteria);
    }

    private List<List<String>> createTableData(List<StpPortStateColumn> columnOrder, List<StpPortStateRowBean> tableRows) {
        List<List<String>> tableDataList = new ArrayList<>();

        for (StpPortStateRowBean row : tableRows) {
            List<String> rowStrings = new ArrayList<>();
            for (StpPortStateColumn columnEnum : columnOrder) {
                @SuppressWarnings("unchecked")
                ToStringParser<Object> parser = (ToStringParser<Object>) COLUMN_PARSER_MAP.get(columnEnum);

                Object columnValue = row.getColumnValue(columnEnum);
                // Sortable table values may arrive inside a comparison wrapper; unwrapping passes
                // the parser the raw value whose type it handles.
                if (columnValue instanceof ComparableValueTypeWrapper) {
                    columnValue = ((ComparableValueTypeWrapper<?>) columnValue).getValue();
                } else if (columnValue instanceof ComparatorValueWrapper) {
                    columnValue = ((ComparatorValueWrapper) columnValue).getValue();
                }

                try {
                    rowStrings.add(parser.parse(columnValue));
                } catch (ParseException pe) {
                    rowStrings.add("--");
                } catch (Exception e) {
                    rowStrings.add("");

                    LOGGER.warn("An error occurred while parsing column value "
                                    + (columnValue != null ? columnValue.toString() : null),
                            e);
                }
            }
            tableDataList.add(Collections.unmodifiableList(rowStrings));
        }

        return Collections.unmodifiableList(tableDataList);
    }

    @Override
    public TechnologyType getTechnologyType() {
        return TechnologyType.LAYER2;
    }

    @Override
    public String getReportName() {
        // The title comes from the report type; a user-supplied name is reported separately
        // through getCustomReportName.
        return LanReportType.SPANNING_TREE_STATE.getReportTitle();
    }

    @Override
    public String getCustomReportName() {
        return customReportName;
    }

    @Override
    public LongRange getReportPeriod() {
        return reportPeriod;
    }

    @Override
    public Map<String, String> getReportCriteria() {
        return reportCriteria;
    }

    @Override
    public List<String> getTableHeaders() {
        return tableHeaders;
    }

    @Override
    public List<List<String>> getTableData() {
        return tableData;
    }
}

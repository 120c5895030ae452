/*
 * Shows the STP port states from a LAN job result in a sortable Swing table inside a scroll pane.
 * The constructor builds the table through createTable, which fixes the columns, their renderers
 * and a default multi-column sort. setReportResults stores the result and turns each StpPort into
 * a row bean, using the table's column mapper and a device-id comparator; an error result leaves
 * the table empty. The remaining accessors expose the sorted rows, the model's header names and
 * the on-screen column order. The reportResults field is shared between the setter and getter.
 */
package com.melritix.lanet.client.ui.layer2.reporting;

import com.melritix.commons.text.DefaultToStringParser;
import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.table.BooleanToYNStringParser;
import com.melritix.lanet.client.ui.table.DefinedSortableTable;
import com.melritix.lanet.client.ui.table.DefinedTableColumnDefinitions;
import com.melritix.lanet.client.ui.table.DeviceIdToStringParser;
import com.melritix.lanet.client.ui.table.LabeledToStringParser;
import com.melritix.lanet.client.ui.table.SortableTableColumnSettings;
import com.melritix.lanet.client.ui.table.TableColumnDefinition;
import com.melritix.lanet.client.ui.table.ToStringParserTableCellRenderer;
import com.melritix.lanet.client.ui.table.ToStringParserTableCellRendererImpl;
import com.melritix.lanet.client.util.DeviceIdComparator;
import com.melritix.lanet.commons.core.lan.LanJobListResult;
import com.melritix.lanet.commons.core.lan.StpPort;
import com.melritix.lanet.commons.core.lan.StpPortType;
import com.melritix.lanet.commons.core.lan.reporting.BridgeIdToStringParser;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.lan.BridgeId;
import com.melritix.lanet.commons.table.LabeledTableColumnEnumMapper;
import com.melritix.lanet.server.core.lan.reporting.StpPortStateRowBean;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class StpStateReportResultsPanel extends AbstractLanReportResultsPanel<LanJobListResult<StpPort>> {
    private final ClientPreferences clientPreferences;
    private final DefinedSortableTable<StpPortStateRowBean.StpPortStateColumn, StpPortStateRowBean> table;
    private final DeviceIdComparator deviceIdComparator;

    /**
     * Volatile so a thread calling getReportResults sees the latest assignment. It stays null
     * until the first setReportResults, and clearReportResults does not reset it.
     */
    private volatile LanJobListResult<StpPort> reportResults = null;

    public StpStateReportResultsPanel(ClientPreferences clientPreferences) {
        // createTable and the comparator both use these preferences, so null is checked before
        // anything is built.
        ValidationUtils.checkNull(clientPreferences);
        this.clientPreferences = clientPreferences;
        // createTable reads this.clientPreferences for the device-id parser, so the field must be
        // assigned before this call.
        this.table = createTable();
        JScrollPane scrollPane = new JScrollPane(this.table.getTable());
        scrollPane.getViewport().setBackground(Color.WHITE);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        // A 1x1 grid makes the single scroll pane fill the whole panel.
        setLayout(new GridLayout(1, 1));
        add(scrollPane);

        // Used only in setReportResults, where each row bean receives it.
        this.deviceIdComparator = new DeviceIdComparator(this.clientPreferences);
    }

    private DefinedSortableTable<StpPortStateRowBean.StpPortStateColumn, StpPortStateRowBean> createTable() {
        // The renderer picks a parser by the class of the cell value, so one renderer serves the
        // DEVICE_NAME, ROOT_BRIDGE and CONNECTED_TO_DEVICE columns whether a cell holds a DeviceId
        // or a BridgeId.
        Map<Class<?>, ToStringParser<?>> parserMap = new HashMap<Class<?>, ToStringParser<?>>();
        parserMap.put(DeviceId.class, new DeviceIdToStringParser(clientPreferences, "--"));
        parserMap.put(BridgeId.class, new BridgeIdToStringParser("--"));
        ToStringParserTableCellRenderer defaultStringCellRenderer = new ToStringParserTableCellRendererImpl(String.class, (ToStringParser) new DefaultToStringParser("--"));
        ToStringParserTableCellRenderer deviceOrBridgeIdCellRenderer = new ToStringParserTableCellRendererImpl(parserMap);

        List<TableColumnDefinition<StpPortStateRowBean.StpPortStateColumn>> columnDefs = new ArrayList<TableColumnDefinition<StpPortStateRowBean.StpPortStateColumn>>();
        // The order of additions here sets each column's model index, which the sort setup below
        // looks up by enum.
        columnDefs.add(new TableColumnDefinition(StpPortStateRowBean.StpPortStateColumn.DEVICE_NAME, TableColumnDefinition.Alignment.LEFT, deviceOrBridgeIdCellRenderer, "--", false));
        columnDefs.add(new TableColumnDefinition(StpPortStateRowBean.StpPortStateColumn.PRIORITY, TableColumnDefinition.Alignment.RIGHT, new ToStringParserTableCellRendererImpl(Integer.class, (ToStringParser) new DefaultToStringParser("--")), "--", false));
        columnDefs.add(new TableColumnDefinition(StpPortStateRowBean.StpPortStateColumn.IS_ROOT_BRIDGE, TableColumnDefinition.Alignment.CENTER, new ToStringParserTableCellRendererImpl(Boolean.class, new BooleanToYNStringParser("--")), "--", true));
        columnDefs.add(new TableColumnDefinition(StpPortStateRowBean.StpPortStateColumn.ROOT_BRIDGE, TableColumnDefinition.Alignment.LEFT, deviceOrBridgeIdCellRenderer, "--", false));
        columnDefs.add(new TableColumnDefinition(StpPortStateRowBean.StpPortStateColumn.PORT_TYPE, TableColumnDefinition.Alignment.LEFT, new ToStringParserTableCellRendererImpl(StpPortType.class, new LabeledToStringParser("--")), "--", false));
        columnDefs.add(new TableColumnDefinition(StpPortStateRowBean.StpPortStateColumn.INTERFACE_NAME, TableColumnDefinition.Alignment.LEFT, defaultStringCellRenderer, "--", false));
        columnDefs.add(new TableColumnDefinition(StpPortStateRowBean.StpPortStateColumn.CONNECTED_TO_DEVICE, TableColumnDefinition.Alignment.LEFT, deviceOrBridgeIdCellRenderer, "--", false));
        columnDefs.add(new TableColumnDefinition(StpPortStateRowBean.StpPortStateColumn.CONNECTED_TO_INTERFACE, TableColumnDefinition.Alignment.LEFT, defaultStringCellRenderer, "--", false));

        DefinedTableColumnDefinitions<StpPortStateRowBean.StpPortStateColumn> tableColumnDefinitions = new DefinedTableColumnDefinitions<StpPortStateRowBean.StpPortStateColumn>(true, columnDefs);
        DefinedSortableTable<StpPortStateRowBean.StpPortStateColumn, StpPortStateRowBean> newTable = new DefinedSortableTable<StpPortStateRowBean.StpPortStateColumn, StpPortStateRowBean>(tableColumnDefinitions);
        newTable.getTable().setGridColor(SystemColor.control);
        newTable.getTable().setFont(ReportViewConstants.TABLE_FONT);
        newTable.getTable().getTableHeader().setFont(ReportViewConstants.TABLE_FONT);
        // When a column is resized, only the columns to its right absorb the change.
        newTable.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

        // Sets the default sort ranks in order: ROOT_BRIDGE asc (0), IS_ROOT_BRIDGE desc (1),
        // DEVICE_NAME asc (2), PORT_TYPE (3), INTERFACE_NAME (4), CONNECTED_TO_DEVICE (5) and
        // CONNECTED_TO_INTERFACE (6). PRIORITY keeps whatever settings the table gave it.
        List<SortableTableColumnSettings> sortableSettings = newTable.getSortableTableColumnSettingsList();
        int sortRank = 0;
        int columnIndex = tableColumnDefinitions.getColumnModelIndex(StpPortStateRowBean.StpPortStateColumn.ROOT_BRIDGE);
        // The settings are rebuilt because only the sort mode and rank change. Removing and
        // reinserting at the same index keeps each list position equal to its column's model
        // index, which the later lookups rely on.
        SortableTableColumnSettings settings = sortableSettings.remove(columnIndex);
        // sortRank++ hands out the current rank and then advances it, so this column gets 0 and
        // the next block gets 1.
        settings = new SortableTableColumnSettings(settings.getColumnIndex(), settings.getColumnEnum(), settings.getColumnWidth(), SortableTableColumnSettings.SortMode.ASCENDING, sortRank++);
        sortableSettings.add(columnIndex, settings);
        columnIndex = tableColumnDefinitions.getColumnModelIndex(StpPortStateRowBean.StpPortStateColumn.IS_ROOT_BRIDGE);
        settings = sortableSettings.remove(columnIndex);
        settings = new SortableTableColumnSettings(settings.getColumnIndex(), settings.getColumnEnum(), settings.getColumnWidth(), SortableTableColumnSettings.SortMode.DESCENDING, sortRank++);
        sortableSettings.add(columnIndex, settings);
        columnIndex = tableColumnDefinitions.getColumnModelIndex(StpPortStateRowBean.StpPortStateColumn.DEVICE_NAME);
        settings = sortableSettings.remove(columnIndex);
        settings = new SortableTableColumnSettings(settings.getColumnIndex(), settings.getColumnEnum(), settings.getColumnWidth(), SortableTableColumnSettings.SortMode.ASCENDING, sortRank++);
        sortableSettings.add(columnIndex, settings);
        columnIndex = tableColumnDefinitions.getColumnModelIndex(StpPortStateRowBean.StpPortStateColumn.PORT_TYPE);
        settings = sortableSettings.remove(columnIndex);
        settings = new SortableTableColumnSettings(settings.getColumnIndex(), settings.getColumnEnum(), settings.getColumnWidth(), SortableTableColumnSettings.SortMode.ASCENDING, sortRank++);
        sortableSettings.add(columnIndex, settings);
        columnIndex = tableColumnDefinitions.getColumnModelIndex(StpPortStateRowBean.StpPortStateColumn.INTERFACE_NAME);
        settings = sortableSettings.remove(columnIndex);
        settings = new SortableTableColumnSettings(settings.getColumnIndex(), settings.getColumnEnum(), settings.getColumnWidth(), SortableTableColumnSettings.SortMode.ASCENDING, sortRank++);
        sortableSettings.add(columnIndex, settings);
        columnIndex = tableColumnDefinitions.getColumnModelIndex(StpPortStateRowBean.StpPortStateColumn.CONNECTED_TO_DEVICE);
        settings = sortableSettings.remove(columnIndex);
        settings = new SortableTableColumnSettings(settings.getColumnIndex(), settings.getColumnEnum(), settings.getColumnWidth(), SortableTableColumnSettings.SortMode.ASCENDING, sortRank++);
        sortableSettings.add(columnIndex, settings);
        columnIndex = tableColumnDefinitions.getColumnModelIndex(StpPortStateRowBean.StpPortStateColumn.CONNECTED_TO_INTERFACE);
        settings = sortableSettings.remove(columnIndex);
        settings = new SortableTableColumnSettings(settings.getColumnIndex(), settings.getColumnEnum(), settings.getColumnWidth(), SortableTableColumnSettings.SortMode.ASCENDING, sortRank++);
        sortableSettings.add(columnIndex, settings);
        // Applies the rebuilt settings list to the table so the default sort takes effect.
        newTable.setSortableTableColumnSettings(sortableSettings);

        return newTable;
    }

    @Override
    public LanJobListResult<StpPort> getReportResults() {
        return this.reportResults;
    }

    @Override
    public void setReportResults(LanJobListResult<StpPort> reportResults) {
        // Stored before the rows are built, so even an error result is what getReportResults
        // returns. The argument must be non-null because isErrorResult is called on it.
        this.reportResults = reportResults;

        List<StpPortStateRowBean> rows = new ArrayList<StpPortStateRowBean>();

        if (!reportResults.isErrorResult()) {
            DefinedTableColumnDefinitions<StpPortStateRowBean.StpPortStateColumn> columnDefs = table.getTableColumnDefinitions();
            // The mapper comes from the table's own column definitions, so each bean maps columns
            // the same way the table does.
            LabeledTableColumnEnumMapper<StpPortStateRowBean.StpPortStateColumn> columnMapper = columnDefs.getLabeledTableColumnEnumMapper();
            for (StpPort stpPort : reportResults.getResultsList()) {
                rows.add(new StpPortStateRowBean(columnMapper, this.deviceIdComparator, stpPort));
            }
        }

        // Replaces the model's rows as a whole rather than appending to them.
        table.getDefinedTableModel().setRowDataList(rows);
        // Lays the columns out again for the new data under the auto-resize mode set in
        // createTable.
        table.getTable().doLayout();
    }

    @Override
    public void clearReportResults() {
        // Empties the table but keeps reportResults, so getReportResults still returns the last
        // result set.
        table.getDefinedTableModel().setRowDataList(Collections.<StpPortStateRowBean>emptyList());
    }

    /**
     * Returns rows in the table's current sort order, not in the order setReportResults added
     * them.
     */
    public List<StpPortStateRowBean> getTableData() {
        return table.getSortedRowDataList();
    }

    /**
     * Names are read from the model in model-index order, so a column the user dragged elsewhere
     * still appears at its original position here; getColumnOrder reports the displayed order
     * instead.
     */
    public List<String> getTableHeaders() {
        List<String> headers = new ArrayList<String>();

        TableModel model = table.getTable().getModel();
        for (int i = 0; i < model.getColumnCount(); i++) {
            headers.add(model.getColumnName(i));
        }

        // Wraps a list built for each call, so callers cannot change it.
        return Collections.unmodifiableList(headers);
    }

    public List<StpPortStateRowBean.StpPortStateColumn> getColumnOrder() {
        List<StpPortStateRowBean.StpPortStateColumn> columns = new ArrayList<StpPortStateRowBean.StpPortStateColumn>();

        // The header's column model lists columns in display order. Each column's model index is
        // mapped back to its enum. For example, if PRIORITY is dragged to the far left, this list
        // starts with PRIORITY while getTableHeaders still starts with the device name header.
        TableColumnModel columnModel = table.getTable().getTableHeader().getColumnModel();
        for (int i = 0; i < columnModel.getColumnCount(); i++) {
            TableColumn tableColumn = columnModel.getColumn(i);
            int columnModelIndex = tableColumn.getModelIndex();
            columns.add(table.getTableColumnDefinitions().getColumnEnum(columnModelIndex));
        }

        return Collections.unmodifiableList(columns);
    }
}

/*
 * Shows the legend table for a jitter IP SLA operation. Each row pairs a selection checkbox and an
 * ID in a fixed row-header table with a tag and numeric columns in a scrollable main table.
 * createTablePanel builds both tables over one JitterIpslaLegendTableModel, groups the numeric
 * columns under Latency, Jitter and Loss headers, and sends mouse presses and releases to the
 * inherited popup handler. updateLegends turns each incoming jitter chart DTO into a new, sorted
 * legend list and pushes it into the model. It builds that list by merging seven dataset lists on
 * their names and keeping the last point of each.
 */
package com.melritix.lanet.client.ui.ipsla.device;

import com.jidesoft.grid.NestedTableHeader;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableColumnGroup;
import com.jidesoft.grid.TableScrollPane;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaChartsDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaDatasetDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaJitterChartDto;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class JitterIpslaLegendsPanel extends IpslaLegendsPanel<JitterIpslaLegend> {

    public JitterIpslaLegendsPanel(ClientServices services, DeviceSerial deviceSerial, String deviceName,
            boolean historical, List<JitterIpslaLegend> legends) {
        super(services, deviceSerial, deviceName, historical, legends);
    }

    @Override
    protected JComponent createTablePanel() {
        // Column indices below count within each table. The row header table starts at 0 with the
        // checkbox column, and the main table starts again at 0 with the tag column.
        tableModel = new JitterIpslaLegendTableModel(legends);
        TableScrollPane scrollPane = new TableScrollPane(tableModel, true);
        JTable headerTable = scrollPane.getRowHeaderTable();
        headerTable.setShowGrid(false);
        headerTable.setRowHeight(18);
        // Column 0 of the row header uses the table's Boolean renderer and editor, so it shows and
        // edits its values as checkboxes 30 pixels wide.
        TableColumn selectedColumn = headerTable.getColumnModel().getColumn(0);
        selectedColumn.setPreferredWidth(30);
        selectedColumn.setWidth(30);
        selectedColumn.setCellRenderer(headerTable.getDefaultRenderer(Boolean.class));
        selectedColumn.setCellEditor(headerTable.getDefaultEditor(Boolean.class));

        TableColumn idColumn = headerTable.getColumnModel().getColumn(1);
        idColumn.setPreferredWidth(50);
        idColumn.setWidth(50);
        // The ID cell hands all rendering to the shared LEGEND_RENDERER, whatever value or
        // selection state it receives.
        idColumn.setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                           boolean hasFocus, int row, int column) {
                return LEGEND_RENDERER.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }
        });

        // The main table is cast to SortableTable to reach setNestedTableHeader. The instanceof
        // check further down adds column groups only when the resulting header is a
        // NestedTableHeader.
        legendsTable = (SortableTable) scrollPane.getMainTable();
        legendsTable.setNestedTableHeader(true);
        // Reordering is disabled because the renderer and the header groups below pick columns by
        // fixed view index.
        legendsTable.getTableHeader().setReorderingAllowed(false);
        legendsTable.setShowGrid(false);
        // AUTO_RESIZE_OFF keeps the fixed pixel widths set below instead of stretching columns to
        // the viewport, so a narrow panel scrolls sideways.
        legendsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        legendsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        TableColumn tagColumn = legendsTable.getColumnModel().getColumn(0);
        tagColumn.setPreferredWidth(100);
        tagColumn.setWidth(100);

        // Every main-table column after the tag gets a 60-pixel width and a right-aligned number
        // renderer. The header groups below cover columns 1 to 6.
        for (int i = 1; i < legendsTable.getColumnCount(); i++) {
            TableColumn column = legendsTable.getColumnModel().getColumn(i);
            column.setPreferredWidth(60);
            column.setWidth(60);
            column.setCellRenderer(new DefaultTableCellRenderer() {
                @Override
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                               boolean hasFocus, int row, int column) {
                    // The column argument here is the main table's view index, the same 1 to 6
                    // positions used for the header groups.
                    JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    label.setHorizontalAlignment(SwingConstants.RIGHT);
                    // A null value shows as three dashes. This covers a direction whose dataset
                    // had no points in createLegends. A non-null value that is not a Number keeps
                    // the default text.
                    if (value == null) {
                        label.setText("---");
                    }
                    // For example, 12.345 in column 1 is formatted with df1, while the same value
                    // in column 5 uses df2. Both formats are inherited, and their patterns are not
                    // set here.
                    if (value instanceof Number) {
                        // Loss columns use the second number format
                        if (column == 5 || column == 6) {
                            label.setText("" + df2.format((Number) value));
                        } else {
                            label.setText("" + df1.format((Number) value));
                        }
                    }
                    return label;
                }
            });
        }

        // When the header is not nested, the groups are skipped and each column shows only its own
        // name.
        if (legendsTable.getTableHeader() instanceof NestedTableHeader) {
            NestedTableHeader header = (NestedTableHeader) (legendsTable.getTableHeader());
            int[] latencyColumns = {1, 2};
            header.addColumnGroup(createTableColumnGroupForColumns("Latency (ms)", latencyColumns));
            int[] jitterColumns = {3, 4};
            header.addColumnGroup(createTableColumnGroupForColumns("Jitter (ms)", jitterColumns));
            int[] lossColumns = {5, 6};
            header.addColumnGroup(createTableColumnGroupForColumns("Loss (packets)", lossColumns));
        }

        // Both press and release are forwarded to the inherited showPopup, so it sees either
        // event.
        legendsTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                showPopup(me);
            }

            @Override
            public void mouseReleased(MouseEvent me) {
                showPopup(me);
            }
        });

        // Matching the viewport to the table background keeps the empty area below the last row
        // the same colour as the rows.
        scrollPane.getViewport().setBackground(legendsTable.getBackground());
        return scrollPane;
    }

    @Override
    protected JLabel createLabel() {
        titleLabel = new JLabel(deviceName + " - " + IpSla.Type.JITTER.getDisplayName());
        titleLabel.setHorizontalAlignment(SwingConstants.LEFT);
        return titleLabel;
    }

    /**
     * Builds one header group from main-table column indices. It reads legendsTable, so it works
     * only after createTablePanel has assigned that field.
     */
    private TableColumnGroup createTableColumnGroupForColumns(String groupName, int[] cols) {
        TableColumnGroup columnGroup = new TableColumnGroup(groupName);
        for (int col : cols) {
            columnGroup.add(legendsTable.getColumnModel().getColumn(col));
        }
        return columnGroup;
    }

    @Override
    public void updateLegends(IpslaChartsDto chartDto) {
        IpslaJitterChartDto jitter = chartDto.getJitterDto();

        // A chart DTO with no jitter part leaves the table showing its previous legends rather
        // than clearing it.
        if (jitter != null) {
            tableModel.updateLegends(createLegends(jitter));
        }
    }

    @Override
    public void close() {
    }

    /**
     * Merges seven dataset lists into one legend per dataset name. The first list that names an ID
     * creates its legend with that dataset's tag and colour, and later lists only fill in their
     * own value. Each value is the Y of the dataset's last point. If one list repeats a name, its
     * later entry overwrites the earlier value.
     */
    private List<JitterIpslaLegend> createLegends(IpslaJitterChartDto jitter) {
        // The map is keyed by dataset name and has no order, which is why the list is sorted
        // before it is returned.
        Map<String, JitterIpslaLegend> newLegends = new HashMap<>();
        List<IpslaDatasetDto> latencySD = jitter.getLatencySrcDest();
        List<IpslaDatasetDto> latencyDS = jitter.getLatencyDestSrc();
        List<IpslaDatasetDto> jitterSD = jitter.getJitterSrcDest();
        List<IpslaDatasetDto> jitterDS = jitter.getJitterDestSrc();
        List<IpslaDatasetDto> lossSD = jitter.getPacketLossSrcDest();
        List<IpslaDatasetDto> lossDS = jitter.getPacketLossDestSrc();
        List<IpslaDatasetDto> mos = jitter.getMos();

        // The source-to-destination latency list is merged first, so its tag and colour win for
        // any name it contains.
        for (int i = 0; i < latencySD.size(); i++) {
            IpslaDatasetDto dto = latencySD.get(i);
            String id = dto.getName();
            JitterIpslaLegend legend = newLegends.get(id);
            if (legend == null) {
                legend = new JitterIpslaLegend(dto.getName(), dto.getTag());
                newLegends.put(id, legend);
                legend.setColor(dto.getColor());
            }
            // Datasets with no points are skipped, so getLastValue is only called when a last
            // point exists and the field stays null otherwise.
            if (!dto.getDataPoints().isEmpty()) {
                DataPointDto<Number, Number> point = dto.getLastValue(Number.class, Number.class);
                legend.setLatencySD(point.getY());
            }
        }

        for (int i = 0; i < latencyDS.size(); i++) {
            IpslaDatasetDto dto = latencyDS.get(i);
            String id = dto.getName();
            JitterIpslaLegend legend = newLegends.get(id);
            if (legend == null) {
                legend = new JitterIpslaLegend(dto.getName(), dto.getTag());
                newLegends.put(id, legend);
                legend.setColor(dto.getColor());
            }
            if (!dto.getDataPoints().isEmpty()) {
                DataPointDto<Number, Number> point = dto.getLastValue(Number.class, Number.class);
                legend.setLatencyDS(point.getY());
            }
        }

        for (int i = 0; i < jitterSD.size(); i++) {
            IpslaDatasetDto dto = jitterSD.get(i);
            String id = dto.getName();
            JitterIpslaLegend legend = newLegends.get(id);
            if (legend == null) {
                legend = new JitterIpslaLegend(dto.getName(), dto.getTag());
                newLegends.put(id, legend);
                legend.setColor(dto.getColor());
            }
            if (!dto.getDataPoints().isEmpty()) {
                DataPointDto<Number, Number> point = dto.getLastValue(Number.class, Number.class);
                legend.setJitterSD(point.getY());
            }
        }

        for (int i = 0; i < jitterDS.size(); i++) {
            IpslaDatasetDto dto = jitterDS.get(i);
            String id = dto.getName();
            JitterIpslaLegend legend = newLegends.get(id);
            if (legend == null) {
                legend = new JitterIpslaLegend(dto.getName(), dto.getTag());
                newLegends.put(id, legend);
                legend.setColor(dto.getColor());
            }
            if (!dto.getDataPoints().isEmpty()) {
                DataPointDto<Number, Number> point = dto.getLastValue(Number.class, Number.class);
                legend.setJitterDS(point.getY());
            }
        }

        for (int i = 0; i < lossSD.size(); i++) {
            IpslaDatasetDto dto = lossSD.get(i);
            String id = dto.getName();
            JitterIpslaLegend legend = newLegends.get(id);
            if (legend == null) {
                legend = new JitterIpslaLegend(dto.getName(), dto.getTag());
                newLegends.put(id, legend);
                legend.setColor(dto.getColor());
            }
            if (!dto.getDataPoints().isEmpty()) {
                DataPointDto<Number, Number> point = dto.getLastValue(Number.class, Number.class);
                legend.setLossSD(point.getY());
            }
        }

        for (int i = 0; i < lossDS.size(); i++) {
            IpslaDatasetDto dto = lossDS.get(i);
            String id = dto.getName();
            JitterIpslaLegend legend = newLegends.get(id);
            if (legend == null) {
                legend = new JitterIpslaLegend(dto.getName(), dto.getTag());
                newLegends.put(id, legend);
                legend.setColor(dto.getColor());
            }
            if (!dto.getDataPoints().isEmpty()) {
                DataPointDto<Number, Number> point = dto.getLastValue(Number.class, Number.class);
                legend.setLossDS(point.getY());
            }
        }

        // MOS datasets also create legends, so a name seen only here still gets an entry whose
        // other values are all null.
        for (int i = 0; i < mos.size(); i++) {
            IpslaDatasetDto dto = mos.get(i);
            String id = dto.getName();
            JitterIpslaLegend legend = newLegends.get(id);
            if (legend == null) {
                legend = new JitterIpslaLegend(dto.getName(), dto.getTag());
                newLegends.put(id, legend);
                legend.setColor(dto.getColor());
            }
            if (!dto.getDataPoints().isEmpty()) {
                DataPointDto<Number, Number> point = dto.getLastValue(Number.class, Number.class);
                legend.setMos(point.getY());
            }
        }

        List<JitterIpslaLegend> list = new ArrayList<>();
        list.addAll(newLegends.values());

        // Names are compared as integers when both parse, and as strings otherwise. For "2" and
        // "10" the result is 2 - 10 = -8, so "2" comes first, where string order would put "10"
        // first. For "10" against "abc" the parse fails and plain string order decides.
        Collections.sort(list, new Comparator<IpslaLegend>() {
            @Override
            public int compare(IpslaLegend legend1, IpslaLegend legend2) {
                String id1 = legend1.getName();
                String id2 = legend2.getName();
                try {
                    int number1 = Integer.parseInt(id1);
                    int number2 = Integer.parseInt(id2);
                    return number1 - number2;
                } catch (NumberFormatException nfe) {
                    return id1.compareTo(id2);
                }
            }
        });

        return list;
    }
}
